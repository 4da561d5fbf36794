package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;

/**
 * Description 合单内单公共逻辑处理类
 */
public class MergeEntityService {

    /**
     * Stateless, so getInstance returns a fresh instance each time and no cache is held here.
     */
    private static final Log logger = LogFactory.getLog(MergeEntityService.class);


    private MergeEntityService() {
    }

    /**
     * 获取实例
     *
     * @return 本类实例
     */
    public static MergeEntityService getInstance() {
        return new MergeEntityService();
    }

    /**
     * 检查是否为引用场景
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @return 是否引用
     */
    public boolean isQuoteScene(Long modelId, Long scenarioId) {
        // Throws if the scenario node cannot be found. The flag counts as true only when the
        // property is exactly Boolean.TRUE, so null or any other value means false.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
        return Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
    }

    /**
     * 检查是否为单内模式的公司
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @param orgId 组织ID
     * @return 是否为单内模式
     */
    public boolean isVersionedOrg(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        // Versioning is stored per org number, not per id, so the id is turned into a number
        // before the lookup.
        Set<String> versionedOrgs = getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
        // Returning early on an empty set skips the member lookup, which would otherwise fail for
        // an unknown org id.
        if (versionedOrgs.isEmpty()) {
            return false;
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        return versionedOrgs.contains(orgNode.getNumber());
    }

    /**
     * 通过OrgId获取所有单内模式的公司编码
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @param orgIds 组织id集合
     * @return 单内模式的公司编码
     */
    public Set<String> getVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        // Org ids that map to the same number collapse into one entry because the numbers are
        // collected into a set.
        Collection<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
        return queryVersionedOrgs(modelId, scenarioId, yearId, periodId, orgNumbers);
    }

    /**
     * 获取所有单内模式的公司编码
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @return 单内模式的公司编码
     */
    public Set<String> getAllVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        return queryAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
    }

    /**
     * 获取所有单内模式的公司编码
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @return 单内模式的公司编码
     */
    private Set<String> queryAllVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId)
                .and("scenario", QCP.equals, scenarioId)
                .and("year", QCP.equals, yearId)
                .and("period", QCP.equals, periodId)
                .and("isversioned", QCP.equals, true);
        // Query-only read. Duplicate control rows for one org number collapse into a single entry
        // in the result set.
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_mergeentitycontrol", "orgnumber", qcf.toArray());
        return dyns.stream().map(d -> d.getString("orgnumber")).collect(Collectors.toSet());
    }

    /**
     * 获取指定公司中单内模式的公司编码
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @param orgNumbers 公司编码
     * @return 单内模式的公司编码
     */
    private Set<String> queryVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId)
                .and("scenario", QCP.equals, scenarioId)
                .and("year", QCP.equals, yearId)
                .and("period", QCP.equals, periodId)
                .and("orgnumber", QCP.in, orgNumbers)
                .and("isversioned", QCP.equals, true);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_mergeentitycontrol", "orgnumber", qcf.toArray());
        return dyns.stream().map(d -> d.getString("orgnumber")).collect(Collectors.toSet());
    }

    /**
     * 批量加载合并单元数据
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @param orgIds 组织ID
     * @return 合并单元控制表数据
     */
    public DynamicObject[] batchLoadMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        // An empty input returns an empty array without querying, so callers always get a non-null
        // array.
        if (orgIds.isEmpty()) {
            return new DynamicObject[0];
        }
        Collection<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId)
                .and("scenario", QCP.equals, scenarioId)
                .and("year", QCP.equals, yearId)
                .and("period", QCP.equals, periodId)
                .and("orgnumber", QCP.in, orgNumbers);
        // Uses load rather than query so the returned objects are editable entities that can be
        // saved back.
        return BusinessDataServiceHelper.load("bcm_mergeentitycontrol", "id,orgnumber,isversioned,modifytime", qcf.toArray());
    }

    /**
     * 批量初始化合并单元数据
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @param orgIds 组织ID
     */
    public void batchInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        Collection<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
        // 1.查询需要新增的合单数据
        List<DynamicObject> dataList = new ArrayList<>(orgIds.size());
        List<DynamicObject> dynList = batchQueryMcData(modelId, scenarioId, yearId, periodId, orgNumbers);
        // If duplicate rows exist for one org number, the first is kept so the map build does not
        // throw.
        Map<String, DynamicObject> mcMap = dynList.stream()
                .collect(Collectors.toMap(d -> d.getString("orgnumber"), Function.identity(), (d1, d2) -> d1));
        for (String orgNumber : orgNumbers) {
            DynamicObject dyn = mcMap.get(orgNumber);
            // Only org numbers with no control row are created, which makes repeated calls
            // idempotent for existing units.
            if (dyn == null) {
                dataList.add(buildMcObject(modelId, scenarioId, yearId, periodId, orgNumber));
            }
        }
        // 2.保存状态
        if (dataList.isEmpty()) {
            return;
        }
        try {
            // Save failures are logged and swallowed. Callers get no signal, so a missing row may
            // show up later in batchLoadMcData.
            SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            logger.error("Batch Init MergeStatus Error: ", ex);
        }
    }

    /**
     * 查询已存在的合并单元返回orgnumber
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @param orgNumbers 组织编码
     * @return 合并单元控制表数据
     */
    private List<DynamicObject> batchQueryMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
        if (orgNumbers.isEmpty()) {
            return new ArrayList<>();
        }
        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId)
                .and("scenario", QCP.equals, scenarioId)
                .and("year", QCP.equals, yearId)
                .and("period", QCP.equals, periodId)
                .and("orgnumber", QCP.in, orgNumbers);
        return QueryServiceHelper.query("bcm_mergeentitycontrol", "id,orgnumber,isversioned", qcf.toArray());
    }

    /**
     * 构建合并单元控制表对象
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @param orgNumber 组织编码
     * @return 合并单元控制表对象
     */
    private DynamicObject buildMcObject(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_mergeentitycontrol");
        obj.set("model", modelId);
        obj.set("scenario", scenarioId);
        obj.set("year", yearId);
        obj.set("period", periodId);
        obj.set("orgnumber", orgNumber);
        obj.set("creator", UserUtils.getUserId());
        obj.set("createtime", TimeServiceHelper.now());
        return obj;
    }

    /**
     * 封装合并单元建缓所需业务键
     *
     * @param modelId 核算体系ID
     * @param scenarioId 合并场景标识ID
     * @param yearId 合并年度ID
     * @param periodId 期间ID
     * @return 业务键
     */
    public String packKey(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // The cache key is built from all four ids in order. For example, 1,2,3,4 gives
        // "getAllVersionedOrgs-1_2_3_4". A null id appears as "null".
        return "getAllVersionedOrgs-" + modelId + '_' + scenarioId + '_' + yearId + '_' + periodId;
    }

    /**
     * 通过组织id获取组织编码
     *
     * @param modelId 核算体系ID
     * @param orgIds 组织id
     * @return 组织编码
     */
    public Collection<String> getOrgNumber4Id(Long modelId, Collection<Long> orgIds) {
        // Returns a set, so duplicate numbers collapse. An org id with no member node throws when
        // getNumber is called.
        Collection<String> orgNumbers = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            orgNumbers.add(orgNumber);
        }
        return orgNumbers;
    }
}
