/*
 * Distinguishes normal report compilation ("1") from consolidation-result entry ("2") and supplies
 * a query filter that excludes the latter.
 */
package kd.fi.bcm.common.enums.report;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ReportType {
    NORMAL(new MultiLangEnumBridge("报表编制","ReportType_0","fi-bcm-common"),"1"),
    CSTE(new MultiLangEnumBridge("合并结果录入","ReportType_1","fi-bcm-common"),"2");
    private MultiLangEnumBridge bridge;
    public final String index;
    ReportType(MultiLangEnumBridge bridge,String index){
        this.bridge = bridge;
        this.index=index;
    }
    
    /**
     * Builds the condition reporttype != "2". Each call returns a new QFilter that drops CSTE rows
     * and keeps those of any other type.
     */
    public static QFilter getFilter(){
        return new QFilter("reporttype", "!=",CSTE.index);
    }
}
