package kd.fi.bcm.business.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.ArrayUtils;

public class SaveDimMemberHelper {

    private static final Log log = LogFactory.getLog("SaveDimMemberHelper");

    /**
     * Localized success text appended to every operation log description.
     */
    static String getLogResult() {
        return ResManager.loadKDString("成功", "SaveDimMemberHelper_2", "fi-bcm-business", new Object[0]);
    }

    /**
     * Picks the operation from the data itself. A positive id means an edit, and storage type 3
     * makes it a share edit; an id of 0 or less means a new member. Failures are only logged, so
     * saving the member is never blocked by its log.
     */
    public static void saveLog(DynamicObject dataEntity) {
        try {
            long id = dataEntity.getLong("id");
            DimMemberOperateTypeEnum type;
            if (id > 0) {
                int storageType = dataEntity.getInt("storagetype");
                if (storageType == 3) {
                    type = DimMemberOperateTypeEnum.SHARE_EDIT;
                } else {
                    type = DimMemberOperateTypeEnum.EDIT;
                }
            } else {
                type = DimMemberOperateTypeEnum.NEW;
            }
            List<DynamicObject> logs = generateDimMemberModifyLog(dataEntity, type, null, null);
            batchInsertDimMemberModifyLog(logs);
            writeOperationLog(logs);

        } catch (Exception e) {
            log.error("edit:" + e.getMessage());
        }
    }

    public static void saveLog(DynamicObject dataEntity, DimMemberOperateTypeEnum type) {
        try {
            List<DynamicObject> logs = generateDimMemberModifyLog(dataEntity, type, null, null);
            batchInsertDimMemberModifyLog(logs);
            writeOperationLog(logs);

        } catch (Exception e) {
            log.error("import_new:" + e.getMessage());
        }
    }

    /**
     * Builds rows for every entity, saves them in one batch and then writes one operation log per
     * row. Null or empty input does nothing.
     */
    public static void batchSaveLog(DynamicObject[] dataEntities, DimMemberOperateTypeEnum type) {

        if (ArrayUtils.isEmpty(dataEntities))
            return;

        try {
            List<DynamicObject> allLogs = new ArrayList<>(dataEntities.length);
            Arrays.stream(dataEntities).forEach(x -> {
                allLogs.addAll(generateDimMemberModifyLog(x, type, null, null));
            });
            batchInsertDimMemberModifyLog(allLogs);

            writeOperationLog(allLogs);

        } catch (Exception e) {
            log.error("import_new:" + e.getMessage());
        }
    }

    /**
     * Import path: each entity is logged as IMPORT_SHARE_NEW or IMPORT_NEW by its storage type,
     * and a single summary operation log is written for the whole import. The summary takes its
     * model from the first row, so an import that produces no rows throws there and is only
     * logged.
     */
    public static void batchSaveLog(DynamicObject[] dataEntities) {

        if (ArrayUtils.isEmpty(dataEntities))
            return;

        try {
            List<DynamicObject> allLogs = new ArrayList<>(dataEntities.length);
            Arrays.stream(dataEntities).forEach(x -> {
                // Compares the storage type as a string against the SHARE index. A null storage
                // type throws and ends the whole batch inside the catch.
                allLogs.addAll(generateDimMemberModifyLog(x, x.getString("storagetype").equals(StorageTypeEnum.SHARE.index) ?
                        DimMemberOperateTypeEnum.IMPORT_SHARE_NEW : DimMemberOperateTypeEnum.IMPORT_NEW, null, null));
            });
            batchInsertDimMemberModifyLog(allLogs);

            /*
             * 导入，成功
             */
            String des=String.format("%s%s", ResManager.loadKDString("导入", "DimMemberOperateTypeEnum_88", "fi-bcm-common", new Object[0]),
                    getLogResult());
            OperationLogUtil.writeOperationLog(ResManager.loadKDString("导入", "DimMemberOperateTypeEnum_88", "fi-bcm-common", new Object[0]), des,
                    allLogs.get(0).getLong("model_id"), "bcm_dimensionmanager");

        } catch (Exception e) {
            log.error("import_new:" + e.getMessage());
        }
    }

    public static void saveImportUpdateLog(DynamicObject dataEntity, DimMemberOperateTypeEnum type) {
        try {
            List<DynamicObject> logs = generateDimMemberModifyLog(dataEntity, type, null, null);
            batchInsertDimMemberModifyLog(logs);
            writeOperationLog(logs);
        } catch (Exception e) {
            log.error("import_update:" + e.getMessage());
        }
    }

    /**
     * Batch import update. The function lets old copies come from memory instead of one load per
     * member. A single summary log is written, using the model of the first row.
     */
    public static void saveBatchImportUpdateLog(List<DynamicObject> dataEntities, DimMemberOperateTypeEnum type, Function<Long, DynamicObject> getOriginDyByIdFunc) {
        if (CollectionUtils.isEmpty(dataEntities))
            return;

        try {
            List<DynamicObject> allLogs = new ArrayList<>(dataEntities.size() * 2);
            dataEntities.forEach(x -> {
                allLogs.addAll(generateDimMemberModifyLog(x, type, null, getOriginDyByIdFunc));
            });
            batchInsertDimMemberModifyLog(allLogs);
            String des=String.format("%s%s", ResManager.loadKDString("导入", "DimMemberOperateTypeEnum_88", "fi-bcm-common", new Object[0]),
                    getLogResult());
            OperationLogUtil.writeOperationLog(ResManager.loadKDString("导入", "DimMemberOperateTypeEnum_88", "fi-bcm-common", new Object[0]), des,
                    allLogs.get(0).getLong("model_id"), "bcm_dimensionmanager");
        } catch (Exception e) {
            log.error("import_update:" + e.getMessage());
        }
    }

    /**
     * Gathers rows for every item and saves them together. A null list throws and is only logged.
     */
    public static void saveLog(List<DynamicObject> dataList, DimMemberOperateTypeEnum type) {
        try {
            List<DynamicObject> logs = new ArrayList<>(10);
            for (DynamicObject data : dataList) {
                List<DynamicObject> modifyLogs = generateDimMemberModifyLog(data, type, null, null);
                if (modifyLogs.size() > 0) {
                    logs.addAll(modifyLogs);
                }
            }
            batchInsertDimMemberModifyLog(logs);
            writeOperationLog(logs);

        } catch (Exception e) {
            log.error("new_share:" + e.getMessage());
        }
    }

    /**
     * Writes delete rows only; no operation log is written for deletes.
     */
    public static void saveDeleteLog(String entityId, Set<String> deleteIdSet, long userId) {
        try {
            List<DynamicObject> logs = generateDimMemberDeleteLog(entityId, deleteIdSet, userId);
            batchInsertDimMemberModifyLog(logs);

        } catch (Exception e) {
            log.error("delete:" + e.getMessage());
        }
    }

    /**
     * Reloads the member by id and entity before building rows, so the log reflects the saved
     * state.
     */
    public static void saveSingleMemberOperateLog(String entityId, long memberId, Long userId, DimMemberOperateTypeEnum type) {
        try {
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(memberId, entityId);
            List<DynamicObject> logs = generateDimMemberModifyLog(dataEntity, type, userId, null);
            batchInsertDimMemberModifyLog(logs);
            writeOperationLog(logs);

        } catch (Exception e) {
            log.error(type.getValue() + ":" + e.getMessage());
        }
    }


