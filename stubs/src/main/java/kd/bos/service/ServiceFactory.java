// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.service;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.inte.api.IInteService;
import kd.bos.log.api.ILogService;

/** Registry of services; an unregistered interface gets a do-nothing implementation. */
public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final String[] API_PACKAGES = {"kd.bos.coderule.api.", "kd.bos.service."};

    static {
        register(ILogService.class, new ILogService.Local());
        register(IInteService.class, new IInteService.Local());
        register(ICodeRuleService.class, new ICodeRuleService.Local());
    }

    public static <T> void register(Class<T> type, T impl) {
        SERVICES.put(type.getName(), impl);
        SERVICES.put(type.getSimpleName(), impl);
    }

    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type.getName());
        if (s == null) {
            s = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
                if (m.isDefault()) return null;
                if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
                return empty(m.getReturnType());
            });
            SERVICES.putIfAbsent(type.getName(), s);
            s = SERVICES.get(type.getName());
        }
        return type.cast(s);
    }

    public static Object getService(String name) {
        Object s = SERVICES.get(name);
        if (s != null) return s;
        for (String p : API_PACKAGES) {
            try {
                return getService(Class.forName(p + name));
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    static Object empty(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == char.class) return '\0';
        if (t.isPrimitive()) return t == void.class ? null : t == long.class ? (Object) 0L : t == double.class ? (Object) 0d : t == float.class ? (Object) 0f : t == short.class ? (Object) (short) 0 : t == byte.class ? (Object) (byte) 0 : (Object) 0;
        if (t == List.class) return new ArrayList<>();
        if (t == Map.class) return new HashMap<>();
        if (t == Set.class) return new HashSet<>();
        return null;
    }
}
