/*
 * Keeps the bcm_taskstatus records in step with task configuration, template distribution and
 * report status. Each record is identified by task, template, organisation, root task, year,
 * period, currency, scenario and model. Each refresh entry point turns its input (a model,
 * templates, organisations or task objects) into a set of task ids and passes it to one private
 * routine. That routine builds the expected keys, compares them with the stored records, saves the
 * new records and deletes the stale ones. The other methods copy status between t_bcm_report and
 * t_bcm_taskstatus: synchronizeTaskStatusForPK pushes report status into the status records, and
 * the two completeOrUndo methods mark or unmark completion on both tables.
 */
package kd.fi.bcm.business.serviceHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.task.MyTaskServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TaskStatusEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 我的任务数据处理
 * 
 */
public class MyTaskStatusHelper {

    /**
     * Action key for marking items complete. Both completion methods test the key against this
     * same literal, and any other key takes the unmark branch.
     */
    public static final String COMPLETE_KEY = "itemmark";
    /**
     * Action key for removing a completion mark. Apart from the completion-time check in
     * completeOrUndo, any key that is not COMPLETE_KEY is handled as this one.
     */
    public static final String UNCOMPLETE_KEY = "itemunmark";

    /**
     * 刷新整个模型
     * 
     * @param modelID
     */
    public static void refreshTaskStatusRecord4Model(String modelID) {
        // Collects the templates distributed anywhere in the model and refreshes every task that
        // uses them. Progressed status records are held, because the template path passes isHold
        // as true.
        String selectFields = "template";
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter[] filters = new QFilter[] { modelFilter };
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_distributionentity", selectFields, filters);
        // Returning early also keeps an empty id list away from genUniqueLongKey, which reads its
        // first element without checking.
        if (dcs == null || dcs.size() <= 0)
            return;
        // The set drops duplicates, since one template can appear in several distribution rows.
        Set<Long> templetes = new HashSet<>();
        Long[] templeteids = new Long[0];
        for (DynamicObject doc : dcs) {
            templetes.add(doc.getLong("template"));
        }
        templeteids = templetes.toArray(templeteids);
        refreshTaskStatusRecord4TempleteID(templeteids);
    }

    /**
     * 按模板刷新
     * 
     * @param templateids
     */
    public static void refreshTaskStatusRecord4TempleteID(Long[] templateids) {
        // Finds every task that lists one of the templates in t_bcm_taskdisptem. The ids are
        // joined straight into the SQL text, so templateids must hold at least one element.
        StringBuilder query4Task = new StringBuilder();
        query4Task.append("select distinct fid from t_bcm_taskdisptem where ftemplateId in  (")
                .append(MyTaskStatusHelper.genUniqueLongKey(templateids)).append(')');
        Set<Long> taskids = new HashSet<>();
        try (DataSet result = DB.queryDataSet("MyTaskStatusHelper", BCMConstant.DBROUTE,
                query4Task.toString(), null)) {
            for (Iterator<Row> memberIt = result.iterator(); memberIt.hasNext();) {
                Row memberRow = memberIt.next();
                Long id = memberRow.getLong("fid");
                taskids.add(id);
            }
        }
        // isHold is true here, so status records whose report status is anything but UNWEAVE are
        // kept even when no distribution still produces them.
        refreshTaskStatusRecord4TaskId(taskids, true);
    }

    /**
     * 根据组织ID集合刷新我的任务数据
     * @param memberids
     */
    public static void refreshTaskStatusRecord4OrgIDs(Long[] memberids) {
        // Finds the tasks that already have status rows for any of the given organisations, then
        // refreshes those tasks without holding progressed records. memberids must be non-empty
        // for the IN list.
        DBRoute dbRoute = new DBRoute("bcm");
        StringBuilder query4Task = new StringBuilder();
        query4Task.append("select distinct freporttaskid from t_bcm_taskstatus where fentityId in  (")
                .append(MyTaskStatusHelper.genUniqueLongKey(memberids)).append(')');
        Set<Long> taskids = new HashSet<>();
        try (DataSet result = DB.queryDataSet("MyTaskStatusHelper", dbRoute, query4Task.toString(), null)) {
            for (Iterator<Row> memberIt = result.iterator(); memberIt.hasNext();) {
                Row memberRow = memberIt.next();
                Long id = memberRow.getLong("freporttaskid");
                taskids.add(id);
            }
        }
        refreshTaskStatusRecord4TaskId(taskids,false);
    }

    /**
     * 刷新任务综合数据 根据Task，重新处理
     *
     * @param tasks
     */
    public static void refreshTaskStatusRecord(DynamicObject[] tasks) {
        // Only the ids are taken from the passed tasks; the refresh reloads the task configuration
        // by id itself.
        Set<Long> taskids = new HashSet<>(tasks.length);
        for (DynamicObject task : tasks) {
            Long id = task.getLong("id");
            taskids.add(id);
        }
        refreshTaskStatusRecord4TaskId(taskids,false);
    }

