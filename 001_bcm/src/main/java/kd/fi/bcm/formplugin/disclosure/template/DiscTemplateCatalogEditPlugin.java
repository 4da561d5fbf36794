/*
 * Edit form for a node of the disclosure template catalog tree (fidm_tmplcatalog). A new node
 * takes its model, parent and catalog type from the caller and is placed after its last sibling.
 * Loading an existing node fills in its permission class without marking the form dirty. Saving
 * sets status "C", then stores the permission class against the saved id, returns the ids to the
 * parent and closes. The model id used throughout comes from the form's custom parameters, not
 * from the data model.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;

public class DiscTemplateCatalogEditPlugin extends AbstractBasePlugIn {
        private static final String MODEL = "model";
        private static final String PARENT = "parent";
        private static final String SEQUENCE = "sequence";
        private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The permission-class picker is scoped by the model from the custom parameters and by the
        // app that opened the form.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getModelId(), FIDMMODEL,
                this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject permClass = PermClassEntityHelper.getDiscPermissionClassEntity(getModel().getDataEntity(), FIDMMODEL,
                getView().getFormShowParameter().getAppId());
        if (permClass != null) {
            getModel().setValue("permclass", permClass.get("permclass.id"));
        }
        // Reset after filling permclass so the value set by the code does not count as a user
        // change.
        this.getModel().setDataChanged(false);
        Object parentNode = getModel().getValue(PARENT);
        if (Objects.isNull(parentNode)) {
            // A node without a parent is treated as the root, so its name cannot be edited.
            this.getView().setEnable(false , new String[]{"name"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String,Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MODEL);
        Object objParent = map.get(PARENT);
        Object catcalogType = map.get("catcalogType");
        this.getModel().setValue(MODEL,objModel);
        this.getModel().setValue("catalogtype",catcalogType);
        this.getModel().setValue(PARENT,objParent);
        // Both the model and parent parameters must be present and numeric, since they are
        // converted with toString and Long.valueOf.
        int seq = getCurNodeSequence(map.get(MODEL).toString(),map.get(PARENT).toString());
        this.getModel().setValue(SEQUENCE,seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Setting status inside beforeDoOperation means it is part of the data the save
            // writes.
            getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().isSuccess();
        // The form's show status (adding or editing) is passed on so the permission-class save can
        // treat a new node differently from an existing one.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && issuccess) {
            // Only the first successful pk id is used, since this form saves one node.
            PermClassEntityHelper.saveDiscPermClass(getModel(), "fidm_tmplcatalog", LongUtil.toLong(ids.get(0)), LongUtil.toLong(getModelId()), status, FIDMMODEL, this.getView().getFormShowParameter().getAppId());
            getView().returnDataToParent(ids);
            getView().close();
        }
    }

    private int getCurNodeSequence(String modelId,String parentId){
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = new QFilter[]{model, parent};
        // Sorting by sequence descending makes the first row the sibling with the highest
        // sequence.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCATALOGEntity(), SEQUENCE, filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq  = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            // An empty sequence counts as 0. For example, siblings with sequences 1, 2 and 5 give
            // 6, and a parent with no children gives 1.
            int maxSeq = strSeq.isEmpty()?0:Integer.parseInt(strSeq);
            return maxSeq+1;
        } else {
            return 1;
        }
    }

    private String getCATALOGEntity() {
        return "fidm_tmplcatalog";
    }
    private Object getModelId(){
        Map<String,Object> map = getView().getFormShowParameter().getCustomParams();
        return map.get(MODEL);
    }
}
