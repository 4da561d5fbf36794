/*
 * Five display kinds, each carrying a fixed integer index from 1 to 5 in declaration order, read
 * back through getIndex.
 */
package kd.fi.bcm.common.enums.workpaper;

/**@desc 工作底稿单元格插入展开成员的类型
 * @className DimensionMemberDisplayTypeEnum
 */
public enum DimensionMemberDisplayTypeEnum {
	
	NUMBER(1), 
	NAME(2),
	SIMPLE(3), 
	NUMBERANDNAME(4),
	NUMBERANDSIMPLE(5);
	
	
	private int index;

	DimensionMemberDisplayTypeEnum(int idx) {
		this.index = idx;
	}

	public int getIndex() {
		return this.index;
	}
	
	
	
}
