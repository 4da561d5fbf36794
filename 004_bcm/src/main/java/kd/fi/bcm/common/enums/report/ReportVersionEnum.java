/*
 * Pairs report version labels "1.0" to "3.0" with integer indexes 1 to 3.
 */
package kd.fi.bcm.common.enums.report;

public enum ReportVersionEnum{
    ONE("1.0",1),
    TWO("2.0",2),
    THREE("3.0",3);
    String version ;
    int index;

    ReportVersionEnum(String version,int index){
        this.version = version;
        this.index=index;
    }


}
