/*
 * Maps eleven process names to string indexes "0" to "10", and each number equals its constant
 * name. The static lookups translate in either direction and fall back to EJE on a miss, so they
 * never return null. Two list helpers return either all numbers or a fixed subset.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

public enum InvCaseProcessEnum {
    EJE("0", "EJE"),

    ADJ("1", "ADJ"),

    CADJ("2", "CADJ"),

    CCADJ("3", "CCADJ"),

    DEJE("4", "DEJE"),

    DADJ("5", "DADJ"),

    EIT("6", "EIT"),

    EICA("7", "EICA"),

    ECF("8", "ECF"),

    EOE("9", "EOE"),

    EOther("10", "EOther");


    private String index;
    private String number;

    InvCaseProcessEnum(String index, String number) {
        this.index = index;
        this.number = number;
    }

    /**
     * For example, "7" gives "EICA", while "11" or null gives "EJE", because equals is called on
     * the stored index.
     */
    public static String getNumber(String index) {
        for (InvCaseProcessEnum value : InvCaseProcessEnum.values()) {
            if (value.index.equals(index)) {
                return value.number;
            }
        }

        return EJE.number;
    }

    /**
     * The reverse lookup also defaults to EJE, so an unknown number such as "XYZ" returns "0".
     */
    public static String getIndex(String number) {
        for (InvCaseProcessEnum value : InvCaseProcessEnum.values()) {
            if (value.number.equals(number)) {
                return value.index;
            }
        }

        return EJE.index;
    }

    /**
     * Numbers are listed in declaration order, and the capacity of 16 holds all eleven without
     * resizing.
     */
    public static List<String> getAllNumber() {

        List<String> list = new ArrayList<>(16);

        for (InvCaseProcessEnum value : InvCaseProcessEnum.values()) {

            list.add(value.number);
        }

        return list;
    }

    /**
     * This subset of the first four numbers is written out by hand rather than taken from the
     * constants, so renaming one of them needs an edit here too.
     */
    public static List<String> getInvNumber() {

        List<String> list = new ArrayList<>(16);

        list.add("EJE");
        list.add("ADJ");
        list.add("CADJ");
        list.add("CCADJ");

        return list;
    }

    public String getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }
}
