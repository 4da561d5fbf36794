/*
 * Pairs one permission level with the member ids that carry it; the setter keeps the caller's set
 * itself, so later changes to that set show here.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Set;

import kd.fi.bcm.common.enums.PermEnum;

public class PermPackage {
	PermEnum perm;
	Set<Long> permSet;

	public PermEnum getPerm() {
		return perm;
	}

	public void setPerm(PermEnum perm) {
		this.perm = perm;
	}

	public Set<Long> getPermSet() {
		return permSet;
	}

	public void setPermSet(Set<Long> permSet) {
		this.permSet = permSet;
	}

}
