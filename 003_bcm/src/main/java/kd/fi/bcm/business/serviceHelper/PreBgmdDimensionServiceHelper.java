/*
 * Creates, at most once, a global budget model record (reporttype "9") and its preset dimensions
 * inside a new transaction. If any bcm_model with that report type already exists, the method
 * returns without changes. Otherwise it saves the model and has PreDimensionUtil build the BGBD
 * dimension trees. Any failure marks the transaction for rollback and is rethrown as
 * KDBizException.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class PreBgmdDimensionServiceHelper {
    private static final Log log = LogFactory.getLog(PreBgmdDimensionServiceHelper.class);
    public void pre(String appid) {
        //校验是否已存在全局纬度体系
        QFilter exist_qfilter = new QFilter("reporttype", "=", "9");
        // This existence check makes repeated calls no-ops once a global model exists.
        boolean exist = QueryServiceHelper.exists("bcm_model", new QFilter[]{exist_qfilter});
        if (exist) return;
        // requiresNew runs this work in its own transaction, so a rollback here does not depend on
        // any caller's transaction; the finally block closes the handle.
        TXHandle th = TX.requiresNew();
        try {
            //准备数据
            DynamicObject model = ORM.create().newDynamicObject("bcm_model");
            model.set("id", DBServiceHelper.genGlobalLongId());
            // The number comes from the new id, e.g. id 123 gives shownumber and number
            // "global_123".
            model.set("shownumber", "global_"+model.getString("id"));
            model.set("number",model.getString("shownumber"));
            model.set("isspptmultrule", 0);
            model.set("isspptproject", 0);
            model.set("isspptdatasort", 0);
            model.set("defineddim", 0);
            model.set("creator", RequestContext.get().getUserId());
            model.set("createtime", TimeServiceHelper.now());
            model.set("startfy", 22);
            model.set("presetyear", 33);
            model.set("beginyearofmonth", 0);
            model.set("beginperiod", 1);
            model.set("reporttype", "9");
            model.set("isdetailtomonth", "1");
            model.set("mincludeqrt", "1");
            model.set("mincludeyear", "1");
            //保存模型
            SaveServiceHelper.save(new DynamicObject[]{model});
            //创建维度
            PreDimensionUtil pre = new PreDimensionUtil(model,ApplicationTypeEnum.BGBD, false);
            // The dimension trees are resolved from the model and built after the model save in
            // the same transaction, so a dimension failure also rolls back the model row.
            List<IDimensionComponent> dimemtrees = pre.resolveDimemTrees();
            pre.afterModelSave( dimemtrees);
        }catch (Exception error) {
            log.error("pre error : "+error.getMessage());
            // Only the message is kept in the log and in the rethrown KDBizException; the original
            // exception is not attached.
            th.markRollback();
            throw new KDBizException(error.getMessage());
        }finally {
            if (th != null) {
                th.close();
            }
        }
    }

}
