/*
 * Holds the dimension and member a template sub-entry refers to as map values, and compares
 * entries only by identity instead of by number and name.
 */
package kd.fi.bcm.business.disclosure.template;

/**
 * @apiNote
 * 披露模板维度与本模板之间关系抽象分录类,为子分录的基类
 */
public class DimAndMemberPareEntry extends DynaEntryObject {
	
	private static final long serialVersionUID = 1L;
	
	public void setDimension(Dimension dim) {
		put("dimension", dim);
	}

	public Dimension getDimension() {
		return (Dimension) get("dimension");
	}

	public void setMember(Member member) {
		put("member", member);
	}

	public Member getMember() {
		return (Member) get("member");
	}

	@Override
	public boolean equals(Object o) {
		return o==this;
	}
}
