/*
 * Base for services that check a model number before doing work. validModelPerm gives an error
 * text when the number is empty, when it maps to no model, or when the current user lacks
 * permission on that model. It gives an empty Optional when every check passes.
 */
package kd.fi.bcm.service;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMsService {

	/**
	 * 校验体系是否存在，用户是否具有操作体系权限
	 *
	 * @param modelNum 体系编码
	 * @return java.util.Optional<java.lang.String> 空代表正常，否则返回错误提示
	 */
	Optional<String> validModelPerm(String modelNum) {
		if (org.apache.commons.lang3.StringUtils.isEmpty(modelNum)) {
			return Optional.of("modelNum is required.");
		}
		Long modelId = MemberReader.findModelIdByNum(modelNum);
		// The lookup reports an unknown number as id 0.
		if (modelId == 0L) {
			return Optional.of("modelNum is not exists.");
		}
		//判断体系权限
		if (!ModelPermHelper.hasModelPerm(modelId)) {
			return Optional.of(ResManager.loadKDString("用户无当前体系使用权限。", "AbstractMsService_1","fi-bcm-formplugin"));
		}
		return Optional.empty();
	}

}
