/*
 * Wraps one query Row together with a map from preset dimension field names to the row's column
 * names, and reads dimension members from that row. Entity and my-company values pass through
 * CheckUtil.convertToRealEntity before they are returned. The amounts (value, ecValue, ocValue)
 * and the ec/tc strings are not read from the row; callers set them. Two methods derive grouping
 * keys: an entity/internal-company key, and the first check template whose rule matches this row.
 */
package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.PresetConstant;

public class ReportData {
    // 行型数据
    private Row row;
    /**
     * Maps a preset dimension field name to the row column that holds it; only getDim1 to getDim6
     * read it.
     */
    private Map<String, String> fieldMapped;
    /**
     * These amounts and the ec/tc fields start null and are filled only through their setters.
     */
    private BigDecimal ecValue;
    private BigDecimal value;
    private BigDecimal ocValue;
    private String ec;
    private String tc;
    public ReportData(Row row, Map<String, String> fieldMapped){
        super();
        this.row = row;
        this.fieldMapped = fieldMapped;
    }
    public void setEcValue(BigDecimal ecValue){
        this.ecValue = ecValue;
    }
    public void setEc(String ec){
        this.ec = ec;
    }
    public void setTc(String tc){
        this.tc = tc;
    }
    public BigDecimal getEcValue() {
        return ecValue;
    }
    public String getEc(){
        return ec;
    }
    public String getTc(){
        return tc;
    }
    public Row getRow() {
        return row;
    }
    /**
     * The raw entity member is converted by CheckUtil before it is returned, unlike the plain
     * dimension getters below.
     */
    public String getEntity() {
        return CheckUtil.convertToRealEntity(row.getString(PresetConstant.ENTITY_DIM));
    }
    public String getAccount() {
        return row.getString(PresetConstant.ACCOUNT_DIM);
    }
    public String getYear() {
        return row.getString(PresetConstant.FY_DIM);
    }
    public String getPeriod() {
        return row.getString(PresetConstant.PERIOD_DIM);
    }
    public String getScenario() {
        return row.getString(PresetConstant.SCENE_DIM);
    }
    public String getProcess() {
        return row.getString(PresetConstant.PROCESS_DIM);
    }
    public String getCurrency() {
        return row.getString(PresetConstant.CURRENCY_DIM);
    }
    public String getAudittrail(){
        return row.getString(PresetConstant.AUDITTRIAL_DIM);
    }
    public String getChangetype() {
        return row.getString(PresetConstant.CHANGETYPE_DIM);
    }
    public String getInternalcompany() {
        return row.getString(PresetConstant.INTERNALCOMPANY_DIM);
    }
    public String getMultigaap(){
        return row.getString(PresetConstant.RULE_DIM);
    }
    public BigDecimal getValue() {
        return value;
    }
    public void setValue(BigDecimal value) {
        this.value = value;
    }
    public String getMycompany() {
        return CheckUtil.convertToRealEntity(row.getString(PresetConstant.MYCOMPANY_DIM));
    }
    public String getDatasort() {
        return row.getString(PresetConstant.DATASORT_DIM);
    }
    /**
     * getDimN takes PRESET_DIMFIELDS at index N-1, resolves it through fieldMapped to a column
     * name, and reads that column from the row.
     */
    public String getDim1() {
        return row.getString(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)));
    }
    public String getDim2() {
        return row.getString(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)));
    }
    public String getDim3() {
        return row.getString(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)));
    }
    public String getDim4() {
        return row.getString(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)));
    }
    public String getDim5() {
        return row.getString(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)));
    }
    public String getDim6() {
        return row.getString(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)));
    }
    public BigDecimal getOcValue() {
        return ocValue;
    }
    public void setOcValue(BigDecimal ocValue) {
        this.ocValue = ocValue;
    }
    /**
     * A non-empty my-company value takes precedence over the entity. For example, mycompany "C2"
     * with entity "C1" keys on "C2"; an empty mycompany keys on "C1". Either one is paired with
     * the internal company.
     */
    public EntityKey genEntityKey() {
        return EntityKey.genKey(StringUtils.isEmpty(getMycompany()) ? getEntity() : getMycompany(), getInternalcompany());
    }
    /**
     * Null is returned only for a null list. Otherwise the first template in list order that
     * CheckRecordHelper matches wins. When nothing matches, a new CheckTmpl with a null id is
     * returned, and it equals every other id-less CheckTmpl, so all unmatched rows share one key.
     */
    public CheckTmpl genCheckTmplKey(List<CheckTmpl> tmpls) {
        if (tmpls == null) {
            return null;
        }
        for (CheckTmpl tmpl : tmpls) {
            if (CheckRecordHelper.matchReportDataAndCheckTmpl(this, tmpl)) {
                return tmpl;
            }
        }
        return new CheckTmpl();
    }
    @Override
    public String toString() {
        // Objects.toString turns a null row into the text "null" instead of throwing.
        return Objects.toString(row);
    }

}
