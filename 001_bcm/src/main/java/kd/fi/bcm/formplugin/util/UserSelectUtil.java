/*
 * Reads and saves the current user's stored selections per application, such as the chosen model
 * and dimension members, through UserSelectServiceHelper. The application is derived from the form
 * view by ModelUtil.queryApp. The user id comes from the request context, so every call works on
 * the signed-in user. A saved selection always carries a modifier, which savetUserSelect fills in
 * when it is empty.
 */
package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/** 当前用户在各应用下保存的选择（体系、维度成员） */
public class UserSelectUtil {

    private static String userId() {
        return RequestContext.get().getUserId();
    }

    /** 界面F7字段所选数据的id，未选为null */
    public static String getF7SelectId(IFormView view, String key) {
        // The value may be a loaded record or a plain value. Both an empty string and null mean
        // nothing is selected.
        Object value = view.getModel().getValue(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null || "".equals(value) ? null : value.toString();
    }

    public static String getModelIdAfterCreateNewData(IFormView view) {
        UserSelectModel select = UserSelectServiceHelper.getUserSelect(userId(), UserSelectServiceHelper.defaultFileds, ModelUtil.queryApp(view));
        // Returns null when the user has no stored selection for the application.
        return select == null ? null : select.getModel();
    }

    /** 优先取用户保存的体系，没有时取界面字段已选的体系 */
    public static String getModelIdAfterCreateNewData(IFormView view, String modelKey) {
        String modelId = getModelIdAfterCreateNewData(view);
        // Both empty and "0" count as no stored model. So a stored "0" falls back to the field:
        // with field value 300, the result is "300".
        return StringUtils.isEmpty(modelId) || "0".equals(modelId) ? getF7SelectId(view, modelKey) : modelId;
    }

    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView view, String modelId, boolean isDm) {
        DynamicObject select = UserSelectServiceHelper.getUserSelectDynamicObject(modelId, userId(), UserSelectServiceHelper.defaultFileds, ModelUtil.queryApp(view));
        return UserSelectServiceHelper.transformDynamicObjectToUserSelect(select, isDm);
    }

    public static UserSelectModel getDmUserSelectAfterCreateNewData(IFormView view) {
        return UserSelectServiceHelper.getDmUserSelectByForm(userId(), UserSelectServiceHelper.defaultFileds, ModelUtil.queryApp(view));
    }

    public static DynamicObject getUserSelectDynamicObject(String selectFields, ApplicationTypeEnum application) {
        return UserSelectServiceHelper.getUserSelectDynamicObject(userId(), selectFields, application);
    }

    public static DynamicObject getUserSelectById(String modelId, String selectFields, ApplicationTypeEnum application) {
        return UserSelectServiceHelper.getUserSelectDynamicObject(modelId, userId(), selectFields, application);
    }

    /** 界面维度标识对应用户选择上的字段 */
    public static String getDimensionByKey(String key) {
        // Only these three keys differ; any other key is returned unchanged, so "account" stays
        // "account".
        switch (key) {
            case "scene":
                return "scenario";
            case "org":
                return "entity";
            case "fy":
                return "year";
            default:
                return key;
        }
    }

    /** 默认字段之外追加的字段，去重后以逗号连接 */
    public static String buildOtherSelectFileds(List<String> fields) {
        // "model" always comes first and is never repeated: ["year","model","year","entity"] gives
        // "model,year,entity". A null list throws.
        StringBuilder builder = new StringBuilder("model");
        fields.stream().distinct().filter(f -> !"model".equals(f)).forEach(f -> builder.append(',').append(f));
        return builder.toString();
    }

    public static void saveUserSelectWhenModelChange(IFormView view, String modelId) {
        // Empty and "0" ids are ignored, and no selection is saved for them.
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            return;
        }
        UserSelectModel select = new UserSelectModel();
        select.setModel(modelId);
        select.setOnlyModel(true);
        select.setApplication(ModelUtil.queryApp(view));
        savetUserSelect(select);
    }

    public static void savetDmUserSelectModel(String dmModelId, ApplicationTypeEnum application) {
        UserSelectModel select = new UserSelectModel();
        select.setDmmodel(dmModelId);
        select.setOnlyModel(true);
        select.setApplication(application);
        savetUserSelect(select);
    }

    public static void savetUserSelect(UserSelectModel select) {
        // A modifier set by the caller is kept; only an empty one is replaced by the current user
        // id.
        if (StringUtils.isEmpty(select.getModifier())) {
            select.setModifier(userId());
        }
        UserSelectServiceHelper.saveUserSelect(select);
    }
}
