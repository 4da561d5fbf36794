/*
 * Manages share-case settings (bcm_invsharecaseset), which link a model and scenario to a share
 * case. queryBy and queryShareCaseHadSet read the settings of a model. saveBatch replaces all of a
 * model's settings with copies of the given objects. findShareCase returns the case set for a
 * model and scenario, or falls back to InvShareCaseHelper.getDefaultCaseBy, which creates the
 * default case if it is absent.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

public class InvShareCaseSetHelper {

    /**
     * Uses an empty builder, so only the model condition applies.
     */
    public static List<InvShareCaseSet> queryBy(long modelId) {
        return queryBy(modelId, new QFBuilder());
    }

    public static List<InvShareCaseSet> queryBy(long modelId, QFBuilder qfBuilder) {
        QFilter modelFilter = getModelFilter(modelId);
        // The caller's builder is changed by adding the model filter to it.
        qfBuilder.add(modelFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invsharecaseset", String.join(",", InvShareCaseSet.FIELDS), qfBuilder.toArray());
        return InvShareCaseSet.genInvShareCaseSet(dynamicObjects);
    }




    /**
     * 查询已存在设置的方案
     *
     * @param modelId
     * @param shareCaseId
     * @return
     */
    public static Pair<Collection<Long>, String> queryShareCaseHadSet(long modelId, Collection<Long> shareCaseId) {
        // Returns the share-case ids from the input that have a setting in this model, paired with
        // the entity name. There is one entry per setting row, so an id can appear more than once.
        QFBuilder qfBuilder = new QFBuilder("sharecase", "in", shareCaseId);
        qfBuilder.add(getModelFilter(modelId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invsharecaseset", "sharecase", qfBuilder.toArray());
        List<Long> shareCaseHadSet = dynamicObjects.stream().map(dy -> dy.getLong("sharecase")).collect(Collectors.toList());
        return Pair.onePair(shareCaseHadSet, "bcm_invsharecaseset");
    }

    public static QFilter getModelFilter(long modelId){
        return new QFilter("model", "=", modelId);
    }


    public static void saveBatch(Collection<DynamicObject> dynamicObjects, long modelId){
        InvShareCaseSet invShareCaseSet = new InvShareCaseSet();
        // Copies each field in FIELDS except model from every input object into a new object,
        // skipping null values. model is then always set to modelId, so input objects cannot place
        // settings in another model.
        List<DynamicObject> toAddNewList = dynamicObjects.stream().map((dynamicObject) -> {
            DynamicObject invShareCaseDy = BusinessDataServiceHelper.newDynamicObject(invShareCaseSet.getDataEntityNumber());
            for (String field : InvShareCaseSet.FIELDS) {
                if ("model".equals(field)){
                    continue;
                }
                Object o = dynamicObject.get(field);
                if (Objects.nonNull(o)){
                    invShareCaseDy.set(field, o);
                }
            }
            invShareCaseDy.set("model", modelId);
            return invShareCaseDy;
        }).collect(Collectors.toList());
        // Deleting all of the model's settings and saving the new list run in the same
        // PlatUtil.executeWithTXNew callback, so the settings are replaced as a whole. An empty
        // input leaves the model with no settings.
        PlatUtil.executeWithTXNew((tx)->{
            QFilter modelFilter = getModelFilter(modelId);
            DeleteServiceHelper.delete(invShareCaseSet.getDataEntityNumber(), new QFilter[]{modelFilter});
            if (!toAddNewList.isEmpty()){
                SaveServiceHelper.save(toAddNewList.toArray(new DynamicObject[0]));
            }
        });
    }


    /**
     * 查找该主体下对应场景是否有方案，没有用默认
     *
     * @return
     */
    public static long findShareCase(long modelId, long scenarioId) {
        // Looks up the setting for this model and scenario. If none exists, the model's default
        // case is used, and getDefaultCaseBy creates that case when it is missing.
        QFilter modelFilter = getModelFilter(modelId);
        modelFilter.and("scenario", "=", scenarioId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invsharecaseset", "sharecase", modelFilter.toArray());
        if (Objects.nonNull(dynamicObject)) {
            return dynamicObject.getLong("sharecase");
        } else {
            InvShareCase defaultCase = InvShareCaseHelper.getDefaultCaseBy(modelId);
            return defaultCase.getId();
        }
    }



}
