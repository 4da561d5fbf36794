/*
 * Decides which organisation members of a consolidation model are in force for a given year and
 * period, and which name each one carries at the period's end date, from its business-change
 * records (bizchangerds) and name-change records (namechangerds). The entry points load change
 * records by org id and take one of two paths, chosen by the model parameter isMergeInfoStruct.
 * One path, filterOrgsByVersionNew, picks one suitable record per org and combines it with
 * merge-structure settings. The other, filterOrgsByVersion, walks the raw rows and builds keep and
 * delete sets. Both paths drop every descendant of an org judged not in force, and both can fill
 * the sorted dictionary held on the FilterOrgStructParam. Alongside sit checks on the order of
 * change types, period and model date builders, and thread-cache helpers for effective names.
 */
package kd.fi.bcm.business.dimension.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no instance state. Results are shared only through the FilterOrgStructParam passed in,
 * including its sorted dictionary, and through ThreadCache entries keyed by ids or by cube, year,
 * period and scenario.
 */
public class EntityVersioningUtil {
    /**
     * Used only to log the case where the model defines no business change types, just before that
     * case throws.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, EntityVersioningUtil.class);

    /**
     * 根据过滤条件过滤树形结构的节点
     *
     * @param param 过滤条件
     * @param orgs  要过滤的节点数据，只会减少不会增加
     * @return 被过滤掉的树节点ID
     */
    public static List<Long> filterOrgsByMergeStruct(FilterOrgStructParam param, List<DynamicObject> orgs) {
        // Collects the ids of the rows that are dropped. It stays empty on empty input, and
        // callers can still add to it because it is a mutable list.
        List<Long> removeNodes = new ArrayList<>();
        if (orgs.isEmpty()) {
            return removeNodes;
        }
        // The field names depend on param.getFrom(). For example FROM_REPORT reads "entity.id",
        // "entity.number" and "entity.name", while FROM_CHECK reads "org.id" and so on.
        String keyId = getOrgKey("id", param.getFrom());
        String keyNumber = getOrgKey("number", param.getFrom());
        String keyName = getOrgKey("name", param.getFrom());
        // Takes the merge-structure path only when the model enables isMergeInfoStruct. Otherwise
        // it takes the older change-record path in the else branch.
        if (ConfigServiceHelper.getBoolParam(param.getModelId(), "isMergeInfoStruct")) {
            // The map holds org id to the name in force at the period end. An org missing from it
            // is treated as not in force.
            Map<Long, String> effectiveOrg = filterEffectiveOrgByMergeStruct(param, orgs.stream().map(p -> p.getLong(keyId)).collect(Collectors.toList()));
            // 变更名称
            DataEntityPropertyCollection properties = orgs.get(0).getDataEntityType().getProperties();
            // Only the first row's entity type is inspected, so all rows in orgs are expected to
            // share one type. Names are rewritten only when that type has a name, entity or org
            // property.
            boolean canUpdateName = properties.containsKey("name") || properties.containsKey("entity") || properties.containsKey("org");
            // Removes the ineffective rows from the caller's list in place and records their ids.
            // Each kept row may get its displayed name replaced by the effective one.
            orgs.removeIf(org -> {
                long orgId = org.getLong(keyId);
                if (effectiveOrg.containsKey(orgId)) {
                    // 生效则检查名称变更
                    if (canUpdateName) {
                        updateSuitableOrgName(org, effectiveOrg.get(orgId), keyNumber, keyName);
                    }
                    return false;
                } else {
                    removeNodes.add(orgId);
                    return true;
                }
            });
        } else {
            // Starts by assuming every row is removed. filterOrgsByVersion prunes orgs itself, and
            // every id it returns in its map is then taken back out of removeNodes.
            orgs.forEach(org -> removeNodes.add(org.getLong(keyId)));
            // The change records are loaded fresh for the ids still in orgs. The from value
            // selects the id field used to match rows inside filterOrgsByVersion.
            Map<Long, String> orgChanged = filterOrgsByVersion(orgs, param.getModelId(), param.getYearNum(), param.getPeriodId(), getOrgChangeRecords(orgs.stream().map(p -> p.getLong(keyId)).collect(Collectors.toList())), param.getFrom(), param);
            removeNodes.removeAll(orgChanged.keySet());
        }
        return removeNodes;
    }

