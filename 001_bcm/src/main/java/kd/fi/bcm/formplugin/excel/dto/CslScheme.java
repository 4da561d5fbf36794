/*
 * Holds one node of a consolidation scheme tree: identity, parent, level, leaf flag and long
 * number, plus description and several status flags. The class is plain getters and setters.
 * Primitive fields default to 0 or false when unset, so an unset scheme reads as not effective,
 * not enabled and a non-leaf.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public class CslScheme {
    private long id;
    private String number;
    private String name;
    private long parentId;
    /**
     * The accessors are `getLeaf`/`setLeaf`, so the bean property is "leaf", unlike the "isLeaf"
     * of the member DTOs.
     */
    private boolean leaf;
    private int level;
    /**
     * The setter stores the caller's `Date` object itself, not a copy.
     */
    private Date modifyTime;
    private String description;
    private boolean effectiveStatus;
    private boolean legalOrgView;
    private boolean enable;
    /**
     * `nodeType` is a bare `int` code whose values are not defined here.
     */
    private int nodeType;
    private String longNumber;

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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getEffectiveStatus() {
        return effectiveStatus;
    }

    public void setEffectiveStatus(boolean effectiveStatus) {
        this.effectiveStatus = effectiveStatus;
    }

    public boolean getLegalOrgView() {
        return legalOrgView;
    }

    public void setLegalOrgView(boolean legalOrgView) {
        this.legalOrgView = legalOrgView;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
