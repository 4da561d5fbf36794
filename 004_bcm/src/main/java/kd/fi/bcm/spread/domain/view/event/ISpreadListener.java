package kd.fi.bcm.spread.domain.view.event;

/**
 * 事件通知接口
 * 在chain中通知观察者.
 * 
 *
 */
public interface ISpreadListener {

    /**
     * 在某操作前 接收通知
     * 
     * @see SpreadEventChain#registerBeforeEvent(EventConstant.ActionName,
     *      NotifyListener)
     * @param e
     */
    void doBeforeNotify(NotifyEvent e);

    /**
     * 在某操作后 接收通知
     *
     * @see SpreadEventChain#registerAfterEvent(EventConstant.ActionName,
     *      NotifyListener)
     * 
     * @param e
     */
    void doAfterNotify(NotifyEvent e);
    
    /**
     * 是否支持批量处理
     * @param actionName
     * @return
     */
    default boolean isSupportBatchProcess(EventConstant.ActionName actionName){
        // Default is false, so listeners see each action one at a time unless they override this.
        return false;
    }
}
