// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void setItemValueByID(String name, Object id, int row);

    void setItemValueByNumber(String name, String number, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int createNewEntryRow(String entry);

    int insertEntryRow(String entry, int row);

    int createNewEntryRow(String entry, int row, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entry, int count);

    int[] batchCreateNewEntryRow(String entry, TableValueSetter setter);

    int[] batchCreateNewEntryRow(String entry, DynamicObject rowData, int count);

    int[] batchInsertEntryRow(String entry, int row, int count);

    int[] appendEntryRow(String entry, int row, int count);

    void moveEntryRowUp(String entry, int row);

    void moveEntryRowDown(String entry, int row);

    String getChangeDesc();

    void deleteEntryRow(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    void clearNoDataRow();

    void beginInit();

    void endInit();

    boolean isInitialized();

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void createNewData();

    DynamicObject loadReferenceData(MainEntityType type, Object pk);

    void addDataModelChangeListener(kd.bos.entity.datamodel.events.IDataModelChangeListener listener);
}
