/*
 * Works out, for each area of a report spreadsheet, which dimension member numbers the area
 * covers, and loads spreadsheet models from stored entities. analysisMemberFromSheet picks the
 * dynamic or the fixed path. Both paths build one map per position area through getNormalMap, and
 * the dynamic path then widens that map with the members of floating lines. The remaining static
 * helpers rebuild a SpreadManager from JSON held in an entity field, read one member from the
 * filter, or split a floating area into fixed and floating dimensions.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.DynamicUtils;

public class SpreadMemUtil {


    /**
     * Returns one map per position area, keyed by dimension number; an empty selectDim means every
     * dimension is kept. The last step removes the CURRENT system variable number from every
     * member set.
     */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(SpreadManager sm, TemplateModel model, String... selectDim) {
        List<Map<String, Set<String>>> mapList;
        if (DynamicUtils.isDynamicReport(sm)) {
            mapList = analysisDynamicReport(sm, model, selectDim);
        } else {
            mapList = analysisFixReport(sm, model, selectDim);
        }
        if (mapList != null && !mapList.isEmpty()) {
            // Putting a value under a key that already exists only replaces that value, so HashMap
            // does not treat it as a structural change and this forEach does not fail.
            mapList.forEach(map -> map.forEach((k, v) -> {
                        v = v.stream().filter(mem -> !SystemVarsEnum.CURRENT.getNumber().equals(mem)).collect(Collectors.toSet());
                        map.put(k, v);
                    }
            ));
        }
        return mapList;
    }


    /**
     * Builds one map per position area, in the iteration order of the area manager's position set.
     */
    private static List<Map<String, Set<String>>> analysisFixReport(SpreadManager sm, TemplateModel model, String... selectDim) {
        List<Map<String, Set<String>>> list = new ArrayList<>(10);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            Map<String, Set<String>> map = getNormalMap(sm, ps, model, selectDim);
            list.add(map);
        }
        return list;
    }

    /**
     * Sources are written in this order: row, column, viewpoint, page, page property, filter. A
     * later source replaces an earlier set for the same dimension number, so filter sets win over
     * everything else.
     */
    private static Map<String, Set<String>> getNormalMap(SpreadManager sm, PositionInfo ps, TemplateModel model, String... selectDim) {
        Map<String, Set<String>> map = new HashMap<>(16);
        Map<String, Set<String>> linkMap = new HashMap<>(16);

        Tuple<RowDimDomain, ColumnDimDomain> t = sm.getAreaManager().getRowAndColDomainByPosition(ps);
        // An empty list means no selection, which is why every filter below first checks
        // select.size() > 0.
        List<String> select = Arrays.asList(selectDim);
        for (IDimension r : t.k.getDimensions()) {
            if (select.size() > 0 && !select.contains(r.getNumber())) {
                continue;
            }
            Set<String> numbers = new HashSet<>(16);
            for (IDimMember m : r.getMembers()) {
                numbers.add(m.getNumber());
            }
            map.put(r.getNumber(), numbers);
        }

        for (IDimension r : t.v.getDimensions()) {
            if (select.size() > 0 && !select.contains(r.getNumber())) {
                continue;
            }
            Set<String> numbers = new HashSet<>(16);
            for (IDimMember m : r.getMembers()) {
                numbers.add(m.getNumber());
            }
            map.put(r.getNumber(), numbers);
        }

        for (ViewPointDimensionEntry v : model.getViewPointDimensionEntries()) {
            if (select.size() > 0 && !select.contains(v.getDimension().getNumber())) {
                continue;
            }
            // A viewpoint contributes exactly one member number.
            map.put(v.getDimension().getNumber(), Sets.newHashSet(v.getMember().getNumber()));
        }
        for (PageDimensionEntry p : model.getPageDimensionEntries()) {
            if (select.size() > 0 && !select.contains(p.getDimension().getNumber())) {
                continue;
            }
            Set<String> numbers = new HashSet<>(16);
            for (Member m : p.getMembers()) {
                // Each page member is expanded through its own scope into member numbers, and the
                // results of all members are combined.
                numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(
                        p.getDimension().getMemberEntityNumber(),
                        m.getId(),
                        m.getNumber(),
                        m.getScope(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
            }
            map.put(p.getDimension().getNumber(), numbers);
        }
        for (PageDimPropEntry p : model.getPagePropEntries()) {
            if (select.size() > 0 && !select.contains(p.getDimension().getNumber())) {
                continue;
            }
            Set<String> numbers = new HashSet<>(16);
            for (MembProperty m : p.getAllMembProperties()) {
                // Each member property is expanded through its scope by the defined-range helper,
                // and the results are combined.
                numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
                        p.getDimension().getMemberEntityNumber(),
                        m.getId(),
                        m.getNumber(),
                        m.getScope(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
            }
            map.put(p.getDimension().getNumber(), numbers);
        }
        // Filter dimensions are not checked against selectDim, so they appear in every map this
        // method returns.
        for (FilterDimensionEntry filterDimensionEntry : model.getFilterDimensionEntries()) {

            List<FilterDimMember> members = filterDimensionEntry.getMembers();
            Set<String> numbers = new HashSet<>(16);
            for (FilterDimMember m : members) {
                // The range argument here is the fixed value 50, not a scope taken from the
                // member.
                numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(
                        m.getDimension().getMemberEntityNumber(),
                        m.getId(),
                        m.getNumber(),
                        50, String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
            }
            linkMap.put(filterDimensionEntry.getDimension().getNumber(), numbers);
        }
        // Runs after all other sources, so a filter dimension replaces any set already stored
        // under the same number.
        for (Map.Entry<String, Set<String>> entry : linkMap.entrySet()) {
            Set<String> linkMem = entry.getValue();
            map.put(entry.getKey(), linkMem);
        }
        return map;
    }

    /**
     * Areas that carry extend info are skipped. Every other area starts from getNormalMap and then
     * merges in the members of each base point's inner lines.
     */
    private static List<Map<String, Set<String>>> analysisDynamicReport(SpreadManager sm, TemplateModel model, String... selectDim) {
        List<Map<String, Set<String>>> list = new ArrayList<>(10);
        List<String> select = Arrays.asList(selectDim);
        // Collects the dimensions of lines that are neither scoped nor floated; these are removed
        // from the area's map once all of its base points are processed.
        List<String> unScope = new ArrayList<>();
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (ps.getExtendInfo() != null) {
                continue;
            }
            // The list is reused for every area, so it is cleared before each one.
            unScope.clear();
            Map<String, Set<String>> map = getNormalMap(sm, ps, model, selectDim);
            for (BasePointInfo bp : ps.getBasePoints()) {
                for (BasePointInnerLineInfo info : bp.getBasePointInnerLineInfo()) {
                    if (select.size() > 0 && !select.contains(info.getDimension().getNumber())) {
                        continue;
                    }
                    List<String> numbers = new ArrayList<>();
                    List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                    if (scope.size() == 0) {
                        // A floating line with no scope takes all children of the member whose
                        // number equals the dimension number. For example, dimension "Entity"
                        // looks up member "Entity" in dimension "Entity".
                        if (info.isFloated()) {

                            String modelNumber = MemberReader.findModelNumberById(model.getModelId());
                            IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber,
                                    info.getDimension().getNumber(),
                                    info.getDimension().getNumber());
                            Set<String> numberSet = memberNode.getAllChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                            numbers.addAll(numberSet);
                            // get may return the set already built by getNormalMap, which is then
                            // extended in place; a new set is created only when the dimension is
                            // absent.
                            Set<String> li = map.get(info.getDimension().getNumber());
                            if (li == null) {
                                li = new HashSet<>();
                            }
                            li.addAll(numbers);
                            map.put(info.getDimension().getNumber(), li);
                        } else {
                            unScope.add(info.getDimension().getNumber());
                        }
                        // Skips the scope loop, which would do nothing for an empty scope anyway.
                        continue;
                    }
                    for (DynaMembScopeInfo scinfo : scope) {
                        // Custom scopes are resolved by the defined-range helper; the others by
                        // queryMemberNumbersByRange. Both receive the scope's range id.
                        if (scinfo.isCustom()) {
                            numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
                                    scinfo.getMember().getDimension().getUqCode(),
                                    ((DimMember) scinfo.getMember()).getId(),
                                    scinfo.getMember().getNumber(),
                                    scinfo.getRangeId(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS
                            ));
                        } else {
                            numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(
                                    scinfo.getMember().getDimension().getUqCode(),
                                    ((DimMember) scinfo.getMember()).getId(),
                                    ((DimMember) scinfo.getMember()).getNumber(),
                                    scinfo.getRangeId(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS
                            ));
                        }
                    }
                    Set<String> li = map.get(info.getDimension().getNumber());
                    if (li == null) {
                        li = new HashSet<>();
                    }
                    li.addAll(numbers);
                    map.put(info.getDimension().getNumber(), li);
                }
            }
            // Removal happens after every base point of the area, so a dimension listed here is
            // dropped even when another line added members to it.
            for (String s : unScope) {
                map.remove(s);
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Reads the serialized spread from the report entity with this id. When that value is null or
     * empty, it falls back to the rptdata of the template referenced by the report-list entity
     * with the same id.
     */
    public static SpreadManager getSpreadManager(long id) {
        String spreadSerial = null;
        String tmpdata = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_reportentity",
                "data",
                new QFilter("id", "=", id).toArray(), null)) {
            // Only the first matching row is read; try-with-resources closes the DataSet.
            if (ds.hasNext()) {
                Row row = ds.next();
                spreadSerial = row.getString("data");
            }
        }
        if (StringUtils.isEmpty(spreadSerial)) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_reportlistentity",
                    "template.rptdata", new QFilter("id", "=", id).toArray(), null)) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    tmpdata = row.getString("template.rptdata");
                }
            }
            spreadSerial = tmpdata;
        }
        // If neither query found a value, spreadSerial is still null here and is passed on as it
        // is.
        return JsonSerializerUtil.toSpreadManager(spreadSerial);

    }

    /**
     * Page dimensions are searched before viewpoint dimensions, so a page match wins. The first
     * member of the matching dimension is returned, or null when no dimension has that number.
     */
    public static String getMemFromFilter(SpreadManager spread, String dimnum) {
        // Copies into a new list so that addAll does not change the page domain's own dimension
        // list.
        List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
        pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());
        for (IDimension dim : pageAndViewDim) {
            if (dim.getNumber().equals(dimnum)) {
                return dim.getMembers().get(0).getNumber();

            }
        }
        return null;

    }

    /**
     * Returns null when no template row has this id; otherwise it deserializes the first row's
     * rptdata.
     */
    public static SpreadManager querySpreadManager(Long templateid) {

        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_templateentity",
                "rptdata",
                new QFilter("id", "=", templateid).toArray(), null)) {
            if (!ds.hasNext()) {
                return null;
            }
            return JsonSerializerUtil.toSpreadManager(ds.next().getString("rptdata"));

        }

    }

    /**
     * 获取浮动区域的动，静维
     *
     * @param pos 浮动区域的定义信息
     * @return 静维编码集合与动维编码集合
     */
    public static Pair<Set<String>, Set<String>> getFixAndFloatDimByPositionInfo(PositionInfo pos) {
        // Only the first base point is examined. The fixed dimensions come from the first value of
        // its fixed-member-position map, and findFirst().get() throws NoSuchElementException when
        // that map is empty.
        if (pos.getBasePoints().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("该区域[%s]为非浮动区域!", "SpreadMemUtil_1", "fi-bcm-business", new Object[0]), pos.getAreaRange()));
        }
        Set<String> floatDims = pos.getBasePoints().get(0).getBasePointInnerLineInfo().stream().map(line -> line.getDimension().getNumber()).collect(Collectors.toSet());
        Set<String> fixDims = pos.getBasePoints().get(0).getFixMemberPosition().values().stream().findFirst().get().stream().map(m -> m.getDimension().getNumber()).collect(Collectors.toSet());
        return Pair.onePair(fixDims, floatDims);
    }
}
