/*
 * Recalculates shareholding relations for one model, scenario, year and period and stores them as
 * bcm_invrelation records. calcShareHolding runs the steps in a fixed order.
 * initShareHoldingRelation loads the latest share ratios into the HoldingCalcContext, and
 * initHolderNode links entity units to their holding company and effective direct children.
 * doCalcHolding then walks every ownership path from each holding company. outputRelaHolding
 * classifies those paths through five AbstractRelaSort subclasses, builds records and merges them
 * with the stored ones. The context, the coll of new records and the dynmic2Key map are shared
 * between the steps, so each step relies on what the previous one filled in.
 */
package kd.fi.bcm.business.invest.shareholder;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext.UnitHolderRelaInfo;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext.WalkPath;
import kd.fi.bcm.business.invest.shareholder.model.ShareNode;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 股权重算：以持股公司为起点穿透股权持有路径，按关系类型汇总后保存投资关系
 */
public class ShareHoldingCalcService {

	private WatchLogger log = BcmLogFactory.getWatchLogInstance(ShareHoldingCalcService.class);

	/**
	 * Shared calculation state: share nodes, the ratio map, holders and their walk paths. The same
	 * instance is handed to every sort object, so the sorts read what initHolderNode and
	 * doCalcHolding produced.
	 */
	private HoldingCalcContext ctx;

	// 本次计算生成的投资关系
	private DynamicObjectCollection coll = new DynamicObjectCollection();

	// 重算类型，为 1 时不更新已有关系
	private int reCalcType = 3;

	/**
	 * Lower and upper bounds for isBetween00And50. They are compared with percentages such as
	 * those handleScale returns, not with fractions.
	 */
	private static final BigDecimal Zero = new BigDecimal("0.0");

	private static final BigDecimal FiveTy = new BigDecimal("50.0");

	/**
	 * Unit ids as strings. When null, every holder unit is output and the delete in saveRecord
	 * covers all units. Otherwise only holders whose String.valueOf(unitId) is listed are output,
	 * and only those org units are deleted.
	 */
	private List<String> orgUnitIdLists;

	/**
	 * Maps the key packKey builds from a new record to the number key
	 * "type->unitNumber->holderNumber->investeeNumber". buildRecord fills it, and saveRecord uses
	 * it to find the matching record loaded by queryInvRelation, which is keyed the same
	 * number-based way.
	 */
	private HashMap<String, String> dynmic2Key;

	// 精度
	private static int accuracy;

	public ShareHoldingCalcService(long modelId, long scenarioId, long fyId, long periodId) {
		ctx = new HoldingCalcContext(modelId, scenarioId, fyId, periodId);
	}

