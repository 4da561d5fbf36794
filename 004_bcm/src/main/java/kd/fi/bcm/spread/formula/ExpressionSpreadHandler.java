/*
 * Moves references one cell in a fixed direction each time a node is handled. ReferenceExpr fields
 * are changed directly, and an AreaExpr has both its start and its end moved, so the area keeps
 * its size.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

public class ExpressionSpreadHandler implements IExpressionHandler {

	/**
	 * 公式向上延伸
	 */
	public static final int UP = 0;
	/**
	 * 公式向下延伸
	 */
	public static final int DOWN = 1;

	/**
	 * 公式向左延伸
	 */
	public static final int LEFT = 2;

	/**
	 * 公式向右延伸
	 */
	public static final int RIGHT = 3;

	private final int direction;

	public ExpressionSpreadHandler(int direction) {
		this.direction = direction;
	}

	/**
	 * Other node kinds, and any direction outside 0 to 3, are left unchanged. References inside 3D
	 * wrappers are still shifted because walk descends into them. For example, DOWN applied to an
	 * area spanning rows 2 to 4 gives rows 3 to 5.
	 */
	@Override
	public void handle(Expression expr) {
		if (expr instanceof ReferenceExpr) {
			switch (direction) {
			case UP:
				((ReferenceExpr) expr).row--;
				break;
			case DOWN:
				((ReferenceExpr) expr).row++;
				break;
			case LEFT:
				((ReferenceExpr) expr).col--;
				break;
			case RIGHT:
				((ReferenceExpr) expr).col++;
				break;
			
			default:
				break;
			}

		} else if (expr instanceof AreaExpr) {
			switch (direction) {
			case UP:
				((AreaExpr) expr).setStart_row(((AreaExpr) expr).getStart_row() - 1);
				((AreaExpr) expr).setEnd_row(((AreaExpr) expr).getEnd_row() - 1);
				break;
			case DOWN:
				((AreaExpr) expr).setStart_row(((AreaExpr) expr).getStart_row() + 1);
				((AreaExpr) expr).setEnd_row(((AreaExpr) expr).getEnd_row() + 1);
				break;
			case LEFT:
				((AreaExpr) expr).setStart_col(((AreaExpr) expr).getStart_col() - 1);
				((AreaExpr) expr).setEnd_col(((AreaExpr) expr).getEnd_col() - 1);
				break;
			case RIGHT:
				((AreaExpr) expr).setStart_col(((AreaExpr) expr).getStart_col() + 1);
				((AreaExpr) expr).setEnd_col(((AreaExpr) expr).getEnd_col() + 1);
				break;
			
			default:
				break;
			}
		}

	}

}
