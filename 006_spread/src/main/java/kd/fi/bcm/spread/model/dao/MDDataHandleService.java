/*
 * Builds and runs the multidimensional save and query calls behind a spreadsheet report held in a
 * SpreadManager. Saving gathers changed cells per area into keyed value sets through
 * genCellSetParams. It moves currency, entity and process members between fixed and per-cell
 * dimensions, translates currency and organisation members, and then writes one CellSet per area
 * through OlapServiceHelper. Querying builds a SelectCommandInfo per area from viewpoint, page,
 * row and column members and returns the results keyed by area range. updateCellValues then copies
 * those results back into the sheet cells. Model parameters CM012 and CM043 switch the
 * period-status filtering and the MyCompany redirection.
 */
package kd.fi.bcm.spread.model.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.FillDataUtils;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class MDDataHandleService {
    private static final Log log = LogFactory.getLog(MDDataHandleService.class);

	/**
	 * Returns the position of the Currency dimension in dimKey. When Currency is absent it returns
	 * 10000, which only matters in save branches where currency sits on the rows or columns. For
	 * example, {"Account","Currency"} gives 1.
	 */
	private static int getCurrencyIndex(String[] dimKey) {
		for (int i = 0; i < dimKey.length; i++) {
			if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimKey[i]))
				return i;
		}
		// The out-of-range value 10000 stands for "not found" here, unlike the -1 returned by
		// getDimIndexOnRowColDim.
		return 10000;
	}
	
	/**
	* 期间未关闭才可以进行填报，过滤掉所在期间已关闭的数据
	* @return 待保存的数据
	*/ 
	private static Set<Tuple<String[], Object>> filterByPeriod(long modelId,  Tuple<String, String> entityTuple, SaveCommandInfo info, Set<Tuple<String[], Object>> kvSets) {
		// With CM012 off the input set is returned as is, so the period-status lookups below run
		// only when the parameter is on.
		if(!ConfigServiceHelper.getBoolParam(modelId, "CM012"))
			return kvSets;
		// Reads the model number, because MemberReader resolves scene, year and period members by
		// model number rather than by id.
		QFBuilder qfBuilder = new QFBuilder();
		String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", modelId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", qfilter, qfBuilder.toArray());
        String modelNum=dynamicObject.getString("number");
        // Every tuple is checked against this single entity member number taken from the caller's
        // tuple.
        String entity = entityTuple.v;
        
        String scene = null, year = null, period = null;
        // Scene, year and period start from the fixed dimensions. Any of them that is also a
        // per-cell dimension is overwritten below from each tuple's key.
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        for(FixedDimension dimension : fixedDimensions) {
        	if(PresetConstant.SCENE_DIM.equals(dimension.getName()))
        		scene = dimension.getValue();
        	if(PresetConstant.FY_DIM.equals(dimension.getName()))
        		year = dimension.getValue();
        	if(PresetConstant.PERIOD_DIM.equals(dimension.getName()))
        		period = dimension.getValue();
        }
        List<Tuple<String[], Object>> isCloseList = new ArrayList<>(10);
        Set<Tuple<String[], Object>> saveSet = new HashSet<>(1);
        // info.getDimensions() is in the same order as each tuple's key array, because save sets
        // the dimensions to dimKey before calling here. So t.k[i] is the member of dimension i.
        for(Tuple<String[], Object> t : kvSets) {
        	List<String> dimensions = info.getDimensions();
        	for(int i = 0; i < dimensions.size(); i++) {
        		String dim = dimensions.get(i);
        		if(PresetConstant.SCENE_DIM.equals(dim))
        			scene = t.k[i];
        		if(PresetConstant.FY_DIM.equals(dim))
        			year = t.k[i];
        		if(PresetConstant.PERIOD_DIM.equals(dim))
        			period = t.k[i];
        	}
        	// Looks up the member nodes to get the ids that checkPeriodStatus expects.
        	IDNumberTreeNode sceneMemberByNumber = MemberReader.findMemberByNumber(modelNum, PresetConstant.SCENE_DIM, scene);
        	IDNumberTreeNode yearMemberByNumber = MemberReader.findMemberByNumber(modelNum, PresetConstant.FY_DIM, year);
        	IDNumberTreeNode periodMemberByNumber = MemberReader.findMemberByNumber(modelNum, PresetConstant.PERIOD_DIM, period);
            // Tuples whose scene, year and period are not open for "datastatus" on the entity are
            // collected and then dropped from the result.
            boolean isOpen = PeriodSettingHelper.checkPeriodStatus(modelId, entity, sceneMemberByNumber.getId(), yearMemberByNumber.getId(), periodMemberByNumber.getId(), "datastatus");
            if(!isOpen) {
            	isCloseList.add(t);
            }
        }
        // A new set is built only when some tuple was closed. Otherwise the caller's set is
        // returned unchanged.
        if(isCloseList.size() > 0) {
        	for(Tuple<String[], Object> kv : kvSets) {
        		if(!isCloseList.contains(kv))
        			saveSet.add(kv);
        	}
        	return saveSet;
        }
		// Reached when no tuple fell in a closed period.
		return kvSets;
	}

  /**
	 * 保存数据
	 */
	public static VerifyResult save(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> orgSupplier,
			IRelaMembSupplier<String, String> otherSupplier) {
		// Delegates with needClearDynaDelVals set to true, so the pending dynamic-row deletions
		// are cleared after the save.
		return save(sm, cubecatalog, orgSupplier, otherSupplier, true);
	}

	public static VerifyResult save(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> orgSupplier,
			IRelaMembSupplier<String, String> otherSupplier, IRelaMembSupplier<String, String> periodSupplier) {
		// Resolves special period or year variables in the SpreadManager through periodSupplier
		// before running the normal save.
		ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, null);
		return save(sm, cubecatalog, orgSupplier, otherSupplier, true);
	}

	public static VerifyResult save(SpreadManager sm, String cubecatalog, IRelaMembSupplier<String, String> orgSupplier,
			IRelaMembSupplier<String, String> otherSupplier, boolean needClearDynaDelVals) {
        // With no areas there is nothing to save, and null is returned instead of an empty
        // VerifyResult.
        if (sm.getAreaManager().getPositionSize() <= 0)
        	return null;
		 
        ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
        PageDimDomain pageDomain = sm.getFilter().getPageDomain();
     
		// Each flag is true when its dimension lies in the viewpoint or page and at least one of
		// the other two does not. In that case the dimension is moved out of the fixed dimensions
		// and appended to each cell key.
		boolean isRemoveCurr = isRemoveCurr(viewPointDomain, pageDomain);
		boolean isRemoveEntity = isRemoveEntity(viewPointDomain, pageDomain);
		boolean isRemoveProcess = isRemoveProcess(viewPointDomain, pageDomain);
		boolean isViewEntity = isViewDim(viewPointDomain, pageDomain, "Entity");

		// These tuple lists are changed in place below by moveMC2RCFromPV, the redirection step
		// and rejectDim.
		List<Tuple<String, String>> viewTuples = genTuples(sm.getFilter().getViewPointDomain());
		List<Tuple<String, String>> pageTuples = genTuples(sm.getFilter().getPageDomain());

		// Removes MyCompany from viewpoint and page when CM043 is on. MyCompany is then carried
		// per cell and appended to dimKeySet below.
		boolean isMoveMC = moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
		long modelId = MemberReader.findModelIdByNum(cubecatalog);
		boolean isExceptionOrg = false;
		// canRedict is true when CM043 is on and the org number in ThreadCache is not one of
		// CM043's excepted orgs. It decides which members genCellSetParams and the redirection
		// below replace with associated members.
		boolean cm043 = ConfigServiceHelper.getBoolParam(modelId, "CM043");
		Object orgnum = ThreadCache.get("orgnum");
		if(cm043){
			Set<String> exceptOrgs = MemberPermHelper.getExceptOrgs(modelId, "CM043");
			isExceptionOrg = exceptOrgs.contains(orgnum);
		}
		boolean canRedict = cm043 && !isExceptionOrg;

		// Collects the changed cells before the viewpoint and page tuples are altered. The key
		// arrays follow each cell's own members.
		HashMultimap<PositionInfo, Tuple<String[], Object>> kvMaps = genCellSetParams(sm, cubecatalog, canRedict);
		SaveCommandInfo info = new SaveCommandInfo();
		//修正保存时的成员
		if (sm.getFilter().isHasReactFixMember()) {
			// Replaces viewpoint members with their associated members from assoMembs. When
			// canRedict is false, only MyCompany tuples are replaced and the others are copied
			// unchanged.
			List<Tuple<String, String>> redirectViewTuples = new ArrayList<Tuple<String, String>>(16);

			// assoMembs is a table from dimension number and member number to the associated
			// member number.
			Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);
			for (Tuple<String, String> t : viewTuples) {
				if(!canRedict && !t.k.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
					redirectViewTuples.add(Tuple.newOne(t.k, t.v));
					continue;
				}
				redirectViewTuples
						.add(Tuple.newOne(t.k, assoMembs.contains(t.k, t.v) ? assoMembs.get(t.k, t.v) : t.v));
			}
			viewTuples = redirectViewTuples;

			List<Tuple<String, String>> redirectPageTuples = new ArrayList<Tuple<String, String>>(16);
			for (Tuple<String, String> t : pageTuples) {
				if(!canRedict && !t.k.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
					redirectPageTuples.add(Tuple.newOne(t.k, t.v));
					continue;
				}
				redirectPageTuples
						.add(Tuple.newOne(t.k, assoMembs.contains(t.k, t.v) ? assoMembs.get(t.k, t.v) : t.v));
			}
			pageTuples = redirectPageTuples;
		}
        
		// These are captured before rejectDim removes the tuples, so the branches in the cell loop
		// still know where each dimension was placed.
		Tuple<String, String> pv_currencyTuple = getTupleDim(viewTuples, pageTuples, DimTypesEnum.CURRENCY.getNumber());
		Tuple<String, String> pv_entityTuple = getTupleDim(viewTuples, pageTuples, DimTypesEnum.ENTITY.getNumber());
		Tuple<String, String> pv_processTuple = getTupleDim(viewTuples, pageTuples, DimTypesEnum.PROCESS.getNumber());
		
		
		Tuple<String, String> currencyTuple = null;
		Tuple<String, String> entityTuple = null;
		Tuple<String, String> processTuple = null;
		// rejectDim removes the tuple from its list, which keeps it out of addFiexdDimension
		// below. Its dimension is instead appended to each area's dimKeySet, in the order
		// currency, entity, process.
		if (isRemoveCurr) {
			currencyTuple = rejectDim(viewTuples, pageTuples, "Currency");
		}
		if (isRemoveEntity) {
			entityTuple = rejectDim(viewTuples, pageTuples, "Entity");
		}
		if (isRemoveProcess) {
			processTuple = rejectDim(viewTuples, pageTuples, "Process");
		}
        
		// Viewpoint tuples are added before page tuples, so fixed dimensions follow that order.
		addFiexdDimension(info, viewTuples);
		addFiexdDimension(info, pageTuples);
        
		List<FixedDimension> itFixe = info.getFixedDimensions();
		int index = -1;
		// When Currency is still fixed, its member is translated through the main org and the
		// process in the sheet. The new fixed dimension is appended at the end, so index i still
		// points at the old entry that is removed below.
		for (int i = 0; i < itFixe.size(); i++) {
		   FixedDimension fixe = itFixe.get(i);
			if (!"Currency".equals(fixe.getName())) {
				continue;
			}
			// orgSupplier must be an OrgRelaMembSupplier here, or the cast throws
			// ClassCastException.
			String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(cubecatalog,
					((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(),
					SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.PROCESS),
					SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.CURRENCY), 0, 0).p2;
			if (StringUtils.isBlank(currencyNumber)) {
				throw new RuntimeException("real Currency dimension is null");
			}
			info.addfixedDimension(new String[] { fixe.getName(), currencyNumber });
			index = i;
			break;
		}

		if (index != -1)
			info.getFixedDimensions().remove(index);
		// Only the money field is written as the measure.
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		
		VerifyResult vr = new VerifyResult();
		// Each area produces its own dimension list, CellSet and saveData call. The fixed
		// dimensions in info are shared by all areas.
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			boolean isOpen = false;
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> tuple = entry.getValue();
			List<Tuple<String, String>> rowTuples = genTuples((Domain) tuple.k);
			List<Tuple<String, String>> colTuples = genTuples((Domain) tuple.v);
			if (rowTuples.isEmpty() || colTuples.isEmpty())
				continue;
			// Row dimensions come first and then column dimensions, with each dimension kept once
			// in first-seen order.
			List<String>dimKeySet = genDimKeySet(new List[] { rowTuples, colTuples });
			// With CM043 on and MyCompany taken out of the viewpoint or page, MyCompany is added
			// as a per-cell dimension. This matches the MyCompany member that genCellSetParams
			// appends to each key.
			isOpen = (boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(), () -> {
				return ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber());
			});
			if(isOpen && !dimKeySet.contains(DimTypesEnum.MYCOMPANY.getNumber()) && isMoveMC) {
				dimKeySet.add(DimTypesEnum.MYCOMPANY.getNumber());
			}
			// The copy is taken before the removed dimensions are appended. Process and entity
			// indexes therefore refer to positions inside the cell's own key and are -1 when those
			// dimensions are not on the rows or columns.
			List<String> originalDimKeySet = new ArrayList<>(dimKeySet);
			if (currencyTuple != null && !dimKeySet.contains(currencyTuple.k)) {
				dimKeySet.add(currencyTuple.k);
			}
			if (entityTuple != null && !dimKeySet.contains(entityTuple.k)) {
				dimKeySet.add(entityTuple.k);
			}
			if (processTuple != null && !dimKeySet.contains(processTuple.k)) {
				dimKeySet.add(processTuple.k);
			}
			int process_index = getDimIndexOnRowColDim(originalDimKeySet, DimTypesEnum.PROCESS);
			int entity_index = getDimIndexOnRowColDim(originalDimKeySet, DimTypesEnum.ENTITY);

			// The order of dimKey must match the key arrays built below: the cell's own members,
			// then currency, entity and process where they were removed.
			String[] dimKey = dimKeySet.toArray(new String[0]);
			int currency_index = getCurrencyIndex(dimKey);
			info.setDimensions(dimKey);
			// removeAll takes this area's tuples out of the multimap and returns them. It returns
			// an empty set when the area had no changed cells.
			Set<Tuple<String[], Object>> kvSets = kvMaps.removeAll(entry.getKey());
			// These are values left by deleted dynamic rows for this area. checkMemberExit removes
			// from them any tuple whose floating members are not in the OLAP store.
			Set<Tuple<String[], Object>> dynaDelKvSets = sm.getAreaManager().getDelDynaValsByPos(entry.getKey());
			checkMemberExit(entry, dimKeySet, dynaDelKvSets, cubecatalog);
			// An area with neither edits nor pending deletions is skipped without a save call.
			if ((kvSets == null || kvSets.isEmpty()) && (dynaDelKvSets == null || dynaDelKvSets.isEmpty())) {
				continue;
			}

			if (kvSets != null && !kvSets.isEmpty()) {
				// Both sets are joined with "|" into key strings, and the edited values win on a
				// duplicate key. For example, an edit "A|E1" -> 5 and a deletion "A|E1" -> null
				// keep 5.
				if (dynaDelKvSets != null && !dynaDelKvSets.isEmpty() && kvSets != null && !kvSets.isEmpty()) {
					Map<String, Tuple<String[], Object>> snapshot = new HashMap<>(16);
					Map<String, Tuple<String[], Object>> dynaSnapshot = new HashMap<>(16);
					kvSets.forEach(t -> snapshot.put(Joiner.on("|").join(t.k), t));
					dynaDelKvSets.forEach(t -> dynaSnapshot.put(Joiner.on("|").join(t.k), t));
					dynaSnapshot.entrySet().forEach(e -> snapshot.putIfAbsent(e.getKey(), e.getValue()));
					kvSets = new HashSet<>(snapshot.values());
				}
			}else {
				// With no edits, only the deletion tuples are saved for this area.
				kvSets = dynaDelKvSets;
			}
			// A fresh CellSet per area is built from dimKey and marked as not coming from a query.
			CellSet cellSets = new CellSet(dimKey,
					 new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			cellSets.setFromQuery(false);
			// With CM012 on, tuples in closed periods are dropped. The entity used is the removed
			// entity tuple, the viewpoint or page entity, or else the row or column entity.
			if (ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
				if(entityTuple == null)
					if(isViewEntity)
						kvSets = filterByPeriod(modelId, pv_entityTuple, info, kvSets);
					else
						kvSets = filterByPeriod(modelId, getTupleDim(rowTuples, colTuples, "Entity"), info, kvSets);
				else
					kvSets = filterByPeriod(modelId, entityTuple, info, kvSets);
	        }
			// The branches follow where currency, entity and process sit. Each builds a key whose
			// length and order match dimKey, with the currency translated through the entity and
			// process.
			for (Tuple<String[], Object> t : kvSets) {
				if (pv_currencyTuple != null) {
					// 币别在视点或页维
					// 实体、过程
					if (pv_entityTuple != null && pv_processTuple != null) {
						// All three are in the viewpoint or page, so they stay fixed and the cell
						// key is used as is.
						cellSets.set(t.k, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
						// 过程，实体都不存在
					} else if (pv_entityTuple == null && pv_processTuple == null) {
						// Entity and process are both on the rows or columns while currency is
						// fixed. For an org-related process, the entity member is replaced through
						// orgSupplier before the currency lookup.
						String[] dest = t.k;
						if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
							dest[entity_index] = orgSupplier.access(dest[entity_index]);
						}
						// Only the translated currency number (p2) is used, and it is appended as
						// the last key element to match the appended Currency dimension.
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(), t.k[process_index],
								pv_currencyTuple.v, 0, 0).p2;
						dest = appendCurrencyMen(t.k, currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
						// 有过程
					} else if (pv_entityTuple == null) {
						String[] dest = t.k;
						if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
							dest[entity_index] = orgSupplier.access(dest[entity_index]);
						}
						// The viewpoint or page process is used for the translation, because the
						// cell key holds no process.
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(), pv_processTuple.v,
								pv_currencyTuple.v, 0, 0).p2;
						// A currency that cannot be resolved stops the whole save with a business
						// exception.
						if (currencyNumber == null) {
							throw new KDBizException(ResManager.loadKDString("无法解析币别，请选择具体币别。", "MDDataHandleService_1", "fi-bcm-report", new Object[0]));
						}
						// Appending currency first and then process keeps the order in which
						// dimKeySet gained them.
						dest = appendCurrencyMen(t.k, currencyNumber);
						dest = appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
						// 有实体
					} else {
						// Here the entity is in the viewpoint or page and the process is on the
						// rows or columns. The currency is translated through the main org, and
						// the entity member is appended last.
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
								((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(),
								t.k[process_index], pv_currencyTuple.v, 0, 0).p2;
						// The process in the key is mapped to its real process number in place
						// before the entity is appended.
						String[] dest = appendCurrencyMen(t.k, currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
						if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
							dest = appendMemb(dest, orgSupplier.access(pv_entityTuple.v));
						} else {
							dest = appendMemb(dest, pv_entityTuple.v);
						}
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}
				} else if (pv_entityTuple != null && pv_processTuple != null) {
					// 币别在行列维，实体、过程都在视点或页维
					String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
							((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(), pv_processTuple.v,
							t.k[currency_index], 0, 0).p2;
					// Currency is on the rows or columns while entity and process are both fixed
					// in place. The currency is replaced at its index, and then the entity and the
					// real process are appended in that order.
					String[] dest = replaceCurrencyMen(t.k, currency_index, currencyNumber);
					if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
						dest = appendMemb(dest, orgSupplier.access(pv_entityTuple.v));
					} else {
						dest = appendMemb(dest, pv_entityTuple.v);
					}
					dest = appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));
					cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
				} else if (pv_entityTuple != null || pv_processTuple != null) {
					// 币别在行列维
					// 有过程
					if (pv_entityTuple == null) {
						// Only the process is in the viewpoint or page. The currency stays in the
						// key and is replaced by its translation through the entity found in the
						// key.
						String[] dest = t.k;
						if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
							dest[entity_index] = orgSupplier.access(dest[entity_index]);
						}
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(), pv_processTuple.v,
								t.k[currency_index], 0, 0).p2;
						dest = replaceCurrencyMen(dest, currency_index, currencyNumber);
						dest = appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					} else {
						// Only the entity is in the viewpoint or page. The currency is translated
						// through the main org and the process in the key.
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
								((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(),
								t.k[process_index], t.k[currency_index], 0, 0).p2;
						String[] dest = replaceCurrencyMen(t.k, currency_index, currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
						if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
							dest = appendMemb(dest, orgSupplier.access(pv_entityTuple.v));
						} else {
							dest = appendMemb(dest, pv_entityTuple.v);
						}
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}

				} else {
					// 实体，币别，过程都在行列维
					String[] dest = t.k;
					// All three are on the rows or columns, so the key keeps its length. The
					// entity may be swapped, the currency replaced, and the process mapped to its
					// real number.
					if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
						dest[entity_index] = orgSupplier.access(dest[entity_index]);
					}
					String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
							MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(), t.k[process_index],
							t.k[currency_index], 0, 0).p2;
					dest = replaceCurrencyMen(dest, currency_index, currencyNumber);
					dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
					cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);

				}
			}

			// Each area is saved separately, and its verification result is merged into the one
			// returned.
			vr.mergeVerifyResult(OlapServiceHelper.saveData(info, cellSets, cubecatalog));
		}
		// Deletions are cleared only after every area has been saved, and only when the caller
		// asks.
		if(needClearDynaDelVals)
			sm.getAreaManager().clearDynaDelVals();
		return vr;
	}
	
	/**
	 * 开启CM043时，从视点和页维中移除"我的单位"维度
	 * 
	 * @return 是否移除了"我的单位"维度
	 */
	public static boolean moveMC2RCFromPV(String cubecatalog, List<Tuple<String, String>> viewTuples,
			List<Tuple<String, String>> pageTuples) {
		// The CM043 flag is read through ThreadCache with a supplier that queries the model
		// parameter, so the same call is also used in save and genCellSetParams.
		boolean isOpen = (boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(), () -> {
			return ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber());
		});
		boolean isMoveMC = false;
		if (isOpen) {
			// removeIf changes the caller's lists, so any MyCompany tuple it removes is gone for
			// later steps of save.
			isMoveMC = isMoveMC || viewTuples.removeIf(f -> DimTypesEnum.MYCOMPANY.getNumber().equals(f.k));
			isMoveMC = isMoveMC || pageTuples.removeIf(f -> DimTypesEnum.MYCOMPANY.getNumber().equals(f.k));
		}
		return isMoveMC;
	}
	
	/**
	 * Returns the associated member table for cubecatalog, stored in ThreadCache under the key
	 * assoMembInModel and loaded by the supplier when not present.
	 */
	public static  Table<String, String, String> getAssoMembs(String cubecatalog) {
		@SuppressWarnings("unchecked")
		Table<String, String, String> assoMembs = ThreadCache
				.get("assoMembInModel", () -> {
					return AssoStorageMemUtil.getAllAssoMembers(cubecatalog);
				});
		return assoMembs;
	}

	/**
	 * 
	 * 保存隐藏维度，停用成员集合
	 * 
	 * @param sm				展现方案
	 * @param rows				待保存数据集合
	 * @param fixmemset			浮动区每个BasePointInfo对维度所有浮动成员	
	 * 
	 * @return VerifyResult
	 */
	public static VerifyResult saveDimensionDatas(SpreadManager sm, List<kd.fi.bcm.business.sql.Row> rows,
			List<String> floatnumbers, Map<Integer, List<IDimMember>> fixmemset, String cubecatalog,
			IRelaMembSupplier<String, String> orgRelaMembSupplier, boolean needClearDynaDelVals) {
		// An empty row list returns null and performs no save.
		if (rows.size() <= 0)
			return null;
		List<Tuple<String, String>> viewTuples = genTuples(sm.getFilter().getViewPointDomain());
		List<Tuple<String, String>> pageTuples = genTuples(sm.getFilter().getPageDomain());

		SaveCommandInfo info = new SaveCommandInfo();

		// Fixed dimensions and the currency translation follow the same steps as save. Currency,
		// entity and process are not removed here.
		addFiexdDimension(info, viewTuples);
		addFiexdDimension(info, pageTuples);

		List<FixedDimension> itFixe = info.getFixedDimensions();
		int index = -1;
		for (int i = 0; i < itFixe.size(); i++) {
			FixedDimension fixe = itFixe.get(i);
			if (!"Currency".equals(fixe.getName())) {
				continue;
			}
			String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(cubecatalog,
					((OrgRelaMembSupplier) orgRelaMembSupplier).get_mainOrgId(),
					SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.PROCESS),
					SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.CURRENCY), 0, 0).p2;
			if (StringUtils.isBlank(currencyNumber)) {
				throw new RuntimeException("real Currency dimension is null");
			}
			info.addfixedDimension(new String[] { fixe.getName(), currencyNumber });
			index = i;
			break;
		}

		if (index != -1)
			info.getFixedDimensions().remove(index);
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });

		// 构造维度
		// 浮动维度
		Set<String> dimKeys = new LinkedHashSet<>(floatnumbers);
		info.setDimensions(new ArrayList<String>(dimKeys));
		// 固定维度，按基准点
		for (IDimMember iDimMember : fixmemset.get(0)) {
			info.addDimensions(new String[] { iDimMember.getDimension().getNumber() });
			dimKeys.add(iDimMember.getDimension().getNumber());
		}
		// dimKey is taken from the set, so a row's column value is read by each dimension number
		// in this order.
		String[] dimKey = new String[dimKeys.size()];
		dimKeys.toArray(dimKey);

		VerifyResult vr = new VerifyResult();
		CellSet cellSets = new CellSet(dimKey, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		cellSets.setFromQuery(false);
		for (kd.fi.bcm.business.sql.Row row : rows) {
			// A null money value is written for each row, so the save stores the cell with no
			// amount.
			String[] dest = new String[dimKey.length];
			for (int i = 0; i < dimKey.length; i++) {
				dest[i] = row.getString(dimKey[i]);
			}
			// 保存格式
			cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
		}

		// All rows go in a single saveData call rather than one call per area.
		vr.mergeVerifyResult(OlapServiceHelper.saveData(info, cellSets, cubecatalog));
		if(needClearDynaDelVals)
			sm.getAreaManager().clearDynaDelVals();
		return vr;
	}

	/**
	 * for 行列维和页维的过程变量转换
	 */
	public final static Map<String, String> processMap;
	/**
	 * ct_process holds a fixed list of eleven process numbers and is filled in the static block
	 * below.
	 */
	public final static List<String> ct_process;

	// 正式数据过程直接转换
	static {
		// processMap maps three process numbers to their save-time process. For example, "EIRpt"
		// is stored as "IRpt".
		processMap = new HashMap<String, String>(16);
		processMap.put("EIRpt", "IRpt");
		processMap.put("ERAdj", "RAdj");
		processMap.put("ERpt", "Rpt");

		ct_process = new ArrayList<>(16);
		ct_process.add("CT");
		ct_process.add("CSTE");
		ct_process.add("SRPT");
		ct_process.add("ADJT");
		ct_process.add("SADJ");
		ct_process.add("SCADJ");
		ct_process.add("SCCADJ");
		ct_process.add("DADJ");
		ct_process.add("EJET");
		ct_process.add("SEJE");
		ct_process.add("DEJE");
	}

	/**
	 * Changes only Process members found in processMap. Any other dimension or member is returned
	 * unchanged, so ("Process","ERpt") gives "Rpt" while ("Account","ERpt") stays "ERpt".
	 */
	public static String dealSaveProcess(String dimNumber, String memNumber) {
		if (dimNumber.equals(DimTypesEnum.PROCESS.getNumber())) {
			if (processMap.containsKey(memNumber))
				return processMap.get(memNumber);
		}
		return memNumber;
	}

	/*
	 * 浮动区生成参数时去掉不存在[指标成员]
	 *
	 *  判断指标成员的依据：检查本维度该成员在多维库中是否存在
	 */
	private static void checkMemberExit(Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry,
			List<String> dimKeySet, Set<Tuple<String[], Object>> dynaDelKvSets, String cubecatalog) {
		// With no deletions there is nothing to check, and the set stays as given.
		if (dynaDelKvSets == null) {
			return;
		}
		// 指标成员所在的index，也就是PositionInfo的dimkey中的index
		Map<Integer, String> indexmap = new HashMap<>(16);
		// 获取指标成员在PositionInfo的所有dimkey
		for (BasePointInfo bp : entry.getKey().getBasePoints()) {
			// Only floating base-point lines are checked. Their dimension's position in dimKeySet
			// is the index into each tuple key.
			for (BasePointInnerLineInfo bin : bp.getBasePointInnerLineInfo()) {
				if (bin.isFloated()) {
					int index = dimKeySet.indexOf(bin.getDimension().getNumber());
					indexmap.put(index, bin.getDimension().getNumber());
				}
			}
		}
		// Gathers the distinct members found at each checked index, so every dimension needs only
		// one batch existence call.
		HashMultimap<Integer, String> multimap = HashMultimap.create();
		for (Tuple<String[], Object> tt : dynaDelKvSets) {
			for (int i : indexmap.keySet()) {
				multimap.put(i, tt.k[i]);
			}
		}
		// For each checked dimension, keeps the member numbers that batCheckMemberIsExistOlap
		// reports as missing from the cube.
		Map<Integer, List<String>> unExit = new HashMap<>(indexmap.size());
		for (Map.Entry<Integer, String> tempEntry : indexmap.entrySet()) {
			int index = tempEntry.getKey();
			// 返回不存在的指标成员编码
			Set<String> un = OlapServiceHelper.batCheckMemberIsExistOlap(tempEntry.getValue(),
					multimap.get(index).toArray(new String[0]), cubecatalog);
			// The set is copied into a list so the contains check below can run per tuple.
			String[] unString = un.toArray(new String[un.size()]);
			unExit.put(index, Arrays.asList(unString));

		}
		// A tuple is removed when any of its floating members is missing. The inner loop stops at
		// the first hit.
		Set<Tuple<String[], Object>> dels = new HashSet<>(16);
		for (Tuple<String[], Object> tt : dynaDelKvSets) {
			for (int i : indexmap.keySet()) {
				boolean del = unExit.get(i).contains(tt.k[i]);
				if (del) {
					dels.add(tt);
					break;
				}
			}
		}
		// The caller's set is changed in place, so save sees the reduced deletion set.
		dynaDelKvSets.removeAll(dels);

	}
	
	/**
	 * Returns a copy one element longer with orgMember at the end. For example, {"A","B"} plus "C"
	 * gives {"A","B","C"}, and src is left unchanged.
	 */
	private static String[] appendMemb(String[] src, String orgMember) {
		String[] dest = new String[src.length + 1];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[dest.length - 1] = orgMember;
		return dest;
	}

	/**
	 * Works the same way as appendMemb and is used for the appended currency member.
	 */
	private static String[] appendCurrencyMen(String[] src, String currency) {
		String[] dest = new String[src.length + 1];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[dest.length - 1] = currency;
		return dest;
	}

	/**
	 * Returns a copy of src with the element at currency_index replaced. The index must lie inside
	 * src, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private static String[] replaceCurrencyMen(String[] src, int currency_index, String currency) {
		String[] dest = new String[src.length];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[currency_index] = currency;
		return dest;
	}

	/**
	 * Returns the first index of dimType's number in crossKeys, or -1 when the dimension is not on
	 * the rows or columns.
	 */
	private static int getDimIndexOnRowColDim(List<String> crossKeys, DimTypesEnum dimType) {
		int size = crossKeys.size();
		for (int i = 0; i < size; i++) {
			if (crossKeys.get(i).equals(dimType.getNumber()))
				return i;
		}
		return -1;
	}

	

	/**
	 * Adds each tuple as a fixed dimension-member pair in list order, with no deduplication.
	 */
	private static void addFiexdDimension(SaveCommandInfo info, List<Tuple<String, String>> tuples) {
		for (Tuple<String, String> t : tuples) {
			info.addfixedDimension(new String[] { t.k, t.v });
		}
	}
    
	/**
	 * Searches the viewpoint list from its end and then the page list, so the last viewpoint match
	 * wins over any page match. Returns null when neither list holds the type.
	 */
	public static Tuple<String, String> getTupleDim(
			List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples, String type) {
		Tuple<String, String> result = null;
		for (int i = viewTuples.size() - 1; i >= 0; i--) {
			if (viewTuples.get(i).k.equals(type)) {
				result = viewTuples.get(i);
				break;
			}
		}
		
		// Page tuples are searched only when the viewpoint has no tuple of this type.
		if(result == null)
			for (int i = pageTuples.size() - 1; i >= 0; i--) {
				if (pageTuples.get(i).k.equals(type)) {
					result = pageTuples.get(i);
				    break;
				}
			}
		return result;
	}
	
	/**
	 * Works like getTupleDim but also removes the tuple it finds from its list. This is what takes
	 * the dimension out of the fixed set in save.
	 */
	private static Tuple<String, String> rejectDim(List<Tuple<String, String>> viewTuples,
			List<Tuple<String, String>> pageTuples, String dimType) {
		Tuple<String, String> tuple = null;
		for (int i = viewTuples.size() - 1; i >= 0; i--) {
			if (viewTuples.get(i).k.equals(dimType)) {
				tuple = viewTuples.remove(i);
				break;
			}
		}

		// The page list is touched only when the viewpoint held no tuple of this type.
		if (tuple == null) {
			for (int i = pageTuples.size() - 1; i >= 0; i--) {
				if (pageTuples.get(i).k.equals(dimType)) {
					tuple = pageTuples.remove(i);
					break;
				}
			}
		}
		return tuple;
	}
	/**
	 * True when currency is in the viewpoint or page and entity or process is not. With all three
	 * there, it returns false and currency stays fixed.
	 */
	private static boolean isRemoveCurr(Domain viewPointDomain, Domain pageDomain) {
		boolean isViewCurrency = isViewDim(viewPointDomain, pageDomain, "Currency");
		boolean isViewEntity = isViewDim(viewPointDomain, pageDomain, "Entity");
		boolean isViewProcess = isViewDim(viewPointDomain, pageDomain, "Process");
		// For example, with currency and entity in the viewpoint but process on the rows, the
		// result is true, so currency becomes a per-cell dimension.
		return (isViewCurrency  && (!isViewEntity || !isViewProcess));
	}
	
	/**
	 * Uses the same rule as isRemoveCurr, applied to the entity dimension.
	 */
	private static boolean isRemoveEntity(Domain viewPointDomain, Domain pageDomain) {
		boolean isViewCurrency = isViewDim(viewPointDomain, pageDomain, "Currency");
		boolean isViewEntity = isViewDim(viewPointDomain, pageDomain, "Entity");
		boolean isViewProcess = isViewDim(viewPointDomain, pageDomain, "Process");
		return (isViewEntity && (!isViewCurrency || !isViewProcess));
	}
	
	/**
	 * Uses the same rule as isRemoveCurr, applied to the process dimension.
	 */
	private static boolean isRemoveProcess(Domain viewPointDomain, Domain pageDomain) {
		boolean isViewCurrency = isViewDim(viewPointDomain, pageDomain, "Currency");
		boolean isViewEntity = isViewDim(viewPointDomain, pageDomain, "Entity");
		boolean isViewProcess = isViewDim(viewPointDomain, pageDomain, "Process");
		return (isViewProcess && (!isViewEntity || !isViewCurrency));
	}

	/**
	 * True when any member of either domain belongs to the dimension number dimType.
	 */
	public static boolean isViewDim(Domain viewPointDomain, Domain pageDomain, String dimType) {
		return viewPointDomain.getAllMembers().stream().anyMatch(e -> e.getDimension().getNumber().equals(dimType))
				|| pageDomain.getAllMembers().stream().anyMatch(e -> e.getDimension().getNumber().equals(dimType));
	}

	/**
	 * Pairs two values, with equality and hash code taken from both fields through the
	 * commons-lang builders. The private constructor allows creation only inside the enclosing
	 * class.
	 */
	static class Pair<W, O> implements Serializable {
		private static final long serialVersionUID = 1L;
		private W p1;
		private O p2;

		private Pair(W p1, O p2) {
			this.p1 = p1;
			this.p2 = p2;
		}

		@Override
		public String toString() {
			return ToStringHelper.reflectionToString(this);
		}

		@Override
		public int hashCode() {
			// hashCode uses the same two fields as equals, so equal pairs hash alike.
			return new HashCodeBuilder().append(p1).append(p2).toHashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof Pair<?, ?>))
				return false;
			Pair<?, ?> p = (Pair<?, ?>) o;
			// Any Pair with equal p1 and p2 counts as equal, whatever its type parameters.
			return new EqualsBuilder().append(p1, p.p1).append(p2, p.p2).isEquals();
		}
	}


	/**
	 * 按区域查询数据
	 */
	public static Map<String, Map<String, Object>> query(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        // With no areas, an empty map is returned instead of null, unlike save.
        if (sm.getAreaManager().getPositionSize() <= 0)
        	return new HashMap<String, Map<String,Object>>(0);
		List<Tuple<String, String>> rowTuples = null;
		List<Tuple<String, String>> colTuples = null;
		ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
		PageDimDomain pageDomain = sm.getFilter().getPageDomain();
		// Sets the page Entity member to the main org's parent_number form before the page filters
		// are built.
		checkPageOrg(cube, (OrgRelaMembSupplier) orgSupplier, pageDomain);
		String[] measureKeys = new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() };
		// 每个区域的数据集合
		Map<String, Map<String, Object>> allSets = new HashMap<>(16);

		// A non-empty list means the column filters come from the serialized per-query maps rather
		// than from the column domain.
		List<Map<String, Set<String>>> colDimMemList = getColDimMemList(sm);
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			// Row and column members are read per area from the area manager. An area that lacks
			// either is skipped.
			rowTuples = genTuples(sm.getAreaManager().getRowDimDoman(e.getKey()));
			colTuples = genTuples(sm.getAreaManager().getColDimDomain(e.getKey()));
			//跳过过滤方案没有指标成员或行成员的情形
			if( rowTuples.size() == 0 || colTuples.size() == 0 )
				continue;
			// The selected dimensions are the distinct row dimensions followed by the column
			// dimensions.
			List<String> selectDimKey = genDimKeySet(rowTuples, colTuples);
			SelectCommandInfo queryInfo = new SelectCommandInfo();
			queryInfo.addDims(selectDimKey.toArray(new String[0]));
			queryInfo.addMeasures(measureKeys);
			// build query filter
			buildQueryFilter(viewPointDomain, queryInfo, sm, e.getKey());
			// Viewpoint, page and row filters are added for every area. Column filters are added
			// here only when no serialized column maps exist.
			buildQueryFilter(pageDomain, queryInfo, sm, e.getKey());
			// 行维过滤
			buildQueryFilter(e.getValue().k, queryInfo, sm, e.getKey());
			if(colDimMemList.isEmpty() ) {
				buildQueryFilter(e.getValue().v, queryInfo, sm, e.getKey());
				// 添加特殊变量过滤
				ReportSpecialVariableUtil.addSpecialQueryFilter(sm, queryInfo, cube, periodSupplier);
			}

			// 只显示当前期间及之前期间时，移除之后的期间
			if(periodSupplier != null){
				// When the period filter becomes empty after later periods are removed, the area
				// is skipped and adds no entry to the result.
				boolean isPeriodEmpty = removePeriod(sm, cube, queryInfo, periodSupplier);
				if(isPeriodEmpty){
					continue;
				}
			}
			// The same queryInfo is reused for each column map. replaceColDimMem changes its
			// filters in place before each query, and the results for one area are merged into one
			// map.
			if (!colDimMemList.isEmpty()) {
				for (Map<String, Set<String>> colDimMem : colDimMemList) {
					// Special-variable and period filters are applied again on each pass, because
					// the filter values were just replaced.
					replaceColDimMem(colDimMem, queryInfo);
					// 添加特殊变量过滤
					ReportSpecialVariableUtil.addSpecialQueryFilter(sm, queryInfo, cube, periodSupplier);
					// 只显示当前期间及之前期间时，移除之后的期间
					if(periodSupplier != null){
						boolean isPeriodEmpty = removePeriod(sm, cube, queryInfo, periodSupplier);
						if(isPeriodEmpty){
							continue;
						}
					}
					// The query runs through the main org of orgSupplier, which must be an
					// OrgRelaMembSupplier.
					Map<String, Object> queryData = DCQueryHelper.queryData(queryInfo, cube,
							((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(), periodSupplier);
					// The first column map creates the area's entry, and later maps add their
					// cells to it, with later keys overwriting earlier ones.
					if(allSets.get(e.getKey().getAreaRange()) == null){
						allSets.put(e.getKey().getAreaRange(), queryData);
					}else{
						allSets.get(e.getKey().getAreaRange()).putAll(queryData);
					}
				}

			}else{
				// Without column maps, one query per area fills the entry.
				allSets.put(e.getKey().getAreaRange(), DCQueryHelper.queryData(queryInfo, cube,
						((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(), periodSupplier));
			}



		}

		// The result is keyed by area range string, the form updateCellValues looks up.
		return allSets;
	}

	private static void replaceColDimMem(Map<String,Set<String>> map, SelectCommandInfo queryInfo) {
//		判断filter中是否包含map的key，判断方法:filter中的维度名称与map中的key是否相同
		if(!queryInfo.getFilter().stream().anyMatch(dimensionFilterItem -> map.containsKey(dimensionFilterItem.getName()))){
			// When none of the map's dimensions is already filtered, each map entry is added as a
			// new filter.
			map.forEach((k, v) -> queryInfo.addFilter(k, v.toArray(new String[0])));
		}else{
			// Otherwise only filters whose dimension is in the map get their values replaced. An
			// empty set clears the values, and map dimensions without an existing filter are not
			// added in this branch.
			queryInfo.getFilter().forEach(dimensionFilterItem -> {
				String dimNum = dimensionFilterItem.getName();
				Set<String> memberSet = map.get(dimNum);
				if(memberSet != null){
					List<String> values = dimensionFilterItem.getValues();
					values.clear();
					if (!memberSet.isEmpty()){
						values.addAll(memberSet);
					}
				}
			});
		}
	}

	/**
	 * Reads the column member maps stored on sheet 0 under "colDimMemListforolap". Returns an
	 * empty list when the object is absent.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Set<String>>> getColDimMemList(SpreadManager sm) {
		List<Map<String, Set<String>>> colDimMemList = new ArrayList<>(16);
		// The stored object is read through its string form and deserialized into the list of
		// maps.
		Object serializedColDimMemList = sm.getBook().getSheet(0).getUserObject("colDimMemListforolap");
		if (Objects.nonNull(serializedColDimMemList)) {
			colDimMemList = (List<Map<String, Set<String>>>) ObjectSerialUtil.deSerializedBytes(serializedColDimMemList.toString());
		}
		return colDimMemList;
	}

	/**
	 * 只显示当前期间及之前期间时，从期间过滤中移除当前期间之后的期间
	 * @return 期间是否为空
	 */
	private static boolean removePeriod(SpreadManager spreadManager, String cube, SelectCommandInfo queryInfo, IRelaMembSupplier<String, String> periodSupplier) {
		// AtomicBoolean lets the forEach lambda below report that the period filter became empty.
		AtomicBoolean isEmpty = new AtomicBoolean(false);
		// Both the model parameter and the sheet's ISONLYSHOWBEFCURPERIOD user object must be true
		// before any period is removed.
		if(ConfigServiceHelper.getBoolParam(cube, "isOnlyShowBefCurPeriod")){
			// A missing user object counts as false.
			boolean isOnlyShowBefCurPeriod = spreadManager.getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD) == null ? false : (boolean) spreadManager.getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD);
			if(isOnlyShowBefCurPeriod){
				queryInfo.getFilter().forEach(f -> {
					if(DimTypesEnum.PERIOD.getNumber().equals(f.getName())) {
						// Removes the periods after the current period from the period filter in
						// place. The current period comes from periodSupplier under
						// "CurrentPeriod".
						f.getValues().removeAll(PeriodUtils.getAfterPeriod(cube, periodSupplier.access("CurrentPeriod")));
						if(f.getValues().isEmpty()){
							isEmpty.set(true);
						}
					}
				});
			}
		}
		// False when nothing was removed or when periods remain.
		return isEmpty.get();
	}

	/**
	 * 页维中存储的单位需要随之变化成实际的单位
	 */
	private static void checkPageOrg(String cube, OrgRelaMembSupplier orgSupplier, PageDimDomain pageDomain) {
		// For the page Entity dimension, the first member's parent-son number is set from the main
		// org node. For example, parent "P1" and node "E1" give "P1_E1", and a node with no parent
		// gives just "E1".
		pageDomain.getDimensions().forEach(p -> {
			if (DimTypesEnum.ENTITY.getNumber().equals(p.getNumber())) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(cube, orgSupplier.get_mainOrgId());
				((DimMember) p.getMembers().get(0)).setPar_SonNum(orgNode.getParent() != null ? orgNode.getParent().getNumber() + "_" + orgNode.getNumber() : orgNode.getNumber());
			}
		});
	}

	/**
	 * Writes query results back into the data cells of each area on sheet 0.
	 */
	public static void updateCellValues(SpreadManager sm, Map<String, Map<String, Object>> allCellSets, IRelaMembSupplier<String,String> s) {
		Sheet sheet = sm.getBook().getSheet(0);
		for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
			String area = ps.getAreaRange();
			RangeModel rm = new RangeModel(area);
			// Areas without a result map are left untouched.
			Map<String, Object> cellSets = allCellSets.get(area);
			if (cellSets == null)
				continue;
			sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(),
					cell -> {
						if (cell.isMdDataDomain() && canUpdate(cell)) {
							// The cell's key is built by combineKeyForDC, the form used for the
							// query result keys. A key not in the map sets the cell to null.
							cell.setValue(cellSets.get(FillDataUtils.combineKeyForDC(cell)));
						}
					});
		}
	}

	/**
	 * A cell whose "notupdata" or "csv" user object is Boolean.TRUE keeps its current value when
	 * results are written back.
	 */
	private static boolean canUpdate(Cell cell) {
		if (cell.getUserObject("notupdata") != null
				&& cell.getUserObject("notupdata").equals(Boolean.TRUE)) {
			return false;
		}
		if (cell.getUserObject("csv") != null
				&& cell.getUserObject("csv").equals(Boolean.TRUE)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the fixed sub-ranges between consecutive dynamic ranges of a floating area plus the
	 * tail after the last. first advances each step, so every gap is measured from the previous
	 * base point's end.
	 */
	public static PairList<Point,Point> parserFixPositionOfDynaArea( PositionInfo p){
		// Non-floating positions return an empty list.
		PairList<Point, Point> list = new PairList<Point, Point>();
		// The direction of base point 0 decides for all gaps whether they run across columns or
		// down rows.
		if( p.isFloatPosition() ){
			BasePointInfo[] bps = p.getBasePoints().toArray(new BasePointInfo[0]);
			RangeModel area = SpreadAreaUtil.getRangModel(p.getAreaRange());
			boolean isDirectHoriz = bps[0].isDirectHoriz();
			RangeModel first = SpreadAreaUtil.getRangModel(bps[0].getDynaRange());
			RangeModel sec = null;
			// Each gap runs from just after one dynamic range's end to just before the next
			// range's start.
			for (int i = 0; i < bps.length - 1; i++) {
				sec = SpreadAreaUtil.getRangModel(bps[i + 1].getDynaRange());
				calcAreaPoistion(first.getEndPoint(), sec.getStartPoint(), isDirectHoriz, area, list, false);
				first = sec;
			}
			// With a single base point the loop does not run, so the tail is measured from that
			// point's own dynamic range.
			if(sec==null){
				sec = SpreadAreaUtil.getRangModel(bps[bps.length - 1].getDynaRange());
			}
			// The tail runs from the last dynamic range to the area's end point, including the end
			// point.
			calcAreaPoistion(sec.getEndPoint(), area.getEndPoint(), isDirectHoriz, area, list, true);
		}
		return list;
	}
	
	private static  void calcAreaPoistion(Point first, Point sec, boolean isDirectHoriz, RangeModel area,
			PairList<Point, Point> list, boolean isLastArea) {
		// In the horizontal case, for example, first end x=5, next start x=9 and area rows 1..10
		// give the pair (6,1)-(8,10). A last area ending at x=20 gives an end column of 20.
		int fromCol = isDirectHoriz?first.x+1:area.getX_start();
		int fromRow = isDirectHoriz? area.getY_start():first.y+1;
		int endCol = isDirectHoriz? isLastArea?sec.x:sec.x-1:area.getX_end();
		int endRow =	isDirectHoriz?area.getY_end():isLastArea?sec.y:sec.y-1;
		list.addPair(new Point(fromCol, fromRow), new Point(endCol, endRow));
	}

	private static void buildQueryFilter(Domain domain, SelectCommandInfo queryInfo, SpreadManager sm,
			PositionInfo pos) {
		// memberSets is reused and cleared per dimension. toArray copies it before each filter is
		// added.
		Set<String> memberSets = new HashSet<>();
		Map<String, IDimMember> dim2FilterMembs = new HashMap<>(16);
		// Keeps one filter-domain member per dimension, the last one listed, as the value that
		// "$Cur" resolves to.
		if(sm.getFilter().getFilterDomain() != null){
			for(IDimension dimension: sm.getFilter().getFilterDomain().getDimensions()){
				for(IDimMember member: dimension.getMembers()){
					dim2FilterMembs.put(dimension.getNumber(),member);
				}
			}
		}
		for (IDimension d : domain.getDimensions()) {
			memberSets.clear();
			// A "$Cur" member resolves to the filter-domain member only when that dimension has
			// one. Otherwise "$Cur" adds nothing.
			if(dim2FilterMembs.get(d.getNumber()) != null){
				for (IDimMember m : d.getMembers()) {
					if (m == null || m.isTemp())
						continue;
					// The comparison is called on m.getNumber(), so it expects a non-null member
					// number, unlike the null-safe check further down.
					if(m.getNumber().equals("$Cur")){
						memberSets.add(FillDataUtils.getNumberForDCTrain(dim2FilterMembs.get(d.getNumber())));
					}
				}
			}
			// Temp members and null members are never used as query filters.
			for (IDimMember m : d.getMembers()) {
				if (m == null || m.isTemp())
					continue;
				// "$Cur" was already resolved above, so it is skipped here.
				if("$Cur".equals(m.getNumber())){
					continue;
				}
				memberSets.add(FillDataUtils.getNumberForDCTrain(m));
			}

			// A dimension whose members all resolve to nothing adds no filter, so it is not
			// restricted.
			if (!memberSets.isEmpty())
				queryInfo.addFilter(d.getNumber(), memberSets.toArray(new String[0]));
		}
	}

	/**
	 * Returns a multimap from area to key-value tuples for each changed data cell. The key holds
	 * the cell's member numbers, possibly redirected, with a MyCompany member appended when CM043
	 * is on.
	 */
	private static HashMultimap<PositionInfo, Tuple<String[], Object>> genCellSetParams(SpreadManager sm,
			String cubecatalog, boolean canRedict) {
		HashMultimap<PositionInfo, Tuple<String[], Object>> setSets = HashMultimap.create();

		Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);
		// The Recorder starts at the filter's Entity member. It is updated from each cell's Entity
		// member when Entity is not in the viewpoint or page, and shared across all cells and
		// areas.
		Recorder<String> orgNum = new Recorder<>(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
		String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
		// Both flags say whether the dimension is in the viewpoint or page filter. That changes
		// how the MyCompany member is picked below.
		boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
		// The CM043 flag goes through the same ThreadCache entry used by save and moveMC2RCFromPV.
		boolean isOpen = (boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(), () -> {
			return ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber());
		});
		// Each area's range "A1:D10" is split into start and end points for the cell walk.
		sm.getAreaManager().getPostionInfoSet().forEach(p -> {
			String[] range = p.getAreaRange().split(":");
			Point start = ExcelUtils.pos2Point(range[0]);
			Point end = ExcelUtils.pos2Point(range[1]);
			List<RangeModel> rangeModels = p.getFloatDataArea();
			// The returned convert number is not kept here.
			getMCConvertNum(p.getMyCompanyAutoConvent(), cubecatalog);
			sm.getBook().getSheet(0).iteratorRangeCells(start.y, end.y, start.x, end.x, cell -> {
				// Only multidimensional data cells with a changed value produce a tuple.
				if (cell.isMdDataDomain() && cell.isChangeVal()) {
					// Cells that ReportSpecialVariableUtil does not allow to be cleared are left
					// out of the save.
					if( !ReportSpecialVariableUtil.isAllowClearCellVaue(cell) ){
						return;
					}
					// A cell with any temp member is left out entirely.
					boolean hasTempMember = false;
					if (cell.getMemberFromUserObject() != null) {
						hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
					}
					if (!hasTempMember) {
						// With no redirected member and CM043 off, the cell's own save format is
						// used as the key.
						if(!cell.hasReactMember() && !isOpen)
							setSets.put(p, Tuple.newOne(cell.toSaveFormat(), cell.getValue()));
						else{
							// Builds the key member by member so that members can be redirected
							// and the MyCompany position recorded.
							List<String> arrs = new ArrayList<>();
							// mcIndex stays -1 when the cell has no MyCompany member.
							int mcIndex = -1;
							if (cell.getMemberFromUserObject() != null)
								for (IDimMember m : cell.getMemberFromUserObject()) {
									// 记录单位维度的位置和组织成员，用于自动转换
									if (DimTypesEnum.MYCOMPANY.getNumber().equals(m.getDimension().getNumber())) {
										// Records the index the MyCompany member will take in
										// arrs.
										mcIndex = arrs.size();
									}
									// The Entity member is remembered for the MyCompany conversion
									// that uses the related entity.
									if (!isOrgInPV && DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
										orgNum.setRecord(m.getNumber());
									}
									// When redirection is allowed, each non-MyCompany member with
									// a non-empty associated member is replaced by it.
									if (canRedict && !DimTypesEnum.MYCOMPANY.getNumber().equals(m.getDimension().getNumber())
											&& assoMembs.contains(m.getDimension().getNumber(), m.getNumber())
											&& StringUtils
													.isNotEmpty(assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
										// Redirecting keeps the key length unchanged, so mcIndex
										// stays valid.
										arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
									} else {
										arrs.add(m.getNumber());
									}
								}

							// 开启CM043时处理单位维度
							if (isOpen) {
								// Cells inside a floating data area use the base point's
								// conversion setting. Cells elsewhere use the table entry for
								// MyCompany and MyCompany.
								if (PositionInfo.isInArea(rangeModels, cell)) {
									// 检测是否开启了自动转换单位，未开启情况下要检测页维度和筛选条件
									if (isMCInPV) {
										// The member is converted only when the filtered MyCompany
										// member is the literal "MyCompany". Any other member
										// number is appended as is.
										if ("MyCompany".equals(mcNum)){
											// The cell's base point decides the result: "MCNone"
											// is kept, the related-entity variable becomes the
											// recorded entity, and anything else becomes mcNum.
											BasePointInfo basePoint = p.getBasePoint(cell);
											String bpCovertNum = getMCConvertNum(basePoint.getMyCompanyAutoConvent(p),cubecatalog);
											// The value is appended rather than set, so it lands
											// as the last key element, matching the MyCompany
											// dimension added to dimKeySet in save.
											if("MCNone".equals(bpCovertNum)){
												arrs.add(bpCovertNum);
											}else if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(bpCovertNum)) {
												arrs.add(orgNum.getRecord());
											}else{
												arrs.add(mcNum);
											}
										}else{
											arrs.add(mcNum);
										}
									} else {
										// 如果单位不在顶维而且在动态行/列表头上,检测透视行列有没有切断单位维度的关系,如果是,就取自动转换的值
										BasePointInfo basePoint = p.getBasePoint(cell);
										// Applies only when the cell's base point has a MyCompany
										// line. That line must be floated, hidden and take its
										// number from Entity, and the cell must carry a MyCompany
										// member.
										if (basePoint != null
												&& basePoint.getBasePointInnerLineInfo().stream()
														.filter(l -> "MyCompany".equals(l.getDimension().getNumber()))
														.findFirst().orElse(null) != null) {
											BasePointInnerLineInfo mcLine = basePoint.getBasePointInnerLineInfo().stream()
													.filter(l -> "MyCompany".equals(l.getDimension().getNumber()))
													.findFirst().orElse(null);
											// Overwrites the cell's MyCompany member in place with
											// the recorded entity number, keeping the key length.
											if (mcIndex != -1 && mcLine != null && mcLine.isFloated() && mcLine.isIshide()
													&& "Entity".equals(mcLine.getNumberfrom()))
												arrs.set(mcIndex, orgNum.getRecord());
										}
									}
								} else {
									// 不在动态区域的位置检测又分为两种情况
									// 1、在静态区域，但是单位维度在筛选条件里，由于转换规则可以改变,所以也需要检测关系
									// 2、在静态区域或在动态区域，单位维度不在筛选条件里，而在动态行或动态列，透视行和透视列没有切断单位维度，此时应用单位维度的原值，需注意页维度上的单位维度要特殊处理
									if (isMCInPV) {
										// Outside floating areas, the table entry for MyCompany
										// and MyCompany decides. The related-entity variable
										// becomes the recorded entity, CURRENT keeps mcNum, and
										// any other value replaces it, with mcNum used when the
										// entry is missing.
										if ("MyCompany".equals(mcNum)){
											// Table.get returns null when there is no such entry,
											// and the null case is handled below.
											String  dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
											if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimCovertNum)) {
												arrs.add(orgNum.getRecord());
											}else if(SystemVarsEnum.CURRENT.getNumber().equals(dimCovertNum)){
												arrs.add(mcNum);
											}else {
												arrs.add(dimCovertNum == null ? mcNum : dimCovertNum);
											}
										}else{
											arrs.add(mcNum);
										}

									} else {
										// When MyCompany is not in the viewpoint or page, only a
										// cell member still equal to "MyCompany" is converted, and
										// only to the related entity or to an entry that is
										// neither CURRENT nor missing.
										if (mcIndex != -1 && "MyCompany".equals(arrs.get(mcIndex))) {
											String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
											if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimCovertNum)) {
												arrs.set(mcIndex, orgNum.getRecord());
											}else if( !SystemVarsEnum.CURRENT.getNumber().equals(dimCovertNum) && dimCovertNum != null){
												arrs.set(mcIndex, dimCovertNum);
											}
										}
									}
								}

							}

							// The assembled key and the cell value are stored under the area.
							// Equal key-value tuples collapse in the multimap.
							setSets.put(p, Tuple.newOne(arrs.toArray(new String[0]), cell.getValue()));
						}
					}
				}
			});
		});
		return setSets;
	}

	/**
	 * Returns the distinct tuple keys across all lists in first-seen order. For example,
	 * [(Account,a1),(Entity,e)] and [(Account,a2),(Period,p)] give [Account, Entity, Period].
	 */
	public static List<String> genDimKeySet(List<Tuple<String, String>>... lists) {
		List<String> keySets = new ArrayList<String>(10);
		for (List<Tuple<String, String>> l : lists) {
			for (Tuple<String, String> t : l) {
				if (!keySets.contains(t.k))
					keySets.add(t.k);
			}
		}
		return keySets;
	}
	
	/**
	 * Turns a domain into (dimension number, member number) pairs in getAllMembers order. A null
	 * domain gives an empty list, and null members are skipped.
	 */
	public static List<Tuple<String,String>> genTuples(Domain domain) {
		List<Tuple<String,String>> tuples = new ArrayList<Tuple<String,String>>(10);
		if (domain == null)
			return tuples;
		for (IDimMember m : domain.getAllMembers()) {
			if (m != null)
				tuples.add(Tuple.newOne(m.getDimension().getNumber(), m.getNumber()));
		}
		return tuples;
	}

	/**
	 * MCNONE maps to "MCNone" and ECUR maps to "$ECur". Any other setting uses the associated
	 * member for MyCompany and MyCompany, with the CURRENT variable's number turned into an empty
	 * string.
	 */
	public static String getMCConvertNum(PositionInfo.MyCompanyAutoConvent autoConvent, String cubecatalog) {
		try {
			if (autoConvent == PositionInfo.MyCompanyAutoConvent.MCNONE)
				return "MCNone";
			else if (autoConvent == PositionInfo.MyCompanyAutoConvent.ECUR)
				return "$ECur";
			else {
				// Table.get may return null here, and that null is returned to the caller.
				Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);
				String covertNum = assoMembs.get("MyCompany", "MyCompany");
				// For example, an entry equal to SystemVarsEnum.CURRENT's number gives "", while
				// the related-entity number is returned as is.
				if (SystemVarsEnum.CURRENT.getNumber().equals(covertNum)){
					covertNum = "";
				} 
				return covertNum;
			}

		} catch (Exception e) {
			// Any exception is logged, and an empty string is returned instead of being rethrown.
			log.error(e);
		}
		return StringUtils.EMPTY;

	}
}