	public ShareHoldingCalcService(HoldingCalcContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * initHolderNode later uses this unit number to pick the subtree whose members are loaded as
	 * candidate direct children.
	 */
	public ShareHoldingCalcService(long modelId, long scenarioId, long fyId, long periodId, String orgUnitNumber) {
		ctx = new HoldingCalcContext(modelId, scenarioId, fyId, periodId);
		ctx.setOrgUnitNumber(orgUnitNumber);
	}

	public ShareHoldingCalcService setCalcRange(int range) {
		return this;
	}

	public ShareHoldingCalcService setAccuracy(int accuracy) {
		this.accuracy = accuracy;
		return this;
	}

	public ShareHoldingCalcService setOrgUnitIdLists(List<String> orgUnitIdLists) {
		this.orgUnitIdLists = orgUnitIdLists;
		return this;
	}

	/**
	 * With type 1, saveRecord keeps the newly calculated values without copying the existing
	 * delete flags, confirmed scales or rule flags, and it reserves no leftover records. Sequence
	 * numbers and template rows are still carried over. Any other type merges with the existing
	 * data.
	 */
	public ShareHoldingCalcService setCalcType(int type) {
		this.reCalcType = type;
		return this;
	}

	/**
	 * 计算并保存持股关系
	 */
	public void calcShareHolding(AbstractFormPlugin plugin) {

		// Must run first: initHolderNode returns at once when this step found no share nodes.
		initShareHoldingRelation();

		initHolderNode(plugin);

		// Share nodes with no holders means initHolderNode only showed the form tip, so nothing is
		// saved. When there are no share nodes at all, the run still reaches saveRecord, whose
		// delete step then applies.
		if (!ctx.getShareNodes().isEmpty() && ctx.getHolderList().isEmpty()) {
			return;
		}

		doCalcHolding();

		outputRelaHolding();
	}

	/**
	 * 合并处理逻辑
	 */
	private void outputRelaHolding() {

		// Reset on each output, so saveRecord only matches keys from this run's buildRecord calls.
		dynmic2Key = new HashMap();

		// The same path set from the context is passed for every holder; each sort decides, per
		// holder, which paths count.
		Set<WalkPath> allWalkPath = ctx.getAllWalkPath();

		if (null == orgUnitIdLists) {
			ctx.getHolderList().forEach(holder -> {
				mergerRelaHolding(holder, allWalkPath);
			});
		} else {
			ctx.getHolderList().forEach(holder -> {
				Optional<String> hasHold = orgUnitIdLists.stream()
						.filter(f -> f.equals(String.valueOf(holder.getUnitId()))).findFirst();
				if (hasHold.isPresent()) {
					mergerRelaHolding(holder, allWalkPath);
				}
			});
		}

		saveRecord();

	}

	/**
	 * 保存持股关系
	 */
	private void saveRecord() {
		// 要保留的数据id
		List<Long> reserveDatas = new ArrayList(2);

		// 本期数据
		Map<String, DynamicObject> kvMap = queryInvRelation();

		// 已有数据按关系类型和单位分组
		Map<String, List<DynamicObject>> dbDySort = new HashMap(16);

		// Existing records are merged only when this run produced records; otherwise only the
		// reserve-and-delete step runs.
		if (!coll.isEmpty()) {
			// 初始化排序号
			kvMap.forEach((k, v) -> {
				if (!v.getBoolean("isdelete")) {
					String key = v.getString("invrelatype") + "->" + v.getString("orgunit.number");
					if (dbDySort.containsKey(key)) {
						List<DynamicObject> dys = dbDySort.get(key);

						Integer relaseq = (Integer) v.get("relaseq");

						if (relaseq.intValue() == 0) {
							v.set("relaseq", dys.size() + 1);
						}

						dys.add(v);

						dbDySort.put(key, dys);
					} else {
						List<DynamicObject> dys = new ArrayList<>(16);
						Integer relaseq = (Integer) v.get("relaseq");
						if (relaseq.intValue() == 0) {
							v.set("relaseq", 1);
						}
						dys.add(v);
						dbDySort.put(key, dys);
					}
				}
			});

			// Highest relaseq per "type->unitNumber" group among the existing records that this
			// run's records matched.
			Map<String, Integer> maxseqMap = new HashMap<>(16);

			coll.forEach(c -> {
				String type = c.getString("invrelatype");

				String key = packKey(c);

				// Removing the match from kvMap leaves only the existing records this run did not
				// produce; the reserve step below judges those.
				DynamicObject v = kvMap.remove(dynmic2Key.get(key));

				// Only writes an operation log entry carrying the model id; the record is still
				// processed and saved.
				if (c.getLong("investeecompany") == 0) {

					OperationLogUtil.writeOperationLog(
							ResManager.loadKDString("股权重算", "ShareHoldingCalcService_1", "fi-bcm-business"),
							String.format(ResManager.loadKDString("数据异常：%1$s", "ShareHoldingCalcService_2",
									"fi-bcm-business"), c.getLong("model")),
							c.getLong("model"), "bcm_recalculateform");
				}

				if (v != null) {
					// 更新
					if (reCalcType == 1) {
					} else {
						// Starts from the existing delete flag. A deleted relation that was
						// manually modified is restored, and an unmodified deleted one stays
						// deleted.
						c.set("isdelete", v.get("isdelete"));
						if (v.getBoolean("isdelete")) {
							// 已删除的关系，被手工修改过的恢复，否则保持删除
							if (v.getBoolean("ismodified")) {
								c.set("isdelete", "0");
							} else {
								c.set("isdelete", "1");
							}
						} else {
							// 股权比例被修改过时保留修改后的比例
							BigDecimal minconfirmscale = v.getBigDecimal("minconfirmscale");
							BigDecimal confirmScale = v.getBigDecimal("confirmscale");
							BigDecimal equvscale = v.getBigDecimal("equvscale");
							// When the existing record was edited, or its confirmed scale differs
							// from its calculated one, the user's scales and modified flag replace
							// the new values. Otherwise the recalculated values stand.
							if (checkModify(v)) {
								c.set("confirmscale", confirmScale);
								c.set("minconfirmscale", minconfirmscale);
								c.set("ismodified", v.get("ismodified"));
							}

							switch (InvRelaTypeEnum.valueof(type)) {
							case DirectRelaType:
								// 保留引入规则和确认标记
								c.set("isusedinvrule", v.get("isusedinvrule"));
								c.set("isconfirmed", v.get("isconfirmed"));
								break;
							default:
								break;
							}
						}
					}
					// 排序号处理
					String vkey = v.getString("invrelatype") + "->" + v.getString("orgunit.number");

					List<DynamicObject> vlist = dbDySort.get(vkey);

					if (CollectionUtils.isNotEmpty(vlist)) {
						// Looks for the existing record with the same number key and copies its
						// relaseq. The return only ends this lambda call, so the stream still
						// visits the remaining entries.
						vlist.stream().forEach(dy -> {
							if (dynmic2Key.get(packKey(c)).equals(packKeyByNum(dy))) {
								int relaseq = dy.getInt("relaseq");
								c.set("relaseq", relaseq);
								if (maxseqMap.containsKey(vkey)) {
									if (maxseqMap.get(vkey).intValue() < relaseq) {
										maxseqMap.put(vkey, relaseq);
									}
								} else {
									maxseqMap.put(vkey, relaseq);
								}

								return;
							}
						});
					}

					// 复制单据行
					DynamicObjectCollection tmpls = v.getDynamicObjectCollection("invelimtemplate");

					// Template rows are copied only from a live existing relation. Each row is
					// cloned with OrmUtils.clone and appended to the new record's collection.
					if (!v.getBoolean("isdelete") && tmpls != null && tmpls.size() > 0) {
						DynamicObjectCollection copnyEntries = c.getDynamicObjectCollection("invelimtemplate");
						for (DynamicObject tmpl : tmpls) {
							DynamicObject d = (DynamicObject) OrmUtils.clone(tmpl, false, true);
							copnyEntries.add(d);
						}
						c.set("invelimtemplate", copnyEntries);
					}
				}

			});

			// New live records that still have relaseq 0 get the next number after their group's
			// highest.
			coll.forEach(e -> {
				int relaseq = e.getInt("relaseq");

				if (relaseq == 0 && !e.getBoolean("isdelete")) {
					String key = dynmic2Key.get(packKey(e));

					int index1 = key.indexOf("->");

					// The number key looks like "2->U1->A->B"; cutting at the second "->" gives
					// the group key "2->U1". With a stored maximum of 3, this record gets 4 and
					// the map moves to 4 for the next one.
					String seqkey = key.substring(0, key.indexOf("->", index1 + 1));
					Integer maxSeq = maxseqMap.get(seqkey) == null ? 0 : maxseqMap.get(seqkey);
					e.set("relaseq", maxSeq + 1);
					maxseqMap.put(seqkey, maxSeq + 1);
				}
			});
		}

		// 保留的数据处理
		if (reCalcType != 1 && !kvMap.isEmpty()) {
			for (DynamicObject v : kvMap.values()) {
				if (!v.getBoolean("isdelete") && !checkModify(v)) {
					continue;
				}
				reserveDatas.add(v.getLong("id"));
			}
		}

		// 更新持股关系数据
		try (TXHandle x = TX.required()) {
			// The delete and the save share one transaction. On any failure the rollback mark
			// undoes the delete as well, and the exception propagates. Matched existing records
			// are not in reserveDatas, so they are deleted and replaced by the new objects in
			// coll.
			try {
				QFBuilder qf = new QFBuilder("model", "=", ctx.getModelId());
				qf.add("scenario", "=", ctx.getScenarioId());
				qf.add("year", "=", ctx.getFyId());
				qf.add("period", "=", ctx.getPeriodId());
				// Only relation types "1" to "5" are replaced, the same range queryInvRelation
				// keeps.
				qf.add("invrelatype", "in", new String[] { "1", "2", "3", "4", "5" });
				if (reserveDatas.size() > 0)
					qf.add("id", "not in", reserveDatas);

				// 仅处理指定单位
				if (null != orgUnitIdLists) {
					qf.add("orgunit", "in", LongUtil.toLongList(orgUnitIdLists));
				}

				DeleteServiceHelper.delete("bcm_invrelation", qf.toArray());

				if (coll.size() > 0) {
					SaveServiceHelper.save(coll.toArray(new DynamicObject[0]));
				}
			} catch (Exception e) {
				x.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 判定本次重算计算后是否已经被修改过
	 *
	 * @param v
	 * @return
	 */
	private boolean checkModify(DynamicObject v) {
		// Relation types above 3 compare the calculated equvscale with minconfirmscale; the others
		// compare it with confirmscale. compareTo ignores scale, so 60.0 against 60.00 counts as
		// unchanged, while 60 against 55 counts as modified.
		BigDecimal equvscale = v.getBigDecimal("equvscale");
		BigDecimal confirmScale = v.getInt("invrelatype") > 3 ? v.getBigDecimal("minconfirmscale")
				: v.getBigDecimal("confirmscale");
		return v.getBoolean("ismodified") || equvscale.compareTo(confirmScale) != 0;
	}

	/**
	 * 关键数据拼装
	 *
	 * @param dyna
	 * @return
	 */
	private String packKey(DynamicObject dyna) {
		// Key of a newly built record, made from the unit, shareholder and investee values that
		// buildRecord set; dynmic2Key translates it to the number key.
		return (dyna.getString("invrelatype") + "->" + dyna.getString("orgunit") + "->"
				+ dyna.getString("shareholder") + "->" + dyna.getString("investeecompany"));
	}

	/**
	 * Number-based key of a loaded record. Its layout matches the values buildRecord stores in
	 * dynmic2Key, which is how new and existing records are paired.
	 */
	private String packKeyByNum(DynamicObject dyna) {
		return dyna.getString("invrelatype") + "->" + dyna.getString("orgunit.number") + "->"
				+ dyna.getString("shareholder.number") + "->" + dyna.getString("investeecompany.number");
	}

	/**
	 * 保存股权重算状态
	 */
	@SuppressWarnings("unused")
	private void saveChangeStatus() {
		// Replaces the period's rows in T_BCM_InvChangeStatus: it deletes them, then inserts one
		// row with status "1" and the period's start and end dates. Type code -5 is JDBC BIGINT.
		StringBuilder sql = new StringBuilder("delete  from T_BCM_InvChangeStatus ");
		sql.append("WHERE FModelId =? and fscenarioid = ? and ffyid = ? and fperiodid = ? ");
		SqlParameter[] params = new SqlParameter[4];
		params[0] = new SqlParameter(":FModelId", -5, ctx.getModelId());
		params[1] = new SqlParameter(":fscenarioid", -5, ctx.getScenarioId());
		params[2] = new SqlParameter(":ffyid", -5, ctx.getFyId());
		params[3] = new SqlParameter(":fperiodid", -5, ctx.getPeriodId());
		DB.execute(BCMConstant.DBROUTE, sql.toString(), params);
		ORM orm = ORM.create();
		DynamicObject dyna = orm.newDynamicObject("bcm_invchangestatus");
		Date[] from2End = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
		dyna.set("id", GlobalIdUtil.genGlobalLongId());
		dyna.set("modelid", ctx.getModelId());
		dyna.set("scenarioid", ctx.getScenarioId());
		dyna.set("fyid", ctx.getFyId());
		dyna.set("periodid", ctx.getPeriodId());
		dyna.set("starttime", from2End[0]);
		dyna.set("endtime", from2End[1]);
		dyna.set("status", "1");
		BusinessDataWriter.save(dyna.getDataEntityType(), new Object[] { dyna });
	}

	/**
	 * 获取投资关系数据包
	 *
	 * @return
	 */
	private Map<String, DynamicObject> queryInvRelation() {
		// Loads every relation of the period and keeps types up to 5, keyed by packKeyByNum. If
		// two records share a key, the later one loaded replaces the earlier.
		Map<String, DynamicObject> kvMap = new HashMap();
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", ctx.getModelId());
		qf.add("scenario", "=", ctx.getScenarioId());
		qf.add("year", "=", ctx.getFyId());
		qf.add("period", "=", ctx.getPeriodId());
		String selector = "isdelete,id,shareholder.id,orgunit.id,investeecompany.id,invrelatype,confirmscale,minconfirmscale,equvscale,isusedinvrule,isconfirmed,invelimtemplate,ismodified,relaseq";

		DynamicObject[] coll = BusinessDataServiceHelper.load("bcm_invrelation", selector, qf.toArray());

		for (DynamicObject dyna : coll) {
			if (dyna.getInt("invrelatype") <= 5) {
				kvMap.put(packKeyByNum(dyna), dyna);
			}

		}

		return kvMap;
	}

	/**
	 * 按各关系类型汇总持股路径
	 */
	private void mergerRelaHolding(UnitHolderRelaInfo holder, Set<WalkPath> allWalkPath) {
		// Sort objects are created per holder, so their maps hold only this holder's results. The
		// list order is also the order in which buildRecord adds records to coll.
		List<AbstractRelaSort> sortChain = new ArrayList<>(2);
		// 定义规则
		AbstractRelaSort directRelaSort = new DirecteRelaSort(ctx);
		CrossingOrgMinShareHolderRelaSort crossingOrgMinShareHolderRelaSort = new CrossingOrgMinShareHolderRelaSort(
				ctx);
		sortChain.add(directRelaSort);
		sortChain.add(new InDirectionRelaSort(ctx));
		sortChain.add(new MultiRelaSort(ctx));
		sortChain.add(crossingOrgMinShareHolderRelaSort);
		sortChain.add(new SameLevelRelaSort(ctx));

		// Each path passes through all five sorts before the next path is taken, so the special
		// handling below sees the complete direct map.
		allWalkPath.forEach(walk -> sortChain.forEach(sort -> sort.sortFilter(holder, walk)));

		// 处理一个单位到另外一个单位有两条及其以上的路径，但是其中从A到B有一个最短路径，又有一条从B到A的反向长路径的特殊情况也应该作为最短路径,且需要在最后处理
		crossingOrgMinShareHolderRelaSort.handelSprecialInvPath(holder, directRelaSort);

		// 构建结果对象
		sortChain.forEach(sort -> buildRecord(sort, holder));
	}

	/**
	 * 构建关系单
	 * 
	 * @param sort
	 * @param holder
	 */
	private void buildRecord(AbstractRelaSort sort, UnitHolderRelaInfo holder) {
		// Each map entry "holderNumber->investeeNumber" with its summed fraction becomes one
		// record for the holder's unit.
		ORM orm = ORM.create();
		sort.relaHoldScacleMap.forEach((key, value) -> {
			DynamicObject dyna = orm.newDynamicObject("bcm_invrelation");
			buildCommonPart(dyna, holder);
			String[] splits = key.split("->");
			dyna.set("invrelatype", sort.getSortType().getType());
			// The shareholder id comes from the context's holding-company map. A number missing
			// there leaves the shareholder empty, and the record is not added below.
			dyna.set("shareholder", ctx.getHoldCompNum2IdMap().get(splits[0]));

			// 直接关系取被投资公司ID，其余从当前持股单位下的组织中查找
			Long invteeCompId = 0L;
			if (InvRelaTypeEnum.DirectRelaType.getType().equals(sort.getSortType().getType())) {
				invteeCompId = ctx.getInvteeCompNum2IdMap().get(splits[1]);
			} else {
				invteeCompId = holder.getAllCompanyNum2IdMap().get(splits[1]);
			}

			// When LongUtil.isvalidLong rejects the investee id, the entry is skipped and no
			// record is built.
			if (!LongUtil.isvalidLong(invteeCompId))
				return;

			dyna.set("investeecompany", invteeCompId);
			// Stored as a rounded percentage; for example, 0.6 with accuracy 0 gives 60.
			dyna.set("equvscale", handleScale(value));

			switch (sort.getSortType()) {
			// For indirect and multi-level relations, confirmscale equals equvscale and
			// minconfirmscale is the remaining share; 0.6 gives 60 and 40. A value equal to
			// BigDecimal.ZERO gives 0 instead of 100.
			case INDirectRelaType:
			case MultiRelaType:
				dyna.set("confirmscale", dyna.get("equvscale"));
				dyna.set("minconfirmscale",
						handleScale(BigDecimal.ZERO.equals(value) ? BigDecimal.ZERO : BigDecimal.ONE.subtract(value)));
				break;
			// Direct relations use the same split without the zero case, so 0 gives a
			// minconfirmscale of 100. A percentage from 0 to 50 inclusive marks the relation as
			// used by the investment rule and unconfirmed: 30 gives "1", while 75 gives "0" and
			// leaves isconfirmed unset.
			case DirectRelaType:
				dyna.set("confirmscale", dyna.get("equvscale"));
				dyna.set("minconfirmscale", handleScale(BigDecimal.ONE.subtract(value)));
				// 设置是否被计算规则使用
				BigDecimal tmp = dyna.getBigDecimal("equvscale");
				if (isBetween00And50(tmp)) {
					dyna.set("isusedinvrule", "1");
					dyna.set("isconfirmed", "0");
				} else {
					dyna.set("isusedinvrule", "0");

				}

				break;
			// Minimum and same-level relations only get minconfirmscale; confirmscale stays unset.
			case MinRelaType:
			case SameLevelRelaType:
				dyna.set("minconfirmscale", dyna.get("equvscale"));
				break;
			default:
				break;
			}
			// Records whose shareholder number has no id are not added. The dynmic2Key value uses
			// the same "type->unit->holder->investee" number layout as packKeyByNum.
			if (ctx.getHoldCompNum2IdMap().get(splits[0]) != null) {
				coll.add(dyna);
				dynmic2Key.put(packKey(dyna),
						sort.getSortType().getType() + "->" + holder.getUnitNum() + "->" + splits[0] + "->" + splits[1]);
			}
		});
	}

	/**
	 * 判定范围是否在 0 到 50 之间
	 * 
	 * @param tmp
	 * @return
	 */
	private static boolean isBetween00And50(BigDecimal tmp) {
		// Inclusive at both ends, and null gives false: 50 is in range, 50.01 is not.
		return tmp != null && tmp.compareTo(Zero) >= 0 && tmp.compareTo(FiveTy) <= 0;
	}

	/**
	 * 处理精度和百分比
	 * 
	 * @param scale
	 * @return
	 */
	private static BigDecimal handleScale(BigDecimal scale) {
		// Ratios are kept as fractions, because initShareHoldingRelation divides by Hundred. This
		// multiplies them back and rounds half up to accuracy places; 0.123456 with accuracy 2
		// gives 12.35.
		scale = scale.multiply(BCMConstant.Hundred);
		return scale.setScale(accuracy, RoundingMode.HALF_UP);
	}

	/**
	 * 持股关系构建公共部分
	 * 
	 * @param dyna
	 * @param holder
	 */
	private void buildCommonPart(DynamicObject dyna, UnitHolderRelaInfo holder) {
		dyna.set("model", ctx.getModelId());
		dyna.set("scenario", ctx.getScenarioId());
		dyna.set("year", ctx.getFyId());
		dyna.set("period", ctx.getPeriodId());
		dyna.set("orgunit", holder.getUnitId());
		// Creator and modifier are the current request user, and both times are now, so every
		// recalculated record carries this run's user and time.
		dyna.set("creator", Long.valueOf(RequestContext.get().getUserId()));
		dyna.set("createtime", TimeServiceHelper.now());
		dyna.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		dyna.set("modifytime", TimeServiceHelper.now());
	}

	/**
	 * 执行计算
	 */
	private void doCalcHolding() {

		// 从持股公司为头结点,开始计算
		ctx.getHolderList().parallelStream().forEach(holder -> {
			// Holders are walked in parallel. A holder whose holding company has no share node
			// produces no paths.
			ShareNode calcNode = ctx.getShareNodes().get(holder.getHolderNumber());
			if (calcNode != null) {
				calcEquvScale(holder, calcNode);
			}
		});
	}

	/**
	 * 算股权穿透下的链路
	 *
	 * @param holder
	 * @param calcNode
	 */
	private void calcEquvScale(UnitHolderRelaInfo holder, ShareNode calcNode) {
		// The root path is just the holding company's packed node with a ratio of One. The root
		// itself is never recorded as a path.
		walkShareNode(holder, calcNode, calcNode.packNode(), BCMConstant.One, true, false);
	}

	/**
	 * Only gives results after calcShareHolding has walked the paths. Groups each holder's paths
	 * by unit number (row) and "head->tail" (column); for example, A->B->C and A->D->C under unit
	 * U1 both land in cell (U1, "A->C").
	 */
	public Table<String, String, Object> getHolderWalkPaths() {

		// 按单位和首尾公司汇总穿透路径
		Table<String, String, Object> walkPathTable = HashBasedTable.create();
		ctx.getHolderList().stream().forEach(holder -> holder.getWalkPath().stream().forEach(walkPath -> {
			String[] orgNodes = walkPath.getPath().split("->");
			String holdCompany = orgNodes[0];
			String investeeCompany = orgNodes[orgNodes.length - 1];
			String investTar = holdCompany + "->" + investeeCompany;
			// The cell holds a list that is created on first use and put back after each addition.
			List<WalkPath> walkPathList = (List<WalkPath>) walkPathTable.get(holder.getUnitNum(), investTar);
			if (Objects.isNull(walkPathList)) {
				walkPathList = new ArrayList<>(16);

			}

			walkPathList.add(walkPath);
			walkPathTable.put(holder.getUnitNum(), investTar, walkPathList);
		}));

		return walkPathTable;
	}

	/**
	 * 穿透追溯
	 * 
	 * @param holder
	 * @param parentNode
	 * @param preWalkPath
	 * @param preScale
	 * @param isRoot
	 */
	private void walkShareNode(UnitHolderRelaInfo holder, ShareNode parentNode, String preWalkPath, BigDecimal preScale,
			boolean isRoot, boolean isCyclePath) {

		// Depth-first walk. Each non-root node records the path so far with its multiplied ratio,
		// and a path that closed a cycle is recorded but not extended.
		if (!isRoot) {
			// 成环路径记录后不再继续穿透
			holder.addWalkPath(preWalkPath, preScale, isCyclePath);
			if (isCyclePath) {
				return;
			}
		}

		parentNode.getInvChildren().forEach(c -> {
			String path;
			// A child whose packed node already appears in the path marks a cycle; the walk visits
			// it once more and stops there.
			boolean isCycle = isContains(preWalkPath, c.packNode());
			// Ratios multiply along the path: if A holds 0.8 of B and B holds 0.5 of C, the path
			// A->B->C gets 0.4.
			BigDecimal currScale = preScale
					.multiply(ctx.getRelaMap().get(parentNode.getNumber() + "->" + c.getNumber()));
			// Below the root, an edge touching one of the holder's direct children is also
			// recorded as a two-node path with its own ratio. getCachePath().add returns false for
			// an edge already seen, so the same edge is recorded only once.
			if (!isRoot && (holder.getDirectChildren().contains(c.getNumber())
					|| holder.getDirectChildren().contains(parentNode.getNumber()))
					&& holder.getCachePath().add(showLinkPath(parentNode.packNode(), c))) {
				holder.addWalkPath(showLinkPath(parentNode.packNode(), c),
						ctx.getRelaMap().get(parentNode.getNumber() + "->" + c.getNumber()),
						false);
			}
			path = showLinkPath(preWalkPath, c);
			walkShareNode(holder, c, path, currScale, false, isCycle);
		});
	}

	/**
	 * 是否包含
	 * 
	 * @param preWalkPath
	 * @param path
	 * @return
	 */
	private boolean isContains(String preWalkPath, String path) {
		// Matches whole "->" separated tokens, so a number inside a longer number does not count.
		String[] paths = preWalkPath.split("->");
		return Arrays.asList(paths).contains(path);
	}

	/**
	 * 
	 * @param preWalkPath
	 * @param currNode
	 * @return
	 */
	private String showLinkPath(String preWalkPath, ShareNode currNode) {
		return preWalkPath + "->" + currNode.packNode();
	}

	/**
	 * 构建层级树,并且关联单位极其持股公司
	 */
	private void initHolderNode(AbstractFormPlugin plugin) {

		// Relies on initShareHoldingRelation having filled the share nodes.
		if (ctx.getShareNodes().isEmpty()) {
			return;
		}

		// 获取模型下设置了控股公司的 Entity 维度成员
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ShareHoldingCalcService.class.getName(),
				"bcm_entitymembertree",
				"number,id,longnumber,ctrlorg.number hnumber,cslscheme.id",
				new QFilter[] { new QFilter("model", "=", ctx.getModelId()),
						new QFilter("ctrlorg", "!=", 0L),
						new QFilter("ctrlorg", "is not null", null),
						new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()) },
				null)) {

			// Each row is a unit with a controlling organisation, whose number becomes the holding
			// company. That company's share node is flagged as a holder, and holdMapInvestee maps
			// the unit number to it. Any failure is logged and rethrown as KDBizException.
			while (dataSet.hasNext()) {
				Row row = dataSet.next();

				UnitHolderRelaInfo info = this.ctx.addUnitAndHolderRela(row.getLong("id"),
						row.getString("number"), row.getString("hnumber"));

				info.setUnitLongNum(row.getString("longnumber"));
				info.setCslscheme(row.getLong("cslscheme.id"));
				ctx.getShareNodes().computeIfPresent(row.getString("hnumber"), (k, oldval) -> {
					oldval.setHolder(true);
					return oldval;
				});

				ctx.getHoldMapInvestee().put(row.getString("number"), row.getString("hnumber"));
			}
		} catch (Exception e) {
			log.error("initHolderNode error -->" + ThrowableHelper.toString(e));
			throw new KDBizException(e.toString());
		}

		if (ctx.getHolderList().isEmpty()) {
			if (plugin != null) {
				// On the form this shows a tip and calcShareHolding stops after this step; without
				// a form it throws, so a calculation run in the background stops here.
				plugin.getView().showTipNotification(ResManager.loadKDString("不存在控股公司，请设置！", "ShareHoldingCalcService_0",
						"fi-bcm-business"), 5000);
				return;
			} else {
				throw new KDBizException(ResManager.loadKDString("不存在控股公司，请设置！", "ShareHoldingCalcService_0",
						"fi-bcm-business"));
			}
		}

		// 读取所有下级单位
		IDNumberTreeNode unitNode = BcmThreadCache.findMemberByNum(this.ctx.getModelNum(), "Entity",
				this.ctx.getOrgUnitNumber());
		List<DynamicObject> childrenList = QueryServiceHelper.query("bcm_entitymembertree", "parent.number,id,number",
				new QFBuilder("longnumber", "like", unitNode.getLongNumber() + "!%").toArray(),
				null);
		List<Long> orgIds = new ArrayList<>();
		HashMultimap<String, DynamicObject> p2childMap = HashMultimap.create();
		for (DynamicObject child : childrenList) {
			orgIds.add(child.getLong("id"));
			p2childMap.put(child.getString("parent.number"), child);
		}

		// 整个公司合并架构下 有效组织成员
		FilterOrgStructParam orgParam = new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
				ctx.getPeriodId()).setAutoDelChild(false).setOpenSortedDictionary(true);
		// Only members effective in the merge structure for this period remain candidates.
		Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, orgIds);

