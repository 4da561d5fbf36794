/*
 * Looks up integration rules in bcm_intergration_entity for a template and an organisation, so
 * that a rule on the organisation takes precedence over rules with the same key higher up its
 * entity member tree and on root org "0". Ancestor paths come from getOrgParentNodeList or
 * getOrgParentNodeLists. Rules are fetched per node, or in one query and then grouped with
 * classRulesByOrg. checkExist hands out a rule's key only while it is still free, so the node
 * visited first keeps the key. Results are returned as key to datafrom maps, sets of rule ids, or
 * rules per org; getAccountBookMetadataNumber separately picks the account book form number
 * present in the metadata database.
 */
package kd.fi.bcm.business.integration.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.datacollet.DataCollectRowModel;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;

/**
 * @description:集成规则常用方法
 */
public class IntergrationUtil {

    /**
     * Issues one query per node on the path, with the org first and root "0" last. checkExist
     * refuses a key that is already mapped, so a rule on a nearer node beats a rule with the same
     * key further up. The map values are the rules' datafrom.
     */
    public static Map<String, String> getAcctByTemplateMap(long templateid, long modelid, long orgid) {
        // The tree walk and the rule queries use the base member id instead of the passed org id.
        orgid = TreeStructureServiceHelper.getEntityBaseMemberId(orgid);
        List<String> orgparent = getOrgParentNodeList(String.valueOf(modelid),String.valueOf(orgid));
        // Root "0" is visited last, so template-wide rules only fill keys that no org on the path
        // has set.
        orgparent.add("0");
        Map<String, String> acctmap = new HashMap<>(16);
        for (String orgnode : orgparent) {
            QFilter qf1 = new QFilter("template", "=", templateid);
            QFilter qf2 = new QFilter("org", "=", Long.parseLong(orgnode));
            String selectFields = "id,datafrom,dimkey,membkey,floatarea,floatindex";
            DynamicObjectCollection dcn = QueryServiceHelper.query("bcm_intergration_entity", selectFields,
                    new QFilter[]{qf1, qf2});
            for (DynamicObject dot : dcn) {
                String datafrom = dot.getString("datafrom");
                if (checkExist(acctmap, dot) != null) {
                    acctmap.put(checkExist(acctmap, dot), datafrom);
                }
            }
        }
        return acctmap;
    }

    /**
     * Works like getAcctByTemplateMap but checks only the org itself and root "0", with no
     * intermediate ancestors. The map is kept in ThreadCache under the template id and the
     * unconverted org id joined as text, so later calls with the same pair on this thread reuse
     * it.
     */
    public static Map<String, String> getAcctByOrg(long templateid, long modelid, long orgid0) {
        return ThreadCache.get("IntergrationUtil.gabo" + templateid + orgid0, () ->{
        long orgid = TreeStructureServiceHelper.getEntityBaseMemberId(orgid0);
        List<Long> orgparent = new ArrayList(4);
        orgparent.add(orgid);
        orgparent.add(0L);
        Map<String, String> acctmap = new HashMap<>();
        for (Long orgnode : orgparent) {
            QFilter qf1 = new QFilter("template", "=", templateid);
            QFilter qf2 = new QFilter("org", "=", orgnode);
            String selectFields = "id,datafrom,dimkey,membkey,floatarea,floatindex";
            DynamicObjectCollection dcn = QueryServiceHelper.query("bcm_intergration_entity", selectFields,
                    new QFilter[]{qf1, qf2});
            for (DynamicObject dot : dcn) {
                String datafrom = dot.getString("datafrom");
                if (checkExist(acctmap, dot) != null) {
                    acctmap.put(checkExist(acctmap, dot), datafrom);
                }
            }
        }
        return acctmap;
        });
    }

