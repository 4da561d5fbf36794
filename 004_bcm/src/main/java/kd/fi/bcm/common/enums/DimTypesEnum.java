/*
 * Lists the built-in dimensions, each with a localized label, a number used as its code, a short
 * code and a preset flag, and converts among these forms. Lookups by number, short code or label
 * scan the constants. getDimNumber also falls back to a model's bcm_dimension records for short
 * codes that no constant has. Labels come from the private getters: the constants call them when
 * the class loads, and getName calls them again on each use.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Desc 维度枚举类
 */
public enum DimTypesEnum {

    /* 组织 */
    ENTITY(getENTITY(), "Entity", "E",true),
    /* 科目 */
    ACCOUNT(getACCOUNT(), "Account", "A",true),
    /* 财年 */
    YEAR(getYEAR(), "Year", "FY",true),
    /* 期间 */
    PERIOD(getPERIOD(), "Period", "P",true),
    /* 情景 */
    SCENARIO(getSCENARIO(), "Scenario", "S",true),
    /* 过程 */
    PROCESS(getPROCESS(), "Process", "BP",true),
    /* 币别 */
    CURRENCY(getCURRENCY(), "Currency", "C",true),
    /* 审计线索 */
    AUDITTRIAL(getAUDITTRIAL(), "AuditTrail", "AT",true),
    /* 变动类型 */
    CHANGETYPE(getCHANGETYPE(), "ChangeType", "CT",true),
    /* 往来组织 */
    INTERCOMPANY(getINTERCOMPANY(), "InternalCompany", "IC",true),
    /* 多准则 */
    MULTIGAAP(getMULTIGAAP(), "MultiGAAP", "MG",false),
    /* 项目 */
    PROJECT(getPROJECT(), "Project", "PRO",false),
    /* 商务伙伴 */
    BUSINESSPARTNER(getBUSINESSPARTNER(), "BusinessPartner", "CBP",false),
    /* 多账簿 */
    MULTIBOOK(getMULTIBOOK(), "MultiBook", "MB",false),
    /* 版本 */
    VERSION(getVERSION(), "Version", "V",false),
    /* 数据分类 */
    DATASORT(getDATASORT(), "DataSort", "DS",false),
    /* 数据类型*/
    DATATYPE(getDATATYPE(), "DataType", "DT",true),
    /* 我方组织 */
    MYCOMPANY(getMYCOMPANY(), "MyCompany", "MC",true),
    /** 度量 **/
    METRIC(getMETRIC(), "Metric", "M", true);




    /**
     * Label loaded once at class initialization; getName returns it only for a number its switch
     * doesn't list.
     */
    private String name;

    private String number; // 实际编码

    private String shortNumber;//简码

    /**
     * False for MULTIGAAP, PROJECT, BUSINESSPARTNER, MULTIBOOK, VERSION and DATASORT, true for the
     * rest.
     */
    private boolean isPreSeted;

    DimTypesEnum(String name, String number, String shortNumber,boolean isPreSeted) {
        this.name = name;
        this.number = number;
        this.shortNumber = shortNumber;
        this.isPreSeted = isPreSeted;
    }

    public boolean isPreSeted() {
        return isPreSeted;
    }

