/*
 * Loads multidimensional data from a source model for an integration scheme and turns it into a
 * row data set. The constructor records which source dimensions map one-to-one onto target
 * dimensions. It also decides, from the scheme's source product, whether the source is a budget
 * model or a control/report model. doLoadData maps the context's entity, currency, year and period
 * back to source members, then builds a filter map from these fixed values, source default values,
 * combined mapping groups and single-dimension mappings. The filter goes either to an in-process
 * service or to a remote HTTP API, chosen by the source model's user type and data source. Each
 * result row keeps its dimension columns by dimension number and its value under "amount".
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.EBApiResult;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * 准系统多维数据提供者
 */
public class ModelDataProvider extends AbstractDataProvider{
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(ModelDataProvider.class);
    /**
     * Turns the context's target members back into source member pairs; doLoadData must call
     * buildTar for a dimension before calling getSrc on it.
     */
    private SingleMapModel singleMapModel;
    /**
     * Dimension cache for the model in the context's model pair, used only to look up the ids of
     * the four fixed dimensions.
     */
    private DimensionMsgCache dim;
    /**
     * Wildcard member meaning every member of a dimension; queryOlap expands it to the dimension's
     * leaf members, and validateAndSetPair looks it up as a wildcard mapping.
     */
    private static final String ALL = "*";
    //维度和维度的映射关系
    private Map<String,String> mapkey;
    private static final String IGNORE = "IGNORE";

    /**
     * True for control or report source models, false for budget models; doLoadData uses it to
     * choose between buildModelResultSet and buildBGModelResultSet.
     */
    private  boolean isCslOrRptModel;
    /**
     * Both timeouts are in milliseconds: 30 seconds to connect and 10 minutes to read, used by the
     * two remote queries.
     */
    private static final int HTTP_CONN_TIMEOUT = 30*1000;
    private static final int HTTP_READ_TIMEOUT = 10*60*1000;
    /**
     * Keys of the map that queryOlap returns and getRowSet reads: the ordered dimension list and
     * the row list.
     */
    private static final String DIMENSION = "dimension";
    private static final String DATA = "data";

    /**
     * super sets _ctx before the fields below use it, and initModelType runs last, so an
     * unsupported source product makes construction itself throw.
     */
    public ModelDataProvider(IIntegrateContext ctx){
        super(ctx);
        dim = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        mapkey = new HashMap<>(16);
        // Only pairs of mapped type 1 are kept; if two such pairs share a source dimension number,
        // put keeps the one met last in iteration.
        ctx.getMappedRelation().getSingleMappedRelationPair().values().forEach(v -> {
            if (v.getMappedType() == 1) {
                mapkey.put(v.getSourceDimItem().getDimItem().getNumber(), v.getTargetDimItem().getDimItem().getNumber());
            }

        });
        this.isCslOrRptModel = initModelType();
    }


    /**
     *   描述：初始化源模型类型
     *
     *     预算模型（NGBGMODELProduct）返回false，
     *     管控、管报模型（NGCMMODELProduct、NGFRMODELProduct）返回true，
     *     其他类型不支持
     *
     * @return boolean
     */

