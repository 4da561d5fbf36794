/*
 * Runs the editor page for an internal-trade paper template. It loads a saved template or builds a
 * new one from the open parameters, shows it in a spreadsheet control with two tabs (sheet layout,
 * and dimensions with members), and saves it back in one transaction. The template model and
 * spread model live in the page cache and are re-cached after each change, and a modified flag
 * there guards refresh and close. Saving is a round trip: the server asks the client for the
 * spreadsheet JSON, and the client calls actionSave or syncStyle2Model back by name. A
 * per-template mutex makes a second editor read-only, and the data area (two fixed columns, then
 * one column per field) is kept in step with column and row edits and with the field list.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.handle.PaperViewSwitchers;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.collections.CollectionUtils;

/**
 * 描述：内部交易模板 插件
 */
public class InnerTradeTemplatePlugin extends AbstractPaperTemplate {

    /**
     * Key of the tab control. Its two pages use the keys below and are created at runtime by
     * buildTabView, so every tab comparison in this class depends on these strings matching.
     */
    private final static String TAB_VIEW = "tabview";
    private final static String TAB_VIEW_STYLE = "tab_style";
    private final static String TAB_VIEW_FIELD = "tab_field";
    /**
     * Page-cache key whose presence means this page counts as holding the edit mutex. It holds
     * this page id after a successful request, or a fixed marker when the global parameter is off.
     */
    private final static String PAGE_CACHE_OLD_MUTEX_KEY = "page_cache_oldMutexKey";// 旧锁
    /**
     * Page-cache key set to true when a mutex request was refused, so mutexControl does not
     * request again for this page.
     */
    private final static String PAGE_CACHE_LOCKED = "page_cache_locked";
    /**
     * Used both as the page-cache key of the modified flag and as the map key that child forms use
     * to report whether they changed anything.
     */
    private final static String IS_MODIFY = "is_modify";//缓存是否修改
    /**
     * Function numbers joined with commas and passed as the filter to the formula picker, so the
     * picker offers only these functions.
     */
    private final static String[]  formulaNumbers = new String[]{"newrptinfo"};

    private static final String NEW_RPT_INFO = "newrptinfo";
    /**
     * Custom-parameter key for the serialized applicable-scene map of a new template.
     * fillBackBaseInfo reads the same key from the base-info form's return.
     */
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Toolbar clicks go to itemClick, tab switches go to topTabSelected, and spreadsheet edits go
     * to the handlers set up in initSpreadListener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");

