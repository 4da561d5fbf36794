/*
 * Loads the change-type member tree, adding changeway and baldirection to each node as properties.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;

/**
 * description: 变动类型ids
 **/
public class ChangeTypeMemberQuery extends AbstractMemberQuery {
    @Override
    public List<String> getProperties() {
        return Arrays.asList("changeway", "baldirection");
    }

    @Override
    public String getEntityName() {
        return "bcm_changetypemembertree";
    }
}
