/*
 * Base for builders that keep the sheet, filter view and row and column dimension domains passed
 * to the constructor as protected fields. doBuild only calls the subclass's buildStruct, which
 * does the whole build using those fields.
 */
package kd.fi.bcm.spread.domain.view.builder;

import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;

public abstract class AbstractBuilder implements IBuilder {

    protected Sheet _sheet;
    protected FilterView _filter;
    protected RowDimDomain _rowDimDomain;
    protected ColumnDimDomain _colDimDomain;

    public AbstractBuilder(Sheet sheet,FilterView filter,RowDimDomain rowDimDoman,ColumnDimDomain colDimDomain) {
        this._sheet=sheet;
        this._filter=filter;
        this._colDimDomain=colDimDomain;
        this._rowDimDomain=rowDimDoman;
    }

    @Override
    public void doBuild() {
        this.buildStruct();
    }

    protected abstract void buildStruct();


}
