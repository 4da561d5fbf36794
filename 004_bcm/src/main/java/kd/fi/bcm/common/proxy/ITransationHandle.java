package kd.fi.bcm.common.proxy;

import java.lang.reflect.Method;

/**
 * Callback pair that Interceptor runs around each proxied method call.
 */
public interface ITransationHandle {
    /**
     * 方法前拦截
     * @param method 被代理的方法
     * @param args 方法参数
     */
    public void beforeTransation(Method method,Object[] args);

    /**
     * 方法调用结束后拦截
     * @param method 被代理的方法
     * @param args 方法参数
     */
    public void  afterTransation(Method method,Object[] args);
}
