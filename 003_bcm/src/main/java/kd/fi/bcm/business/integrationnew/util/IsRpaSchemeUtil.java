/*
 * Helpers for the RPA scheme of single-entity integration: stripping a repeated delimiter from
 * both ends of a string, turning a scheme's member-mapping rows into batch export parameters, and
 * splitting a comma list into lines. The export builder keeps no state of its own and fills two
 * caller-owned maps in place, so the caller creates them and may pass maps that already hold
 * entries.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单体集成RPA方案公共类
 */
public class IsRpaSchemeUtil {

    /**
     * Each pass strips one leading and one trailing occurrence and repeats while either end
     * matched; for a one-character element, ",,a,b," with "," becomes ",a,b", then "a,b", then
     * stops because neither end matches.
     */
    public static String trimFirstAndLastChar(String str, String element) {
        if (StringUtils.isNotEmpty(str)) {
            boolean beginIndexFlag;
            boolean endIndexFlag;
            do {
                int beginIndex = str.indexOf(element) == 0 ? 1 : 0;
                int endIndex = str.lastIndexOf(element) + 1 == str.length() ? str.lastIndexOf(element) : str.length();
                // Once a pass empties the string, lastIndexOf gives -1, so endIndexFlag is true
                // and the loop runs again; this check ends it, so "," with "," becomes "".
                if (StringUtils.isEmpty(str)) {
                    return str;
                }
                beginIndexFlag = str.indexOf(element) == 0;
                str = beginIndex < endIndex ? str.substring(beginIndex, endIndex) : "";
                endIndexFlag = str.lastIndexOf(element) + 1 == str.length();
            } while (beginIndexFlag || endIndexFlag);
        }
        return str;
    }

    /**
     * Each mapping row of the scheme becomes a four-field export map keyed by target member number
     * and report data type joined with '@', and later rows with the same key overwrite earlier
     * ones. Target member ids are grouped per report data type. A row with no report data type
     * throws, leaving the rows already processed in both maps.
     */
    public static void buildJqExportParamMap(long schemeId, Map<String, Map<String, String>> jqOrgMappingSingleMap, Map<String, Set<String>> reportData2OrgMap) {
        DynamicObjectCollection singleMap = QueryServiceHelper.query("bcm_issinglemap", "targmembid,targmembnumber,srcmembnumber,srcmembname,srcreporttype,reportdatatype",
                new QFilter[]{new QFilter("schemeid", "=", schemeId)});
        //组装RPA批量导出参数Map，
        if (CollectionUtils.isNotEmpty(singleMap)) {
            for (DynamicObject dy : singleMap) {
                if (dy != null) {
                    //targmembnumber
                    String targetOrgNumber = dy.getString("targmembnumber");
                    //自定义的"外系统报表数据类型"
                    String reportDataType = dy.getString("reportdatatype");
                    if (StringUtils.isEmpty(reportDataType)) {
                        throw new KDBizException(ResManager.loadKDString("集成方案成员映射未配置报表数据。", "IsRpaSchemeUtil_0", "fi-bcm-business", new Object[0]));
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put(ExportFileRuleEnum.ENTERPRISECODE.getCode(), dy.getString("srcmembnumber"));
                    map.put(ExportFileRuleEnum.COMPANY_NAME.getCode(), dy.getString("srcmembname"));
                    map.put(ExportFileRuleEnum.REPORTTYPECODE.getCode(), String.valueOf(dy.getInt("srcreporttype")));
                    //自定义的"外系统报表数据类型"
                    map.put(ExportFileRuleEnum.REPORTDATATYPE.getCode(), reportDataType);
                    //targmembnumber@reportdatatype 组装唯一标识
                    jqOrgMappingSingleMap.put(targetOrgNumber + "@" + reportDataType, map);

                    reportData2OrgMap.computeIfAbsent(reportDataType, s -> new HashSet<>());
                    Set<String> ids = reportData2OrgMap.get(reportDataType);
                    ids.add(dy.getString("targmembid"));
                }

            }
        }
    }


    /**
     * Each comma-separated name gets its own line, with a line break after the last one too, so
     * a,b gives a and b on two lines.
     */
    public static String getMessageDetail(String noEffOrgs){
        StringBuilder sb = new StringBuilder();
        for (String str : noEffOrgs.split(",")) {
            sb.append(str).append("\n");
        }
        return sb.toString();
    }
}
