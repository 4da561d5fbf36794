/*
 * Fills a read-only entry grid with the models that share the data source of the origin model.
 * initEntryRows does each build: it runs after a new form is created, when the refresh toolbar
 * button is clicked and on every property change, and it replaces the whole grid each time. Rows
 * from bcm_model come first and are limited to the ids the current user may reach. Rows from
 * epm_model follow, and each row carries a localized apptype label that tells the two kinds apart.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

public class IsoModelListPlugin extends AbstractBaseDMFormPlugin {


    @Override
    public String getModelSign() {
        return "dmmodel";
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEntryRows(getOriginSourceModel());
        this.setValue("dmmodel",getDMModelId());
    }

    /**
     * Nothing changes when there is no origin model or when the origin is itself an fidm_model
     * record; a model whose modeltype is "3" gets a tip notification instead of a grid.
     */
    private void initEntryRows(DynamicObject dmModel){
        if (dmModel == null || dmModel.getDynamicObjectType().getName().equalsIgnoreCase("fidm_model")) {
            return;
        }
        if (!"3".equals(dmModel.getString("modeltype"))) {
            // Reachable bcm model ids are the union of the models from the user's role permission
            // for this app and the models returned by MemberPermHelper; an id found in both
            // appears once in the set.
            Set<Long> modelIds = new HashSet<>(10);
            modelIds.addAll(BcmFunPermissionHelper.getRoleModel(RequestContext.get().getCurrUserId(), "bcm_model",
                    ModelUtil.queryApp(getView()), "bcm_dimensionmanager", "47150e89000000ac"));
            modelIds.addAll(MemberPermHelper.getLimitedModelListByUser());
            QFBuilder qb= new QFBuilder("datasource", "=", Long.valueOf(dmModel.getLong("datasource.id")));
            // The epm_model list is loaded with only the data source condition, so it is not
            // limited to the permitted ids.
            Map<Object, DynamicObject> rptModelList=BusinessDataServiceHelper.loadFromCache("epm_model",qb.toArray());

            // The id condition is added to the same builder only after the epm_model load; moving
            // this line up would also restrict the epm_model rows to bcm model ids.
            qb.add(new QFilter("id","in",modelIds));
            Map<Object, DynamicObject> bcmModelList=BusinessDataServiceHelper.loadFromCache("bcm_model",qb.toArray());

            TableValueSetter ts = new TableValueSetter();
            // index is shared by both loops, so epm_model rows continue after bcm_model rows: with
            // two bcm models and three epm models the rows take indexes 0-1 and 2-4.
            int index = 0;
            if (bcmModelList.size() > 0) {
                for (DynamicObject model : bcmModelList.values()) {
                    ts.set("number", model.getString("number"), index);
                    ts.set("shownumber", model.getString("shownumber"), index);
                    ts.set("name", model.getString("name"), index);
                    ts.set("startfy", model.getString("startfy"), index);
                    ts.set("presetyear", model.getInt("presetyear"), index);
                    ts.set("beginyearofmonth", model.getString("beginyearofmonth"), index);
                    ts.set("datasource", model.getString("datasource.name"), index);
                    ts.set("description", model.getString("description"), index);
                    ts.set("modifier", model.getString("modifier.name"), index);
                    ts.set("modifytime", model.getDate("modifytime"), index);
                    ts.set("creator", model.getString("creator.name"), index);
                    ts.set("createtime", model.getDate("createtime"), index);
                    ts.set("apptype", ResManager.loadKDString("合并体系","IsoModelListPlugin_0", "fi-bcm-formplugin"), index);
                    index++;
                }
            }
            if (rptModelList.size() > 0) {
                for (DynamicObject model : rptModelList.values()) {
                    ts.set("number", model.getString("number"), index);
                    ts.set("shownumber", model.getString("shownumber"), index);
                    ts.set("name", model.getString("name"), index);
                    ts.set("startfy", model.getString("startfy"), index);
                    ts.set("presetyear", model.getInt("presetyear"), index);
                    ts.set("beginyearofmonth", model.getString("beginyearofmonth"), index);
                    ts.set("datasource", model.getString("datasource.name"), index);
                    ts.set("description", model.getString("description"), index);
                    ts.set("modifier", model.getString("modifier.name"), index);
                    ts.set("modifytime", model.getDate("modifytime"), index);
                    ts.set("creator", model.getString("creator.name"), index);
                    ts.set("createtime", model.getDate("createtime"), index);
                    ts.set("apptype", ResManager.loadKDString("预算体系","IsoModelListPlugin_1", "fi-bcm-formplugin"), index);
                    index++;
                }
            }
            // Existing rows are deleted before the batch insert so that a refresh replaces the
            // grid instead of appending to it, and the data-changed flag is cleared so the rebuilt
            // rows are not taken as user edits.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", ts);
            model.setDataChanged(false);
            // Paging goes back to the first page and row state is cleared because the earlier rows
            // are gone; the grid is then disabled because it only displays data.
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            entryGrid.setPageIndex(1);
            entryGrid.clearEntryState();
            this.getView().setEnable(false,"entryentity");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系无同源体系","IsoModelListPlugin_2", "fi-bcm-formplugin"));
        }
    }

    /**
     * Other toolbar keys reach the default branch and are ignored here after the base class has
     * handled them.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key=evt.getItemKey();
        switch (key){
            case "btn_refresh":
                initEntryRows(getOriginSourceModel());
                break;
            case "btn_close":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * A change to any field, not only dmmodel, reloads the whole grid from the origin model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        initEntryRows(getOriginSourceModel());
    }

}
