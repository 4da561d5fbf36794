/*
 * Works out, for each adjustment row, which share orgs apply to it under a set of share settings.
 * A factory stores the setting rows and the adjustment rows, then init expands every setting row
 * once per belong-org VO into an AdjustSettingVO. Each expanded setting carries its parsed
 * business types, journal types, audit trails and its scenario, year and period ranges.
 * findValideAdjust2OrgMapping later tests each adjustment row against every expanded setting.
 * DimRangeVO loads the member ids of a range the first time it is asked, and the belong-org list
 * must be in place before init runs.
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.allinone.model.TreeMapVO;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;

public class AdjustShareDimRangeParse {
    /**
     * Expanded settings keyed by the source id of the belong-org VO. ArrayListMultimap keeps
     * duplicates, so two setting rows for the same source give two entries under one key.
     */
    private Multimap<Long, AdjustShareDimRangeParse.AdjustSettingVO> adjustSettingGroup = ArrayListMultimap.create();
    /**
     * Adjustment rows, read for bussnesstype, journaltype, id and the scenario, year and period
     * member ids.
     */
    private DynamicObjectCollection adjustDataDC;
    /**
     * Share setting rows. Each must hold non-null shareorg, businesstype, journaltype, audittrail,
     * model, scenario, year and period values, because init splits them without checks.
     */
    private DynamicObjectCollection adjustSettingDataDC;
    /**
     * Only set and read through its accessors; parsing and matching do not use it.
     */
    private DynamicObjectCollection allSourceEntityDC;
    //所有的代持成员数据
    private DynamicObjectCollection allShareOrgDC;
    //被合并公司
    private List<TreeMapVO> adjBelongOrgVOs;

    /**
     * Leaves adjBelongOrgVOs null, so init builds no settings and findValideAdjust2OrgMapping
     * returns an empty map. Setting the list afterwards does not rebuild them, since init is
     * private and runs only in the factories.
     */
    public static AdjustShareDimRangeParse getInstance(DynamicObjectCollection dynCollection,
                                                       DynamicObjectCollection reportAdjustDC,
                                                       Multimap<Long, Long> member2orgIdMapping) {
        AdjustShareDimRangeParse parse = new AdjustShareDimRangeParse();
        parse.adjustDataDC = reportAdjustDC;
        parse.adjustSettingDataDC = dynCollection;
        parse.init();
        return parse;
    }

    /**
     * Stores the belong-org list before init, so each setting row expands once per org: 2 setting
     * rows and 3 orgs give 6 AdjustSettingVOs.
     */
    public static AdjustShareDimRangeParse getInstance(DynamicObjectCollection dynCollection,
                                                       DynamicObjectCollection reportAdjustDC,
                                                       Multimap<Long, Long> member2orgIdMapping,
                                                       List<TreeMapVO> adjBelongOrgVOs) {
        AdjustShareDimRangeParse parse = new AdjustShareDimRangeParse();
        parse.adjustDataDC = reportAdjustDC;
        parse.adjustSettingDataDC = dynCollection;
        //获取被合并公司
        parse.adjBelongOrgVOs = adjBelongOrgVOs;
        parse.init();
        return parse;
    }

    public List<TreeMapVO> getAdjBelongOrgVOs() {
        return adjBelongOrgVOs;
    }

    /**
     * Only replaces the stored list; settings already built by init stay as they were.
     */
    public void setAdjBelongOrgVOs(List<TreeMapVO> adjBelongOrgVOs) {
        this.adjBelongOrgVOs = adjBelongOrgVOs;
    }

    public DynamicObjectCollection getAllSourceEntityDC() {
        return allSourceEntityDC;
    }

    public void setAllSourceEntityDC(DynamicObjectCollection allSourceEntityDC) {
        this.allSourceEntityDC = allSourceEntityDC;
    }

    public DynamicObjectCollection getAllShareOrgDC() {
        return allShareOrgDC;
    }

    public void setAllShareOrgDC(DynamicObjectCollection allShareOrgDC) {
        this.allShareOrgDC = allShareOrgDC;
    }

    /**
     * adjBelongOrgVOs is iterated for each setting row. A null setting collection or a null
     * adjBelongOrgVOs leaves the group empty.
     */
    private void init() {
        if (adjustSettingDataDC != null && adjBelongOrgVOs != null) {
            adjustSettingDataDC.forEach(row -> {
                //adjBelongOrgVOs 被合并公司

                for(TreeMapVO adjBelongOrgVO : adjBelongOrgVOs){
                    AdjustSettingVO vo = new AdjustSettingVO();
                    vo.sourceId = adjBelongOrgVO.getSourceId();
                    vo.shareId = row.getLong("shareorg");
                    Set<String> businessType = Sets.newHashSet();
                    // Each comma-separated code goes through BusinessTypeEnum.indexOf and is
                    // stored by its enum name. Codes the enum does not know are dropped, so a row
                    // whose codes are all unknown gets an empty set and matches no adjustment.
                    Stream.of(row.getString("businesstype").split(",")).forEach(v -> {
                        BusinessTypeEnum temp = BusinessTypeEnum.indexOf(v);
                        if (temp !=null){
                            businessType.add(temp.getName());
                        }
                    });
                    vo.businessType = businessType;
                    // Journal types stay as raw split strings and are compared directly with the
                    // adjustment row's journaltype.
                    vo.journalType = Sets.newHashSet(row.getString("journaltype").split(","));
                    vo.audittrail = Sets.newHashSet(row.getString("audittrail").split(","));


                    // If a dimension yields no ranges, this setting can never match, because
                    // anyMatch over an empty list is false.
                    addDimRangeVo(row, vo, "scenario");
                    addDimRangeVo(row, vo, "year");
                    addDimRangeVo(row, vo, "period");

                    adjustSettingGroup.put(vo.sourceId, vo);


                }

            });
        }
    }

    /**
     * Splits the field text on '#' and parses only the second piece as a JSON list of DimRangeVO.
     * With no '#', or an empty second piece, nothing is added for that dimension. Every parsed
     * range gets the row's model as its modelId, which its later member lookup uses.
     */
    public void addDimRangeVo(DynamicObject row, AdjustShareDimRangeParse.AdjustSettingVO vo, String ele) {
        String[] split = row.getString(ele).split("#");
        if (split.length > 1) {
            String json = split[1];
            if (StringUtils.isNotEmpty(json)) {
                List<AdjustShareDimRangeParse.DimRangeVO> temp = SerializationUtils.fromJsonStringToList(json, AdjustShareDimRangeParse.DimRangeVO.class);
                temp.forEach(t -> {
                    t.setModelId(row.getString("model"));
                    vo.DimRangeMap.put(ele, t);
                });
            }
        }
    }


    public static class DimRangeVO {

        private String entity;
        private int scope;
        private long memberid;
        private String name;
        private String number;
        private String modelId;

        private boolean isCustom;

        private Set<Long> rangeIds = null;

        /**
         * Loads the member ids on the first call and reuses that set on later calls, so the lookup
         * cost falls on the first match test.
         */
        public boolean inRange(Long id) {
            if (rangeIds == null) init();
            return this.rangeIds.contains(id);
        }

        /**
         * A custom range resolves through getMemberIdsByDefinedRange, which also takes the number.
         * Otherwise the ids are the keys of the map returned by queryMemberIdsMapByRange. Both
         * calls use DetailTypeEnum.OTHERS.
         */
        private void init() {
            this.rangeIds = Sets.newHashSet();
            if (isCustom) this.rangeIds.addAll(
                    QueryMemberDetailsHelper.getMemberIdsByDefinedRange(
                            entity, memberid, number, scope, modelId, DetailTypeEnum.OTHERS
                    )
            );
            else this.rangeIds.addAll(
                    QueryMemberDetailsHelper.queryMemberIdsMapByRange(
                            entity, memberid, scope, modelId, DetailTypeEnum.OTHERS
                    ).keySet());
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public int getScope() {
            return scope;
        }

        public void setScope(int scope) {
            this.scope = scope;
        }

        public long getMemberid() {
            return memberid;
        }

        public void setMemberid(long memberid) {
            this.memberid = memberid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public boolean isCustom() {
            return isCustom;
        }

        public void setCustom(boolean isCustom) {
            this.isCustom = isCustom;
        }

        public String getModelId() {
            return modelId;
        }

        public void setModelId(String modelId) {
            this.modelId = modelId;
        }
    }

    /**
     * One setting row paired with one belong org. DimRangeMap holds the ranges for each dimension
     * name, and one name can hold several ranges.
     */
    private static class AdjustSettingVO {
        private Long sourceId;
        private Long shareId;
        private Set<String> businessType;
        private Set<String> journalType;
        private Set<String> audittrail;
        private Multimap<String, AdjustShareDimRangeParse.DimRangeVO> DimRangeMap = ArrayListMultimap.create();

        public Set<String> getBusinessType() {
            return businessType;
        }

        public Set<String> getJournalType() {
            return journalType;
        }

        public Set<String> getAudittrail() {
            return audittrail;
        }
    }

    /**
     * Maps each adjustment row id to the share org ids of the parsed settings whose business
     * types and journal types hold the row's, and whose scenario, year and period ranges each
     * hold the row's member. TreeMultimap sorts and removes duplicates, so repeated share ids
     * collapse to one. No rows or no settings give an empty result.
     */
    public Multimap<Long, Long> findValideAdjust2OrgMapping() {
        Multimap<Long, Long> result = TreeMultimap.create();
        if (adjustDataDC != null) {
            adjustDataDC.forEach(row -> {

                // Every setting is tried whatever its sourceId key is, so the grouping does not
                // narrow the search.
                for (AdjustShareDimRangeParse.AdjustSettingVO value : adjustSettingGroup.values()) {
                    // The type checks come first and short-circuit, so range lookups run only for
                    // settings that pass them. A dimension passes when any one of its ranges holds
                    // the row's member id.
                    if (value.getBusinessType().contains(row.getString("bussnesstype"))
                            && value.getJournalType().contains(row.getString("journaltype"))
                            && Stream.of("scenario", "year", "period").allMatch(d -> value.DimRangeMap.get(d).stream().anyMatch(r -> r.inRange(row.getLong(d))))) {
                        result.put(row.getLong("id"), value.shareId);
                    }
                }
            });
        }
        return result;
    }
}
