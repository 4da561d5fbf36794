/*
 * Runs extended-formula scripts for XFormula entries; each formula's first parameter is a
 * serialized CommonFormulaModel whose "extendsFormula" condition holds the script. Context
 * dimensions are collected into a map from dimension number to an (id, number) pair. Process and
 * audit-trail members given as extra parameters override those entries, and a derived currency and
 * a default audit trail complete the map. replaceScript then writes these members into the
 * script's placeholders, and the rewritten script is serialized back into the first parameter. The
 * script's result is cached per thread by cube, script and parameters, then filled back into the
 * formula.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.XFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class XCalculate extends AbstractCalculate<XFormula> {
	@Override
	protected void initFormula() {
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void execCalculate(List<XFormula> formulas) {
		formulas.forEach(f -> {
			Map<String, Object> params = putDefaultParams();
			ParamList paramList = f.getParamList();
			CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil
					.deSerializedBytes(paramList.get(0).toString());
			String script = (String) xdmFormulaBuilder.getCondition("extendsFormula");
			// Extra string parameters are split at the first dot only, so "X.A.B" gives prefix X
			// and member "A.B". A value without a dot yields the whole string as both prefix and
			// member.
			if (paramList.size() > 1) {
				for (ParamItem paramItem : paramList) {
					if (paramItem.getParam() instanceof StringExpr) {
						String value = ((StringExpr) paramItem.getParam()).getValue();
						String[] split = value.split("\\.", 2);
						if (DimTypesEnum.PROCESS.getShortNumber().equals(split[0])) {
							String processNumber = split[split.length - 1];
							params.put(DimTypesEnum.PROCESS.getNumber(),
									Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
											DimTypesEnum.PROCESS.getNumber(), processNumber).getId(), processNumber));
						}

						if (DimTypesEnum.AUDITTRIAL.getShortNumber().equals(split[0])) {
							String auditNumber = split[split.length - 1];
							params.put(DimTypesEnum.AUDITTRIAL.getNumber(), Pair
									.onePair(
											MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
													DimTypesEnum.AUDITTRIAL.getNumber(), auditNumber).getId(),
											auditNumber));
						}
					}
				}
			}
			// When the context gave no currency but a process member is known, the currency is
			// derived from the process number.
			if (params.get(DimTypesEnum.CURRENCY.getNumber()) == null
					&& params.get(DimTypesEnum.PROCESS.getNumber()) != null
					&& params.get(DimTypesEnum.PROCESS.getNumber()) instanceof Pair) {
				String currency = ChkCheckServiceHelper.getCurrency(_ctx,
						((Pair<Long, String>) params.get(DimTypesEnum.PROCESS.getNumber())).p2, null);
				params.put(DimTypesEnum.CURRENCY.getNumber(), Pair.onePair(
						MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), currency).getId(), currency));
			}
			// Audit trail defaults to the ATTotal member when neither the context nor the
			// parameters supplied one.
			if (params.get(DimTypesEnum.AUDITTRIAL.getNumber()) == null) {
				params.put(DimTypesEnum.AUDITTRIAL.getNumber(), Pair.onePair(
						MemberReader.findMemberByNumber(_ctx.getCubeNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal").getId(),
						"ATTotal"));
			}
			script = replaceScript(script, params);
			xdmFormulaBuilder.addCondition("extendsFormula", script);
			// Stores the resolved script back into the first parameter, so the formula carries the
			// substituted script from here on.
			paramList.get(0).fixParam(ObjectSerialUtil.toByteSerialized(xdmFormulaBuilder));
			try {
				// The copy is needed because the lambda below requires an effectively final
				// variable. Identical script and params strings reuse the cached result.
				String finalScript = script;
				Object ret = BcmThreadCache.get(_ctx.getCubeNumber(), script, params.toString(),
						() -> OlapServiceHelper.excuteScriptNew(_ctx.getCubeNumber(), finalScript, params));
				f.fillBack(ret);
			} catch (Exception e) {
				log.error(String.format("excuteScript error![%s]", script), e);
				f.setException(e);
			}
		});
	}

	/**
	 * Builds dim['member']. String.format writes a null member as the text null, so formatDim(d,
	 * null) gives d['null'], the placeholder that replaceScript searches for.
	 */
	private String formatDim(String dim, String dimNumber) {
		return String.format("%s['%s']", dim, dimNumber);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> putDefaultParams() {
		Map<String, Object> params = new HashMap<>(16);
		for (DimTypesEnum contextDimension : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
			String number = contextDimension.getNumber();
			if (contextDimension == DimTypesEnum.ENTITY) {
				String contextValue = _ctx.getOrg();
				params.put(contextDimension.getNumber(),
						Pair.onePair(ChkCheckServiceHelper.getRealOrgId(_ctx), contextValue));
			} else {
				String contextValue = (String) _ctx.getProperty(number.toLowerCase(Locale.ENGLISH));
				if (contextValue == null) {
					params.put(contextDimension.getNumber(), null);
				} else {
					params.put(contextDimension.getNumber(), Pair.onePair(
							MemberReader.findMemberByNumber(_ctx.getCubeNumber(), contextDimension.getNumber(), contextValue).getId(),
							contextValue));
				}
			}
		}

		return params;
	}

	private String replaceScript(String script, Map<String, Object> params) {
		Object process = params.get(DimTypesEnum.PROCESS.getNumber());
		boolean isRelaProcess = false;
		if (process instanceof Pair) {
			isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(((Pair<Long, String>) process).p2);
		}
		for (Map.Entry<String, Object> contextDimension : params.entrySet()) {
			String number =  contextDimension.getKey();
			Object contextValue = contextDimension.getValue();
			
			// Null entries are skipped, so their d['null'] placeholders stay in the script.
			if (!(contextValue instanceof Pair)) {
				continue;
			}
			
			Pair<Long, String> val = (Pair<Long, String>) contextValue;
			
			// Under a relation process, the entity placeholder takes the member's virtual entity
			// instead of the org number. A lookup failure is logged and leaves the placeholder
			// unchanged.
			if (DimTypesEnum.ENTITY.getNumber().equals(number) && isRelaProcess) {
				String parentAndSelfOrg = null;
				try {
					parentAndSelfOrg = MemberReader.findEntityMemberById(_ctx.getCubeNumber(), val.p1).getVirtualEntity();
					script = script.replace(formatDim(number, null), formatDim(number, parentAndSelfOrg));
				} catch (Exception e) {
					log.error(e);
				}
				continue;
			}
			script = script.replace(formatDim(number, null),
					formatDim(number, val.p2));
		}
		script = script.replace(formatDim(DimTypesEnum.AUDITTRIAL.getNumber(), null),
				formatDim(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal"));

		return script;
	}
}
