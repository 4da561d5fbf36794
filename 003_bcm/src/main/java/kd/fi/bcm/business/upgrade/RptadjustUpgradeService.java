/*
 * Migrates report-adjustment data between the CS and IRpt process members and reshapes related
 * settings for every model returned by queryBcmModel(). upgradeBefore() repoints adjustment rows
 * and common-dimension members from each model's CS member to its IRpt member, then renames CS
 * adjustments across the whole table. upgrade() collects the model ids and, in a fixed order,
 * resets the audit-trial settings of linkage mappings, runs the config upgrade and hides
 * cross-level adjustment, remaps query-plan Process members from IRpt to CS, and rebuilds MSN
 * templates with one eight-column area. Each step loads its own data; the model id set is the only
 * thing they share.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;

/**
 * 调整报表增量更新
 * 
 *
 */
public class RptadjustUpgradeService  extends BcmUpgradeService {

    
    @Override
    public Map<String, Object> upgradeBefore() {
        return doUpdate();
    }

    /**
     * For each model this looks up the ids of the process members numbered CS and IRpt. Both
     * default to 0 when absent, and if a number appears twice the last row read wins. Example: CS
     * id 11, IRpt id 22 and three adjustment rows on process 11 give a batch of three [22, rowId]
     * updates, and common-dimension members equal to 11 become 22.
     */
    private Map<String, Object> doUpdate() {
        // queryBcmModel() yields pairs whose p1 serves as the model id in every filter below.
        queryBcmModel().stream().forEach(e -> {
            QFilter qf = new QFilter("model", "=", e.p1)
                    .and("number", "in", new String[] { "CS", "IRpt" });
            DynamicObjectCollection processes = QueryServiceHelper.query(
                    "bcm_processmembertree", "id, number", qf.toArray());
            long csId = 0;
            long irptId = 0;
            for (DynamicObject dy : processes) {
                if ("CS".equals(dy.getString("number"))) {
                    csId = dy.getLong("id");
                } else if ("IRpt".equals(dy.getString("number"))) {
                    irptId = dy.getLong("id");
                }
            }
            QFilter filter = new QFilter("model", "=", e.p1);
            // When csId is still 0 this filter matches rows whose process is 0; the guard below
            // then skips the update because csId is 0.
            QFilter qFilter = new QFilter("process", "=",csId);
            DynamicObject[] adjuctProcess = BusinessDataServiceHelper.load(
                    "bcm_rptadjustdata", "id,process", new QFilter[] { filter, qFilter});
            // The batch update runs only when CS and IRpt exist and some adjustment rows point at CS.
            if (adjuctProcess.length != 0 && csId != 0 && irptId != 0) {
                List<Long> ids = new ArrayList<>(10);
                for (DynamicObject process : adjuctProcess) {
                    ids.add(process.getLong("id"));
                }
                // Each parameter array is ordered [IRpt id, row id] to match the two placeholders
                // of the update statement executed on the bcm route.
                List<Object[]> param = new ArrayList<>(10);
                for (Long id:ids) {
                    List<Object> ob = new ArrayList<Object>();
                    ob.add(irptId);
                    ob.add(id);
                    param.add(ob.toArray());
                }
                DB.executeBatch(DBRoute.of("bcm"), "update t_bcm_rptadjustdata set fprocessid=? where fid =?", param);
            }

            // This runs independently of the row update above, so common-dimension members are
            // remapped even when no adjustment row points at CS.
            if(irptId != 0 && csId != 0){
                DB.execute(DBRoute.of("bcm"), "UPDATE t_bcm_rptadjustcomdim SET FMEMBERID = ? WHERE FMEMBERID = ?", new Object[] {irptId, csId});
            }
            
        });

        // Runs once after the per-model loop and has no model filter, so every T_BCM_RPTADJUST row
        // with process CS becomes IRpt with business type RPTADJUSTSELF, including rows in models
        // that lack those members.
        DB.execute( 
                DBRoute.of("bcm"),   
                "UPDATE T_BCM_RPTADJUST SET FPROCESS = 'IRpt',FBUSSNESSTYPE = 'RPTADJUSTSELF',FNAME ='IRpt报表' WHERE FPROCESS = 'CS'");

        return success();
    }

