/*
 * Holds, for one model, scenario, year and period, the linkage configurations that apply to source
 * adjustment rows, keyed by change type member number. initAllLinkageConfig reads enabled
 * configurations whose effective year and period apply, and indexes their non-target entries by
 * change type number. getAllLinkageConfigCache keeps that index per thread.
 * initAdjustLinkageConfig must run first: it maps the change types found in the given rows to
 * configuration ids in aclinkIdMap and loads those configurations into curLinkageConfigMap.
 * getNeedLinkageConfig then resolves each row's change type number through getChangeTypeKey, which
 * uses the same member lookup, and returns the loaded configurations for it.
 */
package kd.fi.bcm.business.adjust.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 联动配置池子
 * kd.fi.bcm.business.adjust.link
 */
public class LinkageMappingPool {

    /**
     * 模型ID
     */
    private Long modelId;
    /**
     * 场景ID
     */
    private Long scenarioId;
    /**
     * 期间ID
     */
    private Long periodId;
    /**
     * 年ID
     */
    private Long yearId;

    /**
     * 变动类型编码:  联动配置ID set
     */
    private Map<String, Set<Long>> aclinkIdMap = new HashMap<>(16);

    /**
     * 联动配置ID:联动配置动态对象
     */
    private Map<Object, DynamicObject> curLinkageConfigMap = new HashMap<>(16);

