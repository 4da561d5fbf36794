/*
 * Carries the six include flags and the key-to-formula map for one sheet of a calculation request.
 * Flags come from the scheme's formula setting, either queried by scheme id or read from a row
 * that is already loaded, and setters can override them. toMap emits the flags as the strings
 * "true" or "false" beside the formulas map.
 */
package kd.fi.bcm.business.integrationnew.provider.formula.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 每个sheet一个参数
 */
public class SheetFormula {

    /**
     * These defaults apply when no setting row exists: includeposted is off and every other flag
     * is on.
     */
    private boolean includeposted = false;
    private boolean includeLeaf = true;
    private boolean includeLeafAccount = true;
    private boolean includeSub = true;
    private boolean includeSubAccount = true;
    private boolean includeAllAssistItems = true;
    private Map<String, String> formulas;//k 是填入redkey的拼接不同维度的值 v是eas格式的函数

    /**
     * Queries at most one bcm_isformulasetting row for the scheme id; if none is found, the field
     * defaults stay.
     */
    public SheetFormula(long scheme) {
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_isformulasetting", "includeposted,includeleaf,includeleafaccount,includesub,includesubaccount,includeallassistitems", new QFilter[]{QFilter.of("scheme = ?", scheme)});
        if (obj != null) {
            includeposted = obj.getBoolean("includeposted");
            includeLeaf = obj.getBoolean("includeleaf");
            includeLeafAccount = obj.getBoolean("includeleafaccount");
            includeSub = obj.getBoolean("includesub");
            includeSubAccount = obj.getBoolean("includesubaccount");
            includeAllAssistItems = obj.getBoolean("includeallassistitems");
        }
        formulas = new HashMap<>();
    }

    /**
     * Uses the same flag mapping as the id constructor, but reads from a row the caller already
     * has, so no query is made; a null row keeps the defaults.
     */
    public SheetFormula(DynamicObject scheme) {
        if (scheme != null) {
            includeposted = scheme.getBoolean("includeposted");
            includeLeaf = scheme.getBoolean("includeleaf");
            includeLeafAccount = scheme.getBoolean("includeleafaccount");
            includeSub = scheme.getBoolean("includesub");
            includeSubAccount = scheme.getBoolean("includesubaccount");
            includeAllAssistItems = scheme.getBoolean("includeallassistitems");
        }
        formulas = new HashMap<>();
    }

    public void setIncludeposted(boolean includeposted) {
        this.includeposted = includeposted;
    }

    public void setIncludeLeaf(boolean includeLeaf) {
        this.includeLeaf = includeLeaf;
    }

    public void setIncludeLeafAccount(boolean includeLeafAccount) {
        this.includeLeafAccount = includeLeafAccount;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public void setIncludeSubAccount(boolean includeSubAccount) {
        this.includeSubAccount = includeSubAccount;
    }

    public void setIncludeAllAssistItems(boolean includeAllAssistItems) {
        this.includeAllAssistItems = includeAllAssistItems;
    }

    public void addFormula(String key, String formula) {
        formulas.put(key, formula);
    }

    /**
     * Flags become strings, and the key names switch to camel case such as includeLeaf, unlike the
     * lowercase column names read in the constructors.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("includeposted", String.valueOf(includeposted));
        map.put("includeLeaf", String.valueOf(includeLeaf));
        map.put("includeLeafAccount", String.valueOf(includeLeafAccount));
        map.put("includeSub", String.valueOf(includeSub));
        map.put("includeSubAccount", String.valueOf(includeSubAccount));
        map.put("includeAllAssistItems", String.valueOf(includeAllAssistItems));
        // The formulas map itself is put in, not a copy, so formulas added after toMap still show
        // in the returned map.
        map.put("formulas", formulas);
        return map;
    }
}
