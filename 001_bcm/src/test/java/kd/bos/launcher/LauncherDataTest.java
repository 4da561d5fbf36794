/*
 * Runs Launcher.run with stub data files and checks what the project code reads from them: OLAP
 * cube cells through a service query, a confirm form's returned remark, a saved extended model,
 * and rows from plain SQL. copy stages each resource file under target/stubs, so a run that writes
 * back to its data file never changes the source tree.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.dataquery.SqlQueryResultPlugin;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;
import kd.fi.bcm.formplugin.disclosure.report.ReportFlowConfirmPlugin;

/** What a data file hands the project, read through project code. */
class LauncherDataTest {

    static String copy(String name) throws Exception {
        // A name with slashes is flattened, so "j01/model" becomes target/stubs/j01-model.json.
        Path data = Paths.get("target", "stubs", name.replace('/', '-') + ".json");
        Files.createDirectories(data.getParent());
        // A name without a slash is looked up in the stubs folder, so "olap" is read from
        // src/test/resources/stubs/olap.json. A name with a slash is read from its own subfolder.
        Files.copy(Paths.get("src/test/resources", (name.indexOf('/') < 0 ? "stubs/" : "") + name + ".json"), data, StandardCopyOption.REPLACE_EXISTING);
        return "data:" + data;
    }

    /** Cube cells of the file's "_olap" section are read by the model's queries, and kept for the next run. */
    @Test
    void cubeCellsOfTheDataFileAreQueriedAndKept() throws Exception {
        String data = copy("olap");
        String[] query = {"service", "AifsMsService", "query", "{\"model\":\"M9\",\"Entity\":\"O2\",\"Account\":\"A1\",\"Year\":\"FY2024\"}",
                "[\"Entity\",\"Account\",\"Year\"]", data};
        // The same query runs twice on the same staged file. The second "7" shows the cells are
        // still there after the first run has rewritten the file.
        assertEquals("7", Launcher.run(query).trim());
        assertEquals("7", Launcher.run(query).trim());
    }

    /** The clicked button is the event's source; a text field left empty hands back "". */
    @Test
    void theConfirmButtonHandsBackTheRemark() {
        String form = ReportFlowConfirmPlugin.class.getName();
        // The first run leaves textareafield without a value and gets an empty remark back. The
        // second sets "Checked" and gets it back.
        assertEquals("returnDataToParent: {remark=}", Launcher.run("form", "fidm_reportflowconfirm", form, "field:textareafield=text", "click:btnok").trim());
        assertEquals("returnDataToParent: {remark=Checked}", Launcher.run("form", "fidm_reportflowconfirm", form, "set:textareafield=Checked", "click:btnok").trim());
    }

    /** Saving an extended data model reads the saved record back from what the writer answers. */
    @Test
    void anExtendedModelIsSavedAndReadBack() throws Exception {
        String out = Launcher.run("form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), copy("j01/model"),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
    }

    /** Plain SQL on a table reads the stored records of its entity (t_<entity>, columns f<field>). */
    @Test
    void aSqlSelectReadsTheStoredRecords() throws Exception {
        // The query names the entity's table as t_bcm_model with f-prefixed columns, and expects
        // record 5 (M9) from the olap data.
        String out = Launcher.run("form", "bcm_sqlqueryresult", SqlQueryResultPlugin.class.getName(), copy("olap"), "param:dbRoute=fi",
                "param:sql=select fid, fnumber from t_bcm_model where fnumber = 'M9'", "show:entryentity");
        assertTrue(out.contains("show: entryentity = [{fid=5, fnumber=M9}]"), out);
    }
}
