/*
 * Finds consolidation structure rows in t_bcm_mergestructinfo whose period start falls inside a
 * time window derived from an organisation's business-change or name-change records, and deletes
 * them at the end. Models are read once, then handled in chunks of 1000 for year, period and model
 * change-type lookups, and in chunks of 10 for organisations and structure rows. Every lookup
 * result is kept in one shared UpgradeDataCache. pickInfoId reads that cache per model and adds
 * matching ids to a single set, and doDelete removes them in one batch after every model has been
 * seen.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * Runs as an upgrade step of BcmUpgradeService, so its result comes from the inherited success and
 * fail helpers.
 */
public class InvStructureUpgradeService extends BcmUpgradeService {

    /**
     * Holds the shared state between the batch loaders and pickInfoId; the id set inside it
     * collects deletions across all models until doDelete runs.
     */
    private UpgradeDataCache upgradeDataCache = new UpgradeDataCache();

    /**
     * 删除落在组织变更时间段内的合并结构信息（t_bcm_mergestructinfo）
     */
    @Override
    public Map<String, Object> upgrade() {
        try {
            // Ordered set of every model id other than 0, in the order the query returns them.
            Set<Long> allModel = getAllModel();
            // The model-0 special change types are loaded once and used for every model, alongside
            // each model's own types.
            upgradeDataCache.setDefSpYChangesType(getDefSpYChangesType());
            // Change types whose window has no start and ends one month before the effective date.
            upgradeDataCache.setStartChanges(Lists.newArrayList("BD001", "1"));
            // Change types whose window runs from the effective date to the expiry date.
            upgradeDataCache.setBetweenChanges(Lists.newArrayList("BD000", "BD009", "7", "10"));
            // batchBig feeds bigBatch in chunks of up to 1000, and batch feeds smallBatch in
            // chunks of 10; bigBatch fills batch and clears batchBig itself.
            List<Long> batchBig = new ArrayList<>(16);
            List<Long> batch = new ArrayList<>(16);
            for (Long modeId : allModel) {
                batchBig.add(modeId);
                // With 2505 models, bigBatch runs at 1000 and 2000 here, then once below for the
                // remaining 505.
                if (batchBig.size() == 1000) {
                    bigBatch(batchBig, batch);
                }
            }

            // Handles the last chunk of fewer than 1000 models.
            if (!batchBig.isEmpty()) {
                bigBatch(batchBig, batch);
            }

            // Leftover models below the chunk size of 10; with 505 in the last big chunk, 50 small
            // batches run inside bigBatch and the final 5 are handled here.
            if (!batch.isEmpty()) {
                smallBatch(batch);
            }

            // Deletion waits until every model has been matched, so all ids are removed in one
            // batch.
            doDelete();

            return success();
        } catch (Exception e) {
            return fail(e);
        }
    }


    /**
     * Deletes every collected id with one parameterised batch statement, and returns early when
     * nothing matched so no empty batch is sent.
     */
    private void doDelete() {
        Set<Long> mergeStructInfoId = upgradeDataCache.getMergeStructInfoId();
        if (mergeStructInfoId.isEmpty()) {
            return;
        }
        // One single-element parameter array per id; the set means an id matched by several
        // windows is deleted only once.
        List<Object[]> params = new ArrayList<>(mergeStructInfoId.size());
        String sql = "delete from t_bcm_mergestructinfo where fid = ? ";
        for (Long id : mergeStructInfoId) {
            Object[] param = new Object[1];
            param[0] = id;
            params.add(param);
        }
        DB.executeBatch(DBRoute.of("bcm"), sql, params);
    }

    /**
     * Loads structure rows and organisations for up to 10 models, waits for them and for the
     * current bigBatch lookups, matches each model, then empties the list so the caller can refill
     * it.
     */
    private void smallBatch(List<Long> batch) {
        CountDownLatch latch = new CountDownLatch(1);
        // The structure-row query is handed to the thread pool while this thread loads
        // organisations, and the latch below makes sure both finish before matching starts.
        ThreadPoolService.runInSyncThread(() -> {
            upgradeDataCache.setModel2MergeStructInfo(getMergeStructInfosB(batch));
            latch.countDown();
        });
        upgradeDataCache.setModel2Org(getAllOrgB(batch));
        await(latch);
        // The latch set by bigBatch covers the change-type, year and period maps; waiting here
        // keeps pickInfoId from reading a map that is not yet filled.
        CountDownLatch latchOut = upgradeDataCache.getLatch();
        if (Objects.nonNull(latchOut)) {
            await(latchOut);
        }
        for (Long modelId : batch) {
            pickInfoId(modelId);
        }
        // Clearing is needed because bigBatch keeps adding to this same list and tests its size
        // against 10.
        batch.clear();
    }

