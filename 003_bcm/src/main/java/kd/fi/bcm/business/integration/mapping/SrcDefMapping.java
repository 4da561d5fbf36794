/*
 * Drives a dimension-mapping form whose rows pair a source dimension with one or more default
 * source members and no target side. When the dimension type changes, it shows either a picker
 * field or a manual member-number field, then adds rows for source dimensions not yet mapped under
 * the scheme. fillData, closeCallBack and validateSave keep each row's default-member sub-entries
 * (isdimmapsrcdefval) in step with the comma-joined text in srcdimdefvalue. generateVO turns the
 * rows into display objects. dimTypeChanged and validateSave compute the manual-entry choice with
 * the same test, so a change to one must be made in both.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Strategy for the source-default mapping type; it holds no state, so every method reads and
 * writes only the form model it is given.
 */
class SrcDefMapping implements DimMappingTypeStrategy {

    @Override
    public void dimTypeChanged(IFormView formView, IDataModel model) {
        boolean isTrue = true;
        boolean isFalse = false;
        // 根据选中的来源 获取对应的参数，再找到对应的值。
        DynamicObject dataEntity = model.getDataEntity(true);
        // Without a scheme, no source model can be looked up, so field visibility is left as it
        // is; the default-row step below still runs and checks the scheme again itself.
        DynamicObject schemeDyn = (DynamicObject) dataEntity.get("scheme");
        if (schemeDyn != null) {
            // Loads the source model record by the scheme's issrcmodel id; if no record matches,
            // ngModel stays null and the cross-tenant flag below is false.
            Long ngModelId = schemeDyn.getLong("issrcmodel.id");
            DynamicObject ngModel = QueryServiceHelper.queryOne("bcm_isngmodel",
                    "id,modelsource,usertype,datasource,number,apptype,phonenumber,userurl", new QFilter("id", "=", ngModelId).toArray());
            String product = schemeDyn.getString("issrc.number");
            Boolean productDIFlag = IntegrateProductEnum.DIProduct.getNumber().equalsIgnoreCase(product);
            // 如果需要开窗选择维度云成员，则显示开窗的成员编码文本框。
            Boolean crossTenantORCrossDataCenterFlag = model != null
                    && ngModel != null
                    && (!"1".equalsIgnoreCase(ngModel.getString("usertype"))
                    || !RequestContext.get().getAccountId().equalsIgnoreCase(ngModel.getString("datasource"))
            );
            // Manual entry wins when the model record's usertype is anything but "1", when its
            // datasource differs from the current request's account id, when the source product
            // number equals the DI product (case-insensitive), or when isXExtendProduct holds for
            // the scheme id; only then is the srcmemnum text box shown instead of the picker
            // field.
            if (crossTenantORCrossDataCenterFlag
                    || productDIFlag
                    || isXExtendProduct(schemeDyn.getLong("id"))) {
                formView.setVisible(isFalse, "srcadvconap", "srcdimdefvalue");
                formView.setVisible(isTrue, "srcadvconap", "srcmemnum");
            } else {
                formView.setVisible(isFalse, "srcadvconap", "srcmemnum");
                formView.setVisible(isTrue, "srcadvconap", "srcdimdefvalue");
            }
        }
        // The target default-value field is hidden in both branches because this mapping type
        // stores no target members.
        formView.setVisible(isFalse, "tagadvconap", "tagdimdefvalue");
        // 补充来源方案中尚未映射的默认维度
        setNGDimDef(formView, model);
    }

