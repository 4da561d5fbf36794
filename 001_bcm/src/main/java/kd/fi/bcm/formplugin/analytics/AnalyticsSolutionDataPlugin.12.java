package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    private boolean isModified;

    /**
     * 打开外部数据追溯
     */
    public void openExtDataTrace() {
        SpreadSelector selector = getSpreadSelector();
        // Tracing needs exactly one cell, because the dimension values are read from the start
        // cell only.
        if (selector.getStartCol() != selector.getEndCol() || selector.getStartRow() != selector.getEndRow()) {
            getView().showTipNotification(ResManager.loadKDString("只支持单个单元格。", "AnalyticsSolutionDataPlugin_50", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 获取行列维度
        Sheet sheet = getEffectiveSheet();
        // 取表头维度成员， 取单元格上维度值集合
        String[] dimMemberKeyArray = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache()).toArray(new String[]{});
        // 构造单元格维度值
        Map<String, String> selectCellDimMap = new HashMap<>(16);
        Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
        // 单元偶上配置了维度值
        if (cell.getUserObject("dimMember") != null) {
            String[] dimMemberValueArray = cell.getUserObject("dimMember").toString().split(",");
            // Cell values are matched to the row and column dimensions by position, so a cell with
            // fewer values than dimensions cannot be resolved.
            if (dimMemberKeyArray.length > dimMemberValueArray.length) {
                // 如果行列维度大于单元偶维度， 提示选择单元格
                getView().showTipNotification(ResManager.loadKDString("请选择有效的数据区域。", "AnalyticsSolutionDataPlugin_48", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 取真实币维度
            if (dimMemberKeyArray.length != dimMemberValueArray.length) {
                String realCurrency = dimMemberValueArray[dimMemberValueArray.length - 1];
                selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), realCurrency);
            }
            for (int k = 0; k < dimMemberKeyArray.length; k++) {
                selectCellDimMap.put(dimMemberKeyArray[k], dimMemberValueArray[k]);
            }
        }
        // 获取页面维度值
        Map<String, String> commonMemberMap = getPageDimValueNumberMap();

        // A page currency of EC or DC is replaced by the entity's own currency from the cache. If
        // no entity is on the page or the cache has no entry for it, the page value is kept.
        if (commonMemberMap.get(SysDimensionEnum.Currency.getNumber()) != null) {
            if (CurrencyEnum.EC.getNumber().equalsIgnoreCase(commonMemberMap.get(SysDimensionEnum.Currency.getNumber()))
                    || CurrencyEnum.DC.getNumber().equalsIgnoreCase(commonMemberMap.get(SysDimensionEnum.Currency.getNumber()))) {
                if (commonMemberMap.get(SysDimensionEnum.Entity.getNumber()) != null) {
                    Map<Long, String> orgCurrencyMap = getOrgCurrencyMapFromCache();
                    DynamicObject org = (DynamicObject) getValue(SysDimensionEnum.Entity.getNumber());
                    if (orgCurrencyMap.get(org.getLong("id")) != null) {
                        commonMemberMap.put(SysDimensionEnum.Currency.getNumber(), orgCurrencyMap.get(org.getLong("id")));
                    }
                }
            }
        }
        // Page dimension values are added last, so they override anything taken from the cell.
        selectCellDimMap.putAll(commonMemberMap);
        // 拓展数据调整过程，特殊处理去父实体
        Long modelID = getModelId();
        // For adjustment processes the page entity is swapped for the entity returned by
        // parent2ChildEntity before the dimension string is built.
        if (LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))) {
            DynamicObject org = (DynamicObject) getValue(SysDimensionEnum.Entity.getNumber());
            selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(), LinkExtDataUtil.parent2ChildEntity(modelID, org.getLong("id")));
        }
        // 打开 拓展数据同步记录
        String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, modelID);
        // 有拓展数据
        if (LinkExtDataUtil.existExtData(dimStr, modelID)) {
            ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelID, selectCellDimMap, dimStr);
            getView().showForm(parameter);

        } else {
            getView().showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "AnalyticsSolutionDataPlugin_49", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Resolves each dimension member number to its id for this model and keeps the original number
     * map under "memberMap".
     */
    private Map<String, Object> getCommonParamId(String modelNum, Map<String, String> memberMap) {
        Map<String, Object> result = new HashMap<>();
        result.put("model", MemberReader.findModelIdByNum(modelNum));
        result.put(DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberByNum(modelNum, memberMap.get(DimTypesEnum.ENTITY.getNumber())).getId());
        result.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findScenaMemberByNum(modelNum, memberMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
        result.put(DimTypesEnum.YEAR.getNumber(), MemberReader.findFyMemberByNum(modelNum, memberMap.get(DimTypesEnum.YEAR.getNumber())).getId());
        result.put(DimTypesEnum.PERIOD.getNumber(), MemberReader.findPeriodMemberByNum(modelNum, memberMap.get(DimTypesEnum.PERIOD.getNumber())).getId());
        result.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberByNum(modelNum, memberMap.get(DimTypesEnum.CURRENCY.getNumber())).getId());
        result.put("memberMap", memberMap);
        return result;
    }

    /**
     * 构造组织idNumber集合
     */
    private void buildOrgIdNumberMap(Map<String, String> commonMemberMap, List<Map<String, Object>> selectDimCell, Map<String, Long> orgNumberIdMap) {
        // With an entity on the page that entity alone is used. Otherwise there is one entry per
        // selected cell, and cells with the same entity number collapse into one.
        if (commonMemberMap.get("Entity") != null) {
            DynamicObject org = (DynamicObject) getValue("Entity");
            orgNumberIdMap.put(org.getString("number"), org.getLong("id"));

        } else {
            String modelNumber = getModelNumber();

            for (Map<String, Object> map : selectDimCell) {
                Object entity = map.get("Entity");
                IDNumberTreeNode entityMember = MemberReader.findMemberByNumber(modelNumber, "Entity", entity.toString());
                orgNumberIdMap.put(entityMember.getNumber(), entityMember.getId());
            }
        }
    }

    /**
     * 处理年、期间、情景维度，如果页面上存在年、期间、情景维度使用页面上的，否则取单元格中获取
     */
    private void dealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap, FormShowParameter showParameter, String dimCellName) {
        String yearNum = "";
        if (commonMemberMap.get(dimCellName) == null) {
            for (Map<String, Object> dimCell : selectDimCell) {
                // Only the first selected cell that has a value for this dimension is used. Later
                // cells are ignored once yearNum is set, whatever dimension is being handled.
                if (dimCell.get(dimCellName) != null && yearNum.length() == 0) {
                    yearNum = (String) dimCell.get(dimCellName);
                    QFilter qFilter = new QFilter("model", "=", getModelId());
                    qFilter.and("number", "=", yearNum);
                    DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimCellName), "id,number", new QFilter[]{qFilter});
                    // The parameter key is the dimension name lowercased with Locale.ENGLISH, so
                    // the key stays the same under any default locale.
                    showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                }
            }
        } else {
            DynamicObject dynamicObject = (DynamicObject) getValue(dimCellName.toLowerCase(Locale.ENGLISH));
            showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), dynamicObject.getLong("id"));
        }
    }

    private void showToolBtn(long modelId) {
        // Model parameter CM008 controls whether the save-data button is shown.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
        if (canSaveData) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_savedata"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_savedata"});
        }
    }

    /**
     * 取方案id, 判断行列取选中哪个单元格的法人，如果无法法人维度则取页面维度法人组织
     */
    private long getSchemeId() {
        Long entityId;
        int position = getDimPosition("Entity");
        if (position == -1) {
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            if (entity == null) {
                return 0;
            }
            entityId = entity.getLong("id");
        } else {
            Sheet sheet = getEffectiveSheet();
            // 原始行维度个数
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            // 原始列维度个数
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            Cell orgCell;
            // Positions from rowDimSize on are column dimensions. Their header cell sits in row
            // (position - rowDimSize) of the first data column, e.g. rowDimSize=2 and position=3
            // reads cell(1,2). Row dimensions are read from the first row below the colDimSize
            // header rows.
            if (position >= rowDimSize) {
                orgCell = sheet.getCell(position - rowDimSize, rowDimSize);
            } else {
                orgCell = sheet.getCell(colDimSize, position);
            }
            entityId = (Long) orgCell.getUserObject("id");
        }

        // Returns 0 when no entity is found or its id is not positive; otherwise returns the
        // entity's cslscheme.
        if (entityId != null && entityId > 0) {
            QFBuilder qfBuilder = new QFBuilder("id", "=", entityId);
            DynamicObject entityAllInfo = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,cslscheme", qfBuilder.toArray());
            return entityAllInfo.getLong("cslscheme");
        }
        return 0;
    }

    /**
     * Matching ignores case. The last match wins, and -1 means the dimension is on neither rows
     * nor columns.
     */
    private int getDimPosition(String dimNumber) {
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        int position = -1;
        for (int i = 0; i < rowColDimNumberList.size(); i++) {
            if (dimNumber.equalsIgnoreCase(rowColDimNumberList.get(i))) {
                position = i;
            }
        }
        return position;
    }

    /**
     * Keyed by the member's dimension number rather than the element sign; page elements with no
     * value are left out.
     */
    public Map<String, Pair<Long, String>> getPageDimParam() {
        Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            DynamicObject mem = (DynamicObject) getValue(e.getSign());
            if (mem != null) {
                DynamicObject dim = (DynamicObject) mem.get("dimension");
                Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
                pageDimParamMap.put(dim.getString("number"), pair);
            }
        }

        return pageDimParamMap;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (isModified()) {
            // 退出界面时提示是否保存
            getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AnalyticsSolutionDataPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close_cf", this));
            // Closing is cancelled so that the answer to the confirmation decides whether to save
            // before leaving.
            e.setCancel(true);
        }
    }

    /**
     * 执行合并计算
     */
    public void execcalculate() {
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        String orgNumber = (dimNumber2MembNumber.get("Entity"));
        // Merge calculation needs an entity member; without one the user is told the combination
        // is incomplete.
        if (StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "AnalyticsSolutionDataPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calculateResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * 执行一键合并
     */
    public void onekeymerge() {

        Map<String, Object> cellInfo = getCellInfo();

        if (cellInfo == null) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        String orgNumber = (dimNumber2MembNumber.get("Entity"));
        // One-key merge has the same entity requirement as execcalculate.
        if (StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "AnalyticsSolutionDataPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * 查询源数据
     */
    private void querySrcData() {
        final int rowSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        final int colSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        List<String> rowColDim = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        List<String> colDim = new ArrayList<>(16);
        // rowColDim lists row dimensions first, so everything from index rowSize on is a column
        // dimension.
        for (int index = rowSize; index < rowColDim.size(); index++) {
            colDim.add(rowColDim.get(index));
        }
        // 维度对应叶子节点
        Map<String, Set<String>> leafMember = new HashMap<>();
        // 插入行号集合
        Map<String, Pair<Integer, Integer>> memberIndex = new LinkedHashMap<>();
        Map<Integer, List<Integer>> indentMap = new HashMap<>();
        buildData4QueryIntegrate(rowSize, colSize, rowColDim, leafMember, memberIndex, indentMap);
        // Returns without touching the sheet or the caches when there is nothing to anchor on or
        // no source data.
        if (memberIndex.isEmpty()) {
            return;
        }
        Map<String, String> pageDim = getPageDimValueNumberMap();
        DynamicObjectCollection srcData = queryDataFromCompareTable(pageDim, leafMember);
        if (srcData == null || srcData.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> memberRow = new HashMap<>();
        // Groups source rows under a key built from the member numbers joined by commas in
        // rowColDim order, which is the key memberIndex is looked up by in the loop below.
        srcData.forEach(dot -> {
            StringBuilder sb = new StringBuilder();
            rowColDim.forEach(dim -> {
                sb.append(dot.getString(translateDimNumber(dim)));
                sb.append(",");
            });
            String key = sb.substring(0, sb.length() - 1);
            memberRow.computeIfAbsent(key, k -> new ArrayList<>());
            List<DynamicObject> data = memberRow.get(key);
            data.add(dot);
        });
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        LinkedHashMap<String, Object> insertRow = new LinkedHashMap<>(16);
        List<Integer> insertRowList = new ArrayList<>(10);
        insertRow.put("copyStyle", true);
        insertRow.put("data", insertRowList);
        List<Map<String, Object>> indentList = new ArrayList<>(10);
        // 文本样式
        List<Map<String, Object>> txtStyleList = new ArrayList<>(10);
        // 源数据单元格列集合
        Set<Integer> srcDataCol = new HashSet<>(10);
        Sheet sheet = getEffectiveSheet();
        addSrcDimensionInfo(pageDim, cellValues, colDim);
        Recorder<Integer> i = new Recorder<>(0);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        Map<String, Object> styleMap = new HashMap<>();
        // The "@" text format keeps member numbers from being reformatted as numbers.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        // The row counter is never reset across anchors, so each source row lands at its anchor
        // row plus the count of rows already inserted above it. With anchors 5 and 8, two rows for
        // the first go to 6 and 7, and one row for the second goes to 8+3=11, where the shifted
        // anchor now sits at 10. This holds only while memberIndex is in ascending row order.
        memberIndex.forEach((k, v) -> {
            if (memberRow.get(k) != null) {
                for (DynamicObject dot : memberRow.get(k)) {
                    i.setRecord(i.getRecord() + 1);
                    for (int j = 0; j < rowSize; j++) {
                        String field = "md_" + translateDimNumber(rowColDim.get(j));
                        cellValues.add(packedUpdateCellMap((v.p1 + i.getRecord()), j, dot.getString(field)));
                        // Inserted member cells are indented two levels deeper than their anchor
                        // row's indent for that column.
                        indentList.add(AnalyticsSheetService.getService().packedCellIndentInfo((v.p1 + i.getRecord()), j, 2 + indentMap.get(v.p1).get(j)));
                        txtStyleList.add(invoker.packedStyleCellMap((v.p1 + i.getRecord()), j, 1, 1, styleMap));
                    }
                    // Source dimension columns are appended to the right of the current sheet
                    // width. The scheme column is written last and does not advance the column.
                    Recorder<Integer> col = new Recorder<>(sheet.getMaxColumnCount());
                    for (String e : pageDim.keySet()) {
                        packedSrcDimInfo(e, v.p1 + i.getRecord(), col, dot, styleMap, invoker, cellValues, txtStyleList, srcDataCol);
                    }
                    for (String e : colDim) {
                        packedSrcDimInfo(e, v.p1 + i.getRecord(), col, dot, styleMap, invoker, cellValues, txtStyleList, srcDataCol);
                    }
                    packedISSchemeInfo(v.p1 + i.getRecord(), col, dot, styleMap, invoker, cellValues, txtStyleList, srcDataCol);
                    // The amount goes into the anchor's value column; stripTrailingZeros turns
                    // 12.50 into 12.5.
                    cellValues.add(packedUpdateCellMap(v.p1 + i.getRecord(), v.p2, dot.getBigDecimal("amount").stripTrailingZeros()));
                    insertRowList.add(v.p1 + i.getRecord());
                    // The server-side sheet gets the same insertions as the client so that later
                    // row positions and the cached model agree.
                    sheet.insertRow(v.p1 + i.getRecord());
                }
            }
        });

        // 插入行
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", insertRow);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", indentList);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", txtStyleList);
        // Locks the inserted rows over the appended source columns, which number the page
        // dimensions plus the column dimensions.
        AnalyticsSheetService.getService().lockInsertIntegrateData(this.getClientViewProxy(), "report", insertRowList, pageDim.size() + colSize, this.getEffectiveSheet().getMaxColumnCount());
        // Inserted row numbers and source columns are cached so that later actions on the sheet
        // can find them.
        getPageCache().put("insertrow", SerializationUtils.toJsonString(insertRowList));
        // 保存源数据列号到缓存
        getPageCache().put("srcdatacol", SerializationUtils.toJsonString(srcDataCol));
        cacheSpreadModel();
    }

    private void packedISSchemeInfo(int row, Recorder<Integer> col, DynamicObject dot, Map<String, Object> styleMap, SpreadEasyInvoker invoker, List<Map<String, Object>> cellValues, List<Map<String, Object>> txtStyleList, Set<Integer> srcDataCol) {
        cellValues.add(packedUpdateCellMap(row, col.getRecord(), dot.getString("scheme.number")));
        txtStyleList.add(invoker.packedStyleCellMap(row, col.getRecord(), 1, 1, styleMap));
        srcDataCol.add(col.getRecord());
    }
}
