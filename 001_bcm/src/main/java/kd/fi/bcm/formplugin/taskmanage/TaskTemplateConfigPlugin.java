/*
 * Form plugin for configuring the activities of a task template: a grid lists the activities and a
 * settings panel edits the selected one. The whole TaskTemplateModel is kept in a field and also
 * stored, serialized, in the page cache, next to the selected activity id and an unsaved-changes
 * flag. Each edit re-caches the model so that later requests rebuild the same state. Grid row i is
 * meant to match element i of the model's activity list, and loading, adding, deleting and moving
 * rows keep the two in step. Panel edits go through propertyChanged into setActProperty. Saving
 * validates every activity, then rewrites the template and its activities in one transaction and
 * reloads.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActMsgEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.notice.TaskNoticeContentHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description:	过程控制配置
 */
public class TaskTemplateConfigPlugin extends AbstractBaseFormPlugin implements CellClickListener {

	/**
	 * Custom form parameter holding the template's primary key; taskTemplateDynToModel reads it
	 * each time it loads from the database.
	 */
	private static final String PARAM_TASKTEMPLATEID = "taskTemplateId";

	private static final String ENTRYENTITY_ACT = "entryentity_act";
	/**
	 * Page-cache key for the id of the activity shown in the settings panel, written by
	 * refreshActBaseinfo and reset to "0" by refreshActBaseinfoNull.
	 */
	private static final String KEY_ACTIVITY_ID = "KEY_ACTIVITY_ID";
	/**
	 * Page-cache key for the serialized TaskTemplateModel, the copy that survives between requests
	 * to this plugin.
	 */
	private static final String KEY_TASKTEMPLATE_MODEL = "KEY_TASKTEMPLATE_MODEL";
	/**
	 * Page-cache key for the unsaved-changes flag, stored as the text of a boolean and read by
	 * isModified.
	 */
	private static final String IS_MODIFY = "is_modify";

	// entry
	private static final String ENTRYENTITY_ACTID = "entryentity_actid";
	private static final String ENTRYENTITY_ACTNAME = "entryentity_actname";

	// key of control: button
	private static final String TOOLBAR_AP = "toolbarap";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_BASEINFO = "btn_baseinfo";
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_EXIT = "exit";
	private static final String BTN_ADDNEW = "btn_addnew";
	private static final String BTN_DELETE = "btn_delete";
	private static final String BTN_UP = "btn_up";
	private static final String BTN_DOWN = "btn_down";
	private static final String BTN_TEMPLATELIST = "btn_templatelist";
	private static final String BTN_REPORTTEMPLATE = "btn_reporttemplate";

	private static final String BTN_USETOALLACT = "btn_usetoallact";
	private static final String BTN_BACKTOLIST = "btn_backtolist";

	// panel
	private static final String SETTINGPANEL = "settingpanel";

	// key of control: text/comboField/checkBox/multiComboField
	private static final String ACTNAME = "actname";
	private static final String DESCRIPTION = "description";
	private static final String ACTTYPE = "acttype";
	private static final String ISAPPLYDETAIL = "isapplydetail";
	private static final String ISAPPLYMERGE = "isapplymerge";
	private static final String ISDEPENDLAST = "isdependlast";
	private static final String RELEVANTOP = "relevantop";
	private static final String PARAMLOCK = "paramlock";
	private static final String ISNOTICE = "isnotice";
	private static final String NOTICEDISMODE = "noticedismode";
	private static final String MESSAGECHANNEL = "messagechannel";
	private static final String NOTICECONTENT = "noticecontent";
	private static final String PARSEDIM = "parsedim";
	private static final String MSGUSER = "msguser";
	private static final String MSGUSERGROUP = "msgusergroup";

	// other: SETTINGPANEL key set
	private static final List<String> PROPERTY_KEYSET = Arrays.asList(
			ACTNAME, DESCRIPTION, ACTTYPE, ISAPPLYDETAIL, ISAPPLYMERGE, ISDEPENDLAST, RELEVANTOP, PARAMLOCK,
			ISNOTICE, NOTICEDISMODE, MESSAGECHANNEL, NOTICECONTENT, MSGUSER, MSGUSERGROUP, PARSEDIM
	);

	/**
	 * Model cached for the life of this plugin instance; getTaskTemplateModel fills it from the
	 * page cache or the database when it is null.
	 */
	private TaskTemplateModel taskTemplateModel;

	/************************************************ kingdee system protocol ****************************************/
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar items (save, base info, refresh, back to list, exit) come through itemClick and
		// beforeItemClick, while the plain buttons below come through click and beforeClick.
		addItemClickListeners(TOOLBAR_AP);
		addClickListeners(BTN_ADDNEW, BTN_DELETE, BTN_UP, BTN_DOWN, BTN_TEMPLATELIST, BTN_REPORTTEMPLATE, BTN_USETOALLACT);
		((EntryGrid) getControl(ENTRYENTITY_ACT)).addCellClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The model id comes from the form's custom parameter KEY_MODEL_ID and is stored in the
		// "model" field before the template is loaded.
		Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
		this.setValue("model", modelId);

