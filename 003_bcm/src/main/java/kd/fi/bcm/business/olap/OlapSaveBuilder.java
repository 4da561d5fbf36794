/*
 * Collects everything an OLAP save needs: cube catalog, fixed dimension members, cross dimensions,
 * measures and cell values. doSave turns them into a SaveCommandInfo and a CellSet and hands both
 * to OlapServiceHelper.saveData together with the data-status flag. The setters can be called in
 * any order before doSave.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

public class OlapSaveBuilder {
    private String                      cubecatalog;
    /**
     * Fixed dimensions accumulate in call order; adding the same dimension twice keeps both pairs.
     */
    private List<Pair<String, String>>  fixDimensions = new ArrayList<>();
    private String[]                    crossDimensions;
    private String[]                    measures;
    /**
     * Each pair holds member numbers ordered like crossDimensions, plus the value for that cell.
     */
    private Collection<Pair<String[], Object>> values;

    /**
     * 设置更新时是否同时更新数据状态
     */
    private boolean isNeedUpdateDataStatus = true;

    /**
     *
     * @param cubecatalog 数据库查询路径如100001_RPTFacTable
     */
    public OlapSaveBuilder( String cubecatalog )
    {
        this.cubecatalog = cubecatalog;
    }

    /**
     *
     * @param dimNum 维度编码
     * @param dimMemNum 维度成员编码
     */
    public void addFixedDimension(String dimNum, String dimMemNum)
    {
        fixDimensions.add(Pair.onePair(dimNum, dimMemNum));
    }

    /**
     *
     * @param dimNums 交叉维度编码
     */
    public void setCrossDimensions(String ... dimNums)
    {
        this.crossDimensions = dimNums;
    }

    /**
     * 设置存数字指标
     * @param measures 指标编码，未设置时使用金额字段
     */
    public void setMeasures(String ... measures)
    {
        this.measures = measures;
    }

    /**
     *
     * @param values 交叉维度成员编码组合与对应的数据值
     */
    public void setCellSet(Collection<Pair<String[], Object>> values)
    {
        this.values = values;
        return ;
    }

    public void doSave()
    {
        // Without values doSave does nothing, even when the cross dimensions are unset.
        if(values == null) return;
        checkCondition();
        SaveCommandInfo info = new SaveCommandInfo();
        fixDimensions.forEach(e -> info.addfixedDimension(new String[] {e.p1, e.p2}));
        // Defaults to the money field; only measures[0] receives cell values.
        measures = measures == null ? new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()} : measures;
        info.setMeasures(measures);
        info.addDimensions(crossDimensions);
        CellSet cellSets = new CellSet(crossDimensions, measures);
        cellSets.setFromQuery(false);
        // Cells whose member combination has a null entry are dropped from the caller's own
        // collection, so that collection must support removal.
        values.removeIf(p -> Arrays.asList(p.p1).stream().anyMatch(dim -> dim == null));
        values.iterator().forEachRemaining(v -> {
            cellSets.set(v.p1, measures[0], v.p2);
        });
        OlapServiceHelper.saveData(info, cellSets, this.cubecatalog, isNeedUpdateDataStatus);
    }

    private void checkCondition()
    {
        if(crossDimensions == null) {
            throw new RuntimeException(ResManager.loadKDString("交叉维度组合未设置.", "OlapSaveBuilder_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Reads and writes isNeedUpdateDataStatus, default true, which is passed on to saveData.
     */
    public boolean isNeedMonitorDataStatus() {
        return isNeedUpdateDataStatus;
    }

    public void setNeedMonitorDataStatus(boolean isNeedUpdateDataStatus) {
        this.isNeedUpdateDataStatus = isNeedUpdateDataStatus;
    }

}