    /**
     * Returns at once when no model exists; otherwise the steps below run in this order, and each
     * reloads its own data by the same model id set.
     */
    @Override
    public Map<String, Object> upgrade() {
        Set<Long> modelSet = queryBcmModel().stream().map(model -> model.p1).collect(Collectors.toSet());
        if (modelSet == null || modelSet.isEmpty()) {
            return success();
        }
        upgradeLinkSource(modelSet);
        upgradeCM005();
        upgradeReportAdjustProcess(modelSet);
        upgradeRptAdjustQueryScheme(modelSet);
        updateWorkPaper(modelSet);
        return success();
    }


    /**
     * 增量处理模板设计合并调整明细区域
     *
     * @param modelSet
     */
    private void updateWorkPaper(Set<Long> modelSet) {
        // Loads every field of bcm_templateentity, taken from the key set of its entity type, for
        // the MSN templates of the given models, then groups them by model id.
        DynamicObject[] workDys = BusinessDataServiceHelper.load("bcm_templateentity", String.join(",", EntityMetadataCache.getDataEntityType("bcm_templateentity").getAllFields().keySet()),
                new QFilter("model", "in", modelSet).and("templatetype", "=", TemplateTypeEnum.MSN.getType()).toArray());
        Map<Long, List<DynamicObject>> workMaps = Arrays.stream(workDys).collect(Collectors.groupingBy(work -> work.getLong("model.id")));
        Table<Long, String, DynamicObject> processTable = HashBasedTable.create();
        // processTable maps (model id, process number) to the member for the eight adjustment and
        // elimination numbers; get returns null when a model lacks one.
        DynamicObject[] processDys = BusinessDataServiceHelper.load("bcm_processmembertree", "id,name,number,model", new QFilter("model", "in", modelSet)
                .and("number", "in", new String[]{"SADJ", "CADJ", "SCCADJ", "DADJ", "ADJT", "SEJE", "DEJE", "EJET"}).toArray());
        Arrays.stream(processDys).forEach(processDy -> {
            DynamicObject object = processTable.put(processDy.getLong("model.id"), processDy.getString("number"), processDy);
        });
        Map<Long, DynamicObject> atMap = new HashMap<>(16);
        // atMap holds one audit-trial ADJE member per model id; a later row for the same model
        // replaces the earlier one, and currencyMap below is filled the same way.
        DynamicObject[] atDys = BusinessDataServiceHelper.load("bcm_audittrialmembertree", "id,name,number,model", new QFilter("model", "in", modelSet).and("number", "=", "ADJE").toArray());
        Arrays.stream(atDys).forEach(atDy -> {
            DynamicObject object = atMap.put(atDy.getLong("model.id"), atDy);
        });
        Map<Long, DynamicObject> currencyMap = new HashMap<>(16);
        DynamicObject[] currDys = BusinessDataServiceHelper.load("bcm_audittrialmembertree", "id,name,number,model", new QFilter("model", "in", modelSet).and("number", "=", "ADJE").toArray());
        Arrays.stream(currDys).forEach(currDy -> {
            DynamicObject object = currencyMap.put(currDy.getLong("model.id"), currDy);
        });
        List<DynamicObject> uppdateDys = new ArrayList<>(10);
        workMaps.forEach((model, workList) -> {
            for (DynamicObject dyna : workList) {
                TemplateModel tmp = new TemplateModel();
                tmp.loadDynaObj2Model(dyna);
                tmp.setSpreadJson(null);
                tmp.setRptData(null);
                // Assumes the template has at least one area range entry. Only the row dimensions
                // of the first entry are carried over, and the clear below discards every existing
                // area.
                AreaRangeEntry oldArea = tmp.getAreaRangeEntries().get(0);
                tmp.getAreaRangeEntries().clear();
                // 新增一个合并调整明细模块
                AreaRangeEntry areaEntry = new AreaRangeEntry(tmp);
                // C2:J2 spans eight columns, C through J, one for each column dimension added
                // below.
                areaEntry.setAreaRange("C2:J2");
                areaEntry.setStartPosition("C2");
                areaEntry.getRowDimEntries().addAll(oldArea.getRowDimEntries());
                // startColIdx begins at the column index of C2. Each startColIdx++ passes the
                // current value and then advances it, so the eight headers get consecutive
                // indices.
                int startColIdx = ExcelUtils.pos2XY(areaEntry.getStartPosition())[0];
                // 合并调整明细
                setColDimensionEntryExt(areaEntry, ResManager.loadKDString("合并调整明细", "RptadjustUpgradeService_1", "fi-bcm-business", new Object[0]), startColIdx++, true,
                        processTable.get(model, "SADJ"), atMap.get(model), currencyMap.get(model));
                // 合并层调整
                setColDimensionEntryExt(areaEntry, ResManager.loadKDString("合并层调整", "RptadjustUpgradeService_2", "fi-bcm-business", new Object[0]), startColIdx++, false,
                        processTable.get(model, "CADJ"), atMap.get(model), currencyMap.get(model));
                // 合并贡献调整
                setColDimensionEntryExt(areaEntry, ResManager.loadKDString("合并贡献调整", "RptadjustUpgradeService_3", "fi-bcm-business", new Object[0]), startColIdx++, false,
                        processTable.get(model, "SCCADJ"), atMap.get(model), currencyMap.get(model));
                // 合并单元调整
                setColDimensionEntryExt(areaEntry, ResManager.loadKDString("合并单元调整", "RptadjustUpgradeService_4", "fi-bcm-business", new Object[0]), startColIdx++, false,
                        processTable.get(model, "DADJ"), atMap.get(model), currencyMap.get(model));
                // 调整汇总数
                setColDimensionEntryExt(areaEntry, ResManager.loadKDString("调整汇总数", "RptadjustUpgradeService_5", "fi-bcm-business", new Object[0]), startColIdx++, false,
                        processTable.get(model, "ADJT"), atMap.get(model), currencyMap.get(model));
                // 合并抵销明细
                setColDimensionEntryExt(areaEntry, ResManager.loadKDString("合并抵销明细", "RptadjustUpgradeService_6", "fi-bcm-business", new Object[0]), startColIdx++, true,
                        processTable.get(model, "SEJE"), atMap.get(model), currencyMap.get(model));
                // 合并单元抵销
                setColDimensionEntryExt(areaEntry, ResManager.loadKDString("合并单元抵销", "RptadjustUpgradeService_7", "fi-bcm-business", new Object[0]), startColIdx++, false,
                        processTable.get(model, "DEJE"), atMap.get(model), currencyMap.get(model));
                // 抵销汇总数
                setColDimensionEntryExt(areaEntry, ResManager.loadKDString("抵销汇总数", "RptadjustUpgradeService_8", "fi-bcm-business", new Object[0]), startColIdx++, false,
                        processTable.get(model, "EJET"), atMap.get(model), currencyMap.get(model));
                // The new area is added after the clear, so each saved template ends with exactly
                // this one area range entry.
                tmp.getAreaRangeEntries().add(areaEntry);
                uppdateDys.add(tmp.genDynamicObject());
            }
        });
        // The save call is skipped entirely when no MSN template was found.
        if (!uppdateDys.isEmpty()) {
            SaveServiceHelper.update(uppdateDys.toArray(new DynamicObject[uppdateDys.size()]));
        }
    }