    /**
     * Only stores the context. Both maps stay empty until initAdjustLinkageConfig runs, so
     * nonLinkageConfig reports true before then.
     */
    public LinkageMappingPool(Long modelId,Long scenarioId, Long yearId, Long periodId){
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    /**
     * 获取到调整数据中的变动类型编码
     */
    private Set<String> filterAccountAndChangetype(Collection<DynamicObject> adjustData){
        // Distinct change type ids are collected first so each member lookup runs once; e.g. rows
        // with change type ids 101, 101 and 205 cause two lookups.
        Set<Long> set = new HashSet<>(16);
        for (DynamicObject e : adjustData) {
            set.add(DynUtils.getBaseId(e, "changetype"));
        }
        // The numbers come from the same member tree lookup as getChangeTypeKey, so these keys
        // match the ones computed later for each row.
        return set.stream().map(e1 ->
                MemberReader.findMemberById(modelId,
                        "bcm_changetypemembertree",
                        e1).getNumber()).collect(Collectors.toSet());
    }

    private static Map<String,List<Long>> initAllLinkageConfig(Long modelId,Long scenarioId, Long yearId, Long periodId){
        Map<String,List<Long>>  res = new HashMap<>(16);
        // 查询启用状态下的 所有联动配置
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("status", "=", "1");
        // Besides model, scenario and status "1", the filter also requires entryentity.linkagetype
        // to equal the target index.
        qf.add("entryentity.linkagetype", "=", LinkageTypeEnum.TARGET.getIndex());
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", "id, entryentity.account, entryentity.changetype,entryentity.linkagetype,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope", qf.toArray());
        if(!dys.isEmpty()){
            //查询当前模型下的年维度级次ID
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            dys.forEach((linkConfigId,dy)->{
                DynamicObjectCollection effectives = dy.getDynamicObjectCollection("effective");
                // 年、期间对应的成员 生效
                if(ConvertDifferenceHandle.isApply(yearId, periodId, effectives,yearIdsList)){
                    //获取配置子表分录
                    DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
                    // Only entries whose linkagetype is not the target index are indexed, keyed by
                    // the entry's change type number. A configuration with two such entries on one
                    // change type adds its id twice to that list; initAdjustLinkageConfig copies
                    // the lists into sets, which drops the repeat.
                    entryentity.stream().filter(e -> !LinkageTypeEnum.TARGET.getIndex().equals(e.getString("linkagetype"))).forEach(e->{
                        List<Long> linkageConfigIds = res.computeIfAbsent(e.getString("changetype.number"), k -> new ArrayList<>(10));
                        linkageConfigIds.add((Long) linkConfigId);
                    });
                }
            });
        }
        // An empty map means no configuration qualified, and every change type lookup then finds
        // nothing.
        return res;
    }

    /**
     * 获取当前模型 和场景下 启用的 源头 和中间 联动配置集合
     */
    private static Map<String,List<Long>> getAllLinkageConfigCache(Long modelId, Long scenarioId, Long yearId, Long periodId){
        // Cached per thread under a key built from model, scenario, year and period, so calls
        // with other values get their own result.
        return ThreadCache.get("linkageMapping-config_" + modelId + "_" + scenarioId + "_" + yearId + "_" + periodId, ()->
                initAllLinkageConfig(modelId,scenarioId,yearId,periodId)
        );
    }

    /**
     * 初始化作用于调整数据的联动配置 (联动配置只对源头的调整数据生效且处理效率要高)
     * 传入的adjustData必须都是源头的数据
     * 根据所有启用的数据缓存的 变动类型键，比对 当前数据是否需要调用联动配置
     */
    public void initAdjustLinkageConfig(Collection<DynamicObject> adjustData){
        //处理变动类型, 缓存 map<Set> 变动类型 -》联动配置
        Set<String> keys = filterAccountAndChangetype(adjustData);
        //联动配置集合
        Set<Long> ids = new HashSet<>(16);
        // Each change type number from the rows is looked up in the thread-cached index; e.g.
        // index {"CT1":[7,7,9]} and keys {"CT1","CT2"} give aclinkIdMap {"CT1":{7,9}} and ids
        // {7,9}, while CT2 adds nothing.
        keys.stream().forEach(e->{
            List<Long> configs = getAllLinkageConfigCache(modelId, scenarioId , yearId, periodId).getOrDefault(e,Collections.emptyList());
            if(!configs.isEmpty()){
                //变动类型匹配对应的联动配置
                Set<Long> tempIds = aclinkIdMap.computeIfAbsent(e, k -> new HashSet<>(16));
                tempIds.addAll(configs);
                ids.addAll(configs);
            }
        });
        // When no ids were found, curLinkageConfigMap is left as it was. When ids were found, it
        // is replaced by the newly loaded configurations, while aclinkIdMap keeps the entries from
        // earlier calls.
        if(!ids.isEmpty()){
            //获取配置父表编码, 配置子表: 联动ID, 模板, 分组, 序列, 联动维度范围 账户, 审计, 变动, 合并，内关，自定义范围， 权重，运算符
            String selector = "number, entryentity.id, entryentity.template, entryentity.groupnum,"
                    + " entryentity.seq, entryentity.linkagetype, entryentity.weight, entryentity.operator,"
                    + " entryentity.account, entryentity.audittrial, entryentity.changetype, entryentity.mycompany, entryentity.intercompany, entryentity.userdefined1,"
                    + " entryentity.userdefined2, entryentity.userdefined3, entryentity.userdefined4, entryentity.userdefined5, entryentity.userdefined6,"
                    + "entryentity.mycompanyrange, entryentity.intercompanyrange, entryentity.userdefinedrange1,"
                    + " entryentity.userdefinedrange2, entryentity.userdefinedrange3, entryentity.userdefinedrange4, entryentity.userdefinedrange5, entryentity.userdefinedrange6";
            curLinkageConfigMap = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", selector, new QFBuilder("id", "in", ids).toArray());
        }
    }

    /**
     * 联动调整数据过程中，需要判断当前处理的这条源头数据需要调用哪些联动配置
     *
     * @param adjust  调整数据
     */
    public List<DynamicObject> getNeedLinkageConfig(DynamicObject adjust){
        // Needs initAdjustLinkageConfig first. A change type without an entry gives an empty list,
        // and ids whose configuration is not in curLinkageConfigMap are dropped by the null
        // filter. The order follows the HashSet, not configuration number or sequence.
        String acctAndChatKey = getChangeTypeKey(modelId, adjust);
        Set<Long> linkageConfigIds = aclinkIdMap.getOrDefault(acctAndChatKey,Collections.emptySet());
        return linkageConfigIds.stream().map(linkconfigId-> curLinkageConfigMap.get(linkconfigId)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 判断是否存在有效的配置
     */
    public boolean nonLinkageConfig(){
        // True before initAdjustLinkageConfig has run, or when none of its rows' change types
        // matched a configuration.
        return curLinkageConfigMap.isEmpty();
    }

    /**
     * 根据变动类型获取对应的key
     */
    public static String getChangeTypeKey(long model, DynamicObject dy){
        // Rows are keyed by the change type member number rather than its id, matching the
        // changetype.number keys built in initAllLinkageConfig.
        IDNumberTreeNode chatree = MemberReader.findMemberById(model, "bcm_changetypemembertree", DynUtils.getBaseId(dy,"changetype"));
        return chatree.getNumber();
    }

}
