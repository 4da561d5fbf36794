/*
 * Base for one group of a model transfer's output. Subclasses list the group's main entity names
 * and may add the primary keys of extra records, using the transfer context shared through the
 * constructor.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Output side of a model transfer: names the main entities of one group and adds the keys of
 * extra records the group needs.
 */
public abstract class AbstractModelOutComponent {
    protected final TransferContext context;

    protected AbstractModelOutComponent(TransferContext context) {
        this.context = context;
    }

    public abstract List<String> listRelativeMainEntityNames();

    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        // By default no extra keys are added; a new empty map is returned on every call.
        return new HashMap<>(0);
    }

    /** Primary keys of all records of the entity whose field holds one of the values. */
    protected Set<Object> quickLoadAllPks(String entityName, String field, Set<Object> values) {
        // The keys are gathered into a set, so the result holds each key only once.
        return new HashSet<>(QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{new QFilter(field, "in", values)}, null, -1));
    }
}
