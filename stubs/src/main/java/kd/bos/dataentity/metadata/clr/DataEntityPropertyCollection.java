// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.metadata.clr;

import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A list safe to read while another thread adds to it, as the host's metadata is shared by threads. */
public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** Whether a property of that name is held. */
    public boolean contains(String name) {
        return get(name) != null;
    }

    /** Whether a property of that name is held; "<ref>_id" also for a reference property <ref>, its id twin (as the host's basedata property has). */
    public boolean containsKey(String name) {
        return get(name) != null || name != null && name.endsWith("_id") && get(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp;
    }
}
