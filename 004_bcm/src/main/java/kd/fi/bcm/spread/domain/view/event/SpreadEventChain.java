/*
 * Keeps two independent maps from action name to a single NotifyListener, one for handlers run
 * before an action and one for handlers run after it. Callers register, unregister, test for
 * presence and look up listeners per chain.
 */
package kd.fi.bcm.spread.domain.view.event;

import java.util.EnumMap;
import java.util.Map;

/**
 * 电子表格事件链 本质是对操作前/操作后事件进行管理
 * @see EventConstant.ActionName
 * 
 * 
 */
public class SpreadEventChain implements IRegisterEvent {

    /**
     * EnumMap keys on the enum itself, so registering with a null action name throws
     * NullPointerException.
     */
    private Map<EventConstant.ActionName, NotifyListener> beforeChain = new EnumMap<>(EventConstant.ActionName.class), afterChain = new EnumMap<>(EventConstant.ActionName.class);

    /**
     * 注册操作前事件.同一操作仅支持注册一次
     *
     * @param name
     * @param ls
     */
    @Override
    public void registerBeforeEvent(EventConstant.ActionName name, NotifyListener ls) {
        // put replaces any listener already bound to this name, so a second registration wins
        // rather than adding to a chain.
        beforeChain.put(name, ls);
    }

    /**
     * 注册操作后事件.同一操作仅支持注册一次
     *
     * @param name
     * @param ls
     */
    @Override
    public void registerAfterEvent(EventConstant.ActionName name, NotifyListener ls) {
        afterChain.put(name, ls);
    }

    @Override
    public NotifyListener unregisterBeforeEvent(EventConstant.ActionName name) {
        return beforeChain.remove(name);
    }

    @Override
    public NotifyListener unregisterAfterEvent(EventConstant.ActionName name) {
        return afterChain.remove(name);
    }

    public boolean containsBeforeActionName(EventConstant.ActionName name) {
        return beforeChain.containsKey(name);
    }

    public boolean containsAfterActionName(EventConstant.ActionName name) {
        return afterChain.containsKey(name);
    }

    public NotifyListener getListener(boolean isBeforeEvent, EventConstant.ActionName name) {
        // Returns null when the chosen chain has no listener for the name.
        return isBeforeEvent ? beforeChain.get(name) : afterChain.get(name);
    }

}
