/*
 * Exercises BizRuleListPlugin through Launcher on joined JSON fixtures. The tests cover the
 * process tree, adding rules to the common library and to a catalog, opening a rule by its number
 * link under the edit lock, committing a config rule, export to a downloadable file, the import
 * dialog, the allocate button and the refused actions. The list helper fixes the form, model 1001
 * and a click on catalog node 4001, then appends the caller's steps. Tests that need the root node
 * or the common library call Launcher directly. Results are checked in the printed output and in
 * the store, reread through J08Data or J13Data.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J15: the rule list of a model; a rule added to the common library opens the rule form with what it needs. */
class J15BizRuleListTest {

    @Test
    void processTreeIsShownAndANewCommonRuleOpensItsForm() throws Exception {
        Path data = J13Data.copy("bizrulelist.json");
        // The nodeclick on -1 picks the catalog root, and from there bar_add opens the form with
        // iscommon=true.
        String out = Launcher.run("form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "data:" + data, "app:bcm",
                "field:modelbd=bcm_model", "param:KEY_MODEL_ID=\"1001\"", "nodeclick:bizrulecatalog=-1", "item:bar_add");
        // The printed map sends process number ADJ to id 4001; it is the only entry for this
        // fixture.
        assertTrue(out.contains("canAddBizRuleCatalogMap = {\"ADJ\":\"4001\"}"), out);
        // The expected form line is checked in two parts, here and in the next assertion, so that
        // the listPageID between them, which varies, is skipped.
        assertTrue(out.contains("showForm: bcm_bizruleentity {iscommon=true, catalog={\"scatalog\":\"-1\",\"id\":4102,\"processcatalog\":4102}"), out);
        assertTrue(out.contains("KEY_MODEL_ID=1001, nodeId=-1, addFlag=1}"), out);
    }

