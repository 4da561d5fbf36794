/*
 * Pairs each dimension short code with the column name of its effective-combination field, and
 * converts between the two in either direction. Lookups by short code ignore case, while lookups
 * by column name need an exact match, and both return null when nothing matches. The list and map
 * builders walk the constants in declaration order and leave out A and P only for the "dimension"
 * purpose.
 */
package kd.fi.bcm.business.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EffectiveDimensionEnum {
    EF_C1("C1", "effectivecombinationc1"),
    EF_C2("C2", "effectivecombinationc2"),
    EF_C3("C3", "effectivecombinationc3"),
    EF_C4("C4", "effectivecombinationc4"),
    EF_C5("C5", "effectivecombinationc5"),
    EF_C6("C6", "effectivecombinationc6"),
    EF_CT("CT", "effectivecombinationct"),
    EF_DS("DS", "effectivecombinationds"),
    EF_AT("AT", "effectivecombinationat"),
    EF_IC("IC", "effectivecombinationic"),
    EF_MG("MG", "effectivecombinationmg"),
    EF_A("A", "effectivecombinationa"),
    EF_P("P", "effectivecombinationp");

    private final String shortNumber;

    private final String colName;


    EffectiveDimensionEnum(String calenderNum, String calenderColName) {
        shortNumber = calenderNum;
        colName = calenderColName;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getColName() {
        return colName;
    }
    /**
     * Scans every constant and returns the first whose short code equals the argument ignoring
     * case, so "ct" yields EF_CT. A null argument matches nothing and gives null.
     */
    public static EffectiveDimensionEnum getEnumByshortNumber(String shortNumber) {
        for (EffectiveDimensionEnum eumList : EffectiveDimensionEnum.values()) {
            if (eumList.getShortNumber().equalsIgnoreCase(shortNumber)) {
                return eumList;
            }
        }
        return null;
    }
    
    /**
     * 字段名转维度编码
     * 
     * @param colName 有效组合字段名
     * @return 维度短编码
     */
    public static String getShortNumberByColName(String colName) {
        // The null check stops the lookup early. Otherwise the column name is matched exactly, so
        // "EffectiveCombinationCT" gives null while "effectivecombinationct" gives "CT".
        if (colName == null) {
            return null;
        }
        EffectiveDimensionEnum enumByNumber = getEnumByColName(colName);
        if (enumByNumber == null) {
            return null;
        }
        return enumByNumber.getShortNumber();
    }
    
    /**
     * 通过维度编码获取字段名
     */
    public static String getColNameByShortNumber(String shortNumber) {
        // The lookup here ignores case, so "ds" returns "effectivecombinationds". An unknown code
        // returns null rather than throwing.
        if (shortNumber == null) {
            return null;
        }
        EffectiveDimensionEnum enumByNumber = getEnumByshortNumber(shortNumber);
        if (enumByNumber == null) {
            return null;
        }
        return enumByNumber.getColName();
    }
    
    
    public static EffectiveDimensionEnum getEnumByColName(String colName) {
        for (EffectiveDimensionEnum eumList : EffectiveDimensionEnum.values()) {
            // The comparison is case-sensitive, unlike the short-code lookup. A null colName
            // matches no constant and returns null.
            if (eumList.getColName().equals(colName)) {
                return eumList;
            }
        }
        return null;
    }

    public static List<EffectiveDimensionEnum> getAllEnumList(String purpose) {
        // Any purpose other than "dimension", null included, keeps all 13 constants in declaration
        // order. "dimension" keeps 11.
        List<EffectiveDimensionEnum> list = new ArrayList<>(EffectiveDimensionEnum.values().length);
        for (EffectiveDimensionEnum eumList : EffectiveDimensionEnum.values()) {
            // 用途为 dimension 时排除 A、P
            boolean flag = "dimension".equals(purpose) && (eumList.getShortNumber().equals(EF_A.shortNumber) ||
                    eumList.getShortNumber().equals(EF_P.shortNumber));
            if (flag) {
                continue;
            }
            list.add(eumList);
        }
        return list;
    }
    public static Map<String, String> getAllEnumMap(String purpose) {
        // Short codes are distinct, so each constant adds its own key. The map is sized for all 13
        // entries even when two are skipped.
        Map<String, String> enumMap = new HashMap<>(EffectiveDimensionEnum.values().length);
        for (EffectiveDimensionEnum eumList : EffectiveDimensionEnum.values()) {
            // 用途为 dimension 时排除 A、P
            boolean flag = "dimension".equals(purpose) && (eumList.getShortNumber().equals(EF_A.shortNumber) ||
                    eumList.getShortNumber().equals(EF_P.shortNumber));
            if (flag) {
                continue;
            }
            enumMap.put(eumList.getShortNumber(),eumList.getColName());
        }
        return enumMap;
    }


}
