/*
 * Runs the real-time conversion handler for one organisation, E01, on a data file in which that
 * organisation can't be set up. The printed output must show that the run reached E01 and counted
 * it as failed with the run's own error text, rather than ending on an uncaught exception.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J16: the real-time conversion job (RealTimeJobConvertHandler) on an organisation whose run can't be set up. */
class J16RealTimeConvertTest {

    /**
     * E01 has no default currency (j13/realtime-nocurrency.json): the job reports E01 failed with the run's own failure, as the calculation
     * job does, not a NullPointerException from the conversion status update (McConvertExecuteService.afterExecuteService, mended).
     */
    @Test
    void anOrganisationThatCannotBeSetUpIsReportedWithItsFailure() throws Exception {
        // These ids are those of realtime-nocurrency.json: base 20000 plus 1001, 1201, 1301, 1401
        // and 1501, the layout J16RealTimeJobTest builds from a base.
        SimpleItem model = new SimpleItem(21001L, "M17");
        SimpleItem scenario = new SimpleItem(21201L, "FY");
        SimpleItem year = new SimpleItem(21301L, "FY2026");
        SimpleItem period = new SimpleItem(21401L, "M12");
        FixedItem item = FixedItem.newOne(model, scenario, year, period);
        item.setOrgList(Collections.singletonList(new SimpleItem(21501L, "E01")));
        // The context takes model, a null second argument, year, period, scenario and false, in
        // that order; the FixedItem carries the same members plus the one-organisation list.
        ExecuteContext ctx = new ExecuteContext(model, null, year, period, scenario, false);
        // Both objects reach the handler as byte-serialized strings wrapped in double quotes, the
        // same form the calculation handler gets.
        String out = Launcher.run("task", "kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobConvertHandler", "data:" + J13Data.copy("realtime-nocurrency.json"),
                "fixedItem=\"" + ObjectSerialUtil.toByteSerialized(item) + "\"", "executeContext=\"" + ObjectSerialUtil.toByteSerialized(ctx) + "\"");
        // Attempt 1 of 1 at progress 0 shows the organisation was started before it failed.
        assertTrue(out.contains("progress: 0 正在进行第 1 / 1 次执行，组织 E01\n"), out);
        assertTrue(out.contains("customdata: {failOrgList=[E01], error={E01=组织[E01]执行时出现异常。 }, successOrgList=[], success=false}"), out);
    }
}
