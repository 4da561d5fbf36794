/*
 * Rewrites references to the process members whose ids context.getDel_bps() gives for CS, PC, IRpt
 * and SIRPT. It covers a model's report schemes and report templates. It also covers the row,
 * column and spreadsheet data of templates that do not carry both currency and process on their
 * viewpoint or page entries. readyUpgradeData does all reading and in-memory editing and leaves
 * the results in schemeDys, tempDys and allProTemps, which saveData later writes, so
 * readyUpgradeData must run first. Replacement ids come from the model's existing process members,
 * looked up by number.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 分析应用的报表方案及模板数据中历史BP的处理
 */
public class ReportTempUpgradeService extends AbstractUpgradeService {

    public ReportTempUpgradeService(List<String> parentNumbers, String number, LocaleString name,
            UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }
    /**
     * Report schemes loaded and edited by readyUpgradeData; null until it runs, and saveData skips
     * a null array.
     */
    DynamicObject[] schemeDys;
    /**
     * All templates of the model, with their viewpoint and page member entries edited in memory;
     * null until readyUpgradeData runs.
     */
    DynamicObject[] tempDys;
    @Override
    protected void saveData() {
        // Saves report schemes first, then the fully reloaded templates whose row and column
        // members changed, then the templates with their viewpoint and page members.
        if (schemeDys != null) {
            SaveServiceHelper.save(schemeDys);
        }
        if(!allProTemps.isEmpty()) {
            SaveServiceHelper.save(allProTemps.toArray(new DynamicObject[0]));
        }
        if (tempDys != null) {
            SaveServiceHelper.save(tempDys);
        }
    }
    /**
     * Ids of templates whose viewpoint, page property and page member dimensions do not include
     * both currency and process; filled by collectNeedAllProTemp and used to reload those
     * templates with every field.
     */
    List<Long> needAllProids= new ArrayList<>();
    /**
     * Fully loaded templates in which at least one row or column member was replaced and whose
     * data and rptdata were rewritten; only these are saved from the full reload.
     */
    List<DynamicObject> allProTemps= new ArrayList<>();
    @Override
    protected void readyUpgradeData() {

        // The query returns only those of these numbers that exist in the model, so num2bp yields
        // null for a missing one, and each replacement step checks for null before using it.
        QFilter bpFilter= new QFilter("number", "in",
                Lists.newArrayList("Rpt", "IRpt","RAdj", "ERpt","EIRpt","ERAdj", "SRPT", "CS", "PC"));

        DynamicObjectCollection bps = QueryServiceHelper.query("bcm_processmembertree", "id,dimension.id,number",
                        new QFilter[] {new QFilter("model", "=", context.getModelId()),bpFilter});
        Map<String,DynamicObject> num2bp= new HashMap(2);
        // Ends as the dimension id of the last row returned; stays 0 when the query returns no
        // rows.
        long dim_bpid=0l;
        for (DynamicObject bp : bps) {
            dim_bpid= bp.getLong("dimension.id");
            num2bp.put(bp.getString("number"), bp);
        }
        // Old member ids looked up by number in context.getDel_bps(); 0 stands for a number the
        // map lacks.
        Long  bp_csid= context.getDel_bps().containsKey("CS") ? context.getDel_bps().get("CS"): Long.valueOf(0L);
        Long  bp_pcid= context.getDel_bps().containsKey("PC") ? context.getDel_bps().get("PC"): Long.valueOf(0L);
        Long  bp_irptid= context.getDel_bps().containsKey("IRpt") ? context.getDel_bps().get("IRpt"): Long.valueOf(0L);

        Long  bp_sirptid= context.getDel_bps().containsKey("SIRPT") ? context.getDel_bps().get("SIRPT"): Long.valueOf(0L);
        //报表方案
        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting", "detail.dimension,detail.dimensionmember",
                new QFilter[] {new QFilter("model", "=", context.getModelId())});

        for (DynamicObject scheme : schemes) {

            for (DynamicObject d : scheme.getDynamicObjectCollection("detail")) {
                if(d.getLong("dimension.id")==dim_bpid) {
                    // A scheme detail on the process dimension that points at the CS id is pointed
                    // at IRpt, and one that points at the SIRPT id is pointed at SRPT; the id is
                    // set as a string here, while the template steps below set a long.
                    if(d.getLong("dimensionmember") == bp_csid && num2bp.get("IRpt")!=null) {
                        d.set("dimensionmember", num2bp.get("IRpt").getString("id"));
                    }else if(d.getLong("dimensionmember") == bp_sirptid && num2bp.get("SRPT")!=null) {
                        d.set("dimensionmember", num2bp.get("SRPT").getString("id"));
                    }
                }
            }
        }
        this.schemeDys= schemes;
        //模板
        DynamicObject[] temps = BusinessDataServiceHelper.load("bcm_templateentity",
                "viewpointmembentry.viewmembid,pagemembentry.pagemembid,pagemembentry.pagedimension,pagemembentry.membbound,"
                        + "pagemembentry.seq,viewpointmembentry.viewdimension,pagemembentry.pagedimension,pagepropentry.pagepropdim",
                new QFilter[] {new QFilter("model", "=", context.getModelId())});

