/*
 * Defines the fixed set of work-paper types, each carrying a key, a localized display label,
 * process, audit-trail and currency codes, and two display flags. Callers resolve a type by its
 * key or by its label and read its codes through getters. getList returns preset, ordered groups
 * of types for a mode string of "0", "1" or "2". Labels come from ResManager and are reloaded on
 * every call to getHeaderName or getName, so the text returned depends on the resources at call
 * time, not on the value stored when the constant was built.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 底稿类型枚举
 */
public enum WorkPaperTypeEnum {

    /**
     * Arguments follow the constructor order: key, label, process code, audit-trail code, currency
     * code, displayChild, loanShow. Process codes repeat across constants: EIRpt, ERAdj and ERpt
     * each appear for an INDIVIDUAL_*_EC type and a MERGENUM_* type. Only the key tells constants
     * apart.
     */
    INDIVIDUAL_BEFORE_EC("individual_before_ec", getINDIVIDUAL_BEFORE_EC(), "EIRpt", "ATTotal", "EC", true, false),
    INDIVIDUAL_ADJUST_EC("individual_adjust_ec", getINDIVIDUAL_ADJUST_EC(), "ERAdj", "ATTotal", "EC", true, false),
    INDIVIDUAL_AFTER_EC("individual_after_ec", getINDIVIDUAL_AFTER_EC(), "ERpt", "ATTotal", "EC", true, false),
    INDIVIDUAL_BEFORE_PC("individual_before_pc", getINDIVIDUAL_BEFORE_PC(), "IRpt", "ATTotal", "DC", true, false),
    INDIVIDUAL_ADJUST_PC("individual_adjust_pc", getINDIVIDUAL_ADJUST_PC(), "RAdj", "ATTotal", "DC", true, false),
    INDIVIDUAL_AFTER_PC("individual_after_pc", getINDIVIDUAL_AFTER_PC(), "Rpt", "ATTotal", "DC", true, false),
    REPORT_SUMMARY("report_summary", getREPORT_SUMMARY(), "SRPT", "ATTotal", "EC", false, false),
    ADJUST_SUMMARY("adjust_summary", getADJUST_SUMMARY(), "ADJT", "ADJE", "EC", false, false),
    OFFSET_SUMMARY("offset_summary", getOFFSET_SUMMARY(), "EJET", "ADJE", "EC", false, false),
    /**
     * MERGE_ADJUST and MERGE_OFFSET are the only merge constants with displayChild true and
     * currency code DC. The static isDisplayChild switch lists exactly the eight constants flagged
     * true, so a new constant's flag and that switch must be changed together.
     */
    MERGE_ADJUST("merge_adjust", getMERGE_ADJUST(), "ADJ", "ADJE", "DC", true, false),
    MERGE_OFFSET("merge_offset", getMERGE_OFFSET(), "EJE", "ADJE", "DC", true, false),
    MERGEINPUT("mergeinput", getMERGEINPUT(), "CSTE", "ATTotal", "EC", false, false),
    MERGENUM_BEFORE("mergenum_before", getMERGENUM_BEFORE(), "EIRpt", "ATTotal", "EC", false, false),
    MERGENUM_ADJUST("mergenum_adjust", getMERGENUM_ADJUST(), "ERAdj", "ATTotal", "EC", false, false),
    MERGENUM_AFTER("mergenum_after", getMERGENUM_AFTER(), "ERpt", "ATTotal", "EC", false, false),
    MERGEUNIT_ADJUST("mergeunit_adjust", getMERGEUNIT_ADJUST(), "DADJ", "ADJE", "EC", false, false),
    MERGEUNIT_OFFSET("mergeunit_offset", getMERGEUNIT_OFFSET(), "DEJE", "ADJE", "EC", false, false),
    MERGELAYER_ADJUST("mergelayer_adjust", getMERGELAYER_ADJUST(), "SCADJ", "ADJE", "EC", false, false),
    MERGECONTRIBUTE_ADJUST("mergecontribute_adjust", getMERGECONTRIBUTE_ADJUST(), "SCCADJ", "ADJE", "EC", false, false),
    ;

