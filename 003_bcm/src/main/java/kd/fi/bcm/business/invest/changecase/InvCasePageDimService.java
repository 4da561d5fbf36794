/*
 * Names the properties of the change-case dimension page entity and reads ids and numbers from a
 * loaded DynamicObject of it. Each typed getter delegates to one of two helpers: id getters read
 * the stored "<prop>_id" long, and number getters go through the referenced base-data object to
 * its number. allProperties gives the comma-separated field list to select so that every property
 * these getters read, plus the dimscope entry fields, is loaded.
 */
package kd.fi.bcm.business.invest.changecase;

import kd.bos.dataentity.entity.DynamicObject;

public class InvCasePageDimService {
    public static final String ENTITY_NAME = "bcm_invcasepagedim";
    public static final String MODEL = "model";
    public static final String CASE = "case";
    public static final String YEAR = "year";
    public static final String TAR_PERIOD = "tarperiod";
    public static final String PERIOD = "period";
    public static final String SCENARIO = "scenario";
    public static final String TAR_PARENT_ORG = "tarparentorg";
    public static final String TAR_ORG = "tarorg";
    /**
     * TAR_ORG_NUMBER_F is a dotted path through the tarorg reference to its number, while
     * TAR_ORG_NUMBER names the separate tarorgnumber field on the row itself; the two are
     * different properties.
     */
    public static final String TAR_ORG_NUMBER_F = TAR_ORG + ".number";
    public static final String TAR_ORG_NUMBER = "tarorgnumber";
    public static final String STATUS = "status";
    public static final String ORG = "org";
    public static final String ORG_NUMBER = ORG + ".number";
    /**
     * Paths hop across references: org.parent.number reads the number of the org's parent, two
     * levels away from this row.
     */
    public static final String ORG_PARENT_NUMBER = ORG + ".parent.number";
    public static final String SOURCE_TYPE = "sourcetype";
    public static final String MODIFIER = "modifier";
    public static final String MODIFY_DATE = "modifydate";
    public static final String CREATOR = "creator";
    public static final String CREATE_DATE = "createdate";
    /**
     * DIMENSION and MEM_NUMBERS are sub-fields of dimscope, which is why allProperties selects
     * them as dimscope.dimension and dimscope.memnumbers.
     */
    public static final String DIM_SCOPE = "dimscope";
    public static final String DIMENSION = "dimension";
    public static final String MEM_NUMBERS = "memnumbers";
    public static final String MEM_DELIMITER = ";";

    /**
     * 模型id
     * @param dimPageObject 变动方案维度表
     */
    public static long getModelId(DynamicObject dimPageObject) {
        // Every id getter in this class is a one-line delegation to getBaseDataPropId with the
        // matching property constant, and every number getter to getBaseDataPropNumber.
        return getBaseDataPropId(dimPageObject, MODEL);
    }
    /**
     * 目标期间ID
     * @param dimPageObject 变动方案维度表
     */
    public static long getTarPeriodId(DynamicObject dimPageObject) {
        return getBaseDataPropId(dimPageObject, TAR_PERIOD);
    }

    /**
     * 目标期间number
     * @param dimPageObject 变动方案维度表
     */
    public static String getTarPeriodNumber(DynamicObject dimPageObject) {
        return getBaseDataPropNumber(dimPageObject, TAR_PERIOD);
    }

    /**
     * 目标组织id
     * @param dimPageObject 变动方案维度表
     */
    public static long getTarOrgId(DynamicObject dimPageObject) {
        return getBaseDataPropId(dimPageObject, TAR_ORG);
    }

    /**
     * 目标组织number
     * @param dimPageObject 变动方案维度表
     */
    public static String getTarOrgNumber(DynamicObject dimPageObject) {
        return getBaseDataPropNumber(dimPageObject, TAR_ORG);
    }

    /**
     * 目标父级组织id
     * @param dimPageObject 变动方案维度表
     */
    public static long getTarParentOrgId(DynamicObject dimPageObject) {
        return getBaseDataPropId(dimPageObject, TAR_PARENT_ORG);
    }

    /**
     * 目标父级组织number
     * @param dimPageObject 变动方案维度表
     */
    public static String getTarParentOrgNumber(DynamicObject dimPageObject) {
        return getBaseDataPropNumber(dimPageObject, TAR_PARENT_ORG);
    }

    /**
     * 源期间id
     * @param dimPageObject 变动方案维度表
     */
    public static long getSrcPeriodId(DynamicObject dimPageObject) {
        return getBaseDataPropId(dimPageObject, PERIOD);
    }

    /**
     * 源期间number
     * @param dimPageObject 变动方案维度表
     */
    public static String getSrcPeriodNumber(DynamicObject dimPageObject) {
        return getBaseDataPropNumber(dimPageObject, PERIOD);
    }

    /**
     * 源组织id
     * @param dimPageObject 变动方案维度表
     */
    public static long getSrcOrgId(DynamicObject dimPageObject) {
        return getBaseDataPropId(dimPageObject, ORG);
    }

    /**
     * 源组织number
     * @param dimPageObject 变动方案维度表
     */
    public static String getSrcOrgNumber(DynamicObject dimPageObject) {
        return getBaseDataPropNumber(dimPageObject, ORG);
    }

    /**
     * 场景id
     * @param dimPageObject 变动方案维度表
     */
    public static long getScenarioId(DynamicObject dimPageObject) {
        return getBaseDataPropId(dimPageObject, SCENARIO);
    }

    /**
     * 场景number
     * @param dimPageObject 变动方案维度表
     */
    public static String getScenarioNumber(DynamicObject dimPageObject) {
        return getBaseDataPropNumber(dimPageObject, SCENARIO);
    }

    /**
     * 年id
     * @param dimPageObject 变动方案维度表
     */
    public static long getYearId(DynamicObject dimPageObject) {
        return getBaseDataPropId(dimPageObject, YEAR);
    }

    /**
     * 年number
     * @param dimPageObject 变动方案维度表
     */
    public static String getYearNumber(DynamicObject dimPageObject) {
        return getBaseDataPropNumber(dimPageObject, YEAR);
    }

    /**
     * 个案id
     * @param dimPageObject 变动方案维度表
     */
    public static long getCaseId(DynamicObject dimPageObject) {
        return getBaseDataPropId(dimPageObject, CASE);
    }

    /**
     * 个案number
     * @param dimPageObject 变动方案维度表
     */
    public static String getCaseNumber(DynamicObject dimPageObject) {
        return getBaseDataPropNumber(dimPageObject, CASE);
    }

    public static long getBaseDataPropId(DynamicObject dynamicObject, String prop) {
        // For prop "tarperiod" this reads "tarperiod_id", the raw id of the reference, so unlike
        // the number helper it does not touch the referenced object.
        return dynamicObject.getLong(prop + "_id");
    }

    public static String getBaseDataPropNumber(DynamicObject dynamicObject, String prop) {
        // Dereferences the referenced object directly, so the reference must be populated; for
        // prop "org" it returns that org object's "number".
        return dynamicObject.getDynamicObject(prop).getString("number");
    }

    public static String allProperties() {
        // The list covers every reference the getters read (model, year, period, scenario, org,
        // case, tarperiod, tarorg, tarparentorg) and names dimscope sub-fields by dotted paths; a
        // property added to the getters belongs in this list too.
        return "id,model,year,period,scenario,org,case,sourcetype,tarperiod,tarorg,tarorgnumber,status,creator,modifier,createdate,modifydate,tarparentorg,dimscope.id,dimscope.dimension,dimscope.memnumbers";
    }
}
