/*
 * Supplies static helpers for dimensions and their members in a consolidation model. They stamp
 * new records with status, creator, modifier, timestamps, org and model or dimension references,
 * and they look up dimensions, members and scenario periods by model and number. They map
 * dimension numbers and short numbers to member-tree entity names, create currency, process,
 * audit-trail and internal-company members as a member record plus a tree node, and compare stored
 * members against the OLAP cube. The upgrade path first reads which candidate members each model
 * already has, fills shared lists and maps model by model, then saves everything in one
 * transaction and creates the matching OLAP members. Several lookups are memoized per model in
 * ThreadCache.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Description: 维度成员业务帮助类
 */
@KSObject
public class DimensionServiceHelper {

    /**
     * Times getNotSyncDimensionMember: startWatch is called at its start and infoEnd at its end.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DimensionServiceHelper.class);
    /**
     * Fixed order for system dimensions, used by the private sortDims. Entries are compared with
     * each dimension number lowercased, so an entry must be lowercase to match. A system dimension
     * whose number is not listed here never reaches the sorted result.
     */
    public final static List<String> sortDims = Arrays.asList("entity", "account", "scenario", "year", "period", "process", "changetype", "audittrail"
                , "internalcompany", "currency", "multigaap", "mycompany", "datasort");
    /**
     * The six audit-trail member numbers that upgradeModel reads for every model before upgrading.
     * upgradeATTraDifMember creates the first three under the ATTotal node and the last three
     * under the other node it loads, but only the ones not already present.
     */
    private static final Object[] MEMBS = {"DataCollection","TraDif","EntityInputTraDif","CWP","AutoCWP","LinkageJournal"};



    /**
     * Marks a new record with status "C" and enable "1", then fills the audit fields.
     * getNotSyncDimensionMember only considers members whose status is "C".
     */
    public static void initDimensionDyObject(DynamicObject dy) {
        dy.set("status", "C");
        dy.set("enable", "1");
        initCommonDyObject(dy);
    }

    /**
     * Returns an unsaved bcm_dimension object that already carries an id, so callers can point
     * other records at it before it is saved.
     */
    public static DynamicObject createDimensionObject(){
        return createDybamicObjectWithId("bcm_dimension");
    }

    /**
     * The id comes from GlobalIdUtil rather than from the save. Related records can therefore
     * reference this object as a parent or member while everything is still in memory.
     */
    public static DynamicObject createDybamicObjectWithId(String entityName){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
        return dynamicObject;
    }

    /**
     * When withOrg is true, org is taken from the current RequestContext. Without it, the record
     * gets status, enable and audit fields only.
     */
    public static void initDimensionDyObject(DynamicObject dy, boolean withOrg) {
        initDimensionDyObject(dy);
        if (withOrg){
            RequestContext tx = RequestContext.get();
            dy.set("org", tx.getOrgId());
        }
    }

