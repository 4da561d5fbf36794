/*
 * Checks that the link service refuses a formula whose org or fiscal-year argument names no member
 * of the model, answering with exception text.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J29: RefFormulaLinkMsService.getLinkParam names a formula argument of no member (J29FormulaServiceTest's link of A1 to T1). */
class J29RefFormulaLinkTest {

    @Test
    void aLinkFormulaNamingAnOrgOrYearOfNoMemberIsRefused() {
        // %s fills the first five formula arguments, while the sixth and seventh stay T1 and B2,
        // so only the org or the year differs between the calls.
        String ask = "{\"commParam\":{\"model\":2900000000001,\"Entity\":2900000000101,\"Scenario\":2900000000151,\"Year\":2900000000131,"
                + "\"Period\":2900000000141,\"Currency\":2900000000161},\"param\":{\"A1\":[%s,\"\\\"T1\\\"\",\"\\\"B2\\\"\"]}}";
        assertEquals("exception: kd.bos.exception.KDBizException: 未查询到对应组织，请检查联查公式", Launcher.run("service", "RefFormulaLinkMsService",
                "getLinkParam", String.format(ask, "\"\\\"O9\\\"\",\"\",\"\",\"\",\"\""), J29Store.data("J29_model")).trim());
        // The third argument is the year. FY2099 is absent from the store that the first call
        // loaded, which this call relies on.
        assertEquals("exception: kd.bos.exception.KDBizException: 未查询到对应财年，请检查联查公式", Launcher.run("service", "RefFormulaLinkMsService",
                "getLinkParam", String.format(ask, "\"\",\"\",\"\\\"FY2099\\\"\",\"\",\"\"")).trim());
    }
}
