/*
 * Lets a proxy name the instance it watches and decide which events get monitored.
 */
package kd.fi.bcm.common.oplog;

public interface IBcmEventProxy<T extends IWatchableEvent> {

    /**
     * 返回当前代理所监控的实体
     **/
    IWatchableInstance getWatchInstance() ;

    /**
     * 判断事件是否需要被监控
     * @param event
     **/
    boolean isMonitor(T event);

}