		loadTaskTemplateModel();
		// The dimension list depends on the model, so it is filled after the model id is known.
		initNoticeDim(modelId);
		this.getView().setVisible(false, new String[]{BTN_BACKTOLIST});
	}

	private void initNoticeDim(Long modelId) {
		// p1 holds the combo items for the placeholder picker and p2 holds the tip text shown
		// beside it.
		Pair<List<ComboItem>, String> noticeDim = TaskNoticeContentHelper.getNoticeDim(modelId, true);
		ComboEdit comboEdit = getControl(PARSEDIM);
		comboEdit.setComboItems(noticeDim.p1);
		comboEdit.addTips(new Tips("text", null, new LocaleString(noticeDim.p2), false, null));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// With no activities nothing is selected; otherwise the first grid row is highlighted.
		if (getModel().getEntryRowCount(ENTRYENTITY_ACT) > 0) {
			((EntryGrid) getControl(ENTRYENTITY_ACT)).selectRows(0);
		}
	}

	// button click
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case BTN_SAVE:
				saveTaskTemplate();
				break;
			case BTN_BASEINFO:
				// Opens the base-info editor; closedCallBack handles its result under the same
				// action key.
				TaskCommonHelper.openEdit(this, itemKey, getFormCustomParam(PARAM_TASKTEMPLATEID), getModelId());
				break;
			case BTN_REFRESH:
				loadTaskTemplateModel();
				break;
			case BTN_BACKTOLIST:
				TaskCommonHelper.openList(getView(), getModelId());
				break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case BTN_REFRESH:
			case BTN_EXIT:
				// When there are unsaved changes, the refresh or exit is cancelled here and done
				// later in confirmCallBack only if the user answers Yes.
				if (checkIsModified(itemKey))
					evt.setCancel(true);
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String eKey = ((Control) evt.getSource()).getKey();
		switch (eKey) {
			case BTN_REPORTTEMPLATE:
				openReportTemplate(eKey);
				break;
			case BTN_USETOALLACT:
				useToAllAct();
				break;
			case BTN_ADDNEW:
				addActivity();
				break;
			case BTN_DELETE:
				deleteActivity();
				break;
			case BTN_UP:
			case BTN_DOWN:
				moveUpAndDown(eKey);
				break;
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String eKey = ((Control) evt.getSource()).getKey();
		switch (eKey) {
			case BTN_REPORTTEMPLATE:
			case BTN_USETOALLACT:
				// Both buttons act on the current activity, so the click is cancelled (with a tip)
				// when none is selected.
				if (currentActNull(getActivityModel()))
					evt.setCancel(true);
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);

		String callBackId = evt.getCallBackId();

		// Any answer except Yes leaves the form unchanged, so the unsaved edits stay.
		if (!MessageBoxResult.Yes.equals(evt.getResult()))
			return;

		switch (callBackId) {
			case BTN_REFRESH:
				loadTaskTemplateModel();
				break;
			case BTN_EXIT:
				getView().close();
				break;
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
			case BTN_BASEINFO:
				// The template itself was saved by the editor, so only its header data is
				// reloaded; activities being edited here are kept.
				if (LongUtil.isvalidLong(e.getReturnData())) {
					getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskTemplateConfigPlugin_2", "fi-bcm-formplugin", new Object[0]));
					reloadTaskTemplateModelExcludeAct();
				}
				break;
			case BTN_REPORTTEMPLATE:
				// The report-template picker returns a list of selected rows, which is checked for
				// duplicates before it replaces the activity's templates.
				setReportTemplate(e.getReturnData());
				break;
		}
	}

	@Override
	public void cellClick(CellClickEvent event) {
		if (event.getSource() instanceof EntryGrid) {
			String eKey = ((EntryGrid) event.getSource()).getKey();
			switch (eKey) {
				case ENTRYENTITY_ACT:
					cellClickByAct();
					break;
			}
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyName = e.getProperty().getName();
		// Only fields of the settings panel are written back to the model; any other property
		// change is ignored here.
		if (PROPERTY_KEYSET.contains(keyName)) {
			setActProperty(e);
			return;
		}
	}

	/**************************************************** other function *********************************************/
	private void initTemplateName(TaskTemplateModel taskTemplate) {
		// Shows the template's number and name joined by an underscore, e.g. "T01_Monthly".
		String templateView = taskTemplate.getNumber() + "_" + taskTemplate.getName();
		((Label) getControl("templateview")).setText(templateView);
	}

	/**
	 * Reloads the task template from the database and resets the view.
	 */
	private void loadTaskTemplateModel() {
		// The order matters: the model must be rebuilt before the enable state and the data that
		// read it, and the flag is cleared last because the freshly loaded data has no edits.
		taskTemplateDynToModel();
		setViewEnable();
		initData();
		setModify(false);
	}

	private void setViewEnable() {
		// Editing controls and the save button are turned on only when the template model does not
		// report itself as enabled.
		boolean disable = !isEnable();
		getView().setEnable(disable, new String[]{BTN_ADDNEW, BTN_DELETE, BTN_UP, BTN_DOWN, BTN_USETOALLACT});
		getView().setEnable(disable, PROPERTY_KEYSET.toArray(new String[PROPERTY_KEYSET.size()]));
		getView().setVisible(disable, new String[]{BTN_SAVE});
	}

	/**
	 * Reloads the task template but keeps the activities being edited.
	 */
	private void reloadTaskTemplateModelExcludeAct() {
		// The current activity list, with any unsaved edits, is taken before the reload and set
		// back onto the freshly loaded template afterwards.
		List<TaskTemplateActModel> actCache = getTaskTemplateModel().getTaskTemplateAct();

		taskTemplateDynToModel();
		getTaskTemplateModel().setTaskTemplateAct(actCache);
		// Unlike loadTaskTemplateModel, this does not reset the enable state or the modified flag,
		// so pending activity edits still count as unsaved.
		initData();
	}

	private void taskTemplateDynToModel() {
		// Builds a new model from the database using the template id passed in when the form was
		// opened, replacing any cached copy.
		this.taskTemplateModel = TaskTemplateModel.dynToModel((Long) getFormCustomParam(PARAM_TASKTEMPLATEID));
	}

	private void initData() {
		// Caching first makes the page cache match the field before the grid and panel are redrawn
		// from it.
		cacheTaskTemplateModel(getTaskTemplateModel());
		initTemplateName(getTaskTemplateModel());
		initActivityList(getTaskTemplateModel());
		initComboItem();
	}

	public void cacheTaskTemplateModel(TaskTemplateModel model) {
		// Each mutation of the model must call this, or the next request will deserialize an older
		// copy.
		getPageCache().put(KEY_TASKTEMPLATE_MODEL, toByteSerialized(model));
	}

	private TaskTemplateModel getTaskTemplateModel() {
		// Each request gets a new plugin instance, so the field is null at first and is rebuilt
		// from the page cache. The database is used only when nothing is cached yet.
		if (this.taskTemplateModel != null)
			return this.taskTemplateModel;

		String serial = getPageCache().get(KEY_TASKTEMPLATE_MODEL);
		if (StringUtils.isNotEmpty(serial)) {
			this.taskTemplateModel = (TaskTemplateModel) deSerializedBytes(serial);
		} else {
			taskTemplateDynToModel();
			cacheTaskTemplateModel(this.taskTemplateModel);
		}
		return this.taskTemplateModel;
	}

	private boolean isEnable() {
		return getTaskTemplateModel().isEnable();
	}

	private boolean isReportTask() {
		return getTaskTemplateModel().isReportTask();
	}

	private Long getActivityId() {
		String seria = getPageCache().get(KEY_ACTIVITY_ID);
		// With no activity selected the id is 0L, for which getActivityModel returns null.
		return StringUtils.isNotEmpty(seria) ? Long.parseLong(seria) : 0L;
	}

	private TaskTemplateActModel getActivityModel() {
		return getActivityModel(getActivityId());
	}

	private TaskTemplateActModel getActivityModel(Long activityId) {
		// Returns null when the id fails LongUtil.isvalidLong or when no activity in the model has
		// that id.
		if (!LongUtil.isvalidLong(activityId))
			return null;

		List<TaskTemplateActModel> list = getTaskTemplateModel().getTaskTemplateAct();
		return list.stream().filter(e -> Objects.equals(activityId, e.getId())).findFirst().orElseGet(() -> null);
	}

	private void initActivityList(TaskTemplateModel taskTemplate) {
		// The current row is read before the grid is cleared so the same row position can be
		// selected again after reloading.
		int currRow = getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
		getModel().deleteEntryData(ENTRYENTITY_ACT);
		List<TaskTemplateActModel> list = taskTemplate.getTaskTemplateAct();
		if (CollectionUtils.isEmpty(list))
			return;
		getModel().batchCreateNewEntryRow(ENTRYENTITY_ACT, list.size());
		for (int i = 0; i < list.size(); i++) {
			TaskTemplateActModel act = list.get(i);
			setActEntry(i, act.getId(), act.getActName());
		}

		// Falls back to the first row when the old position no longer exists, e.g. row 3 was
		// current but only 2 activities remain, so row 0 is shown.
		currRow = (currRow >= 0 && currRow < list.size()) ? currRow : 0;
		refreshActBaseinfo(list.get(currRow), currRow);
	}

	private void setActEntry(int row, Long actId, Object actName) {
		// A null id is skipped, so setActEntry can be called with only a name to update the label
		// of an existing row.
		if (LongUtil.isvalidLong(actId)) {
			getModel().setValue(ENTRYENTITY_ACTID, actId, row);
		}
		if (Objects.nonNull(actName))
			getModel().setValue(ENTRYENTITY_ACTNAME, ((OrmLocaleValue) actName).getLocaleValue(), row);
	}

	private void initComboItem() {
		List<ComboItem> list = new ArrayList<>(TaskActivityTypeEnum.values().length);
		for (TaskActivityTypeEnum type : TaskActivityTypeEnum.values()) {
			list.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
		}
		((ComboEdit) getControl(ACTTYPE)).setComboItems(list);
	}

	private void initComboItemRelevantop(TaskTemplateActModel act) {
		List<ComboItem> list = new ArrayList<>(TaskRelaOperEnum.values().length);
		// The allowed related operations depend on the activity type.
		List<TaskRelaOperEnum> operEnumList = TaskActivityTypeEnum.getRelaOper(act.getActType());
		// in a report task, non-report activities may only use the empty operation
		boolean isReportTaskAndNotReportAct = isReportTask() && act.getActType() != TaskActivityTypeEnum.Report;
		// In a report task an activity that is not of type Report keeps only the NULL operation;
		// otherwise the list is left as returned.
		operEnumList.removeIf(e -> isReportTaskAndNotReportAct && e != TaskRelaOperEnum.NULL);

		for (TaskRelaOperEnum type : operEnumList) {
			list.add(new ComboItem(new LocaleString(type.getName()), type.getCode()));
		}
		((ComboEdit) getControl(RELEVANTOP)).setComboItems(list);
	}

	private void initComboItemParamlock(TaskTemplateActModel act) {
		// Lockable parameters are looked up by activity type; a type with no entry gets an empty
		// list, so nothing can be locked.
		Pair<List<String>, String> pair = TaskOpenMenuHelper.pageF7Map.get(act.getActType());
		List<ComboItem> list;
		if (null == pair) {
			list = Collections.emptyList();
		} else {
			list = new ArrayList<>(pair.p1.size());
			Long modelId = getModelId();
			for (String param : pair.p1) {
				// Each parameter key is shown under its dimension title for the current model and
				// stored as the key itself.
				list.add(new ComboItem(new LocaleString(TaskCardHelper.getDimTitle(modelId, param)), param));
			}
		}

		((MulComboEdit) getControl(PARAMLOCK)).setComboItems(list);
	}

	private void refreshActBaseinfo(TaskTemplateActModel act, int row) {
		if (null == act)
			return;

		// A negative row means the caller already selected the row, as when the user clicks a grid
		// cell, so the selection is left alone.
		if (row >= 0)
			((EntryGrid) getControl(ENTRYENTITY_ACT)).selectRows(row);
		// Records which activity the panel now shows; setActProperty and the buttons find their
		// target activity by this id.
		getPageCache().put(KEY_ACTIVITY_ID, String.valueOf(act.getId()));

		// All panel fields are filled between beginInit and endInit, and updateView then pushes
		// them to the client in one refresh.
		getModel().beginInit();

		this.setValue(ACTNAME, act.getActName());
		this.setValue(DESCRIPTION, act.getDescription());
		this.setValue(ACTTYPE, act.getActType().getType());
		this.setValue(ISAPPLYDETAIL, act.isApplydetail());
		this.setValue(ISAPPLYMERGE, act.isApplymerge());
		this.setValue(ISDEPENDLAST, act.getIsdependlast());
		this.setValue(RELEVANTOP, act.getRelevantop().getCode());
		this.setValue(PARAMLOCK, act.getParamlock());
		this.setValue(ISNOTICE, act.isNotice());
		this.setValue(NOTICEDISMODE, act.getNoticedismode().getCode());
		this.setValue(MESSAGECHANNEL, act.getMessagechannel());
		this.setValue(NOTICECONTENT, act.getNoticecontent());

		// Message recipients are split into users and user groups by type, each sent to its own
		// multi-select field.
		this.setValue(MSGUSER, act.getMsguserId(TaskTemplateModel.UserTypeEnum.USER).toArray());
		this.setValue(MSGUSERGROUP, act.getMsguserId(TaskTemplateModel.UserTypeEnum.GROUP).toArray());
		// This may clear the recipients when the activity is not in assigned-notice mode, so it
		// runs after the recipient fields are filled.
		setMsguserEnable(act);

		getModel().endInit();
		this.getView().updateView(SETTINGPANEL);

		// The report template button is shown only for report activities.
		this.getView().setVisible(act.isReport(), BTN_REPORTTEMPLATE);
		// The notice mode and channel are only editable when notices are on, and only when the
		// template allows editing at all.
		if (!isEnable()) {
			getView().setEnable(act.isNotice(), new String[]{NOTICEDISMODE, MESSAGECHANNEL});
		}

		initComboItemRelevantop(act);
		initComboItemParamlock(act);
	}

	private void refreshActBaseinfoNull() {
		getModel().beginInit();
		// Every settings field is blanked, and the activity id is set to "0" so later actions find
		// no current activity.
		for (String e : PROPERTY_KEYSET) {
			setValue(e, null);
		}
		getModel().endInit();
		this.getView().updateView(SETTINGPANEL);

		getPageCache().put(KEY_ACTIVITY_ID, "0");
	}

	private void cellClickByAct() {
		int row = getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
		DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_ACT, row);
		// The activity is found by the id stored in the clicked row, not by its position.
		Long activityId = rowEntity.getLong(ENTRYENTITY_ACTID);
		refreshActBaseinfo(getActivityModel(activityId), -1);
	}

	private void setModify(boolean isModify) {
		getPageCache().put(IS_MODIFY, String.valueOf(isModify));
	}

	private boolean isModified() {
		String serial = getPageCache().get(IS_MODIFY);
		if (StringUtils.isNotEmpty(serial))
			return Boolean.parseBoolean(serial);
		return false;
	}

	/**
	 * Asks for confirmation when there are unsaved changes; returns true if the operation must wait for it.
	 */
	private boolean checkIsModified(String operateKey) {
		// A true return tells the caller to cancel its action; for keys other than refresh and
		// exit it cancels without asking.
		if (isModified()) {
			switch (operateKey) {
				case BTN_REFRESH:
					this.getView().showConfirm(
							ResManager.loadKDString("\u6570\u636e\u5df2\u4fee\u6539\uff0c\u5237\u65b0\u4f1a\u4e22\u5931\u4fee\u6539\u7684\u5185\u5bb9\uff0c\u662f\u5426\u786e\u8ba4\u5237\u65b0\uff1f",
									"TaskTemplateConfigPlugin_0", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(operateKey, this)
					);
					break;

				case BTN_EXIT:
					this.getView().showConfirm(
							ResManager.loadKDString("\u6570\u636e\u5df2\u4fee\u6539\uff0c\u9000\u51fa\u4f1a\u4e22\u5931\u4fee\u6539\u7684\u5185\u5bb9\uff0c\u662f\u5426\u786e\u8ba4\u9000\u51fa\uff1f",
									"TaskTemplateConfigPlugin_1", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(operateKey, this)
					);
					break;
				default:
					break;
			}
			return true;
		}
		return false;
	}

	private boolean currentActNull(TaskTemplateActModel act) {
		if (null == act) {
			// Shows a tip and returns true when there is no current activity, so callers stop
			// early.
			this.getView().showTipNotification(
					ResManager.loadKDString("\u8bf7\u5148\u521b\u5efa\u6d3b\u52a8\u3002", "TaskTemplateConfigPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * Writes a changed setting field back to the current activity.
	 */
	private void setActProperty(PropertyChangedArgs e) {
		String keyName = e.getProperty().getName();

		TaskTemplateActModel act = getActivityModel();
		// Field changes made while no activity is selected are dropped after the tip.
		if (currentActNull(act))
			return;

		switch (keyName) {
			case ACTNAME:
				int row = getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);

				act.setActName(this.getValue(ACTNAME));
				// Only the name is passed, so the grid row's label follows the edited name while
				// its id is left unchanged.
				setActEntry(row, null, act.getActName());
				break;
			case DESCRIPTION:
				act.setDescription(this.getValue(DESCRIPTION));
				break;
			case ACTTYPE:
				String actType = (String) this.getValue(ACTTYPE);
				act.setActType(actType);

				this.getView().setVisible(act.isReport(), BTN_REPORTTEMPLATE);
				// A non-report activity cannot keep report templates, so they are cleared when the
				// type changes away from report.
				if (!act.isReport()) {
					act.getTaskTemplateActTpl().clear();
				}

				// The related-operation and parameter-lock choices depend on the type, so both
				// lists are rebuilt and their values reset.
				initComboItemRelevantop(act);
				this.setValue(RELEVANTOP, TaskRelaOperEnum.NULL.getCode());

				initComboItemParamlock(act);
				this.setValue(PARAMLOCK, null);
				break;
			case ISAPPLYDETAIL:
				act.setIsApplydetail((Boolean) this.getValue(ISAPPLYDETAIL));
				break;
			case ISAPPLYMERGE:
				act.setIsApplymerge((Boolean) this.getValue(ISAPPLYMERGE));
				break;
			case ISDEPENDLAST:
				act.setIsdependlast((String) this.getValue(ISDEPENDLAST));
				break;
			case RELEVANTOP:
				// An emptied related-operation field is set back to the NULL operation's code
				// before being stored, so the activity never holds an empty operation.
				if (StringUtils.isEmpty((String) this.getValue(RELEVANTOP)))
					this.setValue(RELEVANTOP, TaskRelaOperEnum.NULL.getCode());
				act.setRelevantop((String) this.getValue(RELEVANTOP));
				break;
			case PARAMLOCK:
				act.setParamlock((String) this.getValue(PARAMLOCK));
				break;
			case ISNOTICE:
				act.setIsNotice((Boolean) this.getValue(ISNOTICE));
				getView().setEnable(act.isNotice(), NOTICEDISMODE, MESSAGECHANNEL);

				getModel().beginInit();

				// Turning notices off resets the display mode to DEFAULT and the channel to an
				// empty string, both on the activity and in the panel.
				if (!act.isNotice()) {
					act.setNoticedismode(TaskTemplateModel.DismodeEnum.DEFAULT.getCode());
					act.setMessagechannel("");
					this.setValue(NOTICEDISMODE, act.getNoticedismode().getCode());
					this.setValue(MESSAGECHANNEL, act.getMessagechannel());
				}
				// Recipients are editable only for assigned notices, so this may clear them when
				// notices go off.
				setMsguserEnable(act);

				getModel().endInit();
				this.getView().updateView(SETTINGPANEL);

				break;
			case NOTICEDISMODE:
				act.setNoticedismode((String) this.getValue(NOTICEDISMODE));

				getModel().beginInit();

				// Switching away from the assign mode clears the recipients through
				// setMsguserEnable.
				setMsguserEnable(act);

				getModel().endInit();
				this.getView().updateView(SETTINGPANEL);

				break;
			case MESSAGECHANNEL:
				act.setMessagechannel((String) this.getValue(MESSAGECHANNEL));
				break;
			case NOTICECONTENT:
				act.setNoticecontent(this.getValue(NOTICECONTENT));
				break;
			case MSGUSER:
			case MSGUSERGROUP:
				setMsguser(act, keyName);
				break;
			case PARSEDIM:
				// append the chosen dimension placeholder to the notice content
				Object content = this.getValue(NOTICECONTENT);
				if (content instanceof Map) {
					LocaleString tem = LocaleString.fromMap((Map) content);
					tem.setLocaleValue(tem.getLocaleValue() + e.getChangeSet()[0].getNewValue());
					getModel().setValue(NOTICECONTENT, tem.getLocaleValue());
				}
				break;
		}

		// Every handled change marks the form as modified and re-caches the model so the edit
		// survives to the next request.
		setModify(true);
		cacheTaskTemplateModel(getTaskTemplateModel());
	}

	private void setMsguserEnable(TaskTemplateActModel act) {
		// Recipients apply only when notices are on and the display mode is ASSIGN.
		boolean enable = act.isNotice() && act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN;
		if (!isEnable()) {
			getView().setEnable(enable, MSGUSER, MSGUSERGROUP);
		}
		// In any other mode stored recipients would be stale, so they are removed from the
		// activity and the fields are blanked.
		if (!enable) {
			act.getTaskTemplateActMsg().clear();
			this.setValue(MSGUSER, null);
			this.setValue(MSGUSERGROUP, null);
		}
	}

	private void setReportTemplate(Object returnData) {
		if (null == returnData)
			return;
		TaskTemplateActModel act = getActivityModel();
		if (null == act)
			return;

		// Each returned item is a map with "id", "number" and "iscycletable". Entries are numbered
		// from 1 in the order returned, e.g. three selections get seq 1, 2 and 3.
		List<TaskTemplateActTplEntry> newTplEntry = new ArrayList<>(((List) returnData).size());
		int seq = 1;
		for (Object obj : (List) returnData) {
			Map e = (Map) obj;
			TaskTemplateActTplEntry subEntry = new TaskTemplateActTplEntry(null);

			subEntry.setSeq(seq++);
			subEntry.setTemplateid((Long) e.get("id"));
			subEntry.setTemplatenumber((String) e.get("number"));
			subEntry.setIsCycletable((Boolean) e.get("iscycletable"));
			newTplEntry.add(subEntry);
		}

		// only accept the selection if no template is already used by another report-submit activity
		if (!isRepeatTemplate(act, newTplEntry)) {
			act.getTaskTemplateActTpl().clear();
			act.getTaskTemplateActTpl().addAll(newTplEntry);

			setModify(true);
			cacheTaskTemplateModel(getTaskTemplateModel());
		}
	}

	private void setMsguser(TaskTemplateActModel act, String keyName) {
		TaskTemplateModel.UserTypeEnum userType = Objects.equals(MSGUSER, keyName) ?
				TaskTemplateModel.UserTypeEnum.USER : TaskTemplateModel.UserTypeEnum.GROUP;
		DynamicObjectCollection list = (DynamicObjectCollection) this.getValue(keyName);

		// Only entries of the edited type are replaced; those of the other type stay. Each
		// selected row's id is read from "fbasedataid_id".
		act.getTaskTemplateActMsg().removeIf(e -> e.getUsertype() == userType);
		for (DynamicObject dyn : list) {
			TaskTemplateActMsgEntry subEntry = new TaskTemplateActMsgEntry(null);
			subEntry.setUsertype(userType.getCode());
			subEntry.setUser(dyn.getLong("fbasedataid_id"));
			act.getTaskTemplateActMsg().add(subEntry);
		}
	}

	private List<String> getTemplateNumbers() {
		TaskTemplateActModel act = getActivityModel();
		if (null == act)
			return Collections.emptyList();
		// Collects the numbers of the current activity's report templates, or an empty list with
		// no current activity.
		return act.getTaskTemplateActTpl().stream().map(e -> e.getTemplatenumber()).collect(Collectors.toList());
	}

	private void saveTaskTemplate() {
		// Row numbers in validation messages are 1-based and follow the list order, which matches
		// the grid.
		int row = 1;
		// Duplicate type and operation pairs are checked first; then each activity is checked in
		// turn and the first failure stops the save.
		if (!validateActType())
			return;

		for (TaskTemplateActModel act : getTaskTemplateModel().getTaskTemplateAct()) {
			if (!validateAct(act, row++))
				return;
		}

		TaskTemplateModel model = getTaskTemplateModel();
		model.setModifierId(getUserId());
		model.setModifyTime(TimeServiceHelper.now());
		// Both template and activity rows are built from the in-memory model before the
		// transaction starts.
		DynamicObject t = model.genDynamicObject();
		List<DynamicObject> actList = model.genActDynamicObject();

		// replace the template and all its activities in one transaction
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// Every stored activity of this template is deleted by filter and the current ones
				// are saved again, so removed activities disappear from the database.
				BusinessDataWriter.delete("bcm_tasktplactivity",
					new QFilter("tasktemplate", "=", t.getPkValue()).toArray());

				if (CollectionUtils.isNotEmpty(actList)) {
					BusinessDataWriter.save(actList.get(0).getDataEntityType(), actList.toArray());
				}

				// The template row is deleted and saved again rather than updated in place.
				BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
				BusinessDataWriter.save(t.getDataEntityType(), new Object[]{t});
			} catch (Throwable e1) {
				// Any failure rolls back the whole replacement, and the error is rethrown as a
				// KDBizException carrying the original message.
				tx.markRollback();
				throw new KDBizException(e1, new ErrorCode("", e1.getMessage()));
			}
		}

		writeOperationLog(OpItemEnum.SAVE.getName(), model.getNumber(), model.getName(), ResultStatusEnum.SUCCESS.getName());

		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskTemplateConfigPlugin_2", "fi-bcm-formplugin", new Object[0]));

		// Reloading clears the modified flag and rebuilds the grid from the saved data.
		loadTaskTemplateModel();
	}

	private void addActivity() {
		// A new row is inserted at the current row index; the returned index is used to put the
		// new activity at the same place in the model list.
		int row = getModel().appendEntryRow(ENTRYENTITY_ACT, getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT), 1)[0];

		TaskTemplateActModel act = new TaskTemplateActModel(getTaskTemplateModel());
		getTaskTemplateModel().getTaskTemplateAct().add(row, act);
		setActEntry(row, act.getId(), act.getActName());

		// The model is cached before the panel reads it, and the new activity becomes the current
		// one.
		cacheTaskTemplateModel(getTaskTemplateModel());
		refreshActBaseinfo(act, row);

		setModify(true);
	}

	private void deleteActivity() {
		if (currentActNull(getActivityModel()))
			return;

		int row = getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
		// The id is read from the grid row, and the activity with that id is removed from the
		// model before the row is removed from the grid.
		Long actId = (Long) getModel().getValue(ENTRYENTITY_ACTID, row);

		getTaskTemplateModel().getTaskTemplateAct().removeIf(e -> Objects.equals(actId, e.getId()));
		cacheTaskTemplateModel(getTaskTemplateModel());

		getModel().deleteEntryRow(ENTRYENTITY_ACT, row);

		setModify(true);

		// select the previous row, or the first one, or clear the settings if none is left
		int newRow = row - 1;
		if (newRow < 0) {
			if (getModel().getEntryRowCount(ENTRYENTITY_ACT) > 0) {
				newRow = 0;
			} else {
				refreshActBaseinfoNull();
				return;
			}
		}
		Long newActId = (Long) getModel().getValue(ENTRYENTITY_ACTID, newRow);
		// The activity to show is found by the id in the new current row.
		TaskTemplateActModel newAct = getTaskTemplateModel().getTaskTemplateAct().stream()
				.filter(e -> Objects.equals(newActId, e.getId()))
				.findFirst()
				.orElseGet(() -> null);

		if (null != newAct)
			refreshActBaseinfo(newAct, newRow);
	}

	private void moveUpAndDown(String eKey) {
		if (currentActNull(getActivityModel()))
			return;

		int row = getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
		int newRow = row;
		int rowCount = getModel().getEntryRowCount(ENTRYENTITY_ACT);
		if (Objects.equals(BTN_UP, eKey)) {
			// The first row cannot move up and the last cannot move down; a tip is shown and
			// nothing changes.
			if (row == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8be5\u884c\u5df2\u7ecf\u662f\u7b2c\u4e00\u884c\uff0c\u4e0d\u80fd\u4e0a\u79fb\u3002",
								"TaskTemplateConfigPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			getModel().moveEntryRowUp(ENTRYENTITY_ACT, row);
			newRow = row - 1;
		} else {
			if (row == rowCount - 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8be5\u884c\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u884c\uff0c\u4e0d\u80fd\u4e0b\u79fb\u3002",
								"TaskTemplateConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			getModel().moveEntryRowDown(ENTRYENTITY_ACT, row);
			newRow = row + 1;
		}

		// Swapping the same two positions in the model list keeps it in the grid's order, e.g.
		// moving row 2 up swaps elements 2 and 1.
		Collections.swap(getTaskTemplateModel().getTaskTemplateAct(), row, newRow);
		cacheTaskTemplateModel(getTaskTemplateModel());

		this.getView().updateView(ENTRYENTITY_ACT);
		((EntryGrid) getControl(ENTRYENTITY_ACT)).selectRows(newRow);
		setModify(true);
	}

	private boolean validateAct(TaskTemplateActModel act, int row) {
		// Checks run in order (name, channel, recipients, notice content, duplicate report
		// templates) and the first one that fails shows a tip with the row number.
		if (null == act.getActName() || StringUtils.isEmpty(((OrmLocaleValue) act.getActName()).getLocaleValue())) {
			getView().showTipNotification(String.format(ResManager.loadKDString(
					"\u7b2c %s \u884c\u8bf7\u5f55\u5165\u201c\u540d\u79f0\u201d\u3002", "TaskTemplateConfigPlugin_6", "fi-bcm-formplugin", new Object[0]),
					row));
			return false;
		}

		// Channel, recipients and content are required only when notices are on; recipients only
		// in ASSIGN mode.
		if (act.isNotice() && StringUtils.isEmpty(act.getMessagechannel())) {
			getView().showTipNotification(String.format(ResManager.loadKDString(
					"\u7b2c %s \u884c\u8bf7\u5f55\u5165\u201c\u6d88\u606f\u6e20\u9053\u201d\u3002", "TaskTemplateConfigPlugin_7", "fi-bcm-formplugin", new Object[0]),
					row));
			return false;
		}

		if (act.isNotice() && act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN
				&& CollectionUtils.isEmpty(act.getTaskTemplateActMsg())) {
			getView().showTipNotification(String.format(ResManager.loadKDString(
					"\u7b2c %s \u884c\u8bf7\u5f55\u5165\u201c\u7528\u6237/\u7528\u6237\u7ec4\u201d\u3002", "TaskTemplateConfigPlugin_8", "fi-bcm-formplugin", new Object[0]),
					row));
			return false;
		}

		if (act.isNotice() && (null == act.getNoticecontent() || StringUtils.isEmpty(((OrmLocaleValue) act.getNoticecontent()).getLocaleValue()))) {
			getView().showTipNotification(String.format(ResManager.loadKDString(
					"\u7b2c %s \u884c\u8bf7\u5f55\u5165\u201c\u901a\u77e5\u5185\u5bb9\u201d\u3002", "TaskTemplateConfigPlugin_12", "fi-bcm-formplugin", new Object[0]),
					row));
			return false;
		}

		if (isRepeatTemplate(act, act.getTaskTemplateActTpl())) {
			return false;
		}
		return true;
	}

	private boolean validateActType() {
		// Report tasks skip this check.
		if (isReportTask()) {
			return true;
		}
		boolean flag = true;
		List<TaskTemplateActModel> list = getTaskTemplateModel().getTaskTemplateAct();
		Map<String, Integer> map = new HashMap<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			TaskTemplateActModel act = list.get(i);
			// Activities with the NULL or ReportSubmit operation are not checked for duplicates
			// here; ReportSubmit duplicates are caught by template in isRepeatTemplate.
			if (act.getRelevantop() == TaskRelaOperEnum.NULL || act.getRelevantop() == TaskRelaOperEnum.ReportSubmit) {
				continue;
			}
			// The key is the activity type and operation code joined by "_"; the map keeps the
			// 1-based row where each key was first seen.
			String key = act.getActType().getType() + "_" + act.getRelevantop().getCode();
			if (map.containsKey(key)) {
				// The message gets both rows, e.g. rows 2 and 5 with the same type and operation
				// give "2,5"; checking stops at the first duplicate.
				getView().showTipNotification(String.format(ResManager.loadKDString(
						"\u7b2c %s \u884c\u5b58\u5728\u76f8\u540c\u6d3b\u52a8\u7c7b\u578b\u3001\u5173\u8054\u64cd\u4f5c\u7684\u6d3b\u52a8\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", "TaskTemplateConfigPlugin_11", "fi-bcm-formplugin", new Object[0]),
						map.get(key) + "," + (i + 1)));
				flag = false;
				break;
			} else {
				map.put(key, i + 1);
			}
		}
		return flag;
	}

	/**
	 * Copies the notice settings of the current activity to all other activities.
	 */
	private void useToAllAct() {
		TaskTemplateActModel act = getActivityModel();
		if (currentActNull(act))
			return;

		// Only notice fields are copied: the on/off flag, display mode, channel, content and
		// recipients.
		for (TaskTemplateActModel other : getTaskTemplateModel().getTaskTemplateAct()) {
			if (other.getId() == act.getId())
				continue;
			other.setIsNotice(act.isNotice());
			other.setNoticedismode(act.getNoticedismode().getCode());
			other.setMessagechannel(act.getMessagechannel());
			other.setNoticecontent(act.getNoticecontent());

			// Recipients are copied as new entries with the same type and user, not shared with
			// the source activity.
			other.getTaskTemplateActMsg().clear();
			for (TaskTemplateActMsgEntry msg : act.getTaskTemplateActMsg()) {
				TaskTemplateActMsgEntry subEntry = new TaskTemplateActMsgEntry(null);
				subEntry.setUsertype(msg.getUsertype().getCode());
				subEntry.setUser(msg.getUser());
				other.getTaskTemplateActMsg().add(subEntry);
			}
		}
		cacheTaskTemplateModel(getTaskTemplateModel());
		setModify(true);
		getView().showSuccessNotification(ResManager.loadKDString("\u5df2\u5e94\u7528\u81f3\u6240\u6709\u6d3b\u52a8\u3002",
				"TaskTemplateConfigPlugin_9", "fi-bcm-formplugin", new Object[0]));
	}
	
	private void openReportTemplate(String eKey) {
		// The picker gets the ids of the template's scenes along with the model and the activity's
		// current templates.
		List<Long> sceneIds = getTaskTemplateModel().getTaskTemplateScene().stream().map(e -> e.getBasedataid()).collect(Collectors.toList());

		TaskTemplateActModel act = getActivityModel();
		if (currentActNull(act))
			return;
		
		List<TaskTemplateActTplEntry> tplList = act.getTaskTemplateActTpl();
		// For a cyclic activity the preselected numbers are looked up through TaskReportHelper
		// from its template ids; otherwise they are the numbers stored on the activity.
		List<String> templateNumbers = !act.isCycletable() ?
				getTemplateNumbers() 
				: TaskReportHelper.getTemplateNumbersByCycletable(getModelId(), tplList.stream().map(TaskTemplateActTplEntry::getTemplateid).collect(Collectors.toList()));
		
		// The template's enabled state is passed to the picker as well.
		TaskCommonHelper.openReportTemplate(this, eKey, getModelId(), templateNumbers, sceneIds, act.isCycletable(), isEnable(), null);
	}
	
	/**
	 * Checks whether a report-submit activity uses a template already used by another report-submit activity.
	 * Cyclic templates are compared by their expanded cycle tables.
	 */
	private boolean isRepeatTemplate(TaskTemplateActModel act, List<TaskTemplateActTplEntry> currentActTpls) {
		// Only ReportSubmit activities with at least one template are checked; all others return
		// false at once.
		if (act.getRelevantop() != TaskRelaOperEnum.ReportSubmit || CollectionUtils.isEmpty(currentActTpls))
			return false;

		boolean isRepeat = false;
		Map<Long, Set<Long>> allTemplates = getAllTemplateByReportSubmit();

		// The first entry decides whether all entries are treated as cycle tables and expanded.
		boolean isCycletable = currentActTpls.get(0).isCycletable();
		Map<Long, Set<Long>> cycleMap = isCycletable ?
				CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), currentActTpls.stream().map(e -> e.getTemplateid()).collect(Collectors.toSet()))
				: null;

		// The activity being checked is left out by id so its own templates do not count as
		// duplicates.
		Set<Map.Entry<Long, Set<Long>>> allTemplatesNoCurrent = allTemplates.entrySet().stream()
				.filter(e -> !Objects.equals(act.getId(), e.getKey()))
				.collect(Collectors.toSet());
		for (TaskTemplateActTplEntry tpl : currentActTpls) {
			Map.Entry<Long, Set<Long>> exist = null;
			Long tplId = tpl.getTemplateid();
			// For cyclic templates each template id maps to its expanded set of table ids; an id
			// missing from the map gets an empty set and so never matches.
			Set<Long> tplByCycle = null != cycleMap && cycleMap.containsKey(tplId) ? cycleMap.get(tplId) : Collections.emptySet();

			// A cyclic template is a duplicate if its expanded set shares any id with another
			// activity's set, e.g. {10, 11} against {11} matches on 11.
			if (isCycletable) {
				for (Map.Entry<Long, Set<Long>> e : allTemplatesNoCurrent) {
					Set<Long> temp = new HashSet<>(tplByCycle);
					temp.retainAll(e.getValue());
					if (CollectionUtils.isNotEmpty(temp)) {
						exist = e;
						break;
					}
				}
			} else {
				// A plain template is a duplicate if its id appears in another activity's set.
				exist = allTemplatesNoCurrent.stream()
						.filter(e -> e.getValue().contains(tplId))
						.findFirst()
						.orElseGet(() -> null);
			}

			if (null != exist) {
				// The tip is shown once and the loop stops at the first duplicate found.
				isRepeat = true;
				getView().showTipNotification(ResManager.loadKDString("\u4e0e\u5df2\u5b58\u5728\u7684\u6d3b\u52a8\u62a5\u8868\u91cd\u590d\uff0c\u8bf7\u68c0\u67e5\u3002",
						"TaskTemplateConfigPlugin_13", "fi-bcm-formplugin", new Object[0]));
				break;
			}
		}
		return isRepeat;
	}

	/**
	 * Maps each report-submit activity id to the ids of all templates it covers, cycle tables expanded.
	 */
	private Map<Long, Set<Long>> getAllTemplateByReportSubmit() {
		// The result is kept in ThreadCache under a fixed key, so within one thread later calls
		// reuse it; during a save every activity is checked against the same map.
		return ThreadCache.get("getAllTemplateByReportSubmit", () -> {
			// Only activities of type Report with the ReportSubmit operation are included.
			List<TaskTemplateActModel> reportSubmitAct = getTaskTemplateModel().getTaskTemplateAct().stream()
					.filter(e -> e.getActType() == TaskActivityTypeEnum.Report && e.getRelevantop() == TaskRelaOperEnum.ReportSubmit)
					.collect(Collectors.toList());

			Map<Long, Set<Long>> allTemplatesMap = new HashMap<>(reportSubmitAct.size());
			for (TaskTemplateActModel act : reportSubmitAct) {
				Set<Long> allTemplates = new HashSet<>(act.getTaskTemplateActTpl().size());
				Set<Long> tplByAct = act.getTaskTemplateActTpl().stream().map(e -> e.getTemplateid()).collect(Collectors.toSet());
				// Non-cyclic activities contribute their template ids; cyclic ones contribute
				// every expanded table id from the cycle-table helper, and nothing when it returns
				// null.
				if (!act.isCycletable()) {
					allTemplates.addAll(tplByAct);
				} else {
					Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), tplByAct);
					if (null != cycleMap)
						allTemplates.addAll(cycleMap.entrySet().stream().flatMap(e -> e.getValue().stream()).collect(Collectors.toSet()));
				}

				// Keyed by activity id so isRepeatTemplate can leave out the activity being
				// checked.
				allTemplatesMap.put(act.getId(), allTemplates);
			}
			return allTemplatesMap;
		});
	}

}
