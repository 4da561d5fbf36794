/*
 * Collects the outcome of a batch operation: the constructor records every id handled, then
 * callers report each id through addSuccess or putFail, and the counts are the sizes of those two
 * collections.
 */
package kd.fi.bcm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量操作的结果类
 */
public class ActionResult {

	private List<Object> allIds;// 所有的单据id

	public ActionResult(List<Object> pks) {
		this.allIds = pks;
	}

	private List<Long> successIds = new ArrayList<>();// 成功的单据id
	private Map<Long, String> failResult = new HashMap<>();// 结果非成功的单据id和错误原因

	public List<Object> getAllIds() {
		return allIds;
	}

	public void setAllIds(List<Object> allIds) {
		this.allIds = allIds;
	}

	public List<Long> getSuccessIds() {
		return successIds;
	}

	public void setSuccessIds(List<Long> successIds) {
		this.successIds = successIds;
	}

	public Map<Long, String> getFailResult() {
		return failResult;
	}

	public void setFailResult(Map<Long, String> failResult) {
		this.failResult = failResult;
	}

	/**
	 * Failures are keyed by id, so a second putFail for the same id replaces the message and
	 * getFailNum counts it once.
	 */
	public void putFail(Long id, String msg) {
		failResult.put(id, msg);
	}

	/**
	 * Successes are kept in a list, so adding the same id twice counts it twice.
	 */
	public void addSuccess(Long id) {
		successIds.add(id);
	}

	/**
	 * 获取成功数量
	 */
	public int getSuccessNum() {
		return successIds.size();
	}

	/**
	 * 获取失败数量
	 */
	public int getFailNum() {
		return failResult.size();
	}

}
