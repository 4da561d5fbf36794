/*
 * Wraps the data-collection services for form plugins. doCollect resolves members from the view
 * point and builds an organisation context for a single template. It runs the collection and
 * returns that context with the success and failure counts copied onto it. easyBatchExecuteDCNew
 * builds a context from an organisation-to-template multimap and reports the outcome in an
 * ApiResponseModel instead of throwing. The other methods query dimension numbers grouped by
 * member model, a template's page-member bound, and one member row.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.OrgDataCollectService;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** 界面取数：单组织单模板采集、页面维成员范围 */
public class DataCollectUtil extends kd.fi.bcm.business.util.DataCollectUtil {

    /** 按视角（维度编码 -> 成员编码）对一个组织的一张模板取数 */
    public static OrgDCContext doCollect(Long templateId, Long orgId, String modelNumber, Long modelId,
            Map<String, String> viewPoint, boolean hasDim, SpreadManager sm) {
        // Each lookup uses the member number stored in viewPoint under the system dimension's
        // number. The constructor below calls getId on all four results, so each member must be
        // found or a NullPointerException follows.
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelNumber, viewPoint.get(SysDimensionEnum.Scenario.getNumber()));
        IDNumberTreeNode year = MemberReader.findFyMemberByNum(modelNumber, viewPoint.get(SysDimensionEnum.Year.getNumber()));
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelNumber, viewPoint.get(SysDimensionEnum.Period.getNumber()));
        // The organisation is looked up by id, unlike scenario, year and period, which are looked
        // up by number.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, orgId);
        OrgDCContext ctx = new OrgDCContext(SimpleItem.newOne(modelId, modelNumber),
                SimpleItem.newOne(scenario.getId(), scenario.getNumber()), SimpleItem.newOne(year.getId(), year.getNumber()),
                SimpleItem.newOne(period.getId(), period.getNumber()), SimpleItem.newOne(org.getId(), org.getNumber()));
        ctx.setHasDim(hasDim);
        // Recollect and no-sort are fixed here, while the batch method takes both from its caller.
        ctx.setReCollect(true);
        ctx.setSort(false);
        ctx.setSpreadManager(sm);
        // The same single template id fills both the execution list and the real selection.
        ctx.setAllExcuteTempIds(Collections.singletonList(templateId));
        ctx.setRealselectTmp(Collections.singleton(templateId));
        OrgDataCollectService service = new OrgDataCollectService(ctx);
        service.excute();
        // The counts are read after excute returns and stored on the context, which is the only
        // thing the method returns.
        ctx.setSuccessacctSum(service.getSuccessacctSum());
        ctx.setFailacctSum(service.getFailacctSum());
        return ctx;
    }

    /**
     * 按 组织 -> 模板 批量取数；logId 作为本批执行的分组标识。
     * 失败时 backData 为异常（业务异常）或其信息。
     */
    public static ApiResponseModel easyBatchExecuteDCNew(Multimap<Long, Long> orgTemplates, DynamicObject model, DynamicObject scenario,
            DynamicObject year, DynamicObject period, boolean reCollect, boolean sort, Multimap<Long, Long> realSelectRow, Long logId) {
        ApiResponseModel response = new ApiResponseModel();
        try {
            // item reads id and number from each row, so all four objects must be non-null. A
            // NullPointerException from them is caught below like a service failure.
            DCContext ctx = new DCContext(item(model), item(scenario), item(year), item(period), orgTemplates);
            ctx.setReCollect(reCollect);
            ctx.setSort(sort);
            ctx.setRealSelectRow(realSelectRow);
            // A null logId leaves the group unset by this method.
            if (logId != null) {
                ctx.setGroup(logId);
            }
            new DataCollectService(ctx).excute();
            response.setSuccess(true);
            response.setBackData(ctx.getResult());
        } catch (RuntimeException e) {
            response.setSuccess(false);
            // String.valueOf turns a null message into the text "null", so backData is never null
            // on failure.
            response.setBackData(e instanceof KDBizException ? e : String.valueOf(e.getMessage()));
        }
        return response;
    }

    private static SimpleItem item(DynamicObject dy) {
        return SimpleItem.newOne(dy.getLong("id"), dy.getString("number"));
    }

    /** 维度id对应的维度编码，按成员模型归类 */
    public static void getDimNum(Set<Long> dimIds, Map<String, Set<String>> dimNums) {
        // Null or empty input returns at once and leaves dimNums unchanged, so no query is built
        // with an empty IN list.
        if (dimIds == null || dimIds.isEmpty()) {
            return;
        }
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel", new QFilter[]{new QFilter("id", "in", dimIds)})) {
            // Rows are grouped by member model into sets, so a number appears once per model.
            // Example: dimensions n1 and n2 with model A and n3 with model B give {A=[n1,n2],
            // B=[n3]}.
            dimNums.computeIfAbsent(dim.getString("membermodel"), k -> new HashSet<>(4)).add(dim.getString("number"));
        }
    }

    /** 模板页面维上该成员的范围，未设置为本身（10） */
    public static int getMemberBound(long memberId, long templateId, Long modelId) {
        // The filter on pagemembentry.pagemembid narrows the entry rows to the given member, so
        // the bound read belongs to that member's page row.
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", templateId), new QFilter("model", "=", modelId),
                new QFilter("pagemembentry.pagemembid", "=", memberId)};
        DynamicObject row = QueryServiceHelper.queryOne("bcm_templateentity", "pagemembentry.membbound", filters);
        // A missing row and a stored bound of 0 both give 10; any other stored value is returned
        // unchanged. Example: 0 gives 10, 20 gives 20.
        return row == null || row.getInt("pagemembentry.membbound") == 0 ? 10 : row.getInt("pagemembentry.membbound");
    }

    /** 成员（含所属维度） */
    public static DynamicObject getDim(long memberId, String memberModel) {
        // memberModel names the entity to load from; only id, number and dimension are requested.
        return BusinessDataServiceHelper.loadSingle(memberId, memberModel, "id,number,dimension");
    }
}
