/*
 * Writes formula integration results into the OLAP cube. doOutput takes the row dimension columns
 * from the first mapped row's targets. It then builds save commands that fix entity, year, period
 * and currency from the context, plus default members for every other model dimension. All result
 * values go into one CellSet, which is saved once per command. Numeric values that land on the
 * same cell key are summed through a running-total map, and error values are collected and raised
 * as a business exception after saving.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class FormulaOutPut extends OlapOutput {
	
	/**
	 * Built from the model's p1; getSaveCommandInfo walks its full dimension list to find the
	 * dimensions that need default members.
	 */
	private DimensionMsgCache dimensionMsgCache = new DimensionMsgCache(_ctx.getModel().p1);
	//错误公式信息
	private List<String> errors = new ArrayList<String>(10);
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(FormulaOutPut.class);

	public FormulaOutPut(IIntegrateContext ctx) {
		super(ctx);
	}

	/**
	 * Empty body, so no per-group handling happens; all writing is done in doOutput from the whole
	 * result.
	 */
	@Override
	protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
		
	}
	@Override
	protected void doOutput() {
		// With no results nothing is written, and InsertOlapCount is still set to 0 before
		// returning.
		if(_ctx.getResult().isEmpty()) {
			_ctx.putCustomParam("InsertOlapCount", 0);
			return;
		}
		//以第一行的目标映射确定行维度列
		MappedRow sample = _ctx.getFormulaMappedGroup().get(0).iterator().next();
		//行维度列
		List<String> groupDim = new ArrayList<>(10);
		// Column order follows the sample's target map; getKey places members by name into these
		// positions, so a row lacking one of these dimensions leaves that slot null.
		sample.getTargMapped().values().forEach(t -> groupDim.add(t.getMappedDim().getNumber()));
		//获取onlap插入信息
		List<SaveCommandInfo> infos = getSaveCommandInfo(groupDim);
		
		//获取批量插入数据
		CellSet cellSets = packCellSet(groupDim, infos);
		log.info(String.format("集成公式取数 - infos:%n%s", infos));
		log.info(String.format("集成公式取数 - cellSets:%n%s", cellSets));
		int insertOlapCount = 0;
		// The same CellSet is saved under each command, so the count grows per command: 5 cells
		// with 2 commands, from a two-valued default, gives 10.
		for(SaveCommandInfo info : infos) {
			insertOlapCount += cellSets.getCount();
			//批量插入olap
			OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().p2, false);
		}
		// Trace records staged by addDataTraceInfo during packing become permanent only after all
		// saves.
		if(isOpenTrace) {
			dtfs.saveCellDataPremanent();
		}
		if (_ctx.getResult() != null && !_ctx.getResult().isEmpty()) {
			executeBizRule();
		}
		_ctx.putCustomParam("InsertOlapCount", insertOlapCount);
	
		// The exception is raised after saving and business rules, so the written data stays; the
		// complete flag is set first so callers can tell collection finished.
		if (errors.size() > 0) {
			_ctx.putCustomParam("complete", "complete");
			throw new KDBizException(String.format(ResManager.loadKDString("采集成功，存在错误公式：%s", "FormulaOutPut_0", "fi-bcm-business", new Object[0]),errors));
		}
	}
	/**
	 * 生成批处理的的cellset
	 */
	private CellSet packCellSet(List<String> groupDim, List<SaveCommandInfo> infos) {
		Map<MappedRow, ValueList> result = _ctx.getResult();
		// Running totals keyed by the string form of the cell key, shared by every item in every
		// row of this call.
		Map<String,BigDecimal> resultmap=new HashMap<String,BigDecimal>(16);
		// 创建CellSet
		CellSet cellSets = new CellSet(groupDim.toArray(new String[0]),
				new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		for(MappedGroup mg : _ctx.getFormulaMappedGroup()) {
			for(MappedRow row : mg) {
				String[] key = getKey(groupDim, row);
				BigDecimal amont =new BigDecimal(0);
				StringBuilder sb=new StringBuilder();
				ValueList vl = result.get(row);
				if(null != vl) {
					for(IValueItem v:vl.getValueList()) {
						// An error item writes no cell; its message is kept with the row
						// expression for the exception in doOutput.
						if(v.getProperty("error") != null) {
							errors.add(row.getExpression() + ":" + v.getProperty("error") + ";");
						}else {
							// fitDim and fitNumber are parallel lists that override members of
							// named dimensions; names not in groupDim are skipped, and the key is
							// cloned so other items of the row keep the base key.
							if(v.getProperty("fitNumber")!=null) {
								//对特定维度赋值
								List<String> fitdimnum = (List<String>)v.getProperty("fitDim");
								List<String> fitmemnum = (List<String>)v.getProperty("fitNumber");
								String[] speckey = key.clone();
								for(int i=0;i<fitdimnum.size();i++) {
									int index = groupDim.indexOf(fitdimnum.get(i));
									if(index >= 0) {
										speckey[index] = fitmemnum.get(i);
									}
								}
								amont = (BigDecimal)v.getValue();
								// Values hitting the same cell accumulate: 100 and then 50 on one
								// speckey store 150.
								amont=getValue(resultmap, speckey, amont);
								// A zero total is stored as null unless zero and null are to be
								// kept apart.
								if (!isDistinguish0AndNull && BigDecimal.ZERO.compareTo(amont) == 0) {
									cellSets.set(speckey, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
								} else {
									cellSets.set(speckey, FacTabFieldDefEnum.FIELD_MONEY.getField(), amont);
								}
								if(isOpenTrace) {
									DataTraceFrom dataTraceFrom = v.getDataTraceFrom();
									addDataTraceInfo(dataTraceFrom, infos, groupDim, speckey);
								}
							}else if((Boolean)v.getProperty("isNumber")) {								
								//多值数字累加存储
								amont=new BigDecimal(v.getValue().toString());
								amont=getValue(resultmap, key, amont);
								if (!isDistinguish0AndNull && BigDecimal.ZERO.compareTo(amont) == 0) {
									cellSets.set(key, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
								} else {
									cellSets.set(key, FacTabFieldDefEnum.FIELD_MONEY.getField(), amont);
								}
								if(isOpenTrace) {
									DataTraceFrom dataTraceFrom = v.getDataTraceFrom();
									addDataTraceInfo(dataTraceFrom, infos, groupDim, key);
								}
							}else {								
								//非数字值拼接
								sb.append(v.getValue()==null?"":v.getValue().toString());
							}
						}
					}
				}
			}
		}
		return cellSets;
	}
	/*
	 * 按每个插入信息的固定维度加行维度成员，暂存数据追溯记录
	 */
	private void addDataTraceInfo(DataTraceFrom dataTraceFrom, List<SaveCommandInfo> infos, List<String> groupDim, String[] key) {
		// One trace record is staged per save command, because each command writes the same cell
		// under different fixed members.
		if (dataTraceFrom == null) return;
		for(SaveCommandInfo info : infos) {
			Map<String, String> temp = new HashMap<>(info.getFixedDimensions().size() + groupDim.size());
			info.getFixedDimensions().forEach(e -> temp.put(e.getName(), e.getValue()));
			for(int i = 0; i < groupDim.size(); i++) {
				temp.put(groupDim.get(i), key[i]);
			}
			dtfs.saveCellDataTemp(temp, dataTraceFrom, 2);
		}
	}

	private BigDecimal getValue(Map<String,BigDecimal> resultmap,String[] key,BigDecimal amont) {
		// Arrays.toString gives a stable map key such as "[A, B]" for equal member arrays.
		String stringKey = Arrays.toString(key);
		BigDecimal value = resultmap.get(stringKey);
		if(null != value) {
			amont=amont.add(value);
		}
		resultmap.put(stringKey, amont);
		return amont;
	}

	/**
	 * 获取该行结果在批量插入中的key
	 * @param groupDim 批量插入所有维度列
	 * @param row 行
	 * @return
	 */
	private String[] getKey(List<String> groupDim, MappedRow row) {
		// Positions are looked up by dimension name, so the target map's order does not matter;
		// entries for dimensions outside groupDim are ignored.
		String[] key = new String[groupDim.size()];
		int i = 0;
		for(Map.Entry<String, MappedTargetItem> entry :row.getTargMapped().entrySet()) {
			String dim = entry.getKey();
			//获得维度维度在 批量插入中的位置
			i = groupDim.indexOf(dim);
			if(i >= 0) {
				//成员赋进批量插入的key中
				key[i] = entry.getValue().getNumber();
				//特殊处理我的公司维度，成员取当前组织
				if(DimTypesEnum.MYCOMPANY.getNumber().equals(dim) && "MyCompany".equals(entry.getValue().getNumber())) {
					// The MyCompany placeholder member is replaced with the current organization's
					// p2.
					key[i] = _ctx.getOrg().p2;
				}
			}
		}
		return key;
	}

	/**
	 * 获取创建olap数据行的语句
	 * @param groupDim
	 * @return
	 */
	private List<SaveCommandInfo> getSaveCommandInfo(List<String> groupDim) {
		// The base command fixes entity, year, period and currency from the context and uses
		// groupDim as its row columns.
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		info.addfixedDimension(new String[] { DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2 });
		info.addfixedDimension(new String[] { DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2 });
		info.addfixedDimension(new String[] { DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2 });
		info.addfixedDimension(new String[] { DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2 });
		info.setDimensions(groupDim);
		List<SaveCommandInfo> infos = new ArrayList<>(10);
		infos.add(info);
		//遍历模型维度，剔除固定维度以及已经作为行维度插入的维度
		for(DimensionMsgCache.Dimension dim : dimensionMsgCache.getAllDimensionMsg()) {
			if(groupDim.contains(dim.getNumber()) || DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber()) ||
					DimTypesEnum.YEAR.getNumber().equals(dim.getNumber()) || 
					DimTypesEnum.PERIOD.getNumber().equals(dim.getNumber()) ||
					DimTypesEnum.CURRENCY.getNumber().equals(dim.getNumber())) {
				continue;
			}
			//其余维度使用默认值作为固定维度
			DimMappedRelation.DimAndDefValRela de = _ctx.getTargetDefaultValsMap().get(dim.getId());
			for(SaveCommandInfo i : infos) {
				i.addfixedDimension(new String[] {de.getDimItem().getNumber(),de.getDefVals().get(0).getNumber()});
			}
			//设置多默认值,同一成员如果默认值有多个，需要产生多个行数据，组合相乘
			if(de.getDefVals().size() > 1) {
				List<SaveCommandInfo> copys = new ArrayList<>(10);
				for(int i = 1; i < de.getDefVals().size(); ++i) {
					for(SaveCommandInfo in : infos) {
						SaveCommandInfo incopy = copySaveCommandInfo(in, de.getDimItem().getNumber());
						incopy.addfixedDimension(new String[] {de.getDimItem().getNumber(),de.getDefVals().get(i).getNumber()});
						copys.add(incopy);
					}
				}
				infos.addAll(copys);
			}
		}
		return infos;
	}

	/**
	 * The copy keeps the measure, the row dimensions and every fixed dimension except withoutDim,
	 * so the caller can add a different member for that dimension.
	 */
	private SaveCommandInfo copySaveCommandInfo(SaveCommandInfo info, String withoutDim) {
		SaveCommandInfo copy = new SaveCommandInfo();
		copy.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		copy.setDimensions(info.getDimensions());
		info.getFixedDimensions().forEach(f -> {
			if(!f.getName().equals(withoutDim)) {
				copy.addfixedDimension(new String[] {f.getName(), f.getValue()});
			}
		});
		return copy;
	}

	
}
