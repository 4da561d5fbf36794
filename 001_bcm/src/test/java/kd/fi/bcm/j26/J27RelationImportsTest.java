/*
 * Clicks the relation search's import items and checks which import form each one opens and the
 * parameters it passes.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;

/**
 * J27: the relation search page's other imports (model 3 of j26/invcase.json): dynamic ratios need the whole selection and a merge
 * node; merge nodes and merge structures open the import with their plug-ins (the dynamic ratio and merge node import plug-ins the
 * import page names are not in the tree).
 */
class J27RelationImportsTest {

    /**
     * These field declarations are needed on every page run and go ahead of the test's own steps.
     */
    private static final String[] FIELDS = {"field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree",
        "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme"};

    /**
     * Copies FIELDS into a longer array and appends the steps after them, so the declarations
     * always come first.
     */
    private static String open(String data, String... steps) {
        String[] all = java.util.Arrays.copyOf(FIELDS, FIELDS.length + steps.length);
        System.arraycopy(steps, 0, all, FIELDS.length, steps.length);
        return J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, all);
    }

    @Test
    void dynamicRatiosNeedTheSelectionAndANodeAndNodesAndStructuresOpenTheirImports() throws Exception {
        String data = J26Data.copy("j26/invcase.json");
        // No node is cached and no scenario, year or period is set, so the dynamic ratio import
        // stops at the error notification. The node and structure imports still open
        // bos_importstart, each with its own plug-in and model 3.
        String bare = open(data, "item:dyshareholdingimport", "item:nodeimport", "item:structimport");
        assertTrue(bare.contains("showErrorNotification: 请正确选择体系情景财年期间合并节点。\n"
                + "showForm: bos_importstart {BillFormId=bcm_mergesetentity, ListName=合并节点信息, modelid=3, plugins=[{Type=0, _Type_=Plugin, "
                + "ClassName=kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin, Enabled=true, rowKey=null, modelid=3}], BcmModelId=3, ServiceAppId=cm}\n"
                + "showForm: bos_importstart {BillFormId=bcm_mergestructinfo, ListName=合并架构信息, modelid=3, plugins=[{Type=0, _Type_=Plugin, "
                + "ClassName=kd.fi.bcm.formplugin.invest.MergeStructImportPlugin, Enabled=true, rowKey=null, modelid=3}], BcmModelId=3, ServiceAppId=cm}\n"), bare);
        // Caching node 34 and setting scenario 31, year 32 and period 36 gives the full selection.
        // The dynamic ratio import then opens with its plug-in.
        String chosen = open(data, "cache:nodeSelected=34", "set:scenario=31", "set:year=32", "set:period=36", "item:dyshareholdingimport");
        assertTrue(chosen.endsWith("showForm: bos_importstart {BillFormId=bcm_dynamicstockratio, ListName=股权关系查询-动态股比, modelid=3, plugins=[{Type=0, "
                + "_Type_=Plugin, ClassName=kd.fi.bcm.formplugin.invest.InvDynamicStockRadioImportPlugin, Enabled=true, rowKey=null, modelid=3}], "
                + "BcmModelId=3, ServiceAppId=cm}\n"), chosen);
    }
}
