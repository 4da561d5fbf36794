/*
 * Reads and maintains exchange-rate data for rate schemes whose rates can be shared across several
 * scenarios, and derives missing rates by chaining two rates through an intermediate currency.
 * Lookups of whether a scheme shares scenarios, which scenarios it shares and which periods each
 * scenario covers go through ThreadCache, so later calls in the same thread with the same key
 * reuse the first result. calcTriangleRate walks the model's triangle definitions; doTriangleTran
 * picks the intermediate currency for each, and insertTriangleRate builds the combined row, saves
 * or updates it, then calls saveOlap4Rows. saveOlap4Rows fixes one member per dimension from the
 * FixedItem context and model settings, then writes each rate column for either the context
 * scenario or every shared scenario covering the period.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.graph.DGraph;
import kd.fi.bcm.common.graph.Edge;
import kd.fi.bcm.common.graph.ListDGraph;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ExchangeRateShareSceneHelper {

    /**
     * System type passed to ResManager when loading the localized error texts added to the
     * ResultBox.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-business";

    /**
     * Base rate columns written to the cube by saveOlap4Rows; getAllrateColumns appends the
     * model's rate-account columns to this list.
     */
    private static String[] rateColumns4Olap = new String[]{"beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine"};

    /**
     * Full set of rate columns on an exchange-rate row, used by insertTriangleRate to compute
     * every column of a triangulated row; it adds the numbered beginning-of-year and user-defined
     * columns to the cube list.
     */
    private static String[] rateColumns = new String[]{"beginyear", "boyaveragerate", "boyuserdefinedrate", "boyuserdefinedrate1", "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4", "boyuserdefinedrate5", "boyuserdefinedrate6", "boyuserdefinedrate7", "boyuserdefinedrate8", "boyuserdefinedrate9", "boyuserdefinedrate10", "periodend", "average", "userdefine", "userdefinedrate1", "userdefinedrate2", "userdefinedrate3", "userdefinedrate4", "userdefinedrate5", "userdefinedrate6", "userdefinedrate7", "userdefinedrate8", "userdefinedrate9", "userdefinedrate10"};

    /**
     * 汇率方案是否共享场景
     *
     * @param entityId
     */
    public static Boolean isOpenRateShare(String entityId) {
        // The flag is cached in ThreadCache under the scheme id, so the database is consulted only
        // when this key is not yet cached for the thread.
        return ThreadCache.get("issharescene" + entityId, () -> {
            Long id = LongUtil.toLong(entityId);
            // An id of zero returns false without any query.
            if (id == 0L) {
                return Boolean.FALSE;
            }
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());
            // Precondition: the id names an existing bcm_entitymembertree row, since the query
            // result is read without a check.
            return rateplan.getBoolean("issharescene");
        });
    }

    /**
     * 获取共享汇率的场景ID集合
     *
     * @param entityId
     */
    public static Set<Long> getRateShareSceneIds(String entityId) {
        return ThreadCache.get("sharesceneids" + entityId, () -> {
            // Returned empty when the scheme does not share scenes.
            Set<Long> sceneIds = new HashSet<>(8);
            Long id = LongUtil.toLong(entityId);
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());
            if (rateplan.getBoolean("issharescene")) {
                QFBuilder myqf = new QFBuilder("rateplan", "=", id);
                // Each link row in bcm_rateplanscenes ties the scheme to one scene; collecting
                // into a set collapses duplicate links to the same scene.
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_rateplanscenes", "id,rateplan,scene", myqf.toArray());
                return result.values().stream().map(s -> s.getLong("scene.id")).collect(Collectors.toSet());
            }
            return sceneIds;
        });
    }

    /**
     * 获取共享汇率的场景number集合
     *
     * @param entityId
     */
    public static Set<String> getRateShareSceneNumbers(String entityId) {
        return ThreadCache.get("sharescenenumbers" + entityId, () -> {
            // Same lookup as getRateShareSceneIds but yields scene numbers, cached under its own
            // key.
            Set<String> sceneIds = new HashSet<>(8);
            Long id = LongUtil.toLong(entityId);
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());
            if (rateplan.getBoolean("issharescene")) {
                QFBuilder myqf = new QFBuilder("rateplan", "=", id);
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_rateplanscenes", "id,rateplan,scene", myqf.toArray());
                return result.values().stream().map(s -> s.getString("scene.number")).collect(Collectors.toSet());
            }
            return sceneIds;
        });
    }

    /**
     * 获取共享汇率的场景的期间IDs集合
     *
     * @param entityId
     * @return key sceneId,value periodId
     */
    public static HashMap<Long, Set<Long>> getRateShareScenePeriodIds(String entityId, String yearNumber) {
        // For every shared scene: read its period list, find which of those periods are adjustment
        // periods, then drop adjustment periods not applicable to yearNumber; the result maps
        // scene id to its remaining period ids.
        return ThreadCache.get("rateperiods" + entityId + yearNumber, () -> {
            Set<Long> sceneIds = getRateShareSceneIds(entityId);
            HashMap<Long, Set<Long>> periodIds = new HashMap<>(8);
            QFilter filter = new QFilter("id", "in", sceneIds);
            DynamicObject[] dot = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", filter.toArray());
            Arrays.stream(dot).forEach(s -> {
                Long sceneId = s.getLong("id");
                DynamicObjectCollection sceneperiod = s.getDynamicObjectCollection("sceneperiod");
                Set<Long> periods = sceneperiod.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                // Only adjustment periods are fetched, so ordinary periods never enter adjmap and
                // are always kept by filterValidPeriods.
                QFilter qflter = new QFilter("id", "in", periods).and("isadjust", "=", "1");
                DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_periodmembertree", "id,isadjust,useyear", new QFilter[]{qflter}, "dseq");
                Map<Long, String> adjmap = adjusts.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("useyear")));
                // Mutates the periods set in place before it is stored in the map.
                filterValidPeriods(yearNumber, periods, adjmap);
                periodIds.put(sceneId, periods);
            });
            return periodIds;
        });
    }

    /**
     * 获取指定场景的期间的集合
     *
     * @param sceneId
     * @param yearNumber
     * @return periods
     */
    public static Set<Long> getScenePeriodIds(String sceneId, String yearNumber) {
        return ThreadCache.get("rateperiods" + sceneId + yearNumber, () -> {
            // Single-scene variant of getRateShareScenePeriodIds: the scene row must exist, since
            // its period collection is read without a check.
            QFilter filter = new QFilter("id", "=", LongUtil.toLong(sceneId));
            DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filter.toArray());
            DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
            Set<Long> periods = sceneperiod.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            QFilter qflter = new QFilter("id", "in", periods).and("isadjust", "=", "1");
            DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_periodmembertree", "id,isadjust,useyear", new QFilter[]{qflter}, "dseq");
            Map<Long, String> adjmap = adjusts.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("useyear")));
            filterValidPeriods(yearNumber, periods, adjmap);
            return periods;
        });
    }

    /**
     * Removes from ps, in place, each adjustment period whose useyear text does not contain
     * fynumber as a substring. Example: ps {4, 5}, adjmap {5: "Y1,Y2"}, fynumber "Y3" leaves ps
     * {4}; with fynumber "Y2" both stay.
     */
    private static void filterValidPeriods(String fynumber, Set<Long> ps, Map<Long, String> adjmap) {
        // 移除适用年度不包含该年的调整期间
        Set<Long> noPeriod = new HashSet<>(ps.size());
        adjmap.forEach((k, v) -> {
            if (!v.contains(fynumber)) {
                noPeriod.add(k);
            }
        });
        ps.removeAll(noPeriod);
    }

    /**
     * 获取包含指定期间的共享场景Number
     *
     * @param entityId
     */
    public static Set<String> getRateShareVaildPeriodSceneNumber(String entityId, String periodId) {

        // Keeps only those shared scenes whose period list includes periodId, then turns each kept
        // scene id into its scenario number through MemberReader, using the scheme's model number.
        return ThreadCache.get("sharesceneperiods" + entityId + periodId, () -> {
            Set<Long> sceneIds = getRateShareSceneIds(entityId);
            Set<String> validsceneNumbers = new HashSet<>(8);
            Long id = LongUtil.toLong(entityId);
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene,model.number", qf.toArray());
            String modelnumber = rateplan.getString("model.number");
            QFilter filter = new QFilter("id", "in", sceneIds);
            DynamicObject[] dot = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", filter.toArray());
            List<Long> sceneids = Arrays.stream(dot).filter(s -> {
                DynamicObjectCollection sceneperiod = s.getDynamicObjectCollection("sceneperiod");
                // The period id is compared as a string, so periodId must be the plain decimal id
                // text for a match.
                return sceneperiod.stream().anyMatch(p -> Objects.equals(periodId, p.getDynamicObject("fbasedataid").getString("id")));
            }).map(s -> s.getLong("id")).collect(Collectors.toList());
            sceneids.forEach(s -> {
                IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelnumber, s);
                validsceneNumbers.add(sceneNode.getNumber());
            });
            return validsceneNumbers;
        });
    }

    public static Boolean isInRateShare(String entityId, String sceneId) {
        // Cached per scheme and scene pair; true only when the scheme shares scenes and a link row
        // to this exact scene exists.
        return ThreadCache.get("rateinsharescene" + entityId + "_" + sceneId, () -> {
            Long id = LongUtil.toLong(entityId);
            if (id == 0L) {
                return Boolean.FALSE;
            }
            QFBuilder qf = new QFBuilder("id", "=", id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());
            Boolean issharescene = rateplan.getBoolean("issharescene");
            if (issharescene) {
                QFBuilder myqf = new QFBuilder("rateplan", "=", id);
                myqf.add(new QFilter("scene", "=", LongUtil.toLong(sceneId)));
                return QueryServiceHelper.exists("bcm_rateplanscenes", myqf.toArray());
            }
            return Boolean.FALSE;
        });
    }

    /**
     * 批量获取汇率方案是否共享场景
     * 筛选得出共享场景的id
     *
     * @param entityIds
     */
    public static Set<Long> getRateShareIds(Collection<Long> entityIds, String sceneNumber) {
        // The cache key is the comma-joined ids plus the scene number, so the same ids in a
        // different order form a separate cache entry.
        String ids = entityIds.stream().map(Object::toString).collect(Collectors.joining(","));
        return ThreadCache.get("rateinsharescenes" + ids + sceneNumber, () -> {
            QFBuilder qf = new QFBuilder("id", "in", entityIds);
            qf.and("issharescene", "=", Boolean.TRUE);
            DynamicObjectCollection rateplans = QueryServiceHelper.query("bcm_entitymembertree", "id,issharescene", qf.toArray());
            // No sharing schemes among the ids means no link query is needed.
            if (rateplans == null || rateplans.size() == 0) {
                return Sets.newHashSet();
            }
            Set<Long> shareIds = rateplans.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            QFBuilder sqf = new QFBuilder("rateplan", "in", shareIds);
            DynamicObjectCollection result = QueryServiceHelper.query("bcm_rateplanscenes", "id,rateplan,scene.number", sqf.toArray());
            ArrayListMultimap<Long, String> map = ArrayListMultimap.create();
            result.stream().forEach(s -> map.put(s.getLong("rateplan"), s.getString("scene.number")));
            // Keeps only schemes linked to sceneNumber. ArrayListMultimap.get gives an empty list
            // for an unlinked scheme, so such schemes are removed. Example: ids {1, 2}, links
            // 1->[S1], 2->[S2], sceneNumber S1 yields {1}.
            shareIds.removeIf(s -> {
                List<String> scene = map.get(s);
                if (scene != null && scene.contains(sceneNumber)) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            });
            return shareIds;
        });
    }

    public static DynamicObjectCollection getShareScenes(String rateSchemeId) {
        // Returns the scene objects of each link row as a new collection, or an empty collection
        // when the scheme does not share scenes; the scheme row must exist.
        return ThreadCache.get("ratesharesceneobjs" + rateSchemeId, () -> {
            Long id = LongUtil.toLong(rateSchemeId);
            DynamicObject rateplan = BusinessDataServiceHelper.loadSingle(id, "bcm_entitymembertree");
            Boolean issharescene = rateplan.getBoolean("issharescene");
            if (issharescene) {
                QFBuilder qf = new QFBuilder("rateplan", "=", id);
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_rateplanscenes", "id,rateplan,scene", qf.toArray());
                return result.values().stream().map(s -> s.getDynamicObject("scene")).collect(Collectors.toCollection(DynamicObjectCollection::new));
            }
            return new DynamicObjectCollection();
        });
    }


    /**
     * 同步olap
     *
     * @param rows
     * @param isDelete
     * @param ctx
     */
    public static void saveOlap4Rows(List<DynamicObject> rows, boolean isDelete, FixedItem ctx) {
        // Nothing to write for a null or empty row list.
        if (rows == null || rows.size() == 0) {
            return;
        }
        String modelNumber = ctx.getModelNum();
        // Collects (dimension number, member number) pairs that fix every dimension not taken from
        // the rows; the list is passed to saveExchangeRate4Rows for each rate column.
        List<Pair<String, String>> pairs = new ArrayList<>();

        Pair<String, String> scenePair = Pair.onePair(DimTypesEnum.SCENARIO.getNumber(), ctx.getScenarioNum());
        Pair<String, String> fyPair = Pair.onePair(DimTypesEnum.YEAR.getNumber(), ctx.getFyNum());
        Pair<String, String> periodPair = Pair.onePair(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriodNum());
        Pair<String, String> entityPair = Pair.onePair(DimTypesEnum.ENTITY.getNumber(), ctx.getEntityNum());
        Pair<String, String> interCompany = Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), PresetConstant.INTERNALCOMPANY_MEMS.get(2));
        pairs.add(scenePair);
        pairs.add(fyPair);
        pairs.add(periodPair);
        pairs.add(entityPair);
        // 审计线索维度
        if (MemberReader.isExistDimension(modelNumber, PresetConstant.AUDITTRIAL_DIM)) {
            Pair<String, String> at = Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone");
            pairs.add(at);
        }
        // 变动类型维度
        if (MemberReader.isExistDimension(modelNumber, PresetConstant.CHANGETYPE_DIM)) {
            Pair<String, String> ct = Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), PresetConstant.CHANGETYPE_MEMS.get(1));
            pairs.add(ct);
        }
        pairs.add(interCompany);
        QFilter modelFilter = new QFilter("id", "=", ctx.getModelId());
        // One model query supplies the multi-GAAP, data-sort and defined-dimension settings used
        // below.
        DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_model", "isspptmultrule, isspptdatasort, defineddim", new QFilter[]{modelFilter});
        if (modelDyn.getBoolean("isspptmultrule")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1));
            pairs.add(rule);
        }
        if (modelDyn.getBoolean("isspptdatasort")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual");
            pairs.add(rule);
        }
        if (DimensionServiceHelper.existsMyCompanyDim(ctx.getModelId())) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone");
            pairs.add(rule);
        }

        // 项目、交易伙伴、多账簿维度
        ApplicationTypeEnum app = ModelServiceHelper.getModelApp(ctx.getModelId());
        // Project, business partner and multi-book dimensions apply only to these three
        // application types; defineddim is checked by substring for the digits 1, 2 and 3.
        if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT || app == ApplicationTypeEnum.PUB) {
            String defineddim = modelDyn.getString("defineddim");
            if (defineddim.contains("1")) {
                pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(), SysDimensionEnum.Project.getShortnumber() + "None"));
            }
            if (defineddim.contains("2")) {
                pairs.add(Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(), SysDimensionEnum.BusinessPartner.getShortnumber() + "None"));
            }
            if (defineddim.contains("3")) {
                pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(), SysDimensionEnum.MultiBook.getShortnumber() + "None"));
            }
        }

        // 自定义维度
        List<DynamicObject> userDefines = QueryDimensionServiceHelper.getUserDefineDim(ctx.getModelId());
        Set<Long> dimIDs = new HashSet<>();
        userDefines.forEach(u -> dimIDs.add(u.getLong("id")));
        QFilter dimFilter = new QFilter("dimension", "in", dimIDs);
        QFilter modelFilter4Define = new QFilter("model", "=", ctx.getModelId());
        QFilter levelFilter = new QFilter("level", "=", 2);
        QFilter isSysFilter = new QFilter("ISSYSMEMBER", "=", 1);
        QFilter numberFilter = new QFilter("number", "like", "%None");
        DynamicObjectCollection dimMembers = QueryServiceHelper.query("bcm_userdefinedmembertree", "dimension,number", new QFilter[]{modelFilter4Define, dimFilter, numberFilter, levelFilter, isSysFilter});
        Map<Long, String> dimMap = new HashMap<>();
        for (DynamicObject member : dimMembers) {
            Long dimID = member.getLong("dimension");
            String number = member.getString("number");
            // If several members match one dimension the last one read wins; a dimension with no
            // match maps to a null member below.
            dimMap.put(dimID, number);
        }
        userDefines.forEach(u -> {
            Long dimID = u.getLong("id");
            String dimNumber = u.getString("number");
            Pair<String, String> userDefineP = Pair.onePair(dimNumber, dimMap.get(dimID));
            pairs.add(userDefineP);
        });
        // 查询所有的汇率列
        List<String> allRateColumnsOlap = getAllrateColumns(ctx.getModelId(), rateColumns4Olap);
        // 获取行的期间、场景、实体
        Optional<Pair<String, String>> entity = pairs.stream().filter(s -> DimTypesEnum.ENTITY.getNumber().equals(s.p1)).findFirst();
        Optional<Pair<String, String>> scene = pairs.stream().filter(s -> DimTypesEnum.SCENARIO.getNumber().equals(s.p1)).findFirst();
        Optional<Pair<String, String>> period = pairs.stream().filter(s -> DimTypesEnum.PERIOD.getNumber().equals(s.p1)).findFirst();
        Set<String> sceneNumbers = new HashSet<>(8);
        if (entity.isPresent() && scene.isPresent() && period.isPresent()) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNumber, entity.get().p2);
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, period.get().p2);
            Boolean isShareScene = Boolean.FALSE;
            // A scenario id of zero means shared-scene mode: the targets become every shared scene
            // of the scheme whose periods include the context period. In both branches the
            // scenario pair is removed, because the scenes are passed separately as sceneNumbers.
            if (ctx.getScenarioId() == 0) {
                pairs.remove(scene.get());
                isShareScene = Boolean.TRUE;
                // The entity member found by the context entity number is used here as the rate
                // scheme id.
                sceneNumbers.addAll(getRateShareVaildPeriodSceneNumber(entityNode.getId().toString(), periodNode.getId().toString()));
            } else {
                sceneNumbers.add(scene.get().p2);
                pairs.remove(scene.get());
            }
            // 保存汇率
            for (String property : allRateColumnsOlap) {
                ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, rows, property, modelNumber, isDelete, sceneNumbers, isShareScene);
            }
        }
    }

    /**
     * 获取所有的汇率列，包括汇率科目对应的列
     *
     * @param modelId
     */
    public static List<String> getAllrateColumns(Long modelId, String[] rateColumns) {
        // Appends the column name of each exchange-rate account to the given base columns and
        // removes duplicates, keeping the first order. Example: base [periodend, average] with
        // accounts ClosingRate and MyRate gives [periodend, average, myrate]. A null base is
        // treated as empty.
        DynamicObjectCollection defineDyc = getAllRateAccount(modelId);
        List<String> allRateColumns = new ArrayList<>(Arrays.asList(rateColumns == null ? new String[0] : rateColumns));
        if (defineDyc != null && defineDyc.size() > 0) {
            allRateColumns.addAll(defineDyc.stream().map(item -> getRealRateNumber(item.getString("number")).toLowerCase(Locale.ENGLISH)).collect(Collectors.toList()));
        }
        return allRateColumns.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 汇率科目编码转换为汇率列名
     *
     * @param rateNumber
     */
    public static String getRealRateNumber(String rateNumber) {
        // The switch matches the original, case-sensitive number; any other number falls back to
        // its lower-cased form. Example: "AverageRate" gives "average", "RateX" gives "ratex".
        String result = rateNumber.toLowerCase(Locale.ENGLISH);
        switch (rateNumber) {
            case "ClosingRate":
                result = "periodend";
                break;
            case "AverageRate":
                result = "average";
                break;
            case "UserdefinedRate":
                result = "userdefine";
                break;
            case "BOYRate":
                result = "beginyear";
                break;
            case "BOYAverageRate":
                result = "boyaveragerate";
                break;
            case "BOYUserdefinedRate":
                result = "boyuserdefinedrate";
                break;
        }
        return result;
    }

    /**
     * 获取所有的汇率科目
     *
     * @param modelId
     */
    public static DynamicObjectCollection getAllRateAccount(Long modelId) {
        // A model id of zero returns an empty collection without a query.
        if (modelId == 0) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("parent.number", "=", "ExchangeRate");
        filter.and("accounttype", "=", AccountTypeEnum.EXCHANGERATE.index);
        // Children of the ExchangeRate account that carry the exchange-rate account type.
        DynamicObjectCollection defineDyc = QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", filter.toArray());
        return defineDyc;
    }


    /**
     * Non-system children of the ExchangeRate account, with no account-type filter.
     */
    public static DynamicObjectCollection getUserDefinedRateAccount(Long modelId) {
        if (modelId == 0) {
            return new DynamicObjectCollection();
        }
        QFilter filter1 = new QFilter("model", "=", modelId);
        QFilter pnumf = new QFilter("parent.number", "=", "ExchangeRate");
        QFilter isSysFilter = new QFilter("issysmember", "=", 0);
        DynamicObjectCollection defineDyc = QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", new QFilter[]{filter1, pnumf, isSysFilter});
        return defineDyc;
    }


    /**
     * 三角带出
     *
     * @param fixedItem
     */
    public static ResultBox calcTriangleRate(FixedItem fixedItem) {
        // Definitions run in sort order, each independently; errors accumulate in one ResultBox
        // and do not stop later definitions. Each insert is saved before the next definition runs
        // and getSourceRate reloads from the database, so a later definition can build on a rate
        // an earlier one created.
        ResultBox result = ResultBox.of();
        QFilter filter = new QFilter("model", "=", fixedItem.getModelId());
        DynamicObject[] triangleBaseInfos = BusinessDataServiceHelper.load("bcm_trianglebaseinfo", "source,target", filter.toArray(), "sort");
        if (triangleBaseInfos == null || triangleBaseInfos.length == 0) {
            return result;
        }
        for (DynamicObject triangleBaseInfo : triangleBaseInfos) {
            doTriangleTran(fixedItem, triangleBaseInfo, result);
        }
        return result;
    }


    private static void doTriangleTran(FixedItem fixedItem, DynamicObject triangleBaseInfo, ResultBox result) {
        // The source is a process member; whether it has a locked currency decides which path is
        // taken.
        Long sourceid = triangleBaseInfo.getLong("source_id");
        DynamicObject sourceProcess = BusinessDataServiceHelper.loadSingle(sourceid, "bcm_processmembertree", "id,lockcurr");
        String sourcenumber = triangleBaseInfo.getString("source.number");
        String targetnumber = triangleBaseInfo.getString("target.number");
        Map<String, String> filedsMap = Maps.newHashMap();
        filedsMap.put("source", sourcenumber);
        filedsMap.put("target", targetnumber);
        // Any existing direct source-to-target row; the first becomes originObj, whose id is
        // reused so the new rate updates it instead of adding a row.
        List<DynamicObject> defineRate = getSourceRate(filedsMap, fixedItem);
        DynamicObject originObj = null;
        if (defineRate.size() > 0) {
            originObj = defineRate.get(0);
        }
        // 若源节点有锁定币，则锁定币是中间币
        if (sourceProcess.getDynamicObject("lockcurr") != null) {
            String lockcurrNumber = sourceProcess.getString("lockcurr.number");
            filedsMap.clear();
            filedsMap.put("source", sourcenumber);
            filedsMap.put("target", lockcurrNumber);
            List<DynamicObject> lockRate1 = getSourceRate(filedsMap, fixedItem);
            filedsMap.clear();
            filedsMap.put("source", lockcurrNumber);
            filedsMap.put("target", targetnumber);
            List<DynamicObject> lockRate2 = getSourceRate(filedsMap, fixedItem);
            if (lockRate1.size() == 0 || lockRate2.size() == 0) {
                result.addError(
                        String.format(
                                ResManager.loadKDString(
                                        "%1$s->%2$s的中间币已锁定%3$s，不存在锁定方向的汇率数据。", "ExchangeRateShareSceneHelper_1",
                                        SYSTEM_TYPE, new Object[0]), sourcenumber, targetnumber, lockcurrNumber));
                return;
            }
            insertTriangleRate(fixedItem, lockRate1.get(0), lockRate2.get(0), sourcenumber, targetnumber, true, originObj);
        } else {
            // 非锁定币：已存在非三角带出的汇率时不覆盖
            if (defineRate.size() > 0) {
                Optional<DynamicObject> notTraigle = defineRate.stream().filter(s -> StringUtils.isEmpty(s.getString("triangle"))).findFirst();
                if (notTraigle.isPresent()) {
                    result.addError(
                            String.format(
                                    ResManager.loadKDString(
                                            "%1$s到%2$s已经存在汇率，非锁定不覆盖。", "ExchangeRateShareSceneHelper_2",
                                            SYSTEM_TYPE, new Object[0]), sourcenumber, targetnumber));
                    return;
                }
            }

            // 通过汇率图查找中间币
            HashMap<String, String> source = new HashMap<>(1);
            source.put("source", sourcenumber);
            HashMap<String, String> target = new HashMap<>(1);
            target.put("target", targetnumber);
            List<String> mediumnumbers = getMediumNum(getSourceRate(source, fixedItem), getSourceRate(target, fixedItem), sourcenumber, targetnumber);
            // No intermediate currency found: return silently with no error.
            if (mediumnumbers == null || mediumnumbers.isEmpty()) {
                return;
            }
            // 中间币只有一个
            if (mediumnumbers.size() == 1) {
                String mediumnum = mediumnumbers.get(0);
                filedsMap = Maps.newHashMap();
                filedsMap.put("source", sourcenumber);
                filedsMap.put("target", mediumnum);
                List<DynamicObject> rate1 = getSourceRate(filedsMap, fixedItem);
                filedsMap.clear();
                filedsMap.put("source", mediumnum);
                filedsMap.put("target", targetnumber);
                List<DynamicObject> rate2 = getSourceRate(filedsMap, fixedItem);
                if (rate1.size() == 0 || rate2.size() == 0) {
                    return;
                }
                // 自动建立汇率
                insertTriangleRate(fixedItem, rate1.get(0), rate2.get(0), sourcenumber, targetnumber, false, originObj);
            } else { // 中间币多于一个
                // Several candidates: take, among TCF children in the candidate list with priority
                // above zero, the one with the lowest priority value (top 1 by ascending
                // priority).
                QFilter modelFilter = new QFilter("model", "=", fixedItem.getModelId());
                QFilter sourceFilter = new QFilter("parent.number", "=", "TCF");
                QFilter numberFilter = new QFilter("number", "in", mediumnumbers);
                QFilter priorityFilter = new QFilter("priority", ">", 0);
                QFilter currencyFilter = modelFilter.and(sourceFilter).and(numberFilter).and(priorityFilter);
                DynamicObject[] currencys = BusinessDataServiceHelper.load("bcm_processmembertree", "id,name,number,priority", new QFilter[]{currencyFilter}, "priority asc", 1);
                // 未定义中间币的优先级
                if (currencys == null || currencys.length == 0) {
                    result.addError(ResManager.loadKDString("存在多个中间币汇率，但没有指定优先级。",
                            "ExchangeRateShareSceneHelper_3", SYSTEM_TYPE, new Object[]{}));
                    return;
                }
                String mediumnum = currencys[0].getString("number");
                filedsMap = Maps.newHashMap();
                filedsMap.put("source", sourcenumber);
                filedsMap.put("target", mediumnum);
                List<DynamicObject> rate1 = getSourceRate(filedsMap, fixedItem);
                filedsMap.clear();
                filedsMap.put("source", mediumnum);
                filedsMap.put("target", targetnumber);
                List<DynamicObject> rate2 = getSourceRate(filedsMap, fixedItem);
                // A missing leg for the chosen intermediate ends silently.
                if (rate1.size() == 0 || rate2.size() == 0) {
                    return;
                }
                // 自动建立汇率
                insertTriangleRate(fixedItem, rate1.get(0), rate2.get(0), sourcenumber, targetnumber, false, originObj);
            }
        }
    }

    /**
     * 自动三角带出汇率
     *
     * @param fixedItem
     * @param rate
     * @param rate2
     * @param sourcenumber
     * @param targetnumber
     * @param originObj    原有的汇率对象
     */
    private static void insertTriangleRate(FixedItem fixedItem, DynamicObject rate, DynamicObject rate2, String sourcenumber, String targetnumber, boolean lock, DynamicObject originObj) {
        Long modelId = fixedItem.getModelId();
        // Parameter CM009 decides whether beginning-of-year rate columns are computed; when off
        // they are reset, or kept from the existing row.
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId, "CM009");
        List<String> beginRateCols = Lists.newArrayList("beginyear", "boyaveragerate", "boyuserdefinedrate");

        // A leg's reverse row is needed when that leg was generated from another row (non-zero
        // fromid).
        DynamicObject rateRevert = getReversionRow(fixedItem, rate);
        DynamicObject rateRevert2 = getReversionRow(fixedItem, rate2);
        // 获取最大的汇率精度，用于计算汇率
        int precision = Math.max(rate.getInt("precision"), rate2.getInt("precision"));

        // A clone of the first leg is the template, so the context coordinates and other fields
        // carry over; it gets a new id and the next sequence number.
        CloneUtils clone = new CloneUtils(Boolean.TRUE, Boolean.TRUE);
        DynamicObject rowObj = (DynamicObject) clone.clone(rate);
        rowObj.set("id", GlobalIdUtil.genGlobalLongId());
        rowObj.set("eseq", getNextSeq(rate.getLong("model.id"), rate.getLong("scene.id"), rate.getLong("fy.id"), rate.getLong("period.id"), rate.getLong("entity.id")));
        // The source is looked up as a process member and the target as a currency member, both by
        // number within the model.
        rowObj.set("source", BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number", new QFilter[]{new QFilter("model", "=", fixedItem.getModelId()), new QFilter("number", "=", sourcenumber)}));
        rowObj.set("target", BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", targetnumber)}));

        List<String> allRateColumns = getAllrateColumns(modelId, rateColumns);
        // Four cases per column. Both legs reverse-generated with reverse rows found: 1/(r1'*r2'),
        // e.g. 0.5 and 2 give 1. Only the second reversed: r1/r2', e.g. 7 and 2 give 3.5. Only the
        // first reversed: r2/r1'. Otherwise r1*r2, e.g. 7.1 and 0.9 at precision 4 give 6.3900. A
        // zero divisor yields zero, and a reversed leg whose reverse row is missing falls through
        // to the plain product.
        for (String property : allRateColumns) {
            if (rate.getLong("fromid") != 0L && rateRevert != null && rate2.getLong("fromid") != 0L && rateRevert2 != null) {
                rowObj.set(property, rateRevert.getBigDecimal(property).compareTo(BigDecimal.ZERO) != 0 && rateRevert2.getBigDecimal(property).compareTo(BigDecimal.ZERO) != 0 ? BigDecimal.ONE.divide(rateRevert.getBigDecimal(property).multiply(rateRevert2.getBigDecimal(property)), precision, RoundingMode.HALF_UP) : BigDecimal.ZERO);
            } else if (rate.getLong("fromid") == 0L && rate2.getLong("fromid") != 0L && rateRevert2 != null) // 第二条为反向生成时，用其逆向行计算
            {
                rowObj.set(property, rateRevert2.getBigDecimal(property).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : rate.getBigDecimal(property).divide(rateRevert2.getBigDecimal(property), precision, RoundingMode.HALF_UP));
            } else if (rate2.getLong("fromid") == 0L && rate.getLong("fromid") != 0L && rateRevert != null) // 第一条为反向生成时，用其逆向行计算
            {
                rowObj.set(property, rateRevert.getBigDecimal(property).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : rate2.getBigDecimal(property).divide(rateRevert.getBigDecimal(property), precision, RoundingMode.HALF_UP));
            } else {
                rowObj.set(property, rate.getBigDecimal(property).multiply(rate2.getBigDecimal(property)).setScale(precision, RoundingMode.HALF_UP));
            }
        }
        // 参数 CM009 关闭时重置期初汇率列
        if (!isUpdateRate) {
            ExchangeRateCopyServiceHelper.resetBeginRateCols(modelId, rowObj);
        }
        rowObj.set("precision", precision);
        rowObj.set("mutual", Boolean.FALSE);
        // Non-empty triangle text records the path source -> intermediate -> target and marks the
        // row as triangulated, which lets doTriangleTran recompute it later; mutual false and
        // fromid 0 mark it as not reverse-generated.
        rowObj.set("triangle", rate.getDynamicObject("source").getString("number") + " -> " + rate.getDynamicObject("target").getString("number") + " -> " + rate2.getDynamicObject("target").getString("number"));
        rowObj.set("fromid", 0L);

        // 原来有汇率，或者覆盖手录的，需要id
        if (originObj != null) {
            rowObj.set("id", originObj.getLong("id"));
            if (!isUpdateRate) {
                ExchangeRateCopyServiceHelper.getBeginRateCols(modelId).stream().forEach(s -> rowObj.set(s, originObj.get(s)));
            }
            List<DynamicObject> updateList = new ArrayList<>(10);
            updateList.add(rowObj);
            long fromId = originObj.getLong("fromid");
            // In the locked path, if the original was linked to a reverse row, that reverse row is
            // unlinked and updated in the same call.
            if (lock && (fromId > 0 || originObj.getBoolean("mutual"))) {
                DynamicObject reversionRow = getReversionRow(fixedItem, originObj);
                if (reversionRow != null) {
                    reversionRow.set("mutual", Boolean.FALSE);
                    reversionRow.set("fromid", 0L);
                    updateList.add(reversionRow);
                }
            }
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[]{}));
        } else {
            // 新增汇率
            SaveServiceHelper.save(new DynamicObject[]{rowObj});
        }
        // The written row is pushed to the cube under the fixedItem context as a non-delete.
        saveOlap4Rows(Collections.singletonList(rowObj), Boolean.FALSE, fixedItem);
    }

    /**
     * 获取中间币节点编码
     *
     * @param sourceDynamics
     * @param targetDynamics
     * @param srcCurrencyNum
     * @param cvtCurrencyNum
     */
    private static List<String> getMediumNum(List<DynamicObject> sourceDynamics, List<DynamicObject> targetDynamics,
                                             String srcCurrencyNum, String cvtCurrencyNum) {
        // Nodes are every currency number seen in either list; edges run from source to target of
        // each row. The caller treats the list returned by visit as the candidate intermediate
        // currencies.
        Set<String> nodeSet = new HashSet<>(10);
        sourceDynamics.forEach(dy -> {
            nodeSet.add(dy.getDynamicObject("source").getString("number"));
            nodeSet.add(dy.getDynamicObject("target").getString("number"));
        });
        targetDynamics.forEach(dy -> {
            nodeSet.add(dy.getDynamicObject("source").getString("number"));
            nodeSet.add(dy.getDynamicObject("target").getString("number"));
        });
        DGraph graph = new ListDGraph();
        for (String number : nodeSet) {
            graph.add(number);
        }
        sourceDynamics.forEach(dy -> graph.add(new Edge(dy.getDynamicObject("source").getString("number"), dy.getDynamicObject("target").getString("number"))));
        targetDynamics.forEach(dy -> graph.add(new Edge(dy.getDynamicObject("source").getString("number"), dy.getDynamicObject("target").getString("number"))));

        return graph.visit(srcCurrencyNum, cvtCurrencyNum);
    }

    private static List<DynamicObject> getSourceRate(Map<String, String> field2value, FixedItem fixedItem) {
        List<DynamicObject> result = new ArrayList<>(10);
        // Filters on the context's model, scene, year, period and entity, plus one number
        // condition per map entry; {source: A} returns every row from A in the context.
        QFBuilder qfBuilder = new QFBuilder("model", "=", fixedItem.getModelId());
        qfBuilder.add("scene", "=", fixedItem.getScenarioId());
        qfBuilder.add("fy", "=", fixedItem.getFyId());
        qfBuilder.add("period", "=", fixedItem.getPeriodId());
        qfBuilder.add("entity", "=", fixedItem.getEntityId());
        field2value.forEach((k, v) -> qfBuilder.add(k + ".number", "=", v));
        // All fields of bcm_exchagerate are loaded so that rows cloned by insertTriangleRate carry
        // every column.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        DynamicObject[] rates = BusinessDataServiceHelper.load("bcm_exchagerate", String.join(",", fields), qfBuilder.toArray());
        for (DynamicObject temprate : rates) {
            // Rows missing either end are dropped, so callers can read source and target numbers
            // without checks.
            if (temprate.getDynamicObject("source") != null && temprate.getDynamicObject("target") != null) {
                result.add(temprate);
            }
        }
        return result;
    }

    /**
     * 获取逆向行
     *
     * @param rate
     */
    private static DynamicObject getReversionRow(FixedItem fixedItem, DynamicObject rate) {
        // Swaps source and target of the given row and returns the first matching row in the
        // context, or null when none exists.
        Map<String, String> filedsMap = Maps.newHashMap();
        filedsMap.put("source", rate.getDynamicObject("target").getString("number"));
        filedsMap.put("target", rate.getDynamicObject("source").getString("number"));
        List<DynamicObject> defineRate = getSourceRate(filedsMap, fixedItem);
        if (defineRate.size() == 0) {
            return null;
        }
        return defineRate.get(0);
    }

    public static int getNextSeq(Long modelId, Long sceneId, Long fyId, Long periodId, Long entityId) {
        // The first call for a key reads the highest eseq in the context and caches an
        // AtomicInteger at that value plus one; each call returns the current value and advances
        // it. Example: max 7 gives 8, then 9 in the same thread; with no rows seq is 0, so
        // numbering starts at 1.
        return ThreadCache.get(
                "seq@" + sceneId + fyId + periodId + entityId,
                () -> {
                    QFBuilder qfBuilder =
                            new QFBuilder("model", "=", modelId)
                                    .add("scene", "=", sceneId)
                                    .add("fy", "=", fyId)
                                    .add("period", "=", periodId)
                                    .add("entity", "=", entityId);
                    DynamicObjectCollection eseqAscList =
                            QueryServiceHelper.query(
                                    "bcm_exchagerate",
                                    "id, eseq",
                                    qfBuilder.toArray(),
                                    "eseq desc",
                                    1);
                    Integer seq =
                            eseqAscList != null && eseqAscList.size() > 0
                                    ? eseqAscList.get(0).getInt("eseq")
                                    : 0;
                    return new AtomicInteger(seq != null ? seq + 1 : 0);
                })
                .getAndIncrement();
    }

}
