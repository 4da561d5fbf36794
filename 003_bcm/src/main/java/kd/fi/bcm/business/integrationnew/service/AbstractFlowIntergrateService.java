/*
 * Resolves the context's organization, currency, year and period through the scheme's dimension
 * member mappings and passes them to the scheme's service flow on the integration platform.
 * callServiceflow reads the scheme's flow and calls initProviderParams, which stores the mapped
 * values in the context's custom parameter "inputs4Serviceflow". callServiceflow then reads that
 * parameter back and dispatches it to IscFlowService.execute. validateAndSetPair supplies the
 * fallback when a member has no direct mapping, and appendSpendTimeMessage records the elapsed
 * time on a shared StopWatch. The constructor creates the mapping model and dimension cache only
 * after the base constructor has run, so neither exists yet inside getDataProvider or getOutput.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang3.time.StopWatch;

/**
 * <h1>集成服务抽象类</h1>
 * 调用方案配置的服务流程
 */
public abstract class AbstractFlowIntergrateService extends AbstractIntegrateService  {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,MiddleLibIntegrationService.class);
	protected DynamicObject serviceflow;
	protected SingleMapModel singleMapModel;
	protected DimensionMsgCache dim;
	protected static final String ALL="*";
	public AbstractFlowIntergrateService(IIntegrateContext ctx) {
		super(ctx);
		singleMapModel =new SingleMapModel(_ctx);
		dim =new DimensionMsgCache(_ctx.getModel().p1);
	}
	
	protected void callServiceflow(StopWatch sw, StringBuilder spendTimeMessage) {
		// Loads only the serviceflow field of the scheme whose id is the context's schema p1.
		DynamicObject isScheme = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1,"bcm_isscheme", "serviceflow");
		serviceflow = isScheme.getDynamicObject("serviceflow");
		// Runs before the null check, so mapping validation can throw even when the scheme has no
		// service flow configured.
		initProviderParams();
		if (serviceflow != null) {
			String serviceflowName = serviceflow.getString("name");
			if (!serviceflow.getBoolean("enable")) {
				throw new KDBizException(ResManager.loadKDString("服务流程[%s]未启用", "XExtendIntegrationService_0", "fi-bcm-business", new Object[] { serviceflowName }));
			}

			@SuppressWarnings("unchecked")
			List<Object> inputs = (List<Object>)_ctx.getCustomParam("inputs4Serviceflow");
			// The flow is addressed by its number, and inputs holds the four values in the order
			// that initProviderParams built them.
			Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute", new Object[] { serviceflow.getString("number"), inputs });
			if (result != null) {
				spendTimeMessage.append(ResManager.loadKDString("服务流程[%s]返回结果：", "XExtendIntegrationService_3", "fi-bcm-business", new Object[] { serviceflowName })).append(result).append(',');
				// Timing is recorded only when the flow returns a non-null result.
				appendSpendTimeMessage(sw, spendTimeMessage,String.format(ResManager.loadKDString("服务流程[%s]处理耗时", "XExtendIntegrationService_1", "fi-bcm-business", new Object[0]), serviceflowName));
			}
		}
	}
	/**
	 * Reports the time since the last restart and then restarts the watch, so each call measures
	 * one step; sw must already be running, because StopWatch.split throws otherwise.
	 */
	protected void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
		sw.split();
		sb.append(message).append(sw.toSplitString()).append(';');
		sw.reset();
		sw.start();
	}
	/**
	 * A direct mapping is returned unchanged. Otherwise a wildcard "*" mapping for the dimension
	 * lets the raw context member pass through as (0, member), and for currency an "EC" mapping
	 * does the same. For example, currency "CNY" with no direct entry but an "EC" mapping yields
	 * (0, "CNY"); with neither mapping, a KDBizException names the dimension and the member.
	 */
	protected Pair<Long, String> validateAndSetPair(DimTypesEnum dim, Pair<Long, String> pair, String member) {
		if (pair == null) {
			pair = (singleMapModel.getSrc(dim.getNumber(), ALL) != null) ? Pair.onePair(Long.valueOf(0L), member) : null;
			if (pair == null && DimTypesEnum.CURRENCY == dim) {
				pair = (singleMapModel.getSrc(dim.getNumber(), "EC") != null) ? Pair.onePair(Long.valueOf(0L), member) : null;
			}
			if (pair == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("集成选择的%1$s[%2$s]没有维护在维度成员映射中。", "StandardMultiDataProvider_5", "fi-bcm-business", new Object[0]), new Object[] { dim.getName(), member }));
			}
		}
		return pair;
	}
	protected void initProviderParams() {
		// The target maps for all four dimensions must be built before getSrc can resolve members
		// below.
		singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
		singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
		singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
		singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
		Pair<Long,String> orgPair =this.singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2);
		Pair<Long,String> curPair =this.singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
		Pair<Long,String> fyPair =this.singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
		Pair<Long,String> periodPair =this.singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
	      
		orgPair = validateAndSetPair(DimTypesEnum.ENTITY, orgPair, _ctx.getOrg().p2);
		curPair = validateAndSetPair(DimTypesEnum.CURRENCY, curPair, _ctx.getCurrency().p2);
		fyPair = validateAndSetPair(DimTypesEnum.YEAR, fyPair, _ctx.getFy().p2);
		periodPair = validateAndSetPair(DimTypesEnum.PERIOD, periodPair, _ctx.getPeriod().p2);
		
		// The list is positional and callServiceflow passes it as-is, so reordering these adds
		// changes which value the flow receives in each slot.
		List<String> inputs4Serviceflow = new ArrayList<String>(4);
	    inputs4Serviceflow.add(orgPair.p2);
	    inputs4Serviceflow.add(fyPair.p2);
	    inputs4Serviceflow.add(periodPair.p2);
	    inputs4Serviceflow.add(curPair.p2);
	      
	    _ctx.putCustomParam("inputs4Serviceflow", inputs4Serviceflow);
	    log.info(String.format("[%s]-[%s] inputs4Serviceflow :%s", new Object[] { getClass().getName(), _ctx.getSchema().p2, inputs4Serviceflow }));
	}
}
