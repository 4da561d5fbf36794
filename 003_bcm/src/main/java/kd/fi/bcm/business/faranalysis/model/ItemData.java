/*
 * Serializable holder joining a DataSetData and a ConfigData into one item; both fields are null
 * until their setters run.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.io.Serializable;

public class ItemData implements Serializable {

	private static final long serialVersionUID = 3981638568432891010L;

	/**
	 * 数据集
	 */
	private DataSetData dataset;

	/**
	 * 配置
	 */
	private ConfigData c;

	public DataSetData getDataset() {
		return dataset;
	}

	public void setDataset(DataSetData dataset) {
		this.dataset = dataset;
	}

	public ConfigData getC() {
		return c;
	}

	public void setC(ConfigData c) {
		this.c = c;
	}
}
