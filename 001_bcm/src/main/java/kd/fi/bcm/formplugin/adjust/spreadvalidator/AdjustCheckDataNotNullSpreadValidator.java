/*
 * For each entry row, gathers the names of the dimension columns whose cell has no membid and
 * reports them all in one error on that row.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * Every dimension cell of an entry row must hold a member.
 */
public class AdjustCheckDataNotNullSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        iterator(row -> {
            // Insertion order keeps header order, so empty Account and Entity cells give
            // "[Account, Entity]" in the message.
            Set<String> emptyDims = new LinkedHashSet<>(8);
            forEachDimCell(row, (dim, cell) -> {
                if (cell == null || cell.getUserObject("membid") == null) {
                    emptyDims.add(dim.getName());
                }
            });
            if (!emptyDims.isEmpty()) {
                addErrorMessage(row, String.format(ResManager.loadKDString("以下维度%s成员为空，请检查。",
                        "AdjustCheckDataNotNullValidator_1", "fi-bcm-business", new Object[0]), emptyDims));
            }
        });
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataNotNullSpreadValidator";
    }
}
