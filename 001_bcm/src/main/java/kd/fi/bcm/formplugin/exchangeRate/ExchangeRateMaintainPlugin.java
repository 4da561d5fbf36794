/*
 * Maintains exchange-rate rows for one rate plan, picked in a left tree, and one scenario, year
 * and period picked in F7 fields. Every reload goes through getFilter and refreshEntryEntity,
 * which load bcm_exchagerate records into the grid and store a JSON snapshot and the loaded ids in
 * the page cache. Edits are tracked as changed row indexes, and a reciprocal ("mutual") row is
 * linked to its origin row through fromid. actionSave diffs the grid against the loaded ids,
 * replaces the records in one transaction, writes the OLAP values and recalculates triangle rates.
 * Before the node, a dimension or the page changes, the snapshot comparison triggers a save
 * confirmation whose callback saves against the values being left.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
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
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateCopyServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.exchangeRate.RateSchemeServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 汇率维护插件
 */
public class ExchangeRateMaintainPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener,
        TreeNodeClickListener, EntryGridBindDataListener {


    private static final String model = "model";
    private static final String scene = "scenario";
    private static final String year = "year";
    private static final String period = "period";
    /**
     * The order scenario, year, period matters: these three keys become leaf-only F7 fields, and
     * every one of them must be selected before the grid toolbar buttons are enabled.
     */
    private static final List<String> dimKeys = Lists.newArrayList(scene, year, period);
    private static final String entryentity = "entryentity";
    private static final String RATETREE = "treeviewap";
    private static final String SHOWTYPE = "showtype";
    private static final String SHARESCENE = "sharescene";
    /**
     * Page-cache key for the current plan's share mode: "1" when rate sharing is not open for the
     * node and "2" when it is, as set in updateShareSceneCache.
     */
    private static final String CurrentRateShareType="currentratesharetype";
    /**
     * The serialized TreeModel of the rate tree is kept under this key so that searchNext can
     * search without querying again.
     */
    private static final String CacheTree = "cachetree";
    private static final String CACHE_ROOT = "cacheroot";
    /**
     * At save time, the set of edited grid row indexes is copied here so that writeDetailLog can
     * tell edited rows from unchanged ones; writeDetailLog removes it once the log is written.
     */
    private static final String CHANGE_DATA_INDEX = "change_data_index";
    /**
     * Holds the grid rows as they were just before a save, so the log can be built after the save
     * has replaced the database records.
     */
    private static final String NEW_ENTRY_DATA_KEY = "new_entry_data_key";
    /**
     * Holds the database records for the same dimensions as they were just before a save, so that
     * rows removed from the grid can be logged as deletions.
     */
    private static final String DATABASE_IDS_KEY = "database_ids_key";
    /**
     * Flag values passed to getPermList; each one selects a single permission class of rate-plan
     * members.
     */
    private static final String KEY_NOPERMRATE = "nopermrate";
    private static final String KEY_READONLYRATE = "readonlyrate";
    private static final String KEY_READWRITERATE = "readwriterate";
    private static final String SEARCH_BOFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";
    /**
     * Set to "1" when the user has root permission on the model; such a user skips the
     * no-permission and read-only plan checks.
     */
    private static final String KEY_ADMINUSERBOL = "adminUserBol";
    private static final String IMPORT_CALLBACK = "import_callback";

    /**
     * Beginning-of-year rate columns. Model parameter CM009 makes them editable or read-only for
     * every grid row.
     */
    private static final String[] BEGINRATE_TYPE = new String[]{"beginyear", "boyaveragerate", "boyuserdefinedrate",
            "boyuserdefinedrate1", "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4",
            "boyuserdefinedrate5", "boyuserdefinedrate6", "boyuserdefinedrate7", "boyuserdefinedrate8",
            "boyuserdefinedrate9", "boyuserdefinedrate10"};

    /**
     * These toolbar keys stay disabled until scenario, year and period all have a selection (see
     * updateButtonAndEntryStatus and filterChange).
     */
    private static final String[] btns = {"bar_addrow", "bar_delrow", "save", "btn_configformula", "btn_calculateformula",
            "copyfromother", "btn_export"};

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExchangeRateMaintainPlugin.class);

    /**
     * Before a node click or a plan button overwrites the current node id, the previous id is kept
     * under this key so that a save with isLeave=true writes to the node being left.
     */
    private String treeNode_CacheOldId = "focusnode_oldid";
    private String treeNode_CacheId = "focusnodeid";
    /**
     * Holds the id of the preset plan (number RatePreset), so that deleting it can be refused.
     */
    private String sysNode_CacheId = "sysnodeid";
    /**
     * JSON set of the record ids loaded into the grid. actionSave uses it to find removed rows and
     * the records to replace.
     */
    private String source_rate = "sourcerate";
    /**
     * JSON set of grid row indexes edited since the last load. It is shifted when a mutual row is
     * inserted or removed, and cleared after a successful save.
     */
    private String change_rowId = "changeid";

    /**
     * Every possible rate field. ExchangeRateShareSceneHelper.getAllrateColumns narrows it to the
     * columns active for the model before any loop uses it.
     */
    private String[] rateColumns = new String[]{"beginyear", "boyaveragerate", "boyuserdefinedrate",
            "boyuserdefinedrate1", "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4",
            "boyuserdefinedrate5", "boyuserdefinedrate6", "boyuserdefinedrate7", "boyuserdefinedrate8",
            "boyuserdefinedrate9", "boyuserdefinedrate10", "periodend", "average", "userdefine",
            "userdefinedrate1", "userdefinedrate2", "userdefinedrate3", "userdefinedrate4", "userdefinedrate5", "userdefinedrate6",
            "userdefinedrate7", "userdefinedrate8", "userdefinedrate9", "userdefinedrate10"
    };

    /**
     * The base rate columns used to decide whether a result holds any non-zero value and which
     * values are copied from the previous period.
     */
    private String[] rateColumns4Olap = new String[]{"beginyear", "boyaveragerate", "boyuserdefinedrate",
             "periodend", "average", "userdefine"};

    /**
     * Fields copied between stored records and grid rows in both directions, and again narrowed
     * per model by getAllrateColumns.
     */
    private String[] allColumns = new String[]{"id", "source", "target", "beginyear", "boyaveragerate",
            "boyuserdefinedrate", "periodend", "average", "userdefine", "precision", "mutual", "modifytime", "modifier",
            "fromid", "triangle"};

    /**
     * Select list for loading rates. It has no trailing comma because getSearchrateColumns returns
     * its columns with a leading comma.
     */
    private String searchColumns = "id,source.id,target.id,source.number,target.number," +
            "source.name,target.name,beginyear,boyaveragerate,boyuserdefinedrate," +
            "periodend,average,userdefine,precision,mutual," +
            "modifytime,modifier.id,modifier.name,fromid,triangle";
    /**
     * When true, actionSave shows no success notification. copy and the dimension-change save
     * confirmation set it before calling actionSave.
     */
    private boolean isCopy=false;

    /**
     * Configures scenario, year and period as single-member F7 fields that accept only leaf
     * members.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * Narrows the currency F7 lists. Source is limited to permitted members of the model's process
     * tree under parent TCF. Target is limited to permitted leaf currency members other than the
     * listed numbers.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        switch (event.getProperty().getName()) {
            case "source":
                QFilter modelFilter = new QFilter(model, "=", getModelId());
                List<QFilter> customFilter = new ArrayList<>(10);

                 // getDimPermissonFilter already includes the model condition, so it replaces the
                 // model-only filter built above.
                 modelFilter = getDimPermissonFilter(getModelId(), "bcm_processmembertree");

                customFilter.add(modelFilter);
                customFilter.add(new QFilter("parent.number", "=", "TCF"));
                event.setCustomQFilters(customFilter);
                event.getFormShowParameter().setCaption(ResManager.loadKDString("原币", "ExchangeRateMaintainPlugin_4", "fi-bcm-formplugin", new Object[0]));
                // The "sourcef7" callback writes the picked id into the current row. That triggers
                // propertyChanged, which checks for identical or duplicate currency pairs.
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "sourcef7"));
                break;
            case "target":
                QFilter targetFilter = new QFilter(model, "=", getModelId());
                List<QFilter> targetCustomFilter = new ArrayList<>(10);

                targetFilter = getDimPermissonFilter(getModelId(), "bcm_currencymembertree");

                targetCustomFilter.add(targetFilter);
                targetCustomFilter.add(new QFilter("isleaf", "=", "1"));
                targetCustomFilter.add(new QFilter("number", "not in", new String[]{"CNone", "EC", "PC", "OC"}));
                event.setCustomQFilters(targetCustomFilter);
                event.getFormShowParameter().setCaption(ResManager.loadKDString("目标币", "ExchangeRateMaintainPlugin_5", "fi-bcm-formplugin", new Object[0]));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "targetf7"));
                break;
        }
    }

    /**
     * Rejects any action while no model is selected, where getModelId returns 0.
     */
    private void checkmodel() {
        if (getModelId() == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Wires grid, tree, toolbar, button, F7 and search listeners. The search box's enter handler
     * starts or continues a tree search.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap_entryentity");
        addClickListeners("source", "target", "btnadd", "btnedit", "btndel");
        addClickListeners(SEARCH_BOFORE, SEARCH_NEXT);
        EntryGrid entryGrid = getView().getControl(entryentity);
        entryGrid.addDataBindListener(this);
        entryGrid.addRowClickListener(this);
        entryGrid.addCellClickListener(this);
        BasedataEdit source = getControl("source");
        source.addBeforeF7SelectListener(this);
        BasedataEdit target = getControl("target");
        target.addBeforeF7SelectListener(this);
        TreeView tv = getControl(RATETREE);
        tv.addTreeNodeClickListener(this);
        Search sl = getControl("entitysearchap");
        sl.addEnterListener(searchEvt -> {
            checkmodel();
            // The text is lowercased with the English locale because searchNext compares it with
            // lowercased node names and numbers.
            String searchContent = searchEvt.getText().toLowerCase(Locale.ENGLISH).trim();
            if (StringUtils.isEmpty(searchContent)) {
                // Clearing the result list makes the previous and next buttons show the no-data
                // tip until a new search succeeds.
                getPageCache().put("resultlist", null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            }
            String lastsearch = getPageCache().get("lastsearch");
            getPageCache().put("search", searchContent);
            String foucesId = getPageCache().get("foucesId");
            // When the text differs from the last search, the focus is reset so the search
            // restarts at the first match instead of stepping from an old hit.
            if (!Objects.equals(lastsearch, searchContent)) {
                foucesId = "";
            }
            // 确保是查找下一个
            searchNext(searchContent, foucesId, 1);
        });
    }

    /**
     * Each time the grid binds data, model parameter CM009 sets whether the beginning-of-year
     * columns are editable on every row; -1 applies the setting to all rows.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IFormView view = getView();
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(getModelId(),"CM009");
        if (isUpdateRate) {
            view.setEnable(Boolean.TRUE, -1, BEGINRATE_TYPE);
        }else{
            view.setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
        }
    }

    /**
     * Keeps the old node id before storing the clicked one, and marks propName as "entity". If the
     * user confirms a save, getRealDim then resolves the old node and unsaved rows go to the plan
     * being left.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getPageCache().put(treeNode_CacheOldId, getPageCache().get(treeNode_CacheId));
        getPageCache().put(treeNode_CacheId, String.valueOf(evt.getNodeId()));
        getPageCache().put("propName", "entity");
        // Unsaved changes mean the grid no longer matches the JSON snapshot stored at the last
        // load. The reload is then deferred to the "treeNodeClick_save_confirm" callback.
        if (getEntryEntityDataChange()) {
            getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7",
                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClick_save_confirm", this));
        } else {
            updateShareSceneCache(String.valueOf(evt.getNodeId()));
            refreshEntryEntity();
            this.writeOperationLog(OpItemEnum.LOOKUP.getName(), ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Stores the selected row indexes. Mutual, precision, rate-edit and delete handlers later read
     * the first entry of this set.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int[] selected = ((EntryGrid) evt.getSource()).getSelectRows();
        getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(selected));
    }

    /**
     * Enables or disables the given columns for a single row index, which is zero-based, i.e. seq
     * - 1.
     */
    private void setCellEnable(String[] columns, boolean enable, int row) {
        for (String property : columns) {
            FieldEdit fieldEdit = getView().getControl(property);
            fieldEdit.setEnable("", enable, row);
        }
    }

    /**
     * Applies row-level locking after each grid update. Rows a user entered (fromid 0 and no
     * triangle mark) stay editable, except that source and target are locked once mutual is set.
     * The mutual checkbox is enabled only when both currencies are present. Rows produced by a
     * reciprocal calculation or a triangle calculation are fully locked and shaded grey.
     */
    private void setAllEnable() {
        String scenes = getPageCache().get(SHARESCENE);
        DynamicObjectCollection entryentitycolls = getModel().getEntryEntity(entryentity);
        List<Integer> colorRow=new ArrayList<>();
        for (DynamicObject row : entryentitycolls) {
            if (row.getLong("fromid") == 0 && !StringUtils.isNotEmpty(row.getString("triangle"))) {
                if (row.getBoolean("mutual")) {
                    setCellEnable(new String[]{"source", "target"}, false, row.getInt("seq") - 1);
                }
                DynamicObject sourceObject = (DynamicObject) row.get("source");
                DynamicObject targetObject = (DynamicObject) row.get("target");
                setCellEnable(new String[]{"mutual"}, sourceObject != null && targetObject != null, row.getInt("seq") - 1);
            } else {
                setCellEnable(rateColumns, false, row.getInt("seq") - 1);
                setCellEnable(new String[]{"source", "target", "precision", "mutual"}, false, row.getInt("seq") - 1);
                //设置整行背景颜色为灰色
                colorRow.add(Integer.valueOf(row.getInt("seq") - 1));
            }
            // The share-scene column is display-only on every row, and it is shown only when
            // share-scene names are cached for the current scenario.
            setCellEnable(new String[]{SHARESCENE}, false, row.getInt("seq") - 1);
        }
        EntryGrid control = (EntryGrid) this.getControl(entryentity);
        int[] rows=new int[colorRow.size()];
        for(int i=0;i<rows.length;i++){
            rows[i]=colorRow.get(i).intValue();
        }
        control.setRowBackcolor("#e5e5e5",rows);
        getView().setVisible(StringUtils.isNotEmpty(scenes), new String[]{SHARESCENE});
    }

    /**
     * Redraws the grid and then reapplies the locks, because updateView resets the cell states set
     * by setAllEnable. When asked, it also records the current row as the selection.
     */
    private void updateEntry(Boolean updateSelected) {
        if (updateSelected) {
            getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[]{getModel().getEntryCurrentRowIndex(entryentity)}));
        }
        getView().updateView(entryentity);
        setAllEnable();
    }

    /**
     * Sends one "u" action to the client that updates a single cell, with r for the row, v for the
     * value and k for the field. Only that cell is redrawn, not the whole grid.
     */
    private void updateCell(IClientViewProxy proxy, String entryKey, String propertyName, Object val, int i) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", entryKey);
        Map<String, Object> state = new HashMap<>();
        state.put("r", i);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }

    /**
     * Rounds every active rate column of the row HALF_UP to the new precision. For example,
     * 6.12345 at precision 2 becomes 6.12. When CM009 is off, columns whose lowercased key starts
     * with a beginning-of-year prefix are left untouched; this includes numbered ones such as
     * boyuserdefinedrate3.
     */
    private void setRatePrecision(DynamicObject rowObj, int precision, boolean isUpdateRate, List<String> beginCols) {
        Long modelId = getModelId();
        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId,rateColumns);
        for (String property : allRateColumns) {
            if( !isUpdateRate && beginCols.stream().anyMatch(p -> property.toLowerCase(Locale.ENGLISH).startsWith(p))){
                continue;
            }
            getModel().setValue(property, rowObj.getBigDecimal(property).setScale(precision, RoundingMode.HALF_UP), rowObj.getInt("seq") - 1);
        }
    }

    /**
     * The search buttons step through the cached search hits. Any other button (add, edit or
     * delete plan) first checks for unsaved rows, and otherwise runs the plan operation at once.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key=((Control)evt.getSource()).getKey();
        if(SEARCH_BOFORE.equals(key)||SEARCH_NEXT.equals(key)){
            checkmodel();
            getIndexBeforeOrNext(key);
        }else if (evt.getSource() instanceof Button) {
            checkmodel();
            // As in treeNodeClick, the current node is kept as the old node so that a confirmed
            // save targets it. The button key is cached for ratePlanOperate.
            getPageCache().put(treeNode_CacheOldId, getPageCache().get(treeNode_CacheId));
            getPageCache().put("propName", "entity");
            getPageCache().put("ratePlanOperate", ((Control) evt.getSource()).getKey());
            if (getEntryEntityDataChange()) {
                getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("ratePlanOperate_save_confirm", this));
            } else {
                ratePlanOperate();
            }
        }
    }

    /**
     * Steps the search focus one hit back (-1) or forward (+1). With no result list cached, it
     * only shows a tip.
     */
    private void getIndexBeforeOrNext(String key) {
        String rowcache = getPageCache().get("resultlist");
        if (rowcache == null) {
            // 默认设置提示
            getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        String searchContent = getPageCache().get("search");
        String focusNode = getPageCache().get("foucesId");
        searchNext(searchContent, focusNode, SEARCH_BOFORE.equals(key) ? -1 : 1);
    }

    /**
     * The grid and the editing buttons are locked when the node is read-only, when a share-mode
     * plan is shown for a scenario outside its share set, or when the user lacks write permission
     * on the scenario. Even when unlocked, btns stay disabled if any of scenario, year or period
     * is empty, because the method returns early.
     */
    private void updateButtonAndEntryStatus() {
        Boolean flag = isReadOnlyNode() || isDisabled() || !hasPerm();
        getView().setEnable(!flag,new String[]{
                "save", "btn_import", "copyfromother", "bar_addrow", "bar_delrow",
                "btn_triangleratesetting","btn_triangleratecalc","btn_configavg","btn_calculateavg"});
        getView().setEnable(!flag,new String[]{entryentity});
        if (!flag) {
            getView().setEnable(Boolean.valueOf(false), btns);
            for (String dimKey : dimKeys) {
                String id = UserSelectUtil.getF7SelectId(getView(), dimKey);
                if (StringUtils.isEmpty(id)) {
                    return;
                }
            }
            getView().setEnable(Boolean.valueOf(true), btns);
        }
    }

    /**
     * Root-permission users are never read-only. For others, the node is read-only when its id is
     * in the read-only permission class.
     */
    private Boolean isReadOnlyNode() {
        Long currentId = LongUtil.toLong(getPageCache().get(treeNode_CacheId));
        if (!"1".equals(getPageCache().get(KEY_ADMINUSERBOL))) {
            Set readOnlyPermIds = getPermList(KEY_READONLYRATE);
            return readOnlyPermIds.contains(currentId);
        }
        return Boolean.FALSE;
    }

    /**
     * Runs the plan operation cached by click, passing the model id to the edit form. Add needs
     * the RateEntity system member. Edit passes read-only and share-type flags. Delete goes
     * through a series of guards before asking for confirmation.
     */
    private void ratePlanOperate() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        switch (getPageCache().get("ratePlanOperate")) {
            case "btnadd":
                if(checkRateEntity()){
                    getView().showTipNotification(ResManager.loadKDString("请先进入【体系管理列表】升级体系。", "ExchangeRateMaintainPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                params.put("ids", 0L);
                openEditForm(params, OperationStatus.ADDNEW);
                break;
            case "btnedit":
                Long currentId = LongUtil.toLong(getPageCache().get(treeNode_CacheId));
                if(currentId.longValue() == 0L){
                    getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。", "ExchangeRateMaintainPlugin_64",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                params.put("ids", currentId);
                if (isReadOnlyNode()) {
                    params.put("readOnly", "1");
                }
                params.put("type",getPageCache().get(CurrentRateShareType));
                openEditForm(params, OperationStatus.EDIT);
                break;
            case "btndel":
                Long id = LongUtil.toLong(getPageCache().get(treeNode_CacheId));
                if(id.longValue() == 0L){
                    getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。", "ExchangeRateMaintainPlugin_64",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //预置的汇率方案不允许删除
                if(Objects.equals(getPageCache().get(treeNode_CacheId), getPageCache().get(sysNode_CacheId))){
                    getView().showTipNotification(ResManager.loadKDString("预置的汇率方案不允许删除。", "ExchangeRateMaintainPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The guards run in this order: referenced by conversion settings, rate data
                // present, referenced by rate formulas, no write permission. The first guard that
                // fails stops the delete with its own message.
                if (isRateHaveReference()) {
                    getView().showTipNotification(ResManager.loadKDString("当前汇率方案已被折算设置引用，不允许删除。", "ExchangeRateMaintainPlugin_11", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (isRateHaveDatas()) {
                    getView().showTipNotification(ResManager.loadKDString("已存在相关汇率数据，不允许删除。", "ExchangeRateMaintainPlugin_12", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (isRateHaveFormulas()) {
                    getView().showTipNotification(ResManager.loadKDString("当前汇率方案已被汇率公式设置引用，不允许删除。", "ExchangeRateMaintainPlugin_53", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (this.isReadOnlyNode()) {
                    getView().showErrorNotification(ResManager.loadKDString("您无权删除。", "ExchangeRateMaintainPlugin_49", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                getView().showConfirm(ResManager.loadKDString("确认删除当前汇率方案？", "ExchangeRateMaintainPlugin_13", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("deleterate_confirm", this));
                break;
        }
    }

    /**
     * Returns true when the model lacks the system member Entity!RateEntity, which is what add
     * requires.
     */
    private boolean checkRateEntity() {
        QFilter qf = new QFilter("longnumber", "=", "Entity!RateEntity").and("model", "=", getModelId()).and("issysmember", "=", 1);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,model", new QFilter[]{qf});
        return dy == null;
    }

    /**
     * Opens the plan edit form modally. It passes the current context serialized, and uses a
     * callback id that closedCallBack handles by refreshing the tree.
     */
    private void openEditForm(Map<String, Object> params, OperationStatus status) {
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_exchangerateplan_edit");
        params.put("context", ObjectSerialUtil.toByteSerialized(this.getContextFixItem(Boolean.FALSE)));
        this.showForm("bcm_exchangerateplan_edit", params, closeCallBack, ShowType.Modal, status);
    }

    /**
     * Handles the answer to each confirmation. Most save prompts save only on Yes, then always go
     * on with the deferred navigation, so choosing Cancel drops the unsaved edits.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "deleterate_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    delelteExchangeRatePlan();
                }
                break;
            case "delete_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    deleterows();
                }
                break;
            // Yes: remove the existing reverse row of the selected row, then insert a fresh
            // reciprocal row after the position returned for the selected row. No: uncheck mutual
            // inside beginInit/endInit so that propertyChanged does not fire again, and redraw
            // only that cell.
            case "mutualcover_confirm":
                int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selected"));
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // deleteRelateRow returns the selected row's index after the deletion has
                    // shifted the rows, so the row read next is still the one the user selected.
                    int rowIndex = deleteRelateRow(selected[0]);
                    DynamicObject row = getModel().getEntryRowEntity(entryentity, rowIndex);
                    DynamicObject sourceObject = (DynamicObject) row.get("source");
                    DynamicObject targetObject = (DynamicObject) row.get("target");
                    if (sourceObject != null && targetObject != null) {
                        insertRow(rowIndex, row, sourceObject, targetObject);
                    }
                } else {
                    getModel().beginInit();
                    getModel().setValue("mutual", false, selected[0]);
                    getModel().endInit();
                    getView().updateView("mutual", selected[0]);
                }
                break;
            // The close path checks that the period is open before saving. A closed period shows
            // the tip and keeps the page open; otherwise the page closes after the save, or
            // without one on Cancel.
            case "close_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    ResultBox box = checkPeriodIsOpen();
                    if (box.isError()) {
                        getView().showTipNotification(box.getMessageText());
                        return;
                    }
                    actionSave(false);
                }
                getView().close();
                break;
            // Saving here uses isLeave=true, so getContextFixItem resolves the node being left
            // rather than the one just clicked.
            case "treeNodeClick_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
                    actionSave(true);
                }
                updateShareSceneCache(getPageCache().get(treeNode_CacheId));
                refreshEntryEntity();
                break;
            // Saves against the old dimension value before filterChange applies the new one.
            // isCopy is set so this save shows no success notice. The snapshot is then retaken so
            // that the reloaded grid counts as unchanged.
            case "propertyChanged_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
                    this.isCopy=true;
                    actionSave(true);
                }
                filterChange();
                getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
                break;
            // After an optional save of the current grid, the deferred add, edit or delete plan
            // operation continues.
            case "ratePlanOperate_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
                    actionSave(true);
                }
                ratePlanOperate();
                getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
                break;
            case "refresh_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
                    actionSave(false);
                }
                refreshEntryEntity();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the current plan in one transaction. It removes the tree member and the entity
     * member with the same number, the OLAP point scopes in each versioned scenario, the
     * aggregation factor, the OLAP dimension member, and, for share plans, the plan-to-scene
     * links. On success it clears the focused node and rebuilds the tree and the grid. Any
     * throwable shows its message and marks the transaction for rollback.
     */
    private void delelteExchangeRatePlan() {
        try (TXHandle tx = TX.required("bcm_delelteExchangeRatePlan")) {
            try {
                Long rateId = LongUtil.toLong(getPageCache().get(treeNode_CacheId));
                QFilter filter = new QFilter("id", "=", rateId);
                DynamicObject ratePlan = QueryServiceHelper.queryOne("bcm_entitymembertree", "model.id,model.number,number,issharescene", filter.toArray());
                String number = ratePlan.getString("number");
                long modelId = ratePlan.getLong("model.id");
                String modelNumber = ratePlan.getString("model.number");
                DeleteServiceHelper.delete("bcm_entitymembertree", filter.toArray());
                QFilter filter2 = new QFilter("number", "=", number);
                DeleteServiceHelper.delete("bcm_entitymember", filter2.toArray());
                List<String> rateNumbers = new ArrayList<String>(16);
                rateNumbers.add(number);
                PairList<String, Object> pairList = new PairList<String, Object>();
                pairList.addPair(PresetConstant.ENTITY_DIM, rateNumbers);
                QFilter sqf = new QFilter("model", "=", modelId);
                sqf.and("isversioned", "=", true);
                DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_scenemembertree", "number", sqf.toArray());
                PairList<String, Object> deleteRateOrgPairList = OrgServiceHelper.getDeleteRateOrgPairList(modelId, rateNumbers);
                // A failure to remove the point scope for one scenario is only logged, so the
                // remaining scenarios and steps still run.
                for (DynamicObject dyn : dyns) {
                    try {
                        OlapServiceHelper.removePointScope(modelNumber, dyn.getString("number"), deleteRateOrgPairList);
                    } catch (Exception ex) {
                        logger.error("remove rate org error", ex);
                    }
                }
                OlapServiceHelper.dropAggFactor(modelNumber, PresetConstant.ENTITY_DIM, number, 5, "Entity");
                OlapServiceHelper.dropDimensionMemberForce(modelNumber, PresetConstant.ENTITY_DIM, number);
                if (ratePlan.getBoolean("issharescene")) {
                    QFilter sharescenes = new QFilter("rateplan", "=", rateId);
                    DeleteServiceHelper.delete("bcm_rateplanscenes", sharescenes.toArray());
                }
                super.writeSuccessLog(OpItemEnum.DELETE.getName(), number);
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExchangeRateMaintainPlugin_16", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove(treeNode_CacheId);
                refreshRateTree();
                refreshEntryEntity();
            } catch (Throwable e) {
                this.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * A plan counts as referenced when a base conversion formula or a special-rate record points
     * to it through the field exchangerate.
     */
    private boolean isRateHaveReference() {
        QFilter filter = new QFilter("exchangerate", "=", LongUtil.toLong(getPageCache().get(treeNode_CacheId)));
        return QueryServiceHelper.exists("bcm_basecvtformula", filter.toArray()) || QueryServiceHelper.exists("bcm_specialrate", filter.toArray());
    }

    /**
     * Any stored rate record whose entity is this plan blocks the deletion.
     */
    private boolean isRateHaveDatas() {
        QFilter filter = new QFilter("entity", "=", LongUtil.toLong(getPageCache().get(treeNode_CacheId)));
        return QueryServiceHelper.exists("bcm_exchagerate", filter.toArray());
    }

    /**
     * Returns false without querying when the model id is not valid. Otherwise it checks for rate
     * formulas of this model and plan.
     */
    private boolean isRateHaveFormulas() {
        Long modelId = getModelId();
        if (!LongUtil.isvalidLong(modelId)) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter orgfilter = new QFilter("entity", "=", LongUtil.toLong(getPageCache().get(treeNode_CacheId)));
        filter.and(orgfilter);
        return QueryServiceHelper.exists("bcm_rateformula", filter.toArray());
    }

    /**
     * Custom parameters and the close callback are set only when present, so an empty map or a
     * null callback leaves the defaults.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, OperationStatus status) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setStatus(status);
        param.setFormId(formId);
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * Compares the JSON of the current grid with the snapshot taken at the last load or save. Any
     * difference in values, row count or order counts as a change.
     */
    private Boolean getEntryEntityDataChange() {
        String old = getPageCache().get(entryentity);
        DynamicObjectCollection entryentitycolls = getModel().getEntryEntity(entryentity);
        return !Objects.equals(old, SerializationUtils.toJsonString(entryentitycolls));
    }

    /**
     * Dispatches toolbar items. Saving, importing, adding or deleting rows and running
     * calculations first require a selected period whose data period is open.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        List<String> itemKeys = Lists.newArrayList("save", "btn_import", "bar_addrow", "bar_delrow", "btn_calculateformula", "btn_triangleratecalc");
        if (itemKeys.contains(key)) {
            String periodId = UserSelectUtil.getF7SelectId(getView(), period);
            if (periodId == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择期间。", "ExchangeRateMaintainPlugin_18", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            ResultBox box = checkPeriodIsOpen();
            if (box.isError()) {
                getView().showTipNotification(box.getMessageText());
                return;
            }
        }
        // Close prompts for a save only when the grid differs from the snapshot. Every other item
        // first requires a model.
        if ("close".equals(key)) {
            if (this.getEntryEntityDataChange()) {
                this.getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_save_confirm", this));
            } else {
                this.getView().close();
            }
        } else {
            this.checkmodel();
        }
        // The new row gets a global id immediately, so it has a stable identity for saving,
        // logging and reciprocal links. Mutual stays disabled until both currencies are chosen.
        if ("bar_addrow".equals(key)) {
            int row = getModel().createNewEntryRow(entryentity);
            String shareScenes = getPageCache().get(SHARESCENE);
            getModel().setValue("id", GlobalIdUtil.genGlobalLongId(), row);
            if (StringUtils.isNotEmpty(shareScenes)) {
                getModel().setValue(SHARESCENE, shareScenes, row);
            }
            setCellEnable(new String[]{"mutual", SHARESCENE}, false, row);
            getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[]{getModel().getEntryCurrentRowIndex(entryentity)}));
        } else if ("bar_delrow".equals(key)) {
            EntryGrid entryGrid = getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String select = getPageCache().get("selected");
            if (StringUtils.isEmpty(select)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selected"));
            if (selected.length > 0 && selected[0] != -1) {
                deleterows();
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("save".equals(key)) {
            actionSave(false);
        } else if ("btn_import".equals(key)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, IMPORT_CALLBACK);
            String listName = ResManager.loadKDString("汇率管理", "ExchangeRateMaintainPlugin_21", "fi-bcm-formplugin", new Object[0]);
            ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
            AbsCommonImport.invokeOperation("bcm_exchagerate", "kd.fi.bcm.formplugin.exchangeRate.ExchangeRateMaintainImportPlugin", closeCallBack, getModelId(), typeEnum, this.getView(), listName);

        } else if ("btn_export".equals(key)) {
            EntryGrid entryGrid = getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择记录", "ExchangeRateMaintainPlugin_22", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object[] selectRowsId = new Object[selectRows.length];
            List<DynamicObject> list = new ArrayList<>(16);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryentity, selectRows[i]);
                selectRowsId[i] = entryRowEntity.getLong("id");
                list.add(entryRowEntity);
            }
            try {
                this.export(selectRowsId);
                writeExportLog(list, ResultStatusEnum.SUCCESS.getName());
            } catch (Exception e) {
                writeExportLog(list, ResultStatusEnum.FAIL.getName());
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在！", "ExchangeRateMaintainPlugin_23", "fi-bcm-formplugin", new Object[0])));
            }
        } else if ("btn_triangleratesetting".equals(key)) {
            showTriangleForm();
        } else if ("btn_triangleratecalc".equals(key)) {
            FixedItem ctx = this.getContextFixItem(Boolean.FALSE);
            ResultBox box = ExchangeRateShareSceneHelper.calcTriangleRate(ctx);
            StringBuilder sb = new StringBuilder(ctx.getInfo());
            if (box.isSuccess()) {
                sb.append(ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin", new Object[0]));
                this.getView().showSuccessNotification(ResManager.loadKDString("计算已完成。", "ExchangeRateMaintainPlugin_27", "fi-bcm-formplugin", new Object[0]));
                this.writeOperationLog(ResManager.loadKDString("三角汇率-计算", "ExchangeRateMaintainPlugin_26", "fi-bcm-formplugin", new Object[0]), sb.toString());
            } else {
                sb.append(ResManager.loadKDString("失败", "ExchangeRateMaintainPlugin_3", "fi-bcm-formplugin", new Object[0]));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("计算失败, %s", "ExchangeRateMaintainPlugin_28", "fi-bcm-formplugin", new Object[0]), box.getErrorList().isEmpty() ? "" : box.getErrorList().get(0).getMessage()));
                this.writeOperationLog(ResManager.loadKDString("三角汇率-计算", "ExchangeRateMaintainPlugin_26", "fi-bcm-formplugin", new Object[0]), sb.toString());
            }
            refreshEntryEntity();
        } else if ("reflesh".equals(key)) {
            if (this.getEntryEntityDataChange()) {
                this.getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refresh_save_confirm", this));
            } else {
                this.refreshRateTree();
                this.refreshEntryEntity();
            }
        } else if ("btn_configformula".equals(key)) {
            openConfigFormula();
        } else if ("btn_calculateformula".equals(key)) {
            calcConfigRate();
        } else if ("copyfromother".equals(key)) {
            ResultBox box = checkPeriodIsOpen();
            if (box.isError()) {
                getView().showTipNotification(box.getMessageText());
                return;
            }
            showCopyFromForm();
        }
    }

    /**
     * For share-mode plans ("2"), every exported record is given the scenario currently selected
     * in the F7 before export.
     */
    @Override
    public void handleDys(DynamicObject[] dys) {
        if("2".equals(getPageCache().get(CurrentRateShareType))) {
            String sceneIdstr = UserSelectUtil.getF7SelectId(getView(), scene);
            Long sceneId = LongUtil.toLong(sceneIdstr);
            DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree");
            Arrays.stream(dys).forEach(s -> s.set("scene", scene));
        }
    }

    /**
     * Opens the rate-formula settings modally with the model id and the Base64-serialized context.
     * With no model it only shows a tip.
     */
    private void openConfigFormula() {
        if (0L == getModelId()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_rateformulasetting");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("context", SerializationUtils.serializeToBase64(this.getContextFixItem(Boolean.FALSE)));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Builds one detail line per exported row and writes them in one batch. Errors are logged and
     * never reach the caller.
     */
    private void writeExportLog(List<DynamicObject> list, String result) {
        Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
        try {
            if (!list.isEmpty()) {
                List<String> listMsg = new ArrayList<>(16);
                list.forEach(dynamic -> getDetailMessage(allFields, dynamic, listMsg, OpItemEnum.EXPORT.getName(), result));
                OperationLogUtil.batchWriteOperationLog(this.getView(), OpItemEnum.EXPORT.getName(), listMsg, getModelId());
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Takes the first import template registered for bcm_exchagerate whose type is IMPT or empty.
     * With no template, the get(0) throws, and itemClick turns that into the template-missing
     * message. A non-empty download URL is authorized and sent to the client as a download action.
     */
    private void export(Object[] ids) throws Exception {
        if (ids != null && ids.length != 0) {
            QFBuilder filters = new QFBuilder("bizobject.number", "=", "bcm_exchagerate");
            filters.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(), kd.bos.util.StringUtils.getEmpty(), 2);
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(ids, "bcm_exchagerate").values().toArray(new DynamicObject[0]);
            handleDys(dys);
            // Before writing, the callback drops user-defined rate fields that the model has not
            // configured, so the file only has columns that are in use.
            String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, "bcm_exchagerate", String.format("%s.xlsx", ResManager.loadKDString("汇率管理导出", "ExchangeRateMaintainPlugin_48", "fi-bcm-formplugin", new Object[0])), (ExportWriterFormat e) -> {
                Set<String> userdefinedRates= ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(getModelId());
                List<String> needRm = e.fields.stream().filter(field -> ExchageRateServiceHelper.isuserdefinedAcctWithIgnoreCase(field) && !userdefinedRates.contains(field)).collect(Collectors.toList());
                needRm.stream().forEach(r -> {
                    e.properties.remove(r);
                    e.fields.remove(r);
                });
            });
            if (StringUtils.isNotEmpty(url)) {
                DownFileUtil.authorizedDownLoadFileUrl4CM(url, this.getView().getEntityId());
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
            }

        } else {
            return;
        }
   }
    /**
     * The success notice is shown whatever the result. The log line adds the returned data and
     * joins every error message with ";" for the details.
     */
    private void calcConfigRate(){
        FixedItem ctx = this.getContextFixItem(Boolean.FALSE);
        ResultBox result = ExchageRateServiceHelper.calcaluateRateFormula(ctx);
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("汇率公式计算", "ExchangeRateMaintainPlugin_52",
                "fi-bcm-formplugin", new Object[0]));
        sb.append(ResManager.loadKDString("已完成。", "ExchangeRateMaintainPlugin_25", "fi-bcm-formplugin", new Object[0]));
        this.getView().showSuccessNotification(sb.toString());
        sb = new StringBuilder(ctx.getNoEntityInfo());
        sb.append((result.getData() == null) ? "" : (String) result.getData());
        sb.append(ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin", new Object[0]));
        sb.append("\n");
        sb.append(ResManager.loadKDString("详情：", "ExchangeRateMaintainPlugin_36", "fi-bcm-formplugin", new Object[0]));
        sb.append(result.getErrorList().stream().map(s -> s.getMessage()).collect(Collectors.joining(";")));
        this.writeOperationLog(ResManager.loadKDString("汇率公式计算", "ExchangeRateMaintainPlugin_52", "fi-bcm-formplugin", new Object[0]), sb.toString());
        this.refreshEntryEntity();
    }

    /**
     * Maps rate-account numbers to grid column keys; for example, ClosingRate becomes periodend.
     * Unlisted numbers such as UserdefinedRate3 pass through unchanged, and the caller lowercases
     * them into userdefinedrate3.
     */
    private String getRealRateNumber(String rateNumber) {
        String result = rateNumber;
        switch (rateNumber) {
            case "ClosingRate":
                result = "periodend";
                break;
            case "AverageRate":
                result = "average";
                break;
            case "UserdefinedRate":
                result = "userdefine";
                break;
            case "BOYRate":
                result = "beginyear";
                break;
            case "BOYAverageRate":
                result = "boyaveragerate";
                break;
            case "BOYUserdefinedRate":
                result = "boyuserdefinedrate";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Recomputes the share mode and share-scene names for a node. If the node no longer exists,
     * the focus is cleared and the tree and grid are rebuilt. Names are cached only when the
     * selected scenario is one of the plan's shared scenarios, joined with ",".
     */
    private void updateShareSceneCache(String entityNodeId) {
        getPageCache().remove(CurrentRateShareType);
        getPageCache().remove(SHARESCENE);
        if (StringUtils.isEmpty(entityNodeId)) {
            return;
        }
        if(!QueryServiceHelper.exists("bcm_entitymembertree", LongUtil.toLong(entityNodeId))){
            getPageCache().remove(treeNode_CacheId);
            refreshRateTree();
            refreshEntryEntity();
            return;
        }
        if (!ExchangeRateShareSceneHelper.isOpenRateShare(entityNodeId)) {
            getPageCache().put(CurrentRateShareType,"1");
            return;
        } else {
            getPageCache().put(CurrentRateShareType,"2");
            Set<Long> shareScenes = ExchangeRateShareSceneHelper.getRateShareSceneIds(entityNodeId);
            String modelShowNumber = MemberReader.findModelNumberById(getModelId());
            String sceneStr = UserSelectUtil.getF7SelectId(getView(), "scenario");
            Long sceneId = LongUtil.toLong(sceneStr);
            Set<String> shareNames = new HashSet<>(shareScenes.size());
            if (!CollectionUtils.isEmpty(shareScenes) && (shareScenes.contains(sceneId))) {
                for (Long s : shareScenes) {
                    IDNumberTreeNode node = MemberReader.findScenaMemberById(modelShowNumber, s);
                    shareNames.add(node.getName());
                }
                getPageCache().put(SHARESCENE, String.join(",", shareNames));
            }
        }
    }

    /**
     * Returns an error box when no plan is focused or when scenario, year or period is missing.
     * With CM012 off, the period counts as open. Otherwise the period must be valid in every
     * scenario the plan shares.
     */
    private ResultBox checkPeriodIsOpen() {
        String sceneId = UserSelectUtil.getF7SelectId(getView(), scene);
        String yearId = UserSelectUtil.getF7SelectId(getView(), year);
        String periodId = UserSelectUtil.getF7SelectId(getView(), period);
        String orgNodeId = getPageCache().get(treeNode_CacheId);
        ResultBox result = ResultBox.of();
        if (StringUtils.isEmpty(orgNodeId)) {
            result.addError(ResManager.loadKDString("请选择汇率方案。", "ExchangeRateMaintainPlugin_64",
                    "fi-bcm-formplugin", new Object[0]));
            return result;
        }
        if (sceneId == null || yearId == null || periodId == null) {
            result.addError(ResManager.loadKDString("请选择情景、财年和期间。", "BeginYearCarryPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return result;
        }
        //切换体系后，树缓存还未更新，需要重新定位.
        long orgId = Long.parseLong(orgNodeId);
        DynamicObject orgObject = QueryServiceHelper.queryOne(
                "bcm_entitymembertree",
                "id, number, model",
                new QFilter[]{new QFilter("id", "=", orgId)});
        long modelId = getModelId();
        if(getPageCache().get("isChangeModel")!= null){
            modelId = orgObject.getLong("model");
            getPageCache().remove("isChangeModel");
        }
        boolean isopen =  ConfigServiceHelper.getBoolParam(modelId, "CM012");
        if (!isopen) {
            result.addSuccess("");
            return result;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode node = MemberReader.findScenaMemberById(modelNumber, LongUtil.toLong(sceneId));
        if (!ExchangeRateCopyServiceHelper.isPeriodInAllSceneValid(modelId,
                LongUtil.toLong(orgNodeId), node.getNumber(), LongUtil.toLong(yearId), LongUtil.toLong(periodId))) {
            result.addError(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作，如果是共享情景方案，请检查所有情景期间是否都开启。", "ExchangeRateMaintainPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return result;
        }
        result.addSuccess("");
        return result;
    }

    /**
     * Opens the copy dialog with the serialized context. The caption is filled with the current
     * year and period names, and the "bcm_exchagerate" callback reloads after a successful copy.
     */
    private void showCopyFromForm() {
        String modelid = String.valueOf(getModelId());
        if (StringUtil.isEmptyString(modelid)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        FixedItem ctx = getContextFixItem(Boolean.FALSE);
        Map<String, Object> params = new HashMap<>(8);
        params.put("KEY_MODEL_ID", UserSelectUtil.getF7SelectId(getView(), "model"));
        params.put("context", ObjectSerialUtil.toByteSerialized(ctx));
        IDNumberTreeNode fy = MemberReader.findFyMemberById(ctx.getModelNum(), ctx.getFyId());
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(ctx.getModelNum(), ctx.getPeriodId());
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_exchangerate_copyfrom");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParams(params);
        formParameter.setCloseCallBack(new CloseCallBack(this, "bcm_exchagerate"));
        formParameter.setCaption(String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "ExchangeRateCopy_4", "fi-bcm-formplugin", new Object[0]), fy.getName(), period.getName()));
        this.getView().showForm(formParameter);
    }

    /**
     * Opens the triangle-rate settings modally for the current model.
     */
    private void showTriangleForm() {
        String modelid = String.valueOf(getModelId());
        if (StringUtil.isEmptyString(modelid)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_trianglerate");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParam("modelid", getModelId());
        this.getView().showForm(formParameter);
    }

    /**
     * Persists the grid. Rows with every active rate at zero are skipped, and a row without both
     * currencies aborts the save before any database change. The method builds new records from
     * the context dimensions, deletes every previously loaded record and saves the new ones under
     * the grid ids, then updates OLAP and triangle rates. Finally it reloads the grid from the
     * database.
     */
    private void actionSave(boolean isLeave) {
        FixedItem ctx = this.getContextFixItem(isLeave);
        DynamicObjectCollection rateColl = getModel().getEntryEntity(entryentity);
        // The pre-save grid and database state are captured before anything changes, so
        // writeDetailLog can diff them afterwards.
        saveCacheDataOfLog(ctx, rateColl);
        // Two copies of the loaded ids: the first is reduced to the ids removed from the grid so
        // their OLAP values can be cleared, and the second is used to delete all old records
        // before the grid rows are saved again.
        Set<String> sourceIDs = SerializationUtils.fromJsonString(getPageCache().get(source_rate), Set.class);
        Set<String> sourceIDsCopy = SerializationUtils.fromJsonString(getPageCache().get(source_rate), Set.class);
        Set<Integer> modifyRow = null;
        // The edited-row set is also kept under CHANGE_DATA_INDEX for the log. If no edit was
        // tracked, every row keeps its stored modifier and time.
        if (this.getPageCache().get(change_rowId) !=null){
            modifyRow = SerializationUtils.fromJsonString(getPageCache().get(change_rowId), Set.class);
            this.getPageCache().put(CHANGE_DATA_INDEX, ObjectSerialUtil.toByteSerialized(modifyRow));
        }
        Set<String> rateIDs=new HashSet<>();
        List<DynamicObject> entry = new ArrayList<>();
        int i = 0;
        DynamicObject user = getUser();
        int changeMutualRow=-1;
        for (DynamicObject row : rateColl) {
            if (isSkipRow(row)) {
                continue;
            }
            boolean keepModifytime = false;
            Date modifytime = null;
            // The condition amounts to "this row's index is in the edited set". Edited rows are
            // stamped with the current user and time, and unedited rows keep their stored values.
            if(modifyRow!=null&&(modifyRow==null||modifyRow.contains(row.getInt("seq")-1))){
                // changeMutualRow keeps the seq of the last edited user row that has mutual set.
                // Whichever saved row has a counter i equal to it is stamped with the current user
                // and time even when unedited.
                if(row.getBoolean("mutual")&&row.getLong("fromid") == 0){
                    changeMutualRow=row.getInt("seq");
                }
            }else{
                keepModifytime=true;
                modifytime = (Date) row.get("modifytime");
            }
            // The position in the message is i + 1, i.e. it counts only rows that were not
            // skipped.
            String msg = checkRow(row, i);
            if (StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);
                return;
            }
            // The scene, year, period and plan come from the context and not from the row. A save
            // with isLeave=true therefore writes to the dimensions being left, and a share plan
            // writes scene 0.
            DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            rate.set(model, ctx.getModelId());
            rate.set("scene", ctx.getScenarioId());
            rate.set("fy", ctx.getFyId());
            rate.set(period, ctx.getPeriodId());
            rate.set("mutual", row.get("mutual"));
            rate.set("entity", ctx.getEntityId());
            List<String> allRatAallColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(),allColumns);
            for (String property : allRatAallColumns) {
                rate.set(property, row.get(property));
            }
            rate.set("modifier", changeMutualRow!=i&&keepModifytime?row.get("modifier"):user);
            rate.set("modifytime", changeMutualRow!=i&&keepModifytime?modifytime:TimeServiceHelper.now());
            // Rows carrying a triangle mark are always stamped with the current user and time.
            if(StringUtils.isNotEmpty(row.getString("triangle"))){
                rate.set("modifier", user);
                rate.set("modifytime", TimeServiceHelper.now());
            }
            // eseq records the saved order; refreshEntryEntity and copy sort by it so rows reload
            // in the same order.
            rate.set("eseq",i);
            entry.add(rate);
            String id = row.getString("id");
            rateIDs.add(id);
            i++;
        }
        // What remains are ids that were loaded but are no longer in the grid (deleted or skipped
        // rows).
        sourceIDs.removeIf(rateIDs::contains);
         try(TXHandle tx=kd.bos.db.tx.TX.required("bcm_actionSave")){
            try {
                if (!sourceIDs.isEmpty()) {
                    QFilter[] delFilter = new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(sourceIDs))};
                    String selectFields = "source,source.number,target,target.number";
                    // The removed rows are loaded with their currency numbers, and their OLAP
                    // values are cleared (flag true) before the records themselves are deleted.
                    DynamicObject[] delArray = BusinessDataServiceHelper.load("bcm_exchagerate", selectFields, delFilter);
                    if (delArray.length > 0) {
                        DynamicObjectCollection delColl = new DynamicObjectCollection(delArray[0].getDynamicObjectType(),null);
                        delColl.addAll(Arrays.asList(delArray));
                        ExchangeRateShareSceneHelper.saveOlap4Rows(delColl, true, ctx);
                    }
                }
                 if (!sourceIDsCopy.isEmpty()) {
                     DeleteServiceHelper.delete("bcm_exchagerate", new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(sourceIDsCopy))});
                 }
                if (!entry.isEmpty()) {
                    DynamicObject[] entryArray = new DynamicObject[0];
                    SaveServiceHelper.save(entry.toArray(entryArray));
                    // Rows with a nonzero fromid are dropped from the OLAP write; the other saved
                    // rows are written with flag false.
                    entry.removeIf(e -> e.getLong("fromid") != 0);
                    ExchangeRateShareSceneHelper.saveOlap4Rows(entry, false, ctx);
                }
                QFilter filter = new QFilter(model, "=",ctx.getModelId());
                boolean existTriangle = QueryServiceHelper.exists("bcm_trianglebaseinfo", filter.toArray());
                if (existTriangle) {
                    // When the model has triangle base data, triangle rates are recalculated
                    // inside the same transaction, so a failure there also rolls back the save.
                    ExchangeRateShareSceneHelper.calcTriangleRate(ctx);
                }
                // The saved ids become the new baseline for the next diff.
                getPageCache().put(source_rate, SerializationUtils.toJsonString(rateIDs));
                if(!this.isCopy){
                    // Example: five grid rows, four saved and no triangle data gives the "skipped
                    // empty rows" message. When every row is saved, or triangle data exists, the
                    // triangle-recalculated message is shown.
                    if(existTriangle||(rateColl.size()==rateIDs.size())){
                        getView().showSuccessNotification(ResManager.loadKDString("保存成功，已重新计算三角汇率。", "ExchangeRateMaintainPlugin_32", "fi-bcm-formplugin", new Object[0]));
                    }else{
                        getView().showSuccessNotification(ResManager.loadKDString("保存成功，已略过部分空行。", "ExchangeRateMaintainPlugin_31", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                getPageCache().remove(change_rowId);
                writeDetailLog(ResultStatusEnum.SUCCESS.getName());
            } catch (Throwable e) {
                // On failure the transaction rolls back and a failure log is written. The reload
                // after this block then shows the database state and drops the edits.
                tx.markRollback();
                writeDetailLog(ResultStatusEnum.FAIL.getName());
                getView().showErrorNotification(String.format(ResManager.loadKDString("保存异常, %s", "ExchangeRateMaintainPlugin_33", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
            }
        }

        this.refreshEntryEntity();
    }

    /**
     * Stores the grid rows, and the database records matching the selected model, year, scenario
     * and period and the context's plan, with every field of bcm_exchagerate, for writeDetailLog.
     */
    private void saveCacheDataOfLog(FixedItem ctx, DynamicObjectCollection rateColl) {
        getPageCache().put(NEW_ENTRY_DATA_KEY, ObjectSerialUtil.toByteSerialized(rateColl));
        DynamicObject scenarioDyn = (DynamicObject) getModel().getValue(scene);
        DynamicObject yearDyn = (DynamicObject) getModel().getValue(year);
        DynamicObject periodDyn = (DynamicObject) getModel().getValue(period);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("fy", "=", yearDyn.getLong("id")));
        qFilter.and(new QFilter("scene", "=", scenarioDyn.getLong("id")));
        qFilter.and(new QFilter("period", "=", periodDyn.getLong("id")));
        qFilter.and(new QFilter("entity", "=", ctx.getEntityId()));
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        DynamicObject[] newData = BusinessDataServiceHelper.load("bcm_exchagerate", String.join(",", fields), qFilter.toArray());
        getPageCache().put(DATABASE_IDS_KEY, ObjectSerialUtil.toByteSerialized(newData));
    }

    /**
     * Logs the save row by row. With no prior database records, every grid row is an addition. A
     * row whose id already existed is logged as an edit only if its index is in the edited set. A
     * new id is logged as an addition when checkVal finds a positive value. Prior records whose
     * ids are gone from the grid are logged as deletions.
     */
    private void writeDetailLog(String result) {
        Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
        List<String> list = new ArrayList<>(16);
        DynamicObjectCollection dynamicCollection = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(NEW_ENTRY_DATA_KEY));
        DynamicObject[] newData = (DynamicObject[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get(DATABASE_IDS_KEY));
        List<String> sourceIdlist = new ArrayList<>(16);
        for (DynamicObject dynamicObject : newData) {
            sourceIdlist.add(dynamicObject.getString("id"));
        }
        List<String> excuteId = new ArrayList<>(16);
        // i indexes the full grid, skipped rows included, which matches the grid indexes recorded
        // in the edited-row set.
        for (int i = 0; i < dynamicCollection.size(); i++) {
            DynamicObject dynamic = dynamicCollection.get(i);
            String id = dynamic.getString("id");
            if (sourceIdlist.isEmpty()) {
                getDetailMessage(allFields, dynamic, list, OpItemEnum.ADD.getName(), result);
            } else if (sourceIdlist.contains(id)) {
                excuteId.add(id);
                String changeIndexStr = getPageCache().get(CHANGE_DATA_INDEX);
                if(!StringUtils.isEmpty(changeIndexStr)) {
                    Set<Integer> changeIndex = (Set<Integer>) ObjectSerialUtil.deSerializedBytes(changeIndexStr);
                    if (changeIndex.contains(i)) {
                        getDetailMessage(allFields, dynamic, list, OpItemEnum.BTN_EDIT.getName(), result);
                    }
                }
            } else if(checkVal(dynamic)) {
                getDetailMessage(allFields, dynamic, list, OpItemEnum.ADD.getName(), result);
            }
        }
        sourceIdlist.removeAll(excuteId);
        for (DynamicObject dynamicObject : newData) {
            String id = dynamicObject.getString("id");
            if (sourceIdlist.contains(id)) {
                getDetailMessage(allFields, dynamicObject, list, OpItemEnum.DELETE.getName(), result);
            }
        }
        getPageCache().remove(CHANGE_DATA_INDEX);
        if (!list.isEmpty()) {
            OperationLogUtil.batchWriteOperationLog(this.getView(), OpItemEnum.SAVE.getName(), list, getModelId());
        }
    }

    /**
     * Adds the signs of the closing, average and user-defined rates. For example, 1.2, 0 and 0
     * gives 1 + 0 + 0 = 1 > 0, so the row is logged; three zeros give 0 and no log.
     */
    private boolean checkVal(DynamicObject dy){
        BigDecimal periodend =  (dy.getBigDecimal("periodend")).stripTrailingZeros();
        BigDecimal average = (dy.getBigDecimal("average")).stripTrailingZeros();
        BigDecimal userdefine = (dy.getBigDecimal("userdefine")).stripTrailingZeros();
        return   periodend.compareTo(BigDecimal.ZERO) + average.compareTo(BigDecimal.ZERO) + userdefine.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Builds " planNumber scenario year period" once per node id and caches it in ThreadCache, so
     * logging many rows in one request does not look the members up again.
     */
    private String operateLogPrefix(String orgNodeId) {
        return ThreadCache.get("rate_" + orgNodeId, () -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(orgNodeId));
            DynamicObject scenarioDyn = (DynamicObject) getModel().getValue(scene);
            DynamicObject yearDyn = (DynamicObject) getModel().getValue(year);
            DynamicObject periodDyn = (DynamicObject) getModel().getValue(period);
            StringBuilder prefix = new StringBuilder(" ");
            prefix.append(node.getNumber()).append(" ").append(scenarioDyn.getString("number")).append(" ").append(yearDyn.getString("number")).append(" ").append(periodDyn.getString("number"));
            return prefix.toString();
        });
    }

    /**
     * Builds one log line: the operation and context prefix, source and target names, the closing,
     * average, user-defined and precision values, then each configured user-defined rate and the
     * result. Labels and names are taken in Simplified Chinese, and values are written with
     * trailing zeros stripped.
     */
    private void getDetailMessage(Map<String, IDataEntityProperty> allFields, DynamicObject dynamic, List<String> list, String op, String result) {
        StringBuilder sb = new StringBuilder();
        sb.append(op).append(operateLogPrefix(getPageCache().get(treeNode_CacheId))).append('：');
        DynamicObject sourceTmp = dynamic.getDynamicObject("source");
        String sourceTitle = allFields.get("source").getDisplayName().getLocaleValue_zh_CN();
        sb.append(sourceTitle).append(" ");
        if (sourceTmp != null) {
            OrmLocaleValue source = (OrmLocaleValue) sourceTmp.get("name");
            sb.append(source.getLocaleValue_zh_CN());
        } else {
            sb.append(" ");
        }
        sb.append(" -> ");
        DynamicObject targetTmp = dynamic.getDynamicObject("target");
        String targetTitle = allFields.get("target").getDisplayName().getLocaleValue_zh_CN();
        sb.append(targetTitle).append(" ");
        if (targetTmp != null) {
            OrmLocaleValue target = (OrmLocaleValue) targetTmp.get("name");
            sb.append(target.getLocaleValue_zh_CN());
        } else {
            sb.append(" ");
        }
        sb.append("，");

        String periodend = dynamic.getBigDecimal("periodend").stripTrailingZeros().toPlainString();
        String periodendTitle = allFields.get("periodend").getDisplayName().getLocaleValue_zh_CN();
        sb.append(periodendTitle).append(" ").append(periodend).append('，');

        String average = dynamic.getBigDecimal("average").stripTrailingZeros().toPlainString();
        String averageTitle = allFields.get("average").getDisplayName().getLocaleValue_zh_CN();
        sb.append(averageTitle).append(" ").append(average).append('，');

        String userdefine = dynamic.getBigDecimal("userdefine").stripTrailingZeros().toPlainString();
        String userdefineTitle = allFields.get("userdefine").getDisplayName().getLocaleValue_zh_CN();
        sb.append(userdefineTitle).append(" ").append(userdefine).append("，");

        String precision = dynamic.getBigDecimal("precision").stripTrailingZeros().toPlainString();
        String precisionTitle = allFields.get("precision").getDisplayName().getLocaleValue_zh_CN();
        sb.append(precisionTitle).append(" ").append(precision);

        Long modelId = getModelId();
        for (DynamicObject obj : getUserDefineRate(modelId)) {
            String number = obj.getString("number").toLowerCase(Locale.ENGLISH);
            String value = dynamic.getBigDecimal(number).stripTrailingZeros().toPlainString();
            String title = obj.getString("name");
            sb.append(title).append(" ").append(value).append("，");
        }
        sb.append("，").append(result);
        list.add(sb.toString());
    }




    /**
     * Guards edits when a cell is clicked. Header clicks (row < 0) are ignored. Reciprocal or
     * triangle rows show a tip for every field except key "0". Currency cells of mutual rows show
     * a tip, and so does the mutual cell when a currency is missing.
     */
    @Override
    public void cellClick(CellClickEvent event) {
        long modelId = getModelId();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        new QFilter(model, "=", modelId);
        if (event.getRow() < 0) {
            return;
        }
        DynamicObject row = getModel().getEntryRowEntity(entryentity, event.getRow());
        if (row != null) {
            if (row.getLong("fromid") != 0L || StringUtils.isNotEmpty(row.getString("triangle"))) {// 互算或三角计算得到的汇率记录不可修改
                if (!"0".equals(event.getFieldKey())) {
                    getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[]{event.getRow()}));
                    getView().showTipNotification(ResManager.loadKDString("不可修改互算或三角计算得到的汇率值。", "ExchangeRateMaintainPlugin_37", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
            }
            switch (event.getFieldKey()) {
                case "source":
                    if (row.getBoolean("mutual")) {
                        getView().showTipNotification(ResManager.loadKDString("当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。", "ExchangeRateMaintainPlugin_38", "fi-bcm-formplugin",
                                new Object[0]));
                        return;
                    }
                    break;
                case "target":
                    if (row.getBoolean("mutual")) {
                        getView().showTipNotification(ResManager.loadKDString("当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。", "ExchangeRateMaintainPlugin_38", "fi-bcm-formplugin",
                                new Object[0]));
                        return;
                    }
                    break;
                case "mutual":
                    DynamicObject sourceObject = (DynamicObject) row.get("source");
                    DynamicObject targetObject = (DynamicObject) row.get("target");
                    if (!(sourceObject != null && targetObject != null)) {
                        getView().showTipNotification(ResManager.loadKDString("原币或目标币为空，不可执行汇率互算。", "ExchangeRateMaintainPlugin_39", "fi-bcm-formplugin",
                                new Object[0]));
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent arg0) {
    }

    /**
     * Looks up the model dimension whose member form is the given entity. Its permission filter is
     * ANDed onto the model filter, and the filter stays model-only when no dimension or permission
     * filter is found.
     */
    private QFilter getDimPermissonFilter(Long modelId, String entityid) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter filter = new QFilter("memberform", "=", entityid);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,memberform", new QFilter[]{modelFilter, filter});
        if (dimObj != null) {
            QFilter permissonFilter = SingleMemberF7Util.getPermissionFilter(entityid, dimObj.getLong("id"), modelId);
            if (permissonFilter != null) {
                modelFilter = modelFilter.and(permissonFilter);
            }
        }
        return modelFilter;
    }

    /**
     * Handles dialogs as they close. Currency picks set the id on the current row, which fires
     * propertyChanged. The plan edit form refreshes the tree and focuses the plan. Import and copy
     * reload the grid.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object status = evt.getReturnData() == null ? null : evt.getReturnData();
        switch (evt.getActionId()) {
            case "sourcef7":
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                // The flag is removed so that propertyChanged runs checkAndSave for this pick.
                getPageCache().remove("isCurrencyActive");
                getModel().setItemValueByID("source", rows.get(0).getPrimaryKeyValue(), getModel().getEntryCurrentRowIndex(entryentity));
                break;
            case "targetf7":
                rows = (ListSelectedRowCollection) evt.getReturnData();
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                getPageCache().remove("isCurrencyActive");
                getModel().setItemValueByID("target", rows.get(0).getPrimaryKeyValue(), getModel().getEntryCurrentRowIndex(entryentity));
                break;
            case "bcm_exchangerateplan_edit":
                if (status == null) {
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExchangeRateMaintainPlugin_40", "fi-bcm-formplugin", new Object[0]));
                this.refreshRateTree();
                TreeView tv = (TreeView) this.getControl(RATETREE);
                String nodeid = getPageCache().get(treeNode_CacheId);
                // After an add, the plan first in descending dseq order is taken as the new one,
                // then focused and clicked in the tree.
                if (OperationStatus.ADDNEW.equals(status)) {
                    DynamicObject newplan = this.getLastRatePlan();
                    nodeid = newplan.getString("id");
                    getPageCache().put(treeNode_CacheId, nodeid);
                    tv.focusNode(new TreeNode("", nodeid, ""));
                }
                TreeModel<OrgTreeNode> treeModel = (TreeModel<OrgTreeNode>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CacheTree));
                treeModel.getRoot();
                tv.treeNodeClick("", nodeid);
                updateShareSceneCache(getPageCache().get(treeNode_CacheId));
                refreshEntryEntity();
                break;
            case IMPORT_CALLBACK:
                refreshEntryEntity();
                break;
            case "bcm_exchagerate":
                if (status == null) {
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExchangeRateMaintainPlugin_65", "fi-bcm-formplugin", new Object[0]));
                refreshRateTree();
                refreshEntryEntity();
                break;
            default:
                break;
        }
    }

    private static DynamicObjectCollection getUserDefineRate(Long modelId) {
        DynamicObjectCollection collection = ExchangeRateShareSceneHelper.getUserDefinedRateAccount(modelId);
        return collection;
    }

    /**
     * Validates the currency pair of the selected row. isCurrencyActive is set first, so reverting
     * the value does not run this check again through propertyChanged. An identical source and
     * target, or a pair already used on another row, reverts the edited field to the cached old
     * value and shows a message.
     */
    private void checkAndSave(String entity) {
        int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selected"));
        getPageCache().put("isCurrencyActive", "true");
        DynamicObject row = getModel().getEntryRowEntity(entryentity, selected[0]);
        DynamicObject sourceObject = (DynamicObject) row.get("source");
        DynamicObject targetObject = (DynamicObject) row.get("target");
        if (sourceObject != null && targetObject != null) {
            if (sourceObject.getString("number").equals(targetObject.getString("number"))) {
                getModel().setValue(entity, getPageCache().get("f7oldvalue"), selected[0]);
                updateEntry(false);
                getView().showMessage(ResManager.loadKDString("原币和目标币不可相同，请选择其他成员后重试。", "ExchangeRateMaintainPlugin_41", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (checkRepetition(sourceObject.getLong("id"), targetObject.getLong("id"), selected[0])) {
                getModel().setValue(entity, getPageCache().get("f7oldvalue"), selected[0]);
                updateEntry(false);
                getView().showMessage(ResManager.loadKDString("已存在相同的记录，请选择其他成员后重试。", "ExchangeRateMaintainPlugin_42", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            updateEntry(true);
        }
    }

    /**
     * Scans all rows for the same source and target ids. The row whose seq equals currentrow + 1
     * is the row being edited and is ignored.
     */
    private Boolean checkRepetition(Long sourceid, Long targetid, int currentrow) {
        DynamicObjectCollection entryentitycolls = getModel().getEntryEntity(entryentity);
        for (DynamicObject rowObj : entryentitycolls) {
            DynamicObject sourceObj = (DynamicObject) rowObj.get("source");
            DynamicObject targetObj = (DynamicObject) rowObj.get("target");
            if (sourceObj != null && targetObj != null) {
                if (sourceid.equals(sourceObj.getLong("id")) && targetid.equals(targetObj.getLong("id"))) {
                    if (currentrow + 1 != rowObj.getInt("seq")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the row whose currencies are swapped; for USD→CNY it looks for CNY→USD. The operation
     * decides which match counts: "insertMutual" accepts any match, "deleteRelateRow" only rows
     * with fromid 0, "deleterows" rows with a nonzero fromid, and any operation accepts a match
     * that has mutual set.
     */
    private DynamicObject getReversionRow(int rowIndex, String operation) {
        DynamicObject row = getModel().getEntryRowEntity(entryentity, rowIndex);
        DynamicObject sourceObject = (DynamicObject) row.get("source");
        DynamicObject targetObject = (DynamicObject) row.get("target");
        if (sourceObject != null && targetObject != null) {
            DynamicObjectCollection entryentitycolls = getModel().getEntryEntity(entryentity);
            for (DynamicObject rowObj : entryentitycolls) {
                DynamicObject sourceObj = (DynamicObject) rowObj.get("source");
                DynamicObject targetObj = (DynamicObject) rowObj.get("target");
                if (sourceObj != null && targetObj != null) {
                    Boolean flag = Objects.nonNull(operation) && "insertMutual".equals(operation);
                    Boolean flag2 = Objects.nonNull(operation) && "deleteRelateRow".equals(operation);
                    if (sourceObject.getString("number").equals(targetObj.getString("number")) && targetObject.getString("number").equals(
                            sourceObj.getString("number"))) {
                        if(flag || (flag2 && rowObj.getLong("fromid") == 0) || rowObj.getBoolean("mutual") || (Objects.nonNull(operation) && "deleterows".equals(operation) && rowObj.getLong("fromid") != 0)) {
                            return rowObj;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * On first load: restore the last selections, build the tree and load rows. If no loaded value
     * is non-zero, copy from the previous period. Then apply CM009 to the beginning-of-year
     * columns and record the preset plan id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshBillByUserSelect(dimKeys, true);
        this.refreshRateTree();
        DynamicObject[] result = this.refreshEntryEntity();
        resetElementStatus(true);
        if (!checkHasRealData(result)) {
            copy();
        }
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(this.getModelId(),"CM009");
        if (isUpdateRate) {
            this.getView().setEnable(Boolean.TRUE, -1, BEGINRATE_TYPE);
        }else{
            this.getView().setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
        }
        getPageCache().put(sysNode_CacheId, this.getCurPresetRate(getModelId()).getString("id"));

    }

    /**
     * Rebuilds the rate tree. initPermCache runs first, so a plan the user may not see is removed
     * from the focus. If no plan is focused, or the focused one is not among the root's children,
     * the first child is used. If the cached plan has been deleted, the tree is rebuilt without
     * it. The tree is serialized for searchNext.
     */
    private void initRateTree() {
        this.initPermCache();
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        String showType = getModel().getValue(SHOWTYPE).toString();
        Long modelId = LongUtil.toLong(modelIdStr);
        if (modelId.longValue() == 0L) {
            return;
        }
        TreeView treeView = getControl(RATETREE);
        if (treeView == null) {   //control null
            return;
        }
        DynamicObjectCollection collection = getAllRateSchema(modelId);
        OrgTreeNode root = RateSchemeServiceHelper.buildLeftTree(collection, treeView, showType);
        List<ITreeNode<Object>> children = root.getChildren();
        if (children.size() == 0) {  //invalid tree
            return;
        }
        String orgNodeId = getPageCache().get(treeNode_CacheId);
        if (StringUtils.isEmpty(orgNodeId)) {
            orgNodeId = children.get(0).getId();
            getPageCache().put(treeNode_CacheId, orgNodeId);
        } else {
            if(!QueryServiceHelper.exists("bcm_entitymembertree", LongUtil.toLong(orgNodeId))){
                getPageCache().remove(treeNode_CacheId);
                refreshRateTree();
                refreshEntryEntity();
                return;
            }
            Optional<ITreeNode<Object>> node = children.stream().filter(s -> Objects.equals(getPageCache().get(treeNode_CacheId), s.getId())).findFirst();
            if (!node.isPresent()) {
                orgNodeId = children.get(0).getId();
                getPageCache().put(treeNode_CacheId, orgNodeId);
            }
        }
        updateShareSceneCache(orgNodeId);
        if (StringUtils.isNotEmpty(orgNodeId)) {
            // The focus node is looked up to depth 10, and its parent id, or "0" at the top, is
            // used to focus it in the tree control.
            OrgTreeNode focusNode = (OrgTreeNode) root.getTreeNode(orgNodeId, 10);
            String parentId = focusNode.getParent() == null ? "0" : focusNode.getParent().getId();
            treeView.focusNode(new TreeNode(parentId, focusNode.getId(), focusNode.getNumber()));
        }
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
        getPageCache().put(CacheTree, ObjectSerialUtil.toByteSerialized(treemodel));
        getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(new TreeNode("", root.getId(), root.getNumber())));
    }

    /**
     * Looks up the id of the plan numbered RatePreset once per model in ThreadCache.
     */
    private DynamicObject getCurPresetRate(Long modelId) {
        return ThreadCache.get(modelId + "curPreset", () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            QFilter filter1 = new QFilter("number", "=", "RatePreset");
            DynamicObject ratePlan = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{filter, filter1});
            return ratePlan;
        });
    }

    /**
     * Lists the model's rate plans in dseq order. For non-root users, plans in the no-permission
     * class are excluded.
     */
    private DynamicObjectCollection getAllRateSchema(Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and(new QFilter("isexchangerate", "=", Boolean.TRUE));
        if (!"1".equals(getPageCache().get(KEY_ADMINUSERBOL))) {
            Set noPermIds = this.getPermList(KEY_NOPERMRATE);
            if (!CollectionUtils.isEmpty(noPermIds)) {
                qfBuilder.and(new QFilter("id", "not in", noPermIds));
            }
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,longnumber,level,parent.id as parent_id,issharescene", qfBuilder.toArray(), "dseq");
        return dcs;
    }

    /**
     * Returns the plan ids of one permission class for the current user. An unknown flag returns
     * an empty set.
     */
    private Set getPermList(String permFlag) {
        Long modelId = getModelId();
        ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree", String.valueOf(modelId), RequestContext.get().getUserId());
        Set<Long> ids = new HashSet<>(16);
        if (KEY_NOPERMRATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
        } else if (KEY_READONLYRATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()));
        } else if (KEY_READWRITERATE.equals(permFlag)) {
            ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()));
        }
        return ids;
    }

    /**
     * Marks root users with "1". For other users, the focused plan is cleared from the cache if it
     * is in the no-permission class.
     */
    private void initPermCache() {
        Long modelId = getModelId();
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (adminUserBol) {
            getPageCache().put(KEY_ADMINUSERBOL, "1");
        } else {
            ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree", String.valueOf(modelId), RequestContext.get().getUserId());
            Long orgId = LongUtil.toLong(getPageCache().get(treeNode_CacheId));
            if (tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(orgId)) {
                getPageCache().remove(treeNode_CacheId);
            }
        }
    }

    /**
     * Returns the plan with the highest dseq, which the edit callback focuses after an add. An
     * empty result makes get(0) throw.
     */
    private DynamicObject getLastRatePlan() {
        QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        QFilter filter2 = new QFilter("isexchangerate", "=", Boolean.TRUE);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id,dseq", new QFilter[]{filter1, filter2}, "dseq desc");
        return dcs.get(0);
    }

    private void refreshRateTree() {
        this.initRateTree();
    }

    /**
     * Applies a dimension change read from the values propertyChanged cached. A model change
     * clears the rows, the column setup and the focused plan, then rebuilds the tree. Other
     * dimensions go through propertyChangedDimUse; a scenario change also recomputes the share
     * scenes. When the result has no non-zero value, the previous period is copied.
     */
    private void filterChange() {
        resetElementStatus(false);
        String newValueJson = getPageCache().get("newValue");
        DynamicObject newValue = null;
        if (!StringUtils.isEmpty(newValueJson)) {
            newValue = ObjectSerialUtil.deSerializedToDynaObj(getPageCache().get("entityNumber"), getPageCache().get("newValue"));
        }
        switch (getPageCache().get("propName")) {
            case "model":
                propertyChangedModelUse(dimKeys);
                if (newValue != null) {
                    getModel().deleteEntryData(entryentity);
                    getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
                    setUserdefinedrateVisible();
                    getPageCache().remove(treeNode_CacheId);
                    refreshRateTree();
                }
                break;
            default:
                Boolean isSureReturn = propertyChangedDimUse(getPageCache().get("propName"), newValue, true, false);
                if (!isSureReturn) {
                    return;
                }
                if (scene.equalsIgnoreCase(getPageCache().get("propName"))) {
                    updateShareSceneCache(getPageCache().get(treeNode_CacheId));
                }
                DynamicObject[] result = refreshEntryEntity();
                if (!checkHasRealData(result)) {
                    copy();
                }
                break;
        }
        // If any of scenario, year or period is empty, btns are disabled and no reload happens.
        for (String dimKey : dimKeys) {
            String id = UserSelectUtil.getF7SelectId(getView(), dimKey);
            if (StringUtils.isEmpty(id)) {
                getView().setEnable(Boolean.valueOf(false), btns);
                return;
            }
        }
        refreshEntryEntity();
    }

    /**
     * Returns true at the first non-zero value among the model's base rate columns. A null or
     * empty array is false.
     */
    private boolean checkHasRealData(DynamicObject[] result) {
        if (result == null) {
            return false;
        }
        String[] allRateColumnsOlap = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(), rateColumns4Olap).toArray(new String[0]);
        for (DynamicObject dy : result) {
            for (String s : allRateColumnsOlap) {
                BigDecimal value = (BigDecimal) dy.get(s);
                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The model entity is fixed. Other dimensions get their member entity from the dimension
     * record.
     */
    private String getEntityNumber(String key, Long dimId) {
        if ("model".equals(key)) {
            return "bcm_model";
        }
        DynamicObject dy = QueryDimensionServiceHelper.getMsgByDimId(dimId);
        return dy.getString("membermodel");
    }

    /**
     * Reacts to field edits. Currency, rate, precision, mutual and show-type changes act on the
     * grid row or tree. Changes to model, scenario, year or period are cached and then applied,
     * after an optional save. For every non-dimension change, the changed row index is added to
     * the edited set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        getPageCache().remove("isChangeModel");
        if (!"model".equals(propName) && !"scenario".equals(propName) && !"year".equals(propName) && !"period".equals(propName)) {
            if ("source".equals(propName) || "target".equals(propName)) {
                getPageCache().put("currecyentity", propName);
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject rowNew = (DynamicObject) changeData.getNewValue();
                DynamicObject rowOld = (DynamicObject) changeData.getOldValue();
                String type = getPageCache().get("isCurrencyActive");
                // Clearing a currency only redraws. A new value is checked unless checkAndSave
                // itself caused this change, which it marks with isCurrencyActive.
                if (rowNew == null) {
                    updateEntry(false);
                } else if (type == null) {
                    String oldValue = rowOld == null ? null : rowOld.getString("id");
                    getPageCache().put("f7oldvalue", oldValue);
                    try {
                        checkAndSave(propName);
                    } finally {
                        getPageCache().remove("isCurrencyActive");
                    }
                }
            } else if (ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(),rateColumns).contains(propName)) {
                int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selected"));
                if (selected.length > 0) {
                    DynamicObject row = getModel().getEntryRowEntity(entryentity, selected[0]);
                    getModel().beginInit();
                    getModel().setValue(propName, row.getBigDecimal(propName).setScale(row.getInt("precision"), RoundingMode.HALF_UP),
                            row.getInt("seq") - 1);
                    if (row.getBoolean("mutual")) {// 当前行已互算得到其他行，对已计算的目标金额值进行互算
                        DynamicObject reversionRow = getReversionRow(selected[0], "");
                        if (row.getLong("fromid") == 0L && reversionRow != null) {
                            getModel().setValue(propName, getReciprocal(row.getBigDecimal(propName), row.getInt("precision")), reversionRow.getInt("seq") - 1);
                            updateOnlyOneCell(this.getView().getService(IClientViewProxy.class), entryentity, propName,
                                    getReciprocal(row.getBigDecimal(propName), row.getInt("precision")), reversionRow.getInt("seq") - 1);

                        }
                    }
                    getModel().endInit();
                }
            } else if ("precision".equals(propName)) {
                int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selected"));
                Long modelId = getModelId();
                boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId,"CM009");
                List<String> beginCols = Lists.newArrayList("beginyear","boyaveragerate","boyuserdefinedrate");
                if (selected.length > 0) {
                    DynamicObject row = getModel().getEntryRowEntity(entryentity, selected[0]);
                    int newprecision=(int)e.getChangeSet()[0].getNewValue();
                    getModel().beginInit();
                    setRatePrecision(row, newprecision, isUpdateRate, beginCols);
                    DynamicObject reversionRow = getReversionRow(selected[0], "");
                    if (row.getLong("fromid") == 0L && reversionRow != null) {  //当前行不是由互算生成的
                        getModel().setValue("precision", newprecision, reversionRow.getInt("seq") - 1);
                        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId, rateColumns);
                        for (String property : allRateColumns) {
                            if( !isUpdateRate && beginCols.stream().anyMatch(p -> property.toLowerCase(Locale.ENGLISH).startsWith(p))){
                                continue;
                            }
                            getModel().setValue(property, getReciprocal(row.getBigDecimal(property),newprecision), reversionRow.getInt("seq") - 1);
                        }
                    }
                    getModel().endInit();
                    updateEntry(true);
                }
            } else if ("mutual".equals(propName)) {
                Boolean isMutual =  (boolean)e.getChangeSet()[0].getNewValue();
                int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selected"));
                if (selected.length > 0) {
                    DynamicObject row = getModel().getEntryRowEntity(entryentity, selected[0]);
                    DynamicObject sourceObject = (DynamicObject) row.get("source");
                    DynamicObject targetObject = (DynamicObject) row.get("target");
                    if (sourceObject != null && targetObject != null) {
                        DynamicObject reversionRow = getReversionRow(selected[0], "insertMutual");
                        if (isMutual) {   //A币对B币勾选互算  执行B币对A币勾选互算
                            if (reversionRow == null) {
                                insertRow(selected[0], row, sourceObject, targetObject);
                                // Inserting a row shifts later rows down, so tracked indexes above
                                // the selected one move by one. For example, the set {1, 3} with
                                // row 1 selected becomes {1, 4}.
                                String json = this.getPageCache().get(change_rowId);
                                if (json !=null){
                                    Set<Integer> newIdSet = new HashSet<>();
                                    Set<Integer> idSet = SerializationUtils.fromJsonString(json, Set.class);
                                    idSet.forEach(id -> {
                                        if (id > selected[0]){
                                            newIdSet.add(id = id + 1);
                                        }else{
                                            newIdSet.add(id);
                                        }
                                    });
                                    this.getPageCache().put(change_rowId,SerializationUtils.toJsonString(newIdSet));
                                }
                            } else {
                                getView().showConfirm(ResManager.loadKDString("将目标币对原币的汇率替换为互算得到的汇率，是否继续？", "ExchangeRateMaintainPlugin_43", "fi-bcm-formplugin", new Object[0]),
                                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("mutualcover_confirm", this));
                            }
                        } else {  //取消互算
                            if (reversionRow != null) {
                                getModel().deleteEntryRow(entryentity, reversionRow.getInt("seq") - 1);
                                // After the reverse row is deleted, tracked indexes above the
                                // selected row are moved back by one.
                                String json = this.getPageCache().get(change_rowId);
                                if (json !=null){
                                    Set<Integer> newIdSet = new HashSet<>();
                                    Set<Integer> idSet = SerializationUtils.fromJsonString(json, Set.class);
                                    idSet.forEach(id -> {
                                        if ( id > selected[0]){
                                            newIdSet.add(id = id - 1);
                                        }else{
                                            newIdSet.add(id);
                                        }
                                    });
                                    this.getPageCache().put(change_rowId,SerializationUtils.toJsonString(newIdSet));
                                }
                            }
                            setCellEnable(new String[]{"source", "target"}, true, row.getInt("seq") - 1);
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请先选择原币和目标币。", "ExchangeRateMaintainPlugin_44", "fi-bcm-formplugin",
                                new Object[0]));
                    }
                }
            } else if ("showtype".equals(propName)) {
                String showType = (String) getModel().getValue(SHOWTYPE);
                getPageCache().put(SHOWTYPE, showType);
                this.refreshRateTree();
            }
        } else {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // The flag swallows the second change event caused by restoring the old value.
            if (getPageCache().get("newValueIsNull") != null) {
                getPageCache().remove("newValueIsNull");
                return;
            }
            // A dimension field cannot be cleared: the old value is put back, and the flag marks
            // the change event that this restore fires.
            if (newValue == null && oldValue != null) {
                getPageCache().put("newValueIsNull", "true");
                getModel().setValue(propName, oldValue);
                return;
            }
            // The field name, member entity, new value and old id and number are cached for
            // filterChange, getRealModel and getRealDim, which run now or after the save
            // confirmation.
            getPageCache().put("propName", propName);
            if ("model".equals(propName)) {
                getPageCache().put("isChangeModel", "true");
                getPageCache().put("entityNumber", newValue == null ? null : "bcm_model");
            } else {
                getPageCache().put("entityNumber", newValue == null ? null : getEntityNumber(propName, newValue.getLong("dimension.id")));
            }
            getPageCache().put("newValue", newValue == null ? null : ObjectSerialUtil.toSerializedToDynaObj(newValue));
            if (oldValue != null) {
                getPageCache().put("oldValue_id", oldValue.getString("id"));
                getPageCache().put("oldValue_number", oldValue.getString("number"));
            }
            if (getEntryEntityDataChange()) {
                this.getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？", "ExchangeRateMaintainPlugin_7",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChanged_save_confirm", this));
            } else {
                filterChange();
            }
        }
        // The first change's row index is added to the edited set, which actionSave and
        // writeDetailLog read.
        if (!"model".equals(propName) && !"scenario".equals(propName) && !"year".equals(propName) && !"period".equals(propName)) {
            ChangeData[] changeSet = e.getChangeSet();
            if(changeSet.length > 0){
                ChangeData changeData = changeSet[0];
                int currentRowIndex = changeData.getRowIndex();
                String json;
                Set<Integer> idSet;
                if((json = this.getPageCache().get(change_rowId)) != null){
                    idSet = SerializationUtils.fromJsonString(json, Set.class);
                }else{
                    idSet = new HashSet<>();
                }
                idSet.add(currentRowIndex);
                this.getPageCache().put(change_rowId,SerializationUtils.toJsonString(idSet));
            }
        }
    }

    /**
     * Pushes one cell to the client and then records the current row as the selection.
     */
    private void updateOnlyOneCell(IClientViewProxy proxy, String entryKey, String propertyName, Object val, int i) {
        updateCell(proxy, entryKey, propertyName, val, i);
        getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[]{getModel().getEntryCurrentRowIndex(entryentity)}));
    }

    /**
     * Returns 1 / rate rounded HALF_UP to the precision; for example, 6.5 at precision 4 gives
     * 0.1538. A zero rate gives zero at that scale, so no division by zero happens.
     */
    private BigDecimal getReciprocal(BigDecimal rate, int precision) {
        return rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP)
                : BigDecimal.ONE.divide(rate, precision, RoundingMode.HALF_UP);


    }

    /**
     * Inserts the reciprocal of a row right after it. Source and target are swapped by looking up
     * each number in the process and currency member trees. Each active rate is inverted at the
     * row precision, and fromid points to the origin's id. Everything runs inside
     * beginInit/endInit, so no change events fire, and the new row becomes the selection.
     */
    private void insertRow(int oldrow, DynamicObject row, DynamicObject sourceObject, DynamicObject targetObject) {
        getModel().beginInit();
        Long modelId = getModelId();
        int newrow = getModel().insertEntryRow(entryentity, oldrow + 1);
        DynamicObject rowObj = getModel().getEntryRowEntity(entryentity, newrow);
        rowObj.set("id", GlobalIdUtil.genGlobalLongId());
        rowObj.set("source", BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number",
                new QFilter[]{new QFilter(model, "=", modelId), new QFilter("number", "=", targetObject.getString("number"))}));
        rowObj.set("target", BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number",
                new QFilter[]{new QFilter(model, "=", modelId), new QFilter("number", "=", sourceObject.getString("number"))}));
        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId,rateColumns);
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId,"CM009");
        List<String> beginCols = Lists.newArrayList("beginyear","boyaveragerate","boyuserdefinedrate");
        for (String property : allRateColumns) {
            if( !isUpdateRate && beginCols.stream().anyMatch(s -> property.toLowerCase(Locale.ENGLISH).startsWith(s))){
                continue;
            }
            rowObj.set(property, getReciprocal(row.getBigDecimal(property), row.getInt("precision")));
        }
        rowObj.set("precision", row.getInt("precision"));
        rowObj.set("mutual", true);
        rowObj.set("fromid", row.getLong("id"));
        String scenes =getPageCache().get(SHARESCENE);
        if (StringUtils.isNotEmpty(scenes)) rowObj.set(SHARESCENE, scenes);
        getModel().endInit();
        getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[]{newrow}));
        updateEntry(false);
    }

    /**
     * Deletes the selected rows, walking from the last selected index back. Deleting a user row
     * also deletes its reciprocal. Deleting a reciprocal row unchecks mutual on its origin. Keying
     * the map by index means a row and its pair that are both selected are deleted once.
     */
    private void deleterows() {
        int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selected"));
        Map<Integer, DynamicObject> map = new HashMap<>();
        IntStream.Builder deletes = IntStream.builder();
        for (int i = selected.length - 1; i >= 0; --i) {
            DynamicObject row = getModel().getEntryRowEntity(entryentity, selected[i]);
            if (row != null) {
                DynamicObject reversionRow = this.getReversionRow(selected[i], "deleterows");
                map.put(selected[i], row);
                if (row.getLong("fromid") == 0L) {
                    if (reversionRow != null) {
                        map.put(reversionRow.getInt("seq") - 1, reversionRow);
                    }
                } else {
                    getModel().beginInit();
                    if (reversionRow != null) {
                        this.getModel().setValue("mutual", false, reversionRow.getInt("seq") - 1);
                    }
                    getModel().endInit();
                }
            }
        }
        if (!map.isEmpty()) {
            map.keySet().forEach(deletes::add);
            getModel().deleteEntryRows(entryentity, deletes.build().toArray());
        }
        updateEntry(true);
    }

    /**
     * Removes the reverse user row of the given row and returns the given row's index after the
     * shift, or -1 when there is none. For example, row 3 with its pair at seq 2 (index 1) becomes
     * 2, and with its pair at seq 6 it stays 3.
     */
    private int deleteRelateRow(int rowIndex) {
        DynamicObject row = getReversionRow(rowIndex, "deleteRelateRow");
        if (row == null) {
            return -1;
        }
        getModel().deleteEntryRow(entryentity, row.getInt("seq") - 1);
        return rowIndex < row.getInt("seq") ?
                rowIndex : rowIndex -1;
    }

    /**
     * Builds an unsaved user object that carries only the current user id, which is enough to
     * store as the modifier reference.
     */
    private DynamicObject getUser() {
        RequestContext requestContext = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", requestContext.getUserId());
        return user;
    }

    /**
     * Builds the query for the current or the previous period's rates of the focused plan. Without
     * a model, year or period it returns the fixed filter on "1" and adds no dimension conditions.
     * Share-mode plans query scene 0 in place of the selected scenario.
     */
    private QFilter getFilter(boolean isLastPeriod) {
        QFilter filter = null;
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return new QFilter("1","=",0L);
        }
        filter = new QFilter("model", "=", LongUtil.toLong(modelid));
        String entityId = getPageCache().get(treeNode_CacheId);
        String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        if (StringUtils.isEmpty(yearId)||StringUtils.isEmpty(periodId)) {
            return new QFilter("1","=",0L);
        }
        if(ExchangeRateShareSceneHelper.isInRateShare(entityId,sceneId)){
            filter = filter.and(new QFilter("scene", "=", 0L));
        }else{
            filter = filter.and(new QFilter("scene", "=", LongUtil.toLong(sceneId)));
        }
        String type = PeriodTypeEnum.CURRENT.getIndex();
        if (isLastPeriod) {
            type =  PeriodTypeEnum.PRE.getIndex();
        }
        QFBuilder builder = QCfilterUtils.getFyAndPeriodFilter(modelid, yearId, periodId,type);
        QFilter[] qfs = builder.toArray();
        for (QFilter qf : qfs) {
            filter.and(qf);
        }
        String treenodeid = getPageCache().get(treeNode_CacheId);
        filter = filter.and(new QFilter("entity", "=", LongUtil.toLong(treenodeid)));
        return filter;
    }


    /**
     * Reloads the grid from the database in eseq order inside beginInit/endInit, so the bulk
     * writes fire no change events. Afterwards it redraws, updates the button states and stores
     * the loaded ids and the JSON snapshot that later saves and change checks compare against.
     */
    private DynamicObject[] refreshEntryEntity() {
        getModel().beginInit();
        this.setUserdefinedrateVisible();
        getModel().deleteEntryData(entryentity);
        String scenes=getPageCache().get(SHARESCENE);
        DynamicObject[] sourceRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchColumns + getSearchrateColumns(), new QFilter[]{this.getFilter(false)},"eseq");
        Set<String> ids = new HashSet<>();
        if (sourceRates != null && sourceRates.length > 0) {
            getModel().batchCreateNewEntryRow(entryentity, sourceRates.length);
            List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(),allColumns);
            for (int i = 0; i < sourceRates.length; ++i) {
                DynamicObject object = sourceRates[i];
                DynamicObject rowObj = getModel().getEntryRowEntity(entryentity, i);
                for (String column : allRateColumns) {
                    rowObj.set(column, object.get(column));
                }
                if (StringUtils.isNotEmpty(scenes)) rowObj.set(SHARESCENE, scenes);
                ids.add(object.getString("id"));
            }
        }
        getModel().endInit();
        updateEntry(true);
        updateButtonAndEntryStatus();
        getPageCache().put(source_rate, SerializationUtils.toJsonString(ids));
        getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
        return sourceRates;
    }

    /**
     * A row is skipped when every active rate column is null or zero. One non-zero value is enough
     * to keep it.
     */
    private boolean isSkipRow(DynamicObject row) {
        boolean isSlip = true;
        List<String> allRateColumns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(),rateColumns);
        for (String property : allRateColumns) {
            if (row.get(property) != null && ((BigDecimal) row.get(property)).doubleValue() != 0.0D) {
                return false;
            }

        }
        return isSlip;
    }

    /**
     * Returns an empty string when both currencies are set, otherwise the message with the row's
     * 1-based position.
     */
    private String checkRow(DynamicObject row, int i) {
        return row.get("source") != null && row.get("target") != null ? ""
                : String.format(ResManager.loadKDString("第%d行：原币或目标币为空。", "ExchangeRateMaintainPlugin_45", "fi-bcm-formplugin", new Object[0]), i + 1);
    }

    /**
     * Needs a selected scenario, and write permission on it in the Scenario dimension.
     */
    private boolean hasPerm() {
        DynamicObject sceneDy = (DynamicObject)this.getModel().getValue("scenario");
        return sceneDy != null && PermissionServiceImpl.getInstance(this.getModelId()).isAllWritePerm(MemberReader.getDimensionIdByNum(this.getModelId(), "Scenario"), "bcm_scenemembertree", Collections.singletonList(sceneDy.getLong("id")));
    }

    /**
     * Enables or disables btns based on the selections. infos is doubled so that a window of three
     * wraps around. On init only model, scenario and year are checked. On a change the window
     * skips the changed field: for a scenario change (i = 2) it checks year, period and model. A
     * missing value clears the grid and disables btns.
     */
    private void resetElementStatus(boolean isInit) {
        Object modelDy = getModel().getValue(model);
        Object sceneDy = getModel().getValue(scene);
        Object fyDy = getModel().getValue(year);
        Object periodDy = getModel().getValue(period);
        Object[] infos = new Object[]{modelDy, sceneDy, fyDy, periodDy, modelDy, sceneDy, fyDy, periodDy};
        if (isInit) {
            for (int k = 0; k < 3; k++) {
                if (infos[k] == null) {
                    getView().setEnable(Boolean.valueOf(false), btns);
                }
            }
            return;
        }

        String propName = getPageCache().get("propName");
        String newValueJson = getPageCache().get("newValue");
        DynamicObject newValue = null;
        if (!StringUtils.isEmpty(newValueJson)) {
            newValue = ObjectSerialUtil.deSerializedToDynaObj(getPageCache().get("entityNumber"), getPageCache().get("newValue"));
        }
        if (newValue == null) {
            getModel().beginInit();
            getModel().deleteEntryData(entryentity);
            getModel().endInit();
            getView().setEnable(Boolean.valueOf(false), btns);
            return;
        }
        int i = 0;
        if ("model".equals(propName)) {
            i = 1;
        } else if ("scenario".equals(propName)) {
            i = 2;
        } else if ("year".equals(propName)) {
            i = 3;
        } else if ("period".equals(propName)) {
            i = 4;
        }
        for (int k = i; k < i + 3; k++) {
            if (infos[k] == null) {
                getModel().beginInit();
                getModel().deleteEntryData(entryentity);
                getModel().endInit();
                getView().setEnable(Boolean.valueOf(false), btns);
                return;
            }
        }
        getView().setEnable(Boolean.valueOf(true), btns);

    }

    /**
     * Fills the current period from the previous one. Rates for existing currency pairs are
     * overwritten, except beginning-of-year columns while CM009 is off. Missing pairs are appended
     * with their beginning-of-year columns reset. The merged grid is then saved. Returns the
     * previous period's records, or null when the period is closed.
     */
    private DynamicObject[] copy() {
        ResultBox box = this.checkPeriodIsOpen();
        if(box.isError()){
            this.getView().showTipNotification(box.getMessageText());
            return null;
        }
        this.getModel().beginInit();
        String searchFields=searchColumns + getSearchrateColumns();
        DynamicObject[] sourceRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchFields,
                new QFilter[]{this.getFilter(true)},"eseq");
        DynamicObject[] currentRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchFields,
                new QFilter[]{this.getFilter(false)},"eseq");
        Set<String> ids = new HashSet<>();
        if(checkHasRealData(sourceRates)){
            // Rows are keyed by "sourceId:targetId"; for example, "101:202" matches the same pair
            // in both periods.
            Map<String, DynamicObject> currentRatesMap = new HashMap<>(currentRates.length);
            for (DynamicObject currentRate : currentRates) {
                String key = currentRate.getString("source.id")+":"+currentRate.getString("target.id");
                currentRatesMap.put(key, currentRate);
            }
            List<DynamicObject> addRows = new ArrayList<>();
            Long modelId = getModelId();
            String[] allRateColumnsOlap = ExchangeRateShareSceneHelper.getAllrateColumns(modelId,rateColumns4Olap).toArray(new String[0]);
            boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId,"CM009");
            List<String> beginCols = Lists.newArrayList("beginyear","boyaveragerate","boyuserdefinedrate");
            for (DynamicObject sourceRate : sourceRates) {
                String key = sourceRate.getString("source.id")+":"+sourceRate.getString("target.id");
                DynamicObject dy = currentRatesMap.get(key);
                if(dy!=null){
                    for(String s:allRateColumnsOlap){
                        if(isUpdateRate||!beginCols.stream().anyMatch(p -> s.toLowerCase(Locale.ENGLISH).startsWith(p))){
                            Object value = sourceRate.get(s);
                            if (value != null) {
                                dy.set(s, value);
                            }
                        }
                    }
                }else{
                    ExchangeRateCopyServiceHelper.resetBeginRateCols(getModelId(),sourceRate);
                    addRows.add(sourceRate);
                }
            }
            if(addRows.size()>0){
                getModel().batchCreateNewEntryRow(entryentity,addRows.size());
            }
            int rowNum=0;
            List<String> allRateCopyColumns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId,allColumns);
            // Current rows are written first, in the map's iteration order, followed by the
            // appended rows. Every row is stamped with the current user and time.
            for (DynamicObject object : currentRatesMap.values()) {
                DynamicObject rowObj = getModel().getEntryRowEntity(entryentity,rowNum++);
                for (String column : allRateCopyColumns) {
                    rowObj.set(column, object.get(column));
                }
                rowObj.set("modifier", getUser());
                rowObj.set("modifytime", TimeServiceHelper.now());
                ids.add(rowObj.getString("id"));
            }
            // Each appended row gets a new global id, and any appended row whose fromid pointed to
            // the old id is redirected. For example, origin 10 becomes 900, and its reciprocal's
            // fromid goes from 10 to 900.
            for(int i=0;i<addRows.size();i++){
                DynamicObject object = addRows.get(i);
                Long id = GlobalIdUtil.genGlobalLongId();
                for(DynamicObject addRow:addRows){
                    if(object.getLong("id")==addRow.getLong("fromid")){
                        addRow.set("fromid",id);
                    }
                }
                object.set("id",id);
                DynamicObject rowObj = getModel().getEntryRowEntity(entryentity,rowNum++);
                for (String column : allRateCopyColumns) {
                    rowObj.set(column, object.get(column));
                }
                rowObj.set("modifier", getUser());
                rowObj.set("modifytime", TimeServiceHelper.now());
                ids.add(rowObj.getString("id"));
            }
            // The save runs with isCopy set so its own notice is suppressed. The copy message is
            // shown instead, and the snapshot and ids are updated to the saved grid.
            this.isCopy = true;
            actionSave(false);
            getView().showSuccessNotification(ResManager.loadKDString("复制并保存成功，当前汇率从上一期复制得到。", "ExchangeRateMaintainPlugin_47", "fi-bcm-formplugin", new Object[0]));
            getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
            this.getPageCache().put(source_rate, SerializationUtils.toJsonString(ids));
        }
        getModel().endInit();
        updateEntry(true);
        return sourceRates;
    }

    /**
     * Builds the keys for user-defined rates 1 to 10 and their beginning-of-year variants,
     * lowercase for grid keys or mixed case otherwise.
     */
    private List<String> getUserdefinedrateList(boolean lowcase){
        List<String> result =new ArrayList<>(20);
        String userdefinedrate = lowcase?"userdefinedrate":"UserdefinedRate";
        String bOYUserdefinedRate=lowcase?"boyuserdefinedrate":"BOYUserdefinedRate";
        for(int j=1;j<=10;j++){
            result.add(userdefinedrate+j);
        }
        for(int i=1;i<=10;i++){
            result.add(bOYUserdefinedRate+i);
        }
        return result;
    }

    /**
     * Hides every numbered user-defined column, then shows only the model's configured rate
     * accounts, with each account's name as the column header.
     */
    private void setUserdefinedrateVisible(){
        this.getUserdefinedrateList(true).stream().forEach(item->{
        this.getView().setVisible(false,new String[]{item});});
        DynamicObjectCollection defineDyc = ExchangeRateShareSceneHelper.getAllRateAccount(getModelId());
        if (defineDyc != null && defineDyc.size() > 0) {
            defineDyc.forEach(item -> {
                String realNumber = this.getRealRateNumber(item.getString("number")).toLowerCase(Locale.ENGLISH);
                this.getView().setVisible(true, new String[]{realNumber});
                EntryGrid entryGrid = (EntryGrid)getView().getControl(entryentity);
                entryGrid.setColumnProperty(realNumber, "header", new LocaleString(item.getString("name")));
            });
        }
    }

    /**
     * Returns the model's active rate columns with a leading comma so they can be appended to
     * searchColumns, or an empty string when there are none.
     */
    private String getSearchrateColumns(){
        String result="";
        String[] columns = ExchangeRateShareSceneHelper.getAllrateColumns(getModelId(),rateColumns).toArray(new String[0]);
        if (columns != null && columns.length > 0) {
            result = "," + StringUtils.join(columns, ",");
        }
        return result;
    }

    /**
     * Builds the context for saves and calculations. With isLeave true, the dimension that is
     * changing resolves to its old value. A plan in share mode for the scenario uses scene 0,
     * matching the records getFilter loads.
     */
    private FixedItem getContextFixItem(Boolean isLeave) {
        Long modelId = getRealModel(isLeave);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Pair<Long, String> sceneNode = getRealDim(modelId, scene, isLeave);
        Pair<Long, String> yearNode = getRealDim(modelId, year, isLeave);
        Pair<Long, String> periodNode = getRealDim(modelId, period, isLeave);
        Pair<Long, String> entityNode = getRealDim(modelId, "entity", isLeave);
        //如果当前方案为共享情景方案，把情景也切换为共享情景
        if(ExchangeRateShareSceneHelper.isInRateShare(entityNode.p1.toString(), sceneNode.p1.toString())){
            sceneNode = new Pair<>(0L,sceneNode.p2);
        }
        FixedItem ctx = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(sceneNode.p1, sceneNode.p2), SimpleItem.newOne(yearNode.p1, yearNode.p2), SimpleItem.newOne(periodNode.p1, periodNode.p2), SimpleItem.newOne(entityNode.p1, entityNode.p2));
        return ctx;
    }

    /**
     * Returns the old model id only when leaving a model change with a valid cached old id;
     * otherwise it returns the F7 selection.
     */
    private Long getRealModel(Boolean isLeave) {
        String modelIdstr = UserSelectUtil.getF7SelectId(getView(), "model");
        Long modelId = LongUtil.toLong(modelIdstr);
        if (isLeave && Objects.equals(getPageCache().get("isChangeModel"), "true")) {
            Long oldId = LongUtil.toLong(getPageCache().get("oldValue_id"));
            if (Objects.equals(getPageCache().get("propName"), "model") && LongUtil.isvalidLong(oldId)) {
                modelId = oldId;
            }
        }
        return modelId;
    }

    /**
     * Resolves the id and number of a dimension member. The plan comes from the focused node and
     * other dimensions from the F7. When leaving a change of this same dimension, a valid cached
     * old id is used instead.
     */
    private Pair<Long, String> getRealDim(Long modelId, String dim, Boolean isLeave) {
        Long dimId = 0L;
        String propName = getPageCache().get("propName");
        if (Objects.equals(dim, "entity")) {
            dimId = LongUtil.toLong(getPageCache().get(treeNode_CacheId));
            if (Objects.equals(propName, dim) && isLeave) {
                Long oldId = LongUtil.toLong(getPageCache().get(treeNode_CacheOldId));
                if (LongUtil.isvalidLong(oldId)) {
                    dimId = oldId;
                }
            }
        } else {
            dimId = LongUtil.toLong(UserSelectUtil.getF7SelectId(getView(), dim));
            if (Objects.equals(propName, dim) && isLeave) {
                Long oldId = LongUtil.toLong(getPageCache().get("oldValue_id"));
                if (LongUtil.isvalidLong(oldId)) {
                    dimId = oldId;
                }
            }
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dimId);
        return new Pair<>(node.getId(), node.getNumber());
    }

    /**
     * Searches the cached tree for nodes other than RateEntity whose lowercased name or number
     * contains the text. With no current focus it jumps to the first hit; otherwise it steps by
     * before and shows a tip at either end. The hit is then focused and clicked, its ancestors are
     * expanded, and the focus and text are stored for the next step.
     */
    private void searchNext(String searchText, String foucesId, int before) {
        TreeView treeView = (TreeView) getControl(RATETREE);
        String cachetree = getPageCache().get(CacheTree);
        if (StringUtils.isEmpty(cachetree)) {
            return;
        }
        TreeModel<OrgTreeNode> treeModel = (TreeModel<OrgTreeNode>) ObjectSerialUtil.deSerializedBytes(cachetree);
        if (treeModel == null) {
            return;
        }
        ITreeNode root = treeModel.getRoot();
        List<OrgTreeNode> lists = treeModel.seekAllChildrenIf(root.getId(),
                p -> !"RateEntity".equalsIgnoreCase(p.getNumber()) && (p.getName().toLowerCase(Locale.ENGLISH).contains(searchText)
                        || p.getNumber().toLowerCase(Locale.ENGLISH).contains(searchText)));
        if (lists.size() == 0) {
            this.getPageCache().put("resultlist", null);
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<String> list = lists.stream().map(s -> s.getId()).collect(Collectors.toList());
        getPageCache().put("resultlist", SerializationUtils.serializeToBase64(list));
        String focusnode = "";
        if (StringUtils.isEmpty(foucesId)) {
            focusnode = list.get(0);
            getPageCache().put("focus", "0");
        } else {
            int index = list.indexOf(foucesId);
            // A focus that is no longer among the hits (for example after the tree was rebuilt) is
            // dropped, so the next search starts from the first hit.
            if (index == -1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("foucesId");
                return;
            }
            int newlyindex = index + before;
            if (newlyindex < 0) {
                this.getView().showTipNotification(MessageConstant.getSELECT_FIRST());
                return;
            }
            if (newlyindex > list.size() - 1) {
                this.getView().showTipNotification(MessageConstant.getSELECT_LAST());
                return;
            }
            focusnode = lists.get(newlyindex).getId();
            getPageCache().put("focus", String.valueOf(newlyindex));
        }
        ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
        String parentId = parent == null ? null : parent.getId();
        treeView.focusNode(new TreeNode(parentId, focusnode, ""));
        treeView.treeNodeClick(parentId, focusnode);
        String temp;
        while ((parentId != null)) {
            temp = parentId;
            treeView.expand(temp);
            if(treeModel.searchByNodeId(temp).getParent()==null){
                break;
            }
            parentId =  treeModel.searchByNodeId(temp).getParent().getId();
        }
        getPageCache().put("foucesId", focusnode);
        getPageCache().put("lastsearch", searchText);
    }

    /**
     * A share-mode plan ("2") counts as disabled when the selected scenario is not one of its
     * shared scenarios.
     */
    private Boolean isDisabled() {
        String entityId = getPageCache().get(treeNode_CacheId);
        String sceneId =UserSelectUtil.getF7SelectId(getView(), "scenario");
        if("2".equals(getPageCache().get(CurrentRateShareType)) && !ExchangeRateShareSceneHelper.isInRateShare(entityId,sceneId)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
