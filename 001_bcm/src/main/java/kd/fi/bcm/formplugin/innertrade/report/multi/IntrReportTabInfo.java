/*
 * Holds the serializable state of one tab in a multi-tab internal-trade report: the dimension
 * member ids, the template and the spreadsheet the tab shows. The constructor that takes a postman
 * loads the template's fields and dimension scopes, and `setTemplateId` reloads them when the
 * template changes. `setAreaPoint` works out where the header sits, and `getFieldIndexMap` lazily
 * maps field numbers to column indexes from that header row of sheet 0. `getColIndex`, `getField`
 * and `getFieldByNumber` convert between columns and field settings using that map and `fileMap`,
 * throwing when a lookup fails. Two tabs count as equal when their tab keys match.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IntrReportTabInfo implements Serializable {
    /**
     * Static, so it is not part of the serialized state.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrReportTabInfo.class);
	private static final long serialVersionUID = -8065859910169822267L;
	private String tabKey;
    private String tabName;// tab卡标签
    private Long modelId;//模型
    private Long reportId;//报告ID
    private Long templateId;//模板ID
    private boolean isSelected=false;
    private Long entityId;//组织ID
    private Long entityCurrencyId;//组织本位币ID
    private Long scenarioId;//数据源ID
    private Long yearId;//年度
    private Long periodId;//会计期间
    private Long currencyId;//币种
    private String spreadJson;//模板json数据
    private SpreadManager spreadManager;//模型引擎
    private String status;//状态
    //模版表头从哪一列开始
    private Pair<Integer,Integer> startPoint = Pair.onePair(1, 0);
    private String areaPoint;//表头，列 范围start_point:end_point
    private boolean readOnly =false;
    private boolean lock = false;

    /**
     * Lazily built cache of field number to column index, cleared whenever the spread manager or
     * the area changes.
     */
    private Map<String, Integer> fieldIndexMap;
    private int colSize = 0;
    private boolean isCslReport = Boolean.FALSE;

    /**
     * Loaded together with `fileMap` by `getMergeFileds`, so the two always come from the same
     * template.
     */
    private List<IntrField> fileds = null;

    private Map<String, IntrField> fileMap = null;


    /**
     * Per-field dimension scope of the template, keyed by field number; fields absent from it get
     * the defaults in `getMemberIds`, `getDisplayMode` and `isFix`.
     */
    private Map<String, IntrTplDimScope> dimScopeMap;

    public IntrReportTabInfo(String tabKey, String tabName, Long reportId, Long templateId) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.reportId = reportId;
        this.templateId = templateId;
    }

    public IntrReportTabInfo(IntrReportPostmanByTemplate pm) {
        // The first pair gives the tab key, the entity id and, through its p2, the tab name.
        this.tabKey = pm.getTabKey(pm.getPairs().get(0));
        this.tabName = pm.getPairs().get(0).p2.toString();
        this.modelId = LongUtil.toLong(pm.getModelPK());
        this.reportId = null;
        this.templateId = LongUtil.toLong(pm.getTemplatePK(null));
        this.entityId = LongUtil.toLong(pm.getPairs().get(0).p1);
        // A shared entity is replaced by the entity it was copied from before the currency lookup,
        // so both `entityId` and `entityCurrencyId` refer to the source entity.
        IDNumberTreeNode orgNode  = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.modelId), this.entityId);
        if(orgNode.isShare()){
            this.entityId = orgNode.getCopyfromId();
        }
        this.scenarioId = LongUtil.toLong(pm.getScenarioPK());
        this.yearId = LongUtil.toLong(pm.getYearPK());
        this.periodId = LongUtil.toLong(pm.getPeriodPK());
        this.currencyId = LongUtil.toLong(pm.getCurrencyPK());
        // The entity's own currency for the chosen year and period, kept apart from `currencyId`,
        // the report currency.
        this.entityCurrencyId = OrgCurrencyServiceHelper.getCurrencyDynById(this.entityId, this.yearId, this.periodId).getLong("id");
        this.readOnly = pm.isReadonly();
        this.isCslReport = pm.isCslReport();

        // Consolidation reports and merge reports read their fields through different queries.
        this.fileds = this.getMergeFileds(this.isCslReport);

        this.dimScopeMap = IntrTemplateHelper.getDimScope(this.templateId);


    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.fieldIndexMap = null;
        this.spreadManager = spreadManager;
    }

    public void setAreaPoint(String areaPoint) {
        this.fieldIndexMap = null;
        this.areaPoint = areaPoint;
        // A blank area keeps the previous start point and column count. For example, an area with
        // y_start 2 and x_start 3 gives startPoint (3, 3), so the header is read from row 2.
        if (StringUtils.isNotBlank(this.getAreaPoint())) {
            RangeModel range = SpreadAreaUtil.getRangModel(this.getAreaPoint());
            this.startPoint = Pair.onePair(range.getY_start() + 1, range.getX_start());
            this.colSize = range.getColSize();
        }
    }



    public Map<String, Integer> getFieldIndexMap() {
        // Returns null until both a spread manager and a start point are present. The first two
        // header columns are fixed as entity and internal company: with p2 = 1 they map to 1 and
        // 2, and the scan starts at column 3.
        if (this.fieldIndexMap == null && this.getSpreadManager() != null && this.getStartPoint() != null) {
            this.fieldIndexMap = new HashMap<>(16);
            List<Cell> headRow = this.getSpreadManager().getBook().getSheet(0).getRow(this.getStartPoint().p1 - 1, true);
            this.fieldIndexMap.put("entity", this.getStartPoint().p2);
            this.fieldIndexMap.put("internalcompany", this.getStartPoint().p2 + 1);
            for (int i = this.getStartPoint().p2 + 2; i < headRow.size(); i++) {
                Cell cell = headRow.get(i);
                if (cell.getUserObject() != null && cell.getUserObject().size() > 0 && cell.getUserObject("number") != null) {
                    // If two header cells carry the same number, the later column wins.
                    this.fieldIndexMap.put(cell.getUserObject("number").toString(), i);
                }
            }
        }
        return this.fieldIndexMap;
    }

    private List<IntrField> getMergeFileds(Boolean isCslReport) {
        List<IntrField> intrFields = null;
        if(isCslReport){
            intrFields =QueryIntrDataHelper.queryMergeFieldsForCsl(this.getTemplateId());
        }else {
            intrFields =QueryIntrDataHelper.queryMergeFieldsForMerge(this.getTemplateId());
        }

        // `Collectors.toMap` with no merge function throws if two fields share a number.
        this.fileMap = intrFields.stream().collect(Collectors.toMap(IntrField::getNumber, item -> item));
        return intrFields;
    }

    public  int getColIndex(String fieldNumber){
        // Relies on `getFieldIndexMap` having been built, which needs the spread manager to be
        // set.
        Integer index = this.getFieldIndexMap().get(fieldNumber);
        // Before throwing, the header row is logged to help trace a misconfigured template.
        if(index==null){
            log.error(String.format("找不到字段number=\"%s\"的列下标,areaPoint=\"%s\",startPoint=\"%s\",模板的sheet=%s，请检查模板配置。",fieldNumber,areaPoint,startPoint,this.getSpreadManager().getBook().getSheet(0).getRow(this.getStartPoint().p1 - 1, true).toString()));
            throw new KDBizException(String.format(ResManager.loadKDString("找不到字段“%s”的列下标，请检查模板配置。","IntrReportTabInfo_1","fi-bcm-formplugin"),fieldNumber));
        }
        return index;
    }

    public IntrField getField(int col){
        String fieldNumber = null;
        List<Cell> headRow = this.getSpreadManager().getBook().getSheet(0).getRow(this.getStartPoint().p1 - 1, true);
        // Reverse of `getColIndex`: the two fixed columns map to entity and internal company, and
        // other columns are read from the header cell's "number". A cell without one leaves the
        // number null, which then goes through the same lookup.
        if(col==this.getStartPoint().p2){
            fieldNumber = "entity";
        }else if(col==this.getStartPoint().p2+1){
            fieldNumber = "internalcompany";
        }else {
            Cell cell = headRow.get(col);
            if (cell.getUserObject() != null && cell.getUserObject().size() > 0 && cell.getUserObject("number") != null) {
                fieldNumber =cell.getUserObject("number").toString();
            }
        }
        return this.getFieldByNumber(fieldNumber);
    }

    public IntrField getFieldByNumber(String fieldNumber) {
        IntrField field =fileMap.get(fieldNumber);
        // A field number with no field setting is logged with the header row and then rejected.
        if(field==null){
            log.error(String.format("找不到字段number=\"%s\"的字段配置,areaPoint=\"%s\",startPoint=\"%s\",模板的sheet=%s，请检查模板配置。",fieldNumber,areaPoint,startPoint,this.getSpreadManager().getBook().getSheet(0).getRow(this.getStartPoint().p1 - 1, true).toString()));
            throw new KDBizException(String.format(ResManager.loadKDString("找不到字段“%s”的字段配置，请检查模板配置。","IntrReportTabInfo_2","fi-bcm-formplugin"),fieldNumber));
        }
        return field;
    }

    public Set<Long> getMemberIds(String fieldNum){
        // Returns null, not an empty set, when the field has no scope, so callers can tell "no
        // limit" from "no members".
        if(this.dimScopeMap.get(fieldNum)==null){
            return null;
        }
        return this.dimScopeMap.get(fieldNum).getMemberIds();
    }

    public IntrDimDisplayModeEnum getDisplayMode(String fieldNum){
        // Fields without a scope or display mode default to number-and-name.
        if(this.dimScopeMap.get(fieldNum)==null||this.dimScopeMap.get(fieldNum).getDisplayMode()==null){
            return IntrDimDisplayModeEnum.NUMBERANDNAME;
        }
        return this.dimScopeMap.get(fieldNum).getDisplayMode();
    }

    public boolean isFix(String fieldNum){
        if(this.dimScopeMap.get(fieldNum)==null){
            return false;
        }
        return this.dimScopeMap.get(fieldNum).isFix();
    }


    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public int getColSize() {
        return colSize;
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

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        // When the id is unchanged, the loaded fields and scopes are kept; any other value, null
        // included, reloads both from the new template.
        if(this.templateId!=null&&this.templateId.equals(templateId)){
            this.templateId = templateId;
        }else{
            this.templateId = templateId;
            this.fileds = this.getMergeFileds(this.isCslReport);
            this.dimScopeMap = IntrTemplateHelper.getDimScope(this.templateId);
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartPoint(Pair<Integer, Integer> startPoint) {
        this.startPoint = startPoint;
    }

    public Pair<Integer, Integer> getStartPoint() {
        return startPoint;
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public Long getEntityCurrencyId() {
        return entityCurrencyId;
    }

    public void setEntityCurrencyId(Long entityCurrencyId) {
        this.entityCurrencyId = entityCurrencyId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean isCslReport() {
        return isCslReport;
    }

    public List<IntrField> getFileds() {
        return fileds;
    }

    public Map<String, IntrTplDimScope> getDimScopeMap() {
        return dimScopeMap;
    }

    public Map<String, IntrField> getFileMap() {
        return fileMap;
    }

    @Override
    public int hashCode (){
        // Hashing uses only `tabKey`, matching `equals`, so tabs with the same key collide and
        // compare equal whatever their other state.
        return new HashCodeBuilder().append(tabKey).toHashCode();
    }

    @Override
    public boolean equals (Object obj){
        boolean isEquals = false;
        if(obj instanceof IntrReportTabInfo){
            IntrReportTabInfo o = (IntrReportTabInfo)obj;
            isEquals = new EqualsBuilder()
                    .append(this.tabKey, o.getTabKey())
                    .isEquals();
        }
        return isEquals;
    }
}
