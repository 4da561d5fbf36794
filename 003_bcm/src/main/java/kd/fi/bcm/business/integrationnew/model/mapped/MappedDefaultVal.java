/*
 * Member item used as a default value, adding nothing beyond its type.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * (可优化点：规则集合中的映射关系和目标维、默认值关系，可缓存复用)
 *
 */
public class MappedDefaultVal extends MappedMembItem {

	private static final long serialVersionUID = 1L;

	public MappedDefaultVal(Object id, String number, MappedDimItem dim) {
        super(id, number, dim);
    }

}
