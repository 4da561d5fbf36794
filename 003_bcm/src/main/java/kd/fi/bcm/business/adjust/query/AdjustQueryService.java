/*
 * Builds a scheme context for one model and records whether that model is in the current user's
 * limited model list. Row packaging events go to a PackDataModel that is created on first use and
 * reused, which formats the event's cell value.
 */
package kd.fi.bcm.business.adjust.query;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

@SuppressWarnings("unused")
public class AdjustQueryService {


    private SchemeContext schemeContext;
    private boolean isModelOwner;

    PackDataModel packDataModel;

    public AdjustQueryService(long model) {
        schemeContext = new SchemeContext(model);
        isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(model);
    }

    public SchemeContext getCxt() {
        return schemeContext;
    }


    private PackDataModel getPackDataModel() {
        if (this.packDataModel == null) {
            this.packDataModel = new PackDataModel(schemeContext);
        }
        return this.packDataModel;
    }


    public void packData(PackageDataEvent e) {
        // The row must be registered first, because the merge flag that getFormatValue reads for
        // the merge column is computed from the current row.
        getPackDataModel().formatRow(e.getRowData());
        getPackDataModel().getFormatValue(e);
    }

    public boolean isModelOwner() {
        return isModelOwner;
    }
}
