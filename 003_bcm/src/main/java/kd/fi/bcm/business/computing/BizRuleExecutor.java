/*
 * Runnable that executes a batch of business rules in one script call and writes each rule's
 * outcome into its pre-created execution record. The constructor pairs rules with records by
 * position. run sends each rule's debug or normal script and reloads the records by id. It then
 * sets status, end time and reason from the error map and ThreadCache logs, puts error and log
 * text back into ThreadCache, and saves.
 */
package kd.fi.bcm.business.computing;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.lang3.StringUtils;

public class BizRuleExecutor implements Runnable {
	private DynamicObject[] rules;
	private Map<Long,DynamicObject> record4rule = new HashMap<>(16);
	private BizRuleExecParam param;
	private boolean isDebug;

	BizRuleExecutor(DynamicObject[] rules, DynamicObject[] records, BizRuleExecParam param, boolean isDebug) {
		this.rules = rules;
		this.param = param;
		this.isDebug = isDebug;
		// Records must line up one-to-one with rules by index; a duplicate rule id keeps only its
		// last record.
		if (rules.length != records.length) {
			throw new KDBizException(ResManager.loadKDString("传入的规则数和执行结果数不匹配", "BizRuleExecutor_0", "fi-bcm-business", new Object[0]));
		}
		for (int i = 0; i < rules.length; i++) {
			record4rule.put(rules[i].getLong("id"), records[i]);
		}
	}

	@Override
	public void run() {
		List<Pair<Long,String>> rulePairs = new ArrayList<>();
		for (DynamicObject rule : rules) {
			rulePairs.add(Pair.onePair(rule.getLong("id"), isDebug ? rule.getString("debug"): rule.getString("content")));
		}
		param.setBizRuleList(rulePairs);
		String modelNum = param.getModelNum();
		// The map holds an error message per failed rule id; a missing or empty entry means
		// success.
		Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(modelNum, Lists.newArrayList(param), null, isDebug);
		List<Long> recIds = new ArrayList<>();
		record4rule.forEach((k, v) -> recIds.add(v.getLong("id")));
		// Records are reloaded by id, so updates apply to the loaded copies rather than to the
		// objects passed to the constructor.
		Map<Object, DynamicObject> recs = BusinessDataServiceHelper.loadFromCache(recIds.toArray(), "bcm_brexecuteinfoentity");
		for (DynamicObject rule : rules) {
			Long ruleId = rule.getLong("id");
			DynamicObject record = recs.get(record4rule.get(ruleId).getLong("id"));
			if (StringUtils.isEmpty(result.get(ruleId))) {
				record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
			} else {
				record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
				record.set("reason", result.get(ruleId));
				// Error text is also cached under id+"errorinfo", and log text under id+"loginfo"
				// below, for later readers.
				ThreadCache.put(ruleId + "errorinfo", result.get(ruleId));
			}
			record.set("endtime", System.currentTimeMillis());

			List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>) ThreadCache.get(ruleId.toString());
			if (infolist != null && !infolist.isEmpty()) {
				String [] infos;
				// Debug runs keep every log entry and normal runs keep only LOG-level ones.
				// Entries are joined with newlines and placed before the error, e.g. logs "a","b"
				// and error "x" give "a\nb\nx".
				if (isDebug) {
					infos = infolist.stream().map(BizRuleDebugLogInfo::getInfo).toArray(String[]::new);
				} else {
					infos = infolist.stream().filter(
							log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG)
							.map(BizRuleDebugLogInfo::getInfo)
							.toArray(String[]::new);
				}
				if (infos.length > 0) {
					String info = String.join("\n", infos);
					if (StringUtils.isEmpty(result.get(ruleId))) {
						record.set("reason", info);
					} else {
						record.set("reason", info + "\n" + result.get(ruleId));
					}
					ThreadCache.put(ruleId + "loginfo", info);
				}
			}
		}
		// Nothing is saved when no record was loaded.
		if (recs.size() > 0) {
			SaveServiceHelper.save(recs.values().toArray(new DynamicObject[0]));
		}
	}
}
