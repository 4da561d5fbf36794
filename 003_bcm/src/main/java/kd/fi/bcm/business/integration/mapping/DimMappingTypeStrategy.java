/*
 * Defines per-mapping-type behaviour for the dimension mapping form, with shared defaults.
 * closePage updates the modifier and modifytime of the mapping's bcm_isscheme record, saves it,
 * then returns the list from generateVO to the parent view. generateMemAndComVO builds one layer
 * through addNode, resolving entry dimension ids against bcm_dimension or bcm_isbaseentlist;
 * isXExtendProduct and existTargDimSingle are lookups for implementations.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * @Classname : DimMappingTypeStrategy
 * @Description: 维度类型策略
 */
public interface DimMappingTypeStrategy {

    void dimTypeChanged(IFormView view, IDataModel model);

    List<DefaultMappingVO> generateVO(DynamicObject mappingDyn, Boolean fullEntity);

    void fillData(IDataModel model, DynamicObject src);

    boolean validateSave(IFormView view, IDataModel model);

    void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent event);

    default void closePage(IFormView view, IDataModel model) {

        DynamicObject mappingDyn = model.getDataEntity(true);
        DynamicObject schemeDyn = mappingDyn.getDynamicObject("scheme");
        // The mapping must reference a scheme, because its id is read directly; only id, modifier
        // and modifytime are loaded from bcm_isscheme for the update.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                "bcm_isscheme", "id, modifier, modifytime", QFilter.of("id = ?", schemeDyn.getLong("id")).toArray());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        // fullEntity is false here; its effect lies in each implementation's generateVO.
        List<DefaultMappingVO> returnData = generateVO(mappingDyn,false);
        view.returnDataToParent(returnData);
    }

    /**
     * 生成每一层的对齐单分录
     *
     * @param mappingDyn 维度对齐实体
     * @return 这一层级的源方与目标方成员
     */
    default MemAndComVO generateMemAndComVO(DynamicObject mappingDyn) {
        DynamicObjectCollection srcDynCollection = mappingDyn.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDynCollection = mappingDyn.getDynamicObjectCollection("isdimmaptargentry");
        MemAndComVO result = new MemAndComVO(srcDynCollection.size(), tagDynCollection.size(), MemAndComVO.VOEnum.M);
        addNode(srcDynCollection, result, true);
        addNode(tagDynCollection, result, false);
        result.setDimMapId(mappingDyn.getLong("id"));
        return result;
    }

    /**
     * 添加节点数据
     *
     * @param dynCollection 维度对齐分录集合
     * @param result        返回值
     * @param isSource      是否是源方集合
     */
    default void addNode(DynamicObjectCollection dynCollection, MemAndComVO result, boolean isSource) {
        // Collects the dimension ids of the entries, resolves them in one query and adds each
        // member found to result as a source or target, chosen by isSource.
        int size = dynCollection.size();
        String byFrom = "";
        String dynField = "";
        String byFromField;
        if (isSource) {
            byFromField = "srcbyfrom";
            dynField = "srcdimension";
        } else {
            byFromField = "tagbyfrom";
            dynField = "tagdimension";
        }
        List<Long> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject src = dynCollection.get(i);
            // A skipped target entry adds neither an id nor a byFrom value.
            if (!isSource && "bcm_structofextend".equals(src.getString("tagdimtype"))) {
                //拓展的维度不算入层级中
                continue;
            }
            // byFrom is overwritten on each counted entry, so the last one picks the table for
            // every id; entries with byFrom "2" then "1" are all looked up in bcm_dimension.
            byFrom = src.getString(byFromField);
            // Each counted entry must have its dimension set, as its id is read without a null
            // check.
            ids.add(src.getDynamicObject(dynField).getLong("id"));
        }
        //成员
        DynamicObjectCollection query = null;
        // "1" reads bcm_dimension, aliasing memberform as entitynumber so both branches give the
        // same columns; any other value, including the empty default left when no entry is
        // counted, reads bcm_isbaseentlist.
        if ("1".equals(byFrom)) {
            query = QueryServiceHelper.query("bcm_dimension",
                    "id, name, number, memberform as entitynumber",
                    new QFilter("id", "in", ids).toArray());
        } else {
            query = QueryServiceHelper.query("bcm_isbaseentlist",
                    "id, name, number, entitynumber",
                    new QFilter("id", "in", ids).toArray());
        }

        if (query != null && query.size() > 0) {
            // Rows are keyed by id so members are added in ids order, not query order; ids with no
            // row are dropped and repeated ids are added again, so ids [5, 3, 5] with rows 3 and 5
            // add 5, 3, 5.
            Map<Long, DynamicObject> idDynMapping = query.stream().collect(Collectors.toMap(
                    (v) -> v.getLong("id"),
                    (v) -> v));
            for (Long id : ids) {
                DynamicObject d = idDynMapping.get(id);
                if (d != null) {
                    if (isSource) {
                        result.addSource(d.getString("number"), d.getString("name"),
                                d.getString("entitynumber"), d.getLong("id"));
                    } else {
                        result.addTarget(d.getString("number"), d.getString("name"),
                                d.getString("entitynumber"), d.getLong("id"));
                    }
                }
            }
        }
    }

    default Boolean isXExtendProduct(Long scheme) {
        // Loads only issrc.number of the scheme and compares it with the XExtendProduct number;
        // the scheme must exist, as the loaded object is used without a null check.
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(scheme, "bcm_isscheme", "issrc.number");
        if (IntegrateProductEnum.XExtendProduct.getNumber().equals(schemeDyn.getString("issrc.number"))) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 同方案下的同目标成员不可以单独对齐
     *
     * @param targId           维度映射分录中的目标维度成员
     * @param schemeId         方案Id
     * @param mappedTypeExcept 需排除的映射单Id
     * @return true：被其他映射单占；false：未被占。
     */
    default boolean existTargDimSingle(Long targId, Long schemeId, Long mappedTypeExcept) {
        // All four filters must hold: same scheme, mappedtype other than "4" (CombineMapping in
        // the factory), a target entry on targId, and a different bcm_isdimmap id, so the mapping
        // being edited does not count against itself.
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("scheme", "=", schemeId);
        filters[1] = new QFilter("mappedtype", QCP.not_equals, "4");
        filters[2] = new QFilter("isdimmaptargentry.tagdimension", "=", targId);
        filters[3] = QFilter.of("id != ?", mappedTypeExcept);
        if (QueryServiceHelper.exists("bcm_isdimmap", filters)) {
            return true;
        }
        return false;
    }

}
