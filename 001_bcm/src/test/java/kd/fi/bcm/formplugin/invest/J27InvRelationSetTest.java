package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J27: relation search settings open on the user's model with the default flags and the model's custom relation types. */
class J27InvRelationSetTest {

    @Test
    void opensOnTheUsersModelWithItsCustomRelationTypes() throws Exception {
        String out = Launcher.run("form", "bcm_invrelation_set", InvrelationSearchSetPlugin.class.getName(),
                "data:" + J26Data.copy("j27-relationset.json"), "field:model=bcm_model");
        assertTrue(out.contains("setValue: model = 1\nsetValue: directeown = false\n"), out);
        assertTrue(out.contains("setValue: accuracy = 2\n"), out);
        // only types after the five built-in ones are listed, in their order
        assertTrue(out.contains("setValue: typenumber[0] = UD1\nsetValue: typename[0] = Custom A\nsetValue: status[0] = true\n"
                + "setValue: typenumber[1] = UD2\n"), out);
    }
}
