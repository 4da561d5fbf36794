package kd.fi.bcm.computing;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.journal.KJournal;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Runs a rule script on a cube: the script is JavaScript, the params are its global variables.
 * The script objects ({@link KSObject}) are known to the script by their names, e.g.
 * {@code new Journal(ctx)}; a {@link ScriptObject} answers the properties and elements it has no
 * member for (a row's columns, a result set's length), and a script function handed to one of
 * their methods is called as a {@link ScriptFunction}.
 */
public class ComputingEngine {

    private static final List<Class<?>> SCRIPT_OBJECTS = Arrays.asList(KJournal.class, ExtendResultSet.class, ExtendRow.class);

    private final OlapConnection conn;

    private final IOutline outline;

    public ComputingEngine(OlapConnection conn, IOutline outline) {
        this.conn = conn;
        this.outline = outline;
    }

    public Object execute(String script, Map<String, Object> params) {
        Context cx = Context.enter();
        try {
            cx.setWrapFactory(new ScriptObjectWrapFactory());
            ScriptableObject scope = cx.initStandardObjects();
            for (Class<?> type : SCRIPT_OBJECTS) {
                String name = type.getAnnotation(KSObject.class).name();
                ScriptableObject.putProperty(scope, name.isEmpty() ? type.getSimpleName() : name, new NativeJavaClass(scope, type));
            }
            ScriptableObject.putProperty(scope, "conn", Context.javaToJS(conn, scope));
            ScriptableObject.putProperty(scope, "outline", Context.javaToJS(outline, scope));
            if (params != null) {
                params.forEach((name, value) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)));
            }
            return toJava(cx.evaluateString(scope, script, "script", 1, null));
        } catch (WrappedException e) {
            // A script object's own failure reaches the caller as it was thrown, with its message.
            if (e.getWrappedException() instanceof RuntimeException) {
                throw (RuntimeException) e.getWrappedException();
            }
            throw e;
        } finally {
            Context.exit();
        }
    }

    private static Object toJava(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof ScriptWrapper) {
            return ((ScriptWrapper<?>) value).unwrap();
        }
        return value instanceof Undefined ? null : value;
    }

    /** Java strings, numbers and booleans reach the script as its own values; script objects as {@link ScriptObjectWrapper}. */
    private static final class ScriptObjectWrapFactory extends WrapFactory {
        ScriptObjectWrapFactory() {
            setJavaPrimitiveWrap(false);
        }

        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
            if (javaObject instanceof ScriptObject) {
                return new ScriptObjectWrapper(scope, javaObject, staticType);
            }
            return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
        }
    }

    private static final class ScriptObjectWrapper extends NativeJavaObject {
        private static final long serialVersionUID = 1L;

        ScriptObjectWrapper(Scriptable scope, Object javaObject, Class<?> staticType) {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object get(String name, Scriptable start) {
            if (super.has(name, start)) {
                Object member = super.get(name, start);
                return member instanceof Function ? new ScriptFunctionArgs((Function) member) : member;
            }
            return wrap(((ScriptObject) javaObject).__getUndefinedProperty(name));
        }

        @Override
        public Object get(int index, Scriptable start) {
            return wrap(((ScriptObject) javaObject).__getUndefinedElement(index));
        }

        private Object wrap(Object value) {
            Context cx = Context.getCurrentContext();
            return cx.getWrapFactory().wrap(cx, getParentScope(), value, null);
        }
    }

    /** A method of a script object: the script functions among its arguments are handed on as {@link ScriptFunction}. */
    private static final class ScriptFunctionArgs extends BaseFunction {
        private static final long serialVersionUID = 1L;

        private final Function method;

        ScriptFunctionArgs(Function method) {
            this.method = method;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] values = args.clone();
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Function && !(values[i] instanceof Wrapper)) {
                    Function function = (Function) values[i];
                    ScriptFunction callback = callArgs -> {
                        Context callCx = Context.enter();
                        try {
                            Object[] jsArgs = new Object[callArgs.length];
                            for (int j = 0; j < callArgs.length; j++) {
                                jsArgs[j] = callCx.getWrapFactory().wrap(callCx, scope, callArgs[j], null);
                            }
                            return toJava(function.call(callCx, scope, scope, jsArgs));
                        } finally {
                            Context.exit();
                        }
                    };
                    values[i] = Context.javaToJS(callback, scope);
                }
            }
            return method.call(cx, scope, thisObj, values);
        }
    }
}
