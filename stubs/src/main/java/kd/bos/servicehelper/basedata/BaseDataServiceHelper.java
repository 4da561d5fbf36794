// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Base data is not controlled by organisation here: the filter lets every row through. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", QCP.is_notnull, null);
    }
}
