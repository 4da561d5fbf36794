/*
 * Drives the list of integration data sources. The toolbar refresh and form creation reload the
 * list sorted by number, and the filter container's search rebuilds the list filter. A hyperlink
 * click opens the selected record in the bcm_isngmodel form as a modal edit view, passing its
 * primary key as the "id" parameter.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;

@SuppressWarnings("ALL")
/**
 * 集成数据源列表插件
 *
 */
public class ISNgModelListPlugin extends AbstractBaseDMListPlugin {
  private static final String ctl_billlist = "billlistap";
  private static final String ctl_filter = "filtercontainerap";
  private static final String ctl_toolbar = "toolbarap";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Through these registrations toolbar clicks reach itemClick, hyperlink clicks reach
    // billListHyperLinkClick and searches reach filterRefreshBillList.
    addItemClickListeners(ctl_toolbar);
    BillList billList = (BillList) getView().getControl(ctl_billlist);
    billList.addHyperClickListener(this::billListHyperLinkClick);
    FilterContainer filterContainer = getControl(ctl_filter);
    filterContainer.addSearchClickListener(this::filterRefreshBillList);
  }


  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    refreshBillList();
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
  }


  @Override
  public void setFilter(SetFilterEvent e) {

  }

  @Override
  public void listRowDoubleClick(ListRowClickEvent evt) {

  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    // Only btn_refresh is handled here; any other key does nothing beyond the superclass handling.
    switch (key) {
      case "btn_refresh":
        refreshBillList();
        break;
      default:
        break;
    }

  }

  private void filterRefreshBillList(SearchClickEvent evt) {
    FilterParameter filterParameter = evt.getFilterParameter();
    List<QFilter> fastQFilters = evt.getFastQFilters();
    List<QFilter> commonFilters = filterParameter.getQFilters();
    // The 1 = 1 condition holds for every row, so the fast and common filters can be ANDed onto it
    // one by one and an empty search still yields a filter that matches all rows.
    QFilter qFilter = new QFilter("1", "=", 1);
    if (fastQFilters != null && fastQFilters.size() > 0) {
      for (QFilter fastFilter : fastQFilters) {
        qFilter.and(fastFilter);
      }
    }
    if (commonFilters != null && commonFilters.size() > 0) {
      for (QFilter commonFilter : commonFilters) {
        qFilter.and(commonFilter);
      }
    }
    BillList billList = this.getControl("billlistap");
    billList.clearSelection();
    // A new FilterParameter holding only the combined filter replaces the list's current one; the
    // selection is cleared before the list reloads.
    FilterParameter fp = new FilterParameter();
    fp.getQFilters().add(qFilter);
    billList.setFilterParameter(fp);
    billList.refresh();
  }

  private void refreshBillList() {
    BillList billList = this.getControl(ctl_billlist);
    // Sorting is set before refresh so the reload is ordered by number; the selection is cleared
    // afterwards.
    billList.setOrderBy("number");
    billList.refresh();
    billList.clearSelection();
  }

  private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    // The focused row's primary key is cast to Long, then sent below as a string and read back by
    // ISNgModelEditPlugin.afterCreateNewData to load the record.
    Long selectId = (Long) ((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId();
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("bcm_isngmodel");
    fsp.setParentPageId(this.getView().getPageId());
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCaption(ResManager.loadKDString("集成数据源", "ISNgModelListPlugin_1", "fi-bcm-formplugin", new Object[0]));
    fsp.setStatus(OperationStatus.EDIT);
    fsp.setCustomParam("id", "" + selectId);
    this.getView().showForm(fsp);
  }


}
