/*
 * Builds a TableValueSetter from the mapped rows, creates all entry rows in one call between
 * beginInit and endInit, then refreshes the entry control.
 */
package kd.fi.bcm.formplugin.batch;

import java.util.Collection;
import java.util.function.Function;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;

/**
 * Fills an entry grid in one batch: each row is mapped to the values of the given properties, in
 * their order.
 */
public class BatchInsertService<T> {
    private final String entryKey;
    private final String[] properties;

    public BatchInsertService(String entryKey, String[] properties) {
        this.entryKey = entryKey;
        this.properties = properties;
    }

    public int[] batchCreateNewEntryRow(IFormView view, Collection<T> rows, Function<T, Object[]> rowMapper) {
        TableValueSetter setter = new TableValueSetter(properties);
        for (T row : rows) {
            // Each mapped array must list its values in the order of properties.
            setter.addRow(rowMapper.apply(row));
        }
        view.getModel().beginInit();
        int[] created = view.getModel().batchCreateNewEntryRow(entryKey, setter);
        view.getModel().endInit();
        // Refreshes the grid so the client shows the rows created in the model.
        view.updateView(entryKey);
        return created;
    }
}
