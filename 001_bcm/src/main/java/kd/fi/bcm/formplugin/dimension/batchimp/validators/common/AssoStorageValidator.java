/*
 * Validates the associated storage member named in an imported dimension row. When the row names
 * one, the row itself must have dynamic storage, and the named member must be found below the
 * row's member, first among the rows waiting in the same batch and then among saved members. A
 * match from the batch is registered through a success listener keyed by the row id, while a saved
 * match is attached to the row data. For account and user-defined member trees the candidate must
 * also have a compatible data type, with enum data types resolved through the enum items of the
 * import dimension.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.event.AssoImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

public class AssoStorageValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // The entity name comes from the type of the row's extparent object, so the row must carry
        // one; the name decides whether the data type check applies.
        String entityName = ((DynamicObject) bill.getData().get("extparent")).getDynamicObjectType().getName();
        JSONObject data = bill.getData();
        String storagetype = data.getString("storagetype");//存储类型
        String number = data.getString("number");
        String assoStorageNum = ImportHelper.getImportBillProp(bill, "assostoremem.number").toString();
        // Rows without an associated storage number pass untouched, and none of the checks below
        // run for them.
        if(StringUtils.isEmpty(assoStorageNum)){
            return Optional.empty();
        }
        // 动态
        if (!StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype)) {
            return Optional.of(ImportMsgUtils.onlyDynamicMemInput());
        }
        Map<String, Object> result = findMemInCache(number,assoStorageNum,entityName,data);
        String msg = (String)result.get("msg");
        // A non-empty message from the in-batch lookup fails the row at once, so persisted
        // members are only reached when that lookup returns an empty message with no member.
        if (StringUtils.isNotEmpty(msg)){
            return Optional.of(msg);
        }
        ImportBillData assoCacheMem = (ImportBillData)result.get("member");

        // A batch match is not saved yet, so no object is attached; instead the row is registered
        // so it can be linked once the matching row has been imported.
        if (assoCacheMem != null) {
            AssoImportSuccessSubscriber.addDependCtrlOrgListener(RowDataExtUtil.getId(bill),assoStorageNum,bill);
        }else {
            // Saved members count as descendants when their long number contains the row's long
            // number followed by '!'. For example, a row with long number R!D1 matches a saved
            // member with long number R!D1!X.
            List<DynamicObject> dynamicObjects = PersistProxy.instance.listMemberByFilter(x -> {
                String assoLongnumber = x.getString("longnumber");
                String longnumber = data.getString("longnumber");
                return assoLongnumber.contains(longnumber + '!');
            });
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                // Unlike the batch lookup, saved candidates must also be leaf members. Label and
                // dynamic storage are excluded in both lookups.
                List<DynamicObject> assoDys = dynamicObjects.stream()
                        .filter(x -> assoStorageNum.equals(x.getString("number")))
                        .filter(x -> x.getBoolean("isleaf"))
                        .filter(x -> !StorageTypeEnum.LABEL.getOIndex().equals(x.getString("storagetype")))
                        .filter(x -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getString("storagetype")))
                        .collect(Collectors.toList());
                DynamicObject dynamicObject = null;
                if("bcm_accountmembertree".equals(entityName)||"bcm_userdefinedmembertree".equals(entityName)){
                    String datatype = data.getString("datatype");
                    // Data type 6 is replaced by the data type of the enum item named in the row,
                    // and an unknown enum item fails the row.
                    if("6".equals(datatype)){
                        String enumDatatype = queryDatatypeOfEnum(data);
                        if("-1".equals(enumDatatype)) {
                            return Optional.of(ImportMsgUtils.notExistEnumOfMem());
                        }
                        datatype = enumDatatype;
                    }
                    dynamicObject = filterDatatypeOfMem(assoDys,datatype);
                } else {
                    // Other entity types take the first candidate in list order with no data type
                    // check.
                    if (assoDys.size() > 0) {
                         dynamicObject = assoDys.get(0);
                    }
                }

                // An empty candidate list and a list with no compatible data type both end with
                // the same not-found message.
                if (dynamicObject != null ) {
                    RowDataExtUtil.addAssoDy(bill, dynamicObject);
                } else {
                    return Optional.of(ImportMsgUtils.notExistOfAssoMem());
                }

            } else {
                return Optional.of(ImportMsgUtils.notExistOfAssoMem());
            }
        }

        return Optional.empty();
    }

    /**
     * Returns a map holding msg, which is an empty string when there is no error, and member,
     * which is the matching waiting row or null.
     */
    private Map<String,Object> findMemInCache(String number, String assoStorageNum,String entityName,JSONObject data) {
        Map<String,Object> result = new HashMap<>(16);

        // A waiting row qualifies when number appears as a non-final segment of its long number
        // and assoStorageNum does not, and its own number is assoStorageNum. Prefixing '!' lets
        // the first segment match too. Example: with number D1, assoStorageNum X and long number
        // R!D1!X, the text !R!D1!X contains !D1! but not !X!, so the row passes.
        List<ImportBillData> assoCacheMems = ImportContextHolder.getAllWaitingImportData().stream()
                .filter(x -> StringUtils.isNotEmpty(x.getData().getString("longnumber")) && !("!" + x.getData().getString("longnumber")).contains("!" + assoStorageNum + '!'))
                .filter(x -> StringUtils.isNotEmpty(x.getData().getString("longnumber")) && ("!" + x.getData().getString("longnumber")).contains("!" + number + '!'))
                .filter(x-> assoStorageNum.equals(ImportHelper.getImportBillProp(x, "number").toString()))
                .filter(x -> !StorageTypeEnum.LABEL.getOIndex().equals(x.getData().getString("storagetype")))
                .filter(x -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getData().getString("storagetype")))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(assoCacheMems)) {
            if("bcm_accountmembertree".equals(entityName)||"bcm_userdefinedmembertree".equals(entityName)){
                String datatype = data.getString("datatype");
                if("6".equals(datatype)){
                    String enumDatatype = queryDatatypeOfEnum(data);
                    if("-1".equals(enumDatatype)) {
                        result.put("msg",ImportMsgUtils.notExistEnumOfMem());
                        return result;
                    }
                    datatype = enumDatatype;
                }
                // Once any batch candidate exists, a failed type match returns the inconsistency
                // message rather than falling through to the saved members.
                ImportBillData importBillData = filterDatatypeOfCacheMem(assoCacheMems, datatype);
                if (importBillData == null) {
                    result.put("msg",ImportMsgUtils.inconsistantOfAssoMem());
                    result.put("member",null);
                    return result;
                }
                result.put("msg","");
                result.put("member",importBillData);
                return result;
            }else{
                result.put("msg","");
                result.put("member",assoCacheMems.get(0));
                return result;
            }
        }
        result.put("msg", "");
        result.put("member",null);
        return result;
    }

    /**
     * Scans the candidates in order and returns the first whose data type fits datatype. Waiting
     * rows hold the data type by name, so the name is first turned into its code.
     */
    private ImportBillData filterDatatypeOfCacheMem(List<ImportBillData> assoCacheMems,String datatype) {
        for(ImportBillData assoCacheMem : assoCacheMems){
            String assoMemDt = assoCacheMem.getData().getString("datatype");
            assoMemDt = setCodeValueReverse(assoMemDt);
            // An unrecognized data type name stops the scan and returns null for the whole list,
            // even if later candidates would fit.
            if("-1".equals(assoMemDt)){
                return null;
            }
            // An enum type resolves through the enum item named by enumitem.name. If no item
            // matches, the code stays 6 and must then equal datatype exactly.
            if("6".equals(assoMemDt)){
                String enumName = assoCacheMem.getData().getString("enumitem.name");
                Map<Object, DynamicObject> enumDts = queryAllEnumOfDim();
                Optional<DynamicObject> enumitem = enumDts.values().stream()
                        .filter(y -> enumName.equals(y.getString("name")))
                        .findFirst();
                if(enumitem.isPresent()){
                    assoMemDt = enumitem.get().getString("datatype");
                }
            }

            // Codes 0 and 1 are compatible with each other, so for example a datatype of 1 accepts
            // a candidate of 0.
            if(("0".equals(datatype) || "1".equals(datatype)) && ("0".equals(assoMemDt) || "1".equals(assoMemDt))){
                return assoCacheMem;
            }
            if(datatype.equals(assoMemDt)){
                return assoCacheMem;
            }
        }
        return null;
    }

    /**
     * Maps a DataTypeEnum name to its index code, or to -1 when no constant has that name.
     */
    private String setCodeValueReverse(String assoMemDt) {
        for (DataTypeEnum value : DataTypeEnum.values()) {
            if(value.getName().equals(assoMemDt)){
                return value.getOIndex();
            }
        }
        return "-1";
    }

    /**
     * As in the cached variant, "0" and "1" are treated as compatible and any other type must
     * match exactly.
     */
    private DynamicObject filterDatatypeOfMem(List<DynamicObject> assoMems,String datatype) {
        for(DynamicObject assoMem : assoMems){
            // Saved members already hold the data type code, so no name conversion is needed here.
            // A null code matches nothing.
            String assoMemDt = assoMem.getString("datatype");
            if("6".equals(assoMemDt)){
                String enumName = assoMem.getString("enumitem.name");
                Map<Object, DynamicObject> enumDts = queryAllEnumOfDim();
                Optional<DynamicObject> enumitem = enumDts.values().stream()
                        .filter(y -> enumName.equals(y.getString("name")))
                        .findFirst();
                if(enumitem.isPresent()){
                    assoMemDt = enumitem.get().getString("datatype");
                }
            }

            if(("0".equals(datatype) || "1".equals(datatype)) && ("0".equals(assoMemDt) || "1".equals(assoMemDt))){
                return assoMem;
            }
            if(assoMemDt != null && assoMemDt.equals(datatype)){
                return assoMem;
            }
        }
        return null;
    }

    /**
     * Reads enumitem.name from the row, so enumitem must be a JSON object. Returns the data type
     * of the first enum item with that name, or -1 when none matches or the dimension has no enum
     * items.
     */
    private String queryDatatypeOfEnum(JSONObject data) {
        String enumName = ((JSONObject) data.get("enumitem")).getString("name");
        Map<Object, DynamicObject> datatypeDys = queryAllEnumOfDim();
        if(datatypeDys.size()>0){
            Optional<DynamicObject> enumitem = datatypeDys.values().stream()
                    .filter(x -> enumName.equals(x.getString("name")))
                    .findFirst();
            return enumitem.map(x -> x.getString("datatype")).orElse("-1");
        }
        return "-1";
    }

    /**
     * Resolves the import model and dimension from their numbers in the import context, then loads
     * their enum items (name and data type only) through the cached loader. This runs again for
     * each enum-typed candidate.
     */
    private Map<Object, DynamicObject> queryAllEnumOfDim() {
        String dimNum = ImportContextHolder.getImportContext().getImportDimension().getString("number");
        String modelNum = ImportContextHolder.getImportContext().getImportModel().getString("number");
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);

        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", dimensionId);
        Map<Object, DynamicObject> datatypeDys = BusinessDataServiceHelper.loadFromCache("bcm_enumitem","name, datatype",qf.toArray());
        return datatypeDys;
    }
}
