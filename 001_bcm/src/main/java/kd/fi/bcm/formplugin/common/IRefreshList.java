/*
 * The default lets any form plugin refresh its own view when notified; other implementers must
 * override it.
 */
package kd.fi.bcm.formplugin.common;

import kd.bos.form.plugin.AbstractFormPlugin;

/** 可被其他页面通知刷新的列表 */
public interface IRefreshList {

    /** 默认执行所在页面的刷新操作 */
    default void refreshList() {
        if (this instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) this).getView().invokeOperation("refresh");
        }
    }
}
