/*
 * Builds and edits a grid with one row per dimension and returns the rows to the parent form as
 * dimension scope entries. afterCreateNewData calls initGrid, which adds a seller row and a buyer
 * row first, then one row per referenced dimension field. initRowData fills each row from the
 * saved entries, or gives it the root member as its default scope. Each row's member-scope list is
 * cached as JSON in the page cache, keyed by dimension number. Picking members or a fixed value
 * opens a selection form whose closedCallBack updates the selected row and that cache; OK
 * validates the rows, converts them and returns them serialized.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @description : 报表模板-动态关联字段维度范围插件
 */
public class IntrTmplDimFieldScopePlugin extends AbstractBaseFormPlugin {

    private static final String FIXVALUE="fixvalue";
    private static final String DIMENTRY="dimentry";
    public static final String LIST_SHOWDIM="showdim";
    public static final String  LIST_DIM="dim";
    public static final String LIST_DIMID="dimid";
    public static final String LIST_DIMNUM="dimnum";
    public static final String ISFIX="isfix";

    public static final String MEMBERSCOPE="memberscope";

    public static final String BTNOK="btnok";

    public static final String LIST_DIAPLAYMODE="diaplaymode";

    /**
     * Page-cache flag key; setModified and isModified read and write it, and the OK button returns
     * its value to the parent.
     */
    private static final String IS_MODIFY = "is_modify";

    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin as the before-F7 listener on the fixed-value field routes its
        // lookups to beforeF7Select.
        BasedataEdit fixvalue=getControl(FIXVALUE);
        fixvalue.addBeforeF7SelectListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on OK, the fixed-value field and the member-scope field to click().
        this.addClickListeners(BTNOK,FIXVALUE,MEMBERSCOPE);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The id, number and member-model columns are hidden but still filled per row, because
        // later lookups read them from the row.
        getView().setVisible(false,LIST_DIM,LIST_DIMID,LIST_DIMNUM);

