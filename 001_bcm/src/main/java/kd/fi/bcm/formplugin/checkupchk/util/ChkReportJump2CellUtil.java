/*
 * Loads a check report by id and opens the multi-report page in a new main tab, with the custom
 * parameters holding the row's dimension member numbers, the model and the clicked side and
 * column.
 */
package kd.fi.bcm.formplugin.checkupchk.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Opens the report page at the data a check report row was computed from.
 */
public class ChkReportJump2CellUtil {

    private ChkReportJump2CellUtil() {
    }

    /**
     * Opens a report tab on the row's organisation, scenario, currency and process in the given
     * year and period; key and colId tell which side of the check formula was clicked.
     */
    public static void showReport(IFormView view, String key, String colId, long reportId, long modelId, String yearNum,
            String periodNum) {
        // The bcm_chkreport record is loaded by id, so its org, scenario, currency and process
        // references are available.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "bcm_chkreport");
        Map<String, String> linkMap = new HashMap<>(8);
        // The map is keyed by dimension-type number; any reference field left empty maps to null.
        linkMap.put(DimTypesEnum.ENTITY.getNumber(), numberOf(report, "org"));
        linkMap.put(DimTypesEnum.SCENARIO.getNumber(), numberOf(report, "scenario"));
        linkMap.put(DimTypesEnum.CURRENCY.getNumber(), numberOf(report, "currency"));
        linkMap.put(DimTypesEnum.PROCESS.getNumber(), numberOf(report, "process"));
        linkMap.put(DimTypesEnum.YEAR.getNumber(), yearNum);
        linkMap.put(DimTypesEnum.PERIOD.getNumber(), periodNum);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_multireportprocess");
        // The tab caption is the organisation's number, and it is null when the report has no org.
        param.setCaption(linkMap.get(DimTypesEnum.ENTITY.getNumber()));
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("numtomems", linkMap);
        param.setCustomParam("chkreportid", reportId);
        param.setCustomParam("chkside", key);
        param.setCustomParam("chkcolid", colId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    private static String numberOf(DynamicObject report, String field) {
        // A null reference yields null instead of failing on getString.
        DynamicObject value = report.getDynamicObject(field);
        return value == null ? null : value.getString("number");
    }
}
