/*
 * Moves a model's report adjustments from the CS process to ERAdj. readyUpgradeData loads and
 * modifies the adjustments and their data rows in memory, then saveData writes both, so it must
 * run first.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

/**
 * 将CS流程的报表调整升级为ERAdj流程
 */
public class ReportAdjustProcessUpgradeService extends AbstractUpgradeService {
    /**
     * Filled by readyUpgradeData and saved by saveData.
     */
    DynamicObject[] adjustDys;
    DynamicObject[] adjustDataDys;
    public ReportAdjustProcessUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context){
        super(parentNumbers,number,name,context);
    }

    @Override
    protected void readyUpgradeData() {
        // Loads every field so that the update writes back whole adjustment rows.
        adjustDys = BusinessDataServiceHelper.load("bcm_rptadjust", String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjust").getAllFields().keySet()), new QFilter("model", QCP.equals, context.getModelId()).and("process",QCP.equals,"CS").toArray());
        adjustDataDys = BusinessDataServiceHelper.load("bcm_rptadjustdata", "process", new QFilter("adjust.id", QCP.in, Arrays.stream(adjustDys).map(p->p.getLong("id")).collect(Collectors.toSet())).toArray());
        // The model's IRpt process node; its id becomes the Process member of the adjustments.
        DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "number", new QFilter("model", QCP.equals, context.getModelId()).and("number",QCP.equals,"IRpt").toArray());
        for (DynamicObject adjustDy : adjustDys) {
            adjustDy.set("process","ERAdj");
            adjustDy.set("bussnesstype", BusinessTypeEnum.EADJ.getName());
            DynamicObjectCollection commembentry = adjustDy.getDynamicObjectCollection("commembentry");
            for (DynamicObject comm : commembentry) {
                // Only common members of the Process dimension are repointed; others are kept.
                if ("Process".equals(comm.getString("comdimension.number")))
                    comm.set("commembid",process.getLong("id"));
            }
        }
        // Each data row takes the IRpt node itself as its process.
        Arrays.stream(adjustDataDys).forEach(adjustDataDy->adjustDataDy.set("process",process));

    }

    @Override
    protected void saveData() {
        // The adjustments are saved before their data rows.
        SaveServiceHelper.update(adjustDys);
        SaveServiceHelper.update(adjustDataDys);
    }
}
