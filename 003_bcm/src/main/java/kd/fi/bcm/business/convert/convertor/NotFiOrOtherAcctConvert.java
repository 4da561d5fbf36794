/*
 * Narrows an account conversion to leaf accounts of the current model whose type is unfinance or
 * other and whose exchange setting is not NONE.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 *
 * <i>非财务类、其他类科目折算</i>
 */
public class NotFiOrOtherAcctConvert extends AbstractConvertor {

    public NotFiOrOtherAcctConvert(ICvtContext ctx) {
        super(ctx);
    }

    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        return new String[]{AccountTypeEnum.UNFINNANCE.index, AccountTypeEnum.OTHERS.index};
    }

    /**
     * Builds the account query from the model id, an optional number list, the two account types
     * from getAccountTypeEnumFilterVals, leaf-only and exchange not NONE, then returns the numbers
     * of the loaded members. A null or empty membs drops the number condition, so every matching
     * account in the model is returned.
     */
    @Override
    protected String[] handleAcctFilter(String... membs) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", _ctx.getModelVo().id);
        if(membs != null && membs.length>0){
            qf.add("number", "in", membs);
        }
        qf.add("accounttype", "in", getAccountTypeEnumFilterVals());
        qf.add("isleaf", "=", "1");
        qf.add("exchange", "!=", ExchangeEnum.NONE.index);

        Map<Object, DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "number", qf.toArray());
        List<String> numbers = new ArrayList<>(10);
        // The returned array follows the iteration order of the loaded map, not the order of
        // membs.
        coll.values().forEach(e -> numbers.add(e.getString("number")));
        return numbers.toArray(new String[0]);
    }
}
