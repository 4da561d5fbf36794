/*
 * Supporting code for float (dynamic row and column) report sheets. It rewrites sequence-number
 * columns after a refresh, orders sequence areas so that linked areas come after their source, and
 * reorders data rows so entity and intercompany pairs alternate. It also decides which spread data
 * and flag a report record keeps under alternate float, and narrows an area range to one dynamic
 * fragment. For sequences, clearOldSeqInfo blanks the areas first. reGenerateSeqCol then takes the
 * areas in the order from getSortSeqPositionInfo, trims each range with getLastEffectRangeModel,
 * writes the numbers and returns one update map per written cell.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AutoFloatUtil {

    /**
     * 为未浮动的组织维成员补全父子编码
     * @param modelId
     * @param basePointInfo
     */
    public static void fixBaseInfo(long modelId, BasePointInfo basePointInfo){
        // Only inner lines that are not floated and whose dimension is the entity dimension are
        // touched. Members that already carry a parent-son number keep it.
        basePointInfo.getBasePointInnerLineInfo().forEach(f -> {
            if(!f.isFloated() && DimTypesEnum.ENTITY.getNumber().equals(f.getDimension().getNumber())){
                f.getDynaMembScopes().forEach(s->{
                    // The member must be a DimMember, because the value is written through a cast
                    // below.
                    if(s.getMember().getPar_SonNum() == null){
                        // 按ID取不到时再按编码查找
                        IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(modelId), DimEntityNumEnum.ENTITY.getEntityNum(), s.getMember().getId());
                        if(node == IDNumberTreeNode.NotFoundTreeNode){
                            // If the lookup by number also finds nothing, whatever node it returns
                            // supplies the parent-son number.
                            node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), s.getMember().getNumber());
                        }
                        ((DimMember) s.getMember()).setPar_SonNum(node.getParent_SonNumber());
                    }
                });
            }
        });
    }



    /**
     * reGenerate Sequence Column and set MapCell
     * @param sm
     * @return
     */
    public static List<Map<String,Object>> reGenerateSeqCol(SpreadManager sm) {
        // Only the first sheet of the book is read and written.
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String,Object>> maps = new ArrayList<>(16);
        // With no area manager or no positions, nothing is written and an empty list is returned.
        if (Objects.isNull(sm.getAreaManager()) ||
                CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())) {
            return maps;
        }
        for (PositionInfo positionInfo : getSortSeqPositionInfo(sm)) {
            SequenceInfo sequenceInfo = positionInfo.getSequenceInfo();
            String prefix = sequenceInfo.getPrefix();
            String suffix = sequenceInfo.getSuffix();
            String seqArea = sequenceInfo.getSeqArea();
            SequenceInfo fromarea = sequenceInfo.getFromarea();
            int initvalue = sequenceInfo.getInitvalue();
            // A linked area continues from its source: it starts at the source's end value when
            // isExitEffectValue is set, else at the source's initial value. Example: the source
            // starts at 1 and fills 5 cells, so its end value is stored as 6 and this area starts
            // at 6.
            if(fromarea!=null){
                initvalue = fromarea.isExitEffectValue()?fromarea.getEndValue():fromarea.getInitvalue();
            }
            //序列所在区域
            RangeModel effectRangModel = new RangeModel(seqArea);


            // The counter is an AtomicInteger so the cell lambdas below can advance it.
            AtomicInteger endValue = new AtomicInteger(initvalue);


            // For an extension area, the range is cut back to the last row or column holding a
            // non-empty value.
            if(Objects.nonNull(positionInfo.getExtendInfo())){//扩展区域
                //适用于扩展区域不存在偏移的序列填充，若扩展区域数据变少，序列缺失无法填充至末尾
                effectRangModel = getLastEffectRangeModel(positionInfo.getExtendInfo().isDirectHoriz(),sequenceInfo.isDirectHoriz(),new RangeModel(sequenceInfo.getSeqArea()),new RangeModel(positionInfo.getAreaRange()),sheet,true);
            }else if (CollectionUtils.isNotEmpty(positionInfo.getBasePoints())){//动态行列
                // Starting from null keeps the shared fill at the end from running a second time
                // for dynamic areas.
                effectRangModel = null;
                // Each dynamic fragment is numbered right away, in sortBasePoint order, so numbers
                // run on across fragments.
                for (BasePointInfo basePointInfo : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {
                    //适用于动态区域多个零散片段的序列填充
                    effectRangModel = getLastEffectRangeModel(basePointInfo.isDirectHoriz(),sequenceInfo.isDirectHoriz(),new RangeModel(sequenceInfo.getSeqArea()),new RangeModel(basePointInfo.getDynaRange()),sheet,false);
                    if(Objects.nonNull(effectRangModel)){
                        sheet.iteratorRangeCells(effectRangModel,true,cell -> {
                            cell.setValue(TemplateSeqUtil.generateCellValueForSequence(prefix,endValue.get(),suffix));
                            maps.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(),cell.getCol(),cell.getValue()));
                            endValue.getAndIncrement();
                        });
                        // Reset after filling, so the same cells are not numbered again by the
                        // block below.
                        effectRangModel = null;
                    }
                }
            }
            // This covers a plain area, where the whole seqArea is used, and the trimmed extension
            // range. A null range writes nothing.
            if(Objects.nonNull(effectRangModel)){
                sheet.iteratorRangeCells(effectRangModel,true,cell -> {
                    cell.setValue(TemplateSeqUtil.generateCellValueForSequence(prefix,endValue.get(),suffix));
                    maps.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(),cell.getCol(),cell.getValue()));
                    endValue.getAndIncrement();
                });
            }
            // The stored value is one past the last number written. Linked areas read it as their
            // start.
            sequenceInfo.setEndValue(endValue.get());
        }
        return maps;
    }

    /**
     * floatType is the data area's direction and isDirect the sequence's; true means horizontal in
     * both cases. A horizontal sequence gives one row (the sequence's first row) across the data
     * columns. A vertical one gives one column across the data rows. Example: a vertical sequence
     * at X 1 with data rows Y 5..20 gives X 1, Y 5..20.
     */
    private static RangeModel getLastEffectRangeModel(boolean floatType, boolean isDirect, RangeModel seqModel, RangeModel dataRangeModel, Sheet sheet,boolean isExt) {
        int startRow = isDirect?seqModel.getY_start():dataRangeModel.getY_start();
        int endRow = isDirect?seqModel.getY_start():dataRangeModel.getY_end();
        int startCol = isDirect?dataRangeModel.getX_start():seqModel.getX_start();
        int endCol = isDirect?dataRangeModel.getX_end():seqModel.getX_start();
        RangeModel effectRangModel = new RangeModel(startCol,endCol,startRow,endRow);
        //判断本行或本列是否存在数据（序列下方或右方）的断点
        Predicate<Cell> predicate = new Predicate<Cell>(){
            @Override
            public boolean test(Cell cell) {
                // In extension areas a cell counts as data when its value is non-null and its text
                // is non-empty. In dynamic areas it counts when it lies in the data domain.
                return isExt?Objects.nonNull(cell.getValue()) && StringUtils.isNotEmpty(cell.getValue().toString()):cell.isMdDataDomain();
            }
        };
        // Trimming happens only when the sequence and the data area run the same way. Otherwise
        // the range is returned untrimmed.
        if((isDirect && floatType) || (!isDirect && !floatType)){
            int lastIndex = -1;
            // The scan runs back from the far end to the first row or column with any matching
            // cell in what the sheet returns for it. Example: rows 5..20 with data last in row 12
            // gives Y_end 12, so numbers go into rows 5..12.
            for (int end = isDirect?endCol:endRow; end >= (isDirect?startCol:startRow); end--) {
                List<Cell> cells = isDirect?sheet.getCol(end):sheet.getRow(end);
                if(cells.stream().anyMatch(cell -> predicate.test(cell))){
                    lastIndex = end;
                    break;
                }
            }
            // No data at all gives null, so the caller writes no numbers for this range.
            if(lastIndex==-1){
                effectRangModel = null;
                return effectRangModel;
            }
            if(isDirect){
                effectRangModel.setX_end(lastIndex);
            }else{
                effectRangModel.setY_end(lastIndex);
            }
        }
        return effectRangModel;
    }

    /**
     * Get Sorted PositionInfos having SequenceInfo
     * @param sm
     * @return
     */
    private static List<PositionInfo> getSortSeqPositionInfo(SpreadManager sm){

        List<PositionInfo> positionInfos = new ArrayList<>(16);
        List<String> dataAreaList = new ArrayList<>(16);

        //获取排序后的序列区域
        Set<PositionInfo> infoSet = sm.getAreaManager().getPostionInfoSet().stream().filter(f -> f.getSequenceInfo() != null).collect(Collectors.toSet());
        if(CollectionUtils.isNotEmpty(infoSet)){
            Iterator<PositionInfo> iterator = infoSet.iterator();
            while(iterator.hasNext()){
                PositionInfo e = iterator.next();
                // Areas with no fromarea are roots and go first. Their area ranges seed the list
                // of placed data areas.
                if(Objects.isNull(e.getSequenceInfo().getFromarea())){
                    positionInfos.add(e);
                    dataAreaList.add(e.getAreaRange());
                    iterator.remove();
                }
            }
            // With no roots, no linked area can match, so the result holds roots only, or nothing.
            if(!infoSet.isEmpty() && !positionInfos.isEmpty()){
                AtomicInteger cycNums = new AtomicInteger(0);
                // Cap on passes: (placed + remaining) * remaining. Example: 2 roots and 3 linked
                // areas give (2+3)*3 = 15.
                dealPositionInfos(positionInfos,dataAreaList,
                        infoSet,cycNums, (positionInfos.size() + infoSet.size()) * infoSet.size() );
            }
        }
        return positionInfos;
    }


    /**
     * Each pass moves every remaining area whose fromarea data area is already placed, then
     * recurses while any remain. An area placed in a pass adds its range at once, so a chain can
     * advance several links in one pass. Areas whose source is never placed are left out of the
     * result.
     */
    private static void dealPositionInfos(List<PositionInfo> positionInfos, List<String> dataAreaList, Set<PositionInfo> infoSet,AtomicInteger cycNums,int maxCycNums) {
        //  循环次数过多，不在进入循环
        if(cycNums.get() > maxCycNums){
            return;
        }
        cycNums.getAndIncrement();
        if(CollectionUtils.isNotEmpty(infoSet) && CollectionUtils.isNotEmpty(dataAreaList)){
            Iterator<PositionInfo> iterator = infoSet.iterator();
            while(iterator.hasNext()){
                PositionInfo e = iterator.next();
                // Matching compares the range strings exactly.
                if(dataAreaList.contains(e.getSequenceInfo().getFromarea().getDataArea())){
                    positionInfos.add(e);
                    dataAreaList.add(e.getAreaRange());
                    iterator.remove();
                }
            }
        }
        if (CollectionUtils.isNotEmpty(infoSet) && CollectionUtils.isNotEmpty(dataAreaList)) {
            dealPositionInfos(positionInfos, dataAreaList, infoSet , cycNums,maxCycNums);
        }
    }


    /**
     * Clear the sequence column every time  before refresh
     * @param sm
     */
    public static void clearOldSeqInfo(SpreadManager sm) {
        // The whole seqArea is cleared, not a trimmed range, so numbers left beyond the current
        // data are removed too.
        if (Objects.isNull(sm.getAreaManager()) ||
                CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        sm.getAreaManager().getPostionInfoSet()
                .forEach(p -> {
                    if (Objects.nonNull(p.getSequenceInfo())) {
                        sheet.iteratorRangeCells(new RangeModel(p.getSequenceInfo().getSeqArea()),
                                cell -> cell.setValue(null));
                    }
                });
    }

    /**
     * 对数据进行轮流上浮调整，及轮流组织-内方，组织-内方，组织-内方。把组织或内方放在中间即可实现
     *
     * @param rows
     * @param dims
     * @param isAlternateFloat
     * @return
     */
    public static List<Row> alternateFloatData(List<Row> rows, List<String> dims,boolean isAlternateFloat) {
        // The rows come back unchanged when alternate float is off, when dims lack the entity or
        // intercompany dimension, or when there are no rows.
        if (!isAlternateFloat) {
            return rows;
        }
        if (!dims.containsAll(Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber()))) {
            return rows;
        }
        if (rows.isEmpty()) {
            return rows;
        }
        // The loop removes every row from the input list as it goes, so the caller's list ends up
        // empty and must allow removal.
        List<Row> newRows = new ArrayList<>(rows.size());
        Iterator<Row> iterator = rows.iterator();
        // The map holds the mirror key of the last added row: entity and intercompany swapped, all
        // other dims copied.
        Map<String, String> map = new HashMap<>(16);
        boolean isFirst = true;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Map<String, String> tempMap = new HashMap<>(16);
            // Matches a row not yet placed whose dims equal the mirror key. The current row is
            // still in the list while this runs, so it can match itself.
            Predicate<Row> predicate = new Predicate<Row>() {
                @Override
                public boolean test(Row r) {
                    if (map.isEmpty() || newRows.contains(r)) {
                        return false;
                    }
                    tempMap.clear();
                    dims.forEach(k -> tempMap.put(k, r.getString(k)));
                    return map.equals(tempMap);
                }
            };
            //先把与上一行组织-内方对应的行都放在本行上面去。
            if (!isFirst) {
                Optional<Row> optional = rows.stream().filter(predicate).findFirst();
                //假设取到了与上一个组织-内方对应的组织-内方
                if (optional.isPresent()) {
                    Row row1 = optional.get();
                    newRows.add(row1);
                    getLastRowMap(map, dims, row1);
                }
            } else {
                isFirst = false;
            }
            //再放入自己
            if (!newRows.contains(row)) {
                newRows.add(row);
                getLastRowMap(map, dims, row);
            }
            iterator.remove();
        }

        // Only the local variable changes; callers get the new order through the return value.
        rows = newRows;
        return rows;
    }

    /**
     * 获取上一行
     *
     * @param map
     * @param dims
     * @param row
     */
    private static void getLastRowMap(Map<String, String> map, List<String> dims, Row row) {
        // Only the entity and intercompany values are swapped; other dimensions are copied as they
        // are.
        dims.forEach(k -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                map.put(DimTypesEnum.ENTITY.getNumber(), row.getString(DimTypesEnum.INTERCOMPANY.getNumber()));
            } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(k)) {
                map.put(DimTypesEnum.INTERCOMPANY.getNumber(), row.getString(DimTypesEnum.ENTITY.getNumber()));
            } else {
                map.put(k, row.getString(k));
            }
        });
    }


    /**
     * Loads the bcm_reportentity record by primary key and returns null when none is found. The
     * data and spreadjson fields are replaced in memory with the pair from
     * dealAlternateFloatRecord; this method does not save the record.
     */
    public static DynamicObject getAlternateFloatRecord(TemplateModel template, Object pk, String selectProperties){
        DynamicObject currentreport = BusinessDataServiceHelper.loadSingle(pk, "bcm_reportentity", selectProperties);

        if (Objects.isNull(currentreport)) {
            return currentreport;
        }

        Pair<String, String> pair = dealAlternateFloatRecord(template,currentreport.getString("data"),currentreport.getString("spreadjson"));

        currentreport.set("data", pair.p1);
        currentreport.set("spreadjson",pair.p2);

        return currentreport;
    }

    /**
     * With empty report data, the template's rptData is used and the given spread JSON is kept.
     */
    public static Pair<String, String> dealAlternateFloatRecord(TemplateModel template,String spreadSerial,String spreadJson){
        if (StringUtils.isNotEmpty(spreadSerial)) {

            SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
            // The report's own flag decides whether it is cleared below.
            boolean isReportSet = sm.getBook().getSheet(0).isAlternateFloat();
            //上报人或处理人
            //用户的数据模板是实时查询数据的模板
            if (TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(template)) {
                SpreadManager templateSm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                //要是模板开启了‘轮流上浮’
                if (templateSm.getBook().getSheet(0).isAlternateFloat()) {
                    //且都在组织和内方的动态行列中
                    if (isOrgAndIcFloat(templateSm)) {
                        //报表的模板数据不允许改变，且模板数据不允许轮流上浮则最开始一清二白
                        spreadSerial = template.getRptData();
                        // The report's data is replaced by the template's. Both strings then come
                        // from the template, so the report's flag must not be cleared and
                        // re-serialized.
                        spreadJson = template.getRptSpreadJson();
                        isReportSet = false;
                    }
                }
            }

            // This re-serializes the report's parsed manager with the flag off, so a saved report
            // that set alternate float loses the flag.
            if (isReportSet) {
                sm.getBook().getSheet(0).setAlternateFloat(false);
                spreadSerial = JsonSerializerUtil.toJson(sm);
            }
        } else {
            spreadSerial = template.getRptData();
        }
        return Pair.onePair(spreadSerial, spreadJson);
    }
    /**
     * True when some position has a base point whose inner lines include a floated entity line and
     * a floated intercompany line. They can be two different lines.
     */
    private static boolean isOrgAndIcFloat(SpreadManager sm){
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        if(CollectionUtils.isNotEmpty(postionInfoSet)){
            Predicate<PositionInfo> predicate = new Predicate<PositionInfo>() {
                @Override
                public boolean test(PositionInfo p) {
                    List<BasePointInfo> basePoints = p.getBasePoints();
                    if(CollectionUtils.isNotEmpty(basePoints)){
                        //且至少一对在组织内方的动态行列中
                        return basePoints.stream().anyMatch(e->{
                            boolean isOrgFloat = e.getBasePointInnerLineInfo().stream().anyMatch(b -> b.isFloated() && DimTypesEnum.ENTITY.getNumber().equals(b.getDimension().getNumber()));
                            boolean isIcFloat = e.getBasePointInnerLineInfo().stream().anyMatch(b -> b.isFloated() && DimTypesEnum.INTERCOMPANY.getNumber().equals(b.getDimension().getNumber()));
                            return isOrgFloat && isIcFloat;
                        });
                    }
                    return false;
                }
            };
            return postionInfoSet.stream().anyMatch(predicate);
        }
        return false;
    }


    /**
     * Extension areas and positions that do not float return their full area range. Otherwise only
     * the rows (isRow) or the columns are narrowed to the first base point whose dynamic range
     * holds index. Example: area rows 1..30, fragment rows 10..15 and index 12 give rows 10..15
     * with the area's columns.
     */
    public static RangeModel getFloatRangeModel(PositionInfo pos, int index, boolean isRow) {
        RangeModel rangeModel = new RangeModel(pos.getAreaRange());
        if (pos.getExtendInfo() != null || !pos.isFloatPosition()) {
            return rangeModel;
        }
        Predicate<BasePointInfo> predicate = new Predicate<BasePointInfo>() {
            @Override
            public boolean test(BasePointInfo b) {
                return isRow ? new RangeModel(b.getDynaRange()).isRowInArea(index) : new RangeModel(b.getDynaRange()).isColInArea(index);
            }
        };
        Optional<BasePointInfo> optional = pos.getBasePoints().stream().filter(predicate).findFirst();
        // An index outside every fragment leaves the full area range.
        if (!optional.isPresent()) {
            return rangeModel;
        }
        BasePointInfo basePointInfo = optional.get();
        if (basePointInfo != null) {
            RangeModel range = new RangeModel(basePointInfo.getDynaRange());
            if (isRow) {
                rangeModel.setY_start(range.getY_start());
                rangeModel.setY_end(range.getY_end());
            } else {
                rangeModel.setX_end(range.getX_end());
                rangeModel.setX_start(range.getX_start());
            }
        }
        return rangeModel;
    }

}
