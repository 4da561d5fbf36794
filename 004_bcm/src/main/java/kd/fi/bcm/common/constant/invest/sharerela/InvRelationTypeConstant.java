/*
 * Names the fields of the investment relation type entity and maps short relation codes to
 * InvRelaTypeEnum constants. getSelectFields joins six of the key constants into a query column
 * list. The code map is rebuilt on every call. Two nested enums pair string codes with
 * multilingual names, and the names are loaded as text only when getName is called.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * <p>
 * 投资关系种类常数类
 *
 */
public class InvRelationTypeConstant {

    /** 实体类型 */
    public static final String ENTITY_TYPE = "bcm_invrelatype";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String MODEL = "model";
    public static final String CATEGORIZED = "categorized";
    public static final String SEQ = "seqfield";


    private InvRelationTypeConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0",
                "fi-bcm-common", getClass().getName()));
    }

    public static String getSelectFields(){
        // Yields "id,number,name,status,categorized,seqfield". MODEL is declared but is not part
        // of this list.
        return String.join(",", ID , NUMBER , NAME , STATUS , CATEGORIZED,SEQ);
    }

    /**
     * Each call builds a new map, so a caller may change its copy without affecting others. It
     * holds 25 entries. The initial capacity of 16 has a resize threshold of 12 at the default
     * load factor, so the map grows once while filling. Looking up a code that is not present
     * returns null.
     */
    public static Map<String,InvRelaTypeEnum> getCode2InvRelaTypeEnum(){
        Map<String, InvRelaTypeEnum> code2RelaTypeEnum = new HashMap<>(16);
        // The five named codes come first. After them, "UD1" to "UD20" map to the custom types
        // whose number matches the suffix.
        code2RelaTypeEnum.put("D" , InvRelaTypeEnum.DirectRelaType );
        code2RelaTypeEnum.put("A" , InvRelaTypeEnum.INDirectRelaType );
        code2RelaTypeEnum.put("M" , InvRelaTypeEnum.MultiRelaType );
        code2RelaTypeEnum.put("SLU" , InvRelaTypeEnum.SameLevelRelaType );
        code2RelaTypeEnum.put("DLU" , InvRelaTypeEnum.MinRelaType );
        code2RelaTypeEnum.put("UD1" , InvRelaTypeEnum.CustomRelaType1);
        code2RelaTypeEnum.put("UD2" , InvRelaTypeEnum.CustomRelaType2);
        code2RelaTypeEnum.put("UD3" , InvRelaTypeEnum.CustomRelaType3);
        code2RelaTypeEnum.put("UD4" , InvRelaTypeEnum.CustomRelaType4);
        code2RelaTypeEnum.put("UD5" , InvRelaTypeEnum.CustomRelaType5);
        code2RelaTypeEnum.put("UD6" , InvRelaTypeEnum.CustomRelaType6);
        code2RelaTypeEnum.put("UD7" , InvRelaTypeEnum.CustomRelaType7);
        code2RelaTypeEnum.put("UD8" , InvRelaTypeEnum.CustomRelaType8);
        code2RelaTypeEnum.put("UD9" , InvRelaTypeEnum.CustomRelaType9);
        code2RelaTypeEnum.put("UD10" , InvRelaTypeEnum.CustomRelaType10);
        code2RelaTypeEnum.put("UD11" , InvRelaTypeEnum.CustomRelaType11);
        code2RelaTypeEnum.put("UD12" , InvRelaTypeEnum.CustomRelaType12);
        code2RelaTypeEnum.put("UD13" , InvRelaTypeEnum.CustomRelaType13);
        code2RelaTypeEnum.put("UD14" , InvRelaTypeEnum.CustomRelaType14);
        code2RelaTypeEnum.put("UD15" , InvRelaTypeEnum.CustomRelaType15);
        code2RelaTypeEnum.put("UD16" , InvRelaTypeEnum.CustomRelaType16);
        code2RelaTypeEnum.put("UD17" , InvRelaTypeEnum.CustomRelaType17);
        code2RelaTypeEnum.put("UD18" , InvRelaTypeEnum.CustomRelaType18);
        code2RelaTypeEnum.put("UD19" , InvRelaTypeEnum.CustomRelaType19);
        code2RelaTypeEnum.put("UD20" , InvRelaTypeEnum.CustomRelaType20);
        return code2RelaTypeEnum;
    }

    /**
     * Here "0" means disabled and "1" means enabled, the opposite of the dynamic stock ratio
     * status codes.
     */
    public enum StatusEnum {
        DISABLE("0", new MultiLangEnumBridge("失效", "InvRelationTypeConstant_0", "fi-bcm-common")),
        ENABLE("1", new MultiLangEnumBridge("启用", "InvRelationTypeConstant_1", "fi-bcm-common"));

        private String code;
        private MultiLangEnumBridge name;

        StatusEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Resolves the description text through the bridge on each call, not when the enum is
         * constructed.
         */
        public String getName() {
            return name.loadKDString();
        }
    }

    /**
     * "0" marks the static stock ratio ownership setting, and "1" marks the dynamic stock ratio
     * equity change table.
     */
    public enum CatalogEnum {
        relation("0", new MultiLangEnumBridge("静态股比-合并所有权设置", "InvRelationTypeConstant_2", "fi-bcm-common")),
        change_type("1", new MultiLangEnumBridge("动态股比-股权变动表", "InvRelationTypeConstant_3", "fi-bcm-common"));

        private String code;
        private MultiLangEnumBridge name;

        CatalogEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name.loadKDString();
        }
    }
}
