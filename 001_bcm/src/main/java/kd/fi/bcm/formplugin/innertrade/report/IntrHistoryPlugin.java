/*
 * Backs a list that shows historical internal-trade rows for one model, entity, scenario, year,
 * period and currency. The field list and row keys arrive as serialized strings in the form's
 * custom parameters ("fields" and "queryData"), and the form cannot open or filter without them.
 * `initialize` adds one column per field and registers the filter and cell-formatting listeners.
 * `afterCreateNewData` copies the context parameters into the model, and `setFilter` reads them
 * back to build the query, so `setFilter` relies on those values being set first.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 查询列表插件
 * 内部交易历史列表插件
 */
public class IntrHistoryPlugin extends AbstractBaseListPlugin {

    private static final String CTL_BILLSTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        // Scenario, year, period and currency pickers are limited to leaf members, while entity
        // uses the common picker.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        this.asMapF7toType(Arrays.asList("scenario", "year", "period", "currency"), SingleF7TypeEnum.LEAF, map);
        map.put("entity", SingleF7TypeEnum.COMMON);
        this.initSingleMemberF7(map);
        // Throws if the "fields" parameter is missing, so initialization stops before any listener
        // is registered.
        List<IntrField> fieldList = getIntrFields();
        BillList billList = (BillList) this.getView().getControl(CTL_BILLSTAP);
        billList.addSetFilterListener(this::setFilter);
        // Field columns go after the list's own columns, and sequence numbers continue from the
        // current count: with 5 existing columns and 3 fields, the new columns get seq 5, 6 and 7.
        billList.addCreateListColumnsListener(e->{
            getFormCustomParam("KEY_MODEL_ID");
            List<IListColumn> cols = e.getListColumns();
            int index=cols.size();
            for (int i = 0; i < fieldList.size(); i++) {
                cols.add(createListColumn(fieldList.get(i),i+index));
            }
        });
        // The model number is resolved once here and captured by the cell-formatting listener
        // below.
        String modelNumber = MemberReader.findModelNumberById(getFormCustomParam("KEY_MODEL_ID"));
        // Keys are bound fields; when two fields share a bound field the later one wins, so duplicates
        // don't throw here.
        Map<String,IntrField> fieldMap = fieldList.stream().collect(Collectors.toMap(IntrField::getBoundField,v ->v, (e1,e2)->e2));
        billList.addPackageDataListener(e->{
            // Only cells of list columns are reformatted; other package-data events pass through
            // untouched.
            if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
                IDNumberTreeNode node = null;
                IntrDimDisplayModeEnum displayMode = IntrDimDisplayModeEnum.NAME;
                String fieldKey = ((ColumnDesc)e.getSource()).getKey();
                // Year and period columns keep the default NAME mode, so only the member name is
                // shown.
                if(PresetConstant.FY_DIM.equalsIgnoreCase(fieldKey)){
                    node = MemberReader.findMemberByNumber(modelNumber,PresetConstant.FY_DIM,e.getRowData().getString(fieldKey));
                }else if(PresetConstant.PERIOD_DIM.equalsIgnoreCase(fieldKey)){
                    node = MemberReader.findMemberByNumber(modelNumber,PresetConstant.PERIOD_DIM,e.getRowData().getString(fieldKey));
                }else{
                    // Columns are keyed by the field's bound column, from which the value is
                    // also read; only fields shown as "F7" are resolved, and they show
                    // number and name.
                    IntrField field =fieldMap.get(fieldKey);
                    if(field!=null&&"F7".equals(field.getShowType())){
                        node = MemberReader.findMemberByNumber(modelNumber, IntrReportHelper.getDimNumber(field.getNumber()),e.getRowData().getString(field.getBoundField()));
                        displayMode = IntrDimDisplayModeEnum.NUMBERANDNAME;
                    }
                }
                // When no member matches (MemberReader answers its NotFoundTreeNode), the raw stored value is left as is.
                if(node!=null&&node!=IDNumberTreeNode.NotFoundTreeNode){
                    e.setFormatValue(IntrReportHelper.getDisplayName(node.getNumber(),node.getName(),displayMode));
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These model values are what `setFilter` reads, so each matching form parameter must be
        // supplied by the caller.
        this.getModel().setValue("model", this.getFormCustomParam("KEY_MODEL_ID"));
        this.getModel().setValue("entity", this.getFormCustomParam("entity"));
        this.getModel().setValue("scenario", this.getFormCustomParam("scenario"));
        this.getModel().setValue("year", this.getFormCustomParam("year"));
        this.getModel().setValue("period", this.getFormCustomParam("period"));
        this.getModel().setValue("currency", this.getFormCustomParam("currency"));

    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // Only "close" and "refresh" act; any other toolbar key is ignored.
        switch (key) {
            case "close":
                this.getView().close();
                break;
            case "refresh":
                BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
                billList.refresh();
                break;
            default:
                break;

        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Model, entity, scenario and currency are dereferenced without checks, so each must hold
        // a value when the list asks for its filter.
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        DynamicObject entityDy = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber", "=", modelDy.getString("shownumber"));
        qb.add("datamodel", "=", this.getFormCustomParam("datamodel"));
        qb.add("org", "=", entityDy.getString("number"));
        qb.add("scenario", "=", sceneDy.getString("number"));
        qb.add("currency", "=", currencyDy.getString("number"));
        // The group number is derived from the model id and the "datamodel" parameter, which is
        // also used as a filter on its own.
        qb.add("extendsgroup", "=", IntrReportHelper.getGroupNumByModelNum(modelDy.getLong("id"), (String) this.getFormCustomParam("datamodel")));
        qb.add("process", "=", "EJE");
        // Each map in queryData becomes an AND of key = value tests, and the maps are ORed
        // together. For example, [{a:1, b:2}, {a:3}] yields (a=1 and b=2) or (a=3).
        List<Map<String, Object>> rowData = this.getQueryData();
        QFilter orqb = null;
        for (Map<String, Object> item : rowData) {
            QFilter itemQf = null;
            for(Map.Entry<String,Object>kv:item.entrySet()){
                if(itemQf==null){
                    itemQf = new QFilter(kv.getKey(),"=",kv.getValue());
                }else{
                   itemQf.and(kv.getKey(),"=",kv.getValue());
                }
            }
            if(orqb==null){
                orqb=itemQf;
            }else{
                orqb.or(itemQf);
            }
        }
        // The row conditions are ANDed onto the fixed context conditions, and results are sorted
        // by year, then period.
        e.getQFilters().addAll(qb.and(orqb).toList());
        e.setOrderBy("year asc,period asc");
    }


    private List<Map<String,Object>> getQueryData(){
        Object queryData = this.getFormCustomParam("queryData");
        if(queryData==null){
            throw new KDBizException(ResManager.loadKDString("找不到查询数据信息，请检查数据。","IntrHistoryPlugin_3","fi-bcm-formplugin"));
        }
        // The parameter holds a serialized string; `deSerializedBytes` turns it back into the list
        // of maps.
        return (List<Map<String,Object>>) deSerializedBytes(queryData.toString());
    }

    private List<IntrField> getIntrFields(){
        Object fields = this.getFormCustomParam("fields");
        if(fields==null){
            throw new KDBizException(ResManager.loadKDString("找不到字段信息，请检查数据。","IntrHistoryPlugin_2","fi-bcm-formplugin"));
        }
        return (List<IntrField>) deSerializedBytes(fields.toString());
    }

    private ListColumn  createListColumn(IntrField field,int colIndex){
        ListColumn col = null;
        // Numeric data types get decimal columns that show zeros with at most two decimals;
        // proportion types switch to a percentage pattern. Other types become plain centered text
        // columns.
        if(IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())){
            col = new DecimalListColumn();
            ((DecimalListColumn)col).setNoDisplayScaleZero(false);
            ((DecimalListColumn)col).setZeroShow(true);
            ((DecimalListColumn)col).setDisplayFormatString("#.##");
            if(DataTypeEnum.PROPORTION.getOIndex().equals(field.getDataType())){
                ((DecimalListColumn)col).setDisplayFormatString("#.##%");
            }
        }else{
            col = new ListColumn();
            col.setTextAlign("center");
        }
        col.setCaption(new LocaleString(field.getName()));
        // Key, list field key and field name are all the bound field, which is also the key of
        // `fieldMap` in `initialize`, so formatting can find the field again.
        col.setKey(field.getBoundField());
        col.setListFieldKey(field.getBoundField());
        col.setFieldName(field.getBoundField());
        col.setSeq(colIndex);
        col.setVisible(11);
        return col;
    }
}
