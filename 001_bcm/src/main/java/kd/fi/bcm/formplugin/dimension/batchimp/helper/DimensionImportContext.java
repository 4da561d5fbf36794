/*
 * Per-import state, created with the entity name, model, dimension and operation type, which stay
 * fixed, plus mutable collections that helpers fill as rows are processed. ImportContextHolder
 * places it on the thread. BatchImportReadOnlyCache stores lookups in its cache, and the
 * subscribers add rows to dependedNumbers under the number they wait for. The getters return the
 * live maps and list, so callers change the context directly rather than through setters.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * State of one member import: target model and dimension, mode, rows still waiting, and the
 * numbers that waiting rows depend on.
 */
public class DimensionImportContext {

    private final String entityName;
    private final DynamicObject importModel;
    private final DynamicObject importDimension;
    private final ImportOperateType importType;
    /**
     * Both flags stay false until their setters are called.
     */
    private boolean epmApp;
    private boolean modelManager;
    /**
     * Rows held back for later in the import. ImportContextHolder.getAllWaitingImportData returns
     * this same list, not a copy.
     */
    private final List<ImportBillData> waitingImportData = new ArrayList<>(16);
    private final Map<String, Object> newMembNums = new HashMap<>(16);
    private final Map<String, List<ImportBillData>> dependedNumbers = new HashMap<>(16);
    /**
     * Filled by BatchImportReadOnlyCache; a value may be null when its lookup found nothing.
     */
    private final Map<String, Object> cache = new HashMap<>(16);
    private final Map<String, Object> ebMembPermInfo = new HashMap<>(2);

    /**
     * The arguments are stored as given without checks.
     */
    public DimensionImportContext(String entityName, DynamicObject importModel, DynamicObject importDimension, ImportOperateType importType) {
        this.entityName = entityName;
        this.importModel = importModel;
        this.importDimension = importDimension;
        this.importType = importType;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject getImportModel() {
        return importModel;
    }

    public DynamicObject getImportDimension() {
        return importDimension;
    }

    public ImportOperateType getImportType() {
        return importType;
    }

    public boolean isEPMapp() {
        return epmApp;
    }

    public void setEPMapp(boolean epmApp) {
        this.epmApp = epmApp;
    }

    public boolean isModelManager() {
        return modelManager;
    }

    public void setModelManager(boolean modelManager) {
        this.modelManager = modelManager;
    }

    public List<ImportBillData> getWaitingImportData() {
        return waitingImportData;
    }

    /** Numbers of members this import adds, so that children added with them need no parent check. */
    public Map<String, Object> getNewMembNums() {
        return newMembNums;
    }

    /** Rows waiting for the member of a number to be imported first, by that number. */
    public Map<String, List<ImportBillData>> getDependedNumbers() {
        return dependedNumbers;
    }

    /** Numbers the user may not add under ("NEW") or edit ("EDIT"), each a Set of String. */
    public Map<String, Object> getEbMembPermInfo() {
        return ebMembPermInfo;
    }

    /** Lookups kept for the length of the import. */
    public Map<String, Object> getCache() {
        return cache;
    }
}
