/*
 * Backs a table adjustment page. It records which F7 (base data) fields the dimensions need, then
 * adds them to the entity, builds text edit elements, and works out the audit trail and process
 * members an adjustment is written to. initNewStylePageViewPanel and bindCtrlMapping share state
 * only through the page cache key F7_MAP_FIELDS, so the first must run before the second, possibly
 * in an earlier request. getAdjAtMemString also leaves its result in the page cache under
 * ADJUST_AT_MEM for later requests.
 */
package kd.fi.bcm.formplugin.report;

import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * Base of the table adjustment page: F7 fields of the common dimensions, a grid built at run time,
 * and the process and audit trail members that adjustments are saved to.
 */
public class BaseTableAdjustplugin extends AbstractBaseFormPlugin implements DynamicPage {
    protected static final String SELECTCELL = "selectDimCell";
    protected static final String ADJUST_AT_MEM = "adjustatmem";
    private static final String F7_MAP_FIELDS = "f7MapFields";

    /** Keeps the F7 fields to show for the dimensions (member entity number to dimension). */
    protected void initNewStylePageViewPanel(Map<String, DynamicObject> entityNum2Dim) {
        // Keys are joined with ";" because bindCtrlMapping splits on that character. An empty map
        // stores an empty string, and bindCtrlMapping then returns without doing anything.
        StringJoiner fields = new StringJoiner(";");
        entityNum2Dim.forEach((entityNum, dim) -> fields.add(sugarF7Key(entityNum, dim.getString("number"))));
        getPageCache().put(F7_MAP_FIELDS, fields.toString());
    }

    /** Adds the F7 fields kept by initNewStylePageViewPanel that the entity lacks. */
    protected void bindCtrlMapping(Map<String, DynamicObject> entityNum2Dim) {
        // Reads from the page cache rather than the map argument, so the fields come from whatever
        // was stored last, not from entityNum2Dim.
        String f7MapFields = getPageCache().get(F7_MAP_FIELDS);
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        MainEntityType mainEntityType = getModel().getDataEntityType();
        for (String field : f7MapFields.split(";")) {
            // A field that is already a property is skipped, so calling this again never adds the
            // same control twice.
            if (!mainEntityType.getProperties().containsKey(field)) {
                // The base data entity number is the key cut at its last underscore. For example,
                // "bcm_abc_entity" becomes "bcm_abc". Because the key was lower-cased, the entity
                // number passed on is lower-case too.
                DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("fieldsetpanelap"), mainEntityType, field,
                        field.substring(0, field.lastIndexOf('_')), getModel(), getView());
            }
        }
    }

    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // Locale.ENGLISH keeps the lower-casing the same on every server locale. For example,
        // ("bcm_abc", "Entity") gives "bcm_abc_entity".
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    protected TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle, boolean lock) {
        // The third constructor argument is always an empty string here.
        TextEditElement element = new TextEditElement(name, sign, "");
        element.setEditStyle(editStyle);
        element.setWidth(width);
        // When lock is true the element is locked in all three of the new, edit and view states.
        // When it is false no lock is set at all.
        if (lock) {
            element.setLock("new,edit,view");
        }
        return element;
    }

    /** Data source of the audit trail member of the number, in the model the page was opened with ("model"). */
    protected String getAuditDatasource(String atNumber) {
        // Both filters must match: the model id passed as the page's custom parameter and the
        // member number. If no row matches, the method returns null.
        DynamicObject at = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "datasource",
                new QFilter[]{new QFilter("model", "=", getFormCustomParam("model")), new QFilter("number", "=", atNumber)});
        return at == null ? null : at.getString("datasource");
    }

    /** The audit trail member adjustments go to (first one of the data source, else "CWP"), kept in the page cache. */
    protected String getAdjAtMemString(String cube, String datasource) {
        String adjAtMem = "CWP";
        // A null data source skips the query and keeps "CWP". So does a query that finds no rows.
        if (datasource != null) {
            DynamicObjectCollection ats = QueryServiceHelper.query("bcm_audittrialmembertree", "number",
                    new QFilter[]{new QFilter("model", "=", MemberReader.findModelIdByNum(cube)), new QFilter("datasource", "=", datasource)});
            if (!ats.isEmpty()) {
                // Takes the first row returned. The query sets no order, so when several members
                // share the data source, which one wins is not fixed here.
                adjAtMem = ats.get(0).getString("number");
            }
        }
        // The value is cached even when it is the "CWP" default.
        getPageCache().put(ADJUST_AT_MEM, adjAtMem);
        return adjAtMem;
    }

    /** Process members go to their adjusting member (ERAdj for the E processes, else RAdj), audit trail to the adjusting one. */
    protected String dealProcessAndAudit(String dim, String mem, String adjustAtMem) {
        // The dimension name is matched ignoring case, but the "E" prefix is case-sensitive. For
        // example, ("process", "E1") gives "ERAdj", while ("Process", "e1") and ("Process", null)
        // give "RAdj".
        if ("Process".equalsIgnoreCase(dim)) {
            return mem != null && mem.startsWith("E") ? "ERAdj" : "RAdj";
        }
        // When adjustAtMem is null, an AuditTrail member falls through and is returned unchanged,
        // as is every other dimension.
        if ("AuditTrail".equalsIgnoreCase(dim) && adjustAtMem != null) {
            return adjustAtMem;
        }
        return mem;
    }
}
