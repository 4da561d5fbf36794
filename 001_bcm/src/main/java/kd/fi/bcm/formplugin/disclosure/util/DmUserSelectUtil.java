/*
 * Reads and saves the user's selected DM model through UserSelectUtil, and caches the model id it
 * reads per page within the current thread.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 操作DM 实体对象相关属性
 */
public class DmUserSelectUtil {


    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DmUserSelectUtil.class);

    /**
     * 获取用户选中的模型Id（按页面缓存在当前线程中）
     */
    public static String getDmModelIdAfterCreateNewData(IFormView formView) {
        // The key joins the page id with a fixed suffix, so each form page gets its own cached
        // value. The first lookup in a thread computes it with getDmSelectModelId, and later
        // lookups reuse it.
        return ThreadCache.get(formView.getPageId() + "dmmodel",
            () -> getDmSelectModelId(formView));
    }

    /**
     * 获取保存的用户选择Model
     */
    public static UserSelectModel getDmSelectModel(IFormView formView) {

        UserSelectModel userselect = UserSelectUtil.getDmUserSelectAfterCreateNewData(formView);
        return userselect;
    }

    /**
     * 获取保存的用户选择 ModelId
     */
    public static String getDmSelectModelId(IFormView formView) {

        UserSelectModel userselect = UserSelectUtil.getDmUserSelectAfterCreateNewData(formView);
        // When no selection is saved, this returns an empty string rather than null.
        if (Objects.isNull(userselect)) {
            return "";
        }
        return userselect.getDmmodel();
    }

    /**
     * 保存 用户 选中的 模型
     */
    public static void savetDmUserSelectModel(IFormView formView, String dmmodelId) {
        // The application is resolved from the view, so the selection is saved under that
        // application.
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        UserSelectUtil.savetDmUserSelectModel(dmmodelId, application);

    }

}
