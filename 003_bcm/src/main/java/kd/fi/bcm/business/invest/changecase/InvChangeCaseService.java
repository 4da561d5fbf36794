/*
 * Runs the enable check for a batch of investment change cases within one model and scenario.
 * enableCheck loads the given cases together with enabled cases that may share their change type
 * and charge-against flag. It reads each case's dimension scopes, loading the referenced
 * dimensions from cache, and groups cases by change type and charge-against. Each group's cases to
 * enable and its enabled cases go to InvChangeCaseEntryService. The messages of all groups are
 * merged into one joiner, which is empty when nothing clashes.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class InvChangeCaseService {

    public static final String ENTITY_NAME = "bcm_invchangecaseentity";

    /**
     * Model and scenario that limit which enabled cases are loaded for comparison; set once by the
     * constructor.
     */
    private long modelId;

    private long scenarioId;

    // Entity属性
    /**
     * 模型
     */
    public static final String MODEL = "model";
    /**
     * 场景
     */
    public static final String SCENARIO = "scenario";
    /**
     * 变更类型
     */
    public static final String CHANGE_TYPE = "changetype";
    /**
     * 状态
     */
    public static final String STATUS = "status";
    /**
     * 编号
     */
    public static final String NUMBER = "number";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 是否自身计提减值
     */
    public static final String CHARGE_AGAINST = "chargeagainst";
    /**
     * 维度范围
     */
    public static final String DIM_SCOPE = "dimscope";
    /**
     * 维度范围-维度
     */
    public static final String DIMENSION = "dimension";
    /**
     * 维度范围-成员ID
     */
    public static final String MEMBER_ID = "memberid";
    /**
     * 维度范围-范围
     */
    public static final String SCOPE = "scope";

    public InvChangeCaseService(long modelId, long scenarioId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
    }

    /**
     * Only input cases whose status is false are checked. The result holds at most one line per
     * change type and charge-against group, since each entry check stops at its first problem.
     */
    public StringJoiner enableCheck(Collection<DynamicObject> cases) {
        // 1. 查询所有类型相同的投资方案，分为原有的可用方案与待校验方案。为了获取维度信息，存储所有的维度ID以供后续缓存预加载。
        DynamicObject[] allCase = querySameTypeAbleCases(cases);
        // 2. 维度信息缓存
        Map<Long, DynamicObject> dimId2Dy = new HashMap<>();
        // 3. 获取所有方案的维度范围
        Map<Long, Map<Long, List<DimScope>>> case2Scope = getCase2Scope(allCase, dimIds ->
                BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "bcm_dimension").forEach((dimId, dimDy) -> {
                    // Fills the dimension map shared by every entry check, which uses it to decide
                    // which dimensions get long numbers and where their members live.
                    DynamicObject previous = dimId2Dy.put((Long) dimId, dimDy);
                }));
        // 4. 将投资方案按照变动类型和自身计提减值分为类
        Collector<DynamicObject, ?, Map<String, Set<Long>>> groupingBy = Collectors.groupingBy(this::buildKey,
                Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet()));
        // 5. 原有的可用投资变动方案
        Map<String, Set<Long>> allAbleCase = Arrays.stream(allCase).filter(dy -> dy.getBoolean(STATUS)).collect(groupingBy);
        // 6. 要启用的投资变动方案
        Map<String, Set<Long>> checkDisableCase = cases.stream().filter(dy -> !dy.getBoolean(STATUS)).collect(groupingBy);
        StringJoiner msg = new StringJoiner("\r\n");
        checkDisableCase.forEach((key, checkCaseIds) -> {
            Set<Long> ableCaseIds = allAbleCase.getOrDefault(key, Collections.emptySet());
            // A case to enable that the database already shows as enabled is dropped from its
            // check set, so it is not compared with itself.
            checkCaseIds.removeAll(ableCaseIds);
            InvChangeCaseEntryService entryService = new InvChangeCaseEntryService();
            StringJoiner stringJoiner = entryService.enableCheck(checkCaseIds, ableCaseIds, case2Scope, dimId2Dy);
            msg.merge(stringJoiner);
        });
        return msg;
    }

    /**
     * 投资方案对应的维度范围
     *
     * @param allCase 所有要比较的投资方案
     * @param after   加载维度信息的函数，比如需要加载缓存
     */
    private Map<Long, Map<Long, List<DimScope>>> getCase2Scope(DynamicObject[] allCase, Consumer<Collection<Long>> after) {
        // Every loaded case gets a key, with an empty map if it has no scope rows; each scope row
        // becomes a DimScope with its range and member, added to its dimension's list in row
        // order.
        Map<Long, Map<Long, List<DimScope>>> case2Scope = new HashMap<>();
        List<Long> dimIds = new ArrayList<>();
        for (DynamicObject dynamicObject : allCase) {
            long id = dynamicObject.getLong("id");
            Map<Long, List<DimScope>> dim2members = case2Scope.computeIfAbsent(id, key -> new HashMap<>());
            DynamicObjectCollection scopes = dynamicObject.getDynamicObjectCollection(DIM_SCOPE);
            for (DynamicObject scope : scopes) {
                long dimension = scope.getLong(DIMENSION + ".id");
                dimIds.add(dimension);
                List<DimScope> memberList = dim2members.computeIfAbsent(dimension, key -> new ArrayList<>());
                long memberId = scope.getLong(MEMBER_ID);
                int scopeValue = scope.getInt(SCOPE);
                DimScope dimScope = new DimScope();
                dimScope.setScope(scopeValue);
                dimScope.setMemId(memberId);
                memberList.add(dimScope);
            }
        }
        // Called once after all rows are read, with every dimension id seen, repeats included, so
        // the dimensions are loaded in one call before enableCheck uses them.
        after.accept(dimIds);
        return case2Scope;
    }

    /**
     * 获取数据库中相同类型的方案 包括要保存的可用方案以及数据库中原有的可用方案。
     */
    private DynamicObject[] querySameTypeAbleCases(Collection<DynamicObject> cases) {
        // Matches the given ids, or enabled cases of this model and scenario whose change type and
        // charge-against value each appear among the inputs. Because the two lists are tested
        // separately, an enabled case whose pair of values matches no input can also load;
        // grouping by buildKey leaves it in a group that is never checked.
        Set<String> changeTypes = new HashSet<>(cases.size());
        Set<Long> caseId = new HashSet<>(cases.size());
        Set<Boolean> chargeAgainst = new HashSet<>(1);
        cases.forEach((dynamicObject) -> {
            caseId.add(dynamicObject.getLong("id"));
            changeTypes.add(dynamicObject.getString(CHANGE_TYPE));
            chargeAgainst.add(dynamicObject.getBoolean(CHARGE_AGAINST));
        });
        QFilter ableCaseFilter = new QFilter(MODEL, "=", modelId).and(SCENARIO, "=", scenarioId).and(CHANGE_TYPE,
                "in", changeTypes).and(CHARGE_AGAINST, "in", chargeAgainst).and(STATUS, "=", true);
        QFBuilder qfBuilder = new QFBuilder("id", "in", caseId).or(ableCaseFilter);
        String selectFields = "id," + STATUS + "," + CHANGE_TYPE + "," + CHARGE_AGAINST + "," + DIM_SCOPE + "," + DIM_SCOPE + "." + DIMENSION + ","
                + DIM_SCOPE + "." + MEMBER_ID + "," + DIM_SCOPE + "." + SCOPE;
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, qfBuilder.toArray());
    }

    /**
     * Group key joining change type and charge-against with '@'; only cases sharing a key are
     * compared with each other.
     */
    private String buildKey(DynamicObject caseDy) {
        return caseDy.getString(CHANGE_TYPE) + "@" + caseDy.getString(CHARGE_AGAINST);
    }
}