    /**
     * 刷新任务综合数据 根据Task，重新处理
     * 
     * @param tasks
     */
    public static void refreshTaskStatusRecord(DynamicObjectCollection tasks) {
        // Same as the array overload. The set removes tasks passed more than once.
        Set<Long> taskids = new HashSet<>();
        for (DynamicObject task : tasks) {
            Long id = task.getLong("id");
            taskids.add(id);
        }
        refreshTaskStatusRecord4TaskId(taskids,false);
    }

    /**
     * Reconciles the status records for the given tasks in four passes. First it builds the
     * expected keys from each task's templates and the organisations those templates are dispensed
     * to. Then it loads the existing records under the same key format and marks the matches.
     * Unmatched expected keys become inserts, and unmatched records become deletes. When isHold is
     * true, existing records whose report status is not UNWEAVE are marked to keep, so they
     * survive even without a matching key.
     */
    private static void refreshTaskStatusRecord4TaskId(Set<Long> taskids,boolean isHold) {
        //待新增的状态数据keys 
        List<String> sourceKey4Temple = new ArrayList<>();

        //待删除的状态数据Keys 
        List<String> deleteStatus = new ArrayList<>();

        // Loads only the fields this routine reads, for all tasks in one call.
        QFilter filter = new QFilter("id", "in", taskids);
        QFilter[] filters = new QFilter[] { filter };
        DynamicObject[] taskColl = BusinessDataServiceHelper.load("bcm_taskconfig",
                "id,model,tasktype,taskcatalog,templates.template", filters);
        // tempId2Tasks maps a template to the tasks using it. model2TempIdMap groups templates by
        // model, so distribution is resolved once per model. taskCatalogMap maps a task to its
        // catalog. taskcataParams holds one parameter row per catalog.
        Map<Long, Set<Long>> tempId2Tasks = new HashMap<>();
        Map<String, Set<Long>> model2TempIdMap = new HashMap<>();
        Map<Long, DynamicObject> taskcataParams = new HashMap<>();
        Map<Long, Long> taskCatalogMap = new HashMap<>();
        for (DynamicObject task : taskColl) {
            Long taskId = task.getLong("id");
            String taskType = task.getString("tasktype");
            // Only REPORT and UNFITASK tasks enter the maps. Other task types produce no expected
            // keys, so their existing records fall into the delete list unless isHold keeps them.
            if (taskType.equals(String.valueOf(TaskTypeEnum.REPORT.getValue()))
                    || taskType.equals(String.valueOf(TaskTypeEnum.UNFITASK.getValue()))) {
                // The catalog is read as a referenced object, so these task types are expected to
                // have one set.
                long taskCatalogId = ((DynamicObject) task.get("taskcatalog")).getLong("id");
                taskCatalogMap.put(taskId, taskCatalogId);
                DynamicObjectCollection templates = task.getDynamicObjectCollection("templates");
                // The model id is kept as a String map key and parsed back with Long.valueOf when
                // its model is processed.
                String modelId = task.getString("model.id");
                for (DynamicObject template : templates) {
                    Set<Long> tempIdSet = model2TempIdMap.computeIfAbsent(modelId, key -> new HashSet<>());
                    Long tmpId = template.getLong("template.id");
                    tempIdSet.add(tmpId);
                    Set<Long> taskIdSet = tempId2Tasks.computeIfAbsent(tmpId, key -> new HashSet<>());
                    taskIdSet.add(taskId);
                }
            }

        }
        // Parameter rows supply the year, period, scenario and currency for each catalog. If a
        // catalog has several rows, the last one read replaces the earlier ones in taskcataParams.
        String paramFields = MyTaskServiceHelper.getTaskParamMemAndDimSelector();
        QFilter rootfilter = new QFilter("taskcatalog", "in", taskCatalogMap.values());
        QFilter[] paramsFilter = new QFilter[] { rootfilter };
        DynamicObjectCollection params = QueryServiceHelper.query("bcm_taskparam", paramFields, paramsFilter);
        for (DynamicObject param : params) {
            taskcataParams.put(param.getLong("taskcatalog"), param);
        }
        // Root tasks are the task rows numbered root inside the same catalogs. Each catalog maps
        // to one root id, and again the last row read wins.
        QFilter rootNumberfilter = new QFilter("number", "=", "root");
        QFilter[] rootfilters = new QFilter[] { rootfilter, rootNumberfilter };
        DynamicObjectCollection rootTasks = QueryServiceHelper.query("bcm_taskconfig", "id,taskcatalog", rootfilters);
        Map<Long, Long> taskCatalogRootMap = new HashMap<>();
        for (DynamicObject rootTask : rootTasks) {
            taskCatalogRootMap.put(rootTask.getLong("taskcatalog"), rootTask.getLong("id"));
        }
         // For each model: resolve the organisations per template, look up their currencies, then
         // emit one expected key per task, template and organisation.
         for(Map.Entry<String, Set<Long>> entry: model2TempIdMap.entrySet()) {
                Long modelId = Long.valueOf(entry.getKey());
           Map<Long, Set<Long>>  tempId2Orgs = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, entry.getValue());
           //获取所有报表组织及其币种
           Set<Long> orgSet = new HashSet<>();
           for (Set<Long> orgs : tempId2Orgs.values()) {
               orgSet.addAll(orgs);
           }
           // An organisation can return several rows, one per currency change record. Rows with an
           // expiry date go into oCyOuterMap, keyed by that date in epoch milliseconds. A row
           // without one becomes the organisation's undated currency in oCyMap.
           DynamicObjectCollection orgCyColl = QueryServiceHelper.query("bcm_entitymembertree", "id,currencychangerds.currencyexpdate,currencychangerds.currencyrds.number", new QFilter[] { new QFilter("id", "in", orgSet)});
           Set<String> cyNumbers = new HashSet<>();
           Map<Long, Map<Long,String>> oCyOuterMap =new HashMap<>(); 
           Map<Long, String> oCyMap =new HashMap<>(); 
           for (DynamicObject orgCy : orgCyColl) {
               long orgId = orgCy.getLong("id");
               String currencyNum = orgCy.getString("currencychangerds.currencyrds.number");
               cyNumbers.add(currencyNum);
                  Timestamp expdate =   (Timestamp)orgCy.get("currencychangerds.currencyexpdate");
                 if(expdate!=null) {
                   Map<Long,String> oCyInnerMap = oCyOuterMap.get(orgId);
                   if(oCyInnerMap==null) {
                      oCyInnerMap = new HashMap<Long, String>();
                      oCyOuterMap.put(orgId, oCyInnerMap);
                   }
                   oCyInnerMap.put(expdate.getTime(), currencyNum);
                 }else {
                  oCyMap.put(orgId, currencyNum);
                 }
           }
           // Converts currency numbers into currency member ids, restricted to the current model.
           DynamicObjectCollection currencyDyColl = QueryServiceHelper.query("bcm_currencymembertree", "id,number", new QFilter[] { new QFilter("number", "in", cyNumbers), new QFilter("model", "=", modelId) });
           Map<String,Long> orgCyMap = new HashMap<>();
           for (DynamicObject cy : currencyDyColl) {
            orgCyMap.put(cy.getString("number"), cy.getLong("id"));
           }
            for (Map.Entry<Long, Set<Long>> id2Org : tempId2Orgs.entrySet()) {

                // For each dispensed template, every task that uses it is paired with every
                // organisation the template reaches.
                Set<Long> taskIds = tempId2Tasks.get(id2Org.getKey());
                for (Long taskId : taskIds) {
                    // When a catalog has no root task, String.valueOf of the null Long gives the
                    // text null, and that text is what goes into the key.
                    String rootId = String.valueOf(taskCatalogRootMap.get(taskCatalogMap.get(taskId)));
                    for (Long orgId : id2Org.getValue()) {
                        // Organisations get no key when their task's catalog has no parameter row.
                        DynamicObject param = taskcataParams.get(taskCatalogMap.get(taskId));
                        if (param == null)
                            continue;
                        Long yearL = param.getLong("year");
                        Long periodL = param.getLong("period");
                        String period = String.valueOf(periodL);
                        String scenario = String.valueOf(param.getLong("scenario"));
                        String fy = String.valueOf(yearL);
                        Long currencyid = param.getLong("currency");
                        // A parameter currency numbered EC follows the organisation's own
                        // currency. The code first looks for a change record whose expiry equals
                        // the last date of the parameter period. If none is found, it uses the
                        // undated currency. Otherwise the parameter currency id stays. For
                        // example, if that period's last date and a record's expiry are the same
                        // instant and the record says USD, currencyid becomes this model's USD
                        // member id.
                        if ("EC".equals(param.getString("currency.number"))) {
                           //设置跟随币种
                             boolean idSeted = false;
                             Long periodTime = PeriodUtils.getPeriodLastDate(yearL, periodL).getTime();
                           Map<Long,String> oCyInnerMap =  oCyOuterMap.get(orgId);
                           if(oCyInnerMap!=null) {
                               String currencyNum = oCyInnerMap.get(periodTime);
                               Long curId = orgCyMap.get(currencyNum);
                               if(curId!=null) {
                                   currencyid=curId;
                                   idSeted=true;
                               }
                           }
                           if(!idSeted) {
                               String currencyNum = oCyMap.get(orgId);
                               Long curId = orgCyMap.get(currencyNum);
                               if(curId!=null) {
                                   currencyid=curId;
                               } 
                           }
                        }
                        // The field order (task, template, organisation, root, year, period,
                        // currency, scenario, model) must match the keys built from existing
                        // records below. It must also match the split indexes 0 to 8 used when
                        // inserting.
                        sourceKey4Temple.add(genUniqueKey(taskId.toString(), id2Org.getKey().toString(),
                                orgId.toString(), rootId, fy, period, currencyid.toString(), scenario, modelId.toString()));
                    }
                }
            }
        }
        //查询出本次要处理的任务下的状态集
        QFilter statusfilter = new QFilter("reporttask", "in", taskids);
        // Maps each existing record's key to its id, or to the marker 1 for records that must
        // stay.
        Map<String, String> statusKey4All = new HashMap<>();
        QFilter[] statusfilters = new QFilter[] { statusfilter };
        DynamicObjectCollection statusColl = QueryServiceHelper.query("bcm_taskstatus",
                "id, entity,reporttask,template,root,fy,period,currency,scenario,model,reportstatus", statusfilters);
        for (DynamicObject status : statusColl) {
            String id = status.getString("id");
            String rootId = status.getString("root");
            String taskId = status.getString("reporttask");
            String fy = status.getString("fy");
            String period = status.getString("period");
            String modelId = status.getString("model");
            String currencyId = status.getString("currency");
            String org = status.getString("entity");
            String templeId = status.getString("template");
            String scenario = status.getString("scenario");
            String reportStatus = status.getString("reportstatus");
            // With isHold false, every existing record is a deletion candidate until an expected
            // key matches it.
            if(isHold && !ReportStatusEnum.UNWEAVE.status().equals(reportStatus)) {
                //相关的报表状态非“未编制”，不允许删除
                statusKey4All.put(genUniqueKey(taskId, templeId, org, rootId, fy, period, currencyId, scenario, modelId),
                        "1");
            }else {
                statusKey4All.put(genUniqueKey(taskId, templeId, org, rootId, fy, period, currencyId, scenario, modelId),
                        id);
            }
        }

