/*
 * Reads and writes permission-class assignments, stored as bcm_permclass_entity rows keyed by a
 * model field, an entity name and an entity id. It also works out what data access the current
 * user has through each class. Save methods first look up the existing row, then delete it when
 * the class value is null, or create or update it otherwise; shared-storage members are redirected
 * to their base member. Access lookups collect the user's groups, widen them with every ancestor
 * through getRelGroupIds, query bcm_auth_info, and combine user and group rows by taking the
 * smaller data_auth code. The codes "1", "2" and "3" match PermClassEnum's no-permission,
 * read-only and read-write. Several batch readers keep results in ThreadCache, so repeated
 * identical calls in one thread reach the database once.
 */
package kd.fi.bcm.business.permission.permclass;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 功能描述：权限类别查询辅助工具类
 * 
 */
public class PermClassEntityHelper {

    /**
     * Used to record the row count of deleteEntities and any failure while writing the permission
     * log in savePermClassAndLog.
     */
    private static final Log LOGGER = LogFactory.getLog(PermClassEntityHelper.class);
    /**
     * Serves both as the class field name on bcm_permclass_entity and as the form or object field
     * read from callers' data models, so the two must keep the same key.
     */
    public static final String PERM_CLASS = "permclass";
    /**
     * Field of bcm_permclass_entity that getDiscPermissionMap matches the model against, instead
     * of the plain "model" field.
     */
    public static final String FIDMMODL = "fidmmodel";

    /**
     * 描述：设置F7的权限过滤
     */
    public static void setPermClassFilter(BasedataEdit basedataEdit, Object modelId ){
        // Passes "model" as the model field and an empty app type, so the listener takes the
        // root-permission admin check and adds no app condition.
        setPermClassFilter(basedataEdit, modelId, "model", "");
    }

