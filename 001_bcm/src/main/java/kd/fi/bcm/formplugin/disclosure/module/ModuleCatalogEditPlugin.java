/*
 * Backs the edit form for a module catalog node stored in fidm_modulecatalog. A new node takes its
 * model, catalog type and parent from the form's custom parameters and is placed after its
 * existing siblings by sequence. A loaded node gets its disclosure permission class filled in, and
 * the root node, which has no parent, has its name locked. Saving the root in edit mode cancels
 * the standard operation and writes a few fields directly, while any other successful save stores
 * the permission class; both paths return ids to the parent view and close the form.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.util.ArrayList;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;

public class ModuleCatalogEditPlugin extends AbstractBasePlugIn{

    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
	private static final String ENTITY_NAME = "fidm_modulecatalog";
	private static final String FIDMMODEL = "fidmmodel";

	@Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The permission class is set before the data-changed flag is cleared, so filling it on
        // load does not mark the form as edited.
        DynamicObject permClass = PermClassEntityHelper.getDiscPermissionClassEntity(getModel().getDataEntity(), FIDMMODEL,
                getView().getFormShowParameter().getAppId());
        if (permClass != null) {
            getModel().setValue("permclass", permClass.get("permclass.id"));
        }
        getModel().setDataChanged(false);
        // A null parent marks the root node, whose name stays locked.
        Object parentNode = getModel().getValue(PARENT);
        if(Objects.isNull(parentNode)) {
            getView().setEnable(false, new String[] { "name" });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("model");
        Object objParent = map.get("parent");
        Object catcalogType = map.get("catcalogType");
        this.getModel().setValue("model", objModel);
        this.getModel().setValue("catalogtype", catcalogType);
        this.getModel().setValue("parent", objParent);
        // Both the model and the parent custom params must be present and numeric, because
        // toString and Long.valueOf are applied to them directly.
        int seq = getCurNodeSequence(map.get("model").toString(), map.get("parent").toString());
        this.getModel().setValue("sequence", seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object parentNode = getModel().getValue("parent");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For the root node in edit mode the standard operation is replaced by saveRootNode; the
        // early return means the Save status line below is not reached on this path.
        if (Objects.isNull(parentNode) && !Objects.isNull(status) && status == OperationStatus.EDIT) {
            getModel().setDataChanged(false);
            args.setCancel(true);
            saveRootNode();
            return;
        }
        if (args.getSource() instanceof Save) {
        	getModel().setValue("status", "C");
		}
    }
    


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().isSuccess();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        getModel().getValue("number");
        getModel().getValue("name");
		if (e.getSource() instanceof Save && isSuccess) {

			// Only the first successful primary key is used, which fits a single-record save; the
			// model id comes from the model custom param.
			PermClassEntityHelper.saveDiscPermClass(this.getModel(), ENTITY_NAME, LongUtil.toLong(ids.get(0)),
					LongUtil.toLong(getModelId()), status, FIDMMODEL,getView().getFormShowParameter().getAppId());

			getView().returnDataToParent(ids);
			getView().close();
		}
    }

    /**
     * Loads the stored catalog by the form's id and copies only the instruction, the permission
     * class and status C onto it, so other edited fields of the root are not written. It then
     * saves the permission class with EDIT status and returns the single id to the parent.
     */
    private void saveRootNode() {
        DynamicObject catalog = BusinessDataServiceHelper.loadSingleFromCache(getModel().getValue("id"), getCatalogEntity());
        catalog.set("instruction", getModel().getValue("instruction"));
        catalog.set("status","C");
        catalog.set("permclass",getModel().getValue("permclass"));
        SaveServiceHelper.save(new DynamicObject[] { catalog });

        PermClassEntityHelper.savePermClass(this.getModel(), ENTITY_NAME, LongUtil.toLong(getModel().getValue("id")),
        		LongUtil.toLong(getModelId()),OperationStatus.EDIT, FIDMMODEL);  
        final List<Object> ids = new ArrayList<>(10);
        ids.add(getModel().getValue("id"));
        getView().returnDataToParent(ids);
        this.getView().close();
    }
    
    /**
     * Rows come back sorted by sequence descending, so the first row holds the current maximum and
     * the result is that value plus one. With siblings at 1, 2 and 4 the new node gets 5, with no
     * siblings it gets 1, and an empty stored sequence counts as 0, which also gives 1.
     */
    private int getCurNodeSequence(String modelId, String parentId) {
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = { model, parent };
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntity(), SEQUENCE, filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        }
        return 1;
    }

    private String getCatalogEntity() {
        return ENTITY_NAME;
    }
    private Object getModelId(){
    	Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
    	return  map.get("model");
    }
    private boolean isAdd() {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        return map.get("type") != null && map.get("type").toString().equals("add");
    }

}
