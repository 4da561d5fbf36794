/*
 * Manages the consolidation schemes (bcm_cslscheme) of a model and the entity members that hang
 * off them. Scheme ids are either chosen as effective for a year and period or fixed by the
 * caller. QueryOrgParam turns those ids into a QFilter for database loads, or into a test over the
 * cached IDNumberTreeNode map. Other routines do the following: build a permission-pruned scheme
 * tree for a TreeView; work out which schemes the current user may not see; seed the preset
 * schemes of a new model; and force-delete schemes together with their Entity, MyCompany and
 * InternalCompany members and the matching OLAP members.
 */
package kd.fi.bcm.business.dimension.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.cslscheme.CslSchemeTree;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.CslSchemeScopeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 组织视图工具类
 */
public class CslSchemeServiceHelper {

    /**
     * 全选
     */
    private static final String CslSchemePermType_All = "0";
    /**
     * 功能权限
     */
    private static final String CslSchemePermType_PermClass = "2";

    /**
     * Field and key names. The model and cslscheme constants are used when building QFilter
     * conditions, and the year, period and scenario values match the keys that QueryOrgParam.set
     * recognises.
     */
    private static final String year = "year";
    private static final String period = "period";
    private static final String model = "model";
    private static final String cslscheme = "cslscheme";
    private static final String scenario = "scenario";

    /**
     * 设置预置组织视图
     *
     * @param model
     * @param app
     */
    public static void setDefaultNode(DynamicObject model, ApplicationTypeEnum app) {

        // Only CM and RPT applications get preset schemes, and any other type returns without
        // writing. Each CslSchemeEnum constant becomes one bcm_cslscheme row, owned by the current
        // user and stamped with the same creation time.
        if (app == ApplicationTypeEnum.CM || app == ApplicationTypeEnum.RPT){
            //组织视图初始化，写入数据
            //组织视图的枚举集合
            Map<String, Long> map = new HashMap<>(CslSchemeEnum.values().length);
            Date now = new Date();
            // Rows are saved one at a time so each generated id is known before later constants
            // need it as their parent. This relies on every parent constant coming earlier in
            // CslSchemeEnum.values() than its children; otherwise map.get returns null for the
            // parent.
            for (CslSchemeEnum schemeEnum : CslSchemeEnum.values()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
                obj.set("number", schemeEnum.getNumber());
                Map<Lang, String> langMap = LanguageUtil.getTranslate(schemeEnum.getName(), "CslSchemeEnum_" + schemeEnum.getNumber(), "fi-bcm-business");
                obj.set("name", LanguageUtil.getName(schemeEnum.getName(), langMap));
                obj.set("model", model.get("id"));
                obj.set("isleaf", schemeEnum.isLeaf());
                obj.set("isenable", schemeEnum.isIsenable());
                obj.set("nodetype", schemeEnum.getNodetype());
                obj.set("level", schemeEnum.getLevel());
                obj.set("longnumber", schemeEnum.getLongnumber());
                RequestContext tx = RequestContext.get();
                obj.set("creater", tx.getUserId());
                obj.set("modifier", tx.getUserId());
                obj.set("createdate", now);
                obj.set("modifytime", now);
                obj.set("islegalorgview", true);
                // A child scheme stores its parent's saved id and the function-permission scope
                // "2". A constant without a parent gets parent 0 and the select-all scope "0".
                if (schemeEnum.getParent() != null) {
                    obj.set("parent", map.get(schemeEnum.getParent()));
                    obj.set("scope", CslSchemePermType_PermClass);
                } else {
                    obj.set("parent", 0);
                    obj.set("scope", CslSchemePermType_All);
                }
                DynamicObject[] parent = SaveServiceHelper.save(new DynamicObject[]{obj});
                // Maps the number to the saved id so later children can look up their parent.
                map.put(schemeEnum.getNumber(), parent[0].getLong("id"));
            }
        }
    }

    /**
     * 获取有效的组织视图Ids(纵维度按版本有效期区分，数据存在一个有效期集合)
     *
     * @param yearNum
     * @param periodId
     * @param schemeNum
     * @param modelId
     * @return
     */
    public static Collection<Long> getEffectiveCslSchemeIds(String yearNum, String periodId, Set<String> schemeNum, Long modelId) {
        // modelId is the only required argument, and a null one throws KDBizException. A null year
        // or period just skips date filtering.
        checkArgsNotNull(modelId);
        Pair<Long, Long> dateMilliScope = null;
        // The date window is built only when both year and period are non-empty; without it every
        // enabled scheme counts. The first two characters of the year are removed before
        // PeriodUtils.getDateMilliScope sees it, so a year shorter than two characters throws
        // StringIndexOutOfBoundsException, and periodId must parse as a long.
        if (yearNum != null && isValidePeriodAndYear(yearNum, periodId)) {
            //去掉年份编码的前两位
            yearNum = yearNum.substring(2);
            dateMilliScope = PeriodUtils.getDateMilliScope(yearNum, Long.parseLong(periodId));
        }

        DynamicObjectCollection allSchemeDynCollection = queryAllSchemes(schemeNum, modelId);
        // The map is keyed by scheme number with the id as value, so the returned values hold
        // exactly one id per scheme number.
        Map<String,Long> id2NumberMapping = selectVaildeSchemes(dateMilliScope, allSchemeDynCollection);
        return id2NumberMapping.values();
    }


    /**
     * Both strings must be non-empty. Used here, and by QueryOrgParam, to decide whether
     * period-based filtering applies.
     */
    private static boolean isValidePeriodAndYear(String yearNum, String periodId){
        return StringUtils.isNotEmpty(yearNum) && StringUtils.isNotEmpty(periodId);
    }


    private static DynamicObjectCollection queryAllSchemes(Set<String> schemeNum, Long modelId){


        boolean isTrue = true;
        // Only enabled schemes of the model are read, and a null schemeNum means every number.
        final QFilter filter = QFilter.of("model = ? and isenable = ?", modelId, isTrue);
        if (schemeNum != null) {
            filter.and(new QFilter("number", "in", schemeNum));
        }
        // Rows are sorted by version, so selectVaildeSchemes meets the versions of one number in
        // that order and keeps the first whose validity overlaps the period.
        DynamicObjectCollection allScheme = QueryServiceHelper.query("bcm_cslscheme",
                "id, number, version, effectivedate, expirationdate", filter.toArray(), "version", -1);
        return allScheme;
    }

