/*
 * Turns a stored difference formula into a map of difference settings in two steps.
 * resolveFormulaForCheckCtx rewrites each CVT(...) call into a placeholder name or a numeric code,
 * working one segment at a time through resolveDiffModeFormula and buildJudgeFormulaDisplay, and
 * keeps an optional condition after "&&". calculateDiffModeByFormal takes that resolved text,
 * reads the condition directly, substitutes the five amounts for their placeholder names and
 * evaluates the rest with CalculateService. It then files each result under diffaccount, diffitem,
 * dc or diffmode.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.EncoderService;

public class DiffModeFormulaHelper {

	public static Map<String, String> calculateDiffModeByFormal(BigDecimal diffValue, String resolvedFormula,
			BigDecimal myoc, BigDecimal opoc, BigDecimal absum, BigDecimal basum) {

		Map<String, String> map = new HashMap<>(16);
		// DiffMode设置默认值
		map.put("default_diffmode", "1");
		// For a null or empty formula the map holds only "default_diffmode"="1".
		if (!StringUtils.isNotEmpty(resolvedFormula)) {
			return map;
		}

		// 如果是出现了条件判断的差异公式
		if (resolvedFormula.contains("&&")) {
			// Only the first two pieces are used. The right side is not evaluated; once its
			// brackets are stripped it is read as a diffaccount long number if it contains "!", as
			// a direction if it is 101 or 102, or otherwise as a diff mode number.
			String[] split = resolvedFormula.split("&&");
			resolvedFormula = split[0];
			String s = split[1];
			s = s.replace("(", "").replace(")", "");

			if (s.contains("!")) {
				map.put("diffaccount", s);
			} else if ("101".equals(s) || "102".equals(s)) {
				map.put("dc", s);
			} else if (checkNumber(s)) {
				try {
					// checkNumber also accepts decimals such as "1.5", which make parseInt throw.
					// The exception is swallowed, and no diffmode is written for that value.
					int diffmode = Integer.parseInt(s);
					if (DiffModeEnum.getEnum(diffmode) != null) {
						map.put("diffmode", diffmode + "");
					}
				} catch (Exception ignored) {
				}
			}
		}

		ICalContext ctx = new CalContext("", "", "", "", "", "");

		// 解析的时候需要将公式中的diff等变量替换
		resolvedFormula = resolvedFormula.replaceAll("diff", diffValue.toString());
		resolvedFormula = resolvedFormula.replaceAll("myoc", myoc.toString());
		resolvedFormula = resolvedFormula.replaceAll("opoc", opoc.toString());
		resolvedFormula = resolvedFormula.replaceAll("absum", absum.toString());
		resolvedFormula = resolvedFormula.replaceAll("basum", basum.toString());
		CalculateService service = new CalculateService(ctx);
		// 计算结果可能是差异项、借贷方向或差异模式
		Object result = service.singleCalculate(resolvedFormula);

		if (result != null) {
			// 为差异项科目
			if ("1001".equals(result.toString())
					|| "1002".equals(result.toString())) {
				map.put("diffitem", result.toString());
			} else if ("101".equals(result.toString())
					|| "102".equals(result.toString())) {
				map.put("dc", result.toString());
			} else if (checkNumber(result.toString())) {
				try {
					int diffmode = Integer.parseInt(result.toString());
					if (DiffModeEnum.getEnum(diffmode) != null) {
						map.put("diffmode", diffmode + "");
					}
				} catch (Exception ignored) {
				}
			}
		}

		return map;
	}

	/**
	 * Each side of "&&" is resolved on its own and the two are rejoined. A second side that
	 * resolves to empty is dropped, and a null formula gives "".
	 */
	public static String resolveFormulaForCheckCtx(String formula) {
		StringBuilder result = new StringBuilder(16);
		String formula2 = "";
		if (StringUtils.isNotEmpty(formula)) {
			if (formula.contains("&&")) {
				String[] split = formula.split("&&");
				formula = split[0];
				formula2 = resolveDiffModeFormula(split[1]);
			}
			result.append(resolveDiffModeFormula(formula));
			if (StringUtils.isNotEmpty(formula2)) {
				result.append("&&").append(formula2);
			}
		}
		return result.toString();
	}

	private static String resolveDiffModeFormula(String formula) {
		// 存放解析的差异模式的公式
		StringBuilder sb = new StringBuilder();
		// 尚未解析的剩余部分
		String tempData = buildJudgeFormulaDisplay(formula, sb);
		// 逐段解析，直到剩余部分为空
		while (tempData.length() > 0) {
			tempData = buildJudgeFormulaDisplay(tempData, sb);
		}
		return sb.toString();
	}

	private static String buildJudgeFormulaDisplay(String data, StringBuilder sb) {
		int cvtIndex1 = data.indexOf("CVT(");
		// CVT之前的部分原样保留，剩余部分从CVT开始继续解析
		if (cvtIndex1 > 0) {
			sb.append(data.substring(0, cvtIndex1));
			return data.substring(cvtIndex1);
		}
		// 未识别出CVT函数
		else if (cvtIndex1 == -1) {
			sb.append(data);
			return "";
		}
		// 出现CVT函数，将其整个解析出来
		try {
			// The call is taken to end at the first ")". If this fails, the remainder is discarded
			// and only what sb already holds is kept.
			String item = data.substring(cvtIndex1, data.indexOf(")") + 1);
			sb.append(analyFullFormula(item));
			return data.substring(data.indexOf(')') + 1);
		} catch (Exception e) {
			return "";
		}
	}

	private static String analyFullFormula(String formula) {
		ExpressParser parser = new ExpressParser();
		EncoderService encoder = new EncoderService();
		StringBuilder sb = new StringBuilder();
		try {
			// Upper-case letters in the encoded string p1 mark factors. Each time
			// checkFactorComplete reports that a factor ends, flag moves to the next IFormula in
			// p2, and every other character is copied as an operator.
			Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
			int flag = 0;
			for (int i = 0; i < pair.p1.length(); i++) {
				if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
					if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
						IFormula iFormula = pair.p2.get(flag);
						// 如果是差异模式公式
						if ("CVT".equals(iFormula.getName())) {
							// The first parameter reads prefix@name; for example,
							// "check@diffitem1" gives "1001". The first recognised CVT returns at
							// once, discarding any operators collected so far.
							String[] number = iFormula.getParamList().get(0).toString().split("@");
							if (number[0].equals("check")) {
								if ("diff".equals(number[1])
										|| "myoc".equals(number[1])
										|| "opoc".equals(number[1])
										|| "absum".equals(number[1])
										|| "basum".equals(number[1])) {
									return number[1];
								} else if ("diffitem1".equals(number[1])) {
									return "1001";
								} else if ("diffitem2".equals(number[1])) {
									return "1002";
								}
							} else if (number[0].equals("diffmodetype")) {
								return number[1];
							} else if (number[0].equals("dc0")) {
								return "101";
							} else if (number[0].equals("dc1")) {
								return "102";
							}
						}
						flag++;
					}
				} else {
					String oper = String.valueOf(pair.p1.charAt(i));
					sb.append(oper);
				}
			}
		} catch (Exception e1) {
			throw new KDBizException(ThrowableHelper.toString(e1));
		}
		return sb.toString();
	}

	/**
	 * Scans from the end: digits pass and a second '.' fails. A leading '-' passes once the rest
	 * has passed, so "-12" and "3.5" are accepted while "2.3.4" and "1a" are rejected.
	 */
	private static boolean checkNumber(final String str) {
		int decimalCount = 0;
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(str)) {
			return false;
		}
		int i = str.length();
		while (--i >= 0) {
			char c = str.charAt(i);
			// 判断 正负号是否在最前位置
			if (i == 0 && c == '-') {
				return true;
			}
			// 防止 2.3.4和22.3.4.的现象
			if (c == '.') {
				if (++decimalCount >= 2) {
					return false;
				}
			} else if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}
}
