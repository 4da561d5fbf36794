/*
 * Holds one bcm_taskrecord row as a keyed map of plain values (reference ids, status codes, dates,
 * counters) plus two lists of child entries and a nested task template model. It is filled by
 * loadDynaObj2Model, usually through the static dynObjToTaskRecordModel overloads, which always
 * start from a fresh instance. Each field is read through defaultIfNotExist, so a property that
 * the source type lacks or that is null gets a fixed default instead of failing. After that come
 * the member-combination and activity/template entries, the template model and the permission
 * class. getFilterMemberInfo later reads the member entries back.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskRecordDeleteStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRecordStartModeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskSwitchStatusEnum;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 委托任务记录实体
 * 
 *
 */
public class TaskRecordModel extends DynaEntityObject implements ISupportGZip{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Seeds the two entry lists, so the loader can addAll into them. It also zeroes the counters,
	 * so getTotalnum and getFinishnum, which unbox the stored value, work on a fresh instance.
	 */
	public TaskRecordModel() {
		setDataEntityNumber("bcm_taskrecord");
		this.put("filtermemberentry", new ArrayList<>(10));
		this.put("acttemplateentry", new ArrayList<>(10));
		setTotalnum(0);
		setFinishnum(0);
	}
	
	/**
	 * 成员组合实体
	 * 
	 * @return
	 */
	public List<TaskRecordModelFilterMemEntry> getTaskRecordModelFilterMemEntry() {
		return (List<TaskRecordModelFilterMemEntry>) this.get("filtermemberentry");
	}

	/**
	 * 活动\模板\循环表实体
	 * 
	 * @return
	 */
	public List<TaskRecordModelActTplEntry> getTaskRecordModelActTplEntry() {
		return (List<TaskRecordModelActTplEntry>) this.get("acttemplateentry");
	}


	/**
	 * 模型
	 * 
	 * @param modelId
	 */
	public void setModelId(long modelId) {
		put("model", modelId);
	}

	public long getModelId() {
		// Returns 0 when no model was stored, because unboxing a null would throw.
		return get("model") == null ? 0 : (long) get("model");
	}

	/**
	 * 任务模板
	 * 
	 * @param taskTplId
	 */
	public void setTaskTemplateId(long taskTplId) {
		put("tasktemplate", taskTplId);
	}

	public long getTaskTemplateId() {
		// Unboxes directly, so the value must have been set first; the loader always sets it,
		// using 0 when the source has no template.
		return (long) get("tasktemplate");
	}

	/**
	 * 任务状态
	 * 
	 */
	public TaskReocrdStatusEnum getTaskRecordStatus() {
		// The stored value is a string code; the loader stores "0" when the source row has none.
		return TaskReocrdStatusEnum.getStatusEnum((String) get("status"));
	}

	public void setTaskRecordStatus(String status) {
		put("status", status);
	}

	/**
	 * 删除标记
	 * 
	 */
	public TaskRecordDeleteStatusEnum getDeleteStatus() {
		return TaskRecordDeleteStatusEnum.getStatusEnum((String) get("isdelete"));
	}

	public void setDeleteStatus(String deleteStatus) {
		put("isdelete", deleteStatus);
	}

	/**
	 * 启动模式
	 * 
	 */
	public TaskRecordStartModeEnum getStartMode() {
		return TaskRecordStartModeEnum.getModeEnum((String) get("startmode"));
	}

	public void setStartMode(String startMode) {
		put("startmode", startMode);
	}

	/**
	 * 是否强制关闭活动
	 * 
	 */
	public TaskSwitchStatusEnum getForceClose() {
		return TaskSwitchStatusEnum.getStatusEnum((String) get("isforceclose"));
	}

	public void setForceClose(String forceClose) {
		put("isforceclose", forceClose);
	}

	/**
	 * 是否启用到提醒时间通知
	 * 
	 */
	public TaskSwitchStatusEnum getNotice() {
		return TaskSwitchStatusEnum.getStatusEnum((String) get("isnotice"));
	}

	public void setNotice(String enableNotice) {
		put("isnotice", enableNotice);
	}

	/**
	 * 开始时间
	 * 
	 */
	public Date getBeginTime() {
		return (Date) get("begintime");
	}

	public void setBeginTime(Date beginTime) {
		put("begintime", beginTime);
	}

	/**
	 * 结束时间
	 * 
	 */
	public Date getEndTime() {
		return (Date) get("endtime");
	}

	public void setEndTime(Date endTime) {
		put("endtime", endTime);
	}

