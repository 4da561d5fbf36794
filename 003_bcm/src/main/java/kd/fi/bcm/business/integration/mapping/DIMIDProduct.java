/*
 * Gives the dimension source for the DIMIDProduct product. Its entity is bcm_isbaseentlist,
 * filtered by the id of the scheme chosen on the form, and getDimEntityName looks up the
 * entitynumber for an entity id. The remaining methods do no work: the checks return empty maps,
 * getMissDim and getCombineSeq return empty arrays, byFrom returns null and preOutEntityData is
 * empty.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Classname : DIMIDProduct
 * @Description: 数据管理产品
 */
class DIMIDProduct implements IProduct {

    @Override
    public String getDimEntity() {
        return "bcm_isbaseentlist";
    }

    @Override
    public QFilter getDimQFilter(IDataModel model, IFormView view) {
        DynamicObject schemeDy = (DynamicObject) model.getValue("scheme");
        // The form model must hold a scheme, since getLong is called on it with no null check.
        QFilter filter = new QFilter("scheme", QCP.equals,schemeDy.getLong("id"));
        return filter;
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel model, IFormView view) {
        // The condition 1=? with parameter 1 always holds, so no detail row is excluded.
        return  QFilter.of("1=?",1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme) {
    }

    @Override
    public String getDimEntityName(Long entityId) {
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[]{new QFilter("id", "=", entityId)});
        // When no bcm_isbaseentlist row has this id, null is returned.
        if (entity != null) {
            return entity.getString("entitynumber");
        }
        return null;
    }

    @Override
    public boolean isMulti(String formNumber) {
        return false;
    }

    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
        return new HashMap<String, DynamicObject>();
    }

    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {

        return new HashMap<String, DynamicObject>();
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        return new String [0][];
    }

    @Override
    public String byFrom() {
        return null;
    }

    @Override
    public String[][] getCombineSeq() {
        return new String[0][];
    }

}
