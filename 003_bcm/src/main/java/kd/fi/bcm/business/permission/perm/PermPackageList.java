/*
 * Bundles a dimension's default permission with one package per explicit permission level; callers
 * fill the list through getList, since there is no setter for it.
 */
package kd.fi.bcm.business.permission.perm;

import com.google.common.collect.Lists;

import java.util.List;

import kd.fi.bcm.common.enums.PermEnum;

public class PermPackageList {

	private PermEnum defaultPerm;
	private List<PermPackage> list = Lists.newArrayListWithCapacity(2);

	public PermEnum getDefaultPerm() {
		return defaultPerm;
	}

	public void setDefaultPerm(PermEnum defaultPerm) {
		this.defaultPerm = defaultPerm;
	}

	public List<PermPackage> getList() {
		return list;
	}
}
