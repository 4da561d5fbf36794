/*
 * Validates investment shareholding-ratio records held as DynamicObjects and returns the messages
 * produced. Each public method builds an InvShareholdingValidator for the record's model, queues
 * checks as lambdas in an InvValidateHelper, and calls doValidate on the same record last, so no
 * queued check runs before that call. The dynamic and static methods check required base data,
 * ratio fields, organisation rules and entity permissions, while the FromLoad methods keep only
 * the field and ratio checks. The static methods choose the ratio-sum rule from the numeric
 * relation type. Permission maps are cached per thread and model.
 */
package kd.fi.bcm.business.invest.invratio;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class InvRelationScaleValidator {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private InvRelationScaleValidator() {
	}

	public static List<String> validateDynamicStockRadio(DynamicObject dynamicObject) {
		// The model id builds the validator and keys the permission cache used by the last two
		// checks.
		final long modelId = dynamicObject.getLong("model");

		InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);

		// Labels are loaded once and reused by several lambdas, so each field carries the same
		// name in every message about it.
		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationScaleValidator_0", "fi-bcm-business");

		String merge = ResManager.loadKDString("合并节点","InvRelationScaleValidator_1",
				"fi-bcm-business");

		String confirmOpen = ResManager.loadKDString("确认期初持股比例","InvRelationScaleValidator_2",
				"fi-bcm-business");

		String confirmShare = ResManager.loadKDString("确认期末持股比例","InvRelationScaleValidator_3",
				"fi-bcm-business");

		String shareHolderPropName = ResManager.loadKDString("投资单位","InvRelationScaleValidator_4",
				"fi-bcm-business");

		// Checks are queued in the order of these add calls. getPermMap sits inside the lambdas,
		// so the permission lookup happens only when doValidate invokes those checks.
		InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
				.add(() -> validator.baseDataNotNull("model",
						ResManager.loadKDString("体系","InvRelationScaleValidator_5","fi-bcm-business")))
				.add(() -> validator.baseDataNotNull("scenario",
						ResManager.loadKDString("情景","InvRelationScaleValidator_6","fi-bcm-business")))
				.add(() -> validator.baseDataNotNull("year",
						ResManager.loadKDString("财年","InvRelationScaleValidator_7","fi-bcm-business")))
				.add(() -> validator.baseDataNotNull("period",
						ResManager.loadKDString("期间","InvRelationScaleValidator_8","fi-bcm-business")))
				.add(() -> validator.baseDataNotNull("merge", merge))
				.add(() -> validator.baseDataNotNull("shareholder", shareHolderPropName))
				.add(() -> validator.baseDataNotNull("investeecompany", investedCompanyPropName))
				.add(() -> validator.baseDataNotNull("invchangetype",
						ResManager.loadKDString("变动类型","InvRelationScaleValidator_9",
								"fi-bcm-business")))
				.add(() -> validator.notNull("confirmopenscale", confirmOpen))
				.add(() -> validator.notNull("confirmsharescale", confirmShare))
				.add(() -> validator.notNull("confirmchangescale",
						ResManager.loadKDString("确认变动持股比例","InvRelationScaleValidator_10",
								"fi-bcm-business")))
				.add(() -> validator.ratioBetween0To100("confirmopenscale", confirmOpen))
				.add(() -> validator.ratioBetween0To100("confirmsharescale", confirmShare))
				.add(() -> validator.independentOrgIC("shareholder", shareHolderPropName))
				.add(() -> validator.independentOrgEnt("investeecompany", investedCompanyPropName))
				.add(() -> validator.notEqualsOrg("investeecompany",
						"shareholder"))
				.add(() -> validator.entHaveReadwritePerm("merge",getPermMap(modelId),merge))
				.add(() -> validator.entHavePerm("investeecompany",getPermMap(modelId),investedCompanyPropName));
		
		// The record is validated only here, so every lambda above reads its fields at this point.
		return validate.doValidate(dynamicObject);
	}

	/**
	 * Unlike the dynamic method, the merge node is read from orgunit, and the relation type,
	 * confirmed ratio and minority ratio are required.
	 */
	public static List<String> validateStaticStockRadio(DynamicObject dynamicObject) {
		final String minConfirmScale = "minconfirmscale";

		final long modelId = dynamicObject.getLong("model");
		final String invRelaType = "invrelatype";
		// Kept as text because it is compared with the enum's type string below and also parsed as
		// an int.
		final String relaType = dynamicObject.getString(invRelaType);

		InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);

		String investedCompanyPropName = ResManager.loadKDString("被投资单位","InvRelationScaleValidator_0", "fi-bcm-business");

		String merge = ResManager.loadKDString("合并节点","InvRelationScaleValidator_1",
				"fi-bcm-business");

		String shareHolderPropName = ResManager.loadKDString("投资单位","InvRelationScaleValidator_4",
				"fi-bcm-business");

		String investedCompanyKey = "investeecompany";
		String orgUnit = "orgunit";
		String shareholder = "shareholder";
		String confirmScale = "confirmscale";

		String comfirmScalePropName = ResManager.loadKDString("确认持股比例","InvRelationScaleValidator_12",
				"fi-bcm-business");

		// Only the common checks are queued here. The type-dependent checks below are appended
		// before doValidate runs.
		InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
				.add(() -> validator.baseDataNotNull("model",
						ResManager.loadKDString("体系","InvRelationScaleValidator_5","fi-bcm-business")))
				.add(() -> validator.baseDataNotNull("scenario",
						ResManager.loadKDString("情景","InvRelationScaleValidator_6","fi-bcm-business")))
				.add(() -> validator.baseDataNotNull("year",
						ResManager.loadKDString("财年","InvRelationScaleValidator_7","fi-bcm-business")))
				.add(() -> validator.baseDataNotNull("period",
						ResManager.loadKDString("期间","InvRelationScaleValidator_8","fi-bcm-business")))
				.add(() -> validator.baseDataNotNull(orgUnit, merge))
				.add(() -> validator.baseDataNotNull(shareholder, shareHolderPropName))
				.add(() -> validator.baseDataNotNull(investedCompanyKey, investedCompanyPropName))
				.add(() -> validator.notNull(invRelaType,
						ResManager.loadKDString("股比类型","InvRelationScaleValidator_11",
								"fi-bcm-business")))
				.add(() -> validator.notNull(confirmScale, comfirmScalePropName))
				.add(() -> validator.notNull(minConfirmScale,
						ResManager.loadKDString("少数持股比例","InvRelationScaleValidator_13",
								"fi-bcm-business")))
				.add(() -> validator.independentOrgIC(shareholder, shareHolderPropName))
				.add(() -> validator.independentOrgEnt(investedCompanyKey, investedCompanyPropName))
				.add(() -> validator.notEqualsOrg(investedCompanyKey, shareholder))
				.add(() -> validator.entHaveReadwritePerm(orgUnit,getPermMap(modelId),merge))
				.add(() -> validator.entHavePerm(investedCompanyKey,getPermMap(modelId),investedCompanyPropName));
				
		// Resolves the orgunit id to its entity tree node in this model, and the node's id is used
		// in the query filter.
		IDNumberTreeNode baseTreeNode = MemberReader.findEntityMemberById(modelId,
				dynamicObject.getLong(orgUnit));

		// 直接持股时，校验同一合并节点下已有的直接持股关系
		if (InvRelaTypeEnum.DirectRelaType.getType().equals(relaType)) {
			// The filter keeps rows with the same scenario, year, period and merge node that are
			// not flagged deleted. queryAllDirectRela then adds the model and the direct type.
			long sceneId = dynamicObject.getLong("scenario");
			long yearId = dynamicObject.getLong("year");
			long periodId = dynamicObject.getLong("period");
			QFBuilder qfBuilder = new QFBuilder("scenario", "=", sceneId);
			qfBuilder.and("year", "=", yearId);
			qfBuilder.and("period", "=", periodId)
					 .and("isdelete", "=", "0");
			qfBuilder.and(orgUnit, "=", baseTreeNode.getId());
			// This query runs now, while the checks are being built, not inside a lambda, so it
			// always runs for direct relations.
			DynamicObjectCollection directRelaDys = queryAllDirectRela(qfBuilder, modelId);

			// Passes the fetched rows and the shareholder and investee field names to
			// validateDirectInvestee.
			validate.add(() -> validator.validateDirectInvestee(directRelaDys,shareholder,investedCompanyKey));
		}
		// 股比类型小于3时校验确认持股比例与少数持股比例之和，否则只校验少数持股比例
		if(Integer.parseInt(relaType)< 3) {
		    // In this branch the confirmscale not-null check is queued a second time, after the
		    // sum check.
		    validate.add(()->validator.stockRadioSumLessThen100(
		               ResManager.loadKDString("确认持股比例+少数持股比例", "InvRelationScaleValidator_14",
		                            "fi-bcm-business"),confirmScale, minConfirmScale))
		            .add(() -> validator.notNull(confirmScale, comfirmScalePropName));

		}else {
		    validate.add(()->validator.stockRadioSumLessThen100(
		               ResManager.loadKDString("持股比例", "InvRelationScaleValidator_15",
		                            "fi-bcm-business"), minConfirmScale));

		}
		return validate.doValidate(dynamicObject);
	}

	/**
	 * Changes the caller's builder by adding the model and direct-type conditions, so the builder
	 * holds them after the call.
	 */
	private static DynamicObjectCollection queryAllDirectRela(QFBuilder qfBuilder, long modelId) {
		qfBuilder.and("model", "=", modelId)
		.and("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());
		// Only the investee and shareholder numbers and the confirmed ratio are selected from
		// bcm_invrelation.
		DynamicObjectCollection directRelaDyCol = QueryServiceHelper.query("bcm_invrelation", 
				"investeecompany.number,shareholder.number,confirmscale", qfBuilder.toArray());
		return directRelaDyCol;
	}
	
	/**
	 * Builds the map that the permission checks receive: member id as text mapped to a permission
	 * value.
	 */
	private static Map<String, Integer> getPermMap(long modelId) {
		// The key includes the model id, so each model gets its own entry per thread, and both
		// permission checks in one validation share the first result.
		return (Map) ThreadCache.get("InvRelationScaleValidator.getPermMap" + modelId, () -> {
			Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
			// When the model is in the user's limited-model list, an empty map is returned and no
			// member permissions are queried.
			if (modelIds.contains(modelId)) {
				return Collections.emptyMap();
			}
			long dimensionId = queryDimensionId(modelId, PresetConstant.ENTITY_DIM);
			Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimensionId,
					modelId);
			// Keys are turned into strings, for example 1001L becomes "1001", to fit the
			// Map<String, Integer> type the checks take.
			Map<String, Integer> permMap_ = new HashMap();
			permMap.forEach((k, v) -> {
				permMap_.put(String.valueOf(k), v);
			});
			return permMap_;
		});
	}
	
	@SuppressWarnings("deprecation")
	private static long queryDimensionId(Object modelid, String dimNum) {
		QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelid));
		qFilter.and("number", "=", dimNum);

		// Looks up the id through MemberReader, and a null result is turned into 0.
		Long dimensionId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelid), dimNum);
		return dimensionId == null ? 0l : dimensionId;
	}
	
	/**
	 * 导入时的股比校验，不做基础资料与实体权限校验
    */
   public static List<String> validateDynamicStockRadioFromLoad(DynamicObject dynamicObject) {
       Object model = dynamicObject.get("model");
       // The model may be a loaded object, in which case its id field is used, or a boxed id that
       // is unboxed to long.
       final long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : (long) model;
       InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
       
       String confirmOpen = ResManager.loadKDString("确认期初持股比例","InvRelationScaleValidator_2",
				"fi-bcm-business");

		String confirmShare = ResManager.loadKDString("确认期末持股比例","InvRelationScaleValidator_3",
				"fi-bcm-business");
       // Import keeps only the not-null checks on the three confirmed ratios and the 0–100 range
       // checks on the opening and closing ratios.
       InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
               .add(() -> validator.notNull("confirmopenscale", confirmOpen))
               .add(() -> validator.notNull("confirmsharescale", confirmShare))
               .add(() -> validator.notNull("confirmchangescale", 
            		   ResManager.loadKDString("确认变动持股比例", "InvRelationScaleValidator_10", "fi-bcm-business")))
               .add(() -> validator.ratioBetween0To100("confirmopenscale", confirmOpen))
               .add(() -> validator.ratioBetween0To100("confirmsharescale", confirmShare));

       // Returns the messages from the queued ratio checks.
       return validate.doValidate(dynamicObject);
   }
   
   /**
    * 导入时的股比校验，不做基础资料与实体权限校验
    */
   public static List<String> validateStaticStockRadioFromLoad(DynamicObject dynamicObject) {
       // Field key shared by the not-null check and the ratio checks below.
       final String minConfirmScale = "minconfirmscale";

       Object model = dynamicObject.get("model");
       final long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : (long) model;

       // May be null or non-numeric text, and parseRelaType handles both cases instead of
       // Integer.parseInt.
       final String relaType = dynamicObject.getString("invrelatype");
      
       InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);

       String confirmScale = "confirmscale";
       String comfirmScalePropName = ResManager.loadKDString("确认持股比例","InvRelationScaleValidator_12",
				"fi-bcm-business");
       // The three not-null checks are queued first, so they run whether or not a ratio rule is
       // added.
       InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
               .add(() -> validator.notNull("invrelatype",
						ResManager.loadKDString("股比类型","InvRelationScaleValidator_11",
								"fi-bcm-business")))
				.add(() -> validator.notNull(confirmScale, comfirmScalePropName))
				.add(() -> validator.notNull(minConfirmScale,
						ResManager.loadKDString("少数持股比例","InvRelationScaleValidator_13",
								"fi-bcm-business")));

       // A missing or non-numeric invrelatype skips the type-dependent ratio rules; a missing one
       // gets the queued "股比类型" message.
       Integer relaTypeNum = parseRelaType(relaType);
       // Returns with only the three not-null checks queued.
       if (relaTypeNum == null) {
           return validate.doValidate(dynamicObject);
       }
       // For example, type 1 checks confirmscale plus minconfirmscale, and type 4 checks only
       // minconfirmscale.
       if(relaTypeNum < 3) {
           validate.add(()->validator.stockRadioSumLessThen100(
                                 ResManager.loadKDString("确认持股比例+少数持股比例", "InvRelationScaleValidator_14",
                                        "fi-bcm-business"),confirmScale, minConfirmScale))
                   .add(() -> validator.notNull(confirmScale, comfirmScalePropName));
   
       }else {
           // Only the minority ratio goes into this sum check.
           validate.add(()->validator.stockRadioSumLessThen100(
                    ResManager.loadKDString("持股比例", "InvRelationScaleValidator_15",
                             "fi-bcm-business"), minConfirmScale));
   
       }
       // Runs the not-null checks together with the ratio rule chosen above.
       return validate.doValidate(dynamicObject);
   }

   /**
    * Turns the relation type into an Integer, or null when it cannot be parsed.
    */
   private static Integer parseRelaType(String relaType) {
       try {
           // For example, "2" gives 2. Null, an empty string, "a" or " 2" make Integer.valueOf
           // throw NumberFormatException.
           return Integer.valueOf(relaType);
       } catch (NumberFormatException e) {
           // Null tells the caller to skip the ratio rules.
           return null;
       }
   }
}
