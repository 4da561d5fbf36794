/*
 * Lists investment change types (bcm_invchangetype) for the model passed in the "model" custom
 * parameter. setFilter shows that model's non-preset rows plus the global preset rows, keeping one
 * row per number. afterCreateNewData caches the model id in the page cache. When the delete
 * toolbar item is clicked, beforeItemClick cancels the delete if any selected row is preset or is
 * referenced by a paper template or an org dimension member, and reports every reason at once.
 * After any operation, the model's change type setting cache is cleared.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 业务变更类型列表插件
 */
public class InvChangeTypeListPlugin extends AbstractBaseListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Object modelid = this.getView().getFormShowParameter().getCustomParam("model");
        //获取全局预置数据，按编码去重
        DynamicObjectCollection changetypes = QueryServiceHelper.query("bcm_invchangetype", "id,number",
                new QFilter[]{new QFilter("model", "=", 0L).and("isdefault", "=", "1")},"createtime");
        // The TreeSet compares only by number and never replaces an element already held, so with
        // rows ordered by createtime the earliest row per number wins. For example, preset rows
        // "A"(t1) and "A"(t2) keep only t1's id. The filter added below reads as (this model and
        // not preset) or (model 0 and id among the kept ids).
        List<DynamicObject> collect = changetypes.stream().collect(Collectors
                .collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(type -> type.getString("number")))),
                        ArrayList::new));
        //显示当前模型的非预置数据，以及去重后的全局预置数据
        e.getQFilters().add(new QFilter("model","=",modelid)
                .and("isdefault","!=","1")
                .or(new QFilter("model","=",0L)
                        .and("id","in",collect.stream().map(coll->coll.getLong("id")).collect(Collectors.toList()))));
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Object modelid = this.getView().getFormShowParameter().getCustomParam("model");
        // Without a model parameter nothing is cached.
        if (modelid != null) {
            getPageCache().put("KEY_MODEL_ID", modelid.toString());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        //删除前要先判断是否引用
        if ("bar_del".equals(key)) {
            BillList billlist = (BillList) this.getControl("billlistap");
            Map<Object, String> idNumberMap = billlist.getSelectedRows().stream().collect(Collectors.toMap(e -> e.getPrimaryKeyValue(), e -> e.getNumber()));
            Set<Object> ids = idNumberMap.keySet();
            QFBuilder qf = new QFBuilder("id", "in", ids);
            // Only the selected rows that are preset come back here, so one hit is enough to block
            // the whole delete.
            qf.and("isdefault","=",true);
            DynamicObjectCollection defaultdata = QueryServiceHelper.query("bcm_invchangetype", "id", qf.toArray());
            boolean hasDefault = !defaultdata.isEmpty();
            if(hasDefault) {
                // At most three preset numbers are named in the error.
                String numbermsg = buildMsg(idNumberMap,defaultdata.stream().map(t->t.get("id")),defaultdata.size());
                String msg = String.format(ResManager.loadKDString("[%s]为预置数据，不可删除！","InvChangeTypeListPlugin_0","fi-bcm-formplugin",new Object[0]),numbermsg);
                this.getView().showErrorNotification(msg);
                evt.setCancel(true);
                // Returning here skips the reference checks, so a preset row is reported only as
                // preset.
                return;
            }

            long modelId = getModelId();
            Set<String> numbers = billlist.getSelectedRows().stream().map(ListSelectedRow::getNumber).collect(Collectors.toSet());
            // Both checks below append to this shared list, so the user sees every blocking
            // reference together rather than only the first.
            List<String> checkRs = new ArrayList<>(16);
            paperUseCheck(modelId, numbers, checkRs);
            orgUseCheck(modelId, numbers, checkRs);
            if(!checkRs.isEmpty()){
                String deleteFail = ResManager.loadKDString("删除失败。", "InvChangeTypeListPlugin_3", "fi-bcm-formplugin",
                        new Object[0]);
                // Each reason is shown on its own line under one "delete failed" title.
                this.getView().showConfirm(deleteFail, String.join("\n", checkRs), MessageBoxOptions.OK, ConfirmTypes.Default,  null);
                evt.setCancel(true);
            }
        }

    }

    /**
     * 组织维度成员变更类型使用情况
     */
    private void orgUseCheck(long modelId, Set<String> numbers, List<String> checkRs) {
        // The callback runs once for each reference found and receives the change type number and
        // the org member's long number.
        OrgServiceHelper.checkChangeTypeUsed(modelId, numbers, (changeTypeNumber, orgLongNumber) -> {
            String msg = String.format(ResManager.loadKDString("[%1$s]已被组织维度成员[%2$s]业务变更类型引用", "InvChangeTypeListPlugin_2", "fi-bcm-formplugin",
                            new Object[0]), changeTypeNumber,
                    orgLongNumber);
            checkRs.add(msg);
        });
    }

    /**
     * 权益抵销底稿的使用情况
     */
    private void paperUseCheck(long modelId, Set<String> numbers, List<String> checkRs) {
        // Paper templates refer to relation types by id, so the selected numbers are turned into
        // ids first. The callback's id is then mapped back to its number for the message.
        Map<Long, String> relationTypeId2Numbers = InvRelationTypeHelper.getIdsByNumber(modelId, numbers);
        PaperTemplateService.checkRelationTypeUsed(relationTypeId2Numbers.keySet(), (paperNumber, relationTypeId) -> {
            String msg = String.format(ResManager.loadKDString("[%1$s]已被权益抵销底稿模板【%2$s】引用", "InvChangeTypeListPlugin_4", "fi-bcm-formplugin",
                            new Object[0]), relationTypeId2Numbers.get(relationTypeId),
                    paperNumber);
            checkRs.add(msg);
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // This runs after every operation on the list, not only delete, so cached change type
        // settings for the model are always refreshed.
        InvestServiceHelper.clearInvChangetypeSettingCache(getModelId());
    }

    /**
     * Builds the comma-joined list of the first three numbers, looked up by id, and adds "..."
     * when sz exceeds three. For example, five ids give "A,B,C..." and three ids give "A,B,C".
     */
    private String buildMsg(Map<Object, String> idNumberMap, Stream<Object> stream, int sz) {
        StringJoiner idmsg = new StringJoiner(",");
        stream.limit(3).forEach(id->idmsg.add(idNumberMap.get(id)));
        return sz>3?idmsg.toString()+"...":idmsg.toString();
    }

}
