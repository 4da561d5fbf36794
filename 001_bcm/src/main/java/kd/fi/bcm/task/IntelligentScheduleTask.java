/*
 * Entry point for the scheduled job. It reads the plan id, an optional check class name and an
 * optional language from the job parameters, then runs IntelligentSchedulePlan.process as a timer
 * run. The check class is loaded by name through reflection. It must implement CustomizeCheck and
 * expose a public check(Long); a false result or any reflective error stops the dispatch. With no
 * class name configured, the check passes.
 */
package kd.fi.bcm.task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * ClassName: IntelligentScheduleTask
 * 智能调度定时器任务
 *
 */
public class IntelligentScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IntelligentScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null or empty parameter map only logs an error.
        if (MapUtils.isNotEmpty(map)) {
            // The value is later cast to Long, so the job must supply this id as a Long.
            Object planId = map.get("intelligentSchedulePlanId");

            if (Objects.isNull(planId)) {
                logger.error("智能调度任务方案ID为空");
                return;
            }
            /*
             * 检测环境
             * 注：客开需求不同时忽略，直接返回
             */
            boolean customizeCheck = this.customizeCheck(map);
            // A false result ends the run before any plan is loaded or locked.
            if (!customizeCheck) {
                logger.info("CustomizeCheck is false,Dispatch termination.");
                return;
            }

            // Without a "lang" entry, process() keeps the context's current language.
            String langStr = (String) map.get("lang");
            Lang lang = null;
            if (langStr != null) {
                lang = Lang.from(langStr);
            }

            // false marks a timer run, so process() checks the plan's end date and uses the plan's
            // executor.
            new IntelligentSchedulePlan().process((Long) planId, false, lang);
        } else {
            logger.error("智能调度任务未配置参数");
        }
    }

    /**
     *
     * 检测环境,判断当前环境是否符合客户需求
     *
     * @param map 传参
     * @return boolean true:符合,需要启动进行调度 false:不符合,不需要启动调度
     */
    private boolean customizeCheck(Map<String, Object> map) {
        Object intelligentSchedulePlanId = map.get("intelligentSchedulePlanId");
        String className = (String) map.get("customizeCheck");
        // 无需检测情况,直接返回true
        if (StringUtils.isEmpty(className)) {
            logger.info("intelligentSchedulePlanId:" + intelligentSchedulePlanId + ";className is null or empty");
            return true;
        }
        // 存在检测类名并可获取到检测类时
        return customizeCheckByClass(className, intelligentSchedulePlanId);
    }

    /**
     * customizeCheckByClass:全限定类名转class对象后调用接口实现类检测
     *
     * @param className 检测类名
     * @param intelligentSchedulePlanId 智能调度id
     * @return boolean true:符合,需要启动进行调度 false:不符合,不需要启动调度
     */
    private boolean customizeCheckByClass(String className, Object intelligentSchedulePlanId) {
        try {
            // The class name comes from the job parameters and must be fully qualified.
            Class<?> customizeClass = Class.forName(className);
            if (!CustomizeCheck.class.isAssignableFrom(customizeClass)) {
                logger.error("intelligentSchedulePlanId:" + intelligentSchedulePlanId
                        + ";isAssignableFrom CustomizeCheck is false，Dispatch termination.");
                return false;
            }
            // The method must be public and declared with exactly a Long parameter.
            Method method = customizeClass.getMethod("check", Long.class);
            // A new instance needs an accessible no-argument constructor. A plan id that is not a
            // Long makes invoke throw IllegalArgumentException, which is caught below.
            return (boolean) method.invoke(customizeClass.newInstance(), intelligentSchedulePlanId);
        } catch (ClassNotFoundException e) {
            logger.error("intelligentSchedulePlanId:" + intelligentSchedulePlanId + ";ClassNotFoundException className is:"
                    + className + ";Dispatch termination.");
        } catch (NoSuchMethodException | SecurityException e) {
            logger.error("intelligentSchedulePlanId:" + intelligentSchedulePlanId + ";SecurityException is:" + e.getMessage()
                    + ";Dispatch termination.");
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
            logger.error("intelligentSchedulePlanId:" + intelligentSchedulePlanId + ";method.invoke error is:" + e.getMessage()
                    + ";Dispatch termination.");
        }
        // Every caught reflective failure ends here, so an unusable check class blocks dispatch
        // rather than allowing it.
        return false;
    }
}