        // Null check handed to initPageMember to decide whether a process member was found in
        // num2bp.
        Predicate<Object> isNull= o->{
            if ((o == null)) {
                return true;
            }
            return false;
        };

        for (DynamicObject temp : temps) {
            for (DynamicObject d : temp.getDynamicObjectCollection("viewpointmembentry")) {
                // Viewpoint entries pointing at the CS, PC or IRpt id are pointed at EIRpt
                // whatever dimension the entry is on, provided EIRpt exists in the model.
                if((d.getLong("viewmembid")== bp_csid || d.getLong("viewmembid") == bp_pcid
                    || d.getLong("viewmembid") == bp_irptid) && num2bp.get("EIRpt") != null) {
                    d.set("viewmembid", num2bp.get("EIRpt").getLong("id"));
                }
            }

            //页维成员-  有可能维度配置的是BP成员定义维，但是成员配成具体BP成员
            DynamicObjectCollection pagemembentry = temp.getDynamicObjectCollection("pagemembentry");
            // Page entries are rebuilt into dc: entries on other dimensions or other members are
            // kept in order, while a process-dimension entry pointing at CS, PC or IRpt is dropped
            // and replaced by one copy per existing member among Rpt, IRpt, RAdj, ERpt, EIRpt and
            // ERAdj. Two such entries in one template still give at most six copies, because
            // initPageMember skips a member already in dc.
            if (pagemembentry != null && pagemembentry.size() > 0) {
                DynamicObjectCollection dc = new DynamicObjectCollection();
                for (DynamicObject d : pagemembentry) {
                    //有可能维度配置的是BP成员定义维，但是成员配成具体的Bp
                    if (dim_bpid == d.getLong("pagedimension.id")) {
                        if (d.getLong("pagemembid") == bp_csid || d.getLong("pagemembid") == bp_pcid || d.getLong("pagemembid") == bp_irptid) {
                            //替换为各个具体的BP成员
                            initPageMember(isNull, num2bp.get("Rpt"), d, dc);
                            initPageMember(isNull, num2bp.get("IRpt"), d, dc);
                            initPageMember(isNull, num2bp.get("RAdj"), d, dc);

                            initPageMember(isNull, num2bp.get("ERpt"), d, dc);
                            initPageMember(isNull, num2bp.get("EIRpt"), d, dc);
                            initPageMember(isNull, num2bp.get("ERAdj"), d, dc);

                        } else {
                            dc.add(d);
                        }
                    } else {
                        dc.add(d);
                    }
                }
                // Replacing the whole entry collection with dc is what removes the expanded source
                // entries from the template.
                temp.set("pagemembentry", dc);
            }
            // Runs after the page entries are rebuilt, so the dimension check reads the updated
            // page entries.
            collectNeedAllProTemp(temp);
        }
        this.tempDys = temps;
        // Templates needing row and column work are reloaded with every field of
        // bcm_templateentity, since the first load held only viewpoint and page fields; this load
        // reads the stored state, not the edits made above to tempDys.
        if(!needAllProids.isEmpty()) {
            DynamicObject[] apTemps = BusinessDataServiceHelper.load("bcm_templateentity",
                            String.join(",", EntityMetadataCache.getDataEntityType("bcm_templateentity").getAllFields().keySet()),
                    new QFilter[] { new QFilter("id", "in", needAllProids) });
            for (DynamicObject temp : apTemps) {
                upgradeColAndRow(temp);
            }
        }
    }

    /**
     * 初始化页维成员
     * @param bpDy    BP成员
     * @param sourceDy The pagemember you need to copy
     */
    public void initPageMember(Predicate<Object> isNull, DynamicObject bpDy, DynamicObject sourceDy, DynamicObjectCollection dc){
        if(!isNull.test(bpDy))
        {
            // Returns without adding when dc already has an entry for this member, which keeps
            // each process member once per template.
            for (DynamicObject bp : dc)
                if(bp.getLong("pagemembid") == bpDy.getLong("id")) {
                    return;
                }
            // Cloning keeps the source entry's dimension and other values; the copy then gets the
            // target member id and the range value VALUE_10.
            DynamicObject pageMember = (DynamicObject) OrmUtils.clone(sourceDy, false, true);
            pageMember.set("pagemembid", bpDy.getLong("id"));
            pageMember.set("membbound", RangeEnum.VALUE_10.getValue());
            dc.add(pageMember);
        }

    }

    /**
     * Gathers the dimension numbers used on the template's viewpoint, page property and page
     * member entries, and queues the template id in needAllProids when currency and process are
     * not both among them.
     */
    private void collectNeedAllProTemp(DynamicObject temp) {
        Set<String> dims= new HashSet<>();
        temp.getDynamicObjectCollection("viewpointmembentry").forEach(v->{
            dims.add(v.getString("viewdimension.number"));
        });
        temp.getDynamicObjectCollection("pagepropentry").forEach(v-> {
            dims.add(v.getString("pagepropdim.number"));
        });
        temp.getDynamicObjectCollection("pagemembentry").forEach(v-> {
            dims.add(v.getString("pagedimension.number"));
        });
        if(!(dims.contains(DimTypesEnum.CURRENCY.getNumber())&& dims.contains(DimTypesEnum.PROCESS.getNumber()))) {
            needAllProids.add(temp.getLong("id"));
        }
    }

    /**
     * Replaces currency and process members in every area's row and column details; only when at
     * least one detail changed are the spreadsheet strings rewritten and the template queued in
     * allProTemps for saving.
     */
    private void upgradeColAndRow(DynamicObject temp) {
        int update = 0;
        DynamicObjectCollection areas = temp.getDynamicObjectCollection("areapositionentry");
        if (areas != null && !areas.isEmpty()) {
            for (DynamicObject area : areas) {
                if (upgradeDetail(area.getDynamicObjectCollection("rowmembdetail"), true)) {
                    update++;
                }
                if (upgradeDetail(area.getDynamicObjectCollection("colmembdetail"), false)) {
                    update++;
                }
            }
        }
        if (update > 0) {
            upgradeData(temp);
            allProTemps.add(temp);
        }
    }

    /**
     * Returns true when any detail in the collection had its member replaced. Details on other
     * dimensions are skipped; for a currency or process detail the stored id is resolved in the
     * model's member tree and passed to getReplaceMember, and a non-null result becomes the new
     * rowmembid or colmembid.
     */
    private boolean upgradeDetail(DynamicObjectCollection details, boolean isRow) {
        boolean upgrade = false;

        if (details != null && !details.isEmpty()) {
            for (DynamicObject detail : details) {

                String dimNum = detail.getString((isRow ? "rowdimension" : "coldimension") + ".number");
                if (!DimTypesEnum.CURRENCY.getNumber().equals(dimNum) && !DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
                    continue;
                }

                long id = detail.getLong(isRow ? "rowmembid" : "colmembid");
                IDNumberTreeNode member = MemberReader.findMemberById(context.getModelId(),
                        DimEntityNumEnum.getEntieyNumByNumber(dimNum), id);
                member = getReplaceMember(dimNum, member);
                if (member != null) {
                    detail.set(isRow ? "rowmembid" : "colmembid", member.getId());
                    upgrade = true;
                }

            }

            return upgrade;
        }
        return upgrade;

    }

    /**
     * Chooses the replacement for a row or column member, or null to keep it: currency member PC
     * becomes DC; process member CS, or an id that findMemberById returned as NotFoundTreeNode,
     * becomes EIRpt; SIRPT in any letter case becomes SRPT. Targets are looked up in the cube from
     * context.
     */
    private IDNumberTreeNode getReplaceMember(String dimNum, IDNumberTreeNode member) {
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimNum)) {
            if ("PC".equals(member.getNumber())) {
                return MemberReader.findCurrencyMemberByNum(context.getCube(), "DC");
            }
        } else if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
            if ("CS".equals(member.getNumber()) || IDNumberTreeNode.NotFoundTreeNode == member) {
                return MemberReader.findProcessMemberByNum(context.getCube(), "EIRpt");
            } else if ("SIRPT".equalsIgnoreCase(member.getNumber())) {
                return MemberReader.findProcessMemberByNum(context.getCube(), "SRPT");
            }
        }
        return null;
    }

    /**
     * Both the data and rptdata spreadsheet strings go through the same conversion and replace the
     * stored values.
     */
    private void upgradeData(DynamicObject temp) {
        String data = temp.getString("data");
        String rptdata = temp.getString("rptdata");
        temp.set("data", upgradeSpread(data));
        temp.set("rptdata", upgradeSpread(rptdata));
    }

    /**
     * Calls the static upgradeSpread(String) of kd.fi.bcm.spread.util.TemplateUpgradeUtil by
     * reflection. Any failure, whether the class or method cannot be found or the conversion
     * throws, is rethrown as a KDBizException carrying the original message and propagates out of
     * readyUpgradeData.
     */
    private String upgradeSpread(String data) {
        try {
            Class<?> clazz = Class.forName("kd.fi.bcm.spread.util.TemplateUpgradeUtil");
            Method upgradeSpread = clazz.getMethod("upgradeSpread", String.class);
            return (String) upgradeSpread.invoke(null, data);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

    }

}
