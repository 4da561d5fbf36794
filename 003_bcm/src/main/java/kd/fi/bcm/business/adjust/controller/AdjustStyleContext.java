/*
 * Carries the form view, model id, adjustment model and link-page flag that style strategies read,
 * and works out data permission on first use when no caller has set it.
 */
package kd.fi.bcm.business.adjust.controller;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.IDataPermControl;
import kd.fi.bcm.business.adjust.model.AdjustModel;

public class AdjustStyleContext implements IDataPermControl {

    private IFormView view;
    private long modelId = 0L;
    /**
     * A null value means not yet set, so getDataPerm falls back to the page cache.
     */
    private Boolean hasDataPerm;
    private final boolean isLinkPage;
    private AdjustModel adjust;

    /**
     * List-page constructor: adjust stays null and isLinkPage is true.
     */
    public AdjustStyleContext(IFormView view, Long modelId) {
        this.modelId = modelId;
        this.view = view;
        this.isLinkPage = true;
    }

    public AdjustStyleContext(IFormView view, boolean isLinkPage, AdjustModel adjust) {
        this.view = view;
        this.adjust = adjust;
        this.modelId = adjust.getModelId();
        this.isLinkPage = isLinkPage;
    }

    public IFormView getView() {
        return view;
    }

    public AdjustModel getAdjust() {
        return adjust;
    }

    public boolean isLinkPage() {
        return isLinkPage;
    }

    public Long getUserId() {
        // Parses the request context's user id string as a long.
        return Long.parseLong(RequestContext.getOrCreate().getUserId());
    }

    public long getModelId() {
        return modelId;
    }

    @Override
    public void setDataPerm(boolean hasDataPerm) {
        this.hasDataPerm = hasDataPerm;
    }

    @Override
    public boolean getDataPerm() {
        if (hasDataPerm == null) {
            // Only a cached value of "0" denies permission; a missing key or any other value
            // grants it. The result is kept for later calls.
            hasDataPerm = !"0".equals(this.view.getPageCache().get("DataPermControl"));
        }
        return this.hasDataPerm;
    }
}
