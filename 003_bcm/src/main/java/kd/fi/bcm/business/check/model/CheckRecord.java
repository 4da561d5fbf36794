/*
 * Holds one check record with its entry lines and works out, group by group, how much of each
 * entry is eliminated and what difference line is posted. A caller passes a group key, the
 * positive-side and negative-side sums and a rule code to diffProcess. diffProcess records the
 * group's type in recordTypeEnumMap, stamps the rule on the group's entries and hands off to an
 * adjuster chosen by rule code. The adjusters write elimination values and merge flags onto
 * entries of the shared entries list, fill a placeholder difference entry from the template, or
 * append a copied one. Groups are keyed by Entry.getGroup, built from checkconfig.
 */
package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.diff.DiffHandler;
import kd.fi.bcm.business.check.diff.IDiff;
import kd.fi.bcm.business.check.diff.IDiffEntry;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckRecordTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 核对记录.
 */
public class CheckRecord implements IDiff {
    /**
     * Template whose entries flagged as difference items decide the direction, account and
     * dimensions of the difference line in diffProcessBigOrSmall.
     */
    private CheckTmpl tmpl;
    private Long id;
    private String number;
    private int elimType;
    /**
     * Kept for callers; diffProcess works from its own diffMode argument and does not read this
     * field.
     */
    private int diffMode;
    private int status;
    private Long modelid;
    private Long sceneid;
    private Long yearid;
    private Long periodid;
    private Long audittrailid;
    private Long currencyid;
    private Long processid;
    private Long multigaapid;
    private Long datasortid;
    private Long creatorid;
    private Date createtime;
    private Long modifierid;
    private Date modifytime;
    private Long entityid;
    private BigDecimal difference;
    private BigDecimal difference2;
    /**
     * Keys are two entity numbers joined by '&'. Only the first key from the key iterator is split
     * to name the two companies of the difference line, and the value stored under
     * 'mycompany&company' replaces the org number.
     */
    private Map<String, String> orgmap;
    /**
     * Comma-separated codes. In Entry.getGroup, '1' to '6' bring entry dimensions 1 to 6 into the
     * group key and '7' the audit trail. If the string contains the character 8 anywhere, the
     * debit/credit and absolute-size adjusters spread the difference over entries in reverse
     * template order.
     */
    private String checkconfig;
    /**
     * Shared list that the adjusters change in place; rule 6 appends a copied difference entry, so
     * the list must accept add.
     */
    private List<Entry> entries;
    /**
     * Entity ids and numbers of the two sides; the difference logic in this class names the
     * companies from orgmap, not from these.
     */
    private Long myentityid;
    private String myentityNum;
    private Long opentityid;
    private String opentityNum;

    /**
     * Header-level converted amounts, paths and rates; no method in this class reads them.
     */
    private BigDecimal myecmoney;
    private BigDecimal opecmoney;

    private String mycvtpath;
    private String opcvtpath;

    private BigDecimal myrate;
    private BigDecimal oprate;

    private BigDecimal mycvtmoney;
    private BigDecimal opcvtmoney;

    private BigDecimal cvtdifmoney;

    /**
     * Per-group type filled by dealEntryRecordType. It must be set before diffProcess runs, since
     * every call puts into it; dealRecordTypeEnum folds it into recordTypeEnum.
     */
    private Map<String, CheckRecordTypeEnum> recordTypeEnumMap;
    private CheckRecordTypeEnum recordTypeEnum;

    /**
     * Rule code per group key, read only when diffProcess gets rule 4; a group without an entry
     * here falls back to rule 3.
     */
    private Map<String, Integer> groupDiffMap;


    /**
     * 按分组key存放的差额处理参数（如 diffitem、dc、forceIsDC）
     */
    private Map<String, Map<String, String>> paramMap = new HashMap<>(16);
    /**
     * 当前核对记录单向双借
     */
    private boolean isSingleDC;

    /**
     * When set, the adjusters combine the sides as abSum + baSum instead of abSum - baSum, and
     * dealEntryRecordType keeps baSum's sign. getGroupDataAbAndDc then reports the credit
     * direction unless a forced one is given.
     */
    @Override
    public boolean isSingleDC() {
        return isSingleDC;
    }

    @Override
    public void setSingleDC(boolean isSingleDC) {
        this.isSingleDC = isSingleDC;
    }

    public Long getMyentityid() {
        return myentityid;
    }

    public void setMyentityid(Long myentityid) {
        this.myentityid = myentityid;
    }

    public String getMyentityNum() {
        return myentityNum;
    }

    public void setMyentityNum(String myentityNum) {
        this.myentityNum = myentityNum;
    }

    public Long getOpentityid() {
        return opentityid;
    }

    public void setOpentityid(Long opentityid) {
        this.opentityid = opentityid;
    }

    public String getOpentityNum() {
        return opentityNum;
    }

    public void setOpentityNum(String opentityNum) {
        this.opentityNum = opentityNum;
    }

    public BigDecimal getMyecmoney() {
        return myecmoney;
    }

    public void setMyecmoney(BigDecimal myecmoney) {
        this.myecmoney = myecmoney;
    }

    public BigDecimal getOpecmoney() {
        return opecmoney;
    }

    public void setOpecmoney(BigDecimal opecmoney) {
        this.opecmoney = opecmoney;
    }

    public String getMycvtpath() {
        return mycvtpath;
    }

    public void setMycvtpath(String mycvtpath) {
        this.mycvtpath = mycvtpath;
    }

    public String getOpcvtpath() {
        return opcvtpath;
    }

    public void setOpcvtpath(String opcvtpath) {
        this.opcvtpath = opcvtpath;
    }

    public BigDecimal getMyrate() {
        return myrate;
    }

    public void setMyrate(BigDecimal myrate) {
        this.myrate = myrate;
    }

    public BigDecimal getOprate() {
        return oprate;
    }

    public void setOprate(BigDecimal oprate) {
        this.oprate = oprate;
    }

    public BigDecimal getMycvtmoney() {
        return mycvtmoney;
    }

    public void setMycvtmoney(BigDecimal mycvtmoney) {
        this.mycvtmoney = mycvtmoney;
    }

    public BigDecimal getOpcvtmoney() {
        return opcvtmoney;
    }

    public void setOpcvtmoney(BigDecimal opcvtmoney) {
        this.opcvtmoney = opcvtmoney;
    }

    public BigDecimal getCvtdifmoney() {
        return cvtdifmoney;
    }

    public void setCvtdifmoney(BigDecimal cvtdifmoney) {
        this.cvtdifmoney = cvtdifmoney;
    }

    @Override
    public CheckTmpl getTmpl() {
        return tmpl;
    }

