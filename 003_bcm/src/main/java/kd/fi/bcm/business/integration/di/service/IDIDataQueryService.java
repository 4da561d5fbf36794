package kd.fi.bcm.business.integration.di.service;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 查询中间表数据
 */
public interface IDIDataQueryService {

    /**
     * 核对映射
     */
    String F_MATCHINGSTATUS = "fmatchingstatus";
    /**
     * 数据来源
     */
    String F_DATAFOM = "fdatafrom";
    /**
     * 同步OLAP
     */
    String F_OLAPSTATUS = "folapstatus";
    /**
     * 核对信息
     */
    String F_MSG = "fmsg";

    /**
     * Stage names passed as the step argument of getColumnNames.
     */
    String STEP1 = "step1";
    String STEP2 = "step2";
    String STEP3 = "step3";

    /**
     * Suffix of source dimension columns in the comparison table. Target columns use _t.
     */
    String FILED_SOURCE = "_s";

    /**
     * 目标应用中间表查询SQL
     *
     * @param tableName   中间表
     * @param yearNum     年
     * @param periodNum   期间
     * @param schemeId    方案id
     * @param executeedId 批次id
     * @return
     */
    String buildDataSql(String tableName, String yearNum, String periodNum, Long schemeId, String executeedId);

    /**
     * sql查询dataset
     * @param tableName 表名
     * @param dimNumArr 查询字段号
     * @param filters   过滤条件
     * @return
     */
    DataSet queryData(String tableName, Object[] dimNumArr, String filters);

    /**
     * 获取返回字段
     *
     * @param step          阶段
     * @param compareSchmId 对照方案id
     * @param schemeId      方案id
     */
    List<String> getColumnNames(String step, Long compareSchmId, String schemeId);


}
