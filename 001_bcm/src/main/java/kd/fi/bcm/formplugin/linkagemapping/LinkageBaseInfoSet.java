/*
 * Runs a dialog that edits the number, name, description and effective year and period rows of a
 * linkage mapping and hands them back to the form that opened it. afterCreateNewData fills the
 * fields from custom parameters, either a bare number or a serialized baseInfo map, and caches the
 * starting number and the model and scenario ids. On OK, click validates the fields, then returns
 * a map of number, name, description and effective to the parent and closes. propertyChanged keeps
 * each row's year and year scope consistent and drops a row's cached period ids when its period
 * changes.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

public class LinkageBaseInfoSet extends AbstractBaseFormPlugin {

    private static final String YEAR = "yearcol";
    private static final String PERIOD = "periodcol";
    private static final String YEAR_SCOPE = "yearscopecol";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String DESCRIPTION = "description";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok drives click, the toolbar drives itemClick, and both F7 columns route to
        // beforeF7Select before a value is chosen.
        addClickListeners("btnok");
        addItemClickListeners("advcontoolbarap");
        BasedataEdit yearcol = this.getControl("yearcol");
        yearcol.addBeforeF7SelectListener(this);
        BasedataEdit periodCol = this.getControl("periodcol");
        periodCol.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String viewId = (String) fsp.getCustomParam("viewId");
        String number = (String)fsp.getCustomParam(NUMBER);
        // A bare number parameter presets the field; a baseInfo parameter, when present,
        // overwrites it with its own number.
        if(number != null){
            this.getModel().setValue(NUMBER, number);
        }
        String baseInfoStr = (String)fsp.getCustomParam("baseInfo");
        if(baseInfoStr != null){
           // Reads back the same keys that click puts into the map it returns to the parent.
           Map<String, Object> baseInfo = deSerializedBytes(baseInfoStr);
            number = baseInfo.get(NUMBER).toString();
            this.getModel().setValue(NUMBER, number);
            this.getModel().setValue("name", baseInfo.get("name"));
            this.getModel().setValue(DESCRIPTION, baseInfo.get(DESCRIPTION));
            // Effective rows come from the map when it holds them; otherwise, given a viewId, they
            // are loaded through that id and bcm_linkagemapping.
            if(baseInfo.get("effective")!=null){
                EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), this.getPageCache(), (Map<String, Long>)baseInfo.get("effective"));
            }else if(viewId!=null){
                EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), this.getPageCache(), Long.parseLong(viewId), "bcm_linkagemapping");
            }
        }
        // oldNumber lets click skip the duplicate check for an unchanged number; it stays null
        // when neither parameter gave a number.
        this.getPageCache().put("oldNumber", number);
        Long modelId = (Long)fsp.getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        if (fsp.getCustomParam("KEY_SCENARIO_ID") != null) {
            this.getPageCache().put("SCENARIO_ID", fsp.getCustomParam("KEY_SCENARIO_ID").toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();
        if (key.equals("btnok")) {
            // Checks run in this order and stop at the first failure, showing a tip and leaving
            // the dialog open: blank number, number format, blank name, number already used.
            String number = (String) this.getModel().getValue(NUMBER);
            if (StringUtils.isBlank(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码。","LinkageBaseInfoSet_0",FI_BCM_FORMPLUGIN,new Object[0]));
                return;
            }
            if(!BCMNumberRule.checkNumber(number)){
                this.getView().showTipNotification(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","LinkageBaseInfoSet_4",FI_BCM_FORMPLUGIN,new Object[0]));
                return;
            }
            String name = (String) this.getModel().getValue("name");
            if (StringUtils.isBlank(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。","LinkageBaseInfoSet_1",FI_BCM_FORMPLUGIN,new Object[0]));
                return;
            }
            String oldNumber = this.getPageCache().get("oldNumber");
            Map<String, Object> baseInfo = new HashMap<>();
            // The duplicate check is skipped when the number is unchanged, so a record is not
            // reported as clashing with itself; a new mapping has no oldNumber in the cache, so
            // its number is always checked.
            if (!number.equals(oldNumber)) {
                FormShowParameter fsp = this.getView().getFormShowParameter();
                long modelId = (long) fsp.getCustomParam("KEY_MODEL_ID");
                // Without KEY_SCENARIO_ID (afterCreateNewData allows it to be absent) the scenario
                // is 0, as the mapping editor saves a mapping of no scenario.
                long scenarioId = fsp.getCustomParam("KEY_SCENARIO_ID") == null ? 0L : (long) fsp.getCustomParam("KEY_SCENARIO_ID");
                // E.g. model 10, scenario 0 and number LM01 match only bcm_linkagemapping rows
                // with all three values, so the same number may exist under another model or
                // scenario.
                QFilter[] filters = (new QFBuilder("model", "=", modelId)).add("scenario", "=", scenarioId).add(NUMBER, "=", number).toArray();
                if (QueryServiceHelper.exists("bcm_linkagemapping", filters)) {
                    this.getView().showTipNotification(String.format("%1$s%2$s%3$s", ResManager.loadKDString("编码“","LinkageBaseInfoSet_2",FI_BCM_FORMPLUGIN,new Object[0]), number, ResManager.loadKDString("”已存在。","LinkageBaseInfoSet_3",FI_BCM_FORMPLUGIN,new Object[0])));
                    return;
                }
            }
            baseInfo.put(NUMBER, number);
            baseInfo.put("name", name);
            baseInfo.put(DESCRIPTION, (String) this.getModel().getValue(DESCRIPTION));
            // 生效年、期间信息
            baseInfo.put("effective", EffectiveYearPeriodUtil.saveEffectiveInfo(getModel()));
            this.getView().returnDataToParent(baseInfo);
            this.getView().close();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("addrow")) {
            this.getModel().createNewEntryRow(ENTRY_ENTITY);
        } else if (key.equals("deleterow")) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            // Removes the rows currently selected in the entry grid.
            this.getModel().deleteEntryRows(ENTRY_ENTITY, entryGrid.getSelectRows());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (YEAR.equals(key) || PERIOD.equals(key)) {
            // Only the year and period columns are handed to EffectiveYearPeriodUtil, with the
            // model id, model and page cache; other F7 fields are left alone.
            EffectiveYearPeriodUtil.beforeF7Select(event, getModelId(), key, getModel(), getPageCache());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(PERIOD.equals(key)) {
            // periodIds holds a set of period ids per row index; after a period edit the current
            // row's set is removed, so that row no longer has a cached set.
            String periodIdsStr = this.getPageCache().get("periodIds");
            if(periodIdsStr!=null) {
                Map<Integer,Set<Long>> map = deSerializedBytes(periodIdsStr);
                map.remove(this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                this.getPageCache().put("periodIds", toByteSerialized(map));
            }
        }
        // The current row index is read once and used by both the year and year scope rules below.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if(YEAR.equals(key)) {
            // Filling an empty year sets the scope to this year and clearing it sets all years; a
            // change from one year to another leaves the scope as it is.
            if(e.getChangeSet()[0].getOldValue()==null) {
                this.getModel().setValue(YEAR_SCOPE, YearScopeEnum.THISYEAR.getValue(), index);
                this.getView().updateView(YEAR_SCOPE,index);
            }
            if(e.getChangeSet()[0].getNewValue()==null) {
                this.getModel().setValue(YEAR_SCOPE, YearScopeEnum.ALLYEAR.getValue(), index);
                this.getView().updateView(YEAR_SCOPE,index);
            }
        }
        if (YEAR_SCOPE.equals(key)){
            // With no year the scope is forced back to all years, and choosing all years clears
            // the year, so a row with all years never keeps a year.
            if (this.getModel().getEntryRowEntity(ENTRY_ENTITY, index).get(YEAR) == null) {
                this.getModel().setValue(YEAR_SCOPE, YearScopeEnum.ALLYEAR.getValue(), index);
                this.getView().updateView(YEAR_SCOPE, index);
            } else if(YearScopeEnum.ALLYEAR.getValue().equals(e.getChangeSet()[0].getNewValue())) {
                this.getModel().setValue(YEAR,null, index);
                this.getView().updateView(YEAR, index);
            }
        }

    }
}
