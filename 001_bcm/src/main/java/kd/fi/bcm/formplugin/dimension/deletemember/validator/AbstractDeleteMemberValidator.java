/*
 * Base of the reference checks that MemberDelete runs before deleting members. Each subclass works
 * on the shared DelMembContext and implements validate, which MemberDelete reaches through the
 * public check; a present message refuses the deletion.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * One reference check run before members are deleted; a message means the deletion is refused.
 * Lower weights run first.
 */
public abstract class AbstractDeleteMemberValidator {

    /**
     * Same project string that MemberDelete passes to ResManager.loadKDString.
     */
    protected static final String SYSTEM_TYPE = "fi-bcm-formplugin";

    protected final DelMembContext ctx;

    protected AbstractDeleteMemberValidator(DelMembContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Package-private, so implementations must sit in this package.
     */
    abstract Optional<String> validate();

    public int getWeight() {
        return 0;
    }

    public Optional<String> check() {
        return validate();
    }

    protected Map<Long, String> getIdNameMap() {
        return ctx.getIdNameMap();
    }

    /** Numbers of the model's user-defined dimensions in their order. */
    protected List<String> getUserDimNums() {
        // Queries the dimensions on every call; no result is kept.
        return QueryDimensionServiceHelper.getUserDefineDim(ctx.getModelId()).stream().map(x -> x.getString("number")).collect(Collectors.toList());
    }
}
