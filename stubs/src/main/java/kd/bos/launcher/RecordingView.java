// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.launcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;

/**
 * In-memory view for the launcher: holds model (a record of the form id's entity), page cache and controls (of the
 * types learnt by the launcher), a parent view with its own model and cache, and records what a plug-in does.
 */
public class RecordingView extends FormView {
    private final FormShowParameter parameter;
    private final Map<String, Control> controls = new HashMap<>();
    /** Keys of controls the plug-ins were asked for. */
    private final java.util.Set<String> asked = new java.util.HashSet<>();
    /** Keys of controls the plug-ins handed none of when asked, by the request asked in: a later request asks again, as the host does. */
    private final Map<String, Integer> unhanded = new HashMap<>();
    /** The page's requests ended so far. */
    private int requests;
    private final Map<String, Class<?>> controlTypes;
    final StringBuilder out;
    private final String prefix;
    private RecordingView parent;
    private RecordingView child;
    /** The key of the control got last (the launcher learns its type from a failed cast). */
    String lastUntyped;
    /** The operation's plug-ins, validators and services, as the form's metadata names them (launcher step op:key=classes). */
    String[] opClasses = new String[0];
    private final FormViewPluginProxy plugins = new FormViewPluginProxy();
    private final Map<Class<?>, Object> services = new HashMap<>();
    /** Plug-ins of forms this page shows inside itself, by form id (launcher step child:<formId>=<class>), and the child views open, by page id. */
    Map<String, String> childPlugins = new HashMap<>();
    private final Map<String, RecordingView> children = new java.util.LinkedHashMap<>();
    private final IClientViewProxy client = new ClientViewProxy() {
        public void addAction(String action, Object param) {
            print("client.addAction", action + " " + shown(param));
        }

        public void invokeControlMethod(String key, String method, Object... args) {
            print("client.invokeControlMethod", key + "." + method + shown(args));
        }

        /** A combo's client state: its items under "st", as [value, caption] lists. */
        public Map<String, Object> getControlMetaState(String key) {
            if (!(controls.get(key) instanceof kd.bos.form.field.ComboEdit)) {
                return super.getControlMetaState(key);
            }
            java.util.List<Object> items = new java.util.ArrayList<>();
            for (kd.bos.form.field.ComboItem i : ((kd.bos.form.field.ComboEdit) controls.get(key)).getComboItems()) {
                items.add(Arrays.asList(i.getValue(), i.getCaption() == null ? null : i.getCaption().toString()));
            }
            return new java.util.HashMap<>(java.util.Collections.singletonMap("st", items));
        }

        public void insertRow(String key, int row, java.util.List<Object> values) {
            print("client.insertRow", key + "[" + row + "] = " + values);
        }
    };
    private final IDataModel model;
    private final Map<String, String> cache = java.util.Collections.synchronizedMap(new HashMap<>());
    private final IPageCache pageCache = new IPageCache() {
        public String getPageId() {
            return parameter.getPageId();
        }

        public void put(String key, String value) {
            print("pageCache.put", key + " = " + value);
            cache.put(key, value);
        }

        public void put(Map<String, String> map) {
            map.forEach(this::put);
        }

        public String get(String key) {
            return cache.get(key);
        }

        public void remove(String key) {
            print("pageCache.remove", key);
            cache.remove(key);
        }

        public Map<String, String> getAll() {
            return cache;
        }
    };

    public RecordingView(Map<String, Class<?>> controlTypes, FormShowParameter parameter) {
        this(controlTypes, parameter, new StringBuilder(), "");
        parent = new RecordingView(controlTypes, new FormShowParameter(), out, "parent.");
        parent.child = this;
        // forms the run names a plug-in for (child:) open as child views whichever page of the session shows them
        parent.childPlugins = childPlugins;
        parameter.setParentPageId(parent.getPageId());
        kd.bos.mvc.cache.PageCache.share(getPageId(), cache);
    }