    public void setTmpl(CheckTmpl tmpl) {
        this.tmpl = tmpl;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getElimType() {
        return elimType;
    }

    public void setElimType(int elimType) {
        this.elimType = elimType;
    }

    public int getDiffMode() {
        return diffMode;
    }

    @Override
    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getSceneid() {
        return sceneid;
    }

    public void setSceneid(Long sceneid) {
        this.sceneid = sceneid;
    }

    public Long getYearid() {
        return yearid;
    }

    public void setYearid(Long yearid) {
        this.yearid = yearid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getAudittrailid() {
        return audittrailid;
    }

    public void setAudittrailid(Long audittrailid) {
        this.audittrailid = audittrailid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public Long getProcessid() {
        return processid;
    }

    public void setProcessid(Long processid) {
        this.processid = processid;
    }

    public Long getMultigaapid() {
        return multigaapid;
    }

    public void setMultigaapid(Long multigaapid) {
        this.multigaapid = multigaapid;
    }

    public Long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(Long creatorid) {
        this.creatorid = creatorid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getModifierid() {
        return modifierid;
    }

    public void setModifierid(Long modifierid) {
        this.modifierid = modifierid;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public Long getEntityid() {
        return entityid;
    }

    public void setEntityid(Long entityid) {
        this.entityid = entityid;
    }

    public Long getDatasortid() {
        return datasortid;
    }

    public void setDatasortid(Long datasortid) {
        this.datasortid = datasortid;
    }

    @Override
    public BigDecimal getDifference() {
        return difference;
    }

    @Override
    public void setDifference(BigDecimal difference) {
        this.difference = difference;
    }

    @Override
    public BigDecimal getDifference2() {
        return difference2;
    }

    @Override
    public void setDifference2(BigDecimal difference2) {
        this.difference2 = difference2;
    }

    /**
     * Returns the live list, so changes the adjusters make to its entries, and the copy appended
     * for rule 6, are seen by every later caller.
     */
    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public Map<String, String> getOrgmap() {
        return orgmap;
    }

    public void setOrgmap(Map<String, String> orgmap) {
        this.orgmap = orgmap;
    }

    public String getCheckconfig() {
        return checkconfig;
    }

    public void setCheckconfig(String checkconfig) {
        this.checkconfig = checkconfig;
    }

    public Map<String, CheckRecordTypeEnum> getRecordTypeEnumMap() {
        return recordTypeEnumMap;
    }

    public void setRecordTypeEnumMap(Map<String, CheckRecordTypeEnum> recordTypeEnumMap) {
        this.recordTypeEnumMap = recordTypeEnumMap;
    }

    /**
     * Null until dealRecordTypeEnum has run.
     */
    public CheckRecordTypeEnum getRecordTypeEnum() {
        return recordTypeEnum;
    }

    public Map<String, Integer> getGroupDiffMap() {
        return groupDiffMap;
    }

    @Override
    public void setGroupDiffMap(Map<String, Integer> groupDiffMap) {
        this.groupDiffMap = groupDiffMap;
    }

    /**
     * Replaces the default empty map. Rule 4 passes a group's stored inner map straight to the
     * adjusters, so a forceIsDC put by the debit/credit adjuster lands in this map.
     */
    @Override
    public void setParamMap(Map<String, Map<String, String>> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * A null map yields NORMAL. Otherwise the distinct values decide: exactly one distinct type
     * becomes the record type, while an empty map or two or more distinct types give
     * MULTIPLE_TYPE. Example: {g1: SINGLE_DATA, g2: SINGLE_DATA} gives SINGLE_DATA, and adding g3:
     * NORMAL gives MULTIPLE_TYPE.
     */
    @Override
    public void dealRecordTypeEnum() {
        if (recordTypeEnumMap != null) {
            Set<CheckRecordTypeEnum> groupRecordType = new HashSet<>(recordTypeEnumMap.values());
            if (groupRecordType.size() == 1) {
                recordTypeEnum = groupRecordType.iterator().next();
            } else {
                recordTypeEnum = CheckRecordTypeEnum.MULTIPLE_TYPE;
            }
        } else {
            recordTypeEnum = CheckRecordTypeEnum.NORMAL;
        }
    }

    @Override
    public String toString() {
        // Builds the text by reflection over this object's fields.
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * Entry point per group: classification runs first, on every rule, then the rule code selects
     * one adjuster. Rules 1 and 2 go to diffProcessBigOrSmall, 6 and 7 to
     * diffProcessAbsBigOrAbsSmall, and 9 and 10 to diffProcessDebitOrCredit. Rules 3, 5 and 8 only
     * stamp the group, and rule 4 first swaps itself for the group's rule from groupDiffMap.
     */
    @Override
    public void diffProcess(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode) {
        // 处理当前记录的规则类型：简单、双借双货、金额同号等
        dealEntryRecordType(groupKey, abSum, baSum);

        // Every rule except 4 gets a fresh, empty parameter map, so params stored in paramMap
        // reach the adjusters only through rule 4.
        Map<String, String> param = new HashMap<>(16);
        // diffType 3 marks a group whose two sums are equal by compareTo, and 2 one whose sums
        // differ; rule 4 may restamp it below.
        setEntryDiffMode(groupKey, diffMode, abSum.compareTo(baSum) == 0 ? "3" : "2");
        // Rule 4 restamps with the per-group rule and sets diffType 1 when the my-side
        // original-currency total is not the exact negation of the other side's. Example: totals
        // 100 and -90 give 1, while 100 and -100 fall back to 3 or 2 as above. The map from
        // calculateOcValue is read with true as the my side.
        if (diffMode == 4) {
            diffMode = getGroupDiffMap().getOrDefault(groupKey, 3);
            Map<Boolean, BigDecimal> ocValueMap = calculateOcValue(groupKey);
            BigDecimal myocMoney = ocValueMap.get(true);
            BigDecimal opocMoney = ocValueMap.get(false);
            param = paramMap.getOrDefault(groupKey, new HashMap<>(16));
            setEntryDiffMode(groupKey, diffMode, myocMoney.compareTo(opocMoney.negate()) != 0 ? "1" : abSum.compareTo(baSum) == 0 ? "3" : "2");
        }

        // 相平或者分别匹配，不必处理差额分录
        if ((abSum.compareTo(baSum) == 0 && diffMode != 7) || diffMode == 5
                || diffMode == 3 || diffMode == 8) {
            // Rules 3, 5 and 8 return here whatever the sums, and equal sums return for every rule
            // but 7, so none of them builds a difference line. Passing null keeps the diffType set
            // above.
            if (diffMode == 5 || diffMode == 3
                    || diffMode == 8) {
                setEntryDiffMode(groupKey, diffMode, null);
            }
            // 将当前分组的分录都置为已消除状态
            if (diffMode == 5) {
                // Rule 5 marks every entry of the group, difference entries included, as merged
                // without touching their elimination values.
                List<Entry> groupEntrties = getEntries()
                        .stream()
                        .filter(e -> groupKey.equals(e.getGroup())).collect(Collectors.toList());
                groupEntrties.forEach(e -> e.setMerge(true));
            }
            return;
        } else if (diffMode == 6 || diffMode == 7) {
            diffProcessAbsBigOrAbsSmall(groupKey, abSum, baSum, diffMode, param);
        } else if (diffMode == 1 || diffMode == 2) {
            diffProcessBigOrSmall(groupKey, abSum, baSum, diffMode, param);
        } else if (diffMode == 9 || diffMode == 10) {
            // Rules 9 and 10 adjust by entry side; a rule code matched by no branch leaves the
            // group with only the stamps applied above.
            diffProcessDebitOrCredit(groupKey, abSum, baSum, diffMode, param);
        }
    }

    /**
     * 处理核对记录分组类型，包括单向数据、借贷方向相同、金额同号、核对后单向剩余、简单类型
     *
     * @param groupKey 分组key
     * @param abSum    正分组合计
     * @param baSum    负分组合计
     */
    private void dealEntryRecordType(String groupKey, BigDecimal abSum, BigDecimal baSum) {
        // 单向双借，负分组的baSum借贷，不能取反
        baSum = isSingleDC() ? baSum : baSum.negate();
        // Difference entries are left out. groupingBy creates a key only for a side that has
        // entries, which is why each side is read with a null check.
        Map<Boolean, List<Entry>> groupEntries = getEntries()
                .stream()
                .filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
                .collect(Collectors.groupingBy(Entry::isAb));
        List<Entry> abEntries =
                groupEntries.get(true) == null ? new ArrayList<>(1) : groupEntries.get(true);
        List<Entry> baEntries =
                groupEntries.get(false) == null ? new ArrayList<>(1) : groupEntries.get(false);
        // 排序一下，保证借贷对应顺序
        abEntries = abEntries.stream().sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq())).collect(Collectors.toList());
        baEntries = baEntries.stream().sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq())).collect(Collectors.toList());
        // 有一个为空，则是单向数据
        if (CollectionUtils.isEmpty(abEntries) ^ CollectionUtils.isEmpty(baEntries)) {
            // Exactly one side has entries. When both are empty, the checks below run on empty
            // lists instead.
            getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.SINGLE_DATA);
            return;
        }
        // 正负分组分录的借贷方向分别唯一且相同
        Set<Integer> abDc = abEntries.stream().map(Entry::getDc).collect(Collectors.toSet());
        Set<Integer> baDc = baEntries.stream().map(Entry::getDc).collect(Collectors.toSet());
        if (abDc.size() == 1 && baDc.size() == 1 && abDc.containsAll(baDc)) {
            getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.SAME_ACCOUNT_DC);
            return;
        }
        // 正负分组汇总数同号，则是同号
        if (abSum.signum() == baSum.signum()) {
            // Compared after the sign adjustment at the top, so two zero sums also count as the
            // same sign.
            getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.SAME_AMOUNT_SIGN);
            return;
        }
        // 遍历移除正负分组同金额的分录，最后剩余一方为空则为核对后单向剩余
        Iterator<Entry> abIterator = abEntries.iterator();
        while (abIterator.hasNext()) {
            Entry abNext = abIterator.next();
            Iterator<Entry> baIterator = baEntries.iterator();
            while (baIterator.hasNext()) {
                Entry baNext = baIterator.next();
                if (abNext.getValue().compareTo(baNext.getValue().negate()) == 0) {
                    abIterator.remove();
                    baIterator.remove();
                    break;
                }
            }
        }
        // 剩余的有一个分录为空，则是核对后单向剩余,
        if (CollectionUtils.isEmpty(abEntries) ^ CollectionUtils.isEmpty(baEntries)) {
            getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.AFTER_SINGLE_DATA);
            return;
        }
        // Reached when both sides still hold unmatched entries or the pairing emptied both.
        getRecordTypeEnumMap().put(groupKey, CheckRecordTypeEnum.NORMAL);
    }

    /**
     * Passes every entry of the group, difference entries included, to DiffHandler.
     */
    private Map<Boolean, BigDecimal> calculateOcValue(String groupKey) {
        List<IDiffEntry> groupEntrties = getEntries().stream().filter(e -> groupKey.equals(e.getGroup()))
                .collect(Collectors.toList());
        return DiffHandler.calculateOcValue(groupEntrties);
    }

    /**
     * 按借方或贷方分录处理差额
     * @param groupKey 分组key
     * @param abSum    正分组合计
     * @param baSum    负分组合计
     * @param diffMode 规则类型
     * @param param    参数
     */
    private void diffProcessDebitOrCredit(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, Map<String, String> param) {
        // Net difference of the two sides, negated for rule 9. Example: abSum 300, baSum 450 and
        // rule 9 give 300 - 450 = -150, turned into 150.
        BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
        // Rule 9 targets debit entries (dc 1), rule 10 credit entries.
        boolean isDc = diffMode == 9;
        value = isDc ? value.negate() : value;
        // 借方分录、贷方分录
        Map<Boolean, List<Entry>> entryMap =
                getEntries().stream().filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
                        .collect(Collectors.groupingBy(e -> e.getDc() == 1));
        boolean isAccountOrder = checkconfig != null && checkconfig.contains("8");
        // groupingBy makes only non-empty lists, so null means the group has no non-difference
        // entry in the target direction.
        List<Entry> entries = entryMap.get(isDc);
        if (entries == null) {
            // 没有对应方向的数据则按照金额大小匹配
            param.put("forceIsDC", Boolean.valueOf(isDc).toString());
            diffProcessBigOrSmall(groupKey, abSum, baSum, 1, param);
        } else {
            // 没有则不需要调整
            if (entryMap.get(!isDc) == null) {
                // 将所有记录置为已消除
                Set<Entry> groupEntries = getEntries().stream().filter(e -> !e.isDi() && groupKey.equals(e.getGroup())).collect(Collectors.toSet());
                groupEntries.forEach(e -> {
                    e.setEntrydebelimvalue(BigDecimal.ZERO);
                    e.setEntrycreelimvalue(BigDecimal.ZERO);
                    e.setMerge(true);
                });
                return;
            }
            if (isAccountOrder) {
                List<Entry> orderEntries =
                        entries.stream().sorted(Comparator.comparingInt((Entry e) -> e.getTmplEntry()
                                .getSeq()).reversed()).collect(Collectors.toList());
                // Spreads the difference from the highest template seq down. Example: value -150
                // with debits 100 (seq 2) and 80 (seq 1). The first entry would become -50,
                // opposite in sign to 100, so it is zeroed and value becomes -50; the last entry
                // takes 80 - 50 = 30. The signum test also passes when both are zero.
                for (int i = 0; i < orderEntries.size(); i++) {
                    Entry e = orderEntries.get(i);
                    boolean isLast = i == orderEntries.size() - 1;
                    if (value.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal entryValue = e.getDc() == 1 ? e.getEntrydebit() : e.getEntrycredit();
                        BigDecimal elimValue = entryValue.add(value);
                        // 反向发生额平则置为0，否则要把剩余消除值置为本期发生的正向
                        if (!isLast && (entryValue.signum() + elimValue.signum() == 0)) {
                            e.setElimValue(BigDecimal.ZERO);
                            // value - (-entryValue) adds the entry's amount, carrying the rest of
                            // the difference to the next entry.
                            value = value.subtract(entryValue.negate());
                        } else {
                            e.setElimValue(elimValue);
                            value = BigDecimal.ZERO;
                        }
                    } else {
                        // After the difference is used up, remaining entries eliminate their
                        // original amounts.
                        e.setEntrydebelimvalue(e.getEntrydebit());
                        e.setEntrycreelimvalue(e.getEntrycredit());
                    }
                    // Only target-direction entries are visited in this branch; entries in the
                    // other direction keep their earlier values and merge flags.
                    e.setMerge(true);
                }
            } else {
                // Largest by absolute signed value; the list is non-empty here, so an entry is
                // found. Example: debits 100 and 250 pick 250, which with diff 150 is set to
                // eliminate 400.
                Optional<Entry> maxEntry =
                        entries.stream().max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO
                                : e.getValue().abs()));
                BigDecimal diff = value;
                if (maxEntry.isPresent()) {
                    Entry entry = maxEntry.get();
                    BigDecimal entryValue =entry.getDc() == 1 ? entry.getEntrydebit() : entry.getEntrycredit();
                    BigDecimal elimValue = entryValue.add(diff);
                    entry.setElimValue(elimValue);
                    entry.setMerge(true);
                    Long entryId = entry.getId();
                    // 其他分录的消除值取原发生额
                    entryMap.values().forEach(l -> l.forEach(e -> {
                        if (!e.getId().equals(entryId)) {
                            e.setEntrydebelimvalue(e.getEntrydebit());
                            e.setEntrycreelimvalue(e.getEntrycredit());
                            e.setMerge(true);
                        }
                    }));
                }
            }
        }
    }

    /**
     * 处理绝对值大于和绝对值小于的轧差问题
     *
     * @param groupKey 分组key
     * @param abSum    正分组合计
     * @param baSum    负分组合计
     * @param diffMode 规则类型
     * @param param    参数
     */
    private void diffProcessAbsBigOrAbsSmall(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode,
                                             Map<String, String> param) {

        boolean isAccountOrder = checkconfig != null && checkconfig.contains("8");
        // Splits non-difference entries by side. groupEntries keeps the original lists, while the
        // sorted copies below are the ones the pairing shrinks.
        Map<Boolean, List<Entry>> groupEntries = getEntries()
                .stream()
                .filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
                .collect(Collectors.groupingBy(e -> e.isAb()));

        List<Entry> abEntries = groupEntries.get(true) == null ? new ArrayList<>(1) : groupEntries.get(true);
        List<Entry> baEntries = groupEntries.get(false) == null ? new ArrayList<>(1) : groupEntries.get(false);
        // 排序一下，保证借贷对应顺序
        abEntries = abEntries.stream().sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq())).collect(Collectors.toList());
        baEntries = baEntries.stream().sorted(Comparator.comparingInt(e -> e.getTmplEntry().getSeq())).collect(Collectors.toList());
        // 有一方合计为0时，直接置为已消除
        if (diffMode == 7 && (abSum.compareTo(BigDecimal.ZERO) == 0 || baSum.compareTo(BigDecimal.ZERO) == 0)) {
            // Rule 7 with either sum zero: every non-difference entry of the group is zeroed and
            // merged, and no difference is posted.
            groupEntries.values().forEach(l -> l.forEach(e -> {
                e.setEntrydebelimvalue(BigDecimal.ZERO);
                e.setEntrycreelimvalue(BigDecimal.ZERO);
                e.setMerge(true);
            }));
            return;
        }
        // 先对冲，再计算
        if (!CollectionUtils.isEmpty(abEntries) && !CollectionUtils.isEmpty(baEntries)) {
            // Matched pairs are removed only from the sorted copies. Later steps therefore see
            // unmatched entries in abEntries and baEntries, while groupEntries still reaches every
            // entry.
            Iterator<Entry> abIterator = abEntries.iterator();
            while (abIterator.hasNext()) {
                Entry abNext = abIterator.next();
                Iterator<Entry> baIterator = baEntries.iterator();
                while (baIterator.hasNext()) {
                    Entry baNext = baIterator.next();
                    if (abNext.getValue().compareTo(baNext.getValue().negate()) == 0) {
                        abIterator.remove();
                        baIterator.remove();
                        break;
                    }
                }
            }
        }
        BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
        // Largest remaining entry by absolute value on each side; empty when the pairing removed
        // all of that side.
        Optional<Entry> abmax = abEntries.stream()
                .max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));
        Optional<Entry> bamax = baEntries.stream()
                .max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));
        // Picks the side and direction to adjust. Example without the single-direction flag: abSum
        // 100 and baSum -80 give value 180. Rule 6 picks ba (|100| is not below |80|) with isDc
        // false, while rule 7 picks ab with isDc true and value -180.
        Pair<Boolean, Boolean> abAndDc = getGroupDataAbAndDc(abSum, baSum, diffMode);
        boolean isAb = abAndDc.p1;
        boolean isDc = abAndDc.p2;
        value = isDc ? value.negate() : value;
        Entry entry = null;
        if(isAb && abmax.isPresent()){
            entry = abmax.get();
        }
        if(!isAb && bamax.isPresent()){
            entry = bamax.get();
        }
        if(diffMode == 6){
            // 最大单据不存在则简单轧差按照大小匹配
            if(entry == null){
                // The chosen side has no unmatched entry, so a difference line is built by rule 1
                // instead.
                diffProcessBigOrSmall(groupKey, abSum, baSum, 1, param);
                return;
            }
            // 只剩一条分录时，复制该分录生成差额分录
            if ((isAb && abEntries.size() == 1 && baEntries.size() == 0)
                    || (!isAb && baEntries.size() == 1 && abEntries.size() == 0)) {
                // One unmatched entry on the chosen side and none on the other: a copy of it
                // becomes a new difference entry carrying the difference, and the existing entries
                // are left as they are.
                Entry copyEntity = entry.copyEntity(groupKey);
                copyEntity.setDi(true);
                // The difference keeps its sign when the copy's direction equals isDc, else it is
                // negated; both value and elimination value get it.
                if(isDc == (copyEntity.getDc() == 1)){
                    copyEntity.setElimValue(value);
                    copyEntity.setValue(value);
                }else {
                    copyEntity.setElimValue(value.negate());
                    copyEntity.setValue(value.negate());
                }
                // Appended to the shared list, so later passes over this group see it as a
                // difference entry.
                getEntries().add(copyEntity);
                return;
            }
        }
        // 正负分组有一个为空，不需要调差
        if (diffMode == 7
                && (CollectionUtils.isEmpty(abEntries) || CollectionUtils.isEmpty(baEntries))) {
            // Rule 7 with one side emptied by the pairing: if the chosen side still has entries,
            // the unmatched entries of both lists are zeroed and merged. Entries removed by the
            // pairing keep their values. Otherwise rule 2 builds a difference line.
            if ((isAb && !CollectionUtils.isEmpty(abEntries))
                    || (!isAb && !CollectionUtils.isEmpty(baEntries))) {
                abEntries.forEach(e -> {
                    e.setEntrydebelimvalue(BigDecimal.ZERO);
                    e.setEntrycreelimvalue(BigDecimal.ZERO);
                    e.setMerge(true);
                });
                baEntries.forEach(e -> {
                    e.setEntrydebelimvalue(BigDecimal.ZERO);
                    e.setEntrycreelimvalue(BigDecimal.ZERO);
                    e.setMerge(true);
                });
                return;
            }else {
                // 否则按照大小数匹配
                diffProcessBigOrSmall(groupKey, abSum, baSum, 2, param);
                return;
            }
        }
        // Spreads the difference over the chosen side's unmatched entries from the highest
        // template seq down. It is added to entries in the isDc direction and subtracted from the
        // others.
        if (isAccountOrder) {
            List<Entry> orderEntries =
                    (isAb ? abEntries.stream() : baEntries.stream())
                            .sorted(Comparator.comparingInt((Entry e) -> e.getTmplEntry().getSeq()).reversed())
                            .collect(Collectors.toList());
            for (int i = 0; i < orderEntries.size(); i++) {
                Entry e = orderEntries.get(i);
                boolean isLast = i == orderEntries.size() - 1;
                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal entryValue = e.getDc() == 1 ? e.getEntrydebit() : e.getEntrycredit();
                    if (isDc == (e.getDc() == 1)) {
                        BigDecimal elimValue = entryValue.add(value);
                        // 反向发生额平则置为0，否则要把剩余消除值置为本期发生的正向
                        if (!isLast && (entryValue.signum() + elimValue.signum() == 0)) {
                            e.setElimValue(BigDecimal.ZERO);
                            value = value.subtract(entryValue.negate());
                        } else {
                            e.setElimValue(elimValue);
                            value = BigDecimal.ZERO;
                        }
                    } else {
                        // Example for an opposite-direction entry: value 50 and credit 30, not
                        // last, give 30 - 50 = -20, opposite in sign, so the entry is zeroed and
                        // value drops to 50 - 30 = 20 for the next entry.
                        BigDecimal elimValue = entryValue.subtract(value);
                        // 反向发生额平则置为0，否则要把剩余消除值置为本期发生的正向
                        if (!isLast && (entryValue.signum() + elimValue.signum() == 0)) {
                            e.setElimValue(BigDecimal.ZERO);
                            value = value.subtract(entryValue);
                        } else {
                            e.setElimValue(elimValue);
                            value = BigDecimal.ZERO;
                        }
                    }
                } else {
                    // Once the difference is used up, the remaining entries eliminate their
                    // original amounts.
                    e.setEntrydebelimvalue(e.getEntrydebit());
                    e.setEntrycreelimvalue(e.getEntrycredit());
                }
                e.setMerge(true);
            }
        } else {
            if(entry != null){
                // Only the largest unmatched entry of the chosen side takes the difference.
                BigDecimal entryValue = entry.getDc() == 1 ? entry.getEntrydebit() : entry.getEntrycredit();
                // 借贷一致时加上差额，否则减去差额
                if(isDc == (entry.getDc() == 1)){
                    BigDecimal elimValue = entryValue.add(value);
                    entry.setElimValue(elimValue);
                }else {
                    BigDecimal elimValue = entryValue.subtract(value);
                    entry.setElimValue(elimValue);
                }
                entry.setMerge(true);
                Long entryId = entry.getId();
                // 其他分录的消除值取原发生额
                groupEntries.values().forEach(l -> l.forEach(e -> {
                    if (!e.getId().equals(entryId)) {
                        e.setEntrydebelimvalue(e.getEntrydebit());
                        e.setEntrycreelimvalue(e.getEntrycredit());
                        e.setMerge(true);
                    }
                }));
            }
        }
    }

    /**
     * Same choice with no forced direction.
     */
    private Pair<Boolean, Boolean> getGroupDataAbAndDc(BigDecimal abSum, BigDecimal baSum, int diffMode) {
        return getGroupDataAbAndDc(abSum, baSum, diffMode, null);
    }

    /**
     * Returns (isAb, isDc). Rules 1 and 6 pick the ab side when |abSum| < |baSum|, and every other
     * rule when |abSum| > |baSum|, so equal magnitudes select the ba side under any rule. Without
     * the single-direction flag, isDc is true when the net is negative for rules 1 and 6, and when
     * it is positive otherwise.
     */
    private Pair<Boolean, Boolean> getGroupDataAbAndDc(BigDecimal abSum, BigDecimal baSum, int diffMode,
                                                       Boolean forceIsDc) {
        BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
        int i = abSum.abs().compareTo(baSum.abs());
        boolean isAb;
        boolean isDc;
        if (diffMode == 1 || diffMode == 6) {
            isAb = i < 0;
            // With the single-direction flag, isDc is false unless forceIsDc overrides it below.
            if (isSingleDC()) {
                isDc = false;
            } else {
                isDc = value.compareTo(BigDecimal.ZERO) < 0;
            }
        } else {
            isAb = i > 0;
            if (isSingleDC()) {
                isDc = false;
            } else {
                isDc = value.compareTo(BigDecimal.ZERO) > 0;
            }
        }
        // forceIsDc replaces only the direction; the side stays as computed.
        if (forceIsDc != null) {
            isDc = forceIsDc;
        }
        return Pair.onePair(isAb, isDc);
    }

    /**
     * Stamps every entry of the group, difference entries included. A null or empty diffType
     * leaves each entry's type alone; otherwise it must parse as an int.
     */
    private void setEntryDiffMode(String groupKey, int diffMode, String diffType) {
        List<Entry> groupEntrties = getEntries()
                .stream()
                .filter(e -> groupKey.equals(e.getGroup())).collect(Collectors.toList());
        groupEntrties.forEach(e -> e.setEntryDiffMode(diffMode));
        if (StringUtils.isNotEmpty(diffType)) {
            groupEntrties.forEach(e -> e.setDiffType(Integer.parseInt(diffType)));
        }
    }


    /**
     * 处理差额分录信息
     *
     * @param groupKey 分组key
     * @param abSum    正分组合计
     * @param baSum    负分组合计
     * @param diffMode 规则类型
     * @param param    参数
     */
    private void diffProcessBigOrSmall(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, Map<String, String> param) {
        // The template group is the part of the key before '@'. Keys without '@', built for
        // entries with no template, use '1', the same default Entry.getGroup writes when the
        // template's group is empty.
        String diffGroup = "1";
        if (groupKey.contains(String.valueOf('@'))) {
            diffGroup = groupKey.split(String.valueOf('@'))[0];
        }
        // Optional params: 'diffitem' chooses between two difference templates, 'dc' forces the
        // line's direction, and 'forceIsDC' overrides the chosen direction.
        String diffItem = param.get("diffitem");
        String dc = param.get("dc");
        Boolean forceIsDc = param.get("forceIsDC") == null ? null : Boolean.valueOf(param.get("forceIsDC"));
        // The line is written into an existing placeholder: the first difference entry of this
        // group whose dc is -1. Without one the method does nothing.
        Optional<Entry> recEntries = getEntries().stream().filter(e -> {
            return e.getDc() == -1 && e.isDi() && groupKey.equals(e.getGroup());
        }).findFirst();
        if (recEntries.isPresent()) {
            BigDecimal value;
            String finalDiffGroup = diffGroup;
            // Difference-item templates of this group. If there are none, those of group '0' are
            // used, and if there are still none the placeholder stays untouched.
            List<CheckTmpl.Entry> tmplList =
                    getTmpl().getEntries().stream().filter(CheckTmpl.Entry::isDiffitem).filter(e -> finalDiffGroup.equals(e.getEntrygroup())).collect(Collectors.toList());
            // 单据内分组与核对项模板规则分组不一致时进入默认分组规则
            if (tmplList.size() == 0) {
                tmplList = getTmpl().getEntries().stream()
                        .filter(CheckTmpl.Entry::isDiffitem)
                        .filter(e -> "0".equals(e.getEntrygroup()))
                        .collect(Collectors.toList());
            }
            if (tmplList.isEmpty()) {
                return;
            }
            // 序号排序，再分借贷取值
            tmplList.sort(Comparator.comparing(CheckTmpl.Entry::getSeq));
            // Example without the single-direction flag: rule 1, abSum 100, baSum 80 and one debit
            // template. isAb is false, isDc false and value 20. The template direction differs
            // from isDc, so value becomes -20, and rule 1 flips a negative amount, giving a credit
            // line of 20 on the ba side.
            Pair<Boolean, Boolean> abAndDc = getGroupDataAbAndDc(abSum, baSum, diffMode, forceIsDc);
            boolean isAb = abAndDc.p1;
            boolean isDc = abAndDc.p2;
            CheckTmpl.Entry tmplEntry;
            value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
            int entryDc = -1;
            if (!isSingleDC()) {
                value = isDc ? value.negate() : value;
                // With one template, the sign is aligned to the template's direction: kept if it
                // matches isDc, negated otherwise.
                if (tmplList.size() == 1) {
                    tmplEntry = tmplList.get(0);
                    value = (tmplEntry.getDc() == 1) == isDc ? value : value.negate();
                } else if (tmplList.size() == 2) {
                    if (StringUtils.isNotEmpty(diffItem)) {
                        // diffitem '1001' takes the lower-seq template and any other non-empty
                        // value the higher one; the sign is then aligned as for a single template.
                        tmplEntry = ("1001".equals(diffItem)) ? tmplList.get(0) : tmplList.get(1);
                        value = (tmplEntry.getDc() == 1) == !isDc ? value.negate() : value;
                    } else {
                        // Without diffitem, the template matching isDc wins; if neither matches,
                        // the other direction is taken with the value negated.
                        Optional<CheckTmpl.Entry> entryOptional = tmplList.stream().filter(e -> (e.getDc() == 1) == isDc).findFirst();
                        if (entryOptional.isPresent()) {
                            tmplEntry = entryOptional.get();
                        } else {
                            value = value.negate();
                            Optional<CheckTmpl.Entry> entryOptional1 = tmplList.stream().filter(e -> (e.getDc() == 1) == !isDc).findFirst();
                            if (entryOptional1.isPresent()) {
                                tmplEntry = entryOptional1.get();
                            } else {
                                return;
                            }
                        }
                    }
                } else {
                    // 没有映射配置
                    return;
                }
                // Rule 1 flips negative amounts, rule 2 positive ones and rule 3 negative ones.
                // The line moves to the opposite direction and the amount is negated, so debit -20
                // becomes credit 20 with the same signed value.
                if ((tmplList.size() == 1 || tmplList.size() == 2) && (value.doubleValue() < 0) && diffMode == 1) {
                    // 借贷取反，金额一起取反
                    entryDc = 1 - tmplEntry.getDc();
                    value = value.negate();
                } else if ((tmplList.size() == 1 || tmplList.size() == 2) && (value.doubleValue() > 0) && diffMode == 2) {
                    // 借贷取反，金额一起取反
                    entryDc = 1 - tmplEntry.getDc();
                    value = value.negate();
                } else if (diffMode == 3 && value.doubleValue() < 0) {
                    // 借贷取反，金额一起取反
                    entryDc = 1 - tmplEntry.getDc();
                    value = value.negate();
                } else {
                    entryDc = tmplEntry.getDc();
                }
            } else {
                // Template choice works as above, but no sign alignment is done except the
                // negation when falling back to the other direction.
                if (tmplList.size() == 1) {
                    tmplEntry = tmplList.get(0);
                } else if (tmplList.size() == 2) {
                    if (StringUtils.isNotEmpty(diffItem)) {
                        tmplEntry = ("1001".equals(diffItem)) ? tmplList.get(0) : tmplList.get(1);
                    } else {
                        Optional<CheckTmpl.Entry> entryOptional = tmplList.stream().filter(e -> (e.getDc() == 1) == isDc).findFirst();
                        if (entryOptional.isPresent()) {
                            tmplEntry = entryOptional.get();
                        } else {
                            value = value.negate();
                            Optional<CheckTmpl.Entry> entryOptional1 = tmplList.stream().filter(e -> (e.getDc() == 1) == !isDc).findFirst();
                            if (entryOptional1.isPresent()) {
                                tmplEntry = entryOptional1.get();
                            } else {
                                return;
                            }
                        }
                    }
                } else {
                    return;
                }
                // 单向双借时取模板分录的方向
                entryDc = tmplEntry.getDc();
                // isDc is false here unless forceIsDC set it, so a debit template normally negates
                // the sum. Example: abSum 30, baSum 50 and a debit template give value 80, posted
                // as debit -80.
                if (entryDc == 1 && !isDc) {
                    value = value.negate();
                }
            }
            // 发生额反向
            if ("101".equals(dc)) {
                // '101' moves a debit line to credit and '102' a credit line to debit, negating
                // the amount so the signed value stays the same.
                if (entryDc == 1) {
                    entryDc = 1 - entryDc;
                    value = value.negate();
                }
            } else if ("102".equals(dc)) {
                if (entryDc == 0) {
                    entryDc = 1 - entryDc;
                    value = value.negate();
                }
            }
            // The placeholder is filled in place; seq 0 and the chosen side are recorded on it.
            Entry entry = recEntries.get();

            entry.setTmplEntry(tmplEntry);
            entry.setSeq(0);
            entry.setDc(entryDc);
            entry.setAb(isAb);

            entry.setEntryscene(getSceneid());
            entry.setEntryyear(getYearid());
            entry.setEntryperiod(getPeriodid());
            entry.setEntryprocess(getProcessid());

            String small = null;
            String big = null;
            // The first key is split on '&' and its two parts ordered by String.compareTo.
            // Example: key 'B02&A01' gives small 'A01' and big 'B02'. Each key must contain '&'.
            if (orgmap != null && orgmap.size() > 0) {
                String pair = orgmap.keySet().iterator().next();
                String[] ps = pair.split(String.valueOf('&'));
                if (ps[0].compareTo(ps[1]) < 0) {
                    small = ps[0];
                    big = ps[1];
                } else {
                    big = ps[0];
                    small = ps[1];
                }
            }

            // Org and own-company ids start at 0; the counterparty id is the template's member for
            // INTERNALCOMPANY_DIM, defaulting to 0.
            entry.setEntryorg(0L);
            entry.setEntrymycompany(0L);
            entry.setEntrycompany(getUserDefineDimId(tmplEntry, PresetConstant.INTERNALCOMPANY_DIM, 0L));

            // The ab side takes the smaller number as its own company and the ba side the bigger.
            // Continuing the example, isAb true gives mycompany 'A01' and company 'B02'. The org
            // number is then orgmap's value under 'A01&B02', or 'A01' when there is none.
            String mycompany = isAb ? small : big;
            String company = !isAb ? small : big;
            // 公司映射转换
            String entity = orgmap == null ? null : orgmap.get(mycompany + '&' + company);
            entry.setEntryorgnumber(entity == null ? mycompany : entity);
            // A non-zero template company id overrides the own company, both id and number.
            if (tmplEntry.getMycompany() != null && tmplEntry.getMycompany() != 0) {
                // 自定义取本公司
                entry.setEntrymycompany(tmplEntry.getMycompany());
                entry.setEntrymycompanynumber(tmplEntry.getMycompanyNumber());
            } else {
                entry.setEntrymycompanynumber(mycompany);
            }
            entry.setEntrycompanynumber(company);

            // Account id of the template's first account number, looked up in the account
            // dimension of this record's model.
            Long acctId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelid), PresetConstant.ACCOUNT_DIM, tmplEntry.getAccountNumbers().iterator().next()).getId();

            // The account slot follows the template's direction, while the amounts below follow
            // entryDc, which the flips above may have changed.
            entry.setEntrydebitaccout(tmplEntry.getDc() == 1 ? acctId : 0L);
            entry.setEntrycreditaccout(tmplEntry.getDc() == 0 ? acctId : 0L);

            entry.setEntrychangetype(tmplEntry.getChangetype());
            entry.setEntrymultigaap(tmplEntry.getRule());

            entry.setEntrydatasort(tmplEntry.getDatasort());

            entry.setEntrycurrency(getCurrencyid());

            // Each dimension takes the template's member for that preset field, with the
            // placeholder's current value passed to CheckRecordHelper as the default.
            entry.setEntrydim1(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(0), entry.getEntrydim1()));
            entry.setEntrydim2(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(1), entry.getEntrydim2()));
            entry.setEntrydim3(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(2), entry.getEntrydim3()));
            entry.setEntrydim4(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(3), entry.getEntrydim4()));
            entry.setEntrydim5(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(4), entry.getEntrydim5()));
            entry.setEntrydim6(getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(5), entry.getEntrydim6()));
            entry.setEntryaudittrail(getUserDefineDimId(tmplEntry, "audittrail", entry.getEntryaudittrail()));


            // The amount goes to the side named by entryDc; the placeholder itself eliminates
            // nothing.
            entry.setEntrydebit(entryDc == 1 ? value : BigDecimal.ZERO);
            entry.setEntrycredit(entryDc != 1 ? value : BigDecimal.ZERO);

            entry.setEntrydebelimvalue(BigDecimal.ZERO);
            entry.setEntrycreelimvalue(BigDecimal.ZERO);
        }
    }

    /**
     * Thin delegate to CheckRecordHelper.getMemberOrDefault.
     */
    private Long getUserDefineDimId(CheckTmpl.Entry tmplEntry, String sign, Long orginal) {
        return CheckRecordHelper.getMemberOrDefault(tmplEntry, sign, orginal);
    }

    /**
     * 核对记录分录.
     */
    public class Entry implements IDiffEntry, Comparable<Entry> {

        /**
         * Template line for this entry. Its group and seq feed getGroup and genSortKey, and the
         * adjusters sort non-difference entries by its seq, so those entries need one.
         */
        private CheckTmpl.Entry tmplEntry;

        private Long id;

        private int seq;

        private Long entrymodel;

        /**
         * 1 is debit, 0 credit, and -1 marks a difference placeholder until diffProcessBigOrSmall
         * sets it. Every signed accessor treats any value but 1 as credit.
         */
        private int dc;

        /**
         * Read only through isAccountDc, which tests for 1.
         */
        private int accountdc;

        // 差额分录标识
        private boolean di;

        /**
         * 绝对值大的分录、或者单向数据
         */
        private boolean ab;

        private Long entryscene;

        private Long entryyear;

        private Long entryperiod;

        private Long entryprocess;

        private Long entryaudittrail;

        private Long entryorg;

        private Long entrymycompany;

        private Long entrycompany;

        private String entryorgnumber;

        private String entrymycompanynumber;

        private String entrycompanynumber;

        private Long entrydebitaccout;

        private Long entrycreditaccout;

        private Long entrychangetype;

        private Long entrymultigaap;

        private Long entrydatasort;

        private Long entrycurrency;

        private Long entrydim1;

        private Long entrydim2;

        private Long entrydim3;

        private Long entrydim4;

        private Long entrydim5;

        private Long entrydim6;

        private BigDecimal entrydebit;

        private BigDecimal entrycredit;

        /**
         * Debit and credit elimination amounts; each has two accessor pairs, ...elimval and
         * ...elimvalue, over the same field.
         */
        private BigDecimal entrydebelimval;

        private BigDecimal entrycreelimval;

        /**
         * Ordering key used by compareTo; copyEntity fills it from genSortKey.
         */
        private String sortKey;

        private BigDecimal myecmoney;

        private BigDecimal opecmoney;

        private String mycvtpath;

        private String opcvtpath;

        private BigDecimal myrate;

        private BigDecimal oprate;

        private BigDecimal mycvtmoney;

        private BigDecimal opcvtmoney;

        private BigDecimal cvtdifmoney;

        private Long myaccount;

        private Long opaccount;

        /**
         * Set by the adjusters once this entry's elimination is decided; copies start false.
         */
        private boolean merge;

        /**
         * Rule code and diffType, stamped on every entry of a group by setEntryDiffMode.
         */
        private int entryDiffMode;

        private int diffType;

        /**
         * Original-currency amount, signed through getOCValue.
         */
        private BigDecimal ocmoney;

        /**
         * Cached group key; getGroup builds it on the first call while it is empty.
         */
        private String group;

        public BigDecimal getEntrydebelimval() {
            return entrydebelimval;
        }

        public void setEntrydebelimval(BigDecimal entrydebelimval) {
            this.entrydebelimval = entrydebelimval;
        }

        public BigDecimal getEntrycreelimval() {
            return entrycreelimval;
        }

        public void setEntrycreelimval(BigDecimal entrycreelimval) {
            this.entrycreelimval = entrycreelimval;
        }

        public BigDecimal getMyecmoney() {
            return myecmoney;
        }

        public void setMyecmoney(BigDecimal myecmoney) {
            this.myecmoney = myecmoney;
        }

        public BigDecimal getOpecmoney() {
            return opecmoney;
        }

        public void setOpecmoney(BigDecimal opecmoney) {
            this.opecmoney = opecmoney;
        }

        public String getMycvtpath() {
            return mycvtpath;
        }

        public void setMycvtpath(String mycvtpath) {
            this.mycvtpath = mycvtpath;
        }

        public String getOpcvtpath() {
            return opcvtpath;
        }

        public void setOpcvtpath(String opcvtpath) {
            this.opcvtpath = opcvtpath;
        }

        public BigDecimal getMyrate() {
            return myrate;
        }

        public void setMyrate(BigDecimal myrate) {
            this.myrate = myrate;
        }

        public BigDecimal getOprate() {
            return oprate;
        }

        public void setOprate(BigDecimal oprate) {
            this.oprate = oprate;
        }

        public BigDecimal getMycvtmoney() {
            return mycvtmoney;
        }

        public void setMycvtmoney(BigDecimal mycvtmoney) {
            this.mycvtmoney = mycvtmoney;
        }

        public BigDecimal getOpcvtmoney() {
            return opcvtmoney;
        }

        public void setOpcvtmoney(BigDecimal opcvtmoney) {
            this.opcvtmoney = opcvtmoney;
        }

        public BigDecimal getCvtdifmoney() {
            return cvtdifmoney;
        }

        public void setCvtdifmoney(BigDecimal cvtdifmoney) {
            this.cvtdifmoney = cvtdifmoney;
        }

        public Long getMyaccount() {
            return myaccount;
        }

        public void setMyaccount(Long myaccount) {
            this.myaccount = myaccount;
        }

        public Long getOpaccount() {
            return opaccount;
        }

        public void setOpaccount(Long opaccount) {
            this.opaccount = opaccount;
        }

        public CheckTmpl.Entry getTmplEntry() {
            return tmplEntry;
        }

        public void setTmplEntry(CheckTmpl.Entry tmplEntry) {
            this.tmplEntry = tmplEntry;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public Long getEntrymodel() {
            return entrymodel;
        }

        public void setEntrymodel(Long entrymodel) {
            this.entrymodel = entrymodel;
        }

        public int getDc() {
            return dc;
        }

        @Override
        public boolean isAccountDc() {
            return accountdc == 1;
        }

        public void setAccountdc(int accountdc) {
            this.accountdc = accountdc;
        }

        public Long getEntryscene() {
            return entryscene;
        }

        public void setEntryscene(Long entryscene) {
            this.entryscene = entryscene;
        }

        public Long getEntryyear() {
            return entryyear;
        }

        public void setEntryyear(Long entryyear) {
            this.entryyear = entryyear;
        }

        public Long getEntryperiod() {
            return entryperiod;
        }

        public void setEntryperiod(Long entryperiod) {
            this.entryperiod = entryperiod;
        }

        public Long getEntryprocess() {
            return entryprocess;
        }

        public void setEntryprocess(Long entryprocess) {
            this.entryprocess = entryprocess;
        }

        public Long getEntryaudittrail() {
            return entryaudittrail;
        }

        public void setEntryaudittrail(Long entryaudittrail) {
            this.entryaudittrail = entryaudittrail;
        }

        public Long getEntryorg() {
            return entryorg;
        }

        public void setEntryorg(Long entryorg) {
            this.entryorg = entryorg;
        }

        public Long getEntrycompany() {
            return entrycompany;
        }

        public void setEntrycompany(Long entrycompany) {
            this.entrycompany = entrycompany;
        }

        public Long getEntrydebitaccout() {
            return entrydebitaccout;
        }

        public void setEntrydebitaccout(Long entrydebitaccout) {
            this.entrydebitaccout = entrydebitaccout;
        }

        public Long getEntrycreditaccout() {
            return entrycreditaccout;
        }

        public void setEntrycreditaccout(Long entrycreditaccout) {
            this.entrycreditaccout = entrycreditaccout;
        }

        public Long getEntrychangetype() {
            return entrychangetype;
        }

        public void setEntrychangetype(Long entrychangetype) {
            this.entrychangetype = entrychangetype;
        }

        public Long getEntrymultigaap() {
            return entrymultigaap;
        }

        public void setEntrymultigaap(Long entrymultigaap) {
            this.entrymultigaap = entrymultigaap;
        }

        public Long getEntrycurrency() {
            return entrycurrency;
        }

        public void setEntrycurrency(Long entrycurrency) {
            this.entrycurrency = entrycurrency;
        }

        public Long getEntrydim1() {
            return entrydim1;
        }

        public void setEntrydim1(Long entrydim1) {
            this.entrydim1 = entrydim1;
        }

        public Long getEntrydim2() {
            return entrydim2;
        }

        public void setEntrydim2(Long entrydim2) {
            this.entrydim2 = entrydim2;
        }

        public Long getEntrydim3() {
            return entrydim3;
        }

        public void setEntrydim3(Long entrydim3) {
            this.entrydim3 = entrydim3;
        }

        public Long getEntrydim4() {
            return entrydim4;
        }

        public void setEntrydim4(Long entrydim4) {
            this.entrydim4 = entrydim4;
        }

        public Long getEntrydim5() {
            return entrydim5;
        }

        public void setEntrydim5(Long entrydim5) {
            this.entrydim5 = entrydim5;
        }

        public Long getEntrydim6() {
            return entrydim6;
        }

        public void setEntrydim6(Long entrydim6) {
            this.entrydim6 = entrydim6;
        }

        public BigDecimal getEntrydebit() {
            return entrydebit;
        }

        public void setEntrydebit(BigDecimal entrydebit) {
            this.entrydebit = entrydebit;
        }

        public BigDecimal getEntrycredit() {
            return entrycredit;
        }

        public void setEntrycredit(BigDecimal entrycredit) {
            this.entrycredit = entrycredit;
        }

        public BigDecimal getEntrydebelimvalue() {
            return entrydebelimval;
        }

        public void setEntrydebelimvalue(BigDecimal entrydebelimval) {
            this.entrydebelimval = entrydebelimval;
        }

        public BigDecimal getEntrycreelimvalue() {
            return entrycreelimval;
        }

        public void setEntrycreelimvalue(BigDecimal entrycreelimval) {
            this.entrycreelimval = entrycreelimval;
        }

        public Long getEntrymycompany() {
            return entrymycompany;
        }

        public void setEntrymycompany(Long entrymycompany) {
            this.entrymycompany = entrymycompany;
        }

        public String getEntryorgnumber() {
            return entryorgnumber;
        }

        public void setEntryorgnumber(String entryorgnumber) {
            this.entryorgnumber = entryorgnumber;
        }

        public String getEntrymycompanynumber() {
            return entrymycompanynumber;
        }

        public void setEntrymycompanynumber(String entrymycompanynumber) {
            this.entrymycompanynumber = entrymycompanynumber;
        }

        public String getEntrycompanynumber() {
            return entrycompanynumber;
        }

        public void setEntrycompanynumber(String entrycompanynumber) {
            this.entrycompanynumber = entrycompanynumber;
        }

        public Long getEntrydatasort() {
            return entrydatasort;
        }

        public void setEntrydatasort(Long entrydatasort) {
            this.entrydatasort = entrydatasort;
        }

        public boolean isMerge() {
            return merge;
        }

        public void setMerge(boolean merge) {
            this.merge = merge;
        }

        public int getEntryDiffMode() {
            return entryDiffMode;
        }

        @Override
        public void setEntryDiffMode(int entryDiffMode) {
            this.entryDiffMode = entryDiffMode;
        }

        public int getDiffType() {
            return diffType;
        }

        @Override
        public void setDiffType(int diffType) {
            this.diffType = diffType;
        }

        public BigDecimal getOcmoney() {
            return ocmoney;
        }

        public void setOcmoney(BigDecimal ocmoney) {
            this.ocmoney = ocmoney;
        }



        @Override
        public String toString() {
            // Lists dimension, account and amount fields only; ids, flags, group and converted
            // amounts are left out.
            StringBuilder sb = new StringBuilder();
            sb.append("seq=").append(seq).append(',');
            sb.append("entrymodel=").append(entrymodel).append(',');
            sb.append("dc=").append(dc).append(',');
            sb.append("entryscene=").append(entryscene).append(',');
            sb.append("entryyear=").append(entryyear).append(',');
            sb.append("entryperiod=").append(entryperiod).append(',');
            sb.append("entryprocess=").append(entryprocess).append(',');
            sb.append("entryaudittrail=").append(entryaudittrail).append(',');
            sb.append("entryorg=").append(entryorg).append(',');
            sb.append("entrymycompany=").append(entrymycompany).append(',');
            sb.append("entrycompany=").append(entrycompany).append(',');
            sb.append("entrydebitaccout=").append(entrydebitaccout).append(',');
            sb.append("entrycreditaccout=").append(entrycreditaccout).append(',');
            sb.append("entrychangetype=").append(entrychangetype).append(',');
            sb.append("entrymultigaap=").append(entrymultigaap).append(',');
            sb.append("entrycurrency=").append(entrycurrency).append(',');
            sb.append("entrydim1=").append(entrydim1).append(',');
            sb.append("entrydim2=").append(entrydim2).append(',');
            sb.append("entrydim3=").append(entrydim3).append(',');
            sb.append("entrydim4=").append(entrydim4).append(',');
            sb.append("entrydim5=").append(entrydim5).append(',');
            sb.append("entrydim6=").append(entrydim6).append(',');
            sb.append("entrydebit=").append(entrydebit).append(',');
            sb.append("entrycredit=").append(entrycredit).append(',');
            sb.append("entrydebelimval=").append(entrydebelimval).append(',');
            sb.append("entrycreelimval=").append(entrycreelimval);
            return sb.toString();
        }


        @Override
        public BigDecimal getValue() {
            // Signed amount: debits positive, credits negated. Example: credit 40 gives -40, so an
            // ab debit of 40 and a ba credit of 40 pair off as exact negations.
            return dc == 1 ?  entrydebit : entrycredit.negate();
        }

        @Override
        public BigDecimal getOCValue() {
            // Signed like getValue, from ocmoney.
            return dc == 1 ? ocmoney : ocmoney.negate();
        }
        @Override
        public void setValue(BigDecimal v) {
            // Writes v as given, without the negation getValue applies: on a credit entry,
            // setValue(30) makes getValue() return -30.
            if (dc == 1) {
                setEntrydebit(v);
            } else {
                setEntrycredit(v);
            }
        }

        public void setElimValue(BigDecimal v) {
            // Puts the elimination on this entry's own side and zeroes the other side.
            if (dc == 1) {
                setEntrydebelimvalue(v);
                setEntrycreelimvalue(BigDecimal.ZERO);
            } else {
                setEntrydebelimvalue(BigDecimal.ZERO);
                setEntrycreelimvalue(v);
            }
        }

        @Override
        public boolean isAb() {
            return ab;
        }

        public void setAb(boolean ab) {
            this.ab = ab;
        }

        @Override
        public boolean isDi() {
            return di;
        }

        public void setDi(boolean di) {
            this.di = di;
        }

        public boolean isAbDc() {
            // True when exactly one of ab and debit holds, e.g. an ab credit entry or a ba debit
            // entry.
            return isAb() ^ isDc();
        }

        @Override
        public String getGroup() {
            // Built once and cached, so a later checkconfig change does not alter an already built
            // key.
            if(StringUtils.isNotEmpty(group)){
                return  group;
            }
            String checkConfig = CheckRecord.this.getCheckconfig();
            Set<String> dimSets = null;
            if(!StringUtils.isEmpty(checkConfig)){
                dimSets = Stream.of(checkConfig.split(",")).collect(Collectors.toSet());
            }else {
                dimSets = new HashSet<>(16);
            }
            StringBuilder sb = new StringBuilder();
            // Example: template group '2', checkconfig '1,7', dim1 101 and audit trail 55 give
            // '2@101& & & & & &55'; dims that are not listed or are null become a single space.
            // Without a template, the key has no prefix and no '@'.
            if (tmplEntry != null) {
                sb.append(StringUtils.isEmpty(tmplEntry.getEntrygroup()) ? "1" : tmplEntry.getEntrygroup()).append('@');
            }
            sb.append((getEntrydim1() != null && dimSets.contains("1")) ? getEntrydim1().toString() : " ").append('&');
            sb.append((getEntrydim2() != null && dimSets.contains("2")) ? getEntrydim2().toString() : " ").append('&');
            sb.append((getEntrydim3() != null && dimSets.contains("3")) ? getEntrydim3().toString() : " ").append('&');
            sb.append((getEntrydim4() != null && dimSets.contains("4")) ? getEntrydim4().toString() : " ").append('&');
            sb.append((getEntrydim5() != null && dimSets.contains("5")) ? getEntrydim5().toString() : " ").append('&');
            sb.append((getEntrydim6() != null && dimSets.contains("6")) ? getEntrydim6().toString() : " ").append('&');
            sb.append((getEntryaudittrail() != null && dimSets.contains("7")) ? getEntryaudittrail().toString() : " ");
            group = sb.toString();
            return  group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        @Override
        public boolean isDc() {
            return dc == 1;
        }

        public void setDc(int dc) {
            this.dc = dc;
        }

        @Override
        public int compareTo(Entry o) {
            // Orders by sortKey, which must be set first.
            return getSortKey().compareTo(o.getSortKey());
        }

        public String getSortKey() {
            return sortKey;
        }

        public void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        public String genSortKey() {
            // Uses getGroup, which builds and caches the key if needed.
            return genSortKey(getGroup());
        }

        public String genSortKey(String group) {
            // Group, then '1' for debit, '2' for credit or '3' for a difference entry, then the
            // template seq padded to five digits. Within a group, debits therefore sort before
            // credits and difference entries last. Example: group G, credit, seq 12 gives
            // 'G200012'.
            String tmplEntrySeq = tmplEntry == null ? "" : String.format("%05d", tmplEntry.getSeq());
            char seq;
            if (isDi()) {
                seq = '3';
            } else if (isDc()) {
                seq = '1';
            } else {
                seq = '2';
            }
            return group + seq + tmplEntrySeq;
        }

        public Entry copyEntity(String groupKey){
            // New entry with a fresh global id and seq 0 that copies the dimensions, accounts,
            // amounts and company fields of this one; the caller then marks it as a difference
            // entry.
            Entry entry = new Entry();
            entry.setEntrydebelimval(BigDecimal.ZERO);
            entry.setEntrycreelimval(BigDecimal.ZERO);

            entry.setMyecmoney(BigDecimal.ZERO);
            entry.setOpecmoney(BigDecimal.ZERO);

            entry.setMycvtpath("");
            entry.setOpcvtpath("");

            entry.setMyrate(BigDecimal.ZERO);
            // The counterpart rate is copied, while the own rate and converted amounts are zeroed.
            entry.setOprate(oprate);

            entry.setMycvtmoney(BigDecimal.ZERO);
            entry.setOpcvtmoney(BigDecimal.ZERO);

            entry.setCvtdifmoney(BigDecimal.ZERO);
            entry.setMyaccount(myaccount);
            entry.setOpaccount(opaccount);

            entry.setTmplEntry(tmplEntry);
            entry.setId(GlobalIdUtil.genGlobalLongId());
            entry.setSeq(0);

            entry.setEntrymodel(entrymodel);
            entry.setAccountdc(accountdc);

            entry.setEntryscene(entryscene);
            entry.setEntryyear(entryyear);
            entry.setEntryperiod(entryperiod);
            entry.setEntryprocess(entryprocess);
            entry.setEntryaudittrail(entryaudittrail);

            entry.setEntryorg(entryorg);
            entry.setEntrycompany(entrycompany);

            entry.setEntrydebitaccout(entrydebitaccout);
            entry.setEntrycreditaccout(entrycreditaccout);

            entry.setEntrychangetype(entrychangetype);
            entry.setEntrymultigaap(entrymultigaap);

            entry.setEntrycurrency(entrycurrency);

            entry.setEntrydim1(entrydim1);
            entry.setEntrydim2(entrydim2);
            entry.setEntrydim3(entrydim3);
            entry.setEntrydim4(entrydim4);
            entry.setEntrydim5(entrydim5);
            entry.setEntrydim6(entrydim6);

            entry.setEntrydebit(entrydebit);
            entry.setEntrycredit(entrycredit);

            entry.setEntrydebelimvalue(entrydebelimval);
            entry.setEntrycreelimvalue(entrycreelimval);

            entry.setEntrymycompany(entrymycompany);
            entry.setEntryorgnumber(entryorgnumber);
            entry.setEntrymycompanynumber(entrymycompanynumber);
            entry.setEntrycompanynumber(entrycompanynumber);

            entry.setEntrydatasort(entrydatasort);

            entry.setMerge(false);
            // These run before setDc, so they use the new entry's default dc of 0: the credit and
            // both elimination amounts become zero, while the copied debit stays until the caller
            // sets a value.
            entry.setValue(BigDecimal.ZERO);
            entry.setElimValue(BigDecimal.ZERO);
            entry.setAb(ab);
            entry.setDi(di);
            entry.setDc(dc);
            // The group is copied from this entry's cached field, while the sort key is built from
            // the groupKey argument.
            entry.setGroup(group);
            entry.setSortKey(entry.genSortKey(groupKey));
            entry.setEntryDiffMode(entryDiffMode);
            entry.setDiffType(diffType);
            entry.setOcmoney(ocmoney);
            return entry;
        }

    }


}
