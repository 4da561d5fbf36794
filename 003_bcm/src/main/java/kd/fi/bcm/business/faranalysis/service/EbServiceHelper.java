/*
 * Holds three request path strings sharing one prefix, as public static fields without final.
 */
package kd.fi.bcm.business.faranalysis.service;

public class EbServiceHelper {

    public static String QUERY_MODEL = "/kapi/app/bgm/modelQuery";
    public static String QUERY_MEMBER = "/kapi/app/bgm/modelMemberQuery";
    public static String QUERY_OLAP_DATA = "/kapi/app/bgm/BudgetMemberOlapNewApi";
    
}
