/*
 * Copies report adjustment entries (bcm_rptadjust headers with their bcm_rptadjustdata detail
 * lines) into a target scenario, year and period of one model. The constructor loads the targets
 * and reads the source scenario, year and period from the selected entries, and beforeExcute
 * prepares the ManualJournal audit-trail member, a currency conversion service and the source
 * permission classes. For each header given to dealAdjustDatas, the header and its details are
 * cloned with new ids, target dimensions and reset workflow fields. Their amounts are rounded and
 * converted where needed, and after a second scene-version check they are queued in the shared
 * context under "bcm_rptadjust" and "bcm_rptadjustdata". afterExcute saves that queue, then copies
 * permission classes and attachments through the source-to-new id map and empties the queue.
 */
package kd.fi.bcm.business.adjust.operation;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Protected hooks such as isNeedConvert, dealAdjustDimension, dealElimOtherProperities and
 * dealEntryOtherProperities let a subclass change single steps of the copy without rewriting the
 * flow.
 */
public class AdjustCopyOperation extends AbstractAdjustOperation {

	/**
	 * Filled from the single row that queryOne returns for the selected ids, so isNeedConvert and
	 * the year test in beforeExcute treat every selected entry as if it shared that row's
	 * scenario, year and period.
	 */
	protected long srcYear;
	protected long srcPeriod;
	protected long srcScene;
	
	/**
	 * Targets are loaded once in the constructor; tarScene falls back to the source scenario when
	 * no target scenario id is given.
	 */
	protected DynamicObject tarScene;
	protected DynamicObject tarYear;
	protected DynamicObject tarPeriod;
	/**
	 * Loaded in beforeExcute; stays null when the model has no ManualJournal member, and then
	 * every audit-trail replacement below is skipped.
	 */
	protected DynamicObject manJourMem;
	
	private boolean isExcuteLossScheme = false;
    private AdjustConvertService adjConvertSer;
    
	/**
	 * Maps a source header id to its permission class id; doSaveCopyAdjustPermClass looks it up
	 * through the new header's "extend" field, which holds the source id.
	 */
	private final Map<Long, Long> permClassMap;
	/**
	 * Holds only copies that passed the second validation, so attachments are copied only for
	 * headers that are actually saved.
	 */
	private Map<Long,Long> src2tarAdjustIdMap = new HashMap<Long,Long>(16);
	private AdjustSceneVersionValidator adjustSceneVersionValidator = new AdjustSceneVersionValidator();
	
	/**
	 * super must run first because getPkids, used to size permClassMap, is only available after
	 * the base class stores the ids.
	 */
	public AdjustCopyOperation(Long modelId,Long tarScene,Long tarYear, Long tarPeriod, List<Long> pkids, boolean isExcuteLossScheme) {
		super(modelId,pkids);
        this.isExcuteLossScheme = isExcuteLossScheme;
		this.permClassMap = new HashMap<>(getPkids().size()*2);
        // 初始化复制目标，并获取源分录所属场景、年、期间信息
        this.initSrc2TarData(tarScene,tarYear,tarPeriod,pkids);
	}

	/**
	 * 初始化源、目的的场景、年、期间信息
	 */
	protected void initSrc2TarData(Long tarScene,Long tarYear, Long tarPeriod, List<Long> pkids) {
		// A null target scenario is allowed here and is resolved at the end of initSrc2TarData.
		if(tarScene!=null) {
			this.tarScene = BusinessDataServiceHelper.loadSingle(tarScene,"bcm_scenemembertree");
		}
		this.tarYear = BusinessDataServiceHelper.loadSingle(tarYear,"bcm_fymembertree");
		this.tarPeriod = BusinessDataServiceHelper.loadSingle(tarPeriod,"bcm_periodmembertree");
		
		 // 以下参数应从分录中带出
		DynamicObject elim = QueryServiceHelper.queryOne("bcm_rptadjust", "scenario.id,year.number,year.id,period.number,period.id", new QFilter("id", "in", pkids).toArray());
		// Null means none of the selected ids still exist, so the whole copy is refused before any
		// validator runs.
		if(elim == null) {
			throw new KDBizException(ResManager.loadKDString("分录数据不存在，可能已删除！", "AdjustCopyOperation_4", "fi-bcm-business",new Object[0])/*分录数据不存在，可能已删除*/);
		}
		srcScene = elim.getLong("scenario.id");
		srcPeriod = elim.getLong("period.id");
		srcYear = elim.getLong("year.id");
		// 未指定目标场景时复制到源场景
		if(this.tarScene == null) {
			this.tarScene = BusinessDataServiceHelper.loadSingle(srcScene,"bcm_scenemembertree");
		}
	}
	
