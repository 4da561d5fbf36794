/*
 * Holds one export strategy set through setExport and forwards both export overloads to it. Until
 * a strategy is set, both overloads return null, so setExport must be called before export.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * @Description 维度模板导出上下文
 */
public class ExportExecuteStrategyContext implements IExport {
    /**
     * Replaced by each setExport call and shared by both overloads.
     */
    private IExport export;

    public void setExport(IExport export) {
        this.export = export;
    }

    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName,
                         Map<String, Object> outputParams) throws IOException {
        // With no strategy set, the call returns null instead of failing.
        if (export != null) {
            return export.export(routeAppId, importTemplateId, formId, entityName, outputParams);
        }
        return null;
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId,
                         String entityName, Map<String, Object> outputParams) throws IOException {
        if (export != null) {
            return export.export(mainEntityType, routeAppId, importTemplateId, formId, entityName, outputParams);
        }
        return null;
    }

}
