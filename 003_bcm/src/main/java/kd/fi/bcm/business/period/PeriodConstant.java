/*
 * Holds the field names, operation keys, single-letter status codes and query select strings that
 * the period setting code uses for organisation members and period management records.
 * getProperties builds a property-name list for one record kind or for both, and the two
 * select-string methods give fixed field lists for queries.
 */
package kd.fi.bcm.business.period;

import java.util.ArrayList;
import java.util.List;

/**
 * 期间设置相关常量
 */
public class PeriodConstant {
    
    public static final String COL_ID = "id";
    public static final String COL_ORG = "org";
    public static final String COL_ORGNUMBER = "orgnumber";
    public static final String COL_PERIODSETTING = "periodsetting";
    public static final String COL_MEMBERID = "memberid";
    public static final String COL_NUMBER = "number";
    public static final String COL_LONGNUMBER = "longnumber";
    public static final String COL_NAME = "name";
    public static final String COL_LEVEL = "level";
    public static final String COL_ISLEAF = "isleaf";
    public static final String COL_ISEXCHANGERATE = "isexchangerate";
    
    public static final String COL_DATASTATUS = "datastatus";
    public static final String COL_ENTRYSTATUS = "entrystatus";
    public static final String COL_EXECUTEACTION = "executeaction";
    public static final String COL_OPERATOR = "operator";
    public static final String COL_OPTIME = "optime";
    
    public static final String OPENDATAPERIOD = "opendataperiod";	//打开数据录入维度
    public static final String CLOSEDATAPERIOD = "closedataperiod";	//关闭数据录入维度
    public static final String OPENADJUSTPERIOD = "openadjustperiod";//打开调整录入维度
    public static final String CLOSEADJUSTPERIOD = "closeadjustperiod";//关闭调整录入维度
    /**
     * PeriodSettingHelper treats only "A" as open; any other stored value, including "B" and "C",
     * reads as not open.
     */
    public static final String STATUS_OPEN = "A";					//状态-打开
    public static final String STATUS_CLOSE = "B";					//状态-关闭
    public static final String STATUS_UNTREATED = "C";				//状态-未处理
    
    public static final String CLOSE_PERIOD = "D";           //跳过处理-关闭
    public static final String UNTREATED = "E";               //跳过处理-未处理
    
    
    
    /**
     * Returns organisation columns when entityType is null or "org" and period setting columns
     * when it is null or "periodsetting". A null entityType yields both groups (13 names), and any
     * other value yields an empty list.
     */
    public static List<String> getProperties(String entityType){
    	List<String> properties = new ArrayList<String>(20);
    	if (entityType == null || COL_ORG.equals(entityType)) {
    		properties.add(COL_ID);
    		properties.add(COL_NUMBER);
    		properties.add(COL_LONGNUMBER);
    		properties.add(COL_NAME);
    		properties.add(COL_MEMBERID);
    		properties.add(COL_LEVEL);
    		properties.add(COL_ISLEAF);
    		properties.add(COL_ISEXCHANGERATE);
		}
    	if (entityType == null || COL_PERIODSETTING.equals(entityType)) {
    		properties.add(COL_DATASTATUS);
    		properties.add(COL_ENTRYSTATUS);
    		properties.add(COL_EXECUTEACTION);
    		properties.add(COL_OPTIME);
    		properties.add(COL_OPERATOR);
    	}
		return properties;
    }
    
    public static String getOrgSelectStr(){
    	// id is selected twice, once aliased as memberid, so each row carries the member id under
    	// the name that getProperties lists. dseq is included because getOrgChildren orders by it.
    	return "id, id as memberid, name,longnumber, number, isleaf, level, parent,parent.number,isexchangerate, dseq";
    }
    public static String getSelectAllStr(){
    	return "id,datastatus,entrystatus,executeaction,operator,optime";
    }
    
}
