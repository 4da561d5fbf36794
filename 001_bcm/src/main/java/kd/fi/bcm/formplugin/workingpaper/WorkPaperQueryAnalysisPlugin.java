/*
 * Drives a view-mode working paper query form that shows reports in spreadsheet tabs. When a tab
 * is selected, it recalculates Excel-only and newrptinfo formulas, pushes the values to the
 * client, and then hides rows and columns that hold no data. The hidden indices and the fold
 * symbols are kept in the page cache under hiderow, hidecol and pluscell, so restore, fold toggles
 * and reloads can undo or rebuild them. A filter change validates the template and fiscal period,
 * stores the chosen ids as form custom parameters, resets those caches and reloads the report.
 * Toolbar buttons switch member display modes and write operation logs.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryUnit;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Tuple;

public class WorkPaperQueryAnalysisPlugin extends AbstractMultiReportPlugin {
    /**
     * Resource project name passed to every ResManager.loadKDString call, so the localized
     * messages are looked up in this module's resources.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String YEAR_ID = "yearId";
    private static final String PERIOD_ID = "periodId";
    private static final String SCENARIO_ID = "scenarioId";
    private static final String SIMPLE_NAME = "simplename";
    private static final String NUMBER = "number";
    private static final String COLUMN_LIST = "column_list";
    /**
     * These key values match the literal page-cache keys used below. The show-type key is further
     * suffixed with the selected tab id, so each tab keeps its own row display mode.
     */
    private static final String CACHE_SHOWTYPE = "cache_showtype";
    private static final String CACHE_HIDECOL = "hidecol";
    private static final String CACHE_HIDEROW = "hiderow";
    private static final String CACHE_PLUSCELL = "pluscell";

    /**
     * Order matters on a tab switch. Formulas are recalculated before values go to the client, and
     * previously hidden rows and columns are shown again before a fresh no-data scan hides those
     * of the new sheet. restoreNoDataRowCol also drops the cached hidecol, so the scan starts from
     * an empty column list.
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        calculateFormulas();
        refreshClientRptValue();
        this.restoreNoDataRowCol();
        this.clearNoDataRowCol(this.getSpreadModel());
    }

    /**
     * Reuses the same calculation pass for newrptinfo formulas, so these cells follow the same
     * selection and error handling as on a tab switch.
     */
    @Override
    protected void calculateNewrptinfoFormulas() {
        this.calculateFormulas();
    }

    /**
     * Builds a calculation context from the report's current entity, year, period, scenario and
     * currency numbers. The currency is resolved to a concrete one through getConcreteCY before
     * use. Only formulas chosen by the predicate are evaluated on the effective sheet.
     */
    private void calculateFormulas() {
        Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam("number");
        String cur = numbers.get(DimTypesEnum.CURRENCY).toString();
        cur = this.getConcreteCY(cur);
        String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
        ICalContext ctx = new CalContext(this.getModelNumber(), orgnum, numbers.get(DimTypesEnum.YEAR).toString(), numbers.get(DimTypesEnum.PERIOD).toString(), numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
        Map<String, String> errorMsg = new HashMap(16);
        Map<String, String> errorformulas = new HashMap(16);
        // The predicate selects a cell when it has a formula that is either Excel-only or starts
        // with newrptinfo. The prefix is compared after lower-casing with the English locale, so
        // NewRptInfo(...) also matches. The error callback records each calculation error's
        // message and formula, keyed by its dimension string.
        List<String> cellAxis = ReportCalculateHelper.calculateSheet(this.getEffectiveSheet(), ctx, (cell) -> {
            return cell.hasFormula() && (TempFormulaUtil.checkIsOnlyExcel(cell.getFormula()) || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) ? true : false;
        }, (error) -> {
            errorMsg.put(error.getDims(), error.getError());
            errorformulas.put(error.getDims(), error.getFormula());
        });
        // The helper returns cell positions in Excel notation. pos2Point converts each one into x
        // for the column and y for the row, and getCell takes the row first. A cell whose value
        // came back as an Exception is blanked to null, so no exception object stays in the sheet,
        // and its message and formula are recorded under the position.
        if (!cellAxis.isEmpty()) {
            cellAxis.forEach((axis) -> {
                Point p = ExcelUtils.pos2Point(axis);
                Cell c = this.getEffectiveSheet().getCell(p.y, p.x);
                Object v = c.getValue();
                if (v instanceof Exception) {
                    errorMsg.put(axis, DataCollectUtil.getErrorMsg((Exception) v));
                    errorformulas.put(axis, c.getFormula());
                    c.setValue((Object) null);
                }

            });
        }

    }

    /**
     * Caches the spread model right after the parent finishes loading, so later requests work on
     * the loaded sheet.
     */
    protected void afterLoadReport4WorkPaper() {
        super.afterLoadReport4WorkPaper();
        this.cacheSpreadModel();
    }

    /**
     * After the parent builds the tab infos from the postman, each tab's template is loaded.
     * Templates flagged as old-format are upgraded by WorkPaperUpdataService before use.
     */
    protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
        super.initReportTabInfoByPostman(postman);
        Iterator tabIterator = this.getReportTabInfoManager().getTabs().iterator();

        while(tabIterator.hasNext()) {
            ReportTabInfo repTab = (ReportTabInfo)tabIterator.next();
            TemplateModel template = ModelDataProvider.getTemplateModel(repTab.getTemplateId());
            if (template.isOldTemplate()) {
                WorkPaperUpdataService.updateWorkPaperTemplate(template);
            }
        }

    }

    /**
     * Handles a change to a filter member. The permission-check flag is set for this thread first,
     * and then the template is re-read from cache: a deleted template (null) or one with status 0
     * aborts with a business exception. Clearing a member (new value null) is refused by writing
     * the old member back.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        ThreadCache.put("needCheckPerm", true);
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getTemplateId()), "bcm_templateentity");
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("当前模板已被删除","WorkPaperQueryAnalysisPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        } else if (template.getInt("status") == 0) {
            throw new KDBizException(ResManager.loadKDString("当前模板已被禁用","WorkPaperQueryAnalysisPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
        } else if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject member = (DynamicObject)e.getChangeSet()[0].getOldValue();
            this.getModel().getDataEntity().set(e.getProperty().getName(), member);
        } else {
            String propertyName = e.getProperty().getName();
            // A fiscal year or period change is accepted only if the current organization is
            // effective in it. Otherwise the old member is restored between beginInit and endInit,
            // with the data-changed flag cleared, so the revert does not fire another change event
            // or mark the form modified.
            if ("bcm_periodmembertree".equals(propertyName) || "bcm_fymembertree".equals(propertyName)) {
                boolean isEffect = this.checkEffivePeriod();
                if (!isEffect) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织在所选财年期间未生效。", "WorkPaperQueryAnalysisPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                    DynamicObject member = (DynamicObject)e.getChangeSet()[0].getOldValue();
                    this.getModel().beginInit();
                    this.getModel().setDataChanged(false);
                    this.getModel().getDataEntity().set(e.getProperty().getName(), member);
                    this.getView().updateView(propertyName);
                    this.getModel().endInit();
                    return;
                }
            }

            super.propertyChanged(e);
            // Stores the chosen year, period or scenario id as a form custom parameter and caches
            // the show parameter. changeOrgDisplay later reads these ids back to query the
            // organizations.
            switch(propertyName) {
                case "bcm_fymembertree":
                    this.getPlugin().getView().getFormShowParameter().setCustomParam("yearId", ((DynamicObject)this.getModel().getValue(propertyName)).getLong("id"));
                    this.getView().cacheFormShowParameter();
                    break;
                case "bcm_periodmembertree":
                    this.getPlugin().getView().getFormShowParameter().setCustomParam("periodId", ((DynamicObject)this.getModel().getValue(propertyName)).getLong("id"));
                    this.getView().cacheFormShowParameter();
                    break;
                case "bcm_scenemembertree":
                    this.getPlugin().getView().getFormShowParameter().setCustomParam("scenarioId", ((DynamicObject)this.getModel().getValue(propertyName)).getLong("id"));
                    this.getView().cacheFormShowParameter();
                    break;
                default:
                    break;
            }

            DynamicObject newMember = (DynamicObject)e.getChangeSet()[0].getNewValue();
            String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
            JSONObject dims = new JSONObject();
            // Filter info is a JSON object keyed by property name. When the cache is empty, an
            // empty object is used, so the loop below does nothing.
            if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                dims = JSONObject.parseObject(commonFilterDimensionInfo);
            }

            Iterator entryIterator = dims.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry)entryIterator.next();
                JSONObject dimItem = (JSONObject)entry.getValue();
                // Only the entry for the changed property is updated with the new member's name,
                // number and id. The other filter dimensions keep their values.
                if (propertyName.equals(entry.getKey())) {
                    dimItem.put("name", newMember.getString("name"));
                    dimItem.put("number", newMember.getString("number"));
                    dimItem.put("id", newMember.getLong("id"));
                }
            }

            // Hidden-row, hidden-column and fold caches are dropped before the reload because
            // their indices belong to the old layout. The report is then reloaded and the cache is
            // pushed.
            this.clearCommonDimensionInfo();
            this.getPageCache().put("FilterDimensinInfo", dims.toJSONString());
            this.deleteHideCache();
            this.loadReport();
            this.forcePushCache();
        }
    }

    /**
     * Forgets all no-data hiding and fold state. It does not change the client's visibility
     * itself, so callers follow it with a reload.
     */
    private void deleteHideCache() {
        this.getPageCache().remove("hidecol");
        this.getPageCache().remove("hiderow");
        this.getPageCache().remove("pluscell");
    }

    /**
     * Dispatches toolbar clicks after the parent has handled them. The five org display buttons
     * map onto changeOrgDisplay type strings. The three row display buttons store their key as the
     * current tab's show type before applying and logging it. Clear and restore each write a log
     * made from OpItemEnum names.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            // Refresh sets the permission-check flag again before pushing the refreshed values to
            // the client spread.
            case "btn_refresh":
                this.refreshReport();
                ThreadCache.put("needCheckPerm", true);
                this.updateClientSpreadValues();
                break;
            case "btn_datatrace":
                this.openDataTrace();
                break;
            case "btn_name":
                this.changeOrgDisplay("name");
                break;
            case "btn_simple":
                this.changeOrgDisplay("simple");
                break;
            case "btn_number":
                this.changeOrgDisplay("number");
                break;
            case "btn_numname":
                this.changeOrgDisplay("numname");
                break;
            case "btn_numsimple":
                this.changeOrgDisplay("numsimple");
                break;
            case "btn_clear":
                this.clearNoDataRowCol(this.getSpreadModel());
                String opNameDes = OpItemEnum.CLEAR.getName() + OpItemEnum.NODATAROW.getName();
                this.writeClearRestoreLog(opNameDes, opNameDes);
                break;
            case "btn_restore":
                this.restoreNoDataRowCol();
                this.writeClearRestoreLog(OpItemEnum.RESTORE.getName(), OpItemEnum.RESTORE.getName() + OpItemEnum.NODATAROW.getName());
                break;
            case "btn_close":
                this.getView().close();
                break;
            case "btn_row_name":
            case "btn_row_number":
            case "btn_row_numname":
                this.cacheShowtype(itemKey);
                this.changeDisplay();
                this.writeDisplayLog(itemKey);
                break;
            default:
                break;
        }

    }

    /**
     * The default branch covers btn_row_numname, so any key other than the name and number buttons
     * is logged as number-and-name.
     */
    private void writeDisplayLog(String type) {
        String btnName;
        switch(type) {
            case "btn_row_name":
                btnName = OpItemEnum.NAME.getName();
                break;
            case "btn_row_number":
                btnName = OpItemEnum.NUMBER.getName();
                break;
            default:
                btnName = OpItemEnum.NUMNAME.getName();
        }

        this.writeDisplayOpLog(OpItemEnum.DISPALYSTYLE.getName(), btnName);
    }

    /**
     * Resolves the current organization's name from the org id held in the first element of
     * getCurrentOrgInfo, within the current model. It then formats the localized six-part message
     * from org, template number and name, the change word, the button name and the success status,
     * and writes it under the given operation name.
     */
    private void writeDisplayOpLog(String opName, String btnName) {
        TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String orgName = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), this.getCurrentOrgInfo().p1).getName();
        String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s显示%6$s", "WorkPaperQueryAnalysisPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), orgName, templateNumber, templateName, OpItemEnum.CHANGE.getName(), btnName, ResultStatusEnum.SUCCESS.getName());
        this.writeLog(opName, logs);
    }

    /**
     * Applies the tab's cached show type to the row dimension members. An unrecognized value falls
     * back to NAME. The false flag and null map tell dealDisplayType that no organization cache is
     * supplied, unlike the org display path.
     */
    private void changeDisplay() {
        WorkPaperQueryUnit workPaperQueryUnit = new WorkPaperQueryUnit(this, "report", this.getTemplateModel(), this.getSpreadModel());
        String showType = this.getShowtype();
        DimensionMemberDisplayTypeEnum displayType;
        switch(showType) {
            case "btn_row_name":
                displayType = DimensionMemberDisplayTypeEnum.NAME;
                break;
            case "btn_row_number":
                displayType = DimensionMemberDisplayTypeEnum.NUMBER;
                break;
            case "btn_row_numname":
                displayType = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
                break;
            default:
                displayType = DimensionMemberDisplayTypeEnum.NAME;
        }

        workPaperQueryUnit.dealDisplayType(displayType, false, (Map)null);
    }

    /**
     * Looks up the show type for the selected tab. When it is not cached, it falls back to the
     * sheet's wb_showType user object and then to btn_row_numname. The result is cached, so later
     * calls for the same tab skip the sheet lookup.
     */
    private String getShowtype() {
        String tabid = this.getPageCache().get("tabkey_selected");
        String showtype = this.getPageCache().get("cache_showtype" + tabid);
        if (showtype == null) {
            Object showtypeobj = this.getEffectiveSheet().getUserObject("wb_showType");
            if (showtypeobj != null) {
                showtype = showtypeobj.toString();
            } else {
                showtype = "btn_row_numname";
            }

            this.cacheShowtype(tabid, showtype);
        }

        return showtype;
    }

    private void cacheShowtype(String showtype) {
        String tabid = this.getPageCache().get("tabkey_selected");
        this.cacheShowtype(tabid, showtype);
    }

    private void cacheShowtype(String tabid, String showtype) {
        this.getPageCache().put("cache_showtype" + tabid, showtype);
    }

    /**
     * Makes every cached hidden row and column visible again on the client. hiderow is kept in the
     * cache, while hidecol is removed after its columns are shown and the fold symbols are reset
     * to the expanded state.
     */
    private void restoreNoDataRowCol() {
        String row = this.getPageCache().get("hiderow");
        if (row != null) {
            List<Integer> hideRow = SerializationUtils.fromJsonString(row, List.class);
            SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", hideRow.stream().mapToInt(Integer::intValue).toArray(), true);
        }

        String col = this.getPageCache().get("hidecol");
        if (col != null) {
            List<Integer> hideCol = SerializationUtils.fromJsonString(col, List.class);
            SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
            this.changePlusCellSymbol4Restore();
            this.getPageCache().remove("hidecol");
        }

    }

    /**
     * Resets every fold header to the expanded symbol. Each cached plus-cell map holds a column
     * index (as a string) and a label whose first character is the fold symbol. That character is
     * replaced with "-", the label is sent to the header row, and the rewritten maps replace the
     * cache.
     */
    private void changePlusCellSymbol4Restore() {
        if (null == this.getPageCache().get("pluscell")) {
            return;
        }

        List<Map<Object, Object>> plusCell = SerializationUtils.fromJsonString(this.getPageCache().get("pluscell"), List.class);
        AreaRangeEntry firstArea = this.getTemplateModel().getAreaRangeEntries().get(0);
        Point start = ExcelUtils.pos2Point(firstArea.getStartPosition());
        // The fold header row is the row just above the first area's start row. isInFoldArea tests
        // double-clicks against the same row.
        int row = start.y - 1;
        List<Map<String, Object>> plus = new ArrayList(16);
        List<Map<Object, Object>> plusCell2 = new ArrayList(16);
        Iterator cellIterator = plusCell.iterator();

        Iterator entryIterator;
        while(cellIterator.hasNext()) {
            Map<Object, Object> cell = (Map)cellIterator.next();
            entryIterator = cell.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<Object, Object> entry = (Map.Entry)entryIterator.next();
                Object key = entry.getKey();
                String name = (String)entry.getValue();
                // substring(1) assumes each cached label is non-empty and starts with a
                // one-character symbol.
                name = "-" + name.substring(1);
                int keyNum = Integer.parseInt((String)key);
                plus.add(constructUpdateCellMap(row, keyNum, name));
                HashMap<Object, Object> map = Maps.newHashMap();
                map.put(key, name);
                plusCell2.add(map);
            }
        }

        // Clears each span's collapsed flag, so the next double-click on that span collapses it
        // again. For a span (5, 3), the hidden columns are [6, 7], and the flag key is the string
        // "[6, 7]", as cacheVisiable builds it.
        List<Pair<Integer, Integer>> spanInfo = this.getSpanInfo();
        Iterator spanIterator = spanInfo.iterator();

        while(spanIterator.hasNext()) {
            Pair<Integer, Integer> pair = (Pair)spanIterator.next();
            int[] array = new int[pair.p2 - 1];

            for(int i = 1; i < pair.p2; ++i) {
                array[i - 1] = pair.p1 + i;
            }

            String key = Arrays.toString(array);
            this.getPageCache().remove(key);
        }

        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", plus);
        this.getPageCache().put("pluscell", SerializationUtils.toJsonString(plusCell2));
    }

    // Groups consecutive cached columns with the same number into spans of (start column, column count).
    private List<Pair<Integer, Integer>> getSpanInfo() {
        // The stack holds the current run of equal numbers, with its first column at the bottom. A
        // run is recorded only when it has two or more columns. Example: numbers A,A,B,C,C,C at
        // column indexes 3 to 8 give (3, 2) and (6, 3), and the lone B produces nothing.
        List<Pair<Integer, Integer>> spanInfo = new ArrayList();
        Stack<Column> stack = new Stack();
        Iterator columnIterator = this.getColumnListFromCache().iterator();

        Column column;
        while(columnIterator.hasNext()) {
            column = (Column)columnIterator.next();
            // Runs are detected only between neighbours in list order, so the cached column list
            // must already be in column order.
            if (stack.isEmpty() || column.getNumber().equals(stack.peek().getNumber())) {
                stack.push(column);
            }

            // After a matching push the top is equal, so this branch runs only for a column whose
            // number differs. A run of one is discarded, and a longer run is popped down to its
            // first column to get its start index.
            if (!column.getNumber().equals(stack.peek().getNumber())) {
                if (stack.size() == 1) {
                    stack.clear();
                    stack.push(column);
                } else if (stack.size() >= 2) {
                    int colLenth = stack.size();

                    for(int i = 0; i < colLenth - 1; ++i) {
                        stack.pop();
                    }

                    Column start = stack.pop();
                    int colStart = start.getColIndex();
                    spanInfo.add(Pair.onePair(colStart, colLenth));
                    stack.push(column);
                }
            }
        }

        // Closes a run that reaches the end of the list, since no differing column follows to
        // trigger the branch above.
        if (stack.size() >= 2) {
            int colLenth = stack.size();

            for(int i = 0; i < colLenth - 1; ++i) {
                stack.pop();
            }

            column = stack.pop();
            int colStart = column.getColIndex();
            spanInfo.add(Pair.onePair(colStart, colLenth));
        }

        return spanInfo;
    }

    /**
     * Locks each range model from the working paper, starting one row above its start row: a
     * height of y_end - y_start + 2 covers rows y_start - 1 through y_end. It then locks the whole
     * data area. Rows where formulas may be set are unlocked last, so they stay editable despite
     * the area lock.
     */
    protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
        Pair<Point, Point> pair = this.getAreaRange(this.getSpreadModel());
        Set<Integer> set = TemplateVerification.getCanSetFormulDataArea(this.getTemplateModel(), this.getSpreadModel());
        TemplateVerification.getRangeModelsFromWp(this.getTemplateModel(), this.getSpreadModel(), false).forEach((rangeModel) -> {
            invoker.lockCell(rangeModel.getY_start() - 1, rangeModel.getX_start(), rangeModel.getY_end() - rangeModel.getY_start() + 2, rangeModel.getX_end() - rangeModel.getX_start() + 1);
        });
        invoker.lockCell(pair.p1.y, pair.p1.x, pair.p2.y - pair.p1.y + 1, pair.p2.x - pair.p1.x + 1);
        set.forEach((row) -> {
            invoker.unlockCell(row, pair.p1.x, 1, pair.p2.x - pair.p1.x + 1);
        });
    }

    /**
     * Runs when the user answers the close confirmation: the export is triggered, and the
     * close-confirm flag is removed from the page cache.
     */
    protected void callBackChangeConfrim(boolean periodCanNotSave) {
        this.invokeExportEvent();
        this.getPageCache().remove("isClosePageConfirm");
    }

    /**
     * Auto-save is requested only when the form reports modifications.
     */
    protected boolean needAutoSave() {
        return this.isModified();
    }

    /**
     * Cancels the pending close, marks that a close confirmation is in progress and drops
     * is_modify. It then asks whether draft data should be exported; the answer comes back under
     * the change_confirm callback id.
     */
    protected void showMessageBeoforeColose(BeforeClosedEvent e) {
        e.setCancel(true);
        this.cacheTrueOrFalseFlag("isClosePageConfirm", true);
        this.getPageCache().remove("is_modify");
        this.showConfirm(ResManager.loadKDString("工作底稿中存在草稿数据，是否需要导出到本地暂存？","WorkPaperQueryAnalysisPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), "change_confirm");
    }

    /**
     * Builds a plain, unlocalized log line from org name, template number and name, the operation
     * description and the success status.
     */
    private void writeClearRestoreLog(String opName, String opDes) {
        TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String orgName = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), this.getCurrentOrgInfo().p1).getName();
        String logs = String.format("%s %s %s%s%s", orgName, templateNumber, templateName, opDes, ResultStatusEnum.SUCCESS.getName());
        this.writeLog(opName, logs);
    }

    /**
     * Combines all area ranges on the sheet into one box. The start point is taken from the area
     * with the smallest start row and the end point from the area with the largest end row; each
     * point keeps the column of the area it came from. Example: B3:F10 and B12:H20 give B3 and
     * H20. With no areas, both points stay null.
     */
    private Pair<Point, Point> getAreaRange(SpreadManager spreadManager) {
        Point startPoint = null;
        Point endPoint = null;
        Iterator positionIterator = spreadManager.getAreaManager().getPostionInfoSet().iterator();

        while(positionIterator.hasNext()) {
            PositionInfo ps = (PositionInfo)positionIterator.next();
            String areaRange = ps.getAreaRange();
            String[] split = areaRange.split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint != null && endPoint != null) {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }

                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            } else {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            }
        }

        if (startPoint != null && endPoint != null) {
            Sheet sheet = spreadManager.getBook().getSheet(0);
            startPoint = this.correnctAreaRange(sheet, startPoint);
            endPoint = this.correnctAreaRange(sheet, endPoint);
        }

        return Pair.onePair(startPoint, endPoint);
    }

    /**
     * Clamps a point to the sheet's last valid row and column index (count - 1). Example: on a
     * 50-row sheet, a point at row 60 becomes row 49. Only a clamped point is rebuilt through
     * xy2Pos and pos2Point; otherwise the same object is returned.
     */
    private Point correnctAreaRange(Sheet sheet, Point point) {
        if (point != null) {
            int row = point.y;
            int col = point.x;
            int maxRowCount = sheet.getMaxRowCount();
            int maxColumnCount = sheet.getMaxColumnCount();
            boolean isNeedCo = false;
            if (row > maxRowCount - 1) {
                row = maxRowCount - 1;
                isNeedCo = true;
            }

            if (col > maxColumnCount - 1) {
                col = maxColumnCount - 1;
                isNeedCo = true;
            }

            if (isNeedCo) {
                return ExcelUtils.pos2Point(ExcelUtils.xy2Pos(col, row));
            }
        }

        return point;
    }

    /**
     * Scans each row (or each column) of the sheet from index 0 to the last one and returns the
     * indices where every cell counts as no data. Within the scanned line, a cell counts when it
     * is null, when it lies in any of the given range models, or when it has no value. A formula
     * cell whose BigDecimal value equals zero also counts, but a typed zero without a formula is
     * treated as data.
     */
    public Set<Integer> getNoDataRowOrCol(SpreadManager spreadManager, boolean isRow, List<RangeModel> rangeModelList) {
        Sheet sheet = spreadManager.getBook().getSheet(0);
        Set<Integer> set = new HashSet(16);
        int maxRow = sheet.getMaxRowCount() - 1;
        int maxCol = sheet.getMaxColumnCount() - 1;
        int max = isRow ? maxRow : maxCol;
        Pair<Point, Point> pair = this.getAreaRange(spreadManager);
        int rowDimSize = this.getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
        // The two rows directly above the data area start are header rows and are never hidden.
        // The header columns are the rowDimSize columns left of the area start. Example: with the
        // start at column 3 and two row dimensions, the header columns are 1 and 2.
        List<Integer> headRows = Arrays.asList(pair.p1.y - 2, pair.p1.y - 1);
        List<Integer> headCols = new ArrayList(16);

        for(int i = rowDimSize; i > 0; --i) {
            headCols.add(pair.p1.x - i);
        }

        for(int x = 0; x <= max; ++x) {
            AtomicInteger nodata = new AtomicInteger();
            int fromRow = isRow ? x : 0;
            int endRow = isRow ? x : maxRow;
            int fromCol = isRow ? 0 : x;
            int endCol = isRow ? maxCol : x;
            sheet.iteratorRangeCells(fromRow, 
                    endRow, 
                    fromCol, 
                    endCol, 
                    false, 
                    true, 
                    (cell) -> { 
                        // The callback can receive null for an empty position, and such a position
                        // counts as no data.
                        boolean flag = cell == null;
                        if (cell != null) {
                            flag = rangeModelList.stream().anyMatch((rangeModel) -> {
                                return rangeModel.checkIsInArea(cell);
                            });
                            if (!flag) {
                                Variant v = cell.getVariant();
                                flag = cell.getValue() == null || v.getValue() instanceof BigDecimal && ((BigDecimal)v.getValue()).compareTo(BigDecimal.ZERO) == 0;
                                // A zero is accepted as no data only when it comes from a formula.
                                // For a plain value, the flag falls back to whether the value is
                                // null.
                                if (flag && !cell.hasFormula()) {
                                    flag = cell.getValue() == null;
                                }
                            }
                        }

                        if (flag) {
                            nodata.getAndIncrement();
                        }

                    });

            // A row is hidden only when its count equals the full column count (and a column only
            // when it equals the full row count), so one cell with data keeps the whole line
            // visible.
            if (nodata.get() == (isRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount())) {
                if (isRow && !headRows.contains(x)) {
                    set.add(x);
                } else if (!isRow && !headCols.contains(x)) {
                    set.add(x);
                }
            }
        }

        return set;
    }

    /**
     * Computes the no-data rows and columns and hides them on the client. hiderow is overwritten
     * only when rows were found. New hidden columns are merged into any cached hidecol; the set
     * removes duplicates before the merged list is stored.
     */
    private void clearNoDataRowCol(SpreadManager spreadManager) {
        List<RangeModel> rangeModelList = TemplateVerification.getRangeModelsFromWp(this.getTemplateModel(), this.getSpreadModel(), true);
        Set<Integer> hideRow = this.getNoDataRowOrCol(spreadManager, true, rangeModelList);
        Set<Integer> hideCol = this.getNoDataRowOrCol(spreadManager, false, rangeModelList);
        if (!hideRow.isEmpty()) {
            this.getPageCache().put("hiderow", SerializationUtils.toJsonString(hideRow));
        }

        if (!hideCol.isEmpty()) {
            String col = this.getPageCache().get("hidecol");
            if (col != null) {
                List<Integer> oldHideCol = SerializationUtils.fromJsonString(col, List.class);
                hideCol.addAll(oldHideCol);
            }

            this.getPageCache().put("hidecol", SerializationUtils.toJsonString(hideCol));
        }

        int[] row = hideRow.stream().mapToInt(Integer::intValue).toArray();
        int[] col = hideCol.stream().mapToInt(Integer::intValue).toArray();
        SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", row, false);
        SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", col, false);
    }

    /**
     * Switches how organization members are displayed. The year, period and scenario ids come from
     * the custom parameters set in propertyChanged, together with the scheme id. The organization
     * tree is queried with extra currency and short-name fields; the supplier gives the field
     * list, and the function copies those fields into a map for each node. An unknown type falls
     * back to NAME.
     */
    private void changeOrgDisplay(String type) {
        Long yearId = (Long)this.getFormCustomParam("yearId");
        Long periodId = (Long)this.getFormCustomParam("periodId");
        Long schemeId = (Long)this.getFormCustomParam("schemeId");
        Long scenarioId = (Long)this.getFormCustomParam("scenarioId");
        Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(this.getModelId(), schemeId, scenarioId, yearId, periodId, Pair.onePair((Supplier<String>) () -> {
            return "currency.number, currency.name, simplename,";
        }, (Function<DynamicObject, Map<String, Object>>) (obj) -> {
            Map<String, Object> map = new HashMap();
            map.put("currency.name", obj.getString("currency.name"));
            map.put("currency.number", obj.getString("currency.number"));
            map.put("simplename", obj.getString("simplename"));
            return map;
        }));
        WorkPaperQueryUnit workPaperQueryUnit = new WorkPaperQueryUnit(this, "report", this.getTemplateModel(), this.getSpreadModel());
        DimensionMemberDisplayTypeEnum displayTypeEnum;
        switch(type) {
            case "name":
                displayTypeEnum = DimensionMemberDisplayTypeEnum.NAME;
                break;
            case "number":
                displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBER;
                break;
            case "simple":
                displayTypeEnum = DimensionMemberDisplayTypeEnum.SIMPLE;
                break;
            case "numname":
                displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
                break;
            case "numsimple":
                displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDSIMPLE;
                break;
            default:
                displayTypeEnum = DimensionMemberDisplayTypeEnum.NAME;
        }

        // true together with the org cache tells dealDisplayType to relabel organization members,
        // unlike the row display path in changeDisplay.
        workPaperQueryUnit.dealDisplayType(displayTypeEnum, true, orgCache);
        this.writeOrgDisplayLog(type);
    }

    /**
     * Packs a row, a column and a value under the keys expected by the client's update-value
     * method. Callers send lists of these maps through SpreadClientInvoker.
     */
    public static Map<String, Object> constructUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    private void writeOrgDisplayLog(String type) {
        String btnName;
        switch(type) {
            case "name":
                btnName = OpItemEnum.NAME.getName();
                break;
            case "number":
                btnName = OpItemEnum.NUMBER.getName();
                break;
            case "simple":
                btnName = OpItemEnum.SIMPLE.getName();
                break;
            case "numname":
                btnName = OpItemEnum.NUMNAME.getName();
                break;
            case "numsimple":
                btnName = OpItemEnum.NUMSIMPLE.getName();
                break;
            default:
                btnName = OpItemEnum.NAME.getName();
        }

        this.writeDisplayOpLog(OpItemEnum.ORGDISPLAY.getName(), btnName);
    }

    /**
     * The column list is stored as a Base64-serialized object. An absent or empty cache gives an
     * empty list, and then getSpanInfo finds no spans, so no fold area exists.
     */
    private List<Column> getColumnListFromCache() {
        String cache = this.getPageCache().get("column_list");
        if (StringUtils.isNotEmpty(cache)) {
            return (List)SerializationUtils.deSerializeFromBase64(cache);
        } else {
            return new ArrayList();
        }
    }

    /**
     * Records the template's model id in the page cache and lets WorkPaperQueryUnit prepare the
     * current tab's spread manager for working paper display. The tab manager is then cached, so
     * the page cache holds the tab state as prepared.
     */
    public void dealSpreadManagerForWp() {
        ReportTabModel reportTabModel = super.getCurrentTabModel();
        TemplateModel templateModel = reportTabModel.getTemplateModel();
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
        SpreadManager spreadManager = reportTabModel.getSpreadModel();
        WorkPaperQueryUnit workPaperQueryUnit = new WorkPaperQueryUnit(this, "report", templateModel, spreadManager);
        workPaperQueryUnit.initSpreadManagerForWp();
        templateModel = workPaperQueryUnit.getTemplate();
        spreadManager = workPaperQueryUnit.getSm();
        this.cacherReportTabManager();
    }

    /**
     * Toggles a fold span when the double-click hits the header row above the data area. The
     * span's first column stays as the summary, and the rest are hidden or shown. Example: span
     * (5, 3) toggles columns 6 and 7. The cached flag means "collapsed": with no flag the columns
     * are hidden, and the flag is then flipped.
     */
    public void doubleClickLockedCell(int row, int col) {
        if (this.isInFoldArea(row, col)) {
            List<Pair<Integer, Integer>> spanInfo = this.getSpanInfo();
            Iterator spanIterator = spanInfo.iterator();

            while(spanIterator.hasNext()) {
                Pair<Integer, Integer> pair = (Pair)spanIterator.next();
                // Spans come from separate runs and do not overlap, so at most one pair matches
                // the clicked column.
                if (pair.p1 <= col && pair.p1 + pair.p2 > col) {
                    int[] array = new int[pair.p2 - 1];

                    for(int i = 1; i < pair.p2; ++i) {
                        array[i - 1] = pair.p1 + i;
                    }

                    boolean isVisiable = this.getVisiable(array);
                    String hidecolStr = this.getPageCache().get("hidecol");
                    List<Integer> hidecol = Lists.newArrayList();
                    if (StringUtils.isNotEmpty(hidecolStr)) {
                        hidecol = SerializationUtils.fromJsonString(hidecolStr, List.class);
                    }

                    List<Integer> arrayList = (List)Arrays.stream(array).boxed().collect(Collectors.toList());
                    // The hidecol cache follows the toggle, so a later restore or tab switch knows
                    // which fold columns are hidden.
                    if (!isVisiable) {
                        hidecol.addAll(arrayList);
                    } else {
                        hidecol.removeAll(arrayList);
                    }

                    this.getPageCache().put("hidecol", SerializationUtils.toJsonString(hidecol));
                    SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", array, isVisiable);
                    // The flag is flipped after visibility is applied, so the next double-click on
                    // this span does the opposite.
                    this.cacheVisiable(array);
                    this.changePlusCellSymbol(pair, isVisiable, row);
                    // If the span's start column was hidden as a no-data column, it is shown
                    // again, so the fold header stays visible and clickable.
                    String colstr = this.getPageCache().get("hidecol");
                    if (StringUtils.isNotEmpty(colstr)) {
                        List<Integer> hideCol = SerializationUtils.fromJsonString(colstr, List.class);
                        if (hideCol.contains(pair.p1)) {
                            SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", new int[]{pair.p1}, true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Finds the cached plus-cell label whose key is the span's start column. Its first character
     * is set to "-" when expanding or "+" when collapsing, and the label is sent to the clicked
     * header row. Only the first matching entry is updated. The page cache must already hold
     * pluscell.
     */
    private void changePlusCellSymbol(Pair<Integer, Integer> pair, boolean isVisiable, int row) {
        List<Map<Object, Object>> plusCell = SerializationUtils.fromJsonString(this.getPageCache().get("pluscell"), List.class);
        Iterator cellIterator = plusCell.iterator();

        while(cellIterator.hasNext()) {
            Map<Object, Object> cell = (Map)cellIterator.next();
            String name = (String)cell.get(String.valueOf(pair.p1));
            if (name != null) {
                if (isVisiable) {
                    name = "-" + name.substring(1);
                } else {
                    name = "+" + name.substring(1);
                }

                List<Map<String, Object>> plus = new ArrayList(16);
                plus.add(constructUpdateCellMap(row, pair.p1, name));
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", plus);
                return;
            }
        }

    }

    /**
     * Stores the inverse of the current flag under the column array's string form, for example
     * "[6, 7]", so each call flips the span's state.
     */
    private void cacheVisiable(int[] array) {
        String key = Arrays.toString(array);
        this.cacheTrueOrFalseFlag(key, !this.getVisiable(array));
    }

    /**
     * Returns true only when the flag for this column array is cached as true. A span that was
     * never toggled reads as false.
     */
    private boolean getVisiable(int[] array) {
        String key = Arrays.toString(array);
        return this.isTrueFlagInCache(key);
    }

    /**
     * Accepts the click only on the row just above the first area's start row, and only when the
     * column falls inside a span, from p1 up to p1 + p2 - 1.
     */
    private boolean isInFoldArea(int row, int col) {
        Point point = ExcelUtils.pos2Point(this.getTemplateModel().getAreaRangeEntries().get(0).getStartPosition());
        if (point.y - 1 == row) {
            List<Pair<Integer, Integer>> spanInfo = this.getSpanInfo();
            Iterator spanIterator = spanInfo.iterator();

            while(spanIterator.hasNext()) {
                Pair<Integer, Integer> pair = (Pair)spanIterator.next();
                if (pair.p1 <= col && pair.p1 + pair.p2 > col) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * The permission flag is set before anything else. A mock creation stops there. Otherwise the
     * serialized report postman passed as a form parameter is required and deserialized to build
     * the tab environment. Copy, cut and clear-contents are then removed from the spread's context
     * menu.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ThreadCache.put("needCheckPerm", true);
        if (this.isMockCreateNewData()) {
            return;
        }

        String postmanSerial = (String)this.getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }

        AbstractReportPostman postman = (AbstractReportPostman)this.deSerializedBytes(postmanSerial);
        this.initReportTabEnv(postman);
        List<Map<String, Object>> MenuItems = new ArrayList(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.copy, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(), MenuItems);
    }

    protected boolean isView() {
        return true;
    }

    protected boolean isReportStyleShow() {
        return true;
    }

    protected void afterRefreshData() {
    }

    /**
     * For each data area, removes row-dimension members whose number cannot be found in the model,
     * collecting them per dimension number. The iterator's remove is used so members can be
     * dropped while looping over the same list. The map is rebuilt for each area, so only that
     * area's cells are checked against it.
     */
    protected void checkDimensionMembers() {
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        if (!postionInfoSet.isEmpty()) {
            String modelNumber = this.getModelNumber();
            this.getSpreadModel().getAreaManager().forEach((e) -> {
                Map<String, Set<String>> noExistMember = new HashMap(16);
                PositionInfo ps = e.getKey();
                RowDimDomain rowDimDomain = (RowDimDomain)((Tuple)e.getValue()).k;
                rowDimDomain.getDimensions().forEach((d) -> {
                    String dimNum = d.getNumber();
                    Iterator<IDimMember> iterator = d.getMembers().iterator();

                    while(iterator.hasNext()) {
                        IDimMember mem = iterator.next();
                        String memNum = mem.getNumber();
                        // MemberReader returns the shared NotFoundTreeNode instance for an unknown
                        // member, so it is compared by identity.
                        if (MemberReader.findMemberByNumber(modelNumber, dimNum, memNum) == IDNumberTreeNode.NotFoundTreeNode) {
                            if (noExistMember.get(dimNum) == null) {
                                noExistMember.put(dimNum, new HashSet(16));
                            }

                            ((Set)noExistMember.get(dimNum)).add(memNum);
                            iterator.remove();
                        }
                    }

                });
                if (!noExistMember.isEmpty()) {
                    // Any cell in the area that carries a removed member loses its dimension flag
                    // and cached member list and is marked as outside the multidimensional data
                    // domain. The first matching member ends the check for that cell.
                    this.getEffectiveSheet().iteratorRangeCells(new RangeModel(ps.getAreaRange()), (cell) -> {
                        if (cell.getMemberFromUserObject() != null) {
                            List<DimMember> members = (List)cell.getUserObject("KEY_DIM_FLAG");
                            Iterator memberIterator = members.iterator();

                            while(memberIterator.hasNext()) {
                                DimMember dimMember = (DimMember)memberIterator.next();
                                if (noExistMember.containsKey(dimMember.getDimension().getNumber()) && ((Set)noExistMember.get(dimMember.getDimension().getNumber())).contains(dimMember.getNumber())) {
                                    cell.removeUserObject("KEY_DIM_FLAG");
                                    cell.resetCachedMemberList();
                                    cell.setMdDataDomain(false);
                                    return;
                                }
                            }
                        }

                    });
                }

            });
        }

    }

    /**
     * Lets WorkPaperQueryUnit rebuild the debit and credit columns, then caches the spread manager
     * it produced as the current one.
     */
    protected void handleDebitCreditColum() {
        WorkPaperQueryUnit workPaperQueryUnit = new WorkPaperQueryUnit(this, "report", this.getTemplateModel(), this.getSpreadModel());
        workPaperQueryUnit.handleDebitCreditColum();
        this.cacheSpreadModel(workPaperQueryUnit.getSm());
    }

    /**
     * Queries the entity member of this model by number, and by parent number when par_SonNum is
     * set. Example: par_SonNum "P01_E02" queries parent P01 and number E02; without it, a member
     * number "G_C01" is reduced to "C01". Only the first two parts of a split are used. The name
     * returned is the one effective in the given year and period.
     */
    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", this.getModelId());
        qfBuilder.add("dimension.number", "=", "Entity");
        String memberNum = dimMember.getNumber();
        String par_SonNum = dimMember.getPar_SonNum();
        if (!StringUtil.isEmptyString(par_SonNum)) {
            String[] nums = par_SonNum.split("_");
            qfBuilder.add("parent.number", "=", nums[0]);
            qfBuilder.add("number", "=", nums[1]);
        } else {
            if (memberNum.contains("_")) {
                memberNum = memberNum.split("_")[1];
            }
            qfBuilder.add("number", "=", memberNum);
        }

        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "dimension.name,number,name", qfBuilder.toArray());
        return EntityVersioningUtil.getEffOrgName(dy, this.getModelId(), yearId, periodId);
    }

    /**
     * Returns null whatever the filter and field list.
     */
    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {
        return null;
    }

    /**
     * Treats every control key as a common filter.
     */
    protected boolean isCommonFilterInPV(String ctrlKey) {
        return true;
    }
}
