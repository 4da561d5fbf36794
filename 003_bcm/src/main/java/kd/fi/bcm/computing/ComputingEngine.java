package kd.fi.bcm.computing;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Runs a rule script on a cube: the script is JavaScript, the params are its global variables.
 */
public class ComputingEngine {

    private final OlapConnection conn;

    private final IOutline outline;

    public ComputingEngine(OlapConnection conn, IOutline outline) {
        this.conn = conn;
        this.outline = outline;
    }

    public Object execute(String script, Map<String, Object> params) {
        Context cx = Context.enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "conn", Context.javaToJS(conn, scope));
            ScriptableObject.putProperty(scope, "outline", Context.javaToJS(outline, scope));
            if (params != null) {
                params.forEach((name, value) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)));
            }
            Object result = cx.evaluateString(scope, script, "script", 1, null);
            if (result instanceof Wrapper) {
                return ((Wrapper) result).unwrap();
            }
            return result instanceof Undefined ? null : result;
        } finally {
            Context.exit();
        }
    }
}
