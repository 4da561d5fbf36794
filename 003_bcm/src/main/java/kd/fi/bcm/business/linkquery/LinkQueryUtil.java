/*
 * Finds report templates whose layout covers a given set of dimension members, so that a formula
 * link query can open a template showing those members. Callers pass a map from dimension number
 * to member number. getLinkParam narrows templates by permission, version and scenario range, then
 * either parses each template's sheet or, for an extended model, keeps templates that reference
 * that model, and packs member ids plus one template id into a parameter map. getMatchTemplates
 * instead reads stored template member records and stops at the first template that fits. The
 * permission and version filters read the Entity, Year and Period ids (and Scenario on the sheet
 * route), so the input map must carry those keys.
 */
package kd.fi.bcm.business.linkquery;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 公式联查工具类（虚拟公式联查）
 */
public class LinkQueryUtil {

    /**
     * getMatchTemplates starts a watch on this logger and logs at each of its exits.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(LinkQueryUtil.class);
    /**
     * Number of the formula whose link-method settings decide the result of isSupportNewLink.
     */
    private static final String ACCT = "ACCT";
    /**
     * Value the ACCT formula's link-method map must hold under the "method" key for the new link
     * path to count as supported.
     */
    private static final String LINKMETHOD = "getLinkParam";

    /**
     * 是否适配新联查
     *
     * @return true 适配
     */
    public static boolean isSupportNewLink() {
        // The loader runs inside the cache helper under the fixed key "supportNewLink", so the
        // flag does not depend on any model; a null or empty link-method map gives false.
        return GlobalCacheServiceHelper.getOrLoadNodeFixKey("supportNewLink", () -> {
            Formula formula = ResourcesLoaderUtil.getFormulaByNumber(ACCT);
            Map<String, String> lm = formula.getLinkMethod();
            return lm != null && !lm.isEmpty() && LINKMETHOD.equals(lm.get("method"));
        });
    }

    /**
     * 根据维度成员找出匹配的模板，组装联查参数
     *
     * @param modelId   模型id
     * @param extendModelId   扩展模型id
     * @param dimMemberMap 组织，场景，年，期间
     * @return 联查参数，无匹配模板时为 null
     */
    public static Map<String, Object> getLinkParam(long modelId, Map<String, String> dimMemberMap, Long extendModelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // 目标实体
        String entityId = dimMemberMap.remove("EntityId");

        // EntityId is removed from the caller's map before the size check below, so only dimension
        // entries are counted; the caller's map is changed in place.
        Set<Long> matchTemplates;
        // Without an extended model the map must hold exactly one entry per model dimension (a
        // model with 8 dimensions needs 8 entries); any other count returns null at once.
        if (extendModelId == null) {
            // 获取模型下所有维度
            Map<String, String> dimShort2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
            if (dimMemberMap.size() != dimShort2Num.size()) {
                return null;
            }
            matchTemplates = getMatchTemplate(modelId, dimMemberMap);
        } else {
            // For an extended model no count check is made, and matching rests on the template's
            // recorded reference to that model.
            matchTemplates = getMatchTemplateForExtendModel(modelId, dimMemberMap, extendModelId);
        }

        if (matchTemplates.isEmpty()) {
            return null;
        }
        // Matches come back in a HashSet, so when several templates fit, nothing here decides
        // which one is taken.
        long templateId = matchTemplates.iterator().next();
        Map<String, Object> result = new HashMap<>(16);
        // Entity, Scenario, Year, Period and Currency numbers are read from the map and turned
        // into member ids for the view to open.
        result.put("entity", MemberReader.findEntityMemberByNum(modelNum, dimMemberMap.get("Entity")).getId());
        result.put("scene", MemberReader.findScenaMemberByNum(modelNum, dimMemberMap.get("Scenario")).getId());
        result.put("fyear", MemberReader.findFyMemberByNum(modelNum, dimMemberMap.get("Year")).getId());
        result.put("period", MemberReader.findPeriodMemberByNum(modelNum, dimMemberMap.get("Period")).getId());
        result.put("currency", MemberReader.findCurrencyMemberByNum(modelNum, dimMemberMap.get("Currency")).getId());
        result.put("tem", templateId);
        result.put("model", modelId);
        // The whole dimension map is passed on under a key that depends on whether an extended
        // model was given.
        if (extendModelId == null) {
            result.put("numtomems", dimMemberMap);
        } else {
            result.put("extendnumtomems", dimMemberMap);
        }
        return result;
    }

