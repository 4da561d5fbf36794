/*
 * Guide-page helpers shared by the consolidation forms. They carry a common set of dimension
 * selections (model, scenario, year, period, currency, consolidation scheme and entity) from the
 * guide into the pages it opens, and they open app menu pages inside the guide's tab. When a view
 * was opened from the guide, getCommonInfo is the central source: it deserializes the common
 * selections passed in a custom parameter, or reads them from the main view's F7 fields. Most of
 * the other helpers first call isFromGuide and then read getCommonInfo. resetGuideMenuBaseInfos
 * rebuilds the menu-base table from the app's visible menus and its light-analysis menus, inside
 * one transaction.
 */
package kd.fi.bcm.formplugin.guidemenu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.GuideCustomSetEmum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class GuidePageUtils {

    /**
     * The six required selection keys, in the order they are read and written. The getters, the
     * loaders and the null or blank checks all iterate this array, so adding a key makes every one
     * of them require it. "entity" is handled apart from this array, because it may be empty.
     */
    private static final String[] FILTERS = new String[]{"model", "scenario", "year", "period", "currency", "cslscheme"};

    private static Log LOGGER = LogFactory.getLog(GuidePageUtils.class);

    public static final String CUSTOMPARAMETERS = "customparameters";

    /**
     * Custom-parameter key whose presence alone marks a form as opened from the guide (see
     * isFromGuide).
     */
    public static final String FROM_GUIDE_PAGE = "from_guide_page";
    /**
     * Custom-parameter key holding the serialized common-selection map that getCommonInfo reads
     * back.
     */
    public static final String COMMON_GUIDE_PAGE = "common_guide_page";

    /**
     * @Description: 取FILTERS中的值封装成 map
     */
    public static Map<String, Long> getFilterMap(IFormView view, boolean isCheckBlank) {
        // Each FILTERS key maps to the id of the selected F7 object. For example, model 101 and
        // year 2024 give {model=101, year=2024, ...}. With isCheckBlank, the first empty field
        // makes the whole result null. Without it, empty fields are simply left out.
        Map<String, Long> filterMap = new HashMap<>(16);
        DynamicObject filterData = null;
        for (String filter : FILTERS) {
            filterData = (DynamicObject) view.getModel().getValue(filter);
            if (filterData == null) {
                if (isCheckBlank) {
                    return null;
                }
            } else {
                filterMap.put(filter, filterData.getLong("id"));
            }
        }
        // The entity is never checked against isCheckBlank. The key is always present, mapped to
        // null when nothing is selected.
        Object org = view.getModel().getValue("entity");
        filterMap.put("entity", org == null ? null : ((DynamicObject) org).getLong("id"));
        return filterMap;
    }

    /**
     * @Description: 根据userSelect对象，取FILTERS中的值封装成 map
     */
    public static Map<String, Long> getUserSelectMap(DynamicObject param) {
        // A null param yields an empty map rather than null. Callers must tell "no user select"
        // (empty) apart from "incomplete user select" (null).
        Map<String, Long> filterMap = new HashMap<>(16);
        if (param != null) {
            String[] commonF7 = Arrays.copyOfRange(FILTERS, 0, FILTERS.length);
            for (String filter : commonF7) {
                // A zero id counts as unselected. The first zero among the FILTERS keys aborts
                // with null, so a partial map is never returned.
                if (param.getLong(filter) == 0) {
                    return null;
                } else {
                    filterMap.put(filter, param.getLong(filter));
                }
            }
        }
        return filterMap;
    }

    public static boolean loadFilterMapF7(IFormView view, Map<String, Long> filterMap, boolean isCheckBlank) {
        // A null or empty map means nothing to load, and false tells the caller the view was left
        // untouched.
        if (filterMap == null || filterMap.isEmpty()) {
            return false;
        } else {
            for (String filter : FILTERS) {
                // Values are written in FILTERS order. If a later key is missing under
                // isCheckBlank, the earlier keys have already been set on the model when false is
                // returned.
                if (isCheckBlank && filterMap.get(filter) == null)
                    return false;
                view.getModel().setValue(filter, filterMap.get(filter));
            }
            // The entity is written last and without a blank check, so a null entry clears the
            // entity field.
            view.getModel().setValue("entity",filterMap.get("entity"));
            return true;
        }
    }

    /**
     * @Description: 打开指定app下的菜单页面
     */
    @SuppressWarnings("unchecked")
    public static void openApp(String appId, String appNumber, String menuId, Map<String, Object> map, IFormView myappView) {
        // The app is resolved from the metadata cache. Without it, or without a calling view,
        // nothing can be opened and the call only logs.
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null || myappView == null) {
            LOGGER.error("OpenPageUtils----openApp----appId or view in map is null");
            return;
        }
        //获取应用首页的formnumber(视图节点标识),应用名称
        String appMainNumber = app.getHomeNum();
        // The target tab container lives on the main page, not on the calling view, so every page
        // lookup below goes through mainPageView.
        IFormView mainPageView = myappView.getMainView();
        //应用名称
        String appName = app.getName().getLocaleValue();
        // The app name falls back from the current locale to Simplified Chinese, then to the app
        // number, so the caption is never blank.
        if (StringUtils.isBlank(appName)) {
            appName = app.getName().getLocaleValue_zh_CN();
        }
        if (StringUtils.isBlank(appName)) {
            appName = app.getNumber();
        }
        if (map == null) {
            map = new HashMap<>();
            map.put("view", myappView);
            map.put("appname", appName);
            map.put("appmainnumber", appMainNumber);
        }
        boolean isAppHome = false;
        // The page id gets the "&guidemain" prefix. This makes it unique among guide-opened pages,
        // and the same key is checked below and then used by openMenuPage as the page id.
        map.put("pageId", "&guidemain" + (String) map.get("pageId"));
        //子标签容器
        final Tab tab = (Tab) mainPageView.getControl("_submaintab_");

        // If a page with this id is already open, its tab is activated and the action is pushed to
        // the client instead of opening a duplicate.
        if (mainPageView.getView(map.get("pageId").toString()) != null && tab != null) {
            tab.activeTab("tabpageap");
            myappView.sendFormAction(mainPageView);
            return;
        }
        if (menuId != null) {
            if (!isAppHome) {
                openMenuPage(appId, appNumber, menuId, map);
            }
        }
    }

    public static String getInitFlag(IFormView view) {
        return view.getMainView().getModel().getValue("initflag").toString();
    }

    /**
     * 从应用中心,打开对应的应用菜单
     */
    @SuppressWarnings("unchecked")
    private static void openMenuPage(String appID, String appNumber, String menuid, Map<String, Object> map) {
        // The map supplies the calling view, the form number ("formnumber"), the caption
        // ("menuname"), the page id and, optionally, "parametertype", "parameter" and
        // CUSTOMPARAMETERS.
        IFormView view = (IFormView) map.get("view");
        if (appID == null || map.get("view") == null || map.get("formnumber") == null) {
            LOGGER.info("OpenPageUtils----openMenuPage----appID or parameter in map is error [143]");
            return;
        }
        String parameterType = "";
        Object objParamType = map.get("parametertype");
        // When no parameter type is given, a plain form is shown. Only "ListShowParameter" changes
        // the path in showFormParameter.
        if (objParamType == null) {
            parameterType = "FormShowParameter";
        } else {
            parameterType = objParamType.toString();
        }
        String formNumber = map.get("formnumber").toString();
        Map<String, Object> parameter = new HashMap<>();
        Object parameterStr = map.get("parameter");
        // "parameter" is a JSON object string. Its entries become both the reflective field values
        // and the custom params of the form.
        if (StringUtils.isNotBlank(parameterStr)) {
            parameter = SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
        }
        IFormView appPageView = view;
        if (appPageView != null) {
            //判断该应用页面是否已经打开
            if (appPageView.getPageId().equalsIgnoreCase(view.getPageId())) {
                appPageView = view;
            }
            FormShowParameter fsp = showFormParameter(formNumber, parameterType, parameter, map);
            fsp.setHasRight(true);
            fsp.setAppId(appNumber);//应用标识
            fsp.setPageId(map.get("pageId").toString());
            // Caller-supplied custom parameters are merged with the JSON parameters, and the JSON
            // values win on key clashes because putAll runs second.
            Map<String, Object> params = (Map<String, Object>) map.get(CUSTOMPARAMETERS);
            if (params != null) {
                params.putAll(parameter);
                fsp.setCustomParams(params);
            }
            Map<String, Object> customMap = fsp.getCustomParams();
            if (customMap == null) {
                customMap = new HashMap<>();
            }
            fsp.setCaption(map.get("menuname").toString());
            // For voice-initiated requests, the open style gets an isFullScreen flag that is
            // merged into any existing style parameters.
            Boolean isAIVoiceRequest = (Boolean) customMap.get("isAIVoiceRequest");
            if (isAIVoiceRequest != null && isAIVoiceRequest) {
                Map<String, String> openStyleCustParam = fsp.getOpenStyle().getCustParam() != null ? fsp.getOpenStyle().getCustParam() : new HashMap<>();
                openStyleCustParam.put("isFullScreen", "true");
                fsp.getOpenStyle().setCustParam(openStyleCustParam);
            }
            // The app id is always added last, so it overrides any "appid" that came in through
            // the parameters.
            customMap.put("appid", appID);
            fsp.setCustomParams(customMap);
            // The close callback goes to the first plugin of the calling view, which then receives
            // "close_menupage" when the opened page closes.
            List<IFormPlugin> pluginList = appPageView.getService(FormViewPluginProxy.class).getPlugIns();
            if (pluginList != null && pluginList.size() > 0) {
                fsp.setCloseCallBack(new CloseCallBack(pluginList.get(0), "close_menupage"));
            }
            view.showForm(fsp);
        }
    }

    /**
     * 创建表单展示参数
     */
    @SuppressWarnings("unchecked")
    private static FormShowParameter showFormParameter(String formNumber, String parameterType, Map<String, Object> parameter, Map<String, Object> map) {
        //创建应用页面的表单展示参数
        FormShowParameter sp;
        // A list form needs a bill form id. When none is given and the form's entity is a bill
        // entity, the form number itself is used, for example billFormId=formNumber for a bill
        // list.
        if (parameterType.equalsIgnoreCase("ListShowParameter")) {
            parameter.put("type", "list");
            String billFormId = (String) parameter.get("billFormId");
            if (billFormId == null) {
                final String entityId = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
                // "empty" marks a form with no bound entity, and no entity metadata lookup is
                // attempted for it.
                if (!"empty".equalsIgnoreCase(entityId)) {
                    final MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
                    if (dt instanceof BillEntityType) {
                        parameter.put("billFormId", formNumber);
                    }
                }
            }
            sp = FormShowParameter.createFormShowParameter(parameter);
        } else {
            // The form id is defaulted only when the JSON left it out, so callers can open a
            // different form than the menu's form number.
            if (parameter.get("formId") == null)
                parameter.put("formId", formNumber);
            sp = FormShowParameter.createFormShowParameter(parameter);
        }
        // Fields are assigned reflectively after creation. The open style and the custom params
        // set afterwards are therefore not overwritten by same-named JSON keys.
        setParameterValue(sp, parameter);
        sp.getOpenStyle().setShowType(ShowType.InContainer);
        // "tabpageap" is the same first-level tab key that openApp activates for already-open
        // pages.
        sp.getOpenStyle().setTargetKey("tabpageap"); // 全局布局,一级标签页Key
        sp.setCustomParams(parameter);
        return sp;
    }

    /**
     * 给表单展示参数的属性赋值
     */
    private static void setParameterValue(FormShowParameter showParameter, Map<String, Object> params) {
        if (params != null) {
            Class<?> clazz = showParameter.getClass();
            try {
                // Any conversion or access failure is logged and swallowed. Fields assigned before
                // the failure keep their values and the remaining ones stay at their defaults.
                exeClass(showParameter, params, clazz);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
    }

    /**
     * 遍历类属性参数列表
     */
    private static void exeClass(FormShowParameter showParameter, Map<String, Object> params, Class<?> clazz) throws IllegalArgumentException, IllegalAccessException, IOException {
        // The recursion climbs getSuperclass from the concrete parameter class and stops at
        // Object. Inherited fields are therefore matched too.
        if (clazz == Object.class)
            return;
        Field[] fields = clazz.getDeclaredFields();
        // For each declared field, the first parameter whose key equals the field name, ignoring
        // case, is applied. A field with no matching key is left unchanged.
        for (Field field : fields) {
            ReflectionUtils.makeAccessible(field);
            String paramName = field.getName();
            String type = field.getGenericType().getTypeName();
            Set<Map.Entry<String, Object>> paramEntry = params.entrySet();
            for (Map.Entry<String, Object> entry : paramEntry) {
                String pName = entry.getKey();
                // "status" must arrive as a numeric string. For example, "1" is parsed and stored
                // as OperationStatus.forValue(1).
                if ("status".equalsIgnoreCase(pName) && paramName.equalsIgnoreCase(pName)) {
                    int paramValue = Integer.parseInt((String) entry.getValue());
                    field.set(showParameter, OperationStatus.forValue(paramValue));
                    break;
                } else if ("listFilterParameter".equalsIgnoreCase(pName) && paramName.equalsIgnoreCase(pName)) {
                    // A "listFilterParameter" string becomes the QFilter of a new
                    // ListFilterParameter that replaces the field.
                    String paramValue = (String) entry.getValue();
                    ListFilterParameter filterParameter = new ListFilterParameter();
                    filterParameter.setQFilter(paramValue);
                    field.set(showParameter, filterParameter);

                    break;
                } else if (paramName.equalsIgnoreCase(pName)) {
                    String paramValue = "";
                    // A LinkedHashMap value is read as a locale map and reduced to its
                    // current-locale text. Other non-String values leave paramValue as "".
                    if (params.get(paramName) instanceof LinkedHashMap) {
                        LinkedHashMap paramLinkedHashMap = (LinkedHashMap) params.get(paramName);
                        LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
                        String captionLocalName = captionName.getLocaleValue();
                        paramValue = captionLocalName;
                    } else if (params.get(paramName) instanceof String) {
                        paramValue = (String) params.get(paramName);
                    }
                    // The target type is chosen by the suffix of the field's generic type name.
                    // For example, "int" or "java.lang.Integer" with value "5" stores
                    // Integer.valueOf("5"). An empty value reaching a numeric branch throws
                    // NumberFormatException, which setParameterValue logs.
                    if (type.endsWith("Object")) {
                        field.set(showParameter, paramValue);
                    } else if (type.endsWith("String")) {
                        String className = clazz.getName();
                        // On ListShowParameter, the field named exactly "CAPTION" is skipped, so
                        // the caption is left to setCaption in openMenuPage.
                        if ("kd.bos.list.ListShowParameter".equals(className) && "CAPTION".equals(paramName)) {
                            continue;
                        }
                        field.set(showParameter, paramValue);
                    } else if (type.endsWith("int") || type.endsWith("Integer")) {
                        field.set(showParameter, Integer.valueOf(paramValue));
                    } else if (type.endsWith("double") || type.endsWith("Double")) {
                        field.set(showParameter, Double.valueOf(paramValue));
                    } else if (type.endsWith("boolean") || type.endsWith("Boolean")) {
                        field.set(showParameter, Boolean.valueOf(paramValue));
                    } else if (type.endsWith("float") || type.endsWith("Float")) {
                        field.set(showParameter, Float.valueOf(paramValue));
                    } else if (type.endsWith("short") || type.endsWith("Short")) {
                        field.set(showParameter, Short.valueOf(paramValue));
                    } else if (type.endsWith("long") || type.endsWith("Long")) {
                        field.set(showParameter, Long.valueOf(paramValue));
                    } else if (type.endsWith("byte") || type.endsWith("Byte")) {
                        field.set(showParameter, Byte.valueOf(paramValue));
                    } else if (type.endsWith("Map<java.lang.String, java.lang.Object>")) {
                        field.set(showParameter, SerializationUtils.fromJsonString(paramValue, Map.class));
                    }
                    break;
                } else {
                    continue;
                }
            }
        }
        // After this class's fields, the same parameters are applied to the superclass's fields.
        Class<?> clazzs = clazz.getSuperclass();
        exeClass(showParameter, params, clazzs);
    }

    /**
     * 是否是从引导页进入的单据
     */
    public static boolean isFromGuide(IFormView formView) {
        // Three independent signals count: the guide custom parameter, a guide-initialize form, or
        // a form hosted under a guide main view. Any one of them is enough.
        if (formView != null) {
            //判断--进入这张单据，是从引导页进入时的参数赋值
            boolean isHasFromGuidePageParams = formView.getFormShowParameter().getCustomParam(FROM_GUIDE_PAGE) != null;
            //判断--已经初始化过，再加载时
            boolean isGuideInitialize = formView.getEntityId().contains("bcm_guideinitialize");
            //判断--是在过程管理单据弹出的子页面上
            boolean isGuideMainView = formView.getMainView() != null && formView.getMainView().getMainView().getEntityId().contains("bcm_guide");//多TAB页
            return isHasFromGuidePageParams || isGuideInitialize || isGuideMainView;
        }
        return false;
    }

    public static Map<String, Object> getCommonInfo(IFormView formView) {
        // The serialized common info passed by the guide takes priority over the selections on the
        // main view.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String commonStr = (String) formShowParameter.getCustomParam(COMMON_GUIDE_PAGE);
        Map commonInfo = new HashMap();
        if (StringUtils.isNotEmpty(commonStr)) {
            commonInfo = (Map) ObjectSerialUtil.deSerializedBytes(commonStr);
        }
        // When nothing was passed, the main view's F7 fields are read without a blank check.
        // Missing dimensions are then simply absent keys, and the entity may map to null.
        if (commonInfo.size() == 0) {
            commonInfo = getFilterMap(formView.getMainView(), false);
        }
        return commonInfo;

    }


    /**
     * 新增引导报表后的处理
     */
    public static void afterCreateNewData4Rpt(IFormView view) {
        //隐藏批量操作
        if (isFromGuide(view)) {
            // The batch-operation button is hidden only on guide-opened report forms.
            view.setVisible(false, new String[]{"btn_batchoprt"});
        }
    }

    public static boolean refreshBillByUserSelect4List(List<String> dimKeys, IFormView view) {
        if (isFromGuide(view)) {
            // The model values below are written between beginInit and endInit, as part of
            // initialization.
            view.getModel().beginInit();
            Map<String, Object> commonInfo = getCommonInfo(view);
            Object model = commonInfo.get("model");
            view.getModel().setValue("model", model);

            IPageCache pageCache = view.getService(IPageCache.class);

            // The model id is cached as a string and then parsed to a long for the
            // member-permission cache. The common info must therefore hold a model id here.
            String modelStr = "" + model;
            pageCache.put("KEY_MODEL_ID", modelStr);
            SingleMemberF7Util.cacheModelPrem(pageCache, Long.valueOf(modelStr), ModelUtil.queryApp(view));

            // Each requested dimension key is copied from the common info. A key missing there
            // sets the field to null.
            dimKeys.forEach(k -> view.getModel().setValue(k, commonInfo.get(k)));

            view.getModel().endInit();

            return true;
        }
        return false;
    }

    public static boolean setDefaultCslSchemeValue(IFormView view, Object modelid) {
        // The consolidation scheme is defaulted only when the form came from the guide and its
        // model matches the guide's model.
        if (isguideModel(view, modelid)) {
            Map<String, Object> commonInfo = getCommonInfo(view);

            view.getModel().setValue("cslscheme", commonInfo.get("cslscheme"));

            return true;
        }
        return false;
    }

    /**
     * 如果是从引导打开，则从单据中取默认的实体
     */
    public static Object getEntity(IFormView view) {
        // Returns the guide's entity id, or null outside the guide. getUserSelectOrg passes this
        // method as a fallback supplier.
        if (isFromGuide(view)) {
            Map<String, Object> commonInfo = getCommonInfo(view);
            Object entity = commonInfo.get("entity");
            return entity;
        }
        return null;
    }

    public static boolean isguideModel(IFormView view, Object modelid) {
        // Compares the common-info "model" entry against modelid with null-safe equality.
        return isFromGuide(view) && ObjectUtils.nullSafeEquals(getCommonInfo(view).get("model"), modelid);
    }

    /**
     * 是否有引导菜单权限
     */
    public static boolean hasMenuPerm(Long entryid) {
        // The current user's groups plus the user id itself form the set matched against the
        // permission entries. A menu is allowed if the user created it or is listed directly or
        // through a group.
        final Long userId = Long.valueOf(RequestContext.get().getUserId());
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        final boolean ownMenu = QueryServiceHelper.exists("bcm_guidemenu",
                QFilter.of("id = ? and creator = ?", entryid, userId).toArray());

        final boolean permMenu = QueryServiceHelper.exists("bcm_guidemenuperm",
                QFilter.of("id = ?", entryid)
                        .and(new QFilter("guidepermentry.eusers", "in", groupIds)).toArray());
        return ownMenu || permMenu;
    }


    public static String getUserSelectOrg(IFormView iFormView, long userid, long modelid, boolean isCsl, boolean isBaseMember) {
        // Outside the guide, or for another model, the stored user selection is returned
        // unchanged, with no consolidation adjustment.
        if (!isguideModel(iFormView, modelid)) {
            return (String) UserSelectServiceHelper.getEntity(userid, modelid);
        }
        // The user selection lookup is given getEntity as a fallback, so the guide's entity can
        // supply the node.
        Object appUserSelect = UserSelectServiceHelper.getEntity(userid, modelid, GuidePageUtils::getEntity, iFormView);
        String selectnode = null;
        if (appUserSelect != null && !StringUtils.isEmpty(appUserSelect.toString())) {
            selectnode = appUserSelect.toString();
        } else {
            if(isFromGuide(iFormView)){
                // With no node found, the entity tree member whose parent is the "Entity" root,
                // for the guide's scheme and model, is used as the default node.
                Object cslSchemeid = getCommonInfo(iFormView).get("cslscheme");
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "isleaf,parent",
                        new QFilter[]{
                                new QFilter("cslscheme", "=", cslSchemeid),
                                new QFilter("parent.number", "=", "Entity"),
                                new QFilter("model", "=", modelid)
                        });
                selectnode = org == null ? null : org.getString("id");
            }
        }
        // For consolidation, a leaf node is replaced by its parent. For example, leaf 501 under
        // parent 500 yields "500". With isBaseMember, the node is first mapped to its base member.
        if (!StringUtil.isEmptyString(selectnode) && isCsl) {
            if (isBaseMember) {
                selectnode = QueryMemberDetailsHelper.change2BaseMember(new HashSet<Long>(Collections.singletonList(Long.parseLong(selectnode)))).iterator().next().toString();
            }
            DynamicObject dimension = QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf,parent",
                    new QFilter[]{
                            new QFilter("id", "=", selectnode)
                    });
            if (dimension != null) {
                selectnode = dimension.getBoolean("isleaf") ? dimension.get("parent").toString() : selectnode;
            }
        }
        return selectnode;
    }


    public static QFilter filterCatalogTree(IFormView view, QFilter qFilter) {
        if (isFromGuide(view)) {
            Map<String, Object> commonInfos = GuidePageUtils.getCommonInfo(view);
            // Guide filtering applies only when the list's model is the guide's model. Otherwise
            // the incoming filter is returned unchanged.
            if (!ObjectUtils.nullSafeEquals(commonInfos.get("model"), view.getModel().getValue("model_id"))) {
                return qFilter;
            }

            Object pkid = commonInfos.get("menu");

            DynamicObject menu = BusinessDataServiceHelper.loadSingleFromCache("bcm_guidemenu",
                    "classification,entryentity.open,entryentity.isdelete",
                    new QFilter("id", "=", LongUtil.toLong(pkid)).toArray());

            if (menu == null) return qFilter;

            /**先排除掉菜单分录中标记为isdelete的模版*/
            List<Long> pkIds = menu.getDynamicObjectCollection("entryentity").stream().filter((s) -> s.getBoolean("isdelete"))
                    .map(bill -> bill.getLong("open_id")).collect(Collectors.toList());
            if (pkIds.size() > 0) {
                Set<Long> templateIds = new HashSet<>();
                templateIds.addAll(pkIds);
                /**返回值因为有版本区别的原因，其key对应的模板返回的可能会不是相同的模板**/
                Map<Long, Long> sourceId2rightVer = TemplateUtil.getRightTplIdByVersioned((Long) view.getModel().getValue("model_id"), (Long) view.getModel().getValue("year_id"), (Long) view.getModel().getValue("period_id"), templateIds);
                qFilter.and("id", "not in", sourceId2rightVer.values());
            }

            QFilter filterModel = new QFilter("model", "=", commonInfos.get("model"));
            // Catalogs are limited to the template catalog type, with "0" or null counted as the
            // same type.
            QFilter typeFilter = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType()+"").or("catalogtype","=","0").or("catalogtype","is null","0");
            DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", new QFilter[]{filterModel,typeFilter}, "name,parent");

            Map<String, List<Long>> templateCalogs = new HashMap<>();
            // This builds a parent-id to child-ids index. For example, catalogs 11 and 12 with
            // parent "10" give {"10":[11,12]}.
            doc.stream().forEach(p -> {
                List<Long> templateCalog = templateCalogs.get(p.getString("parent")) != null ?
                        templateCalogs.get(p.getString("parent")) : new ArrayList<>();
                templateCalog.add(LongUtil.toLong(p.getString("id")));
                templateCalogs.put(p.getString("parent"), templateCalog);
            });

            List<Long> guideTemplates = new ArrayList<>();
            // The traversal starts from the menu's classification. Without one, it starts from the
            // first catalog under the root key "0", which requires such a catalog to exist.
            findAllTemplates(guideTemplates, templateCalogs,
                    ObjectUtils.isEmpty(menu.getString("classification")) ? templateCalogs.get("0").get(0) : LongUtil.toLong(menu.getString("classification")));
            // The list is restricted to templates whose catalog lies in the collected subtree,
            // including the start catalog itself.
            qFilter.and("templatecatalog", "in", guideTemplates);
        }
        return qFilter;
    }

    /**
     * Depth-first collection. The node is added before its children, so with {"10":[11,12],
     * "11":[13]} starting at 10 the list becomes [10, 11, 13, 12].
     */
    private static void findAllTemplates(List<Long> guideTemplates, Map<String, List<Long>> templateCalogs, Long classification) {
        guideTemplates.add(classification);
        if (templateCalogs.get(classification.toString()) != null) {
            templateCalogs.get(classification.toString()).stream().forEach(classification1 -> findAllTemplates(guideTemplates, templateCalogs, classification1));
        }
    }

    public static void getAllChildMenus(List<Object> rootMenuids, Set<Object> menuids) {
        // The roots are added first. Each recursion queries the direct children of the current
        // level, so the set ends with every descendant, and the recursion stops when a level has
        // no children.
        menuids.addAll(rootMenuids);
        List<Object> children = QueryServiceHelper.queryPrimaryKeys("bcm_guidemenu", new QFilter("parent.id", "in", rootMenuids).toArray(), "", -1);
        if (children != null && !children.isEmpty()) {
            getAllChildMenus(children, menuids);
        }

    }

    /**
     * 重置引导菜单的数据
     *
     * @return 返回执行的结果状态描述
     */
    /* 
    1.移除menubase表中该包下不存在的菜单数据
    2.列出引导适用菜单包下，可见的应用菜单和轻分析的应用菜单
    3.构造要保存的对象，如果已经存在就更新已有的对象，如果不存在，就新构建
    简而言之：获取menubase的所有数据---》获取cm所有的菜单和轻分析下的所有菜单---》比对后新增和更新菜单引导使用表
     */
    public static String resetGuideMenuBaseInfos() {
        final String bcmAppId = getAppIdByAppNumber("cm");

        //查出所有的
        final Map<Object, DynamicObject> menuBases = BusinessDataServiceHelper.loadFromCache("bcm_menubase", null);
        // menuids is a key view of menuBases. existId and existFormId remove the ids they match,
        // and the removeIf below drops light-analysis rows. Whatever ids remain are the stale rows
        // deleted in the transaction.
        Set<Object> menuids=menuBases.keySet();

        final AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bcmAppId, true);
        List<DynamicObject> needSaveDys = Lists.newArrayListWithCapacity(16);
        for (AppMenuElement appMenuElement : metadata.getAppMenus()) {

            // Menus without a form number or number, guide or menu-base forms themselves, and
            // invisible menus are skipped. Their rows, if any, stay in menuids and are deleted.
            if (StringUtil.isEmptyString(appMenuElement.getFormNumber())
                    || appMenuElement.getFormNumber().contains("guide")
                    || appMenuElement.getFormNumber().contains("menubase")
                    || StringUtil.isEmptyString(appMenuElement.getNumber())
                    || !"true".equals(appMenuElement.getVisible())){
                continue;
            }
            buildSaveDy(appMenuElement, menuids, menuBases, bcmAppId, false, needSaveDys);
        }
        //获取轻分析菜单
        JSONArray qingMenus = getQingMenuArray(bcmAppId);
        if (qingMenus != null) {
            ListIterator qingMenusListIterator = qingMenus.listIterator();
            while (qingMenusListIterator.hasNext()) {
                JSONObject qingObj = (JSONObject) qingMenusListIterator.next();
                // Each light-analysis entry is wrapped as a menu element whose number is its form
                // number and whose parameter is its form parameters. It then goes through the same
                // matching as app menus.
                buildSaveDy(new AppMenuElement() {{
                    setId(qingObj.getString("qingMenuId"));
                    setName(new LocaleString(qingObj.getString("qingMenuName")));
                    setFormNumber(qingObj.getString("formNumber"));
                    setNumber(qingObj.getString("formNumber"));
                    setParameter(qingObj.getString("formParams"));
                }}, menuids, menuBases, bcmAppId, true,needSaveDys);
            }

        } else {
            // Light-analysis menus could not be listed, so their existing rows are kept.
            menuBases.values().removeIf(dy -> {
                String cs = dy.getString("customsetting");
                // Light-analysis rows are recognized by the "&qing" suffix that buildSaveDy and
                // existId append to customsetting.
                return cs != null && cs.endsWith("&qing");
            });
        }
        // Deletion and saving share one required transaction. On any exception the transaction is
        // rolled back and the message is returned, while null means success.
        try (TXHandle tx = TX.required();) {
            try {
                if (CollectionUtils.isNotEmpty(menuids)) {
                    DeleteServiceHelper.delete("bcm_menubase", new QFilter("id", "in", menuids).toArray());
                }

                /**
                 * 如果menubase里面已经存在这条id
                 * 后面的数据直接覆盖
                 */
                if (CollectionUtils.isNotEmpty(needSaveDys)){

                    SaveServiceHelper.save(needSaveDys.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                return e.getMessage();
            }
        }
        return null;
    }


    /**
     * 获取轻分析应用列表
     */
    private static JSONArray getQingMenuArray(String appNumber) {
        // A blank key or an unknown app yields null. resetGuideMenuBaseInfos then keeps the
        // existing light-analysis rows.
        if (appNumber == null || "".equals(appNumber.trim())) {
            return null;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        if (appInfo == null || StringUtil.isEmptyString(appInfo.getId())) {
            return null;
        }

        JSONArray qingMenus = null;
        try {
            Map<String, String> params = new HashMap<>();
            String appId = appInfo.getId();
            params.put("appId", appId);
            // The light-analysis service returns UTF-8 JSON bytes, and the array under "data"
            // holds the menus.
            byte[] result = (byte[]) DispatchServiceHelper.invokeBOSService("qing", "QingService",
                    "doGetAppQingMenu", new Object[]{params});
            String res = new String(result, "UTF-8");
            JSONObject qingObj = JSONObject.parseObject(res);
            String qingMenuStr = qingObj.get("data").toString();

            qingMenus = JSONArray.parseArray(qingMenuStr);
        } catch (Exception e) {
            // 获取失败时返回null
            LOGGER.error(e);
        }

        return qingMenus;
    }


    /**
     * @param appNumber:根据应用编码去 查询 应用的id
     */
    public static String getAppIdByAppNumber(String appNumber) {
        // Returns null when no app has this number. The reset then loads metadata with a null id.
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                new QFilter("number", "=", appNumber).toArray());

        return app == null ? null : app.getString("id");
    }

    private static int propertyHasChangedTimes(DynamicObject dy, String key, String value) {
        // Sets the field only when the text differs and reports 1 for a change. The callers add
        // these up to decide whether a row needs saving.
        if (Objects.equals(dy.getString(key), value)) return 0;
        dy.set(key, value);
        return 1;

    }

    /**
     * 重置引导页的数据 :如果已经存在的数据,那么就进行之前的数据内容更新
     *                      如果不存在,那么就直接进行数据新增
     * @param appMenuElement:就是应用下的某个菜单
     * @param menuids:就是已有的menuid的集合  {引导单据菜单---menuID}
     * @param menuBases: 已有的菜单引导数据
     * @param AppId:应用id
     * @param isQingMenu:是否轻分析菜单
     * @param dys:在最后进行批量更新,这个是待更新的数据
     */

    private static void buildSaveDy(AppMenuElement appMenuElement, Set<Object> menuids, Map<Object, DynamicObject> menuBases, String AppId, boolean isQingMenu, List<DynamicObject> dys) {

        // A match on the form id takes precedence over a match on the menu id. An element not
        // found either way becomes a new row whose id equals its menu id.
        if (menuids.contains(appMenuElement.getFormId())) {
            existFormId(appMenuElement, menuids, menuBases, isQingMenu, dys);
            return;
        }

        if (menuids.contains(appMenuElement.getId())) {
            existId(appMenuElement, menuids, menuBases, AppId, isQingMenu, dys);
            return;
        }

        DynamicObject menubase = BusinessDataServiceHelper.newDynamicObject("bcm_menubase");
        menubase.set("id", appMenuElement.getId());
        menubase.set("menuid", appMenuElement.getId());
        menubase.set("appid", AppId);
        if (isQingMenu) {
            // Light-analysis rows store their form parameters with the "&qing" suffix. Other rows
            // take the custom setting mapped from their form number.
            menubase.set("customsetting", appMenuElement.getParameter() + "&qing");
        } else {
            menubase.set("customsetting", GuideCustomSetEmum.getCustomsettingByFormNumber(appMenuElement.getFormNumber()));
        }

        menubase.set("number", appMenuElement.getNumber());
        menubase.set("name", appMenuElement.getName().getLocaleValue());
        menubase.set("formid", appMenuElement.getFormNumber());
        dys.add(menubase);
    }

    /**
     * 更新旧的保存数据的方式
     */

    private static void existId(AppMenuElement appMenuElement, Set<Object> menuids, Map<Object, DynamicObject> menuBases, String AppId, boolean isQingMenu, List<DynamicObject> dys) {
        final DynamicObject menubase = menuBases.get(appMenuElement.getId());
        int changedTimes = 0;

        // All six stored properties are compared. A row is queued for saving only if at least one
        // changed, but its id is always removed from menuids, so it is never deleted.
        changedTimes += propertyHasChangedTimes(menubase, "menuid", appMenuElement.getId());
        changedTimes += propertyHasChangedTimes(menubase, "appid", AppId);
        changedTimes += propertyHasChangedTimes(menubase, "number", appMenuElement.getNumber());
        changedTimes += propertyHasChangedTimes(menubase, "name", appMenuElement.getName().getLocaleValue());
        changedTimes += propertyHasChangedTimes(menubase, "formid", appMenuElement.getFormNumber());

        if (isQingMenu) {
            changedTimes += propertyHasChangedTimes(menubase, "customsetting", appMenuElement.getParameter() + "&qing");
        } else {
            changedTimes += propertyHasChangedTimes(menubase, "customsetting", GuideCustomSetEmum.getCustomsettingByFormNumber(appMenuElement.getFormNumber()));
        }

        if (changedTimes > 0) {
            dys.add(menubase);
        }
        menuids.remove(appMenuElement.getId());
    }

    /**
     * 更新menubase的轻分析数据,更换数据的保存方式
     */

    private static void existFormId(AppMenuElement appMenuElement, Set<Object> menuids, Map<Object, DynamicObject> menuBases, boolean isQingMenu, List<DynamicObject> dys) {
        final DynamicObject menubase = menuBases.get(appMenuElement.getFormId());
        int changedTimes = 0;
        // Rows matched by form id refresh only the number, the name and the form id, plus
        // customsetting for light-analysis menus. menuid and appid are left unchanged.
        changedTimes += propertyHasChangedTimes(menubase, "number", appMenuElement.getNumber());
        changedTimes += propertyHasChangedTimes(menubase, "name", appMenuElement.getName().getLocaleValue());
        changedTimes += propertyHasChangedTimes(menubase, "formid", appMenuElement.getFormNumber());
        if (isQingMenu) {
            changedTimes += propertyHasChangedTimes(menubase, "customsetting", appMenuElement.getParameter() + "&qing");
        }
        if (changedTimes > 0) {
            dys.add(menubase);
        }
        // Removing the form id keeps this row out of the stale-id deletion.
        menuids.remove(appMenuElement.getFormId());
    }

    /**
     * 从引导进入时，根据引导的公共信息构造用户选择
     */
    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView) {
        if (isFromGuide(formView)) {
            Map<String, Object> commonInfos = GuidePageUtils.getCommonInfo(formView);
            UserSelectModel userSelect = new UserSelectModel();
            // Every common-info dimension except the entity must be present, because each value is
            // converted with toString.
            userSelect.setModel(commonInfos.get("model").toString());
            userSelect.setScene(commonInfos.get("scenario").toString());
            userSelect.setPeriod(commonInfos.get("period").toString());
            userSelect.setCurrency(commonInfos.get("currency").toString());
            userSelect.setCslScheme(commonInfos.get("cslscheme").toString());
            userSelect.setYear(commonInfos.get("year").toString());
            return userSelect;
        }

        return null;
    }

    public static String getTabPageId( GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView iFormView, String initFlag, boolean isParent) {
        // The page id of the view plus the init flag is the base key and is returned alone when
        // there is no menu node.
        String pageId = iFormView.getPageId() + initFlag;
        if (guideMenu == null) return pageId;
        // With isParent, only the node's parent id is returned. Otherwise the key concatenates id,
        // form id, app id and base key, for example "7"+"frm"+"app"+"p1X".
        return isParent ? guideMenu.get_Parentid() : guideMenu.get_Id() + guideMenu.getFormId() + guideMenu.getAppId() + pageId;
    }

    public static String getMenuPageId(GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView iFormView, String initFlag) {
        String pageId = iFormView.getPageId() + initFlag;
        if (guideMenu == null) return pageId;
        // The key concatenates parent id, app id, form id and base key. Sibling menus under one
        // parent opening the same form in the same app therefore share one page id.
        return guideMenu.get_Parentid() + guideMenu.getAppId() + guideMenu.getFormId() + pageId;
    }

}
