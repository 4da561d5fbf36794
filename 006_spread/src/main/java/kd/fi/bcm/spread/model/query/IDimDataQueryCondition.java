/*
 * Contract for the condition that query parsers read. Common members fix one value per dimension
 * for every row, and data members name the dimensions whose values vary. It also carries the model
 * and free-form extra values.
 */
package kd.fi.bcm.spread.model.query;

import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.MDModual;

/**
 * 1.共性条件-所有条件均相同且不可缺失的条件，
 * 如：本币、年、日常、SCN(所有维度都需要过滤)、PROC、INTC(内部公司EC)
 * 2.维度分成两份。第一部分-通用条件(强逻辑条件)两张sheet行或列相同；
 * 第二部分-可变的维度(弱逻辑条件)，
 * 如：实体表维度有两个成员，则取这些维度
 */
public interface IDimDataQueryCondition {

    /**
     * 设置公共条件下的成员
     *
     * @param members
     */
    public void setCommomFilterMembers(List<IDimMember> members);

    public List<IDimMember> getCommomFilterMembers();

    /**
     * 设置取数维度成员
     *
     * @param members
     */
    public void setDataFilterMembers(List<IDimMember> members);

    public List<IDimMember> getDataFilterMembers();

    /**
     * 扩展项Map
     *
     * @param key
     * @param value
     */
    public void addExtCondition(String key, Object value);

    public Object getExtCondition(String key);

    MDModual getMDModual();
}
