/*
 * Runs three data fixes for the upgrade context's model, all from saveData, while readyUpgradeData
 * does nothing. It moves user selections that point at the EC currency member to the DC member,
 * resets the data type of the root nodes in four member trees, then asks OrgCurrencyServiceHelper
 * to upgrade the organization change currency field for the model.
 */
package kd.fi.bcm.business.upgrade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;

/**
 * 基础配置-数据配置，
 * 相关数据处理
 *
 */
public class BaseDataConfigUpgradeService  extends AbstractUpgradeService{

    /**
     * Member tree entities whose root nodes get their data type reset.
     */
    static String[] entityNames = {"bcm_accountmembertree", "bcm_changetypemembertree", "bcm_userdefinedmembertree", "bcm_scenemembertree"};

    public BaseDataConfigUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    /**
     * The steps run in this order for the model returned by the context.
     */
    @Override
    void saveData() {

        long modelId = this.context.getModelId();
        // 根据EC,保存DC
        changeEcToDcAtUserSelectTable(modelId);
        // 科目、变动类型、自定义、场景维度根据父节点升级数据类型
        upgradeDataTypeForSomeDimension(modelId);
        // 升级核算组织变动的人民币字段
        OrgCurrencyServiceHelper.upgradeOrgChangeRdForModelId(modelId);
    }

    @Override
    protected void readyUpgradeData() {
    }

    private void upgradeDataTypeForSomeDimension(long modelId) {

        for (String entityName : entityNames) {
            doUpgradeDataTypeForDimension(modelId, entityName);
        }
    }

    /**
     * Only nodes with parent 0, the tree roots, of this model are changed; each gets datatype '0'
     * and the whole array is saved, even when empty.
     */
    private void doUpgradeDataTypeForDimension(long modelId, String entityName) {
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        QFilter parentQf = new QFilter("parent", "=", 0L);
        DynamicObject[] dys = BusinessDataServiceHelper.load(entityName, "id, datatype", new QFilter[]{modelQf, parentQf});
        for (DynamicObject dy : dys) {
            dy.set("datatype", Character.valueOf('0'));
        }
        SaveServiceHelper.save(dys);
    }

    /**
     * Skips the model when either EC or DC is missing, since there is no target to move to.
     */
    void changeEcToDcAtUserSelectTable(long modelId) {
        // EC->DC
        long[] idOfEcAndDc = getEcAndDcIds(modelId);
        long ecId = idOfEcAndDc[0];
        long dcId = idOfEcAndDc[1];
        if (ecId == 0L || dcId == 0L) {
            return;
        }
        QFilter modelQf = new QFilter("model.id", "=", Long.valueOf(modelId));
        QFilter ecQf = new QFilter("currency.id", "=", Long.valueOf(ecId));
        DynamicObject[] rds = BusinessDataServiceHelper.load("bcm_userselect", "id, number, currency",
                new QFilter[]{modelQf, ecQf});
        for (DynamicObject rd : rds) {
            rd.set("currency.id", Long.valueOf(dcId));
        }
        // update
        if (rds.length > 0)
            SaveServiceHelper.update(rds);
    }

    /**
     * Returns {EC id, DC id}, with 0 for any member not found. Example: a model with only DC id 7
     * gives {0, 7}, so the caller returns early.
     */
    private long[] getEcAndDcIds(long modelId) {
        QFilter modelQf = new QFilter("model.id", "=", Long.valueOf(modelId));
        QFilter numberQf = new QFilter("number", "in", new String[]{"EC", "DC"});
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_currencymembertree", "id, number",
                new QFilter[]{modelQf, numberQf});
        long ecId = 0L;
        long dcId = 0L;
        for (DynamicObject dy : dys) {
            if ("EC".equalsIgnoreCase(dy.getString("number"))) {
                ecId = dy.getLong("id");
                continue;
            }
            if ("DC".equalsIgnoreCase(dy.getString("number"))) {
                dcId = dy.getLong("id");
            }
        }
        return new long[]{ecId, dcId};
    }
}
