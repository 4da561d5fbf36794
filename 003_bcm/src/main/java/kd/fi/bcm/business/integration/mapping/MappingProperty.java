/*
 * Holds the code tables that drive MappingBuilder and the pair of product classes they were
 * written for. The four tables start as empty arrays, so the builder can iterate them unguarded.
 * MappingBuilder compares the real source with fromClass to choose columns and may swap the two
 * default tables in place. seq gives the first sequence number for generated mappings.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * 映射属性 <br>
 */
public class MappingProperty {

    /**
     * Rows of two cells, each holding one or more dimension numbers joined by @; fromClass decides
     * which cell is the source.
     */
    protected String[][] onemappings = new String[0][]; // 维度映射关系

    /**
     * Rows of {dimension number, @-joined default member numbers}.
     */
    protected String[][] defaultsrcmappings = new String[0][]; //源成员固定值关系

    protected String[][] defaulttargetmappings = new String[0][]; //目标成员固定值关系

    /**
     * Read as two rows of dimension numbers, one per side, taken whole without splitting on @.
     */
    protected String[][] combinemappings = new String[0][]; //科目组合

    private Class<?extends IProduct> fromClass;

    private Class<?extends IProduct> toClass;

    /**
     * Defaults to 0; MappingBuilder reads it only when fromClass is set.
     */
    protected int seq;

    public MappingProperty(Class<?extends IProduct> fromClass, Class<?extends IProduct> toClass) {
        this.fromClass = fromClass;
        this.toClass = toClass;
    }

    public String[][] getOnemappings() {
        return onemappings;
    }

    public void setOnemappings(String[][] onemappings) {
        this.onemappings = onemappings;
    }

    public String[][] getDefaultsrcmappings() {
        return defaultsrcmappings;
    }

    public void setDefaultsrcmappings(String[][] defaultsrcmappings) {
        this.defaultsrcmappings = defaultsrcmappings;
    }

    public String[][] getDefaulttargetmappings() {
        return defaulttargetmappings;
    }

    public void setDefaulttargetmappings(String[][] defaulttargetmappings) {
        this.defaulttargetmappings = defaulttargetmappings;
    }

    public String[][] getCombinemappings() {
        return combinemappings;
    }

    public void setCombinemappings(String[][] combinemappings) {
        this.combinemappings = combinemappings;
    }

    public Class<?extends IProduct> getFromClass() {
        return fromClass;
    }

    public void setFromClass(Class<?extends IProduct> fromClass) {
        this.fromClass = fromClass;
    }

    public Class<?extends IProduct> getToClass() {
        return toClass;
    }

    public void setToClass(Class<?extends IProduct> toClass) {
        this.toClass = toClass;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * The base version returns a new empty list on each call.
     */
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        return new ArrayList<>();
    }
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        return new ArrayList<>();
    }
}
