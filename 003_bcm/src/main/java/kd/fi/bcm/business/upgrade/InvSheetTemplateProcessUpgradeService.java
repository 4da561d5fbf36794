/*
 * Fills the process of elimination templates that have none. One UPDATE is run as a batch with a
 * parameter set for each model from queryBcmModel. For templates whose fprocessid is 0 and whose
 * catalog's long number starts with root.InvElim, it writes the fid of the model's leaf process
 * member numbered EJE or EOE. The work runs in a transaction that is rolled back and rethrown as a
 * KDBizException on failure.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;

/**
 * @description: 更新抵消模板表付process字段的值
**/
public class InvSheetTemplateProcessUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        try (TXHandle tx = TX.required("InvSheetTemplateProcessUpgradeService")) {
            try {
                // Only templates with fprocessid 0 are changed, so a rerun keeps processes already
                // set.
                String sql = "update t_bcm_papertemplate set fprocessid=(select fid from t_bcm_structofprocess where fmodelid=? and fisleaf='1' and  fnumber in ('EJE' ,'EOE') ) where fprocessid =0 and fmodelid=?  and ftemplatecatalog in (select fid from t_bcm_papertplcatalog where fmodelid=? and flongnumber like 'root.InvElim%');";
                List<Object[]> paramsList=new ArrayList<>();
                queryBcmModel().stream().forEach(model->{
                    // The same p1 value fills all three placeholders: the process member's model,
                    // the template's model and the catalog's model.
                    Object[] param=new Object[3];
                    param[0]=model.p1;
                    param[1]=model.p1;
                    param[2]=model.p1;
                    paramsList.add(param);
                });

                // With no models no batch is sent.
                if (paramsList.size() > 0) {
                    DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                    paramsList.clear();
                }
            } catch (Exception e) {
                tx.markRollback();
                log.error("InvSheetTemplateProcessUpgradeService error", e);
                throw new KDBizException(e, new ErrorCode("error", e.getMessage()));
            }
        }
        return super.upgrade();
    }
}
