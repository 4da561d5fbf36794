/*
 * Replaces 0 in user-defined dimension columns of elimination sheet rows with that dimension's
 * special None member. The dimensions of a model that are not system dimensions are read, each
 * mapping a field column to a dimension number. The member numbered with that dimension number
 * plus "None" is looked up. For each dimension, an update is then built that writes the member id
 * into the matching fuserdefine column of t_bcm_invsheetrow where that column is 0. Only rows tied
 * to templates in catalogs whose long number starts with root.InvElim are changed. Failures roll
 * back the transaction and are rethrown.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 升级维度表内使用‘无’成员的数据，维度自定义改为None
 * 1表内杂数字处理
 * 2.发表空白态补充专用成员
**/
public class InvSheetTemplateDefDimUpgradeService extends BcmUpgradeService  {

    @Override
    public Map<String, Object> upgrade() {
        try (TXHandle tx = TX.required("InvSheetTemplateDefDimUpgradeService")) {
            try {
                //TODO 需要获取对应的账套id。
                upgradeByModel(0L);

            } catch (Exception e) {
                // The work is rolled back and rethrown as a KDBizException carrying the message,
                // so the caller sees an exception rather than a fail result.
                tx.markRollback();
                log.error("InvSheetTemplateDefDimUpgradeService error", e);
                throw new KDBizException(e, new ErrorCode("error", e.getMessage()));
            }
        }
        return super.upgrade();
    }

    /**
     * The three steps must run in this order because each feeds the next: the field mapping feeds
     * the member lookup, and both feed the update.
     */
    public void upgradeByModel(Long modelId) {
        // 1、获取自定义维度
        Map<String, String> userDefineFieldMapping = getUserDefineFieldMapping(modelId);
        // 2、获取自定义之下的专用成员（无）
        Map<String, Long> userDefineDefaulMemberMapping = getUserDefineDefaulMember(modelId, userDefineFieldMapping);
        // 3、将所有模板下的杂数据更变为专用成员（无）
        updateTempleLossValues(modelId, userDefineFieldMapping, userDefineDefaulMemberMapping);
    }

    private void updateTempleLossValues(Long modelId, Map<String, String> userDefineFieldMapping, Map<String, Long> userDefineDefaulMemberMapping) {
        String updateSql1 = "update t_bcm_invsheetrow set";
        // The update is limited to rows whose fid appears in t_bcm_invsheetentry for templates of
        // this model under catalogs whose long number starts with root.InvElim.
        String updateSql2 = " and fid in (\n" +
                "    select fid\n" +
                "    from t_bcm_invsheetentry\n" +
                "    where ftemplateid in (select paper.fid\n" +
                "                          from t_bcm_papertemplate paper\n" +
                "                                   join t_bcm_papertplcatalog catalog on paper.ftemplatecatalog = catalog.fid\n" +
                "                          where paper.fmodelid = " + modelId + " and catalog.flongnumber like 'root.InvElim%'));";
        StringBuilder updateSql = new StringBuilder();
        userDefineFieldMapping.entrySet().forEach(entry -> {
            String key = entry.getKey();
            // The column suffix is the last character of the mapped field name: a field ending in
            // 3 targets fuserdefine3.
            String index = key.substring(key.length() - 1);
            // The member id is found by dimension number plus "None": dimension D1 uses the member
            // numbered D1None.
            String setSql = " fuserdefine" + index + "=" + userDefineDefaulMemberMapping.get(entry.getValue() + "None");
            // Only cells still holding 0 are set, so rows that already carry a member keep it.
            String whereSql = " where fuserdefine" + index + " = 0";
            updateSql.append(updateSql1);
            updateSql.append(setSql);
            updateSql.append(whereSql);
            updateSql.append(updateSql2);
            // updateSql2 ends each statement with ");", so the updates for all dimensions can go
            // through one DB.execute call.
            updateSql.append("\n");
        });
        // With no user-defined dimensions the builder stays empty and nothing is run.
        if (!StringUtils.isBlank(updateSql.toString())) {
            DB.execute(BCMConstant.DBROUTE, updateSql.toString());
        }
    }

    private Map<String, String> getUserDefineFieldMapping(Long modelId) {
        // fissysdimension = '0' keeps only the user-defined dimensions.
        String dimDefaultSql =
                "select fid,fnumber,ffieldmapped from t_bcm_dimension where fmodelid=? and fissysdimension=\'0\';";
        DataSet rows = DB.queryDataSet("DefDimUpgrade", BCMConstant.DBROUTE, dimDefaultSql, new Object[] { modelId });
        Map<String, String> userDefineFieldMapped = new HashMap<>(16);
        while (rows != null && rows.hasNext()) {
            Row row = rows.next();
            // Keyed by field column: a duplicate column would keep the dimension number read last.
            userDefineFieldMapped.put(row.getString("ffieldmapped"), row.getString("fnumber"));
        }
        return userDefineFieldMapped;
    }

    private Map<String, Long> getUserDefineDefaulMember(Long modelId, Map<String, String> userDefineFieldMapping) {
        Map<String, Long> userDefineFieldMapped = new HashMap<>(16);
        StringJoiner stringJoiner = new StringJoiner(",");
        // 成员编码以参数绑定，不拼接进SQL
        List<Object> params = new ArrayList<>(16);
        // modelId must come first in the parameter list, matching the fmodelid placeholder before
        // the IN list.
        params.add(modelId);
        userDefineFieldMapping.entrySet().forEach(entry -> {
            // One placeholder per dimension: two dimensions A and B give "in (?,?)" with
            // parameters [modelId, ANone, BNone].
            stringJoiner.add("?");
            params.add(entry.getValue() + "None");
        });
        // With no dimensions the IN list would be empty, which is not valid SQL, so an empty map
        // is returned first.
        if(StringUtils.isBlank(stringJoiner.toString())){
            return userDefineFieldMapped;
        }

        String dimDefaultSql =
                "select fid,fnumber from t_bcm_structofdefined where fmodelid=? and fnumber in (" + stringJoiner.toString() + ");";
        DataSet rows = DB.queryDataSet("DefDimUpgrade", BCMConstant.DBROUTE, dimDefaultSql, params.toArray());
        while (rows != null && rows.hasNext()) {
            Row row = rows.next();
            // The result is keyed by member number so updateTempleLossValues can find each member
            // by dimension number plus "None".
            userDefineFieldMapped.put(row.getString("fnumber"), row.getLong("fid"));
        }
        return userDefineFieldMapped;
    }

}
