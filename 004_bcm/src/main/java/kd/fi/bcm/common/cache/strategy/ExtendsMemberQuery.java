/*
 * Loads the extension structure entity with fieldmapped and grouptype as properties. It selects
 * its own field list, and getAgg returns an empty operator for every node because aggoprt is not
 * queried.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 扩展表
 **/
public class ExtendsMemberQuery extends AbstractMemberQuery {
    @Override
    public List<String> getProperties() {
        return Arrays.asList("fieldmapped", "grouptype");
    }

    @Override
    public String getEntityName() {
        return "bcm_structofextend";
    }

    @Override
    public String getSelectFields() {

        // Unlike the base list, aggoprt and parent.storagetype are not selected, while
        // parent.number is.
        String selectFields = "id,number,longnumber,name,dimension.number,dimension,model,level,parent,parent.number,copyfrom,dseq,storagetype,isleaf,simplename,issysmember";
        if (!getProperties().isEmpty()) {
            selectFields += "," + String.join(",", getProperties());
        }
        return selectFields;
    }



    @Override
    public String getAgg(DynamicObject obj) {
        return "";
    }
}
