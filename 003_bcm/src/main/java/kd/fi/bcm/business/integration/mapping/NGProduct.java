/*
 * Serves schemes tied directly to a model, taking dimensions from bcm_dimension filtered by the
 * scheme's model. Member filters drop shared members and further narrow the audit trial and
 * process dimensions. checkEnableMissDim builds on checkDimNumbers and keeps the custom-tree
 * dimensions. getMissDim turns such dimensions into default codes ending in "None", and no
 * pre-output step is needed.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * NGProduct, NG报表方案的依赖流程。
 */

class NGProduct implements IProduct {

	@Override
	public String getDimEntity() {
		return "bcm_dimension";
	}

	/**
	 * 维度过滤条件
	 * 
	 */
	@Override
	public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		DynamicObject model = scheme.getDynamicObject("model");
		// Dimension rows are selected by the model linked to the scheme, so both the scheme and
		// its model must be set.
		return new QFilter("model", QCP.equals, model.getLong("id"));
	}

	/**
	 * 维度过滤条件
	 * 
	 */
	@Override
	public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		DynamicObject model = scheme.getDynamicObject("model");
		// 维度ID或者自定义维度树ID
		DynamicObject dim = (DynamicObject) formView.getFormShowParameter()
				.getCustomParam("dimDyn");
		// 稽核模型，取数据源上维度成员
		if (DimEntityNumEnum.AUDITTRIAL.getNumber().equalsIgnoreCase(dim.getString("number"))) {
			return QFilter.of(
					"model = ? and dimension = ? and storagetype <> ? and (datasource = '1' or number = 'ATTotal')",
					model.getLong("id"), dim.getLong("id"),
					StorageTypeEnum.SHARE.index);// 共享的数据不要
		}
		 
		// 组织流程
		if (DimEntityNumEnum.PROCESS.getNumber().equalsIgnoreCase(dim.getString("number"))) {
			// The process dimension is cut down to the five listed member numbers.
			return QFilter.of("model = ? and dimension = ? and storagetype <> ? and number in "
					+ "('IRpt','ERpt','EIRpt','CSTE','Process')",
					model.getLong("id"), dim.getLong("id"),
					StorageTypeEnum.SHARE.index);// 共享的数据不要
		}
		// Any other dimension is matched on model and dimension id, without shared members.
		return QFilter.of("model = ? and dimension = ? and storagetype <> ?", model.getLong("id"),
				dim.getLong("id"), StorageTypeEnum.SHARE.index);// 共享的数据不要
	}

	/**
	 * NG模型方案无需预处理
	 */
	@Override
	public void preOutEntityData(DynamicObject scheme) {
		// do nothing
	}

	/**
	 * 获取源维度实体名称
	 * 
	 */
	@Override
	public String getDimEntityName(Long id) {
		// Returns the dimension's membermodel, or null when no dimension has the id.
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id, membermodel",
				new QFilter[] { new QFilter("id", QCP.equals, id) });
		if (null != queryOne)
			return queryOne.getString("membermodel");
		return null;
	}

	/**
	 * 判断维度实体是否为多代码实体
	 * 
	 */
	@Override
	public boolean isMulti(String entityName) {
		// True when entityName appears within "bcm_scenemembertree", such as that exact name.
		return "bcm_scenemembertree".contains(entityName);
	}

	@Override
	public Map<String/* 原维度编码 */, DynamicObject/* 目标端维度 */> checkDimNumbers(DynamicObject scheme) {

		if (null != scheme) {
			DynamicObject model = scheme.getDynamicObject("model");
			// Dimensions of the scheme's model are keyed by number, and duplicate numbers make
			// Collectors.toMap throw IllegalStateException.
			Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
					new QFilter[] { new QFilter("model", QCP.equals, model.get("id")) });
			if (dimensions != null && dimensions.size() > 0)
				return dimensions.values().stream()
						.collect(Collectors.toMap(v -> v.getString("number"), v -> v));
		}
		return new HashMap<>();
	}

	/**
	 * 返回可补齐的维度：成员模型为自定义维度树的维度
	 * 
	 */
	@Override
	public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
		// Keys are dimension numbers from checkDimNumbers. Only dimensions whose membermodel is
		// bcm_userdefinedmembertree are kept, compared ignoring case.
		Map<String, DynamicObject> compliteDims = checkDimNumbers(scheme);
		Map<String, DynamicObject> filterDims = new HashMap<>();
		for (Map.Entry<String, DynamicObject> dim : compliteDims.entrySet()) {
			if ("bcm_userdefinedmembertree"
					.equalsIgnoreCase(dim.getValue().getString("membermodel")))
				filterDims.put(dim.getKey(), dim.getValue());
		}

		return filterDims;
	}

	/**
	 * 源维度在目标维度中UNKNOW默认编码定义
	 * 
	 */
	@Override
	public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
		// Builds one key and default pair per entry, in the map's iteration order. For example,
		// key "Entity" with shortnumber "E" gives the pair "Entity" and "ENone".
		String[][] defaultMapping = new String[targMissCheckDim.size()][2];
		int index = 0;
		for (Map.Entry<String, DynamicObject> entry : targMissCheckDim.entrySet()) {
			defaultMapping[index][0] = entry.getKey();
			// A null shortnumber gives "nullNone", since the string concatenation turns null into
			// text.
			String defNumber = entry.getValue().getString("shortnumber") + "None";
			defaultMapping[index][1] = defNumber;
			index++;
		}
		return defaultMapping;
	}

	/**
	 * 基于源维度成员的Number
	 * 
	 */
	@Override
	public String byFrom() {
		return "1";
	}

	/**
	 * 合并成员的运算顺序【如：政策+产品线，合并维度成员时，先产品线维度后执政策维度】
	 * 
	 * String[维度编码，对应用户字典字段】
	 * 
	 */
	@Override
	public String[][] getCombineSeq() {
		// Returns a single pair: the account dimension number and its localized label, loaded by
		// key IProduct_0 from fi-bcm-business.
		return new String[][] {
				{ DimTypesEnum.ACCOUNT.getNumber(),
						ResManager.loadKDString("科目", "IProduct_0", "fi-bcm-business", new Object[0]) } };
	}
}
