/*
 * Resolves the row behind a hyperlink click in a bill list. The first method reads the clicked
 * row's primary key from the list's current rows. The second queries the listed entity by that key
 * for the requested fields. Both return null when the event is missing, does not come from a
 * BillList, or has a row index outside the row collection.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 列表超链接点击：取点击行的主键与数据 */
public class BillListHyperLinkClickUtil {

    public static Object getObjectPkIdFromEvt(HyperLinkClickArgs args) {
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        if (evt == null || !(evt.getSource() instanceof BillList)) {
            return null;
        }
        ListSelectedRowCollection rows = ((BillList) evt.getSource()).getCurrentListAllRowCollection();
        int index = evt.getRowIndex();
        return rows == null || index < 0 || index >= rows.size() ? null : rows.get(index).getPrimaryKeyValue();
    }

    public static DynamicObject getDynamicObjectFromEvt(HyperLinkClickArgs args, String selectFields) {
        Object pk = getObjectPkIdFromEvt(args);
        if (pk == null) {
            return null;
        }
        // This cast is reached only after getObjectPkIdFromEvt has confirmed that the source is a
        // BillList.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        return QueryServiceHelper.queryOne(list.getEntityId(), selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
