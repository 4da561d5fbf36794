/*
 * Runs as a background task that creates one integration scheme for each pair of company code and
 * location name, named SFM_L_<code>_<location>. For each pair, execute puts the pair into the
 * shared params map and calls mapping. That method runs staged steps: check the report rule and
 * dsmapping, create and assign the scheme, map base data, map dimensions, then auto-map. The first
 * failing step writes a bcm_isdimmap_autolog row with its step number and stops that pair. From
 * step 2 on, a failure also sets the scheme's status to 0. A fully successful pair is logged with
 * flag 1 and deal "0".
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description: 生成集成方案及基础数据自动映射的后台程序
 */
public class SchemeAutoTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(SchemeAutoTask.class);

    /**
     * Both companyCodeList and locationNameList must be present and non-empty; otherwise a
     * KDBizException is thrown before any scheme is built. Other keys such as modelID, type, uid
     * and the year and period values pass through to mapping unchanged.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {

        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "SchemeAutoTask_0",
                "fi-bcm-business",  new Object[0]), null);
        List<String> companyCodeList = Lists.newArrayList();
        if (params.containsKey("companyCodeList")) {
            companyCodeList = (List<String>) params.get("companyCodeList");
        }
        int companyCodeListSize = companyCodeList.size();

        List<String> locationNameList = Lists.newArrayList();
        if (params.containsKey("locationNameList")) {
            locationNameList = (List<String>) params.get("locationNameList");
        }
        int locationNameListSize = locationNameList.size();
        if (companyCodeListSize == 0 || locationNameListSize == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("公司编码和源位置信息不能为空！", "SchemeAutoTask_1",
                            "fi-bcm-business",  new Object[0]));
        }

        // Total number of schemes to build, for example 3 company codes × 2 locations = 6 runs.
        int time = companyCodeListSize * locationNameListSize;
        try {
            int i = 0;
            for (String companyCode : companyCodeList) {
                for (String locationName : locationNameList) {
                    String name = "SFM_L_" + companyCode + "_" + locationName;
                    String desc = String.format(ResManager.loadKDString("开始生成第  %1$s / %2$s 个方案，%3$s", "SchemeAutoTask_2",
                            "fi-bcm-business",  new Object[0]), i + 1, time,
                            name);
                    // Progress is computed before each run using integer division. With 6 runs the
                    // loop reports 0, 16, 33, 50, 66 and 83, and never 100.
                    int progress = 100 * i / time;
                    feedbackProgress(progress, desc, null);
                    //取消执行
                    if (isStop()) {
                        stop();
                    }
                    // Putting the pair into the caller's params map is how mapping receives the
                    // current pair; each pass overwrites the previous values.
                    params.put("companyCode", companyCode);
                    params.put("locationName", locationName);
                    mapping(params);
                    i++;
                }
            }
        } catch (Exception e) {
            // An exception that escapes mapping ends the whole loop and is only logged. Errors
            // within a pair are normally handled inside mapping.
            log.error(e);
        }

        // The custom data says "true" whatever happened to each scheme; per-scheme outcomes are
        // only in the autolog rows.
        HashMap<String, Object> result = new HashMap<>(16);
        result.put("success", "true");
        feedbackCustomdata(result);

    }

    /**
     * flag stays 0 and deal stays "1" on every failure path. Only the final success branch sets
     * them to 1 and "0".
     */
    public void mapping(Map<String, Object> params) {
        int flag = 0;
        Long schemeId = null;
        String schemeNumber = null;
        String schemeName = null;
        String step = "";
        String reson = null;
        String note = null;
        Long modelId = 0L;
        String deal = "1";
        DynamicObject dynamicObject = null;
        if (params.containsKey("modelID")) {
            // modelID must be stored as a Long, or the cast throws; when the key is absent the
            // model id stays 0.
            modelId = (Long) params.get("modelID");
        }
        String type = null;
        if (params.containsKey("type")) {
            type = String.valueOf(params.get("type"));
        }
        String uid = null;
        if (params.containsKey("uid")) {
            uid = String.valueOf(params.get("uid"));
        }
        String companyCode = String.valueOf(params.get("companyCode"));

        String locationName = String.valueOf(params.get("locationName"));

        // Built the same way as the name in execute. Because no scheme exists yet in step 0, this
        // value is logged as both the scheme number and the scheme name.
        String number = "SFM_L_" + companyCode + "_" + locationName;

        //节点0：生成集成方案
        //校验reportrule和mapping
        Long ruleID = 0L;
        try {
            String yearName = String.valueOf(params.get("yearName"));
            String periodName = String.valueOf(params.get("periodName"));
            ruleID = AutoISSchemeSingleDimMapped.getInstance().getRuleID(companyCode, String.valueOf(params.get("yearNum")),
                    String.valueOf(params.get("periodNum")), modelId);
            // A rule id of 0 means no effective report rule exists for this company, year, period
            // and model.
            if (ruleID == 0L) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("%s组织没有生效的reportrule，生成集成方案失败!", "SchemeAutoTask_4",
                                "fi-bcm-business",  new Object[0]), yearName + periodName + companyCode));
            }
            QFilter filter = new QFilter("companycode", "=", companyCode);
            filter.and(new QFilter("locationname", "=", locationName));
            filter.and(new QFilter("freportrulesid", "=", ruleID));
            // A matching bcm_dsmapping row must agree on company code, location name and rule id
            // together.
            Boolean hasData = QueryServiceHelper.exists("bcm_dsmapping", new QFilter[] {filter});
            if (!hasData) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("%s组织没有有效的mapping记录，生成集成方案失败！", "SchemeAutoTask_5",
                                "fi-bcm-business",  new Object[0]), yearName + periodName + companyCode));
            }
        } catch (Throwable t) {
            // Any failure in the checks above, including the two KDBizExceptions, is logged as
            // step "0" with a null scheme id.
            step = "0";
            saveLog(flag, modelId, schemeId, number, number, step, getReason(t), note, uid, deal);
            return;
        }

        try {
            // newScheme reads its inputs from params, and only the first scheme it returns is
            // used.
            DynamicObject[] schemeList = SchemeUtil.newScheme(params);
            dynamicObject = schemeList[0];
            schemeId = (Long) dynamicObject.get("id");
            schemeNumber = dynamicObject.getString("number");
            schemeName = dynamicObject.getString("name");
            // execute always sets companyCode, so when called from execute the scheme is always
            // assigned to the company.
            if (params.containsKey("companyCode")) {
                SchemeUtil.assign(String.valueOf(modelId), String.valueOf(schemeId), companyCode);
            }
        } catch (Throwable t) {
            step = "0";
            saveLog(flag, modelId, schemeId, schemeNumber, schemeName, step, getReason(t), note, uid, deal);
            return;
        }

        //节点1：基础数据映射
        Object[] bcmIsbaseentlist;
        try {
            ApiResult result = BcmBaseMappingUtil.doBcmBaseMap(String.valueOf(schemeId));
            // The cast relies on doBcmBaseMap returning the saved-object array as its data.
            bcmIsbaseentlist = (Object[])result.getData();
        } catch (Throwable t) {
            step = "1";
            log.error("基础数据维护错误，方案创建失败,体系id=" + modelId + "方案id=" + schemeId + getReason(t));
            saveLog(flag, modelId, schemeId, schemeNumber, schemeName, step, getReason(t), note, uid, deal);
            return;
        }


        //节点2：非基础数据映射
        List<DynamicObject> lists;
        try {
            // The returned dimension objects become the dimensionList for step 3.
            lists = new BcmISDimMapUtil().isDimMap(modelId, schemeId, type, bcmIsbaseentlist);
        } catch (Throwable t) {
            step = "2";
            // From this step on the scheme exists, so the failure also updates the scheme through
            // errDeal with enable set to 0.
            errDeal(flag, schemeId, schemeNumber, schemeName, modelId, dynamicObject,
                    uid, step, deal, t, 0, null);
            return;
        }

        //节点3：mapping
        try {
            Map<String, Object> param = new HashMap<>(16);
            param.put("modelID", modelId);
            param.put("schemeID", dynamicObject.get("id"));
            param.put("schemeNumber", schemeNumber);
            param.put("dimensionList", lists);
            param.put("baseList", bcmIsbaseentlist);
            param.put("yearNum", params.get("yearNum"));
            param.put("periodNum", params.get("periodNum"));
            param.put("ruleID", ruleID);
            AutoISSchemeSingleDimMapped.getInstance().autoMapped(param);
            // autoMapped reports a handled problem by putting errString into param instead of
            // throwing, so the key is checked after the call.
            Object errString = param.get("errString");
            if (null != errString) {
                step = "3";
                // This path passes enable 1 and has no throwable, so the note is the truncated
                // errString.
                errDeal(flag, schemeId, schemeNumber, schemeName, modelId, dynamicObject,
                        uid, step, deal, null, 1, getNote(String.valueOf(errString)));
                return;
            }
        } catch (Throwable t) {
            step = "3";
            errDeal(flag, schemeId, schemeNumber, schemeName, modelId, dynamicObject,
                    uid, step, deal, t, 0, null);
            return;
        }
        // On success, step is still "", and both reason and note are null in the log.
        flag = 1;
        deal = "0";
        saveLog(flag, modelId, schemeId, schemeNumber, schemeName, step, reson, note, uid, deal);
    }

    private String getReason(Throwable t) {
        // The message combines t.toString(), cut to 500 characters, with the topmost stack frame
        // to show where the error occurred.
        return String.format(ResManager.loadKDString("%1$s,错误位置:%2$s", "SchemeAutoTask_6",
                "fi-bcm-business", new Object[0]), t.toString().length() <= 500 ? t.toString() : t.toString().substring(0, 500),
                t.getStackTrace()[0].toString());
    }

    private String getNote(String note) {

        if (StringUtils.isNotEmpty(note)) {
            // Keeps at most the first 1000 characters; null or empty input is returned unchanged.
            return note.length() <= 1000 ? note : note.substring(0, 1000);
        } else {
            return note;
        }
    }

    /**
     * Sets the scheme's note, status 0 and the given enable value, saves the scheme, then writes
     * the autolog row.
     */
    private void errDeal(int flag, Long schemeId, String schemeNumber, String schemeName, Long modelId,
                         DynamicObject dynamicObject,
                         String uid, String step, String deal, Throwable t, int enable, String note) {
        String reson = null;
        // When a throwable is given, its message replaces the passed note, cut to 1000 characters.
        // If the message is null, the passed note is kept.
        if (null != t) {
            reson = getReason(t);
            String message = t.getMessage();
            if (message != null) {
                note = message.length() < 1000 ? message : message.substring(0, 1000);
            }
        }
        dynamicObject.set("note", note);
        dynamicObject.set("status", 0);
        dynamicObject.set("enable", enable);
        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new DynamicObject[] {dynamicObject});
        saveLog(flag, modelId, schemeId, schemeNumber, schemeName, step, reson, note, uid, deal);
    }

    /**
     * Each call inserts a new log row stamped with the current time. creatorid is null when no uid
     * was passed in params.
     */
    private void saveLog(int flag, Long modelId, Long schemeId, String schemeNumber, String schemeName, String step,
                         String reson,
                         String note, String uid, String deal) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap_autolog");
        Date date = new Date();
        entity.set("creatorid", uid);
        entity.set("createtime", date);
        entity.set("flag", flag);
        entity.set("modelid", modelId);
        entity.set("schemeid", schemeId);
        entity.set("schemenumber", schemeNumber);
        entity.set("schemename", schemeName);
        entity.set("currentstep", step);
        entity.set("reson", reson);
        entity.set("note", note);
        entity.set("deal", deal);
        SaveServiceHelper.save(new DynamicObject[] {entity});
    }

}
