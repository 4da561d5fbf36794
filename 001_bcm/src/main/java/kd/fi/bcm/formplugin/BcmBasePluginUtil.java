/*
 * Static helpers that carry out the shared behaviour of plug-ins, taking a BCMBaseFunction and
 * reading model, user and application from it. They cover permission and licence checks, replacing
 * dimension fields with single-member F7 controls, operation logging, building the organisation
 * tree with member-level visibility, and saving the user's last selection per dimension. The tree
 * path runs queryOrgs, then removeHiddenOrgs unless permission is ignored, then TreeBuilder.
 * removeHiddenOrgs edits the collection it is given in place.
 */
package kd.fi.bcm.formplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * Helpers shared by the plug-in base classes.
 */
public class BcmBasePluginUtil {

    /** Page fields kept in the user's selection (they carry the same names there). */
    static final Set<String> USER_SELECT_FIELDS = new HashSet<>(
            Arrays.asList("scenario", "year", "period", "currency", "cslscheme", "entity"));

    /**
     * Checks a function permission of the user on a model (a dimension object of type bcm_model).
     * On a galaxy system the check is made on the organisation root instead. 0 means no permission.
     */
    public static int checkPermission(long userId, long modelId, String appId, String entityNum, String permItemId) {
        // The system property is compared ignoring case; any other value, or no property at all,
        // takes the model check below.
        if ("true".equalsIgnoreCase(System.getProperty("isGalaxySystem"))) {
            // The model id is not used on this branch, so on such a system the answer is the same
            // for every model.
            return PermissionServiceHelper.checkPermission(userId, "bos_org", 0L, appId, entityNum, permItemId);
        }
        return PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, appId, entityNum, permItemId);
    }

    /** Whether the user holds the permission item on the model or is its root user. */
    static boolean hasPermission(long userId, long modelId, String appId, String entityNum, String permItemId) {
        // Root permission is looked up only when the item check returns 0, so a user holding the
        // item skips the second lookup.
        return checkPermission(userId, modelId, appId, entityNum, permItemId) != 0
                || MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }

    /**
     * Replaces the control of a dimension field (scenario, year, period...) by a single-member F7
     * over the model's members of that dimension; other fields keep their control.
     */
    static void onGetSingleMemberF7(BCMBaseFunction plugin, Map<String, SingleF7TypeEnum> types, OnGetControlArgs e) {
        String key = e.getKey();
        SingleF7TypeEnum type = types.get(key);
        long modelId = plugin.getModelId();
        // Leaves the default control in place when the field has no F7 type, the page has no model
        // yet, or the key is not a dimension number.
        if (type == null || modelId == 0L || !DimTypesEnum.include(key)) {
            return;
        }
        // The field key doubles as the dimension number; a model without that dimension gives null
        // or 0, and the field keeps its control.
        Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.getDimTypesEnumByNumber(key).getNumber());
        if (dimId == null || dimId == 0L) {
            return;
        }
        IDataModel model = plugin.getPlugin().getView().getModel();
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(plugin.getPlugin().getView(),
                model, modelId, dimId, key, null, false, type);
        // A plug-in that implements the listener is registered, so it can adjust the selection
        // before the F7 opens.
        if (plugin instanceof BeforeF7SelectListener) {
            f7.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
        }
        // Setting the control on the event is what makes the page use the F7 for this key.
        e.setControl(f7);
    }

    /** Passes the custom data of the field to the F7 being opened. */
    static void putF7CustomData(BeforeF7SelectEvent e, Map<String, Object> customData) {
        if (customData != null && !customData.isEmpty()) {
            // Merged into the existing custom params, so an entry with a key the F7 already
            // carries overwrites it.
            e.getFormShowParameter().getCustomParams().putAll(customData);
        }
    }

    static String getKey(Object source) {
        // null for any event source that is not a control.
        return source instanceof Control ? ((Control) source).getKey() : null;
    }

    /** Stops a page from opening when its licence or the platform version does not allow it. */
    static void checkLicence(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter) e.getSource();
        LicenseCheckResult result = BcmLicenceControl.check(fs.getAppId(), fs.getFormId());
        // A result that reports no licence gives its own message; otherwise, a null result
        // included, the version check decides. If the message is null or empty, the page opens.
        String msg = result != null && !Boolean.TRUE.equals(result.getHasLicense()) ? result.getMsg()
                : BcmLicenceControl.checkByVersion(fs);
        if (msg != null && !msg.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(msg);
        }
    }

    /** Whether the model has a dimension of the given number. */
    static boolean hasDimension(long modelId, String dimNumber) {
        return QueryServiceHelper.exists("bcm_dimension",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
    }

    /** Writes an operation log of the plug-in's model, filed under the plug-in's application. */
    static void writeLog(BCMBaseFunction plugin, String bizEntityNumber, long modelId, String opName, String opDescription) {
        // A model id of 0 is logged as no model.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId == 0L ? null : modelId, bizEntityNumber);
        String appId = plugin.getBizAppId();
        if (appId != null && !appId.isEmpty()) {
            // The page's app id is mapped to the application's id through AppMetadataCache; with
            // no app id the log keeps whatever buildLogInfo set.
            logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
        }
        OperationLogUtil.writeOperationLog(logInfo);
    }

    /** Throws when the user may not run the operation on the entity in the plug-in's model. */
    static void checkPerm(BCMBaseFunction plugin, String opkey, String entityNumber) {
        BcmFunPermissionHelper.checkPerm(opkey, entityNumber, plugin.getModelId(), plugin.getUserId(), plugin.getBizAppId());
    }

    /** Organisation members of the model matching the builder's conditions, in tree order. */
    static DynamicObjectCollection queryOrgs(long modelId, QFBuilder builder) {
        // A builder passed in is modified: the model condition is added to the caller's own
        // object.
        QFBuilder qf = builder == null ? new QFBuilder() : builder;
        qf.add("model", "=", modelId);
        return QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name,parent,parent.id as parent_id,isleaf,storagetype,currency.name,model,dseq", qf.toArray(), "dseq");
    }

    /**
     * Drops the members the user may not see (a model manager sees all) and returns the user's
     * permission per member id, or null for a model manager.
     */
    static Map<Long, Integer> removeHiddenOrgs(DynamicObjectCollection orgs, long modelId) {
        if (MemberPermHelper.isModelManager(modelId)) {
            return null;
        }
        Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        // A model without an entity dimension is queried with dimension id 0.
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimId == null ? 0L : dimId, modelId);
        // The parent-child relation is built from the full collection before any row is removed,
        // so memberCanShow sees every member.
        Map<Long, List<Long>> relation = MemberPermHelper.BuildPCRelation(orgs);
        // Rows are removed from the caller's collection itself; the caller then holds only the
        // visible members.
        orgs.removeIf(org -> !MemberPermHelper.memberCanShow(org.getLong("id"), permMap, relation));
        return permMap;
    }

    /**
     * The organisation tree of the model as far as the user may see it (all of it when ignorePerm),
     * or null when empty.
     */
    static Object initOrgTree(long modelId, String showType, boolean isCsl, boolean isOpened, boolean ignorePerm) {
        DynamicObjectCollection orgs = queryOrgs(modelId, null);
        if (!ignorePerm) {
            // The permission map returned is not needed here; only the filtering matters.
            removeHiddenOrgs(orgs, modelId);
        }
        // An empty collection, whether from the query or after filtering, gives no tree.
        OrgTreeNode root = orgs.isEmpty() ? null : TreeBuilder.getOrgCslTree(orgs, showType, isCsl);
        if (root != null) {
            root.SetIsOpened(isOpened);
        }
        return root;
    }

    /** Saves the member now in the page's field as the user's choice of that dimension in the model, with the config userSelect carries. */
    static void saveUserSelect(BCMBaseFunction plugin, String key, UserSelectModel userSelect) {
        long modelId = plugin.getModelId();
        if (modelId == 0L) {
            return;
        }
        Object value = plugin.getPlugin().getView().getModel().getValue(key);
        // Only keys in USER_SELECT_FIELDS whose value is a base data object give a member id; any
        // other key yields null.
        String id = value instanceof DynamicObject && USER_SELECT_FIELDS.contains(key) ? ((DynamicObject) value).getString("id") : null;
        // Nothing is saved when there is neither a member nor a config to store. For example, an
        // empty "year" field with no config returns here.
        if (id == null && (userSelect.getConfig() == null || userSelect.getConfig().isEmpty())) {
            return;
        }
        userSelect.setModel(String.valueOf(modelId));
        userSelect.setModifier(String.valueOf(plugin.getUserId()));
        userSelect.setApplication(plugin.getApplicationType());
        // With no member id the switch takes the empty case, so only model, modifier, application
        // and config are saved. "entity", the one field without a case of its own, falls to
        // default and is saved as the org.
        switch (id == null ? "" : key) {
            case "":
                break;
            case "scenario":
                userSelect.setScene(id);
                break;
            case "year":
                userSelect.setYear(id);
                break;
            case "period":
                userSelect.setPeriod(id);
                break;
            case "currency":
                userSelect.setCurrency(id);
                break;
            case "cslscheme":
                userSelect.setCslScheme(id);
                break;
            default:
                userSelect.setOrg(id);
                break;
        }
        // userSelect is changed in place before saving, so after the call the caller's object
        // holds the model, modifier and member.
        UserSelectServiceHelper.saveUserSelect(userSelect);
    }
}
