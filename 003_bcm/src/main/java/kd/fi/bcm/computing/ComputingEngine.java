/*
 * Evaluates a JavaScript rule script with Rhino against one cube and returns the script's last
 * value as a Java object. execute builds a fresh top-level scope on each call. It installs the
 * script object classes, the run, getXDMSet and agg functions, the connection, the outline and the
 * caller's params, then evaluates the script. A custom wrap factory lets ScriptObject instances
 * answer unknown properties and indexes, and lets their methods receive script callbacks as
 * ScriptFunction. run and agg both read the cube through SQLBuilder and
 * OlapServiceHelper.queryData, then build a CellSet on the money measure and write it back with
 * OlapServiceHelper.saveData.
 */
package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.journal.KJournal;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Runs a rule script on a cube: the script is JavaScript, the params are its global variables.
 * The script objects ({@link KSObject}) are known to the script by their names, e.g.
 * {@code new Journal(ctx)}; a {@link ScriptObject} answers the properties and elements it has no
 * member for (a row's columns, a result set's length), and a script function handed to one of
 * their methods is called as a {@link ScriptFunction}. {@code run(scope, "v('Dim@member,...')=<expression>")}
 * assigns the expression to the cells of the scope (see {@link RunFunction}); {@code getXDMSet(...)} answers the rows of an
 * extended data model as an {@link ExtendResultSet} (ScriptBuiltinExtHelper.getXDMSet); {@code agg(scope, "Dim@member", ...)}
 * aggregates members from their children (see {@link AggFunction}).
 */
public class ComputingEngine {

    private static final List<Class<?>> SCRIPT_OBJECTS = Arrays.asList(KJournal.class, ExtendResultSet.class, ExtendRow.class);

    /**
     * The engine only exposes this to the script as the global conn; run and agg read and write
     * through OlapServiceHelper instead.
     */
    private final OlapConnection conn;

    /**
     * Supplies the model number that run and agg use as their cube; it is also handed to getXDMSet
     * and exposed as the global outline.
     */
    private final IOutline outline;

    public ComputingEngine(OlapConnection conn, IOutline outline) {
        this.conn = conn;
        this.outline = outline;
    }

