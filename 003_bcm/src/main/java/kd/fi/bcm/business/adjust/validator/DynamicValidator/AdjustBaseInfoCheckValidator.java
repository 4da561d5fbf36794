/*
 * Checks a batch of adjustment entries before they are saved: header fields, the page layout of
 * dimensions and, for entries not in temporary-save status, balance per group. beforeValidate must
 * run first. It fills nonRepeatNums with every number in the batch. A number is marked true when
 * new and false when it already exists in bcm_rptadjust for the context's model, scenario, year
 * and period. It also creates the balance service. validateSingle then runs once per entry and
 * stops at the first failing header or layout rule. validateHeadBaseInfo removes numbers from the
 * shared map as it goes, so each number can pass at most once per batch.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustBaseInfoCheckValidator extends AbstractValidator {
    //存储 库中 亦或者 重复的 单号（单据编号）
    private Map<String, Boolean> nonRepeatNums;
    //是否系统传入，为 true 时允许已审核状态的数据直接入库
    private boolean isSysToMDD = false;
    //分录平衡校验服务
	private AdjustBalanceCheckService adjustBalanceCheckService;

    /**
     * When isSysToMDD is true, an entry may arrive already in audit status; otherwise such an
     * entry is rejected in validateHeadBaseInfo.
     */
    public AdjustBaseInfoCheckValidator(boolean isSysToMDD) {
        this.isSysToMDD = isSysToMDD;
    }

    @Override
    protected void beforeValidate() {
        // Repeated numbers in the batch collapse to one key through the merge function, so the map
        // holds each distinct number once, each starting as true.
        nonRepeatNums = getAdjustDys().stream().map(e -> e.getString("number")).collect(Collectors.toMap(k -> k, v -> true, (a, b) -> a));
        QFilter qf = new QFilter("model", "=", getCtx().getModelId());
        qf.and("scenario", "=", getCtx().getScenarioId())
                .and("year", "=", getCtx().getFyId())
                .and("period", "=", getCtx().getPeriodId());
        // Only this batch's numbers are queried, and only within the context's model, scenario,
        // year and period; the same number elsewhere does not count as a repeat.
        qf.and("number", "in", nonRepeatNums.keySet());
        List<String> collect = QueryServiceHelper.query("bcm_rptadjust", "number", qf.toArray()).stream()
                .map(e -> e.getString("number")).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            collect.forEach(e -> {
                // Numbers found in the database are flipped to false so validateHeadBaseInfo can
                // tell them apart from batch duplicates.
                Boolean b = nonRepeatNums.put(e, false);
            });
        }
        // The service is built once per run from the model id, and its configured balance settings
        // are reused for every entry.
        adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// The layout check runs only after the header passes, and the balance check only after
		// both, so an entry gets at most one header or layout message.
		if(validateHeadBaseInfo(adjust) && checkPageLayout(adjust)){
			// The status is read after validateHeadBaseInfo has replaced an unknown status with
			// TEMPSAVE, so such entries skip the balance check.
			if (!RptAdjustStatusEnum.TEMPSAVE.status().equals(adjust.getString("status"))) {
				Map<String, AdjustBalanceCheckModel> res = adjustBalanceCheckService.checkAdjustBalance(adjust, adjustDataList);
				// One message is added for each unbalanced group, so a single entry can carry
				// several messages, each naming its group key.
				for (AdjustBalanceCheckModel checkModel : res.values()) {
					if (!checkModel.isDataBalance(adjustBalanceCheckService.getConfigBalance())) {
						addErrorMessage(adjust, String.format(ResManager.loadKDString("按【%s】分组校验不平衡", "AdjustBaseInfoCheckValidator_1", "fi-bcm-business", new Object[0]), checkModel.getGroupKey()));
					}
				}
			}
		}
    }

    /**
     * Adds exactly one message and returns false at the first rule that fails. It may also change
     * the head: an unknown status becomes TEMPSAVE, and for relation processes belongorg is set to
     * entity.
     */
    private boolean validateHeadBaseInfo(DynamicObject adjustHead) {
        String number;
        //非空校验
        if (StringUtils.isEmpty(adjustHead.getString("name"))) {
            addErrorMessage(adjustHead, ResManager.loadKDString("名称为空。", "AdjustBaseInfoCheckValidator_2", "fi-bcm-business", new Object[0]));
            return false;
        }
        if (StringUtils.isEmpty(number = adjustHead.getString("number"))) {
            addErrorMessage(adjustHead, String.format(ResManager.loadKDString("%s编码为空。", "AdjustBaseInfoCheckValidator_3", "fi-bcm-business", new Object[0]), adjustHead.getString("name").concat(":")));
            return false;
        }
        //检查编号是否重复
        Boolean isNonRepeatNum = nonRepeatNums.remove(number);
        // Null means an earlier entry in this batch already removed the number. For example, with
        // batch numbers A and A, both new, the first entry removes true and passes, and the second
        // gets null and fails as a pending duplicate. An entry that fails on its name never
        // reaches this removal, so it does not use up the number.
        if (isNonRepeatNum == null) {
            addErrorMessage(adjustHead, String.format(ResManager.loadKDString("分录编码%s在待处理列表中存在重复的记录", "AdjustBaseInfoCheckValidator_4", "fi-bcm-business", new Object[0]), adjustHead.getString("number")));
            return false;
        }
        // False was set in beforeValidate for numbers already stored.
        if (!isNonRepeatNum) {
            addErrorMessage(adjustHead, String.format(ResManager.loadKDString("分录编码%s在库中已存在重复的记录", "AdjustBaseInfoCheckValidator_5", "fi-bcm-business", new Object[0]), adjustHead.getString("number")));
            return false;
        }
        // 平衡类型要有，并且存在
        Integer balancetype = adjustHead.getInt("balancetype");
        if (balancetype == null || BalanceTypeEnum.getEnumByIndex(balancetype) == null) {
            addErrorMessage(adjustHead, ResManager.loadKDString("平衡类型不能为空或不存在", "AdjustBaseInfoCheckValidator_6", "fi-bcm-business", new Object[0]));
            return false;
        }
        // 业务类型 通过名称键入
        String bussnesstype = adjustHead.getString("bussnesstype");
        // The business type is matched by name rather than id, and it must then carry the same
        // process number that the entry declares.
        BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName(bussnesstype);
        if (businessTypeEnum == null) {
            addErrorMessage(adjustHead, ResManager.loadKDString("业务类型不能为空或不存在", "AdjustBaseInfoCheckValidator_7", "fi-bcm-business", new Object[0]));
            return false;
        }
        // 业务类型要合符过程，
        if (!StringUtils.equals(businessTypeEnum.getProcessNumber(), adjustHead.getString("process"))) {
            addErrorMessage(adjustHead, ResManager.loadKDString("业务类型不合符录入的过程", "AdjustBaseInfoCheckValidator_8", "fi-bcm-business", new Object[0]));
            return false;
        }
        // 联动生成方式
        AdjustLinkCreateEnum linkcreatetype = AdjustLinkCreateEnum.searchByStatus(adjustHead.getString("linkcreatetype"));
        if (linkcreatetype == null) {
            addErrorMessage(adjustHead, ResManager.loadKDString("联动生成方式不能为空或不存在", "AdjustBaseInfoCheckValidator_9", "fi-bcm-business", new Object[0]));
            return false;
        }
        // 处理状态校验----非系统传入时禁止直接审核入库
        RptAdjustStatusEnum statusEnum = RptAdjustStatusEnum.getStatusEnumBy(adjustHead.getString("status"));
        // A missing or unrecognised status is given a default instead of being rejected.
        if (statusEnum == null) {
            adjustHead.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        } else if (statusEnum == RptAdjustStatusEnum.AUDIT && !isSysToMDD) {
            addErrorMessage(adjustHead, ResManager.loadKDString("不可直接审核入库", "AdjustBaseInfoCheckValidator_10", "fi-bcm-business", new Object[0]));
            return false;
        }
        // 合并过程需校验合并组织及输入币
        if (OrgRelaProcessMembPool.isRelaProcess(adjustHead.getString("process"))) {
            long entity = adjustHead.getLong("entity");
            if (entity == 0) {
                addErrorMessage(adjustHead, ResManager.loadKDString("合并组织不能为空", "AdjustBaseInfoCheckValidator_11", "fi-bcm-business", new Object[0]));
                return false;
            }
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(getCtx().getModelId(), entity);
            //组织不存在报错
            if (mergeNode == IDNumberTreeNode.NotFoundTreeNode) {
                addErrorMessage(adjustHead, ResManager.loadKDString("合并组织不存在", "AdjustBaseInfoCheckValidator_12", "fi-bcm-business", new Object[0]));
                return false;
            }
            // Leaf members are rejected, so the organisation must have child members.
            if (mergeNode.isLeaf()) {
                addErrorMessage(adjustHead, ResManager.loadKDString("合并组织只能是非叶子节点", "AdjustBaseInfoCheckValidator_13", "fi-bcm-business", new Object[0]));
                return false;
            }
            // belongorg is overwritten to match entity, so both fields agree afterwards.
            if (entity != adjustHead.getLong("belongorg")) {
                adjustHead.set("belongorg", entity);
            }
            // The input currency is checked only when multiplecurrency is set, and it is looked up
            // through the model number rather than the model id.
            if (adjustHead.getBoolean("multiplecurrency")) {
                Long cvtBeforeCurrency = adjustHead.getLong("cvtbeforecurrency");
                if (cvtBeforeCurrency == null) {
                    addErrorMessage(adjustHead, ResManager.loadKDString("分录多币别需要录入输入币", "AdjustBaseInfoCheckValidator_14", "fi-bcm-business", new Object[0]));
                    return false;
                }
                IDNumberTreeNode currcNode = MemberReader.findCurrencyMemberById(
                        MemberReader.findModelNumberById(getCtx().getModelId()), cvtBeforeCurrency);
                if (currcNode == IDNumberTreeNode.NotFoundTreeNode) {
                    addErrorMessage(adjustHead, ResManager.loadKDString("输入币不存在或不合符要求", "AdjustBaseInfoCheckValidator_15", "fi-bcm-business", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

	/**
	 * 校验页面布局：通用维度及其成员是否存在、币别成员是否符合要求、行列维是否完整。
	 */
	@SuppressWarnings("unchecked")
	private boolean checkPageLayout(DynamicObject adjustHead) {
		//1、校验通用页面布局
		DynamicObjectCollection commembentry = adjustHead.getDynamicObjectCollection("commembentry");
		// Works on a copy of the context's dimension map so that removals here leave the shared
		// map intact. Each dimension must be removed exactly once, either by a common entry or by
		// a row-column entry.
		Map<Long, Dimension> cloneDim = (HashMap<Long, Dimension>) ((HashMap<Long, Dimension>) getCtx().getSctx().getDimensionMap()).clone();
		//记录 币别维度成员节点
		IDNumberTreeNode currencyNode = null;
		for (DynamicObject com : commembentry) {
			// Removing the dimension both finds it and marks it as placed, so a dimension that is
			// listed twice or is not in the model yields null here.
			Dimension dim = cloneDim.remove(com.getLong("comdimension"));
			if (dim == null) {
				addErrorMessage(adjustHead, ResManager.loadKDString("通用页面布局不存在维度列，请检查。", "AdjustBaseInfoCheckValidator_16", "fi-bcm-business", new Object[0]));
				return false;
			}
			IDNumberTreeNode memberNode = MemberReader.findMemberById(getCtx().getModelId(), dim.getMembermodel(), com.getLong("commembid"));
			if (memberNode == IDNumberTreeNode.NotFoundTreeNode) {
				addErrorMessage(adjustHead, ResManager.loadKDString("通用页面布局不存在维度列成员不存在，请检查。", "AdjustBaseInfoCheckValidator_17", "fi-bcm-business", new Object[0]));
				return false;
			} else  if(DimTypesEnum.CURRENCY.getNumber().equals(memberNode.getDimNumber())){
				 currencyNode = memberNode;
			}
		}
		// Anything left after the common loop was not placed on the common layout; scenario, year,
		// period and process are not allowed to remain here.
		if(cloneDim.values().stream().anyMatch(e-> DimTypesEnum.YEAR.getNumber().equals(e.getNumber())
				|| DimTypesEnum.PROCESS.getNumber().equals(e.getNumber()) || DimTypesEnum.PERIOD.getNumber().equals(e.getNumber())
				|| DimTypesEnum.SCENARIO.getNumber().equals(e.getNumber())
		)){
			addErrorMessage(adjustHead, ResManager.loadKDString("通用页面布局中情景，财年，期间，过程维度必须在通用维上，请检查。", "AdjustBaseInfoCheckValidator_18", "fi-bcm-business", new Object[0]));
			return false;
		}
		// 判断 传入的币别 维度成员是否已满足要求
		if(currencyNode !=null){
			// Process RAdj requires the currency member DC and every other process requires EC.
			// The check applies only when a currency member was placed on the common layout.
			String currencyNum = "RAdj".equals(adjustHead.getString("process")) ?
					"DC" : "EC";
			if(!currencyNum.equals(currencyNode.getNumber())){
				addErrorMessage(adjustHead, ResManager.loadKDString("通用页面布局不存在币别维度成员不符合要求，请检查。", "AdjustBaseInfoCheckValidator_19", "fi-bcm-business", new Object[0]));
				return false;
			}
		}
		// A count of 2 means entity and account are both still unplaced, which means neither
		// appeared among the common entries. If either was common, the count drops below 2 and the
		// layout fails.
		if(cloneDim.values().stream()
				.filter(e-> DimTypesEnum.ENTITY.getNumber().equals(e.getNumber())
						|| DimTypesEnum.ACCOUNT.getNumber().equals(e.getNumber())).count() !=2 ){
			addErrorMessage(adjustHead, ResManager.loadKDString("通用页面布局组织，科目维度不允许在通用维上，请检查。", "AdjustBaseInfoCheckValidator_20", "fi-bcm-business", new Object[0]));
			return false;
		}
		//2 检验行列维是否完整
		DynamicObjectCollection spreadmembentry = adjustHead.getDynamicObjectCollection("spreadmembentry");
		// Each row-column dimension must still be in the copy; one already used by a common entry,
		// listed twice or unknown fails here.
		for (DynamicObject spreadDim : spreadmembentry) {
			if (cloneDim.remove(spreadDim.getLong("spreaddimension")) == null){
				addErrorMessage(adjustHead, ResManager.loadKDString("行列维页面布局不存在维度列，请检查。", "AdjustBaseInfoCheckValidator_21", "fi-bcm-business", new Object[0]));
				return false;
			}
		}
		// Leftover dimensions were placed nowhere, and their names are joined with commas in a
		// single message.
		if (!cloneDim.isEmpty()) {
			addErrorMessage(adjustHead, String.format(ResManager.loadKDString("行列维页面布局维度列不完整，请检查【%s】。", "AdjustBaseInfoCheckValidator_22", "fi-bcm-business", new Object[0]), String.join(",", cloneDim.values().stream().map(e -> e.getName()).collect(Collectors.toList()))));
			return false;
		}
		return true;
	}

    //==================================抽象底层属性===========================
    @Override
    protected String getValidatorKey() {
        return "AdjustBaseInfoCheckValidator";
    }
}
