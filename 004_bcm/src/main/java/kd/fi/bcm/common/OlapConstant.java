/*
 * Builds connection strings for the OLAP cube provider. Three overloads take the datasource
 * address from DataConnectCacheUtil by catalog, and one uses an address the caller passes in. All
 * of them pick the language from the current Lang and put the catalog into the initialcatalog slot
 * with MessageFormat.
 */
package kd.fi.bcm.common;

import java.text.MessageFormat;

import kd.bos.lang.Lang;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.common.util.DatasourceModel;

public class OlapConstant {

    /**
     *
     * olap立方体前缀
     *
     */
    public final static String PREFIX = "CUBE";

    /**
     *
     * 获取立方体连接字符
     *
     */
    public static String getConnectSerial(String catalog) {
        String olapconnect = DataConnectCacheUtil.getCacheConnectAddress(catalog).getAddress();
        // Simplified and traditional Chinese both map to zh; every other language maps to en.
        String language = Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW) ? "zh" : "en";
        String CUBE_CATALOG = "provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;language="+language+";datasource=" + olapconnect;
        // For example, catalog C1 with address A in a zh_CN session gives
        // provider=kingdee.olap.Shrek;initialcatalog=C1;isForTest=false;language=zh;datasource=A.
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    /**
     * 获取立方体连接字符
     * @param catalog
     * @param isNestedOpenClose
     * @return
     */
    public static String getConnectSerial(String catalog,boolean isNestedOpenClose) {
        // Appends ;NestedOpenClose=true or ;NestedOpenClose=false after the one-argument result.
        return getConnectSerial(catalog) + ";NestedOpenClose=" + String.valueOf(isNestedOpenClose);
    }

    /**
     *
     * 获取立方体连接字符
     * @param catalog 立方体编码
     *
     */

    public static String getConnectSerial(String catalog, int version) {
        String olapconnect = DataConnectCacheUtil.getCacheConnectAddress(catalog).getAddress();
        String language = Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW) ? "zh" : "en";
        // The version is turned into text before formatting, so 1000 stays 1000 with no grouping
        // separator.
        String CUBE_CATALOG = "provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;language="+language+";datasource=" + olapconnect+ ";ClientVersion=" +String.valueOf(version);
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    /**
     * 使用给定的olapconnect 获取立方体连接字符
     * @param olapconnect
     * @param catalog
     * @return
     */
    public static String getConnectSerial(String olapconnect, String catalog) {
        // Skips the cache lookup and uses the caller's olapconnect as the datasource as given.
        String language = Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW) ? "zh" : "en";
        String CUBE_CATALOG = "provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;language="+language+";datasource=" + olapconnect;
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    public static DatasourceModel getConnectMsg(String catalog) {
        // Returns the cached datasource model, whose address the catalog-only overloads read.
        return DataConnectCacheUtil.getCacheConnectAddress(catalog);
    }
}
