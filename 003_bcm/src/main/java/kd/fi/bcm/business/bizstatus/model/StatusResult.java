/*
 * Pairs one cell key with a status code and an optional colour that is set after construction.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.io.Serializable;

/**
 * Status of one cell key: the status code of the access that matched it and the colour to show.
 */
public class StatusResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private int statusCode;

    /**
     * Null until setColor is called; the constructor sets only key and code.
     */
    private String color;

    public StatusResult(String key, int statusCode) {
        this.key = key;
        this.statusCode = statusCode;
    }

    public String getKey() {
        return key;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
