/*
 * Checks permissions for multidimensional analysis solutions and their buttons. A model manager
 * skips the per-user checks in beforeModifyData, checkItemPerm and checkModelFunctionPerm. Button
 * keys collapse onto a modify, query or export permission item, whose id is read from the
 * permission model and cached per thread. beforeDeleteData and isNoPermEdit both rely on
 * beforeModifyData, which removes from the given collection, in place, each solution the user
 * cannot write. checkPermForAnalysisHelper builds a business-status query over the selected cells
 * and returns a message when any cell lacks permission.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * 多维度分析表 权限Helper
 */
public class QueryAnalysisPermHelper {

    /**
     * 方案数据查询和编辑按钮
     */
    private final static String SAVEDATABTNS = "btn_savedata";

    /**
     * The query permission item. checkItemPerm falls back to it for any key that is not a write
     * key, btn_savedata or btn_export.
     */
    private final static String QUERYPERM = "btn_number";

    /**
     * The modify permission item. Every key in readAndWritePermKeys is checked against it.
     */
    private final static String MODIFYPERM = "btn_save";

    /**
     * The export key is checked under its own permission item.
     */
    private final static String EXPORTPERM = "btn_export";

    /**
     * Button keys treated as write operations. checkItemPerm maps each of them to MODIFYPERM.
     */
    private static final Set<String> readAndWritePermKeys = new HashSet<>(16);

    static {
        readAndWritePermKeys.addAll(Arrays.asList("btn_add", "btn_save", "btn_saveother",
                "btn_savelog"));
        readAndWritePermKeys.add("btn_delete");
        readAndWritePermKeys.add("btn_save");
    }

    /**
     * 当前登入用户id
     * @return 当前登入用户id
     */
    static long getUserId() {
        // The request context holds the user id as a string. A non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 在删除前检查权限，并且返回方案实体 集合
     * @param pageCache 页面cache
     * @param selectRows 选择的行数据
     * @param solutionslist 方案实体列表
     * @param modelId 模型id
     * @return 当前用户可修改的方案实体集合
     */
    public static List<DynamicObject> beforeDeleteData(IPageCache pageCache, int[] selectRows, DynamicObjectCollection solutionslist, long modelId) {
        Set<Long> ids = new HashSet<>(solutionslist.size());
        // Each selected row index is turned into a solution id. Duplicate ids collapse in the set,
        // and an index outside the list throws.
        Arrays.stream(selectRows).forEach(row -> ids.add(solutionslist.get(row).getLong("id")));
        List<DynamicObject> dyos = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                "bcm_analyticssoluentry","id,solutionname,scope,createuserid",
                new QFilter[]{new QFilter("id","in",ids)});
        // When no selected solution is found, the empty list is returned and no permission check
        // runs.
        if(dynamicObjects.length == 0){
            return dyos;
        }
        Arrays.stream(dynamicObjects).forEach(e -> dyos.add(e));

        // beforeModifyData removes entries from dyos in place, so the list returned holds only
        // writable solutions.
        beforeModifyData(pageCache , dyos, modelId);
        return dyos;
    }

    /**
     *
     * 在修改(包括删除)前检查权限
     * @param pageCache 页面cache
     * @param dynamicObjects 方案实体 集合
     * @param modelId 模型id
     *
     */
    public static void beforeModifyData(IPageCache pageCache, Collection<DynamicObject> dynamicObjects, long modelId) {
        // A manager keeps every entry. The collection must support Iterator.remove, which the
        // ArrayList callers pass do.
        if(MemberPermHelper.isModelManager(modelId) || CollectionUtils.isEmpty(dynamicObjects)){
            return;
        }
        // 重新更新权限缓存
        PermClassCache.cacheNewPermission(pageCache,"bcm_analyticssoluentry", Long.toString(modelId));
        // 获取可写权限列表
        List<Long> writeIds = PermClassCache.getPermissionMap(pageCache, "bcm_analyticssoluentry", DataTypeEnum.WRITEIN);
        long userId = getUserId();
        Iterator<DynamicObject> iterator = dynamicObjects.iterator();
        // 遍历选中方案，无写权限的从集合中移除
        while(iterator.hasNext()) {
            DynamicObject e = iterator.next();
            // Scope is stored as a string and parsed. Permission-class scope is decided by the
            // write-id list; any other scope allows only the creating user.
            int scope = Integer.parseInt(e.getString("scope"));
            boolean flag = false;
            if(AnalyticsSolutionScopeEnum.PERM_CLASS.getKey() == scope){
                flag = writeIds.contains(e.getLong("id"));
            }else{
                if(userId == e.getLong("createuserid")){
                    flag = true;
                }
            }
            if(!flag){
                iterator.remove();
            }
        }

    }


