/*
 * Reads and writes the per-model investment relation settings stored in bcm_invrelationset. The
 * settings are a set of boolean switches plus totalscore and accuracy. Writes either save a
 * default record built by saveParamData, or replace the model's record through doSave, which
 * deletes before saving. Reads return the setting row as is, pass it to a consumer, or pick out
 * accuracy or totalscore. The totalscore read is cached in ThreadCache under a key built from the
 * model id.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Sets;

import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.upgrade.InvRelationTypeCombo2BaseDataUpgradeService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class InvRelationSetHelper {

    /**
     * 保存关联关系参数
     *
     * @param modelId 模型ID
     */
    public static void saveRelationParam(long modelId) {
        // The default switches are directeown, indireownsum and showinvalidentity set to true. All
        // other switches are false.
        DynamicObject inv = saveParamData(modelId, true, true, false, false, false, true, false, false);
        // The save and the upgrade service's init for this model both run inside the callback
        // given to PlatUtil.executeWithTX.
        PlatUtil.executeWithTX(txHandle -> {
            SaveServiceHelper.save(new DynamicObject[]{inv});
            InvRelationTypeCombo2BaseDataUpgradeService service = new InvRelationTypeCombo2BaseDataUpgradeService();
            service.doInit(Sets.newHashSet(modelId));
        });
    }

    /**
     * 保存关联关系参数
     *
     * @param modelId
     * @param directeown
     * @param indireownsum
     * @param indireownmul
     * @param inshareeown
     * @param intrashareeown
     * @param showinvalidentity
     * @return DynamicObject
     */
    public static DynamicObject saveParamData(long modelId, Boolean directeown, Boolean indireownsum, Boolean indireownmul,
                                              Boolean inshareeown, Boolean intrashareeown, Boolean showinvalidentity,
                                              Boolean supportruleexc, Boolean includesameparent) {
        // Builds an unsaved object only. Persisting it is left to the caller, for example
        // saveRelationParam or a doSave supplier.
        DynamicObject invParam = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationset");
        invParam.set("model", modelId);
        invParam.set("directeown", directeown);
        invParam.set("indireownsum", indireownsum);
        invParam.set("indireownmul", indireownmul);
        invParam.set("inshareeown", inshareeown);
        invParam.set("intrashareeown", intrashareeown);
        invParam.set("showinvalidentity", showinvalidentity);
        invParam.set("supportruleexc", supportruleexc);
        invParam.set("includesameparent", includesameparent);
        return invParam;
    }

    public static void consumeBy(long modelId, Consumer<DynamicObject> consumer) {
        // Passes the query result on unchecked, so the consumer gets null when the model has no
        // settings row.
        DynamicObject invParams = QueryServiceHelper.queryOne("bcm_invrelationset", "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,totalscore,accuracy,supportruleexc,includesameparent", new QFilter[]{
                new QFilter("model", "=", modelId)});
        consumer.accept(invParams);
    }

    /**
     * 保存关联关系数据
     *
     * @param modelId  模型ID
     * @param supplier 构建元素
     */
    public static void doSave(long modelId, Supplier<DynamicObject> supplier) {
        // The supplier is evaluated before the delete. All existing rows for the model are
        // removed, so the saved object becomes the model's only settings record.
        DynamicObject invParam = supplier.get();
        DeleteServiceHelper.delete("bcm_invrelationset", new QFilter[]{new QFilter("model", "=", modelId)});
        SaveServiceHelper.save(invParam.getDataEntityType(), new DynamicObject[]{invParam});
    }

    /**
     * 根据模型获取计算精度。精度 如果为空，则返回2
     *
     * @param modelId 模型ID
     */
    public static String queryAccuracy(long modelId) {
        DynamicObject config = QueryServiceHelper.queryOne("bcm_invrelationset", "accuracy", new QFilter("model",
                "=", modelId).toArray());
        // A missing row or a null accuracy falls back to "2".
        if (config == null || config.getString("accuracy") == null) {
            return "2";
        }
        // Trims the value before returning it. For example, " 4 " returns "4", while a blank value
        // also returns "2".
        return StringUtils.isNotEmpty(config.getString("accuracy").trim()) ? config.getString("accuracy").trim() : "2";
    }


    /**
     * 根据模型获取关联关系设置
     *
     * @param modelId 模型ID
     * @return DynamicObject
     */
    public static DynamicObject queryRelationSet(long modelId) {
        DynamicObject invParams = QueryServiceHelper.queryOne("bcm_invrelationset", "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,totalscore,accuracy,supportruleexc,includesameparent", new QFilter[]{
                new QFilter("model", "=", modelId)});
        return invParams;
    }

    /**
     * 查询模型的 totalscore 设置
     *
     * @param modelId 模型id
     * @return 是否启用 totalscore
     */
    public static boolean isTotalScore(long modelId){
        // The key is the model id plus a fixed suffix, for example model 100 gives
        // "100_CtrlHoldingCompanyPeekSetting". The supplier runs the query only when the key has
        // no cached value.
        return  (boolean) ThreadCache.get(modelId + "_CtrlHoldingCompanyPeekSetting", () -> {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invrelationset", "totalscore", new QFBuilder("model","=",modelId).toArray());
            // A model with no settings row counts as totalscore disabled.
            if (dynamicObject != null){
                return dynamicObject.getBoolean("totalscore");
            }else {
                return false;
            }
        });
    }



}
