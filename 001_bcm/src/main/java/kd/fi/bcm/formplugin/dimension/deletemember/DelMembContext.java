/*
 * Carries the state that one member deletion shares between the caller, MemberDelete and the
 * delete validators. The constructor fixes model, member entity and dimension; the caller then
 * fills the selection and related lists through setters before the checks run, and MemberDelete
 * writes resultShowType back when a refusal must be shown as a form. Getters hand out the held
 * lists and map themselves, so changes made through them are seen by every later reader.
 */
package kd.fi.bcm.formplugin.dimension.deletemember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * What a member deletion works on: the model, dimension, selected members and all members the
 * deletion reaches, plus how a refusal is shown.
 */
public class DelMembContext {

    private final long modelId;
    /**
     * Name of the member entity; MemberDelete queries it directly, for example to find preset
     * members.
     */
    private final String entityId;
    private final long dimensionId;
    private final String dimensionNum;
    /**
     * Must be non-empty before the checks, since checkBasic4DeleteMember refuses an empty
     * selection; like the other lists it starts empty, not null.
     */
    private List<Long> selectMemberIds = new ArrayList<>();
    /**
     * Selected members plus those the deletion reaches.
     */
    private List<Long> allMemberIds = new ArrayList<>();
    private long schemeId;
    private boolean olapCheck;
    private IPageCache pageCache;
    /**
     * Read by validators through AbstractDeleteMemberValidator.getIdNameMap.
     */
    private Map<Long, String> idNameMap = new HashMap<>();
    private List<String> internalCompanyMembers = new ArrayList<>();
    private List<String> memberNums = new ArrayList<>();
    private List<String> orgMembRelNums = new ArrayList<>();
    /**
     * Null until MemberDelete sets it to MemberDelete.SHOW_FORM; other refusals leave it
     * unchanged.
     */
    private String resultShowType;

    public DelMembContext(long modelId, String entityId, long dimensionId, String dimensionNum) {
        this.modelId = modelId;
        this.entityId = entityId;
        this.dimensionId = dimensionId;
        this.dimensionNum = dimensionNum;
    }

    public long getModelId() {
        return modelId;
    }

    public String getEntityId() {
        return entityId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNum() {
        return dimensionNum;
    }

    public List<Long> getSelectMemberIds() {
        return selectMemberIds;
    }

    /**
     * Setters keep the passed list itself, so later changes to it show in the context.
     */
    public void setSelectMemberIds(List<Long> selectMemberIds) {
        this.selectMemberIds = selectMemberIds;
    }

    public List<Long> getAllMemberIds() {
        return allMemberIds;
    }

    public void setAllMemberIds(List<Long> allMemberIds) {
        this.allMemberIds = allMemberIds;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean isOlapCheck() {
        return olapCheck;
    }

    public void setOlapCheck(boolean olapCheck) {
        this.olapCheck = olapCheck;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Map<Long, String> getIdNameMap() {
        return idNameMap;
    }

    public void setIdNameMap(Map<Long, String> idNameMap) {
        this.idNameMap = idNameMap;
    }

    public List<String> getInternalCompanyMembers() {
        return internalCompanyMembers;
    }

    public void setInternalCompanyMembers(List<String> internalCompanyMembers) {
        this.internalCompanyMembers = internalCompanyMembers;
    }

    public List<String> getMemberNums() {
        return memberNums;
    }

    public void setMemberNums(List<String> memberNums) {
        this.memberNums = memberNums;
    }

    public List<String> getOrgMembRelNums() {
        return orgMembRelNums;
    }

    public void setOrgMembRelNums(List<String> orgMembRelNums) {
        this.orgMembRelNums = orgMembRelNums;
    }

    public String getResultShowType() {
        return resultShowType;
    }

    public void setResultShowType(String resultShowType) {
        this.resultShowType = resultShowType;
    }
}
