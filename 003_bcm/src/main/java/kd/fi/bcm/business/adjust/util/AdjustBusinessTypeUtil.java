/*
 * Maps adjustment process codes to business type names, and builds maps from business type name to
 * display text for a model. The process map is built once when the class loads, and later lookups
 * only read it. Both getBizType variants load the model's CM005 adjustment business type
 * configuration from cache. Configured show names are then laid over, or used instead of, the
 * texts of the BusinessTypeEnum constants.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustBusinessTypeUtil {
    /**
     * Built once in the static initializer; when a key is put more than once, the last value is
     * kept.
     */
    private static Map<String, String> businessTypeMap = buildBusinessTypeMap();

    /**
     * Returns null for any process code that was not put into the map.
     */
    public static String getBusinessTypeByProcess(String process) {
        return businessTypeMap.get(process);

    }

    private static Map<String, String> buildBusinessTypeMap() {
        Map<String, String> businessTypeMap = new HashMap<>(16);
        businessTypeMap.put("IRpt", BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        businessTypeMap.put("CS", BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        businessTypeMap.put("DADJ", BusinessTypeEnum.ADJUSTSELFLEVEL.getName());
        businessTypeMap.put("DEJE", BusinessTypeEnum.OFFSETSELFLEVEL.getName());
        businessTypeMap.put("ADJ", BusinessTypeEnum.ADJUSTSUBLEVEL.getName());
        businessTypeMap.put("EJE", BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        businessTypeMap.put("EICA", BusinessTypeEnum.OFFSETEICA.getName());
        businessTypeMap.put("EIT", BusinessTypeEnum.OFFSETEIT.getName());
        businessTypeMap.put("EOE", BusinessTypeEnum.OFFSETEOE.getName());
        businessTypeMap.put("ECF", BusinessTypeEnum.OFFSETECF.getName());
        businessTypeMap.put("EOther", BusinessTypeEnum.OFFSETEOther.getName());
        businessTypeMap.put("CCADJ", BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName());
        businessTypeMap.put("CADJ", BusinessTypeEnum.ADJUSTLAYERLEVEL.getName());
        businessTypeMap.put("CCADJ", BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName());
        businessTypeMap.put("EJE", BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        businessTypeMap.put("CADJ", BusinessTypeEnum.ADJUSTLAYERLEVEL.getName());
        businessTypeMap.put("ADJ", BusinessTypeEnum.ADJUSTSUBLEVEL.getName());
        businessTypeMap.put("RAdj", BusinessTypeEnum.RADJ.getName());
        businessTypeMap.put("ERAdj", BusinessTypeEnum.EADJ.getName());
        businessTypeMap.put("DADJ", BusinessTypeEnum.ADJUSTSELFLEVEL.getName());
        businessTypeMap.put("DEJE", BusinessTypeEnum.OFFSETSELFLEVEL.getName());
        return businessTypeMap;
    }

    /**
     * 查询所有业务类型
     * @param modelId 模型
     */
    public static Map<String, String> getBizType(long modelId) {
        Map<String, String> bizType = new HashMap<>(16);
        // Loads the single configuration record numbered CM005 for this model from cache; it is
        // null when the model has none.
        DynamicObject bizTypeConfig = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustbiztypeconfig", new QFBuilder("model", "=", modelId)
                .and("number", "=", "CM005").toArray());

        // Put explicitly because the loop below starts at index 1 and so never adds values[0].
        bizType.put(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName(), BusinessTypeEnum.RPTADJUSTSELFLEVEL.getText());
        BusinessTypeEnum[] values = BusinessTypeEnum.values();
        // Every enum constant except the first gets an entry from its name to its text.
        for (int i = 1; i < values.length; i++) {
            bizType.put(values[i].getName(), values[i].getText());
        }
        if (bizTypeConfig != null) {
            // Configured entries overwrite the enum text for the same business type value, and
            // they can add values the enum does not define.
            bizTypeConfig.getDynamicObjectCollection("entryentity").forEach(e -> {
                bizType.put(e.getString("businesstypevalue"), e.getString("showname"));
            });

        }
        return bizType;
    }

    /**
     * 只查询前端需要的业务类型
     */

    public static Map<String, String> getBizType(long modelId, boolean isShow) {
        // Unlike the other variant, a configuration, when present, replaces the enum texts
        // entirely instead of overlaying them.
        Map<String, String> bizType = new HashMap<>();
        DynamicObject bizTypeConfig = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustbiztypeconfig", new QFBuilder("model", "=", modelId)
                .and("number", "=", "CM005").toArray());

        bizType.put(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName(), BusinessTypeEnum.RPTADJUSTSELFLEVEL.getText());
        if (bizTypeConfig != null) {
            bizTypeConfig.getDynamicObjectCollection("entryentity").forEach(e -> {
                // With isShow false nothing is added from the configuration, so the result holds
                // only the reporting-adjustment entry; with isShow true only entries flagged
                // isshow are added.
                if (isShow && e.getBoolean("isshow")) {
                    bizType.put(e.getString("businesstypevalue"), e.getString("showname"));
                }

            });

        } else {
            // Without a configuration, isShow is ignored and all enum constants from index 1 are
            // listed.
            BusinessTypeEnum[] values = BusinessTypeEnum.values();
            for (int i = 1; i < values.length; i++) {
                bizType.put(values[i].getName(), values[i].getText());
            }

        }
        return bizType;
    }

}
