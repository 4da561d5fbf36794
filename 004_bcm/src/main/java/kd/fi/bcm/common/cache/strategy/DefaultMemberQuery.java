/*
 * Queries any entity named at construction with the base field list, base hooks and no extra
 * properties.
 */
package kd.fi.bcm.common.cache.strategy;

/**
 * description: 默认query
 **/
public class DefaultMemberQuery extends AbstractMemberQuery {
    private String entityName;

    public DefaultMemberQuery(String entityName) {
        this.entityName = entityName;
    }
    
    @Override
    public String getEntityName() {
        return entityName;
    }
}
