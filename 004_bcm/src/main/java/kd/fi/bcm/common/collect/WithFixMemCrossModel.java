/*
 * Extends the cross model with dimensions that are each held at one fixed member. Every map handed
 * out by get or iterateCrossDims gets these pairs added, and getDimMembers answers a fixed
 * dimension with a single-member list.
 */
package kd.fi.bcm.common.collect;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class WithFixMemCrossModel extends MemberCrossModel {

	Map<String,String> fixDims = new HashMap<>();
	
	public WithFixMemCrossModel(List<String> crossDims) {
		super(crossDims);
	}
	
	public WithFixMemCrossModel() {
		super();
	}
	
	public void addFixDimension(String dim,String member) {
		fixDims.put(dim,member);
	}
	
	public Map<String,String> getFixDims(){
		return new HashMap<>(fixDims);
	}

	@Override
	public void iterateCrossDims(Consumer<Map<String, String>> consumer) {
		super.iterateCrossDims(m->{
			// Added after the cross values, so a fixed dimension with the same name overrides the
			// cross member.
			m.putAll(fixDims);
			consumer.accept(m);
		});
	}

	@Override
	public Map<String, String> get(int index) {
		Map<String, String> map = super.get(index);
		map.putAll(fixDims);
		return map;
	}

	@Override
	public List<String> getDimMembers(String dim) {
		if (fixDims.containsKey(dim))
			return Collections.singletonList(fixDims.get(dim));
		return super.getDimMembers(dim);
	}
	
}
