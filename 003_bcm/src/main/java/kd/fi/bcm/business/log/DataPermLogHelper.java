/*
 * Builds bcm_datapermlog records that describe data-permission changes and writes them in batches
 * of at most 999. Every static factory funnels into a newDataPermLog variant, which fills the
 * fields a given kind of change uses, sets modifytime to the current time and, except in the full
 * fifteen-argument form, takes the modifier, client type and login address from the current
 * RequestContext. An instance serves one member form: the constructor snapshots the member's
 * stored permission rows through initOldPermMem. memPermLog later writes a distribute log for each
 * current entry row and a removal log for each snapshotted row. saveDataPermissionLogs compares an
 * old and a new permission-class assignment and logs the add, delete or modify it finds.
 */
package kd.fi.bcm.business.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class DataPermLogHelper {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DataPermLogHelper.class);


    private static final String MODEL = "model";
    private static final String USERS_NAME = "users.name";
    private static final String DMEMBER = "dmember";
    private static final String RANGE = "range";
    /**
     * Range value written on every distribute log that buildLog builds; it is also one of the six
     * values in ALLSELFRANGE.
     */
    private static  final String SELFRANGE = String.valueOf(RangeEnum.VALUE_10.getValue());
    /**
     * String forms of six RangeEnum values. initOldPermMem loads only permission rows whose range
     * is one of these, so rows with any other range never get a removal log.
     */
    private static  final Set<String> ALLSELFRANGE = Sets.newHashSet(SELFRANGE, String.valueOf(RangeEnum.VALUE_30.getValue()),
            String.valueOf(RangeEnum.VALUE_50.getValue()), String.valueOf(RangeEnum.VALUE_70.getValue()),
            String.valueOf(RangeEnum.VALUE_90.getValue()), String.valueOf(RangeEnum.VALUE_110.getValue()));

    /**
     * Form data model of the member being edited; supplies the member id, number and name, the
     * dimension, the model and the entry collection that memPermLog reads.
     */
    private IDataModel model;
    private String bizAppId;
    /**
     * Snapshot of the stored permission rows, taken when the helper is built; memPermLog logs each
     * of them as a removal, so it holds the rows as they were at construction.
     */
    private Collection<DynamicObject> oldPermMem;

    /**
     * Core factory: creates an unsaved bcm_datapermlog object and copies each argument into its
     * field. Nothing is persisted until batchInsertDataPermLog saves it, and a null argument sets
     * that field to null.
     */
    public static DynamicObject newDataPermLog(Long modelId, String dimensionNumber,
                                                       String memberNumber, String memberName, String permission, String permClassNumber, String distributeObject,
                                                       String operateName, String range, String userNumber, String userName,
                                                       long createUserId, String clientType, String clientAddress, String appNumber){
        DynamicObject dataPermLog = BusinessDataServiceHelper.newDynamicObject("bcm_datapermlog");
        dataPermLog.set("modelid",modelId);
        dataPermLog.set("dimensionnumber",dimensionNumber);
        dataPermLog.set("membernumber",memberNumber);
        dataPermLog.set("membername",memberName);
        dataPermLog.set("permission",permission);
        dataPermLog.set("range",range);
        dataPermLog.set("permclassnumber",permClassNumber);
        dataPermLog.set("distributeobject", distributeObject);
        dataPermLog.set("operation",operateName);
        dataPermLog.set("usernumber",userNumber);
        dataPermLog.set("username",userName);
        dataPermLog.set("modifierid",createUserId);
        dataPermLog.set("modifytime", TimeServiceHelper.now());
        dataPermLog.set("clienttype",clientType);
        dataPermLog.set("clientaddress",clientAddress);
        dataPermLog.set("appnumber",appNumber);
        return dataPermLog;
    }

    /**
     * Same as the core factory, but with no permission class and with the modifier taken from the
     * current request user.
     */
    public static DynamicObject newMemberPermLog(Long modelId, String dimensionNumber,
                                                 String memberNumber, String memberName, String permission, String distributeObject,
                                                 String operateName, String range, String userNumber, String userName,
                                                 String clientType, String clientAddress, String appNumber) {
        return newDataPermLog(modelId, dimensionNumber, memberNumber, memberName, permission,
                null, distributeObject, operateName, range, userNumber, userName,
                RequestContext.get().getCurrUserId(), clientType, clientAddress, appNumber);
    }

    /**
     * Reads every value from a stored member-permission row through dotted reference paths such as
     * member.number and users.name, so dt must be loaded with those properties.
     */
    public static DynamicObject newMemberPermLog(DynamicObject dt, String operateName, String appNumber) {
        return newDataPermLog(dt.getLong("model.id"),
                dt.getString("dimension.number"),
                dt.getString("member.number"), dt.getString("member.name"),
                dt.getString("permission"), null, null, operateName,
                dt.getString("range"), dt.getString("users.number"),
                dt.getString("users.name"), RequestContext.get().getCurrUserId(), RequestContext.get().getClient(),
                RequestContext.get().getLoginIP(), appNumber);
    }

    /**
     * Splits its sources: model id, permission and range come from the permission row memberPerm,
     * while the dimension, member and user numbers and names come from appendProperty's flat
     * fields.
     */
    public static DynamicObject newMemberPermLog(DynamicObject memberPerm, DynamicObject appendProperty, String operateName, String appNumber) {
        return newMemberPermLog(memberPerm.getLong("model"),
                appendProperty.getString("dimensionnumber"),
                appendProperty.getString("membernumber"), appendProperty.getString("membername"),
                memberPerm.getString("permission"), null, operateName,
                memberPerm.getString("range"), appendProperty.getString("usernumber"),
                appendProperty.getString("username"), RequestContext.get().getClient(),
                RequestContext.get().getLoginIP(), appNumber);
    }

    /**
     * Logs a permission change tied to a user and a permission class, with no dimension, member,
     * range or distribution target.
     */
    public static DynamicObject newDataPermControlLog(Long modelId, String permission, String permClassNumber,
                                                      String operateName, String userNumber, String userName, String appNumber) {
        return newDataPermLog(modelId, null, null, null, permission, permClassNumber,
                null, operateName, null, userNumber, userName,
                RequestContext.get().getCurrUserId(), RequestContext.get().getClient(), RequestContext.get().getLoginIP(), appNumber);
    }

    /**
     * Logs an operation on a permission class alone; only the model, class number, operation and
     * app are filled, plus the request data.
     */
    public static DynamicObject newPermClassControlLog(Long modelId,
                                                       String permClassNumber, String operateName, String appNumber) {
        return newDataPermLog(modelId, null, null, null, null, permClassNumber,
                null, operateName, null, null, null,
                RequestContext.get().getCurrUserId(), RequestContext.get().getClient(),
                RequestContext.get().getLoginIP(), appNumber);
    }

    /**
     * Logs the assignment of a permission class to a member or target; permission, range and user
     * stay empty.
     */
    public static DynamicObject newPermClassDistributeLog(Long modelId, String dimensionNumber,
                                                          String memberNumber, String memberName, String permClassNumber, String distributeObject,
                                                          String operateName, String appNumber) {
        return newDataPermLog(modelId, dimensionNumber, memberNumber, memberName, null, permClassNumber,
                distributeObject, operateName, null, null, null
                , RequestContext.get().getCurrUserId(), RequestContext.get().getClient(), RequestContext.get().getLoginIP(), appNumber);
    }


    /**
     * Bean variant of the core factory. The content comes from the DataPermLogModel, but the
     * modifier, client type and address always come from RequestContext, not from the bean.
     */
    public static DynamicObject newDataPermLog(DataPermLogModel dataPermLogModel) {
        DynamicObject dataPermLog = BusinessDataServiceHelper.newDynamicObject("bcm_datapermlog");
        dataPermLog.set("modelid",dataPermLogModel.getModelId());
        dataPermLog.set("dimensionnumber",dataPermLogModel.getDimensionNumber());
        dataPermLog.set("membernumber",dataPermLogModel.getMemberNumber());
        dataPermLog.set("membername",dataPermLogModel.getMemberName());
        dataPermLog.set("permission",dataPermLogModel.getPermission());
        dataPermLog.set("range",dataPermLogModel.getRange());
        dataPermLog.set("permclassnumber",dataPermLogModel.getPermClassNumber());
        dataPermLog.set("distributeobject", dataPermLogModel.getDistributeObject());
        dataPermLog.set("operation",dataPermLogModel.getOperation());
        dataPermLog.set("usernumber",dataPermLogModel.getUserNumber());
        dataPermLog.set("username",dataPermLogModel.getUserName());
        dataPermLog.set("modifierid",RequestContext.get().getCurrUserId());
        dataPermLog.set("modifytime", TimeServiceHelper.now());
        dataPermLog.set("clienttype",RequestContext.get().getClient());
        dataPermLog.set("clientaddress",RequestContext.get().getLoginIP());
        dataPermLog.set("appnumber",dataPermLogModel.getAppNumber());
        return dataPermLog;
    }

    /**
     * Saves logs with BusinessDataWriter, using the first element's type for all of them, so the
     * list must hold a single entity type. Fewer than 999 rows go in one call; otherwise rows are
     * sent in chunks of 999 with the remainder last. For example, 2500 logs give saves of 999, 999
     * and 502. An empty list does nothing.
     */
    public static void batchInsertDataPermLog(List<DynamicObject> logs) {
        if (logs.size() > 0) {
            DynamicObjectType objectType = (logs.get(0)).getDynamicObjectType();
            int batchSize = 999;
            if (logs.size() < batchSize) {
                BusinessDataWriter.save(objectType, logs.toArray(new DynamicObject[0]));
            } else {
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                Iterator<DynamicObject> logIter = logs.iterator();

                while (logIter.hasNext()) {
                    DynamicObject log = logIter.next();
                    batch.add(log);
                    // A full chunk is flushed and the buffer reused. With exactly 999 logs this
                    // flush is the only save, and the tail check below finds nothing.
                    if (batch.size() >= batchSize) {
                        BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                        batch.clear();
                    }
                }

                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }
        }

    }

    /**
     * Writes at most one log comparing a previous assignment (dynamicObject, read through
     * permclass.number) with a new permission class (permClass, read through number). Only the new
     * one present gives AddNew with the new number, only the old one gives DELETE with the old
     * number, and both with different numbers give MODIFY with the new number. Both null, or equal
     * numbers, write nothing. The target is the enum's operation name, an underscore and number,
     * e.g. X and 001 give X_001. A KDException goes to the supplied logger, not to the class
     * field.
     */
    public static void saveDataPermissionLogs(Long modelId, String number, DynamicObject permClass, DynamicObject dynamicObject
            , DataPermLogMultiLangEnum dataPermLogMultiLangEnum, WatchLogger log, String bizAppId) {
        List<DynamicObject> logs = new ArrayList<>(1);
        try {
            String operateName = null;
            String permClassNumber = null;
            if (dynamicObject == null && permClass != null) {
                operateName = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
                permClassNumber = permClass.getString("number");
            } else if (permClass == null && dynamicObject != null) {
                operateName = DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
                permClassNumber = dynamicObject.getString("permclass.number");
            } else if (dynamicObject != null && permClass != null
                    && !permClass.getString("number").equals(dynamicObject.getString("permclass.number"))) {
                operateName = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
                permClassNumber = permClass.getString("number");
            }
            if (operateName != null) {
                DynamicObject permLog = newPermClassDistributeLog(modelId, null, null, null, permClassNumber,
                        dataPermLogMultiLangEnum.getOperateName() + "_" + number, operateName, bizAppId);
                logs.add(permLog);
                if (logs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            }
        } catch (KDException e) {
            log.error(e);
        }

    }


    /**
     * Stores the model before calling initOldPermMem, which reads it. A KDException while loading
     * the snapshot is logged by its message and not rethrown.
     */
    public DataPermLogHelper(IDataModel model, String bizAppId) {
        try {
            this.bizAppId = bizAppId;
            this.model = model;
            initOldPermMem();
        } catch (KDException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Loads from cache the bcm_memberperm rows for this model, dimension and member id whose
     * membertype equals the form's entity name and whose range is in ALLSELFRANGE. It keeps only
     * the user, permission and range columns that buildLog reads.
     */
    private void initOldPermMem() {
        Tuple<Long, Long, String> modelDim = this.getModelDim(Boolean.TRUE);
        QFBuilder qfBuilder = new QFBuilder("model.id", "=", modelDim.p1);
        qfBuilder.add("dimension.id", "=", modelDim.p2);
        qfBuilder.add("member.id", "=", model.getValue("id"));
        qfBuilder.add("membertype", "=", model.getDataEntityType().getName());
        qfBuilder.add(RANGE, "in", ALLSELFRANGE);
        this.oldPermMem = BusinessDataServiceHelper.loadFromCache("bcm_memberperm",
                "users.id,usertype,users.number,users.name,permission,range", qfBuilder.toArray()).values();
    }


    /**
     * Builds logs from the entry collection named entityId plus the snapshot and saves them
     * through one batch call. An entry row counts only when its dmember is 0 or equals the member
     * id. Entry rows are skipped entirely when the entity has a share field and its storagetype is
     * share. Each snapshot row is logged as a removal regardless.
     */
    public void memPermLog(String entityId) {
        try {
            DynamicObject dataEntity = model.getDataEntity();
            DynamicObjectCollection newPermMem = dataEntity.getDynamicObjectCollection(entityId);
            long memId = ConvertUtil.convertObjToLong(model.getValue("id"));
            // Sized for the worst case of one log per old row plus one per new row.
            List<DynamicObject> logs = Lists.newArrayListWithExpectedSize(this.oldPermMem.size() + newPermMem.size());
            if(!DataEntityUtils.isIncludeShareField(dataEntity.getDataEntityType().getName())
                    || !StorageTypeEnum.isShare(dataEntity.getString("storagetype"))){
                newPermMem.stream().filter(pPM -> Objects.equals(pPM.getLong(DMEMBER), 0L) || Objects.equals(memId, pPM.getLong(DMEMBER))).forEach(pPM -> logs.add(this.buildLog(pPM, Boolean.TRUE)));
            }
            this.oldPermMem.forEach(pM -> logs.add(this.buildLog(pM, Boolean.FALSE)));
            if (CollectionUtils.isNotEmpty(logs)) {
                DataPermLogHelper.batchInsertDataPermLog(logs);
            }
        } catch (KDException e) {
            log.error(e.getMessage());
        }

    }

    /**
     * Returns the model id plus either the dimension id (isDimId true, used for the query) or the
     * dimension number (false, used in the log text); the unused slot is null.
     */
    private Tuple<Long, Long, String> getModelDim(boolean isDimId) {
        DynamicObject dataEntity = this.model.getDataEntity();
        DynamicObject dimension = dataEntity.getDynamicObject("dimension");
        return Tuple.create(dataEntity.getDynamicObject(MODEL).getLong("id"),
                isDimId ? dimension.getLong("id") : null,
                isDimId ? null : dimension.getString("number"));
    }

    /**
     * A distribute log (isDstrbt true) always carries SELFRANGE, while a removal log keeps the
     * row's own range. The member number and name come from the form and must be non-null, because
     * toString is called on them.
     */
    private DynamicObject buildLog(DynamicObject pM, boolean isDstrbt) {
        Tuple<Long, Long, String> modelDim = this.getModelDim(Boolean.FALSE);
        long modelId = modelDim.p1;
        return newMemberPermLog(modelId, modelDim.p3, model.getValue("number").toString(),
                model.getValue("name").toString(),
                pM.getString("permission"), null,
                isDstrbt ? DataPermLogMultiLangEnum.MemberPerm_Distribute.getOperateName()
                        : DataPermLogMultiLangEnum.MemberPerm_DelDistribute.getOperateName(),
                isDstrbt ? SELFRANGE : pM.getString(RANGE), pM.getString("users.number"),
                pM.getString(USERS_NAME), RequestContext.get().getClient(), RequestContext.get().getLoginIP(), this.bizAppId);
    }
}
