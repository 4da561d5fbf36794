/*
 * Immutable name-and-number pair. The constructor is private, so instances are made only through
 * of.
 */
package kd.fi.bcm.business.formula.register;

/**
 * A catalog of formulas that an external formula service registers: name and number.
 */
public class ExternalFormulaCatlog {

    private String name;

    private String number;

    private ExternalFormulaCatlog(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public static ExternalFormulaCatlog of(String name, String number) {
        return new ExternalFormulaCatlog(name, number);
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
