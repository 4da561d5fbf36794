/*
 * Read-only view of one integration run that the integration code consults. It exposes the source
 * system (id, number, type number), the model, scheme, year, period, currency and scene (each an
 * id and number pair), organisation numbers, the model's dimension lists, and mapping models that
 * callers attach later through setMappingModel. The default methods give no internal exchange,
 * rate 1, precision 2 and no source default dimensions unless an implementation overrides them.
 */
package kd.fi.bcm.business.integration.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integration.IntegrationParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.AdapterEnum;

public interface IIntegrationContext {

	String getSrcSysVersion();

	AdapterEnum getAdapter();

	boolean getIsFilterZero();

	Tuple<Long, String, String> getSrcsys();

	Pair<Long, String> getModel();

	Pair<Long, String> getScheme();

	Pair<Long, String> getYear();

	Pair<Long, String> getPeriod();

	Pair<Long, String> getCurrency();

	Pair<Long, String> getScene();

	List<String> getOrgNumbers();

	/**
	 * dimension numbers of the model
	 */
	List<String> getDimAll();


	List<MappingModel> getMappingModel();

	List<String> getDimUserDefine();
	
	/**
	 * dimension.number->dimension.shortnumber 
	 */
	Map<String,String> getDimShortNumberMapped();
	
	void setMappingModel(List<MappingModel> mappingModel);

	int getBalType();

	IntegrationParam getParam();

	/**
	 * 测算方案
	 */
	String getSolution();
	
	/**
	 * Each call builds a new empty list, so implementations without their own value report no
	 * source default dimensions.
	 */
	default List<String> getSrcDefaultDims(){
		return new ArrayList<>();
	}

	/**
	 * @return 是否内部交易
	 */
	default boolean isInterExch() {
		return false;
	}

	/**
	 * @return 合并主体的number
	 */
	default String getExchRootOrg() {
		return null;
	}

	/**
	 * 是否从数据收集取数
	 */
	boolean isDataCollect();

	/**
	 * @return 内部方案中获取的汇率
	 */
	default BigDecimal getRate() {
		return BigDecimal.ONE;
	}

	/**
	 * @return 内部方案中获取的精确度位数
	 */
	default int getPrecision() {
		return 2;
	}
}
