/*
 * Gives every report-type or public-type model that lacks a default report scheme a root node and
 * a default scheme named DefaultScheme. It then links that model's entity rows with
 * fisexchangerate 0 to the new scheme. All models are handled in one transaction, so a failure on
 * any model rolls back the work done for the others.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class RptCslSchemeUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        doUpgrade();
        return success();
    }

    public void doUpgrade() {
        QFilter qf = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", "id", qf.toArray());
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject model : models) {
                    long modelId = model.getLong("id");
                    //如果已有默认方案则跳过迁移
                    Long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(modelId);
                    // A non-zero id means the model already has a default scheme, so a rerun skips
                    // models handled before.
                    if (rptDefaultSchemeId != 0) continue;

                    // 1. 为模型迁移生成 根节点
                    long rootId = UpgradeServiceHelper.createRoot(modelId);
                    // 2. 生成 默认方案
                    Long id = DBServiceHelper.genGlobalLongId();
                    DynamicObject defaultScheme = UpgradeServiceHelper.buildSingleScheme(modelId, rootId, id, "DefaultScheme");
                    SaveServiceHelper.save(new DynamicObject[]{defaultScheme});
                    // 3. 更新主体对应方案
                    DB.execute(new DBRoute("bcm"),
                            "update t_bcm_structofent set fschemeid = " + id + " where fmodelid = " + modelId + " and fisexchangerate = " + 0
                    );
                }
            } catch (Exception e) {
                // Marks the shared transaction for rollback and rethrows the error text as a
                // KDBizException, so no model keeps a root or scheme without its entity links.
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }
}