	@Override
	protected void onAddValidators(AdjustValidatorExecute e) {
		super.onAddValidators(e);
        // Target year and period ids go into the validation context so the validators registered
        // below can read them.
        e.getCtx().addUserObject("tarYear", tarYear.getLong("id"));
        e.getCtx().addUserObject("tarPeriod", tarPeriod.getLong("id"));
		// 增加权限校验，增加目标年期校验
		e.addValidator(new AdjustCheckPermValidator());
		// 增加数据有效性校验
		e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
		// 增加有效维度成员校验
		e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        adjustSceneVersionValidator.setCtx(actx);
	}
	
	@Override
	protected AdjustOperTypeEnum getOperationType() {
		return AdjustOperTypeEnum.COPYOPERATION;
	}

	@Override
	public void beforeExcute() {	
		// 如果复制到以后年度则取损益结转方案
		boolean isOverYear = Integer.parseInt(tarYear.getString("number").substring(2)) > Integer.parseInt(MemberReader.findFyMemberById(getModelNum(), srcYear).getNumber().substring(2)) ;
		// Loss-carry schemes are loaded only for a later-year copy with the flag set;
		// changeCarryYearAdjustElim acts only when schemes are present, so otherwise entries keep
		// their accounts.
		if(isOverYear && isExcuteLossScheme) {
			 actx.initLossCarrySchemes();
		}
		manJourMem = BusinessDataServiceHelper.loadSingle( "bcm_audittrialmembertree", "id,number,name", 
				new QFilter[] {new QFilter("number", "=", "ManualJournal"),new QFilter("model", "=", getModelId())});
		// 初始化币别换算服务
		adjConvertSer = new AdjustConvertService(  getModelId(), tarScene.getLong("id"), tarYear.getLong("id"), tarPeriod.getLong("id"));
		// 初始化复制的源权限类
		this.initPermClass();
	}

	protected void initPermClass() {
		// Reads permission classes only for the selected headers of this model.
		QFBuilder range = new QFBuilder("model","=",getModelId()).and("entityname", "=", "bcm_rptadjust").add("entityid", "in", getPkids());
		DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_permclass_entity", "entityid,permclass.id", range.toArray(), null);
		// try-with-resources closes the DataSet; if one header has several rows, the last row read
		// wins in the map.
		try(DataSet permclass = ds) {
			permclass.forEachRemaining(row ->{
				permClassMap.put(row.getLong("entityid"), row.getLong("permclass.id"));
			});
		}
	}
	
