package kd.fi.bcm.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * Base of the application's form plug-ins: model, user and application of the page, permission
 * checks, operation logs, single-member F7s on dimension fields and the licence gate on opening.
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin
        implements BCMBaseFunction, IOperationLog, BeforeF7SelectListener {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractBaseFormPlugin.class);

    /** Dimension fields shown as single-member F7s, with the kind of members they offer. */
    private final Map<String, SingleF7TypeEnum> singleF7Types = new HashMap<>();

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getBizAppId() {
        return BCMBaseFunction.super.getBizAppId();
    }

    @Override
    public String getBizEntityNumber() {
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
        checkPerm(opkey, getPermEntity(getView().getEntityId()));
    }

    public void checkPerm(String opkey, String entityNumber) {
        BcmBasePluginUtil.checkPerm(this, opkey, entityNumber);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BcmBasePluginUtil.checkLicence(e);
    }

    protected void asMapF7toType(List<String> keys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        for (String key : keys) {
            map.put(key, type);
        }
    }

    protected void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
        singleF7Types.putAll(map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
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
        String text = name == null || name.isEmpty() ? number : name;
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        sb.append(range == RangeEnum.VALUE_10 ? text : String.format(ResManager.loadKDString("\"%1$s\"的%2$s",
                "AbstractBaseFormPlugin_1", "fi-bcm-formplugin"), text, range.getName())).append(';');
    }

    /** Sets a field without raising its change event, and shows the new value. */
    public void setValueOnModel(String key, Object value) {
        getModel().beginInit();
        getModel().setValue(key, value);
        getModel().endInit();
        getView().updateView(key);
    }

    /** Remembers a member chosen in a dimension field as the user's choice in the model. */
    public void propertyChangedDimUse(String key, DynamicObject newValue) {
        if (newValue != null) {
            BcmBasePluginUtil.saveUserSelect(this, key, new UserSelectModel());
        }
    }

    /** Lets a subclass react to a click on a hyperlink field of the page. */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    /** Builds the organisation tree of the model, or null when there is none to show. */
    protected Object initOrgTree(long modelId, String showType, boolean isCsl, boolean isOpened) {
        return BcmBasePluginUtil.initOrgTree(modelId, showType, isCsl, isOpened, isIgnoreOrgPermFilter());
    }

    /** Whether the organisation tree shows every organisation, whatever the user's permission. */
    public boolean isIgnoreOrgPermFilter() {
        return false;
    }
}
