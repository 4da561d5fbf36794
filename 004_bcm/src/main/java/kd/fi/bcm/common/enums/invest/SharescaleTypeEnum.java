/*
 * Lists four share ratio kinds, a direct ratio and three layer-by-layer or cross-layer combined
 * ratios, each with a multilingual name and a code string "1" to "4".
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

@Deprecated
public enum SharescaleTypeEnum {

    direct(new MultiLangEnumBridge("直接持股比例", "SharescaleTypeEnum_0", "fi-bcm-common"), "1"),
    LBLcombine(new MultiLangEnumBridge("逐层合并计算的间接持股比例", "SharescaleTypeEnum_1", "fi-bcm-common"), "2"),
    LBLcombinemulti(new MultiLangEnumBridge("逐层合并计算的乘法等效持股比例", "SharescaleTypeEnum_2", "fi-bcm-common"), "3"),
    Crosslayercombine(new MultiLangEnumBridge("跨层合并冲销的少数股东持股比例", "SharescaleTypeEnum_3", "fi-bcm-common"), "4");

    private MultiLangEnumBridge bridge;
    /**
     * index is public and final, so it can be read directly as well as through getIndex; both give
     * the same string.
     */
    public final String index;

    SharescaleTypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }


    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
