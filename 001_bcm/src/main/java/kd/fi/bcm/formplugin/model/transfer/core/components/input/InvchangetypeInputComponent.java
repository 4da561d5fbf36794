/*
 * Converts imported inventory-change-type records to new primary keys and saves them in batches.
 * exchangePk maps each old key to a new global id, or reuses a target id from the thread cache
 * "sourceId2TargetId" when that cache exists. saveData writes the records in groups of 999 and
 * leaves out rows flagged as default.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_invchangetype")
public class InvchangetypeInputComponent extends CommonBillInputComponent {

    private static final Log LOG = LogFactory.getLog(InvchangetypeInputComponent.class);


    public InvchangetypeInputComponent(TransferContext transferContext, EntityName entityName,
                                       PKExchanger pkExchanger, List<DynamicObjWrap> bills) {
        super(transferContext, entityName, pkExchanger, bills);
    }
    /**
     * Builds the old-to-new key map for this entity; a null or empty key set returns an immutable
     * empty map.
     */
    @Override
    public Map<String, String> exchangePk(Set<String> oldPks) {
        if (CollectionUtils.isEmpty(oldPks)) {
            return Collections.EMPTY_MAP;
        }
        Map<String, String> oldNewPkMap = new HashMap<>(oldPks.size());
        List<Object> newPks = null;
        // The thread cache decides the mode: when it holds no map, every key gets a freshly
        // generated id; otherwise cached targets are reused.
        Object obj = ThreadCache.get("sourceId2TargetId");
        if (obj == null) {
            // Generates one global long id per old key and pairs them by position with the set's
            // iteration order, so with keys {a, b} and ids [101, 102], a maps to 101 and b maps to
            // 102.
            newPks = Arrays.stream(GlobalIdUtil.genGlobalLongIds(oldPks.size()))
                    .mapToObj(x -> x).collect(Collectors.toList());
            Object[] oldPkData = new ArrayList<>(oldPks).toArray(new Object[oldPks.size()]);
            for (int i = 0; i < oldPkData.length; i++) {
                Object oldPk = oldPkData[i];
                Object newPk = newPks.get(i);
                oldNewPkMap.put(oldPk.toString(), newPk.toString());
            }
        } else {
            // The cached object is cast unchecked to a String-to-String map; a non-empty cached
            // target id is reused as it is.
            Map<String, String> sourceId2TargetId = (Map<String, String>) obj;
            List<String> idList = new ArrayList<>(oldPks);
            for (String id : idList) {
                String targetId = sourceId2TargetId.get(id);
                if (StringUtils.isNotEmpty(targetId)) {
                    oldNewPkMap.put(id, targetId);
                } else {
                    // A key with no cached target, or an empty one, gets a single new global id.
                    oldNewPkMap.put(id, String.valueOf(GlobalIdUtil.genGlobalLongId()));
                }
            }
        }
        return oldNewPkMap;
    }

    /**
     * Returns early when saving is not required or there are no records.
     */
    @Override
    public void saveData() {
        if (!isRequireSave() || billOrEntries.isEmpty()) {
            return;
        }
        OperateOption op = OperateOption.create();
        // Passes "updateModifyDate" as "false" so the writer is told not to refresh the modify
        // date of the saved rows.
        op.setVariableValue("updateModifyDate", "false");
        // The object type is taken from the first record and used for every batch, so all records
        // must share that type.
        DynamicObjectType objectType = billOrEntries.get(0).getValue().getDynamicObjectType();
        // Processes at most 999 records per save; within each batch, any record whose "isdefault"
        // field is "true" (case-insensitive) is dropped before saving.
        BatchProcessHelper.batchConsume(billOrEntries, 999, list -> {
            //库存变动默认主键和平台固定，不予处理
            DynamicObject[] savedDys = list.stream().filter(x->!("true".equalsIgnoreCase(x.getValue().getString("isdefault")))).map(x->x.getValue()).collect(Collectors.toList()).toArray(new DynamicObject[]{});
            try {
                BusinessDataWriter.save(objectType, savedDys , op);
            } catch (Exception e) {
                // Logs the entity name and the message, then rethrows so the failure stops the
                // remaining batches.
                LOG.error("model_transfer_save_failed on " + objectType.getName() + " on " + e.getMessage(), e);
                throw e;
            }
        });

    }

}
