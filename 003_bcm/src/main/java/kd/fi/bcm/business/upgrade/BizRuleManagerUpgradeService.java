/*
 * Rebuilds the business rule management data for the context's model by running
 * NewBizRuleUpdateService from saveData.
 */
package kd.fi.bcm.business.upgrade;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 业务规则动态管理，
 * 根据业务规则表，更新业务规则动态管理表
 *
 */
public class BizRuleManagerUpgradeService extends AbstractUpgradeService{

    public BizRuleManagerUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    @Override
    protected void readyUpgradeData() {

    }

    /**
     * All work happens here, since readyUpgradeData loads nothing.
     */
    @Override
    protected void saveData() {
        new NewBizRuleUpdateService().upgrade(Long.valueOf(this.context.getModelId()));
    }
}