    // J15: the rule list on the ADJ catalog (j13/bizrulelist.json, j13/bizhide.json: R01–R03) opens a rule for edit, adds a rule of the kind picked, commits a config rule, exports and imports the rules.
    static String list(Path data, String... steps) {
        // Eight fixed arguments, ending with the click on node 4001, come before the caller's
        // steps, which start at index 8.
        String[] args = new String[8 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "data:" + data, "app:bcm",
                "field:modelbd=bcm_model", "param:KEY_MODEL_ID=\"1001\"", "nodeclick:bizrulecatalog=4001"}, 0, args, 0, 8);
        System.arraycopy(steps, 0, args, 8, steps.length);
        return Launcher.run(args);
    }

    /** R02's number link opens it for edit in its tab and locks it for the user; locked by Lee (j13/bizlock.json), Yes opens it read-only (a config rule there, in its config form). */
    @Test
    void numberLinkOpensTheRuleLockedForTheUserOrReadOnlyWhenAnotherHoldsIt() throws Exception {
        Path data = J08Data.join("../j13/bizrulelist.json", "../j13/bizhide.json");
        // The link is the bizrule.number field of row 3002 in bcm_bizrulealloprocess, which opens
        // rule 2002.
        String out = list(data, "hyperlink:billlistap=bizrule.number,bcm_bizrulealloprocess:3002");
        // contains and endsWith together skip the variable listPageID in the middle of the line.
        assertTrue(out.contains("parent.showForm: bcm_bizruleentity {formId=bcm_bizruleentity, pkId=2002, iscommon=false, listPageID=")
                && out.endsWith(", nodeId=4001, isOnlyRead=false}\n"), out);
        JSONObject lock = J08Data.read(data).getJSONArray("bos_datalock").getJSONObject(0);
        // The lock row is checked as object 2002, entity key and user 1 joined by '/'.
        assertEquals("2002/bcm_bizruleentity/1", lock.getString("objectid") + "/" + lock.getString("entitykey") + "/" + lock.getString("userid"));

        // The second run adds the commit fixture, which makes R02 a config rule, and the lock
        // fixture, which puts the lock in another user's name. Together they cause the read-only
        // prompt and the config form.
        data = J08Data.join("../j13/bizrulelist.json", "../j13/bizhide.json", "../j13/bizcommit.json", "../j13/bizlock.json");
        // The confirm key joins rule id, name and a trailing number with '|'. The answer step must
        // name that exact key to be applied.
        out = list(data, "hyperlink:billlistap=bizrule.number,bcm_bizrulealloprocess:3002", "confirm:editbizrule|2002|Rule two|2=Yes");
        assertTrue(out.contains("showConfirm: R02已被Lee锁定，如需修改请到系统管理-网络互斥中解锁。是否继续查看？ [editbizrule|2002|Rule two|2]\n"), out);
        // Answering Yes opens the config form with isOnlyRead=true instead of taking the lock.
        assertTrue(out.contains("parent.showForm: bcm_bizruleentityconfig {formId=bcm_bizruleentityconfig, pkId=2002,")
                && out.endsWith(", nodeId=4001, isOnlyRead=true}\n"), out);
    }

    /** R02, a config rule (j13/bizcommit.json), committed from the list: its debug text runs, the deleted block L2 goes, L1 is valid with its commit expression. */
    @Test
    void committingAConfigRuleDropsItsDeletedBlocksAndFixesTheOthersExpression() throws Exception {
        Path data = J08Data.join("../j13/bizrulelist.json", "../j13/bizhide.json", "../j13/bizcommit.json");
        // The row must be selected before bar_commit so the commit knows which rule to act on; the
        // confirm answer follows.
        String out = list(data, "select:billlistap=bcm_bizrulealloprocess:3002", "item:bar_commit", "confirm:commitbizrule_comfirm=Yes");
        assertTrue(out.endsWith("showConfirm: 提交后调试版内容将会覆盖到运行版，确定提交？ [commitbizrule_comfirm]\nshowSuccessNotification: 提交成功。\n"), out);
        // Index 1 is R02 in the store's rule array.
        JSONObject rule = J08Data.read(data).getJSONArray("bcm_bizruleentity").getJSONObject(1);
        // The content becomes "[L1]" and the run status 3.
        assertEquals("[L1]/3", rule.getString("content") + "/" + rule.getString("runstatus"));
        JSONArray blocks = rule.getJSONArray("entryentity");
        // One block remains, so the deleted block L2 is gone.
        assertEquals(1, blocks.size(), blocks.toJSONString());
        // logic_commitexpr is stored as JSON text and must be parsed again to read its fields.
        JSONObject expression = JSONObject.parseObject(blocks.getJSONObject(0).getString("logic_commitexpr"));
        // Six values are joined with '/' in one line: isdelete 0, then logicCode, logicName,
        // logTag, logicType and exps.
        assertEquals("0/L1/Fill/log/Calculate/A1 = A2", blocks.getJSONObject(0).getString("isdelete") + "/" + expression.getString("logicCode") + "/"
                + expression.getString("logicName") + "/" + expression.getString("logTag") + "/" + expression.getString("logicType") + "/" + expression.getString("exps"));
    }

    /** Exported, the model's rules with content (R01 script, R02 config: its committed block L2, not the new L1) go to a rule file of M01; R03 has none. */
    @Test
    void exportWritesTheRulesWithContentIntoTheModelsRuleFile() throws Exception {
        Path data = J08Data.join("../j13/bizrulelist.json", "../j13/bizhide.json", "../j13/bizcommit.json", "../j13/bizexport.json");
        String out = list(data, "item:bar_export");
        // The pattern is anchored at the end, so the download action must be the last output line.
        // Group 1 is the temp-file key.
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n$").matcher(out);
        assertTrue(url.find(), out);
        // The file is read whole from the common temp file cache by that key and decoded as UTF-8.
        String file = new String(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(file.contains("{RuleCode} R01\n{RuleName} Rule one\n{RuleType} Script\n{Process} ADJ\n{Order} 1\n{Description} Fills A\n"), file);
        assertTrue(file.contains("var a = 1;\n") && file.contains("{RuleCode} R02\n{RuleName} Rule two\n{RuleType} Config\n"), file);
        // R02's committed block L2 is exported and its new L1 is not. R03, which has no content,
        // is left out entirely.
        assertTrue(file.contains("\"logicCode\":\"L2\"") && !file.contains("\"L1\"") && !file.contains("R03"), file);
    }

    /** Import opens the rule import dialog for model M01 and the user; its OK is told. */
    @Test
    void importDialogOpensForTheModelAndItsEndIsTold() throws Exception {
        String out = list(J08Data.join("../j13/bizrulelist.json", "../j13/bizhide.json"), "item:bar_import", "closed:bar_import=\"OK\"");
        // Closing the dialog with "OK" is what produces the success notice after the showForm
        // line.
        assertTrue(out.endsWith("showForm: bcm_bizruleimport {modelNum=M01, modelId=1001, userId=1}\nshowSuccessNotification: 导入成功。\n"), out);
    }

    /** Adding on the ADJ catalog asks for the rule's kind first; the config kind opens a new config rule on ADJ under the IRpt catalog. */
    @Test
    void newRuleOnACatalogOpensTheFormOfTheKindPicked() throws Exception {
        // Closing the kind picker with "2" chooses the config kind, which opens
        // bcm_bizruleentityconfig.
        String out = list(J08Data.join("../j13/bizrulelist.json"), "item:bar_add", "closed:bcm_ruleconfigtype=\"2\"");
        assertTrue(out.contains("showForm: bcm_ruleconfigtype\nshowForm: bcm_bizruleentityconfig {iscommon=false, catalog={\"scatalog\":\"4001\",\"id\":4102,"
                + "\"processcatalog\":4102}, listPageID="), out);
        // The line's tail, after the variable listPageID, must be the last output.
        assertTrue(out.endsWith(", KEY_MODEL_ID=1001, nodeId=4001, addFlag=1}\n"), out);
    }

    // J15 BizRuleListPlugin: the rule list opened as above.
    /** bar_allocate: the allotment of rules to templates opens on the list's model, shown by the page holding the list. */
    @Test
    void allocateOpensTheRuleAllotmentOfTheModel() throws Exception {
        String out = list(J08Data.join("../j13/bizrulelist.json"), "item:bar_allocate");
        // The prefix parent. shows that the page holding the list opens the form, not the list
        // itself.
        assertTrue(out.endsWith("parent.showForm: bcm_brallocate {modelid=1001}\n"), out);
    }

    // J15 BizRuleListPlugin: adding and copying refused (j13/bizrulelist.json).
    /** On the process root (focused when the list opens) a new rule of the kind picked is refused; copy with no rule ticked is refused; nothing stored. */
    @Test
    void addOnTheRootAndCopyOfNothingRefused() throws Exception {
        // A private copy, so the final assertion sees only what this run wrote.
        Path data = J13Data.copy("bizrulelist.json");
        // There is no nodeclick, so the root that is focused on open is used. The add after
        // picking kind "2" is refused, and bar_copy runs with no row ticked.
        String out = Launcher.run("form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "data:" + data, "app:bcm",
                "field:modelbd=bcm_model", "param:KEY_MODEL_ID=\"1001\"", "item:bar_add", "closed:bcm_ruleconfigtype=\"2\"", "item:bar_copy");
        assertTrue(out.contains("showForm: bcm_ruleconfigtype\nshowTipNotification: 不可在此分类上创建业务规则，请选择其他分类后重试。\n"), out);
        assertTrue(out.endsWith("showTipNotification: 请选择要复制的业务规则。\n"), out);
        // The rule array must be absent (null), not merely empty.
        assertEquals(null, J13Data.read(data).getJSONArray("bcm_bizruleentity"));
    }
}
