/*
 * Contract for per-model-type dimension access, implemented by the CM, RPT and EB classes. It also
 * holds the constants those classes use to pick a default member for a dimension short number.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.DimTypesEnum;

public interface IFarModel {

    /**
     * A Guava ImmutableMap cannot be changed after build, and build throws if two entries share a
     * key, so the short numbers must be distinct.
     */
    Map<String, String> DEFAULT_VALUE = new ImmutableMap.Builder<String, String>()
            .put(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.ENTITY.getNumber())
            .put(DimTypesEnum.ACCOUNT.getShortNumber(), DimTypesEnum.ACCOUNT.getNumber())
            .put(DimTypesEnum.SCENARIO.getShortNumber(), "MRpt")
            .put(DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.YEAR.getNumber())
            .put(DimTypesEnum.PERIOD.getShortNumber(), "M_M01")
            .put(DimTypesEnum.PROCESS.getShortNumber(), "EIRpt")
            .put(DimTypesEnum.CURRENCY.getShortNumber(), "DC")
            .put(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal")
            .put(DimTypesEnum.CHANGETYPE.getShortNumber(), "EndingBalance")
            .put(DimTypesEnum.DATASORT.getShortNumber(), "Actual").build();

    /**
     * Appended to unmapped short numbers: a short number AB missing from DEFAULT_VALUE yields
     * ABNone.
     */
    String DEFAULT_DIM_SUFFIX = "None";

    List<DynamicObject> getAllDimByModelId(Long modelId);

    /**
     *
     * @param shortNumber 短码
     * @return
     */
    String getDimDefaultValue(String shortNumber);
}
