/*
 * Helpers for the integration-tracking query services: they turn a stored column name into its
 * display label, find the scheme behind an execution record, and pick the source and target fields
 * that the scheme's dimension mappings name. getColumnNames supplies a lowercase column list, and
 * getFieldListByDimMapping matches lowercase candidate names such as "facct" or "facct_t" against
 * it, so the two are meant to be used together.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 数据集成-集成跟踪-数据查询服务抽象类
 *
 */
public abstract class AbstractDIDataQueryService implements IDIDataQueryService {

    /**
     * The label comes from the map, falling back to the raw column name. For step3 the part after
     * the last underscore is replaced by the localized "入库" text, e.g. "Account_Target" becomes
     * "Account_入库". Names without an underscore are returned unchanged.
     */
    protected String getOlapColumnName(Map<String, String> lableMap, String curStep, String columnName) {
        // 获取字段名称的多语言翻译
        String columnRealName = lableMap.get(columnName);
        if (columnRealName == null) {
            columnRealName = columnName;
        }

        // 当前步骤为step3且字段名称含“_”时，将最后一段替换为“入库”
        if ("step3".equals(curStep)) {

            // The builder is filled even when there is no underscore, but its result is used only
            // when the split gave more than one part.
            String[] split = columnRealName.split("_");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < split.length - 1; i++) {
                sb.append(split[i]).append("_");
            }
            sb.append(ResManager.loadKDString("入库", "IDIDataQueryService_1", "fi-bcm-formplugin"));
            if (split.length > 1) {
                columnRealName = sb.toString();
            }
        }
        return columnRealName;
    }

    /**
     * Reads the scheme id from the execution record, then loads the full scheme object; throws
     * KDBizException when no record matches executeId.
     */
    protected DynamicObject getScheme(Long executeId) {
        QFilter qf = new QFilter("id", "=", executeId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isschemeexecuterec", "scheme.id",
                new QFilter[]{qf});
        Long schemeId;
        if (query.size() > 0) {
            schemeId = query.get(0).getLong("scheme.id");
        } else {
            throw new KDBizException(ResManager.loadKDString("未查询到数据。", "IDIDataQueryService_0", "fi-bcm-formplugin"));
        }

        return BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
    }

    /**
     * 根据维度映射关系，获取需要查询的字段
     *
     * @param columnNames
     * @param schemeId
     * @return
     */
    protected Pair<List<String>, List<String>> getFieldListByDimMapping(List<String> columnNames, long schemeId) {
        // Each mapping number has the form "targets-sources" with comma-separated dimension
        // numbers. For "ACCT-SUBJ", "facct" is taken if the table has it, else "facct_t"; the
        // source "subj" becomes "fsubj" or "fsubj_s". The plain column wins over the suffixed one,
        // duplicates are skipped, and a number without '-' adds only targets.
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap",
                "id, number", new QFilter[]{schemeQf}, "sequence");

        List<String> srcFieldList = new ArrayList<>(16);
        List<String> tarFieldList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dimMapping) {
            String number = dynamicObject.getString("number");
            if (StringUtil.isEmptyString(number)) {
                continue;
            }
            String[] split = number.split("-");
            String[] split0 = split[0].split(",");
            for (String str : split0) {
                str = str.toLowerCase();
                if (columnNames.contains("f" + str) && !tarFieldList.contains("f" + str)) {
                    tarFieldList.add("f" + str);
                } else if (columnNames.contains("f" + str + "_t") && !tarFieldList.contains("f" + str + "_t")) {
                    tarFieldList.add("f" + str + "_t");
                }
            }

            if (split.length > 1) {
                String[] split1 = split[1].split(",");
                for (String str : split1) {
                    str = str.toLowerCase();
                    if (columnNames.contains("f" + str) && !srcFieldList.contains("f" + str)) {
                        srcFieldList.add("f" + str);
                    } else if (columnNames.contains("f" + str + "_s") && !srcFieldList.contains("f" + str + "_s")) {
                        srcFieldList.add("f" + str + "_s");
                    }
                }
            }
        }
        // p1 holds the source fields and p2 the target fields, each in mapping sequence order.
        return Pair.onePair(srcFieldList, tarFieldList);
    }

    protected List<String> getColumnNames(String tableName) {
        // Lowercasing lets the contains checks, which build lowercase names, match whatever case
        // the database reports.
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, tableName);
        return columnNames.stream().map(String::toLowerCase).collect(Collectors.toList());
    }
}