	/**
	 * 消息通知渠道
	 * 
	 * @return
	 */
	public String getMessageNoticeMode() {
		return (String) get("messagechannel");
	}

	public void setMessageNoticeMode(String noticeMode) {
		put("messagechannel", noticeMode);
	}

	/**
	 * 通知内容
	 * 
	 * @return
	 */
	public Object getNoticeContent() {
		return get("noticecontent");
	}

	public void setNoticeContent(Object noticecontent) {
		put("noticecontent", noticecontent);
	}

	/**
	 * 调度作业
	 * 
	 * @return
	 */
	public String getScheduleId() {
		return (String) get("scheduleid");
	}

	public void setScheduleId(String scheduleId) {
		put("scheduleid", scheduleId);
	}
	
	public long getCreatorId() {
		// Unboxes directly and needs a prior set; the loader stores 0 when the row has no creator,
		// and the modifier getter below works the same way.
		return (long) get("creator");
	}

	public void setCreatorId(long creatorId) {
		put("creator", creatorId);
	}
	
	public Date getCreateTime() {
		return (Date) get("createtime");
	}

	public void setCreateTime(Date createTime) {
		put("createtime", createTime);
	}
	
	public long getModifierId() {
		return (long) get("modifier");
	}

	public void setModifierId(long modifierId) {
		put("modifier", modifierId);
	}
	
	
	public Date getModifyTime() {
		return (Date) get("modifytime");
	}

	public void setModifyTime(Date modifyTime) {
		put("modifytime", modifyTime);
	}
	
	public int getTotalnum() {
		return (int) get("totalnum");
	}

	public final void setTotalnum(int totalnum) {
		put("totalnum", totalnum);
	}
	
	public int getFinishnum() {
		return (int) get("finishnum");
	}

	public final void setFinishnum(int finishnum) {
		put("finishnum", finishnum);
	}
	
	public TaskTemplateModel getTaskTemplateModel() {
		return (TaskTemplateModel) get("tasktemplatemodel");
	}
	
	public void setTaskTemplateModel(TaskTemplateModel taskTemplateModel) {
		put("tasktemplatemodel", taskTemplateModel);
	}

	public void loadDynaObj2Model(DynamicObject dyna) {
		// Any Throwable, Errors included, is rethrown as KDBizException carrying the row id and
		// the full cause text.
		try {
			transferDynaObj2Model(dyna);
		} catch (Throwable t) {
			throw new KDBizException(
					String.format("load [%s] task record to simple model error!\n %s",
							dyna.getString("id") , ThrowableHelper.toString(t)));
		}

	}

	private void transferDynaObj2Model(DynamicObject dyna) {
		// A property counts only if the row's type declares it and its value is non-null. A row
		// loaded with only some fields still maps, and the missing ones take defaults.
		Predicate<String> pExist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop)
				&& dyna.get(prop) != null;

