// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DateColumnDesc extends ColumnDesc {
    public DateColumnDesc(String key, IDataEntityProperty srcFieldProp) {
        super(key, srcFieldProp);
    }
}
