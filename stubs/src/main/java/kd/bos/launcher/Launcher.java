// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Plays the host's part for one job: a service method call, or a form plug-in's events (usage below). */
public class Launcher {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: service <ServiceName> <method> [args...] | form <formId> <plug-in class> [param:key=value] [click:key] [item:key] [set:field=value]...");
            System.exit(2);
        }
        String out = run(args);
        System.out.print(out);
        if (out.startsWith("exception: ") || out.contains("\nexception: ")) {
            System.exit(1);
        }
    }

    /** Runs one job as main does and answers what it printed; a failure ends it with an "exception: " line. */
    public static String run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            if (args.length >= 3 && "service".equals(args[0])) {
                service(args);
            } else if (args.length >= 3 && "form".equals(args[0])) {
                form(args);
            } else {
                throw new IllegalArgumentException("unknown mode " + String.join(" ", args));
            }
        } catch (Throwable e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            System.out.println("exception: " + t.getClass().getName() + ": " + t.getMessage());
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

    private static Object convert(String s, Class<?> c, Type t) {
        return c == String.class || c == Object.class ? s : JSON.parseObject(s, t);
    }

    /** When the plug-in casts a control to a type the view could not know, learns it and runs again from scratch. */
    private static void form(String[] args) throws Exception {
        Map<String, Class<?>> types = new HashMap<>();
        while (true) {
            RecordingView view = new RecordingView(types, showParameter(args));
            try {
                form(args, view);
                System.out.print(view.out);
                return;
            } catch (Throwable e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                Matcher m = Pattern.compile("cannot be cast to (?:class )?([\\w.$]+)").matcher(String.valueOf(t.getMessage()));
                if (t instanceof ClassCastException && view.lastUntyped != null && !types.containsKey(view.lastUntyped) && m.find()) {
                    Class<?> type = Class.forName(m.group(1));
                    if (Control.class.isAssignableFrom(type)) {
                        types.put(view.lastUntyped, type);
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
            if (args[i].startsWith("param:") && key.indexOf('=') > 0) {
                p.setCustomParam(key.substring(0, key.indexOf('=')), json(key.substring(key.indexOf('=') + 1)));
            }
        }
        return p;
    }

    /** A JSON value parsed (whole numbers as Long, as ids are), anything else as the text itself. */
    static Object json(String s) {
        Object v;
        try {
            v = JSON.parse(s);
        } catch (RuntimeException e) {
            return s;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v == null ? s : v;
    }

    /** The text typed as the field's value is: number, boolean, or a reference (the referenced record read by its id). */
    private static Object typed(IDataModel model, String field, String text) {
        Object current = model.getValue(field);
        IDataEntityProperty p = model.getDataEntityType().getProperty(field);
        Class<?> t = current != null ? current.getClass() : p != null ? p.getPropertyType() : String.class;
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

    private static void form(String[] args, RecordingView view) throws Exception {
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(args[2]).getDeclaredConstructor().newInstance();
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
        plugin.afterCreateNewData(new EventObject(view.getModel()));
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        for (int i = 3; i < args.length; i++) {
            String a = args[i];
            String key = a.substring(a.indexOf(':') + 1);
            if (a.startsWith("click:")) {
                plugin.click(new EventObject(view.<Control>getControl(key)));
            } else if (a.startsWith("item:")) {
                plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), key, key));
            } else if (a.startsWith("set:") && key.indexOf('=') > 0) {
                String field = key.substring(0, key.indexOf('='));
                Object value = typed(view.getModel(), field, key.substring(key.indexOf('=') + 1));
                IDataEntityProperty p = view.getModel().getDataEntityType().getProperty(field);
                ChangeData change = new ChangeData(view.getModel().getDataEntity(), 0, view.getModel().getValue(field), value);
                PropertyChangedArgs e = new PropertyChangedArgs(view.getModel(), p != null ? p : new DynamicProperty(field, Object.class, null), new ChangeData[] {change});
                plugin.beforePropertyChanged(e);
                view.getModel().getDataEntity().set(field, value);
                plugin.propertyChanged(e);
            } else if (!a.startsWith("param:")) {
                throw new IllegalArgumentException("unknown step " + a);
            }
        }
    }
}