    /**
     * 根据维度成员找出匹配的模板
     *
     * @param modelId   模型id
     * @param dimMemberMap 组织，场景，年，期间
     * @return 模板id - 模板num|模板名称
     */
    public static Map<Long, String> getMatchTemplates(long modelId, Map<String, String> dimMemberMap) {
        // Template ids here come only from the permission and version filters; unlike
        // getTemplates, no scenario range check is applied.
        log.startWatch();
        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
        Set<Long> templateIds = getTemplateIds(modelId, memberIdMap);

        QFBuilder builder = new QFBuilder("template", "in", templateIds);
        // Each bcm_templatemember record carries a template's page view dims and members plus its
        // row and column info, which are matched below without parsing the sheet unless a float
        // dimension shows up.
        DynamicObject[] templateMembers = BusinessDataServiceHelper.load("bcm_templatemember",
                "template,pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat",
                builder.toArray());
        int size = templateMembers == null ? 0 : templateMembers.length;
        log.info("VFormulaLink queryTemplate size:" + size + " -->spendtime");
        Map<Long, String> matchTemplate = new HashMap<>(16);
        // An empty map means no template fits.
        if (templateMembers == null || templateMembers.length == 0) {
            return matchTemplate;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Templates are tried in load order and the first that passes returns at once, so the
        // result holds at most one entry.
        templateLoop: for (DynamicObject templateMember : templateMembers) {
            String pageViewDimString = templateMember.getString("pageviewdim");
            // 判断页面视图是否满足
            if (!StringUtil.isEmptyString(pageViewDimString)) {
                // pageviewdim and pageviewmember are parallel '|'-separated lists: the i-th member
                // belongs to the i-th dimension.
                String[] pageViewDim = pageViewDimString.split("\\|");
                String[] pageViewMember = templateMember.getString("pageviewmember").split("\\|");
                for (int i = 0; i < pageViewDim.length; i++) {
                    String dim = pageViewDim[i];
                    String member = pageViewMember[i];
                    Set<String> realMembers = getRealMembers(modelId, modelNum, dim, member);
                    // A page view dim passes when its expanded members contain the requested
                    // member, or, for Entity only, when they contain the literal string "null";
                    // any failing dim skips the whole template.
                    if (("Entity".equals(dim) && realMembers.contains("null")) || realMembers.contains(dimMemberMap.get(dim))) {
                        continue;
                    } else {
                        continue templateLoop;
                    }
                }
            }
            // 判断行列是否满足
            DynamicObjectCollection rowColMembers = templateMember.getDynamicObjectCollection("rowcolinfo");
            // A float entry only records its dimension text; with several float entries the last
            // one's text is kept.
            boolean existFloat = false;
            String rowColDim = null;
            for (DynamicObject object : rowColMembers) {
                boolean isFloat = object.getBoolean("isfloat");
                if (isFloat) {
                    existFloat = true;
                    rowColDim = object.getString("dimension");
                } else {
                    // A fixed entry is a '#'-separated list of 'dim:member' pairs, e.g.
                    // "Account:A1#ChangeType:C1", which matches only if every pair equals the
                    // requested member for that dim; the loop breaks at the first mismatch, so
                    // matchCount reaches the pair count only on a full match.
                    String[] rowColMember = object.getString("member").split("#");
                    // 判断是否全都满足
                    int matchCount = 0;
                    for (String member : rowColMember) {
                        String[] temp = member.split(":");
                        if (!temp[1].equals(dimMemberMap.get(temp[0]))) {
                            break;
                        }
                        matchCount++;
                    }
                    if (matchCount == rowColMember.length) {
                        // The value is "number|name" of the matching template.
                        DynamicObject template = templateMember.getDynamicObject("template");
                        matchTemplate.put(template.getLong("id"), template.getString("number") + "|" + template.getString("name"));
                        log.info("VFormulaLink getMatchTemplate -->spendtime");
                        return matchTemplate;
                    }
                }
            }
            // 若存在浮动维度，则需处理报表
            if (existFloat && rowColDim != null) {
                // Float dims are '|'-separated; the template's sheet is then parsed for the member
                // sets of those dims.
                String[] dims = rowColDim.split("\\|");
                TemplateModel t = TemplateServiceHelper.getTemplateModelById(templateMember.getLong("template.id"));
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(t.getRptData());
                List<Map<String, Set<String>>> members = SpreadMemUtil.analysisMemberFromSheet(sm, t, dims);
                for (Map<String, Set<String>> member : members) {
                    boolean flag = true;
                    for (Map.Entry<String, Set<String>> entry : member.entrySet()) {
                        // An empty set places no constraint, and a non-empty set must contain the
                        // requested member; one member map passing every dim is enough to return.
                        if (!entry.getValue().isEmpty() && !entry.getValue().contains(dimMemberMap.get(entry.getKey()))) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        matchTemplate.put(t.getId(), t.getNumber() + "|" + t.getName());
                        log.info("VFormulaLink getMatchTemplate -->spendtime");
                        return matchTemplate;
                    }
                }
            }
        }
        log.info("VFormulaLink getMatchTemplate -->spendtime");
        return matchTemplate;
    }

    /**
     * 根据维度成员找出匹配的模板
     *
     * @param modelId   模型id
     * @param dimMemberMap 组织，场景，年，期间
     * @return 匹配的模板id集合
     */
    private static Set<Long> getMatchTemplate(long modelId, Map<String, String> dimMemberMap) {
        // Only templates the user may see, in the version valid for the year and period and within
        // the scenario range, get their sheets parsed.
        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
        // 获取有权限页面
        List<TemplateModel> templates = getTemplates(modelId, memberIdMap);
        // Every key of the input map, Currency and any other dims included, is requested from the
        // sheet.
        String[] dims = dimMemberMap.keySet().toArray(new String[]{});
        // 找到匹配的模板id
        Set<Long> matchTemplate = new HashSet<>();
        for (TemplateModel t : templates) {
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(t.getRptData());
            List<Map<String, Set<String>>> members = SpreadMemUtil.analysisMemberFromSheet(sm, t, dims);
            for (Map<String, Set<String>> member : members) {
                // A member map that does not cover every requested dim cannot confirm the full
                // combination and is skipped.
                if (member.size() != dims.length) {
                    continue;
                }
                boolean flag = true;
                // An entry passes if its set is empty, or it is Currency and the set holds DC or
                // EC, or the set holds the requested member; e.g. a Currency set {EC} accepts any
                // requested currency.
                for (Map.Entry<String, Set<String>> entry : member.entrySet()) {
                    // 币种路径处理
                    if (!entry.getValue().isEmpty() &&
                            !("Currency".equals(entry.getKey()) && (entry.getValue().contains("DC") || entry.getValue().contains("EC")))
                            && !entry.getValue().contains(dimMemberMap.get(entry.getKey()))) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    // Unlike getMatchTemplates, every matching template is collected, and a
                    // template is kept once even when several of its maps match.
                    matchTemplate.add(t.getId());
                }
            }
        }
        return matchTemplate;
    }

    /**
     *
     * @param modelId 模型ID
     * @param dimMemberMap 组织，场景，年，期间
     * @param extendModelId 扩展模型ID
     * @return 模版ID集合
     */
    private static Set<Long> getMatchTemplateForExtendModel(long modelId, Map<String, String> dimMemberMap, Long extendModelId) {
        // Only Entity, Scenario, Year and Period take part here, through getTemplates; other
        // members in the map do not change which templates match.
        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
        // 获取有权限页面
        List<TemplateModel> templates = getTemplates(modelId, memberIdMap);

        // 引用过扩展模型的模版
        QFilter tempQFilter = new QFilter("model", "=", modelId);
        tempQFilter.and("extmodel.id", "=", extendModelId);
        tempQFilter.and("template.usage", "=", TemplateUsageEnum.FORWEAVE.getValue());
        // Ids of templates recorded as referencing the extended model within this model, limited
        // to FORWEAVE usage; the permitted templates are then intersected with this set.
        Set<Long> refTemplates = QueryServiceHelper.query("bcm_extmodelref",
                "id,template.id", tempQFilter.toArray()).stream()
                .map(e -> e.getLong("template.id"))
                .collect(Collectors.toSet());
        // 找到匹配的模板id
        Set<Long> matchTemplate = new HashSet<>();
        for (TemplateModel t : templates) {
            if (refTemplates.contains(t.getId())) {
                matchTemplate.add(t.getId());
            }
        }
        return matchTemplate;
    }

    /**
     * 获取有权限页面
     *
     * @param memberIdMap 维度-成员id MAP
     */
    private static List<TemplateModel> getTemplates(long modelId, Map<String, Long> memberIdMap) {
        Set<Long> havePermIds = new HashSet<>(16);
        // memberIdMap must hold Entity; unboxing a missing value throws NullPointerException, and
        // the same holds for Year, Period and Scenario below.
        long orgId = memberIdMap.get("Entity");
        dealHavePermTemplates(orgId, modelId, havePermIds);
        List<TemplateModel> result = new ArrayList<>(10);

        if (havePermIds.size() > 0) {
            long yearId = memberIdMap.get("Year");
            long periodId = memberIdMap.get("Period");
            long scenarioId = memberIdMap.get("Scenario");

            // Each permitted source template id is mapped to the version valid for the year and
            // period, and only the mapped ids go on.
            Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, havePermIds);
            havePermIds.clear();
            havePermIds.addAll(source2Right.values());

            // 取场景范围内的模板
            List<TemplateModel> templateModels = TemplateRangeService.getWholeTemplateModels(havePermIds);
            // A template whose scenario range does not include the scenario member is left out of
            // the result.
            for (TemplateModel t : templateModels) {
                if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", t, scenarioId)) {
                    havePermIds.remove(t.getId());
                    continue;
                }
                result.add(t);
            }
        }
        return result;
    }

    /**
     * 获取有权限页面
     *
     * @param havePermIds 有权限页面
     */
    private static void dealHavePermTemplates(long orgId, Long modelId, Set<Long> havePermIds) {
        // Starts from the templates distributed to this organisation.
        Set<Long> templateIds = TemplateUtil.getTempDisOrgs(modelId, orgId, true);
        // 如果具备根实体权限，则直接返回
        boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        // Root permission on the model skips the per-template check and keeps every distributed
        // template.
        if (ifUserHasRootPermByModel) {
            havePermIds.addAll(templateIds);
            return;
        }

        // Template ids listed under key "1" of the permission map are excluded; when that list is
        // empty, every distributed template is kept.
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), RequestContext.get().getUserId());
        List<Long> noPermIds = map.get("1");
        templateIds.forEach(e -> {
            if (CollectionUtils.isEmpty(noPermIds) || !noPermIds.contains(e)) {
                havePermIds.add(e);
            }
        });
    }


    /**
     * 获取维度成员编码- ID map
     */
    private static Map<String, Long> getMemberNumIdMap(long modelId, Map<String, String> dimMemberMap) {
        String modelNum = MemberReader.findModelNumberById(modelId);

        Map<String, Long> result = new HashMap<>(4);
        // Only Entity, Scenario, Period and Year are turned into ids, as only they feed the
        // permission, version and scenario filters; other keys are ignored.
        dimMemberMap.forEach((k, v) -> {
            IDNumberTreeNode node;
            switch (k) {
                case "Entity":
                case "Scenario":
                case "Period":
                case "Year":
                    node = MemberReader.findMemberByNumber(modelNum, k, v);
                    result.put(k, node.getId());
                    break;
                default:
            }
        });

        return result;
    }

    /**
     * @param memberIdMap 维度-成员id MAP
     */
    private static Set<Long> getTemplateIds(long modelId, Map<String, Long> memberIdMap) {
        // Same permission and version steps as getTemplates but without the scenario range filter;
        // it returns the versioned ids, or an empty set when no template is permitted.
        Set<Long> havePermIds = new HashSet<>(16);
        long orgId = memberIdMap.get("Entity");
        dealHavePermTemplates(orgId, modelId, havePermIds);
        Set<Long> result = new HashSet<>(10);

        if (havePermIds.size() > 0) {
            long yearId = memberIdMap.get("Year");
            long periodId = memberIdMap.get("Period");

            Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, havePermIds);
            havePermIds.clear();
            havePermIds.addAll(source2Right.values());

            return havePermIds;
        }
        return result;
    }

    /**
     * 获取真正的成员值
     */
    private static Set<String> getRealMembers(long modelId,String modelNum, String dim, String member) {
        Set<String> result = new HashSet<>(16);
        List<String> memberInfo = new ArrayList<>(10);
        // The member text may hold several '@'-separated parts; a part of the form number#n is
        // expanded through queryMemberNumbersByRange with range n, a plain part is taken as is,
        // e.g. "E1@E2#3" gives E1 plus the numbers returned for E2 with range 3.
        if (member.contains("@")) {
            // 里面可能包含树层级
            String[] mems = member.split("@");
            memberInfo.addAll(Arrays.asList(mems));
        } else {
            memberInfo.add(member);
        }
        memberInfo.forEach(m -> {
            if (m.contains("#")) {
                String temp[] = m.split("#");
                // Only the text before and after the first '#' is used, and Integer.parseInt
                // throws if the part after '#' is not a number.
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, temp[0]);
                Set<String> numbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(dim),
                        node.getId(), node.getNumber(), Integer.parseInt(temp[1]), String.valueOf(modelId), DetailTypeEnum.OTHERS);
                result.addAll(numbers);
            } else {
                result.add(m);
            }
        });
        return result;
    }
}
