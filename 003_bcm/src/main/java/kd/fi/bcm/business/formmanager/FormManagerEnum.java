/*
 * Enumerates form-manager node kinds. Each kind pairs a one-character code with a multi-language
 * label, which getName loads through the bridge on every call; a static method also maps
 * template-type codes to a kind.
 */
package kd.fi.bcm.business.formmanager;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum FormManagerEnum {
    doc('0',new MultiLangEnumBridge("文件夹","FormManagerEnum_0","fi-bcm-business")),
    fontReport('1',new MultiLangEnumBridge("格式报表","FormManagerEnum_1","fi-bcm-business")),
    dyncReport('2',new MultiLangEnumBridge("动态报表","FormManagerEnum_2","fi-bcm-business")),
    mddAnaly('3',new MultiLangEnumBridge("多维分析","FormManagerEnum_3","fi-bcm-business")),
    workReport('4',new MultiLangEnumBridge("工作底稿","FormManagerEnum_4","fi-bcm-business"));
    private char index;
    private String name;
    private MultiLangEnumBridge bridge;

    FormManagerEnum(char index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public char getIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Template codes do not follow the kinds' own index codes: "0", "1" and any unknown code give
     * fontReport, "2" and "3" give workReport, and "4" gives dyncReport. A null code throws
     * NullPointerException from the string switch.
     */
    public static FormManagerEnum getEnumByTempType(String index) {

        switch (index) {
            case "0":
                return fontReport;
            case "1":
                return fontReport;
            case "2":
                return workReport;
            case "3":
                return workReport;
            case "4":
                return dyncReport;
            default:
                return fontReport;
        }

    }
}
