/*
 * Contract for refreshing a SpreadManager's cell data from a cube catalog, using organization and
 * period member suppliers.
 */
package kd.fi.bcm.spread.domain.view.builder;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 报表数据刷新服务
  */
public interface IReportDataRefleshService {
    boolean reflesh(SpreadManager sm, String cubeCatalog, IRelaMembSupplier<String,String> orgSupplier, IRelaMembSupplier<String,String> periodSupplier);
}