		ctx.getHolderList().forEach(h -> {
			// Each holder works on its own copy, so dealNonEffectiveChildren does not change the
			// set used by other holders.
			Set<Long> effectiveOrgIds = new HashSet<>(effectiveOrgMap.keySet());
			// 处理内部已经处理的非有效组织
			IDNumberTreeNode unitHolderNode = BcmThreadCache.findNodeById(this.ctx.getModelNum(), "Entity",
					h.getUnitId());
			EntityVersioningUtil.dealNonEffectiveChildren(ctx.getModelId(), unitHolderNode.getAllChildrenIds(),
					effectiveOrgIds, HashBasedTable.create(), true);
			// Gives, for each org number, its ids in priority order; only the first id is treated
			// as the current member below.
			Map<String, List<Long>> priorOrgMap = EntityVersioningUtil.sortOrgByChangeType(this.ctx.getModelNum(),
					h.getUnitNum(), effectiveOrgIds, orgParam.getSortedDictionary());

			// Guava's Multimap.get returns an empty set rather than null, so this block also runs
			// for units without children and still adds the holding company.
			Set<DynamicObject> childrens = p2childMap.get(h.getUnitNum());
			if (childrens != null) {
				for (DynamicObject childDy : childrens) {
					// 再次验证下，是否为实际有效组织(处于失效期的不算是有效组织)
					String childNum = childDy.getString("number");
					List<Long> priorList = priorOrgMap.get(childNum);
					// A child counts only when it is the first-priority id for its number.
					if (CollectionUtil.isEmpty(priorList) || priorList.get(0) != childDy.getLong("id")) {
						continue;
					}
					// A child unit that has its own holding company is represented by that holding
					// company in directChildren and is left out of realDirectChildren.
					if (this.ctx.getHoldMapInvestee().containsKey(childNum)) {
						h.getDirectChildren().add(this.ctx.getHoldMapInvestee().get(childNum));
						continue;
					}
					h.getRealDirectChildren().add(childNum);
					h.getDirectChildren().add(childNum);
				}
				// 把控股公司自己放入 实际下级
				h.getRealDirectChildren().add(h.getHolderNumber());
				h.getDirectChildren().add(h.getHolderNumber());
			}
			// 全量构建当前持股公司下所有编码与ID集合
			priorOrgMap.forEach((orgNum, idList) -> {
				if (!CollectionUtil.isEmpty(idList)) {
					h.getAllCompanyNum2IdMap().put(orgNum, idList.get(0));
					h.getAllCompanyNum2LongMap().put(orgNum, BcmThreadCache
							.findNodeById(this.ctx.getModelNum(), "Entity", idList.get(0)).getLongNumber());
				}
			});
		});