		setId(dyna.getLong("id"));
		// Reference fields store the id of the referenced object; for example, a row without a
		// model yields model id 0.
		setModelId(defaultIfNotExist(pExist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));
		setTaskTemplateId(defaultIfNotExist(pExist, "tasktemplate", 0L, () -> dyna.getDynamicObject("tasktemplate").getLong("id")));
		setTaskRecordStatus(defaultIfNotExist(pExist, "status", "0", () -> dyna.getString("status")));
		setDeleteStatus(defaultIfNotExist(pExist, "isdelete", "0", () -> dyna.getString("isdelete")));
		// startmode falls back to "1", while status, isdelete, isforceclose and isnotice fall back
		// to "0".
		setStartMode(defaultIfNotExist(pExist, "startmode", "1", () -> dyna.getString("startmode")));
		setForceClose(defaultIfNotExist(pExist, "isforceclose", "0", () -> dyna.getString("isforceclose")));
		setNotice(defaultIfNotExist(pExist, "isnotice", "0", () -> dyna.getString("isnotice")));
		setBeginTime(defaultIfNotExist(pExist, "begintime", null, () -> dyna.getDate("begintime")));
		setEndTime(defaultIfNotExist(pExist, "endtime", null, () -> dyna.getDate("endtime")));
		setMessageNoticeMode(defaultIfNotExist(pExist, "messagechannel", "", () -> dyna.getString("messagechannel")));
		setNoticeContent(defaultIfNotExist(pExist, "noticecontent", null, () -> dyna.get("noticecontent")));
		setScheduleId(defaultIfNotExist(pExist, "scheduleid", "", () -> dyna.getString("scheduleid")));
		setCreateTime(defaultIfNotExist(pExist, "createtime", null, () -> dyna.getDate("createtime")));
		setCreatorId(defaultIfNotExist(pExist, "creator", 0L, () -> dyna.getDynamicObject("creator").getLong("id")));
		setModifierId(defaultIfNotExist(pExist, "modifier", 0L, () -> dyna.getDynamicObject("modifier").getLong("id")));
		setModifyTime(defaultIfNotExist(pExist, "modifytime", null, () -> dyna.getDate("modifytime")));
		setTotalnum(defaultIfNotExist(pExist, "totalnum", 0, () -> dyna.getInt("totalnum")));
		setFinishnum(defaultIfNotExist(pExist, "finishnum", 0, () -> dyna.getInt("finishnum")));
		// Entries are appended, not replaced, so loading twice into one instance would duplicate
		// them. Each entry loader receives this record as its parent supplier.
		if (pExist.test("filtermemberentry")) {
			this.getTaskRecordModelFilterMemEntry().addAll(new TaskRecordModelFilterMemEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("filtermemberentry"), () -> this));
		}

		if (pExist.test("acttemplateentry")) {
			this.getTaskRecordModelActTplEntry().addAll(new TaskRecordModelActTplEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("acttemplateentry"), () -> this));
		}
		
		// tasktemplate is read a second time here and converted whole; when it is absent an empty
		// TaskTemplateModel is stored, never null.
		setTaskTemplateModel(defaultIfNotExist(pExist, "tasktemplate", new TaskTemplateModel(), () -> TaskTemplateModel.dynToModel(dyna.getDynamicObject("tasktemplate"))));
		
		// The permission class is looked up only when the row has a model, and it is set only if
		// the helper finds a class entity.
		if(pExist.test("model")) {
			DynamicObject permClassEntity = PermClassEntityHelper.getPermissionClassEntity(dyna);
			if (permClassEntity != null) {
				setPermClass(permClassEntity.getLong("permclass.id"));
			}
		}
		
	}

	/**
	 * The supplier runs only after the check passes, so chained reads such as
	 * getDynamicObject("model").getLong("id") are never made on a missing or null reference.
	 */
	private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
		if (!p.test(prop)) {
			return defaultValue;
		}
		return supplier.get();
	}

	public static TaskRecordModel dynObjToTaskRecordModel(Long taskRecordId) {
		DynamicObject dyna = BusinessDataServiceHelper.loadSingle(taskRecordId, "bcm_taskrecord");
		return dynObjToTaskRecordModel(dyna);
	}
	
	public static TaskRecordModel dynObjToTaskRecordModel(DynamicObject dyna) {
		TaskRecordModel taskRecordModel = new TaskRecordModel();
		taskRecordModel.loadDynaObj2Model(dyna);
		return taskRecordModel;

	}
	
	/**
	 * Keeps the array order and maps each element on its own; an empty array gives an empty list.
	 */
	public static List<TaskRecordModel> dynObjToTaskRecordModel(DynamicObject[] dynas) {
		List<TaskRecordModel> list  = new ArrayList<>(dynas.length);
		for (DynamicObject dyna : dynas) {
			list.add(dynObjToTaskRecordModel(dyna));
		}
		return list;
	}
	
	/**
	 * 获取任务环境的维度、成员信息
	 *
	 * @param needMemberInfo 是否获取完整环境维度信息，当前环境维度信息为空
	 */
	public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean needMemberInfo) {
		// Maps dimension number to a tuple of member id, member number and member name. Entries
		// that share a dimension number overwrite each other, so the last one wins.
		List<TaskRecordModelFilterMemEntry> entryList = this.getTaskRecordModelFilterMemEntry();
		Map<String, Tuple<Long, String, String>> map = new HashMap<>(entryList.size());
		for (TaskRecordModelFilterMemEntry member : entryList) {
			String dimNumber = member.getDimensionNumber();
			String membermodel = member.getDimensionMembermodel();
			Long memberId = member.getMemberId();
			String memberName = null;
			String memberNumber = null;
			// Without member info, the number and name stay null and only the id is filled. With
			// it, each member is looked up in the record's model by its dimension's membermodel.
			if (needMemberInfo) {
				IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), membermodel, memberId);
				memberNumber = memberNode.getNumber();
				memberName = memberNode.getName();
			}
			map.put(dimNumber, Tuple.create(memberId, memberNumber, memberName));
		}
		return map;
	}
}
