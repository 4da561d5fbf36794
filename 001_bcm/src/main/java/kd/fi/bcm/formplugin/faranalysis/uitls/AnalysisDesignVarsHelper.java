/*
 * Enriches variable rows for shared analysis and data-fetch use. buildCommonVarParams copies each
 * string row into a mutable object map. buildVarEumParams then attaches an "enums" list to rows
 * whose valuetype is "5", and buildDimParams attaches a "vardim" JSON object to rows whose
 * valuetype is "4". Both steps change the rows in place and return the same list. getDimsByIds
 * separately queries bcm_dimension rows for a model.
 */
package kd.fi.bcm.formplugin.faranalysis.uitls;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分析、抽象取数共用方法
 */
public class AnalysisDesignVarsHelper {

    public static List<Map<String,Object>> buildCommonVarParams(List<Map<String,String>> sourceData,Long modelId){
        // The copy into Map<String,Object> lets later steps put non-string values, such as "enums"
        // and "vardim", into the rows.
        List<Map<String,Object>> convertSourceData = new ArrayList<>(sourceData.size());
        for (Map<String,String> sourceDatum : sourceData) {
            Map<String,Object> con = new HashMap<>(sourceDatum.size());
            for (Map.Entry<String,String> entry : sourceDatum.entrySet()) {
                con.put(entry.getKey(),entry.getValue());
            }
            convertSourceData.add(con);
        }
        buildVarEumParams(convertSourceData);
        buildDimParams(convertSourceData,modelId);
        return convertSourceData;
    }

    public static List<Map<String, Object>> buildVarEumParams(List<Map<String, Object>> convertSourceData) {
        // Each id must parse as a long, or NumberFormatException is thrown. Ids are collected into
        // a set, so each enum variable is loaded once even if several rows share it.
        Set<Long> enumIds = convertSourceData.stream()
                .filter(v -> "5".equals(v.get("valuetype")))
                .map(v -> Long.parseLong(v.get("id").toString())).collect(Collectors.toSet());
        Collection<DynamicObject> enumDy = BusinessDataServiceHelper.loadFromCache(enumIds.toArray(), "fidm_disc_variable").values();
        HashMap<String, Object> m = Maps.newHashMapWithExpectedSize(enumDy.size());
        enumDy.stream().forEach(v -> {
            DynamicObjectCollection entryentity = v.getDynamicObjectCollection("entryentity");
            List<HashMap> list = new ArrayList<>(entryentity.size());
            for (DynamicObject dy : entryentity) {
                HashMap<String, String> params = Maps.newHashMapWithExpectedSize(4);
                params.put("id", dy.getString("id"));
                params.put("number", dy.getString("enum_number"));
                params.put("name", dy.getString("enum_name"));
                params.put("isdefault", dy.getString("isdefault"));
                list.add(params);
            }
            // The list is keyed by the variable id as a string. The lookup below uses the row's
            // raw id value, which matches when the row holds the id as a string, as
            // buildCommonVarParams ensures.
            String id = v.getString("id");
            m.put(id, list);
        });
        // Rows without a loaded variable get "enums" set to null.
        convertSourceData.stream().filter(v -> "5".equals(v.get("valuetype")))
                .forEach(v -> v.put("enums", m.get(v.get("id"))));
        return convertSourceData;
    }

    public static List<Map<String, Object>> buildDimParams(List<Map<String, Object>> convertSourceData, Long modelId) {
        Set<Long> dimIds = convertSourceData.stream()
                .filter(v -> "4".equals(v.get("valuetype")))
                .map(v -> Long.parseLong(v.get("disc_dim").toString())).collect(Collectors.toSet());
        // dimIds only decides whether this work runs; the lookups below use string keys taken from
        // the rows themselves.
        if (dimIds.size() > 0) {
            List<Map<String, Object>> mapList = convertSourceData.stream()
                    .filter(v -> "4".equals(v.get("valuetype")))
                    .collect(Collectors.toList());
            HashMap<String, String> dimMaps = Maps.newHashMapWithExpectedSize(dimIds.size());
            Map<String, Object> m = new HashMap<>(12);
            // Builds two lookups: dimension JSON keyed by dimid, and the default member keyed by
            // defaultvalue, with null fields stored as "". When rows share a key, the last row
            // wins.
            for (Map<String, Object> map : mapList) {
                if (StringUtils.equals("4", map.get("valuetype").toString())) {
                    HashMap<String, String> params = Maps.newHashMapWithExpectedSize(4);
                    params.put("id", map.get("dimid")==null?"":map.get("dimid").toString());
                    params.put("number", map.get("dimnumber")==null?"":map.get("dimnumber").toString());
                    params.put("name", map.get("dimname")==null?"":map.get("dimname").toString());
                    params.put("entityName", map.get("dimentity")==null?"":map.get("dimentity").toString());
                    params.put("shortNumber", map.get("dimShortNumber")==null?"":map.get("dimShortNumber").toString());
                    dimMaps.put(params.get("id"), JSONObject.toJSONString(params));
                    HashMap<String, String> memberMap = Maps.newHashMapWithExpectedSize(4);
                    memberMap.put("id", map.get("defaultvalue")==null?"":map.get("defaultvalue").toString());
                    memberMap.put("number", map.get("membernum")==null?"":map.get("membernum").toString());
                    memberMap.put("name", map.get("membername")==null?"":map.get("membername").toString());
                    m.put(memberMap.get("id"), memberMap);
                }
            }
            // Each valuetype "4" row with a non-empty disc_dim gets "vardim". For example,
            // disc_dim "12" and defaultvalue "34" take the dimension stored under dimid "12" and
            // the member stored under "34", then nest the member under "member".
            for (Map<String, Object> datum : convertSourceData) {
                if ( StringUtils.equals("4", datum.get("valuetype").toString())
                        && StringUtils.isNotEmpty( datum.get("disc_dim").toString())) {
                    String defaultvalue = datum.get("defaultvalue").toString();
                    HashMap<String, String>memberMap = (HashMap<String, String>) m.get(defaultvalue);
                    String discDim = dimMaps.get(datum.get("disc_dim"));
                    JSONObject jB = JSONObject.parseObject(discDim);
                    // The member map is shared by every row with the same defaultvalue, so
                    // dimNumber is set on that one shared object.
                    memberMap.put("dimNumber",jB.get("shortNumber").toString());
                    jB.put("member",memberMap);
                    datum.put("vardim",jB);
                }
            }
        }
        return convertSourceData;
    }
    public static DynamicObjectCollection getDimsByIds(Set<Long> dimensionIds,Long modelId) {
        // Limits the query to the given model and dimension ids, and returns id, number, name,
        // membermodel and shortnumber.
        String selectFields = "id,number,name,membermodel,shortnumber";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter fmodelid2 = new QFilter("id", "in", dimensionIds);
        QFilter [] filters = {fmodelid,fmodelid2};
        return QueryServiceHelper.query("bcm_dimension", selectFields, filters);
    }
}
