package kd.fi.bcm.j29;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/** J35: kinds of upgrade work not run before, each run by name as the host runs its upgrade services (data j29r12/). */
class J35UpgradeKindsR12Test {

    private static void upgrade(String service, String when, String data) throws Exception {
        String out = Launcher.run("service", service, when, "1.0", "1", "bcm", "bcm_upgrade.sql", J34SysToMddR12Test.data("/j29r12/" + data + ".json", null));
        assertTrue(out.contains("\"success\":true"), out);
    }

    @Test
    void checkLinkUpgradeInsertsALinkRowForEachAdjustmentRowOfACheckEntry() throws Exception {
        // rows 1201 (model 1, check entry 1301) and 1203 (model 2, 1302) of a check entry; 1202 of none
        upgrade("CheckLinkAdjustUpgradeService", "afterExecuteSqlWithResult", "J35_checklink");
        assertEquals("[1 1301 1101 1201 4, 2 1302 1102 1203 4]", QueryServiceHelper.query("bcm_adjustlinkmapping", "id,modelid,linkid,elimid,elimentry,biztype", null)
                .stream().map(d -> d.getLong("modelid") % 10 + " " + d.getLong("linkid") % 10000 + " " + d.getLong("elimid") % 10000 + " "
                        + d.getLong("elimentry") % 10000 + " " + d.getString("biztype")).sorted().collect(Collectors.toList()).toString());
    }
}
