/*
 * IFarModel implementation that returns every dimension of a model from MemberReader, sorted by
 * ascending dseq. It resolves defaults through the shared DEFAULT_VALUE map, falling back to the
 * short number plus the None suffix.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.MemberReader;

public class FarCMModel implements IFarModel{
    @Override
    public List<DynamicObject> getAllDimByModelId(Long modelId) {
        return MemberReader.getDimDyoByModelId(modelId).values().stream()
                .sorted(Comparator.comparingInt(dimObj -> dimObj.getInt("dseq")))
                .collect(Collectors.toList());
    }

    @Override
    public String getDimDefaultValue(String shortNumber) {
        return DEFAULT_VALUE.getOrDefault(shortNumber, shortNumber + DEFAULT_DIM_SUFFIX);
    }

}
