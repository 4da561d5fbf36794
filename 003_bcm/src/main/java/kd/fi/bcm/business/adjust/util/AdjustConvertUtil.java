/*
 * Helpers for adjustment currency conversion: starting the rate-difference operation, loading rate
 * conversion schemes, looking up multi-currency settings, and loading user-defined conversion
 * formulas grouped by execution order. Most of the code renumbers adjustment entries. resetSeq
 * first fills in missing showseq values through setAdjustDataShowSeq, then sorts the entries. It
 * groups them by groupnum and dseq into DseqTreeNode trees, adding placeholder parents, then
 * assigns fresh group numbers and has each tree update its dseq values. Currency lookups are
 * cached per thread and formula lists in the global cache.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.DseqTreeNode;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class AdjustConvertUtil {
    /**
     * 差额行类型判断
     */
    private static final Predicate<Integer> diffTest = entryRowType -> entryRowType.equals(AdjustEntryRowTypeEnum.CURR_DIFF.getValue())
            || entryRowType.equals(AdjustEntryRowTypeEnum.RATE_DIFF.getValue());

    /**
     * 差额条目
     * 只生成大于千分之一的分录
     */
    private static final BigDecimal contast = new BigDecimal("0.001");

    /**
     * True only for a non-null difference whose absolute value is at least 0.001; for example,
     * -0.001 passes and 0.0009 fails.
     */
    private static Predicate<BigDecimal> diffCreateTest = diff -> diff != null
            && contast.compareTo(diff.abs()) <= 0;


    /**
     * Runs the "createratediff" operation on bcm_rptadjust for the given adjustment ids, passing
     * model, year, period and scene as option variables with openBatch set to true.
     */
    public static OperationResult calRateDiff(Long modelId, Long scene, Long tarYear, Long tarPeriod, Set<Long> adjustSet) {
        OperateOption op = OperateOption.create();
        op.setVariableValue("model", Long.toString(modelId));
        op.setVariableValue("year", tarYear.toString());
        op.setVariableValue("period", tarPeriod.toString());
        op.setVariableValue("scene", scene.toString());
        op.setVariableValue("openBatch", Boolean.toString(true));
        return OperationServiceHelper.executeOperate("createratediff",
                "bcm_rptadjust", adjustSet.toArray(), op);

    }


    public static boolean isBigDecimalEmpty(BigDecimal credit) {
        // Uses compareTo rather than equals, so a zero with any scale, such as 0.00, also counts
        // as empty.
        return credit == null || BigDecimal.ZERO.compareTo(credit) == 0;
    }

    /**
     * 查询汇率设置方案
     * @param modelid 模型方法
     * @param type    汇率来源
     */
    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long modelid, int type) {
        // Loads every field of the bcm_ratecvtset records for the model whose type matches,
        // comparing the type as a string.
        Map<Object, DynamicObject> configObjs = BusinessDataServiceHelper.loadFromCache("bcm_ratecvtset",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_ratecvtset").getAllFields().keySet()),
                new QFilter[]{
                        new QFilter("model", "=", modelid),
                        new QFilter("type", "=", type + "")});

        List<RateCvtSetScheme> rateCvtSetSchemes = null
                ;

        // When no records match, an empty list is returned rather than null.
        if (configObjs.size() > 0) {
            SchemeContext schemeContext = new SchemeContext(modelid);
            List<String> dims = Arrays.asList(DimTypesEnum.MULTIGAAP.getNumber(),
                    DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.MYCOMPANY.getNumber());
            // Drops system dimensions other than the five listed, so the schemes only see those
            // five plus non-system dimensions.
            schemeContext.removeIf(p -> p.isIssys() && !dims.contains(p.getNumber()));
            // Collectors.toMap throws IllegalStateException if two dimensions share an id.
            Map<Long, Dimension> dimensionMap = schemeContext.getDimensions()
                    .stream().collect(Collectors.toMap(p -> p.getId(), p -> p));
            // Each configuration record becomes one scheme that resolves its dimensions through
            // this id map.
            rateCvtSetSchemes = configObjs.values().stream().map(configObj -> new RateCvtSetScheme(configObj, dimensionMap, type)).collect(Collectors.toList());

        } else {
            rateCvtSetSchemes = new ArrayList<>();
        }

        return rateCvtSetSchemes;
    }

    public static Predicate<Integer> getDiffTest() {
        return diffTest;
    }

    public static Predicate<BigDecimal> getDiffCreateTest() {
        return diffCreateTest;
    }

    /**
     * 获得多币别配置过的币别列表
     *
     * @param modelId     模型
     * @param orgId       实体
     * @param businesstype 业务类型
     */
    public static Set<Long> getMultipleCurrency(long modelId, long orgId, String businesstype) {
        // The result is cached for the current thread under a key made by concatenating model id,
        // org id and business type.
        return ThreadCache.get("getMultipleCurrency" + modelId + orgId + businesstype, () -> {
            Set<Long> currencyIdSet = Sets.newHashSet();
            // The configurations store business type indexes, so the given name is converted to
            // its index before matching.
            String businessType = BusinessTypeEnum.searchByName(businesstype).getIndex();

            // Limit -1 loads every configuration of the model, and each one is checked in turn.
            List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency",
                    QFilter.of("model = ?", modelId).toArray(), null, -1);
            DynamicObject[] col = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
            for (DynamicObject obj : col) {
                boolean hasOrg = false;
                boolean hasBusinessType = false;
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
                Set<Long> entityIdSet = Sets.newHashSet();
                Set<Long> currencyTemp = Sets.newHashSet();
                for (DynamicObject membObj : entryCol) {
                    if (DimEntityNumEnum.ENTITY.getNumber().equals(membObj.getString("dimensionnum"))) {
                        // An entity row is expanded, using its scope, into all member ids in that
                        // range of the entity tree.
                        entityIdSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", membObj.getLong("memberid"), membObj.getInt("scope"), Long.toString(modelId), null));

                    } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(membObj.getString("dimensionnum")) && !"EC".equals(membObj.getString("dimensionnum")) && !"DC".equals(membObj.getString("dimensionnum"))) {
                        currencyTemp.add(membObj.getLong("memberid"));
                    }
                }
                // A configuration without entity rows applies to every org.
                if (entityIdSet.isEmpty() || entityIdSet.contains(orgId)) {
                    hasOrg = true;
                }
                if (hasOrg) {
                    String value =  (String)obj.get("businesstype");
                    // A blank business type applies to all business types; otherwise the
                    // comma-separated tokens are matched exactly, e.g. "1,3" matches index "3" but
                    // not "13".
                    if(!StringUtils.isBlank(value)) {
                        StringTokenizer st = new StringTokenizer(value, ",");
                        while (st.hasMoreElements()) {
                            if(st.nextToken().equals(businessType)){
                                hasBusinessType = true;
                                break;
                            }
                        }
                    }else{
                        hasBusinessType = true;
                    }
					// A configuration adds its currencies only when both the org and the business
					// type match.
					if (hasBusinessType) {
						currencyIdSet.addAll(currencyTemp);
					}
				}

			}
			return currencyIdSet;
		});
	}

	/**
	 * 按执行顺序给用户定义公式分组
	 * @param udfsClone
	 */
	public static Map<Integer, List<DynamicObject>> createSeqGroup(List<DynamicObject> udfsClone) {
		// A TreeMap keeps groups in ascending executionorder; e.g. orders 2,1,2 for a,b,c give
		// {1:[b], 2:[a,c]}, with input order kept inside a group.
		Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
		for (DynamicObject dy : udfsClone) {
			Integer priority = dy.getInt("executionorder");
			List<DynamicObject> list = seqGroup.get(priority);
			if (list == null) {
				list = new ArrayList<>();
				seqGroup.put(priority, list);
			}
			list.add(dy);
		}

		return seqGroup;
	}

	/**
	 * 获取用户定义公式
	 *
	 * @param modelId
	 */
	public static List<DynamicObject> getUserDefindedList(Long modelId, Long yearId, Long scenarioId, Long periodId) {
		// Returns null, not an empty list, when any of scenario, year or period is missing.
		if (scenarioId == null || yearId == null || periodId == null) {
			return null;
		}

		SimpleVo sceneSimple = SimpleVo.newOne(null, scenarioId);
		SimpleVo FYSimple = SimpleVo.newOne(null, yearId);
		SimpleVo PeriodSimple = SimpleVo.newOne(null, periodId);
		QFBuilder qf = new QFBuilder("model", "=", modelId);

		// The key holds the model plus the concatenated scenario, year and period ids.
		String key = "userdefinedformula" + "|" + modelId + "|" + scenarioId + yearId + periodId;

		// The loader runs only when the key is not yet in the global cache; later calls return the
		// cached list.
		List<DynamicObject> udfs = GlobalCacheServiceHelper.getOrLoadNode(key, () -> {
			DynamicObject[] udfstmp = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
					String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdefcvtformula")
							.getAllFields().keySet()), qf.toArray());

			List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
			List<DynamicObject> list = new ArrayList<>(20);
			Collections.addAll(list, udfstmp);
			// Removes formulas set to a different scenario, and formulas whose effective range
			// does not cover this year and period; formulas with no scenario stay.
			list.removeIf(udf -> {
				DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
				if ((udf.getDynamicObject("scenario") != null
						&& udf.getDynamicObject("scenario").getLong("id") != sceneSimple.id.longValue())
						|| !ConvertDifferenceHandle.isApply(FYSimple.id, PeriodSimple.id, effectives, yearIdsList)) {
					return true;
				}
				return false;
			});
			return list;
		});
		return udfs;
	}


	public static String getRateNumberByEnumValue(String rate) {
		// Maps "1", "2" and "3" to rate numbers and returns any other value unchanged; a null
		// argument makes the switch throw NullPointerException.
		switch (rate) {
			case "1" ://期末
				rate = "ClosingRate";
				break;
			case "2" ://平均
				rate = "AverageRate";
				break;
			case "3" ://历史
				rate = "UserdefinedRate";
				break;
			default:
				break;
		}

		return rate;
	}

	public static void resetSeq(List<DynamicObject> entries) {
		// The default resets group numbers.
		resetSeq(entries, Boolean.TRUE);
	}

	public static void batchResetSeq(List<DynamicObject> entries, boolean isRestGroupNum,AdjustDataSortRuleEnum sortRuleEnum) {
		// Grouping by the adjustment's base id renumbers each adjustment's entries on its own, so
		// group numbers restart at G1 for each one.
		entries.stream().collect(Collectors.groupingBy(p-> DynUtils.getBaseId(p,"adjust")))
				.forEach((adjustId,singleEntries)-> resetSeq(singleEntries, isRestGroupNum,sortRuleEnum));
	}

	public static void resetSeq(List<DynamicObject> entries, boolean isRestGroupNum) {
		resetSeq(entries,isRestGroupNum,AdjustDataSortRuleEnum.NO_SORT);
	}

	/**
	 * Order matters: showseq must be filled before sorting, because the comparator relies on it.
	 */
	public static void resetSeq(List<DynamicObject> entries, boolean isRestGroupNum,AdjustDataSortRuleEnum sortRuleEnum) {
		//先补齐分录的showseq
		setAdjustDataShowSeq(entries,sortRuleEnum);
		// Rows are groupnum and columns are dseq; each cell holds the tree node for that pair.
		Table<String, String, DseqTreeNode> groupBy = HashBasedTable.create();
		// An entry whose dseq contains "-" sorts after one without, and two child dseqs are
		// ordered by showseq.
		entries.stream().filter(Objects::nonNull).sorted((p1, p2) -> {
			//比较p1和p2的dseq
			String g1 = p1.getString("dseq");
			String g2 = p2.getString("dseq");
			//任一dseq为空时按showseq排序
			if (StringUtils.isEmpty(g1) || StringUtils.isEmpty(g2)) {
				// Entries lacking a dseq are ordered only by showseq.
				return Integer.compare(p1.getInt("showseq"), p2.getInt("showseq"));
			} else if (g1.contains("-")) { //含"-"的下级dseq排在后面
				return g2.contains("-") ? Integer.compare(p1.getInt("showseq"), p2.getInt("showseq")) : 1;
			} else if (g2.contains("-")) {
				return -1;
			} else {
				return Integer.compare(p1.getInt("showseq"), p2.getInt("showseq"));
			}

		}).forEach(entry -> {

			//当前dseq
			String currDseq = entry.getString("dseq");
			String groupnum = entry.getString("groupnum");

			// The first entry for a group and dseq pair creates the node. A later default-currency
			// entry joins it as same-dseq data only if the node already has default data; any
			// other entry is kept as other-currency data.
			DseqTreeNode dseqTreeNode = groupBy.get(groupnum, currDseq);
			if (dseqTreeNode == null) {
				dseqTreeNode = new DseqTreeNode(entry);
				groupBy.put(groupnum, currDseq, dseqTreeNode);
				// Makes sure the whole parent chain of a new node exists in the table before the
				// trees are linked.
				repairEmptySeqNode(groupnum, dseqTreeNode, groupBy);
			} else if (dseqTreeNode.hasDefaultData() && entry.getBoolean("isdefaultcurrency")) {
				dseqTreeNode.addSameDseqData(entry);
			} else {
				dseqTreeNode.addOtherCurrencyData(entry);
			}

		});
		// Width is the digit count of the group count; e.g. 12 groups give width 2 and the numbers
		// G01 to G12.
		int groupNumSize = Integer.toString(groupBy.rowKeySet().size()).length();
		int groupNumIndex = 1;
		for (String groupNum : groupBy.rowKeySet()) {
			String newGroupNum = createNewGroupNum(groupNumIndex++, groupNumSize);
			DseqTreeNode root = new DseqTreeNode();
			Map<String, DseqTreeNode> rowData = groupBy.row(groupNum);
			rowData.forEach((parent, node) -> {
				// When isRestGroupNum is false, the original groupnum values are left unchanged
				// and only dseq is updated.
				if (isRestGroupNum) {
					node.updateField("groupnum", newGroupNum);
				}
				// A node whose parent dseq is not in its group is attached under the synthetic
				// root.
				rowData.getOrDefault(node.getParentDseq(), root).addChild(node);
			});
			// Called once per group after every node is linked, so it sees the complete tree.
			root.updateDseq();
		}
		groupBy.clear();
	}

	/**
	 * Recursion stops at a node with an empty parent dseq; each missing ancestor is stored as a
	 * placeholder before recursing, so it is created only once.
	 */
	private static void repairEmptySeqNode(String groupnum, DseqTreeNode dseqTreeNode, Table<String, String, DseqTreeNode> groupBy) {
		//上级节点不存在时补一个空节点
		if (StringUtils.isNotEmpty(dseqTreeNode.getParentDseq())) {
			DseqTreeNode parentNode = groupBy.get(groupnum, dseqTreeNode.getParentDseq());
			if (parentNode == null) {
				parentNode = new DseqTreeNode(dseqTreeNode.getDseq());
				groupBy.put(groupnum, dseqTreeNode.getParentDseq(), parentNode);
			}

			//递归补齐上级dseq
			repairEmptySeqNode(groupnum, parentNode, groupBy);
		}
	}




	/**
	 * 重新设置调整分录的顺序号
	 * @param adjustdatas
	 */
	public static void setAdjustDataShowSeq(Collection<DynamicObject> adjustdatas){
		setAdjustDataShowSeq(adjustdatas,AdjustDataSortRuleEnum.NO_SORT);
	}
	public static void setAdjustDataShowSeq(Collection<DynamicObject> adjustdatas,AdjustDataSortRuleEnum sortRuleEnum){
		List<Integer> linkList = EntrySourceEnum.getLinkList();
 		// Returns early unless some entry outside the linked sources still has showseq 0; entries
 		// from linked sources are never renumbered.
 		if(CollectionUtils.isEmpty(adjustdatas)||adjustdatas.stream().noneMatch(e->(e.getInt("showseq") == 0 && !(linkList.contains(e.getInt("entrysource")))))){
 			return;
		}
 		// Once any entry needs it, every non-linked entry is renumbered in sorted order, one
 		// number for each distinct group and dseq pair; e.g. pairs (G1,1),(G1,1),(G1,2) get 1,1,2.
 		int showseq = 1;
 		Table<String, String, Integer> table = HashBasedTable.create();
		for (DynamicObject adjustdata : sortRuleEnum.reSort(adjustdatas)) {
			if (linkList.contains(adjustdata.getInt("entrysource"))) {
				continue;
			}
			//当前dseq
			String currDseq = adjustdata.getString("dseq");
			String groupnum = adjustdata.getString("groupnum");

			if (table.contains(groupnum, currDseq)) {
				adjustdata.set("showseq", table.get(groupnum, currDseq));
			} else {
				adjustdata.set("showseq", showseq);
				table.put(groupnum, currDseq, showseq++);
			}

		}

	}

	public static void setAdjustDataShowSeqByMoreAdjust(Collection<DynamicObject> adjustdatas,AdjustDataSortRuleEnum sortRuleEnum){
		if(!CollectionUtils.isEmpty(adjustdatas)){
			// Grouping by the adjustment's base id makes numbering restart at 1 for each
			// adjustment.
			Map<Long, List<DynamicObject>> adjusts = adjustdatas.stream().collect(Collectors.groupingBy(k -> DynUtils.getBaseId(k, "adjust")));
			adjusts.forEach((adjustId,adjustdatatemps)->{
				setAdjustDataShowSeq(adjustdatatemps,sortRuleEnum);
			});
		}

	}


	public static String createNewGroupNum(int groupNum, int length) {
		// Zero-pads to the given width, e.g. (3, 2) gives "G03" and (3, 1) gives "G3".
		return String.format("G%0" + length + "d", groupNum);
	}



}