    /**
     * Shorthand for the withOrg variant. The member-creation methods use it on member records, and
     * the tree nodes use the variant without org.
     */
    public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
        initDimensionDyObject(dy, true);
    }

    /**
     * Rule records get only the creator, modifier and time fields. No status or enable flag is
     * set.
     */
    public static void initRuleDyObject(DynamicObject dy) {
        initCommonDyObject(dy);
    }

    /**
     * The user id is held as a string in RequestContext and parsed to long here; a non-numeric id
     * would throw NumberFormatException. Creator and modifier receive the same user, and
     * createtime and modifytime the same Date.
     */
    public static void initCommonDyObject(DynamicObject dy) {
        long user = Long.parseLong(RequestContext.get().getUserId());
        Date createTime = getCurrentDate();
        dy.set("createtime", createTime);
        dy.set("modifytime", createTime);
        dy.set("creator", user);
        dy.set("modifier", user);
    }

    /**
     * The timestamp is memoized in ThreadCache under one fixed key. Calls that share that cache
     * get the same Date, so records built in one batch carry identical create and modify times
     * instead of times that differ by milliseconds.
     */
    private static Date getCurrentDate(){
        Date now = ThreadCache.get("DimensionServiceHelper.getCurrentDate", () -> {
            // Building the Date through LocalDateTime, the system zone and an Instant yields the
            // current instant, the same as new Date().
            LocalDateTime localDateTime = LocalDateTime.now();
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = localDateTime.atZone(zone).toInstant();
            return Date.from(instant);
        });
        return now;
    }

    /**
     * Collects each member's "number" in input order. Duplicates are kept, and an empty list gives
     * an empty collection.
     */
    public static Collection<String> getMemberObjectFromMembers(List<DynamicObject> members) {
        Collection<String> collections = new ArrayList<String> (members.size());
        for (DynamicObject dynamicObject : members) {
            String object = dynamicObject.getString("number");
            collections.add(object);
        }
        return collections;
    }

    /**
     * Unlike initCommonDyObject, creator and modifier here are bos_user objects holding only an
     * id. The time is also computed fresh on each call instead of being read from ThreadCache.
     */
    public static void initObject4BaseInfo(DynamicObject dy) {
        RequestContext tx = RequestContext.get();
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        Date createTime = Date.from(instant);
        dy.set("createtime", createTime);
        dy.set("modifytime", createTime);
        // Only the id is filled in, so the user object serves purely as a reference for the
        // creator and modifier fields.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", tx.getUserId());
        dy.set("creator", user);
        dy.set("modifier", user);
    }

    /**
     * Touches only modifytime and modifier. The creation fields set earlier are left unchanged.
     */
    public static void assemModifyField(DynamicObject dy) {
        RequestContext tx = RequestContext.get();
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        Date createTime = Date.from(instant);
        dy.set("modifytime", createTime);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", tx.getUserId());
        dy.set("modifier", user);
    }

    /**
     * 获取公共维度成员
     */
    public static DynamicObject getDimensionMessage(Object modelid, String entity, String selectFields, String dimsionNumber) {
        // The model id is normalized with LongUtil before filtering. When dimsionNumber is empty,
        // only model and membermodel restrict the query, and loadSingle returns one of the
        // matching dimensions. Passing a number narrows the match to a single dimension.
        QFilter filter1 = new QFilter("model.id", "=", LongUtil.toLong(modelid));
        QFilter filter2 = new QFilter("membermodel", "=", entity);
        QFilter[] filters;
        if (StringUtils.isEmpty(dimsionNumber)){
            filters = new QFilter[]{filter1, filter2};
        }else {
            filters = new QFilter[] {filter1, filter2, new QFilter("number", "=", dimsionNumber)};
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
        return dy;
    }

    /**
     * 查询公共维度成员设置
     */
    public static DynamicObject getDynamicObjectName(String number, long modelid, String entityid) {
        // Reads only the "name" field from the given entity, filtering by member number and model
        // id.
        QFilter filter = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", modelid);
        QFilter[] filters = {filter, filter2};
        return QueryServiceHelper.queryOne(entityid, "name", filters);
    }

    /**
     * 查询成员
     *
     * @param modelNum:模型编码
     * @param memberNum:成员编码
     */
    public static DynamicObject getDynamicObject(String modelNum, String memberNum, String formEtity, String selectFields, long modelId) {
        QFBuilder qfBuilder = new QFBuilder();
        // When modelNum is null the filter uses modelId. Otherwise it filters on the model number,
        // and modelId is ignored.
        qfBuilder = modelNum == null ? qfBuilder.add("model.id", "=", modelId) : qfBuilder.add("model.number", "=", modelNum);
        qfBuilder.add("number", "=", memberNum);
        return BusinessDataServiceHelper.loadSingle(formEtity, selectFields, qfBuilder.toArray());
    }

    /**
     * 查询模型数据
     */
    public static DynamicObject getModel(String modelNum, String selectFields) {
        QFBuilder qfBuilder = new QFBuilder();
        // Looks the model up by its number alone and loads only the requested fields.
        qfBuilder.add("number", "=", modelNum);
        return BusinessDataServiceHelper.loadSingle("bcm_model", selectFields, qfBuilder.toArray());
    }


    /**
     * Maps each dimension number to the column that stores its member. A system dimension maps to
     * its own number in lowercase, for example "Entity" to "entity". A user-defined dimension maps
     * to its fieldmapped value. The DataSet is closed by try-with-resources.
     */
    public static Map<String, String> getDimensionNumMapped(Object modelId) {
        Map<String, String> result = new HashMap<>(16);
        QFilter[] filters = {new QFilter("model", "=", modelId)};
        try (DataSet ds = QueryServiceHelper.queryDataSet("DimensionServiceHelper.getDimensionNumMapped", "bcm_dimension", "number,issysdimension,fieldmapped", filters, null);) {
            for (Row d : ds) {
                String number = d.getString("number");
                if (!d.getBoolean("issysdimension")) {
                    result.put(number, d.getString("fieldmapped"));
                } else {
                    result.put(number, number.toLowerCase(Locale.ENGLISH));
                }
            }
        }
        return result;
    }

    /**
     * 根据模型加载当前模型下的维度列表
     *
     * @param modelId 模型id
     * @return 维度编码列表
     */
    public static List<String> getDimensionNumListByModel(Object modelId) {
        List<String> dimNums = new ArrayList<>();
        // Dimensions are requested in dseq order through the cached loader, and only their numbers
        // are kept.
        BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number", new QFBuilder().add("model", "=", modelId).toArray(), "dseq").values().forEach(e -> dimNums.add(e.getString("number")));
        return dimNums;
    }

    /**
     * Returns dimension ids in sortDims order rather than dseq order. System dimensions follow the
     * fixed list, and user-defined ones follow in short-number order.
     */
    public static List<Long> getDimensionIdListByModel(Object modelId) {
        List<Long> dimIds = new ArrayList<>();
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,issysdimension,number,shortnumber", new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
        List<DynamicObject> dySortList = sortDims(dims);
        dySortList.forEach(e -> dimIds.add(e.getLong("id")));
        return dimIds;
    }

    /**
     * Calls the consumer once for each dimension of the model, loading the fields named in
     * selector from the cache in dseq order.
     */
    public static void getDimensionBymodelOnConsumer(long modelId, String selector, Consumer<DynamicObject> c){
        BusinessDataServiceHelper.loadFromCache("bcm_dimension", selector, new QFBuilder().add("model", "=", modelId).toArray(), "dseq").values().forEach(c);
    }

    /**
     * The filter issysdimension = "0" keeps only user-defined dimensions. No sort order is given
     * here, unlike the dseq-ordered variant.
     */
    public static List<String> getUserDefineDimensionNumListByModel(Object modelId) {
        List<String> dimNums = new ArrayList<>();
        BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number", new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", "0").toArray()).values().forEach(e -> dimNums.add(e.getString("number")));
        return dimNums;
    }

    /**
     * The key depends on the flag. With isShowName false the map goes from number to fieldmapped
     * column; with true it goes from fieldmapped column to display name.
     */
    public static Map<String, String> getUserDefineDimensionNameAndMapByModel(Object modelId, boolean isShowName) {
        Map<String, String> map = new HashMap<>(16);
        Collection<DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,name,fieldmapped", new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", "0").toArray(), "dseq").values();
        if (!isShowName) {
            for (DynamicObject dim : dims) {
                map.put(dim.getString("number"), dim.getString("fieldmapped"));
            }
        } else {
            for (DynamicObject dim : dims) {
                map.put(dim.getString("fieldmapped"), dim.getString("name"));
            }
        }
        return map;
    }

    /**
     * Returns the fieldmapped column names of the user-defined dimensions, because it takes the
     * key set of the name-showing map.
     */
    public static java.util.Set<String> getExitUserDefinedDim(Object modelId) {
        return getUserDefineDimensionNameAndMapByModel(modelId,true).keySet();
    }

    /**
     * 获取自定义维度编码及名称映射数据
     *
     * @param modelId 模型mode
     * @param needSeq 是否追加顺序
     * @return 维度列表数据
     */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(Object modelId, boolean needSeq) {
        // With needSeq, each name gets its 1-based position in dseq order. For example, the third
        // user-defined dimension named "Region" becomes "Region.3". The result is a HashMap, so
        // the order itself is not kept in the map.
        Map<String, String> dimNumAndName = new HashMap<>(16);
        Collection<DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,name", new QFBuilder().add("model", "=", LongUtil.toLong(modelId)).add("issysdimension", "=", "0").toArray(), "dseq").values();
        int seq = 1;
        for (DynamicObject dim : dims) {
            if (needSeq) {
                dimNumAndName.put(dim.getString("number"), dim.getString("name") + "." + seq);
            } else {
                dimNumAndName.put(dim.getString("number"), dim.getString("name"));
            }
            seq++;
        }
        return dimNumAndName;
    }

    /**
     * Returns 0 when no record with that number exists in the model, so callers can test against
     * zero instead of null.
     */
    public static long getIdByNum(String entity, long modelId, String number) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("number", "=", number);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, "id", qfBuilder.toArray());
        return dy == null ? 0 : dy.getLong("id");
    }

    /**
     * Does the same as createCurrencyMember except that no OLAP member is created and the tree
     * node gets issysmember 2. It returns null when the model already has a currency with this
     * number.
     */
    public static DynamicObject createCurrencyMemberWithoutOlap(long modelId, String modelNum, String cyNumber, String cyName, String className) {
        // The member object is prepared before the existence check and is simply discarded when
        // the number already exists.
        DynamicObject currency = ORM.create().newDynamicObject("bcm_currencymember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(currency);
        DimensionServiceHelper.initModelAndDimension(currency, DimTypesEnum.CURRENCY.getNumber(), modelId, className);
        // 检查币种是否已经存在
        QFilter filter1 = new QFilter("number", "=", cyNumber);
        QFilter filter2 = new QFilter("model", "=", modelId);
        QFilter[] filters = {filter1, filter2};
        if (!QueryServiceHelper.exists(DimEntityNumEnum.CURRENCY.getEntityNum(), filters)) {
            currency.set("number", cyNumber);
            currency.set("name", cyName);
            // The member is saved first, and the saved instance returned by BusinessDataWriter is
            // what the tree node finally references.
            Object[] currencys = BusinessDataWriter.save(currency.getDynamicObjectType(), new Object[]{currency});
            DynamicObject currencyTree = ORM.create().newDynamicObject("bcm_currencymembertree");
            DimensionServiceHelper.initDimensionDyObject(currencyTree);
            DimensionServiceHelper.initModelAndDimension(currencyTree, DimTypesEnum.CURRENCY.getNumber(), modelId, className);
            currencyTree.set("member", currency);
            currencyTree.set("number", currency.get("number"));
            currencyTree.set("name", currency.get("name"));
            currencyTree.set("storagetype", 4);
            currencyTree.set("aggoprt", 5);
            currencyTree.set("isleaf", 1);
            currencyTree.set("level", 2);// 第一层是currency, 第二层开始才是币种编码
            // The parent is the node whose number is the currency dimension number, so each new
            // currency becomes a level-2 child of the dimension root. The longnumber is that
            // dimension number, then '!', then the member number.
            long parentTreeid = QueryDimensionServiceHelper.getParentId(modelId, "bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber(), className);
            currencyTree.set("longnumber", DimTypesEnum.CURRENCY.getNumber() + '!' + currencyTree.getString("number"));
            currencyTree.set("parent", parentTreeid);
            // getDSeq puts the new node after its last sibling under the same parent.
            currencyTree.set("dseq", getDSeq(parentTreeid, "bcm_currencymembertree", className));// 获取同级最后一个seq

            currencyTree.set("member", currencys[0]);
            currencyTree.set("issysmember", 2);
            BusinessDataWriter.save(currencyTree.getDynamicObjectType(), new Object[]{currencyTree});
            return currencyTree;
        }else {
            return null;
        }
    }

    /**
     * Creates and saves the currency member and its tree node, then adds the member to the OLAP
     * cube under the currency dimension root. It returns the saved tree node, or null when the
     * model already has a currency with this number and nothing is written.
     */
    public static DynamicObject createCurrencyMember(long modelId, String modelNum, String cyNumber, String cyName, String className) {
        DynamicObject currency = ORM.create().newDynamicObject("bcm_currencymember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(currency);
        DimensionServiceHelper.initModelAndDimension(currency, DimTypesEnum.CURRENCY.getNumber(), modelId, className);
        // 检查币种是否已经存在
        QFilter filter1 = new QFilter("number", "=", cyNumber);
        QFilter filter2 = new QFilter("model", "=", modelId);
        QFilter[] filters = {filter1, filter2};
        if (!QueryServiceHelper.exists(DimEntityNumEnum.CURRENCY.getEntityNum(), filters)) {
            currency.set("number", cyNumber);
            currency.set("name", cyName);
            Object[] currencys = BusinessDataWriter.save(currency.getDynamicObjectType(), new Object[]{currency});
            DynamicObject currencyTree = ORM.create().newDynamicObject("bcm_currencymembertree");
            DimensionServiceHelper.initDimensionDyObject(currencyTree);
            DimensionServiceHelper.initModelAndDimension(currencyTree, DimTypesEnum.CURRENCY.getNumber(), modelId, className);
            currencyTree.set("member", currency);
            currencyTree.set("number", currency.get("number"));
            currencyTree.set("name", currency.get("name"));
            currencyTree.set("storagetype", 4);
            currencyTree.set("aggoprt", 5);
            currencyTree.set("isleaf", 1);
            currencyTree.set("level", 2);// 第一层是currency, 第二层开始才是币种编码
            long parentTreeid = QueryDimensionServiceHelper.getParentId(modelId, "bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber(), className);
            currencyTree.set("longnumber", DimTypesEnum.CURRENCY.getNumber() + '!' + currencyTree.getString("number"));
            currencyTree.set("parent", parentTreeid);
            currencyTree.set("dseq", getDSeq(parentTreeid, "bcm_currencymembertree", className));// 获取同级最后一个seq
            currencyTree.set("member", currencys[0]);
            // issysmember comes from DimMemTypeEnum.IMPORTMEM here, whereas the variant without
            // OLAP writes the literal 2.
            currencyTree.set("issysmember", DimMemTypeEnum.IMPORTMEM.getIndex());
            BusinessDataWriter.save(currencyTree.getDynamicObjectType(), new Object[]{currencyTree});
            // The OLAP member is created only after both database rows have been saved, with 5 as
            // the fourth argument and the dimension number as the parent.
            OlapServiceHelper.createMember(modelNum, DimTypesEnum.CURRENCY.getNumber(), cyNumber, 5, DimTypesEnum.CURRENCY.getNumber());
            return currencyTree;
        }else {
            return null;
        }
    }

    /**
     * Adds a process member as a level-3 child of the "TCF" node, with longnumber
     * "Process!TCF!<number>", and creates it in OLAP under "TCF". The existence check runs against
     * bcm_processmembertree. If the number already exists, the method does nothing and reports
     * nothing.
     */
    public static void createProcessMember(long modelId, String modelNumber, String cyNumber, String cyName, String className) {
        DynamicObject process = ORM.create().newDynamicObject("bcm_processmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(process);
        DimensionServiceHelper.initModelAndDimension(process, DimTypesEnum.PROCESS.getNumber(), modelId, className);
        // 检查成员是否已经存在
        QFilter filter1 = new QFilter("number", "=", cyNumber);
        QFilter filter2 = new QFilter("model", "=", modelId);
        QFilter[] filters = {filter1, filter2};
        if (!QueryServiceHelper.exists("bcm_processmembertree", filters)) {
            process.set("number", cyNumber);
            process.set("name", cyName);
            Object[] processs = BusinessDataWriter.save(process.getDynamicObjectType(), new Object[]{process});
            DynamicObject processTree = ORM.create().newDynamicObject("bcm_processmembertree");
            DimensionServiceHelper.initDimensionDyObject(processTree);
            DimensionServiceHelper.initModelAndDimension(processTree, DimTypesEnum.PROCESS.getNumber(), modelId, className);
            processTree.set("member", process);
            processTree.set("number", cyNumber);
            processTree.set("name", cyName);
            processTree.set("storagetype", 4);
            processTree.set("aggoprt", 5);
            processTree.set("isleaf", 1);
            processTree.set("level", 3);// 第一层是Process, 第二层是TCF， 第三层开始才是编码
            // The parent lookup uses the member number "TCF", not the dimension number that the
            // currency methods use.
            long parentTreeid = QueryDimensionServiceHelper.getParentId(modelId, "bcm_processmembertree", "TCF", className);
            processTree.set("longnumber", "Process!TCF!" + processTree.getString("number"));
            processTree.set("parent", parentTreeid);
            processTree.set("dseq", getDSeq(parentTreeid, "bcm_processmembertree", className));// 获取同级最后一个seq
            processTree.set("member", processs[0]);
            processTree.set("issysmember", 2);
            BusinessDataWriter.save(processTree.getDynamicObjectType(), new Object[]{processTree});
            OlapServiceHelper.createMember(modelNumber, DimTypesEnum.PROCESS.getNumber(), cyNumber, 5, "TCF");
        }
    }

    /**
     * Creates a process member that copies the number and name of the given currency tree node.
     * The other overload does the work and skips numbers that already exist.
     */
    public static void createProcessMember(long modelId, DynamicObject currencyTree, String modelNumber, String className) {
        createProcessMember(modelId, modelNumber, currencyTree.getString("number"), currencyTree.getString("name"), className);
    }

    /**
     * 初始化维度和模型
     */
    public static void initModelAndDimension(DynamicObject dy, String number, long modelId, String className) {
        // Model and dimension are set as reference objects that hold only an id. The dimension id
        // is filled in only when exactly one dimension with this number exists in the model;
        // otherwise the dimension reference is left without an id.
        DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        modelOb.set("id", modelId);
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", modelId);
        QFilter[] filters = {filter1, filter2};
        // className is passed as the first argument of this query overload.
        DynamicObjectCollection dcs = QueryServiceHelper.query(className, "bcm_dimension", selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            String dimensionId = dcs.get(0).getString("id");
            dimensionOb.set("id", dimensionId);
        }
        dy.set("model", modelOb);
        dy.set("dimension", dimensionOb);
    }

    /**
     * Returns the next sibling sequence under the parent: the highest dseq plus one. For example,
     * siblings with dseq 1, 2 and 5 give 6, and no siblings give 1. Only the parent id is
     * filtered; the model is not.
     */
    public static int getDSeq(long id, String entity, String className) {
        QFilter filter = new QFilter("parent", "=", id);
        QFilter[] filters = {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(className, entity, "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0)
                return 1;
            else
                return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        }
        return 1;
    }

    /**
     * Compares stored members with the OLAP cube for each dimension of the model and groups the
     * differences by dimension number. A record with "num" and "name" is a stored member missing
     * from OLAP, and a record with "onum" exists only in OLAP. Matching ignores case. A model id
     * of 0 or an unknown model number returns an empty multimap.
     */
    public static LinkedHashMultimap<String, Map<String, String>> getNotSyncDimensionMember(long modelId) {
        logger.startWatch();
        LinkedHashMultimap<String, Map<String, String>> multimap =  LinkedHashMultimap.create();
        String modelNum = MemberReader.findModelNumberById(modelId);
        if (modelId == 0 || StringUtils.isEmpty(modelNum)) {
            return multimap;
        }
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        dimMap.keySet().forEach(dimNum-> {
            // SysDimensionEnum supplies the member-tree entity to query for this dimension number.
            String dimEntity = SysDimensionEnum.getMemberTreemodelByNumber(dimNum);

            QFilter fModel = new QFilter("model", "=", modelId);
            QFilter fStatus = new QFilter("status", "=", "C");
            // Only members with status "C" are compared, and storagetype "3" is left out.
            QFilter fShare = new QFilter("storagetype", "!=","3");
            QFilter qDim = new QFilter("dimension.number","=",dimNum);
            DynamicObjectCollection members = QueryServiceHelper.query(dimEntity, "number,name", new QFilter[]{fModel,qDim, fShare, fStatus});

            // If two stored members share a number, the first name wins, because the merge
            // function keeps the existing value.
            Map<String, String> memberMap = members.stream()
                    .collect(Collectors.toMap(d->d.getString("number"), d->d.getString("name"), (d1,d2)->d1));
            List<String> olapMembers = OlapServiceHelper.getMembersOfDimFromOlap(dimNum, modelNum);
            
            // for entity dimension: olap entity数据会包含特殊板块，需要排除
            if (dimNum.equals(DimTypesEnum.ENTITY.getNumber())) {
                // For the entity dimension, OLAP numbers containing an underscore are dropped
                // unless a stored member has exactly that number, so they are never reported as
                // OLAP-only. This check is case-sensitive, unlike the comparison below.
                olapMembers.removeIf(o -> o.contains("_") && !memberMap.containsKey(o));
            }
            // Index of OLAP numbers keyed by lowercase number. Two OLAP numbers that differ only
            // in case collapse into one entry, and the last one wins.
            Map<String, String> olapMembersLowCase = new HashMap<>(olapMembers.size());
            olapMembers.forEach(memberNum -> {
                String s = olapMembersLowCase.put(memberNum.toLowerCase(Locale.ENGLISH), memberNum);
            });
            // The OLAP list is no longer needed once the lowercase index exists. Clearing it frees
            // the entries while the loop moves on through the other dimensions.
            olapMembers.clear();

            logger.info("refresh olap data dimNum:" + dimNum + ' ' + "size:" + members.size());
            // Each stored member removes its OLAP match, so whatever is left afterwards exists
            // only in OLAP. Example: stored {A1, b2}, OLAP {a1, C3}. A1 matches a1, b2 is reported
            // with num and name, and C3 stays behind to be reported as onum.
            memberMap.forEach((k,v) -> {
                String result = olapMembersLowCase.remove(k.toLowerCase(Locale.ENGLISH));
                if (result == null) {
                    // LinkedHashMultimap holds a set of values per key, so two identical records
                    // for one dimension would be stored only once.
                    Map<String, String> notSyncRecord =  new HashMap<>(8);
                    notSyncRecord.put("num", k);
                    notSyncRecord.put("name", v);
                    multimap.put(dimNum, notSyncRecord);
                }
            });

            olapMembersLowCase.forEach((lowNum, num) -> {
                Map<String, String> notSyncRecord =  new HashMap<>(8);
                notSyncRecord.put("onum", num);
                multimap.put(dimNum, notSyncRecord);
            });
        });
        logger.infoEnd("refresh olap data getNotSyncDimensionMember end.");
        return multimap;
    }

    /**
     * 一次性查询出所有维度成员
     *
     * @param queryDims 维度编码列表
     * @param modelId 模型id
     * @param dimKeytype map的key类型（shortNum or number）
     * @param memberKeytype map的kee类型（number or name）
     * @param selectFields 需要查询哪些字段
     * @return Map<维度编码/维度简码, 维度编码-编码值/维度简码-名称值> 维度成员Map
     */

    public static Map<String, Map<String, DynamicObject>> queryAllDimMember(Collection<String> queryDims, Object modelId, String dimKeytype, String memberKeytype, String selectFields) {
        // Returns, for each requested dimension, a map of its members. The outer key is the
        // dimension's dimKeytype column (for example shortnumber or number), and the inner key is
        // each member's memberKeytype field. Requested numbers are matched without regard to case.
        // The result is memoized in ThreadCache under a key built from all the arguments, with
        // queryDims joined as given, so the same dimensions listed in another order or case build
        // a separate entry.
        Objects.requireNonNull(queryDims);
        List<String> lowercase = new ArrayList<>();
        queryDims.forEach(d->{lowercase.add(d.toLowerCase(Locale.ENGLISH));});
        return (Map) ThreadCache.get(dimKeytype + memberKeytype + selectFields + modelId + String.join(";", queryDims), () -> {
            Map<String, Map<String, DynamicObject>> result = new HashMap<>(16);
            QFilter qFilter = new QFilter("model", "=", modelId);
            // Reads every dimension of the model and skips those not requested, instead of
            // filtering the dimension query itself.
            try (DataSet ds = QueryServiceHelper.queryDataSet("bcm", "bcm_dimension", "shortnumber,number", new QFilter[]{qFilter}, null)) {
            Iterator<Row> iterator = ds.iterator();
            // The loop checks ds.hasNext() and advances the iterator taken from the same DataSet.
            while (ds.hasNext()) {
                Row row = iterator.next();
                String number = row.getString("number");
                if (!lowercase.contains(number.toLowerCase(Locale.ENGLISH))) {
                    continue;
                }
                // The member entity is chosen by short number. Every unlisted short number maps to
                // bcm_userdefinedmembertree, and the dimension.number filter then separates
                // user-defined dimensions that share that table.
                String entityNum = DimensionServiceHelper.getDimMembEntityNumByShortNum(row.getString("shortnumber"));
                Collection<DynamicObject> members = BusinessDataServiceHelper.loadFromCache(entityNum,selectFields,new QFilter[]{qFilter, new QFilter("dimension.number", "=", number)}).values();
                Map<String, DynamicObject> dimMap = new HashMap<>(members.size());
                // If two members share the same memberKeytype value, the one put later replaces
                // the earlier one.
                members.forEach(e->dimMap.put(e.getString(memberKeytype), e));
                result.put(row.getString(dimKeytype), dimMap);
            }
            }
            return result;
        });
    }


    /**
     * 一次性查询出所有维度简码
     *
     * @param queryDims 维度编码列表
     * @param modelId 模型id
     * @return Map<维度简码, 空映射> 维度简码Map
     */

    public static Map<String, Map<String, DynamicObject>> queryDimShortNumbers(Collection<String> queryDims, Object modelId) {
        // Returns the requested dimensions keyed by short number, each with an empty immutable map
        // in place of members. queryDims must hold lowercase numbers, because each dimension
        // number is lowercased before contains is called.
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        Map<String, Map<String, DynamicObject>> result = new HashMap<>(16);
        dimensionShortNumber2NumberMap.forEach((shortNum, number) -> {
            if (queryDims.contains(number.toLowerCase(Locale.ENGLISH))) {
                result.put(shortNum, Collections.emptyMap());
            }
        });
        return result;
    }

    public static DynamicObject queryDimensionMemberByNumber(String entityName, Object modelId, String dimNumber) {
        // Selects id, name and the dimension's name and number for the member with this number in
        // the model.
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne(entityName, "id,name,dimension.name,dimension.number", new QFilter[]{qf, qf2});
    }

    public static DynamicObject queryMemberIdByNumber(String entityName, Object modelId, String dimNumber) {
        // Selects only id and number, which is enough for callers such as getMemberDy that need a
        // member's id.
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne(entityName, "id,number", new QFilter[]{qf, qf2});
    }

    public static DynamicObject queryMemberNameByNumber(String entityName, Object modelId, String dimNumber) {
        // Selects only the member name.
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne(entityName, "name", new QFilter[]{qf, qf2});
    }

    public static DynamicObject queryDimensionNameByNumber(String dimNumber) {
        // Has no model filter, so the row returned may belong to any model that has a dimension
        // with this number.
        QFilter qf = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne("bcm_dimension", "name", new QFilter[]{qf});
    }

    public static String getDimMembEntityNumByDimNum(String dimNum) {
        // The dimension number is lowercased first, so "Entity" and "ENTITY" both give
        // bcm_entitymembertree. Any number not listed, including every user-defined dimension,
        // falls through to bcm_userdefinedmembertree.
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                return "bcm_entitymembertree";
            case "account":
                return "bcm_accountmembertree";
            case "year":
                return "bcm_fymembertree";
            case "period":
                return "bcm_periodmembertree";
            case "scenario":
                return "bcm_scenemembertree";
            case "process":
                return "bcm_processmembertree";
            case "currency":
                return "bcm_currencymembertree";
            case "audittrail":
                return "bcm_audittrialmembertree";
            case "changetype":
                return "bcm_changetypemembertree";
            case "internalcompany":
                return "bcm_icmembertree";
            case "multigaap":
                return "bcm_rulemembertree";
            case "datatype":
                return "eb_datetypemembertree";
            case "datasort":
                return "bcm_datasortmembertree";
            case "mycompany":
                return "bcm_mycompanymembertree";
            default:
                return "bcm_userdefinedmembertree";
        }
    }

    public static String getDimMembEntityNumByShortNum(String shortNum) {
        // Unlike the number-based lookup, short numbers are matched case-sensitively, so "e" falls
        // through to the user-defined table.
        switch (shortNum) {
            case "E":
                return "bcm_entitymembertree";
            case "A":
                return "bcm_accountmembertree";
            case "S":
                return "bcm_scenemembertree";
            case "FY":
                return "bcm_fymembertree";
            case "P":
                return "bcm_periodmembertree";
            case "BP":
                return "bcm_processmembertree";
            case "C":
                return "bcm_currencymembertree";
            case "AT":
                return "bcm_audittrialmembertree";
            case "CT":
                return "bcm_changetypemembertree";
            case "MC":
                return "bcm_mycompanymembertree";
            case "IC":
                return "bcm_icmembertree";
            case "MG":
                return "bcm_rulemembertree";
            case "DS":
                return "bcm_datasortmembertree";
            default:
                return "bcm_userdefinedmembertree";
        }
    }

    public static DynamicObject getMemberDy(String dimShortNum, long modelid, String memeberNumber) {
        // Resolves the member-tree entity from the short number, then returns the id and number of
        // the member with this number.
        String entity = getDimMembEntityNumByShortNum(dimShortNum);
        DynamicObject dy = queryMemberIdByNumber(entity, modelid, memeberNumber);
        return dy;
    }

    /***
     * 检查所选情景是否配置了情景期间
     */
    public static boolean checkSPConfig(boolean isBeforeSelect, DynamicObject scenarioDy, long modelId, IDataModel dataModel, String periodKey) {
        // Only acts when isBeforeSelect is true. It throws when no scenario is chosen and returns
        // true when the chosen scenario has at least one period configured. In every other case,
        // including isBeforeSelect false, it returns false.
        if (isBeforeSelect) {
            if (scenarioDy == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "DimensionServiceHelper_0", "fi-bcm-business", new Object[0]));
            }
            //情景期间，全部
            DynamicObjectCollection coll = getScenePeriod(modelId, scenarioDy.getLong("id"));
            if (coll != null && coll.size() > 0) {
                dataModel.getDataEntityType().getProperties().containsKey(periodKey);
                return true;
            }
        }
        return false;
    }

    /**
     * 根据情景、模型构建期间成员过滤条件
     */
    public static void buildPeriodFilter(long modelId, long scenarioId, FormShowParameter showParameter) {
        // Only when the scenario has periods configured does it restrict the member picker to
        // those period ids within the model. The filter is serialized into the "periodFilter"
        // custom parameter and the caption is set. With no configured periods the show parameter
        // is left unchanged.
        DynamicObjectCollection coll = getScenePeriod(modelId, scenarioId);
        if (coll != null && coll.size() > 0) {
            List<Long> list = new ArrayList<>();
            QFilter filter = new QFilter("model", "=", modelId);
            coll.forEach(p -> {
                DynamicObject period = p.getDynamicObject("fbasedataid");
                // Entries whose fbasedataid is empty are skipped, so they add no id to the filter.
                if (period != null) {
                    list.add(period.getLong("id"));
                }
            });
            filter.and("id", "in", list.toArray());
            showParameter.setCaption(ResManager.loadKDString("成员选择", "DimensionServiceHelper_1",
                    "fi-bcm-business", new Object[0]));
            showParameter.setCustomParam("periodFilter", ObjectSerialUtil.toByteSerialized(filter));
        }

    }

    public static DynamicObjectCollection getScenePeriod(long modelId, long scenarioId) {
        // Returns the scenario's "sceneperiod" entries, each pointing at a period through
        // fbasedataid. The result is null when no scenario with this id exists in the model.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("id", "=", scenarioId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", qfBuilder.toArray());
        if (dy == null)
            return null;
        return dy.getDynamicObjectCollection("sceneperiod");
    }

    public static void hazySearch(long modelId,long scenarioId,BasedataEdit basedataEdit){
        // Applies the same period restriction that getFilter builds to a basedata field. When
        // getFilter returns null, the field keeps its existing filters.
        QFilter filter = getFilter(modelId,scenarioId);
        if (filter != null) {
            basedataEdit.setQFilters(Lists.newArrayList(filter));
        }
    }

    public static QFilter getFilter(long modelId,long scenarioId){
        // Builds the same model-plus-period-id filter as buildPeriodFilter but returns it. It
        // returns null when the scenario is missing or has no configured periods.
        QFilter filter = null;
        DynamicObjectCollection coll = getScenePeriod(modelId,scenarioId);
        if (coll != null && coll.size() >0 ){
            List<Long> list = new ArrayList<>();
            filter = new QFilter("model", "=", modelId);
            coll.forEach(p ->{
                DynamicObject period = p.getDynamicObject("fbasedataid");
                if (period != null){
                    list.add(period.getLong("id"));
                }
            });
            filter.and("id","in",list.toArray());
        }
        return filter;
    }

    public static String getDefaultScenarioNumber(long modelId, long templdateId) {
        // Returns "Actual" when the model has an Actual scenario member, and "MRpt" otherwise.
        // When modelId is 0, the model is taken from the template with id templdateId; if that
        // template is not found, the result is "MRpt".
        QFBuilder qf = new QFBuilder("number", "=", "Actual");
        if (modelId != 0l) {
            qf.add("model", "=", modelId);
        } else {
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity", "model", new QFBuilder("id", "=", templdateId).toArray());
            if (dy == null) {
                return "MRpt";
            } else {
                qf.add("model", "=", dy.getLong("model"));
            }
        }
        boolean isOldData = QueryServiceHelper.exists("bcm_scenemembertree", qf.toArray());
        if (isOldData) {
            return "Actual";
        } else {
            return "MRpt";
        }
    }

    public static String getDefaultScenarioNumber(long modelId, long templdateId, ApplicationTypeEnum app){
        // For the BGMD, BGBD and BGM applications the answer is "NoScenario", and for EB it is
        // "Budget", both without any query. Every other application falls back to the Actual/MRpt
        // check.
        if (ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGBD == app ||  ApplicationTypeEnum.BGM == app){
            return "NoScenario";
        } else if (ApplicationTypeEnum.EB == app){
            return "Budget";
        }
        QFBuilder qf = new QFBuilder("number", "=", "Actual");
        if (modelId != 0l) {
            qf.add("model", "=", modelId);
        } else {
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity", "model", new QFBuilder("id", "=", templdateId).toArray());
            if (dy == null) {
                return "MRpt";
            } else {
                qf.add("model", "=", dy.getLong("model"));
            }
        }
        boolean isOldData = QueryServiceHelper.exists("bcm_scenemembertree", qf.toArray());
        if (isOldData) {
            return "Actual";
        } else {
            return "MRpt";
        }

    }

    public static DynamicObject getEbDefaultScenMember(Object modelId, String selectKeys, ApplicationTypeEnum app){
        // Returns the id, number and name of the model's "NoScenario" scenario member.
        if (null == selectKeys || "".equals(selectKeys)){
            selectKeys = "id,number,name";
        }
        String memberNumber = "NoScenario";
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qMemberNum = new QFilter("number", "=", memberNumber);
        DynamicObject member = QueryServiceHelper.queryOne("bcm_scenemembertree", "id,number,name", new QFilter[]{qMemberNum, qModel});
        return member;
    }

    public static DynamicObject getEbDefaultProcessMember(Object modelId, String selectKeys){
        // Returns the id, number and name of the model's "IRpt" process member.
        if (null == selectKeys || "".equals(selectKeys)){
            selectKeys = "id,number,name";
        }
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qMemberNum = new QFilter("number", "=", "IRpt");
        DynamicObject member = QueryServiceHelper.queryOne("bcm_processmembertree", "id,number,name", new QFilter[]{qMemberNum, qModel});
        return member;
    }

    public static DynamicObject getEbDefaultChangeTypeMember(Object modelId, String selectKeys){
        // Returns the id, number and name of the model's "CurrentPeriod" change-type member.
        if (null == selectKeys || "".equals(selectKeys)){
            selectKeys = "id,number,name";
        }
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qMemberNum = new QFilter("number", "=", "CurrentPeriod");
        DynamicObject member = QueryServiceHelper.queryOne("bcm_changetypemembertree", "id,number,name", new QFilter[]{qMemberNum, qModel});
        return member;
    }



    /**
     * 获取无折算方式的权益类科目
     */
    public static List<String> getRihtInfoAccount(long modelId){
        // Returns the numbers of the model's accounts whose account type is RIGHTS and whose
        // exchange setting is NONE; both values come from their enums' getOIndex.
        QFBuilder filters = new QFBuilder();
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("accounttype", "=", AccountTypeEnum.RIGHTS.getOIndex()));
        filters.add(new QFilter("exchange", "=", ExchangeEnum.NONE.getOIndex()));
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_accountmembertree", "number", filters.toArray());
        List<String> ls = new ArrayList<>(dys.length);
        for (DynamicObject dy: dys) {
            ls.add(dy.getString("number"));
        }
        return ls;
    }

    /**
     * 新增多视角维度后需要补充下模板对应成员的实体。
     *
     * @param isViewPoint 是否多视角
     */

    public static void afterCreateDim(long modelId, long dimId, long memberId, boolean isViewPoint) {
        // Appends the new dimension and its default member to every template of the model.
        // MSN-type templates always get a page entry, because isFalse is false. Other templates
        // get a viewpoint entry when isViewPoint is true and a page entry otherwise. A page entry
        // also gets membbound RangeEnum.VALUE_10.
        boolean isFalse = false;
        QFilter fmodelid = new QFilter("model", "=", modelId);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{fmodelid});
        List<Long> ids = new ArrayList<Long>();
        for (DynamicObject dd : dcs) {
            ids.add(Long.valueOf(dd.getLong("id")));
        }

        // The query above yields only ids, so the full templates are loaded here to make their
        // entry collections editable.
        DynamicObject[] oo = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        for (DynamicObject obj : oo) {
            boolean add2View = obj.getInt("templatetype") == TemplateTypeEnum.MSN.getType() ? isFalse : isViewPoint;
            DynamicObjectCollection dcss = obj.getDynamicObjectCollection(add2View ? "viewpointmembentry" : "pagemembentry");
            DynamicObject item = new DynamicObject(dcss.getDynamicObjectType());
            if (add2View) {
                item.set("viewdimension", dimId);
                item.set("viewmembid", memberId);
            } else {
                item.set("pagedimension", dimId);
                item.set("pagemembid", memberId);
                item.set("membbound", Integer.valueOf(RangeEnum.VALUE_10.getValue()));
            }

            // The new row's seq is the entry count plus one, so with three existing rows it gets
            // 4.
            item.set("seq", dcss.size() + 1);
            dcss.add(item);
        }
        OperateOption op = OperateOption.create();
        // The save runs with the variable updateModifyDate set to "false".
        op.setVariableValue("updateModifyDate","false");
        SaveServiceHelper.save(oo,op);
        // Each template's cached model is cleared after the save, so later reads see the new entry
        // instead of a cached version without it.
        for (DynamicObject t : oo) {
            TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, t.getLong("id"));
        }

    }

    /**
     * 新增维度后需要补充报表调整的默认维度成员
     */
    public static void saveDefaultData4RptAdjust(long modelId, long dimId, long memberId, String memberName) {
        // Every report adjustment of the model gets a new commembentry row for the new dimension.
        // Then every bcm_rptadjustdata record of the model has its memberName field set to
        // memberId. memberName is a field name: it is added to the select list and used as the
        // property key.
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObject[] dy = BusinessDataServiceHelper.load("bcm_rptadjust",
                "id,commembentry,commembentry.seq,commembentry.commembid,commembentry.comdimension",
                new QFilter[]{filter});
        for (DynamicObject dd : dy) {
            DynamicObjectCollection comdim = dd.getDynamicObjectCollection("commembentry");
            DynamicObject newmember = new DynamicObject(comdim.getDynamicObjectType());
            newmember.set("seq", comdim.size() + 1);
            newmember.set("commembid", memberId);
            newmember.set("comdimension", dimId);
            comdim.add(newmember);
        }
        SaveServiceHelper.save(dy);

        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id, " + memberName, new QFilter[]{filter});
        for (DynamicObject dd : doc) {
            dd.set(memberName, memberId);
        }
        SaveServiceHelper.save(doc);
    }

    /**
     * 新增维度后，需要补充检查公式的维度
     */
    public static void addChkFormula(long modelId, String shortnumber, String dimMem) {
        // Runs the four left and right formula texts of every check-formula setting in the model
        // through ChkCheckServiceHelper.addDimToFormula, then saves all settings in one call.
        DynamicObject[] formulas = BusinessDataServiceHelper.load("bcm_chkformulasetting", "leftformula,lformulatemp,rightformula,rformulatemp",
                new QFilter("model", "=", modelId).toArray());
        String[] properties = {"leftformula", "lformulatemp", "rightformula", "rformulatemp"};
        for (DynamicObject formula : formulas) {

            for (String property : properties) {
                String str = formula.getString(property);
                formula.set(property, ChkCheckServiceHelper.addDimToFormula(str, shortnumber, dimMem));
            }
        }

        SaveServiceHelper.save(formulas);
    }

    public static void addInvFormula(long modelId, String shortnumber, String dimMem){
        // Updates the ruleexprsource of every entry in each investment elimination template of the
        // model through InvestServiceHelper.addDimToFormula, then saves all templates together.
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("model", "=", modelId));
        DynamicObject[] temps = BusinessDataServiceHelper.load("bcm_invelimtemplate", "invelimtplentry,invelimtplentry.ruleexprsource", qf.toArray());
        for (DynamicObject temp:temps) {
            for (DynamicObject invelimtplentry:temp.getDynamicObjectCollection("invelimtplentry")) {
                String fo = invelimtplentry.getString("ruleexprsource");
                fo = InvestServiceHelper.addDimToFormula(fo, shortnumber, dimMem);
                invelimtplentry.set("ruleexprsource", fo);
            }

        }
        SaveServiceHelper.save(temps);
    }


    public static DynamicObject queryMyCompanyDim(long modelId){
        // Returns the id and number of the model's "MyCompany" dimension.
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number", new QFBuilder("model","=",modelId).add("number", "=","MyCompany").toArray());
    }

    public static boolean existsMyCompanyDim(long modelId){
        // Checks whether the model has a dimension numbered "MyCompany".
        return QueryServiceHelper.exists("bcm_dimension", new QFBuilder("model","=",modelId).add("number", "=","MyCompany").toArray());
    }

    public static boolean existsMGMultiGAAPDim(long modelId){
        // Checks whether the model has a dimension numbered "MultiGAAP".
        return QueryServiceHelper.exists("bcm_dimension", new QFBuilder("model","=",modelId).add("number", "=","MultiGAAP").toArray());
    }

    public static boolean existsTraDifMember(long modelId){
        // Checks whether the model has an audit-trail member numbered "TraDif".
        return QueryServiceHelper.exists("bcm_audittrialmembertree", new QFBuilder("model","=",modelId).add("number", "=","TraDif").toArray());
    }

    public static boolean existsDimensionMember(long modelId,String metaMemberTree,String memberNumber){
        // Checks whether a member with this number exists in the given member-tree entity for the
        // model. There is no dimension filter.
        return QueryServiceHelper.exists(metaMemberTree, new QFBuilder("model","=",modelId).add("number", "=",memberNumber).toArray());

    }

    public static boolean existsBPNoneMember(long modelId){
        // Checks whether the model has a process member numbered "BPNone".
        return QueryServiceHelper.exists("bcm_processmembertree", new QFBuilder("model","=",modelId).add("number", "=","BPNone").toArray());

    }


    public static List<String> getAllDim(Long modelid) {
        // Returns all dimension numbers of the model in dseq order. Only the number is read.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, number", new QFBuilder().add("model", "=", modelid).toArray(), "dseq");
        List<String> allDim = new ArrayList<>();
        dims.forEach(e -> allDim.add(e.getString("number")));
        return allDim;
    }

    public static void createATMember(List<DynamicObject> memberList,
                                      List<DynamicObject> memberTreeList,
                                      long modelId,
                                      long dimensionId,
                                      long parentId,
                                      String number,
                                      String name,
                                      String aggoprt,
                                      String description,
                                      int dseq,
                                      int level,
                                      String longnumber) {
        // Builds an unsaved audit-trail member and its tree node and appends both to the caller's
        // lists; the caller saves them. Both get global ids here, and the tree node holds the
        // member object itself. The member carries org; the tree node is marked issysmember 1,
        // leaf and UNSHARE storage, with the given parent, level, dseq and longnumber.
        DynamicObject member = ORM.create().newDynamicObject("bcm_audittrialmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_audittrialmembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        memberTree.set("longnumber", longnumber);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", aggoprt);
        memberTree.set("description", description);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", 1);
        memberTree.set("isleaf", 1);
        memberTree.set("level", level);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTreeList.add(memberTree);
    }

    public static void createProcessMember(List<DynamicObject> memberList,
                                           List<DynamicObject> memberTreeList,
                                           long modelId,
                                           long dimensionId,
                                           long parentId,
                                           String number,
                                           String name,
                                           String aggoprt,
                                           String description,
                                           int dseq,
                                           int level,
                                           String longnumber) {
        // Same as createATMember but for the process member entity and its tree. Nothing is saved
        // here; the caller's lists collect the objects.
        DynamicObject member = ORM.create().newDynamicObject("bcm_processmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_processmembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        memberTree.set("longnumber", longnumber);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", aggoprt);
        memberTree.set("description", description);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", 1);
        memberTree.set("isleaf", 1);
        memberTree.set("level", level);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTreeList.add(memberTree);
    }

    public static void createICMember(List<DynamicObject> memberList,
                                           List<DynamicObject> memberTreeList,
                                           long modelId,
                                           long dimensionId,
                                           long parentId,
                                           String number,
                                           String name,
                                           String aggoprt,
                                           String description,
                                           int dseq,
                                           int level,
                                           String longnumber) {
        // Same as createATMember but for the internal-company member entity and bcm_icmembertree.
        DynamicObject member = ORM.create().newDynamicObject("bcm_intercompanymember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_icmembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        memberTree.set("longnumber", longnumber);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", aggoprt);
        memberTree.set("description", description);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", 1);
        memberTree.set("isleaf", 1);
        memberTree.set("level", level);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTreeList.add(memberTree);
    }

    public static void lockUpgradeModel(){
        // Runs upgradeModel under a distributed lock, waiting at most 10000 ms for it. If the lock
        // is not obtained, the upgrade is skipped without notice. Closing the lock in
        // try-with-resources releases it.
        try (DLock lock = DLock.create("CardTaskPlugin+DimensionServiceHelper")) {
            if (lock.tryLock(10000)){
                upgradeModel();
            }
        }
    }


    public static void upgradeModel() {
        // Only models whose reporttype is CM or RPT are upgraded.
        QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex()).or("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[]{appfilter});

        List<DynamicObject> atMemberList = new ArrayList<DynamicObject>();
        List<DynamicObject> atMemberTreeList = new ArrayList<DynamicObject>();
        List<DynamicObject> atChangeSeqMemberList = new ArrayList<DynamicObject>();

        List<DynamicObject> pMemberList = new ArrayList<DynamicObject>();
        List<DynamicObject> pMemberTreeList = new ArrayList<DynamicObject>();

        List<DynamicObject> icMemberList = new ArrayList<DynamicObject>();
        List<DynamicObject> icMemberTreeList = new ArrayList<DynamicObject>();

        // Reads every model's existing candidate members up front, grouped by model id. The
        // per-model methods then edit these maps so that, where the anchor node exists, an entry
        // keeps only the numbers created in this run; the OLAP step below relies on that.
        Map<Long, Set<String>> atMaps = getAllModelMembers(MEMBS, "bcm_audittrialmembertree");
        Map<Long, Set<String>> bpMaps = getAllModelMembers(new Object[]{"CSTE"}, "bcm_processmembertree");
        Map<Long, Set<String>> icMaps = getAllModelMembers(new Object[]{"ICOEntity"}, "bcm_icmembertree");
        for (DynamicObject model : doc) {
            long modelId = model.getLong("id");
            // Audit-trail members are only added to models that have an audit-trail dimension.
            if (MemberReader.isExistAuditTrailDimension(modelId)) {
                upgradeATTraDifMember(modelId, atMemberList, atMemberTreeList, atChangeSeqMemberList, atMaps);
            }
            upgradeProcessMember(modelId, pMemberList, pMemberTreeList, bpMaps);
            upgradeICMember(modelId, icMemberList, icMemberTreeList, icMaps);
        }

        // All saves share one transaction. Any exception marks it for rollback and is rethrown as
        // KDBizException carrying the exception's text. Members are saved before their tree nodes,
        // so each node's member reference already exists.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(atMemberList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(atMemberTreeList.toArray(new DynamicObject[0]));
                if (atChangeSeqMemberList.size() > 0) {
                    // These are the ADJE-side nodes whose dseq was changed to 5. They are saved
                    // with the entity type taken from the first element, and skipped when the list
                    // is empty.
                    SaveServiceHelper.save(atChangeSeqMemberList.get(0).getDataEntityType(),atChangeSeqMemberList.toArray(new DynamicObject[0]));
                }

                SaveServiceHelper.save(pMemberList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(pMemberTreeList.toArray(new DynamicObject[0]));

                SaveServiceHelper.save(icMemberList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(icMemberTreeList.toArray(new DynamicObject[0]));

                for (DynamicObject model : doc) {
                    String modelNum = model.getString("number");
                    long modelId = model.getLong("id");
                    // OLAP members are created only when the model has a cube and its map entry is
                    // non-empty. All listed audit-trail numbers are created in one batch call.
                    if (atMaps.get(modelId) != null && atMaps.get(modelId).size() > 0 && OlapServiceHelper.isExistCube(modelNum)) {
                        OlapServiceHelper.batchCreateDimensionMembers(modelNum, "AuditTrail", atMaps.get(modelId).toArray(new String[0]));
                    }
                    if (bpMaps.get(modelId) != null && bpMaps.get(modelId).size() > 0 && OlapServiceHelper.isExistCube(modelNum)) {
                        // The process member CSTE is created in OLAP under "CT", and ICOEntity
                        // below under "ICTotal", with 1 as the fourth argument.
                        OlapServiceHelper.createMember(modelNum, "Process", "CSTE", 1, "CT");
                    }
                    if (icMaps.get(modelId) != null && icMaps.get(modelId).size() > 0 && OlapServiceHelper.isExistCube(modelNum)) {
                        OlapServiceHelper.createMember(modelNum, "InternalCompany", "ICOEntity", 1, "ICTotal");
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }

    public static void upgradeATTraDifMember(Long modelId, List<DynamicObject> memberList,
                                             List<DynamicObject> memberTreeList,
                                             List<DynamicObject> atChangeSeqMemberList,
                                             Map<Long, Set<String>> atMaps) {
        // Loads the ATTotal and ADJE nodes of the model. Nothing happens unless at least one
        // exists. Each creation below uses the node's own id and dimension id as parent and
        // dimension.
        DynamicObject[] dyATTotalAndADJE = BusinessDataServiceHelper.load("bcm_audittrialmembertree", "id, dimension.id, number, longnumber, dseq",
                new QFBuilder("model", "=", modelId).add("number", "in", new String[]{"ATTotal", "ADJE"}).toArray());
        if (dyATTotalAndADJE != null && dyATTotalAndADJE.length > 0) {
            boolean isExitDTCollect = false;
            boolean isExittraDif = false;
            boolean isExitiputTraDif = false;
            boolean isExitcwp = false;
            boolean isExitautoCwp = false;
            boolean isExitlj = false;
            // The flags record which of the six members the model already had when upgradeModel
            // read them.
            if (atMaps.get(modelId) != null) {
                isExitDTCollect = atMaps.get(modelId).contains("DataCollection");
                isExittraDif = atMaps.get(modelId).contains("TraDif");
                isExitiputTraDif = atMaps.get(modelId).contains("EntityInputTraDif");
                isExitcwp = atMaps.get(modelId).contains("CWP");
                isExitautoCwp = atMaps.get(modelId).contains("AutoCWP");
                isExitlj = atMaps.get(modelId).contains("LinkageJournal");
            } else {
                // A model with none of the six gets an empty set, so the add and remove calls
                // below always have a set to work on.
                atMaps.put(modelId, Sets.newHashSet());
            }

            for (DynamicObject dy : dyATTotalAndADJE) {
                if (dy.getString("number").equals("ATTotal")) {
                    String dtcollectLongnumber = "AuditTrail!ATTotal!DataCollection";
                    String traDifLongnumber = "AuditTrail!ATTotal!TraDif";
                    String iputTraDifLongnumber = "AuditTrail!ATTotal!EntityInputTraDif";
                    // DataCollection
                    if (!isExitDTCollect) {
                        atMaps.get(modelId).add("DataCollection");
                        // DataCollection is created with dseq 2 at level 3 and the SKIP
                        // aggregation sign. TraDif gets dseq 3 with ADD, and EntityInputTraDif
                        // gets dseq 4 with SKIP. All three sit under ATTotal with fixed
                        // longnumbers.
                        createATMember(memberList,memberTreeList,modelId,dy.getLong("dimension.id"),dy.getLong("id"),
                                "DataCollection", ResManager.loadKDString("数据采集", "DimensionServiceHelper_2",
                                "fi-bcm-business", new Object[0]),AggOprtEnum.SKIP.sign,"",2,3,dtcollectLongnumber);

                    }else {
                        // An existing member is removed from the set, so the set keeps only what
                        // is created now and OLAP is not asked to create it again.
                        atMaps.get(modelId).remove("DataCollection");
                    }
                    // TraDif
                    if (!isExittraDif) {
                        atMaps.get(modelId).add("TraDif");
                        createATMember(memberList,memberTreeList,modelId,dy.getLong("dimension.id"),dy.getLong("id"),
                                "TraDif", ResManager.loadKDString("折算差", "DimensionServiceHelper_3",
                                        "fi-bcm-business", new Object[0]),AggOprtEnum.ADD.sign,"",3,3,traDifLongnumber);
                    }else {
                        atMaps.get(modelId).remove("TraDif");
                    }
                    // EntityInputTraDif
                    if (!isExitiputTraDif) {
                        atMaps.get(modelId).add("EntityInputTraDif");
                        createATMember(memberList,memberTreeList,modelId,dy.getLong("dimension.id"),dy.getLong("id"),
                                "EntityInputTraDif", ResManager.loadKDString("数据输入（含折算差）", "DimensionServiceHelper_4",
                                        "fi-bcm-business", new Object[0]),AggOprtEnum.SKIP.sign,"",4,3,iputTraDifLongnumber);

                    }else {
                        atMaps.get(modelId).remove("EntityInputTraDif");
                    }
                }else {
                    // Every node here other than ATTotal, which the query restricts to ADJE, gets
                    // dseq 5. Its three children use longnumbers built from the node's own
                    // longnumber.
                    dy.set("dseq",5);
                    String cwpLongnumber = dy.getString("longnumber") + "!CWP";
                    String autoCwpLongnumber = dy.getString("longnumber") + "!AutoCWP";
                    String ljLongnumber = dy.getString("longnumber") + "!LinkageJournal";
                    // CWP
                    if (!isExitcwp) {
                        atMaps.get(modelId).add("CWP");
                        // 底稿式 CWP
                        createATMember(memberList,memberTreeList,modelId,dy.getLong("dimension.id"),dy.getLong("id"),
                                "CWP", ResManager.loadKDString("底稿式", "DimensionServiceHelper_5",
                                        "fi-bcm-business", new Object[0]),AggOprtEnum.ADD.sign,"",4,4,cwpLongnumber);

                    }else {
                        atMaps.get(modelId).remove("CWP");
                    }

                    // AutoCWP
                    if (!isExitautoCwp) {
                        atMaps.get(modelId).add("AutoCWP");
                        // 自动底稿式 AutoCWP
                        createATMember(memberList,memberTreeList,modelId,dy.getLong("dimension.id"),dy.getLong("id"),
                                "AutoCWP", ResManager.loadKDString("自动底稿式", "DimensionServiceHelper_6",
                                        "fi-bcm-business", new Object[0]),AggOprtEnum.ADD.sign,"",5,4,autoCwpLongnumber);

                    }else {
                        atMaps.get(modelId).remove("AutoCWP");
                    }

                    // LinkageJournal
                    if (!isExitlj) {
                        atMaps.get(modelId).add("LinkageJournal");
                        // 联动分录 LinkageJournal
                        createATMember(memberList,memberTreeList,modelId,dy.getLong("dimension.id"),dy.getLong("id"),
                                "LinkageJournal", ResManager.loadKDString("联动分录", "DimensionServiceHelper_7",
                                        "fi-bcm-business", new Object[0]),AggOprtEnum.ADD.sign,"",6,4,ljLongnumber);

                    }else {
                        atMaps.get(modelId).remove("LinkageJournal");
                    }
                    // The node is queued for saving even when all three children already existed,
                    // because its dseq was changed above.
                    atChangeSeqMemberList.add(dy);
                }
            }

        }
    }

    public static void upgradeProcessMember(Long modelId, List<DynamicObject> memberList,
                                             List<DynamicObject> memberTreeList,
                                             Map<Long, Set<String>> bpMaps) {
        // Adds the process member CSTE under the model's "CT" node, with dseq 10, level 3 and
        // longnumber "Process!CT!CSTE". Nothing happens when the model has no CT node.
        DynamicObject[] dyCT = BusinessDataServiceHelper.load("bcm_processmembertree", "id, dimension.id, number, longnumber, dseq",
                new QFBuilder("model", "=", modelId).add("number", "in", new String[]{"CT"}).toArray());
        if (dyCT != null && dyCT.length > 0) {
            boolean isExitCSTE = false;

            if (bpMaps.get(modelId) != null) {
                isExitCSTE = bpMaps.get(modelId).contains("CSTE");
            }

            for (DynamicObject dy : dyCT) {
                String csteLongnumber = "Process!CT!CSTE";
                // CSTE
                if (!isExitCSTE) {
                    // The model's entry becomes exactly {CSTE}, which marks the member as newly
                    // created for the OLAP step.
                    Set<String> set = Sets.newHashSet();
                    set.add("CSTE");
                    bpMaps.put(modelId,set);
                    createProcessMember(memberList,memberTreeList,modelId,dy.getLong("dimension.id"),dy.getLong("id"),
                            "CSTE", ResManager.loadKDString("合并录入", "DimensionServiceHelper_8",
                                    "fi-bcm-business", new Object[0]),AggOprtEnum.ADD.sign,"",10,3,csteLongnumber);
                }else {
                    // When CSTE already existed, the model's entry is removed, so upgradeModel
                    // creates no OLAP member for it.
                    bpMaps.remove(modelId);
                }
            }
        }
    }

    public static void upgradeICMember(Long modelId, List<DynamicObject> memberList,
                                            List<DynamicObject> memberTreeList,
                                            Map<Long, Set<String>> icMaps) {
        // Adds the internal-company member ICOEntity under the model's "ICTotal" node, with dseq
        // 4, level 3 and longnumber "InternalCompany!ICTotal!ICOEntity". When ICOEntity already
        // existed, the model's map entry is dropped so no OLAP member is created.
        DynamicObject[] dyICO = BusinessDataServiceHelper.load("bcm_icmembertree", "id, dimension.id, number, longnumber, dseq",
                new QFBuilder("model", "=", modelId).add("number", "in", new String[]{"ICTotal"}).toArray());
        if (dyICO != null && dyICO.length > 0) {
            boolean isExitICO = false;

            if (icMaps.get(modelId) != null) {
                isExitICO = icMaps.get(modelId).contains("ICOEntity");
            }

            for (DynamicObject dy : dyICO) {
                String icLongnumber = "InternalCompany!ICTotal!ICOEntity";
                // ICOEntity
                if (!isExitICO) {
                    Set<String> set = Sets.newHashSet();
                    set.add("ICOEntity");
                    icMaps.put(modelId,set);
                    createICMember(memberList,memberTreeList,modelId,dy.getLong("dimension.id"),dy.getLong("id"),
                            "ICOEntity", ResManager.loadKDString("外部组织", "DimensionServiceHelper_9",
                                    "fi-bcm-business", new Object[0]),AggOprtEnum.ADD.sign,"",4,3,icLongnumber);
                }else {
                    icMaps.remove(modelId);
                }
            }
        }
    }




    public static boolean isExitMember(long modelId, long dimensionId, String number, String form) {
        // Checks whether a member with this number exists under this model and dimension in the
        // given entity.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("dimension", "=", dimensionId);
        qf.add("number", "=", number);
        return QueryServiceHelper.exists(form, qf.toArray());
    }



    public static Map<Long, Set<String>> getAllModelMembers(Object[] numbers, String form) {
        // Queries the given numbers across all models and groups them into a set per model id. A
        // model with none of the numbers gets no entry, so callers must handle get returning null.
        QFBuilder qf = new QFBuilder("number", "in", numbers);
        DynamicObjectCollection doc = QueryServiceHelper.query(form, "model.id,number", qf.toArray());
        Map<Long, Set<String>> map = Maps.newHashMap();
        for (DynamicObject dy : doc) {
            Long modelId = dy.getLong("model.id");
            if (map.get(modelId) == null) {
                Set<String> set = Sets.newHashSet();
                set.add(dy.getString("number"));
                map.put(modelId,set);
                continue;
            }
            map.get(modelId).add(dy.getString("number"));
        }

        return map;
    }


    /**
     * 获取parent成员
     */
    public static String getMemberNumber(String entityNum, DynamicObject obj) {
        // Returns the number of the record whose id is obj's "parent" value, after LongUtil
        // converts it to a long. Returns an empty string when that record is not found.
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(obj.get("parent")));
        DynamicObject parent = QueryServiceHelper.queryOne(entityNum, "number", new QFilter[]{filter});
        if (parent == null) {
            return "";
        }
        return parent.getString("number");
    }
    /**
     * 获取parent成员
     */
    public static String getMemberNumber(String entityNum, Object id) {
        // Accepts either an id or a DynamicObject, taking the object's id in the second case. It
        // returns the number of the record with that id, or an empty string when none exists.
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).get("id");
        }
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(id));
        DynamicObject parent = QueryServiceHelper.queryOne(entityNum, "number", new QFilter[]{filter});
        if (parent == null) {
            return "";
        }
        return parent.getString("number");
    }


    /**
     * Looks up numbers for many ids in one query. A null or empty id list, or no matching rows,
     * gives an empty map. Otherwise the result is a new map built by Collectors.toMap from id to
     * number.
     */
    public static Map<Long,String> getMemberNumber(String entityNum, List<Long> ids) {
        Map<Long,String> map = new HashMap<>(16);
        if(ids == null || ids.size() == 0){
            return map;
        }
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection parents = QueryServiceHelper.query(entityNum, "id,number", filter.toArray());
        if(parents == null || parents.size() == 0){
            return map;
        }
        return parents.stream().collect(Collectors.toMap(x->x.getLong("id"),y-> y.getString("number")));

    }

    public static List<Long> getYearIdsByModel(long modelid) {
        // Returns the model's year member ids, taken from the member cache and sorted by dseq
        // ascending.
        Map<Long, IDNumberTreeNode> fys = MemberReader.getAllNodeFromCache("bcm_fymembertree", modelid);
        List<IDNumberTreeNode> fyList= new ArrayList<>(fys.values());
        Collections.sort(fyList, new Comparator<IDNumberTreeNode>() {
            @Override
            public int compare(IDNumberTreeNode o1, IDNumberTreeNode o2) {
                // Subtracting the two dseq values gives a negative, zero or positive result, which
                // orders them ascending.
                return o1.getdSeq() - o2.getdSeq();
            }   
        });
        List<Long> yearIdsList = new ArrayList<>(fyList.size());
        for(IDNumberTreeNode dy : fyList){
            yearIdsList.add(dy.getId());
        }
        return yearIdsList;
    }

    /**
     * 获取情景下的所有期间
     */
    public static Map<String, List<String>> getScenePeriodMap(Long modelid) {
        // Maps each scenario number of the model to the numbers of its configured periods. A
        // scenario without periods still gets an empty list. Entries with an empty fbasedataid are
        // skipped.
        Map<String, List<String>> map = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelid);
        DynamicObject[] dycol = BusinessDataServiceHelper.load("bcm_scenemembertree",
                "number, sceneperiod.number", qfBuilder.toArray());

        for (DynamicObject dy : dycol) {
            map.computeIfAbsent(dy.getString("number"), k -> new ArrayList<>());
            if (dy.getDynamicObjectCollection("sceneperiod") != null) {
                dy.getDynamicObjectCollection("sceneperiod").forEach(e->{
                    if(e.getDynamicObject("fbasedataid")!=null){
                        map.get(dy.getString("number")).add(e.getDynamicObject("fbasedataid").getString("number"));
                    }
                });
            }
        }
        return map;
    }

    public static boolean isDynamicComputing(long dimensionId) {
        // Loads the dimension by id and returns its isexcdycompute flag.
        DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingle(dimensionId, "bcm_dimension",
                "id, isexcdycompute");
        return dimensionObj.getBoolean("isexcdycompute");
    }

    public static boolean isCM02Model(long modelid) {
        // Returns true when the model has no process member numbered ElimTypeEnum.EIT, whether the
        // lookup gives NotFoundTreeNode or null. The answer is memoized per model in ThreadCache.
        return (boolean) ThreadCache.get("isCM02Model:" + modelid, () -> {
            IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelid), ElimTypeEnum.EIT.getNumber());
            return IDNumberTreeNode.NotFoundTreeNode == processNode || processNode == null;
        });
    }

    /**
     * Maps each requested entity id to the id and number of the currency member in the model whose
     * number equals the entity's currency number. The match is done as a DataSet join on currency
     * number. An entity whose currency has no member in the model does not appear in the result.
     */
    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(Long model, Long... orgId) {
        QFilter qFilter = new QFilter("id", "in", orgId);
        QFilter filter2 = new QFilter("model", "=", model);
        DataSet orgDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getCurrencyDynaByOrgIds", "bcm_entitymembertree"
                , "id orgid, currency.number currencynumber, model", qFilter.toArray(), null);
        DataSet currencyDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getCurrencyDynaByOrgIds", "bcm_currencymembertree"
                , "id currencyid, number currencynumber", filter2.toArray(), null);
        Map<Long, Pair<Long, String>> result = new HashMap<>();
        try(DataSet finish = orgDataSet.join(currencyDataSet).on("currencynumber", "currencynumber").select(new String[]{"orgid"}, new String[]{"currencyid", "currencynumber"}).finish();){
            finish.forEach(row -> {
                // If the join gives several rows for the same entity, the one put last replaces
                // the earlier ones.
                Pair pair = result.put(row.getLong("orgid"), Pair.onePair(row.getLong("currencyid"), row.getString("currencynumber")));
            });
        }
        return result;
    }

    public static DynamicObject[] loadMemberList(long modelId) {
        // Loads all member lists of the model with their static and dynamic entries and the audit
        // fields. The model filter uses the field "modelid" rather than "model".
        String selectProperties = "id,number,name,isdyn,isenable,modelid,dimensionid,creator,modifier,modifydate,"
                + "bcmstaticlist,bcmdynamiclist,bcmstaticlist.memberid,bcmdynamiclist.member,"
                + "bcmdynamiclist.base,bcmdynamiclist.range,bcmdynamiclist.formula_tag";
        QFilter qf = new QFilter("modelid", "=", modelId);
        return BusinessDataServiceHelper.load("bcm_memberlist", selectProperties, qf.toArray());
    }
    public static DynamicObject[] loadMemberList(long modelId,Object[] ids) {
        // Same field list as the model-only variant, further limited to the given member-list ids.
        String selectProperties = "id,number,name,isdyn,isenable,modelid,dimensionid,creator,modifier,modifydate,"
                + "bcmstaticlist,bcmdynamiclist,bcmstaticlist.memberid,bcmdynamiclist.member,"
                + "bcmdynamiclist.base,bcmdynamiclist.range,bcmdynamiclist.formula_tag";
        QFBuilder qb = new QFBuilder("modelid", "=", modelId);
        qb.add(new QFilter("id", "in", ids));
        return BusinessDataServiceHelper.load("bcm_memberlist", selectProperties, qb.toArray());
    }

    /**
     * Same join as the varargs overload, but takes the entity ids as a list and the model as a
     * primitive long.
     */
    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, List<Long> entityIds) {
        QFilter qFilter = new QFilter("id", "in", entityIds);
        QFilter filter2 = new QFilter("model", "=", modelId);
        DataSet orgDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getCurrencyDynaByOrgIds", "bcm_entitymembertree"
                , "id orgid, currency.number currencynumber, model", qFilter.toArray(), null);
        DataSet currencyDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getCurrencyDynaByOrgIds", "bcm_currencymembertree"
                , "id currencyid, number currencynumber", filter2.toArray(), null);
        Map<Long, Pair<Long, String>> result = new HashMap<>();
        try(DataSet finish = orgDataSet.join(currencyDataSet).on("currencynumber", "currencynumber").select(new String[]{"orgid"}, new String[]{"currencyid", "currencynumber"}).finish();){
            finish.forEach(row -> {
                Pair pair = result.put(row.getLong("orgid"), Pair.onePair(row.getLong("currencyid"), row.getString("currencynumber")));
            });
        }
        return result;
    }

    public static List<String> getAdjATMember(long modelId) {
        // Returns the numbers of the model's audit-trail members whose datasource text contains
        // the character "4".
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", modelId)});
        return doc.stream().filter(d->d.getString("datasource").contains("4")).map(m->m.getString("number")).collect(Collectors.toList());
    }

    /**
     * Builds the display order of dimensions. System dimensions come first, in the order of the
     * sortDims list, followed by user-defined dimensions ordered by short number without regard to
     * case. Example: system Account and Entity with user-defined UD2 and ud1 give Entity, Account,
     * ud1, UD2.
     */
    private static List<DynamicObject> sortDims(DynamicObjectCollection dyObject) {
        List<DynamicObject> undifineDims = dyObject.stream().filter(x -> !(boolean) x.get("issysdimension")).collect(Collectors.toList());
        List<DynamicObject> presetDims = dyObject.stream().filter(x -> (boolean) x.get("issysdimension")).collect(Collectors.toList());
        List<DynamicObject> sortedDims = new ArrayList<>(16);
        for (int i = 0; i < sortDims.size(); i++) {
            for (int j = 0; j < presetDims.size(); j++) {
                String number = (String) presetDims.get(j).get("number");
                if (number.toLowerCase(Locale.ENGLISH).equals(sortDims.get(i))) {
                    sortedDims.add(presetDims.get(j));
                }
            }
        }
        List<DynamicObject> sortedUndifineDims = undifineDims.stream().sorted((dim1, dim2) -> dim1.get("shortnumber").toString().compareToIgnoreCase(dim2.get("shortnumber").toString())).collect(Collectors.toList());
        sortedDims.addAll(sortedUndifineDims);
        return sortedDims;
    }

    /**
     * 更新上级节点的叶子属性，注意只有一个上级节点
     *
     * @param entityName 维度成员表
     * @param parentId   上级成员id
     */
    public static void updateParentIsLeaf (String entityName, long modelId, long parentId) {
        // A parentId of 0 means there is no parent, so nothing is done. Otherwise only a parent in
        // the model that is still marked isleaf "1" is loaded and flipped to "0", so a parent that
        // is already a non-leaf leaves nothing to change.
        if (parentId == 0L)
            return;
        QFilter filter = new QFilter("model","=",modelId);
        filter.and(new QFilter("id", "=", parentId));
        filter.and(new QFilter("isleaf", "=", "1"));
        DynamicObject[] parents = BusinessDataServiceHelper.load(entityName, "isleaf", new QFilter[]{filter});
        for (DynamicObject parent : parents) {
            parent.set("isleaf", "0");
        }
        SaveServiceHelper.save(parents);
    }


    /**
     *获取当前模型下所有已使用的年份
     */
    public static String getAllUseYear(long modelId){
        // Joins the numbers of the model's level-3 year members, sorted by number, with a comma
        // before each and after the last. For example, Y1 and Y2 give ",Y1,Y2,", so a search for
        // ",Y1," matches only a whole number. With no years the result is an empty string.
        QFilter filter1 = new QFilter("model", "=", modelId);
        QFilter filter2 = new QFilter("level", "=", 3);
        DynamicObjectCollection years = QueryServiceHelper.query("bcm_fymembertree", "id,number", new QFilter[]{filter1,filter2}, "number");
        StringBuilder sb = new StringBuilder();
        if (years != null && years.size() > 0){
            sb.append(",");
            years.forEach(y -> {
                sb.append(y.getString("number")).append(",");
            });
        }
        return sb.toString();
    }

    public static List<String> getAllYear(long modelId) {
        // Returns the numbers of the model's level-3 year members, sorted by number and memoized
        // per model in ThreadCache.
        return ThreadCache.get("queryModelYear" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("level", "=", 3);
            DynamicObjectCollection years = QueryServiceHelper.query("bcm_fymembertree", "id,number", filter.toArray(), "number");
            return years.stream().map(r -> r.getString("number")).collect(Collectors.toList());
        });
    }

    public static List<String> getAllPeriod(long modelId) {
        // Returns the numbers of the model's period members at level 2 or deeper, in dseq order,
        // leaving out CurrentPeriod and LastPeriod. The list is memoized per model in ThreadCache.
        return ThreadCache.get("queryModelPeriod" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("level", ">=", 2);
            filter.and("number","not in",Lists.newArrayList("CurrentPeriod","LastPeriod"));
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id,number", filter.toArray(), "dseq");
            return periods.stream().map(r -> r.getString("number")).collect(Collectors.toList());
        });
    }

    /**
     * 查询出已存在的编码
     * @param dimensionId 维度id
     * @param numbers 可能已存在的编码
     */
    public static List<String> existsNumber(String entityName,long modelId, long dimensionId, Set<String> numbers) {
        // Returns those of the given numbers that already exist under this model and dimension in
        // the entity. The list follows query order, not the order of the input set.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimensionId));
        filter.and(new QFilter("number", "in", numbers));
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "number", filter.toArray());
        return docs.stream().map(m->m.getString("number")).collect(Collectors.toList());
    }
}
