/*
 * Drives the form for creating or editing a dimension inside a model. afterCreateNewData seeds new
 * records with the model id, the next sequence and status "C". beforeBindData, afterBindData and
 * propertyChanged then build the storage type list and keep the dynamic computing, hide and
 * hide-defaults fields visible, enabled and consistent. On the confirm button, beforeClick either
 * fills the member model fields of a new record or checks and writes the hide flag of an edited
 * one. afterDoOperation records a successful "save" in the page cache under "status", and click
 * acts only when that flag is present: it sets the dimension map target default, notifies, returns
 * data and closes.
 */
package kd.fi.bcm.formplugin.selfdefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.integrationnew.bcmdimmap.BcmISDimMapUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * create dimension
 */
public class  CreateDynDimensionPlugin extends AbstractBaseBasicPlugIn implements ClickListener {
    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * plugin.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String STATUS = "status";
    private static final String SUCCESS = "success";
    private static final String BAR_CONFIRM = "bar_confirm";
    private static final String STORAGE_TYPE = "storagetype";
    private static final String ISEXCDYCOMPUTE = "isexcdycompute";
    private static final String ISHIDE = "ishide";
    private static final String ISUSEDDATAPERM = "isuseddataperm";
    /**
     * Key of the basedata field holding the hide default member; its picker is filtered in
     * beforeF7Select and it is enabled only while ishide is checked.
     */
    private static final String HIDEDEFAULTS = "hidedefaults";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners(new String[]{"toolbarap"});
        // The asstacttype field is hidden every time the form opens, whatever the status.
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"asstacttype"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only bar_confirm is handled in beforeClick and click; bar_cancel gets no handling of its
        // own here.
        this.addClickListeners(new String[]{BAR_CONFIRM, "bar_cancel"});
        //隐藏成员勾选时, 需要对这个字段进行过滤
        BasedataEdit hideDefaults = (BasedataEdit) this.getControl(HIDEDEFAULTS);
        // The control may be absent from the layout, so the listener is added only when it exists;
        // without it beforeF7Select never runs and the picker is unfiltered.
        if (hideDefaults != null) {
            hideDefaults.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String mid = (String) this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue("model", mid);
            // Places the new dimension after the existing ones: a current maximum dseq of 7 gives
            // 8.
            this.getModel().setValue("dseq", Integer.valueOf(QueryDimensionServiceHelper.getMaxDseq(mid) + 1));
            this.getModel().setValue(STATUS, "C");
        }

