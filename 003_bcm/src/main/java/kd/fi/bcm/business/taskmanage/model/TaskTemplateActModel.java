/*
 * Models one task-template activity as a keyed property map for the bcm_tasktplactivity entity. It
 * also keeps two child lists: template entries and message-recipient entries. Data comes in
 * through loadDynaObj2Model or the static dynToModel helpers, which copy each property that is
 * present and non-null, fall back to a default otherwise, and then append the child rows. Data
 * goes out through genDynamicObject, which rebuilds the full activity with its child rows, or
 * through genDynamicObjectCollection, which emits only the row linking this activity into a task
 * template's activity entry.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TaskTemplateActModel extends DynaEntityObject{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The template may be null, in which case no task template id is stored. Both child lists
	 * start empty and the defaults are applied last, so a load or setter must follow to replace
	 * them.
	 */
	public TaskTemplateActModel(TaskTemplateModel taskTemplate) {
		if (null != taskTemplate) {
			setTaskTemplateId(taskTemplate.getId());
		}
		setDataEntityNumber("bcm_tasktplactivity");
		put("entryentity_template", new ArrayList<TaskTemplateActTplEntry>(8));
		put("entryentity_msg", new ArrayList<TaskTemplateActMsgEntry>(8));
		setDefaultValue();
	}
	
	
	/**
	 * Generates a global id on the first read and stores it, so every later call returns the same
	 * id. genDynamicObjectCollection uses it as the id of the activity's row in the template
	 * entry.
	 */
	public long getEntryId() {
		if (get("entryId") == null) {
			setEntryId(DBServiceHelper.genGlobalLongId());
		}
		return (Long) get("entryId");
	}

	public void setEntryId(long entryid) {
		put("entryId", entryid);
	}

	public int getSeq() {
		return (int) get("sequence");
	}

	public void setSeq(int seq) {
		put("sequence", seq);
	}

	public long getTaskTemplateId() {
		return (long) get("tasktemplateid");
	}

	public final void setTaskTemplateId(long tasktemplateid) {
		put("tasktemplateid", tasktemplateid);
	}

	public String getActNumber() {
		return (String) get("number");
	}

	public void setActNumber(String actnumber) {
		put("number", actnumber);
	}

	public Object getActName() {
		return get("name");
	}

	public void setActName(Object actname) {
		put("name", actname);
	}
	
	/**
	 * Gives an empty string instead of null when no name is set; any other value goes through its
	 * own toString.
	 */
	public String getActNameString() {
		Object name = getActName();
		return null != name ? name.toString() : "";
	}

	public TaskActivityTypeEnum getActType() {
		return TaskActivityTypeEnum.getEnumByType(((String) get("type")));
	}

	public void setActType(String acttype) {
		put("type", acttype);
	}

	public Object getDescription() {
		return get("description");
	}

	public void setDescription(Object description) {
		put("description", description);
	}
	
	public boolean isApplydetail() {
		return (boolean) get("isapplydetail");
	}

	public void setIsApplydetail(boolean isapplydetail) {
		put("isapplydetail", isapplydetail);
	}
	
	public boolean isApplymerge() {
		return (boolean) get("isapplymerge");
	}

	public void setIsApplymerge(boolean isapplymerge) {
		put("isapplymerge", isapplymerge);
	}
	
	public String getIsdependlast() {
		return (String) get("isdependlast");
	}

	public void setIsdependlast(String isdependlast) {
		put("isdependlast", isdependlast);
	}
	
	public TaskRelaOperEnum getRelevantop() {
		return TaskRelaOperEnum.getEnumByCode((String) get("relevantop"));
	}

	public void setRelevantop(String relevantop) {
		put("relevantop", relevantop);
	}
	
	public boolean isNotice() {
		return (boolean) get("isnotice");
	}

	public void setIsNotice(boolean isnotice) {
		put("isnotice", isnotice);
	}
	
	public TaskTemplateModel.DismodeEnum getNoticedismode() {
		return TaskTemplateModel.DismodeEnum.getEnum(((String) get("noticedismode")));
	}

	public void setNoticedismode(String noticedismode) {
		put("noticedismode", noticedismode);
	}
	
	public String getMessagechannel() {
		return (String) get("messagechannel");
	}

	public void setMessagechannel(String messagechannel) {
		put("messagechannel", messagechannel);
	}
	
	public Object getNoticecontent() {
		return get("noticecontent");
	}

	public void setNoticecontent(Object noticecontent) {
		put("noticecontent", noticecontent);
	}
	
	public String getParamlock() {
		return (String) get("paramlock");
	}

	public void setParamlock(String paramlock) {
		put("paramlock", paramlock);
	}
	
	public List<TaskTemplateActTplEntry> getTaskTemplateActTpl() {
		return (List<TaskTemplateActTplEntry>) get("entryentity_template");
	}
	
	public void setTaskTemplateActTpl(List<TaskTemplateActTplEntry> actTpl) {
		put("entryentity_template", actTpl);
	}
	
	public List<TaskTemplateActMsgEntry> getTaskTemplateActMsg() {
		return (List<TaskTemplateActMsgEntry>) get("entryentity_msg");
	}
	
	public void setTaskTemplateActMsg(List<TaskTemplateActMsgEntry> actMsg) {
		put("entryentity_msg", actMsg);
	}
	
	/**
	 * Keeps the message entries whose user type matches, in list order, and maps each to its user
	 * id. An empty message list gives an empty result, and an entry without a user contributes a
	 * null.
	 */
	public List<Long> getMsguserId(TaskTemplateModel.UserTypeEnum userType) {
		return getTaskTemplateActMsg().stream()
				.filter(e -> e.getUsertype() == userType)
				.map(e -> e.getUser()).collect(Collectors.toList());
	}
	
	public void loadDynaObj2Model(DynamicObject dyna) {
		loadDynaObj2Model(dyna, "");
	}

	/**
	 * dataKey names a nested reference to load instead of dyna itself, and only the part before
	 * the first dot is used, so "activity.id" reads the activity reference. If that property is
	 * undeclared or null, nothing is loaded and no error is raised.
	 */
	public void loadDynaObj2Model(DynamicObject dyna, String dataKey) {

		try {
			if (StringUtils.isEmpty(dataKey)) {
				transferDynaObj2Model(dyna);
			} else {
				if (dataKey.contains(".")) {
					dataKey = dataKey.split("\\.")[0];
				}
				if (dyna.getDataEntityType().getProperties().containsKey(dataKey) && dyna.get(dataKey) != null) {
					transferDynaObj2Model(dyna.getDynamicObject(dataKey));
				}
			}
		} catch (Throwable t) {
			// Any failure during the copy, including a cast or lookup error, is rethrown as a
			// business exception. Its message shows the key actually used, which is the first
			// dotted segment, or is empty when dyna itself was loaded.
			throw new KDBizException(
					String.format("load [%s] templateAct to model error!\n %s", dataKey, ThrowableHelper.toString(t)));
		}
	}

	/**
	 * The getter for each property runs only when that property is declared on dyna's type and is
	 * non-null. A missing property gets a blank or zero value, not the constructor default. For
	 * example, a row without a type field sets the type to "" rather than keeping Report.
	 */
	private void transferDynaObj2Model(DynamicObject dyna) {
		Predicate<String> pexist = (prop) -> dyna.getDataEntityType().getProperties().containsKey(prop)
				&& dyna.get(prop) != null;

		setId(dyna.getLong("id"));
		setSeq(defaultIfNotExist(pexist, "sequence", 0, () -> dyna.getInt("sequence")));
		// Presence is tested on the tasktemplate reference, while the value read is that
		// reference's id through the dotted path.
		setTaskTemplateId(defaultIfNotExist(pexist, "tasktemplate", 0L, () -> dyna.getLong("tasktemplate.id")));
		setActNumber(defaultIfNotExist(pexist, "number", "", () -> dyna.getString("number")));
		setActName(defaultIfNotExist(pexist, "name", null, () -> dyna.get("name")));
		setActType(defaultIfNotExist(pexist, "type", "", () -> dyna.getString("type")));
		setDescription(defaultIfNotExist(pexist, "description", null, () -> dyna.get("description")));
		setIsApplydetail(defaultIfNotExist(pexist, "isapplydetail", false, () -> dyna.getBoolean("isapplydetail")));
		setIsApplymerge(defaultIfNotExist(pexist, "isapplymerge", false, () -> dyna.getBoolean("isapplymerge")));
		setIsdependlast(defaultIfNotExist(pexist, "isdependlast", "", () -> dyna.getString("isdependlast")));
		setRelevantop(defaultIfNotExist(pexist, "relevantop", "", () -> dyna.getString("relevantop")));
		setIsNotice(defaultIfNotExist(pexist, "isnotice", false, () -> dyna.getBoolean("isnotice")));
		setNoticedismode(defaultIfNotExist(pexist, "noticedismode", "", () -> dyna.getString("noticedismode")));
		setMessagechannel(defaultIfNotExist(pexist, "messagechannel", "", () -> dyna.getString("messagechannel")));
		setNoticecontent(defaultIfNotExist(pexist, "noticecontent", null, () -> dyna.get("noticecontent")));
		setParamlock(defaultIfNotExist(pexist, "paramlock", "", () -> dyna.getString("paramlock")));
		
		// Child rows are appended to the lists already held, so loading the same model twice keeps
		// the earlier entries too.
		if (pexist.test("entryentity_template")) {
			getTaskTemplateActTpl().addAll(new TaskTemplateActTplEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("entryentity_template"), () -> this));
		}
		
		if (pexist.test("entryentity_msg")) {
			getTaskTemplateActMsg().addAll(new TaskTemplateActMsgEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("entryentity_msg"), () -> this));
		}
	}
	
	/**
	 * The supplier is never called for an absent or null property; for example, a missing sequence
	 * field yields 0.
	 */
	private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
		if (!p.test(prop)) {
			return defaultValue;
		}
		return supplier.get();
	}

	/**
	 * Each row of a template's activity entry becomes one model. The row's own id becomes the
	 * entry id, and the activity fields come from the row's activity reference. The supplier is
	 * called once per row to supply the owning template.
	 */
	public List<TaskTemplateActModel> loadDynaObject(DynamicObjectCollection t,
			Supplier<TaskTemplateModel> s) {
		List<TaskTemplateActModel> entries = new ArrayList<>(t.size());
		for (DynamicObject o : t) {
			TaskTemplateActModel entry = new TaskTemplateActModel(s.get());
			entry.setEntryId(o.getLong("id"));
			entry.loadDynaObj2Model(o, "activity");
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Builds a single-row collection that links parent to this activity by id. seq takes the
	 * counter's current value and then advances it, so one counter shared across activities
	 * numbers them in call order.
	 */
	@Override
	public DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,
			AtomicInteger incrementer) {
		DynamicObject dyna = ORM.create().newDynamicObject("bcm_tasktemplate.entryentity_act");
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		dyna.set("id", getEntryId());
		dyna.set("seq", incrementer.getAndIncrement());
		dyna.set("activity_id", getId());
		coll.add(dyna);
		return coll;
	}

	/**
	 * Booleans are written as the strings "1" and "0", and the enum-valued fields are written back
	 * as their codes.
	 */
	public DynamicObject genDynamicObject(AtomicInteger incrementer) {
		DynamicObject dyna = newSimpleDynamicObject();
		dyna.set("id", getId());
		dyna.set("sequence", incrementer.getAndIncrement());
		dyna.set("tasktemplate", getTaskTemplateId());
		dyna.set("number", getActNumber());
		dyna.set("name", getActName());
		dyna.set("type", getActType().getType());
		dyna.set("description", getDescription());
		dyna.set("isapplydetail", isApplydetail()?"1":"0");
		dyna.set("isapplymerge", isApplymerge()?"1":"0");
		dyna.set("isdependlast", getIsdependlast());
		dyna.set("relevantop", getRelevantop().getCode());
		dyna.set("isnotice", isNotice()?"1":"0");
		dyna.set("noticedismode", getNoticedismode().getCode());
		dyna.set("messagechannel", getMessagechannel());
		dyna.set("noticecontent", getNoticecontent());
		dyna.set("paramlock", getParamlock());
		
		// tpl
		AtomicInteger incr = new AtomicInteger(1);
		// Each child list is numbered from 1 with its own fresh counter, independent of the
		// incrementer that numbers the activities.
		DynamicObjectCollection list = dyna.getDynamicObjectCollection("entryentity_template");
		for (TaskTemplateActTplEntry e : getTaskTemplateActTpl()) {
			list.add(e.genDynamicObject(incr));
		}
		
		// msg
		incr = new AtomicInteger(1);
		DynamicObjectCollection listmsg = dyna.getDynamicObjectCollection("entryentity_msg");
		for (TaskTemplateActMsgEntry e : getTaskTemplateActMsg()) {
			listmsg.add(e.genDynamicObject(incr));
		}
		return dyna;
	}

	/**
	 * Sets type Report, both apply flags true, and isdependlast "0". It also sets the relevant
	 * operation to the NULL code, turns notice off, and sets the display mode to the DEFAULT code.
	 */
	private void setDefaultValue() {
		setActType(TaskActivityTypeEnum.Report.getType());
		setIsApplydetail(true);
		setIsApplymerge(true);
		setIsdependlast("0");
		setRelevantop(TaskRelaOperEnum.NULL.getCode());
		setIsNotice(false);
		setNoticedismode(TaskTemplateModel.DismodeEnum.DEFAULT.getCode());
	}
	
	public boolean isReport() {
		return getActType() == TaskActivityTypeEnum.Report;
	}
	
	/**
	 * Only the first template entry decides the result; a null or empty list gives false.
	 */
	public boolean isCycletable() {
		List<TaskTemplateActTplEntry> tplList = getTaskTemplateActTpl();
		boolean iscycletable = CollectionUtils.isNotEmpty(tplList) ? tplList.get(0).isCycletable() : false;
		return iscycletable;
	}
	
	public static TaskTemplateActModel dynToModel(Long taskActivityId) {
		DynamicObject dyna = BusinessDataServiceHelper.loadSingle(taskActivityId, "bcm_tasktplactivity");
		return dynToModel(dyna);
	}
	
	/**
	 * Starts from a model with no owning template, so tasktemplateid comes only from the row's
	 * tasktemplate reference when one is present.
	 */
	public static TaskTemplateActModel dynToModel(DynamicObject dyna) {
		TaskTemplateActModel model = new TaskTemplateActModel(null);
		model.loadDynaObj2Model(dyna);
		return model;
	}
	
	public static List<TaskTemplateActModel> dynToModel(DynamicObject[] dynas) {
		List<TaskTemplateActModel> list = new ArrayList<>(dynas.length);
		for (DynamicObject dyna : dynas) {
			list.add(dynToModel(dyna));
		}
		return list;
	}
	
	/**
	 * Seeds an activity from an enum constant, whose constant name becomes the number. Its type,
	 * operation and apply flags replace the defaults, while the notice settings stay at their
	 * defaults and no template id is set.
	 */
	public static TaskTemplateActModel getDefaultModel(TaskActivityEnum e) {
		TaskTemplateActModel activity = new TaskTemplateActModel(null);
		activity.setActNumber(e.name());
		activity.setActName(e.getNameLocaleString());
		activity.setActType(e.getType().getType());
		activity.setRelevantop(e.getOper().getCode());
		activity.setIsApplydetail(e.isIsapplydetail());
		activity.setIsApplymerge(e.isIsapplymerge());
		return activity;
	}
}
