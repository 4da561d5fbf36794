/*
 * Runs the dimension-scope dialog of an inner-trade template against a copy of the model fixture
 * and checks both the rows it fills and the serialized map it hands back to its parent. The shared
 * open helper always ends with OK, so each test sees what the dialog returns for the merge node it
 * passes. The member-picking test places a row selection and a picker close between opening and
 * OK. The returned map is always read with ObjectSerialUtil from the text after the
 * returnDataToParent marker.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J11: the dimension scope dialog of an inner-trade template, as InnerTradeTemplatePlugin "btn_dim_scope" opens it. */
class J11IntrTmplDimFieldScopeTest {

    /**
     * mergeNode is passed unchanged; the test for the missing extended data area uses 0, the
     * others use 5. Every call overwrites the same target file.
     */
    private static String open(String mergeNode) throws Exception {
        Path data = Paths.get("target", "j08", "dimscope-model.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/model.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // field:isfix=boolean gives the form a boolean isfix field, and btnok is clicked last,
        // which is the step that produces returnDataToParent.
        return Launcher.run("form", "bcm_intrdimfieldscope", IntrTmplDimFieldScopePlugin.class.getName(), "data:" + data,
                "param:model=1", "param:mergenode=" + mergeNode, "param:templateid=61", "field:isfix=boolean", "click:btnok");
    }

    @Test
    void sellerAndBuyerRowsComeBackAsTheTemplatesScope() throws Exception {
        String out = open("5");
        assertTrue(out.contains("setValue: dimnum[0] = Entity") && out.contains("setValue: dimnum[1] = InternalCompany"), out);
        // Everything from after the marker to the end of the output, trimmed, is taken as the
        // serialized map, so nothing may be printed after the handback.
        String serial = out.substring(out.indexOf("returnDataToParent: ") + "returnDataToParent: ".length()).trim();
        Map<String, Object> back = ObjectSerialUtil.deSerializedBytes(serial);
        // Rows left as loaded come back with is_modify false, unlike the member-picking test
        // below.
        assertEquals(Boolean.FALSE, back.get("is_modify"));
        // The list is used through an unchecked cast; only dimension ids are compared, in row
        // order: 31 for the seller row (Entity) and 39 for the InternalCompany row.
        List<Long> dims = ((List<PaperTemplateDimFieldScopeEntry>) back.get("dimFieldScope")).stream()
                .map(PaperTemplateDimFieldScopeEntry::getDimension).collect(Collectors.toList());
        assertEquals("[31, 39]", dims.toString());
    }

    @Test
    void withoutAnExtendedDataAreaItOnlyAsksForOne() throws Exception {
        String out = open("0");
        assertTrue(out.contains("showTipNotification: 请先设置“拓展数据区域。"), out);
        // Without the area no rows are filled, so no dimnum value is set at all.
        assertTrue(!out.contains("setValue: dimnum"), out);
    }

    /* J11: the dimension scope dialog of an inner-trade template. */
    /**
     * memberscope: the member picker opens on the seller row's dimension; the members picked there (C01 alone, G01 with its subordinates)
     * are shown on the row and handed back as the seller's scope entries.
     */
    @SuppressWarnings("unchecked")
    @Test
    void membersPickedForTheSellerComeBackAsItsScope() throws Exception {
        Path data = Paths.get("target", "j08", "dimscope-r8.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/model.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // select:dimentry=0 focuses the first row before memberscope is clicked, so the picker
        // opens for that row; the closed step then returns two members as if the user had picked
        // them.
        String out = Launcher.run("form", "bcm_intrdimfieldscope", IntrTmplDimFieldScopePlugin.class.getName(), "data:" + data, "param:model=1",
                "param:mergenode=5", "param:templateid=61", "field:isfix=boolean", "select:dimentry=0", "click:memberscope",
                "closed:memberscope=coll:[{\"a\":0,\"b\":0,\"number\":\"C01\",\"name\":\"Company A\",\"id\":102,\"scope\":10,\"pid\":0},"
                        + "{\"a\":0,\"b\":0,\"number\":\"G01\",\"name\":\"Group HQ\",\"id\":101,\"scope\":90,\"pid\":0}]", "click:btnok");
        // The picker receives dimension=1, while the entries handed back for the same row carry
        // dimension 31.
        assertTrue(out.contains("showForm: bcm_mulmemberf7base_tem {sign=Entity, dimension=1}\n"), out);
        assertTrue(out.contains("setValue: memberscope[0] = "), out);
        Map<String, Object> back = ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + "returnDataToParent: ".length()).trim());
        List<String> scope = ((List<PaperTemplateDimFieldScopeEntry>) back.get("dimFieldScope")).stream()
                .map(e -> e.getDimension() + ":" + e.getMemberid() + "/" + e.getScope()).collect(Collectors.toList());
        // Each picked member becomes its own entry on the first row's dimension, in picking order
        // and with its id and scope (102/10, then 101/90). The second row had nothing picked and
        // still returns one entry, with null member and scope.
        assertEquals("[31:102/10, 31:101/90, 39:null/null]", scope.toString());
        // a new scope picked is a change the parent must save
        assertEquals(Boolean.TRUE, back.get("is_modify"));
    }
}
