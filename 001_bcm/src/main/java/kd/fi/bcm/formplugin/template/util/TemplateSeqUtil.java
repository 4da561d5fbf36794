/*
 * Fills and clears sequence-number cells ("顺序行次") in a spreadsheet template, where each sequence
 * area belongs to a data area and may continue numbering from another area through a from-area
 * chain. markSeqAreaCells does the cell work on the book's first sheet: it writes prefix + number
 * + suffix into each cell, or blanks the cells. It returns formula-change and value-change maps
 * for the client, and the clear, set and update helpers all go through it. Other helpers relink
 * from-area references after areas change, reject or filter cyclic chains, and re-mark areas after
 * a data area is extended or moved.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class TemplateSeqUtil {


    /**
     * 计算延续自区域之后的下一个初始值（延续区域的初始值加上其顺序区域的单元格数）。
     * 获取初始值需要考虑跟随多个顺序行次的情况
     */
    public static int getInitvalueByFromArea(SequenceInfo fromarea) {
        // The count is taken along the X span when direct is 1 and along the Y span for any other
        // value. The result is the number that follows the last cell of this area. The chain must
        // end in a null from-area, because nothing here stops recursion on a cycle.
        String seqArea = fromarea.getSeqArea();
        RangeModel seqRange = new RangeModel(seqArea);
        int direct = fromarea.getDirect();
        int start = 0;
        int end = 0;
        if (direct == 1) {
            start = seqRange.getX_start();
            end = seqRange.getX_end();
        } else {
            start = seqRange.getY_start();
            end = seqRange.getY_end();
        }
        int initvalue;
        int number;
        if (fromarea.getFromarea() == null) {
            // 如果顺序行次只有一个区域，直接用初始值计算即可
            initvalue = fromarea.getInitvalue();
            // Example: initvalue 1 over span 3..7 (five cells) gives 1 + 7 - 3 + 1 = 6, so the
            // next area starts at 6.
            number = (initvalue + end - start + 1);
            return number;
        }
        //如果顺序行次有多个区域，则需要递归计算
        initvalue = getInitvalueByFromArea(fromarea.getFromarea());
        number = (initvalue + end - start + 1);
        return number;
    }

    /**
     * 判断数据区域与行次区域的位置关系
     * 0-数据区域与顺序区域相交；1-数据区域在顺序区域的交叉区域的上下方向；2-数据区域在顺序区域交叉区域的左右方向;
     *
     * @param seqArea
     * @param dataArea
     */
    public static int getDirect(String seqArea, String dataArea) {
        RangeModel seqRangeModel = new RangeModel(seqArea);
        RangeModel dataAreaModel = new RangeModel(dataArea);
        // The X spans are tested for overlap first, and then the Y spans. Example: a sequence at X
        // 2..2, Y 0..5 against data at X 0..4 overlaps on both and gives 0; with data Y 6..9
        // instead it gives 1; any data with X 5..8 gives 2 whatever its Y span.
        if (seqRangeModel.getX_end() >= dataAreaModel.getX_start() &&
                seqRangeModel.getX_start() <= dataAreaModel.getX_end()) {
            if (seqRangeModel.getY_end() >= dataAreaModel.getY_start() &&
                    seqRangeModel.getY_start() <= dataAreaModel.getY_end()) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    /**
     * 生成顺序行次最终内容
     */
    public static String generateCellValueForSequence(String prefix, int value, String suffix) {
        // A null or empty prefix or suffix is skipped. For example, ("(", 3, ")") gives "(3)" and
        // (null, 3, null) gives "3".
        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isEmptyString(prefix)) {
            sb.append(prefix);
        }
        sb.append(value);
        if (!StringUtil.isEmptyString(suffix)) {
            sb.append(suffix);
        }
        return sb.toString();
    }

    /**
     * 标记或清理顺序区域单元格
     *
     * @param mark          标记还是清理。true标记，false清理
     * @return 返回两个List，前面一个是公式，后面是值
     */
    public static Pair<List<Map<String, Object>>, List<Map<String, Object>>> markSeqAreaCells(Set<PositionInfo> positionInfos, SpreadManager sm, boolean mark) {
        // Each map is built by SpreadEasyInvoker for a single cell. The returned pair holds the
        // formula changes first and the value changes second.
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        if (!positionInfos.isEmpty()) {
            // Only sheet 0 is read and written, whatever sheets the book holds.
            Sheet sheet = sm.getBook().getSheet(0);
            for (PositionInfo ps : positionInfos) {
                SequenceInfo sequenceInfo = ps.getSequenceInfo();
                if (sequenceInfo != null) {
                    RangeModel rangeModel = new RangeModel(sequenceInfo.getSeqArea());
                    if (mark) {
                        //设置顺序区域
                        //前后缀
                        String prefix = sequenceInfo.getPrefix();
                        String suffix = sequenceInfo.getSuffix();
                        SequenceInfo fromarea = sequenceInfo.getFromarea();
                        // An AtomicInteger is used so the lambda below can advance the counter.
                        // Each cell gets the next number in the order iteratorRangeCells visits
                        // the range.
                        AtomicInteger initvalue = new AtomicInteger(sequenceInfo.getInitvalue());
                        if (fromarea != null) {
                            initvalue.set(getInitvalueByFromArea(fromarea));
                        }
                        AtomicInteger finalInitvalue = initvalue;
                        sheet.iteratorRangeCells(rangeModel, true, cell -> {
                            // Any formula is removed first, and a null-formula record is sent, so
                            // the written sequence text is what the cell shows.
                            if (cell.hasFormula()) {
                                cell.setFormula(null);
                                formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null));
                            }
                            String value = TemplateSeqUtil.generateCellValueForSequence(prefix, finalInitvalue.get(), suffix);
                            cell.setValue(value);
                            cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), value));
                            finalInitvalue.getAndIncrement();
                        });
                    } else {
                        // Clearing only blanks the values and leaves formulas alone, so the
                        // formula list stays empty when mark is false.
                        sheet.iteratorRangeCells(rangeModel, true, cell -> {
                            cell.setValue(null);
                            cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                        });
                    }
                }
            }
        }
        return Pair.onePair(formulas, cellValues);
    }

    /**
     * 清理顺序区域
     */
    public static List<Map<String, Object>> clearSeqArea(Set<PositionInfo> positionInfos, SpreadManager sm) {
        // Only the value-change list is returned, since clearing never produces formula changes.
        return markSeqAreaCells(positionInfos, sm, false).p2;
    }

    /**
     * Gives a new empty set when the area manager has no positions, so callers can iterate without
     * null checks.
     */
    private static Set<PositionInfo> getSeqPostInfo(SpreadManager lastSm) {
        Set<PositionInfo> postionInfoSet = lastSm.getAreaManager().getPostionInfoSet();
        Set<PositionInfo> positionInfos = new HashSet<>(16);
        if (postionInfoSet != null && !postionInfoSet.isEmpty()) {
            positionInfos = postionInfoSet.stream().filter(ps -> ps.getSequenceInfo() != null).collect(Collectors.toSet());
        }
        return positionInfos;
    }

    private static Pair<Set<PositionInfo>, Set<PositionInfo>> mergeSeqPosInfos(SpreadManager lastSm, SpreadManager sm) {
        Set<PositionInfo> oldSeqPosInfos = getSeqPostInfo(lastSm);
        Set<PositionInfo> seqPostInfo = getSeqPostInfo(sm);
        return Pair.onePair(oldSeqPosInfos, seqPostInfo);
    }


    /**
     * 设置顺区域
     */
    public static Pair setSeqArea(Set<PositionInfo> seqPostInfo, SpreadManager sm) {
        return markSeqAreaCells(seqPostInfo, sm, true);
    }

    /**
     * 更新顺序区域
     */
    public static Pair updateSeqArea(SpreadManager lastSm, SpreadManager sm) {
        // The old sequence areas are taken from lastSm, but both the clear and the set are applied
        // to the cells of sm.
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        Pair<Set<PositionInfo>, Set<PositionInfo>> mergeSeqPosInfos = mergeSeqPosInfos(lastSm, sm);
        Set<PositionInfo> oldSeqPosInfos = mergeSeqPosInfos.p1;
        Set<PositionInfo> seqPostInfo = mergeSeqPosInfos.p2;
        //清理旧的顺序行次区域
        cellValues.addAll(clearSeqArea(oldSeqPosInfos, sm));
        Pair pair = setSeqArea(seqPostInfo, sm);
        if (pair != null) {
            formulas = (List<Map<String, Object>>) pair.p1;
            List<Map<String, Object>> values = (List<Map<String, Object>>) pair.p2;
            // A clear record is dropped when the new values hold an entry with the same row and
            // column keys. Each refilled cell then appears once in the result, with its new value,
            // after the remaining clear records.
            if (!cellValues.isEmpty()) {
                // 去掉已被重新赋值的单元格的清理记录
                Iterator<Map<String, Object>> iterator = cellValues.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> map = iterator.next();
                    if (values.stream().anyMatch(e -> (e.get(SpreadProperties.SetFormulaMethod.R.k()).
                            equals(map.get(SpreadProperties.SetFormulaMethod.R.k())))
                            && e.get(SpreadProperties.SetFormulaMethod.C.k()).
                            equals(map.get(SpreadProperties.SetFormulaMethod.C.k()))
                    )) {
                        iterator.remove();
                    }
                }
            }
            cellValues.addAll(values);
        }
        return Pair.onePair(formulas, cellValues);
    }

    /**
     * Any from-area that equals a removed sequence info is set to null. getInitvalueByFromArea
     * then stops at that area and uses its own initvalue.
     */
    public static void adjustSeqArea(SpreadManager newSm, List<SequenceInfo> removeSequenceInfo) {
        if (newSm.getAreaManager().getPostionInfoSet().stream().anyMatch(ps -> ps.getSequenceInfo() != null)) {
            Set<PositionInfo> newPositionFos = newSm.getAreaManager().getPostionInfoSet();
            if (!newPositionFos.isEmpty()) {
                newPositionFos.forEach(ps -> {
                    SequenceInfo sequenceInfo = ps.getSequenceInfo();
                    if (sequenceInfo != null && sequenceInfo.getFromarea() != null) {
                        if (removeSequenceInfo.contains(sequenceInfo.getFromarea())) {
                            sequenceInfo.setFromarea(null);
                        }
                    }
                });
            }
        }
    }


    /**
     * 扩展后更新顺序区域的顺序行次属性
     *
     * @param oldInfo
     * @param ps
     */
    public static void updateSequenceInfoByPs(SpreadManager sm, PositionInfo oldInfo, PositionInfo ps, IFormView view, String spreadkey) {
        if (ps != null && oldInfo != null && oldInfo.getSequenceInfo() != null) {
            RangeModel rangeModel = new RangeModel(ps.getAreaRange());
            SequenceInfo sequenceInfo = oldInfo.getSequenceInfo();
            // Matches positions whose from-area chain reaches the edited sequence info, that is,
            // areas whose numbering depends on it. The visited set ends the walk if the chain
            // loops back on itself.
            Predicate<PositionInfo> predicate = new Predicate<PositionInfo>() {
                @Override
                public boolean test(PositionInfo positionInfo) {
                    SequenceInfo sequenceInfo1 = positionInfo.getSequenceInfo();
                    SequenceInfo from = sequenceInfo1 == null ? null : sequenceInfo1.getFromarea();
                    Set<SequenceInfo> visited = new HashSet<>(16);
                    while (from != null && visited.add(from)) {
                        if (from.equals(sequenceInfo)) {
                            return true;
                        }
                        from = from.getFromarea();
                    }
                    return false;
                }
            };
            boolean isNeedAdjust = adjustSequenceInfo(oldInfo, ps);
            // Re-marking happens when direct is 1 or when adjustSequenceInfo finds the sequence
            // area inside the new data range. Otherwise only the data area reference is updated
            // below.
            if (sequenceInfo.getDirect() == 1 || isNeedAdjust) {
                // 先清理当前顺序区域及延续自它的区域，调整位置后再重新标记
                Set<PositionInfo> positionInfoSet = sm.getAreaManager().getPostionInfoSet().stream().filter(predicate).collect(Collectors.toSet());
                positionInfoSet.add(oldInfo);
                // Clearing must use the old seqArea range, so it runs before the range is changed.
                // Dependent areas are cleared too, because their start numbers come from this
                // area's length.
                MarkSpecialCell.markSeqAreaCells(positionInfoSet, false, view, spreadkey, sm);
                positionInfoSet.clear();
                String seqArea = sequenceInfo.getSeqArea();
                RangeModel seqRangeModel = new RangeModel(seqArea);
                if (isNeedAdjust) {
                    // A sequence area that now lies inside the data area moves to the single
                    // column just past it. Example: data X end 5 and sequence X 3..3 give a
                    // sequence at 6..6. Otherwise the X end is stretched to the data end, so
                    // sequence X 2..4 with data X end 8 becomes 2..8.
                    seqRangeModel.setX_start(rangeModel.getX_end() + 1);
                    seqRangeModel.setX_end(rangeModel.getX_end() + 1);
                } else {
                    seqRangeModel.setX_end(rangeModel.getX_end());
                }
                sequenceInfo.setSeqArea(seqRangeModel.getAreaRangeStr());

                // Marking with the new range renumbers this area and every dependent, since
                // getInitvalueByFromArea reads the updated seqArea.
                positionInfoSet = sm.getAreaManager().getPostionInfoSet().stream().filter(predicate).collect(Collectors.toSet());
                positionInfoSet.add(oldInfo);
                MarkSpecialCell.markSeqAreaCells(positionInfoSet, true, view, spreadkey, sm);
            }
            //更新数据区域
            sequenceInfo.setDataArea(ps.getAreaRange());
        }

    }

    /**
     * 更新顺序行次区域属性
     *
     * @param sm
     */
    public static void updateSequenceInfo(SpreadManager sm) {
        // The map is keyed by the data area string, so positions sharing a range keep only the
        // last one seen. Values may be null for positions without sequence info.
        Map<String, SequenceInfo> seqMap = new HashMap<>(16);
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        postionInfoSet.forEach(ps -> {
            seqMap.put(ps.getAreaRange(), ps.getSequenceInfo());
        });
        for (Map.Entry<String, SequenceInfo> entry : seqMap.entrySet()) {
            List<String> areList = new ArrayList<>(16);
            areList.add(entry.getKey());
            // Each from-area is first relinked to the instance registered for its data area, and
            // only then are all chains checked for cycles.
            updateSingleSeq(seqMap, entry.getValue(), areList);
        }
        seqMap.forEach((k, v) -> {
            List<String> areaList = new ArrayList<>(16);
            areaList.add(k);
            checkCycleRefrence(v, areaList, true);
        });
    }

    /**
     * 检查是否存在循环引用的情况
     *
     * @param sequenceInfo
     * @param areaList
     * @param flag         避免重复添加顺序区域
     */
    private static void checkCycleRefrence(SequenceInfo sequenceInfo, List<String> areaList, boolean flag) {
        // The flag is true only on the first call, whose data area the caller has already put in
        // the list. The list records the path of data areas walked, and a from-area whose data
        // area is already on the path raises a KDBizException that names the path.
        if (!flag && sequenceInfo != null) {
            areaList.add(sequenceInfo.getDataArea());
        }
        if (sequenceInfo != null && sequenceInfo.getFromarea() != null) {
            SequenceInfo sequenceInfoFromarea = sequenceInfo.getFromarea();
            if (areaList.contains(sequenceInfoFromarea.getDataArea())) {
                throw new KDBizException(String.format(ResManager.loadKDString("以下数据区域中%s的行次设置中延续自范围存在循环引用的情况，请重新设置行次设置再操作。", "MultiViewTemplateProcess_82", "fi-bcm-formplugin", new Object[0]), areaList));
            }
            checkCycleRefrence(sequenceInfoFromarea, areaList, false);
        }
    }

    /**
     * @param seqMap       顺序行次map集合
     * @param sequenceInfo 顺序行次
     * @param areList      排重的数据区域队列
     */
    private static void updateSingleSeq(Map<String, SequenceInfo> seqMap, SequenceInfo sequenceInfo, List<String> areList) {
        // The from-area is replaced by the map entry with the same data area, which is null when
        // no current position has that range. Recursion continues with the old from-area's own
        // predecessor, and it throws if a data area repeats along the way.
        if (sequenceInfo != null && sequenceInfo.getFromarea() != null) {
            SequenceInfo infoFromarea = sequenceInfo.getFromarea();
            String dataArea = infoFromarea.getDataArea();
            //判断是否存在引用循环
            if (areList.contains(dataArea)) {
                throw new KDBizException(String.format(ResManager.loadKDString("以下数据区域中%s的行次设置中延续自范围存在循环引用的情况，请重新设置行次设置再操作。", "MultiViewTemplateProcess_82", "fi-bcm-formplugin", new Object[0]), areList));
            }
            sequenceInfo.setFromarea(seqMap.get(dataArea));
            areList.add(dataArea);
            if (infoFromarea.getFromarea() != null) {
                updateSingleSeq(seqMap, infoFromarea.getFromarea(), areList);
            }
        }
    }

    /**
     * 过滤存在循环引用情况的副本
     */
    public static void filterCycleRefrence(List<SequenceInfo> data, String currentArea) {
        // The list starts with the current area. Each candidate whose chain reaches a recorded
        // area is removed, and its data area is recorded as well, so later candidates that chain
        // through a removed one are removed too.
        if (!data.isEmpty()) {
            List<SequenceInfo> sequenceInfos = new ArrayList<>(16);
            List<String> areas = new ArrayList<>(16);
            //当前选中可扩展区域
            areas.add(currentArea);
            for (SequenceInfo info : data) {
                if (hasBeenRefrence(areas, info)) {
                    //如果被引用，删除副本数据，不可用
                    sequenceInfos.add(info);
                    //记录循环的数据区域
                    areas.add(info.getDataArea());
                }
            }
            data.removeAll(sequenceInfos);
        }
    }

    /**
     * 递归查询是否存在循环引用的情况
     *
     * @param areas        数据区域范围
     * @param sequenceInfo
     * @return 存在循环引用的情况返回true，否则false
     */
    private static boolean hasBeenRefrence(List<String> areas, SequenceInfo sequenceInfo) {
        //沿延续自关系递归遍历
        if (areas.contains(sequenceInfo.getDataArea())) {
            return true;
        } else {
            // Returns true when this area or any area along its from-area chain is already in the
            // list. The chain must end in null, because no visited set guards this walk.
            SequenceInfo fromarea = sequenceInfo.getFromarea();
            if (fromarea != null) {
                return hasBeenRefrence(areas, fromarea);
            } else {
                return areas.contains(sequenceInfo.getDataArea());
            }
        }
    }

    /**
     * 移动区域后检查顺序行次设置的位置是否需要调整，
     * 判断顺序行次设置的位置是否在数据区域内
     *
     * @return 不需要调整为false，需要调整为true
     */
    public static boolean adjustSequenceInfo(PositionInfo oldInfo, PositionInfo ps) {
        // Returns true only when both infos exist, the old one carries sequence info, and
        // checkIsInArea finds its sequence range within the new data range. A null ps or missing
        // sequence info gives false.
        if (ps == null) {
            return false;
        }
        if (oldInfo != null && oldInfo.getSequenceInfo() != null) {
            RangeModel rangeModel = new RangeModel(ps.getAreaRange());
            SequenceInfo sequenceInfo = oldInfo.getSequenceInfo();
            RangeModel seqRangeModel = new RangeModel(sequenceInfo.getSeqArea());
            return seqRangeModel.checkIsInArea(rangeModel);
        } else {
            return false;
        }
    }
}
