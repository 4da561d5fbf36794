/*
 * Backs a popup form where the user edits dataset filter rows (field, condition, value) in an
 * entry grid and sends them back to the parent page as JSON. On new data it caches the source
 * pair, the data source id and the filter column list in the page cache. It then fills the field
 * combo from the columns and rebuilds rows from the JSON filter passed in as a custom parameter.
 * Changing a row's field or condition clears its value, and clicking the value cell opens a
 * single-member F7 that beforeF7Select narrows and whose result comes back through closedCallBack
 * into the current row. Fields in the money key set take a typed value instead, and the OK button
 * validates every row before returning the list and closing.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureDimensionHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

/**
 * Registers itself as the grid's cell click listener and as the F7's before-select listener, so
 * one instance handles the grid, the buttons, the F7 filter and its callback.
 */
public class DatasetFilterEntryPlugin extends AbstractBaseDMFormPlugin implements CellClickListener {
    
    /**
     * Key of the filter entry grid; its row fields dimension, dimensionnumber, condition, value,
     * memberid, membernumber and link are read and written throughout.
     */
    private static final String CTL_DATASET_FILTER_ENTRY = "entryentity";
    private static final String OP_ADD_DATASET_FILTER = "add";
    private static final String OP_DEL_DATASET_FILTER = "delete";
    
    /**
     * Action id given to the member F7; closedCallBack matches on it to route the selected member
     * into the current row.
     */
    private static final String CLOSEDCALLBACK_FILTER_VALUE = "singleMemberF7";

    /**
     * Page-cache keys; MEMBERSET is a prefix joined with a dimension number, so each dimension
     * caches its own allowed member set.
     */
    private static final String COLUMNLIST = "COLUMNLIST";
    private static final String DATASRCID = "DATASRCID";
    private static final String SOURCEPAIR = "SOURCEPAIR";
    private static final String MEMBERSET = "MEMBERSET";
    private static final String MONEYKEYSET = "MONEYKEYSET";
    
    /**
     * Custom parameter holding the dataset id, read back as a Long.
     */
    public static final String PARAM_DATASETID = "datasetId";
    
