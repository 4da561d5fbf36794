/*
 * Migrates one model's business rules onto process allocation records. For each undeleted rule,
 * upgrade chooses its targets. Admin-catalog rules, and rules whose catalog is not a loaded
 * process, get member -1 and are marked common. All other rules go to the IRpt and EIRpt
 * processes. addAlloProcess builds each new record and getMaxSort numbers it through a per-call
 * execsortMap; nothing is saved until the end, allocations before changed rules.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;

/**
 * 业务规则分配流程升级
 */
public class NewBizRuleUpdateService extends BcmUpgradeService {

    public Map<String, Object> upgrade(Long modelid) {
        // Every addAlloProcess call in this run shares this map, so new allocations get
        // consecutive sorts per member even though none is saved until the end.
        Map<Long, Integer> execsortMap = new HashMap<>(20);
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and("deletestatus", "=", false);
        DynamicObject[] rules = BusinessDataServiceHelper.load("bcm_bizruleentity", "scatalog,catalog,iscommon", filter.toArray());
        if (rules == null || rules.length == 0) {
            return success();
        }

        QFilter processfilter = new QFilter("model", "=", modelid);
        processfilter.and("isleaf", "=", true);
        processfilter.and("isbizrule", "=", true);
        DynamicObject[] processes = BusinessDataServiceHelper.load("bcm_processmembertree", "number", processfilter.toArray());

        QFilter existsFilter = new QFilter("model", "=", modelid);
        existsFilter.and("bizrule", "in", Arrays.stream(rules).map(dot -> dot.getLong("id")).collect(Collectors.toList()));
        DynamicObject[] alloprocessed = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "bizrule,member", existsFilter.toArray());
        // Keys join the rule id and the member id as text, e.g. rule 1001 with member -1 gives
        // 1001-1; the loop rebuilds keys the same way to skip stored pairs.
        Map<String, Boolean> extisMap = new HashMap<>(20);
        Arrays.stream(alloprocessed).forEach(dot -> {
            Boolean b = extisMap.put(dot.getString("bizrule.id") + String.valueOf(dot.getLong("member")), Boolean.TRUE);
        });

        Map<String, Long> processMap = new HashMap<>(30);
        Arrays.stream(processes).forEach(p -> {
            Long l = processMap.put(p.getString("number"), p.getLong("id"));
        });

        List<DynamicObject> alloprocess = new ArrayList<>(rules.length);
        List<DynamicObject> updateRules = new ArrayList<>(rules.length);
        long dimensionid = BizRuleUtil.getProcessDimensionId(modelid);
        for (int i = 0; i < rules.length; i++) {
            DynamicObject rule = rules[i];
            String processnumber = rule.getString("catalog.number");
            String catalogNumber = rule.getString("scatalog.number");
            Long ruleid = rule.getLong("id");
            // For the admin catalog, matched ignoring case, the rule gets member -1 and is marked
            // common only when no -1 allocation is stored; otherwise it stays unchanged.
            if ("admin".equalsIgnoreCase(catalogNumber)) {
                String alloprocessid = "-1";
                if (!extisMap.containsKey(String.valueOf(ruleid) + String.valueOf(alloprocessid))) {
                    addAlloProcess(alloprocess, modelid, ruleid, dimensionid, Long.valueOf(alloprocessid), execsortMap);
                    rule.set("iscommon", true);
                    updateRules.add(rule);
                }
            } else if (StringUtils.isNotEmpty(processnumber) && processMap.get(processnumber) != null) {
                // Reached when the catalog number names a loaded leaf process. That process itself
                // is not allocated; only IRpt and EIRpt are, when present and not already stored,
                // and iscommon is left as is.
                Long irptProcessId = processMap.get("IRpt");
                if (irptProcessId != null) {
                    if (!extisMap.containsKey(String.valueOf(ruleid) + String.valueOf(irptProcessId))) {
                        addAlloProcess(alloprocess, modelid, ruleid, dimensionid, irptProcessId, execsortMap);
                    }
                }
                Long eirptProcessId = processMap.get("EIRpt");
                if (eirptProcessId != null) {
                    if (!extisMap.containsKey(String.valueOf(ruleid) + String.valueOf(eirptProcessId))) {
                        addAlloProcess(alloprocess, modelid, ruleid, dimensionid, eirptProcessId, execsortMap);
                    }
                }
            } else {
                // Any other rule, including one with an empty or unmatched catalog number, is
                // always marked common and saved; only the database check in addAlloProcess can
                // skip its -1 record.
                String alloprocessid = "-1";
                addAlloProcess(alloprocess, modelid, ruleid, dimensionid, Long.valueOf(alloprocessid), execsortMap);
                rule.set("iscommon", true);
                updateRules.add(rule);
            }
        }
        if (!alloprocess.isEmpty()) {
            SaveServiceHelper.save(alloprocess.toArray(new DynamicObject[0]));
        }

        if (!updateRules.isEmpty()) {
            SaveServiceHelper.save(updateRules.toArray(new DynamicObject[0]));
        }
        return success();
    }

    private void addAlloProcess(List<DynamicObject> alloprocess, Long modelid, Long ruleid, long dimensionid, Long alloprocessid, Map<Long, Integer> execsortMap) {
        QFilter qFilter = new QFilter("model", "=", modelid);
        qFilter.and("bizrule", "=", ruleid);
        qFilter.and("dimension", "=", dimensionid);
        qFilter.and("member", "=", alloprocessid);
        // Unlike the key check in upgrade, this database check includes the dimension, and it
        // cannot see records queued earlier in the same run.
        boolean exist = QueryServiceHelper.exists("bcm_bizrulealloprocess", qFilter.toArray());
        if (!exist) {
            DynamicObject tempallo = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
            tempallo.set("bizrule", ruleid);
            tempallo.set("dimension", dimensionid);
            tempallo.set("member", alloprocessid);
            tempallo.set("model", modelid);
            tempallo.set("execsort", getMaxSort(modelid, alloprocessid, execsortMap));
            alloprocess.add(tempallo);
        }
    }

    /**
     * The first call for a member reads its highest stored execsort and caches that plus one, or 1
     * when none exist; later calls add one. With a stored maximum of 5 for IRpt, three new IRpt
     * records get 6, 7 and 8.
     */
    private int getMaxSort(long modelid, Long processid, Map<Long, Integer> execsortMap) {
        Integer execsort = execsortMap.get(processid);
        if (execsort == null) {
            QFilter filter = new QFilter("member", "=", processid);
            filter.and("model", "=", modelid);
            // Descending order with a limit of one leaves the highest execsort in result[0].
            DynamicObject[] result = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "execsort", filter.toArray(), "execsort desc", 1);
            if (result != null && result.length != 0) {
                execsortMap.put(processid, result[0].getInt("execsort") + 1);
                return result[0].getInt("execsort") + 1;
            }
            execsortMap.put(processid, 1);
            return 1;
        }
        execsortMap.put(processid, execsort + 1);
        return execsort + 1;
    }
}
