/*
 * Creates, updates and deletes share-ratio records for a shareholder and investee pair in two
 * stores: static ratios in bcm_invrelation and dynamic opening, change and closing ratios in
 * bcm_dynamicstockratio. The save paths query existing rows in the same model, scenario, year,
 * period and organisation, then pick the row matching the pair. If none matches, they build a new
 * object numbered one past the highest sequence; otherwise they load and update the match. They
 * then run the validator, throw KDBizException with the joined messages, and only after that save.
 * The create paths write the member ids that cvtInvrelationId fills in from numbers, so that
 * conversion has to run first. Ratios are rounded HALF_UP to a decimal accuracy held in one static
 * field shared by all instances.
 */
package kd.fi.bcm.business.invest.invratio;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class InvRelationScaleService  {

	/**
	 * Logs how many rows the soft-delete methods marked, and the reflection or IO failures caught
	 * in checkDimWritePerm.
	 */
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);

	/**
	 * Number of decimal places used for every stored ratio, for example 33.335 is stored as 33.34
	 * with the default of 2.
	 */
	private static int accuracy = 2;

	/**
	 * Writes the static field, so a change made through one instance alters rounding for every
	 * later save in the same JVM, not just this instance.
	 */
	public void setAccuracy(int accuracy) {
		InvRelationScaleService.accuracy = accuracy;
	}

	/**
	 * Fails when both type and category are blank. A known relation code with the relation
	 * category is replaced in place by the enum's type value. Any other value must exist as a
	 * change-type record with that number in the model. The message is built up first and thrown
	 * once at the end.
	 */
	public void checkRelationType(InvRelationScaleInfo invRelationRatio) {
		String categorized = invRelationRatio.getCategorized();
		String relationType = invRelationRatio.getRelationType();
		StringBuilder msgSb = new StringBuilder();
		if (StringUtils.isBlank(relationType) && StringUtils.isBlank(categorized)) {
			msgSb.append(ResManager.loadKDString("股比类型或类型分类不能为空！", "InvExtDataServiceHelper_1", "fi-bcm-business"));
		} else {
			Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
			//类型属于关系类型分类时，转换为对应的关系类型
			if (code2InvRelaTypeEnum.containsKey(relationType) && InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
				invRelationRatio.setRelationType(code2InvRelaTypeEnum.get(relationType).getType());
			} else {
				//判断类型是否存在于当前体系的变动类型中
				QFilter qFilter = new QFilter("model", "=", invRelationRatio.getModel());
				qFilter.and("number", "=", relationType);
				qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
				if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter})) {
					msgSb.append(String.format(ResManager.loadKDString("当前体系不包含%s股比类型!", "InvExtDataServiceHelper_2", "fi-bcm-business"), relationType));
				}
			}
		}
		if (!StringUtils.isBlank(msgSb.toString())) {
			throw new KDBizException(msgSb.toString());
		}
	}



	/**
	 * The relation type on the info object is used as the invrelatype filter, so checkRelationType
	 * should already have converted a relation code into its stored type.
	 */
	public void saveStaticSale(InvRelationScaleInfo invRelationRatio) {
		DynamicObjectCollection staticSales = getStaticScaleDy(invRelationRatio);
		// Rows come back sorted by relaseq descending, so the first row holds the highest
		// sequence; with no rows the maximum is 0 and a new record gets 1.
		int maxRelaseq = CollectionUtils.isNotEmpty(staticSales) ? staticSales.get(0).getInt("relaseq") : 0;
		// Only the first row with both the same shareholder number and the same investee number is
		// reused; the relation type is already fixed by the query filter.
		Optional<DynamicObject> scale = staticSales.stream().filter(dy -> dy.getString("shareholder.number").equals(invRelationRatio.getShareholder())
				&& dy.getString("investeecompany.number").equals(invRelationRatio.getInvestCompany()))
				.findFirst();
		DynamicObject staticSale;
		if (!scale.isPresent()) {
			staticSale = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
			createScaleDy(staticSale, invRelationRatio, maxRelaseq);
			List<String> checkRs;
			//校验
			if (!(checkRs = InvRelationScaleValidator.validateStaticStockRadio(staticSale)).isEmpty()) {
				throw new KDBizException(String.join("\n", checkRs));
			}
		} else {
			// The queried row only carries the selected fields, so the full entity is loaded by id
			// before it is updated and saved.
			staticSale = BusinessDataServiceHelper.loadSingle(scale.get().getLong("id"), "bcm_invrelation");
			updateScaleDy(staticSale, invRelationRatio);
			List<String> checkRs;
			//校验
			if (!(checkRs = InvRelationScaleValidator.validateStaticStockRadioFromLoad(staticSale)).isEmpty()) {
				throw new KDBizException(String.join("\n", checkRs));
			}
		}
		// Reached only when the validator returned no messages, so invalid data is never
		// persisted.
		SaveServiceHelper.save(new DynamicObject[]{staticSale});
	}


	/**
	 * Physically removes rows; unlike deleteStaticSaleLogic, the shareholder and investee
	 * conditions are always part of the filter.
	 */
	public void deleteStaticScale(InvRelationScaleInfo invRelationScaleInfo) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
		qfBuilder.add("scenario", "=", invRelationScaleInfo.getScenario());
		qfBuilder.add("year", "=", invRelationScaleInfo.getYear());
		qfBuilder.add("period", "=", invRelationScaleInfo.getPeriod());
		qfBuilder.add("orgunit.number", "=", invRelationScaleInfo.getOrgUnit());
		qfBuilder.add("shareholder.number", "=", invRelationScaleInfo.getShareholder());
		qfBuilder.add("investeecompany.number", "=", invRelationScaleInfo.getInvestCompany());
		qfBuilder.add("invrelatype", "=", invRelationScaleInfo.getRelationType());
		DeleteServiceHelper.delete("bcm_invrelation", qfBuilder.toArray());
	}

	/**
	 * Soft-deleted rows are not filtered out, so a pair marked isdelete "1" is found here and
	 * brought back by updateScaleDy rather than duplicated.
	 */
	private DynamicObjectCollection getStaticScaleDy(InvRelationScaleInfo invRelationRatio) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationRatio.getModel());
		qfBuilder.add("scenario", "=", invRelationRatio.getScenario());
		qfBuilder.add("year", "=", invRelationRatio.getYear());
		qfBuilder.add("period", "=", invRelationRatio.getPeriod());
		qfBuilder.add("orgunit.number", "=", invRelationRatio.getOrgUnit());
		qfBuilder.add("invrelatype", "=", invRelationRatio.getRelationType());
		ArrayList<String> selectFields = Lists.newArrayList("id", "invrelatype", "shareholder", "shareholder.number", "shareholder.name",
				"investeecompany", "investeecompany.number", "investeecompany.name",
				"confirmscale", "minconfirmscale", "equvscale", "isdelete", "relaseq");
		DynamicObjectCollection staticSales = QueryServiceHelper.query("bcm_invrelation", String.join(",", selectFields), qfBuilder.toArray(), "relaseq desc");
		return staticSales;
	}

	/**
	 * Takes the FINPOWN entry of the confirm-scale map; if that entry is absent, setScale is
	 * called on null and a NullPointerException is thrown.
	 */
	private void updateScaleDy(DynamicObject staticSale, InvRelationScaleInfo invRelationRatio) {
		String relationType = invRelationRatio.getRelationType();
		BigDecimal confirmscale = invRelationRatio.getConfirmScaleMap().get(InvConfirmScaleEnum.FINPOWN.getCode());
		//补齐精度
		confirmscale = confirmscale.setScale(accuracy, RoundingMode.HALF_UP);
		staticSale.set("confirmscale", confirmscale);

		// 少数股东或同级关系取确认比例，其余取100减确认比例
		if (!InvRelaTypeEnum.MinRelaType.getType().equals(relationType) && !InvRelaTypeEnum.SameLevelRelaType.getType().equals(relationType)) {
			staticSale.set("minconfirmscale", BigDecimal.valueOf(100).subtract(confirmscale));
		} else {
			staticSale.set("minconfirmscale", confirmscale);
		}
		// Resets the soft-delete flag, so saving a deleted pair makes it active again.
		staticSale.set("isdelete", "0");
	}

	/**
	 * Fills keys from the resolved ids, audit fields and defaults, then delegates the ratio fields
	 * to updateScaleDy so creation and update round the same way.
	 */
	private void createScaleDy(DynamicObject staticSale, InvRelationScaleInfo invRelationRatio, int maxRelaseq) {
		staticSale.set("scenario", invRelationRatio.getScenario());
		staticSale.set("year", invRelationRatio.getYear());
		staticSale.set("period", invRelationRatio.getPeriod());
		staticSale.set("model", invRelationRatio.getModel());

		staticSale.set("orgunit", invRelationRatio.getOrgUnitId());
		staticSale.set("shareholder", invRelationRatio.getShareholderId());
		staticSale.set("investeecompany", invRelationRatio.getInvestCompanyId());
		staticSale.set("invrelatype", invRelationRatio.getRelationType());

		staticSale.set("creator", RequestContext.get().getUserId());
		staticSale.set("createtime", new Date());
		staticSale.set("modifier", RequestContext.get().getUserId());
		staticSale.set("modifytime", new Date());
		staticSale.set("equvscale", new BigDecimal(0));
		staticSale.set("isusedinvrule", false);
		staticSale.set("isconfirmed", false);
		// Increments only the local copy; for example a current maximum of 5 gives the new row
		// relaseq 6.
		staticSale.set("relaseq", ++maxRelaseq);
		updateScaleDy(staticSale, invRelationRatio);
	}


	/**
	 * The relation type must be a key of the model's change-type map; if it is not,
	 * changeTypeModel is null and getId fails.
	 */
	private void createDynamicDy(DynamicObject dynamicScale, InvRelationScaleInfo invRelationRatio, int maxRelaseq) {
		String relationType = invRelationRatio.getRelationType();
		Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(invRelationRatio.getModel());
		ChangeTypeModel changeTypeModel = invChangetypeModel.get(relationType);

		Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
		Date now = TimeServiceHelper.now();
		dynamicScale.set("model", invRelationRatio.getModel());
		dynamicScale.set("scenario", invRelationRatio.getScenario());
		dynamicScale.set("year", invRelationRatio.getYear());
		dynamicScale.set("period", invRelationRatio.getPeriod());
		// The organisation id goes into the merge field, which the dynamic delete methods filter
		// on as merge.number.
		dynamicScale.set("merge", invRelationRatio.getOrgUnitId());

		dynamicScale.set("shareholder", invRelationRatio.getShareholderId());
		dynamicScale.set("investeecompany", invRelationRatio.getInvestCompanyId());
		dynamicScale.set("invchangetype", changeTypeModel.getId());

		dynamicScale.set("modifierid", userId);
		dynamicScale.set("modifytime", now);
		dynamicScale.set("level", 2);
		dynamicScale.set("seqnum", ++maxRelaseq);
		updateDynamicDy(dynamicScale, invRelationRatio);
	}

	/**
	 * Unlike the static path, the change type is not part of the query, so the match below
	 * compares it along with the shareholder and investee numbers.
	 */
	public void savedynamicScale(InvRelationScaleInfo invRelationScaleInfo) {
		DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(invRelationScaleInfo.getScenario(), invRelationScaleInfo.getYear(),
				invRelationScaleInfo.getPeriod(), Lists.newArrayList("0", "1"), invRelationScaleInfo.getOrgUnitId(), InvDynamicStockRatioConstant.getSelectFields());

		// Sorted by seqnum descending only to read the current maximum from the first element; an
		// empty result gives 0.
		List<DynamicObject> sorts = dynamicObjects.stream().sorted(Comparator.comparing(dy -> ((DynamicObject) dy).getInt("seqnum")).reversed())
				.collect(Collectors.toList());
		int maxRelaseq = CollectionUtils.isNotEmpty(sorts) ? sorts.get(0).getInt("seqnum") : 0;

		Optional<DynamicObject> first = dynamicObjects.stream().filter(dy -> dy.getString("shareholder.number").equals(invRelationScaleInfo.getShareholder())
				&& dy.getString("investeecompany.number").equals(invRelationScaleInfo.getInvestCompany())
				&& dy.getString("invchangetype.number").equals(invRelationScaleInfo.getRelationType())).findFirst();
		DynamicObject dynamicScale;
		if (!first.isPresent()) {
			dynamicScale = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
			createDynamicDy(dynamicScale, invRelationScaleInfo, maxRelaseq);
			List<String> checkRs;
			//校验
			if (!(checkRs = InvRelationScaleValidator.validateDynamicStockRadio(dynamicScale)).isEmpty()) {
				throw new KDBizException(String.join("\n", checkRs));
			}
		} else {
			dynamicScale = BusinessDataServiceHelper.loadSingle(first.get().getLong("id"), "bcm_dynamicstockratio");
			updateDynamicDy(dynamicScale, invRelationScaleInfo);
			List<String> checkRs;
			//校验
			if (!(checkRs = InvRelationScaleValidator.validateDynamicStockRadioFromLoad(dynamicScale)).isEmpty()) {
				throw new KDBizException(String.join("\n", checkRs));
			}
		}
		SaveServiceHelper.save(new DynamicObject[]{dynamicScale});
	}

	/**
	 * Physical delete of dynamic rows; all key conditions, including shareholder and investee, are
	 * always applied.
	 */
	public void deleteDynamicScale(InvRelationScaleInfo invRelationScaleInfo) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
		qfBuilder.add("scenario", "=", invRelationScaleInfo.getScenario());
		qfBuilder.add("year", "=", invRelationScaleInfo.getYear());
		qfBuilder.add("period", "=", invRelationScaleInfo.getPeriod());
		qfBuilder.add("merge.number", "=", invRelationScaleInfo.getOrgUnit());
		qfBuilder.add("shareholder.number", "=", invRelationScaleInfo.getShareholder());
		qfBuilder.add("investeecompany.number", "=", invRelationScaleInfo.getInvestCompany());
		qfBuilder.add("invchangetype.number", "=", invRelationScaleInfo.getRelationType());
		DeleteServiceHelper.delete("bcm_dynamicstockratio", qfBuilder.toArray());
	}


	/**
	 * Each of the three ratios is optional: a missing map entry leaves that field as it was, so an
	 * update can change just the opening, change or closing value.
	 */
	private void updateDynamicDy(DynamicObject dynamicScale, InvRelationScaleInfo invRelationScaleInfo) {
		BigDecimal confirmopenscale = invRelationScaleInfo.getConfirmScaleMap().get(InvConfirmScaleEnum.FINBEGPOWN.getCode());
		BigDecimal confirmchangescale = invRelationScaleInfo.getConfirmScaleMap().get(InvConfirmScaleEnum.FINMOVPOWN.getCode());
		BigDecimal confirmsharescale = invRelationScaleInfo.getConfirmScaleMap().get(InvConfirmScaleEnum.FINENDPOWN.getCode());
		if (Objects.nonNull(confirmopenscale)) {
			//补齐精度
			confirmopenscale = confirmopenscale.setScale(accuracy, RoundingMode.HALF_UP);
			dynamicScale.set("confirmopenscale", confirmopenscale);
		}
		if (Objects.nonNull(confirmchangescale)) {
			//补齐精度
			confirmchangescale = confirmchangescale.setScale(accuracy, RoundingMode.HALF_UP);
			dynamicScale.set("confirmchangescale", confirmchangescale);
		}
		if (Objects.nonNull(confirmsharescale)) {
			//补齐精度
			confirmsharescale = confirmsharescale.setScale(accuracy, RoundingMode.HALF_UP);
			dynamicScale.set("confirmsharescale", confirmsharescale);
		}
		// Every save, new or existing, writes status "0".
		dynamicScale.set("status", "0");
	}


	/**
	 * Resolves the organisation and investee numbers in the entity dimension and the shareholder
	 * number in the intercompany dimension of the model, then stores the ids on the info object
	 * for the create paths.
	 */
	public void cvtInvrelationId(InvRelationScaleInfo invRelationRatio) {
		String modelNumber = MemberReader.findModelNumberById(invRelationRatio.getModel());
		IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(modelNumber, invRelationRatio.getOrgUnit());
		IDNumberTreeNode investeecompany = MemberReader.findEntityMemberByNum(modelNumber, invRelationRatio.getInvestCompany());
		Long investeecompanyId = investeecompany.getId();
		IDNumberTreeNode shareHolderMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(invRelationRatio.getModel()), DimTypesEnum.INTERCOMPANY.getNumber(), invRelationRatio.getShareholder());
		invRelationRatio.setOrgUnitId(orgnode.getId());
		invRelationRatio.setInvestCompanyId(investeecompanyId);
		invRelationRatio.setShareholderId(shareHolderMember.getId());
	}

	/**
	 * Soft delete: a null shareholder or investee drops that condition, which widens the match to
	 * every pair in the scope for this relation type.
	 */
	public void deleteStaticSaleLogic(InvRelationScaleInfo invRelationScaleInfo) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
		qfBuilder.add("scenario", "=", invRelationScaleInfo.getScenario());
		qfBuilder.add("year", "=", invRelationScaleInfo.getYear());
		qfBuilder.add("period", "=", invRelationScaleInfo.getPeriod());
		qfBuilder.add("orgunit.number", "=", invRelationScaleInfo.getOrgUnit());
		addQfIfNotNull(qfBuilder, "shareholder.number", invRelationScaleInfo.getShareholder());
		addQfIfNotNull(qfBuilder, "investeecompany.number", invRelationScaleInfo.getInvestCompany());
		qfBuilder.add("invrelatype", "=", invRelationScaleInfo.getRelationType());
		// Rows already marked deleted are excluded, so the logged count covers only rows changed
		// by this call.
		qfBuilder.add("isdelete", "!=", "1");
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invrelation", "id,isdelete", qfBuilder.toArray());
		for (DynamicObject dynamicObject : load) {
			dynamicObject.set("isdelete", "1");
		}
		// With no matching rows this saves an empty array and logs a count of 0.
		SaveServiceHelper.save(load);
		log.info(String.format(ResManager.loadKDString("成功删除静态股比%1$s条。", "InvRelationScaleService_1", "fi-bcm-business"), load.length));
	}


	/**
	 * Same soft-delete pattern as the static variant, but it marks rows with the DISABLE status
	 * code and filters by merge and change-type number.
	 */
	public void deleteDynamicScaleLogic(InvRelationScaleInfo invRelationScaleInfo) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
		qfBuilder.add("scenario", "=", invRelationScaleInfo.getScenario());
		qfBuilder.add("year", "=", invRelationScaleInfo.getYear());
		qfBuilder.add("period", "=", invRelationScaleInfo.getPeriod());
		qfBuilder.add("merge.number", "=", invRelationScaleInfo.getOrgUnit());
		addQfIfNotNull(qfBuilder, "shareholder.number", invRelationScaleInfo.getShareholder());
		addQfIfNotNull(qfBuilder, "investeecompany.number", invRelationScaleInfo.getInvestCompany());
		qfBuilder.add("invchangetype.number", "=", invRelationScaleInfo.getRelationType());
		// Already disabled rows are skipped, so the logged count covers only rows changed by this
		// call.
		qfBuilder.add("status", "!=", InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode());
		String selectProperties = String.join(",", "id", "status");
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_dynamicstockratio", selectProperties, qfBuilder.toArray());
		for (DynamicObject dynamicObject : load) {
			dynamicObject.set("status", InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode());
		}
		SaveServiceHelper.save(load);
		log.info(String.format(ResManager.loadKDString("成功删除动态股比%1$s条。", "InvRelationScaleService_2", "fi-bcm-business"), load.length));
	}

	/**
	 * Uses the annotated fields of the info object's runtime class to collect null and existence
	 * errors, then member permission errors, into one map. Permission entries overwrite null and
	 * existence entries that use the same key. Any entry fails the check with the map printed as
	 * JSON.
	 */
	public void checkDimWritePerm(InvRelationScaleInfo invRelationRatio) {
		Class<?> ratioClass = invRelationRatio.getClass();
		Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap = InvRelationSearchService.getAnnotation2FieldMap(ratioClass);
		try {
			Map<String, String> maps = InvRelationSearchService.nullAndExistsCheck(invRelationRatio, invRelationRatio.getModel(), annotation2FieldMap);
			maps.putAll(InvRelationSearchService.memberPermCheck(invRelationRatio, invRelationRatio.getModel(), annotation2FieldMap));
			if (!maps.isEmpty()) {
				throw new KDBizException(String.format(ResManager.loadKDString("校验不通过:%1$S", "InvRelationScaleService_3", "fi-bcm-business"), JSONUtils.toString(maps)));
			}
		} catch (IllegalAccessException | IOException e) {
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Adds an equality condition only for a non-null value; the parameter name aside, it is used
	 * for both the shareholder and investee fields.
	 */
	private void addQfIfNotNull(QFBuilder qfBuilder, String field, String investCompany) {
		if (Objects.nonNull(investCompany))
			qfBuilder.add(field, "=", investCompany);
	}

}
