package kd.fi.bcm.business.upgrade;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Returns member data objects for a given collection of Long keys.
 */
public interface StoredMemberFetch {
    public DynamicObject[] fetch(Collection<Long>numbers);

}
