/*
 * Checks that the importing user may add or edit a dimension member, and only when the context is
 * an EPM app and the user is not a model manager. The import type picks which node to test and
 * which permission key to use: NEW tests the parent under "NEW", and OVERRIDE tests the row's own
 * number under "EDIT". OVERRIDENEW picks one of those two by whether a non-share member with the
 * row's number exists. The row fails when that node's code is in the context's EbMembPermInfo set
 * for the chosen key.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 维度成员的导入权限校验, 包括新增权限校验和修改权限校验
 */
public class MemberPermisionValidator extends AbstractDimensionImportValidator {

	
	@Override
	public Optional<String> validate(ImportBillData bill) {
		Map<String, Object> data = bill.getData();
        String membNum = null;
        DimensionImportContext context = ImportContextHolder.getImportContext();
        if(context.isEPMapp() && !context.isModelManager()) {
        	// permKey selects a Set<String> in getEbMembPermInfo; a code found in that set lacks
        	// the permission.
        	String permKey = null;
        	String errorStr1 = ResManager.loadKDString("的新增权", 
        			     "MemberPermisionValidator_0", "fi-bcm-formplugin",new Object[0]);
        	String errorStr2 = ResManager.loadKDString("的修改权", 
					"MemberPermisionValidator_1", "fi-bcm-formplugin",new Object[0]);
        	String permName = null;
        	switch (context.getImportType()) {
				case NEW:
					// 1、获取父节点编码
					membNum = (String)SilentJSONUtils.cast(data.get("parent").toString(),LinkedHashMap.class).get("number");
					// 如果父节点为导入新增节点，则不必验证权限
					if(context.getNewMembNums().containsKey(membNum)) return Optional.empty();
					permName = errorStr1;
					permKey = "NEW";
					break;
				case OVERRIDE:
					permName = errorStr2;
					membNum = (String)data.get("number");
					permKey = "EDIT";
					break;
				case OVERRIDENEW:
					// 1、获取原始节点（排除数据包节点）
					if(!PersistProxy.instance.getNonShareMember((String)data.get("number"),false).isPresent()) {
						membNum = (String) SilentJSONUtils.cast(data.get("parent").toString(),LinkedHashMap.class).get("number");
						// 如果父节点为导入新增节点，则不必验证权限
						if(context.getNewMembNums().containsKey(membNum)) return Optional.empty();
						permName = errorStr1;
						permKey = "NEW";
					} else {
						permName = errorStr2;
						membNum = (String) data.get("number");
						permKey = "EDIT";
					}
					break;
				default:
					break;
			}
        	// 3、如果自维护成员权限编码集合中存在该节点编码，则该节点权限错误；否则该节点有相应权限
        	if(((Set<String>) context.getEbMembPermInfo().get(permKey)).contains(membNum)) {
        		// Example: an OVERRIDE row numbered A001 whose code is in the "EDIT" set returns
        		// noPermisionTip with A001 and the edit-permission text.
        		return Optional.of(ImportMsgUtils.noPermisionTip(membNum,permName));
        	}
        }
        return Optional.empty();
	}
}
