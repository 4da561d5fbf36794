/*
 * Finds the entity members behind the EC and PC currency members, and looks up an entity's own
 * currency number for a given model, year and period.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;

/*
  Description:单据选择实体关联货币，生成虚拟货币（EC,PC）
 */
public class VirtualCurrencyUtil {

    /**
     * Description:通过实体id生成虚拟货币（EC,PC）
     * @param orgid 实体id
     * @return EC对应的实体与PC对应的实体
     */
    public static List<DynamicObject> getVirtualCurr(Object orgid) {
        List<DynamicObject> virtualCurr = new ArrayList<DynamicObject>();
        // A null orgid yields an empty list; otherwise the list holds two entries, the entity for
        // EC first and the one for PC second.
        if (orgid != null) {
            // orgid is read through its text form, so a Long or a numeric string both work.
            DynamicObject currency_EC = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgid.toString()), "bcm_entitymembertree","parent,currency");
            DynamicObject currency_PC = null;
            // Under the Entity root there is no real parent, so PC falls back to the entity
            // itself; an entity whose parent is a group returns the entity and then the group.
            if (!"Entity".equals(currency_EC.getString("parent.number"))) {
                currency_PC = currency_EC.getDynamicObject("parent");

            }
            virtualCurr.add(currency_EC);
            virtualCurr.add(currency_PC == null ? currency_EC : currency_PC);
        }
        return virtualCurr;
    }

    // 由组织编码获取EC币种编码
    public static String getECNumber(String modelNum, String orgNum, String yearNum, String periodNum) {
        QFilter numQf = new QFilter("number", "=", modelNum);
        // The model is found by number to get the id that OrgCurrencyServiceHelper needs.
        DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[] {numQf});
        DynamicObject org = OrgCurrencyServiceHelper.getOrgById(modelDyn.getLong("id"), orgNum, yearNum, periodNum);
        String result = null;
        // The result stays null when no entity is found for that year and period.
        if (org != null) {
            result = org.getString("currency.number");
        }
        return result;
    }


}
