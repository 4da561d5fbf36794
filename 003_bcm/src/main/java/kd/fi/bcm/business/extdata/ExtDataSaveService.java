/*
 * Turns rows of extended data into records of one of two storage entities and writes them to the
 * database, with delete and replace operations over the same entities. Each new row gets a
 * generated global id and is stamped with model, group, data model, owning org, modifier and time,
 * then filled with its dimension values, the fixed dimensions and its column values. Rows listed
 * as updates are reloaded by id and refreshed in place. Rows whose column values are all null or
 * empty are dropped before the write. Every write or delete runs in its own new transaction;
 * overwrite deletes and saves inside a single one, so both steps commit or roll back together.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang3.StringUtils;

public class ExtDataSaveService {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtDataSaveService.class);
    public static final List<String> processByAdj = Lists.newArrayList("ADJ", "CADJ", "CCADJ", "EJE");

    /**
     * The returned array holds one id per input row, including rows later dropped for empty
     * columns. Updated rows keep their existing ids and are not in it.
     */
    public long[] saveData(EDSaveComInfo saveComInfo) {
        String extendEntity = getExtendEntity(saveComInfo);
        List<Object[]> saveComInfoValues = saveComInfo.getValue();
        // ids[i] is paired with input row i inside prepareSaveData, so the array length must equal
        // the row count.
        long[] ids = GlobalIdUtil.genGlobalLongIds(saveComInfoValues.size());
        List<DynamicObject> extendDatas = prepareSaveData(saveComInfo, extendEntity, ids);
        save(extendEntity, extendDatas.toArray(new  DynamicObject[0]));
        return ids;
    }

    /**
     * Org, user and time are computed once, so every row in a batch shares the same owner and
     * modification stamp.
     */
    private List<DynamicObject> prepareSaveData(EDSaveComInfo saveComInfo, String extendEntity, long[] ids) {
        Map<Long, Object[]> updateValues = saveComInfo.getUpdateValues();

        List<DynamicObject> extendDatas = new ArrayList<>(saveComInfo.getValue().size());
        String ownedOrg = getOwnedOrg(saveComInfo);
        long userID = RequestContext.getOrCreate().getCurrUserId();
        Date now = TimeServiceHelper.now();
        for (int i = 0; i < saveComInfo.getValue().size(); i++) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(extendEntity);
            data.set("id", ids[i]);
            // Source string joined to the id, e.g. source "S" and id 100 give "S_100"; update rows
            // rebuild it the same way from their key.
            data.set("sid", saveComInfo.getSrcStr() + "_" + ids[i]);
            data.set("modelnumber", saveComInfo.getShowNumber());
            data.set("extendsgroup", saveComInfo.getExtGroup());
            data.set("datamodel", saveComInfo.getDatamodel());
            data.set("org", ownedOrg);
            data.set("modifierid", userID);
            data.set("modifydate", now);
            fillDimsData(data, saveComInfo, i);
            // Fixed dimensions are set after the row's own dimensions, so if both map to the same
            // field the fixed value wins.
            fillFixedDimensionData(data, saveComInfo);
            boolean isfillColsSuccess = fillColsData(data, saveComInfo, i);
            if (isfillColsSuccess)
                extendDatas.add(data);
        }
        // Update rows are loaded by the keys of the update map so existing records are modified
        // rather than inserted. Unlike new rows, they do not get the fixed dimensions reapplied.
        DynamicObject[] dys = BusinessDataServiceHelper.load(updateValues.keySet().toArray(), EntityMetadataCache.getDataEntityType(extendEntity));
        if (dys != null && dys.length > 0) {
            // Indexes the loaded records by id so each update entry can find its record.
            Map<Long, DynamicObject> id2Dys = Arrays.stream(dys).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            //更新
            for (Map.Entry<Long, Object[]> rowEntry : updateValues.entrySet()) {
                DynamicObject data = id2Dys.get(rowEntry.getKey());
                data.set("modelnumber", saveComInfo.getShowNumber());
                data.set("extendsgroup", saveComInfo.getExtGroup());
                data.set("datamodel", saveComInfo.getDatamodel());
                data.set("org", ownedOrg);
                data.set("sid", saveComInfo.getSrcStr() + "_" + rowEntry.getKey());
                data.set("modifierid", userID);
                data.set("modifydate", now);
                fillDimsData(data, saveComInfo, rowEntry.getValue());
                boolean isfillColsSuccess = fillColsData(data, saveComInfo, rowEntry.getValue());
                if (isfillColsSuccess)
                    extendDatas.add(data);
            }
        }
        return extendDatas;
    }

    /**
     * The filter scopes deletion to model, data model and owning org, plus one equality per fixed
     * dimension.
     */
    public int deleteDataBySaveInfo(EDSaveComInfo saveComInfo) {
        String extendEntity = getExtendEntity(saveComInfo);
        String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
        // The owning org is resolved here, before the process entry is replaced below, so
        // getOwnedOrg still sees the original process value.
        String ownedOrg = getOwnedOrg(saveComInfo);

        QFilter qFilter = new QFilter("modelnumber", "=", saveComInfo.getShowNumber())
                .and("datamodel", "=", saveComInfo.getDatamodel())
                .and( "org", "=", ownedOrg);
        // This rewrites the caller's fixed-dimension map in place, so the switched process value
        // stays in saveComInfo after this call. The switch mirrors what fillFixedDimensionData
        // stores, so the filter matches saved rows.
        saveComInfo.getfixedDimension()
                .put(DimTypesEnum.PROCESS.getNumber(), ExtDataQueryService.getSwitchProcess(process));
        saveComInfo.getfixedDimension().forEach(
                (number, value) -> qFilter.and(SysDimensionEnum.getEnumByNumber(number).getSign(), "=", value)
        );
        return delete(extendEntity,  new QFilter[]{qFilter});
    }

    /**
     * Only the storage entity is taken from saveComInfo; rows are matched purely by primary key.
     */
    public int deleteDataBySaveInfo(Collection<Long> pkIds,EDSaveComInfo saveComInfo) {
        String extendEntity = getExtendEntity(saveComInfo);

        QFilter qFilter = new QFilter("id", "in",pkIds);
        return delete(extendEntity, new QFilter[]{qFilter});
    }

    private String getExtendEntity(EDSaveComInfo saveComInfo) {
        // A group type equal to COMMON's index selects bcm_extenddata; any other value, null
        // included, selects bcm_extenddata_bus.
        String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(saveComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
        return extendEntity;
    }

    /**
     * 如果是关联流程，组织以parentorg_org的方式保存，以关联组织对应的父组织
     */
    public static String getOwnedOrg(EDSaveComInfo saveComInfo) {
        String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
        String org = saveComInfo.getfixedDimension().get(DimTypesEnum.ENTITY.getNumber());
        // The literal member "Entity" is refused, so data cannot be stored against that value.
        if ("Entity".equals(org)) {
            throw new EDSaveException("org is can not be Entity!");
        }
        // An org that already contains "_" is taken as already combined and returned as is.
        // Otherwise, for a relation process, parent "P" and org "C" give "P_C". A parent supplied
        // on saveComInfo is used first; the tree lookup by model number runs only when it is null.
        if (OrgRelaProcessMembPool.isRelaProcess(process) && !org.contains("_")) {
            //有关联
            if (saveComInfo.getParentOrg() != null) {
                return saveComInfo.getParentOrg() + "_" + org;
            }
            String parentOrgBaseNumber =  TreeStructureServiceHelper.getParentOrgBaseNumber(saveComInfo.getModelNum(), org);
            return parentOrgBaseNumber + "_" + org;
        } else {
            return org;
        }
    }

    private void fillFixedDimensionData(DynamicObject data, EDSaveComInfo saveComInfo) {
        saveComInfo.getfixedDimension().forEach(
                (number, value) -> {
                    // Process values pass through getSwitchProcess, the same translation the
                    // delete filter applies, so stored and queried values agree.
                    if (SysDimensionEnum.Process == SysDimensionEnum.getEnumByNumber(number)) {
                        data.set(SysDimensionEnum.getEnumByNumber(number).getSign(), ExtDataQueryService.getSwitchProcess(value));
                    } else {
                        data.set(SysDimensionEnum.getEnumByNumber(number).getSign(), value);
                    }
                }
        );
    }

    private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
        Object[] values = saveComInfo.getValue().get(valueIndex);
        fillDimsData(data, saveComInfo, values);
    }

    /**
     * A row is laid out as column values followed by dimension values. With 3 columns and 2
     * dimensions, the dimensions read values[3] and values[4], in the mapping's iteration order. A
     * row no longer than the column count leaves the dimensions unset.
     */
    private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
        if (saveComInfo.getDims() == null || saveComInfo.getDims().length == 0) return;
        Map<String, String> fieldMapped = saveComInfo.getFieldMappedForDims(saveComInfo.getDims());
        int i = saveComInfo.getCols().length;
        if (i >= values.length) return;
        for (Map.Entry<String, String> entity : fieldMapped.entrySet()) {
            data.set(entity.getValue(), values[i++]);
        }
    }

    private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
        Object[] values = saveComInfo.getValue().get(valueIndex);
        boolean fillSuccess = fillColsData(data, saveComInfo, values);
        return fillSuccess;
    }

    /**
     * Returns true only if at least one column value is non-null with a non-empty string form.
     * Values are assigned positionally from values[0] in the mapping's iteration order.
     */
    private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
        boolean fillSuccess = Boolean.FALSE;
        if (saveComInfo.getCols() == null || saveComInfo.getCols().length == 0) {
            return fillSuccess;
        }
        // process cols map
        Map<String, String> fieldMapped = saveComInfo.getFieldMappedForCols(saveComInfo.getCols());
        // read value
        int i = 0;
        for (Map.Entry<String, String> entity : fieldMapped.entrySet()) {
            Object value = values[i++];
            //日期字段传入int型时写入null
            if (entity.getValue().contains("dateext") && value instanceof Integer) {
                value = null;
            }
            if ((value != null && StringUtils.isNotEmpty(value.toString()))) {
                fillSuccess = Boolean.TRUE;
            }
            data.set(entity.getValue(), value);
        }
        return fillSuccess;
    }

    /**
     * requiresNew isolates this write from any surrounding transaction. On failure it rolls back,
     * logs, and rethrows with the kernel message lines of the cause, passed to
     * generatekernelMessage with 2, joined by newlines.
     */
    private void save(String extendEntity, DynamicObject[] extendDatas) {
        try (TXHandle th = TX.requiresNew()) {
            try {
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), extendDatas);
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data Save Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", String.join("\n", ThrowableHelper.generatekernelMessage(e, 2))));
            }
        }
    }

    /**
     * Returns the number of records deleted. Failures are rolled back and reported with a fixed
     * message rather than the cause's text.
     */
    private int delete(String extendEntity,QFilter[] qFilters) {
        int delete = 0;
        try (TXHandle th = TX.requiresNew()) {
            try {
                delete = BusinessDataWriter.delete(extendEntity, qFilters);
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data Delete Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", "Extend Data Delete Error."));
            }
        }
        return delete;
    }

    /**
     * Rows are built before the transaction opens, so preparation errors occur before anything is
     * deleted. Deleting the ids in delParms.p1 comes first, so the new rows are not affected by
     * that filter. The generated ids are not returned.
     */
    public void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        // SaveCommand is passed wherever an EDSaveComInfo is expected, so the same entity choice
        // and row preparation apply.
        String extendEntity = this.getExtendEntity(saveCommand); //先查找对应的存储实体
        QFilter qFilter = new QFilter("id", "in", delParms.p1);
        long[] ids = GlobalIdUtil.genGlobalLongIds(saveCommand.getValue().size());
        List<DynamicObject> extendDatas = this.prepareSaveData(saveCommand, extendEntity, ids);
        try (TXHandle th = TX.requiresNew()) {
            try {
                // 数据删除
                BusinessDataWriter.delete(extendEntity, qFilter.toArray());
                // 数据新增
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(),
                        extendDatas.toArray());
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data delAndSave Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", "Extend Data delAndSave Error."));
            }
        }
    }
}