    /**
     * Multi-template variant that returns rule ids. Keys are dimkey&membkey&template; for example,
     * dimkey "Account", membkey "1001" and template 5 give "Account&1001&5", so each template
     * keeps its own nearest rule per member. Float area and index play no part here, and the org
     * id is used as passed.
     */
    public static Set<String> getAcctByTemplateSet(Set<String> templateIds, String modelid, String orgid) {
        List<String> orgparent = getOrgParentNodeList(modelid,orgid);
        orgparent.add("0");
        Map<String, String> acctmap = new HashMap<>(16);
        for (String orgnode : orgparent) {
            QFilter qf1 = new QFilter("template", "in", ConvertUtil.convertListToLong(templateIds));
            QFilter qf2 = new QFilter("org", "=", ConvertUtil.convertObjToLong(orgnode));
            String selectFields = "id,dimkey,membkey,template";
            DynamicObjectCollection dcn = QueryServiceHelper.query("bcm_intergration_entity", selectFields,
                    new QFilter[]{qf1, qf2});
            for (DynamicObject dot : dcn) {
                String dimkey = dot.getString("dimkey");
                String membkey = dot.getString("membkey");
                String fid = dot.getString("id");
                StringBuilder sb = new StringBuilder();
                sb.append(dimkey).append('&').append(membkey).append('&').append(dot.getLong("template"));
                // Only the first id for a key is stored, and nodes run org first and root last, so
                // the nearest rule's id survives.
                if (acctmap.get(sb.toString()) == null) {
                    acctmap.put(sb.toString(), fid);
                }
            }
        }
        Set<String> set = new HashSet<>(16);
        set.addAll(acctmap.values());
        return set;
    }

