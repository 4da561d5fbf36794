/*
 * Two dimension kinds, system (SYS) and non-system (NSYS), with no fields or methods.
 */
package kd.fi.bcm.common.enums;

public enum DimensionKindEnum {
	/**
	 * 系统维度
	 */
	SYS,
	/**
	 * 非系统维度
	 */
	NSYS;
}
