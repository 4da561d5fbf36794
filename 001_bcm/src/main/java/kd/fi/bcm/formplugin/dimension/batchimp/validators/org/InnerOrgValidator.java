/*
 * Checks an imported organization's inner and outer counterparty flags (isinnerorg, isouterorg)
 * against its isindependentorg flag. When either flag is set, it first confirms that the model's
 * intercompany member tree holds the ICEntity and ICOEntity nodes. It then refuses to turn off a
 * flag that an overwritten existing record already has on. Finally it enforces which flag
 * combinations each kind of org may use.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class InnerOrgValidator extends AbstractDimensionImportValidator{

    /**
     * A null value means not yet queried. Once set, the result is reused for every row this
     * instance validates.
     */
    private volatile Boolean isInnerExists = null;
    private volatile Boolean isOuterExists = null;

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> billData = bill.getData();
        // A missing or empty value counts as false; otherwise the value is cast to Boolean.
        boolean isinnerorg = ObjectUtils.isEmpty(billData.get("isinnerorg")) ? false : (Boolean)billData.get("isinnerorg");
        boolean isouterorg = ObjectUtils.isEmpty(billData.get("isouterorg")) ? false : (Boolean)billData.get("isouterorg");
        boolean isIndepend = ObjectUtils.isEmpty(billData.get("isindependentorg")) ? false : (Boolean)billData.get("isindependentorg");
        if(isinnerorg || isouterorg){
            // Double-checked locking: the outer test skips the lock after the first query, the
            // inner test under the lock keeps a second thread from repeating it, and volatile
            // publishes the written values.
            if(Objects.isNull(isInnerExists) || Objects.isNull(isOuterExists)){
                synchronized (this){
                    if(Objects.isNull(isInnerExists) || Objects.isNull(isOuterExists)){
                        isInnerExists = QueryServiceHelper.exists("bcm_icmembertree",
                                new QFilter[]{
                                        new QFilter("model", "=", getModelId()),
                                        new QFilter("number", "=", "ICEntity")
                                });
                        isOuterExists = QueryServiceHelper.exists("bcm_icmembertree",
                                new QFilter[]{
                                        new QFilter("model", "=", getModelId()),
                                        new QFilter("number", "=", "ICOEntity")
                                });
                    }
                }
            }
            // Both caches are set by this point, so unboxing does not meet null.
            if((isinnerorg && !isInnerExists) || (isouterorg && !isOuterExists)){
                return Optional.of(ResManager.loadKDString("往来组织不存在，请按规范填写模板。","InnerOrgValidator_0","fi-bcm-formplugin",new Object[0]));
            }
        }
        // 覆盖已有成员时，已启用往来单位的成员不可停用往来单位
        Optional<DynamicObject> existingRecord = RowDataExtUtil.getExistingRecord(bill);
        boolean isOverride = existingRecord.isPresent();
        if(isOverride) {
            // The outer flag of the existing record lives on its entitypart object; a null
            // entitypart counts as not outer.
            boolean isChangeYesToNoOnInner = existingRecord.get().getBoolean("isinnerorg") && !isinnerorg;
            DynamicObject entityPart = existingRecord.get().getDynamicObject("entitypart");
            boolean isChangeYesToNoOnOuter = Objects.nonNull(entityPart) &&
                    entityPart.getBoolean("isouterorg") && !isouterorg;
            if(isChangeYesToNoOnInner || isChangeYesToNoOnOuter){
                return Optional.of(ImportMsgUtils.notPermitOverrideInnerOrg());
            }
        }

        // 独立法人须且只能选择内部或外部往来组织之一，非独立法人不可同时选择两者
        if(isIndepend && (!(!isinnerorg && isouterorg) && !(isinnerorg && !isouterorg))
                || (!isIndepend && (isinnerorg && isouterorg))){
            // An independent org needs exactly one flag, so setting both or neither fails. A
            // non-independent org fails only when both flags are set.
            String msg = ResManager.loadKDString("必须选择组织为外部往来组织或者内部往来组织", "InnerOrgValidator_1",
                    "fi-bcm-formplugin", new Object[0]);
            return Optional.of(msg);
        }
        return Optional.empty();
    }
}
