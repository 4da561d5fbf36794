/*
 * For one model, this scheduled task reruns the organisation-number update on adjustment data for
 * each combination of the given years, scenarios and periods. It reports percentage progress after
 * each combination, then clears the entity caches of the adjustment header and entry. Exceptions
 * are caught and logged, not rethrown. A success flag and error text are always sent back as
 * custom data.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 *业务描述：
 * 组织升级后，更新调整单中的组织字段
 */
public class AdjustOlapOrgUpGradleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AdjustOlapOrgUpGradleTask.class);

    private static final String LOADING_MESSAGE = "dealing...";

    @Override
    public MessageHandler getMessageHandle(){
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, LOADING_MESSAGE,null);
        if (isStop()) {
            stop();
        }
        String message = null;
        Boolean success = Boolean.TRUE;
        try {
            if (isStop()) {
                stop();
            }
            // The parameter map must contain a Long "modelId" and collections of Long ids under
            // "yearIds", "periodIds" and "scenarioIds"; other types fail the cast and are reported
            // as a failure.
            Long modelId = (Long)params.get("modelId");
            Collection<Long> yearIds =(Collection<Long>)params.get("yearIds");
            Collection<Long> periodIds = (Collection<Long>)params.get("periodIds");
            Collection<Long> scenarioIds = (Collection<Long>)params.get("scenarioIds");
            // If any of the three collections is null or empty, no update runs and no caches are
            // cleared, yet success is still reported.
            if(!CollectionUtils.isEmpty(yearIds) && !CollectionUtils.isEmpty(periodIds) && !CollectionUtils.isEmpty(scenarioIds)) {
                // With 2 years, 3 scenarios and 4 periods the total is 24. After the 6th call the
                // progress is 6 * 100 / 24 = 25, using integer division.
                int totalSize = yearIds.size() * periodIds.size() * scenarioIds.size();
                int ac = 0;
                for(Long yearId : yearIds) {
                    for(Long scenarioId : scenarioIds) {
                        for(Long periodId : periodIds) {
                            ac++;
                            //更新调整单组织架构
                            AdjustCheckServiceHelper.updateOlapOrgNumUpStatus(modelId, scenarioId, yearId, periodId);
                            feedbackProgress(ac * 100 / totalSize, LOADING_MESSAGE,null);
                        }
                    }
                }
                //手动清除缓存
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
                SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
            }
        }catch (Exception e){
            // On failure the exception text becomes the message and success becomes false. Updates
            // made before the failure are not rolled back here.
            message = ThrowableHelper.toString(e);
            success = Boolean.FALSE;
            logger.error(e);
        }
        // The result is sent on both paths; on success the message stays null.
        Map<String,Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("message", message);
        feedbackCustomdata(result);
    }

}
