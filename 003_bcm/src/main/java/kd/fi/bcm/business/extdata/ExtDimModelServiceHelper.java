/*
 * Seeds a consolidation model with four preset extended-dimension data models, their ordered field
 * rows and links to an internal-company dimension. createDefaultExtDimModel builds the four model
 * records through generateNewExtDimModelDynaObj, saves them, and maps each saved number to its
 * generated id. That map then feeds the field rows built from the static tables and the dimension
 * rows. In each static table the key is a field number and the pair's p1 and p2 become isnecessary
 * and uniquecheck. The steps must run in this order, because field and dimension rows need ids
 * that exist only after the first save.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.UserUtils;

/**
 * 内部交易数据模型初始化服务类
 */
public class ExtDimModelServiceHelper {
    /**
     * The three model numbers that get an internal-company dimension row; INVEST is not listed, so
     * it gets none.
     */
    private static final List<String> DEFAULT_MODEL_NUM = Arrays.asList("INTR_SALE",
            "INTR_PURCHASE", "INTR_CONSOL");
    /**
     * A linked map keeps insertion order, and the loops turn that order into sequence 1, 2, 3, so
     * INTR_005 gets sequence 3 in the sales model.
     */
    private static final Map<String, Pair<Boolean, Boolean>> INTR_SALE = Maps.newLinkedHashMapWithExpectedSize(3);

    static {
        INTR_SALE.put("INTR_003", Pair.onePair(true, false));
        INTR_SALE.put("INTR_004", Pair.onePair(false, false));
        INTR_SALE.put("INTR_005", Pair.onePair(false, false));
    }

    /**
     * Ten purchase fields: INTR_001 is both necessary and unique-checked, INTR_002 is only
     * necessary, and the other eight are only unique-checked.
     */
    private static final Map<String, Pair<Boolean, Boolean>> INTR_PURCHASE = Maps.newLinkedHashMapWithExpectedSize(10);

    static {
        INTR_PURCHASE.put("INTR_001", Pair.onePair(true, true));
        INTR_PURCHASE.put("INTR_002", Pair.onePair(true, false));
        INTR_PURCHASE.put("INTR_011", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_015", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_016", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_017", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_018", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_019", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_020", Pair.onePair(false, true));
        INTR_PURCHASE.put("INTR_021", Pair.onePair(false, true));
    }

    /**
     * Twenty-two fields from INTR_000 to INTR_021; only INTR_001 to INTR_003 are marked necessary,
     * and none is unique-checked.
     */
    private static final Map<String, Pair<Boolean, Boolean>> INTR_CONSOL = Maps.newLinkedHashMapWithExpectedSize(22);