    /**
     * Runs one query over every node on the path instead of one query per node. Grouping by org.id
     * and then iterating orgparent in order gives the same org-first precedence as per-node
     * queries.
     */
    public static Set<String> getAcctByTemplateSet(String templateid, String modelid, String orgid) {
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(orgid));
        List<String> orgparent = getOrgParentNodeList(modelid, Long.toString(orgId));
        orgparent.add("0");
        Map<String, String> acctmap = new HashMap<>(16);
        QFilter qf1 = new QFilter("template", "=", Long.parseLong(templateid));
        // Node ids from the tree are converted to longs for the IN filter, while the grouping
        // lookup below uses them as strings.
        QFilter qf2 = new QFilter("org", "in", ConvertUtil.convertListToLong(orgparent));
        String selectFields = "id,dimkey,membkey,org.id,floatarea,floatindex";
        DynamicObjectCollection allRules = QueryServiceHelper.query("bcm_intergration_entity", selectFields,
                new QFilter[]{qf1, qf2});
        Map<String, List<DynamicObject>> org2Rules = classRulesByOrg(allRules);
        for (String orgnode : orgparent) {
            List<DynamicObject> rules = org2Rules.get(orgnode);
            if (rules != null) {
                for (DynamicObject dot : rules) {
                    addRulesToMap(acctmap, dot);
                }
            }
        }
        Set<String> set = new HashSet<>(16);
        set.addAll(acctmap.values());
        return set;
    }

    //查询指定组织的下的科目
    public static Set<String> getAcctByTemplateAndOrg(String templateid, String modelid, String orgid){
        // Returns only rules stored directly on orgid, with no ancestor or root fallback. The map
        // lookup below needs orgid in the same decimal text as org.id.
        Map<String, String> acctmap = new HashMap<>();
        QFilter qf1 = new QFilter("template", "=", Long.parseLong(templateid));
        QFilter qf2 = new QFilter("org", "=", Long.parseLong(orgid));
        String selectFields = "id,dimkey,membkey,org.id,floatarea,floatindex";
        DynamicObjectCollection allRules = QueryServiceHelper.query("bcm_intergration_entity", selectFields,
                new QFilter[]{qf1, qf2});
        Map<String, List<DynamicObject>> org2Rules = classRulesByOrg(allRules);
        List<DynamicObject> rules = org2Rules.get(orgid);
        if (rules != null) {
            for (DynamicObject dot : rules) {
                addRulesToMap(acctmap, dot);
            }
        }
        return new HashSet<>(acctmap.values());
    }

    /**
     * Groups rules by the string form of org.id and keeps query order inside each list. A null
     * collection yields an empty map.
     */
    public static Map<String, List<DynamicObject>> classRulesByOrg(DynamicObjectCollection dcn) {
        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        if (dcn != null) {
            for (DynamicObject dot : dcn) {
                String org = dot.getString("org.id");
                List<DynamicObject> dynamicObjectList = map.get(org);
                if (null != dynamicObjectList) {
                    dynamicObjectList.add(dot);
                } else {
                    List<DynamicObject> list = new ArrayList<>(10);
                    list.add(dot);
                    map.put(org, list);
                }
            }
        }
        return map;
    }

    /**
     * Stores the rule id under the key that checkExist hands out and drops the rule if the key is
     * taken, so callers must feed rules nearest org first.
     */
    public static void addRulesToMap(Map<String, String> acctmap, DynamicObject dot) {
        String key = checkExist(acctmap, dot);
        String fid = dot.getString("id");
        if (key != null) {
            acctmap.put(key, fid);
        }
    }

    /**
     * Collects every template distributed to the org, then returns the rule ids along the org's
     * path for those templates.
     */
    public static Set<String> getAcctByOrg(String modelid, Long orgid) {
        return getAcctByTemplateSet(TemplateDistributionOrgUtil.getOrgDisTemplateSet(modelid,orgid), modelid, orgid+"");
    }

    /**
     * The entity member tree is loaded once per thread and kept in ThreadCache under
     * "bcm_entitymembertree" plus the model id. The result is a new list starting with orgid and
     * followed by its ancestors; callers append "0" themselves.
     */
    public static List<String> getOrgParentNodeList(String modelid, String orgid) {
        List<Map<String, String>> treeList = (List<Map<String, String>>) ThreadCache.get("bcm_entitymembertree" + modelid);
        if(treeList == null) {
            treeList = QueryTreenodeHelper.getallnode("bcm_entitymembertree", modelid);
            ThreadCache.put("bcm_entitymembertree" + modelid,treeList);
        }
        List<String> orgparent = new ArrayList<>(10);
        orgparent.add(orgid);
        orgparent.addAll(QueryTreenodeHelper.queryAllParentNodeList(orgid, new ArrayList(10),
                treeList));
        return orgparent;
    }

    /**
     * Batch form for several orgs. The tree is loaded once per call and is not thread cached. Each
     * list already ends with root "0"; map keys are Long ids, while list entries are strings.
     */
    public static Map<Long, List<String>> getOrgParentNodeLists(String modelid, Set<Long> orgids) {
        List<Map<String, String>> treeList = QueryTreenodeHelper.getallnode("bcm_entitymembertree", modelid);
        Map<Long, List<String>> orgToParents = new HashMap<>(orgids.size());
        for (Long id : orgids) {
            List<String> orgparent = new ArrayList<>(10);
            orgparent.add(String.valueOf(id));
            orgparent.addAll(QueryTreenodeHelper.queryAllParentNodeList(String.valueOf(id), new ArrayList(10),
                    treeList));
            orgparent.add("0");
            orgToParents.put(id,orgparent);
        }
        return orgToParents;
    }

    /**
     * Returns "bd_accountbooks" when a form design with that number exists in the metadata
     * database, otherwise "gl_accountbook".
     */
    public static String getAccountBookMetadataNumber(){
        String str = "select fid from t_meta_formdesign where fnumber = ? ";
        DataSet result = DB.queryDataSet("IntergrationUtil", DBRoute.meta, str, new Object[]{"bd_accountbooks"});
        try {
            if (result.hasNext()){
                return "bd_accountbooks";
            }
            return "gl_accountbook";
        } finally {
            // Closing in finally releases the DataSet on both return paths.
            result.close();
        }
    }
    /**
     * 按数据采集行的组织和模板返回规则,组织的上级节点及根节点的规则一并匹配
     * @param orgids 组织id
     * @return key:orgid value:规则
     */
    public static Multimap<Long,DynamicObject> getAcctByTemplateSets(List<DataCollectRowModel> dataCollectRows,
                                                                     String modelid, Set<Long> orgids, String selectors) {
        Multimap<Long,DynamicObject> result = HashMultimap.create();
        // Every row's orgid must be in orgids, because the row loop reads its path from this map
        // without a null check.
        Map<Long,List<String>> orgparent = getOrgParentNodeLists(modelid, orgids);
        Set<Long> templateIds = new HashSet<>(16);
        Multimap<Long,Long> orgToTmp =HashMultimap.create();
        dataCollectRows.forEach(d-> {
            templateIds.add(d.getTemplateid());
            orgToTmp.put(d.getOrgid(),d.getTemplateid());
        });
        // Fetches all rules for the rows' templates in one query regardless of org, then matches
        // them to each row's org path in memory.
        QFilter qf1 = new QFilter("template", "in", templateIds);
        List<String> select = Arrays.asList("org.longnumber","org.id","template.id","dimkey","membkey","floatarea","floatindex");
        StringBuilder sb = new StringBuilder(selectors);
        // Makes sure id is selected; for example, selectors "datafrom" becomes "id,datafrom". The
        // test is textual, so any text starting with "id" or containing ",id" counts as present.
        if(!sb.toString().startsWith("id") && !sb.toString().contains(",id")) {
            sb.insert(0,"id,");
        }
        // Appends each field that the matching below reads unless its text already occurs; for
        // example, "id,datafrom" gains
        // ",org.longnumber,org.id,template.id,dimkey,membkey,floatarea,floatindex".
        select.forEach(s->{
            if(!sb.toString().contains(s)){
                sb.append(',').append(s);
            }
        });

        DynamicObjectCollection dcn = QueryServiceHelper.query("bcm_intergration_entity", sb.toString(),
                new QFilter[]{qf1},"org.longnumber desc");
        Multimap<String,DynamicObject> orgmap = HashMultimap.create();
        for (DynamicObject obj : dcn) {
            String orgid = obj.getString("org.id");
            orgmap.put(orgid, obj);
        }
        // Each row gets a fresh key map, so precedence is decided per row: nodes run org first and
        // root last, and only rules of the row's template compete. Rows that share an org add
        // their rules under the same multimap key.
        for(DataCollectRowModel dataCollectRowModel:dataCollectRows){
            Map<String, DynamicObject> acctmap = new HashMap<>(16);
            List<String> parents = orgparent.get(dataCollectRowModel.getOrgid());
            for(String oid:parents){
                // Multimap.get returns an empty collection for a node without rules, so no null
                // check is needed.
                Collection<DynamicObject> cols=orgmap.get(oid);
                for(DynamicObject rule:cols){
                    if(rule.getLong("template.id")==dataCollectRowModel.getTemplateid()){
                        addRulesObjToMap(acctmap, rule);
                    }
                }
            }
           result.putAll(dataCollectRowModel.getOrgid(),acctmap.values());
        }
        return result;
    }


    /**
     * Object variant of addRulesToMap that keeps the whole rule instead of its id.
     */
    public static void addRulesObjToMap(Map<String, DynamicObject> acctmap, DynamicObject dot) {
        String key = checkExist(acctmap, dot);
        if (key != null) {
            acctmap.put(key, dot);
        }
    }

    /**
     * Returns the key a rule claims, or null if that key is already present. A rule with both
     * floatarea and floatindex set is keyed by those alone, for example "F1&2", whatever its
     * dimkey; other rules use dimkey&membkey, for example "Account&1001". The float branch tests
     * containsKey, while the other branch tests for a null value, so a key mapped to null can be
     * claimed again.
     */
    private static String checkExist(Map acctmap, DynamicObject dot) {
        String dimkey = dot.getString("dimkey");
        String membkey = dot.getString("membkey");
        String floatarea = dot.getString("floatarea");
        String floatindex = dot.getString("floatindex");
        StringBuilder sb = new StringBuilder();
        sb.append(dimkey).append('&').append(membkey);
        if (StringUtils.isNotEmpty(floatarea) && StringUtils.isNotEmpty(floatindex)) {
            if(!acctmap.containsKey(floatarea+"&"+floatindex)) {
                return floatarea + "&" + floatindex;
            }
        } else if (acctmap.get(sb.toString()) == null) {
            return sb.toString() ;
        }
        return null;
    }
}
