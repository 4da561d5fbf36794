/*
 * Chooses the IMemberQuery that loads a given member-tree entity. Every listed name except
 * bcm_userdefinedmembertree maps to one static instance created with the class and returned on
 * every call. The user-defined tree gets a new UserDefinedMemberQuery on each call, built with the
 * dimension number. Any unlisted entity gets a new DefaultMemberQuery that queries that entity
 * with the base field list. Because the static instances are shared across callers, any state they
 * held would be seen by every caller.
 */
package kd.fi.bcm.common.cache.strategy;

/**
 * description: 策略 模式路由
 **/
public class MemberQueryStrategy {


    private static final IMemberQuery entityMember = new EntityMemberQuery();

    private static final IMemberQuery accountMember = new AccountMemberQuery();

    private static final IMemberQuery changeTypeMember = new ChangeTypeMemberQuery();

    private static final IMemberQuery scenarioMember = new ScenarioMemberQuery();

    private static final IMemberQuery periodMember = new PeriodMemberQuery();
    // 流程
    private static final IMemberQuery processMember = new ProcessMemberQuery();

    // 审计
    private static final IMemberQuery audittrialMember = new AudittrialMemberQuery();

    private static final IMemberQuery myEntityMember = new MyEntityMemberQuery();

    private static final IMemberQuery icMember = new IcMemberQuery();

    private static final IMemberQuery ruleMember = new RuleMemberQuery();

    private static final IMemberQuery extendsMember = new ExtendsMemberQuery();

    private static final IMemberQuery propertyMember = new PropertyMemberQuery();


    /**
     * dimNum matters only for bcm_userdefinedmembertree. A null entityName makes the string switch
     * throw NullPointerException.
     */
    public static IMemberQuery getStrategy(String entityName, String dimNum) {
        switch (entityName) {
            case "bcm_entitymembertree": {
                return entityMember;
            }
            case "bcm_accountmembertree": {
                return accountMember;
            }
            case "bcm_changetypemembertree": {
                return changeTypeMember;
            }
            case "bcm_structofextend": {
                return extendsMember;
            }
            case "bcm_definedpropertyvalue": {
                return propertyMember;
            }
            case "bcm_scenemembertree": {
                return scenarioMember;
            }
            case "bcm_periodmembertree": {
                return periodMember;
            }
            case "bcm_processmembertree": {
                return processMember;
            }
            case "bcm_audittrialmembertree": {
                return audittrialMember;
            }
            case "bcm_mycompanymembertree": {
                return myEntityMember;
            }
            case "bcm_icmembertree": {
                return icMember;
            }
            case "bcm_rulemembertree": {
                return ruleMember;
            }
            case "bcm_userdefinedmembertree": {
                // Created per call because it depends on dimNum.
                return new UserDefinedMemberQuery(dimNum);
            }
            default: {
                // For example, an unlisted name such as bcm_x is read with the base fields and no
                // extra properties.
                return new DefaultMemberQuery(entityName);
            }
        }
    }
}
