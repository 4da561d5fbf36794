/*
 * Validates one shareholding relation received through an API call and stores it as a
 * bcm_invsharerela record. save builds the record field by field through the valid* methods; each
 * checks one input, looks up the referenced model, company, shareholder, currency, change type or
 * share case, and writes the resolved id onto the record. Later steps read what earlier ones
 * wrote, so the call order in save matters. validInvRelaFromDb then loads the stored relations of
 * the same investee company and share case, checks dates, derives the change scale and runs the
 * control and 100% checks. doSave writes the new and reloaded rows in one transaction, and any
 * failure in save comes back as a failed InvResultDTO carrying the exception message.
 */
package kd.fi.bcm.business.invest.api.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.invest.api.dto.InvResultDTO;
import kd.fi.bcm.business.invest.api.dto.InvShareRelaDTO;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvShareRelaConstant;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * api 投资关系信息
 */
public class InvShareRelaHelper {
	/**
	 * Shared watch logger: save starts its timer with startWatch and ends it with infoEnd, logging
	 * the request as JSON on entry and the result on exit.
	 */
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvShareRelaHelper.class);

	/**
	 * validMustInput runs before any lookup, so missing fields fail before any query. validModel
	 * must run before validInvestedCompany, which calls dto.getModelId().toString(). Model,
	 * sharecase, investeecompany, investdate and sharescale must all be set on dy before
	 * validInvRelaFromDb, because selectRelationFromDB and the date and scale logic read them from
	 * dy. Every exception is caught and returned as InvResultDTO.fail with its message, so callers
	 * must inspect the result instead of expecting a throw.
	 */
	public static InvResultDTO save(InvShareRelaDTO invShareRelaDTO) {
		InvResultDTO result = InvResultDTO.success("");
		log.startWatch();
		log.info(String.format("InvShareRelaHelper.save  request  param:%s", ObjectSerialUtil.toJson(invShareRelaDTO)));
		try {
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela");
			validMustInput(invShareRelaDTO);
			// 创建人 创建时间 修改人 修改时间
			Date now = TimeServiceHelper.now();
			// Creator and modifier take the same user and the same timestamp because this record
			// is new.
			long currUserId = RequestContext.get().getCurrUserId();
			dy.set("creatorid", currUserId);
			dy.set("createtime", now);
			dy.set("modifierid", currUserId);
			dy.set("modifytime", now);

			// 字段校验
			dy.set("remark", invShareRelaDTO.getRemark());
			validModel(invShareRelaDTO, dy);
			validInvestedCompany(invShareRelaDTO, dy);
			validShareHolder(invShareRelaDTO, dy);
			validInvChangeType(invShareRelaDTO, dy);
			validInvDate(invShareRelaDTO, dy);
			validInvAmount(invShareRelaDTO, dy);
			validShareScale(invShareRelaDTO, dy);
			validShareCase(invShareRelaDTO, dy);

			// The returned set holds the new record plus every stored relation of the same
			// investee and share case, so existing rows are saved again alongside it.
			Set<DynamicObject> data = validInvRelaFromDb(invShareRelaDTO, dy);
			doSave(invShareRelaDTO.getModelId(), data);
		} catch (Exception e) {
			// Only the exception message is logged here; the same text becomes the failure message
			// of the result.
			log.error(String.format("InvShareRelaHelper.save request error:%s", e.getMessage()));
			result = InvResultDTO.fail(e.getMessage());
		}
		log.infoEnd(String.format("InvShareRelaHelper.save request result:%s", ObjectSerialUtil.toJson(result)));
		return result;
	}

	/**
	 * 校验投资关系,从DB校验
	 *
	 * @param invShareRelaDTO 投资关系信息
	 * @param newDy           新增的投资关系对象
	 */
	private static Set<DynamicObject> validInvRelaFromDb(InvShareRelaDTO invShareRelaDTO, DynamicObject newDy) {
		// 是否控制,用于计算新增时投资单位,是否只能有一个控制股东检测
		newDy.set("iscontrol", invShareRelaDTO.isIscontrol() ? "1" : "0");
		// 变动比例
		newDy.set("changescale", invShareRelaDTO.getShareScale());
		Set<DynamicObject> result = new HashSet<>(16);
		DynamicObject[] relations = selectRelationFromDB(newDy);
		// With no stored relation for this investee and share case, the new record is saved alone,
		// and neither the date checks nor the control and 100% checks run.
		if (relations != null && relations.length > 0) {
			// 按投资单位分组,取投资日期最大的记录
			Map<String, Optional<DynamicObject>> maxDateGroup = Arrays.stream(relations)
					.collect(Collectors.groupingBy(InvShareRelaService::getShareholderNumber, Collectors.maxBy(Comparator.comparing(dy -> dy.getDate("investdate")))));
			// 判断是否存在
			Optional<DynamicObject> objectOptional = maxDateGroup.getOrDefault(invShareRelaDTO.getShareHolderNum(), Optional.empty());
			// Only this shareholder's latest stored record matters, and the new investdate must be
			// strictly later than it. Both dates pass through truncateDate, so two times on the
			// same day count as the same date. After the checks, changescale becomes the new scale
			// minus the stored one: for example, a stored sharescale of 30 with a request of 45
			// gives 15, and a request of 20 gives -25.
			if (objectOptional.isPresent()) {
				if (DateTimeUtils.truncateDate(objectOptional.get().getDate("investdate")).equals(DateTimeUtils.truncateDate(newDy.getDate("investdate")))) {
					throw new KDBizException(ResManager.loadKDString("投资单位+被投资单位+投资日期组合已存在，不能重复新增。", "InvShareRelaHelper_1", "fi-bcm-business"));
				} else if (DateTimeUtils.truncateDate(objectOptional.get().getDate("investdate")).after(DateTimeUtils.truncateDate(newDy.getDate("investdate")))) {
					throw new KDBizException(String.format(ResManager.loadKDString("投资日期不能小于该投资单位已有的最大投资日期[%1$s]。", "InvShareRelaHelper_2", "fi-bcm-business"), DateTimeUtils.format(objectOptional.get().getDate("investdate"), "yyyy-MM-dd")));
				}
				// 变动比例,接口传入的是期末持股比例,减去已有的持股比例
				newDy.set("changescale", invShareRelaDTO.getShareScale().subtract(objectOptional.get().getBigDecimal("sharescale")));
			}
			// A mutable copy is needed because Arrays.asList returns a fixed-size list that would
			// reject adding newDy.
			List<DynamicObject> allRelations = new ArrayList<>(Arrays.asList(relations));
			allRelations.add(newDy);
			// The control and 100% checks run over the stored relations and the new record, the list that is saved.
			InvShareRelaService.groupCollectBeforeCheckControlAndSumShareScale(allRelations
					, (shareholderConfigMap, calculateUtil) -> InvShareRelaService.buildControlSumAndShareScaleSumThenCheck(shareholderConfigMap, calculateUtil
						, controlSum -> {
					// controlSum counts the controlling shareholders in the checked group. More
					// than one rejects the save, and the message cites the date returned by
					// getCheckingDate.
					if (controlSum > 1) {
						String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
						throw new KDBizException(String.format(ResManager.loadKDString("该期【%1$s】存在多个控制股东，请修改成一个，关注是否受已有的股权关系影响。", "InvShareRelaHelper_28", "fi-bcm-business"), investDate));
					}
				}
						, shareScaleSum -> {
					// The check rejects only when the sum is above 100, so exactly 100 passes: 60
					// plus 40 is allowed, while 60 plus 45 is not.
					if (new BigDecimal("100").compareTo(shareScaleSum) < 0) {
						String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
						throw new KDBizException(String.format(ResManager.loadKDString("第【%1$s】期的投资比例总额超过100%%，请修改，关注是否受已有的股权关系影响。", "InvShareRelaHelper_29", "fi-bcm-business"), investDate));
					}
				}
			));

			// Stored rows carry their loaded ids, so doSave routes them to update, while newDy
			// goes to insert.
			result.addAll(allRelations);
		} else {
			result.add(newDy);
		}
		return result;
	}

	/**
	 * Loads every stored relation with the same isolation filter (model and share case) and the
	 * same investee company, whatever its shareholder. Besides the unique-combination and
	 * updatable fields, it selects id, changescale, creatorid and createtime, so the loaded
	 * objects still carry these values when validInvRelaFromDb returns them for re-saving.
	 */
	private static DynamicObject[] selectRelationFromDB(DynamicObject invShareRela) {
		QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(invShareRela.getLong("model"), invShareRela.getLong("sharecase"));
		qfBuilder.and("investeecompany", "=", invShareRela.getLong("investeecompany.id"));
		String selectProperties = new StringJoiner(",")
				// 唯一主键组合
				.add(String.join(",", InvShareRelaConstant.uniqueCombo()))
				// 其余更新字段
				.add(String.join(",", InvShareRelaConstant.otherUpdateField()))
				// id 字段
				.add("id")
				// 变动比例
				.add("changescale")
				//创建人
				.add("creatorid")
				//创建时间
				.add("createtime")
				.toString();
		return InvShareRelaService.loadInvShareRela(selectProperties, qfBuilder);
	}

	/**
	 * 验证权益方案
	 */
	private static void validShareCase(InvShareRelaDTO dto, DynamicObject dy) {
		// A blank share case code falls back to the number defaultInvest. The lookup is limited to
		// the request's model, so the same code under another model does not match.
		String shareCaseNum = StringUtils.isEmpty(dto.getShareCaseNum()) ? "defaultInvest" : dto.getShareCaseNum();
		QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
		qf.add("number", "=", shareCaseNum);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number", qf.toArray());
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("权益方案编码不正确。", "InvShareRelaHelper_3", "fi-bcm-business"));
		}
		dy.set("sharecase", dynamicObject.getLong("id"));
	}

	/**
	 * 检测必填字段
	 *
	 * @param dto 投资关系dto
	 */
	private static void validMustInput(InvShareRelaDTO dto) {
		//	模型
		if (dto.getModelId() == null) {
			throw new KDBizException(ResManager.loadKDString("体系不能为空。", "InvShareRelaHelper_4", "fi-bcm-business"));
		}
		// 投资币别编码
		if (StringUtils.isEmpty(dto.getHolderCurrencyNum())) {
			throw new KDBizException(ResManager.loadKDString("投资币别编码不能为空。", "InvShareRelaHelper_5", "fi-bcm-business"));
		}
		//被投资单位不能为空
		if (StringUtils.isEmpty(dto.getInvesteeCompanyNum())) {
			throw new KDBizException(ResManager.loadKDString("被投资单位不能为空。", "InvShareRelaHelper_6", "fi-bcm-business"));
		}
		// 投资单位
		if (StringUtils.isEmpty(dto.getShareHolderNum())) {
			throw new KDBizException(ResManager.loadKDString("投资单位编码不能为空。", "InvShareRelaHelper_7", "fi-bcm-business"));
		}
		//投资单位和被投资单位不能相同
		if (Objects.equals(dto.getInvesteeCompanyNum(), dto.getShareHolderNum())) {
			throw new KDBizException(ResManager.loadKDString("投资单位不能与被投资单位相同。", "InvShareRelaHelper_8", "fi-bcm-business"));
		}
		// 变更类型编码
		if (StringUtils.isEmpty(dto.getInvChangeTypeNum())) {
			throw new KDBizException(ResManager.loadKDString("变更类型编码不能为空。", "InvShareRelaHelper_9", "fi-bcm-business"));
		}
		//投资日期
		if (dto.getInvestDate() == null) {
			throw new KDBizException(ResManager.loadKDString("投资日期不能为空。", "InvShareRelaHelper_10", "fi-bcm-business"));
		}
		//是否达成控制
		if (dto.isIscontrol() == null) {
			throw new KDBizException(ResManager.loadKDString("是否达成控制不能为空。", "InvShareRelaHelper_11", "fi-bcm-business"));
		}
		//备注不能超过200字符
		if (dto.getRemark() != null && dto.getRemark().length() > 200) {
			throw new KDBizException(ResManager.loadKDString("备注长度超过200字符。", "InvShareRelaHelper_12", "fi-bcm-business"));
		}
	}

	/**
	 * 验证期末持股比例
	 */
	private static void validShareScale(InvShareRelaDTO dto, DynamicObject dy) {
		if (dto.getShareScale() == null) {
			throw new KDBizException(ResManager.loadKDString("体系不能为空。", "InvShareRelaHelper_4", "fi-bcm-business"));
		}
		// The range is inclusive at both ends: 0 and 100 pass, while -0.1 and 100.01 fail. Within
		// the range, a BigDecimal scale over 15 is rejected. For example, 33.3333 has scale 4 and
		// passes; trailing zeros count, so 50.00 has scale 2.
		if (dto.getShareScale().compareTo(new BigDecimal("100")) <= 0 && dto.getShareScale().compareTo(BigDecimal.ZERO) >= 0) {
			if (dto.getShareScale().scale() > 15) {
				throw new KDBizException(ResManager.loadKDString("期末持股比例的小数不能超过15位。", "InvShareRelaHelper_14", "fi-bcm-business"));
			}
			dy.set("sharescale", dto.getShareScale());
		} else {
			throw new KDBizException(ResManager.loadKDString("期末持股比例必须在0~100%之间。", "InvShareRelaHelper_13", "fi-bcm-business"));
		}
	}


	/**
	 * 验证投资金额
	 */
	private static void validInvAmount(InvShareRelaDTO dto, DynamicObject dy) {
		// A missing amount is stored as zero. A false result from checkAmountOutOfRange means
		// rejection, with a message stating precision [17,4].
		BigDecimal amount = dto.getInvestAmount() == null ? BigDecimal.ZERO : dto.getInvestAmount();
		if (!InvestUtils.checkAmountOutOfRange(amount)) {
			throw new KDBizException(ResManager.loadKDString("投资金额数值越界,精度应为[17,4]。", "InvShareRelaHelper_15", "fi-bcm-business"));
		}
		dy.set("investamount", amount);
	}


	/**
	 * 验证是否达成控制
	 */
	private static void validIsControl(InvShareRelaDTO dto, DynamicObject dy) {
		if (dto.isIscontrol() == null) {
			throw new KDBizException(ResManager.loadKDString("是否达成控制不能为空。", "InvShareRelaHelper_11", "fi-bcm-business"));
		}
		dy.set("iscontrol", dto.isIscontrol() ? "1" : "0");
	}

	/**
	 * 校验投资日期
	 */
	private static void validInvDate(InvShareRelaDTO dto, DynamicObject dy) {
		if (dto.getInvestDate() == null) {
			throw new KDBizException(ResManager.loadKDString("投资日期不能为空。", "InvShareRelaHelper_10", "fi-bcm-business"));
		}
		// The date is stored already truncated, so the saved value and the same-day comparison in
		// validInvRelaFromDb work at the same granularity.
		dy.set("investdate", DateTimeUtils.truncateDate(dto.getInvestDate()));
	}

	/**
	 * 保存动态对象集合
	 */
	public static DynamicObject[] doSave(Long modelId, Set<DynamicObject> dynamicObjects) {
		// Splits the rows by id: 0 means not yet stored and goes to addNew, and any other id goes
		// to update. Both batches and the change-status update run inside one TX.required
		// transaction. On any exception it marks a rollback, logs and rethrows, and
		// try-with-resources closes the handle. The returned array holds every input object in
		// HashSet iteration order.
		Set<DynamicObject> update = Sets.newHashSet();
		Set<DynamicObject> addNew = Sets.newHashSet();
		for (DynamicObject datum : dynamicObjects) {
			if (datum.getLong("id") == 0) {
				addNew.add(datum);
			} else {
				update.add(datum);
			}
		}
		// 手动控制事务
		try (TXHandle tx = TX.required()) {
			try {
				if (!update.isEmpty()) {
					SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
				}
				if (!addNew.isEmpty()) {
					SaveServiceHelper.save(addNew.toArray(new DynamicObject[0]));
				}
				// The change-status update receives both the inserted and the re-saved rows.
				DynamicObject[] savedObjects = dynamicObjects.toArray(new DynamicObject[0]);
				// 修改变更状态
				InvestUtils.updateInvChangeStatus(modelId, savedObjects);
				return savedObjects;
			} catch (Exception e) {
				tx.markRollback();
				log.error(e);
				throw e;
			}
		}
	}

	/**
	 * 验证变更类型
	 */
	private static void validInvChangeType(InvShareRelaDTO dto, DynamicObject dy) {
		if (StringUtils.isEmpty(dto.getInvChangeTypeNum())) {
			throw new KDBizException(ResManager.loadKDString("变更类型编码不能为空。", "InvShareRelaHelper_9", "fi-bcm-business"));
		}
		QFilter qf = new QFilter("number", "=", dto.getInvChangeTypeNum());

		// Change type codes recognised by OrgBizChangeTypeEnum.getEnumByValue4Rule are looked up
		// among rows stored with model 0. Any other code must belong to the request's model.
		if (OrgBizChangeTypeEnum.getEnumByValue4Rule(dto.getInvChangeTypeNum()) != null) {
			qf.and(new QFilter("model", "=", 0L));
		} else {
			qf.and(new QFilter("model", "=", dto.getModelId()));
		}
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invchangetype", "id,number", qf.toArray());
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("变更类型编码不正确。", "InvShareRelaHelper_18", "fi-bcm-business"));
		}
		dy.set("invchangetype", dynamicObject.getLong("id"));
	}

	/**
	 * 验证投资单位
	 */
	private static void validShareHolder(InvShareRelaDTO dto, DynamicObject dy) {
		// 投资单位需为 bcm_icmembertree 中的往来组织
		if (StringUtils.isEmpty(dto.getShareHolderNum())) {
			throw new KDBizException(ResManager.loadKDString("投资单位编码不能为空。", "InvShareRelaHelper_7", "fi-bcm-business"));
		}
		// The shareholder must be found twice: in bcm_icmembertree, whose id and number become the
		// shareholder reference, and in bcm_entitymembertree, with a real storage type, as an
		// independent legal entity.
		QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
		qf.and("number", "=", dto.getShareHolderNum());
		DynamicObject icDy = QueryServiceHelper.queryOne("bcm_icmembertree", "id,number,name", qf.toArray());
		if (icDy == null) {
			throw new KDBizException(ResManager.loadKDString("投资单位编码需要为正确的往来组织编码。", "InvShareRelaHelper_19", "fi-bcm-business"));
		}
		// A new object carrying only id and number serves as the reference value for the
		// shareholder field.
		DynamicObject hoderIcDy = BusinessDataServiceHelper.newDynamicObject("bcm_icmembertree");
		hoderIcDy.set("id", icDy.getLong("id"));
		hoderIcDy.set("number", icDy.getString("number"));
		// 校验币别
		if (StringUtils.isEmpty(dto.getHolderCurrencyNum())) {
			throw new KDBizException(ResManager.loadKDString("投资币别编码不能为空。", "InvShareRelaHelper_20", "fi-bcm-business"));
		}
		IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(dto.getModelId()), dto.getHolderCurrencyNum());
		// MemberReader reports an unknown currency code for this model with id -1.
		if (currencyMember.getId() == -1) {
			throw new KDBizException(ResManager.loadKDString("投资币别编码不正确。", "InvShareRelaHelper_21", "fi-bcm-business"));
		}
		// 投资单位校验,投资单位需为在组织架构的独立法人
		QFBuilder qf2 = new QFBuilder("model", "=", dto.getModelId());
		qf2.add("number", "=", dto.getShareHolderNum());
		qf2.add("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());

		DynamicObject shareHolderDy = QueryServiceHelper.queryOne(
				"bcm_entitymembertree"
				, "id,number,isinnerorg,isindependentorg,currency.id,currency.number"
				, qf2.toArray());
		if (shareHolderDy == null) {
			throw new KDBizException(ResManager.loadKDString("投资单位编码需要为正确的往来组织编码。", "InvShareRelaHelper_19", "fi-bcm-business"));
		} else if (!shareHolderDy.getBoolean("isindependentorg")) {
			throw new KDBizException(ResManager.loadKDString("投资单位必须为必须为独立法人公司。", "InvShareRelaHelper_22", "fi-bcm-business"));
		}
		// 投资单位为内部组织时,币别需与投资单位的一致
		if (shareHolderDy.getBoolean("isinnerorg") && !Objects.equals(shareHolderDy.getString("currency.number"), dto.getHolderCurrencyNum())) {
			throw new KDBizException(String.format(ResManager.loadKDString("投资单位为内部组织，币别应为[%1$s]，而导入的币别是[%2$s]。", "InvShareRelaHelper_23", "fi-bcm-business"), shareHolderDy.getString("currency.number"), dto.getHolderCurrencyNum()));
		}
		// 是否是外部
		dy.set("isout", shareHolderDy.getBoolean("isinnerorg"));
		// 投资单位
		dy.set("shareholder", hoderIcDy);
		// 投资币别
		dy.set("holderec", currencyMember.getId());
	}

	/**
	 * 被投资单位字段验证
	 */
	private static void validInvestedCompany(InvShareRelaDTO dto, DynamicObject dy) {
		// Root permission on the model skips the write-permission check below. This call runs
		// before the empty-code check and relies on validModel having already confirmed the model
		// id.
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), dto.getModelId().toString());
		if (StringUtils.isEmpty(dto.getInvesteeCompanyNum())) {
			throw new KDBizException(ResManager.loadKDString("被投资单位不能为空。", "InvShareRelaHelper_6", "fi-bcm-business"));
		}
		// bcm_entitymembertree 中的独立组织
		QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
		qf.add("number", "=", dto.getInvesteeCompanyNum());
		qf.add("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
		DynamicObject investeeCompanyDy = QueryServiceHelper.queryOne(
				"bcm_entitymembertree"
				, "id,number,isindependentorg,currency.number"
				, qf.toArray());
		if (investeeCompanyDy == null) {
			throw new KDBizException(ResManager.loadKDString("被投资单位编码不正确。", "InvShareRelaHelper_24", "fi-bcm-business"));
		} else if (!investeeCompanyDy.getBoolean("isindependentorg")) {
			throw new KDBizException(ResManager.loadKDString("被投资单位必须为必须为独立法人公司。", "InvShareRelaHelper_25", "fi-bcm-business"));
		}

		// 仅校验对被投资单位的写权限
		Set<Long> writePermOrgIds = new HashSet<>(16);

		// Only users without root permission are checked: matchWritePermMembers is asked about the
		// single investee id, and the company passes only if that id is returned.
		if (!adminUserBol) {
			long dimensionId = MemberReader.getDimensionIdByNum(dto.getModelId(), PresetConstant.ENTITY_DIM);
			writePermOrgIds = PermissionServiceImpl.getInstance(dto.getModelId()).matchWritePermMembers(dimensionId, "bcm_entitymembertree", Lists.newArrayList(investeeCompanyDy.getLong("id")));
		}

		if (!adminUserBol && !writePermOrgIds.contains(investeeCompanyDy.getLong("id"))) {
			throw new KDBizException(ResManager.loadKDString("您对被投资单位无写权限。", "InvShareRelaHelper_26", "fi-bcm-business"));
		}
		// 被投资公司维度成员
		DynamicObject invCompany = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
		invCompany.set("id", investeeCompanyDy.getLong("id"));
		invCompany.set("number", investeeCompanyDy.getString("number"));
		dy.set("investeecompany", invCompany);
		// invcompanycurrency is set only when the company has a currency number that MemberReader
		// resolves; otherwise the field is left as created.
		if (StringUtils.isNotEmpty(investeeCompanyDy.getString("currency.number"))) {
			IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(dto.getModelId()), investeeCompanyDy.getString("currency.number"));
			if (currencyNode.getId() != -1) {
				dy.set("invcompanycurrency", currencyNode.getId());
			}
		}
	}

	private static void validModel(InvShareRelaDTO dto, DynamicObject dy) {
		if (dto.getModelId() == null) {
			throw new KDBizException(ResManager.loadKDString("体系不能为空。", "InvShareRelaHelper_4", "fi-bcm-business"));
		}
		// exists checks the id against bcm_model, so a non-null but unknown id is rejected before
		// any other lookup uses it.
		if (!QueryServiceHelper.exists("bcm_model", dto.getModelId())) {
			throw new KDBizException(ResManager.loadKDString("体系参数传入有误。", "InvShareRelaHelper_27", "fi-bcm-business"));
		}
		dy.set("model", dto.getModelId());
	}

	/**
	 * Packs the separate parameters into an InvShareRelaDTO and runs the same save path, so
	 * failures still come back as a failed result rather than a throw.
	 */
	public static InvResultDTO save(Long modelId, String shareHolderNum, String investeeCompanyNum, String invChangeTypeNum, Boolean isControl, BigDecimal shareScale, Date investDate, BigDecimal investAmount, String holderCurrencyNum, String shareCaseNum, String remark) {
		InvShareRelaDTO dto = new InvShareRelaDTO();
		dto.setModelId(modelId);
		dto.setShareHolderNum(shareHolderNum);
		dto.setInvesteeCompanyNum(investeeCompanyNum);
		dto.setInvChangeTypeNum(invChangeTypeNum);
		dto.setIscontrol(isControl);
		dto.setShareScale(shareScale);
		dto.setInvestDate(investDate);
		dto.setInvestAmount(investAmount);
		dto.setHolderCurrencyNum(holderCurrencyNum);
		dto.setRemark(remark);
		dto.setShareCaseNum(shareCaseNum);
		return save(dto);
	}

	/**
	 * Builds the same DTO, sends it as JSON to the addInvShareRela method of InvestMsService in
	 * the fi/bcm app through MsServiceHelper, and parses the returned JSON string into
	 * InvResultDTO. Unlike save, exceptions from serialization or the remote call propagate to the
	 * caller.
	 */
	public static InvResultDTO testInvRelaMsService(Long modelId, String shareHolderNum, String investeeCompanyNum, String invChangeTypeNum, Boolean isControl, BigDecimal shareScale, Date investDate, BigDecimal investAmount, String holderCurrencyNum, String shareCaseNum, String remark) throws Exception {
		InvShareRelaDTO dto = new InvShareRelaDTO();
		dto.setModelId(modelId);
		dto.setShareHolderNum(shareHolderNum);
		dto.setInvesteeCompanyNum(investeeCompanyNum);
		dto.setInvChangeTypeNum(invChangeTypeNum);
		dto.setIscontrol(isControl);
		dto.setShareScale(shareScale);
		dto.setInvestDate(investDate);
		dto.setInvestAmount(investAmount);
		dto.setHolderCurrencyNum(holderCurrencyNum);
		dto.setShareCaseNum(shareCaseNum);
		dto.setRemark(remark);

		String param = JSONUtils.toString(dto);
		String s = (String) MsServiceHelper.invokeService("fi", "bcm", "InvestMsService", "addInvShareRela", new Object[]{param});
		return JSONUtils.cast(s, InvResultDTO.class);
	}
}
