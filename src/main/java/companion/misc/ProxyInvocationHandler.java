/*
 * Routes every call made on a dynamic proxy to a MethodInvoker, keeping the target and the service
 * interface alongside it.
 */
package companion.misc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 代理方法调用
 */
public final class ProxyInvocationHandler implements InvocationHandler {
    protected ProxyTarget target;
    protected Class<?> serviceType;
    protected MethodInvoker invoker;

    /**
     * 构造一个代理调用
     *
     * @param target 服务目标
     * @param serviceType 服务接口
     * @param invoker 方法代理
     */
    public ProxyInvocationHandler(ProxyTarget target, Class<?> serviceType, MethodInvoker invoker) {
        this.target = target;
        this.serviceType = serviceType;
        this.invoker = invoker;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        // Only the method and its arguments reach the invoker, and its result is returned as is.
        return invoker.invoke(method, args);
    }
}
