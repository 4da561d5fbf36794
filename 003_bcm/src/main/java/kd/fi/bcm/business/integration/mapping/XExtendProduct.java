/*
 * Describes the extend-dimension product to the mapping code. Its dimensions are
 * `bcm_isbaseentlist` records scoped to the current scheme, and it reports no candidate, missing
 * or combined dimensions. Because `checkDimNumbers` returns an empty map, `TagDefMapping`
 * pre-fills no rows when this product is the target.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class XExtendProduct implements IProduct {
    @Override
    public String getDimEntity() {
        return "bcm_isbaseentlist";
    }

    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        // Limits dimension choices to records of the scheme currently set on the model, which must
        // be set before this is called.
        return new QFilter("scheme", "=", scheme.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
        // The condition `1=?` bound to 1 always holds, so dimension details are not narrowed.
        return QFilter.of("1=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme) {

    }

    @Override
    public String getDimEntityName(Long id) {
        // The entity name is the record's `entitynumber`; null is returned when no record has that
        // id.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[]{new QFilter("id", "=", id)});
        if (queryOne!=null) {
            return queryOne.getString("entitynumber");
        }
        return null;
    }

    @Override
    public boolean isMulti(String entityName) {
        return false;
    }

    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
        // An empty map means there are no target dimensions to pre-fill or check.
        return new HashMap<>();
    }

    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
        return new HashMap<>();
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        return new String[0][];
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
