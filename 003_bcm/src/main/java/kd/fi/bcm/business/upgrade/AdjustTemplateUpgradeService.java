/*
 * Splits each adjustment template's semicolon-separated spread-dimension string into rows of two
 * entry tables. Each spread dimension gets one row, and each remaining dimension of the template's
 * model gets one row as a common dimension. upgrade runs this over every template, while
 * upgradeTest runs it on at most one. Dimension numbers are turned into ids by loading the model's
 * dimensions. Nothing is written unless both entry tables exist, and read or insert failures are
 * logged and swallowed, so the run still reports success.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 调整模板升级
 */
public class AdjustTemplateUpgradeService extends BcmUpgradeService {

    /**
     * The model id is used only to exclude templates of that model; the chosen template is
     * processed against its own model. When no template qualifies, null is passed and upgradeStart
     * writes nothing.
     */
    public Map<String, Object> upgradeTest(Long modelId) {
        List<Map<String, Object>> allAdjustTemplateList = getAllAdjustTemplate();
        if (CollectionUtils.isEmpty(allAdjustTemplateList)) {
            return Maps.newHashMap();
        }
        //从已有的调整模板中获取其中一个展开维度不为空且不属于该模型的调整模板
        Map<String, Object> spreaddim = allAdjustTemplateList.stream()
                .filter(recordMap -> StringUtils.isNotEmpty((String) recordMap.get("spreaddim")) && ((Long) recordMap.get("model")).longValue() != modelId.longValue())
                .findAny().orElseGet(() -> Maps.newHashMap());
        // Lists.newArrayList wraps the single chosen template, so it goes through the same loop as
        // a full run.
        return upgradeStart(spreaddim.isEmpty() ? null : Lists.newArrayList(spreaddim));
    }

    @Override
    public Map<String, Object> upgrade() {
        return upgradeStart(getAllAdjustTemplate());
    }

    private Map<String, Object> upgradeStart(List<Map<String, Object>> allAdjustTemplateList) {

        // If either entry table is missing, all templates are skipped, but success is still
        // returned.
        boolean exist = checkTableExist();
        if (exist) {
            log.info("start ");
            if (allAdjustTemplateList != null && allAdjustTemplateList.size() > 0) {
                for (Map<String, Object> recordMap : allAdjustTemplateList) {
                    String spreadDimStr = (String) recordMap.get("spreaddim");
                    // Templates with no spread dimensions get no rows in either table.
                    if (StringUtils.isEmpty(spreadDimStr))
                        continue;
                    long fid = (Long) recordMap.get("id");
                    long model = (Long) recordMap.get("model");
                    String[] spreadDimArray = spreadDimStr.split(";");
                    List<String> spreadDimList = Arrays.asList(spreadDimArray);
                    // 获取模型下的全部维度
                    List<Map<String, Object>> dimList = getAllDimByModel(model);
                    List<String> commonDimList = new ArrayList<>(10);
                    Map<String, Long> dimNumberIdMap = new HashMap<>(dimList.size());
                    // Each model dimension not named in the spread list becomes a common
                    // dimension, while every dimension goes into the number-to-id map. For
                    // example, spread "B;D" in a model with A, B, C and D yields common A and C
                    // and spread B and D.
                    for (Map<String, Object> map : dimList) {
                        long dimId = (Long) map.get("id");
                        String dimNumber = (String) map.get("number");
                        if (!spreadDimList.contains(dimNumber)) {
                            commonDimList.add(dimNumber);
                        }
                        //维度number-id
                        dimNumberIdMap.put(dimNumber, dimId);
                    }
                    //common dim
                    insertCommonDimData(fid, commonDimList, dimNumberIdMap);
                    //spread dim
                    insertSpreadDimData(fid, spreadDimList, dimNumberIdMap);
                }
            }
            log.info("end ");
        }
        log.info("update adjust template complete");
        return success();
    }

    /**
     * insert公共维度
     *
     * @param fid
     * @param commonDimList
     * @param dimNumberIdMap
     */
    private void insertCommonDimData(long fid, List<String> commonDimList, Map<String, Long> dimNumberIdMap) {
        String insertSql = "insert into t_bcm_adjusttmpcomdim(fid,fentryid,fseq,fmemberid,fdimensionid) values(?,?,?,?,?)";
        // 公共维度id
        List<Long> commonDimIdList = new ArrayList<>(10);
        if (commonDimList.size() > 0) {
            for (String number : commonDimList) {
                commonDimIdList.add(dimNumberIdMap.get(number));
            }
        }
        // An insert error is only logged, and upgradeStart moves on to the next step.
        try {
            if (commonDimIdList.size() > 0) {
                DB.executeBatch(DBRoute.of("bcm"), insertSql, packageDimEntry(fid, commonDimIdList));
            }
        } catch (Exception e) {
            log.error("insert t_bcm_adjusttmpcomdim exception:" + e.getMessage());
        }
    }

