/*
 * Collects the state of one linkage-adjustment generation run and writes it out. Callers record
 * per-source success through putAdjustId and set the source-to-linkage id map, the retained
 * history rows and the new rows, then call saveLinkageData. That method runs three steps in order
 * in one new transaction. It deletes old linkage-sourced data rows, reconciles the bcm_rptadjust
 * headers of sources and linkages, then updates retained rows and saves new ones. The id map must
 * be set before saving, because the first two steps read it without a null check.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 关联调整单生单上下文。
 */
public class LinkageDataCollector {

    /**
     * 原所使用的关联单据
     */
    private DynamicObject[] retainHistoryLinkDatas;

    /**
     * 新生成的关联调整单
     */
    private List<DynamicObject> createLinkageDatas = new ArrayList<>(12);

    /**
     * 操作结果
     */
    private final Map<Long, Boolean> adjustIds = new HashMap<>(16);

    /**
     * 调整单与关联单的映射关系 source -> linkagelink
     */
    private Map<Long, Long> sourceId2LinkageIdMap;

    private OperationResult operationResult = new OperationResult();


    public Map<Long, Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }

    public void setSourceId2LinkageIdMap(Map<Long, Long> sourceId2LinkageIdMap) {
        this.sourceId2LinkageIdMap = sourceId2LinkageIdMap;
    }

    public DynamicObject[] getRetainHistoryLinkDatas() {
        return retainHistoryLinkDatas;
    }

    public void setRetainHistoryLinkDatas(DynamicObject[] retainHistoryLinkDatas) {
        this.retainHistoryLinkDatas = retainHistoryLinkDatas;
    }

    public List<DynamicObject> getCreateLinkageDatas() {
        return createLinkageDatas;
    }

    public void setCreateLinkageDatas(List<DynamicObject> createLinkageDatas) {
        this.createLinkageDatas = createLinkageDatas;
    }

    public Map<Long, Boolean> getAdjustIds() {
        return adjustIds;
    }

    public void putAdjustId(Long adjustId, Boolean createLinkageIsOk) {
        // Once an id's flag is false, it stays false: true after nothing stays true, true after
        // false stays false, and a false argument always wins.
        createLinkageIsOk = createLinkageIsOk ? adjustIds.getOrDefault(adjustId, Boolean.TRUE) : createLinkageIsOk;
        adjustIds.put(adjustId, createLinkageIsOk);
    }

    public boolean createLinkageIsOk(Long adjustId) {
        // Ids that were never recorded count as successful.
        return adjustIds.getOrDefault(adjustId, Boolean.TRUE);
    }

    public boolean hasLinkageData() {
        return !createLinkageDatas.isEmpty() || (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0);
    }

    public void saveLinkageData() {
        PlatUtil.executeWithTXNew(e -> {
            clearLinkageAdjustData(); // 清空关联调整单中的数据 保持最后一次生单的数据
            updateAdjustSourceAndLinkageHead();
            updateLinkageData();
        });
    }

    private void clearLinkageAdjustData() {
        if (!sourceId2LinkageIdMap.isEmpty()) {
            // A linkage id of 0 means the source has no linkage, so it is dropped. Source ids are
            // added so that data rows on both sides are removed.
            List<Long> adjusts = sourceId2LinkageIdMap.values().stream().filter(linkageId -> linkageId != 0L).collect(Collectors.toList());
            adjusts.addAll(sourceId2LinkageIdMap.keySet()); //如果选中中的调整单有生成过关联单，要把关联数据一起更新调
            QFBuilder qfBuilder = new QFBuilder("adjust", QCP.in, adjusts);
            // Only rows whose entrysource is 2, 4 or 6 are removed. Retained history rows are
            // excluded so that the later update can keep them.
            qfBuilder.add("entrysource", QCP.in, new String[]{"2", "4", "6"});
            if (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0) {
                qfBuilder.add("id", QCP.not_in, Arrays.stream(retainHistoryLinkDatas).map(e -> (Long) e.getLong("id")).collect(Collectors.toList()));
            }

            DeleteServiceHelper.delete("bcm_rptadjustdata", qfBuilder.toArray());
        }
    }

    private DynamicObject createLinkageHead(Long linkageId, DynamicObject sourceHeader) {
        // The new header copies the source's status, takes the pre-assigned linkage id and points
        // linkagelinksource back at the source id.
        DynamicObject newLinkAdjust = LinkageMappingServiceHelper.createNewLinkAdjust(sourceHeader);
        newLinkAdjust.set("status", sourceHeader.getString("status"));
        newLinkAdjust.set("id", linkageId);
        newLinkAdjust.set("linkagelinksource", sourceHeader.getLong("id"));
        return newLinkAdjust;
    }

    private void updateAdjustSourceAndLinkageHead() {
        DynamicObject[] sourceAdjusts = BusinessDataServiceHelper.load(sourceId2LinkageIdMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        List<Long> needDeleteLinkageIds = new ArrayList<>(10);
        List<DynamicObject> needCreateLinkages = new ArrayList<>(10);
        String userId = RequestContext.get().getUserId();
        Date now = TimeServiceHelper.now();

        Set<Long> temp = new HashSet<>(16);
        Map<Long, DynamicObject> checkExitsHead = new HashMap<>(16);
        for (DynamicObject sourceAdjust : sourceAdjusts) {
            Long sourceId = sourceAdjust.getLong("id");
            Long linkageId = sourceAdjust.getLong("linkagelinksource");
            Long replaceLinkageId = sourceId2LinkageIdMap.get(sourceId);

            // A source keeps or gains a linkage only if it was recorded in adjustIds and mapped to
            // a nonzero id. Otherwise its old linkage header, if any, is deleted and its link is
            // reset to 0.
            if (adjustIds.containsKey(sourceId) && replaceLinkageId != 0){   //如果选中了此调整单
                //生成了映射 且之前已存在
                if (linkageId.equals(replaceLinkageId)){
                    checkExitsHead.put(linkageId, sourceAdjust);
                } else {
                    //生成了映射，但之前并没有映射 且 新生成了多个关联映射调整单头、
                    if (temp.add(replaceLinkageId))
                        needCreateLinkages.add(createLinkageHead(replaceLinkageId, sourceAdjust));
                }
            } else {
                if (linkageId != 0)
                    needDeleteLinkageIds.add(linkageId);
                replaceLinkageId = 0L;
            }
            // Every loaded source gets its link, modifier and modify time rewritten, whichever
            // branch ran.
            sourceAdjust.set("linkagelinksource", replaceLinkageId);
            sourceAdjust.set("modifier", userId);
            sourceAdjust.set("modifytime", now);
        }

        if (!checkExitsHead.isEmpty()) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("id", QCP.in, checkExitsHead.keySet()).toArray(), null, -1);
            // Missing headers are rebuilt from their source only when fewer headers exist than
            // expected. For example, three unchanged links with two headers found give one new
            // header.
            if (ids.size() != checkExitsHead.size()) {
                for (Map.Entry<Long, DynamicObject> entry : checkExitsHead.entrySet()) {
                    Long k = entry.getKey();
                    DynamicObject v = entry.getValue();
                    if (!ids.contains(k)) {
                        needCreateLinkages.add(createLinkageHead(k, v));
                    }
                }
            }
        }

        if (!needDeleteLinkageIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"), needDeleteLinkageIds.toArray());
        }

        // Sources are updated after stale linkage headers are deleted and before new headers are
        // saved.
        SaveServiceHelper.update(sourceAdjusts);
        if (!needCreateLinkages.isEmpty())
            SaveServiceHelper.save(needCreateLinkages.toArray(new DynamicObject[0]));
    }


    private void updateLinkageData() {
        // Retained rows go through update and new rows go through save, after the header step has
        // run.
        if (retainHistoryLinkDatas != null && retainHistoryLinkDatas.length > 0)
            SaveServiceHelper.update(retainHistoryLinkDatas);
        if (createLinkageDatas != null && !createLinkageDatas.isEmpty()) {
            SaveServiceHelper.save(createLinkageDatas.toArray(new DynamicObject[0]));
        }
    }


    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult op) {
        this.operationResult = op;
    }

}
