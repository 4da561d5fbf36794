/*
 * Offers two organization scopes for general adjustments, the organization only or its lower-level
 * detail members. Each scope has a key and localized text, and createOrgScopeEnum picks which
 * scopes a given process allows.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum CommonAdjustOrgScopeEnum {

    SELF("SELF",new MultiLangEnumBridge("仅自己",
        "CommonAdjustOrgScopeEnum_0", "fi-bcm-common")),
    BASE("BASE", new MultiLangEnumBridge("下级明细",
        "CommonAdjustOrgScopeEnum_1", "fi-bcm-common"))
    ;

    private CommonAdjustOrgScopeEnum(String key, MultiLangEnumBridge bridge){
        this.key = key;
        this.bridge = bridge;
    }

    private String key;
    private MultiLangEnumBridge bridge;

    /**
     * SELF is always included. BASE is added before it only when
     * OrgRelaProcessMembPool.isRelaProcess accepts the process, which gives [BASE, SELF] or
     * [SELF].
     */
    public static List<CommonAdjustOrgScopeEnum> createOrgScopeEnum(String process){

        List<CommonAdjustOrgScopeEnum> result = new ArrayList<>(2);
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            result.add(BASE);
        }
        result.add(SELF);
        return result;
    }

    public String getKey(){
        return key;
    }

    public String getText(){
        return bridge.loadKDString();
    }

    /**
     * Requires an exact key match, and a null or unknown key yields null.
     */
    public static CommonAdjustOrgScopeEnum searchByKey(String key){
        Optional<CommonAdjustOrgScopeEnum> op = Arrays.stream(CommonAdjustOrgScopeEnum.values()).filter(p -> p.key.equals(key)).findFirst();

        return op.orElse(null);
    }

    public static CommonAdjustOrgScopeEnum search(String key){
        if(key == null)
            return null;
        // Trims the input and accepts either the key or the current-language text, so " BASE "
        // gives BASE.
        Optional<CommonAdjustOrgScopeEnum> op = Arrays.stream(CommonAdjustOrgScopeEnum.values()).filter(p -> p.key.equals(key.trim()) || p.getText().equals(key.trim())).findFirst();

        return op.orElse(null);
    }
}
