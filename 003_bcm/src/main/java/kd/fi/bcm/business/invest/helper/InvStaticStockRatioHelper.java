/*
 * Reads and writes shareholding-ratio relation records of the bcm_invrelation entity.
 * loadRelationByF7 queries relations for one model, scenario, year and period across a set of org
 * units. newAddSave saves new records through the entity service. updateStockRadioInfo writes
 * edited records straight to t_bcm_invrelation with batch SQL and rebuilds their template links in
 * t_bcm_invrelation_temp.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.QFBuilder;

public class InvStaticStockRatioHelper {
    /**
     * All four dimension ids must match exactly, and only rows whose orgunit is in baseIds are
     * returned, with just the columns named in selectFields.
     */
    public static DynamicObjectCollection loadRelationByF7(long modelId, long scenarioId, long yearId,
            long periodId, Collection<Long> baseIds, String selectFields) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("year", "=", yearId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("orgunit", "in", baseIds);
        return QueryServiceHelper.query("bcm_invrelation", selectFields, qfBuilder.toArray());
    }


    public static void newAddSave(Set<DynamicObject> dynamicObjects) {
        if (dynamicObjects.isEmpty()) {
            return;
        }
        // The blank object is built only to obtain the bcm_invrelation entity type that the save
        // call needs; it is not saved itself.
        DynamicObject stockRatio = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
        SaveServiceHelper.save(stockRatio.getDynamicObjectType(),dynamicObjects.toArray(new Object[0]));
    }

    /**
     * Each record needs an id, since the update, the link delete and the new link rows are all
     * keyed on it.
     */
    public static void updateStockRadioInfo(Set<DynamicObject> needUpdateData) {
        if (needUpdateData.isEmpty()) {
            return;
        }
        // 更新
        String updateSql = "UPDATE t_bcm_invrelation SET fmodelid=?, fscenarioid=?, ffyid=?, fperiodid=?, "
                + "forgunitid=?, fshareholderid=?, finvesteecompanyid=?, "
                + "fequvscale=?, fconfirmscale=?, fminconfirmscale=?, "
                + "fisusedinvrule=?, fmodifierid=?, fmodifytime=?, "
                + "fisconfirmed=?, fisdelete=?, fseq=?, finvrelatype=? "
                + "WHERE fid=?";

        // Each row holds the 18 update parameters in placeholder order, with fid last to match the
        // WHERE clause.
        List<Object[]> paramsList = new ArrayList<>(16);
        List<Object[]> insertParamsList = new ArrayList<>(16);


        // One distributor supplies the new fpkid key for every template link row built in this
        // call.
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        //组装参数
        for (DynamicObject dyn : needUpdateData) {
            Object[] params = new Object[18];  // 按照占位符的数量准备参数数组
            params[0] = dyn.getLong("model"); // fmodelid
            params[1] = dyn.getLong("scenario"); // fscenarioid
            params[2] = dyn.getLong("year"); // ffyid
            params[3] = dyn.getLong("period"); // fperiodid
            params[4] = dyn.getLong("orgunit"); // forgunitid
            params[5] = dyn.getLong("shareholder"); // fshareholderid
            params[6] = dyn.getLong("investeecompany"); // finvesteecompanyid
            params[7] = dyn.getBigDecimal("equvscale"); // fequvscale
            params[8] = dyn.getBigDecimal("confirmscale"); // fconfirmscale
            params[9] = dyn.getBigDecimal("minconfirmscale"); // fminconfirmscale
            params[10] = dyn.get("isusedinvrule");      // fisusedinvrule
            params[11] = dyn.get("modifier"); // fmodifierid
            params[12] = dyn.get("modifytime");  // fmodifytime
            params[13] = dyn.get("isconfirmed");      // fisconfirmed
            params[14] = dyn.get("isdelete");      // fisdelete
            params[15] = dyn.get("relaseq");     // fseq
            params[16] = dyn.get("invrelatype");      // finvrelatype
            params[17] = dyn.get("id");  // fid
            paramsList.add(params);

            //投资关系联查模板关联表

            DynamicObjectCollection invElimTemplate = dyn.getDynamicObjectCollection("invelimtemplate");
            // Each entry of the record's invelimtemplate collection becomes one link row of new
            // key, relation id and template id, so a record with three templates adds three rows.
            for (DynamicObject d : invElimTemplate) {
                Object[] insertParams = new Object[3];
                insertParams[0] = idDistributor.getLongId();
                insertParams[1] = dyn.getLong("id");
                insertParams[2] = d.getLong("fbasedataid");
                insertParamsList.add(insertParams);
            }
        }
        DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);

        // All existing links of the updated relations are removed before the new ones go in, so
        // the link table ends up as a full replacement; skipping the delete would leave stale and
        // duplicate links.
        String deleteTemplateSql="delete from t_bcm_invrelation_temp where fid in (%s)";
        DB.execute(BCMConstant.DBROUTE, String.format(deleteTemplateSql,String.join(",", needUpdateData.stream().map(e -> e.getString("id")).collect(Collectors.toSet()))));

        // A record whose template collection is empty keeps no links at all once the delete above
        // has run.
        if(!insertParamsList.isEmpty()) {
            String insetTemplate = "insert into t_bcm_invrelation_temp(fpkid,fid,fbasedataid) values (?,?,?)";
            DB.executeBatch(BCMConstant.DBROUTE, insetTemplate, insertParamsList);
        }
    }


}
