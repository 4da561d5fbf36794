/*
 * Serves consolidation metadata to a separate analysis service: models, consolidation schemes,
 * dimensions, dimension members, report templates and template catalogs. Most loaders read
 * entities through queryEntityInfo, which streams ORM DataSet rows into a callback, or through
 * BusinessDataServiceHelper.loadFromCache. They map the rows into the nested
 * OlapServerBaseMetaInfo model family and return fastjson strings of them. Those models hide their
 * fields from JSON and expose them only as the "v" array built by getV, whose slots each subclass
 * lays out with getArraySize and appendSerializedArray. Member loading is routed by member entity
 * and by a purpose string, which together choose the extra columns, the member subclass and the
 * key of the result map. Template loaders run a chain of Filter objects picked by integer codes
 * through FilterEnum, and most public methods log their parameters and rethrow failures as
 * KDBizException.
 */
package kd.fi.bcm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class BCMToFSAMsServiceImpl implements BCMToFSAMsService {

    private static final Log logger = LogFactory.getLog(BCMToFSAMsServiceImpl.class) ;

    private static final String CSLSCHEME = "cslscheme";

    private static final String QFX = "qfx";//多维校验码使用
    private static final String QS = "qs";//同步字典
    private static final String F7 = "f7"; //数据录入使用 需要过滤无权限的成员

    // 优先级从低到高排序
    private static final String[] priority = {"2","3","5"};

    //olap取连接信息
    private final static String OLAP_USER_NAME = "username";
    /**
     * Keys of the map built by getOlapConnectionInformation; callers read the three values back by
     * these names.
     */
    private final static String OLAP_PASSWORD = "password";
    private final static String OLAP_CONNECT_SERIAL = "connectSerial";

    /**
     * Loads every dimension of the model, since no dimension numbers are passed, and maps each
     * dimension number to the JSON of its metadata. The members are not loaded here, so each
     * dimMembers slot in the JSON is the empty map set by the field initializer.
     */
    public Map<String, String> loadModuleAllDimensionMetas(long moduleId) {

        try {

            // A LinkedHashMap keeps the dseq order that loadModuleDimensionMetas returns, so
            // callers see the dimensions in model order.
            Map<String, String> map = new LinkedHashMap(16);
            Map<String, OlapServerDimemsionMetaInfo> dimemsionMetaInfoMap = loadModuleDimensionMetas(moduleId);
            Set<Map.Entry<String, OlapServerDimemsionMetaInfo>> entries = dimemsionMetaInfoMap.entrySet();
            for (Map.Entry<String, OlapServerDimemsionMetaInfo> entrie : entries) {
                map.put(entrie.getKey(),jsonToString(entrie.getValue()));

            }

            return map;

        } catch (Exception e) {

            // Every public entry point here follows the same pattern: log the call parameters,
            // then wrap the cause in a KDBizException whose ErrorCode has an empty code and the
            // cause's message.
            logger.error(String.format("[FSA] call loadModuleAllDimensionMetas error, params: moduleId=%s", moduleId));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     * Applies the caller's filter unchanged to bcm_cslscheme and returns one JSON string per
     * scheme, holding id, number, name and longnumber. A null filter fails on toArray, and that
     * failure is logged and rethrown like any other.
     */
    public List<String> loadCslscheme(QFilter filter) {

        try {

            List<OlapCslSchemeInfo> olapCslSchemeInfos = loadModuleCslschemes(filter);

           return changeT2String(olapCslSchemeInfos);

        } catch (Exception e) {

            logger.error(String.format("[FSA] call loadCslscheme error, params: filter=%s", filter));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }


    /**
     * Reads id, shownumber and name from bcm_model, with the shown number filling the number slot
     * of OlapServerBaseMetaInfo. When no model matches, changeT2String returns an empty list.
     */
    @Override
    public List<String> loadModules(QFilter filter) {

        List<OlapServerBaseMetaInfo> olapCslSchemeInfos = new ArrayList<>(16);

        try {

            // The collecting list is captured by the row callback, which queryEntityInfo calls
            // once per row in query order.
            queryEntityInfo("bcm_model", "id,shownumber,name", filter.toArray(),  null, null,null,
                    (row) -> {
                         olapCslSchemeInfos.add((new OlapServerBaseMetaInfo(row.getLong("id"), row.getString("shownumber"), row.getString("name"))));
                    });

            return changeT2String(olapCslSchemeInfos);

        }catch (Exception e){

            logger.error(String.format("[FSA] call bcm_model error, params: filter=%s", filter));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     * First looks for the scheme numbered "DefaultScheme" under the model's enabled scheme filter.
     * Only when that finds nothing does it accept any scheme that passes the same model, isenable
     * and nodetype conditions.
     */
    public List<String> loadDefaultCslscheme(long moduleId) {

        try {

            List<OlapCslSchemeInfo> olapCslSchemeInfos = loadModuleCslschemes(moduleId, "DefaultScheme", 1);

            if (CollectionUtils.isEmpty(olapCslSchemeInfos)){
                 olapCslSchemeInfos = loadModuleCslschemes(moduleId, null, 1);
            }
            return changeT2String(olapCslSchemeInfos);
        } catch (Exception e) {

            logger.error(String.format("[FSA] call loadDefaultCslscheme error, params: moduleId=%s", moduleId));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }


    /**
     * Maps each element to its fastjson string in the collection's iteration order. An empty input
     * gives the shared immutable empty list, so callers must not add to the result.
     */
    private  <T>  List<String> changeT2String(Collection<T> list) {

        if(CollectionUtils.isEmpty(list)){
            return Collections.emptyList();
        }

        List<String> collect = list.stream().map(p -> jsonToString(p)).collect(Collectors.toList());

        return collect;
    }


    /**
     * Columns are read by position: 0 id, 1 number, 2 name, 3 longnumber, matching the select
     * string. Reordering that string requires changing these indexes too.
     */
    private List<OlapCslSchemeInfo> loadModuleCslschemes(QFilter qFilter) {

        List<OlapCslSchemeInfo> list = new ArrayList<>(1);

        queryEntityInfo("bcm_cslscheme", "id, number, name, longnumber",
                qFilter.toArray(), null,null,null,(dataRow) ->
        {
            OlapCslSchemeInfo dimMetaInfo = new OlapCslSchemeInfo(
                    dataRow.getLong(0),
                    dataRow.getString(1),
                    dataRow.getString(2),
                    dataRow.getString(3));
            list.add(dimMetaInfo);
        });
        return list;
    }


        /**
         * Builds the condition model = moduleId, isenable = "1" and nodetype = "1", and adds an
         * exact number match only when number is non-null. The length argument is handed to
         * queryEntityInfo as its page length, together with a null start position.
         */
        private List<OlapCslSchemeInfo> loadModuleCslschemes(long moduleId, String number, Integer length) {

        QFilter qFilter = new QFilter("model","=",moduleId).and(new QFilter("isenable", "=", "1"))
                .and(new QFilter("nodetype", "=", "1"));
        if (number != null) {
            qFilter.and(new QFilter("number", "=", number));
        }

        List<OlapCslSchemeInfo> list = new ArrayList<>(1);

        queryEntityInfo("bcm_cslscheme", "id, number, name, longnumber",
                qFilter.toArray(),null, null,length,(dataRow) ->
        {
            OlapCslSchemeInfo dimMetaInfo = new OlapCslSchemeInfo(
                    dataRow.getLong(0),
                    dataRow.getString(1),
                    dataRow.getString(2),
                    dataRow.getString(3));
            list.add(dimMetaInfo);
        });
        return list;
    }

    /**
     * @param moduleId 方案Id
     * @param dimNumbers 方案对应的维度number
     */
    private Map<String, OlapServerDimemsionMetaInfo> loadModuleDimensionMetas(long moduleId, String... dimNumbers) {

        // Returns the model's dimensions keyed by their stored number. With no numbers requested,
        // all dimensions come back in dseq order. Otherwise only the requested ones come back,
        // matched case-insensitively and ordered as requested. Each requested number must be
        // non-null, because it is upper-cased first.
        String[] upperDimNumbers = null;

        if(ArrayUtils.isNotEmpty(dimNumbers)){

            int length = dimNumbers.length;
            upperDimNumbers = new String[length];

            for (int i = 0; i < length; i++) {
                // Locale.ENGLISH keeps the upper-casing independent of the server locale, so a
                // name such as "entity" always becomes "ENTITY" for the comparison below.
                upperDimNumbers[i] = dimNumbers[i].toUpperCase(Locale.ENGLISH);
            }

        }

        Map<String, OlapServerDimemsionMetaInfo> dimemsionMetaMap = new LinkedHashMap<>(10);
        QFilter[] qFilters = new QFilter("model", "=", moduleId).toArray();
        String[] finalUpperDimNumbers = upperDimNumbers;
        // The query itself returns every dimension of the model. The callback keeps only the
        // requested ones, still in dseq order and with their stored casing.
        queryDimension(qFilters, (number1, olapServerDimemsionMetaInfo) -> {

            if(ArrayUtils.isNotEmpty(finalUpperDimNumbers)){
                if(ArrayUtils.contains(finalUpperDimNumbers,number1.toUpperCase(Locale.ENGLISH))){

                    dimemsionMetaMap.put(number1, olapServerDimemsionMetaInfo);

                }
            }else {

                dimemsionMetaMap.put(number1, olapServerDimemsionMetaInfo);

            }
        });

        Map<String, OlapServerDimemsionMetaInfo> resultMap = dimemsionMetaMap;

        // Second pass that reorders by request. For example, a request ("period", "ENTITY")
        // against stored "Entity" (dseq 1) and "Period" (dseq 2) yields keys "Period", then
        // "Entity". A requested number with no match is skipped, and a duplicate request only
        // rewrites the same key.
        if(ArrayUtils.isNotEmpty(finalUpperDimNumbers)){

            resultMap = new LinkedHashMap<>(10);
            //按传入维度的顺序排列，保持number原有的大小写
            for (String dimNumber : finalUpperDimNumbers) {
                Iterator<Map.Entry<String, OlapServerDimemsionMetaInfo>> iterator = dimemsionMetaMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, OlapServerDimemsionMetaInfo> next = iterator.next();
                    String number = next.getKey();
                    if (dimNumber.equalsIgnoreCase(number)) {
                        resultMap.put(number, next.getValue());
                        // Stops at the first case-insensitive match, so if two stored numbers
                        // differ only in case, only the earlier one in dseq order is returned.
                        break;
                    }
                }
            }
        }

        return resultMap;
    }

    /**
     * Selects id, number, name, memberModel and fieldmapped ordered by dseq. memberModel becomes
     * dimEntityName, the member entity that later member queries run against. The callback
     * receives the stored number as its key.
     */
    private void queryDimension(QFilter[] qFilters, BiConsumer<String, OlapServerDimemsionMetaInfo> biConsumer) {
        queryEntityInfo("bcm_dimension", "id, number, name, memberModel, fieldmapped", qFilters, "dseq", null,null, (dataRow) ->
        {
            OlapServerDimemsionMetaInfo dimMetaInfo = new OlapServerDimemsionMetaInfo(
                    dataRow.getLong(0),
                    dataRow.getString(1),
                    dataRow.getString(2),
                    dataRow.getString(3),
                    dataRow.getString(4));
            biConsumer.accept(dataRow.getString(1), dimMetaInfo);
        });
    }

    /**
     * Resolves one dimension case-insensitively and returns the JSON of its metadata, or null when
     * the model has no such dimension.
     */
    @Override
    public String loadModuleDimensionMeta(long moduleId, String dimNumber) {

        try {

            Map<String, OlapServerDimemsionMetaInfo> dimemsionMetaInfoMap = this.loadModuleDimensionMetas(moduleId, dimNumber);

            if(dimemsionMetaInfoMap.size()<=0){
                return null;
            }

            Iterator<Map.Entry<String, OlapServerDimemsionMetaInfo>> iterator = dimemsionMetaInfoMap.entrySet().iterator();
            // loadModuleDimensionMetas was given one number, so the map holds at most one entry
            // and the first entry is the match.
            OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo = iterator.next().getValue();

            if(olapServerDimemsionMetaInfo==null){
                return null;
            }
            return jsonToString(olapServerDimemsionMetaInfo);

        } catch (Exception e) {

            logger.error(String.format("[FSA] call loadModuleDimensionMeta error, params: moduleId=%s,dimNumber=%s", moduleId,dimNumber));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * fastjson serializes through public getters. Every field getter here is marked serialize =
     * false, so the output carries the model only as "v", the array produced by getV.
     */
    private String jsonToString(Object object) {

        return JSON.toJSONString(object);
    }


    /**
     * Builds the lookup table sent to the OLAP side. Hierarchy numbers come first and common
     * numbers second, and that order of the matched dimensions fixes each dimension's index in the
     * table. Members are loaded with purpose QFX and a null user, so they are keyed by number and
     * no permission check runs. An optional per-dimension id set in dimNumberAndMemberIdsMap
     * narrows which members are loaded.
     */
    public String loadModuleOlapDimensionLookupMetaInfo(long moduleId, Long viewId, String[] hierarchyNumbers, String[] commonNumber, Map<String, Set<Long>> dimNumberAndMemberIdsMap) {

        try {

            String[] bothDimNumber = ArrayUtils.addAll(hierarchyNumbers,commonNumber);

            Map<String, OlapServerDimemsionMetaInfo> olapServerDimemsionMetaInfoMap = loadModuleDimensionMetas(moduleId, bothDimNumber);

            OlapDimensionLookupMetaInfo olapDimensionLookupMetaInfo = new OlapDimensionLookupMetaInfo();

            olapDimensionLookupMetaInfo.initializeLookupIndex(loadDimensionMembers(moduleId, viewId, olapServerDimemsionMetaInfoMap.values(), dimNumberAndMemberIdsMap, QFX, null), hierarchyNumbers);

            return jsonToString(olapDimensionLookupMetaInfo);

        } catch (Exception e) {

            // Array parameters are joined with "!" so that the whole call fits on one log line.
            String hierarchyNumbersLog = (hierarchyNumbers != null) ? StringUtils.join(hierarchyNumbers, "!") : null;
            String commonNumberLog = (commonNumber != null) ? StringUtils.join(commonNumber, "!") : null;

            logger.error(String.format("[FSA] call loadModuleOlapDimensionLookupMetaInfo error, params: moduleId=%s,viewId=%s,hierarchyNumbers=%s,commonNumber=%s", moduleId,viewId,hierarchyNumbersLog, commonNumberLog));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     * Loads the members of one dimension, given its member entity and id, and keys each member's
     * JSON by its long number, since the purpose is F7. A later member with the same long number
     * overwrites the earlier one. includeMode is unboxed when passed on, so it must be non-null.
     */
    public Map<String, String> loadDimensionMembers(Long moduleId, Long viewId, String dimensionEntityName, Long dimId, String filterColumnName, Collection<?> filterParamList, Boolean includeMode, Long userId) {

        try {

            Map<String,String> resultMap = new LinkedHashMap<>(10);

            // userId only decides whether the no-permission lookup runs in the generic loader. The
            // id itself is not passed to MemberPermHelper.
            loadDimensionMembers(moduleId,viewId, dimensionEntityName, dimId,filterColumnName,filterParamList,includeMode,(number,olapServerDimMemberMetaInfo)->{

                        resultMap.put(number, jsonToString(olapServerDimMemberMetaInfo));
                    }
                    ,F7 , userId);

            return resultMap;

        }catch (Exception e){


            String filterParamListLog = (filterParamList != null) ? StringUtils.join(filterParamList, "!") : null;

            logger.error(String.format("[FSA] call loadDimensionMembers error, params: moduleId=%s,viewId=%s,dimensionEntityName=%s,dimId=%s,filterColumnName=%s,filterParamList=%s,includeMode=%s", moduleId,viewId, dimensionEntityName, dimId, filterColumnName,filterParamListLog, includeMode));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }



    /**
     * Resolves the dimension by number, case-insensitively, then delegates with its member entity
     * and id. Returns null when the dimension does not exist. This overload has no try block of
     * its own, but the delegate does.
     */
    @Override
    public Map<String, String> loadDimensionMembers(Long moduleId, Long viewId, String dimNumber, String filterColumnName, Collection<?> filterParamList, Boolean includeMode, Long userId) {

        Map<String, OlapServerDimemsionMetaInfo> dimemsionMetaInfoMap = loadModuleDimensionMetas(moduleId, dimNumber);

        if(dimemsionMetaInfoMap.size()>0){
            OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo = dimemsionMetaInfoMap.entrySet().iterator().next().getValue();

            return loadDimensionMembers(moduleId, viewId, olapServerDimemsionMetaInfo.getDimEntityName(),
                    olapServerDimemsionMetaInfo.getId(), filterColumnName, filterParamList, includeMode, userId);
        }
            return null;

    }


    /**
     * Loads organization members, limited to one consolidation scheme. With no viewId the model's
     * default scheme is used, which throws when the model has none. For QFX the query also selects
     * the change type and effective date from bizchangerds, and the rows are built as
     * OlapServerDimMemberMetaInfoEntity.
     */
    private void loadDimensionEntityMembers(Long moduleid, Long viewId, Long dimId, String filterColumnName, Collection<?> filterParamList ,boolean includeMode,
                                            BiConsumer<String, OlapServerDimMemberMetaInfo> handleAction, String purpose, Long userId) {

        try {
            QFilter cslschemeQFilter =null;
            if(viewId == null){
                cslschemeQFilter = getCslschemeQFilter(moduleid);
            }else{
                cslschemeQFilter = new QFilter("cslscheme", "=", viewId);
            }

            String extraSelectFields = "";


            Class<? extends OlapServerDimMemberMetaInfo> clazz = OlapServerDimMemberMetaInfo.class;
            if(QFX.equals(purpose)){
                // These two extra columns land at indexes 10 and 11, right after the ten base
                // columns selected by the generic loader, which is why the callback below reads
                // getString(10) and getDate(11).
                extraSelectFields = "bizchangerds.changetype,bizchangerds.bizeffdate";
                clazz = OlapServerDimMemberMetaInfoEntity.class;
            }

            loadDimensionMembers(moduleid, cslschemeQFilter, "bcm_entitymembertree", dimId ,extraSelectFields,filterColumnName,filterParamList,includeMode, clazz,
                    (olapServerDimMemberMetaInfo, dataRow) -> {
                    //bcm_entitymembertree 有 changeType,bizeffdate
                    if (olapServerDimMemberMetaInfo instanceof OlapServerDimMemberMetaInfoEntity) {

                        ((OlapServerDimMemberMetaInfoEntity) olapServerDimMemberMetaInfo).setChangeType(dataRow.getString(10));
                        ((OlapServerDimMemberMetaInfoEntity) olapServerDimMemberMetaInfo).setBizeffdate(dataRow.getDate(11));
                    }

                }, (number, olapServerDimMemberMetaInfo) -> {
                        handleAction.accept(number, olapServerDimMemberMetaInfo);
                    }, purpose, userId);

        }catch (Exception e){

            String filterParamListLog = (filterParamList != null) ? StringUtils.join(filterParamList, "!") : null;

            logger.error(String.format("[FSA] call loadDimensionEntityMembers error, params: moduleId=%s,dimId=%s,filterColumnName=%s,filterParamList=%s,includeMode=%s",
                    moduleid, dimId,filterColumnName,filterParamListLog, includeMode));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     *  模型所有期间数据
     */
    private void loadDimensionPeriodMembers(long moduleId, Long dimId,
                                            String filterColumnName, Collection<?> filterParamList ,boolean includeMode,
                                                BiConsumer<String, OlapServerDimMemberMetaInfo> handleAction,
                                                    String purpose, Long userId) {

        // Only reached for QFX. The rows are period members built as
        // OlapServerDimMemberMetaInfoPeriod, with effmonth at index 10 and expmonth at index 11.
        // No scheme filter is passed, so the query is limited only by model, dimension, status,
        // enable and the optional id filter.
        try {

            String extraSelectFields = "effmonth,expmonth";

            loadDimensionMembers(moduleId, null, "bcm_periodmembertree", dimId, extraSelectFields,filterColumnName,filterParamList,includeMode, OlapServerDimMemberMetaInfoPeriod.class,
                    (olapServerDimMemberMetaInfoPeriod, dataRow) -> {

                    String expmonth = dataRow.getString(11);

                    String date = "";

                    // The date is expmonth (equal to effmonth whenever the two match). A single digit
                    // is zero-padded, so "3" becomes "03". A null expmonth leaves the date empty.
                    if(expmonth!=null){
                        date = expmonth.length()==1?"0" + expmonth : expmonth;
                    }

                    olapServerDimMemberMetaInfoPeriod.setDate(date);

                }, (number, olapServerDimMemberMetaInfo) -> {
                    handleAction.accept(number, olapServerDimMemberMetaInfo);
                }, purpose, userId);

        }catch (Exception e){

            String filterParamListLog = (filterParamList != null) ? StringUtils.join(filterParamList, "!") : null;

            logger.error(String.format("[FSA] call loadDimensionEntityMembers error, params: dimId=%s,filterColumnName=%s,filterParamList=%s,includeMode=%s",
                    dimId,filterColumnName,filterParamListLog, includeMode));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     * 按维度成员实体分别加载：组织维度、期间维度（仅多维校验码使用）以及其他通用维度
     */
    private void loadDimensionMembers(Long moduleId, Long viewId, String dimensionEntityName , Long dimId, String filterColumnName,
                                          Collection<?> filterParamList, boolean includeMode, BiConsumer<String, OlapServerDimMemberMetaInfo> handleAction, String purpose, Long userId){

        // Routes on the member entity. Organization members always take the scheme-aware route.
        // Period members take the date-aware route only for QFX. Every other case, including
        // period members for QS or F7, goes to the generic loader with no scheme filter, no extra
        // columns and the base member class.
        if("bcm_entitymembertree".equals(dimensionEntityName)){

            loadDimensionEntityMembers(moduleId,viewId, dimId,filterColumnName,filterParamList,includeMode,handleAction,purpose,userId);
        }else if("bcm_periodmembertree".equals(dimensionEntityName) && QFX.equals(purpose)){

            loadDimensionPeriodMembers(moduleId, dimId,filterColumnName,filterParamList,includeMode,handleAction,purpose,userId);

        }else {
            // The generic path unboxes moduleId into the long parameter, so moduleId must be
            // non-null here.
            loadDimensionMembers(moduleId, null, dimensionEntityName, dimId,"",filterColumnName,filterParamList,includeMode,OlapServerDimMemberMetaInfo.class, null,
                    (number, olapServerDimMemberMetaInfo) -> {
                        handleAction.accept(number, olapServerDimMemberMetaInfo);
                    }, purpose, userId);
        }
    }

    /**
     * Shared member query for every route. The base conditions are dimension, model, status "C"
     * and enable "1", plus an optional in or not in condition on filterColumnName. The condition
     * is added only when the value collection is non-empty, so an empty collection means no
     * restriction rather than no rows. Rows come ordered by level and then dseq.
     */
    private <T extends OlapServerDimMemberMetaInfo> void loadDimensionMembers(long moduleId, QFilter paramFilter, String dimensionEntityName, Long dimId ,String extraSelectFields,String filterColumnName,Collection<?> filterParamList ,boolean includeMode,
                                                      Class<T> memberClass,
                                                      BiConsumer<T,Row> biConsumer,
                                                      BiConsumer<String, T> handleAction, String purpose, Long userId) {

        QFilter filter = new QFilter("dimension", "=", dimId)
                .and(new QFilter("model", "=", moduleId))
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1"));

        if (filterColumnName != null && filterParamList != null && filterParamList.size()>0) {

            filter.and(new QFilter(filterColumnName,includeMode?"in":"not in", filterParamList));
        }

        if (paramFilter != null) {
            filter.and(paramFilter);
        }

        // The ten base columns appear in the order of the reflective constructor's parameters. Any
        // extra columns are appended after them, starting at index 10.
        String selectFields = "id, number, name, level, isleaf, dseq, parent, longnumber, storagetype,aggoprt";
        if(kd.bos.util.StringUtils.isNotEmpty(extraSelectFields)){
            selectFields = selectFields + "," + extraSelectFields;
        }

        // When a user is given, the ids the helper reports as lacking permission are hidden. The
        // helper is called with the entity, dimension and model only.
        Set<Long> noPermissionIds = Sets.newHashSet();
        if (userId != null) {
            noPermissionIds = MemberPermHelper.getNoPermissionIds(dimensionEntityName,dimId,moduleId);
        }
        // The effectively final copy lets the row callback capture the set that was actually
        // chosen.
        Set<Long> noPermIds = noPermissionIds;

        Set<Long> notshow = new HashSet<>(16);

        queryEntityInfo(dimensionEntityName, selectFields,
                filter.toArray(), "level, dseq", null, null, (dataRow) ->
                {
                    Long id = dataRow.getLong(0);
                    Long parentId = dataRow.getLong(6);

                    // Hides a member without permission, and also any member whose parent is
                    // already hidden. For example, with 100 lacking permission, child 101 of 100
                    // and grandchild 102 of 101, all three end up hidden. This works only when a
                    // parent's row is read before its children's, which the level ordering
                    // provides when a parent's level is lower.
                    if (noPermIds.contains(id)) {
                        notshow.add(id);
                    }else if(notshow.contains(parentId)){
                        notshow.add(id);
                    }else {

                        T t = null;

                        try {

                            // All three member classes declare this exact ten-argument
                            // constructor. Any change to its parameter types must be made in every
                            // subclass and here. Reflection failures are rethrown as
                            // KDBizException.
                            Constructor<T> constructor = memberClass.getConstructor(Long.class, String.class, String.class, int.class, boolean.class, int.class, Long.class, String.class,String.class,String.class);

                            t = constructor.newInstance(id,
                                    dataRow.getString(1),
                                    dataRow.getString(2),
                                    dataRow.getInteger(3),
                                    dataRow.getBoolean(4),
                                    dataRow.getInteger(5),
                                    parentId,
                                    dataRow.getString(7),dataRow.getString(8),dataRow.getString(9));

                        } catch (Exception e) {
                            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                        }
                        //如果有其他需要的字段
                        if(biConsumer !=null){

                            biConsumer.accept(t,dataRow);
                        }
                        // The purpose picks the key. QFX and QS key by member number, and F7 keys
                        // by long number. For any other purpose the member is built but never
                        // handed on.
                        if(QFX.equals(purpose) || QS.equals(purpose)){

                            handleAction.accept(t.getNumber(),t);

                        }else if(F7.equals(purpose)){

                            handleAction.accept(t.getLongNumber(),t);
                        }

                    }

                });


    }

    /**
     * Resolves the scheme filter used when no viewId is given. It prefers the scheme numbered
     * "DefaultScheme", falls back to any scheme passing the model's enabled-scheme conditions, and
     * throws when there is none. The filter is then built on the first scheme returned.
     */
    private QFilter getCslschemeQFilter(Long moduleId) {

        if (moduleId == null) {

            throw new KDBizException("get Default Cslscheme,moduleId can not be null");
        }

        List<OlapCslSchemeInfo> olapCslSchemeInfos = loadModuleCslschemes(moduleId, "DefaultScheme", 1);

        if (CollectionUtils.isEmpty(olapCslSchemeInfos)){
            olapCslSchemeInfos = loadModuleCslschemes(moduleId, null, 1);
            if (CollectionUtils.isEmpty(olapCslSchemeInfos)){
                throw new KDBizException(String.format("this moduleId=%s has not CslScheme", moduleId));
            }
        }

        OlapCslSchemeInfo olapCslSchemeInfo = olapCslSchemeInfos.get(0);

        QFilter qFilter = new QFilter("cslscheme", "=", olapCslSchemeInfo.id);

        return qFilter;

    }

    /**
     * Fills each dimension's dimMembers in place and returns the same collection. The optional id
     * set for a dimension is looked up by the dimension's stored number, and a missing or empty
     * set loads all of its members.
     */
    private Collection<OlapServerDimemsionMetaInfo> loadDimensionMembers(Long moduleId,Long viewId, Collection<OlapServerDimemsionMetaInfo> list, Map<String, Set<Long>> dimNumberAndMemberIdsMap, String purpose, Long userId) {

        for (OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo : list) {

            String dimEntityName = olapServerDimemsionMetaInfo.getDimEntityName();

            Long id = olapServerDimemsionMetaInfo.getId();

            String dimnumber = olapServerDimemsionMetaInfo.getNumber();

            Map<String, List<OlapServerDimMemberMetaInfo>> map = new LinkedHashMap<>(16);
            String filterColumnName = "id";
            Collection<Long> filterParamList =  (dimNumberAndMemberIdsMap != null) ? dimNumberAndMemberIdsMap.get(dimnumber):null;

            loadDimensionMembers(moduleId,viewId, dimEntityName, id, filterColumnName, filterParamList, true,
                    (number, olapServerDimMemberMetaInfo) -> {

                        // Groups members by key: the first member under a number starts a mutable
                        // list, and each later one is appended. For example, two organization
                        // records numbered "E01" give "E01" → [first, second].
                        map.merge(number, new ArrayList<>(Collections.singletonList(olapServerDimMemberMetaInfo)), (oldv, newv) -> {
                            oldv.add(olapServerDimMemberMetaInfo);
                            return oldv;
                        });

                    }, purpose , userId);

            // Replaces the dimension's previous member map, so calling this twice on the same
            // metadata keeps only the second load.
            olapServerDimemsionMetaInfo.setDimMembers(map);

        }

        return list;

    }


    /**
     * The entities the user has a permission on (read or read-write); with no permission map for the user, returns an empty map
     * without querying.
     */
    public Map<String, String> loadCurrentUserVisiableEntities(long moduleId, Long dimId) {

        // Keeps every entity whose permission value differs from PermEnum.NOPERM and returns
        // unsorted number → name pairs for those ids. The member query is filtered by dimension,
        // status, enable and those ids; moduleId is used only for the permission lookup.
        try {

            Map<Long, Integer> entityMemberMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree",dimId,moduleId);

            if (entityMemberMap == null || entityMemberMap.isEmpty())
                return new HashMap<>(0);

            return loadDimensionMemberNumberNames("bcm_entitymembertree", dimId, entityMemberMap.entrySet().stream()
                    .filter(e -> e.getValue() != PermEnum.NOPERM.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet()), false);

        }catch (Exception e){

            logger.error(String.format("[FSA] call loadCurrentUserVisiableEntities error, params: moduleId=%s,dimId=%s", String.valueOf(moduleId), dimId));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));

        }

    }

    /**
     * Returns member number → the id column read as a string, restricted to filterIds when they
     * are given and in dseq order when sort is true.
     */
    public Map<String, String> loadDimensionMemberNumberId(String srcEntityName, long dimensionId, Collection<Long> filterIds, boolean sort) {

        try {

            return loadDimensionMember(srcEntityName, "number, id", dimensionId, filterIds, sort);

        }catch (Exception e){

            String filterIdsLog = (filterIds != null) ? StringUtils.join(filterIds, "!") : null;

            logger.error(String.format("[FSA] call loadDimensionMemberNumberId error, params: srcEntityName=%s,dimensionId=%s,filterIds=%s,sort=%s",
                    srcEntityName, dimensionId,filterIdsLog, sort));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));

        }

    }

    /**
     * Returns member number → member name, with the same filter and ordering rules as
     * loadDimensionMemberNumberId.
     */
    public Map<String, String> loadDimensionMemberNumberNames(String srcEntityName, long dimensionId, Collection<Long> filterIds, boolean sort) {

        try {

            return loadDimensionMember(srcEntityName, "number, name", dimensionId, filterIds, sort);

        }catch (Exception e){

            String filterIdsLog = (filterIds != null) ? StringUtils.join(filterIds, "!") : null;

            logger.error(String.format("[FSA] call loadDimensionMemberNumberNames error, params: srcEntityName=%s,dimensionId=%s,filterIds=%s,sort=%s",
                    srcEntityName, dimensionId,filterIdsLog, sort));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));

        }

    }

    /**
     * Runs the query for the two number-lookup methods. Column 0 becomes the key and column 1 the
     * value. sort selects both the dseq ordering and a LinkedHashMap that keeps it; otherwise a
     * HashMap gives no order. A null filterIds adds no id condition, and a repeated number keeps
     * the last row read.
     */
    private Map<String, String> loadDimensionMember(String srcEntityName, String selectFields, long dimensionId, Collection<Long> filterIds, boolean sort) {

        Map<String,String> resultMap = sort?new LinkedHashMap<>():new HashMap<>();

        QFilter filter = new QFilter("dimension", "=", dimensionId)
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1"));

        if (filterIds != null) {
           filter.and(new QFilter("id", "in", filterIds));
        }

        queryEntityInfo(srcEntityName, selectFields, filter.toArray(),
                sort?"dseq":null, null,null, (dataRow) ->
                {
                    String s = resultMap.put(dataRow.getString(0), dataRow.getString(1));
                });
        return resultMap;
    }


    /**
     * Runs an ORM DataSet query and hands each row to the callback. The query name combines this
     * class name and the entity, for example ".../queryEntityInfo/bcm_dimension". Paging applies
     * only when both startPos and length are non-null and non-negative. try-with-resources closes
     * the DataSet even when the callback throws.
     */
    private void queryEntityInfo(String srcEntityName, String selectFields, QFilter[] filters, String orderBy, Integer startPos, Integer length,
                                 Consumer<Row> handleAction) {

       ORM orm = ORM.create();
        if(startPos != null && length != null && startPos >=0 && length >=0){

            try(DataSet ds = orm.queryDataSet(String.format("%s/queryEntityInfo/%s", BCMToFSAMsServiceImpl.class.getName(),srcEntityName),
                    srcEntityName, selectFields, filters, orderBy, startPos, length);){

                if (ds != null && !ds.isEmpty()) {
                    while (ds.hasNext()) {
                        handleAction.accept(ds.next());
                    }
                }
            } catch (Exception e) {
                // In the paged branch, query and callback failures are logged and rewrapped here.
                // In the unpaged branch below, they propagate unchanged to the caller's own
                // handler.
                logger.error(e.getMessage(),e);
                throw  new KDBizException(e, new ErrorCode("", e.getMessage()));
            }

        }else {

            try(DataSet ds = orm.queryDataSet(String.format("%s/queryEntityInfo/%s", BCMToFSAMsServiceImpl.class.getName(),srcEntityName),
                    srcEntityName, selectFields, filters, orderBy);){

                if (ds != null && !ds.isEmpty()) {
                    while (ds.hasNext()) {
                        handleAction.accept(ds.next());
                    }
                }
            }
        }

    }


    /**
     * Delegates to MemberReader for the model's number and wraps any failure like the other entry
     * points.
     */
    public String getModelNumber(Long moduleId) {

        try {
            return  MemberReader.findModelNumberById(moduleId);

        }catch (Exception e){
            logger.error(String.format("[FSA] call getModelNumber error, params: moduleId=%s", moduleId));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     * Returns three entries for the cube, taken from OlapConstant: the connect serial, and the
     * username and password from its connect message. The address parameter appears only in the
     * error log.
     */
    public Map<String, String> getOlapConnectionInformation(String cube, String olapServerAddress) {

        try {
            Map<String,String> connectionInfoMap = new HashMap<>(3);

            connectionInfoMap.put(OLAP_CONNECT_SERIAL, OlapConstant.getConnectSerial(cube));
            connectionInfoMap.put(OLAP_USER_NAME,OlapConstant.getConnectMsg(cube).getUsername());
            connectionInfoMap.put(OLAP_PASSWORD,OlapConstant.getConnectMsg(cube).getPassword());

            return connectionInfoMap;

        }catch (Exception e){

            logger.error(String.format("[FSA] call getOlapConnectionInformation error, params: cube=%s,olapServerAddress=%s",
                    cube,olapServerAddress));

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     * 加载可以使用的模板
     */
    private List<Template> loadTemplateList(long moduleId, Set<Long> templateCatalogIds,int[] filterValues,Object[][] params){

        // Loads the model's templates that match the fixed conditions on status, isfintemplate,
        // isOldTemplate, templatetype and issavebydim, optionally narrowed to the given catalogs.
        // These are passed through TemplateUtil.filterVersionTemplateTree and then through the
        // caller's filter chain. Each Template carries its catalog id and the model id, which the
        // filters read from the first list element.
        List<QFilter> qFilters = new ArrayList<>(5);

        qFilters.add(new QFilter("model", "=", moduleId));
        qFilters.add(new QFilter("status", "=", "1"));
        qFilters.add(new QFilter("isfintemplate", "=", "1"));
        qFilters.add(new QFilter("isOldTemplate", "=", "0"));

        if (!CollectionUtils.isEmpty(templateCatalogIds)) {
            qFilters.add(new QFilter("templatecatalog", "in", templateCatalogIds));
        }
        //过滤掉：版本模板  分配模板
        qFilters.add(new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
        qFilters.add(new QFilter("issavebydim", "=", "1"));

        // loadFromCache returns a map keyed by id, so the template order below follows that map's
        // values.
        Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(
                "bcm_templateentity",
                "id, number,name, versionnumber,templatecatalog.id",
                qFilters.toArray(new QFilter[qFilters.size()])
        );

        if(CollectionUtils.isEmpty(templates)){
             return Collections.emptyList();
        }

        Collection<DynamicObject> values = templates.values();
        // 获取建模最大版本的数据
        TemplateUtil.filterVersionTemplateTree(values);

        List<Template> templateList = new ArrayList<>(values.size());
        for (DynamicObject p : values) {

            Template template = new Template(p.getLong("id"), p.getString("number"), p.getString("name"));

            template.setTemplateCatalogId(p.getLong("templatecatalog.id"));
            template.setModelId(moduleId);
            templateList.add(template);
        }

        // Filter i receives params[i] as its varargs array. For example, filterValues {3} with
        // params {{10L}} runs PageDimExitDimFilterImpl with objects = {10L}. Each filter narrows
        // the previous filter's output.
        List<Filter> filters = FilterUtil.changeListAndValidParam(filterValues, params, Template.class);

        for (int i = 0; i < filters.size(); i++) {

            templateList = filters.get(i).doFilte(templateList, params[i]);
        }

        return templateList;
    }

    /**
     * 加载方案下的模板
     * @param moduleId 模型id
     * @param templateCatalogIds 模板分类
     * @param filterValues 过滤条件
     * @param params 过滤参数
     */
    public List<String> loadTemplates(long moduleId, Set<Long> templateCatalogIds,int[] filterValues,Object[][] params){
       // The templates here have only id, number, name, catalog id and model id set. Their JSON
       // array is therefore [id, number, name, null, null, null], because viewpoint, pageDim and
       // tmplDimPositions stay unset.
       return  changeT2String(loadTemplateList(moduleId, templateCatalogIds, filterValues, params));
    }

    /**
     * 加载方案模板分类
     * @param moduleId 方案id
     * @param filterValues 过滤条件
     * @param params 对应的参数
     */
    public List<String> loadTemplateCatalogs(long moduleId,int[] filterValues,Object[][] params) {

        // Loads the model's enabled catalogs of the template catalog type, ordered by level and
        // then sequence. With no filter codes, all of them are returned. When the codes are
        // template filters, only catalogs that hold a surviving template are returned, together
        // with all their ancestors.
        List<TemplateCatalog> templateCatalogs = new ArrayList<>(16);
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("model", "=", moduleId));
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(TemplateCatalogTypeEnum.getTemplateCalcog());

        queryEntityInfo("bcm_templatecatalog", "id,number,name,parent",
                qFilters.toArray(new QFilter[qFilters.size()]),
                "level,sequence",null,null,
                row->
           templateCatalogs.add(new TemplateCatalog(row.getLong(0), row.getString(1), row.getString(2),row.getLong(3)))
        );

        // allMatchclazz returns true for null or empty codes, so a call without filters enters
        // this branch and runs no filters.
        if(FilterUtil.allMatchclazz(filterValues,TemplateCatalog.class)){

            List<Filter> filters = FilterUtil.changeListAndValidParam(filterValues, params, TemplateCatalog.class);

            List<TemplateCatalog> filtertemplateCatalogs = templateCatalogs;

            for (int i = 0; i < filters.size(); i++) {

                filtertemplateCatalogs = filters.get(i).doFilte(filtertemplateCatalogs, params[i]);
            }

        }else if(FilterUtil.allMatchclazz(filterValues,Template.class)){

            //考虑 自分支可能没有模板 需要使用递归全部的父分支
            List<Template> templateList = loadTemplateList(moduleId, null, filterValues, params);
            List<Long> templateCatalogIds = templateList.stream().map(p -> p.templateCatalogId).collect(Collectors.toList());

            //需要在方案分类上上过滤 找一下他的所有父分支 ：
            Map<Long, TemplateCatalog> idMapTempl = new HashMap<>(templateCatalogs.size());
            for (TemplateCatalog templateCatalog : templateCatalogs) {
                idMapTempl.put(templateCatalog.getId(),templateCatalog);
            }

            // Seeds the ancestor walk with the catalogs that directly contain a surviving
            // template. Their parents are added by getAllParentTemplCatalog so that the tree stays
            // connected up to the root.
            List<TemplateCatalog> initFilterTemplateCatalogs = templateCatalogs.stream().filter(p -> templateCatalogIds.contains(p.id)).collect(Collectors.toList());
            //对有模板分支  向上查找：
            List<TemplateCatalog> returntemplCatalogs = getAllParentTemplCatalog(idMapTempl,new HashSet<>(16), initFilterTemplateCatalogs);

            return changeT2String(returntemplCatalogs);
        }

        return changeT2String(templateCatalogs);

    }

    /**
     * 加载模板的视图、页面及行列维度成员，返回Template对象的json
     *
     * @param templateId 模板id
     */
    public String loadDimMemberFromTemplate(long templateId) {

        // Loads one template by id and returns its JSON. Its array holds id, number and name,
        // then: viewpoint as dimension number → member id; page dimensions as dimension number →
        // member ids expanded from each entry's range; and, per area, the row and column member
        // ids grouped by dimension number. When the id matches nothing, the template stays null
        // and null is serialized.
        StringBuilder sb = new StringBuilder();
        sb.append("name,number,model,")
                .append("viewpointmembentry.viewmembid,")
                .append("viewpointmembentry.viewdimension,")
                .append("pagemembentry.pagemembid,")
                .append("pagemembentry.pagedimension,")
                .append("pagemembentry.membbound,")
                .append("pagepropentry.pagepropdim,")
                .append("pagepropentry.membprop,")
                .append("pagepropentry.propbound,")
                .append("areapositionentry");

        Map<Object, DynamicObject> templateDynamicObjects = BusinessDataServiceHelper.loadFromCache(
                "bcm_templateentity",
                new QFilter[]{new QFilter("id", "=", templateId)});

        Collection<DynamicObject> templateDynamicObjectcs = templateDynamicObjects.values();

        Template template = null;

        if (!CollectionUtils.isEmpty(templateDynamicObjectcs)) {

            DynamicObject templateDynamicObject = templateDynamicObjectcs.iterator().next();

            template = new Template();

            template.setId(templateId);

            long model = templateDynamicObject.getLong("model_id");

            template.setId(templateDynamicObject.getLong("id"));
            template.setNumber(templateDynamicObject.getString("number"));
            template.setName(templateDynamicObject.getString("name"));

            DynamicObjectCollection viewpointmembentry = templateDynamicObject.getDynamicObjectCollection("viewpointmembentry");

            Map<String,Long> viewmembMap = new HashMap<>(viewpointmembentry.size());

            // A dimension that appears twice among the viewpoint entries keeps its last member id.
            for (DynamicObject dynamicObject : viewpointmembentry) {

                long viewmembId = dynamicObject.getLong("viewmembid");

                String viewdimNum = dynamicObject.getString("viewdimension.number");

                viewmembMap.put(viewdimNum,viewmembId);
            }

            template.setViewpoint(viewmembMap);

            DynamicObjectCollection pagemembentry = templateDynamicObject.getDynamicObjectCollection("pagemembentry");

            Map<String,Set<Long>> pagemembentryMap = new HashMap<>(pagemembentry.size());

            for (DynamicObject dynamicObject : pagemembentry) {

                long membId = dynamicObject.getLong("pagemembid");
                String dimNumber = dynamicObject.getString("pagedimension.number");

                String dimensionEntity = dynamicObject.getString("pagedimension.membermodel");
                int membbound = dynamicObject.getInt("membbound");

                // Expands the page member into the ids its range code covers, using
                // QueryMemberDetailsHelper with the model id as a string.
                Set<Long> memids = QueryMemberDetailsHelper.queryMemberIdsByRange(dimensionEntity, membId, membbound, String.valueOf(model), DetailTypeEnum.OTHERS);

                // Member entries and property entries for the same dimension are unioned into one
                // set. The merge adds into the set that was stored first for that dimension, so
                // that set must accept additions.
                pagemembentryMap.merge(dimNumber, memids, (oldvalue, newvalue) -> {
                    oldvalue.addAll(newvalue);
                    return oldvalue;
                });
            }

            DynamicObjectCollection pagepropentry = templateDynamicObject.getDynamicObjectCollection("pagepropentry");

            for (DynamicObject dynamicObject : pagepropentry) {

                String dimNumber = dynamicObject.getString("pagepropdim.number");
                String dimensionEntity = dynamicObject.getString("pagepropdim.membermodel");

                long membpropId = dynamicObject.getLong("membprop.id");
                String membpropNumber = dynamicObject.getString("membprop.number");
                int propbound = dynamicObject.getInt("propbound");

                // Property entries are expanded by the property definition and its range code
                // instead of by a single member.
                Set<Long> memids = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimensionEntity, membpropId, membpropNumber, propbound, String.valueOf(model), DetailTypeEnum.OTHERS);

                pagemembentryMap.merge(dimNumber, memids, (oldvalue, newvalue) -> {
                    oldvalue.addAll(newvalue);
                    return oldvalue;
                });

            }

            template.setPageDim(pagemembentryMap);

            DynamicObjectCollection areapositionentry = templateDynamicObject.getDynamicObjectCollection("areapositionentry");

            List<TmplDimPosition> tmplDimPositions = new ArrayList<>(areapositionentry.size());

            for (DynamicObject dynamicObject : areapositionentry) {

                TmplDimPosition tmplDimPosition = new TmplDimPosition();

                String arearange = dynamicObject.getString("arearange");
                tmplDimPosition.setArearange(arearange);

                DynamicObjectCollection colmembdetail = dynamicObject.getDynamicObjectCollection("colmembdetail");
                // Groups the area's column details by dimension number. For example, details
                // (Account, 7), (Account, 8) and (Product, 9) give {Account: [7, 8], Product:
                // [9]}. Rows are grouped the same way below.
                tmplDimPosition.setColDim(
                        colmembdetail.stream().collect(Collectors.groupingBy(
                                p -> p.getString("coldimension.number"),
                                Collectors.mapping(p -> p.getLong("colmembid"), Collectors.toList()))));

                DynamicObjectCollection rowmembdetail = dynamicObject.getDynamicObjectCollection("rowmembdetail");
                tmplDimPosition.setRowDim(
                        rowmembdetail.stream().collect(Collectors.groupingBy(
                                p -> p.getString("rowdimension.number"),
                                Collectors.mapping(p -> p.getLong("rowmembid"), Collectors.toList()))));

                tmplDimPositions.add(tmplDimPosition);
            }

            template.setTmplDimPositions(tmplDimPositions);
        }
        return jsonToString(template);

    }



    /**
     * 递归查找模板分支的所有父分支
     * @param idMapTempl   模板分支 以id 为key
     * @param parentIdset  包括父分支的id
     * @param initFilterTemplateCatalogs 最初过滤条件的有模板的模板分支
     */
    private List<TemplateCatalog> getAllParentTemplCatalog(Map<Long, TemplateCatalog> idMapTempl, Set<Long> parentIdset , List<TemplateCatalog> initFilterTemplateCatalogs) {

        // Each round marks the current catalogs as seen, collects their distinct parents that
        // exist in the map and are not yet seen, marks those, and recurses on them. The result is
        // appended to the input list, which must accept additions. For example, with A the parent
        // of B, B the parent of C, and a template only in C: [C] → [B] → [A] → none, giving [C, B,
        // A].
        if (CollectionUtils.isEmpty(initFilterTemplateCatalogs)) {
            return Collections.emptyList();
        }

        initFilterTemplateCatalogs.forEach(p -> parentIdset.add(p.getId()));

        // Excluding already-seen parents means every catalog joins the result at most once, and
        // the recursion ends once no new parent remains. A parent id that is not in the map, such
        // as a root's parent, ends that branch.
        List<TemplateCatalog> templateCatalogList = initFilterTemplateCatalogs.stream()
                .filter(p-> !parentIdset.contains(p.getParentId()) && idMapTempl.containsKey(p.getParentId()))
                .map(p-> idMapTempl.get(p.getParentId())).distinct().collect(Collectors.toList());

        for (TemplateCatalog templateCatalog : templateCatalogList) {
            parentIdset.add(templateCatalog.getId());
        }

        initFilterTemplateCatalogs.addAll(getAllParentTemplCatalog(idMapTempl , parentIdset ,templateCatalogList));

        return initFilterTemplateCatalogs;
    }

    /**
     * 过滤模板公用的接口
     */
    public interface Filter<T>{
        /**
         * @param srcList 原始列表
         * @param parmarter 过滤参数
         * @return 过滤后的列表
         */
        List<T> doFilte(List<T> srcList, Object... parmarter);
    }

    public static  class FilterUtil{

        /*
          获取匹配的过滤器列表 并且验证过滤器的参数
         */
        public static List<Filter> changeListAndValidParam( int[] filterNumbers, Object[][] params , Class<?> aclass){

            // Validates and resolves the filter chain. Null codes or null params give no filters,
            // except that non-empty codes without params throw. When both arrays are given, their
            // lengths must match, and every code must map to a filter whose target class accepts
            // aclass. An unknown code throws from getFilterEnum.
            List<FilterEnum> list = Collections.emptyList();

            if (filterNumbers != null && params != null) {

                if (filterNumbers.length != params.length) {
                    throw new KDBizException("filters.length != params.length");
                }

                 list = Arrays.stream(filterNumbers).mapToObj(p -> FilterEnum.getFilterEnum(p)).collect(Collectors.toList());

            }else if(filterNumbers != null && filterNumbers.length >0 && params ==null){
                throw new KDBizException("filters.length != params.length");
            }

           // allMatch is true on an empty list, so an empty chain always passes this check.
           boolean exist = list.stream().allMatch(p -> p.mustClass.isAssignableFrom(aclass));

            if(!exist){
                throw new KDBizException(String.format("all filters need %s class",aclass.getName()));
            }

             return list.stream().map(p->p.filter).collect(Collectors.toList());
        }

        /*
         *  判断过滤条件是否都适用于指定类型
         */
        static public boolean allMatchclazz(int[] filterNumbers,Class<?> clazz){

            // Tells loadTemplateCatalogs which branch applies. Null or empty codes count as
            // matching any class.
            if(ArrayUtils.isEmpty(filterNumbers)){
                return true;
            }

            // Unknown codes throw here too, so an invalid code fails before any query runs.
            List<FilterEnum> list = Arrays.stream(filterNumbers).mapToObj(p -> FilterEnum.getFilterEnum(p)).collect(Collectors.toList());

            boolean exist = list.stream().map(p-> p.getMustClass()).allMatch(p-> p.isAssignableFrom(clazz));

            return exist;

        }

    }


    /**
     * Each constant pairs a numeric code with one filter instance, shared by every call, and with
     * the class that filter works on. All four constants currently target Template.
     */
    public enum FilterEnum{

        PageDimMemberFilterImpl(1,new PageDimMemberFilterImpl(),Template.class),
        DistributionFilterImpl(2,new DistributionFilterImpl(),Template.class),
        PageDimExitDimFilterImpl(3,new PageDimExitDimFilterImpl(),Template.class),
        ColDimOrRowDimExitDimFilterImpl(4,new ColDimOrRowDimExitDimFilterImpl(),Template.class),;

        int value;
        Filter filter;
        Class<?> mustClass;

        FilterEnum(int value,Filter filter,Class<?> mustClass){
            this.value = value;
            this.filter = filter;
            this.mustClass = mustClass;
        }

        public Class<?> getMustClass() {
            return mustClass;
        }

        /**
         * Codes are resolved by this switch rather than through the value field, so a new constant
         * also needs a case here.
         */
        public static FilterEnum getFilterEnum(int value){

            switch (value){
                case 1 : return PageDimMemberFilterImpl;
                case 2 : return DistributionFilterImpl;
                case 3 : return PageDimExitDimFilterImpl;
                case 4 : return ColDimOrRowDimExitDimFilterImpl;
                default:throw new KDBizException(String.format("%s has not mapping FilterEnum",value));
            }

        }
    }

    /*
     *   过滤模板 ：页面成员 以及子成员
     *   参数 ：维度id + 成员id * n
     */
    protected static class  PageDimMemberFilterImpl implements Filter<Template>{

        /**
         * Keeps templates whose page setup, for the given dimension, covers any of the given
         * members. objects[0] is the dimension id and the rest are member ids; for example {10L,
         * 501L, 502L} asks whether dimension 10's page range covers 501 or 502. Every parameter
         * must be a Long.
         */
        @Override
        public List<Template> doFilte(List<Template> srcList, Object... objects) {

            if(objects==null || objects.length<2 || Arrays.stream(objects).anyMatch(p->!(p instanceof Long))){
                throw new KDBizException("PageDimMemberFilterImpl : error param");
            }

            if (srcList == null || srcList.size()==0)
                return srcList;

             // The model id comes from the first template, which relies on every template in the
             // list belonging to one model, as loadTemplateList ensures.
             Template template = srcList.get(0);
              Long modelId = template.getModelId();

            Set<Long> memIds = new HashSet<>(objects.length-1);
            long dimId = (Long)objects[0];
            for (int i = 1; i < objects.length; i++) {
                memIds.add(LongUtil.toLong(objects[i]));
            }

            Set<Long> templateIdset = srcList.stream().map(p -> p.id).collect(Collectors.toSet());

            /* 第一步 较验维度 */
            Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(
                    "bcm_dimension",
                    "memberModel", new QFilter[]{new QFilter("id","=",dimId)}
            );

            // The dimension is read from the cache map by its id, so the dimension must exist for
            // the memberModel read below to succeed.
            DynamicObject dimensionDynamicObject = dimensions.get(dimId);

            String dimensionEntity = dimensionDynamicObject.getString("memberModel");

            //模板
            QFilter qFilter = new QFilter("model","=",modelId).and("id","in",templateIdset);

            StringBuilder sb = new StringBuilder();
            sb.append("id,")
                    .append("pagemembentry.pagemembid,")
                    .append("pagemembentry.pagedimension,")
                    .append("pagemembentry.membbound,")
                    .append("pagepropentry.pagepropdim,")
                    .append("pagepropentry.membprop,")
                    .append("pagepropentry.propbound");


            Map<Object, DynamicObject> pagemembentry = BusinessDataServiceHelper.loadFromCache(
                    "bcm_templateentity",
                    sb.toString(),
                    new QFilter[]{qFilter});

            Iterator<Map.Entry<Object, DynamicObject>> iterator = pagemembentry.entrySet().iterator();

            Set<Long> willReturnTemplateIds = new HashSet<>(16);

            while (iterator.hasNext()) {

                DynamicObject value = iterator.next().getValue();

                long fid = value.getLong("id");
                DynamicObjectCollection pagemembentrys = value.getDynamicObjectCollection("pagemembentry");

                 // A template qualifies through its page member entries on this dimension when
                 // some entry's expanded range contains any requested member. Each matching entry
                 // triggers one range expansion through QueryMemberDetailsHelper.
                 boolean exist = pagemembentrys.stream()
                        .filter(p -> p.getLong("pagedimension_id") == dimId)
                        .anyMatch(p -> {

                            long pagemembid = p.getLong("pagemembid");
                            int membbound = p.getInt("membbound");

                            Set<Long> longs = QueryMemberDetailsHelper.queryMemberIdsByRange(dimensionEntity, pagemembid, membbound, String.valueOf(modelId), DetailTypeEnum.OTHERS);

                            return memIds.stream().map(ma -> longs.contains(ma)).filter(ma -> ma).count() > 0;
                        });

                // A template already matched on page members skips the property check.
                if (exist) {
                    willReturnTemplateIds.add(fid);
                    continue;
                }

                DynamicObjectCollection pagepropentrys = value.getDynamicObjectCollection("pagepropentry");

                // Otherwise the page property entries on the same dimension are expanded by
                // property definition and range code, and tested the same way.
                exist = pagepropentrys.stream()
                        .filter(p -> p.getLong("pagepropdim_id") == dimId)
                        .anyMatch(p -> {

                            long membpropId = p.getLong("membprop.id");
                            String membpropNumber = p.getString("membprop.number");
                            int propbound = p.getInt("propbound");

                            Set<Long> ids = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimensionEntity, membpropId, membpropNumber, propbound, String.valueOf(modelId), DetailTypeEnum.OTHERS);

                            return memIds.stream().map(ma -> ids.contains(ma)).filter(ma -> ma).count() > 0;

                        });

                if (exist) {
                    willReturnTemplateIds.add(fid);
                }
            }

            // Filters the original list rather than the cache map, so the surviving templates keep
            // their incoming order.
            return srcList.stream().filter(p-> willReturnTemplateIds.contains(p.getId())).collect(Collectors.toList());

        }
    }

    /*
     *   过滤模板 ：已经分配的组织
     *   参数 ：组织实体id * n ( 父组织取的是全部的子成员 )
     *   编号：2
     *   TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense
     */
    protected static class DistributionFilterImpl implements Filter<Template>{

        /**
         * Keeps templates that are distributed to at least one of the given organization members.
         * Each parameter must be a Long member id, and at least one is required.
         */
        @Override
        public List<Template> doFilte(List<Template> srcList, Object... objects) {

            if(objects==null || objects.length<1 || Arrays.stream(objects).anyMatch(p->!(p instanceof Long))){
                throw new KDBizException("DistributionFilterImpl : error param");
            }

            if (srcList == null || srcList.size()==0)
                return srcList;

            Template template = srcList.get(0);

            Long modelId = template.getModelId();

            // The raw Long parameters are copied into the set directly, so duplicates collapse
            // before the members are converted to base members.
            Set<Long> entityMemIds = new HashSet(Arrays.asList(objects));

            /* 变为最下级  */
            entityMemIds = MemberReader.change2BaseMember(modelId,"bcm_entitymembertree", entityMemIds);

            Set<Long> srcIdList = srcList.stream().map(p -> p.getId()).collect(Collectors.toSet());

            // Asks TemplateDistributionOrgUtil which of the requested organizations each template
            // is dispensed to. A template absent from the map, or mapped to an empty set, is
            // dropped.
            Map<Long, Set<Long>> template2OrgMapOfDispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, srcIdList, entityMemIds);

            // Keeps a template only when it is distributed to at least one of the asked orgs.
            return srcList.stream().filter(template1 -> !CollectionUtils.isEmpty(template2OrgMapOfDispense.get(template1.getId())))
                    .collect(Collectors.toList());
        }
    }

    /*
     *   过滤模板 ：页面维度或页面属性中设置过指定维度
     *   参数 ：维度id * n
     */
    protected static  class  PageDimExitDimFilterImpl implements Filter<Template>{

        /**
         * Keeps templates that use any of the given dimension ids, either as a page dimension or
         * as a page property dimension. Every parameter must be a Long, and at least one is
         * required.
         */
        @Override
        public List<Template> doFilte(List<Template> srcList, Object... objects) {

            if(objects==null || objects.length<1 || Arrays.stream(objects).anyMatch(p->!(p instanceof Long))){
                throw new KDBizException("PageDimExitDimFilterImpl : error param");
            }

            if (srcList == null || srcList.size()==0)
                return srcList;

            Template template = srcList.get(0);

            Long modelId = template.getModelId();

            Set<Long> dimIds = new HashSet<>(objects.length);

            Set<Long> templateIdset = srcList.stream().map(p -> p.id).collect(Collectors.toSet());

            //模板
            QFilter qFilter = new QFilter("model","=",modelId).and("id","in",templateIdset);

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < objects.length; i++) {
                dimIds.add(LongUtil.toLong(objects[i]));
            }

            sb.append("id,")
                    .append("pagemembentry.pagedimension,")
                    .append("pagemembentry.membbound,")
                    .append("pagepropentry.pagepropdim");

            Map<Object, DynamicObject> pagemembentry = BusinessDataServiceHelper.loadFromCache(
                    "bcm_templateentity",
                    sb.toString(),
                    new QFilter[]{qFilter});

            Iterator<Map.Entry<Object, DynamicObject>> iterator = pagemembentry.entrySet().iterator();

            Set<Long> willReturnTemplateIds = new HashSet<>(16);

            while (iterator.hasNext()) {

                DynamicObject value = iterator.next().getValue();

                long fid = value.getLong("id");
                DynamicObjectCollection pagemembentrys = value.getDynamicObjectCollection("pagemembentry");

                // "pagedimension_id" reads the stored id of the page dimension, so the comparison
                // is against the dimension ids passed in.
                boolean exist = pagemembentrys.stream().anyMatch(p-> dimIds.contains(p.getLong("pagedimension_id")));

                if (exist) {
                    willReturnTemplateIds.add(fid);
                    continue;
                }

                DynamicObjectCollection pagepropentrys = value.getDynamicObjectCollection("pagepropentry");

                // Property entries are checked only when no page member entry matched, which is
                // enough because either match keeps the template.
                exist = pagepropentrys.stream().anyMatch(p-> dimIds.contains(p.getLong("pagepropdim_id")));

                if (exist) {
                    willReturnTemplateIds.add(fid);
                }
            }
            return srcList.stream().filter(p-> willReturnTemplateIds.contains(p.getId())).collect(Collectors.toList());
        }
    }

    /*
     *   过滤模板 ：行或列区域中设置过指定维度
     *   参数 ：objects[0] 为1(行维度)或2(列维度)
     *          objects[1] 为true时保留包含的模板，false时保留不包含的模板
     *          objects[2...] 维度编码
     */
    protected static class ColDimOrRowDimExitDimFilterImpl implements Filter<Template>{

        /**
         * Keeps or drops templates by whether any of the given dimension numbers appear in their
         * row or column area details. At least three parameters are required.
         */
        @Override
        public List<Template> doFilte(List<Template> srcList, Object... objects) {
            if(objects==null || objects.length<3 ){
                throw new KDBizException("ColDimExitDimFilterImpl : error param");
            }

            // Everything after the two control parameters is copied out as the list of dimension
            // numbers to look for.
            Object[] array = new Object[objects.length-2];
            System.arraycopy(objects,2,array,0,array.length);

            Object firstParam = objects[0];
            Object sedParam = objects[1];

            if(firstParam instanceof Integer && ((Integer)firstParam == 1 || (Integer)firstParam == 2)
             && sedParam instanceof Boolean
             && Arrays.stream(array).anyMatch(p->!(p instanceof String))
                    ){
                throw new KDBizException("ColDimOrRowDimExitDimFilterImpl : error param");
            }

            if (srcList == null || srcList.size()==0)
                return srcList;

            boolean contain = (Boolean)sedParam;

            // A first parameter of 1 selects row details, and any other value selects column
            // details.
            String detailEntity = (Integer)firstParam == 1 ? "rowmembdetail" : "colmembdetail";
            String detailDimMember = (Integer)firstParam == 1 ? "rowdimension.number" : "coldimension.number";

            Template template = srcList.get(0);

            Long modelId = template.getModelId();

            Set<String> dimIds = new HashSet(array.length);

            Set<Long> templateIdset = srcList.stream().map(p -> p.id).collect(Collectors.toSet());

            //模板
            QFilter qFilter = new QFilter("model","=",modelId).and("id","in",templateIdset);

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < array.length; i++) {
                dimIds.add((String)array[i]);
            }

            sb.append("id,")
                    .append("areapositionentry,")
                    .append("areapositionentry.rowmembdetail,")
                    .append("areapositionentry.coldimension");

            Map<Object, DynamicObject> pagemembentry = BusinessDataServiceHelper.loadFromCache(
                    "bcm_templateentity",
                    sb.toString(),
                    new QFilter[]{qFilter});

            Iterator<Map.Entry<Object, DynamicObject>> iterator = pagemembentry.entrySet().iterator();

            Set<Long> willReturnTemplateIds = new HashSet<>(16);

            while (iterator.hasNext()) {

                DynamicObject value = iterator.next().getValue();

                long fid = value.getLong("id");
                DynamicObjectCollection areapositionentry = value.getDynamicObjectCollection("areapositionentry");

                boolean exist = areapositionentry.stream()
                        .anyMatch(p-> p.getDynamicObjectCollection(detailEntity)
                                .stream()
                                .anyMatch(x-> dimIds.contains(x.getString(detailDimMember))));
                // The template is kept when contain equals exist. With contain true, templates
                // that use a listed dimension stay; with contain false, only templates that use
                // none of them stay.
                if(!(contain ^ exist)){
                    willReturnTemplateIds.add(fid);
                }
            }
            return srcList.stream().filter(p-> willReturnTemplateIds.contains(p.getId())).collect(Collectors.toList());
        }
    }

    /**
     * Catalog model serialized as [id, number, name, parentId]. parentId is read from the
     * catalog's parent column and drives the ancestor walk in getAllParentTemplCatalog.
     */
    public static class TemplateCatalog extends OlapServerBaseMetaInfo{

        @JSONField(serialize = false)
        long parentId;

        public long getParentId() {
            return parentId;
        }

        public void setParentId(long parentId) {
            this.parentId = parentId;
        }

        @Override
        protected int getArraySize() {
            return super.getArraySize() + 1;
        }

        public TemplateCatalog(Long id, String number, String name,long parentId) {
            super(id, number, name);
            this.parentId = parentId;
        }

        public TemplateCatalog() {

        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
              super.appendSerializedArray(targetArray);

              // Slots continue after the three base slots, so parentId sits at index 3.
              int index = super.getArraySize();
              targetArray[index++] = parentId;

            return targetArray;
        }
    }

    /**
     * Template model serialized as [id, number, name, viewpoint, pageDim, tmplDimPositions].
     * templateCatalogId and modelId are kept out of the array: loadTemplateCatalogs reads the
     * catalog id and the filters read the model id.
     */
    public static class Template extends OlapServerBaseMetaInfo{

        @JSONField(serialize = false)
        Map<String,Long> viewpoint;
        @JSONField(serialize = false)
        Map<String,Set<Long>> pageDim;
        @JSONField(serialize = false)
        Long templateCatalogId;
        @JSONField(serialize = false)
        Long modelId;
        @JSONField(serialize = false)
        List<TmplDimPosition> tmplDimPositions;

        public Template(Long id, String number, String name) {
            super(id, number, name);
        }

        public Template() {
        }

        @Override
        protected int getArraySize() {
            return super.getArraySize() + 3;
        }

        public Map<String, Long> getViewpoint() {
            return viewpoint;
        }

        public void setViewpoint(Map<String, Long> viewpoint) {
            this.viewpoint = viewpoint;
        }

        public Map<String, Set<Long>> getPageDim() {
            return pageDim;
        }

        public void setPageDim(Map<String, Set<Long>> pageDim) {
            this.pageDim = pageDim;
        }

        public List<TmplDimPosition> getTmplDimPositions() {
            return tmplDimPositions;
        }

        public void setTmplDimPositions(List<TmplDimPosition> tmplDimPositions) {
            this.tmplDimPositions = tmplDimPositions;
        }

        public Long getTemplateCatalogId() {
            return templateCatalogId;
        }

        public void setTemplateCatalogId(Long templateCatalogId) {
            this.templateCatalogId = templateCatalogId;
        }

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            super.appendSerializedArray(targetArray);

            // The three extra slots follow the base ones at indexes 3 to 5, in the order that
            // loadDimMemberFromTemplate fills them.
            int index = super.getArraySize();

            targetArray[index++] = viewpoint;
            targetArray[index++] = pageDim;
            targetArray[index++] = tmplDimPositions;

            return targetArray;

        }
    }

    /**
     * One template area serialized as [arearange, colDim, rowDim]. The two maps go from dimension
     * number to member ids, grouped as in loadDimMemberFromTemplate.
     */
    public static class TmplDimPosition extends BaseMServiceJsonModel{

        @JSONField(serialize = false)
        String arearange;
        @JSONField(serialize = false)
        Map<String,List<Long>> colDim;
        @JSONField(serialize = false)
        Map<String,List<Long>> rowDim;

        public String getArearange() {
            return arearange;
        }

        public void setArearange(String arearange) {
            this.arearange = arearange;
        }

        public Map<String, List<Long>> getColDim() {
            return colDim;
        }

        public void setColDim(Map<String, List<Long>> colDim) {
            this.colDim = colDim;
        }

        public Map<String, List<Long>> getRowDim() {
            return rowDim;
        }

        public void setRowDim(Map<String, List<Long>> rowDim) {
            this.rowDim = rowDim;
        }

        @Override
        protected int getArraySize() {
            return 3;
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            targetArray[0] = arearange;
            targetArray[1] = colDim;
            targetArray[2] = rowDim;

            return targetArray;
        }
    }

    /**
     * 响应给Olap服务器的维度层级关联信息
     *
     */
    public static class OlapDimensionLookupMetaInfo extends BaseMServiceJsonModel implements IColumnValueConverter<String, Object[]> {

        /**
         * The lookup table is serialized as two JSON strings: one array of per-dimension maps from
         * member number to rows, and one array of type codes. Index i of both arrays refers to the
         * i-th dimension that initializeLookupIndex received.
         */
        private static final long serialVersionUID = 7173886848678268717L;

        /**
         * Holds one type code per dimension, taken from MODELTYPE. A 0 means that no member of
         * that dimension produced an entry.
         */
        protected  int[] dimLookupType;
        protected  Map<String, Object[][]>[] dimMemberLookupMaps;
        @Override
        public Object[][] convert(int dimIndex, String dimMemberNumber, Object... controlParam) {
            // Returns the rows stored for a member number in the dimension at dimIndex, or null
            // when that number was not loaded. The index must be within the loaded dimensions.
            Object[][] objects = dimMemberLookupMaps[dimIndex].get(dimMemberNumber);

            return objects;
        }

        /**
         * Codes written into dimLookupType; they tell the reader which of the row layouts built in
         * initializeLookupIndex a dimension uses.
         */
        private enum MODELTYPE{
            SingleNameDimMemLookupValueItem(1),
            SingleHierarchyDimMemLookupValueItem(2),
            PeriodDimMemLookupValueItem(3),
            PeriodHierarchyDimMemLookupValueItem(4),
            EntityHierarchyDimMemLookupValueItem(5),
                    ;
            int value;

            MODELTYPE(int value){
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * For each dimension in order, builds member number → rows. Hierarchy organization
         * dimensions get one month-keyed row (code 5). Other hierarchy dimensions get one [id,
         * parent, name] row per member sharing the number, with a date added for period members
         * (code 4, else 2). Non-hierarchy period dimensions get [[name, date]] (code 3), and any
         * other dimension gets [[name]] (code 1).
         */
        public void initializeLookupIndex(
                Collection<OlapServerDimemsionMetaInfo> srcDimMetas, String[] hierarchyNumbers) {

            dimMemberLookupMaps = new Map[srcDimMetas.size()];
            Iterator<OlapServerDimemsionMetaInfo> iterator = srcDimMetas.iterator();

            int index = 0;

            // Hierarchy membership is decided by exact string equality between the stored
            // dimension number and the numbers passed in.
            Set<String> hierarchyDims = (hierarchyNumbers != null) ? new HashSet<String>(Arrays.asList(hierarchyNumbers)) : Collections.<String>emptySet();

            dimLookupType = new int[srcDimMetas.size()];

            while (iterator.hasNext()) {

                OlapServerDimemsionMetaInfo dimInfo = iterator.next();

                String dimNumber = dimInfo.getNumber();
                String dimEntityName = dimInfo.getDimEntityName();
                Map<String, Object[][]> map = new LinkedHashMap<>(16);


                Map<String, List<OlapServerDimMemberMetaInfo>> dimMembers = dimInfo.getDimMembers();
                boolean ishiberarchyDim = hierarchyDims.contains(dimNumber);

                Iterator<Map.Entry<String, List<OlapServerDimMemberMetaInfo>>> dimMemberIterator = dimMembers.entrySet().iterator();
                while (dimMemberIterator.hasNext()) {

                    Map.Entry<String, List<OlapServerDimMemberMetaInfo>> next = dimMemberIterator.next();
                    String key = next.getKey();
                    List<OlapServerDimMemberMetaInfo> value = next.getValue();

                    if(ishiberarchyDim){

                        if ("bcm_entitymembertree".equals(dimEntityName)){

                            setDict(index,MODELTYPE.EntityHierarchyDimMemLookupValueItem);
                            map.put(key, setObjectArraySpecial(value));
                        }else {

                            map.put(key, setObjectArray(value,index));
                        }

                    }else {

                        if (!CollectionUtils.isEmpty(value)) {

                            OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = value.get(0);
                            if ("bcm_periodmembertree".equals(dimEntityName)) {
                                setDict(index,MODELTYPE.PeriodDimMemLookupValueItem);
                                // The cast holds because the only caller loads with QFX, where
                                // period members are built as OlapServerDimMemberMetaInfoPeriod.
                                map.put(key, new Object[][]{{olapServerDimMemberMetaInfo.getName(),
                                        ((OlapServerDimMemberMetaInfoPeriod) olapServerDimMemberMetaInfo).getDate()}});
                            } else {

                                setDict(index,MODELTYPE.SingleNameDimMemLookupValueItem);
                                map.put(key, new Object[][]{{olapServerDimMemberMetaInfo.getName()}});
                            }
                        }
                    }
                }
                // The index advances once per dimension, even when the dimension has no members,
                // which keeps the map slots aligned with dimLookupType.
                dimMemberLookupMaps[index++] = map;
            }

        }

        /**
         * Only the first code set for a dimension is kept, so every later call for the same index
         * is ignored.
         */
        private void setDict(int index, MODELTYPE modeltype) {

            if(dimLookupType!=null && dimLookupType[index] == 0){
                dimLookupType[index] =modeltype.getValue();
            }

        }

        /**
         * Builds one row per member sharing the number, with the ids and parent ids written as
         * strings. A null parent becomes the text "null".
         */
        private Object[][] setObjectArray(List<OlapServerDimMemberMetaInfo> dimMembers,int index) {

            Object[][] outputResult = new Object[dimMembers.size()][];

            int i = 0;
            for(OlapServerDimMemberMetaInfo dimMember : dimMembers){
                if (dimMember instanceof OlapServerDimMemberMetaInfoPeriod) {

                    outputResult[i] = new Object[]{String.valueOf(dimMember.getId()), String.valueOf(dimMember.getParent()), dimMember.getName(),((OlapServerDimMemberMetaInfoPeriod) dimMember).getDate()};
                    setDict(index,MODELTYPE.PeriodHierarchyDimMemLookupValueItem);
                }else {
                    outputResult[i] = new Object[]{String.valueOf(dimMember.getId()), String.valueOf(dimMember.getParent()), dimMember.getName()};
                    setDict(index,MODELTYPE.SingleHierarchyDimMemLookupValueItem);
                }

                i++;
            }

            return outputResult;

        }

        /**
         * Reduces an organization's change records to one row, [monthMap, name], where monthMap
         * sorts yyyyMM keys and maps each to [id, parent, changeType]. An empty list, or a member
         * that is not an OlapServerDimMemberMetaInfoEntity, leaves the single row null. Every
         * record must carry a bizeffdate, because it is formatted into the key.
         */
        private Object[][] setObjectArraySpecial(List<OlapServerDimMemberMetaInfo> dimMembers) {

            Object[][] outputResult = new Object[1][];

            if (CollectionUtils.isEmpty(dimMembers)) {
                return outputResult;
            }

            OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = dimMembers.get(0);

            String name = olapServerDimMemberMetaInfo.getName();

            if (olapServerDimMemberMetaInfo instanceof OlapServerDimMemberMetaInfoEntity) {

                String strDateFormat = "yyyyMM";
                SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);

                   Map<String, Optional<OlapServerDimMemberMetaInfoEntity>> collect = dimMembers.stream()
                        .map(p -> (OlapServerDimMemberMetaInfoEntity)p)
                        .collect(Collectors.groupingBy(
                                p -> sdf.format(p.getBizeffdate()),
                                Collectors.reducing((a,b)->{

                                    // Within one month the later date wins. On an equal date, the
                                    // record met later replaces the kept one only when its change
                                    // type is listed in priority. For example, two records on the
                                    // same day whose second change type is "5" keep the second.
                                    if (a.getBizeffdate().before(b.getBizeffdate())) {
                                        return b;
                                    } else if (a.getBizeffdate().equals(b.getBizeffdate())
                                            && ArrayUtils.contains(priority, b.getChangeType())) {
                                        //优先级 高的 替换低的
                                        return b;
                                    }
                                    return a;
                                })
                        ));

                // yyyyMM strings sort in the same order as the months they name, so the TreeMap
                // lists the months chronologically.
                TreeMap<String, Object[]> treeMap = new TreeMap<>();

                collect.forEach((k,v)->{
                        Object[]  objects = treeMap.put(k,new Object[]{
                                String.valueOf(v.get().getId()),
                                String.valueOf(v.get().getParent()),
                                v.get().getChangeType(),
                              }
                          );
                });

                outputResult[0] = new Object[]{treeMap,name};
            }
            return outputResult;
        }

        @Override
        protected int getArraySize() {
            return 2;
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            // Both arrays are stored as JSON text inside the "v" array, so the outer JSON holds
            // them as encoded strings.
            targetArray[0] = JSON.toJSONString(dimMemberLookupMaps);
            targetArray[1] = JSON.toJSONString(dimLookupType);
            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {

        }

        @Override
        public int getCategoryCnt(int index) {
            // Reports how many rows the dimension's first member number maps to; for example, 1
            // for a non-hierarchy dimension. A dimension whose map is empty makes next() throw.
            return dimMemberLookupMaps[index].entrySet().iterator().next().getValue().length;
        }
    }

    /**
     * 报表入参的度量字段信息
     *
     */
    public static class OlapServerMeasureMetaInfo extends BaseMServiceJsonModel {

        /**
         * Serialized as [measureTypeFieldIndex, measureTypeField, measureFieldIndex], and restored
         * from the same slots by updateValueArray. The int getters unbox their fields, so they
         * must only be called after the indexes are set.
         */
        private static final long serialVersionUID = 5390849236474468734L;

        @JSONField(serialize = false)
        protected Integer measureTypeFieldIndex;
        @JSONField(serialize = false)
        protected String measureTypeField;
        @JSONField(serialize = false)
        protected Integer measureFieldIndex;

        @Override
        public String toString() {
            return "OlapServerMeasureMetaInfo [measureTypeFieldIndex=" + measureTypeFieldIndex + ", measureTypeField="
                    + measureTypeField + ", measureFieldIndex=" + measureFieldIndex + "]";
        }
        @JSONField(serialize = false)
        public int getMeasureTypeFieldIndex() {
            return measureTypeFieldIndex;
        }

        public void setMeasureTypeFieldIndex(Integer measureTypeFieldIndex) {
            this.measureTypeFieldIndex = measureTypeFieldIndex;
        }

        @JSONField(serialize = false)
        public String getMeasureTypeField() {
            return measureTypeField;
        }

        public void setMeasureTypeField(String measureTypeField) {
            this.measureTypeField = measureTypeField;
        }

        @JSONField(serialize = false)
        public int getMeasureFieldIndex() {
            return measureFieldIndex;
        }

        public void setMeasureFieldIndex(Integer measureFieldIndex) {
            this.measureFieldIndex = measureFieldIndex;
        }

        @JSONField(serialize = false)
        protected int getArraySize() {
            return 3;
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            targetArray[0] = measureTypeFieldIndex;
            targetArray[1] = measureTypeField;
            targetArray[2] = measureFieldIndex;
            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            measureTypeFieldIndex = getInteger(v,0);
            measureTypeField = getString(v,1);
            measureFieldIndex = getInteger(v,2);
        }


    }

    /**
     * 维度度量的元数据信息
     */
    public static class OlapServerDimemsionMetaInfo extends OlapServerBaseMetaInfo {

        /**
         * Dimension model serialized as [id, number, name, dimEntityName, fieldMapped, dimMembers,
         * limitedMembers]. dimMembers starts as an empty LinkedHashMap, so code that iterates it
         * before a load sees no members rather than null.
         */
        private static final long serialVersionUID = -8587656821365432066L;

        @JSONField(serialize = false)
        protected String dimEntityName;
        @JSONField(serialize = false)
        protected String fieldMapped;
        @JSONField(serialize = false)
        protected Map<String, List<OlapServerDimMemberMetaInfo>> dimMembers = new LinkedHashMap<>(10);

        @JSONField(serialize = false)
        private Set<String> limitedMembers;

        public OlapServerDimemsionMetaInfo() {
            // The no-argument form leaves every slot null except for the two collections, which
            // start empty.
            this(null, null, null, null, null);
        }

        public OlapServerDimemsionMetaInfo(Long id, String number, String name, String dimEntityName,
                                           String fieldMapped, Collection<String> limitedMembers) {
            super(id, number, name);
            this.dimEntityName = dimEntityName;
            this.fieldMapped = fieldMapped;
            this.limitedMembers = new LinkedHashSet(10);
            if (limitedMembers != null)
                this.limitedMembers.addAll(limitedMembers);
        }

        public OlapServerDimemsionMetaInfo(Long id, String number, String name, String dimEntityName,
                                           String fieldMapped) {
            this(id, number, name, dimEntityName, fieldMapped, null);
        }

        @Override
        public String toString() {
            return "OlapServerDimemsionMetaInfo{" + "id=" + id + ", number='" + number + '\'' + ", name='" + name + '\''
                    + ", dimEntityName='" + dimEntityName + '\'' + ", fieldMapped='" + fieldMapped + '\''
                    + ", dimMembers=" + dimMembers + ", limitedMembers=" + limitedMembers + '}';
        }

        public List<OlapServerDimMemberMetaInfo> getDimMemberByNumber(String memberNumber) {
            return dimMembers.get(memberNumber);
        }

        @JSONField(serialize = false)
        protected int getArraySize() {
            return super.getArraySize() + 4;
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            super.appendSerializedArray(targetArray);

            int index = super.getArraySize();
            targetArray[index++] = dimEntityName;
            targetArray[index++] = fieldMapped;
            targetArray[index++] = dimMembers;
            targetArray[index] = limitedMembers;

            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            super.updateValueArray(v);

            int index = super.getArraySize();

            dimEntityName = getString(v,index++);
            fieldMapped = getString(v,index++);

            // Both the dimMembers slot and the limitedMembers slot are parsed from their string
            // form, so neither may be null when the array is read back.
            JSONObject jsonObject = JSON.parseObject(v[index++].toString());
            // A HashMap replaces the insertion-ordered map, so member order is not kept when
            // reading back.
            dimMembers = new HashMap<>(10);
            parseMapValue(jsonObject,dimMembers,k->k,(k,o)-> parseDimMemberMetaInfo(k,o));

            JSONArray jsonArray =JSON.parseArray(v[index].toString());
            // limitedMembers is replaced only by a non-empty array, so an empty one keeps the set
            // made by the constructor.
            if(jsonArray!=null && !jsonArray.isEmpty()){
               limitedMembers = new LinkedHashSet(jsonArray.size());
               limitedMembers.addAll(jsonArray.toJavaList(String.class));
            }

        }

        /**
         * Accepts a JSON array, or an object carrying "v", and reads its elements back as the base
         * member class. Subclass fields such as the change type or the date are therefore not
         * restored here.
         */
        protected List<OlapServerDimMemberMetaInfo> parseDimMemberMetaInfo(String key, Object srcObject){

            JSONArray jsonArray = toJSONArray(srcObject);
            List<OlapServerDimMemberMetaInfo> list = null;
            if (jsonArray != null) {
                list = JSONObject.parseArray(jsonArray.toJSONString(),OlapServerDimMemberMetaInfo.class);
            }

            return (list == null) ? Collections.emptyList() : list;
        }

        @JSONField(serialize = false)
        public String getDimEntityName() {
            return dimEntityName;
        }

        public void setDimEntityName(String dimEntityName) {
            this.dimEntityName = dimEntityName;
        }

        @JSONField(serialize = false)
        public String getFieldMapped() {
            return fieldMapped;
        }

        public void setFieldMapped(String fieldMapped) {
            this.fieldMapped = fieldMapped;
        }

        @JSONField(serialize = false)
        public Map<String, List<OlapServerDimMemberMetaInfo>> getDimMembers() {
            return dimMembers;
        }

        public void setDimMembers(Map<String, List<OlapServerDimMemberMetaInfo>> dimMembers) {
            this.dimMembers = dimMembers;
        }

        @JSONField(serialize = false)
        public Set<String> getLimitedMembers() {
            return limitedMembers;
        }

        public void setLimitedMembers(Set<String> limitedMembers) {
            this.limitedMembers = limitedMembers;
        }
    }



    /**
     * Member model serialized as [id, number, name, parent, longNumber, seq, level, isLeaf,
     * storagetype, aggoprt]. The Entity and Period subclasses append their slots from index 10 on.
     */
    public static class OlapServerDimMemberMetaInfo extends OlapServerBaseMetaInfo {

        private static final long serialVersionUID = -7051884047846810665L;

        @JSONField(serialize = false)
        protected Long parent;

        @JSONField(serialize = false)
        protected String longNumber;

        @JSONField(serialize = false)
        protected int seq;

        @JSONField(serialize = false)
        protected int level;

        @JSONField(serialize = false)
        protected boolean isLeaf;

        @JSONField(serialize = false)
        protected String aggoprt;

        @JSONField(serialize = false)
        protected String storagetype;

        public OlapServerDimMemberMetaInfo(){

        }

        public OlapServerDimMemberMetaInfo(Long id, String number, String name, int level, boolean isLeaf) {
            super(id, number, name);
            this.level = level;
            this.isLeaf = isLeaf;
        }

        //加载维度成员时通过反射调用
        public OlapServerDimMemberMetaInfo(Long id, String number, String name, int level, boolean isLeaf, int seq, Long parent, String longNumber, String storagetype, String aggoprt) {
            // Parameter order mirrors the ten base columns selected in the generic member loader:
            // id, number, name, level, isleaf, dseq, parent, longnumber, storagetype, aggoprt.
            super(id, number, name);
            this.parent = parent;
            this.longNumber = longNumber;
            this.seq = seq;
            this.level = level;
            this.isLeaf = isLeaf;
            this.storagetype = storagetype;
            this.aggoprt = aggoprt;
        }

        @Override
        public String toString() {
            return "OlapServerDimMemberMetaInfo{" + "id=" + id + ", number='" + number + '\'' + ", name='" + name + '\''
                    + ", level=" + level + ", isLeaf=" + isLeaf + ", storagetype="+ storagetype + ", aggopr=" + aggoprt +'}';
        }

        @JSONField(serialize = false)
        protected int getArraySize() {
            return super.getArraySize() + 7;
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            super.appendSerializedArray(targetArray);

            int index = super.getArraySize();
            targetArray[index++] = parent;
            targetArray[index++] = longNumber;
            targetArray[index++] = seq;
            targetArray[index++] = level;
            targetArray[index++] = isLeaf;
            targetArray[index++] = storagetype;
            targetArray[index++] = aggoprt;

            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            super.updateValueArray(v);

            int index = super.getArraySize();

            parent = getLong(v,index++);
            longNumber = getString(v,index++);
            // seq and level are unboxed from getInteger, so their slots must hold a number or a
            // non-empty string when the member is read back.
            seq = getInteger(v,index++);
            level = getInteger(v,index++);
            isLeaf = getBoolean(v,index++);
            storagetype = getString(v,index++);
            aggoprt = getString(v,index);

        }

        @JSONField(serialize = false)
        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @JSONField(serialize = false)
        public boolean isLeaf() {
            return isLeaf;
        }

        public void setLeaf(boolean isLeaf) {
            this.isLeaf = isLeaf;
        }

        @JSONField(serialize = false)
        public Long getParent() {
            return parent;
        }

        public void setParent(Long parent) {
            this.parent = parent;
        }

        @JSONField(serialize = false)
        public String getLongNumber() {
            return longNumber;
        }

        public void setLongNumber(String longNumber) {
            this.longNumber = longNumber;
        }

        @JSONField(serialize = false)
        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }

    /**
     * Organization member serialized with changeType at index 10 and bizeffdate at 11. These come
     * from the bizchangerds columns that the QFX load adds.
     */
    public static class OlapServerDimMemberMetaInfoEntity extends OlapServerDimMemberMetaInfo{

        private static final long serialVersionUID = 136776478513390285L;

        @JSONField(serialize = false)
        protected String changeType;

        @JSONField(serialize = false)
        protected Date bizeffdate;

        @Override
        protected int getArraySize() {
            return super.getArraySize() + 2;
        }

        public OlapServerDimMemberMetaInfoEntity(){

        }

        public OlapServerDimMemberMetaInfoEntity(Long id, String number, String name, int level, boolean isLeaf, int seq, Long parent, String longNumber, String storagetype, String aggoprt) {
            super(id, number, name, level, isLeaf, seq, parent, longNumber, storagetype, aggoprt);
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            super.appendSerializedArray(targetArray);
            int index = super.getArraySize();

            targetArray[index++] = changeType;
            targetArray[index] = bizeffdate;

            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            super.updateValueArray(v);

            int index = super.getArraySize();

            changeType = getString(v,index++);
            // getDate accepts epoch milliseconds as a Long or a numeric string, or a Date; any
            // other type reads back as null.
            bizeffdate = getDate(v,index);
        }

        public String getChangeType() {
            return changeType;
        }

        public void setChangeType(String changeType) {
            this.changeType = changeType;
        }

        public Date getBizeffdate() {
            return bizeffdate;
        }

        public void setBizeffdate(Date bizeffdate) {
            this.bizeffdate = bizeffdate;
        }

    }

    /**
     * Period member serialized with its date at index 10. That is expmonth, padded to two digits,
     * as set during the QFX period load.
     */
    public static class OlapServerDimMemberMetaInfoPeriod extends OlapServerDimMemberMetaInfo{

        private static final long serialVersionUID = 136776478513390286L;

        @JSONField(serialize = false)
        protected String date;

        @Override
        protected int getArraySize() {
            return super.getArraySize() + 1;
        }

        public OlapServerDimMemberMetaInfoPeriod(){

        }

        public OlapServerDimMemberMetaInfoPeriod(Long id, String number, String name, int level, boolean isLeaf, int seq, Long parent, String longNumber, String storagetype, String aggoprt) {
            super(id, number, name, level, isLeaf, seq, parent, longNumber, storagetype, aggoprt);
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            super.appendSerializedArray(targetArray);

            int index = super.getArraySize();
            targetArray[index++] = date;

            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            super.updateValueArray(v);

            int index = super.getArraySize();

            date = getString(v,index++);
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

    }

    /**
     * 以数组形式序列化字段的json模型基类
     */
    public abstract static class BaseMServiceJsonModel implements Serializable {

        /**
         * Base of the array-serialized models: getV fills a fresh array of getArraySize slots, and
         * setV or initFromJsonArray reads one back through updateValueArray. Subclasses chain to
         * super and continue at super.getArraySize(), so every subclass's slots sit after its
         * parent's.
         */
        private static final long serialVersionUID = -8165314269932568534L;

        @JSONField(serialize = false)
        protected abstract int getArraySize();

        public void initFromJsonString(String jsonString) {
            // The string must look like a JSON object; its "v" member supplies the array. A null
            // array leaves the fields unchanged.
            initFromJsonArray(toJSONArray(jsonString));
        }

        public void initFromJsonArray(JSONArray jsonArray) {
            if (jsonArray != null) {
                updateValueArray(jsonArray.toArray());
            }
        }

        protected Object[] appendSerializedArray(Object[] targetArray) {
            return targetArray;
        }

        protected void updateValueArray(Object[] v) {

        }

        public Object[] getV() {
            // Allocates exactly getArraySize slots, so any field a subclass writes must be counted
            // in its getArraySize.
            return appendSerializedArray(new Object[getArraySize()]);
        }

        public void setV(Object[] v) {
            if (v == null) {
                return;
            }
            // Rejects arrays longer than the model. A shorter array passes this check, but every
            // slot the subclass reads must still exist.
            if (v.length > getArraySize()) {
                throw new IllegalArgumentException(String.format("Expect %s Array Size:%s, but acutal size=%s",
                        getClass().getName(), getArraySize(), v.length));
            }
            updateValueArray(v);
        }

        protected <K, R> void parseMapValue(JSONObject jsonObject, Map<K, R> outputMap, Function<String, K> keyParseFun,
                                            BiFunction<K, Object, R> valueParseFun) {
            // Each JSON key is converted first and then handed to the value parser, so a value
            // parser can depend on the converted key.
            if (jsonObject != null && !jsonObject.isEmpty()) {
                for (Map.Entry<String, Object> en : jsonObject.entrySet()) {
                    K keyValue = keyParseFun.apply(en.getKey());
                    outputMap.put(keyValue, valueParseFun.apply(keyValue, en.getValue()));
                }
            }
        }

        protected <R> void parseCollectionValue(JSONObject jsonObject, Collection<R> outputCollection,
                                                BiFunction<String, Object, R> valueParseFun) {
            if (jsonObject != null && !jsonObject.isEmpty()) {
                for (Map.Entry<String, Object> en : jsonObject.entrySet()) {
                    R valueBuf = valueParseFun.apply(en.getKey(), en.getValue());
                    if (valueBuf != null) {
                        outputCollection.add(valueBuf);
                    }
                }
            }
        }

        protected void parseJsonValue(JSONObject jsonObject, BiConsumer<String, Object> valueConsumer) {
            if (jsonObject != null && !jsonObject.isEmpty()) {
                for (Map.Entry<String, Object> en : jsonObject.entrySet()) {
                    valueConsumer.accept(en.getKey(), en.getValue());
                }
            }
        }

        protected String getString(Object[] v, int index) {
            return getString(v[index]);
        }

        protected BigDecimal getBigDecimal(Object[] v, int index) {
            return getBigDecimal(v[index]);
        }

        protected BigInteger getBigInteger(Object[] v, int index) {
            return new BigInteger(getString(v, index));
        }

        protected Date getDate(Object[] v, int index) {
            return getDate(v[index]);
        }

        protected static Boolean getBoolean(Object[] v, int index) {
            return getBoolean(v[index]);
        }

        protected static Date getDate(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Long) {
                return new Date((Long) value);
            }
            if (value instanceof Date) {
                return (Date) ObjectConverter.convert(value, Date.class, false);
            }
            if (value instanceof String) {
                return new Date(Long.parseLong((String) value));
            }
            return null;
        }

        protected Integer getInteger(Object[] v, int index) {
            return getInteger(v[index]);
        }

        protected Short getShort(Object[] v, int index) {
            return getShort(v[index]);
        }

        protected Long getLong(Object[] v, int index) {
            return getLong(v[index]);
        }

        protected Double getDouble(Object[] v, int index) {
            return getDouble(v[index]);
        }

        protected Float getFloat(Object[] v, int index) {
            return getFloat(v[index]);
        }

        protected String getString(Object value) {
            return value != null ? String.valueOf(value) : null;
        }

        protected static Long getLong(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Long) {
                return (Long) value;
            }
            return Long.valueOf(value.toString());
        }

        protected static Double getDouble(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Double) {
                return (Double) value;
            }
            return Double.valueOf(value.toString());
        }

        /**
         * Case-insensitive: "1", "y", "yes", "t", "true" and "ok" read as true; anything else,
         * including null, reads as false, so the result is never null.
         */
        protected static Boolean getBoolean(Object value) {
            if (value != null) {
                switch (value.toString().toLowerCase(Locale.ENGLISH)) {
                    case "1":
                    case "y":
                    case "yes":
                    case "t":
                    case "true":
                    case "ok":
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }

        protected static BigDecimal getBigDecimal(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            return new BigDecimal(value.toString());
        }

        protected static Byte getByte(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Byte) {
                return (Byte) value;
            }
            return Byte.parseByte(value.toString());
        }

        protected static Float getFloat(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Float) {
                return (Float) value;
            }
            return Float.parseFloat(value.toString());
        }

        protected static Short getShort(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Short) {
                return (Short) value;
            }
            return Short.parseShort(value.toString());
        }

        protected static Integer getInteger(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Integer) {
                return (Integer) value;
            }
            // An empty string reads as null. Text that is not an integer, such as "3.0", throws
            // NumberFormatException.
            String str = value.toString();
            return str.isEmpty() ? null : Integer.valueOf(str);
        }

        public static JSONObject toJSONObject(Object source) {
            if (source == null) {
                return null;
            }
            if (source instanceof JSONObject) {
                return (JSONObject) source;
            }
            throw new KDBizException(String.format("Expect JSONObject, but accutal=%s", source.getClass().getName()));
        }

        /**
         * Trims the text, then requires surrounding braces and every listed substring. For
         * example, " {\"v\":[1]} " passes, and "[1]" fails.
         */
        protected static boolean isJSonFormat(String srcString, String... checkContainString) {
            if (srcString == null) {
                return false;
            }
            String strBuf = srcString.trim();
            if (strBuf.startsWith("{") && strBuf.endsWith("}")) {
                if (checkContainString != null && checkContainString.length > 0) {
                    for (String s : checkContainString) {
                        if (!strBuf.contains(s)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * A string must be object-shaped and is read through its "v" member. A JSONArray is
         * returned as is, and a JSONObject yields its "v" array, or null when it has none. Any
         * other input, including a bare array string, throws.
         */
        public static JSONArray toJSONArray(Object source) {
            if (source == null) {
                return null;
            }
            if (source instanceof String) {
                String jsonStr = source.toString();
                if (isJSonFormat(jsonStr)) {
                    return toJSONArray(JSON.parseObject(jsonStr));
                }
            } else {
                if (source instanceof JSONArray) {
                    return (JSONArray) source;
                }
                if (source instanceof JSONObject) {
                    return ((JSONObject) source).getJSONArray("v");
                }
            }
            throw new KDBizException(String.format("Expect JSONObject or JSONArray, but accutal[Class=%s]=%s",
                    source.getClass().getName(), source));
        }
    }

    /**
     * Lookup contract met by OlapDimensionLookupMetaInfo: convert returns the rows for a member
     * number in a dimension slot, and getCategoryCnt reports the row count of that slot's first
     * entry.
     */
    public interface IColumnValueConverter<T, R> extends Serializable {

        R convert(int dimIndex, T dimMemberNumber, Object... controlParam);

        int getCategoryCnt(int index);
    }
    
    /**
     * Root of the metadata models, holding slots 0 to 2: id, number and name. Subclasses start
     * their own slots at this class's getArraySize.
     */
    public static class OlapServerBaseMetaInfo extends BaseMServiceJsonModel{

        private static final long serialVersionUID = -6364793384513876839L;

        @JSONField(serialize = false)
        protected Long id;

        @JSONField(serialize = false)
        protected String number;

        @JSONField(serialize = false)
        protected String name;

        public OlapServerBaseMetaInfo() {

        }

        public OlapServerBaseMetaInfo(Long id, String number, String name) {
            super();
            this.id = id;
            this.number = number;
            this.name = name;
        }

        @JSONField(serialize = false)
        protected int getArraySize() {
            return 3;
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            targetArray[0] = this.id;
            targetArray[1] = this.number;
            targetArray[2] = this.name;
            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
              this.id = getLong(v,0);
              this.number = getString(v,1);
              this.name = getString(v,2);

        }

        @JSONField(serialize = false)
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
        @JSONField(serialize = false)
        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
        @JSONField(serialize = false)
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * 合并方案信息
     */
    public static class OlapCslSchemeInfo extends OlapServerBaseMetaInfo{

        /**
         * Scheme model serialized as [id, number, name, longNumber], with longNumber at index 3,
         * right after the base slots.
         */
        @JSONField(serialize = false)
        protected String longNumber;
        public OlapCslSchemeInfo(Long id, String number, String name, String longNumber) {
            super(id, number, name);
            this.longNumber = longNumber;
        }
        public OlapCslSchemeInfo() {
        }


        @JSONField(serialize = false)
        protected int getArraySize() {
            return super.getArraySize() + 1;
        }

        @Override
        protected Object[] appendSerializedArray(Object[] targetArray) {
            super.appendSerializedArray(targetArray);

            int index = super.getArraySize();
            targetArray[index] = longNumber;
            return targetArray;
        }

        @Override
        protected void updateValueArray(Object[] v) {
            super.updateValueArray(v);

            int index = super.getArraySize();
            longNumber = getString(v,index);

        }
    }


}
