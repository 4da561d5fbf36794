/*
 * Opens the execution detail report for one data-trace record. linkByDataTrace reads a JSON
 * payload from DataTraceFrom, checks that the named table exists and holds a row whose fidnew
 * equals the payload id, and only then calls showForm. showForm fills a ReportShowParameter from
 * payload fields and dimension members, then shows it in the view. Both steps use the modelId and
 * view given to the constructor.
 */
package kd.fi.bcm.business.linkquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * @Description 数据识别的联查业务逻辑
 **/
public class LinkQueryService {

    private long modelId;

    private IFormView view;

    public LinkQueryService(long modelId,IFormView view){
        this.modelId=modelId;
        this.view = view;
    }


    public void linkByDataTrace(DataTraceFrom dtf, Map<String, String> dimMembers){
        String d = dtf.getD();
        // The payload must carry "table" and "id" here. showForm then reads "currency", "scheme",
        // "executeId" and "id".
        JSONObject json = JSON.parseObject(d);
        String table = json.getString("table");
        Long id = json.getLong("id");
        // Checking the table first gives a missing table the same business message as a missing
        // row, not a SQL error.
        if(!DB.exitsTable(BCMConstant.DBROUTE, table)) {
            throw new KDBizException(ResManager.loadKDString("当前维度组合不存在联查数据或联查数据被清除，不能联查。",
                    "LinkQueryService_1", "fi-bcm-business", new Object[0]));
        }
        String sql = "select fidnew from "+table+" where fidnew = ?";
        DataSet ds = DB.queryDataSet("LinkQueryService", BCMConstant.DBROUTE, sql, new Object[]{id});
        try {
            if(!ds.hasNext()) {
                throw new KDBizException(ResManager.loadKDString("当前维度组合不存在联查数据或联查数据被清除，不能联查。",
                        "LinkQueryService_1", "fi-bcm-business", new Object[0]));
            }
        } finally {
            // Closing in finally releases the dataset whether or not the empty-result check
            // throws.
            ds.close();
        }
        showForm(json,dimMembers);
    }
    public void showForm(JSONObject json, Map<String, String> dimMembers)
    {
        ReportShowParameter param = new ReportShowParameter();
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("执行详情", "DISchemeDataCollectListPlugin_39", "fi-bcm-formplugin", new Object[0]));
        param.setFormId("di_executdetailreport");
        param.setCustomParam("modelId", this.modelId);
        // dimMembers must map "Scenario", "Year", "Period" and "Entity" to member numbers. Year
        // and Period are passed both as resolved ids and as their raw numbers.
        param.setCustomParam("scenarioId", getMemberId("Scenario", dimMembers.get("Scenario")));
        param.setCustomParam("yearId", getMemberId("Year", dimMembers.get("Year")));
        param.setCustomParam("yearNumber",dimMembers.get("Year"));
        param.setCustomParam("periodId", getMemberId("Period", dimMembers.get("Period")));
        param.setCustomParam("periodNumber",dimMembers.get("Period"));
        param.setCustomParam("currencyId", json.getLong("currency"));
        param.setCustomParam("schemeId", json.getLong("scheme"));
        long orgId=getMemberId("Entity", dimMembers.get("Entity"));
        param.setCustomParam("orgId",orgId);
        // The org's consolidation scheme id comes from the "cslscheme.id" property of the resolved
        // Entity member and is unboxed from Long.
        long cslScheme = ((Long) MemberReader.findEntityMemberById(modelId, orgId).getProperty("cslscheme.id")).longValue();
        param.setCustomParam("cslschemeId",cslScheme);
        param.setCustomParam("executeId", json.getLong("executeId"));
        param.setCustomParam("linkId", json.getLong("id"));
        this.view.showForm(param);
    }

    private long getMemberId(String dimNum, String memberNum)
    {
        // A member number is looked up within the model's number and dimension, then its id is
        // returned as a primitive long.
        String modelNum = MemberReader.findModelNumberById(this.modelId);
        return MemberReader.findMemberByNumber(modelNum, dimNum, memberNum).getId().longValue();
    }

}
