/*
 * Represents an unordered pair of organization number strings, so a key built from (a, b) equals,
 * hashes and sorts the same as one built from (b, a). equals matches the two fields in either
 * direction. hashCode combines the smaller and then the larger field hash. compareTo orders keys
 * by their lexically smaller member first, then by the larger one.
 */
package kd.fi.bcm.business.check.model.key;

public class EntityKey implements Comparable<EntityKey> {

    private String mycompany;

    private String company;

    // mycompany <-> company之间无方向计算的组织主键
    private EntityKey(String mycompany, String company) {
        this.mycompany = mycompany;
        this.company = company;
    }

    public static EntityKey genKey(String mycompany, String company) {
        return new EntityKey(mycompany, company);
    }

    @Override
    public int compareTo(EntityKey e) {
        if (e == null) {
            return 1;
        }
        if ((this == null) || (mycompany == null) || (company == null)) {
            return -1;
        }
        // Each key is normalized to a (low, high) pair by string order. For example, ("B","A") and
        // ("A","B") both become low "A", high "B", so they compare as 0.
        boolean thisAsc = mycompany.compareTo(company) <= 0;
        boolean otherAsc = e.getMycompany().compareTo(e.getCompany()) <= 0;
        String thisLow = thisAsc ? mycompany : company;
        String thisHigh = thisAsc ? company : mycompany;
        String otherLow = otherAsc ? e.getMycompany() : e.getCompany();
        String otherHigh = otherAsc ? e.getCompany() : e.getMycompany();
        int i = thisLow.compareTo(otherLow);
        if (i == 0) {
            return thisHigh.compareTo(otherHigh);
        } else {
            return i;
        }
    }

    public String getMycompany() {
        return mycompany;
    }

    public String getCompany() {
        return company;
    }

    @Override
    public String toString() {
        // Keeps constructor order, unlike equals and compareTo, so ("A","B") prints "A&B" and
        // ("B","A") prints "B&A" although the two keys are equal.
        return mycompany + '&' + company;
    }

    /**
     * 构造排序字符串，company在前，mycompany在后
     */
    public String getSortString() {
        return company + '&' + mycompany;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        int h1 = mycompany.hashCode();
        int h2 = company.hashCode();
        // Putting the smaller hash first makes the result independent of field order, which keeps
        // hashCode consistent with the symmetric equals below.
        hashCode = 31 * hashCode + (h1 > h2 ? h2 : h1);
        hashCode = 31 * hashCode + (h1 > h2 ? h1 : h2);
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntityKey)) {
            return false;
        }
        EntityKey enitityKey = (EntityKey) o;
        return (mycompany.equals(enitityKey.getMycompany()) && company.equals(enitityKey.getCompany()))
                || (mycompany.equals(enitityKey.getCompany()) && company.equals(enitityKey.getMycompany()));
    }
}
