package kd.fi.bcm.spread.domain;

/**
 * description: 数据区域
 *
 */

public class DataDomain extends Domain {

}
