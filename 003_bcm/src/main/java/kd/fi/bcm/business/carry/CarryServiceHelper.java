/*
 * Carries balances and exchange rates from a source year, period and scenario into a target period
 * of a consolidation cube. The main carry path deletes earlier carried cells, copies ending
 * balances per account, and then re-runs selected entity and account pairs from the source periods
 * named in the carry map's special entries. It then copies the rate-type accounts and copies the
 * exchange-rate table rows. A second path, carry, copies each change type from its configured
 * source change type in the previous fiscal year. The lookup methods resolve which earlier period
 * and year a given period carries from, caching results per thread.
 */
package kd.fi.bcm.business.carry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Stateless helper; every member is static, and each carry run builds its own CarryInfo, so
 * nothing is shared between calls except the thread caches used by the lookup methods.
 */
public class CarryServiceHelper {
	
	/**
	 * Fixed-size list of change-type member numbers; Arrays.asList backs it with an array, so add
	 * or remove calls on it throw.
	 */
	public static final List<String> CT_DATAFROMISNULL = Arrays.asList("BBOY", "BBOY01","BBOY02","BBOY03","BBOY04","BFLY","BOP");

	// 返回特例设置中的成员范围描述（编码@范围）
	public static StringBuilder simpleCarry(long modelId, String cube, String lastScenario, String fyNum, String perNum, String scenario, String tarFyNum, String tarPerNum, Set<String> orgNums, Set<String> accountNums, String currency) {

		// Collects one "number@rangeName," piece per special-scope member; it is cleared when no
		// entity/account pair survives the special filtering, so callers get an empty builder in
		// that case.
		StringBuilder sb = new StringBuilder();

		// Filled only when accounts are passed in; later decides which rate-type accounts are
		// carried when the caller restricts the account list.
		Set<String> exchangeRateAccounts = new HashSet<>();
		String[] mainAccounts;
		// 传入科目非空的情况下，只取传入的没有汇率属性的科目
		if (!CollectionUtils.isEmpty(accountNums)) {
			QFilter modelFilter = new QFilter("model", "=", modelId);
			QFilter accountFilter = new QFilter("number", "in",accountNums);
			DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number,accounttype", new QFilter[] { modelFilter,accountFilter });
			// 剔除汇率属性的科目，
			Set<String> normalNums =new HashSet<>();
			for (DynamicObject dyn : cols) {
				// Accounts with no account type are put in neither set, so they are neither
				// balance-carried nor rate-carried.
				if (dyn.getString("accounttype")==null) {
					continue;
				}
				if (dyn.getString("accounttype").equals(AccountTypeEnum.EXCHANGERATE.index)) {
					exchangeRateAccounts.add(dyn.getString("number"));
				} else {
					normalNums.add(dyn.getString("number"));
				}
			}
			mainAccounts = normalNums.toArray(new String[0]);
		} else {
			// Without an explicit list, every account of the model whose type is not exchange rate
			// is carried.
			mainAccounts = getAccount(modelId);
		}

		if (mainAccounts.length>0) {
			boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(modelId);
			// Target coordinates shared by the default run and every special re-run, so all of
			// them write into the same year, period, change type and currency.
			PairList<String, String> targPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), tarFyNum);
			targPairList.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);

			if (existChangeTypeDimension) {
				// Carried balances land on the BFLY change type; doDeleteCWP clears that same
				// member first.
				targPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
			}
			if (currency != null) {
				targPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
			}

			// 删除之前结转的对应科目的数据
			doDeleteCWP(modelId, cube, tarFyNum, tarPerNum, orgNums, mainAccounts, currency);
			// Default run: every entity and account is copied from the source period perNum; the
			// special handling below overwrites selected pairs afterwards, so the order of the two
			// runs matters.
			runCommonV(cube, lastScenario, scenario, fyNum, perNum, orgNums, currency, mainAccounts,
					existChangeTypeDimension, targPairList);
			// Settings are keyed by the target period number, then by the source period number,
			// with a list of scope JSON strings per source period.
			Map<String, Map<String, List<String>>> carrySpecialSetting = getCarrySpecialSetting(cube, scenario, tarFyNum);
			// 查找特例，特例处理
			Map<String, List<String>> specials = carrySpecialSetting.get(tarPerNum);
			if (specials != null) {
				Map<String, String> specialMap = new HashMap<>(16);
				specials.forEach((key, val) -> {
					// A special entry whose source period equals the default perNum would only
					// repeat the default run, so it is skipped.
					if (!key.equals(perNum)) {
						for (String v : val) {
							// Each scope string is a JSON object from dimension sign to a list of
							// {id, scope} maps; scope is the numeric range code passed to
							// RangeEnum.
							Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v, Map.class);
							Set<String> entities = new HashSet<String>(16);
							Set<String> accounts = new HashSet<String>(16);
							tempMapList.forEach((dim, scopes) -> {
								Map<String, Integer> idScopeMap = new HashMap<String, Integer>(16);
								if (CollectionUtils.isNotEmpty(scopes)) {
									scopes.forEach(
											map -> { Integer integer = idScopeMap.put(map.get("id"), Integer.valueOf(map.get("scope")));
									});
								}
								if (dim.equals(SysDimensionEnum.Account.getSign())) {
									idScopeMap.forEach((id, scope) -> {
										String accountNum = MemberReader.findMemberById(modelId,"bcm_accountmembertree", Long.valueOf(id)).getNumber();
										// Expands the chosen account and its range (for example
										// itself or its descendants) into concrete account numbers
										// through MembRangeItem.matchItems.
										new MembRangeItem("bcm_accountmembertree",
												Long.valueOf(id),
												accountNum,
												RangeEnum.getRangeByVal(scope),
												false, Long.valueOf(modelId)).matchItems(c -> {
													accounts.add(c.number);
												});
										sb.append(accountNum).append("@").append(RangeEnum.getRangeByVal(scope).getName()).append(",");
									});
								} else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
									idScopeMap.forEach((id, scope) -> {
										String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", Long.valueOf(id)).getNumber();
										new MembRangeItem("bcm_entitymembertree",
												Long.valueOf(id),
												entityNum,
												RangeEnum.getRangeByVal(scope),
												false, Long.valueOf(modelId)).matchItems(c -> {
													entities.add(c.number);
												});
										sb.append(entityNum).append("@").append(RangeEnum.getRangeByVal(scope).getName()).append(",");
									});
								}
							});
							// A scope that names only entities applies to all requested accounts,
							// and one that names only accounts applies to all requested entities.
							Set<String> specialEntities = entities;
							Set<String> specialAccounts = accounts;
							HashSet<String> mainAs = new HashSet<>(Arrays.asList(mainAccounts));
							if (specialEntities.isEmpty()) {
								specialEntities = orgNums;
							}
							if (specialAccounts.isEmpty()) {
								specialAccounts = mainAs;
							}
							for (String entity : specialEntities) {
								for (String account : specialAccounts) {
									// Only pairs inside the caller's entities and the carried
									// ordinary accounts are kept; for example, a special scope on
									// account A for entity E is ignored when E is not in orgNums.
									if (orgNums.contains(entity) && mainAs.contains(account)) {
										// Keyed entity|account with the source period as value;
										// when two special entries cover the same pair, the one
										// processed last wins.
										specialMap.put(entity + KEY_SPLIT + account, key);
									}
								}
							}
						}
					}
				});
				if (specialMap.size()>0) {
					// 特例不为空，对会计主体和科目对单个期间进行特殊处理
					Map<String, Set<String>> entPeriodAccounts = new HashMap<>(16);
					specialMap.forEach((key, value) -> {
						// The key was built with KEY_SPLIT, which is a regex metacharacter, hence
						// the escaped split.
						String[] splits = key.split("\\|");
						String ent = splits[0];
						String acc = splits[1];
						// Regroups the pairs as entity|sourcePeriod to a set of accounts, so each
						// entity and source period needs one carry run instead of one per account.
						entPeriodAccounts.putIfAbsent(ent+KEY_SPLIT+value,new HashSet<>());
						entPeriodAccounts.get(ent+KEY_SPLIT+value).add(acc);
					});
					entPeriodAccounts.forEach((key, value) -> BatchProcessHelper.handleSync(() -> {
						String[] splits = key.split("\\|");
						// Re-runs the common carry for one entity and its accounts from the
						// special source period, writing over the values the default run just put
						// in the same target cells.
						runCommonV(cube, lastScenario, scenario, fyNum, splits[1], Collections.singleton(splits[0]), currency, value.toArray(new String[0]), existChangeTypeDimension, targPairList);
					}));
				} else {
					// 特例为空，默认处理, 构造空的sb
					if (sb.length()>0) {
						// No surviving special pairs, so the scope description gathered while
						// parsing is discarded.
						sb.setLength(0);
					}
				}
			}
		}

		// 汇率科目结转
		Map<String, String> carrymap = new HashMap<>();

		// With no explicit accounts, the three preset rate accounts are carried, each from its
		// source rate account into its beginning-of-year counterpart.
		if (CollectionUtils.isEmpty(accountNums)) {
			// 如果传入科目为空，默认处理成3个，另加自定义汇率
			carrymap.put("ClosingRate", "BOYRate");
			carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
			carrymap.put("AverageRate", "BOYAverageRate");
			// Adds the model's custom rate accounts, each mapped to its "boy"-prefixed name.
			handleUserDefineN(modelId, carrymap);
		} else {
			// 传入科目为非空，只处理传入的汇率类型，有哪个结转哪个
			if (!exchangeRateAccounts.isEmpty()) {
				// Only the three preset beginning-of-year names are recognised here; any other
				// rate-type account in the list does not add an entry.
				if (exchangeRateAccounts.contains("BOYRate")) {
					carrymap.put("ClosingRate", "BOYRate");
				}
				if (exchangeRateAccounts.contains("BOYUserdefinedRate")) {
					carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
				}
				if (exchangeRateAccounts.contains("BOYAverageRate")) {
					carrymap.put("AverageRate", "BOYAverageRate");
				}
			}
		}

		if (!carrymap.isEmpty()) {
			Set<String> exchangeScheme = new HashSet<>();
			// Rate cells are carried for the entities flagged as exchange-rate entities, not for
			// the caller's orgNums.
			QueryServiceHelper.query("bcm_entitymembertree", "number", new QFBuilder("model", "=", modelId).add("isexchangerate", "=", "1").toArray()).forEach(o -> exchangeScheme.add(o.getString("number")));
			// One CarryInfo with a single prepareRun serves all rate pairs; each pair is queued
			// with addOneRunExpress and run together by runVExpress.
			CarryInfo info = getComCarryInfo(cube, scenario, exchangeScheme);
			info.prepareRun();
			carrymap.entrySet().forEach(entry -> {
				PairList<String, String> targPairList1;
				PairList<String, String> srcPairList;
				// Target account is the beginning-of-year rate account, source is the rate account
				// of the last scenario, year and period; for example ClosingRate in the source
				// period feeds BOYRate in the target period.
				targPairList1 = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(), entry.getValue());
				targPairList1.addPair(DimTypesEnum.YEAR.getNumber(), tarFyNum);
				targPairList1.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);

				srcPairList = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(), entry.getKey());
				srcPairList.addPair(DimTypesEnum.SCENARIO.getNumber(), lastScenario);
				srcPairList.addPair(DimTypesEnum.YEAR.getNumber(), fyNum);
				srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);
				if (currency != null) {
					targPairList1.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
					srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
				}
				info.addOneRunExpress(targPairList1, srcPairList);
			});
			info.runVExpress();
		}

		// Always copies the exchange-rate table rows too, whether or not any rate cells were
		// carried.
		getExchangeData(modelId, cube, scenario, tarFyNum, tarPerNum, lastScenario, fyNum, perNum);
		return sb;
	}

	/**
	 * Adds every custom rate account whose name does not already start with "boy" as a carry pair;
	 * for example a rate account xrate maps to boyxrate.
	 */
	private static void handleUserDefineN(Long modelId, Map<String, String> carrymap) {
		Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId);
		userdefinedRates.stream().filter(s -> !s.startsWith("boy")).forEach(v -> carrymap.put(v,"boy"+v));
	}

	/**
	 * Row-level version of the same rule: a custom rate field is copied into its "boy"-prefixed
	 * field only when the source value is non-null and non-zero, so zero rates never overwrite the
	 * target.
	 */
	private static void handleUserDefineN(Long modelId, DynamicObject source, DynamicObject target) {
		Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId);
		userdefinedRates.stream().filter(s -> !s.startsWith("boy")).forEach(v -> {
			if (source.get(v) == null || source.getBigDecimal(v).compareTo(BigDecimal.ZERO) == 0) {
				// ignore
			} else {
				target.set("boy"+v, source.get(v));
			}
		});
	}

	/**
	 * Carries ending balances for one set of entities and accounts. Scenario, entity and account
	 * filters must be added before prepareRun. The source differs from the target only in the
	 * coordinates added to srcPairList: last scenario, source year and period, EndingBalance
	 * change type when that dimension exists, and currency.
	 */
	private static void runCommonV(String cube, String lastScenario, String scenario, String fyNum, String perNum, Set<String> orgNums, String currency, String[] mainAccounts, boolean existChangeTypeDimension, PairList<String, String> tarPairList) {
		CarryInfo info = getComCarryInfo(cube, scenario, orgNums);
		// Scenario, entity and account come from the filters, so the target pair list only needs
		// year, period, change type and currency.
		PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), fyNum).addPair(DimTypesEnum.SCENARIO.getNumber(), lastScenario);
		info.addFilter(DimTypesEnum.ACCOUNT.getNumber(), mainAccounts);
		info.prepareRun();
		srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);

		if (existChangeTypeDimension) {
			srcPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
		}
		if (currency != null) {
			srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
		}
		info.addOneRunExpress(tarPairList,srcPairList);
		info.runVExpress();
	}

	/**
	 * 获取结转的特殊设置
	 * @param modelNum 模型编码
	 * @param scenario	情景
	 * @param yearNum     财年
	 */
	public static Map<String, Map<String, List<String>>> getCarrySpecialSetting(String modelNum, String scenario, String yearNum) {
		// Result: target period number to (source period number to list of scope JSON strings);
		// the inner LinkedHashMap keeps source periods in entry order.
		Map<String, Map<String, List<String>>> map = new HashMap<>(16);
		QFilter qfModel = new QFilter("model", "=", MemberReader.findModelIdByNum(modelNum));
		QFilter qfScenario = new QFilter("scenario", "=", MemberReader.findScenaMemberByNum(modelNum, scenario).getId());
		QFilter qfYear = new QFilter("year", "=", MemberReader.findFyMemberByNum(modelNum, yearNum).getId());
		// Only the id is queried here; the full carry map with its entries is then loaded from the
		// cache.
		DynamicObject carryObj = QueryServiceHelper.queryOne("bcm_carrymap", "id", new QFilter[] {qfModel, qfScenario, qfYear});
		if (carryObj != null) {
			DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(carryObj.getLong("id"), "bcm_carrymap");
			if (dyn != null && !dyn.getDynamicObjectCollection("specialentry").isEmpty()) {
				DynamicObjectCollection carryObjs = dyn.getDynamicObjectCollection("specialentry");
				for (DynamicObject carry : carryObjs) {
					String accountScope = carry.getString("accountscope");
					// Entries with a filled accountscope are ignored; only those with an empty
					// accountscope contribute their dimensionscope text.
					String scopes =  StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
					if (StringUtils.isNotEmpty(scopes)) {
						String sourceNum = carry.getDynamicObject("sourceperiod").getString("number");
						DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
						// An entry with no before-period rows applies to no target period, so it
						// is skipped.
						if (kd.bos.orm.util.CollectionUtils.isEmpty(colls)) {
							continue;
						}
						for (DynamicObject coll : colls) {
							// Each before-period row names a target period that takes these scopes
							// from sourceNum.
							map.putIfAbsent(coll.getString("fbasedataid.number"), new LinkedHashMap<>(16));
							Map<String, List<String>> tem = map.get(coll.getString("fbasedataid.number"));
							tem.putIfAbsent(sourceNum, new ArrayList<>());
							tem.get(sourceNum).add(scopes);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Change-type carry driven by a CarryContext: filters come from the context, and for every
	 * qualifying change-type member the value from its configured source change type in the
	 * previous year is copied into the current year. Nothing runs when the context reports itself
	 * unavailable.
	 */
	public static void carry(CarryContext ctx) {

		// Used as the value of the ismerge filter, so only non-merge change types are carried.
		boolean isFalse = false;
		if (!ctx.isAvailable()) {
			return;
		}
		CarryInfo info = getComCarryInfo(ctx.getModel().p2, ctx.getScene().p2, ctx.getOrgs());
		info.addFilter(PresetConstant.ACCOUNT_DIM, ctx.getAccounts().toArray(new String[0]));
		info.addFilter(PresetConstant.PERIOD_DIM, ctx.getPeriod().p2);
		if (ctx.getCurrency() != null) {
			info.addFilter(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p2);
		}
		info.prepareRun();
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", ctx.getModel().p1);
		qf.add("ismerge", "=", isFalse);
		// 过滤掉数据来源为空的变动类型，结转来源取自变动类型的datafrom字段
		qf.add("datafrom", "!=", Character.valueOf(DataFromEnum.NULL.getValue()));
		if (ctx.getChangetypes() != null) {
			qf.add("number", "in", ctx.getChangetypes());
		}
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray());
		// 取上一年
		String lastYear = getLastYear(ctx.getYear().p2);
		MemberReader.isExistChangeTypeDimension(ctx.getModel().p1.longValue());
		col.forEach(e -> {
			String datafrom = e.getString("datafrom");
			String number = e.getString("number");
			String fromNumber = null;
			// Without a change-type dimension fromNumber stays null, so no expression is added or
			// run.
			if (MemberReader.isExistChangeTypeDimension(ctx.getModel().p1.longValue())) {
				// The three LSP_* source kinds map to the YTD, CurrentPeriod and EndingBalance
				// change types; any other datafrom value is used directly as the source
				// change-type number.
				if (datafrom.equals(String.valueOf(DataFromEnum.LSP_YTD.getValue()))) {
					fromNumber = "YTD";
				} else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_CURRENTPERIOD.getValue()))) {
					fromNumber = "CurrentPeriod";
				} else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_ENDBALANCE.getValue()))) {
					fromNumber = "EndingBalance";
				} else {
					fromNumber = datafrom;
				}
			}
			if (StringUtils.isNotBlank(fromNumber)) {
				// Target is this change type in the current year, source is fromNumber in the
				// previous year; other coordinates come from the filters set above.
				info.addOneRunExpress(PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, number).addPair(PresetConstant.FY_DIM, ctx.getYear().p2), PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, fromNumber).addPair(PresetConstant.FY_DIM, lastYear));
				// Runs once per change type, so each change type is written by its own run.
				info.runVExpress();
			}
		});
	}

	/**
	 * Returns the previous year number; for example "FY2024" becomes "FY2023". A null year, or one
	 * not starting with "FY", gives null, and a non-numeric rest makes parseInt throw.
	 */
	private static String getLastYear(String year) {
		if (year == null || !year.startsWith("FY")) {
			return null;
		}
		year = year.substring(2);
		return "FY" + (Integer.parseInt(year) - 1);
	}

	/**
	 * Builds a CarryInfo for the cube filtered to one scenario; a null or empty collection of
	 * entities adds no entity filter, so the run is not limited by entity.
	 */
	private static CarryInfo getComCarryInfo(String cube, String scenario, Collection<String> orgnumbers) {
		CarryInfo info = new CarryInfo(cube);
		info.addFilter(PresetConstant.SCENE_DIM, scenario);
		if (orgnumbers != null && !orgnumbers.isEmpty()) {
			info.addFilter(PresetConstant.ENTITY_DIM, orgnumbers.toArray(new String[orgnumbers.size()]));
		}
		return info;
	}

	/**
	 * Numbers of all accounts of the model except exchange-rate accounts.
	 */
	private static String[] getAccount(long modelid) {
		QFBuilder qb = new QFBuilder();
		qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
		qb.add("model", "=", Long.valueOf(modelid));
		DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number", qb.toArray());
		List<String> list = new ArrayList<>();
		if (cols != null) {
			cols.forEach(c -> {
				list.add(c.getString("number"));
			});
			return list.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * Clears previously carried values in the target period before a new balance carry. It reads
	 * the cells posted to the CWP and AutoCWP audit-trail members for the given accounts and
	 * entities, then saves each of them back with a null value. When neither audit-trail member
	 * exists the method returns without deleting anything.
	 */
	private static void doDeleteCWP(long modelid, String cube, String tarFyNum, String tarPerNum, Set<String> orgnumbers, String[] accountNums, String currency) {
		DynamicObjectCollection audittirals = QueryServiceHelper.query("bcm_audittrialmembertree", "id, number", (new QFBuilder()).add("model", "=", Long.valueOf(modelid)).add("number", "in", new String[] { "CWP", "AutoCWP" }).toArray(), "dseq");
		if (audittirals == null || audittirals.isEmpty()) {
			return;
		}
		String[] audittiralsNum = new String[audittirals.size()];
		int num = 0;
		// Collects the audit-trail numbers in dseq order for the filter below.
		for (DynamicObject audittiral : audittirals) {
			audittiralsNum[num] = audittiral.getString("number");
			num++;
		}
		SQLBuilder sql = new SQLBuilder(cube);
		sql.addFilter(DimTypesEnum.YEAR.getNumber(), tarFyNum);
		sql.addFilter(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
		if (MemberReader.isExistChangeTypeDimension(modelid)) {
			sql.addFilter(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
		}
		sql.addFilter(DimTypesEnum.ACCOUNT.getNumber(), accountNums);
		sql.addFilter(DimTypesEnum.ENTITY.getNumber(), orgnumbers.toArray(new String[0]));
		if (MemberReader.isExistAuditTrailDimension(modelid)) {
			sql.addFilter(DimTypesEnum.AUDITTRIAL.getNumber(), audittiralsNum);
		}
		if (currency != null) {
			sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
		}

		// The same ordered dimension list is used for the select fields, the save command and the
		// cell set, so a key's positions line up across all three.
		String[] dimKeys = getDimensions(modelid).toArray(new String[0]);
		sql.addSelectField(dimKeys);
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		// 已结转的数据，按维度组合键存放
		Map<String, Object> map = new HashMap<String, Object>(16);
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SaveCommandInfo sinfo = new SaveCommandInfo();
		sinfo.setMeasures(new String[] { measure });
		sinfo.setDimensions(dimKeys);
		CellSet cellSets = new CellSet(dimKeys, new String[] { measure });

		// Only the first row returned by next() is read, and its map is copied into map.
		if (rs != null && rs.next()) {
			map.putAll(rs.asMap());
		}

		// Position of the currency dimension in the key; it stays 0 if the model has no currency
		// dimension.
		int currencyIndex = 0;
		for (int i=0;i<dimKeys.length;i++) {
			if (DimTypesEnum.CURRENCY.getNumber().equals(dimKeys[i])) {
				currencyIndex = i;
				break;
			}
		}

		for (String key : map.keySet()) {
			String[] temp = key.split("\\|");
			// 剔除币种变量成员的数据
			if (!SysMembConstant.CurrencyVariable.contains(temp[currencyIndex])) {
				cellSets.set(temp, measure, null);
			}
		}
		OlapServiceHelper.saveData(sinfo, cellSets, cube, false);
	}

	/**
	 * Dimension numbers of the model, ordered by dseq.
	 */
	private static List<String> getDimensions(long modelId) {
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", (new QFBuilder()).add("model", "=", Long.valueOf(modelId)).toArray(), "dseq");
		List<String> list = new ArrayList<>(dims.size());
		for (DynamicObject dim : dims) {
			list.add(dim.getString("number"));
		}
		return list;
	}

	/**
	 * 获取根据上一年度的期末汇率数据的生成汇率数据
	 * @param modelId       模型ID
	 * @param scenarioNum   情景
	 * @param yearNum       年度
	 * @param periodNum     期间
	 * @param lastYearNum   上一年度
	 * @param lastPeriodNum 上一期间
	 */
	public static void getExchangeData(Long modelId, String cube, String scenarioNum, String yearNum, String periodNum, String lastScenarioNum, String lastYearNum, String lastPeriodNum) {
		// New rate rows are saved and existing ones are updated, so the two lists are written by
		// different save calls at the end.
		List<DynamicObject> addExchanges = new ArrayList<>();
		List<DynamicObject> updateExchanges = new ArrayList<>();

		Long scenarioId = MemberReader.findScenaMemberByNum(cube, scenarioNum).getId();
		Long lastScenarioId = MemberReader.findScenaMemberByNum(cube, lastScenarioNum).getId();
		Long yearId = MemberReader.findFyMemberByNum(cube, yearNum).getId();
		Long lastYearId = MemberReader.findFyMemberByNum(cube, lastYearNum).getId();
		Long periodId = MemberReader.findPeriodMemberByNum(cube, periodNum).getId();
		Long lastPeriodId = MemberReader.findPeriodMemberByNum(cube, lastPeriodNum).getId();


		//取要结转的上期汇率表的数据
		QFBuilder qfb = new QFBuilder();
		qfb.add("model", "=", modelId);
		// Scene 0 rows are shared across scenarios, so they are read along with the last
		// scenario's own rows.
		qfb.add(new QFilter("scene", "=", lastScenarioId).or(new QFilter("scene", "=", 0L)));
		qfb.add("fy", "=", lastYearId);
		qfb.add("period","=",lastPeriodId);
		// All fields of the rate entity are read, plus the source and target currency numbers.
		DynamicObjectCollection exchange = QueryServiceHelper.query("bcm_exchagerate",
				(String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet())) + ",id,source.number,target.number",
				qfb.toArray(),"fromid");

		//取当前已经存在的汇率表数据
		QFBuilder qfb2 = new QFBuilder();
		qfb2.add("model","=",modelId);
		// Current rows are loaded as full entities so that getDysBObj can compare their model,
		// entity and currency references by id.
		qfb2.add(new QFilter("scene", "=", scenarioId).or(new QFilter("scene", "=", 0L)));
		qfb2.add("fy","=",yearId);
		qfb2.add("period","=",periodId);
		Map<Object, DynamicObject> targetDys = BusinessDataServiceHelper.loadFromCache(
				"bcm_exchagerate",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()) + ",id",
				qfb2.toArray(),"fromid");

		for (DynamicObject dynamicObject : exchange) {
			// Shared rows (scene 0) stay shared in the target; scenario-specific rows move to the
			// target scenario.
			Long curSceneId = ((dynamicObject.getLong("scene") == 0) ? 0L : scenarioId);

			// Looks for an existing target row with the same model, entity and currency pair
			// before creating one.
			DynamicObject obj = getDysBObj(targetDys.values(), dynamicObject);
			if (obj == null) {
				obj = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
				obj.set("id", GlobalIdUtil.genGlobalLongId());
				obj.set("model",modelId);
				obj.set("scene",curSceneId);
				obj.set("fy",yearId);
				obj.set("period",periodId);
				obj.set("entity",dynamicObject.get("entity"));
				obj.set("source",dynamicObject.get("source"));
				obj.set("target",dynamicObject.get("target"));
				obj.set("mutual",Boolean.FALSE);
				// For a source row linked to another row, the new row is linked to an
				// already-created row with the reversed currency pair in the same model, scene,
				// year, period and entity, if there is one.
				if (LongUtil.isvalidLong(dynamicObject.getLong("fromid"))) {
					Long formid = getMutualDyId(addExchanges, obj);
					if (formid != 0) {
						obj.set("fromid",formid );
						obj.set("mutual",Boolean.TRUE);
					}
				}
				obj.set("precision",dynamicObject.get("precision"));
				// Next sequence number within the model, scene, year, period and entity.
				obj.set("eseq", ExchangeRateShareSceneHelper.getNextSeq(modelId,curSceneId,yearId,periodId,dynamicObject.getLong("entity")));
				addExchanges.add(obj);
			} else {
				// Reloads the full entity by id so the update below saves a complete object.
				obj = BusinessDataServiceHelper.loadSingle(obj.get("id"),"bcm_exchagerate");
				updateExchanges.add(obj);
			}

			// Each rate is copied only when non-zero: period end feeds the beginning-of-year rate,
			// average feeds the beginning-of-year average, and user-defined feeds the
			// beginning-of-year user-defined rate.
			if (dynamicObject.getBigDecimal("periodend").compareTo(BigDecimal.ZERO) != 0) {
				obj.set("beginyear",dynamicObject.get("periodend"));
			}

			if (dynamicObject.getBigDecimal("average").compareTo(BigDecimal.ZERO) != 0) {
				obj.set("boyaveragerate",dynamicObject.get("average"));
			}

			if (dynamicObject.getBigDecimal("userdefine").compareTo(BigDecimal.ZERO) != 0) {
				obj.set("boyuserdefinedrate",dynamicObject.get("userdefine"));
			}

			handleUserDefineN(modelId, dynamicObject, obj);
		}

		if (addExchanges.size() > 0) {
			SaveServiceHelper.save(addExchanges.toArray(new DynamicObject[0]));
		}
		if (updateExchanges.size() > 0) {
			SaveServiceHelper.update(updateExchanges.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * 获取到关联的dy的id，并修改关联id的 mutual 为 true
	 */
	public static Long getMutualDyId(List<DynamicObject> addExchanges,DynamicObject addObj) {
		// Currency numbers are compared instead of ids, so the reversed pair is recognised by
		// currency member number.
		String modelNum = MemberReader.findModelNumberById(addObj.getLong("model"));
		IDNumberTreeNode source = MemberReader.findCurrencyMemberById(modelNum, addObj.getLong("source"));
		IDNumberTreeNode target = MemberReader.findCurrencyMemberById(modelNum, addObj.getLong("target"));
		Optional<DynamicObject> obj = addExchanges.stream().filter(s -> {
			IDNumberTreeNode ssource = MemberReader.findCurrencyMemberById(modelNum, s.getLong("source"));
			IDNumberTreeNode starget = MemberReader.findCurrencyMemberById(modelNum, s.getLong("target"));
			// A match needs the same model, scene, year, period and entity, with its source equal
			// to addObj's target and its target equal to addObj's source; for example a USD→EUR
			// row matches a pending EUR→USD row.
			return Objects.equals(s.getString("model"),addObj.getString("model")) &&
					Objects.equals(s.getString("scene"),addObj.getString("scene")) &&
					Objects.equals(s.getString("fy"),addObj.getString("fy")) &&
					Objects.equals(s.getString("period"),addObj.getString("period")) &&
					Objects.equals(s.getString("entity"),addObj.getString("entity")) &&
					Objects.equals(ssource.getNumber(), target.getNumber()) &&
					Objects.equals(starget.getNumber(), source.getNumber());
		}).findFirst();

		// Both rows of the pair end up mutual: the found row is flagged here and the caller flags
		// addObj and stores the returned id as its fromid. No match gives 0L.
		if (obj.isPresent()) {
			obj.get().set("mutual",Boolean.TRUE);
			return obj.get().getLong("id");
		}
		return 0L;
	}

	/**
	 * 取两年利率表数据中相同会计主体的汇率表数据
	 */
	public static DynamicObject getDysBObj(Collection<DynamicObject> targetDys,DynamicObject sourceDy) {
		// Matches on model, entity, source and target ids; when the source row is shared (scene 0)
		// the target must also have no scene, otherwise the scene is not compared. The first match
		// is returned, or null.
		Long orginSceneId = sourceDy.getLong("scene");
		Optional<DynamicObject> obj = targetDys.stream().filter(s -> {
			return Objects.equals(s.getString("model.id"), sourceDy.getString("model")) &&
					(orginSceneId == 0 ? s.get("scene") == null : true) &&
					Objects.equals(s.getString("entity.id"), sourceDy.getString("entity")) &&
					Objects.equals(s.getString("source.id"), sourceDy.getString("source")) &&
					Objects.equals(s.getString("target.id"), sourceDy.getString("target"));
		}).findFirst();

		if (obj.isPresent()) {
			return obj.get();
		}
		return null;
	}

	/**
	 * 获取结转信息
	 * 如果结转界面未设置，那么默认返回上一年的最后一期
	 * 取字段为Pair<期间,年份>，年份为上一年的year.number
	 * @param modelId 模型Id
	 * @param scenario scenario 
	 * @param year year Id
	 * @param period 当前期间的id
	 */
	public static Pair<Long,String> getCarryLast(long modelId, long scenario,long year, long period) {
		// The cache key leaves out the period, so one computation builds the mapping for every
		// period of the scenario and later calls for other periods in the same thread reuse it.
		Map<Long, Pair<Long, String>> result = (Map<Long, Pair<Long, String>>) ThreadCache.get("getLastYearPeriod:" + modelId + "|" + scenario + "|" + year, () ->{
			String modelNum = MemberReader.findModelNumberById(modelId);
			String yearNum = MemberReader.findFyMemberById(modelNum, year).getNumber();
			String scenarioNum = MemberReader.findScenaMemberById(modelNum,scenario).getNumber();
			Optional<String> lastYearNumber = PeriodUtils.getLastYear(modelNum, yearNum);

			// With no previous year, every period resolves to the default (0, "") below.
			if (!lastYearNumber.isPresent()) {
				return Collections.emptyMap();
			}
			Map<Long, Pair<Long,String>> periodMap = new HashMap<>(16);
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
			qfBuilder.and("scenario", "=", scenario);
			qfBuilder.add("year", "=", year);
			DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());
			// The scenario's period list limits which periods are considered.
			DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree", "sceneperiod");
			List<Long> ids = new ArrayList<>();
			DynamicObjectCollection scenePeriod = dot.getDynamicObjectCollection("sceneperiod");
			scenePeriod.forEach(p -> {
				ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
			});

			// 情景下的期间
			DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear",new QFBuilder("id", "in", ids).toArray(), "dseq");
			Map<String,DynamicObject> tempMap = new HashMap<>(16);
			Set<Long> currYearEffective = new HashSet<>();
			List<String> lastYearEffective = new LinkedList<String>();
			for (DynamicObject dyn : periods) {
				tempMap.put(dyn.getString("number"),dyn);
				// Regular periods are always valid; an adjustment period counts for a year only
				// when its useyear text contains that year's number.
				if (!dyn.getBoolean("isadjust") || (dyn.getBoolean("isadjust") && dyn.getString("useyear").contains(yearNum))) {
					// 当前年份的有效调整期间添加
					currYearEffective.add(dyn.getLong("id"));
				}
				// 找出来上一年的有效调整期间
				if (!dyn.getBoolean("isadjust") || (dyn.getBoolean("isadjust") && dyn.getString("useyear").contains(lastYearNumber.get()))) {
					lastYearEffective.add(dyn.getString("number"));
				}
			}

			if (carryMap == null) {
				// 根本就不存在结转的设置，那么就是默认的结转为上一年的M12(Q4)
				Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum,  scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", true);
				DynamicObject defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum, scenarioNum, lastPeriod);
				for (Long pId : currYearEffective) {
					// Every valid current period carries from the same default period of the
					// previous year.
					periodMap.put(pId,Pair.of(defaultLastPeriod.getLong("id"),lastYearNumber.get()));
				}
			} else {
				DynamicObjectCollection entries = carryMap.getDynamicObjectCollection("entryentity");
				DynamicObject defaultLastPeriod = null;
				for (DynamicObject entry : entries) {
					// Only entries whose current period is valid this year are used.
					if (currYearEffective.contains(entry.getLong("curperiod.id"))) {
						long lastSetting = entry.getLong("lastperiod.id");
						String lastNumSetting = entry.getString("lastperiod.number");
						// 如果设置的期间上一年是无效调整期间，那么按照默认处理(默认处理是上一年上一个有效期间结转过来)
						if (!lastYearEffective.contains(lastNumSetting)) {
							Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum,	scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", true);
							defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum, scenarioNum, lastPeriod);
							lastSetting = defaultLastPeriod.getLong("id");
						}
						// Configured entries take the year from the entry's lastyear, unlike the
						// defaults, which use the previous year number.
						periodMap.put(entry.getLong("curperiod.id"), Pair.of(lastSetting, entry.getString("lastyear.number")));
					}
				}
				// Valid periods without a configured entry get the default period; putIfAbsent
				// keeps the configured ones.
				if (currYearEffective.size() > periodMap.size()) {
					//说明是未设置的，那么默认按照默认处理
					if (defaultLastPeriod == null) {
						Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum,  scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", true);
						defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum, scenarioNum, lastPeriod);
					}
					for (Long cuP : currYearEffective) {
						periodMap.putIfAbsent(cuP,Pair.of(defaultLastPeriod.getLong("id"), lastYearNumber.get()));
					}
				}
			}

			return periodMap;
		});

		// Periods missing from the mapping give (0, "").
		return result.getOrDefault(period, Pair.of(0L,""));
	}

	/**
	 * Year number part of getCarryLast.
	 */
	public static String getCarryLastYear(long modelId, long scenario,long year, long period) {
		return getCarryLast(modelId, scenario, year, period).getRight();
	}

	/**
	 * Period id part of getCarryLast.
	 */
	public static long getCarryLastPeriod(long modelId, long scenario,long year, long period) {
		return getCarryLast(modelId, scenario, year, period).getLeft();
	}

	/**
	 * Special-entry lookup limited to an entity, with account id 0.
	 */
	public static Pair<Long, String> getEntityCarryLast(long modelId, long scenario,long year, long period, long entityId) {
		return getSpecialCarryLast(modelId, scenario, year, period, entityId, 0L);
	}

	/**
	 * Special-entry lookup limited to an account, with entity id 0.
	 */
	public static Pair<Long, String> getAccountCarryLast(long modelId, long scenario,long year, long period, long accountId) {
		return getSpecialCarryLast(modelId, scenario, year, period, 0L, accountId);
	}

	/**
	 * Starts from the regular getCarryLast result and replaces its period with the special entry's
	 * source period when the given entity and account fall inside that entry's scope; the year
	 * part is never changed.
	 */
	public static Pair<Long, String> getSpecialCarryLast(long modelId, long scenario,long year, long period, long entityId, long accountId) {

		// The key holds the period id, so calls for different periods with the same model,
		// scenario, year, entity and account get separate cached results.
		return ThreadCache.get("getSpecialCarryLast:" + modelId + "|" + scenario + "|" + year + "|" + period + "|" + entityId + "|" + accountId, () -> {
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
			qfBuilder.and("scenario", "=", scenario);
			qfBuilder.add("year", "=", year);
			DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());

			// Result when no special entry applies.
			Pair<Long, String> res = getCarryLast(modelId, scenario, year, period);

			if (carryMap == null || carryMap.getDynamicObjectCollection("specialentry").isEmpty()) {
				return res;
			}

			Map<String, List<String>> mapped = new LinkedHashMap<>(16);
			DynamicObjectCollection carryObjs = carryMap.getDynamicObjectCollection("specialentry");
			for (DynamicObject carry : carryObjs) {
				String accountScope = carry.getString("accountscope");
				String scopes =  StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
				// As in getCarrySpecialSetting, entries with a filled accountscope or with no
				// dimensionscope are skipped.
				if (!StringUtils.isNotEmpty(scopes)) {
					continue;
				}
				String sourceNum = carry.getDynamicObject("sourceperiod").getString("number");
				DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
				if (CollectionUtils.isEmpty(colls)) {
					continue;
				}
				for (DynamicObject coll : colls) {
					// Keeps only entries whose before-period list contains the requested period.
					if (coll.getLong("fbasedataid.id") == period) {
						mapped.putIfAbsent(sourceNum, new ArrayList<>());
						mapped.get(sourceNum).add(scopes);
					}
				}

			}
			String modelNum = MemberReader.findModelNumberById(modelId);
			// Ids 0 passed by the entity-only or account-only wrappers are looked up here like any
			// other id.
			String entityNumber = MemberReader.findEntityMemberById(modelId, entityId).getNumber();
			String accountNumber = MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId).getNumber();
			for (Map.Entry<String,List<String>> entry : mapped.entrySet()) {
				String key = entry.getKey();
				List<String> val = entry.getValue();
				for (String v : val) {
					Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v, Map.class);
					Set<String> entities = new HashSet<String>(16);
					Set<String> accounts = new HashSet<String>(16);
					for (Map.Entry<String, List<Map<String, String>>> temEntry : tempMapList.entrySet()) {
						String dim = temEntry.getKey();
						List<Map<String, String>> scopes = temEntry.getValue();
						Map<String, Integer> idScopeMap = new HashMap<String, Integer>(16);
						if (CollectionUtils.isNotEmpty(scopes)) {
							scopes.forEach(map -> {
								idScopeMap.put(map.get("id"), Integer.valueOf(map.get("scope")));
							});
						}

						if (dim.equals(SysDimensionEnum.Account.getSign())) {
							idScopeMap.forEach((id, scope) -> {
								String accountNum = MemberReader.findMemberById(modelId,"bcm_accountmembertree", Long.valueOf(id)).getNumber();
								new MembRangeItem("bcm_accountmembertree",
										Long.valueOf(id),
										accountNum,
										RangeEnum.getRangeByVal(scope),
										false, Long.valueOf(modelId)).matchItems(c -> {
											accounts.add(c.number);
										});
							});
						} else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
							idScopeMap.forEach((id, scope) -> {
								String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", Long.valueOf(id)).getNumber();
								new MembRangeItem("bcm_entitymembertree",
										Long.valueOf(id),
										entityNum,
										RangeEnum.getRangeByVal(scope),
										false, Long.valueOf(modelId)).matchItems(c -> {
									entities.add(c.number);
								});
							});
						}
					}
					// 如果科目和单位都有内容，那么返回当且仅当entityNumber,和accountNumber都存在于集合中
					if (!accounts.isEmpty() && !entities.isEmpty()) {
						if (entities.contains(entityNumber) && accounts.contains(accountNumber)) {
							res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
						}
					} else if (accounts.isEmpty() && !entities.isEmpty()) {
						// 此时处理场景为科目存空，而会计主体存在
						if (entities.contains(entityNumber)) {
							res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
						}
					} else if (!accounts.isEmpty() && accounts.contains(accountNumber)) {
						res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(), res.getRight());
					}
				}
			}
			return res;
		});
	}

	// 在上一年有效期间中取默认结转期间，找不到时取上一年最后一个有效期间
	private static DynamicObject getDefaultLastPeriod(Map<String, DynamicObject> tempMap, List<String> lastYearEffective, String modelNum, String yearNum, String scenarioNum, Optional<String> lastPeriod) {
		String lastP;
		DynamicObject defaultLastPeriod = null;

		if (!lastPeriod.isPresent()) {
			// When the first lookup finds nothing, the same lookup is repeated with the last flag
			// set to false.
			Optional<String> optional = PeriodUtils.getLastPeriod(modelNum, yearNum,	scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", false);
			lastP = optional.orElse(null);
		} else {
			lastP = lastPeriod.get();
		}

		// Used only when the looked-up period is also valid in the previous year.
		for (String lastPeriodNum : lastYearEffective) {
			if (lastPeriodNum.equals(lastP)) {
				defaultLastPeriod = tempMap.get(lastPeriodNum);
				break;
			}
		}

		if (defaultLastPeriod == null && !lastYearEffective.isEmpty()) {
			// lastYearEffective is in dseq order, so this is the previous year's last valid
			// period; it stays null when the list is empty.
			defaultLastPeriod = tempMap.get(lastYearEffective.get(lastYearEffective.size() - 1));
		}
		return defaultLastPeriod;
	}

	private static final String SCOPE = "scope";
	/**
	 * Separator for the entity|account and entity|period keys; the splits in simpleCarry use the
	 * regex "\\|", so changing this value needs those splits changed too.
	 */
	private static final String KEY_SPLIT = "|";

}
