/*
 * Creates the default allocation records that link preset templates to preset business rules for
 * one model. preDefaultRecord returns early when the model's CM006 parameter is on and picks the
 * number sets by application type. It then loads the matching templates and rules of that model
 * and builds one bcm_brallocateentity per template, with setBizRuleId filling in the paired rule.
 * All records are saved in one call at the end.
 */
package kd.fi.bcm.business.bizrule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class BizRuleAllocateServiceHelper {
    /**
     * RPT applications use all eight template and rule numbers. The switch below fixes which
     * template pairs with which rule, not the array position, so CF at index 1 pairs with
     * PresetRule03.
     */
    private static final String[] TempNumbers_RPT = {"BS", "CF", "PL", "BS_FORMULA_EXECUTE", "BS_FORMULA_UNEXECUTE", "CF_FORMULA", "PL_FORMULA_EXECUTE", "PL_FORMULA_UNEXECUTE"};
    private static final String[] BizruleNumbers_RPT = {"PresetRule01", "PresetRule02", "PresetRule03", "PresetRule04", "PresetRule05", "PresetRule06", "PresetRule07", "PresetRule08"};

    /**
     * Other applications get only the three templates BS, CF and PL and the first three rules.
     */
    private static final String[] TempNumbers_NOT_RPT = {"BS", "CF", "PL"};
    private static final String[] BizruleNumbers_NOT_RPT = {"PresetRule01", "PresetRule02", "PresetRule03"};

    /**
     * 预置默认分配记录
     * @param model 业务模型
     * @param app 应用类型
     */
    public static void preDefaultRecord(DynamicObject model,ApplicationTypeEnum app) {
        // When the CM006 model parameter is true, no records are created and nothing is queried.
        if (ConfigServiceHelper.getBoolParam(model.getLong("id"), "CM006")) {
            return;
        }
        long modelId = model.getLong("id");
        String[] TempNumbers;
        String[] BizruleNumbers;
        if(app==ApplicationTypeEnum.RPT){
           TempNumbers=TempNumbers_RPT;
           BizruleNumbers=BizruleNumbers_RPT;
        }else{
            TempNumbers=TempNumbers_NOT_RPT;
            BizruleNumbers=BizruleNumbers_NOT_RPT;
        }
        //查询模板
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("number", "in", TempNumbers);
        QFilter filter2 = new QFilter("number", "in", BizruleNumbers);
        //模板信息
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id, number", new QFilter[]{filter,filter1});
        // Each empty result raises a business exception before any record is built, so a model
        // without presets saves nothing.
        if(templates == null || templates.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("不存在预置的模板！", "BizRuleAllocateServiceHelper_0", "fi-bcm-business", new Object[0]));
        }
        //业规信息
        DynamicObjectCollection bizrules = QueryServiceHelper.query("bcm_bizruleentity", "id, number", new QFilter[]{filter,filter2});
        if(bizrules == null || bizrules.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("不存在预置的业务规则！", "BizRuleAllocateServiceHelper_1", "fi-bcm-business", new Object[0]));
        }

        // There is one record per template row, in query order; duplicate template numbers each
        // get their own record.
        DynamicObject objs[] = new DynamicObject[templates.size()];
        for (int i=0;i<templates.size();i++){
            objs[i] =  BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
            //设置对应模板
            objs[i].set("template",templates.get(i).getLong("id"));
            String tempNumber = templates.get(i).getString("number");
            //设置对应业务规则
            switch (tempNumber) {
                case "BS":
                    setBizRuleId("PresetRule01", objs[i], bizrules);
                    break;
                case "CF":
                    setBizRuleId("PresetRule03", objs[i], bizrules);
                    break;
                case "PL":
                    setBizRuleId("PresetRule02", objs[i], bizrules);
                    break;
                case "BS_FORMULA_EXECUTE":
                    setBizRuleId("PresetRule04", objs[i], bizrules);
                    break;
                case "BS_FORMULA_UNEXECUTE":
                    setBizRuleId("PresetRule05", objs[i], bizrules);
                    break;
                case "CF_FORMULA":
                    setBizRuleId("PresetRule06", objs[i], bizrules);
                    break;
                case "PL_FORMULA_EXECUTE":
                    setBizRuleId("PresetRule07", objs[i], bizrules);
                    break;
                case "PL_FORMULA_UNEXECUTE":
                    setBizRuleId("PresetRule08", objs[i], bizrules);
                    break;
                default:
                    break;
            }
            objs[i].set("model",model.getLong("id"));
            // Each record is preset to run on save but not on open, with execution sequence 1.
            objs[i].set("execseq",1);
            objs[i].set("execwhenopen",0);
            objs[i].set("execwhensave" ,1);
            //设置创建人，修改人信息
            String userId = RequestContext.get().getUserId();
            long currentTime = System.currentTimeMillis();
            objs[i].set("creator",userId);
            objs[i].set("createdate",currentTime);
            objs[i].set("modifier",userId);
            objs[i].set("modifydate",currentTime);
        }
        //批量保存分配记录实体
        SaveServiceHelper.save(objs);
    }

    /**
     * Scans every rule row without stopping, so when several rows share the number the last one
     * wins. With no match, obj is left unchanged.
     */
    private static void setBizRuleId(String number,DynamicObject obj,DynamicObjectCollection bizrules) {
        for (DynamicObject bizrule : bizrules){
            if (number.equals(bizrule.getString("number"))){
                obj.set("bizrule",bizrule.getLong("id"));
            }
        }
    }
}
