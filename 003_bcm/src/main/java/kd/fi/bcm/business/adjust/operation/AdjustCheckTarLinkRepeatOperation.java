/*
 * Flags adjustment entries whose dimensions fall inside the target side of an enabled linkage
 * mapping for the given scenario, year and period. beforeExcute loads the enabled mappings for the
 * model and scenario and keeps only those whose effective range applies. It indexes every
 * non-source detail row by account number plus "!" plus change-type number, and records the owning
 * mapping number by detail id. dealAdjustDatas then looks up each checked entry by the same key,
 * compares the remaining dimensions member by member, and adds a warning naming the matched rows.
 * beforeExcute must run first, because it fills both maps.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 说明：检查分录是否落入启用联动配置的目标联动类型中，存在则给出提示
 *
 */
public class AdjustCheckTarLinkRepeatOperation extends AbstractAdjustOperation{
	private final long scenario;
	private final long year;
	private final long period;

	// 账户+变动类型为key的联动设置逻辑
	private final HashMultimap<String, DynamicObject> linkDeploy = HashMultimap.create();
	/**
	 * Maps a mapping detail row id to the number of its parent mapping, so parseMsgInfo can name
	 * the mapping in warnings.
	 */
	private final Map<Long,String> linkDeployMsg=new HashMap<>(16);

	/**
	 * Translates an adjustment dimension field to the matching linkage mapping field. It is used
	 * both to build the select list and to read a mapping row's member number in equals.
	 */
	private static final Map<String, String> deployMap = new HashMap<>();
	static {
		// 调整维度字段 -- 联动配置中字段
		deployMap.put("account", "account");
		deployMap.put("changetype", "changetype");
		deployMap.put("audittrail", "audittrial");
		deployMap.put("mycompany", "mycompany");
		deployMap.put("internalcompany", "intercompany");
		deployMap.put("dim1", "userdefined1");
		deployMap.put("dim2", "userdefined2");
		deployMap.put("dim3", "userdefined3");
		deployMap.put("dim4", "userdefined4");
		deployMap.put("dim5", "userdefined5");
		deployMap.put("dim6", "userdefined6");
	}

	/**
	 * The removal below keeps all non-system dimensions and only five system ones. That narrows
	 * both the entry fields loaded and the dimensions compared in equals.
	 */
	public AdjustCheckTarLinkRepeatOperation(Long modelId, Long scenario, Long year, Long period, List<Long> pkids) {
		super(modelId, pkids);
		this.scenario = scenario;
		this.year = year;
		this.period = period;

		// 去除不相关系统字段
		actx.getSctx().removeIf(p -> p.isIssys() && !"account".equals(p.getFieldmapped())
				&& !"internalcompany".equals(p.getFieldmapped()) && !"audittrail".equals(p.getFieldmapped())
				&& !"changetype".equals(p.getFieldmapped()) && !"mycompany".equals(p.getFieldmapped()));
	}

