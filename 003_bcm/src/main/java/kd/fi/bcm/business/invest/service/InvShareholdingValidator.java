/*
 * Validates one shareholding record at a time, held either as a DynamicObject or as a fastjson
 * JSONObject. Each check returns a localized error message, or null when its rule passes. Call
 * setEntity before running checks; field values are read through getKey, which also follows dotted
 * paths into nested JSON. The caches in the fields last across setEntity calls, so lookups are
 * shared between records, and uniqueCombo and validateDirectInvestee see everything checked
 * earlier by the same instance. prepareChildren yields an inner validator that tests whether a
 * unit lies below a chosen merge node.
 */
package kd.fi.bcm.business.invest.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class InvShareholdingValidator<T> {

    /**
     * Resource project passed to ResManager for most messages; the later static-stock checks load
     * their texts from "fi-bcm-business" instead.
     */
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";

    /**
     * Model used for every MemberReader lookup except in sceneHavePeriod, whose local modelId,
     * read from the record, shadows this field.
     */
    private long modelId;

    /**
     * Record under validation; getKey yields null for any type other than DynamicObject or
     * JSONObject, so every rule then sees missing values.
     */
    private T entity;
    /**
     * Descendant member numbers per selected org id, filled lazily by prepareChildren and shared
     * with the validators it returns.
     */
    private final Map<Long, Set<String>> org2children;

    /**
     * Keyed by modelId concatenated with the member number, e.g. model 12 and number "A01" give
     * "12A01".
     */
    private final Map<String, IDNumberTreeNode> treeNodeMap;
    /**
     * Every complete combination key seen so far, so a repeat is reported on any later record, not
     * only within one record.
     */
    private final Set<String> stockRadioKeys;
    /**
     * Base-data rows reloaded by id; computeIfAbsent stores nothing when the loader returns null,
     * so an id not found is queried again on every call.
     */
    private final Map<Object, DynamicObject> entityMapFromLoad;

    // <被投资单位编码+投资单位编码, 其他投资单位直接持股比例合计>
    private final Map<String, BigDecimal> cache = new HashMap<>(16);

    /**
     * All caches start empty and belong to this instance only.
     */
    public InvShareholdingValidator(long modelId) {
        this.modelId = modelId;
        this.org2children = new HashMap<>(16);
        this.treeNodeMap = new HashMap<>(16);
        this.stockRadioKeys = new HashSet<>(16);
        this.entityMapFromLoad = new HashMap<>(16);
    }

    /**
     * Returns this so a check can be chained right after setting the record, e.g.
     * setEntity(row).notNull(key, name).
     */
    public InvShareholdingValidator<T> setEntity(T entity) {
        this.entity = entity;
        return this;
    }

    /**
     * Computed once per selectedOrgId; later calls reuse the cached number set.
     */
    public InvShareholdingValidator<T>.ChildrenIncludeValidator prepareChildren(Long selectedOrgId) {
        return new ChildrenIncludeValidator(org2children.computeIfAbsent(selectedOrgId, k -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, selectedOrgId);
            // A shared member is swapped for the member it was copied from, so descendants are
            // collected from that member.
            if (node.isShare()) {
                Long copyFromId = node.getCopyfromId();
                node = MemberReader.findEntityMemberById(modelId, copyFromId);
            }
            return TreeStructureServiceHelper.getNumbers(node.getAllChildren(0));
        }));
    }

    /**
     * 1-不能为空
     *
     * @param key 字段key
     * @return 结果
     */
    public String notNull(String key, String propName) {
        // Only null fails; an empty string or a zero id passes.
        Object o = getKey(entity, key);
        if (Objects.isNull(o)) {
            String msg = ResManager.loadKDString("%1$s为空或已被删除，请重新录入。", "InvShareholdingValidator_0", FI_BCM_FORM_PLUGIN, new Object[0]);
            return String.format(msg, propName);
        }
        return null;
    }

    /**
     * 2-删除基础后的验证
     *
     * @param idKey          字段key
     * @param inputKey       已选中的值
     * @param loadKey        重新加载数据字段
     * @param loadFromDbName 重新加载数据的实体名称
     * @return 结果
     */
    public String nonEmptyAndUndeletedDependentSource(String loadFromDbName, String idKey, String inputKey, String loadKey, String propName) {
        Object id = getKey(entity, idKey);
        Object input = getKey(entity, inputKey);
        // 验证的规则是 存在id时以及不为新增数据时必须原关联id不为空/已删除，否则以输入的值为准检查
        if (Objects.nonNull(id) && (Long) id != 0L && Objects.isNull(input)) {
            // Loads the row by id from loadFromDbName, restricted to isdelete = "0", so a deleted
            // row is treated the same as a missing one.
            DynamicObject dynamicObject = entityMapFromLoad.computeIfAbsent(id, pk -> {
                QFilter pkQf = new QFilter("id", "=", pk);
                QFilter qf = new QFilter("isdelete", "=", "0");
                QFilter[] qfs = {pkQf, qf};
                Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(MetadataServiceHelper.getDataEntityType(loadFromDbName), qfs);
                return objectDynamicObjectMap.get(pk);
            });
            Object o = Optional.ofNullable(dynamicObject).map(dy -> dy.get(loadKey)).orElseGet(() -> null);
            // No live row, or no value under loadKey, yields the "dependent base data deleted"
            // message; otherwise the generic empty message follows, because the input itself is
            // still null.
            if (Objects.isNull(o)) {
                String msg = ResManager.loadKDString("%1$s依赖的基础资料已被删除,请重新选择。", "InvShareholdingValidator_2", FI_BCM_FORM_PLUGIN, new Object[0]);
                return String.format(msg, propName);
            }
            String msg = ResManager.loadKDString("%1$s为空或已被删除，请重新录入。", "InvShareholdingValidator_0", FI_BCM_FORM_PLUGIN, new Object[0]);
            return String.format(msg, propName);
        } else {
            // New records (null or zero id) are judged by the input value alone.
            if (Objects.isNull(input)) {
                String msg = ResManager.loadKDString("%1$s为空或已被删除，请重新录入。", "InvShareholdingValidator_0", FI_BCM_FORM_PLUGIN, new Object[0]);
                return String.format(msg, propName);
            }
        }
        return null;
    }

    /**
     * 3-基础资料不能为空
     *
     * @param key 字段key
     * @return 结果
     */
    public String baseDataNotNull(String key, String propName) {
        Object id = getKey(entity, key);
        // The value must be a Long; null, 0 and -1 all count as unset.
        if (Objects.isNull(id) || (Long) id == 0L || (Long) id == -1L) {
            String msg = ResManager.loadKDString("请核对%1$s是否正确。", "InvShareholdingValidator_3", FI_BCM_FORM_PLUGIN, new Object[0]);
            return String.format(msg, propName);
        }
        return null;
    }

    /**
     * 4-独立法人校验
     *
     * @param numberKey 字段的key
     * @return 校验结果
     */
    public String independentOrg(String numberKey, String propName) {
        // Optional.of throws if no record was set. The field must hold a member number String,
        // which is looked up in the entity tree of this model and cached. A missing number, node
        // or isindependentorg property defaults to true, so only an explicit false fails.
        boolean isDep = Optional.of(entity)
                .map(map -> getKey(map, numberKey))
                .map(String.class::cast)
                .map(number -> treeNodeMap.computeIfAbsent(this.modelId + number, k -> MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.modelId), number)))
                .map(node -> node.getProperty("isindependentorg"))
                .map(Boolean.class::cast).orElseGet(() -> true);
        if (!isDep) {
            String msg = ResManager.loadKDString("%1$s需为独立法人公司。", "InvShareholdingValidator_4", FI_BCM_FORM_PLUGIN, new Object[0]);
            return String.format(msg, propName);
        }
        return null;
    }

    /**
     * 5-查询条件唯一性检查
     *
     * @param relationType 持股关系类型
     * @param keys         字段key（不要包含持股关系类型字段）
     * @return 校验结果
     */
    public String uniqueCombo(String relationType, String... keys) {
        // Field values must be Strings; null values are skipped, which makes the list shorter than
        // keys.length + 1.
        LinkedList<String> list = new LinkedList<>();
        for (String key : keys) {
            Object obj = getKey(entity, key);
            if (Objects.nonNull(obj)) {
                list.add((String) obj);
            }
        }
        list.add(relationType);
        // Only complete combinations are registered, e.g. keys giving "A" and "B" with type "1"
        // record "A&B&1"; a second record producing the same key gets the message.
        if (list.size() == keys.length + 1) {
            if (!stockRadioKeys.add(String.join("&", list))) {
                String msg = ResManager.loadKDString("%1$s+%2$s+%3$s组合不唯一。", "InvShareholdingValidator_5", FI_BCM_FORM_PLUGIN, new Object[0]);
                // The list entries fill the message placeholders in order.
                return String.format(msg, list.toArray());
            }
        }
        return null;
    }

    /**
     * 5-查询条件唯一性检查
     *
     * @param relationTypeKey 持股关系类型key
     * @param keys            字段key（不要包含持股关系类型字段）
     * @return 校验结果
     */
    public String uniqueComboByKey(String relationTypeKey, String... keys) {
        // With no record or no relation type value, no check runs and nothing is registered in
        // stockRadioKeys.
        return Optional.ofNullable(this.entity)
                .map(e -> getKey(e, relationTypeKey))
                .map(String.class::cast)
                .map(relationType -> uniqueCombo(relationType, keys))
                .orElseGet(() -> null);
    }

    /**
     * 6-持股比例总和在0到100之间
     *
     * @param propNames 提示信息中的属性名称
     * @param keys      持股比例字段key
     * @return 校验结果
     */
    public String stockRadioSumLessThen100(String propNames, String... keys) {
        // Absent values add 0. A BigDecimal is cut to its whole part, so 60.7 and 40.6 add up as
        // 60 + 40 = 100 and pass.
        long sum = 0L;
        for (String key : keys) {
            sum += Optional.ofNullable(this.entity).map(e -> getKey(e, key))
                    .map(radio -> {
                        if (radio instanceof BigDecimal) {
                            return ((BigDecimal) radio).longValue();
                        } else {
                            return LongUtil.toLong(radio);
                        }
                    }).orElseGet(() -> 0L);
        }

        // Both bounds are inclusive: 0 and 100 pass, 101 fails.
        if (sum > 100 || sum < 0) {
            String msg = ResManager.loadKDString("%1$s持股比例数值超出范围【0,100】。", "InvShareholdingValidator_6", FI_BCM_FORM_PLUGIN, new Object[0]);
            return String.format(msg, propNames);
        }
        return null;
    }

    /**
     * 7-判断是否相等
     *
     * @param shareholderKey      投资方
     * @param investedCompanyKey 被投资方
     */
    public String notEquals(String shareholderKey, String investedCompanyKey) {
        Object shareholder = getKey(entity, shareholderKey);
        Object investedCompany = getKey(entity, investedCompanyKey);
        // Raw values are compared with equals; when the shareholder is null the check passes
        // whatever the other value is.
        if (Objects.nonNull(shareholder) && shareholder.equals(investedCompany)) {
            return ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvShareholdingValidator_7", FI_BCM_FORM_PLUGIN, new Object[0]);
        }
        return null;
    }

    /**
     * 8-值在0-100之间校验
     *
     * @param numberKey 数值key
     * @param propName  属性名称
     * @return 校验结果
     */
    public String ratioBetween0To100(String numberKey, String propName) {

        // A missing value or one that cannot be parsed (e.g. "abc") leaves the Optional empty and
        // defaults to false, so it fails; "55.5" parses and passes.
        boolean isBetween0To100 = Optional.of(entity)
                .map(map -> getKey(map, numberKey))
                .map(obj -> {
                    if (obj instanceof BigDecimal) {
                        return (BigDecimal) obj;
                    } else {
                        try {
                            return new BigDecimal(obj.toString());
                        } catch (Exception e) {
                            // 转数值类型错误
                            return null;
                        }
                    }
                })
                .map(ratio -> (ratio.compareTo(BigDecimal.ZERO) >= 0)
                        && (ratio.compareTo(new BigDecimal(100)) <= 0))
                .orElseGet(() -> false);
        if (!isBetween0To100) {
            String msg = ResManager.loadKDString("%1$s持股比例数值超出范围【0,100】。", "InvShareholdingValidator_6", FI_BCM_FORM_PLUGIN, new Object[0]);
            return String.format(msg, propName);
        }
        return null;
    }

    /**
     * 9-是否拥有编辑权限
     *
     * @param idKey   字段key
     * @param permMap permMap
     * @param propName 属性名称
     * @return 结果
     */
    public String entHaveReadwritePerm(String idKey, Map<String, Integer> permMap, String propName) {
        // The id is compared as its string form. "0", a missing field and ids absent from permMap
        // all pass; only a recorded permission other than READWRITE produces the message.
        return Optional.of(this.entity)
                .map(map -> getKey(map, idKey))
                .map(String::valueOf)
                .filter(id -> !"0".equals(id))
                .filter(id -> permMap.get(id) != null)
                .filter(id -> permMap.get(id).intValue() != PermEnum.READWRITE.getValue())
                .map(id -> {
                    String msg = ResManager.loadKDString("您无[%1$s]写权限。", "InvShareholdingValidator_8", FI_BCM_FORM_PLUGIN, new Object[0]);
                    return String.format(msg, propName);
                }).orElseGet(() -> null);
    }

    /**
     * 10-是否拥有查询权限
     *
     * @param idKey   字段key
     * @param permMap 权限map
     * @param propName 属性名称
     * @return 结果
     */
    public String entHavePerm(String idKey, Map<String, Integer> permMap, String propName) {
        // Fails only when the recorded permission equals NOPERM; any other value, or no entry,
        // passes.
        return Optional.of(this.entity)
                .map(map -> getKey(map, idKey))
                .map(String::valueOf)
                .filter(id -> !"0".equals(id))
                .filter(id -> permMap.get(id) != null)
                .filter(id -> permMap.get(id).intValue() == PermEnum.NOPERM.getValue())
                .map(id -> {
                    String msg = ResManager.loadKDString("您无[%1$s]读权限。", "InvShareholdingValidator_9", FI_BCM_FORM_PLUGIN, new Object[0]);
                    return String.format(msg, propName);
                }).orElseGet(() -> null);
    }


    /**
     * 获取entity的key的值
     *
     * @param entity entity
     * @param key    key
     * @return 数据
     */
    private Object getKey(T entity, String key) {
        // For a DynamicObject the key is passed through unchanged, dots included.
        if (entity instanceof DynamicObject) {
            return ((DynamicObject) entity).get(key);
        }

        if (entity instanceof JSONObject) {
            // Descends one path segment at a time and returns the first value that is not a
            // JSONObject, even before the path ends; e.g. "a.b.c" with a.b = 5 returns 5. A path
            // that ends on a JSONObject returns null.
            String[] split = key.split("\\.");
            JSONObject jsonObject = (JSONObject) entity;
            for (String s : split) {
                Object step = jsonObject.get(s);
                if (!(step instanceof JSONObject)) {
                    return step;
                }
                jsonObject = (JSONObject) step;
            }
        }
        return null;
    }

    /**
     * 独立法人校验
     *
     * @param shareholder 投资单位key
     * @return 校验结果
     */
    public String independentOrgIC(String shareholder, String propName) {
        // The field holds an id in the internal-company tree, which doFheckIndependent maps to an
        // entity member through its number.
        return doCheckIndependent(shareholder, propName, "bcm_icmembertree");
    }


    /**
     * 独立法人校验
     *
     * @param investedCompany 被投资单位key
     * @return 校验结果
     */
    public String independentOrgEnt(String investedCompany, String propName) {
        // The field holds an id in the entity tree, looked up directly.
        return doCheckIndependent(investedCompany, propName, "bcm_entitymembertree");
    }

    private String doCheckIndependent(String shareholder, String propName, String entityNumber) {

        // A missing or zero id, a node that cannot be found, or a missing property all default to
        // true, so only an explicit false for isindependentorg fails.
        boolean isIndependent = Optional.of(entity)
                .map(map -> getKey(map, shareholder))
                .map(LongUtil::toLong)
                .filter(id -> id != 0L)
                .map(id -> {
                    // Entity-tree ids are resolved directly; any other tree is translated by
                    // member number into the entity tree of this model.
                    if (entityNumber.equals("bcm_entitymembertree")) {
                        return MemberReader.findMemberById(this.modelId, entityNumber, id);
                    }
                    String number = MemberReader.findMemberById(this.modelId, entityNumber, id).getNumber();
                    return MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.modelId), number);
                })
                .filter(node -> node != IDNumberTreeNode.NotFoundTreeNode)
                .map(node -> node.getProperty("isindependentorg"))
                .map(Boolean.class::cast)
                .orElseGet(() -> true);
        if (!isIndependent) {
            String msg = ResManager.loadKDString("%1$s需为独立法人公司。", "InvShareholdingValidator_4", FI_BCM_FORM_PLUGIN, new Object[0]);
            return String.format(msg, propName);
        }
        return null;
    }


    /**
     * 不能相等
     *
     * @param investedCompany 被投资单位
     * @param shareholder     持股单位
     * @return 查询结果
     */
    public String notEqualsOrg(String investedCompany, String shareholder) {
        // The invested company is resolved in the entity tree and the shareholder in the
        // internal-company tree, so the two are compared by member number rather than by id.
        String investedCompanyNumber = Optional.of(entity)
                .map(map -> getKey(map, investedCompany))
                .map(LongUtil::toLong)
                .filter(id -> id != 0L)
                .map(id -> MemberReader.findMemberById(this.modelId, "bcm_entitymembertree", id))
                .map(IDNumberTreeNode::getNumber)
                .orElseGet(() -> null);

        String shareholderNumber = Optional.of(entity)
                .map(map -> getKey(map, shareholder))
                .map(LongUtil::toLong)
                .filter(id -> id != 0L)
                .map(id -> MemberReader.findMemberById(this.modelId, "bcm_icmembertree", id))
                .map(IDNumberTreeNode::getNumber)
                .orElseGet(() -> null);

        // The not-found placeholder number is excluded, so two unresolved members never count as
        // equal.
        if (Objects.nonNull(investedCompanyNumber) &&
                !investedCompanyNumber.equals(IDNumberTreeNode.NotFoundTreeNode.getNumber()) &&
                investedCompanyNumber.equals(shareholderNumber)) {
            return ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvShareholdingValidator_7", FI_BCM_FORM_PLUGIN, new Object[0]);
        }
        return null;
    }

    /**
     * Checks that the entered confirmscale plus the confirmed scales of all other direct
     * shareholders of the same investee stays at or below 100. The check runs only when both units
     * resolve to entity members.
     */
    public String validateDirectInvestee(DynamicObjectCollection directRelaDys,
                                         String shareholder, String investedCompany) {
        //投资单位
        Optional<String> shareholderOp = Optional.of(entity)
                .map(map -> getKey(map, shareholder))
                .map(LongUtil::toLong)
                .filter(id -> id != 0L)
                .map(id -> {
                    String number = MemberReader.findMemberById(this.modelId, "bcm_icmembertree", id).getNumber();
                    return MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.modelId), number);
                })
                .filter(node -> node != IDNumberTreeNode.NotFoundTreeNode)
                .map(IDNumberTreeNode::getNumber);
        //被投资单位
        Optional<String> investedCompanyOp = Optional.of(entity)
                .map(map -> getKey(map, investedCompany))
                .map(LongUtil::toLong)
                .filter(id -> id != 0L)
                .map(id -> MemberReader.findMemberById(this.modelId, "bcm_entitymembertree", id))
                .filter(node -> node != IDNumberTreeNode.NotFoundTreeNode)
                .map(IDNumberTreeNode::getNumber);

        if (shareholderOp.isPresent() && investedCompanyOp.isPresent()) {
            // A missing or unparseable confirmscale counts as zero.
            BigDecimal confirmScale = Optional.of(entity)
                    .map(map -> getKey(map, "confirmscale"))
                    .map(obj -> {
                        if (obj instanceof BigDecimal) {
                            return (BigDecimal) obj;
                        } else {
                            try {
                                return new BigDecimal(obj.toString());
                            } catch (Exception e) {
                                // 转数值类型错误
                                return null;
                            }
                        }
                    })
                    .orElseGet(() -> BigDecimal.ZERO);
            String investedCompanyNumber = investedCompanyOp.get();
            String shareholderNumber = shareholderOp.get();

            // The sum of other shareholders is computed once per investee and shareholder number
            // pair, then reused on later calls even when another collection is passed. Example:
            // rows S1 30 and S2 50 for investee X, with S3 entering 25, give 80 + 25 = 105, which
            // fails.
            BigDecimal cachedSum = this.cache.computeIfAbsent(investedCompanyNumber + shareholderNumber, key -> {
                BigDecimal cal = new BigDecimal("0");
                for (DynamicObject next : directRelaDys) {
                    // Rows of the current shareholder are left out, so its stored scale is not
                    // counted on top of the entered one.
                    if (investedCompanyNumber.equals(next.getString("investeecompany.number"))
                            && !shareholderOp.get().equals(next.getString("shareholder.number"))) {
                        cal = cal.add(next.getBigDecimal("confirmscale"));
                    }
                }
                return cal;
            });
            BigDecimal ratio = confirmScale.add(cachedSum);
            if (ratio.compareTo(new BigDecimal(100)) > 0) {
                // The doubled %% prints a single percent sign once String.format has run.
                String msg = ResManager.loadKDString("【直接持股】被投资单位%1$s的持股比例之和不能超过100%%。", "InvRelationSearchPlugin_24", FI_BCM_FORM_PLUGIN, new Object[0]);
                return String.format(msg, investedCompanyNumber);
            }
        }
        return null;
    }


    /**
     * 校验期间是否属于情景的期间范围
     *
     * @param model    页面上模型
     * @param scenario 页面上情景
     * @param period   页面上期间
     * @param msg      提示信息
     * @return 提示信息，校验通过时为null
     */
    public String sceneHavePeriod(String model, String scenario, String period, String msg) {
        // The three fields must hold Longs. If any is missing or zero the check is skipped and
        // returns null.
        Long modelId = (Long) getKey(entity, model);
        Long scenarioId = (Long) getKey(entity, scenario);
        Long periodId = (Long) getKey(entity, period);

        if (Objects.isNull(modelId) || modelId == 0 || Objects.isNull(scenarioId) || scenarioId == 0
                || Objects.isNull(periodId) || periodId == 0) {
            return null;
        }

        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
        String sceneNumber = sceneMember.getNumber();
        // Fetches the scenario's period ids by scenario number; a scenario without an entry yields
        // an empty list, so any period then fails.
        List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId,
                Collections.singletonList(sceneNumber)).getOrDefault(sceneNumber, Collections.emptyList());
        if (!periodIds.contains(periodId)) {
            // msg receives the period number first and then the scenario node itself, formatted
            // through its toString.
            return String.format(msg, MemberReader.findPeriodMemberById(modelId, periodId).getNumber(), sceneMember);
        }
        return null;
    }

    /**
     * 静态持股 关系类型 非自定义时 被投资单位不能为空
     *
     * @param relationTypeKey     关系类型
     * @param investedCompanyKey “被投资单位”字段，并提示"直接持股的被投资单位需在当前视图中存在，请核对被投资单位是否正确"
     * @return 提示信息
     */
    public String staticStockInvestedCompanyNotNull(String relationTypeKey, String investedCompanyKey) {
        Object id = getKey(entity, investedCompanyKey);
        // Applies only when the invested company id is null, 0 or -1. An unknown relation type
        // then passes, a direct relation gets its own message, and every other type gets the
        // merge-node message.
        if (Objects.isNull(id) || (Long) id == 0L || (Long) id == -1L) {
            Object relationType = getKey(entity, relationTypeKey);
            InvRelaTypeEnum relaTypeEnum = InvRelaTypeEnum.findEnumByType((String) relationType);
            if (Objects.isNull(relaTypeEnum)) {
                return null;
            }
            if (InvRelaTypeEnum.DirectRelaType == relaTypeEnum) {
                return ResManager.loadKDString("直接持股的被投资单位需在当前视图中存在，请核对被投资单位是否正确。", "InvShareholdingValidator_1", "fi-bcm-business", new Object[0]);
            }
            return ResManager.loadKDString("当前行合并节点下未找到录入的被投资单位，请核对被投资单位是否正确。", "InvShareholdingValidator_2", "fi-bcm-business", new Object[0]);
        }
        return null;
    }

    /**
     * 静态持股 关系类型大于5（自定义）时 确认持股比例=等效持股比例
     * 最小持股和同级持股时 确认持股比例=少数股东持股比例
     * 其他类型 确认持股比例+少数股东持股比例=100
     *
     * @param relationTypeKey     关系类型
     * @param equScaleKey         等效持股比例
     * @param confirmScaleKey     确认持股比例
     * @param minConfirmScaleKey  少数股东持股比例
     * @return 返回提示信息
     */
    public String staticStockRadioRelation(String relationTypeKey, String equScaleKey, String confirmScaleKey, String minConfirmScaleKey) {
        Object relationType = getKey(entity, relationTypeKey);
        // The relation type must be a String code; an unrecognized code, or an empty confirmscale,
        // skips the check entirely.
        InvRelaTypeEnum relaTypeEnum = InvRelaTypeEnum.findEnumByType((String) relationType);
        if (Objects.isNull(relaTypeEnum)) {
            return null;
        }
        Object confirmScale = getKey(entity, confirmScaleKey);
        if (Objects.isNull(confirmScale)) {
            return null;
        }
        // Codes above 5 require confirmscale to equal the equivalent scale using equals, which for
        // BigDecimal also compares scale, so 50.0 and 50.00 differ.
        if (LongUtil.toLong(relationType) > 5) {
            Object equScale = getKey(entity, equScaleKey);
            if (!confirmScale.equals(equScale)) {
                String msg = ResManager.loadKDString("自定义持股比例类型时，要求确认持股比例【%1$s】和等效持股比例【%2$s】一致。", "InvShareholdingValidator_3", "fi-bcm-business", new Object[0]);
                return String.format(msg, confirmScaleKey, equScaleKey);
            }
        } else if (InvRelaTypeEnum.MinRelaType == relaTypeEnum || InvRelaTypeEnum.SameLevelRelaType == relaTypeEnum) {
            Object minConfirmScale = getKey(entity, minConfirmScaleKey);
            if (!confirmScale.equals(minConfirmScale)) {
                String msg = ResManager.loadKDString("自定义持股比例类型时，要求确认持股比例【%1$s】和少数股东持股比例【%2$s】一致。", "InvShareholdingValidator_5", "fi-bcm-business", new Object[0]);
                return String.format(msg, confirmScaleKey, minConfirmScaleKey);
            }
            return null;
        }
        Object minConfirmScale = getKey(entity, minConfirmScaleKey);
        BigDecimal sum;
        // The remaining types need the two scales to sum to exactly 100 by compareTo, so 70 +
        // 30.00 passes. A null or non-numeric value becomes "null" or fails parsing, which leaves
        // sum null and reports the message.
        if (minConfirmScale instanceof BigDecimal && confirmScale instanceof BigDecimal) {
            sum = ((BigDecimal) minConfirmScale).add((BigDecimal) confirmScale);
        } else {
            try {
                sum = new BigDecimal(String.valueOf(minConfirmScale)).add(new BigDecimal(String.valueOf(confirmScale)));
            } catch (NumberFormatException e) {
                sum = null;
            }
        }
        if (sum == null || sum.compareTo(new BigDecimal(100)) != 0) {
            String msg = ResManager.loadKDString("非【%1$s或%2$s】类型，要求求确认持股比例【%3$s】和少数股东持股比例【%4$s】之和为100%%。", "InvShareholdingValidator_4", "fi-bcm-business", new Object[0]);
            return String.format(msg, InvRelaTypeEnum.MinRelaType.getDesc(),
                    InvRelaTypeEnum.SameLevelRelaType.getDesc(), confirmScaleKey, minConfirmScaleKey);
        }
        return null;
    }

    /**
     * Bound to the outer instance, so its checks read the outer entity that is current when each
     * check is called.
     */
    public class ChildrenIncludeValidator {

        /**
         * The cached set from org2children, held by reference and never copied.
         */
        private final Set<String> childrenNums;

        private ChildrenIncludeValidator(Set<String> childrenNums) {
            this.childrenNums = childrenNums;
        }


        //~ BusinessLogic Methods

        /**
         * 11- 设置为当前合并节点下级单位
         *
         * @param numberKey 字段key
         * @return 结果
         */
        public String childCheck(String numberKey, String propName) {
            // A missing value passes. The value must be a member number String; a value of any
            // other type never matches and fails.
            boolean isChildren = Optional.of(entity)
                    .map(map -> getKey(map, numberKey))
                    .map(childrenNums::contains)
                    .orElseGet(() -> true);
            if (!isChildren) {
                String msg = ResManager.loadKDString("%1$s只能设置为当前合并节点的下级单位。", "InvShareholdingValidator_10", FI_BCM_FORM_PLUGIN, new Object[0]);

                return String.format(msg, propName);
            }
            return null;
        }

        /**
         * 11- 设置为当前合并节点下级单位
         *
         * @param investedCompany 被投资单位找到的主数据
         * @return 结果
         */
        public String childCheckBy(IDNumberTreeNode investedCompany, String propName) {
            // The not-found placeholder, or a node without a number, passes; a null node throws on
            // getNumber.
            String number = investedCompany == IDNumberTreeNode.NotFoundTreeNode ? null : investedCompany.getNumber();

            boolean isChildren = Optional.ofNullable(number)
                    .map(childrenNums::contains)
                    .orElseGet(() -> true);
            if (!isChildren) {
                String msg = ResManager.loadKDString("%1$s只能设置为当前合并节点的下级单位。", "InvShareholdingValidator_10", FI_BCM_FORM_PLUGIN, new Object[0]);
                return String.format(msg, propName);
            }
            return null;
        }


    }
}
