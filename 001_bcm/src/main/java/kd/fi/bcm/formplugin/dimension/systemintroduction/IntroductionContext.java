/*
 * Chooses OrgIntroduction for the bcm_entitymembertree entity and none for any other, then runs
 * the chosen introduction.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

/**
 * Picks the introduction that fits the member entity of a dimension and runs it.
 */
public class IntroductionContext {

    private final AbstractIntroduction introduction;

    public IntroductionContext(long dimId, String entityName, long modelId) {
        // Other entities keep a null introduction, which doIntroduction treats as nothing to do.
        this.introduction = "bcm_entitymembertree".equals(entityName) ? new OrgIntroduction(modelId, dimId) : null;
    }

    /** Gives the number of members updated; 0 for dimensions that are not introduced. */
    public int doIntroduction() {
        return introduction == null ? 0 : introduction.doIntroduction();
    }
}
