/*
 * Renders one disclosure module into the placeholder run of a Word template. createModule reads
 * the module JSON from the render context and writes a highlighted message when that JSON is
 * absent. When the dataResult code is not "0000", the result message is rendered as a variable
 * field instead. Otherwise it dispatches on the module type: table-of-contents and report-info
 * modules rewrite the run here, and every other matched type goes to its own binder class.
 * Exceptions from binding are logged and turned into a highlighted error message naming the module
 * through writeError.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;

public class WordModuleUtils {

    /**
     * Shared by createModule and writeError for logging caught exceptions.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordModuleUtils.class);

    public static void createModule(RenderContext<JSONObject> context) {
        String msg;
        JSONObject moduleProperties = context.getThing();
        // Without a model the localized message replaces the placeholder and nothing else is
        // rendered.
        if (moduleProperties == null) {
            msg = ResManager.loadKDString("渲染组件时，组件数据模型为空，请重新生成或预览！", "FidmCalculate_6", "fi-bcm-formplugin", new Object[0]);
            writeError(context, msg);
            return;
        }
        Long moduleId = moduleProperties.getLong("id");
        String moduleType = moduleProperties.getString("type");
        String moduleName = moduleProperties.getString("name");
        try {
            // A missing code defaults to "0000", so a module without a dataResult code counts as
            // successful.
            String code = DisclosureJsonHelper.getValue(moduleProperties, "dataResult", "code", "0000");
            if (!"0000".equals(code)) {
                msg = DisclosureJsonHelper.getValue(moduleProperties, "dataResult", "message", "");
                // A failure code renders the result message through VarPoi's field instead of the
                // module content.
                VarPoi.bind(context, moduleId, msg);
                return;
            }
            if (ModuleEnum.TOC.getType().equals(moduleType)) {
                bindToc(context, moduleProperties);
            } else if (ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
                bindReportInfo(context, moduleProperties);
            } else if (ModuleEnum.VAR.getType().equals(moduleType)) {
                VarPoi.bind(context, moduleProperties);
            } else if (ModuleEnum.PIE.getType().equals(moduleType)) {
                PiePoi.bind(context, moduleProperties);
            } else if (ModuleEnum.DOUGHNUT.getType().equals(moduleType)) {
                DoughnutPoi.bind(context, moduleProperties);
            } else if (!ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType) && !ModuleEnum.STACKED_BAR.getType().equals(moduleType) && !ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType) && !ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {
                if (ModuleEnum.LINE.getType().equals(moduleType)) {
                    LinePoi.bind(context, moduleProperties);
                } else if (ModuleEnum.AREA.getType().equals(moduleType)) {
                    AreaPoi.bind(context, moduleProperties);
                } else if (!ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType) && !ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {
                    if (ModuleEnum.TABLE.getType().equals(moduleType)) {
                        TablePoi.bind(context, moduleProperties);
                    } else if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
                        ReportSectionPoi.bind(context, moduleProperties);
                    }
                } else {
                    LineColumnarPoi.bind(context, moduleProperties);
                }
            } else {
                BarPoi.bind(context, moduleProperties);
            }
        } catch (Exception ex) {
            logger.error("ModuleGeneral bind error", ex);
            // The module name fills the %s, so the reader sees which module failed.
            msg = String.format(ResManager.loadKDString("%s:组件生成错误，请检查日志！", "AnaysisHelperSettingPlugin_13", "fi-bcm-formplugin", new Object[0]), moduleName);
            writeError(context, msg);
        }

    }

    /**
     * The label comes from dataResult.data.labelName, defaulting to "Table of Contents", and the
     * run becomes yellow-shaded, bold, italic, underlined 16pt text.
     */
    private static void bindToc(RenderContext<JSONObject> context, JSONObject moduleProperties) {
        JSONObject jsonObject = DisclosureJsonHelper.getJsonObject(moduleProperties, "dataResult", "data");
        String thing = DisclosureJsonHelper.getValue(jsonObject, "labelName", "Table of Contents");
        XWPFRun oldRun = context.getRun();
        // Reuses the run properties when present, otherwise creates them, and then adds a shading
        // element filled with hex ffff00.
        CTShd ctShd = (oldRun.getCTR().isSetRPr() ? oldRun.getCTR().getRPr() : oldRun.getCTR().addNewRPr()).addNewShd();
        ctShd.setFill("ffff00");
        oldRun.setText(thing, 0);
        oldRun.setBold(true);
        oldRun.setFontSize(16);
        oldRun.setItalic(true);
        oldRun.setUnderline(UnderlinePatterns.SINGLE);
    }

    /**
     * Writes dataResult.data.text, empty when absent, and keeps the run's existing formatting.
     */
    private static void bindReportInfo(RenderContext<JSONObject> context, JSONObject moduleProperties) {
        JSONObject jsonObject = DisclosureJsonHelper.getJsonObject(moduleProperties, "dataResult", "data");
        String thing = DisclosureJsonHelper.getValue(jsonObject, "text", "");
        XWPFRun oldRun = context.getRun();
        oldRun.setText(thing, 0);
    }

    /**
     * Uses the same yellow shading, bold and 16pt as the table of contents, without italic or
     * underline. Its own exceptions are only logged, because it also runs inside createModule's
     * catch.
     */
    private static void writeError(RenderContext<JSONObject> context, String msg) {
        try {
            XWPFRun oldRun = context.getRun();
            CTShd ctShd = (oldRun.getCTR().isSetRPr() ? oldRun.getCTR().getRPr() : oldRun.getCTR().addNewRPr()).addNewShd();
            ctShd.setFill("ffff00");
            oldRun.setText(msg, 0);
            oldRun.setBold(true);
            oldRun.setFontSize(16);
        } catch (Exception ex) {
            logger.error("ModuleGeneral writeError error", ex);
        }

    }
}