    /**
     * On interruption the error is only logged and the caller goes on as if the wait had finished.
     */
    private void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
        }
    }

    /**
     * Builds, for each organisation keyed by parent and own number, a list of date windows, then
     * tests the first day of each structure row's period against the windows under the same key
     * and adds the row id to the shared delete set on any hit.
     */
    private void pickInfoId(Long modelId) {
        List<Org> orgList = upgradeDataCache.getModel2Org().getOrDefault(modelId, Collections.emptyList());
        Set<String> spYChangesTypes = upgradeDataCache.getModel2SpYChangesType().getOrDefault(modelId, Collections.emptySet());
        // Maps the parent-and-number key to its windows; each window is a pair of start and end,
        // either of which may be null.
        Map<String, List<Pair<Date, Date>>> oui2Overtime = new HashMap<>(orgList.size());
        // One Calendar is reused for every date computation, so each use clears it before setting
        // a new time.
        Calendar calendar = Calendar.getInstance();
        for (Org org : orgList) {
            String pNumber = org.getParentNumber();
            String number = org.getNumber();
            // The organisation numbered Entity gets no windows, so rows keyed to it are never
            // removed.
            if ("Entity".equals(number)) {
                continue;
            }
            // Key shaped as parent number, a bar, then number; it must match the key built from
            // the structure row below.
            String key = getOUI(pNumber, number);
            List<OrgBizChange> bizChanges = org.getOrgBizChanges();
            if (bizChanges == null) {
                // An org without business changes is skipped, and later orgs of this model are
                // still processed.
                continue;
            }
            List<Pair<Date, Date>> overTime = new ArrayList<>(16);
            for (OrgBizChange bizChange : bizChanges) {
                String changeType = bizChange.getChangeType();
                Date effDate = bizChange.getEffDate();
                Date expDate = bizChange.getExpDate();
                if (effDate == null) {
                    // This returns rather than continuing, so a single change without an
                    // effective date stops all removal for this model.
                    return;
                }
                // Example: an effective date of 2021-03-15 gives a window ending 2021-02-15, so a
                // period starting 2021-02-01 is removed and one starting 2021-03-01 is not. The
                // branches are tested in order, so a type in more than one list takes the first.
                if (upgradeDataCache.getStartChanges().contains(changeType)) { // 开始时间=null，结束时间=生效日期前1个月
                    calendar.clear();
                    calendar.setTime(effDate);
                    calendar.add(Calendar.MONTH,-1);
                    overTime.add(Pair.onePair(null, calendar.getTime()));
                } else if (upgradeDataCache.getBetweenChanges().contains(changeType)) { // 开始时间=生效日期，结束时间=失效日期
                    overTime.add(Pair.onePair(effDate, expDate));
                } else if (upgradeDataCache.getDefSpYChangesType().contains(changeType) || spYChangesTypes.contains(changeType)) {
                    calendar.clear();
                    calendar.setTime(effDate);
                    // Only the month is moved, so year and day are kept: an effective date of
                    // 2021-05-10 starts the window at 2021-12-10.
                    calendar.set(Calendar.MONTH,Calendar.DECEMBER);
                    overTime.add(Pair.onePair(calendar.getTime(), expDate));
                }
            }
            List<OrgNameChange> orgNameChanges = org.getOrgNameChanges();
            if (orgNameChanges == null) {
                // An org with business changes but no name change record keeps its business
                // windows and skips the name step.
                oui2Overtime.put(key, overTime);
                continue;
            }
            // Only a single name record adds a window; with two or more records no name window is
            // added.
            if (orgNameChanges.size() == 1) {
                OrgNameChange orgNameChange = orgNameChanges.get(0);
                Date effDate = orgNameChange.getEffDate();
                calendar.clear();
                calendar.setTime(effDate);
                calendar.add(Calendar.MONTH,-1);
                overTime.add(Pair.onePair(null, calendar.getTime()));
            }
            oui2Overtime.put(key, overTime);
        }
        // Shared set that collects ids across all models until doDelete runs.
        Set<Long> rmIds = upgradeDataCache.getMergeStructInfoId();
        Map<Long, String> yId2Number = upgradeDataCache.getModel2YearIdMap().getOrDefault(modelId, Collections.emptyMap());
        Map<Long, String> perId2MD = upgradeDataCache.getModel2PerIdDateMap().getOrDefault(modelId, Collections.emptyMap());
        List<MergeStructInfo> mergeStructInfos = upgradeDataCache.getModel2MergeStructInfo().getOrDefault(modelId, Collections.emptyList());
        for (MergeStructInfo mergeStructInfo : mergeStructInfos) {
            long id = mergeStructInfo.getId();
            String orgNumber = mergeStructInfo.getOrgNumber();
            String orgPNumber = mergeStructInfo.getOrgParentNumber();
            long year = mergeStructInfo.getYearId();
            long period = mergeStructInfo.getPeriodId();
            // Rows whose year or period id is not in this model's maps are skipped.
            String yearString = yId2Number.get(year);
            String dateString = perId2MD.get(period);
            if (yearString == null || dateString == null) {
                continue;
            }
            // Year text plus month-day text, for example 2021 and 03-01 give 2021-03-01.
            String firstDay = yearString.concat("-").concat(dateString);
            Date firstDate = parseDate(firstDay);
            if (Objects.isNull(firstDate)) {
                continue;
            }
            // Built the same way as the organisation key above, so a row matches only windows of
            // the organisation with the same parent and own number.
            String key = getOUI(orgPNumber, orgNumber);
            List<Pair<Date, Date>> pairs = oui2Overtime.getOrDefault(key, Collections.emptyList());
            for (Pair<Date, Date> pair : pairs) {
                // Open-start window: the row is removed when its first day is on or before the
                // end.
                if (pair.p1 == null && pair.p2 != null && !firstDate.after(pair.p2)) {
                    rmIds.add(id);
                }
                // Open-end window: the row is removed when its first day is strictly after the
                // start; a window with both ends null removes nothing.
                if (pair.p2 == null && pair.p1 != null && firstDate.after(pair.p1)) {
                    rmIds.add(id);
                }
                // Closed window: the start is exclusive and the end inclusive, so with 2021-01-01
                // to 2021-06-30 a period starting 2021-01-01 stays and one starting 2021-06-01 is
                // removed.
                if (pair.p1 != null && pair.p2 != null && firstDate.after(pair.p1) && !firstDate.after(pair.p2)) {
                    rmIds.add(id);
                }
            }
        }
    }

    /**
     * Starts the three model-level lookups for up to 1000 models behind one latch, then splits the
     * same models into small batches of 10.
     */
    private void bigBatch(List<Long> batchBig, List<Long> batch) {
        List<String> modelIds = batchBig.stream().map(String::valueOf).collect(Collectors.toList());
        // The count of 3 matches the three tasks below; each task counts down once after storing
        // its map.
        CountDownLatch latch = new CountDownLatch(3);
        upgradeDataCache.setLatch(latch);
        ThreadPoolService.runInSyncThread(() -> {
            upgradeDataCache.setModel2SpYChangesType(getSpYChangesTypeB(modelIds));
            latch.countDown();
        });
        ThreadPoolService.runInSyncThread(() -> {
            upgradeDataCache.setModel2YearIdMap(getYearIdMapB(modelIds));
            latch.countDown();
        });
        ThreadPoolService.runInSyncThread(() -> {
            upgradeDataCache.setModel2PerIdDateMap(getPerIdMapB(modelIds));
            latch.countDown();
        });
        // A small batch runs as soon as 10 models are collected; any remainder stays in batch for
        // the caller.
        for (Long modelId : batchBig) {
            batch.add(modelId);
            if (batch.size() == 10) {
                smallBatch(batch);
            }
        }
        batchBig.clear();
    }

    /**
     * Returns null when the text cannot be parsed, and pickInfoId skips such rows.
     */
    private Date parseDate(String firstDay) {
        Date firstDate = null;
        try {
            firstDate = DateTimeUtils.parseDate(firstDay);
        } catch (ParseException e) {
            log.error(e);
        }
        return firstDate;
    }

    /**
     * A null parent number becomes the text null in the key, and an empty one gives a key starting
     * with the bar.
     */
    private String getOUI(String pNumber, String number) {
        return pNumber + "|" + number;
    }

    /**
     * 默认的需要根据时间取的变更类型
     */
    private Set<String> getDefSpYChangesType() {
        // Reads the special change types defined on model 0 (fchange = '2') and adds the fixed
        // types 4 and 6.
        Set<String> changeType = new HashSet<>(16);
        String sql = "select fnumber from t_bcm_invchangetype where fchange = '2' and fmodelid = 0 ";
        DataSet rows = DB.queryDataSet("queryDefSpYChangesType", DBRoute.of("bcm"), sql);
        while (rows.hasNext()) {
            Row next = rows.next();
            changeType.add(next.getString("fnumber"));
        }
        changeType.add("4");
        changeType.add("6");
        return changeType;
    }

    private Map<Long, Set<String>> getSpYChangesTypeB(List<String> modelIds) {
        Map<Long, Set<String>> model2ChangeType = new HashMap<>(16);
        // Same special-type query as the default one, limited to the given models and grouped by
        // model id; models with no rows get no entry and fall back to an empty set in pickInfoId.
        String sql = "select fnumber,fmodelid from t_bcm_invchangetype where fchange = '2' and fmodelid in (" + String.join(",", modelIds) + ")";
        DataSet rows = DB.queryDataSet("querySpYChangesType", DBRoute.of("bcm"), sql);
        while (rows.hasNext()) {
            Row next = rows.next();
            String number = next.getString("fnumber");
            Long modelId = next.getLong("fmodelid");
            Set<String> changeTypes = model2ChangeType.computeIfAbsent(modelId, k -> new HashSet<>(16));
            changeTypes.add(number);
        }
        return model2ChangeType;
    }

    /**
     * Maps each model to its year member ids and year text, taking only members whose long number
     * starts with Year!AllYear!.
     */
    private Map<Long, Map<Long, String>> getYearIdMapB(List<String> modelIds) {
        Map<Long, Map<Long, String>> model2Mapping = new HashMap<>(500);
        String sql = "select fid,fmodelid,fnumber from T_BCM_StructOfFY where flongnumber like 'Year!AllYear!%' and fmodelid in (" + String.join(",",modelIds) + ")";
        DataSet rows = DB.queryDataSet("queryYearId", DBRoute.of("bcm"), sql);
        while (rows.hasNext()) {
            Row next = rows.next();
            Long id = next.getLong("fid");
            Long modelId = next.getLong("fmodelid");
            String number = next.getString("fnumber");
            Map<Long, String> yId2Number = model2Mapping.computeIfAbsent(modelId, k -> new HashMap<>(16));
            if (!StringUtils.isBlank(number)) {
                // Keeps the text from the third character on, so a number such as FY2021 gives
                // 2021; blank numbers get no entry and their rows are skipped later.
                yId2Number.put(id, number.substring(2));
            }
        }
        return model2Mapping;
    }

    /**
     * Maps each model's period ids to month-day text built from the effective month and day
     * columns.
     */
    private Map<Long, Map<Long, String>> getPerIdMapB(List<String> modelIds) {
        Map<Long, Map<Long, String>> model2Mapping = new HashMap<>(500);
        String sql = "select fid,fmodelid,feffmonth,feffday from T_BCM_StructOfPeriod where fmodelid in (" + String.join(",", modelIds) + ")";
        DataSet rows = DB.queryDataSet("queryPerIdMap", DBRoute.of("bcm"), sql);
        while (rows.hasNext()) {
            Row next = rows.next();
            long id = next.getLong("fid");
            long modelId = next.getLong("fmodelid");
            String month = next.getString("feffmonth");
            String day = next.getString("feffday");
            Map<Long, String> perId2MD = model2Mapping.computeIfAbsent(modelId, k -> new HashMap<>(16));
            // Single-digit month and day get a leading zero, so 3 and 1 become 03-01.
            month = month.length() == 1 ? "0" + month : month;
            day = day.length() == 1 ? "0" + day : day;
            String firstDay = month.concat("-").concat(day);
            perId2MD.put(id, firstDay);
        }
        return model2Mapping;
    }

    /**
     * Groups the structure rows of up to 10 models by model id; each row carries its organisation
     * numbers and year and period ids for matching.
     */
    private Map<Long, List<MergeStructInfo>> getMergeStructInfosB(List<Long> modelIds) {
        Map<Long, List<MergeStructInfo>> model2MergeStructInfo = new HashMap<>(16);
        List<String> params = modelIds.stream().map(String::valueOf).collect(Collectors.toList());
        String sql = "select fid,forgnumber,forgpnumber,fyearid,fperiodid,fmodelid from t_bcm_mergestructinfo where fmodelid in (" + String.join(",", params) + ")";
        DataSet rows = DB.queryDataSet("queryOrg", DBRoute.of("bcm"), sql);
        while (rows.hasNext()) {
            Row next = rows.next();
            Long id = next.getLong("fid");
            String orgNumber = next.getString("forgnumber");
            String orgParentNumber = next.getString("forgpnumber");
            Long yearId = next.getLong("fyearid");
            Long periodId = next.getLong("fperiodid");
            MergeStructInfo mergeStructInfo = new MergeStructInfo(id, orgNumber, orgParentNumber, yearId, periodId);
            Long modelId = next.getLong("fmodelid");
            List<MergeStructInfo> mergeStructInfos = model2MergeStructInfo.computeIfAbsent(modelId, k -> new ArrayList<>(16));
            mergeStructInfos.add(mergeStructInfo);
        }
        return model2MergeStructInfo;
    }

    /**
     * Loads organisations for up to 10 models, resolves each parent id to a parent number,
     * attaches change records in chunks of 1000 ids, and groups the result by model id.
     */
    private Map<Long, List<Org>> getAllOrgB(List<Long> modelIds) {
        Map<String, Org> id2Org = new HashMap<>(16);
        Map<String, String> id2ParentId = new HashMap<>(16);
        List<Org> orgList = new LinkedList<>();
        List<String> params = modelIds.stream().map(String::valueOf).collect(Collectors.toList());

        // Members under Entity!RateEntity and rows with member id 0 are left out.
        String orgSql = "select fid,fparentid,fmodelid,fnumber from t_bcm_structofent where flongnumber not like 'Entity!RateEntity%' and fmemberid !=0 and fmodelid in (" + String.join(",", params) + ")";
        DataSet orgRows = DB.queryDataSet("queryOrg", DBRoute.of("bcm"), orgSql);
        while (orgRows.hasNext()) {
            Row next = orgRows.next();
            String number = next.getString("fnumber");
            String id = next.getString("fid");
            String parentId = next.getString("fparentid");
            Long modelId = next.getLong("fmodelid");
            id2ParentId.put(id, parentId);
            Org org = new Org(id, number, modelId);
            id2Org.put(id, org);
            orgList.add(org);
        }

        // A parent that was not loaded resolves to the empty placeholder, giving an empty parent
        // number.
        orgList.forEach(org -> {
            String parentId = id2ParentId.getOrDefault(org.getId(), "");
            String parentNumber = id2Org.getOrDefault(parentId, new Org("", "",0L)).getNumber();
            org.setParentNumber(parentNumber);
        });

        // Ids are collected up to 1000 at a time, and each full set is filled and cleared inside
        // fillOrgIfTrue.
        Set<String> orgId = new HashSet<>(1000);
        id2Org.forEach((id, org) -> {
            orgId.add(id);
            fillOrgIfTrue(orgId.size() == 1000, orgId, id2Org);
        });

        // Fills the last chunk of fewer than 1000 ids; an empty set is skipped.
        fillOrgIfTrue(!orgId.isEmpty(), orgId, id2Org);
        return orgList.stream().collect(Collectors.groupingBy(Org::getModelId));
    }

    /**
     * Adds business-change and name-change records to the organisations in the id set, then clears
     * the set for the next chunk; it does nothing when the flag is false.
     */
    private void fillOrgIfTrue(boolean isFill, Set<String> orgId, Map<String, Org> id2Org) {
        if (!isFill) {
            return;
        }

        // Ids are joined unquoted into the IN list.
        String bizSql = "select fid,feffdate,fexpdate,fchangetype from t_bcm_entitybizrecord where fid in (" + String.join(",", orgId) + ")";
        DataSet bizChangeRows = DB.queryDataSet("queryOrgBizChange", DBRoute.of("bcm"), bizSql);
        while (bizChangeRows.hasNext()) {
            Row next = bizChangeRows.next();
            String id = next.getString("fid");
            Date effDate = next.getDate("feffdate");
            Date expDate = next.getDate("fexpdate");
            String changeType = next.getString("fchangetype");
            OrgBizChange orgBizChange = new OrgBizChange(effDate, expDate, changeType);
            Org org = id2Org.get(id);
            // Records whose id is not a loaded organisation are ignored.
            if (org != null) {
                org.addOrgBizChange(orgBizChange);
            }
        }

        String nameSql = "select fid,feffdate,fexpdate from t_bcm_entitynamerecord where fid in (" + String.join(",", orgId) + ")";
        DataSet nameChangeRows = DB.queryDataSet("queryOrgNameChange", DBRoute.of("bcm"), nameSql);
        while (nameChangeRows.hasNext()) {
            Row next = nameChangeRows.next();
            String id = next.getString("fid");
            Date effDate = next.getDate("feffdate");
            Date expDate = next.getDate("fexpdate");
            OrgNameChange orgNameChange = new OrgNameChange(effDate, expDate);
            Org org = id2Org.get(id);
            if (org != null) {
                org.addOrgNameChange(orgNameChange);
            }
        }
        // Clearing lets getAllOrgB reuse the same set and test its size against 1000 again.
        orgId.clear();
    }

    /**
     * Insertion order is kept so models are batched in query order; model 0 is left out.
     */
    private Set<Long> getAllModel() {
        Set<Long> ids = new LinkedHashSet<>(16);
        String sql = "select fid from T_BCM_MODEL where fid != 0 ";
        DataSet rows = DB.queryDataSet("queryAllModelId", DBRoute.of("bcm"), sql);
        while (rows.hasNext()) {
            Row next = rows.next();
            Long id = next.getLong("fid");
            ids.add(id);
        }
        return ids;
    }

    /**
     * Shared holder written by the loaders and read by pickInfoId; the maps are replaced per batch
     * while the id set keeps growing.
     */
    static class UpgradeDataCache {
        /**
         * Ids to delete, filled by pickInfoId for every model and read once by doDelete.
         */
        private Set<Long> mergeStructInfoId = new HashSet<>(16);

        /**
         * Special change types of model 0 plus the fixed types, set once before any batch.
         */
        private Set<String> defSpYChangesType;

        private Map<Long, Set<String>> model2SpYChangesType;

        private Map<Long, List<Org>> model2Org;

        private Map<Long, List<MergeStructInfo>> model2MergeStructInfo;

        private Map<Long, Map<Long, String>> model2PerIdDateMap;

        private Map<Long, Map<Long, String>> model2YearIdMap;

        private List<String> startChanges;

        private List<String> betweenChanges;

        /**
         * Latch of the current bigBatch; null until the first bigBatch sets it.
         */
        private CountDownLatch latch;

        public Set<String> getDefSpYChangesType() {
            return defSpYChangesType;
        }

        public void setDefSpYChangesType(Set<String> defSpYChangesType) {
            this.defSpYChangesType = defSpYChangesType;
        }

        public Map<Long, Set<String>> getModel2SpYChangesType() {
            return model2SpYChangesType;
        }

        public void setModel2SpYChangesType(Map<Long, Set<String>> model2SpYChangesType) {
            this.model2SpYChangesType = model2SpYChangesType;
        }

        public Map<Long, List<Org>> getModel2Org() {
            return model2Org;
        }

        public void setModel2Org(Map<Long, List<Org>> model2Org) {
            this.model2Org = model2Org;
        }

        public Map<Long, List<MergeStructInfo>> getModel2MergeStructInfo() {
            return model2MergeStructInfo;
        }

        public void setModel2MergeStructInfo(Map<Long, List<MergeStructInfo>> model2MergeStructInfo) {
            this.model2MergeStructInfo = model2MergeStructInfo;
        }

        public Map<Long, Map<Long, String>> getModel2PerIdDateMap() {
            return model2PerIdDateMap;
        }

        public void setModel2PerIdDateMap(Map<Long, Map<Long, String>> model2PerIdDateMap) {
            this.model2PerIdDateMap = model2PerIdDateMap;
        }

        public Map<Long, Map<Long, String>> getModel2YearIdMap() {
            return model2YearIdMap;
        }

        public void setModel2YearIdMap(Map<Long, Map<Long, String>> model2YearIdMap) {
            this.model2YearIdMap = model2YearIdMap;
        }

        public List<String> getStartChanges() {
            return startChanges;
        }

        public void setStartChanges(List<String> startChanges) {
            this.startChanges = startChanges;
        }

        public List<String> getBetweenChanges() {
            return betweenChanges;
        }

        public void setBetweenChanges(List<String> betweenChanges) {
            this.betweenChanges = betweenChanges;
        }

        public Set<Long> getMergeStructInfoId() {
            return mergeStructInfoId;
        }

        public void setMergeStructInfoId(Set<Long> mergeStructInfoId) {
            this.mergeStructInfoId = mergeStructInfoId;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }
    }

    /**
     * One organisation with its parent number and change records; the record lists stay null until
     * the first add, and pickInfoId uses null to mean no records.
     */
    static class Org {
        private String id;
        private String number;
        private String parentNumber;
        private Long modelId;
        /**
         * Filled by fillOrgIfTrue from the business-change records; each entry gives a window
         * according to its change type.
         */
        private List<OrgBizChange> orgBizChanges;
        private List<OrgNameChange> orgNameChanges;

        public Org(String id, String number, Long modelId) {
            this.id = id;
            this.number = number;
            this.modelId = modelId;
        }

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getParentNumber() {
            return parentNumber;
        }

        public void setParentNumber(String parentNumber) {
            this.parentNumber = parentNumber;
        }

        public Long getModelId() {
            return modelId;
        }

        public List<OrgBizChange> getOrgBizChanges() {
            return orgBizChanges;
        }

        public void addOrgBizChange(OrgBizChange orgBizChange) {
            if (orgBizChanges == null) {
                orgBizChanges = new ArrayList<>(16);
            }
            orgBizChanges.add(orgBizChange);
        }

        public List<OrgNameChange> getOrgNameChanges() {
            return orgNameChanges;
        }

        public void addOrgNameChange(OrgNameChange orgNameChange) {
            if (orgNameChanges == null) {
                orgNameChanges = new ArrayList<>(16);
            }
            orgNameChanges.add(orgNameChange);
        }
    }

    /**
     * One business-change record: its type picks the window rule and its dates give the window
     * ends.
     */
    static class OrgBizChange {

        private Date effDate;
        private Date expDate;
        private String changeType;

        public OrgBizChange(Date effDate, Date expDate, String changeType) {
            this.effDate = effDate;
            this.expDate = expDate;
            this.changeType = changeType;
        }

        public Date getEffDate() {
            return effDate;
        }

        public Date getExpDate() {
            return expDate;
        }

        public String getChangeType() {
            return changeType;
        }

    }

    /**
     * One name-change record; only its effective date is used, and only when it is the
     * organisation's single record.
     */
    static class OrgNameChange {
        private Date effDate;
        private Date expDate;

        public OrgNameChange(Date effDate, Date expDate) {
            this.effDate = effDate;
            this.expDate = expDate;
        }

        public Date getEffDate() {
            return effDate;
        }

        public Date getExpDate() {
            return expDate;
        }
    }

    /**
     * One t_bcm_mergestructinfo row as read for matching; its id is what gets deleted.
     */
    static class MergeStructInfo {
        private Long id;
        private String orgNumber;
        private String orgParentNumber;
        private Long yearId;
        private Long periodId;

        public MergeStructInfo(Long id, String orgNumber, String orgParentNumber, Long yearId, Long periodId) {
            this.id = id;
            this.orgNumber = orgNumber;
            this.orgParentNumber = orgParentNumber;
            this.yearId = yearId;
            this.periodId = periodId;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getOrgNumber() {
            return orgNumber;
        }

        public void setOrgNumber(String orgNumber) {
            this.orgNumber = orgNumber;
        }

        public String getOrgParentNumber() {
            return orgParentNumber;
        }

        public void setOrgParentNumber(String orgParentNumber) {
            this.orgParentNumber = orgParentNumber;
        }

        public Long getYearId() {
            return yearId;
        }

        public void setYearId(Long yearId) {
            this.yearId = yearId;
        }

        public Long getPeriodId() {
            return periodId;
        }

        public void setPeriodId(Long periodId) {
            this.periodId = periodId;
        }
    }
}
