/*
 * Copies data permission entries from the member permission view to the report data permission
 * form, in both the user and the role permission detail tables. Rows that match the view's entity
 * type and a fixed permission item id are read into maps and deduplicated. Each kept row gets a
 * fresh entry id and is batch-inserted as a new row whose entity type is the report form; the
 * source rows stay in place. Both copies run in one transaction, and the permission caches are
 * cleared after the inserts. Any exception rolls everything back and is rethrown as a
 * KDBizException.
 */
package kd.fi.bcm.business.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.CacheMrg;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * <p>数据权限-报表数据权限升级兼容处理</p>
 */
public class DataPermReportUpgradeService extends BcmUpgradeService {
    /**
     * Permission item id written into every copied row. It equals the id in both select filters,
     * so the copies keep their permission item and change only their entity type.
     */
    private static String newPerId = "47150e89000000ac";
    /**
     * Data route key, then the column names. These serve as result-set labels and as map keys, so
     * the read step and the write step must use the same constants.
     */
    private static String BASEDATA = "basedata";
    private static String FID = "fid";
    private static String FSEQ = "fseq";
    private static String FCONTROLMODE = "fcontrolmode";
    private static String FPERMITEMID = "fpermitemid";
    private static String FENTITYTYPEID = "fentitytypeid";
    private static String FBIZAPPID = "fbizappid";
    private static String FSOURCE = "fsource";
    private static String FBIZROLEID = "fbizroleid";
    /**
     * Entity type id stamped on each inserted row in place of the member permission view.
     */
    private static String DATAPERMFORM = "bcm_dataperm_report";
    private static String FINHERITMODE = "finheritmode";



