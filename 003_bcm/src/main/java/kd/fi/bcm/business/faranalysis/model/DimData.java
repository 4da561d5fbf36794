/*
 * Wraps one ParamData list; unlike its sibling holders it does not implement Serializable.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.util.List;

/**
 * 维度
 */
public class DimData {

	private List<ParamData> dimList;

	public List<ParamData> getDimList() {
		return dimList;
	}

	public void setDimList(List<ParamData> dimList) {
		this.dimList = dimList;
	}
}
