/*
 * Builds an unsaved bcm_analyticssoluentry analysis solution from the dimension members a user
 * picked, and checks sheet sizes against a cell limit. buildSolution drives the flow. It first
 * moves a single leaf Process or AuditTrail pick into the common-member map, then fills the rowdim
 * entries for the solution type. Next it places the remaining selected dimensions as rows or
 * columns and adds Year or Period columns under the 150 cap, then puts every unplaced dimension
 * into pagedim. The helpers share the rowColDimNumberList passed through them, so later steps skip
 * a dimension already placed.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

public class AnalyticsSolutionHelper {

    /**
     * Upper bound on the product of column member counts; when adding all years or all periods
     * would push that product above it, only the current member from the common map is used.
     */
    private static final int initMaxColumnCount = 150;

    /**
     * 分析->保存方案
     *
     * @param type 方案类型: Period, Year, ORG_PERIOD, ORG_YEAR, YEAR_PERIOD, ORG_YEAR_PERIOD, ORG
     * @return 方案实体
     */
    public static DynamicObject buildSolution(long modelId, long userId, Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, Collection<String> rowDims, String type){
        // 当没有行维度的时候，默认使用空集合
        if(rowDims == null){
            // rowDims only decides, in the loop below, whether a selected dimension becomes a row;
            // an empty set makes every remaining selected dimension a column.
            rowDims = new HashSet<>(8);
        }
        String cube = MemberReader.findModelNumberById(modelId);
        String processDimNum = DimTypesEnum.PROCESS.getNumber();
        // Both checks run before any row or column is built. A Process or AuditTrail picked with
        // exactly one leaf member is moved from selectDimMemberInfoMap into commonMemberMap, so
        // the loop below skips it and it lands in the page panel, while the returned flag keeps
        // buildRowDimByOrg from adding it as a row.
        boolean needDealProcess = chekcNeedDealMem(commonMemberMap, selectDimMemberInfoMap, processDimNum, "Process", cube);
        String atDimNum = DimTypesEnum.AUDITTRIAL.getNumber();
        boolean needDealAt = chekcNeedDealMem(commonMemberMap, selectDimMemberInfoMap, atDimNum, "AuditTrail", cube);
        Date now  = TimeServiceHelper.now();
        DynamicObject solutionDy = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
        solutionDy.set("createuserid", userId);
        solutionDy.set("createtime", now);
        solutionDy.set("updateuserid", userId);
        solutionDy.set("updatetime",now);
        solutionDy.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
        solutionDy.set("model", modelId);
        solutionDy.set("turnstatus", 0);
        solutionDy.set("scope", '1');

        // 所有维度
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Dimensions come back sorted by number descending, which later fixes the page order
        // index; allDimMap lets the build helpers find a dimension row by its number.
        DynamicObjectCollection allDimList = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[]{qFilter}, "number desc");
        Map<String, DynamicObject> allDimMap = new HashMap<>();
        for (DynamicObject dim : allDimList) {
            allDimMap.put(dim.getString("number"), dim);
        }

        // 行列维度数组
        List<String> rowColDimNumberList = new ArrayList<>(10);
        // 本组织本年各期数
        if ("Period".equalsIgnoreCase(type)) {
            solutionDy.set("solutionname",ResManager.loadKDString("本组织本年各期数","AnalyticsSolutionHelper_1","fi-bcm-formplugin", new Object[0]));
            // The common Scenario member wins; otherwise the first selected scenario is used, e.g.
            // no common Scenario and a selection [S1, S2] uses S1.
            String sceneNumber = commonMemberMap.get("Scenario");
            if (StringUtil.isEmptyString(sceneNumber)) {
                sceneNumber = selectDimMemberInfoMap.get("Scenario").get(0);
            }
            // 行维度 期间维,行
            buildRowDimByPeriod(modelId,solutionDy,allDimMap, sceneNumber);
            rowColDimNumberList.add("Period");
        }
        // 本组织各年本期数
        else if ("Year".equalsIgnoreCase(type)) {
            solutionDy.set("solutionname",ResManager.loadKDString("本组织各年本期数","AnalyticsSolutionHelper_2","fi-bcm-formplugin", new Object[0]));
            // 行维度 年维,行
            buildRowDimByYear(modelId, solutionDy, allDimMap);
            rowColDimNumberList.add("Year");
        }
        // 各组织本年各期数
        else if ("ORG_PERIOD".equalsIgnoreCase(type)) {
            solutionDy.set("solutionname",ResManager.loadKDString("各组织本年各期数","AnalyticsSolutionHelper_3","fi-bcm-formplugin", new Object[0]));
            // 行维度 0->组织维,行 1->流程,行 2->审计..
            buildRowDimByOrg(modelId,solutionDy,allDimMap,commonMemberMap,selectDimMemberInfoMap,rowColDimNumberList,needDealAt,needDealProcess);
        }
        // 各组织各年本期数
        else if ("ORG_YEAR".equalsIgnoreCase(type)){
            solutionDy.set("solutionname",ResManager.loadKDString("各组织各年本期数","AnalyticsSolutionHelper_4","fi-bcm-formplugin",new Object[0]));
            // 行维度 0->组织维,行 1->流程,行 2->审计..
            buildRowDimByOrg(modelId,solutionDy,allDimMap,commonMemberMap,selectDimMemberInfoMap,rowColDimNumberList,needDealAt,needDealProcess);
        }
        // 本组织各年各期数
        else if ("YEAR_PERIOD".equalsIgnoreCase(type)){
            solutionDy.set("solutionname",ResManager.loadKDString("本组织各年各期数","AnalyticsSolutionHelper_5","fi-bcm-formplugin" ,new Object[0]));
            // 行维度 年维,行
            buildRowDimByYear(modelId,solutionDy,allDimMap);
            rowColDimNumberList.add("Year");
        }
        // 各组织各年各期数
        else if ("ORG_YEAR_PERIOD".equalsIgnoreCase(type)){
            solutionDy.set("solutionname",ResManager.loadKDString("各组织各年各期数","AnalyticsSolutionHelper_6","fi-bcm-formplugin", new Object[0]));
            // 行维度 0->组织维,行 1->流程,行 2->审计..
            buildRowDimByOrg(modelId,solutionDy,allDimMap,commonMemberMap,selectDimMemberInfoMap,rowColDimNumberList,needDealAt,needDealProcess);
        }
        // 各组织本年本期数
        else if ("ORG".equalsIgnoreCase(type)){
            // No Year or Period column is added for ORG below, so those dimensions become columns
            // or rows only if selected, otherwise page members.
            solutionDy.set("solutionname",ResManager.loadKDString("各组织本年本期数","AbstractMultiReportPlugin_224","fi-bcm-formplugin", new Object[0]));
            // 行维度 0->组织维,行 1->流程,行 2->审计..
            buildRowDimByOrg(modelId,solutionDy,allDimMap,commonMemberMap,selectDimMemberInfoMap,rowColDimNumberList,needDealAt,needDealProcess);
        }
        // 其余已选维度: 在rowDims中的配置为行维度, 其他配置为列维度
        int total = 1;
        int orderRow = 0;
        int orderCol = 0;
        List<Map.Entry<String, List<String>>> list = new ArrayList<>(selectDimMemberInfoMap.entrySet());
        // Entries are processed by ascending member count, so within its panel the dimension with
        // fewest members gets the lowest order index; e.g. counts 5 and 1 put the one-member
        // dimension first.
        list.sort(Comparator.comparingInt(o -> o.getValue().size()));
        for (Map.Entry<String, List<String>> entry : list) {
            String dimNumber = entry.getKey();
            List<String> memberNums = entry.getValue();
            // Dimensions already placed by the type branch, such as Entity for the ORG types or
            // Year for YEAR_PERIOD, are skipped even if selected.
            if (rowColDimNumberList.contains(dimNumber)) {
                continue;
            }
            rowColDimNumberList.add(dimNumber);
            if (rowDims.contains(dimNumber)) {
                // 配置行维度
                buildRowDim(modelId,solutionDy,allDimMap, dimNumber, memberNums, orderRow);
                orderRow++;
            } else {
                // 配置列维度
                buildColDim(modelId,solutionDy,allDimMap, dimNumber, memberNums, orderCol);
                orderCol++;
                // Only columns feed total; e.g. columns with 3 and 4 members give 12.
                total *= memberNums.size();
            }
        }
        // 年维/期间维放至列维度, 列总数超过150时只取当前成员
        Map<String, String> periodMemberMap = commonMemberMap;
        if (StringUtil.isEmptyString(commonMemberMap.get("Scenario")) && selectDimMemberInfoMap.get("Scenario") != null) {
            periodMemberMap = new HashMap<>(commonMemberMap);
            periodMemberMap.put("Scenario", selectDimMemberInfoMap.get("Scenario").get(0));
        }
        if ("ORG_PERIOD".equalsIgnoreCase(type)) {
            // Example: total 12 and 12 periods give 144, within 150, so all periods become
            // columns; total 13 gives 156 and keeps only the current Period member.
            buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, periodMemberMap, orderCol, total);
        } else if ("ORG_YEAR".equalsIgnoreCase(type)) {
            buildYearColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);
        } else if ("YEAR_PERIOD".equalsIgnoreCase(type)) {
            buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, periodMemberMap, orderCol, total);
        } else if ("ORG_YEAR_PERIOD".equalsIgnoreCase(type)) {
            // yearAdded must be read before buildYearColDim, because that call adds Year to
            // rowColDimNumberList; if Year was already placed, no Year column is added and Period
            // reuses orderCol.
            boolean yearAdded = !rowColDimNumberList.contains("Year");
            // When Year is added here, Period takes the next column order index and its limit
            // check includes the year count that was used.
            int yearTotal = buildYearColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);
            // Example: total 2 with 5 years gives yearTotal 10, and 12 periods give 120, so all
            // periods are kept; with 10 years, 20 times 12 is 240, so only the current Period is
            // used. If the years were cut to the current one, yearTotal equals total.
            buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, periodMemberMap, yearAdded ? orderCol + 1 : orderCol, yearTotal);
        }
        // 未参与行列的维度放至页维度
        int order = 0;
        // Page order follows the number-descending order of allDimList; the member comes from
        // commonMemberMap and is null when the map has no entry for that dimension.
        for (DynamicObject dim : allDimList) {
            String dimNum = dim.getString("number");
            if (rowColDimNumberList.contains(dimNum)) {
                continue;
            }
            String memberNumber = commonMemberMap.get(dimNum);
            buildPageDim(modelId, solutionDy, allDimMap, dimNum, memberNumber, order);
            order++;
        }
        return solutionDy;
    }

    // 检查是否需要处理审计,流程
    private static boolean chekcNeedDealMem(Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap, String dim, String dimType, String cube) {
        boolean needDeal = false;
        if (selectDimMemberInfoMap.containsKey(dim)) {
            List<String> dimMems = selectDimMemberInfoMap.get(dim);
            // 流程或审计是否只选择了一个且是该维度下的叶子节点
            if (dimMems != null && dimMems.size() == 1) {
                String mem = dimMems.get(0);
                // 获取节点信息
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimType, mem);
                boolean leaf = memberByNumber.isLeaf();
                needDeal = leaf;
                if (leaf) {
                    selectDimMemberInfoMap.remove(dim);
                    commonMemberMap.put(dim, mem);
                }
            }
        } else {
            // 获取节点信息
            IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimType, commonMemberMap.get(dim));
            boolean leaf = memberByNumber.isLeaf();
            needDeal = leaf;
        }
        return needDeal;
    }

    /**
     * 年维度实体
     * @param rowColDimNumberList 行列维度
     * @return the column total with the years used multiplied in
     */
    private static int buildYearColDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList, Map<String, String> commonMemberMap, int orderCol, int total){
        int yearTotal = total;
        // 年维度尚未配置为行列维度
        if (!rowColDimNumberList.contains("Year")){
            List<String> years = new ArrayList<>(16);
            DynamicObjectCollection allYear = getAllYear(modelId);
            total *= allYear.size();
            if (total > initMaxColumnCount) {
                years.add(commonMemberMap.get("Year"));
            } else{
                yearTotal = total;
                for (DynamicObject year : allYear) {
                    String temp = year.getString("number");
                    if (!years.contains(temp)) {
                        years.add(temp);
                    }
                }
            }
            buildColDim(modelId,solutionDy,allDimMap,"Year",years,orderCol);
            rowColDimNumberList.add("Year");
        }
        return yearTotal;
    }

    /**
     * 期间维度实体
     * @param rowColDimNumberList 行列维度
     */
    private static void buildPeriodColDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList, Map<String, String> commonMemberMap, int orderCol, int total){
        // 期间维度尚未配置为行列维度
        if (!rowColDimNumberList.contains("Period")){
            DynamicObjectCollection periodCollection = getAllPeriod(modelId, commonMemberMap.get("Scenario"));
            List<String> periods = new ArrayList<>(16);
            if (periodCollection != null && !periodCollection.isEmpty()) {
                total *= periodCollection.size();
                if (total > initMaxColumnCount) {
                    periods.add(commonMemberMap.get("Period"));
                } else {
                    for (DynamicObject period : periodCollection) {
                        String temp = period.getString("number");
                        if (!periods.contains(temp)) {
                            periods.add(temp);
                        }
                    }
                }
            }
            buildColDim(modelId,solutionDy,allDimMap,"Period",periods,orderCol);
            rowColDimNumberList.add("Period");
        }
    }

    /**
     * 期间维度实体
     * @param sceneNumber 场景编码
     */
    private static void buildRowDimByPeriod(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String sceneNumber){
        // The row entry is added before the period lookup, so with no periods the Period row still
        // exists without member ids.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "rowdim", "Period", "rowdimid", "roworderindex", 0);
        DynamicObjectCollection periodCollection = getAllPeriod(modelId, sceneNumber);
        if(periodCollection == null || periodCollection.isEmpty()){
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject member : periodCollection) {
            // Each member is written as its id, a semicolon and the literal 10, comma-separated;
            // the trailing comma is cut below, e.g. ids 11 and 12 give "11;10,12;10".
            stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
        }
        dimMember.set("rowmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
    }


    /**
     * 按组织配置行维度: 组织、流程、审计
     * @param needDealAt 审计维是否为单一叶子成员, 是则不放入行维度
     * @param needDealProcess 流程维是否为单一叶子成员, 是则不放入行维度
     */
    private static void buildRowDimByOrg(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap, List<String> rowColDimNumberList, boolean needDealAt, boolean needDealProcess){
        // 处理组织维
        List<String> entitys = getValueSetByDimNumber("Entity",commonMemberMap,selectDimMemberInfoMap);
        // A common Entity member takes priority over the selection, and buildRowDim stores only
        // the first entity value.
        buildRowDim(modelId, solutionDy, allDimMap, "Entity", entitys, 0);
        rowColDimNumberList.add("Entity");
        if (!needDealProcess) {
            // 处理流程维
            List<String> processSet = getValueSetByDimNumber("Process",commonMemberMap,selectDimMemberInfoMap);
            buildRowDim(modelId, solutionDy, allDimMap, "Process", processSet, 1);
            rowColDimNumberList.add("Process");
        }
        // AuditTrail is added only when the model has that dimension; its index stays 2 even when
        // Process was skipped.
        if (!needDealAt && MemberReader.isExistAuditTrailDimension(modelId)) {
            // 处理审计维度
            List<String> auditSet = getValueSetByDimNumber("AuditTrail", commonMemberMap, selectDimMemberInfoMap);
            buildRowDim(modelId, solutionDy, allDimMap, "AuditTrail", auditSet, 2);
            rowColDimNumberList.add("AuditTrail");
        }
    }

    /**
     * A common member wins as a one-element list; otherwise the selected list is returned as is,
     * null when the dimension was neither common nor selected.
     */
    private static List<String> getValueSetByDimNumber(String key, Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap){
        String value = commonMemberMap.get(key);
        if(value != null){
            return Collections.singletonList(value);
        }
        return selectDimMemberInfoMap.get(key);
    }

    /**
     * Loads the scenario by number within the model, collects its linked period ids through
     * fbasedataid_id, queries those periods ordered by dseq, then re-sorts them with
     * sortPeriodNums into a new collection.
     */
    private static DynamicObjectCollection getAllPeriod(Long modelId, String sceneNumber){
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", sceneNumber);
        DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,sceneperiod", new QFilter[]{qFilter});
        DynamicObjectCollection periodCollection = sceneDy.getDynamicObjectCollection("sceneperiod");
        Set<Long> periodIdSet = new HashSet<>();
        if(periodCollection != null && !periodCollection.isEmpty()){
            for (DynamicObject member : periodCollection) {
                periodIdSet.add(member.getLong("fbasedataid_id"));
            }
        }
        QFilter filter1 = new QFilter("model", "=", modelId).and("id", "in", periodIdSet);
        DynamicObjectCollection periodArray = QueryServiceHelper.query("bcm_periodmembertree", "id,number", new QFilter[]{filter1}, "dseq");
        List<DynamicObject> periods = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(), periodArray);
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(periods);
        return collection;
    }


    /**
     * Ranks each period by the value its number has in the model's period sort map; numbers
     * missing from the map go last and, since the stream sort is stable, keep their input order.
     * E.g. ranks {P2:1, P1:2} over rows P1, P3, P2 yield P2, P1, P3.
     */
    public static List<DynamicObject> sortPeriodNums(long modelId, String dimnum, DynamicObjectCollection periodArray) {
        // 获取期间默认排序方式,然后根据这个排序方式排序
        Map<String, Integer> periodSort = AnalyticsDimMemService.getPeriodSort(modelId, dimnum);
        return periodArray.stream().sorted(Comparator.comparing(e->periodSort.get(e.getString("number")), Comparator.nullsLast(Integer::compareTo))).collect(Collectors.toList());
    }

    private static void buildRowDimByYear(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap){
        // As with the Period row, the Year row entry exists even when no years are found.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "rowdim", "Year", "rowdimid", "roworderindex", 0);
        DynamicObjectCollection members = getAllYear(modelId);
        if(CollectionUtils.isEmpty(members)){
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject member : members) {
            stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
        }
        dimMember.set("rowmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
    }

    private static DynamicObjectCollection getAllYear(Long modelId){
        // Only leaf years count, the members numbered LastYear and CurrentYear are excluded, and
        // results are ordered by number.
        QFilter qFilter = new QFilter("model", "=", modelId).and("isleaf", "=", '1').and("number", "!=", "LastYear").and("number", "!=", "CurrentYear");
        return QueryServiceHelper.query("bcm_fymembertree", "id,number", new QFilter[]{qFilter}, "number");
    }

    /**
     * 行维度实体
     * @param memberNumberSet 成员编码
     * @param order 行维度顺序
     */
    private static void buildRowDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber, List<String> memberNumberSet, int order){
        // Entity rows store the first member number, not an id, followed by ;10, and ignore
        // further members. Other dimensions resolve each number to an id through the thread cache,
        // drop numbers not found, and leave rowmenberid unset when none resolve.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "rowdim", dimNumber, "rowdimid", "roworderindex", order);
        if ("Entity".equalsIgnoreCase(dimNumber)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(memberNumberSet.get(0)).append(';').append(10);
            dimMember.set("rowmenberid", stringBuilder);
        } else {
            String modelNum = MemberReader.findModelNumberById(modelId);
            StringBuilder stringBuilder = new StringBuilder();
            for (String memNum : memberNumberSet) {
                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNumber, memNum);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    stringBuilder.append(node.getId()).append(';').append(10).append(',');
                }
            }
            if (stringBuilder.length() != 0) {
                dimMember.set("rowmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        }
    }

    private static void buildColDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber, List<String> memberNumberSet, int order){
        // Column counterpart of buildRowDim, writing the same formats into columnmenberid of a
        // coldim entry.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "coldim", dimNumber, "columndimid", "colorderindex", order);
        if ("Entity".equalsIgnoreCase(dimNumber)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(memberNumberSet.get(0)).append(';').append(10);
            dimMember.set("columnmenberid", stringBuilder);
        } else {
            String modelNum = MemberReader.findModelNumberById(modelId);
            StringBuilder stringBuilder = new StringBuilder();
            for (String memNum : memberNumberSet) {
                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNumber, memNum);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    stringBuilder.append(node.getId()).append(';').append(10).append(',');
                }
            }
            if (stringBuilder.length() != 0){
                dimMember.set("columnmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        }
    }

    /**
     * 页维度实体
     * @param memNumber 成员编码
     * @param order 页维度顺序
     */
    private static void buildPageDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber, String memNumber, int order){
        // Page entries hold one member: the entity check ignores case and stores the number
        // itself, while other dimensions store the member id, or nothing when the number is not
        // found.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "pagedim", dimNumber, "dimid", "orderindex", order);
        if ("entity".equalsIgnoreCase(dimNumber)) {
            dimMember.set("menberid", memNumber);
        } else {
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, memNumber);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                dimMember.set("menberid", node.getId());
            }
        }
    }

    /**
     * 在指定维度面板中新增一行维度信息
     * @param dimPanel 维度面板分录
     * @param dimIdName 维度字段
     * @param orderIndexName 顺序字段
     */
    private static DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimPanel,
                                                String dimNumber, String dimIdName, String orderIndexName, int order) {
        // Appends a row to the named entry collection and sets its dimension reference and order;
        // the reference is null when dimNumber is missing from allDimMap. Callers then fill the
        // member field on the returned row.
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();
        DynamicObject dim = allDimMap.get(dimNumber);
        dimMember.set(dimIdName, dim);
        dimMember.set(orderIndexName, order);
        return dimMember;
    }

    public static boolean checkSheetSize(List<IDNumberTreeNode>[] dimAndMember, Sheet sheet, boolean isH) {
        // Multiplies the member counts of all given dimensions by the sheet's max row count when
        // isH is true, or max column count otherwise; e.g. 10, 20 and 5 members with 300 rows give
        // 300000, which checkSize reports as over. An empty array counts as 1.
        int othersize = isH ? sheet.getMaxRowCount() : sheet.getMaxColumnCount();
        int focussize = 1;
        for (List<IDNumberTreeNode> mems : dimAndMember) {
            focussize *= mems.size();
        }
        return checkSize(othersize * focussize);
    }

    public static boolean checkSize(int num) {
        // True when num exceeds 200000, except while the thread cache holds isDoubleClick, when it
        // is never reported as over.
        return num > 200000 && (!ThreadCache.exists("isDoubleClick"));
    }

    /**
     * 记录选择的维度
     * @param selectDimMemberInfoMap
     * @param cell
     */
    public static void dealCellDimInfo(Map<String, List<String>> selectDimMemberInfoMap, Cell cell) {
        // Appends each member number under its dimension number, skipping duplicates and keeping
        // first-seen order; for Entity members a non-empty Par_SonNum replaces the plain number.
        // Calling this for several cells accumulates into the same map.
        List<IDimMember> memberList = cell.getMemberFromUserObject();
        if (memberList != null) {
            for (IDimMember member : memberList) {
                String dimNumber = member.getDimension().getNumber();
                String number = member.getNumber();
                if (DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())) {
                    String parSonNum = member.getPar_SonNum();
                    if (StringUtils.isNotEmpty(parSonNum)) {
                        number = member.getPar_SonNum();
                    }
                }
                List<String> memberNums = selectDimMemberInfoMap.computeIfAbsent(dimNumber, e -> new ArrayList<>(16));
                if (!memberNums.contains(number)) {
                    memberNums.add(number);
                }
                selectDimMemberInfoMap.put(dimNumber, memberNums);
            }
        }
    }
}
