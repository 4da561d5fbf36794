/*
 * Edits the CM018 configuration setting of the current model: a report-check flag, a process
 * selection and an entry grid of organization members with a range each. When data is bound, each
 * grid row gets its parent property id from a custom-property lookup, and the stored CM018 record
 * sets the flag and the process selection. Rows are added through a modal member picker, whose
 * "selectmember" close callback merges the returned members, and rows are removed from the grid
 * selection. The save button writes the flag and a JSON payload to bcm_configsetting, clears the
 * config cache and then invokes the form's "save" operation, where beforeDoOperation validates the
 * rows by throwing.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.config.ProcessSelectionEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class RptParamConfigPlugin extends AbstractBaseFormPlugin {

    private static final String ENTITY = "entity";
    private static final String RANGE_VALUE = "rangevalue";
    private static final String CHECK_REPORT = "checkreport";
    private static final String PROCESS_SELECTION = "processselection";
    /**
     * Key of the organization entry entity and also of its EntryGrid control; the grid handlers
     * look the control up by this key.
     */
    public static final String SELECT_ORG_ENTITY_ID = "dentity";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Everything in this block depends on the model having the organization entry, including
        // loading the CM018 record.
        if (getModel().getProperty("dentity") != null) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("dentity");
            // 查出自定义属性
            Set<Long> collect = entryEntity.stream()
                    .map(entity -> Long.parseLong(entity.getString("oid")))
                    .collect(Collectors.toSet());
            // Each row's "oid" is parsed with Long.parseLong, so a non-numeric oid throws
            // NumberFormatException; Collectors.toMap below throws IllegalStateException if two
            // returned records share an id.
            List<DynamicObject> definedDynamicObjects = QueryMemberDetailsHelper.getDefinedPropertyByIds(collect);
            Map<String, String> id2PidMap = definedDynamicObjects.stream()
                    .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("propertyid.id")));
            // 设置父属性ID
            for (int i = 0; i < entryEntity.size(); i++) {
                // Only rows whose oid matches a custom property get a pid; a non-blank pid is what
                // marks a row as a custom property in beforeSaveCheck.
                String pid = id2PidMap.get(entryEntity.get(i).getString("oid"));
                if (null != pid) {
                    this.getModel().setValue("pid", pid, i);
                }
            }
            // Clears the dirty flag raised by the pid writes above, so binding alone does not mark
            // the form as changed.
            this.getModel().setDataChanged(false);
            DynamicObject cm018Info = getCM018Info();
            this.getModel().setValue(CHECK_REPORT, cm018Info.getBoolean("config"));
            this.getModel().setValue(PROCESS_SELECTION, getProcessSelection(cm018Info));
            // Process selection is editable only while config is true, the same rule
            // propertyChanged keeps when the checkbox is toggled.
            this.getView().setEnable(cm018Info.getBoolean("config"), PROCESS_SELECTION);
        }

        // View status makes the form read-only by hiding the save button and disabling the
        // "flexpanelap" panel.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus()))
        {
            this.getView().setVisible(false, "btnsave");
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"flexpanelap"});
        }
        // 隐藏情景和期初状态字段
        this.getView().setVisible(false, "scenario","initperiodstatus");
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()))
        {
            // In edit status the identity fields filled by afterCreateNewData stay fixed.
            getView().setEnable(Boolean.valueOf(false), "number");
            getView().setEnable(Boolean.valueOf(false), "name");
            getView().setEnable(Boolean.valueOf(false), "description");
            getView().setEnable(Boolean.valueOf(false), "model");
        }
        // 描述与CM018配置描述保持一致
        Object description = this.getModel().getValue("description");
        // A null description is compared as an empty string, so it is always replaced with the
        // CM018 description.
        if(!StringUtils.equals(ConfigEnum.CM018.getDescription(), Objects.nonNull(description)? description.toString():"")){
            this.getModel().setValue("description", ConfigEnum.CM018.getDescription());
        }
    }

    /**
     * Reads "processselection" from the record's json text, but only if the record type has a
     * "json" property; it falls back to REPORTCOMMIT when that property is absent, the text does
     * not parse to an object, or the key is missing.
     */
    private String getProcessSelection(DynamicObject cm018Info) {
        if (cm018Info.getDataEntityType().getProperties().containsKey("json")) {
            JSONObject json = JSONObjectUtil.parseObjectOrder(cm018Info.getString("json"));
            if (json != null && json.get(PROCESS_SELECTION) != null) {
                return json.get(PROCESS_SELECTION).toString();
            }
        }
        return ProcessSelectionEnum.REPORTCOMMIT.getValue();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record takes number, name and description from the CM018 enum entry and is bound
        // to the current model id.
        ConfigEnum configDataByNumber = ConfigEnum.getConfigDataByNumber("CM018");
        getModel().setValue("number", configDataByNumber.getNumber());
        getModel().setValue("name", configDataByNumber.getName());
        getModel().setValue("description", configDataByNumber.getDescription());
        getModel().setValue("model", getModelId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the only ones routed by click; any other key falls through the
        // default branch.
        this.addClickListeners("addrow","deleterow", "btnsave");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // 按体系过滤，并排除情景维度
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        // Applies to every F7 on this form: only members of the model in custom param
        // "KEY_MODEL_ID" are offered, and the scenario dimension is excluded by number.
        QFilter qFilter =new  QFilter("model", "=", modelId);
        qFilter.and("number","!=", SysDimensionEnum.Scenario.getNumber());
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if(propertyName.equalsIgnoreCase(CHECK_REPORT)){
            // Only the first change-set entry is read; its new value drives whether process
            // selection is enabled.
            Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();
            this.getView().setEnable(newValue, PROCESS_SELECTION);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnsave":
                this.save();
                break;
            case "addrow":
                this.showSelectOrgView();
                break;
            case "deleterow":
                this.deleteOrgMember();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The live entry collection is read before the switch, whatever the action id, and is
        // compared against the picker result.
        DynamicObjectCollection olddoc = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
        switch (actionId) {
            case "selectmember":
                // Null return data means the picker closed without a selection, so the grid is
                // left unchanged.
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                    this.selectOrgMember(olddoc, newdoc);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returned rows are read by position: 2 num, 3 entity, 4 oid, 5 range value, 6 pid. A member
     * counts as a duplicate only when both oid and range match an existing row, so the same member
     * with a different range is added as a new row.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = this.getModel();
        boolean isexist = false;
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = (EntryGrid) this.getControl(SELECT_ORG_ENTITY_ID);
        // The selection is captured before rows are added, so rows already selected stay selected
        // afterwards.
        int[] rows = eg.getSelectRows();
        for (DynamicObject newone : newdoc) {
            isexist = false;
            for (DynamicObject oldone : olddoc) {
                if (newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get(RANGE_VALUE))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
                model.setValue(ENTITY, newone.get(3), index);
                model.setValue(RANGE_VALUE, newone.get(5), index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                model.setValue("num", newone.get(2), index);
                list.add(index);
            }
        }
        // The previous selection and the new row indexes are merged in a HashSet, which drops
        // duplicates; iteration order is not fixed, so the focus row rows[0] is whichever index
        // comes first.
        for (int t : rows) {
            list.add(t);
        }
        // With no new rows and no prior selection there is nothing to select.
        if (list.size() == 0) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        eg.selectRows(rows, rows[0]);
    }

    private void showSelectOrgView() {
        // The model id goes into the page cache as a string; the picker opens modally with custom
        // param dimension "1", and its result comes back through closedCallBack under
        // "selectmember".
        long modelId = getModelId();
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void deleteOrgMember() {
        EntryGrid eg = (EntryGrid) this.getControl(SELECT_ORG_ENTITY_ID);
        // Deletes the grid's selected rows; when none are selected it shows a tip and deletes
        // nothing.
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "RptParamConfigPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return ;
        }
        this.getModel().deleteEntryRows(SELECT_ORG_ENTITY_ID, row);
    }

    private void save() {
        Boolean checkReport =(Boolean) this.getModel().getValue(CHECK_REPORT);
        String processSelection = (String)this.getModel().getValue(PROCESS_SELECTION);

        // The JSON payload holds only the processselection key, so it replaces the whole stored
        // json text.
        Map<String, Object> json = new HashMap<>(1);
        json.put(PROCESS_SELECTION, processSelection);

        QFBuilder qfBuilder = new QFBuilder("number", "=", "CM018")
                .add("model", "=", this.getModelId());


        // The record is loaded through BusinessDataServiceHelper so that it can be updated; config
        // is stored as the string "1" or "0" according to the checkbox.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "id,config,number,modifytime,modifier,json",
                qfBuilder.toArray());
        if (checkReport) {
            dy.set("config", "1");
        }else{
            dy.set("config", "0");
        }
        dy.set("json", new JSONObject(json).toJSONString());
        dy.set("modifytime", TimeServiceHelper.now());
        dy.set("modifier", getUserId());
        SaveServiceHelper.update(dy);

        // 删除缓存
        ConfigServiceHelper.remove(getModelId(), "CM018");
        //保存关闭视图，关闭dirty
        this.getModel().setDataChanged(false);
        // invokeOperation runs the form's save operation through beforeDoOperation and
        // beforeSaveCheck; if that throws KDBizException, the success notice and close below are
        // not reached.
        this.getView().invokeOperation("save");
        this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "RptParamConfigPlugin_7", "fi-bcm-formplugin",
                        new Object[0]));
        this.getView().close();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The row check runs before every operation the form performs, not only save.
        super.beforeDoOperation(args);
        beforeSaveCheck();
    }

    /**
     * Rows with a blank pid are skipped. A custom-property row whose range value is "110" or "90"
     * throws with a 1-based row number and the entity value; for example, a failing entry at index
     * 2 is reported as row 3.
     */
    private void beforeSaveCheck() {
        DynamicObjectCollection dentity = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
        for (int i = 0; i < dentity.size(); i++) {
            if (((getModel().getValue("pid", i)).toString().trim().isEmpty())) {
                continue;
            }
            // 自定义属性组织不能选择范围110或90
            if (getModel().getValue("rangevalue", i).equals("110") ||
                    getModel().getValue("rangevalue", i).equals("90")
            ) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行，组织【%s】为自定义属性，不能选择【所有下级_仅明细成员】或【所有下级_仅非明细成员】范围",
                        "RptParamConfigPlugin_2", "fi-bcm-formplugin", new Object[0]),
                        i + 1, getModel().getValue(ENTITY, i)));
            }
        }
    }


    /**
     * Returns false with a tip when no model is given, or when the current user is not among the
     * users listed in bcm_modelperm for the model's masterId; no permission rows at all also gives
     * false. In that second case the model's name is looked up for the message.
     */
    private boolean checkModelPermByUserId(DynamicObject searchmodel) {
        if (searchmodel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系参数不能为空。", "RptParamConfigPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        QFilter qFilter = new QFilter("model", "=", searchmodel.getLong("masterId"));
        DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_modelperm", "modelpermentry.eusers", qFilter.toArray());
        if (!dyc.stream().anyMatch(d -> d.getLong("modelpermentry.eusers") == getUserId())) {
            QFilter nameFilter =new  QFilter("masterId", "=", searchmodel.getLong("masterId"));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "name", nameFilter.toArray());
            String name = dy.getString("name");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("没有%s体系管理权，不能修改。", "RptParamConfigPlugin_4", "fi-bcm-formplugin", new Object[0]), name));
            return false;
        }
        return true;
    }


    /**
     * Read-only query of the current model's CM018 record, returning id, number, config and json;
     * afterBindData uses it only for display, while save loads the record again to update it.
     */
    private DynamicObject getCM018Info(){
        QFilter qFilter = new QFilter("model", "=", this.getModelId()).and("number", "=", "CM018");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_configsetting", "id, number, config, json", qFilter.toArray());
        return dynamicObject;
    }
}