    private RecordingView(Map<String, Class<?>> controlTypes, FormShowParameter parameter, StringBuilder out, String prefix) {
        this.controlTypes = controlTypes;
        this.parameter = parameter;
        this.out = out;
        this.prefix = prefix;
        String formId = parameter.getFormId();
        model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(formId == null ? "" : formId)) {
            /** Nesting of this model's setValue calls (a row's set may go through the field's). */
            private int depth;

            /** A combo field holds the text of the value set on it. */
            public void setValue(String name, Object value) {
                value = controls.get(name) instanceof kd.bos.form.field.ComboEdit && value != null && !(value instanceof String) ? String.valueOf(value) : value;
                print("setValue", name + " = " + value);
                Object old = getValue(name);
                depth++;
                try {
                    super.setValue(name, value);
                } finally {
                    depth--;
                }
                changed(name, getDataEntity(), 0, old, getValue(name));
            }

            public void setValue(String name, Object value, int row) {
                print("setValue", name + "[" + row + "] = " + value);
                Object old = getValue(name, row);
                depth++;
                try {
                    super.setValue(name, value, row);
                } finally {
                    depth--;
                }
                DynamicObject entity = rowOf(name, row);
                changed(name, entity != null ? entity : getDataEntity(), row, old, getValue(name, row));
            }

            /**
             * A value changed by a plug-in once the view is open and outside beginInit/endInit raises the plug-ins'
             * beforePropertyChanged and propertyChanged, as the host's model does; a value set equal to the one held raises nothing.
             */
            private void changed(String name, DynamicObject entity, int row, Object old, Object now) {
                if (depth > 0 || !live || quiet || !isInitialized() || same(old, now)) {
                    return;
                }
                kd.bos.dataentity.metadata.IDataEntityProperty p = entity.getDynamicObjectType().getProperty(name);
                kd.bos.entity.datamodel.events.PropertyChangedArgs e = new kd.bos.entity.datamodel.events.PropertyChangedArgs(this,
                        p != null ? p : new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(name, Object.class, null),
                        new kd.bos.entity.datamodel.events.ChangeData[] {new kd.bos.entity.datamodel.events.ChangeData(entity, row, old, now)});
                java.util.List<IFormPlugin> listeners = new java.util.ArrayList<>(plugins.getPlugIns());
                listeners.removeIf(l -> !(l instanceof kd.bos.entity.datamodel.events.IDataModelChangeListener));
                listeners.forEach(l -> ((kd.bos.entity.datamodel.events.IDataModelChangeListener) l).beforePropertyChanged(e));
                listeners.forEach(l -> ((kd.bos.entity.datamodel.events.IDataModelChangeListener) l).propertyChanged(e));
            }
        };
    }

    /** Whether two values of a field are the same: records by id, numbers by value, null and "" alike. */
    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || "".equals(a) || b == null || "".equals(b)) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        } else if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString())) == 0;
        }
        return a.equals(b) || a.getClass() != b.getClass() && a.toString().equals(b.toString());
    }

    /**
     * The view this (parent) view was opened from, under that form id: a bare view with its own model and page cache
     * (prints "grandparent." lines), its page id the parent's parent page id.
     */
    void grandparent(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        parent = new RecordingView(controlTypes, p, out, "grandparent.");
        parent.child = this;
        parent.childPlugins = childPlugins;
        parameter.setParentPageId(parent.getPageId());
    }

    /** Set once the view is open: from then on a plug-in's own model.setValue raises propertyChanged. */
    boolean live;
    /** Set by the step "filters:shown": a shown list's line ends with its filter parameter's own filter (for every page of the run). */
    static boolean shownFilters;
    /** Set by the step "lists:shown": a shown list's line names its bill form id after its form id (for every page of the run). */
    static boolean shownLists;
    /** Set by the step "filters:listeners": a named list's data asks the list's own SetFilterListeners too (for every page of the run). */
    static boolean listFilterListeners;
    /** Set by the step "closes:shown": a page that closes prints "close: <formId>" (for every page of the run). */
    static boolean shownCloses;
    /** The report's common filters by entity (steps commfilter:), which a report query's filter holds (for every page of the run). */
    static final Map<String, kd.bos.orm.query.QFilter> commFilters = new java.util.LinkedHashMap<>();
    /** Set by the step "events:new": the model raises them from afterCreateNewData/afterLoadData on, as the host's does (for every page of the run). */
    static boolean fromNew;
    /** Set while the launcher itself writes the model (its own steps raise the events they stand for). */
    boolean quiet;

    /** Fills the page cache as the opener did before this view opened (prints nothing). */
    void seed(String key, String value) {
        cache.put(key, value);
    }

    void print(String what, Object text) {
        out.append(prefix).append(what).append(": ").append(text).append('\n');
    }

    /** The view that opened this one: it exists, with its own model and page cache; what is done to it prints as "parent.". */
    /** The controls got so far, by key. */
    Map<String, Control> controls() {
        return controls;
    }

    Map<String, Class<?>> types() {
        return controlTypes;
    }

    public IFormView getParentView() {
        return parent;
    }

    /** The home page the form was opened from: the topmost view above it (it answers no view for pages not open), itself its own main view. */
    public IFormView getMainView() {
        return parent != null ? parent.getMainView() : this;
    }

    /** The form's entity; "" for a view opened under no form id (the parent, unless parentform: names it). */
    public String getEntityId() {
        return parameter.getFormId() == null ? "" : parameter.getFormId();
    }

    /** A page open in the session by its id: this one, one open below it, else one its parent finds. */
    public IFormView getView(String pageId) {
        IFormView below = pageId == null ? null : below(pageId);
        return below != null || pageId == null ? below : parent != null ? parent.getView(pageId) : null;
    }

    /** This page or one open below it (the pages it shows, and theirs in turn). */
    private RecordingView below(String pageId) {
        if (closed) {
            return null;
        }
        if (pageId.equals(getPageId())) {
            return this;
        }
        for (RecordingView c : children.values()) {
            RecordingView v = c.below(pageId);
            if (v != null) {
                return v;
            }
        }
        return child != null ? child.below(pageId) : null;
    }

    /** The pages open below this one (those it shows, and theirs), as "<formId> <caption>", in the order they were shown. */
    java.util.List<String> pages() {
        java.util.List<String> open = new java.util.ArrayList<>();
        for (RecordingView c : children.values()) {
            open.add(c.getFormShowParameter().getFormId() + (c.getFormShowParameter().getCaption() == null ? "" : " " + c.getFormShowParameter().getCaption()));
            open.addAll(c.pages());
        }
        return open;
    }

    /** The child view open of that form id (null when none). */
    RecordingView child(String formId) {
        return children.values().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId())).findFirst().orElse(null);
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        boolean byPlugin = controlTypes.get(key) == kd.bos.form.events.OnGetControlArgs.class;
        if (byPlugin && (c == null && !asked.contains(key) || unhanded.containsKey(key) && unhanded.get(key) < requests)) {
            // a control the plug-ins hand themselves (onGetControl; launcher step control:<key>=plugin); none handed: a plain one until a later
            // request's ask hands one
            asked.add(key);
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            for (IFormPlugin p : plugins.getPlugIns()) {
                ((AbstractFormPlugin) p).onGetControl(args);
            }
            if (args.getControl() != null) {
                c = args.getControl();
                controls.put(key, c);
                unhanded.remove(key);
            } else {
                unhanded.put(key, requests);
            }
        }
        if (c == null) {
            Class<?> type = byPlugin ? Control.class : controlTypes.getOrDefault(key, Control.class);
            try {
                c = (Control) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        // the launcher learns a control's type from a failed cast of its own view's: a parent's, or a child's it shows, is learnt there
        ("child.".equals(prefix) ? parent : prefix.isEmpty() || child == null ? this : child).lastUntyped = key;
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        Object s = type == IPageCache.class ? pageCache : type == FormViewPluginProxy.class ? plugins : type == IClientViewProxy.class ? client : services.get(type);
        return (T) s;
    }

    /** A service the plug-in registers, e.g. its spread action service (ISpreadAction), which the spread's events go to. */
    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public void showForm(FormShowParameter p) {
        // The platform's view opens a shown form on the client. This one only prints a line, and
        // it builds a view only for a form the run names a plug-in for. Any other form shown here
        // gets no view, so getView finds nothing under its page id.
        kd.bos.list.ListShowParameter list = p instanceof kd.bos.list.ListShowParameter ? (kd.bos.list.ListShowParameter) p : null;
        boolean filtered = list != null && !list.getListFilterParameter().getQFilters().isEmpty();
        // a list shown without a form id opens as the host's list form (bos_list) of its bill form id; the list filter's own filter
        // ends its line (any list's with the step filters:shown: earlier runs' lines end before it)
        print("showForm", (p.getFormId() == null && list != null ? "bos_list " + list.getBillFormId() : p.getFormId() + (shownLists && list != null ? " " + list.getBillFormId() : ""))
                + (p.getCustomParams().isEmpty() ? "" : " " + shown(p.getCustomParams()))
                + (filtered ? " " + list.getListFilterParameter().getQFilters() : "")
                + (list != null && list.getListFilterParameter().getFilter() != null && (shownFilters || p.getFormId() == null)
                        ? " filter=" + list.getListFilterParameter().getFilter() : ""));
        if (child != null && p.getFormId() != null && p.getFormId().equals(child.getFormShowParameter().getFormId()) && !childPlugins.containsKey(p.getFormId())) {
            // the parent page shows the form the launcher opened: that page is the launcher's view, under the page id shown
            // (and the call back the page asked for when it closes)
            child.getFormShowParameter().setPageId(p.getPageId());
            child.getFormShowParameter().setCloseCallBack(p.getCloseCallBack());
        }
        if (childPlugins.containsKey(p.getFormId())) {
            // a form shown inside this page whose plug-in the run names: it opens as a child view (prints "child."), found by its page id
            if (p.getPageId() == null) {
                p.setPageId(java.util.UUID.randomUUID().toString().replace("-", ""));
            }
            RecordingView c = new RecordingView(controlTypes, p, out, "child.");
            c.parent = this;
            p.setParentPageId(getPageId());
            children.put(p.getPageId(), c);
            try {
                c.open(childPlugins.get(p.getFormId()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the run prints of a value: arrays (e.g. a QFilter[] parameter; also inside maps and lists, JSON values aside, which show their own text) shown by their elements. */
    static Object shown(Object v) {
        if (v != null && v.getClass().isArray()) {
            java.util.List<Object> l = new java.util.ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                l.add(shown(java.lang.reflect.Array.get(v, i)));
            }
            return l;
        }
        if (v instanceof com.alibaba.fastjson.JSON) {
            return v;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new java.util.LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, shown(x)));
            return m;
        }
        return v instanceof java.util.List ? shown(((java.util.List<?>) v).toArray()) : v;
    }

    /** A request ends: the plug-ins of this page, of the pages it shows and of those it was opened from are destroyed, as the host does. */
    void endRequest() {
        java.util.List<RecordingView> pages = new java.util.ArrayList<>(children.values());
        for (RecordingView v = this; v != null; v = v.parent) {
            pages.add(v);
        }
        pages.forEach(v -> v.plugins.getPlugIns().forEach(p -> ((AbstractFormPlugin) p).destory()));
        pages.forEach(v -> v.requests++);
    }

    /** Opens this view with a plug-in of that class, its events in the order the host opens a form. */
    void open(String pluginClass) throws ReflectiveOperationException {
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        // the page's cache is what new PageCache(<its page id>) reads and writes, as the host keeps a page's cache by its id
        kd.bos.mvc.cache.PageCache.share(getPageId(), cache);
        Object pk = loadShownRecord();
        plugins.registerPlugIn(plugin);
        plugin.setView(this);
        plugin.initialize();
        plugin.registerListener(new java.util.EventObject(this));
        plugin.preOpenForm(new kd.bos.form.events.PreOpenFormEventArgs(parameter));
        live = live || fromNew;
        dataEvent(plugin, pk);
        plugin.beforeBindData(new java.util.EventObject(this));
        plugin.afterBindData(new java.util.EventObject(this));
        live = true;
    }

    /**
     * A bill form shown by its pk opens with that record, loaded before the plug-in registers its listeners (it may read it there):
     * the pk, else null (a new record).
     */
    Object loadShownRecord() {
        Object pk = parameter instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            ((AbstractFormDataModel) getModel()).load(pk);
        }
        return pk;
    }

    /** The plug-in hears afterLoadData for a record opened by its pk, else afterCreateNewData. */
    void dataEvent(AbstractFormPlugin plugin, Object pk) {
        if (pk != null) {
            plugin.afterLoadData(new java.util.EventObject(getModel()));
        } else {
            plugin.afterCreateNewData(new java.util.EventObject(getModel()));
        }
    }

    /**
     * This method and the two-argument one below only print the message. Unlike the platform's
     * view, they send nothing to a client.
     */
    public void showMessage(String msg) {
        print("showMessage", msg);
    }

    /** The message with its detail after " | " (none when empty). */
    public void showMessage(String msg, String detail, kd.bos.form.MessageTypes type) {
        print("showMessage", msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    /**
     * The notifications only print their text; unlike the platform's view, nothing is shown on a
     * client.
     */
    public void showErrorNotification(String msg) {
        print("showErrorNotification", msg);
    }

    public void showTipNotification(String msg) {
        print("showTipNotification", msg);
    }

    public void showSuccessNotification(String msg) {
        print("showSuccessNotification", msg);
    }

    /**
     * The options and confirm type are ignored, and the listener is never called back. The
     * platform shows a dialog and later hands the user's answer to the form's confirm callback;
     * this view only prints the message and its callback id.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions o, ConfirmTypes t, ConfirmCallBackListener l) {
        // a confirmation without a message shows its detail as its text
        boolean bare = (msg == null || msg.isEmpty()) && detail != null && !detail.isEmpty();
        print("showConfirm", msg + (l == null ? "" : " [" + l.getCallBackId() + "]") + (bare ? " | " + detail : ""));
    }

    /**
     * Visibility is only printed. No control and no client state changes, so reading the control
     * afterwards shows no trace of the call.
     */
    public void setVisible(Boolean visible, String... keys) {
        print("setVisible", Arrays.toString(keys) + " = " + visible);
    }

    /**
     * Enabling is only printed, like visibility, and the row is shown only when it is zero or
     * more.
     */
    public void setEnable(Boolean enable, int row, String... keys) {
        print("setEnable", Arrays.toString(keys) + (row < 0 ? "" : "[" + row + "]") + " = " + enable);
    }

    /**
     * The host's form operation: beforeDoOperation (which may cancel), the operation on the form's record (save,
     * submit and audit keep it in the store under the form id's entity, delete removes it; other keys leave the data as
     * it is), then afterDoOperation with the result.
     */
    public OperationResult invokeOperation(String key) {
        String entry = key.indexOf('@') > 0 ? key.substring(key.indexOf('@') + 1) : null;
        key = entry == null ? key : key.substring(0, key.indexOf('@'));
        FormOperate op = "save".equals(key) ? new Save() : "delete".equals(key) ? new Delete() : "modify".equals(key) ? new kd.bos.form.operate.Modify()
                : key.matches("deleteentry\\d*") ? new kd.bos.form.operate.formop.DeleteEntry() : key.matches("newentry\\d*") ? new kd.bos.form.operate.formop.NewEntry() : new FormOperate();
        op.setOperateKey(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin p : plugins.getPlugIns()) {
            ((AbstractFormPlugin) p).beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            print("operation", key + " cancelled");
            return result;
        }
        boolean entryOp = key.matches("(deleteentry|newentry|insertentry|copyentryrow)\\d*");
        if (entryOp && entry == null) {
            // the entry the operation works on: the form's only one
            java.util.List<String> entries = new java.util.ArrayList<>();
            model.getDataEntityType().getProperties().forEach(p -> {
                if (p instanceof kd.bos.entity.property.EntryProp) {
                    entries.add(p.getName());
                }
            });
            entry = entries.size() == 1 ? entries.get(0) : null;
        }
        if (entryOp && entry != null) {
            return entryOperation(key, entry, op);
        }
        DynamicObject data = model.getDataEntity();
        // a list's delete: the records of the list's ticked rows
        kd.bos.list.BillList list = "delete".equals(key) ? (kd.bos.list.BillList) controls.values().stream()
                .filter(c -> c instanceof kd.bos.list.BillList && !((kd.bos.list.BillList) c).getSelectedRows().isEmpty()).findFirst().orElse(null) : null;
        DynamicObject[] records = list == null ? new DynamicObject[] {data} : new kd.bos.orm.impl.ORMImpl().load(list.getEntityId() != null ? list.getEntityId()
                : list.getBillFormId(), list.getSelectedRows().getPrimaryKeyValues()).toArray(new DynamicObject[0]);
        String refused;
        try {
            refused = Modes.operate(records.length > 0 ? records[0].getDynamicObjectType().getName() : data.getDynamicObjectType().getName(), key, records, opClasses, this);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        if (refused != null) {
            result.setSuccess(false);
            result.setMessage(refused);
            print("operation", key + " " + refused);
        } else {
            java.util.List<Object> pks = new java.util.ArrayList<>();
            for (DynamicObject r : records) {
                result.addSuccessPkId(r.getPkValue());
                pks.add(r.getPkValue());
            }
            result.setBillCount(records.length);
            print("operation", key + " " + (records.length > 0 ? records[0] : data).getDynamicObjectType().getName() + " " + (list == null ? data.getPkValue() : pks));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (IFormPlugin p : plugins.getPlugIns()) {
            ((AbstractFormPlugin) p).afterDoOperation(after);
        }
        return result;
    }

    /**
     * The host's operations on an entry grid (op:<key>[@<entry>], else the form's only entry): deleteentry removes the
     * grid's selected rows (else the focused one), newentry adds a row and focuses it, insertentry puts a new row before the focused
     * one and focuses it, copyentryrow appends a copy of the focused row (its values, the row's id among them); then afterDoOperation.
     */
    private OperationResult entryOperation(String key, String entry, FormOperate op) {
        int focus = model.getEntryCurrentRowIndex(entry);
        int[] selected = controls.get(entry) instanceof kd.bos.form.control.EntryGrid ? ((kd.bos.form.control.EntryGrid) controls.get(entry)).getSelectRows() : new int[0];
        if (key.startsWith("deleteentry")) {
            model.deleteEntryRows(entry, selected.length > 0 ? selected : new int[] {focus});
        } else if (key.startsWith("newentry")) {
            model.setEntryCurrentRowIndex(entry, model.createNewEntryRow(entry));
        } else if (key.startsWith("insertentry")) {
            model.setEntryCurrentRowIndex(entry, model.insertEntryRow(entry, focus));
        } else if (focus < model.getEntryRowCount(entry)) {
            DynamicObject source = model.getEntryRowEntity(entry, focus);
            DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
            copy.getValues().putAll(source.getValues());
            model.createNewEntryRow(entry, model.getEntryRowCount(entry), copy);
        }
        OperationResult result = new OperationResult();
        print("operation", key + " " + entry + " " + model.getEntryRowCount(entry) + " rows");
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (IFormPlugin p : plugins.getPlugIns()) {
            ((AbstractFormPlugin) p).afterDoOperation(after);
        }
        return result;
    }

    /**
     * The link is only printed and nothing is opened, unlike the platform's view, which has the
     * client open it.
     */
    public void openUrl(String url) {
        print("openUrl", url);
    }

    /**
     * The download is only printed; no file is fetched or sent to a client.
     */
    public void download(String url) {
        print("download", url);
    }

    /**
     * Unlike the platform's view, which shows the result to the user, this prints only the
     * result's message and, in brackets, the messages of its errors and validation entries, joined
     * by "; ".
     */
    public void showOperationResult(OperationResult result) {
        StringBuilder errors = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(i -> errors.append(errors.length() == 0 ? "" : "; ").append(i.getMessage()));
        print("showOperationResult", result.getMessage() + (errors.length() == 0 ? "" : " [" + errors + "]"));
    }

    public void returnDataToParent(Object data) {
        print("returnDataToParent", data);
        returnData = data;
    }

    /** What the page handed back to its opener (returnDataToParent), which the opener's closedCallBack gets when it closes. */
    private Object returnData;
    /** Set once the page is closed: no page of the session finds it by its id any more. */
    private boolean closed;

    /** Set by the step "events:close": a page closed by its plug-ins' own code asks them first (beforeClosed), as the host's does (for every page of the run). */
    static boolean asksOnClose;
    /** Set while the page's plug-ins hear beforeClosed: a close they ask for then goes ahead without asking again. */
    private boolean asking;

    public void close() {
        close(asksOnClose);
    }

    /**
     * The page closes (the step "pages" lists those still open), unless, when it asks, one of its plug-ins cancels beforeClosed, heard first:
     * its plug-ins' pageRelease; gone from its opener (its tab or container no longer holds it); when its opener asked for a call
     * back on showing it (CloseCallBack), the opener's plug-in of that class (any, when none is named) hears closedCallBack
     * with the data the page handed back.
     */
    void close(boolean ask) {
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent closing = new kd.bos.form.events.BeforeClosedEvent(this);
        for (IFormPlugin p : asking || !ask ? java.util.Collections.<IFormPlugin>emptyList() : new java.util.ArrayList<>(plugins.getPlugIns())) {
            asking = true;
            try {
                ((AbstractFormPlugin) p).beforeClosed(closing);
            } finally {
                asking = false;
            }
        }
        if (closing.isCancel() || closed) {
            return;
        }
        closed = true;
        if (shownCloses) {
            print("close", parameter.getFormId());
        }
        kd.bos.mvc.cache.PageCache.share(getPageId(), null);
        if (parent != null) {
            parent.children.values().remove(this);
        }
        // the host drops the closed page: its plug-ins release what the page held
        for (IFormPlugin p : new java.util.ArrayList<>(plugins.getPlugIns())) {
            ((AbstractFormPlugin) p).pageRelease(new java.util.EventObject(this));
        }
        kd.bos.form.CloseCallBack back = parameter.getCloseCallBack();
        if (back != null && parent != null) {
            for (IFormPlugin p : new java.util.ArrayList<>(parent.plugins.getPlugIns())) {
                if (back.getClassName() == null || back.getClassName().equals(p.getClass().getName())) {
                    ((AbstractFormPlugin) p).closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(parent, back.getActionId(), returnData));
                }
            }
        }
    }
}
