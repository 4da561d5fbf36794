/*
 * Drives a two-list page: the upper list (billlistap_record) shows the task records of the
 * selected model, and the lower list (billlistap) shows the user tasks of the chosen record. Both
 * lists get their rows from custom providers, which createListDataProviderListener attaches from
 * several entry points. refreshBillListRecord builds the record filter and works out which page
 * holds the task record id kept in the application cache. When the record list binds,
 * afterBindDataRecord first moves to that page, then selects the record and reloads the user task
 * list. The fields selectTaskRecordId, selectUserTaskId and selectPageIndex carry the wanted
 * selection between these calls.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

public class UserTaskListPlugin extends AbstractBaseListPlugin implements MainPage {
  private static final String MODEL = "model";
  private static final String BILLLISTAP = "billlistap";
  private static final String BILLLISTAP_RECORD = "billlistap_record";
  private static final String STATUS = "status";
  private static final String ENDTIME = "endtime";
  private static final String TASKRECORD = "taskrecord";
  
  private static final String BILLLISTAP_RECORD_CARD = "billlistap_record_card";
  private static final String BTN_REFRESH = "btn_refresh"; 
  private static final String BTN_USERTASK_REFRESH = "btn_usertask_refresh";
  private static final String BTN_USERTASK_CLOSE = "btn_usertask_close";

  public static final String SUB_PAGEID_USERTASKINFOLIST = "SUB_PAGEID_USERTASKINFOLIST";
  /**
   * Id of the task record to select; 0 means none was chosen, and afterBindDataRecord then takes
   * the first row of the page.
   */
  private Long selectTaskRecordId = 0L;
  private Long selectUserTaskId = 0L;
  /**
   * One-based page that the record list should move to on its next bind; 0 means no move is
   * pending.
   */
  private int selectPageIndex = 0;
  /**
   * Set once providers are attached, so getPageIndexByTaskRecordId can attach them when no other
   * entry point has.
   */
  private boolean hasAddListener = false;

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(BILLLISTAP_RECORD_CARD, BTN_USERTASK_REFRESH, BTN_USERTASK_CLOSE);
    // A hyperlink on a user task row opens that task's detail page through hyperLinkClick.
    this.<BillList>getControl(BILLLISTAP).addHyperClickListener(this::hyperLinkClick);

    this.createListDataProviderListener();
  }
  
  private void createListDataProviderListener() {
    this.<BillList>getControl(BILLLISTAP)
        .addCreateListDataProviderListener(args -> args.setListDataProvider(new UserTaskListProvider(this.getModelId())));
    this.<BillList>getControl(BILLLISTAP_RECORD)
        .addCreateListDataProviderListener(args -> args.setListDataProvider(new TaskRecordListProvider(this.getModelId(), true)));
    this.<BillList>getControl(BILLLISTAP_RECORD).addAfterBindDataListener(this::afterBindDataRecord);
    this.hasAddListener = true;
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    this.createListDataProviderListener();
    // 入参
    if(!this.loadByCustomParam())
      this.loadByUserSelect(null);
    // Passing true sets the record list filter and pending page without calling refresh on the
    // list.
    this.refreshBillListRecord(true);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
  }
  
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String keyName = e.getProperty().getName();
    switch (keyName) {
      case MODEL:
      // A change of model or of refreshtime rebuilds the record filter and reloads the record
      // list.
      case "refreshtime":
        this.refreshBillListRecord();
        break;
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);

    String itemKey = evt.getItemKey();
    switch (itemKey) {
      case BTN_REFRESH:
        this.refreshBillListRecord();
        break;
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);

    String eKey = ((Control) evt.getSource()).getKey();
    switch (eKey) {
      case BILLLISTAP_RECORD_CARD:
        // Reloads the user task list for the first selected record; with no selection the click
        // does nothing.
        if(this.<BillList>getControl(BILLLISTAP_RECORD).getSelectedRows().size() > 0) {
          this.refreshBillList((Long)this.<BillList>getControl(BILLLISTAP_RECORD)
              .getSelectedRows().get(0).getPrimaryKeyValue());
        }
        break;
    }
  }
  
  public void hyperLinkClick(HyperLinkClickEvent e) {
    // The row key is cast to Long and looked up to find the activity that the detail page opens
    // on.
    Long usertaskId = (Long)((BillListHyperLinkClickEvent)e).getCurrentRow().getPrimaryKeyValue();
    Long activityId = UserTaskModel.dynToModel(usertaskId).getActivity();
    // 打开用户待办项明细页面
    TaskCommonHelper.openUsertaskinfolistBySlide(this.getView(), this.getModelId(), usertaskId, activityId);
  }

  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    // Cancels the default hyperlink handling on this list, so only the slide page from
    // hyperLinkClick opens.
    args.setCancel(true);
  }

  public void afterBindDataRecord(EventObject e) {
    BillList billList = this.getControl(BILLLISTAP_RECORD);

    // If a different page is pending, the list is moved to it and this call stops; selecting the
    // record and reloading the user tasks are left to a later bind.
    if(this.setPageIndexByTaskRecordId(billList)) return;

    if(billList.getListModel().getQueryResult().getCollection().size() > 0) {
      // If the id is not on the current page, the page's first row is selected.
      this.billListSelectRow(billList, this.selectTaskRecordId);
      if(this.selectTaskRecordId.longValue() == 0) {
        this.selectTaskRecordId = (Long)billList.getListModel()
            .getQueryResult().getCollection().get(0).getPkValue();
      }
    }
    // Also runs on an empty page; the user task list is then filtered by whatever
    // selectTaskRecordId holds, 0 included.
    this.refreshBillList(this.selectTaskRecordId, selectUserTaskId);
  }

  @Override
  public void dealMsg(CommandParam com) {
    this.createListDataProviderListener();
    // For "refreshlist", a non-empty parameter list must carry a Long user task id at index 0 and
    // a Boolean refresh flag at index 1.
    if (Objects.equals("refreshlist", com.getOperation())) {
      Boolean refreshRecord = (CollectionUtils.isNotEmpty(com.getParam()))
          ? (Boolean)com.getParam().get(1) : Boolean.FALSE;
      this.selectUserTaskId = (CollectionUtils.isNotEmpty(com.getParam()))
          ? (Long)com.getParam().get(0) : 0L;
      ListSelectedRowCollection selectedRows = this
          .<BillList>getControl(BILLLISTAP_RECORD).getSelectedRows();
      if (CollectionUtils.isNotEmpty(selectedRows)) {
        // Keeps the record that is currently selected, so the user task list reloads for the same
        // record.
        this.selectTaskRecordId = (Long) selectedRows.get(0).getPrimaryKeyValue();
      }
      // A full record reload reaches the user task list through afterBindDataRecord; otherwise
      // only the user task list is refreshed and the user task is selected again.
      if(refreshRecord) this.refreshBillListRecord();
      else this.refreshBillList(this.selectTaskRecordId, this.selectUserTaskId);
    }
  }
  
  /**
   * Looks for id among the rows of the current page and selects it by its absolute index, which is
   * the page's start line plus the row's position; an id that is not found selects the page's
   * first row.
   */
  private void billListSelectRow(BillList billList, Long id) {
    DynamicObjectCollection list = billList.getListModel()
        .getQueryResult().getCollection();

    // 选中
    int rowIndex = 0;
    for(int i = 0; i < list.size(); i++) {
      if(Objects.equals(id, list.get(i).getPkValue())) {
        rowIndex = i;
        break;
      }
    }
    billList.selectRows(this.getStartLine(billList) + rowIndex);
  }
  
  private int getStartLine(BillList billList) {
    AbstractGrid.GridState entryState = billList.getEntryState();

    int startLine;
    if (entryState.getCurrentPageIndex() <= 1) {
      startLine = 0;
    } else {
      startLine = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
    }

    return startLine;
  }

  protected void loadByUserSelect(Set<Long> limitedModelIds) {
    String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
    if(StringUtils.isNotEmpty(modelId)) {
      this.setValue(MODEL, modelId);
      this.getPageCache().put("KEY_MODEL_ID", modelId);
    }
  }
  
  protected boolean loadByCustomParam() {
    Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
    if(LongUtil.isvalidLong(modelId)) {
      this.setValue(MODEL, modelId);
      this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
      return true;
    }
    return false;
  }

  private void refreshBillListRecord() {
    this.refreshBillListRecord(false);
  }

  private void refreshBillListRecord(boolean init) {
    // An empty model field leaves the id at 0, so the filter matches records whose model is 0.
    Long modelId = 0L;
    if(null != this.getValue(MODEL)) {
      modelId = this.getModelId();
    }

    this.getPageCache().put("KEY_MODEL_ID", modelId.toString());

    FilterParameter fp = new FilterParameter();
    fp.getQFilters().add(new QFilter(MODEL, "=", modelId));
    // Suspended task records are never listed.
    fp.getQFilters().add(new QFilter(STATUS, "!=", TaskReocrdStatusEnum.SUSPEND.getValue()));
    // 除去没有权限数据记录的任务记录
    if(LongUtil.isvalidLong(modelId)) {
      // Only for a valid model: the filters built so far go into getNotExistMemberRecordIds, and
      // the records it returns are excluded.
      fp.getQFilters().add(new QFilter("id", "not in", getNotExistMemberRecordIds(modelId, fp.getQFilters())));
    }

    // 初始化billlist
    BillList billList = this.getControl(BILLLISTAP_RECORD);
    // Clears the old selection before the filter changes, so no row of the previous result set
    // stays selected.
    billList.clearSelection();

    // 设置查询条件
    billList.setQueryFilterParameter(fp);
    // The record list is ordered by id, and getPageIndexByTaskRecordId reads this order back, so
    // its query's row positions match the list's pages.
    billList.setOrderBy("id");
    this.getPageIndexByTaskRecordId(billList, fp.getQFilters());
    //刷新
    if(!init) billList.refresh();
  }

  private void refreshBillList(Long taskRecordId) {
    // A null id becomes 0; the filter then matches user tasks of record 0, no permission filter is
    // added, and the column header falls back to Entity.
    if(null == taskRecordId) taskRecordId = 0L;
    FilterParameter fp = new FilterParameter();
    fp.getQFilters().add(new QFilter(TASKRECORD, "=", taskRecordId));
    TaskRecordModel recordModel = null;
    if(LongUtil.isvalidLong(taskRecordId)) {
      recordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
      // Limits the user tasks to members the user may see, using the distribution settings of the
      // record's task template.
      fp.getQFilters().add(TaskPermHelper.getDisMemberPerm(Long.valueOf(recordModel.getTaskTemplateId())));
    }

    BillList billList = this.getControl(BILLLISTAP);
    billList.clearSelection();

    // 设置查询条件
    billList.setQueryFilterParameter(fp);
    //设置列
    setColumnDimName(recordModel);
    billList.refresh();
  }

  private void refreshBillList(Long taskRecordId, Long userTaskId) {
    this.refreshBillList(taskRecordId);

    // 0 means there is no user task to select after the refresh.
    if(userTaskId != 0) {
      this.billListSelectRow(this.getControl(BILLLISTAP), userTaskId);
    }
  }

  // 获取任务记录的分页数值
  private void getPageIndexByTaskRecordId(BillList billList, List<QFilter> qFilters) {
    if(!this.hasAddListener) this.createListDataProviderListener();
    // 获取应用缓存的任务记录id
    String taskRecordIdStr = TaskOpenMenuHelper.getAppCacheTaskRecordId();
    // Without a valid cached record id, no page move is planned and selectTaskRecordId is left
    // unchanged.
    if(!LongUtil.isvalidLong(taskRecordIdStr)) return;
    // 转换
    Long taskRecordId = Long.valueOf(taskRecordIdStr);
    // 查询任务记录
    DynamicObjectCollection list = QueryServiceHelper.query("bcm_taskrecord",
      "id", qFilters.toArray(new QFilter[0]), billList.getOrderBy());
    if(CollectionUtils.isEmpty(list)) return;
    // 数据索引
    int pageRow = billList.getEntryState().getPageRows();
    int curIndex = 0;
    // The cached record's position in the filtered and ordered records; if it is absent, the
    // position stays 0, which gives page 1.
    for(int i = 0; i < list.size(); i++) {
      if(Objects.equals(list.get(i).getLong("id"), taskRecordId)) {
        curIndex = i;
        break;
      }
    }
    // 分页跳转
    this.selectPageIndex = curIndex / pageRow + 1;
    // The cached id becomes the record to select even when the query did not return it.
    this.selectTaskRecordId = taskRecordId;
  }

  private boolean setPageIndexByTaskRecordId(BillList billList) {
    if(this.selectPageIndex > 0 && this.selectPageIndex != billList.getEntryState().getCurrentPageIndex()) {
      int tempIndex = this.selectPageIndex;
      // Cleared before setPageIndex so that the bind after the move does not try to move again.
      this.selectPageIndex = 0;
      billList.setPageIndex(tempIndex);
      return true;
    }
    return false;
  }

  /**
   * Returns the ids of records matching qFilters that have no user task passing the entity member
   * permission. For example, if the records are {1, 2, 3} and the permitted user tasks belong to
   * records 1 and 3, the result is {2}.
   */
  private Set<Long> getNotExistMemberRecordIds(Long modelId, List<QFilter> qFilters) {
    DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_taskrecord",
        "id,tasktemplate,tasktemplate.disdimensionentity", qFilters.toArray(new QFilter[0]));
    Set<Long> taskRecordIds = dyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

    QFilter filter = new QFilter(TASKRECORD, "in", taskRecordIds);
    filter.and(TaskPermHelper.getDisMemberPerm(modelId, SysDimensionEnum.Entity.getMemberTreemodel()));
    DynamicObjectCollection usertaskDyns = QueryServiceHelper.query("bcm_usertask", "id,taskrecord,member",
        filter.toArray());
    Set<Long> hasMemberRecordIds = usertaskDyns.stream().map(e -> e.getLong(TASKRECORD)).collect(Collectors.toSet());

    taskRecordIds.removeIf(e -> hasMemberRecordIds.contains(e));
    return taskRecordIds;
  }

  private void setColumnDimName(TaskRecordModel recordModel) {
    String disDimension = null != recordModel
            ? recordModel.getTaskTemplateModel().getDisdimensionentity()
            : SysDimensionEnum.Entity.getMemberTreemodel();
    // Takes the distribution dimension from the record's template; with no record, or a dimension
    // that maps to no enum value, the member column header uses Entity.
    SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByMemberTreemodel(disDimension);
    TaskCommonHelper.setColumnDimName(this.getView(), this.getModelId(), "member.name", 
        (null != dimEnum ? dimEnum : SysDimensionEnum.Entity).getSign());
  }
}
