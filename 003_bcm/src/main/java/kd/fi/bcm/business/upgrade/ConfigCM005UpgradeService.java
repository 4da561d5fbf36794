/*
 * Configuration upgrade step for one model. No data is prepared in advance. saveData upgrades the
 * context model's configuration, runs transConfig, and then deletes every adjustment business-type
 * entry for cross-level adjustment.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 系统配置升级
 */
public class ConfigCM005UpgradeService extends AbstractUpgradeService {


    public ConfigCM005UpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    @Override
    protected void readyUpgradeData() {

    }

    @Override
    protected void saveData() {
        // Only the current context model is passed, wrapped as a one-element list.
        ConfigServiceHelper.batchUpgradeConfig(Collections.singletonList(context.getModelId()), true);
        ConfigServiceHelper.transConfig();

        //删除 跨级调整 配置
        DB.execute(DBRoute.of("bcm"), "DELETE FROM t_bcm_adjbiztypecfgentry WHERE fbusinesstypevalue = 'ADJUSTCROSSLEVEL'");

    }
}
