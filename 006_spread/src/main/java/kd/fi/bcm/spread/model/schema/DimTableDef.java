/*
 * Maps each dimension's unique code to its column name on the fact table and to a fixed sort rank,
 * and builds qualified column names from them. searchByCode reads a static map filled once from
 * all constants and returns null for an unknown code. The two comparators order dimensions or
 * members by that rank.
 */
package kd.fi.bcm.spread.model.schema;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 维度数据库列定义
 */
public enum DimTableDef {

    /**
     * Ranks run from 1 to 21 in declaration order; FACT names the amount column rather than a
     * dimension key.
     */
    ENTITY("EN", 1, "FentityID"), YEAR("FY",2, "FYID"), PERIOD("P",3, "Fperiod"), SCN("SCN",4, "FscnID"), ACCT("ACT",5, "FacctID"), PROC(
            "PROC",6, "FprocID"), CURR("CURR",7, "FcurrID"), CHGTYPE("CT",8, "FchgTypeID"), INTCOMP("IC",9, "FintCompID"), VERSION(
                    "VER",10, "FverID"), CUSTOM1("CUST1",11, "Fcust1"), CUSTOM2("CUST2",12, "Fcust2"), CUSTOM3("CUST3",13, "Fcust3"), CUSTOM4(
                            "CUST4",14, "Fcust4"), CUSTOM5("CUST5",15, "Fcust5"), CUSTOM6("CUST6",16, "Fcust6"), CUSTOM7("CUST7",17,
                                    "Fcust7"), CUSTOM8("CUST8",18, "Fcust8"), CUSTOM9("CUST9",19, "Fcust9"), CUSTOM10("CUST10",20,
                                            "Fcut10"), FACT("FACT",21, "Famount");

    private String uqCode;
    
    private int ordinal;

    private String tblColName;

    private static final Map<String, DimTableDef> defMap = new ConcurrentHashMap<String, DimTableDef>();

    private static final String PK = "FID";

    public static DimTableDef searchByCode(String uqCode) {
        return defMap.get(uqCode);
    }

    static {
        for (DimTableDef def : DimTableDef.values()) {
            defMap.put(def.uqCode, def);
        }
    }

    DimTableDef(String uqCode,int ordinal, String tblColName) {
        this.uqCode = uqCode;
        this.ordinal = ordinal;
        this.tblColName = tblColName;
    }

    public String getUqCode() {
        return uqCode;
    }

    public int getOrdinal() {
		return ordinal;
	}

	public String getTblColName() {
        return tblColName;
    }

    /**
     * For example, ENTITY gives EN.FID, the key column under the dimension table's alias.
     */
    public String getPK() {
        return this.uqCode + "." + PK;
    }

    /**
     * Always qualified by the FACT alias, e.g. YEAR gives FACT.FYID.
     */
    public String getFacFkName() {
        return this.FACT.uqCode + "." + this.tblColName;
    }
    
    public static class SortByDim implements Comparator<IDimension> {
		@Override
		public int compare(IDimension o1, IDimension o2) {
			// Subtracting ranks from 1 to 21 cannot overflow: ENTITY against YEAR gives 1 - 2 =
			// -1, so ENTITY sorts first. A code missing from the map throws NullPointerException.
			return  defMap.get(o1.getUqCode()).getOrdinal() - defMap.get(o2.getUqCode()).getOrdinal();
		}
    	
    }
    
    public static class SortByMember implements Comparator<IDimMember> {
		@Override
		public int compare(IDimMember o1, IDimMember o2) {
			return  defMap.get(o1.getDimension().getUqCode()).getOrdinal() - defMap.get(o2.getDimension().getUqCode()).getOrdinal();
		}
    	
    }
}