	/**
	 * 查询符合条件的调整数据分录
	 *
	 * @param queryParam
	 */
	@Override
	protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
		// 查询所有调整表
		queryParam.setLoadType(2);
		// 过滤字段，调整表主附表字段都需要指定，否则默认全字段 （效率很低）
		queryParam.addAdjustField("sourcetype");
		queryParam.addAdjustField("linkcreatetype");
		queryParam.addEntryField("id");
		queryParam.addEntryField("adjust.id");
		// isdefaultcurrency and entrysource feed needCheck; groupnum and dseq only feed the
		// warning text.
		queryParam.addEntryField("isdefaultcurrency");
		queryParam.addEntryField("entrysource");
		queryParam.addEntryField("groupnum");
		queryParam.addEntryField("dseq");
		// 动态构造维度字段，只加载调整表的维度编码
		actx.getSctx().getFieldMap().keySet().forEach(field -> queryParam.addEntryField(field + ".number"));

	}

	/**
	 * 查询出所有分录类型为目标进入、启用的联动配置
	 */
	@Override
	protected void beforeExcute() {

		// 查询所有启用的联动配置
		QFBuilder qf = new QFBuilder("model", "=", getModelId());
		qf.add("scenario", "=", scenario);
		qf.add("status", "=", "1");
		Collection<DynamicObject> filterLinks = BusinessDataServiceHelper
				.loadFromCache("bcm_linkagemapping", getLinkEntrySelectField(), qf.toArray()).values();

		// 过滤分录类型为目标、当期生效的联动配置，并组装数据
		List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(getModelId());
		filterLinks.forEach(link -> {
			if (ConvertDifferenceHandle.isApply(year, period, link.getDynamicObjectCollection("effective"),
					yearIdsList)) {
				link.getDynamicObjectCollection("entryentity").forEach(detailLink -> {
					// 只要不是源头的，都认为是目标
					if (!LinkageTypeEnum.SOURCE.getIndex().equals(detailLink.getString("linkagetype"))) {
						// The key for account "A100" and change type "CT01" is "A100!CT01". The
						// multimap keeps several detail rows under one key.
						linkDeploy.put(detailLink.getString("account.number").concat("!")
								.concat(detailLink.getString("changetype.number")), detailLink);
						linkDeployMsg.put(detailLink.getLong("id"),link.getString("number"));
					}
				});
			}

		});

		// This also throws when mappings exist but none apply to the period or all their rows are
		// source rows, so no adjustment gets checked.
		if (linkDeploy.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("无可用联动配置信息。", "AdjustCheckTarLinkRepeatOperation_0",
					"fi-bcm-business"));
		}
	}

	/**
	 * 初始化联动配置表过滤字段
	 *
	 * @return
	 */
	private String getLinkEntrySelectField() {
		// 避免字段重复，维度字段都以编码方式加载
		Set<String> fields = new HashSet<>(8);
		fields.add("id");
		fields.add("number");

		fields.add("entryentity.groupnum");
		fields.add("entryentity.seq");
		fields.add("entryentity.linkagetype");
		for (Dimension dim : actx.getSctx().getDimensions()) {
			// One field per remaining dimension, e.g. "intercompany.number" for internalcompany,
			// so equals can read it back through deployMap.
			fields.add(deployMap.get(dim.getFieldmapped()) + ".number");
		}

		// 生效范围字段
		fields.add("effective.effectiveyear");
		fields.add("effective.effectiveperiod");
		fields.add("effective.applytype");
		fields.add("effective.yearscope");

		// 拼接过滤字符串
		return String.join(",", fields);
	}

	/**
	 * 分组检查数据分录
	 *
	 * @param adjustDy
	 * @param adjustDatas
	 */
	@Override
	protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
		String adjustNum = adjustDy.getString("number");

		// 联动生成和自动生成的跳过，默认通过
		if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjustDy.getInt("sourcetype")
				|| ElimRptAdjSourceTypeEnum.AUTO.getValue() == adjustDy.getInt("sourcetype")) {
			addSuccessOper(adjustDy.getLong("id"));
			return;
		}
		// Only entries that pass needCheck are matched; the rest add neither a warning nor
		// anything else.
		adjustDatas.stream().filter(this::needCheck).forEach(adjustData -> {
			String packKey = adjustData.getString("account.number").concat("!")
					.concat(adjustData.getString("changetype.number"));
			// 存在同账户、变动类型的目标联动配置时才继续匹配
			Set<DynamicObject> linkDeployGroup = linkDeploy.get(packKey);
			// HashMultimap.get returns an empty set for an unknown key, so the size check is what
			// skips entries with no candidate rows.
			if (linkDeployGroup != null && linkDeployGroup.size() > 0) {
				// Each matching row becomes a text of mapping number, group number and sequence.
				// Collecting into a set drops duplicate texts.
				Set<String> linkSchemeNums = linkDeployGroup.stream()
						.filter(linkScheme -> equals(linkScheme, adjustData))
						.map(p -> String.format(ResManager.loadKDString("%1$s组%2$s序号%3$s", "AdjustCheckTarLinkRepeatOperation_1", "fi-bcm-business"),
								 (Object[]) parseMsgInfo(p)))
						.collect(Collectors.toSet());

				if (linkSchemeNums.size() > 0) {
					// One warning per matching entry, listing every matched row.
					addWarnOper(adjustNum, adjustDy.getLong("id"),
							String.format(ResManager.loadKDString("分组号为%1$s序号为%2$s的分录在主附联动设置%3$s的目标联动类型中。",
									"AdjustCheckTarLinkRepeatOperation_2", "fi-bcm-business"),
									adjustData.getString("groupnum"),
									adjustData.getString("dseq"), linkSchemeNums));
				}
			}
		});
		// Success is recorded for the adjustment even after warnings were added.
		addSuccessOper(adjustDy.getLong("id"));
	}

	private String[] parseMsgInfo(DynamicObject p) {
			return new String[] { linkDeployMsg.get(p.getLong("id")),p.getString("groupnum"),p.getString("seq")};
	}

	/**
	 * Only default-currency entries whose entrysource is not 2, 4 or 6 are checked.
	 */
	private boolean needCheck(DynamicObject adjustData) {
		if (!adjustData.getBoolean("isdefaultcurrency")) {
			return false;
		}
		// 特定来源的分录跳过
		if (Arrays.asList(2, 4, 6).contains(adjustData.getInt("entrysource"))) {
			return false;
		}
		return true;
	}

	/**
	 * 匹配联动配置与分录维度
	 *
	 * @param linkScheme
	 * @param adjustData
	 * @return
	 */
	private boolean equals(DynamicObject linkScheme, DynamicObject adjustData) {

		// Account and change type are skipped because the lookup key already matched them; audit
		// trail is skipped too. If no other dimension remains, allMatch returns true, so the row
		// matches.
		return actx.getSctx().getDimensions().stream()
				.filter(p -> !PresetConstant.AUDITTRIAL_DIM.equals(p.getNumber())
						&& !PresetConstant.ACCOUNT_DIM.equals(p.getNumber())
						&& !PresetConstant.CHANGETYPE_DIM.equals(p.getNumber()))
				.allMatch(p -> {
					// Both numbers are resolved to tree nodes in the same dimension, and
					// checkIsMatch compares them with false as its third argument.
					IDNumberTreeNode link = MemberReader.findMemberByNumber(getModelNum(), p.getNumber(),
							linkScheme.getString(deployMap.get(p.getFieldmapped()) + ".number"));
					IDNumberTreeNode srcData = MemberReader.findMemberByNumber(getModelNum(), p.getNumber(),
							adjustData.getString(p.getFieldmapped() + ".number"));
					return LinkageMappingServiceHelper.checkIsMatch(link, srcData, false);
				});

	}

	/**
	 * 检查后事件
	 */
	@Override
	protected void afterExcute() {
	}

	/**
	 * These record parameters identify the run by model, scenario, year and period.
	 */
	@Override
	protected Map<String, Object> createRecordParam() {
		Map<String, Object> param = new HashMap<>();
		param.put("model", getModelId());
		param.put("scenario", scenario);
		param.put("year", year);
		param.put("period", period);
		return param;
	}

	@Override
	protected AdjustOperTypeEnum getOperationType() {
		// Tags the records this operation writes.
		return AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION;
	}

}
