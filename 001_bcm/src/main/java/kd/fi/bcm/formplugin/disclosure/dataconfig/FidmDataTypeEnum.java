/*
 * Lists nine dimension and member kinds, each holding a short type code, an index string from "1"
 * to "9" and a description. The four-flag getType builds a code from flags rather than returning
 * the constant's own type.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

public enum FidmDataTypeEnum{
    /**
     * 本地bcm 维度
     */
	LCD("LCD","1","local cm dim"),
	/**
     * 本地budget 维度
     */
	LBD("LBD","2","local budget dim"),
	/**
     * 远程bcm 维度
     */
	RCD("RCD","3","remote cm dim"),
	/**
     * 远程budget 维度
     */
	RBD("RBD","4","remote budget dim"),
	/**
     * 默认指标维度
     */
	DM("DM","5","default cm metrix"),
	
	/**
     * 本地扩展维度-度量
     */
	LEM("LEM","6","local ext metrix member"),
	/**
     * 本地扩展维度-文本
     */
	LET("LET","7","local ext text member"),
	
	/**
     * 远程扩展维度-度量
     */
	REM("REM","8","remote ext metrix member"),
	/**
     * 远程扩展维度-文本
     */
	RET("RET","9","remote ext text member");
	
	private FidmDataTypeEnum (String type , String index, String description ) {
		this.type = type;
		this.index = index;
		this.description = description;
	}
    public  final String type;
    public  final String index;
    public  final String description;
    
    
      public String getOIndex() {
		return index;
	}
    public String getType() {
		return type;
	}
    
    /**
     * Builds L or R, then EM or ET for extension members, else CD or BD; for example local,
     * non-bcm, non-extension gives "LBD". isbcm is ignored when isext is true, ismetric when it is
     * false, and "DM" is never produced.
     */
    public String getType(Boolean islocal,Boolean isbcm,Boolean isext,Boolean ismetric) {
    	StringBuilder str = new StringBuilder();
		if(islocal)str.append("L");
		else str.append("R");
		if(isext) {
			str.append("E");
			if(ismetric)str.append("M");
			else str.append("T");
		}else {
			if(isbcm) {
				str.append("CD");
			}else {
				str.append("BD");
			}
		}
		return str.toString();
	};

}
