/*
 * Runs four upgrade services in a fixed order after a model is imported. The first two sheet
 * template upgrades take no model id, while the relation type migration and the template relation
 * type setup are limited to the newly imported model.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.Sets;

import kd.fi.bcm.business.upgrade.InvRelationTypeCombo2BaseDataUpgradeService;
import kd.fi.bcm.business.upgrade.InvSheetTemplateProcessUpgradeService;
import kd.fi.bcm.business.upgrade.InvSheetTemplateUpgradeService;
import kd.fi.bcm.business.upgrade.InvTemplateRelationTypeUpgradeService;

public class InvUpgradeHelper {

    public static void upgradeAfterImportModel(long newModelId){
        // 底稿明细分录填充
        new InvSheetTemplateUpgradeService().upgrade();
        // 底稿处理、校验
        new InvSheetTemplateProcessUpgradeService().upgrade();
        // 投资分录基础资料类型迁移、底稿的底稿关系类型迁移
        new InvRelationTypeCombo2BaseDataUpgradeService().upgradeChangeTypeByModel(Sets.newHashSet(newModelId));
        // 底稿投资关系类型初始化
        new InvTemplateRelationTypeUpgradeService().upgradeByModel(newModelId);
    }
}
