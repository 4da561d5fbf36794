/*
 * Implements the single-dimension mapping strategy, where a mapping links exactly one source
 * dimension row to exactly one target dimension row. dimTypeChanged and fillData adjust the form:
 * when the mapping scheme's source product number equals that of XExtendProduct, the target
 * dimension control is swapped for the "field" control. validateSave checks the entry rows,
 * rejects duplicates inside the form and across saved bcm_isdimmap records, then writes the
 * mapping's name and number. generateVO turns a saved mapping into one DefaultMappingVO. getDimPro
 * joins dimension properties for both the save and the VO steps.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * description: 单一维度策略
 */
class OneMapping implements DimMappingTypeStrategy {
    /**
     * description: 维度类型选择切换时处理
     */
    @Override
    public void dimTypeChanged(IFormView formView, IDataModel model) {
        boolean isTrue = true;
        boolean isFalse = false;
        // The advanced condition panels are shown on both branches; only the value and dimension
        // controls depend on the scheme.
        formView.setVisible(isTrue, "tagadvconap", "srcadvconap");
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject scheme = dataEntity.getDynamicObject("scheme");
        // The scheme may still be empty when the type changes, so the XExtend check is skipped and
        // the non-XExtend layout is used.
        if (scheme != null &&
                IntegrateProductEnum.XExtendProduct.getNumber()
                        .equals(((DynamicObject) scheme.get("issrc")).getString("number"))) {
            formView.setVisible(isTrue, "field");
            formView.setVisible(isFalse, "tagdimdefvalue", "srcdimdefvalue", "srcmemnum", "tagdimension");
        } else {
            formView.setVisible(isFalse, "tagdimdefvalue", "srcdimdefvalue", "srcmemnum", "field");
        }
    }

    @Override
    public void fillData(IDataModel model, DynamicObject src) {
        DynamicObjectCollection tagdynCollection = src.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObject scheme = (DynamicObject) model.getValue("scheme");
        // Only for XExtend schemes; the dimension name of the first target row is copied into
        // "field" on row 0, matching the field shown by dimTypeChanged.
        if (tagdynCollection != null && scheme != null && IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
            model.setValue("field", ((DynamicObject) tagdynCollection.get(0).get("tagdimension")).get("name"), 0);
        }
    }