    private static Map<String,Long> selectVaildeSchemes(Pair<Long, Long> dateMilliScope, DynamicObjectCollection allSchemeDynCollection) {
        Map<String,Long> id2NumberMapping = Maps.newHashMap();
        for (DynamicObject schemeDyn : allSchemeDynCollection) {
            String number = schemeDyn.getString("number");
            // A number already mapped is skipped, so the first in-scope version in query order
            // wins for each number.
            if (id2NumberMapping.containsKey(number)) {
                continue;
            }
            Date effectiveDate = schemeDyn.getDate("effectivedate");
            Date expirationDate = schemeDyn.getDate("expirationdate");
            // A missing effective date is treated as open towards the past, and a missing
            // expiration date as open towards the future, so such a version overlaps any period.
            Long startMilliSeconds = effectiveDate == null ? Long.MIN_VALUE : effectiveDate.getTime();
            Long endMilliSeconds =  expirationDate == null ? Long.MAX_VALUE : expirationDate.getTime();
            // With no date window, the first row of each number is accepted whatever its dates.
            if(dateMilliScope!=null && !isDateInScope(startMilliSeconds, endMilliSeconds, dateMilliScope)) {
                continue;
            }
            id2NumberMapping.put(number, schemeDyn.getLong("id"));
        }
        return id2NumberMapping;
    }

    /**
     * Overlap test between the version's validity and the period window, inclusive at both ends.
     * Example: validity 100..200 against window 150..300 gives 100 <= 300 and 200 >= 150, so true.
     * Validity 100..140 fails against the same window because 140 < 150.
     */
    private static boolean isDateInScope(Long startMilliSeconds, Long endMilliSeconds, Pair<Long, Long> dateMilliScope){
        Long legalStartMilliSeconds = dateMilliScope.getLeft();
        Long legalEndMilliSeconds = dateMilliScope.getRight();
        return (startMilliSeconds <= legalEndMilliSeconds) && (endMilliSeconds >= legalStartMilliSeconds);
    }

