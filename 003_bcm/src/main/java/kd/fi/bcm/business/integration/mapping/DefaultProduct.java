/*
 * Fallback product that exposes no dimension data. It names bcm_dimension as its entity, but both
 * filters are false for every row, so any query built from them returns nothing. Entity names
 * resolve to null, the checks return empty maps and arrays, and byFrom reports "2".
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * @Classname : DefaultProduct
 * @Description: 默认不进行操作产品
 */
class DefaultProduct implements IProduct {

    @Override
    public String getDimEntity() {
        return "bcm_dimension";
    }

    @Override
    public QFilter getDimQFilter(IDataModel model, IFormView view) {
        // 1!=? bound to 1 never holds, so the filter matches no row.
        return QFilter.of("1!=?", 1);
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel model, IFormView view) {
        return QFilter.of("1!=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme) {
    }

    @Override
    public String getDimEntityName(Long entityId) {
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
        return new String[0][];
    }

    @Override
    public String byFrom() {
        // Unlike the scheme-based products, which return null, this one reports "2".
        return "2";
    }

    @Override
    public String[][] getCombineSeq() {
        return new String[0][];
    }

}
