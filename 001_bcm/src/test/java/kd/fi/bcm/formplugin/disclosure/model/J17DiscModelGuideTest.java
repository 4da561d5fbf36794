/*
 * Drives the model wizard one page at a time. Each run starts on the given tab with model source 1
 * and an existing-model choice, applies the given steps, then clicks next. On step one, that
 * choice decides which model list is visible. Step two creates the selected model in the shared
 * data copy and grants user 1 on it, and it throws when no model is selected.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J17: the wizard creates a disclosure model on a chosen consolidation model, with its creator as administrator. */
class J17DiscModelGuideTest {
    private static final String GUIDE = DiscModelGuide.class.getName();

    /**
     * Every run sets the three wizard pages and both combos, then appends a click on next after
     * the given steps.
     */
    private static String next(String data, String page, String... more) {
        String[] args = {"form", "fidm_modelguide", GUIDE, data, "app:fidm", "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2",
                "tab:guidecontent=" + page, "init:modelfrom=\"1\"", "init:existmodel=\"1\""};
        // Makes the array one slot longer than the steps, so next is always the last step.
        String[] steps = java.util.Arrays.copyOf(more, more.length + 1);
        steps[more.length] = "click:btnnext";
        return J17Data.run(args, steps);
    }

    @Test
    void stepOneShowsTheModelListAndStepTwoCreatesTheChosenModel() throws Exception {
        // Shared by both steps, so the stored check sees the model created by step two.
        String data = J17Data.copy();
        String first = next(data, "tabpageap");
        // existmodel 1 shows the consolidation list billlistap1 and hides the budget list.
        assertTrue(first.startsWith("setVisible: [billlistap2] = false\nsetVisible: [billlistap1] = true\n") && !first.contains("exception"), first);

        // Step two with model 101 selected switches the visible panel, and its whole output must
        // be exactly these two lines.
        assertEquals("setVisible: [flexpanelap22] = false\nsetVisible: [flexpanelap3] = true\n", next(data, "tabpageap1", "select:billlistap1=bcm_model:101"));
        String stored = J17Data.stored(data);
        // Model 101, numbered M2, is now stored in the file.
        assertTrue(stored.contains("\"id\":101,\"number\":\"M2\",\"name\":\"Model2\""), stored);
        // A permission row links model 101 to user 1.
        assertTrue(stored.matches("(?s).*\"bcm_modelperm\":\\[.*\"fidmmodel\":101.*\"eusers\":1.*"), stored);
    }

    @Test
    void aBudgetModelSourceShowsTheBudgetModelListThatStepTwoReads() throws Exception {
        // existmodel 2 picks the budget model source.
        String out = J17Data.run(new String[] {"form", "fidm_modelguide", GUIDE, J17Data.copy(), "app:fidm",
                "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2", "tab:guidecontent=tabpageap", "init:modelfrom=\"1\"",
                "init:existmodel=\"2\""}, "click:btnnext");
        assertTrue(out.contains("setVisible: [billlistap2] = true\nsetVisible: [billlistap1] = false\n") && !out.contains("exception"), out);
    }

    @Test
    void stepTwoWithoutAModelStaysWithATip() throws Exception {
        // Step two is clicked with nothing selected in the list.
        String out = next(J17Data.copy(), "tabpageap1");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 请选择体系。\n"), out);
    }
}
