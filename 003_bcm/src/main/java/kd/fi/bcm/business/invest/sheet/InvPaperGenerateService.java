/*
 * Generates elimination papers for a set of consolidation nodes and returns one summary message
 * per node. generatePaper wraps each node in a Callable that builds an InvElimPaperGenerateService
 * from the shared context ids, the template set and the investGenWay flag, hands the tasks to
 * ThreadPoolService, and then keeps the first message of each returned ResultBox. The context is
 * fixed by the constructor, and setInvestGenWay must be called before generatePaper for its value
 * to reach the per-node services.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class InvPaperGenerateService {

    private static Log log = LogFactory.getLog(InvPaperGenerateService.class);

    protected GenerateContext ctx;
    /**
     * Defaults to true; each per-node task reads it when it runs.
     */
    private Boolean isInvestGenWay = true;

    public void setInvestGenWay(Boolean investGenWay) {
        isInvestGenWay = investGenWay;
    }

    public InvPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId) {
        ctx = new GenerateContext(modelId, scenarioId, fyId, periodId);
    }

    public List<String> generatePaper(Set<Long> orgNodes, Set<String> templationSet) {
        // An empty orgNodes set gives no tasks; each task yields exactly one message, either a
        // success summary or a failure text.
        List<Callable<ResultBox>> tasks = orgNodes.stream().map(orgId -> (Callable<ResultBox>) () -> {
            return generatePaperForOrgunit(orgId, templationSet);
        }).collect(Collectors.toList());
        List<ResultBox> resultList = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(tasks.toArray(new Callable[0]));

        // Only the first message of each box is kept; boxes with no messages, a null first entry
        // or blank text are dropped, so the list can be shorter than orgNodes.
        List<String> msg = resultList.stream().map(ResultBox::getMessageList)
                .filter(CollectionUtils::isNotEmpty)
                .map(result -> result.get(0))
                .filter(Objects::nonNull)
                .map(MessageInfo::getMessage)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        return msg;
    }

    private ResultBox generatePaperForOrgunit(Long orgId, Set<String> templationSet) {
        InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(
                ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), orgId);
        invElimPaperGenerateService.setTemplateList(templationSet);
        invElimPaperGenerateService.setInvestGenWay(isInvestGenWay);
        ResultBox resultBox = ResultBox.of();
        // Any exception from paper generation is caught and logged, so the node gets a failure
        // message in its ResultBox instead of the exception leaving the task.
        try {
            Pair<Integer, String> result = invElimPaperGenerateService.generatePaper();
            // A negative count is shown as 0, e.g. p1 = -1 prints 0 papers; a null p2 appends a
            // single space instead of extra text.
            int p1Max = Math.max(result.p1, 0);
            String s = String.format(ResManager.loadKDString("合并节点【%1$s】生成%2$s个抵销底稿。", "InvPaperGenerateService_1", "fi-bcm-business", new Object[0]), invElimPaperGenerateService.ctx.getOrgUnitNumber(), p1Max).concat(result.p2 == null ? " " : result.p2);
            resultBox.add(s);
        } catch (Exception e) {
            log.error(e);
            resultBox.add(String.format(ResManager.loadKDString("合并节点【%1$s】生成底稿失败：%2$s", "InvPaperGenerateService_2", "fi-bcm-business", new Object[0]), invElimPaperGenerateService.ctx.getOrgUnitNumber(), e.getMessage()));
        }
        return resultBox;
    }
}
