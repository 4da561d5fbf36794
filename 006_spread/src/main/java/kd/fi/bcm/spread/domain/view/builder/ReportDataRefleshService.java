/*
 * Refreshes a spread's cell values. It processes special period and year variables on the
 * SpreadManager, queries multidimensional data for it, and writes the results back into the cells,
 * always returning true.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.Map;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class ReportDataRefleshService implements IReportDataRefleshService {

    @Override
    public boolean reflesh(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String,String> orgSupplier, IRelaMembSupplier<String,String> periodSupplier){
        // 处理期间和年的变量, 如"年初至今""-5月""#-3月"
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, null);
        // The query runs only after the special variables have been processed on sm. Its result
        // maps are passed straight to updateCellValues.
        Map<String, Map<String, Object>> cellSets = MDDataHandleService.query(sm, cubecatalog, orgSupplier,periodSupplier);
        MDDataHandleService.updateCellValues(sm,cellSets, orgSupplier);
        return true;
    }
}
