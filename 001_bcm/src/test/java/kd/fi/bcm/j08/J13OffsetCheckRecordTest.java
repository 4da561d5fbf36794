/*
 * Checks that the check-record button on saved elimination 2601 opens the check main page with the
 * record's template and the scheme of its organisation. The page comes from
 * J13OffsetRecollectTest.savedEntryPage, run on the model-1001 data joined with the linked-record
 * resource.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J13 RptAdjustOffsetPlugin: the entry page (J13OffsetSheetsTest.offsetDraft) of a saved elimination. */
class J13OffsetCheckRecordTest {

    /** btn_viewcheckrecord on elimination 2601, which check record CK0001 (CT11, of an organisation of scheme 1102) was eliminated into: the check page opens on it. */
    @Test
    void checkRecordButtonOpensTheCheckPageOfTheRecordsTemplate() throws Exception {
        Path data = J08Data.join("../../../../" + J13OffsetSheetsTest.model1001(), "../j13/checklinked.json");
        String out = J13OffsetRecollectTest.savedEntryPage(data, 2601L, "item:btn_viewcheckrecord");
        // Only the start of the showForm line is matched here and only its tail below, so the
        // order of the parameters between them is left open.
        assertTrue(out.contains("showForm: bcm_checkmainpage {myorg=bcm_entitymembertree{id=1501, "), out);
        // the record's template and the scheme of the record's organisation, the entry's own scenario, year and period
        assertTrue(out.endsWith(", periodId=1401, cslscheme=1102, modelId=1001, scenarioId=1201, checkImpdNumber=CT11, yearId=1301}\n"), out);
    }
}