    /**
     * 来源为NG、FR、CM、BG模型时，把尚未映射的来源维度默认添加到分录中
     */
    private void setNGDimDef(IFormView formView, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject schemeDyn = (DynamicObject) dataEntity.get("scheme");
        if (schemeDyn != null) {
            MappingContext context = new MappingContext(schemeDyn);
            // Default rows are only added for these four source kinds; for any other source the
            // entry is left untouched.
            if (context.isSrcNg() || context.isSrcFRModel() || context.isSrcCMModel() || context.isSrcBGModel()) {
                DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
                QFilter[] filters = null;
                // 查询该方案下已有的维度映射
                filters = new QFilter[]{new QFilter("scheme", "=", schemeDyn.getPkValue())};
                // Every mapping saved under the scheme is read, including the current record if it
                // was saved, so dimensions it already holds are not added twice.
                DynamicObject[] dimmappings = MappingService.queryDimmapping(filters);
                IProduct source = context.getSource();
                // Starts from all source dimensions the product reports for the scheme, keyed by
                // dimension number; the loops below remove numbers already mapped, so what remains
                // is the set still missing.
                Map<String, DynamicObject> checkDimNumbers = source.checkDimNumbers(schemeDyn);
                if (checkDimNumbers.size() > 0) {
                    // Example: if the source reports numbers A, B and C and a saved mapping's
                    // entry already has B, only A and C stay in the map.
                    for (DynamicObject dim : dimmappings) {
                        DynamicObjectCollection dimensionCollection = dim.getDynamicObjectCollection("isdimmapsrcentry");
                        dimensionCollection.forEach((dimsion) -> {
                            DynamicObject srcDimension = (DynamicObject) dimsion.get("srcdimension");
                            String number = srcDimension.getString("number");
                            if (checkDimNumbers.containsKey(number)) {
                                checkDimNumbers.remove(number);
                            }
                        });
                    }
                }
                // Only the first row of the combine mappings is checked; dimensions listed there
                // are taken out because they are mapped by combination rather than by default.
                MappingProperty property = MappingPropertyFactory.getInstance(source, context.getTarget());
                String[][] combinemappings = property.getCombinemappings();
                if (combinemappings.length > 0) {
                    for (String combineItem : combinemappings[0]) {
                        if (checkDimNumbers.containsKey(combineItem)) {
                            checkDimNumbers.remove(combineItem);
                        }
                    }
                }
                // Each remaining dimension gets a new row carrying the dimension, the product's
                // dimension entity and its byFrom value; the rows have no default members yet, so
                // validateSave will reject them until those are filled.
                if (checkDimNumbers.size() > 0) {
                    checkDimNumbers.forEach((k, v) -> {
                        DynamicObject addNew = dynamicObjectCollection.addNew();
                        addNew.set("srcdimension", v);
                        addNew.set("srcdimtype", source.getDimEntity());
                        // 来源的数据来自
                        addNew.set("srcbyfrom", source.byFrom());
                    });
                    // The view refresh and the entry cache update both follow the additions so the
                    // grid and the model's cached entry show the new rows.
                    formView.updateView("isdimmapsrcentry");
                    model.updateEntryCache(dynamicObjectCollection);
                }
            }
        }
    }

    /**
     * Copies stored default members into the display fields of each row, joining member names with
     * commas, e.g. names X and Y give "X,Y"; a row with no defaults gets an empty string.
     */
    @Override
    public void fillData(IDataModel model, DynamicObject src) {
        DynamicObjectCollection srcdynCollection = src.getDynamicObjectCollection("isdimmapsrcentry");
        for (int i = 0; i < srcdynCollection.size(); i++) {
            DynamicObject srcdyn = srcdynCollection.get(i);
            DynamicObjectCollection srcDefDynCollection = srcdyn.getDynamicObjectCollection("isdimmapsrcdefval");
            // 多个缺省成员以逗号拼接
            String name = "";
            String id = "";
            for (int j = 0; j < srcDefDynCollection.size(); j++) {
                DynamicObject srcDefdyn = srcDefDynCollection.get(j);
                if (j == 0) {
                    name = srcDefdyn.getString("srcmemname");
                    id = srcDefdyn.getString("srcmemb");
                } else {
                    name = name + "," + srcDefdyn.getString("srcmemname");
                    id = id + "," + srcDefdyn.getString("srcmemb");
                }
            }
            // Both the picker field and the manual field receive the names, so whichever field
            // dimTypeChanged shows already has a value.
            model.setValue("srcdimdefvalue", name, i);
            model.setValue("srcmemnum", name, i);
        }
    }

