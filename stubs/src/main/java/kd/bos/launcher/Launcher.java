// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Plays the host's part for one job of any kind: service, form (and list, report), task, web API, import, operation, message, skill (README). */
public class Launcher {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: service <ServiceName> <method> [args...] | form <formId> <plug-in class> [steps...] | task <class> [key=value...]"
                    + " | webapi <class> <json> | import <class> <entity> <rows.json> | operation <entity> <opKey> <record.json> [classes...]"
                    + " | message <consumer class> <text> | skill <class> <json>; any mode: data:<file.json> (see README)");
            System.exit(2);
        }
        String out = run(args);
        System.out.print(out);
        // the run's work has ended: idle pool threads (the project's own keep theirs 30 s) do not hold the launcher
        System.exit(out.startsWith("exception: ") || out.contains("\nexception: ") ? 1 : 0);
    }

    /** The data file of the run (null when none): a form run again from the start reloads it. */
    private static java.nio.file.Path store;

    /** Runs one job as main does and answers what it printed; a failure ends it with an "exception: " line. */
    public static String run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        java.nio.file.Path data = null;
        boolean loaded = false;
        try {
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            List<String> rest = new ArrayList<>();
            for (String a : args) {
                if (a.startsWith("data:")) {
                    data = Paths.get(a.substring(5));
                } else {
                    rest.add(a);
                }
            }
            args = rest.toArray(new String[0]);
            store = data;
            kd.bos.cache.ThreadCache.clear();
            if (data != null) {
                DataFile.load(data);
                loaded = true;
            }
            if (args.length >= 3 && "service".equals(args[0])) {
                service(args);
            } else if (args.length >= 3 && "form".equals(args[0])) {
                form(args);
            } else if (args.length >= 2 && "task".equals(args[0])) {
                Modes.task(args);
            } else if (args.length == 3 && "webapi".equals(args[0])) {
                Modes.webapi(args);
            } else if (args.length >= 4 && "import".equals(args[0])) {
                Modes.importRows(args);
            } else if (args.length >= 4 && "operation".equals(args[0])) {
                Modes.operation(args);
            } else if (args.length == 3 && "message".equals(args[0])) {
                Modes.message(args);
            } else if (args.length == 3 && "skill".equals(args[0])) {
                Modes.skill(args);
            } else {
                throw new IllegalArgumentException("unknown mode " + String.join(" ", args));
            }
        } catch (Throwable e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            t.printStackTrace();
            System.out.println("exception: " + t.getClass().getName() + ": " + t.getMessage());
        }
        try {
            kd.bos.threads.impl.ThreadPoolImpl.awaitIdle(30000);
            if (loaded) {
                DataFile.write(data);
            }
        } catch (Throwable e) {
            System.out.println("exception: " + e.getClass().getName() + ": " + e.getMessage());
        } finally {
            System.setOut(stdout);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void service(String[] args) throws Exception {
        Object service = Class.forName("kd.fi.bcm.ServiceFactoryImpl").getMethod("getService", String.class).invoke(null, args[1]);
        if (service == null) {
            throw new IllegalArgumentException("no service " + args[1]);
        }
        int n = args.length - 3;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(args[2]) && m.getParameterCount() == n) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = convert(args[i + 3], m.getParameterTypes()[i], m.getGenericParameterTypes()[i]);
                }
                m.setAccessible(true);
                Object r = m.invoke(service, values);
                System.out.println(r == null || r instanceof String || r instanceof Number || r instanceof Boolean ? r : JSON.toJSONString(r));
                return;
            }
        }
        throw new NoSuchMethodException(args[1] + "." + args[2] + " with " + n + " arguments");
    }

    private static Object convert(String s, Class<?> c, Type t) throws java.io.IOException {
        // a JSON argument may be given as a file path (a text parameter's as a path ending in .json)
        s = (c != String.class || s.endsWith(".json")) && java.nio.file.Files.isRegularFile(Paths.get(s)) ? new String(java.nio.file.Files.readAllBytes(Paths.get(s)), StandardCharsets.UTF_8) : s;
        return c == String.class || c == Object.class && !s.startsWith("{") && !s.startsWith("[") ? s : c == Object.class ? JSON.parse(s) : JSON.parseObject(s, t);
    }

    /** When the plug-in casts a control to a type the view could not know (or to a subclass of the one learnt), learns it and runs again from scratch. */
    private static void form(String[] args) throws Throwable {
        Map<String, Class<?>> types = new HashMap<>();
        RecordingView.fromNew = java.util.Arrays.asList(args).contains("events:new");
        RecordingView.shownFilters = java.util.Arrays.asList(args).contains("filters:shown");
        RecordingView.shownLists = java.util.Arrays.asList(args).contains("lists:shown");
        RecordingView.listFilterListeners = java.util.Arrays.asList(args).contains("filters:listeners");
        RecordingView.shownCloses = java.util.Arrays.asList(args).contains("closes:shown");
        // gridconfig:<formId>.<gridKey>=<fieldKey>[:hide],...: the grid settings the user saved; commfilter:<entity>=<field>,<cp>,<value>: the
        // report's common filter of that entity (several joined with and), as the host's report filter panel fills it
        kd.bos.userconfig.GridConfigDAO.saved().clear();
        RecordingView.commFilters.clear();
        for (String a : args) {
            if (a.startsWith("gridconfig:") && a.indexOf('=') > 0) {
                List<kd.bos.entity.operate.GridConfigurationRow> rows = new ArrayList<>();
                for (String f : a.substring(a.indexOf('=') + 1).split(",")) {
                    kd.bos.entity.operate.GridConfigurationRow row = new kd.bos.entity.operate.GridConfigurationRow();
                    row.setFieldKey(f.endsWith(":hide") ? f.substring(0, f.length() - 5) : f);
                    row.setHide(f.endsWith(":hide"));
                    rows.add(row);
                }
                kd.bos.userconfig.GridConfigDAO.saved().put(a.substring(11, a.indexOf('=')), rows);
            } else if (a.startsWith("commfilter:") && a.indexOf('=') > 0) {
                String[] f = a.substring(a.indexOf('=') + 1).split(",", 3);
                Object value = f[2].matches("-?\\d+") ? (Object) Long.valueOf(f[2]) : f[2].matches("-?\\d*\\.\\d+") ? (Object) new java.math.BigDecimal(f[2]) : f[2];
                kd.bos.orm.query.QFilter q = new kd.bos.orm.query.QFilter(f[0], f[1], value);
                RecordingView.commFilters.merge(a.substring(11, a.indexOf('=')), q, kd.bos.orm.query.QFilter::and);
            }
        }
        RecordingView.asksOnClose = java.util.Arrays.asList(args).contains("events:close");
        // the store and documents as the run found them (without a data file, a copy written aside), for a rerun to start from
        java.nio.file.Path start = store != null ? store : java.nio.file.Files.createTempFile("store", ".json");
        if (store == null) {
            start.toFile().deleteOnExit();
            DataFile.write(start);
        }
        Map<String, byte[]> files = new HashMap<>(kd.bos.fileservice.FileServiceFactory.files());
        while (true) {
            RecordingView view = new RecordingView(types, showParameter(args));
            try {
                form(args, view);
                System.out.print(view.out);
                return;
            } catch (Throwable e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                Matcher m = Pattern.compile("cannot be cast to (?:class )?([\\w$]+\\.[\\w.$]+)").matcher(String.valueOf(t.getMessage()));
                if (t instanceof ClassCastException && view.lastUntyped != null && m.find()) {
                    Class<?> type = Class.forName(m.group(1));
                    Class<?> learnt = types.get(view.lastUntyped);
                    if (Control.class.isAssignableFrom(type) && (learnt == null || learnt != type && learnt.isAssignableFrom(type))) {
                        types.put(view.lastUntyped, type);
                        // the rerun starts from the store as loaded
                        kd.bos.threads.impl.ThreadPoolImpl.awaitIdle(30000);
                        DataFile.load(start);
                        kd.bos.fileservice.FileServiceFactory.files().clear();
                        kd.bos.fileservice.FileServiceFactory.files().putAll(files);
                        continue;
                    }
                }
                System.out.print(view.out);
                throw e;
            }
        }
    }

    /** What the host hands a form it opens: the kind of show parameter its plug-in expects, the form id, and the custom parameters. */
    private static FormShowParameter showParameter(String[] args) throws Exception {
        Class<?> c = Class.forName(args[2]);
        FormShowParameter p = IListPlugin.class.isAssignableFrom(c) ? new ListShowParameter()
                : AbstractReportFormPlugin.class.isAssignableFrom(c) ? new ReportShowParameter() : new BaseShowParameter();
        p.setFormId(args[1]);
        for (int i = 3; i < args.length; i++) {
            String key = args[i].substring(args[i].indexOf(':') + 1);
            String name = key.substring(0, Math.max(0, key.indexOf('=')));
            String value = text(key.substring(key.indexOf('=') + 1));
            if (args[i].startsWith("param:") && !name.isEmpty()) {
                p.setCustomParam(name, value.startsWith("new:") ? construct(value) : json(value));
            } else if (args[i].startsWith("openparam:") && !name.isEmpty()) {
                p.getOpenStyle().getCustParam().put(name, value);
            } else if (args[i].startsWith("app:")) {
                p.setAppId(key);
            } else if (args[i].startsWith("pk:") && p instanceof BillShowParameter) {
                ((BillShowParameter) p).setPkId(json(key));
                p.setStatus(OperationStatus.EDIT);
            } else if (args[i].startsWith("status:")) {
                // the form opened in that status with no record (a dynamic form its opener fills): afterCreateNewData as ever
                p.setStatus(OperationStatus.valueOf(key.trim()));
            }
        }
        return p;
    }

    /** The text, or the content of the file "@<path>" names. */
    static String text(String s) throws java.io.IOException {
        java.nio.file.Path file = s.startsWith("@") ? Paths.get(s.substring(1)) : null;
        return file != null && java.nio.file.Files.isRegularFile(file) ? new String(java.nio.file.Files.readAllBytes(file), StandardCharsets.UTF_8) : s;
    }

    /** A JSON value parsed (whole numbers as Long, as ids are), anything else as the text itself. */
    @SuppressWarnings("unchecked")
    static Object json(String s) {
        Object v;
        try {
            v = JSON.parse(s);
        } catch (RuntimeException e) {
            return s;
        }
        return v == null ? s : longs(v);
    }

    /** Objects and lists (at any depth) as a child form's Java ones are: LinkedHashMaps in the written key order, ArrayLists. */
    private static Object maps(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, maps(x)));
            return m;
        } else if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(maps(x)));
            return l;
        }
        return v;
    }

    /** Whole numbers as Long, also inside lists and objects. */
    private static Object longs(Object v) {
        if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof List) {
            ((List<Object>) v).replaceAll(Launcher::longs);
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    /** "new:<class>(<json>)": an object of the class built from that one value, as an opener hands it in process. */
    private static Object construct(String s) throws Exception {
        Matcher m = Pattern.compile("new:([\\w.$]+)\\((.*)\\)").matcher(s);
        if (!m.matches()) {
            return null;
        }
        Object arg = json(m.group(2));
        for (java.lang.reflect.Constructor<?> c : Class.forName(m.group(1)).getConstructors()) {
            if (c.getParameterCount() == 1 && (c.getParameterTypes()[0].isInstance(arg) || c.getParameterTypes()[0] == long.class && arg instanceof Long)) {
                return c.newInstance(arg);
            }
        }
        throw new NoSuchMethodException(m.group(1) + "(" + (arg == null ? null : arg.getClass().getName()) + ")");
    }

    /** The text typed as the field's value is: number, boolean, or a reference (the referenced record read by its id). */
    static Object typed(IDataModel model, String field, String text) throws java.text.ParseException {
        return typed(model.getValue(field), model.getDataEntityType().getProperty(field), text);
    }

    /** A text typed by a field: its current value's type, else the field's. */
    static Object typed(Object current, IDataEntityProperty p, String text) throws java.text.ParseException {
        String field = p != null ? p.getName() : null;
        Class<?> t = current != null ? current.getClass() : p != null ? p.getPropertyType() : String.class;
        Matcher named = Pattern.compile("([a-z]\\w*):(\\S+)").matcher(text);
        if (named.matches()) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(named.group(2), named.group(1));
            if (stored != null) {
                return stored;
            }
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(field), null);
            for (String id : text.replaceAll("[\\[\\]\\s]", "").split(",")) {
                if (!id.isEmpty()) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, ((MulBasedataProp) p).getBaseEntityId()));
                    row.set("fbasedataid_id", json(id));
                }
            }
            return rows;
        }
        if (kd.bos.dataentity.entity.ILocaleString.class.isAssignableFrom(t)) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(text);
        }
        if (t == Date.class && !text.isEmpty()) {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        }
        if (text.isEmpty() && t != String.class) {
            return null;
        } else if (DynamicObject.class.isAssignableFrom(t)) {
            String entity = current != null ? ((DynamicObject) current).getDynamicObjectType().getName() : ((BasedataProp) p).getBaseEntityId();
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(text, entity);
            if (ref == null) {
                throw new IllegalArgumentException("no " + entity + " with id " + text);
            }
            return ref;
        } else if (t == Boolean.class || t == boolean.class) {
            return Boolean.valueOf(text);
        } else if (t == Long.class || t == long.class) {
            return Long.valueOf(text);
        } else if (t == Integer.class || t == int.class) {
            return Integer.valueOf(text);
        } else if (Number.class.isAssignableFrom(t)) {
            return new BigDecimal(text);
        }
        return text;
    }

    /** Steps that set the form up before it opens. */
    private static final String BEFORE_OPENING = "(param|pk|app|openparam|cache|parentcache|parentform|grandparentform|parentparam|parentapp|parentfield"
            + "|parentplugin|child|rows|init|tab|tabpages|field|control|status|events|filters|lists|closes|gridconfig|commfilter):.*";

    private static void form(String[] args, RecordingView view) throws Throwable {
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(args[2]).getDeclaredConstructor().newInstance();
        for (int i = 3; i < args.length; i++) {
            String key = args[i].substring(args[i].indexOf(':') + 1);
            String name = key.substring(0, Math.max(0, key.indexOf('=')));
            String value = text(key.substring(key.indexOf('=') + 1));
            if (args[i].startsWith("cache:") && !name.isEmpty()) {
                view.seed(name, value);
            } else if (args[i].startsWith("rows:") && !name.isEmpty()) {
                for (int n = Integer.parseInt(value); n > 0; n--) {
                    view.getModel().createNewEntryRow(name);
                }
                view.getModel().setDataChanged(false);
            } else if (args[i].startsWith("parentform:")) {
                view.getParentView().getFormShowParameter().setFormId(key);
            } else if (args[i].startsWith("grandparentform:")) {
                ((RecordingView) view.getParentView()).grandparent(key);
            } else if (args[i].startsWith("parentcache:") && !name.isEmpty()) {
                ((RecordingView) view.getParentView()).seed(name, value);
            } else if (args[i].startsWith("parentparam:") && !name.isEmpty()) {
                view.getParentView().getFormShowParameter().setCustomParam(name, json(value));
            } else if (args[i].startsWith("child:") && !name.isEmpty()) {
                view.childPlugins.put(name, value);
            } else if (args[i].startsWith("parentapp:")) {
                view.getParentView().getFormShowParameter().setAppId(key);
            } else if (args[i].startsWith("parentfield:") && !name.isEmpty() && view.getParentView().getModel().getDataEntityType().getProperty(name) == null) {
                view.getParentView().getModel().getDataEntityType().addProperty(field(name, value));
            } else if (args[i].startsWith("init:") && !name.isEmpty()) {
                view.getModel().getDataEntity().set(name, json(value));
            } else if (args[i].startsWith("field:") && name.indexOf('.') > 0) {
                DynamicObjectType entity = view.getModel().getDataEntityType();
                String entry = name.substring(0, name.indexOf('.'));
                if (!(entity.getProperty(entry) instanceof EntryProp)) {
                    entity.addProperty(new EntryProp(entry, new kd.bos.entity.EntryType(entry)));
                }
                DynamicObjectType item = ((EntryProp) entity.getProperty(entry)).getItemType();
                if (item.getProperty(name.substring(name.indexOf('.') + 1)) == null) {
                    item.addProperty(field(name.substring(name.indexOf('.') + 1), value));
                }
            } else if (args[i].startsWith("field:") && !name.isEmpty() && (view.getModel().getDataEntityType().getProperty(name) == null
                    || view.getModel().getDataEntityType().getProperty(name) instanceof kd.bos.orm.impl.ORMImpl.ValueProperty && !(field(name, value) instanceof BasedataProp))) {
                // a field the data file typed by its values takes the step's simple kind (text, a number, ...), as the form's metadata gives it
                DataFile.declare(view.getModel().getDataEntityType(), name, value);
            } else if (args[i].startsWith("tabpages:") && !name.isEmpty()) {
                view.types().put(name, Tab.class);
                for (String page : value.split(",")) {
                    view.types().putIfAbsent(page, kd.bos.form.container.TabPage.class);
                    view.<Tab>getControl(name).getItems().add(view.getControl(page));
                }
            } else if (args[i].startsWith("tab:") && !name.isEmpty()) {
                view.types().put(name, Tab.class);
                view.<Tab>getControl(name).activeTab(value);
            } else if (args[i].startsWith("control:") && name.indexOf('.') > 0) {
                // a column editor of an entry grid, in the order the steps give them (EntryGrid.getFieldEdits)
                String entry = name.substring(0, name.indexOf('.'));
                view.types().putIfAbsent(entry, EntryGrid.class);
                Control edit = (Control) Class.forName(value.indexOf('.') < 0 ? "kd.bos.form.field." + value : value).getDeclaredConstructor().newInstance();
                edit.setKey(name.substring(name.indexOf('.') + 1));
                edit.setView(view);
                if (edit instanceof kd.bos.form.field.FieldEdit) {
                    ((kd.bos.form.field.FieldEdit) edit).setFieldKey(edit.getKey());
                    ((kd.bos.form.field.FieldEdit) edit).setEntryKey(entry);
                }
                view.<EntryGrid>getControl(entry).getItems().add(edit);
            } else if (args[i].startsWith("control:") && !name.isEmpty()) {
                view.types().put(name, "plugin".equals(value) ? kd.bos.form.events.OnGetControlArgs.class : Class.forName(value.indexOf('.') < 0 ? "kd.bos.form.container." + value : value));
            }
        }
        for (String a : args) {
            if (a.startsWith("parentplugin:")) {
                // the page this form was opened from, live with its own plug-in, opened as a form is
                ((RecordingView) view.getParentView()).open(a.substring(13));
            }
        }
        Object pk = view.loadShownRecord();
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(view.getFormShowParameter());
        plugin.preOpenForm(open);
        if (open.isCancel()) {
            view.print("cancelOpen", open.getCancelMessage());
            return;
        }
        // events:new: from here on a plug-in's own setValue outside beginInit/endInit raises propertyChanged, as the host's model
        // does (else from the first step on, as the runs written before this step expect)
        view.live = RecordingView.fromNew;
        view.dataEvent(plugin, pk);
        if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
            // a report form: its plug-in sets the query's default parameters
            ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).initDefaultQueryParam(((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).getQueryParam());
        }
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        view.live = true;
        for (int i = 3; i < args.length; i++) {
            String a = args[i];
            if ("wait:pool".equals(a)) {
                // the user waits until the work handed to the project's thread pools has ended (at most 30 s), as a run does at its end
                kd.bos.threads.impl.ThreadPoolImpl.awaitIdle(30000);
                continue;
            }
            Matcher stored = Pattern.compile("(un)?store:([^:]+):([^.=]+)(?:\\.(\\w+)=(.*))?").matcher(a);
            if (stored.matches() && (stored.group(1) == null) == (stored.group(4) != null)) {
                // stored data changed meanwhile (not by the page): a stored record's field set, typed as set: types it, or the record removed
                if (stored.group(1) != null) {
                    new kd.bos.orm.impl.ORMImpl().delete(stored.group(2), new Object[] {json(stored.group(3))});
                } else {
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(json(stored.group(3)), stored.group(2));
                    if (record == null) {
                        throw new IllegalArgumentException("no " + stored.group(2) + " with id " + stored.group(3));
                    }
                    String field = stored.group(4);
                    record.set(field, typed(record.get(field), record.getDynamicObjectType().getProperty(field), stored.group(5)));
                    kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {record});
                }
                continue;
            }
            if (!a.matches(BEFORE_OPENING)) {
                // each client event is a request of its own: the host ends the one before by destroying the pages' plug-ins
                // (they keep for their page what they hold), and what the project keeps per request does not outlive it
                view.endRequest();
                kd.bos.cache.ThreadCache.clear();
                kd.bos.context.OperationContext.set(null);
            }
            // rows picked in the list a reference field's F7 showed: the field takes the first as typed (set:), then (below) its listeners
            String picked = a.startsWith("f7pick:") && a.indexOf('=') > 0 ? a.substring(7) : null;
            a = picked == null ? a : "set:" + picked.substring(0, picked.indexOf('=')) + "=" + picked.substring(picked.indexOf('=') + 1).split(",")[0];
            String key = a.substring(a.indexOf(':') + 1);
            if (a.startsWith("click:")) {
                if (view.getControl(key).getClass() == Control.class) {
                    // a control of no known kind that is clicked is a button
                    kd.bos.form.control.Button button = new kd.bos.form.control.Button();
                    button.setKey(key);
                    button.setView(view);
                    view.controls().put(key, button);
                }
                BeforeClickEvent before = new BeforeClickEvent(view.<Control>getControl(key));
                plugin.beforeClick(before);
                if (!before.isCancel()) {
                    plugin.click(new EventObject(view.<Control>getControl(key)));
                }
            } else if (a.startsWith("item:")) {
                BeforeItemClickEvent before = new BeforeItemClickEvent(view.getControl("toolbarap"), key, key);
                plugin.beforeItemClick(before);
                if (!before.isCancel()) {
                    plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), key, key));
                }
            } else if (a.startsWith("set:") && key.matches("\\w+\\.\\w+\\[\\d+\\]=.*")) {
                // a cell of an entry grid typed in: model.setValue(field, value, row), the change carrying the row
                String entry = key.substring(0, key.indexOf('.'));
                String field = key.substring(key.indexOf('.') + 1, key.indexOf('['));
                int row = Integer.parseInt(key.substring(key.indexOf('[') + 1, key.indexOf(']')));
                while (view.getModel().getEntryRowCount(entry) <= row) {
                    view.getModel().createNewEntryRow(entry);
                }
                String text = key.substring(key.indexOf('=') + 1);
                DynamicObject rowObj = view.getModel().getEntryRowEntity(entry, row);
                IDataEntityProperty p = rowObj.getDynamicObjectType().getProperty(field);
                Class<?> t = p != null ? p.getPropertyType() : Object.class;
                Matcher named = Pattern.compile("([a-z]\\w*):(\\S+)").matcher(text);
                // a bare null clears the cell
                Object value = "null".equals(text) ? null : named.matches() ? BusinessDataServiceHelper.loadSingle(named.group(2), named.group(1))
                        : t == java.math.BigDecimal.class ? (Object) new java.math.BigDecimal(text) : t == Integer.class && text.matches("-?\\d+") ? (Object) Integer.valueOf(text)
                        : t == String.class ? text : json(text);
                ChangeData change = new ChangeData(rowObj, row, rowObj.get(field), value);
                PropertyChangedArgs e = new PropertyChangedArgs(view.getModel(), p != null ? p : new DynamicProperty(field, Object.class, null), new ChangeData[] {change});
                plugin.beforePropertyChanged(e);
                view.quiet = true;
                view.getModel().setValue(field, value, row);
                view.quiet = false;
                plugin.propertyChanged(e);
            } else if (a.startsWith("set:") && key.indexOf('=') > 0) {
                String field = key.substring(0, key.indexOf('='));
                Object value = typed(view.getModel(), field, key.substring(key.indexOf('=') + 1));
                IDataEntityProperty p = view.getModel().getDataEntityType().getProperty(field);
                ChangeData change = new ChangeData(view.getModel().getDataEntity(), 0, view.getModel().getValue(field), value);
                PropertyChangedArgs e = new PropertyChangedArgs(view.getModel(), p != null ? p : new DynamicProperty(field, Object.class, null), new ChangeData[] {change});
                plugin.beforePropertyChanged(e);
                view.getModel().getDataEntity().set(field, value);
                view.getModel().setDataChanged(true);
                plugin.propertyChanged(e);
            } else if (a.startsWith("op:")) {
                view.opClasses = key.indexOf('=') > 0 ? key.substring(key.indexOf('=') + 1).split(",") : new String[0];
                view.invokeOperation(key.indexOf('=') > 0 ? key.substring(0, key.indexOf('=')) : key);
            } else if (a.startsWith("confirm:") && key.indexOf('=') > 0) {
                MessageBoxResult answer = MessageBoxResult.valueOf(key.substring(key.indexOf('=') + 1));
                plugin.confirmCallBack(new MessageBoxClosedEvent(view, key.substring(0, key.indexOf('=')), answer.getValue()));
            } else if (a.startsWith("text:") && key.indexOf('=') > 0) {
                view.types().putIfAbsent(key.substring(0, key.indexOf('=')), CodeEdit.class);
                view.<CodeEdit>getControl(key.substring(0, key.indexOf('='))).setText(text(key.substring(key.indexOf('=') + 1)));
            } else if (a.startsWith("hyperlink:") && key.indexOf('=') > 0 && grid(view, key.substring(0, key.indexOf('=')))) {
                // an entry grid's hyperlink cell: hyperlink:<entry>=<field>,<row>, the grid's HyperClickListeners
                String[] fieldAndRow = key.substring(key.indexOf('=') + 1).split(",", 2);
                view.types().putIfAbsent(key.substring(0, key.indexOf('=')), EntryGrid.class);
                view.<EntryGrid>getControl(key.substring(0, key.indexOf('='))).hyperLinkClick(fieldAndRow[0], Integer.parseInt(fieldAndRow[1].trim()));
            } else if (a.startsWith("listlink:") && key.indexOf('=') > 0) {
                // a formula part in a list's cell clicked: listlink:<list>=<key>,<colId>,[<entity>:]<id>, the list's ListHyperLinkClickListeners
                String[] link = key.substring(key.indexOf('=') + 1).split(",", 3);
                select(view, key.substring(0, key.indexOf('=')), link[2]);
                BillList bill = view.getControl(key.substring(0, key.indexOf('=')));
                bill.listHyperLinkClick(link[0], link[1], bill.getSelectedRows().get(0));
            } else if (a.startsWith("hyperlink:") && key.indexOf('=') > 0) {
                String[] fieldAndId = key.substring(key.indexOf('=') + 1).split(",", 2);
                view.types().putIfAbsent(key.substring(0, key.indexOf('=')), BillList.class);
                BillList bill = view.getControl(key.substring(0, key.indexOf('=')));
                // rows ticked before stay ticked (the clicked row joins them); else the clicked row is the one selected and shown
                ListSelectedRowCollection ticked = new ListSelectedRowCollection();
                if (bill.getSelectedRows().size() != 1 || bill.getSelectedRows().get(0) != CLICKED.get(bill)) {
                    // (a row selected only by an earlier hyperlink click is not ticked)
                    ticked.addAll(bill.getSelectedRows());
                }
                select(view, key.substring(0, key.indexOf('=')), fieldAndId[1]);
                ListSelectedRow clicked = bill.getSelectedRows().get(0);
                int index = 0;
                CLICKED.put(bill, clicked);
                if (ticked.isEmpty()) {
                    bill.getCurrentListAllRowCollection().clear();
                    bill.getCurrentListAllRowCollection().add(clicked);
                } else {
                    bill.getSelectedRows().clear();
                    bill.getSelectedRows().addAll(ticked);
                    if (ticked.stream().noneMatch(r -> same(r, clicked))) {
                        bill.getSelectedRows().add(clicked);
                    }
                    while (!same(bill.getCurrentListAllRowCollection().get(index), clicked)) {
                        index++;
                    }
                }
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).billListHyperLinkClick(new HyperLinkClickArgs(bill,
                            new BillListHyperLinkClickEvent(bill, fieldAndId[0], index, clicked)));
                }
                bill.hyperLinkClick(fieldAndId[0], index, clicked);
            } else if (a.startsWith("closed:") && key.indexOf('=') > 0) {
                String value = text(key.substring(key.indexOf('=') + 1));
                Object data = value.startsWith("rows:") ? selectedRows(value.substring(5))
                        : value.startsWith("coll:") ? collection(value.substring(5))
                        : value.startsWith("enum:") ? Enum.valueOf((Class<Enum>) Class.forName(value.substring(5, value.lastIndexOf('.'))), value.substring(value.lastIndexOf('.') + 1))
                        : value.startsWith("record:") ? BusinessDataServiceHelper.loadSingle(value.substring(value.lastIndexOf(':') + 1), value.substring(7, value.lastIndexOf(':')))
                        : value.startsWith("int:") ? (Object) Integer.valueOf(value.substring(4).trim())
                        : value.startsWith("object:") ? new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(value.substring(7).trim()))).readObject() : value.trim().startsWith("{") ? maps(longs(JSON.parse(value, com.alibaba.fastjson.parser.Feature.OrderedField))) : maps(json(value));
                if (data instanceof Map) {
                    // a value written "coll:[...]" inside the returned map is that collection of rows
                    ((Map<String, Object>) data).replaceAll((k, v) -> v instanceof String && ((String) v).startsWith("coll:") ? collection(((String) v).substring(5)) : v);
                }
                plugin.closedCallBack(new ClosedCallBackEvent(view, key.substring(0, key.indexOf('=')), data));
            } else if ((a.startsWith("upload:") || a.startsWith("remove:")) && key.indexOf('=') > 0) {
                String panel = key.substring(0, key.indexOf('='));
                String value = key.substring(key.indexOf('=') + 1);
                view.types().putIfAbsent(panel, kd.bos.form.control.AttachmentPanel.class);
                Control target = view.getControl(panel);
                java.nio.file.Path file = Paths.get(value);
                List<Map<String, Object>> urls = new ArrayList<>();
                if (java.nio.file.Files.isRegularFile(file)) {
                    // a file of the disk: kept in the temp file cache, handed over by its (absolute) download url
                    String name = file.getFileName().toString();
                    Map<String, Object> url = new java.util.LinkedHashMap<>();
                    url.put("url", "http://localhost/" + kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(name, java.nio.file.Files.readAllBytes(file), 3600));
                    url.put("name", name);
                    url.put("type", name.substring(name.lastIndexOf('.') + 1));
                    url.put("size", java.nio.file.Files.size(file));
                    url.put("uid", "rc-upload-" + name);
                    urls.add(url);
                } else {
                    Object json = json(text(value));
                    for (Object u : json instanceof List ? (List<?>) json : java.util.Collections.singletonList(json)) {
                        urls.add((Map<String, Object>) u);
                    }
                }
                if (target instanceof kd.bos.form.control.WebOffice) {
                    ((kd.bos.form.control.WebOffice) target).upload(urls);
                } else if (a.startsWith("upload:")) {
                    ((kd.bos.form.control.AttachmentPanel) target).upload(urls);
                } else {
                    urls.forEach(((kd.bos.form.control.AttachmentPanel) target)::remove);
                }
            } else if (a.startsWith("invoke:") && key.indexOf('=') > 0) {
                // the client's answer to an invoked action: the plug-in's public method of that name with the text
                plugin.getClass().getMethod(key.substring(0, key.indexOf('=')), String.class).invoke(plugin, text(key.substring(key.indexOf('=') + 1)));
            } else if (a.startsWith("invoke:")) {
                // a client call without a value (e.g. a context-menu item): the plug-in's public method of that name, no parameters
                plugin.getClass().getMethod(key).invoke(plugin);
            } else if ((a.startsWith("spread:") || a.startsWith("spread@")) && key.indexOf('=') > 0) {
                // a client event of the spread, handed to the page's spread action service: cells {"values": [{"r", "c", "v"}],
                // "selRows", "selCols"} (numbers as the client posts them), or the row or column indexes of an insert or delete
                Object posted = JSON.parse(text(key.substring(key.indexOf('=') + 1)));
                if (posted instanceof Map) {
                    kd.bos.form.spread.SpreadPostDataInfo data = new kd.bos.form.spread.SpreadPostDataInfo();
                    Map<String, Object> m = (Map<String, Object>) posted;
                    for (Object v : (List<Object>) m.getOrDefault("values", new ArrayList<>())) {
                        data.getValues().add(new java.util.LinkedHashMap<>((Map<String, Object>) v));
                    }
                    data.getSelRows().addAll((List<Integer>) m.getOrDefault("selRows", new ArrayList<>()));
                    data.getSelCols().addAll((List<Integer>) m.getOrDefault("selCols", new ArrayList<>()));
                    posted = data;
                }
                // spread@<formId>: the child view of that form id, else the parent view when it is of that form id
                String formId = a.startsWith("spread@") ? a.substring(7, a.indexOf(':')) : null;
                RecordingView target = formId == null ? view : view.child(formId) != null ? view.child(formId)
                        : formId.equals(view.getParentView().getFormShowParameter().getFormId()) ? (RecordingView) view.getParentView() : null;
                target.getService(kd.bos.form.spread.event.ISpreadAction.class).spreadAction(key.substring(0, key.indexOf('=')), posted);
            } else if (a.startsWith("tabselect:") && key.indexOf('=') > 0) {
                view.types().put(key.substring(0, key.indexOf('=')), Tab.class);
                view.<Tab>getControl(key.substring(0, key.indexOf('='))).tabSelected(key.substring(key.indexOf('=') + 1));
            } else if (a.startsWith("search:") && key.indexOf('=') > 0) {
                // search:<key>[<field>,...]=<text>: the text searched in those fields
                String box = key.substring(0, key.indexOf('='));
                List<String> fields = new ArrayList<>();
                if (box.endsWith("]") && box.indexOf('[') > 0) {
                    fields.addAll(java.util.Arrays.asList(box.substring(box.indexOf('[') + 1, box.length() - 1).split(",")));
                    box = box.substring(0, box.indexOf('['));
                }
                view.types().putIfAbsent(box, kd.bos.form.control.Search.class);
                view.<kd.bos.form.control.Search>getControl(box).search(key.substring(key.indexOf('=') + 1), fields);
            } else if (a.startsWith("filtersearch:") && key.indexOf('=') > 0) {
                // a filter container's search clicked: {"fast": [[field, cp, value], ...], "common": [...]}
                Map<String, Object> posted = (Map<String, Object>) json(text(key.substring(key.indexOf('=') + 1)));
                Map<String, List<kd.bos.orm.query.QFilter>> filters = new HashMap<>();
                for (String part : new String[] {"fast", "common"}) {
                    filters.put(part, new ArrayList<>());
                    for (Object f : (List<Object>) posted.getOrDefault(part, new ArrayList<>())) {
                        filters.get(part).add(new kd.bos.orm.query.QFilter((String) ((List<?>) f).get(0), (String) ((List<?>) f).get(1), ((List<?>) f).get(2)));
                    }
                }
                view.types().putIfAbsent(key.substring(0, key.indexOf('=')), kd.bos.filter.FilterContainer.class);
                view.<kd.bos.filter.FilterContainer>getControl(key.substring(0, key.indexOf('='))).search(filters.get("common"), filters.get("fast"));
            } else if (a.startsWith("fuzzy:") && key.indexOf('=') > 0) {
                // fuzzy:<field>=<text>: text typed into a reference field, its fuzzy search listeners hear the matching rows
                String field = key.substring(0, key.indexOf('='));
                view.types().putIfAbsent(field, kd.bos.form.field.BasedataEdit.class);
                kd.bos.form.field.BasedataEdit edit = view.getControl(field);
                edit.setFieldKey(field);
                List<Object> ids = new ArrayList<>();
                edit.fuzzySearch(key.substring(key.indexOf('=') + 1)).forEach(r -> ids.add(((List<?>) r).get(0)));
                view.print("fuzzy", field + " " + ids);
            } else if (a.startsWith("f7:")) {
                // f7:<field>[@<method>]: the request's operation context names the page and the client's method ("click", the F7 button)
                kd.bos.context.OperationContext context = new kd.bos.context.OperationContext();
                context.setFormId(view.getFormShowParameter().getFormId());
                context.setAppId(view.getFormShowParameter().getAppId());
                context.setOpMethod(key.indexOf('@') > 0 ? key.substring(key.indexOf('@') + 1) : "click");
                kd.bos.context.OperationContext.set(context);
                key = key.indexOf('@') > 0 ? key.substring(0, key.indexOf('@')) : key;
                // f7:<entry>.<field>[<row>]: the F7 button of an entry grid's cell, that row focused (the entry's focused row unless given)
                Matcher cell = Pattern.compile("(\\w+)\\.(\\w+)(?:\\[(\\d+)\\])?").matcher(key);
                int row = -1;
                if (cell.matches()) {
                    key = cell.group(2);
                    if (cell.group(3) != null) {
                        view.getModel().setEntryCurrentRowIndex(cell.group(1), Integer.parseInt(cell.group(3)));
                    }
                    row = view.getModel().getEntryCurrentRowIndex(cell.group(1));
                }
                view.types().putIfAbsent(key, kd.bos.form.field.BasedataEdit.class);
                kd.bos.form.field.BasedataEdit edit = view.getControl(key);
                edit.setFieldKey(key);
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_listf7");
                IDataEntityProperty p = row >= 0 ? view.getModel().getEntryRowEntity(cell.group(1), row).getDynamicObjectType().getProperty(key)
                        : view.getModel().getProperty(key);
                list.setBillFormId(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null);
                kd.bos.form.field.events.BeforeF7SelectEvent f7 = new kd.bos.form.field.events.BeforeF7SelectEvent(edit, row,
                        row >= 0 ? view.getModel().getValue(key, row) : view.getModel().getValue(key));
                f7.setFormShowParameter(list);
                if (plugin instanceof kd.bos.form.field.events.BeforeF7SelectListener) {
                    edit.addBeforeF7SelectListener((kd.bos.form.field.events.BeforeF7SelectListener) plugin);
                }
                edit.fireBeforeF7Select(f7);
                if (!f7.isCancel()) {
                    FormShowParameter shown = f7.getFormShowParameter();
                    view.print("f7", key + " " + (shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId() : shown.getFormId())
                            + " " + RecordingView.shown(shown.getCustomParams()) + " " + f7.getCustomQFilters()
                            + (shown instanceof ListShowParameter ? " " + ((ListShowParameter) shown).getListFilterParameter().getQFilters() : "")
                            + (shown instanceof ListShowParameter && ((ListShowParameter) shown).getListFilterParameter().getFilter() != null
                                    ? " filter=" + ((ListShowParameter) shown).getListFilterParameter().getFilter() : ""));
                }
            } else if ("close".equals(a)) {
                // the user closes the page: its plug-ins hear beforeClosed first, which may cancel
                view.close(true);
            } else if (a.startsWith("rowclick:") && key.indexOf('=') > 0 && view.types().get(key.substring(0, key.indexOf('='))) != null
                    && BillList.class.isAssignableFrom(view.types().get(key.substring(0, key.indexOf('='))))) {
                // a list's row clicked: rowclick:<list>=<n>, the n-th of the list's current rows selected, its ListRowClickListeners
                view.<BillList>getControl(key.substring(0, key.indexOf('='))).entryRowClick(Integer.parseInt(key.substring(key.indexOf('=') + 1).trim()));
            } else if (a.startsWith("rowclick:") && key.indexOf('=') > 0) {
                view.types().putIfAbsent(key.substring(0, key.indexOf('=')), EntryGrid.class);
                view.<EntryGrid>getControl(key.substring(0, key.indexOf('='))).entryRowClick(Integer.parseInt(key.substring(key.indexOf('=') + 1)));
            } else if (a.startsWith("webofficedata:") && key.indexOf('=') > 0) {
                // webofficedata:<control>=<method>[,<json>]: the WebOffice client's answer, heard by the control's data listeners
                String[] call = text(key.substring(key.indexOf('=') + 1)).split(",", 2);
                view.types().putIfAbsent(key.substring(0, key.indexOf('=')), kd.bos.form.control.WebOffice.class);
                view.<kd.bos.form.control.WebOffice>getControl(key.substring(0, key.indexOf('='))).clientData(call[0].trim(),
                        call.length > 1 ? (Map<String, Object>) json(call[1]) : new HashMap<>());
            } else if (a.startsWith("custom:") && key.indexOf('=') > 0) {
                String[] event = text(key.substring(key.indexOf('=') + 1)).split(",", 2);
                String control = key.substring(0, key.indexOf('='));
                plugin.customEvent(new kd.bos.form.events.CustomEventArgs(view.getControl(control), control, event[0], event.length > 1 ? text(event[1]) : null));
            } else if (a.startsWith("row:") && key.indexOf('=') > 0) {
                view.getModel().setEntryCurrentRowIndex(key.substring(0, key.indexOf('=')), Integer.parseInt(key.substring(key.indexOf('=') + 1)));
            } else if ((a.startsWith("focus:") || a.startsWith("nodeclick:")) && key.indexOf('=') > 0) {
                String tree = key.substring(0, key.indexOf('='));
                String id = key.substring(key.indexOf('=') + 1);
                view.types().putIfAbsent(tree, TreeView.class);
                TreeView t = view.getControl(tree);
                TreeNode node = t.getNode(id) != null ? t.getNode(id) : new TreeNode(null, id, id);
                t.focusNode(node);
                if (a.startsWith("nodeclick:")) {
                    t.treeNodeClick(node.getParentid(), id);
                }
            } else if ((a.startsWith("spreadf7:") || a.startsWith("spreadformula:") || a.startsWith("spreaddblclick:")) && key.indexOf(',') > 0) {
                // a spread cell's F7 button clicked (spreadf7:<row>,<col>), its formula wizard asked for (spreadformula:) or the
                // cell double-clicked while locked (spreaddblclick:): the page plug-in's spreadF7Click, showFormulaPanel or doubleClickLockedCell(row, col)
                String[] cell = key.split(",");
                String method = a.startsWith("spreadf7:") ? "spreadF7Click" : a.startsWith("spreadformula:") ? "showFormulaPanel" : "doubleClickLockedCell";
                plugin.getClass().getMethod(method, int.class, int.class).invoke(plugin, Integer.parseInt(cell[0].trim()), Integer.parseInt(cell[1].trim()));
            } else if (a.startsWith("drag:") && key.indexOf('=') > 0 && key.indexOf(',') > 0) {
                // a tree node dragged under another: drag:<tree>=<nodeId>,<toParentId>
                String tree = key.substring(0, key.indexOf('='));
                String[] ids = key.substring(key.indexOf('=') + 1).split(",", 2);
                view.types().putIfAbsent(tree, TreeView.class);
                view.<TreeView>getControl(tree).treeNodeDragged(ids[0], ids[1]);
            } else if (a.startsWith("expand:") && key.indexOf('=') > 0) {
                // a row of a tree entry grid expanded: expand:<treeentry>=<row>, the grid's TreeNodeQueryListeners; a tree's node
                // (expand:<tree>=<nodeId>, the control a TreeView): the node's children asked for, its parent the node's added one
                String entry = key.substring(0, key.indexOf('='));
                String node = key.substring(key.indexOf('=') + 1).trim();
                view.types().putIfAbsent(entry, kd.bos.form.control.TreeEntryGrid.class);
                Control c = view.getControl(entry);
                if (c instanceof TreeView) {
                    kd.bos.entity.tree.TreeNode added = ((TreeView) c).getNode(node);
                    ((TreeView) c).expand(node);
                    ((TreeView) c).queryTreeNodeChildren(added == null ? null : added.getParentid(), node);
                } else {
                    ((kd.bos.form.control.TreeEntryGrid) c).expandRow(Integer.parseInt(node));
                }
            } else if ((a.startsWith("cellclick:") || a.startsWith("celldblclick:")) && key.indexOf('=') > 0 && key.indexOf(',') > 0) {
                // a cell of an entry grid clicked (or double-clicked): cellclick:<entry>=<field>,<row>
                String entry = key.substring(0, key.indexOf('='));
                String[] cell = key.substring(key.indexOf('=') + 1).split(",", 2);
                view.types().putIfAbsent(entry, EntryGrid.class);
                view.<EntryGrid>getControl(entry).cellClick(cell[0], Integer.parseInt(cell[1].trim()), a.startsWith("celldblclick:"));
            } else if ((a.startsWith("select:") || a.startsWith("parentselect:")) && key.indexOf('=') > 0) {
                select(a.startsWith("select:") ? view : (RecordingView) view.getParentView(), key.substring(0, key.indexOf('=')), key.substring(key.indexOf('=') + 1));
            } else if (a.matches("columns(@[^:]+)?:.*")) {
                Matcher columns = Pattern.compile("columns(?:@([^:]+))?:(.*)").matcher(a);
                columns.matches();
                Modes.columns(plugin, view, columns.group(1), columns.group(2));
            } else if (a.matches("list(@[^:]+)?(:.*)?")) {
                Matcher list = Pattern.compile("list(?:@([^:]+))?(?::(.*))?").matcher(a);
                list.matches();
                Modes.list(plugin, view, list.group(1), list.group(2) == null ? "" : list.group(2));
            } else if (a.startsWith("query:")) {
                Modes.query(plugin, view, key);
            } else if ("pages".equals(a)) {
                // the pages open below the launcher's page (a page closed is gone from them)
                view.print("pages", view.pages());
            } else if (a.startsWith("tree:")) {
                // a tree view's nodes as the plug-in left them
                view.types().putIfAbsent(key, TreeView.class);
                view.print("tree", key + " " + view.<TreeView>getControl(key).printed());
            } else if (a.startsWith("show:")) {
                Object v = view.getModel().getValue(key);
                view.print("show", key + " = " + (v instanceof DynamicObjectCollection ? rows((DynamicObjectCollection) v) : v));
            } else if (!a.matches(BEFORE_OPENING)) {
                throw new IllegalArgumentException("unknown step " + a);
            }
            if (picked != null) {
                // then the field's AfterF7SelectListeners hear the rows picked in its list
                String field = picked.substring(0, picked.indexOf('='));
                view.types().putIfAbsent(field, kd.bos.form.field.BasedataEdit.class);
                kd.bos.form.field.BasedataEdit edit = view.getControl(field);
                IDataEntityProperty p = view.getModel().getProperty(field);
                edit.fireAfterF7Select(new kd.bos.form.field.events.AfterF7SelectEvent(edit,
                        selectedRows((p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : "null") + ":" + picked.substring(picked.indexOf('=') + 1))));
            }
        }
    }

    /**
     * A field of the form's entity as its metadata declares it: a referenced entity (with [] for several), or date,
     * boolean, decimal (never set, it reads 0), long, int, text (never set, it reads ""), locale, entry (rows).
     */
    static DynamicProperty field(String name, String kind) {
        Map<String, Class<?>> simple = new HashMap<>();
        simple.put("date", Date.class);
        simple.put("boolean", Boolean.class);
        simple.put("decimal", BigDecimal.class);
        simple.put("long", Long.class);
        simple.put("int", Integer.class);
        simple.put("text", String.class);
        if ("entry".equals(kind)) {
            return new EntryProp(name, new kd.bos.entity.EntryType(name));
        }
        if ("id".equals(name) && "long".equals(kind)) {
            // the key declared as the host's metadata holds it: a long field, the primary key
            kd.bos.entity.property.LongProp id = new kd.bos.entity.property.LongProp();
            id.setName(name);
            id.setPrimaryKey(true);
            return id;
        }
        if ("locale".equals(kind)) {
            return new kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty(name, null);
        }
        if (simple.containsKey(kind)) {
            return new DynamicProperty(name, simple.get(kind), "boolean".equals(kind) ? Boolean.FALSE : "text".equals(kind) ? ""
                    : "decimal".equals(kind) ? BigDecimal.ZERO : "int".equals(kind) ? (Object) 0 : "long".equals(kind) ? (Object) 0L : null);
        }
        BasedataProp p = kind.endsWith("[]") ? new MulBasedataProp() : new BasedataProp();
        p.setName(name);
        p.setBaseEntityId(kind.replace("[]", ""));
        return p;
    }

    /**
     * Selects rows as the user ticks them: of an entry grid by row index (the key of an entry of the model), else of a
     * list by id ("<entity>:" first names the list's entity).
     */
    /** Whether a control is an entry grid: declared or learnt as one, else the model holds an entry of that name. */
    private static boolean grid(RecordingView view, String control) {
        Class<?> known = view.types().get(control);
        return known != null ? EntryGrid.class.isAssignableFrom(known) : view.getModel().getDataEntity().getValues().get(control) instanceof DynamicObjectCollection;
    }

    /** The row of a list its last hyperlink click selected. */
    private static final Map<BillList, ListSelectedRow> CLICKED = new java.util.WeakHashMap<>();

    /** Whether two rows of a list are the same row: same key and entry key. */
    private static boolean same(ListSelectedRow a, ListSelectedRow b) {
        return String.valueOf(a.getPrimaryKeyValue()).equals(String.valueOf(b.getPrimaryKeyValue()))
                && String.valueOf(a.getEntryPrimaryKeyValue()).equals(String.valueOf(b.getEntryPrimaryKeyValue()));
    }

    private static void select(RecordingView view, String list, String ids) {
        if (view.types().get(list) != null && kd.bos.report.ReportList.class.isAssignableFrom(view.types().get(list))) {
            // a report list's rows ticked, by index among the rows of its last query
            view.<kd.bos.report.ReportList>getControl(list).getEntryState().setSelectedRows(java.util.Arrays.stream(ids.split(",")).mapToInt(i -> Integer.parseInt(i.trim())).toArray());
            return;
        }
        if (grid(view, list)) {
            view.types().putIfAbsent(list, EntryGrid.class);
            // none given: every row unticked
            int[] rows = ids.trim().isEmpty() ? new int[0] : java.util.Arrays.stream(ids.split(",")).mapToInt(Integer::parseInt).toArray();
            if (rows.length == 0) {
                view.<EntryGrid>getControl(list).getEntryState().setSelectedRows(rows);
            } else {
                view.<EntryGrid>getControl(list).selectRows(rows, rows[0]);
            }
            return;
        }
        view.types().putIfAbsent(list, BillList.class);
        BillList bill = view.getControl(list);
        int colon = ids.indexOf(':');
        String entity = colon > 0 ? ids.substring(0, colon) : bill.getEntityId() != null ? bill.getEntityId()
                : view.getFormShowParameter() instanceof ListShowParameter && ((ListShowParameter) view.getFormShowParameter()).getBillFormId() != null
                        ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : view.getFormShowParameter().getFormId();
        if (colon > 0 && bill.getBillFormId() == null) {
            bill.setBillFormId(entity);
        }
        bill.getSelectedRows().clear();
        bill.getSelectedRows().addAll(selectedRows(entity + ":" + ids.substring(colon + 1)));
        // rows ticked are rows the list shows (its current rows)
        for (ListSelectedRow row : bill.getSelectedRows()) {
            if (bill.getCurrentListAllRowCollection().stream().noneMatch(r -> same(r, row))) {
                bill.getCurrentListAllRowCollection().add(row);
            }
        }
    }

    /** Rows handed back by a child form: a collection whose rows hold the given values, their fields in the written order. */
    private static DynamicObjectCollection collection(String json) {
        List<Object> rows = (List<Object>) longs(JSON.parse(json, com.alibaba.fastjson.parser.Feature.OrderedField));
        DynamicObjectType type = new DynamicObjectType("rows");
        for (Object r : rows) {
            ((Map<String, Object>) r).forEach((k, v) -> {
                if (type.getProperty(k) == null) {
                    type.addProperty(new DynamicProperty(k, v == null ? Object.class : v.getClass(), null));
                }
            });
        }
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        for (Object r : rows) {
            c.addNew().getValues().putAll((Map<String, Object>) r);
        }
        return c;
    }

    /** "<entity>:<id>[/<entry row id>],...": rows of a list as the host hands them, number and name from the stored records. */
    private static ListSelectedRowCollection selectedRows(String entityAndIds) {
        String entity = entityAndIds.substring(0, entityAndIds.indexOf(':'));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String id : entityAndIds.substring(entityAndIds.indexOf(':') + 1).split(",")) {
            String entryId = id.indexOf('/') > 0 ? id.substring(id.indexOf('/') + 1) : null;
            id = entryId == null ? id : id.substring(0, id.indexOf('/'));
            ListSelectedRow row = new ListSelectedRow(json(id));
            row.setEntryPrimaryKeyValue(entryId == null ? null : json(entryId));
            DynamicObject stored = "null".equals(entity) ? null : BusinessDataServiceHelper.loadSingle(id, entity);
            if (stored != null) {
                row.setNumber(stored.getString("number"));
                row.setName(stored.getString("name"));
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<Map<String, Object>> rows(DynamicObjectCollection rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            out.add(r.getValues());
        }
        return out;
    }
}
