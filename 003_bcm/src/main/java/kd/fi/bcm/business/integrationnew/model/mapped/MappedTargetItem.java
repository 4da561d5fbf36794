/*
 * Member item on the target side of a mapping, with nothing beyond MappedMembItem.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

public class MappedTargetItem extends MappedMembItem {

    private static final long serialVersionUID = 1L;

    public MappedTargetItem(Object id, String number, MappedDimItem dim) {
        super(id, number, dim);
    }

}
