/*
 * Drives the edit form for fidm_chaptergroup catalog nodes within a model taken from the form's
 * custom parameters. A new node gets its model, catalog type and parent from those parameters, and
 * its sequence is set one past the highest sibling. On load, the stored permission class is
 * restored, and a node with no parent has its name, number, parent and permission-class fields
 * locked. Saving such a parentless node in edit status skips the normal operation and writes
 * instruction, status and permission class directly. Any other successful save stores the
 * permission class, returns the saved ids to the parent view and closes the form.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @description 披露报告目录编辑页面插件
 */
public class ChapterCatalogEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	private static final String MODEL = "model";
	private static final String PARENT = "parent";
	private static final String SEQUENCE = "sequence";
	private static final String ENTITY_NAME = "fidm_chaptergroup";
	/**
	 * Model key passed to every PermClassEntityHelper call in this form.
	 */
	private final static String FIDMMODEL ="fidmmodel";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The permission-class picker is filtered by the model id from the custom parameters.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),
				LongUtil.toLong(this.getModelId()), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
		BasedataEdit datasetBasedata = this.getControl(PARENT);
		// Registering here routes the parent field's picker through beforeF7Select.
		datasetBasedata.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterLoadData(EventObject e) {
		DynamicObject permClass = PermClassEntityHelper.getDiscPermissionClassEntity(getModel().getDataEntity(), FIDMMODEL,
				getView().getFormShowParameter().getAppId());
		if (permClass != null) {
			getModel().setValue("permclass", permClass.get("permclass.id"));
		}
		// Clears the dirty flag after permclass is filled in, so loading alone does not count as
		// an edit.
		getModel().setDataChanged(false);

		Object parentNode = this.getModel().getValue(PARENT);
		if (Objects.isNull(parentNode)) {
			this.getView().setEnable(false, "name");
			this.getView().setEnable(false, "number");
			this.getView().setEnable(false, "parent");
			this.getView().setEnable(false, "permclass");

		}
		this.getView().setVisible(false, MODEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		Object objModel = map.get(MODEL);
		Object objParent = map.get(PARENT);
		Object catcalogType = map.get("catcalogType");
		getModel().setValue(MODEL, objModel);
		getModel().setValue("catalogtype", catcalogType);
		getModel().setValue(PARENT, objParent);
		// Both the model and parent custom parameters must be present and parse as Long, or this
		// line or getCurNodeSequence throws.
		int seq = getCurNodeSequence(map.get(MODEL).toString(), map.get(PARENT).toString());
		getModel().setValue(SEQUENCE, seq);
		this.getView().setVisible(false, MODEL);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object parentNode = this.getModel().getValue(PARENT);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// A node with no parent opened for editing is saved by saveRootNode rather than by the
		// standard operation.
		if (Objects.isNull(parentNode) && Objects.nonNull(status) && status == OperationStatus.EDIT) {
			this.getModel().setDataChanged(false);
			args.setCancel(true);
			saveRootNode();
			return;
		}
		if (args.getSource() instanceof Save) {
			// Every Save through the normal path marks the node with status "C".
			this.getModel().setValue("status", "C");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean isSuccess = e.getOperationResult().isSuccess();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		this.getModel().getValue("number");
		this.getModel().getValue("name");
		boolean isSave = e.getSource() instanceof Save;
		if (isSave && isSuccess) {
			// Only the first successful primary key is used for the permission-class save and as
			// the node id.
			PermClassEntityHelper.saveDiscPermClass(this.getModel(), ENTITY_NAME, LongUtil.toLong(ids.get(0)),
					LongUtil.toLong(getModelId()), status, FIDMMODEL, this.getView().getFormShowParameter().getAppId());
			this.getView().returnDataToParent(ids);
			this.getView().close();
		}
	}

	private void saveRootNode() {
		// The stored record is reloaded by id, so only the three fields set below change; every
		// other stored value is kept.
		DynamicObject catalog = BusinessDataServiceHelper.loadSingleFromCache(this.getModel().getValue("id"),
				ENTITY_NAME);
		catalog.set("instruction", this.getModel().getValue("instruction"));
		catalog.set("status", "C");
		catalog.set("permclass", this.getModel().getValue("permclass"));
		SaveServiceHelper.save(new DynamicObject[]{catalog});
		// This path uses savePermClass with a fixed EDIT status, while the normal save path uses
		// saveDiscPermClass with the form's status.
		PermClassEntityHelper.savePermClass(this.getModel(), ENTITY_NAME,
				LongUtil.toLong(this.getModel().getValue("id")), LongUtil.toLong(getModelId()), OperationStatus.EDIT,
				FIDMMODEL);
		List<Object> ids = new ArrayList<>(10);
		ids.add(this.getModel().getValue("id"));
		this.getView().returnDataToParent(ids);
		this.getView().close();
	}

	/**
	 * The query sorts siblings by sequence descending, so the first row holds the maximum.
	 * Siblings 1, 2 and 5 give 6, an empty stored sequence gives 1, and no siblings give 1.
	 */
	private int getCurNodeSequence(String modelId, String parentId) {
		QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
		QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
		QFilter[] filters = new QFilter[]{model, parent};
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntity(), "sequence",
				filters, "sequence desc");
		if (dcs != null && dcs.size() > 0) {
			DynamicObject dyMaxSeq = dcs.iterator().next();
			String strSeq = dyMaxSeq.getString("sequence");
			return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
		}

		return 1;
	}

	private String getCatalogEntity() {
		return ENTITY_NAME;
	}

	private Object getModelId() {
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		return map.get(MODEL);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		// Both the picker's list rows and its tree pane are limited to nodes of the current model,
		// so a parent cannot come from another model.
		if (PARENT.equals(key)) {
			Long modelId = LongUtil.toLong(this.getModelId());
			List<QFilter> filterList = new ArrayList<>(1);
			filterList.add(new QFilter(MODEL, "=", modelId));
			evt.setCustomQFilters(filterList);

			// 指向树形列表上的父节点
			List<QFilter> filterList2 = new ArrayList<>(1);
			filterList2.add(new QFilter(MODEL, "=", modelId));
			ListShowParameter fsp = ((ListShowParameter) evt.getFormShowParameter());
			fsp.getTreeFilterParameter().setQFilters(filterList2);

		}
	}

}
