/*
 * Decides whether a form may open under the platform licence and version in use. check maps a form
 * id to one of three rules. The report forms and the analysis list are checked against their app's
 * licence only when the platform version from getPlatFormVersion is above PLATFORM_VERSION. The
 * scheme list is checked against a perform group when the product licence version is above 1.0.
 * checkByVersion instead returns an upgrade message, or null, for pages that need a newer
 * platform, and needSendShowLockCell reads the same version to tell whether lock cells must still
 * be sent.
 */
package kd.fi.bcm.formplugin.licence;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.fs.util.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class BcmLicenceControl {
    private static final String PLATFORM_VERSION = "4.0.000.0";
    public static final String FIDIMANDFAR_VERSION = "5.0.011.0";
    public static final String RPA_VERSION = "5.0.011.0";
    private static final String SHOW_LOCK_VERSION = "6.0.0";
    /**
     * Form ids of the report pages; every one of them is checked against the licence of the single
     * business object bcm_report_list, not against its own id.
     */
    private static List<String> bcmLic= Arrays.asList(new String[]{"bcm_report_list",
            "bcm_cslreport_list","bcm_rptadjustentry_merge","bcm_rptadjustentry_offset",
            "bcm_report_search","bcm_rptadjustquery_list","bcm_cwpreport_list","bcm_checkrecordlist",
            "bcm_rptadjustentry_djust"});

    private static List<String> FARLIC= Collections.singletonList("far_myanalysislist");

    private static List<String> SPECIAL_LIC= Collections.singletonList("bcm_isrptschemelist");

    /**
     * Pages whose ids begin with fidm or far but may still open on a platform below
     * FIDIMANDFAR_VERSION.
     */
    private static Set<String> lowVersionshowPage = new HashSet<>(Collections.singletonList("fidm_model"));

    public static LicenseCheckResult check(String appId, String formId) {
        if(bcmLic.contains(formId)){
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            if(StringUtils.isEmpty(appId)){
                appId = ApplicationTypeEnum.CM.getAppnum();
            }
            String platFormVersion = getPlatFormVersion();
            if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0){
                return LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(),"bcm_report_list",userId);
            }
            return new LicenseCheckResult(true, "1");

        }else if(FARLIC.contains(formId)){
            return checkFarAppLicense(appId);
        }else if(SPECIAL_LIC.contains(formId)){
            return checkSpecialLicense();
        }
        return null;
    }

    /**
     * The trimmed product version is parsed as a decimal, so "2.0" leads to the PRO_CMRPA group
     * check while "1.0" or lower returns null.
     */
    private static LicenseCheckResult checkSpecialLicense() {
        LicenseCheckResult re = null;
        String productVersion=LicenseServiceHelper.getProductVersion();
        BigDecimal licenseVersion=new BigDecimal(productVersion.trim());
        if (licenseVersion.compareTo(new BigDecimal("1.0")) > 0) {
            re=LicenseServiceHelper.checkPerformGroup("PRO_CMRPA");
        }
        return re;
    }

    /**
     * Same steps as the report branch of check, but an empty appId falls back to the FIDM app and
     * the licence is checked for far_analysis_list.
     */
    private static LicenseCheckResult checkFarAppLicense(String appId) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if(StringUtils.isEmpty(appId)){
            appId = ApplicationTypeEnum.FIDM.getAppnum();
        }
        String platFormVersion = getPlatFormVersion();
        if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0){
            return LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(),"far_analysis_list",userId);
        }
        return new LicenseCheckResult(true, "1");
    }

    /**
     * Takes any version record whose product number is cosmic_bos, or returns an empty string when
     * there is none; callers treat empty as too old for RPA, fidm and lock cells, and as no
     * licence call in check.
     */
    public static String getPlatFormVersion() {
        List<Version> versions = VersionService.getVersionInfos();
        Version versionInfo = versions.stream().filter(x -> Objects.equals(x.getProductNumber(), "cosmic_bos")).findAny().orElse(null);
        if(null != versionInfo){
            return versionInfo.getVersion();
        }
        return "";
    }

    /**
     * The fidm and far rule runs only when the RPA rule gave no message, so at most one message
     * comes back; null or empty means the form may open.
     */
    public static String checkByVersion(FormShowParameter fs) {
        String platFormVersion = getPlatFormVersion();
        String msg = checkRPA(fs,platFormVersion);
        if(StringUtils.isEmpty(msg)){
            msg = checkFidmAndFar(fs,platFormVersion);
        }
        return msg;
    }

    /**
     * Only the scheme list is gated: from RPA_VERSION on it opens, and below it a true global
     * isShowRPA still lets it open; otherwise the upgrade message names RPA_VERSION.
     */
    private static String checkRPA(FormShowParameter fs, String platFormVersion) {
        if("bcm_isrptschemelist".equals(fs.getFormId())){
            if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(RPA_VERSION) >= 0){
                return null;
            }
            boolean isShowRPA = ConfigServiceHelper.getGlobalBoolParam("isShowRPA");
            if(!isShowRPA){
                return String.format(ResManager.loadKDString("请升级平台版本到%s及以上后，获取许可重试","BcmLicenceControl_1","fi-bcm-formplugin",new Object[0]),RPA_VERSION);
            }
        }
        return null;
    }

    /**
     * From FIDIMANDFAR_VERSION on nothing is blocked. Below it the form id is checked first and,
     * if it passes and this is a list, the bill form its add button opens is checked too.
     */
    private static String checkFidmAndFar(FormShowParameter fs, String platFormVersion) {
        if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(FIDIMANDFAR_VERSION) >= 0){
            return null;
        }
        //校验tab
        String formId = fs.getFormId();
        String msg = checkFidmAndFar(formId);
        if(StringUtils.isEmpty(msg)){
            //校验加号新增
            if (fs instanceof ListShowParameter) {
                String billFormId = ((ListShowParameter)fs).getBillFormId();
                return checkFidmAndFar(billFormId);
            }
            return null;
        }else{
            return msg;
        }
    }

    /**
     * An id starting with fidm or far is blocked unless listed in lowVersionshowPage: fidm_model
     * passes, far_myanalysislist gets the message naming FIDIMANDFAR_VERSION. Empty or other ids
     * pass.
     */
    private static String checkFidmAndFar(String page) {
        if(StringUtils.isEmpty(page)){
            return null;
        }
        if(page.startsWith("fidm") || page.startsWith("far")){
            if(lowVersionshowPage.contains(page)){
                return null;
            }else{
                return String.format(ResManager.loadKDString("请升级平台版本到%s及以上后，获取许可重试","BcmLicenceControl_1","fi-bcm-formplugin",new Object[0]),FIDIMANDFAR_VERSION);
            }
        }
        return null;
    }

    public static boolean needSendShowLockCell() {
        return (boolean) ThreadCache.get("needSendShowLockCell", () -> {
            String version = getPlatFormVersion();
            if(StringUtils.isNotEmpty(version) && version.compareToIgnoreCase(SHOW_LOCK_VERSION) >= 0){
                return false;
            }
            return true;
        });
    }


}