        Tab topTab = getControl("tabview");
        topTab.addTabSelectListener(this::topTabSelected);
        initSpreadListener();

    }

    /**
     * Order matters here. loadData must run before mutexControl and the report-record check,
     * because both read the template id from the cached model. The flag is reset after the first
     * view switch so the freshly loaded template starts unmodified.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        registerFormula();
        loadData();

        buildTabView();

        //加载默认视图
        new PaperViewSwitchers().switchView(TAB_VIEW_STYLE, this, SPREAD_KEY, false); // 切换视图

        mutexControl();
        setModified(false);
        hanldMenuItem();
        // 判断模板是否存在编制记录
        if (checkIsExistReportRecordByTemplateId(getTemplateModel().getId())) {
            // Existing compile records take precedence over read-only mode: save is disabled and
            // the method returns, so only this tip is shown.
            getView().showTipNotification(ResManager.loadKDString("当前模板存在编制记录无法编辑保存，如需修改请先整表重置。", "InnerTradeTemplatePlugin_20", "fi-bcm-formplugin"));
            getView().setEnable(Boolean.FALSE, new String[]{"btn_save"});
            return;
        }
        // Any non-null read parameter makes the page read-only, whatever its value.
        if (null != getFormCustomParam("read")) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前模板只有查询权限，无法编辑保存。", "InnerTradeTemplatePlugin_19",
                            "fi-bcm-formplugin"));
            getView().setEnable(Boolean.FALSE, new String[]{"btn_save"});
        }
    }

    /**
     * 处理菜单
     */
    protected void hanldMenuItem() {
        //重置右键菜单为全部显示
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), SPREAD_KEY, MapInitHelper.ofMap("isHide", false));

        //显隐列表，使其隐藏插入行、删除行、插入行(顶部和底部)
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        //删除行
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false
        ));
        // Column delete stays visible (ishide false) while row delete is hidden. The same pattern
        // follows for every insert item, so the context menu lets users reshape columns but not
        // rows.
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        //插入行
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false
        ));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        //插入行多
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false
        ));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        //插入行(顶部和底部)
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.SUBMENU.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowsTop, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        // Insert-at-top and insert-at-bottom are submenu items of insertRowOrColumns, so each one
        // is hidden by naming both the parent and the submenu item.
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.SUBMENU.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowsBottom, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        //行首右键，插入行（顶部和底部）
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsTop, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        // The row-header menu has its own top and bottom insert items, keyed by the rowHeader work
        // area, so they are hidden separately from the cell-area items.
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsBottom, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        // This is sent after the reset call at the start of the method, so these settings apply on
        // top of a fully visible menu.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);

        // Locks the toolbar's row/column insert and delete, cell-lock and data-validation buttons
        // on the spreadsheet; startToInvoke issues the queued call.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        //锁定工具栏中的操作按钮
        invoker.lockAllToolbarItems(true, SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
                SpreadProperties.ToolbarItemNamesEnum.LockCells, SpreadProperties.ToolbarItemNamesEnum.DataValidation);
        invoker.startToInvoke();
    }


    /**
     * Opens the compile-record list for the given template ids in a new main tab, using the parent
     * view's page as parent, so a parent view must exist.
     */
    private void showTmplReportView(Set<Long> tmplIds) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrreportrecord");
        param.setParentPageId(getView().getParentView().getPageId());

        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", getModelId());

        param.setCustomParam("tmplIds", tmplIds);
        param.setCaption(ResManager.loadKDString("内部交易模板编制记录", "PaperTemplateListPlugin_27", "fi-bcm-formplugin"));
        getView().showForm(param);
    }

    /**
     * Clears the cached spread and template first, then loads the saved record when template_id or
     * id is a valid long (template_id is used whenever it is non-null); otherwise a new model is
     * built from the open parameters. The cached spread model is then removed so the previous one
     * is not reused.
     */
    private void loadData() {
        spread = null;
        this.template = null;
        if (LongUtil.isvalidLong(getFormCustomParam("template_id")) || LongUtil.isvalidLong(getFormCustomParam("id"))) {
            Long templateId = Objects.nonNull(getFormCustomParam("template_id")) ? (Long) getFormCustomParam("template_id") : (Long) getFormCustomParam("id");
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_papertemplate");
            InnerTradeTemplateModel templateModel = constructTemplateModel(template);
            cacheTemplateModel(templateModel);

        } else {
            buildFromCusParameter();
        }
        // 清除缓存
        getPageCache().remove("KEY_SPREAD_MODEL");
    }


    /**
     * Fills a fresh model from the loaded record. It has no cache side effects; the caller caches
     * the result.
     */
    private InnerTradeTemplateModel constructTemplateModel(DynamicObject dyna) {
        InnerTradeTemplateModel  template = new InnerTradeTemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }


    /**
     * Builds the two tab pages at runtime and pushes them as control metadata, in the order
     * layout, then dimensions and members.
     */
    private void buildTabView() {
        TabAp tabap = new TabAp();
        tabap.setKey("tabview");
        tabap.setGrow(0);
        PairList<String, String> tabs = new PairList<>();
        tabs.addPair(TAB_VIEW_STYLE, ResManager.loadKDString("底稿表样", "InnerTradeTemplatePlugin_1", "fi-bcm-formplugin"));
        tabs.addPair(TAB_VIEW_FIELD, ResManager.loadKDString("维度及成员", "InnerTradeTemplatePlugin_2", "fi-bcm-formplugin"));
        tabs.forEach(p -> {
            TabPageAp page = new TabPageAp();
            page.setKey(p.p1);
            page.setName(new LocaleString(p.p2));
            tabap.getItems().add(page);
        });
        Map<String, Object> features = tabap.createControl();
        getView().updateControlMetadata(TAB_VIEW, features);
    }

    /**
     * When the global parameter is false, the holder key is preset, so no mutex is requested and
     * the page stays editable. Otherwise the first call requests the mutex; later calls rely on
     * the cached flags, where a holder key means editable and a recorded refusal means read-only.
     */
    private void mutexControl() {
        // 校验旧的排他锁
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            getPageCache().put(PAGE_CACHE_OLD_MUTEX_KEY, "P001");
        }
        boolean success;
        String locked = getPageCache().get(PAGE_CACHE_LOCKED);
        String mutexKey = getPageCache().get(PAGE_CACHE_OLD_MUTEX_KEY);
        if (locked == null && mutexKey == null) {    // 未申请过排他锁，申请新的排他锁
            success = requestMutex();
        } else {    // 已申请过排他锁，以是否持有锁为准
            success = mutexKey != null;
        }
        // 锁被申请，只读
        if (!success) {
            // Read-only mode: lockToolbar passes false as the enable value, the spreadsheet
            // toolbar is locked, and every cell is locked.
            lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), SPREAD_KEY, true);
            lockSheet();
        }
    }

    /**
     * The mutex key includes the template id, so locks are per template. A refusal stores the
     * locked flag and shows the holder's user name for 3000 ms. A success records this page id as
     * holder, which is what releaseOldMutexLock later checks.
     */
    private boolean requestMutex() {
        String opDesc = ResManager.loadKDString("修改", "InnerTradeTemplatePlugin_3", "fi-bcm-formplugin");
        String mutexKey = "MutexLock_PaperTemplate_" + getTemplateModel().getId();
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        if (!mutex) {
            getPageCache().put(PAGE_CACHE_LOCKED, "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看", "InnerTradeTemplatePlugin_4",
                                "fi-bcm-formplugin"),
                        UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }

        } else {
            getPageCache().put(PAGE_CACHE_OLD_MUTEX_KEY, getView().getPageId());
        }
        return mutex;
    }

    /**
     * Closing the page releases the mutex only when this page recorded a holder.
     */
    @Override
    public void pageRelease(EventObject e) {
        releaseOldMutexLock();
    }

    private void releaseOldMutexLock() {
        String mutexHolder = getPageCache().get(PAGE_CACHE_OLD_MUTEX_KEY);
        // The key and operation text are rebuilt exactly as in requestMutex, because the release
        // must name the same lock.
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "InnerTradeTemplatePlugin_3", "fi-bcm-formplugin");
            String mutexKey = "MutexLock_PaperTemplate_" + getTemplateModel().getId();
            MutexServiceHelper.release(mutexKey, "bcm_templateentity", opDesc);
        }
    }

    /**
     * Locks the whole used range, from cell (0,0) to the effective sheet's maximum row and column
     * counts.
     */
    private void lockSheet() {
        Sheet sheet = getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), SPREAD_KEY)
                .lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }

    /**
     * The argument goes straight to setEnable, so false disables the listed buttons and true
     * enables them.
     */
    private void lockToolbar(boolean isLock) {
        getView().setEnable(isLock, "btn_save", "btn_baseinfo", "btn_explain", "btn_filed_area", "btn_formula_setting", "btn_entryset", "btn_check_setting", "btn_dim_scope");
    }


    /**
     * Always pushes, whether or not anything changed.
     */
    @Override
    public void pushCache() {
        forcePushCache();
    }

    /**
     * The cached tab key still names the tab being left. Leaving the layout tab first fetches the
     * spreadsheet JSON, and the client callback syncStyle2Model stores it and then switches. For
     * other tabs the switch happens at once, and a save queued by beforeItemClick runs; the flag
     * is removed so it fires only once.
     */
    private void topTabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (TAB_VIEW_STYLE.equals(getCurrentViewTabKey())) {
            getSpreadModel();
            // 生成JSON
            Map<String, String> params = new HashMap<>();
            params.put("callback", "invokeAction");
            params.put("invokemethod", "syncStyle2Model");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, params);
        } else {
            new PaperViewSwitchers().switchView(tabKey, this, SPREAD_KEY, false);
            if (isTrueFlagInCache("dosave")) {
                invokeSaveEvent();
            }
            getPageCache().remove("dosave");
        }
    }


    /**
     * Invoked by name from the client with the layout JSON. It reads the tab control's live
     * current tab, so the switch lands on the tab the user actually picked.
     */
    public void syncStyle2Model(String spreadJson) {
        getTemplateModel().setSpreadJson(spreadJson);
        cacheTemplateModel();
        Tab reportTab = getControl(TAB_VIEW);
        new PaperViewSwitchers().switchView(reportTab.getCurrentTab(), this, SPREAD_KEY, false);
    }


    private void initSpreadListener() {
        // 更新单元格事件
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            // On the layout tab, emptying a cell also clears its formula so the cell keeps no
            // stale formula. Any value edit marks the template modified.
            if (isIncludeViewsOnCurrView(TAB_VIEW_STYLE)) {
                if (Objects.isNull(cell.getValue()) || StringUtils.isEmpty(cell.getValue().toString())) {
                    cell.setFormula(null);
                }
                setModified(true);
            }
        });
        // Multi-cell edits on the dimensions tab are mapped to field members by display name. The
        // names are first collected into a set, so a single lookup serves the whole batch.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            if (isIncludeViewsOnCurrView(TAB_VIEW_FIELD)) {
                SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
                List<LinkedHashMap<String, Object>> values = data.getValues();
                Set<String> fieldNameSet = new HashSet<>(16);
                for (LinkedHashMap<String, Object> map : values) {
                    Object v = map.get("v");
                    if (v != null) {
                        fieldNameSet.add(v.toString());
                    }
                }
                Map<String, IntrField> fieldNameMap = new HashMap<>(16);
                if (!fieldNameSet.isEmpty()) {

                    // Only fields of the template's merge node are searched. If two fields share a
                    // name, the one returned last wins in the map.
                    List<IntrField> tmpFields = ExtDimHelper.getTmpFields(getTemplateModel().getMergeNode(), fieldNameSet);
                    for (IntrField entry : tmpFields) {
                        fieldNameMap.put(entry.getName(), entry);
                    }
                }
                for (LinkedHashMap<String, Object> map : values) {
                    Object v = map.get("v");
                    Cell cell = getEffectiveSheet().getCell(((Integer) map.get("r")), (Integer) map.get("c"));
                    // A name that matches no field leaves the cell as the client sent it. A null
                    // value clears both the value and all user objects.
                    if (v != null) {
                        IntrField fieldDy = fieldNameMap.get(v.toString());
                        if (fieldDy != null) {
                            // User objects are cleared first so no key from an earlier field
                            // survives. The number, fieldType and fieldId keys set here are read
                            // later by getTemplateFieldInfo and updateTemplateModelField.
                            cell.clearAllUserObject();
                            cell.setValue(fieldDy.getName());
                            cell.setUserObject("fieldId", fieldDy.getExtFieldRefId());
                            cell.setUserObject("fieldType", fieldDy.getExtFieldRefType());
                            cell.setUserObject("number", fieldDy.getNumber());
                            cell.setUserObject("name", fieldDy.getName());
                        }
                    } else {
                        cell.setValue(null);
                        cell.clearAllUserObject();
                    }
                }
                setModified(true);
                // Rebuilds the template's field list from the area cells so that it matches what
                // was just written.
                updateTemplateModelField();
            }
        });

        // 插入删除事件
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        // The before handlers can cancel a structural edit. The after handlers replay the edit on
        // the client and then move the data area.
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);

        registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);

        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);

        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);

        // Inserting copied cells also goes through invokeAddOrRemove, which turns off style
        // copying for that action.
        registerAfterEvent(EventConstant.ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
    }


    /**
     * Reads the tab control's live current tab, unlike getCurrentViewTabKey, which reads the
     * tab_current_key entry in the page cache.
     */
    private boolean isIncludeViewsOnCurrView(String... views) {
        Tab tab = getControl("tabview");
        String currView = tab.getCurrentTab();
        for (String view : views) {
            if (currView.equals(view)) {
                return true;
            }
        }
        return false;
    }


    private String getCurrentViewTabKey() {
        return getPageCache().get("tab_current_key");
    }

    /**
     * Builds a new model from the form's custom parameters. Each value is applied only when
     * present, and model, catalog and permission class only when they are valid longs.
     */
    private void buildFromCusParameter() {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        Object name = getView().getFormShowParameter().getCustomParam("mutiname");
        String number = (String) getView().getFormShowParameter().getCustomParam("number");
        String usage = (String) getView().getFormShowParameter().getCustomParam("usage");
        String  tmplScene= (String)  getView().getFormShowParameter().getCustomParam(TMPL_SCENE_CACHE);
        if (LongUtil.isvalidLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) {
            Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            templateModel.setModelId(modelId);
            // The model id is also kept in the page cache under KEY_MODEL_ID.
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        if (LongUtil.isvalidLong(getView().getFormShowParameter().getCustomParam("templatecatalog"))) {
            Long catalogId = (Long) getView().getFormShowParameter().getCustomParam("templatecatalog");
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            // The catalog's longnumber decides the template type. The queryOne result is used
            // directly, so the catalog id must exist.
            DynamicObject dyna = QueryServiceHelper.queryOne(catalog.getDataEntityNumber(), "id,name,longnumber", new QFilter[]{new QFilter("id", "=", catalogId)});
            catalog.setId(catalogId);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            templateModel.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            templateModel.setTemplateCatalog(catalog);
        }
        if (LongUtil.isvalidLong(getView().getFormShowParameter().getCustomParam("permclass"))) {
            Long permClassId = (Long) getView().getFormShowParameter().getCustomParam("permclass");
            templateModel.setPermClass(permClassId);
        }

        if (Objects.nonNull(name)) {
            templateModel.setName(name);
        }

        if (Objects.nonNull(number)) {
            templateModel.setNumber(number);
        }

        if (Objects.nonNull(usage)) {
            templateModel.setUsage(usage);
        }
        if (Objects.nonNull(tmplScene)) {
            // The scene map arrives as serialized bytes in string form and is deserialized before
            // it is stored.
            templateModel.setTmplScene((Map) deSerializedBytes(tmplScene));
        }
        //  缓存
        cacheTemplateModel(templateModel);

    }

    /**
     * Saving works only from the layout tab. A save clicked elsewhere activates that tab and sets
     * a dosave flag; topTabSelected sees the flag after the switch and starts the save, while
     * itemClick's own save path does nothing because the cached tab is not yet the layout tab.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 拦截保存按钮
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btn_save") && !TAB_VIEW_STYLE.equals(getCurrentViewTabKey())) {
            Tab tab = getControl("tabview");
            tab.activeTab("tab_style");
            cacheTrueOrFalseFlag("dosave", true);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // 数据区域设置
            case "btn_filed_area":
                // The data-area form opens only when checkIsExistExtDimension passes for the
                // model.
                if (checkIsExistExtDimension(getModelId(), true)) {
                    openFormPage("bcm_papertpl_datamodel");
                }
                break;
            // 字段设置
            case "btn_formula_setting":
                openFormPage("bcm_papertpl_fieldlist");
                break;
            //检查函数设置
            case "btn_check_setting":
                openFormPage("bcm_mffunctionset");
                break;

            // 维度域设置
            case "btn_dim_scope":
                openFormPage("bcm_intrdimfieldscope");
                break;

            // 编辑说明
            case "btn_explain":
                openFormPage("explain_setting");
                break;

            // 基本设置
            case "btn_baseinfo":
                openFormPage("baseinfo_setting");
                break;
            // 保存
            case "btn_save":
                // The permission check runs before any save work starts.
                checkPerm("btn_modify", "bcm_papertemplatelist");
                handleSaveEvent();
                break;

            // 分录设置
            case "btn_entryset":
                openAdjSettingListPage();
                break;
            // 刷新
            case "btn_refresh":
                // Refresh acts only through the confirm dialog. When nothing has changed,
                // checkIsModified returns false and nothing is reloaded here.
                checkIsModified(key);
                break;
            // 退出
            case "btn_close":
                // Close happens at once when nothing changed. Otherwise confirmCallBack closes the
                // page when the user answers Yes.
                if (!checkIsModified(key)) {
                    getView().close();
                }
                break;
            default:
        }
    }


    /**
     * Decides whether the user may modify templates. The permission item is stored as two parts
     * joined by @. With no entry, or fewer than two parts, modify is allowed. For the BGMD
     * application the EB application id is used. A checkPermission result of 0 denies access
     * unless the user has root permission on the model.
     */
    public boolean checkPermModify() {
        String opkey = "btn_modify";
        String entityId = "bcm_papertemplatelist";
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if (map != null && map.get(opkey) != null) {
            // A value containing no @ splits into a single element, so the length check passes and
            // modify is allowed.
            String[] perm = map.get(opkey).split("@");
            if (perm.length < 2) {
                return true;
            }
            String bizAppId = getBizAppId();
            if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
                bizAppId = ApplicationTypeEnum.EB.appnum;
            }
            int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(bizAppId).getId(), perm[0], perm[1]);
            if (is == 0) {
                // 管理员有当前模型的root时有权限
                if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
                    return true;
                }
                return false;
            }
        }

        return true;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Resetting the data area removes it from the spread model using the saved start and
            // end points. It then clears the area point, re-caches both models, redraws the
            // current view and reopens the data-model form so a new area can be chosen.
            if ("reset_filed_area".equals(callBackId)) {
                String areaPoint = getTemplateModel().getAreaPoint();
                String[] point = areaPoint.split(":");
                getSpreadModel().getAreaManager().removeArea(new PositionInfo(point[0], point[1]));
                getTemplateModel().setAreaPoint(null);
                cacheTemplateModel();
                cacheSpreadModel();

                new PaperViewSwitchers().switchView(getCurrentViewTabKey(), this, SPREAD_KEY, true);
                openFormPage("bcm_papertpl_datamodel");
            } else if ("btn_refresh".equals(callBackId)) {
                loadData();
                new PaperViewSwitchers().switchView(getCurrentViewTabKey(), this, SPREAD_KEY, true);
                setModified(false);
            } else if ("btn_close".equals(callBackId)) {
                getView().close();
            }
        }
    }


    /**
     * Returns the start cell of the current selection, for example B3 from B3:D5. A single-cell
     * selector such as B3 has no colon and is returned whole.
     */
    private String getCurrentSelectAreaPointStart() {
        String selectorRect = getSelectorRect();
        return selectorRect.split(":")[0];
    }
    /**
     * 分录设置
     */
    private void openAdjSettingListPage() {
        // The child page id joins this page id with the template id, so each editor page gets one
        // entry-setting tab per template. If that page is already open under the main view, it is
        // activated instead of opened again.
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String pageId = getView().getPageId() + templateModel.getId();
        // 是否已经打开过
        if (mainPageView != null && (mainPageView.getView(pageId) != null
                && parentView != null)) {
            // 激活
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            // Falls back to this view when there is no main view, so sendFormAction has a target.
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_adjsettinglist");
            param.setPageId(pageId);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID",getModelId()+"");
            param.setCustomParam("templateid", templateModel.getId() + "");
            param.setCustomParam("templatenumber", templateModel.getNumber());
            // noModify is passed when modify permission is missing or the page is read-only.
            // existReportRecord is passed when compile records exist. The child form reads both to
            // restrict edits.
            if (!checkPermModify() || null != getFormCustomParam("read")) {
                param.setCustomParam("noModify", "true");
            }
            // 判断模板是否存在编制记录
            if (checkIsExistReportRecordByTemplateId(templateModel.getId())) {
                param.setCustomParam("existReportRecord", "true");
            }
            param.setCaption(ResManager.loadKDString("分录设置", "InnerTradeTemplatePlugin_5", "fi-bcm-formplugin"));
            // 无父页面时由当前页面打开
            if (parentView == null) {
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Every form opens modally under this page and receives the model id. Forms that depend on the
     * data area stop with a tip when it is not set up: merge node null or 0, or, for the
     * check-function form, seller or purchaser null or 0.
     */
    private void openFormPage(String formName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_papertemplate");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        switch (formName) {
            // 拓展数据公式设置
            case "bcm_papertpl_fieldlist":
                // Checks the merge node first; merge node 0 means the data area was never chosen.
                if (Objects.isNull(templateModel.getMergeNode()) || templateModel.getMergeNode() == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_17", "fi-bcm-formplugin"));
                    return;
                }
                formShowParameter.setFormId(formName);
                formShowParameter.setRootPageId(getView().getPageId());
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCaption(ResManager.loadKDString("拓展数据公式设置", "InnerTradeTemplatePlugin_6", "fi-bcm-formplugin"));
                formShowParameter.setCustomParam("templateid", templateModel.getId());
                List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
                // The field list is passed serialized. The form returns a map holding the edited
                // list and an is_modify flag, which closedCallBack reads.
                formShowParameter.setCustomParam("paperTemplateField", ObjectSerialUtil.toByteSerialized(paperTemplateField));
                formShowParameter.setCustomParam("seller", templateModel.getSeller());
                formShowParameter.setCustomParam("purchaser", templateModel.getPurchaser());
                formShowParameter.setCustomParam("mergenode", templateModel.getMergeNode());
                formShowParameter.setCustomParam("usage", templateModel.getUsage());
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_papertpl_fieldlist"));
                break;
            // 编辑说明
            case "explain_setting":
                // Explain and base-info keep the default form id bcm_papertemplate and differ only
                // by their parameters; explain passes the serialized description and the explain
                // marker.
                Map<String, Object> params = buildBaseParams(templateModel);
                if (Objects.nonNull(templateModel.getDescription())) {
                    params.put("description", ObjectSerialUtil.toByteSerialized(templateModel.getDescription()));
                }
                params.put("explain", "isexplain");
                formShowParameter.setCustomParams(params);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "InnerTradeTemplatePlugin_7", "fi-bcm-formplugin"));
                break;

            // 基本设置
            case "baseinfo_setting":

                Map<String, Object> params2 = buildBaseParams(templateModel);
                formShowParameter.setCustomParams(params2);
                // exist is true only when no other template shares this template's group, that is,
                // when this record is the group's only one.
                QFilter filter2 = new QFilter("id", "!=", templateModel.getId());
                QFilter filter = new QFilter("group", "=", templateModel.getGroup());
                QFilter[] filters = {filter2, filter};
                boolean flag = QueryServiceHelper.exists("bcm_papertemplate", filters);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCustomParam("tmplscene",toByteSerialized(templateModel.getTmplScene()));
                break;

            // 数据模型设置
            case "bcm_papertpl_datamodel":
                Map<String, Object> dataModelInfo = new HashMap<>();
                dataModelInfo.put("usage", templateModel.getUsage());
                dataModelInfo.put("group", templateModel.getGroup());
                dataModelInfo.put("mergenode", templateModel.getMergeNode());
                dataModelInfo.put("seller", templateModel.getSeller());
                dataModelInfo.put("purchaser", templateModel.getPurchaser());
                // The new start comes from the current selection and the old start from the saved
                // area (empty when there is none), so the child form can compare the two.
                dataModelInfo.put("newAreaPointStart", getCurrentSelectAreaPointStart());
                dataModelInfo.put("oldAreaPointStart", templateModel.getAreaPoint() == null ? "" : templateModel.getAreaPoint().split(":")[0]);
                dataModelInfo.put("KEY_MODEL_ID", getModelId());
                formShowParameter.setCustomParams(dataModelInfo);
                formShowParameter.setFormId(formName);
                formShowParameter.setCaption(ResManager.loadKDString("数据模型设置", "InnerTradeTemplatePlugin_8", "fi-bcm-formplugin"));
                break;
            //检查函数设置
            case "bcm_mffunctionset":
                if (Objects.isNull(templateModel.getSeller()) || Objects.isNull(templateModel.getPurchaser()) || templateModel.getSeller() == 0L || templateModel.getPurchaser() == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_17", "fi-bcm-formplugin"));
                    return;
                }
                if (StringUtils.isNotEmpty(templateModel.getMfFormula())) {
                    formShowParameter.setCustomParam("formula", templateModel.getMfFormula());
                }
                formShowParameter.setCustomParam("seller", templateModel.getSeller());
                formShowParameter.setCustomParam("purchaser", templateModel.getPurchaser());
                formShowParameter.setCustomParam("templateid", templateModel.getId());
                formShowParameter.setFormId(formName);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_mffunctionset"));
                break;
            //维度域设置
            case "bcm_intrdimfieldscope":
                if (Objects.isNull(templateModel.getMergeNode()) || templateModel.getMergeNode() == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_17", "fi-bcm-formplugin"));
                    return;
                }
                formShowParameter.setCustomParam("mergenode", templateModel.getMergeNode());
                formShowParameter.setCustomParam("templateid", templateModel.getId());
                formShowParameter.setCustomParam("model", getModelId());
                // 已经设置的字段
                List<PaperTemplateFieldEntry> fields = templateModel.getPaperTemplateField();
                if (CollectionUtils.isNotEmpty(fields)) {
                    // Only the referenced dimension-model field ids of the set fields are sent,
                    // collected into a set so that duplicates collapse.
                    formShowParameter.setCustomParam("fieldRefIds", ObjectSerialUtil.toByteSerialized(fields.stream()
                            .map(PaperTemplateFieldEntry::getDimModelField).collect(Collectors.toSet())));
                }
                //参与字段的维度Id
                formShowParameter.setCustomParam("joinFieldDimensionIds", ObjectSerialUtil.toByteSerialized(getJoinFieldDimensionIds(templateModel)));
                if (CollectionUtils.isNotEmpty(templateModel.getPaperTemplateDimFieldScopeEntry())) {
                    formShowParameter.setCustomParam("paperTemplateDimFieldScope", ObjectSerialUtil.toByteSerialized(templateModel.getPaperTemplateDimFieldScopeEntry()));
                }
                formShowParameter.setFormId(formName);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_intrdimfieldscope"));
                break;
            default:
                break;
        }
        // This check applies to every form opened through this method, whichever case ran above.
        if (!checkPermModify() || checkIsExistReportRecordByTemplateId(templateModel.getId())
                || null != getFormCustomParam("read")) {
            formShowParameter.setCustomParam("noModify", "true");
        }
        // Replaces any close callback set in the switch. The action id is always formName, which
        // closedCallBack switches on.
        CloseCallBack closeCallBack = new CloseCallBack(this, formName);
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Id and group are added only when they are valid longs, and description only when non-empty.
     * The catalog must be set because its id is read directly.
     */
    private Map<String, Object> buildBaseParams(CommonPaperTemplateModel templateModel) {
        Map<String, Object> params = new HashMap<>(6);
        params.put("name", templateModel.getMultilingualName());
        params.put("number", templateModel.getNumber());
        params.put("KEY_MODEL_ID", templateModel.getModelId());
        params.put("permclass", templateModel.getPermClass());
        params.put("templatecatalog", templateModel.getTemplateCatalog().getId());
        params.put("usage", templateModel.getUsage());
        if (LongUtil.isvalidLong(templateModel.getId())) {
            params.put("id", templateModel.getId());
        }
        if (LongUtil.isvalidLong(templateModel.getGroup())) {
            params.put("group", templateModel.getGroup());
        }
        if(StringUtils.isNotEmpty(templateModel.getDescription()))
        {
            params.put("description", templateModel.getDescription());
        }
        return params;
    }

    /**
     * Applies what a child form returned to the model, then sets the modified flag and pushes the
     * cache.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return leaves the model and the modified flag untouched.
        if (returnData == null) {
            return;
        }
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        boolean isModify = false;
        switch (action) {
            case "bcm_papertpl_fieldlist":
                // 拓展数据公式设置
                Map<String, Object> data = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                // An already-set modified flag is kept, so a child that reports no change cannot
                // clear an earlier edit.
                isModify = isModified() || (boolean) data.get(IS_MODIFY);
                List<PaperTemplateFieldEntry> fieldList = (List<PaperTemplateFieldEntry>) data.get("formula");
                templateModel.setPaperTemplateField(fieldList);
                cacheTemplateModel(templateModel);
                break;
            case "explain_setting":
                fillBackDescInfo((Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString()));
                isModify = true;
                break;
            // 基本信息设置
            case "baseinfo_setting":
                fillBackBaseInfo((Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString()));
                isModify = true;
                break;
            case "bcm_papertpl_datamodel":
                Map<String, Object> dataModelInfo = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                Long newSeller = (Long) dataModelInfo.get("seller");
                Long newPurchaser = (Long) dataModelInfo.get("purchaser");
                Long newMergeNode = (Long) dataModelInfo.get("mergenode");
                String newAreaPointStart = (String) dataModelInfo.get("newAreaPointStart");
                // 如果买卖双方发生改变，则清空检查函数
                clearMfFormula(templateModel, newSeller, newPurchaser);
                // clearMfFormula runs before these setters because it compares the stored seller
                // and purchaser with the new ones.
                templateModel.setSeller(newSeller);
                templateModel.setPurchaser(newPurchaser);
                templateModel.setMergeNode(newMergeNode);
                // The area is rebuilt from the new start and the merge node's field count, then
                // the dimensions view is redrawn.
                setFiledArea(templateModel, newAreaPointStart);
                new PaperViewSwitchers().switchView(TAB_VIEW_FIELD, this, SPREAD_KEY, true);
                isModify = true;
                break;
            case "spread_field_f7":
                handleReturnF7DataToCell(returnData);
                isModify = true;
                break;
            // 检查函数设置
            case "bcm_mffunctionset":
                isModify = handleReturnMfFormula(returnData, templateModel) || isModified();
                break;
            case "selectFormula":
            case "setFormula":
                String formulaStr = returnData.toString();
                // A formula containing template.data is refused before any cell changes, and the
                // method returns without touching the modified flag.
                if (formulaStr.contains("template.data")) {
                    getView().showTipNotification(ResManager.loadKDString("暂不支持金额单位设置。", "InnerTradeTemplatePlugin_23", "fi-bcm-formplugin"));
                    return;
                }
                // The formula is placed at the selection's start cell and then sent to the client
                // by handleCallBackFormula.
                int row = getSpreadSelector().getStartRow();
                int col = getSpreadSelector().getStartCol();
                Cell formulaCell = getEffectiveSheet().getCell(row, col);
                formulaCell.setFormula(formulaStr);
                cacheSpreadModel();
                handleCallBackFormula(formulaStr);
                isModify = true;
                break;

            // 维度域设置
            case "bcm_intrdimfieldscope":
                Map<String, Object> fieldScopeMap = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                isModify = isModified() || (boolean) fieldScopeMap.get(IS_MODIFY);
                List<PaperTemplateDimFieldScopeEntry> fieldScope = (List<PaperTemplateDimFieldScopeEntry>) fieldScopeMap.get("dimFieldScope");
                //设置模板
                for (PaperTemplateDimFieldScopeEntry entry : fieldScope) {
                    // Each returned entry is linked to this template before the list is stored.
                    entry.setTemplate(templateModel);
                }
                templateModel.setPaperTemplateDimFieldScopeEntry(fieldScope);
                cacheTemplateModel(templateModel);
                break;
            default:
        }
        // Every non-null return reaches this point. An action not in the switch leaves isModify
        // false, which sets the flag to false.
        setModified(isModify);
        forcePushCache();
    }

    private void updateDimScope(InnerTradeTemplateModel template) {
        // Dimensions of merged fields are taken out of the list and kept aside (the first entry
        // per dimension) so they can be added back with only their basic settings.
        Set<Long> joinFieldDimensionIds = getJoinFieldDimensionIds(template);
        List<PaperTemplateDimFieldScopeEntry> dimFieldScopeEntrys = template.getPaperTemplateDimFieldScopeEntry();
        Map<Long, PaperTemplateDimFieldScopeEntry> dimScopeMap = dimFieldScopeEntrys.stream()
                .filter(e -> joinFieldDimensionIds.contains(e.getDimension()))
                .collect(Collectors.toMap(PaperTemplateDimFieldScopeEntry::getDimension, e -> e, (e1, e2) -> e1));
        dimFieldScopeEntrys.removeIf(e -> joinFieldDimensionIds.contains(e.getDimension()));
        //设置值90
        long modelId = getModelId();
        // Remaining entries that have no member, property or fixed value get the root member of
        // their dimension, looked up by the dimension's own number, and scope RangeEnum.VALUE_90.
        // The entity and internal-company dimensions are skipped.
        for (PaperTemplateDimFieldScopeEntry entry : dimFieldScopeEntrys) {
            if ((entry.getMemberid() != null && entry.getMemberid() != 0L)
                    || (entry.getPropertyid() != null && entry.getPropertyid() != 0L)
                    || (entry.getFixvalueid() != null && entry.getFixvalueid() != 0L)) {
                continue;
            }
            String dimNum = MemberReader.getDimensionNumById(entry.getDimension());
            if (PresetConstant.ENTITY_DIM.equals(dimNum) || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)) {
                //跳过合并方和交易方
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, dimNum);
            entry.setMemberid(node.getId());
            entry.setScope(RangeEnum.VALUE_90.getValue());
        }
        //参与字段的维度只保留维度、显示方式和序号
        for (Map.Entry<Long, PaperTemplateDimFieldScopeEntry> kv : dimScopeMap.entrySet()) {
            // A fresh entry keeps only dimension, display mode and sequence, so any member or
            // scope setting of a merged-field dimension is dropped.
            PaperTemplateDimFieldScopeEntry entry = new PaperTemplateDimFieldScopeEntry(kv.getValue().getTemplate());
            entry.setDimension(kv.getValue().getDimension());
            entry.setDisplaymode(kv.getValue().getDisplaymode());
            entry.setSeq(kv.getValue().getSeq());
            dimFieldScopeEntrys.add(entry);
        }
        // The valid dimension set contains the dimensions of all fields that reference a
        // dimension-model field, plus the entity and internal-company dimensions. Entries for any
        // other dimension are removed next.
        Set<Long> dimRefIds = template.getPaperTemplateField().stream().filter(e -> e.getDimModelField() != null && e.getDimModelField() != 0L)
                .map(PaperTemplateFieldEntry::getDimModelField).collect(Collectors.toSet());
        List<IntrField> dimFields = ExtDimHelper.getDimFieldByRefIds(dimRefIds);
        Set<Long> dimIds = dimFields.stream().map(IntrField::getId).collect(Collectors.toSet());
        Long sellerDimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
        dimIds.add(sellerDimId);
        Long buyerDimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.INTERNALCOMPANY_DIM);
        dimIds.add(buyerDimId);

        //删除不存在的维度
        dimFieldScopeEntrys.removeIf(e -> !dimIds.contains(e.getDimension()));
        //新增缺失的维度
        Set<Long> scopeDimIds = dimFieldScopeEntrys.stream().map(PaperTemplateDimFieldScopeEntry::getDimension).collect(Collectors.toSet());
        // Missing dimensions are added with number-and-name display. Entity gets seq 1 and
        // internal company seq 2. Any other dimension gets its root member, scope VALUE_90 and seq
        // 3.
        dimIds.stream().filter(e -> !scopeDimIds.contains(e)).forEach(item -> {
            PaperTemplateDimFieldScopeEntry entry = new PaperTemplateDimFieldScopeEntry();
            entry.setDimension(item);
            entry.setDisplaymode(IntrDimDisplayModeEnum.NUMBERANDNAME.value);

            if (sellerDimId.equals(item)) {
                //合并实体维度默认第一位
                entry.setSeq(1);
            } else if (buyerDimId.equals(item)) {
                //内部公司维度默认第二位
                entry.setSeq(2);
            } else {
                String dimNum = MemberReader.getDimensionNumById(item);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, dimNum);
                entry.setMemberid(node.getId());
                entry.setSeq(3);
                entry.setScope(RangeEnum.VALUE_90.getValue());
            }
            dimFieldScopeEntrys.add(entry);
        });
        // Sorting by seq and renumbering from 1 closes gaps and breaks ties: seqs 1, 2, 3, 3, 5
        // become 1, 2, 3, 4, 5. List.sort is stable, so tied entries keep their list order.
        dimFieldScopeEntrys.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        for (int i = 0; i < dimFieldScopeEntrys.size(); i++) {
            //序号重新排序
            dimFieldScopeEntrys.get(i).setSeq(i + 1);
        }
    }

    /**
     * A merged field whose dimension field cannot be found contributes 0L, so the set may contain
     * 0. With no merged fields the method returns an empty set.
     */
    private Set<Long> getJoinFieldDimensionIds(InnerTradeTemplateModel template) {
        List<PaperTemplateFieldEntry> mergeField = template.getPaperTemplateField().stream()
                .filter(e -> e.isMerge() && e.getDimModelField() != null && e.getDimModelField() != 0L)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(mergeField)) {
            return mergeField.stream().map(e -> {
                IntrField dimField = ExtDimHelper.getTmpFieldByRefId(e.getDimModelField());
                if (dimField != null) {
                    return dimField.getId();
                }
                return 0L;
            }).collect(Collectors.toSet());
        }
        return new HashSet<>(16);
    }

    /**
     * With three fields and start B5, the end lies fields.size()+1 = 4 columns to the right, at
     * F5. The area B5:F5 then has two fixed columns, B and C, followed by D, E and F, one per
     * field. This matches the loops that read from startCol+2. The method also sets the initField
     * flag in the page cache.
     */
    private void setFiledArea(CommonPaperTemplateModel templateModel, String start) {
        List<IntrField> fields = ExtDimHelper.getTmpFieldByExtModelId(templateModel.getMergeNode());
        String end = ExcelUtils.offsetAxisByCol(start, fields.size() + 1);
        String areaPoint = start + ":" + end;
        templateModel.setAreaPoint(areaPoint);
        cacheTemplateModel(templateModel);
        getPageCache().put("initField", "true");
    }

    /**
     * The description is replaced only when the form returns a non-null value. The model is
     * written both under paper_template_model and through cacheTemplateModel.
     */
    private void fillBackDescInfo(Map<String, Object> param) {

        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();

        if (Objects.nonNull(param.get("description"))) {
            String desc = (String) param.get("description");
            templateModel.setDescription(desc);
        }
        getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));

        cacheTemplateModel(templateModel);
    }

    /**
     * A null or empty return changes nothing. Every other key is applied only when present.
     */
    private void fillBackBaseInfo(Map<String, Object> param) {
        if (Objects.isNull(param) || param.size() == 0) {
            return;
        }
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();
        if (Objects.nonNull(param.get("templatecatalog"))) {
            Long catalogId = (Long) param.get("templatecatalog");
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            DynamicObject dyna = QueryServiceHelper.queryOne(catalog.getDataEntityNumber(), "id,name,longnumber", new QFilter[]{new QFilter("id", "=", catalogId)});
            catalog.setId(catalogId);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            templateModel.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            templateModel.setTemplateCatalog(catalog);
        }

        if (Objects.nonNull(param.get("model"))) {
            Long modelId = (Long) param.get("model");
            templateModel.setModelId(modelId);
        }

        if (Objects.nonNull(param.get("scenario"))) {
            Long scenarioId = (Long) param.get("scenario");
            templateModel.setScenario(scenarioId);
        }
        // Unlike the other keys, permclass is cleared when absent, so the base-info form must
        // always return it for the value to be kept.
        if (Objects.nonNull(param.get("permclass"))) {
            Long permClassId = (Long) param.get("permclass");
            templateModel.setPermClass(permClassId);
        } else {
            templateModel.setPermClass(null);
        }
        if (Objects.nonNull(param.get("mutiname"))) {
            templateModel.setName(param.get("mutiname"));
        }
        if (Objects.nonNull(param.get("number"))) {
            String number = (String) param.get("number");
            templateModel.setNumber(number);
        }
        if (Objects.nonNull(param.get("description"))) {
            String desc = (String) param.get("description");
            templateModel.setDescription(desc);
        }
        if (Objects.nonNull(param.get("tmpl_scene_cache"))) {
            templateModel.setTmplScene((Map) deSerializedBytes(param.get("tmpl_scene_cache").toString()));
        }
        getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));
        cacheTemplateModel(templateModel);
    }


    /**
     * Saves directly only when the cached tab is the layout tab. From other tabs, beforeItemClick
     * has already switched tabs and queued the save.
     */
    protected void handleSaveEvent() {
        if (TAB_VIEW_STYLE.equals(getPageCache().get("tab_current_key"))) {
            invokeSaveEvent();

        }
    }

    /**
     * Asks the client for the spreadsheet JSON. The client then calls actionSave with it, so the
     * save continues in that later call.
     */
    private void invokeSaveEvent() {
        // 生成JSON
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, params);
    }

    /**
     * spread控件中响应事件中进行保存操作,获取的json直接赋值到模板模型的json属性进行保存
     */
    public void actionSave(String spreadJson) {

        // isNew is computed before anything is written, so the operation log correctly reports a
        // new template or an edit.
        InnerTradeTemplateModel template = (InnerTradeTemplateModel) getTemplateModel();
        long templateId = template.getId();
        boolean isNew = !QueryServiceHelper.exists("bcm_papertemplate", templateId);

        template.setSpreadJson(spreadJson);
        // Formulas from the client JSON are copied into the server spread model before it is
        // serialized into the template data, so the saved data carries them.
        syncFrontFormulasToSpreadModel(spreadJson);

        template.setData(getSpreadModelSerial());

        // 更新维度域设置
        updateDimScope(template);
        //  校验
        LinkedHashMap<String, String> templateFieldInfo = getTemplateFieldInfo();
        // checkFieldCanToSave throws on every failed rule, so a failed check ends the save with an
        // error before anything is written.
        if (!checkFieldCanToSave(templateFieldInfo, template)) {
            return;
        }
        // 设置模板序号
        if (template.getSequence() == null) {
            // A new template's sequence is the count of templates in the model plus one; with 7
            // existing templates it gets 8.
            DynamicObject count = QueryServiceHelper.queryOne("bcm_papertemplate", "count(*) as num", new QFilter[]{
                    new QFilter("model", "=", template.getModelId())
            });
            template.setSequence(count.getInt("num") + 1);
        }

        // Everything below runs in a new transaction. Any exception marks it for rollback, logs a
        // failed save and is rethrown as a business exception with code inner_tpl_0000.
        try (TXHandle th = TX.requiresNew()) {
            try {
                if (QueryServiceHelper.exists("bcm_papertemplate", template.getId())) {
                    template.setModifierId(getUserId());
                    template.setModifyTime(TimeServiceHelper.now());
                } else {
                    // A first save sets version 1, status 1, a new global group id and the model's
                    // begin date as the effective date.
                    template.setVersionNumber(new BigDecimal(1));
                    template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
                    template.setCreateTime(TimeServiceHelper.now());
                    template.setStatus("1");
                    template.setGroup(GlobalIdUtil.genGlobalLongId());
                    template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(template.getModelId()));
                }
                // Scene items are saved under the template's group, which is why a new template
                // gets its group just above.
                PaperTemplateHelper.saveTmplScene(template.getModelId(), PaperTemplateTypeEnum.INNERTRADE, template.getGroup(), (List) template.getTmplScene().get("items"));
                DynamicObject t = template.genDynamicObject();
                // The record is deleted by primary key and then written again, so the save
                // replaces the stored record as a whole.
                BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
                BusinessDataWriter.save(t.getDataEntityType(), new Object[]{t});

                // Moves every version that shares this group into the template's catalog, then
                // saves the permission class for the record.
                PaperTemplateService.moveAllVersion2Catalog(Lists.newArrayList(t.getLong("id")), getModelId(), t.getLong("templatecatalog"), Collections.singleton(t.getLong("group")),
                        dynObjs -> SaveServiceHelper.save(dynObjs));
                PermClassEntityHelper.savePermClass(t, ConvertUtil.convertObjToLong(getModelId()));
                cacheTemplateModel(template);
                addOperationLog(isNew, true);
            } catch (Exception e) {
                th.markRollback();
                addOperationLog(isNew, false);
                throw new KDBizException(e, new ErrorCode("inner_tpl_0000", "Paper Template Save Error."));
            }
        }


        // Reached only when the transaction body finished without an exception.
        setModified(false);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InnerTradeTemplatePlugin_9", "fi-bcm-formplugin"));
    }

    /**
     * 获取拓展数据区域中各字段单元格位置及成员编码
     *
     * @return LinkedHashMap
     */
    private LinkedHashMap<String, String> getTemplateFieldInfo() {
        // Reads the area's header row from the third area column onward. Each cell with a number
        // user object adds its Excel axis mapped to that number, in column order; a D5 cell
        // holding INTR_001 gives D5 → INTR_001. With no area the map is empty.
        LinkedHashMap<String, String> fieldLocationMap = new LinkedHashMap<>(16);

        String areaPoint = getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return fieldLocationMap;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);

        Sheet sheet = getEffectiveSheet();
        for (int i = startCol + 2; i <= endCol; i++) {
            Cell cell = sheet.getCell(row, i);
            String extMemberNumber = (String) cell.getUserObject("number");
            if (extMemberNumber != null) {
                fieldLocationMap.put(cell.getExcelAxis(), extMemberNumber);
            }
        }

        return fieldLocationMap;
    }

    /**
     * Returns true or throws; it never returns false. A missing area or merge node fails first.
     */
    private boolean checkFieldCanToSave(LinkedHashMap<String, String> fieldLocationMap,
                                        InnerTradeTemplateModel templateModel) {
        // Usage 0 turns on the difference-field rule below.
        boolean isMergeUsage = "0".equals(templateModel.getUsage());
        Long extModelId = templateModel.getMergeNode();
        if (fieldLocationMap.isEmpty() || extModelId == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_17", "fi-bcm-formplugin"));
        }
        // A merge-node data model returned by queryUsedExtDataModelIds for this model and group
        // blocks the save. Records that have a mergenode property read name and number directly;
        // other records read them through template.
        Map<Long, DynamicObject> usedExtDataModels = IntrFromulaExportHelper
                .queryUsedExtDataModelIds(templateModel.getModelId(), templateModel.getGroup());
        if (usedExtDataModels.containsKey(extModelId)) {
            DynamicObject tmpl = usedExtDataModels.get(extModelId);
            if (tmpl.getDynamicObjectType().getProperties().contains("mergenode")) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("合并方数据模型已被内部交易抵销模板 %1$s(%2$s) 使用。",
                                "InnerTradeTemplatePlugin_31", "fi-bcm-formplugin"),
                        tmpl.getString("name"), tmpl.getString("number")));
            }
            throw new KDBizException(String.format(
                    ResManager.loadKDString("合并方数据模型已被报表模板 %1$s(%2$s) 使用。",
                            "InnerTradeTemplatePlugin_30", "fi-bcm-formplugin"),
                    tmpl.getString("template.name"), tmpl.get("template.number")));
        }

        // When a check formula is set for usage 0, the stored field list must contain INTR_000.
        if (isMergeUsage && !StringUtil.isEmptyString(templateModel.getMfFormula())) {
            if (!checkDiffFieldInTmplFields(templateModel)) {
                throw new KDBizException(ResManager.loadKDString("“对账设置”已设置，模板字段必须包含“INTR_000 交易差额项”成员。",
                        "InnerTradeTemplatePlugin_28", "fi-bcm-formplugin"));
            }
        }
        // 必须包含业务类型字段（INTR_001）
        if (!fieldLocationMap.containsValue("INTR_001")) {
            // Raised when no field column holds the business-type member INTR_001.
            throw new KDBizException(
                    ResManager.loadKDString("没有选择业务类型字段，请重新选择。", "InnerTradeTemplatePlugin_12", "fi-bcm-formplugin"));
        }

        // The scene map must exist and must hold a non-empty items list.
        if (templateModel.getTmplScene() == null) {

            throw new KDBizException(
                    ResManager.loadKDString("基本信息中没有设置适用情景。", "InnerTradeTemplatePlugin_29", "fi-bcm-formplugin"));

        }else{
            List<Map<String,Object>>  items =   (List<Map<String, Object>>) templateModel.getTmplScene().get("items");
            if(CollectionUtils.isEmpty(items)){
                throw new KDBizException(
                        ResManager.loadKDString("基本信息中没有设置适用情景。", "InnerTradeTemplatePlugin_29", "fi-bcm-formplugin"));
            }
        }

        // Groups cell positions by member number. Any number found in two or more cells produces
        // one message; for example, INTR_001 in D5 and F5 is reported as D5,F5. All messages are
        // joined with ; into a single exception.
        Map<String, List<String>> fieldMap = new HashMap<>();
        for (Map.Entry<String, String> entry : fieldLocationMap.entrySet()) {
            List<String> locationList;
            if ((locationList = fieldMap.get(entry.getValue())) != null) {
                locationList.add(entry.getKey());
            } else {
                locationList = new ArrayList<>(10);
                locationList.add(entry.getKey());
                fieldMap.put(entry.getValue(), locationList);
            }
        }

        List<String> msg = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : fieldMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                msg.add(String.format(
                        ResManager.loadKDString("%s存在相同成员。", "InnerTradeTemplatePlugin_10", "fi-bcm-formplugin"),
                        String.join(",", entry.getValue())));
            }
        }
        if (!msg.isEmpty()) {
            throw new KDBizException(String.join(";", msg));
        }
        return true;
    }

    /**
     * 模板字段是否包含“INTR_000 交易差额项”成员
     */
    private boolean checkDiffFieldInTmplFields(InnerTradeTemplateModel templateModel) {
        // Checks the stored field list, not the sheet cells. An empty or null list fails.
        if (CollectionUtils.isEmpty(templateModel.getPaperTemplateField())) {
            return false;
        }
        return templateModel.getPaperTemplateField().stream()
                .anyMatch(e -> "INTR_000".equals(e.getExtModelFieldNumber()));
    }

    /**
     * Limits the picker to the template's merge node through filterModelId. The selection comes
     * back to closedCallBack as spread_field_f7.
     */
    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        Long mergeNode = getTemplateModel().getMergeNode();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_structofextend_f7");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("字段成员列表", "InnerTradeTemplatePlugin_27", "fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "spread_field_f7"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("filterModelId", mergeNode);
        getView().showForm(formShowParameter);
    }

    private void handleReturnF7DataToCell(Object returnData) {
        // Any other return type is ignored. The outer tuple's first part and the inner tuple's
        // first part identify the field, which is written to the cell the F7 was opened from.
        if (returnData instanceof Tuple) {
            Tuple data = (Tuple) returnData;
            Tuple<Long, String, String> fieldTuple = (Tuple<Long, String, String>) data.p2;
            IntrField field = ExtDimHelper.getTmpFieldInfoById(LongUtil.toLong(data.p1), fieldTuple.p1);
            setFiledIdToCell(field, getF7SelectRow(), getF7SelectCol());
        }
    }

    /**
     * A null field empties the cell. In both cases invokeJsUpdateCellValues is called and the
     * field list is rebuilt, so the cell and the field list stay in step.
     */
    private void setFiledIdToCell(IntrField field, int row, int col) {
        Cell cell = getEffectiveSheet().getCell(row, col);
        if (field != null) {
            cell.setValue(field.getName());
            cell.setUserObject("fieldId", field.getExtFieldRefId());
            cell.setUserObject("fieldType", field.getExtFieldRefType());
            cell.setUserObject("number", field.getNumber());
            cell.setUserObject("name", field.getName());
        } else {
            cell.setValue(null);
            cell.getUserObject().clear();
        }
        invokeJsUpdateCellValues(row, col, field);
        updateTemplateModelField();
    }

    /**
     * Inline fill-back from the spreadsheet resolves the chosen id through getTmpFieldByRefId and
     * then follows the same path as the F7 dialog.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        long filedId = arg.getId();
        IntrField field = ExtDimHelper.getTmpFieldByRefId(filedId);
        setFiledIdToCell(field, arg.getR(), arg.getC());
    }


    /**
     * Searches merge-node fields whose number or name matches the typed text wrapped in the
     * client's left and right pattern parts, ordered by number. Each row is sent back as [id,
     * number, name] together with the requesting cell's r and c.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Long mergeNode = getTemplateModel().getMergeNode();
        ORM orm = ORM.create();
        QFilter filterName = new QFilter("extfield.name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filterNumber = new QFilter("extfield.number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filterExtModel = new QFilter("extmodelid", "=", mergeNode);
        // top falls back to 20 when countEnd is not positive. countStart is 1-based, so a
        // countStart of 1 reads from row 0.
        int top = args.getCountEnd() > 0 ? args.getCountEnd() : 20;
        DataSet ds = orm.queryDataSet(this.getClass().getName(), "bcm_extmodelfield", "id,extfield.number,extfield.name", new QFilter[]{filterName.or(filterNumber), filterExtModel}, "extfield.number", top);

        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);
        Map<String, Object> data = new HashMap<>();
        List<Object> arrayList = new ArrayList<>();
        for (DynamicObject object : queryCollection) {
            List<Object> arr = new ArrayList<>();
            arr.add(object.getString("id"));
            arr.add(object.getString("extfield.number"));
            arr.add(object.getString("extfield.name"));
            arrayList.add(arr);
        }
        data.put("data", arrayList);
        data.put("r", args.getR());
        data.put("c", args.getC());
        getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[]{data});
    }


    /**
     * Without a data area, nothing is checked and every structural edit passes. Row operations and
     * column edits outside the protected columns also pass.
     */
    private void operationCheck(NotifyEvent notifyEvent) {
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();

        String areaPoint = getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);
        EventConstant.ActionName actionname = info.getActionname();
        Integer index = info.getOperationdata().get(0);
        // When an area exists, deleting more than one column at once is refused, even outside the
        // area.
        if (EventConstant.ActionName.REMOVE_COL == actionname && info.getOperationdata().size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("删除列失败，每次只能删除1列。", "InnerTradeTemplatePlugin_26", "fi-bcm-formplugin"));
            notifyEvent.setCancel(true);
            return;
        }


        // Only the area's first two columns are protected. With startCol 2 and endCol 6, index 2
        // or 3 is cancelled and index 4 is allowed.
        if ((EventConstant.ActionName.ADD_COL == actionname
                || EventConstant.ActionName.REMOVE_COL == actionname) &&
                (index >= startCol && index <= endCol && (index - startCol) < 2)) {
            getView().showTipNotification(ResManager.loadKDString("固定成员列不允许插入或删除列。", "InnerTradeTemplatePlugin_24", "fi-bcm-formplugin"));
            notifyEvent.setCancel(true);
        }
    }

    /**
     * Replays the approved operation on the client control through the method named by the event.
     * It passes status, the affected indexes and the undo flag, then shifts the data area to
     * match.
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();

        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("data", info.getOperationdata());
        map.put("isUndo", info.isUndo());
        // The copyStyle key is added only for inserted copied cells; other operations leave it
        // out.
        if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
            // 如果是插入了复制的单元格，则不复制样式
            map.put("copyStyle", false);
        }

        getView().getService(IClientViewProxy.class)
                .invokeControlMethod(SPREAD_KEY, info.getMethod().getMethod(), new Object[]{map});

        syncFieldArea(info);
    }

    /**
     * Recomputes the area point after a structural edit so it keeps pointing at the same cells.
     */
    private void syncFieldArea(AskExcuteInfo info) {
        String areaPoint = getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }

        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);
        EventConstant.ActionName actionname = info.getActionname();
        Integer index = info.getOperationdata().get(0);
        int insertCount = info.getOperationdata().size();


        // Column edits before the area shift the whole area: adding 2 columns before C4:G4 gives
        // E4:I4, and removing one gives B4:F4. Edits inside the area move only the end: adding 2
        // at E gives C4:I4. Removals always count as one column.
        if (EventConstant.ActionName.ADD_COL == actionname
                || EventConstant.ActionName.REMOVE_COL == actionname) {
            if (index < startCol) {
                if (EventConstant.ActionName.ADD_COL == actionname) {
                    startCol += insertCount;
                    endCol += insertCount;
                } else {
                    startCol -= 1;
                    endCol -= 1;
                }
            } else if (index <= endCol) {
                if (EventConstant.ActionName.ADD_COL == actionname) {
                    endCol += insertCount;
                } else {
                    endCol -= 1;
                }
            }
        } else if (EventConstant.ActionName.ADD_ROW == actionname
                || EventConstant.ActionName.REMOVE_ROW == actionname) {

            // An added row at or above the area's row moves the area down by the number of rows
            // added, and a removal moves it up by one. Rows below the area change nothing.
            if (index <= row) {
                if (EventConstant.ActionName.ADD_ROW == actionname) {
                    row += insertCount;
                } else {
                    row -= 1;
                }
            }
        }

        start = ExcelUtils.xy2Pos(startCol, row);
        end = ExcelUtils.xy2Pos(endCol, row);

        getTemplateModel().setAreaPoint(start + ":" + end);
        cacheTemplateModel();


        // Only column changes can move fields into different cells, so only they rebuild the field
        // list.
        if (EventConstant.ActionName.ADD_COL == actionname
                || EventConstant.ActionName.REMOVE_COL == actionname) {
            updateTemplateModelField();
        }


    }

    /**
     * Rebuilds the field list from the area's field columns, in column order.
     */
    private void updateTemplateModelField() {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) getTemplateModel();

        String areaPoint = getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }

        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);
        Sheet sheet = getEffectiveSheet();


        // 按区域内单元格重建字段列表，已有字段沿用原设置
        List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
        // The lookup map must be built before clear(), because the list is cleared and refilled in
        // place and existing entries would otherwise be lost.
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = getFieldFormulaInfoMap(templateModel);
        // An existing entry for a member number is reused so its formula settings survive. A new
        // entry takes the cell's field type and id, the merge node and execute sequence 1. Seq is
        // renumbered from 1 across filled cells only, so empty columns leave no gaps.
        paperTemplateField.clear();
        int seq = 1;
        for (int i = startCol + 2; i <= endCol; i++) {
            Cell cell = sheet.getCell(row, i);
            String number = (String) cell.getUserObject("number");
            if (number != null) {
                PaperTemplateFieldEntry fieldEntry = fieldFormulaInfoMap.get(number);
                if (fieldEntry == null) {
                    fieldEntry = new PaperTemplateFieldEntry(templateModel);
                    fieldEntry.setFieldId((String) cell.getUserObject("fieldType"), (Long) cell.getUserObject("fieldId"));
                    fieldEntry.setExtModelFieldNumber(number);
                    fieldEntry.setExtModelId(templateModel.getMergeNode());
                    fieldEntry.setExecuteSeq(1);
                }
                fieldEntry.setSeq(seq);
                seq++;
                paperTemplateField.add(fieldEntry);
            }
        }

        templateModel.setPaperTemplateField(paperTemplateField);

        cacheTemplateModel(templateModel);
        cacheSpreadModel();
        forcePushCache();
    }

    /**
     * If two entries share a member number, the later one wins.
     */
    private Map<String, PaperTemplateFieldEntry> getFieldFormulaInfoMap(InnerTradeTemplateModel templateModel) {
        List<PaperTemplateFieldEntry> fieldFormulaInfo = templateModel.getPaperTemplateField();
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = new HashMap<>(16);
        for (PaperTemplateFieldEntry fieldEntry : fieldFormulaInfo) {
            fieldFormulaInfoMap.put(fieldEntry.getExtModelFieldNumber(), fieldEntry);
        }

        return fieldFormulaInfoMap;
    }

    /**
     * 是否修改过模型
     *
     * @param isModified 是否修改
     */
    private void setModified(boolean isModified) {
        cacheTrueOrFalseFlag(IS_MODIFY, isModified);
    }

    private boolean isModified() {
        return isTrueFlagInCache(IS_MODIFY);
    }

    /**
     * Returns true when there are unsaved changes, after showing a Yes/No confirm for refresh or
     * close; the answer arrives in confirmCallBack under the same key. False means the caller may
     * act at once.
     */
    private boolean checkIsModified(String key) {
        if (isModified()) {
            if ("btn_refresh".equals(key)) {
                getView().showConfirm(
                        ResManager.loadKDString("数据已修改，刷新会丢失修改的内容，是否确认刷新？", "InnerTradeTemplatePlugin_13",
                                "fi-bcm-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
            } else if ("btn_close".equals(key)) {
                getView().showConfirm(
                        ResManager.loadKDString("数据已修改，退出会丢失修改的内容，是否确认退出？", "InnerTradeTemplatePlugin_14",
                                "fi-bcm-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
            }
            return true;
        }
        return false;
    }

    /**
     * The return must be a HashMap with a non-null formula. Returns true only when the text
     * differs from the stored formula; an unchanged formula returns false and leaves the cache
     * alone.
     */
    private boolean handleReturnMfFormula(Object returnData, InnerTradeTemplateModel templateModel) {
        if (Objects.isNull(returnData)) {
            return false;
        }
        Map<String, Object> returnMap = (HashMap<String, Object>) returnData;
        String formulaText = returnMap.get("formula").toString();
        String oldFormula = templateModel.getMfFormula();
        if (!Objects.equals(oldFormula, formulaText)) {
            templateModel.setMfFormula(formulaText);
            getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));
            cacheTemplateModel(templateModel);
            return true;
        }
        return false;
    }

    /**
     * 如果出现合并方/交易方如果有变化，清空检查函数
     */
    private void clearMfFormula(InnerTradeTemplateModel templateModel, Long newSeller, Long newPurchaser) {
        // Objects.equals treats two nulls as equal, so only a real change empties the check
        // formula; for example, seller 100 becoming 200 clears it.
        if (!Objects.equals(templateModel.getSeller(), newSeller) || !Objects.equals(templateModel.getPurchaser(), newPurchaser)) {
            templateModel.setMfFormula("");
        }
    }

    /**
     * Takes number and name from the template field held by the base class.
     */
    private void addOperationLog(boolean isNew, boolean success) {
        String operation = isNew ? getOperationNew() : getOperationEdit();
        String status = success ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        writeOperationLog(operation, template.getNumber(), template.getName(), status);
    }

    private String getOperationNew() {
        return ResManager.loadKDString("新增模板", "InnerTradeTemplatePlugin_15", "fi-bcm-formplugin");
    }

    private String getOperationEdit() {
        return ResManager.loadKDString("修改模板", "InnerTradeTemplatePlugin_16", "fi-bcm-formplugin");
    }

    /**
     * True when any compile record in bcm_intrreportentity points at this template.
     */
    private boolean checkIsExistReportRecordByTemplateId(long templateId) {
        QFilter filter = new QFilter("papertemplate", "=", templateId);
        return QueryServiceHelper.exists("bcm_intrreportentity", filter.toArray());
    }
    /**
     * Formula editing works only on the layout tab and only for a valid cell. An empty formula
     * opens the picker.
     */
    @Override
	public void showFormulaPanel(int row, int col) {
    	String tab = getCurrentViewTabKey();
        if (!TAB_VIEW_STYLE.equals(tab)) {
            getView().showTipNotification(ResManager.loadKDString("当前页签不支持公式编辑，请在底稿表样页签进行公式编辑。",
                    "InnerTradeTemplatePlugin_21", "fi-bcm-formplugin"));
            return;
        }
		if (getEffectiveSheet() == null || row < 0 || col < 0) {
			return;
		}
		Cell cell = getEffectiveSheet().getCell(row, col);
		String formula = cell.getFormula();
		if (StringUtils.isEmpty(formula)) {
			showFormulaList(formula);
		} else {
			try {
				// Invisible control characters are stripped before parsing. Any parse error
				// becomes a business exception.
				formula = formula.replaceAll("\\p{C}", "");
				Expression e = ExcelFormulaPaserHelper.parse(formula);
				openFormulaEdit(e, formula);
			} catch (Exception ee) {
				throw new KDBizException(ResManager.loadKDString("公式解析错误。",
						"InnerTradeTemplatePlugin_22", "fi-bcm-formplugin"));
			}
		}
	}
    /**
     * Registers the newrptinfo function with the client spreadsheet. The argument count is the
     * size of its parameter list, the return type is 1, and minArgs is added only when defined. If
     * the function is not found, nothing is registered.
     */
    @SuppressWarnings("unchecked")
	private void registerFormula() {
        Formula f = ResourcesLoaderUtil.getFormulaByNumber(NEW_RPT_INFO);
        if (null != f) {
            Map<String, Object> formula = new HashMap<>();
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            if (f.getMinArgs() != null) {
                formula.put("minArgs", f.getMinArgs());
            }
            Map<String, Object> description = new HashMap<>();
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(formula));
        }
    }
    /**
     * Opens the formula picker, filtered to formulaNumbers and prefilled with the current text.
     * Its result returns as selectFormula.
     */
    public void showFormulaList(String formula) {
        FormShowParameter parameter = new FormShowParameter();

        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("filter", org.apache.poi.util.StringUtil.join(formulaNumbers, ","));
        parameter.setCustomParam("txtadvance", formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(parameter);
    }
    /**
     * Only a top-level function that FormulaConfig knows, matched case-insensitively in the
     * English locale, gets its guide page; its result returns as setFormula. Binary expressions,
     * unknown functions and any other expression fall back to the picker.
     */
    private void openFormulaEdit( Expression e,String formula) {
        if (e instanceof BinaryOperationExpr) {
            showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            String selectedNodeNumber=((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream()
                    .anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
            if (exitformula) {
                FormShowParameter parameter = new FormShowParameter();
                ShowFormulaUtil.selectGuidePage(
                        ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, this.getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }

                CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
                parameter.setCloseCallBack(closeCallBack);

                this.getView().showForm(parameter);
            }else{
                showFormulaList(formula);
            }
        } else {
            showFormulaList(formula);
        }
    }
    /**
     * Writes the formula to the selector's start cell and mirrors it to the client with isUndo
     * true.
     */
    @SuppressWarnings("unchecked")
	private void handleCallBackFormula(String returnData) {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        cell.setFormula(returnData);
        Map<String, Object> formula = new HashMap<>();
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returnData);
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(formula));
    }
    /**
     * Walks sheets, data, dataTable, rows and cells in the uncompressed client JSON, parsing row
     * and cell keys as row and column indexes. Each cell object with a non-null formula is copied
     * to the effective sheet, even when the JSON holds several sheets. Cells without a formula key
     * keep whatever formula the server sheet had.
     */
    @SuppressWarnings("unchecked")
	private void syncFrontFormulasToSpreadModel(String spreadJson) {
		String frontJson = JsonSerializerUtil.uncompress( spreadJson );
   	 	com.alibaba.fastjson.JSONObject obj = JSONObjectUtil.parseObjectOrder(frontJson);
   	 	com.alibaba.fastjson.JSONObject sheets = (com.alibaba.fastjson.JSONObject) obj.get("sheets");
   	 	for(Map.Entry<String, Object> entry : sheets.entrySet()){
   	 		Object value = entry.getValue();
   	 		if(value == null) {
   	 			continue;
   	 		}
   	 		Object data = ((com.alibaba.fastjson.JSONObject)value).get("data");
   	 		if(data == null){
   	 			continue;
   	 		}
	 			Object datatable = ((com.alibaba.fastjson.JSONObject)data).get("dataTable");
	 			if( datatable == null ) {
	 				continue;
	 			}
	 			for(Map.Entry<String, Object> row : ((com.alibaba.fastjson.JSONObject)datatable).entrySet()){
	 				if( row == null ) {
						continue;
					}
					for(Map.Entry<String, Object> cell : ((com.alibaba.fastjson.JSONObject)row.getValue()).entrySet()){
						if( cell == null ) {
							continue;
						}
						if( (cell.getValue() instanceof com.alibaba.fastjson.JSONObject )
								&& ((com.alibaba.fastjson.JSONObject) cell.getValue()).containsKey("formula")) {
							Object formulaObj = ((com.alibaba.fastjson.JSONObject) cell.getValue()).get("formula");
							if( formulaObj == null ) {
								continue;
							} else {
								getEffectiveSheet().getCell(Integer.parseInt(row.getKey()), Integer.parseInt(cell.getKey())).setFormula(formulaObj.toString());
							}
						}
					}
	 			}
   	 	}
   	 	// The spread model is cached before actionSave serializes it.
   	 	cacheSpreadModel();
	}
}