    /**
     * A call with no arguments returns at once. Otherwise the first null argument throws a
     * KDBizException with a localized message that the parameter may not be empty.
     */
    private static void checkArgsNotNull(Object...args){
        if (args.length <= 0) {
            return;
        }
        for (Object arg : args){
            if (Objects.isNull(arg)){
                throw new KDBizException(ResManager.loadKDString("参数不能为空", "CslSchemeServiceHelper_0", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 获取有效组织视图id集合
     * @param yearNum 开始年份
     * @param periodId 开始期间
     * @param modelId 模型Id
     * @return
     */
    public static Collection<Long> getAllEffectiveCslSchemeIds(String yearNum, String periodId, Long modelId) {
        // Same lookup with no restriction on scheme numbers.
        return getEffectiveCslSchemeIds(yearNum, periodId, null, modelId);
    }

    /**
     * 获取所有有效组织视图id集合
     *
     * @param modelId 模型
     * @return 有效的组织视图IDs
     */
    public static Collection<Long> getAllEffectiveCslSchemeIds(Long modelId) {
        // Null year and period skip the date window, so every enabled scheme of the model
        // contributes one id per number.
        return getEffectiveCslSchemeIds(null, null, null, modelId);
    }

    /**
     * 生成组织的查询过滤器
     *
     * @param param
     * @return 返回过滤器
     */
    public static QFilter genQueryFilter(QueryOrgParam param) {
        // Delegates to QueryOrgParam.genQueryFilter.
        return param.genQueryFilter();
    }


    /**
     * 获取组织DynamicObjectCollection
     *
     * @param param
     * @return
     */
    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam param) {
        // Delegates to QueryOrgParam.getOrgDynamicObjectCollection, which combines the generated
        // filter with any custom builder.
        return param.getOrgDynamicObjectCollection();
    }

    /**
     * Reads entity member rows through BusinessDataServiceHelper.loadFromCache and repackages the
     * cached objects as a DynamicObjectCollection. The collection takes its type from the first
     * object. With no results it is built without a type, so callers get an empty collection
     * rather than null.
     */
    public static DynamicObjectCollection getOrgCollection(QFilter[] filters, String selectFields, String orderBys) {
        //组织的返回结果集
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                selectFields, filters, orderBys).values();
        DynamicObject first = values.isEmpty() ? null : values.stream().findFirst().get();
        DynamicObjectCollection colls = null;
        if (first == null) {
            colls = new DynamicObjectCollection();
        } else {
            colls = new DynamicObjectCollection(first.getDynamicObjectType(), first);
        }
        colls.addAll(values);
        return colls;
    }

    /**
     * Returns the id of the model's Default scheme, read through the global cache under
     * "DefaultSchemeId-" plus the model id. The loader yields 0L when the model has no such
     * scheme.
     */
    public static Long getRptDefaultSchemeId(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", CslSchemeEnum.Default.getNumber()));
        return GlobalCacheServiceHelper.getOrLoadNode("DefaultSchemeId-" + modelId, () -> {
            DynamicObject defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", filter.toArray());
            if (defaultScheme != null) {
                return defaultScheme.getLong("id");
            }
            return 0L;
        });
    }

    /**
     * 获取所选组织及其下级组织（含共享组织）
     *
     * @param selectedOrgIds
     * @return
     */
    public static DynamicObjectCollection getTreeAllEntityContainShare(Collection<Long> selectedOrgIds) {
        // Looks up the long numbers and the model of the selected orgs. Only the first row's model
        // is used for the second query, so all selected ids are expected to belong to one model.
        DynamicObjectCollection belongorgs = QueryServiceHelper.query("bcm_entitymembertree", "longnumber,model",
                new QFilter("id", "in", selectedOrgIds).toArray());
        Set<String> longnumbers = belongorgs.stream().map(v -> v.getString("longnumber")).collect(Collectors.toSet());
        // With no matching rows the model id stays 0.
        long modelId = 0L;
        if (belongorgs != null && !belongorgs.isEmpty()) {
            modelId = belongorgs.get(0).getLong("model");
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        QFBuilder qFilter = new QFBuilder();
        // Each selected org contributes itself and every descendant, since a descendant's long
        // number extends its parent's with "!" and further segments. Example: for "A!B" the filter
        // matches "A!B", "A!B!C" and "A!B!C!D", but not "A!BC".
        for (String longnumber : longnumbers) {
            //组织本身及长编码以其开头的下级组织
            qFilter.or("longnumber", "=", longnumber);
            qFilter.or("longnumber", "like", longnumber + "!%");
        }
        qfBuilder.and(qFilter);
        // The second query has no scheme condition, so rows in any scheme of the model whose long
        // numbers match are returned.
        belongorgs = QueryServiceHelper.query("bcm_entitymembertree",
                "id, number, name, isleaf, cslscheme, member, model, longnumber", qfBuilder.toArray());
        return belongorgs;
    }

    /**
     * 返回场景、年、期间不在设置范围内的设置
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param adShareGlobalSettings
     * @return
     */
    public static DynamicObjectCollection filterOrgSetting(Object modelId, Object scenarioId, Object yearId,
            Object periodId, DynamicObjectCollection adShareGlobalSettings) {
        // Collects the settings whose scenario, year or period ranges exclude the given members.
        // The input collection itself is not changed.
        DynamicObjectCollection toDeleteDoc = new DynamicObjectCollection();
        for (DynamicObject setting : adShareGlobalSettings) {
            Map<MembItem, Set<Long>> rItem2MembIds = new HashMap<>(16);
            // Each field's second "#"-separated segment is parsed as a JSON array of range items
            // with memberid, scope and entity. A value without "#" throws
            // ArrayIndexOutOfBoundsException.
            JSONArray scenes = JSON.parseArray(setting.getString("scenario").split("#")[1]);
            JSONArray years = JSON.parseArray(setting.getString("year").split("#")[1]);
            JSONArray periods = JSON.parseArray(setting.getString("period").split("#")[1]);
            getMembRangeLongs(scenes, String.valueOf(modelId), rItem2MembIds);
            getMembRangeLongs(years, String.valueOf(modelId), rItem2MembIds);
            getMembRangeLongs(periods, String.valueOf(modelId), rItem2MembIds);
            // The range entity decides which check applies. One failing dimension is enough, so
            // the loop breaks after adding the setting once. Ids are compared with
            // Set<Long>.contains, so they must be passed as Long values to match.
            for (Map.Entry<MembItem, Set<Long>> membItemEntry : rItem2MembIds.entrySet()) {
                if ("bcm_scenemembertree".equals(membItemEntry.getKey().getEntity())
                        && !membItemEntry.getValue().contains(scenarioId)) {
                    toDeleteDoc.add(setting);
                    break;
                }
                if ("bcm_fymembertree".equals(membItemEntry.getKey().getEntity())
                        && !membItemEntry.getValue().contains(yearId)) {
                    toDeleteDoc.add(setting);
                    break;
                }
                if ("bcm_periodmembertree".equals(membItemEntry.getKey().getEntity())
                        && !membItemEntry.getValue().contains(periodId)) {
                    toDeleteDoc.add(setting);
                    break;
                }
            }
        }
        return toDeleteDoc;
    }

    /**
     * Expands each range item of one array into member ids through QueryMemberDetailsHelper. All
     * items of the same array share one growing set, so every key from that array maps to the
     * union of its ranges. Example: two year ranges covering {1,2} and {5} map both items to
     * {1,2,5}, so year 5 passes the check made for the first item too.
     */
    public static void getMembRangeLongs(JSONArray array, String modelId, Map<MembItem, Set<Long>> rItem2MembIds) {
        Set<Long> allMembIds = new HashSet<>(16);
        for (Object obj : array) {
            JSONObject membObj = (JSONObject) obj;
            long memberid = membObj.getLong("memberid");
            int scope = membObj.getInteger("scope");
            String entity = membObj.getString("entity");
            Set<Long> membIds = QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberid, scope, modelId,
                    DetailTypeEnum.OTHERS);
            allMembIds.addAll(membIds);
            // MembItem does not override equals or hashCode, so each item gets its own key even
            // when two items carry the same values.
            rItem2MembIds.put(new MembItem(entity, memberid, scope), allMembIds);
        }
    }

    /**
     * Delegates to QueryOrgParam.getOrgNodesFromCache.
     */
    public static Map<Long, IDNumberTreeNode> getOrgNodesFromCache(QueryOrgParam queryOrgParam) {
        return queryOrgParam.getOrgNodesFromCache();
    }

    /**
     * 生成组织的查询参数,当前可以获取组织视图的Id
     */
    public static class QueryOrgParam {
        /**
         * Instances come only from QueryOrgParam.of, since the constructor is private. Year,
         * period, scenario and model are kept as strings and are parsed only when a filter is
         * built.
         */
        private String yearNum = "";
        private String periodId = "";
        private String sceneId = "";
        private String modelId = "";
        /**
         * Caller-chosen single scheme, with its id on the left. When set, it takes precedence over
         * cslSchemeSet and over the period lookup.
         */
        private Pair<Long, String> cslScheme;
        /**
         * Caller-chosen scheme ids, used when cslScheme is null and this set is non-empty.
         */
        private Set<Long> cslSchemeSet;
        /**
         * Raw copy of every value passed to set, keyed as given.
         */
        private Map<String, Object> params = new HashMap<>(16);
        /**
         * Optional caller filter. getBuilder falls back to an always-true condition when it is
         * null.
         */
        private QFBuilder builder;
        /**
         * Extra test applied to cached nodes in getOrgNodesFromCache. The default accepts every
         * node.
         */
        private Predicate<IDNumberTreeNode> filterCondition = node -> true;
        /**
         * needSchemeFilter false drops all scheme conditions and keeps only the model condition.
         * needSchemeModelFilter false replaces the chosen scheme ids with {0}.
         */
        private boolean needSchemeFilter = true;
        private boolean needSchemeModelFilter = true;
        /**
         * isShowExchangeRate widens the database filter to orgs flagged as exchange-rate orgs.
         * includeExchangeRateMembers decides whether cached nodes flagged isexchangerate may be
         * returned.
         */
        private boolean isShowExchangeRate = false;
        private boolean includeExchangeRateMembers = false;
        /**
         * Default columns for getOrgDynamicObjectCollection. setSelectFields rejects null.
         */
        private String selectFields = "id,name,number,parent,isleaf,storagetype,orgcode,currency,model,longnumber,copyfrom.id";

        private QueryOrgParam() {
        }

        public void setCslSchemeSet(Set<Long> cslSchemeSet) {
            this.cslSchemeSet = cslSchemeSet;
        }

        public Set<Long> getCslSchemeSet() {
            return cslSchemeSet;
        }

        public String getYearNum() {
            return yearNum;
        }

        public String getPeriodId() {
            return periodId;
        }

        public String getModelId() {
            return modelId;
        }

        public String getSceneId() {
            return sceneId;
        }

        public void setSceneId(String sceneId) {
            this.sceneId = sceneId;
        }

        /**
         * Every pair lands in params, and the five known keys also update their field. A
         * "cslscheme" value that is not a Pair throws ClassCastException. Null values for model,
         * year, period or scenario store null rather than "".
         */
        public void set(String key, Object value) {
            params.put(key, value);
            switch (key) {
                case "cslscheme":
                    this.cslScheme = (Pair<Long, String>) value;
                    break;
                case "model":
                    this.modelId = value == null ? null : String.valueOf(value);
                    break;
                case "year":
                    this.yearNum = value == null ? null : String.valueOf(value);
                    break;
                case "period":
                    this.periodId = value == null ? null : String.valueOf(value);
                    break;
                case "scenario":
                    this.sceneId = value == null ? null : String.valueOf(value);
                    break;
            }

        }

        /**
         * Returns the custom builder's filters, or a single "1 = 1" filter so callers always get
         * at least one element to extend.
         */
        public QFilter[] getBuilder() {
            if (builder != null) {
                return builder.toArray();
            } else {
                return QFilter.of("1 = 1").toArray();
            }
        }

        public void setBuilder(QFBuilder builder) {
            this.builder = builder;
        }


        /**
         * 构建实例，可传递参数
         *
         * @param key   key值
         * @param value value值
         * @return
         */
        public static QueryOrgParam of(String key, Object value) {
            // The only way to create an instance. Further values go through set or the setters.
            QueryOrgParam param = new QueryOrgParam();
            param.set(key, value);
            return param;
        }

        public boolean isNeedSchemeFilter() {
            return needSchemeFilter;
        }

        public void setNeedSchemeFilter(boolean needSchemeFilter) {
            this.needSchemeFilter = needSchemeFilter;
        }

        public boolean isNeedSchemeModelFilter() {
            return needSchemeModelFilter;
        }

        public void setNeedSchemeModelFilter(boolean needSchemeModelFilter) {
            this.needSchemeModelFilter = needSchemeModelFilter;
        }

        public boolean isShowExchangeRate() {
            return isShowExchangeRate;
        }

        public void setShowExchangeRate(boolean showExchangeRate) {
            isShowExchangeRate = showExchangeRate;
        }

        public String getSelectFields() {
            return selectFields;
        }

        public void setSelectFields(String selectFields) {
            // A null field list throws KDBizException.
            CslSchemeServiceHelper.checkArgsNotNull(selectFields);
            this.selectFields = selectFields;
        }

        public void setYearNum(String yearNum) {
            this.yearNum = yearNum;
        }

        public void setPeriodId(String periodId) {
            this.periodId = periodId;
        }

        public void setModelId(String modelId) {
            this.modelId = modelId;
        }

        public Pair<Long, String> getCslScheme() {
            return cslScheme;
        }

        public void setCslScheme(Pair<Long, String> cslScheme) {
            this.cslScheme = cslScheme;
        }

        public Predicate<IDNumberTreeNode> getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(Predicate<IDNumberTreeNode> filterCondition) {
            this.filterCondition = filterCondition;
        }

        public boolean isIncludeExchangeRateMembers() {
            return includeExchangeRateMembers;
        }

        public void setIncludeExchangeRateMembers(boolean includeExchangeRateMembers) {
            this.includeExchangeRateMembers = includeExchangeRateMembers;
        }

        /**
         * An empty model id yields "1 != 1", which matches no rows. A non-numeric model id throws
         * NumberFormatException.
         */
        public QFilter genQueryFilter() {
            if (StringUtils.isEmpty(modelId)) {
                return QFilter.of("1 != 1");
            }
            long realTypeModelId = -1;
            realTypeModelId = Long.parseLong(modelId);
            QFilter filterModel = new QFilter(model, "=", realTypeModelId);

            // Without scheme filtering every org of the model passes.
            if (!needSchemeFilter) {
                //不需要组织视图过滤
                return filterModel;
            }

            //优先级（参数传递的优先级最高），当指定了组织视图时，直接使用
            Collection<Long> effectiveCslSchemeIds;
            // Scheme ids are taken in this priority order: the single cslScheme, then a non-empty
            // cslSchemeSet, then the schemes effective for yearNum and periodId.
            if (cslScheme != null) {
                //不为空则选择指定的
                effectiveCslSchemeIds = Sets.newHashSet(cslScheme.getLeft());
            } else if (CollectionUtils.isNotEmpty(cslSchemeSet)) {
                //不为空使用指定的组织视图
                effectiveCslSchemeIds = cslSchemeSet;
            } else {
                //查询当前有效的组织视图
                effectiveCslSchemeIds = CslSchemeServiceHelper.getAllEffectiveCslSchemeIds(yearNum, periodId, realTypeModelId);
            }

            //不按组织视图过滤时，只取组织视图为0的组织
            if (!needSchemeModelFilter) {
                // Overrides whichever set was chosen above, so only orgs stored with scheme 0
                // remain, next to the Entity root.
                effectiveCslSchemeIds = Sets.newHashSet(0L);
            }

            //部分组织是否展示汇率表的数据
            if (isShowExchangeRate) {
                // With exchange-rate display on and no scheme ids, only the model condition is
                // kept, so orgs of every scheme pass.
                if (effectiveCslSchemeIds.size() == 0) {
                    return filterModel;
                }
                // The Entity root and orgs flagged isexchangerate pass through the OR. Example:
                // ids {10, 11} give model = m AND (cslscheme in (10,11) OR number = 'Entity' OR
                // isexchangerate = '1').
                filterModel = filterModel.and(
                        new QFilter(cslscheme, "in", effectiveCslSchemeIds).or(
                                QFilter.of("number = ?", "Entity")
                                        .or("isexchangerate", "=", "1")));
            } else {
                // Without exchange-rate display, only orgs of the chosen schemes and the Entity
                // root pass.
                filterModel = filterModel.and(
                        new QFilter(cslscheme, "in", effectiveCslSchemeIds).or(
                                QFilter.of("number = ?", "Entity")));
            }
            return filterModel;

        }


        /**
         * 从缓存中获取组织节点信息
         *
         * @return Map<Long, IDNumberTreeNode>
         */
        private Map<Long, IDNumberTreeNode> getOrgNodesFromCache() {

            // Applies the same selection as genQueryFilter, in memory, to the cached node map of
            // bcm_entitymembertree. An empty model id gives an empty map.
            if (StringUtils.isEmpty(modelId)){
                return new HashMap<>();
            }

            long realTypeModelId = Long.parseLong(modelId);
            Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", realTypeModelId);

            if (!needSchemeFilter) {
                // Without scheme filtering the cached map is returned as is, so filterCondition
                // and the exchange-rate check are skipped.
                return allOrgNodes;
            }

            //优先级（参数传递的优先级最高），当指定了组织视图时，直接使用
            Collection<Long> effectiveCslSchemeIds;
            // needSchemeModelFilter is checked first here, while genQueryFilter checks it last; in
            // both cases the resulting set is {0}.
            if (!needSchemeModelFilter) {
                //控制是否过滤组织单元
                effectiveCslSchemeIds = Sets.newHashSet(0L);
            } else if (cslScheme != null) {
                //不为空则选择指定的
                effectiveCslSchemeIds = Sets.newHashSet(cslScheme.getLeft());
            } else if (CollectionUtils.isNotEmpty(cslSchemeSet)) {
                //不为空使用指定的组织视图
                effectiveCslSchemeIds = cslSchemeSet;
            } else {
                //查询当前有效的组织视图
                effectiveCslSchemeIds = CslSchemeServiceHelper.getAllEffectiveCslSchemeIds(yearNum, periodId, realTypeModelId);
            }

            Map<Long, IDNumberTreeNode> filterOrgNodes = new HashMap<>();
            // With exchange-rate display and no scheme ids, any node passing filterCondition and
            // the exchange-rate check is kept, whatever its scheme.
            if (isShowExchangeRate && (effectiveCslSchemeIds.size() == 0)) {
                allOrgNodes.forEach((id, node) -> {
                    if (filterCondition.test(node) && dealExchangeRateMembers(node)){
                        filterOrgNodes.put(id, node);
                    }
                });
                return filterOrgNodes;
            }

            allOrgNodes.forEach((id, node) -> {
                // A node is kept when it passes filterCondition, is the Entity root or belongs to
                // one of the scheme ids, and passes the exchange-rate check. The cached scheme id
                // is compared as a Long, so it must be stored as one to match.
                if (filterCondition.test(node) && ("Entity".equals(node.getNumber()) || effectiveCslSchemeIds.contains((Long) node.getProperty("cslscheme.id"))) && dealExchangeRateMembers(node)) {
                    filterOrgNodes.put(id, node);
                }
            });
            return filterOrgNodes;
        }

        /**
         * Exchange-rate nodes are dropped unless includeExchangeRateMembers is true. The node must
         * carry a non-null isexchangerate property, since the value is unboxed.
         */
        private boolean dealExchangeRateMembers(IDNumberTreeNode node){
            return includeExchangeRateMembers || !(Boolean) node.getProperty("isexchangerate");
        }

        public DynamicObjectCollection getOrgDynamicObjectCollection() {
            // The model and scheme filter is passed to
            // ExchageRateServiceHelper.delExchangeRatePlanFilter before use. It is then appended
            // after the caller's filters, in an array one element longer.
            QFilter filterModel = genQueryFilter();
            ExchageRateServiceHelper.delExchangeRatePlanFilter(filterModel, "bcm_entitymembertree");
            QFilter[] customFilter = getBuilder();
            customFilter = Arrays.copyOf(customFilter, customFilter.length + 1);
            customFilter[customFilter.length - 1] = filterModel;
            // Rows come back in dseq order with the selected fields.
            DynamicObjectCollection doc = CslSchemeServiceHelper.getOrgCollection(customFilter, selectFields, "dseq");
            // 加过滤 追平：合并结构 条件下的组织范围（根据期间、未追平、已经追平的组织过滤）
            if (CslSchemeServiceHelper.isValidePeriodAndYear(yearNum, periodId)) {
                FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId),
                        LongUtil.toLong(sceneId),
                        yearNum, LongUtil.toLong(periodId));
                EntityVersioningUtil.filterOrgsByMergeStruct(param, doc);
            }
            return doc;

        }
    }



    /**
     *
     * 根据用户权限过滤组织视图
     * @param queryNodes
     * @param modelId
     */
    public static void filterByPerm(DynamicObjectCollection queryNodes, Long modelId) {
        // Model administrators see every scheme, so nothing is removed.
        boolean modelAdmin = MemberPermHelper.isModelAdmin(modelId);
        if (modelAdmin) {
            return;
        }
        Set<Long> filterSet = getNoPermCslSchemeIds(modelId);
        // Rows whose id is in the no-permission set are removed through the iterator, which lets
        // the loop delete rows while walking them. queryNodes is changed in place.
        Iterator<DynamicObject> it = queryNodes.iterator();
        while (it.hasNext()) {
            DynamicObject next = it.next();
            long id = next.getLong("id");
            if (filterSet.contains(id)) {
                it.remove();
            }
        }
    }

    /**
     * 读取组织视图表
     * @param modelId
     * @return
     */
    private static DynamicObjectCollection getCslScheme(Long modelId){
        // Reads all schemes of the model in ascending level order. getNoPermCslSchemeIds depends
        // on that order to pass exclusions down more than one level.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        DynamicObjectCollection queryNodes = QueryServiceHelper.query("bcm_cslscheme", "id, number, name, parent, scope, creater", qf.toArray(), "level asc");
        return queryNodes;
    }

    /**
     * 获得当前用户有权限过滤的组织视图节点集合
     * @param modelId 模型id
     * @param isIncludeRateScheme 是否包含汇率专用组织视图
     * 一次性查出所有视图数据，然后过滤用户无权限视图
     * @return 当前用户有权限组织视图
     */
    public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String modelId, boolean isIncludeRateScheme) {
        // Candidates are the enabled schemes of node type "1" in the model, optionally without
        // DefaultRateScheme.
        QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        if (!isIncludeRateScheme) {
            qFilter.and("number", "!=", "DefaultRateScheme");
        }
        qFilter.and(QFilter.of("isenable = ? and nodetype = ?", true, "1") );
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
        // Users with root permission on the model keep all candidates; others are pruned by
        // filterByPerm.
        boolean isModelPerm = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
        if (!isModelPerm) {
            filterByPerm(doc, LongUtil.toLong(modelId));
        }

        //存2类组织视图，一类是子节点，另一类是根节点
        Set<Long> cslSchemeIdSet = new HashSet<>(16);
        // The result always contains 0 and, when present, the model's scheme with long number
        // "root", besides the permitted candidates.
        cslSchemeIdSet.add(0L);
        QFilter rootSchemeFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        rootSchemeFilter.and("longnumber", "=", "root");
        DynamicObject rootScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", rootSchemeFilter.toArray());
        if (rootScheme != null) {
            cslSchemeIdSet.add(rootScheme.getLong("id"));
        }
        cslSchemeIdSet.addAll(doc.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));

