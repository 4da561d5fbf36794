/*
 * Resolves dimension members for a spreadsheet cell in a consolidation report and builds the hover
 * text that lists them. The map builders first merge page-domain and viewpoint-domain members,
 * then overwrite them with the cell's own members, then turn relative tokens (year, CurrentPeriod,
 * DC/EC currency, LastPeriod) into concrete members. getCellInfo and getExtCellInfo call those
 * builders and add each member's display name from MemberReader. The ext variants take
 * floating-dimension values from cells on the same row of the first sheet. Two small query helpers
 * map an entity number plus model to the entity tree row id.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * @description: spread获取成员的帮助类
 */
public class SpreadMemberUtil {

    //在所有域内获取维度信息
    public static IDimension getDimensionInAllDomain(final DimTypesEnum dimType, final List<IDimension> list) {
        //遍历所有的维度信息
        for (IDimension dimension : list) {
            //根据维度的number与传参比较
            if (dimType.getNumber().equals(dimension.getNumber())) {
                // Only the first dimension whose number equals the enum's number is returned, so
                // list order decides which domain wins on duplicates.
                return dimension;
            }
        }
        // No dimension of that type in the list gives null, not an exception.
        return null;
    }

    /**
     * Returns the empty string when neither domain has the dimension, otherwise the first member's
     * number of the first match.
     */
    public static String getDimNumberBySm(final SpreadManager sm, DimTypesEnum dimType) {
        /**
         * 获取指定维度的第一个成员编码
         */
        String processNumber = "";
        // Page-domain dimensions go first, so a dimension in both domains resolves to its
        // page-domain entry.
        List<IDimension> dimensionList = new ArrayList<>();
        //获取到页面域中的维度信息
        dimensionList.addAll(sm.getFilter().getPageDomain().getDimensions());
        //添加视角域中的维度信息
        dimensionList.addAll(sm.getFilter().getViewPointDomain().getDimensions());
        //获取指定维度的信息
        IDimension processDimension = SpreadMemberUtil.getDimensionInAllDomain(dimType, dimensionList);
        if (processDimension != null) {
            processNumber = processDimension.getMembers().get(0).getNumber();
        }
        return processNumber;
    }

