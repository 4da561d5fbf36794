/*
 * Carries a node's number, level and creation date, all final and set once in the constructor;
 * getCreatedate returns the stored Date object itself.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Date;

public class MergeOrgNode {
	private final String number;
	private final int level;
	private final Date createdate;

	public MergeOrgNode(String number, int level, Date createdate) {
		this.number = number;
		this.level = level;
		this.createdate = createdate;
	}

	public String getNumber() {
		return number;
	}

	public int getLevel() {
		return level;
	}

	public Date getCreatedate() {
		return createdate;
	}
}
