/*
 * Maps report status codes "1" to "5" to enum constants, each holding a label bridge;
 * getStatusEnumByValue scans the constants for an exact code match and throws a KDBizException for
 * anything else.
 */
package kd.fi.bcm.common.enums.disclosure;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum MyReportStatusEnum {
	
	UNCOMMIT(new MultiLangEnumBridge("未提交","MyReportStatusEnum_0","fi-bcm-common"),"1"),
	COMMITED(new MultiLangEnumBridge("已提交","MyReportStatusEnum_1","fi-bcm-common"),"2"),
	AUDITED(new MultiLangEnumBridge("已审核","MyReportStatusEnum_2","fi-bcm-common"),"3"),
	ARCHIVED(new MultiLangEnumBridge("是","MyReportStatusEnum_3","fi-bcm-common"),"4"),
	UNARCHIVE(new MultiLangEnumBridge("否","MyReportStatusEnum_4","fi-bcm-common"),"5");

	/**
	 * These compile-time copies of the codes passed to the constructors must stay equal to them,
	 * or comparisons made against these strings stop matching the constants' value fields.
	 */
	public static final String UNCOMMIT_VALUE = "1";
	public static final String COMMITED_VALUE = "2";
	public static final String AUDITED_VALUE  = "3";
	public static final String ARCHIVED_VALUE = "4";
	public static final String UNARCHIVE_VALUE = "5";

	public String value ;
    public MultiLangEnumBridge bridge;
	MyReportStatusEnum(MultiLangEnumBridge bridge,String value) {
		this.bridge = bridge;
		this.value = value;
	}

	/**
	 * Compares each constant's code with equals, so a null or unknown value such as "6" falls
	 * through to the KDBizException; it never returns null.
	 */
	public static MyReportStatusEnum getStatusEnumByValue(String value){
		for(MyReportStatusEnum en : MyReportStatusEnum.values()){
			if(en.value.equals(value)){
				return en;
			}
		}
		throw new  KDBizException("error  MyReportStatusEnum value   : " +  value );
	}
}
