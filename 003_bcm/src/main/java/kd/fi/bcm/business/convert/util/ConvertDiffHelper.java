package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ConvertDiffHelper {

	/**
	 * 获取并替换科目：公式中无AT时追加折算差额审计科目（无则AT.TraDif），否则替换为折算差额审计科目
	 */
	public static String replaceAT(long modelId, String leftformula) {
		// Null or empty formulas are returned unchanged.
		if (!StringUtil.isEmptyString(leftformula)) {
			int fin = leftformula.indexOf("\"AT.");
			// Without an AT member, the last character (assumed to be the closing parenthesis) is
			// dropped and the model's difference audit trail appended (TraDif when it has none),
			// e.g. f("C.CvtBefore") becomes f("C.CvtBefore","AT.TraDif").
			if (fin < 0) {
				String diffAT = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L).getCvtDiffAudittrial();
				return leftformula.substring(0, leftformula.length() - 1) + ",\"AT." + (diffAT == null ? "TraDif" : diffAT) + "\")";
			} else {
				// Only the scenario 0 row of the model is read; without it or without a difference
				// audit trail the formula is kept as is.
				final DynamicObject baseCvtFormula = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
						"id, balance, profitloss, rights , exchangerate,isautoconvert, convertmodel, convertaudittrial, cvtdiffaudittrial",
						new QFBuilder("model", "=", modelId).add("scenario", "=", 0).toArray());
				if (baseCvtFormula == null || baseCvtFormula.get("cvtdiffaudittrial") == null)
					return leftformula;
				String standardAT = ((DynamicObject) baseCvtFormula.get("cvtdiffaudittrial")).getString("number");
				int din = 0;
				// Finds the closing quote of the first "AT. token; din stays 0 when none follows.
				for (int i = fin + 1; i < leftformula.length(); i++) {
					if (leftformula.charAt(i) == '"') {
						din = i;
						break;
					}
				}
				// fin + 4 is the first character after "AT.; the name is replaced only when
				// non-empty, e.g. "AT.Abc" becomes "AT.TraDif" if that is the configured member.
				if (din > fin + 4) {
					if (!standardAT.equals(leftformula.substring(fin + 4, din)))
						leftformula = leftformula.substring(0, fin + 4) + standardAT + leftformula.substring(din);
				}
				return leftformula;
			}
		}
		return leftformula;
	}

	/**
	 * 替换：
	 * 
	 * C.CvtBefore => C.CvtAfter
	 * 
	 * AT.xxx => 折算差额审计科目 （这一步放到上面的方法里）
	 */
	public static String replaceLeftformulaAT2C(long modelId, String leftformula) {
		String middle = replaceAT(modelId, leftformula);
		// Runs after replaceAT, so an appended AT member is not affected; only the exact quoted
		// token "C.CvtBefore" is replaced.
		middle = middle.replace("\"C.CvtBefore\"", "\"C.CvtAfter\"");
		return middle;
	}
}