    /**
     * 菜单权限
     * @param modelId 模型id
     * @param curAppId 应用id
     */
    public static void checkMenuPerm(long modelId, String curAppId){
        try {
            // Any failure of the query-item check, whatever its cause, is rethrown with the
            // query-specific message.
            checkItemPerm(modelId, QUERYPERM, curAppId);
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("您没有当前体系的多维查询分析查询功能权限。", "QueryAnalysisPermHelper_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * 检查按钮权限
     * @param modelId 模型id
     * @param key 按钮key
     * @param curAppId 应用id
     */
    public static void checkItemPerm(long modelId,String key, String curAppId) {
        if(MemberPermHelper.isModelManager(modelId)){
            return;
        }
        // For example, "btn_delete" is checked as btn_save, "btn_export" and "btn_savedata" keep
        // their own items, and any other key is checked as btn_number.
        String itemKey = key;
        if(readAndWritePermKeys.contains(key)){
            itemKey = MODIFYPERM;
        }else if(!SAVEDATABTNS.equals(key) && !EXPORTPERM.equals(key)){
            itemKey = QUERYPERM;
        }
        int is = BcmBasePluginUtil.checkPermission(getUserId(),
                modelId, AppMetadataCache.getAppInfo(curAppId).getId(),
                "bcm_analyticssolutiondata",
                getPermItemId(itemKey));
        // A result of 0 means denied. Any other value lets the call return normally.
        if (is == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4",
                            "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 获取多维度分析表按钮对应的权限项id
     */
    private static String getPermItemId(String key) {

        // The lookup is cached per thread and key. A configured value such as "a@b" yields "b",
        // the part after the first "@". A value without "@" is kept whole, and a missing one
        // becomes "".
        return ThreadCache.get("QueryAnalysisPermHelper_getPermItemId_" +
                key, () -> {
            Map<String, Map<String,String>> permitem = BcmPermSingleModel.getInstance()
                    .getPermitem();
            Map<String, String> map = permitem.get("bcm_analyticssolutiondata");

            String s = map.get(key);
            if(StringUtils.isNotEmpty(s)){
                String[] perm = s.split("@");
                if(perm.length >= 2){
                    s = perm[1];
                }
            }
            return StringUtils.isEmpty(s) ? "" : s;
        });

    }

    /**
     * 该方案是否为没有编辑权限
     * @param modelId 模型id
     * @param solution 方案表
     * @param curAppId 应用id
     * @return 没有编辑权限时返回true
     */
    public static boolean isNoPermEdit(long modelId, DynamicObject solution, String curAppId) {
        try {
            // If the modify button check fails, the method returns true without looking at the
            // solution itself.
            checkItemPerm(modelId, MODIFYPERM, curAppId);
        }catch (Exception e){
            return true;
        }
        // The solution is wrapped in a mutable list so beforeModifyData can remove it, with a
        // NoPluginCache instance given as the page cache. An empty list afterwards means it is not
        // writable.
        List<DynamicObject> dyos = Lists.newArrayList(solution);
        beforeModifyData(new NoPluginCache(), dyos, modelId);
        return dyos.isEmpty();
    }

    /**
     *
     * 多维度相关权限检查
     * @param commandInfo 状态命令信息
     * @param commonMemberMap  公共维度成员
     * @param selectedCellsInfoMap 选择的单元格信息
     * @param isNeedAddCurrency 为true时不把币种维度作为固定维度
     * @return 结果信息
     */
    public static String checkPermForAnalysisHelper(QueryStatusCommandInfo commandInfo, Map<String, String> commonMemberMap,
                                                    Map<String, Map<String, String>> selectedCellsInfoMap, boolean isNeedAddCurrency){
        // Common members become fixed dimensions. When isNeedAddCurrency is true, currency is left
        // out so it can vary across the selected cells.
        List<String> fixDims = new ArrayList<>(16);

            //公共维度成员
            if (!commonMemberMap.isEmpty()) {
                commonMemberMap.forEach((k, v) -> {
                    if (!isNeedAddCurrency || !DimTypesEnum.CURRENCY.getNumber().equals(k)) {
                        commandInfo.addFixDimension(k, v);
                        fixDims.add(k);
                    }
                });
            }

            List<String> crossDims = new ArrayList<>(16);

            //选择的单元格
            if (!selectedCellsInfoMap.isEmpty()) {
                // Cross dimensions come from the first selected cell's map, minus the fixed ones.
                Map<String, String> map = selectedCellsInfoMap.entrySet().iterator().next().getValue();
                map.forEach((k, v) -> {
                    if(!fixDims.contains(k)){
                        crossDims.add(k);
                    }
                });
                commandInfo.setCrossDimensions(crossDims);
            }
            // Each cell adds its members in its own map's key order. They line up with crossDims
            // only when every cell's map iterates the same dimensions in the same order.
            selectedCellsInfoMap.forEach((k, v) -> {
                List<String> rowOrColDimNumber = new ArrayList<>(v.size());
                v.forEach((d, m) -> {
                    if(!fixDims.contains(d)){
                        rowOrColDimNumber.add(m);
                    }
                });
                commandInfo.addCrossMembers(rowOrColDimNumber);
            });

            //单元格状态编码
            commandInfo.setBizStatusQueryTypes(Collections
                    .singletonList(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()));
            BizStatusContext statusContext = new BizStatusContext(commandInfo);

            // The query is limited to the NoPermControl status code. Any returned entry means a
            // selected cell lacks permission; otherwise the message stays empty.
            Map<String, StatusResult> resultMap = BizStatusServer.queryStatus(statusContext);
            String message = "";
            if (!resultMap.isEmpty()) {

                message = ResManager.loadKDString("所选单元格中存在无权单元格，请重新框选单元格。", "AbstractMultiReportPlugin_2023",
                        "fi-bcm-formplugin", new Object[0]);
            }
            return message;
    }
    /**
     * 增加模型相关权限检查，范本建模权限检查
     * @param modelId 模型id
     * @param appId 应用id
     * @param entityName 视图名称
     * @param isOnlyRead 是否只读
     */
    public static void checkModelFunctionPerm(long modelId,String appId, String entityName, boolean isOnlyRead){
        if(!MemberPermHelper.isModelManager(modelId)) {
            Set<String> permItemIds = new HashSet<>(16);
            // A non-manager passes by holding any one of these items. For bcm_paperlist, two more
            // items are accepted as alternatives.
            permItemIds.add("4715a0df000000ac");
            if("bcm_paperlist".equals(entityName)){
                permItemIds.add("4730fc9f000020ae");
                permItemIds.add("47156aff000000ac");
            }
            if (!permItemIds.stream().anyMatch( e -> BcmBasePluginUtil.checkPermission(getUserId(),
                    modelId, AppMetadataCache.getAppInfo(appId).getId(),
                    entityName, e) != 0)) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "MultiViewTemplateProcess_14",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }

        //只读时没有模板编辑权限
        if(isOnlyRead){
            // This runs after the manager branch, so a read-only request is refused even for model
            // managers.
            throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }



}
