/*
 * Starts a data-collection run described by a DCContext. excute first resets the bcm_datacollect
 * status row of every requested organization/template pair to READY and saves one
 * bcm_collectrecord for the batch. It then dispatches the organizations. When the global
 * IS_OPENMQCAL switch is on, it packs organization ids into messages that each carry the whole
 * serialized context. Otherwise it submits one thread-pool task per organization. Messages come
 * back through excuteFromMQ. Both paths build a per-organization OrgDCContext with getOrgDCContext
 * and hand it to OrgDataCollectService.
 */
package kd.fi.bcm.spread.datacollect;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * @description: 支持单元格重收
 */
public class DataCollectService {

    /**
     * The anonymous tasks capture this context and read it when they run, which can be after
     * excute has returned.
     */
    private DCContext _ctx;

    public DataCollectService(DCContext _ctx) {
        this._ctx = _ctx;
    }

    /**
     * 执行入口
     *
     */
    public void excute() {
        // The reset deletes and recreates the status rows, so running it after dispatch could wipe
        // rows a task had already updated.
        setStatusREADY();/**先更新状态，再采集**/
        int excsise = 0;// 任务数
        List<Long> orgs = new ArrayList<>();
        for (long org : _ctx.getMap().keySet()) {
            if (ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPENMQCAL.getNumber())) {
                int tmpsize = _ctx.getMap().get(org).size();
                excsise += tmpsize;
                // excsise sums the template counts of the organizations in the pending message.
                // Once adding one pushes it past 5, the pending list is published first. For
                // example, with counts 2, 3 and 4, the sum reaches 5 and then 9, so [org1, org2]
                // is sent and org3 starts a new message. An organization with more than 5
                // templates still ends up alone in a message.
                if (excsise > 5) {// 单条消息累计的组织模板任务数超过上限时先发送
                    if (!orgs.isEmpty()) {
                        MQCommonPublisher.publishDataCollect(orgs, ObjectSerialUtil.toByteSerialized(_ctx));
                    }
                    orgs.clear();
                    // Reset to the current organization's count rather than zero, because that
                    // organization becomes the first entry of the new message.
                    excsise = tmpsize;
                }
                orgs.add(org);
                continue;
            }

            // On the thread-pool path each organization runs on its own, and excute does not wait
            // for any of them.
            ThreadPoolService.runDataCollectThread(new IRunner() {
                @Override
                public void doRun() {
                    new OrgDataCollectService(getOrgDCContext(org, _ctx)).excute();
                }

            });

        }
        // Sends the last partial batch. The list is always empty when the switch is off.
        if (!orgs.isEmpty()) {
            MQCommonPublisher.publishDataCollect(orgs, ObjectSerialUtil.toByteSerialized(_ctx));
        }


    }

    /**
     * _ctxs is the serialized DCContext from the message. The method blocks until every listed
     * organization's task has counted down the latch, whether that task succeeded or failed.
     */
    public static void excuteFromMQ(List<Long> orgIds, String _ctxs) {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, DataCollectService.class);
        DCContext _ctx = (DCContext) ObjectSerialUtil.deSerializedBytes(_ctxs);
        try {
            CountDownLatch latch = new CountDownLatch(orgIds.size());
            for (long org : orgIds) {
                ThreadPoolService.runDataCollect4OrgThread(() -> {
                    try {
                        OrgDCContext dct = getOrgDCContext(org, _ctx);
                        new OrgDataCollectService(dct).excute();

                    } catch (Exception e) {
                        // Errors are logged per organization so one failure does not stop the
                        // others, and the finally block keeps the latch count correct.
                        logger.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
                    } finally {
                        latch.countDown();
                    }

                });
            }
            latch.await();
        } catch (Exception e) {
            logger.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }
    }

    /**
     * Copies the run's model, scenario, year and period, and adds the organization found by id in
     * the model's member cache together with its base member id.
     */
    private static OrgDCContext getOrgDCContext(long org, DCContext _ctx) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(_ctx.getModelNum(), org);
        OrgDCContext dct = new OrgDCContext(SimpleItem.newOne(_ctx.getModelId(), _ctx.getModelNum()),
            SimpleItem.newOne(_ctx.getScenarioId(), _ctx.getScenariodNum()),
            SimpleItem.newOne(_ctx.getFyId(), _ctx.getFyNum()),
            SimpleItem.newOne(_ctx.getPeriodId(), _ctx.getPeriodNum()),
            SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()));
        dct.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgNode.getId()));
        if (_ctx.getMap().get(org) == null) {
            dct.setWithoutTmp(true);
        }
        dct.setSort(_ctx.isSort());
        dct.setReCollect(_ctx.isReCollect());
        dct.setHasDim(_ctx.isHasDim());
        // Copied into a new list so the per-organization context does not hold a live view of the
        // shared Guava multimap.
        List<Long> allTempIds = new ArrayList<>(_ctx.getMap().get(org));
        dct.setAllExcuteTempIds(allTempIds);
        // The on-screen selection for this organization is passed on only when re-collect is off
        // and a selection exists for it.
        if (!_ctx.isReCollect() && _ctx.getRealSelectRow() != null && _ctx.getRealSelectRow().containsKey(org)) {
            dct.setRealselectTmp(_ctx.getRealSelectRow().get(org));
        }
        dct.setGroup(_ctx.getGroup());
        dct.setNoPermOrgs(_ctx.getNoPermOrgs());
        dct.setRateOgrs(_ctx.getRateOrgs());
        return dct;
    }

    /**
     * 初始化记录状态为已准备
     */
    private void setStatusREADY() {
        // Organizations and templates are filtered separately, so rows for pairs that were never
        // requested can be loaded too. The loop below acts only on requested pairs.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _ctx.getModelId());
        builder.add("scenario", "=", _ctx.getScenarioId());
        builder.add("fy", "=", _ctx.getFyId());
        builder.add("period", "=", _ctx.getPeriodId());
        builder.add("org.id", "in", _ctx.getMap().keySet());
        builder.add("template.id", "in", _ctx.getMap().values());
        String selectFields = "id,org.id,template.id";
        DynamicObjectCollection dys =
                QueryServiceHelper.query("bcm_datacollect", selectFields, builder.toArray());

        List<Long> deleteIds = new ArrayList<>();
        List<DynamicObject> saves = new ArrayList<>();
        // Indexes the loaded rows by (organization, template). If several rows share a pair, the
        // later one replaces the earlier in the table, and only its id is deleted.
        Table<Long, Long, DynamicObject> colres = HashBasedTable.create();
        if (!dys.isEmpty()) {
            for (DynamicObject obj : dys) {
                colres.put(obj.getLong("org.id"), obj.getLong("template.id"), obj);
            }

        }
        for (long org : _ctx.getMap().keySet()) {
            for (long tmp : _ctx.getMap().get(org)) {
                if (colres.contains(org, tmp)) {
                    deleteIds.add(colres.get(org, tmp).getLong("id"));
                }
                // A fresh READY row is built for every requested pair, replacing any old row
                // instead of updating it.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
                dynamicObject.set("org", org);
                dynamicObject.set("template", tmp);
                DataCollectServiceHelper.fixStatusComMsg(dynamicObject, _ctx);
                dynamicObject.set("collectstatus", DataCollectRecordEnum.READY.index);
                dynamicObject.set("group", _ctx.getGroup());
                saves.add(dynamicObject);
            }
        }
        // Old rows are deleted before the new ones are saved, so a pair's old and new rows are not
        // stored at the same time.
        DeleteServiceHelper.delete("bcm_datacollect", new QFilter[] {new QFilter("id", "in", deleteIds)});
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.get(0).getDataEntityType(), saves.toArray());
            createRecord(saves);
        }
    }

    private void createRecord(List<DynamicObject> saves) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_collectrecord");
        record.set("model", _ctx.getModelId());
        record.set("group", _ctx.getGroup());
        // count and remainder both start at the number of new status rows.
        record.set("count", saves.size());
        record.set("remainder", saves.size());
        record.set("scenario", _ctx.getScenarioId());
        record.set("year", _ctx.getFyId());
        record.set("period", _ctx.getPeriodId());
        // The creator is taken from the current request, not from the user id stored in the
        // context.
        record.set("creator", RequestContext.get().getUserId());
        BusinessDataWriter.save(record.getDataEntityType(), new Object[] {record});
    }

}
