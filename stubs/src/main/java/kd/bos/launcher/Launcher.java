// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;

/** Plays the host's part for one job: a service method call, or a form plug-in's events (usage below). */
public class Launcher {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: service <ServiceName> <method> [args...] | form <plugin class> [click:key] [item:key] [set:field=value]...");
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
            } else if (args.length >= 2 && "form".equals(args[0])) {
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
            RecordingView view = new RecordingView(types);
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

    private static void form(String[] args, RecordingView view) throws Exception {
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        view.getFormShowParameter().setFormId(args[1].substring(args[1].lastIndexOf('.') + 1));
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
        plugin.afterBindData(new EventObject(view));
        for (int i = 2; i < args.length; i++) {
            String a = args[i];
            String key = a.substring(a.indexOf(':') + 1);
            if (a.startsWith("click:")) {
                plugin.click(new EventObject(view.<Control>getControl(key)));
            } else if (a.startsWith("item:")) {
                plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), key, key));
            } else if (a.startsWith("set:") && key.indexOf('=') > 0) {
                String field = key.substring(0, key.indexOf('='));
                String value = key.substring(key.indexOf('=') + 1);
                ChangeData change = new ChangeData(view.getModel().getDataEntity(), 0, view.getModel().getValue(field), value);
                PropertyChangedArgs e = new PropertyChangedArgs(view.getModel(), new DynamicProperty(field, Object.class, null), new ChangeData[] {change});
                plugin.beforePropertyChanged(e);
                view.getModel().getDataEntity().set(field, value);
                plugin.propertyChanged(e);
            } else {
                throw new IllegalArgumentException("unknown step " + a);
            }
        }
    }
}
