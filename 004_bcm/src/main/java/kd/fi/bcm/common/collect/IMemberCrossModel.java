package kd.fi.bcm.common.collect;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A list of cross entries, each one a mapping from dimension to member.
 */
public interface IMemberCrossModel {
	
	/**
	 * 添加1条交叉模型
	 * @param cross 交叉模型
	 */
	void addCross(List<String> cross);
	
	/**
	 * 遍历交叉维度
	 * @param consumer
	 */
	void iterateCrossDims(Consumer<Map<String, String>> consumer);
	
	/**
	 * 获取指定顺序的交叉模型
	 * @param index
	 */
	Map<String, String> get(int index);
	
	/**
	 * 获取交叉模型条目数
	 * @return
	 */
	int size();

}
