/*
 * Loads members of user-defined dimensions from bcm_userdefinedmembertree, optionally limited to
 * one dimension number. It also copies assostoremem onto each built node.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang3.StringUtils;

public class UserDefinedMemberQuery extends AbstractMemberQuery {

    /**
     * Dimension number used to narrow the query. When it is null or empty, members of all
     * user-defined dimensions are loaded.
     */
    private String dimNum;

    public UserDefinedMemberQuery(String dimNum) {
        this.dimNum = dimNum;
    }

    @Override
    public String getEntityName() {
        return "bcm_userdefinedmembertree";
    }

    @Override
    public void addQFilter(QFilter filter){
        // The given filter is extended in place with and, so the caller's filter itself gains the
        // dimension condition. With no dimNum the filter is left unchanged.
        if (StringUtils.isNotEmpty(dimNum)){
            filter.and(new QFilter("dimension.number","=",dimNum));
        }
    }


    @Override
    protected List<String> getProperties() {
        // Both values are read per row. Only assostoremem is also copied into the node field, in
        // createTreeNode.
        return Arrays.asList("assostoremem", "baldirection");
    }

    @Override
    protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList, Map<String, Tuple<Long, String, String>> dimMap) {
        IDNumberTreeNode node = super.createTreeNode(obj, model, nodeList, dimMap);
        node.setAssoStoreMem(obj.getLong("assostoremem"));
        return node;
    }
}