    /**
     * 粘贴操作记录日志（异步执行）
     */
    public static void savePasteMemberOperateLog(String entityId, long sourMemberId, long targetMemberId, Long userId) {
        // Runs on a pool thread, so the caller does not wait, and failures are only logged there.
        // The before text is the source's parent and the after text is the target, both formatted
        // as the direct-subordinate label.
        ThreadPoolService.runInThread(() -> {
            try {
                List<DynamicObject> logs = new ArrayList<>(10);
                int clientType = 1;
                String clientAddress = "192.168.0.1";
                DynamicObject sourceDataEntity = BusinessDataServiceHelper.loadSingle(sourMemberId, entityId);
                DynamicObject targetDataEntity = BusinessDataServiceHelper.loadSingle(targetMemberId, entityId);
                DimMemberOperateTypeEnum type = DimMemberOperateTypeEnum.PASTE;

                long parentMemberId = sourceDataEntity.getLong("parent.id");
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentMemberId, entityId);
                String before = String.format(ResManager.loadKDString("%1$s 直接下级", "SaveDimMemberHelper_13", "fi-bcm-business", new Object[0]), parent.getString("number"));
                String after = String.format(ResManager.loadKDString("%1$s 直接下级", "SaveDimMemberHelper_13", "fi-bcm-business", new Object[0]), targetDataEntity.getString("number"));

                DynamicObject modifyLog = newMemberModifyLog(sourceDataEntity.getLong("model.id"), sourceDataEntity.getLong("dimension.id"), sourceDataEntity.getLong("id"),
                        sourceDataEntity.getString("number"), sourceDataEntity.getString("name"),
                        type.getValue(), type.getName(), before, after, userId, clientType, clientAddress);
                logs.add(modifyLog);
                batchInsertDimMemberModifyLog(logs);
            } catch (Exception e) {
                log.error("paste:" + e.getMessage());
            }
        });
    }

    /**
     * 系统导入日志
     */
    public static void saveSystemImportLog(Long modelId, Long dimId, String memberNumber, String memberName, Long userId) {
        try {
            List<DynamicObject> logs = new ArrayList<>(10);
            int clientType = 1;
            String clientAddress = "192.168.0.1";
            // System import rows carry no member id, which is stored as 0.
            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, null, memberNumber, memberName,
                    DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(), null, null, userId, clientType, clientAddress);
            logs.add(modifyLog);
            batchInsertDimMemberModifyLog(logs);
        } catch (Exception e) {
            log.error("system_import:" + e.getMessage());
        }
    }

    /**
     * 统一操作记录日志
     */
    public static void writeOperationLog(List<DynamicObject> logs) {
        if (!CollectionUtils.isEmpty(logs)) {
            for (DynamicObject log : logs) {
                Long modelId = log.getLong("model_id");
                String memberNumber = log.getString("membernumber");
                String opName = log.getString("operatename");
                String newData = log.getString("modifyafter");
                String opDescriotion = String.format("%s %s,%s%s", memberNumber, newData, opName, getLogResult());
                OperationLogUtil.writeOperationLog(opName, opDescriotion, modelId, "bcm_dimensionmanager");
            }
        }
    }

    /**
     * 批量插入维度修改记录
     */
    public static void batchInsertDimMemberModifyLog(List<DynamicObject> logs) {
        // An empty list writes nothing, and its first element is only read when at least one log
        // exists, so every log must share the first log's entity type.
        if (logs.size() > 0) {
            DynamicObjectType objectType = logs.get(0).getDynamicObjectType();
            // Lists shorter than 999 are saved in one call. Longer lists go in chunks of 999; for
            // example, 2100 logs are saved as 999, 999 and then 102.
            int batchSize = 999;
            if (logs.size() < batchSize) {
                BusinessDataWriter.save(objectType, logs.toArray(new DynamicObject[0]));
            } else {
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                for (Iterator<DynamicObject> logIter = logs.iterator(); logIter.hasNext(); ) {
                    DynamicObject log = logIter.next();
                    batch.add(log);
                    if (batch.size() >= batchSize) {
                        BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                        batch.clear();
                    }
                }
                // Saves the tail left after the last full chunk. It is skipped when the size is an
                // exact multiple of 999.
                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }
        }
    }

    /**
     * Reads a reference property stored either as a raw Long id or as a loaded DynamicObject. It
     * returns 0 when the property is null, so a model or dimension that is not set is logged as 0.
     */
    private static long getBaseDataIdCompatible(DynamicObject dyn, String prop) {
        return Objects.isNull(dyn.get(prop)) ? 0L : dyn.get(prop) instanceof Long ? dyn.getLong(prop) : dyn.getDynamicObject(prop).getLong("id");
    }

    /**
     * 根据动作构造对应日志
     *
     * @param newData 新DynamicObject
     * @param type    操作类型
     * @param getOriginDyByIdFunc DynamicObject 获取函数
     */
    public static List<DynamicObject> generateDimMemberModifyLog(DynamicObject newData, DimMemberOperateTypeEnum type, Long userId, Function<Long, DynamicObject> getOriginDyByIdFunc) {
        try {
            List<DynamicObject> logs = new ArrayList<>(10);
            long modelId = getBaseDataIdCompatible(newData, "model");
            long dimId = getBaseDataIdCompatible(newData, "dimension");
            long memberId = newData.getLong("id");
            String memberNumber = newData.getString("number");
            // When no user is passed, a Long creator on the data is used first. Otherwise the user
            // of the current request is used.
            if (userId == null) {
                if (newData.get("creator") instanceof Long) {
                    userId = newData.getLong("creator");
                } else {
                    userId = Long.valueOf(RequestContext.get().getUserId());
                }
            }

            int clientType = 1;
            String clientAddress = "192.168.0.1";
            if (type == DimMemberOperateTypeEnum.NEW || type == DimMemberOperateTypeEnum.NEW_SHARE
                    || type == DimMemberOperateTypeEnum.IMPORT_NEW || type == DimMemberOperateTypeEnum.IMPORT_SHARE_NEW) {
                // A plain NEW is narrowed by the addtext flag: "baritemaddsub" makes it a
                // next-level add, and anything else makes it a same-level add. Because the type is
                // reassigned here, none of the later create checks match it again.
                if (type == DimMemberOperateTypeEnum.NEW) {
                    String actionName = newData.getString("addtext");
                    if ("baritemaddsub".equals(actionName)) {
                        type = DimMemberOperateTypeEnum.NEW_NEXT_LEVEL;
                    } else {
                        type = DimMemberOperateTypeEnum.NEW_SAME_LEVEL;
                    }
                    // New-member rows pass no member id, so memberid is stored as 0.
                    DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, null, memberNumber, newData.getString("name"),
                            type.getValue(), type.getName(), null, null, userId, clientType, clientAddress);
                    logs.add(modifyLog);
                }
                if (type == DimMemberOperateTypeEnum.IMPORT_NEW) {
                    DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, newData.getString("name"),
                            type.getValue(), type.getName(), null, null, userId, clientType, clientAddress);
                    logs.add(modifyLog);
                }
                // The parent path differs between the two share types. NEW_SHARE reads
                // "parent.id", while IMPORT_SHARE_NEW reads "parent" directly.
                if (type == DimMemberOperateTypeEnum.NEW_SHARE) {
                    long parentMemberId = newData.getLong("parent.id");
                    // When a lookup function is given, it replaces the database load. This lets
                    // batch imports resolve parents from data already in memory.
                    DynamicObject parent = Objects.nonNull(getOriginDyByIdFunc) ? getOriginDyByIdFunc.apply(parentMemberId) :
                            BusinessDataServiceHelper.loadSingle(parentMemberId, newData.getDynamicObjectType());
                    String afterContent = String.format(ResManager.loadKDString("%1$s父级节点下的%2$s共享成员", "SaveDimMemberHelper_1", "fi-bcm-business", new Object[0]), parent.getString("number"), memberNumber);
                    DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, newData.getString("name"),
                            type.getValue(), type.getName(), null, afterContent, userId, clientType, clientAddress);
                    logs.add(modifyLog);
                }
                if (type == DimMemberOperateTypeEnum.IMPORT_SHARE_NEW) {
                    long parentMemberId = newData.getLong("parent");
                    DynamicObject parent = Objects.nonNull(getOriginDyByIdFunc) ? getOriginDyByIdFunc.apply(parentMemberId) :
                            BusinessDataServiceHelper.loadSingle(parentMemberId, newData.getDynamicObjectType());
                    String afterContent = String.format(ResManager.loadKDString("%1$s父级节点下的%2$s共享成员", "SaveDimMemberHelper_1", "fi-bcm-business", new Object[0]), parent.getString("number"), memberNumber);
                    DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, newData.getString("name"),
                            type.getValue(), type.getName(), null, afterContent, userId, clientType, clientAddress);
                    logs.add(modifyLog);
                }
            } else if (type == DimMemberOperateTypeEnum.CUT) {
                long parentMemberId = newData.getLong("parent.id");
                DynamicObject parent = Objects.nonNull(getOriginDyByIdFunc) ? getOriginDyByIdFunc.apply(parentMemberId) :
                        BusinessDataServiceHelper.loadSingle(parentMemberId, newData.getDynamicObjectType());
                String before = String.format(ResManager.loadKDString("%1$s 直接下级", "SaveDimMemberHelper_13", "fi-bcm-business", new Object[0]), parent.getString("number"));

                DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, newData.getString("name"),
                        type.getValue(), type.getName(), before, null, userId, clientType, clientAddress);
                logs.add(modifyLog);
            } else if (type == DimMemberOperateTypeEnum.UP || type == DimMemberOperateTypeEnum.DOWN) {
                DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, newData.getString("name"),
                        type.getValue(), type.getName(), null, null, userId, clientType, clientAddress);
                logs.add(modifyLog);
            } else if (type == DimMemberOperateTypeEnum.EDIT || type == DimMemberOperateTypeEnum.IMPORT_EDIT
                    || type == DimMemberOperateTypeEnum.SHARE_EDIT) {
                // Edits compare the incoming data against the stored copy of the same id, or
                // against the copy supplied by the caller's function during batch import. The
                // checks below run in a fixed order, and that order decides the order of the rows.
                DynamicObject oldData = Objects.nonNull(getOriginDyByIdFunc) ? getOriginDyByIdFunc.apply(memberId) :
                        BusinessDataServiceHelper.loadSingle(memberId, newData.getDynamicObjectType());
                // Only the fields listed for this entity type are compared. Entity types not
                // listed get the five common checks only.
                List updateAuth = getUpdateAuth(newData.getDynamicObjectType().getName());
                // Each block below adds a row only when the old and new values differ. The row's
                // operate number and name come from getOperateTypeValue and getOperateTypeName,
                // combining the outer type with the field key.
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_NAME.getValue())) {
                    String name = newData.getString("name");
                    String oldName = oldData.getString("name");
                    if (name != null && !name.equals(oldName)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, newData.getString("name"),
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_NAME.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_NAME.getName()),
                                oldName, name, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                String memberName = newData.getString("name");
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ALIAS.getValue())) {
                    String simpleName = newData.getLocaleString("simplename").getLocaleValue();
                    String oldSimpleName = oldData.getLocaleString("simplename").getLocaleValue();
                    // A null alias is logged as a removal only when an old alias existed. Two null
                    // aliases produce no row.
                    if (simpleName == null) {
                        if (oldSimpleName != null) {
                            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                    DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_ALIAS.getValue()),
                                    DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_ALIAS.getName()),
                                    oldSimpleName, null, userId, clientType, clientAddress);
                            logs.add(modifyLog);
                        }
                    } else {
                        if (!simpleName.equals(oldSimpleName)) {
                            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                    DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_ALIAS.getValue()),
                                    DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_ALIAS.getName()),
                                    oldSimpleName, simpleName, userId, clientType, clientAddress);
                            logs.add(modifyLog);
                        }
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_STORAGE.getValue())) {
                    int storageType = newData.getInt("storagetype");
                    int oldStorageType = oldData.getInt("storagetype");
                    if (storageType != oldStorageType) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_STORAGE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_STORAGE.getName()),
                                StorageTypeEnum.stringToStorageType(String.valueOf(oldStorageType)).getName(), StorageTypeEnum.stringToStorageType(String.valueOf(storageType)).getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_AGG.getValue())) {
                    int aggOprt = newData.getInt("aggoprt");
                    int oldAggOprt = oldData.getInt("aggoprt");
                    if (aggOprt != oldAggOprt) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_AGG.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_AGG.getName()),
                                AggOprtEnum.getAggOprtEnumBySign(String.valueOf(oldAggOprt)).getName(), AggOprtEnum.getAggOprtEnumBySign(String.valueOf(aggOprt)).getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ACCOUNT_TYPE.getValue())) {
                    int accountType = newData.getInt("accounttype");
                    int oldAccountType = oldData.getInt("accounttype");
                    if (accountType != oldAccountType) {
                        AccountTypeEnum accountTypeEnum = AccountTypeEnum.getEnum(String.valueOf(accountType));
                        AccountTypeEnum oldAccountTypeEnum = AccountTypeEnum.getEnum(String.valueOf(oldAccountType));
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_ACCOUNT_TYPE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_ACCOUNT_TYPE.getName()),
                                oldAccountTypeEnum == null ? "" : oldAccountTypeEnum.getName(), accountTypeEnum == null ? "" : accountTypeEnum.getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_BORROWING.getValue())) {
                    int drCrDirect = newData.getInt("drcrdirect");
                    int oldDrCrDirect = oldData.getInt("drcrdirect");
                    if (drCrDirect != oldDrCrDirect) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_BORROWING.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_BORROWING.getName()),
                                DrCRDirectEnum.getDrCRDirectEnum(String.valueOf(oldDrCrDirect)).getName(), DrCRDirectEnum.getDrCRDirectEnum(String.valueOf(drCrDirect)).getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue())) {
                    int dataType = newData.getInt("datatype");
                    int oldDataType = oldData.getInt("datatype");
                    if (dataType != oldDataType) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getName()),
                                DataTypeEnum.getDataTypeEnumByIndex(String.valueOf(oldDataType)).getName(), DataTypeEnum.getDataTypeEnumByIndex(String.valueOf(dataType)).getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_EXCHANGE.getValue())) {
                    int exchange = newData.getInt("exchange");
                    int oldExchange = oldData.getInt("exchange");
                    if (exchange != oldExchange) {
                        // Exchange codes with no matching enum are logged as empty strings.
                        ExchangeEnum oldExchangeEnum = ExchangeEnum.getExchangeEnumByIndex(String.valueOf(oldExchange));
                        ExchangeEnum newExchangeEnum = ExchangeEnum.getExchangeEnumByIndex(String.valueOf(exchange));
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_EXCHANGE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_EXCHANGE.getName()),
                                oldExchangeEnum == null ? "" : oldExchangeEnum.getName(),
                                newExchangeEnum == null ? "" : newExchangeEnum.getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ENTRAYRATE.getValue())) {
                    String entryrate = newData.getString("entryrate");
                    String oldEntryrate = oldData.getString("entryrate");
                    if (!entryrate.equals(oldEntryrate)) {
                        // The entry rate is mapped through the same exchange enum lookup as the
                        // exchange field above.
                        ExchangeEnum oldExchangeEnum = ExchangeEnum.getExchangeEnumByIndex(String.valueOf(oldEntryrate));
                        ExchangeEnum newExchangeEnum = ExchangeEnum.getExchangeEnumByIndex(String.valueOf(entryrate));
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_ENTRAYRATE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_ENTRAYRATE.getName()),
                                oldExchangeEnum == null ? "" : oldExchangeEnum.getName(),
                                newExchangeEnum == null ? "" : newExchangeEnum.getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getValue())) {
                    boolean isParticipMerge = newData.getBoolean("isparticipmerge");
                    boolean oldIsParticipMerge = oldData.getBoolean("isparticipmerge");
                    if (isParticipMerge != oldIsParticipMerge) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getName()),
                                getIfNameByValue(oldIsParticipMerge), getIfNameByValue(isParticipMerge), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue())) {
                    boolean isParticipMerge = newData.getBoolean("ismerge");
                    boolean oldIsParticipMerge = oldData.getBoolean("ismerge");
                    if (isParticipMerge != oldIsParticipMerge) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getName()),
                                getIfNameByValue(oldIsParticipMerge), getIfNameByValue(isParticipMerge), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_OFFSET.getValue())) {
                    boolean isAccountOffset = newData.getBoolean("isaccountoffset");
                    // During import the offset flag is read from the accountpart sub-object;
                    // otherwise it is read from the top-level field. The old value is always read
                    // from accountpart, and a missing accountpart counts as false.
                    if (type == DimMemberOperateTypeEnum.IMPORT_EDIT) {
                        isAccountOffset = newData.getDynamicObject("accountpart") != null && newData.getDynamicObject("accountpart").getBoolean("isaccountoffset");
                    }

                    boolean oldIsAccountOffset = oldData.getDynamicObject("accountpart") != null && oldData.getDynamicObject("accountpart").getBoolean("isaccountoffset");
                    if (isAccountOffset != oldIsAccountOffset) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_IF_OFFSET.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_IF_OFFSET.getName()),
                                getIfNameByValue(oldIsAccountOffset), getIfNameByValue(isAccountOffset), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_LOSS_CARRY.getValue())) {
                    boolean isLossCarry = newData.getBoolean("islosscarry");
                    boolean oldIsLossCarry = oldData.getBoolean("islosscarry");
                    if (isLossCarry != oldIsLossCarry) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_IF_LOSS_CARRY.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_IF_LOSS_CARRY.getName()),
                                getIfNameByValue(oldIsLossCarry), getIfNameByValue(isLossCarry), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_BEGIN_DATE.getValue())) {
                    int effmonth = newData.getInt("effmonth");
                    int oldIsEffmonth = oldData.getInt("effmonth");
                    int effday = newData.getInt("effday");
                    int oldIsEffday = oldData.getInt("effday");
                    // A change to either the month or the day produces one row, formatted as month
                    // and day, for example "3月15日".
                    if (effmonth != oldIsEffmonth || effday != oldIsEffday) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_BEGIN_DATE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_BEGIN_DATE.getName()),
                                String.format(ResManager.loadKDString("%1$s月%2$s日", "SaveDimMemberHelper_3", "fi-bcm-business", new Object[0]), oldIsEffmonth, oldIsEffday), String.format(ResManager.loadKDString("%1$s月%2$s日", "SaveDimMemberHelper_3", "fi-bcm-business", new Object[0]), effmonth, effday), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_END_DATE.getValue())) {
                    // Same check as the begin date, using the expiry month and day.
                    int effmonth = newData.getInt("expmonth");
                    int oldIsEffmonth = oldData.getInt("expmonth");
                    int effday = newData.getInt("expday");
                    int oldIsEffday = oldData.getInt("expday");
                    if (effmonth != oldIsEffmonth || effday != oldIsEffday) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_END_DATE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_END_DATE.getName()),
                                String.format(ResManager.loadKDString("%1$s月%2$s日", "SaveDimMemberHelper_3", "fi-bcm-business", new Object[0]), oldIsEffmonth, oldIsEffday), String.format(ResManager.loadKDString("%1$s月%2$s日", "SaveDimMemberHelper_3", "fi-bcm-business", new Object[0]), effmonth, effday), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DATA_COLLECT.getValue())) {
                    boolean isParticipMerge = newData.getBoolean("isdatacollect");
                    boolean oldIsParticipMerge = oldData.getBoolean("isdatacollect");
                    if (isParticipMerge != oldIsParticipMerge) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_DATA_COLLECT.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_DATA_COLLECT.getName()),
                                getIfNameByValue(oldIsParticipMerge), getIfNameByValue(isParticipMerge), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_CALCULATE.getValue())) {
                    boolean isCalType = newData.getBoolean("iscaltype");
                    boolean oldIsCalType = oldData.getBoolean("iscaltype");
                    if (isCalType != oldIsCalType) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_IF_CALCULATE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_IF_CALCULATE.getName()),
                                getIfNameByValue(oldIsCalType), getIfNameByValue(isCalType), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getValue())) {
                    String orgcodeNew = newData.getString("orgcode");
                    String orgcodeold = oldData.getString("orgcode");
                    if (!orgcodeNew.equals(orgcodeold)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getName()),
                                orgcodeold, orgcodeNew, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_INDEPENDENT_CORPORATION.getValue())) {
                    boolean isCalType = newData.getBoolean("isindependentorg");
                    boolean oldIsCalType = oldData.getBoolean("isindependentorg");
                    if (isCalType != oldIsCalType) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_INDEPENDENT_CORPORATION.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_INDEPENDENT_CORPORATION.getName()),
                                getIfNameByValue(oldIsCalType), getIfNameByValue(isCalType), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_HOLDING_ORGANIZATION.getValue())) {
                    String orgNameNew = newData.getString("ctrlorg.name") == null ? "" : newData.getString("ctrlorg.name");
                    String orgNameOld = oldData.getString("ctrlorg.name") == null ? "" : oldData.getString("ctrlorg.name");
                    if (!orgNameNew.equals(orgNameOld)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_HOLDING_ORGANIZATION.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_HOLDING_ORGANIZATION.getName()),
                                orgNameOld, orgNameNew, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_INTERNAL_CONTACT_ORGANIZATION.getValue())) {
                    boolean isinnerorg = newData.getBoolean("isinnerorg");
                    boolean oldIsinnerorg = oldData.getBoolean("isinnerorg");
                    if (isinnerorg != oldIsinnerorg) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_INTERNAL_CONTACT_ORGANIZATION.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_INTERNAL_CONTACT_ORGANIZATION.getName()),
                                getIfNameByValue(oldIsinnerorg), getIfNameByValue(isinnerorg), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                // This check runs only when the new data carries an entitypart. The old flag is
                // loaded fresh by the stored entitypart id.
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_EXTERNAL_CONTACT_ORGANIZATION.getValue()) && newData.getDynamicObject("entitypart") != null) {
                    boolean isouterorg = newData.getDynamicObject("entitypart").getBoolean("isouterorg");
                    DynamicObject outerorg = BusinessDataServiceHelper.loadSingle("bcm_entitymemberpart", "id,isouterorg", new QFilter("id", "=", oldData.getLong("entitypart.id")).toArray());
                    boolean oldIsouterorg = outerorg.getBoolean("isouterorg");
                    if (isouterorg != oldIsouterorg) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_EXTERNAL_CONTACT_ORGANIZATION.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_EXTERNAL_CONTACT_ORGANIZATION.getName()),
                                getIfNameByValue(oldIsouterorg), getIfNameByValue(isouterorg), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getValue())) {
                    String description = newData.getLocaleString("description").getLocaleValue();
                    String oldDescription = oldData.getLocaleString("description").getLocaleValue();
                    if (description == null) {
                        if (oldDescription != null) {
                            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                    DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getValue()),
                                    DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getName()),
                                    oldDescription, null, userId, clientType, clientAddress);
                            logs.add(modifyLog);
                        }
                    } else {
                        if (!description.equals(oldDescription)) {
                            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                    DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getValue()),
                                    DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getName()),
                                    oldDescription, description, userId, clientType, clientAddress);
                            logs.add(modifyLog);
                        }
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DIM_GROUP_SETTING.getValue())) {
                    DynamicObjectCollection dimGroup = newData.getDynamicObjectCollection("dm_entry");
                    DynamicObjectCollection oldDimGroup = oldData.getDynamicObjectCollection("dm_entry");
                    // Rows are compared by position up to the longer of the two lists. A position
                    // present on one side only compares against "", so an added or removed row
                    // logs one side empty. The dimension name is taken from the new row when it
                    // exists.
                    int size = Math.max(dimGroup.size(), oldDimGroup.size());
                    for (int i = 0; i < size; i++) {
                        String valStr = "";
                        String oldValStr = "";
                        String dimName = "";
                        if (i < oldDimGroup.size()) {
                            DynamicObject oldCustomDimDy = oldDimGroup.get(i);
                            oldValStr = oldCustomDimDy.getString("dm_val");
                            dimName = oldCustomDimDy.getString("dm_dim.name");
                            oldValStr = getRealDmVal(oldValStr);
                        }
                        if (i < dimGroup.size()) {
                            DynamicObject customDimDy = dimGroup.get(i);
                            valStr = customDimDy.getString("dm_val");
                            dimName = customDimDy.getString("dm_dim.name");
                            valStr = getRealDmVal(valStr);
                        }
                        if (!valStr.equals(oldValStr)) {
                            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                    DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_DIM_GROUP_SETTING.getValue()),
                                    DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_DIM_GROUP_SETTING.getName() + "-" + dimName),
                                    oldValStr, valStr, userId, clientType, clientAddress);
                            logs.add(modifyLog);
                        }
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CUSTOM_PROPERTY.getValue())) {
                    StringBuilder beforeContent = new StringBuilder();
                    StringBuilder afterContent = new StringBuilder();
                    // Custom properties use the ten fixed slots dpropertyid1 to dpropertyid10.
                    // Import data holds raw ids, which are resolved to names with one query per
                    // slot; other data holds loaded objects. Names are joined in slot order, so
                    // moving a value to another slot also counts as a change.
                    for (int i = 1; i <= 10; i++) {
                        if (type == DimMemberOperateTypeEnum.IMPORT_EDIT) {
                            long id = newData.getLong("dpropertyid" + i);
                            QFilter qcf = new QFilter("id", "=", id);
                            DynamicObject data = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "name", new QFilter[]{qcf});
                            if (null != data) {
                                afterContent.append(data.getString("name"));
                                afterContent.append(",");
                            }
                        } else {
                            DynamicObject customProperty = newData.getDynamicObject("dpropertyid" + i);
                            if (null != customProperty) {
                                afterContent.append(customProperty.getString("name"));
                                afterContent.append(",");
                            }
                        }
                        DynamicObject oldCustomProperty = oldData.getDynamicObject("dpropertyid" + i);
                        if (null != oldCustomProperty) {
                            beforeContent.append(oldCustomProperty.getString("name"));
                            beforeContent.append(",");
                        }
                    }
                    StringBuilder before = new StringBuilder();
                    StringBuilder after = new StringBuilder();
                    // Drops the trailing comma, for example "A,B," becomes "A,B".
                    if (beforeContent.length() > 0) {
                        before = new StringBuilder(beforeContent.substring(0, beforeContent.length() - 1));
                    }
                    if (afterContent.length() > 0) {
                        after = new StringBuilder(afterContent.substring(0, afterContent.length() - 1));
                    }
                    if (!before.toString().equals(after.toString())) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_CUSTOM_PROPERTY.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_CUSTOM_PROPERTY.getName()),
                                before.toString(), after.toString(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE.getValue())) {
                    // The effective and expiry date check runs for every entity type that has this
                    // key. The change-type check is skipped for the account tree.
                    addBizChangeLog(newData, type, userId, logs, modelId, dimId, memberId, memberNumber, clientType, clientAddress, oldData, memberName, DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE,
                            "bizchangerds", "bizeffdate", "bizexpdate");
                    if (!newData.getDynamicObjectType().getName().equals("bcm_accountmembertree")) {
                        addBizChangeLog(newData, type, userId, logs, modelId, dimId, memberId, memberNumber, clientType, clientAddress, oldData, memberName, DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE,
                                "bizchangerds", "changetype");
                    }
                }
                // 名称
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue())) {
                    addBizChangeLog(newData, type, userId, logs, modelId, dimId, memberId, memberNumber, clientType, clientAddress, oldData, memberName, DimMemberOperateTypeEnum.EDIT_NAME_CHANGE,
                            "namechangerds", "nameeffdate", "nameexpdate");
                    // The old name records are read straight from the database by the stored
                    // member id. The locale is fixed to zh_CN, and the rows are paired with the
                    // new records by position.
                    DynamicObjectCollection bizChangeRecords = newData.getDynamicObjectCollection("namechangerds");
                    String sql = "SELECT l.Fname,n.fsimplename FROM t_bcm_entitynamerecord n LEFT JOIN t_bcm_entitynamerecord_l l on n.fentityid=l.fentityid  and l.FLocaleID = 'zh_CN'  WHERE fid = (" + oldData.getLong("id") + ")";
                    DataSet dataSet = DB.queryDataSet("t_bcm_structofaccount_dm", BCMConstant.DBROUTE, sql);
                    List<String> nameList = new ArrayList<>();
                    List<String> implenameList = new ArrayList<>();
                    for (Row ds : dataSet) {
                        String name = ds.getString("Fname");
                        nameList.add(name);
                        String implename = ds.getString("fsimplename");
                        implenameList.add(implename);
                    }
                    dataSet.close();
                    if (bizChangeRecords.size() > 0) {
                        for (int i = 0; i < bizChangeRecords.size(); i++) {
                            // Positions that exist in both lists compare the name and the short
                            // name. Positions beyond the old list log the new name against "", and
                            // log the short name only when it is not empty.
                            if (i < nameList.size()) {
                                String name = bizChangeRecords.get(i).getString("namerds");
                                String oldname = nameList.get(i);
                                if (!name.equals(oldname)) {
                                    DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                            DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue()),
                                            DimMemberOperateTypeEnum.getOperateTypeName(type, String.format(ResManager.loadKDString("%s-名称", "SaveDimMemberHelper_4", "fi-bcm-business", new Object[0]), DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getName())),
                                            oldname, name, userId, clientType, clientAddress);
                                    logs.add(modifyLog);
                                }
                                String simplenamerds = bizChangeRecords.get(i).getString("simplenamerds");
                                String oldsimplenamerds = implenameList.get(i);
                                if (!simplenamerds.equals(oldsimplenamerds)) {
                                    DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                            DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue()),
                                            DimMemberOperateTypeEnum.getOperateTypeName(type, String.format(ResManager.loadKDString("%s-简称", "SaveDimMemberHelper_5", "fi-bcm-business", new Object[0]), DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getName())),
                                            oldsimplenamerds, simplenamerds, userId, clientType, clientAddress);
                                    logs.add(modifyLog);
                                }
                            } else {
                                String name = bizChangeRecords.get(i).getString("namerds");
                                DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                        DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue()),
                                        DimMemberOperateTypeEnum.getOperateTypeName(type, String.format(ResManager.loadKDString("%s-名称", "SaveDimMemberHelper_4", "fi-bcm-business", new Object[0]), DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getName())),
                                        "", name, userId, clientType, clientAddress);
                                String simplenamerds = bizChangeRecords.get(i).getString("simplenamerds");
                                DynamicObject modifyLog1 = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                        DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue()),
                                        DimMemberOperateTypeEnum.getOperateTypeName(type, String.format(ResManager.loadKDString("%s-简称", "SaveDimMemberHelper_5", "fi-bcm-business", new Object[0]), DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getName())),
                                        "", simplenamerds, userId, clientType, clientAddress);
                                // The short-name row is added before the name row when both are
                                // added.
                                if (!"".equals(simplenamerds)) {
                                    logs.add(modifyLog1);
                                }
                                logs.add(modifyLog);
                            }

                        }

                    }

                }
                // 币种
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CURRENCY_CHANGE.getValue())) {
                    addBizChangeLog(newData, type, userId, logs, modelId, dimId, memberId, memberNumber, clientType, clientAddress, oldData, memberName, DimMemberOperateTypeEnum.EDIT_CURRENCY_CHANGE,
                            "currencychangerds", "currencyeffdate", "currencyexpdate");
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_MEMBER_PERMISSION.getValue())) {
                    // Member permissions are not compared during import.
                    if (type != DimMemberOperateTypeEnum.IMPORT_EDIT) {
                        DynamicObjectCollection disEntryList = newData.getDynamicObjectCollection("disentry");
                        QFilter filter = new QFilter("member", "=", memberId);
                        // Stored permissions are read ordered by id, so the before text follows
                        // insertion order.
                        DynamicObjectCollection oldDisEntryList = QueryServiceHelper.query("bcm_memberperm", "username,permission", new QFilter[]{filter}, "id");
                        Set<String> oldDisEntryNumberSet = new HashSet<>(16);
                        StringBuilder before = new StringBuilder();
                        StringBuilder after = new StringBuilder();
                        for (DynamicObject dynamicObject : oldDisEntryList) {
                            // Each user name and permission number goes into the set as one pair,
                            // and the check below looks for that pair.
                            oldDisEntryNumberSet.add(dynamicObject.getString("username") + "\u0000" + dynamicObject.getString("permission"));
                            String permissionName = mappingPermissionFromNumber2Name(dynamicObject.getString("permission"));
                            before.append(dynamicObject.getString("username")).append(",");
                            before.append(permissionName).append(",");
                        }
                        boolean editFlag = false;
                        // Only new permission rows whose range equals RangeEnum.VALUE_10 take part
                        // in the comparison.
                        List<DynamicObject> dis = disEntryList.stream().filter(d -> RangeEnum.VALUE_10.getValue() == d.getInt("range")).collect(Collectors.toList());
                        for (DynamicObject dynamicObject : dis) {
                            String userName = dynamicObject.getString("users.name");
                            String permissionName = mappingPermissionFromNumber2Name(dynamicObject.getString("permission"));
                            after.append(userName).append(",");
                            after.append(permissionName).append(",");
                            if (!oldDisEntryNumberSet.contains(userName + "\u0000" + dynamicObject.getString("permission"))) {
                                editFlag = true;
                            }
                        }
                        // A different row count also marks the permissions as changed, even when
                        // every new pair matched.
                        if (oldDisEntryList.size() != dis.size()) {
                            editFlag = true;
                        }
                        if (editFlag) {
                            String beforeContent = null;
                            String afterContent = null;
                            // Trims from the last comma. An empty builder leaves the content null
                            // rather than "".
                            if (before.length() > 1) {
                                beforeContent = before.substring(0, before.lastIndexOf(","));
                            }
                            if (after.length() > 1) {
                                afterContent = after.substring(0, after.lastIndexOf(","));
                            }
                            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                    DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_MEMBER_PERMISSION.getValue()),
                                    DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_MEMBER_PERMISSION.getName()),
                                    beforeContent, afterContent, userId, clientType, clientAddress);
                            logs.add(modifyLog);
                        }
                    }


                }

                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue())) {
                    DynamicObject datasource = newData.getDynamicObject("permclass");
                    // The authority class is compared only when the new data carries one. Clearing
                    // it therefore produces no row.
                    if (Objects.nonNull(datasource)) {
                        DynamicObject oldDatasource = PermClassEntityHelper.getBasePermissionClassEntity(oldData.getDataEntityType().getName(), oldData.getLong("id"), oldData.getLong("model.id"));
                        StringBuilder old = new StringBuilder();
                        StringBuilder addNew = new StringBuilder();
                        if (null != datasource) {
                            String permissionName = datasource.getString("number");
                            addNew.append(permissionName);
                        }
                        if (null != oldDatasource) {
                            String permissionName = oldDatasource.getString("permclass.number");
                            old.append(permissionName);
                        }
                        if (!old.toString().equals(addNew.toString())) {
                            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                    DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue()),
                                    DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getName()),
                                    old.toString(), addNew.toString(), userId, clientType, clientAddress);
                            logs.add(modifyLog);
                        }
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CURRENCY_ACCURACY.getValue())) {
                    String datasource = newData.getString("scaletext");
                    // The old scale text is rebuilt from stored data in the same "name:scale" list
                    // form that scaletext is compared against.
                    String oldDatasource = getCurrencyInfo(oldData.getLong("model.id"), oldData.getLong("id"));
                    if (!datasource.equals(oldDatasource)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_CURRENCY_ACCURACY.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_CURRENCY_ACCURACY.getName()),
                                oldDatasource, datasource, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }

                //账户精度
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ACCOUNT_SCALE.getValue())) {

                    // A missing new scale counts as "", and a missing stored scale also gives "",
                    // so two missing values produce no row.
                    String newScale = newData.getString("accountscale");
                    if (newScale == null) {
                        newScale = "";
                    }
                    Set<String> numberList = new HashSet<>();
                    String number = newData.getString("number");
                    numberList.add(number);
                    Map<String, Integer> scaleMap = CurrencyScaleHandler.getAccountScale(modelId, numberList);
                    String oldScale = "";
                    if (scaleMap.get(number) != null) {
                        oldScale = String.valueOf(scaleMap.get(number));
                    }
                    if (!newScale.equals(oldScale)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_ACCOUNT_SCALE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_ACCOUNT_SCALE.getName()),
                                oldScale, newScale, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }


                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ENUM.getValue())) {
                    int position = newData.getInt("value");
                    String oldDatasource = oldData.getString("enumitem.name") == null ? "" : oldData.getString("enumitem.name");
                    String datasource = "";
                    // A value of 0 means no enum item. Any other value is a 1-based position into
                    // the enum items of this model's scenario dimension; for example, value 3
                    // picks the third item returned.
                    if (position != 0) {
                        QFilter qf = new QFilter("model", "=", oldData.getLong("model.id"));
                        qf.and(new QFilter("number", "=", DimTypesEnum.SCENARIO.getNumber()));
                        QFilter[] fil = {qf};
                        DynamicObject data = QueryServiceHelper.queryOne("bcm_dimension", "id", fil);
                        QFilter filter1 = new QFilter("dimension", "=", data.getLong("id"));
                        QFilter[] filters = {filter1};
                        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
                        position--;
                        datasource = dcs.get(position).getString("name");
                    }


                    if (!datasource.equals(oldDatasource)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_ENUM.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_ENUM.getName()),
                                oldDatasource, datasource, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }

                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DATA_FROM.getValue())) {
                    String datasource = newData.getString("datafrom");
                    String datasourceOld = oldData.getString("datafrom");
                    if (!datasource.equals(datasourceOld)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_DATA_FROM.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_DATA_FROM.getName()),
                                DataFromEnum.getEnumByValue(datasourceOld).getName(), DataFromEnum.getEnumByValue(datasource).getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_DATA_SOURCE.getValue())) {
                    String datasource = newData.getString("datasource");
                    String oldDatasource = oldData.getString("datasource");
                    if (!datasource.equals(oldDatasource)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_DATA_SOURCE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_DATA_SOURCE.getName()),
                                DataSourceEnum.getDataSourceEnumByIndex(oldDatasource).getName(), DataSourceEnum.getDataSourceEnumByIndex(datasource).getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CHANGE_METHOD.getValue())) {
                    String datasource = newData.getString("changeway");
                    String oldDatasource = oldData.getString("changeway");
                    if (!datasource.equals(oldDatasource)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_CHANGE_METHOD.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_CHANGE_METHOD.getName()),
                                ChangewayEnum.getChangewayEnumByIndex(oldDatasource).getName(), ChangewayEnum.getChangewayEnumByIndex(datasource).getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_CHANGE_TYPE.getValue())) {
                    String datasource = newData.getString("dchangetype");
                    String oldDatasource = oldData.getString("dchangetype");
                    if (!datasource.equals(oldDatasource)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_CHANGE_TYPE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_CHANGE_TYPE.getName()),
                                DChangeTypeEnum.valueof(oldDatasource).getName(), DChangeTypeEnum.valueof(datasource).getName(), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_IF_YEARENDOFF.getValue())) {
                    Boolean datasource = newData.getBoolean("isyearendchargeagaint");
                    Boolean oldDatasource = oldData.getBoolean("isyearendchargeagaint");
                    if (!datasource.equals(oldDatasource)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_IF_YEARENDOFF.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_IF_YEARENDOFF.getName()),
                                getIfNameByValue(oldDatasource), getIfNameByValue(datasource), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_EXCHANGE_RATE.getValue())) {
                    Boolean datasource = newData.getBoolean("isexchange");
                    Boolean oldDatasource = oldData.getBoolean("isexchange");
                    if (!datasource.equals(oldDatasource)) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_EXCHANGE_RATE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_EXCHANGE_RATE.getName()),
                                getIfNameByValue(oldDatasource), getIfNameByValue(datasource), userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_APPLICABLE_PERIOD.getValue())) {
                    DynamicObjectCollection datasource = newData.getDynamicObjectCollection("sceneperiod");
                    DynamicObjectCollection oldDatasource = oldData.getDynamicObjectCollection("sceneperiod");
                    StringBuilder old = new StringBuilder();
                    StringBuilder addNew = new StringBuilder();
                    if (null != datasource && datasource.size() > 0) {
                        for (DynamicObject object : datasource) {
                            addNew.append(object.get("fbasedataid.name"));
                            addNew.append(",");
                        }
                    }
                    if (null != oldDatasource && oldDatasource.size() > 0) {
                        for (DynamicObject object : oldDatasource) {
                            old.append(object.get("fbasedataid.name"));
                            old.append(",");
                        }
                    }
                    if (!old.toString().equals(addNew.toString())) {
                        String beforeContent = null;
                        if (old.length() > 1) {
                            beforeContent = old.substring(0, old.lastIndexOf(","));
                        }
                        String afterContent = null;
                        if (addNew.length() > 1) {
                            afterContent = addNew.substring(0, addNew.lastIndexOf(","));
                        }
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_APPLICABLE_PERIOD.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_APPLICABLE_PERIOD.getName()),
                                beforeContent, afterContent, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }

                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue())) {
                    String shielddim = newData.getString("shielddim");
                    if (null == shielddim) {
                        shielddim = "";
                    }
                    // The stored shield rule is rebuilt for this dimension and member; null on
                    // either side counts as "".
                    String oldshielddim = ShieldRuleBulider.getRuleStrByMem(dimId, oldData.get("id"));
                    if (null == oldshielddim) {
                        oldshielddim = "";
                    }

                    if (!shielddim.equals(oldshielddim)) {
                        List<ComboItem> items = new ShieldRuleBulider(modelId).getComboItem(dimId);
                        // Both lists are split on commas, cleared of blank entries and sorted, so
                        // reordering alone changes nothing. Each value is then replaced by its
                        // combo caption. Values with no matching caption are dropped from the
                        // text.
                        List<String> splitNew = Arrays.asList(shielddim.split(","));
                        List<String> splitOld = Arrays.asList(oldshielddim.split(","));
                        List<String> newList = new ArrayList<>(10);
                        List<String> oldList = new ArrayList<>(10);
                        for (String element : splitNew) {
                            if ("".equals(element)) {
                                continue;
                            }
                            newList.add(element);
                        }
                        Collections.sort(newList);
                        for (String value : splitOld) {
                            if ("".equals(value)) {
                                continue;
                            }
                            oldList.add(value);
                        }
                        Collections.sort(oldList);
                        StringBuilder newString = new StringBuilder();
                        if (null != splitNew) {
                            for (int i = 0; i < newList.size(); i++) {
                                for (int j = 0; j < items.size(); j++) {
                                    String split = newList.get(i);
                                    if (split.equals(items.get(j).getValue())) {
                                        newString.append(items.get(j).getCaption()).append(",");
                                    }
                                }
                            }
                        }
                        StringBuilder oldString = new StringBuilder();
                        // Old values are turned into captions only when the old storage type is
                        // not the label type. For a label member the before text stays empty.
                        if (null != splitOld && oldData.getInt("storagetype") != Integer.parseInt(StorageTypeEnum.LABEL.getOIndex())) {
                            for (String s : oldList) {
                                for (ComboItem item : items) {
                                    String split = s;
                                    if (!split.equals("") && split.equals(item.getValue())) {
                                        oldString.append(item.getCaption()).append(",");
                                    }
                                }
                            }
                        }
                        if (!oldString.toString().equals(newString.toString())) {
                            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                    DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()),
                                    DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getName()),
                                    oldString.length() == 0 ? "" : oldString.substring(0, oldString.length() - 1), newString.length() == 0 ? "" : newString.substring(0, newString.length() - 1), userId, clientType, clientAddress);
                            logs.add(modifyLog);
                        }
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_ENTITY_ACCOUNTTYPE.getValue())) {
                    String newVal = newData.getString("accounttype.name");
                    DynamicObject entitypart = BusinessDataServiceHelper.loadSingle("bcm_entitymemberpart", "id,accounttype", new QFilter("id", "=", oldData.getLong("entitypart.id")).toArray());
                    String oldVal = entitypart == null ? "" : entitypart.getString("accounttype.name");
                    // The entity account type is compared with trimmed values, with null counting
                    // as "". No row is written during import.
                    if (type != DimMemberOperateTypeEnum.IMPORT_EDIT && !trimToEmpty(newVal).equals(trimToEmpty(oldVal))) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_ENTITY_ACCOUNTTYPE.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_ENTITY_ACCOUNTTYPE.getName()),
                                oldVal, newVal, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_PERIOD_LASTPERIOD.getValue())) {
                    String newVal = newData.getString("lastperiod");
                    String oldVal = oldData.getString("lastperiod");
                    // Null and blank values are treated alike, so null against "  " produces no
                    // row.
                    if (!trimToEmpty(newVal).equals(trimToEmpty(oldVal))) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_PERIOD_LASTPERIOD.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_PERIOD_LASTPERIOD.getName()),
                                oldVal, newVal, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
                if (updateAuth.contains(DimMemberOperateTypeEnum.EDIT_PERIOD_USEYEAR.getValue())) {
                    String newVal = newData.getString("useyear");
                    String oldVal = oldData.getString("useyear");
                    if (!trimToEmpty(newVal).equals(trimToEmpty(oldVal))) {
                        DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                                DimMemberOperateTypeEnum.getOperateTypeValue(type, DimMemberOperateTypeEnum.EDIT_PERIOD_USEYEAR.getValue()),
                                DimMemberOperateTypeEnum.getOperateTypeName(type, DimMemberOperateTypeEnum.EDIT_PERIOD_USEYEAR.getName()),
                                oldVal, newVal, userId, clientType, clientAddress);
                        logs.add(modifyLog);
                    }
                }
            }
            return logs;
        } catch (Exception e) {
            log.error("generate_log:" + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds one delete row per member that still loads by id. Ids that no longer exist are
     * skipped silently. Share members are logged as DELETE_SHARE, others as DELETE, and the login
     * IP is recorded as the client address.
     */
    public static List<DynamicObject> generateDimMemberDeleteLog(String entityId, Set<String> deleteIdSet, long userId) {
        List<DynamicObject> logs = new ArrayList<>(10);
        QFilter qFilter = new QFilter("id", "in", LongUtil.toLongList(deleteIdSet));
        DynamicObject[] deleteArray = BusinessDataServiceHelper.load(entityId, "id,name,number,model,dimension,storagetype", new QFilter[]{qFilter});
        int clientType = 1;
        String clientAddress = RequestContext.get().getLoginIP();
        for (DynamicObject dy : deleteArray) {
            long modelId = dy.getLong("model.id");
            long dimId = dy.getLong("dimension.id");
            long memberId = dy.getLong("id");
            String memberNumber = dy.getString("number");
            String memberName = dy.getString("name");
            String storageType = dy.getString("storagetype");
            DimMemberOperateTypeEnum type;
            if (StorageTypeEnum.isShare(storageType)) {
                type = DimMemberOperateTypeEnum.DELETE_SHARE;
            } else {
                type = DimMemberOperateTypeEnum.DELETE;
            }
            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                    type.getValue(), type.getName(), null, null, userId, clientType, clientAddress);
            logs.add(modifyLog);
        }
        return logs;
    }


    /**
     * Each member id must have an entry in nameMap holding "before_after". The text is split on
     * "_", with the first part logged as before and the second as after.
     */
    public static List<DynamicObject> generateDimIntroduceSynchroLog(String entityId, Set<Long> updateList, Map<Long, String> nameMap, long userId) {
        List<DynamicObject> logs = new ArrayList<>(10);
        QFilter qFilter = new QFilter("id", "in", updateList);
        DynamicObject[] changeArray = BusinessDataServiceHelper.load(entityId, "id,name,number,model,dimension", new QFilter[]{qFilter});
        int clientType = 1;
        String clientAddress = RequestContext.get().getLoginIP();
        for (DynamicObject dy : changeArray) {
            long modelId = dy.getLong("model.id");
            long dimId = dy.getLong("dimension.id");
            long memberId = dy.getLong("id");
            String memberNumber = dy.getString("number");
            String memberName = dy.getString("name");
            String[] names = nameMap.get(memberId).split("_");
            DimMemberOperateTypeEnum type = DimMemberOperateTypeEnum.INTRODUCE_SYNCHRO;
            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                    type.getValue(), type.getName(), names[0], names[1], userId, clientType, clientAddress);
            logs.add(modifyLog);
        }
        return logs;
    }

    /**
     * Compares only the last record of each change-record collection on the given property. An
     * empty collection counts as "", and the values are logged as enum texts resolved for the
     * model.
     */
    private static void addBizChangeLog(DynamicObject newData, DimMemberOperateTypeEnum type, Long userId, List<DynamicObject> logs, long modelId, long dimId, long memberId, String memberNumber, int clientType,
                                        String clientAddress, DynamicObject oldData, String memberName, DimMemberOperateTypeEnum typeKey, String property, String changetype) {
        DynamicObjectCollection bizChangeRecords = newData.getDynamicObjectCollection(property);
        DynamicObjectCollection oldBizChangeRecords = oldData.getDynamicObjectCollection(property);

        StringBuilder beforechangetype = new StringBuilder();
        StringBuilder afterchangetype = new StringBuilder();
        // The last entry is treated as the current change record.
        if (bizChangeRecords.size() > 0) {
            int index = bizChangeRecords.size() - 1;
            String value = bizChangeRecords.get(index).getString(changetype);
            afterchangetype = new StringBuilder(value);
        }
        if (oldBizChangeRecords.size() > 0) {
            int index = oldBizChangeRecords.size() - 1;
            String value = oldBizChangeRecords.get(index).getString(changetype);
            beforechangetype = new StringBuilder(value);
        }
        if (!afterchangetype.toString().equals(beforechangetype.toString())) {
            DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                    DimMemberOperateTypeEnum.getOperateTypeValue(type, typeKey.getValue()),
                    DimMemberOperateTypeEnum.getOperateTypeName(type, String.format(ResManager.loadKDString("%s变更类型", "SaveDimMemberHelper_14", "fi-bcm-business", new Object[0]), typeKey.getName())),
                    OrgServiceHelper.getEnumTextByValue(beforechangetype.toString(), modelId), OrgServiceHelper.getEnumTextByValue(afterchangetype.toString(), modelId), userId, clientType, clientAddress);
            logs.add(modifyLog);
        }
    }

    /**
     * Compares the last change record's dates in yyyy/MM/dd form. When the new last record has no
     * expiry date, the effective dates are compared; otherwise the expiry dates are compared.
     * Either way the row is labelled as the effective date.
     */
    private static void addBizChangeLog(DynamicObject newData, DimMemberOperateTypeEnum type, Long userId, List<DynamicObject> logs, long modelId, long dimId, long memberId, String memberNumber, int clientType, String clientAddress,
                                        DynamicObject oldData, String memberName, DimMemberOperateTypeEnum typeKey, String property, String ffDate, String expDate) {
        DynamicObjectCollection bizChangeRecords = newData.getDynamicObjectCollection(property);
        DynamicObjectCollection oldBizChangeRecords = oldData.getDynamicObjectCollection(property);
        String pattern = "yyyy/MM/dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        StringBuilder beforeBizeffdate = new StringBuilder();
        StringBuilder beforeBizexpdate = new StringBuilder();
        StringBuilder afterBizeffdate = new StringBuilder();
        StringBuilder afterBizexpdate = new StringBuilder();
        if (bizChangeRecords.size() > 0) {
            int index = bizChangeRecords.size() - 1;
            // The effective date of the last record is formatted with no null check, unlike the
            // expiry date below.
            Date afterbizeffdate = bizChangeRecords.get(index).getDate(ffDate);
            afterBizeffdate = new StringBuilder(simpleDateFormat.format(afterbizeffdate));
            Date afterbizexpdate = bizChangeRecords.get(index).getDate(expDate);
            if (afterbizexpdate != null) {
                afterBizexpdate = new StringBuilder(simpleDateFormat.format(afterbizexpdate));

            }
        }
        if (oldBizChangeRecords.size() > 0) {
            int index = oldBizChangeRecords.size() - 1;
            Date beforebizeffdate = oldBizChangeRecords.get(index).getDate(ffDate);
            beforeBizeffdate = new StringBuilder(simpleDateFormat.format(beforebizeffdate));
            Date beforebbizexpdate = oldBizChangeRecords.get(index).getDate(expDate);
            if (beforebbizexpdate != null) {
                beforeBizexpdate = new StringBuilder(simpleDateFormat.format(beforebbizexpdate));

            }
        }
        if (StringUtils.isEmpty(afterBizexpdate.toString())) {
            if (!beforeBizeffdate.toString().equals(afterBizeffdate.toString())) {
                DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                        DimMemberOperateTypeEnum.getOperateTypeValue(type, typeKey.getValue()),
                        DimMemberOperateTypeEnum.getOperateTypeName(type, String.format(ResManager.loadKDString("%s-生效日期", "SaveDimMemberHelper_6", "fi-bcm-business", new Object[0]), typeKey.getName())),
                        beforeBizeffdate.toString(), afterBizeffdate.toString(), userId, clientType, clientAddress);
                logs.add(modifyLog);
            }
        } else {
            if (!beforeBizexpdate.toString().equals(afterBizexpdate.toString())) {
                DynamicObject modifyLog = newMemberModifyLog(modelId, dimId, memberId, memberNumber, memberName,
                        DimMemberOperateTypeEnum.getOperateTypeValue(type, typeKey.getValue()),
                        DimMemberOperateTypeEnum.getOperateTypeName(type, String.format(ResManager.loadKDString("%s-生效日期", "SaveDimMemberHelper_6", "fi-bcm-business", new Object[0]), typeKey.getName())),
                        beforeBizexpdate.toString(), afterBizexpdate.toString(), userId, clientType, clientAddress);
                logs.add(modifyLog);
            }
        }

    }

    /**
     * 构造DynamicObject
     *
     * @param modelId    模型Id
     * @param dimId      维度Id
     * @param memberId   维度成员Id
     * @param typeKey    日志类型
     * @param before     修改前
     * @param after      修改后
     * @param userId     用户id
     * @param clientType 客户端类型
     */
    public static DynamicObject newMemberModifyLog(Long modelId, Long dimId, Long memberId, String memberNumber,
                                                   String memberName, String typeKey, String typeName, String before, String after, long userId, int clientType, String clientAddress) {
        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("bcm_dimensionmodifylog");
        // Before and after texts are cut to their first 500 characters, so a longer value is
        // stored only in part; a 620-character permission list keeps characters 0 to 499.
        if (before != null && before.length() > 500) {
            before = before.substring(0, 500);
        }
        if (after != null && after.length() > 500) {
            after = after.substring(0, 500);
        }
        modifyLog.set("model", modelId);
        modifyLog.set("dimension", dimId);
        modifyLog.set("memberid", memberId == null ? 0L : memberId);
        modifyLog.set("membernumber", memberNumber);
        modifyLog.set("membername", memberName);

        modifyLog.set("operatenumber", typeKey);
        modifyLog.set("operatename", typeName);
        modifyLog.set("modifybefore", before);
        modifyLog.set("modifyafter", after);
        modifyLog.set("createuserid", userId);
        modifyLog.set("createtime", TimeServiceHelper.now());
        modifyLog.set("clienttype", clientType);
        modifyLog.set("clientaddress", clientAddress);
        return modifyLog;
    }

    /**
     * 是否、Boolean值获取
     */
    private static String getIfNameByValue(boolean value) {
        String no = ResManager.loadKDString("否", "SaveDimMemberHelper_7", "fi-bcm-business", new Object[0]);
        String yes = ResManager.loadKDString("是", "SaveDimMemberHelper_8", "fi-bcm-business", new Object[0]);
        return value ? yes : no;
    }

    /**
     * Every entity gets name, storage, description, custom property and member permission checks.
     * The tree-specific cases add their own keys. Duplicate keys are harmless because only
     * contains is used.
     */
    private static List getUpdateAuth(String entityName) {
        List<String> authList = new ArrayList<String>(10);
        authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_NAME.getValue(), DimMemberOperateTypeEnum.EDIT_STORAGE.getValue(),
                DimMemberOperateTypeEnum.EDIT_DESCRIPTION.getValue(), DimMemberOperateTypeEnum.EDIT_CUSTOM_PROPERTY.getValue(), DimMemberOperateTypeEnum.EDIT_MEMBER_PERMISSION.getValue()));
        switch (entityName) {
            case "bcm_entitymembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(), DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(), DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getValue(),
                        DimMemberOperateTypeEnum.EDIT_ORGANIZATION_CODE.getValue(), DimMemberOperateTypeEnum.EDIT_INDEPENDENT_CORPORATION.getValue(), DimMemberOperateTypeEnum.EDIT_HOLDING_ORGANIZATION.getValue(),
                        DimMemberOperateTypeEnum.EDIT_INTERNAL_CONTACT_ORGANIZATION.getValue(), DimMemberOperateTypeEnum.EDIT_EXTERNAL_CONTACT_ORGANIZATION.getValue(), DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE.getValue(),
                        DimMemberOperateTypeEnum.EDIT_NAME_CHANGE.getValue(), DimMemberOperateTypeEnum.EDIT_CURRENCY_CHANGE.getValue(), DimMemberOperateTypeEnum.EDIT_ENTITY_ACCOUNTTYPE.getValue()));
                break;
            case "bcm_accountmembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_ALIAS.getValue(), DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_ACCOUNT_TYPE.getValue(), DimMemberOperateTypeEnum.EDIT_BORROWING.getValue(),
                        DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue(), DimMemberOperateTypeEnum.EDIT_EXCHANGE.getValue(),
                        DimMemberOperateTypeEnum.EDIT_ENTRAYRATE.getValue(), DimMemberOperateTypeEnum.EDIT_IF_MERGE_ACCOUNT.getValue(),
                        DimMemberOperateTypeEnum.EDIT_IF_OFFSET.getValue(), DimMemberOperateTypeEnum.EDIT_IF_LOSS_CARRY.getValue(),
                        DimMemberOperateTypeEnum.EDIT_IF_CALCULATE.getValue(), DimMemberOperateTypeEnum.EDIT_BUSINESS_CHANGE.getValue(), DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),DimMemberOperateTypeEnum.EDIT_DIM_GROUP_SETTING.getValue(),DimMemberOperateTypeEnum.EDIT_ACCOUNT_SCALE.getValue()));
                break;
            case "bcm_userdefinedmembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(), DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue()));
                break;
            case "bcm_periodmembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(), DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(),
                        DimMemberOperateTypeEnum.EDIT_ALIAS.getValue(), DimMemberOperateTypeEnum.EDIT_BEGIN_DATE.getValue(),
                        DimMemberOperateTypeEnum.EDIT_END_DATE.getValue(), DimMemberOperateTypeEnum.EDIT_PERIOD_LASTPERIOD.getValue(),
                        DimMemberOperateTypeEnum.EDIT_PERIOD_USEYEAR.getValue()));
                break;
            case "bcm_scenemembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(), DimMemberOperateTypeEnum.EDIT_CHANGE_TYPE.getValue()
                        , DimMemberOperateTypeEnum.EDIT_ENUM.getValue(), DimMemberOperateTypeEnum.EDIT_CURRENCY_ACCURACY.getValue(),
                        DimMemberOperateTypeEnum.EDIT_APPLICABLE_PERIOD.getValue(), DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue()));
                break;
            case "bcm_changetypemembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue(), DimMemberOperateTypeEnum.EDIT_DATA_TYPE.getValue()
                        , DimMemberOperateTypeEnum.EDIT_IF_MERGE_CHANGE.getValue(), DimMemberOperateTypeEnum.EDIT_IF_YEARENDOFF.getValue(),
                        DimMemberOperateTypeEnum.EDIT_EXCHANGE_RATE.getValue(), DimMemberOperateTypeEnum.EDIT_CHANGE_METHOD.getValue(), DimMemberOperateTypeEnum.EDIT_DATA_FROM.getValue()));
                break;
            case "bcm_datasortmembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
                break;
            case "bcm_fymembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
                break;
            case "bcm_currencymembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
                break;
            case "bcm_processmembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
                break;
            case "bcm_rulemembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
                break;
            case "bcm_audittrialmembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()
                        , DimMemberOperateTypeEnum.EDIT_DATA_SOURCE.getValue(), DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
                        DimMemberOperateTypeEnum.EDIT_DATA_COLLECT.getValue()));
                break;
            case "bcm_icmembertree":
                authList.addAll(Arrays.asList(DimMemberOperateTypeEnum.EDIT_AGG.getValue(), DimMemberOperateTypeEnum.EDIT_AUTHCLASS.getValue(),
                        DimMemberOperateTypeEnum.EDIT_SHIELDDIM.getValue()));
                break;
            default:
                break;
        }
        return authList;
    }


    /**
     * Maps permission numbers "1" to "3" to their display texts. Any other number, including an
     * empty one, maps to "".
     */
    private static String mappingPermissionFromNumber2Name(String number) {
        switch (number) {
            case "1":
                return ResManager.loadKDString("读写", "SaveDimMemberHelper_9", "fi-bcm-business", new Object[0]);
            case "2":
                return ResManager.loadKDString("只读", "SaveDimMemberHelper_10", "fi-bcm-business", new Object[0]);
            case "3":
                return ResManager.loadKDString("无权", "SaveDimMemberHelper_11", "fi-bcm-business", new Object[0]);
            default:
                return "";
        }
    }

    private static void addLog(DynamicObject oldData, DynamicObject newData, DimMemberOperateTypeEnum operateType, List<DynamicObject> logs, String property, int type
    ) {
        long modelId = newData.getLong("model.id");
        long dimId = newData.getLong("dimension.id");
        long memberId = newData.getLong("id");
        String memberNumber = newData.getString("number");
    }


    /**
     * 币种精度
     */
    private static String getCurrencyInfo(Long modelId, Long id) {

        DynamicObjectCollection scaleInfoList = getScaleEntryList(modelId, id);
        if (scaleInfoList == null || scaleInfoList.size() == 0) {
            return getCurrencyInfo(modelId);
        }
        List<Map<String, Object>> rows = initCurrencyInfo(modelId);
        Map<String, String> scaleMap = new HashMap<>(16);
        for (DynamicObject scaleInfo : scaleInfoList) {
            String number = scaleInfo.getString("number");
            String scale = scaleInfo.getString("scale");
            scaleMap.putIfAbsent(number, scale);
        }
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : rows) {
            Object name = row.get("name");
            Object number = row.get("number");
            Object value = scaleMap.get(number);
            if (value != null) {
                String valueStr = value.toString();
                row.put("scale", valueStr);
                sb.append(name).append(':').append(CurrencyScaleEnum.value(valueStr).getValue()).append(',');
            }
        }
        String result = sb.toString();
        if (!result.isEmpty()) {
            return result.substring(0, result.length() - 1);
        }
        return "";
    }

    private static List<Map<String, Object>> initCurrencyInfo(Long modelId) {
        DynamicObjectCollection currencyInfoList = getCurrencyInfoList(modelId);
        List<Map<String, Object>> list = new ArrayList<>(10);
        if (currencyInfoList != null && currencyInfoList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject currencyInfo : currencyInfoList) {
                Map<String, Object> currrencyMap = new HashMap<>(16);
                Long id = currencyInfo.getLong("id");
                String name = currencyInfo.getString("name");
                String number = currencyInfo.getString("number");
                currrencyMap.put("id", id);
                currrencyMap.put("name", name);
                currrencyMap.put("number", number);
                currrencyMap.put("scale", 2);
                sb.append(name).append(':').append(CurrencyScaleEnum.TWOSCALE.getName()).append(',');
                list.add(currrencyMap);
            }

        }
        return list;
    }

    /**
     * Lists every model currency with the default two-place scale, for example "A:2,B:2". It
     * returns "" when the model has no currencies.
     */
    private static String getCurrencyInfo(Long modelId) {
        // 获取币种信息
        DynamicObjectCollection currencyInfoList = getCurrencyInfoList(modelId);
        List<Map<String, Object>> list = new ArrayList<>(10);
        if (currencyInfoList != null && currencyInfoList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject currencyInfo : currencyInfoList) {
                Map<String, Object> currrencyMap = new HashMap<>(16);
                Long id = currencyInfo.getLong("id");
                String name = currencyInfo.getString("name");
                String number = currencyInfo.getString("number");
                currrencyMap.put("id", id);
                currrencyMap.put("name", name);
                currrencyMap.put("number", number);
                // 默认币种精度为两位
                currrencyMap.put("scale", 2);
                sb.append(name).append(':').append(CurrencyScaleEnum.TWOSCALE.getValue()).append(',');
                list.add(currrencyMap);
            }
            String result = sb.toString();
            if (list.size() > 0) {
                return result.substring(0, result.length() - 1);
            }
        }
        return "";
    }

    private static DynamicObjectCollection getCurrencyInfoList(Long modeId) {
        String selectFields = "id,name,number";
        QFilter modelFilter = new QFilter("model", "=", modeId);
        // 去掉本位币、报告币、组织币
        QFilter numberFilter = new QFilter("number", "not in", new String[]{"Currency", "EC", "PC", "DC"});
        return QueryServiceHelper.query("bcm_currencymembertree", selectFields, new QFilter[]{modelFilter, numberFilter}, "dseq");
    }

    private static DynamicObjectCollection getScaleEntryList(Long modeId, Long id) {
        String selectFields = "scaleentry.currency.id as id,scaleentry.currency.name as name,scaleentry.currency.number as number,scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model", "=", modeId);
        QFilter idFilter = new QFilter("id", "=", id);
        // Scale entries exclude Currency, EC and PC.
        QFilter numberFilter = new QFilter("scaleentry.currency.number", "not in", new String[]{"Currency", "EC", "PC"});
        return QueryServiceHelper.query("bcm_scenemembertree", selectFields, new QFilter[]{modelFilter, idFilter, numberFilter}, "dseq");
    }

    /**
     * Turns the stored JSON list into readable text. Each entry appends its name, and entries
     * whose scope is not RangeEnum.VALUE_10 also append "的" and the range name. An empty or null
     * input is returned unchanged.
     */
    private static String getRealDmVal(String dmValStr) {
        if (!StringUtils.isEmpty(dmValStr)) {
            List<?> list = SerializationUtils.fromJsonStringToList(dmValStr, Map.class);
            StringBuilder sb = new StringBuilder();
            for (Object o : list) {
                Map<String, String> map = (Map<String, String>) o;
                sb.append(map.get("name"));
                int val = Integer.parseInt(map.get("scope"));
                if (RangeEnum.getRangeByVal(val) != RangeEnum.VALUE_10) {
                    sb.append(ResManager.loadKDString("的", "SaveDimMemberHelper_15", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(val).getName());
                }
            }
            return sb.toString();
        }
        return dmValStr;
    }

    /**
     * Null becomes "" and other values are trimmed, so change checks ignore surrounding blanks.
     */
    private static String trimToEmpty(String val) {
        return val == null ? "" : val.trim();
    }
}
