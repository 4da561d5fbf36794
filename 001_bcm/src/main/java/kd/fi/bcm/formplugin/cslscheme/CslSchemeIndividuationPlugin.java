/*
 * Narrows the base-data selection list opened for consolidation schemes. When the list's custom
 * params hold neither "nodetype_list" nor "custom", it finds the form behind the list and builds a
 * model filter from that form's "model" field, its page cache or its show parameter. It then
 * queries enabled scheme ids with node type "1" from bcm_cslscheme and lets
 * CslSchemeServiceHelper.filterByPerm prune them. The surviving ids become an id-in filter on the
 * list.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBCMIndividuationPlugin;

public class CslSchemeIndividuationPlugin extends AbstractBCMIndividuationPlugin {
	private static final long serialVersionUID = 1L;

	@Override
	protected void addCustomF7Filter(BaseDataCustomControllerEvent evt) {
		List<QFilter> qFilters = evt.getQfilters();
		// A "nodetype_list" param suppresses all filtering, and a "custom" param adds only the
		// enabled/node-type condition, with no model or permission check.
		if (!evt.getListShowParameter().getCustomParams().containsKey("nodetype_list")) {
			if (!evt.getListShowParameter().getCustomParams().containsKey("custom"))
				addParentModelFilter(qFilters, evt);
			else
				qFilters.add(QFilter.of("isenable = ? and nodetype = ?", new Object[]{true, "1"}));
		}
	}

	private void addParentModelFilter(List<QFilter> qFilters, BaseDataCustomControllerEvent evt) {
		QFBuilder qfBuilder = new QFBuilder();
		IFormView parentView = getParentView(evt);
		// A source that is neither a BillList nor a BasedataEdit yields no parent view, so no
		// filter is added and the list stays unrestricted.
		if(parentView == null)
			return;
		if ("bcm_bdmapping".equals(parentView.getEntityId())) {
			qfBuilder.and("islegalorgview", "=", "1");
			qfBuilder.and("number","!=","DefaultRateScheme");
		}
		IDataModel parentDataModel = parentView.getModel();
		DynamicObject dataEntity = parentDataModel.getDataEntity();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		Object modelId = null;
		// The model id comes from the first source that has it: the parent's "model" field, then
		// the page cache, then the show parameter. If the field exists but holds no DynamicObject,
		// modelId stays null and no model condition is added.
		if (properties.containsKey("model")) {
			
			Object value = parentDataModel.getValue("model");
			if (value instanceof DynamicObject) {
				DynamicObject temp = (DynamicObject) value;
				modelId = temp.get("id");
				qfBuilder.add(QFilter.of("model = ?", new Object[] { modelId }));
			}
		} else {
			IPageCache pageCache = parentView.getService(IPageCache.class);
			String modelIdTemp = pageCache.get("KEY_MODEL_ID");
			if(modelIdTemp != null) {
				// A non-numeric cached value makes Long.valueOf throw NumberFormatException.
				modelId = Long.valueOf(modelIdTemp);
				qfBuilder.add(QFilter.of("model = ?", new Object[] { modelId }));
			}else {
				FormShowParameter parentShowParamter = parentView.getFormShowParameter();
				modelId = parentShowParamter.getCustomParam("KEY_MODEL_ID");
				if (Objects.nonNull(modelId))
					qfBuilder.add(QFilter.of("model = ?", new Object[] {
							Long.valueOf(String.valueOf(modelId)) }));
			}
		}
		filterByPerm(qFilters, modelId, qfBuilder);
	}
	
	private void filterByPerm(List<QFilter> qFilters, Object modelId, QFBuilder qfBuilder) {
		qfBuilder.add(QFilter.of("isenable = ? and nodetype = ?", new Object[]{true, "1"}));
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslscheme", "id", qfBuilder.toArray());
		CslSchemeServiceHelper.filterByPerm(doc, LongUtil.toLong(modelId));
		List<Long> ids = new ArrayList<>(doc.size());
		doc.forEach(x->{
			if(x != null)
				ids.add(x.getLong("id"));
		});
		// Only ids kept by the permission step reach the list, because the final restriction is
		// this id set and not the builder's conditions.
		qFilters.add(new QFilter("id", "in", ids));
	}

	/**
	 * For a BillList the form that opened the list is returned. For a BasedataEdit the field's own
	 * view is returned, since that field sits on the form being edited.
	 */
	private IFormView getParentView(BaseDataCustomControllerEvent evt) {
		Object source = evt.getSource();
		if(source instanceof BillList) {
			 BillList temp = (BillList) evt.getSource();
			 return temp.getView().getParentView();
		}else if(source instanceof BasedataEdit) {
			 BasedataEdit temp = (BasedataEdit) evt.getSource();
			 return temp.getView();
		}
		return null;  
	}
}
