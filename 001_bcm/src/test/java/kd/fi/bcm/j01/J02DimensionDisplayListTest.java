package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2: the dimension page opens on the model handed to it, with its first preset dimension chosen. */
class J02DimensionDisplayListTest {
    @Test
    void opensOnTheModelsDimensions() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"");
        assertTrue(out.contains("setValue: model = 7101"), out);
        assertTrue(out.contains("pageCache.put: select = " + J01Data.id("bcm_dimension", "Entity")), out);
        assertTrue(!out.contains("exception:"), out);
    }
}
