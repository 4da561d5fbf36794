/*
 * Assistant-balance provider built on the shared GL balance base. Its query hook returns null
 * instead of a list of data sets.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;

public class GLAsstBalanceDataProvider extends AbstractGLBalanceDataProvider {

	public GLAsstBalanceDataProvider(IIntegrateContext ctx) {
		super(ctx);
	}

	@Override
	protected List<DataSet> queryDataSet() {
		return null;
	}

}
