/*
 * Base for scheme-execution data handling that builds per-scheme, per-period tables. createPlan
 * loads the scheme and model, resolves the year and period numbers, and takes a distributed lock
 * on the scheme id. It then asks DIIntegrationUtil about the level tables and calls the subclass
 * doCreate only when p1 is false. The remaining helpers assemble DDL pieces such as create-table
 * fragments, type mapping, primary keys, indexes and the comparison table, whose columns come from
 * getMappingDim. scheme and modelNum are set by createPlan and read later, e.g. by the
 * three-argument fillDimMap, so createPlan must run first.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 数据集成-方案执行-数据处理-抽象类
 *
 */
public abstract class DIAbstractDataHandleService implements IDIDataHandleService {
    protected static final Log log = LogFactory.getLog(DIAbstractDataHandleService.class);
    /**
     * Suffixes appended to field names: _s for source columns, _t for target columns and _sum for
     * aggregated metric columns.
     */
    protected static final String FILED_SOURCE = "_s";
    protected static final String FILED_TARGET = "_t";
    protected static final String FILED_SUM = "_sum";
    protected static final String VARCHAR_100 = "varchar(100)";
    protected static final String VARCHAR_200 = "varchar(200)";
    protected static final String BIGINT = "bigint";
    protected static final String DATETIME = "datetime";
    protected static final String DECIMAL = "decimal(38,20)";
    protected static final String INT = "int8";
    protected DynamicObject scheme;
    protected String modelNum;
    /**
     * Mapping targets that are not dimensions of the model, collected by the three-argument
     * fillDimMap.
     */
    protected Set<String> extendMembers = new HashSet<>(16);
    /**
     * Column type used for fimpid in the comparison table; subclasses are expected to set it
     * before getCopyTableDdl runs.
     */
    protected String impTablePkType;

