/*
 * Serializable callback that receives a FilterEvent when data changes.
 */
package kd.fi.bcm.spread.domain.view.event;

import java.io.Serializable;

public interface IDataChangeListener extends Serializable{
	
   /**
    * 当数据改变时触发数据改变事件
    * @param e
    */
	void onChange(FilterEvent e);
	
}
