package kd.fi.bcm.formplugin.analytics;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

import org.apache.commons.collections.CollectionUtils;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    /**
     * 隐藏维度
     * Currency:币种
     * ChangeType:变动类型
     * Process:流程
     * Scenario:业务场景
     */
    private static final List<String> hideDim =
            Arrays.asList("Currency", "ChangeType",
                    "Process", "Scenario",
                    "AuditTrail");

    /**
     * 自定义维度与标准维度对应关系
     */
    private Map<String, String> definedDimMap;

    /**
     * 构建查询比较表的数据
     */
    private void buildData4QueryIntegrate(int rowSize, int colSize, List<String> rowColDim,
                                          Map<String, Set<String>> leafMember, Map<String, Pair<Integer, Integer>> memberIndex,
                                          Map<Integer, List<Integer>> indentMap) {
        Sheet sheet = this.getEffectiveSheet();
        Set<Integer> leafColIndex = getAllLeafCol(sheet, rowSize, colSize);
        Set<Integer> leafRowIndex = getAllLeafRow(sheet, rowSize, colSize);
        int BPIndex = rowColDim.indexOf(DimTypesEnum.PROCESS.getNumber());
        leafRowIndex.forEach(row -> leafColIndex.forEach(col -> {
            Cell cell = sheet.getCell(row, col);
            if (cell.getValue() == null) {
                return;
            }
            StringBuilder key = new StringBuilder();
            // The members are read by the positions of rowColDim, so this list needs at least
            // rowColDim.size() entries in the same order.
            String[] dimMember = cell.getUserObject("dimMember").toString().split(",");
            // 匹配比较表里的流程数据.
            if (BPIndex >= 0) {
                // The process member is rewritten before it goes into leafMember and the key, so
                // both match the IRpt and RAdj numbers that queryDataFromCompareTable filters on.
                if ("EIRpt".equals(dimMember[BPIndex])) {
                    dimMember[BPIndex] = "IRpt";
                } else if ("ERAdj".equals(dimMember[BPIndex])) {
                    dimMember[BPIndex] = "RAdj";
                }
            }
            for (int i = 0; i < rowColDim.size(); i++) {
                Set<String> members = leafMember.computeIfAbsent(rowColDim.get(i), k -> new HashSet<>());
                members.add(dimMember[i]);
                key.append(dimMember[i]).append(",");
            }
            // The key joins the members in rowColDim order with commas and drops the trailing
            // comma, so it lines up with the member order of rowColDim. For example, Entity and
            // Account members E1 and A1 give "E1,A1". rowColDim must not be empty, because an
            // empty key makes substring(0, -1) throw. A later cell with the same key overwrites
            // the earlier position.
            memberIndex.put(key.substring(0, key.length() - 1), Pair.onePair(cell.getRow(), cell.getCol()));
            List<Integer> indents = indentMap.computeIfAbsent(cell.getRow(), k -> new ArrayList<>());
            // Indents are collected once per row, from the row-header columns 0 to rowSize - 1. A
            // header cell without "ti" counts as 0.
            if (indents.isEmpty()) {
                for (int colIndex = 0; colIndex < rowSize; colIndex++) {
                    Cell rowMember = sheet.getCell(row, colIndex);
                    if (rowMember.getUserObject("ti") != null) {
                        indents.add((int) rowMember.getUserObject("ti"));
                    } else {
                        indents.add(0);
                    }
                }
            }
        }));

    }


    /**
     * 获取所有 叶子单元格对应的列
     */
    private Set<Integer> getAllLeafCol(Sheet sheet, int rowSize, int colSize) {
        Set<Integer> result = new HashSet<>();
        // Data columns start after the rowSize row-header columns, and only the colSize header
        // rows are checked. For example, rowSize 2 and colSize 1 scan from column 2 and test row 0
        // only.
        for (int col = rowSize; col < sheet.getMaxColumnCount(); col++) {
            int leafCount = 0;
            for (int row = 0; row < colSize; row++) {
                Cell cell = sheet.getCell(row, col);
                if (cell.getUserObject("isleaf") != null && 1 == (int) cell.getUserObject("isleaf")) {
                    leafCount++;
                }
            }

            // A column is a leaf column only if every header row marks it isleaf 1.
            if (leafCount == colSize) {
                result.add(col);
            }
        }
        return result;
    }


    /**
     * 获取所有 叶子单元格对应的行
     */
    private Set<Integer> getAllLeafRow(Sheet sheet, int rowSize, int colSize) {
        Set<Integer> result = new HashSet<>();
        // This mirrors getAllLeafCol: data rows start after the colSize header rows, and each of
        // the rowSize header columns must be a leaf.
        for (int row = colSize; row < sheet.getMaxRowCount(); row++) {
            int leafCount = 0;
            for (int col = 0; col < rowSize; col++) {
                Cell cell = sheet.getCell(row, col);
                if (cell.getUserObject("isleaf") != null && 1 == (int) cell.getUserObject("isleaf")) {
                    leafCount++;
                }
            }
            if (leafCount == rowSize) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * 从比较表查询对应的数据
     * 页面维度和币种维度的范围控制在查询比较表的范围内
     */
    private DynamicObjectCollection queryDataFromCompareTable(Map<String, String> pageDim, Map<String, Set<String>> leafMember) {
        QFBuilder qb = new QFBuilder("modelid", "=", getModelId());
        // 查询比较表的币种按照主体币种查询
        Recorder<String> entity = new Recorder<>("");
        Recorder<String> currency = new Recorder<>("");
        pageDim.forEach((k, v) -> {
            // This is not an else branch, so the entity is also added as a filter while its number
            // is recorded for the currency lookup.
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                entity.setRecord(v);
            }
            // A DC or EC currency is not filtered as given. It is replaced below by the entity's
            // own currency. Any other currency value falls through to the plain equality filter.
            if (DimTypesEnum.CURRENCY.getNumber().equals(k) && ("DC".equals(v) || "EC".equals(v))) {
                currency.setRecord(v);
            } else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
                String process = v;
                if ("EIRpt".equals(v)) {
                    process = "IRpt";
                } else if ("ERAdj".equals(v)) {
                    process = "RAdj";
                }
                qb.add(this.translateDimNumber(k), "=", process);
            } else {
                qb.add(this.translateDimNumber(k), "=", v);
            }

        });
        // The lookup relies on the page dimensions holding an entity whenever the currency is DC
        // or EC.
        if (StringUtils.isNotEmpty(currency.getRecord())) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(this.getModelNumber(), entity.getRecord());
            qb.add(this.translateDimNumber(DimTypesEnum.CURRENCY.getNumber()), "=", org.getCurrency());
        }
        // Each row or column dimension is limited to the leaf members found on the sheet.
        leafMember.forEach((k, v) -> qb.add(this.translateDimNumber(k), "in", v));
        String selectFields = "amount," +
                "entity,md_entity,fy,md_fy,period,md_period,scenario,md_scenario,multigaap,md_multigaap,currency,md_currency," +
                "account,md_account,changetype,md_changetype,audittrail,md_audittrail,process,md_process,datasort,md_datasort," +
                "internalcompany,md_internalcompany,mycompany,md_mycompany,dim1,md_dim1,dim2,md_dim2,dim3,md_dim3,dim4,md_dim4," +
                "dim5,md_dim5,dim6,md_dim6,scheme.number";
        return QueryServiceHelper.query("bcm_datacomparisontable", selectFields, qb.toArray());
    }

    /**
     * 将维度编码翻译成比较表里面字段的翻译
     */
    private String translateDimNumber(String dimNum) {
        // The mapping is built on the first call and then reused for the life of this plugin
        // instance.
        if (this.definedDimMap==null) {
            this.definedDimMap = new HashMap<>(16);
            List<DynamicObject> defineDim = QueryDimensionServiceHelper.getUserDefineDim(this.getModelId());
            // 自定义维度按顺序对应比较表的 dim1、dim2…… 字段
            for (int i = 0; i < defineDim.size(); i++) {
                this.definedDimMap.put(defineDim.get(i).getString("number"), "dim" + (i + 1));
            }
        }
        if (this.definedDimMap.containsKey(dimNum)) {
            return this.definedDimMap.get(dimNum);
        }
        if ("Year".equals(dimNum)) {
            return "fy";
        }
        // A fixed locale keeps lowercasing independent of the server's default locale.
        return dimNum.toLowerCase(Locale.ENGLISH);
    }


    /**
     * 添加维度列。
     */
    private void addSrcDimensionInfo(Map<String, String> pageDim, List<Map<String, Object>> cellValues, List<String> colDim) {
        // Source headers go in row 0, after the last used column. Page dimensions come first, then
        // column dimensions, and the scheme title comes last.
        int colIndex = this.getEffectiveSheet().getMaxColumnCount();
        for (String e : pageDim.keySet()) {
            if (hideDim.contains(e)) {
                continue;
            }
            cellValues.add(packedUpdateCellMap(0, colIndex, e + "-S"));
            colIndex++;
        }
        for (String e : colDim) {
            if (hideDim.contains(e)) {
                continue;
            }
            cellValues.add(packedUpdateCellMap(0, colIndex, e + "-S"));
            colIndex++;
        }
        cellValues.add(packedUpdateCellMap(0, colIndex, ResManager.loadKDString("集成方案","AnalyticsSolutionDataPlugin_52", "fi-bcm-formplugin", new Object[0])));
    }

    private void packedSrcDimInfo(String dimNum, int row, Recorder<Integer> col, DynamicObject dot, Map<String, Object> styleMap, SpreadEasyInvoker invoker,
                                  List<Map<String, Object>> cellValues, List<Map<String, Object>> txtStyleList, Set<Integer> srcDataCol) {
        // Hidden dimensions are skipped without moving the column cursor, which keeps data columns
        // aligned with the headers written by addSrcDimensionInfo.
        if (hideDim.contains(dimNum)) {
            return;
        }
        // The compare-table query returns "md_"-prefixed fields alongside each dimension field,
        // and this reads the md_ one.
        String field = "md_" + this.translateDimNumber(dimNum);
        cellValues.add(packedUpdateCellMap(row, col.getRecord(), dot.getString(field)));
        txtStyleList.add(invoker.packedStyleCellMap(row, col.getRecord(), 1, 1, styleMap));
        srcDataCol.add(col.getRecord());
        col.setRecord(col.getRecord() + 1);
    }

    private boolean isCacheSpreadModel = false;

    @Override
    public void cacheSpreadModel() {
        isCacheSpreadModel = true;
    }

    /**
     * 缓存的更新记录
     */
    private boolean isCacheUpdateDataMap = false;

    public void cacheUpdateDataMap() {
        isCacheUpdateDataMap = true;
    }


    @Override
    protected void beforeDestroy() {
        // Caching is deferred until the form is destroyed. The flags only record that a cache was
        // requested.
        if (isCacheSpreadModel) {
            cacheSpreadModel(getSpreadModel());
        }
        isCacheSpreadModel = false;
        if (isCacheUpdateDataMap) {
            SearchHelper.setObjectCache(this.getView(), "updateDataMap", getUpdateMapFromCache());
            isCacheUpdateDataMap = false;
        }
    }

    @SuppressWarnings("unchecked")
    private void openAnalysisHelperView(boolean isCellSelect) {
        final String pageId = this.getPageCache().get("AnalysisHelperPageId");
        // On a cell selection, nothing happens unless a helper is already open.
        if (pageId == null && isCellSelect) {
            return;
        }
        IFormView helperView = this.getView().getMainView().getView(pageId);
        // The cached page id points to a closed view, so it is dropped.
        if (helperView == null && isCellSelect) {
            this.getPageCache().remove("AnalysisHelperPageId");
            return;
        }
        boolean isOpenAnalysisHelper = helperView == null;
        SpreadSelector selector = this.getSpreadSelector();
        List<Map<String, Integer>> selections = selector.getSelections();
        Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
        String errorMsg = "";
        if (!CollectionUtils.isEmpty(selections)) {
            for (Map<String, Integer> selection : selections) {
                String processCellsInfo = processCells(isOpenAnalysisHelper, selectedCellsInfoMap, selection.get("row"), selection.get("col"));
                // null means a cell gave no info, which aborts the whole action. A non-empty
                // string is an error, which stops the scan.
                if(Objects.isNull(processCellsInfo)){
                    return;
                } else if(StringUtils.isNotEmpty(processCellsInfo)){
                    errorMsg = processCellsInfo;
                    break;
                }
            }
        } else {
            // End row and end column are inclusive.
            for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
                // The inner loop's break only leaves that loop, so the outer loop checks the error
                // here.
                if (StringUtils.isNotEmpty(errorMsg)) {
                    break;
                }
                for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                    String processCellsInfo = processCells(isOpenAnalysisHelper, selectedCellsInfoMap, i, j);
                    if(Objects.isNull(processCellsInfo)){
                        return;
                    }else if(StringUtils.isNotEmpty(processCellsInfo)){
                        errorMsg = processCellsInfo;
                        break;
                    }
                }
            }
        }

        for (Map.Entry<String, Map<String, String>> mapEntry : selectedCellsInfoMap.entrySet()) {
            Map<String, String> dimMap = mapEntry.getValue();
            String currency = dimMap.get(DimEntityNumEnum.CURRENCY.getNumber());
            // Only EC and DC are symbolic, and they are resolved to the real currency for the
            // cell's entity, year, period and process. An empty result leaves the symbolic value
            // in place.
            if (!(CurrencyEnum.EC.getNumber().equals(currency)) && !(CurrencyEnum.DC.getNumber().equals(currency))) {
                continue;
            }
            Long orgId = MemberReader.findMemberByNumber(this.getModelNumber(), "Entity", mapEntry.getValue().get(DimEntityNumEnum.ENTITY.getNumber())).getId();
            Long yearId = MemberReader.findMemberByNumber(this.getModelNumber(), "Year", mapEntry.getValue().get(DimEntityNumEnum.YEAR.getNumber())).getId();
            Long periodId = MemberReader.findMemberByNumber(this.getModelNumber(), "Period", mapEntry.getValue().get(DimEntityNumEnum.PERIOD.getNumber())).getId();
            currency = (String) TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), orgId, mapEntry.getValue().get(DimEntityNumEnum.PROCESS.getNumber()), currency, yearId, periodId).p2;
            if (!StringUtil.isEmptyString(currency)) {
                dimMap.put(DimEntityNumEnum.CURRENCY.getNumber(), currency);
            }
        }
        // The permission check runs only when no cell error was found. When the helper is being
        // opened it throws, and when refreshing the message is passed on through the errorMsg
        // parameter.
        if (StringUtils.isEmpty(errorMsg)) {
            errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(new QueryStatusCommandInfo(MemberReader.findModelNumberById(this.getModelId())), getPageDimValueNumberMap(), selectedCellsInfoMap,this.isNeedAddCurrency());
            if (StringUtils.isNotEmpty(errorMsg)) {
                this.buildExceptionMsg(isOpenAnalysisHelper, errorMsg);
            }
        }
        Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap, getModelId());
        // When opening, a failed change-dimension check stops with a tip. When refreshing, it is
        // passed on as isMutilchangeDim.
        if (isOpenAnalysisHelper) {
            if (!checkResult.p1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。", "AbstractMultiReportPlugin_251", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Floating);
            param.setFormId("bcm_analysis_helper");
            String newPageId = this.getPageIdAndCache(this.getPageCache(), "bcm_analysis_helper");
            // The new page id is cached so later selection events can find and refresh this view.
            this.getPageCache().put("AnalysisHelperPageId", newPageId);
            param.setPageId(newPageId);
            OpenStyle openStyle = param.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            param.setCustomParam("changeDim", checkResult.p2);
            param.setCustomParam("isMutilchangeDim",!checkResult.p1);
            param.setCustomParam("rowColDims",ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            this.getView().showForm(param);
        } else {
            CommandParam com1 = new CommandParam("bcm_cslreportprocess", "bcm_analysis_helper", "refresh",isCellSelect);
            // The parameters are put on the open helper's show parameter before the refresh
            // command is sent.
            helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", !checkResult.p1);
            helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
            helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
            this.sendMsg(this.getView(), com1);
        }
    }

    private String processCells(boolean isOpenAnalysisHelper, Map<String, Map<String, String>> selectedCellsInfoMap, Integer row, Integer col) {
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        String errorMsg = "";
        // The data-area check applies only when refreshing an open helper. When opening, every
        // cell goes to getCellInfo.
        if (!cell.isMdDataDomain() && !isOpenAnalysisHelper) {
            errorMsg = ResManager.loadKDString("请选择数据区域的单元格。", "AnalyticsSolutionDataPlugin_25", "fi-bcm-formplugin", new Object[0]);
        } else {
            Map<String, Object> cellInfo = this.getCellInfo(row, col);
            if (cellInfo == null) {
                return null;
            }
            Map<String, String> dimNumberMemberNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            // Cells are keyed by their Excel-style position, so a repeated position keeps only the
            // last dimension map.
            selectedCellsInfoMap.put(ExcelUtils.xy2Pos(col, row), dimNumberMemberNumber);
        }
        return errorMsg;
    }


    private void checkAndSendMsgToAnalysisHelper() {
        openAnalysisHelperView(true);
    }

    /**
     * When opening the form this throws and never returns. Otherwise the message is returned
     * unchanged.
     */
    private String buildExceptionMsg(boolean isOpenForm, String exceptionMsg) {
        if (isOpenForm) {
            throw new KDBizException(exceptionMsg);
        }
        return exceptionMsg;
    }
}
