// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.list.column.ColumnDesc;

public class ListTemplateTextColumnDesc extends ColumnDesc {
    public ListTemplateTextColumnDesc(String key, IDataEntityProperty srcFieldProp) {
        super(key, srcFieldProp);
    }
}
