/*
 * Backs a spreadsheet page for editing adjustment entries. It registers before- and after-handlers
 * for spreadsheet edits, blocks changes to the header row, to protected columns and to submitted
 * or audited entries, and marks the page as modified. It builds the adjustment model and the sheet
 * model on first use, restoring them from the page cache or from form parameters and writing them
 * back as serialized text. Most events end in doAfterSpreadEventHandle, which raises any collected
 * errors and then sends the sheet handler's queued client commands. It also builds organisation
 * filters for F7 lookups and leaves empty hook methods for subclasses to fill in.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader;
import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustAfterSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.UpdataValueMethod;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分录界面抽象基类
 *
 */
public class AbstractAdjustBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier, MainPage {
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private final static String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * User-object key on header cells that gives a column its identity; column lookup, F7 styling
     * and the column-removal guard all rely on it.
     */
    private static final String ENTITY_SIGN = "entitysign";

    private static final String STORAGE_TYPE = "storagetype";

    private static final String OPEN_TYPE = "opentype";

    private static final String NUMBER = "number";

    private static final String CSLSCHEME = "cslscheme";

    private static final String IS_LEAF = "isleaf";


    /**
     * 过滤公司用的长编码
     */
    protected final static String LONG_NUMBER = "longnumber";

    /**
     * 变更行，键值为变更行
     */
    protected final static String key_effectRow = "effectRow";

    /**
     * 模型
     */
    protected String KEY_ADJUST_MODEL = "adjust_model";

    /**
     * sheet模型
     */
    protected String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";

    /**
     * Built on first use by getCtx and held only in this field, not in the page cache.
     */
    private AdjustOperationContext ctx;

    /**
     * 分录-模型
     */
    protected AdjustModel adjust;

    /**
     * sprad-视图模型
     */
    protected SpreadManager spread;

    /**
     * Created on first use by getErrorCatcher; afterCollectError asks it to raise whatever errors
     * have been collected.
     */
    protected AdjustErrorCatcher errorCatcher;

    /**
     * Created on first use with the spread model that is current at that moment; clearSpreadModel
     * does not reset it.
     */
    protected AdjustSheetHandler adjustSheetHandler;

    /**
     * 分录校验器
     */
    private AdjustSpreadValidatorExecute spreadValidatorExecute;

    /**
     * 录入成员读取器
     */
    private AdjustInputMemberReader inputMemberReader;


    protected boolean isInitPage = false;

    /**
     * Map from column sign to column index, filled by createOrGetIndexMap and cleared by
     * clearSpreadModel.
     */
    protected Map<String, Integer> indexMap;


