/*
 * Collects formula results into the context. FormulaDataProvider supplies FormulaRow items, and
 * match copies each one into the result list of the mapped row whose uuid equals the row's formula
 * key. FormulaOutPut then writes the result. The mapped rows come from the context's formula
 * mapped groups, and the result map lives in the context, so a subclass can swap the provider and
 * keep this matching.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.FormulaOutPut;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaRow;

/**
 * @Title: FormulaIntegrateService
 * @Description:  公式
 */
public class FormulaIntegrateService extends AbstractIntegrateService {

    public FormulaIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }


    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getFormulaMappedGroup();
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new FormulaDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new FormulaOutPut(_ctx);
    }

    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {
        // Rows reaching here must be FormulaRow instances; any other IRow fails this cast with
        // ClassCastException.
        FormulaRow row = (FormulaRow) resultRow;
        Map<MappedRow, ValueList> result = _ctx.getResult();
        if (mappedRow.getUuid().equals(row.getFormulaKey())) {
            ValueList valueList = result.get(mappedRow);
            // A list is created only on a mapped row's first match, so unmatched mapped rows get
            // no entry. Each further match appends to the list, e.g. two rows keyed "A" leave two
            // items under the mapped row with uuid "A".
            if (valueList == null) {
                valueList = new ValueList();
                result.put(mappedRow, valueList);
            }
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", row.getFitNumber());
            valueItem.setProperty("fitDim", row.getFitDim());
            valueItem.setProperty("error", row.getError());
        }
    }
}
