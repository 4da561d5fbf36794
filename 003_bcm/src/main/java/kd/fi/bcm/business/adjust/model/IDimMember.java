/*
 * Contract for a member of an IDimension, carrying an id, number, name and simple name.
 * getDimension returns the owning dimension, and equality is declared explicitly.
 */
package kd.fi.bcm.business.adjust.model;

public abstract interface IDimMember {
        public abstract long getId();

        public abstract void setId(long id);

        public abstract String getName();

        public abstract void setName(String name);

        public abstract String getSimpleName();

        public abstract String getNumber();

        public abstract void setNumber(String number);

        public abstract IDimension getDimension();

        public abstract int hashCode();

        public abstract boolean equals(Object obj);
}
