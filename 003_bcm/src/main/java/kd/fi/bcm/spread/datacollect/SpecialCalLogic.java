/*
 * Prepares spreadsheet formulas for calculation by registering callbacks on an ICalContext that
 * rewrite a formula's parameters before it is evaluated. fixVFormulaHandle installs a formula
 * handle that fills missing dimension members from the cell's dimension-to-member map and resolves
 * "DC" currencies through the entity and process, then installs a default-parameter handle that
 * resolves "EC"/"DC" currencies and year/period keywords. fixGetAttrFormulaHandle installs a
 * separate formula handle for dimension-attribute and JL-entry formulas, reading dimension markers
 * from cells of the first sheet, and it writes resolved currencies back into the caller's
 * dim2Number map. The remaining helpers build lowercase dimension maps, swap in org-specific
 * formulas, load per-org template formulas and locks from bcm_cellformula and
 * bcm_mytemplate_celllock, and write them back into compressed spread JSON.
 */
package kd.fi.bcm.spread.datacollect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.PeriodFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 相关计算公式适配改造
 */
public class SpecialCalLogic {

	/**
	 * 实体下标
	 */
	public static final Integer ENTITY_INDEX = 0;
	/**
	 * 动态/外币 币种下标
	 */
	public static final Integer CURRENCY_INDEX = 4;
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SpecialCalLogic.class);

	/**
	 * 替换取数公式 取默认维度成员
	 *
	 * @param ctx
	 * @param dimNumMap 需要更新的公式维度及对应取数替换维度
	 * @param dim2Number
	 */
	public static void fixVFormulaHandle(ICalContext ctx, Map<String, String> dimNumMap, Map<String, String> dim2Number) {
		// The handle only runs later, once per formula. It captures dimNumMap and dim2Number by
		// reference, so later changes to those maps are visible to it. RefFormula gets its own
		// copy of dim2Number, so later changes to the map do not reach it. PeriodFormula receives
		// the cell's period and the report period from the context.
		ctx.setFormulaHandle((f) -> {
			// ExcRateFormula makes sure a currency parameter exists. When the formula's currency
			// is "DC", it replaces that member with one resolved from the cell's entity and
			// process.
			if (f instanceof ExcRateFormula) {
				List<String> exixtnumber = new ArrayList<>();
				Map<String, String> formulaDimNumber = new HashMap<>(10);
				for (ParamItem item : f.getParamList()) {
					// splitDimAndMemb yields [dimension, member]. Dimension keys are lowercased
					// with Locale.ENGLISH so that matching does not depend on the JVM's default
					// locale.
					String[] splitArr = VFormula.splitDimAndMemb(item.toString());
					exixtnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
					formulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
				}
				if (!exixtnumber.contains(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
					f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + dim2Number.get(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH))));
					// The literal "DC" is recorded here, not the member that was just added. A
					// formula that had no currency parameter therefore always goes through the
					// resolution below.
					formulaDimNumber.put(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH), "DC");
					exixtnumber.add(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH));
				}
				String currencyShortNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);
				// This is never null, because the block above guarantees that a currency entry
				// exists.
				if (formulaDimNumber.get(currencyShortNumber).equals("DC")) {
					// getOrgid throws KDBizException for an unknown entity. This branch has no
					// catch, so the exception leaves the handle.
					long orgid = getOrgid(ctx, dim2Number.get(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH)));
					Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, dim2Number.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH)), "DC", 0L, 0L);
					// Removing by position depends on exixtnumber keeping the same order as the
					// parameter list. For example, with [e.X, c.DC], index 1 is removed and
					// "c.<resolved>" is appended at the end.
					f.getParamList().remove(exixtnumber.indexOf(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH)));
					f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + msg.p2));
				}
			} else if (f instanceof VFormula) {
				// Parsing happens first, so a malformed "dim.member" parameter marks the formula
				// with InvalidParamException and stops every other change to it.
				List<String> existnumber = new ArrayList<>();
				Map<String, String> famulaDimNumber = new HashMap<>(10);
				try {
					for (ParamItem item : f.getParamList()) {
						String[] splitArr = VFormula.splitDimAndMemb(item.toString());
						existnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
						famulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
					}
				} catch (Exception e) {
					f.setException(new InvalidParamException(ResManager.loadKDString("参数格式错误。", "SpecialcalLogic_1", "fi-bcm-business",
							new Object[0])));
					log.error(e);
					return;
				}
				// Process members "IRpt" and "CS" become "EIRpt". The item is removed and then
				// appended, and existnumber is moved in the same way so that both lists stay
				// index-aligned.
				List<String> oldProcess = Arrays.asList("IRpt", "CS");
				String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);
				if (oldProcess.contains(famulaDimNumber.get(processShortNum))) {
					int index = existnumber.indexOf(processShortNum);
					f.getParamList().remove(index);
					f.getParamList().add(new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + "EIRpt"));
					existnumber.remove(index);
					existnumber.add(processShortNum);
				}
				// Each key is a short dimension number as written into the formula, and each value
				// is the lowercased full dimension number used to look up dim2Number. A member is
				// added only when the formula lacks the dimension and the cell has a member for
				// it. For example, an entry (k, v) with dim2Number[v]="M1" appends "k.M1".
				dimNumMap.forEach((key, value) -> {
					if (!existnumber.contains(key.toLowerCase(Locale.ENGLISH)) && dim2Number.get(value.toLowerCase(Locale.ENGLISH)) != null) {
						f.getParamList().add(new ParamItem(key + "." + dim2Number.get(value.toLowerCase(Locale.ENGLISH))));
						existnumber.add(key.toLowerCase(Locale.ENGLISH));
						famulaDimNumber.put(key.toLowerCase(Locale.ENGLISH), dim2Number.get(value.toLowerCase(Locale.ENGLISH)));
					}
				});
			} else if (f instanceof RefFormula) {
				((RefFormula) f).setDim2MemMap(Maps.newHashMap(dim2Number));
			} else if (f instanceof ExternalFormula && f.getName().toLowerCase(Locale.ENGLISH).startsWith("acct")) {
				// External formulas whose lowercase name starts with "acct" take the org in
				// parameter 0 and the account book type in parameter 1. When parameter 0 is empty,
				// the context org is used instead.
				String accountBooksType = getParam(f, "", 1);
				String formulaOrg = getParam(f, "", 0);
				boolean hasEntity = StringUtils.isNotEmpty(formulaOrg);
				String orgStr = hasEntity ? formulaOrg : ctx.getOrg();
				if (StringUtils.isEmpty(accountBooksType)) {
					// The account type is cached on the current thread under a key that includes
					// the org number. Repeated formulas for the same org can then reuse it instead
					// of querying again.
					String accountTypeStr = ThreadCache.get("accountBookType" + orgStr, () -> {
						// An org taken from the formula is resolved by number in the cube.
						// Otherwise the context's own org id is used.
						Long orgId = hasEntity ? MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgStr).getId() : ctx.getOrgId();
						return getAccountBookType(orgId);
					});
					if (StringUtils.isNotEmpty(accountTypeStr)) {
						// Parameter 1 is replaced at the same position, so the positional meaning
						// of the other parameters is kept.
						f.getParamList().remove(1);
						f.getParamList().add(1, new ParamItem(new StringExpr(accountTypeStr)));
					}
				}

			} else if (f instanceof PeriodFormula) {
				((PeriodFormula) f).setCellMonth(dim2Number.get("period"));
				((PeriodFormula) f).setRptMonth(ctx.getPeriod());
			}
		});
		// 最后执行设置当前年和会计期间
		fixCurYearAndPeriodHandle(ctx);
	}


	/**
	 * The entity member is loaded by id, then the chain entitypart → accounttype → number is
	 * followed. An empty string is returned when any link in the chain is missing.
	 */
	private static String getAccountBookType(Long orgId) {
		DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "entitypart, entitypart.accounttype", new QFilter("id", "=", orgId).toArray());
		String accountTypeStr = "";
		if (entity == null) {
			return accountTypeStr;
		}
		Object entitypart = entity.get("entitypart");
		if (entitypart != null) {
			Object accountType = ((DynamicObject) entitypart).get("accounttype");
			if (accountType != null) {
				accountTypeStr = ((DynamicObject) accountType).getString("number");
			}
		}
		return accountTypeStr;
	}

	/**
	 * 修复取属特性
	 *
	 * @param ctx
	 * @param spreadManager
	 * @param dim2Number
	 */
	public static void fixGetAttrFormulaHandle(ICalContext ctx, SpreadManager spreadManager, Map<String, String> dim2Number) {
		// The inverse map built next would make Collectors.toMap throw if two short numbers mapped
		// to the same full number.
		Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(ctx.getCubeNumber());
		Map<String, String> number2shortNum = dimensionShortNumber2NumberMap.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));
		// The org number is computed once, at registration, and shared by every formula the handle
		// sees. It is empty unless it names an existing non-leaf entity.
		String orgNum = getNotLeafOrgNum(ctx, spreadManager);
		// Both fixes run on every formula, and each one checks the formula type itself.
		ctx.setFormulaHandle((f) -> {
			// 修改取属特性公式
			fixGetAttrFormula(ctx, spreadManager, dim2Number, dimensionShortNumber2NumberMap, f);
			// 修改“=JL|HB,CS,YC|ZDSR+ZDZC,.50”
			fixGetJLEntryFormula(spreadManager, dim2Number, dimensionShortNumber2NumberMap, number2shortNum, orgNum, f);
		});

	}

	private static String getNotLeafOrgNum(ICalContext ctx, SpreadManager spreadManager) {
		String orgNum = getEntityFilterDomainNumOrPage(spreadManager);
		return clearLeafOrg(ctx, orgNum);
	}

	private static String clearLeafOrg(ICalContext ctx, String orgNum) {
		if (StringUtils.isNotEmpty(orgNum)) {
			IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgNum);
			// A leaf entity or one that is not found yields "", so only parent orgs are used as
			// the JL default.
			orgNum = (IDNumberTreeNode.NotFoundTreeNode != entity && !entity.isLeaf()) ? orgNum : "";
		}
		return orgNum;
	}

	/**
	 * The currency key is the full dimension number in its original case. The resolved "DC"
	 * currency is put back into the caller's dim2Number, which changes that shared map for every
	 * later formula.
	 */
	private static void fixGetAttrFormula(ICalContext ctx, SpreadManager spreadManager, Map<String, String> dim2Number, Map<String, String> dimensionShortNumber2NumberMap, IFormula f) {
		if (f instanceof GetDimAttrFormula) {
			if ("DC".equals(dim2Number.get(DimTypesEnum.CURRENCY.getNumber()))) {
				try {
					long orgid = getOrgid(ctx, dim2Number.get(DimTypesEnum.ENTITY.getNumber()));
					Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, dim2Number.get(DimTypesEnum.PROCESS.getNumber()), "DC", 0L, 0L);
					dim2Number.put(DimTypesEnum.CURRENCY.getNumber(), msg.p2);
				} catch (Exception e) {
					f.setException(e);
					return;
				}
			}
			((GetDimAttrFormula) f).setDim2MemMap(Maps.newHashMap(dim2Number));
			// When the first parameter is a cell reference, the referenced cell in sheet 0 is
			// read. If it carries exactly one dimension member under KEY_DIM_FLAG, the formula is
			// given that member's short dimension number, member number and name.
			if (((GetDimAttrFormula) f).getParamList().get(0).getParam() instanceof ReferenceExpr) {
				String colrow = "";
				// The reference text is converted to a point. y selects the row list and x selects
				// the cell within that row.
				Point cellpoint = ExcelUtils.pos2Point(getParam(f, colrow, 0));
				Cell cell = null;
				List<List<Cell>> table = spreadManager.getBook().getSheet(0).getTable();
				List<Cell> cols = table.get(cellpoint.y);
				if (CollectionUtils.isEmpty(cols)) {
					return;
				}
				cell = cols.get(cellpoint.x);
				if (cell != null) {
					Object userObject = cell.getUserObject("KEY_DIM_FLAG");
					if (userObject != null) {
						List<DimMember> dimMemberList = (List) userObject;
						if (dimMemberList.size() == 1) {
							Map<String, String> map = Maps.newHashMap();
							// The reverse lookup ignores case. If no dimension matches, "dimNum"
							// stays absent from the map.
							for (Map.Entry<String, String> entry : dimensionShortNumber2NumberMap.entrySet()) {
								if (entry.getValue().equalsIgnoreCase(dimMemberList.get(0).getDimension().getNumber())) {
									map.put("dimNum", entry.getKey());
									break;
								}
							}
							map.put("dimMemNum", dimMemberList.get(0).getNumber());
							String name = dimMemberList.get(0).getName();
							// A member without a name is looked up again in the cube by dimension
							// and number.
							if (StringUtils.isEmpty(name)) {
								IDNumberTreeNode member = MemberReader.findMemberByNumber(ctx.getCubeNumber(), dimMemberList.get(0).getDimension().getNumber(), dimMemberList.get(0).getNumber());
								name = member.getName();
							}
							map.put("dimMemName", name);
							((GetDimAttrFormula) f).setColRowDim(map);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Parameter 0 is the org, which falls back to the non-leaf orgNum. Parameter 2 is a
	 * comma-separated list of dimension items. Items written as "dim|ref" are resolved through the
	 * referenced cell, and the cell's own dimensions that are missing from the list are appended.
	 * The parameter is rewritten only when something changed.
	 */
	private static void fixGetJLEntryFormula(SpreadManager spreadManager, Map<String, String> dim2Number, Map<String, String> dimensionShortNumber2NumberMap, Map<String, String> number2shortNum, String orgNum, IFormula f) {
		if (f instanceof GetJLEntryFormula) {
			ParamList paramList = f.getParamList();
			String firstParam = getParam(f, "", 0);
			if (StringUtils.isEmpty(firstParam)) {
				paramList.set(0, new ParamItem(orgNum));
			}
			String thirdParam = getParam(f, "", 2);
			Boolean flag = false;
			// For example, "A@1,B|C5" gives items "A@1", which maps A→1, and "B|C5", which has
			// neither "@" nor "." and so maps B→C5. "B|C5" is then resolved through cell C5 below.
			String[] splitDim = thirdParam.split(",");
			Cell cell = null;
			List<List<Cell>> table = spreadManager.getBook().getSheet(0).getTable();
			Map<String, String> dim2memMap = new HashMap<>(10);
			for (int i = 0; i < splitDim.length; i++) {
				String dim2memParam = splitDim[i];
				// The separators are tried in order "@", ".", "|". Keys keep the exact case of the
				// formula text, which matters for the containsKey check further down.
				Map<String, String> dim2num = splitDimAndNum(dim2memParam, "@");
				if (dim2num.size() == 0) {
					dim2num = splitDimAndNum(dim2memParam, ".");
					if (dim2num.size() == 0) {
						dim2num = splitDimAndNum(dim2memParam, "|");
					}
				}
				dim2memMap.putAll(dim2num);
				// =JL|HB,CS,YC|ZDSR+ZDZC,.50
				if (splitDim[i].contains("|")) {
					// The pipe is escaped because split takes a regex. Exactly two pieces are
					// required.
					String[] dim2Ref = dim2memParam.split("\\|");
					if (dim2Ref.length == 2) {
						String ref = dim2Ref[1];
						String dimShortNum = dim2Ref[0];
						String dimNum = dimensionShortNumber2NumberMap.get(dimShortNum);
						if (!StringUtils.isEmpty(dimNum)) {
							try {
								Expression parse = ExcelFormulaPaserHelper.parse(ref);
								if (parse instanceof ReferenceExpr) {
									ReferenceExpr refExp = (ReferenceExpr) parse;
									List<Cell> cols = table.get(refExp.getRow());
									if (CollectionUtils.isNotEmpty(cols)) {
										cell = cols.get(refExp.getCol());
									}
									if (cell != null) {
										Object userObject = cell.getUserObject("KEY_DIM_FLAG");
										if (userObject instanceof List) {
											List<DimMember> dimMemberList = (List) userObject;
											for (DimMember dimMember : dimMemberList) {
												// The loop does not stop at a match, so if several
												// members belong to the dimension, the last one ends
												// up in the item.
												if (dimNum.equals(dimMember.getDimension().getNumber())) {
													String join = String.join(".", dimShortNum, dimMember.getNumber());
													splitDim[i] = join;
													flag = true;
												}
											}
										}
									}
								}
							} catch (Exception e) {
								// Parse or lookup failures are only logged, and the item stays as
								// written.
								log.error(e);
							}
						}
					}
				}
			}

			// Items are copied into a list so that missing dimensions can be appended after the
			// rewritten ones.
			List<String> dim2memList = Arrays.stream(splitDim).collect(Collectors.toList());
			for (Map.Entry<String, String> dim2Mem : dim2Number.entrySet()) {
				// dim2Number keys must equal the cube map's full numbers exactly. The lookup is
				// case-sensitive, unlike the lowercase keys used in fixVFormulaHandle.
				if (!dim2memMap.containsKey(number2shortNum.get(dim2Mem.getKey()))) {
					dim2memList.add(String.join(".", number2shortNum.get(dim2Mem.getKey()), dim2Mem.getValue()));
					flag = true;
				}
			}
			if (flag) {
				String newThirdParam = String.join(",", dim2memList);
				// The whole list is written back at index 2 as a string expression, keeping its
				// position.
				paramList.set(2, new ParamItem(new StringExpr(newThirdParam)));
			}
		}
	}

	/**
	 * The filter domain takes priority. The page domain is consulted only when the filter has no
	 * entity member.
	 */
	private static String getEntityFilterDomainNumOrPage(SpreadManager spreadManager) {
		List<IDimension> dimensions = spreadManager.getFilter().getFilterDomain().getDimensions();
		String orgNum = getEntityNumByDims(dimensions);
		if (StringUtils.isEmpty(orgNum)) {
			List<IDimension> pageDims = spreadManager.getFilter().getPageDomain().getDimensions();
			orgNum = getEntityNumByDims(pageDims);
		}
		return orgNum;
	}

	private static String getEntityNumByDims(List<IDimension> dimensions) {
		String orgNum = "";
		for (IDimension dimension : dimensions) {
			if (!DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(dimension.getNumber())) {
				continue;
			}
			// Only the first member of the first Entity dimension counts, and the search stops
			// there either way.
			IDimMember iDimMember = dimension.getMembers().get(0);
			if (iDimMember != null) {
				orgNum = iDimMember.getNumber();
			}
			break;
		}
		return orgNum;
	}

	/**
	 * The separator is matched literally, not as a regex, and only at its first occurrence. For
	 * example, "a.b.c" with "." gives a→"b.c". Without the separator the map is empty, which tells
	 * the caller to try the next separator.
	 */
	private static Map<String, String> splitDimAndNum(String dim2memParam, String reg) {
		Map<String, String> dim2MemMap = new HashMap<>(1);
		if (dim2memParam.contains(reg)) {
			int first = dim2memParam.indexOf(reg);
			String dim = dim2memParam.substring(0, first);
			String member = dim2memParam.substring(first + 1);
			dim2MemMap.put(dim, member);
			return dim2MemMap;
		}
		return dim2MemMap;
	}


	/**
	 * 默认参数更新
	 *
	 * @param ctx
	 */
	private static void fixCurYearAndPeriodHandle(ICalContext ctx) {
		// This is registered through the default-parameter hook, separately from the formula
		// handle.
		ctx.setDefaultParamHandle((f) -> {
			// For ExcRateFormula, only the year and period keywords are resolved.
			if (f instanceof ExcRateFormula) {
				fixYearAndPeriod(f, ctx);
			} else if (f instanceof VFormula) {
				List<String> existnumber = new ArrayList<>();
				Map<String, String> famulaDimNumber = new HashMap<>(10);
				try {
					for (ParamItem item : f.getParamList()) {
						String[] splitArr = VFormula.splitDimAndMemb(item.toString());
						existnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
						famulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
					}
				} catch (Exception e) {
					f.setException(e);
					log.error(e);
					return;
				}
				// 如果币种是EC或者DC
				String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);
				String currencyShowNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);
				// "EC" or "DC" is resolved only when the formula names its own entity. The
				// formula's process may be absent and is passed on as null.
				if (existnumber.contains(currencyShowNumber)) {
					int index = existnumber.indexOf(currencyShowNumber);
					String currencyNumber = famulaDimNumber.get(currencyShowNumber);
					if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
						String orgnum = famulaDimNumber.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH));
						String process = famulaDimNumber.get(processShortNum);
						if (orgnum != null) {
							try {
								long orgId = getOrgid(ctx, orgnum);
								Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgId, process, currencyNumber, 0L, 0L);
								// index comes from existnumber, which was built in parameter
								// order, so it points at the currency item. The resolved member is
								// appended at the end.
								f.getParamList().remove(index);
								f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + msg.p2));
							} catch (Exception e) {
								f.setException(e);
								return;
							}

						}
					}
				}
				// Year and period are fixed after the currency, because fixYearAndPeriod removes
				// and re-appends items, which would invalidate the currency index.
				fixYearAndPeriod(f, ctx);
			} else if (f instanceof RefFormula) {
				// The currency comes from parameter 4 if it is filled, otherwise from the context.
				// The entity comes from parameter 0, otherwise from the lowercase-keyed map the
				// formula handle stored on the formula.
				String curNum = ctx.getCurrency();
				curNum = getParam(f, curNum, CURRENCY_INDEX);
				Map<String, String> dim2Number = ((RefFormula) f).getDim2MemMap();
				String orgnum = dim2Number.get(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH));
				orgnum = getParam(f, orgnum, ENTITY_INDEX);
				if ("EC".equals(curNum) || "DC".equals(curNum)) {
					String processNum = dim2Number.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH));
					if (orgnum != null && processNum != null) {
						try {
							long orgid = getOrgid(ctx, orgnum);
							Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, processNum, curNum, 0L, 0L);
							// Parameter 4 is replaced at the same position so that the positional
							// argument list keeps its layout.
							f.getParamList().remove(4);
							f.getParamList().add(4, new ParamItem(new StringExpr(msg.p2)));
						} catch (Exception e) {
							// The failure is recorded on the formula instead of being thrown, so
							// the remaining formulas still get processed.
							f.setException(e);
						}
					}
				}
			}
		});
	}

	/**
	 * Without an underscore and with a context "orgpnumber", the long form is tried first, then
	 * the plain number. For example, "P" and "E1" try "P_E1" and then "E1". A number that already
	 * contains "_" is used as given.
	 */
	private static long getOrgid(ICalContext ctx, String orgnum) {
		String longorgnum = "";
		String orgpnumber = (String) ctx.getProperty("orgpnumber");
		if (orgnum.contains("_")) {
			longorgnum = orgnum;
		} else if (StringUtils.isNotEmpty(orgpnumber)) {
			longorgnum = orgpnumber + "_" + orgnum;
		}
		IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), longorgnum);
		if (IDNumberTreeNode.NotFoundTreeNode.equals(entityMemberByNum)) {
			entityMemberByNum = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgnum);
		}
		Long id = entityMemberByNum.getId();
		// Ids 0 and -1 are treated as "not found" and reported with the original org number.
		if (id == 0 || id == -1) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织编码不存在：%s", "SpecialcalLogic_2", "fi-bcm-business",
					new Object[0]), orgnum));
		}
		return id;
	}


	/**
	 * Returns the text of the parameter at index, unwrapping a StringExpr to its raw value. The
	 * fallback is returned when the item is null or its text is empty.
	 */
	public static String getParam(IFormula f, String paramNum, int index) {
		ParamItem paramItem = f.getParamList().get(index);
		if (paramItem != null && StringUtils.isNotEmpty(paramItem.toString())) {
			if (paramItem.getParam() instanceof StringExpr) {
				paramNum = ((StringExpr) paramItem.getParam()).getValue();
			} else {
				paramNum = paramItem.getParam().toString();
			}
		}
		return paramNum;
	}

	/**
	 * All year and period items are removed first, with i-- making up for the shift after each
	 * removal. Keywords are then resolved and the resolved items are re-appended. If LastYear or
	 * LastPeriod cannot be resolved, the method returns, and the removed items are not re-added.
	 */
	private static void fixYearAndPeriod(IFormula f, ICalContext ctx) {
		String yearmem = "";
		String preiodmem = "";
		for (int i = 0; i < f.getParamList().size(); i++) {
			ParamItem item = f.getParamList().get(i);
			String[] splitArr = VFormula.splitDimAndMemb(item.toString());
			if (DimTypesEnum.YEAR.getShortNumber().equalsIgnoreCase(splitArr[0])) {
				yearmem = splitArr[1];
				// Removal is by object, so an item equal to one seen earlier would also be
				// matched.
				f.getParamList().remove(item);
				i--;
			} else if (DimTypesEnum.PERIOD.getShortNumber().equalsIgnoreCase(splitArr[0])) {
				preiodmem = splitArr[1];
				f.getParamList().remove(item);
				i--;
			}
		}
		if (StringUtils.isNotEmpty(yearmem)) {
			if ("CurrentYear".equals(yearmem)) {
				yearmem = ctx.getYear();
			} else if ("LastYear".equals(yearmem)) {
				Optional<String> year = PeriodUtils.getLastYear(ctx.getCubeNumber(), ctx.getYear());
				if (!year.isPresent()) {
					return;
				}
				yearmem = year.get();
			}
		}
		if (StringUtils.isNotEmpty(preiodmem)) {
			if ("CurrentPeriod".equals(preiodmem)) {
				preiodmem = ctx.getPeriod();
			} else if ("LastPeriod".equals(preiodmem)) {
				// LastPeriod is measured from the resolved year if one was given, otherwise from
				// the context year, always using the context period. Both year and period are
				// taken from the result, so the year may change as well.
				String curfy = StringUtils.isEmpty(yearmem) ? ctx.getYear() : yearmem;
				String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), curfy, ctx.getPeriod(), true);
				if (yearandperiod[0] == null) {
					return;
				}
				yearmem = yearandperiod[0];
				preiodmem = yearandperiod[1];
			}
		}
		if (StringUtils.isNotEmpty(yearmem))
			f.getParamList().add(new ParamItem("" + DimTypesEnum.YEAR.getShortNumber() + "." + yearmem + ""));
		if (StringUtils.isNotEmpty(preiodmem))
			f.getParamList().add(new ParamItem("" + DimTypesEnum.PERIOD.getShortNumber() + "." + preiodmem + ""));
	}

	/**
	 * Entries are looked up under "tid||orgNum" and copied with lowercased keys. A currency value
	 * of "EC" is replaced by the entity's own currency. If the key is missing, an empty map is
	 * returned.
	 */
	public static Map<String, String> getDim2NumberLowCase(DataCollectModel dataCollectModel, long tid, String orgNum) {
		Map<String, String> map = new HashMap<>();
		String key = tid + "||" + orgNum;
		if (dataCollectModel.getIdMaps().containsKey(key)) {
			Map<String, String> m = (Map) dataCollectModel.getIdMaps().get(key);
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (DimTypesEnum.CURRENCY.getNumber().equals(e.getKey()) && "EC".equals(e.getValue())) {
					map.put(e.getKey().toLowerCase(Locale.ENGLISH), MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getCurrency());
					continue;
				}
				map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
			}
		}
		return map;
	}

	/**
	 * This works the same way as the DataCollectModel variant, but the entry is keyed by tid alone
	 * and the entity is read from the context's model.
	 */
	public static Map<String, String> getDim2NumberLowCase(OrgDCContext ctx, long tid, String orgNum) {
		Map<String, String> map = new HashMap<>();
		if (ctx.getComMemMaps().containsKey(tid)) {
			Map<String, String> m = (Map) ctx.getComMemMaps().get(tid);
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (DimTypesEnum.CURRENCY.getNumber().equals(e.getKey()) && "EC".equals(e.getValue())) {
					map.put(e.getKey().toLowerCase(Locale.ENGLISH), MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNum).getCurrency());
					continue;
				}
				map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
			}
		}
		return map;
	}

	/**
	 * 根据组织公式替换原始公式
	 *
	 * @param allformulas
	 * @param sheet
	 */
	public static void replaceOrgFormula(Collection<AbstractFormula> allformulas, Sheet sheet) {
		// Formulas are keyed by their row/column member numbers joined with "|". A later formula
		// with the same key overwrites an earlier one, and formulas without members are skipped.
		Map<String, String> formula = new HashMap<>(16);
		allformulas.forEach(f -> {
			if (f.getRowcolMemNum().length > 0)
				formula.put(getKey(f), f.getFormulaStr());
		});
		// Only data-domain cells are matched. Their key joins the user-object member numbers in
		// the same way, so the member order must match the formula's order.
		sheet.iteratorCells(c -> {
			if (c.isMdDataDomain()) {
				String key = getKey(c);
				if (formula.containsKey(key)) {
					c.setFormula(formula.get(key));
				}
			}
		});
	}

	/**
	 * Returns only the cells whose formula or lock was changed. A max cell id of -1 means the
	 * sheet has no addressable cells.
	 */
	public static List<Cell> loadMyTemplateFormulasAndLocks(SpreadManager sm, long modelId, long templateId, long orgId, boolean isWithParent) {
		List<Cell> cells = new ArrayList<>(16);
		Sheet sheet = sm.getBook().getSheet(0);
		if (sheet.getMaxCellId() == -1) return cells;
		IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
		//兼容自上而下模式，不返回上级公式
		Boolean self = false;
		// A "self" flag in the JSON of the "isSupportNewMytemplate" setting turns off the lookup
		// of parent-org entries. An absent flag reads as false.
		DynamicObject configInfo = getConfigInfo(modelId, "isSupportNewMytemplate");
		if (configInfo != null) {
			String extParamJson = configInfo.getString("json");
			if (StringUtils.isNotEmpty(extParamJson)) {
				JSONObject extParam = JSONObjectUtil.parseObjectOrder(extParamJson);
				self = extParam.getBooleanValue("self");
			}
		}
		// 拿到公式
		Map<Integer, Object> orgCellFormulas = getOrgCellFormulasAndLocks(numberTreeNode, modelId, templateId, true, isWithParent && !self);
		// 拿到锁定
		Map<Integer, Object> orgCellLocks = getOrgCellFormulasAndLocks(numberTreeNode, modelId, templateId, false, isWithParent && !self);
		if (orgCellFormulas.isEmpty() && orgCellLocks.isEmpty()) {
			return cells;
		}
		// Cells with id -1 are skipped. A cell that gets both a formula and a lock is added to the
		// list once.
		sheet.iteratorCells(cell -> {
			Integer cellId = cell.getCellId();
			if (cellId != -1) {
				boolean isExit = false;
				if (orgCellFormulas.get(cellId) != null) {
					cell.setFormula(orgCellFormulas.get(cellId).toString());
					isExit = true;
				}
				if (orgCellLocks.get(cellId) != null) {
					cell.setLock((boolean) orgCellLocks.get(cellId));
					isExit = true;
				}
				if (isExit) {
					cells.add(cell);
				}
			}
		});
		return cells;
	}

	/**
	 * The spread JSON is uncompressed and parsed, the named sheet's data table is edited in place,
	 * and the result is recompressed as GZIP and then Base64 with a "base64" prefix. A cell is
	 * written only when it has no formula, has a formula that checkIsOnlyExcel accepts, or carries
	 * a "locked" user object.
	 */
	public static String dealSpreadJson(List<Cell> cells, String sheetname, String json) {
		String ssjson = JsonSerializerUtil.uncompress(json);
		JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
		JSONObject dataTable = DataAndJsonTranslator.getDataTable(obj, sheetname);
		FormulaChecker formulaChecker = new FormulaChecker();
		for (Cell c : cells) {
			//有公式,excel标准，或者有lock 并且 不改变不写入
			if (!c.hasFormula() || formulaChecker.checkIsOnlyExcel(c.getFormula()) || c.getUserObject("locked") != null) {
				JSONObject rowObject = (JSONObject) dataTable.get(c.getRow() + "");
				if (rowObject == null) {
					rowObject = new JSONObject();
					dataTable.put(c.getRow() + "", rowObject);
				}
				JSONObject cell = (JSONObject) rowObject.get(c.getCol() + "");
				if (cell == null) {
					cell = new JSONObject();
					rowObject.put(c.getCol() + "", cell);
				}
				// An empty formula string removes the "formula" key. Any non-null formula resets
				// "value" to 0, so no stale result remains.
				if (c.getFormula() != null) {
					if (org.apache.commons.lang3.StringUtils.isEmpty(c.getFormula())) {
						cell.remove("formula");
					} else {
						cell.put("formula", c.getFormula());
					}
					cell.put("value", 0);
				}
				if (c.getUserObject("locked") != null) {
					cell.put("locked", c.isLock());
				}
			}
		}
		// Base64 output is ASCII, so decoding the bytes with the default charset keeps them
		// intact.
		byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(obj.toJSONString()));
		String bbs = new String(bb);
		return "base64" + bbs;
	}


	/**
	 * Rows are filtered by model and template and by either the exact org number or any segment of
	 * the org's "!"-separated long number. For formulas the cell maps to its formula string, and
	 * for locks it maps to its lock status.
	 */
	private static Map<Integer, Object> getOrgCellFormulasAndLocks(IDNumberTreeNode numberTreeNode, long modelId, long templateId, boolean isFormula, boolean isNeedParent) {
		QFilter qFilter = new QFilter("model", "=", modelId)
				.and(new QFilter("template", "=", templateId));
		List<String> orgList = new ArrayList<>(16);
		if (isNeedParent) {
			String[] split = numberTreeNode.getLongNumber().split("!");
			orgList.addAll(Arrays.asList(split));
			qFilter.and(new QFilter("orgnumber", "in", orgList));
		} else {
			qFilter.and(new QFilter("orgnumber", "=", numberTreeNode.getNumber()));
		}
		String selecctPros = "";
		String entityName = "";
		if (isFormula) {
			selecctPros = "cell,formula,orgnumber";
			entityName = "bcm_cellformula";
		} else {
			selecctPros = "cell,lockstatus,orgnumber";
			entityName = "bcm_mytemplate_celllock";
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selecctPros, qFilter.toArray());
		if (org.apache.commons.collections.CollectionUtils.isEmpty(dynamicObjects)) {
			return new HashMap<>(16);
		}
		Map<Integer, Object> result = new HashMap<>(dynamicObjects.size());
		// This table caches the property lookups per entity and key across all rows.
		Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
		String finalEntityName = entityName;
		if (isNeedParent) {
			Map<String, List<DynamicObject>> orgCellFormula = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "orgnumber", e)), Collectors.toList()));
			// Orgs are applied in the order of the long number's segments, so a later segment's
			// row overwrites an earlier one for the same cell.
			for (String org : orgList) {
				if (orgCellFormula.get(org) != null && !orgCellFormula.get(org).isEmpty()) {
					for (DynamicObject dy : orgCellFormula.get(org)) {
						result.put(dy.getInt(TemplateUtil.getDTProperty(form2key2DTProps, entityName, "cell", dy)),
								isFormula
										? dy.getString(TemplateUtil.getDTProperty(form2key2DTProps, entityName, "formula", dy))
										: dy.getBoolean(TemplateUtil.getDTProperty(form2key2DTProps, entityName, "lockstatus", dy)));
					}
				}
			}
		} else {
			dynamicObjects.forEach(e ->
					result.put(e.getInt(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "cell", e))
							, isFormula
									? e.getString(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "formula", e))
									: e.getBoolean(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "lockstatus", e))));
		}
		return result;
	}


	/**
	 * Row/column member numbers are joined with "|" so the key can be compared with the cell key
	 * built below.
	 */
	private static String getKey(AbstractFormula formula) {
		return Joiner.on("|").join(formula.getRowcolMemNum());
	}

	private static String getKey(Cell cell) {
		List<String> mems = new ArrayList<>(10);
		cell.getMemberFromUserObject().forEach(m -> mems.add(m.getNumber()));
		return Joiner.on("|").join(mems);
	}


	/**
	 * Returns the single bcm_configsetting row for the model and setting number. Callers treat
	 * null as "no configuration".
	 */
	public static DynamicObject getConfigInfo(Long modelId, String number) {
		QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", number));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_configsetting", "id, number, config, json", qFilter.toArray());
		return dynamicObject;
	}


}