    public final boolean initModelType() {
            // The product number comes from the "issrc" reference of the scheme; a value that
            // matches none of the three products, null included, reaches the exception.
            String productNum = getScrProductNum(_ctx.getSchema());
            if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(productNum)){
                return false;
            }else if(IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(productNum) ||
                    IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(productNum)){
                return true;
            }else{
                throw new KDBizException(ResManager.loadKDString("暂不支持的源体系类型。","ModelDataProvider_1","fi-bcm-business", new Object[0]));
            }
    }

    /**
     * Target mappings are built before getSrc is called, because getSrc resolves the context's
     * target members through them. The four resolved source numbers then become the fixed filter
     * values of whichever result-set builder isCslOrRptModel selects.
     */
    @Override
    protected IDataSet<IRow> doLoadData() {

        //------ 构建目标值映射 ------
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        //------


        Pair<Long, String> orgPair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2);
        Pair<Long, String> curPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);

        // 未配置映射但存在通配映射时以原始值作为查询条件
        orgPair = validateAndSetPair(DimTypesEnum.ENTITY, orgPair, _ctx.getOrg().p2);
        curPair = validateAndSetPair(DimTypesEnum.CURRENCY, curPair, _ctx.getCurrency().p2);
        fyPair = validateAndSetPair(DimTypesEnum.YEAR, fyPair, _ctx.getFy().p2);
        periodPair = validateAndSetPair(DimTypesEnum.PERIOD, periodPair, _ctx.getPeriod().p2);

        //------ 构造数据集 ------
        String org = orgPair.p2;
        String currency = curPair.p2;
        String fy = fyPair.p2;
        String period = periodPair.p2;

        return isCslOrRptModel ? buildModelResultSet(org, fy, period, currency) : buildBGModelResultSet(org, fy, period, currency);
    }

    /**
     * With an explicit mapping the pair is returned unchanged. Without one, a "*" mapping for the
     * dimension makes the target number itself the source value, with id 0: entity "E1" unmapped
     * but "*" mapped gives Pair(0, "E1"). With neither, it throws, naming the dimension and the
     * member.
     */
    private Pair<Long, String> validateAndSetPair(DimTypesEnum dim, Pair<Long, String> pair, String member) {
        if(pair == null) {
            pair = singleMapModel.getSrc(dim.getNumber(), ALL) != null ? Pair.onePair(0L,member): null;
            if(pair == null) {
               throw new KDBizException(String.format(ResManager.loadKDString("集成选择的%1$s[%2$s]没有维护在维度成员映射中。",
                        "StandardMultiDataProvider_5","fi-bcm-business", new Object[0]), dim.getName(), member));
            }
        }
        return pair;
    }

    /**
     * 获取方案的源体系产品编码
     *
     * @param scheme 方案
     * @return 源体系产品编码
     */
    private String getScrProductNum(Pair<Long, String> scheme) {
        // Loads the scheme record by id and returns the number of its source system reference,
        // which initModelType compares with the product enum.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(scheme.p1, "bcm_isscheme");
        return dyn.getDynamicObject("issrc").getString("number");
    }

    /**
     * 加载预算模型数据源
     */
    private IDataSet<IRow> buildBGModelResultSet(String org, String fy, String period, String currency) {
        // Budget path: fetches the raw result list, then flattens each result map into a row.
        List<Map<String, Object>> resList=getResList(org,fy,period,currency);
        StdMdDataSet rowSet=getRowSet4BG(resList);
        return rowSet;
    }

    /**
     * Builds the query parameters in a fixed order. Fixed values go in first. Default values then
     * replace any same-named key by put. Group and single mappings merge into existing sets.
     * transSet2List runs only after all merges, because getMargeParaValue casts values back to
     * Set. The source model record then decides whether the local service or the remote API is
     * called.
     */
    private List<Map<String, Object>> getResList(String org, String fy, String period, String currency) {
        Set<String> hasSet = getFixDim();
        Map<String,Object> paraMap=new HashMap<>();
        setBGSrcPrePara(paraMap,org,fy,period,currency);
        setSrcDefaultPara(paraMap);
        setGroupPara(paraMap,hasSet);
        setOtherPara(paraMap,hasSet);
        // When no mapping filled the Account key, the plain string "Account" is sent;
        // transSet2List leaves non-Set values as they are.
        if(paraMap.get("Account")==null){
            paraMap.put("Account","Account");
        }
        transSet2List(paraMap);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getSchema().p1, "bcm_isscheme");
        long issrcmodelId = scheme.getDynamicObject("issrcmodel").getLong("id");
        DynamicObject ngmodel = BusinessDataServiceHelper.loadSingle(issrcmodelId, "bcm_isngmodel");
        String userType = ngmodel.getString("userType");
        String dataSource = ngmodel.getString("datasource");
        //数据查询[判断是否本源，并分别进行查询]
        List<Map<String, Object>> res=null;
        // Local source only when userType is "1" and the model's data source equals the current
        // account id; every other case goes through the remote API with the model's stored
        // credentials.
        if("1".equals(userType) && RequestContext.get().getAccountId().equals(dataSource)){
            //本源，调用预算模块的api接口
            res=getResBySameUserSameSource(paraMap,_ctx);
        }else{
            //非本源，调用远程接口
            res=getOtherSourceBGCMOlapData(ngmodel,paraMap,_ctx);
        }
        // An empty result is only logged, not thrown, so the load continues with no rows.
        if(res==null||res.size()==0){
            log.error("doCustomService is error"+JSON.toJSONString(paraMap));
        }
        return res;
    }

    /**
     * 本源调用预算模块的查询服务
     */
    public static List<Map<String, Object>> getResBySameUserSameSource(Map<String, Object> dataMap, IIntegrateContext _ctx) {
        // Calls queryOlapSpecificSymbol of TPBudgetMemberOlapApiService in the "epm"/"eb" service
        // with the parameter map. The returned object is turned into JSON and parsed again to read
        // it as an EBApiResult. An unsuccessful result throws KDBizException with the service
        // message; null data gives an empty list.
        Long startTime = System.currentTimeMillis();
        Object apiResObj = DispatchServiceHelper.invokeBizService("epm","eb",
                "TPBudgetMemberOlapApiService", "queryOlapSpecificSymbol", new Object[]{dataMap});
        IntegrationUtil.addTimeUse(_ctx, startTime,"TPBudgetMemberOlapApiService:queryOlapSpecificSymbol");
        String apiResStr= JSONObject.toJSONString(apiResObj);
        EBApiResult apiRes=JSONObject.parseObject(apiResStr,EBApiResult.class);
        if (!apiRes.getSuccess()) {
            throw new KDBizException(apiRes.getMessage());
        }
        if(apiRes.getData()==null){
            log.error("TPBudgetMemberOlapApiService:queryOlapSpecificSymbol:"+apiRes.getMessage());
            return new ArrayList<>();
        }
        // The data is turned to text and parsed as a list of maps, one map per result row, which
        // getRowSet4BG reads.
        List<Map<String,Object>> responseList= JSONObject.parseObject(apiRes.getData().toString(), List.class);
        if(responseList.size()==0) {
            log.error("TPBudgetMemberOlapApiService:queryOlapSpecificSymbol:"+apiRes.getMessage());
        }
        return responseList;
    }


    /**
     * Decodes the stored password with KAESEncrypter and gets a login token for the model's URL,
     * data source and phone number. It then posts the parameter map as JSON to the budget OLAP
     * endpoint, with the token in the accessToken header. Null or empty data returns an empty
     * list.
     */
    public static List<Map<String, Object>> getOtherSourceBGCMOlapData(DynamicObject ngModel, Map<String, Object> dataMap, IIntegrateContext _ctx) {

        String phoneNumber =ngModel.getString("phonenumber");
        String userUrl=ngModel.getString("userurl");
        String dataSource=ngModel.getString("datasource");
        String passWord=ngModel.getString("password");
        KAESEncrypter ken=new KAESEncrypter();
        String pw=ken.decode(passWord);
        String response=null;
        String fullUrl;
        try {
            String loginToken= DimMappingHelper.getLoginTokenWithPass(userUrl,dataSource,phoneNumber,pw);
            Map<String,String> requestHeader=new HashMap<>(2);
            requestHeader.put("accessToken",loginToken);

            fullUrl= userUrl+"/kapi/app/eb/BudgetMemberOlapNewApi";
            String paramStr = JSON.toJSONString(dataMap);
            log.info("ModelDataProvider queryOlap fullUrl:"+fullUrl+", begin:");
            Long startTime = System.currentTimeMillis();
            response = HttpClientUtils.postjson(fullUrl,requestHeader, paramStr,HTTP_CONN_TIMEOUT,HTTP_READ_TIMEOUT);
            IntegrationUtil.addTimeUse(_ctx, startTime,fullUrl+" queryOlap");
            ApiResult res = JSONUtils.cast(response,ApiResult.class,true);
            if(!res.getSuccess()){
                log.error("ModelDataProvider queryOlap error:"+response);
                throw new KDBizException(res.getMessage());
            }
            log.info("ModelDataProvider olap fullUrl:"+fullUrl+", response:"+response);
            List<Map<String,Object>> responseList = (ArrayList)res.getData();
            if(responseList==null||responseList.size()==0){
                log.error("TPBudgetMemberOlapApiService:queryOlapSpecificSymbol api:"+res.getMessage());
                return new ArrayList<>();
            }
            return responseList;
        }catch(Exception e){
            log.error("ModelDataProvider queryOlap error:"+response);
            throw new KDException(e, BosErrorCode.systemError, ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }


    /**
     * Replaces each Set value with an ArrayList of the same elements while iterating. Putting to
     * an existing key does not change the HashMap's structure, so the iteration is not broken;
     * Boolean and String values are left alone.
     */
    private void transSet2List(Map<String, Object> paraMap) {
        String key = null;
        Object value = null;
        List<String> list = null;
        for (Map.Entry<String, Object> map : paraMap.entrySet()) {
            key = map.getKey();
            value = map.getValue();
            if(value instanceof Set){
                list= new ArrayList<>(((Set<String>) value).size());
                for(String innerStr:(Set<String>) value){
                    list.add(innerStr);
                }
                paraMap.put(key,list);
            }
        }
    }

    /**
     * Walks every row of every combined mapping group and adds each source key's members to the
     * parameter map. A key whose target dimension, looked up through mapkey, is a fixed dimension
     * is skipped; a key missing from mapkey gives null and is kept. Scope 1 adds the item's
     * number, scope 4 adds the numbers of its scope items, scopes 2 and 3 add "*", and other
     * scopes add nothing. Example: two rows mapping Account "1001" and "1002" with scope 1 give
     * Account = {"1001","1002"}.
     */
    private void setGroupPara(Map<String,Object> paraMap,Set<String> hasSet) {
        List<MappedGroup> combineMappedGroup = _ctx.getCombineMappedGroup();
        Iterator<MappedRow> iterator=null;
        String number=null;
        int scope=0;
        String key=null;
        MappedSourceItem value=null;
        Set<String> paraValue = null;
        for (MappedGroup mappedGroup : combineMappedGroup) {
            iterator = mappedGroup.iterator();
            while(iterator.hasNext()){
                MappedRow next = iterator.next();
                Map<String, MappedSourceItem> sourceMapped = next.getSrcMapped();
                for(Map.Entry<String,MappedSourceItem> map:sourceMapped.entrySet()){
                    key=map.getKey();
                    if(hasSet.contains(mapkey.get(key))){
                        continue;
                    }
                    value=map.getValue();
                    number=value.getNumber();
                    scope=value.getScope();
                    if(scope==1){
                        if(ALL.equals(number)){
                            paraValue=new HashSet<>();
                            paraValue.add(ALL);
                            getMargeParaValue(paraMap, paraValue, key);
                            continue;
                        }
                        paraValue=new HashSet<>();
                        paraValue.add(number);
                        getMargeParaValue(paraMap, paraValue, key);
                    }else if(scope==4){
                        paraValue=getNgDimMemberBySourceItems(value.getScopeSourceItems());
                        getMargeParaValue(paraMap, paraValue, key);
                    }else if(scope==2|| scope ==3){
                        paraValue=new HashSet<>();
                        paraValue.add(ALL);
                        getMargeParaValue(paraMap, paraValue, key);

                    }
                }
            }

        }


    }

    /**
     * 获取集合中各源项的成员编码
     *
     * @param sortedSet 集合
     * @return ng dim member by source items
     */
    private Set<String>  getNgDimMemberBySourceItems(SortedSet<MappedSourceItem> sortedSet) {
        // Collects each item's member number; repeated numbers collapse into one entry of the set.
        Set<String> paraValue = new HashSet<>(16);
        for(MappedSourceItem mappedSourceItem:sortedSet){
            paraValue.add(mappedSourceItem.getNumber());
        }
        return paraValue;
    }

    /**
     * Merges into the existing set in place, or stores the new set if the key is absent. The
     * existing value is cast to Set, so it must be called before transSet2List and never on a key
     * that holds a String.
     */
    private void getMargeParaValue(Map<String, Object> paraMap, Set<String> paraValue, String key) {
        Set<String> preParaValue = (Set<String>)paraMap.get(key);
        if(preParaValue==null){
            paraMap.put(key, paraValue);
        }else{
            preParaValue.addAll(paraValue);
            paraMap.put(key, preParaValue);
        }
    }


    /**
     * Local source: model is the shownumber of the epm model behind the "modelsource" dataset, and
     * dataSetNumber is that dataset's number. Remote source: both come from the source model's own
     * "modelsourcenum" and "number" fields. The power, SpecificSymbol and checkMember flags are
     * always true. Entity, BudgetPeriod and Currency each hold a one-element set.
     */
    private void setBGSrcPrePara(Map<String, Object> paraMap,String org, String fy, String period, String currency) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getSchema().p1, "bcm_isscheme");
        long issrcmodelId = scheme.getDynamicObject("issrcmodel").getLong("id");
        DynamicObject ngmodel = BusinessDataServiceHelper.loadSingle(issrcmodelId, "bcm_isngmodel");
        String userType = ngmodel.getString("userType");
        String dataSource = ngmodel.getString("datasource");
        if("1".equals(userType) && RequestContext.get().getAccountId().equals(dataSource)){
            //本源
            long modelsourceId= ngmodel.getDynamicObject("modelsource").getLong("id");
            DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(modelsourceId, "eb_dataset");
            String dataSetNumber = dataSet.getString("number");
            long epmModelId = dataSet.getDynamicObject("model").getLong("id");
            DynamicObject epmModel = BusinessDataServiceHelper.loadSingle(epmModelId, "epm_model");
            paraMap.put("model", epmModel.getString("shownumber"));
            paraMap.put("dataSetNumber", dataSetNumber);
        }else{
            //非本源
            paraMap.put("model", ngmodel.getString("modelsourcenum"));
            paraMap.put("dataSetNumber", ngmodel.getString("number"));
        }
        paraMap.put("power", true);
        paraMap.put("SpecificSymbol", true);
        paraMap.put("checkMember", true);
        Set<String> orgSet = new HashSet<>();
        orgSet.add(org);
        paraMap.put("Entity", orgSet);
        // Year and period are combined into one BudgetPeriod member, because this path has no
        // separate year or period key.
        String budgetPeriod = getBudgetPeriod(fy,period);
        Set<String> budgetPeriodSet = new HashSet<>();
        budgetPeriodSet.add(budgetPeriod);
        paraMap.put("BudgetPeriod", budgetPeriodSet);
        paraMap.put("Currency", new HashSet<>(Arrays.asList(currency)));

    }


    /**
     * 根据单维映射设置非固定维度的查询参数
     *
     * @param paraMap 查询参数
     * @param hasSet 固定维度
     */
    private void setOtherPara(Map<String,Object> paraMap,Set<String> hasSet) {
        // Reads single-dimension mappings of type 1 whose target is not a fixed dimension and
        // whose mapping id has items in the "singleMap" custom parameter. EQUALS adds the item's
        // member, LIKE and RANGE add "*" so the whole dimension is queried, and INCLUDE adds each
        // listed member. Each relation's set is merged under its source dimension number. If no
        // item matches a scope, an empty set is merged.
        Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> singleMappedRelationPair = _ctx.getMappedRelation().getSingleMappedRelationPair();
        Map<Long, List<DynamicObject>> singleMap = (Map) _ctx.getCustomParam("singleMap");
        List<DynamicObject> singleDimRelaItemList=null;
        String targetNumber=null,srcNumber=null,srcMembNumber=null,scope=null;
        long dimMappedId;
        Set<String> paraValueSet = null;
        for (DimMappedRelation.SingleDimRelationPair singleDimRela : singleMappedRelationPair.values()) {
            if (singleDimRela.getMappedType() != 1) {
                continue;
            }
            targetNumber=singleDimRela.getTargetDimItem().getDimItem().getNumber();
            if(hasSet.contains(targetNumber)){
                continue;
            }
            dimMappedId=singleDimRela.getDimMappedId();
            if(!singleMap.containsKey(dimMappedId)){
                continue;
            }
            singleDimRelaItemList = singleMap.get(dimMappedId);
            paraValueSet = new HashSet<>();
            for(DynamicObject dynamicObject:singleDimRelaItemList){
                srcMembNumber = dynamicObject.getString("srcmembnumber");
                scope = dynamicObject.getString("scope");
                if (MapScopeEnum.EQUALS.getIndex().equals(scope)) {
                    if(ALL.equals(srcMembNumber)){
                        paraValueSet.add(ALL);
                    }else{
                        paraValueSet.add(srcMembNumber);
                    }
                }else if (MapScopeEnum.LIKE.getIndex().equals(scope)) {
                    paraValueSet.add(ALL);
                }else if (MapScopeEnum.RANGE.getIndex().equals(scope)) {
                    paraValueSet.add(ALL);
                }else if (MapScopeEnum.INCLUDE.getIndex().equals(scope)) {
                    setParaValueSetByIn(paraValueSet,dynamicObject);
                }
            }
            srcNumber=singleDimRela.getSourceDimItem().getDimItem().getNumber();
            getMargeParaValue(paraMap,paraValueSet,srcNumber);
        }

    }

    /**
     * Adds the "srcmemnumber" of each row in the item's "issinglemapentry" collection.
     */
    private void setParaValueSetByIn(Set<String> paraValueSet,DynamicObject dynamicObject) {
        DynamicObjectCollection issinglemapentry = dynamicObject.getDynamicObjectCollection("issinglemapentry");
        for (DynamicObject singleItem:issinglemapentry){
            paraValueSet.add(singleItem.getString("srcmemnumber"));
        }
    }

    /**
     * Adds the numbers of all tree nodes of the dimension in the given model, or only the leaf
     * nodes when onlyLeaf is true; queryOlap uses it to expand "*".
     */
    private static void getParaValueSetByNum(Set<String> paraValueSet,String modelNumber,String dimNumber,boolean onlyLeaf) {
        Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(dimNumber, modelNumber);
        for(IDNumberTreeNode treeNode: allNodeByDimNum){
            if(onlyLeaf){
                if(treeNode.isLeaf()){
                    paraValueSet.add(treeNode.getNumber());
                }
            }else{
                paraValueSet.add(treeNode.getNumber());
            }
        }

    }

    /**
     * For each source default-value relation, stores the set of default member numbers under the
     * dimension number with put. A default therefore replaces a value already set for that key,
     * and later group and single mappings merge into this set.
     */
    private void setSrcDefaultPara(Map<String,Object> paraMap) {
        Map<Object, DimMappedRelation.DimAndDefValRela> sourceDefaultValsMap = _ctx.getSourceDefaultValsMap();
        String number=null;
        List<MappedDefaultVal> defVals = null;
        Set<String> paraValue = null;
        for (Map.Entry<Object, DimMappedRelation.DimAndDefValRela> map:sourceDefaultValsMap.entrySet()){
            number=map.getValue().getDimItem().getNumber();
            defVals = map.getValue().getDefVals();
            paraValue= new HashSet<>(defVals.size());
            for (MappedDefaultVal mappedDefaultVal:defVals) {
                paraValue.add(mappedDefaultVal.getNumber());
            }
            paraMap.put(number,paraValue);
        }

    }

    /**
     * Expects the queryOlap layout: each data row holds one value per entry of the dimension list,
     * in the same order, and then the amount at index needDims.size(). Rows whose amount is null
     * or a String are dropped. Example: dims [Account, Scenario] and row ["1001","S1",100.0] give
     * a row with Account=1001, Scenario=S1 and amount=100.0.
     */
    private StdMdDataSet getRowSet(Map<String, Object> olapResult) {
        StdMdDataSet rowSet = new StdMdDataSet();
        List<String> needDims = (List<String>) olapResult.get(DIMENSION);
        List<List<Object>> olapData = (List<List<Object>>) olapResult.get(DATA);
        for (List<Object> list : olapData) {
            Object v = list.get(needDims.size());
            if(v != null && !(v instanceof String) ) {
                StdMdRow mdRow = new StdMdRow();
                for(int i = 0; i < needDims.size();  i++) {
                    mdRow.put(needDims.get(i), list.get(i));
                }
                mdRow.put("amount", v);
                rowSet.addRow(mdRow);
            }
        }
        return rowSet;
    }

    /**
     * 从查询结果获取行集 ，本源调用的接口没有维度列集，维度从查询结果的各列获取
     */
    private StdMdDataSet getRowSet4BG(List<Map<String, Object>> resList) {
        // Each result map is one row. "amount" is copied as is, and every other entry is a map
        // from which "number" is taken, or "numuber" when "number" is null. Rows whose amount is
        // null or a String are skipped.
        StdMdDataSet rowSet = new StdMdDataSet();
        for (Map<String, Object> map : resList) {
            if(map.get("amount") != null && !(map.get("amount") instanceof String) ) {
                StdMdRow mdRow = new StdMdRow();
                for (Map.Entry<String,Object> entry : map.entrySet()) {
                    if(entry.getKey().equals("amount")){
                        mdRow.put(entry.getKey(),entry.getValue());
                    }else{
                        mdRow.put(entry.getKey(),((Map)entry.getValue()).get("number")==null ?((Map)entry.getValue()).get("numuber")
                                :((Map)entry.getValue()).get("number"));
                    }
                }
                rowSet.addRow(mdRow);
            }
        }
        return rowSet;
    }

    /**
     * Joins the year text before its first dot with the period text after its first dot, or the
     * whole period when it has no dot. Example: "Y1" and "P.M3" give "Y1.M3", and "Y1" with "M3"
     * gives "Y1.M3". Null year or period gives null.
     */
    private String getBudgetPeriod(String fy, String period) {
        if(fy == null || period == null) {
            return null;
        }
        String[] split = period.split("\\.");
        return fy.split("\\.")[0] + "." + (split.length > 1 ? split[1]: period);
    }

    /**
     * Control/report path: builds the filter in the same order as getResList, but under
     * PresetConstant keys and without turning sets into lists. The scenario filter is then fixed
     * and empty values are removed. The query runs through queryOlap on the source model when it
     * is the local source, or through the remote API otherwise. Both return the dimension/data map
     * that getRowSet reads.
     */
    private IDataSet<IRow> buildModelResultSet(String org, String fy, String period, String currency) {
        Set<String> hasSet = getFixDim();
        Map<String,Object> filter = new HashMap<>();
        setSrcPrePara(filter,org,fy,period,currency);
        setSrcDefaultPara(filter);
        setGroupPara(filter,hasSet);
        setOtherPara(filter,hasSet);

        // 未设置科目时默认取Account
        if(filter.get("Account") == null) {
            filter.put("Account", "Account");
        }
        // The scenario filter is rebuilt from the scheme's mappings when it is missing or holds
        // more than one member; a single mapped scenario is kept as is.
        if(filter.get(DimTypesEnum.SCENARIO.getNumber()) == null || ((Set)filter.get(DimTypesEnum.SCENARIO.getNumber())).size() > 1) {
            setScenarioFilter(_ctx, filter);
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getSchema().p1, "bcm_isscheme");
        Long isSrcModelId = scheme.getDynamicObject("issrcmodel").getLong("id");
        DynamicObject ngModel = BusinessDataServiceHelper.loadSingle(
                isSrcModelId, "bcm_isngmodel");
        String dataSource = ngModel.getString("datasource");
        // Drops empty values, such as the empty sets setOtherPara can merge in or an empty
        // scenario set, so they do not become query filters.
        resetFilter(filter);
        log.info(String.format("Filter of ModelDataProvider is %s", JSON.toJSON(filter)));
        Map<String, Object> olapResult;
        String userType = ngModel.getString("userType");
        if("1".equals(userType) && RequestContext.get().getAccountId().equals(dataSource)){
            //本源
            Long srcModelId = ngModel.getDynamicObject("modelsource").getLong("id");
            // Loads only the number of the source bcm_model; that number names the model to query
            // and is used to read its member trees.
            DynamicObject srcModel =BusinessDataServiceHelper.loadSingle("bcm_model","number",new QFilter[]{new QFilter("id","=",srcModelId)});
            log.info(String.format("SrcModel of ModelDataProvider is %s", srcModelId + "  " + srcModel.getString("number")));
            List<String> allSrcDims = DimensionServiceHelper.getDimensionNumListByModel(srcModelId);
            // An empty isWithName returns plain member numbers without names; queryOlap removes
            // the fixed dimensions from allSrcDims in place.
            olapResult = queryOlap(srcModel.getString("number"), allSrcDims, filter,"");
        }else{
            // 非本源
            olapResult = getOtherSourceOlapData(ngModel, filter);
        }
        StdMdDataSet dataSet = getRowSet(olapResult);
        log.info(String.format("dataSet size of ModelDataProvider is %d", dataSet.getSize()));
        return dataSet;
    }

    /**
     * Reads the "scene" custom parameter as the target scenario and loads all single-map records
     * of this scheme whose target member number equals it. Their source member numbers replace the
     * scenario filter. When none match, the set is empty and resetFilter later removes it, leaving
     * scenario unfiltered.
     */
    private void setScenarioFilter(IIntegrateContext ctx, Map<String, Object> filter) {
        Pair<Long, String> scene = (Pair<Long, String>) ctx.getCustomParam("scene");
        Set<String> result = new HashSet<>();
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", "in", ctx.getSchema().p1);
        qfb.add("targmembnumber", "=", scene.p2);
        DynamicObject[] singMaps = BusinessDataServiceHelper.load("bcm_issinglemap", "srcmembnumber", qfb.toArray());
        Arrays.stream(singMaps).forEach(item -> result.add(item.getString("srcmembnumber")));
        filter.put(DimTypesEnum.SCENARIO.getNumber(), result);
    }

    /**
     * Posts the model's number, its name and the filter to the control/report OLAP endpoint with a
     * login token built like the budget call. It returns the "dataList" entry of the response
     * data, which getRowSet reads as a dimension/data map. An unsuccessful result or any other
     * failure is rethrown as a KDException system error.
     */
    private Map<String, Object> getOtherSourceOlapData(DynamicObject ngModel, Map<String, Object> filter) {
        String phoneNumber = ngModel.getString("phonenumber");
        String userUrl = ngModel.getString("userurl");
        String dataSource = ngModel.getString("datasource");
        String passWord = ngModel.getString("password");
        KAESEncrypter ken = new KAESEncrypter();
        String pw = ken.decode(passWord);
        Map<String,Object> params = new HashMap<>(4);
        params.put("modelShowNumber", ngModel.getString("number"));
        params.put("modelName", ngModel.getString("name"));
        params.put("filter", filter);
        String fullUrl;
        String response;
        try {
            String loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, pw);
            Map<String, String> requestHeader = new HashMap<>(2);
            requestHeader.put("accessToken", loginToken);
            fullUrl = userUrl + "/kapi/app/cm/olapData";
            String paramStr = JSON.toJSONString(params);
            log.info("ModelDataProvider queryOlap fullUrl:" + fullUrl + ", begin:");
            Long startTime = System.currentTimeMillis();
            response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
            IntegrationUtil.addTimeUse(_ctx, startTime, fullUrl + " queryOlap");
            ApiResult res = JSON.parseObject(response, ApiResult.class);
            if(!res.getSuccess()){
                throw new Exception(res.getMessage());
            }
            log.info("ModelDataProvider olap fullUrl:" + fullUrl + ", begin:");
            return (Map<String, Object>)((Map<String, Object>)res.getData()).get("dataList");
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError, ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    private void resetFilter(Map<String, Object> filter) {
        // 移除空值的维度
        filter.entrySet().removeIf(entry -> ObjectUtils.isEmpty(entry.getValue()));
    }

    /**
     * The entity, year, period and currency dimensions get their values from the pre-parameters,
     * so setGroupPara and setOtherPara skip mappings whose target is one of them.
     */
    private Set<String> getFixDim() {
        Set<String> fixDims = new HashSet<>();
        fixDims.add(DimEntityNumEnum.ENTITY.getNumber());
        fixDims.add(DimEntityNumEnum.YEAR.getNumber());
        fixDims.add(DimEntityNumEnum.PERIOD.getNumber());
        fixDims.add(DimEntityNumEnum.CURRENCY.getNumber());
        return fixDims;
    }

    /**
     * Each fixed dimension gets a one-element set, built as an anonymous HashSet subclass; it is
     * still a Set, so later merges into these keys work.
     */
    private void setSrcPrePara(Map<String, Object> paraMap, String org, String fy, String period, String currency) {
            paraMap.put(PresetConstant.ENTITY_DIM, new HashSet<String>() {
                {
                    add(org);
                }
            });
            paraMap.put(PresetConstant.FY_DIM, new HashSet<String>() {
                {
                    add(fy);
                }
            });
            paraMap.put(PresetConstant.PERIOD_DIM, new HashSet<String>() {
                {
                    add(period);
                }
            });
            paraMap.put(PresetConstant.CURRENCY_DIM, new HashSet<String>() {
                {
                    add(currency);
                }
            });
    }

    /**
     * The four fixed dimensions; queryOlap removes them from the selected columns unless the
     * filter carries the needAllDims marker.
     */
    public static final List<String> notNeedReturnDims = Arrays.asList(
            PresetConstant.ENTITY_DIM,
            PresetConstant.FY_DIM,
            PresetConstant.PERIOD_DIM,
            PresetConstant.CURRENCY_DIM);
    /**
     * 查询olap
     *
     * @param filter 过滤器 map<dimNum,dimValue>,needAllDims 为需要返回组织、年度、期间、币别维度
     */
    public static Map<String, Object> queryOlap(String modelNum, List<String> allDims, Map<String, Object> filter, String isWithName) {
        // Selects the money measure plus one column per dimension left in allDims.
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

        // The "needAllDims" marker is removed from the filter so it is not taken as a dimension.
        // Without it, the fixed dimensions are removed from the caller's allDims list itself.
        Object needAllDims = filter.get("needAllDims");
        if (needAllDims != null && "needAllDims".equals(needAllDims)){
            filter.remove("needAllDims");
        }else {
            allDims.removeAll(notNeedReturnDims);
        }
        sql.addSelectField(allDims.toArray(new String[]{}));

        // A String value becomes a one-element set and a Collection is copied. If either holds
        // "*", all leaf members of dimension k are added first, and "*" itself is then removed.
        // Example: {"1001","*"} gives every leaf plus "1001". An empty set, such as one coming
        // from a Boolean value, adds no filter, so the whole dimension is read.
        filter.forEach((k, v) -> {
            Set<String> set = new HashSet<>();
            if(v instanceof String) {
                if ("*".equals(v)) {
                    getParaValueSetByNum(set, modelNum, k, true);
                }
                set.add((String)v);
            } else if(v instanceof Collection) {
                if (((Collection)v).contains("*")) {
                    getParaValueSetByNum(set, modelNum, k, true);
                }
                set.addAll((Collection)v);
            }

            set.remove("*");
            if (set.size() > 0) {
                sql.addFilter(k, set.toArray(new String[]{}));
            }
        });

        // dim2MembMap gathers members from every row read so far, and with isWithName "1" the
        // member-name map is rebuilt from all of them on each row.
        MDResultSet resultSet = OlapServiceHelper.queryData(sql);
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        List<List<Object>> rowList = new ArrayList<>(resultSet.getFetchSize());
        //成员名称映射  key = dim,memNum value=memName
        MultiKeyMap map = new MultiKeyMap();

        while (resultSet.next()) {
            // Row layout: one value per selected dimension in allDims order, "number;name" when
            // names are requested, then the original money value last, which is where getRowSet
            // looks for the amount.
            List<Object> row = new ArrayList<>(allDims.size() + 4);
            if (Objects.equals("1", isWithName)) {
                for (String d : allDims) {
                    dim2MembMap.put(d, resultSet.getString(d));
                }
                map = DatasetServiceHelper.getmenberNameMap(dim2MembMap, modelNum);
                for (String d : allDims) {
                    row.add(resultSet.getString(d) + ";" + map.get(d, resultSet.getString(d)));
                }
            } else {
                for (String d : allDims) {
                    row.add(resultSet.getString(d));
                }
            }
            row.add(resultSet.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            rowList.add(row);

        }
        // An empty result is only logged; the caller still gets the dimension list with an empty
        // row list.
        if(rowList.size() == 0){
            log.info("The source has no qualified data.");
        }

        // The dimension list returned is allDims after the fixed dimensions were removed, so its
        // order matches the row columns.
        Map<String, Object> olapResult = new HashMap<>(3);
        olapResult.put(DIMENSION, allDims);
        olapResult.put(DATA, rowList);
        return olapResult;
    }
}
