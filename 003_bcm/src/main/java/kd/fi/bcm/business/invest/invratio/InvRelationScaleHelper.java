/*
 * Entry point for saving and deleting one investment relation ratio. Both methods build an
 * InvRelationScaleService, check the relation type and convert template references to base-data
 * ids before acting. The ratio's categorized code decides between the static and the dynamic path.
 */
package kd.fi.bcm.business.invest.invratio;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class InvRelationScaleHelper {
	
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);

	/**
	 * The model's accuracy setting is parsed as an integer, so a missing or non-numeric value
	 * makes Integer.parseInt throw before anything is checked or saved.
	 */
	public static void saveScale(InvRelationScaleInfo invRelationRatio) {
		//1、判断股比类型 2、校验模板 3、执行保存
		String categorized = invRelationRatio.getCategorized();
		String accuracy = InvRelationSetHelper.queryAccuracy(invRelationRatio.getModel());
		InvRelationScaleService invRelationExcRuleService = new InvRelationScaleService();
		invRelationExcRuleService.setAccuracy(Integer.parseInt(accuracy));
		invRelationExcRuleService.checkRelationType(invRelationRatio);
		// 修改模板 -》基础资料标识
		invRelationExcRuleService.cvtInvrelationId(invRelationRatio);
		// Only the relation category takes the static path; every other category, including null,
		// is saved as dynamic.
		if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
			//保存静态
			invRelationExcRuleService.saveStaticSale(invRelationRatio);
		} else {
			invRelationExcRuleService.savedynamicScale(invRelationRatio);
		}
	}

	
	/**
	 * Unlike saving, no accuracy is loaded here; instead dimension write permission and the
	 * model's function permission are both checked first.
	 */
	public static void deleteScale(InvRelationScaleInfo invRelationRatio) {
		String categorized = invRelationRatio.getCategorized();
		InvRelationScaleService invRelationExcRuleService = new InvRelationScaleService();
		invRelationExcRuleService.checkRelationType(invRelationRatio);
		invRelationExcRuleService.cvtInvrelationId(invRelationRatio);
		invRelationExcRuleService.checkDimWritePerm(invRelationRatio);
		boolean isCan = InvRelationSearchService.checkModelPermission(invRelationRatio.getModel(), "bcm_invrelation_search", "4715a0df000000ac");
		// The permission failure throws before either delete path runs, so nothing is removed.
		if(!isCan) {
			throw new KDBizException(ResManager.loadKDString("无【合并所有权设置】-【保存】体系功能权限。", "InvRelationScaleHelper_1", "fi-bcm-business"));
		}
		if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
			//删除静态
			invRelationExcRuleService.deleteStaticSaleLogic(invRelationRatio);
		} else {
			invRelationExcRuleService.deleteDynamicScaleLogic(invRelationRatio);
		}
	}
}
