// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DateTimeColumnDesc extends ColumnDesc {
    public DateTimeColumnDesc(String key, IDataEntityProperty srcFieldProp) {
        super(key, srcFieldProp);
    }
}
