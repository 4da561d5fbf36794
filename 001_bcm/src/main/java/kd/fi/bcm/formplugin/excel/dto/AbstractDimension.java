/*
 * A base class of plain properties for a dimension, extended by `Dimension` without additions. It
 * holds identity, a short number, a sequence, a modification time and a system flag.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public abstract class AbstractDimension {
    private long id;
    private String number;
    private String name;
    private String shortNumber;
    /**
     * `dseq` is an `int` here, unlike the `long` in the member and property bases.
     */
    private int dseq;
    private Date modifyTime;
    private boolean sysDimension;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * The boolean getter is named `getSysDimension`, so bean introspection uses the property name
     * "sysDimension".
     */
    public boolean getSysDimension() {
        return sysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        this.sysDimension = sysDimension;
    }
}
