/*
 * Runs the dimension page's member sync on the Currency dimension and checks the result in the
 * stored data. Launcher.run opens the page on the model fixture, clicks the Currency node and
 * presses syncmember. The test checks the completion message, then queries the stored member trees
 * through QueryServiceHelper, always filtered to model 7101.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2: the dimension page's member sync on the Currency dimension, through DimenMemberSyncMsService, from the middle table. */
class J02MemberSyncTest {
    /**
     * Returns the long numbers of all rows of the entity in model 7101 as a set, so the assertions
     * test membership whatever the row order or repeats.
     */
    private static Set<String> longNumbers(String entity) {
        return QueryServiceHelper.query(entity, "longnumber", new QFilter("model", "=", 7101L).toArray()).stream()
                .map(x -> x.getString("longnumber")).collect(Collectors.toSet());
    }

    @Test
    void syncAddsTheMiddleTablesCurrencies() throws Exception {
        // The Currency node must be clicked before syncmember, so the sync acts on that dimension.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model",
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"), "item:syncmember");
        assertTrue(out.contains("showMessage: 同步完成"), out);
        assertTrue(longNumbers("bcm_currencymembertree").contains("Currency!USD"), "currency");
        // The sync also adds the currency under the Process dimension's TCF branch, not only to
        // the currency tree.
        assertTrue(longNumbers("bcm_processmembertree").contains("Process!TCF!USD"), "translated currency");
        // Counting the rows rather than testing contains also shows that exactly one USD member
        // exists in the model after the sync.
        assertEquals(1, QueryServiceHelper.query("bcm_currencymember", "id",
                new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "USD")}).size());
    }
}