    /**
     * Loads all change rows for the given ids, then applies the same isMergeInfoStruct switch as
     * filterOrgsByMergeStruct. An empty id collection short-circuits to an immutable empty map.
     */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        List<DynamicObject> orgChangeRecords = getOrgChangeRecords(orgIds);
        if (ConfigServiceHelper.getBoolParam(param.getModelId(), "isMergeInfoStruct")) {
            // New path. Each org's effective name comes from the record chosen as suitable for the
            // period.
            return filterOrgsByVersionNew(param, orgChangeRecords);
        } else {
            // In the older path the loaded records are passed both as the list to prune and as the
            // change records, so the queried collection itself is filtered.
            return filterOrgsByVersion(orgChangeRecords, param.getModelId(), param.getYearNum(), param.getPeriodId(), orgChangeRecords, param.getFrom(), param);
        }
    }

    /**
     * Builds the map of org id to effective name from already loaded change rows. It does not
     * touch caller-held org rows.
     */
    public static Map<Long, String> filterOrgsByVersionNew(FilterOrgStructParam param, List<DynamicObject> orgChangeRecords) {
        if (orgChangeRecords.isEmpty()) {
            return Collections.emptyMap();
        }
        // Sized for the worst case in which every row is a distinct org that stays effective.
        Map<Long, String> effectiveOrgMap = new HashMap<>(orgChangeRecords.size());
        long modelId = param.getModelId();
        long sceneId = param.getSceneId();
        String yearNum = param.getYearNum();
        long periodId = param.getPeriodId();
        // The merge-structure settings are keyed by year id, so the year number is resolved
        // through the model's number first.
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId), yearNum);
        Long yearId = yearNode.getId();
        int from = param.getFrom();
        boolean isCheckStructInfo = param.isCheckStructInfo();
        // A non-null specialLastDate switches to day-based evaluation. It replaces the period end
        // date, and isRightOrgVersion treats some change types as not in force under this mode.
        boolean isCalDayArchitect = param.specialLastDate() != null;
        Date[] datePair = PeriodUtils.calcStartAndEndDate(yearNum, periodId);
        Date firstDate = datePair[0];
        // Rebuilding the Date from year, month and day drops the time of day, so the special date
        // compares as local midnight.
        Date lastDate = isCalDayArchitect ? new Date(param.specialLastDate().getYear(), param.specialLastDate().getMonth(), param.specialLastDate().getDate()) : datePair[1];

        // 开始日期结束日期为空
        if (firstDate == null || lastDate == null) {
            // Without a full date range no org can be judged, so an empty map is returned and
            // every org is treated as not in force.
            return effectiveOrgMap;
        }
        // 合并结构设置
        Table<String, String, Boolean> allMerge = InvestServiceHelper.getMergeStructInfoSetting(modelId, sceneId, yearId, periodId);
        // 业务变更类型
        Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(modelId);
        // 业务变更日期排序
        Comparator<DynamicObject> bizchangeComparator = comparing(p -> p.getDate("bizchangerds.bizeffdate"));
        // 名称变更日期排序
        Comparator<DynamicObject> namechangeComparator = comparing(p -> p.getDate("namechangerds.nameeffdate"));
        // 以组织id单独分组的变更记录
        Map<Long, List<DynamicObject>> groupByRecords = orgChangeRecords.stream().collect(Collectors.groupingBy(p -> p.getLong("id")));

        // Keyed by org number and org id. It is filled only when the param asks for a sorted
        // dictionary, and sortEffRecordDictionary reads it later.
        Table<String, Long, DynamicObject> effRecordDictionary = HashBasedTable.create();
        // Each org is decided on its own rows. The rows come from a flattened query, so one org
        // can have several.
        groupByRecords.forEach((orgId, value) -> {
            // 办理业务获取生效版本 与 生效名称
            List<DynamicObject> records = value.stream().sorted(bizchangeComparator.thenComparing(namechangeComparator)).collect(Collectors.toList());
            // Takes the earliest record whose business and name ranges both cover lastDate, or
            // whose business or name effective date is null.
            Optional<DynamicObject> recordOp = records.stream().filter(dyn -> isSuitableRecord(dyn, firstDate, lastDate)).findFirst();
            // When no record fits, it falls back to the first row of the group in query order, not
            // the sorted order. That fallback still supplies the name and change type.
            DynamicObject defRecord = recordOp.orElseGet(() -> groupByRecords.get(orgId).get(0));

            // A change-type code that the model does not define yields null here, which the next
            // branch treats as effective.
            ChangeTypeModel bizCt = bizChanges.get(defRecord.getString("bizchangerds.changetype"));
            String name = (String) DynUtils.getProperty(defRecord, "namechangerds.namerds");
            // 找不到业务变更类型的记录不过滤，直接视为生效
            if (bizCt == null) {
                effectiveOrgMap.put(orgId, name);
            } else {
                String number = (String) DynUtils.getProperty(defRecord, "number", "");
                // Looks up the merge-structure setting for the parent number and org number pair.
                // See queryDefaultMergeStruct for how from changes the meaning.
                Boolean isMergeStruct = queryDefaultMergeStruct(allMerge, from, (String) DynUtils.getProperty(defRecord, "parent.number"), number);
                // 校验合并结构信息时，以合并结构设置为初始结果
                Boolean isEffectiveOrg = isCheckStructInfo && isMergeStruct;
                //以双生效日期(业务生效日期，名称生效日期)判定是否生效,默认以业务生效日期为准，若业务生效日期大于会计期间最大日期则此分录无效，废弃的组织也无效
                if (recordOp.isPresent()) {
                    // Reached only when a suitable record exists. Otherwise the result stays the
                    // merge-structure flag, which is false unless isCheckStructInfo is set. For
                    // example, a fallback record with isCheckStructInfo false drops the org.
                    Date bizEffDate = defRecord.getDate("bizchangerds.bizeffdate");
                    // 默认版本检查
                    isEffectiveOrg = isEffectiveOrg || isRightOrgVersion(firstDate, bizEffDate, bizCt, isCalDayArchitect);
                    // 还在某些特殊场景判定为无效
                    isEffectiveOrg = isSpecialRightOrgVersion(modelId, firstDate, bizEffDate, bizCt, from, isEffectiveOrg);
                }
                // Only effective orgs are named in the result, and only they enter the sort
                // dictionary.
                if (isEffectiveOrg) {
                    effectiveOrgMap.put(orgId, name);
                    if (param.isOpenSortedDictionary()) {
                        // Stored under its own number and id. dealNonEffectiveChildren may still
                        // remove it if an ancestor turns out not to be in force.
                        effRecordDictionary.put(number, orgId, defRecord);
                    }
                }
            }
        });
        // 开启自动删除下级时，若一个组织版本不生效，那其下所有子节点全作废。
        dealNonEffectiveChildren(modelId, groupByRecords.keySet(), effectiveOrgMap.keySet(), effRecordDictionary, param.isAutoDelChild());
        //开启排序字典才会进行排序
        sortEffRecordDictionary(effRecordDictionary, param);
        // Both the key set of this map and the groupByRecords key set may have been shrunk in
        // place by dealNonEffectiveChildren.
        return effectiveOrgMap;
    }

    /**
     * Turns the effective-record table into integer sort keys in param.getSortedDictionary(), one
     * per org number and id pair.
     */
    private static void sortEffRecordDictionary(Table<String, Long, DynamicObject> effRecordDictionary, FilterOrgStructParam param) {
        // Does nothing unless sorting was requested and at least one effective record exists.
        if (param.isOpenSortedDictionary() && !effRecordDictionary.isEmpty()) {
            Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(param.getModelId());
            // The offset leaves room for the change-type seq below the date rank. With 7 change
            // types, 7/10 is 0 and the offset is 10. With 15 types, 15/10 is 1 and the offset is
            // 100.
            int offset = (int) Math.pow(10, bizChanges.size() / 10 + 1);
            // Sorts by business effective date, latest first. Because comparing puts nulls first,
            // the reversal puts null dates last.
            Comparator<DynamicObject> bizeffComparator = comparing(p -> (Date) DynUtils.getProperty(p, "bizchangerds.bizeffdate")).reversed();
            Integer curDseq = 0;
            Date curDate = null;
            // Each row of the table, one org number, is ranked separately, so date ranks restart
            // at 1 per number.
            for (Map<Long, DynamicObject> groupMap : effRecordDictionary.rowMap().values()) {
                List<DynamicObject> groupList = groupMap.values().stream().sorted(bizeffComparator).collect(Collectors.toList());
                for (DynamicObject p : groupList) {
                    Date bizeffdate = (Date) DynUtils.getProperty(p, "bizchangerds.bizeffdate");
                    String bizType = (String) DynUtils.getProperty(p, "bizchangerds.changetype");
                    String number = (String) DynUtils.getProperty(p, "number");
                    // Equal dates share a rank, and each new date raises it by one. For dates D3 >
                    // D2 = D2 the ranks are 1, 2, 2.
                    if (curDate == null || !curDate.equals(bizeffdate)) {
                        curDseq++;
                        curDate = bizeffdate;
                    }
                    ChangeTypeModel changeType = bizChanges.get(bizType);
                    // Records whose change type is unknown to the model get no sort key.
                    if (changeType != null) {
                        // 排序值 = 变更日期序号 * 偏移量 + 变更类型序号
                        param.getSortedDictionary().put(number, p.getLong("id"), curDseq * offset + changeType.seq());
                    }
                }
                // Resets the rank and the previous date so that the next org number starts again
                // at rank 1.
                curDseq = 0;
                curDate = null;
            }
        }
    }

    /**
     * 根据变更日期、父组织、业务变更类型 进行排序
     *
     * @param modelNum        体系
     * @param mergeNum        合并信息编码
     * @param effectOrg       有效的组织
     * @param sortedDictionary 待排序的内容
     * @return 顺序
     */
    public static Map<String, List<Long>> sortOrgByChangeType(String modelNum, String mergeNum, Collection<Long> effectOrg, Table<String, Long, Integer> sortedDictionary) {
        // The merge number wrapped in "!" is searched for inside each node's long number to test
        // whether the org sits under that merge node.
        String mergeNumSeparator = "!" + mergeNum + "!";
        // Maps each org number in the dictionary to its ordered list of org ids. Numbers whose
        // filtered list is empty are left out.
        Map<String, List<Long>> sortedOrgMap = new HashMap<>(16);
        // Each row key of the dictionary is one org number. Its columns are the org ids recorded
        // under that number.
        for (String memNum : sortedDictionary.rowKeySet()) {
            if (StringUtils.equals(mergeNum, memNum)) {
                // 组织本身的合并结构编码排了序的
                sortedOrgMap.put(memNum, new ArrayList<>(sortedDictionary.row(memNum).keySet()));
                continue;
            }
            // Keeps ids that are effective and, when mergeNum is given, lie under it. It then
            // sorts by the stored key, breaks ties through ancestors, and finally breaks ties by
            // tree level.
            List<Long> resultList = sortedDictionary.row(memNum).entrySet().stream()
                    .filter(p -> effectOrg.contains(p.getKey()) && (mergeNum == null ||
                            BcmThreadCache.findNodeById(modelNum, "Entity", p.getKey()).getLongNumber().contains(mergeNumSeparator)))
                    .sorted((p1, p2) -> {
                        // 按sort先排序
                        int result = Integer.compare(p1.getValue(), p2.getValue());
                        // For equal keys it climbs p2's ancestors and compares each one with p1's
                        // ancestor of the same number. The first differing pair of stored keys
                        // decides, with a missing key counting as 0.
                        if (result == 0) {
                            // 把父节点的组织ID全找出来
                            IDNumberTreeNode p1Node = BcmThreadCache.findNodeById(modelNum, "Entity", p1.getKey());
                            // p1's ancestors up to mergeNum are computed once per thread for each
                            // merge number and org id through BcmThreadCache, because the
                            // comparator may run many times.
                            Map<String, IDNumberTreeNode> p1ParentMap = BcmThreadCache.get("initParentOrgs", mergeNum, p1.getKey(),
                                    () -> TreeStructureServiceHelper.initParentOrgs(p1Node, mergeNum, new HashMap<>(3)));
                            IDNumberTreeNode p2Node = BcmThreadCache.findNodeById(modelNum, "Entity", p2.getKey());
                            // Starts the climb at p2 itself. The first getParent moves one level
                            // up before any lookup.
                            IDNumberTreeNode p2ParNode = p2Node;
                            do {
                                p2ParNode = p2ParNode.getParent();
                                // Only an ancestor number shared by both orgs is compared.
                                // Ancestors that only p2 has are skipped.
                                IDNumberTreeNode p1ParNode = p1ParentMap.get(p2ParNode.getNumber());
                                if (p1ParNode != null) {
                                    Integer p1Prior = sortedDictionary.get(p1ParNode.getNumber(), p1ParNode.getId());
                                    Integer p2Prior = sortedDictionary.get(p2ParNode.getNumber(), p2ParNode.getId());
                                    result = Integer.compare(p1Prior == null ? 0 : p1Prior, p2Prior == null ? 0 : p2Prior);
                                }
                            } while (result == 0 && !p2ParNode.getNumber().equals("Entity") && !p2ParNode.getNumber().equals(mergeNum));
                            // 再把层级排了
                            result = result == 0 ? Integer.compare(p1Node.getLevel(), p2Node.getLevel()) : result;
                        }
                        // When keys and ancestors all tie, the shallower node sorts first by its
                        // level.
                        return result;
                    }).map(Map.Entry::getKey).collect(Collectors.toList());
            if (!CollectionUtil.isEmpty(resultList)) {
                sortedOrgMap.put(memNum, resultList);
            }
        }
        return sortedOrgMap;
    }

    /**
     * Compares rows by a date key with null treated as smallest, so rows without a date come first
     * in ascending order.
     */
    public static Comparator<DynamicObject> comparing(Function<DynamicObject, Date> keyExtractor) {
        Objects.requireNonNull(keyExtractor);
        return new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject c1, DynamicObject c2) {
                Date c1Date = keyExtractor.apply(c1);
                Date c2Date = keyExtractor.apply(c2);
                // Two null dates are equal. One null date sorts before the other, whatever that
                // other date is.
                if (c1Date == null && c2Date == null) {
                    return 0;
                } else if (c1Date == null) {
                    return -1;
                } else if (c2Date == null) {
                    return 1;
                } else {
                    return c1Date.compareTo(c2Date);
                }
            }
        };
    }

    /**
     * 查询组织默认合并结构
     *
     * @param allMerge 合并信息表
     * @param from     来源,合并结构来源下有设置即为True
     * @param pOrg     父编码
     * @param orgNum   组织编码
     * @return 是否是默认合并结构
     */
    private static Boolean queryDefaultMergeStruct(Table<String, String, Boolean> allMerge, int from, String pOrg, String orgNum) {
        // The table maps parent number and org number to the stored setting. A missing pair gives
        // null.
        Boolean isMergeStruct = allMerge.get(pOrg, orgNum);
        // For FROM_MERGESTRUCT, any stored entry counts as true, even one stored as false.
        if (isMergeStruct != null && from == FilterOrgStructParam.FROM_MERGESTRUCT) {
            return Boolean.TRUE;
        }
        // Otherwise only an explicit TRUE counts. Both a missing entry and FALSE give false.
        return Boolean.TRUE.equals(isMergeStruct);
    }

    /**
     * 适用变更记录的判定:
     * 1.业务变更日期区间包含期末
     * 2.名称变更日期区间包含期末
     * 如果办理业务中日期有空值，默认生效
     *
     * @param changeRecord 变更记录
     * @param firstDate    期间开始日期
     * @param lastDate     期间结束日期
     * @return 是否是生效版本
     */
    private static boolean isSuitableRecord(DynamicObject changeRecord, Date firstDate, Date lastDate) {
        // Without both period dates no record can be judged suitable.
        if (firstDate == null || lastDate == null) {
            return false;
        } else {
            Date nameEffDate = changeRecord.getDate("namechangerds.nameeffdate");
            Date nameExpDate = changeRecord.getDate("namechangerds.nameexpdate");
            Date bizEffDate = changeRecord.getDate("bizchangerds.bizeffdate");
            Date bizExpDate = changeRecord.getDate("bizchangerds.bizexpdate");
            // A record with no business or no name effective date is always suitable. Otherwise
            // both ranges must contain lastDate, inclusive at both ends, with a null expiry date
            // meaning open-ended.
            return bizEffDate == null || nameEffDate == null
                    || (isBetweenDateRange(bizEffDate, bizExpDate, lastDate) && isBetweenDateRange(nameEffDate, nameExpDate, lastDate));
        }
    }

    /**
     * 处理非生效组织的子组织：开启自动删除下级时，非生效组织的所有下级组织全部作废。
     *
     * @param orgList         要处理的树形结构
     * @param effectiveOrg    最终生效的组织
     */
    public static void dealNonEffectiveChildren(long modelId, Collection<Long> orgList, Collection<Long> effectiveOrg,
                                                Table<String, Long, DynamicObject> effRecordDictionary, boolean isAutoDelChild) {
        // The tree lookup needs the model number, not the id.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Iterates over a copy because the loop removes ids from orgList. Callers pass map key
        // sets, so those removals also drop entries from the backing maps.
        new ArrayList<>(orgList).forEach(orgId -> {
            // The node is fetched even when isAutoDelChild is false, although it is used only
            // inside the branch below.
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNumber, "Entity", orgId);
            // The contains check skips orgs already removed as descendants of an earlier org. Such
            // an org has no subtree left to process.
            if (isAutoDelChild && !effectiveOrg.contains(orgId) && orgList.contains(orgId)) {
                // 作废节点和其下级全部去除
                orgNode.getAllChildren().forEach(child -> {
                    orgList.remove(child.getId());
                    effectiveOrg.remove(child.getId());
                    effRecordDictionary.remove(child.getNumber(), child.getId());
                });
            }
        });
    }

    /**
     * 获取生效的期间参数下的组织
     *
     * @param params 多个期间的参数
     * @param orgIds 要过滤的组织id
     * @return 在最后一个期间生效的组织id与组织数据
     */
    public static Map<Long, DynamicObject> getEffectiveOrgNameByPY(List<FilterOrgStructParam> params, List<Long> orgIds) {
        // Only the param whose period ends latest is used. Names in force at that period's end are
        // applied to every org.
        FilterOrgStructParam param = getLatestPY(params);
        Map<Long, String> id2Names = filterEffectiveOrgByMergeStruct(param, orgIds);
        // Only effective ids are queried again, so orgs not in force are absent from the result.
        QFilter qFilter = new QFilter("id", "in", id2Names.keySet());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,simplename,isleaf", new QFilter[]{qFilter});
        for (DynamicObject org : doc) {
            // Replaces the stored name with the effective one. If the effective name is null, the
            // name is set to null.
            org.set("name", id2Names.get(org.getLong("id")));
        }
        // Duplicate ids keep the first row.
        return doc.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
    }

    /**
     * Returns the param whose period end date is latest, or null when the list is empty or no
     * period row loads.
     */
    public static FilterOrgStructParam getLatestPY(List<FilterOrgStructParam> params) {
        FilterOrgStructParam latestParam = null;
        Date lastDate = null;
        if (params.isEmpty()) {
            return null;
        }
        List<Long> periodIds = params.stream().map(m -> m.getPeriodId()).collect(Collectors.toList());
        // Loads the period rows directly, one query for all params.
        DynamicObject[] periods = getSPeriods(periodIds);
        if (periods.length == 0) {
            return null;
        }
        // Indexes period rows by id so each param can find its own period row.
        Map<Long, DynamicObject> id2Dys = Arrays.asList(periods).stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (FilterOrgStructParam param : params) {
            DynamicObject model = getModelFilter(param.getModelId());
            // Computes the period end from the model's year-start setting and the period's exp
            // month and day. See getFilterDay.
            Date endDate = getFilterDay(false, model, param.getYearNum(), id2Dys.get(param.getPeriodId()));
            if (lastDate == null) {
                lastDate = endDate;
                latestParam = param;
            } else if (lastDate.compareTo(endDate) < 0) {
                lastDate = endDate;
                latestParam = param;
            }
        }
        return latestParam;
    }

    /**
     * Applies rules that depend on the caller's source and can only turn an effective result into
     * false. Every case not matched returns isEffectiveOrg unchanged.
     */
    private static Boolean isSpecialRightOrgVersion(long modelId, Date firstDate, Date bizEffDate, ChangeTypeModel bizCt, int from, Boolean isEffectiveOrg) {
        String bizCtStr = bizCt.getRealChangeType();
        // For FROM_CHECKELIM with a liquidation or same-control disposal, the model parameter
        // isCheckOrgDisposal decides the outcome, traced below.
        if (from == FilterOrgStructParam.FROM_CHECKELIM) {
            //动态子系统-出表、集团控制关系解除
            if (OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(bizCtStr) || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(bizCtStr)) {
                String checkOrgDisposal = ConfigServiceHelper.getStringParam(modelId, "isCheckOrgDisposal");
                // With "1", every such disposal is not in force.
                if ("1".equals(checkOrgDisposal)) {
                    return false;
                } else if (!"0".equals(checkOrgDisposal) && !"".equals(checkOrgDisposal)) {
                    // With "2", the disposal is not in force when it took effect in an earlier
                    // calendar year than the period start. For example, start 2024-01-01 and
                    // effect 2023-06-30 gives a year difference of 1, so the result is false.
                    // Values other than "0", "1", "2" and "" change nothing.
                    if ("2".equals(checkOrgDisposal) && DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                        return false;
                    }
                } else if (firstDate.compareTo(bizEffDate) > 0) {
                    return false;
                }
            }
        } else if (from == FilterOrgStructParam.FROM_REPORT_SAME) {
            //期初前生效的集团控制关系解除失效
            if (OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(bizCtStr)) {
                // For FROM_REPORT_SAME, a same-control disposal that took effect before the period
                // start is not in force.
                if (firstDate.compareTo(bizEffDate) > 0) {
                    return false;
                }
            }
        }
        return isEffectiveOrg;
    }

    /**
     * Writes the effective name into the row under the source-specific name key.
     */
    private static void updateSuitableOrgName(DynamicObject org, String name, String keyNumber, String keyName) {
        // 集团默认跳过名称
        if ("Entity".equals(org.getString(keyNumber))) {
            return;
        }
        //名称变更或从基础资料里取
        if (name != null) {
            org.set(keyName, name);
        }
    }

    /**
     * 检查组织的业务生效日期是否合理
     *
     * @param firstDate        期间日期
     * @param bizEffDate       组织生效时间
     * @param bizCt            业务变更类型
     * @param isCalDayArchitect 是否按指定日期计算
     * @return 是否是合理的版本
     */
    private static boolean isRightOrgVersion(Date firstDate, Date bizEffDate, ChangeTypeModel bizCt, boolean isCalDayArchitect) {
        // A record without a business effective date is always taken as a valid version.
        if (bizEffDate == null) {
            return true;
        }
        String bizCtStr = bizCt.getRealChangeType();
        // A disable-type record is never valid.
        if (OrgBizChangeTypeEnum.disable.getValue().equals(bizCtStr)) {
            return false;
        }
        if (OrgBizChangeTypeEnum.newSetMergeDisable.getValue().equals(bizCtStr)) {
            // A new-merge-disable record is invalid in day-based mode, or when it took effect
            // before the period's first day.
            if (isCalDayArchitect || firstDate.compareTo(bizEffDate) > 0) {
                return false;
            }
        }
        //change为2的变更类型，按指定日期计算或在以前年度生效时为非生效版本
        if ("2".equals(bizCt.change())) {
            // A type whose change flag is "2" is invalid in day-based mode, or when it took effect
            // in an earlier calendar year. For example, a period starting in 2024 and an effect in
            // 2023 gives a difference of 1, so the result is false.
            if (isCalDayArchitect || DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询组织的业务变更历史记录
     *
     * @param orgs 部分组织id集合
     * @return 这些组织的业务变更历史记录
     */
    public static DynamicObjectCollection getOrgChangeRecords(Collection<Long> orgs) {
        // Filters by org id only. The model is not part of the filter.
        QFilter qcs = new QFilter("id", "in", orgs);
        // Callers group the result by id and read the entry fields by their dotted names, so one
        // org can return several rows.
        String fields = "parent.id,parent.number,id,name,number,isleaf,longNumber,bizchangerds.changetype,"
                + " bizchangerds.bizeffdate, bizchangerds.bizexpdate,"
                + " namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate";
        return QueryServiceHelper.query("bcm_entitymembertree", fields, new QFilter[]{qcs});
    }

    /**
     * 复制orgChangeRecords结构
     *
     * @param orgs 部分组织id集合
     * @return 这些组织的业务变更历史记录
     */
    public static DynamicObjectCollection getOrgChangeRecordNoName(Collection<Long> orgs) {
        // Same shape as getOrgChangeRecords. The name columns are filled by aliases from the org's
        // own name and its business dates.
        QFilter qcs = new QFilter("id", "in", orgs);
        String fields = "parent.id,parent.number,id,name,number,isleaf,longNumber,bizchangerds.changetype,"
                + " bizchangerds.bizeffdate, bizchangerds.bizexpdate,"
                + " name as namechangerds.namerds,bizchangerds.bizeffdate as namechangerds.nameeffdate,bizchangerds.bizexpdate as namechangerds.nameexpdate";
        return QueryServiceHelper.query("bcm_entitymembertree", fields, new QFilter[]{qcs});
    }

    /**
     * 获取某个目标体系的开始年度，年度开始月份，年度开始时间的服务
     *
     * @param modelId 目标体系ID
     * @return 目标体系数据包
     */
    public static DynamicObjectCollection queryFYFirstDay(Object modelId) {
        // startfy, beginyearofmonth and beginperiod are the inputs checkModelDate needs to rebuild
        // the model's first day.
        String selectFields = "startfy,beginyearofmonth,beginperiod";
        // 1. 查询条件：体系ID
        QFilter filter1 = new QFilter("id", "=", LongUtil.toLong(modelId));
        // 2. 组装查询条件数组
        QFilter[] filters = {filter1};
        // 3.传参(实体名称、查询字段、查询条件)，执行查询
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_model", selectFields, filters);
        return dcs;
    }

    /**
     * 获取某个目标体系的开始年度，年度开始月份，年度开始时间，得到生效日期不能早于的时间
     *
     * @param modelId
     * @param date
     * @return 校验提示，通过时为空串
     */
    public static String checkModelDate(Object modelId, Date date) {
        // Checks only when exactly one model row is found. Otherwise it returns the empty string,
        // meaning passed.
        DynamicObjectCollection dcs = queryFYFirstDay(modelId);
        if (dcs != null && dcs.size() == 1) {
            String startfy = dcs.get(0).getString("startfy");
            String beginyearofmonth = dcs.get(0).getString("beginyearofmonth");
            String beginperiod = dcs.get(0).getString("beginperiod");
            // The start year is startfy plus 1996. For example, startfy "25" gives 2021. A
            // non-numeric value throws NumberFormatException.
            int fyyear = Integer.parseInt(startfy) + 1996;
            int fymonth = Integer.parseInt(beginperiod);
            // A model whose year begins in the previous calendar year moves the start year back by
            // one.
            if (FyEnum.PRE.index.equals(beginyearofmonth)) {
                fyyear--;
            }
            LocalDate ld = LocalDate.of(fyyear, fymonth, 1);
            ZoneId zd = ZoneId.systemDefault();
            ZonedDateTime zdt = ld.atStartOfDay(zd);
            // Midnight at the system default zone on the first day of the start month.
            Date modelEffDate = Date.from(zdt.toInstant());
            // A null date fails, as does any date before that day. A date equal to it passes.
            if (date == null || date.compareTo(modelEffDate) < 0) {
                String strfymonth = "";
                // Pads the month to two digits for the message, so 3 becomes "03".
                if (fymonth < 10)
                    strfymonth = "0" + fymonth;
                else {
                    strfymonth = String.valueOf(fymonth);
                }
                // The message shows the earliest allowed date as year, padded month and day 01.
                return String.format(ResManager.loadKDString("生效日期不可为空且不可早于%1$s-%2$s-01。", "EntityVersioningUtil_0", "fi-bcm-business", new Object[0]), fyyear, strfymonth);
            }
        }
        // The empty string signals that the date is acceptable.
        return "";
    }

    /**
     * 获得对应来源的key
     *
     * @param key  原有的key
     * @param from 来源
     * @return 返回对应来源的key
     */
    private static String getOrgKey(String key, int from) {
        // FROM_REPORT and FROM_TASK read fields under "entity.", FROM_CHECK under "org.", and
        // FROM_COMMON and any other source read them with no prefix.
        String prefix;
        if (from == FilterOrgStructParam.FROM_COMMON) {
            prefix = "";
        } else if (from == FilterOrgStructParam.FROM_REPORT) {
            prefix = "entity.";
        } else if (from == FilterOrgStructParam.FROM_CHECK) {
            prefix = "org.";
        } else if (from == FilterOrgStructParam.FROM_TASK) {
            prefix = "entity.";
        } else {
            prefix = "";
        }
        return prefix + key;
    }

    /**
     * 构建组织collection
     *
     * @param entityName 实体名称
     * @param filters    过滤器
     * @param orderBys   排序字段
     * @return
     */
    public static DynamicObjectCollection getOrgCollection(String entityName, QFilter[] filters, String orderBys) {
        // Copies the cached rows into a new collection so callers get a mutable list of the listed
        // fields.
        DynamicObjectCollection coll = new DynamicObjectCollection();
        // loadFromCache returns a map keyed by id. Only its values are kept, in the map's
        // iteration order.
        coll.addAll(BusinessDataServiceHelper.loadFromCache(entityName,
                "id,name,number,parent.id,isleaf,storagetype,orgcode,currency",
                filters, orderBys).values());
        return coll;
    }

    /**
     * 根据组织的有效期间过滤无效的组织，并校验合并结构信息
     *
     * @param orgTree
     * @param modelId
     * @param yearId
     * @param periodId
     * @param sceneId
     */
    @Deprecated
    public static void filterVersionOrgTree(List<DynamicObject> orgTree, long modelId, long yearId, long periodId, long sceneId) {
        // The year number is needed because FilterOrgStructParam takes the number, not the id.
        String yearNum = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree", "number").getString("number");
        FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId), sceneId, yearNum, periodId);
        // 过滤合并信息设置部分
        param.setCheckStructInfo(true);
        // Prunes orgTree in place. The list of removed ids that filterOrgsByMergeStruct returns is
        // discarded.
        filterOrgsByMergeStruct(param, orgTree);
    }

    /**
     * Tests start ≤ date ≤ end, with a null end meaning no upper bound. Hours, minutes and seconds
     * of start and end are set to zero on the passed Date objects themselves first.
     */
    private static boolean isBetweenDateRange(Date start, Date end, Date date) {
        start.setHours(0);
        start.setMinutes(0);
        start.setSeconds(0);
        if (end != null) {
            end.setHours(0);
            end.setMinutes(0);
            end.setSeconds(0);
        }

        // Both bounds are inclusive. For example, a start of 2024-03-01 10:00 is cut to 00:00, so
        // it equals a lastDate of 2024-03-01 00:00 and the test passes.
        return start.compareTo(date) <= 0 && (end == null || end.compareTo(date) >= 0);
    }

    /**
     * Returns the first record, in entry seq order, whose business and name ranges both contain
     * the period end. It returns null when period dates are missing, and a new empty object when
     * no row matches.
     */
    private static DynamicObject getOrgBizInfo(long orgId, long modelId, long yearId, long periodId) {
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId);
        // Uses the date-time variant of the period calculation, which takes the model id.
        Date[] datePair = PeriodUtils.calcStartAndEndDateTime(modelId, yearNode.getNumber(), periodId);
        Date firstDate = datePair[0];
        Date lastDate = datePair[1];
        //期初或期末的日期为空。
        if (firstDate == null || lastDate == null) {
            return null;
        } else {
            DynamicObjectCollection allData = QueryServiceHelper.query("bcm_entitymembertree", "id, name, bizchangerds.changetype,"
                            + " bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                    new QFilter[]{new QFilter("id", "=", orgId)}, "bizchangerds.seq, namechangerds.seq");
            Iterator recIterator = allData.iterator();
            //遍历一次变更表（按seq排序）
            while (recIterator.hasNext()) {
                DynamicObject rec = (DynamicObject) recIterator.next();
                String name = rec.getString("namechangerds.namerds");
                Date bizeffdate = rec.getDate("bizchangerds.bizeffdate");
                // The first row lacking a business effective date or a name ends the search with
                // null, even if a later row would match.
                if (bizeffdate == null || name == null) {
                    return null;
                }

                Date bizexpdate = rec.getDate("bizchangerds.bizexpdate");
                Date nameeffdate = rec.getDate("namechangerds.nameeffdate");
                Date nameexpdate = rec.getDate("namechangerds.nameexpdate");
                //只取期末时刻的名称，同时要注意是否在有效期间范围
                if (bizeffdate.compareTo(lastDate) <= 0 && (bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0) && nameeffdate.compareTo(lastDate) <= 0 && (nameexpdate == null || nameexpdate.compareTo(lastDate) >= 0)) {
                    return rec;
                }
            }

            // A blank object rather than null, so callers see "found nothing in force" as
            // different from "could not judge".
            return BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        }
    }

    /**
     * 取有效版本的生效名称(取不到为空)
     *
     * @param org
     * @param modelId
     * @param yearId
     * @param periodId
     * @return
     */
    public static String getEffOrgName(DynamicObject org, long modelId, long yearId, long periodId) {
        // Returns an empty string when getOrgBizInfo gives null. Otherwise it reads the
        // name-change name if the returned type has a name property, else the plain name.
        DynamicObject orgBizInfo = getOrgBizInfo(org.getLong("id"), modelId, yearId, periodId);
        if (orgBizInfo != null) {
            DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
            if (properties != null && properties.containsKey("name")) {
                return orgBizInfo.getString("namechangerds.namerds");
            } else {
                return orgBizInfo.getString("name");
            }
        } else {
            return "";
        }
    }

    /**
     * Same as getEffOrgName but takes the org id directly.
     */
    public static String getEffOrgNameByOrgId(long orgId, long modelId, long yearId, long periodId) {
        DynamicObject orgBizInfo = getOrgBizInfo(orgId, modelId, yearId, periodId);
        if (orgBizInfo != null) {
            DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
            if (properties != null && properties.containsKey("name")) {
                return orgBizInfo.getString("namechangerds.namerds");
            } else {
                return orgBizInfo.getString("name");
            }
        } else {
            return "";
        }
    }

    // ==========================================================体系维度相关方法
    public static DynamicObject getModelFilter(Object modelId) {
        // Cached per thread under the model id plus a fixed suffix. Only id and beginyearofmonth
        // are loaded, which is all getFilterDay reads.
        return ThreadCache.get(modelId + "EntityVersioningUtil", () -> {
            return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId.toString()), "bcm_model", "id, beginyearofmonth");
        });
    }

    public static DynamicObject getPeriodFilter(Object periodId) {
        // Cached per thread under the period id plus the same suffix. It loads the eff and exp
        // month and day that getFilterDay turns into dates.
        return ThreadCache.get(periodId + "EntityVersioningUtil", () -> {
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, effmonth, effday, expmonth, expday", (new QFilter("id", "=", ConvertUtil.convertObjToLong(periodId))).toArray());
        });
    }

    public static DynamicObject[] getSPeriods(Collection<Long> periodIds) {
        // Loads the period rows without the thread cache, in one query for all ids.
        return BusinessDataServiceHelper.load("bcm_periodmembertree", "id, effmonth, effday, expmonth, expday", (new QFilter("id", "in", periodIds)).toArray());
    }

    public static DynamicObject[] getPeriods(Object modelId) {
        // Loads every period row of the model.
        return BusinessDataServiceHelper.load("bcm_periodmembertree", "id, effmonth, effday, expmonth, expday", (new QFilter("model", "=", modelId)).toArray());
    }

    public static Map<Long, DynamicObject> mapIdPeriod2Entity(Object modelId) {
        DynamicObject[] periods = getPeriods(modelId);
        // Indexes the model's periods by id. A duplicate id would make toMap throw.
        return Arrays.stream(periods).collect(Collectors.toMap((k) -> {
            return k.getLong("id");
        }, (v) -> {
            return v;
        }));
    }

    // ==========================================================体系维度相关方法

    // ==========================================================构建期间范围日期
    // 分录起止年度的关联，需要在外界做好
    public static Date getFilterDay(boolean isFirst, DynamicObject modelDo, String yearNum, DynamicObject periodDo) {
        // Turns a year number and a period row into the period's first day (isFirst) or last day.
        int year = 0;
        try {
            // Drops the first two characters of the year number and parses the rest. For example,
            // "FY2024" gives 2024.
            year = Integer.parseInt(yearNum.substring(2));
            String beginyearofmonth = modelDo.getString("beginyearofmonth");
            // As in checkModelDate, a model whose year begins in the previous calendar year moves
            // the year back by one.
            if (FyEnum.PRE.index.equals(beginyearofmonth)) {
                year -= 1;
            }
            int month = 0, day = 0;
            // isFirst picks the effective month and day. Otherwise the expiry month and day are
            // used.
            if (isFirst) {
                month = periodDo.getInt("effmonth");
                day = periodDo.getInt("effday");
            } else {
                month = periodDo.getInt("expmonth");
                day = periodDo.getInt("expday");
            }
            return getFilterDay(year, month, day);
        } catch (Exception e) {
            // Any failure gives null, including a short or non-numeric year number or a null model
            // or period row. Callers treat null as "cannot judge".
            return null;
        }
    }

    private static Date getFilterDay(int year, int month, int day) {
        try {
            // Builds a yyyy-MM-dd string with month and day padded to two digits. For example,
            // 2024, 2, 9 gives "2024-02-09".
            String yearMonth = String.valueOf(year).concat("-").concat(month < 10 ? "0" + month : String.valueOf(month));
            String dateStr = yearMonth.concat("-").concat(day < 10 ? "0" + day : String.valueOf(day));
            try {
                return DateTimeUtils.parseDate(dateStr);
            } catch (ParseException e) {
                // If parsing throws and the day is 29, it retries with 28. For example, 2023-02-29
                // becomes 2023-02-28. Any other day is parsed again unchanged.
                if (day == 29) {
                    day = day - 1;
                    dateStr = yearMonth.concat("-").concat(String.valueOf(day));
                }
                return DateTimeUtils.parseDate(dateStr);
            }
        } catch (Exception e) {
            // A failure of the second parse ends here as null.
            return null;
        }
    }
    // ==========================================================构建期间范围日期

    // ==========================================================业务变更类型校验
    // 1.不能连续新增，连续处置
    public static String checkChangetype(DynamicObjectCollection records, Object orgId, long modelId) {
        // For an existing org, the stored records are compared with the submitted ones. When the
        // count matches and every change type matches position by position, validation is skipped.
        if (QueryServiceHelper.exists("bcm_entitymembertree", orgId)) {
            DynamicObject oldRecord = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
            if (oldRecord != null) {
                DynamicObjectCollection docs = oldRecord.getDynamicObjectCollection("bizchangerds");
                if (docs.size() == records.size()) {
                    boolean needCheck = false;
                    for (int i = 0; i < docs.size(); i++) {
                        // A single position with a different change type is enough to require the
                        // full check below.
                        if (!docs.get(i).getString("changetype").equals(records.get(i).getString("changetype"))) {
                            needCheck = true;
                        }
                    }
                    if (!needCheck) {
                        return "";
                    }
                }
            }
        }
        // Walks from the last record to the first, so the failure nearest the end is reported
        // first.
        for (int i = records.size() - 1; i >= 0; i--) {
            String changetype = records.get(i).getString("changetype");
            if (i > 0) {
                // 新增的变更记录
                if (records.get(i).getLong("id") == 0L) {
                    String beforeChangetype = records.get(i - 1).getString("changetype");
                    // 不能连续新增
                    if ((beforeChangetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))
                            && (changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))
                            || checkDefinedChangetype(beforeChangetype, changetype, modelId, "add")) {
                        // The record number in the message is one-based, i+1.
                        return String.format(String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为新增类型。", "EntityVersioningUtil_2", "fi-bcm-business", new Object[0]), i + 1));
                    }
                    // 不能连续处置
                    if ((beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))
                            && (changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))
                            || checkDefinedChangetype(beforeChangetype, changetype, modelId, "disposal")) {
                        // Two disposal-type records in a row are rejected. This covers the
                        // built-in disposal types and any model type whose change flag is "2".
                        return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为处置类型。", "EntityVersioningUtil_3", "fi-bcm-business", new Object[0]), i + 1);
                    }
                    //上一条是出表，那下一条就只能是清算后重新回购新增
                    if (beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) && !changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())) {
                        return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型只能选择“清算后重新回购新增”。", "EntityVersioningUtil_4", "fi-bcm-business", new Object[0]), i + 1);
                    }
                }
            } else {
                // The first record must be one of the new-type values accepted by
                // OrgBizChangeTypeEnum.isNewTypes, whether or not it is saved.
                if (!OrgBizChangeTypeEnum.isNewTypes(changetype)) {
                    return ResManager.loadKDString("业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“新设子公司”、“并购子公司（非同控）新增”、“并购子公司（同控）新增”、“清算后重新回购新增 ”、“新设合并变更启用”。", "EntityVersioningUtil_6", "fi-bcm-business", new Object[0]);
                }
            }
        }
        return "";
    }

    /**
     * 判断上一条或者是当前增加或者删除的情况有无自定义属性为新增或者处置类型
     *
     * @param beforeChangetype 根据编码查询上一条变更类型
     * @param changetype       根据编码查询当前变更类型
     * @param modelId          根据体系查询是否存在自定义属性
     * @param flag             新增和处置的标识
     * @return
     */
    private static boolean checkDefinedChangetype(String beforeChangetype, String changetype, long modelId, String flag) {
        // Looks up both change-type numbers among the model's own types and the shared ones stored
        // with model 0.
        QFilter qf = new QFilter("number", "in", Arrays.asList(beforeChangetype, changetype));
        qf.and(new QFilter("model", "=", modelId).or("model", "=", Long.valueOf("0")));
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_invchangetype", "number, change", qf.toArray());
        // With fewer than two rows, for example one unknown number, the check reports no conflict.
        if (results != null && results.size() >= 2) {
            Map<String, List<DynamicObject>> map = results.stream().collect(Collectors.groupingBy(x -> x.getString("number")));
            String beforeChange = map.get(beforeChangetype).get(0).getString("change");
            // Init-new and new-merge-enable are forced to count as add ("1") whatever their stored
            // flag.
            if (OrgBizChangeTypeEnum.initNewlyAdded.getValue().equals(beforeChangetype) || OrgBizChangeTypeEnum.newSetMergeEnable.getValue().equals(beforeChangetype)) {
                beforeChange = "1";
            }
            // New-merge-disable is forced to count as disposal ("2").
            if (OrgBizChangeTypeEnum.newSetMergeDisable.getValue().equals(beforeChangetype)) {
                beforeChange = "2";
            }
            String change = map.get(changetype).get(0).getString("change");
            if (OrgBizChangeTypeEnum.initNewlyAdded.getValue().equals(changetype) || OrgBizChangeTypeEnum.newSetMergeEnable.getValue().equals(changetype)) {
                change = "1";
            }
            if (OrgBizChangeTypeEnum.newSetMergeDisable.getValue().equals(changetype)) {
                change = "2";
            }

            // 连续的新增情况下
            if ("add".equals(flag) && "1".equals(beforeChange) && "1".equals(change)) {
                return true;
            }
            // 连续的处置情况下
            if ("disposal".equals(flag) && "2".equals(beforeChange) && "2".equals(change)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns true when at least one direct child has a first-read record that is not a
     * liquidation or same-control disposal.
     */
    public static boolean checkChildrenIsLiquidation(Object orgId) {
        QFilter filter = new QFilter("parent", "=", orgId);
        // Ordered by dseq and then by entry seq descending, so within the same dseq a child's
        // later records come first.
        DynamicObjectCollection children = QueryServiceHelper.query("bcm_entitymembertree", "id,bizchangerds.changetype", new QFilter[]{filter}, "dseq, bizchangerds.seq desc");
        List<String> isLiquidationList = new ArrayList(10);
        List<String> notLiquidationList = new ArrayList(10);
        Iterator childIterator = children.iterator();

        while (childIterator.hasNext()) {
            DynamicObject tmp = (DynamicObject) childIterator.next();
            // Only the first row read for each child id decides. Later rows of the same child are
            // ignored.
            if (!isLiquidationList.contains(tmp.getString("id")) && !notLiquidationList.contains(tmp.getString("id"))){
                if (!tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        && !tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())){
                    notLiquidationList.add(tmp.getString("id"));
                }else {
                    isLiquidationList.add(tmp.getString("id"));
                }
            }
        }

        // An org without children returns false.
        if (notLiquidationList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkParentIsLiquidation(Object orgId) {
        // An id of "0" has no stored parent, so the answer is false without a query.
        if ("0".equals(orgId.toString())) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", orgId);
        // Ordered by the parent's entry seq descending, so the first row holds the parent's latest
        // business change.
        DynamicObjectCollection parent = QueryServiceHelper.query("bcm_entitymembertree", "parent.number,parent.bizchangerds.changetype", new QFilter[]{filter}, "parent.bizchangerds.seq desc");
        if (parent.size() > 0) {
            DynamicObject lastRecord = parent.get(0);
            String changeType = lastRecord.getString("parent.bizchangerds.changetype");
            // A parent numbered "Entity" never counts. Otherwise the parent counts when its latest
            // change is a liquidation or same-control disposal.
            if (!"Entity".equals(lastRecord.getString("parent.number")) && (OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(changeType) || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(changeType))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    // ==========================================================业务变更类型校验

    /**
     * 获得当前体系第一年第一期间的开始日期
     *
     * @param modelId
     * @return
     */
    public static Date getModelBeginDate(Object modelId) {
        // Cached in the common cache per model id. A missing model caches and returns null instead
        // of reaching the throwing overload.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getModelBeginDate-" + modelId, () -> {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,startfy,beginperiod,beginyearofmonth", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(modelId))});
            if (model == null) {
                return null;
            } else {
                return getModelBeginDate(model);
            }
        });
    }

    public static Date getModelBeginDate(DynamicObject model) {
        // This overload throws for a null model. The cached overload above guards against that
        // case itself.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("不存在该体系！", "EntityVersioningUtil_9", "fi-bcm-business", new Object[0]));
        } else {
            // Gives the same year as checkModelDate, startfy plus 1996. For example, startfy 25
            // gives 2021.
            int firstYear = model.getInt("startfy") + 1997 - 1;
            int firstMonth = model.getInt("beginperiod");
            String beginYearType = model.getString("beginyearofmonth");
            if (FyEnum.PRE.index.equals(beginYearType)) {
                firstYear -= 1;
            }

            // The Calendar fields are YEAR, MONTH (zero-based, hence minus one), DAY_OF_MONTH,
            // then HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND set to zero. The result is midnight
            // in the default time zone.
            Calendar cal = Calendar.getInstance();
            cal.set(1, firstYear);
            cal.set(2, firstMonth - 1);
            cal.set(5, 1);
            cal.set(11, 0);
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            Date time = cal.getTime();
            return time;
        }
    }

    /**
     * 获取组织有效的生成名称，缓存到线程缓存中供后续重复使用
     *
     * @param cube
     * @param orgnums
     * @param fy
     * @param period
     * @param scenarioId
     * @return
     */
    public static Map<String, String> getOrgNameByFYAndPeriod(String cube, List<String> orgnums, String fy, String period, Long scenarioId) {
        // The cache key joins cube, year, period and scenario, so different org lists for the same
        // period share one entry.
        String key = cube + fy + period + scenarioId;
        Map<String, String> res = (Map) ThreadCache.get(key, () -> {
            return loadOrgNames(cube, orgnums, fy, period, scenarioId);
        });
        // The cached map is reused only if it already holds every requested number. Otherwise it
        // is rebuilt for this list alone and replaces the entry, losing names cached for other
        // numbers.
        if (((Map) res).keySet().containsAll(orgnums)) {
            return res;
        } else {
            res = loadOrgNames(cube, orgnums, fy, period, scenarioId);
            ThreadCache.put(key, res);
            return res;
        }

    }

    public static Map<Long, String> getOrgNameByFYAndPeriodById(String cube, Long orgId, String fy, String period, Long scenarioId) {
        // The "base" suffix keeps this id-keyed map apart from the number-keyed map cached under
        // the same period.
        String key = cube + fy + period + scenarioId + "base";
        Map<Long, String> res = (Map) ThreadCache.get(key, () -> {
            return loadOrgNamesById(cube, orgId, fy, period, scenarioId);
        });
        // Reloads when the id is missing. The new map holds only this id and replaces the cached
        // one.
        if (((Map) res).containsKey(orgId)) {
            return res;
        } else {
            res = loadOrgNamesById(cube, orgId, fy, period, scenarioId);
            ThreadCache.put(key, res);
            return res;
        }
    }

    private static Map<String, String> loadOrgNames(String cube, List<String> orgnums, String fy, String period, Long scenarioId) {
        // Resolves the model from the cube number, then loads the requested orgs of that model.
        long modelId = MemberReader.findModelIdByNum(cube);
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", modelId);
        qb.and("number", "in", orgnums);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number", qb.toArray());
        List<DynamicObject> docs = new ArrayList(Arrays.asList(objs));
        // The period id comes from the period number within the cube.
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenarioId, fy, MemberReader.findPeriodMemberByNum(cube, period).getId());
        // Prunes docs in place and rewrites names to the effective ones, so orgs not in force are
        // absent from the result.
        filterOrgsByMergeStruct(param, docs);
        Map<String, String> names = new HashMap();
        docs.forEach((o) -> {
            // Uses the locale value of the possibly rewritten name.
            names.put(o.getString("number"), o.getLocaleString("name").getLocaleValue());
        });
        return names;
    }

    private static Map<Long, String> loadOrgNamesById(String cube, long orgId, String fy, String period, Long scenarioId) {
        // Single-org variant of loadOrgNames, keyed by id.
        long modelId = MemberReader.findModelIdByNum(cube);
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", modelId);
        qb.and("id", "=", orgId);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number", qb.toArray());
        List<DynamicObject> docs = new ArrayList(Arrays.asList(objs));
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenarioId, fy, MemberReader.findPeriodMemberByNum(cube, period).getId());
        filterOrgsByMergeStruct(param, docs);
        Map<Long, String> names = new HashMap();
        docs.forEach((o) -> {
            names.put(o.getLong("id"), o.getLocaleString("name").getLocaleValue());
        });
        return names;
    }


    public static List<Long> getOrgsByVersion(long modelId, long sceneId, String yearNum, long periodId, List<Long> orgids) {
        // A set, because orgs sharing ancestors would otherwise add the same ancestor twice.
        Set<Long> orgsets = new HashSet();
        Iterator orgIdIterator = orgids.iterator();

        while (orgIdIterator.hasNext()) {
            long orgid = (Long) orgIdIterator.next();
            List<Long> pids = new ArrayList();
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgid);
            // Adds the org and every ancestor below the Entity root, so an org is checked together
            // with its chain of ancestors.
            fixOrgTreeIds(org, pids);
            orgsets.addAll(pids);
        }

        List<Long> orgList = new ArrayList(orgsets);
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNum, periodId);
        Map<Long, String> effectiveOrg = filterEffectiveOrgByMergeStruct(param, orgList);// 通过合并结构取到有效的组织id
        // What remains are the ids, both inputs and their ancestors, that are not in force for the
        // period.
        orgList.removeAll(effectiveOrg.keySet());
        return orgList;
    }

    private static void fixOrgTreeIds(IDNumberTreeNode org, List<Long> pids) {
        // Stops at the node numbered as the Entity dimension root, which is never added, or at a
        // node with no parent.
        if (!DimTypesEnum.ENTITY.getNumber().equals(org.getNumber())) {
            pids.add(org.getId());
            if (org.getParent() != null) {
                fixOrgTreeIds(org.getParent(), pids);
            }

        }
    }

    /**
     * 获取曾经改过名称的数据
     */
    public static List<Long> getNameChangedOrg(long modelId) {
        // Returns the id of every row that has a name record with an expiry date.
        DynamicObjectCollection allData = queryNameChangedOrg(modelId);
        List<Long> idList = new ArrayList(16);
        Iterator dataIterator = allData.iterator();

        while (dataIterator.hasNext()) {
            DynamicObject tmp = (DynamicObject) dataIterator.next();
            idList.add(tmp.getLong("id"));
        }

        return idList;
    }


    public static DynamicObjectCollection queryNameChangedOrg(long modelId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        // A name record with an expiry date has been replaced by a later name.
        qf.add("namechangerds.nameexpdate", "is not null", (Object) null);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id", qf.toArray());
        return orgs;
    }

    /**
     * 根据组织的有效期间过滤无效的组织，并把生效名称缓存到线程中
     *
     * @param orgTree    组织id与树节点，无效组织会从中移除
     * @param modelId
     * @param sceneId
     * @param yearNum
     * @param periodId
     * @return 被过滤掉的组织id
     */
    public static List<Long> filterVersionOrgTreeNodes(Map<Long, IDNumberTreeNode> orgTree, long modelId, Long sceneId, String yearNum, long periodId) {
        // Uses a default param, so the from value is the param's default and the sorted dictionary
        // is whatever the param starts with.
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNum, periodId);
        // A live view of orgTree's keys. Removing from it below removes entries from the caller's
        // map.
        Set<Long> orgIds = orgTree.keySet();
        Map<Long, String> filterEffectiveOrgMap = filterEffectiveOrgByMergeStruct(param, new ArrayList<>(orgIds));
        List<Long> removeNodes = new ArrayList<>(orgTree.size());
        // Effective orgs stay and their names are cached. Orgs not in force leave orgTree and are
        // returned.
        orgIds.removeIf(p -> {
           if (filterEffectiveOrgMap.containsKey(p)) {
               // The name is cached under both the org id and the org number in the same thread
               // map, so that map holds both Long and String keys.
               cacheOrgNameOnThread(p, filterEffectiveOrgMap.get(p));
               cacheOrgNameOnThread1(orgTree.get(p).getNumber(), filterEffectiveOrgMap.get(p));
               return false;
           } else {
               removeNodes.add(p);
               return true;
           }
        });
        return removeNodes;
    }

    /**
     * @return 真实的组织名称
     */
    public static Map<Long, String> getRealOrgNameOnThread() {
        // The map is created empty on first access and kept for the rest of the thread cache's
        // life.
        return ThreadCache.get("orgrealnames", HashMap::new);
    }

    private static void cacheOrgNameOnThread(Long id, String name) {
        ((Map) ThreadCache.get("orgrealnames", HashMap::new)).put(id, name);
    }

    private static void cacheOrgNameOnThread1(String number, String name) {
        ((Map) ThreadCache.get("orgrealnames", HashMap::new)).put(number, name);
    }

    /**
     * Maps legacy change codes to 0, 1 or 2. For example, "3" gives "1", "6" gives "2", and any
     * unlisted code such as "7" gives "0".
     */
    private static String oldBizChangedType(String changetype) {
        // 把旧版业务变更类型归并为 0/1/2
        switch (changetype) {
            case "2":
            case "3":
            case "5":
            case "8":
                changetype = "1";
                break;
            case "4":
            case "6":
                changetype = "2";
                break;
            default:
                changetype = "0";
        }
        return changetype;
    }

    /**
     * 根据组织的有效期间过滤无效的组织，并更新生效名称
     *
     * @param doc
     * @param modelId
     * @param yearNum
     * @param periodId
     * @param changeRecords
     * @param from
     * @param param
     * @return 生效组织id与名称
     */
    @Deprecated
    private static Map<Long, String> filterOrgsByVersion(List<DynamicObject> doc, long modelId, String yearNum, long periodId, List<DynamicObject> changeRecords, int from, FilterOrgStructParam param) {
        // Filled only for rows that keep a name, in the renaming loop at the end.
        Map<Long, String> effectiveOrgMap = new HashMap(16);
        // With no change records every row is removed, because nothing can prove it in force.
        if (changeRecords.isEmpty()) {
            doc.clear();
            return effectiveOrgMap;
        }
        DynamicObject modelDo = getModelFilter(modelId);
        DynamicObject periodDo = getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        // A special last date is used as given, without the time-of-day stripping done in the new
        // path.
        Date lastDate = param.specialLastDate() == null ? EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo) : param.specialLastDate();
        // 期初或期末的日期为空。
        if (firstDate == null || lastDate == null) {
            return effectiveOrgMap;
        }
        // 业务变更类型
        Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(modelId);
        // A model without change types cannot be judged at all, so this path fails instead of
        // returning.
        if (CollectionUtils.isEmpty(bizChanges.values())) {
            log.error("EntityVersioningUtil.filterVersionOrgTreeNodes()：" + "bizChanges is null");
            throw new KDBizException("entity bizchangerds is null");
        }
        // id,名称
        Map<Long, String> nameMap = new HashMap();
        // existSet holds orgs proven in force and toDel holds orgs proven not in force. The first
        // decisive row per org settles it.
        Set<Long> existSet = new HashSet<>();
        Set<Long> toDel = new HashSet<>();
        // 动态子系统-处置类型参数
        String checkOrgDisposal = ConfigServiceHelper.getStringParam(modelId, "isCheckOrgDisposal");

        // 汇总方案业务变更排序辞典使用
        Table<String, Long, DynamicObject> effRecordDictionary = HashBasedTable.create();
        // 业务变更类型只有首个生效，其它都需废弃。名称变更只有一段区间生效，其它都需废除(有效期间范围有交叉的默认取最新的有效数据)。
        for (DynamicObject rec : changeRecords) {
            long recId = rec.getLong("id");
            String name = rec.getString("namechangerds.namerds");
            String number = rec.getString("number");
            Date bizEffDate = rec.getDate("bizchangerds.bizeffdate");
            //业务生效日期或名称为空的记录不过滤，视为存在
            if (bizEffDate != null && name != null) {
                // Skips rows of an org already settled by an earlier row.
                if (!existSet.contains(recId) && !toDel.contains(recId)) {
                    Date bizExpDate = rec.getDate("bizchangerds.bizexpdate");
                    Date nameEffDate = rec.getDate("namechangerds.nameeffdate");
                    Date nameExpDate = rec.getDate("namechangerds.nameexpdate");
                    // A business range that does not contain lastDate settles nothing, and later
                    // rows of the org are still examined.
                    if (isBetweenDateRange(bizEffDate, bizExpDate, lastDate)) {
                        ChangeTypeModel bizCtModel = bizChanges.get(rec.getString("bizchangerds.changetype"));
                        // An unknown change type settles nothing.
                        if (bizCtModel == null) {
                            continue;
                        }
                        String bizCt = bizCtModel.getRealChangeType();
                        // The checks below mirror isRightOrgVersion and isSpecialRightOrgVersion.
                        // Each failure puts the org in toDel.
                        if (bizCt.equals(OrgBizChangeTypeEnum.disable.getValue())) {
                            toDel.add(recId);
                            continue;
                        }
                        //change为2的变更类型在以前年度生效时为非生效版本
                        String changeType = bizCtModel.change();
                        if ("2".equals(changeType) && DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                            toDel.add(recId);
                            continue;
                        }
                        //动态子系统-出表、集团控制关系解除
                        if (from == FilterOrgStructParam.FROM_CHECKELIM && (bizCt.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || bizCt.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()))) {
                            if ("1".equals(checkOrgDisposal)) {
                                toDel.add(recId);
                                continue;
                            } else if (!"0".equals(checkOrgDisposal) && !"".equals(checkOrgDisposal)) {
                                if ("2".equals(checkOrgDisposal) && DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                                    toDel.add(recId);
                                    continue;
                                }
                            } else if (firstDate.compareTo(bizEffDate) > 0) {
                                toDel.add(recId);
                                continue;
                            }
                        }
                        //期初前生效的集团控制关系解除失效
                        if (from == FilterOrgStructParam.FROM_REPORT_SAME && bizCt.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) {
                            if (firstDate.compareTo(bizEffDate) > 0) {
                                toDel.add(recId);
                                continue;
                            }
                        }
                        if (bizCt.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())) {
                            if (firstDate.compareTo(bizEffDate) > 0) {
                                toDel.add(recId);
                                continue;
                            }
                        }
                        //期末有效的名称生效
                        if (nameEffDate != null && nameEffDate.compareTo(lastDate) <= 0 && (nameExpDate == null || nameExpDate.compareTo(lastDate) >= 0)) {
                            existSet.add(recId);
                            nameMap.put(recId, name);
                            if (param.isOpenSortedDictionary()) {
                                // Keyed by org number and id, the same layout the new path fills.
                                effRecordDictionary.put(number, recId, rec);
                            }
                        }
                    }
                } //此条变更记录已处理过
            } else {
                existSet.add(recId);
            }
        }
        //非生效组织的所有下级组织全部作废
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> toDelInNotLeafLongNumbers = new HashSet();
        // Every non-leaf org that is in toDel, or was never proven in force, sends all its
        // descendants to toDel.
        changeRecords.forEach(rec -> {
            Long recId = rec.getLong("id");
            String longNumber = rec.getString("longNumber");
            // 去重,优化
            if (toDelInNotLeafLongNumbers.add(longNumber) && (toDel.contains(recId) || !existSet.contains(recId)) && !rec.getBoolean("isleaf")) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, recId);
                if (node != null) {
                    for (IDNumberTreeNode child : node.getAllChildren()) {
                        toDel.add(child.getId());
                        // Removed descendants also leave the sort dictionary, so they get no sort
                        // key.
                        effRecordDictionary.remove(child.getNumber(), child.getId());
                    }
                }
            }
        });
        String keyId = getOrgKey("id", from);
        // Rows are matched by the source-specific id field. A row is dropped if its org is in
        // toDel or was never proven in force.
        doc.removeIf(o -> {
            Long orgId = (Long) o.getLong(keyId);
            return toDel.contains(orgId) || !existSet.contains(orgId);
        });
        // Returns the empty map when nothing survives. The sort dictionary is then not built.
        if (doc.size() == 0) {
            return effectiveOrgMap;
        }
        // Sorting runs after the subtree removal so it only ranks surviving records.
        sortEffRecordDictionary(effRecordDictionary, param);

        //修改org名称
        DataEntityPropertyCollection properties = doc.get(0).getDataEntityType().getProperties();
        // Names and the result map are filled only when the first surviving row's type has a name,
        // entity or org property. Otherwise an empty map is returned although rows were kept.
        if (properties.containsKey("name") || properties.containsKey("entity") || properties.containsKey("org")) {
            String keyNumber = getOrgKey("number", from);
            String keyName = getOrgKey("name", from);
            Iterator docIterator = doc.iterator();
            while (docIterator.hasNext()) {
                DynamicObject o = (DynamicObject) docIterator.next();
                Long id = o.getLong(keyId);
                String name = nameMap.get(id);
                // 集团默认跳过名称
                if (from == FilterOrgStructParam.FROM_COMMON && "Entity".equals(o.getString(keyNumber))) {
                    // 集团名称不修改
                    effectiveOrgMap.put(id, name);
                } else if (name != null) {
                    // Rows kept without a recorded name stay in doc but are not put in the
                    // returned map.
                    o.set(keyName, name);
                    effectiveOrgMap.put(id, name);
                }
            }
        }
        return effectiveOrgMap;
    }

    /**
     * Returns a new collection of the rows in force and leaves doc unchanged. Unlike the private
     * overload, it does not take a special date and does not apply the source-specific disposal
     * rules.
     */
    public static DynamicObjectCollection filterOrgsByVersion(DynamicObjectCollection doc, FilterOrgStructParam param) {
        if (doc.isEmpty()) {
            return doc;
        }
        long modelId = param.getModelId();
        long periodId = param.getPeriodId();
        String yearNum = param.getYearNum();
        DynamicObject modelDo = getModelFilter(modelId);
        DynamicObject periodDo = getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // 期初或期末的日期为空。
        if (firstDate == null || lastDate == null) {
            // Missing period dates give an empty collection rather than the input.
            return new DynamicObjectCollection();
        }
        // 业务变更类型
        Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(modelId);
        if (CollectionUtils.isEmpty(bizChanges.values())) {
            log.error("EntityVersioningUtil.filterVersionOrgTreeNodes()：" + "bizChanges is null");
            throw new KDBizException("entity bizchangerds is null");
        }

        // 业务变更类型只有首个生效，其它都需废弃。名称变更只有一段区间生效，其它都需废除(有效期间范围有交叉的默认取最新的有效数据)。
        Set<Long> toDel = new HashSet<>();
        Iterator<DynamicObject> iterator = doc.iterator();
        DynamicObjectCollection suitMembers = new DynamicObjectCollection();
        // There is no per-org settling here, so every qualifying row is kept and one org can
        // appear several times.
        while (iterator.hasNext()) {
            long recId;
            DynamicObject rec = iterator.next();
            recId = rec.getLong("id");
            // Reads the plain name field, not the name-change name, to decide whether the row is
            // exempt.
            String name = rec.getString("name");
            Date bizEffDate = rec.getDate("bizchangerds.bizeffdate");
            // 业务生效日期或名称为空的记录不过滤，视为存在
            if (bizEffDate != null && name != null) {
                Date bizExpDate = rec.getDate("bizchangerds.bizexpdate");
                Date nameEffDate = rec.getDate("namechangerds.nameeffdate");
                Date nameExpDate = rec.getDate("namechangerds.nameexpdate");
                if (isBetweenDateRange(bizEffDate, bizExpDate, lastDate)) {
                    ChangeTypeModel bizCtModel = bizChanges.get(rec.getString("bizchangerds.changetype"));
                    if (bizCtModel == null) {
                        continue;
                    }
                    String bizCt = bizCtModel.getRealChangeType();
                    if (bizCt.equals(OrgBizChangeTypeEnum.disable.getValue())) {
                        toDel.add(recId);
                        continue;
                    }
                    //change为2的变更类型在以前年度生效时为非生效版本
                    String changeType = bizCtModel.change();
                    if ("2".equals(changeType) && DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizEffDate) > 0) {
                        toDel.add(recId);
                        continue;
                    }
                    if (bizCt.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())) {
                        if (firstDate.compareTo(bizEffDate) > 0) {
                            toDel.add(recId);
                            continue;
                        }
                    }
                    // Within a valid business range, a row is kept only if its name range also
                    // contains lastDate.
                    if (nameEffDate != null && nameEffDate.compareTo(lastDate) <= 0 && (nameExpDate == null || nameExpDate.compareTo(lastDate) >= 0)) {
                        suitMembers.add(rec);
                    }
                }
            } else {
                // A row kept by the exemption is never placed in toDel, so it cannot drive the
                // descendant removal below.
                suitMembers.add(rec);
            }
        }
        //非生效组织的所有下级组织全部作废
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> toDelInNotLeafLongNumbers = new HashSet<>();
        Set<Long> childIds = new HashSet<>(10);
        doc.forEach(rec -> {
            Long recId = rec.getLong("id");
            String longNumber = rec.getString("longNumber");
            // 去重,优化
            if (toDelInNotLeafLongNumbers.add(longNumber) && toDel.contains(recId) && !rec.getBoolean("isleaf")) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, recId);
                if (node != null) {
                    for (IDNumberTreeNode child : node.getAllChildren()) {
                        childIds.add(child.getId());
                    }
                }
            }
        });
        // Drops from the result every kept row that belongs to a descendant of a rejected org.
        suitMembers.removeIf(o -> {
            Long orgId = (Long) o.getLong("id");
            return childIds.contains(orgId);
        });

        return suitMembers;
    }
}
