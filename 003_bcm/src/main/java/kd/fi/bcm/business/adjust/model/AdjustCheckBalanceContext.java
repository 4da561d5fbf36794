/*
 * Loads the adjustments of one model and their data rows into lookup structures for balance
 * checks. The constructor indexes adjustments by number, splits them into linkage and source maps
 * by entrysource, and groups data rows by their adjustment. Each row is then wrapped in an
 * AdjustDataCheckBM and stored in a per-adjustment table keyed by group number and sequence. The
 * SchemeContext built in initData supplies the dimensions each wrapper reads.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;

public class AdjustCheckBalanceContext {
    private long modelId = 0L;
    private SchemeContext schemeContext;
    private Map<String, Long> numberMap;
    protected Map<Object, DynamicObject> sourceAdjusts;
    protected Map<Object, DynamicObject> linkAdjusts;
    private Map<Long, Table<String, String, List<IAdjustDataModel>>> adjustDatas;

    private Map<Long, List<DynamicObject>> adjustDataDys;

    public AdjustCheckBalanceContext(Long modelid, List<DynamicObject> adjusts, List<DynamicObject> adjustDatas) {
        // initData must come first, because it creates the maps and the SchemeContext that the
        // loop and initAdjustData use.
        initData(modelid);
        adjusts.forEach(adjustDy -> {
            // If two adjustments share a number, the later id replaces the earlier one.
            numberMap.put(adjustDy.getString("number"), adjustDy.getLong("id"));
            // An adjustment whose entrysource equals the share-linkage or source-linkage value
            // goes to linkAdjusts. Any other value, including null, sends it to sourceAdjusts.
            boolean isLinkAdjust = ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjustDy.getString("entrysource"))
                    || ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(adjustDy.getString("entrysource"));
            (isLinkAdjust ? linkAdjusts : sourceAdjusts).put(adjustDy.getLong("id"), adjustDy);
        });
        // Rows are grouped by the id that transformDimid returns for their adjust field. This
        // replaces the empty map set in initData.
        this.adjustDataDys = adjustDatas.stream().collect(Collectors.groupingBy(adjustData ->
                AdjustmentServiceHelper.transformDimid(adjustData, "adjust")));
        initAdjustData(adjustDataDys);
    }

    protected final void initData(final long modelId) {
        this.modelId = modelId;
        this.numberMap = new HashMap<>(16);
        this.sourceAdjusts = new HashMap<>(16);
        this.linkAdjusts = new HashMap<>(16);
        this.adjustDatas = new HashMap<>(16);
        this.adjustDataDys = new HashMap<>(16);
        this.schemeContext = new SchemeContext(modelId);
    }


    public Map<Long, List<DynamicObject>> getAdjustDataDys() {
        return adjustDataDys;
    }

    //单分录调整单
    public final void initAdjustData(Map<Long, List<DynamicObject>> adjustDataMap) {
        adjustDataMap.forEach((adjustid, adjustDataList) -> {
            // Clearing the existing table first lets a repeat call replace the rows of the given
            // adjustments instead of adding duplicates. Adjustments not in adjustDataMap keep
            // their rows.
            if (adjustDatas.get(adjustid) != null) adjustDatas.get(adjustid).clear();
            adjustDataList.forEach(adjustData -> setGroupMap(adjustid, adjustData, adjustDatas));
        });
    }

    private void setGroupMap(long adjustid, DynamicObject adjustData, Map<Long, Table<String, String, List<IAdjustDataModel>>> tableMap) {
        tableMap.computeIfAbsent(adjustid, adjustKey -> HashBasedTable.create());
        AdjustDataCheckBM adjustDataCheckBM = new AdjustDataCheckBM(adjustData, schemeContext);
        // Rows with the same group number and sequence share one list in the table cell. For
        // example, two rows in group 1 with sequence 2 end up in the same list.
        if (tableMap.get(adjustid).get(adjustDataCheckBM.getGroumnum(), adjustDataCheckBM.getSeq()) == null) {
            tableMap.get(adjustid).put(adjustDataCheckBM.getGroumnum(), adjustDataCheckBM.getSeq(), new ArrayList<>(10));
        }
        tableMap.get(adjustid).get(adjustDataCheckBM.getGroumnum(), adjustDataCheckBM.getSeq()).add(adjustDataCheckBM);
    }


    public Long getIdByNumber(String adjustnumber) {
        return this.numberMap.get(adjustnumber);
    }

    public long getModelId() {
        return modelId;
    }

    public Map<Long, Table<String, String, List<IAdjustDataModel>>> getAdjustDatas() {
        return adjustDatas;
    }


    public Map<String, Long> getNumberMap() {
        return numberMap;
    }
}
