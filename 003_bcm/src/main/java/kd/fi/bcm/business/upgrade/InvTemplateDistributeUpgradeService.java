/*
 * Creates default assignment rows for investment elimination templates. Each template whose
 * distribution row names a consolidation scheme, and which has a model, gets one row in
 * t_bcm_invelimtplassign. That row points at the member directly under the "Entity" node of that
 * scheme's structure. Both queries are read up front, the scheme-to-member lookup is built, and
 * then template rows stream into batched inserts. All of this runs in one required transaction.
 * Any failure rolls back, is logged and is rethrown as KDBizException, so super.upgrade() runs
 * only after a clean pass.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.UserUtils;

public class InvTemplateDistributeUpgradeService extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {
        // TX.required opens or joins a transaction, so every batched insert below commits or rolls
        // back as one unit.
        try (TXHandle tx = TX.required("InvTemplateDistributeUpgradeService")) {
            try {

                List<Object[]> paramsList = new ArrayList<>();
                String sql = "insert into t_bcm_invelimtplassign (fid, fmodelid, fentityid, ftemplateid, ftextname,  frange, fcreatorid, fcreatetime,fproperty,fpropertyvalue)values (?,?,?,?,?,?,?,?,?,?);";

                // Inner join with the distribution table: templates with no distribution row, a
                // null scheme or a null model are never read.
                String tplsql = "select invtpl.fid id,invtpl.fmodelid model,tbi.fcslscheme cslscheme from t_bcm_invelimtemplate invtpl join t_bcm_invelimdistribute tbi on invtpl.fid = tbi.fid  where tbi.fcslscheme is not null and invtpl.fmodelid is not null;";
                DataSet ds = DB.queryDataSet("bcm_invelimtemplate", DBRoute.of("bcm"), tplsql);


                // 每个合并方案下 Entity 的直接子节点
                String rootOrgSql = "select tbsl.fschemeid cslscheme,tbsl.fid id ,tbsl.fnumber num from t_bcm_structofent tbsl join t_bcm_structofent tbsr on tbsl.fparentid=tbsr.fid where   tbsr.fnumber ='Entity' and tbsl.fschemeid in (    select tbi.fcslscheme from t_bcm_invelimtemplate invtpl join t_bcm_invelimdistribute tbi on invtpl.fid = tbi.fid  where tbi.fcslscheme is not null  and invtpl.fmodelid is not null);";
                DataSet rootOrgDs = DB.queryDataSet("bcm_entitymembertree", DBRoute.of("bcm"), rootOrgSql);

                // Keyed by scheme id, holding (member id, member number). When a scheme has more
                // than one direct child of Entity, the row read last replaces the others, so each
                // scheme yields one target.
                Map<Long, Pair<Long, String>> collect = new HashMap<>(16);
                rootOrgDs.forEach(d -> {
                    collect.put(d.getLong("cslscheme"), new Pair(d.getLong("id"), d.getString("num")));
                });

                ds.forEach(p -> {
                    Long cslschemeId = (Long) p.get("cslscheme");
                    Pair<Long, String> rootOrgCslscheme = collect.get(cslschemeId);
                    // A template whose scheme has no child of Entity gets no row; return only
                    // leaves this lambda call and moves to the next row.
                    if (rootOrgCslscheme == null) {
                        return;
                    }
                    // Slots follow the insert column order: id, model, entity, template, text name
                    // (the member number), range, creator, create time, property, property value.
                    Object[] param = new Object[10];
                    param[0] = GlobalIdUtil.genGlobalLongId();
                    param[1] = p.getLong("model");
                    param[2] = rootOrgCslscheme.p1;
                    param[3] = p.getLong("id");
                    param[4] = rootOrgCslscheme.p2;
                    param[5] = "110";
                    param[6] = UserUtils.getUserId();
                    param[7] = new Date();
                    param[8] = 0;
                    param[9] = 0;
                    paramsList.add(param);
                    // Flushes once the buffer passes 2000, i.e. at the 2001st row, then clears it
                    // so the same list is reused for the next chunk.
                    if (paramsList.size() > 2000) {
                        DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                        paramsList.clear();
                    }
                });
                // Writes whatever remains after the last full chunk; with no matching templates
                // nothing is executed.
                if (paramsList.size() > 0) {
                    DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                    paramsList.clear();
                }
            } catch (Exception e) {
                tx.markRollback();
                log.error("InvTemplateDistributeUpgradeService error", e);
                throw new KDBizException(e, new ErrorCode("error", e.getMessage()));
            }
        }
        return super.upgrade();


    }

}
