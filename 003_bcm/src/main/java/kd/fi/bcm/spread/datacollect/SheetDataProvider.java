/*
 * Exposes a Sheet's cells as formula values keyed by A1-style addresses; a key counts as present
 * whenever it has that shape, and a null or missing cell value reads as 0.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.view.Sheet;

public class SheetDataProvider implements IExternalDataProvider {
	/**
	 * Uppercase letters followed by digits, e.g. "B3"; lowercase "b3" does not match.
	 */
	private static final Pattern p = Pattern.compile("[A-Z]+\\d+");
	private Sheet sheet;

	public SheetDataProvider(Sheet sheet) {
		this.sheet = sheet;
	}

	@Override
	public Object get(String key) {
		if (sheet == null) {
			return null;
		}
		if (isCorrectCellAxis(key)) {
			Point point = ExcelUtils.pos2Point(key);
			return sheet.getCell(point.y, point.x).getValue() == null ? 0
					: sheet.getCell(point.y, point.x).getValue();
		}
		return 0;
	}

	@Override
	public boolean containsKey(String key) {
		return isCorrectCellAxis(key);
	}

	public static boolean isCorrectCellAxis(String axis) {
		return p.matcher(axis).matches();
	}
}
