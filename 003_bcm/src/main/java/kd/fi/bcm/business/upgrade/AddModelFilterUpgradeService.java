/*
 * Rebuilds the model filter metadata: the name table and its per-language name table are emptied,
 * then refilled with the two fixed entries held in MULTI_LANG_MAPPER. Each entry's id is generated
 * once when the class loads, so in one run the main row and its language rows share the same fid.
 * The delete and both inserts run inside the transaction opened with TX.required. A failure rolls
 * them back and skips the base upgrade.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @Description 模型过滤条件元数据初始化
 */
public class AddModelFilterUpgradeService extends BcmUpgradeService {
    private static final String FI_BCM_BUSINESS = "fi-bcm-business";
    /**
     * Each tuple holds the entry number, the multi-language resource for its name and the
     * generated id. insertMainEntityData reads the tuples by position, so index 0 must stay the
     * status entry and index 1 the report entity entry.
     */
    private static final List<Tuple<String, MultiLangEnumBridge, Long>> MULTI_LANG_MAPPER = new ArrayList<>(2);
    static {
        MULTI_LANG_MAPPER.add(Tuple.create("bcm_status", new MultiLangEnumBridge("各种状态值", "AddModelFilterMetaDataUpgradeService_0", FI_BCM_BUSINESS), GlobalIdUtil.genGlobalLongId()));
        MULTI_LANG_MAPPER.add(Tuple.create("bcm_reportentity", new MultiLangEnumBridge("报表编制实体", "AddModelFilterMetaDataUpgradeService_1", FI_BCM_BUSINESS), GlobalIdUtil.genGlobalLongId()));
    }

    @Override
    public Map<String, Object> upgrade() {
        TXHandle txHandle = TX.required("AddModelFilterUpgradeService");
        try {
            // Deletion comes first so that a rerun does not leave old rows beside the newly
            // inserted ones.
            deleteAllData();
            this.insertMainEntityData();
            this.insertMultiTableData();
        } catch (Throwable e) {
            // Marking rollback before close discards the delete and both inserts together. The
            // error is then rethrown as a business exception, so the caller sees the failure.
            txHandle.markRollback();
            log.error("AddModelFilterUpgradeService error：" + e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        } finally {
            if (txHandle != null) txHandle.close();
        }
        // This line is reached only when the transaction finished without an exception.
        return super.upgrade();
    }

    private void insertMultiTableData() {
        Lang[] allLang = Lang.values();
        List<Object[]> params = new ArrayList<>(16);
        for( Tuple<String, MultiLangEnumBridge, Long> tuple : MULTI_LANG_MAPPER){
            Long fid = tuple.p3;
            MultiLangEnumBridge multi = tuple.p2;
            String description = multi.getDescription();
            String resourceID = multi.getResourceID();
            String systemType = multi.getSystemType();
            //查询出该枚举的全部语言包
            for(Lang lang : allLang) {
                String promptWordCN = PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, new Object[0]);
                if (Objects.nonNull(promptWordCN)) {
                    Object[] param = new Object[4];
                    //主键
                    param[0] = GlobalIdUtil.genStringId();
                    //数据包主表Id
                    param[1] = fid;
                    //语言环境
                    param[2] = lang.toString();
                    //枚举语言包
                    param[3] = promptWordCN;
                    params.add(param);
                }
            }
        }
        String multiSql = "insert into t_bcm_modelfiltermetaname_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";
        // This skips the batch call when no language resolved for either entry.
        if( params.size() != 0 )
            DB.executeBatch(DBRoute.of("bcm"), multiSql, params);
    }

    private void insertMainEntityData() {
        String sql = "insert into t_bcm_modelfiltermetaname (fid, fnumber, fname, fenable, fcreatorid, fmodifierid, fcreatetime, fmodifytime) values (?,?,?,?,?,?,?,?)";
        List<Object[]> params = new ArrayList<>(16);
        Date date = new Date();
        // The main row's name uses the same resource ids as the language rows, loaded in whatever
        // language the current context resolves to.
        String fname1 = ResManager.loadKDString("各种状态值", "AddModelFilterMetaDataUpgradeService_0", FI_BCM_BUSINESS);
        long creatorid = 1L;
        // Column order follows the insert statement: id, number, name, enabled flag "1", creator
        // and modifier id 1, and the same timestamp for creation and modification.
        Object[] params1 = {MULTI_LANG_MAPPER.get(0).p3, "bcm_status", fname1, "1", creatorid, creatorid, date, date};
        String fname2 = ResManager.loadKDString("报表编制实体", "AddModelFilterMetaDataUpgradeService_1", FI_BCM_BUSINESS);
        Object[] params2 = {MULTI_LANG_MAPPER.get(1).p3, "bcm_reportentity", fname2, "1", creatorid, creatorid, date, date};
        params.add(params1);
        params.add(params2);

        if( params.size() != 0 )
            DB.executeBatch(DBRoute.of("bcm"), sql, params);
    }

    private void deleteAllData(){
        String delSql = "delete from t_bcm_modelfiltermetaname";
        String delSql_l = "delete from t_bcm_modelfiltermetaname_l";
        DB.execute(DBRoute.of("bcm"), delSql);
        DB.execute(DBRoute.of("bcm"), delSql_l);
    }
}
