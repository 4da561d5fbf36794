/*
 * Looks up equity-investment ratios for all formulas from one query of bcm_invrelation.
 * initFormula flags any formula without exactly seven parameters. execCalculate collects scenario,
 * year and period numbers from the context and from parameters 2 to 4, then queries the matching
 * undeleted rows. It writes each row's confirm and minority-confirm scales, divided by 100, into
 * kvMap under composite keys. A formula gets a value only when its own key matches one of those
 * composites, and the result maps are shared per filter through the context's espKvMapCache.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.EspFormula;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 查询权益投资公式计算器
 *
 */
public class EspCalculate extends AbstractCalculate<EspFormula> {

	private Map<String, BigDecimal> kvMap = new HashMap<String, BigDecimal>();


	@Override
	protected void initFormula() {
		originalFormulas.forEach(f -> {
			// Formulas that already carry an exception are skipped, so their first error is kept.
			if (!f.hasException() && f.getParamList().size() != 7) {
				f.setException(new InvalidParamException(
						String.format(ResManager.loadKDString("公式[%1$s]需要%2$d个参数，只提供了%3$d个.", "EspCalculate_1", "fi-bcm-business", new Object[0]),
								f.toString(), 7, f.getParamList().size())));

			}
		});
	}

	private static final String SELECT_FIELDS = "scenario.number, year.number, period.number"
			+ ", invrelatype,shareholder.number , investeecompany.number,equvscale,confirmscale,minconfirmscale";

	@Override
	protected void execCalculate(List<EspFormula> formulas) {

		StringBuilder sb = new StringBuilder();
		StringBuilder fixKeys = new StringBuilder();

		Set<String> scenarioNumbers = Sets.newHashSet();
		Set<String> yearNumbers = Sets.newHashSet();
		Set<String> periodNumbers = Sets.newHashSet();

		scenarioNumbers.add(_ctx.getScenario());
		yearNumbers.add(_ctx.getYear());
		periodNumbers.add(_ctx.getPeriod());

		// The filter is built from originalFormulas rather than from the formulas argument, and
		// the cache key follows from that filter.
		originalFormulas.forEach(f -> {
			scenarioNumbers.add(f.getParamList().get(2).toString());
			yearNumbers.add(f.getParamList().get(3).toString());
			periodNumbers.add(f.getParamList().get(4).toString());
		});

		QFBuilder qf = new QFBuilder().add(new QFilter("model.number", "=", _ctx.getCubeNumber()))
				.add("scenario.number", "in", scenarioNumbers).add("year.number", "in", yearNumbers)
				.add("period.number", "in", periodNumbers);

		if (_ctx.getProperty("orgUnitNumber") != null) {
			qf.add("orgunit.number", "=", _ctx.getProperty("orgUnitNumber"));
		}
		qf.add("isdelete", "=", "0");

		// The cache key is the filter text, so calls whose filters coincide share one result map.
		String key = "EspCalculate|execCalculate|" + qf.toString();
		

		@SuppressWarnings("unchecked")
		Map<String, Map<String, BigDecimal>> kvMapCache = (Map<String, Map<String, BigDecimal>>) _ctx.getProperty("espKvMapCache");

		if (Objects.nonNull(kvMapCache)) {
			if (kvMapCache.containsKey(key)) {
				kvMap = kvMapCache.get(key);
				formulas.forEach(e -> e.fillBack(kvMap.get(e.getKey())));
				return;
			}
			// The still-empty kvMap is registered first; since the same map object is filled
			// below, the cached entry ends up complete.
			kvMapCache.put(key, kvMap);
		}

		// 查询权益投资表
		DynamicObjectCollection invColl = LocalCacheHelper.get(key, DynamicObjectCollection.class);
		if(invColl == null) {
			invColl = QueryServiceHelper.query("bcm_invrelation", SELECT_FIELDS,
					qf.toArray());
		}

		// Each row's common key part is scenario#year#period#shareholder#investee; putValue
		// prefixes it with relation type and holder type, giving type#holder#S#Y#P#A#B.
		invColl.forEach(e -> {
			fixKeys.append(e.getString("scenario.number"));
			fixKeys.append('#');
			fixKeys.append(e.getString("year.number"));
			fixKeys.append('#');
			fixKeys.append(e.getString("period.number"));
			fixKeys.append('#');
			fixKeys.append(e.getString("shareholder.number"));
			fixKeys.append('#');
			fixKeys.append(e.getString("investeecompany.number"));
			if (e.getString("invrelatype").equals(InvRelaTypeEnum.INDirectRelaType.getType())) {
				putValue(fixKeys, sb, InvRelaTypeEnum.INDirectRelaType, HolderTypeEnum.equivalentAdd, "confirmscale", e);
				putValue(fixKeys, sb, InvRelaTypeEnum.INDirectRelaType, HolderTypeEnum.littleAdd, "minconfirmscale", e);
			} else if (e.getString("invrelatype").equals(InvRelaTypeEnum.DirectRelaType.getType())) {
				putValue(fixKeys, sb, InvRelaTypeEnum.DirectRelaType, HolderTypeEnum.direct, "confirmscale", e);
				putValue(fixKeys, sb, InvRelaTypeEnum.DirectRelaType, HolderTypeEnum.little, "minconfirmscale", e);
			} else if (e.getString("invrelatype").equals(InvRelaTypeEnum.MultiRelaType.getType())) {
				putValue(fixKeys, sb, InvRelaTypeEnum.MultiRelaType, HolderTypeEnum.equivalentMulti, "confirmscale", e);
				putValue(fixKeys, sb, InvRelaTypeEnum.MultiRelaType, HolderTypeEnum.littleMulti, "minconfirmscale", e);
			} else {
				Optional.ofNullable(InvRelaTypeEnum.findEnumByType(e.getString("invrelatype")))
						.ifPresent(invRelaType -> putValue(fixKeys, sb, invRelaType, HolderTypeEnum.little,
								"minconfirmscale", e));
			}
			// Reset so that the next row builds its key from empty.
			fixKeys.setLength(0);
		});

		formulas.forEach(e -> {
			e.fillBack(kvMap.get(e.getKey()));
		});
	}

	/**
	 * Builds the full key in the reused sb and stores the rate as a fraction, so a scale of 60
	 * becomes 0.6; sb is cleared afterwards for the next call.
	 */
	private void putValue(StringBuilder fixKeys, StringBuilder sb, InvRelaTypeEnum relaType, HolderTypeEnum numbType,
			String rateField, DynamicObject e) {
		sb.append(relaType.getType());
		sb.append('#');
		sb.append(numbType.getNumber());
		sb.append('#');
		sb.append(fixKeys);

		String key = sb.toString();

		kvMap.put(key, e.getBigDecimal(rateField).divide(new BigDecimal(100)));
		sb.setLength(0);
	}
}
