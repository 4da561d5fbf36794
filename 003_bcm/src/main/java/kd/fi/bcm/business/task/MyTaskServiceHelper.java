/*
 * Finds the report tasks assigned to a user and returns their field lists for the ORM queries. A
 * user id is resolved to the user's groups (bos_usergroupstaff), then to the task catalogs
 * distributed to the user or those groups (bcm_userdistribute), then to task configurations in
 * those catalogs (bcm_taskconfig) filtered by task type and optional date filters. Finally those
 * configurations are resolved to their report-unit status rows (bcm_taskstatus), optionally
 * narrowed by status. The count helpers collapse the rows to distinct task/entity pairs. Every
 * method is static and they share no state, so each call queries the database afresh.
 */
package kd.fi.bcm.business.task;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;

/**
 * 
 * 我的任务工具类
 * 
 *
 */
public class MyTaskServiceHelper {

    /**
     * 任务配置查询字段
     */
    public static String getSelectFields() {
        // Only the id is returned, so getTaskByUser with no explicit field list yields rows whose
        // sole column getDetailTaskByUser reads with getLong("id").
        return "id";
    }

    /**
     * 任务状态查询字段
     */
    public static String getDetailTaskSelectFields() {
    	// Several columns are aliased (tasknum, tempNum, fyname, periodid, modifier and others),
    	// so callers must read rows by alias; reporttask and entity stay unaliased because
    	// getLeafTaskNum reads them by those names.
    	List<String> selectors=new ArrayList<>(20);
        selectors.add("id");
        selectors.add("entity");
        selectors.add("entity.id");
        selectors.add("entity.name");
        selectors.add("entity.longnumber");
        selectors.add("entity.level");
        selectors.add("entity.dseq");
        selectors.add("entity.currency");
        selectors.add("entity.currency.number");
        selectors.add("currency.id");
        selectors.add("currency.number");
        selectors.add("reporttask");
        selectors.add("reporttask.name");
        selectors.add("reporttask.number as tasknum");
        selectors.add("reporttask.taskcatalog.id");
        selectors.add("template");
        selectors.add("template.number as tempNum");
        selectors.add("template.name as tempName");
        selectors.add("model");
        selectors.add("fy.name as fyname");
        selectors.add("period.name as periodname");
        selectors.add("scenario.name as scenarioname");
        selectors.add("fy.id as fyid");
        selectors.add("period.id as periodid");
        selectors.add("scenario.id as scenarioid");
        selectors.add("tasktype");
        selectors.add("taskstatus");
        selectors.add("modifier.name as modifier");
        selectors.add("modifytime");
        selectors.add("reportstatus");
        return String.join(",", selectors);
    }

    /**
     * Field list for bcm_taskconfig rows; it includes endtime and warningbegintime, the columns
     * compared by the overdue and due-soon filters.
     */
    public static String getTaskSelectFields() {
    	List<String> selectors=new ArrayList<>();
        selectors.add("id");
        selectors.add("endtime");
        selectors.add("warningbegintime");
        selectors.add("number");
        selectors.add("name");
        selectors.add("parent");
        selectors.add("tasktype");
        selectors.add("kseq");
        selectors.add("taskcatalog.id");
        return String.join(",", selectors);
    }

    /**
     * 查询逾期任务
     * 
     * @param userId
     *            用户id
     * @return
     */
    public static List<DynamicObject> getOverTaskNum(String userId,String[] type) {
        // The date filter is applied to the task configurations, not to the status rows; a
        // configuration whose end time is earlier than the current moment counts as overdue.
        QFilter filter3 = new QFilter("endtime", "<", getTodayDate());
        QFilter[] filters = { filter3 };
        // 逾期任务为执行中任务
        List<DynamicObject> list = getDetailTaskByUser(userId,type,filters, "0");
        return list;
    }
    
