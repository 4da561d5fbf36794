/*
 * Base for add-in actions. A subclass gets the request's parameter map in its constructor and
 * implements execute, reading its arguments from param. The helpers here resolve the model id and
 * turn a TemplateModel into the ReportTemplate sent back.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.Map;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;

/**
 * One request of the spreadsheet add-in, run on the parameters it sent.
 */
public abstract class AbstractExcelAction {
    /**
     * The map is kept as given, not copied, so later changes by the caller show through.
     */
    protected final Map<String, Object> param;

    protected AbstractExcelAction(Map<String, Object> param) {
        this.param = param;
    }

    public abstract Object execute();

    /** The model id sent as "modelId" (or "modelid"). */
    protected long getModelId() {
        // modelId wins whenever that key is present, even when its value is null. An id that
        // LongUtil turns into null becomes 0.
        Object modelId = param.containsKey("modelId") ? param.get("modelId") : param.get("modelid");
        Long id = LongUtil.toLong(modelId);
        return id == null ? 0L : id;
    }

    protected ReportTemplate getReportTemplate(TemplateModel model) {
        ReportTemplate template = new ReportTemplate();
        template.setId(model.getId());
        template.setNumber(model.getNumber());
        template.setName(model.getName());
        template.setDescription(model.getDescription());
        // A template without a catalog leaves the catalog id unset.
        if (model.getTemplateCatalog() != null) {
            template.setTemplateCatalogId(model.getTemplateCatalog().getId());
        }
        return template;
    }
}
