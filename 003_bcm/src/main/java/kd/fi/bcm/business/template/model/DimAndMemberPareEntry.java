/*
 * Base entry that holds a Dimension and a Member under the keys dimension and member; equality is
 * reference identity, not value comparison.
 */
package kd.fi.bcm.business.template.model;

/**
 * 维度和成员的关系实体 父类
 *
 */
public class DimAndMemberPareEntry extends DynaEntryObject {
	private static final long serialVersionUID = 1L;

	public void setDimension(Dimension dim) {
		put("dimension",dim);
	}
	
	public Dimension getDimension() {
		return (Dimension)get("dimension");
	}
	
	public void setMember(Member member) {
		put("member", member);
	}
	
	public Member getMember() {
		return (Member)get("member");
	}

	@Override
	public boolean equals(Object o) {
		return o == this;
	}
	
}