    @Override
    public boolean validateSave(IFormView formView, IDataModel model) {
        // Blank entry rows are removed first, so they do not count toward the one-row rule below.
        model.clearNoDataRow();
        int srcRowCount = model.getEntryRowCount("isdimmapsrcentry");
        int tagRowCount = model.getEntryRowCount("isdimmaptargentry");
        // Both entries must hold exactly one row, for example 1 source and 2 targets is rejected
        // before any lookup.
        if (srcRowCount != 1 || tagRowCount != 1) {
            formView.showTipNotification(ResManager.loadKDString("请确认数据输入正确，单一维度映射双方只允许有且只有一个维度。",
                    "DimMappingTypeStrategy_19", "fi-bcm-business", new Object[0]));
            return false;
        }
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        Set<Long> targetIds = new HashSet<>();
        Set<Long> srcIds = new HashSet<>();
        for (DynamicObject target : tagDynCollection) {
            DynamicObject targDim = target.getDynamicObject("tagdimension");
            if (targDim == null) {
                formView.showErrorNotification(ResManager.loadKDString("目标维度信息缺失，请修改后再重试。", "DimMappingTypeStrategy_23", "fi-bcm-business"));
                return false;
            }
            long targid = targDim.getLong("id");
            if (targetIds.contains(targid)) {
                formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的目标维度%s设置，请修改后重试。", "DimMappingTypeStrategy_1", "fi-bcm-business", new Object[0]), targDim.getString("name")));
                return false;
            } else if (isXExtendProduct(dataEntity.getDynamicObject("scheme").getLong("id"))) {
                // An unsaved record has no primary key, so 0 is passed as its id.
                Long dimId = dataEntity.getPkValue() == null ? 0L : (Long) dataEntity.getPkValue();
                if (existTargDimSingle(targid, dataEntity.getDynamicObject("scheme").getLong("id"), dimId)) {
                    formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的目标维度%s设置，请修改后重试。", "DimMappingTypeStrategy_1", "fi-bcm-business",
                            new Object[0]), targDim.getString("name")));
                    return false;
                }
            }
            targetIds.add(targid);
        }

        for (DynamicObject src : srcDynCollection) {
            DynamicObject srcDim = src.getDynamicObject("srcdimension");
            if (srcDim == null) {
                formView.showErrorNotification(ResManager.loadKDString("源维度信息缺失，请修改后再重试。", "DimMappingTypeStrategy_24", "fi-bcm-business"));
                return false;
            }
            long srcid = srcDim.getLong("id");
            if (srcIds.contains(srcid)) {
                formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的源维度%s设置，请修改后重试。", "DimMappingTypeStrategy_3", "fi-bcm-business", new Object[0]), srcDim.getString("name")));
                return false;
            }
            srcIds.add(srcid);
        }

        // Looks for another saved mapping of type "1" in the same scheme with the same source and
        // target dimension ids; the id filter excludes the record being edited, or 0 when it is
        // new.
        QFilter[] filters = new QFilter[]{
                new QFilter("scheme", QCP.equals, dataEntity.getDynamicObject("scheme").getLong("id")),
                new QFilter("mappedtype", QCP.equals, "1"),
                new QFilter("isdimmapsrcentry.srcdimension", QCP.in, srcIds),
                new QFilter("isdimmaptargentry.tagdimension", QCP.in, targetIds),
                QFilter.of("id != ?", dataEntity.getPkValue() == null ? 0 : dataEntity.getPkValue())
        };
        if (QueryServiceHelper.exists("bcm_isdimmap", filters)) {
            formView.showTipNotification(ResManager.loadKDString("维度映射列表中已存在相同设置的映射关系，请修改后重试。",
                    "DimMappingTypeStrategy_4", "fi-bcm-business", new Object[0]));
            return false;
        }
        String srcname = getDimPro(srcDynCollection, "srcdimension", "name");
        String tagname = getDimPro(tagDynCollection, "tagdimension", "name");
        String srcnumber = getDimPro(srcDynCollection, "srcdimension", "number");
        String tagnumber = getDimPro(tagDynCollection, "tagdimension", "number");
        // Name and number are written target first, for example target "Entity" and source "Org"
        // give "Entity-Org".
        model.setValue("name", tagname + "-" + srcname);
        model.setValue("number", tagnumber + "-" + srcnumber);
        return true;
    }

    @Override
    public void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public List<DefaultMappingVO> generateVO(DynamicObject dataEntity, Boolean isExtendsTable) {
        DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        List<DefaultMappingVO> returnData = new ArrayList<>();
        DefaultMappingVO dvo = new DefaultMappingVO();
        String srcname = getDimPro(srcDynCollection, "srcdimension", "name");
        String tagname = getDimPro(tagDynCollection, "tagdimension", "name");
        dvo.setSourceName(srcname);
        dvo.setTargetName(tagname);
        // Both default values are blank because a single-dimension mapping carries no member
        // defaults.
        dvo.setMappingid(dataEntity.getLong("id"));
        dvo.setTargetDef("");
        dvo.setSourceDef("");
        // Inheritance, filter and data type values are read only when the caller says the record
        // comes from the extended table.
        if (isExtendsTable) {
            dvo.setInheritanceScheme(dataEntity.getLong("inheritancescheme_id"));
            dvo.setDataFilterCondition(dataEntity.getLong("datafiltercondition_id"));
            dvo.setFilterValue(dataEntity.getString("filtervalue"));
            dvo.setReservedField(dataEntity.getString("reservedfield"));
            dvo.setDatatype(dataEntity.getString("datatype"));
        }
        // The list always holds exactly one VO, built from the single source and target rows.
        returnData.add(dvo);
        return returnData;
    }

    /**
     * description: 拼接分录中各维度的指定属性，以“+”分隔
     */
    private String getDimPro(DynamicObjectCollection srcDynCollection, String columnName, String property) {
        // Rows whose dimension is null are skipped; with names "A" and "B" the result is "A+B",
        // and an empty collection gives "".
        String srcname = "";
        for (int i = 0, size = srcDynCollection.size(); i < size; i++) {
            DynamicObject src = srcDynCollection.get(i);
            DynamicObject dynamicObject = src.getDynamicObject(columnName);
            if (dynamicObject != null) {
                String name = dynamicObject.getString(property);
                if (i == 0) {
                    srcname = name;
                } else {
                    srcname = srcname + "+" + name;
                }
            }
        }
        return srcname;
    }
}