        return cslSchemeIdSet;
    }

    /**
     * 获取无权限组织视图集合
     * @param modelId
     * @return
     */
    public static Set<Long> getNoPermCslSchemeIds(Long modelId){
        // permMap gives a permission value per scheme id, from
        // MemberPermHelper.getCslSchemePermission.
        DynamicObjectCollection queryNodes = getCslScheme(modelId);
        Map<Long,Integer> permMap = MemberPermHelper.getCslSchemePermission("bcm_cslscheme", modelId, queryNodes);
        Set<Long> filterSet = new HashSet<>();
        Map<Long, List<Long>> parentChildIds = new HashMap<>(16);
        // One pass builds the parent-to-children map and marks the schemes this user is denied
        // directly.
        for(DynamicObject node : queryNodes) {
            long parent = node.getLong("parent");
            if (parent != 0L) {
                List<Long> child = parentChildIds.computeIfAbsent(parent, (x) -> new ArrayList<>());
                child.add(node.getLong("id"));
            }

            //当前用户id
            Long useId = LongUtil.toLong(RequestContext.get().getUserId());
            Integer perm = permMap.get(node.getLong("id"));
            // Java precedence groups this as (own-scope and creator differs) OR (permission equals
            // 3). A scheme limited to its creator is hidden from other users, and a scheme whose
            // permission value for this user is 3 is hidden as well.
            if (CslSchemeScopeEnum.isOneSelfScope(node.getString("scope"))
                    && useId.compareTo(node.getLong("creater")) != 0
                    || perm != null && perm.compareTo(3) == 0) {
                filterSet.add(node.getLong("id"));
            }
        }

        // A second pass copies exclusions to children. Rows arrive in level order, so a parent is
        // marked before its children are visited. Example: hidden P with child C and grandchild G;
        // visiting P adds C, then visiting C, now in the set, adds G.
        queryNodes.forEach(next -> {
            long id = next.getLong("id");
            final long parent = next.getLong("parent");
            if ((filterSet.contains(id) || filterSet.contains(parent)) && parentChildIds.get(id) != null) {
                filterSet.addAll(parentChildIds.get(id));
            }
        });
        return filterSet;
    }


    /**
     * Builds the whole tree, using parent 0, which applies no subtree restriction.
     */
    public static CslSchemeTree getCslSchemeTree(Long modelId, boolean isScheme, boolean noRate) {
        return getCslSchemeTree(modelId, isScheme, Long.valueOf(0L), noRate);
    }

    /**
     * 获得组织视图树
     * @param modelId 模型
     * @param isScheme 是否获取视图信息
     * @return 组织视图树
     */
    public static CslSchemeTree getCslSchemeTree(Long modelId, boolean isScheme, Long parentId, boolean noRateScheme) {
        // If the model has no scheme rows yet, a root and a DefaultScheme are created. The
        // exception is when level-two orgs already exist: the model must then be upgraded first,
        // and the call throws KDBizException. After creation parentId points at the new root.
        final QFilter filters = QFilter.of(model + " = ?",modelId);
        if (!QueryServiceHelper.exists("bcm_cslscheme", filters.toArray())) {
            DynamicObject[] orgs = UpgradeServiceHelper.getOrgLevel2List(modelId);
            if (orgs.length != 0) {
                throw new KDBizException(ResManager.loadKDString("请先进入【应用体系列表】升级组织视图。", "CslSchemeServiceHelper_1", "fi-bcm-business", new Object[0]));
            }
            parentId = UpgradeServiceHelper.createRoot(modelId);
            Long id = DBServiceHelper.genGlobalLongId();
            DynamicObject temp = UpgradeServiceHelper.buildSingleScheme(modelId, parentId,
                    id, "DefaultScheme");
            SaveServiceHelper.save(new DynamicObject[]{temp});
        }
        //非获取视图过滤 获取所有视图
        if (!isScheme) {
            //获取组织视图分类
            filters.and(QFilter.of("nodetype = ?", "0"));
        }
        // A non-zero parent limits rows to its descendants, whose long numbers extend the parent's
        // with "." and further parts. The parent row itself does not match the pattern. An unknown
        // parent id adds no restriction.
        if (parentId != null && parentId != 0) {
            DynamicObject parentNode = QueryServiceHelper.queryOne("bcm_cslscheme", "id, number, longnumber", QFilter.of(model + " = ? and id = ?", modelId, parentId).toArray());
            if (parentNode != null) {
                filters.and(new QFilter("longnumber", "like", parentNode.getString("longnumber") + ".%"));
            }
        }
        filters.and(QFilter.of("isenable = ?", true));
        //排除汇率专用组织视图
        if(noRateScheme) {
            filters.and("number", "!=", "DefaultRateScheme");
        }
        // Only enabled schemes are read, ordered by level and then id, so the first row is a
        // top-level node of the result.
        DynamicObjectCollection queryNodes = QueryServiceHelper.query("bcm_cslscheme", "id, number, name, parent", filters.toArray(), "level, id");

        // Runs before permission pruning and before the root is picked. DefaultRateScheme
        // therefore ends up last, and is the root only when it is the sole row.
        reOrderScheme(queryNodes);

        filterByPerm(queryNodes, modelId);
        //转换树形结构
        if (queryNodes.size() <= 0) {
            // When nothing is left after pruning, a placeholder tree with id "0" and a localized
            // category label is returned.
            return new CslSchemeTree("0", ResManager.loadKDString("组织视图分类。", "CslSchemeServiceHelper_2", "fi-bcm-business", new Object[0]));
        }
        DynamicObject rootNode = queryNodes.get(0);
        Table<Long, Long, CslSchemeTree> nodes = HashBasedTable.create();
        Map<Long, CslSchemeTree> id2TreeMapping = Maps.newHashMap();
        // The returned root is a separate object from the node built for the same row in the loop
        // below. It only receives the children whose parent is the first row.
        CslSchemeTree root = new CslSchemeTree(rootNode.getString("id"), rootNode.getString("name"));
        queryNodes.forEach(v -> {
            CslSchemeTree node = new CslSchemeTree(v.getString("id"), v.getString("name"));
            //id映射树形
            nodes.put(v.getLong("parent"), v.getLong("id"), node);
            id2TreeMapping.put(v.getLong("id"), node);
            if (v.getLong("parent") == rootNode.getLong("id")) {
                root.addChild(node);
            }
        });


        // The second pass wires all other parent-child links through id2TreeMapping. Children
        // whose parent row was pruned or lies outside the query stay unattached.
        nodes.rowMap().forEach((k, v) -> {
            CslSchemeTree parentNode = id2TreeMapping.get(k);
            if (parentNode != null) {
                v.values().forEach(vl -> parentNode.addChild(vl));
            }
        });

        return root;
    }

    /**
     * Moves the first scheme numbered DefaultRateScheme, ignoring case, to the end of the
     * collection. The loop stops after one move, since it would otherwise meet the same row again
     * at the tail.
     */
    private static void reOrderScheme(DynamicObjectCollection queryNodes) {

        //将DefaultRateScheme组织排序到最后
        for (int i = 0; i < queryNodes.size(); i++) {
            if ("DefaultRateScheme".equalsIgnoreCase(queryNodes.get(i).getString("number"))) {
                DynamicObject rateScheme = queryNodes.get(i);
                queryNodes.remove(rateScheme);
                queryNodes.add(rateScheme);
                break;
            }
        }
    }

    /**
     * True when the given scheme exists and at least one node-type "1" scheme of the same model
     * lies below it by long number. An unknown id returns false.
     */
    public static boolean existScheme(Long schemeCatalogId) {
        DynamicObject schemeCatalog = QueryServiceHelper.queryOne("bcm_cslscheme", "id, longnumber, model", QFilter.of("id = ?", schemeCatalogId).toArray());
        if (schemeCatalog != null) {
            String number = schemeCatalog.getString("longnumber");
            Long modelId = schemeCatalog.getLong("model");
            return QueryServiceHelper.exists("bcm_cslscheme", QFilter.of("model = ? and nodetype = ?", modelId, "1")
                    .and(new QFilter("longnumber", "like", number + ".%")).toArray());
        }
        return false;
    }

    /**
     * Clears the TreeView and builds the full scheme tree, including DefaultRateScheme. It then
     * marks the nodes reached by root.iterate(1, ...) as opened and expanded and adds the tree. A
     * null TreeView returns null without doing any work.
     */
    public static TreeNode addTreeNode2TreeView(long modelId, boolean hasScheme, TreeView treeView) {
        if (treeView == null) return null;
        treeView.deleteAllNodes();
        CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, hasScheme, false);
        TreeNode root = cslSchemeTree.trans2TreeNode();
        root.iterate(1, node -> {
            node.setIsOpened(true);
            node.setExpend(true);
        });
        treeView.addNode(root);
        return root;
    }

    /**
     * Same as the three-argument addTreeNode2TreeView, except that noRate decides whether
     * DefaultRateScheme is left out.
     */
    public static TreeNode addTreeNode(long modelId, boolean hasScheme, TreeView treeView, boolean noRate) {
        if (treeView == null) return null;
        treeView.deleteAllNodes();
        CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, hasScheme, noRate);
        TreeNode root = cslSchemeTree.trans2TreeNode();
        root.iterate(1, node -> {
            node.setIsOpened(true);
            node.setExpend(true);
        });
        treeView.addNode(root);
        return root;
    }


    /**
     * 组织视图树，树形节点添加
     *
     * @param modelId
     * @param hasScheme
     * @param treeView
     * @param flag      为true时排除汇率专用组织视图
     * @return
     */
    public static TreeNode addTreeNode2TreeView(long modelId, boolean hasScheme, TreeView treeView, boolean flag) {
        // A true flag leaves out DefaultRateScheme. False falls back to the three-argument
        // overload, which includes it.
        if (flag) {
            if (treeView == null) return null;
            treeView.deleteAllNodes();
            CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, hasScheme, true);
            TreeNode root = cslSchemeTree.trans2TreeNode();
            root.iterate(1, node -> {
                node.setIsOpened(true);
                node.setExpend(true);
            });
            treeView.addNode(root);
            return root;
        }
        return addTreeNode2TreeView(modelId, hasScheme, treeView);
    }


    /**
     * Model id and number come from the first scheme, so all ids must belong to one model. An
     * empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public static void forceDeleteScheme(List<Long> schemeIds) {
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_cslscheme", "id, model.number, model.id", new QFilter("id", "in", schemeIds).toArray());
        Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimap = ArrayListMultimap.create();
        // Member numbers and aggregation pairs are gathered before the deletes, since the rows
        // they come from are removed in the transaction.
        List<String> allEntityMembers = getAllEntityMembers(schemeIds, multimap);
        // Keeps plain member numbers and drops the parent_child combinations built by
        // getAllEntityMembers. These numbers select the MyCompany and InternalCompany members to
        // remove.
        List<String> entityWithOutMergeNode = allEntityMembers.stream().filter(v -> !v.contains("_")).collect(Collectors.toList());
        boolean existsMyCompany = DimensionServiceHelper.existsMyCompanyDim(schemes.get(0).getLong("model.id"));
        String modelNumber = schemes.get(0).getString("model.number");
        Set<Long> memberIds = Sets.newLinkedHashSet();
        // Shared-member ids are read before the Entity tree rows they come from are deleted.
        getAllShareId(schemeIds, memberIds);
        // Database deletes run first and OLAP drops afterwards, all inside the same executeWithTX
        // callback.
        PlatUtil.executeWithTX((txHandle) -> {
            // Removes every Entity tree row of the schemes, whatever its status.
            DeleteServiceHelper.delete(SysDimensionEnum.Entity.getMemberTreefrom(), new QFilter("cslscheme", "in", schemeIds).toArray());
            if (memberIds.size() > 0)
                DeleteServiceHelper.delete(SysDimensionEnum.Entity.getMemberMemberModel(), new QFilter("id", "in", memberIds).toArray());
            QFilter[] deleteFilters = QFilter.of("model = ?", schemes.get(0).get("model.id")).and(new QFilter("number", "in", entityWithOutMergeNode)).toArray();
            Set<String> deleteMCNumbers = null;
            Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimapMC = ArrayListMultimap.create();
            // When the model has a MyCompany dimension, its members with the same numbers are
            // recorded as parent number to (number, aggoprt). They are then removed from the tree
            // and member tables.
            if (existsMyCompany) {
                DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.MyCompany.getMemberTreefrom(), "member, number, parent.number, aggoprt",
                        deleteFilters);
                deleteMCNumbers = query.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
                query.forEach(e -> multimapMC.put(e.getString("parent.number"), kd.fi.bcm.common.Pair.onePair(e.getString("number"), e.getInt("aggoprt"))));
                DeleteServiceHelper.delete(SysDimensionEnum.MyCompany.getMemberTreefrom(), deleteFilters);
                DeleteServiceHelper.delete(SysDimensionEnum.MyCompany.getMemberMemberModel(),
                        new QFilter("id", "in", query.stream().map(v -> v.getLong("member")).collect(Collectors.toSet()))
                                .toArray());
            }
            // InternalCompany members with the same numbers are handled the same way, without any
            // dimension check.
            DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.InternalCompany.getMemberTreefrom(), "member, number, parent.number, aggoprt", deleteFilters);
            Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimapIC = ArrayListMultimap.create();
            Set<String> deleteICNumbers = query.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
            query.forEach(e -> multimapIC.put(e.getString("parent.number"), kd.fi.bcm.common.Pair.onePair(e.getString("number"), e.getInt("aggoprt"))));
            DeleteServiceHelper.delete(SysDimensionEnum.InternalCompany.getMemberTreefrom(), deleteFilters);
            DeleteServiceHelper.delete(SysDimensionEnum.InternalCompany.getMemberMemberModel(),
                    new QFilter("id", "in", query.stream().map(v -> v.getLong("member")).collect(Collectors.toSet())).toArray());
            DeleteServiceHelper.delete("bcm_cslscheme", new QFilter("id", "in", schemeIds).toArray());
            // For each dimension, the recorded aggregation factors are dropped before the members
            // themselves in the OLAP model.
            if (allEntityMembers.size() > 0) {
                OlapServiceHelper.batchDropAggFactor(modelNumber, DimEntityNumEnum.ENTITY.getNumber(), multimap);
                OlapServiceHelper.batchDropDimensionMembersForce(modelNumber, DimEntityNumEnum.ENTITY.getNumber(), allEntityMembers);
            }
            if (deleteMCNumbers != null && deleteMCNumbers.size() > 0) {
                OlapServiceHelper.batchDropAggFactor(modelNumber, DimEntityNumEnum.MYCOMPANY.getNumber(), multimapMC);
                OlapServiceHelper.batchDropDimensionMembersForce(modelNumber, DimEntityNumEnum.MYCOMPANY.getNumber(), deleteMCNumbers);
            }
            if (deleteICNumbers != null && deleteICNumbers.size() > 0) {
                OlapServiceHelper.batchDropAggFactor(modelNumber, DimEntityNumEnum.INTERCOMPANY.getNumber(), multimapIC);
                OlapServiceHelper.batchDropDimensionMembersForce(modelNumber, DimEntityNumEnum.INTERCOMPANY.getNumber(), deleteICNumbers);
            }
        });
    }

    /**
     * 获取共享组织的成员id
     *
     * @param schemeIds
     * @param memberIds
     * @return
     */
    public static Set<Long> getAllShareId(List<Long> schemeIds, Set<Long> memberIds) {
        // Finds the schemes' rows with storage type "2", then every Entity row of storage type "3"
        // pointing at the same members, in any scheme. The given set is cleared between the two
        // steps and ends up holding the ids of those type "3" rows; it is also the return value.
        DynamicObjectCollection entityScheme = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreefrom(), "id, number, member, parent.number, isleaf",
                new QFilter("cslscheme_id", "in", schemeIds).and(QFilter.of("storagetype = ?", "2")).toArray());
        entityScheme.forEach(en -> memberIds.add(en.getLong("member")));
        DynamicObjectCollection result = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreefrom(), "id, number, parent.number, status",
                QFilter.of("storagetype = ?", "3").and(new QFilter("member", "in", memberIds)).toArray());
        memberIds.clear();
        result.forEach(r -> memberIds.add(r.getLong("id")));
        return memberIds;
    }

    /**
     * 校验视图是否存在数据,存在返回true
     *
     * @param schemeIds
     * @return
     */
    public static boolean checkExistMDData(List<Long> schemeIds) {
        DynamicObjectCollection schemeDyns = QueryServiceHelper.query("bcm_cslscheme", "id, model.id, model.number",
                new QFilter("id", "in", schemeIds).toArray());
        // Removed, disabled and temporarily saved members are excluded, so schemes holding only
        // such rows report no data without any OLAP query.
        List<String> members = getAllEntityMembers(schemeIds, null);
        if (members.size() <= 0) {
            return false;
        }
        // Reached only when members were found, so the scheme list is non-empty and the first
        // scheme's model number can be used.
        SQLBuilder sqlBuilder = new SQLBuilder(schemeDyns.get(0).getString("model.number"));
        String dimensionNum = DimEntityNumEnum.ENTITY.getNumber();
        sqlBuilder.addFilter(dimensionNum, members.toArray(new String[0]));
        sqlBuilder.addSelectField(dimensionNum);
        sqlBuilder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Only whether a row exists matters, so the query asks for at most two non-null rows of
        // the money measure for those Entity members.
        sqlBuilder.setTop(2);
        sqlBuilder.setIncludeNull(false);
        MDResultSet queryData = OlapServiceHelper.queryData(sqlBuilder);
        // True when the OLAP result has at least one row.
        return queryData.next();
    }

    private static List<String> getAllEntityMembers(List<Long> schemeIds, Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimap) {
        // Reads the schemes' Entity rows, except those with status REMOVE, DISABLE or TEMPSAVE.
        DynamicObjectCollection entityScheme = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreefrom(), "id, number, model, member, parent.number,parent.storagetype, isleaf, storagetype, aggoprt",
                new QFilter("cslscheme", "in", schemeIds).and(new QFilter("status", "not in", new String[]{OrgStoreStatusEnum.REMOVE.getValue(), OrgStoreStatusEnum.DISABLE.getValue(), OrgStoreStatusEnum.TEMPSAVE.getValue()})).toArray());
        List<String> allEntities = Lists.newLinkedList();
        entityScheme.forEach(en -> {
            String number = en.getString("number");
            // A stored member contributes its own number. When a multimap is given, it also adds
            // parent number to (number, aggoprt).
            if (StorageTypeEnum.STORAGE.index.equals(en.getString("storagetype"))) {
                if (multimap != null)
                    multimap.put(en.getString("parent.number"), kd.fi.bcm.common.Pair.onePair(number, en.getInt("aggoprt")));
                allEntities.add(number);
            }
            String storageType = en.getString("parent.storagetype");
            // Any row whose parent exists and is not a shared member also contributes
            // "parent_number". Example: stored E01 under stored E00 adds "E01" and "E00_E01",
            // while a top row with no parent adds only its number. No duplicates are removed.
            if (storageType != null && !StorageTypeEnum.SHARE.index.equals(storageType)) {
                allEntities.add(en.getString("parent.number") + "_" + number);
            }
        });
        return allEntities;
    }

    /**
     * Loads the model's root Entity member (number "Entity") through the cache, with only its id.
     */
    public static DynamicObject getEntityOrgId(long modelId) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "=", "Entity");
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id", qf.toArray());
    }


    /**
     * 检查组织是否汇率表组织, 不存在的返回false
     *
     * @param modelId
     * @param orgId
     * @return
     */
    public static boolean checkOrgIsRateOrgById(long modelId, long orgId) {
        // Looks up the org within the model. It counts as a rate org when its scheme number is
        // DefaultRateScheme, and an unknown org returns false.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("id", "=", orgId);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,cslscheme.number", qf.toArray());
        if (null != org) {
            return "DefaultRateScheme".equals(org.getString("cslscheme.number"));
        } else {
            return false;
        }
    }

    /**
     * Range item key made of the member entity name, member id and range scope. It keeps default
     * identity equality, so two items are equal only when they are the same object.
     */
    public static class MembItem {

        private String entity;
        private long memberId;
        private int scope;

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public long getMemberId() {
            return memberId;
        }

        public void setMemberId(long memberId) {
            this.memberId = memberId;
        }

        public int getScope() {
            return scope;
        }

        public void setScope(int scope) {
            this.scope = scope;
        }

        public MembItem(String entity, long memberId, int scope) {
            this.entity = entity;
            this.memberId = memberId;
            this.scope = scope;
        }
    }


}
