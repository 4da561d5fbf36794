/*
 * Batch-updates or batch-creates entity dimension members for a model and scheme. Both methods
 * follow the same order of steps. They check model permission and the scheme number, then parse
 * the JSON array into DTOs. Next they hand the list to the member helper, and finally they record
 * any exception as "errorMsg". "success" is true only when no error message was put into the
 * result map.
 */
package kd.fi.bcm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.fi.bcm.business.dimension.api.CreateEntityDTO;
import kd.fi.bcm.business.dimension.api.UpdateEntityDTO;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 维度成员微服务实现
 * 
 * 
 */
public class EntityMemberMsServiceImpl extends AbstractMsService implements EntityMemberMsService {

	/**
	 * Static, so one logger is shared by every instance; each call restarts its watch.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(EntityMemberMsServiceImpl.class);
	
	@Override
	public Map<String, Object> batchUpdateEntity(String modelNum, String schemeNum, String paramJson) {
		log.startWatch();
		// validParam returns an empty map when the inputs are valid; otherwise the map already
		// holds "errorMsg".
		Map<String, Object> result = validParam(modelNum, schemeNum);
		if (!result.isEmpty()) {
			result.put("success", false);
			return result;
		}
		List<UpdateEntityDTO> params = null;
		try {
			// A parse exception is only logged; params stays null and is rejected by the check
			// below, as is an empty array.
			params = JSON.parseObject(paramJson, new TypeReference<List<UpdateEntityDTO>>() {
			}, new Feature[0]);
		} catch (Exception ex) {
			log.error("parse object fail." + ThrowableHelper.toString(ex));
		}
		if (params == null || params.isEmpty()) {
			result.put("success", false);
			result.put("errorMsg", "paramJson parse fail.");
			// 如果参数解析异常则直接返回，不需要继续处理了
			return result;
		}
		try {
			MemberServiceHelper.batchUpdateEntity(modelNum, schemeNum, params);
		} catch (Exception ex) {
			// A "ROLLBACK" message means the transaction was rolled back; it is recorded as
			// an error so that success is reported false.
			if (!"ROLLBACK".equals(ex.getMessage())) {
				result.put("errorMsg", ex.getMessage());
			} else {
				result.put("errorMsg", "batch update entity rolled back.");
			}
			log.error("batch create entity fail." + ex.getMessage());
		}
		// Only "errorMsg" can have been added by this point, so an empty map means the helper
		// finished without throwing.
		if (result.isEmpty()) {
			result.put("success", true);
		} else {
			result.put("success", false);
		}
		log.infoEnd("batch create entity end.");
		return result;
	}

	@Override
	public Map<String, Object> batchCreateEntity(String modelNum, String schemeNum, String paramJson) {
		log.startWatch();
		// Same validation as the update path: a permission message or a missing scheme number
		// stops processing.
		Map<String, Object> result = validParam(modelNum, schemeNum);
		if (!result.isEmpty()) {
			result.put("success", false);
			return result;
		}
		List<CreateEntityDTO> params = null;
		try {
			params = JSON.parseObject(paramJson, new TypeReference<List<CreateEntityDTO>>() {
			}, new Feature[0]);
		} catch (Exception ex) {
			log.error("parse object fail." + ThrowableHelper.toString(ex));
		}
		// A null result or an empty list both count as parse failure, so the helper is never
		// called with no entities.
		if (params == null || params.isEmpty()) {
			result.put("errorMsg", "paramJson parse fail.");
			result.put("success", false);
			return result;
		}
		try {
			MemberServiceHelper.batchCreateEntity(modelNum, schemeNum, params);
		} catch (Exception ex) {
			// As in the update path, a "ROLLBACK" exception is recorded as an error.
			if (!"ROLLBACK".equals(ex.getMessage())) {
				result.put("errorMsg", ex.getMessage());
			} else {
				result.put("errorMsg", "batch create entity rolled back.");
			}
			log.error("batch create entity fail." + ex.getMessage());
		}
		// As in the update path, success is decided by whether any error message was recorded.
		if (result.isEmpty()) {
			result.put("success", true);
		} else {
			result.put("success", false);
		}
		log.infoEnd("batch create entity end.");
		return result;
	}
	
	/**
	 * The permission check runs first, so its message wins over the missing scheme number. A
	 * present Optional is treated as the error text.
	 */
	private Map<String, Object> validParam(String modelNum, String schemeNum) {
		Map<String, Object> result = new HashMap<>(16);
		Optional<String> perm = validModelPerm(modelNum);
		if (perm.isPresent()) {
			result.put("errorMsg", perm.get());
		} else if (StringUtils.isEmpty(schemeNum)) {
			result.put("errorMsg", "schemeNum is required.");
		}
		return result;
	}

}
