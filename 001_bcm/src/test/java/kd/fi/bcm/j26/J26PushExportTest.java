/*
 * Follows a file export of the push form in three steps that pass data forward. The form opens the
 * job form with the task class and its parameters. The launcher then runs that task with the same
 * parameters, and the task writes a CSV through the attachment service. Finally the form is
 * reopened to receive the job's end, carrying that file's url. The url captured from the task log
 * links the last two steps.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;
import kd.fi.bcm.formplugin.intergration.EADataPushDownloadFile;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J26: the push form's file export (exprtype 1): the job it starts, the file the task writes, the form's answer to the job's end
 *  (data j26/push.json for the form, j26/pushexport.json for the cube). */
class J26PushExportTest {

    /**
     * exprtype 1 selects file export. Separator 2 reaches the job as the semicolon, and
     * iscontaintitle 1 reaches it as containTitle=1 for the header row.
     */
    private static final String SCHEME_61 = "closed:action_scheme={\"schemeId\":\"61\",\"schemeName\":\"Monthly push\",\"schemeNumber\":\"EA01\","
            + "\"schemeApplyScope\":\"1\",\"schemeDescription\":\"\",\"schemeCreator\":\"1\",\"relattableprefix\":\"t_bcm_ea_m01_fact\",\"exprtype\":\"1\","
            + "\"isextractdata\":\"true\",\"iscontaindydata\":\"false\",\"iscontaintitle\":\"1\",\"separator\":\"2\"}";

    @Test
    void fileExportWritesTheSchemesCubeRowsIntoASeparatedFileAndTheFormOffersItsDownload() throws Exception {
        String form = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json"), "param:modelIdCust=1",
                SCHEME_61, "item:btn_exp_scheme");
        // The job form is opened with the name of the same task class the launcher runs below.
        assertTrue(form.contains("showForm: bos_jobform {taskClassname=" + EADataPushDownloadFile.class.getName() + ", params={"), form);
        assertTrue(form.contains("entityIndex=0, modelId=1, separator=;,") && form.contains("containTitle=1,") && form.contains("table=M01}"), form);

        // the task as the scheduler runs it with those parameters; EIRpt asked for: E1's IRpt rows in its own currency (CNY) go out as EIRpt
        String fields = "[\"Entity\",\"Account\",\"Process\",\"Currency\",\"FMONEY\"]";
        // String parameters are passed JSON-quoted, with the maps and list carrying escaped inner
        // quotes. tableFieIdList and selectFieldList are bare arrays naming the same five columns
        // in file order.
        String task = Launcher.run("task", EADataPushDownloadFile.class.getName(), "data:" + J26Data.copy("j26/push.json", "j26/pushexport.json"),
                "tableFieIdList=" + fields, "selectFieldList=" + fields,
                "sql={\"_cubecatalog\":\"M01\",\"selector\":[\"Entity\",\"Account\",\"Process\",\"Currency\"],\"filter\":[{\"p1\":\"Entity\","
                        + "\"p2\":[\"E1\"]},{\"p1\":\"Process\",\"p2\":[\"EIRpt\"]}],\"lazyFilter\":{},\"measures\":[],\"top\":-1}",
                "table=M01", "modelId=1", "DCCurrencyMap=\"{}\"", "nodeCurrMap=\"{\\\"E1\\\":\\\"CNY\\\"}\"", "orgEntityList=\"[\\\"E1\\\"]\"",
                "separator=\";\"", "containTitle=\"1\"", "filename=\"push\"", "entityIndex=0");
        // The task's customdata line carries the written file's url. The path ending in .csv after
        // url= is captured for the read and the download checks.
        Matcher url = Pattern.compile("customdata: \\{.*url=(\\S+\\.csv)").matcher(task);
        // A total of 2 and allExportedFlag false match the two data rows the file holds.
        assertTrue(url.find() && task.contains("allExportedFlag=false") && task.contains("success=true")
                && task.contains("message=数据导出成功,总数据:2"), task);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.group(1))) {
            // The header comes first because containTitle is 1, and every line ends with CRLF. The
            // USD row stays IRpt because USD is not E1's currency.
            assertEquals("Entity;Account;Process;Currency;FMONEY\r\nE1;A1;EIRpt;CNY;12.5\r\nE1;A1;IRpt;USD;2\r\n",
                    IOUtils.toString(in, StandardCharsets.UTF_8));
        }

        // the job form closed with the task's data: the file offered for download; a timed-out export is tipped
        String data = "{\\\"url\\\":\\\"" + url.group(1) + "\\\",\\\"allExportedFlag\\\":\\\"%s\\\",\\\"success\\\":\\\"true\\\",\\\"message\\\":\\\"done\\\"}";
        for (String timedOut : new String[] {"false", "true"}) {
            String done = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json"), "param:modelIdCust=1",
                    "closed:taskfileback={\"taskinfo\":\"{\\\"taskEnd\\\":true,\\\"data\\\":\\\""
                            + String.format(data, timedOut).replace("\\", "\\\\\\") + "\\\"}\"}");
            // Both passes show the message and offer the download of the same url. The timeout tip
            // comes last and only when allExportedFlag is true.
            assertTrue(done.endsWith("showMessage: done\nclient.addAction: download attachment/download.do?path=" + url.group(1) + "\n"
                    + ("true".equals(timedOut) ? "showTipNotification: 导出超时，数据未完全导出。\n" : "")), done);
        }
    }
}
