/*
 * Declares a data source that yields either a typed result or a DataSet.
 */
package kd.fi.bcm.business.integration.di.provider;

import kd.bos.algo.DataSet;

public interface IDIDataProvider<T> {

    T loadData();
    DataSet loadDataSet();

}
