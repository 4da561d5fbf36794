// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.launcher;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host's other kinds of entry point, each called as the host calls it; what they answer is printed. */
final class Modes {
    private Modes() {
    }

    private static Object instance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** A JSON text, or the JSON content of the file it names. */
    private static Object jsonArg(String s) throws Exception {
        return JSON.parse(Files.isRegularFile(Paths.get(s)) ? new String(Files.readAllBytes(Paths.get(s)), "UTF-8") : s);
    }

    private static String print(Object o) {
        return o == null || o instanceof String || o instanceof Number || o instanceof Boolean ? String.valueOf(o)
                : JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
    }

    /** Calls a (maybe protected) method the host calls on a plug-in, found by name and argument count up the class tree. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** task <class> [key=value...]: the scheduler runs the task with its parameters (JSON values parsed). */
    static void task(String[] args) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), Launcher.json(Launcher.text(args[i].substring(eq + 1))));
        }
        ((AbstractTask) instance(args[1])).execute(RequestContext.get(), params);
        System.out.println("task: done");
    }

    /** webapi <class> <json>: a custom web API request with its parameters; prints the API result. */
    @SuppressWarnings("unchecked")
    static void webapi(String[] args) throws Exception {
        Object plugin = instance(args[1]);
        ApiResult r = (ApiResult) call(plugin, "doCustomService", (Map<String, Object>) jsonArg(args[2]));
        System.out.println("result: " + print(r));
    }

    /**
     * import <class> <entity> <rows.json> [option=value...]: a batch import of rows into an entity, as the import page
     * hands it to a batch import plug-in (beforeSave, save) or an import plug-in (init, then beforeImportData and
     * importData per row), with the options chosen on the page (importtype: "new" unless given). The import page's
     * parent (the list it was opened from) is given by parentcache:key=value and parentset:field=value.
     */
    @SuppressWarnings("unchecked")
    static void importRows(String[] args) throws Exception {
        Object plugin = instance(args[1]);
        JSONArray rows = (JSONArray) jsonArg(args[3]);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_importstart");
        p.setCustomParam("BillFormId", args[2]);
        RecordingView view = new RecordingView(new HashMap<>(), p);
        RecordingView parent = (RecordingView) view.getParentView();
        Map<String, Object> options = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            String key = args[i].substring(args[i].indexOf(':') + 1);
            String name = key.substring(0, key.indexOf('='));
            String value = Launcher.text(key.substring(key.indexOf('=') + 1));
            if (args[i].startsWith("parentcache:")) {
                parent.seed(name, value);
            } else if (args[i].startsWith("parentparam:")) {
                parent.getFormShowParameter().setCustomParam(name, Launcher.json(value));
            } else if (args[i].startsWith("parentset:")) {
                parent.getModel().getDataEntity().set(name, Launcher.typed(parent.getModel(), name, value));
            } else {
                options.put(name, value);
            }
        }
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).setView(view);
        }
        if (plugin instanceof BatchImportPlugin) {
            BatchImportPlugin batch = (BatchImportPlugin) plugin;
            ImportContext ctx = new ImportContext(view);
            ctx.getOption().put("importtype", batch.getDefaultImportType());
            ctx.getOption().putAll(options);
            batch.setContext(RequestContext.get(), ctx, new ArrayList<>());
            List<ImportBillData> bills = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                bills.add(new ImportBillData(rows.getJSONObject(i), i, i));
            }
            ImportLogger logger = new ImportLogger().setTotal(bills.size());
            call(batch, "beforeSave", bills, logger);
            ApiResult r = bills.isEmpty() ? null : (ApiResult) call(batch, "save", bills, logger);
            logger.getLogCache().forEach((row, logs) -> System.out.println("row " + row + ": " + logs));
            System.out.println("result: " + print(r));
        } else {
            IImportPlugin importer = (IImportPlugin) plugin;
            Map<String, Object> params = new HashMap<>(Collections.singletonMap("BillFormId", args[2]));
            kd.bos.form.plugin.impt.ImportConfig conf = new kd.bos.form.plugin.impt.ImportConfig();
            conf.setView(view);
            params.put("ImportConf", conf);
            importer.init(params);
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> data = rows.getJSONObject(i);
                Map<String, Object> option = new HashMap<>(Collections.singletonMap("importtype", "new"));
                option.putAll(options);
                List<ImportLogger.ImportLog> logs = new ArrayList<>();
                List<Object> done = importer.beforeImportData(data, option, logs) ? importer.importData(data, option, logs) : null;
                System.out.println("row " + i + ": " + (done == null ? "skipped" : "imported " + done) + (logs.isEmpty() ? "" : " " + logs));
            }
        }
        System.out.print(view.out);
    }

    /**
     * operation <entity> <opKey> <record.json> [classes]: an operation on records of an entity, as the host runs it with
     * the operation's plug-ins and validators: onPreparePropertys, onAddValidators, the validators, then
     * beforeExecuteOperationTransaction (may cancel), beginOperationTransaction, the operation itself (save/submit/audit
     * keep the records, delete removes them, an operation service does its work), endOperationTransaction,
     * afterExecuteOperationTransaction.
     */
    static void operation(String[] args) throws Exception {
        String entity = args[1];
        String key = args[2];
        Object json = jsonArg(args[3]);
        List<DynamicObject> records = new ArrayList<>();
        for (Object r : json instanceof JSONArray ? (JSONArray) json : Collections.singletonList(json)) {
            records.add(DataFile.record(EntityMetadataCache.getDataEntityType(entity), (JSONObject) r));
        }
        DynamicObject[] data = records.toArray(new DynamicObject[0]);
        String[] classes = java.util.Arrays.copyOfRange(args, 4, args.length);
        String refused = operate(entity, key, data, classes, null);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject d : data) {
            pks.add(d.getPkValue());
        }
        System.out.println("operation: " + key + " " + (refused != null ? refused : entity + " " + pks));
    }

    /**
     * The host's operation on records with its plug-ins, validators and services (class names); answers null when done,
     * else why it was refused or cancelled. Validation errors are shown through the view when there is one, else printed.
     */
    static String operate(String entity, String key, DynamicObject[] data, String[] classes, RecordingView view) throws Exception {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        List<EntityOperateService> services = new ArrayList<>();
        for (String c : classes) {
            Object o = instance(c);
            if (o instanceof AbstractValidator) {
                validators.add((AbstractValidator) o);
            } else if (o instanceof EntityOperateService) {
                services.add((EntityOperateService) o);
            } else {
                plugins.add((AbstractOperationServicePlugIn) o);
            }
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(new PreparePropertysEventArgs());
            p.onAddValidators(add);
        }
        validators.addAll(add.getValidators());
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i], i);
        }
        boolean valid = true;
        for (AbstractValidator v : validators) {
            v.setDataEntities(extended);
            v.setEntityKey(entity);
            v.setOperateKey(key);
            v.validate();
            for (kd.bos.entity.operate.result.OperateErrorInfo e : v.getErrors()) {
                if (view != null) {
                    view.print("validation", e.getMessage());
                } else {
                    System.out.println("validation: " + e.getMessage());
                }
            }
            valid = valid && v.getErrors().isEmpty();
        }
        if (!valid) {
            return "refused";
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            return "cancelled";
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(new BeginOperationTransactionArgs(key, data));
        }
        if ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) {
            SaveServiceHelper.save(data);
        } else if ("delete".equals(key)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject d : data) {
                pks.add(d.getPkValue());
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), pks.toArray());
        }
        for (EntityOperateService s : services) {
            s.execute(data);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(new EndOperationTransactionArgs(key, data));
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(key, data));
        }
        return null;
    }

    /** message <consumer class> <json>: the message queue hands the consumer a message; prints whether it was acknowledged. */
    static void message(String[] args) throws Exception {
        MessageConsumer consumer = (MessageConsumer) instance(args[1]);
        String message = Files.isRegularFile(Paths.get(args[2])) ? new String(Files.readAllBytes(Paths.get(args[2])), "UTF-8") : args[2];
        consumer.onMessage(message, "1", false, new MessageAcker() {
            public void ack(String messageId) {
                System.out.println("message: ack " + messageId);
            }

            public void discard(String messageId) {
                System.out.println("message: discard " + messageId);
            }
        });
    }

    /** skill <class> <json>: the assistant runs a skill with its context (skillNum, startTime, endTime); prints the result. */
    static void skill(String[] args) throws Exception {
        JSONObject json = (JSONObject) jsonArg(args[2]);
        SkillRunContext ctx = new SkillRunContext();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ctx.setSkillNum(json.getString("skillNum"));
        ctx.setStartTime(json.containsKey("startTime") ? date.parse(json.getString("startTime")) : null);
        ctx.setEndTime(json.containsKey("endTime") ? date.parse(json.getString("endTime")) : null);
        System.out.println("result: " + print(((ISkillRunnable) instance(args[1])).pullData(ctx)));
    }

    /**
     * Form step list[@<list control>][:<fields>]: the list's data as the host fetches it: the plug-in (or, for a named
     * list control, that control's listeners) may hand its own data provider; the plug-in sets the filter; the
     * provider's rows (the given fields, else all) are shown.
     */
    static void list(AbstractFormPlugin plugin, RecordingView view, String control, String fields) {
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(view);
        if (control != null) {
            view.types().putIfAbsent(control, kd.bos.list.BillList.class);
            ((kd.bos.list.BillList) view.getControl(control)).createListDataProvider(create);
        } else if (plugin instanceof AbstractListPlugin) {
            ((AbstractListPlugin) plugin).beforeCreateListDataProvider(create);
        }
        ListDataProvider provider = create.getListDataProvider() == null ? new ListDataProvider() : create.getListDataProvider();
        if (provider.getEntityId() == null) {
            String bill = view.getFormShowParameter() instanceof ListShowParameter ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : null;
            for (Map.Entry<String, kd.bos.form.control.Control> c : view.controls().entrySet()) {
                boolean named = control == null || control.equals(c.getKey());
                // the list's entity (BillList.setEntityId), else its bill form id
                bill = named && c.getValue() instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) c.getValue()).getEntityId() != null
                        ? ((kd.bos.list.BillList) c.getValue()).getEntityId() : bill;
            }
            provider.setEntityId(bill != null ? bill : view.getFormShowParameter().getFormId());
        }
        if (!fields.isEmpty()) {
            List<kd.bos.entity.datamodel.ListField> listFields = new ArrayList<>();
            for (String f : fields.split(",")) {
                listFields.add(new kd.bos.entity.datamodel.ListField(f.trim()));
            }
            provider.setListFields(listFields);
            if (control != null) {
                // the named list's fields are those listed, as its metadata gives them (BillList.getListFields), kept for later steps
                ((kd.bos.list.BillList) view.getControl(control)).getListFields().clear();
                ((kd.bos.list.BillList) view.getControl(control)).getListFields().addAll(listFields);
            }
        }
        SetFilterEvent filter = new SetFilterEvent(view, new ArrayList<>());
        if (plugin instanceof AbstractListPlugin) {
            ((AbstractListPlugin) plugin).setFilter(filter);
        }
        if (control != null && RecordingView.listFilterListeners) {
            // then (step filters:listeners) the named list's own SetFilterListeners, as the host's list fires them
            ((kd.bos.list.BillList) view.getControl(control)).setFilter(filter, plugin);
        }
        if (filter.getCustomQFilters() != null) {
            // the plug-in's own filters (setCustomQFilters, getCustomQFilters().add) join the query, as the host's list does
            filter.getQFilters().addAll(filter.getCustomQFilters());
        }
        if (control != null && ((kd.bos.list.BillList) view.getControl(control)).getQueryFilterParameter() != null) {
            // the filter the plug-in put on the named list (BillList.setQueryFilterParameter) joins the query
            kd.bos.entity.filter.FilterParameter fp = ((kd.bos.list.BillList) view.getControl(control)).getQueryFilterParameter();
            filter.getQFilters().addAll(fp.getQFilters());
            if (fp.getFilter() != null) {
                filter.getQFilters().add(fp.getFilter());
            }
        }
        kd.bos.entity.filter.FilterParameter set = control == null ? null : ((kd.bos.list.BillList) view.getControl(control)).getFilterParameter();
        if (set != null) {
            // and so does the one it set (BillList.setFilterParameter), as the list's refresh takes it
            filter.getQFilters().addAll(set.getQFilters());
            if (set.getFilter() != null) {
                filter.getQFilters().add(set.getFilter());
            }
        }
        provider.setQFilters(filter.getQFilters());
        // the order the plug-in set on the event, else on the named list (BillList.setOrderBy), as its refresh takes it
        String listOrder = control == null ? null : ((kd.bos.list.BillList) view.getControl(control)).getOrderBy();
        provider.setOrderByExpr(filter.getOrderBy() != null && !filter.getOrderBy().isEmpty() ? filter.getOrderBy() : listOrder);
        kd.bos.dataentity.entity.DynamicObjectCollection page = provider.getData(0, 0);
        // the columns: what each row held as queried (a value a plug-in adds to a row is not a column of the list)
        Map<DynamicObject, List<String>> columns = new java.util.IdentityHashMap<>();
        // (a reference the row holds for the list's fields of the referenced record stands for those fields' columns)
        page.forEach(r -> {
            List<String> keys = new ArrayList<>();
            for (String k : r.getValues().keySet()) {
                if (k.endsWith(".id") && provider.getListFields().stream().noneMatch(f -> f.getFieldName().equals(k)) && entry(provider, k) != null) {
                    // the entry key the list adds is no column
                    continue;
                }
                List<String> through = new ArrayList<>();
                provider.getListFields().forEach(f -> {
                    if (f.getFieldName().startsWith(k + ".") && !r.getValues().containsKey(f.getFieldName())) {
                        through.add(f.getFieldName());
                    }
                });
                keys.addAll(through.isEmpty() ? java.util.Collections.singletonList(k) : through);
            }
            columns.put(r, keys);
        });
        // the page's rows are packaged as the host does before showing them: the plug-in's and the list's beforePackageData
        // with the page, then one PackageDataEvent per row and column (source the column), whose format value is shown
        List<kd.bos.list.BillList> lists = new ArrayList<>();
        view.controls().forEach((k, c) -> {
            if (c instanceof kd.bos.list.BillList && (control == null || control.equals(k))) {
                lists.add((kd.bos.list.BillList) c);
            }
        });
        kd.bos.entity.datamodel.events.BeforePackageDataEvent before = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(
                lists.isEmpty() ? view : lists.get(0), page);
        if (plugin instanceof AbstractListPlugin) {
            ((AbstractListPlugin) plugin).beforePackageData(before);
        }
        lists.forEach(l -> l.beforePackageData(before));
        // the list holds the page it shows (its current rows)
        for (kd.bos.list.BillList l : lists) {
            l.getCurrentListAllRowCollection().clear();
            for (DynamicObject r : page) {
                kd.bos.entity.datamodel.ListSelectedRow shownRow = new kd.bos.entity.datamodel.ListSelectedRow(r.getPkValue() != null ? r.getPkValue() : r.get("id"));
                shownRow.setNumber(r.getValues().get("number") instanceof String ? (String) r.getValues().get("number") : null);
                shownRow.setName(r.getValues().get("name") instanceof String ? (String) r.getValues().get("name") : null);
                for (String k : r.getValues().keySet()) {
                    // a row of an entry's row: its id is the row's entry key
                    shownRow.setEntryPrimaryKeyValue(k.endsWith(".id") && entry(provider, k) != null ? r.getValues().get(k) : shownRow.getEntryPrimaryKeyValue());
                }
                l.getCurrentListAllRowCollection().add(shownRow);
            }
        }
        for (int i = 0; i < page.size(); i++) {
            DynamicObject row = page.get(i);
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String key : columns.getOrDefault(row, new ArrayList<>(row.getValues().keySet()))) {
                Object v = row.get(key);
                // a field of an entry is the column of its key within the entry, as the host keys the list's columns
                kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(new kd.bos.entity.list.column.ColumnDesc(
                        entry(provider, key) != null ? key.substring(key.indexOf('.') + 1) : key, row.getDynamicObjectType().getProperties().get(key)), row, i);
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).packageData(cell);
                }
                lists.forEach(l -> l.packageData(cell));
                // a reference column shows the record's name (its id when it has none)
                v = v instanceof kd.bos.dataentity.entity.ILocaleString ? ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() : v;
                shown.put(key, cell.getFormatValue() != null ? cell.getFormatValue() : v instanceof DynamicObject
                        ? (((DynamicObject) v).get("name") != null ? ((DynamicObject) v).getString("name") : ((DynamicObject) v).getPkValue()) : v);
            }
            view.print("row", shown);
        }
    }

    /** The entry of the list's entity a field path starts with (null when none). */
    private static String entry(ListDataProvider provider, String field) {
        int dot = field.indexOf('.');
        return dot > 0 && kd.bos.entity.EntityMetadataCache.getDataEntityType(provider.getEntityId()).getProperty(field.substring(0, dot))
                instanceof kd.bos.entity.property.EntryProp ? field.substring(0, dot) : null;
    }

    /**
     * Form step columns[@<list>]:<key>,...: the list's columns as the host makes them, one per key; the plug-in's
     * beforeCreateListColumns and the list's CreateListColumnsListeners may change them; printed in order (caption, hidden).
     */
    static void columns(AbstractFormPlugin plugin, RecordingView view, String control, String keys) {
        List<kd.bos.list.IListColumn> columns = new ArrayList<>();
        for (String key : keys.split(",")) {
            kd.bos.list.ListColumn c = new kd.bos.list.ListColumn();
            c.setKey(key.trim());
            c.setListFieldKey(key.trim());
            c.setFieldName(key.trim());
            columns.add(c);
        }
        if (control != null) {
            view.types().putIfAbsent(control, kd.bos.list.BillList.class);
        }
        kd.bos.list.BillList list = control == null ? null : view.getControl(control);
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(list == null ? view : list, columns);
        if (plugin instanceof AbstractListPlugin) {
            ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
        }
        if (list != null) {
            list.createListColumns(args);
        }
        List<String> shown = new ArrayList<>();
        for (kd.bos.list.IListColumn c : args.getListColumns()) {
            kd.bos.dataentity.entity.LocaleString caption = c instanceof kd.bos.list.ListColumn ? ((kd.bos.list.ListColumn) c).getCaption() : null;
            shown.add(c.getListFieldKey() + (caption == null ? "" : " " + caption.getLocaleValue()) + (c.getVisible() == 0 ? " (hidden)" : ""));
        }
        view.print("columns", shown);
    }

    /**
     * Form step query:<class>: the report form's query: the filter holds the form's field values, the custom parameters
     * those of the form; the form plug-in sees it before the query plug-in runs; the rows are shown.
     */
    static void query(AbstractFormPlugin plugin, RecordingView view, String queryClass) throws Throwable {
        ReportQueryParam param = plugin instanceof AbstractReportFormPlugin ? ((AbstractReportFormPlugin) plugin).getQueryParam() : new ReportQueryParam();
        view.getModel().getDataEntity().getValues().forEach((k, v) -> param.getFilter().addFilterItem(k, v));
        param.getCustomParam().putAll(view.getFormShowParameter().getCustomParams());
        param.getFilter().getCommFilter().putAll(RecordingView.commFilters);
        if (plugin instanceof AbstractReportFormPlugin) {
            ((AbstractReportFormPlugin) plugin).beforeQuery(param);
        }
        AbstractReportListDataPlugin query = (AbstractReportListDataPlugin) instance(queryClass);
        query.setQueryParam(param);
        DataSet rows = query.query(param, null);
        // the page's report list (the control known as one, else reportlistap) holds the rows of its last query
        String list = view.types().entrySet().stream().filter(e -> kd.bos.report.ReportList.class.isAssignableFrom(e.getValue())).map(Map.Entry::getKey)
                .findFirst().orElse("reportlistap");
        view.types().putIfAbsent(list, kd.bos.report.ReportList.class);
        List<kd.bos.dataentity.entity.DynamicObject> held = view.<kd.bos.report.ReportList>getControl(list).getReportModel().getRows();
        held.clear();
        for (Row r : rows) {
            Map<String, Object> row = new LinkedHashMap<>();
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("reportrow");
            for (Field f : r.getRowMeta().getFields()) {
                row.put(f.getName(), r.get(f.getName()));
                type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(f.getName(), Object.class, null));
            }
            view.print("row", row);
            kd.bos.dataentity.entity.DynamicObject o = new kd.bos.dataentity.entity.DynamicObject(type);
            o.getValues().putAll(row);
            held.add(o);
        }
    }
}
