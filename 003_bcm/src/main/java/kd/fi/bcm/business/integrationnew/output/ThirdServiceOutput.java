/*
 * Plugs into the output framework with both hooks empty: doOutput and handleGroupResult do
 * nothing, so this output writes no data and leaves the context's result as it is.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;

public class ThirdServiceOutput extends AbstractOutput {
	
	public ThirdServiceOutput(IIntegrateContext ctx) {
		super(ctx);
	}

	@Override
	protected void doOutput() {
	}

	@Override
	protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
	}

}
