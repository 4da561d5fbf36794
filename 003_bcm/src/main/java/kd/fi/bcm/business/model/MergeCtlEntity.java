/*
 * Value key for merge control made of model, scene, year, period and org number; two instances are
 * equal exactly when all five fields are equal, nulls included, so it can serve as a HashMap key
 * or Set element.
 */
package kd.fi.bcm.business.model;

import java.util.Objects;

public class MergeCtlEntity {
    public MergeCtlEntity(Long model, Long scene, Long year, Long period, String orgnumber) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.orgnumber = orgnumber;
    }

    private Long model;
    private Long scene;
    private Long year;
    private Long period;
    private String orgnumber;

    /**
     * Compares exact classes, so an instance of a subclass never equals an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MergeCtlEntity that = (MergeCtlEntity) o;
        return Objects.equals(model, that.model) && Objects.equals(scene, that.scene) && Objects.equals(year, that.year) && Objects.equals(period, that.period) && Objects.equals(orgnumber, that.orgnumber);
    }

    /**
     * The hash covers the same five fields as equals; changing a field through a setter while the
     * object sits in a hash collection makes it unfindable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(model, scene, year, period, orgnumber);
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getScene() {
        return scene;
    }

    public void setScene(Long scene) {
        this.scene = scene;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }
}
