/*
 * Holds the header of an adjustment together with its entry lines. It carries identifiers,
 * template and source codes, several int-coded settings, and organization and classification both
 * by name and by id. It also holds the entries, a map of members and a list of spread dimension
 * strings. Setters store what they receive without checks or copies, so a caller that passes a
 * list or map and later changes it changes this model too.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.excel.dto.DimMember;

public class AdjustOffsetModel {
	private Long id;
	private String code;
	private String name;
	private String templateCode;
	/**
	 * The int settings read 0 when never set, so 0 cannot be told apart from an unset value.
	 */
	private int balanceCtrl;
	private String bussnessType;
	private int journalType;
	private int entrySource;
	private int sourceType;
	private String sourceCode;
	/**
	 * The name and id of the organization are separate fields and nothing keeps them in step. The
	 * same holds for the classification pair below.
	 */
	private String belongOrg;// 所属组织
	private Long belongOrgId;// 所属组织
	private String classificationName;// 所属分类
	private Long classificationId;// 所属分类
	private String description;// 说明
	private int linkCreateType;
	private int status;

	/**
	 * Each AdjustDataModel in this list is one line of the adjustment. The list is null until
	 * setEntrys is called.
	 */
	private List<AdjustDataModel> entrys;

	/**
	 * Kept as given and never read by this class; each entry also carries its own members in
	 * AdjustDataModel.
	 */
	private Map<String, DimMember> commonDims;

	/**
	 * Null until set, like entrys and commonDims, and the getter returns the stored reference
	 * itself.
	 */
	private List<String> spreadDims;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getBelongOrg() {
		return belongOrg;
	}

	public void setBelongOrg(String belongOrg) {
		this.belongOrg = belongOrg;
	}

	public String getClassificationName() {
		return classificationName;
	}

	public void setClassificationName(String classificationName) {
		this.classificationName = classificationName;
	}

	public int getBalanceCtrl() {
		return balanceCtrl;
	}

	public void setBalanceCtrl(int balanceCtrl) {
		this.balanceCtrl = balanceCtrl;
	}

	public String getBussnessType() {
		return bussnessType;
	}

	public void setBussnessType(String bussnessType) {
		this.bussnessType = bussnessType;
	}

	public int getJournalType() {
		return journalType;
	}

	public void setJournalType(int journalType) {
		this.journalType = journalType;
	}

	public int getEntrySource() {
		return entrySource;
	}

	public void setEntrySource(int entrySource) {
		this.entrySource = entrySource;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<AdjustDataModel> getEntrys() {
		return entrys;
	}

	public void setEntrys(List<AdjustDataModel> entrys) {
		this.entrys = entrys;
	}

	public Map<String, DimMember> getCommonDims() {
		return commonDims;
	}

	public void setCommonDims(Map<String, DimMember> commonDims) {
		this.commonDims = commonDims;
	}

	public List<String> getSpreadDims() {
		return spreadDims;
	}

	public void setSpreadDims(List<String> spreadDims) {
		this.spreadDims = spreadDims;
	}

	public int getLinkCreateType() {
		return linkCreateType;
	}

	public void setLinkCreateType(int linkCreateType) {
		this.linkCreateType = linkCreateType;
	}

	public Long getBelongOrgId() {
		return belongOrgId;
	}

	public void setBelongOrgId(Long belongOrgId) {
		this.belongOrgId = belongOrgId;
	}

	public Long getClassificationId() {
		return classificationId;
	}

	public void setClassificationId(Long classificationId) {
		this.classificationId = classificationId;
	}
}
