/*
 * Changes how the compare table is built for schemes whose temporary tables extend a shared target
 * application. getMappingDim sorts the scheme's dimension mappings into source and target
 * dimension sets. It also records, in the inherited extendMembers field, every default-target
 * number that is not a model dimension. getCopyTableDdl then adds a typed _sum column for each
 * such extended field, so the parent's createTable must call the two in that order.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * 创建、维护临时表场景，针对 【临时表扩展】共享目标应用场景
 *
 */
public class DIMidExDataHandleService extends DIMidDataHandleService {


    @Override
    protected Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        final QFilter schemeQf = new QFilter("scheme", "=", id);
        final QFilter typeQf = new QFilter("mappedtype", "in", new String[]{"5", "2"});
        final DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{schemeQf, typeQf}, "mappedtype asc");
        Set<String> srcDim = new HashSet<>(16);
        Set<String> targetDim = new HashSet<>(16);
        // Dimension membership is tested against the values of the model's short-number map,
        // looked up by the inherited modelNum rather than the modelId argument.
        final Map<String, String> dimNumMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        for (final DynamicObject obj : load) {
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(obj.getString("mappedtype"))) {
                final String target = obj.getString("number");
                // A default-target number that is a model dimension becomes a _t column; any other
                // number is kept in extendMembers as an extended field.
                if (dimNumMap.containsValue(target)) {
                    targetDim.add(target);
                } else {
                    extendMembers.add(target);
                }
            } else if (DimMappTypeEnum.SIMPLE.getCode().equals(obj.getString("mappedtype"))) {
                fillDimMap(obj.getString("number"), srcDim, targetDim);
            }
        }
        return Pair.onePair(srcDim, targetDim);
    }

    @Override
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType, String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        StringBuilder sbCompare = new StringBuilder();
        appendCreate(sbCompare, tableName);
        buildSql(sbCompare, "fidnew", "bigint");
        // Dimension columns come from the mapping sets, e.g. source dimension entity gives
        // fentity_s and target entity gives fentity_t, all varchar(100); set iteration decides
        // column order.
        for (String srcDim : mappingDim.p1) {
            buildSql(sbCompare, "f" + srcDim + "_s", "varchar(100)");
        }
        for (String targetDim : mappingDim.p2) {
            buildSql(sbCompare, "f" + targetDim + "_t", "varchar(100)");
        }

        DIExtendDim4SchemeService service = new DIExtendDim4SchemeService(scheme);
        Map<String, Tuple<String, String, Long>> fieldNumber2Name_DT_ID = service.getFieldNumber2Name_DT_ID();
        for (Map.Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
            String fileId = entry.getKey();
            // Only extended fields collected by getMappingDim get a _sum column, typed by data
            // type: text as varchar(100); currency, non-currency, proportion and default as
            // decimal(38,20); date as datetime. Any other type adds no column.
            if (!extendMembers.contains(fileId)) {
                continue;
            }
            String dataType = entry.getValue().p2;

            if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                buildSql(sbCompare, "f" + fileId + "_sum", "varchar(100)");
                continue;
            }
            if (dataType.equals(DataTypeEnum.CURRENCY.getOIndex())
                    || dataType.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                    || dataType.equals(DataTypeEnum.PROPORTION.getOIndex())
                    || dataType.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                buildSql(sbCompare, "f" + fileId + "_sum", "decimal(38,20)");
                continue;
            }
            if (dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                buildSql(sbCompare, "f" + fileId + "_sum", "datetime");
            }
        }
        buildSql(sbCompare, "ftraceid", "bigint");
        buildSql(sbCompare, "fexecuteid", "bigint");
        // fimpid takes the import table's key column type recorded while the import DDL was built,
        // so that DDL must already have been generated.
        buildSql(sbCompare, "fimpid", impTablePkType);
        buildSql(sbCompare, "fmsg", "nvarchar(2000)");
        buildSql(sbCompare, "fmatchingstatus", "char(1)");
        buildSql(sbCompare, "folapstatus", "char(1)");
        sbCompare.setCharAt(sbCompare.length() - 1, ')');
        sbCompare.append(";");

        // 拼接主键
        String pkSql = buildPkSql(tableName, "fidnew");
        // The compare table is keyed on fidnew alone.
        return Pair.onePair(sbCompare.toString(), pkSql);
    }

}
