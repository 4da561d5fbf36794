/*
 * Plain ArrayList of ParamItem values that adds no behaviour of its own.
 */
package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;

public class ParamList extends ArrayList<ParamItem> {

	private static final long serialVersionUID = 1L;

}
