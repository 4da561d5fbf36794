/*
 * Tells template catalogs apart from analysis-board catalogs and picks one of them from an
 * application id. Both static methods treat only "far" as the board application, so the
 * catalogtype query filter and the returned constant always agree.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DiscTemplateCatalogTypeEnum {

	TMPL_CATALOG(new MultiLangEnumBridge("报告模板分类", "DiscTemplateCatalogTypeEnum_1","fi-bcm-business"), "1"),
	FAR_CATALOG(new MultiLangEnumBridge("分析看板分类", "DiscTemplateCatalogTypeEnum_2","fi-bcm-business"), "2");

    private final String type;
    private final MultiLangEnumBridge bridge;

    DiscTemplateCatalogTypeEnum(MultiLangEnumBridge bridge, String type) {
        this.type = type;
        this.bridge=bridge;
    }

	public String getName() {
		return bridge.loadKDString();
	}
	
	/**
	 * Passes the bridge's description, resource id and system type to LanguageUtil.getValue,
	 * rather than loading a single localized string as getName does.
	 */
	public Object getLanguageName() {
    	return LanguageUtil.getValue(bridge.getDescription(), bridge.getResourceID(), bridge.getSystemType());
    }

	public String getType() {
        return this.type;
    }
	
	/**
	 * "far" yields catalogtype = "2"; any other id, including null, yields catalogtype = "1".
	 */
	public static QFilter getCatalogTypeQfByAppId(String appId){
		if("far".equals(appId)){
			return new QFilter("catalogtype", "=", FAR_CATALOG.getType());
		}else{
			return new QFilter("catalogtype", "=", TMPL_CATALOG.getType());
		}
	}
	
	public static DiscTemplateCatalogTypeEnum getCatalogByAppId(String appId){
		if("far".equals(appId)){
			return FAR_CATALOG;
		}else{
			return TMPL_CATALOG;
		}
	}
}
