/*
 * Lets the current user keep, for each model and each entry page, one default member per
 * dimension, stored as bcm_defaultvalue records. Choosing a model or menu runs refreshEntry, which
 * fills the dimension combo through loadDimension and loads the user's saved records into the
 * grid. It also serializes those records into the page cache as a baseline. Clicking a
 * default-value cell opens a filtered single-member F7, and closedCallBack writes the chosen
 * member into the row. On save, checkPageData validates the rows, then comparisonData compares the
 * grid with the cached baseline and builds add, update and delete lists for save to persist and
 * log. Page-cache keys carry state between these events.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * @description 维度成员默认值
 */
public class MemberDefaultValuePlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle, IAfterEventHandle, BasedataFuzzySearchListener {
    private static final String ENTITY = "entity";
    private static final String MODEL = "model";
    private static final String USEDINMENU = "usedinmenu";
    private static final String OLDDATAS = "oldDatas";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Row flag. getOldData loads only records where it is false; dimensionChange resets it to
     * false; comparisonData treats a change in it as an update.
     */
    private static final String HIDEN = "hiden";
    private static final String DIMENSION = "dimension";
    private static final String DEFAULTVALUE = "defaultvalue";
    private static final String DEFAULTVALUEID = "defaultvalueid";
    private static final String DEFAULTNUMBER = "defaultnumber";
    private static final String NUMBER = "number";
    private static final String NAME="name";
    private static final String DIMENSIONMAP="dimensionMap";
    /**
     * Field key spelled "modifierld" as it stands. getOldData filters on it, so saved defaults are
     * loaded per user by the last modifier.
     */
    private static final String MODIFIERFIELD="modifierld";
    private static final String MODIFYTIME="modifydate";
    private static final String SCOPE="scope";
    /**
     * getOldData loads only records whose scope equals this value.
     */
    private static final String SCOPEVALUE="1";
    private static final String FI_BCM_FORMPLUGIN="fi-bcm-formplugin";
    /**
     * Page-cache flag set while refreshEntry fills rows, so the resulting dimension property
     * changes do not run dimensionChange.
     */
    private static final String ISREFRESHENTRY="isRefreshEntry";
    /**
     * This key and the next hold the dimension and default value of the record memberIsDeleted
     * checked last, for the "already deleted" message.
     */
    private static final String DIMENSIONNUM="dimensionnum";
    private static final String DEFAULTVALUENAME="defaultvaluename";
    /**
     * These dimension numbers, down to INTERNALCOMPANY, select the member tree entity in
     * checkDimensionMemIsDelete.
     */
    private static final String ENTITY1="Entity";
    private static final String ACCOUNT="Account";
    private static final String SCENARIO="Scenario";
    private static final String YEAR="Year";
    private static final String PERIOD="Period";
    private static final String PROCESS="Process";
    private static final String CURRENCY="Currency";
    private static final String AUDITTRAIL="AuditTrail";
    private static final String CHANGETYPE="ChangeType";
    private static final String DATASORT="DataSort";
    private static final String MULTIGAAP="MultiGAAP";
    private static final String MYCOMPANY="MyCompany";
    private static final String INTERNALCOMPANY="InternalCompany";
    /**
     * Localized page name used by changeLable and pageLog when usedinmenu is
     * "bcm_adjustoffset_entry".
     */
    private String getAdjustText() {
        return ResManager.loadKDString("调整抵销分录","MemberDefaultValuePlugin_1", FI_BCM_FORMPLUGIN);
    }

    /**
     * Localized page name used by changeLable and pageLog when usedinmenu is
     * "bcm_analyticssolutiondata".
     */
    private String getOlapQueryText() {
        return ResManager.loadKDString("多维查询分析","MemberDefaultValuePlugin_3", FI_BCM_FORMPLUGIN);
    }



