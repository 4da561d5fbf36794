/*
 * Copies and deletes bos_attachment records that belong to report adjustments. copyAttachment
 * first asks getAttachmentSrcAdjust which adjustment actually holds the attachments for each
 * source adjustment. That method follows share-type entries to the shared adjustment, recursively,
 * and source-linkage entries to their linked source. copyAttachment then loads the holders'
 * attachments, clones each one for every source adjustment that resolves to its holder, and points
 * each clone at the copied adjustment. clearAttachment deletes the attachments owned by the given
 * adjustments. Both work in a new transaction on the bos_attachment route and log failures instead
 * of rethrowing them.
 */
package kd.fi.bcm.business.adjust.attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 调整单附件操作
 * 复制/删除
 */
public class AdjustAttachmentHelper {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustAttachmentHelper.class);
    private static final String BOS_ATTACHMENT = "bos_attachment";
    private static final String FINTERID = "fInterID";

    /**
     * 复制附件
     *
     * @param src2tarAdjustMap key-原调整单id,value-复制的调整单id
     */
    public static void copyAttachment(Map<Long, Long> src2tarAdjustMap) {
        // A null or empty map returns at once, with no lookup or transaction.
        if (CollectionUtils.isEmpty(src2tarAdjustMap)) {
            return;
        }
        // The holder lookup runs before the attachment transaction is opened.
        Map<Long, Long> attachmentSrcAdjust = getAttachmentSrcAdjust(src2tarAdjustMap.keySet());
        try (
                TXHandle tx = TX.requiresNew(BOS_ATTACHMENT)) {
            String selectFields = String.join(",", EntityMetadataCache.getDataEntityType(BOS_ATTACHMENT).getAllFields().keySet());
            // fInterID holds ids as text, which is why the owner ids are turned into strings.
            QFilter qf = new QFilter(FINTERID, "in", attachmentSrcAdjust.values().stream().map(Object::toString).collect(Collectors.toSet())).and("fBillType", "=", "bcm_rptadjust");
            DynamicObject[] attachmentCols = BusinessDataServiceHelper.load(BOS_ATTACHMENT, selectFields, qf.toArray());
            if (null != attachmentCols) {
                // One global id is used per call, and the fnumber suffix is the running copy
                // count, so numbers are unique within a call; for example, the third clone gets
                // rc-upload-copy-<gid>-2.
                long gid = GlobalIdUtil.genGlobalLongId();
                CloneUtils cloneUtils = new CloneUtils(true, true);
                List<DynamicObject> copyList = new ArrayList<>(attachmentCols.length);
                // An attachment is copied once for each source adjustment that resolves to its
                // owner; for example, if two share adjustments both resolve to adjustment 10, each
                // of 10's attachments is cloned twice.
                for (int i = 0; i < attachmentCols.length; i++) {
                    String owner = attachmentCols[i].getString("fInterID");
                    for (Map.Entry<Long, Long> entry : attachmentSrcAdjust.entrySet()) {
                        if (!owner.equals(entry.getValue().toString())) {
                            continue;
                        }
                        DynamicObject clone = (DynamicObject)cloneUtils.clone(attachmentCols[i].getDataEntityType(), attachmentCols[i]);
                        // Resolves from attachment owner to each source adjustment, then to its copied
                        // adjustment.
                        clone.set("fInterID", src2tarAdjustMap.get(entry.getKey()) + "");
                        clone.set("fnumber", String.format("rc-upload-copy-%s-%s", gid, copyList.size()));
                        copyList.add(clone);
                    }
                }
                //批量保存
                SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // Errors are only logged, so callers cannot tell whether any copies were saved.
            log.error(e);
        }
    }

    /**
     * 查找附件对应的调整源单据(例如间接差异调整、联动调整的源单据)
     *
     * @param adjustIds 需要查找的调整单
     * @return k-附件原调整单,v-附件依据调整单
     */
    public static Map<Long, Long> getAttachmentSrcAdjust(Collection<Long> adjustIds) {
        // The result maps each found adjustment id to the id whose attachments apply. Plain
        // adjustments map to themselves, and ids that are not loaded are absent.
        Map<Long, Long> resMap = new HashMap<>(16);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_rptadjust", "id,shareentry.shareadjust,linkagelinksource,entrysource",
                new QFilter[]{new QFilter("id", "in", adjustIds)});
        if (null != dys) {
            //调整源调整单id-间接差异调整单id
            Map<Long, Long> sharAdjustIds = new HashMap<>(10);
            for (DynamicObject dy : dys) {
                long adjustId = dy.getLong("id");
                String entrySource = dy.getString("entrysource");
                // For share types, the first share entry's adjustment becomes the provisional
                // holder and is queued for another pass. For example, if share adjustment 5 points
                // at 7 and 7 is source-linked to 3, the first pass puts 5→7 and the recursive pass
                // returns 7→3, which overwrites this to 5→3.
                if (ElimHeaderSourceEnum.SHARE.getValue().equals(entrySource) || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(entrySource)) {
                    //调整源调整单id-间接差异调整单id
                    adjustId = dy.getDynamicObjectCollection("shareentry").get(0).getLong("shareadjust.id");
                    sharAdjustIds.put(adjustId, dy.getLong("id"));
                } else if (ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrySource)) {
                    adjustId = dy.getLong("linkagelinksource");
                }
                resMap.put(dy.getLong("id"), adjustId);
            }
            if (!CollectionUtils.isEmpty(sharAdjustIds)) {
                //再次查找附件对应的真实调整单
                Map<Long, Long> temp = getAttachmentSrcAdjust(sharAdjustIds.keySet());
                temp.forEach((sharAdjust, srcAdjust) -> resMap.put(sharAdjustIds.get(sharAdjust), srcAdjust));
            }
        }
        return resMap;
    }

    /**
     * 清除附件
     *
     * @param adjustIds
     */
    public static void clearAttachment(Collection<Long> adjustIds) {
        try (
                TXHandle tx = TX.requiresNew(BOS_ATTACHMENT)) {
            // A null or empty collection deletes nothing, though the transaction is still opened.
            if (!CollectionUtils.isEmpty(adjustIds)) {
                // Only attachments whose bill type is bcm_rptadjust are deleted, with ids matched
                // as text in the same way as in copyAttachment.
                QFilter qf = new QFilter(FINTERID, "in", adjustIds.stream().map(Object::toString).collect(Collectors.toList()))
                        .and("fBillType", "=", "bcm_rptadjust");
                DeleteServiceHelper.delete(BOS_ATTACHMENT, qf.toArray());
            }
        } catch (Exception e) {
            // As with copying, failures are logged and not passed on to the caller.
            log.error(e);
        }
    }
}