    /**
     * Runs in order: drop empty rows, sync manually typed members into each row, require dimension
     * and default per row, reject duplicate dimensions within the form, then reject dimensions
     * already used by another default mapping of the same scheme. It returns false at the first
     * failure after showing a tip.
     */
    @Override
    public boolean validateSave(IFormView formView, IDataModel model) {
        // Blank rows are cleared first so the row count and the per-row checks only see rows the
        // user filled.
        model.clearNoDataRow();
        int entryRowCount = model.getEntryRowCount("isdimmapsrcentry");
        if (entryRowCount < 1) {
            formView.showTipNotification(ResManager.loadKDString("存在未录入的源维度或维度缺省成员，请修改后重试。", "DimMappingTypeStrategy_6", "fi-bcm-business"));
            return false;
        }
        // The scheme and model lookup is repeated for every row, so a form with n rows makes n
        // queries.
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObject schemeDyn = (DynamicObject) dataEntity.get("scheme");
            if (schemeDyn != null) {
                Long ngModelId = schemeDyn.getLong("issrcmodel.id");
                DynamicObject ngModel = QueryServiceHelper.queryOne("bcm_isngmodel",
                        "id,modelsource,usertype,datasource,number,apptype,phonenumber,userurl", new QFilter("id", "=", ngModelId).toArray());
                String product = schemeDyn.getString("issrc.number");
                Boolean productDIFlag = IntegrateProductEnum.DIProduct.getNumber().equalsIgnoreCase(product);
                // 如果需要开窗选择维度云成员，则显示开窗的成员编码文本框。
                Boolean crossTenantORCrossDataCenterFlag = ngModel != null && (!"1".equalsIgnoreCase(ngModel.getString("usertype"))
                        || !RequestContext.get().getAccountId().equalsIgnoreCase(ngModel.getString("datasource")));
                if (crossTenantORCrossDataCenterFlag
                        || productDIFlag
                        || isXExtendProduct(schemeDyn.getLong("id"))) {
                    DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
                    DynamicObject dynamicObject = srcDynCollection.get(i);
                    // 用手工录入的成员编码作为该行的缺省成员
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("isdimmapsrcdefval");
                    // In manual mode, the row's picked members are discarded and replaced by one
                    // default whose member id is 0 and whose number and name are the typed text.
                    // This makes the stored default match srcmemnum before the emptiness check
                    // below reads srcdimdefvalue.
                    dynamicObjectCollection.clear();
                    Object srcmemnum = model.getValue("srcmemnum", i);
                    DynamicObject addNew = dynamicObjectCollection.addNew();
                    addNew.set("srcmemb", 0L);
                    addNew.set("soucememnum", srcmemnum);
                    addNew.set("srcmemname", srcmemnum);
                    model.setValue("srcdimdefvalue", srcmemnum, i);
                    model.updateCache();
                }
            }
            Object tagdim = model.getValue("srcdimension", i);
            Object tagdef = model.getValue("srcdimdefvalue", i);
            // A row fails when it has no source dimension or when its default text is null or
            // empty; in manual mode an empty srcmemnum therefore fails here.
            if (tagdim == null || tagdef == null || StringUtils.isEmpty(tagdef.toString())) {
                formView.showTipNotification(ResManager.loadKDString("存在未录入的源维度或维度缺省成员，请修改后重试。", "DimMappingTypeStrategy_6", "fi-bcm-business"));
                return false;
            }

        }
        // 相同的源维度只允许保存一条。
        DynamicObject dataEntity = model.getDataEntity(true);
        // Example: rows with source dimension ids 101, 102, 101 pass the first two and fail on the
        // third, naming that dimension in the tip.
        DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
        Set<Long> srcIds = new HashSet<>();
        for (DynamicObject src : srcDynCollection) {
            DynamicObject srcDim = src.getDynamicObject("srcdimension");
            long srcid = srcDim.getLong("id");
            if (srcIds.contains(srcid)) {
                formView.showTipNotification(
                        String.format(ResManager.loadKDString("列表中存在相同的源维度%s设置，请修改后重试。", "DimMappingTypeStrategy_3", "fi-bcm-business"),
                                srcDim.getString("name")));
                return false;
            }
            srcIds.add(src.getDynamicObject("srcdimension").getLong("id"));
        }
        /*
            同一方案下的其他缺省映射中不得存在相同的源维度。
         */
        QFilter[] filters = new QFilter[]{new QFilter("scheme", "=", dataEntity.getDynamicObject("scheme").getLong("id")),
                new QFilter("mappedtype", "=", "3"), new QFilter("isdimmapsrcentry.srcdimension", "in", srcIds),
                QFilter.of("id != ?", dataEntity.getPkValue() == null ? 0 : dataEntity.getPkValue())};
        // The query matches records of the same scheme with mappedtype "3" whose entries use any
        // collected dimension id, excluding this record by its id; an unsaved record uses 0, so
        // every saved record is compared.
        if (QueryServiceHelper.exists("bcm_isdimmap", filters)) {
            formView.showTipNotification(ResManager.loadKDString("维度映射列表中已存在相同设置的映射关系，请修改后重试。", "DimMappingTypeStrategy_4", "fi-bcm-business"));
            return false;
        }