    /**
     * Each call enters its own Rhino Context and scope, so globals a script sets do not outlive
     * it, and the exit in finally pairs with the enter even when the script throws. The completion
     * value goes through toJava, so a script ending in undefined returns null.
     */
    public Object execute(String script, Map<String, Object> params) {
        Context cx = Context.enter();
        try {
            // Set before any Java value is wrapped, so every wrap in this run, including conn and
            // the params, goes through ScriptObjectWrapFactory.
            cx.setWrapFactory(new ScriptObjectWrapFactory());
            ScriptableObject scope = cx.initStandardObjects();
            for (Class<?> type : SCRIPT_OBJECTS) {
                String name = type.getAnnotation(KSObject.class).name();
                ScriptableObject.putProperty(scope, name.isEmpty() ? type.getSimpleName() : name, new NativeJavaClass(scope, type));
            }
            // The built-ins are installed before the params, so a param with the same name, such
            // as run, replaces the built-in for this script.
            ScriptableObject.putProperty(scope, "run", new RunFunction(outline.getModelNum()));
            ScriptableObject.putProperty(scope, "getXDMSet", new GetXDMSetFunction(outline));
            ScriptableObject.putProperty(scope, "agg", new AggFunction(outline.getModelNum()));
            ScriptableObject.putProperty(scope, "conn", Context.javaToJS(conn, scope));
            ScriptableObject.putProperty(scope, "outline", Context.javaToJS(outline, scope));
            if (params != null) {
                // A null map adds no globals; each value goes through javaToJS, so a ScriptObject
                // param reaches the script as a ScriptObjectWrapper.
                params.forEach((name, value) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)));
            }
            // The source name and starting line given here only label positions in Rhino's error
            // messages.
            return toJava(cx.evaluateString(scope, script, "script", 1, null));
        } catch (WrappedException e) {
            // A script object's own failure reaches the caller as it was thrown, with its message.
            if (e.getWrappedException() instanceof RuntimeException) {
                throw (RuntimeException) e.getWrappedException();
            }
            // Checked exceptions stay wrapped, so the caller receives Rhino's WrappedException for
            // them.
            throw e;
        } finally {
            Context.exit();
        }
    }

    /**
     * Unwraps in two steps: a Rhino wrapper yields its Java object, and a ScriptWrapper yields its
     * inner value. Undefined becomes null, and strings, numbers, booleans and plain script objects
     * pass through unchanged.
     */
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
            // With primitive wrapping off, Java strings, numbers and booleans become script
            // primitives instead of wrapped Java objects, so comparisons and arithmetic in the
            // script work on them directly.
            setJavaPrimitiveWrap(false);
        }

        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
            // Only ScriptObject instances get the special wrapper; every other object is wrapped
            // as Rhino normally does.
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
                // Methods are wrapped in ScriptFunctionArgs so that script functions passed to
                // them arrive as ScriptFunction; fields come back as Rhino gives them. A name with
                // no Java member is asked of the object itself, e.g. row.amount calls
                // __getUndefinedProperty("amount").
                return member instanceof Function ? new ScriptFunctionArgs((Function) member) : member;
            }
            // The answer is wrapped again through the current wrap factory, so a ScriptObject
            // returned here is itself a ScriptObjectWrapper and chained lookups keep working.
            return wrap(((ScriptObject) javaObject).__getUndefinedProperty(name));
        }

        @Override
        public Object get(int index, Scriptable start) {
            // Index reads never reach NativeJavaObject's own lookup; each one is answered by
            // __getUndefinedElement and wrapped the same way.
            return wrap(((ScriptObject) javaObject).__getUndefinedElement(index));
        }

        private Object wrap(Object value) {
            // Relies on a Context being entered on this thread, as it is during execute and inside
            // callbacks.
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
            // The argument array is cloned so that Rhino's own array is left as it came; only the
            // copy has callbacks swapped in.
            Object[] values = args.clone();
            for (int i = 0; i < values.length; i++) {
                // Only unwrapped script functions are converted; a wrapped Java object that is
                // also callable passes through unchanged.
                if (values[i] instanceof Function && !(values[i] instanceof Wrapper)) {
                    Function function = (Function) values[i];
                    ScriptFunction callback = callArgs -> {
                        // The callback may be invoked from Java outside any script call, so it
                        // enters a Context itself; if one is already entered on the thread, the
                        // enter nests and the exit in finally undoes only this level.
                        Context callCx = Context.enter();
                        try {
                            Object[] jsArgs = new Object[callArgs.length];
                            for (int j = 0; j < callArgs.length; j++) {
                                // Java arguments are wrapped with the current wrap factory, so a
                                // ScriptObject argument reaches the script function as a
                                // ScriptObjectWrapper.
                                jsArgs[j] = callCx.getWrapFactory().wrap(callCx, scope, callArgs[j], null);
                            }
                            // The function runs with the method's scope as both scope and this,
                            // and toJava unwraps its result, so undefined comes back to Java as
                            // null.
                            return toJava(function.call(callCx, scope, scope, jsArgs));
                        } finally {
                            Context.exit();
                        }
                    };
                    values[i] = Context.javaToJS(callback, scope);
                }
            }
            // The Java method is then invoked as Rhino would have invoked it, but with the
            // converted arguments.
            return method.call(cx, scope, thisObj, values);
        }
    }

    /**
     * {@code agg([scope, ]"Dim@member", ...)} (AggScriptBuilder; {@code Dim.member} as rules write it): for each member named, in
     * order, each non-leaf member of its subtree, children first, is written on every combination of the other dimensions
     * found in the scope's cells as the sum of its children's values, signed by each child's aggregation operator (+ or -;
     * children with another operator are left out). A member the model lacks is skipped.
     */
    private static final class AggFunction extends BaseFunction {
        private static final long serialVersionUID = 1L;

        /**
         * The only measure that agg reads and writes.
         */
        private static final String MONEY = FacTabFieldDefEnum.FIELD_MONEY.getField();

        private final String cube;

        AggFunction(String cube) {
            this.cube = cube;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object first = args.length == 0 ? null : toJava(args[0]);
            ScopeInfo scopeInfo = first instanceof ScopeInfo ? (ScopeInfo) first : new ScopeInfo();
            // Dimension numbers in the map's iteration order; this order fixes the columns of the
            // query, of the row keys and of the written cells.
            String[] dims = MemberReader.getDimensionShortNumber2NumberMap(cube).values().toArray(new String[0]);
            // When the first argument is a scope, the member specs start at the second argument;
            // without a scope, an empty ScopeInfo puts no filter on the other dimensions.
            for (int a = first instanceof ScopeInfo ? 1 : 0; a < args.length; a++) {
                String spec = String.valueOf(toJava(args[a]));
                // '@' is used when it appears after the first character, otherwise '.', so
                // 'Account@A100' and 'Account.A100' both split into Account and A100.
                int at = spec.indexOf('@') > 0 ? spec.indexOf('@') : spec.indexOf('.');
                String dim = spec.substring(0, at).trim();
                IDNumberTreeNode root = MemberReader.findMemberByNumber(cube, dim, spec.substring(at + 1).trim());
                // Leaves and members the model lacks have nothing to aggregate, so they are
                // skipped without a query.
                if (root != IDNumberTreeNode.NotFoundTreeNode && !root.isLeaf()) {
                    aggregate(scopeInfo, dims, Arrays.asList(dims).indexOf(dim), root);
                }
            }
            return Undefined.instance;
        }

        /**
         * Reads every cell in root's subtree under the scope's other filters and groups the values
         * by their members on the other dimensions. It then sums bottom-up and saves only the
         * parents that got a sum.
         */
        private void aggregate(ScopeInfo scopeInfo, String[] dims, int dimIndex, IDNumberTreeNode root) {
            List<IDNumberTreeNode> nonLeaves = new ArrayList<>();
            Set<String> subtree = new LinkedHashSet<>();
            collect(root, nonLeaves, subtree);
            SQLBuilder sql = new SQLBuilder(cube);
            sql.addSelectField(dims);
            sql.addMeasures(MONEY);
            for (DimensionFilterItem filter : scopeInfo.getFilters()) {
                // The scope's own filter on the aggregated dimension is replaced by the subtree,
                // so every member whose value may be needed is read.
                if (!filter.getName().equals(dims[dimIndex])) {
                    sql.addFilter(filter.getName(), filter.getValues().toArray(new String[0]));
                }
            }
            sql.addFilter(dims[dimIndex], subtree.toArray(new String[0]));
            // other dimensions' members -> member of the aggregated dimension -> value
            Map<List<String>, Map<String, BigDecimal>> values = new HashMap<>();
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            while (rs.next()) {
                List<String> key = new ArrayList<>(dims.length);
                for (String d : dims) {
                    key.add(rs.getString(d));
                }
                // Nulling the aggregated dimension's slot makes rows that differ only in that
                // member share one key; set returns the removed member, e.g. rows E1/B1/P1 and
                // E1/B2/P1 both file under [E1, null, P1], as B1 and B2.
                String member = key.set(dimIndex, null);
                BigDecimal value = rs.getBigDecimal(MONEY);
                // Cells without a value are left out, so they do not count as a child that has a
                // value.
                if (value != null) {
                    values.computeIfAbsent(key, k -> new HashMap<>()).put(member, value);
                }
            }
            CellSet cells = new CellSet(dims, new String[] {MONEY});
            boolean any = false;
            // nonLeaves lists children before parents, so a parent's sum sees the sums just stored
            // for its non-leaf children. With B = B1(+) + B2(+) and A = B(+) + C(-), values B1 10,
            // B2 5 and C 3 give B = 15, then A = 15 - 3 = 12.
            for (IDNumberTreeNode node : nonLeaves) {
                for (Map.Entry<List<String>, Map<String, BigDecimal>> e : values.entrySet()) {
                    BigDecimal sum = null;
                    for (IDNumberTreeNode child : node.getChildren()) {
                        BigDecimal v = e.getValue().get(child.getNumber());
                        String oprt = child.getAggOprt();
                        // Only children with + or - take part; a child with any other operator, or
                        // with no value on this key, adds nothing.
                        if (v != null && (AggOprtEnum.ADD.getName().equals(oprt) || AggOprtEnum.SUBSTRACT.getName().equals(oprt))) {
                            v = AggOprtEnum.SUBSTRACT.getName().equals(oprt) ? v.negate() : v;
                            sum = sum == null ? v : sum.add(v);
                        }
                    }
                    // When no child contributes, nothing is written, so the parent's existing cube
                    // value on that key stays as it is.
                    if (sum != null) {
                        // The sum is stored back in the group so that ancestors later in nonLeaves
                        // use this computed value rather than the one read from the cube.
                        e.getValue().put(node.getNumber(), sum);
                        List<String> cell = new ArrayList<>(e.getKey());
                        cell.set(dimIndex, node.getNumber());
                        cells.set(cell.toArray(new String[0]), MONEY, sum);
                        any = true;
                    }
                }
            }
            // Nothing is saved when no parent got a sum.
            if (any) {
                SaveCommandInfo info = new SaveCommandInfo();
                info.setDimensions(dims);
                info.setMeasures(MONEY);
                OlapServiceHelper.saveData(info, cells, cube, false, false);
            }
        }

        /** The subtree's members, and its non-leaf members children first. */
        private static void collect(IDNumberTreeNode node, List<IDNumberTreeNode> nonLeaves, Set<String> subtree) {
            // Every member, leaf or not, goes into the filter set. A parent is added to nonLeaves
            // only after its children's recursion, which gives the children-first order that
            // aggregate relies on.
            subtree.add(node.getNumber());
            if (!node.isLeaf()) {
                node.getChildren().forEach(child -> collect(child, nonLeaves, subtree));
                nonLeaves.add(node);
            }
        }
    }

    /** {@code getXDMSet('<data model>'[, '<Dim@member,...>'])} or {@code getXDMSet(<XDM scope>[, '<sort field>'[, 'A'|'D']])}. */
    private static final class GetXDMSetFunction extends BaseFunction {
        private static final long serialVersionUID = 1L;

        private final IOutline outline;

        GetXDMSetFunction(IOutline outline) {
            this.outline = outline;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Every argument is converted to Java first, so undefined arrives as null and scope
            // objects arrive unwrapped.
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = toJava(args[i]);
            }
            // The helper gets the argument count separately. Its result is wrapped through the
            // engine's wrap factory, so a ScriptObject result is read in the script through
            // ScriptObjectWrapper.
            return cx.getWrapFactory().wrap(cx, scope, ScriptBuiltinExtHelper.getXDMSet(values, values.length, outline), null);
        }
    }

    /**
     * {@code run(scope, "v('Dim@member,...')=<expression>")}: the cells of the scope are the cube's cells that match
     * the scope's members on every dimension the left v() does not name; each, with the left side's members put in,
     * is a cell to write. The expression is evaluated for each such cell, a {@code v('Dim@member,...')} in it reading
     * the cube value of that cell with the members it names (null where there is none); {@code null} clears the cell.
     * Dimensions are named by number or short number.
     */
    private static final class RunFunction extends BaseFunction {
        private static final long serialVersionUID = 1L;

        /**
         * Group 1 is the member list of the left v() and group 2 is the expression. The (?!=)
         * look-ahead keeps a comparison such as v('A@x')==1 from reading as an assignment, and
         * DOTALL lets the expression span several lines.
         */
        private static final Pattern ASSIGNMENT = Pattern.compile("^\\s*v\\('([^']*)'\\)\\s*=(?!=)(.*)$", Pattern.DOTALL);

        private static final String MONEY = FacTabFieldDefEnum.FIELD_MONEY.getField();

        private final String cube;

        RunFunction(String cube) {
            this.cube = cube;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // The first argument must be a ScopeInfo; the second is the statement, turned into
            // text with String.valueOf.
            ScopeInfo scopeInfo = (ScopeInfo) toJava(args[0]);
            String statement = String.valueOf(toJava(args[1]));
            Matcher assignment = ASSIGNMENT.matcher(statement);
            if (!assignment.matches()) {
                // e.g. AbstractCslExecuteService.buildEquation with no right side leaves "v('...')": nothing to write
                return Undefined.instance;
            }
            Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(cube);
            String[] dims = short2Number.values().toArray(new String[0]);
            // Left-side members keyed by dimension number, e.g. 'Account@A1,Entity@E1' gives
            // Account->A1 and Entity->E1, with short numbers replaced by numbers.
            Map<String, String> left = members(assignment.group(1), short2Number);

            SQLBuilder sql = new SQLBuilder(cube);
            sql.addSelectField(dims);
            sql.addMeasures(MONEY);
            for (DimensionFilterItem filter : scopeInfo.getFilters()) {
                // Dimensions named on the left side are not filtered, so source cells on any of
                // their members count; below, their members are replaced by the left side's.
                if (!left.containsKey(filter.getName())) {
                    sql.addFilter(filter.getName(), filter.getValues().toArray(new String[0]));
                }
            }
            // A set, because several source cells can map to one target: with scope Account in
            // {A1, A2} and left side v('Account@X'), rows E1/A1 and E1/A2 both give E1/X, which is
            // written once, in first-seen order.
            Set<List<String>> targets = new LinkedHashSet<>();
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            while (rs.next()) {
                List<String> cell = new ArrayList<>(dims.length);
                for (String dim : dims) {
                    cell.add(left.getOrDefault(dim, rs.getString(dim)));
                }
                targets.add(cell);
            }
            // When no cell matches, nothing is evaluated or saved.
            if (targets.isEmpty()) {
                return Undefined.instance;
            }

            // A cache of cells read by v() across all targets of this call, so each distinct cell
            // is queried once. Reads see the cube as it was before this run's writes, because
            // everything is saved in one go after the loop.
            Map<List<String>, Object> read = new HashMap<>();
            CellSet cells = new CellSet(dims, new String[] {MONEY});
            for (List<String> target : targets) {
                // A fresh scope per target holds that target's v(). With the script scope as
                // prototype and no parent, it acts as a top-level scope whose lookups fall through
                // to the script's globals.
                Scriptable cellScope = cx.newObject(scope);
                cellScope.setPrototype(scope);
                cellScope.setParentScope(null);
                ScriptableObject.putProperty(cellScope, "v", new BaseFunction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object call(Context vcx, Scriptable vscope, Scriptable vthis, Object[] vargs) {
                        Map<String, String> at = members(String.valueOf(toJava(vargs[0])), short2Number);
                        List<String> cell = new ArrayList<>(dims.length);
                        for (int i = 0; i < dims.length; i++) {
                            // Dimensions the read does not name keep the target's member, so
                            // v('Account@A2') while writing E1/X reads E1/A2.
                            cell.add(at.getOrDefault(dims[i], target.get(i)));
                        }
                        Object value = read.computeIfAbsent(cell, k -> value(dims, k));
                        // Any numeric cube value reaches the expression as a double. Anything
                        // else, including a missing cell, is null, which JavaScript arithmetic
                        // treats as 0.
                        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null;
                    }
                });
                // The expression is evaluated in the per-target scope, so it sees that target's
                // v() and the script's globals.
                Object value = toJava(cx.evaluateString(cellScope, assignment.group(2), "run", 1, null));
                if ((value instanceof Double || value instanceof Float) && !Double.isFinite(((Number) value).doubleValue())) {
                    // NaN or Infinity has no cube value: the cell is cleared
                    value = null;
                }
                // Numbers go through their string form, so the double 0.1 is stored as BigDecimal
                // 0.1 rather than its binary expansion. Null clears the cell, and any other value
                // is handed to the CellSet as it is.
                cells.set(target.toArray(new String[0]), MONEY, value instanceof Number ? new BigDecimal(value.toString()) : value);
            }
            SaveCommandInfo info = new SaveCommandInfo();
            info.setDimensions(dims);
            info.setMeasures(MONEY);
            // All targets are saved in one call, after every expression has been evaluated.
            OlapServiceHelper.saveData(info, cells, cube, false, false);
            return Undefined.instance;
        }

        /** The cube value of one cell, or null. */
        private Object value(String[] dims, List<String> cell) {
            SQLBuilder sql = new SQLBuilder(cube);
            sql.addSelectField(dims);
            sql.addMeasures(MONEY);
            for (int i = 0; i < dims.length; i++) {
                sql.addFilter(dims[i], cell.get(i));
            }
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            return rs.next() ? rs.getOriginalValue(MONEY) : null;
        }

        /** "Dim@member,Dim2@member2" as dimension number to member. */
        private static Map<String, String> members(String spec, Map<String, String> short2Number) {
            Map<String, String> members = new HashMap<>();
            for (String pair : spec.split(",")) {
                int at = pair.indexOf('@');
                if (at > 0) {
                    String dim = pair.substring(0, at).trim();
                    members.put(short2Number.getOrDefault(dim, dim), pair.substring(at + 1).trim());
                }
            }
            return members;
        }
    }
}
