/*
 * Implements the special mapping type. Its form hooks do nothing, generateVO gives back null, and
 * validateSave always returns false. Its only real behaviour is in generateMemAndComVO, which
 * builds the interface's default member-and-combination VO and then marks it as type C2.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * description: 特殊映射
 */
class SpecialMapping implements DimMappingTypeStrategy{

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
    @Override
    public MemAndComVO generateMemAndComVO(DynamicObject mappingDyn) {
        // The default build is reused unchanged; only the type is replaced with C2 afterwards.
        MemAndComVO result = DimMappingTypeStrategy.super.generateMemAndComVO(mappingDyn);
        result.setType(MemAndComVO.VOEnum.C2);
        return result;
    }
}
