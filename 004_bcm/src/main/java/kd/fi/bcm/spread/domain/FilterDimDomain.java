/*
 * Filter dimension area that adds nothing to Domain beyond its serialVersionUID.
 */
package kd.fi.bcm.spread.domain;

/**
 * description: 行列过滤维
 *
 */

public class FilterDimDomain extends Domain {
	private static final long serialVersionUID = 1L;
}
