/*
 * Two arithmetic operators, plus and subtract, each with a signed index string ("1" or "-1"), a
 * number, a symbol and a label. Constants can be found by index, symbol or label, and
 * getNameByIndex and getIndexByName convert between index and label; all return null when nothing
 * matches. getName reloads the label from its resource key on every call, while the deprecated
 * getEnumByName compares against the label stored once at initialization.
 */
package kd.fi.bcm.common.enums.integration;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;

public enum ComputeOprtEnum {

    /**
     * 加plus
     */
    PLUS("1", getPLUS(), "plus", "+"),
    /**
     * 减subtract
     */
    SUBTRACT("-1", getSUBTRACT(), "subtract", "-"),;

    private String index;
    private String name;
    private String number;
    private String symbol;

    ComputeOprtEnum(String index, String name, String number, String symbol) {
        this.name = name;
        this.number = number;
        this.index = index;
        this.symbol = symbol;
    }

    private static String getSUBTRACT() {
        return ResManager.loadKDString("减","ComputeOprtEnum_1","fi-bcm-common",new Object[0]);
    }

    private static String getPLUS() {
        return ResManager.loadKDString("加","ComputeOprtEnum_0","fi-bcm-common",new Object[0]);
    }

    public String getName() {
        // Only "subtract" is tested; any other number, which here means PLUS, gets the plus label.
        switch (number) {
            case "subtract":
                return getSUBTRACT();
            default:
                return getPLUS();

        }
    }

    public String getNumber() {
        return number;
    }

    public String getIndex() {
        return this.index;
    }

    public String getSymbol() {
        return this.symbol;
    }

    /**
     * Parses the signed index, giving 1 for PLUS and -1 for SUBTRACT.
     */
    public int getIndexNum() {
        return Integer.parseInt(this.index);
    }

    @Deprecated
    public static ComputeOprtEnum getEnumByName(String name) {
        for (ComputeOprtEnum c : ComputeOprtEnum.values()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * A null or unknown index such as "0" returns null, since the comparison is made on the
     * constant's own index.
     */
    public static ComputeOprtEnum getEnumByid(String index) {
        for (ComputeOprtEnum c : ComputeOprtEnum.values()) {
            if (c.getIndex().equals(index)) {
                return c;
            }
        }
        return null;
    }

    public static ComputeOprtEnum getEnumBySymbol(String symbol) {
        for (ComputeOprtEnum c : ComputeOprtEnum.values()) {
            if (c.getSymbol().equals(symbol)) {
                return c;
            }
        }
        return null;
    }

    public static String getNameByIndex(String index) {
        for (ComputeOprtEnum c : values()) {
            if(c.getIndex().equals(index)) {
                return c.getName();
            }
        }
        return null;
    }

    public static String getIndexByName(String name) {
        for (ComputeOprtEnum c : values()) {
            // Matches against the label as getName loads it now, so the name must be given in that
            // same form; the plus label returns "1".
            if(c.getName().equals(name)) {
                return c.getIndex();
            }
        }
        return null;
    }

    /**
     * Collects the labels into a set, whose order is not defined.
     */
    public static Set<String> getAllName(){
        return Stream.of(ComputeOprtEnum.values()).map(ComputeOprtEnum::getName).collect(Collectors.toSet());
    }
}
