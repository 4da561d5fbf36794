/*
 * Lists the six comparison operators a check formula can use, each with its symbol text and a code
 * from 1 to 6; lookups go either by code or by symbol.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 
 * 财务云-BCM 
 * BCM核对公式比较标识枚举类
 */
public enum CHKTypeEnum {

	EQUAL("=", 1),
	LARGE_THAN(">", 2),
	LARGE_EQUALS(">=", 3),
	LESS_THAN("<", 4),
	LESS_EQUALS("<=", 5),
	NOT_EQUALS("<>", 6);

	private   String name;
	private   int index;
	
	
	private CHKTypeEnum(String name,int index) {
		this.name=name;
		this.index=index;
	}
	
	public String getName() {
		return name;
	}
	
	public int getIndex() {
		return index;
	}
	
	public static CHKTypeEnum getCHKTypeEnumByIndex(int index) {
		for (CHKTypeEnum d : CHKTypeEnum.values()) {
			if (d.getIndex() == index) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Uses an exact, case-sensitive match on the symbol, so "!=" or ">= " with a trailing space
	 * returns null, as does a null name.
	 */
	public static CHKTypeEnum getCHKTypeEnumByName(String name) {
		for(CHKTypeEnum d : CHKTypeEnum.values()) {
			if(d.getName().equals(name))
				return d;
		}
		return null;
	}
	
}
