/*
 * Base for every dimension area: an ordered, JSON-serialized list of dimensions, plus a lazily
 * built flat list of all their members. Adding or removing a dimension does not invalidate that
 * member list; only clear and resetCachedMemberList drop it, and it is also rebuilt while it is
 * empty.
 */
package kd.fi.bcm.spread.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class Domain implements IDomain, Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private List<IDimension> dimensions = new ArrayList<IDimension>();

	/**
	 * Members of each dimension in dimension order; rebuilt by getAllMembers when null or empty.
	 */
	@JsonIgnore
	private transient List<IDimMember> cachedMemberList;

	@Override
	public void addDimension(IDimension dim) {
		dimensions.add(dim);
	}

	@Override
	public boolean removeDimension(IDimension dim) {
		return dimensions.remove(dim);
	}

	@Override
	public void clear() {
		dimensions.clear();
		cachedMemberList = null;
	}

	@Override
	@JsonIgnore
	public Iterator<IDimension> getDimIterator() {
		return dimensions.iterator();
	}

	@Override
	public boolean isEmpty() {
		return dimensions.isEmpty();
	}

	@JsonIgnore
	public int getDimSize() {
		return dimensions.size();
	}

	@Override
	public IDimension getDimension(IDimension dim) {
		IDimension tmp;
		Iterator<IDimension> it = getDimIterator();
		while (it.hasNext()) {
			tmp = it.next();
			// Returns the stored instance that equals the argument, which may differ from the
			// argument object; null when none matches.
			if (tmp.equals(dim)) {
				return tmp;
			}
		}
		return null;
	}

	public boolean containsDimension(IDimension dim) {
		return getDimensions().contains(dim);
	}

	@Override
	public IDimension getDimension(int index) {
		return dimensions.get(index);
	}

	public List<IDimension> getDimensions() {
		// Returns the live list; changes made through it do not reset the member cache.
		return dimensions;
	}

	@JsonIgnore
	public List<IDimMember> getAllMembers() {
		// An area without members rebuilds on every call. Members added to a dimension after the
		// first build stay hidden until resetCachedMemberList or clear.
		if (cachedMemberList == null || cachedMemberList.size() == 0) {
			cachedMemberList = new ArrayList<IDimMember>();
			for (IDimension dim : dimensions) {
				cachedMemberList.addAll(dim.getMembers());
			}
		}
		return cachedMemberList;
	}

	public void resetCachedMemberList() {
		cachedMemberList = null;
	}
}
