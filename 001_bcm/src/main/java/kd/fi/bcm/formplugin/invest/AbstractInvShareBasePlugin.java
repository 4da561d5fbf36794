/*
 * Base list plugin for the investment share pages. It supplies localized status and operation
 * texts, an org permission check against the page cache and the cached permission map, a dimension
 * id lookup and an export wrapper. Subclasses must supply getEntityBaseMemberId.
 */
package kd.fi.bcm.formplugin.invest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * Base of the investment share pages: operation texts for the log and the org permission checks.
 */
public abstract class AbstractInvShareBasePlugin extends AbstractBaseListPlugin {

    protected String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "AbstractInvShareBasePlugin_0", "fi-bcm-formplugin");
    }

    protected String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "AbstractInvShareBasePlugin_1", "fi-bcm-formplugin");
    }

    protected String getOperationExport() {
        return ResManager.loadKDString("导出", "AbstractInvShareBasePlugin_2", "fi-bcm-formplugin");
    }

    /** True when the user holds the org with some permission (read or write); the root holds all. */
    protected boolean checkOrgMemberIsReadWrite(String orgId) {
        if (orgId == null) {
            return false;
        }
        // The page cache flag is compared with the string "true", so a missing entry counts as not
        // root and the permission map is consulted.
        if ("true".equals(getPageCache().get("isroot"))) {
            return true;
        }
        Object perm = getPermMapFromCache().get(orgId);
        // An org absent from the permission map, or mapped to NOPERM, gives false. Any other
        // stored value gives true.
        return perm != null && LongUtil.toLong(perm) != PermEnum.NOPERM.getValue();
    }

    /** Id of the model's dimension of the given number, 0 when there is none. */
    protected long queryDimensionId(long modelId, String number) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return dim == null ? 0L : dim.getLong("id");
    }

    protected void exportData(String entityName, QFilter[] filters) {
        try {
            // Any exception from the three-argument export, checked or unchecked, is rethrown as a
            // business exception that carries only its message.
            exportData(entityName, filters, null);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public abstract long getEntityBaseMemberId(Object orgId);
}
