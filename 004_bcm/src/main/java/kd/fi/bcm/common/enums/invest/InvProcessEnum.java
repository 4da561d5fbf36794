/*
 * Maps each long-term equity investment processing sheet to a single-character index '0' to '6'
 * and a text number, with static lookups in both directions and fixed lists of numbers.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

/**
 * 长期股权投资处理单表数据字典
 */
public enum InvProcessEnum {

    EJE('0', "EJE"),
    CCADJ('1', "CCADJ"),
    CADJ('2', "CADJ"),
    ADJ('3', "ADJ"),
    RAdj('4', "RAdj"),
    EAdj('5', "ERAdj"),
    EOE('6', "EOE");

    private char index;
    private String number;

    InvProcessEnum(char index, String number) {
        this.index = index;
        this.number = number;
    }

    /**
     * Unknown indexes fall back to EAdj, so getNumber('9') returns "ERAdj" rather than failing.
     */
    public static String getNumber(char index) {
        for (InvProcessEnum value : InvProcessEnum.values()) {
            if (value.index == index) {
                return value.number;
            }
        }
        return EAdj.number;
    }

    /**
     * Matches on the number text, not the constant name: getIndex("EAdj") finds no match and falls
     * back to EAdj's index '5', as does null.
     */
    public static char getIndex(String number) {
        for (InvProcessEnum value : InvProcessEnum.values()) {
            if (value.number.equals(number)) {
                return value.index;
            }
        }
        return EAdj.index;
    }

    public static List<String> getAllNumber() {
        List<String> list = new ArrayList<>(16);
        for (InvProcessEnum value : InvProcessEnum.values()) {
            list.add(value.number);
        }
        return list;
    }

    /**
     * Returns only the RAdj and EAdj numbers, "RAdj" then "ERAdj", in a new list built on each
     * call.
     */
    public static List<String> getAllADJNumber() {
        List<String> list = new ArrayList<>(16);
        list.add(InvProcessEnum.RAdj.getNumber());
        list.add(InvProcessEnum.EAdj.getNumber());

        return list;
    }

    public char getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }
}
