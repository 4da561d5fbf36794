/*
 * Declares the member contract used by dimensions and user objects: an id, names, a number, a
 * parent-child number, a temporary flag and the owning dimension. Implementers are required to
 * redefine equals and hashCode.
 */
package kd.fi.bcm.spread.model;

public interface IDimMember {
    long getId();

    void setId(long id);

    String getName();

    void setName(String name);

    String getSimpleName();

    void setSimpleName(String simpleName);

    String getNumber();

    String getPar_SonNum();

    void setPar_SonNum(String par_SonNum);

    boolean isTemp();

    void setTemp(boolean temp);

    void setNumber(String number);

    IDimension getDimension();

    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);

}
