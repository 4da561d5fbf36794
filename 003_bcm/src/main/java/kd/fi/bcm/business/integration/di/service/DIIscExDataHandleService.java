/*
 * Specializes DIDataHandleService for extension-model integration schemes by overriding two steps.
 * getMappingDim sorts the scheme's dimension mappings into source and target dimension sets. Fixed
 * target values that are not model dimensions go into the inherited extendMembers collection
 * instead. getCopyTableDdl then turns those sets, plus the extension fields named in
 * extendMembers, into the compare-table DDL. For extension columns to appear, getMappingDim must
 * run first on the same instance.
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

public class   DIIscExDataHandleService extends DIDataHandleService {

    @Override
    protected Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        QFilter schemeQf = new QFilter("scheme", "=", id);
        // Only rows with mappedtype "5" or "2" are loaded. The loop then acts only on the
        // TARGET_DEFAULT and SIMPLE codes and ignores anything else.
        QFilter typeQf = new QFilter("mappedtype", "in", new String[] { "5", "2" });
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap",
                "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension",
                new QFilter[] { schemeQf, typeQf }, "mappedtype asc");

        Set<String> srcDim = new HashSet<>(16);
        Set<String> targetDim = new HashSet<>(16);
        // 判断target中的是扩展成员还是普通成员
        // false 扩展成员，true 普通成员
        Map<String, String> dimNumMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        for (DynamicObject obj : load) {
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(obj.getString("mappedtype"))) {
                String target = obj.getString("number");
                /**
                 * 添加维度检索，判断是固定值是普通成员还是扩展模型
                 */
                if (dimNumMap.containsValue(target)) {
                    targetDim.add(target);
                } else {
                    // extendMembers is shared instance state that getCopyTableDdl reads later to
                    // pick extension columns.
                    extendMembers.add(target);
                }
            } else if (DimMappTypeEnum.SIMPLE.getCode().equals(obj.getString("mappedtype"))) {
                fillDimMap(obj.getString("number"), srcDim, targetDim);
            }
        }
        return Pair.onePair(srcDim, targetDim);
    }

    @Override
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType,
                                                   String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        StringBuilder sbCompare = new StringBuilder();
        appendCreate(sbCompare, tableName);

        // Column suffixes keep the roles apart: a source dimension "entity" becomes fentity_s, a
        // target becomes fentity_t, and an extension field becomes f<number>_sum.
        buildSql(sbCompare, "fidnew", "bigint");

        // source维度成员
        for (String srcDim : mappingDim.p1) {
            buildSql(sbCompare, new StringBuilder().append("f").append(srcDim).append("_s").toString(), "varchar(100)");
        }

        // target维度成员
        for (String targetDim : mappingDim.p2) {
            buildSql(sbCompare, new StringBuilder().append("f").append(targetDim).append("_t").toString(),
                    "varchar(100)");
        }

        // 自定义维度成员
        DIExtendDim4SchemeService service = new DIExtendDim4SchemeService(scheme);
        Map<String, Tuple<String, String, Long>> fieldNumber2Name_DT_ID = service.getFieldNumber2Name_DT_ID();
        for (Map.Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
            String fileId = entry.getKey();
            // Extension fields not chosen as fixed targets in getMappingDim are left out of the
            // compare table.
            if (!extendMembers.contains(fileId)) {
                continue;
            }
            String dataType = (String) ((Tuple) entry.getValue()).p2;
            if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                buildSql(sbCompare, new StringBuilder().append("f").append(fileId).append("_sum").toString(),
                        "varchar(100)");
                continue;
            }
            if ((dataType.equals(DataTypeEnum.CURRENCY.getOIndex()))
                    || (dataType.equals(DataTypeEnum.UNCURRENCY.getOIndex()))
                    || (dataType.equals(DataTypeEnum.PROPORTION.getOIndex()))
                    || (dataType.equals(DataTypeEnum.DEFAULT.getOIndex()))) {
                // Numeric fields here are decimal(38,20), wider than the decimal(23,10) columns of
                // the extension table.
                buildSql(sbCompare, new StringBuilder().append("f").append(fileId).append("_sum").toString(),
                        "decimal(38,20)");
                continue;
            }
            if (dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                buildSql(sbCompare, new StringBuilder().append("f").append(fileId).append("_sum").toString(),
                        "datetime");
            }
        }

        buildSql(sbCompare, "ftraceid", "bigint");
        buildSql(sbCompare, "fexecuteid", "bigint");
        buildSql(sbCompare, "fimpid", this.impTablePkType);
        buildSql(sbCompare, "fmsg", "nvarchar(2000)");
        buildSql(sbCompare, "fmatchingstatus", "char(1)");
        buildSql(sbCompare, "folapstatus", "char(1)");

        // Overwrites the last character of the column list with the closing parenthesis.
        sbCompare.setCharAt(sbCompare.length() - 1, ')');
        sbCompare.append(";");

        // The primary key on fidnew is returned as a separate statement in the pair's second slot.
        String pkSql = buildPkSql(tableName, "fidnew");

        return Pair.onePair(sbCompare.toString(), pkSql);
    }
}
