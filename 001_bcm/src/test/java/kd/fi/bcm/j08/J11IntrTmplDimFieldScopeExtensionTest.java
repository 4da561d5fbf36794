/*
 * Drives the dimension scope dialog of inner-trade template 61 on extension model 5 (merge node 5)
 * for field reference 9701, and reads back the scopes it returns on OK. The answer follows
 * "returnDataToParent: " in the transcript. It is deserialized to a map, and its dimFieldScope
 * list is flattened to "dimension:fix/fixvalueid" strings, so one assertEquals checks every row
 * and its order. ok reuses the same head for the member scope checks.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.IntrTmplDimFieldScopePlugin;

/** J11: the dimension scope dialog of an inner-trade template, a fixed member of an extension model's dimension field. */
class J11IntrTmplDimFieldScopeExtensionTest {

    /**
     * The Account field of extension model 5 (j08/dimfield.json) is the third row: its fixed-value lookup list is narrowed to Account, the
     * row made fixed without a member is refused on OK; the F7 button opens the single-member picker, Cash picked there is the row's fixed member and
     * comes back with OK as Account's fixed scope.
     */
    @SuppressWarnings("unchecked")
    @Test
    void memberPickedAsFixedValueComesBackAsTheDimensionsFixedScope() throws Exception {
        // field:isfix=boolean lets set store true. The steps are: select row 2, ask the lookup
        // list, mark the row fixed, OK (refused, no member), open the picker, answer it with
        // member 212, then OK again.
        String out = Launcher.run("form", "bcm_intrdimfieldscope", IntrTmplDimFieldScopePlugin.class.getName(), "data:" + J08Data.model("dimfield.json"),
                "param:model=1", "param:mergenode=5", "param:templateid=61", "param:fieldRefIds=" + ObjectSerialUtil.toByteSerialized(new HashSet<>(Collections.singleton(9701L))),
                "field:isfix=boolean", "select:dimentry=2", "f7:fixvalue@getLookupList", "set:dimentry.isfix[2]=true", "click:btnok", "f7:fixvalue",
                "closed:fixvalue=record:bcm_accountmembertree:212", "click:btnok");
        // contains rather than endsWith, since the returned scopes follow this text.
        assertTrue(out.contains("\nf7: fixvalue null {} [] [dimension = 32]\nsetValue: isfix[2] = true\nshowErrorNotification: 请填写Account的固定成员。\n"
                + "showForm: bos_listf7\nsetValue: fixvalue[2] = 212\n"), out);
        // The rest of the transcript after the marker, trimmed of its line break, is the
        // serialized answer.
        Map<String, Object> back = ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + "returnDataToParent: ".length()).trim());
        List<String> scope = ((List<PaperTemplateDimFieldScopeEntry>) back.get("dimFieldScope")).stream()
                .map(e -> e.getDimension() + ":" + e.isFix() + "/" + e.getFixvalueid()).collect(Collectors.toList());
        // The rows come back as dimensions 31, 39, 32; only Account (32) is fixed, on member 212.
        assertEquals("[31:false/null, 39:false/null, 32:true/212]", scope.toString());
    }

    // J11: the inner-trade template's dimension scope dialog on OK (IntrTmplDimFieldScopePlugin checkDim) for a row not fixed,
    // on the Account field of extension model 5 (j08/dimfield.json, as above).
    private static String ok(String... params) throws Exception {
        // Same head as the test above, so row 2 is again the Account field.
        String[] head = {"form", "bcm_intrdimfieldscope", IntrTmplDimFieldScopePlugin.class.getName(), "data:" + J08Data.model("dimfield.json"),
                "param:model=1", "param:mergenode=5", "param:templateid=61", "param:fieldRefIds=" + ObjectSerialUtil.toByteSerialized(new HashSet<>(Collections.singleton(9701L))),
                "field:isfix=boolean"};
        // Copies the head with two spare slots. The caller's params go right after the head, and
        // the last two slots get the scope clearing and OK. With one param, 9 + 1 + 2 = 12
        // entries.
        String[] args = Arrays.copyOf(head, head.length + params.length + 2);
        System.arraycopy(params, 0, args, head.length, params.length);
        // Empties Account's member scope on row 2 just before OK.
        args[args.length - 2] = "set:dimentry.memberscope[2]=";
        args[args.length - 1] = "click:btnok";
        return Launcher.run(args);
    }

    /** Account's member scope emptied is refused; when a join field already uses Account, its row is locked, unchecked, and OK hands the scopes back (Account without members). */
    @SuppressWarnings("unchecked")
    @Test
    void anEmptyScopeIsRefusedUnlessAJoinFieldUsesTheDimension() throws Exception {
        // The dialog first fills Account's default scope, which the step then empties, so OK
        // refuses.
        String out = ok();
        assertTrue(out.contains("setValue: memberscope[2] = Account的所有_仅明细成员\n") && out.endsWith("showErrorNotification: 请填写Account的成员范围。\n"), out);
        // Dimension 32 used by a join field: the row is locked and the empty scope accepted.
        out = ok("param:joinFieldDimensionIds=" + ObjectSerialUtil.toByteSerialized(new HashSet<>(Collections.singleton(32L))));
        // No notification of any kind, so OK went through without a refusal.
        assertTrue(out.contains("setEnable: [fixvalue, isfix, memberscope][2] = false\n") && !out.contains("Notification"), out);
        Map<String, Object> back = ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + "returnDataToParent: ".length()).trim());
        List<String> scope = ((List<PaperTemplateDimFieldScopeEntry>) back.get("dimFieldScope")).stream()
                .map(e -> e.getDimension() + ":" + e.isFix() + "/" + e.getFixvalueid()).collect(Collectors.toList());
        // No row is fixed, so each fixed member stays null.
        assertEquals("[31:false/null, 39:false/null, 32:false/null]", scope.toString());
    }
}
