/*
 * Lists `bcm_reportentity` records for one model and a set of template ids passed as custom
 * parameters. The query orders them by year and then period, newest first. The custom data
 * provider then regroups each fetched page so rows of one template stay together. The groups
 * follow template sequence and then template number. `packageData` shows the template version
 * number as a label such as "V2.0".
 */
package kd.fi.bcm.formplugin.template;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class TemplateOrganizationRecordInfoPlugin extends AbstractBaseListPlugin {
    /**
     * The query's order. Inside each template group, `getData` keeps rows in this order.
     */
    private static String ORDERBY_STR = "fyear.number desc,period.number desc";

    private static final String billlistap = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl(billlistap);
        billList.setBillFormId("bcm_reportentity");
        // Sends the list's provider creation to this plugin's `beforeCreateListDataProvider`, so
        // the regrouping provider below is the one the list uses.
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                TemplateOrganizationRecordInfoPlugin.this.beforeCreateListDataProvider(args);
            }
        });
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packageData);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only column sources are formatted. The version gets one decimal after a "V", for example
        // 2 gives "V2.0", and a null version shows as an empty string.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            switch (key) {
                case "template.versionnumber":
                    BigDecimal versionnumber = e.getRowData().getBigDecimal("template.versionnumber");
                    e.setFormatValue(versionnumber == null ? "" : String.format("V%.1f", versionnumber.floatValue()));
                    break;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The regrouping works only inside the page fetched by `start` and `limit`. The
                // ids come in sorted order with duplicates removed, while each group keeps the
                // fetched order. Example: A (sequence 2, 2024), B (sequence 1), A (sequence 2,
                // 2023) gives B, A 2024, A 2023.
                DynamicObjectCollection rows = super.getData(start, limit);
                DynamicObjectCollection pageDatas = new DynamicObjectCollection();
                try {
                    List<DynamicObject> row=rows.stream()
                            .sorted(Comparator.comparingLong((DynamicObject x) -> x.getLong("template.sequence"))
                                    .thenComparing(x -> x.getString("template.number")))
                            .collect(Collectors.toList());
                    List<Long> idList = row.stream().map(dy -> dy.getLong("template.id")).distinct().collect(Collectors.toList());
                    Map<Long, List<DynamicObject>> pageMap = rows.stream().collect(Collectors.groupingBy(t -> t.getLong("template.id")));
                    idList.forEach(id ->pageDatas.addAll(pageMap.get(id)) );
                } catch (Exception ignored) {
                }
                return pageDatas;
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter qFilter = null;
        Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Limits the rows to the model from `KEY_MODEL_ID` and to the template ids given in the
        // `templateId` parameter.
        qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        qFilter.and("template.id", "in", getView().getFormShowParameter().getCustomParam("templateId"));
        e.getQFilters().add(qFilter);
        e.setOrderBy(ORDERBY_STR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "close":
                this.getView().close();
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fixes the model field to the model passed in and locks it, then reloads the list so it
        // shows that model's rows.
        Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model", LongUtil.toLong(modelId));
        this.getView().setEnable(false, "model");
        refresh();
    }

    private void refresh() {
        BillList billList = getControl(billlistap);
        billList.refresh();
    }

}
