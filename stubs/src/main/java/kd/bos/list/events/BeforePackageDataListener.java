// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
