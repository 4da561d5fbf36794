/*
 * List plugin for the adjustment share search list that hands a key back to the parent form and
 * closes itself when a hyperlink in the "billlistap" list is clicked. Clicking the "number" field
 * returns the first selected bill's primary key. Any other field looks up the clicked row's share
 * entry and returns its shareadjust value, after checking that the entry and its share
 * organisation still exist. packageData blanks the share organisation name on rows that carry no
 * share adjustment object.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调整分录查询列表插件
 */
public class AdjustShareSearchListPlugin extends AbstractListPlugin implements ListHyperLinkClickListener,
		HyperLinkClickListener {

	@Override
	public void hyperLinkClick(ListHyperLinkClickEvent e) {
		super.hyperLinkClick(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers for both list and generic hyperlink clicks, so clicks also reach
		// hyperLinkClick(HyperLinkClickEvent) below.
		BillList list = this.getControl("billlistap");
		list.addListHyperLinkClickListener(this);
		list.addHyperClickListener(this);
	}


	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if(ColumnDesc.class.isAssignableFrom(e.getSource().getClass())){
			String key = ((ColumnDesc) e.getSource()).getKey();
			if("shareorg.name".equals(key)){
				// Rows whose shareadjust is absent, or is not a loaded object, display an empty
				// organisation name.
				if(!(e.getRowData().get("shareentry.shareadjust") instanceof DynamicObject)){
					e.setFormatValue(null);
				}
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		BillList list = (BillList) e.getSource();
		Object primaryKeyValue = null;
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// Assumes at least one selected row.
		ListSelectedRow listSelectedRow = selectedRows.get(0);

		primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
		if(!"number".equals(e.getFieldName())){
			// With several rows selected, the bill and entry keys are both taken from the clicked
			// row.
			if(selectedRows.size() > 1){
				listSelectedRow = ((BillListHyperLinkClickEvent) e).getCurrentRow();
			}
			Object primaryKey = listSelectedRow.getPrimaryKeyValue();
			primaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
			// Filtering on both the entry id and the bill id means an entry key only matches
			// within its own bill.
			DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_rptadjust", "shareentry.shareorg, shareentry.shareadjust",
					QFilter.of("shareentry.id = ? and id = ?", primaryKeyValue, primaryKey).toArray());
			// If the entry was removed, or its share organisation is missing from
			// bcm_entitymembertree, the list is refreshed and a tip is shown. The view then stays
			// open without returning data.
			if(queryOne == null
					|| !QueryServiceHelper.exists("bcm_entitymembertree", queryOne.getLong("shareentry.shareorg"))){
				list.refresh();
				getView().showTipNotification(ResManager.loadKDString("相关单据不存在，请重新操作",
						"AdjustShareSearchListPlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			primaryKeyValue = queryOne.get("shareentry.shareadjust");
		}
		IFormView view = this.getView();
		view.returnDataToParent(primaryKeyValue);
		view.close();
	}
}