    /**
     * Lowercase key matched by getEnumByNumber and by the switch in getHeaderName; every constant
     * declared here has a distinct value.
     */
    private String number;
    /**
     * Label captured once when the constant is built; it is returned only by the default branch of
     * getHeaderName, which no current key reaches.
     */
    private String name;
    // 流程
    private String processNum;
    // 审计跟踪
    private String auditTrailNum;
    // 币种
    private String currencyNum;
    // 子项展示
    private boolean displayChild;
    /**
     * False for every constant declared here.
     */
    private boolean loanShow;


    /**
     * Stores the arguments unchanged; the second argument becomes the name field.
     */
    WorkPaperTypeEnum(String number, String headerName, String processNum, String auditTrailNum, String currencyNum, boolean displayChild, boolean loanShow) {
        this.number = number;
        this.name = headerName;
        this.processNum = processNum;
        this.auditTrailNum = auditTrailNum;
        this.currencyNum = currencyNum;
        this.displayChild = displayChild;
        this.loanShow = loanShow;
    }

    public String getNumber() {
        return number;
    }


    /**
     * Delegates to getHeaderName, so both methods give the same freshly loaded label.
     */
    public String getName() {
        return getHeaderName();
    }

    public String getHeaderName() {
        // Every key declared above has a case here, so each constant's label is reloaded from
        // resources. A new constant without a case falls to default and returns the label frozen
        // at construction.
        switch (this.number){
            case "individual_before_ec":return  getINDIVIDUAL_BEFORE_EC();
            case "individual_adjust_ec":return  getINDIVIDUAL_ADJUST_EC();
            case "individual_after_ec":return  getINDIVIDUAL_AFTER_EC();
            case "individual_before_pc":return  getINDIVIDUAL_BEFORE_PC();
            case "individual_adjust_pc":return  getINDIVIDUAL_ADJUST_PC();
            case "individual_after_pc":return  getINDIVIDUAL_AFTER_PC();
            case "report_summary":return  getREPORT_SUMMARY();
            case "adjust_summary":return  getADJUST_SUMMARY();
            case "offset_summary":return  getOFFSET_SUMMARY();
            case "merge_adjust":return  getMERGE_ADJUST();
            case "merge_offset":return  getMERGE_OFFSET();
            case "mergeinput":return  getMERGEINPUT();
            case "mergenum_before":return  getMERGENUM_BEFORE();
            case "mergenum_adjust":return  getMERGENUM_ADJUST();
            case "mergenum_after":return  getMERGENUM_AFTER();
            case "mergeunit_adjust":return  getMERGEUNIT_ADJUST();
            case "mergeunit_offset":return  getMERGEUNIT_OFFSET();
            case "mergelayer_adjust":return  getMERGELAYER_ADJUST();
            case "mergecontribute_adjust":return  getMERGECONTRIBUTE_ADJUST();
            default:return name;
        }
    }

    public String getProcessNum() {
        return processNum;
    }

