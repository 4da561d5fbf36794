/*
 * Handles the combination mapping type on the dimension-mapping form; queries for other
 * combination mappings use mappedtype "4". dimTypeChanged switches the form to this layout.
 * validateSave runs an ordered chain of checks: both entry lists must be filled, no target may be
 * a forbidden dimension, checkDimRepet checks duplicates and single-mapping consistency, the
 * scheme may hold only one such mapping, and Account plus product-specific source dimensions must
 * be present. The first failure shows a notification and returns false. A passing mapping is given
 * a fixed name, and generateVO joins the chosen dimension names into one display row.
 */
package kd.fi.bcm.business.integration.mapping;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * description: 组合映射
 */
class CombineMapping implements DimMappingTypeStrategy {

    /**
     * Target dimension numbers that may not appear in a combination mapping; validateSave rejects
     * the form if any target row uses one.
     */
    private static final List<String> TARGETDIMENSION = Arrays.asList("Entity", "Year", "Period", "Scenario", "Currency");

    @Override
    public void dimTypeChanged(IFormView formView, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject scheme = dataEntity.getDynamicObject("scheme");
        //目标维度
        if (scheme != null && IntegrateProductEnum.XExtendProduct.getNumber().equals(((DynamicObject) scheme.get("issrc")).getString("number"))) {
            // Shown only when the scheme's source product number equals XExtendProduct's;
            // otherwise this field's visibility is left unchanged.
            formView.setVisible(true, "tagdimension");
        }

        //科目组合映射
        formView.setVisible(true, "tagadvconap", "srcadvconap");
        // Hides the default-value, member-number and field controls while the advanced condition
        // controls above are shown.
        formView.setVisible(false, "tagdimdefvalue", "srcdimdefvalue", "srcmemnum", "field");
    }

    /**
     * Left empty: nothing is copied from src for this mapping type.
     */
    @Override
    public void fillData(IDataModel model, DynamicObject src) {

    }

    @Override
    public boolean validateSave(IFormView formView, IDataModel model) {
        // 删除空行
        model.clearNoDataRow();
        // 校验多维度映射不能有空行数据
        int srcRowCount = model.getEntryRowCount("isdimmapsrcentry");
        // Counts are taken after clearNoDataRow, so rows without data do not meet the one-row
        // minimum on either side.
        int tagRowCount = model.getEntryRowCount("isdimmaptargentry");
        if (srcRowCount >= 1 && tagRowCount >= 1) {
            // 校验目标维度
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection targetDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
            // Runs before the duplicate checks, so a target row numbered "Period", for example,
            // fails with this message first.
            for (String dimension : TARGETDIMENSION) {
                if (checkTargetIsExist(targetDynCollection, dimension)) {
                    formView.showErrorNotification(ResManager.loadKDString("组织、情景、财年、期间、币别维度禁止配置组合映射，请修改后重试。", "DimMappingTypeStrategy_22", "fi-bcm-business"));
                    return false;
                }
            }
            // 源、目标维度是否相同
            boolean check = checkDimRepet(formView, dataEntity);
            if (!check) {
                return false;
            }
            // 维度映射列表是否已存在科目组合维度
            DynamicObject scheme = dataEntity.getDynamicObject("scheme");
            // Finds other combination mappings in the same scheme. Excluding the current pk lets
            // an existing record be saved again, while any other hit blocks the save, keeping at
            // most one per scheme.
            QFilter[] filters = new QFilter[]{new QFilter("scheme",  "=",  dataEntity.getDynamicObject("scheme").getLong("id")),
                    new QFilter("mappedtype", "=", "4"),new QFilter("id","!=",dataEntity.getPkValue())};
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_isdimmap", "id, name", filters);
            if (query.size() >= 1) {
                formView.showTipNotification(ResManager.loadKDString("维度映射列表中已存在多维度组合映射，请修改后重试。",
                        "DimMappingTypeStrategy_18", "fi-bcm-business"));
                return false;
            }

            // 目标维度要存在科目
            DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
            // Which side must hold Account depends on the context. When isSrcNg is true the source
            // rows are checked; otherwise the target rows are.
            MappingContext context = new MappingContext(scheme);
            boolean existAccount;
            if (context.isSrcNg()) {
                existAccount = checkSrcIsExist(srcDynCollection, "Account");
            } else {
                existAccount = checkTargetIsExist(targetDynCollection, "Account");
            }
            if (existAccount) {
                String name = ResManager.loadKDString("科目组合映射",
                        "DimMappingTypeStrategy_9", "fi-bcm-business");
                // NGACC sources must also list AccountBookType and ChangeType among the source
                // dimensions, and EAS sources must list AccessType. Other sources need neither.
                if (context.getSource() instanceof  NGACCProduct){
                    if (!checkSrcIsExist(srcDynCollection, "AccountBookType")) {
                        formView.showErrorNotification(ResManager.loadKDString("源系统未选择账簿类型，请检查。",
                                "DimMappingTypeStrategy_20", "fi-bcm-business"));
                        return false;
                    }
                    if (!checkSrcIsExist(srcDynCollection, "ChangeType")) {
                        formView.showErrorNotification(ResManager.loadKDString("源系统未选择取数类型，请检查。",
                                "DimMappingTypeStrategy_21", "fi-bcm-business"));
                        return false;
                    }

                }else if (context.getSource() instanceof EASACCProduct){
                    if (!checkSrcIsExist(srcDynCollection, "AccessType")) {
                        formView.showErrorNotification(ResManager.loadKDString("源系统未选择取数类型，请检查。",
                                "DimMappingTypeStrategy_21", "fi-bcm-business"));
                        return false;
                    }
                }

                // Compares the label against stored names, ignoring case and surrounding
                // whitespace.
                for (DynamicObject d : query) {
                    if (name.equalsIgnoreCase(d.getString("name").trim())) {
                        formView.showErrorNotification(String.format(ResManager.loadKDString("已存在%s，请检查",
                                "DimMappingTypeStrategy_12", "fi-bcm-business"), name));
                        return false;
                    }
                }
                // Every mapping that passes is named with the localized account-combination label.
                model.setValue("name", name);

            } else {
                formView.showTipNotification(ResManager.loadKDString("目标维度中未录入“科目”维度，请修改后重试。",
                        "DimMappingTypeStrategy_11", "fi-bcm-business"));
                return false;
            }
        } else {
            // Reached when either entry list is empty after rows without data are cleared.
            formView.showErrorNotification(ResManager.loadKDString("请确认数据输入正确，组合维度映射不能有为空的维度。",
                    "DimMappingTypeStrategy_7", "fi-bcm-business"));
            return false;
        }

        return true;
    }

