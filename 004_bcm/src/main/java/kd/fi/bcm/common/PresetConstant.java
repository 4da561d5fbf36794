package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 预置数据、成员对象
 *
 */
public class PresetConstant {
    // 主体
    public static final String ENTITY_DIM = DimTypesEnum.ENTITY.getNumber();
    // 数据类型
    public static final String DATATYPE_DIM = DimTypesEnum.DATATYPE.getNumber();
    // 科目
    public static final String ACCOUNT_DIM = DimTypesEnum.ACCOUNT.getNumber();
    // 科目顶层预置成员
    public static final List<String> ACCOUNT_MEMS = Collections.unmodifiableList(
            Arrays.asList("Account", "ExchangeRate", "BOYRate", "ClosingRate", "AverageRate", "UserdefinedRate",
                    "BOYAverageRate", "BOYUserdefinedRate"));
    // 审计调整
    public static final List<String> AUDITTRIAL_MEMS = Collections.unmodifiableList(
            Arrays.asList("AuditTrail", "ATTotal", "EntityInput", "ADJE", "Journal", "CWP", "ManualJournal", "AutoJournal"));
    // 场景
    public static final String SCENE_DIM = DimTypesEnum.SCENARIO.getNumber();
    // 流程
    public static final String PROCESS_DIM = DimTypesEnum.PROCESS.getNumber();
    // 币种
    public static final String CURRENCY_DIM = DimTypesEnum.CURRENCY.getNumber();
    // 审计调整
    public static final String AUDITTRIAL_DIM = DimTypesEnum.AUDITTRIAL.getNumber();
    // 变更
    public static final List<String> CHANGETYPE_MEMS = Collections.unmodifiableList(
            Arrays.asList("changeTypeMember", "EndingBalance","YTD","CurrentPeriod",
                    "EBChanges","EBChanges01","BBOY","BFLY","BBOY01","BBOY02","BBOY03","BBOY04",
                    "FYChanges","FYIncrease","FYDecrease","FYTraDif",
                    "EBChanges02", "BOP", "CPChanges", "CPIncrease", "CPDecrease", "CPTraDif"));
    // 变更
    public static final String CHANGETYPE_DIM = DimTypesEnum.CHANGETYPE.getNumber();
    // 内部交易
    public static final String INTERNALCOMPANY_DIM = DimTypesEnum.INTERCOMPANY.getNumber();
    // 内部交易
    public static final List<String> INTERNALCOMPANY_MEMS = Collections.unmodifiableList(
            Arrays.asList("InternalCompany", "ICTotal","ICNone","ICEntity","YTD", "BBOY", "WOBFLY", "UserDefinedChange", "BFLY","BBOYAdj", "BBOY01", "BBOY02"));
    // 规则
    public static final List<String> RULE_MEMS = Collections.unmodifiableList(
            Arrays.asList("MultiGAAP", "MGNone","IFRS","IFRSAdjs","PRCGAAP","YTD", "BBOY", "WOBFLY", "UserDefinedChange", "BFLY","BBOYAdj", "BBOY01", "BBOY02"));
    // 规则
    public static final String RULE_DIM = DimTypesEnum.MULTIGAAP.getNumber();
    // 年度
    public static final String FY_DIM = DimTypesEnum.YEAR.getNumber();
    // 期间
    public static final String PERIOD_DIM = DimTypesEnum.PERIOD.getNumber();
    // 数据排序
    public static final String DATASORT_DIM = DimTypesEnum.DATASORT.getNumber();

    // 我司
    public static final String MYCOMPANY_DIM = DimTypesEnum.MYCOMPANY.getNumber();

}
