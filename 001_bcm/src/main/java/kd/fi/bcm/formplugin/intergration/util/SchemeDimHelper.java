/*
 * Looks up the id of an AI mapping option by its number, using a single query on the option form.
 */
package kd.fi.bcm.formplugin.intergration.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.FormConstant;

/**
 * Lookups of integration scheme settings.
 */
public class SchemeDimHelper {

    private SchemeDimHelper() {
    }

    /** Id of the AI mapping option of this number (e.g. bcm_distance), 0 when there is none. */
    public static long getMappingOptionId(String number) {
        DynamicObject option = QueryServiceHelper.queryOne(FormConstant.FORM_AIMAPPINGOPTION, "id", new QFilter[]{new QFilter("number", "=", number)});
        // queryOne gives null when no option has the number, so callers must read 0 as absent.
        return option == null ? 0L : option.getLong("id");
    }
}
