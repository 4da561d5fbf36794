/*
 * A single constant giving a fixed model id and a fixed dimension id, both 10000L, alongside a
 * label bridge read by getName.
 */
package kd.fi.bcm.common.enums;

public enum CommonModelEnum {

    /**
     * 维度变量
     */
    DIMENSION_VAR(new MultiLangEnumBridge("维度变量", "AccountUseEnum_0", "fi-bcm-common"), 10000L, 10000L);

    /**
     * Kept separate from dimensionId even though both equal 10000L here, so callers must use the
     * getter matching the id they need.
     */
    public final long modelId;

    public final long dimensionId;

    private MultiLangEnumBridge bridge;

    CommonModelEnum(MultiLangEnumBridge bridge, long modelId, long dimensionId) {
        this.bridge = bridge;
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }
}
