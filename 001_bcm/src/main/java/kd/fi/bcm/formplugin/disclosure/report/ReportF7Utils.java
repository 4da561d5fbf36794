/*
 * Shows and fills a form's entity, period and version pickers from a report, choosing between two
 * field sets by model type. initParamsF7 reads the model, toggles which set is visible, then
 * copies the matching report values and caches the report name in the page cache under
 * "Report_Name".
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;

public class ReportF7Utils {

    /**
     * Does nothing for a null modelId. EB models show the epm fields and every other type shows
     * the bcm fields.
     */
    public static void initParamsF7(Long modelId, Long reportId, AbstractFormPlugin plugin){
        if (Objects.isNull(modelId)){
            return;
        }
        DynamicObject dmmodel = DMDataReader.getModel(modelId);
        String modelType = dmmodel.getString("modeltype");
        if (DisModelTypeEnum.EB.getType().equals(modelType)){
            setF7Visable(false,plugin);
        }else {
            setF7Visable(true,plugin);
        }
        setF7Value(modelType,reportId,plugin);
    }


    private static void setF7Visable(boolean visable,AbstractFormPlugin plugin){
        // The two field groups are always shown opposite to each other.
        plugin.getView().setVisible(visable,"bcmentity","bcmfy","bcmperiod");
        plugin.getView().setVisible(!visable,"epmentity","budgetperiod","epmver");
    }

    private static void setF7Value(String type,Long reportId,AbstractFormPlugin plugin){
        String selectFileds ="name,bcmentity,epmentity,year,budgetperiod,period,version";
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", selectFileds, new QFilter("id", "=",reportId).toArray());
        // For EB, epmentity, budgetperiod and version fill the epm pickers. Otherwise bcmentity,
        // year and period fill the bcm pickers.
        if (DisModelTypeEnum.EB.getType().equals(type)){
            plugin.getView().getModel().setValue("epmentity",report.get("epmentity"));
            plugin.getView().getModel().setValue("budgetperiod",report.get("budgetperiod"));
            plugin.getView().getModel().setValue("epmver",report.get("version"));
        }else {
            plugin.getView().getModel().setValue("bcmentity",report.get("bcmentity"));
            plugin.getView().getModel().setValue("bcmfy",report.get("year"));
            plugin.getView().getModel().setValue("bcmperiod",report.get("period"));
        }
        plugin.getView().getPageCache().put("Report_Name",report.getString("name"));
    }
}