    /**
     * 查询逾期任务叶子节点数量
     * 
     * @param userId
     * @return
     */
    public static int getOverLeafTaskNum(String userId,String[] type) {
        // The type codes "3" and "5" are passed to the query in place of the supplied type array,
        // and the result is the number of distinct task/entity pairs.
        String[] types = { "3", "5" };
        List<DynamicObject> list = getOverTaskNum(userId,types);
        return getLeafTaskNum(list);
    }

    /**
     * 查询即将到期任务
     * @param userId 用户id
     * @return
     */
    public static List<DynamicObject> getDueTaskNum(String userId,String[] type) {
        // All three conditions must hold: a non-zero warning type, a warning start already
        // reached, and an end time not yet passed. Example: warning start three days ago and end
        // tomorrow is included; an end yesterday fails the last condition and is picked up by
        // getOverTaskNum instead.
        QFilter filter2 = new QFilter("warningbegintype", "!=", 0);
        QFilter filter3 = new QFilter("warningbegintime", "<=", getTodayDate());
        QFilter filter4 = new QFilter("endtime", ">=", getTodayDate());
        QFilter[] filters = { filter2, filter3, filter4 };
        // 到期任务为执行中任务
        List<DynamicObject> list = getDetailTaskByUser(userId,type, filters, "0");
        return list;
    }
    
    /**
     * 查询到期任务叶子节点数量
     * 
     * @param userId
     * @return
     */
    public static int getDueLeafTaskNum(String userId,String[] type) {
        String[] types = { "3", "5" };
        List<DynamicObject> list = getDueTaskNum(userId,types);
        return getLeafTaskNum(list);
    }

    /**
     * 查询执行中任务
     * @param userId 用户id
     * @return
     */
    public static List<DynamicObject> getPendingTaskNum(String userId,String[] type) {
        // With null filters only the catalog and type filters limit the task configurations.
        List<DynamicObject> list = getDetailTaskByUser(userId,type,null, "0");
        return list;
    }

    /**
     * 查询已完成任务
     * @param userId 用户id
     * @return
     */
    public static List<DynamicObject> getDoneTaskNum(String userId,String[] type) {
        List<DynamicObject> list = getDetailTaskByUser(userId,type,null, "1");
        return list;
    }
    /**
     * 查询全部任务

     * @return
     */
    public static List<DynamicObject> getALLTaskNum(String userId,String[] type) {
        // A null status leaves out the taskstatus condition, so status rows of every status are
        // returned.
        List<DynamicObject> list = getDetailTaskByUser(userId,type,null, null);
        return list;
    }

    /**
     * Runs two queries: first the ids of the user's task configurations matching qFilters and
     * type, then the bcm_taskstatus rows that belong to those tasks. The rows come back as a plain
     * list that callers can count or pass to getLeafTaskNum.
     */
    public static List<DynamicObject> getDetailTaskByUser(String userId,String[] type, QFilter[] qFilters, String status) {
        List<DynamicObject> list = new ArrayList<>();
        List<DynamicObject> tasklist = getTaskByUser(userId, qFilters,type);
        List<Long> tls = new ArrayList<>();
        tasklist.forEach(p -> tls.add(p.getLong("id")));

        // Status rows are matched by their reporttask reference against the configuration ids
        // gathered above.
        QFilter filter1 = new QFilter("reporttask", "in", tls);
        // Only rows whose task type equals the report-unit value are kept, compared as a string.
        QFilter filter2 = new QFilter("tasktype", "=", String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()));

        QFilter[] filters;
        if (status != null) {
            QFilter filter3 = new QFilter("taskstatus", "=", status);
            filters = new QFilter[] { filter1, filter2, filter3 };
        } else {
            filters = new QFilter[] { filter1, filter2 };
        }

