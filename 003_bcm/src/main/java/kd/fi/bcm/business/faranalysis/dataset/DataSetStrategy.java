/*
 * Chooses the IDataSet implementation from a data set row's type field, building it from the row
 * id, the name flag and, for the multiple-valued type only, the discmodel id.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.faranalysis.enums.DataSetTypeEnum;

/**
 * dataSet类型工厂
 */
public class DataSetStrategy {
    public static IDataSet getStrategy(DynamicObject ds, boolean isWithName) {
        DataSetTypeEnum typeEnum = DataSetTypeEnum.getEnumByType(ds.getString("type"));
        switch (typeEnum) {
            case SINGLE_VALUED:
                return new SingleValueDataSet(ds.getLong("id"), isWithName);
            case MULTIPLE_ROW:
                return new MultipleRowDataSet(ds.getLong("id"), isWithName);
            case MULTIPLE_VALUED:
                return new MultipleValueDataSet(ds.getLong("id"), ds.getLong("discmodel"), isWithName);
            default:
                // Types outside the three handled cases raise a business exception.
                throw new KDBizException(ResManager.loadKDString("数据集类型错误。", "DatasetSingleNewPlugin_0", "fi-bcm-business", new Object[0]));
        }
    }
}