    /**
     * Wires spreadsheet actions to handlers. Row and column add or remove share one before-handler
     * and one after-handler, and most after-handlers end with doAfterSpreadEventHandle so errors
     * surface and queued commands are sent.
     */
    protected void initSpreadListener() {
        registerAfterEvent(ActionName.CELL_SELECT, e -> {
            handleCellSelectEvent(e);
            doAfterSpreadEventHandle();
        });

        registerBeforeEvent(ActionName.REMOVE_COL, this::handleDealCol2RowBeforeEvent);
        registerBeforeEvent(ActionName.REMOVE_ROW, this::handleDealCol2RowBeforeEvent);
        registerBeforeEvent(ActionName.ADD_ROW, this::handleDealCol2RowBeforeEvent);
        registerBeforeEvent(ActionName.ADD_COL, this::handleDealCol2RowBeforeEvent);

        registerAfterEvent(ActionName.REMOVE_COL, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();
        });
        registerAfterEvent(ActionName.REMOVE_ROW, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();
        });
        registerAfterEvent(ActionName.ADD_ROW, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();
        });
        registerAfterEvent(ActionName.ADD_COL, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();
        });

        registerBeforeEvent(ActionName.UPDATE_MULVALUE, e -> {
            // The before-event carries the posted cells in getParam, while the after-event below
            // reads them from getSource.
            SpreadPostDataInfo postDataInfos = (SpreadPostDataInfo) e.getParam();
            // Cells dropped from this list in place are not left in the posted values.
            handleUpdateMulvalueBeforeEvent(postDataInfos.getValues());
        });

        registerAfterEvent(ActionName.UPDATE_VALUE, this::handleUpdateValueEvent);

        registerAfterEvent(ActionName.UPDATE_MULVALUE, e -> {
            SpreadPostDataInfo postDataInfos = (SpreadPostDataInfo) e.getSource();
            handleUpdateMulvalueAfterEvent(postDataInfos.getValues());
            doAfterSpreadEventHandle();
            // Any multi-value edit marks the page as modified, even after header or computed cells
            // were filtered out.
            setModifyStatus(true);
        });

        registerBeforeEvent(ActionName.UPDATE_FORMULA, this::handleUpdateFormulaBeforeEvent);
        registerAfterEvent(ActionName.UPDATE_FORMULA, this::handleUpdateFormulaAfterEvent);
        registerAfterEvent(ActionName.UPDATE_MULFORMULA, e -> {
            doAfterSpreadEventHandle();
            setModifyStatus(true);
        });


    }

    /**
     * 不需要手工修改的列（由程序自动填充）
     *
     * @return
     */
    protected Set<String> getNoNeedManualChangedColNumSet() {
        // Default is the immutable empty set, so no column is protected unless a subclass
        // overrides this.
        return Collections.EMPTY_SET;
    }

    protected void doAfterSpreadEventHandle() {
        // Errors are raised before the queued commands are sent; if throwError raises an
        // exception, invokeCommands is not reached.
        afterCollectError();
        getAdjustSheetHandler().invokeCommands();
    }

    protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {

    }

    /**
     * 公式更新后处理
     *
     * @param e
     */
    private void handleUpdateFormulaAfterEvent(NotifyEvent e) {
    }

    /**
     * 多值更新前的处理
     *
     * @param values
     */
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        //动态计算的列在失去焦点触发事件的时候是不能填入值的
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream().map(p -> createOrGetIndexMap().get(p)).collect(Collectors.toSet());
        // Protected signs are mapped to column indexes first; a sign with no column maps to null.
        // A posted cell on row 0 is reset on the client to the value the server-side sheet holds,
        // and a cell in a protected column is blanked; both are removed from the list. For
        // example, an edit at r=0, c=2 is reverted, while r=3 in a computed column is cleared.
        values.removeIf(cellData -> {
            int row = Integer.parseInt(cellData.get("r").toString());
            int col = Integer.parseInt(cellData.get("c").toString());
            if (row < 1) {//禁止修改头部行
                getAdjustSheetHandler().setCellValue(row, col, getEffectiveSheet().getCell(row, col).getValue(), true);
                return true;
            }
            if (noNeedManualChangedColSet.contains(col)) {//禁止修改动态计算的列
                getAdjustSheetHandler().setCellValue(row, col, null, true);
                return true;
            }
            return false;
        });
    }

    protected void handleCellSelectEvent(NotifyEvent e) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
        // Stores the selected rows serialized in the page cache under "spread_selectrows" for
        // later requests to read.
        getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(data.getSelRows()));
    }

    /**
     * 数值被改变
     *
     * @param e
     */
    protected void handleUpdateValueEvent(NotifyEvent e) {
    }

    /**
     * 处理指定单元格的数字变更
     *
     * @param row
     * @param col
     * @param input
     */
    protected void handleUpdateCellvalue(int row, int col, Object input) {
        // Wraps one cell as a single r/c/v map, so single-cell and multi-cell changes share
        // handleUpdateMulvalueAfterEvent.
        handleUpdateMulvalueAfterEvent(Collections.singletonList(MapInitHelper.ofCvMap(row, col, input)));
    }

    /**
     * 多值变更后 R,C,V
     *
     * @param values
     */
    protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> values) {
    }

    protected void handleDealCol2RowBeforeEvent(NotifyEvent e) {
        AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
        // All four add and remove actions are routed here, so any operation whose index list
        // contains 0 is cancelled, insertion included.
        if (excuteinfo.getOperationdata().contains(0)) {
            getView().showTipNotification(ResManager.loadKDString("删除时不能包含分录头。", "AbstractAdjustBasePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        // Status, header-row and signed-column checks follow; any of them can still cancel the
        // event.
        RemoveOrAddRowCol(e);
    }

    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        // A cancel set in the before-handler reaches here, so nothing is marked modified or
        // updated.
        if (e.isCancel()) {
            return;
        }
        this.setModifyStatus(true);
        updateRowAndCol((AskExcuteInfo) e.getSource());
    }

    @Override
    public void afterItemClick(ItemClickEvent evt) {
        // Each toolbar click ends by raising errors and sending queued commands.
        doAfterSpreadEventHandle();
    }

    @Override
    public void destory() {
        // Queued commands are sent before the parent destroys the page.
        doAfterSpreadEventHandle();
        super.destory();
    }

    public void afterDealMsg(CommandParam com) {
        //指令执行完成，动作轨迹也完成，执行后处理
        doAfterSpreadEventHandle();

    }

    @Override
    public void doAfterNotify(NotifyEvent event) {
        super.doAfterNotify(event);
    }

    protected void setModifyStatus(boolean isModifyStatus) {
        // The flag is stored as the text "1" or removed entirely; isModifyStatus checks only for
        // "1".
        if (isModifyStatus) {
            this.getPageCache().put("modifyStatus", "1");
        } else {
            this.getPageCache().remove("modifyStatus");
        }

    }

    protected boolean isModifyStatus() {
        return "1".equals(this.getPageCache().get("modifyStatus"));
    }

    @Override
    public void afterSpreadEventHandle(ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        doAfterSpreadEventHandle();
    }

    public AdjustOperationContext getCtx() {
        if (this.ctx == null) {
            // Model, scenario, year and period ids come from the adjustment model; the scheme id
            // is an optional form parameter and can be null.
            ctx = new AdjustOperationContext(this.getAdjustModel().getModelId(),
                    this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId());
            ctx.setCslId((Long) this.getView().getFormShowParameter().getCustomParam(CSLSCHEME));
            ctx.addUserObject("bcm_mergenode", this.getAdjustModel().getMergeId());
            ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
        }
        return ctx;
    }

    public AdjustInputMemberReader getInputMemberReader() {
        if (inputMemberReader == null) {
            // The reader shares the context from getCtx, so it is built from the same model and
            // period ids.
            this.inputMemberReader = new AdjustInputMemberReader(getCtx());
        }
        return inputMemberReader;
    }

    public void clearSpreadModel() {
        // Clearing both the field and the cache makes the next getSpreadModel call fall back to
        // the adjustment model's data or build a new sheet.
        spread = null;
        indexMap = null;
        getPageCache().remove(KEY_SPREAD_MODEL);
    }

    public AdjustSheetHandler getAdjustSheetHandler() {
        if (null == adjustSheetHandler) {
            // The handler keeps the spread model passed here, so it keeps editing that instance
            // until it is rebuilt.
            adjustSheetHandler = new AdjustSheetHandler(getView(), getAdjustModel(), getSpreadModel(), getSpreadKey());
        }
        return adjustSheetHandler;
    }


    public AdjustErrorCatcher getErrorCatcher() {
        if (errorCatcher == null) {
            this.errorCatcher = new AdjustErrorCatcher(this.getView());
        }
        return errorCatcher;
    }

    public AdjustSpreadValidatorExecute getSpreadValidatorExecute() {
        if (this.spreadValidatorExecute == null) {
            // The executor is built once, so form custom parameters are copied into its context as
            // user objects only on that first call.
            this.spreadValidatorExecute = new AdjustSpreadValidatorExecute(this.getErrorCatcher(), getCtx(),
                    this.getAdjustModel(), this.getEffectiveSheet());
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams.size() > 0) {
                customParams.forEach((k, v) -> {
                    spreadValidatorExecute.getCtx().addUserObject(k, v);
                });

            }
        }
        return spreadValidatorExecute;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.spreadValidate(evt.getItemKey());
    }


    /**
     * 前台校验逻辑
     *
     * @param itemKey
     */
    protected void spreadValidate(String itemKey) {
        // Order matters: set the operation key, register validators, run them, raise collected
        // errors, then save the affected rows.
        this.getSpreadValidatorExecute().setOperationKey(itemKey);
        this.initSpreadValidators(getSpreadValidatorExecute());
        this.getSpreadValidatorExecute().excute();
        this.afterCollectError();
        List<Integer> effectRowList = getSpreadValidatorExecute().getEffectRows();
        // The affected rows are cached only when the executor returns a list; otherwise the
        // earlier cached value stays.
        if (effectRowList != null) {
            this.getPageCache().put(AbstractAdjustBasePlugin.key_effectRow, toByteSerialized(effectRowList));
        }
    }


    /**
     * 获取实际需要修改的行
     *
     * @return
     */
    protected List<Integer> getRealEffectRows() {
        // Uses a fresh executor whose context holds only the model id, plus the after-edit
        // validator alone, so the cached executor and the page cache are untouched.
        AdjustSpreadValidatorExecute spreadValidatorExecute = new AdjustSpreadValidatorExecute(this.getErrorCatcher(), new AdjustOperationContext(this.getModelId()),
                this.getAdjustModel(), this.getEffectiveSheet());
        spreadValidatorExecute.addValidator(new AdjustAfterSpreadValidator());
        spreadValidatorExecute.excute();
        return spreadValidatorExecute.getEffectRows();
    }


    /**
     * 注册前台表单校验器
     *
     * @param e
     */
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {

    }


    protected void afterCollectError() {
        getErrorCatcher().throwError();

    }

    @Override
    public void checkPerm(String opkey) {
        // Cancelling a submit or a ratify is checked against the permission of the forward action.
        if ("btn_cancel_submit".equals(opkey)) {
            opkey = "btn_submit";
        } else if ("btn_cancel_ratify".equals(opkey)) {
            opkey = "btn_ratify";
        }
        super.checkPerm(opkey, getView().getEntityId());
    }

    /**
     * Writes "1" into the "ischanged" column of each given row, then re-caches the sheet. If there
     * is no such column, the null index fails when unboxed to int.
     */
    protected void addChangeDataSign(Integer... rows) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        for (int row : rows) {
            getEffectiveSheet().getCell(row, indexmap.get("ischanged")).setValue("1");
        }
        this.cacheSpreadModel();
    }

    @Override
    protected void mergeInvokeUpdateValueCommands(Map<String, Object> e) {
        // Reads row, column and value from the map under the R, C and V keys and routes them
        // through the sheet handler.
        getAdjustSheetHandler().setCellValue((Integer) e.get(UpdataValueMethod.R.k()), (Integer) e.get(UpdataValueMethod.C.k()), e.get(UpdataValueMethod.V.k()));
    }

    @Override
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
        item.forEach(e -> {
            getAdjustSheetHandler().setCellValue((Integer) e.get(UpdataValueMethod.R.k()), (Integer) e.get(UpdataValueMethod.C.k()), e.get(UpdataValueMethod.V.k()));
        });
    }


    protected void RemoveOrAddRowCol(NotifyEvent e) {
        // Status checks apply only when a model exists; an audited or committed entry cancels the
        // row or column change.
        if (null != getAdjustModel()) {
            String status = getAdjustModel().getStatus();
            if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前分录已审核，不能进行此项操作。", "AbstractAdjustBasePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前分录已提交，不能进行此项操作。", "AbstractAdjustBasePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }

        AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
        List<Integer> nums = excuteinfo.getOperationdata();
        ActionName actionname = excuteinfo.getActionname();
        //表头上方不能插入行
        if (CollectionUtils.isNotEmpty(nums) && nums.get(0) == 0 && (ActionName.ADD_ROW == actionname || ActionName.REMOVE_ROW == actionname)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("不能删除表头或者在表头上方插入行。", "AbstractAdjustBasePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        //表头有内置签名的列不能删除
        Sheet sheet = getEffectiveSheet();
        // A column is protected if any cell in it carries a sign. For example, removing columns
        // [3, 5] is cancelled as a whole when column 5 has a signed header.
        if (ActionName.REMOVE_COL == actionname) {
            int MaxRows = sheet.getMaxRowCount();
            for (Integer col : nums) {
                for (int i = 0; i < MaxRows; i++) {
                    Cell cell = sheet.getCell(i, col);
                    if (cell != null) {
                        if (cell.getUserObject(ENTITY_SIGN) != null) {
                            e.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("当前列不可删除。", "AbstractAdjustBasePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                            return;
                        }
                    }
                }
            }
        }
    }


    protected void dealUpdateValue(Cell selectCell) {

    }

    /**
     * 数据值改变后的特殊处理
     *
     * @param selectCell
     */
    protected void dealSpecialCellValue(Cell selectCell) {

    }

    protected void handleUpdateValueEvent(Cell cell) {

    }

    /**
     * 先赋空值，再调用后台更新
     *
     * @param cell
     */
    protected void clearData(Cell cell) {
        // Blanks the debit, credit, group-number and sequence cells of the given cell's row, both
        // in the server-side sheet and through a client update command. Signs with no column are
        // skipped.
        List<String> clears = new ArrayList<>(10);
        clears.add("debit");
        clears.add("credit");
        clears.add("groupnum");
        clears.add("dseq");
        Sheet effectiveSheet = getEffectiveSheet();
        for (String sign : clears) {
            Cell de = getHeaderBySign(sign);
            if (de != null) {
                effectiveSheet.getCell(cell.getRow(), de.getCol()).setValue(null);
                mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), de.getCol(), null)));
            }
        }
    }

    protected Cell getHeaderBySign(String sign) {
        Sheet sheet = getEffectiveSheet();

        int maxRow = sheet.getMaxRowCount();
        int maxCol = sheet.getMaxColumnCount();
        // Scans row by row, so the first signed cell in reading order wins; returns null when no
        // cell has the sign.
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                Cell cell = sheet.getCell(row, col);
                if (sign.equals(cell.getUserObject(ENTITY_SIGN))) {
                    return cell;
                }
            }
        }
        return null;
    }

    protected void setF7Cell(List<Integer> nums) {
        int maxCol = getEffectiveSheet().getMaxColumnCount();
        // For every listed row, each column whose header sign starts with "bcm_" gets F7 style.
        // The cast cannot meet null, because getHeader only returns cells that have a sign.
        for (Integer num : nums) {
            for (int j = 0; j < maxCol; j++) {
                Cell cell = getHeader(j);
                if (cell != null && ((String) cell.getUserObject(ENTITY_SIGN)).startsWith("bcm_")) {
                    getAdjustSheetHandler().setCellF7Style(num, j, 1, 1, 0, 0);
                }
            }
        }
    }

    protected AdjustModel getAdjustModel() {
        if (adjust != null) {
            return adjust;
        }
        // Lookup order is this field, then the page cache, then the form custom parameter, then a
        // new empty model; the result is always written back to the page cache.
        String serial = getPageCache().get(KEY_ADJUST_MODEL);
        Predicate<String> p = StringUtils::isEmpty;
        if (p.test(serial)) {
            serial = (String) getFormCustomParam(KEY_ADJUST_MODEL);
        }
        if (!p.test(serial)) {
            adjust = getAdjustModelFromSerial(serial);
        } else {
            adjust = new AdjustModel();
        }

        getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(adjust));
        return adjust;
    }

    protected AdjustModel getAdjustModelFromSerial(String serial) {
        return (AdjustModel) deSerializedBytes(serial);
    }

    protected String toSerialAdjustModel(AdjustModel model) {
        return toByteSerialized(model);
    }

    protected void cacheAdjustModel(AdjustModel model) {
        getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(model));
    }

    protected Sheet getEffectiveSheet() {
        // Only the first sheet of the book is ever used.
        return getSpreadModel().getBook().getSheet(0);
    }

    /**
     * 获取视图模型
     *
     * @return
     */
    @Override
    public SpreadManager getSpreadModel() {
        if (spread != null) {
            return spread;
        } else {
            // Lookup order is this field, then the page cache, then the data stored in the
            // adjustment model, then a freshly built sheet.
            String schema = getPageCache().get(KEY_SPREAD_MODEL);
            boolean hasCache = true;
            Predicate<String> p = StringUtils::isEmpty;
            if (p.test(schema)) {
                schema = getAdjustModel().getData();
                hasCache = false;
            }
            if (!p.test(schema)) {
                spread = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(schema);
            } else {
                spread = buildSpread(false);
            }
            // A model that did not come from the page cache goes through updateCellOnUnchangeState
            // once and is then cached, so later requests skip this step.
            if (!hasCache) {
                SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
                cacheSpreadModel();
            }
            return spread;
        }
    }

    protected SpreadManager buildSpread(boolean hasSpread) {
        SpreadManager spread;
        if (hasSpread) {
            // Reuses or creates the current model through getSpreadModel and replaces only its
            // filter view.
            spread = getSpreadModel();
            spread.setFilter(builderFiltView());
        } else {
            String name = getAdjustModel().getName();
            if (StringUtils.isEmpty(name)) {
                // An unnamed adjustment falls back to a localized default sheet name.
                name = ResManager.loadKDString("底稿式分录", "AbstractAdjustBasePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
            }
            spread = new SpreadManager(name, builderFiltView());
        }
        this.spread = spread;
        this.getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
        return spread;
    }

    protected FilterView builderFiltView() {
        // No filter view by default; subclasses supply one.
        return null;
    }


    public String toSerialSpreadModel(SpreadManager spread) {
        return toByteSerialized(spread);
    }

    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    /**
     * 保存到PageCache，以便后续使用
     */
    public void cacheSpreadModel() {
        // Serializes the current model, building or loading it first if needed.
        getPageCache().put(KEY_SPREAD_MODEL, getSpreadModelSerial());
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {

        getPageCache().put(KEY_SPREAD_MODEL, this.toSerialSpreadModel(sm));
    }


    protected int parseOrgScope() {
        // Maps the adjustment process code to an organisation scope: 2 for CCADJ, EJE, ADJ and
        // CADJ, 1 for DADJ and DEJE, 0 otherwise. For example, "DEJE" gives scope 1.
        switch (getAdjustModel().getProcess()) {
            case "CCADJ":
            case "EJE":
            case "ADJ":
            case "CADJ":
                return 2;
            case "DADJ":
            case "DEJE":
                return 1;
            default:
                return 0;
        }
    }


    protected void setOrgFilter(BasedataEdit ed, int row, String entitysign) {
        ed.setQFilters(getOrgFilterList(parseOrgScope(), row, entitysign));
    }

    protected List<QFilter> getOrgFilterList(int orgScopeType, int row, String entitysign) {
        // When an open type is passed, exchange-rate organisations are excluded.
        String value = (String) getFormCustomParam(OPEN_TYPE);
        QFBuilder orgQFb = new QFBuilder("model", "=", getAdjustModel().getModelId());
        if (value != null) {
            orgQFb.add("isexchangerate", "=", "0");
        }
        // Starts from the long number of the entity chosen on the form.
        String plongnumber = ((DynamicObject) this.getModel().getValue("entity")).getString("longnumber");

        // Row -1, or an edit of the merge-node column itself, forces scope 1. Otherwise a
        // merge-node column, if present, replaces the base with that row's cell long number, or
        // with null if the cell has none.
        if (row == -1 || entitysign.equals("bcm_mergenode")) {
            orgScopeType = 1;
        } else {
            indexMap = createOrGetIndexMap();
            Integer mergeIndex = indexMap.get("bcm_mergenode");
            if (mergeIndex != null) {
                if (this.getEffectiveSheet().getCell(row, mergeIndex).getUserObject(LONG_NUMBER) != null) {
                    plongnumber = (String) this.getEffectiveSheet().getCell(row, mergeIndex).getUserObject(LONG_NUMBER);
                } else {
                    plongnumber = null;
                }
            }
        }
        // With no base, the filter takes descendants of the scheme's default root. Scope 2 takes
        // strict descendants, or only direct children when the merge is in the sheet. Any other
        // scope takes the base node plus its descendants. For example, with base "A" and scope 2
        // the filter is longnumber != "A" and like "A!%".
        if (plongnumber == null) {
            DynamicObject org = this.getDefaultCslOrg();
            plongnumber = org.getString("longnumber");
            orgQFb.and("longnumber", "like", plongnumber + "!%");
        } else if (orgScopeType == 2) {
            orgQFb.and("longnumber", "!=", plongnumber);
            if (getAdjustModel().isMergeinspread()) {
                orgQFb.and("parent.longnumber", "=", plongnumber);
            } else {
                orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%"));
            }
        } else {
            orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%").or("longnumber", "=", plongnumber));
        }

        // Scope 1 keeps only non-leaf organisations, whichever branch chose the long-number
        // filter.
        if (orgScopeType == 1) {
            orgQFb.add("isleaf", "=", "0");
        }
        // Every filter list is limited to the form's consolidation scheme, excludes storage type
        // "1" and adds the user's read-or-write permission filter on the Entity dimension.
        orgQFb.and("cslscheme", "=", this.getModel().getValue("cslscheme_id"));
        orgQFb.and(STORAGE_TYPE, "!=", "1");
        QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
                "bcm_entitymembertree", "id");
        orgQFb.add(readOrWritePermFilter);
        return orgQFb.toList();
    }

    protected DynamicObject getDefaultCslOrg() {
        Long modelId = this.getAdjustModel().getModelId();
        // The scheme id comes from the form parameter, or else from the entity field's scheme.
        Object cslid = this.getView().getFormShowParameter().getCustomParam(CSLSCHEME);
        if (cslid == null) {
            cslid = ((DynamicObject) this.getValue("entity")).getLong("cslscheme.id");
        }

        Object finalCslid = cslid;
        // Cached per thread under the scheme id text followed by the model id; the query returns
        // the entity member whose parent number is "Entity".
        return ThreadCache.get(finalCslid.toString() + getAdjustModel().getModelId(), () -> {
                    DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber", new QFilter[]{
                            new QFilter("model", "=", modelId),
                            new QFilter("cslscheme", "=", LongUtil.toLong(finalCslid)),
                            new QFilter("parent.number", "=", "Entity")});
                    return org;
                }
        );
    }

    protected boolean ifComCanChange() {
        //任一单元格已关联维度成员时不可变更
        Sheet sheet = getEffectiveSheet();
        // Scans column by column and stops at the first cell holding dimension members.
        int Cols = sheet.getMaxColumnCount();
        for (int i = 0; i < Cols; i++) {
            int MaxRows = sheet.getMaxRowCount();
            for (int j = 0; j < MaxRows; j++) {
                Cell cell = sheet.getCell(j, i);
                if (CollectionUtils.isNotEmpty(cell.getMemberFromUserObject())) {
                    return false;
                }
            }
        }
        return true;
    }

    protected Cell getHeader(int col) {
        int maxRow = getEffectiveSheet().getMaxRowCount();
        // Returns the topmost cell in the column that carries a sign, or null.
        for (int i = 0; i < maxRow; i++) {
            Cell cell = getEffectiveSheet().getCell(i, col);
            if (cell.getUserObject(ENTITY_SIGN) != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * 创建或者获取标识与序号的Map。
     *
     * @return
     */
    protected Map<String, Integer> createOrGetIndexMap() {
        // An empty map counts as missing, so a sheet with no signed columns is rescanned on every
        // call.
        if (indexMap != null && !indexMap.isEmpty()) {
            return indexMap;
        }
        indexMap = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet());
        return indexMap;
    }

    /**
     * 获取维度列序号集合
     *
     * @param indexmap
     * @return
     */
    protected List<Integer> getDimensionCol(Map<String, Integer> indexmap) {
        // Every signed column is treated as a dimension column except amount, rate, sequence and
        // system columns; the prefix tests also drop variants such as any sign starting with
        // "debit".
        List<Integer> hasEntityCol = new ArrayList<>(10);
        for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
            String key = entry.getKey();
            if ("groupnum".equals(key)
                    || "dseq".equals(key)
                    || "description".equals(key)
                    || key.startsWith("debit")
                    || key.startsWith("credit")
                    || key.startsWith("summoney")
                    || key.startsWith("rate")
                    || "cvtbeforedebit".equals(key)
                    || "cvtbeforecredit".equals(key)
                    || "cvtbeforesummoney".equals(key)
                    || "entryrowtype".equals(key)
                    || "entrysource".equals(key)
                    || "ischanged".equals(key)
                    || "linksource".equals(key)
                    || "calculatecontent".equals(key)) {
                continue;
            } else {
                hasEntityCol.add(entry.getValue());
            }
        }
        return hasEntityCol;
    }

    protected void hideEntryRowTypeColumn(Map<String, Integer> indexmap) {
        int[] colArray = new int[1];
        // Fails on unboxing if the sheet has no "entryrowtype" column.
        colArray[0] = indexmap.get("entryrowtype");
        SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), this.getSpreadKey(), colArray, false);
    }

    @Override
    public long getModelId() {
        // When the parent has no model id, it falls back to the "model" form parameter, writes it
        // into the form's model field if that field exists, and caches it in the page cache. It
        // returns 0 when neither source has an id.
        Long modelId = super.getModelId();
        if (modelId == null || modelId == 0) {
            modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            if (modelId != null && modelId != 0) {
                // 仅当表单包含model字段时才回写
                if (this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
                    this.getModel().setValue("model", modelId);
                }

                getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));

            }
        }

        if (modelId == null) {
            return 0L;
        }
        return modelId;
    }


}
