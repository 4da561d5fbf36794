/*
 * Runs adjustment-entry operations (period and year continuation, audit, copy, deletion of
 * automatic entries, automatic generation) from loose parameter maps, and also builds entries from
 * maps or dynamic objects. Most operation methods wrap the parameters in UserParam, check a list
 * permission, create an operation record, load it into the operation's log, execute, end the log,
 * and flatten the OperationResult into a four-key map through createReturnMap. Any Throwable is
 * caught and turned into a failed result instead of being propagated. Generation first builds an
 * organization tree through buildTreeNode and reads its outcome from the cached record.
 * buildAdjustWithMap converts maps and delegates to buildAdjustWithDynamic, which validates before
 * saving.
 */
package kd.fi.bcm.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute;
import kd.fi.bcm.business.adjust.operation.AdjustContinueOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustBaseInfoCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.adjust.AdjustModelParser;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AdjustMsServiceImpl implements AdjustMsService {

	/**
	 * Shared static logger; the two build methods write caught exceptions to it.
	 */
	public static WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjustMsServiceImpl.class);
	/**
	 * Keys of the map that the operation methods return; createAutoAdjust fills the same keys by
	 * hand, so renaming one changes what every caller reads.
	 */
	public static final String SUCCESSCOUNT="successCount";
	
	public static final String BILLCOUNT="billCount";
	
	public static final String ERRORMSG="errorMsg";

	public static final String DETAILMSG="detailMsg";	
	
	/**
	 * A null result yields an immutable empty map with no keys at all. Otherwise the success count
	 * is the number of successful primary keys, and detailMsg holds the whole result serialized by
	 * fastjson.
	 */
	private Map<String, Object> createReturnMap(OperationResult op) {
		if (op == null) {
			return Collections.EMPTY_MAP;
		}
		Map<String, Object> returnMap = new HashMap<>(4);
		returnMap.put(SUCCESSCOUNT, op.getSuccessPkIds().size());
		returnMap.put(BILLCOUNT, op.getBillCount());
		returnMap.put(ERRORMSG, op.getMessage());
		returnMap.put(DETAILMSG, JSON.toJSONString(op));
		return returnMap;
	}
	
	/**
	 * 自动分录延续操作所有年末期初期末延续
	 * @param parameters
	 * @return
	 */
	@Override
	public Map<String, Object> continueEntry(Map<String, Object> parameters){
		OperationResult op = new OperationResult();
		UserParam userParam = new UserParam(parameters);
		// The permission check sits outside the try block, so a refusal propagates as an exception
		// here instead of coming back as an error map as it does in the other methods.
		AdjustmentServiceHelper.checkPermission(userParam.getModel(), "bcm_rptadjust_list", "4715a0df000000ac");
		// Unchecked cast of the caller's value; the same organization scope is passed to both the
		// period pass and the year pass.
		Set<Long> continueOrgScope = (Set<Long>) userParam.getProperty("continueOrgScope");
		try {
			String specialFirstPeriod = (String) userParam.getProperty("specialFirstPeriod");
			String specialLastPeriod = (String) userParam.getProperty("specialLastPeriod");
			// The record is created with a count of 0, because no primary keys are given for
			// continuation.
			DynamicObject record1 = AdjustOperationThreadHelper.createAdjustOperRecord(
					AdjustOperTypeEnum.PERIODCONTINUEOPERATION, userParam.getModel(), userParam.getScenario(),
					userParam.getYear(), userParam.getPeriod(), 0);
			// Period pass; it alone receives the special first and last periods.
			AdjustContinueOperation flowOperation1 = new AdjustContinueOperation(userParam.getModel(),
					userParam.getScenario(), userParam.getYear(), userParam.getPeriod(), continueOrgScope,specialFirstPeriod,specialLastPeriod,JournalTypeEnum.PERIOD);
			flowOperation1.getAdjLog().loadRecord(record1, this.getClass().getName());
			flowOperation1.excute();
		    flowOperation1.getAdjLog().endLog();
			op.mergeOperateResult(flowOperation1.getOperationResult());
		} catch (Throwable t) {
			op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
			op.setSuccess(false);
		}
		try {
			DynamicObject record2 = AdjustOperationThreadHelper.createAdjustOperRecord(
					AdjustOperTypeEnum.YEARCONTINUEOPERATION, userParam.getModel(), userParam.getScenario(),
					userParam.getYear(), userParam.getPeriod(), 0);
			// Year pass, built without the special periods.
			AdjustContinueOperation flowOperation2 = new AdjustContinueOperation(userParam.getModel(),
					userParam.getScenario(), userParam.getYear(), userParam.getPeriod(), continueOrgScope,JournalTypeEnum.YEAR);
			flowOperation2.getAdjLog().loadRecord(record2, this.getClass().getName());
			flowOperation2.excute();
		    flowOperation2.getAdjLog().endLog();
			op.mergeOperateResult(flowOperation2.getOperationResult());
		} catch (Throwable t) {
			op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
			op.setSuccess(false);
		}
		return createReturnMap(op);
	}
	
	/**
	 * 自动分录审核接口
	 * @param parameters
	 * @return
	 */
	@Override
	public Map<String,Object> audit(Map<String, Object> parameters){
		// Stays null only until the try or catch block assigns it; createReturnMap would map a
		// null result to an empty map.
		OperationResult op=null;
		UserParam userParam = new UserParam(parameters);
		try {
			AdjustmentServiceHelper.checkPermission(userParam.getModel(), "bcm_rptadjust_list",
					"47162f66000000ac");
			// The record count is the number of primary keys requested.
			DynamicObject record = AdjustOperationThreadHelper.createAdjustOperRecord(
					AdjustOperTypeEnum.COPYOPERATION, userParam.getModel(), userParam.getScenario(),
					userParam.getYear(), userParam.getPeriod(), userParam.getPkList().size());

			AdjustAutoAuditOperation flowOperation = new AdjustAutoAuditOperation(userParam.getModel(),userParam.getPkList());
			flowOperation.getAdjLog().loadRecord(record, this.getClass().getName());
			flowOperation.excute();
		    flowOperation.getAdjLog().endLog();
			op = flowOperation.getOperationResult();
		} catch (Throwable t) {
			// On failure a fresh result is built whose bill count is the full number of requested
			// keys, so callers still see how many bills were attempted.
			op = new OperationResult();
			op.setBillCount(userParam.getPkList().size());
			op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
			op.setSuccess(false);
		}
		return createReturnMap(op);
	}
	
	/**
	 * 复制分录
	 * @param parameters
	 * @return
	 */
	@Override
	public Map<String,Object> copy(Map<String, Object> parameters){
		OperationResult op=null;
		UserParam userParam = new UserParam(parameters);
		try {
			AdjustmentServiceHelper.checkPermission(userParam.getModel(), "bcm_rptadjust_list",
					"4730fc9f000020ae");
			DynamicObject record = AdjustOperationThreadHelper.createAdjustOperRecord(
					AdjustOperTypeEnum.COPYOPERATION, userParam.getModel(), userParam.getScenario(),
					userParam.getYear(), userParam.getPeriod(), userParam.getPkList().size());

			AdjustCopyOperation copyOperation= new AdjustCopyOperation(userParam.getModel(),userParam.getScenario(),userParam.getYear(),userParam.getPeriod(),userParam.getPkList(),false);
			copyOperation.getAdjLog().loadRecord(record, this.getClass().getName());
			copyOperation.excute();
			copyOperation.getAdjLog().endLog();
			op = copyOperation.getOperationResult();
		} catch (Throwable t) {
			// Same failure shape as audit: bill count equals the requested key count, plus the
			// flattened throwable message.
			op = new OperationResult();
			op.setBillCount(userParam.getPkList().size());
			op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
			op.setSuccess(false);
		}
		return createReturnMap(op);
	}
	
	/**
	 * 删除自动分录
	 * @param parameters
	 * @return
	 */
	@Override
	public Map<String,Object> deleteAutoEntry(Map<String, Object> parameters){
		OperationResult op=null;
		UserParam userParam = new UserParam(parameters);
		try {
			AdjustmentServiceHelper.checkPermission(userParam.getModel(), "bcm_rptadjust_list",
					"4715e1f1000000ac");
            // Record creation and deletion are both handled inside AdjustClearServiceHelper, which
            // is given this class's name for its log.
            op = AdjustClearServiceHelper.batchDeleteAutoAdjust(this.getClass().getName(),userParam.getModel(), userParam.getScenario(), userParam.getYear(), userParam.getPeriod(), userParam.getPkList());
		} catch (Throwable t) {
			op = new OperationResult();
			op.setBillCount(userParam.getPkList().size());
			op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
			op.setSuccess(false);
		}
		return createReturnMap(op);
	}
	
	/**
	 * 生成自动分录	
	 * @param parameters
	 * @return
	 */
	@Override
	public Map<String,Object> createAutoAdjust(Map<String, Object> parameters){
		OperationResult op=null;
		UserParam userParam = new UserParam(parameters);
		try {
			// A missing scope makes toString throw; the catch below turns that into a failed map.
			int scope = Integer.parseInt(userParam.getProperty("scope").toString());
			// String.valueOf(null) gives "null", which parses to false, so any flag left out of
			// the parameters counts as false.
			boolean isCreateAdjust = Boolean.parseBoolean(String.valueOf(userParam.getProperty("isCreateAdjust")));
			boolean isCreateElim = Boolean.parseBoolean(String.valueOf(userParam.getProperty("isCreateElim")));
			boolean isInvSheetPaperSelected = Boolean.parseBoolean(String.valueOf(userParam.getProperty("isInvSheetPaperSelected")));
			AdjustmentServiceHelper.checkPermission(userParam.getModel(), "bcm_rptadjust_list",
					"13X65LZQ=RM/");
			
			
			// Organization lookup; NotFoundTreeNode is a sentinel compared by identity.
			IDNumberTreeNode checkNode = MemberReader.findEntityMemberById(userParam.getModel(), userParam.getOrg());
			if (checkNode == IDNumberTreeNode.NotFoundTreeNode) {
				throw new KDBizException(
						ResManager.loadKDString("组织不存在。", "AdjustMsServiceImpl_1", "fi-bcm-mservice", new Object[0]));
			}
			// The consolidation scheme of the organization selects both the context and the tree
			// that is built below.
			Long cslId = (Long) (checkNode.getProperty("cslscheme.id"));
			
			AdjustBatchCreateParam param = new AdjustBatchCreateParam();
			param.setScope(scope);
			param.setCreateAdjust(isCreateAdjust);
			param.setCreateElim(isCreateElim);
			// Common paper and investment template generation are always switched off on this
			// path.
			param.setCommonPaperSelected(false);
			param.setInvestTempSelected(false);
			param.setInvSheetPaperSelected(isInvSheetPaperSelected);

			AdjustOperationContext actx = new AdjustOperationContext(userParam.getModel(), userParam.getScenario(),
					userParam.getYear(), userParam.getPeriod());
			actx.setCslId(cslId);

			// The tree builder needs the year number, so the year id is first resolved to its
			// member.
			OrgTreeNode node = buildTreeNode(userParam.getModel(), cslId, userParam.getScenario(),
					MemberReader.findFyMemberById(userParam.getModel(), userParam.getYear()).getNumber(),
					userParam.getPeriod(), userParam.getOrg());
			// Null means the selected organization was filtered out by versioning or by missing
			// permission.
			if (node == null) {
				throw new KDBizException(ResManager.loadKDString("无可生成的组织，请检查传参。",
						"AdjustCreateAutoEntryServiceImpl_1", "fi-bcm-mservice", new Object[0]));
			}

			Set<Long> orgSet = new HashSet<Long>(16);
			Set<String> orgNumSet = new HashSet<String>(16);
			// Walks the tree collecting each visited node's id and number. The ids size the
			// record; the numbers limit the investment sheet query.
			node.iterate(10,tree -> {
				orgSet.add(LongUtil.toLong(tree.getId()));
				orgNumSet.add(MemberReader.findEntityMemberById(userParam.getModel(),LongUtil.toLong(tree.getId())).getNumber());
			});
			
			// The record count is the number of distinct organizations collected, for example 4
			// visited nodes give a count of 4.
			DynamicObject record = AdjustOperationThreadHelper.createAdjustOperRecord(
					AdjustOperTypeEnum.CREATEAUTOOPERATION, userParam.getModel(), userParam.getScenario(),
					userParam.getYear(), userParam.getPeriod(), orgSet.size());
			
			
			// This local log shadows the static logger; the executor reports its progress and
			// counts into it.
			AdjRecordLog log = new AdjRecordLog();
			log.loadRecord(record, this.getClass().getName());
			AdjustBatchOrgTreeNodeThreadExcute excutor = new AdjustBatchOrgTreeNodeThreadExcute(actx, userParam.getOrg(),
					param, log);
			excutor.setOrgTreeNode(node);
			excutor.excute();
			log.endLog();
			// Reloaded from cache after endLog, so failedlog reflects what was written during the
			// run.
			record = AdjustOperationThreadHelper.getAdjLogFromCache(record.getLong("id"));

			Map<String, Object> result = new HashMap<>(4);
			result.put(SUCCESSCOUNT, log.getSuccessConut());
			result.put(BILLCOUNT, log.getCount());
			// Both error keys carry the failed log; unlike createReturnMap, detailMsg here is not
			// the JSON of a result.
			result.put(ERRORMSG, record.getString("failedlog"));
			result.put(DETAILMSG, record.getString("failedlog"));
			// Extra key available only from this method, scoped to the organization numbers
			// collected above.
			result.put("InvSheetPaperResult", InvestServiceHelper.queryInvSheetPaperResult(userParam.getModel(), userParam.getScenario(),
						userParam.getYear(), userParam.getPeriod(), orgNumSet, null));
			return result;

		} catch (Throwable t) {
			// The catch-path map lacks InvSheetPaperResult, so callers must not assume that key
			// exists.
			op = new OperationResult();
			op = new OperationResult();
			op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
			op.setSuccess(false);
			return createReturnMap(op);
		}
	}
		
	  /**
	   * Loads the scheme's organization nodes for the model, scene, year and period, then computes
	   * version-filtered ids and ids without permission. It returns null if the selected node
	   * falls in either set; otherwise it asks TreeBuilder for a tree that has these ids removed.
	   */
	  private OrgTreeNode buildTreeNode(Long modelId, Long cslShemeId,
	            Long sceneId, String yearNum, Long periodId, Long selectedNodeId) {
	        Map<String, List<Long>> need2RemoveNodes = new HashMap<>();
	        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId);
	        param.setNeedSchemeFilter(true);
	        param.setNeedSchemeModelFilter(true);
	        param.setCslScheme(Pair.of(cslShemeId, ""));
	        param.setSceneId(sceneId.toString());
	        param.setYearNum(yearNum);
	        param.setPeriodId(periodId.toString());
	        Map<Long, IDNumberTreeNode> orgNodesFromCache = CslSchemeServiceHelper.getOrgNodesFromCache(param);

	        List<Long> noMergeOrgNodes = new ArrayList<>();

	        // Ids dropped by entity versioning for this scene, year and period.
	        List<Long> filterVersionNodes = EntityVersioningUtil.filterVersionOrgTreeNodes(
	                orgNodesFromCache, modelId, sceneId, yearNum, periodId);
	        // 判断组织是否有权限
	        Set<Long> noPermOrgNodes = PermissionServiceImpl.getInstance(modelId)
	                .matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree",
	                        orgNodesFromCache.keySet());

	        need2RemoveNodes.put("filterVersionNodeIds", noMergeOrgNodes);
	        need2RemoveNodes.put("noPermNodeIds", new ArrayList<>(noPermOrgNodes));
	        need2RemoveNodes.put("noMergeNodeIds", filterVersionNodes);

	        // The selected root itself is excluded, so no tree is built and createAutoAdjust
	        // reports the error.
	        if (filterVersionNodes.contains(selectedNodeId) || noPermOrgNodes.contains(selectedNodeId)) {
	            return null;
	        } else {
	            return TreeBuilder.createOrgTreeNode(
	                    modelId, 
	                    true, 
	                    need2RemoveNodes, 
	                    MemberReader.findEntityMemberById(modelId, selectedNodeId), 
	                    "2", 
	                    cslShemeId, 
	                    false, 
	                    false
	                   );
	        }
	    }
	  
	  /**
	   * Unlike the operation methods, errorMsg here is a list of strings, and success is a boolean
	   * key.
	   */
	  @Override
		public Map<String, Object> buildAdjustWithMap(Map<String, Object> ctx, List<Map<String, Object>> ajusts) {
			Map<String, Object> res = new HashMap<>(16);
			res.put("success", true);
			try {
				if (CollectionUtils.isEmpty(ajusts)) {
					res.put("success", false);
					res.put("errorMsg", Collections.singletonList(ResManager
							.loadKDString("无生成分录信息", "AdjustGenServiceImpl_1", "fi-bcm-mservice", new Object[0])));
					return res;
				}
				
				// Splits the maps into entry heads and per-head data lists keyed by a Long.
				kd.fi.bcm.common.Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pars = AdjustModelParser
						.convertMapForDynamic(ajusts);
				
				
				// The delegate returns its own complete map, which replaces the one started above.
				res = this.buildAdjustWithDynamic(ctx, pars.p1, pars.p2);
			} catch (Exception e) {
				log.error(e);
				res.put("success", false);
				res.put("errorMsg", Collections.singletonList(e.getMessage()));
			}
			return res;
		}
		
		@Override
		public Map<String, Object> buildAdjustWithDynamic(Map<String, Object> ctx, List<DynamicObject> adjustHeads,
				Map<Long, List<DynamicObject>> adjustDatas) {
			Map<String, Object> res = new HashMap<>(16);
			res.put("success", true);
			try {
				if (CollectionUtils.isEmpty(adjustHeads)) {
					res.put("success", false);
					res.put("errorMsg", Collections.singletonList(ResManager
							.loadKDString("无生成分录信息", "AdjustGenServiceImpl_1", "fi-bcm-mservice", new Object[0])));
					return res;
				}
				
				// Both parts are packed into one pair, because validators and saveData take the
				// pair as a single argument.
				kd.fi.bcm.common.Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pars = kd.fi.bcm.common.Pair.onePair(adjustHeads, adjustDatas);
				
				// Absent means false; a present value that is not a Boolean throws and ends in the
				// failure map.
				boolean isSysToMDD = (Boolean) ctx.getOrDefault("isSysToMDD", Boolean.FALSE);
				
				// Missing context keys default to 0L; non-Long values throw ClassCastException,
				// which the catch below converts into a failed map.
				AdjustOperationContext _ctx = new AdjustOperationContext((Long) ctx.getOrDefault("model", 0L),
						(Long) ctx.getOrDefault("scenario", 0L), (Long) ctx.getOrDefault("year", 0L),
						(Long) ctx.getOrDefault("period", 0L));
				_ctx.addUserObject("isSysToMDD", isSysToMDD);

				// Validators run in the order added; the system-to-MDD data check is appended only
				// when that flag is set.
				AdjustValidatorExecute<kd.fi.bcm.common.Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute = new AdjustValidatorExecute<>(
						_ctx);
				validatorExecute.addValidator(new AdjustBaseInfoCheckValidator(isSysToMDD));
				validatorExecute.addValidator(new AdjustCheckDataNotNullValidator());
				validatorExecute.addValidator(new AdjustCheckDimMemValidator());
				validatorExecute.addValidator(new AdjustCheckArchiveStatusValidator());
				validatorExecute.addValidator(new AdjustSceneVersionValidator());
				if (isSysToMDD) {
					validatorExecute.addValidator(new AdjustCheckDataSysToMDDValidator());
				}
				validatorExecute.excute(pars);

				OperationResult validateResult = validatorExecute.getValidateResult();
				// Any validation error aborts before saveData, so nothing is saved; every error
				// message is returned.
				if (!CollectionUtils.isEmpty(validateResult.getAllErrorInfo())) {
					res.put("success", false);
					res.put("errorMsg", validateResult.getAllErrorInfo().stream().map(e -> e.getMessage())
							.collect(Collectors.toList()));
					return res;
				}

				AdjustOperationHelper.saveData(_ctx, pars);
				// After saving, the id and number of each head are returned as billList, one entry
				// per head.
				List<HashMap<String, Object>> billList = pars.p1.stream().map(e -> {
					HashMap<String, Object> s = new HashMap<>();
					s.put("id", e.get("id"));
					s.put("number", e.get("number"));
					return s;
				}).collect(Collectors.toList());

				res.put("billList", billList);
			} catch (Exception e) {
				log.error(e);
				res.put("success", false);
				res.put("errorMsg", Collections.singletonList(e.getMessage()));
			}
			return res;
		}
}
