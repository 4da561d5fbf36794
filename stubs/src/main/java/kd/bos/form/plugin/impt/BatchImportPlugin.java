// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    protected RequestContext rc;
    protected ImportContext ctx;
    protected List<String> startArgs = new ArrayList<>();

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        this.startArgs = startArgs;
        return this;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected boolean isForceBatch() {
        return false;
    }

    public String getDefaultImportType() {
        return "new";
    }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    /**
     * Reports success and stores nothing, where the platform's base plugin saves the bills.
     */
    protected ApiResult save(List<ImportBillData> billDatas, ImportLogger logger) {
        return ApiResult.success(null);
    }
}
