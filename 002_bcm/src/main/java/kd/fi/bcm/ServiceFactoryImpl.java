/*
 * Resolves a service name to an implementation object through a fixed lookup table. A static
 * initializer fills one map from short service keys to fully qualified class names when the class
 * is initialized. getService reads that map and passes the class name it finds to TypesContainer,
 * which returns the object. No code here changes the map after the initializer, so the names that
 * resolve are exactly the keys put below. A name missing from the table fails at once with a
 * localized RuntimeException rather than returning null, and most values are plain strings the
 * compiler never checks.
 */
package kd.fi.bcm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.upgrade.AdjustRuleExprUpgradeService;
import kd.fi.bcm.business.upgrade.InvStructureUpgradeService;
import kd.fi.bcm.service.AdjustMsServiceImpl;

/**
 * Has only static members, so callers use getService without creating an instance.
 */
public class ServiceFactoryImpl {

    /**
     * Each key is the service name a caller passes to getService, and each value is the fully
     * qualified class name handed to TypesContainer. A HashMap is enough because every write
     * happens in the static initializer, and the JVM finishes class initialization before any
     * thread can call getService, so readers see the complete table. Only get is used, so
     * iteration order never matters. A key put twice would keep only the last class name.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        // A key need not equal the simple class name. getService("ConvertService") finds
        // kd.fi.bcm.service.ConvertMsServiceImpl, but getService("ConvertMsService") finds nothing
        // and throws. Callers must pass each key exactly as written here, including case, because
        // HashMap lookup uses String.equals.
        serviceMap.put("ConvertService", "kd.fi.bcm.service.ConvertMsServiceImpl");
        // The Mc-prefixed keys are separate from the similarly named DataCollectMsService,
        // CalculateMsService and ConvertService entries, and each resolves to its own
        // implementation class.
        serviceMap.put("McDataCollectMsService", "kd.fi.bcm.service.McDataCollectMsServiceImpl");
        serviceMap.put("McCalculateMsService", "kd.fi.bcm.service.McCalculateMsServiceImpl");
        serviceMap.put("McConvertMsService", "kd.fi.bcm.service.McConvertMsServiceImpl");
        // This key also drops the Ms part of the class name: CslService resolves to
        // CslMsServiceImpl.
        serviceMap.put("CslService", "kd.fi.bcm.service.CslMsServiceImpl");
        serviceMap.put("AifsMsService", "kd.fi.bcm.service.AifsMsServiceImpl");
        serviceMap.put("AcctGetDataService", "kd.fi.bcm.service.AcctGetDataServiceImpl");
        serviceMap.put("IntegrationMsService", "kd.fi.bcm.service.IntegrationMsServiceImpl");
        serviceMap.put("ReportToVoucherMsService", "kd.fi.bcm.service.ReportToVoucherMsServiceImpl");
        // These BI entries point into kd.fi.bcm.service, while the IMDDService and IKDMDDUIService
        // entries further down point into kd.fi.bcm.biservice.
        serviceMap.put("BIReportFetchService", "kd.fi.bcm.service.BIReportFetchServiceImpl");
        serviceMap.put("BIModelService", "kd.fi.bcm.service.BIModelServiceImpl");
        serviceMap.put("BIReportTemplateService", "kd.fi.bcm.service.BIReportTemplateServiceImpl");
        serviceMap.put("AcctService", "kd.fi.bcm.service.AcctServiceImpl");
        // 计算服务
        serviceMap.put("CalculateMsService", "kd.fi.bcm.service.CalculateMsServiceImpl");
        // 维度成员同步
        serviceMap.put("DimenMemberSyncMsService", "kd.fi.bcm.service.DimenMemberSyncMsServiceImpl");
        // 批量集成微服务
        serviceMap.put("BatchIntegrationMsService", "kd.fi.bcm.service.BatchIntegrationMsServiceImpl");
        // BatchIntegrationMsService and BatchEntryIntegrationMsService are distinct keys with
        // distinct classes, and lookup does no prefix or fallback matching between them.
        serviceMap.put("BatchEntryIntegrationMsService", "kd.fi.bcm.service.BatchEntryIntegrationMsServiceImpl");
        serviceMap.put("BuildIntegrationSchemeMsService", "kd.fi.bcm.service.BuildIntegrationSchemeMsServiceImpl");
        serviceMap.put("DataCollectMsService", "kd.fi.bcm.service.DataCollectMsServiceImpl");
        // This upgrade class sits among the runtime services, and its value is the class name
        // itself under kd.fi.bcm.business.upgrade with no Impl suffix. Its position in the block
        // has no effect on lookup.
        serviceMap.put("DataPermReportUpgradeServiceNew","kd.fi.bcm.business.upgrade.DataPermReportUpgradeServiceNew");
        // 公式联动服务
        serviceMap.put("RefFormulaLinkMsService", "kd.fi.bcm.service.RefFormulaLinkMsServiceImpl");
        // RefFormulaLinkMsService and VFormulaLinkMsService resolve independently, so removing one
        // key makes only that name throw in getService.
        serviceMap.put("VFormulaLinkMsService", "kd.fi.bcm.service.VFormulaLinkMsServiceImpl");
        // 提供IMDDService服务
        serviceMap.put("IMDDService", "kd.fi.bcm.biservice.BcmBiServiceImpl");
        // Key and class names differ here: IKDMDDUIService resolves to BiUiServiceImpl, just as
        // IMDDService resolves to BcmBiServiceImpl. Searching the codebase for the key will not
        // find the class by name.
        serviceMap.put("IKDMDDUIService", "kd.fi.bcm.biservice.BiUiServiceImpl");
        serviceMap.put("BCMToFSAMsService", "kd.fi.bcm.service.BCMToFSAMsServiceImpl");
        //报表打印服务
        serviceMap.put("ReportPrintMsService", "kd.fi.bcm.service.ReportPrintMsServiceImpl");
        // Unlike its neighbours, this value has no Impl suffix, so the key and the simple class
        // name are both RpaReportTaskService.
        serviceMap.put("RpaReportTaskService", "kd.fi.bcm.service.RpaReportTaskService");
        serviceMap.put("InvestMsService", "kd.fi.bcm.service.InvestMsServiceImpl");
        serviceMap.put("EntityMemberMsService", "kd.fi.bcm.service.EntityMemberMsServiceImpl");
        //调整服务
        serviceMap.put("AdjustMsService", AdjustMsServiceImpl.class.getName());
        // The AdjustMsService entry just above is the only runtime service bound through a class
        // literal rather than a string. The compiler therefore checks that AdjustMsServiceImpl
        // exists, while each literal, this one included, is tested only when its key is looked up.
        serviceMap.put("OlapDataQueryMsService", "kd.fi.bcm.service.OlapDataQueryMsServiceImpl");
        //数据集成成员映射微服务
        serviceMap.put("DIMembMapImportMsService", "kd.fi.bcm.service.DIMembMapImportMsServiceImpl");
        //升级
        serviceMap.put("DynComputingUpgradeService", "kd.fi.bcm.business.upgrade.DynComputingUpgradeService");
        // From DynComputingUpgradeService through BillParamUpgrade, every value names a class in
        // kd.fi.bcm.business.upgrade. These resolve through the same getService path as the
        // runtime services.
        serviceMap.put("ConfigUpgradeService", "kd.fi.bcm.business.upgrade.ConfigUpgradeService");
        // The key carries Catalog but the class is BizRuleUpgradeService, so callers must ask for
        // BizRuleCatalogUpgradeService.
        serviceMap.put("BizRuleCatalogUpgradeService", "kd.fi.bcm.business.upgrade.BizRuleUpgradeService");
        serviceMap.put("ProcessMemberUpgradeService", "kd.fi.bcm.business.upgrade.ProcessMemberUpgradeService");
        serviceMap.put("SpecialCvtFormulaUpgradeService", "kd.fi.bcm.business.upgrade.SpecialCvtFormulaUpgradeService");
        serviceMap.put("RptCslSchemeUpgradeService", "kd.fi.bcm.business.upgrade.RptCslSchemeUpgradeService");
        serviceMap.put("ATNoneUpgradeService", "kd.fi.bcm.business.upgrade.ATNoneUpgradeService");
        serviceMap.put("AccountMemberUpgradeService", "kd.fi.bcm.business.upgrade.AccountMemberUpgradeService");
        serviceMap.put("AdjustTemplateUpgradeService", "kd.fi.bcm.business.upgrade.AdjustTemplateUpgradeService");
        serviceMap.put("ChangetypeRateCvtUpgradeService", "kd.fi.bcm.business.upgrade.ChangetypeRateCvtUpgradeService");
        serviceMap.put("AudittrailUpgradeService", "kd.fi.bcm.business.upgrade.AudittrailUpgradeService");
        serviceMap.put("AccountMulUpgradeService", "kd.fi.bcm.business.upgrade.AccountMulUpgradeService");
        serviceMap.put("RateCslSchemeUpgradeService", "kd.fi.bcm.business.upgrade.RateCslSchemeUpgradeService");
        serviceMap.put("OrgCurrencyUpgradeService", "kd.fi.bcm.business.upgrade.OrgCurrencyUpgradeService");
        serviceMap.put("ChkAllocUpgradeService", "kd.fi.bcm.business.upgrade.ChkAllocUpgradeService");
        // The trailing 1 is part of both the key and the class name, and getService does no
        // version handling. Lookups must include the digit.
        serviceMap.put("ModelPermUpgradeService1", "kd.fi.bcm.business.upgrade.ModelPermUpgradeService1");
        serviceMap.put("RptModelPermUpgradeService1", "kd.fi.bcm.business.upgrade.RptModelPermUpgradeService1");
        serviceMap.put("DiModelPermUpgradeService1", "kd.fi.bcm.business.upgrade.DiModelPermUpgradeService1");
        serviceMap.put("FarModelPermUpgradeService1", "kd.fi.bcm.business.upgrade.FarModelPermUpgradeService1");
        serviceMap.put("FidmModelPermUpgradeService1", "kd.fi.bcm.business.upgrade.FidmModelPermUpgradeService1");
        serviceMap.put("CheckPermUpgradeService", "kd.fi.bcm.business.upgrade.CheckPermUpgradeService");
        serviceMap.put("PlatformPermUpgradeService", "kd.fi.bcm.business.upgrade.PlatformPermUpgradeService");
        serviceMap.put("InvrelationUpgradeService", "kd.fi.bcm.business.upgrade.InvrelationUpgradeService");
        serviceMap.put("InvElimRuleExprUpgradeService", "kd.fi.bcm.business.upgrade.InvElimRuleExprUpgradeService");
        serviceMap.put("InvShareRelaUpgradeService", "kd.fi.bcm.business.upgrade.InvShareRelaUpgradeService");
        serviceMap.put("InvSheetTemplateUpgradeService", "kd.fi.bcm.business.upgrade.InvSheetTemplateUpgradeService");
        serviceMap.put("CommonEntryUpgradeService", "kd.fi.bcm.business.upgrade.CommonEntryUpgradeService");
        serviceMap.put("ShareOrgPermUpgradeService", "kd.fi.bcm.business.upgrade.ShareOrgPermUpgradeService");
        serviceMap.put("PermExtendUpgradeService", "kd.fi.bcm.business.upgrade.PermExtendUpgradeService");
        serviceMap.put("InvChangeTypeUpgradeService", "kd.fi.bcm.business.upgrade.InvChangeTypeUpgradeService");
        serviceMap.put("FormulaViewUpgradeService", "kd.fi.bcm.business.upgrade.FormulaViewUpgradeService");
        serviceMap.put("InvEquvScaleUpgradeService", "kd.fi.bcm.business.upgrade.InvEquvScaleUpgradeService");
        serviceMap.put("ClearLogUpgradeService", "kd.fi.bcm.business.upgrade.ClearLogUpgradeService");
        serviceMap.put("CheckTemplatePermUpgradeService", "kd.fi.bcm.business.upgrade.CheckTemplatePermUpgradeService");
        serviceMap.put("FormReportUpgradeService", "kd.fi.bcm.business.upgrade.FormReportUpgradeService");
        serviceMap.put("ConvertUpgradeService", "kd.fi.bcm.business.upgrade.ConvertUpgradeService");
        serviceMap.put("MergeControlUpgradeService", "kd.fi.bcm.business.upgrade.MergeControlUpgradeService");
        serviceMap.put("UserDefineConvertFormulaAddIdService", "kd.fi.bcm.business.upgrade.UserDefineConvertFormulaAddIdService");
        serviceMap.put("InvShareRelaIsControlUpgradeService", "kd.fi.bcm.business.upgrade.InvShareRelaIsControlUpgradeService");
        serviceMap.put("FuncPermReportUpgradeService", "kd.fi.bcm.business.upgrade.FuncPermReportUpgradeService");
        serviceMap.put("UnionPermReportUpgradeService", "kd.fi.bcm.business.upgrade.UnionPermReportUpgradeService");
        serviceMap.put("PeriodSettingSearchUpgradeService", "kd.fi.bcm.business.upgrade.PeriodSettingSearchUpgradeService");
        serviceMap.put("PeriodSettingOpendataperiodUpgradeService", "kd.fi.bcm.business.upgrade.PeriodSettingOpendataperiodUpgradeService");
        serviceMap.put("PeriodSettingOpenadjustperiodUpgradeService", "kd.fi.bcm.business.upgrade.PeriodSettingOpenadjustperiodUpgradeService");
        serviceMap.put("PeriodSettingClosedataperiodUpgradeService", "kd.fi.bcm.business.upgrade.PeriodSettingClosedataperiodUpgradeService");
        serviceMap.put("PeriodSettingCloseadjustperiodUpgradeService", "kd.fi.bcm.business.upgrade.PeriodSettingCloseadjustperiodUpgradeService");
        serviceMap.put("MemberPermDistributeUpgradeService", "kd.fi.bcm.business.upgrade.MemberPermDistributeUpgradeService");
        serviceMap.put("MemberPermQueryUpgradeService", "kd.fi.bcm.business.upgrade.MemberPermQueryUpgradeService");
        serviceMap.put("AuthDataAddUpgradeService", "kd.fi.bcm.business.upgrade.AuthDataAddUpgradeService");
        serviceMap.put("AuthDataQueryUpgradeService", "kd.fi.bcm.business.upgrade.AuthDataQueryUpgradeService");
        serviceMap.put("AuthDataSaveUpgradeService", "kd.fi.bcm.business.upgrade.AuthDataSaveUpgradeService");
        serviceMap.put("PermissionClassAddUpgradeService", "kd.fi.bcm.business.upgrade.PermissionClassAddUpgradeService");
        serviceMap.put("PermissionClassDeleteUpgradeService", "kd.fi.bcm.business.upgrade.PermissionClassDeleteUpgradeService");
        serviceMap.put("PermissionClassModifyUpgradeService", "kd.fi.bcm.business.upgrade.PermissionClassModifyUpgradeService");
        serviceMap.put("PermissionClassQueryUpgradeService", "kd.fi.bcm.business.upgrade.PermissionClassQueryUpgradeService");
        serviceMap.put("PermissionClassAddCheckStatusUpgradeService", "kd.fi.bcm.business.upgrade.PermissionClassAddCheckStatusUpgradeService");
        // The numbered TaskActPerm entries 1 to 3 are three distinct keys and classes. No
        // unnumbered key exists, so asking for PermissionClassAddTaskActPermUpgradeService throws.
        serviceMap.put("PermissionClassAddTaskActPermUpgradeService1", "kd.fi.bcm.business.upgrade.PermissionClassAddTaskActPermUpgradeService1");
        serviceMap.put("PermissionClassAddTaskActPermUpgradeService2", "kd.fi.bcm.business.upgrade.PermissionClassAddTaskActPermUpgradeService2");
        serviceMap.put("PermissionClassAddTaskActPermUpgradeService3", "kd.fi.bcm.business.upgrade.PermissionClassAddTaskActPermUpgradeService3");
        serviceMap.put("FunctionPermLogListNewUpgradeService", "kd.fi.bcm.business.upgrade.FunctionPermLogListNewUpgradeService");
        serviceMap.put("DataPermLogListNewUpgradeService", "kd.fi.bcm.business.upgrade.DataPermLogListNewUpgradeService");
        serviceMap.put("IntegrationPermUpgradeService", "kd.fi.bcm.business.upgrade.IntegrationPermUpgradeService");
        // 模型扩展
        serviceMap.put("ExtendsModelUpgradeService", "kd.fi.bcm.business.upgrade.ExtendsModelUpgradeService");
        // ExtendsModelUpgradeService and ExtModelFieldUpgradeService are different keys, and the
        // map does no partial matching, so a shortened form such as ExtModelUpgradeService
        // resolves to nothing.
        serviceMap.put("ExtModelFieldUpgradeService", "kd.fi.bcm.business.upgrade.ExtModelFieldUpgradeService");
        serviceMap.put("OlapDataSourceUpgradeService", "kd.fi.bcm.business.upgrade.OlapDataSourceUpgradeService");
        serviceMap.put("AddExtendPreDataUpgradeService", "kd.fi.bcm.business.upgrade.AddExtendPreDataUpgradeService");
        serviceMap.put("RptadjustOlapOrgUpgradeService", "kd.fi.bcm.business.upgrade.RptadjustOlapOrgUpgradeService");
        serviceMap.put("AdjustPeriodUpgradeService", "kd.fi.bcm.business.upgrade.AdjustPeriodUpgradeService");
        serviceMap.put("InvTemplateDistributeUpgradeService", "kd.fi.bcm.business.upgrade.InvTemplateDistributeUpgradeService");
        serviceMap.put("AddModelFilterMetaDataUpgradeService", "kd.fi.bcm.business.upgrade.AddModelFilterMetaDataUpgradeService");
        serviceMap.put("InvChangeTypeShareUpgradeService", "kd.fi.bcm.business.upgrade.InvChangeTypeShareUpgradeService");
        serviceMap.put("ChkVTxtUpgradeService", "kd.fi.bcm.business.upgrade.ChkVTxtUpgradeService");
        serviceMap.put("OlapDsEncryTypeChangeUpgradeService", "kd.fi.bcm.business.upgrade.OlapDsEncryTypeChangeUpgradeService");
        serviceMap.put("AddModelFilterMetaData2UpgradeService", "kd.fi.bcm.business.upgrade.AddModelFilterMetaData2UpgradeService");
        serviceMap.put("AddModelFilterUpgradeService", "kd.fi.bcm.business.upgrade.AddModelFilterUpgradeService");
        serviceMap.put("MergeControlDataUpgradeService", "kd.fi.bcm.business.upgrade.MergeControlDataUpgradeService");
        serviceMap.put("CheckTmplPeriodUpgradeService", "kd.fi.bcm.business.upgrade.CheckTmplPeriodUpgradeService");
        serviceMap.put("CheckLinkAdjustUpgradeService", "kd.fi.bcm.business.upgrade.CheckLinkAdjustUpgradeService");
        // The value comes from the imported class's getName(), so renaming or moving
        // InvStructureUpgradeService breaks compilation here rather than making the lookup fail at
        // run time. Taking a class literal this way does not initialize that class.
        serviceMap.put("InvStructureUpgradeService", InvStructureUpgradeService.class.getName());
        serviceMap.put("InvShareCaseUpgradeService", "kd.fi.bcm.business.upgrade.InvShareCaseUpgradeService");
        serviceMap.put("RptTemplateListAddUpgradeService", "kd.fi.bcm.business.upgrade.RptTemplateListAddUpgradeService");
        serviceMap.put("RptTemplateListEditUpgradeService", "kd.fi.bcm.business.upgrade.RptTemplateListEditUpgradeService");
        serviceMap.put("RptTemplateListDeleteUpgradeService", "kd.fi.bcm.business.upgrade.RptTemplateListDeleteUpgradeService");
        serviceMap.put("RptTemplateListMoveUpgradeService", "kd.fi.bcm.business.upgrade.RptTemplateListMoveUpgradeService");
        serviceMap.put("SchemePermissionAddUpgradeService", "kd.fi.bcm.business.upgrade.SchemePermissionAddUpgradeService");
        serviceMap.put("ISSchemeExtendsTableUpgradeService", "kd.fi.bcm.business.upgrade.ISSchemeExtendsTableUpgradeService");
        serviceMap.put("RptAuditVisibleItem2RoleUpgradeService", "kd.fi.bcm.business.upgrade.RptAuditVisibleItem2RoleUpgradeService");
        serviceMap.put("InvChangeTypeLUpgradeService", "kd.fi.bcm.business.upgrade.InvChangeTypeLUpgradeService");
        serviceMap.put("DataSourceUpgradeService", "kd.fi.bcm.business.upgrade.DataSourceUpgradeService");
        serviceMap.put("MergeLogPermUpgradeService", "kd.fi.bcm.business.upgrade.MergeLogPermUpgradeService");
        serviceMap.put("PaperTemplateUpgradeService", "kd.fi.bcm.business.upgrade.PaperTemplateUpgradeService");
        serviceMap.put("InvRelationTypeCombo2BaseDataUpgradeService", "kd.fi.bcm.business.upgrade.InvRelationTypeCombo2BaseDataUpgradeService");
        serviceMap.put("InvSheetTemplateProcessUpgradeService", "kd.fi.bcm.business.upgrade.InvSheetTemplateProcessUpgradeService");
        serviceMap.put("ModelAdminPermDir2RoleUpgradeService", "kd.fi.bcm.business.upgrade.ModelAdminPermDir2RoleUpgradeService");
        serviceMap.put("RptModelAdminPermDir2RoleUpgradeService", "kd.fi.bcm.business.upgrade.RptModelAdminPermDir2RoleUpgradeService");
        serviceMap.put("FarModelAdminPermDir2RoleUpgradeService", "kd.fi.bcm.business.upgrade.FarModelAdminPermDir2RoleUpgradeService");
        serviceMap.put("FidmModelAdminPermDir2RoleUpgradeService", "kd.fi.bcm.business.upgrade.FidmModelAdminPermDir2RoleUpgradeService");
        //调整规则升级
        serviceMap.put("AdjustRuleExprUpgradeService", AdjustRuleExprUpgradeService.class.getName());
        // Like InvStructureUpgradeService, the AdjustRuleExprUpgradeService entry just above is
        // built from its imported class, so the compiler checks that it exists. The literal
        // entries around it get no such check.
        serviceMap.put("InvTemplateRelationTypeUpgradeService", "kd.fi.bcm.business.upgrade.InvTemplateRelationTypeUpgradeService");
        serviceMap.put("MergeSumPermUpgradeService", "kd.fi.bcm.business.upgrade.MergeSumPermUpgradeService");
        serviceMap.put("InvestTemplatePermUpgradeService", "kd.fi.bcm.business.upgrade.InvestTemplatePermUpgradeService");
        serviceMap.put("EnumValueDseqUpgradeService", "kd.fi.bcm.business.upgrade.EnumValueDseqUpgradeService");
        serviceMap.put("DimIntroAndSetMappingUpgradeService", "kd.fi.bcm.business.upgrade.DimIntroAndSetMappingUpgradeService");
        serviceMap.put("PermissionClassAddRateFormulaUpgradeService", "kd.fi.bcm.business.upgrade.PermissionClassAddRateFormulaUpgradeService");
        serviceMap.put("AccountOffsetUpgradeService", "kd.fi.bcm.business.upgrade.AccountOffsetUpgradeService");
        serviceMap.put("ThirdDataCenterUpgradeService", "kd.fi.bcm.business.upgrade.ThirdDataCenterUpgradeService");
        serviceMap.put("RuleHelpItemUpgradeService", "kd.fi.bcm.business.upgrade.RuleHelpItemUpgradeService");
        serviceMap.put("RptOlapOrgUpgradeService", "kd.fi.bcm.business.upgrade.RptOlapOrgUpgradeService");
        serviceMap.put("ModelPermEaDataUpgradeService", "kd.fi.bcm.business.upgrade.ModelPermEaDataUpgradeService");
        serviceMap.put("RptModelPermEaDataUpgradeService", "kd.fi.bcm.business.upgrade.RptModelPermEaDataUpgradeService");
        serviceMap.put("PermissionClassAddMergeReminderUpgradeService", "kd.fi.bcm.business.upgrade.PermissionClassAddMergeReminderUpgradeService");
        serviceMap.put("TemplateScenarioUpgradeService", "kd.fi.bcm.business.upgrade.TemplateScenarioUpgradeService");
        serviceMap.put("DimAddUpdatePermUpgradeService", "kd.fi.bcm.business.upgrade.DimAddUpdatePermUpgradeService");
        serviceMap.put("DimAddUpdatePermRptUpgradeService", "kd.fi.bcm.business.upgrade.DimAddUpdatePermRptUpgradeService");
        serviceMap.put("DimCslEditPermUpgradeService", "kd.fi.bcm.business.upgrade.DimCslEditPermUpgradeService");
        serviceMap.put("DimCslEditPermRptUpgradeService", "kd.fi.bcm.business.upgrade.DimCslEditPermRptUpgradeService");
        serviceMap.put("DiDetailPermUpgradeService", "kd.fi.bcm.business.upgrade.DiDetailPermUpgradeService");
        serviceMap.put("InvestPermUpgradeService", "kd.fi.bcm.business.upgrade.InvestPermUpgradeService");
        // The Tow, Three, Two and Four variants are separate keys, so a caller has to use the
        // spelling exactly as registered, for example IntegrationPermUpgradeTowService.
        serviceMap.put("IntegrationPermUpgradeTowService", "kd.fi.bcm.business.upgrade.IntegrationPermUpgradeTowService");
        serviceMap.put("IntegrationPermUpgradeThreeService", "kd.fi.bcm.business.upgrade.IntegrationPermUpgradeThreeService");
        serviceMap.put("InvestPermUpgradeTwoService", "kd.fi.bcm.business.upgrade.InvestPermUpgradeTwoService");
        serviceMap.put("InvestPermUpgradeThreeService", "kd.fi.bcm.business.upgrade.InvestPermUpgradeThreeService");
        serviceMap.put("InvestPermUpgradeFourService", "kd.fi.bcm.business.upgrade.InvestPermUpgradeFourService");
        serviceMap.put("MergeContributionPermUpgradeService", "kd.fi.bcm.business.upgrade.MergeContributionPermUpgradeService");
        // This key has no Service suffix. Lookup relies on no naming pattern, only on the exact
        // key text.
        serviceMap.put("BillParamUpgrade", "kd.fi.bcm.business.upgrade.BillParamUpgrade");
        // 服务单测
        serviceMap.put("ImportModelUnitTestService", "kd.fi.bcm.unittest.service.ImportModelUnitTestService"); // 加载模型数据 service
        // Both unit-test entries point into kd.fi.bcm.unittest.service and resolve like any other
        // entry, since getService does not tell them apart.
        serviceMap.put("PresetExecutionTaskDataService", "kd.fi.bcm.unittest.service.PresetExecutionTaskDataService"); // 预置执行任务数据
    }

    /**
     * Returns Object, so callers cast the result to the type they expect. If the returned object
     * is not of that type, the failure is a ClassCastException in the caller, not here.
     */
    public static Object getService(String serviceName) {
        // A null serviceName yields null here because the map holds no null key, so it takes the
        // error branch. An unknown or differently cased name does the same.
        String className = serviceMap.get(serviceName);
        if(className == null){
            // The message pattern is loaded through ResManager under key ServiceFactoryImpl_0 in
            // the fi-bcm-mservice resource set, with the Chinese default text saying the
            // implementation for %s was not found. String.format fills %s with the requested name,
            // so AcctServiceX yields that message naming AcctServiceX. RuntimeException is
            // unchecked, so callers need no throws clause.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactoryImpl_0", "fi-bcm-mservice", new Object[0]), serviceName));
        }
        // Only the class name is passed on. Creating, caching and reusing the instance, and
        // handling a class that cannot be loaded, are left to TypesContainer, so repeated calls
        // with one key always make the same call with the same name.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
