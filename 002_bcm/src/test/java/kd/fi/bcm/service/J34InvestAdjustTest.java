package kd.fi.bcm.service;

import static kd.fi.bcm.service.J29Store.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J34: investment and adjustment services. */
class J34InvestAdjustTest {

    @Test
    void addInvShareRelaSavesTheShareholdingOfAnOrgInAnother() {
        long model = 3400000000001L;
        save("bcm_model", "id", model, "number", "J34M", "shownumber", "J34M", "name", "J34 model");
        DynamicObject entityDim = save("bcm_dimension", "number", "Entity", "name", "Entity", "model", model);
        DynamicObject currencyDim = save("bcm_dimension", "number", "Currency", "name", "Currency", "model", model);
        DynamicObject cny = save("bcm_currencymembertree", "number", "CNY", "name", "CNY", "model", model, "dimension", currencyDim, "storagetype", "2");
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
        save("bcm_invsharecase", "number", "defaultInvest", "name", "default", "model", model);

        String rela = "{\"modelId\":" + model + ",\"shareHolderNum\":\"J34P\",\"investeeCompanyNum\":\"%s\",\"invChangeTypeNum\":\"BD001\",\"iscontrol\":true,"
                + "\"shareScale\":0.6,\"investDate\":\"2024-01-01\",\"investAmount\":600,\"holderCurrencyNum\":\"CNY\"}";
        assertEquals("{\"success\":true,\"data\":\"\",\"message\":null,\"errorCode\":\"success\"}",
                Launcher.run("service", "InvestMsService", "addInvShareRela", String.format(rela, "J34S")).trim());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_invsharerela", "sharescale,iscontrol,investamount,investeecompany.number",
                new QFilter("model", "=", model).toArray());
        assertEquals("0.6", saved.getBigDecimal("sharescale").toPlainString());
        assertEquals("1", saved.getString("iscontrol"));
        assertEquals(600, saved.getBigDecimal("investamount").intValue());

        // an org can't hold shares of itself
        assertEquals("{\"success\":false,\"data\":null,\"message\":\"投资单位不能与被投资单位相同。\",\"errorCode\":\"fail\"}",
                Launcher.run("service", "InvestMsService", "addInvShareRela", String.format(rela, "J34P")).trim());
    }
}
