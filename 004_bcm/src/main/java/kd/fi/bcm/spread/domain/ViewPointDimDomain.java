/*
 * Viewpoint dimension area that adds nothing to Domain beyond its serialVersionUID.
 */
package kd.fi.bcm.spread.domain;

/**
 * description: 视点维
 * 
 */

public class ViewPointDimDomain extends Domain {
	private static final long serialVersionUID = 1L;

}
