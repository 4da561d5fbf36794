/*
 * Runs the report list page: a template tree of the selected model's catalogs and templates, a row
 * of single-member F7 fields built from the model's dimensions, and a report list filtered by
 * both. Shared state lives in the page cache as strings, including the focused node, the flat tree
 * list as JSON, the F7 keys, the dimension-number-to-id map, the model type and ids, the ids of
 * reports under the focused node and the read-only marker of the selected row. Choosing a model
 * caches the model type and ids first, then builds the tree, then the F7s, because the F7 control
 * and selection handlers read the maps that building the F7s writes. Tree clicks, F7 changes and
 * closed dialogs call refrushBillList, and each refresh rebuilds the query in setFilter from the
 * cache. Toolbar items and hyperlinks open modal pages for generating, uploading, deleting,
 * download and status changes, and their close callbacks refresh the list.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.base.DisclosurePageJumpHelper;
import kd.fi.bcm.formplugin.disclosure.util.WordToPdfUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 报告列表页面
 * 显示多个维度，根据不同维度过滤报告列表
 */

public class DmMyReportListPlugin extends AbstractBaseDMListPlugin implements DynamicPage,
        TreeNodeClickListener, HyperLinkClickListener, CreateListColumnsListener {

    protected static final String MODEL = "model";
    protected static final String TREEVIEW = "treeview";
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Page-cache keys; the cache stores strings only, so ids are written as text and collections
     * as JSON, then parsed back on every read.
     */
    private static final String FOCUSNODEID = "focusNodeId";
    private static final String PARENTNODEID = "parentNodeId";
    private static final String TREELIST = "treelist";
    private static final String TEMPLATE = "template";
    private static final String DIMTYPE = "dimtype";
    private static final String DIMF7MAP = "dimf7map";
    private static final String REPORTLIST = "reportList";
    private static final String VISIABLEF7 = "visiableF7";
    private static final String TREENODECLICKFLAG = "treenodeclick";
    private static final String BCMENTITY = "bcmentity";
    private static final String EPMENTITY = "epmentity";
    /**
     * Report field names returned by changeDimNumber2F7Sign as the filter columns for each F7;
     * "year", "period", "budgetperiod" and "version" also match the lower-cased dimension numbers
     * used as F7 keys.
     */
    private static final String BCMFY = "year";
    private static final String EPMPERIOD = "budgetperiod";
    private static final String BCMPERIOD = "period";
    private static final String VERSION = "version";

    /**
     * Dimension numbers queried in initF7 for any model type other than EB; their lower-cased
     * forms become the F7 field keys.
     */
    protected static final Set<String> BCMDIM =new HashSet<>(Arrays.asList(new String[]{"Entity", "Year", "Period"}));

    /**
     * Dimension numbers queried in initF7 when the model type is EB.
     */
    protected static final Set<String> EPMDIM =new HashSet<>(Arrays.asList(new String[]{"Entity", "BudgetPeriod",
            "Version"}));

    //联动f7控件
    protected static final Set<String> F7KEY = new HashSet<>(Arrays.asList(new String[]{"entity", BCMFY, BCMPERIOD, EPMPERIOD, VERSION, "datatype"}));

    private static final Log LOGGER = LogFactory.getLog(DmMyReportListPlugin.class);
    /**
     * Cache key for the selected row's permission value, stored only when it equals "2"; it is
     * passed on when the edit or report page is opened, and removed on list refresh or when
     * another row is picked.
     */
    private static final String REPORTPERM = "reportperm";

    /**
     * Localized caption of the model F7 that initF7 adds ahead of the dimension F7s.
     */
    private String getModelDescription() {
        return ResManager.loadKDString("体系", "DmMyReportListPlugin_11", "fi-bcm-formplugin");
    }

    /**
     * Binds the list to the fidm_report entity and registers this plugin for column creation and
     * filtering, so every list refresh goes through setFilter.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl("billlistap");
        billList.setBillFormId("fidm_report");
        // CreateListColumnsListener
        billList.addCreateListColumnsListener(this);
        // setFilter rebuilds the whole query from the page cache on each refresh, so any change to
        // focus, model or F7 values takes effect only after refresh.
        billList.addSetFilterListener(this::setFilter);
    }

    /**
     * Registers the tree, hyperlink and row-click listeners and resets the tree-click flag to "0".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView templateTree = this.getControl(TREEVIEW);
        // propertyChanged refreshes the list on an F7 change only while this flag is "0".
        this.getPageCache().put(TREENODECLICKFLAG, "0");
        templateTree.addTreeNodeClickListener(this);
        // HyperLinkClickListener
        BillList billList = this.getView().getControl("billlistap");
        billList.setBillFormId("fidm_report");
        billList.addHyperClickListener(this);
        //ListRowClickListener
        billList.addListRowClickListener(this);
    }

    /**
     * tree节点点击事件
     */
    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        // Node ids are stored as strings; setFilter, generation and initPageFocus read FOCUSNODEID
        // back to find the selected catalog or template.
        this.getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
        this.getPageCache().put(PARENTNODEID, evt.getParentNodeId().toString());
        // After a tree click the flag stays "1", and propertyChanged then no longer refreshes the
        // list on F7 value changes.
        this.getPageCache().put(TREENODECLICKFLAG, "1");
        refrushBillList();
    }

    /**
     * 重新加载 单据列表
     */
    protected void refrushBillList() {
        // Clears the selection and the cached row permission before reloading, so the action
        // buttons start enabled and no stale read-only marker is passed to opened pages.
        final BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.setClearSelection(true);
        refreshPermCache();
        billList.refresh();
    }

    /**
     * Drops the read-only marker of the former selection and re-enables every action button listed
     * in controlButtonEnable.
     */
    private void refreshPermCache(){
        this.getPageCache().remove(REPORTPERM);
        controlButtonEnable(Boolean.TRUE);
    }
    /**
     * 设置过滤条件
     */
    @Override
    public void setFilter(final SetFilterEvent e) {

        // Needs both a selected model and a focused tree node; otherwise the else branch adds the
        // always-false condition 1 != 1 so the list shows no rows.
        if(getModel().getValue(MODEL)!=null && this.getPageCache().get(FOCUSNODEID)!=null) {
            Long focusTemplateNodeId = LongUtil.toLong(this.getPageCache().get(FOCUSNODEID)); //当前树节点
            SetMultimap<Long, Long> relationMap = HashMultimap.create(); //父节点id:子节点id
            // The parent-to-child map comes from TREELIST, the flat list cached by initTreeDm, so
            // the tree must be built before the first filtered refresh.
            relationMap.putAll(buildRelationMap());
            //1. 找到当前节点下面的叶子节点。
            Set<Long> leafNodeList = findLeafNodeList(focusTemplateNodeId, relationMap);
            // Example: focusing catalog 10 whose only children are templates 11 and 12 gives {11,
            // 12}; focusing template 11 gives {11}; a catalog with no children is itself a leaf
            // and its own id is used.
            QFilter qFilter = new QFilter("template", "in", leafNodeList);
            // Uses the fidm model id cached as dmmodelid, not the underlying KEY_MODEL_ID used for
            // dimensions.
            Long modelId = LongUtil.toLong(this.getPageCache().get("dmmodelid"));
            qFilter.and(new QFilter("model", "=", modelId));
            // 2. 不含预览报告
            qFilter.and(new QFilter("ispreview", "=", Boolean.FALSE));
            //3.获取这些模板下所有的报告
            DynamicObjectCollection reportCollection = QueryServiceHelper.query("fidm_report", "id",
                    new QFilter[]{qFilter});
            // The ids here cover only template, model and preview conditions; they are cached
            // under REPORTLIST so getPageF7Filter can start from this same report set before
            // adding F7 values.
            Set<Long> reportIdSet = new HashSet<>(reportCollection.size());
            reportIdSet.addAll(reportCollection.stream().map(report -> report.getLong("id")).collect(Collectors.toSet()));
            this.getPageCache().put(REPORTLIST, SerializationUtils.toJsonString(reportIdSet));
            // 4. 获取页面的f7过滤条件
            qFilter.and(getPageF7Filter());
            //5.排除无权限的报告
            Set<Long> noPermId = new HashSet<>(16);
            // Ids the permission helper returns under key "1" for this fidm model and user are
            // excluded from the list.
            noPermId.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_report",
                    LongUtil.toLong(this.getPageCache().get("dmmodelid")), this.getUserId()).get("1"));
            qFilter.and(new QFilter("id", "not in", noPermId));
            e.getQFilters().add(qFilter);
            // Rows are ordered by report name.
            e.setOrderBy("name");
        }else {
            // 过滤所有的项。
            e.getQFilters().add(new QFilter("1","!=",1));
        }
    }

    /**
     * Reads the permission of the first selected row; a value of "2" disables the actions in
     * controlButtonEnable and caches the value, any other value removes it and re-enables them,
     * and an empty selection only re-enables them. With null primary keys the lookup runs with id
     * 0.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        final BillList billList = this.getView().getControl(BILL_LIST_AP);
        if(billList.getSelectedRows().size()>0) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            Long selectNodeId = 0L;
            if (selectNodeIds != null) {
                selectNodeId = LongUtil.toLong(selectNodeIds[0]);
            }
            //只读权限不能操作
            String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_report",
                    selectNodeId, this.getDMModelId(), this.getUserId(), "fidmmodel");
            if(StringUtil.equals("2", perm)){
                this.getPageCache().put(REPORTPERM, perm);
                controlButtonEnable(Boolean.FALSE);
            }else{
                this.getPageCache().remove(REPORTPERM);
                controlButtonEnable(Boolean.TRUE);
            }
        }else{
            controlButtonEnable(Boolean.TRUE);
        }
    }

    /**
     * 设置操作按钮是否可用
     * @param status
     */
    private void controlButtonEnable(Boolean status) {
        // Keys of the toolbar actions switched together; download, generation and edit items are
        // not in this list and stay enabled.
        this.getView().setEnable(status,new String[]{"delete", "btn_submit", "btn_back", "btn_audit", "btn_unaudit", "btn_archiver", "btn_cancelarchiver","btn_upload"});
    }

    /**
     * 清空报告页面上的单选f7
     */
    private void refreshPageF7(){
        // Sets each F7 listed under VISIABLEF7 back to null if it has a value; does nothing before
        // initF7 has cached that list.
        if(!StringUtil.isEmptyString(this.getPageCache().get(VISIABLEF7))) {
            List<String> F7Sign = SerializationUtils.fromJsonString(this.getPageCache().get(VISIABLEF7), List.class);
            for(String f7:F7Sign){
                if(this.getModel().getValue(f7)!=null){
                    this.getModel().setValue(f7,null);
                }
            }
        }
    }

    /**
     * 初始化页面上的单选f7
     */
    private void initF7(final Boolean isInitPage) {
        // Rebuilds the "f7flex" area of the dynamic page. With isInitPage true it adds the model
        // F7 and one single-member F7 per dimension and pushes the page to the view; in every case
        // it recaches VISIABLEF7 and DIMF7MAP. DIMTYPE and KEY_MODEL_ID must be cached before the
        // call.
        Page page = getPage(this.getView());
        if (page == null) {
            page = new Page();
        }

        Area area = page.findAreaBySign("f7flex");
        if (area == null) {
            area = new Area("f7flex");
        }
        // Old elements are removed so a model switch does not keep F7s of the former model's
        // dimensions.
        if (area.getElementListList().size() !=0){
            area.getElementListList().clear();  //清理无用控件
        }

        String modelType = this.getPageCache().get(DIMTYPE);
        String entityName = "";
        // KEY_MODEL_ID holds the underlying model id read from the fidm model's "model.id", which
        // is the id dimensions are filtered by.
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        String dimSelectField = "id,name,number,membermodel";
        QFilter dimFilter = new QFilter("model","=",modelId);
        // EB models read epm_dimension with EPMDIM; every other type reads bcm_dimension with
        // BCMDIM.
        if(DisModelTypeEnum.EB.getType().equals(modelType)){
            entityName = "epm_dimension";
            dimFilter.and(new QFilter("number","in",EPMDIM));
        }else {
            entityName = "bcm_dimension";
            dimFilter.and(new QFilter("number","in",BCMDIM));
        }

        // 添加模型控件
        if(isInitPage) {
            // The model F7 is not written to VISIABLEF7 or DIMF7MAP, so refreshPageF7 never clears
            // it, onGetControl leaves its default control and beforeF7Select skips it.
            BaseEditElement model = new BaseEditElement(getModelDescription(), MODEL, "fidm_model");
            DmSingleF7ServiceHelper.BuildF7StyleList(model);
            area.addElement(model);
        }

        // Ordering by dseq makes the F7 fields follow the dimensions' sequence.
        DynamicObjectCollection dimCollection = QueryServiceHelper.query(entityName,
                dimSelectField,new QFilter[]{dimFilter},"dseq");

        Map<String,Long> dimF7Map = new HashMap<>(dimCollection.size());
        List<String> F7Sign = new ArrayList<>(16);
        for(DynamicObject dim:dimCollection) {

            Long dimId = dim.getLong("id");
            String dimName = dim.getString("name");
            String dimNumber = dim.getString("number");
            String membermodel = dim.getString("membermodel");
            // Example: dimension number "Entity" gives key "entity", used as the F7 control key,
            // the model field name and the lookup key in onGetControl and beforeF7Select.
            dimF7Map.put(dimNumber.toLowerCase(), dimId);
            F7Sign.add(dimNumber.toLowerCase());
            if(isInitPage){
                BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), membermodel);
                DmSingleF7ServiceHelper.BuildF7StyleList(baseEdit);
                area.addElement(baseEdit);
            }
        }

        // Both caches are rewritten even when isInitPage is false.
        this.getPageCache().put(VISIABLEF7,SerializationUtils.toJsonString(F7Sign));
        this.getPageCache().put(DIMF7MAP,SerializationUtils.toJsonString(dimF7Map));

        // The page is stored and pushed only after all elements are added, so the view receives
        // the full set of F7s at once.
        if(isInitPage){
            page.addArea(area);
            setPage(this.getView(), page);
            page.updatePage(this.getView());
        }
    }

    /**
     * 初始化页面上的F7业务信息。
     */
    private void initF7Value(){
        // The "diminfo" custom param, when present, is a JSON map of F7 key to member id used to
        // preset the F7s and tree focus.
        if(getFormCustomParam("diminfo")!=null){
            //获取当前报告单选控件的业务信息
            Map<String,Long> dimMap = SerializationUtils.fromJsonString((String) getFormCustomParam("diminfo"),Map.class);
            initPageFocus(dimMap);
        }
    }


    /**
     * 控件构造
     */
    @Override
    public void onGetControl(final OnGetControlArgs e) {
        // For a key that is both a page element and an entry in DIMF7MAP, replaces the control
        // with a single-member F7 bound to that dimension and the underlying model; DIMTYPE must
        // be a numeric string since it is parsed as the model type argument.
        getBcmControl(e);
        //底层F7 逻辑
        if(getPage(this.getView())!=null) {
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null) {
                // initF7 writes DIMF7MAP before it stores the page, so whenever a page exists this
                // map is present.
                Map<String,Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP),Map.class);
                if(f7DimMap.containsKey(e.getKey())) {
                    Long dimId = f7DimMap.get(e.getKey());
                    String modelType = this.getPageCache().get(DIMTYPE);
                    final BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), this.getModel(),
                            LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")), dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false,
                            Integer.parseInt(modelType));
                    f7.setDisplayProp("name");
                    // Routes member selection through beforeF7Select below, which adds the model,
                    // dimension and permission filters.
                    f7.addBeforeF7SelectListener(this);
                    e.setControl(f7);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        // For every F7 except the model one, limits members to the underlying model and the
        // field's dimension, and adds extra exclusions for year, period and CM models.
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        if(!StringUtil.equals(MODEL,dimKey)) {
            Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
            Long dimId = f7DimMap.get(dimKey);
            Long modelid = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
            QFilter qFilter =new QFilter("model","=",modelid);
            qFilter.and(new QFilter("dimension","=",dimId));
            ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
            List<QFilter> filterList= new ArrayList<>(1);
            filterList.add(qFilter);
            //过滤LastYear、CurrentYear等动态成员
            if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
                filterList.add(new QFilter("number", "!=", "LastYear").and(new QFilter("number", "!=", "CurrentYear")));
            } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
                filterList.add(new QFilter("number", "!=", "LastPeriod").and(new QFilter("number", "!=", "CurrentPeriod")));
            }
            String modeType = this.getPageCache().get(DIMTYPE);
            //当体系为管报时需要对比较维度的权限进行控制
            if (DisModelTypeEnum.CM.getType().equals(modeType)) {
                // For a CM model the dimension row is loaded from the entity chosen by
                // getDimensionType, its membermodel names the member entity, and only ids with
                // read and write permission there can be picked.
                DynamicObject dim  = BusinessDataServiceHelper.loadSingleFromCache(dimId,getDimensionType());
                String oriEntity = dim.getString("membermodel");
                Set<Long> hasPermIds = MemberPermHelper.getReadAndWritePermissionIds(oriEntity, dimId, modelid);
                filterList.add(new QFilter("id", "in", hasPermIds));
            }
            beforeF7SelectEvent.setCustomQFilters(filterList);
        }
    }

    /**
     * A model change recaches type and ids, clears the focus, then rebuilds tree and F7s, clears
     * F7 values and refreshes; a change to a listed F7 refreshes the list only while the
     * tree-click flag is "0".
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String treeNodeClickFlag = this.getPageCache().get(TREENODECLICKFLAG);
        // On a model change the type is recached and the focus is cleared before the tree and F7s
        // are rebuilt, so the new tree starts at its root. The "dmmodelid" and "KEY_MODEL_ID"
        // values are recached from the selected model before initF7 reads them.
        if(MODEL.equals(name)) {
            DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL);
            // If the model field was cleared, the cached dmmodelid is reused, so the page reloads
            // the former model.
            Long modelId = modelObj == null ? LongUtil.toLong(this.getPageCache().get("dmmodelid")) : modelObj.getLong("id");
            // 获取体系类型
            DynamicObject dmmodel = DMDataReader.getModel(modelId);
            String modelType = dmmodel.getString("modeltype");
            this.getPageCache().put(DIMTYPE, modelType);
            this.getPageCache().put("KEY_MODEL_ID", dmmodel.getString("model.id"));
            this.getPageCache().put("dmmodelid", String.valueOf(modelId));
            this.getPageCache().put(FOCUSNODEID, null);
            initTreeDm();
            initF7(true);
            refreshPageF7();
            refrushBillList();
        }else if(!StringUtil.isEmptyString(this.getPageCache().get(VISIABLEF7))){
            // 判断是否属于单选控件而且不是通过点击和修改的节点所致。
            List<String> F7Sign = SerializationUtils.fromJsonString(this.getPageCache().get(VISIABLEF7),List.class);
            // Changes to fields outside VISIABLEF7, such as the model F7 when not handled above,
            // never refresh the list here.
            if(F7Sign.contains(name) && "0".equals(treeNodeClickFlag)) {
                refrushBillList();
            }
        }
    }

    /**
     * 绑定数据后事件。
     */
    @Override
    public void afterBindData(EventObject e) {
    }

    /**
     * 创建一行单据，设值默认值后单据事件。
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The model comes from the user's last selection unless the form was opened with a "model"
        // custom param, which takes precedence.
        Long modelId = this.getUserSelect();
        if (this.getFormCustomParam(MODEL) != null) { //优先使用传入的体系参数
            modelId = LongUtil.toLong(this.getFormCustomParam(MODEL));
        }
        // 初始化维度变化
        if (modelId != null && modelId!=0 ) {
            this.getModel().setValue(MODEL, modelId);
            DynamicObject dmmodel = DMDataReader.getModel(modelId);
            String modelType = dmmodel.getString("modeltype");
            this.getPageCache().put(DIMTYPE,modelType);
            this.getPageCache().put("KEY_MODEL_ID", dmmodel.getString("model.id"));
            this.getPageCache().put("dmmodelid", String.valueOf(modelId));
            //构建树形结构
            initTreeDm();
            initF7(true);
            //进入页面，依据模型设置默认值
            getModel().setValue("model", modelId);
            initF7Value();
            // btn 控制
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"btn_upload"});
        }
    }

    /**
     * 判断是否存在章节
     */
    private boolean checkHaveChapterIds(){
        // Returns true only if the focused node has at least one fidm_chapter row; with a focused
        // node and no chapters it shows a tip, and with no focused node it returns false without a
        // tip.
        Long selectedId = LongUtil.toLong(this.getPageCache().get(FOCUSNODEID));
        if(selectedId!=null){
            if(QueryServiceHelper.exists("fidm_chapter", new QFilter(TEMPLATE, "=", selectedId).toArray())){
                return true;
            }
            this.getView().showTipNotification(ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。", "DiscTemplateListPlugin_20", "fi-bcm-formplugin"));
        }
        return false;
    }
    /**
     * 初始化目录树形结构
     */
    private void initTreeDm() {
        // Builds the template tree: permitted catalogs of the model and app become nodes, each
        // catalog's templates become its children, and the flat list is cached as TREELIST for
        // setFilter, generation and focus lookup.
        String headid = "";
        String headName = "";
        String nodeid = this.getPageCache().get(FOCUSNODEID);

        // A "templateId" custom param sets the focus once and is then cleared, so later rebuilds
        // keep the focus from the page cache instead.
        if (this.getFormCustomParam("templateId") != null) {
            nodeid = this.getFormCustomParam("templateId").toString();
            this.getPageCache().put(FOCUSNODEID,nodeid);
            this.getView().getFormShowParameter().setCustomParam("templateId",null);
        }

        // With no model selected, modelId stays 0 and is used as-is in the catalog and template
        // filters.
        Long modelId = 0L;
        if(getModel().getValue(MODEL)!=null) {
            modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        }

        TreeNode templatecatalog = new TreeNode();
        String templatecatalogSelectField = "id,name,number,parent,catalogtype";
        QFBuilder templatecatalogQFBuilder = new QFBuilder();

        String templateSelectField = "id,name,number,templatecatalog";
        QFBuilder templateQFBuilder = new QFBuilder();
        templateQFBuilder.add(new QFilter(MODEL,"=",modelId));
        templatecatalogQFBuilder.add(new QFilter(MODEL,"=",modelId));
        templatecatalogQFBuilder.add(DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(this.getBizAppId()));
        addPermClassFilter(templatecatalogQFBuilder, templateQFBuilder);
        String orderBys = "sequence";

        // Catalogs are ordered by sequence; templates are not ordered and keep the query's order
        // within each catalog.
        DynamicObjectCollection templateCataLogList = QueryServiceHelper.query(this.getClass().getName(), "fidm_tmplcatalog",
                templatecatalogSelectField, templatecatalogQFBuilder.toArray(), orderBys);
        DynamicObjectCollection templateList = QueryServiceHelper.query("fidm_template", templateSelectField,
                templateQFBuilder.toArray());

        // Groups the template rows by their catalog id so each catalog's templates can be appended
        // right after it.
        Map<Long, List<Map<String, String>>> templateMap = new HashMap<>(templateList.size());
        if (templateList != null && templateList.size() != 0) {
            for (DynamicObject template : templateList) {
                Long templatecatalogId = template.getLong("templatecatalog");
                Map<String, String> templateInfo = new HashMap<>(3);//模板只有三个属性，id，name，number
                templateInfo.put("id", template.getString("id"));
                templateInfo.put("name", template.getString("name"));
                templateInfo.put("number", template.getString("number"));

                if (templateMap.get(templatecatalogId) == null) {
                    List<Map<String, String>> newTemplate = new ArrayList<>();
                    newTemplate.add(templateInfo);
                    templateMap.put(templatecatalogId, newTemplate);
                } else {
                    List<Map<String, String>> oldTemplate = templateMap.get(templatecatalogId);
                    oldTemplate.add(templateInfo);
                }
            }
        }

        List<Map<String,String>> treeList = new ArrayList<>(16);

        if (templateCataLogList != null && templateCataLogList.size() != 0) {
            for (DynamicObject templateCataLog : templateCataLogList) {
                final Map<String, String> memberMap = new HashMap<>(16); //节点map，包含id,number,name,parentid,type
                memberMap.put("id", templateCataLog.get("id").toString());
                memberMap.put("number", (String) templateCataLog.get("number"));
                memberMap.put("name", (String) templateCataLog.get("name"));
                memberMap.put("parentid", templateCataLog.get("parent").toString());
                memberMap.put("type", "catalog");
                // 目录和模板都存放到一个列表中
                treeList.add(memberMap);

                // A catalog whose parent is "0" becomes the root; if several match, the last in
                // sequence order wins, and if none match the root id stays unset and the tree is
                // left empty below.
                if ("0".equals(templateCataLog.get("parent").toString())) {
                    headid = templateCataLog.get("id").toString();
                    headName = templateCataLog.get("name").toString();
                    templatecatalog.setId(headid);
                    this.getPageCache().put("headnodeid", headid);
                }
                // Template entries get the catalog id as parentid and type "template", which
                // checkTemplate later relies on to allow generation.
                if (templateMap.get(templateCataLog.getLong("id")) != null) {
                    List<Map<String, String>> templateInfoList = templateMap.get(templateCataLog.getLong("id"));
                    for (Map<String, String> templateInfo : templateInfoList) {
                        Map<String, String> templateMemberMap = new HashMap<>(16); //节点map，包含id,number,name,parentid,type
                        templateMemberMap.put("id", templateInfo.get("id"));
                        templateMemberMap.put("name", templateInfo.get("name"));
                        templateMemberMap.put("number", templateInfo.get("number"));
                        templateMemberMap.put("parentid", templateCataLog.getString("id"));
                        templateMemberMap.put("type", TEMPLATE);
                        treeList.add(templateMemberMap);
                    }
                }
            }
        }
        // The root node gets a folder icon, an empty parent id and the root catalog's name as its
        // label.
        templatecatalog.setIcon("kdfont kdfont-wenjianjia");
        templatecatalog.setParentid("");
        templatecatalog.setText(headName);
        // 模板树
        this.getPageCache().put(TREELIST,SerializationUtils.toJsonString(treeList));
        // BCMTreeUtils receives the root, the flat list and the root id, and the whole tree is
        // then expanded before it is shown.
        BCMTreeUtils.setEntryNodeDm(templatecatalog, treeList, headid);

        BCMTreeUtils.spreadAllNode(templatecatalog);
        final TreeView tree = this.getControl(TREEVIEW);
        // Old nodes are removed before the new root is added, so switching models does not mix
        // trees.
        tree.deleteAllNodes();

        // Without a root the focus is removed, which makes setFilter return no rows.
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            this.getPageCache().remove(FOCUSNODEID);
            return;
        }
        tree.addNode(templatecatalog);

        // If the former focus is not in the rebuilt tree, for example after a model switch cleared
        // it, the root is focused instead.
        TreeNode fo = findFocusNodeById(nodeid, templatecatalog);
        if (fo == null) {
            fo = templatecatalog;
            this.getPageCache().put(FOCUSNODEID, fo.getId());
        }
        tree.focusNode(fo);
        // Both focus and parent ids are recached from the node actually focused.
        this.getPageCache().put(FOCUSNODEID, fo.getId());
        this.getPageCache().put(PARENTNODEID, fo.getParentid());
    }

    /**
     * Adds "not in" filters built from the ids the permission helper returns under key "1" for
     * catalogs and for templates, using getDMModelId rather than the model field.
     */
    private void addPermClassFilter(QFBuilder templatecatalogQFBuilder, QFBuilder templateQFBuilder) {
        List<Long> noPermCatalogId = new ArrayList<>();   //无权限的模板目录id
        noPermCatalogId.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_tmplcatalog",
                this.getDMModelId(), this.getUserId()).get("1"));
        templatecatalogQFBuilder.add(new QFilter("id", "not in", noPermCatalogId));
        List<Long> noPermTemplateId = new ArrayList<>();  //无权限的模板id
        noPermTemplateId.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_template",
                this.getDMModelId(), this.getUserId()).get("1"));
        templateQFBuilder.add(new QFilter("id", "not in", noPermTemplateId));
    }

    /**
     * Depth-first search from the given node; returns the first node whose id matches, or null
     * when the id is empty, the tree is null or no node matches.
     */
    private TreeNode findFocusNodeById(final String id, final TreeNode tree) {
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        }
        if (id.equals(tree.getId())) {
            return tree;
        }
        if (tree.getChildren() != null) {
            for (int i = 0; i < tree.getChildren().size(); i++) {
                final TreeNode tn = tree.getChildren().get(i);
                final TreeNode fc = findFocusNodeById(id, tn);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
    }


    /**
     * 单据列表生成列
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // Hides the param and paramnumber columns and inserts four dimension columns right after
        // attachmentflag. Example: attachmentflag at index 3 puts the new columns at 4, 5, 6 and
        // 7; without attachmentflag index stays 0 and they go in at 1 to 4. DIMTYPE must be cached
        // before columns are created.
        String modelType = this.getPageCache().get(DIMTYPE);
        List<IListColumn> colnumlist = args.getListColumns();
        int index = 0;
        for (IListColumn column : colnumlist) {
            if("attachmentflag".equals(column.getListFieldKey())){
                index = colnumlist.indexOf(column);
            }
            if("param".equals(column.getListFieldKey())){
                column.setVisible(0);
            }
            else if("paramnumber".equals(column.getListFieldKey())){
                column.setVisible(0);
            }
        }
        if(DisModelTypeEnum.EB.getType().equals(modelType)){
            ListColumn datatype = createListColumn("datatype.name",
                    ResManager.loadKDString("数据类型", "DmMyReportListPlugin_17", "fi-bcm-formplugin"), index + 1);
            // Each insert shifts later columns right, so inserting at index + 1, + 2, + 3 and + 4
            // keeps the four new columns in this order.
            colnumlist.add(index + 1, datatype);
            ListColumn entity = createListColumn("epmentity.name",
                    ResManager.loadKDString("组织", "DmMyReportListPlugin_14", "fi-bcm-formplugin"), index + 2);
            colnumlist.add(index + 2, entity);
            ListColumn version = createListColumn("budgetperiod.name",
                    ResManager.loadKDString("预算期间", "DmMyReportListPlugin_18", "fi-bcm-formplugin"), index + 3);
            colnumlist.add(index + 3, version);
            ListColumn budgetperiod = createListColumn("version.name",
                    ResManager.loadKDString("版本", "DmMyReportListPlugin_19", "fi-bcm-formplugin"), index + 4);
            colnumlist.add(index + 4, budgetperiod);
        }else {
            ListColumn scenario = createListColumn("scenario.name",
                    ResManager.loadKDString("情景", "DmMyReportListPlugin_13", "fi-bcm-formplugin"), index + 1);
            colnumlist.add(index + 1, scenario);
            ListColumn entity = createListColumn("bcmentity.name",
                    ResManager.loadKDString("组织", "DmMyReportListPlugin_14", "fi-bcm-formplugin"), index + 2);
            colnumlist.add(index + 2, entity);
            ListColumn year = createListColumn("year.name",
                    ResManager.loadKDString("财年", "DmMyReportListPlugin_15", "fi-bcm-formplugin"), index + 3);
            colnumlist.add(index + 3, year);
            ListColumn period = createListColumn("period.name",
                    ResManager.loadKDString("期间", "DmMyReportListPlugin_16", "fi-bcm-formplugin"), index + 4);
            colnumlist.add(index + 4, period);
        }
    }

    /**
     * 创建具体的列
     */
    private ListColumn createListColumn(String key, String caption, int colIndex) {
        // Each added column can be sorted and filtered, is 8% wide, and uses the same dotted key
        // as its key, list field key and field name.
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setColumnOrderAndFilter(true);
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        return col;
    }

    /**
     * 操作栏
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Every action needs a selected model, otherwise a tip asks for one; row actions use only
        // the first selected row, and generation needs a focused tree node found in TREELIST.
        super.itemClick(evt);
        String opKey = evt.getItemKey();
        BillList control = (BillList) this.getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection =  control.getSelectedRows();
        Long modelId = 0L;
        if(getModel().getValue(MODEL)!=null) {
            modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        }
        if(modelId!=null && !modelId.equals(0L)) {
            Long focusNodeId = LongUtil.toLong(this.getPageCache().get(FOCUSNODEID));
            switch (opKey) {
                case "report_cat":// 打开编辑页
                    if (selectedRowCollection.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                                "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
                        return;
                    }
                    // Passes the cached read-only marker, null unless the selected row's
                    // permission was "2", to the opened page.
                    DisclosurePageJumpHelper.openEditPage(this.getView(), LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue()),
                            modelId,this.getPageCache().get(REPORTPERM));
                    break;
                case "report_edit":
                    if (selectedRowCollection.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                                "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
                        return;
                    }
                    DisclosurePageJumpHelper
                            .openReportPage(this.getView(), LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue()), modelId,this.getPageCache().get(REPORTPERM));
                    break;
                // Refresh rebuilds the tree first so setFilter uses the current TREELIST, then
                // clears F7 values, then reloads the list.
                case "baritemap_refresh":
                    initTreeDm();
                    this.refreshPageF7();
                    refrushBillList();
                    break;
                case "btn_upload":
                    openUpload();
                    break;
                case "delete":
                    deleteReport();
                    break;
                case "generatereport":
                    // Finds the focused node in the flat tree list; checkTemplate then decides
                    // whether it is a usable template. No message appears if the id is not in the
                    // list.
                    if (LongUtil.isvalidLong(focusNodeId) && this.getPageCache().get(TREELIST) != null) {
                        List<Map<String, String>> treeList = SerializationUtils.fromJsonString(this.getPageCache().get(TREELIST), List.class);
                        for (Map<String, String> tree : treeList) {
                            if (focusNodeId.toString().equals(tree.get("id"))) {
                                checkTemplate(tree, focusNodeId,"generate");
                                break;
                            }
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一个模板。", "DmMyReportListPlugin_12", "fi-bcm-formplugin"));
                        break;
                    }
                    break;
                case "batchgeneratereport":
                    // Same checks as single generation, but the generate page is opened in
                    // "batchgenerate" mode.
                    if (LongUtil.isvalidLong(focusNodeId) && this.getPageCache().get(TREELIST) != null) {
                        List<Map<String, String>> treeListMap = SerializationUtils.fromJsonString(this.getPageCache().get(TREELIST), List.class);
                        for (Map<String, String> tree : treeListMap) {
                            if (focusNodeId.toString().equals(tree.get("id"))) {
                                checkTemplate(tree, focusNodeId,"batchgenerate");
                                break;
                            }
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一个模板。", "DmMyReportListPlugin_12", "fi-bcm-formplugin"));
                        break;
                    }
                    break;
                // All six status actions share one confirmation flow that differs only by message
                // and callback suffix.
                case "btn_back":
                case "btn_submit":
                case "btn_audit":
                case "btn_unaudit":
                case "btn_archiver":
                case "btn_cancelarchiver":
                    updateReportStatus(opKey);
                    break;
                case "btn_downloadword":
                case "btn_downloadpdf":
                    if (selectedRowCollection.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                                "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
                        return;
                    }
                    String errInfo = ResManager.loadKDString("打印报告失败。", "DmMyReportListPlugin_24", "fi-bcm-formplugin");
                    // Only the first selected row is downloaded, even when several rows are
                    // selected.
                    List<Object> reports= selectedRowCollection.stream().map(row->row.getPrimaryKeyValue()).collect(Collectors.toList());
                    List<Long> ids = new ArrayList<>(reports.size());
                    for (Object report:reports){
                        ids.add((Long) report);
                    }
                    Long reportId = (Long) reports.get(0);
                    // The document is regenerated from the report's chapters before its docurl is
                    // read, so the download reflects the current chapters.
                    DmReportGenerateHelper.generateReportByChapter(reportId);
                    DynamicObjectCollection docs = QueryServiceHelper.query("fidm_report", "docurl,template.id,name",
                            new QFilter("id", "=", reportId).toArray());
                    if(docs.size() == 0){
                        this.getView().showErrorNotification(errInfo);
                        break;
                    }
                    // The PDF path is derived from the Word docurl and report name, turned into a
                    // full attachment URL, and sent to the client as a "download" action.
                    if(opKey.equals("btn_downloadpdf")){
                        String pdfUrl = WordToPdfUtils.getPdfUrl(docs.get(0).getString("docurl"),docs.get(0).getString("name"));
                        pdfUrl = UrlService.getAttachmentFullUrl(pdfUrl);
                        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                        proxy.addAction("download", pdfUrl);
                    }else {
                        String docUrl = UrlService.getAttachmentFullUrl(docs.get(0).getString("docurl"));
                        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                        proxy.addAction("download", docUrl);
                    }
                    break;
                default:
                    break;
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin"));
        }
    }

    /**
     *检查选中的模板，并调用生成或者批量生成
     */
    private void checkTemplate(Map<String, String> tree,Long focusNodeId,String operateMode) {
        // Checks run in order: the node must be a template, the template must still exist, the
        // focused node must have chapters, and the template status must be true; only then is the
        // generate page opened.
        if (TEMPLATE.equals(tree.get("type"))) {
            DynamicObject tmpl = BusinessDataServiceHelper.loadSingleFromCache(focusNodeId,"fidm_template", "status");
            if(tmpl == null){
                this.getView().showTipNotification(ResManager.loadKDString("该模板已不存在。",
                        "DmMyReportListPlugin_23", "fi-bcm-formplugin"));
                return;
            }
            if(!checkHaveChapterIds()){
                return;
            }
            if(tmpl.getBoolean("status")){
                openGeneratePage(focusNodeId, this.getDMModelId(), operateMode);
            }
            else {
                this.getView().showTipNotification((ResManager.loadKDString("该模板已禁用，请先启用。",
                        "DmMyReportListPlugin_22", "fi-bcm-formplugin")));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个模板。",
                    "DmMyReportListPlugin_12", "fi-bcm-formplugin"));
        }
    }

    // 报告状态变更
    private void updateReportStatus(String opKey) {
        // Needs exactly one selected row. Each action appends a letter to the callback id, which
        // closedCallBack splits out. Example: btn_audit gives "updateReportStatuscallBackId_C",
        // and split("_")[1] yields "C".
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection =  billList.getSelectedRows();
        if(selectedRowCollection != null && selectedRowCollection.size() == 1){
            ListSelectedRow selectedRow = selectedRowCollection.get(0);
            StringBuilder info = new StringBuilder(16);
            StringBuilder callBackId = new StringBuilder("updateReportStatuscallBackId_");
            if ("btn_submit".equals(opKey)) {
                info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行提交，是否继续？", "DmMyReportListPlugin_2", "fi-bcm-formplugin"),
                        selectedRow.getName()));
                callBackId.append("A");
            } else if ("btn_back".equals(opKey)) {
                info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行打回，是否继续？", "DmMyReportListPlugin_3", "fi-bcm-formplugin"),
                        selectedRow.getName()));
                callBackId.append("B");
            } else if ("btn_audit".equals(opKey)) {
                info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行审核，是否继续？", "DmMyReportListPlugin_4", "fi-bcm-formplugin"),
                        selectedRow.getName()));
                callBackId.append("C");
            } else if ("btn_unaudit".equals(opKey)) {
                info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行反审核，是否继续？", "DmMyReportListPlugin_5", "fi-bcm-formplugin"),
                        selectedRow.getName()));
                callBackId.append("D");
            } else if ("btn_archiver".equals(opKey)) {
                info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行归档，是否继续？", "DmMyReportListPlugin_6", "fi-bcm-formplugin"),
                        selectedRow.getName()));
                callBackId.append("E");
            } else if ("btn_cancelarchiver".equals(opKey)) {
                info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行反归档，是否继续？", "DmMyReportListPlugin_7", "fi-bcm-formplugin"),
                        selectedRow.getName()));
                callBackId.append("F");
            }
            // 打开流程操作确认页面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The modal confirmation page shows the built message and returns data that
            // closedCallBack reads for its "remark" entry.
            formShowParameter.setFormId("fidm_flowcommitpage");
            formShowParameter.setCustomParam("info", info.toString());
            formShowParameter.setCaption(ResManager.loadKDString("操作确认", "DmMyReportListPlugin_20", "fi-bcm-formplugin"));
            formShowParameter.setCloseCallBack(new CloseCallBack(DmMyReportListPlugin.this, callBackId.toString()));
            this.getView().showForm(formShowParameter);
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
        }
    }


    /**
     * 删除
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // On "deleteReport" with Yes, deletes in one transaction the first selected report's
        // chapters, its fidm_report_dim rows, the report row and its permission records for this
        // fidm model; any exception marks the transaction for rollback and is logged.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("deleteReport".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 如果是点击了确定按钮
                try (TXHandle tx = TX.required()) {
                    try {
                        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                        ListSelectedRowCollection selectedRowCollection =  billList.getSelectedRows();
                        // deleteReport already required at least one selected row before asking,
                        // so the first row is read directly here.
                        Long selectRow = LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue());
                        //删除报告章节
                        ReportChapterHelper.delChapterModule(selectRow);
                        // 删除报告维度
                        QFilter reportDimFilter = new QFilter("report", "=",selectRow);
                        DeleteServiceHelper.delete("fidm_report_dim", new QFilter[]{reportDimFilter});

                        // 删除报告主表
                        QFilter reportFilter = new QFilter("id", "=",selectRow);
                        DeleteServiceHelper.delete("fidm_report", new QFilter[]{reportFilter});

                        //删除报告的权限记录
                        QFilter permFilter = new QFilter("entityid","=",selectRow);
                        permFilter.and("fidmmodel","=",this.getDMModelId());
                        DeleteServiceHelper.delete("bcm_permclass_entity",new QFilter[]{permFilter});

                        // The list is refreshed inside the transaction block, before it closes.
                        this.refrushBillList();
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DmMyReportListPlugin_10", "fi-bcm-formplugin"));
                    } catch (Exception e) {
                        // 回滚事务
                        tx.markRollback();
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles three callbacks: upload and flow-log pages refresh the list, status pages apply
        // the chosen flow step, and the generate page clears F7s, refreshes and re-applies the
        // returned F7 values.
        super.closedCallBack(evt);
        if ("close_upload_page".equals(evt.getActionId())) {
            refrushBillList();
        } else if(evt.getActionId().startsWith("updateReportStatuscallBackId_")){
            if (evt.getReturnData() != null && evt.getReturnData() instanceof Map) {
                Map<String,String> returnData = (Map) evt.getReturnData();
                String remark = returnData.get("remark");
                // The part after the first "_" is the letter A to F chosen in updateReportStatus.
                String opType = evt.getActionId().split("_")[1];
                BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                ListSelectedRowCollection selectedRowCollection =  billList.getSelectedRows();
                // Uses the first selected row, the one updateReportStatus checked was the only
                // selection when the dialog opened.
                Long selectId = LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue());
                Boolean isSucess = Boolean.TRUE;
                try {
                    ReportFlowStatusHelper.updateFlowStatus(selectId,opType,remark);
                } catch (KDBizException e) {
                    isSucess = Boolean.FALSE;
                    this.getView().showMessage(e.getMessage());
                }
                if(isSucess){
                    this.getView().showSuccessNotification(ResManager.loadKDString("流程操作成功。", "ReportEditPlgin_6", "fi-bcm-formplugin"));
                }
                this.refrushBillList();
            }
        } else if("close_generate_page".equals(evt.getActionId())){
            //刷新页面F7
            refreshPageF7();
            this.refrushBillList();
            //获取报告生成页面返回的业务信息
            Map<String, String> returnData = (Map) evt.getReturnData();
            if (returnData != null) {
                Map<String,Long> f7Info= SerializationUtils.fromJsonString(returnData.get("f7Info"),Map.class);
                initPageFocus(f7Info);
            }
        }
    }

    /**
     *
     * @param f7Info 选中控件
     * 设置控件
     */
    private void initPageFocus(Map<String,Long> f7Info){
        // Focuses the tree node rebuilt from TREELIST for FOCUSNODEID, then sets only the entries
        // whose keys are in F7KEY. Example: {"entity": 5, "model": 1} sets only the entity F7.
        TreeView templateTree = this.getControl(TREEVIEW);
        TreeNode focusNode = findFocusTreeNode();
        templateTree.focusNode(focusNode);
        for (Map.Entry<String,Long> f7 : f7Info.entrySet()){
            if(F7KEY.contains(f7.getKey())){
                getModel().setValue(f7.getKey(),f7.getValue());
            }
        }
    }

    private TreeNode findFocusTreeNode(){
        // Builds a detached TreeNode with parentid, id and name from the cached list; returns null
        // if no entry matches. FOCUSNODEID must be cached, since its value is turned back into a
        // string for the comparison.
        Long focusTemplateId = LongUtil.toLong(this.getPageCache().get(FOCUSNODEID));   //获取当前树节点id
        List<Map<String,String>> treeList = SerializationUtils.fromJsonString(this.getPageCache().get(TREELIST),List.class);
        for(Map<String,String> m:treeList){
            if(focusTemplateId.toString().equals(m.get("id"))){
                TreeNode node = new TreeNode(m.get("parentid"),m.get("id"),m.get("name"));
                return node;
            }
        }
        return null;
    }

    /**
     * 链接点击事件
     * @param
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's default handling of attachmentflag links; hyperLinkClick opens the
        // upload page for them instead.
        super.billListHyperLinkClick(args);
        if ("attachmentflag".equals(args.getFieldName())) {
            args.setCancel(true);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Acts on the focused row: attachmentflag opens the upload page, status and isarchived
        // open that field's change log, and name opens the report page with the cached read-only
        // marker.
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        if("attachmentflag".equals(hyperLinkClickEvent.getFieldName())){
            openUploadPage(pkId.toString());
        }else if("status".equals(hyperLinkClickEvent.getFieldName()) || "isarchived".equals(hyperLinkClickEvent.getFieldName())){
            openFlowListPage(pkId.toString(),hyperLinkClickEvent.getFieldName());
        }else if("name".equals(hyperLinkClickEvent.getFieldName())){
            DisclosurePageJumpHelper.openReportPage(this.getView(), LongUtil.toLong(pkId.toString()),
                    this.getDMModelId(),this.getPageCache().get(REPORTPERM));
        }
    }

    /**
     * 打开流程日志页面
     */
    private void openFlowListPage(String entitykey,String fieldkey){
        // Lists log rows of this fidm model for the report id and clicked field, ordered by
        // dealtime; it reuses the "close_upload_page" callback so the list refreshes on close.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_fieldchangelog_list");
        // 明细信息列表
        QFilter qf =new QFilter("model", "=",this.getDMModelId());
        qf.and(new QFilter("entitykey","=",LongUtil.toLong(entitykey)));
        qf.and(new QFilter("dealfieldkey","=",fieldkey));
        ListFilterParameter filterParameter =formShowParameter.getListFilterParameter();
        filterParameter.setFilter(qf);
        filterParameter.setOrderBy("dealtime");
        formShowParameter.setCaption(ResManager.loadKDString("操作记录", "DmMyReportListPlugin_21", "fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(DmMyReportListPlugin.this, "close_upload_page"));
        this.getView().showForm(formShowParameter);
    }
    /**
     * 打开上传报告对话框
     */
    private void openUpload() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection =  billList.getSelectedRows();
        // Upload needs exactly one selected row; zero or several show the same tip.
        if(selectedRowCollection != null && selectedRowCollection.size() == 1){
            Long selectRow = LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue());
            openUploadPage(selectRow.toString());
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
        }
    }
    private void openUploadPage(String reportId){
        // Opens the modal upload page for the report id; closing it refreshes the list through
        // "close_upload_page".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_report_upload");
        formShowParameter.setCustomParam("pkId", reportId);
        formShowParameter.setCloseCallBack(new CloseCallBack(DmMyReportListPlugin.this, "close_upload_page"));
        this.getView().showForm(formShowParameter);
    }

    //删除报告
    private void deleteReport() {
        // Checks only the first selected row; the report must have status "1", the only one this
        // code lets be deleted, before the Yes/No confirm whose "deleteReport" id confirmCallBack
        // handles.
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection =  billList.getSelectedRows();
        if(selectedRowCollection == null || selectedRowCollection.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
            return ;
        }
        Long reportId = LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue());
        if(reportId !=null && reportId>0){
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId,"fidm_report");
            if(!"1".equals(report.getString("status"))){
                this.getView().showTipNotification(ResManager.loadKDString("只能删除状态为未提交的报告。",
                        "DmMyReportListPlugin_9", "fi-bcm-formplugin"));
                return;
            }
            String info = ResManager.loadKDString("是否删除?", "DmMyReportListPlugin_8", "fi-bcm-formplugin");
            this.getView().showConfirm(info, MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteReport", this));
        }
    }

    /**
     * 打开生成报告页面的操作
     *
     * @param templateId
     */
    private void openGeneratePage(Long templateId, Long modelId, String type) {
        // Passes the template id, fidm model id, mode ("generate" or "batchgenerate") and this
        // class's name; closing returns to closedCallBack as "close_generate_page".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_report_generate");
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("type", type);
        formShowParameter.setCustomParam("classname", DmMyReportListPlugin.class.getName());
        formShowParameter.setCloseCallBack(new CloseCallBack(DmMyReportListPlugin.this, "close_generate_page"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 单选控件标识转换为报告上的维度字段
     */
    private String changeDimNumber2F7Sign(String dimNumber,String modeltype){
        // Maps an F7 key to the report field it filters. Example: for EB, "entity" gives
        // "epmentity"; for any other type, "year" gives "year". Keys not listed, such as
        // "datatype", give "".
        String result = "";
        if(DisModelTypeEnum.EB.getType().equals(modeltype)){
            switch (dimNumber){
                case "entity":
                    result = EPMENTITY;
                    break;
                case "budgetperiod":
                    result = EPMPERIOD;
                    break;
                case "version":
                    result = VERSION;
                    break;
                default:break;
            }
        }else {
            switch (dimNumber){
                case "entity":
                    result = BCMENTITY;
                    break;
                case "year":
                    result = BCMFY;
                    break;
                case "period":
                    result = BCMPERIOD;
                    break;
                default:break;
            }
        }
        return result;
    }

    /**
     * Recursively collects leaf ids below the node; a node with no children in the map is returned
     * as its own leaf. Example: 10 → {11, 12} and 12 → {13} gives {11, 13}.
     */
    private Set<Long> findLeafNodeList(final Long focusNodeId, final SetMultimap<Long, Long> relationMap) {
        Set<Long> leafNodeId = new HashSet<>(16);
        if (relationMap.get(focusNodeId) == null || relationMap.get(focusNodeId).size() == 0) {
            leafNodeId.add(focusNodeId);
        } else {
            Set<Long> childNodeList = relationMap.get(focusNodeId); // 子节点。
            for (Long childNode : childNodeList) {
                leafNodeId.addAll(findLeafNodeList(childNode, relationMap));
            }
        }
        return leafNodeId;

    }

    /**
     * Builds a parent-to-child multimap from TREELIST, keyed by each entry's parentid, covering
     * both catalog-to-catalog and catalog-to-template links.
     */
    private SetMultimap<Long, Long> buildRelationMap() {
        SetMultimap<Long, Long> relationMap = HashMultimap.create(); //树形关系
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache()
                .get(TREELIST), List.class);
        for (Map<String, String> tree : treeList) {
            Long parent = LongUtil.toLong(tree.get("parentid"));
            relationMap.put(parent, LongUtil.toLong(tree.get("id")));
        }
        return relationMap;
    }
    /**
     * Starts with "id in" the report ids cached by setFilter and ANDs one equality per filled F7.
     * Example: for a non-EB model with entity member 7 and period member 3, it adds bcmentity = 7
     * and period = 3.
     */
    private QFilter getPageF7Filter() {
        List<String> F7Sign = SerializationUtils.fromJsonString(this.getPageCache().get(VISIABLEF7), List.class);//单选控件
        Set<Long> reportList = new HashSet<>(16);
        if(this.getPageCache().get(REPORTLIST)!=null){
            reportList.addAll((Collection) SerializationUtils.fromJsonString(this.getPageCache().get(REPORTLIST),Set.class));
        }
        String modelType = this.getPageCache().get(DIMTYPE);
        QFilter qFilter = new QFilter("id", "in",reportList);
        for(String f7:F7Sign) {
            if (this.getModel().getValue(f7) != null) {
                Long memberId = ((DynamicObject) this.getModel().getValue(f7)).getLong("id");
                if (qFilter == null) {
                    qFilter = new QFilter(changeDimNumber2F7Sign(f7,modelType), "=", memberId);
                }else {
                    qFilter.and(new QFilter(changeDimNumber2F7Sign(f7,modelType), "=", memberId));
                }
            }
        }
        return qFilter;
    }

    /**
     * 获取维度类型
     * @return
     */
    private String getDimensionType() {
        // Chooses epm_dimension for EB models and bcm_dimension for every other type, matching the
        // choice made in initF7.
        String modelType = this.getPageCache().get(DIMTYPE);
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            return "epm_dimension";
        } else {
            return "bcm_dimension";
        }
    }
}