        return true;
    }


    /**
     * Handles the member picker's return: the selected members become the focused row's defaults,
     * replacing any earlier ones, and their names are joined into srcdimdefvalue.
     */
    @Override
    public void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
        EntryGrid entry = formView.getControl("isdimmapsrcentry");
        // The focus row is read from the grid, so the row being edited must still hold the focus
        // when the picker closes.
        int row = entry.getEntryState().getFocusRow();
        List<SrcDimCommonModel> selectdimList = (List<SrcDimCommonModel>) closedCallBackEvent.getReturnData();
        // A null or empty return, as when the picker is closed without choosing, leaves the row's
        // defaults unchanged.
        if (selectdimList != null && selectdimList.size() > 0) {
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
            DynamicObject dynamicObject = srcDynCollection.get(row);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("isdimmapsrcdefval");
            dynamicObjectCollection.clear();
            String defaultValue = "";
            int index = 0;
            for (SrcDimCommonModel selectDim : selectdimList) {
                DynamicObject addNew = dynamicObjectCollection.addNew();
                addNew.set("srcmemb", selectDim.getId());
                addNew.set("soucememnum", selectDim.getNumber());
                String name = selectDim.getName();
                // Example: picking members named A then B stores two sub-rows and sets the display
                // text to "A,B".
                if (index == 0) {
                    defaultValue = name;
                } else {
                    defaultValue = defaultValue + "," + name;
                }
                addNew.set("srcmemname", name);
                index++;
            }
            model.setValue("srcdimdefvalue", defaultValue, row);
            model.updateCache();
        }


    }

    /**
     * Builds one display object per entry row with the source dimension name, the entry row id as
     * mapping id, and the comma-joined default member names; both target fields are empty strings,
     * and isExtendsTable is not read.
     */
    @Override
    public List<DefaultMappingVO> generateVO(DynamicObject dataEntity, Boolean isExtendsTable) {
        DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
        List<DefaultMappingVO> returnData = new ArrayList<>();
        for (DynamicObject srcDyn : srcDynCollection) {
            DefaultMappingVO dvo = new DefaultMappingVO();
            String srcname = srcDyn.getDynamicObject("srcdimension").getString("name");
            dvo.setSourceName(srcname);
            dvo.setTargetName("");
            dvo.setMappingid(srcDyn.getLong("id"));
            DynamicObjectCollection srcDynDefCollection = srcDyn.getDynamicObjectCollection("isdimmapsrcdefval");
            String defaultValue = "";
            int index = 0;
            for (DynamicObject srcDyndef : srcDynDefCollection) {
                String name = srcDyndef.getString("srcmemname");
                if (index == 0) {
                    defaultValue = name;
                } else {
                    defaultValue = defaultValue + "," + name;
                }
                index++;
            }
            dvo.setTargetDef("");
            dvo.setSourceDef(defaultValue);
            returnData.add(dvo);
        }
        return returnData;
    }

    @Override
    public MemAndComVO generateMemAndComVO(DynamicObject mappingDyn) {
        // This mapping type has no member-and-combination view object, so any call throws
        // IllegalAccessError.
        throw new IllegalAccessError();
    }

}
