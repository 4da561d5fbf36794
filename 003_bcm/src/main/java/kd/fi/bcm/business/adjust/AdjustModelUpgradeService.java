/*
 * Backfills a newly enabled common dimension into one model's existing adjustment data. The
 * constructor fixes the dimension, the mapped field, the default member and a sequence number.
 * upgradeRptAdjustData inserts one common-dimension row per adjustment and writes the default into
 * the mapped column of every adjustment data row. upgradeAdjustCommonTemplateData inserts one such
 * row per adjustment template. Each method runs inside a required transaction, marks it for
 * rollback and throws KDBizException on any failure, and clears the entity caches it wrote to.
 * Both return true whenever they do not throw.
 */
package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * @Description 调整模型升级服务
 */
public class AdjustModelUpgradeService {

    private long modelId;
    private long dimensionId;
    private String fieldmapped;
    private long defaultValue;
    //公共维度模型
    private String membermodel;

    private int seq;

    public AdjustModelUpgradeService(long modelId, long dimensionId, String fieldmapped, long defaultValue,String membermodel) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.fieldmapped = fieldmapped;
        this.defaultValue = defaultValue;
        this.membermodel = membermodel;
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("bcm_dimension", new QFilter("model", QCP.equals, modelId)
                .and("fieldmapped", QCP.equals, this.fieldmapped).toArray(), null, -1);
        // The sequence is the count of the model's dimensions that share this fieldmapped, falling
        // back to 20 when none match; for example, three matching dimensions give seq 3.
        this.seq = CollectionUtils.isEmpty(objects) ? 20 : objects.size();
    }

    /**
     * 调整数据升级(按启用公共维度）
     */
    public boolean upgradeRptAdjustData() {
        List<Object> adjustIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("model", QCP.equals, modelId).toArray(), null, -1);
        // With no adjustments, nothing is inserted and the mapped column is not updated, but the
        // method still returns true.
        if (adjustIds.size() > 0) {
            List<Object[]> paramsList = new ArrayList<>();
            StringBuilder sycSql = new StringBuilder();
            sycSql.append("insert into t_bcm_rptadjustcomdim (FENTRYID,fid,FDimensionID,FMemberid,fseq,fcomentitysign) VALUES (?,?,?,?,?,?)");
            try (TXHandle tx = TX.required()) {
                try {
                    //为避免批量in短时间数据量太大,这里进行分组处理
                    AdjustOperationThreadHelper.groupList(adjustIds, true).values().forEach(idList -> {
                        paramsList.clear();
                        for (Object id : idList) {
                            //组装公共维度记录
                            Object[] param = new Object[6];
                            // Every inserted entry row gets its own freshly generated global id.
                            param[0] = GlobalIdUtil.genGlobalLongId();//entryid
                            param[1] = id;//id
                            param[2] = dimensionId;//维度id
                            param[3] = defaultValue;//默认值
                            param[4] = seq;
                            param[5] = membermodel;
                            paramsList.add(param);
                        }
                        //批量插入公共维度记录
                        DB.executeBatch(BCMConstant.DBROUTE, sycSql.toString(), paramsList);
                    });

                    // The column name is "F" plus fieldmapped; for example, fieldmapped "dim3"
                    // targets column Fdim3. It updates every data row of the model in one
                    // statement, independent of the grouping above.
                    String sql = String.format("update t_bcm_rptadjustdata SET %s = ? WHERE fmodelid = ?", "F" + fieldmapped);
                    DB.update(BCMConstant.DBROUTE, sql, new Object[]{defaultValue, modelId});
                    // The writes above bypass the entity layer, so the cached entities are cleared
                    // to make later loads read the new rows.
                    SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
                    SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
                } catch (Exception e) {
                    // Marking rollback undoes the batches already inserted for earlier groups as
                    // well as the failed step.
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
        }
        return true;
    }

    /**
     * 调整模板数据升级(按启用公共维度)
     */
    public boolean upgradeAdjustCommonTemplateData() {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("templatetype", QCP.equals, TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        // Only templates of the adjustment template type within the model are selected.
        List<Object> templateIds = QueryServiceHelper.queryPrimaryKeys("bcm_papertemplate", "bcm_papertemplate", qFilter.toArray(), null, -1);
        if (!CollectionUtils.isEmpty(templateIds)) {
            List<Object[]> paramsList = new ArrayList<>();
            StringBuilder sycSql = new StringBuilder();
            sycSql.append("insert into t_bcm_adjusttmpcomdim (FENTRYID,fid,FDimensionID,FMemberid,fseq,fcomentitysign) VALUES (?,?,?,?,?,?)");

            try (TXHandle tx = TX.required()) {
                try {
                    // Unlike the adjustment upgrade, all template rows are built and inserted in a
                    // single batch without grouping.
                    templateIds.forEach(templateId -> {
                        //组装公共维度记录
                        Object[] param = new Object[6];
                        param[0] = GlobalIdUtil.genGlobalLongId();//entryid
                        param[1] = templateId;//id
                        param[2] = dimensionId;//维度id
                        param[3] = defaultValue;//默认值
                        param[4] = seq;
                        param[5] = membermodel;
                        paramsList.add(param);
                    });
                    //批量插入公共维度记录
                    DB.executeBatch(BCMConstant.DBROUTE, sycSql.toString(), paramsList);
                    SaveServiceHelper.clearDataEntityCache("bcm_papertemplate");
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
        }
        return true;
    }
}
