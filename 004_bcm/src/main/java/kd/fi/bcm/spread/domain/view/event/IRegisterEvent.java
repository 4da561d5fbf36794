/*
 * Contract for binding one listener per action name, before or after that action; unregistering
 * returns the removed listener.
 */
package kd.fi.bcm.spread.domain.view.event;

public interface IRegisterEvent {

    void registerBeforeEvent(EventConstant.ActionName name, NotifyListener ls);

    void registerAfterEvent(EventConstant.ActionName name, NotifyListener ls);

    NotifyListener unregisterBeforeEvent(EventConstant.ActionName name);

    NotifyListener unregisterAfterEvent(EventConstant.ActionName name);
}