    /**
     * Runs the user copy, then the role copy, in one transaction. Returns success() only when both
     * inserts and the cache clear finish without an exception.
     */
    @Override
    public Map<String, Object> upgrade() {
        // Both selects filter on the old entity type and the permission item id. The role query
        // reads finheritmode and has no fsource or fbizroleid, matching the columns its insert
        // writes.
        String sqlUserpermdetail1 = "SELECT fid, fseq, fcontrolmode,fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail where fentitytypeid = 'bcm_memberperm_view' and fpermitemid = '47150e89000000ac' ";
        String sqlRolepermdetial1 = "SELECT fid, fseq, fcontrolmode,fpermitemid, finheritmode, fentitytypeid, fbizappid from t_perm_rolepermdetial where fentitytypeid = 'bcm_memberperm_view' and fpermitemid = '47150e89000000ac' ";

        String dbkey = BASEDATA;
        // Dedup keys for user rows: a later row with the same key is read but not inserted.
        Set<String> checkUserSet = new HashSet<>();//判断userRole是否重复
        // Dedup keys for role rows, used in the second step.
        Set<String> checkRoleSet = new HashSet<>();//判断userRole是否重复
        // TX.required() joins or opens a transaction, which try-with-resources closes;
        // markRollback in the catch below undoes both batches on failure.
        try (TXHandle tx = TX.required()) {

            try {
                // 第一步先查询 userPerm 的数据
                List<Map<String, Object>> resList = DB.query(new DBRoute(dbkey), sqlUserpermdetail1, new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        String fsource = null;
                        Integer fbizroleid = 0;
                        List<Map<String, Object>> list = new ArrayList<>(100);
                        Map<String, Object> map = null;
                        while (rs.next()) {
                            map = new HashMap<>();

                            list.add(map);

                            // Null strings become empty strings, so the inserted values and the
                            // dedup key never carry a null or the text null.
                            String fid = rs.getString(FID) == null ? "" : rs.getString(FID);
                            map.put(FID, fid);

                            // getInt returns 0 for a SQL NULL, so a missing seq or role id is
                            // copied as 0.
                            Integer fseq = rs.getInt(FSEQ);
                            map.put(FSEQ, fseq);

                            String fcontrolmode = rs.getString(FCONTROLMODE) == null ? "" : rs.getString(FCONTROLMODE);
                            map.put(FCONTROLMODE, fcontrolmode);

                            String fpermitemid = rs.getString(FPERMITEMID) == null ? "" : rs.getString(FPERMITEMID);
                            map.put(FPERMITEMID, fpermitemid);

                            String fentitytypeid = rs.getString(FENTITYTYPEID) == null ? "" : rs.getString(FENTITYTYPEID);
                            map.put(FENTITYTYPEID, fentitytypeid);

                            String fbizappid = rs.getString(FBIZAPPID) == null ? "" : rs.getString(FBIZAPPID);
                            map.put(FBIZAPPID, fbizappid);

                            fsource = rs.getString(FSOURCE) == null ? "" : rs.getString(FSOURCE);
                            map.put(FSOURCE, fsource);

                            fbizroleid = rs.getInt(FBIZROLEID);
                            map.put(FBIZROLEID, fbizroleid);


                        }
                        return list;
                    }
                });

                String fsource = null;
                Integer fbizroleid = 0;
                List<Object[]> paramsUserList = new ArrayList<>();
                String[] genGlobalLongIds = null;


                // Ids are generated per row read, not per row kept. A duplicate skipped at index i
                // leaves genGlobalLongIds[i] unused, and with no rows no ids are requested.
                if (resList.size() > 0) {
                    genGlobalLongIds = GlobalIdUtil.genStringIds(resList.size());
                }
                //先把userPerm迁移成报表的
                for (int i = 0; i < resList.size(); i++) {
                    Map<String, Object> map = resList.get(i);

                    String fid = (String) map.get(FID);
                    String fcontrolmode = (String) map.get(FCONTROLMODE);
                    String fpermitemid = (String) map.get(FPERMITEMID);

                    String fentitytypeid = DATAPERMFORM;

                    String fbizappid = (String) map.get(FBIZAPPID);
                    fsource = (String) map.get(FSOURCE);
                    Integer fseq = (Integer) map.get(FSEQ);
                    fbizroleid = (Integer) map.get(FBIZROLEID);

                    // The key is the plain concatenation of fid, control mode, app id, source, seq
                    // and role id. For example, fid 100, mode 1, app A, source S, seq 2 and role 0
                    // give 1001AS20. Item id and entity type are the same for every row, so they
                    // are left out of the key.
                    if (checkUserSet.add(fid + fcontrolmode + fbizappid + fsource + fseq + fbizroleid)) {
                        // Array positions must follow the insert's column list, from fid and
                        // fentryid through fbizroleid; reordering one without the other misplaces
                        // values.
                        Object[] params = new Object[9];
                        params[0] = fid;
                        if (genGlobalLongIds != null) {
                            params[1] = genGlobalLongIds[i];
                        }
                        params[2] = fseq;
                        params[3] = fcontrolmode;
                        params[4] = newPerId;
                        params[5] = fentitytypeid;
                        params[6] = fbizappid;
                        params[7] = fsource;
                        params[8] = fbizroleid;
                        paramsUserList.add(params);
                    }
                }
                String sqlUserpermdetail2 = "INSERT into t_perm_userpermdetail(fid,fentryid,fseq, fcontrolmode,fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid)  values (?,?,?,?,?,?,?,?,?)";
                // The batch runs only when at least one row was kept.
                if (!CollectionUtils.isEmpty(paramsUserList)) {
                    DB.executeBatch(new DBRoute(dbkey), sqlUserpermdetail2, paramsUserList);
                }
                checkUserSet.clear();

                // 第二步查询rolePerm的数据
                List<Map<String, Object>> resRoleList = DB.query(new DBRoute(dbkey), sqlRolepermdetial1, new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        String fbizappid = null;
                        Integer fseq = 0;
                        List<Map<String, Object>> list = new ArrayList<>(100);
                        Map<String, Object> map = null;
                        while (rs.next()) {
                            map = new HashMap<>();

                            list.add(map);

                            String fid = rs.getString(FID) == null ? "" : rs.getString(FID);
                            map.put(FID, fid);

                            fseq = rs.getInt(FSEQ);
                            map.put(FSEQ, fseq);

                            String fcontrolmode = rs.getString(FCONTROLMODE) == null ? "" : rs.getString(FCONTROLMODE);
                            map.put(FCONTROLMODE, fcontrolmode);

                            String fpermitemid = rs.getString(FPERMITEMID) == null ? "" : rs.getString(FPERMITEMID);
                            map.put(FPERMITEMID, fpermitemid);

                            String fentitytypeid = rs.getString(FENTITYTYPEID) == null ? "" : rs.getString(FENTITYTYPEID);
                            map.put(FENTITYTYPEID, fentitytypeid);

                            fbizappid = rs.getString(FBIZAPPID) == null ? "" : rs.getString(FBIZAPPID);
                            map.put(FBIZAPPID, fbizappid);

                            String finheritmode = rs.getString(FINHERITMODE) == null ? "" : rs.getString(FINHERITMODE);
                            map.put(FINHERITMODE, finheritmode);
                        }
                        return list;
                    }
                });

                String finheritmode = null;
                List<Object[]> paramsRoleList = new ArrayList<>();
                // Reuses genGlobalLongIds, regenerated with one id per role row read; with no role
                // rows the loop below does not run.
                if (resRoleList.size() > 0) {
                    genGlobalLongIds = GlobalIdUtil.genStringIds(resRoleList.size());
                }
                //回写
                for (int i = 0; i < resRoleList.size(); i++) {

                    Map<String, Object> map = resRoleList.get(i);
                    String fid = (String) map.get(FID);
                    String fcontrolmode = (String) map.get(FCONTROLMODE);
                    String fpermitemid = (String) map.get(FPERMITEMID);
                    finheritmode = (String) map.get(FINHERITMODE);
                    String fentitytypeid = (String) map.get(FENTITYTYPEID);
                    String fbizappid = (String) map.get(FBIZAPPID);
                    Integer fseq = (Integer) map.get(FSEQ);

                    // The role key joins fid, control mode, inherit mode, app id and seq, so rows
                    // equal on all five are inserted once.
                    if (checkRoleSet.add(fid + fcontrolmode + finheritmode + fbizappid + fseq)) {
                        // The role insert puts fseq last, so these positions differ from the user
                        // array and must stay aligned with sqlRolepermdetial2.
                        Object[] params = new Object[8];
                        params[0] = fid;
                        if (genGlobalLongIds != null) {
                            params[1] = genGlobalLongIds[i];
                        }
                        params[2] = fcontrolmode;
                        params[3] = newPerId;
                        params[4] = finheritmode;
                        params[5] = DATAPERMFORM;
                        params[6] = fbizappid;
                        params[7] = fseq;
                        paramsRoleList.add(params);
                    }
                }
                String sqlRolepermdetial2 = "INSERT into t_perm_rolepermdetial(fid,fentryid,fcontrolmode,fpermitemid, finheritmode, fentitytypeid, fbizappid,fseq)  values (?,?,?,?,?,?,?,?)";
                if (!CollectionUtils.isEmpty(paramsRoleList)) {
                    DB.executeBatch(new DBRoute(dbkey), sqlRolepermdetial2, paramsRoleList);
                }
                checkUserSet.clear();
                //回写完成后清除缓存
                CacheMrg.clearAllCache();
            } catch (Exception e) {
                // A failure in either step, including the cache clear, rolls back both inserts and
                // is rethrown carrying only the exception's text.
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }

        return success();
    }
}
