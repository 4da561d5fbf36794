/*
 * Provides the dimension list and member filters for a scheme built on an NG report model, keeping
 * them in bcm_isbaseentlist rows tied to the scheme. The first preOutEntityData call for a scheme
 * with no rows fills the list. It copies either the bcm_dimension rows of the modelsource model or
 * the entries from a remote dimensionInfo request sent with the RPT report type. Later calls to
 * getDimEntityName and checkDimNumbers read those rows, and getDimDetailQFilter builds member
 * filters from the modelsource model. The hooks for missing dimensions, code attributes and
 * combine order give empty results or null.
 */
package kd.fi.bcm.business.integration.mapping;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * NG报表模型对应方案的依赖流程
 */
class NGFRModelProduct implements IProduct {

	/**
	 * 维度主档实体
	 */
	@Override
	public String getDimEntity() {
		// getDimEntityName, getDimQFilter, preOutEntityData and checkDimNumbers all use this one
		// entity, so they share the same per-scheme rows.
		return "bcm_isbaseentlist";
	}

	@Override
	public boolean isMulti(String entityName) {
		// Always false, so no entity is handled as multi-code.
		return false;
	}

	/**
	 * 根据id获取维度实体标识
	 * 
	 */
	@Override
	public String getDimEntityName(Long id) {
		// Finds the row by primary key; its entitynumber is the membermodel saved during
		// preOutEntityData, and a missing row gives null.
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber",
				new QFilter[] { new QFilter("id", QCP.equals, id) });
		if (null != queryOne)
			return queryOne.getString("entitynumber");
		return null;
	}

	/**
	 * 维度过滤条件
	 * 
	 */
	@Override
	public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		// Only rows created for the current scheme match, so the scheme field must be set on the
		// form model.
		return new QFilter("scheme", "=", scheme.getLong("id"));
	}

	/**
	 * 维度过滤条件(排除共享类型)
	 * 
	 */
	@Override
	public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		// 原NG报表模型id
		long srcModelId = scheme.getLong("issrcmodel.id");
		// 根据原NG报表模型查询出关联对象模型的id
		DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel",
				"id,modelsource", new QFilter("id", QCP.equals, srcModelId).toArray());
		// Member filters are built on this modelsource id rather than on the report model id
		// stored on the scheme.
		Long modelSourceId = model.getLong("modelsource");
		// 维度ID或者自定义维度树ID
		DynamicObject dim = (DynamicObject) formView.getFormShowParameter()
				.getCustomParam("dimDyn");
		// 维度实体标识:V维度实体或者T自定义维度树实体
		String entityName = (String) formView.getFormShowParameter().getCustomParam("entityName");
		// 构造查询当前维度下排除了共享的所有D或者V维度或者T自定义维度树数据
		if (null != entityName && "bcm_userdefinedmembertree"
				.equalsIgnoreCase(entityName)) {
			// A lookup that throws leaves zero here, giving a filter on dimension = 0.
			long dimensionId = 0L;
			try {
				dimensionId = MemberReader.getDimensionIdByNum(modelSourceId,
						dim.getString("number"));
			} catch (Exception e) {
				// 获取失败时维度id按0处理
			}
			// For a custom member tree the filter needs both ids: modelsource 200 and dimension 9
			// give model = 200, dimension = 9, storage type not the share index.
			return QFilter.of("model = ?  and dimension = ?  and storagetype <> ?", modelSourceId,
					dimensionId, StorageTypeEnum.SHARE.index);// 共享的数据不要
		} else {// V维度
			// Every other entity name, null included, is filtered by model only, and the dimDyn
			// parameter is unused on this path.
			return QFilter.of("model = ?  and storagetype <> ?", modelSourceId,
					StorageTypeEnum.SHARE.index);// 共享的数据不要
		}
	}

	/**
	 * 输出前预处理
	 * 方案下没有维度主档时才去建立
	 * 
	 */
	@Override
	public void preOutEntityData(DynamicObject scheme) {
		// Never reassigned, so each row saved by the two helpers has issys set to true.
		boolean isTrue = true;
		// Filling happens only while the scheme has no rows; existing rows are never replaced or
		// added to.
		boolean exists = QueryServiceHelper.exists("bcm_isbaseentlist",
				new QFilter[] { new QFilter("scheme", QCP.equals, scheme.get("id")) });
		// 如果已经存在就不进行覆盖
		if (!exists) {
			// 维度主档实体需要的维度和维度成员模型信息
			Long ngModelId = scheme.getLong("issrcmodel.id");
			// 通过ngModelId查询对象模型
			DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel",
					"id,modelsource,usertype,datasource,number,apptype,phonenumber,userurl,password",
					new QFilter("id", QCP.equals, ngModelId).toArray());
			if (model != null) {
				// Local copying needs usertype "1" and a datasource equal to the current account
				// id, ignoring case; any other case calls the remote service.
				if ("1".equalsIgnoreCase(model.getString("usertype"))
						&& RequestContext.get().getAccountId()
								.equalsIgnoreCase(model.getString("datasource"))) {
					sameUserTypeAndDataSource(scheme, model, isTrue);
				} else {
					differentUserTypeAndDataSource(scheme, model, isTrue);
				}
			}
		}

	}

	/**
	 * Gets a token by logging in at userurl with the phone number and decoded password. It posts
	 * the model number with the RPT report type to dimensionInfo and builds one row per returned
	 * entry.
	 */
	private void differentUserTypeAndDataSource(DynamicObject scheme, DynamicObject model, boolean isTrue) {
		String dataSource = model.getString("datasource");		
		String phoneNumber = model.getString("phonenumber");
		String userUrl = model.getString("userurl");
		KAESEncrypter ken = new KAESEncrypter();
		String password = ken.decode(model.getString("password"));		
		String loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl,
				dataSource, phoneNumber, password);
		Map<String, String> requestHeader = new HashMap<>(4);
		// The token is sent in the accessToken header.
		requestHeader.put("accessToken", loginToken);
		Map<String, Object> params = new HashMap<>();
		params.put("number", model.getString("number"));
		// The RPT type tells the service which kind of report model's dimensions to return.
		params.put("reportType", ApplicationTypeEnum.RPT.index);
		try {
			String fullUrl = userUrl + "/kapi/app/cm/dimensionInfo";
			String paramStr = JSONObject.toJSONString(params);
			String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, 1000, 1800000);
			ApiResult res = JSONObject.parseObject(response, ApiResult.class);
			// An unsuccessful reply raises an error with the service message, which the catch
			// below wraps as cause.
			if (!res.getSuccess()) {
				throw new KDException(BosErrorCode.systemError,
						"get dimensionInfo error" + res.getMessage());
			}
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> data = (List<Map<String, Object>>) res.getData();
			// Nothing is saved for a null or empty list, leaving the scheme empty so a later call
			// fetches again.
			if (data != null && data.size() > 0) {
				DynamicObject[] waitSave = new DynamicObject[data.size()];
				int i = 0;
				for (Map<String, Object> datum : data) {
					DynamicObject basedataList = BusinessDataServiceHelper
							.newDynamicObject("bcm_isbaseentlist");
					basedataList.set("number", datum.get("number"));
					basedataList.set("name", datum.get("name"));
					// The entry's membermodel is stored as entitynumber, the value
					// getDimEntityName returns.
					basedataList.set("entitynumber", datum.get("membermodel"));
					basedataList.set("scheme", scheme);
					basedataList.set("issys", isTrue);
					basedataList.set("creator", RequestContext.get().getUserId());
					basedataList.set("createtime", new Date());
					waitSave[i] = basedataList;
					i++;
				}
				// The whole array is saved in one call once every entry is built.
				SaveServiceHelper.save(waitSave);
			}
		} catch (Exception e) {
			// Request, parsing and save failures all surface under one message, with the first
			// exception kept as cause.
			throw new KDException(e, BosErrorCode.systemError, "get dimensionInfo error");
		}
	}

	/**
	 * Builds one row per bcm_dimension of the modelsource model, copying number, name and
	 * membermodel. A model with no dimensions leads to saving an empty array.
	 */
	private void sameUserTypeAndDataSource(DynamicObject scheme, DynamicObject model, boolean isTrue) {
		Long modelSourceId = model.getLong("modelsource");
		QFilter modelId = new QFilter("model", QCP.equals, modelSourceId);
		DynamicObjectCollection dimDyns = QueryServiceHelper.query("bcm_dimension",
				"membermodel,number,name", modelId.toArray());
		DynamicObject[] waitSave = new DynamicObject[dimDyns.size()];
		for (int i = 0; i < dimDyns.size(); i++) {
			DynamicObject basedataList = BusinessDataServiceHelper
					.newDynamicObject("bcm_isbaseentlist");
			basedataList.set("number", dimDyns.get(i).getString("number"));
			basedataList.set("name", dimDyns.get(i).getString("name"));
			basedataList.set("entitynumber", dimDyns.get(i).getString("membermodel"));
			basedataList.set("scheme", scheme);
			basedataList.set("issys", isTrue);
			basedataList.set("creator", RequestContext.get().getUserId());
			basedataList.set("createtime", new Date());
			waitSave[i] = basedataList;
		}
		SaveServiceHelper.save(waitSave);
	}

	@Override
	public Map<String/* 原维度编码 */, DynamicObject/* 目标端维度 */> checkDimNumbers(DynamicObject scheme) {

		if (null != scheme) {
			long schemeId = scheme.getLong("id");
			// The scheme's rows come from the cache and are keyed by number. Duplicate numbers
			// make Collectors.toMap throw IllegalStateException.
			Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist",
					new QFilter[] { new QFilter("scheme", QCP.equals, schemeId) });
			if (dimensions != null && dimensions.size() > 0)
				return dimensions.values().stream()
						.collect(Collectors.toMap(v -> v.getString("number"), v -> v));
		}
		// Returned for a null scheme or when the scheme has no rows.
		return new HashMap<>();
	}

	/**
	 * 返回可执行的补齐的维度
	 */
	@Override
	public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
		// Nothing can be completed here, so the map is always empty.
		return new HashMap<>();
	}

	/**
	 * 源维度在目标维度中UNKNOW默认编码定义
	 */
	@Override
	public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
		// No defaults are produced because no dimension is completed.
		return new String[][] {};
	}

	/**
	 * 获取转换为编码的属性
	 */
	@Override
	public String byFrom() {
		// Null names no attribute for code conversion.
		return null;
	}

	/**
	 * 合并成员的运算顺序【如：政策+产品线，合并维度成员时，先产品线维度后执政策维度】
	 * 
	 * String[维度编码，对应用户字典字段】
	 */
	@Override
	public String[][] getCombineSeq() {
		// An empty array means no combine order applies.
		return new String[][] {};
	}

}
