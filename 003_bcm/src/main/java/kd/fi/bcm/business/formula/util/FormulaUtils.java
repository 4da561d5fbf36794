/*
 * Builds bcm_formulamultilingual records that carry the zh_CN text of one formula definition, each
 * keyed by a dotted paramnumber path that begins with the lowercased formula number.
 * genFormulamultilinguals walks PARAMSLIST in order. It sends the catalog, name and description
 * strings to the three-argument genFormulamuDy, and each entry of the param array to
 * genFormulamuDys, which adds one record for the parameter name and one per item. The records are
 * only created here; nothing in this code saves them.
 */
package kd.fi.bcm.business.formula.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormulaUtils {

    // 公式国际化翻译
    public static final List<String> PARAMSLIST = Arrays.asList("catalog", "name", "description", "param");

    private static final String ZHCN = "zh_CN";

    /**
     * @description 生成公式国际化记录
     * @param formula 公式
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     **/
    public static List<DynamicObject> genFormulamultilinguals(Map<String, Object> formula) {
        List<DynamicObject> formulamultilinguals = new ArrayList<DynamicObject>(10);
        // The formula map must hold a String "number"; lowercasing with Locale.ENGLISH gives the
        // same key whatever the default locale, so "SUM" becomes "sum".
        String formulaNumber = ((String) formula.get("number")).toLowerCase(Locale.ENGLISH);
        for (String number : PARAMSLIST) {
            if (number.equals("param")) {
                // "param" must be a JSONArray of JSONObjects; every other key in PARAMSLIST is
                // read as a plain String and yields exactly one record.
                JSONArray paramArray = (JSONArray) formula.get(number);
                for (Object param : paramArray) {
                    formulamultilinguals.addAll(genFormulamuDys(formulaNumber, (JSONObject) param));
                }
            } else {
                formulamultilinguals.add(genFormulamuDy(formulaNumber, number, (String) formula.get(number)));
            }
        }

        return formulamultilinguals;
    }

    // 生成指标国际化记录
    public static DynamicObject genFormulamuDy(String formulaNumber, String paramNumber, String value) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_formulamultilingual");
        dy.set("number", formulaNumber);
        dy.set("name", new LocaleString(ZHCN, value));

        // Example: formula "sum" and field "name" give paramnumber "sum.name".
        dy.set("paramnumber", String.join(".", formulaNumber, paramNumber));

        return dy;
    }

    public static DynamicObject genFormulamuDy(String paramNumber, String value) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_formulamultilingual");
        // Unlike the overload above, number is a single space and paramNumber is stored as given,
        // without the formula prefix.
        dy.set("number", " ");
        dy.set("name", new LocaleString(ZHCN, value));

        dy.set("paramnumber", paramNumber);

        return dy;
    }

    public static List<DynamicObject> genFormulamuDys(String formulaNumber, JSONObject value) {
        List<DynamicObject> formulamultilinguals = new ArrayList<DynamicObject>(10);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_formulamultilingual");
        dy.set("number", formulaNumber);
        String pnumber = value.getString("number");
        String pname = value.getString("name");
        // For formula "sum" and a param {number:"p1", name:"X", items:{"a":"A"}}, this record gets
        // "sum.p1.name" and the item below gets "sum.p1.items.a", so the list holds two records.
        dy.set("paramnumber", String.join(".", formulaNumber, String.join(".", pnumber, "name")));
        dy.set("name", new LocaleString(ZHCN, pname));
        formulamultilinguals.add(dy);

        JSONObject items = value.getJSONObject("items");
        // A param without items yields only its name record.
        if (items != null) {
            items.keySet().forEach(key -> formulamultilinguals.add(genFormulamuDy(formulaNumber,
                    String.join(".", pnumber, "items", key),  items.getString(key))));
        }
        return formulamultilinguals;
    }
}
