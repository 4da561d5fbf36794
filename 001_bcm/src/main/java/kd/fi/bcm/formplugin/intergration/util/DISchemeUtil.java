/*
 * Deletes the default JSON mappings, or the single and group member mappings, of the given
 * dimension maps.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Removal of the mappings that hang on dimension maps of a data integration scheme.
 */
public class DISchemeUtil {

    private DISchemeUtil() {
    }

    /** Deletes the default (JSON) mappings of the dimension maps. */
    public static void deleteDefMapping(Collection<Long> dimMapIds) {
        DeleteServiceHelper.delete("bcm_ismapjson", new QFilter("dimmapid", "in", dimMapIds).toArray());
    }

    /** Deletes the single and group member mappings of the dimension maps. */
    public static void deleteMemberMap(Collection<Long> dimMapIds) {
        // The one "dimmapid in" filter is reused for both member-map tables.
        QFilter filter = new QFilter("dimmapid", "in", dimMapIds);
        DeleteServiceHelper.delete("bcm_issinglemap", filter.toArray());
        DeleteServiceHelper.delete("bcm_isgroupmap", filter.toArray());
    }
}
