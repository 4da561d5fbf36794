/*
 * Holds the field keys of the bcm_invelimtemplate entity as string constants, along with the keys
 * of its relation-type and entry fields. One helper joins a subset of them into a comma-separated
 * select list. No state is kept. Callers read the constants directly or call getAllSelectFields
 * when querying the template.
 */
package kd.fi.bcm.common.constant.invest.elimtpl;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;

public final class InvElimTemplateConstant {
    public static final String ENTITY_TYPE = "bcm_invelimtemplate";
    public static final String ID = "id";
    public static final String MODIFIER = "modifier";
    public static final String MODIFY_TIME = "modifytime";
    public static final String CREATOR = "creator";
    public static final String CREATE_TIME = "createtime";
    public static final String MODEL = "model";
    public static final String SCENARIO = "scenario";
    public static final String BILLNO = "billno";
    public static final String NAME = "name";
    public static final String TEMPLATE_CATALOG = "templatecatalog";
    public static final String STATUS = "billstatus";
    public static final String REMARK = "remark";
    //关系类型
    public static final String INVRELATYPE = "invrelatype";
    //关系类型编码
    public static final String INVRELATYPENUM = "invrelatypenum";
    //关系类型分类
    public static final String CATEGORIZED = "categorized";

    //关系类型基数
    public static final String INVRELATYPEBASE = "invrelatypebase";

    public static final String JOURNALTYPE = "journaltype";
    //单户取数
    public static final String ISCVTALONE = "iscvtalone";

    public static final String PROCESS = "process";
    /**
     * 核算模板分录
     **/
    public static final String INVELIMTPLENTRY = "invelimtplentry";

    public static final String ADJUSTMENT = "adjustment";

    public static final String SCENARIOS = "scenarios";

    public static final String SCENARIOMEB = "scenariomeb";

    /**
     * Always throws, so no instance of this class can exist; the message comes from resource key
     * FormPluginConstant_0 with the class name filled in.
     */
    private InvElimTemplateConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
    }

    /**
     * Joins ten keys in a fixed order and builds a new string on each call, giving
     * "id,creator,createtime,model,billno,templatecatalog,scenario,billstatus,name,invelimtplentry".
     * Keys such as modifier, remark or journaltype are not included.
     */
    public static String getAllSelectFields() {
        return new StringJoiner(",").add(ID).add(CREATOR)
                .add(CREATE_TIME)
                .add(MODEL).add(BILLNO)
                .add(TEMPLATE_CATALOG)
                .add(SCENARIO)
                .add(STATUS).add(NAME)
                .add(INVELIMTPLENTRY)
                .toString();
    }
}