    /**
     * 描述：设置F7的权限过滤
     */
    public static void setPermClassFilter(BasedataEdit basedataEdit, Object modelId,String modelSign,String appType){
        // The lambda runs each time the F7 list opens, so admin status and write classes are read
        // at that moment, not when the listener is registered, and a fresh filter is built per
        // opening.
        basedataEdit.addBeforeF7SelectListener(v -> {
            // convertObjToLong lets modelId arrive as a Long or a numeric string; the model is
            // matched through whichever field modelSign names.
            QFilter qFilter = new QFilter(modelSign, "=", ConvertUtil.convertObjToLong(modelId));
            //模型管理员显示所有权限类别，
            //否则只显示有写入权限的权限类别
            boolean adminUserBol;
            // Only the "fidmmodel" sign narrows classes to the given app and uses the per-app
            // model-admin check; every other sign checks the current user's root permission on the
            // model.
            if(StringUtil.equals("fidmmodel",modelSign)){
                qFilter.and(new QFilter("app", "=", appType));
                adminUserBol=MemberPermHelper.isDiscModelAdmin(LongUtil.toLong(modelId),appType);
            }else {
                adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelId.toString());
            }
            if (!adminUserBol) {
                // Non-admins are limited to class ids from getWriteDataPermission, computed with
                // the same model field and app type as the outer filter.
                Set<Long> ids = getWriteDataPermission(modelId.toString(), modelSign, appType);
                if(CollectionUtils.isEmpty(ids)){
                    // An empty id set becomes an equality on 0 instead of an empty in-list, so the
                    // list is still restricted rather than left open.
                    qFilter.and("id", "=", 0);
                }else{
                    qFilter.and("id", "in", ids);
                }
            }
            // The filter is appended to the dialog's custom filters, so it combines with any
            // others already there.
            v.getCustomQFilters().add(qFilter);
        });
    }

    /**
     * 描述：加载维度成员的权限类别（共享存储时取基础成员的权限类别）
     * 
     * @param dataModel  单据模型
     * @param modelId  模型id
     * @param shareStorage  维度成员的存储
     */
    public static void loadPermClass(IDataModel dataModel, Object modelId, boolean shareStorage) {
        // An unsaved record has no primary key and thus no stored row; the method returns and
        // leaves the class field as it is.
        if (dataModel.getDataEntity().getPkValue() == null) {
            return;
        }
        DynamicObject dyn;
        // For shared storage the row is looked up under the base member's id, so a shared member
        // shows the class held by the member it shares.
        if (shareStorage) {
            dyn = getBasePermissionClassEntity(dataModel, modelId);
        } else {
            dyn = getPermissionClassEntity(dataModel, modelId);
        }
        if (dyn != null) {
            // When no row is found the field is left unchanged, not cleared.
            dataModel.setValue(PERM_CLASS, dyn.get("permclass.id"));
        }

    }

    /**
     * 描述：获取维度成员对应的基础成员配置的权限类别<br/>
     * 
     * @param dataModel  单据模型
     * @param modelId  模型id
     * @return 基础成员的权限类别数据
     */
    private static DynamicObject getBasePermissionClassEntity(IDataModel dataModel, Object modelId) {
        // Resolves the base member from the record's primary key, cast to Long, and the entity
        // type name; the row is then looked up under that id with the same model and entity name.
        Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId((Long) dataModel.getDataEntity().getPkValue(),
                dataModel.getDataEntityType().getName());
        QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId))
                .add("entityid", "=", baseMemberId)
                .and("entityname", "=", dataModel.getDataEntityType().getName());
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity","permclass.id,entityname,"+PERM_CLASS, range.toArray());
    }

    /**
     * 描述：根据实体和维度成员ID以及模型获取权限
     * 
     * @param dataEntityTypeName 数据单据名称
     * @param entityId 实体ID
     * @param modelId 模型ID
     * @return 获取维度成员的权限数据
     */
    public static DynamicObject getBasePermissionClassEntity(String dataEntityTypeName, Long entityId, Object modelId) {
        // Variant for callers without a data model; modelId goes into the filter as given, without
        // the LongUtil conversion the private overload applies.
        Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, dataEntityTypeName);
        QFBuilder range = new QFBuilder("model", "=", modelId)
                .add("entityid", "=", baseMemberId)
                .and("entityname", "=", dataEntityTypeName);
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity","permclass.id,entityname,"+PERM_CLASS, range.toArray());

    }
  
    /**
     * 描述：保存单据权限类别时如果对应的权限类别为无，则删除当前单据维度在权限中的值。
     * 
     * @param entityName  实体名称
     * @param entityId  实体id
     * @param modelId  当前模型id
     * @param permClass 权限类别
     */
    public static void savePermClass(String entityName, Object entityId, Object modelId, Object permClass) {
        // A null class deletes by filter on entity id, model and entity name, so every matching
        // row goes, not just one loaded row.
        if (permClass == null) {
            QFBuilder qfBuilder = new QFBuilder("entityid", "=", entityId);
            qfBuilder.add("model", "=", modelId).add("entityname", "=", entityName);
            DeleteServiceHelper.delete("bcm_permclass_entity", qfBuilder.toArray());
        } else {
            // The lookup carries no app condition; entityId is parsed through toString, so a Long
            // or numeric string works and anything else throws NumberFormatException.
            DynamicObject permClassDy = getPermissionClassEntity(entityName, Long.valueOf(entityId.toString()), modelId);
            if(permClassDy == null){
                permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                permClassDy.set("entityname", entityName);
                permClassDy.set("entityid", entityId);
                permClassDy.set("model", modelId);
            }
            // The class is set on the found or newly built row alike, and one save either updates
            // or inserts it.
            permClassDy.set(PERM_CLASS, permClass);
            SaveServiceHelper.save(new DynamicObject[]{permClassDy});
        }
    }

    /**
     * 描述：保存单据维度成员的权限类别，如果对应的权限类别为无，则删除当前单据维度在权限中的值。共享存储时按基础成员保存
     * 
     * @param dataModel 单据模型数据
     * @param modelId  模型ID
     * @param status 操作状态
     */
    public static void savePermClass(IDataModel dataModel, Object modelId, OperationStatus status) {
        DynamicObject dyn;
        // Compares the form's storagetype value with the SHARE index; only shared members are
        // redirected to the base member's row.
        if(StorageTypeEnum.SHARE.index.equals(dataModel.getValue("storagetype"))){
            dyn = getBasePermissionClassEntity(dataModel, modelId); 
            if(dyn==null){//共享存储时关联到基础成员
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", dataModel.getDataEntityType().getName());
                dyn.set("model", modelId);
                // Uses the same base-member resolution as the lookup, so the new row is keyed by
                // the base member id rather than the shared member's own key.
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId((Long) dataModel.getDataEntity().getPkValue(), dataModel.getDataEntityType().getName());
                dyn.set("entityid", baseMemberId);
            }
        }else{
            // Non-shared members are looked up by their own primary key.
            dyn = getPermissionClassEntity(dataModel, modelId);   
        }
        // Whether the form holds a class decides between saving and deleting.
        if (dataModel.getValue(PERM_CLASS) != null) {
            // Outside EDIT, a new row is built even when one was found, except for shared members,
            // whose base member row is kept. EDIT updates the existing row in place.
            if (dyn == null || (status != OperationStatus.EDIT && !StorageTypeEnum.SHARE.index.equals(dataModel.getValue("storagetype")))) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", dataModel.getDataEntityType().getName());
                dyn.set("model", modelId);
                // A newly built row is keyed by the record's own primary key even for shared
                // members reaching this branch with no row found.
                dyn.set("entityid", dataModel.getDataEntity().getPkValue());
            }
            // Copies the class straight from the form field into the row before the single save.
            dyn.set(PERM_CLASS, dataModel.getValue(PERM_CLASS));
            SaveServiceHelper.save(new DynamicObject[] {dyn});
        } else {
            if (dyn != null) {
                // Deletes by the loaded row's key; for a shared member this removes the base
                // member's row, which is the one all sharing members read.
                DeleteServiceHelper.delete(dyn.getDynamicObjectType(), new Object[] {dyn.getPkValue()});
            }
        }
    }

    /**
     * 批量新增权限分配
     * 
     * @param dataModel 跨界实体数据
     * @param entityName 实体名称
     * @param entityIds 成员集合
     * @param modelId 当前模型id
     * @param modelSign 权限存储的模型标识
     */
    public static void saveBatchPermClass(IDataModel dataModel, String entityName, List<Long> entityIds, Long modelId, String modelSign) {
        // Sized to the id count, since each member gets one new row.
        List<DynamicObject> permEntityList = new ArrayList<>(entityIds.size());
        // With no class on the form nothing is saved or deleted, so existing rows of these members
        // are left untouched.
        if (dataModel.getValue(PERM_CLASS) != null) {
            // 新增时直接添加
            for (Long entityId : entityIds) {
                // Rows are always created without looking up existing ones (新增时直接添加); the model id
                // is written to whichever field modelSign names.
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", entityName);
                dyn.set(modelSign, modelId);
                dyn.set("entityid", entityId);
                dyn.set(PERM_CLASS, dataModel.getValue(PERM_CLASS));
                permEntityList.add(dyn);
            }
            // All new rows go to the database in one save call.
            SaveServiceHelper.save(permEntityList.toArray(new DynamicObject[entityIds.size()]));
        }
    }

    /**
     * 描述：保存外部实体（如账务信息）的权限类别信息
     * 
     * @param dataModel  数据模型
     * @param entityName  实体名称
     * @param entityId  实体id
     * @param modelId  模型id
     * @param status  操作状态
     * @param modelSign  模型标识
     */
    public static void savePermClass(IDataModel dataModel, String entityName, Long entityId, Object modelId,
            OperationStatus status,String modelSign) {
        // Routes through saveDiscPermClass with the FIDM app number, so the lookup only matches
        // classes whose app is FIDM or "bcm".
        saveDiscPermClass(dataModel,entityName,entityId,modelId,status,modelSign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * 描述：保存外部实体（如账务信息）的权限类别
     * 
     * @param dataModel 数据模型
     * @param entityName 实体名称
     * @param entityId 实体id
     * @param modelId 模型id
     * @param status 操作状态
     * @param modelSign 模型标识
     * @param appType 应用类型
     */
    public static void saveDiscPermClass(IDataModel dataModel, String entityName, Long entityId, Object modelId,
                                         OperationStatus status, String modelSign, String appType) {
        // Lookup uses the modelSign field and the app filter built in
        // getDiscPermissionClassEntity.
        DynamicObject dyn = getDiscPermissionClassEntity(entityName, entityId, modelId, modelSign, appType);
        if (dataModel.getValue(PERM_CLASS) != null) {
            // Unlike the IDataModel overload without entity name, any status other than EDIT
            // builds a new row here even if one was found; a found row is only reused under EDIT.
            if (status != OperationStatus.EDIT || dyn == null) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", entityName);
                dyn.set(modelSign, modelId);
                dyn.set("entityid", entityId);
            }
            dyn.set(PERM_CLASS, dataModel.getValue(PERM_CLASS));
            SaveServiceHelper.save(new DynamicObject[] {dyn});
        } else {
            if (dyn != null) {
                // With no class on the form the found row, if any, is removed by its key; nothing
                // happens when none exists.
                DeleteServiceHelper.delete(dyn.getDynamicObjectType(), new Object[] {dyn.getPkValue()});
            }
        }
    }

    /**
     * 描述：保存外部实体（如账务信息）的权限类别信息
     * 
     * @param dataModel 数据模型
     * @param entityName 实体名称
     * @param entityId 实体id
     * @param modelId 模型id
     * @param status 操作状态
     */
    public static void savePermClass(IDataModel dataModel, String entityName, Long entityId, Object modelId,
            OperationStatus status) {
        // "model" and an empty app type mean the lookup carries no app condition.
        saveDiscPermClass(dataModel, entityName, entityId, modelId, status,"model", "");
    }

    /**
     * 描述：查询单据实体的权限类别
     * 
     * @param dataModel  数据模型
     * @param modelId  模型id
     * @return 查询到的权限类数据
     */
    public static DynamicObject getPermissionClassEntity(IDataModel dataModel, Object modelId) {
        // Matches the model after LongUtil conversion, the record's primary key and its entity
        // type name.
        QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId))
                .add("entityid", "=", dataModel.getDataEntity().getPkValue())
                .and("entityname", "=", dataModel.getDataEntityType().getName());
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity","permclass.id,entityname,"+PERM_CLASS, range.toArray());

    }

    /**
     * 描述：查询实体的权限类别，主要用于外部实体的权限获取
     * 
     * @param name  实体名称
     * @param entityId  实体id
     * @param modelId  模型id
     * @param modelSign  模型标识
     * @param appType  应用类型
     * @return 查询到的权限类数据
     */
    public static DynamicObject getDiscPermissionClassEntity(String name, Long entityId, Object modelId,
                                                             String modelSign, String appType) {
        // modelSign picks which field of bcm_permclass_entity carries the model, such as "model"
        // or "fidmmodel".
        QFBuilder range = new QFBuilder(modelSign, "=", modelId).add("entityid", "=", entityId)
                .and("entityname", "=", name);
        // For FAR only classes of that app match; any other non-empty app type also admits classes
        // whose app is "bcm", so the in-list holds two values; an empty app type adds no
        // condition.
        if(!StringUtil.isEmptyString(appType)){
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter(PERM_CLASS+".app", "in", appField));
        }
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity","permclass.id,entityname,"+PERM_CLASS, range.toArray());
    }

    public static DynamicObject getPermissionClassEntity(String name, Long entityId, Object modelId,
                                                         String modelSign){
        // Defaults the app type to FIDM, so only FIDM and "bcm" classes match.
        return getDiscPermissionClassEntity(name, entityId, modelId, modelSign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * 描述：查询实体的权限类别，主要用于外部实体的权限获取
     * 
     * @param name  实体名称
     * @param entityId  实体id
     * @param modelId  模型id
     * @return 查询到的权限类数据
     */
    public static DynamicObject getPermissionClassEntity(String name, Long entityId, Object modelId) {
        // Uses "model" and an empty app type, giving a lookup without app condition.
        return getDiscPermissionClassEntity(name,entityId,modelId,"model", "");
    }

    /**
     * 根据实体和成员ID，以及模型获取权限
     * @param entityName 实体名称
     * @param memberIds 成员id集合
     * @param modelId 模型id
     * @return 权限类列表
     */
    public static DynamicObject[] getPermClassList(String entityName, Set<Long> memberIds, Object modelId){
        //按entityName，memberIds批量查询，结果缓存在ThreadCache中
        return ThreadCache.get(Joiner.on('_').join(modelId, entityName, SerializationUtils.toJsonString(memberIds), "batch_get_perm_class"), () -> getPermClassListFromDB(entityName, memberIds, modelId));
    }

    /**
     * 根据实体,成员和模型获取权限类列表
     * @param name 实体名称
     * @param memberIds 成员id列表
     * @param modelId 模型id
     * @return 权限类列表
     */
    private static DynamicObject[] getPermClassListFromDB(String name, Set<Long> memberIds, Object modelId) {
        // The model is converted with LongUtil and the members are matched with one in-list,
        // giving all rows of the set in one query.
        QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId)).add("entityid", "in", memberIds)
                .and("entityname", "=", name);
        // Loads entityid as well, so callers can tie each row back to its member.
        return BusinessDataServiceHelper.load("bcm_permclass_entity", "entityid,permclass.id,entityname," + PERM_CLASS, range.toArray());
    }

    /**
     * 描述：单独保存外部维度成员的单独的权限类别 使用场景：在维度成员中单独修改权限类别使用。
     * 
     * @param dyn  外部实体的数据模型
     * @param modelSign  模型标识
     * @param appType  应用类型
     */
    public static void saveDiscPermClass(DynamicObject dyn, String modelSign,String appType) {
        // Finds the row from the object's own model field, entity type and primary key, using
        // modelSign and appType.
        DynamicObject entity = getDiscPermissionClassEntity(dyn,modelSign,appType);
        // A null class on the object removes any stored row and stops; no save happens.
        if (dyn.get(PERM_CLASS) == null) {
            if (entity != null) {
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[] {entity.getPkValue()});
            }
            return;
        }
        if (entity == null) {
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname", dyn.getDataEntityType().getName());
            // The model may be held as a raw Long or as a reference; a Long is written directly,
            // otherwise the reference's id is read through "model.id".
            if (Objects.nonNull(dyn.get("model")) && dyn.get("model") instanceof Long){
                entity.set(modelSign, dyn.getLong("model"));
            } else {
                entity.set(modelSign, dyn.getLong("model.id"));
            }
            // The new row is keyed by the object's id field.
            entity.set("entityid", dyn.getLong("id"));
        }
        // The class is copied whether the row was found or new, then saved alone.
        entity.set(PERM_CLASS, dyn.get(PERM_CLASS));
        SaveServiceHelper.save(new DynamicObject[] {entity});
    }

    /**
     * 描述：单独保存外部维度成员的单独的权限类别 使用场景：在维度成员中单独修改权限类别使用。
     *
     * @param dyn  外部实体的数据模型
     * @param modelSign  模型标识
     */
    public static void savePermClass(DynamicObject dyn,String modelSign) {
        // Uses the FIDM app number, matching FIDM and "bcm" classes.
        saveDiscPermClass(dyn,modelSign,ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * 保存权限分配
     * @param dyn 数据
     * @param modelId 模型id
     */
    public static void saveDiscPermClass(DynamicObject dyn, Long modelId, String modelSign, String appType) {
        // The lookup still reads the model from the object itself, while a new row takes the model
        // from the modelId argument.
        DynamicObject entity = getDiscPermissionClassEntity(dyn, modelSign,appType);
        if (dyn.get(PERM_CLASS) == null) {
            if (entity != null) {
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[] {entity.getPkValue()});
            }
            return;
        }
        if (entity == null) {
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname", dyn.getDataEntityType().getName());
            entity.set(modelSign, modelId);
            // New row keyed by the object's id, with the model written into the field modelSign
            // names.
            entity.set("entityid", dyn.getLong("id"));
        }
        entity.set(PERM_CLASS, dyn.get(PERM_CLASS));
        SaveServiceHelper.save(new DynamicObject[] {entity});
    }

    /**
     * 描述：单独保存外部维度成员的单独的权限类别 使用场景：在维度成员中单独修改权限类别使用。
     * @param dyn  外部实体的数据模型
     */
    public static void savePermClass(DynamicObject dyn) {
        // Looks up with the "model" field and no app condition.
        DynamicObject entity = getPermissionClassEntity(dyn);
        if (dyn.get(PERM_CLASS) == null) {
            if (entity != null) {
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[] {entity.getPkValue()});
            }
            return;
        }
        if (entity == null) {
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname", dyn.getDataEntityType().getName());
            // Reads the object's model as a long, so this overload expects the model stored as a
            // plain value.
            entity.set("model", dyn.getLong("model"));
            entity.set("entityid", dyn.getLong("id"));
        }
        entity.set(PERM_CLASS, dyn.get(PERM_CLASS));
        SaveServiceHelper.save(new DynamicObject[] {entity});
    }

    /**
     * 批量保存权限分配
     * @param dys 数据
     * @param modelId 模型id
     * @param permclassKey 权限key
     */
    public static void saveBathPermClass(List<DynamicObject> dys, long modelId, String permclassKey) {
        // Maps each member's primary key to the member; Collectors.toMap throws
        // IllegalStateException if two members share a key.
        Map<Object, DynamicObject> map = dys.stream().collect(Collectors.toMap(k -> k.getPkValue(), v -> v));
        // Null only for an empty member list, in which case nothing is saved or deleted.
        DynamicObject[] entitys = getPermissionClassEntitys(dys, modelId);
        if (entitys == null) {
            return;
        }
        List<DynamicObject> saveList = new ArrayList<>(dys.size());
        // Records member ids that already have rows, so the second loop only inserts for the
        // others.
        Set<Object> existIds = new HashSet<>(entitys.length);
        if (entitys.length != 0) {
            for (DynamicObject entity : entitys) {
                existIds.add(entity.get("entityid"));
                // The row's entityid must equal the member's key in type and value for this map
                // lookup to find the member.
                DynamicObject dyn = map.get(entity.get("entityid"));
                // A member whose value under permclassKey is null has its existing row deleted at
                // once, one delete call per row.
                if (dyn.get(permclassKey) == null) {
                    if (entity != null) {
                        DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[] {entity.getPkValue()});
                    }
                    continue;
                }
                if (entity == null) {
                    entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                    entity.set("entityname", dyn.getDataEntityType().getName());
                    entity.set("model", modelId);
                    entity.set("entityid", dyn.getLong("id"));
                }
                // The class is read from the caller's permclassKey field and stored in the row's
                // permclass field.
                entity.set(PERM_CLASS, dyn.get(permclassKey));
                saveList.add(entity);
            }
        }
        // Members without an existing row get a new one; members whose value is null are skipped
        // and rows are inserted only for the rest.
        for(DynamicObject  dy: dys){
            if(existIds.contains(dy.getPkValue()) || dy.get(permclassKey) == null){
                continue;
            }
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname", dy.getDataEntityType().getName());
            entity.set("model", modelId);
            entity.set("entityid", dy.getLong("id"));
            entity.set(PERM_CLASS, dy.get(permclassKey));
            saveList.add(entity);
        }
        // Updates and inserts go out in one save; rows deleted above are not in this list.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }
    
    /**
     * 描述：单独保存外部维度成员的单独的权限类别 使用场景：在维度成员中单独修改权限类别使用。
     * 
     * @param dyn  外部实体的数据模型
     * @param modelId  模型id
     */
    public static void savePermClass(DynamicObject dyn, Long modelId) {
        // Same flow as the overload without modelId, but a new row takes the model from the
        // argument rather than from the object.
        DynamicObject entity = getPermissionClassEntity(dyn);
        if (dyn.get(PERM_CLASS) == null) {
            if (entity != null) {
                DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[] {entity.getPkValue()});
            }
            return;
        }
        if (entity == null) {
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entity.set("entityname", dyn.getDataEntityType().getName());
            entity.set("model", modelId);
            entity.set("entityid", dyn.getLong("id"));
        }
        entity.set(PERM_CLASS, dyn.get(PERM_CLASS));
        SaveServiceHelper.save(new DynamicObject[] {entity});
    }
    
    /**
     * 描述：走统一的维度权限分配方法，这个方法会额外保存日志
     * 
     * @param dyn  要保存数据权限维度的数据模型
     * @param modelId  模型id
     * @param appType  按照应用类型保存操作日志
     * @param typeEnum 日志的操作类型
     */
    public static void savePermClassAndLog(DynamicObject dyn, Long modelId, String appType,DataPermLogMultiLangEnum typeEnum) {
        // Uses permclass as the object's class field name.
        savePermClassAndLog(dyn,modelId,appType,typeEnum,PERM_CLASS);
    }

    /**
     * 描述：走统一的维度权限分配方法，这个方法会额外保存日志
     * 
     * @param dyn  要保存数据权限维度的数据模型
     * @param modelId  模型id
     * @param appType  按照应用类型保存操作日志
     * @param typeEnum 日志的操作类型
     * @param permclassSign 权限类别字段标识
     */
    public static void savePermClassAndLog(DynamicObject dyn, Long modelId, String appType, DataPermLogMultiLangEnum typeEnum, String permclassSign) {
        // Each path reaching the log sets this to a delete, add-new or modify name; the two
        // no-change paths return earlier without logging.
        String operName = "";
        // Taken from the object's class reference before any change; it is empty when the object
        // has no class.
        String permClassNumber = dyn.getString(permclassSign + ".number");
        DynamicObject entity = getPermissionClassEntity(dyn);
        if (dyn.get(permclassSign) == null) {
            if(entity == null){
                //没有在维度成员表中创建过数据权限，直接返回，不保存日志。
                return;
            }
            operName = DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
            // On delete the object has no class, so the number comes from the stored row instead.
            permClassNumber = entity.getString("permclass.number");
            DeleteServiceHelper.delete(entity.getDynamicObjectType(), new Object[] {entity.getPkValue()});
        }else {
            if(entity == null){
                operName = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
                entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                entity.set("entityname", dyn.getDataEntityType().getName());
                entity.set("model", modelId);
                entity.set("entityid", dyn.getLong("id"));
            }else{
                //检查当前权限类是否发生变化
                if(DynUtils.getBaseId(dyn, permclassSign) == entity.getLong("permclass.id")){
                    //结束方法，不保存权限记录日志。
                     return;
                }
                // Reached only when the object's class id differs from the stored one.
                operName = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
            }
            // The class from the caller's field is written into the row's permclass field before
            // the single save.
            entity.set(PERM_CLASS, dyn.get(permclassSign));
            SaveServiceHelper.save(new DynamicObject[] {entity});
        }
        // The log is written after the save, inside a catch of Throwable, so a logging failure is
        // only recorded and never undoes or blocks the saved change.
        try {
            if (StringUtils.isEmpty(permClassNumber)) {
                // When no number was found, the class is loaded from cache by the id on the
                // object; a missing class gives an empty number.
                DynamicObject pmDy = BusinessDataServiceHelper.loadSingleFromCache(DynUtils.getBaseId(dyn, permclassSign), "bcm_permissionclass");
                permClassNumber = pmDy == null ? "" : pmDy.getString("number");
            }
            // The description joins the operation type name, an underscore and the member's
            // display value, for example a member numbered E01 gives "<type name>_E01".
            DynamicObject permLog = DataPermLogHelper.newPermClassDistributeLog(modelId, null, null, null, permClassNumber, typeEnum.getOperateName() + "_" + showInfo(dyn), operName, appType);

            // The single log row is inserted through the batch insert helper.
            DataPermLogHelper.batchInsertDataPermLog(Lists.newArrayList(new DynamicObject[] {permLog}));
        } catch (Throwable e) {
            LOGGER.error("保存数据权限日志出现异常", e);
        }
    }

    /**
     * Display fields tried in order: shownumber first, then number.
     */
    private final static List<String> showFields = Arrays.asList("shownumber", "number");
    private static String showInfo(DynamicObject dy) {
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        // Picks the first of the two that the entity type declares, falling back to "id" when it
        // has neither.
        String showFiled = showFields.stream().filter(e -> properties.containsKey(e)).findFirst().orElseGet(() -> "id");
        return dy.getString(showFiled);
    }

    /**
     * 描述：获取当前模型的所有权限类别
     * 
     * @param modelId  模型id
     * @param modelSign  模型标识
     * @return 当前模型的所有权限类别
     */
    public static Map<Object, DynamicObject> getPermissionClass(Long modelId, String modelSign) {
        // Reads all classes of the model from the cache, matching the model through the modelSign
        // field.
        QFBuilder range = new QFBuilder(modelSign, "=", modelId);
        String fields = "id,number,modifier,modifytime,remark";
        return BusinessDataServiceHelper.loadFromCache("bcm_permissionclass", fields, range.toArray());
    }

    /**
     * 描述：获取当前模型的唯一编码对应的权限类别
     *
     * @param modelId  模型id
     * @param modelSign  模型标识
     * @param nums  权限类别编码
     * @return 当前模型编码对应的权限类别
     */
    public static Map<Object, DynamicObject> getPermissionClassByNum(Long modelId, String modelSign,Set<String> nums) {
        QFBuilder range = new QFBuilder(modelSign, "=", modelId);
        // A null or empty number set adds no condition, so every class of the model is returned.
        if (!CollectionUtils.isEmpty(nums)) {
            range.add(new QFilter("number", "in", nums));
        }
        String fields = "id,number";
        return BusinessDataServiceHelper.loadFromCache("bcm_permissionclass", fields, range.toArray());
    }
    
    /**
     *  获取当前模型的所有权限类别
     * @param modelId  模型id
     * @return 当前模型的所有权限类别
     */
    public static Map<Object, DynamicObject> getPermissionClass(Long modelId){
        // Matches the model through "model.id".
        return getPermissionClass(modelId, "model.id");
    }

    /**
     * 描述：获取当前模型的所有权限类别（不从缓存取值）
     * 
     * @param modelId  模型id
     * @param modelSign  模型标识
     * @return 当前模型的所有权限类别
     */
    public static DynamicObject[] getPermissionClassByLoad(Long modelId, String modelSign) {
        // Same fields and filter as getPermissionClass, but read with load instead of
        // loadFromCache.
        QFBuilder range = new QFBuilder(modelSign, "=", modelId);
        String fields = "id,number,modifier,modifytime,remark";
        return BusinessDataServiceHelper.load("bcm_permissionclass", fields, range.toArray());
    }

    /**
     * 描述：获取维度成员对应的权限类别
     * 
     * @param dataModel  维度成员的数据模型
     * @return 维度成员的权限类别
     */
    public static DynamicObject getPermissionClassEntity(DynamicObject dataModel) {
        // Uses "model" and an empty app type, so no app condition applies.
        return getDiscPermissionClassEntity(dataModel,"model", "");
    }

    /**
     * 描述：获取外部维度成员对应的权限类别
     * 
     * @param dataModel  维度成员的数据模型
     * @param modelSign  模型标识
     * @param appType  应用类型
     * @return 维度成员的权限类别
     */
    public static DynamicObject getDiscPermissionClassEntity(DynamicObject dataModel, String modelSign,String appType) {
        // The model may be a reference object or a raw value; for an object its primary key is
        // used in the filter.
        Object model = dataModel.get("model");
        if(model instanceof  DynamicObject){
            model = dataModel.getDynamicObject("model").getPkValue();
        }
        QFBuilder range = new QFBuilder(modelSign, "=", model);
        range.add("entityname", "=", dataModel.getDataEntityType().getName());
        // Matched by the member's own primary key and entity type name.
        range.add("entityid", "=", dataModel.getPkValue());
        if(!StringUtil.isEmptyString(appType)){
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter(PERM_CLASS+".app", "in", appField));
        }
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity","permclass.id,entityname,"+PERM_CLASS, range.toArray());
    }

    public static DynamicObject getPermissionClassEntity(DynamicObject dataModel, String modelSign){
        // Defaults the app type to FIDM.
        return getDiscPermissionClassEntity(dataModel, modelSign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * 描述：批量获取维度成员对应的权限类别
     * 
     * @param dyn  维度成员的数据模型
     * @param modelId  模型id
     * @return 维度成员的权限类别
     */
    public static DynamicObject[] getPermissionClassEntitys(List<DynamicObject> dyn, long modelId) {
        // Returns null, not an empty array, for an empty list, so callers must check for null.
        if (dyn.isEmpty()) {
            return null;
        }
        QFBuilder range = new QFBuilder("model", "=", modelId);
        // The entity name comes from the first member only, so the list is expected to hold one
        // entity type.
        range.add("entityname", "=", dyn.get(0).getDataEntityType().getName());
        range.add("entityid", "in", dyn.stream().map(c -> c.getPkValue()).collect(Collectors.toList()));
        return BusinessDataServiceHelper.load("bcm_permclass_entity","permclass.id,entityname,"+PERM_CLASS+",entityid", range.toArray());
    }

    /**
     * 批量获取维度成员对应的权限类别
     *
     * @param modelId 模型id
     * @param entityName 实体名称
     * @param idSet 成员id集合
     * @return 维度成员的权限类别
     */
    public static Map<Long , DynamicObject> batchGetPermissionClassByEntityAndId(long modelId, String entityName , Set<Long> idSet) {
        // An empty set returns an immutable empty map without querying.
        if (idSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFBuilder qfBuilder=new QFBuilder("model", "=", modelId);
        qfBuilder.add("entityname", "=", entityName);
        qfBuilder.add("entityid","in",idSet);

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass.id,entityname,"+PERM_CLASS+",entityid", qfBuilder.toArray());
        Map<Long,DynamicObject> permclassMap = new HashMap<>(dynamicObjects.length);
        for(DynamicObject dyn:dynamicObjects){
            // Keyed by entityid; if two rows share an entity id, the later one replaces the
            // earlier in the map.
            permclassMap.put(dyn.getLong("entityid"),dyn);
        }
        return permclassMap;
    }

    /**
     * 描述：获取用户和用户对应的用户组无数据权限的权限分组
     * 
     * @param modelId 模型id
     * @return 无数据权限分组的权限类别id
     */
    public static Set<Long> getNoRightDataPermission(String modelId) {
        String userId = RequestContext.get().getUserId();
        // A user with root permission on the model gets an empty set, meaning no class is denied.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                modelId);
        //管理员没有无数据权限的权限类别
        if(adminUserBol){
            return new HashSet<>(16);
        }
        // Holds the user id and group ids together as strings, since the users field of
        // bcm_auth_info is matched against both.
        Set<String> users = new HashSet<>();
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id", qf.toArray());
        if(dynamicObjectCollection != null && dynamicObjectCollection.size()>0){
            Set<String> temp = new HashSet<>();
            IDataEntityProperty dataEntityProperty = dynamicObjectCollection.get(0).getDataEntityType().getProperties().get("usergroup.id");
            dynamicObjectCollection.forEach(d->temp.add(d.getString(dataEntityProperty)));
            // Direct groups are widened with every ancestor group before matching.
            users.addAll(getRelGroupIds(temp));
        }
        users.add(userId);
        String selectField = "authclass.id";
        QFilter filter = new QFilter("model","=",modelId);
        filter.and(new QFilter("users","in",users));
        // Only rows whose data_auth equals DataTypeEnum.NO count.
        filter.and(new QFilter("data_auth","=", DataTypeEnum.NO.getIndex()));
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info",
                selectField, filter.toArray());
        if (authObjectCollection == null || authObjectCollection.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> authClassList = new HashSet<>(16);
        // The property is resolved once from the first row and reused for every row.
        IDataEntityProperty dataEntityProperty = authObjectCollection.get(0).getDataEntityType().getProperties().get(selectField);
        for (DynamicObject dynamicObject : authObjectCollection) {
            Long id = dynamicObject.getLong(dataEntityProperty);
            authClassList.add(id);
        }

        return authClassList;
    }

    /**
     * 描述：用当前分配用户和用户组关系查出有写入权限的权限分组
     * 
     * @param modelId  模型id
     * @param modelSign  模型标识
     * @param appType  应用类型
     * @return 有数据权限分组的权限类别id
     */
    public static Set<Long> getWriteDataPermission(String modelId, String modelSign, String appType) {
        String userId = RequestContext.get().getUserId();
        Set<String> users = new HashSet<>();

        // The group query is keyed by the current user's id as a long.
        QFilter qf = new QFilter("user", "=", ConvertUtil.convertStrToLong(userId));
        DynamicObjectCollection  groupData = QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id", qf.toArray());
        if(groupData != null && groupData.size() != 0){
            Set<String> temp = new HashSet<>();
            IDataEntityProperty dataEntityProperty = groupData.get(0).getDataEntityType().getProperties().get("usergroup.id");
            groupData.forEach(g->temp.add(g.getString(dataEntityProperty)));
            users.addAll(getRelGroupIds(temp));
        }

        users.add(userId);
        String selectFields = "authclass.id,authclass.number";
        // Here the model is matched through modelSign, and the Default branch below uses the
        // same field.
        QFilter filter = new QFilter(modelSign, "=", Long.valueOf(modelId));
        // Converts the combined user and group ids to longs; a conversion failure becomes
        // KDBizException.
        Set<Long> usersIds = changeUsersIds(users);
        filter.and(new QFilter("users", "in", usersIds));
        // Only rows granting DataTypeEnum.WRITEIN count for the user and groups.
        filter.and(new QFilter("data_auth", "=", DataTypeEnum.WRITEIN.getIndex()));

        // Same app rule as the entity lookups: the app itself, plus "bcm" unless the app is FAR;
        // it applies to the class's app.
        if(!StringUtil.isEmptyString(appType)){
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            filter.and(new QFilter("authclass.app","in",appField));
        }

        // The class numbered Default is matched through an or branch, so it can be returned for a
        // user with no write row of their own.
        filter.or(new QFilter("authclass.number", "=", "Default").and(modelSign,"=",Long.valueOf(modelId)));
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields, filter.toArray());
        Set<Long> authClassList = new HashSet<>(16);
        // An empty result returns an empty set, which setPermClassFilter turns into an equality on
        // id 0.
        if (authObjectCollection == null || authObjectCollection.size() == 0) {
            return authClassList;
        }
        IDataEntityProperty dataEntityProperty = authObjectCollection.get(0).getDataEntityType()
                .getProperties().get("authclass.id");
        authObjectCollection.forEach(auth->{
            authClassList.add(auth.getLong(dataEntityProperty));
        });

        return authClassList;
    }

    /**
     * 描述：用当前分配用户和用户组关系查出有写入权限的权限分组
     *
     * @param modelId  模型id
     * @return 有数据权限分组的权限类别id
     */
    public static Set<Long> getWriteDataPermission(String modelId) {
        // Uses "model" and an empty app type, so no app condition is added.
        return getWriteDataPermission(modelId, "model", "");
    }

    /**
     * 描述：用当前分配用户和用户组关系查出有数据权限分组
     * 
     * @param modelId  模型id
     * @return 有数据权限分组的权限类别id
     */
    public static Set<Long> getHasDataPermission(long modelId) {
        String userId = RequestContext.get().getUserId();
        Set<String> users = new HashSet<>();

        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id",
                qf.toArray());

        // Group ids are widened with all ancestors, as in the write lookup.
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
            Set<String> temp = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
            IDataEntityProperty dataEntityProperty = dynamicObjectCollection.get(0)
                    .getDataEntityType().getProperties().get("usergroup.id");
            dynamicObjectCollection.forEach(d -> temp.add(d.getString(dataEntityProperty)));
            users.addAll(getRelGroupIds(temp));
        }
        users.add(userId);
        String selectFields = "authclass.id";

        QFilter filter = new QFilter("model", "=", modelId);
        Set<Long> usersIds = changeUsersIds(users);
        filter.and(new QFilter("users", "in", usersIds));
        // Rows granting either write or read access count.
        filter.and(new QFilter("data_auth", "in", Lists.newArrayList(DataTypeEnum.WRITEIN.getIndex(), DataTypeEnum.READ.getIndex())));
        // The class numbered Default in the model is matched through an or branch, as in
        // getWriteDataPermission.
        filter.or(new QFilter("authclass.number","=","Default").and("model", "=", modelId));
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields,
                filter.toArray());
        if (authObjectCollection == null || authObjectCollection.size() == 0) {
            return new HashSet<>(16);
        }
        IDataEntityProperty dataEntityProperty = authObjectCollection.get(0).getDataEntityType()
                .getProperties().get(selectFields);

        // Duplicate class ids from several user and group rows merge in the set.
        return authObjectCollection.stream().map(e -> e.getLong(dataEntityProperty)).collect(Collectors.toSet());

    }

    /**
     * 数据转换
     * @param users 用户id
     * @return 用户id
     */
    private static Set<Long> changeUsersIds(Set<String> users) {
        Set<Long> usersIds = new HashSet<>();
        try {
            if(!users.isEmpty()){
                // Any exception raised while converting an id is rethrown as KDBizException
                // carrying its message.
                users.forEach(userId -> usersIds.add(ConvertUtil.convertStrToLong(userId)));
            }
        }catch (Exception e){
            throw new KDBizException(String.format(ResManager.loadKDString("数据转换异常%s", "PermClassEntityHelper_0", "fi-bcm-business"), e.getMessage()));
        }
        return usersIds;
    }

    /**
     * 描述：查询有权限的用户或用户组关联的数据权限范围
     * 
     * @param userid  用户id
     * @param userType  用户类型（用户还是用户组）
     * @param PermissionClassId  权限类别id
     * @param modelId  模型id
     * @param modelSign  模型标识
     * @return 权限值
     */
    public static String getDataPermission(String userid, int userType, String PermissionClassId, String modelId, String modelSign) {
        String selectFields = "data_auth";
        // The direct row is matched by model, class, user id and the user type named by the
        // userType index.
        QFilter filter = new QFilter(modelSign, "=", LongUtil.toLong(modelId));
        filter.and(new QFilter("authclass", "=", LongUtil.toLong(PermissionClassId)));
        filter.and(new QFilter("users", "=", LongUtil.toLong(userid)));
        filter.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(userType).getName()));
        DynamicObject data = BusinessDataServiceHelper.loadSingle("bcm_auth_info", selectFields, filter.toArray());
        //如果用户的权限类里面：无数据权限，则用户组的权限均不再验证
        if(data != null && "1".equals(data.getString("data_auth"))){
            // "1" is the no-permission code in PermClassEnum.
            return "1";
        }
        // Groups are read only when the user's own row is missing or grants more than no
        // permission.
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userid));
        String select = "usergroup.id";
    
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_usergroupstaff", select, qf.toArray());
        // Without group membership the user's own code is returned, or "1" when the user has no
        // row either.
        if(dynamicObjectCollection == null || dynamicObjectCollection.size() == 0){
            if(null != data){
                return data.getString("data_auth");
            }
            return "1";
        }
    
        Set<String> groups = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
        IDataEntityProperty dataEntityProperty = dynamicObjectCollection.get(0).getDataEntityType()
                .getProperties().get("usergroup.id");
        dynamicObjectCollection.forEach(d -> groups.add(d.getString(dataEntityProperty)));
        // Direct groups are widened with all ancestor groups before their rows are read.
        Set<String> groupIds = getRelGroupIds(groups);
        Set<Long> groupIds2Long = groupIds.stream().map(s -> LongUtil.toLong(s)).collect(Collectors.toSet());
        QFilter qfs = new QFilter(modelSign, "=", LongUtil.toLong(modelId));
        qfs.and(new QFilter("authclass", "=", LongUtil.toLong(PermissionClassId)));
        qfs.and(new QFilter("users", "in", groupIds2Long));
        // Group rows are matched with the user type at index 0, the one used here with group ids.
        qfs.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields, qfs.toArray());
        if (authObjectCollection == null || authObjectCollection.size() == 0) {
            // No group rows: the user's own code, or "1" when absent.
            return (null != data) ? data.getString("data_auth") : "1";
        }
        if(null == data){
            // The smallest numeric code wins, so the most restrictive group decides; groups at "3"
            // and "2" give "2".
            return authObjectCollection.stream().min(Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth")))).get().getString("data_auth");
        }else{
            int user=data.getInt("data_auth");
            int userGroup=authObjectCollection.stream().min(Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth")))).get().getInt("data_auth");
            // User and groups combine by minimum, e.g. a user at 3 and a group at 2 gives "2"; a
            // non-numeric code throws NumberFormatException.
            return String.valueOf(Integer.min(user,userGroup));
        }
    }

    /**
     * 描述：查询有权限的用户或用户组关联的数据权限范围
     * 
     * @param userid  用户id
     * @param userType  用户类型（用户还是用户组）
     * @param PermissionClassId  权限类别id
     * @param modelId  模型id
     * @return 权限值
     */
    public static String getDataPermission(String userid, int userType, String PermissionClassId, String modelId) {
        // Matches the model through the "model" field.
        return getDataPermission(userid,userType,PermissionClassId,modelId, "model");
    }


    /**
     *
     * 描述：查询出当前用户组的父节点数据节点，包括根节点。
     *
     * 父节点包括所有级的父节点
     */
    public static Set<String> getRelGroupIds(Set<String> groupData) {
        //存在一个用户组分配给多个用户组，显示的时候这个用户组可能重复。
        HashMap<String,Set<String>> userGroupInhRelation = new HashMap<>(8);
        // Every call loads all inheritance rows without a filter and rebuilds the
        // parent-to-children map.
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("perm_usrgrp_inh",
                "parent.id, children.id", null);
        if (authObjectCollection != null && authObjectCollection.size() > 0) {
            for (DynamicObject object : authObjectCollection) {
                String parent = object.getString("parent.id");
                String child = object.getString("children.id");
                // A row with no parent is filed under this fixed key, so that key becomes an
                // ancestor of its child group.
                String parentId=parent==null?"8609760E-EF83-4775-A9FF-CCDEC7C0B689":parent;
                // computeIfAbsent creates the child set on first sight of a parent; rows with a
                // null child still create an empty entry.
                Set<String> childObjects = userGroupInhRelation.computeIfAbsent(parentId, k -> new HashSet<>());
                if (Objects.nonNull(child)){
                    childObjects.add(child);
                    userGroupInhRelation.put(parentId,childObjects);
                }
            }
        }

        Set<String> groupIds = new HashSet<>(16);
        // Each input group adds itself plus every ancestor; with rows A parent of B and B parent
        // of C, input {C} yields {C, B, A}.
        for (String group : groupData) {
            Set<String> oneGroups = new HashSet<>(16);
            oneGroups.add(group);
            getParentsGroups(userGroupInhRelation, group, oneGroups);
            if(oneGroups.size()>0){
                groupIds.addAll(oneGroups);
            }
        }

        return groupIds;
    }

    private static void getParentsGroups(HashMap<String, Set<String>> userGroupInhRelation, String id,
                                         Set<String> oneGroups) {
        // Scans every parent entry; each parent whose child set contains the id is added and
        // searched in turn, walking up all levels.
        userGroupInhRelation.forEach((k, v) -> {
            if (v.contains(id)) {
                oneGroups.add(k);
                getParentsGroups(userGroupInhRelation, k, oneGroups);
            }
        });
    }

    /**
     * 获取权限类的权限组和对应的成员id
     * @param entityName  当前维度实体名称
     * @param modelId  当前模型id
     * @param userId  当前用户id
     * @return 当前的权限
     */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId, String userId) {

        // Result maps a data_auth code to the ids of members carrying a class with that code for
        // the user.
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        // Remembers the code per class id, so getDataPermission runs once for each distinct class
        // rather than once per member.
        Map<Long, String> map = new HashMap<>(16);
        
        QFBuilder range =new QFBuilder("model", "=", ConvertUtil.convertObjToLong(modelId));
        range.and("entityname", "=", entityName);
        String fields = "entityid,permclass.id";
        // Reads every class row of the entity in the model, with no member restriction.
        DynamicObjectCollection permclassCollection = QueryServiceHelper.query("bcm_permclass_entity", fields,range.toArray());
        if (CollectionUtils.isEmpty(permclassCollection)) {
            return multimap;
        }

        DataEntityPropertyCollection dataEntityPropertyCollection = permclassCollection.get(0).getDataEntityType().getProperties();
        IDataEntityProperty permclassEntityProperty = dataEntityPropertyCollection.get("permclass.id");
        IDataEntityProperty entityidEntityProperty = dataEntityPropertyCollection.get("entityid");
        permclassCollection.forEach(object -> {
            long classId = object.getLong(permclassEntityProperty);
            if (map.get(classId) == null) {
                // Resolves with user-type index 1 for this user; e.g. members 10 and 11 on a class
                // the user can only read both land under "2".
                String perm = getDataPermission(userId, 1, String.valueOf(classId),modelId);
                multimap.put(perm, object.getLong(entityidEntityProperty));
                map.put(classId, perm);
            } else {
                String perm = map.get(classId);
                multimap.put(perm, object.getLong(entityidEntityProperty));
            }
        });
        return multimap;
    }

    /**
     * 获取FIDM维度的权限
     * @param entityName 当前维度实体名称
     * @param modelId 当前模型id
     * @param userId 当前用户id
     * @return 当前的权限
     */
    public static ArrayListMultimap<String, Long> getFIDMPermissionMap(String entityName, Long modelId, Long userId){
        return getDiscPermissionMap(entityName, modelId, userId, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * 获取FAR维度的权限
     * @param entityName 当前维度实体名称
     * @param modelId 当前模型id
     * @param userId 当前用户id
     * @return 当前的权限
     */
    public static ArrayListMultimap<String, Long> getFARPermissionMap(String entityName, Long modelId, Long userId){
        return getDiscPermissionMap(entityName, modelId, userId, ApplicationTypeEnum.FAR.getAppnum());
    }

    /**
     * 获取外部维度的权限
     * @param entityName 当前维度实体名称
     * @param modelId 当前模型id
     * @param userId 当前用户id
     * @param appType 应用类型
     * @return 当前的权限
     */
    public static ArrayListMultimap<String, Long> getDiscPermissionMap(String entityName, Long modelId, Long userId, String appType) {
        // The admin check depends on both model and app type.
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, appType);
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        Map<Long, String> map = new HashMap<>(16);
    
        // The model is matched on the fidmmodel field.
        QFBuilder range = new QFBuilder(FIDMMODL, "=", modelId).and("entityname", "=", entityName);
        // The app condition is skipped for the entity names fidm_dataset and
        // fidm_modulerepository, so rows of any app are read for them.
        if(!StringUtil.isEmptyString(appType) && !StringUtil.equals("fidm_dataset", entityName) && !StringUtil.equals("fidm_modulerepository", entityName)){
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter(PERM_CLASS + ".app", "in", appField));
        }
        String fields = "entityid,permclass.id";
        DynamicObjectCollection permclassCollection = QueryServiceHelper.query("bcm_permclass_entity", fields,range.toArray());
        if (CollectionUtils.isEmpty(permclassCollection)) {
            return multimap;
        }
    
        DataEntityPropertyCollection dataEntityPropertyCollection = permclassCollection.get(0).getDataEntityType().getProperties();
        IDataEntityProperty permclassEntityProperty = dataEntityPropertyCollection.get("permclass.id");
        IDataEntityProperty entityidEntityProperty = dataEntityPropertyCollection.get("entityid");
        permclassCollection.forEach(object -> {
            long classId = object.getLong(permclassEntityProperty);
            if (map.get(classId) == null) {
                // Admins get "3", read-write, for every class without querying bcm_auth_info.
                String perm = "3";
                if (!isModelManager) {
                    // Non-admins resolve each distinct class through getDataPermission with the
                    // "fidmmodel" model field.
                    perm = getDataPermission(String.valueOf(userId), 1, String.valueOf(classId), String.valueOf(modelId), "fidmmodel");
                }
                multimap.put(perm, object.getLong(entityidEntityProperty));
                map.put(classId, perm);
            } else {
                String perm = map.get(classId);
                multimap.put(perm, object.getLong(entityidEntityProperty));
            }
        });
        return multimap;
    }
    
    /**
     * 描述：获取FIDM单一维度成员权限
     * @param entityName 实体名称
     * @param entityId 实体id
     * @param modelId 模型id
     * @param userId 用户id
     * @param modelsign 模型标识
     * @return 权限值
     */
    public static String getSingleFIDMPermission(String entityName, Long entityId, Long modelId, Long userId, String modelsign) {
        return getSingleDiscPermission(entityName, entityId, modelId, userId, modelsign, ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * 根据某个维度成员的Id, 获取对应权限
     * @param entityName 实体名称
     * @param entityId 实体id
     * @param modelId 模型id
     * @param userId 用户id
     * @param modelsign 模型标识
     * @param appType 应用类型
     * @return 权限值
     */
    public static String getSingleDiscPermission(String entityName, Long entityId, Long modelId, Long userId, String modelsign, String appType) {
        // Checked before the row lookup but only used once a row is found.
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, appType);
        QFBuilder range = new QFBuilder(modelsign, "=", ConvertUtil.convertObjToLong(modelId));
        range.and("entityname", "=", entityName);
        range.add("entityid", "=", entityId);
        if(!StringUtil.isEmptyString(appType)){
            List<String> appField = new ArrayList<>(2);
            appField.add(appType);
            if(!ApplicationTypeEnum.FAR.getAppnum().equals(appType)){
                appField.add("bcm");
            }
            range.add(new QFilter(PERM_CLASS + "." + "app", "in", appField));
        }
        String fields = "entityid,permclass.id";
        // Reads the row through the cache with the model, entity and app conditions above.
        DynamicObject permclass =BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass_entity", fields,range.toArray());
        long classId = 0L;
        // A member without any class row is treated as read-write.
        if (permclass == null) {
            //读写
            return "3";
        }else {
            if (isModelManager){
                //读写
                return "3";
            }else {
                classId = permclass.getLong("permclass.id");
                // Non-admins get their code for the member's class through getDataPermission with
                // the "fidmmodel" field.
                return getDataPermission(String.valueOf(userId), 1, String.valueOf(classId), String.valueOf(modelId), "fidmmodel");
            }
        }
    }

    
    /**
     * 描述：判断当前权限类别是否分配给相应的用户或者用户组
     * @param classId  权限类别Id集合
     * @param modelId  模型id
     * @param modelSign 模型标识
     * @return 已分配：返回true，未分配：返回false
     */
    
    public static boolean checkDistribute(List<Long> classId, Long modelId, String modelSign){
        boolean flag = false;
        // A null or empty id list returns false without querying.
        if (!CollectionUtils.isEmpty(classId)) {
            QFBuilder range = new QFBuilder(modelSign, "=", modelId);
            range.add("authclass", "in", classId);
            // True as soon as any auth row in the model references any of the given classes.
            flag = QueryServiceHelper.exists("bcm_auth_info", range.toArray());
        }
        return flag;
    }
    
    /**
     * 描述：判断当前权限类别是否分配给相应的用户或者用户组
     * @param  classId  权限类别Id集合
     * @param  modelId  模型id
     * @return 已分配：返回true，未分配：返回false
     */
    
    public static boolean checkDistribute(List<Long> classId, Long modelId){
        return checkDistribute(classId, modelId, "model");
    }

    /**
     * 描述：判断当前权限类别是否被维度成员设置使用
     * @param classId  权限类别Id集合
     * @param modelId  模型id
     * @param modelSign  模型标识
     * @return 已使用：返回true，未使用：返回false
     */

    public static boolean checkIsItReferenced(List<Long> classId, Long modelId, String modelSign){
        boolean flag = false;
        // A null or empty id list returns false without querying.
        if (!CollectionUtils.isEmpty(classId)) {
            QFBuilder range = new QFBuilder(modelSign, "=", modelId);
            range.add(PERM_CLASS, "in", classId);
            // True when any member row in the model carries one of the given classes.
            flag = QueryServiceHelper.exists("bcm_permclass_entity", range.toArray());
        }
        return flag;
    }

    /**
     * 描述：判断当前权限类别是否被维度成员设置使用
     * @param  classId  权限类别Id集合
     * @param  modelId  模型id
     * @return 已使用：返回true，未使用：返回false
     */

    public static boolean checkIsItReferenced(List<Long> classId, Long modelId){
        return checkIsItReferenced(classId, modelId, "model");
    }

    /**
     * 描述：判断用户在指定审批状态下对权限类别是否有数据权限
     * @param userId 用户Id
     * @param permissionClassId 权限类别Id
     * @param approval 审批状态
     * @return 有权限：返回true，无权限：返回false
     */
    public static boolean isAuth(Long userId, Long permissionClassId, String approval) {

        String selectFields = "data_auth";
        // The user's own row is matched on user id and class only, with no model or user-type
        // condition.
        QFilter userFilter = new QFilter("users", "=", userId);
        userFilter.and(new QFilter("authclass", "=", permissionClassId));

        // 增加各级审核的权限分配参数
        QFilter qfs = new QFilter("level1", "=", approval);
        qfs.or(new QFilter("level1", "=", approval));
        qfs.or(new QFilter("level2", "=", approval));
        qfs.or(new QFilter("level3", "=", approval));
        qfs.or(new QFilter("level4", "=", approval));
        qfs.or(new QFilter("level5", "=", approval));
        qfs.or(new QFilter("level6", "=", approval));
        qfs.or(new QFilter("level7", "=", approval));
        qfs.or(new QFilter("level8", "=", approval));
        qfs.or(new QFilter("level9", "=", approval));
        qfs.or(new QFilter("level10", "=", approval));
        qfs.or(new QFilter("level11", "=", approval));
        qfs.or(new QFilter("level12", "=", approval));
        qfs.or(new QFilter("level13", "=", approval));
        qfs.or(new QFilter("level14", "=", approval));
        // The approval condition requires the value to appear in one of the fields level1 to
        // level14.
        userFilter.and(qfs);
        DynamicObject userAuth = BusinessDataServiceHelper.loadSingleFromCache("bcm_auth_info", selectFields, userFilter.toArray());


        QFilter qf = new QFilter("user", "=", userId);
        DynamicObjectCollection groupData = QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id",
                qf.toArray());
        // A missing user row counts as code 1, no permission.
        int value = userAuth == null ? 1 : userAuth.getInt("data_auth");
        // 如果用户的权限类里面：无数据权限，则用户组的权限均不再验证
        if (userAuth != null && userAuth.getInt("data_auth") == 1) {
            return false;
        }
        // 验证用户组的权限
        if (null == groupData || groupData.isEmpty()) {
            // True only for codes above 1, that is read-only "2" or read-write "3".
            return value > 1;
        }
        IDataEntityProperty dataEntityProperty = groupData.get(0).getDataEntityType().getProperties().get("usergroup.id");
        Set<String> groups = Sets.newHashSetWithExpectedSize(groupData.size());
        groupData.forEach(g -> groups.add(g.getString(dataEntityProperty)));
        Set<String> groupIds = getRelGroupIds(groups);
        // Group rows use the ancestor-widened group ids, the group user type and the same approval
        // condition.
        QFilter groupQfs = new QFilter("users", "in", LongUtil.toLongList(groupIds));
        groupQfs.and(new QFilter("authclass", "=", permissionClassId));
        groupQfs.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
        groupQfs.and(qfs);
        DynamicObjectCollection authObjectCollection = QueryServiceHelper.query("bcm_auth_info", selectFields, groupQfs.toArray());
        if (CollectionUtils.isEmpty(authObjectCollection)) {
            return value > 1;
        }
        // The smallest group code is taken as the groups' combined access.
        int userGroup = authObjectCollection.stream().min(Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth")))).get().getInt("data_auth");

        if (userAuth == null) {
            // Without a user row the groups alone decide; groups at 2 and 3 give 2, so the result
            // is true.
            value = userGroup;
        } else {
            // With both present the stricter of the two counts; a user at 3 and groups at 2 give
            // 2.
            value = Integer.min(value, userGroup);
        }
        return value > 1;
    }
    
    /**
     * 查询维度权限分组（结果缓存在ThreadCache中）
     * @param modelId 模型id
     * @param entityName 实体标识
     * @return:DynamicObject[]
     */
    public static DynamicObject[] getTotalDimensionPermissionClass(long modelId,String entityName){
        // Cached per thread under model, entity name and a key constant, so later calls in the
        // same thread see the first result even if rows change meanwhile.
        return ThreadCache.get(Joiner.on('_').join(modelId, entityName, PermCacheKey.MODEL_ENTITY_PERM_CLASS), () -> {
            QFBuilder rangeQf = new QFBuilder("model", "=", modelId)
                    .and("entityname", "=", entityName);
            return BusinessDataServiceHelper.load("bcm_permclass_entity", "entityid, permclass.id, permclass.number", rangeQf.toArray());
        });
    }

    /**
     * Returns plain query rows instead of loaded objects, under a separate key constant so the two
     * result shapes never share a cache entry.
     */
    public static DynamicObjectCollection queryTotalDimensionPermissionClass(long modelId,String entityName){
        return ThreadCache.get(Joiner.on('_').join(modelId, entityName, PermCacheKey.MODEL_ENTITY_PERM_CLASS_BY_QUERY), () -> {
            QFBuilder rangeQf = new QFBuilder("model", "=", modelId)
                    .and("entityname", "=", entityName);
            return QueryServiceHelper.query("bcm_permclass_entity", "entityid, permclass.id, permclass.number", rangeQf.toArray());
        });
    }

    public static DynamicObject[] getTotalDimensionPermissionClass(long modelId,String entityName,List<Long> memberIds){
        // The member list's string form is part of the key, so the same ids in another order make
        // a distinct entry.
        String key = Joiner.on('_').join(modelId, entityName, memberIds, PermCacheKey.MODEL_ENTITY_PERM_CLASS);
        //key 太长，通过md5来缩短
        String md5Key = StringUtils.stringToMD5(key);
        return ThreadCache.get(md5Key, () -> {
            QFBuilder rangeQf = new QFBuilder("model", "=", modelId)
                    .and("entityname", "=", entityName)
                    .and("entityid", "in", memberIds);
            return BusinessDataServiceHelper.load("bcm_permclass_entity", "entityid, permclass.id, permclass.number", rangeQf.toArray());
        });
    }

    public static DynamicObjectCollection queryTotalDimensionPermissionClass(long modelId,String entityName,List<Long> memberIds){
        // Same keying as the loaded variant, with the query key constant.
        String key = Joiner.on('_').join(modelId, entityName, memberIds, PermCacheKey.MODEL_ENTITY_PERM_CLASS_BY_QUERY);
        //key 太长，通过md5来缩短
        String md5Key = StringUtils.stringToMD5(key);
        return ThreadCache.get(md5Key, () -> {
            QFBuilder rangeQf = new QFBuilder("model", "=", modelId)
                    .and("entityname", "=", entityName)
                    .and("entityid", "in", memberIds);
            return QueryServiceHelper.query("bcm_permclass_entity", "entityid, permclass.id, permclass.number", rangeQf.toArray());
        });
    }

    /**
     * 根据过滤条件，从数据库中获取权限类信息
     * @param filter 过滤条件
     * @param fields 字段
     * @return 权限类信息
     */
    public static DynamicObjectCollection getPermClassListFromDb(QFilter[] filter, String fields) {
        // Passes the caller's filters and fields straight to a query on bcm_permclass_entity.
        return QueryServiceHelper.query("bcm_permclass_entity", fields, filter);
    }
    
    /**
     *   因excel导入数据使用，按权限类别编码保存维度成员的权限类别
     * @param entityName 实体名称
     * @param entityId 实体id
     * @param modelId 模型id
     * @param number 权限类别编码
     * @return:void
     */
    public static void savePermClassForExcelInput(String entityName, Long entityId, Object modelId, String number) {
        // The class is found by its number within the model, matched through "model.id".
        QFBuilder modelQf = new QFBuilder("model.id", "=", modelId);
        QFilter numberQf = new QFilter("number", "=", number);
        DynamicObject modelNumberClassEntity = BusinessDataServiceHelper.loadSingleFromCache("bcm_permissionclass", "number", modelQf.add(numberQf).toArray());
        // An unknown number saves nothing and deletes nothing, so an existing assignment stays.
        if (modelNumberClassEntity != null) {
            // The existing row is looked up without any app condition.
            DynamicObject alreadyPermClass = getPermissionClassEntity(entityName,entityId, modelId);
            if (alreadyPermClass != null) {
                // Stores the loaded class object, whose only loaded field is number, as the
                // reference.
                alreadyPermClass.set(PERM_CLASS, modelNumberClassEntity);
                SaveServiceHelper.save(new DynamicObject[]{alreadyPermClass});
            } else {
                DynamicObject newPermClass = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                newPermClass.set("entityname", entityName);
                newPermClass.set("model", modelId);
                newPermClass.set("entityid", entityId);
                newPermClass.set(PERM_CLASS, modelNumberClassEntity);
                SaveServiceHelper.save(new DynamicObject[]{newPermClass});
            }
        }
    }

    /**
     *   根据实体ID和所属模型，删除该实体绑定的权限
     * @param entityIds 实体Id集合
     * @param modelId 模型Id
     * @return:void 无返回值
     */
    public static void deleteEntities(List<Long> entityIds, Long modelId) {
        QFBuilder range = new QFBuilder("entityid", "in", entityIds);
        range.and("model", "=", modelId);
        // The count of deleted rows is logged at info level.
        int result = DeleteServiceHelper.delete("bcm_permclass_entity", range.toArray());
        LOGGER.info("delete permclass_entity: "+result);
    }

    /**
     * 批量查询当前用户对维度成员的权限。
     * @param entityName  当前维度实体名称
     * @param modelId  当前模型id
     * @param userId  当前用户id
     * @return 当前的权限
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId) {
        // Reads all class rows of the entity through the thread-cached query.
        DynamicObjectCollection objects = PermClassEntityHelper.queryTotalDimensionPermissionClass(LongUtil.toLong(modelId),entityName);
        if(!CollectionUtils.isEmpty(objects)){
            // Query rows expose the class id under "permclass.id", hence this property key.
            return getPermByPermClassList(modelId, userId, objects, entityName, "permclass.id");

        }
        return ArrayListMultimap.create();
    }

    /**
     * 批量查询当前用户对维度成员的权限。
     * @param entityName  当前维度实体名称
     * @param modelId  当前模型id
     * @param userId  当前用户id
     * @param memberIds  当前成员id
     * @return 当前的权限
     */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId, List<Long> memberIds) {
        // Reads only the given members' rows through the thread-cached query.
        DynamicObjectCollection objects = PermClassEntityHelper.queryTotalDimensionPermissionClass(LongUtil.toLong(modelId),entityName,memberIds);
        if(!CollectionUtils.isEmpty(objects)){
            return getPermByPermClassList(modelId, userId, objects, entityName, "permclass.id");

        }
        return ArrayListMultimap.create();
    }

    /**
     * 按已查询的权限类别数据批量获取当前用户的权限，结果缓存在当前线程中
     */
    public static ArrayListMultimap<String, Long> getPermMapBatch(Object modelId, List<DynamicObject> permClass, String entityName) {
        // Uses the current user from the request context and the "permclass_id" property key of
        // the single-caller overload.
        return getPermByPermClassList(String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()), permClass, entityName);
    }

    private static ArrayListMultimap<String, Long> getPermByPermClassList(String modelId, String userId, List<DynamicObject> permClass, String entityName) {
        return getPermByPermClassList(modelId, userId, permClass, entityName, "permclass_id");
    }

    private static ArrayListMultimap<String, Long> getPermByPermClassList(String modelId, String userId, List<DynamicObject> permClass, String entityName, String propertyKey) {
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        if(CollectionUtils.isEmpty(permClass)){
            return multimap;
        }
        // The property is resolved by key from the first row's type and reused for all rows.
        IDataEntityProperty dataEntityProperty = permClass.get(0).getDataEntityType().getProperties().get(propertyKey);
        List<Long> permClassIds = permClass.stream().map(object -> object.getLong(dataEntityProperty)).distinct().collect(Collectors.toList());
        // 0L is boxed, so this calls List.remove(Object) and drops the id 0 from the distinct
        // list, not the element at index 0.
        permClassIds.remove(0L);
        // When every class id was 0 the empty map is returned without caching.
        if(CollectionUtils.isEmpty(permClassIds)){
            return multimap;
        }
        // The cache key covers model, user, the distinct class ids, the member rows and the entity.
        // Within one thread, a second identical call returns the first map as it stood.
        String longKey = Joiner.on('_').join(modelId, userId, permClassIds, permClass.stream().map(o -> o.getLong("entityid")).collect(Collectors.toList()), entityName, PermCacheKey.PERM_CLASS_DB);
        //key 太长，通过md5来缩短
        String key = StringUtils.stringToMD5(longKey);
        // The map is created before the lookup and filled only if the loader runs; a cache hit
        // returns the earlier map.
        return ThreadCache.get(key, () -> getPermByPermClassListFromDb(modelId, userId, permClass, permClassIds, multimap));
    }

    /**
     *   根据已有自身信息和当前权限信息，查询当前用户相应维度成员的编辑权限
     * @param modelId 模型Id
     * @param userId 当前用户Id
     * @param permClass 权限信息
     * @param permClassIds 权限Id集合
     * @param multimap 权限Map
     * @return 权限Map
     */
    private static ArrayListMultimap<String, Long> getPermByPermClassListFromDb(String modelId, String userId, List<DynamicObject> permClass, List<Long> permClassIds, ArrayListMultimap<String, Long> multimap) {
        Map<Long, String> map = new HashMap<>(16);
        String selectFields = "data_auth,authclass.id";
        // Direct user rows are matched by model, class ids, user id and user-type index 1.
        QFilter filter = new QFilter("model","=",Long.parseLong(modelId));
        filter.and(new QFilter("authclass","in", permClassIds));
        filter.and(new QFilter("users","=",LongUtil.toLong(userId)));
        filter.and(new QFilter("usertype","=", UserTypeEnum.getUserTypeEnumByIndex(1).getName()));
        DynamicObjectCollection authInfos = QueryServiceHelper.query("bcm_auth_info", selectFields, filter.toArray());
        // Rows are grouped by class id so each class's user rows are found without another query.
        Map<Long, List<DynamicObject>> authInfoMap = Maps.newHashMapWithExpectedSize(authInfos.size());
        if(authInfos != null && authInfos.size() > 0){
            IDataEntityProperty dataEntityProperty = authInfos.get(0).getDataEntityType().getProperties().get("authclass.id");
            authInfoMap = authInfos.stream().collect(Collectors.groupingBy(e -> e.getLong(dataEntityProperty)));
        }
        String select = "usergroup.id";
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userId));
        DynamicObjectCollection groupData = QueryServiceHelper.query("bos_usergroupstaff", select, qf.toArray());
        Set<String> groups = Sets.newHashSetWithExpectedSize(groupData.size());
        if(groupData != null && groupData.size() > 0){
            IDataEntityProperty groupDataProperty = groupData.get(0).getDataEntityType().getProperties().get("usergroup.id");
            groupData.forEach(e -> groups.add(e.getString(groupDataProperty)));
        }
        // Direct groups are widened with ancestors; no membership leads to an empty in-list.
        Set<String> groupIds = getRelGroupIds(groups);
        QFilter qfs = new QFilter("model", "=", Long.parseLong(modelId));
        qfs.and(new QFilter("authclass", "in", permClassIds));
        qfs.and(new QFilter("users", "in", LongUtil.toLongList(groupIds)));
        // Group rows are matched with user-type index 0.
        qfs.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
        DynamicObjectCollection groupDataAuth = QueryServiceHelper.query("bcm_auth_info", selectFields, qfs.toArray());
        Map<Long, List<DynamicObject>> groupDataAuthMap = Maps.newHashMapWithExpectedSize(groupDataAuth.size());
        if(groupDataAuth != null && groupDataAuth.size() > 0){
            IDataEntityProperty groupDataAuthProperty = groupDataAuth.get(0).getDataEntityType().getProperties().get("authclass.id");
            groupDataAuthMap = groupDataAuth.stream().collect(Collectors.groupingBy(e -> e.getLong(groupDataAuthProperty)));
        }
        // Copies into effectively final locals so the lambda below can read them.
        Map<Long, List<DynamicObject>> finalAuthInfoMap = authInfoMap;
        Map<Long, List<DynamicObject>> finalGroupDataAuthMap = groupDataAuthMap;
        permClass.forEach(object -> {
            // Reads the class id by the name "permclass.id", not through the property key used for
            // the id list.
            long classId = object.getLong("permclass.id");
            if (map.get(classId) == null) {
                // Each distinct class is resolved once and reused for later members of the same
                // class.
                String perm = getDataPermissionBatch(userId, 1, classId, modelId, finalAuthInfoMap, groupData, finalGroupDataAuthMap);
                multimap.put(perm, object.getLong("entityid"));
                map.put(classId, perm);
            } else {
                String perm = map.get(classId);
                multimap.put(perm, object.getLong("entityid"));
            }
        });

        return multimap;
    }

    /**
     *   根据上述给的参数直接获得用户维度的编辑权限
     * @param userid 当前用户Id
     * @param userType 用户类型
     * @param PermissionClassId 权限Id
     * @param modelId 模型Id
     * @param authInfoMap 维度权限Map
     * @param groupData 用户组数据
     * @param groupDataAuthMap 用户组权限Map
     * @return:java.lang.String 权限字符串
     */
    public static String getDataPermissionBatch(String userid, int userType, Long PermissionClassId, String modelId, Map<Long, List<DynamicObject>> authInfoMap, DynamicObjectCollection groupData, Map<Long, List<DynamicObject>> groupDataAuthMap) {
        // Only the first user row for the class is considered.
        List<DynamicObject> data = authInfoMap.get(PermissionClassId);
        if(data != null && data.size() > 0 && "1".equals(data.get(0).getString("data_auth"))){
            return "1";
        }
        // This checks direct membership, not the widened group set: no membership returns the
        // user's code or "1".
        if(groupData.size() == 0){
            return (null != data && data.size() > 0) ? data.get(0).getString("data_auth") : "1";
        }
        List<DynamicObject> groupDataAuth = groupDataAuthMap.get(PermissionClassId);
        // Groups exist but none has a row for this class: the user's code, or "1" when absent.
        if(groupDataAuth == null || groupDataAuth.size() == 0){
            if(null != data && data.size() > 0) {
                return data.get(0).getString("data_auth");
            }
            return "1";
        }
        if(null == data || data.size() == 0){
            // Without a user row the smallest group code wins.
            return groupDataAuth.stream().min(Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth")))).get().getString("data_auth");
        }else{
            int user = data.get(0).getInt("data_auth");
            int userGroup = groupDataAuth.stream().min(Comparator.comparingInt(a -> Integer.parseInt(a.getString("data_auth")))).get().getInt("data_auth");
            // With both, the minimum is returned, e.g. user 3 and groups 2 and 3 give "2".
            return String.valueOf(Integer.min(user, userGroup));
        }
    }

    /**
     * 根据权限map和模型过滤维度成员，过滤掉当前模型下已分配权限的成员
     *
     * @param entityName 维度实体名称
     * @param modelId    模型id
     * @param multimap   权限map
     * @return 未分配权限的成员id 集合
     */
    public static List<Long> filterNoDistributePermMemb(String entityName, long modelId, ArrayListMultimap<String, Long> multimap) {
        // Reads the id of every record of the given entity in the model.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entityName, "id", new QFilter[]{new QFilter("model", "=", modelId)});
        // Keeps ids not found among any of the map's values; the stored id must match the map's
        // Long values for the contains check.
        return dynamicObjectCollection.stream().filter(d -> !multimap.values().contains(d.get("id"))).map(m -> m.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 此维度成员是否只读
     * @param entityName  维度实体名称
     * @param modelId  模型id
     * @param entityId  维度成员id
     */
    public static boolean isHasReadPerm(String entityName, Long modelId, Long entityId) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get().getUserId());
        // Collects member ids whose code is "2", read-only, for the current user.
        List<Long> list = map.get(PermClassEnum.READONLY.value);
        // An empty read-only list returns false.
        return list.contains(entityId);
    }
    /**
     * 维度成员中是否存在只读成员
     * @param entityName  维度实体名称
     * @param modelId  模型id
     * @param entityIds  维度成员id列表
     */
    public static boolean isHasReadPerm(String entityName, Long modelId, List<Long> entityIds) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get().getUserId());
        // Returns true at the first given id found in the read-only list; an empty id list gives
        // false.
        List<Long> list = map.get(PermClassEnum.READONLY.value);
        for (Long id : entityIds) {
            if (list.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 此维度成员是否无权限
     *
     * @param entityName 维度实体名称
     * @param modelId    模型id
     * @param entityId   维度成员id
     */
    public static boolean isNoPerm(String entityName, Long modelId, Long entityId) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get().getUserId());
        // Collects member ids whose code is "1", no permission, for the current user.
        List<Long> list = map.get(PermClassEnum.NOPERM.value);
        return list.contains(entityId);
    }

    public static QFilter getNoPermMemberFilter(Long modelId) {
        // Resolves the entity dimension id from its preset number, then asks the permission
        // service for its write-permission filter on the org field of bcm_entitymembertree.
        long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), PresetConstant.ENTITY_DIM);
        QFilter orgPermFilter = PermissionServiceImpl.getInstance(modelId).getWritePermFilter(dimId, "bcm_entitymembertree", "org");
        return orgPermFilter;
    }



    /**
     * Values "3", "2" and "1" are the data_auth codes used as keys of the permission maps above;
     * lower means more restrictive, which is why codes are combined by minimum.
     */
    public enum PermClassEnum {

        READWRITE(new MultiLangEnumBridge("读写", "PermClassEntityHelper_1", "fi-bcm-business"), "3"),
        READONLY(new MultiLangEnumBridge("只读", "PermClassEntityHelper_2", "fi-bcm-business"), "2"),
        NOPERM(new MultiLangEnumBridge("无权", "PermClassEntityHelper_3", "fi-bcm-business"), "1");

        private String name;

        private String value;

        private MultiLangEnumBridge bridge;
        PermClassEnum(MultiLangEnumBridge bridge, String value) {
            this.bridge = bridge;
            this.value = value;
        }

        /**
         * Returns the localized label held by the bridge.
         */
        public String getName() {
            return bridge.loadKDString();
        }

        public String getValue() {
            return value;
        }
        /**
         * Matches by code string; any other value, including null, throws RuntimeException naming
         * the value.
         */
        public static PermClassEnum getPermTypeByVal(String val){
            for(PermClassEnum p:PermClassEnum.values() ){
                if(p.getValue().equals(val)){
                    return p;
                }
            }
            throw new RuntimeException("error permEnum value : " + val);
        }

    }




}
