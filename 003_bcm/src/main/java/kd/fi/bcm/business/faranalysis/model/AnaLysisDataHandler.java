/*
 * Immutable pairing of a linkage operation type with a map of selected dimension values, passed
 * along when a component drills down or links.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.util.Map;

import kd.fi.bcm.business.faranalysis.enums.MoudleLinkageEnum;

/**
 * 组件下钻或联动时的操作数据：操作类型及选中的维度成员。
 */
public class AnaLysisDataHandler {

    private MoudleLinkageEnum linkageEnum;

    /**
     * Stored by reference exactly as given, so later changes to the caller's map are visible here.
     */
    private Map<String, String> param;

    public AnaLysisDataHandler(MoudleLinkageEnum linkageEnum, Map<String, String> param) {
        this.linkageEnum = linkageEnum;
        this.param = param;
    }

    public MoudleLinkageEnum getLinkageEnum() {
        return linkageEnum;
    }

    public Map<String, String> getParam() {
        return param;
    }
}
