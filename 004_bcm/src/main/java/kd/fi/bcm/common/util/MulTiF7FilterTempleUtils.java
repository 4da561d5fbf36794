/*
 * Prepares the modal form parameter for picking several members of one dimension.
 * createMulTiF7ShowParameter looks up the dimension by model and number through getMsgByNumber. It
 * then picks the intercompany form or the base form, stores the model id in the page cache, and
 * passes the dimension sequence as a custom parameter. It returns null when no dimension matches.
 */
package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 多维度过滤f7工具类
 *
 */
public class MulTiF7FilterTempleUtils {
    
	/**
     * 创建弹出框f7的para对象
     */
    public static FormShowParameter createMulTiF7ShowParameter(IPageCache pageCache, long model, String number,
			String caption) {
		DynamicObject dim = getMsgByNumber(model, number);
		if (!ObjectUtils.isEmpty(dim)) {
			FormShowParameter para = new FormShowParameter();
			Map<String, Object> params = new HashMap<>();
			// The intercompany dimension, matched case-insensitively, gets its own form and a sign
			// parameter naming its member tree.
			if (DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dim.getString("number"))) {
				para.setFormId("bcm_mulmemberf7_tem_ic");
				params.put("sign", "bcm_icmembertree");
			} else {
				para.setFormId("bcm_mulmemberf7base_tem");
			}
			// Writes the model id into the caller's page cache under KEY_MODEL_ID as a side
			// effect, before the form is shown.
			pageCache.put("KEY_MODEL_ID", String.valueOf(model));
			para.getOpenStyle().setShowType(ShowType.Modal);
			params.put("dimension", dim.getString("dseq"));
			para.setCustomParams(params);

			// Without a caption, a non-system dimension gets a localized custom-dimension prefix
			// before its name, and a system dimension shows only its name.
			if (StringUtils.isEmpty(caption)) {
				caption = (dim.getBoolean("issysdimension") ? "" : ResManager.loadKDString("自定义维度_", "MulTiF7FilterTempleUtils_0", "fi-bcm-common")) + dim.getString("name");
			}
			para.setCaption(caption);
			return para;
		}

		return null;
	}

	/**
	 * Filters on both model and number; the caller treats an empty result as no matching
	 * dimension.
	 */
	public static DynamicObject getMsgByNumber(long modelId, String number) {
		String selectFields = "dseq,membermodel,id,name,number,fieldmapped,issysdimension";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		QFilter[] filters = { fmodelid, fmodelid2 };
		return QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
	}
}
