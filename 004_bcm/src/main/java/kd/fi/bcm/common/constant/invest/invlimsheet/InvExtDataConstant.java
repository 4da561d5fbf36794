/*
 * Lists the field keys for investment extension data, covering its model, organisation, company
 * and relation type, and the three value kinds stored as text, number or date. It also returns a
 * fixed array of the keys that are read together.
 */
package kd.fi.bcm.common.constant.invest.invlimsheet;

import kd.bos.dataentity.resource.ResManager;

public class InvExtDataConstant {

	public static final String ID = "id";
    public static final String S_ID = "sid";
	public static final String MODEL_NUMBER = "modelnumber";
	public static final String EXTENDS_GROUP = "extendsgroup";
	public static final String DATA_MODEL = "datamodel";
	public static final String ORG = "org";
    public static final String INTERNAL_COMPANY = "internalcompany";
    public static final String ENTITY = "entity";
	public static final String TEMPLATE_NUMBER = "templatenumber";
	public static final String RELATION_TYPE = "relationtype";    
    public static final String RLT_CATEGORIZED = "categorized";    
    public static final String EXT_TYPE = "exttype";
	public static final String ACCOUNT = "account";
    /**
     * Unlike the other keys here, these three start with an upper-case letter; keep the case as
     * written.
     */
    public static final String SCENARIO = "Scenario";
    public static final String YEAR = "Year";
    public static final String PERIOD = "Period";
    public static final String DATA_TYPE = "datatype";
    public static final String INV_TEXT_EXT = "textext";
    public static final String INV_NUM_EXT = "numext";
    public static final String INV_DATE_EXT = "dateext";
    public static final String EXT_DIM = "0";

	private InvExtDataConstant() {
		throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", getClass().getName()));
	}

    /**
     * Returns a new seven-element array on each call, so callers may change it. The entries are
     * written as literals that match ACCOUNT, INTERNAL_COMPANY, ENTITY, DATA_TYPE, RELATION_TYPE,
     * RLT_CATEGORIZED and ORG, so renaming one of those constants does not change this list.
     */
    public static String[] getSelectField() {
        String[] selectFields = new String[]{"account",
                "internalcompany",
                "entity",
                "datatype",
                "relationtype",
                "categorized",
                "org" };
        return selectFields;
    }
}