	/**
	 * The header is built first because each detail links to it and may reset its entrysource.
	 * Currency conversion runs after the details are rounded. An empty detail list records an
	 * error and queues nothing.
	 */
	@Override
	protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDataList) {
	    long srcAdjId = adjustDy.getLong("id");
		DynamicObject newElim = buildNewElim( adjustDy);
		List<DynamicObject> newEntries = buildNewElimEntries(adjustDy, newElim, adjustDataList);
		// 需要时进行币别换算
		if(isNeedConvert(adjustDy)) {
			adjConvertSer.batchConvert(newEntries);
		}
        if (newEntries.size() > 0) {
        	// 关联复制源分录id
        	newElim.set("extend", adjustDy.getLong("id"));
        	// 重生新的编号，再校验一次保存
            newElim.set("number", CodeRuleUtil.getCodeRuleNumber("bcm_rptadjust","createtime"));
            
            // p1 tells whether the copy passes the scene-version check against the target, and p2
            // holds the message reported on failure.
            Pair<Boolean, String> result = AdjustmentServiceHelper.validateSceneVersion(actx, newElim, newEntries);
            if(result.p1) {
            	addSuccessOper(adjustDy.getLong("id"));
    		    // 记录源分录id与新分录id的对应关系
                src2tarAdjustIdMap.put(adjustDy.getLong("id"), newElim.getLong("id"));

                // Queued objects are saved only in afterExcute, so a later failure never leaves a
                // header without its details queued.
                actx.addUserObject("bcm_rptadjust", newElim);
                newEntries.forEach(entry -> actx.addUserObject("bcm_rptadjustdata", entry));
            }else {
            	// 再校验不通过，报出错误
                addErrorOper(adjustDy.getString("number"), adjustDy.getLong("id"), result.p2);
            }
        }else {
        	// 没有可复制的明细分录，记录错误
            addErrorOper(adjustDy.getString("number"), srcAdjId, ResManager.loadKDString("没有足够符合要求的明细分录进行复制。", "AdjustCopyOperation_2", "fi-bcm-business",new Object[0])/*没有足够符合要求的明细分录进行复制*/);
        }
		
	}
	
	/**
	 * Example: a copy within the same scenario, year and period returns false even for a
	 * multi-currency entry, because the existing rates still apply.
	 */
	protected boolean isNeedConvert(DynamicObject adjustDy) {
		// 1.目标场景、年、期间与源一致时无需换算
		if(srcScene ==tarScene.getLong("id") 
			&& srcYear ==tarYear.getLong("id") 
				&& srcPeriod ==tarPeriod.getLong("id")) {
			return false;
		}
		
		// 2.多币种或存在换算前币别时需要换算
		if(adjustDy.getBoolean("multiplecurrency") || adjustDy.get("cvtbeforecurrency") instanceof DynamicObject) {
			return true;
		}
		
		return false;
	}

	/**
	 * 构建新分录头
	 */
	private DynamicObject buildNewElim(DynamicObject oldElim) {
		// Sorting by id and then by seq leaves rows with equal seq in id order, provided the sort
		// is stable, so cloned member rows keep a fixed order.
		oldElim.getDynamicObjectCollection("commembentry").sort(Comparator.comparingLong(e -> e.getLong("id")));
		oldElim.getDynamicObjectCollection("commembentry").sort(Comparator.comparingInt(e -> e.getInt("seq")));
		
		oldElim.getDynamicObjectCollection("spreadmembentry").sort(Comparator.comparingLong(e -> e.getLong("id")));
		oldElim.getDynamicObjectCollection("spreadmembentry").sort(Comparator.comparingInt(e -> e.getInt("seq")));
		// 复制源数据
		CloneUtils cloneUtils = new CloneUtils(true, true);
		// The clone starts as an exact copy; the following steps overwrite every field that must
		// differ in the new entry.
		DynamicObject newElim= (DynamicObject) cloneUtils.clone( oldElim.getDataEntityType(), oldElim);
		
		// 重置新分录头的状态数据
		resetOldElimData(newElim);
		// 提前处理好年期，因为后续动作需要换算币别与之相关
		newElim.set("period",tarPeriod);
		newElim.set("year",tarYear);
		if(tarScene!=null) {
			newElim.set("scenario",tarScene);
		}
		// 设置创建人和创建时间
		newElim.set("creator", actx.getUser());
		newElim.set("createtime", TimeServiceHelper.now());
		
		// 重置维度信息，但原来的维度信息不得遗失
		dealAdjustDimension(oldElim, newElim);		
		// 处理其它属性
		dealElimOtherProperities(oldElim, newElim);
		
		return newElim;
	}

	/**
	 * 重置必要数据
	 */
	private void resetOldElimData(DynamicObject newElim) {
		// 重置必要数据
		newElim.set("id", GlobalIdUtil.genGlobalLongId());
		newElim.getDynamicObjectCollection("shareentry").clear();
		newElim.set("allshareorg", null);
		newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
		newElim.set("extend", null);
		newElim.set("extendfrom", null);
		newElim.set("submitter", null);
		newElim.set("submittime", null);
		newElim.set("cancelsubmitter", null);
		newElim.set("cancelsubmittime", null);
		newElim.set("ratifier", null);
		newElim.set("ratifytime", null);
		newElim.set("cancelratifier", null);
		newElim.set("cancelratifytime", null);
		newElim.set("reviewer", null);
		newElim.set("reviewtime", null);
		newElim.set("callbacker", null);
		newElim.set("callbacktime", null);
		newElim.set("modifier", null);
		newElim.set("modifytime", null);
		newElim.set("creator", null);
		newElim.set("createtime", null);
		
		newElim.set("spreadjson", null);
		newElim.set("data", null);
		newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		newElim.set("iscontinuous", 1);
		newElim.set("linkagelinksource", 0L);
		newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
		// 清空检查记录
		newElim.set("checkrecord", null);
	}

	/**
	 * 处理分录头维度
	 */
	protected void dealAdjustDimension(DynamicObject oldElim, DynamicObject newElim) {
		if((isAutoAdjust(oldElim) || isLinkAdjust(oldElim)) && manJourMem!=null) {
			 newElim.set("audittrail", manJourMem);
		}
		
		// 重置年、期间、场景、调整事件维度成员
		DynamicObjectCollection commembentry = newElim.getDynamicObjectCollection("commembentry");
		for (DynamicObject commemb : commembentry) {
			// Clearing the row id makes each member row save as a new row; the else-if chain
			// rewrites at most one dimension per row, and the scenario and audit-trail rows change
			// only when the target member exists.
			commemb.set("id", null);
			// 1.重置年成员
			if(DimTypesEnum.YEAR.getNumber().equals(commemb.getString("comdimension.number"))){
				commemb.set("commembid", tarYear.getLong("id"));
			}else 
			// 2.重置期间成员
			if(DimTypesEnum.PERIOD.getNumber().equals(commemb.getString("comdimension.number"))){
				commemb.set("commembid", tarPeriod.getLong("id"));
			}else
			// 场景成员
			if(DimTypesEnum.SCENARIO.getNumber().equals(commemb.getString("comdimension.number")) && tarScene!=null){
				commemb.set("commembid", tarScene.getLong("id"));
			}else		
			// 调整事件
			if(manJourMem!=null && DimTypesEnum.AUDITTRIAL.getNumber().equals(commemb.getString("comdimension.number"))){
				commemb.set("commembid", manJourMem.getLong("id"));
			}				
		}
		
		// 清空分布设置成员的id
		DynamicObjectCollection spreadmembentry = newElim.getDynamicObjectCollection("spreadmembentry");
		// Spread member rows keep their members but lose their ids so they are inserted as new
		// rows.
		for (DynamicObject spreadmemb : spreadmembentry) {
			spreadmemb.set("id", null);	
		}
	}

	/**
	 * Subclasses can override this hook to set a different source type or copy more header fields.
	 */
	protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
		//复制
		newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.COPY.getValue());
	}

	/**
	 * 构造新的明细分录
	 * @param oldElim 旧分录头
	 * @param newElim 新分录头
	 * @param adjustDataList 源明细分录
	 * @return 新明细分录
	 */
	protected List<DynamicObject> buildNewElimEntries(DynamicObject oldElim, DynamicObject newElim, List<DynamicObject> adjustDataList) {
		// Each source detail becomes exactly one new detail, in the same order, before display
		// sequences are set at the end.
		List<DynamicObject> newEntries = new ArrayList<>(adjustDataList.size());
		// 复制源数据
		CloneUtils cloneUtils = new CloneUtils(true, true);
		// 克隆源数据
		DynamicObject entryClone =null;
		// Computed once from the source header, since the new header's source fields may already
		// have been reset.
		boolean  isLink = isLinkAdjust(oldElim);
		for (DynamicObject adjustData : adjustDataList) {
			entryClone = (DynamicObject) cloneUtils.clone(adjustData.getDataEntityType(), adjustData);
			// A fresh id plus the "adjust" link to the new header means the detail joins the copy
			// and leaves the source untouched.
			entryClone.set("id", GlobalIdUtil.genGlobalLongId());
			entryClone.set( "adjust",newElim);
			entryClone.set("year",tarYear);
			entryClone.set("period",tarPeriod);
			if(tarScene!=null) {
				entryClone.set("scenario", tarScene);
			}
			
			// This checks oldElim, because newElim's audit trail may already have been switched to
			// ManualJournal in dealAdjustDimension.
			if((isAutoAdjust(oldElim) || isLink) && manJourMem!=null) {
				 entryClone.set("audittrail" , manJourMem);
				 // 清空检查记录
				 entryClone.set("checkrecordentry", 0);
			}			
			// 处理分录来源与表头来源
			if(isLink || !EntrySourceEnum.getLinkList().contains(adjustData.getInt("entrysource"))) {
				entryClone.set("entrysource",3);
				newElim.set("entrysource",ElimHeaderSourceEnum.SOURCE.getValue());
			} else {
				entryClone.set("entrysource",4);
			}
			
		    // 最后才能清空变更、检查标识
		    entryClone.set("ischanged", '0');
		    // 处理组织对应效力实体
		    if(OrgRelaProcessMembPool.isRelaProcess(oldElim.getString("process"))) {
                this.dealEntryEffectEntity(newElim.getString("number"), entryClone);
		    }

			entryClone.set("checkrecordentry", 0L);
			// The subclass hook and the loss-carry change run before rounding, so the amounts they
			// change are rounded too.
			dealEntryOtherProperities(entryClone);
			
			// 处理损益结转科目借贷平衡问题
			changeCarryYearAdjustElim(entryClone);
			// 直接赋币别精度
			this.dealEntryPrecision(entryClone);
			newEntries.add(entryClone);
		}
		// Display sequences are set over the whole list at once, so they follow the grouping order
		// of all copied details.
		AdjustConvertUtil.setAdjustDataShowSeq(newEntries, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
		return newEntries;
	}
  
    /**
     * Runs only when model parameter CM040 is on. It asks for organizations effective in the
     * target scenario, year and period under the detail's merge node, and uses the first result.
     * Same id: no change. Different id: the entity is replaced and a warning is added. Empty list:
     * the entity is cleared and a warning is added.
     */
    private void dealEntryEffectEntity(String number, DynamicObject entryClone) {
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM040")) {
            long oldOrgId = DynUtils.getBaseId(entryClone, "entity");

            long mergeId = DynUtils.getBaseId(entryClone, "merge");
            // The old node supplies number, name and long number for the warning text.
            IDNumberTreeNode oldOrgNode = BcmThreadCache.findNodeById(this.getModelNum(), "Entity", oldOrgId);
            List<Long> effOrgList = InvestServiceHelper.queryEffectiveOrgList(this.getModelId(), this.tarScene.getLong("id"),
                    this.tarYear.getLong("id"), this.tarPeriod.getLong("id"),
                    mergeId, oldOrgNode.getNumber());
            if (effOrgList != null && !effOrgList.isEmpty()) {
            	if(oldOrgId != effOrgList.get(0)) {
                    IDNumberTreeNode newOrgNode = BcmThreadCache.findNodeById(this.getModelNum(), "Entity", effOrgList.get(0));
                    // The new entity object carries only the id, which is enough to reference the
                    // member on save.
                    DynamicObject orgDy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
                    orgDy.set("id", newOrgNode.getId());
                    entryClone.set("entity", orgDy);
                    // 提示组织替换信息
                    this.addWarnOper(number, null, String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s进行了替换,（%5$s->%6$s）;", "AdjustCopyOperation_6", "fi-bcm-business",new Object[0])/*分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s进行了替换,（%5$s->%6$s）;*/,
                            entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName(),
                            oldOrgNode.getLongNumber(), newOrgNode.getLongNumber()));
    				// 联查组织更新
    				AdjustOperationHelper.fillAdjustDataOfOlapOrg(getModelNum(), entryClone, Boolean.TRUE);
                }
            } else {
                // The detail is kept with no organization so that the user can fix it, and the
                // warning below reports the gap.
                entryClone.set("entity", null);
                // 提示无效数据
                this.addWarnOper(number, null,
                        String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s在当前组织架构找不到链路生效且参与合并的组织;", "AdjustCopyOperation_5", "fi-bcm-business",new Object[0])/*分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s在当前组织架构找不到链路生效且参与合并的组织;*/, entryClone.getString("groupnum"),
                                entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName()));
				// 联查组织更新
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(getModelNum(), entryClone, Boolean.TRUE);
            }
        }
    }

    /**
	 * 币别精度处理，目前只考虑币别重新换算、或不换算情况，不考虑替换币别情况
	 * 属于币别精度一致，不需要精度校验
	 * @param entryClone 新明细分录
	 */
	protected void dealEntryPrecision(DynamicObject entryClone) {
		// Precision depends on the target scenario plus the detail's currency and account.
		// Example: with precision 2 and HALF_UP rounding, 10.005 becomes 10.01 and 10.004 becomes
		// 10.00. All six amount fields use the same scale, so converted and pre-conversion values
		// stay consistent.
		int precision = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), tarScene.getString("number"), entryClone.getString("currency"+".number"), entryClone.getString("account"+".number"));		   
		entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
		entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));
	}

	protected void changeCarryYearAdjustElim(DynamicObject entryClone) {
		// 如果是结转分录
		Map<String,String> dimComb = new HashMap<>(16);
		// dimComb maps each loss-carry dimension's field name to the detail's member number, which
		// AdjustmentServiceHelper uses to match a carry scheme.
		if(actx.getLossCarrySchemes().size()>0) {
			for(Dimension dim : LossCarryScheme.getLossCarryDimCtx(getModelId()).getDimensions()) {
				dimComb.put(dim.getFieldmapped(), entryClone.getString(dim.getFieldmapped()+".number"));
			}
			AdjustmentServiceHelper.changeCarryYearAdjustElim( dimComb,actx.getLossCarrySchemes(), entryClone);
		}
	}

	/**
	 * Empty hook run before loss-carry handling and rounding, for subclasses that must change
	 * copied details.
	 */
	protected void dealEntryOtherProperities(DynamicObject entryClone) {

	}
            
	boolean isAutoAdjust(DynamicObject newElim) {
		return StringUtils.isEmpty(newElim.getString("audittrail.number")) || "AutoJournal".equals(newElim.getString("audittrail.number"));
	}
		
	/**
	 * Linked if the header source is source linkage or share linkage, or its source type is LINK;
	 * any one of the three is enough.
	 */
	boolean isLinkAdjust(DynamicObject newElim) {
		return ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(newElim.getString("entrysource")) || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(newElim.getString("entrysource")) || ElimRptAdjSourceTypeEnum.LINK.getValue() == newElim.getInt("sourcetype");
	}
	
    /**
     * Headers are saved first so that the permission classes, attachments and details saved after
     * them can refer to the new header ids. The finally block empties both queues even when a save
     * throws, so later batches never save them again.
     */
    @Override
    protected void afterExcute() {
        // 数据保存
        if (getOperationResult().getSuccessPkIds() != null && getOperationResult().getSuccessPkIds().size() > 0){
        	try {
        	 	DynamicObject[] elims = actx.getUserObject("bcm_rptadjust").toArray(new DynamicObject[] {});
        	 	SaveServiceHelper.save(elims);
                // 保存复制权限类
                doSaveCopyAdjustPermClass(elims);
                // 复制附件
                AdjustAttachmentHelper.copyAttachment(src2tarAdjustIdMap);
                SaveServiceHelper.save(actx.getUserObject("bcm_rptadjustdata").toArray(new DynamicObject[] {}));
        	}finally {
        		actx.getUserObject().removeAll("bcm_rptadjust");
        		actx.getUserObject().removeAll("bcm_rptadjustdata");
        	}
        }
    }
    
    private void doSaveCopyAdjustPermClass(DynamicObject[] elims) {
		List<DynamicObject> list = new ArrayList<>(elims.length);
		for (DynamicObject elim : elims) {
			// "extend" holds the source header id set in dealAdjustDatas; a missing or zero
			// permission class means none is copied.
			Long permClassId = permClassMap.get(elim.getLong("extend"));
			if(permClassId == null || permClassId == 0L) {
				continue;
			}
			DynamicObject permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
			permClassDy.set("entityname", "bcm_rptadjust");
			permClassDy.set("entityid", elim.getLong("id"));
			permClassDy.set("model", getModelId());
			permClassDy.set("permclass", permClassId);
			list.add(permClassDy);
		}
		
    	// Saves an empty array when no source header had a permission class.
    	SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}
	
    /**
     * 明细分录数超过5000条时分批执行
     * @return 是否分批执行
     */
    @Override
    protected boolean needBatchExcute() {
    	// Batching starts only above 5000 queued details, e.g. 5001 gives true and 5000 gives
    	// false; containsKey is checked first because nothing is queued before the first
    	// successful copy.
    	return actx.getUserObject().containsKey("bcm_rptadjustdata") && actx.getUserObject("bcm_rptadjustdata").size()>5000;
    }

	@Override
	protected Map<String, Object> createRecordParam() {
	    Map<String, Object> param = new HashMap<String, Object>();
	    param.put("model", getModelId());
	    param.put("scenario", tarScene.getLong("id"));
	    param.put("year", tarYear.getLong("id"));
	    param.put("period", tarPeriod.getLong("id"));
	    return param;
	}
}
