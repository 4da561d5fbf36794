/*
 * Drives a batch import of one entity. invokeOperation opens the import page with BillFormId set,
 * setContext reads that back into entityName, and save runs each batch. Rows share state through
 * their data maps: before any object is built, save puts id there and, for stored matches,
 * existingRecordDy. Errors collect in one map keyed by a row's start index or by a primary key,
 * and save looks up both when logging.
 */
package kd.fi.bcm.formplugin.importhelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Common import of one entity: each row is validated, matched with its stored record by getDbOld
 * and saved as new, overriding or both, as the import type asks. Errors are logged per row.
 */
public abstract class AbsCommonImport extends BatchImportPlugin {

    /**
     * Values of the importtype option. Any other value runs the mixed path that updates stored
     * rows and inserts the rest.
     */
    protected static final String IMPORT_TYPE_NEW = "new";
    protected static final String IMPORT_TYPE_OVERRIDE = "override";

    /** The entity imported: the form the import page was opened for, unless a subclass names another. */
    protected String entityName;

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // With no context or no view, entityName is set to null.
        IFormView view = ctx == null ? null : ctx.getView();
        entityName = view == null ? null : (String) view.getFormShowParameter().getCustomParam("BillFormId");
        return this;
    }

    /** Opens the import page of the entity with the given import plug-in. */
    public static void invokeOperation(String entityName, String importPlugin, CloseCallBack closeCallBack, long modelId,
            ApplicationTypeEnum appType, IFormView view, String listName) {
        // Builds the parameters of bos_importstart. These are one plugin entry naming importPlugin
        // and the model, plus BillFormId, ListName, and the model id under both modelid and
        // BcmModelId. ServiceAppId is added only when appType is given.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("bos_importstart");
        // A LinkedHashMap keeps the plugin keys in the order they are put.
        Map<String, Object> plugin = new LinkedHashMap<>(8);
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", importPlugin);
        plugin.put("Enabled", true);
        plugin.put("rowKey", null);
        plugin.put("modelid", modelId);
        showParam.setCustomParam("plugins", Collections.singletonList(plugin));
        // setContext later reads this BillFormId back into entityName.
        showParam.setCustomParam("BillFormId", entityName);
        showParam.setCustomParam("ListName", listName);
        showParam.setCustomParam("modelid", modelId);
        showParam.setCustomParam("BcmModelId", modelId);
        if (appType != null) {
            showParam.setCustomParam("ServiceAppId", appType.getAppnum());
        }
        // The page opens modal, and closeCallBack is handed to it for when it closes.
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(closeCallBack);
        view.showForm(showParam);
    }

    protected String getImportType() {
        // Falls back to getDefaultImportType when there is no context or the option is absent. Any
        // present value is used through toString.
        Object type = ctx == null ? null : ctx.getOption().get("importtype");
        return type == null ? getDefaultImportType() : type.toString();
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>(0);
    }

    @Override
    protected ApiResult save(List<ImportBillData> billDatas, ImportLogger logger) {
        // First pass: rows that validateBillData rejects are logged as failed and dropped. Only
        // valid rows reach the id step and the write.
        List<ImportBillData> valid = new ArrayList<>(billDatas.size());
        for (ImportBillData bill : billDatas) {
            Optional<String> msg = validateBillData(bill);
            if (msg.isPresent()) {
                logger.log(bill.getStartIndex(), msg.get()).fail();
            } else {
                valid.add(bill);
            }
        }
        Map<Object, String> errorMap;
        String type = getImportType();
        // In new mode every row gets a fresh id and is inserted. In override mode only rows with a
        // stored record are updated. In any other mode, rows with a stored record are updated and
        // the rest inserted.
        if (IMPORT_TYPE_NEW.equals(type)) {
            updateWithNewId(valid);
            errorMap = saveNew(valid);
        } else if (IMPORT_TYPE_OVERRIDE.equals(type)) {
            // In override mode, rows with no stored record lose any id they carried, and
            // saveOverride then leaves them out.
            updateWithExistId(valid, false);
            errorMap = saveOverride(valid);
        } else {
            // With addNew true, rows with no stored record keep whatever id they arrived with.
            updateWithExistId(valid, true);
            errorMap = saveOverrideNew(valid);
        }
        // Second pass: a row's error is sought first by its start index, then by its id. This is
        // because buildErrorMap keys by start index for row lists and by primary key for object
        // arrays. For example, a row at start index 7 with id 42 is failed if the map holds key 7
        // or key 42.
        for (ImportBillData bill : valid) {
            String msg = errorMap.get(bill.getStartIndex());
            if (msg == null) {
                msg = errorMap.get(bill.getData().get("id"));
            }
            if (msg != null) {
                logger.log(bill.getStartIndex(), msg).fail();
            }
        }
        // Runs after every row has been logged, whatever failed.
        afterImport();
        // Returns success even when rows failed. Failures are reported through the logger calls
        // above, and the map goes back as data.
        return ApiResult.success(errorMap);
    }

    /**
     * Accepts every row by default. A subclass returns a message to fail that row before any id is
     * given.
     */
    protected Optional<String> validateBillData(ImportBillData bill) {
        return Optional.empty();
    }

    /**
     * By default no stored record is found, so unless this is overridden, override mode writes
     * nothing and the mixed mode inserts every row. It is called twice per row on those paths,
     * once to set ids and once to split rows, so both calls must agree.
     */
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        return Optional.empty();
    }

    /**
     * Gets rows that already carry their new id under id.
     */
    protected abstract DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList);

    /**
     * Gets rows whose id is the stored record's key, with that record under existingRecordDy.
     */
    protected abstract DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList);

    /** Gives each row the id of its stored record, kept under existingRecordDy for the update; with addNew, rows without one are left new. */
    protected void updateWithExistId(List<ImportBillData> rowdatas, boolean addNew) {
        for (ImportBillData row : rowdatas) {
            Optional<DynamicObject> old = getDbOld(row);
            if (old.isPresent()) {
                // The stored primary key replaces any id from the file, so the update targets that
                // record.
                row.getData().put("id", old.get().getPkValue());
                row.getData().put("existingRecordDy", old.get());
            } else if (!addNew) {
                row.getData().remove("id");
            }
        }
    }

    /** Gives each row a new id. */
    protected void updateWithNewId(List<ImportBillData> rowdatas) {
        for (ImportBillData row : rowdatas) {
            // Overwrites any id the row brought, so in new mode a row never targets an existing
            // key.
            row.getData().put("id", DBServiceHelper.genGlobalLongId());
        }
    }

    protected Map<Object, String> saveNew(List<ImportBillData> billDataList) {
        // Inserts every given row and starts from an empty error map.
        return batchInsert(billDataList, new HashMap<>(16));
    }

    protected Map<Object, String> batchInsert(List<ImportBillData> billDataList, Map<Object, String> errorMap) {
        try {
            // All rows go in one save. If it throws, every row in the batch gets the same message
            // keyed by start index, and on success the map is returned unchanged.
            batchInsertDBOpt(billDataList);
        } catch (Exception e) {
            buildErrorMap(billDataList, e, errorMap);
        }
        return errorMap;
    }

    protected Map<Object, String> saveOverride(List<ImportBillData> billDataList) {
        Map<Object, String> errorMap = new HashMap<>(16);
        // Rows with no stored record are skipped: they are neither written nor added to the error
        // map.
        List<ImportBillData> exists = new ArrayList<>(billDataList.size());
        for (ImportBillData bill : billDataList) {
            if (getDbOld(bill).isPresent()) {
                exists.add(bill);
            }
        }
        try {
            batchUpdateDBOpt(exists);
        } catch (Exception e) {
            buildErrorMap(exists, e, errorMap);
        }
        return errorMap;
    }

    protected Map<Object, String> batchUpdate(List<ImportBillData> billDataList, Map<Object, String> errorMap) {
        try {
            // Same as batchInsert but runs the update save.
            batchUpdateDBOpt(billDataList);
        } catch (Exception e) {
            buildErrorMap(billDataList, e, errorMap);
        }
        return errorMap;
    }

    protected Map<Object, String> saveOverrideNew(List<ImportBillData> billDataList) {
        // Inserts new rows first, then updates the rest into the same map, and a failed insert
        // does not stop the update. For example, with row A stored and row B not, B is inserted
        // and A updated; if only the update throws, only A gets the message.
        List<ImportBillData> exists = new ArrayList<>(billDataList.size());
        List<ImportBillData> news = new ArrayList<>(billDataList.size());
        for (ImportBillData bill : billDataList) {
            (getDbOld(bill).isPresent() ? exists : news).add(bill);
        }
        Map<Object, String> errorMap = saveNew(news);
        try {
            batchUpdateDBOpt(exists);
        } catch (Exception e) {
            buildErrorMap(exists, e, errorMap);
        }
        return errorMap;
    }

    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        // An empty list skips the save, so no save call is made with an empty array.
        if (!billDataList.isEmpty()) {
            SaveServiceHelper.save(buildInsertDynamicObject(billDataList));
        }
    }

    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        if (!billDataList.isEmpty()) {
            SaveServiceHelper.save(buildUpdateDynamicObject(billDataList));
        }
    }

    protected Map<Object, String> buildErrorMap(List<ImportBillData> billDataList, Exception e, Map<Object, String> errorMap) {
        for (ImportBillData bill : billDataList) {
            // Falls back to toString when getMessage is null, so every entry has text.
            errorMap.put(bill.getStartIndex(), e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return errorMap;
    }

    protected Map<Object, String> buildErrorMap(DynamicObject[] dys, Exception e, Map<Object, String> errorMap) {
        // Keys by primary key instead, and save finds these entries through each row's id.
        for (DynamicObject dy : dys) {
            errorMap.put(dy.getPkValue(), e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return errorMap;
    }

    /**
     * Hook called after all rows are written and logged. It does nothing by default.
     */
    protected void afterImport() {
    }
}
