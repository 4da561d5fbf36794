/*
 * Chooses the action class for dimension member buttons. Member actions are chosen by dimension
 * number, with Year, InternalCompany, MyCompany and Process getting their own subclasses, and cut
 * actions by entity name, with the extend structure entity getting ExtendsAction. Anything else
 * falls back to DimemberBaseAction.
 */
package kd.fi.bcm.formplugin.dimension.factory;

import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.action.ExtendsAction;
import kd.fi.bcm.formplugin.dimension.action.FYAction;
import kd.fi.bcm.formplugin.dimension.action.InterCompanyAction;
import kd.fi.bcm.formplugin.dimension.action.MyCompanyAction;
import kd.fi.bcm.formplugin.dimension.action.ProcessAction;

/**
 * Picks the member action (button checks) that fits a dimension.
 */
public class DimensionFactory {

    private static final String EXTEND_ENTITY = "bcm_structofextend";

    private DimensionFactory() {
    }

    public static DimemberBaseAction getDimesionMemberAction(String id, String dimensionNumber, String entityName, String actionId) {
        // A switch on a null string throws NullPointerException, so a null number is handled
        // first.
        if (dimensionNumber == null) {
            return new DimemberBaseAction(id, null, entityName, actionId);
        }
        switch (dimensionNumber) {
            case "Year":
                return new FYAction(id, dimensionNumber, entityName, actionId);
            case "InternalCompany":
                return new InterCompanyAction(id, dimensionNumber, entityName, actionId);
            case "MyCompany":
                return new MyCompanyAction(id, dimensionNumber, entityName, actionId);
            case "Process":
                return new ProcessAction(id, dimensionNumber, entityName, actionId);
            default:
                return new DimemberBaseAction(id, dimensionNumber, entityName, actionId);
        }
    }

    public static DimemberBaseAction getMemberCutAction(String id, String dimensionNumber, String entityName, String actionId, String modelid, Long schemeId) {
        if (EXTEND_ENTITY.equals(entityName)) {
            // The ternary unboxes schemeId, so a null one is passed as 0 instead of throwing.
            return new ExtendsAction(id, dimensionNumber, entityName, actionId, modelid, schemeId == null ? 0L : schemeId);
        }
        // The base action gets the model id here but no scheme id.
        return new DimemberBaseAction(id, dimensionNumber, entityName, actionId, modelid);
    }
}
