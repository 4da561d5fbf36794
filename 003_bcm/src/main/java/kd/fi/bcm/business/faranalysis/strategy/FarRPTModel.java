/*
 * IFarModel implementation that lists a model's dimensions from MemberReader, leaving out the
 * PROCESS and AUDITTRIAL ones and ordering the rest by ascending dseq. It uses the shared
 * default-value lookup from IFarModel.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class FarRPTModel implements IFarModel{

    @Override
    public List<DynamicObject> getAllDimByModelId(Long modelId) {
        return MemberReader.getDimDyoByModelId(modelId).values().stream()
                .filter(dimObj -> {
                    String number = dimObj.getString("number");
                    // Objects.equals keeps a null number from throwing; such a dimension passes
                    // the filter because it matches neither excluded number.
                    return !(Objects.equals(DimTypesEnum.PROCESS.getNumber(), number) || Objects.equals(DimTypesEnum.AUDITTRIAL.getNumber(), number));
                })
                .sorted(Comparator.comparingInt(dimObj -> dimObj.getInt("dseq")))
                .collect(Collectors.toList());
    }

    @Override
    public String getDimDefaultValue(String shortNumber) {
        return DEFAULT_VALUE.getOrDefault(shortNumber, shortNumber + DEFAULT_DIM_SUFFIX);
    }

}