        // Rows are ordered by entity level and then dseq, so the entity hierarchy order is kept in
        // the returned list.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_taskstatus", getDetailTaskSelectFields(), filters, "entity.level,entity.dseq");
        if (doc != null) {
            doc.forEach(obj -> {
                list.add(obj);
            });
        }
        return list;
    }

    /**
     * Counts distinct report task and entity combinations, ignoring duplicates. Example: rows
     * (A,E1), (A,E1) and (A,E2) give keys "A_E1" and "A_E2", so the result is 2; an empty list
     * gives 0.
     */
    public static int getLeafTaskNum(List<DynamicObject> list) {
        Map<String,Long> tasknum = new HashMap<>(list.size());
    	for(DynamicObject obj:list) {
    		// The key joins the string forms of both references with an underscore; only the keys
    		// matter, and the stored value is never read.
    		tasknum.put(obj.get("reporttask")+"_"+obj.get("entity"),0L);
    	}
        return tasknum.size();
    }

    /**
     * 查询我的任务配置
     * @param userId 用户id
     * @return
     */
    public static List<DynamicObject> getTaskByUser(String userId, QFilter[] qFilters,String[] type) {
        // Calls the overload with a null field list and order, so only ids are selected; a null or
        // empty result becomes an empty list, never null.
        DynamicObjectCollection doc = getTaskByUser(userId, qFilters,type, null, null);
        List<DynamicObject> list = new ArrayList<>();
        if (doc != null && doc.size() > 0) {
            doc.forEach(obj -> {
                list.add(obj);
            });
        }
        return list;
    }
    
    /**
     *  查询我的任务配置 
     *  type为空数组时不按任务类型过滤
     */
    public static DynamicObjectCollection getTaskByUser(String userId, QFilter[] qFilters,String[] type, String selectFields, String order) {
    	// The type array must not be null because its length is read; an empty array means no type
    	// restriction. Catalog ids come from the user's own distributions and those of the user's
    	// groups.
    	List<Long> tcls = getTaskCataLogByUser(userId);
        if (StringUtils.isEmpty(selectFields)) {
            selectFields = getSelectFields();
        }
        QFilter filter = new QFilter("taskcatalog", "in", tcls);
        QFilter filter2;
        // With no types given, the filter tasktype != "-1" stands in for "any type", so the filter
        // array always has the same shape.
        if(type.length == 0) {
        	filter2 = new QFilter("tasktype", "!=", "-1");
        }else {
        	filter2 = new QFilter("tasktype", "in", Arrays.asList(type));
        }

        QFilter[] newQf;
        // Caller filters come first, then the type filter, then the catalog filter last. Example:
        // one caller filter gives an array of length 3 laid out as [caller, type filter, catalog
        // filter].
        if (qFilters != null && qFilters.length > 0) {
            newQf = new QFilter[qFilters.length + 2];
            System.arraycopy(qFilters, 0, newQf, 0, qFilters.length);
            newQf[newQf.length - 1] = filter;
            newQf[newQf.length - 2] = filter2;
        } else {
            newQf = new QFilter[] { filter,filter2 };
        }
        // The first argument is a name string for the query; the entity queried is bcm_taskconfig.
        DynamicObjectCollection doc = QueryServiceHelper.query("MyTaskServiceHelper","bcm_taskconfig", selectFields,  newQf, order);
        return doc;
    }
    
    /**
     * 与上面的方法不同，通过BusinessDataServiceHelper加载数据对象
     * @param userId
     * @param qFilters
     * @param type
     * @param selectFields
     * @param order
     * @return
     */
    public static DynamicObject[] getTaskByUser4Union(String userId, QFilter[] qFilters,String[] type, String selectFields, String order) {
    	// Builds the same catalog and type filters as getTaskByUser but loads full business
    	// objects as an array, so the selected fields are readable as object properties rather
    	// than flat query columns.
    	List<Long> tcls = getTaskCataLogByUser(userId);
        if (StringUtils.isEmpty(selectFields)) {
            selectFields = getSelectFields();
        }
        QFilter filter = new QFilter("taskcatalog", "in", tcls);
        QFilter filter2;
        if(type.length == 0) {
        	filter2 = new QFilter("tasktype", "!=", "-1");
        }else {
        	filter2 = new QFilter("tasktype", "in", Arrays.asList(type));
        }

        QFilter[] newQf;
        if (qFilters != null && qFilters.length > 0) {
        	newQf = new QFilter[qFilters.length + 2];
        	for(int i = 0; i<qFilters.length;i++) {
        		System.arraycopy(qFilters, 0, newQf, 0, qFilters.length);
        	}
            newQf[newQf.length - 1] = filter;
            newQf[newQf.length - 2] = filter2;
        } else {
            newQf = new QFilter[] { filter,filter2 };
        }
        DynamicObject[] taskColl= BusinessDataServiceHelper.load("bcm_taskconfig", selectFields, newQf, order);
        return taskColl;
    }

    /**
     * 根据用户查询相关任务类别 
     * @param userId 用户id
     * @return
     */
    public static List<Long> getTaskCataLogByUser(String userId) {
        List<Long> ids = new ArrayList<>();
        // The returned list is mutable, which lets the user's own id be appended to it below.
        List<Long> userGroups = getUserGroupByUser(userId);

        String selectFields = "taskcatalog";
        // The user id is added to the group ids, so a single "in" condition matches distributions
        // made to the user directly or to any of the user's groups.
        userGroups.add(Long.valueOf(userId));
        QFilter filter3 = new QFilter("userdisentry.eusers", "in", userGroups);
        QFilter[] filters = { filter3 };
        // One catalog id is added per matching distribution row, so the same catalog can appear
        // more than once; this does not affect the later "in" filters.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdistribute", selectFields,  filters);
        if (doc != null && doc.size() > 0) {
            doc.forEach(obj -> {
                ids.add(obj.getLong("taskcatalog"));
            });
        }
        return ids;
    }
    public static List<Long> getTaskCataLogByUserAndApplication(String userId,ApplicationTypeEnum app) {
    	List<Long> ids = new ArrayList<>();
    	List<Long> userGroups = getUserGroupByUser(userId);
    	
    	String selectFields = "taskcatalog";
    	userGroups.add(Long.valueOf(userId));
    	QFilter filter3 = new QFilter("userdisentry.eusers", "in", userGroups);
    	// For the EB application only distributions whose model report type equals EB's index are
    	// kept; for any other application the EB report type is excluded, so the two sets never
    	// overlap.
    	if(app ==ApplicationTypeEnum.EB) {
    		filter3.and("model.reporttype", "=", app.getOIndex());
    	}else {
    		filter3.and("model.reporttype", "!=", ApplicationTypeEnum.EB.getOIndex());
    	}
    	
    	QFilter[] filters = { filter3 };
    	DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdistribute", selectFields,  filters);
    	if (doc != null && doc.size() > 0) {
    		doc.forEach(obj -> {
    			ids.add(obj.getLong("taskcatalog"));
    		});
    	}
    	return ids;
    }
    
    /**
     * 根据用户查询到相关用户组
     * @param userId
     * @return
     */
    public static List<Long> getUserGroupByUser(String userId) {
        List<Long> ids = new ArrayList<>();
        String selectFields = "usergroup";
        // Long.valueOf throws NumberFormatException if userId is not numeric, before any query
        // runs.
        QFilter filter = new QFilter("user", "=", Long.valueOf(userId));
        QFilter[] filters = { filter };
        DynamicObjectCollection doc = QueryServiceHelper.query("bos_usergroupstaff", selectFields,  filters);
        if (doc != null && doc.size() > 0) {
            doc.forEach(obj -> {
                ids.add(obj.getLong("usergroup"));
            });
        }
        return ids;
    }

    /**
     * 根据用户查询实体权限，目前总是返回空列表
     * @param userId
     * @return
     */
    public static List<Long> getEntityPerByUser(String userId) {
        // Returns a new empty list on every call, whatever the user id.
        List<Long> ids = new ArrayList<>();
        return ids;
    }

    /**
     * 获取当前日期
     * @return
     */
    private static Date getTodayDate() {
        // Built from the current system time, so each call yields a new instant used in the date
        // comparisons.
        Date today= new Date(System.currentTimeMillis());
        return today;
    }

    public static DynamicObjectCollection getEntityName(String entity, Object[] ids) {
        String selectFields = "id,name";
        QFilter filter = new QFilter("id", "in", ids);
        QFilter[] filters = { filter };
        DynamicObjectCollection doc = QueryServiceHelper.query(entity, selectFields,  filters);
        // Returns null rather than an empty collection when nothing matches, so callers must check
        // for null.
        if (doc != null && doc.size() > 0) {
            return doc;
        }
        return null;
    }

    /**
     * 查询用户中普通用户
     * 
     * @param userIdSet
     * @param className
     */
    private static void queryAllUser(Set<Long> userIdSet,String className) {
        // Selects distribution records of type 1, then loads the full records because the user
        // entries live in the "userentry" sub-collection, which the flat query does not return.
        QFilter filter = new QFilter("type", "=", 1);
        QFilter[] filters = { filter };
        DynamicObjectCollection dcs = QueryServiceHelper.query(className, "bcm_userdistribute", "id", filters, "");
        if (dcs != null && dcs.size() > 0) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dd : dcs) {
                ids.add(dd.getLong("id"));
            }
            DynamicObject[] oo = BusinessDataServiceHelper.load(ids.toArray(),EntityMetadataCache.getDataEntityType("bcm_userdistribute"));
            for (DynamicObject obj : oo) {
                DynamicObjectCollection dcss = obj.getDynamicObjectCollection("userentry");
                for (DynamicObject dy : dcss) {
                    // Each user id found in the entries is added to the caller's set, so users
                    // repeated across records are stored once.
                    userIdSet.add(dy.getLong("user.id"));
                }
            }
        }
    }

    /**
     * 查询用户组类型的用户分配记录id
     * 
     * @param userIdSet
     * @param className
     */
    private static void queryAllGroupUser(Set<Long> userIdSet,String className) {

        // Selects distribution records of type 2 and adds the record ids themselves, not user ids,
        // to the caller's set.
        QFilter filter = new QFilter("type", "=", 2);
        QFilter[] filters = { filter };
        DynamicObjectCollection dcs = QueryServiceHelper.query(className, "bcm_userdistribute", "id", filters, "");
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                userIdSet.add(dy.getLong("id"));
            }
        }
    }

    public static String getTaskParamSelector() {
    	List<String> selectors=new ArrayList<>();
        selectors.add("id");
        selectors.add("year");
        selectors.add("period");
        selectors.add("currency");
        selectors.add("scenario");
        return String.join(",", selectors);
    }
    
    public static String getTaskParamNameSelector() {
    	List<String> selectors=new ArrayList<>();
        selectors.add("id");
        // Some entries already contain commas, so the joined string is simply a flat list of name
        // columns for each member and its dimension.
        selectors.add("period.name,period.dimension.name");
        selectors.add("year.name,year.dimension.name");
        selectors.add("currency.name,currency.dimension.name");
        selectors.add("scenario.name,scenario.dimension.name");
        return String.join(",", selectors);
    }
    
    public static String getTaskParamAllSelector() {
    	List<String> selectors=new ArrayList<>();
        selectors.add("id");
        // Returns number, id and name for each of year, period, currency and scenario, plus the
        // catalog id.
        selectors.add("year.number,year.id,year.name");
        selectors.add("period.number,period.id,period.name");
        selectors.add("currency.number,currency.id,currency.name");
        selectors.add("scenario.number,scenario.id,scenario.name");
        selectors.add("taskcatalog.id");
        return String.join(",", selectors);
    }
    
    /**
     * 获取成员及其维度ID的查询字段
     * @return
     */
    public static String getTaskParamMemAndDimSelector()
    {
    	List<String> selectors=new ArrayList<>();
    	selectors.add("id");
    	selectors.add("taskcatalog");
    	// Returns each member reference together with its dimension reference, and currency also
    	// returns its number.
    	selectors.add("year,year.dimension");
    	selectors.add("period,period.dimension");
    	selectors.add("currency,currency.number,currency.dimension");
    	selectors.add("scenario,scenario.dimension");
    	return String.join(",", selectors);
    }
}