    //与其他pulgin交互参数，从parentPage到本page。
    public static final String PARAM_FILTER = "filter";
    
    
    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
    	// The value and btnok controls are handled in click, while the grid also gets cellClick
    	// through the listener added below.
    	this.addClickListeners(CTL_DATASET_FILTER_ENTRY, "value", "btnok");
        EntryGrid entryGrid = this.getControl(CTL_DATASET_FILTER_ENTRY);
        entryGrid.addCellClickListener(this);
	}
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The source pair and data source id must be cached before refreshDatasetFilter, because
        // rebuilding rows reads both back from the page cache to look up member names.
        initSourcePair();
        initDatasetModel();
        refreshDatasetFilter();
        getView().setVisible(Boolean.FALSE, "flexpanelap1");
    }
    
    public Long getDmModelId() {
        // Cast directly, so the parameter must be a Long or absent, and absent gives null.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }
    
    private Long getDatasetId() {
        Long datasetId = (Long) this.getFormCustomParam(PARAM_DATASETID);
        return datasetId;
    }
    
    @SuppressWarnings("unchecked")
    private List<DatasetFilterItem> getDatasetFilter() {
        // Returns null, not an empty list, when the parameter is missing or empty; the caller
        // checks for both.
        String serial   = (String) this.getFormCustomParam(PARAM_FILTER);
        List<DatasetFilterItem> datasetFilter = null;
        if (StringUtils.isNotEmpty(serial)) {
            datasetFilter = JacksonUtils.fromJson(serial, new TypeReference<List<DatasetFilterItem>>(){});
        }
        return datasetFilter;
    }
    
    @Override
    public void cellClick(CellClickEvent event) {
    	if( !(event.getSource() instanceof EntryGrid)){
    		return;
    	}
    	// Only entry grids get here; the grid key is passed on, and cellClickByDatasetFilter acts
    	// only on the "value" key.
    	String key = ((EntryGrid) event.getSource()).getKey();
        switch(key){
            case CTL_DATASET_FILTER_ENTRY:
                cellClickByDatasetFilter(key);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void click(EventObject evt) {
    	super.click(evt);
    	Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch(key) {
            // The value control opens the member F7 for the grid's current row.
            case "value":
                this.cellClickByDatasetFilter(key);
                break;
            case "btnok":
                this.btnok();
                break;
            default:
                break;
        }
        
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the F7 callback action is handled; other action ids fall through with no effect.
        switch(actionId){
            case CLOSEDCALLBACK_FILTER_VALUE:
                this.setDatasetFilterValue(e);
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    	
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof FormOperate){
            String operateKey = ((FormOperate)args.getSource()).getOperateKey();
            switch(operateKey){
                case OP_ADD_DATASET_FILTER:
                case OP_DEL_DATASET_FILTER:
                    this.beforeDatasetFilterOp(operateKey, args);
                    break;
            }
        }
    }
    
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // A new field resets the row's member value, and a new condition also resets it and
        // toggles whether the value cell can be edited.
        switch(keyName){
            case "dimension":
                this.setDatasetFilterDimension(e);
                break;
            case "condition":
                this.setDatasetFilterValueByCondition(e);
        }
    }
    
    private void refreshDatasetFilter(){
        // Each column map supplies id, name, number and member entries as read here and in
        // beforeF7Select; caching the list as JSON lets later events look columns up without
        // calling the helper again.
        List<Map<String, Object>> columnList = ReportDatasetHelper.invokeDatasetFilterColumn(getDmModelId(), getDatasetId());
        this.getPageCache().put(COLUMNLIST, JacksonUtils.toJson(columnList));
        
        EntryGrid entryGrid = this.getControl(CTL_DATASET_FILTER_ENTRY);
        // The grid's first field edit is taken as the dimension combo; each column's name becomes
        // the caption and its id the stored value.
        ComboEdit dimension = (ComboEdit) entryGrid.getFieldEdits().get(0);
        List<ComboItem> data = new ArrayList<>(columnList.size());
        for(Map<String, Object> obj : columnList){
            data.add(new ComboItem(new LocaleString((String) obj.get("name")), (String) obj.get("id")));
        }
        dimension.setComboItems(data);

        List<DatasetFilterItem> datasetFilter = getDatasetFilter();
        // When no filter was passed in, no rows are built and the grid stays as the form created
        // it.
        if (!Objects.isNull(datasetFilter) && !CollectionUtils.isEmpty(datasetFilter)) {
            buildDatasetFilterEntry(datasetFilter);
        } else {
            return;
        }
    }
    
    /**
     * Replaces all grid rows with one row per saved item in list order, so row index i holds item
     * i.
     */
    private void buildDatasetFilterEntry(List<DatasetFilterItem> list) {
        if (Objects.isNull(list) || CollectionUtils.isEmpty(list)) {
            return;
        }
        
        Tuple<String, Long, String> sourcePair = this.getSourcePair();
        String modelType = "";
        if (Objects.nonNull(sourcePair)) {
            modelType = sourcePair.p3;
        }
        Set<String> moneyKeySet = getMoneyKeySet();
        // Existing rows are deleted first so the batch below creates exactly list.size() rows,
        // indexed from 0.
        getModel().deleteEntryData(CTL_DATASET_FILTER_ENTRY);
        
        getModel().batchCreateNewEntryRow(CTL_DATASET_FILTER_ENTRY, list.size());
        // Values are written between beginInit and endInit, the model's initial-load bracket, and
        // the grid is redrawn once with updateView afterwards.
        getModel().beginInit();
        for (int i = 0; i < list.size(); i++) {
            DatasetFilterItem item = list.get(i);
            String dimensionNumber = item.getDimensionNumber();
            getModel().setValue("link", item.getLink(), i);
            getModel().setValue("dimension", item.getDimensionId(), i);
            getModel().setValue("dimensionnumber", dimensionNumber, i);
            getModel().setValue("condition", item.getCondition(), i);
            
            getModel().setValue("memberid", item.getMemberId(), i);
            // 币种--静态列的维度成员编码 和 value 特殊
            getModel().setValue("membernumber", item.getMemberNumber(), i);
            getModel().setValue("value", item.getValue(), i);
            // For money key fields the combo's stored value is the dimension number itself,
            // matching setDatasetFilterDimension, and the saved text value is kept; for other
            // fields the shown value is replaced by the member's current name looked up from its
            // member number.
            if (moneyKeySet.contains(dimensionNumber)) {
                getModel().setValue("dimension", dimensionNumber, i);
            } else {
                String memberName = DisclosureDimensionHelper.getMemberName(modelType, getDatasrcid(), dimensionNumber, item.getMemberNumber(), null);
                getModel().setValue("value", memberName, i);
            }
            
            //设置行值设置是否可以修改
            this.setValuleEnable(i, item.getCondition());
        }
        getModel().endInit();
        getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }
    
    /**
     * Rows with "is null" or "is not null" need no operand, so their value cell is locked; any
     * other condition, including null, leaves it editable.
     */
    private void setValuleEnable(int row, String condition) {
        if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
            this.getView().setEnable(Boolean.FALSE, row, "value");
        } else {
            this.getView().setEnable(Boolean.TRUE, row, "value");
        }
    }

    /**
     * Re-applies the lock rule to every row from each row's stored condition, since enable state
     * is held per row and cell in the view.
     */
    private void setAllValueEnable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CTL_DATASET_FILTER_ENTRY);
        for (int i = 0; i < entryEntity.size(); i++) {
            this.setValuleEnable(i, entryEntity.get(i).getString("condition"));
        }
    }
    
    private void beforeDatasetFilterOp(String operateKey, BeforeDoOperationEventArgs args){
        if(OP_ADD_DATASET_FILTER.equals(operateKey) || OP_DEL_DATASET_FILTER.equals(operateKey)) {
            
        }
    }
    
    private void cellClickByDatasetFilter(String key) {
        // Works on the grid's current row, so the click must follow the row selection.
        int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        switch(key){
            case "value":
            	// Money key fields are typed by hand, so no F7 opens for them.
            	Set<String> moneyKeySet = getMoneyKeySet();
                String dimensionIdStr = (String) rowEntity.get("dimension");
                if(moneyKeySet.contains(dimensionIdStr)){
                    return;
                }
                
                if (StringUtils.isEmpty(dimensionIdStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“筛选字段”。", "DatasetFilterEntryPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                
                // The checks run in order: field chosen, condition chosen, condition needs an
                // operand; only when all pass is the F7 opened.
                String condition = (String) rowEntity.get("condition");
                if(Objects.isNull(condition)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“筛选方式”。", "DatasetFilterEntryPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                    return;
                }
               
                // The dimension combo value is parsed as a Long id; a non-numeric value or any
                // failure while opening the F7 is logged and the click does nothing else.
                try {
                    singleMemberF7Click(null, Long.valueOf(dimensionIdStr));
                } catch (Exception ex) {
                    log.error("cellClickByDatasetFilter", ex);
                }
                break;
        }
    }
    
    private void singleMemberF7Click(Long dmmodelId, Long dimensionId) {
        // Without a cached source pair no F7 opens; the pair's third part is parsed as an int
        // model type, and the data source id is passed as the model.
        Tuple<String, Long, String> sourcePair = this.getSourcePair();
        if (Objects.isNull(sourcePair)) {
            return;
        }
        Long sourceModelId = getDatasrcid();
        String modelType = sourcePair.p3;
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), this.getModel(), sourceModelId, dimensionId, CLOSEDCALLBACK_FILTER_VALUE, null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayProp("name");
        // Registering this plugin lets beforeF7Select narrow the F7's list before it shows.
        f7.addBeforeF7SelectListener(this);
        f7.click();
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        int row = getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowEntity = getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        
        String dimensionIdStr = (String) rowEntity.get("dimension");
        
        // The F7 is limited to members of the data source model in the current row's dimension.
        Long modelid = getDatasrcid();
        QFilter qFilter = new QFilter("model", "=", modelid);
        qFilter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionIdStr)));
        
        String dimensionnumber = rowEntity.getString("dimensionnumber");
        // The column is matched by the row's dimension number; if none matches, the empty map
        // yields an empty member list.
        Map<String, Object> dim = getColumnList().stream().filter(e -> Objects.equals(dimensionnumber, e.get("number"))).findFirst().orElseGet(Collections::emptyMap);
        @SuppressWarnings("unchecked")
        List<String> members = Objects.nonNull(dim.get("member")) ? (List<String>) dim.get("member") : Collections.emptyList();
        // When the column's member list lacks "$Cur", only the numbers from getMemberNumbers are
        // allowed, and that same set plus a message are handed to the F7 page as custom
        // parameters; an empty member list gives an empty set here.
        if (!members.contains("$Cur")) { //当成员不包含本期时
            Set<String> memberNumbers = getMemberNumbers(dimensionnumber, members);
            qFilter.and(new QFilter("number", "in", memberNumbers));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("allmembernumbers", JacksonUtils.toJson(memberNumbers));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("allmembernumbersmsg", ResManager.loadKDString("该成员“%s”不在数据集维度组合设置的成员范围内。", "DatasetFilterEntryPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        
        ((BasedataEditSingleMemberF7)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        // The same filter is set both on the F7 control and as the event's custom filters.
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }
    
    private void setDatasetFilterValue(ClosedCallBackEvent e) {
        // 公共单个选择器界面关闭
        if (e.getReturnData() instanceof DynamicObject) {
            // Only a DynamicObject result is used; any other return data, including null, leaves
            // the row unchanged.
            DynamicObject returnData = (DynamicObject) e.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
            DynamicObject rowDyn = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
            // The row object is written directly and the grid redrawn afterwards; the name is what
            // the user sees, while id and number are what btnok and returnDatasetFilterDyn rely
            // on.
            rowDyn.set("value", returnData.getString("name"));
            rowDyn.set("memberid", returnData.getLong("id"));
            rowDyn.set("membernumber", returnData.getString("number"));
            
            this.setAllValueEnable();
            this.getView().updateView(CTL_DATASET_FILTER_ENTRY);
        }
    }
    
    private void setDatasetFilterDimension(PropertyChangedArgs e) {
        Set<String> moneyKeySet = getMoneyKeySet();
        int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowDyn = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        // The combo value is a dimension number for money key fields and a column id otherwise, so
        // the number is taken straight from it or from the matching cached column, and no match
        // stores null.
        String dimensionId = rowDyn.getString("dimension");
        if(moneyKeySet.contains(dimensionId)) {
            rowDyn.set("dimensionnumber", dimensionId);
        } else {
            Map<String, Object> column = getColumnList().stream().filter(o -> Objects.equals(o.get("id"), dimensionId)).findFirst().orElse(null);
            rowDyn.set("dimensionnumber", Objects.nonNull(column) ? column.get("number") : null);
        }
        // A member chosen under the old field no longer applies, so value, member id and member
        // number are cleared.
        rowDyn.set("value", null);
        rowDyn.set("memberid", null);
        rowDyn.set("membernumber", null);
        
        this.setAllValueEnable();
        this.getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }
    
    private void setDatasetFilterValueByCondition(PropertyChangedArgs e) {
        int row = this.getModel().getEntryCurrentRowIndex(CTL_DATASET_FILTER_ENTRY);
        DynamicObject rowDyn = this.getModel().getEntryRowEntity(CTL_DATASET_FILTER_ENTRY, row);
        // The new condition is read from the first entry of the change set, taken to be the
        // current row.
        String newCondition = (String) e.getChangeSet()[0].getNewValue();
        this.setValuleEnable(row, newCondition);
        // Changing the condition also discards any previously picked member.
        rowDyn.set("value", null);
        rowDyn.set("memberid", null);
        rowDyn.set("membernumber", null);
        this.setAllValueEnable();
        this.getView().updateView(CTL_DATASET_FILTER_ENTRY);
    }
    
    private void btnok() {
        // Rows are checked in grid order; the first failing row shows an error naming its seq and
        // stops, leaving the form open.
        Set<String> moneyKeySet = getMoneyKeySet();
        Tuple<String, Long, String> sourcePair = this.getSourcePair();
        String modelType = "";
        if (Objects.nonNull(sourcePair)) {
            modelType = sourcePair.p3;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CTL_DATASET_FILTER_ENTRY);
        for (DynamicObject entry : entryEntity) {
            String seq = entry.getString("seq");
            String dimension = entry.getString("dimension");
            String condition = entry.getString("condition");
            String value = entry.getString("value");
            String dimensionNumber = entry.getString("dimensionnumber");
            String memberNumber = entry.getString("membernumber");
            if (StringUtils.isEmpty(dimension)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入“筛选字段”。", "DatasetFilterEntryPlugin_2", "fi-bcm-formplugin", new Object[0]), seq));
                return;
            }

            if (StringUtils.isEmpty(condition)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入“筛选方式”。", "DatasetFilterEntryPlugin_3", "fi-bcm-formplugin", new Object[0]), seq));
                return;
            }

            // A value is required unless the condition is "is null" or "is not null".
            if (StringUtils.isEmpty(value) && !Objects.equals("is null", condition) && !Objects.equals("is not null", condition)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入“筛选值”。", "DatasetFilterEntryPlugin_4", "fi-bcm-formplugin", new Object[0]), seq));
                return;
            }
            // For non-money fields with an operand the value must come from the F7: a member
            // number must exist and the member name looked up again from it must equal the shown
            // value, so picking member X and then retyping the text as Y fails.
            if (!moneyKeySet.contains(dimensionNumber) && !(Objects.equals("is null", condition) || Objects.equals("is not null", condition))) {
                if(StringUtils.isEmpty(memberNumber)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行“筛选值”请通过维度成员F7页面选项录入。", "DatasetFilterEntryPlugin_14", "fi-bcm-formplugin", new Object[0]), seq)); 
                    return;
                } else {
                    String memberName = DisclosureDimensionHelper.getMemberName(modelType, getDatasrcid(), dimensionNumber, memberNumber, null);
                    if(!Objects.equals(memberName, value)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %1$s 行“筛选值”录入的 “%2$s” 与维度成员F7页面选项不一致。", "DatasetFilterEntryPlugin_15", "fi-bcm-formplugin", new Object[0]), seq, value)); 
                        return;
                    }
                }
            }
        }
        // Only after every row passes is the list serialized as JSON and returned to the parent,
        // the same format getDatasetFilter reads on the next open.
        List<DatasetFilterItem> returnEntryentity = returnDatasetFilterDyn(entryEntity);
        this.getView().returnDataToParent(JacksonUtils.toJson(returnEntryentity));
        this.getView().close();
    }
    
    /**
     * Maps each grid row to a filter item in row order; money key fields store dimension id 0
     * because their combo value is a number, not an id, while others store the combo value as a
     * long, e.g. "123" becomes 123.
     */
    private List<DatasetFilterItem> returnDatasetFilterDyn(DynamicObjectCollection list) {
        Set<String> moneyKeySet = getMoneyKeySet();
        List<DatasetFilterItem> filterItems = new ArrayList<>();
        DatasetFilterItem filterItem = null;
        for (DynamicObject e : list) {
            String dimensionNumber = e.getString("dimensionnumber");//维度编码
            filterItem = new DatasetFilterItem();
            filterItem.setLink(e.getString("link"));
            if(moneyKeySet.contains(dimensionNumber)) {
                filterItem.setDimensionId(0L);
            }else {
                filterItem.setDimensionId(e.getLong("dimension"));
            }
            filterItem.setDimensionNumber(dimensionNumber);
            filterItem.setCondition(e.getString("condition"));
            filterItem.setMemberId(e.getLong("memberid"));
            filterItem.setMemberNumber(e.getString("membernumber"));

            filterItem.setValue(e.getString("value"));
            filterItems.add(filterItem);
        }
        return filterItems;
    }
    
    private void initDatasetModel() {
        Long datasetId = getDatasetId();
        // Without a dataset id nothing is cached, and getDatasrcid later returns null.
        if (Objects.isNull(datasetId)) {
            return;
        }
        Long datasrcid = ReportDatasetHelper.getDatasrcId(datasetId);
        getPageCache().put(DATASRCID, JacksonUtils.toJson(datasrcid));
    }
    
    //获取数据源和模板
    private void initSourcePair() {
        // The tuple's second part is later used as the source model id and its third as the model
        // type.
        Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(getDmModelId());
        getPageCache().put(SOURCEPAIR, JacksonUtils.toJson(sourcePair));
    }
    
    //获取数据源和模板
    private Tuple<String, Long, String> getSourcePair() {
        String seria = getPageCache().get(SOURCEPAIR);
        // Returns null when nothing was cached, which callers treat as no source pair.
        if (StringUtils.isEmpty(seria)) {
            return null;
        }
        return JacksonUtils.fromJson(seria, Tuple.class);
    }
    
    private Long getDatasrcid() {
        String seria = getPageCache().get(DATASRCID);
        if (StringUtils.isEmpty(seria)) {
            return null;
        }
        return JacksonUtils.fromJson(seria, Long.class);
    }
    
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getColumnList() {
        String seria = getPageCache().get(COLUMNLIST);
        // Returns an empty list, never null, when the column list is not cached.
        if (StringUtils.isEmpty(seria)) {
            return Collections.emptyList();
        }
        return (List<Map<String, Object>>) JacksonUtils.fromJson(seria, List.class);
    }
    
    private Set<String> getMemberNumbers(String dimensionnumber, List<String> members) {
        // Results are cached per dimension number, so the expansion runs once per dimension; an
        // empty result from a missing member list or source pair is returned without caching.
        String cacheKey = MEMBERSET + dimensionnumber;
        String seria = getPageCache().get(cacheKey);
        if (StringUtils.isNotEmpty(seria)) {
            return JacksonUtils.fromJson(seria, Set.class);
        }
        
        Tuple<String, Long, String> sourcePair = this.getSourcePair();
        String modelType = Objects.nonNull(sourcePair)? sourcePair.p3 : "";
        if (CollectionUtils.isEmpty(members) || Objects.isNull(sourcePair)){
            return Collections.emptySet();
        }
        
        DynamicObject model = getModeById(sourcePair.p2);
        Set<String> set = new HashSet<>(8);
        for (String memberNumber : members) {
            // An entry containing a dot is a member plus range and is expanded by addRangeMember;
            // other entries are looked up directly and skipped when not found.
            if (memberNumber.contains(".")) {//范围成员
                addRangeMember(dimensionnumber, modelType, model, set, memberNumber);
               continue;
            }
            DynamicObject memberDyn = DisclosureDimensionHelper.getMemberDyn(modelType, getDatasrcid(), dimensionnumber, memberNumber, null);
            if (Objects.isNull(memberDyn)) {
                continue;
            }
            // Every segment of the member's longnumber, split on "!", is allowed, e.g. "A!B!C"
            // adds A, B and C.
            String[] longnumber = memberDyn.getString("longnumber").split("!");
            for (String number : longnumber) {
                set.add(number);
            }
        }
        getPageCache().put(cacheKey, JacksonUtils.toJson(set));
        return set;
    }
    
    private void addRangeMember(String dimensionnumber, String modelType, DynamicObject model, Set<String> set, String memberNumber) {
        // The text before the dot is the base member number and the text after it names the range,
        // e.g. "M.R" gives base "M" and range "R".
        String[] memberAndRange = memberNumber.split("\\.");
        Set<String> result = Sets.newHashSet();
        // The base member is resolved by number in the source model, and every member the range
        // matches is collected by number into result.
        new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dimensionnumber), MemberReader.findMemberByNumber(model.getString("number"), dimensionnumber, memberAndRange[0]).getId(), memberAndRange[0], RangeEnum.getRangeByNumberOrName(memberAndRange[1]), false, model.getLong("id")).matchItems(c -> result.add(c.number));
        for (String member : result) {
            DynamicObject memberDyn = DisclosureDimensionHelper.getMemberDyn(modelType, getDatasrcid(), dimensionnumber, member, null);
            if (Objects.isNull(memberDyn)) {
                continue;
            }
            // Each matched member is expanded through its longnumber the same way as a plain entry
            // in getMemberNumbers.
            String[] longnumber = memberDyn.getString("longnumber").split("!");
            for (String number : longnumber) {
                set.add(number);
            }
        }
    }
    
    private DynamicObject getModeById(Long modelId) {
        // Loads only the id and number of the bcm_model record, the two fields addRangeMember
        // reads.
        QFilter idFilter = new QFilter("id", "=", modelId);
        return BusinessDataServiceHelper.loadSingle("bcm_model", "id,number", new QFilter[] { idFilter });
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the page-cache entries stored under these fixed keys when the form closes.
        this.getPageCache().remove(COLUMNLIST);
        getPageCache().remove(DATASRCID);
        getPageCache().remove(SOURCEPAIR);
        getPageCache().remove(MEMBERSET);
        getPageCache().remove(MONEYKEYSET);
    }
    
    private Set<String> getMoneyKeySet() {
        // Loaded once from the helper and cached as JSON; later calls deserialize the cached set.
        String seria = getPageCache().get(MONEYKEYSET);
        if (StringUtils.isNotEmpty(seria)) {
            return JacksonUtils.fromJson(seria, Set.class);
        }
        
        Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(getDmModelId(), getDatasetId());
        getPageCache().put(MONEYKEYSET, JacksonUtils.toJson(moneyKeySet));
        return moneyKeySet;
    }
}
