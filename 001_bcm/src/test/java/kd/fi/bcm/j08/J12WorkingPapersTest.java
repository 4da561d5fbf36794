package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin;

/** J12: the working-paper designer's base information (bar_info) and layout (btn_dimsetting, then the client's sheet) actions; a paper's debit and credit columns. */
class J12WorkingPapersTest {

    private static final String SHEET = "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"Paper\":{\"name\":\"Paper\",\"rowCount\":\"2000\","
            + "\"columnCount\":\"52\",\"data\":{\"dataTable\":{}}}}}";

    static TemplateModel template(String number, String name) {
        TemplateModel template = new TemplateModel();
        template.setModelId(1L);
        template.setIsOldTemplate(false);
        template.setNumber(number);
        template.setName(name);
        template.setDataUnit("1");
        return template;
    }

    @Test
    void baseInformationIsEditedInItsDialogAndTheLayoutAskedOfTheSheet() throws Exception {
        Path data = J08Data.model();
        String out = Launcher.run("form", "bcm_wptemplate", WorkPaperTemplatePlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "param:template_model=" + ObjectSerialUtil.toByteSerialized(template("WP01", "Paper")), "item:bar_info",
                "closed:callBack4BaseSetting=\"" + ObjectSerialUtil.toByteSerialized(template("WP02", "Receivables")) + "\"", "item:btn_dimsetting",
                "invoke:actionGetSpreadJson=" + SHEET);
        assertTrue(out.contains("showForm: bcm_templateentity {exist=true, templatetype=mergeWP, KEY_MODEL_ID=1, template_model="), out);
        // the dialog's answer (the edited template, serialized) is taken into the header
        assertTrue(out.contains("setValue: number = WP02\nsetValue: name = Receivables\n"), out);
        // the layout dialog is opened once the client hands the sheet back (callback actionGetSpreadJson)
        assertTrue(out.contains("client.invokeControlMethod: template_spread.getSpreadJson[{callback=invokeAction, invokemethod=actionGetSpreadJson}]\n"), out);
        assertTrue(out.contains("showForm: bcm_paper_pagesetting {startcol=-1, startrow=-1, columns=null, type=0, template_model="), out);
    }

    /** A paper column shown as debit and credit (loan show) is split in two; once data is read, an account of credit direction keeps its value in the credit column only. */
    @Test
    void loanShownColumnKeepsTheValueOnTheAccountsSide() throws Exception {
        String out = Launcher.run("form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(),
                "data:" + J08Data.withPaper(true, "merge.json", "mergerun.json", "loan.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(81L),
                "param:yearId=231", "param:periodId=241", "param:scenarioId=221", "param:schemeId=0");
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=1, c=1, v=Amount借方}, {r=1, c=2, v=Amount贷方}]]\n"), out);
        // 1001 is of credit direction (借减贷加): its 30 stays in the credit column only
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=3, v=null, c=1}, {r=3, v=30, c=2}, {r=4, v=null, c=1}, {r=4, v=null, c=2}]]\n"), out);
    }
}
