/*
 * Runs the check once per entity in list order, building each entity's CheckParam from the shared
 * template parameter plus that entity's pair. It reports progress to the outer callback as a
 * whole-number percentage, and each entity owns ten steps of a shared counter. The first result
 * whose error code is "fail" ends the run and returns its message under errorInfo. Otherwise the
 * map data of every result is merged into one map.
 */
package kd.fi.bcm.business.check.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * 执行校验、获取校验结果
 */
public class ActionCheck {

    private CheckParam checkParam;
    private List<Tuple<Long, String, String>> entities;
    private Consumer<Integer> outerTaskCallback;
    private int totalStep = 0;
    private AtomicInteger stepCount = new AtomicInteger(0);

    public ActionCheck(CheckParam checkParam, List<Tuple<Long, String, String>> entities,
                       Consumer<Integer> outerTaskCallback) {
        this.checkParam = checkParam;
        this.entities = entities;
        // Ten progress steps per entity. An empty list makes this zero, but then the loop never
        // runs, so nothing divides by it.
        this.totalStep = entities.size() * 10;
        this.outerTaskCallback = outerTaskCallback;
    }

    /**
     * 执行校验，获取校验结果
     *
     * @return
     */
    public Map<String, Object> executeCheck() {
        Map<String, Object> result = new HashMap<>(16);
        for (int i = 0; i < entities.size(); i++) {
            Tuple<Long, String, String> entity = entities.get(i);
            CheckParam param = new CheckParam(checkParam.getModel(), checkParam.getScene(), checkParam.getYear(), checkParam.getPeriod(),
                    Pair.onePair(entity.p1, entity.p2), checkParam.getCurrency(), checkParam.isIncludeAdj(), checkParam.isGenerateElim(),
                    checkParam.getIcNumbers(), checkParam.getElimType(), checkParam.getCheckTmpl(),checkParam.getCreateTypeEnum());
            // Effectively final copy of the index for the callback lambda.
            int currentIndex = i;
            //公告任务进度
            param.setTaskCallback(isComplete -> {
                int ps = 0;
                if (!isComplete) {
                    // Intermediate step: with 3 entities totalStep is 30, so the fifth reported
                    // step gives 100*5/30 = 16 under integer division.
                    ps = 100 * stepCount.incrementAndGet() / totalStep;
                } else {
                    // Completion snaps the counter to the end of this entity's block, whatever was
                    // reported before. For example, index 1 of 3 sets 20 and reports 66.
                    stepCount.set((currentIndex + 1) * 10);
                    ps = 100 * stepCount.get() / totalStep;
                }
                outerTaskCallback.accept(ps);
            });
            CheckResult checkResult = CheckServiceHelper.check(param);
            // Signals completion after the check returns, so progress reaches the entity boundary
            // even if the check reported fewer steps.
            param.getTaskCallback().accept(true);
            if (checkResult != null) {
                // The returned map can still hold data merged from earlier entities alongside
                // errorInfo.
                if ("fail".equals(checkResult.getErrorCode())) {
                    result.put("errorInfo", checkResult.getMessage());
                    return result;
                }else if(checkResult.getData() instanceof Map){
                    // Keys repeated across entities keep the later entity's value.
                    result.putAll((Map)checkResult.getData());  //保存校验结果
                }
            }

        }
        return result;
    }

}
