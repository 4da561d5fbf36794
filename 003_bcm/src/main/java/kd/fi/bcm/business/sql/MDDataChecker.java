/*
 * Holds a default member per dimension, filled through a builder callback, and supplies it when a
 * member is empty. getOrDefault returns the given member if it is non-empty, otherwise the stored
 * default, or null if none is stored.
 */
package kd.fi.bcm.business.sql;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;

public class MDDataChecker {

	private final Map<String, String> commonInfoMap = new HashMap<>(8);
	
	/**
	 * Each call adds to the same map, so a later build overwrites a dimension's earlier default.
	 */
	public void build(IBuilderCommonInfo builder) {
		Objects.requireNonNull(builder);
		builder.build(commonInfoMap);
	}
	
	public String getOrDefault(String dim, String member) {
		return StringUtils.isNotEmpty(member) ? member : getMembByDim(dim);
	}
	
	private String getMembByDim(String dim) {
		return commonInfoMap.get(dim);
	}
	
	interface IBuilderCommonInfo {
		void build(Map<String, String> infoMap);
	}
	
}
