/*
 * Gathers what every form plug-in of the application shares and delegates most of it to
 * BcmBasePluginUtil, passing itself as context. Subclasses register dimension fields through
 * asMapF7toType and initSingleMemberF7. onGetControl then hands the registered fields to the util
 * on every control request, and beforeF7Select routes single-member F7s to setSingleF7Filter. When
 * needCache is true, page cache access goes through a proxy whose held writes are pushed by
 * forcePushCache or at destory, each time after beforeDestroy. Empty hook methods let subclasses
 * react without overriding the framework events.
 */
package kd.fi.bcm.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;

/**
 * Base of the application's form plug-ins: model, user and application of the page, permission
 * checks, operation logs, single-member F7s on dimension fields and the licence gate on opening.
 * Toolbar clicks are watchable: the host's watch calls afterItemClick once a click was handled.
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin
        implements BCMBaseFunction, IOperationLog, BeforeF7SelectListener, IWatchableItemClickPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractBaseFormPlugin.class);

    /** Dimension fields shown as single-member F7s, with the kind of members they offer. */
    private final Map<String, SingleF7TypeEnum> singleF7Types = new HashMap<>();

    /** Holds the page cache writes until forcePushCache, when needCache. */
    private IPageCacheProxy.PageCacheProxy cacheProxy;

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getBizAppId() {
        return BCMBaseFunction.super.getBizAppId();
    }

    @Override
    public String getCurModelNumber() {
        return BCMBaseFunction.super.getCurModelNumber();
    }

    @Override
    public String getSourceKey() {
        // The form id of the shown page, taken from its show parameter.
        return getView().getFormShowParameter().getFormId();
    }

    @Override
    public String getBizEntityNumber() {
        // Name of the entity type bound to the data model; it is used as the entity of the page's
        // operation logs.
        return getModel().getDataEntityType().getName();
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        BcmBasePluginUtil.writeLog(this, getBizEntityNumber(), getModelId(), opName, opDescription);
    }

    /** The entity whose permission items guard this page. */
    public String getPermEntity(String entityId) {
        return entityId;
    }

    public void checkPerm(String opkey) {
        // Checks against the view's entity after passing it through getPermEntity, so a subclass
        // can map the page to the entity that holds its permission items.
        checkPerm(opkey, getPermEntity(getView().getEntityId()));
    }

    public void checkPerm(String opkey, String entityNumber) {
        BcmBasePluginUtil.checkPerm(this, opkey, entityNumber);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The licence check follows the superclass's preparation of the opening.
        BcmBasePluginUtil.checkLicence(e);
    }

    /**
     * Fills the given map in place for a later initSingleMemberF7 call; a repeated key takes the
     * last type.
     */
    protected void asMapF7toType(List<String> keys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        for (String key : keys) {
            map.put(key, type);
        }
    }

    protected void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
        // Adds to the registrations already made; a key registered again takes the new type.
        singleF7Types.putAll(map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The type check below reads the event after the util call, so it sees whatever control
        // the event holds at that point.
        BcmBasePluginUtil.onGetSingleMemberF7(this, singleF7Types, e);
        if (e.getControl() instanceof BasedataEditSingleMemberF7) {
            initBasedataEditSingleMemberF7(e.getKey(), (BasedataEditSingleMemberF7) e.getControl());
        }
    }

    /** Lets a subclass adjust a single-member F7 once it is created. */
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only single-member F7s get the filter hook; other F7s open unchanged here.
        if (e.getSource() instanceof BasedataEditSingleMemberF7) {
            setSingleF7Filter((BasedataEditSingleMemberF7) e.getSource());
        }
    }

    /** Lets a subclass narrow the members a single-member F7 offers before it opens. */
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
    }

    /**
     * Appends the text of a member picked with a range, followed by ";": the name alone for the
     * member itself, else the quoted name and the range.
     */
    protected void buildMultiF7ShowName(StringBuilder sb, String name, String number, int scope) {
        // A null or empty name falls back to the number. Example: with name null, number "A01" and
        // the scope of VALUE_10, this appends "A01;". Any other scope appends the formatted text
        // built from "A01" and the range name, then ";".
        String text = name == null || name.isEmpty() ? number : name;
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        sb.append(range == RangeEnum.VALUE_10 ? text : String.format(ResManager.loadKDString("\"%1$s\"的%2$s",
                "AbstractBaseFormPlugin_1", "fi-bcm-formplugin"), text, range.getName())).append(';');
    }

    /** Sets a field without raising its change event, and shows the new value. */
    public void setValueOnModel(String key, Object value) {
        // beginInit and endInit must bracket the write for the change event to stay silent.
        getModel().beginInit();
        getModel().setValue(key, value);
        getModel().endInit();
        // Only this field is refreshed, not the whole view.
        getView().updateView(key);
    }

    /** Remembers a member chosen in a dimension field as the user's choice in the model. */
    public void propertyChangedDimUse(String key, DynamicObject newValue) {
        // A null value saves nothing, so clearing the field keeps the previous choice; otherwise
        // an empty UserSelectModel goes to the util together with the field key.
        if (newValue != null) {
            BcmBasePluginUtil.saveUserSelect(this, key, new UserSelectModel());
        }
    }

    /** Lets a subclass react to a click on a hyperlink field of the page. */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    /** Builds the organisation tree of the model, or null when there is none to show. */
    protected Object initOrgTree(long modelId, String showType, boolean isCsl, boolean isOpened) {
        // Passes isIgnoreOrgPermFilter, so a subclass can widen the tree by overriding that method
        // alone.
        return BcmBasePluginUtil.initOrgTree(modelId, showType, isCsl, isOpened, isIgnoreOrgPermFilter());
    }

    /** Whether the organisation tree shows every organisation, whatever the user's permission. */
    public boolean isIgnoreOrgPermFilter() {
        return false;
    }

    /** Key of the F7 field of a dimension shown on the page. */
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // Example: "bcm_userdefinedmembertree" and "UD1" give "bcm_userdefinedmembertree_ud1".
        // Locale.ENGLISH keeps the lower-casing independent of the server's default locale.
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    protected boolean isUserDefineDimension(String memberEntityNumber) {
        // Only this exact, case-sensitive entity number counts; null gives false.
        return "bcm_userdefinedmembertree".equals(memberEntityNumber);
    }

    /** Whether the user holds the permission item on the page's model. */
    public boolean checkOperationPermission(String entityNum, String permItemId) {
        // The application's id is looked up in the metadata cache by getBizAppId, and the check
        // uses the current user and the page's model.
        return BcmBasePluginUtil.hasPermission(getUserId(), getModelId(),
                AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityNum, permItemId);
    }

    /** Throws unless the user holds the permission item on the model or is its root user. */
    protected void doCheckPermission(String entityNum, String permItemId, long modelId, String appId) {
        // Unlike checkOperationPermission, the model and application come from the caller, not
        // from the page.
        if (!BcmBasePluginUtil.hasPermission(getUserId(), modelId, appId, entityNum, permItemId)) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseFormPlugin_2", "fi-bcm-formplugin"));
        }
    }

    /** 1 for each toolbar item the user may run on the page's entity, else 0. */
    protected Map<String, Integer> getButtonsPerm(String... itemKeys) {
        // Each item is tried with checkPerm. A KDBizException marks it 0, while any other
        // exception propagates. Example: with keys "btn_add" and "btn_del" and only delete
        // refused, the result is {btn_add=1, btn_del=0}. Duplicate keys end up as one entry.
        Map<String, Integer> perms = new HashMap<>(itemKeys.length);
        for (String key : itemKeys) {
            try {
                checkPerm(key);
                perms.put(key, 1);
            } catch (KDBizException e) {
                perms.put(key, 0);
            }
        }
        return perms;
    }

    protected Date getCurrentSysTime() {
        // A fresh Date on each call.
        return new Date();
    }

    protected void removeCache(String key) {
        // Goes through getPageCache, so it reaches the proxy when needCache is true.
        getPageCache().remove(key);
    }

    /** Data handed back by a closed page: an object itself or its serialized form. */
    protected Object getReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        // Any String is taken as serialized and deserialized; any other value, including null, is
        // returned as is.
        return data instanceof String ? ObjectSerialUtil.deSerializedBytes((String) data) : data;
    }

    protected void savetUserSelectWhenOtherChange(String key, UserSelectModel userSelect) {
        BcmBasePluginUtil.saveUserSelect(this, key, userSelect);
    }

    /** Whether page cache writes are held by the plug-in until forcePushCache (at the latest when the page goes). */
    public boolean needCache() {
        // False by default, so getPageCache hands out the platform cache directly.
        return false;
    }

    @Override
    public IPageCache getPageCache() {
        // The proxy is created on first access and reused for the life of this plug-in instance;
        // it wraps the platform cache obtained at that moment.
        if (!needCache()) {
            return super.getPageCache();
        }
        if (cacheProxy == null) {
            cacheProxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
        }
        return cacheProxy.getProxy();
    }

    /** Lets a subclass cache what it holds in fields before the page cache is pushed. */
    protected void beforeDestroy() {
    }

    /** Writes what the plug-in still holds to the page cache. */
    protected void forcePushCache() {
        // Also runs beforeDestroy, so subclass state is cached before the push; destory pushes
        // again later.
        pushPageCache();
    }

    @Override
    public void destory() {
        // super.destory runs first, so the plug-in's held cache is written last.
        super.destory();
        pushPageCache();
    }

    private void pushPageCache() {
        beforeDestroy();
        // No proxy exists when needCache is false or the cache was never read, so nothing is
        // pushed then; beforeDestroy still runs.
        if (cacheProxy != null) {
            cacheProxy.pushCache();
        }
    }
}
