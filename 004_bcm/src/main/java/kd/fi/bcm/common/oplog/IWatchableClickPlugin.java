/*
 * Combines the platform click listener with watchable-instance identity.
 */
package kd.fi.bcm.common.oplog;

import kd.bos.form.control.events.ClickListener;

public interface IWatchableClickPlugin extends IWatchableInstance, ClickListener {
}
