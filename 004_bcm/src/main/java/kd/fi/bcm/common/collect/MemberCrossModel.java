/*
 * Records combinations of members across an ordered list of dimensions, keeping each distinct
 * member once per dimension. Each combination is stored as a list of positions into those member
 * lists. dimindex maps a position to its dimension name, and get and iterateCrossDims rebuild
 * dimension-to-member maps from the stored positions. Dimensions must be set, by the constructor
 * or setCrossDims, before addCross.
 */
package kd.fi.bcm.common.collect;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 维度和成员交叉模型，在维度值分配之后存储交叉维度的值
 *
 */
public class MemberCrossModel implements IMemberCrossModel {

	private List<List<String>> crossMems = new ArrayList<List<String>>();//每个维度下的交叉条目
	
	private List<List<Integer>> crossMembIdxs = new ArrayList<List<Integer>>();
	
	private BiMap<Integer, String> dimindex = HashBiMap.create();//交叉维度下标
	
	public MemberCrossModel(){};
	
	public MemberCrossModel(List<String> crossDims){
		initParam(crossDims);
	}
	
	private void initParam(List<String> crossDims){
		for(int i=0;i<crossDims.size();i++) {
			dimindex.put(i, crossDims.get(i));
			crossMems.add(new QuickSearchList<String>());
		}
	}
	
	public void setCrossDims(List<String> crossDims) {
		initParam(crossDims);
	}

	public List<String> getCrossDims() {
		return new ArrayList<String>(dimindex.values());
	}

	/**
	 * 添加1条交叉模型
	 * @param cross 交叉模型
	 */
	public void addCross(List<String> cross) {
		// Values are matched by position, so value i belongs to dimension i. With dimensions [A,
		// B], adding [x, y] stores [0, 0]; adding [x, z] then reuses x at 0 and appends z at 1,
		// giving [0, 1].
		List<Integer> idxs = new ArrayList<>(cross.size());
		for(int i=0;i<cross.size();i++) {
			String mem = cross.get(i);
			List<String> curmems = crossMems.get(i);
			int index = curmems.indexOf(mem);
			if(index==-1) {
				index=curmems.size();
				curmems.add(mem);
			}
			idxs.add(index);
		}
		crossMembIdxs.add(idxs);
	}

	/**
	 * 遍历每条交叉维度
	 * @param consumer
	 */
	public void iterateCrossDims(Consumer<Map<String,String>> consumer) {
		crossMembIdxs.forEach(midxs ->{
			Map<String,String> map = buildCrossMembByIndex(midxs);
			consumer.accept(map);
		});
	}
	
	/**
	 * 获取指定顺序的交叉模型
	 * @param index
	 */
	public Map<String,String> get(int index) {
		// Only the upper bound is checked here; a negative index reaches List.get, which throws
		// its own IndexOutOfBoundsException.
		if (index>=crossMembIdxs.size())
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+crossMembIdxs.size());
		return buildCrossMembByIndex(crossMembIdxs.get(index));
	}
	
	/**
	 * 获取交叉模型条目数
	 * @return
	 */
	public int size() {
		return crossMembIdxs.size();
	}
	
	/**
	 * 获取指定维度的交叉成员列表
	 * @param dim 维度
	 * @return 成员列表
	 */
	public List<String> getDimMembers(String dim){
		// The name is turned back into its position through the inverse BiMap; an unknown name
		// gives null, which fails when unboxed.
		return this.crossMems.get(dimindex.inverse().get(dim));
	}
	
	private Map<String,String> buildCrossMembByIndex(List<Integer> midxs){
		// A new map is built on each call, so callers may change it without touching the stored
		// entries.
		Map<String,String> map = new HashMap<>(midxs.size());
		for(int i=0;i<midxs.size();i++) {
			map.put(dimindex.get(i), crossMems.get(i).get(midxs.get(i)));
		}
		return map;
	}
	

}
