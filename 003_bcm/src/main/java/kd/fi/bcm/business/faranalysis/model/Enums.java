/*
 * Serializable holder for a single number code, read and written through a plain getter and
 * setter; null until set.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.io.Serializable;

public class Enums implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
