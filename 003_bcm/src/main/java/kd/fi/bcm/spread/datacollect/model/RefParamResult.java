/*
 * Holds the three lookups built for a batch of collection formulas; each setter merges into what
 * is already held, so repeated calls add up the results of several formula groups.
 */
package kd.fi.bcm.spread.datacollect.model;

import com.google.common.collect.HashMultimap;

import java.util.Map;
import java.util.Set;

/**
 * description: RefParamResult 参数转换类<br>
 */
public class RefParamResult {

	/**
	 * Leaves every field null, so getters return null until a setter or the other constructor
	 * fills them.
	 */
	public RefParamResult() {
	}

	/**
	 * refParam: 维度指向集合 
	 */
	private Map<String, Set<String>> refParam;

	/**
	 * glMem2BcmMems: 科目指向bcm报表维度
	 */
	private HashMultimap<String, String> glMem2BcmMems;

	/**
	 * glDimBcmMem2GlMems: 科目维指向科目
	 */
	private HashMultimap<String, String> glDimBcmMem2GlMems;

	public RefParamResult(Map<String, Set<String>> refParam, HashMultimap<String, String> glMem2BcmMems, HashMultimap<String, String> glDimBcmMem2GlMems) {
		this.refParam = refParam;
		this.glMem2BcmMems = glMem2BcmMems;
		this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
	}

	public Map<String, Set<String>> getRefParam() {
		return refParam;
	}

	public void setRefParam(Map<String, Set<String>> refParam) {
		// The first call keeps the passed map itself; later calls copy its entries in, and for a
		// key already present Map.putAll replaces the whole set rather than uniting the two.
		if (this.refParam != null) {
			this.refParam.putAll(refParam);
		} else {
			this.refParam = refParam;
		}
	}

	public HashMultimap<String, String> getGlMem2BcmMems() {
		return glMem2BcmMems;
	}

	public void setGlMem2BcmMems(HashMultimap<String, String> glMem2BcmMems) {
		// Multimap putAll adds every pair, so mappings from several calls are united, and a pair
		// already present is kept once.
		if (this.glMem2BcmMems != null) {
			this.glMem2BcmMems.putAll(glMem2BcmMems);
		} else {
			this.glMem2BcmMems = glMem2BcmMems;
		}
	}

	public HashMultimap<String, String> getGlDimBcmMem2GlMems() {
		return glDimBcmMem2GlMems;
	}

	public void setGlDimBcmMem2GlMems(HashMultimap<String, String> glDimBcmMem2GlMems) {
		if (this.glDimBcmMem2GlMems != null) {
			this.glDimBcmMem2GlMems.putAll(glDimBcmMem2GlMems);
		} else {
			this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
		}
	}

	public static RefParamResult success(Map<String, Set<String>> refParam, HashMultimap<String, String> glMem2BcmMems, HashMultimap<String, String> glDimBcmMem2GlMems) {
		return new RefParamResult(refParam, glMem2BcmMems, glDimBcmMem2GlMems);
	}

}
