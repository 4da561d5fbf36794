/*
 * Helpers for a multi-select dimension picker: one opens the picker form, one reads the display
 * text of a saved selection, and getMemberRange turns saved selections into member rows. A
 * selection is JSON that parses into MultiF7Results, a list of items with id, number, pid and
 * scope. getMemberRange loads each dimension's member entity and model, builds one combined filter
 * per dimension from its items, limits it to the model and loads the matching members from cache.
 */
package kd.fi.bcm.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.enums.RangeEnum;

public class MultiF7ServiceImpl {

    /**
     * Opens the bcm_mulf7 form with the dimension id and current value. The close callback's
     * action id is the dimension id as text, so the plugin can tell which dimension a returned
     * selection belongs to.
     */
    public static void showMultiF7(AbstractFormPlugin plugin, Object dimId, String value) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulf7");
        para.setCustomParam("dimId", dimId);
        para.setCustomParam("value", value);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, String.valueOf(dimId));
        para.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(para);

    }

    /**
     * Parses a selection JSON and returns its showText field.
     */
    public static String getShowText(String value) {
        MultiF7Results mps = JSONObject.parseObject(value, MultiF7Results.class);

        return mps.getShowText();
    }

    /**
     * Maps each dimension id to the members its selection covers. Every dimension is taken to
     * share the model of the first one loaded, so at least one dimension must load.
     */
    public static Map<Long, DynamicObject[]> getMemberRange(Map<Long, String> scopes) {
        Map<Object, DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "id,membermodel,model.id", new QFilter[]{new QFilter("id", "in", scopes.keySet())});
        Map<Long, DynamicObject[]> results = new HashMap<>(scopes.size());

        long modelId = dims.values().iterator().next().getLong("model.id");
        for (Map.Entry<Long, String> sc : scopes.entrySet()) {

            // Each key must name a loaded dimension; its membermodel is the entity that the
            // members are read from.
            String membermodel = dims.get(sc.getKey()).getString("membermodel");
            MultiF7Results mps = JSONObject.parseObject(sc.getValue(), MultiF7Results.class);
            QFilter qf = null;
            Set<Long> singleids = new HashSet<>();
            for (MultiF7Result scope : mps.getList()) {
                // Items with the RangeEnum.VALUE_10 scope are gathered as plain ids into one id-in
                // filter instead of getting a range filter each.
                if (RangeEnum.VALUE_10.getValue() == scope.getScope()) {
                    singleids.add(scope.getId());
                    continue;
                }
                // Each other scope becomes a range item whose filter is ORed into qf; the flag
                // passed is true when the item's pid is nonzero.
                MembRangeItem item = new MembRangeItem(
                        membermodel,
                        scope.getId(),
                        scope.getNumber(),
                        RangeEnum.getRangeByVal(scope.getScope()),
                        scope.getPid() != 0,
                        modelId);

                if (qf == null) {
                    qf = item.buildFilterByScope();
                } else {
                    qf.or(item.buildFilterByScope());
                }
            }
            // For two range items and one VALUE_10 item, qf ends as range1 OR range2 OR id in
            // {that id}.
            if (!singleids.isEmpty()) {
                QFilter isd = new QFilter("id", "in", singleids);
                if (qf == null) {
                    qf = isd;
                } else {
                    qf.or(isd);
                }
            }
            // With an empty scope list qf stays null and the dimension gets no members.
            if (qf == null) {
                results.put(sc.getKey(), new DynamicObject[0]);
                continue;
            }
            // The combined filter is limited to the first dimension's model before id, number,
            // name and isleaf are loaded.
            qf.and("model", "=", modelId);
            Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(
                    membermodel,
                    "id,number,name,isleaf",
                    new QFilter[]{qf});
            DynamicObject[] members = result.values().toArray(new DynamicObject[0]);
            results.put(sc.getKey(), members);
        }

        return results;
    }

    /**
     * Builds a one-dimension selection with two scope-90 items, runs getMemberRange on it and
     * ignores the result.
     */
    public static void main(String[] args) {
        Map<Long, String> map = new HashMap<>();
        String account = ResManager.loadKDString("{\"showText\":\"主表项目的所有下级_仅明细成员,汇率科目的所有下级_仅明细成员\",\"list\":[{\"number\":\"RPTItem\",\"scope\":90,\"name\":\"主表项目\",\"pid\":0,\"id\":874565321728657408},{\"number\":\"ExchangeRate\",\"scope\":90,\"name\":\"汇率科目\",\"pid\":0,\"id\":874565322273916928}]}", "MultiF7ServiceImpl_0", "fi-bcm-mservice", new Object[]{});
        map.put(874565320059210752L, account);
        getMemberRange(map);
    }
}
