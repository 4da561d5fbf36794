/*
 * Combines the platform item-click listener with watchable-instance identity.
 */
package kd.fi.bcm.common.oplog;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public interface IWatchableItemClickPlugin extends IWatchableInstance, ItemClickListener {

	/**
	 * 可选实现，默认不做处理
	 * @param evt
	 */
	default void afterItemClick(ItemClickEvent evt) {

	}

}
