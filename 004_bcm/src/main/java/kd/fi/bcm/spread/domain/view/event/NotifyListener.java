package kd.fi.bcm.spread.domain.view.event;

/**
 * 通知监听器
 * 数据维度监听  notify 方法用来通知 数据维度 发生了某种变化
 * 
 * 
 *
 */
public interface NotifyListener {

	/**
	 * 观察者监听变化
	 * @param event
	 */
    void doNotify(NotifyEvent event);
}
