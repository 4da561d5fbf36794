/*
 * Cell reference formula keyed by its UUID; its map fillBack does nothing, so that path leaves the
 * value untouched, and it carries the referenced cell's dimension-to-member map.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

/**
 * 任务单元格引用公式
 *
 */
public class RefFormula extends Formula {

	/**
	 * 引用单元格的维度值Map
	 */
	private Map<String,String> dim2MemMap;

	public RefFormula() {
	}

	public Map<String,String> getDim2MemMap() {
		return dim2MemMap;
	}

	public void setDim2MemMap(Map<String, String> dim2MemMap) {
		this.dim2MemMap = dim2MemMap;
	}

	@Override
	public void fillBack(Map<String, Object> result) {
		
	}

	@Override
	public String getKey() {
		return getUUID();
	}

	@Override
	public String getName() {
		return "REF";
	}
}
