/*
 * Serializable holder for two ParamData lists whose getters return the stored references directly;
 * ConfigData keeps an instance of it as its query configuration.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.io.Serializable;
import java.util.List;

public class QueryData implements Serializable {
	private static final long serialVersionUID = 3745431232269622221L;
	private List<ParamData> dimList;
	private List<ParamData> varList;

	public List<ParamData> getDimList() {
		return dimList;
	}

	public void setDimList(List<ParamData> dimList) {
		this.dimList = dimList;
	}

	public List<ParamData> getVarList() {
		return varList;
	}

	public void setVarList(List<ParamData> varList) {
		this.varList = varList;
	}
}
