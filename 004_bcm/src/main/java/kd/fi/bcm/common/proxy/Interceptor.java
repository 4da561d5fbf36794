/*
 * A cglib interceptor that wraps a real target object with optional before and after hooks.
 * createProxy builds a subclass of the target's class whose calls reach intercept. Each call is
 * then sent on to the stored target, not to the proxy itself.
 */
package kd.fi.bcm.common.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class Interceptor implements MethodInterceptor
{
    //添加AOP功能的标记类
    private ITransationHandle transation;
    /**
     * The instance that receives each call; the proxy's own fields are never used.
     */
    private Object target;    //真实主题

    public Interceptor(Object target, ITransationHandle transation)
    {
        this.target = target;
        this.transation = transation;
    }

    //拦截目标对象方法的调用
    public Object intercept(Object obj, Method method, Object[] args,
                            MethodProxy methodProxy) throws Throwable
    {
        // afterTransation runs only when the target call returns normally.
        try {
            if(transation != null)
                transation.beforeTransation(method, args);
            Object rt = method.invoke(target, args);
            if(transation != null)
                transation.afterTransation(method, args);
            return rt;
        } catch (InvocationTargetException e) {
            // KDBizException thrown by the target is unwrapped so callers see the business error;
            // all other failures stay wrapped.
            if (e.getTargetException() instanceof KDBizException) {
                throw e.getTargetException();
            }
            throw e;
        }
    }

    //调用代理对象的一个方法作为创建该目标对象的代理对象
    public <T> T createProxy()
    {
        // cglib's no-argument create needs an accessible no-argument constructor on the target's
        // class.
        Enhancer enhancer = new Enhancer();
        enhancer.setCallback(this);
        enhancer.setSuperclass(target.getClass());
        return (T) enhancer.create();
    }

    //调用代理对象的一个方法作为创建该目标对象的代理对象
    public <T> T createProxy(Class[] paramClazz, Object[] params)
    {
        Enhancer enhancer = new Enhancer();
        enhancer.setCallback(this);
        enhancer.setSuperclass(target.getClass());
        // The types and values passed here choose and feed the superclass constructor that cglib
        // calls.
        return (T) enhancer.create(paramClazz,params);
    }
}
