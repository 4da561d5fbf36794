// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BaseDataColumnDesc extends ColumnDesc {
    private final AbstractColumnDesc columnDesc;

    public BaseDataColumnDesc(String key, IDataEntityProperty srcFieldProp, AbstractColumnDesc columnDesc) {
        super(key, srcFieldProp);
        this.columnDesc = columnDesc;
    }

    public AbstractColumnDesc getColumnDesc() {
        return columnDesc;
    }
}