    @Override
    public void createPlan(long schemeId, long yearId, long periodId) {
        scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        long modelId = scheme.getLong("model.id");
        modelNum = MemberReader.findModelNumberById(modelId);

        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // The lock is keyed per scheme, so concurrent calls for the same scheme cannot both see
        // the tables as missing and both create them.
        try (DLock lock = DLock.create("createPlan." + schemeId)) {
            try {
                lock.lock();
                Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
                // A true p1 skips creation; p2 carries the two table names handed to doCreate.
                if (!levelTable.p1) {
                    doCreate(levelTable.p2, scheme, yearNum, periodNum);
                }
                lock.unlock();
            } catch (Exception ex) {
                // Any failure is logged against the model with scheme number, year+period and
                // message, then rethrown as KDBizException.
                ErrorLogServiceHelper.saveErrorLog(modelId, "createPlan", scheme.getString("number") + "|" + yearNum + periodNum + ex.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("创建表失败：%s", "DIDataHandleService_0", "fi-bcm-business", new Object[0]), ex.getMessage()));
            } finally {
                lock.unlock();
            }
        }
    }

    protected abstract void doCreate(Pair<String, String> tableNames, final DynamicObject scheme, String yearNum, String periodNum);

    /**
     * Idempotent because of the ksql_indexes check, e.g. table "t1" and pk "fidnew" add constraint
     * pk_t1 primary key(fidnew) only if pk_t1 is absent.
     */
    protected String buildPkSql(String table, String pk) {
        return "if not exists (select 1 from ksql_indexes where ksql_indname = 'pk_" + table + "') alter  table "
                + table + " add constraint pk_" + table + " primary key(" + pk + ");";
    }

    /**
     * Opens the column list; each buildSql call appends a column ending in ',', and the caller
     * replaces the last comma with ')'.
     */
    protected void appendCreate(StringBuilder sb, String tableName) {
        sb.append(" create table ").append(tableName).append(" (");
    }

    protected void buildSql(StringBuilder sb, String filed, String filedType) {
        // "f_s" and "f_sum_s" are what getCopyTableDdl produces when the metric name is empty ("f"
        // + "" + "_s"), so such columns are dropped rather than emitted.
        if (StringUtils.isEmpty(filed) || "f_s".equals(filed) || "f_sum_s".equals(filed)) {
            return;
        }
        sb.append(" ").append(filed).append(" ").append(filedType).append(",");
    }

    protected void dropTable(String tableName) {
        DIIntegrationUtil.dropTable(tableName);
    }

    /**
     * 创建索引
     *
     * @param importTable
     * @param compareTable
     */
    protected void createIndex(String importTable, String compareTable) {
        // Creates three indexes, each only if its name is absent: fexecuteid on the import table,
        // and fexecuteid and ftraceid (idx_<table>traceid) on the compare table.
        String importIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_" + importTable
                + "') create index idx_" + importTable + " on " + importTable + " (fexecuteid)";
        // 创建比较表索引
        String compareIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_" + compareTable
                + "') create index idx_" + compareTable + " on " + compareTable + " (fexecuteid)";
        String compareIndexDdl2 = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_" + compareTable
                + "traceid') create index idx_" + compareTable + "traceid on " + compareTable + " (ftraceid)";
        DB.execute(BCMConstant.DBROUTE, importIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl2);
    }

    /**
     * Maps source column types to DDL types: decimal(19,0) and decimal(10,0) become bigint,
     * anything containing varchar and "character varying" become varchar(200), and date becomes
     * datetime. Bare decimal and numeric become decimal(38,20), and names starting with "int"
     * become bigint. The decimal(19,0) test precedes the exact "decimal" test, and unmatched types
     * pass through unchanged.
     */
    protected String transformFileType(String dataType) {
        if (StringUtils.containsIgnoreCase(dataType, "decimal(19,0)")) {
            dataType = "bigint";
        } else if (StringUtils.containsIgnoreCase(dataType, "decimal(10,0)")) {
            dataType = "bigint";
        } else if (StringUtils.containsIgnoreCase(dataType, "varchar")) {
            dataType = VARCHAR_200;
        } else if (StringUtils.equalsIgnoreCase(dataType, "date")) {
            dataType = DATETIME;
        } else if (StringUtils.equalsIgnoreCase(dataType, "decimal")) {
            dataType = DECIMAL;
        } else if (StringUtils.equalsIgnoreCase(dataType, "numeric")) {
            dataType = DECIMAL;
        } else if (StringUtils.equalsIgnoreCase(dataType, "character varying")) {
            dataType = VARCHAR_200;
        } else if (StringUtils.equalsIgnoreCase(dataType, "timestamp without time zone")) {
            dataType = "timestamp";
        } else if (StringUtils.startsWithIgnoreCase(dataType, "int")) {
            // int、int4、int2、int8都是bigint
            dataType = BIGINT;
        }
        return dataType;
    }

    /**
     * Builds a di_tablelabel entry giving one column's display label, falling back to the column
     * name, and adds it to the caller's list without saving it.
     */
    protected void addTableLabelObj(List<DynamicObject> objectList, Long schemeId,
                                    String tableName, String propName, String propLabel) {
        DynamicObject dc = BusinessDataServiceHelper
                .newDynamicObject("di_tablelabel");
        dc.set("id", GlobalIdUtil.genGlobalLongId());
        dc.set("tablename", tableName);
        dc.set("attrname", propName);
        dc.set("attrlabel", (propLabel == null ? propName : propLabel));
        dc.set("scheme", schemeId);
        dc.set("creator", RequestContext.get().getCurrUserId());
        dc.set("createtime", new Date());
        dc.set("modifier", RequestContext.get().getCurrUserId());
        dc.set("modifytime", new Date());
        objectList.add(dc);
    }

    /**
     * Column order: fidnew, one _s column per source dimension and one _t column per model
     * dimension. Then come the metric and optional text _s columns and their _sum_s twins,
     * followed by trace, execution and import ids, message and two one-character status flags.
     * Returns the create statement and a primary-key statement on fidnew.
     */
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType, String textfield, String textType,
                                                   Pair<Set<String>, Collection<String>> mappingDim) {
        StringBuilder sbCompare = new StringBuilder();
        appendCreate(sbCompare, tableName);
        buildSql(sbCompare, "fidnew", BIGINT);
        for (String srcDim : mappingDim.p1) {
            buildSql(sbCompare, "f" + srcDim + DIAbstractDataHandleService.FILED_SOURCE, VARCHAR_100);
        }
        for (String targetDim : mappingDim.p2) {
            buildSql(sbCompare, "f" + targetDim + DIAbstractDataHandleService.FILED_TARGET, VARCHAR_100);
        }

        buildSql(sbCompare, "f" + singlemetric + DIAbstractDataHandleService.FILED_SOURCE, metricType);
        if (StringUtils.isNotEmpty(textfield)) {
            buildSql(sbCompare, "f" + textfield + DIAbstractDataHandleService.FILED_SOURCE, textType);
        }

        buildSql(sbCompare, "f" + singlemetric + DIAbstractDataHandleService.FILED_SUM + DIAbstractDataHandleService.FILED_SOURCE, metricType);
        if (StringUtils.isNotEmpty(textfield)) {
            buildSql(sbCompare, "f" + textfield + DIAbstractDataHandleService.FILED_SUM + DIAbstractDataHandleService.FILED_SOURCE, textType);
        }


        buildSql(sbCompare, "ftraceid", BIGINT);
        buildSql(sbCompare, "fexecuteid", BIGINT);
        buildSql(sbCompare, "fimpid", impTablePkType);
        buildSql(sbCompare, "fmsg", "nvarchar(2000)");
        buildSql(sbCompare, "fmatchingstatus", "char(1)");
        buildSql(sbCompare, "folapstatus", "char(1)");

        // Replaces the trailing comma left by the last buildSql call.
        sbCompare.setCharAt(sbCompare.length() - 1, ')');
        sbCompare.append(";");
        String pkSql = buildPkSql(tableName, "fidnew");
        return Pair.onePair(sbCompare.toString(), pkSql);
    }

    /**
     * 获取方案维度映射的源维度，以及体系的所有维度
     *
     * @param id
     * @return
     */
    protected Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        // Only combo, simple and special mappings are read, and special ones count only when
        // getSpecialMappingStatus is true for the scheme. Simple mappings take sources from their
        // number text, the others from their source entries. p2 holds every dimension number of
        // the model.
        QFilter schemeQf = new QFilter("scheme", "=", id);
        QFilter typeQf = new QFilter("mappedtype", "in", new String[]{DimMappTypeEnum.COMBO.getCode(), DimMappTypeEnum.SIMPLE.getCode(),
                DimMappTypeEnum.SPECIAL.getCode()});
        DynamicObject[] mappings = BusinessDataServiceHelper.load("bcm_isdimmap"
                , "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension"
                , new QFilter[]{schemeQf, typeQf}, "mappedtype asc");
        Set<String> srcDim = new HashSet<>(16);
        for (DynamicObject dynamicObject : mappings) {
            if (DimMappTypeEnum.SIMPLE.getCode().equals(dynamicObject.getString("mappedtype"))) {
                fillDimMap(dynamicObject.getString("number"), srcDim);
            } else if (DimMappTypeEnum.COMBO.getCode().equals(dynamicObject.getString("mappedtype"))) {
                fillDimMap(dynamicObject.getDynamicObjectCollection("isdimmapsrcentry"), srcDim);
            } else if (DimMappTypeEnum.SPECIAL.getCode().equals(dynamicObject.getString("mappedtype"))
                    && DIIntegrationUtil.getSpecialMappingStatus(id)) {
                fillDimMap(dynamicObject.getDynamicObjectCollection("isdimmapsrcentry"), srcDim);
            }
        }

        //所有有效维度
        Map<String, String> dimMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        return Pair.onePair(srcDim, dimMap.values());
    }

    /**
     * Collects the source dimension ids of the entries, then loads their numbers from
     * bcm_isbaseentlist in one query and adds them lowercased.
     */
    private void fillDimMap(DynamicObjectCollection isdimmapsrcentry, Set<String> srcDim) {
        Set<Long> srcdimensionIdSet = new HashSet<>();
        for (DynamicObject srcEntry : isdimmapsrcentry) {
            srcdimensionIdSet.add(srcEntry.getLong("srcdimension_id"));
        }
        DynamicObject[] bases = BusinessDataServiceHelper.load("bcm_isbaseentlist",
                "number,name", new QFilter[]{new QFilter("id", "in", srcdimensionIdSet)});
        for (DynamicObject dim : bases) {
            srcDim.add(dim.getString("number").toLowerCase());
        }
    }

    /**
     * For "ACCT-SUBJ,ORG" this adds "subj" and "org"; the number must contain '-' or numbers[1]
     * throws ArrayIndexOutOfBoundsException.
     */
    private void fillDimMap(String number, Set<String> srcDim) {
        String[] numbers = number.split("-");
        String[] srcNumbers = numbers[1].split(",");
        for (String srcNumber : srcNumbers) {
            srcDim.add(srcNumber.toLowerCase());
        }
    }

    /**
     * The target is kept as written only when it is a dimension number of the model; its sources
     * are then added lowercased. Otherwise only the target is recorded in extendMembers and the
     * sources are ignored. This relies on modelNum set by createPlan.
     */
    protected void fillDimMap(String number, Set<String> srcDim, Set<String> targetDim) {
        String[] numbers = number.split("-");
        String target = numbers[0];
        if (MemberReader
                .getDimensionShortNumber2NumberMap(modelNum)
                .containsValue(target)) {
            String[] srcNumbers = numbers[1].split(",");
            for (String srcNumber : srcNumbers) {
                srcDim.add(srcNumber.toLowerCase());
            }
            targetDim.add(target);
        } else {
            // 目标不是体系维度时，记为扩展成员
            this.extendMembers.add(target);
        }
    }


}