        // Runs for both new and edited records; in edit mode afterBindData sets this field's
        // visibility again, so there the final state comes from that method.
        if(!ModelServiceHelper.isDynamicComputing(Long.parseLong(mid))){
            this.getView().setVisible(false, ISEXCDYCOMPUTE);
        }
    }

    /**
     * 是否存在其他启用了“动态计算”的期间维度
     * @param mid
     * @return
     */
    private boolean isPeriodDimDynamicComputingOtherOpen(boolean isPeriodDim,String mid){
       // Only a period dimension is checked against UpgradeUtil; any other dimension returns false
       // and so never hides the dynamic computing field on this account.
       if(isPeriodDim) return UpgradeUtil.existPeriodInfoForModel(LongUtil.toLong(mid));
       return false;
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        ComboEdit edit = (ComboEdit) this.getControl(STORAGE_TYPE);
        // The combo list is rebuilt on each bind: the three fixed items first, then the dynamic
        // item only while the checkbox is true, e.g. a false checkbox leaves codes 1, 2 and 4.
        List<ComboItem> items = new ArrayList(10);
        getStorageTypeItems(items);

        if(getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)){
            items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()),StorageTypeEnum.DYNAMIC.getOIndex()));
        }

        edit.setComboItems(items);
        String memberModel = String.valueOf(this.getModel().getValue("membermodel"));
        boolean isHide = this.getModel().getDataEntity().getBoolean(ISHIDE);

        if (OperationStatus.ADDNEW.equals(status)) {
            // New records default to dynamic computing with dynamic storage, and
            // setDataChanged(false) keeps these defaults from marking the form as modified.
            this.getModel().setValue(ISEXCDYCOMPUTE, true);
            this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            getModel().setDataChanged(false);

            //新增时，不显示字段 是否隐藏
            this.getView().setVisible(Boolean.valueOf(false), new String[]{ISHIDE});
            this.getView().setVisible(Boolean.valueOf(false), new String[]{HIDEDEFAULTS});
        } else {
            //业务模型用默认树 存 自定义成员树模型 bcm_userdefinedmembertree
            if(!"bcm_userdefinedmembertree".equals(memberModel)){
                this.getView().setVisible(Boolean.valueOf(false), new String[]{ISHIDE});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{HIDEDEFAULTS});
            }

            //判断模型是否在受限模型列表中，如果不在受限模型列表中，则不可以修改维度数据集数据权限字段
            Set<Long> adminIds = MemberPermHelper.getLimitedModelListByUser();
            // The data permission field stays editable only when the current model is in the
            // user's limited model list; an empty or null set disables it.
            if(CollectionUtils.isEmpty(adminIds) || !adminIds.contains(this.getModelId())){
                this.getView().setEnable(Boolean.valueOf(false), new String[]{ISUSEDDATAPERM});
            }
        }

        // Applies in both modes: hide-defaults stays disabled until ishide is checked, which
        // propertyChanged turns back on.
        if(!isHide){
            this.getView().setEnable(Boolean.valueOf(false), new String[]{HIDEDEFAULTS});
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Runs for every status other than ADDNEW.
        if (!OperationStatus.ADDNEW.equals(status)) {
            //修改时，编码-可见不可编辑
            this.getView().setEnable(Boolean.valueOf(false), new String[]{NUMBER,"shortnumber"});
            //“动态计算”：修改维度时，如果是实体成员、或者期间维度被其他维度依赖，则不能访问启用选项；
            String number = getModel().getValue(NUMBER).toString();
            // canDy is false only when isCM() is true and the number equals the entity dimension's
            // number.
            boolean canDy = !isCM() || (isCM() && !DimTypesEnum.ENTITY.getNumber().equals(number));
            //判断是否启用“动态计算”
            boolean isPeriodDim = DimTypesEnum.PERIOD.getNumber().equals(number);
            // The checkbox shows only when model parameter CM006 is true, canDy holds and, for a
            // period dimension, UpgradeUtil finds no period info; a period dimension in a model
            // with period info stays hidden even with CM006 on.
            this.getView().setVisible(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),"CM006")&& canDy&&!isPeriodDimDynamicComputingOtherOpen(isPeriodDim,String.valueOf(this.getModelId())), new String[]{ISEXCDYCOMPUTE});
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Checking the box adds the dynamic item and selects it; unchecking falls back to storage
        // only if the current value was dynamic, so the field never keeps a code that is no longer
        // listed.
        if (propName.equals(ISEXCDYCOMPUTE)) {
            ComboEdit edit = (ComboEdit) this.getControl(STORAGE_TYPE);
            List<ComboItem> items = new ArrayList();
            getStorageTypeItems(items);

            if(getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)){
                items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()),StorageTypeEnum.DYNAMIC.getOIndex()));
                getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            }else{
                Object storagetype = getModel().getValue(STORAGE_TYPE);
                if(storagetype != null && storagetype.toString().equals(StorageTypeEnum.DYNAMIC.getOIndex())){
                    getModel().setValue(STORAGE_TYPE, StorageTypeEnum.STORAGE.getOIndex());
                }
            }
            // The items are replaced after the value change, so the list always matches the
            // checkbox's new state.
            edit.setComboItems(items);
        } else if(propName.equals(ISHIDE)){//是否隐藏

            // Unchecking ishide disables hide-defaults and clears it to "", so an old default
            // member is not kept for a dimension that is no longer hidden.
            if(getModel().getDataEntity().getBoolean(ISHIDE)){
                this.getView().setEnable(Boolean.valueOf(true), new String[]{HIDEDEFAULTS});//隐藏默认值
            }else{
                this.getView().setEnable(Boolean.valueOf(false), new String[]{HIDEDEFAULTS});//隐藏默认值
                this.getModel().setValue(HIDEDEFAULTS,"");//清空默认值

            }
        }
    }

    private void getStorageTypeItems(List<ComboItem> items) {
        // Appends to the caller's list rather than replacing it, with fixed codes "1", "2" and "4"
        // in display order; callers add the dynamic item after these.
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标签", "CreateDynDimensionPlugin_0", FI_BCM_FORMPLUGIN, new Object[0])), "1"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("存储", "CreateDynDimensionPlugin_1", FI_BCM_FORMPLUGIN, new Object[0])), "2"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不共享", "CreateDynDimensionPlugin_2", FI_BCM_FORMPLUGIN, new Object[0])), "4"));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only the confirm button is checked; any other click passes through unchanged.
        if(BAR_CONFIRM.equals(key)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();

            Object hideDefaults = getModel().getValue(HIDEDEFAULTS);
            //判断是否隐藏
            boolean isHide = getModel().getDataEntity().getBoolean(ISHIDE);
            String number = getModel().getDataEntity().getString("number");

            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
            // For a new record, the member model, table and form are fixed to the user-defined
            // tree and t_bcm_structofdefined, and fieldmapped is taken from
            // DimensionUtil.getMappedSeq for the model id.
            if (OperationStatus.ADDNEW.equals(status)) {
                this.getModel().setValue("membermodel", "bcm_userdefinedmembertree");//增加对新增维度的设置文件模型的初始化//在维度表直接存上维度文件信息
                this.getModel().setValue("membertable", "t_bcm_structofdefined");
                this.getModel().setValue("memberform", "bcm_userdefinedmembertree");
                //把维度的模型的多少位数放成字段存上
                String fieldmapped = DimensionUtil.getMappedSeq(this.getView().getFormShowParameter()
                        .getCustomParams().get("KEY_MODEL_ID").toString());
                this.getModel().setValue("fieldmapped", fieldmapped);
            }else if("bcm_userdefinedmembertree".equals(membermodel)){
                if(isHide) {    //隐藏
                    if(hideDefaults == null){   //不存在默认值
                        this.getView().showTipNotification(ResManager.loadKDString("当设置维度为隐藏时，需要设置隐藏维度的默认值成员！", "CreateDynDimensionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
                        evt.setCancel(true);  //弹窗警告，不进行保存
                    }else{
                        QueryDimensionServiceHelper.updateHide(getModelId(),number,isHide);
                    }
                }else{  //不隐藏
                    QueryDimensionServiceHelper.updateHide(getModelId(),number,isHide);
                }

            }

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // Only a successful "save" sets the flag; other operations or a failed save leave the page
        // cache untouched.
        if ("save".equals(key)&&evt.getOperationResult().isSuccess()) {
            // Read by click to decide whether to finish; the value stays in the page cache for the
            // life of the page.
            this.getPageCache().put(STATUS, SUCCESS);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BAR_CONFIRM.equals(((Control)evt.getSource()).getKey())) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            String newnumber = String.valueOf(this.getModel().getValue(NUMBER));
            // In an EB application, a number equal to the system Project dimension number,
            // ignoring case, is rejected with a tip and the form stays open.
            if(ApplicationTypeEnum.EB.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum()) && newnumber.equalsIgnoreCase(SysDimensionEnum.Project.getNumber())) {
                this.getView().showTipNotification(ResManager.loadKDString("该维度是系统预置维度，请修该维度编码", "CreateDynDimensionPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
            } else {
                String shortnumber = String.valueOf(this.getModel().getValue("shortnumber"));
                // The model id is read again from the custom parameters, not from the record's
                // model field.
                long modelId = Long.parseLong(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
                String membermodel = String.valueOf(getModel().getValue("membermodel"));
                if (OperationStatus.ADDNEW.equals(status)) {
                    // For a new record after a successful save, a user-defined tree dimension gets
                    // its map target default set; the form then notifies, returns "addNew" to the
                    // parent and closes.
                    if (SUCCESS.equals(this.getPageCache().get(STATUS))) {
                        if("bcm_userdefinedmembertree".equals(membermodel)){
                            setUserDimMapTargDef(modelId,membermodel,shortnumber);
                        }
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CreateDynDimensionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                        this.getView().returnDataToParent("addNew");
                        this.getView().close();
                    }
                } else if (OperationStatus.EDIT.equals(status)) {
                    // Editing follows the same path but shows no notification and returns no data;
                    // any other status does nothing here.
                    if (SUCCESS.equals(this.getPageCache().get(STATUS))) {
                        if("bcm_userdefinedmembertree".equals(membermodel)){
                            setUserDimMapTargDef(modelId,membermodel,shortnumber);
                        }
                        this.getView().close();
                    }
                }
            }
        }
    }
    
    /*set dimmap targdef*/
    private void setUserDimMapTargDef(long modelId,String entityNum,String dimShortNum) {
        // Looks up, in entity entityNum, the member whose number is the short number plus "None"
        // in the same model and dimension, e.g. short number "AB" gives "ABNone", and passes its
        // id to setDimMapTargDef; the saved record's "id" must already be set.
        long dimensionId = Long.parseLong(getModel().getValue("id").toString());
        QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
        qFilter.and("number", "=", dimShortNum+"None");
        qFilter.and("dimension", "=", Long.valueOf(dimensionId));
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(entityNum, "id", new QFilter[]{qFilter});
        BcmISDimMapUtil  bcmISDimMapUtil = new BcmISDimMapUtil();
        bcmISDimMapUtil.setDimMapTargDef(modelId,dimensionId,dot.getLong("id"));
    }

    /**
     * F7过滤
     * 勾选了“隐藏成员”，才能选“维度默认值”
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the hide-defaults picker is filtered; other basedata fields that register this
        // listener are left alone.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(HIDEDEFAULTS)) {
            if (StringUtils.isNotEmpty(HIDEDEFAULTS)) {
                // Without the control there is no filter list to extend, so the picker opens
                // unfiltered.
                if (this.getControl(HIDEDEFAULTS) == null) {
                    return;
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Filters already on the control are kept, and one more is appended below.
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(HIDEDEFAULTS)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                Object dimensionId = getModel().getDataEntity().getPkValue();
                // Limits the choices to members of this dimension, by the record's primary key,
                // within the current model.
                QFilter qFilter = new QFilter("dimension", "=", dimensionId);
                qFilter.and("model", "=", Long.valueOf(getModelId()));
                qFilterList.add(qFilter);
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

}
