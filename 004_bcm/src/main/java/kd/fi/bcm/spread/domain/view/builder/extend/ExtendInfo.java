/*
 * Holds the settings of one extended data source block: model number and group, the chosen column
 * numbers, floating dimensions, sort and calculation rules, a top-N setting, custom headers and a
 * column name map. Removing a column cascades through all of these, and turning off the data
 * source organisation removes the entity column the same way. The list getters return copies, so
 * callers change contents through addCol, addFloatdim, addSortInfo or the setters. getCols takes
 * the entity column out of the list or puts it in front, depending on the flag passed.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

public class ExtendInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String extModelNumber;
    private String extGroup;
    private boolean isRepAutoAgg;
    private boolean isNumShowSum;
    private boolean isCheckUnique;
    private boolean isShowDataSourceOrg;//联查是否展示数据源组织
    private PositionInfo.FloatMemDisplayPattern orgDisplayPattern;//组织列名称显示样式

    public ExtendInfo(String extModelNumber, String extGroup) {
        this.extModelNumber = extModelNumber;
        this.extGroup = extGroup;
        // A new instance starts with isColChange true, the same state that addCol sets.
        this.isColChange = true;
    }

    private boolean isShowFolatZeroRow = false;//填列数据源时，是否导出0值记录,默认不导出
    private int direct = 2;//填列外联数据方向,1代表水平,2代表垂直
    private String topField;//top前N字段
    private int topCount;// 前N笔

    private Map<String, String> customColName = new HashMap<>(16);//自定义表头

    private List<String> cols = new ArrayList<>(10);
    /**
     * Set to true by the constructor and by addCol. setCols and removeColField leave it as it is.
     */
    private boolean isColChange;

    //判断是否有前N
    public boolean hasTopSetting() {
        // Only topField decides this, so a topCount left without a topField does not count as a
        // top-N setting.
        return StringUtils.isNotEmpty(topField);
    }

    /**
     * Also throws away every custom header name, not only the top-N field and count.
     */
    public void clearTopSetting() {
        setTopField(null);
        setTopCount(0);
        setCustomColName(new HashMap<>(16));
    }

    public String getTopField() {
        return topField;
    }

    public void setTopField(String topField) {
        this.topField = topField;
    }

    public int getTopCount() {
        return topCount;
    }

    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }

    public Map<String, String> getCustomColName() {
        // Replaces a null map, for example one passed to setCustomColName, so callers always get a
        // map they can write to.
        if (customColName == null){
            customColName = new HashMap<>(16);
        }
        return customColName;
    }

    public void setCustomColName(Map<String, String> customColName) {
        this.customColName = customColName;
    }

    public boolean isDirectHoriz() {
        // Every direct value other than 1 counts as not horizontal, including the default of 2.
        return 1 == direct;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public boolean isShowFolatZeroRow() {
        return isShowFolatZeroRow;
    }

    public void setShowFolatZeroRow(boolean isShowFolatZeroRow) {
        this.isShowFolatZeroRow = isShowFolatZeroRow;
    }

    public PositionInfo.FloatMemDisplayPattern getOrgDisplayPattern() {
        if(orgDisplayPattern == null){
            orgDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;//初始化不传为默认值
        }
        return orgDisplayPattern;
    }

    public boolean isColChange() {
        return isColChange;
    }

    public void setColChange(boolean isColChange) {
        this.isColChange = isColChange;
    }

    /**
     * Kept in step with cols: setCols clears it, removeColField removes one entry, and
     * getColNumberToName returns only a copy.
     */
    private Map<String,String> colNumberToName = new HashMap<>(16);

    public void setOrgDisplayPattern(PositionInfo.FloatMemDisplayPattern orgDisplayPattern) {
        this.orgDisplayPattern = orgDisplayPattern;
    }

    private List<FloatDimInfo> floatdims = new ArrayList<>(3);

    private List<SortInfo> sortInfos = new ArrayList<>(3);
    private List<CalculateInfo> calculateInfos = new ArrayList<>();

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public void setExtModelNumber(String extModelNumber) {
        this.extModelNumber = extModelNumber;
    }

    public boolean isRepAutoAgg() {
        return isRepAutoAgg;
    }

    public void setRepAutoAgg(boolean repAutoAgg) {
        this.isRepAutoAgg = repAutoAgg;
    }

    public boolean isNumShowSum() {
        return isNumShowSum;
    }

    public void setNumShowSum(boolean numShowSum) {
        isNumShowSum = numShowSum;
    }

    public boolean isCheckUnique() {
        return isCheckUnique;
    }

    public void setCheckUnique(boolean checkUnique) {
        this.isCheckUnique = checkUnique;
    }

    /**
     * Does not check for duplicates, so a number added twice is in the list twice.
     */
    public boolean addCol(String col) {
        setColChange(true);
        return cols.add(col);
    }

    public List<String> getCols() {
        return getCols(false);
    }

    public List<String> getCols(boolean isIncludeOrg) {
        List<String> list = new ArrayList<>(this.cols);
        if(isIncludeOrg){
            // With cols [A, B] and the organisation shown, the result is [ENTITY, A, B]. If cols
            // already holds the entity number, the list is returned in its stored order.
            if(this.isShowDataSourceOrg && !cols.contains(DimTypesEnum.ENTITY.getNumber())){
                list.add(0,DimTypesEnum.ENTITY.getNumber());
            }
        }else {
            // List.remove(Object) drops only the first entity entry, so the plain getCols hides
            // the entity column added to cols by addCol.
            list.remove(DimTypesEnum.ENTITY.getNumber());
        }
        return list;
    }

    public List<String> getFloatDimNums(){
        List<String> fDimNums = this.floatdims.stream().map(c -> c.getDimension().getNumber()).collect(Collectors.toList());
        return fDimNums;
    }

    public void setCols(List<String> cols) {
        // The map is cleared because its entries belong to the old column list. The list passed in
        // is stored as it is, not copied.
        if(this.colNumberToName != null){
            this.colNumberToName.clear();
        }
        this.cols = cols;
    }


    /**
     * Returns the scopes of the first floating dimension whose number matches, or null when no
     * dimension matches.
     */
    public List<DynaMembScopeInfo> getFloatMemberScope(String dimNum){
        for (FloatDimInfo  floatdim : getFloatdims()){
            if(floatdim.getDimension().getNumber().equals(dimNum)){
                return floatdim.getDynaMembScopes();
            }
        }
        return null;
    }

    public PositionInfo.FloatMemDisplayPattern getFloatMemberDisplay(String dimNum){
        for (FloatDimInfo  floatdim : getFloatdims()){
            if(floatdim.getDimension().getNumber().equals(dimNum)){
                return floatdim.getFloatMemDisplayPattern();
            }
        }
        return null;
    }

    public void removeColField(String colNumber){
        cols.remove(colNumber);
        floatdims.removeIf(p -> p.getDimension().getNumber().equals(colNumber));
        // Calculation and sort rules are rebuilt into new filtered lists, which drops every rule
        // on the removed column, not only the first.
        calculateInfos = calculateInfos.stream().filter(calculateInfo -> !calculateInfo.getCalcol().equals(colNumber)).collect(Collectors.toList());
        sortInfos = sortInfos.stream().filter(sortInfo -> !sortInfo.getSortField().equals(colNumber)).collect(Collectors.toList());
        if(this.colNumberToName != null){
            this.colNumberToName.remove(colNumber);
        }
        // Removing the top-N field clears the whole top-N setting and all custom headers. Any
        // other column loses only its own custom header.
        if (colNumber.equals(topField)) {
            clearTopSetting();
        }else if (customColName != null){
            customColName.remove(colNumber);
        }
    }

    public boolean addFloatdim(FloatDimInfo fd) {
        return floatdims.add(fd);
    }

    public List<FloatDimInfo> getFloatdims() {
        return new ArrayList<>(floatdims);
    }

    public void setFloatdims(List<FloatDimInfo> floatdims) {
        this.floatdims = floatdims;
    }

    public boolean addSortInfo(SortInfo si) {
        return sortInfos.add(si);
    }

    public List<SortInfo> getSortInfos() {
        return new ArrayList<>(sortInfos);
    }

    /**
     * Sorts by ascending priority only when asked. Because the stream is ordered, equal priorities
     * keep their insertion order, so priorities 2, 0, 1 come out as 0, 1, 2.
     */
    public List<SortInfo> getSortInfos(boolean isSort) {
        if(!sortInfos.isEmpty() && isSort){
            List<SortInfo> orderSortInfos = new ArrayList<>(sortInfos.size());
            sortInfos.stream().sorted(Comparator.comparingInt(e -> e.getSortpriority())).forEach(s -> orderSortInfos.add(s));
            return orderSortInfos;
        }
        return new ArrayList<>(sortInfos);
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    public void setCalculateInfos(List<CalculateInfo> calculateInfos) {
        this.calculateInfos = calculateInfos;
    }

    public List<CalculateInfo> getCalculateInfos() {
        return new ArrayList<>(calculateInfos);
    }

    public String getExtGroup() {
        return extGroup;
    }

    public void setExtGroup(String extGroup) {
        this.extGroup = extGroup;
    }

    public boolean isShowDataSourceOrg() {
        return isShowDataSourceOrg;
    }

    public void setShowDataSourceOrg(boolean showDataSourceOrg) {
        isShowDataSourceOrg = showDataSourceOrg;
        // Turning the flag off also sets the display pattern to NO and removes the entity column
        // through removeColField. Turning it back on restores neither.
        if(!showDataSourceOrg){
            this.orgDisplayPattern = PositionInfo.FloatMemDisplayPattern.NO;
            removeColField(DimTypesEnum.ENTITY.getNumber());
        }
    }

    public Map<String, String> getColNumberToName() {
        if(this.colNumberToName == null){
            this.colNumberToName = new HashMap<>(16);
        }
        return new HashMap<>(this.colNumberToName);
    }

    public void setColNumberToName(Map<String, String> colNumberToName) {
        this.colNumberToName = colNumberToName;
    }


    /**
     * Starts from the list without the entity column, then removes each fixed-member floating
     * dimension. For example, cols [A, B, C] with B fixed gives [A, C].
     */
    public List<String> getColsWithoutUnflooatMember() {
        List<String> list = getCols(false);
        getFloatdims().forEach(e -> {
            if (e.isFixMember()) {
                list.remove(e.getDimension().getNumber());
            }
        });
        return list;
    }

}
