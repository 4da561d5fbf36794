/*
 * Resolves, for a disclosure data source, which dimension entity and dimension-number map to use,
 * which extension models belong to a model, and which fields an extension model carries. Each
 * public method branches on the data-source type string. Component, merge, report and
 * current-model types read the model's own data through MemberReader, bcm_extmodelfield or
 * bcm_extendsmodel. Some integration types raise KDBizException, and other types yield empty
 * results. The methods share no state and can be called in any order.
 */
package kd.fi.bcm.business.disclosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * FIDMDimService
 */
public class FIDMDimService {
    private static final Log log = LogFactory.getLog(FIDMDimService.class);

    /**
     * 检查是否是本套账的数据
     */
    public static boolean checkIsSelfDataSource(DynamicObject isNgmodel) {
        String accountId = RequestContext.get().getAccountId();
        String userType = isNgmodel.getString("usertype");
        String dataSource = isNgmodel.getString("datasource");
        // True only when the record's datasource equals the current request's account id and its
        // usertype is "1"; any other usertype gives false even when the account matches.
        return accountId.equals(dataSource) && "1".equals(userType);
    }

    /**
     * 依据建模类型获取维度的名称
     * @param modelSourceType 模型类型
     * @param datasrctype     数据源类型
     * @param modelId         模型
     * @return tuple
     */
    public Tuple<Long, String, Map<String, String>> getShortNumbers(String modelSourceType, String datasrctype, Long modelId, String isdetail) {
        // A LinkedHashMap keeps dimensions in the order the MemberReader map is iterated by
        // putAll.
        Map<String, String> shortNumber2Num = new LinkedHashMap<>(16);
        String entityname = "bcm_dimension";
        Long sourceModelId = 0L;
        DataSrcTypeEnum srcType = DataSrcTypeEnum.getByType(datasrctype);
        if (srcType == null) {
            // An unrecognised type string returns the defaults: source model 0, entity
            // "bcm_dimension" and an empty map.
            return new Tuple<>(sourceModelId, entityname, shortNumber2Num);
        }
        switch (srcType) {
            case COMPONENT:
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
                // Only an EPM-built model switches the entity to "epm_dimension"; any other
                // modelSourceType, null included, keeps "bcm_dimension".
                if ("epm_model".equals(modelSourceType)) {
                    entityname = "epm_dimension";
                }
                String cube = MemberReader.findModelNumberById(modelId);
                // With isdetail "1" the map holds dimension number to name; any other value, null
                // included, gives short number to full number. Both lookups use the model number
                // found by id.
                if (Objects.equals("1", isdetail)) {
                    shortNumber2Num.putAll(MemberReader.getDimensionNumber2nameMap(cube));
                } else {
                    shortNumber2Num.putAll(MemberReader.getDimensionShortNumber2NumberMap(cube));
                }
                // The source model id is set only on this branch, so a 0 in the tuple means no
                // model-based lookup took place.
                sourceModelId = modelId;
                break;
            case INTEGRATION_SCHEME:
            case INTEGRATED_DATA_SOURCE:
                throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
            // Remaining enum types fall through to the default tuple, as with an unknown type.
            default:
                break;
        }
        Tuple<Long, String, Map<String, String>> result = new Tuple<>(sourceModelId, entityname, shortNumber2Num);
        return result;
    }

    /**
     * 获取扩展属性模型的字段
     */
    public Map<String, String> getExtendsFields(String dataSrcType, Long modelId, Long extendsmodelid, String isdetail) {
        Map<String, String> data = new LinkedHashMap<>(8);
        // A zero model id or extension model id returns an empty map before any query runs.
        if (modelId == 0 || extendsmodelid == 0) {
            return data;
        }
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
            QFBuilder qb = new QFBuilder("extmodelid", "=", extendsmodelid);
            // Rows are the cached bcm_extmodelfield records linked to the extension model, and
            // each row's extfield carries a number, name and datatype.
            Collection<DynamicObject> extmodelfield = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield", "id,extfield.id,extfield.datatype,extfield.number,extfield.name", qb.toArray()).values();
            // Both branches key by extfield.number, so two rows sharing a number make
            // Collectors.toMap throw IllegalStateException. The collected map also promises no
            // ordering. In detail mode the value is the name, then ";", then the datatype: number
            // F01, name Amount and datatype 2 give F01 -> "Amount;2".
            if (Objects.equals("1", isdetail)) {
                return extmodelfield.stream().collect(Collectors.toMap(s -> s.getString("extfield.number"), s -> {
                    // The localized value is preferred; when the locale string or its value is
                    // null, the plain string form of the name is used instead.
                    if (Objects.nonNull(s.getLocaleString("extfield.name")) && Objects.nonNull(s.getLocaleString("extfield.name").getLocaleValue())) {
                        return s.getLocaleString("extfield.name").getLocaleValue() + ";" + s.getString("extfield.datatype");
                    }
                    return s.getString("extfield.name") + ";" + s.getString("extfield.datatype");
                }));
            }
            return extmodelfield.stream().collect(Collectors.toMap(s -> s.getString("extfield.number"), s -> {
                if (Objects.nonNull(s.getLocaleString("extfield.name")) && Objects.nonNull(s.getLocaleString("extfield.name").getLocaleValue())) {
                    return s.getLocaleString("extfield.name").getLocaleValue();
                }
                return s.getString("extfield.name");
            }));
        }
        // Type "3" is rejected explicitly; any other unmatched type gets the empty map.
        if ("3".equals(dataSrcType)) {
            throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
        }
        return data;
    }

    /**
     * Maps each row to a tuple ordered number, name, id, keeping the row order; a null collection
     * yields an empty list.
     */
    private List<Tuple<String, String, String>> dynamicObjects2Tuple(DynamicObjectCollection array) {
        List<Tuple<String, String, String>> data = new ArrayList<>(8);
        if (Objects.isNull(array)) {
            return data;
        }
        for (DynamicObject one : array) {
            Tuple<String, String, String> s = new Tuple<>(one.getString("number"), one.getString("name"), one.getString("id"));
            data.add(s);
        }

        return data;
    }

    /**
     * 获取扩展属性模型
     */
    public List<Tuple<String, String, String>> getExtendsModel(String dataSrcType, Long modelId) {
        List<Tuple<String, String, String>> data = new ArrayList<>(8);
        if (modelId == 0) {
            return data;
        }
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
            QFilter qFilter = new QFilter("model", "=", modelId);
            // Extension models of the model come back sorted by number.
            DynamicObjectCollection array = QueryServiceHelper.query("bcm_extendsmodel", "id,name,number", qFilter.toArray(), "number");
            return dynamicObjects2Tuple(array);
        }
        // Only the integrated data source type raises an error here; other unmatched types return
        // an empty list.
        if (DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equals(dataSrcType)) {
            throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
        }
        return data;
    }

}
