/*
 * Static entry points that wrap their ids in an AdjustICContext for one merge organization and
 * period, then hand it to AdjustRecordService to generate or delete intercompany adjustments,
 * returning the service's result map. Generation for a given template passes process ids. The
 * smart-merge variant looks up the org's version templates and turns an error result into an
 * exception. The write-back deletion uses the constructor without process ids.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.common.util.BcmTransferException;

/**
 * @Description 调整记录生成
 */
public class AdjustRecordHelper {


    /**
     * 生成调整
     */
    public static Map<String, String> generateAdjustInfo(Long modelId, Long templateId, Long scenarioId, Long yearId,
                                                         Long periodId, Long currencyId, Long mergeOrgId, List<Long> processIds) {

        // The single template id becomes a one-element list, the form the context's template query
        // takes.
        AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId,
                Lists.newArrayList(templateId), processIds);

        return new AdjustRecordService(ac).generateAdjustInfo();
    }

    /**
     * 按组织版本模板生成调整，无模板时返回 null
     */
    public static Map<String, String> generateAdj4SmartMerge(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                             Long currencyId, Long mergeOrgId, Long processId) {

        DynamicObjectCollection tmpls = IntrTemplateHelper.queryVersionTmplByOrgIds(modelId, scenarioId, yearId, periodId, Sets.newHashSet(mergeOrgId));
        // A null or empty lookup returns null without creating a context or calling the service.
        if (tmpls != null && tmpls.size() > 0) {
            AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId,
                    tmpls.stream().map(e -> e.getLong("id")).collect(Collectors.toList()), Lists.newArrayList(processId));

            Map<String, String> result = new AdjustRecordService(ac).generateAdjustInfo();
            //如果是错误信息需要抛出
            if(result!=null && "-1".equals(result.get("code"))){
                throw new BcmTransferException(result.get("message"));
            }

            return result;
        }
        return null;
    }


    /**
     * 反写时删除调整
     */
    public static Map<String, String> deleteAdjustForBack(Long modelId, Long templateId, Long scenarioId, Long yearId,
                                                          Long periodId, Long currencyId, Long mergeOrgId) {

        // Built without process ids, so getProcessIds() is null for this deletion.
        AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId,
                Lists.newArrayList(templateId));

        return new AdjustRecordService(ac).deleteAdjustForBack();
    }


}
