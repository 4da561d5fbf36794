/*
 * Fills in the relation type id on investment elimination templates that still have finvrelatypeid
 * 0. Each template's text finvrelatype is matched against the number of an uncategorized relation
 * type (fcategorized '0') in the same model. getInvtypeMap builds a model id to type number to
 * type id lookup. updataInvrelatypeIds scans the templates, resolves each one through that lookup
 * and batch-updates the matches. upgrade covers every model by passing null to both.
 * upgradeByModel limits both steps to one model, uses the same rollback and rethrow handling, and
 * does not call super.upgrade().
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;

import org.apache.commons.lang.StringUtils;

public class InvTemplateRelationTypeUpgradeService extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {
        try (TXHandle tx = TX.required("InvTemplateRelationTypeUpgradeService")) {
            try {
                // Null means no model filter, so relation types of every model are loaded and
                // every template with id 0 is scanned.
                Map<Long, Map<String, Long>> invtypeMap = getInvtypeMap(null);

                updataInvrelatypeIds(invtypeMap, null);
            } catch (Exception e) {
                tx.markRollback();
                log.error("InvTemplateRelationTypeUpgradeService error", e);
                throw new KDBizException(e, new ErrorCode("error", e.getMessage()));
            }
        }
        return super.upgrade();

    }

    /**
     * 更新关系类型
     */
    private void updataInvrelatypeIds(Map<Long, Map<String, Long>> invtypeMap, Long modeId) {
        // Only rows still at 0 are selected, so a rerun touches just the templates left
        // unresolved.
        StringBuilder tmpquerysql = new StringBuilder("select fid,fmodelid,finvrelatype from  t_bcm_invelimtemplate   " +
                " where finvrelatypeid=0 ");
        if (modeId != null) {
            // The model id is appended as a numeric literal; with null the query spans all models.
            tmpquerysql.append(" and fmodelid= ").append(modeId).append(";");
        }

        String sql = "update t_bcm_invelimtemplate  set finvrelatypeid=? where fid=? ";

        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"), tmpquerysql.toString());
        List<Object[]> paramsList = new ArrayList<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            String invrelatype = row.getString("finvrelatype");
            // 关系类型为空的跳过
            if (StringUtils.isBlank(invrelatype)) {
                continue;
            }
            Long modelid = row.getLong("fmodelid");
            Long fid = row.getLong("fid");
            Object[] param = new Object[2];
            // Two-level lookup: a missing model or a missing number both give an empty Optional.
            // Example: template 9 in model 5 with type "A" and a map {5: {A: 77}} yields the
            // parameters [77, 9].
            Optional<Long> optional = Optional.ofNullable(invtypeMap.get(modelid)).map(map -> {
                return map.get(invrelatype);
            });
            if (!optional.isPresent()) {
                // 模型下无对应关系类型时跳过
                continue;
            }
            param[0] = optional.get();
            param[1] = fid;
            paramsList.add(param);
        }
        // All updates go in one batch after the scan; when nothing matched, no statement is run.
        if (paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }

    }

    /**
     * 获取指定模型下的关系类型
     */

    private Map<Long, Map<String, Long>> getInvtypeMap(Long model) {
        // Only uncategorized relation types are considered candidates.
        StringBuilder typesql = new StringBuilder("select fmodelid,fid,fnumber from t_bcm_invrelatype where fcategorized='0'");
        if (model != null) {
            typesql.append(" and fmodelid =").append(model).append(";");
        }
        DataSet dataSet = DB.queryDataSet("select_getinvralatypetData_000", DBRoute.of("bcm"), typesql.toString());
        Map<Long, Map<String, Long>> invrelatypeMap = new HashMap<>(16);
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelId = row.getLong("fmodelid");
            Long typeId = row.getLong("fid");
            String typeNumber = row.getString("fnumber");
            // Groups types per model. Two types with the same number in one model leave the one
            // read later in the map.
            if (invrelatypeMap.containsKey(modelId)) {
                Map<String, Long> typeMap = invrelatypeMap.get(modelId);
                typeMap.put(typeNumber, typeId);
            } else {
                Map<String, Long> typeMap = new HashMap<>(16);
                typeMap.put(typeNumber, typeId);
                invrelatypeMap.put(modelId, typeMap);
            }
        }
        return invrelatypeMap;
    }


    /**
     * Same steps as upgrade but for one model only. It returns nothing, and a failure rolls back
     * and rethrows.
     */
    public void upgradeByModel(Long model) {
        try (TXHandle tx = TX.required("InvTemplateRelationTypeUpgradeService")) {
            try {
                Map<Long, Map<String, Long>> invtypeMap = getInvtypeMap(model);

                updataInvrelatypeIds(invtypeMap, model);
            } catch (Exception e) {
                tx.markRollback();
                log.error("InvTemplateRelationTypeUpgradeService error", e);
                throw new KDBizException(e, new ErrorCode("error", e.getMessage()));
            }
        }
    }
}
