/*
 * Fallback strategy for an empty or unknown mapping type. Switching to it hides the
 * advanced-condition and default-value panels and clears both mapping entry grids, and every save
 * is refused with an error notification.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

class DefaultMapping implements DimMappingTypeStrategy {

    @Override
    public void fillData(IDataModel model, DynamicObject src) {

    }

    @Override
    public void dimTypeChanged(IFormView view, IDataModel model) {
        view.setVisible(false, "tagadvconap", "srcadvconap");
        view.setVisible(false, "tagdimdefvalue", "srcdimdefvalue");
        model.deleteEntryData("isdimmaptargentry");
        model.deleteEntryData("isdimmapsrcentry");
    }

    @Override
    public boolean validateSave(IFormView view, IDataModel model) {
        // Always returns false, so a mapping of this type can never be saved.
        view.showErrorNotification(ResManager.loadKDString("无法保存，请联系管理员", "DimMappingTypeStrategy_17", "fi-bcm-business", new Object[0]));
        return false;
    }

    @Override
    public void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent event) {

    }

    /**
     * Overrides the interface default, so closing neither updates the scheme's modifier fields nor
     * returns data to the parent.
     */
    @Override
    public void closePage(IFormView view, IDataModel model) {

    }

    @Override
    public List<DefaultMappingVO> generateVO(DynamicObject mappingDyn, Boolean fullEntity) {
        return new ArrayList<>();
    }

    @Override
    public MemAndComVO generateMemAndComVO(DynamicObject src) {
        // Returns null instead of the interface's layer VO, so callers get no member data.
        return null;
    }

}
