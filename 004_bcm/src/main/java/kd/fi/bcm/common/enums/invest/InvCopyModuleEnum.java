/*
 * Describes the modules a copy can include. Each ties a lowercase type key, a localizable label,
 * the entity name of its data and a mapping string from "0" to "3". getModuleEnumBy resolves a
 * type key to its module, and callers then read its entity name or mapping string.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvCopyModuleEnum {

    MERGE_NODE("mergenode", new MultiLangEnumBridge("\u5408\u5e76\u8282\u70b9\u4fe1\u606f", "InvCopyModuleEnum_1", "fi-bcm-common"), "bcm_mergesetentity", "0"),
    MERGE_STRUCT("mergestruct", new MultiLangEnumBridge("\u5408\u5e76\u67b6\u6784\u4fe1\u606f", "InvCopyModuleEnum_2", "fi-bcm-common"), "bcm_mergestructinfo", "1"),
    INVEST_REF("investref", new MultiLangEnumBridge("\u6295\u8d44\u5173\u7cfb\u4fe1\u606f", "InvCopyModuleEnum_3", "fi-bcm-common"), "bcm_invrelation", "2"),

    DYNAMICTYPE_REF("dynamictype", new MultiLangEnumBridge("\u6295\u8d44\u5173\u7cfb\u4fe1\u606f(\u52a8\u6001\u80a1\u6bd4)", "InvCopyModuleEnum_4", "fi-bcm-common"), "bcm_dynamicstockratio", "3");

    private String type;

    private String entityName;

    private MultiLangEnumBridge bridge;

    /**
     * The mapping string follows declaration order and is separate from the type key that the
     * lookup matches.
     */
    private String mappingStr;

    InvCopyModuleEnum(String type, MultiLangEnumBridge bridge, String entityName, String mappingStr) {
        this.type = type;
        this.bridge = bridge;
        this.entityName = entityName;
        this.mappingStr = mappingStr;
    }

    public String type() {
        return this.type;
    }

    public String getMappingStr() {
        return mappingStr;
    }

    public String text() {
        return bridge.loadKDString();
    }

    public String entityName() {
        return this.entityName;
    }

    /**
     * An unknown key throws KDBizException naming it. The comparison is case-sensitive, so
     * "dynamictype" returns DYNAMICTYPE_REF but "DynamicType" throws. A null type throws
     * NullPointerException.
     */
    public static InvCopyModuleEnum getModuleEnumBy(String type) {
        for (InvCopyModuleEnum module : InvCopyModuleEnum.values()) {
            if (type.equals(module.type())) {
                return module;
            }
        }
        throw new KDBizException("error copy module: " + type);
    }

}
