/*
 * Saves and deletes investment extension data in bcm_extenddata_inv. saveData first loads every
 * row whose id a column already names. It then fills one object per column, reusing the loaded row
 * when there is one, and writes them all in one batch inside a new transaction. The delete methods
 * filter either by the business keys of an info or by primary keys. A failure rolls back and is
 * rethrown as EDSaveException.
 */
package kd.fi.bcm.business.invest.extdim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 投资扩展数据保存服务：每个扩展列存为 bcm_extenddata_inv 的一行，带 id 的列更新原行。
 */
public class InvExtDataSaveService {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvExtDataSaveService.class);
    private static final String ENTITY = "bcm_extenddata_inv";

    /**
     * Value column for an extension data type: 0, 1, 2 and 5 are numbers, 4 is a date, others text.
     */
    public static String getValueField(String dataType) {
        if ("4".equals(dataType)) {
            return InvExtDataConstant.INV_DATE_EXT;
        }
        if ("0".equals(dataType) || "1".equals(dataType) || "2".equals(dataType) || "5".equals(dataType)) {
            return InvExtDataConstant.INV_NUM_EXT;
        }
        // Null or unlisted types fall through to text; for example "3" is stored in the text
        // field.
        return InvExtDataConstant.INV_TEXT_EXT;
    }

    /**
     * Wraps one info in a singleton list, so it follows the same path as the batch save.
     */
    public Object[] saveData(InvEDSaveComInfo saveComInfo) {
        return saveData(Collections.singletonList(saveComInfo));
    }

    public Object[] saveData(List<InvEDSaveComInfo> saveComInfos) {
        // A first pass gathers every existing column id, so all old rows load in one query instead
        // of one query per column.
        List<Object> ids = new ArrayList<>();
        for (InvEDSaveComInfo info : saveComInfos) {
            if (info.getCols() != null) {
                for (EDColumn col : info.getCols()) {
                    if (col.getId() != null) {
                        ids.add(col.getId());
                    }
                }
            }
        }
        // Keyed by primary key, so the second pass can match each column to its old row.
        Map<Object, DynamicObject> olds = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject dy : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ENTITY))) {
                olds.put(dy.getPkValue(), dy);
            }
        }
        // User and time are read once, so every row in the batch gets the same modifier and
        // timestamp.
        long userId = RequestContext.getOrCreate().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> datas = new ArrayList<>();
        List<Object> savedIds = new ArrayList<>();
        for (InvEDSaveComInfo info : saveComInfos) {
            if (info.getCols() == null) {
                continue;
            }
            for (EDColumn col : info.getCols()) {
                // A column whose id matches no loaded row still gets that id on a new object, so
                // the save inserts under the caller's id. Only columns without an id get a fresh
                // global id.
                DynamicObject old = col.getId() == null ? null : olds.get(col.getId());
                final DynamicObject data = old != null ? old : BusinessDataServiceHelper.newDynamicObject(ENTITY);
                if (old == null) {
                    data.set("id", col.getId() == null ? GlobalIdUtil.genGlobalLongId() : col.getId());
                }
                // Set after the id, so new rows also get it. For example, source "A" and id 42
                // give "A_42".
                data.set(InvExtDataConstant.S_ID, info.getSrcStr() + "_" + data.get("id"));
                data.set(InvExtDataConstant.MODEL_NUMBER, info.getShowNumber());
                data.set(InvExtDataConstant.EXTENDS_GROUP, info.getExtGroup());
                data.set(InvExtDataConstant.DATA_MODEL, info.getDatamodel());
                data.set(InvExtDataConstant.ORG, info.getUnitOrg());
                data.set(InvExtDataConstant.INTERNAL_COMPANY, info.getSharehold());
                data.set(InvExtDataConstant.ENTITY, info.getInvestOrg());
                data.set(InvExtDataConstant.TEMPLATE_NUMBER, info.getTemplateNumber());
                data.set(InvExtDataConstant.RELATION_TYPE, info.getRelationType());
                data.set(InvExtDataConstant.RLT_CATEGORIZED, info.getCategorized());
                data.set(InvExtDataConstant.ACCOUNT, col.getMdName());
                data.set(InvExtDataConstant.DATA_TYPE, col.getDataType());
                // Only the field chosen for the data type is written. On a reused row, a value
                // left in another field from an earlier type stays.
                data.set(getValueField(col.getDataType()), col.getValue());
                data.set("modifierid", userId);
                data.set("modifydate", now);
                // Each fixed-dimension number is turned into its column sign through
                // SysDimensionEnum; the enum lookup result is used with no null check.
                info.getfixedDimension().forEach((number, value) -> data.set(SysDimensionEnum.getEnumByNumber(number).getSign(), value));
                datas.add(data);
                // Ids are collected in column order across all infos, including the ids given to
                // new rows.
                savedIds.add(data.get("id"));
            }
        }
        if (!datas.isEmpty()) {
            // Runs in a new transaction of its own, so this save commits or rolls back apart from
            // any caller's transaction.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(ENTITY).getDynamicObjectType(), datas.toArray());
                } catch (Exception e) {
                    // Rolls back, logs the cause and throws EDSaveException, so no part of the
                    // batch is kept and the caller sees the failure.
                    th.markRollback();
                    logger.error("Invest Extend Data Save Error.", e);
                    throw new EDSaveException(new ErrorCode("", "Invest Extend Data Save Error."));
                }
            }
        }
        // If no info has columns, nothing is written and an empty array is returned.
        return savedIds.toArray();
    }

    /**
     * Deletes the rows of the org, holder, invested org, relation type and fixed dimensions of the info.
     */
    public int deleteDataBySaveInfo(InvEDSaveComInfo saveComInfo) {
        // Rows must match the model number, data model, org, holder, invested org, relation type
        // and categorisation of the info.
        QFilter qFilter = new QFilter(InvExtDataConstant.MODEL_NUMBER, "=", saveComInfo.getShowNumber())
                .and(InvExtDataConstant.DATA_MODEL, "=", saveComInfo.getDatamodel())
                .and(InvExtDataConstant.ORG, "=", saveComInfo.getUnitOrg())
                .and(InvExtDataConstant.INTERNAL_COMPANY, "=", saveComInfo.getSharehold())
                .and(InvExtDataConstant.ENTITY, "=", saveComInfo.getInvestOrg())
                .and(InvExtDataConstant.RELATION_TYPE, "=", saveComInfo.getRelationType())
                .and(InvExtDataConstant.RLT_CATEGORIZED, "=", saveComInfo.getCategorized());
        saveComInfo.getfixedDimension().forEach((number, value) -> qFilter.and(SysDimensionEnum.getEnumByNumber(number).getSign(), "=", value));
        return delete(qFilter);
    }

    /**
     * Deletes the rows whose id is in pkIds, through the same transactional delete.
     */
    public int deleteDataBySaveInfo(Collection<Long> pkIds) {
        return delete(new QFilter(InvExtDataConstant.ID, "in", pkIds));
    }

    /**
     * Returns the number of deleted rows. It uses its own new transaction, and on failure rolls
     * back, logs and throws EDSaveException.
     */
    private int delete(QFilter qFilter) {
        try (TXHandle th = TX.requiresNew()) {
            try {
                return BusinessDataWriter.delete(ENTITY, new QFilter[]{qFilter});
            } catch (Exception e) {
                th.markRollback();
                logger.error("Invest Extend Data Delete Error.", e);
                throw new EDSaveException(new ErrorCode("", "Invest Extend Data Delete Error."));
            }
        }
    }
}
