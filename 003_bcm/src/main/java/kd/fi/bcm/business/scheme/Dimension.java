/*
 * Value object for one dimension of a model, built either from JSON or from a dimension
 * DynamicObject. Both constructors resolve the member entity from the dimension number. They mark
 * the dimension as system unless that entity is the user-defined member tree, and default the
 * mapped field to the lower-cased number. Members can later be loaded into a set of numbers by
 * initDimenMembers, and equality and hashing treat numbers case-insensitively.
 */
package kd.fi.bcm.business.scheme;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name; //维度显示名称
    private String number;//维度标识
    private Long id;//维度id
    /**
     * Column or property name under which this dimension's value is read and written on records.
     */
    private String fieldmapped; //维度表字段
    private String entity;
    private boolean issys;
    private int seq;
    private String membermodel;
    private String shortnum;
    private DynamicObject dynamicObject;

    /**
     * Null until initDimenMembers runs.
     */
    private Set<String> dimensionMembers;

    /**
     * The JSON property realfieldKey fills fieldmapped and id fills id; the number must be
     * non-null, since it is lower-cased when realfieldKey is blank.
     */
    @JsonCreator
    public Dimension(@JsonProperty("name") String name,
                     @JsonProperty("number") String number,
                     @JsonProperty("id") Long uqCode,
                     @JsonProperty("realfieldKey") String fieldmapped) {
        this.name = name;
        this.number = number;
        this.id = uqCode;
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        this.issys = !"bcm_userdefinedmembertree".equalsIgnoreCase(entity);
        // Locale.ENGLISH keeps lower-casing independent of the server locale, e.g. a blank field
        // with number Entity gives entity.
        this.fieldmapped = StringUtils.isBlank(fieldmapped) ? number.toLowerCase(Locale.ENGLISH) : fieldmapped;

    }

    public Dimension(DynamicObject dimension) {
        this.name = dimension.getString("name");
        this.number = dimension.getString("number");
        this.id = dimension.getLong("id");
        this.fieldmapped = dimension.getString("fieldmapped");
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        this.issys =  !"bcm_userdefinedmembertree".equalsIgnoreCase(entity);
        this.shortnum = dimension.getString("shortnumber");
        // Keeps the source object for getDynamicObject; shortnum is filled only by this
        // constructor.
        dynamicObject= dimension;
        this.fieldmapped = StringUtils.isBlank(fieldmapped) ? number.toLowerCase(Locale.ENGLISH) : fieldmapped;
    }

    public String getShortnum(){
        return this.shortnum;
    }
    public DynamicObject getDynamicObject(){
        return this.dynamicObject;
    }
    public void setSeq(int seq){
        this.seq = seq;
    }

    public Integer getSeq() {
        return this.seq;
    }
    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }
    public String getEntity() {
        return entity;
    }

    public boolean isIssys() {
        return issys;
    }

    public Set<String> getDimensionMembers() {
        return dimensionMembers;
    }

    public void initDimenMembers(QFBuilder qf) {
        // Reads the dimension's member entity with only the number field, filtered by qf, and
        // keeps the distinct numbers.
        dimensionMembers = BusinessDataServiceHelper.loadFromCache(this.getEntity(), "number", qf.toArray()).values().stream().map(p -> p.getString("number")).collect(Collectors.toSet());
        if (dimensionMembers == null) {
            this.dimensionMembers = new HashSet<>();
        }
    }

    /**
     * Equality compares numbers ignoring case, and hashCode folds the case of the number the same
     * way, so equal dimensions land in the same hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof Dimension) {
            Dimension dimension1 = (Dimension) o;
            return getNumber().equalsIgnoreCase(dimension1.getNumber());
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (number == null)
            return 0;
        int h = 0;
        for (int i = 0; i < number.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(number.charAt(i)));
        return h;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getFieldmapped() {
        return fieldmapped;
    }

    @Override
    public String toString() {
        return "name:" + name + " number:" + number;
    }

    public void setFieldmapped(String fieldmapped) {
        this.fieldmapped = fieldmapped;
    }

}