    /**
     * Builds one column dimension extension with the given header, column index and child-display
     * flag and appends it to the area. Only the two detail columns, the first and the sixth, pass
     * displayChild true.
     */
    private void setColDimensionEntryExt(AreaRangeEntry areaEntry, final String header, final int startColIdx, final boolean displayChild, DynamicObject processs, DynamicObject auditTrail, DynamicObject currency) {
        ColDimensionEntryExt colDimensionEntryExt = new ColDimensionEntryExt(areaEntry);
        colDimensionEntryExt.setHeader(header);
        colDimensionEntryExt.setIndex(startColIdx);
        colDimensionEntryExt.setDisplayChild(displayChild);
        areaEntry.addColDimEntryExt(colDimensionEntryExt);
    }


    /**
     * 更新联动分录配置，若是是联动源则审计科目使用日记账，否则使用审计合计
     *
     * @param modelSet
     */
    private void upgradeLinkSource(Set<Long> modelSet) {
        // Reads linkage mappings, and the LinkageJournal and ATTotal audit-trial members, from
        // cache; atTable maps (model id, number) to the member.
        Collection<DynamicObject> linkDys = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", "model,entryentity.linkagetype,entryentity.audittrial,entryentity.audittrialrange",
                new QFilter("model", "in", modelSet).toArray()).values();
        Table<Long, String, DynamicObject> atTable = HashBasedTable.create();
        BusinessDataServiceHelper
                .loadFromCache("bcm_audittrialmembertree", "number,model",
                        new QFilter("model", "in", modelSet)
                                .and("number", "in", new String[]{"LinkageJournal", "ATTotal"}).toArray())
                .values()
                .forEach(audittrialDy -> {
                    DynamicObject object = atTable.put(audittrialDy.getLong("model.id"), audittrialDy.getString("number"), audittrialDy);
                });
        if (linkDys.size() > 0) {
            linkDys.forEach(linkDy -> {
                // 模型
                long modelid = linkDy.getLong("model.id");
                linkDy.getDynamicObjectCollection("entryentity").forEach(linkChildDy -> {
                    // 若是联动源使用日记账
                    if (LinkageTypeEnum.SOURCE.getIndex().equals(linkChildDy.getString("linkagetype"))) {
                        // If the model has no LinkageJournal member, atTable.get returns null and
                        // the field is set to null; the same holds for ATTotal in the else branch.
                        linkChildDy.set("audittrial", atTable.get(modelid, "LinkageJournal"));
                        linkChildDy.set("audittrialrange", "10");
                    } else {
                        // 否则用审计科目合计
                        linkChildDy.set("audittrial", atTable.get(modelid, "ATTotal"));
                        linkChildDy.set("audittrialrange", "90");
                    }
                });
            });
            // Every loaded mapping is saved in one update call, changed or not; nothing is saved
            // when no mapping exists.
            SaveServiceHelper.update(linkDys.toArray(new DynamicObject[linkDys.size()]));
        }
    }

    /**
     * The config upgrade's upgradeBefore() runs first, so the visibility update below applies to
     * the table as it stands after that step.
     */
    private void upgradeCM005() {
        new ConfigUpgradeService().upgradeBefore();
        // 隐藏跨层调整
        DB.execute(DBRoute.of("bcm"),
                "UPDATE t_bcm_adjbiztypecfgentry SET fisshow = '0' WHERE fbusinesstypevalue = 'ADJUSTCROSSLEVEL'");
    }

    private void upgradeReportAdjustProcess(Set<Long> modelSet) {
    }

    /**
     * 升级报告调整查询方案 数据：将过程维度成员由IRpt改为CS
     *
     * @param modelSet
     */
    private void upgradeRptAdjustQueryScheme(Set<Long> modelSet) {
        // Process member ids are looked up by (model id, number) for IRpt and CS. Example: in a
        // model with IRpt id 5 and CS id 7, a Process entry holding 5 becomes 7, while entries
        // holding null, 0 or another id stay unchanged.
        Collection<DynamicObject> queryDys = BusinessDataServiceHelper.loadFromCache("bcm_rptadjustqueryplan", "model,commembentry.comdimension,commembentry.commembid",
                new QFilter("model", "in", modelSet).toArray()).values();
        Table<Long, String, Long> processTable = HashBasedTable.create();
        BusinessDataServiceHelper
                .loadFromCache("bcm_processmembertree", "number,model",
                        new QFilter("model", "in", modelSet)
                                .and("number", "in", new String[]{"IRpt", "CS"}).toArray())
                .values()
                .forEach(processDy -> {
                    Long l = processTable.put(processDy.getLong("model.id"), processDy.getString("number"), processDy.getLong("id"));
                });
        if (queryDys.size() > 0) {
            queryDys.forEach(queryDy -> {
                // 模型
                long modelid = queryDy.getLong("model.id");
                // A model that has no IRpt member is skipped.
                Long irptid = processTable.get(modelid, "IRpt");
                if (irptid == null) {
                    return;
                }
                queryDy.getDynamicObjectCollection("commembentry").forEach(queryChildDy -> {
                    // 过程维度
                    if ("Process".equals(queryChildDy.getDynamicObject("comdimension").getString("number"))) {
                        // The Long irptid is unboxed here, so the match is by numeric value. If
                        // the model has no CS member, the matching entry is set to null.
                        if (queryChildDy.get("commembid") != null && queryChildDy.getLong("commembid")!=0 && irptid == queryChildDy.getLong("commembid")) {
                            // 更新为CS
                            queryChildDy.set("commembid", processTable.get(modelid, "CS"));
                        }
                    }
                });
            });
            // All loaded plans are saved, including those of models skipped for lacking an IRpt
            // member.
            SaveServiceHelper.update(queryDys.toArray(new DynamicObject[queryDys.size()]));
        }
    }
}
