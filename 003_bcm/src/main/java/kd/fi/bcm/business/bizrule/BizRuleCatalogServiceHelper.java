/*
 * Creates and upgrades the business-rule catalogs and preset rules of a model. setDefaultNode
 * drives creation in a fixed order. First the enum-defined process catalogs are saved level by
 * level. Then, for application types other than EB and BGMD, a scenario catalog tree of root,
 * admin and one node per scene member is built. Last, the preset rules and their first versions
 * are written where allowed. One number-to-id map is passed through these steps so later records
 * can point at ids saved earlier; getNewBizRuleSCatalog builds one extra scenario catalog for a
 * caller to save, and upgradeAllModel and updateModel backfill the scenario tree and rule links
 * for models that lack them.
 */
package kd.fi.bcm.business.bizrule;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.BizRuleScenarioCatalogEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class BizRuleCatalogServiceHelper {

    private static final String root = "root";
    private static final String admin = "admin";
    /**
     * Preset rule numbers for RPT models; index i here lines up with Names_RPT and Contents_RPT,
     * so the three arrays must keep the same length and order.
     */
    private static final String[] Numbers_RPT = {"PresetRule01", "PresetRule02", "PresetRule03", "PresetRule04",
            "PresetRule05", "PresetRule06", "PresetRule07", "PresetRule08"};
    private static String[] Names_RPT = {BCMConstant.getBS_BIZRULE_NAME(), BCMConstant.getPL_BIZRULE_NAME(),
            BCMConstant.getCF_BIZRULE_NAME(), BCMConstant.getBS_FORMULA_EXECUTE_BIZRULE_NAME(),
            BCMConstant.getBS_FORMULA_UNEXECUTE_BIZRULE_NAME(), BCMConstant.getCF_FORMULA_BIZRULE_NAME(),
            BCMConstant.getPL_FORMULA_EXECUTE_BIZRULE_NAME(), BCMConstant.getPL_FORMULA_UNEXECUTE_BIZRULE_NAME()};
    /**
     * Only the first three RPT presets carry script content; the other five are saved with empty
     * content and debug text.
     */
    private static final String[] Contents_RPT={"agg('Account.R1999');\n","agg('Account.R2999');\n","agg('Account.R3999');\n","","","","",""};
    /**
     * Non-RPT presets; the same index picks number, name and content, and preBizRule sizes its
     * arrays to three to match these.
     */
    private static final String[] Numbers_NOT_RPT = {"PresetRule01", "PresetRule02", "PresetRule03"};
    private static String[] Namess_NOT_RPT = {BCMConstant.getBS_BIZRULE_NAME(), BCMConstant.getPL_BIZRULE_NAME(),
            BCMConstant.getCF_BIZRULE_NAME()};
    private static final String[] Contentss_NOT_RPT={"agg('Account.R1003');\nagg('Account.R1038');\nagg('AuditTrail.ATTotal');\n","agg('Account.R2002');\nagg('Account.R2032');\nagg('AuditTrail.ATTotal');\n","agg('Account.R3003');\nagg('Account.R3044');\nagg('Account.R3066');\nagg('AuditTrail.ATTotal');\n"};

    /**
     * The map starts empty and each step fills it with catalog number to saved id, so the call
     * order matters: preBizRule reads the IRpt and MRpt entries put there earlier. For EB and BGMD
     * only the level-0 enum catalogs are created, and preBizRule returns without writing rules.
     */
    public static void setDefaultNode(DynamicObject model, ApplicationTypeEnum app) {
        Map<String, Long> map = new HashMap<>();
        if (app == ApplicationTypeEnum.EB||app==ApplicationTypeEnum.BGMD){
            preBizRuleCatalog(model, app, map);
            preBizRule(model, app, map);
            return;
        }
        preBizRuleCatalog(model, app, map);
        preBizRuleCatalog_new(model, app, map);
        preBizRule(model, app, map);
    }

    private static void preBizRule(DynamicObject model, ApplicationTypeEnum app, final Map<String, Long> map) {
        // When the model's CM006 switch is on, no preset rules are created, but the catalogs made
        // earlier remain.
        if (ConfigServiceHelper.getBoolParam(model.getLong("id"), "CM006"))
            return;
        boolean isTrue = true;
        boolean isFalse =false;

        if((app==ApplicationTypeEnum.EB)||(app==ApplicationTypeEnum.BGMD)){
            return;
        }
        long modelId = model.getLong("id");
        Object[] rules,records;
        String[] numbers,names,contents;
        // The array sizes below must equal the preset array lengths, since the loop indexes
        // numbers, names and contents by the same i.
        if(app==ApplicationTypeEnum.RPT){
            numbers=Numbers_RPT;
            names=Names_RPT;
            contents=Contents_RPT;
            rules=new Object[8];
            records=new Object[8];
        }else{
            numbers=Numbers_NOT_RPT;
            names=Namess_NOT_RPT;
            contents=Contentss_NOT_RPT;
            rules=new Object[3];
            records=new Object[3];
        }


        // Created before the loop so their types exist for the saves below; each iteration
        // replaces them with fresh objects.
        DynamicObject rule_x=BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentity");
        DynamicObject record_x=BusinessDataServiceHelper.newDynamicObject("bcm_bizruleversion");
        // Every preset rule and version goes under the IRpt catalog, whose id preBizRuleCatalog
        // stored in the map; if that entry was never put there, the value is null.
        Long catalog=map.get(BizRuleCatalogEnum.IRpt.getNumber());
        int i=0;
        while(i<rules.length){
            // Example: the first rule gets the IRpt enum name followed by 1, and the eighth RPT
            // rule gets the same name followed by 8.
            String executeseq=BizRuleCatalogEnum.IRpt.getName()+String.valueOf(i+1);
            rule_x=BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentity");
            DimensionServiceHelper.initRuleDyObject(rule_x);
            rule_x.set("number", numbers[i]);
            rule_x.set("name",names[i]);
            rule_x.set("catalog", catalog);
            rule_x.set("status", 1);
            rule_x.set("model", modelId);
            rule_x.set("content", contents[i]);
            rule_x.set("debug",contents[i]);
            rule_x.set("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
            rule_x.set("executeseq", executeseq);
            rule_x.set("priority",1);
            rule_x.set("processcatalog", catalog);
            rule_x.set("issyspreset", isTrue);
            rule_x.set("deletestatus",isFalse);
            // Adds a scenario catalog link only when an MRpt entry exists in the map; otherwise
            // the rule is saved with no scatalog entry.
            setBizRulenultiCatalog(rule_x,map.get("MRpt"));
            rules[i]=rule_x;
            // The matching version record repeats the rule's fields with version 1, so each preset
            // starts with a committed first version.
            record_x=BusinessDataServiceHelper.newDynamicObject("bcm_bizruleversion");
            DimensionServiceHelper.initCommonDyObject(record_x);
            record_x.set("number",numbers[i]);
            record_x.set("name", names[i]);
            record_x.set("catalog", catalog);
            record_x.set("status", 1);
            record_x.set("model", modelId);
            record_x.set("content", contents[i]);
            record_x.set("debug",  contents[i]);
            record_x.set("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
            record_x.set("executeseq", executeseq);
            record_x.set("processcatalog", catalog);
            record_x.set("issyspreset", isTrue);
            record_x.set("deletestatus", isFalse);
            record_x.set("version", 1);
            records[i]=record_x;
            i++;
        }
        // Rules and versions are written in two batch saves after the loop, so nothing is written
        // until every object has been built.
        BusinessDataWriter.save(rule_x.getDynamicObjectType(),rules);
        BusinessDataWriter.save(record_x.getDynamicObjectType(),records);
    }

    /**
     * Creates catalogs one level at a time, so a parent saved at a lower level already has its id
     * in the map when its children are built. For EB and BGMD only level 0 is processed; other
     * types go through levels 0 to 4.
     */
    private static void preBizRuleCatalog(DynamicObject model, ApplicationTypeEnum app, final Map<String, Long> map) {
        int maxLevel = 0;
        if(app!=ApplicationTypeEnum.EB&&(app!=ApplicationTypeEnum.BGMD)){
            maxLevel=4;
        }
        for (int i = 0 ; i <= maxLevel ; i ++) {
            int level = i;
            for (BizRuleCatalogEnum bizRuleCatalogEnum : BizRuleCatalogEnum.values()) {
                if (bizRuleCatalogEnum.getLevel() != level)
                    continue;
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulecatalog");
                obj.set("number", bizRuleCatalogEnum.getNumber());
                // The display name is translated with a resource key built from the enum number.
                Map<Lang, String> transInfo = LanguageUtil.getTranslate(bizRuleCatalogEnum.getName(), "BizRuleCatalog_" + bizRuleCatalogEnum.getNumber(), "fi-bcm-business");
                obj.set("name", LanguageUtil.getName(bizRuleCatalogEnum.getName(), transInfo));
                obj.set("model", model.get("id"));
                obj.set("longnumber", 1);
                obj.set("status", "C");
                obj.set("enable", 1);
                obj.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
                obj.set("createtime", TimeServiceHelper.getCurrentSystemTime());
                obj.set("isleaf", 0);
                obj.set("level", level);
                // A parent number not yet in the map gives a null parent; entries without a parent
                // get 0.
                if (bizRuleCatalogEnum.getParent() != null)
                    obj.set("parent", map.get(bizRuleCatalogEnum.getParent()));
                else
                    obj.set("parent", 0);
                // Saved one at a time rather than in a batch, because the generated id must be
                // read back at once and put in the map.
                DynamicObject[] parent = SaveServiceHelper.save(new DynamicObject[]{obj});
                map.put(bizRuleCatalogEnum.getNumber(), parent[0].getLong("id"));
            }
        }
    }


    /**
     * Builds the scenario catalog tree in memory and saves it in one batch; ids are assigned up
     * front in getSCatalogDynamicObject, so the map can hold them before the save.
     */
    private static void preBizRuleCatalog_new(DynamicObject model, ApplicationTypeEnum app, final Map<String, Long> map) {
        List<DynamicObject> catalogs = Lists.newArrayList();
        QFBuilder qf = new QFBuilder("model", "=", model.getLong("id"));
        // Scene members at level 1 are skipped; every other member of the model becomes a catalog.
        qf.add("level", "!=", 1);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_scenemembertree", "id,number,name,longnumber", qf.toArray());
        // The root node must be created and put in the map first, since every later node takes
        // map.get(root) as its parent.
        DynamicObject obj1 = getSCatalogDynamicObject(model, map, 0, root, "规则分类", 1, root);
        catalogs.add(obj1);
        map.put(obj1.getString("number"), obj1.getLong("id"));
        DynamicObject obj2 = getSCatalogDynamicObject(model, map, 0, admin, "管理员专用", 1, "root!" + admin);
        catalogs.add(obj2);
        map.put(obj2.getString("number"), obj2.getLong("id"));

        // Root and admin both use kseq 1; scene members follow from 2 in query order, so three
        // members get 2, 3 and 4.
        int seq=2;
       for(DynamicObject dy:doc){
           // The member's longnumber has Scenario replaced by root to place it in this tree.
           // Unless the result equals root, the node gets level 2 with root as parent, so deeper
           // scene members end up directly under root.
           DynamicObject obj=getSCatalogDynamicObject(model, map, dy.getLong("id"), dy.getString("number"), dy.getString("name"), seq, dy.getString("longnumber").replace("Scenario","root"));
           catalogs.add(obj);
           map.put(obj.getString("number"), obj.getLong("id"));
           seq++;
       }
       SaveServiceHelper.save(catalogs.toArray(new DynamicObject[0]));
    }


    /**
     * Appends one entry to the rule's multi-valued scatalog field that points at the given catalog
     * id; a null id leaves the rule unchanged. The entry gets its own generated id.
     */
    private static void setBizRulenultiCatalog(DynamicObject bizrule,Long scatalog) {
        if(null==scatalog)return;
        DynamicObjectCollection doc= bizrule.getDynamicObjectCollection("scatalog");
        DynamicObject dynamicObject=new DynamicObject(bizrule.getDynamicObjectCollection("scatalog").getDynamicObjectType(), DB.genGlobalLongId());
        dynamicObject.set("fbasedataid",scatalog);
        doc.add(dynamicObject);
        bizrule.set("scatalog",doc);
    }

    /**
     * Builds but does not save a scenario catalog. A longnumber equal to root marks the root:
     * level 1, non-leaf, parent 0. Anything else is a level-2 leaf whose parent is the root id
     * from the map, so the root must be added to the map before any other node is built.
     */
    private static DynamicObject  getSCatalogDynamicObject(DynamicObject model, final Map<String, Long> map, long sid,String number, String name, int seq,String longnumber) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
        obj.set("id", GlobalIdUtil.genGlobalLongId());
        obj.set("number", number);
        Map<Lang, String> transInfo = LanguageUtil.getTranslate(name, "BizRuleCatalog_" + number, "fi-bcm-business");
        obj.set("name", LanguageUtil.getName(name, transInfo));
        obj.set("model", model.get("id"));
        obj.set("longnumber", longnumber);
        obj.set("isleaf", root.equals(longnumber)?0:1);
        obj.set("level", root.equals(longnumber)?1:2);
        obj.set("scene",sid);
        obj.set("kseq",seq);
        if(root.equals(longnumber)){
         obj.set("parent",0L);
        }else {
            obj.set("parent", map.get(root));
        }
        return obj;

    }

    /**
     * Builds, without saving, a level-2 leaf scenario catalog placed after the existing ones. Its
     * kseq is one more than the highest kseq among the model's level-2 catalogs, and its parent is
     * copied from that catalog; existing kseqs 2, 3 and 7 give 8. With no level-2 catalogs the
     * result has kseq 2 and parent 0.
     */
    public static DynamicObject getNewBizRuleSCatalog(String number, String name ,long modelId,long scenid){
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
        obj.set("id", GlobalIdUtil.genGlobalLongId());
        obj.set("number", number);
        obj.set("name", LanguageUtil.getValue(name,"BizRuleCatalog_" + number,"fi-bcm-business"));
        obj.set("model", modelId);
        obj.set("longnumber", root + "!" + number);
        obj.set("isleaf", 1);
        obj.set("level", 2);
        obj.set("scene",scenid);
        QFBuilder filter=new QFBuilder("level","=",2);
        filter.add("model","=",modelId);
        DynamicObjectCollection doc=QueryServiceHelper.query("bcm_bizrulescatalog","parent,kseq",filter.toArray(),"kseq desc");
        int seq=1;
        long parent=0;
        if(!doc.isEmpty()){
            seq=doc.get(0).getInt("kseq");
            parent=doc.get(0).getLong("parent");
        }
        obj.set("kseq",seq+1);
        obj.set("parent",parent);
        return obj;
    }

    /**
     * Runs updateModel for each CM and RPT model in turn; updateModel skips any model that already
     * has scenario catalogs.
     */
    public static void upgradeAllModel() {
        QFilter appfilter=new QFilter("reporttype","=",ApplicationTypeEnum.CM.getOIndex()).or("reporttype","=",ApplicationTypeEnum.RPT.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number",new QFilter[]{appfilter} );
        for (DynamicObject model : doc) {
            long modelId = model.getLong("id");
           updateModel(modelId);
        }
    }

    /**
     * Backfills the scenario catalog tree and each rule's scatalog links for one model. The
     * existence check makes this a one-time step: once any scenario catalog exists for the model,
     * nothing is changed.
     */
    public static void updateModel(long modelId) {
        QFilter filter=new QFilter("model","=",modelId);
        if(!QueryServiceHelper.exists("bcm_bizrulescatalog", new QFilter[]{filter})){
            // Root and admin are system nodes with kseq 0 and scene 0. Root's id is generated here
            // so that admin and the scene catalogs can name it as parent.
            DynamicObject[] sysPre=new DynamicObject[2];
            sysPre[0]=BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
            long rootId=GlobalIdUtil.genGlobalLongId();
            sysPre[0].set("id",rootId);
            Map<Lang, String> transInfo = LanguageUtil.getTranslate(BizRuleScenarioCatalogEnum.Root.getName(), "BizRuleCatalog_" + BizRuleScenarioCatalogEnum.Root.getNumber(), "fi-bcm-business");
            sysPre[0].set("name", LanguageUtil.getName(BizRuleScenarioCatalogEnum.Root.getName(), transInfo) );
            sysPre[0].set("number", BizRuleScenarioCatalogEnum.Root.getNumber());
            sysPre[0].set("longnumber", BizRuleScenarioCatalogEnum.Root.getNumber());
            sysPre[0].set("level", BizRuleScenarioCatalogEnum.Root.getLevel());
            sysPre[0].set("isleaf", 0);
            sysPre[0].set("parent", 0L);
            sysPre[0].set("model", modelId);
            sysPre[0].set("kseq",0);
            sysPre[0].set("scene",0L);
            sysPre[0].set("issystem",1);

            sysPre[1]=BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
            long adminId=GlobalIdUtil.genGlobalLongId();
            sysPre[1].set("id",adminId);
            Map<Lang, String> trans = LanguageUtil.getTranslate(BizRuleScenarioCatalogEnum.Admin.getName(), "BizRuleCatalog_" + BizRuleScenarioCatalogEnum.Admin.getNumber(), "fi-bcm-business");
            sysPre[1].set("name", LanguageUtil.getName(BizRuleScenarioCatalogEnum.Admin.getName(), trans));
            sysPre[1].set("number",BizRuleScenarioCatalogEnum.Admin.getNumber());
            sysPre[1].set("longnumber",BizRuleScenarioCatalogEnum.Root.getNumber()+"!"+BizRuleScenarioCatalogEnum.Admin.getNumber());
            sysPre[1].set("level", BizRuleScenarioCatalogEnum.Admin.getLevel());
            sysPre[1].set("isleaf", 1);
            sysPre[1].set("parent", rootId);
            sysPre[1].set("model", modelId);
            sysPre[1].set("kseq",0);
            sysPre[1].set("scene",0L);
            sysPre[1].set("issystem",1);
            SaveServiceHelper.save(sysPre);

            // Unlike preBizRuleCatalog_new, only level-2 scene members are taken, ordered by dseq,
            // and each kseq is dseq plus 1, so dseq 0 gives kseq 1.
            QFilter filter1 = new QFilter("level","=",2);
            DynamicObjectCollection collection=QueryServiceHelper.query("bcm_scenemembertree","id, name, number, dseq",new QFilter[]{filter,filter1},"dseq");
            DynamicObject[] catalogs=new DynamicObject[collection.size()];
            if (!collection.isEmpty()){
                for (int i =0;i<collection.size();i++){
                    catalogs[i]=BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
                    catalogs[i].set("name", LanguageUtil.getValue(collection.get(i).getString("name"), "BizRuleCatalog_" + collection.get(i).getString("number"), "fi-bcm-business"));
                    catalogs[i].set("number", collection.get(i).getString("number"));
                    catalogs[i].set("longnumber", BizRuleScenarioCatalogEnum.Root.getNumber() + "!" + collection.get(i).getString("number"));
                    catalogs[i].set("level", 2);
                    catalogs[i].set("isleaf", 1);
                    catalogs[i].set("parent", rootId);
                    catalogs[i].set("model", modelId );
                    catalogs[i].set("kseq", collection.get(i).getInt("dseq")+1);
                    catalogs[i].set("scene", collection.get(i).getLong("id"));
                    catalogs[i].set("issystem", 1);
                }
                SaveServiceHelper.save(catalogs);
            }

            // The same model filter picks the rules whose scatalog links are filled. The catalog
            // ids used below are read from the objects saved above.
            DynamicObject[] rules = BusinessDataServiceHelper.load("bcm_bizruleentity", "id, name, number, scenarios, scatalog", new QFilter[]{filter});
            for(DynamicObject rule : rules){
                DynamicObjectCollection scenCollection = rule.getDynamicObjectCollection("scenarios");
                // A rule with no scenarios is attached to the first scenario catalog in dseq
                // order, if there is one. A rule with scenarios gets one scatalog entry for each
                // scenario, matched by number.
                if (scenCollection == null || scenCollection.isEmpty()){
                    if (catalogs.length > 0) {
                        DynamicObjectCollection scatalogs = rule.getDynamicObjectCollection("scatalog");
                        DynamicObject object=new DynamicObject(scatalogs.getDynamicObjectType());
                        object.set("fbasedataid", rule.getLong("id"));
                        object.set("fbasedataid_id",catalogs[0].getLong("id"));
                        scatalogs.add(object);
                    }
                }else {
                    DynamicObjectCollection scatalogs = rule.getDynamicObjectCollection("scatalog");
                    for(DynamicObject scen : scenCollection){
                        DynamicObject object=new DynamicObject(scatalogs.getDynamicObjectType());
                        object.set("fbasedataid", rule.getLong("id"));
                        // A scenario member that matches no catalog by number gets catalog id 0
                        // from getScenarioCatalogId.
                        object.set("fbasedataid_id",getScenarioCatalogId(catalogs,scen.getDynamicObject("fbasedataid").getString("number")));
                        scatalogs.add(object);
                    }
                }
            }
            // All loaded rules are saved together, including any left unchanged because no scene
            // catalogs were built.
            SaveServiceHelper.save(rules);
        }
    }

    /**
     * Searches the catalogs in order by number and returns the first match's id, or 0 when none
     * matches or the array is empty.
     */
    private static long getScenarioCatalogId(DynamicObject[] catalogs, String string) {
        for (DynamicObject catalog : catalogs){
            if (catalog.getString("number").equals(string)){
                return catalog.getLong("id");
            }
        }
        return 0L;
    }

}
