package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J2 an account a check (reconciliation) template's detail names is not deleted. */
class J02MembersR11dTest {
    @Test
    void j02AnAccountACheckTemplateUsesIsNotDeleted() throws Exception {
        // j01r11/checktmpl.json: DEP (row 6 of j01r5/accounts.json) in a check template's detail row (t_bcm_checktmpl_detail)
        String data = J01Data.copyWithExtra("/j01r5/accounts.json", "/j01r11/checktmpl.json");
        String out = J02MembersR11Test.dimensionPage(data, "select:treeentryentity=6", "item:baritemdel");
        assertTrue(out.endsWith("showTipNotification: 成员或者下级成员被对账模板引用，删除失败。\n"), out);
        assertEquals(1, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("number", "=", "DEP").toArray()).size());
    }
}
