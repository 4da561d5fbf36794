/*
 * Names the three outcomes of a check run, all succeeded, all failed and mixed, each with a
 * localisable label and a string index.
 */
package kd.fi.bcm.common.enums.report;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum CheckResultEnum {
    SUCCESS(new MultiLangEnumBridge("全部成功","CheckResultEnum_0","fi-bcm-common"),"1"),
    FAIL(new MultiLangEnumBridge("全部失败","CheckResultEnum_1","fi-bcm-common"),"2"),
    OTHER(new MultiLangEnumBridge("部分成功，部分失败","CheckResultEnum_2","fi-bcm-common"),"3");
    private MultiLangEnumBridge bridge;
    /**
     * String codes "1", "2" and "3" for SUCCESS, FAIL and OTHER, exposed directly as a public
     * final field.
     */
    public final String index;
    CheckResultEnum(MultiLangEnumBridge bridge,String index){
        this.bridge = bridge;
        this.index=index;
    }
}
