/*
 * Holds the state of one report tab in the multi-report view: its key and name, the report and
 * template it shows, its mode, cached page filters and parameters, the report list record to
 * update, and the selected cell. Equality and hashing use only the tab key, so two infos with the
 * same key count as one tab in sets and maps. getOrg takes the organisation id from the entity
 * member tree filter or from the tab key, depending on sourcetype. The report list setters accept
 * values only once the record has an id, and they flag the record as modified.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**      
 * tab页签信息
 */
public class ReportTabInfo implements Serializable {

	private static final long serialVersionUID = -8065859910169822267L;
	private String tabKey;
	private String tabName;
	// 此属性考虑到 swtich case template 和 report 两种模式
	// 当modelType = Report时此属性才有意义
	private Object reportId;
	
	// 该reportId所对应的模板Id
	private Object templateId;

	// tab的模式
	private ReportModelTypeEnum modelType = ReportModelTypeEnum.TEMPLATE;

	private boolean isSelected = false;

	// 当页面切换时，需要把当前页的filter保存
	private Map<String, Map<String, Object>> pageViewFilterCache = new HashMap<>();
	
	// key ->参数字段集合,包括对应的参数值
	private Map<String, Map<String, Object>> commonParams = new HashMap<>();

	// 报表列表记录信息，保存或提交等涉及到状态修改时，record的相关字段也会更新
	private Map<String, Object> reportListRecordInfo = null;// 不一定有
	/**
	 * Set by setReportListInfo and never cleared in this class; callers read it through
	 * isModifiedReportListRecord.
	 */
	private boolean isReportListRecordModified = false;

	// 标识 该tab是从哪里打开的
	private String sourcetype = "";
	
	// 选中单元格的行、列
	private int selRow = -1;
	private int selCol = -1;
	
	public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId) {
		this.tabKey = tabKey;
		this.tabName = tabName;
		this.reportId = reportId;
		this.templateId = templateId;
	}
	public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId,ReportModelTypeEnum modelType) {
		this(tabKey,tabName,reportId,templateId);
		this.modelType = modelType;
	}

	/**
	 * For adjust tabs, the organisation is the id held in the entity member tree filter, or 0 when
	 * that filter is absent. Any other sourcetype, including the default empty one, splits the key
	 * on the bar. It takes the second part when there are exactly two parts and the first part
	 * otherwise: 11|22 gives 22, 11 gives 11, and 11|22|33 gives 11.
	 */
	public String getOrg() {
		switch (sourcetype){
			case "adjust":
				Map<String, Object> filterVal = getFilterVal("bcm_entitymembertree");
				if(filterVal!=null){
					return filterVal.get("id").toString();
				}
				return "0";
			default:
				String[] split = getTabKey().split("\\|");
				String orgid = split[0];
				if(split.length==2){
					orgid = split[1];
				}
				return orgid;
		}
	}
	
	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	public void putFilter(String key, Map<String, Object> value) {
		pageViewFilterCache.put(key, value);
	}

	public void removeFilter(String key) {
		pageViewFilterCache.remove(key);
	}

	public void putCommonParam(String key, Map<String, Object> value) {
		commonParams.put(key, value);
	}

	public Map<String, Object> getCommonParamByKey(String key) {
		return commonParams.get(key);
	}

	public Iterator<Map.Entry<String, Map<String, Object>>> filterIterator() {
		return pageViewFilterCache.entrySet().iterator();
	}

	public boolean containsFilterKey(String key) {
		return pageViewFilterCache.containsKey(key);
	}

	public Map<String, Object> getFilterVal(String key) {
		return pageViewFilterCache.get(key);
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getTabKey() {
		return tabKey;
	}

	public Object getReportId() {
		return reportId;
	}

	public void setReportId(Object reportId) {
		this.reportId = reportId;
	}
	
	public ReportModelTypeEnum getModelType() {
		return modelType;
	}

	public Object getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Object templateId) {
		this.templateId = templateId;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}


	/**
	 * Hashes tabKey alone, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.tabKey).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;

		if (obj instanceof ReportTabInfo) {
			ReportTabInfo o = (ReportTabInfo) obj;
			isEquals = new EqualsBuilder().append(this.tabKey, o.getTabKey()).isEquals();
		}

		return isEquals;
	}
	
	// 提交 取消提交
	public void setReportListStatus(String status) {
		setReportListInfo("reportstatus",status);
	}

	public void setReportListModifier(Long userId) {
		setReportListInfo("modifier",userId);
	}
	
	/**
	 * Writes the id directly without setting the modified flag. It is this id that lets the other
	 * report list setters take effect.
	 */
	public void setReportListId(Long rptListId) {
		getListRecordInfo().put("id", rptListId);
	}

	public void setReportListModifytime(Date modifytime) {
		setReportListInfo("modifytime",modifytime);
	}

	public void setReportListInfo(String key,Object v) {
		// Before an id is stored, values are dropped and the record stays unmodified.
		if(reportListRecordInfo!=null && reportListRecordInfo.containsKey("id")) {
			getListRecordInfo().put(key, v);
			isReportListRecordModified = true;
		}
	}
	
	
	public void setReportListRptId(Object v) {
		setReportListInfo("report", v);
	}

	/**
	 * Creates the map lazily, so callers never receive null; this does not set the modified flag.
	 */
	public Map<String, Object> getListRecordInfo() {
		if(reportListRecordInfo == null)
			reportListRecordInfo = new HashMap<>();
		
		return reportListRecordInfo;
	}

	public boolean isModifiedReportListRecord() {
		return isReportListRecordModified;
	}
	
	// 只有组织成员树的过滤时视为没有页面过滤缓存
	public boolean hasPageFilterCache() {
		if(pageViewFilterCache.isEmpty())
			return false;
		if(pageViewFilterCache.size()==1 && pageViewFilterCache.containsKey("bcm_entitymembertree"))
			return false;
		
		return true;
	}

	/**
	 * Both coordinates stay -1 until set here, which marks that no cell has been selected.
	 */
	public void setSelectCell(int selRow, int selCol) {
		this.selRow = selRow;
		this.selCol = selCol;
	}

	public int getSelRow() {
		return selRow;
	}

	public int getSelCol() {
		return selCol;
	}
}
