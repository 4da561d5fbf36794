/*
 * Base for the checks applied to each member import row; subclasses return a message to reject the
 * row or empty to pass it, and read the model and dimension of the current import from
 * ImportContextHolder.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * A check of one member import row; a message means the row is rejected. Lower weights run first.
 */
public abstract class AbstractDimensionImportValidator {

    protected static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractDimensionImportValidator.class);

    public abstract Optional<String> validate(ImportBillData bill);

    /**
     * Subclasses override this to change their place in the run order.
     */
    public int getWeight() {
        return 0;
    }

    protected long getModelId() {
        return ImportContextHolder.getImportContext().getImportModel().getLong("id");
    }

    protected long getDimensionId() {
        return ImportContextHolder.getImportContext().getImportDimension().getLong("id");
    }
}
