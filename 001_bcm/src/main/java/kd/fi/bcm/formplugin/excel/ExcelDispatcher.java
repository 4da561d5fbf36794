/*
 * Picks by reflection a public method that ExcelSerivce itself declares with the requested name,
 * taking no parameter when param is absent and one otherwise. It calls that method on a new
 * ExcelSerivce each time, converting param for long and String parameters, and rethrows the
 * method's own exception.
 */
package kd.fi.bcm.formplugin.excel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Runs the request of the spreadsheet add-in: the {@link ExcelSerivce} method named by "method", given "param".
 */
public class ExcelDispatcher {
    private static final ExcelDispatcher INSTANCE = new ExcelDispatcher();

    public static ExcelDispatcher getInstance() {
        return INSTANCE;
    }

    public Object invoke(Map<String, Object> params) throws Exception {
        String name = (String) params.get("method");
        Object param = params.get("param");
        Method target = null;
        // getMethods returns methods in no fixed order, so with two one-argument overloads of one
        // name either may be chosen.
        for (Method m : ExcelSerivce.class.getMethods()) {
            // The declaring-class test keeps inherited methods, including those of Object, out of
            // reach by name.
            if (m.getName().equals(name) && m.getDeclaringClass() == ExcelSerivce.class
                    && m.getParameterCount() == (param == null ? 0 : 1)) {
                target = m;
                break;
            }
        }
        if (target == null) {
            throw new KDBizException("No such method: " + name);
        }
        try {
            if (param == null) {
                return target.invoke(new ExcelSerivce());
            }
            Class<?> type = target.getParameterTypes()[0];
            Object arg = param;
            // Only long and String parameters are converted. Any other type receives param
            // unchanged, and invoke throws IllegalArgumentException if it does not fit.
            if (type == long.class || type == Long.class) {
                arg = LongUtil.toLong(param);
            } else if (type == String.class) {
                arg = String.valueOf(param);
            }
            return target.invoke(new ExcelSerivce(), arg);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // Checked and runtime exceptions pass through as themselves; an Error is wrapped in a
            // RuntimeException.
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }
}
