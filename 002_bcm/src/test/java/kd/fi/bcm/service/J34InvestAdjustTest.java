/*
 * Builds minimal investment data with J29Store.save and runs InvestMsService through Launcher.
 * addInvShareRela must store a shareholding and refuse an org holding its own shares.
 * copyFromAnotherPeriod must copy a merge structure into another period and refuse a copy onto its
 * own period. Answers are compared as whole JSON strings, or by substring where only a field's
 * message matters, and the stored rows are then queried by model or period.
 */
package kd.fi.bcm.service;

import static kd.fi.bcm.service.J29Store.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J34: investment and adjustment services. */
class J34InvestAdjustTest {

    @Test
    void addInvShareRelaSavesTheShareholdingOfAnOrgInAnother() {
        // One fixed model id is used both in the saved rows and in the request JSON, so the
        // service finds the data it was given.
        long model = 3400000000001L;
        save("bcm_model", "id", model, "number", "J34M", "shownumber", "J34M", "name", "J34 model");
        DynamicObject entityDim = save("bcm_dimension", "number", "Entity", "name", "Entity", "model", model);
        DynamicObject currencyDim = save("bcm_dimension", "number", "Currency", "name", "Currency", "model", model);
        DynamicObject cny = save("bcm_currencymembertree", "number", "CNY", "name", "CNY", "model", model, "dimension", currencyDim, "storagetype", "2");
        // Both orgs are saved as independent, inner orgs in CNY. Only J34P also gets an
        // inner-company member, and J34P is the shareholder in the request.
        for (String org : new String[] {"J34P", "J34S"}) {
            save("bcm_entitymembertree", "number", org, "name", org, "model", model, "dimension", entityDim, "storagetype", "2",
                    "isindependentorg", true, "isinnerorg", true, "currency", cny);
        }
        save("bcm_icmembertree", "number", "J34P", "name", "J34P", "model", model);
        save("bcm_invchangetype", "number", "BD001", "name", "init", "model", 0L);
        // the current user administers the model
        DynamicObject perm = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("model", model);
        perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", save("bos_user", "id", kd.bos.context.RequestContext.get().getCurrUserId()));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {perm});
        // The share case numbered defaultInvest is the only one the model has.
        save("bcm_invsharecase", "number", "defaultInvest", "name", "default", "model", model);

        // %s is the invested org, so one request body serves both the valid case (J34S) and the
        // self-holding case (J34P).
        String rela = "{\"modelId\":" + model + ",\"shareHolderNum\":\"J34P\",\"investeeCompanyNum\":\"%s\",\"invChangeTypeNum\":\"BD001\",\"iscontrol\":true,"
                + "\"shareScale\":0.6,\"investDate\":\"2024-01-01\",\"investAmount\":600,\"holderCurrencyNum\":\"CNY\"}";
        assertEquals("{\"success\":true,\"data\":\"\",\"message\":null,\"errorCode\":\"success\"}",
                Launcher.run("service", "InvestMsService", "addInvShareRela", String.format(rela, "J34S")).trim());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_invsharerela", "sharescale,iscontrol,investamount,investeecompany.number",
                new QFilter("model", "=", model).toArray());
        // toPlainString keeps 0.6 without an exponent, and iscontrol true is read back as the
        // string "1".
        assertEquals("0.6", saved.getBigDecimal("sharescale").toPlainString());
        assertEquals("1", saved.getString("iscontrol"));
        // intValue truncates, so 600 and 600.00 both compare as 600.
        assertEquals(600, saved.getBigDecimal("investamount").intValue());

        // an org can't hold shares of itself
        assertEquals("{\"success\":false,\"data\":null,\"message\":\"投资单位不能与被投资单位相同。\",\"errorCode\":\"fail\"}",
                Launcher.run("service", "InvestMsService", "addInvShareRela", String.format(rela, "J34P")).trim());
    }

    @Test
    void copyFromAnotherPeriodCopiesTheMergeStructureOfAParentOrgToTheTargetPeriod() {
        // G1 > O1 (versioned from 2024-01-01), O1 not merged in M_M01, M_M02 open for O1 (j29/J34_invcopy.json)
        String copy = "{\"modelId\":3460000000001,\"scenarioId\":3460000000151,\"yearId\":3460000000131,\"periodId\":3460000000141,"
                + "\"orgId\":3460000000102,\"tarScenarioId\":3460000000151,\"tarYearId\":3460000000131,\"targetPeriodId\":%d,\"copyWay\":1,\"copyOptions\":4}";
        // copyWay 1 and copyOptions 4 are passed unchanged; only the target period id is filled in
        // by String.format.
        assertEquals("{\"code\":200,\"message\":\"成功。\",\"data\":null}", Launcher.run("service", "InvestMsService", "copyFromAnotherPeriod",
                String.format(copy, 3460000000142L), J29Store.data("j29", "J34_invcopy")).trim());
        DynamicObject copied = QueryServiceHelper.queryOne("bcm_mergestructinfo", "orgpnumber,orgnumber,ismerge,mergemethod",
                new QFilter("period", "=", 3460000000142L).toArray());
        // ismerge false and mergemethod 2 are carried over, so O1 keeps its unmerged state of the
        // source period.
        assertEquals("G1/O1 false 2", copied.getString("orgpnumber") + "/" + copied.getString("orgnumber") + " " + copied.getBoolean("ismerge")
                + " " + copied.getString("mergemethod"));
        // onto its own period: refused
        assertTrue(Launcher.run("service", "InvestMsService", "copyFromAnotherPeriod", String.format(copy, 3460000000141L))
                .contains("\"targetPeriodId\":\"目标情景、财年、期间不能和源情景、财年、期间完全相同。\""));
    }
}