    public String getAuditTrailNum() {
        return auditTrailNum;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public boolean isDisplayChild() {
        return displayChild;
    }

    public boolean isLoanShow() {
        return loanShow;
    }

    /**
     * Returns a new mutable list of preset types, in a fixed display order, for the given mode.
     * Any other string gives an empty list, and a null type throws NullPointerException because a
     * switch on a null String does so.
     */
    public static List<WorkPaperTypeEnum> getList(String type) {
        List<WorkPaperTypeEnum> result = new ArrayList<>(17);
        switch (type) {
            // Mode "1" adds all nineteen constants in this grouping: individual figures, report
            // summary, adjustment details and summary, offset details and summary, then merge
            // input and merged figures. This order differs from declaration order.
            case "1":
                result.add(WorkPaperTypeEnum.INDIVIDUAL_BEFORE_EC);
                result.add(WorkPaperTypeEnum.INDIVIDUAL_ADJUST_EC);
                result.add(WorkPaperTypeEnum.INDIVIDUAL_AFTER_EC);
                result.add(WorkPaperTypeEnum.INDIVIDUAL_BEFORE_PC);
                result.add(WorkPaperTypeEnum.INDIVIDUAL_ADJUST_PC);
                result.add(WorkPaperTypeEnum.INDIVIDUAL_AFTER_PC);
                result.add(WorkPaperTypeEnum.REPORT_SUMMARY);
                result.add(WorkPaperTypeEnum.MERGE_ADJUST);
                result.add(WorkPaperTypeEnum.MERGELAYER_ADJUST);
                result.add(WorkPaperTypeEnum.MERGECONTRIBUTE_ADJUST);
                result.add(WorkPaperTypeEnum.MERGEUNIT_ADJUST);
                result.add(WorkPaperTypeEnum.ADJUST_SUMMARY);
                result.add(WorkPaperTypeEnum.MERGE_OFFSET);
                result.add(WorkPaperTypeEnum.MERGEUNIT_OFFSET);
                result.add(WorkPaperTypeEnum.OFFSET_SUMMARY);
                result.add(WorkPaperTypeEnum.MERGEINPUT);
                result.add(WorkPaperTypeEnum.MERGENUM_BEFORE);
                result.add(WorkPaperTypeEnum.MERGENUM_ADJUST);
                result.add(WorkPaperTypeEnum.MERGENUM_AFTER);
                break;
            // Mode "2" keeps only the eight adjustment and offset entries of mode "1", in the same
            // relative order.
            case "2":
                result.add(WorkPaperTypeEnum.MERGE_ADJUST);
                result.add(WorkPaperTypeEnum.MERGELAYER_ADJUST);
                result.add(WorkPaperTypeEnum.MERGECONTRIBUTE_ADJUST);
                result.add(WorkPaperTypeEnum.MERGEUNIT_ADJUST);
                result.add(WorkPaperTypeEnum.ADJUST_SUMMARY);
                result.add(WorkPaperTypeEnum.MERGE_OFFSET);
                result.add(WorkPaperTypeEnum.MERGEUNIT_OFFSET);
                result.add(WorkPaperTypeEnum.OFFSET_SUMMARY);
                break;
            // Mode "0" has seven types: adjusted PC individual figures, the three summaries, merge
            // input, and the adjustment and after-adjustment merged figures. MERGENUM_BEFORE is
            // left out.
            case "0":
                result.add(WorkPaperTypeEnum.INDIVIDUAL_AFTER_PC);
                result.add(WorkPaperTypeEnum.REPORT_SUMMARY);
                result.add(WorkPaperTypeEnum.ADJUST_SUMMARY);
                result.add(WorkPaperTypeEnum.OFFSET_SUMMARY);
                result.add(WorkPaperTypeEnum.MERGEINPUT);
                result.add(WorkPaperTypeEnum.MERGENUM_ADJUST);
                result.add(WorkPaperTypeEnum.MERGENUM_AFTER);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 根据number获取枚举值
     */
    public static WorkPaperTypeEnum getEnumByNumber(String number) {
        // Linear scan over values(); returns null when no key matches. A null number throws
        // NullPointerException because equals is called on it.
        for (WorkPaperTypeEnum e : WorkPaperTypeEnum.values()) {
            if (number.equals(e.getNumber())) {
                return e;
            }
        }
        return null;
    }

    /**
     * 根据name获取枚举值
     */
    public static WorkPaperTypeEnum getEnumByName(String name) {
        // Compares against getHeaderName, so the name must exactly equal the label as loaded at
        // the time of the call; otherwise the result is null. A null name throws
        // NullPointerException.
        for (WorkPaperTypeEnum e : WorkPaperTypeEnum.values()) {
            if (name.equals(e.getHeaderName())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Hard-coded equivalent of the displayChild field: true for the six INDIVIDUAL constants plus
     * MERGE_ADJUST and MERGE_OFFSET, false for all others. A null argument throws
     * NullPointerException from the switch.
     */
    public static boolean isDisplayChild(WorkPaperTypeEnum typeEnum) {
        switch (typeEnum) {
            case INDIVIDUAL_BEFORE_EC:
            case INDIVIDUAL_ADJUST_EC:
            case INDIVIDUAL_AFTER_EC:
            case INDIVIDUAL_BEFORE_PC:
            case INDIVIDUAL_ADJUST_PC:
            case INDIVIDUAL_AFTER_PC:
            case MERGE_ADJUST:
            case MERGE_OFFSET:

                return true;
            default:
                return false;
        }
    }

    /**
     * Each helper below loads one label by passing its Chinese text, its resource key and the
     * fi-bcm-common group to ResManager. The constants call these helpers while being built, and
     * getHeaderName calls them again on every lookup.
     */
    private static String getINDIVIDUAL_BEFORE_EC(){
        return ResManager.loadKDString("个别数（调整前EC）","WorkPaperTypeEnum_0","fi-bcm-common", new Object[0]);
    }
    private static String getINDIVIDUAL_ADJUST_EC(){
        return ResManager.loadKDString("个别数（调整EC）","WorkPaperTypeEnum_1","fi-bcm-common", new Object[0]);
    }
    private static String getINDIVIDUAL_AFTER_EC(){
        return ResManager.loadKDString("个别数（调整后EC）","WorkPaperTypeEnum_2","fi-bcm-common", new Object[0]);

    }
    private static String getINDIVIDUAL_BEFORE_PC(){
        return ResManager.loadKDString("个别数（调整前PC）","WorkPaperTypeEnum_3","fi-bcm-common", new Object[0]);
    }
    private static String getINDIVIDUAL_ADJUST_PC(){
        return ResManager.loadKDString("个别数（调整PC）","WorkPaperTypeEnum_4","fi-bcm-common", new Object[0]);
    }
    private static String getINDIVIDUAL_AFTER_PC(){
        return ResManager.loadKDString("个别数（调整后PC）","WorkPaperTypeEnum_5","fi-bcm-common", new Object[0]);
    }
    private static String getREPORT_SUMMARY(){
        return ResManager.loadKDString("报表汇总数","WorkPaperTypeEnum_6","fi-bcm-common", new Object[0]);
    }
    private static String getADJUST_SUMMARY(){
        return ResManager.loadKDString("调整汇总数","WorkPaperTypeEnum_7","fi-bcm-common", new Object[0]);
    }
    private static String getOFFSET_SUMMARY(){
        return ResManager.loadKDString("抵销汇总数","WorkPaperTypeEnum_8","fi-bcm-common", new Object[0]);
    }
    private static String getMERGE_ADJUST(){
        return ResManager.loadKDString("合并调整明细","WorkPaperTypeEnum_9","fi-bcm-common", new Object[0]);
    }
    private static String getMERGE_OFFSET(){
        return ResManager.loadKDString("合并抵销明细","WorkPaperTypeEnum_10","fi-bcm-common", new Object[0]);
    }
    private static String getMERGEINPUT(){
        return ResManager.loadKDString("合并录入","WorkPaperTypeEnum_11","fi-bcm-common", new Object[0]);
    }
    private static String getMERGENUM_BEFORE(){
        return ResManager.loadKDString("合并数（调整前）","WorkPaperTypeEnum_12","fi-bcm-common", new Object[0]);
    }
    private static String getMERGENUM_ADJUST(){
        return ResManager.loadKDString("合并数（调整）","WorkPaperTypeEnum_13","fi-bcm-common", new Object[0]);
    }
    private static String getMERGENUM_AFTER(){
        return ResManager.loadKDString("合并数（调整后）","WorkPaperTypeEnum_14","fi-bcm-common", new Object[0]);
    }
    private static String getMERGEUNIT_ADJUST(){
        return ResManager.loadKDString("合并单元调整","WorkPaperTypeEnum_15","fi-bcm-common", new Object[0]);
    }
    private static String getMERGEUNIT_OFFSET(){
        return ResManager.loadKDString("合并单元抵销","WorkPaperTypeEnum_16","fi-bcm-common", new Object[0]);
    }
    private static String getMERGELAYER_ADJUST(){
        return ResManager.loadKDString("合并层调整","WorkPaperTypeEnum_17","fi-bcm-common", new Object[0]);
    }
    private static String getMERGECONTRIBUTE_ADJUST(){
        return ResManager.loadKDString("合并贡献调整","WorkPaperTypeEnum_18","fi-bcm-common", new Object[0]);
    }

}