    /**
     * insert展开维度
     *
     * @param fid
     * @param spreadDimList
     * @param dimNumberIdMap
     */
    private void insertSpreadDimData(long fid, List<String> spreadDimList, Map<String, Long> dimNumberIdMap) {
        String insertSql = "insert into t_bcm_adjusttmpspreaddim(fid,fentryid,fseq,fmemberid,fdimensionid) values(?,?,?,?,?)";
        // 展开维度id
        List<Long> spreadDimIdList = new ArrayList<>(10);
        // A spread number that is not a dimension of the model maps to null, which becomes that
        // row's dimension id.
        if (spreadDimList.size() > 0) {
            for (String number : spreadDimList) {
                spreadDimIdList.add(dimNumberIdMap.get(number));
            }
        }
        try {
            if (spreadDimIdList.size() > 0) {
                DB.executeBatch(DBRoute.of("bcm"), insertSql, packageDimEntry(fid, spreadDimIdList));
            }
        } catch (Exception e) {
            log.error("insert t_bcm_adjusttmpspreaddim exception:" + e.getMessage());
        }
    }


    private boolean checkTableExist() {
        // The first missing table is logged and ends the check with false.
        boolean commonFlag = DB.exitsTable(DBRoute.of("bcm"), "t_bcm_adjusttmpcomdim");
        if (!commonFlag) {
            log.error("table t_bcm_adjusttmpcomdim is not exist. ");
            return false;
        }
        boolean spreadFlag = DB.exitsTable(DBRoute.of("bcm"), "t_bcm_adjusttmpspreaddim");
        if (!spreadFlag) {
            log.error("table t_bcm_adjusttmpspreaddim is not exist. ");
            return false;
        }
        return true;
    }

    /**
     * 获取所有调整模板
     *
     * @return
     */
    private List<Map<String, Object>> getAllAdjustTemplate() {
        List<Map<String, Object>> allAdjustTemplate = new ArrayList<>(10);
        // Rows are copied into plain maps so the DataSet can be closed before any insert runs.
        DataSet ds = DB.queryDataSet("update_getAllAdjustTemplate", DBRoute.of("bcm"), "select fid,fmodel,fspreaddim from t_bcm_adjusttemplate", null);
        try {
            while (null != ds && ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> recordMap = new HashMap<>(16);
                recordMap.put("id", row.getLong("fid"));
                recordMap.put("model", row.getLong("fmodel"));
                recordMap.put("spreaddim", row.getString("fspreaddim"));
                allAdjustTemplate.add(recordMap);
            }
        } catch (Exception e) {
            // A read error is logged, and the templates read so far are returned, so the upgrade
            // continues with a partial or empty list.
            log.error("get all adjust template fail:" + e.getMessage());
        } finally {
            // Close errors are logged rather than thrown, so they never replace the result.
            if (null != ds)
                try {
                    ds.close();
                } catch (Exception e) {
                    log.error("get all adjust template db close fail:" + e.getMessage());
                }
        }
        return allAdjustTemplate;
    }

    private List<Map<String, Object>> getAllDimByModel(long model) {
        List<Map<String, Object>> allDimInfo = new ArrayList<>(10);
        // This follows the same pattern, keyed by model. On error, an empty or partial dimension
        // list comes back, which shortens the common-dimension list.
        DataSet ds = DB.queryDataSet("update_getAllDimByModel", DBRoute.of("bcm"), "select fid,fnumber from t_bcm_dimension where fmodelid = ? ", new Object[]{model});
        try {
            while (null != ds && ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> recordMap = new HashMap<>(16);
                recordMap.put("id", row.getLong("fid"));
                recordMap.put("number", row.getString("fnumber"));
                allDimInfo.add(recordMap);
            }
        } catch (Exception e) {
            log.error("get model dim list fail:" + e.getMessage());
        } finally {
            if (null != ds)
                try {
                    ds.close();
                } catch (Exception e) {
                    log.error("query dim db close fail:" + e.getMessage());
                }
        }
        return allDimInfo;
    }

    /**
     * 封装维度的数据。
     *
     * @param fid
     * @param dimsId
     * @return
     */
    private List<Object[]> packageDimEntry(Long fid, List<Long> dimsId) {
        List<Object[]> ob = new ArrayList<>(10);
        // A null list gives an empty batch; the callers pass only non-empty lists.
        if (dimsId == null) {
            return ob;
        }
        // One global id per dimension is generated in a single call, and ids[i] pairs with
        // dimsId.get(i).
        long[] ids = DB.genGlobalLongIds(dimsId.size());
        for (int i = 0; i < dimsId.size(); i++) {
            Long dimID = dimsId.get(i);
            List<Object> ob1 = new ArrayList<>(10);
            ob1.add(fid);
            ob1.add(ids[i]);
            // fseq is 1-based in list order, so for spread "B;D", B gets 1 and D gets 2. fmemberid
            // is always 0.
            ob1.add(i + 1);
            ob1.add(0);
            ob1.add(dimID);
            ob.add(ob1.toArray(new Object[ob1.size()]));
        }
        return ob;
    }


}