    /**
     * 通过组织number 模型id获得组织id
     *
     * @param orgNum  组织number
     * @param modelId 模型id
     * @return 组织id
     */
    public static long getOrgIdByOrgNumAndModelId(String orgNum, long modelId) {
        QFilter numberFilter = new QFilter("model", "=", modelId);
        numberFilter.and("number", "=", orgNum);
        // queryOne reads a single row's id from the entity member tree for that model and number.
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{numberFilter}).getLong("id");
    }

    /**
     * 通过组织number 模型number获得组织id
     *
     * @param orgNum   组织number
     * @param modelNum 模型number
     * @return 组织id
     */
    public static long getOrgIdByOrgNumAndModelNum(String orgNum, String modelNum) {
        // Same lookup as the id variant, but the model is matched through its number field.
        QFilter numberFilter = new QFilter("model.number", "=", modelNum);
        numberFilter.and("number", "=", orgNum);
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{numberFilter}).getLong("id");
    }

    /**
     * Builds a map with "dimNumber2MembNumber" (the resolved member map) and "infoText", one
     * "dimName|memberNumber  memberName;" line for every dimension of the model.
     */
    public static Map<String, Object> getCellInfo(final SpreadManager sm, final Map<DimTypesEnum, Object> params, final Cell cell, long modelId, boolean isParSon) {
        Map<String, Object> cellInfo = new HashMap<>(16);
        //通过模型id 获取所有 维度，维度的number-name键值对
        Map<String, String> tempMap = MemberReader.getDimNumberMapNameById(modelId);
        //获取单元格所有的维度,维度的number - member的number键值对
        Map<String, String> dimMemberMap = getCellDimMemberMap(sm, params, cell, modelId, isParSon);
        cellInfo.put("dimNumber2MembNumber", dimMemberMap);
        StringBuilder info = new StringBuilder();
        // The loop runs over all model dimensions, not only those in dimMemberMap, and the member
        // name comes from the model's cached member tree.
        tempMap.forEach((dimNum, dimName) -> {
            String memNum = dimMemberMap.get(dimNum);
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memNum);
            String name = node.getName();
            info.append(dimName).append('|').append(memNum).append("  ").append(name).append(";\n");
        });
        // infoText is stored as the StringBuilder itself, not a String, and callers receive that
        // object.
        cellInfo.put("infoText", info);
        return cellInfo;
    }

    /**
     * Unlike getCellInfo, the result holds only "infoText", and lines appear in this order:
     * extension data model, then resolved dimensions, then the selected extension field.
     */
    public static Map<String, Object> getExtCellInfo(final SpreadManager sm, PositionInfo posInfo, final Map<DimTypesEnum, Object> params, final Cell cell, long modelId, boolean isParSon) {
        Map<String, Object> cellInfo = new HashMap<>(16);
        //通过模型id 获取所有 维度，维度的number-name键值对
        Map<String, String> tempMap = MemberReader.getDimNumberMapNameById(modelId);
        //获取拓展单元格所有的维度,维度的number - member的number键值对
        Map<String, String> dimMemberMap = getExtCellDimMemberMap(sm, params, cell, modelId, isParSon);
        //拓展维度字段
        QFilter modelFilter = new QFilter("model.id", "=", modelId);
        List<String> cols = posInfo.getExtendInfo().getCols();
        List<String> floatDimNums = posInfo.getExtendInfo().getFloatDimNums();
        // selCol is the header of the extension column at the clicked cell, compared later against
        // the extension's column names.
        String selCol = sm.getExtHeadCol2(cell.getRow(), cell.getCol());
        List<String> extCols = new ArrayList<>(cols);
        // Extension columns are the area's columns minus its floating dimension numbers; only
        // these are looked up in the extension structure table.
        extCols.removeAll(floatDimNums);
        QFilter colFilter = new QFilter("number", "in", extCols);
        // Limits the structure query to nodes whose long number starts with "Extends!<group>!",
        // i.e. descendants of this extension group.
        QFilter groupFilter = new QFilter("longnumber", "like", "Extends!" + posInfo.getExtendInfo().getExtGroup() + "!" + "%");
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend", "number,name", new QFilter[]{modelFilter, colFilter, groupFilter});
        // Collectors.toMap throws IllegalStateException if two rows share a number, so numbers
        // must be unique within the group.
        Map<String, String> colNum2Names = doc.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name")));
        //扩展数据模型
        QFilter extModelFilter = new QFilter("number", "=", posInfo.getExtendInfo().getExtModelNumber());
        // The extension model is looked up by number within the same model and gives the first
        // info line.
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "number,name", new QFilter[]{modelFilter, extModelFilter});
        StringBuilder info = new StringBuilder();
        info.append(ResManager.loadKDString("拓展数据模型", "SpreadMemberUtil_2", "fi-bcm-formplugin")).append('|').append(extModel.getString("number")).append("  ").append(extModel.getString("name")).append(";\n");
        tempMap.forEach((dimNum, dimName) -> {
            // Dimensions with no resolved member are skipped here, so the text lists only
            // dimensions present in the map.
            if(dimMemberMap.get(dimNum) == null) {
                return;
            }
            String memNum = dimMemberMap.get(dimNum);
            if(memNum == null) {
                return;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memNum);
            String name = node.getName();
            info.append(dimName).append('|').append(memNum).append("  ").append(name).append(";\n");
        });
        for (String col : cols) {
            // A column is listed only if it is the clicked column and a real extension field; a
            // floating-dimension column adds no field line.
            if (col.equals(selCol) && extCols.contains(col)) {
                info.append(ResManager.loadKDString("拓展维字段成员", "SpreadMemberUtil_1", "fi-bcm-formplugin")).append('|').append(col).append("  ").append(colNum2Names.get(col)).append(";\n");
            }
        }
        cellInfo.put("infoText", info);
        return cellInfo;
    }


    /**
     * Returns an empty map for cells outside the data domain; otherwise every dimension number
     * maps to one concrete member number.
     */
    public static Map<String, String> getCellDimMemberMap(final SpreadManager sm, final Map<DimTypesEnum, Object> params, final Cell cell, long modelId, boolean isParSon) {
        Map<String, String> commonMemberMap = new HashMap<>(16);
        //不是指标域,不判断
        if (!cell.isMdDataDomain()) {
            return commonMemberMap;
        }

        // The view-point members are appended after the page members, and later HashMap puts win,
        // so view-point values override page values for the same dimension.
        List<IDimMember> commonMemberList = sm.getFilter().getPageDomain().getAllMembers();
        //添加视角域中的维度信息
        commonMemberList.addAll(sm.getFilter().getViewPointDomain().getAllMembers());
        //默认状态下的年 和 期间
        String currentRuntimePeriod = (String) params.get(DimTypesEnum.PERIOD);
        String currentRuntimeYear = (String) params.get(DimTypesEnum.YEAR);
        //先获取切片数据中的组织
        String orgNum = "";
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // orgNum tracks the last entity member seen: its parent-son number when set, else the tree
        // node's parent-son number; it stays "" if no entity member exists.
        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            String memNum = mem.getNumber();
            if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                orgNum = StringUtils.isNotEmpty(mem.getPar_SonNum()) ? mem.getPar_SonNum() : MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
            }
            commonMemberMap.put(dimNum, memNum);
        }
        //再获取userObject中的维度信息
        for (IDimMember dimMember : cell.getMemberFromUserObject()) {
            String memNum = dimMember.getNumber();
            String dimNum = dimMember.getDimension().getNumber();
            //双层组织的话取子组织
            if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                orgNum = StringUtils.isNotEmpty(dimMember.getPar_SonNum()) ? dimMember.getPar_SonNum() : MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
            }
            //获取当前年份
            if (PresetConstant.FY_DIM.equals(dimNum)) {
                // A relative year member is turned into a concrete year from the runtime year; if
                // no conversion exists the raw number is kept.
                Optional<String> fy = PeriodUtils.trans2SpecificFy(modelNumber, currentRuntimeYear, memNum);
                if (fy.isPresent()) {
                    memNum = fy.get();
                }
            }
            //当前期间 期间 CurrentPeriod 替换
            if (PresetConstant.PERIOD_DIM.equals(dimNum) && "CurrentPeriod".equals(memNum)) {
                // CurrentPeriod is replaced by the runtime period from params, which may be null
                // if params has no PERIOD entry.
                memNum = currentRuntimePeriod;
            }
            commonMemberMap.put(dimNum, memNum);
        }
        //币种 替换,如果是报表币种替换为功能币种
        String currencyNum = commonMemberMap.get(PresetConstant.CURRENCY_DIM);
        // Only the tokens DC and EC are converted; other currency numbers stay as given.
        if (StringUtils.isNotEmpty(currencyNum) && ("DC".equals(currencyNum) || "EC".equals(currencyNum))) {
            //获取折算组织和币种
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(
                    MemberReader.findEntityMemberByNum(modelNumber, orgNum), modelId, commonMemberMap.get(PresetConstant.PROCESS_DIM), currencyNum);
            // The converted currency (p2) comes from the entity found via orgNum, the model, the
            // process member and the token.
            commonMemberMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
        }
        //上期替换
        String periodNum = commonMemberMap.get(PresetConstant.PERIOD_DIM);
        // LastPeriod is resolved from the runtime period, year member and scene into a concrete
        // [year, period] pair.
        if (StringUtils.isNotEmpty(periodNum) && "LastPeriod".equals(periodNum)) {
            //年，期间
            String yearNum = commonMemberMap.get(PresetConstant.FY_DIM);
            if (StringUtils.isNotEmpty(yearNum) || (!"LastYear".equals(yearNum)) || (!"CurrentYear".equals(yearNum))) {
                String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(modelNumber
                        , commonMemberMap.get(PresetConstant.SCENE_DIM), currentRuntimePeriod, yearNum, "LastPeriod");
                // Each part of the pair is written only when non-empty, and the year only when it
                // differs from the current year member.
                if (StringUtils.isNotEmpty(yearAndPeriod[1])) {
                    commonMemberMap.put(PresetConstant.PERIOD_DIM, yearAndPeriod[1]);
                }
                if (StringUtils.isNotEmpty(yearAndPeriod[0]) && (!yearNum.equals(yearAndPeriod[0]))) {
                    commonMemberMap.put(PresetConstant.FY_DIM, yearAndPeriod[0]);
                }
            }
        }

        //判断isParSon,用来决定穿透到父子组织还是上下组织
        if (!isParSon) {  // 维度中没有父子组织
            String processNum = commonMemberMap.get(PresetConstant.PROCESS_DIM);
            if (StringUtils.isNotEmpty(processNum)) {
                isParSon = OrgRelaProcessMembPool.isRelaProcess(processNum);
            }
        }
        //父子组织得替换组织
        if (isParSon) {
            // In parent-son mode the entity is replaced by orgNum, so an entity member carrying a
            // parent-son number resolves to that number.
            commonMemberMap.put(PresetConstant.ENTITY_DIM, orgNum);
        }
        return commonMemberMap;
    }

    /**
     * Same resolution steps as getCellDimMemberMap, but there is no data-domain check and cell
     * members come from the floating-dimension columns of the cell's row.
     */
    public static Map<String, String> getExtCellDimMemberMap(final SpreadManager sm, final Map<DimTypesEnum, Object> params, final Cell cell, long modelId, boolean isParSon) {
        Map<String, String> commonMemberMap = new HashMap<>(16);
        // Page members come first and view-point members follow, so view-point values win on the
        // same dimension.
        List<IDimMember> commonMemberList = sm.getFilter().getPageDomain().getAllMembers();
        //添加视角域中的维度信息
        commonMemberList.addAll(sm.getFilter().getViewPointDomain().getAllMembers());
        //默认状态下的年 和 期间
        String currentRuntimePeriod = (String) params.get(DimTypesEnum.PERIOD);
        String currentRuntimeYear = (String) params.get(DimTypesEnum.YEAR);
        //先获取切片数据中的组织
        String orgNum = "";
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            String memNum = mem.getNumber();
            if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                orgNum = StringUtils.isNotEmpty(mem.getPar_SonNum()) ? mem.getPar_SonNum() : MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
            }
            commonMemberMap.put(dimNum, memNum);
        }
        //获取拓展数据范围内的浮动维度（不要包含组织）,获取单元格浮动维度值,如果拓展单元格不在范围内(行或者列)，需要去掉对应维度,左上角交叉点单元格，先不考虑
        PositionInfo posInfo = sm.getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
        List<String> floatDimNums = posInfo.getExtendInfo().getFloatDimNums();
        floatDimNums.remove(DimTypesEnum.ENTITY.getNumber());
        for (String floatDimNum : floatDimNums) {
            commonMemberMap.remove(floatDimNum);
        }
        // Only the keys, which are column indexes, are used; each is paired with the clicked
        // cell's row on sheet 0.
        Map<Integer, String> index2FloatDimNums = sm.getExtFloatDimInfoIncludeOrg(posInfo);
        Sheet sheet = sm.getBook().getSheet(0);
        //再获取userObject中的维度信息
        Cell curCell;
        for (Integer colIndex : index2FloatDimNums.keySet()) {
            curCell = sheet.getCell(cell.getRow(), colIndex);
            // Row cells with no user-object members add nothing, leaving their cleared floating
            // dimensions absent from the result.
            if (curCell.getMemberFromUserObject() != null) {
                for (IDimMember dimMember : curCell.getMemberFromUserObject()) {
                    String memNum = dimMember.getNumber();
                    String dimNum = dimMember.getDimension().getNumber();
                    //双层组织的话取子组织
                    if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                        // An entity found in a row cell replaces the domain's orgNum, so the row's
                        // organisation drives the currency and parent-son steps.
                        orgNum = StringUtils.isNotEmpty(dimMember.getPar_SonNum()) ? dimMember.getPar_SonNum() : MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
                    }
                    //获取当前年份
                    if (PresetConstant.FY_DIM.equals(dimNum)) {
                        Optional<String> fy = PeriodUtils.trans2SpecificFy(modelNumber, currentRuntimeYear, memNum);
                        if (fy.isPresent()) {
                            memNum = fy.get();
                        }
                    }
                    //当前期间 期间 CurrentPeriod 替换
                    if (PresetConstant.PERIOD_DIM.equals(dimNum) && "CurrentPeriod".equals(memNum)) {
                        memNum = currentRuntimePeriod;
                    }
                    commonMemberMap.put(dimNum, memNum);
                }
            }
        }
        //币种 替换,如果是报表币种替换为功能币种
        String currencyNum = commonMemberMap.get(PresetConstant.CURRENCY_DIM);
        // DC and EC are converted here the same way as in getCellDimMemberMap, using the orgNum
        // resolved from the row.
        if (StringUtils.isNotEmpty(currencyNum) && ("DC".equals(currencyNum) || "EC".equals(currencyNum))) {
            //获取折算组织和币种
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(
                    MemberReader.findEntityMemberByNum(modelNumber, orgNum), modelId, commonMemberMap.get(PresetConstant.PROCESS_DIM), currencyNum);
            commonMemberMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
        }
        //上期替换
        String periodNum = commonMemberMap.get(PresetConstant.PERIOD_DIM);
        // LastPeriod is resolved the same way as for normal cells.
        if (StringUtils.isNotEmpty(periodNum) && "LastPeriod".equals(periodNum)) {
            //年，期间
            String yearNum = commonMemberMap.get(PresetConstant.FY_DIM);
            if (StringUtils.isNotEmpty(yearNum) || (!"LastYear".equals(yearNum)) || (!"CurrentYear".equals(yearNum))) {
                String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(modelNumber
                        , commonMemberMap.get(PresetConstant.SCENE_DIM), currentRuntimePeriod, yearNum, "LastPeriod");
                if (StringUtils.isNotEmpty(yearAndPeriod[1])) {
                    commonMemberMap.put(PresetConstant.PERIOD_DIM, yearAndPeriod[1]);
                }
                if (StringUtils.isNotEmpty(yearAndPeriod[0]) && (!yearNum.equals(yearAndPeriod[0]))) {
                    commonMemberMap.put(PresetConstant.FY_DIM, yearAndPeriod[0]);
                }
            }
        }

        //判断isParSon,用来决定穿透到父子组织还是上下组织
        if (!isParSon) {  // 维度中没有父子组织
            String processNum = commonMemberMap.get(PresetConstant.PROCESS_DIM);
            if (StringUtils.isNotEmpty(processNum)) {
                isParSon = OrgRelaProcessMembPool.isRelaProcess(processNum);
            }
        }
        //父子组织得替换组织
        if (isParSon) {
            // With parent-son mode, the entity ends as orgNum, which is "" if neither the domains
            // nor the row supplied an entity.
            commonMemberMap.put(PresetConstant.ENTITY_DIM, orgNum);
        }
        return commonMemberMap;
    }
}
