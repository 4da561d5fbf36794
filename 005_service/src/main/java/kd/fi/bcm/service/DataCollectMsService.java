/*
 * Declares one default method with an empty body, so implementers need not override it.
 */
package kd.fi.bcm.service;

/**
 * BCM系统提供给FSA中台的数据采集接口
 * */
public interface DataCollectMsService {
    default void dataCollect(String paramJson) {}

}