    /**
     * 源、目标维度是否重复
     *
     * @param formView 操作界面
     * @param dataEntity 实体数据包
     * @return true:不重复 false:重复
     */
    protected boolean checkDimRepet(IFormView formView, DynamicObject dataEntity) {
        //维度不可以重复
        DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        // Maps dimension id to name for each side. A second row with the same id stops validation
        // with a message naming that dimension.
        Map<Long, String> targetIds = new HashMap<>(tagDynCollection.size());
        Map<Long, String> srcIds = new HashMap<>(srcDynCollection.size());
        // Indices of rows without a dimension are only recorded during the scans and removed
        // afterwards, so the collections are not changed while the for-each loops iterate them.
        List<Integer> deleteBlankRowTag = new ArrayList<>();
        List<Integer> deleteBlankRowSrc = new ArrayList<>();
        int indexTag = 0;
        for (DynamicObject target : tagDynCollection) {
            DynamicObject targDim = target.getDynamicObject("tagdimension");
            if (targDim == null) {
                deleteBlankRowTag.add(indexTag);
                indexTag++;
                continue;
            }
            indexTag++;
            long targid = targDim.getLong("id");
            if (targetIds.containsKey(targid)) {
                formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的目标维度%s设置，请修改后重试。",
                        "DimMappingTypeStrategy_1", "fi-bcm-business"), targDim.getString("name")));
                return false;
            }
            targetIds.put(targid, targDim.getString("name"));
        }

        int indexSrc = 0;
        for (DynamicObject src : srcDynCollection) {
            DynamicObject srcDim = src.getDynamicObject("srcdimension");
            if (srcDim == null) {
                deleteBlankRowSrc.add(indexSrc);
                indexSrc++;
                continue;
            }
            indexSrc++;
            long srcid = srcDim.getLong("id");
            if (srcIds.containsKey(srcid)) {
                formView.showTipNotification(String.format(ResManager.loadKDString("列表中存在相同的源维度%s设置，请修改后重试。",
                        "DimMappingTypeStrategy_3", "fi-bcm-business"), srcDim.getString("name")));
                return false;
            }
            srcIds.put(srcid, srcDim.getString("name"));
        }

        //删除空行数据，从后往前删以免下标偏移
        for (int i = deleteBlankRowSrc.size() - 1; i >= 0; i--) {
            int srcIndex = deleteBlankRowSrc.get(i);
            srcDynCollection.remove(srcIndex);
        }

        for (int i = deleteBlankRowTag.size() - 1; i >= 0; i--) {
            int tagIndex = deleteBlankRowTag.get(i);
            tagDynCollection.remove(tagIndex);
        }


        //目标维度缺少源。
        DynamicObject scheme = dataEntity.getDynamicObject("scheme");
        // Loads each single-dimension mapping (mappedtype "1") of the scheme as pairs. A source
        // keeps only the last target read for it, while a target keeps every source mapped to it.
        Map<Long, Long> src2tarIdMap = new HashMap<>();
        ArrayListMultimap<Long, Long> tar2srcIdMap = ArrayListMultimap.create();
        try (DataSet singleDimmapping = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_isdimmap",
                "isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension",
                new QFilter("scheme", "=",  scheme.getPkValue()).and("mappedtype", "=", "1").toArray(), null)) {
            singleDimmapping.forEach(row -> {
                src2tarIdMap.put(row.getLong(0), row.getLong(1));
                tar2srcIdMap.put(row.getLong(1), row.getLong(0));
            });
        }
        // A target that has single mappings passes when at least one of its mapped sources is
        // among the source rows. For example, target T mapped from S1 and S2 passes if S2 is
        // present.
        for (Long targId : targetIds.keySet()) {
            //目标维度有单一映射时，源维度中须有对应的维度
            if (tar2srcIdMap.get(targId) != null && tar2srcIdMap.get(targId).size() > 0) {
                if (!srcIds.keySet().stream().anyMatch(srcId1 -> tar2srcIdMap.get(targId).contains(srcId1))) {
                    formView.showTipNotification(String.format(ResManager.loadKDString("源维度中缺少与目标维度（%s）对应的单一映射维度，请修改后重试。", "DimMappingTypeStrategy_14", "fi-bcm-business"), targetIds.get(targId)));
                    return false;
                }
            }
        }

        //源维度缺少目标
        for (Map.Entry<Long, String> entry : srcIds.entrySet()) {
            // Conversely, each source that has a single mapping needs that mapping's target among
            // the target rows.
            Long srcId = entry.getKey();
            if (src2tarIdMap.get(srcId) != null && !targetIds.containsKey(src2tarIdMap.get(srcId))) {
                formView.showTipNotification(String.format(ResManager.loadKDString("目标维度中缺少与源维度（%s）对应的单一映射维度，请修改后重试。",
                        "DimMappingTypeStrategy_16", "fi-bcm-business"), entry.getValue()));
                return false;
            }
        }

        // For DI-product schemes the rule is stricter: every source dimension must have a single
        // mapping.
        if (scheme.getString("issrc.number").equalsIgnoreCase(IntegrateProductEnum.DIProduct.getNumber())) {
            // 校验DI源系统，必须所有源维度都进行单一维度映射
            for (Map.Entry<Long, String> entry : srcIds.entrySet()) {
                Long srcId = entry.getKey();
                if (src2tarIdMap.get(srcId) == null) {
                    formView.showTipNotification(String.format(ResManager.loadKDString("源维度（%s）缺少对应的单一映射维度映射，请修改后重试。",
                            "DimMappingTypeStrategy_16", "fi-bcm-business"), entry.getValue()));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 判断目标维度是否存在
     *
     * @param dynamicObjectCollection 目标维度
     * @param dimension               维度编码
     * @return true:存在     false:不存在
     */
    private boolean checkTargetIsExist(DynamicObjectCollection dynamicObjectCollection, String dimension) {
        // Skips rows with no target dimension and matches the number exactly, case-sensitively.
        for (DynamicObject dyn : dynamicObjectCollection) {
            if (dyn.getDynamicObject("tagdimension") != null && dimension.equals(dyn.getDynamicObject("tagdimension").getString("number"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断源维度是否存在
     *
     * @param dynamicObjectCollection 源维度
     * @param dimension               维度编码
     * @return true:存在     false:不存在
     */
    private boolean checkSrcIsExist(DynamicObjectCollection dynamicObjectCollection, String dimension) {
        // Matches the source dimension number exactly, case-sensitively.
        for (DynamicObject dyn : dynamicObjectCollection) {
            if (dimension.equals(dyn.getDynamicObject("srcdimension").getString("number"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is handled when a child form closes for this mapping type.
     */
    @Override
    public void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {

    }

    @Override
    public List<DefaultMappingVO> generateVO(DynamicObject dataEntity, Boolean isExtendsTable) {
        // Produces exactly one VO per mapping, whatever the row count, with empty default values
        // on both sides.
        DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");

        List<DefaultMappingVO> returnData = new ArrayList<>();
        DefaultMappingVO dvo = new DefaultMappingVO();
        String srcname = getDimName(srcDynCollection, "srcdimension");
        String tagname = getDimName(tagDynCollection, "tagdimension");
        dvo.setSourceName(srcname);
        dvo.setTargetName(tagname);
        dvo.setMappingid(dataEntity.getLong("id"));
        dvo.setTargetDef("");
        dvo.setSourceDef("");
        returnData.add(dvo);
        return returnData;
    }

    /**
     * @param srcDynCollection 源、目标维度集合
     * @param columnName       源：srcdimension   目标：tagdimension
     * @return 维度名称、维度名称
     */
    private String getDimName(DynamicObjectCollection srcDynCollection, String columnName) {
        // Joins names with "、" in row order and skips rows with no dimension. For example, rows
        // Account and Entity give "Account、Entity".
        String srcname = "";
        int size = srcDynCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject src = srcDynCollection.get(i);
            DynamicObject dynamicObject = src.getDynamicObject(columnName);
            if (dynamicObject != null) {
                String name = dynamicObject.getString("name");
                if (i == 0) {
                    srcname = name;
                } else {
                    srcname = srcname + "、" + name;
                }
            }
        }
        return srcname;
    }

    @Override
    public MemAndComVO generateMemAndComVO(DynamicObject mappingDyn) {
        // Keeps the interface's default result and only sets its type to C1.
        MemAndComVO result = DimMappingTypeStrategy.super.generateMemAndComVO(mappingDyn);
        result.setType(MemAndComVO.VOEnum.C1);
        return result;
    }
}
