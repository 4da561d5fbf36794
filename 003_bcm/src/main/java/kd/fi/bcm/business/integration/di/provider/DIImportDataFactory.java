/*
 * Maps an integration product number to its import data service. The two DI products share
 * DIImportDataService, the two mid products share DIMidImportDataService, and any other product
 * yields null.
 */
package kd.fi.bcm.business.integration.di.provider;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * 集成工程导入数据服务工厂
 *
 */
public class DIImportDataFactory {


	private DIImportDataFactory() {
	}

	/**
	 * 获取集成工程导入数据服务
	 */
	public static IDIImportDataService getImportDataService(String src) {
		switch (IntegrateProductEnum.getEnumByNumber(src)) {
			case DIProduct:
			case DIISCEXProduct:
				return new DIImportDataService();
			case DIMIDEXProduct:
			case DIMIDProduct:
				return new DIMidImportDataService();
			default:
				return null;
		}
	}
}
