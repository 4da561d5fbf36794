/*
 * Serializable holder for two ParamData lists. The setters store the caller's list references and
 * the getters return those same references, so edits on either side are shared and an unset list
 * stays null.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.io.Serializable;
import java.util.List;

public class DataSetData implements Serializable {

	private static final long serialVersionUID = 2172864310551343035L;
	/**
	 * 变量参数
	 */
	private List<ParamData> varParams;
	/**
	 * 维度参数
	 */
	private List<ParamData> dimParams;

	public List<ParamData> getVarParams() {
		return varParams;
	}
	public void setVarParams(List<ParamData> varParams) {
		this.varParams = varParams;
	}
	public List<ParamData> getDimParams() {
		return dimParams;
	}
	public void setDimParams(List<ParamData> dimParams) {
		this.dimParams = dimParams;
	}
}
