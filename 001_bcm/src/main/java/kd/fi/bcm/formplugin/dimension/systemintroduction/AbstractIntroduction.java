/*
 * Updates introduced dimension members from the platform data they came from. doIntroduction fixes
 * the order: a subclass picks the members, reads the platform values for them as maps keyed by
 * string, then compares and saves, returning how many changed. The helpers give subclasses the
 * stored-member filter, the copying of names onto share copies and the operation log. All of these
 * are scoped by the model id and dimension id given at construction.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;

/**
 * Brings members of a dimension up to date with the platform data they were introduced from:
 * load the members, read the platform values, then compare and save.
 */
public abstract class AbstractIntroduction {

    protected final long modelId;
    protected final long dimId;

    protected AbstractIntroduction(long modelId, long dimId) {
        this.modelId = modelId;
        this.dimId = dimId;
    }

    abstract DynamicObject[] getNeedDimensionMembers();

    public abstract Map<String, Map<String, String>> getSystemBasisInfo(DynamicObject[] dys);

    public abstract int compareAndUpdate(DynamicObject[] dys, Map<String, Map<String, String>> routeNumber);

    /** Runs the introduction and gives the number of members updated. */
    public int doIntroduction() {
        DynamicObject[] members = getNeedDimensionMembers();
        // With no members, the platform read and the compare are skipped and 0 is returned.
        if (members == null || members.length == 0) {
            return 0;
        }
        return compareAndUpdate(members, getSystemBasisInfo(members));
    }

    /** Stored (not shared) members of this dimension. */
    protected QFilter getSystemTypeOfBcmTreeMember() {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimId);
        // Storage type "3" marks share members; they are updated through syncShareNode instead.
        filter.and("storagetype", "!=", "3");
        return filter;
    }

    /** Copies the new names of updated members onto their shared copies. */
    protected void syncShareNode(String entityName, List<DynamicObject> updated) {
        for (DynamicObject member : updated) {
            // One load runs per updated member, and share copies are matched by model and number,
            // not by dimension.
            DynamicObject[] shares = BusinessDataServiceHelper.load(entityName, "id,name,simplename", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("number", "=", member.getString("number")), new QFilter("storagetype", "=", "3")});
            for (DynamicObject share : shares) {
                share.set("name", member.get("name"));
                share.set("simplename", member.get("simplename"));
            }
            // Saving is skipped when a member has no share copies.
            if (shares.length > 0) {
                SaveServiceHelper.save(shares);
            }
        }
    }

    protected void writeLog(String opName, String opDescription, String entityName) {
        OperationLogUtil.writeOperationLog(opName, opDescription, modelId, entityName);
    }
}
