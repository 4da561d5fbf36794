/*
 * Exposes investment operations to remote callers, each taking a JSON string or a property map and
 * handing it to a business helper or service. The string-based methods share one pattern: start
 * the watch logger, log the request, cast the JSON to a DTO, and call the helper. Any exception
 * becomes a failure result, and the result's toString is logged with infoEnd and returned.
 * createInvestPaperEntry instead checks permission, period, lock and submit status for one
 * organization, generates elimination entries from the given sheets, and reports counts and
 * messages in a map. generateInvestPaper filters the requested organizations by permission and
 * reports the refused ones beside the generator's own messages.
 */
package kd.fi.bcm.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.dto.InvCopyRatioRelationDTO;
import kd.fi.bcm.business.invest.api.dto.InvGenerateInvestDTO;
import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.invest.api.dto.InvRecalculateRatioRelationDTO;
import kd.fi.bcm.business.invest.api.dto.InvResultDTO;
import kd.fi.bcm.business.invest.api.dto.InvShareRelaDTO;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.api.helper.InvShareRelaHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvPaperGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class InvestMsServiceImpl implements InvestMsService {
    /**
     * Used by every method except createInvestPaperEntry; each of them calls startWatch on entry
     * and infoEnd just before returning, so the pair brackets one request.
     */
    private final WatchLogger log = BcmLogFactory.getWatchLogInstance( this.getClass() );

    /**
     * Saves one share relation described by a JSON string and returns the result's string form.
     * The result starts as an empty success and is replaced by the helper's result. It becomes a
     * failure naming the raw parameter when either the cast or the save throws.
     */
    public String addInvShareRela(final String param) {
        log.startWatch();
        InvShareRelaDTO dto = null;
        InvResultDTO result = InvResultDTO.success( "" );
        try {
            log.info( String.format( "InvestMsServiceImpl.addInvShareRela request param: %s", param ) );
            dto = JSONUtils.cast( param, InvShareRelaDTO.class );
            result = InvShareRelaHelper.save( dto );
        } catch (Exception e) {
            result = InvResultDTO.fail( String.format( "convert Json [%s] to InvShareRelaDTO error!", param ) );
            log.error( String.format( "InvestMsServiceImpl.addInvShareRela request error:%s", e ) );
        }
        String res = result.toString();
        log.infoEnd( String.format( "InvestMsServiceImpl.addInvShareRela request finish:%s", res ) );
        return res;
    }

    /**
     * Generates elimination entries for one organization from the sheet ids in properTies and
     * reports the outcome as a map with successCount, billCount, errorMsg and detailMsg, plus
     * InvSheetPaperResult on success. The keys model, scenario, year, period and org are read as
     * longs, and investPaperPks must hold a Set of Long. Failures raised inside the try, including
     * the business checks, end in the catch below and still return a map with successCount 0.
     */
    @Override
    public Map<String, Object> createInvestPaperEntry(Map<String, Object> properTies) {
        // 准备参数
        long modelId = LongUtil.toLong( properTies.get( "model" ) );
        long sceneId = LongUtil.toLong( properTies.get( "scenario" ) );
        long yearId = LongUtil.toLong( properTies.get( "year" ) );
        long periodId = LongUtil.toLong( properTies.get( "period" ) );
        long orgId = LongUtil.toLong( properTies.get( "org" ) );
        Set<Long> investPaperPks = (Set<Long>) properTies.get( "investPaperPks" );
        // 生成抵销分录
        Map<String, Object> returnMap = new HashMap<>( 4 );
        try {
            // The caller's permission on the adjustment list is checked before any organization,
            // period or status is read.
            AdjustmentServiceHelper.checkPermission( modelId, "bcm_rptadjust_list", "13X65LZQ=RM/" );
            // 获取组织节点，校验组织

            IDNumberTreeNode selectedOrgNode = MemberReader.findEntityMemberById( modelId, orgId );
            // The period-status check runs only when the model's CM012 parameter is true;
            // otherwise a closed data period does not block generation.
            if (ConfigServiceHelper.getBoolParam( modelId, "CM012" )) {
                if (!PeriodSettingHelper.checkPeriodStatus( modelId, selectedOrgNode.getNumber(), sceneId, yearId, periodId,
                        "datastatus")) {
                    // 当前组织数据期间已关闭,不能操作
                    throw new KDBizException( ResManager.loadKDString( "当前组织数据期间已关闭或未开启，无法进行操作。",
                            "InvestServiceHelper_6", "fi-bcm-business", new Object[0] ) );
                }
            }
            // 日常快照关闭或不存在
            if (MergeControlHelper.isQuoteLocked( modelId, sceneId, yearId, periodId, orgId )) {
                // 当前组织未开启版本化
                throw new KDBizException( ResManager.loadKDString( "当前组织未开启版本化。",
                        "InvestServiceHelper_7", "fi-bcm-business", new Object[0] ) );
            }
            // The merge status is read for the same model, scenario, year, period and
            // organization; a submitted flow blocks generation.
            McStatus mcStatus = MergeStatusHelper.getMcStatus( modelId, sceneId, yearId, periodId, orgId );
            if (mcStatus.getFlow().isSubmit()) {
                // 当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作
                throw new KDBizException( ResManager.loadKDString( "当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。",
                        "InvestServiceHelper_8", "fi-bcm-business", new Object[0] ) );
            }

            // 生成抵消分录sheet
            List<DynamicObject> sheetList = new ArrayList<>( investPaperPks.size() );
            // Only template.id and data are read for the requested sheets; these rows feed the
            // generator and are never saved themselves.
            sheetList.addAll( QueryServiceHelper.query( "bcm_invlimsheetentity",
                    "template.id,data", new QFBuilder( "id", "in", investPaperPks ).toArray() ) );
            InvElimSpreadGenerateService elimCreateService =
                    new InvElimSpreadGenerateService( modelId, sceneId, yearId, periodId,
                            orgId, sheetList );
            // p1 is the number of generated entries, p2 holds the template ids that succeeded, and
            // p3 holds an error message that is non-empty only on failure.
            Tuple<Integer, Set<Long>, String> result = elimCreateService.generate();
            // result.p3有值表示生成失败
            String errMsg = result.p3;
            // On failure nothing is saved and successCount is 0, while billCount still reports how
            // many sheets were requested; errorMsg and detailMsg carry the same text.
            if (StringUtils.isNotEmpty( errMsg )) {
                // 失败情况
                returnMap.put( "successCount", 0 );
                returnMap.put( "billCount", investPaperPks.size() );
                returnMap.put( "errorMsg", errMsg );
                returnMap.put( "detailMsg", errMsg );
            } else {
                Set<Long> successIds = result.p2;
                // Reloads full entities for the requested sheet ids so the "from" field can be changed
                // and saved; query rows from QueryServiceHelper are read-only.
                sheetList =
                        new ArrayList<>( Arrays.asList( BusinessDataServiceHelper.load( investPaperPks.toArray(),
                                BusinessDataServiceHelper.newDynamicObject( "bcm_invlimsheetentity" ).getDynamicObjectType() ) ) );
                // 已生成的暂存底稿来源改为手工
                sheetList.stream()
                        .filter( sheet -> successIds.contains( sheet.getLong( "template.id" ) )
                                && SheetStatusEnum.STORAGE.status().equals( sheet.getString( "from" ) ) )
                        .forEach( e -> e.set( "from", SheetStatusEnum.HAND.status() ) );
                // Every reloaded sheet is saved, changed or not. Only sheets whose template id is
                // among the successful ids and whose from is the STORAGE status were switched to
                // HAND. For example, with successIds {5}, a STORAGE sheet of template 5 becomes
                // HAND, while a sheet of template 6 keeps its value.
                SaveServiceHelper.save( sheetList.toArray( new DynamicObject[0] ) );
                // 全部成功情况
                returnMap.put( "successCount", successIds.size() );
                returnMap.put( "billCount", investPaperPks.size() );
                returnMap.put( "errorMsg", null );
                // Math.max keeps the shown entry count at zero or above, so a p1 of -1 prints 0.
                returnMap.put( "detailMsg",
                        String.format( ResManager.loadKDString( "生成%s个抵销分录,请进入调整抵销分录界面查看。", "InvestMsServiceImpl_1",
                                        "fi-bcm-mservice", new Object[0] ),
                                Math.max( result.p1, 0 ) ) );
                // 查询底稿生成结果
                Set<Long> temppks = new HashSet<>();
                // Template ids are collected from the sheets held in the generator's context and
                // used, with this organization's number, to look up the sheet paper results.
                elimCreateService.getCtx().getSheets()
                        .forEach( template -> temppks.add( template.getLong( "template.id" )) );
                returnMap.put( "InvSheetPaperResult", InvestServiceHelper.queryInvSheetPaperResult( modelId, sceneId, yearId, periodId,
                        Collections.singleton( selectedOrgNode.getNumber() ), temppks ) );
            }
        } catch (Throwable t) {
            // Any Throwable lands here, including the business exceptions thrown above; errorMsg
            // and detailMsg both get its text from AdjustmentServiceHelper.toString_Adj.
            returnMap.put( "successCount", 0 );
            returnMap.put( "billCount", investPaperPks.size() );
            returnMap.put( "errorMsg", AdjustmentServiceHelper.toString_Adj( t ) );
            returnMap.put( "detailMsg", AdjustmentServiceHelper.toString_Adj( t ) );
        }
        return returnMap;
    }

    /**
     * copyFromAnotherPeriod
     * 从其他期间复制持股比例关系
     */
    @Override
    public String copyFromAnotherPeriod(String param) {
        log.startWatch();
        InvMsResult invMsResult;
        try {
            log.info( String.format( "InvestMsServiceImpl.copyFromAnotherPeriod request param: %s", param ) );
            InvCopyRatioRelationDTO dto = JSONUtils.cast( param, InvCopyRatioRelationDTO.class );
            invMsResult = InvRelationSearchHelper.copyFromAnotherPeriod( dto );
        } catch (Exception e) {
            // An exception from either the JSON cast or the copy itself yields a PARAM_ERROR
            // failure whose data quotes the raw parameter; the exception is logged with its stack.
            log.error( String.format( "InvestMsServiceImpl.copyFromAnotherPeriod request error:%s", e.getMessage() ), e );
            invMsResult = InvMsResult.fail( InvMsResult.ResultEnum.PARAM_ERROR ).setData( String.format( "convert Json [%s] to InvCopyRatioRelationDTO error!", param ) );
        }
        String res = invMsResult.toString();
        log.infoEnd( String.format( "InvestMsServiceImpl.copyFromAnotherPeriod request finish:%s", res ) );
        return res;
    }

    /**
     * recalculateRatioRelation
     * 重新计算持股比例关系
     */
    @Override
    public String recalculateRatioRelation(String param) {
        log.startWatch();
        InvMsResult invMsResult;
        try {
            log.info( String.format( "InvestMsServiceImpl.recalculateRatioRelation request param: %s", param ) );
            InvRecalculateRatioRelationDTO dto = JSONUtils.cast( param, InvRecalculateRatioRelationDTO.class );
            invMsResult = InvRelationSearchHelper.recalculateRatioRelation( dto );
        } catch (Exception e) {
            // This is handled like the copy method: whether the cast or the recalculation threw,
            // the failure is a PARAM_ERROR carrying the raw parameter.
            log.error( String.format( "InvestMsServiceImpl.recalculateRatioRelation request error:%s", e.getMessage() ), e );
            invMsResult = InvMsResult.fail( InvMsResult.ResultEnum.PARAM_ERROR ).
                    setData( String.format( "convert Json [%s] to InvCopyRatioRelationDTO error!", param ) );
        }
        String res = invMsResult.toString();
        log.infoEnd( String.format( "InvestMsServiceImpl.recalculateRatioRelation request finish:%s", res ) );
        return res;
    }


    /**
     * 批量生成投资底稿
     */
    @Override
    public String generateInvestPaper(String param) {
        // Returns success with the generator's messages joined by newlines. It returns a
        // PARAM_ERROR when any id is null or either set is empty, and a BUSINESS_EXCEPTION with
        // the exception message when anything throws.
        log.startWatch();
        InvMsResult result = InvMsResult.success();
        try {
            log.info( String.format( "InvestMsServiceImpl.generateInvestPaper request param: %s", param ) );
            InvGenerateInvestDTO dto = JSONUtils.cast( param, InvGenerateInvestDTO.class );
            Long modelId = dto.getModelId();
            Long sceneId = dto.getScenarioId();
            Long yearId = dto.getYearId();
            Long periodId = dto.getPeriodId();
            Set<Long> orgNodes = dto.getOrgNodes();
            Set<String> templationSet = dto.getTemplationSet();
            // All four ids must be present and both sets non-empty; this is checked before any
            // permission lookup or generation.
            if (Objects.isNull( modelId ) || Objects.isNull( sceneId ) || Objects.isNull( yearId ) || Objects.isNull( periodId )
                    || CollectionUtils.isEmpty( orgNodes ) || CollectionUtils.isEmpty( templationSet )) {
                String msg = ResManager.loadKDString( "参数不能为空", "InvestMsServiceImpl_2", "fi-bcm-mservice", new Object[0] );
                result = InvMsResult.fail( InvMsResult.ResultEnum.PARAM_ERROR ).setMessage( msg );
            } else {
                // A copy of orgNodes is passed, so orgNodes keeps the full requested set used for
                // the difference below.
                Set<Long> hasPermOrg = InvRelationSearchService.dealNoPermOrg( new HashSet<>( orgNodes ), modelId );
                InvPaperGenerateService invPaperGenerateService =
                        new InvPaperGenerateService( modelId, sceneId, yearId, periodId );
                // resultMsg receives the refusal lines added below, so the list returned by
                // generatePaper has to accept additions.
                List<String> resultMsg = invPaperGenerateService.generatePaper( hasPermOrg, templationSet );
                String msg = ResManager.loadKDString( "合并节点【%s】无权或只读不能生成底稿", "InvelimSheetListPlugin_29", "fi-bcm-formplugin", new Object[0] );
                // Organizations requested but missing from hasPermOrg get one message each with
                // their member number. For example, requested {A, B, C} and permitted {A, C}
                // appends one line for B.
                Sets.SetView<Long> difference = Sets.difference( orgNodes, hasPermOrg );
                if (CollectionUtils.isNotEmpty( difference )) {
                    difference.stream().forEach( t -> {
                        IDNumberTreeNode member = MemberReader.findEntityMemberById( modelId, LongUtil.toLong( t ) );
                        resultMsg.add( String.format( msg, member.getNumber() ) );
                    } );
                }
                // The generator's messages and the refusal lines end up in one newline-separated
                // text.
                result.setData( String.join( "\n", resultMsg ) );
            }
        } catch (Exception e) {
            result = InvMsResult.fail( InvMsResult.ResultEnum.BUSINESS_EXCEPTION );
            result.setMessage( e.getMessage() );
            log.error( String.format( "InvestMsServiceImpl.generateInvestPaper request error:%s", e ) );
        }
        String res = result.toString();
        log.infoEnd( String.format( "InvestMsServiceImpl.generateInvestPaper request finish:%s", res ) );
        return res;
    }
}
