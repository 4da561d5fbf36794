// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForThreadPool() { return RequestContext.copy(RequestContext.get()); }
}
