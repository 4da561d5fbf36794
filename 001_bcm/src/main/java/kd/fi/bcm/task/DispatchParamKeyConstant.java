/*
 * Holds the string keys used to read fields from dispatch parameter objects, plus entity and
 * permission-item pairs passed to permission checks. The operators read some of these keys through
 * the constants, such as mergeentity, entity, template, the execution flags and the merge radio
 * groups. CopyInvestOperator instead writes the same names as string literals.
 */
package kd.fi.bcm.task;

/**
 * @Description 常量
 */
public class DispatchParamKeyConstant {
           //---------全局---------
    public static final String dispatchtype = "dispatchtype";//执行类型
    public static final String model = "model";
    public static final String year = "year";
    public static final String period = "period";
    /**
     * The constant's name differs from its value: the field key is "scenario".
     */
    public static final String scene = "scenario";
    public static final String entity = "entity";
    /**
     * Read through AdjustmentServiceHelper.transformDimid to get the executing organization id in
     * both the copy and merge operators.
     */
    public static final String mergeentity = "mergeentity";
    public static final String process = "process";
    public static final String name = "name";
    public static final String remark = "remark";
    public static final String resulttype = "resulttype";
    public static final String sendtype="sendtype";
    public static final String receiver="receiver";
    public static final String collectstatus="collectstatus";
    public static final String mergeflowstatus="mergeflowstatus";
    public static final String comfortablecurrency="comfortablecurrency";
    public static final String caltype="caltype";
    public static final String calrange="calrange";
    public static final String staticStock = "staticstock";
    public static final String dynamicStock = "dynamicstock";
   //---------复制投资---------
    public static final String srcScenario="srcscenario";
    public static final String yearoffset="yearoffset";
    public static final String periodoffset="periodoffset";
    public static final String effectiverange="effectiverange";
    public static final String mergeset="mergeset";
    /**
     * These values equal the keys CopyInvestOperator puts into the periodCopy request map.
     */
    public static final String mergeNode="mergenode";
    public static final String mergeStruct="mergestruct";
    public static final String investRef="investref";
    public static final String dynamicType="dynamictype";
    public static final String mergeparam="mergeparam";
    public static final String template="template";
    public static final String isscheme="isscheme";
    /**
     * Each of these is read as an int and copied into a MergeCondition field by
     * IntelligentMergeOperator.
     */
    public static final String mergeradiogroup = "mergeradiogroup";
    public static final String ecradiogroup = "ecradiogroup";
    public static final String pcradiogroup = "pcradiogroup";
    public static final String chkradiogroup = "chkradiogroup";
    public static final String rightoffsetgroup = "rightoffsetgroup";
    public static final String shareadjustgroup = "shareadjustgroup";
    public static final String executeorder = "executeorder";
    public static final String reexecute = "reexecute";
    public static final String optype = "optype";
    public static final String laststatus="laststatus";
    public static final String notexportparamflex="notexportparamflex";
    public static final String exportparamflex="exportparamflex";
    public static final String laststatusflex="laststatusflex";
    public static final String mergeparamflex="mergeparamflex";
    public static final String mergeflowstatusflex="mergeflowstatusflex";
    public static final String copyinvestflex = "copyinvestflex";
    public static final String shareholdcalflex = "shareholdcalflex";
    
    //指定分发方案id
    public static final String dispatchparamid="dispatchparamid";
    
    // 关闭期间跟开启期间
    public static final String PERMISSION_ENTITY_PERIOD = "bcm_periodsetting";
    /**
     * Opaque permission item ids, passed as they are, together with the entity number above.
     */
    public static final String PERMISSION_ITEM_OPEN_PERIOD = "13X5X/B5GMEL";
    public static final String PERMISSION_ITEM_CLOSE_PERIOD = "13X5Z+VF3JD+";
    
    // 执行集成(方案采集对象界面)
    public static final String PERMISSION_ENTITY_DATA_INTEGRATION = "bcm_isschemecollectlist2";
    public static final String PERMISSION_ITEM_EXECUTE_INTEGRATION = "1T8/1A25NK8=";
    
    // 智能合并  智能抵销
    public static final String PERMISSION_ENTITY_MERGE_CONTROL = "bcm_mergecontrol";
    /**
     * Used as a pair by IntelligentMergeOperator's permission check before any merge work.
     */
    public static final String PERMISSION_ITEM_MERGE_CONTROL = "13X5UC=DY6XF";
    
    // 规则计算(公式设置)
    public static final String PERMISSION_ENTITY_RULE_COMPUTE = "bcm_form_list";
    public static final String PERMISSION_ITEM_RULE_COMPUTE = "4730fc9f000025ae";
}
