/*
 * Builds single-member F7 selection controls bound to one dimension of a model, and keeps related
 * permission data in the page cache. The create methods look up the dimension to fill in its
 * member entity and number, then limit members to the model and, if asked, to leaf or non-leaf
 * members. Cache entries are plain strings keyed by a prefix plus a field key or model id:
 * "singlememberf7_", "modelprem_" and "dimprem_". getAndCacheDimPrem and getPermissionFilter both
 * start from MemberPermHelper's member-id-to-permission map.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/** 单成员F7：按体系、维度创建控件，缓存成员权限 */
public class SingleMemberF7Util {

    /** 单成员F7打开前由插件补充过滤 */
    public interface ISingleMemberF7Handle {
        default void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        }
    }

    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel model, long modelId,
            long dimId, String key, ISingleMemberF7Handle handle, boolean onlyCell) {
        return createBasedataEditSingleMemberF7(view, model, modelId, dimId, key, handle, onlyCell, SingleF7TypeEnum.COMMON);
    }

    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel model, long modelId,
            long dimId, String key, ISingleMemberF7Handle handle, boolean onlyCell, SingleF7TypeEnum f7Type) {
        // If no dimension has this id, the control gets no entity and no dimension number, but it
        // is still returned.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,memberform", new QFilter[]{new QFilter("id", "=", dimId)});
        BasedataEditSingleMemberF7 f7 = new BasedataEditSingleMemberF7();
        f7.setKey(key);
        f7.setView(view);
        f7.setModel(model);
        f7.setDimId(dimId);
        if (dim != null) {
            f7.setEntity(dim.getString("memberform"));
            f7.setDimNumber(dim.getString("number"));
        }
        f7.setDisplayProp("name");
        // Members are always limited to the model. LEAF adds isleaf = true, NOLEAF adds isleaf =
        // false, and COMMON or null adds nothing.
        QFilter filter = new QFilter("model", "=", modelId);
        if (f7Type == SingleF7TypeEnum.LEAF) {
            filter = filter.and(new QFilter("isleaf", "=", true));
        } else if (f7Type == SingleF7TypeEnum.NOLEAF) {
            filter = filter.and(new QFilter("isleaf", "=", false));
        }
        f7.setQFilter(filter);
        if (handle != null) {
            // Only the handle's class name is passed to the control, not the instance, so state
            // held by the handle object does not reach it.
            f7.setCallBackClassName(handle.getClass().getName());
        }
        return f7;
    }

    /** 分析模型（DM）的单成员F7；callBack 为回调插件或其类名，modelType 为分析模型类型（不影响成员范围） */
    public static BasedataEditSingleMemberF7 createBaseDataEditSingleMemberF7Dm(IFormView view, IDataModel model, long modelId,
            long dimId, String key, Object callBack, boolean onlyCell, SingleF7TypeEnum f7Type, boolean includeVar, int modelType) {
        // A callBack that implements the handle interface supplies its class name through the
        // general method. A String is taken as the class name and set afterwards, so it takes
        // precedence. Any other object leaves no callback.
        BasedataEditSingleMemberF7 f7 = createBasedataEditSingleMemberF7(view, model, modelId, dimId, key,
                callBack instanceof ISingleMemberF7Handle ? (ISingleMemberF7Handle) callBack : null, onlyCell, f7Type);
        if (callBack instanceof String) {
            f7.setCallBackClassName((String) callBack);
        }
        f7.setIncludeVar(includeVar);
        return f7;
    }

    /** 为各字段创建同一维度的单成员F7，维度与体系记入页面缓存 */
    public static void cacheSingleMemberF7ByModelId(IFormView view, IDataModel model, long modelId, long dimId,
            List<String> keys, ISingleMemberF7Handle handle) {
        for (String key : keys) {
            createBasedataEditSingleMemberF7(view, model, modelId, dimId, key, handle, false);
            // The cache value is "modelId,dimId", for example "100,200", with one entry per field
            // key.
            view.getPageCache().put("singlememberf7_" + key, modelId + "," + dimId);
        }
    }

    /** 缓存当前用户是否为体系管理员 */
    public static void cacheModelPrem(IPageCache pageCache, Long modelId, ApplicationTypeEnum application) {
        // "modelprem_" + modelId holds "true" or "false". The app entry uses one key for all
        // models, so the last call wins.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
        pageCache.put("modelprem_" + modelId, String.valueOf(admin));
        pageCache.put("modelprem_app", application == null ? null : application.getAppnum());
    }

    /** 成员所在维度的成员权限（成员id -> 权限值），按字段缓存 */
    public static Map<Long, Integer> getAndCacheDimPrem(IPageCache pageCache, String key, String memberModel, Long memberId, String modelId) {
        // The cache is keyed by field key only. Once a map is stored, later calls with the same
        // key return it, whatever member or model they pass.
        String cached = pageCache.get("dimprem_" + key);
        if (StringUtils.isNotEmpty(cached)) {
            return JSON.parseObject(cached, new TypeReference<Map<Long, Integer>>() {});
        }
        DynamicObject member = QueryServiceHelper.queryOne(memberModel, "id,dimension.id", new QFilter[]{new QFilter("id", "=", memberId)});
        // A member that cannot be found yields an empty map. It is stored as "{}", which is
        // non-empty, so later calls reuse the empty map instead of querying again.
        Map<Long, Integer> perms = member == null ? new HashMap<>(0)
                : MemberPermHelper.getMemberPermission(memberModel, member.getLong("dimension.id"), modelId);
        pageCache.put("dimprem_" + key, JSON.toJSONString(perms));
        return perms;
    }

    /** 排除无权成员的过滤；全部有权时为null */
    public static QFilter getPermissionFilter(String entityName, long dimId, Long modelId) {
        // Entries whose value equals NOPERM are collected and null values are skipped. For
        // example, {1:NOPERM, 2:other} gives "id not in [1]". With no NOPERM entry the method
        // returns null, so callers must check before combining it.
        Set<Long> noPerm = MemberPermHelper.getMemberPermission(entityName, dimId, modelId).entrySet().stream()
                .filter(e -> e.getValue() != null && e.getValue() == PermEnum.NOPERM.getValue())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        return noPerm.isEmpty() ? null : new QFilter("id", "not in", noPerm);
    }
}
