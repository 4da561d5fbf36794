/*
 * Builds operation log records and the enums that label them. OpEventLog is one logged operation.
 * Its constructor stamps the user id and login IP from the request context, and setEndTime derives
 * the cost from the start time. Its phases list holds EventPhaseLog entries for plugin or
 * validator steps. buildCustomLog builds a finished record in one call. A transient queue counts
 * validations still waiting for their business step, and isFinished reports when none remain.
 * OpStatus and OpCategory turn stored names or integer codes back into localized text.
 */
package kd.fi.bcm.common.oplog;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;

import kd.bos.context.RequestContext;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class OpLogs {

	public enum OpStatus {

		DONE(new MultiLangEnumBridge("完成", "OpLogs_4", "fi-bcm-common")),
		ABORT(new MultiLangEnumBridge("中断", "OpLogs_5", "fi-bcm-common")),
		CANCEL(new MultiLangEnumBridge("取消", "OpLogs_6", "fi-bcm-common"));

		private MultiLangEnumBridge bridge;

		private OpStatus(MultiLangEnumBridge bridge) {
			this.bridge = bridge;
		}
		public String getText() {
			return bridge.loadKDString();
		}
		private static OpStatus getEnumByName(String name) {
			// Scans the constants for an exact, case-sensitive name. Unlike valueOf, it gives null
			// instead of throwing for an unknown or null name.
			Optional<OpStatus> first = Arrays.stream(OpStatus.values()).filter(e -> Objects.equals(e.name(), name)).findFirst();
			return first.orElse(null);
		}
		public static String getTextByName(String name) {
			OpStatus enumByName = getEnumByName(name);
			// getTextByName("DONE") returns the localized DONE text, while "done" or null returns
			// "".
			if (enumByName == null) {
				return "";
			} else {
				return enumByName.getText();
			}
		}
	}

	public enum OpCategory {
		DIM_CREATE_IMPORT(1, new MultiLangEnumBridge("维度创建/导入", "OpLogs_0", "fi-bcm-common")),
		INTEL_COMBINE(2, new MultiLangEnumBridge("智能合并", "OpLogs_1", "fi-bcm-common")),
		REPORT(3, new MultiLangEnumBridge("报表编制", "OpLogs_2", "fi-bcm-common")),
		RPT_ADJUST(4, new MultiLangEnumBridge("调整抵销分录", "OpLogs_3", "fi-bcm-common"));

		private static final Map<Integer, OpCategory> myValues;

		static {
			myValues = new HashMap<>(4);
			Arrays.stream(OpCategory.values()).forEach(x -> myValues.put(x.code, x));
		}

		private int code;
		private String desc;
		private MultiLangEnumBridge bridge;

		private OpCategory(int code, MultiLangEnumBridge bridge) {
			this.code = code;
			this.bridge = bridge;
		}

		/**
		 * 返回对应的 OpCategory ，没找到返回 null
		 *
		 * @param k 标识
		 * @return OpCategory 对象
		 **/
		public static OpCategory parse(int k) {
			// A map lookup by code, so parse(5) or any code outside 1..4 returns null.
			return myValues.getOrDefault(k, null);
		}

		public int getCode() {
			return code;
		}

		public String getText() {
			return bridge.loadKDString();
		}

		private static OpCategory getEnumByCode(int code) {
			Optional<OpCategory> first = Arrays.stream(OpCategory.values()).filter(e -> Objects.equals(e.getCode(), code)).findFirst();
			return first.orElse(null);
		}

		public static String getTextByCode(int code) {
			OpCategory enumByCode = getEnumByCode(code);
			// Unknown codes give "" instead of null. For example, getTextByCode(3) is the REPORT
			// text and getTextByCode(0) is "".
			if (enumByCode == null) {
				return "";
			} else {
				return enumByCode.getText();
			}
		}
	}

	/**
	 * Timing and outcome of one step within an operation, kept in OpEventLog's phases list. The
	 * flag tells whether the step came from a validator.
	 */
	public static class EventPhaseLog {
		private Date startTime;
		private Date endTime;
		private String pluginClass;
		private boolean isValidator;
		private OpStatus status;

		public EventPhaseLog() {
		}

		public EventPhaseLog(Date startTime) {
			this.startTime = startTime;
		}

		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}

		public Date getStartTime() {
			return startTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}

		public String getPluginClass() {
			return pluginClass;
		}

		public void setPluginClass(String pluginClass) {
			this.pluginClass = pluginClass;
		}

		public OpStatus getStatus() {
			return status;
		}

		public void setStatus(OpStatus status) {
			this.status = status;
		}

		public boolean isValidator() {
			return isValidator;
		}

		public void setIsValidator(boolean validator) {
			isValidator = validator;
		}
	}

	public static class OpEventLog {
		private static final long serialVersionUID = 1L;
		/**
		 * Written under the JSON name "_id" and left out entirely while null.
		 */
		@JsonProperty("_id")
		@JsonInclude(JsonInclude.Include.NON_NULL)
		private String pkId;
		//事件标识
		private String id;
		private String eventProxyType;
		private String appId;
		private String modelNumber;
		//操作模块
		private Integer opCategory;
		//操作对象
		private String sourceKey;
		//子标识，如按钮标识
		private String subSourceKey;
		//操作起止时间，耗时
		private Date startTime;
		private Date endTime;
		//操作状态
		private OpStatus status;
		private String errMsg;

		public OpEventLog() {
		}

		/**
		 * Needs a non-null RequestContext, since the user id and login IP are read from it right
		 * away.
		 */
		public OpEventLog(String id, String eventProxyType, Date startTime, RequestContext requestContext) {
			this.id = id;
			this.eventProxyType = eventProxyType;
			this.startTime = startTime;
			this.opUserId = requestContext.getUserId();
			String loginIP = requestContext.getLoginIP();
			this.userIP = "[0:0:0:0:0:0:0:1]".equals(loginIP) ? "127.0.0.1" : loginIP;

		}

		public static OpEventLog buildCustomLog(String modelNumber, String sourceKey, String subSourceKey,
												int opCategory, Date startTime, Date endTime) {
			// Uses a fresh string id and proxy type "Custom". The constructor sets the start time
			// before setEndTime runs, so the cost gets filled in. The status is fixed at DONE.
			OpEventLog eventLog = new OpEventLog(GlobalIdUtil.genStringId(), "Custom", startTime,
					RequestContext.get());
			eventLog.setAppId("cm");
			eventLog.setModelNumber(modelNumber);
			eventLog.setSourceKey(sourceKey);
			eventLog.setSubSourceKey(subSourceKey);
			eventLog.setOpCategory(opCategory);
			eventLog.setEndTime(endTime);
			eventLog.setStatus(OpStatus.DONE);
			return eventLog;
		}

		/**
		 * Starts empty with room for two phases. Callers add entries through getPhases or replace
		 * the list with setPhases.
		 */
		private List<EventPhaseLog> phases = new ArrayList<>(2);
		private String opUserId;
		private String userIP;
		private Integer cost;

		// 记录已完成校验、尚未完成业务处理的校验器
		private transient Queue<Class<?>> validatorQueue = new LinkedList<>();

		public String getPkId() {
			return pkId;
		}

		public void setPkId(String pkId) {
			this.pkId = pkId;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Date getStartTime() {
			return startTime;
		}

		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		public void setEndTime(Date endTime) {
			this.endTime = endTime;
			// Cost is end minus start in milliseconds: a start at 1,000 ms and an end at 1,250 ms
			// give 250. It is only computed if the start is already set. A later setStartTime does
			// not recompute it.
			if (null != endTime && null != startTime) {
				setCost(Integer.valueOf(String.valueOf(this.endTime.getTime() - startTime.getTime())));
			}
		}

		public Integer getOpCategory() {
			return opCategory;
		}

		public void setOpCategory(Integer opCategory) {
			this.opCategory = opCategory;
		}

		public OpStatus getStatus() {
			return status;
		}

		public void setStatus(OpStatus status) {
			this.status = status;
		}

		public String getOpUserId() {
			return opUserId;
		}

		public void setOpUserId(String opUserId) {
			this.opUserId = opUserId;
		}

		public String getUserIP() {
			return userIP;
		}

		public void setUserIP(String userIP) {
			this.userIP = userIP;
		}

		public Integer getCost() {
			return cost;
		}

		public void setCost(Integer cost) {
			this.cost = cost;
		}

		public List<EventPhaseLog> getPhases() {
			return phases;
		}

		public void setPhases(List<EventPhaseLog> phases) {
			this.phases = phases;
		}

		public String getSourceKey() {
			return sourceKey;
		}

		public void setSourceKey(String sourceKey) {
			this.sourceKey = sourceKey;
		}

		public String getSubSourceKey() {
			return subSourceKey;
		}

		public void setSubSourceKey(String subSourceKey) {
			this.subSourceKey = subSourceKey;
		}

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		public String getEventProxyType() {
			return eventProxyType;
		}

		public String getAppId() {
			return appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		public String getModelNumber() {
			return modelNumber;
		}

		public void setModelNumber(String modelNumber) {
			this.modelNumber = modelNumber;
		}

		@JsonIgnore
		@Transient
		public void doneOneValidate(Class<?> validatorClazz) {
			// Records a validator that finished validating, in arrival order.
			validatorQueue.offer(validatorClazz);
		}

		@JsonIgnore
		@Transient
		public void doneOneBiz() {
			// Removes the oldest pending entry. On an empty queue, poll returns null and nothing
			// changes.
			validatorQueue.poll();
		}

		@JsonIgnore
		@Transient
		public boolean isFinished() {
			// Two doneOneValidate calls and one doneOneBiz give false; a second doneOneBiz gives
			// true. A log with no validations is already finished.
			return validatorQueue.isEmpty();
		}

	}

}
