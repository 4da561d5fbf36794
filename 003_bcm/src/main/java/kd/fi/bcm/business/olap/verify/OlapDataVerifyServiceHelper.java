/*
 * Checks and adjusts OLAP save requests before data is written. handleCellSetAndCheck rewrites
 * process members through SysMembConstant.ProcessMap and rejects variable currency members, first
 * in the fixed dimensions and then in each money cell. verifyDataFlowControl gathers entity, year,
 * period, scenario and currency combinations from the fixed dimensions and the cells, and asks
 * verifyCanExecute about each one. For a save it strips the cells of failing combinations; for a
 * query it throws. Member ids and verdicts are cached per thread under keys joined with '|'.
 */
package kd.fi.bcm.business.olap.verify;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import kotlin.Pair;

public class OlapDataVerifyServiceHelper {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, OlapDataVerifyServiceHelper.class);

	/**
	 * The five dimensions that decide whether a cell may be saved; combinations are built only
	 * from these.
	 */
	private static Set<String> VERIFY_DIM = Collections.unmodifiableSet(
			Sets.newHashSet(PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.CURRENCY_DIM));

	/**
	 * 
	 * @param info 保存预注过滤参数
	 * @param cs 待预检查CellSet
	 */
	public static void handleCellSetAndCheck(SaveCommandInfo info, CellSet cs) {
		// The fixed dimensions are adjusted and checked before the cells; either step throws a
		// RuntimeException on a variable currency member.
		adjustAndCheckSaveCommandInfo(info);
		adjustAndCheckCellSet(info, cs);
	}

	/**
	 * 
	 * @param info 保存预注过滤参数
	 * @param cs 待预检查CellSet
	 * @param cubecatalog 模型编码
	 * @return {@link VerifyResult}
	 */
	public static VerifyResult verifyDataFlowControl(final SaveCommandInfo info, final CellSet cs, final String cubecatalog) {

		// An empty result means every combination passed; a cell set without cells passes at once.
		VerifyResult vr = new VerifyResult();
		if (cs.getCount() <= 0) {
			return vr;
		}
		// 常量组合过滤项
		List<Map<String, String>> fixDims = fetchVerifyDimsFromFixDimInfo(info);
		List<Map<String, String>> crossDims = new ArrayList<>(0);
		if (fixDims.size() != VERIFY_DIM.size()) {
			// 获取所有CellSet中
			crossDims = fetchVerifyDimsFromCellSet(info, cs);
		}

		// All member numbers seen per dimension; only the entity set is read, to find the matching
		// entity members of the model.
		HashMultimap<String, String> dimMembMap = HashMultimap.create();
		fixDims.forEach(f -> f.entrySet().forEach(e -> dimMembMap.put(e.getKey(), e.getValue())));
		crossDims.forEach(f -> f.entrySet().forEach(e -> dimMembMap.put(e.getKey(), e.getValue())));
		Collection<String> entities = dimMembMap.asMap().get(PresetConstant.ENTITY_DIM);
		Map<String, IDNumberTreeNode> entityNum2IDMap = new HashMap<>(entities.size());
		// An entity member matches by its own number when it is not shared, or by its virtual
		// entity search number; the map key is whichever number matched.
		MemberReader.findMemberByConsumer(cubecatalog, PresetConstant.ENTITY_DIM, m -> {
			boolean isEqualsBase = entities.contains(m.getNumber()) && !m.isShare();
			boolean isEqualsVir = entities.contains(m.getVirtualEntityForSearch());
			if (isEqualsBase || isEqualsVir) {
				entityNum2IDMap.put(isEqualsBase ? m.getNumber() : m.getVirtualEntityForSearch(), m);
			}
		});
		// When no entity of the data exists in the model, nothing is checked and the result stays
		// empty.
		if (entityNum2IDMap.isEmpty()) {
			return vr;
		}

		// With one side empty, each combination of the other side is handled as its own group.
		// Otherwise every fixed combination is paired with every cell combination,
		// so 1 fixed by 3 cell combinations gives 3 checks.
		List<List<Map<String, String>>> carst = fixDims.isEmpty() ? Lists.cartesianProduct(crossDims)
				: crossDims.isEmpty() ? Lists.cartesianProduct(fixDims)
				: Lists.cartesianProduct(fixDims, crossDims);

		// Declared outside the loop, so each combination overwrites only the dimensions it carries
		// and keeps the others from the combination before.
		long entityId = 0l, scenarioId = 0L, yearId = 0L, periodId = 0L;
		String entityNum = null, storageCurrencyNum = null, scenarioNum = null, fyNum = null, periodNum = null;

		List<Map<String, String>> invalidateCrossMap = new ArrayList<>(4);
		// Each element of carst is one group of combination maps whose entries are merged into a
		// single set of dimension members.
		for (List<Map<String, String>> cross : carst) {
			for (Map<String, String> one : cross) {
				for (Map.Entry<String, String> e : one.entrySet()) {
					if (e.getKey().equals(PresetConstant.ENTITY_DIM)) {
						entityId = findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
						entityNum = e.getValue();
						continue;
					}
					if (e.getKey().equals(PresetConstant.SCENE_DIM)) {
						scenarioId = findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
						scenarioNum = e.getValue();
						continue;
					}
					if (e.getKey().equals(PresetConstant.FY_DIM)) {
						yearId = findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
						fyNum = e.getValue();
						continue;
					}
					if (e.getKey().equals(PresetConstant.PERIOD_DIM)) {
						periodId = findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
						periodNum = e.getValue();
						continue;
					}
					if (e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
						storageCurrencyNum = e.getValue();
					}
				}
			}
			// A failing combination adds a message and is kept with all five member numbers for
			// the filtering below.
			if (!verifyCanExecute(cubecatalog, entityId, scenarioId, yearId, periodId, storageCurrencyNum)) {
				vr.addVerifyMsgWithLineBreak(String.format(ResManager.loadKDString("组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程已经提交或归档，亦或期间未开启，相关数据不能进行保存。", "OlapDataVerifyServiceHelper_0", "fi-bcm-business", new Object[0]),
						entityNum, fyNum, periodNum, scenarioNum));
				Map<String, String> map = new HashMap<>(5);
				map.put(PresetConstant.ENTITY_DIM, entityNum);
				map.put(PresetConstant.SCENE_DIM, scenarioNum);
				map.put(PresetConstant.FY_DIM, fyNum);
				map.put(PresetConstant.PERIOD_DIM, periodNum);
				map.put(PresetConstant.CURRENCY_DIM, storageCurrencyNum);
				invalidateCrossMap.add(map);
			}
		}

		// 查询或者保存标识
		if (!invalidateCrossMap.isEmpty() && !cs.isFromQuery()) {
			// 剔除组合
			for (FixedDimension d : info.getFixedDimensions()) {
				// Fixed dimensions apply to every cell, so they are dropped from the keys; what is
				// left are the dimensions held in the cell columns.
				invalidateCrossMap.forEach(m -> m.remove(d.getName()));
			}
			// If nothing is left, every verify dimension was fixed, so all money cells belong to a
			// failing combination and are cleared.
			if (invalidateCrossMap.get(0).size() <= 0) {
				cs.getMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField()).forEachRemaining(vp -> {
					cs.set(vp.getFirst(), null);
				});
				return vr;
			}

			// Maps each verify dimension to its column index in column order, so keys built here
			// and from the cells line up; columns Entity, Account, Year, Period give Entity 0,
			// Year 2, Period 3.
			Map<String, Integer> sortMap = new LinkedHashMap<>(5);
			// 基准的维度列顺序
			int index = 0;
			for (String dim : info.getDimensions()) {
				if (VERIFY_DIM.contains(dim)) {
					sortMap.put(dim, index);
				}
				index++;
			}
			Set<String> compareKeys = new HashSet<>(2);
			List<String> keyLine = new ArrayList<>(5);
			// Each failing map becomes a key such as E1|Y1|P1, its members joined by '|' in column
			// order; keyLine is reused and cleared each time.
			invalidateCrossMap.forEach(c -> {
				keyLine.clear();
				sortMap.entrySet().forEach(s -> {
					keyLine.add(c.get(s.getKey()));
				});
				compareKeys.add(Joiner.on('|').join(keyLine));
			});

			String[] csKeys = new String[sortMap.size()];
			Integer[] dimSort = sortMap.values().toArray(new Integer[0]);
			// The mutable iterator lets matching money cells be removed in place while the other
			// cells stay in the save.
			Iterator<Pair<MembersKey, Object>> it = cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
			while (it.hasNext()) {
				Pair<MembersKey, Object> vp = it.next();
				for (int idx = 0; idx < dimSort.length; ++idx) {
					csKeys[idx] = vp.getFirst().getKey(dimSort[idx]);
				}
				if (compareKeys.contains(Joiner.on('|').join(csKeys))) {
					it.remove();
				}
			}
		}

		// A query with failures throws with the failing combinations instead of returning a
		// result.
		if (!vr.isEmpty() && cs.isFromQuery()) {
			throw new KDBizException(invalidateCrossMap.toString());
		}
		if (!vr.isEmpty()) {
			// Failures on a save are only logged; the caller gets the messages in the returned
			// result.
			log.error("don't save olap-data because:" + vr.toString());
		}
		return vr;
	}

	/**
	 * 当前期间已开启，且满足以下任一条件时可以执行
	 * 1）本位币流程未提交未归档
	 * 2）数据存储币种非本位币
	 * @param modelNum 模型编码
	 * @param entityId 组织实体维度成员ID
	 * @param scenarioId 情景维度成员ID
	 * @param fyId 年维度成员ID
	 * @param periodId 期间维度成员ID
	 * @param execCurrency 当前执行币种
	 * @return true 可执行 false 不可执行
	 */
	public static boolean verifyCanExecute(String modelNum, long entityId, long scenarioId, long fyId, long periodId, String execCurrency) {
		// The verdict is cached for the thread under the joined parameters, so a repeated
		// combination is evaluated once.
		return (boolean) ThreadCache.get(Joiner.on('|').join(modelNum, entityId, scenarioId, fyId, periodId, execCurrency), () -> {
			// Status, currency and period are all read from the member's base tree node.
			IDNumberTreeNode baseTreeNode = MemberReader.findEntityMemberById(modelNum, entityId).getBaseTreeNode();
			// 1)当前本位币流程状态
			McStatus mc = McStatus.getMcStatus(MemberReader.findModelIdByNum(modelNum), baseTreeNode.getId(), scenarioId, fyId, periodId);
			String ec = baseTreeNode.getCurrency();
			if (ec == null) {
				// 模型下该组织未绑定本位币
				return true;
			} else {
				// With a bound currency, the flow status matters only when saving in that
				// currency: an entity in CNY saved in USD skips the submit and archive test, but
				// the period must still be open in both cases.
				return (((!mc.getArchive().isArchive() && !mc.getFlow().isSubmit()) || !ec.equals(execCurrency))) && checkPeriodOpenStatus(baseTreeNode.getModelId(), modelNum,
						baseTreeNode.getNumber(), scenarioId, fyId, periodId);
			}
		});
	}

	/**
	 * 判断当前期间是否开启
	 * @param modelId
	 * @param modelNum
	 * @param orgNum
	 * @param scenarioId
	 * @param fyId
	 * @param periodId
	 * @return true|false (true代表开启，false代表未开启)
	 */
	@SDKMark
	public static boolean checkPeriodOpenStatus(long modelId, String modelNum, String orgNum, long scenarioId, long fyId, long periodId) {
		// The period state is checked only when the model's boolean parameter CM012 is on;
		// otherwise every period counts as open.
		if (ConfigServiceHelper.getBoolParam(modelNum, "CM012")) {
			return PeriodSettingHelper.checkPeriodStatus(modelId, orgNum, scenarioId, fyId, periodId, "datastatus");
		}
		return true;
	}

	private static long findMemberIdByNumber(String modelNumber, String dim, String member) {
		// Cached per thread under model|dimension|member; an entity number containing '_' is
		// looked up by the text before the first '_', so E01_X resolves to E01.
		return (long) ThreadCache.get(modelNumber + "|" + dim + "|" + member, () -> {
			IDNumberTreeNode node = null;
			String tempMemb = member;
			if (PresetConstant.ENTITY_DIM.equals(dim)) {
				tempMemb = isVirtualEntity(tempMemb) ? tempMemb.split("_")[0] : tempMemb;
			}
			node = MemberReader.findMemberByNumber(modelNumber, dim, tempMemb);
			return node.getId();
		});
	}

	/**
	 * 
	 * @param entityNum 组织编码
	 * @return true 虚拟组织
	 */
	public static boolean isVirtualEntity(String entityNum) {
		// Any number containing '_' counts as virtual; null returns false.
		return entityNum != null && entityNum.contains("_");
	}

	/**
	 * 
	 * @param info {@link SaveCommandInfo}
	 * @return 常量维度成员列表
	 */
	private static List<Map<String, String>> fetchVerifyDimsFromFixDimInfo(final SaveCommandInfo info) {
		// At most one map results, holding the verify dimensions among the fixed ones; the list is
		// empty when none is fixed.
		List<Map<String, String>> dimMembMap = new ArrayList<>(4);
		Map<String, String> item = new HashMap<>(5);
		info.getFixedDimensions().forEach(f -> {
			if (VERIFY_DIM.contains(f.getName())) {
				item.put(f.getName(), f.getValue());
			}
		});
		if (!item.isEmpty()) {
			dimMembMap.add(item);
		}
		return dimMembMap;
	}

	/**
	 * 
	 * @param info {@link SaveCommandInfo}
	 * @param cs CellSet对象
	 * @return 组合列表
	 */
	private static List<Map<String, String>> fetchVerifyDimsFromCellSet(final SaveCommandInfo info, final CellSet cs) {
		// Distinct member combinations keyed by their joined members, so cells sharing entity,
		// year, period, scenario and currency yield one map.
		Map<String, Map<String, String>> csDims = new HashMap<>(8);
		
		int index = 0;
		Map<String, Integer> dimMap = new HashMap<>(4);
		for (String dim : info.getDimensions()) {
			if (VERIFY_DIM.contains(dim)) {
				dimMap.put(dim, index);
			}
			index++;
		}
		// Returns an empty list when no verify dimension is a column.
		if (dimMap.size() == 0) {
			return new ArrayList<>(0);
		}

		Set<Map.Entry<String, Integer>> entries = dimMap.entrySet();
		String[] membKeys = new String[entries.size()];
		// mapItem and membKeys are reused per cell, so a copy of mapItem is stored for each new
		// key.
		Map<String, String> mapItem = new HashMap<>(16);
		cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField()).forEachRemaining(vp -> {
			int idx = 0;
			mapItem.clear();
			for (Map.Entry<String, Integer> entry : entries) {
				membKeys[idx++] = vp.getFirst().getKey(entry.getValue());
				mapItem.put(entry.getKey(), vp.getFirst().getKey(entry.getValue()));
			}
			String key = Joiner.on("|").join(membKeys);
			if (!csDims.containsKey(key)) {
				csDims.put(key, new HashMap<>(mapItem));
			}
		});
		return new ArrayList<>(csDims.values());
	}

	/**
	 * 1)按ProcessMap调整业务流程维度成员 2)币种维度不允许保存变量币种成员
	 * @param cs 保存的cell对象
	 */
	private static void adjustAndCheckCellSet(final SaveCommandInfo info, final CellSet cs) {
		// Column positions of the currency and process dimensions, -1 when absent; with neither
		// present the cells need no work.
		int bp_index = -1;
		int c_index = -1;
		int index = 0;
		for (String dim : info.getDimensions()) {
			if (PresetConstant.CURRENCY_DIM.equals(dim)) {
				c_index = index;
			} else if (PresetConstant.PROCESS_DIM.equals(dim)) {
				bp_index = index;
			}
			index++;
		}
		if (bp_index == -1 && c_index == -1) {
			return;
		}

		int bpIndex = bp_index, cIndex = c_index;
		List<MembersKey> removeItems = new ArrayList<>(2);
		List<kd.fi.bcm.common.Pair<String[], Object>> addItems = new ArrayList<>(2);
		// Replaced cells are only collected during iteration and written after it, so the set is
		// not changed while it is being read.
		cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField()).forEachRemaining(vp -> {
			if (bpIndex != -1 && SysMembConstant.ProcessMap.containsKey(vp.getFirst().get(bpIndex))) {
				// 处理CA流程维度
				String[] keys = new String[vp.getFirst().getCount()];
				for (int i = 0, s = vp.getFirst().getCount(); i < s; ++i) {
					keys[i] = vp.getFirst().getKey(i);
				}
				// The copied key keeps every other column and swaps the process member for its
				// mapped target; the value moves with it.
				keys[bpIndex] = SysMembConstant.ProcessMap.get(vp.getFirst().get(bpIndex));
				addItems.add(kd.fi.bcm.common.Pair.onePair(keys, vp.getSecond()));
				removeItems.add(vp.getFirst());
			}
			// 币种维度不支持变量币种成员存储
			if (cIndex != -1) {
				checkCurrencyMember(vp.getFirst().get(cIndex).toString());
			}
		});
		// Old keys are cleared before the new ones are set, so a mapped key that equals another
		// cell's old key ends with the moved value.
		removeItems.forEach(r -> cs.set(r, null));
		addItems.forEach(add -> cs.set(add.p1, add.p2));
	}

	/**
	 * 币种检查，如果保存变量币种成员，抛出异常
	 * @param member 币种成员
	 */
	private static void checkCurrencyMember(String member) {
		// Any member listed in SysMembConstant.CurrencyVariable is refused; the exception is
		// logged before it is thrown, so the save stops.
		if (SysMembConstant.CurrencyVariable.contains(member)) {
			RuntimeException e = new RuntimeException(String.format("Currency dimension is not supported member %s storage.", member));
			log.error(e);
			throw e;
		}
	}

	/**
	 * 调整保存环境信息：按ProcessMap替换流程维度常量，并检查币种维度常量
	 * @param info
	 */
	private static void adjustAndCheckSaveCommandInfo(final SaveCommandInfo info) {
		// idx tracks each fixed dimension's position so a mapped process member can replace it at
		// the same index after the loop.
		int idx = 0;
		PairList<Integer, FixedDimension> plist = new PairList<>();
		for (FixedDimension d : info.getFixedDimensions()) {
			if (PresetConstant.PROCESS_DIM.equals(d.getName())) {
				if (SysMembConstant.ProcessMap.containsKey(d.getValue())) {
					plist.addPair(idx, new FixedDimension(PresetConstant.PROCESS_DIM, SysMembConstant.ProcessMap.get(d.getValue())));
				}
			} else if (PresetConstant.CURRENCY_DIM.equals(d.getName())) {
				checkCurrencyMember(d.getValue());
			}
			idx++;
		}
		plist.forEach(p -> info.getFixedDimensions().set(p.p1, p.p2));
	}
}