    /**
     * Reloads the label through the getter that matches number, so the result follows the resource
     * lookup at call time rather than the one stored at class load. The default branch is reached
     * only by a number the switch lacks, and no current constant has one.
     */
    public String getName() {
    	switch(number){
    		case "Entity":return getENTITY();
    		case "Account":return getACCOUNT();
    		case "Year":return getYEAR();
    		case "Period":return getPERIOD();
    		case "Scenario":return getSCENARIO();
    		case "Process":return getPROCESS();
    		case "Currency":return getCURRENCY();
    		case "AuditTrail":return getAUDITTRIAL();
    		case "ChangeType":return getCHANGETYPE();
    		case "InternalCompany":return getINTERCOMPANY();
    		case "MultiGAAP":return getMULTIGAAP();
    		case "Project":return getPROJECT();
    		case "BusinessPartner":return getBUSINESSPARTNER();
    		case "MultiBook":return getMULTIBOOK();
    		case "Version":return getVERSION();
    		case "DataSort":return getDATASORT();
    		case "DataType":return getDATATYPE();
    		case "MyCompany":return getMYCOMPANY();
    		case "Metric":return getMETRIC();
    		default:return name;
    	}
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /**
     * Case-sensitive match on number, so "entity" returns "" here while getDimTypesEnumByNumber
     * would find ENTITY. An unmatched number gives "", and a null one throws NullPointerException.
     */
    public static String getShortNumberByNumber(String number) {
        DimTypesEnum[] ft = DimTypesEnum.values();
        for (DimTypesEnum t : ft) {
            if (number.equals(t.getNumber())) {
                return t.getShortNumber();
            }
        }
        return "";
    }
    /**
     * Case-insensitive match; an unknown or null number throws a RuntimeException rather than
     * returning null.
     */
    public static DimTypesEnum getDimTypesEnumByNumber(String number) {
        for (DimTypesEnum d : values()) {
            if (d.getNumber().equalsIgnoreCase(number)) {
                return d;
            }
        }
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", number));
    }

    /**
     * Case-sensitive match on short code, for example "FY" gives YEAR. An unknown or null code
     * returns null, so callers must check.
     */
    public static DimTypesEnum getDimTypesEnumByShowNumber(String showNumber) {
        for (DimTypesEnum d : values()) {
            if (d.getShortNumber().equals(showNumber)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Desc 是否包含某个枚举
     */
    public static boolean include(String dimension) {
        // Case-insensitive like getDimTypesEnumByNumber, but answers with a boolean instead of
        // throwing; a null dimension throws NullPointerException.
        DimTypesEnum[] ft = DimTypesEnum.values();
        for (DimTypesEnum t : ft) {
            if (dimension.equalsIgnoreCase(t.getNumber())) {
                return true;
            }
        }
        return false;

    }

    /**
     * Built-in short codes win: "E" gives "Entity" without a query, even if the model also has a
     * custom dimension with short code "E". Any other code is looked up among the model's
     * bcm_dimension rows.
     */
    public static String getDimNumber(String shortNum, long modelId) {
        DimTypesEnum[] ft = DimTypesEnum.values();
        for (DimTypesEnum t : ft) {
            if (shortNum.equals(t.getShortNumber())) {
                return t.getNumber();
            }
        }

        QFilter filter = new QFilter("shortnumber","=",shortNum);
        QFilter modelFilter = new QFilter("model","=",modelId);

        // A null result falls through to the exception below, so an unknown short code for this
        // model never returns null.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{filter,modelFilter});
        if(dy != null){
            return dy.getString("number");
        }
        throw new RuntimeException(String.format("not found DimTypesEnum by shortnumber:%s", shortNum));
    }

    /**
     * Compares with getName, so the argument must equal the label as loaded now, not a constant
     * name. For example, "科目" gives "Account" when that label resolves to its default text. No
     * match, including a null name, returns "".
     */
    public static String getNumberByName(String name){
        DimTypesEnum[] ft = DimTypesEnum.values();
        for (DimTypesEnum t : ft) {
            if (t.getName().equals(name)) {
                return t.getNumber();
            }
        }
        return "";
    }
    
    /**
     * Each getter loads its label by a resource key in fi-bcm-common, with the Chinese text as
     * default. They run while the constants are being built, before other static fields are set,
     * so they rely only on ResManager.
     */
    private static String getENTITY(){
    	return  ResManager.loadKDString("组织","DimTypesEnum_0","fi-bcm-common",new Object[0]);
    }

	private static String getACCOUNT(){
		return  ResManager.loadKDString("科目","DimTypesEnum_1","fi-bcm-common",new Object[0]);
	}
	
	private static String getYEAR(){
		return  ResManager.loadKDString("财年","DimTypesEnum_2","fi-bcm-common",new Object[0]);
	}
	
	private static String getPERIOD(){
		return  ResManager.loadKDString("期间","DimTypesEnum_3","fi-bcm-common",new Object[0]);
	}
	
	private static String getSCENARIO(){
		return  ResManager.loadKDString("情景","DimTypesEnum_4","fi-bcm-common",new Object[0]);
	}
	
	private static String getPROCESS(){
		return  ResManager.loadKDString("过程","DimTypesEnum_5","fi-bcm-common",new Object[0]);
	}
	
	private static String getCURRENCY(){
		return  ResManager.loadKDString("币别","DimTypesEnum_6","fi-bcm-common",new Object[0]);
	}
	
	private static String getAUDITTRIAL(){
		return  ResManager.loadKDString("审计线索","DimTypesEnum_7","fi-bcm-common",new Object[0]);
	}
	
	private static String getCHANGETYPE(){
		return  ResManager.loadKDString("变动类型","DimTypesEnum_8","fi-bcm-common",new Object[0]);
	}
	
	private static String getINTERCOMPANY(){
		return  ResManager.loadKDString("往来组织","DimTypesEnum_9","fi-bcm-common",new Object[0]);
	}
	
	private static String getMULTIGAAP(){
		return  ResManager.loadKDString("准则","DimTypesEnum_10","fi-bcm-common",new Object[0]);
	}
	
	private static String getPROJECT(){
		return  ResManager.loadKDString("项目","DimTypesEnum_11","fi-bcm-common",new Object[0]);
	}
	
	private static String getBUSINESSPARTNER(){
		return  ResManager.loadKDString("商务伙伴","DimTypesEnum_12","fi-bcm-common",new Object[0]);
	}
	
	private static String getMULTIBOOK(){
		return  ResManager.loadKDString("多账簿","DimTypesEnum_13","fi-bcm-common",new Object[0]);
	}
	
	private static String getVERSION(){
		return  ResManager.loadKDString("版本","DimTypesEnum_14","fi-bcm-common",new Object[0]);
	}
	
	private static String getDATASORT(){
		return  ResManager.loadKDString("数据分类","DimTypesEnum_15","fi-bcm-common",new Object[0]);
	}

	private static String getDATATYPE(){
		return  ResManager.loadKDString("数据类型","DimTypesEnum_16","fi-bcm-common",new Object[0]);
	}

	private static String getMYCOMPANY(){
		return  ResManager.loadKDString("我方组织","DimTypesEnum_17","fi-bcm-common",new Object[0]);
	}


	/**
	 * A getter added for a new constant also needs its own case in getName; otherwise getName
	 * falls back to the label stored at class load.
	 */
	private static String getMETRIC(){
		return  ResManager.loadKDString("度量","DimTypesEnum_18","fi-bcm-common",new Object[0]);
	}
}
