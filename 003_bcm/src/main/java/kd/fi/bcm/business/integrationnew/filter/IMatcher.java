/*
 * Declares one operation pairing a source row with a mapped row; it returns nothing.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;

public interface IMatcher {
    void match(IRow row, MappedRow mappedRow);
}
