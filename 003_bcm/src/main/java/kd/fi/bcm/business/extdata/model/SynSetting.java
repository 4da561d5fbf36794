/*
 * Keeps a list of members and renders it as text. Equality and hashing compare that text after
 * sorting the members by number, so two settings holding the same members in any order are equal.
 */
package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.util.ISupportGZip;

public class SynSetting implements Serializable, ISupportGZip {

	private static final long serialVersionUID = 1L;

	private List<Member> memberList;

	public SynSetting() {
		super();
		this.memberList = new ArrayList<>(16);
	}

	public void addMember(Member memberVo) {
		this.memberList.add(memberVo);
	}

	public void clear() {
		// Replaces the list instead of emptying it, so a list handed out earlier by getMemberList
		// keeps its members.
		this.memberList = new ArrayList<>(16);
	}

	public List<Member> getMemberList() {
		return memberList;
	}

	public void setMemberList(List<Member> memberList) {
		this.memberList = memberList;
	}

	/**
	 * Writes each member as dimension name, @, member name, joined by semicolons, then drops the
	 * trailing semicolon; an empty list gives an empty string.
	 */
	public String getShowText() {
		StringBuilder builder = new StringBuilder();
		if (memberList.size() > 0) {
			for (Member member : memberList) {
				builder.append(member.getDimension().getName()).append("@").append(member.getName()).append(";");
			}
			builder.deleteCharAt(builder.lastIndexOf(";"));
		}
		return builder.toString();
	}

	public Member getMemberByDimNumber(String number) {
		for (Member member : this.memberList) {
			// The dimension number is compared ignoring case; the first match is returned, or null
			// if none matches.
			if (member.getDimension().getNumber().equalsIgnoreCase(number)) {
				return member;
			}
		}
		return null;
	}

	/**
	 * Hash of the show text of the members sorted by member number, matching equals.
	 */
	@Override
	public int hashCode() {
		List<Member> sorted = new ArrayList<>(this.memberList);
		sorted.sort(Comparator.comparing(o -> o.getNumber()));
		SynSetting copy = new SynSetting();
		copy.setMemberList(sorted);
		return copy.getShowText().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null) {
			// Sorts both member lists in place by number, so calling equals reorders the members
			// of both settings.
			this.getMemberList().sort(Comparator.comparing(o -> o.getNumber()));
			((SynSetting) obj).getMemberList().sort(Comparator.comparing(o -> o.getNumber()));

			if (this.getShowText().equals(((SynSetting) obj).getShowText())) {
				return true;
			}
		}

		return false;
	}
}
