/*
 * Saves a data source, a model on it and a process member marked for business rules, then runs two
 * rule scripts through RuleExecuteServiceHelper.excuteScript4ReportParams. Both rules share the
 * Entity and Process members of one BizRuleExecParam, and the test reads the failures reported per
 * rule.
 */
package kd.fi.bcm.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/** Rules run by the computing engine on a model's cube, each with the members of its run. */
public class J15RuleRunTest {

    /** Saves a new record of the entity with the given field values (name, value, ...); also used by other tests of this module. */
    public static DynamicObject save(String entity, Object... fields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // The fields alternate name and value. An odd count fails on fields[i + 1] with an index
        // error, and a name that is not a String fails the cast.
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        // The record is saved before it is returned, so callers can pass its getPkValue() into
        // later records, as the model id is passed here.
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void eachRuleRunsWithTheMembersOfItsRunAndAJournalIsRefusedOutsideAnAdjustmentProcess() {
        DynamicObject source = save("bcm_datasourceedit", "number", "DS15", "dataconnect", "local", "username", "u", "password", "p");
        DynamicObject model = save("bcm_model", "number", "J15M", "name", "Rules", "datasource", source);
        // The run's Process member is IRpt, not this ADJ member, and that is the case in which
        // rule 2's journal is expected to be refused.
        save("bcm_processmembertree", "number", "ADJ", "model", model.getPkValue(), "datasource", "2", "isbizrule", true);

        BizRuleExecParam run = new BizRuleExecParam("J15M");
        run.addCommonParamPair("Entity", 11L, "E01");
        run.addCommonParamPair("Process", 12L, "IRpt");
        run.setBizRuleList(Arrays.asList(
                Pair.onePair(1L, "if (ctx.getScopeItems().get('Entity').p2 != 'E01') { throw 'no entity'; }"),
                Pair.onePair(2L, "var j = new Journal(ctx);")));
        // The result is keyed by rule id and holds a message for each rule that failed. Rule 1
        // throws only when the number in its Entity pair is not E01, so with E01 it must be
        // absent.
        Map<Long, String> failed = RuleExecuteServiceHelper.excuteScript4ReportParams("J15M", Collections.singletonList(run), null);

        assertFalse(failed.containsKey(1L), String.valueOf(failed.get(1L)));
        // The refusal is matched by its exact message text.
        assertEquals("非调整过程下，不能通过规则生成分录", failed.get(2L));
    }
}
