/*
 * Handles the mapping type in which each row names a target dimension and its default members,
 * with no source-side fields. When the dimension type changes, it switches the form to the
 * target-side fields. For a non-NG source with an empty target entry, it pre-fills one row per
 * candidate dimension of the target product. Candidates are dropped if another mapping of the
 * scheme already targets them or if they sit in the first combine-mapping group. For an
 * extend-dimension source, candidates outside the extension model and the model's fixed dimensions
 * are also dropped. `fillData` and `closeCallBack` keep the comma-joined default names in
 * `tagdimdefvalue`. `validateSave` reads those names, and `generateVO` turns the rows into one VO
 * each.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

import org.apache.commons.lang3.StringUtils;

class TagDefMapping implements DimMappingTypeStrategy {


    @Override
    public void dimTypeChanged(IFormView formView, IDataModel model) {
        boolean isTrue = true;
        boolean isFalse = false;
        // 源是拓展维集成时，显示目标维度字段
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject scheme = dataEntity.getDynamicObject("scheme");
        // The scheme's `issrc` reference is cast and its number is compared with the extend
        // product's number. The target dimension field is shown only in that case; otherwise its
        // visibility is left unchanged.
        if (scheme!=null && IntegrateProductEnum.XExtendProduct.getNumber().equals(((DynamicObject) scheme.get("issrc")).getString("number"))) {
            formView.setVisible(isTrue, "tagdimension");
        }

        // Only the target-side condition and default-value fields apply to this type, so the
        // source-side fields are hidden.
        formView.setVisible(isTrue, "tagadvconap", "tagdimdefvalue");
        formView.setVisible(isFalse, "srcadvconap", "srcdimdefvalue", "field");

        // 源不是NG时，初始化目标缺省维度
        setNGDimDef(formView, model);

    }

    /**
     * 源不是NG且目标缺省维度为空时，按集成方案初始化目标缺省维度
     * @param formView
     * @param model
     */
    private void setNGDimDef(IFormView formView, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject schemeDyn = dataEntity.getDynamicObject("scheme");
        // Returns early when there is no scheme, when the source is NG, or when the entry already
        // has rows. Because of this, rows the user entered are never overwritten, and repeated
        // type changes do not add duplicate rows.
        if (schemeDyn == null) {
            return;
        }
        MappingContext context = new MappingContext(schemeDyn);
        if (context.isSrcNg()) {
            return; // 仅处理源不是NG的情况
        }
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        if (dynamicObjectCollection.size()>0) {
            return;
        }
        QFilter[] filters = null;
        filters = new QFilter[]{new QFilter("scheme", "=", schemeDyn.getPkValue())};
        // Loads every dimension mapping that matches the scheme filter, so their target rows can
        // be excluded from the candidates below.
        DynamicObject[] dimmappings = MappingService.queryDimmapping(filters);
        IProduct target = context.getTarget();

        // 目标维度，去掉已在其他映射中设置的维度
        Map<String, DynamicObject> checkDimNumbers = target.checkDimNumbers(schemeDyn);
        if (checkDimNumbers.size() > 0) {
            for (DynamicObject dim : dimmappings) {
                DynamicObjectCollection dimensionCollection = dim.getDynamicObjectCollection("isdimmaptargentry");
                // Each target row of those mappings removes its dimension number from the
                // candidates. For example, if another mapping already targets `Entity`, no
                // `Entity` row is pre-filled here.
                dimensionCollection.forEach(dimsion -> {
                    DynamicObject srcDimension = dimsion.getDynamicObject("tagdimension");
                    String number = srcDimension.getString("number");
                    if (checkDimNumbers.containsKey(number)) {
                        checkDimNumbers.remove(number);
                    }
                });
            }
        }
        // 去掉组合映射中的维度
        MappingProperty property = MappingPropertyFactory.getInstance(context.getSource(), target);
        String[][] combinemappings = property.getCombinemappings();

        if (combinemappings.length > 0) {
            // Only the first group of combine mappings is removed. With
            // `{{"Entity","Account"},{"Year"}}`, `Entity` and `Account` are dropped, but `Year`
            // stays a candidate.
            for (String combineItem : combinemappings[0]) {
                if (checkDimNumbers.containsKey(combineItem)) {
                    checkDimNumbers.remove(combineItem);
                }
            }
        }

        // 扩展维 条件
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeDyn.getPkValue(), "bcm_isscheme");
        if (scheme != null && IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
            Set<String> set = getModelDimIds(scheme.getLong("extendsmodel_id"), scheme.getLong("model_id"));
            // Keeps only candidates whose number is in the extension or fixed set. For example,
            // candidates `{Entity, Account, C1}` with set `{Entity, C1}` leave `Entity` and `C1`.
            checkDimNumbers.keySet().removeIf(k -> !set.contains(k));
        }

        if (checkDimNumbers.size() > 0) {
            // Adds one row per remaining candidate, holding the dimension, the target's dimension
            // entity name and its `byFrom` value. Row order follows the iteration order of the map
            // the target product returned.
            checkDimNumbers.forEach((k, v) -> {
                DynamicObject addNew = dynamicObjectCollection.addNew();
                addNew.set("tagdimension", v);
                addNew.set("tagdimtype", target.getDimEntity());
                addNew.set("tagbyfrom", target.byFrom());
            });
            // The view is refreshed and the entry cache updated so the new rows both display and
            // stay in the model's cache.
            formView.updateView("isdimmaptargentry");
            model.updateEntryCache(dynamicObjectCollection);
        }
    }

    /**
     * 获取扩展模型维度及体系固定维度的编码
     * @param id
     * @param modelId
     * @return
     */
    private Set<String> getModelDimIds(Long id, Long modelId) {
        // Returns dimension numbers, not ids. These are the numbers of the dimensions attached to
        // extension model `id` plus the fixed dimensions of model `modelId`.
        DynamicObject[] extModelDim = BusinessDataServiceHelper.load("bcm_extmodeldim", "id,extmodelid,dimension", new QFilter[]{new QFilter("extmodelid", "=", id)});
        // Using a set merges a dimension that is both attached to the extension model and fixed.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject object : extModelDim) {
            ids.add(object.getLong("dimension_id"));
        }
        QFilter modelQf = new QFilter("model" ,"=", modelId);
        // Fixed dimensions are matched by number within the given model only.
        List<String> fixedDimension = Arrays.asList("Entity" , "Year" , "Period" , "Scenario" , "Process" , "Currency" , "AuditTrail");
        QFilter fixedQF = new QFilter("number" ,"in", fixedDimension);
       DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension" , "id", new QFilter[]{modelQf, fixedQF});
        for (DynamicObject dim : dims) {
            ids.add(dim.getLong("id"));
        }
        QFilter IdsQf = new QFilter("id" ,"in", ids);
        // A second query turns the collected ids into numbers, because the callers compare by
        // dimension number.
        DynamicObjectCollection dimNumbers = QueryServiceHelper.query("bcm_dimension" , "number", new QFilter[]{IdsQf});
        Set<String> numbers = new HashSet<>();
        for (DynamicObject dimNumber : dimNumbers) {
            numbers.add(dimNumber.getString("number"));
        }
        return numbers;
    }

    @Override
    public void fillData(IDataModel model, DynamicObject src) {
        // 将实体对象中的目标缺省成员在界面上显示出来
        DynamicObjectCollection tagdynCollection = src.getDynamicObjectCollection("isdimmaptargentry");
        // For each target row `i`, the `tagmemname` values of its default subrows are joined with
        // commas in subentry order and written to `tagdimdefvalue` at row `i`. Defaults named A
        // and B give "A,B"; a row with no defaults gets "".
        for (int i = 0; i < tagdynCollection.size(); i++) {
            DynamicObject tagdyn = tagdynCollection.get(i);
            DynamicObjectCollection tagDefDynCollection = tagdyn.getDynamicObjectCollection("isdimmaptargdefval");
            String name = "";
            String id = "";
            for (int j = 0; j < tagDefDynCollection.size(); j++) {
                DynamicObject tagDefdyn = tagDefDynCollection.get(j);
                if (j == 0) {
                    name = tagDefdyn.getString("tagmemname");
                    id = tagDefdyn.getString("tagmemb");
                } else {
                    name = name + "," + tagDefdyn.getString("tagmemname");
                    id = id + "," + tagDefdyn.getString("tagmemb");
                }
            }
            model.setValue("tagdimdefvalue", name, i);
        }
    }

    @Override
    public boolean validateSave(IFormView formView, IDataModel model) {
        // Empty rows are removed first, so the count and the per-row checks see only rows with
        // data.
        model.clearNoDataRow();
        int entryRowCount = model.getEntryRowCount("isdimmaptargentry");
        if (entryRowCount < 1) {
            formView.showTipNotification(ResManager.loadKDString("存在未录入的目标维度或维度缺省成员，请修改后重试。", "DimMappingTypeStrategy_5", "fi-bcm-business", new Object[0]));
            return false;
        }
        for (int i = 0; i < entryRowCount; i++) {
            Object tagdim = model.getValue("tagdimension", i);
            Object tagdef = model.getValue("tagdimdefvalue", i);
            // Each row needs a target dimension and a non-blank default-name string. The first row
            // that fails stops validation with a tip.
            if (tagdim==null || tagdef==null || StringUtils.isEmpty(tagdef.toString())) {
                formView.showTipNotification(ResManager.loadKDString("存在未录入的目标维度或维度缺省成员，请修改后重试。", "DimMappingTypeStrategy_5", "fi-bcm-business", new Object[0]));
                return false;
            }

            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObject scheme = dataEntity.getDynamicObject("scheme");
            // For an extend-dimension source, only the row's first default member is checked
            // against the model's rules. `getXExtTargDimError` applies a rule only to `Process`.
            if (scheme!=null && IntegrateProductEnum.XExtendProduct.getNumber().equals(((DynamicObject) scheme.get("issrc")).getString("number"))) {
                String dimNumber = ((DynamicObject) model.getValue("tagdimension", i)).getString("number");
                Long tagmemb = ((DynamicObjectCollection) model.getValue("isdimmaptargdefval", i)).get(0).getLong("tagmemb");
                Long modelId = scheme.getLong("model_id");
                String error = getXExtTargDimError(dimNumber, tagmemb, modelId);
                if (kd.bos.util.StringUtils.isNotEmpty(error)) {
                    formView.showTipNotification(error);
                    return Boolean.FALSE;
                }
            }

        }

        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        //缓存目标维度，验证是否重复选择
        Set<Long> targetIds = new HashSet<Long>();
        Set<Long> collIds = new HashSet<>();
        for (DynamicObject target : tagDynCollection) {
            DynamicObject targDim = target.getDynamicObject("tagdimension");
            long targid = targDim.getLong("id");
            if (targetIds.contains(targid)) {
                formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的目标维度%s设置，请修改后重试。", "DimMappingTypeStrategy_1", "fi-bcm-business", new Object[0]), targDim.getString("name")));
                return false;
            }
            // For extend-dimension schemes, `existTargDimSingle` is also consulted with the target
            // dimension id, the scheme id and this mapping's key. The key is 0 when the mapping is
            // unsaved.
            if(isXExtendProduct(dataEntity.getDynamicObject("scheme").getLong("id")))
            {
                Long dimId = dataEntity.getPkValue()==null?0L:(Long) dataEntity.getPkValue();
                if(existTargDimSingle(targid,dataEntity.getDynamicObject("scheme").getLong("id"), dimId))
                {
                    formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的目标维度%s设置，请修改后重试。", "DimMappingTypeStrategy_1", "fi-bcm-business", new Object[0]), targDim.getString("name")));
                    return false;
                }
            }
            targetIds.add(target.getDynamicObject("tagdimension").getLong("id"));
            if (target.getPkValue() != null)
                collIds.add(target.getLong("id"));
        }

        // 同一方案的其他映射中存在相同目标维度设置时，则提示
        QFilter[] filters = {
            new QFilter("scheme", "=", dataEntity.getDynamicObject("scheme").getLong("id")),
            new QFilter("mappedtype", "=", "2"),
            new QFilter("isdimmaptargentry.tagdimension", "in", targetIds),
            QFilter.of("id != ?", new Object[] {(dataEntity.getPkValue()==null?0:dataEntity.getPkValue())})};
        // Fails if any other `bcm_isdimmap` of the same scheme with `mappedtype` "2" targets any
        // of this form's dimensions. The current mapping's own id is excluded; for a new mapping 0
        // is used, so nothing is excluded.
        if (QueryServiceHelper.exists("bcm_isdimmap", filters)) {
            formView.showTipNotification(ResManager.loadKDString("维度映射列表中已存在相同设置的映射关系，请修改后重试。", "DimMappingTypeStrategy_4", "fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }

    private String getXExtTargDimError(String dimNumber, Long tagmemb, Long modelId) {
        String error = "";
        // `Process` is the only dimension with a rule; any other number returns "", which the
        // caller treats as no error.
        if ("Process".equals(dimNumber)) {
            error = checkXExtProcessTagDim(dimNumber, tagmemb, modelId);
        }
        return error;
    }

    // 过程维度的缺省成员必须是EIRpt
    private String checkXExtProcessTagDim(String dim, Long memberId, Long modelId) {
        // Builds a one-entry map from `Process` to the id of the model's `EIRpt` process member.
        // The model number is resolved from `modelId` first.
        HashMap<String, Long> processDimMap = new HashMap<String, Long>() {
            {
                put("Process",  MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EIRpt").getId());
            }
        };
        // Passes only when `dim` is `Process` and `memberId` equals that member id. Any other
        // member, or a null id, returns the localized error text.
        if (processDimMap.containsKey(dim) && processDimMap.get(dim).equals(memberId)) {
            return "";
        }
        return ResManager.loadKDString("拓展维集成维度映射时,目标缺省映射必须包含过程，并且默认值必须是报表本币。", "MappingService_19", "fi-bcm-business", new Object[0]);
    }

    @Override
    public void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
        EntryGrid entry = (EntryGrid) formView.getControl("isdimmaptargentry");
        // The selection applies to whichever target row has focus when the dialog closes.
        int row = entry.getEntryState().getFocusRow();
        List<SrcDimCommonModel> selectdimList = (List<SrcDimCommonModel>) closedCallBackEvent.getReturnData();
        // Null or empty return data leaves the row and its defaults unchanged.
        if (selectdimList != null && selectdimList.size() > 0) {
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
            DynamicObject dynamicObject = srcDynCollection.get(row);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("isdimmaptargdefval");
            //清空关联数据的字段
            dynamicObjectCollection.clear();
            String defaultValue = "";
            int index = 0;
            // Each selected member becomes a default subrow with its id, number, name and `seq`
            // equal to its position. The names are joined for display; for example, selecting X,
            // Y, Z writes "X,Y,Z".
            for (SrcDimCommonModel selectDim : selectdimList) {
                DynamicObject addNew = dynamicObjectCollection.addNew();
                addNew.set("tagmemb", selectDim.getId());
                addNew.set("targetmemnum", selectDim.getNumber());
                String name = selectDim.getName();
                if (index == 0) {
                    defaultValue = name;
                } else {
                    defaultValue = defaultValue + "," + name;
                }
                addNew.set("tagmemname", name);
                addNew.set("seq", index);
                index++;
            }
            model.setValue("tagdimdefvalue", defaultValue, row);
            // The cache is refreshed after the display value is set, so the rebuilt subrows and
            // text stay in step.
            model.updateCache();
        }
    }

    @Override
    public List<DefaultMappingVO> generateVO(DynamicObject dataEntity, Boolean isExtendsTable) {
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        List<DefaultMappingVO> returnData = new ArrayList<>();
        // Produces one VO per target row. The source name and default are blank because this type
        // has no source side, and the mapping id is the row's id.
        for (DynamicObject tagDyn : tagDynCollection) {
            //目标是维度成员的映射,Vo部分属性缺省
            DefaultMappingVO dvo = new DefaultMappingVO();
            String tagname = tagDyn.getDynamicObject("tagdimension").getString("name");
            dvo.setSourceName("");
            dvo.setTargetName(tagname);
            dvo.setMappingid(tagDyn.getLong("id"));
            DynamicObjectCollection tagDynDefCollection = tagDyn.getDynamicObjectCollection("isdimmaptargdefval");
            String defaultValue = "";
            int index = 0;
            // The default text is joined the same way as in `fillData`, giving "A,B" for defaults
            // A and B.
            for (DynamicObject tagDyndef : tagDynDefCollection) {
                String name = tagDyndef.getString("tagmemname");
                if (index == 0) {
                    defaultValue = name;
                } else {
                    defaultValue = defaultValue + "," + name;
                }
                index++;
            }
            dvo.setTargetDef(defaultValue);
            dvo.setSourceDef("");
            // Only for extends tables, the mapping header's inheritance scheme, filter condition,
            // filter value, reserved field and data type are copied onto every VO.
            if(isExtendsTable)
            {
                dvo.setInheritanceScheme(dataEntity.getLong("inheritancescheme_id"));
                dvo.setDataFilterCondition(dataEntity.getLong("datafiltercondition_id"));
                dvo.setFilterValue(dataEntity.getString("filtervalue"));
                dvo.setReservedField(dataEntity.getString("reservedfield"));
                dvo.setDatatype(dataEntity.getString("datatype"));
            }
            returnData.add(dvo);
        }
        return returnData;
    }

    @Override
    public MemAndComVO generateMemAndComVO(DynamicObject mappingDyn) {
        // This mapping type has no member-and-combination VO; any call throws
        // `IllegalAccessError`.
        throw new IllegalAccessError();
    }
}
