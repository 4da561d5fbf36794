/*
 * Lists the publish records of one analysis template, newest publish date first, limited to the
 * template id passed to the form as the custom parameter analysistemplateid. registerListener
 * hooks setFilter onto the list control, so each list query gets the template filter and order.
 * afterCreateNewData also writes the same filter and order into the list's filter parameter and
 * reloads the list.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import java.util.EventObject;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 我的分析发布提醒
 */
public class AnalysisPublishLogListPlugin extends AbstractBaseListPlugin implements SetFilterListener{

    private static final String BILLLISTAP = "billlistap";

    private static final String ANALYSIS_TEMPLATE_ID="analysistemplateid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl(BILLLISTAP);
        // This registration routes every query of the list through setFilter below.
        billList.addSetFilterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.refreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filter and publishdate order here are built again in refreshBillList, so a change to
        // one must be made in both to keep the first load and later queries showing the same rows.
        Long templateId = (Long) this.getFormCustomParam(ANALYSIS_TEMPLATE_ID);
        QFilter templateIdFilter = new QFilter(ANALYSIS_TEMPLATE_ID,QCP.equals,templateId);
        e.getQFilters().add(templateIdFilter);
        e.setOrderBy("publishdate desc");
    }


    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        FilterParameter filterParameter = new FilterParameter();
        Long templateId = (Long) this.getFormCustomParam(ANALYSIS_TEMPLATE_ID);
        QFilter templateIdFilter = new QFilter(ANALYSIS_TEMPLATE_ID,QCP.equals,templateId);
        filterParameter.getQFilters().add(templateIdFilter);
        filterParameter.setOrderBy("publishdate desc");
        billList.setFilterParameter(filterParameter);
        // The list is refreshed and its selection cleared before the data reload, so no row stays
        // selected from an earlier result.
        billList.refresh();
        billList.clearSelection();
        billList.refreshData();
    }

}
