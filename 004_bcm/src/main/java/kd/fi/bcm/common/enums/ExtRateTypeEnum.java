/*
 * Pairs three currency translation rate types with a fixed display name and a rule number "0" to
 * "2", both held in public final fields.
 */
package kd.fi.bcm.common.enums;

public enum ExtRateTypeEnum
{
    DEFAULT("期末汇率","1"),CUR("平均汇率","2"),NUM("不折算","0");
    public final String name, index ;

    ExtRateTypeEnum(String name, String index)
    {
        this.name = name;
        this.index = index;
    }

    public String getOIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }

}
