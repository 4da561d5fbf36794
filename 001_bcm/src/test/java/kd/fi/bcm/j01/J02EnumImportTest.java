/*
 * Runs the enum value import plugin over four JSON rows against the Account dimension of model
 * 7101, which it gets as parent page parameters. It checks that each row is skipped with the
 * message for its own mismatch.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DemensionEnumImport;

/** J2 enum value import rules: a row names the page's model and dimension. */
class J02EnumImportTest {
    @Test
    void j02EnumValuesOfAnotherOrUnknownModelOrDimensionAreRefused() throws Exception {
        // the import page of Account in M1 (7101); j01/model2.json adds model M2
        String row = "{\"model_shownumber\":\"%s\",\"dimension_number\":\"%s\",\"name\":\"Rating\",\"datatype\":\"1\",\"enumvalue\":\"12\"}";
        // The rows are, in order: unknown model MX, other model M2, model M1 with dimension
        // Entity, and model M1 with dimension Nothing. Only one check fails per row.
        String out = Launcher.run(J01Data.copyWithExtra("/j01/model2.json"), "import", DemensionEnumImport.class.getName(), "bcm_enumvalue",
                "[" + String.format(row, "MX", "Account") + "," + String.format(row, "M2", "Account") + "," + String.format(row, "M1", "Entity") + ","
                        + String.format(row, "M1", "Nothing") + "]",
                "parentparam:KEY_MODEL_ID=\"7101\"", "parentparam:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"");
        // The row index in each line follows the order of the JSON array built above.
        assertTrue(out.contains("row 0: skipped [系统中不存在导入的体系编码]"), out);
        assertTrue(out.contains("row 1: skipped [导入的体系编码和页面选择的体系编码不一致]"), out);
        assertTrue(out.contains("row 2: skipped [导入的维度和页面选择的维度不一致]"), out);
        assertTrue(out.contains("row 3: skipped [导入的维度不存在]"), out);
    }
}
