/*
 * Post-action callback whose event overload only forwards the event's action name to the one
 * abstract method.
 */
package kd.fi.bcm.spread.domain.view.event;

@FunctionalInterface
public interface IAfterEventHandle {

    void afterSpreadEventHandle(EventConstant.ActionName actionName);

    default void afterSpreadEventHandle(NotifyEvent event) {
        afterSpreadEventHandle(event.getActionName());
    }
}
