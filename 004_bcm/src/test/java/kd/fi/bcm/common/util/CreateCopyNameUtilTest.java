/*
 * Checks the copy names that CreateCopyNameUtil builds from rows already saved in a test entity,
 * for both the name field and the number field.
 */
package kd.fi.bcm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CreateCopyNameUtilTest {

    /**
     * Each name is saved as its own row, with the same text in name and number, and with one save
     * call per row.
     */
    private static void save(String entity, String... names) {
        for (String name : names) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("name", name);
            row.set("number", name);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    @Test
    void copyNameTakesTheNextNumberAfterExistingCopies() {
        save("test_copyname", "Rpt", "Rpt_copy", "Rpt_copy1", "Rpt_copy3", "Rpt_copy3_copy1");
        // The existing numbered copies are 1 and 3, so the next is 4: gaps are not filled, and
        // Rpt_copy3_copy1 does not count as a copy of Rpt. Other has no copies, so its numbering
        // starts at 1.
        assertEquals("Rpt_copy4", CreateCopyNameUtil.createCopyName("Rpt", "_copy", "test_copyname", new QFBuilder()));
        assertEquals("Other_copy1", CreateCopyNameUtil.createCopyName("Other", "_copy", "test_copyname", new QFBuilder()));
        // With 5 as the last argument, the test expects Rpt_copy4 cut to its first five
        // characters.
        assertEquals("Rpt_c", CreateCopyNameUtil.createCopyName("Rpt", "_copy", "test_copyname", new QFBuilder(), 5));
    }

    @Test
    void numberSuffixSkipsNonNumericCopies() {
        save("test_copynumber", "N01_copyX", "N01_copy2");
        // Only the suffix is returned. N01_copyX carries no number, so the highest number is 2 and
        // the result is _copy3.
        assertEquals("_copy3", CreateCopyNameUtil.getCopyNumberOrNameSuffix("number", "N01", "_copy", "test_copynumber", new QFBuilder()));
    }
}
