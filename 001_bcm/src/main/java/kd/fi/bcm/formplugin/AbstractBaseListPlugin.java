/*
 * Shared base of the list plug-ins, mostly delegating to BcmBasePluginUtil with itself as context.
 * The model is read through getModelId and cached in the page under FormConstant.KEY_MODEL_ID.
 * refreshBillByUserSelect fills a page from the saved selection, and propertyChangedModelUse saves
 * a new model. Both end in fillUserSelect, which writes the dimension fields with change events
 * held back. Organisation permissions are worked out once by delOrgMenberPerm and kept in the page
 * cache as JSON, which checkOrgMemberIsOnlyRead reads later. Each toolbar click first passes
 * checkPerm with the item key as the operation.
 */
package kd.fi.bcm.formplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.FormConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * Base of the application's list plug-ins. Besides what the form base offers (model, user,
 * permission, logs, single-member F7s, licence gate) it keeps the user's choice of model and
 * dimension members between visits, builds the organisation tree the user may see and checks the
 * permission of every toolbar item before it runs.
 */
public abstract class AbstractBaseListPlugin extends AbstractListPlugin
        implements BCMBaseFunction, IOperationLog, BeforeF7SelectListener, ListRowClickListener {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractBaseListPlugin.class);

    /**
     * Page cache key of the JSON map from organisation id to permission value.
     */
    private static final String PERM_MAP = "permMap";

    /**
     * Dimension field keys registered by subclasses, with the kind of member each single-member F7
     * offers.
     */
    private final Map<String, SingleF7TypeEnum> singleF7Types = new HashMap<>();

    /** Data provider of lists that show texts in the user's language. */
    public static class LangListDataProvider extends ListDataProvider {
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getBizAppId() {
        return BCMBaseFunction.super.getBizAppId();
    }

    /** The model of the page as the base resolves it, whatever a subclass makes of getModelId. */
    protected long loadModelId() {
        // Useful where a subclass's getModelId returns a disclosure model id instead, as
        // AbstractBaseDMListPlugin does.
        return BCMBaseFunction.super.getModelId();
    }

    /** Lets a subclass adjust rows of the list entity before they are stored. */
    public void handleDys(DynamicObject[] dys) {
    }

    @Override
    public String getBizEntityNumber() {
        // Name of the data model's entity type, used as the entity of every log written here.
        return getModel().getDataEntityType().getName();
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        BcmBasePluginUtil.writeLog(this, getBizEntityNumber(), getModelId(), opName, opDescription);
    }

    /** Writes one log per (operation, description) pair. */
    protected void writeBatchLogs(PairList<String, String> logs, long modelId) {
        // p1 of each pair is the operation name and p2 its description; every log uses the given
        // model, not the page's.
        for (Pair<String, String> log : logs) {
            BcmBasePluginUtil.writeLog(this, getBizEntityNumber(), modelId, log.p1, log.p2);
        }
    }

    public String getPermEntity(String entityId) {
        return entityId;
    }

    public void checkPerm(String opkey) {
        // Checks against the view's entity after getPermEntity, which a subclass may override to
        // check a different entity.
        checkPerm(opkey, getPermEntity(getView().getEntityId()));
    }

    public void checkPerm(String opkey, String entityNumber) {
        BcmBasePluginUtil.checkPerm(this, opkey, entityNumber);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs after the base handling of every toolbar click, with the item key as the permission
        // operation, so a refused item fails before its own handler.
        checkPerm(evt.getItemKey());
    }

    protected void doCheckPermission(String entityNum, String permItemId) {
        // Uses the page's model and looks up the application's id in the metadata cache by
        // getBizAppId.
        doCheckPermission(entityNum, permItemId, getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId());
    }

    /** Throws unless the user holds the permission item on the model or is its root user. */
    protected void doCheckPermission(String entityNum, String permItemId, Long modelId, String appId) {
        if (!BcmBasePluginUtil.hasPermission(getUserId(), modelId, appId, entityNum, permItemId)) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "fi-bcm-formplugin"));
        }
    }

    /** Whether a model is chosen; tells the user to choose one when not. */
    protected boolean validator() {
        // 0 means no model is chosen; the notice is shown and false returned, so the caller is
        // expected to stop.
        if (getModelId() != 0L) {
            return true;
        }
        getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin"));
        return false;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The licence check follows the superclass's own preparation.
        BcmBasePluginUtil.checkLicence(e);
    }

    /**
     * Fills the given map in place; a repeated key takes the last type.
     */
    protected void asMapF7toType(List<String> keys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        for (String key : keys) {
            map.put(key, type);
        }
    }

    protected void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
        // Adds to earlier registrations and replaces the type of a key registered again.
        singleF7Types.putAll(map);
    }

    /** Whether the dimension F7s of this list pick one member only. */
    public boolean isSingleF7() {
        // False by default; when true, beforeF7Select switches off multi-select on list-based F7s.
        return false;
    }

    /** Custom parameters handed to the F7 of the field when it opens. */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Empty by default, so F7s open with no extra parameters.
        return Collections.emptyMap();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The registered fields are handed to the util on every control request.
        BcmBasePluginUtil.onGetSingleMemberF7(this, singleF7Types, e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Custom data goes first and applies to every F7 of the page, looked up by the key of the
        // source control.
        BcmBasePluginUtil.putF7CustomData(e, getF7CustomData(BcmBasePluginUtil.getKey(e.getSource())));
        // Multi-select is switched off only when the F7 opens as a list; other show parameters are
        // left alone.
        if (isSingleF7() && e.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) e.getFormShowParameter()).setMultiSelect(false);
        }
        // Only single-member F7s get the filter hook.
        if (e.getSource() instanceof BasedataEditSingleMemberF7) {
            setSingleF7Filter((BasedataEditSingleMemberF7) e.getSource());
        }
    }

    /** Lets a subclass narrow the members a single-member F7 offers before it opens. */
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
    }

    /**
     * Fills the page from the user's last choice: the model when none is set, then the given
     * dimension fields as chosen for that model.
     */
    protected void refreshBillByUserSelect(List<String> dimKeys, boolean updateView) {
        // A model already set on the page wins; the saved selection is consulted only when
        // getModelId is 0.
        if (getModelId() == 0L) {
            UserSelectModel last = UserSelectServiceHelper.getUserSelect(String.valueOf(getUserId()),
                    UserSelectServiceHelper.defaultFileds, getApplicationType());
            // A missing saved selection, or no model in it, gives 0, and the model field is then
            // left untouched.
            long modelId = last == null ? 0L : LongUtil.toLong(last.getModel());
            if (modelId != 0L) {
                getModel().setValue(getModelSign(), modelId);
            }
        }
        // Read again, because the model field may just have been set above.
        long modelId = getModelId();
        if (modelId != 0L) {
            // Caching the id lets propertyChangedModelUse recognise later that the model has not
            // changed.
            getPageCache().put(FormConstant.KEY_MODEL_ID, String.valueOf(modelId));
            // A model known from the cache or the opener's parameter is shown in an empty model field too.
            if (getSignValue() == null && getModel().getDataEntityType().getProperties().containsKey(getModelSign())) {
                getModel().setValue(getModelSign(), modelId);
            }
        }
        // Runs even when the model is 0, which empties every listed field.
        fillUserSelect(dimKeys, modelId);
        if (updateView) {
            // A full refresh, unlike fillUserSelect's field-by-field updates.
            getView().updateView();
        }
    }

    /**
     * After the model changed: remembers it and refills the dimension fields for it. Run for a change
     * of another field (the relation search also calls it for scenario, year and period), the model is
     * still the one the page caches, and the fields stay as picked.
     */
    protected void propertyChangedModelUse(List<String> dimKeys) {
        long modelId = getModelId();
        // Model 0 never takes this early return, so clearing the model always goes on to reset the
        // cache entry and the fields.
        if (modelId != 0L && String.valueOf(modelId).equals(getPageCache().get(FormConstant.KEY_MODEL_ID))) {
            return;
        }
        // A cleared model caches null instead of an id.
        getPageCache().put(FormConstant.KEY_MODEL_ID, modelId == 0L ? null : String.valueOf(modelId));
        if (modelId != 0L) {
            // Only the model is saved as the user's choice (setOnlyModel), with the current user
            // as modifier and the page's application.
            UserSelectModel userSelect = newUserSelect(modelId);
            userSelect.setOnlyModel(true);
            UserSelectServiceHelper.saveUserSelect(userSelect);
        }
        // With model 0 this empties every listed field.
        fillUserSelect(dimKeys, modelId);
    }

    /**
     * After a dimension field changed: remembers the new member. Returns whether the change should
     * be handled further: an emptied field is only when allowEmpty.
     */
    protected Boolean propertyChangedDimUse(String key, Object newValue, boolean updateView, boolean allowEmpty) {
        if (newValue == null) {
            // A cleared field saves nothing, so the previous choice stays stored; the answer is
            // allowEmpty itself.
            return allowEmpty;
        }
        // An empty UserSelectModel goes to the util together with the field key.
        savetUserSelectWhenOtherChange(key, new UserSelectModel());
        if (updateView) {
            getView().updateView(key);
        }
        return Boolean.TRUE;
    }

    protected void savetUserSelectWhenOtherChange(String key, UserSelectModel userSelect) {
        BcmBasePluginUtil.saveUserSelect(this, key, userSelect);
    }

    protected void saveUserChangedCslscheme(Object newValue) {
        // A cleared organisation view saves nothing.
        if (newValue != null) {
            savetUserSelectWhenOtherChange("cslscheme", new UserSelectModel());
        }
    }

    private UserSelectModel newUserSelect(long modelId) {
        UserSelectModel userSelect = new UserSelectModel();
        userSelect.setModel(String.valueOf(modelId));
        userSelect.setModifier(String.valueOf(getUserId()));
        userSelect.setApplication(getApplicationType());
        return userSelect;
    }

    /**
     * Sets the dimension fields to the members the user chose last in the model (empty when none),
     * without raising their change events.
     */
    private void fillUserSelect(List<String> dimKeys, long modelId) {
        // With model 0 no query is run, and every listed field is emptied.
        DynamicObject userSelect = modelId == 0L ? null : UserSelectServiceHelper.getUserSelectDynamicObject(
                String.valueOf(modelId), String.valueOf(getUserId()), UserSelectServiceHelper.defaultFileds, getApplicationType());
        // beginInit and endInit hold back the change events, so change handlers do not run for
        // these writes.
        getModel().beginInit();
        for (String key : dimKeys) {
            // A key outside USER_SELECT_FIELDS, or no saved selection, gives 0. Example: a saved
            // id 42 under a listed key sets 42, while a saved 0 sets null.
            long id = userSelect == null || !BcmBasePluginUtil.USER_SELECT_FIELDS.contains(key) ? 0L : LongUtil.toLong(userSelect.get(key));
            getModel().setValue(key, id == 0L ? null : id);
        }
        getModel().endInit();
        // The views are refreshed only after endInit, one field at a time.
        for (String key : dimKeys) {
            getView().updateView(key);
        }
    }

    /** Sets the model's default organisation view on the page. */
    protected void initCslschemeValue(String modelId, boolean isUpdateView) {
        CslSchemeUtils.setDefaultCslSchemeValue(modelId, isUpdateView, getView());
    }

    /** Shows the organisation view field only when the model has organisation views to choose. */
    protected void checkGradeOrgScheme() {
        long modelId = getModelId();
        // Only enabled organisation views of the model count; with model 0 no query is made and
        // the field is hidden.
        boolean hasScheme = modelId != 0L && QueryServiceHelper.exists("bcm_cslscheme",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("isenable", "=", true)});
        getView().setVisible(hasScheme, "cslscheme");
    }

    protected Object initOrgTree(long modelId, String showType, boolean isCsl, boolean isOpened) {
        // Passes isIgnoreOrgPermFilter, so a subclass widens the tree by overriding that method
        // alone.
        return BcmBasePluginUtil.initOrgTree(modelId, showType, isCsl, isOpened, isIgnoreOrgPermFilter());
    }

    /** Whether the organisation tree shows every organisation, whatever the user's permission. */
    public boolean isIgnoreOrgPermFilter() {
        return false;
    }

    protected DynamicObjectCollection getCustomOrgDynamicObjectCollection(Long modelId, QFBuilder builder) {
        return BcmBasePluginUtil.queryOrgs(modelId, builder);
    }

    /**
     * Drops the organisations the user may not see and keeps the user's permission per
     * organisation in the page ("isroot" for a model manager, who sees all).
     */
    protected void delOrgMenberPerm(DynamicObjectCollection orgs, Long modelId) {
        // A null map from the util marks a user who sees everything: "isroot" becomes "true" and
        // an empty map is cached. Ids are turned into strings because JSON object keys are
        // strings, and checkOrgMemberIsOnlyRead looks them up by string id.
        Map<Long, Integer> permMap = BcmBasePluginUtil.removeHiddenOrgs(orgs, modelId);
        Map<String, Integer> cache = new HashMap<>();
        if (permMap != null) {
            permMap.forEach((id, perm) -> cache.put(String.valueOf(id), perm));
        }
        getPageCache().put("isroot", String.valueOf(permMap == null));
        getPageCache().put(PERM_MAP, SerializationUtils.toJsonString(cache));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Integer> getPermMapFromCache() {
        String json = getPageCache().get(PERM_MAP);
        // Without a cached map, callers get an empty modifiable map; they read values as Object
        // and convert them with LongUtil.toLong.
        return json == null ? new HashMap<>() : SerializationUtils.fromJsonString(json, Map.class);
    }

    protected boolean checkOrgMemberIsOnlyRead(String orgId) {
        // A null id or a root user is never read-only, and neither is an organisation missing from
        // the map.
        if (orgId == null || "true".equals(getPageCache().get("isroot"))) {
            return false;
        }
        Object perm = getPermMapFromCache().get(orgId);
        // Example: with {"7": READONLY's value} cached, organisation "7" is read-only; any other
        // value is not.
        return perm != null && LongUtil.toLong(perm) == PermEnum.READONLY.getValue();
    }

    protected boolean isModelManager(long modelId) {
        return MemberPermHelper.isModelManager(modelId);
    }

    protected long getEntityBaseMemberId(Long entityId) {
        return TreeStructureServiceHelper.getEntityBaseMemberId(entityId);
    }

    /** Opens the import of the entity through the given import plug-in. */
    protected void invokeOperation(String entityName, String importPlugin, String title, String actionId) {
        // The close callback carries actionId, so the import's result comes back to this plug-in
        // under that id; the page's model and application go along.
        AbsCommonImport.invokeOperation(entityName, importPlugin, new CloseCallBack(this, actionId), getModelId(),
                getApplicationType(), getView(), title);
    }

    /**
     * Exports the rows of the entity matching the filters with the entity's export template and
     * hands the file to the user; a title is logged as the operation.
     */
    protected void exportData(String entityName, QFilter[] filters, String title) throws Exception {
        // All matching rows are loaded into memory at once through the cache-backed loader.
        DynamicObject[] rows = BusinessDataServiceHelper.loadFromCache(entityName, filters).values().toArray(new DynamicObject[0]);
        String url = ExportUtil.export(rows, getBizAppId(), entityName);
        // The client downloads the file from the URL the export returns.
        getClientViewProxy().addAction("download", url);
        if (title != null) {
            // Logged as successful only once the download action is queued; a null title skips the
            // log, and any failure above throws before it.
            writeOperationLog(title, ResultStatusEnum.SUCCESS.getName());
        }
    }
}
