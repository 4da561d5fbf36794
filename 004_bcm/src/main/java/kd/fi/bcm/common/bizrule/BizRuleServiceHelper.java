/*
 * Loads business-rule records of a model by model number and returns their script content or
 * identity. getDefImportScript collects enabled, undeleted common rules marked for default import
 * as named script units, cached per thread and model. getImportScript joins the requested
 * non-default common rules into one text. getBizRule loads process-assignment rows sorted by
 * member and then execsort. The number and name getters share one globally cached load per rule
 * id.
 */
package kd.fi.bcm.common.bizrule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptInfo;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class BizRuleServiceHelper {
    /**
     * 获取默认导入的公共规则脚本，在线程内缓存
     */
    public static List<ScriptInfo> getDefImportScript(String modelNumber) {
        // The cache key contains the model number, so each model is cached separately within a
        // thread. The filter, including any exclusion, is applied only when the supplier runs.
        return ThreadCache.get("getDefImportScript->" + modelNumber, () -> {
            QFBuilder qf = new QFBuilder();
            qf.add("model.number", "=", modelNumber);
            qf.add("iscommon", "=", true);
            qf.add("defaultimport", "=", true);
            qf.add(new QFilter("deletestatus", "=", false));
            qf.add("status", "=", "1");
            // The exclusion is added only when "exclude_rule_id" is already in the thread cache;
            // the 0L supplier is just the fallback argument to get.
            if (ThreadCache.exists("exclude_rule_id")) {
                qf.add("id", "!=", ThreadCache.get("exclude_rule_id", () -> 0L));
            }
            // Rules with empty content add no entry, so the list can come back empty.
            List<ScriptInfo> list = new ArrayList<>(6);
            BusinessDataServiceHelper.loadFromCache("bcm_bizruleentity", "name,content", qf.toArray()).values().forEach(r -> {
                if (StringUtils.isNotEmpty(r.getString("content"))) {
                    // 以规则名作为脚本名
                    list.add(new SimpleScriptInfo(r.getString("name") + ".js", r.getString("content")));
                }
            });
            return list;
        });

    }

    /**
     * 按编码获取非默认导入的公共规则脚本，以换行拼接
     */
    public static String getImportScript(String modelNumber, String... rules) {
        // Returns "" when no rule matches or every match has empty content.
        StringBuilder script = new StringBuilder();
        QFBuilder qf = new QFBuilder();
        qf.add("model.number", "=", modelNumber);
        qf.add("iscommon", "=", true);
        qf.add("defaultimport", "=", false);
        qf.add(new QFilter("deletestatus", "=", false));
        qf.add("status", "=", "1");
        // The varargs array becomes the in-list; order in the result follows the loaded map's
        // values, not the order of rules.
        qf.add("number", "in", Lists.newArrayList(rules));
        BusinessDataServiceHelper.loadFromCache("bcm_bizruleentity", "content", qf.toArray()).values().forEach(r -> {
            if (StringUtils.isNotEmpty(r.getString("content"))) {
                // The newline goes only between pieces, e.g. contents "a" and "b" give "a\nb",
                // with no trailing newline.
                if (script.length() > 0) {
                    script.append("\n");
                }
                script.append(r.getString("content"));
            }
        });
        return script.toString();
    }

    public static Collection<DynamicObject> getBizRule(String modelNumber, Consumer<QFBuilder> filter, String... processes) {
        // Each process number is resolved to its member id, and rows are then matched by those
        // ids.
        List<Long> processIds = new ArrayList<Long>(processes.length);
        for (String process : processes) {
            processIds.add(MemberReader.findProcessMemberByNum(modelNumber, process).getId());
        }
        QFBuilder qf = new QFBuilder();
        qf.add("model.number", "=", modelNumber);
        qf.add("bizrule.status", "=", "1");
        qf.add("member", "in", processIds);
        qf.add(new QFilter("bizrule.deletestatus", "=", false));
        // The optional consumer adds further conditions to the same builder before the query is
        // built.
        if (filter != null) {
            filter.accept(qf);
        }
        // Sorted by member and then execsort ascending; only the rule id, content and executetype
        // fields are loaded.
        return BusinessDataServiceHelper.loadFromCache("bcm_bizrulealloprocess", "bizrule.id,bizrule.content,bizrule.executetype", qf.toArray(), "member,execsort asc").values();
    }

    public static String getBizRuleBaseInfo(long ruleId) {
        DynamicObject dyna = getBizRuleObject(ruleId);
        // E.g. number "R01" and name "Check" give "rule(R01|Check)".
        return "rule(" + dyna.getString("number") + "|" + dyna.getString("name") + ")";
    }

    public static String getBizRuleNum(long ruleId) {
        return getBizRuleObject(ruleId).getString("number");
    }

    public static String getBizRuleName(long ruleId) {
        return getBizRuleObject(ruleId).getString("name");
    }

    private static DynamicObject getBizRuleObject(long ruleId) {
        // The key "BizRuleInfo-<id>" is shared by the three public getters, so repeated calls for
        // one id reuse a single load of number and name.
        return GlobalCacheServiceHelper.getOrLoadNode("BizRuleInfo-" + ruleId, () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(ruleId, "bcm_bizruleentity", "number,name");
            return dyna;
        });
    }
}
