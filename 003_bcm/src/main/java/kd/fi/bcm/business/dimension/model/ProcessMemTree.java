/*
 * Dimension member node adding two string attributes, datasource and isbizrule, with plain
 * accessors; the model-and-dimension constructor passes both straight to the base tree.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ProcessMemTree extends AbstractDimensionMemTree {
	private String datasource;
	private String isbizrule;
	private static final long serialVersionUID = 1L;

	public String getIsbizrule() {
		return isbizrule;
	}

	public void setIsbizrule(String isbizrule) {
		this.isbizrule = isbizrule;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public ProcessMemTree() {
	}

	public ProcessMemTree(DynamicObject model, Object dimension) {
		super(model, dimension);
	}
}
