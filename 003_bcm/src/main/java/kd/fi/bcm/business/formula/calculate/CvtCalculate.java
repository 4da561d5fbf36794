/*
 * Calculates CVT formulas with the context's shared calculation engine, after reducing recognised
 * factor formulas to an enum name.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.fi.bcm.business.formula.model.CvtFormula;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CvtFactorEnum;

public class CvtCalculate extends AbstractCalculate<CvtFormula> {

	/**
	 * Set in initFormula; execCalculate needs it, so initFormula must run first.
	 */
	private FelCalculateEngine engine;

	@Override
	protected void execCalculate(List<CvtFormula> formulas) {
		for (CvtFormula cvtformula : formulas) {
			Object result = engine.calculate(getFormulaNumber(cvtformula.toString()));
			cvtformula.setValue(result);
		}

	}

	/**
	 * A formula of the form CVT("cvtfactor@X"), CVT("exchange@X") or CVT("preexchange@X"), where X
	 * is the string form of a CvtFactorEnum constant, becomes that constant's name. Any other text
	 * passes through unchanged. The result is cached under the formula text, so each distinct
	 * formula is resolved once.
	 */
	private String  getFormulaNumber(String formula) {

		// 性能优化
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("factorenum2number" + formula, () ->
			{
				String numbername = formula;

				Optional<CvtFactorEnum> myfator = Arrays.stream(CvtFactorEnum.values()).filter(
						s -> Objects.equals("CVT(\"cvtfactor@" + s + "\")", formula)
								|| Objects.equals("CVT(\"exchange@" + s + "\")",
										formula)
								|| Objects.equals(
										"CVT(\"preexchange@" + s + "\")",
										formula))
						.findFirst();

				if (myfator.isPresent()) {
					numbername = myfator.get().name();
				}

				return numbername;
			});

	}

	@Override
	protected void initFormula() {
		this.engine = this._ctx.getCalculateService().getCalculateEngine();
	}

}
