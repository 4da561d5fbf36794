/*
 * Carries a business-status query as a map so it can be turned into JSON and back. Scalar settings
 * such as the model number, merge flag, common dimensions, query types, template id and report id
 * live as map entries. Fixed dimensions, cross dimensions and cross member rows live in a
 * WithFixMemCrossModel field instead. Callers set the model and dimensions first, then read
 * members per dimension, iterate the member combinations, or build a key for one combination with
 * the key packer. The typed getters cast whatever is stored under their key, so values must be put
 * through the matching setters.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.collect.WithFixMemCrossModel;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class QueryStatusCommandInfo extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(QueryStatusCommandInfo.class);

	/**
	 * Built lazily by getKeyPacker unless set. The default joins the cross-dimension members in
	 * cross-dimension order with no separator, so cross dims [d3, d4] with members {d3=m3, d4=m4}
	 * give "m3m4"; a dimension missing from the map adds the text "null".
	 */
	private Function<Map<String, String>, String> keyPacker;

	public QueryStatusCommandInfo() {
	}

	/**
	 * Initialized before either constructor body runs, so it is never null. isExitFixMemCross and
	 * hasCrossDims both test whether its size is non-zero.
	 */
	private WithFixMemCrossModel crossMembModel = new WithFixMemCrossModel();

	public boolean isExitFixMemCross() {
		return this.crossMembModel.size() != 0;
	}

	public QueryStatusCommandInfo(String modelNumber) {
		put("modelNumber", modelNumber);
	}

	public Function<Map<String, String>, String> getKeyPacker() {
		if (this.keyPacker == null) {
			setKeyPacker(membs -> {
				StringBuilder sb = new StringBuilder();
				getCrossDimensions().forEach(dim -> sb.append(membs.get(dim)));
				return sb.toString();
			});
		}
		return this.keyPacker;
	}

	public void setKeyPacker(Function<Map<String, String>, String> keyPacker) {
		this.keyPacker = keyPacker;
	}

	public String getModelNumber() {
		return (String) get("modelNumber");
	}

	public void setModelNumber(String modelNumber) {
		put("modelNumber", modelNumber);
	}

	public boolean isBizGroupInMerge() {
		// An absent entry reads as false.
		return get("isBizGroupInMerge", Boolean.valueOf(false)).booleanValue();
	}

	public void setBizGroupInMerge(boolean isMerge) {
		put("isBizGroupInMerge", Boolean.valueOf(isMerge));
	}

	public void addCommonDims(String dim, Long mid, String membNumber) {
		// Creates the common-dimension map on first use. Each entry is [member id, member number],
		// and a repeated dimension replaces the earlier pair.
		Map<String, Object[]> commonDims = (Map<String, Object[]>) computeIfAbsent("commonDims", k -> new HashMap(16));

		commonDims.put(dim, new Object[] { mid, membNumber });
	}

	public Map<String, Object[]> getCommonDims() {
		return (Map<String, Object[]>) get("commonDims");
	}

	public void iterateCrossDims(Consumer<Map<String, String>> consumer) {
		// When the model's size is zero, the consumer gets exactly one map: the fixed dimensions
		// plus every common dimension not already fixed, using the member number (element 1). A
		// fixed member therefore wins over a common one for the same dimension.
		if (!hasCrossDims()) {
			Map<String, String> map = new HashMap<>(this.crossMembModel.getFixDims());
			if (getCommonDims() != null) {
				Map<String, Object[]> commonDims = getCommonDims();
				commonDims.forEach((k, v) -> {
					if (!map.containsKey(k)) {
						map.put(k, v[1].toString());
					}
				});
			}
			consumer.accept(map);
		} else {
			this.crossMembModel.iterateCrossDims(consumer);
		}
	}

	public Map<String, String> getCompCrossMembs(int index) {
		return this.crossMembModel.get(index);
	}

	public void addFixDimension(String dim, String member) {
		this.crossMembModel.addFixDimension(dim, member);
	}

	public Map<String, String> getFixDimension() {
		return this.crossMembModel.getFixDims();
	}

	public void setCrossDimensions(List<String> dimNums) {
		this.crossMembModel.setCrossDims(dimNums);
	}

	public List<String> getCrossDimensions() {
		return this.crossMembModel.getCrossDims();
	}

	public void addCrossMembers(List<String> cross) {
		this.crossMembModel.addCross(cross);
	}

	public void setBizStatusQueryTypes(List<Integer> types) {
		put("bizTypes", types);
	}

	public List<Integer> getBizStatusQueryTypes() {
		return (List<Integer>) get("bizTypes");
	}

	/**
	 * Unchecked cast: a type mismatch surfaces as a ClassCastException where the caller uses the
	 * result, not here.
	 */
	public <T> T get(String key) {
		return (T) super.get(key);
	}

	public <T> T get(String key, T defaultVal) {
		// Only a null value falls back to the default; a stored value of another type is still
		// cast.
		return (get(key) == null) ? defaultVal : get(key);
	}

	public void setTemplateId(long id) {
		put("templateId", Long.valueOf(id));
	}

	public long getTemplateId() {
		// Unlike getReportId there is no default: calling this before setTemplateId unboxes null
		// and throws a NullPointerException.
		return ((Long) get("templateId")).longValue();
	}

	public void setReportId(long id) {
		put("reportId", Long.valueOf(id));
	}

	public long getReportId() {
		Object reportId = get("reportId");
		// A missing report id reads as 0.
		if (reportId == null)
			return 0L;
		return ((Long) reportId).longValue();
	}

	public List<String> getDimMembers(String dim) {
		return this.crossMembModel.getDimMembers(dim);
	}

	public boolean hasCrossDims() {
		return (this.crossMembModel.size() != 0);
	}

	public String toJson() {
		// Serialization failures are logged and rethrown as a KDBizException carrying the
		// IOException message.
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	public static QueryStatusCommandInfo of(String json) {
		try {
			return JSONUtils.cast(json, QueryStatusCommandInfo.class);
		} catch (IOException e) {
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Each string conversion serializes the whole map to JSON and can throw a KDBizException.
	 */
	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Demonstrates a round trip. It builds a command with two fixed and four cross dimensions, two
	 * member rows and two common dimensions, then prints its JSON. It parses that JSON back and
	 * prints again, then prints each combination from iterateCrossDims.
	 */
	public static void main(String[] args) {
		QueryStatusCommandInfo comm = new QueryStatusCommandInfo("cube00001");
		comm.addFixDimension("dim1", "mem1");
		comm.addFixDimension("dim2", "mem2");
		comm.setCrossDimensions(Arrays.asList(new String[] { "d3", "d4", "d5", "d6" }));
		comm.addCrossMembers(Arrays.asList(new String[] { "m3", "m4", "m5", "m6" }));
		comm.addCrossMembers(Arrays.asList(new String[] { "m3-1", "m4-1", "m5-1", "m6-1" }));
		comm.setBizStatusQueryTypes(Arrays.asList(new Integer[] { Integer.valueOf(1), Integer.valueOf(2),
				Integer.valueOf(3) }));
		comm.addCommonDims("Entity", Long.valueOf(9999L), "BIZ0001");
		comm.addCommonDims("Account", Long.valueOf(77777L), "R0001");
		comm.setTemplateId(1212L);
		String json = comm.toJson();
		System.out.println(json);
		comm = of(json);
		System.out.println(comm.toJson());
		comm.iterateCrossDims(System.out::println);
	}
}
