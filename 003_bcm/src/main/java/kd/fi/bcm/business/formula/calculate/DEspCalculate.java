/*
 * Resolves dynamic shareholding ratios for a batch of formulas, with one database lookup per
 * formula. execCalculate first resolves every shareholder number (parameter 5) to an id in a
 * single query. It then turns parameters 0 and 2 to 6 of each formula, plus the model and an
 * optional merge organisation from the context, into an ordered list of equality filters. The
 * matching row supplies one of three scale columns, picked by parameter 1, as a fraction under the
 * formula key, and every formula is then filled back from that map.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.DEspFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 动态持股比例取数计算器
 *
 */
public class DEspCalculate extends AbstractCalculate<DEspFormula> {

	/**
	 * Results keyed by formula key; the map lives on the instance, so entries written by an
	 * earlier call stay visible to later calls.
	 */
	private Map<String, BigDecimal> kvMap = new HashMap<>();

	/**
	 * Shareholder number to intercompany member id, replaced wholesale at the start of each
	 * execCalculate call.
	 */
	private Map<String, Long> icMap = new HashMap<>(8);

	@Override
	protected void initFormula() {
	}

	@Override
	protected void execCalculate(List<DEspFormula> formulas) {

		int size = formulas.size();

		Long modelId = _ctx.getModelId();
		String modelNumber = MemberReader.findModelNumberById(modelId);

		// Shareholder numbers are deduplicated so one query covers the whole batch.
		Set<String> icSet = new HashSet<>(size);
		Set<String> changeTypeSet = new HashSet<>(8);
		formulas.stream().forEach(s -> {
			ParamItem item = s.getParamList().get(0);
			if (!StringUtils.isEmpty(item.toString())) {
				changeTypeSet.add(item.toString());
			}
			icSet.add(s.getParamList().get(5).toString());

		});
		this.icMap = getIcMap(icSet);
		for (DEspFormula formula : formulas) {
			LinkedHashMap<String, Object> contionds = new LinkedHashMap<>(8);
			// The insertion order of this map is the order of the filters handed to the query.
			contionds.put("model", modelId);

			// 场景 年 期间 组织
			IDNumberTreeNode snode = MemberReader.findScenaMemberByNum(modelNumber, formula.getParamList().get(2).toString());
			contionds.put("scenario", snode.getId());
			IDNumberTreeNode ynode = MemberReader.findFyMemberByNum(modelNumber, formula.getParamList().get(3).toString());
			contionds.put("year", ynode.getId());
			IDNumberTreeNode pnode = MemberReader.findPeriodMemberByNum(modelNumber, formula.getParamList().get(4).toString());
			contionds.put("period", pnode.getId());

			// The merge organisation filter is added only when the context carries orgUnitNumber;
			// otherwise rows for any merge node can match.
			if (_ctx.getProperty("orgUnitNumber") != null) {
				IDNumberTreeNode onode = MemberReader.findEntityMemberByNum(modelNumber, (String) _ctx.getProperty("orgUnitNumber"));
				contionds.put("merge", onode.getId());
			}

			// 0 变动类型
			// 1 取数类型
			// 2 场景
			// 3 年
			// 4 期间
			// 5 股东
			// 6 被持股公司
			ParamItem changetypeitem = formula.getParamList().get(0);

			// A formula with an empty change type gets an exception and no stored value, so it is
			// filled back with null at the end.
			if (StringUtils.isEmpty(changetypeitem.toString())) {
				formula.setException(new InvalidParamException(
						String.format(ResManager.loadKDString("公式[%s]变更类型不能为空。", "DEspCalculate_1", "fi-bcm-business", new Object[0]), formula)));
				continue;
			}

			contionds.put("invchangetype.number", formula.getParamList().get(0).toString());

			// A shareholder missing from icMap was not found for this model in bcm_icmembertree;
			// the message reports it as the 6th parameter (1-based).
			Object id = icMap.get(formula.getParamList().get(5).toString());
			if (id == null) {
				formula.setException(new InvalidParamException(
						String.format(
								ResManager.loadKDString("第[%s]个参数不能为空," + "或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 6))); // 持股公司
				continue;
			}
			contionds.put("shareholder.number", formula.getParamList().get(5).toString());
			IDNumberTreeNode investnode = MemberReader.findEntityMemberByNum(modelNumber, formula.getParamList().get(6).toString());
			// Failed entity lookups return the shared NotFoundTreeNode sentinel, so an identity
			// comparison is the check.
			if (IDNumberTreeNode.NotFoundTreeNode == investnode) {
				formula.setException(new InvalidParamException(
						String.format(ResManager.loadKDString("第[%s]个参数不能为空," + "或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 7))); // 被持股公司
				continue;
			}
			// 被持股公司
			contionds.put("investeecompany.number", investnode.getNumber());
			// Level 2 and status "0" are fixed filter values on every lookup.
			contionds.put("level", 2);
			contionds.put("status", "0");
			String fetchType = formula.getParamList().get(1).toString();
			DynamicObject obj = QueryServiceHelper.queryOne("bcm_dynamicstockratio",
					"confirmopenscale,confirmchangescale,confirmsharescale", getQfilters(contionds));
			// Without a matching row nothing is stored and the formula gets null. A fetch type
			// matching none of the three names leaves the result at zero. Example:
			// confirmsharescale 35 with fetch type ConfirmEndScale stores 0.35.
			if (obj != null) {
				BigDecimal result = BigDecimal.ZERO;
				if (InvFetchType.ConfirmBeginScale.name().equalsIgnoreCase(fetchType)) {
					result = obj.getBigDecimal("confirmopenscale"); // 期初确认投资占比
				} else if (InvFetchType.ConfirmChangeScale.name().equalsIgnoreCase(fetchType)) {
					result = obj.getBigDecimal("confirmchangescale"); // 变动确认投资占比
				} else if (InvFetchType.ConfirmEndScale.name().equalsIgnoreCase(fetchType)) {
					result = obj.getBigDecimal("confirmsharescale"); // 期末确认投资占比
				}
				kvMap.put(formula.getKey(), result.divide(new BigDecimal(100)));
			}
		}

		// Every formula, including those with exceptions, receives a single-entry map keyed by its
		// own key.
		formulas.forEach(e -> {
			Map<String, Object> result = new HashMap<>();
			result.put(e.getKey(), kvMap.get(e.getKey()));
			e.fillBack(result);
		});
	}

	/**
	 * Collection values become "in" filters and all other values "=" filters, in the map's order;
	 * model=5 and status="0" yield two equality filters.
	 */
	private QFilter[] getQfilters(LinkedHashMap<String, Object> contionds) {
		ArrayList<QFilter> filters = new ArrayList<>(contionds.size());
		contionds.forEach((k, v) -> {
			if (v instanceof Collection) {
				filters.add(new QFilter(k, "in", v));
			} else {
				filters.add(new QFilter(k, "=", v));
			}
		});
		return filters.toArray(new QFilter[0]);
	}

	/**
	 * Maps change type numbers to ids found in either the current model or model 0; the same
	 * number can occur in both, hence a set of ids per number.
	 */
	protected Map<String, Set<Long>> getChangeTypeMap(Collection<String> numbers) {

		QFBuilder qfBuilder = new QFBuilder("number", "in", numbers);
		qfBuilder.and(new QFilter("model", "=", _ctx.getModelId()).or("model", "=", 0L));
		DynamicObjectCollection objs = QueryServiceHelper.query("bcm_invchangetype", "id,number", qfBuilder.toArray());

		Map<String, Set<Long>> result = new HashMap<>(objs.size());

		Map<String, List<DynamicObject>> temp = objs.stream().collect(Collectors.groupingBy(s -> s.getString("number")));
		temp.forEach((k, v) -> {
			result.put(k, v.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
		});
		return result;
	}

	/**
	 * Resolves shareholder numbers to ids in bcm_icmembertree for the current model with a single
	 * "in" query.
	 */
	private Map<String, Long> getIcMap(Collection<String> numbers) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", _ctx.getModelId());
		qfBuilder.add("number", "in", numbers);
		DynamicObjectCollection objs = QueryServiceHelper.query("bcm_icmembertree", "id,number", qfBuilder.toArray());
		Map<String, Long> result = objs.stream().collect(Collectors.toMap(s -> s.getString("number"), s -> s.getLong("id")));

		return result == null ? Maps.newHashMap() : result;
	}
}
