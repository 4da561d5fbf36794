/*
 * Base context for a calculation run. It holds a fixed cube number and a map of named properties
 * that subclasses read and write through getProperty and setProperty. Plain fields hold the nested
 * and external data providers and the formula, default-parameter and collect-result handles, each
 * set and returned as is.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 计算上下文抽象定义
 *
 */
public abstract class AbstractCalContext implements ICalContext {
	
	private final String cubeNumber;
	
	/**
	 * Keyed by the names in ICalContext; getProperties exposes this same map, so changes made
	 * through it change the context.
	 */
	private final Map<String, Object> properties;

	private INestDataProvider provider;
	
	private IExternalDataProvider externalProvider;

	private IFormulaHandle fhandle;

	private IFormulaHandle defaultParamHandle;

	private ICollectResultHandle collectResultHandle;

	public AbstractCalContext(String cubeNumber) {
		this.cubeNumber = cubeNumber;
		this.properties = new HashMap<>();
	}
	@Override
	public String getCubeNumber() {
		return cubeNumber;
	}

	/**
	 * Unchecked cast, so the caller's target type decides the result. A stored value of another
	 * type fails with ClassCastException at the caller, and a missing key gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key) {
		return (T) this.properties.get(key);
	}

	public <T> void setProperty(String key, T val) {
		this.properties.put(key, val);
	}

	public void removeProperty(String key) {
		this.properties.remove(key);
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}

	@Override
	public void setNestDataProvider(INestDataProvider ndp) {
		this.provider = ndp;
	}

	@Override
	public INestDataProvider getNestDataProvider() {
		return this.provider;
	}
	
	@Override
	public IExternalDataProvider getExternalDataProvider() {
		return this.externalProvider;
	}
	
	@Override
	public void setExternalDataProvider(IExternalDataProvider ndp) {
		this.externalProvider = ndp;
		
	}

	/**
	 * Reads the "calculateService" property, so it is null until something stores a service under
	 * that key.
	 */
	@Override
	public CalculateService getCalculateService() {
		return getProperty("calculateService");
	}

	@Override
	public void setFormulaHandle(IFormulaHandle handle) {
		this.fhandle = handle;
	}

	@Override
	public IFormulaHandle getFormulaHandle() {
		return this.fhandle;
	}

	@Override
	public void setDefaultParamHandle(IFormulaHandle handle) {
		this.defaultParamHandle = handle;
	}

	@Override
	public IFormulaHandle getDefaultParamHandle() {
		return defaultParamHandle;
	}
	
	public Map<String, Object> getProperties(){
		return properties;
	}
	
	@Override
	public void setCollectResultHandle(ICollectResultHandle handle) {
		this.collectResultHandle = handle;
	}

	@Override
	public ICollectResultHandle getCollectResultHandle() {
		return this.collectResultHandle;
	}
	
}
