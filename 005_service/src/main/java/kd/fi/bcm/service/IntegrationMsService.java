/*
 * Declares one abstract execute method over a parameter map that returns a string, plus four
 * default methods that implementations may override.
 */
package kd.fi.bcm.service;

import java.util.Map;

/**
 * 报表执行：
 * 参数：modelId，integrationId，reportId，periodId，changeTypeId，processId，scheme；同步执行
 *
 */
public interface IntegrationMsService {

	/**
	 * 系统集成执行
	 * modelId：模型id，integrationId：集成表id，reportId:角色id，periodId：当前账期id，changeTypeId：事件类型id，processId：流程id，scheme：SystemScheme 实体内码
	 * {
	 * 	  "msg": "提示信息",
	 * 	  "code": "状态码",
	 * 	  "id": "", -- 集成团队任务id
	 * 	  "success": true,
	 * 	  "data":""
	 * }
	 */
	String execute(Map<String, Object> params);

	/**
	 * The default body does nothing, so callers get no effect unless an implementation overrides
	 * it.
	 */
	default void writeLog(Map<String, Object> param) {

	}
	/**
	 * Returns an empty string by default, as do the two methods below.
	 */
	default String executeScheme(Map<String, Object> param) {
		return "";
	}
	
	default String integrateCQ2EAS(Map<String, Object> param) {
		return "";
	}
	default String executePush2EAS(Map<String, Object> param) {
		return "";
	}
}