    /**
     * Adds a basedata F7 property to the "fieldsetpanelap" container for each field key in the
     * page-cache entry "f7MapFields" (keys separated by ";"). Keys already present as properties
     * of the main entity type are skipped. An empty or absent cache entry does nothing. click
     * calls this before the member F7 opens.
     */
    private void bindCtrlMapping() {
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
            }
        }
    }

    /**
     * Returns the text before the last underscore, e.g. "bcm_entitymembertree_1" gives
     * "bcm_entitymembertree". A key without an underscore makes lastIndexOf return -1, and
     * substring then throws.
     */
    private String unpackEntityNumber(String f7Key) {
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    /**
     * Selects the initial model, stores its id in the page cache under KEY_MODEL_ID, sets the
     * title label and loads the saved rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        getModel().setValue(getModelSign(), modelId);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        changeLable();
        refreshEntry();
        // refreshEntry leaves ISREFRESHENTRY set after its last row. Removing it here stops the
        // flag from suppressing the user's first real dimension change.
        getPageCache().remove(ISREFRESHENTRY);
    }

    /**
     * 刷新分录
     */
    private void refreshEntry() {
        //获取模型id
        if(getModel().getValue(MODEL)==null){
            getView().getPageCache().remove(OLDDATAS);
            return;
        }
        // The model id is read as a string and parsed, so it must be numeric.
        Long modeId = Long.valueOf(((DynamicObject) getModel().getValue(MODEL)).getString("id"));
        //获取维度值
        this.loadDimension(modeId);
        //获取入口
        String useDinMenu = (String) getModel().getValue(USEDINMENU);
        //获取旧值
        getModel().deleteEntryData(ENTRYENTITY);
        DynamicObject[] oldData = getOldData(modeId, useDinMenu);
        // No stored records: the baseline is removed, so comparisonData treats every grid row as
        // new.
        if(oldData==null||oldData.length==0){
            getView().getPageCache().remove(OLDDATAS);
            return;
        }

        //开始填值
        int count = oldData.length;
        int[] rowIndex = getModel().batchCreateNewEntryRow(ENTRYENTITY, count);
        for (int i = 0; i < count; i++) {
            // propertyChanged removes this flag at the end of each change event, so it is put
            // again on every row before that row's setValue calls.
            getPageCache().put(ISREFRESHENTRY, "YES");
            DynamicObject oldDataIndex = oldData[i];
            getModel().setValue(DIMENSION, oldDataIndex.get(DIMENSION), rowIndex[i]);
            getModel().setValue(HIDEN, oldDataIndex.get(HIDEN), rowIndex[i]);
            getModel().setValue(DEFAULTVALUE, oldDataIndex.get(DEFAULTVALUE), rowIndex[i]);
            getModel().setValue(DEFAULTVALUEID, oldDataIndex.get(DEFAULTVALUEID), rowIndex[i]);
            getModel().setValue(DEFAULTNUMBER, oldDataIndex.get(DEFAULTNUMBER), rowIndex[i]);
        }
        DynamicObjectType dynamicObjectType = oldData[0].getDynamicObjectType();
        // The serialized records become the baseline that comparisonData deserializes to decide
        // what to add, update or delete.
        getView().getPageCache().put(OLDDATAS, DynamicObjectSerializeUtil.serialize(oldData, dynamicObjectType));
        getView().getPageCache().put("dynamicObjectType",dynamicObjectType.toString());
    }



    /**
     * Registers this plugin for the model field's F7, clicks on the default-value cell and clicks
     * on the "toolbarap" toolbar.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(MODEL);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(DEFAULTVALUE);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * F7打开前事件
     *
     * @param event 事件对象
     */
    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        if (source instanceof BasedataEditSingleMemberF7) {
            String menu = (String) getModel().getValue(USEDINMENU);
            // Puts the current menu into the page cache under "menu".
            getView().getPageCache().put("menu",menu);
            Object originalValue = event.getOriginalValue();
            if (originalValue instanceof DynamicObject) {
                DynamicObject orgVal = (DynamicObject) originalValue;
                String dimNumber = orgVal.getString(NUMBER);
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                    f7.setCustomFilter(new QFilter("iscaltype", QCP.equals, false));
                } else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
                    BasedataEditSingleMemberF7 f = (BasedataEditSingleMemberF7) source;
                } else {
                    String fieldmapped = orgVal.getString("fieldmapped");
                    if (AccountMemberUtil.dimMapNumbers.contains(dimNumber) || StringUtils.isNotEmpty(fieldmapped)) {
                        BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                        QFilter dimMapFilter = null;
                        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                            dimMapFilter = new QFilter("isleaf", QCP.equals, "1");

                        } else if( DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNumber)){
                            // 审计调整分录 需要过滤的维度处理完以后，父节点也需要显示
                            if("bcm_adjustoffset_entry".equals(getModel().getValue(USEDINMENU))) {
                                String selectField = "id,number,name,parent,level,isleaf,dimension,dseq,longnumber,datasource";
                                QFBuilder qfBuilder = new QFBuilder();
                                qfBuilder.add(new QFilter("model", QCP.equals, this.getModelId()));
                                // Loads every audit-trail member of the current model, deepest
                                // level first.
                                DynamicObjectCollection audittrialMembers = QueryServiceHelper.query("bcm_audittrialmembertree", selectField, qfBuilder.toArray(), "level desc");
                                Map<Long, Integer> dataSourceMap = new HashMap<>(audittrialMembers.size());
                                for (DynamicObject audittrialMember : audittrialMembers) {
                                    Long id = audittrialMember.getLong("id");
                                    // Keeps the first datasource seen per id. A null datasource is
                                    // stored as null, and isAudittrialMemberCanShow treats null as
                                    // "not 3".
                                    if (dataSourceMap.get(id) == null) {
                                        if (audittrialMember.get("datasource") != null) {
                                            dataSourceMap.put(id, audittrialMember.getInt("datasource"));
                                        } else {
                                            dataSourceMap.put(id, null);
                                        }
                                    }

                                }
                                // The result is read by isAudittrialMemberCanShow as member id to
                                // child ids.
                                Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(audittrialMembers);
                                // Removes members that cannot be shown from the queried collection
                                // in place. The remaining ids form the F7's "id in" filter.
                                Iterator<DynamicObject> permIt = audittrialMembers.iterator();
                                while (permIt.hasNext()) {
                                    DynamicObject audittrialMember = permIt.next();
                                    boolean flag = isAudittrialMemberCanShow(audittrialMember.getLong("id"), dataSourceMap, relationMap);
                                    if (!flag) {
                                        permIt.remove();
                                    }
                                }
                                Set<Long> canShowIds = new HashSet<>(audittrialMembers.size());
                                for (DynamicObject member : audittrialMembers) {
                                    canShowIds.add(member.getLong("id"));
                                }
                                dimMapFilter = new QFilter("id", QCP.in, canShowIds);
                            }
                        }
                        if(dimMapFilter != null ) {
                            f7.setCustomFilter(dimMapFilter);
                        }
                    }
                }
            }
        }
    }


    /**
     * For a click on the default-value cell: binds the mapped F7 fields, passes Entity as NOLEAF
     * to initSingleMemberF7, then opens the member F7 for the first selected row's dimension.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (DEFAULTVALUE.equals(key)) {
            bindCtrlMapping();
            Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
            asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
            initSingleMemberF7(map);
            String dimensionID = getSelectEntryDimensionNum();
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            // This check comes before rows[0] is read. A null result covers both an empty
            // selection and a row with no dimension, so rows[0] is only read when a row is
            // selected.
            if (dimensionID == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择维度。","MemberDefaultValuePlugin_4", FI_BCM_FORMPLUGIN));
                return;
            }
            String dimensionNumber=(String)getModel().getValue(DIMENSION,rows[0]);
            spreadF7Click(rows[0],dimensionNumber);
        }
    }
    /**
     * "cellF7" is the action id passed when spreadF7Click builds the F7.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("cellF7".equals(actionId)){
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            // A cancelled selection (null return data), or anything but exactly one selected row,
            // leaves the grid unchanged. Otherwise the member's name, id and number fill that
            // row's three default fields.
            if (returnData!=null && rows.length==1){
                getModel().setValue(DEFAULTVALUE,returnData.getString(NAME),rows[0]);
                getModel().setValue(DEFAULTVALUEID,returnData.getString("id"),rows[0]);
                getModel().setValue(DEFAULTNUMBER,returnData.getString(NUMBER),rows[0]);
            }
        }
    }
    /**
     * Recursive check over the parent-to-children map. A member with datasource 3 shows. Otherwise
     * it shows when any child shows, and the loop stops at the first such child. A member with
     * neither returns false. Example: parent P has children A (datasource 1) and B (datasource 3);
     * B shows, so P shows, and A does not.
     */
    private boolean isAudittrialMemberCanShow(Long audittrialMemberid, Map<Long, Integer> dataSourceMap, Map<Long, List<Long>> relationMap) {

        if (dataSourceMap.get(audittrialMemberid) != null && dataSourceMap.get(audittrialMemberid) == 3) {
            return true;
        }else {
            if (relationMap.get(audittrialMemberid) != null) {
                boolean isCanShow = false;
                for (long id : relationMap.get(audittrialMemberid)) {
                    boolean isChildrenCanShow =  isAudittrialMemberCanShow(id, dataSourceMap, relationMap);
                    if (isChildrenCanShow) {
                        isCanShow = true;
                        break;
                    }
                }
                return isCanShow;
            }

        }
        return false;
    }

    /**
     * 单元格F7
     */
    public void spreadF7Click(int row,String number) {
        QFilter numberFilter = new QFilter(NUMBER, QCP.equals, number);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped",
                new QFilter[]{(new QFilter("model", QCP.equals, this.getModelId())), numberFilter});
        if (dimObj == null) {
            return;
        }
        // The action id "cellF7" and this class as callback route the chosen member back to
        // closedCallBack.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), Long.valueOf(dimObj.getLong("id")), "cellF7", null, true, SingleF7TypeEnum.LEAF);
        f7.setF7title(ResManager.loadKDString("成员选择","MemberDefaultValuePlugin_5", FI_BCM_FORMPLUGIN));
        f7.setCallBackClassName(this.getClass().getName());
        // A select event is built with the dimension object as its original value and passed
        // straight to beforeSingleMemberF7Select. This applies the dimension filters before click
        // opens the F7.
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
        beforeSingleMemberF7Select(evt);
        f7.click();
    }

    /**
     * A model change reloads the rows. A menu change retitles the page and reloads. A dimension
     * change validates the row, unless refreshEntry's flag shows the change came from reloading.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (MODEL.equals(propertyName)) {
            refreshEntry();
        }else if(USEDINMENU.equals(propertyName)){
            changeLable();
            refreshEntry();
        }else if(DIMENSION.equals(propertyName)&&StringUtils.isEmpty(getPageCache().get(ISREFRESHENTRY))){
            dimensionChange();
        }
        // Runs after every property change, which is why refreshEntry sets the flag again for each
        // row.
        getPageCache().remove(ISREFRESHENTRY);
    }


    /**
     * 根据页面维度成员变化label
     */
    private void changeLable() {
        Label label = this.getView().getControl("labelap");
        String pagename = "";
        if ("bcm_adjustoffset_entry".equals(getModel().getValue(USEDINMENU))) {
            pagename = getAdjustText();
        } else if ("bcm_analyticssolutiondata".equals(getModel().getValue(USEDINMENU))) {
            pagename = getOlapQueryText();
        }
        StringBuilder text = new StringBuilder();
        text.append(ResManager.loadKDString("设置","MemberDefaultValuePlugin_6", FI_BCM_FORMPLUGIN));
        text.append(pagename);
        text.append(ResManager.loadKDString("默认值","MemberDefaultValuePlugin_7", FI_BCM_FORMPLUGIN));
        label.setText(text.toString());
    }

    /**
     * 维度变化事件
     */
    private void dimensionChange() {
        String dimensionNumber = getSelectEntryDimensionNum();
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        // Assumes at least one row is selected when the dimension changes.
        int selectedRow = entryGrid.getSelectRows()[0];
        DynamicObject[] entryData = entryGrid.getEntryData().getDataEntitys();
        for (int i = 0; i < entryData.length; i++) {
            if (i != selectedRow) {
                if (entryData[i] == null) {
                    continue;
                }
                if (entryData[i].getString(DIMENSION) == null) {
                    continue;

                } else if (entryData[i].getString(DIMENSION).equals(dimensionNumber) && !"".equals(dimensionNumber)) {
                    getView().showTipNotification(ResManager.loadKDString("所选的维度有重复，请重新选择。","MemberDefaultValuePlugin_8", FI_BCM_FORMPLUGIN));
                    entryGrid.getEntryState().selectRow(selectedRow - 1);
                    getModel().deleteEntryRow(ENTRYENTITY, selectedRow);
                    return;
                }
            }
        }
        // Selection is read again because the duplicate path can change it. The reset only runs
        // while a row is still selected.
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows==null||selectRows.length<=0){
            return;
        }
        int index = entryGrid.getSelectRows()[0];
        getModel().setValue(HIDEN, Boolean.FALSE, index);
        getModel().setValue(DEFAULTVALUE, null, index);
        getModel().setValue(DEFAULTNUMBER, null, index);
        getModel().setValue(DEFAULTVALUEID, null, index);


    }

    /**
     * Returns the first selected row's dimension number, or null when no row is selected or the
     * row has no dimension.
     */
    private String getSelectEntryDimensionNum() {
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return null;
        }
        if (getModel().getValue(DIMENSION,rows[0]) == null) {
            return null;
        }
        String dimensionNumber = (String) getModel().getValue(DIMENSION, rows[0]);
        return dimensionNumber;
    }
    /**
     * Fills the dimension combo with the model's dimensions that have ishide false, ordered by
     * dseq and shown by name with number as value.
     */
    private void loadDimension(Long modelID){
        //获取维度表
        QFilter fdimenId =new QFilter("model.id", QCP.equals,modelID);
        QFilter qFilter2 = new QFilter("ishide", QCP.equals, false);
        QFilter[] filters = {fdimenId,qFilter2};
        DynamicObjectCollection dy = QueryServiceHelper.query("bcm_dimension","number,name,id,ishide",filters,"dseq");
        ComboEdit comboEdit = (ComboEdit) this.getControl(DIMENSION);
        List<ComboItem> data = new ArrayList();
        Map<String,String> dimensionMapNow = new HashMap(16);
        for(DynamicObject dimension : dy){
            dimensionMapNow.put(dimension.getString("number"),dimension.getString("name"));
            data.add(new ComboItem(new LocaleString(dimension.getString("name")), dimension.getString("number")));
        }
        // The cached number-to-name JSON lets save, comparisonData and addNew name dimensions in
        // messages and log text without another query.
        this.getView().getPageCache().put(DIMENSIONMAP, JSON.toJSONString(dimensionMapNow));
        comboEdit.setComboItems(data);

    }

    /**
     * Loads the current user's saved defaults for the model and menu. All five conditions must
     * hold: same model, same menu, scope "1", hiden false, and modifierld equal to the current
     * user id.
     */
    private DynamicObject[] getOldData(Long modelId, String useDinMenu) {
        QFilter qcf = new QFilter("model", QCP.equals,modelId);
        QFilter qcf1 = new QFilter(USEDINMENU, QCP.equals,useDinMenu);
        QFilter qcf2 = new QFilter(SCOPE, QCP.equals,SCOPEVALUE);
        QFilter qcf4= new QFilter(HIDEN, QCP.equals,Boolean.FALSE);
        String selectProperties="id,model,usedinmenu,scope,permclass,creatorid,modifierld,dimension,hiden,defaultvalue,defaultvalueid,defaultnumber,createdate,modifydate";
        //获取旧值
        DynamicObject[] oldData=null;
        QFilter qcf3 = new QFilter(MODIFIERFIELD, QCP.equals, Long.valueOf(this.getUserId()));
        oldData = BusinessDataServiceHelper.load("bcm_defaultvalue", selectProperties, new QFilter[]{qcf, qcf1,qcf2,qcf3,qcf4});
        return oldData;
    }

    /**
     * Required by IAfterEventHandle; this page has no spread events to react to.
     */
    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {

    }

    /**
     * Required by BasedataFuzzySearchListener; fuzzy-search results are left unchanged.
     */
    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {

    }
    /**
     * When closing with unsaved changes, asks whether to save and cancels the click.
     * confirmCallBack then finishes the close, so itemClick's close branch does not run. Without
     * changes, the click goes on to itemClick.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bar_close".equals(key)) {
            if (getModel().getDataChanged()) {
                this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？","ConvertSettingPlugin_29", FI_BCM_FORMPLUGIN), MessageBoxOptions.YesNo, new ConfirmCallBackListener("CallBack_bar_close", this));
                evt.setCancel(true);
                return;
            }
        }
    }
    /**
     * Handles the save-on-close question. On Yes, the bar_save permission is checked and the page
     * is validated; a validation message keeps the page open. Otherwise the data is saved. Both
     * Yes and No then clear the dirty flag, update the model cache and close the view.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getCallBackId().equals("CallBack_bar_close")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                this.checkPerm("bar_save");
                String checkPageData=this.checkPageData();
                if(StringUtils.isNotEmpty(checkPageData)){
                    getView().showTipNotification(checkPageData);
                    return;
                }
                save();
            }
            getModel().setDataChanged(false);
            getModel().updateCache();
            this.getView().close();
        }
    }

    /**
     * bar_save validates, saves and reloads the baseline. bar_close only writes an exit log entry
     * that describes pending changes.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            String tip=checkPageData();
            if(StringUtils.isEmpty(tip)){
                save();
                // The baseline is reloaded after saving so the next compare matches the stored
                // records. Without this, rows just added would be added again on a second save.
                Long modelId = Long.valueOf(((DynamicObject) getModel().getValue(MODEL)).getString("id"));
                String useDinMenu = (String) getModel().getValue(USEDINMENU);
                DynamicObject[] oldData = getOldData(modelId, useDinMenu);
                if (oldData == null || oldData.length == 0) {
                    getView().getPageCache().remove(OLDDATAS);
                } else {
                    DynamicObjectType dynamicObjectType = oldData[0].getDynamicObjectType();
                    getView().getPageCache().put(OLDDATAS, DynamicObjectSerializeUtil.serialize(oldData, dynamicObjectType));
                }
            }else{
                getView().showTipNotification(tip);
            }
            // The dirty flag is cleared even when validation fails and nothing was saved.
            getModel().setDataChanged(false);
        }else if("bar_close".equals(key)){

            // Invalid page data skips the exit log entirely.
            String checkPageData=this.checkPageData();
            if(StringUtils.isNotEmpty(checkPageData)){
                return;
            }
            List<DynamicObject> addNewList = new ArrayList();
            List<DynamicObject> updateList = new ArrayList();
            List<DynamicObject> deleteList = new ArrayList();
            String operationName = ResManager.loadKDString("退出","MemberDefaultValuePlugin_9", FI_BCM_FORMPLUGIN);
            StringBuilder operationDes = new StringBuilder(operationName);
            StringBuilder changeCon = new StringBuilder();
            pageLog(operationDes);
            // On close the lists are built only to produce the change text. Nothing is persisted,
            // because the records changed here are deserialized copies of the baseline.
            comparisonData(changeCon, addNewList, updateList, deleteList);
            if (changeCon.length() > 0) {
                operationDes.append(':');
                operationDes.append(changeCon);
                this.writeLog(operationName, operationDes.toString());
            } else {
                this.writeLog(operationName, operationDes.toString());
            }
            }

        }


    /**
     * Persists the difference between grid and baseline. When comparisonData finds no change, only
     * the log is written. Otherwise the whole save is aborted if any changed record uses a hidden
     * dimension of the model. Added and updated records must still point at existing members.
     * Adds, updates and deletes are then written and logged.
     */
    private void save() {
        List<DynamicObject> addNewList = new ArrayList();
        List<DynamicObject> updateList = new ArrayList();
        List<DynamicObject> deleteList = new ArrayList();
        String operationName = ResManager.loadKDString("保存","MemberDefaultValuePlugin_14", FI_BCM_FORMPLUGIN);
        StringBuilder operationDes = new StringBuilder(operationName);
        StringBuilder changeCon = new StringBuilder();
        pageLog(operationDes);
        comparisonData(changeCon, addNewList, updateList, deleteList);
        if (changeCon.length() > 0) {
            operationDes.append(':');
            operationDes.append(changeCon);

            //判断是否被隐藏
            DynamicObject[] template = new DynamicObject[0];
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            // 组装查询条件
            QFilter fdimenId =new QFilter("model", QCP.equals,model.getLong("id"));
            QFilter qFilter2 = new QFilter("ishide", QCP.equals, true);
            // 通过组装好的过滤条件，查询所需实体类型
            QFilter[] filters = {fdimenId,qFilter2};
            // Hidden dimensions of the model, checked one by one against every changed record.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension","number,name,id,ishide",filters,"dseq");
            if(!doc.isEmpty()){
                for(DynamicObject dy : doc){
                    String number = dy.getString(NUMBER);
                    List<DynamicObject> dol = Arrays.stream(addNewList.toArray(template)).filter(d -> number.equals(d.get(DIMENSION))).collect(Collectors.toList());
                    List<DynamicObject> dol1 =Arrays.stream(updateList.toArray(template)).filter(d -> number.equals(d.get(DIMENSION))).collect(Collectors.toList());
                    List<DynamicObject> dol2 =Arrays.stream(deleteList.toArray(template)).filter(d -> number.equals(d.get(DIMENSION))).collect(Collectors.toList());
                    // The first hidden dimension that any added, updated or deleted record uses
                    // stops the save with a message naming it.
                    if(dol.isEmpty()&&dol1.isEmpty()&&dol2.isEmpty()){
                        continue;
                    }
                    String dimensionMap=this.getView().getPageCache().get(DIMENSIONMAP);
                    HashMap<String,String> hashMap = (HashMap<String, String>) JSON.parseObject(dimensionMap, HashMap.class);
                    String dimensionName=hashMap.get(number);
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s维度已被隐藏，不可保存。","MemberDefaultValuePlugin_2", FI_BCM_FORMPLUGIN),dimensionName));
                    return;
                }
            }


            // The OR short-circuits: when an added record fails, updates are not checked. This
            // leaves the failing record's dimension and name in the page cache for the message.
            if(!(checkDimensionMemIsDelete(addNewList,this.getModelId()))||!(checkDimensionMemIsDelete(updateList,this.getModelId()))){
                String failTips=ResManager.loadKDString("已被删除，保存失败。","MemberDefaultValuePlugin_22", FI_BCM_FORMPLUGIN);
                getView().showTipNotification(getPageCache().get(DIMENSIONNUM)+getPageCache().get(DEFAULTVALUENAME)+failTips);
                return;
            }

            SaveServiceHelper.save(addNewList.toArray(template));
            SaveServiceHelper.update(updateList.toArray(template));
            // Deletes go through the bcm_defaultvalue entity type with the baseline records
            // collected for removal.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_defaultvalue"), deleteList.toArray());
            writeLog(operationName, operationDes.toString());
        } else {
            writeLog(operationName, operationDes.toString());
        }

        // Shown whenever the method reaches here, including the no-change path.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功!","MemberDefaultValuePlugin_15", FI_BCM_FORMPLUGIN));
    }


    /**
     * Returns false at the first record whose member id is not found in the model's member tree
     * for its dimension, and true when all are found or the list is empty. Each record's
     * defaultvalueid must parse as a long. Its dimension must be non-null, since a switch on null
     * throws; checkPageData enforces this for grid rows. Dimension numbers not listed use the
     * user-defined member tree.
     */
    private boolean checkDimensionMemIsDelete(List<DynamicObject> dataList, Long modelid) {
        QFilter qcf = new QFilter("model", QCP.equals,modelid);
        for(DynamicObject dy:dataList){
            QFilter qcf1 = new QFilter("id", QCP.equals,Long.parseLong(dy.getString(DEFAULTVALUEID)));

            switch (dy.getString(DIMENSION)) {
                case ENTITY1:
                    DynamicObject deleted = memberIsDeleted("bcm_entitymembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case ACCOUNT:
                    deleted = memberIsDeleted("bcm_accountmembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case SCENARIO:
                    deleted = memberIsDeleted("bcm_scenemembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case YEAR:
                    deleted = memberIsDeleted("bcm_fymembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case PERIOD:
                    deleted = memberIsDeleted("bcm_periodmembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case PROCESS:
                    deleted = memberIsDeleted("bcm_processmembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case CURRENCY:
                    deleted = memberIsDeleted("bcm_currencymembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case AUDITTRAIL:
                    deleted = memberIsDeleted("bcm_audittrialmembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case CHANGETYPE:
                    deleted = memberIsDeleted("bcm_changetypemembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case DATASORT:
                    deleted = memberIsDeleted("bcm_datasortmembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case MULTIGAAP:
                    deleted = memberIsDeleted("bcm_rulemembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case MYCOMPANY:
                    deleted = memberIsDeleted("bcm_mycompanymembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                case INTERNALCOMPANY:
                    deleted = memberIsDeleted("bcm_icmembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
                    break;
                default:
                    deleted = memberIsDeleted("bcm_userdefinedmembertree",dy,new QFilter[]{qcf, qcf1});
                    if(deleted==null){
                        return false;
                    }
            }

        }
        return true;
    }



    /**
     * Looks the member up by the given filters and returns it, or null when it is missing. The
     * checked record's dimension and default value go into the page cache on every call. After a
     * false from checkDimensionMemIsDelete, they therefore name the missing member.
     */
    private DynamicObject memberIsDeleted(String entityName,DynamicObject dy,QFilter[] filters) {
        DynamicObject deleted = BusinessDataServiceHelper.loadSingle(entityName, "id", filters);
        this.getPageCache().put(DIMENSIONNUM,dy.getString(DIMENSION));
        this.getPageCache().put(DEFAULTVALUENAME,dy.getString(DEFAULTVALUE));
        return deleted;
    }

    /**
     * With a model selected, stores it as the user's last choice and clears the deleted-member
     * message keys. With no model, neither happens.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        if (model != null) {
            String modelId = model.getString("id");
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            getPageCache().remove(DIMENSIONNUM);
            getPageCache().remove(DEFAULTVALUENAME);
        }
    }

    /**
     * Appends the localized "set" text, the model's localized name, the page name and "page
     * default value" to the log description. The model must be selected, because its name is read
     * without a null check.
     */
    private void pageLog(StringBuilder operationDes) {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        String usedinmenu = (String) getModel().getValue(USEDINMENU);
        String pageName = "";
        if ("bcm_adjustoffset_entry".equals(getModel().getValue(USEDINMENU))) {
            pageName = getAdjustText();
        } else if ("bcm_analyticssolutiondata".equals(getModel().getValue(USEDINMENU))) {
            pageName = getOlapQueryText();
        }
        String modelName = model.getLocaleString(NAME).getLocaleValue();
        operationDes.append(ResManager.loadKDString("设置","MemberDefaultValuePlugin_6", FI_BCM_FORMPLUGIN));
        operationDes.append(modelName);
        operationDes.append(pageName);
        operationDes.append(ResManager.loadKDString("页面默认值","MemberDefaultValuePlugin_11", FI_BCM_FORMPLUGIN));
    }

    /**
     * Compares the grid with the cached baseline and fills the three lists, adding log text for
     * each change. Grid rows are matched to baseline records by dimension number. Example:
     * baseline Entity=A, Year=Y1 and grid Entity=B, Period=P1 give one update (Entity to B), one
     * delete (Year) and one add (Period).
     */
    private void comparisonData(StringBuilder changeCon, List<DynamicObject> addNewList,List<DynamicObject> updateList,List<DynamicObject> deleteList) {
        Long userId=this.getUserId();
        Date time=TimeServiceHelper.now();
        DynamicObjectType bcmdefaultvalueType=EntityMetadataCache.getDataEntityType("bcm_defaultvalue");
        String oldDatas = getView().getPageCache().get(OLDDATAS);
        DynamicObjectCollection entryentity1 = getModel().getEntryEntity(ENTRYENTITY);
        DynamicObject[] template = new DynamicObject[0];
        DynamicObject[] dynamicObjects = entryentity1.toArray(template);
        // Matched rows are removed from this copy, so the model's entry collection keeps every row
        // and the copy ends up holding only unmatched rows.
        DynamicObjectCollection clone=(DynamicObjectCollection) entryentity1.clone();
        // With no baseline in the cache, the loop is skipped and every grid row goes to addNew.
        if(oldDatas!=null){

            Object[] entryentity = DynamicObjectSerializeUtil.deserialize(oldDatas, bcmdefaultvalueType);
            for (Object item : entryentity) {
                DynamicObject dy=(DynamicObject) item;
                String dimension = dy.getString(DIMENSION);
                String dimensionMap=this.getView().getPageCache().get(DIMENSIONMAP);
                HashMap<String,String> hashMap = (HashMap<String, String>) JSON.parseObject(dimensionMap, HashMap.class);
                String dimensionName=hashMap.get(dimension);
                List<DynamicObject> ownDoL =  Arrays.stream(dynamicObjects).filter(d -> dy.get(DIMENSION).equals(d.get(DIMENSION))).collect(Collectors.toList());
                // No grid row has this dimension any more, so the stored record is stamped with
                // the current user and time and queued for deletion.
                if(ownDoL.isEmpty()){
                    changeCon.append(ResManager.loadKDString("删除","MemberDefaultValuePlugin_16", FI_BCM_FORMPLUGIN));
                    changeCon.append(dimensionName);
                    changeCon.append(ResManager.loadKDString("维度的默认值为","MemberDefaultValuePlugin_17", FI_BCM_FORMPLUGIN));
                    changeCon.append(dy.get(DEFAULTVALUE));
                    changeCon.append(';');
                    dy.set(MODIFIERFIELD,userId);
                    dy.set(MODIFYTIME,time);
                    deleteList.add(dy);
                    continue;
                }else if(!dy.get(DEFAULTVALUE).equals(ownDoL.get(0).getString(DEFAULTVALUE))
                        || !Objects.equals(dy.getString(DEFAULTVALUEID), ownDoL.get(0).getString(DEFAULTVALUEID))
                        || dy.getBoolean(HIDEN) != ownDoL.get(0).getBoolean(HIDEN)){
                    changeCon.append(ResManager.loadKDString("修改","MemberDefaultValuePlugin_18", FI_BCM_FORMPLUGIN));
                    changeCon.append(dimensionName);
                    changeCon.append(ResManager.loadKDString("维度的默认值为","MemberDefaultValuePlugin_17", FI_BCM_FORMPLUGIN));
                    changeCon.append(ownDoL.get(0).getString(DEFAULTVALUE));
                    changeCon.append(';');
                    dy.set(DEFAULTVALUE,ownDoL.get(0).get(DEFAULTVALUE));
                    dy.set(DEFAULTVALUEID,ownDoL.get(0).get(DEFAULTVALUEID));
                    dy.set(DEFAULTNUMBER,ownDoL.get(0).get(DEFAULTNUMBER));
                    dy.set(HIDEN,ownDoL.get(0).get(HIDEN));
                    dy.set(MODIFIERFIELD,userId);
                    dy.set(MODIFYTIME,time);
                    updateList.add(dy);
                }
                // Rows matched without any change are also removed here, so they are neither
                // updated nor added.
                if(clone.contains(ownDoL.get(0))){
                    clone.remove(ownDoL.get(0));
                }
            }
        }
        addNew(changeCon, addNewList, clone);
    }

    /**
     * Turns each unmatched grid row into a new bcm_defaultvalue record and writes one "add" log
     * fragment per row. Model, menu and scope come from the page header; dimension, hiden and
     * default fields come from the row. Creator and modifier are both the current user, so
     * getOldData finds these records again for this user.
     */
    private void addNew(StringBuilder changeCon, List<DynamicObject> addNewList, DynamicObjectCollection clone) {
        if(!clone.isEmpty()){
            List<DynamicObject> newDatas = new ArrayList();
            for(DynamicObject dynamicObject:clone){
                String dimension = dynamicObject.getString(DIMENSION);
                String dimensionMap=this.getView().getPageCache().get(DIMENSIONMAP);
                HashMap<String,String> hashMap = (HashMap<String, String>) JSON.parseObject(dimensionMap, HashMap.class);
                String dimensionName=hashMap.get(dimension);
                changeCon.append(ResManager.loadKDString("新增","MemberDefaultValuePlugin_19", FI_BCM_FORMPLUGIN));
                changeCon.append(dimensionName);
                changeCon.append(ResManager.loadKDString("维度的默认值为","MemberDefaultValuePlugin_17", FI_BCM_FORMPLUGIN));
                changeCon.append(dynamicObject.getString(DEFAULTVALUE));
                changeCon.append(';');

                DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("bcm_defaultvalue");
                newData.set("model", getModel().getValue("model"));
                newData.set("usedinmenu", getModel().getValue(USEDINMENU));
                newData.set(DIMENSION, dynamicObject.getString(DIMENSION));
                newData.set(HIDEN, dynamicObject.getString(HIDEN));
                newData.set(SCOPE, getModel().getValue(SCOPE));
                newData.set(DEFAULTVALUE, dynamicObject.getString(DEFAULTVALUE));
                newData.set(DEFAULTVALUEID, dynamicObject.getString(DEFAULTVALUEID));
                newData.set(DEFAULTNUMBER, dynamicObject.getString(DEFAULTNUMBER));
                newData.set("creatorid", Long.valueOf(this.getUserId()));
                newData.set("createdate",TimeServiceHelper.now());
                newData.set("modifierld", Long.valueOf(this.getUserId()));
                newData.set("modifydate",TimeServiceHelper.now());
                newDatas.add(newData);
            }
            addNewList.addAll(newDatas);
        }
    }
    /*
    判断页面数据是否合法
     */

    private String checkPageData(){
        String checkRsultmessage = null;
        boolean modeBlank = getModel().getValue("model") == null;
        boolean getModelLoss = getModel().getValue("usedinmenu")== null;
        if(modeBlank || getModelLoss){
            checkRsultmessage=ResManager.loadKDString("存在没有录入的信息。","MemberDefaultValuePlugin_21", FI_BCM_FORMPLUGIN);
            return checkRsultmessage;
        }else{
            DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
            DynamicObject[] template = new DynamicObject[0];
            DynamicObject[] dynamicObjects = entryentity.toArray(template);
            if(!entryentity.isEmpty()){
                List<DynamicObject> ownDoL =  Arrays.stream(dynamicObjects).filter(d -> d.get(DIMENSION)==null||d.get(DEFAULTVALUE)==null
                        ||"".equals(d.get(DIMENSION))||"".equals(d.get(DEFAULTVALUE))).collect(Collectors.toList());
                if(!ownDoL.isEmpty()){
                    checkRsultmessage=ResManager.loadKDString("存在没有录入的信息。","MemberDefaultValuePlugin_21", FI_BCM_FORMPLUGIN);
                    return checkRsultmessage;
                }
            }
            // Temporary bcm_defaultvalue objects hold just the fields the member check reads,
            // taken from every row. They are never saved.
            List<DynamicObject> pageDataList = new ArrayList(entryentity.size());
            for(int i = 0; i<entryentity.size();i++) {
                DynamicObject pageData = BusinessDataServiceHelper.newDynamicObject("bcm_defaultvalue");
                pageData.set("model", getModel().getValue("model"));
                pageData.set(DIMENSION, entryentity.get(i).getString(DIMENSION));
                pageData.set(DEFAULTVALUEID, entryentity.get(i).getString(DEFAULTVALUEID));
                pageData.set(DEFAULTVALUE, entryentity.get(i).getString(DEFAULTVALUE));
                pageDataList.add(pageData);
            }
            // One missing member fails the check, and the message combines the cached dimension,
            // the default value and the localized "deleted" text.
            if(!(checkDimensionMemIsDelete(pageDataList,this.getModelId()))){
                String failTips=ResManager.loadKDString("已被删除，保存失败。","MemberDefaultValuePlugin_22", FI_BCM_FORMPLUGIN);
                checkRsultmessage =getPageCache().get(DIMENSIONNUM)+getPageCache().get(DEFAULTVALUENAME)+failTips;
            }
            return checkRsultmessage;
        }

}
}
