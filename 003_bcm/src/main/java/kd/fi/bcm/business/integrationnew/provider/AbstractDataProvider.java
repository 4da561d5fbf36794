/*
 * Template for data providers: loadData runs the beforeLoadData hook, then the subclass's
 * doLoadData, then afterLoadData, and returns the loaded data set. Both hooks do nothing unless a
 * subclass overrides them.
 */
package kd.fi.bcm.business.integrationnew.provider;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * 数据提供者抽象类
 *
 */
public abstract class AbstractDataProvider implements IDataProvider<IDataSet<IRow>> {
	protected IIntegrateContext _ctx;
	
	public AbstractDataProvider(IIntegrateContext ctx){
		this._ctx = ctx;
	}
	
	/**
	 * 加载数据之前执行
	 */
	protected void beforeLoadData(){
		
	}
	
	/**
	 * If doLoadData throws, afterLoadData is skipped and the exception propagates.
	 */
	@Override
	public IDataSet<IRow> loadData(){
		// 加载数据之前的操作
		beforeLoadData();
		// 执行加载数据
		IDataSet<IRow> dataset = doLoadData();
		// 加载数据之后的操作
		afterLoadData();
		return dataset;
	}
	
	/**
	 * 执行加载数据动作，由不同来源的Provider实现
	 */
	protected abstract IDataSet<IRow> doLoadData();
	
	/**
	 * 加载数据之后执行
	 */
	protected void afterLoadData(){
		
	}
}
