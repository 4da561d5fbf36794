/*
 * Drives the adjustment-entry spreadsheet: it toggles which amount columns are visible, validates
 * typed amounts, and keeps each row's debit, credit, amount, pre-conversion and rate columns
 * consistent with one another. Column keys such as "debit", or "debit_" plus a currency number,
 * are mapped to sheet column indexes through indexmap. Every change is applied to the server-side
 * Sheet and also collected as cell-update maps for the client. dealCellUpdateValue dispatches an
 * edit to clearMoney, updateDebitBySummoney, updateSummoneyByDebit or updateByRate, which call one
 * another and getNewCurrencyScale for rounding, while changeDataMap, keyed by row, records the
 * changed amounts. Further helpers build dimension-member combinations, group nonzero values, map
 * accounts to rate types, read year, scenario and period, and pick the locked F7 fields.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AdjustOffsetHelper {

	public final static String IS_USE_CODE_RULE = "isUseCodeRule";

	public final static String IS_ADD_VIEW = "isAddView";

	public final static String IS_MODIFIABLE = "isModifiable";

	public final static String SHOW_NUMBER = "showNumber";

	public final static String IS_AUTO_CREATE_NUMBER = "isAutoCreateNumber";

	public final static List<String> submitProcessList = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal");

	/**
	 * Upper bounds checked in checkInputValueValid: an entered value with more than 38 significant
	 * digits or more than 20 decimal places is rejected, and both numbers are shown in the tip
	 * message.
	 */
	public final static Integer MONEY_PRECISION = 38;

	public final static Integer MONEY_SCALE = 20;

	/**
	 * In "debit" input mode (ignoring case) the separate debit and credit columns are shown and
	 * the single amount column is hidden; any other mode does the reverse. Pre-conversion columns
	 * follow the same choice but only when isConvert is set, and the rate column depends on
	 * isConvert alone. Example: mode "debit" with isConvert false shows debit and credit and hides
	 * summoney, both pre-conversion groups and rate. Every key read here must be in indexmap, or
	 * unboxing the missing Integer throws.
	 */
	public static void setColumnVisble(String inputMode, Map<String, Integer> indexmap, String spreadKey, IClientViewProxy view, boolean isConvert) {
		boolean isDebit = "debit".equalsIgnoreCase(inputMode);
		// 借方、贷方
		int[] colArray = new int[]{indexmap.get("debit"), indexmap.get("credit")};
		SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isDebit);
		// 金额
		int[] colArray2 = new int[]{indexmap.get("summoney")};
		SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray2, !isDebit);
		// 转换前借方、转换前贷方
		int[] colArray3 = new int[]{indexmap.get("cvtbeforedebit"), indexmap.get("cvtbeforecredit")};
		SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray3, isDebit && isConvert);
		// 转换前金额
		int[] colArray4 = new int[]{indexmap.get("cvtbeforesummoney")};
		SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray4, !isDebit && isConvert);
		// 汇率
		int[] colArray5 = new int[]{indexmap.get("rate")};
		SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray5, isConvert);
	}

	/**
	 * 重载 外币
	 *
	 * @param inputMode
	 * @param indexmap
	 * @param spreadKey
	 * @param view
	 * @param isConvert
	 * @param isShow
	 */
	public static void setColumnVisble(String inputMode, Map<String, Integer> indexmap, String spreadKey, IClientViewProxy view, boolean isConvert, boolean isShow, Map<String, Integer> muitlCurrencyIndexMap) {
		// Base currency columns are handled first, then the per-currency columns from the second
		// map.
		setColumnVisble(inputMode, indexmap, spreadKey, view, isConvert);
		setColumnVisble4MultiCurrency(inputMode, muitlCurrencyIndexMap, spreadKey, view, isConvert, isShow);
	}

	/**
	 * 设置外币的可见性
	 *
	 * @param inputMode
	 * @param muitlCurrencyIndexMap
	 * @param spreadKey
	 * @param view
	 * @param isConvert
	 * @param isShow
	 */
	public static void setColumnVisble4MultiCurrency(String inputMode, Map<String, Integer> muitlCurrencyIndexMap, String spreadKey, IClientViewProxy view, boolean isConvert, boolean isShow) {
		// No per-currency columns means there is nothing to toggle.
		if (muitlCurrencyIndexMap == null || muitlCurrencyIndexMap.isEmpty()) {
			return;
		}

		boolean isDebit = "debit".equalsIgnoreCase(inputMode);

		// Columns are classified by key prefix; "cvtbeforesummoney" does not start with
		// "summoney", so the tests do not overlap. When isShow is true, keys matching none of the
		// prefixes are left as they are, while isShow false hides every column in the map.
		for (Map.Entry<String, Integer> entry : muitlCurrencyIndexMap.entrySet()) {
			String colKey = entry.getKey();
			int colIndex = entry.getValue();

			int[] colArray = new int[]{colIndex};
			if (isShow) {
				if (colKey.startsWith("summoney")) {
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, !isDebit);
				}
				// "debit_", "credit_"
				else if (colKey.startsWith("debit") || colKey.startsWith("credit")) {
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isDebit);
				}
				//"cvtbeforesummoney_"
				else if (colKey.startsWith("cvtbeforesummoney")) {
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, !isDebit && isConvert);
				}
				// "cvtbeforedebit_", "cvtbeforecredit_"
				else if (colKey.startsWith("cvtbeforedebit") || colKey.startsWith("cvtbeforecredit")) {
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isDebit && isConvert);
				} else if (colKey.startsWith("rate")) {
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isConvert);
				}
			} else {// 不显示外币列
				SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, false);
			}
		}
	}

	/**
	 * Returns true when the edited value is null, or when it converts to a number (even if it was
	 * then cleared for exceeding the size limit). Returns false when the column's header cell in
	 * row 0 carries no entitysign, when the column is not an editable amount or rate column, or
	 * when conversion fails.
	 */
	public static boolean checkInputValueValid(Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, String spreadKey, IClientViewProxy view, IFormView formView) {
		int row = selectCell.getRow();
		int col = selectCell.getCol();
		Cell colCell = sheet.getCell(0, col);
		// Row 0 holds the column header; its entitysign user object identifies which amount column
		// was edited.
		if (colCell.getUserObject("entitysign") == null) {
			return false;
		}
		// A null value is a clear, which is accepted without further checks.
		if (selectCell.getValue() == null) {
			return true;
		}
		String entitySign = colCell.getUserObject("entitysign").toString();
		String curNumber = null;
		// For a per-currency column such as "debit_USD", the part after the underscore becomes
		// curNumber, so the debit, credit and amount keys below refer to that currency's columns;
		// the pre-conversion keys never take a suffix.
		if (!StringUtils.isEmpty(entitySign) && isMultiCurrencyCol(entitySign)) {
			String[] split = entitySign.split("_");
			if (split != null && split.length > 1) {
				curNumber = split[1];
			}
		}
		String debit = StringUtils.isEmpty(curNumber) ? "debit" : "debit" + '_' + curNumber;
		String credit = StringUtils.isEmpty(curNumber) ? "credit" : "credit" + '_' + curNumber;
		String cvtBeforeDebit = "cvtbeforedebit";
		String cvtBeforeCredit = "cvtbeforecredit";
		String summoney = StringUtils.isEmpty(curNumber) ? "summoney" : "summoney" + '_' + curNumber;
		// 只有借、贷、金额、汇率及转换前列允许录入
		if (!entitySign.startsWith(cvtBeforeDebit) && !entitySign.startsWith(cvtBeforeCredit) && !entitySign.startsWith("cvtbeforesummoney")
				&& !entitySign.startsWith(debit) && !entitySign.startsWith(credit) && !entitySign.startsWith(summoney) && !entitySign.startsWith("rate")) {
			// The prefix match also accepts per-currency rate columns such as "rate_USD"; any
			// other column, such as a dimension column, is not an amount input.
			return false;
		}
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		Cell cell0 = sheet.getCell(0, col);
		if (cell0.getUserObject("entitysign") != null) {
			// 在已经有借方和贷方的分录的基础上补充（借方或贷方），则清除原贷方或借方
			if (((sheet.getCell(row, indexmap.get(debit)).getValue() != null && sheet.getCell(row, indexmap.get(credit)).getValue() != null)
					|| (sheet.getCell(row, indexmap.get(cvtBeforeDebit)).getValue() != null && sheet.getCell(row, indexmap.get(cvtBeforeCredit)).getValue() != null))
					&& (col == indexmap.get(debit) || col == indexmap.get(credit))) {
				// Reached when the row already holds both sides, after or before conversion, and
				// the edit is in the debit or credit column. tempCol is the other of the two,
				// which is cleared on the sheet and pushed to the client at once so the row keeps
				// a single side.
				int tempCol = col == indexmap.get(debit) ? indexmap.get(credit) : indexmap.get(debit);
				sheet.getCell(row, tempCol).setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, tempCol, null));
				SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
			}
			try {
				// If the conversion throws, the catch block below clears the cell and restores a
				// value.
				BigDecimal money = InvestUtils.convertToBigDecimal(selectCell.getValue());
				// Example: 1.123456789012345678901 has scale 21, above 20, so it is cleared after
				// the tip, while 12345.67 passes. precision() counts every significant digit, so a
				// 39-digit integer is rejected as well.
				if (money != null && ((money.precision() > MONEY_PRECISION) || money.scale() > MONEY_SCALE)) {
					formView.showTipNotification(String.format(ResManager.loadKDString("金额的位数限制为（%1$s,%2$s）,输入的金额不满足该格式，请重新输入。", "AdjustOffsetHelper_0",
							"fi-bcm-formplugin", new Object[0]), MONEY_PRECISION, MONEY_SCALE));
					sheet.getCell(row, col).setValue(null);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null));
					SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
				}
				// Returns true also after an oversized value was cleared above.
				return true;
			} catch (Exception ext) {
				formView.showTipNotification(ResManager.loadKDString("请填入合法的数值。", "AdjustOffsetHelper_1", "fi-bcm-formplugin", new Object[0]));
				sheet.getCell(row, col).setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null));
				// Chooses the value written back into the edited cell. For rate and pre-conversion
				// columns it is the same cell, already cleared just above, so the cell ends empty.
				// For other columns it is the row's amount column, and when the amount column
				// itself was edited it falls back to debit, then credit.
				Cell tempCell = entitySign.startsWith("rate") || entitySign.startsWith("cvtbefore") ? sheet.getCell(row, col) : sheet.getCell(row, indexmap.get(summoney));
				if (summoney.equals(cell0.getUserObject("entitysign"))) {
					tempCell = sheet.getCell(row, indexmap.get(debit));
					if (tempCell.getValue() == null) {
						tempCell = sheet.getCell(row, indexmap.get(credit));
					}
				}
				selectCell.setValue(tempCell.getValue());
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, tempCell.getValue()));
				SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
			}

			return false;
		}
		return false;
	}

	// 填金额，处理列之间的联动（借贷、转换前借贷、转换后借贷、转换金额、转换前转换后汇率）
	public static List<Map<String, Object>> dealCellUpdateValue(AdjustModel adjustmodel, Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, String spreadKey, IClientViewProxy view, Map<Integer, Map<String, BigDecimal>> changeDataMap) {
		int row = selectCell.getRow();
		List<Map<String, Object>> cellValues = new ArrayList<>();
		//选中的单元格的值是null时
		if (selectCell.getValue() == null) {
			cellValues.addAll(clearMoney(indexmap, sheet, spreadKey, view, row, changeDataMap));
			return cellValues;
		}
		int col = selectCell.getCol();
		Cell cell = sheet.getCell(0, col);
		// Assumes the header carries entitysign, which checkInputValueValid checks.
		String entitySign = cell.getUserObject("entitysign").toString();

		Cell accountCell = sheet.getCell(row, indexmap.get("Account"));
		List<DimMember> memList = (List<DimMember>) accountCell.getUserObject("KEY_DIM_FLAG");
		Long memid = (Long) accountCell.getUserObject("membid");
		if (memList != null && memList.size() > 0 && memid != 0l) {
			QFilter qFilter = new QFilter("id", "=", memid);
			// Creates the row's entry in changeDataMap; the update methods below read it with
			// get(row) and write into it.
			if (changeDataMap != null) {
				changeDataMap.putIfAbsent(row, new HashMap<>(16));
			}
			DynamicObject mem = QueryServiceHelper.queryOne("bcm_accountmembertree", "id,number,name,isleaf,drcrdirect,accounttype", new QFilter[]{qFilter});
			BigDecimal money = (BigDecimal) selectCell.getValue();

			// Debit and credit edits, before or after conversion, derive the amount, and amount
			// edits derive debit or credit. Any other column reaching here is treated as a rate,
			// and its suffix, for example "USD" from "rate_USD", names the currency whose
			// converted columns are recomputed.
			if (entitySign.startsWith("cvtbeforecredit") || entitySign.startsWith("cvtbeforedebit")
					|| entitySign.startsWith("credit") || entitySign.startsWith("debit")){
				// 转换前借方、转换前贷方、借方、贷方都在此方法中处理
				updateSummoneyByDebit(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem, cellValues);
			} else if (entitySign.startsWith("cvtbeforesummoney") || entitySign.startsWith("summoney")) {
				updateDebitBySummoney(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem, cellValues);
			} else {
				String[] split = entitySign.split("_");
				String curNumber = null;
				if (split.length > 1) {
					curNumber = split[1];
				}
				updateByRate(adjustmodel, indexmap, sheet, selectCell.getRow(), cellValues, money, curNumber);
			}
			// The edited cell's own value is sent last.
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, money));
		} else {
			// Without an account member the entered value is removed from both the sheet and the
			// client.
			selectCell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, selectCell.getCol(), null));
		}
		return cellValues;
	}

	/**
	 * 选中单元格清值时，联动清空该行的借贷、金额及汇率列
	 */
	private static List<Map<String, Object>> clearMoney(Map<String, Integer> indexmap, Sheet sheet, String spreadKey, IClientViewProxy view, int row, Map<Integer, Map<String, BigDecimal>> changeDataMap) {
		// Clears every base and per-currency debit, credit, amount and rate column of the row.
		// Pre-conversion columns start with "cvtbefore" and so are not touched. The updates are
		// pushed to the client here and also returned to the caller.
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String key = entry.getKey();
			if (key != null && (key.startsWith("debit") || key.startsWith("credit") || key.startsWith("summoney") || key.startsWith("rate"))) {
				sheet.getCell(row, entry.getValue()).setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, entry.getValue(), null));
			}
		}
		SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
		if (changeDataMap != null) {
			Map<String, BigDecimal> fieldMap = new HashMap<>(16);
			fieldMap.put("summoney", null);
			fieldMap.put("debit", null);
			fieldMap.put("credit", null);
			// An existing row entry is kept and these nulls are merged into it.
			changeDataMap.computeIfAbsent(row, k -> new HashMap<>(16)).putAll(fieldMap);
		}
		return cellValues;
	}

	/**
	 * 根据金额填 借贷
	 *
	 * @param adjustmodel    所有业务参数
	 * @param selectCell
	 * @param indexmap  列标识的Map
	 * @param sheet
	 * @param changeDataMap
	 * @param entitySign
	 * @param mem
	 * @param cellValues
	 */
	private static void updateDebitBySummoney(AdjustModel adjustmodel, Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, Map<Integer, Map<String, BigDecimal>> changeDataMap, String entitySign, DynamicObject mem, List<Map<String, Object>> cellValues) {
		String rightCol = null;// 本（录入方）列
		String clearCol = null;// 对消列标识
		// Pre-conversion edits (entitySign "cvtbeforesummoney") take the first branch; amount
		// edits such as "summoney" or "summoney_USD" take the second.
		boolean isBefore = entitySign.startsWith("cvtbefore");
		int row = selectCell.getRow();
		if (isBefore) {//转换前金额、转换前借方/贷方
			String cvtBeforeDebit = "cvtbeforedebit";
			String cvtBeforeCredit = "cvtbeforecredit";
			// drcrdirect "1" routes the amount to the debit side and "2" to the credit side. Any
			// other value leaves the row unchanged and also skips the changeDataMap update at the
			// end.
			if ("1".equals(mem.getString("drcrdirect"))) {
				rightCol = cvtBeforeDebit;
				clearCol = cvtBeforeCredit;
			} else if ("2".equals(mem.getString("drcrdirect"))) {
				rightCol = cvtBeforeCredit;
				clearCol = cvtBeforeDebit;
			} else {
				return;
			}
			// 1.转换前借方/贷方
			Cell resultCell = sheet.getCell(row, indexmap.get(rightCol));
			BigDecimal money = (BigDecimal) selectCell.getValue();
			// 清空借方 or 贷方
			Cell delCell = sheet.getCell(row, indexmap.get(clearCol));
			// Offset rule: if the opposite side already holds a value, the amount is written there
			// negated and the own side is cleared; otherwise the own side gets the amount and the
			// opposite side is cleared. Example: a "1" account with 50 in the pre-conversion
			// credit column and 100 entered leaves credit at -100 and debit empty.
			if (delCell.getValue() != null) {
				delCell.setValue(money.negate());
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), money.negate()));
				resultCell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), null));
			} else {
				resultCell.setValue(money);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), money));
				delCell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), null));
			}
			// 2.外币列，联动转换后借方 / 贷方 和 金额
			for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
				String colSign = entry.getKey();
				if (colSign != null && colSign.startsWith("rate")) {
					// Reset on every pass because the lines below strip "cvtbefore" from rightCol
					// and clearCol and append the currency suffix to them.
					if ("1".equals(mem.getString("drcrdirect"))) {
						rightCol = cvtBeforeDebit;
						clearCol = cvtBeforeCredit;
					} else if ("2".equals(mem.getString("drcrdirect"))) {
						rightCol = cvtBeforeCredit;
						clearCol = cvtBeforeDebit;
					} else {
						return;
					}
					String[] numberSplit = colSign.split("_");
					String multiCurNumber = null;
					if (numberSplit != null && numberSplit.length > 1) {
						multiCurNumber = numberSplit[1];
					}
					Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
					if (rateCell.getValue() != null) {
						Integer scale = getNewCurrencyScale(adjustmodel, indexmap, sheet, row, multiCurNumber);
						// 转换后借方/贷方列标识
						rightCol = rightCol.substring("cvtbefore".length());
						rightCol = StringUtils.isEmpty(multiCurNumber) ? rightCol : rightCol + "_" + multiCurNumber;
						Cell linkageCell = sheet.getCell(row, indexmap.get(rightCol));
						clearCol = clearCol.substring("cvtbefore".length());
						clearCol = StringUtils.isEmpty(multiCurNumber) ? clearCol : clearCol + "_" + multiCurNumber;
						delCell = sheet.getCell(row, indexmap.get(clearCol));
						// 联动列金额计算：货币换算后的金额=货币换算前的金额×货币汇率
						BigDecimal value = money.multiply((BigDecimal) rateCell.getValue()).setScale(scale, RoundingMode.HALF_UP);
						// Example: a pre-conversion 100 at rate 6.5 with scale 2 gives 650.00
						// (HALF_UP), which the same offset rule then places on the own or the
						// opposite side.
						if (delCell.getValue() != null) {
							delCell.setValue(value.negate());
							cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), value.negate()));
							// 清空转换后的本方列
							linkageCell.setValue(null);
							cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), null));
						} else {
							linkageCell.setValue(value);
							cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), value));
							// 清空对消列标识
							delCell.setValue(null);
							cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), null));
						}

						// 更新外币的"转换后金额_"
						String summoneyKey = "summoney";
						summoneyKey = StringUtils.isEmpty(multiCurNumber) ? summoneyKey : summoneyKey + "_" + multiCurNumber;
						Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
						// The converted amount column gets the same product whichever side
						// received it.
						BigDecimal linkageSummoneyValue = money.multiply((BigDecimal) rateCell.getValue()).setScale(scale, RoundingMode.HALF_UP);
						linkageSummoneyCell.setValue(linkageSummoneyValue);
						cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
					}
				}
			}
		} else {//金额列
			// Amount branch: "summoney_USD" yields "USD", so the debit and credit of that currency
			// are targeted.
			String[] numberSplit = entitySign.split("_");
			String multiCurNumber = null;
			if (numberSplit != null && numberSplit.length > 1) {
				multiCurNumber = numberSplit[1];
			}
			String debit = StringUtils.isEmpty(multiCurNumber) ? "debit" : "debit" + '_' + multiCurNumber;
			String credit = StringUtils.isEmpty(multiCurNumber) ? "credit" : "credit" + '_' + multiCurNumber;
			// 1.录入金额列，判断对应借方还是贷方
			// 根据科目是借方还是贷方科目 判断对消列标识
			if ("1".equals(mem.getString("drcrdirect"))) {
				rightCol = debit;
				clearCol = credit;
			} else if ("2".equals(mem.getString("drcrdirect"))) {
				rightCol = credit;
				clearCol = debit;
			} else {
				return;
			}
			// 对冲借贷、清除原贷贷
			Cell delCell = sheet.getCell(row, indexmap.get(clearCol));
			Cell resultCell = sheet.getCell(row, indexmap.get(rightCol));
			BigDecimal money = (BigDecimal) selectCell.getValue();
			if (delCell.getValue() != null) {
				delCell.setValue(money.negate());
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), money.negate()));
				resultCell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), null));
			} else {
				resultCell.setValue(money);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), money));
				delCell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), null));
			}
			// The rate of the same currency links the amount back to the shared pre-conversion
			// columns.
			Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
			// 2.联动列，根据外币列的汇率金额计算，参数列对应转换前借贷
			if (rateCell.getValue() != null) {
				Integer scale = getNewCurrencyScale(adjustmodel, indexmap, sheet, row, multiCurNumber);
				// 联动转换前借方/贷方
				rightCol = "cvtbefore" + rightCol;
				if (rightCol.contains("_")) {
					rightCol = rightCol.substring(0, rightCol.indexOf("_"));
				}
				Cell linkageCell = sheet.getCell(row, indexmap.get(rightCol));
				// Division reverses the rate: 650 at rate 6.5 with scale 2 gives 100.00.
				BigDecimal value = money.divide((BigDecimal) rateCell.getValue(), scale, RoundingMode.HALF_UP);
				clearCol = "cvtbefore" + clearCol;
				if (clearCol.contains("_")) {
					clearCol = clearCol.substring(0, clearCol.indexOf("_"));
				}
				// 清原对消列
				delCell = sheet.getCell(row, indexmap.get(clearCol));
				if (delCell.getValue() != null) {
					delCell.setValue(value.negate());
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), money.negate()));
					linkageCell.setValue(null);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), null));
				} else {
					linkageCell.setValue(value);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), money));
					// 清空对消列标识
					delCell.setValue(null);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), null));
				}
				// 更新“转换前金额”列
				String summoneyKey = "cvtbeforesummoney";
				Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
				BigDecimal linkageSummoneyValue = money.divide((BigDecimal) rateCell.getValue(), scale, RoundingMode.HALF_UP);
				linkageSummoneyCell.setValue(linkageSummoneyValue);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
				// 3.以"转换前金额"联动消转换前借方和转换前贷方并重新计算
				Cell beforeSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
				// Recursing with "cvtbeforesummoney" enters the pre-conversion branch. It redoes
				// the pre-conversion debit or credit and recomputes the converted columns of every
				// currency with a filled rate from this amount. That branch does not recurse, so
				// the call depth is at most two.
				updateDebitBySummoney(adjustmodel, beforeSummoneyCell, indexmap, sheet, changeDataMap, summoneyKey, mem, cellValues);
			}
		}
		// Needs the row entry created by dealCellUpdateValue. The value is stored under the full
		// entitySign, which may be suffixed, or "cvtbeforesummoney" in the nested call. otherSign
		// is "credit" only when entitySign is exactly "debit" (ignoring case), and "debit"
		// otherwise.
		if (changeDataMap != null) {
			Map<String, BigDecimal> fieldMap = changeDataMap.get(row);
			// 清空相反的另一列数据
			String otherSign = "debit";
			if ("debit".equalsIgnoreCase(entitySign)) {
				otherSign = "credit";
			}
			if (selectCell.getValue() == null) {
				fieldMap.put("summoney", null);
				fieldMap.put(entitySign, null);
			} else {
				fieldMap.put("summoney", (BigDecimal) selectCell.getValue());
				fieldMap.put(entitySign, (BigDecimal) selectCell.getValue());
			}
			fieldMap.put(otherSign, null);
		}
	}

	/**
	 * 根据借、贷 填 金额
	 * @param adjustmodel
	 * @param selectCell
	 * @param indexmap
	 * @param sheet
	 * @param changeDataMap
	 * @param entitySign
	 * @param mem
	 * @param cellValues
	 */
	private static void updateSummoneyByDebit(AdjustModel adjustmodel, Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, Map<Integer, Map<String, BigDecimal>> changeDataMap, String entitySign, DynamicObject mem, List<Map<String, Object>> cellValues) {

		BigDecimal money = (BigDecimal) selectCell.getValue();
		// An empty cell has nothing to propagate.
		if (money == null) {
			return;
		}

		// The amount is signed by the account's side: with drcrdirect "1" a credit entry becomes
		// negative, and with "2" a debit entry becomes negative. Example: drcrdirect "1" with 100
		// typed into credit gives an amount of -100.
		if ("1".equals(mem.getString("drcrdirect"))) {
			if ((entitySign.startsWith("credit") || entitySign.startsWith("cvtbeforecredit"))) {
				money = BigDecimal.ZERO.subtract(money);
			}
		} else if ("2".equals(mem.getString("drcrdirect"))) {
			if ((entitySign.startsWith("debit") || entitySign.startsWith("cvtbeforedebit"))) {
				money = BigDecimal.ZERO.subtract(money);
			}
		}
		int row = selectCell.getRow();
		boolean isBefore = entitySign.startsWith("cvtbefore");
		// Converted debit or credit edit: it sets the amount of the same currency, then derives
		// the pre-conversion side if that currency's rate is filled.
		if (!isBefore) {//录入金额列
			String[] numberSplit = entitySign.split("_");
			String multiCurNumber = null;
			if (numberSplit != null && numberSplit.length > 1) {
				multiCurNumber = numberSplit[1];
			}
			// 1."金额_"
			String cvtBeforeSummoney = "cvtbeforesummoney";
			String summoney = StringUtils.isEmpty(multiCurNumber) ? "summoney" : "summoney" + '_' + multiCurNumber;
			Cell summoneyCell = sheet.getCell(row, indexmap.get(summoney));
			summoneyCell.setValue(money);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoney), money));
			Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
			// 2.转换前借方/贷方
			if (rateCell.getValue() != null) {
				Integer scale = getNewCurrencyScale(adjustmodel, indexmap, sheet, row, multiCurNumber);
				// "credit_USD" becomes "credit", so "cvtbefore" + entitySign names the shared
				// pre-conversion column.
				if (entitySign.contains("_")) {
					entitySign = entitySign.substring(0, entitySign.indexOf("_"));
				}
				String key = "cvtbefore" + entitySign;
				Cell linkageCell = sheet.getCell(row, indexmap.get(key));
				// The pre-conversion side uses the typed, unsigned value, while the pre-conversion
				// amount uses the signed one. Example: credit 650 on a "1" account at rate 6.5,
				// scale 2, gives cvtbeforecredit 100.00 and cvtbeforesummoney -100.00.
				BigDecimal value = ((BigDecimal) selectCell.getValue()).divide((BigDecimal) rateCell.getValue(), scale, RoundingMode.HALF_UP);
				linkageCell.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(key), value));
				String summoneyKey = cvtBeforeSummoney;
				// 3.更新“转换前金额”列
				Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
				BigDecimal linkageSummoneyValue = money.divide((BigDecimal) rateCell.getValue(), scale, RoundingMode.HALF_UP);
				linkageSummoneyCell.setValue(linkageSummoneyValue);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
				// Recursing on the pre-conversion cell sends it through the branch below, which
				// recomputes every currency with a filled rate from it. selectCell and entitySign
				// now point at the pre-conversion column, so the final changeDataMap entry of this
				// call is recorded under that key. The opposite pre-conversion side is cleared
				// after the call.
				if (entitySign.contains("credit")) {
					// 4.重新计算该列
					entitySign = "cvtbeforecredit";
					selectCell = sheet.getCell(row, indexmap.get(entitySign));
					updateSummoneyByDebit(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem, cellValues);
					// 5.清空另一列
					AdjustModelUtil.setBigDecimalValue(sheet.getCell(row, indexmap.get("cvtbeforedebit")), null);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbeforedebit"), null));
				} else if (entitySign.contains("debit")) {
					entitySign = "cvtbeforedebit";
					selectCell = sheet.getCell(row, indexmap.get(entitySign));
					updateSummoneyByDebit(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem, cellValues);
					AdjustModelUtil.setBigDecimalValue(sheet.getCell(row, indexmap.get("cvtbeforecredit")), null);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbeforecredit"), null));
				}
			}
		} else {//转换前金额、转换前借方/贷方 联动金额及转换前借方/贷方
			// Pre-conversion debit or credit edit: the signed value becomes the pre-conversion
			// amount and the opposite pre-conversion side is cleared.
			String cvtBeforeSummoney = "cvtbeforesummoney";
			Cell summoneyCell = sheet.getCell(row, indexmap.get(cvtBeforeSummoney));
			summoneyCell.setValue(money);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(cvtBeforeSummoney), money));
			// 清空另一列
			String key = entitySign.substring("cvtbefore".length());
			String clearKey = "credit".equals(key) ? "debit" : "credit";
			Cell clearCell = sheet.getCell(row, indexmap.get("cvtbefore" + clearKey));
			clearCell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbefore" + clearKey), null));
			// For each filled rate column, that currency's converted side gets the typed value
			// times the rate and its opposite side is cleared, while its amount column gets the
			// signed value times the rate. Example: cvtbeforedebit 100 on a "1" account with
			// rate_USD 6.5 and scale 2 gives debit_USD 650.00, an empty credit_USD and
			// summoney_USD 650.00.
			for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
				String colSign = entry.getKey();
				if (colSign != null && colSign.startsWith("rate")) {
					String[] numberSplit = colSign.split("_");
					String multiCurNumber = null;
					if (numberSplit != null && numberSplit.length > 1) {
						multiCurNumber = numberSplit[1];
					}
					Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
					if (rateCell.getValue() != null) {
						Integer scale = getNewCurrencyScale(adjustmodel, indexmap, sheet, row, multiCurNumber);
						key = entitySign.substring("cvtbefore".length());
						clearKey = "credit".equals(key) ? "debit" : "credit";
						key = StringUtils.isEmpty(multiCurNumber) ? key : key + '_' + multiCurNumber;
						clearKey = StringUtils.isEmpty(multiCurNumber) ? clearKey : clearKey + '_' + multiCurNumber;
						if (key.startsWith("cvtbefore") && key.contains("_")) {
							key = key.substring(0, key.indexOf("_"));
						}
						if (clearKey.startsWith("cvtbefore") && clearKey.contains("_")) {
							clearKey = clearKey.substring(0, clearKey.indexOf("_"));
						}
						Cell linkageCell = sheet.getCell(row, indexmap.get(key));
						BigDecimal value = ((BigDecimal) selectCell.getValue()).multiply((BigDecimal) rateCell.getValue()).setScale(scale, RoundingMode.HALF_UP);
						linkageCell.setValue(value);
						cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(key), value));
						// 清空另一列
						clearCell = sheet.getCell(row, indexmap.get(clearKey));
						clearCell.setValue(null);
						cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearKey), null));

						// 金额外币计算
						String summoneyKey = "summoney";
						summoneyKey = StringUtils.isEmpty(multiCurNumber) ? summoneyKey : summoneyKey + "_" + multiCurNumber;
						Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
						BigDecimal linkageSummoneyValue = money.multiply((BigDecimal) rateCell.getValue()).setScale(scale, RoundingMode.HALF_UP);
						linkageSummoneyCell.setValue(linkageSummoneyValue);
						cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
					}
				}
			}
		}
		// Needs the row entry created by dealCellUpdateValue; "summoney" stores the signed amount.
		if (changeDataMap != null) {
			Map<String, BigDecimal> fieldMap = changeDataMap.get(row);
			if (selectCell.getValue() == null) {
				fieldMap.put(entitySign, null);
			} else {
				fieldMap.put(entitySign, (BigDecimal) selectCell.getValue());
			}
			fieldMap.put("summoney", money);
		}
	}

	/**
	 * The number of decimal places for converted amounts comes from CurrencyScaleHandler, using
	 * the model, the scenario number, the currency and the row's account number. When no currency
	 * is given, as for the base columns, the currency of an entity member is used. For processes
	 * that OrgRelaProcessMembPool reports as relation processes this is the adjustment's belonging
	 * org; otherwise it is the member in the row's Entity column.
	 */
	private static int getNewCurrencyScale(AdjustModel adjustmodel, Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex, String cvtCurrencyNumber) {
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(MemberReader.findModelNumberById(adjustmodel.getModelId()), adjustmodel.getScenarioId());
		String accNum = (String) effectiveSheet.getCell(rowIndex, indexmap.get("Account")).getUserObject("membnumber");
		if (cvtCurrencyNumber == null) {
			IDNumberTreeNode orgNode;
			if (OrgRelaProcessMembPool.isRelaProcess(adjustmodel.getProcess())) {
				orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(adjustmodel.getModelId()), adjustmodel.getBelongOrg());
			} else {
				String orgNum = (String) effectiveSheet.getCell(rowIndex, indexmap.get("Entity")).getUserObject("membnumber");
				orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(adjustmodel.getModelId()), orgNum);
			}
			cvtCurrencyNumber = orgNode.getCurrency();
		}
		return CurrencyScaleHandler.getNewCurrencyScale(adjustmodel.getModelId(), sceneNode.getNumber(), cvtCurrencyNumber, accNum);
	}

	/**
	 * 填汇率，联动计算转换前借方、转换前贷方、转换后借贷和金额列
	 */
	public static void updateByRate(AdjustModel adjustmodel, Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex, List<Map<String, Object>> cellValues, BigDecimal rate, String cvtCurrencyNumber) {
		Cell beforeDebitCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforedebit"));
		Cell beforeCreditCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforecredit"));
		Cell beforeSummoneyCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforesummoney"));
		Cell debitCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit" : getColumnKey("debit", cvtCurrencyNumber)));
		Cell creditCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit" : getColumnKey("credit", cvtCurrencyNumber)));
		Cell summoneyCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney" : getColumnKey("summoney", cvtCurrencyNumber)));

		if (rate == null) {// 汇率为空
			debitCol.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit" : getColumnKey("debit", cvtCurrencyNumber)), null));
			creditCol.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit" : getColumnKey("credit", cvtCurrencyNumber)), null));
			summoneyCol.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney" : getColumnKey("summoney", cvtCurrencyNumber)), null));
		} else {
			//转换后金额小数点位数，转换前金额*汇率
			Integer scale = getNewCurrencyScale(adjustmodel, indexmap, effectiveSheet, rowIndex, cvtCurrencyNumber);
			// Example: cvtbeforedebit 100 at rate 6.5 with scale 2 gives debit 650.00 and an empty
			// credit. With cvtbeforedebit empty and debit 650, cvtbeforedebit becomes 100.00.
			if (beforeDebitCol.getValue() != null) {
				BigDecimal value = ((BigDecimal) beforeDebitCol.getValue()).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
				debitCol.setValue(value);
				creditCol.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit" : getColumnKey("debit", cvtCurrencyNumber)), value));
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit" : getColumnKey("credit", cvtCurrencyNumber)), null));
			} else if (debitCol.getValue() != null) {
				BigDecimal value = ((BigDecimal) debitCol.getValue()).divide(rate, scale, RoundingMode.HALF_UP);
				beforeDebitCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforedebit"), value));
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforecredit"), null));
			}
			// Runs after the debit step, so a filled pre-conversion credit takes over: it fills
			// credit and clears debit on the sheet.
			if (beforeCreditCol.getValue() != null) {
				BigDecimal value = ((BigDecimal) beforeCreditCol.getValue()).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
				creditCol.setValue(value);
				debitCol.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit" : getColumnKey("credit", cvtCurrencyNumber)), value));
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit" : getColumnKey("debit", cvtCurrencyNumber)), null));
			} else if (creditCol.getValue() != null) {
				BigDecimal value = ((BigDecimal) creditCol.getValue()).divide(rate, scale, RoundingMode.HALF_UP);
				beforeCreditCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforecredit"), value));
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforedebit"), null));
			}
			if (beforeSummoneyCol.getValue() != null) {
				BigDecimal value = ((BigDecimal) beforeSummoneyCol.getValue()).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
				summoneyCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney" : getColumnKey("summoney", cvtCurrencyNumber)), value));
			} else if (summoneyCol.getValue() != null) {
				BigDecimal value = ((BigDecimal) summoneyCol.getValue()).divide(rate, scale, RoundingMode.HALF_UP);
				beforeSummoneyCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforesummoney"), value));
			}
		}
	}

	/**
	 * Builds a per-currency key, for example ("debit", "USD") gives "debit_USD".
	 */
	public static String getColumnKey(String columnName, String cvtCurrencyNumber) {
		return columnName + "_" + cvtCurrencyNumber;
	}

	/*
	 *  获取dimMemComb
	 */
	public static List<IDimMember> getDimMemCombKey(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex, long modelId) {
		List<IDimMember> key = new ArrayList<>(10);
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String dimNumber = entry.getKey();
			Integer colIndex = entry.getValue();
			if (!AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate") && !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit") && !dimNumber.startsWith("summoney")) {
				if (!(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId)) && dimNumber.equals("ChangeType")) && !dimNumber.equals("bcm_mergenode")) {
					Cell cell = effectiveSheet.getCell(rowIndex, colIndex);
					if (cell.getUserObject("membid") != null) {
						IDimMember member = getMember(cell, dimNumber, modelId);
						//合并角色 相同合并关系
						if ("Entity".equals(dimNumber)) {
							if (indexmap.containsKey("bcm_mergenode")) {
								key.add(getMember(effectiveSheet.getCell(rowIndex, indexmap.get("bcm_mergenode")), "bcm_mergenode", modelId));
							}
						}
						key.add(member);
					}
				}
			}
		}
		return key;
	}

	/**
	 * 获取成员并进行空值校验
	 */
	public static IDimMember getMember(Cell cell, String dimNumber, long modelId) {
		// String.valueOf turns a missing name or number into "null", hence the "null" checks. When
		// either is missing or empty, both are read from the dimension's entity (chosen from
		// dimNumber through DimEntityNumEnum), filtered by model and id, and cached back on the
		// cell. The membid user object must hold a number.
		String name = String.valueOf(cell.getUserObject("membname"));
		String number = String.valueOf(cell.getUserObject("membnumber"));
		long id = Long.parseLong(String.valueOf(cell.getUserObject("membid")));
		if ("null".equals(name) || "null".equals(number) || StringUtils.isEmpty(name) || StringUtils.isEmpty(number)) {
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and("id", "=", id);
			DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number,name", qFilter.toArray());
			name = obj.getString("name");
			number = obj.getString("number");
			cell.setUserObject("membname", name);
			cell.setUserObject("membnumber", number);
		}
		// The returned member carries only name, number, id and a dimension holding dimNumber.
		IDimension dim = new Dimension(null, dimNumber, null);
		IDimMember memb = new DimMember(name, number, null, dim);
		memb.setId(id);
		return memb;
	}

	/*
	 * 将成员组合，值，以及分组字段添加到bcValueMap缓存中
	 */
	public static void addValue2Map(Map<String, LinkedHashMap<String, LinkedHashMap<List<IDimMember>, List<BigDecimal>>>> bcValueMap, List<IDimMember> memComb, BigDecimal value, String key, String currencyNumber) {
		//根据key进行分组
		if (value != null && BigDecimal.ZERO.compareTo(value) != 0) {
			// Groups values as currency, then key, then member combination, then a list. A
			// repeated combination appends to its list rather than replacing it. Null and zero
			// values are dropped; compareTo makes 0.00 count as zero too.
			LinkedHashMap<String, LinkedHashMap<List<IDimMember>, List<BigDecimal>>> dimMemberMap = bcValueMap.computeIfAbsent(currencyNumber, k -> new LinkedHashMap<>(16));
			LinkedHashMap<List<IDimMember>, List<BigDecimal>> memberValueMap = dimMemberMap.computeIfAbsent(key, k -> new LinkedHashMap<>(16));
			List<BigDecimal> valueList = memberValueMap.computeIfAbsent(memComb, k -> new ArrayList<>(10));
			valueList.add(value);
		}
	}

	/**
	 * Same grouping without the currency level.
	 */
	public static void addValue2Map4SingleCurrency(Map<String, LinkedHashMap<List<IDimMember>, List<BigDecimal>>> bcValueMap4SingleCurrency, List<IDimMember> memComb, BigDecimal value, String key) {
		if (value != null && BigDecimal.ZERO.compareTo(value) != 0) {
			LinkedHashMap<List<IDimMember>, List<BigDecimal>> memberValueMap = bcValueMap4SingleCurrency.computeIfAbsent(key, k -> new LinkedHashMap<>(16));
			List<BigDecimal> valueList = memberValueMap.computeIfAbsent(memComb, k -> new ArrayList<>(10));
			valueList.add(value);
		}
	}

	/**
	 * True for any key starting with debit, credit, rate or summoney, including the base keys
	 * without a currency suffix. False for null, empty, pre-conversion and all other keys.
	 */
	public static boolean isMultiCurrencyCol(String entitySign) {
		if (StringUtils.isEmpty(entitySign)) {
			return false;
		}
		if (!(entitySign.startsWith("debit") || entitySign.startsWith("credit") || entitySign.startsWith("rate") || entitySign.startsWith("summoney"))) {
			return false;
		}
		return true;
	}

	/**
	 * Fills row2Rate with a rate-type number for each effective row. When the model uses per-entry
	 * rates, each row's account is looked up, with the model id read from the page cache key
	 * KEY_MODEL_ID. Rows without an account member are skipped, rows whose account query returns
	 * nothing get no entry, and an empty entryrate means ClosingRate. Otherwise every row gets the
	 * model's default conversion rate.
	 */
	public static void getRow2RateMap(Sheet sheet, Map<String, Integer> indexmap, List<Integer> effectiveRows, Map<Integer, String> row2Rate, long modelId, IPageCache pageCache) {
		boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(modelId);
		if (isEntryExchangeRate) {
			int accountIndex = indexmap.get("Account");
			for (int rowIndex : effectiveRows) {
				if (sheet.getCell(rowIndex, accountIndex).getUserObject("membid") == null) {
					continue;
				}
				String accountId = sheet.getCell(rowIndex, accountIndex).getUserObject("membid").toString();
				DynamicObject account = queryAccountByNumber("bcm_accountmembertree", Long.parseLong(pageCache.get("KEY_MODEL_ID")), accountId);
				if (account != null) {
					if (account.get("entryrate") == null || "".equals(account.get("entryrate"))) {
						row2Rate.put(rowIndex, "ClosingRate");
						continue;
					}
					String rate = (String) account.get("entryrate");
					getRateNumberByEnumValue(rowIndex, rate, row2Rate);
				}
			}
		} else {
			String rateNumber = AdjustmentServiceHelper.getDefaultCvtRate(modelId);
			for (Integer effectiveRow : effectiveRows) {
				row2Rate.put(effectiveRow, rateNumber);
			}
		}
	}

	public static void getRateNumberByEnumValue(int rowIndex, String rate, Map<Integer, String> row2Rate) {
		// Maps the account's entryrate code: "1", "2" and "3" give ClosingRate, AverageRate and
		// UserdefinedRate, and any other non-null string stores "1". A switch on a null String
		// throws NullPointerException, so rate must not be null.
		switch (rate) {
			case "1":
				row2Rate.put(rowIndex, "ClosingRate");
				break;
			case "2":
				row2Rate.put(rowIndex, "AverageRate");
				break;
			case "3":
				row2Rate.put(rowIndex, "UserdefinedRate");
				break;
			// 空字符串、非枚举值 会跳转到默认值
			default:
				row2Rate.put(rowIndex, "1");
		}
	}

	public static DynamicObject queryAccountByNumber(String entityName, Object modelId, String accountId) {
		// Filters by model and account id, not by number, and selects only the entryrate field.
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("id", "=", LongUtil.toLong(accountId));
		return QueryServiceHelper.queryOne(entityName, "entryrate", qf.toArray());
	}

	/**
	 * 获取（年，期间，场景）
	 */
	public static Map<String, Pair<Long, String>> getYearAndScenAndPeriod(AdjustModel adjustModel) {
		// Keeps one entry each for the year, scenario and period dimensions among the adjustment's
		// common dimensions. A repeated dimension is overwritten by the later entry, and an absent
		// one has no key.
		String dimNum = null;
		Map<String, Pair<Long, String>> yearAndSenAndPeriod = new HashMap<>(16);
		for (DimAndMemberPareEntry e : adjustModel.getCommDimensionEntries()) {
			dimNum = e.getDimension().getNumber();
			if (dimNum == null) {
				continue;
			}
			Pair<Long, String> pair = Pair.onePair(e.getMember().getId(), e.getMember().getNumber());
			// 查找年
			if (PresetConstant.FY_DIM.equals(dimNum)) {
				yearAndSenAndPeriod.put(PresetConstant.FY_DIM, pair);
			}
			// 查找场景
			else if (PresetConstant.SCENE_DIM.equals(dimNum)) {
				yearAndSenAndPeriod.put(PresetConstant.SCENE_DIM, pair);
			}
			// 查找期间
			else if (PresetConstant.PERIOD_DIM.equals(dimNum)) {
				yearAndSenAndPeriod.put(PresetConstant.PERIOD_DIM, pair);
			}
		}
		return yearAndSenAndPeriod;
	}

	/**
	 * Processes whose F7 selectors also lock the currency field.
	 */
	private static final List<String> processList = Lists.newArrayList("ERAdj", "ADJ", "CADJ", "CCADJ", "EJE", "EICA", "EIT", "EOE", "ECF",
			"EOther", "DADJ","DEJE");

	public static List<String> getLockedF7(String process) {
		// Every process locks scenario, year, period and process; processes in processList also
		// lock currency.
		boolean isLockCurrency = processList.contains(process);
		if (isLockCurrency) {
			return Arrays.asList("scenario", "year", "period", "process", "currency");
		}
		return Arrays.asList("scenario", "year", "period", "process");
	}

}
