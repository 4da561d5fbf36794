/*
 * Clears template caches for the template ids listed in a message: each template model, its entry
 * in the shared 'queryTemplateList' map, and finally every cached 'Template2AcctModel' entry.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class TemplateCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        List<String> templateIds = (List<String>)message.getSendMessageValue("templateIds", null);
        // Without 'templateIds' nothing is cleared, not even the Template2AcctModel cache.
        if (templateIds != null) {
            Map<Long, TemplateModel> queryTemplateCache =
                    (Map<Long, TemplateModel>) GlobalCacheServiceHelper.getCommonCache().getIfPresent("queryTemplateList");
            for (String id : templateIds) {
                GlobalCacheServiceHelper.invalidateTemplateModel(id);
                if (queryTemplateCache != null) {
                    // The shared map is keyed by Long, so a non-numeric id throws
                    // NumberFormatException after that id's model was already invalidated, and the
                    // remaining ids are skipped.
                    queryTemplateCache.remove(Long.valueOf(id));
                }
            }
            // 清除模板从表的缓存
            GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel");
        }
    }
}