    static {
        INTR_CONSOL.put("INTR_000", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_001", Pair.onePair(true, false));
        INTR_CONSOL.put("INTR_002", Pair.onePair(true, false));
        INTR_CONSOL.put("INTR_003", Pair.onePair(true, false));
        INTR_CONSOL.put("INTR_004", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_005", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_006", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_007", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_008", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_009", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_010", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_011", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_012", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_013", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_014", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_015", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_016", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_017", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_018", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_019", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_020", Pair.onePair(false, false));
        INTR_CONSOL.put("INTR_021", Pair.onePair(false, false));
    }

    /**
     * Field numbers for the INVEST model, given sequence 1 to 38 in list order with both flags
     * false.
     */
    private static final List<String> numbers = Arrays.asList(
            "INV_001", "INV_002", "INV_003", "INV_004", "INV_005",
            "INV_006", "INV_007", "INV_008", "INV_009", "INV_010",
            "INV_011", "INV_012", "INV_013", "INV_014", "INV_015",
            "INV_016", "INV_017", "INV_018", "INV_019", "INV_020",
            "INV_021", "INV_022", "INV_023", "INV_024", "INV_025",
            "INV_026", "INV_027", "INV_028", "INV_029", "INV_030",
            "INV_031", "INV_032", "INV_033", "INV_034", "INV_035",
            "INV_036", "INV_037", "INV_038");

    /**
     * 创建默认的扩展维模型及其字段和维度
     */
    public static void createDefaultExtDimModel(long modelId, DynamicObject[] extDimBizGroupMem) {
        // Indexes the passed members by number so the static tables can resolve each field number
        // to its object. A later member with the same number replaces an earlier one, and a number
        // absent from the array leaves that field's extfield null. The three internal models take
        // their group from the first member, so an empty array fails below.
        Map<String, DynamicObject> extFieldMap = Maps.newHashMapWithExpectedSize(extDimBizGroupMem.length);
        for (DynamicObject obj : extDimBizGroupMem) {
            extFieldMap.put(obj.getString("number"), obj);
        }

        // 创建默认表的扩展维模型
        //内部销售数据模型
        DynamicObject extmodel1 = generateNewExtDimModelDynaObj(modelId,extDimBizGroupMem[0]);
        extmodel1.set("number", "INTR_SALE");
        // The name is a localized string resolved through its resource key when this runs.
        extmodel1.set("name", ResManager.getLocaleString("内部销售数据模型", "ExtDimModelServiceHelper_0", "fi-bcm-formplugin"));

        //内部采购数据模型
        DynamicObject extmodel2 = generateNewExtDimModelDynaObj(modelId,extDimBizGroupMem[0]);
        extmodel2.set("number", "INTR_PURCHASE");
        extmodel2.set("name", ResManager.getLocaleString("内部采购数据模型", "ExtDimModelServiceHelper_1", "fi-bcm-formplugin"));

        //内部未实现数据模型
        DynamicObject extmodel3 = generateNewExtDimModelDynaObj(modelId,extDimBizGroupMem[0]);
        extmodel3.set("number", "INTR_CONSOL");
        extmodel3.set("name", ResManager.getLocaleString("内部未实现数据模型", "ExtDimModelServiceHelper_2", "fi-bcm-formplugin"));

        //权益抵销业务数据模型
        DynamicObject extmodel4 = generateNewExtDimModelDynaObj(modelId,extDimBizGroupMem[extDimBizGroupMem.length - 1]);
        // Unlike the other three, this model takes its group from the last member of the array and
        // has isconvert set to false.
        extmodel4.set("number", "INVEST");
        extmodel4.set("isconvert", false);
        extmodel4.set("name", ResManager.getLocaleString("权益抵销业务数据模型", "ExtDimModelServiceHelper_3", "fi-bcm-formplugin"));
        // One save persists all four models, and the returned objects carry the generated ids that
        // the map below needs.
        DynamicObject[] extmodels = SaveServiceHelper.save(new DynamicObject[]{extmodel1, extmodel2, extmodel3, extmodel4});

        // Keyed by model number so each loop can fetch its parent id; for example,
        // extModelMap.get("INTR_SALE") gives the id saved for extmodel1.
        Map<String, Long> extModelMap = Maps.newHashMapWithExpectedSize(4);
        for (DynamicObject extmodel : extmodels) {
            extModelMap.put(extmodel.getString("number"), extmodel.getLong("id"));
        }

        //扩展维度（与模型明细）
        List<DynamicObject> extfieldmembers = new ArrayList<>(32);

        // 1=内部销售数据模型
        int index = 1;
        // Builds three sales rows, with sequence following the map order.
        for (Map.Entry<String, Pair<Boolean, Boolean>> entry : INTR_SALE.entrySet()) {
            DynamicObject field = generateNewExtModelFieldDynaObj(extModelMap.get("INTR_SALE"));
            field.set("extfield", extFieldMap.get(entry.getKey()));
            field.set("sequence", index);
            field.set("isnecessary", entry.getValue().p1);
            field.set("uniquecheck", entry.getValue().p2);
            index++;
            extfieldmembers.add(field);
        }

        // 2=内部采购数据模型
        index = 1;
        // The index is reset before each loop, so every model's sequence starts again at 1.
        for (Map.Entry<String, Pair<Boolean, Boolean>> entry : INTR_PURCHASE.entrySet()) {
            DynamicObject field = generateNewExtModelFieldDynaObj(extModelMap.get("INTR_PURCHASE"));
            field.set("extfield", extFieldMap.get(entry.getKey()));
            field.set("sequence", index);
            field.set("isnecessary", entry.getValue().p1);
            field.set("uniquecheck", entry.getValue().p2);
            index++;
            extfieldmembers.add(field);
        }

        // 3=内部未实现数据模型
        index = 1;
        // Builds twenty-two rows for the unrealized model, all flags taken from the table.
        for (Map.Entry<String, Pair<Boolean, Boolean>> entry : INTR_CONSOL.entrySet()) {
            DynamicObject field = generateNewExtModelFieldDynaObj(extModelMap.get("INTR_CONSOL"));
            field.set("extfield", extFieldMap.get(entry.getKey()));
            field.set("sequence", index);
            field.set("isnecessary", entry.getValue().p1);
            field.set("uniquecheck", entry.getValue().p2);
            index++;
            extfieldmembers.add(field);
        }

        // 4=权益抵销业务数据模型
        index = 1;
        // Builds thirty-eight rows, bringing the batch to 3 + 10 + 22 + 38 = 73 field rows.
        for (String num : numbers) {
            DynamicObject field = generateNewExtModelFieldDynaObj(extModelMap.get("INVEST"));
            field.set("extfield", extFieldMap.get(num));
            field.set("sequence", index);
            field.set("isnecessary", false);
            field.set("uniquecheck", false);
            index++;
            extfieldmembers.add(field);
        }
        // The entity type comes from the first row; every row is a bcm_extmodelfield, so one batch
        // save covers all 73.
        SaveServiceHelper.save(extfieldmembers.get(0).getDynamicObjectType(), extfieldmembers.toArray());

        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "=", "InternalCompany");
        // Finds this model's InternalCompany dimension by number, loading only the id that the
        // rows below need.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id", new QFilter[]{qf1, qf2});

        List<DynamicObject> dimfieldmembers = Lists.newArrayListWithExpectedSize(3);
        for (String model : DEFAULT_MODEL_NUM) {
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
            dim.set("extmodelid", extModelMap.get(model));
            dim.set("dimension", dimension.getLong("id"));
            // The sales and purchase models require and unique-check the internal company, while
            // INTR_CONSOL requires it without a unique check.
            if (!model.equalsIgnoreCase("INTR_CONSOL")) {
                dim.set("isnecessary", true);
                dim.set("uniquecheck", true);
            } else {
                dim.set("isnecessary", true);
                dim.set("uniquecheck", false);
            }
            dimfieldmembers.add(dim);
        }
        // Saves the three dimension rows in one batch, typed from the first row.
        SaveServiceHelper.save(dimfieldmembers.get(0).getDynamicObjectType(), dimfieldmembers.toArray());
    }

    /**
     * 构建扩展表字段对象
     */
    private static DynamicObject generateNewExtModelFieldDynaObj(Long extModelId) {
        // Only the parent model id is set here; the caller fills extfield, sequence and both
        // flags.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
        object.set("extmodelid", extModelId);
        return object;
    }

    /**
     * Shared defaults for each preset model: the group is the given member's parent, status is
     * "C", enable is "1", and the current user and current time fill creator, modifier, createtime
     * and modifytime.
     */
    private static DynamicObject generateNewExtDimModelDynaObj(long modelId, DynamicObject obj) {
        DynamicObject extmodel = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
        extmodel.set("model", modelId);
        extmodel.set("extendsgroup", obj.getLong("parent"));
        extmodel.set("description", ResManager.loadKDString("系统预置", "ExtDimModelServiceHelper_3", "fi-bcm-business"));
        extmodel.set("status", "C");
        extmodel.set("enable", "1");
        extmodel.set("creator", UserUtils.getUserId());
        extmodel.set("modifier", UserUtils.getUserId());
        extmodel.set("createtime", new Date());
        extmodel.set("modifytime", new Date());
        return extmodel;
    }
}