        // Stores the model param as a string under KEY_MODEL_ID; if the param is absent, toString
        // throws before anything else runs.
        getPageCache().put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("model").toString());
        Long mergeModelId=(Long)getView().getFormShowParameter().getCustomParam("mergenode");
        // Without a merge node id, or with id 0, initGrid is skipped and only a tip is shown.
        if(mergeModelId==null||mergeModelId==0){
            getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域。", "IntrTmplDimFieldScopePlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        initGrid();

        // Only the exact string "true" disables OK; any other value or no value leaves it enabled.
        if("true".equals(this.getFormCustomParam("noModify"))){
            getView().setEnable(Boolean.FALSE, BTNOK);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        BasedataEdit bs = (BasedataEdit) event.getSource();
        String methodName = PlatUtil.getOpMethod();
        // A click on the field cancels the platform list and opens a member F7 limited to leaf
        // members instead. A lookup or "show more" keeps the platform list but filters it to the
        // selected row's dimension.
        if ("click".equalsIgnoreCase(methodName)) {
            event.setCancel(true);
            this.showSingleF7(bs.getKey(), SingleF7TypeEnum.LEAF);

        } else if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
            // The form is marked modified as soon as the list opens, even if nothing is then
            // picked.
            this.setModified(true);
            EntryGrid eg=getControl(DIMENTRY);
            // Takes the first selected grid row, so a row must be selected before the field is
            // used.
            DynamicObject obj=getModel().getEntryRowEntity(DIMENTRY,eg.getSelectRows()[0]);
            QFilter filter = new QFilter("dimension", "=", obj.get(LIST_DIMID));
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(filter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            //面板回调监控
            showParameter.setCloseCallBack(new CloseCallBack(this, FIXVALUE));

        }
    }


    /**
     * 打开当前行维度的单选成员F7
     * @param key
     * @param singleType
     */
    private void showSingleF7(String key, SingleF7TypeEnum singleType) {
        EntryGrid eg=getControl(DIMENTRY);
        DynamicObject obj=getModel().getEntryRowEntity(DIMENTRY,eg.getSelectRows()[0]);
        // The F7 is built for the selected row's dimension id and the clicked field key, with this
        // plugin's class set as its callback class.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(),
                getModelId(), obj.getLong(LIST_DIMID), key, null, true, singleType);
        f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
        f7.setCallBackClassName(getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.click();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key){
            case BTNOK:
                // Rows are checked in grid order; the first row that fails checkDim ends the
                // handler, so nothing is returned and the dialog stays open.
                DynamicObjectCollection dimEntrys=getModel().getEntryEntity(DIMENTRY);
                List<PaperTemplateDimFieldScopeEntry> result=new ArrayList<>(16);
                for(DynamicObject dim:dimEntrys){
                    if(!checkDim(dim)){
                        return;
                    }
                    boolean isFix=dim.getBoolean(ISFIX);
                    if(isFix) {
                        //固定成员
                        result.add(converToEntry(dim,null));
                    }else{
                        //成员范围
                        String dimNum=dim.getString(LIST_DIMNUM);
                        // The scope list comes from the page cache under the dimension number, not
                        // from the grid text. Each cached item becomes its own entry, so a row
                        // with two chosen members yields two entries with the same dimension and
                        // seq. A missing or empty cache gives one entry with no member.
                        String scopeStr=getPageCache().get(dimNum);
                        if(StringUtils.isNotEmpty(scopeStr)){
                            List<Map<String,String>> scopeMapList = SerializationUtils.fromJsonStringToList(scopeStr, Map.class);
                            if(CollectionUtils.isNotEmpty(scopeMapList)){
                                for(Map<String,String> scopeMap:scopeMapList){
                                    result.add(converToEntry(dim,scopeMap));
                                }
                            }else{
                                result.add(converToEntry(dim,null));
                            }

                        }else{
                            result.add(converToEntry(dim,null));
                        }
                    }
                }

                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("dimFieldScope", result);

                // The modified flag travels with the entries so the parent can tell a real edit
                // from an unchanged confirm.
                returnData.put(IS_MODIFY, isModified());

                // The map is serialized to bytes before it is handed back to the parent.
                getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(returnData));
                getView().close();
                break;
            case MEMBERSCOPE:
                EntryGrid eg=getControl(DIMENTRY);
                DynamicObject obj=getModel().getEntryRowEntity(DIMENTRY,eg.getSelectRows()[0]);
                FormShowParameter formParam = new FormShowParameter();
                // The intercompany dimension opens its own member form; every other dimension
                // shares the base one.
                if (obj.getString(LIST_DIMNUM).equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                    formParam.setFormId("bcm_mulmemberf7_tem_ic");
                } else {
                    formParam.setFormId("bcm_mulmemberf7base_tem");
                }
                formParam.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> params = new HashMap<>(16);
                params.put("sign", obj.getString(LIST_DIMNUM));
                // The member form gets the dimension number as "sign" and the dimension record's
                // dseq as "dimension".
                DynamicObject doc= MemberReader.getDimensionDynById(obj.getLong(LIST_DIMID));
                params.put("dimension", doc.getString("dseq"));
                formParam.setCustomParams(params);
                formParam.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin", new Object[0]),obj.getString(LIST_SHOWDIM)));
                // The MEMBERSCOPE action id sends the result to the member-scope branch of
                // closedCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this, MEMBERSCOPE);
                formParam.setCloseCallBack(closeCallBack);
                getView().showForm(formParam);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false after showing an error when a fixed row has no fixed member, or when a scope
     * row has blank scope text. Entity and internal company rows always pass, as do dimensions
     * listed in the joinFieldDimensionIds param; that param is deserialized again for every row.
     */
    private boolean checkDim(DynamicObject dim) {
        boolean isFix=dim.getBoolean(ISFIX);
        String dimNum=dim.getString(LIST_DIMNUM);
        Object joinFieldDimensionIdstr=getView().getFormShowParameter().getCustomParam("joinFieldDimensionIds");
        Set<Long> joinFieldDimensionIds=new HashSet<>(16);
        if(joinFieldDimensionIdstr!=null) {
            joinFieldDimensionIds=(Set)ObjectSerialUtil.deSerializedBytes(joinFieldDimensionIdstr.toString());
        }
        //公司、内部单位及已关联字段的维度不用校验
        if(PresetConstant.ENTITY_DIM.equals(dimNum) || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)
                || joinFieldDimensionIds.contains(dim.getLong(LIST_DIMID))){
            return true;
        }
        if(isFix){
            //固定成员则必须选择有效成员
            DynamicObject fixDoc=dim.getDynamicObject("fixvalue");
            if(fixDoc==null){
                getView().showErrorNotification(String.format(ResManager.loadKDString("请填写%s的固定成员。", "IntrTmplDimFieldScopePlugin_3", "fi-bcm-formplugin", new Object[0]), dim.getString(LIST_SHOWDIM)));
                return false;
            }
        }else{
            //成员范围则不能为空
            if(StringUtils.isBlank(dim.getString(MEMBERSCOPE))){
                getView().showErrorNotification(String.format(ResManager.loadKDString("请填写%s的成员范围。", "IntrTmplDimFieldScopePlugin_4", "fi-bcm-formplugin", new Object[0]), dim.getString(LIST_SHOWDIM)));
                return false;
            }
        }
        return true;
    }

    /**
     * 维度行转为维度范围配置
     * @param dim
     * @param scopeMap
     * @return
     */
    private PaperTemplateDimFieldScopeEntry converToEntry(DynamicObject dim,Map<String,String> scopeMap){
        PaperTemplateDimFieldScopeEntry entry=new PaperTemplateDimFieldScopeEntry();
        boolean isFix=dim.getBoolean(ISFIX);
        if(isFix) {
            //固定成员
            DynamicObject fixDoc=dim.getDynamicObject(FIXVALUE);
            if(fixDoc!=null){
                entry.setFixvalueid(fixDoc.getLong("id"));
            }
        }else{
            //成员范围
            if(scopeMap!=null){
                Long pid=LongUtil.toLong(scopeMap.get("pid"));
                //pid非0为属性成员
                if(pid!=0){
                    entry.setPropertyid(LongUtil.toLong(scopeMap.get("id")));
                }else{
                    entry.setMemberid(LongUtil.toLong(scopeMap.get("id")));
                }
                // The scope text is parsed with Integer.parseInt, so a map without a numeric scope
                // throws here.
                entry.setScope(Integer.parseInt(scopeMap.get("scope")));
            }
        }
        // Display mode, dimension id, fixed flag and row seq are set on every entry, including
        // entries that have no member.
        entry.setDisplaymode(dim.getString(LIST_DIAPLAYMODE));
        entry.setDimension(dim.getLong(LIST_DIMID));
        entry.setIsFix(isFix);
        entry.setSeq(dim.getInt("seq"));
        return entry;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A closed form that returns nothing leaves the row and the cache unchanged.
        if (event.getReturnData() == null) return;
        if (MEMBERSCOPE.equals(actionId)) {
            //成员范围
            DynamicObjectCollection doc = (DynamicObjectCollection) event.getReturnData();
            EntryGrid eg=getControl(DIMENTRY);
            MultiF7Results mps =MultiF7Results.buildParam(doc);
            DynamicObject selobj=getModel().getEntryRowEntity(DIMENTRY,eg.getSelectRows()[0]);
            for (MultiF7Result res : mps.getList()) {
                // Only plain members (pid 0) are checked. A shared member is replaced by the id it
                // was copied from, so the scope points at the source member; property items keep
                // their id.
                if(res.getPid()== 0){
                    IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), selobj.getString(LIST_DIM), res.getId());
                    if (IDNumberTreeNode.NotFoundTreeNode != node && node.isShare()) {
                        res.setId(node.getCopyfromId());
                    }
                }
            }
            // The grid text and the cached list are updated together, so the text shown matches
            // what OK will read for this dimension.
            getModel().setValue(MEMBERSCOPE, mps.getShowText(),eg.getSelectRows()[0]);
            //按维度缓存历史成员范围数据
            getPageCache().put(selobj.getString(LIST_DIMNUM),SerializationUtils.toJsonString(mps.toList()));
            this.setModified(true);

        } else if (FIXVALUE.equals(actionId)) {
            //固定成员
            EntryGrid eg=getControl(DIMENTRY);
            DynamicObject selobj=getModel().getEntryRowEntity(DIMENTRY,eg.getSelectRows()[0]);
            Object pkId=null;
            // A platform list returns selected rows, and the first row's primary key is taken. The
            // single-member F7 returns a record whose id is read.
            if(event.getReturnData() instanceof ListSelectedRowCollection) {
                pkId = ((ListSelectedRowCollection) event.getReturnData()).get(0).getPrimaryKeyValue();
            }else{
                pkId = ((DynamicObject) event.getReturnData()).get("id");
            }
            //共享成员替换为其原成员
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), selobj.getString(LIST_DIM), LongUtil.toLong(pkId));
            if (IDNumberTreeNode.NotFoundTreeNode != node && node.isShare()) {
                pkId = node.getCopyfromId();
            }
            getModel().setValue(FIXVALUE, pkId,eg.getSelectRows()[0]);
            this.setModified(true);
        }
    }

    /**
     * 初始化表格
     *
     */
    private void initGrid(){
        // The serialized field reference ids decide which dimension fields become rows from index
        // 2 onward; blank input gives an empty set.
        String fieldRefIdStr=(String) getView().getFormShowParameter().getCustomParam("fieldRefIds");
        Set<Long> fieldRefIds=new HashSet<>(16);
        if(!StringUtils.isBlank(fieldRefIdStr)) {
            fieldRefIds =(Set) ObjectSerialUtil.deSerializedBytes(fieldRefIdStr);
        }
        List<IntrField> dimFields= ExtDimHelper.getDimFieldByRefIds(fieldRefIds);

        Object dimScopeStr=getView().getFormShowParameter().getCustomParam("paperTemplateDimFieldScope");
        Map<Long, List<PaperTemplateDimFieldScopeEntry>> dimensionScopeMap =null;
        if(dimScopeStr!=null) {
            List<PaperTemplateDimFieldScopeEntry> scopeEntrys = (List) ObjectSerialUtil.deSerializedBytes(dimScopeStr.toString());
            // Saved entries are grouped by dimension id, so a dimension saved with several members
            // maps to a list. The list's first entry supplies the fixed flag, the fixed value and
            // the display mode.
            dimensionScopeMap = scopeEntrys.stream().collect(Collectors.groupingBy(PaperTemplateDimFieldScopeEntry::getDimension));
        }

        Object joinFieldDimensionIdstr=getView().getFormShowParameter().getCustomParam("joinFieldDimensionIds");
        Set<Long> joinFieldDimensionIds=new HashSet<>(16);
        if(joinFieldDimensionIdstr!=null) {
            joinFieldDimensionIds=(Set)ObjectSerialUtil.deSerializedBytes(joinFieldDimensionIdstr.toString());
        }
        // Values are set between beginInit and endInit, and the grid is refreshed once with
        // updateView at the end.
        getModel().beginInit();
        //前两行为公司维度和内部单位维度
        getModel().batchCreateNewEntryRow(DIMENTRY, dimFields.size()+2);
        //公司维度行
        Long entityDimId=MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
        initRowData(0,dimensionScopeMap,entityDimId,PresetConstant.ENTITY_DIM, IntrConstant.getSellerName(),  joinFieldDimensionIds);
        //禁用该行不可编辑
        getView().setEnable(Boolean.FALSE, 0, FIXVALUE,ISFIX,MEMBERSCOPE);

        //内部单位维度行
        Long internalCompanyDimId=MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.INTERNALCOMPANY_DIM);
        initRowData(1,dimensionScopeMap,internalCompanyDimId,PresetConstant.INTERNALCOMPANY_DIM, IntrConstant.getBuyerName(),  joinFieldDimensionIds);
        //禁用该行不可编辑
        getView().setEnable(Boolean.FALSE, 1, FIXVALUE,ISFIX,MEMBERSCOPE);

        int rowIndex=2;
        for(IntrField field:dimFields){
            initRowData(rowIndex,dimensionScopeMap,field.getId(),field.getNumber(),field.getName(),joinFieldDimensionIds);
            rowIndex++;
        }
        getModel().endInit();
        getView().updateView(DIMENTRY);
        // Filling the grid is not an edit, so the flag starts false and only later user actions
        // set it.
        this.setModified(false);
    }

    /**
     * 动态行行数据构造
     * @param rowIndex
     * @param dimensionScopeMap
     * @param dimId
     * @param dimNum
     * @param dimName
     * @param joinFieldDimensionIds
     */
    private void initRowData(int rowIndex,Map<Long, List<PaperTemplateDimFieldScopeEntry>> dimensionScopeMap,Long dimId,String dimNum,String dimName,Set<Long> joinFieldDimensionIds){
        // Name, id and number are written before the cache lookup, so a row keeps them even when
        // the dimension is missing.
        getModel().setValue(LIST_SHOWDIM,dimName,rowIndex);
        getModel().setValue(LIST_DIMID,dimId,rowIndex);
        getModel().setValue(LIST_DIMNUM,dimNum,rowIndex);
        DynamicObject dimDyn = MemberReader.getDimensionDynById(dimId);
        // A dimension missing from the cache gets an error notification, and its row is left
        // without member model or scope.
        if(dimDyn==null){
            getView().showErrorNotification(String.format(ResManager.loadKDString("缓存中找不到id为%1$s的%2$s，请清除缓存再重试。", "IntrTmplDimFieldScopePlugin_2", "fi-bcm-formplugin", new Object[0]),dimId,dimName));
            return ;
        }
        getModel().setValue(LIST_DIM,dimDyn.getString("membermodel"),rowIndex);

        //已配置
        if(dimensionScopeMap!=null&&CollectionUtils.isNotEmpty(dimensionScopeMap.get(dimId))){
            List<PaperTemplateDimFieldScopeEntry> dimScopes=dimensionScopeMap.get(dimId);
            getModel().setValue(ISFIX,dimScopes.get(0).isFix(),rowIndex);
            getModel().setValue(FIXVALUE,dimScopes.get(0).getFixvalueid(),rowIndex);
            getModel().setValue(LIST_DIAPLAYMODE,dimScopes.get(0).getDisplaymode(),rowIndex);
            // Dimensions already joined to a related-party field get no scope text or cache entry;
            // their fields are disabled instead.
            if(!joinFieldDimensionIds.contains(dimId)){
                MultiF7Results f7result;
                //未配置任何成员时取默认成员范围
                if(dimScopes.size()==1&&(dimScopes.get(0).getMemberid()==null||dimScopes.get(0).getMemberid()==0)
                        &&(dimScopes.get(0).getPropertyid()==null||dimScopes.get(0).getPropertyid()==0)&&(dimScopes.get(0).getFixvalueid()==null||dimScopes.get(0).getFixvalueid()==0)
                        && !PresetConstant.ENTITY_DIM.equals(dimNum) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)){
                    f7result=buildParam(dimDyn,Lists.newArrayList(getDefaultScope(dimNum)));
                }else{
                    f7result=buildParam(dimDyn,dimScopes);
                }
                getModel().setValue(MEMBERSCOPE, f7result.getShowText(),rowIndex);
                // Same cache key that closedCallBack overwrites and OK reads: the dimension
                // number.
                getPageCache().put(dimNum,SerializationUtils.toJsonString(f7result.toList()));
            }else{
                //已经加入关联方字段维度禁用编辑
                getView().setEnable(Boolean.FALSE, rowIndex, FIXVALUE,ISFIX,MEMBERSCOPE);
            }
        }
        else{
            //未配置时默认取维度根成员的成员范围
            if(PresetConstant.ENTITY_DIM.equals(dimNum) || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)){
                // Entity and internal company rows with no saved entry keep no scope; initGrid has
                // already disabled them.
                return ;
            }
            //已经加入关联方字段维度禁用编辑
            if(joinFieldDimensionIds.contains(dimId)){
                getView().setEnable(Boolean.FALSE, rowIndex, FIXVALUE,ISFIX,MEMBERSCOPE);
                return ;
            }
            MultiF7Results f7result=buildParam(dimDyn,Lists.newArrayList(getDefaultScope(dimNum)));
            getModel().setValue(MEMBERSCOPE, f7result.getShowText(),rowIndex);
            getPageCache().put(dimNum,SerializationUtils.toJsonString(f7result.toList()));
        }
    }

    /**
     * Looks up the member whose number equals the dimension number, in the model found from the
     * current model id. It returns an entry with that member id and the RangeEnum VALUE_90 scope.
     */
    private PaperTemplateDimFieldScopeEntry getDefaultScope(String dimNum){
        PaperTemplateDimFieldScopeEntry defaultScope=new PaperTemplateDimFieldScopeEntry();
        IDNumberTreeNode node=MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),dimNum,dimNum);
        defaultScope.setMemberid( node.getId());
        defaultScope.setScope(RangeEnum.VALUE_90.getValue());
        return defaultScope;
    }


    /**
     * 维度范围构建成员F7
     * @param dimDyn
     * @param dimScopes
     * @return
     */
    private MultiF7Results buildParam(DynamicObject dimDyn, List<PaperTemplateDimFieldScopeEntry> dimScopes) {
        // Entries with no scope are dropped here, so a fixed entry, which carries none, adds no
        // item. Member ids are looked up in the dimension's member model. Property ids are read
        // from bcm_definedpropertyvalue, and pid is set to the same id, which converToEntry later
        // reads as marking a property. When an entry has both, the property values overwrite the
        // member values.
        MultiF7Results mps = new MultiF7Results();
        if (CollectionUtils.isEmpty(dimScopes)) {
            return mps;
        }
        for (PaperTemplateDimFieldScopeEntry dimscope : dimScopes) {
            MultiF7Result mp = new MultiF7Result();
            //维度成员
            if (dimscope.getMemberid() !=null &&dimscope.getMemberid() != 0) {
                IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(),dimDyn.getString("membermodel"),dimscope.getMemberid());
                if (IDNumberTreeNode.NotFoundTreeNode != memberNode) {
                    mp.setId(memberNode.getId());
                    mp.setName(memberNode.getName());
                    mp.setNumber(memberNode.getNumber());
                }
            }

            //属性成员
            if (dimscope.getPropertyid() != null && dimscope.getPropertyid() != 0) {
                DynamicObject propertyDyn = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,name,number", new QFilter[]{new QFilter("id", "=", dimscope.getPropertyid())});
                if (propertyDyn != null) {
                    mp.setId(propertyDyn.getLong("id"));
                    mp.setPid(propertyDyn.getLong("id"));
                    mp.setName(propertyDyn.getString("name"));
                    mp.setNumber(propertyDyn.getString("number"));
                }
            }
            // An item is kept only when its scope is non-null and nonzero; a member resolved
            // without a scope is discarded.
            if (dimscope.getScope() != null && dimscope.getScope() != 0) {
                mp.setScope(dimscope.getScope());
                mps.getList().add(mp);
            }
        }
        return mps;
    }


    /**
     * 设置单据是否编辑过
     */
    private void setModified(boolean isModified) {
        // Stores the flag in the form's cache through cacheTrueOrFalseFlag, so it persists between
        // the separate event handlers of this form.
        this.cacheTrueOrFalseFlag(IS_MODIFY, isModified);
    }

    /**
     * @description 单据是否编辑过
     * @return
     */
    private boolean isModified() {
        // True only when the cached flag is set true; before any call to setModified it reads the
        // base class's default.
        return this.isTrueFlagInCache(IS_MODIFY);
    }
}
