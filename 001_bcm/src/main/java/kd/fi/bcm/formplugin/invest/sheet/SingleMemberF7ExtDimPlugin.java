/*
 * Extends the single-member F7 picker for investment split forms. A selection is only returned
 * when a leaf member is chosen. The queried and displayed columns gain the dpropertyid1 name and
 * number. Member permissions come from a map that gives read-only to every record of the entity in
 * the given model.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

/**
 * @Description 投资拆分表单维度公用扩展表单插件
 * 1、投资拆分表单成员务必选择明细成员2、增加控制属性权限
 */
public class SingleMemberF7ExtDimPlugin extends SingleMemberF7Plugin {



    @Override
    protected void exitAndReturn(IDataModel iDataModel) {
        // With no current row the dialog closes without returning a value; a non-leaf row raises
        // an error and keeps the dialog open.
        int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
        if(selectedRow ==null){
            //如果没有选择节点，则直接退出
            getView().close();
            return;
        }
        if (!selectedRow.getBoolean("isleaf")){
            throw new KDBizException(ResManager.loadKDString("请选择明细节点。","SingleMemberF7ExtDimPlugin_0","fi-bcm-formplugin",new Object[0]));
        }
        super.exitAndReturn(iDataModel);
    }

    @Override
    protected String getFieldsFromSubClass() {
        // Comma-separated "path alias" pairs: the property name is aliased dpropertyid1name and
        // its number dpropertyid1.
        return "dpropertyid1.name dpropertyid1name,dpropertyid1.number dpropertyid1";
    }

    @Override
    protected void settingFromSubClass(List<String> propertyList, List<String> dynamicObjectPropertyList) {
        // Each alias is added to both lists so that it is handled for both the display and the
        // returned object.
        propertyList.add("dpropertyid1");
        dynamicObjectPropertyList.add("dpropertyid1");
        propertyList.add("dpropertyid1name");
        dynamicObjectPropertyList.add("dpropertyid1name");
    }

    @Override
    protected Map<Long, Integer> getPermissionMap(String entity, String modelId, Long dimId) {
        Map<Long, Integer> permissionMap = Maps.newHashMap();
        // modelId must parse as a long; a malformed value throws NumberFormatException.
        QFBuilder model = new QFBuilder("model", "=", Long.valueOf(modelId));
        Map<Object, DynamicObject> allData = BusinessDataServiceHelper.loadFromCache(entity, model.toArray());
        // Every record id loaded for the model maps to READONLY, whatever the dimension.
        allData.keySet().stream().map(id -> (Long) id).forEach(id -> {
            permissionMap.put(id, PermEnum.READONLY.getValue());
        });
        return permissionMap;
    }

}
