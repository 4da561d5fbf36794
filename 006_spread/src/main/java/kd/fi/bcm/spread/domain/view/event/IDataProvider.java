/*
 * Reports which IMdDataProvider implementation class to use, bound through the type parameter.
 */
package kd.fi.bcm.spread.domain.view.event;

import kd.fi.bcm.spread.model.dao.IMdDataProvider;

public interface IDataProvider<T extends IMdDataProvider> {

	/**
	 * 获取多维数据提供者的类。
	 * 
	 * @return 多维数据提供者的类。
	 */
	Class<T> getProviderClazz();

}
