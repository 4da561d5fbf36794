// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

/** The schedule service's view of a running task: progress and custom data are printed (the launcher shows them). */
public abstract class AbstractTask {
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() { return null; }
    public boolean isStop() { return stopped; }
    public void stop() { stopped = true; }
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        System.out.println("progress: " + progress + (desc == null ? "" : " " + desc) + (data == null ? "" : " " + data));
    }
    public void feedbackCustomdata(Map<String, Object> data) {
        System.out.println("customdata: " + data);
    }
}
