/*
 * Contract for one formula call: parameters arrive as a ParamList, getKey names the entry in a
 * shared result map, and fillBack copies that entry into the value through setValue. A call can
 * also carry an exception, log and error messages, a UUID and its nesting level (calcLevel).
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

public interface IFormula {


	/**
	 * 自定义参数处理器，如V/Pn类
	 */
	void initParam(ParamList paramAfter);
	
	/**
	 * 根据getKey的数据返回结果
	 */
	void fillBack(Map<String, Object> result);
	
	/**
	 * 获取值
	 */
	<T> T getValue();
	
	void setValue(Object value);

	/**
	 * 获取缓存key
	 */
	String getKey();

	/**
	 * 获取公式名: Pn/V ...
	 */
	String getName();
	
	ParamList getParamList() ;


	boolean hasException() ;
	Exception getException() ;
	void setException(Exception e) ;

	void setUUID(String uuid);
	String getUUID();
	
	/**
	 * 放入第{calcLevel}级调用
	 * @param calcLevel
	 */
	public void setCalcLevel(int calcLevel);
	
	/**
	 * 获取调用级
	 */
	public int getCalcLevel();


	default void setFormulaName(String fname) {

	}

	/**
	 * 自定义处理参数，如果自己处理了不可再往下遍历参数
	 */
	default boolean hasHandleParamItemBySelf(ParamItem param, int formulaLocation) {
		// Returning false leaves the parameter to the normal traversal.
		return false;
	};

	default boolean isExcelSupport() {
		return false;
	}


	String getExceptionMsg();
	
	void setExceptionMsg(String str);
	
	String getLogMsg();
	
	void setLogMsg(String str);
}
