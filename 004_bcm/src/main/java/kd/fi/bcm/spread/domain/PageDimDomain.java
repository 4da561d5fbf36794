/*
 * Page dimension area that adds nothing to Domain beyond its serialVersionUID.
 */
package kd.fi.bcm.spread.domain;

/**
 * description: 页維
 * 
 */

public class PageDimDomain extends Domain {
	private static final long serialVersionUID = 1L;

}
