/*
 * Holds one notification level and its message text for a form view, with three ways to combine
 * messages that rank ERROR above TIP above SUCCESS; notification(view) then shows the result.
 */
package kd.fi.bcm.business.invest.model;

import java.util.StringJoiner;

import kd.bos.form.IFormView;

public class BusinessResult {
    private NotificationEnum notification;
    private StringJoiner msg;

    /**
     * SUCCESS and any other value take the success branch; one of the message methods must have
     * run first so that msg is set.
     */
    public void notification(IFormView view){
        if(notification == NotificationEnum.ERROR){
            view.showErrorNotification(msg.toString());
        }else if(notification == NotificationEnum.TIP){
            view.showTipNotification(msg.toString());
        }else{
            view.showSuccessNotification(msg.toString());
        }
    }

    /**
     * 保留高级别信息，只能拼接相同的等级的msg，低级的直接会被删除
     */
    public void removeLowLevelMsgAppend(NotificationEnum notification, String msg ){
        // Example: SUCCESS "a", then TIP "b", TIP "c", SUCCESS "d" leaves TIP with "b\n\rc": the
        // first TIP resets, the second appends, and the lower SUCCESS is ignored.
        if(this.notification == null || ( this.notification == NotificationEnum.TIP && notification == NotificationEnum.ERROR) ||
                (this.notification == NotificationEnum.SUCCESS && notification != NotificationEnum.SUCCESS) ){
            this.msg = new StringJoiner("\n\r");
            this.notification = notification;
        }
        // 已设置过错误的情况下，后续非错误信息不能拼接
        if(this.notification == notification ){
            this.msg.add(msg);
        }
    }

    public void replaceOrKeepHighLevelMsg(NotificationEnum notification, String msg ){
        // Replaces the message when the new level is equal to or higher than the held one (ERROR
        // over TIP over SUCCESS), and keeps the held message when a lower level arrives.
        if(this.notification == null || (this.notification == notification) ||
                (this.notification == NotificationEnum.TIP && (notification != NotificationEnum.SUCCESS)) ||
                (this.notification == NotificationEnum.SUCCESS && notification != NotificationEnum.SUCCESS)){
            this.msg = new StringJoiner("\n\r").add(msg);
            this.notification = notification;
        }
    }

    /**
     * Same ranking as replaceOrKeepHighLevelMsg, except that an equal level keeps the first
     * message: only the first call or a strictly higher level replaces it.
     */
    public void replace2HighLevelMsg(NotificationEnum notification, String msg ){
        if(this.notification == null || ( this.notification == NotificationEnum.TIP && notification == NotificationEnum.ERROR) ||
                (this.notification == NotificationEnum.SUCCESS && notification != NotificationEnum.SUCCESS) ){
            this.msg = new StringJoiner("\n\r").add(msg);
            this.notification = notification;
        }
    }

    public enum NotificationEnum{
        /**
         * The ranking comes from the comparisons in the methods above, not from this declaration
         * order.
         */
        ERROR,SUCCESS,TIP
    }
}
