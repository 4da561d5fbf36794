/*
 * Validates a value typed into a debit or credit column of an adjustment sheet. Columns are
 * identified by the "entitysign" marker in their header cell (row 0). For a checked column it
 * clears the other side of the same row when both sides hold a value or formula. It then checks
 * the number against AdjustOffsetHelper's precision and scale, reporting problems through the
 * catcher and blanking the cell through the handler.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 调整分录辅助工具类
 *
 */
public class AdjustPaperTemplateHelper {

	/**
	 * Returns false for columns without a header sign, for columns outside the debit or credit
	 * pair, and for values that cannot be parsed. Returns true for an empty cell or a parsed
	 * number, even one just blanked for exceeding the limits.
	 */
	public static boolean checkInputValueValid(Cell selectCell, Map<String, Integer> indexmap, Sheet sheet,
			String spreadKey, AdjustSheetHandler handler,
			AdjustErrorCatcher catcher) {
		// 选中区域
		int row = selectCell.getRow();
		int col = selectCell.getCol();

		// 获取列头单元格
		Cell colCell = sheet.getCell(0, col);
		if(colCell.getUserObject("entitysign")==null){
		    return false;
        }
		if (selectCell.getValue() == null) {
			return true;
		}

		String entitySign = colCell.getUserObject("entitysign").toString();
		// 币别编码
		String curNumber = null;

		if (!StringUtils.isEmpty(entitySign) && AdjustOffsetHelper.isMultiCurrencyCol(entitySign)) {
			// Example: sign "debit_USD" in a column AdjustOffsetHelper treats as multi-currency
			// gives curNumber "USD", so debit becomes "debit_USD" and credit becomes "credit_USD".
			String[] split = entitySign.split("_");
			if (split != null && split.length > 1) {
				curNumber = split[1];
			}

		}
		String debit = StringUtils.isEmpty(curNumber) ? "debit" : ("debit" + "_" + curNumber);
		String credit = StringUtils.isEmpty(curNumber) ? "credit" : ("credit" + "_" + curNumber);

		if (!entitySign.startsWith(debit) && !entitySign.startsWith(credit)) {
			// 只校验指定的列
			return false;
		}
		Cell cell0 = sheet.getCell(0, col);

		if (cell0.getUserObject("entitysign") != null) {
			// 借贷两边都有值或公式时，清空另一边的值和公式
			Cell creditCell = sheet.getCell(row, indexmap.get(credit));

			Cell debitCell = sheet.getCell(row, indexmap.get(debit));

			if (vildValueAndFormula(debitCell) && vildValueAndFormula(creditCell)) {
				// 获取另一个单元格
				if (col == indexmap.get(debit) || col == indexmap.get(credit)) {

					// The side just edited keeps its content, and the opposite column of the row
					// is emptied.
					int tempCol = col == indexmap.get(debit) ? indexmap.get(credit) : indexmap.get(debit);

					handler.setCellValue(row, tempCol, null);
					handler.setFormula(row, tempCol, null);

				}
			}

			// 检查数据精度
			try {
				BigDecimal money = InvestUtils.convertToBigDecimal(selectCell.getValue());
				if (money != null && (money.precision() > AdjustOffsetHelper.MONEY_PRECISION
						|| money.scale() > AdjustOffsetHelper.MONEY_SCALE)) {
					// The message is recorded against the header cell's row, not the edited row.
					catcher.collectMsg(cell0.getRow(), String.format(ResManager.loadKDString("位数限制为（%1$s,%2$s）,输入的数值不满足该格式，请重新输入。",
							"AdjustOffsetHelper_0", "fi-bcm-formplugin", new Object[0]),
							AdjustOffsetHelper.MONEY_PRECISION, AdjustOffsetHelper.MONEY_SCALE));
					handler.setCellValue(row, col, null);

				}
				return true;
			} catch (Exception ext) {
				catcher.collectMsg(cell0.getRow(),
						ResManager.loadKDString("请填入合法的数值。", "AdjustOffsetHelper_1", "fi-bcm-formplugin", new Object[0]));
				handler.setCellValue(row, col, null);
			}
		}
		return false;
	}

	/**
	 * 判断有值或者公式 都可以
	 */
	public static boolean vildValueAndFormula(Cell cell) {
		return cell.hasFormula() || cell.getValue() != null;
	}
}
