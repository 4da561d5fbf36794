/*
 * Upgrades the investment-elimination templates of the current model. readyUpgradeData loads them
 * and sets each template's process and each entry's audit trail in memory, and saveData then
 * persists the same array. readyUpgradeData must therefore run before saveData, because dys is
 * only filled there.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * @Description 权益模版
 */
public class InvlimTempUpgradeService extends AbstractUpgradeService {

    /**
     * Templates loaded and edited by readyUpgradeData and saved as they stand by saveData; the two
     * methods share this state.
     */
    DynamicObject[] dys;

    public InvlimTempUpgradeService(List<String> parentNumber, String number, LocaleString name,
                                    UpgradeContext context) {
        super(parentNumber, number, name, context);
    }

    @Override
    public void readyUpgradeData() {
        String properties = "adjustment,process,invelimtplentry,invelimtplentry.audittrail,invelimtplentry.ruleexprsource";
        QFilter filter = new QFilter("model.id", "=", context.getModelId());
        dys = BusinessDataServiceHelper.load("bcm_invelimtemplate", properties, new QFilter[]{filter});

        // Members with shared storage are excluded; this filter, together with the model filter,
        // narrows both member lookups below.
        QFilter filter2 = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        QFilter atFilter = new QFilter("number", "=", "AutoJournal");
        DynamicObject atDy = BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,number", new QFilter[]{filter, atFilter, filter2});

        QFilter bpFilter = new QFilter("number", "in", Lists.newArrayList("EOE", "EJE", "ERAdj"));
        DynamicObject[] bpDys = BusinessDataServiceHelper.load("bcm_processmembertree", "id,number", new QFilter[]{filter, bpFilter, filter2});

        // Indexes the loaded process members by number; if two rows share a number, the later one
        // wins.
        Map<String, DynamicObject> num2BpDy = new HashMap<String, DynamicObject>(4);
        for (DynamicObject bpDy : bpDys) {
            num2BpDy.put(bpDy.getString("number"), bpDy);
        }

        for (DynamicObject dy : dys) {
            DynamicObjectCollection invelimtplentry = dy.getDynamicObjectCollection("invelimtplentry");
            boolean isAdj = dy.getBoolean("adjustment");

            // Adjustment templates take ERAdj, and the others prefer EOE and fall back to EJE. If
            // the chosen member is missing, the process stays as it was; a non-adjustment template
            // in a model with only EJE gets EJE.
            if (isAdj) {
                DynamicObject eradj = num2BpDy.get("ERAdj");
                if (eradj != null) {
                    dy.set("process", eradj);
                }
            } else {
                DynamicObject eoe = num2BpDy.get("EOE");
                if (eoe != null) {
                    dy.set("process", eoe);
                } else {
                    DynamicObject eje = num2BpDy.get("EJE");
                    if (eje != null) {
                        dy.set("process", eje);
                    }
                }
            }

            // Every entry gets the same AutoJournal member; if that member was not found, the
            // entries keep their audit trail.
            for (DynamicObject entry : invelimtplentry) {
                if (atDy != null) {
                    entry.set("audittrail", atDy);
                }
            }
        }
    }

    @Override
    protected void saveData() {
        SaveServiceHelper.save(this.dys);
    }
}
