/*
 * Contract for building a model's member tree, with the entity name choosing which member table is
 * read.
 */
package kd.fi.bcm.common.cache.strategy;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * description: 策略方法
 **/
public interface IMemberQuery {

    /**
     * 返回维度实体
     */
    public String getEntityName();

    MemberReader.NodeList getAllNodes(String modelNum);
}