		sortOrgByCsScheme();
	}

	/**
	 * Groups the numbers of all shareholders and investees by consolidation scheme in the context;
	 * isExistCrossingOrgPath reads this grouping.
	 */
	private void sortOrgByCsScheme() {
		// 按合并方案归集投资方与被投资方组织编码
		Set<String> numbers = new HashSet<>();
		numbers.addAll(this.ctx.getHoldCompNum2IdMap().keySet());
		numbers.addAll(this.ctx.getInvteeCompNum2IdMap().keySet());
		QFBuilder qf = new QFBuilder();
		qf.add(new QFilter("number", "in", numbers));
		qf.add(new QFilter("model", "=", this.ctx.getModelId()));
		QueryServiceHelper.query("bcm_entitymembertree", "cslscheme.id,number", qf.toArray())
				.forEach(dyna -> this.ctx.getScheme2OrgNums().put(dyna.getLong("cslscheme.id"),
						dyna.getString("number")));
	}

	/**
	 * 初始化股权关系
	 */
	private void initShareHoldingRelation() {

		// Each relation row is joined to the latest invest date per shareholder–investee pair
		// found in this model's share case up to the period end. Parameter codes -5 and 91 are
		// JDBC BIGINT and DATE.
		long shareCaseId = InvShareCaseSetHelper.findShareCase(this.ctx.getModelId(), this.ctx.getScenarioId());
		StringBuilder sql = new StringBuilder(
				"select h.fnumber hnumber,h.fid hid,inv.fnumber invnumber,inv.fid invid,r.FShareScale scale,r.fisout isout from T_BCM_INVSHARERELA r ");
		sql.append("JOIN t_bcm_structofICEntity h ON h.FId = r.FShareHolderId ").append(
				"JOIN t_bcm_structofEnt inv ON inv.FId = r.FInvesteeCompanyId ").append(
						"JOIN (SELECT FShareHolderId,FInvesteeCompanyId,max(FInvestDate) FInvestDate from T_BCM_INVSHARERELA where FModelId =?  and FInvestDate <= ? and fsharecaseid = ? ")
				.append("Group By FShareHolderId,FInvesteeCompanyId) t ON r.FShareHolderId = t.FShareHolderId and r.FInvesteeCompanyId = t.FInvesteeCompanyId and r.FInvestDate = t.FInvestDate ");

		Date[] dates = PeriodUtils.calcStartAndEndDate(this.ctx.getModelId(), this.ctx.getFyId(),
				this.ctx.getPeriodId());
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":FModelId", -5, this.ctx.getModelId());
		params[1] = new SqlParameter(":FInvestDate", 91, new java.sql.Date(dates[1].getTime()));
		params[2] = new SqlParameter(":fsharecaseid", -5, shareCaseId);
		DB.query(BCMConstant.DBROUTE, sql.toString(), params, (ResultSet rs) -> {
			boolean isOut = false;
			while (rs.next()) {
				BigDecimal scale = rs.getBigDecimal("scale");
				// Zero ratios are skipped, so they never become edges.
				if (scale.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				String hnumber = rs.getString("hnumber");
				String invnumber = rs.getString("invnumber");
				long hid = rs.getLong("hid");
				long invId = rs.getLong("invid");

				// A row whose isout column is false marks the shareholder as an outside company,
				// which the sorts test through getOutSideCompSet.
				isOut = !rs.getBoolean("isout");
				if (isOut) {
					this.ctx.getOutSideCompSet().add(hnumber);
				}
				// The ratio is stored as a fraction of one, so 35 becomes 0.35.
				this.ctx.addShareRela(hnumber, hid, invnumber, invId,
						rs.getBigDecimal("scale").divide(BCMConstant.Hundred), isOut);
			}
			return ctx;
		});

	}

	// 持股关系排序抽象类
	protected static abstract class AbstractRelaSort {
		// k 路径, v 权重
		protected Map<String, BigDecimal> relaHoldScacleMap = new HashMap<>();

		// 持股上下文
		protected HoldingCalcContext _ctx;

		protected AbstractRelaSort(HoldingCalcContext _ctx) {
			this._ctx = _ctx;
		}

		/**
		 * 处理路径
		 * 
		 * @param walkPath
		 * @return
		 */
		protected String[] splitPath(WalkPath walkPath) {
			return walkPath.getPath().split("->");
		}

		protected String packKey(String k1, String k2) {
			return k1 + "->" + k2;
		}

		protected String[] splitKey(String key) {
			return key.split("->");
		}

		/**
		 * 判断当前机构是否是外部企业
		 * 
		 * @param company
		 * @return
		 */
		protected boolean isOutsideCompany(String company) {
			return _ctx.getOutSideCompSet().contains(company);
		}

		@Override
		public String toString() {
			return String.format("sort type:%s,value:%s", getSortType(), JSONObject.toJSON(relaHoldScacleMap));
		}

		/**
		 * 是否存在跨组织的路径
		 * 
		 * @param orgNodes
		 * @param holder
		 * @return -1, 路径不全在同一合并方案下, 0, 不跨组织关系, 1，跨组织关系
		 */
		protected int isExistCrossingOrgPath(String[] orgNodes, UnitHolderRelaInfo holder) {

			// Returns -1 as soon as any node is outside the holder's consolidation scheme.
			// Otherwise it checks edges from index 1 on, skipping the holding company's own first
			// edge, and returns 1 at the first crossing edge between two detail children.
			int lenth = orgNodes.length;
			int crossingType = -1;

			for (String org : orgNodes) {
				if (!_ctx.getScheme2OrgNums().get(holder.getCslscheme()).contains(org)) {
					return crossingType;
				}
			}

			crossingType = 0;

			// 控股公司不参与计算
			for (int i = 1; i < lenth - 1; i++) {
				if (isCrossingOrgInv(orgNodes[i], orgNodes[i + 1])) {
					if (isDetailChildren(holder, orgNodes[i]) && isDetailChildren(holder, orgNodes[i + 1])) {
						crossingType = 1;
						break;
					}
				}
			}

			return crossingType;
		}

		/**
		 * 是否是当前持股公司下明细下级
		 * 
		 * @param holder
		 * @param child
		 * @return
		 */
		public boolean isDetailChildren(UnitHolderRelaInfo holder, String child) {
			// Builds a member range rooted at the holder's unit and tests the child's id, taken
			// from the holder's subtree map.
			return new MembRangeItem("bcm_entitymembertree", holder.getUnitId(), holder.getUnitNum(),
					RangeEnum.VALUE_90, false, _ctx.getModelId())
							.isMatched(holder.getAllCompanyNum2IdMap().get(child));
		}

		/**
		 * 持股公司与被投资公司的公共上级是否为当前单位
		 * 
		 * @param holder
		 * @param holdCompany
		 * @param investeeCompany
		 * @return
		 */
		public boolean isCommonUnitAndSame2CurrentHolderUnit(UnitHolderRelaInfo holder, String holdCompany,
				String investeeCompany) {

			// A company missing from the holder's subtree has no long number, which gives false.
			String hLongNum = holder.getAllCompanyNum2LongMap().get(holdCompany);
			String invLongNum = holder.getAllCompanyNum2LongMap().get(investeeCompany);
			if (StringUtils.isBlank(hLongNum) || StringUtils.isBlank(invLongNum))
				return false;

			return holder.getUnitLongNum().equals(getTheSameParentLongNum(hLongNum, invLongNum));

		}

		// 获长编码的公共前缀部分
		private String getTheSameParentLongNum(String longNum1, String longNum2) {
			// Splits on '!' and keeps the leading segments that match: "Entity!A!B" and
			// "Entity!A!C" give "Entity!A". When even the first segments differ, the first segment
			// of longNum1 is still returned, because index starts at 0.
			String split = String.valueOf('!');
			String[] split1 = longNum1.split(split);
			String[] split2 = longNum2.split(split);
			int min = Math.min(split1.length, split2.length);
			int index = 0;
			for (int i = 0; i < min; i++) {
				if (split1[i].equals(split2[i])) {
					index = i;
				} else {
					break;
				}

			}
			return String.join(split, Arrays.copyOf(split1, index + 1));
		}

		/**
		 * 判断是否是互相交错的穿透路径，即：存在交叉穿透
		 * 
		 * @param holdCompany
		 * @param investeeCompany
		 * @return
		 */
		public boolean isCrossingOrgInv(String holdCompany, String investeeCompany) {
			// Each company's holding company is the first holder whose directChildren contains it.
			// The pair is crossing when either company has none, or when they fall under different
			// holding companies and neither company is the other side's holding company. For
			// example, B under H1 and C under H2 is crossing unless C is H1 or B is H2.
			Optional<UnitHolderRelaInfo> holdParent = _ctx.getHolderList().stream()
					.filter(f -> f.getDirectChildren().contains(holdCompany)).findFirst();
			Optional<UnitHolderRelaInfo> investeeParent = _ctx.getHolderList().stream()
					.filter(f -> f.getDirectChildren().contains(investeeCompany)).findFirst();

			return !holdParent.isPresent() || !investeeParent.isPresent()
					|| (!holdParent.get().getHolderNumber().equals(investeeParent.get().getHolderNumber())
							&& !holdParent.get().getHolderNumber().equals(investeeCompany)
							&& !investeeParent.get().getHolderNumber().equals(holdCompany));
		}

		/**
		 * 在最短关系类型中，判断是否是互相交错的穿透路径
		 *
		 * @param holdCompany
		 * @param investeeCompany
		 * @return
		 */
		public boolean isCrossingOrgInvMinRelaType(UnitHolderRelaInfo holder, String holdCompany, String 
				investeeCompany) {
			// Finds the holder whose unit long number equals the two companies' common prefix, and
			// reports crossing when that holder's directChildren lacks either company.
			String hLongNum = holder.getAllCompanyNum2LongMap().get(holdCompany);
			String invLongNum = holder.getAllCompanyNum2LongMap().get(investeeCompany);
			if (StringUtils.isBlank(hLongNum) || StringUtils.isBlank(invLongNum))
				return false;
			String commonholdnum = getTheSameParentLongNum(hLongNum, invLongNum);
			if(commonholdnum.equals("Entity!"))
				return true;
			Optional<UnitHolderRelaInfo> commonHoldParent = _ctx.getHolderList().stream()
					.filter(f -> f.getUnitLongNum().equals(commonholdnum)).findFirst();
			return (!commonHoldParent.get().getDirectChildren().contains(holdCompany) ||
					!commonHoldParent.get().getDirectChildren().contains(investeeCompany));
		}

		/**
		 * Called once per walk path for the current holder. Implementations either add to
		 * relaHoldScacleMap or ignore the path.
		 */
		protected abstract void sortFilter(UnitHolderRelaInfo holder, WalkPath walkPath);

		abstract InvRelaTypeEnum getSortType();

	}

	/**
	 * 多层间接投资关系：从持股公司出发、不经过外部公司且不成环、终点为直接下级的路径，按首尾公司汇总比例
	 */
	static class MultiRelaSort extends AbstractRelaSort {

		protected MultiRelaSort(HoldingCalcContext ctx) {
			super(ctx);
		}

		@Override
		protected void sortFilter(UnitHolderRelaInfo holder, WalkPath walkPath) {

			String[] orgNodes = splitPath(walkPath);

			String headNode = orgNodes[0];
			String tailNode = orgNodes[orgNodes.length - 1];

			if (holder.getHolderNumber().equals(headNode) && !isIncludeOutsideCompany(orgNodes)
					&& !walkPath.isCyclePath() && holder.getDirectChildren().contains(tailNode)) {

				// Two-node paths qualify too, so a direct holding adds to the same key as longer
				// paths: A->D at 0.2 plus A->B->D at 0.4 gives A->D 0.6.
				relaHoldScacleMap.compute(packKey(headNode, tailNode),
						(k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));

			}
		}

		/**
		 * 检查是否包含外部单位
		 *
		 * @param orgNodes
		 * @return
		 */
		private boolean isIncludeOutsideCompany(String[] orgNodes) {
			for (String orgNode : orgNodes) {
				if (_ctx.getOutSideCompSet().contains(orgNode)) {
					return true;
				}
			}

			return false;
		}

		@Override
		InvRelaTypeEnum getSortType() {
			return InvRelaTypeEnum.MultiRelaType;
		}
	}

	/**
	 * Sums into keys from the holding company to one of its direct children. sortFilter tests four
	 * path cases in order, and the first that applies decides.
	 */
	static class InDirectionRelaSort extends AbstractRelaSort {

		protected InDirectionRelaSort(HoldingCalcContext ctx) {
			super(ctx);
		}

		/**
		 * 间接投资关系：控股公司对其直接下级被投资公司的持股，包括经由同一单位下公司或外部公司的持股
		 *
		 * @param holder
		 */
		@Override
		protected void sortFilter(UnitHolderRelaInfo holder, WalkPath walkPath) {

			String[] orgNodes = splitPath(walkPath);

			int lenth = orgNodes.length;
			String holdCompany = orgNodes[0];
			String investeeCompany = orgNodes[orgNodes.length - 1];

			// 跳过被投资公司是控股公司的路径
			if (holder.getHolderNumber().equals(investeeCompany))
				return;

			// 1. 当前路径是直接投资,且持股公司和被投资公司是同级
			if (lenth == 2 && holder.getHolderNumber().equals(holdCompany)
					&& holder.getDirectChildren().contains(investeeCompany) && !isOutsideCompany(holdCompany)) {

				// Case 1 adds the holding company's own edge to a direct child. It takes
				// precedence over case 2 for the same path.
				relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany),
						(k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
			} else if (lenth == 2 // 2.穿透路径的长度为2,且持股公司与被投资公司的公共上级是当前单位
					&& holder.getDirectChildren().contains(investeeCompany)
					&& isCommonUnitAndSame2CurrentHolderUnit(holder, holdCompany, investeeCompany)) {

				// Case 2 covers an edge from another company in the unit's subtree; the percentage
				// test passes for any non-negative ratio.
				if (ShareHoldingCalcService.handleScale(walkPath.getScale()).compareTo(Zero) >= 0) {

					relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany),
							(k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
				}

			} else if (lenth > 2 && (holder.getHolderNumber().equals(holdCompany)
					&& holder.getDirectChildren().contains(investeeCompany))) {

				// 3.按最后一段的持股比例判断
				String holdCompany2 = orgNodes[orgNodes.length - 2];
				// Case 3 adds a longer path only when the percentage of its last edge is below
				// zero.
				if (ShareHoldingCalcService
						.handleScale(_ctx.getRelaMap().get(packKey(holdCompany2, investeeCompany)))
						.compareTo(Zero) < 0)
					relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany),
							(k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));

			} else if (lenth == 2 && isOutsideCompany(holdCompany)
					&& holder.getDirectChildren().contains(investeeCompany)) {
				// Case 4 covers an outside company holding a direct child whose share node lists
				// the holding company as a holder. Each two-node walk path ending at that outside
				// company adds to the key.
				ShareNode node = _ctx.getShareNodes().get(investeeCompany);
				if (node != null) {
					boolean isTheSameHolder = node.getHolders().stream()
							.anyMatch(p -> p.getNumber().equals(holder.getHolderNumber()));
					if (isTheSameHolder) {
						_ctx.getAllWalkPath().stream().forEach(path -> {
							String[] orgNodes2 = splitPath(path);

							int lenth2 = orgNodes2.length;
							String investeeCompany2 = orgNodes2[orgNodes2.length - 1];

							if (lenth2 == 2 && investeeCompany2.equals(holdCompany)) {
								// The first match stores the outside company's own ratio; later
								// matches add that ratio multiplied by the edge into the outside
								// company.
								relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany),
										(k, v) -> v == null ? walkPath.getScale()
												: v.add(walkPath.getScale().multiply(path.getScale())));
							}
						});
					}
				}
			}
		}

		@Override
		InvRelaTypeEnum getSortType() {
			return InvRelaTypeEnum.INDirectRelaType;
		}
	}

	/**
	 * 最少持股路径：持股公司与被投资公司的公共上级为当前单位，且不属于当前控股公司直接关系或跨组织持股
	 */
	static class CrossingOrgMinShareHolderRelaSort extends AbstractRelaSort {

		/**
		 * Paths that handelSprecialInvPath examines; the other members of this class do not read
		 * it.
		 */
		private Set<WalkPath> specialPathSet = new HashSet<>(4);

		protected CrossingOrgMinShareHolderRelaSort(HoldingCalcContext ctx) {
			super(ctx);
		}

		@Override
		protected void sortFilter(UnitHolderRelaInfo holder, WalkPath walkPath) {

			String[] orgNodes = splitPath(walkPath);

			int lenth = orgNodes.length;
			String holdCompany = orgNodes[0];
			String investeeCompany = orgNodes[orgNodes.length - 1];

			// Both ends must be in the holder's subtree map, and only two-node paths are
			// considered.
			if (!holder.getAllCompanyNum2IdMap().containsKey(holdCompany)
					|| !holder.getAllCompanyNum2IdMap().containsKey(investeeCompany))
				return;
			if (lenth == 2) {
				// The holding company's edge to a company that is not its direct child counts when
				// the unit is the two companies' nearest common parent.
				if (holder.getHolderNumber().equals(holdCompany)
						&& !holder.getDirectChildren().contains(investeeCompany) // 过滤掉直接关系
						&& isCommonUnitAndSame2CurrentHolderUnit(holder, holdCompany, investeeCompany)) {
					// 本质是取持股公司和被投资公司
					relaHoldScacleMap.compute(packKey(holdCompany, investeeCompany),
							(k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
				} else {
					// Any other edge counts when the unit is the common parent and
					// isCrossingOrgInvMinRelaType reports a crossing.
					if (isCommonUnitAndSame2CurrentHolderUnit(holder, holdCompany, investeeCompany)
							&& isCrossingOrgInvMinRelaType(holder, holdCompany, investeeCompany)) {
						// 本质是取持股公司和被投资公司
						relaHoldScacleMap.compute(packKey(holdCompany, investeeCompany),
								(k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
					}
				}

			} else {
				return;
			}

		}

		/**
		 * 处理最短关系中特殊的间接路径：被投企业持股有两条及其以上的路径，
		 * 其中从当前持股公司投资到被投资公司为最短关系，但是被投资公司又反过来投资当前持股公司，这种特殊情况
		 * 应该把这种关系作为最短关系
		 *
		 * @param holder
		 * @param other
		 */
		protected void handelSprecialInvPath(UnitHolderRelaInfo holder, AbstractRelaSort other) {
			// For each special path, the last edge hold->inv is compared with the direct sort's
			// keys. A key qualifies when it is crossing, has a different holder and investee, and
			// its two holding companies are direct children of this holder. Those holding
			// companies must also hold the path's companies crosswise. The first qualifying key
			// sets the minimum ratio.
			if (!specialPathSet.isEmpty()) {

				for (WalkPath path : specialPathSet) {

					String[] h2inv = splitPath(path);

					String holdCompany = h2inv[h2inv.length - 2];
					String invCompany = h2inv[h2inv.length - 1];

					if (isCrossingOrgInv(holdCompany, invCompany)) {

						// 仅仅考虑交叉跨级的关系
						// 循环找到 具有间接路径的 from, to path key 是否是 该路径的 holdCompany,invCompany之一
						// 的其中一条
						// 把其中一条作为第一条路径
						for (String rela : other.relaHoldScacleMap.keySet()) {
							String[] a2b = splitKey(rela);
							String holdCompany2 = a2b[a2b.length - 2];
							String invCompany2 = a2b[a2b.length - 1];

							if (isCrossingOrgInv(holdCompany2, invCompany2) && !holdCompany.equals(holdCompany2)) {
								if (!invCompany.equals(invCompany2)) {
									Optional<UnitHolderRelaInfo> holdParent = _ctx.getHolderList().stream()
											.filter(f -> f.getDirectChildren().contains(holdCompany2)).findFirst();
									Optional<UnitHolderRelaInfo> investeeParent = _ctx.getHolderList().stream()
											.filter(f -> f.getDirectChildren().contains(invCompany2)).findFirst();

									if (holdParent.isPresent() && investeeParent.isPresent()
											&& holder.getDirectChildren().contains(holdParent.get().getHolderNumber())
											&& holder.getDirectChildren().contains(investeeParent.get().getHolderNumber())
											&& holdParent.get().getDirectChildren().contains(invCompany)
											&& investeeParent.get().getDirectChildren().contains(holdCompany)) {
										// On first use the key gets the relation ratio of
										// hold->inv minus the path's ratio; afterwards the path's
										// ratio is added.
										relaHoldScacleMap.compute(packKey(holdCompany, invCompany), (k, v) -> v == null
												? _ctx.getRelaMap().get(packKey(holdCompany, invCompany))
														.subtract(path.getScale())
												: v.add(path.getScale()));
										break;
									}
								}
							}
						}
					}

				}
			}
		}

		@Override
		InvRelaTypeEnum getSortType() {
			return InvRelaTypeEnum.MinRelaType;
		}
	}

	/**
	 * 直接投资关系：路径长度为2，且持股方是控股公司或其实际直接下级
	 * 其中 relaHoldScacleMap.put 会覆盖已添加的路径关系
	 */
	static class DirecteRelaSort extends AbstractRelaSort {

		protected DirecteRelaSort(HoldingCalcContext ctx) {
			super(ctx);
		}

		@Override
		protected void sortFilter(UnitHolderRelaInfo holder, WalkPath walkPath) {
			String[] orgNodes = splitPath(walkPath);

			int lenth = orgNodes.length;
			String holdCompany = orgNodes[0];
			String investeeCompany = orgNodes[orgNodes.length - 1];
			// 穿透路径长度是2，且持股方是控股公司或其实际直接下级
			if (lenth == 2 && (holder.getRealDirectChildren().contains(holdCompany)
					|| holder.getHolderNumber().equals(holdCompany))) {

				// put replaces the value, so several paths with the same two ends leave only the
				// last one's ratio.
				relaHoldScacleMap.put(packKey(holdCompany, investeeCompany), walkPath.getScale());

				// When the shareholder is an outside company, every two-node walk path into it is
				// also stored as a direct relation under its own ends.
				if (isOutsideCompany(holdCompany)) {
					_ctx.getAllWalkPath().stream().forEach(path -> {
						String[] orgNodes2 = splitPath(path);

						int lenth2 = orgNodes2.length;
						String holdCompany2 = orgNodes2[0];
						String investeeCompany2 = orgNodes2[orgNodes2.length - 1];

						if (lenth2 == 2 && investeeCompany2.equals(holdCompany)) {
							relaHoldScacleMap.put(packKey(holdCompany2, investeeCompany2), path.getScale());
						}
					});
				}

			}
		}

		@Override
		InvRelaTypeEnum getSortType() {
			return InvRelaTypeEnum.DirectRelaType;
		}

	}

	/**
	 * 同级持股路径：从控股公司出发、路径上所有公司都是其直接下级的多段路径，归属于最后一段的持股公司
	 */
	static class SameLevelRelaSort extends AbstractRelaSort {

		protected SameLevelRelaSort(HoldingCalcContext ctx) {
			super(ctx);
		}

		@Override
		protected void sortFilter(UnitHolderRelaInfo holder, WalkPath walkPath) {
			String[] orgNodes = splitPath(walkPath);

			int lenth = orgNodes.length;
			String holdCompany = orgNodes[0];
			String investeeCompany = orgNodes[orgNodes.length - 1];

			// 穿透路径长度大于2，且穿透路径所有公司都是持股公司的直接下级
			if (lenth > 2 && holder.getHolderNumber().equals(holdCompany)
					&& Arrays.asList(orgNodes).stream().allMatch(p -> holder.getDirectChildren().contains(p))) {

				// The last edge's ratio, 0 when absent, is turned into a percentage to decide how
				// the key is filled; the key is the last edge, not head to tail.
				BigDecimal scale = _ctx.getRelaMap()
						.getOrDefault(packKey(orgNodes[lenth - 2], investeeCompany), BCMConstant.Zero)
						.multiply(BCMConstant.Hundred);

				// Up to 50 percent the key holds only that edge's fraction; above 50 it sums
				// whole-path ratios. A last edge of 0.3 stores 0.3, while A->B->C with 0.9 and 0.8
				// adds 0.72.
				if (ShareHoldingCalcService.isBetween00And50(scale)) {
					relaHoldScacleMap.put(packKey(orgNodes[lenth - 2], investeeCompany),
							_ctx.getRelaMap().getOrDefault(packKey(orgNodes[lenth - 2], investeeCompany),
									BCMConstant.Zero));
				} else {
					relaHoldScacleMap.compute(packKey(orgNodes[lenth - 2], investeeCompany),
							(k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
				}
			}
		}

		@Override
		InvRelaTypeEnum getSortType() {
			return InvRelaTypeEnum.SameLevelRelaType;
		}

	}

}
