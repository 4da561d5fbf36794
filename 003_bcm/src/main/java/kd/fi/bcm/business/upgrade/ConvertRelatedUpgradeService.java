/*
 * Script upgrade for one model that replaces the process member CS with IRpt. It rewrites
 * conversion-difference and user-defined conversion formulas and repoints member ranges from the
 * deleted CS member to IRpt. It also runs a script on leaf exchange-rate entities that sets
 * AuditTrail ATNone equal to EntityInput. saveData runs these three steps in that order.
 */
package kd.fi.bcm.business.upgrade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 脚本升级
 *
 */
public class ConvertRelatedUpgradeService extends AbstractUpgradeService {

    public ConvertRelatedUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    @Override
    protected void readyUpgradeData() {
    }

    @Override
    protected void saveData() {
        saveConvertDiff();
        saveUserdefCvtFormula();
        saveExchangeRate();
    }

    /**
     * 替换成员切面中的“CS”函数
     * 
     *
     */
    private void saveConvertDiff() {
        // Only the formula fields and the entry member ids are loaded, so the save writes back
        // this narrowed object.
        String properties = "leftformula, lformulatemp, rightformula, rformulatemp, vformula, entryentity.memberid";
        QFilter filter = new QFilter("model", "=", context.getModelId());
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_convertdiffentity", properties, new QFilter[] {filter});
        for (DynamicObject dy : dys) {
            // Literal replacement of the quoted token "BP.CS"; any other spelling of the member is
            // left unchanged.
            dy.set("leftformula", dy.getString("leftformula").replace("\"BP.CS\"", "\"BP.IRpt\""));
            dy.set("lformulatemp", dy.getString("lformulatemp").replace("\"BP.CS\"", "\"BP.IRpt\""));
            dy.set("rightformula", dy.getString("rightformula").replace("\"BP.CS\"", "\"BP.IRpt\""));
            dy.set("rformulatemp", dy.getString("rformulatemp").replace("\"BP.CS\"", "\"BP.IRpt\""));
            dy.set("vformula", dy.getString("vformula").replace("\"BP.CS\"", "\"BP.IRpt\""));
        }
        SaveServiceHelper.save(dys);

        // 表内过程成员 替换映射关系
        Long bp_csid = context.getDel_bps().get("CS");
        QFBuilder qfIRpt = new QFBuilder("model", "=", Long.valueOf(context.getModelId()));
        qfIRpt.and("number", "=", "IRpt");
        DynamicObject memberIRpt = QueryServiceHelper.queryOne("bcm_processmembertree", "id", qfIRpt.toArray());

        if(bp_csid != null && memberIRpt!= null) {
            // Every range row that points at the old CS id is moved to the IRpt member id.
            DB.execute(DBRoute.of("bcm"), "UPDATE t_bcm_condiffmembrange SET fmemberid = " + memberIRpt.getString("id")
                    + " WHERE fmemberid = " + bp_csid.toString());
        }

    }

    /**
     * 自定义换算公式替换“CS”函数
     * 
     *
     */
    private void saveUserdefCvtFormula() {
        String properties = "convertformula, cvtformulaechoed";
        QFilter filter = new QFilter("model", "=", context.getModelId());
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_userdefcvtformula", properties, new QFilter[] {filter});
        for (DynamicObject dy : dys) {
            // The same quoted-token replacement is applied to both the stored formula and its
            // echoed display form.
            dy.set("convertformula", dy.getString("convertformula").replace("\"BP.CS\"", "\"BP.IRpt\""));
            dy.set("cvtformulaechoed", dy.getString("cvtformulaechoed").replace("\"BP.CS\"", "\"BP.IRpt\""));
        }
        SaveServiceHelper.save(dys);
    }

    
     /**
     * 对汇率组织的明细成员执行脚本：ATNone = EntityInput
     * 
     *
     */
    private void saveExchangeRate() {
        QFilter qf = new QFilter("model", "=", context.getModelId());
        // Restricted to leaf members marked as exchange-rate organisations in this model.
        qf.and("isexchangerate", "=", Boolean.valueOf(true));
        qf.and("isleaf", "=", Boolean.valueOf(true));
        // A set, so a number returned more than once is passed to the script only once.
        Set<String> numbers = new HashSet<>();
        QueryServiceHelper.query("bcm_entitymembertree", "id, number", qf.toArray())
                          .forEach(org -> numbers.add(org.getString("number")));

        // Builds the expression AuditTrail ATNone = AuditTrail EntityInput on the context cube,
        // scoped to those entity numbers.
        RunScriptBuilder run = new RunScriptBuilder(context.getCube());
        run.appendV(new PairList().addPair("AuditTrail", "ATNone"));
        run.appendEqualSign();
        run.appendV(new PairList().addPair("AuditTrail", "EntityInput"));
        run.endRunExpress();
        run.addDimensionScope(PresetConstant.ENTITY_DIM, numbers.toArray(new String[0]));
        run.runScript();
    }
    
    
    
    
}
