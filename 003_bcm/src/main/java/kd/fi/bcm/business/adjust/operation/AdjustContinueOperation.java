/*
 * Continues audited adjustments of one journal type from a source period into the target period,
 * with the inherited copy operation doing the copying. Each constructor resolves the source year
 * and period, drops quote-locked organizations and collects the audited source adjustment ids not
 * yet continued into the target period. excute then locks every selected organization under a key
 * built from the target period and operation type, runs the inherited execution and releases the
 * locks in finally. Each copied adjustment is marked as continued and linked back to its source
 * adjustment.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustContinueCheckValidator;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 延续抵消操作
 */
public class AdjustContinueOperation extends AdjustCopyOperation {

	/**
	 * Set only by the second constructor. If it is null, the equals check in isFirstPeriod never
	 * matches, so only PeriodUtils decides.
	 */
	private String specialFirstPeriod;
	/**
	 * When non-empty, this replaces the resolved source period with the period member of this
	 * number. The resolved source year is kept.
	 */
	private String specialLastPeriod;
	private final JournalTypeEnum journalType;
	/**
	 * resolveToContinueScope removes quote-locked organizations from this same set with removeIf.
	 * The caller's set is therefore changed and must be mutable.
	 */
	private final Set<Long> selectOrgs;
	/**
	 * 按组织加锁，防止同一组织被并发延续
	 */
	private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);

	public AdjustContinueOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod,
			Set<Long> selectOrgs, JournalTypeEnum journalType) {
		super(modelId, tarScene, tarYear, tarPeriod, new ArrayList<Long>(), true);
		this.journalType = journalType;
		this.selectOrgs = selectOrgs;
		// Runs only after selectOrgs is assigned, because the scope query filters on it.
		// initializeOperationResult follows once the ids are in place.
		getPkids().addAll(resolveToContinueScope(journalType));
		initializeOperationResult();
	}

	public AdjustContinueOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod,
			Set<Long> selectOrgs,String specialFirstPeriod,String specialLastPeriod, JournalTypeEnum journalType) {
		super(modelId, tarScene, tarYear, tarPeriod, new ArrayList<Long>(), true);
		this.journalType = journalType;
		this.selectOrgs = selectOrgs;
		this.specialFirstPeriod = specialFirstPeriod;
		this.specialLastPeriod = specialLastPeriod;
		// Here specialLastPeriod is already set, so it can override the source period during scope
		// resolution.
		getPkids().addAll(resolveToContinueScope(journalType));
		initializeOperationResult();
	}

	/**
	 * Loads the target members from cache. srcScene takes the target scene id, so continuation
	 * stays within one scenario. srcYear and srcPeriod are filled later by resolveToContinueScope.
	 */
	@Override
	protected void initSrc2TarData(Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
		this.tarScene = BusinessDataServiceHelper.loadSingleFromCache(tarScene,
				"bcm_scenemembertree");
		this.tarYear = BusinessDataServiceHelper.loadSingleFromCache(tarYear, "bcm_fymembertree");
		this.tarPeriod = BusinessDataServiceHelper.loadSingleFromCache(tarPeriod,"bcm_periodmembertree");
		this.srcScene = tarScene;
	}

	@Override
	public void excute() {
		try {
			// With nothing to continue, this fails before any lock is requested.
			if (getPkids().isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("不存在可延续的分录。",
						"AdjustContinueOperation_2", "fi-bcm-business", new Object[0]));
			}
			// Lock keys are grouped by model, target scene, year, period and operation type. Two
			// runs on the same organization conflict only if they target the same period with the
			// same continue type.
			String groupId = String.format("%s%s%s%s%s", actx.getModelNum(), tarScene.getString("number"),
					tarYear.getString("number"), tarPeriod.getString("number"),
					getOperationType().getName());
			for (Long selectOrg : selectOrgs) {
				locker.addPreparedLockKey(groupId, selectOrg.toString());
			}

			// batchRequest maps each organization key to whether its lock was obtained. The first
			// failed key is reported using that organization's member number.
			Map<String, Boolean> lockerMap = locker.batchRequest();
			Optional<String> errorLockerOp = lockerMap.entrySet().stream().filter((p) -> {
				return !p.getValue();
			}).map(Map.Entry::getKey).findFirst();
			if (errorLockerOp.isPresent()) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("当期%s组织正在被延续，请等待其他进程执行完在操作。", "AdjustContinueOperation_1", "fi-bcm-business", new Object[0]),
						MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(errorLockerOp.get()))
								.getNumber()));
			}
			super.excute();
		} finally {
			// Reached on every path, including the empty-scope exception and a failed lock
			// request.
			locker.batchRelease();
		}
	}

	/**
	 * A target period counts as first if it matches specialFirstPeriod or PeriodUtils treats it as
	 * the model's first period.
	 */
	private boolean isFirstPeriod() {
		return tarPeriod.getString("number").equals(specialFirstPeriod()) ||
		PeriodUtils.isFirstPeriod(getModelNum(), tarPeriod.getString("number"));
	}

	private List<Long> resolveToContinueScope(JournalTypeEnum continueType) {
		// A period journal in a non-first period takes the immediately preceding period, which may
		// fall in the previous year. Year journals and first periods use the carry-last pair
		// instead: left is the period id and right is the year number.
		if (JournalTypeEnum.PERIOD == continueType && !isFirstPeriod()) {
			String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(getModelNum(),
					tarYear.getString("number"), tarPeriod.getString("number"), true);
			srcYear = MemberReader.findFyMemberByNum(getModelNum(), yearAndPeriod[0]).getId();
			srcPeriod = MemberReader.findPeriodMemberByNum(getModelNum(), yearAndPeriod[1]).getId();
		} else {
			Pair<Long, String> carryList = CarryServiceHelper.getCarryLast(getModelId(),
					tarScene.getLong("id"), tarYear.getLong("id"), tarPeriod.getLong("id"));
			srcYear = MemberReader.findFyMemberByNum(getModelNum(), carryList.getRight()).getId();
			srcPeriod = carryList.getLeft();
		}
		if(StringUtils.isNotEmpty(specialLastPeriod())) {
			srcPeriod = MemberReader.findPeriodMemberByNum(getModelNum(), specialLastPeriod()).getId();
		}
		
		// The quote-lock check uses the context's scenario, year and period ids, not the target
		// member fields.
		selectOrgs.removeIf((selectOrg) -> {
			return MergeControlHelper.isQuoteLocked(getModelId(), actx.getScenarioId(), actx.getFyId(),
					actx.getPeriodId(), selectOrg);
		});
		// Only audited adjustments of the requested journal type are candidates.
		QFilter qf = new QFilter("adjust.journaltype", QCP.equals, continueType.getKey()).and("adjust.status",
				QCP.equals, RptAdjustStatusEnum.AUDIT.status());
		Set<Long> toContinueAdjustIds = AdjustQueryServiceHelper.queryAdjustIds(getModelId(), tarScene.getLong("id"),
				srcYear, srcPeriod, selectOrgs, Collections.singletonList(qf));
		if (toContinueAdjustIds.size() > 0) {
			// Adjustments already continued into the target period carry their source id in
			// extend. Example: candidates {10, 11} and an existing continued adjustment with
			// extend 10 leave only 11, so no source is continued twice.
			QFilter currQF = new QFilter("sourcetype", QCP.equals,
					Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()));
			currQF.and("model", QCP.equals, getModelId());
			currQF.and("scenario", QCP.equals, tarScene.getLong("id"));
			currQF.and("year", QCP.equals, tarYear.getLong("id"));
			currQF.and("period", QCP.equals, tarPeriod.getLong("id"));
			// 查询出当期已延续生成的调整，排除其来源分录
			DynamicObjectCollection adjustDys = QueryServiceHelper.query("bcm_rptadjust", "extend", currQF.toArray());
			adjustDys.forEach((adjustDy) -> {
				toContinueAdjustIds.remove(adjustDy.getLong("extend"));
			});
		}

		return toContinueAdjustIds.stream().map(LongUtil::toLong).collect(Collectors.toList());
	}

	@Override
	protected void onAddValidators(AdjustValidatorExecute e) {
		// Validators read the target year and period ids from the context. Permission and continue
		// checks block the operation, while the dimension-member and non-empty-data checks only
		// warn.
		e.getCtx().addUserObject("tarYear", tarYear.getLong("id"));
		e.getCtx().addUserObject("tarPeriod", tarPeriod.getLong("id"));
		e.addValidator(new AdjustCheckPermValidator());
		e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
		e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
		e.addValidator(new AdjustContinueCheckValidator());
	}

	@Override
	protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
		// extend and extendfrom link the new adjustment to its source. They are what the duplicate
		// filter in resolveToContinueScope reads back.
		newElim.set("iscontinuous", 1);
		newElim.set("extend", adjustDy.getLong("id"));
		newElim.set("extendfrom", adjustDy.getString("number"));
		newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
		// 是否自动创建穿透抵消
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM032")) {
			newElim.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
		} else {
			newElim.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
		}
	}

	@Override
	protected AdjustOperTypeEnum getOperationType() {
		// Any journal type other than YEAR maps to the period continue type. The name of this type
		// also becomes part of the lock group key.
		return this.journalType == JournalTypeEnum.YEAR ? AdjustOperTypeEnum.YEARCONTINUEOPERATION
				: AdjustOperTypeEnum.PERIODCONTINUEOPERATION;
	}

	public String specialFirstPeriod() {
		return specialFirstPeriod;
	}

	public String specialLastPeriod() {
		return specialLastPeriod;
	}
	
}
