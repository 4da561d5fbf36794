/*
 * Builds the explanatory text shown when clearing model data finds dimension combinations that
 * cannot be deleted, and writes it into the form's "largetextfield". After new data is created,
 * setTextOfTips reads three custom parameters from the show parameter: a Base64-serialized map of
 * entry lists, a list of tip codes and a header message. It uses the tip codes to choose which
 * lists to pass to appendMsg. appendMsg numbers the sections in order, adds localized instructions
 * to each, and calls appendDim to print every entry in a section as labelled fields.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ModelOlapClearCheckInfoPlugin extends AbstractBaseFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tip text only after the base class has finished creating the new data, so the
        // value set in appendMsg goes into the freshly created model.
        setTextOfTips();
    }

    private void setTextOfTips() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // "checkInfos" arrives as a Base64-serialized map keyed "noOpen", "merged" and "adjust".
        // "tips" lists the codes of the sections to show. "msg" is the header line.
        Map<String,List<String>> checkInfos = (Map<String,List<String>>)SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("checkInfos"));
        List<String> tips = (List<String>) formShowParameter.getCustomParam("tips");
        String defaultMsg = (String) formShowParameter.getCustomParam("msg");

        // Code "1" selects the noOpen list, "2" the merged list and "3" the adjust list, and null
        // is passed for each unselected section so appendMsg skips it. A selected key that is
        // absent from checkInfos also yields null and is skipped.
        if (tips.contains("1") && tips.contains("2") && tips.contains("3")) {
            List<String> noOpened = checkInfos.get("noOpen");
            List<String> merged = checkInfos.get("merged");
            List<String> adjust = checkInfos.get("adjust");
            appendMsg(noOpened, merged, adjust, defaultMsg);
        } else if (tips.contains("1") && tips.contains("2")) {
            List<String> noOpened = checkInfos.get("noOpen");
            List<String> merged = checkInfos.get("merged");
            appendMsg(noOpened, merged, null, defaultMsg);
        } else if (tips.contains("1") && tips.contains("3")) {
            List<String> noOpened = checkInfos.get("noOpen");
            List<String> adjust = checkInfos.get("adjust");
            appendMsg(noOpened, null, adjust, defaultMsg);
        } else if (tips.contains("2") && tips.contains("3")) {
            List<String> merged = checkInfos.get("merged");
            List<String> adjust = checkInfos.get("adjust");
            appendMsg(null, merged, adjust, defaultMsg);
        } else if(tips.contains("1")){
            List<String> noOpened = checkInfos.get("noOpen");
            appendMsg(noOpened, null, null, defaultMsg);
        } else if(tips.contains("2")){
            List<String> merged = checkInfos.get("merged");
            appendMsg(null, merged, null, defaultMsg);
        } else {
            List<String> adjust = checkInfos.get("adjust");
            appendMsg(null, null, adjust, defaultMsg);
        }
    }

    /**
     * Each non-null list becomes one numbered section: three instruction lines followed by one
     * line per entry. The finished text replaces the field value.
     */
    private void appendMsg(List<String> noOpened, List<String> merged, List<String> adjust, String defaultMsg) {
        String noOpenMsg1 = ResManager.loadKDString("需要开启无法删维度组织对应的期间；", "ModelOlapClearCheckInfoPlugin_0", "fi-bcm-formplugin");
        String noOpenMsg2 = ResManager.loadKDString("操作路径:【期间管理】-【打开数据期间】，打开期间后重新执行清除数据操作；", "ModelOlapClearCheckInfoPlugin_1", "fi-bcm-formplugin");
        String noOpenMsg3 = ResManager.loadKDString("以下是无法删除维度组合的对应期间，仅展示了前10条：", "ModelOlapClearCheckInfoPlugin_2", "fi-bcm-formplugin");

        String mergedMsg1 = ResManager.loadKDString("需要打回无法删除维度组织对应期间的流程；", "ModelOlapClearCheckInfoPlugin_3", "fi-bcm-formplugin");
        String mergedMsg2 = ResManager.loadKDString("操作路径:【智能合并】-【流程处理】-【打回】，打回报表后重新执行清除数据操作；", "ModelOlapClearCheckInfoPlugin_4", "fi-bcm-formplugin");
        String mergedMsg3 = ResManager.loadKDString("以下是无法删除维度组合对应智能合并流程已提交的期间，仅展示了前10条：","ModelOlapClearCheckInfoPlugin_5","fi-bcm-formplugin");

        String adjustMsg1 = ResManager.loadKDString("需要对无法删除的维度组合的分录进行反审核；","ModelOlapClearCheckInfoPlugin_6","fi-bcm-formplugin");
        String adjustMsg2 = ResManager.loadKDString("操作路径:【查询分析】-【调整抵销查询】-【新增】，在【维度过滤】中输入需要删除的维度组合点击【查询】按钮，找到审核的分录点击【打回】,打回后执行数据清除操作；", "ModelOlapClearCheckInfoPlugin_7", "fi-bcm-formplugin");
        String adjustMsg3 = ResManager.loadKDString("以下是调整抵销分录生成的维度组合，需反审核调整抵销分录,仅展示前10条；", "ModelOlapClearCheckInfoPlugin_8", "fi-bcm-formplugin");

        String org = ResManager.loadKDString("组织：", "ModelOlapClearCheckInfoPlugin_9", "fi-bcm-formplugin");
        String scenario = ResManager.loadKDString("情景：", "ModelOlapClearCheckInfoPlugin_10", "fi-bcm-formplugin");
        String year = ResManager.loadKDString("财年：", "ModelOlapClearCheckInfoPlugin_11", "fi-bcm-formplugin");
        String period = ResManager.loadKDString("期间：", "ModelOlapClearCheckInfoPlugin_12", "fi-bcm-formplugin");
        String process = ResManager.loadKDString("过程：", "ModelOlapClearCheckInfoPlugin_13", "fi-bcm-formplugin");
        String rptNum = ResManager.loadKDString("调整抵销分录编码：", "ModelOlapClearCheckInfoPlugin_14", "fi-bcm-formplugin");

        // defaultMsg must be non-null, because the StringBuilder(String) constructor throws on
        // null.
        StringBuilder msg = new StringBuilder(defaultMsg);
        // Uses the platform line separator, so breaks are "\n" or "\r\n" depending on the server
        // OS.
        String enter = System.getProperty("line.separator");
        msg.append(enter);
        if (noOpened != null) {
            msg.append("1.");
            msg.append(noOpenMsg1).append(enter).append(noOpenMsg2).append(enter).append(noOpenMsg3).append(enter);
            noOpened.forEach(noOpen -> {
                appendDim(noOpen, msg, org, scenario, year, period, null, null,enter);
            });
        }

        if (merged != null) {
            // Numbering stays consecutive: merged is "2." only when the noOpen section was printed
            // first.
            String index = noOpened != null ? "2." : "1.";
            msg.append(index);
            msg.append(mergedMsg1).append(enter).append(mergedMsg2).append(enter).append(mergedMsg3).append(enter);
            merged.forEach(mer -> {
                appendDim(mer, msg, org, scenario, year, period, null, null,enter);
            });
        }
        if (adjust != null) {
            // Examples: with both noOpen and merged present, adjust is "3."; with neither, "1.";
            // with exactly one of them, "2.".
            String index = "";
            if (noOpened != null && merged != null) {
                index = "3.";
            } else if(noOpened == null && merged == null){
                index = "1.";
            }else {
                index = "2.";
            }
            msg.append(index);
            msg.append(adjustMsg1).append(enter).append(adjustMsg2).append(enter).append(adjustMsg3).append(enter);
            adjust.forEach(adj -> {
                // Only adjust entries get the process and entry-code labels, so only they print
                // the two extra fields.
                appendDim(adj, msg, org, scenario, year, period, process, rptNum,enter);
            });
        }

        this.getModel().setValue("largetextfield", msg.toString());
    }

    /**
     * Splits one entry on ";" and prints org, scenario, year and period from the first four parts.
     * Entries with any part count other than 4 or 6 are skipped silently. For example, "A;B;C;D"
     * becomes the four labels joined by commas, "…A,…B,…C,…D", followed by a line break.
     */
    private void appendDim(String noOpen, StringBuilder msg, String org, String scenario, String year, String period, String process, String rptNum,String enter) {
        String[] dims = noOpen.split(";");
        if(dims.length == 4 || dims.length == 6){
            msg.append(org).append(dims[0]).append(",");
            msg.append(scenario).append(dims[1]).append(",");
            msg.append(year).append(dims[2]).append(",");
            msg.append(period).append(dims[3]);

            // When both labels are present, parts 5 and 6 are printed as the process and the entry
            // code. A 6-part entry without labels prints only its first four parts.
            if(!StringUtils.isEmpty(process) && !StringUtils.isEmpty(rptNum)){
                msg.append(",");
                msg.append(process).append(dims[4]).append(",");
                msg.append(rptNum).append(dims[5]).append(enter);
            }else {
                msg.append(enter);
            }
        }
    }
}