        //待插入内容
        List<String> addTempleStatus = new ArrayList<>();

        //计算待插入Key与待删除Key
        for (String source : sourceKey4Temple) {
            // A matched key overwrites its value with 1, so the record survives. An expected key
            // with no record becomes an insert.
            if (statusKey4All.containsKey(source)) {
                statusKey4All.put(source, "1");
            } else {
                addTempleStatus.add(source);
            }
        }
        // Runs after all matching is done. Only records that were neither matched nor held still
        // carry their real id here.
        statusKey4All.forEach(new BiConsumer<String, String>() {

            @Override
            public void accept(String t, String u) {
                if (!"1".equals(u)) {
                    deleteStatus.add(u);//未出现的，都是要被移除的
                }
            }
        });

        // Maps template|entity|year|period|currency|scene|model of existing reports to their
        // report status, so new status records can take that status over.
        Map<String, String> filterToStatuss = new HashMap<>();
        //获取要插入的报表，所需要的年度，期间，场景，模型
        if (addTempleStatus.size() > 0) {
            // The report query filters on the year, period, scenario and model read from the first
            // new key, at indexes 4, 5, 7 and 8. Reports with other values for these fields are
            // not loaded into the map.
            String[] insertValues = addTempleStatus.get(0).split(",");
            QFilter fyFilter = new QFilter("fyear", "=", Long.valueOf(insertValues[4]));
            QFilter periodFilter = new QFilter("period", "=", Long.valueOf(insertValues[5]));
            QFilter scenarioFilter = new QFilter("scene", "=", Long.valueOf(insertValues[7]));
            QFilter modelFilter = new QFilter("model", "=", Long.valueOf(insertValues[8]));
            QFilter[] reportfilters = new QFilter[] { modelFilter, scenarioFilter, fyFilter, periodFilter };
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                    "template.id,entity.id,fyear.id,period.id,currency.id,scene.id,model.id,reportstatus", reportfilters);
            for (DynamicObject report : reports) {
                StringBuilder sb = new StringBuilder();
                // Pipe-joined in the same order as reportKey below: template, entity, year,
                // period, currency, scene, model.
                sb.append(report.getString("template.id")).append('|').append(report.getString("entity.id")).append('|')
                        .append(report.getString("fyear.id")).append('|').append(report.getString("period.id"))
                        .append('|').append(report.getString("currency.id")).append('|')
                        .append(report.getString("scene.id")).append('|').append(report.getString("model.id"));
                filterToStatuss.put(sb.toString(), report.getString("reportstatus"));
            }
        }
        // One new record per pending key; i tracks the next free slot in the array.
        DynamicObject[] taskStatusColl = new DynamicObject[addTempleStatus.size()];
        int i = 0;
        for (String key : addTempleStatus) {
            //task,template,entity,root,fy,period,currency,scenario,model
            String[] insertValues = key.split(",");
            // Reference fields are filled with stub objects of each entity type that carry only an
            // id taken from the key.
            DynamicObject taskStatus = BusinessDataServiceHelper.newDynamicObject("bcm_taskstatus");
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
            task.set("id", insertValues[0]);
            DynamicObject temple = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
            temple.set("id", insertValues[1]);
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            org.set("id", insertValues[2]);
            DynamicObject rootTask = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
            rootTask.set("id", insertValues[3]);
            DynamicObject fy = BusinessDataServiceHelper.newDynamicObject("bcm_fymembertree");
            fy.set("id", insertValues[4]);
            DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
            period.set("id", insertValues[5]);
            DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bcm_currencymembertree");
            currency.set("id", insertValues[6]);
            DynamicObject scenario = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
            scenario.set("id", insertValues[7]);
            DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
            model.set("id", insertValues[8]);

            taskStatus.set("reporttask", task);
            taskStatus.set("template", temple);
            taskStatus.set("entity", org);
            // Every new record gets type REPORT_UNIT, whichever task type produced it.
            taskStatus.set("tasktype", Integer.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()));
            taskStatus.set("root", rootTask);
            taskStatus.set("fy", fy);
            taskStatus.set("period", period);
            taskStatus.set("scenario", scenario);
            taskStatus.set("currency", currency);
            taskStatus.set("model", model);
            //判断报表状态是否已经存在，如果已经存在，把原有的报表状态赋值给当前任务
            String reportKey = insertValues[1] + "|" + insertValues[2] + "|" + insertValues[4] + "|" + insertValues[5]
                    + "|" + insertValues[6] + "|" + insertValues[7] + "|" + insertValues[8];
            // Defaults to UNWEAVE. A loaded report with the same template, organisation, year,
            // period, currency, scenario and model passes its status on instead.
            String reportStatus = ReportStatusEnum.UNWEAVE.status();
            if (filterToStatuss != null && filterToStatuss.get(reportKey) != null) {
                reportStatus = filterToStatuss.get(reportKey);
            }
            taskStatus.set("reportstatus", reportStatus);
            // New records always start in task status UNDO.
            String status = TaskStatusEnum.UNDO.index;
            taskStatus.set("taskstatus", status);
            taskStatusColl[i] = taskStatus;
            i++;
        }
        // Saving needs at least one record, because the entity type is read from the first
        // element.
        if (taskStatusColl.length > 0)
            BusinessDataWriter.save(taskStatusColl[0].getDynamicObjectType(), taskStatusColl);
        //删除状态记录
        DynamicObject taskStatus = BusinessDataServiceHelper.newDynamicObject("bcm_taskstatus");
        // A fresh object is created only to get the bcm_taskstatus type. The delete call is made
        // even when deleteStatus is empty.
        BusinessDataServiceHelper.delete(taskStatus.getDynamicObjectType(), deleteStatus.toArray());

    }

    /**
     * 上报、下达、删除报表的时候对编制任务状态记录的报表状态进行同步
     * @param reports：报表数据
     * @param isDelete:删除报表的时候，状态为未编制，上报、下达不删除
     */

    public static void synchronizeTaskStatus(DynamicObject[] reports, boolean isDelete) {

        // Only the ids are passed on; synchronizeTaskStatusForPK rereads each report by id.
        Long[] ids = new Long[reports.length];
        for (int i = 0; i < reports.length; i++) {
			ids[i] = reports[i].getLong("id");
		}
        synchronizeTaskStatusForPK(ids, isDelete);
    }
	/**
	 * Copies each report's status, or UNWEAVE when isDelete is true, onto every status record with
	 * the same organisation, template, model, year, period, currency and scenario, in one batch
	 * update. Each id triggers its own report query. Ids with no report row add no update.
	 */
	public static void synchronizeTaskStatusForPK(Object[] ids,boolean isDelete) {
        DBRoute dbRoute = new DBRoute("bcm");
        StringBuilder sycSql = new StringBuilder();
        sycSql.append(
                "update t_bcm_taskstatus set freportstatus=? where fentityid=? and ftemplateid=? and fmodelid=? and ffyid=? and fperiodid=? and fcurrencyid= ? and fscenarioid=?");
        String selectFields="id,model,fyear,period,entity,template,reportstatus,currency,scene";
        List<Object[]> paramsList = new ArrayList<Object[]>();
        for (Object id : ids) {
            QFilter idFilter = new QFilter("id", "=", id);
            QFilter[] filters = new QFilter[] { idFilter };
            // A missing report gives null and is skipped.
            DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", selectFields, filters);
            if(report!=null) {
            Object[] params = new Object[8];
            Long modelid = report.getLong("model");// 模型
            Long fyearid = report.getLong("fyear");// 财年
            Long periodid = report.getLong("period");// 期间
            Long entityid = report.getLong("entity");// 组织
            Long templateid = report.getLong("template");// 模板
            Long currencyid = report.getLong("currency");// 币种
            Long sceneid = report.getLong("scene");// 场景
            if(isDelete) {
               //如果是删除，重置为未编制
                params[0] = ReportStatusEnum.UNWEAVE.status();
            }else {
                String reportStatus=report.getString("reportstatus");
                params[0] = reportStatus;
            }
            // The parameter order follows the placeholders: status first, then entity, template,
            // model, year, period, currency and scenario.
            params[1] = entityid;
            params[2] = templateid;
            params[3] = modelid;
            params[4] = fyearid;
            params[5] = periodid;
            params[6] = currencyid;
            params[7] = sceneid;
            paramsList.add(params);}
        }
        // The batch runs only when at least one report was found.
        if(paramsList.size()>0)
        DB.executeBatch(dbRoute, sycSql.toString(), paramsList);
    }


    /**
    * @description 删除该筛选条件下所有数据
    * @param filters
    */
    public static void deleteTaskStatusRecord(QFilter[] filters) {

        // Deletes through the delete service. The caller's filters alone decide which records are
        // removed.
        DeleteServiceHelper.delete("bcm_taskstatus", filters);
    }

    /**
     * Marks the given status records complete (itemmark) or undone (any other key) in three steps.
     * It sets task status, modify time and modifier; then the record's own report status; then the
     * matching t_bcm_report rows, found by organisation, template, model, year, period, currency
     * and scenario. It returns the current time, read after all updates.
     */
    public static Date completeOrUndo(String key, Long[] taskStatusIds) {
        DBRoute dbRoute = new DBRoute("bcm");
        RequestContext tx = RequestContext.get();
        //更新任务状态
        Object[] taskParams = new Object[3];
        StringBuilder updateTaskSql = new StringBuilder();
        // The ids are joined into the SQL text. taskStatusIds must be non-empty, because
        // genUniqueLongKey reads its first element.
        updateTaskSql.append("update t_bcm_taskstatus set ftaskstatus=?,fmodifytime=?,fmodifierid=? where fid in (")
                .append(MyTaskStatusHelper.genUniqueLongKey(taskStatusIds)).append(')');
        if (key.equals("itemmark")) {
            taskParams[0] = TaskStatusEnum.COMPLETE.index;
        } else {//(key.equals("itemunmark"),将任务状态从”已完成“改成”未完成“
            taskParams[0] = TaskStatusEnum.UNDO.index;
        }
        // The modify time is the service time converted to java.sql.Date. The modifier is the
        // current request user.
        taskParams[1] = new java.sql.Date(TimeServiceHelper.now().getTime());
        taskParams[2] = Long.valueOf(tx.getUserId());
        DB.execute(dbRoute, updateTaskSql.toString(), taskParams);
        StringBuilder updateReportStatus = new StringBuilder();
        Object[] reportParams = new Object[1];
        // Marking moves only UNWEAVE, WEAVING and BACK to COMPLETE, so records in any other status
        // keep it. Unmarking moves only COMPLETE back to WEAVING.
        if (key.equals("itemmark")) {
            updateReportStatus.append("update t_bcm_taskstatus set freportstatus=? where fid in (")
                    .append(MyTaskStatusHelper.genUniqueLongKey(taskStatusIds)).append(')');
            updateReportStatus.append(" and (freportstatus ='").append(ReportStatusEnum.UNWEAVE.status())
                    .append("' or freportstatus ='").append(ReportStatusEnum.WEAVING.status())
                    .append("' or freportstatus ='").append(ReportStatusEnum.BACK.status()).append("')");
            //“未编制”、“编制中”、“退回”状态的报表改为“已完成”状态
            reportParams[0] = ReportStatusEnum.COMPLETE.status();
        } else {//(key.equals("itemunmark"),
            updateReportStatus.append("update t_bcm_taskstatus set freportstatus=? where fid in (")
                    .append(MyTaskStatusHelper.genUniqueLongKey(taskStatusIds)).append(')');
            updateReportStatus.append(" and freportstatus ='").append(ReportStatusEnum.COMPLETE.status())
                    .append('\'');
            //“已完成”状态的报表改为“编制中”状态
            reportParams[0] = ReportStatusEnum.WEAVING.status();
        }
        DB.execute(dbRoute, updateReportStatus.toString(), reportParams);
        //同步更新报表状态

        String reportStatus = ReportStatusEnum.COMPLETE.status();
        // reportStatus stays COMPLETE for marking and becomes WEAVING in the unmark branch.
        // t_bcm_report gets the same status guards as the status table.
        StringBuilder sycSql = new StringBuilder();
        if (key.equals("itemmark")) {
            sycSql.append(
                    "update t_bcm_report set freportstatus=?,fcompletetime=?,fcompleterid=? where fentityid=? and ftemplateid=? and fmodelid=? and ffyid=? and fperiodid=? and fcurrencyid = ? and fsceneid = ? and (freportstatus ='")
                    .append(ReportStatusEnum.UNWEAVE.status()).append('\'');
            sycSql.append(" or freportstatus ='").append(ReportStatusEnum.WEAVING.status()).append('\'');
            sycSql.append(" or freportstatus ='").append(ReportStatusEnum.BACK.status()).append("')");
        } else {//(key.equals("itemunmark"), 取消标记完成）

            sycSql.append(
                    "update t_bcm_report set freportstatus=?,fcompletetime=?,fcompleterid=? where fentityid=? and ftemplateid=? and fmodelid=? and ffyid=? and fperiodid=? and fcurrencyid = ? and fsceneid = ? and freportstatus ='")
                    .append(ReportStatusEnum.COMPLETE.status()).append('\'');
            reportStatus = ReportStatusEnum.WEAVING.status();
        }

        // The records are reread after the two updates, but only their dimension ids are used, so
        // their changed status does not affect the parameters.
        String selectFields = "id,model,fy,period,entity,template,currency,scenario,reportstatus,taskstatus";
        List<Object[]> paramsList = new ArrayList<Object[]>();
        QFilter idsFilter = new QFilter("id", "in", taskStatusIds);
        QFilter[] filters = new QFilter[] { idsFilter };
        // The fourth argument is an empty order-by string, so rows come back in no requested
        // order.
        DynamicObjectCollection taskStatusList = QueryServiceHelper.query("bcm_taskstatus", selectFields, filters, "");
        for (DynamicObject taskStatus : taskStatusList) {
            Object[] paramsRp = new Object[10];
            Long modelid = taskStatus.getLong("model");// 模型
            Long fyearid = taskStatus.getLong("fy");// 财年
            Long periodid = taskStatus.getLong("period");// 期间
            Long entityid = taskStatus.getLong("entity");// 组织
            Long templateid = taskStatus.getLong("template");// 模板
            Long currencyid = taskStatus.getLong("currency");// 币种
            Long scenarioid = taskStatus.getLong("scenario");// 场景

            // Ten parameters in placeholder order: status, complete time, completer, then entity,
            // template, model, year, period, currency and scenario.
            paramsRp[0] = reportStatus;
            // This test holds for both action keys. The else branch, with a null time and
            // completer 0, is reached only for any other key.
            if (key.equals("itemmark") || key.equals("itemunmark")) {
                // Un-marking clears the completion time, as completeOrUndo4Report does.
                paramsRp[1] = key.equals("itemmark") ? new java.sql.Date(TimeServiceHelper.now().getTime()) : null;
                paramsRp[2] = Long.valueOf(tx.getUserId());
            } else {
                paramsRp[1] = null;
                paramsRp[2] = 0L;
            }
            paramsRp[3] = entityid;
            paramsRp[4] = templateid;
            paramsRp[5] = modelid;
            paramsRp[6] = fyearid;
            paramsRp[7] = periodid;
            paramsRp[8] = currencyid;
            paramsRp[9] = scenarioid;
            paramsList.add(paramsRp);
        }
        // One update row per status record. When two records share the same report dimensions, the
        // status guard stops the second update from changing the rows again.
        if(paramsList.size() >0) {
            DB.executeBatch(dbRoute, sycSql.toString(), paramsList);
        }
        // The returned time is read again here, so it can differ slightly from the stored modify
        // time.
        return TimeServiceHelper.now();
    }

    /**
     * 标记完成/取消标记完成
     * @param key
     * @param reportIds
     * @param changereportstatus
     */
    public static void completeOrUndo4Report(String key, Long[] reportIds, boolean changereportstatus) {
        // Applies the same marking starting from report ids. Each report is loaded, its status
        // record is found by model, year, period, organisation, template and scenario, and that
        // record's task and report status are updated by id. t_bcm_report itself changes only when
        // changereportstatus is true.
        DBRoute dbRoute = new DBRoute("bcm");
        RequestContext tx = RequestContext.get();
        Long userId = Long.valueOf(tx.getUserId());
        List<Object[]> paramsStatusList = new ArrayList<Object[]>();
        List<Object[]> reportStatusList = new ArrayList<Object[]>();

        /*
         * 更新任务状态
         */

        StringBuilder updateTaskSql = new StringBuilder();
        updateTaskSql.append("update t_bcm_taskstatus set ftaskstatus=?,fmodifytime=?,fmodifierid=? where fid =?");
        StringBuilder updateReportStatus = new StringBuilder();

        // (key.equals("itemmark"),将任务状态从”未完成“改成”已完成“
        String taskStatus = TaskStatusEnum.COMPLETE.index;
        String reportStatus = ReportStatusEnum.COMPLETE.status();

        if (key.equals("itemmark")) {

            updateReportStatus.append("update t_bcm_taskstatus set freportstatus=? where fid = ?")
                    .append(" and (freportstatus ='").append(ReportStatusEnum.UNWEAVE.status()).append("'").append(" or freportstatus ='")
                    .append(ReportStatusEnum.WEAVING.status()).append("'").append(" or freportstatus ='")
                    .append(ReportStatusEnum.BACK.status()).append("')");

        } else {
            // (key.equals("itemunmark"),将任务状态从”已完成“改成”未完成“
            updateReportStatus.append("update t_bcm_taskstatus set freportstatus=? where fid = ?")
                    .append(" and freportstatus ='").append(ReportStatusEnum.COMPLETE.status()).append('\'');
            taskStatus = TaskStatusEnum.UNDO.index;// 更新任务状态
            reportStatus = ReportStatusEnum.WEAVING.status();
        }

        for (Long reportId : reportIds) {

            // One query per report. The result is used without a null check, so every id must name
            // an existing report.
            DynamicObject dyreport = QueryServiceHelper.queryOne("bcm_reportentity",
                    "model.id,fyear.id,period.id,entity.id,currency.id,scene.id,template.id",
                    new QFilter[] { new QFilter("id", "=", reportId) });

            QFilter qf1 = new QFilter("model", "=", dyreport.getLong("model.id"));
            QFilter qf2 = new QFilter("fy", "=", dyreport.getLong("fyear.id"));
            QFilter qf3 = new QFilter("period", "=", dyreport.getLong("period.id"));
            QFilter qf4 = new QFilter("entity", "=", dyreport.getLong("entity.id"));
            QFilter qf5 = new QFilter("template", "=", dyreport.getLong("template.id"));
            QFilter qf7 = new QFilter("scenario", "=", dyreport.getLong("scene.id"));
            QFilter[] qfs = new QFilter[] { qf1, qf2, qf3, qf4, qf5, qf7 };
            // Only one status id is taken even if several records match these six values. Reports
            // with no record add nothing to either batch.
            DynamicObject taskStatusDy = QueryServiceHelper.queryOne("bcm_taskstatus", "id", qfs);

            Object[] taskParams = new Object[4];
            Object[] reportParams = new Object[2];
            if (taskStatusDy != null) {
                taskParams[0] = taskStatus;
                taskParams[1] = new java.sql.Date(TimeServiceHelper.now().getTime());
                taskParams[2] = userId;
                taskParams[3] = taskStatusDy.getLong("id");
                reportParams[0] = reportStatus;
                reportParams[1] = taskStatusDy.getLong("id");
                paramsStatusList.add(taskParams);
                reportStatusList.add(reportParams);
            }
        }
        // The task-status batch runs before the report-status batch on the same records, and each
        // runs only when it has rows.
        if (paramsStatusList.size() > 0) {
            DB.executeBatch(dbRoute, updateTaskSql.toString(), paramsStatusList);
        }
        if (reportStatusList.size() > 0) {
            DB.executeBatch(dbRoute, updateReportStatus.toString(), reportStatusList);
        }
        // Report rows are updated by id with the same status guards, whether or not a status
        // record was found for them.
        if (changereportstatus) {
            /*************
             * 更新报表状态
             **************/

            StringBuffer sycSql = new StringBuffer();
            if (key.equals("itemmark")) {
                sycSql.append(
                        "update t_bcm_report set freportstatus=?,fcompletetime=?,fcompleterid=? where fid = ? and (freportstatus ='")
                        .append(ReportStatusEnum.UNWEAVE.status()).append('\'');
                sycSql.append(" or freportstatus ='").append(ReportStatusEnum.WEAVING.status()).append("'");
                sycSql.append(" or freportstatus ='").append(ReportStatusEnum.BACK.status()).append("')");

            } else {
                sycSql.append(
                        "update t_bcm_report set freportstatus=?,fcompletetime=?,fcompleterid=? where fid = ? and freportstatus ='")
                        .append(ReportStatusEnum.COMPLETE.status()).append('\'');
            }

            List<Object[]> paramsList = new ArrayList<Object[]>(reportIds.length);
            // 批量更新报表状态
            for (Long reportId : reportIds) {
                Object[] paramsRp = new Object[4];
                paramsRp[0] = reportStatus;
                // Marking stamps the current time and user. Unmarking clears the time and sets the
                // completer to 0.
                if (key.equals("itemmark")) {
                    paramsRp[1] = new java.sql.Date(TimeServiceHelper.now().getTime());
                    paramsRp[2] = Long.valueOf(tx.getUserId());
                } else {
                    paramsRp[1] = null;
                    paramsRp[2] = 0L;
                }
                paramsRp[3] = reportId;
                paramsList.add(paramsRp);
            }
            if (paramsList.size() > 0) {
                DB.executeBatch(dbRoute, sycSql.toString(), paramsList);
            }
        }


    }



    /**
     * Joins the values with commas, so genUniqueKey("1","2","3") gives 1,2,3. At least one value
     * is required, since strings[0] is read directly, and a null element appears as the text null.
     */
    private static String genUniqueKey(String... strings) {
        StringBuilder key = new StringBuilder();
        key.append(strings[0]);
        for (int i = 1; i < strings.length; i++) {
            key.append(',');
            key.append(strings[i]);
        }
        return key.toString();
    }

    /**
     * The same join for Long ids, used to build SQL IN lists: ids 10 and 20 give 10,20. An empty
     * array throws ArrayIndexOutOfBoundsException at strings[0].
     */
    public static String genUniqueLongKey(Long... strings) {
        StringBuilder key = new StringBuilder();
        key.append(strings[0]);
        for (int i = 1; i < strings.length; i++) {
            key.append(',');
            key.append(strings[i]);
        }
        return key.toString();
    }
}
