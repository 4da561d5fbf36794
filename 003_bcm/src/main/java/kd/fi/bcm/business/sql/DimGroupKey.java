/*
 * Maps each dimension number in a list to its position, so a value can be found by dimension
 * instead of by index; an unknown number raises IllegalArgumentException with a localized message.
 */
package kd.fi.bcm.business.sql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class DimGroupKey {

	private Map<String, Integer> map;
	
	public DimGroupKey(List<String> dims) {
		// If a number appears twice, the later index wins: ["A","B","A"] maps A→2.
		map = new HashMap<>(dims.size());
		for (int index = 0; index< dims.size(); index ++) {
			map.put(dims.get(index), index);
		}
	}
	
	public int getIndex(String dimNumber) {
		Integer index = map.get(dimNumber);
		if (index == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("维度编码：%s异常", "DimGroupKey_0", "fi-bcm-business",new Object[0]), dimNumber));
		}
		return index;
	}
	
}
