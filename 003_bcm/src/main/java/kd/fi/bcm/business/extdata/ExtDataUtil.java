/*
 * Shared constants and per-model lookups for extended analysis. The class holds the fixed
 * dimension list and two queries keyed by model id: one returns disabled extended models and the
 * other returns the extend-structure numbers that take part in merge.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 用途：常量属性字段列表
 *
 */


public class ExtDataUtil {
    /**
     * Filled once at class load with seven dimension numbers: entity, scenario, year, period,
     * currency, process and audit trail. The capacity of 5 is only an initial size, and the list
     * grows.
     */
    public static final List<String> fixDims = new ArrayList<String>(5);

    static
    {
        fixDims.add(DimTypesEnum.ENTITY.getNumber());
        fixDims.add(DimTypesEnum.SCENARIO.getNumber());
        fixDims.add(DimTypesEnum.YEAR.getNumber());
        fixDims.add(DimTypesEnum.PERIOD.getNumber());
        fixDims.add(DimTypesEnum.CURRENCY.getNumber());
        fixDims.add(DimTypesEnum.PROCESS.getNumber());
        fixDims.add(DimTypesEnum.AUDITTRIAL.getNumber());
    }

    /**
     * 用途：根据模型id 获取所有禁用的拓展分析模型
     *
     * @param modelid
     * @return
     */
    public static  Map<String,String> getAllDisableEXTModel(long modelid) {
        // Maps number to name for this model's extended models whose enable flag is false; the map
        // is empty when all are enabled.
        Map<String,String> num2Names = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model","=", modelid);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_extendsmodel", "number,name,enable", qfBuilder.toArray());
        for (DynamicObject extModel : doc) {
            if(!extModel.getBoolean("enable")){
                num2Names.put(extModel.getString("number"),extModel.getString("name"));
            }
        }
        return num2Names;
    }

    /**
     * 用途：根据模型id获取所有合并模式的拓展分析组编码
     * @param modelid
     * @return
     */
    public static List<String> getExtInMergeGroups(long modelid){
        List<String> extInMergeGroups = new ArrayList<>(16);
        // The filter is on model.id, and only rows with isparticipmerge set contribute their
        // number.
        QFilter modelQF = new QFilter("model.id","=",modelid);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend", "number,isparticipmerge", new QFilter[]{modelQF});
        for (DynamicObject extModel : doc) {
            if(extModel.getBoolean("isparticipmerge")){
                extInMergeGroups.add(extModel.getString("number"));
            }
        }
        return extInMergeGroups;
    }
}
