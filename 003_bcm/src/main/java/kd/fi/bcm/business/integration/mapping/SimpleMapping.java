/*
 * Implements the simple mapping type with no form handling. Its hooks do nothing, generateVO gives
 * back null, and validateSave always returns false, so a save routed through this strategy never
 * passes validation.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * description: 简易映射
 */
class SimpleMapping implements DimMappingTypeStrategy{
    /**
     * description: 维度类型选择切换时处理
     */
    @Override
    public void dimTypeChanged(IFormView formView, IDataModel model) {

    }

    @Override
    public List<DefaultMappingVO> generateVO(DynamicObject dataEntity, Boolean isExtendsTable) {
        return null;
    }

    @Override
    public void fillData(IDataModel model, DynamicObject src) {

    }

    @Override
    public boolean validateSave(IFormView formView, IDataModel model) {
        return false;
    }

    @Override
    public void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {

    }
}
