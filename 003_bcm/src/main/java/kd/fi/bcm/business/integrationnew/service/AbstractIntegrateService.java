/*
 * Template for a field integration run. execute checks that a provider and an output exist, then
 * loads the provider's data set. It matches each loaded row against every row of every mapped
 * group this service supplies, then lets the output write the result. beforeExecute and
 * afterExecute are the hooks around this run. The constructor registers the service on the context
 * as its mapped-group supplier and reads the data trace and matching-mode configuration.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.exception.InValidateParamIntegrateException;
import kd.fi.bcm.business.integrationnew.filter.IMatcher;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * <h1>字段集成抽象实现主流程</h1>
 */
public  abstract class AbstractIntegrateService implements IIntegrateService<IDataSet<IRow>>,IMatcher,IServiceMappedGroupSupplier {

	protected IDataProvider<IDataSet<IRow>> _provider;
	protected IOutput _output;
	protected IIntegrateContext _ctx;
	protected boolean isOpenTrace;//是否打开数据追溯
	protected boolean isDataTransUseDimMapOrder;//数据转换的匹配模式  false是默认模式 true是维度映射顺序
	protected DataTrace2FromService dtfs;
	
	public AbstractIntegrateService(IIntegrateContext ctx){
		this._ctx=ctx;
		ctx.setServiceMappedGroupSupplier(this);
		
		// These abstract factories are called from the constructor, so subclass overrides run
		// before the subclass's own fields are initialized.
		_provider=getDataProvider();
		_output =getOutput();
		isOpenTrace =ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
		isDataTransUseDimMapOrder =ConfigServiceHelper.getBoolParam(_ctx.getModel().p1,ConfigEnum.IS_DATATRANS_USEDIMMAPORDER.getNumber());
		dtfs =new DataTrace2FromService(ctx.getModel().p1);
	}
	protected void beforeExecute() {
		check();
	}
	
	
	@Override
	public void execute() {
		beforeExecute();
		IDataSet<IRow> ds =_provider.loadData();
		// match runs once for each pair of loaded row and mapped row, so the work grows with their
		// product.
		ds.forEach(row->{
			getServiceMappedGroup().forEach(g->{
				g.forEach(mrow->{
					match(row, mrow);
				});
			});
		});
		_output.output();
		afterExecute();
	}
	protected void afterExecute() {
		return;
	}
	/**
	 * Replaces the provider chosen in the constructor; call it before execute, which checks only
	 * that the provider is not null.
	 */
	public AbstractIntegrateService setDataProvider(IDataProvider<IDataSet<IRow>> provider) {
		this._provider=provider;
		return this;
	}

	public AbstractIntegrateService setOutput(IOutput output) {
		_output=output;
		return this;
	}
	protected abstract IDataProvider<IDataSet<IRow>> getDataProvider();
	protected abstract IOutput getOutput();
	protected void check() {
		if (_provider==null) {
			throw new InValidateParamIntegrateException("integrate provider is null");
		}
		
		if (_output==null) {
			throw new InValidateParamIntegrateException("integrate output is null");
		}
	}
}
