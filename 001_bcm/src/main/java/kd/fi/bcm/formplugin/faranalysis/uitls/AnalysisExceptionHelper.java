/*
 * Formats a throwable into one message made of the title, the exception message, the current trace
 * id and the stack frames from classes under kd.fi.bcm, with an optional cap on the number of
 * frames.
 */
package kd.fi.bcm.formplugin.faranalysis.uitls;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;

public class AnalysisExceptionHelper {

    /**
     * 抽取异常信息
     *
     * @param title 信息标题（"错误描述" 等）
     * @param e
     * @param stackLimit 限制获取异常堆栈的条目，如果为-1，表示不限制
     */
    public static String buildExceptionMsg(String title, Throwable e, int stackLimit) {
        List<String> stackMsgs = Arrays.stream(e.getStackTrace())
                .filter(ele -> Objects.nonNull(ele.getClassName()) && ele.getClassName().startsWith("kd.fi.bcm"))
                .map(ele -> String.format("%s:%s %s \n\n", ele.getFileName(), ele.getLineNumber(), ele.toString()))
                .collect(Collectors.toList());
        // Any limit of zero or below, not only -1, keeps every filtered frame. For example, a
        // limit of 3 with 5 frames keeps the first 3.
        if (stackLimit > 0) {
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }
        return String.format("%s\r\n %s[%s] %s",title, e.getMessage(), RequestContext.get().getTraceId(), String.join(",", stackMsgs));
    }
}
