/*
 * Runs RateCslSchemeUpgradeService by name for one model and checks the default rate scheme and
 * the RateEntity root it adds. A second run on the same data must add neither of them again.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: a model upgrade step that ServiceFactoryImpl serves by name, started by name. */
class J35UpgradeByNameTest {

    @Test
    void theRateSchemeUpgradeServedByNameAddsTheRateSchemeAndRateRootOfTheGivenModelsOnce() {
        // Kept in a local so that both runs get the same data argument.
        String data = J29Store.data("j29", "J35_rate");
        // Model ids go in as a JSON array. The step returns nothing, which the launcher prints as
        // null.
        assertEquals("null", Launcher.run("service", "RateCslSchemeUpgradeService", "doupgrade", "[2900000000001]", data).trim());
        // Looked up by the number DefaultRateScheme, so the check does not depend on the generated
        // id.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "model,nodetype", new QFilter("number", "=", "DefaultRateScheme").toArray());
        assertEquals(2900000000001L, scheme.getLong("model"));
        assertEquals("1", scheme.getString("nodetype"));
        DynamicObject rateRoot = QueryServiceHelper.queryOne("bcm_entitymembertree", "longnumber,isexchangerate", new QFilter("number", "=", "RateEntity").toArray());
        // The root's longnumber is the dimension number and the member number joined by an
        // exclamation mark.
        assertEquals("Entity!RateEntity", rateRoot.getString("longnumber"));
        assertTrue(rateRoot.getBoolean("isexchangerate"));

        // run again on what it saved: nothing added twice
        Launcher.run("service", "RateCslSchemeUpgradeService", "doupgrade", "[2900000000001]", data);
        // A count of 1 for each number after the second run shows that the step finds what it
        // saved before and does not add it again.
        assertEquals(1, QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter("number", "=", "DefaultRateScheme").toArray()).size());
        assertEquals(1, QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter("number", "=", "RateEntity").toArray()).size());
    }
}
