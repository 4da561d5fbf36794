package kd.fi.bcm.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.model.dao.Row;

import org.apache.commons.lang.CharUtils;

/**
 * 中间表维度同步
 **/
public class DimenMemberSyncMsServiceImpl implements DimenMemberSyncMsService {
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimenMemberSyncMsServiceImpl.class);
    private final static String MODEL = "model";
    private final static String DIMENSION = "dimension";
    private final static String ROOT = "root";
    private final static String ACCOUNT_DESCRIPTION = "description";
    private final static String ISCREATE = "create";
    private final static String ISUPDATE = "update";
    /**
     * Staging account category that, combined with a no-share flag of "Y", yields a label storage
     * type in the LG storage-type rules.
     */
    private final static String ACV06 = "acv06";
    private final static String Y = "Y";
    private final static String N = "N";
    private final static String ACCOUNTCATEGORY = "faccountcategory";
    private final static String DEFINEDDIMEN = "Custom1";
    private final static String ALL = "ALL";
    private final static String NONE = "NONE";
    /**
     * A code passes as is only if it does not start with an underscore and contains just letters,
     * digits, hyphens, underscores and dots; getTrueNumber adds further checks for double dots,
     * leading dot or hyphen, and length.
     */
    private final static String REGEX = "^(?!_)[-a-zA-Z0-9_.]+$";
    /**
     * Character class that getTrueNumber strips from a code it has to repair.
     */
    private final static String ILLEGAL = "[^0-9a-zA-Z-_.]+";
    /**
     * Runs of dots that getTrueNumber collapses to a single dot, so "a...b" becomes "a.b".
     */
    private final static String MULTIPOINT = "[.]+";
    /**
     * Per-call state for the LG path: beforeSync sets these fields, and syncDimensionMember and
     * its helpers read them.
     */
    private long modelId;
    private String modelNum;
    private boolean isLG;
    private long dimensionId;
    private String dimensionNum;
    private String entityNum;
    /**
     * Maps a member tree entity to its plain member entity; used to create new member objects and
     * to load the existing members of a dimension.
     */
    private static Map<String, String> dimEntityMap = new HashMap<String, String>(16) {
        {
            put("bcm_accountmembertree", "bcm_accountmember");
            put("bcm_entitymembertree", "bcm_entitymember");
            put("bcm_currencymembertree", "bcm_currencymember");
            put("bcm_userdefinedmembertree", "bcm_userdefinedmember");
        }
    };
    /**
     * Lower-cased number to non-share tree node for the current sync. buildNoShareNodeMap fills
     * it, addNode adds new nodes to it, and searchNoShareNode caches misses found in the tree.
     */
    private Map<String, DimensionTreeNode> noShareNodeMap;
    /**
     * Lower-cased account number to lower-cased staging category, filled only for the Account
     * dimension; setAccountAggOprt reads it to learn a parent's category.
     */
    private Map<String, String> accountCategoryMap;


    /**
     * Adds every staging entity missing from the entity tree as a leaf under the organization
     * configured in the model parameters. Problems are returned as localized messages, and null
     * means the sync ran; exceptions come only from buildNeedSaves.
     */
    @Override
    public String syncEntityMember(Object map) {
        // The argument has to be a Map holding "model" and "dimension"; a missing key fails with a
        // NullPointerException on toString.
        Map<String, Object> param = (Map<String, Object>) map;
        String modelNum = param.get(MODEL).toString();
        String dimenNum = param.get(DIMENSION).toString();
        // The "model" value is a show number; the model's internal number is put back into the map
        // as "modelNumber" because buildNeedSaves uses it for OLAP calls.
        DynamicObject model = getModel(modelNum);
        if (model == null)
            return String.format(ResManager.loadKDString("不存在编码为：%1$s的体系",
                "DimenMemberSyncMsServiceImpl_21","fi-bcm-mservice",new Object[0]), modelNum);
        String modelNumber = (String) model.get("number");
        param.put("modelNumber", modelNumber);
        long modelId = model.getLong("id");

        // 判断维度是否存在
        DynamicObject dimension = QueryDimensionServiceHelper.getDimByNumber(dimenNum, modelId);
        // The dimension's membermodel names the tree entity that every later load and save in this
        // path uses.
        if (dimension == null)
            return String.format(ResManager.loadKDString("不存在编码为：%1$s的维度",
                "DimenMemberSyncMsServiceImpl_22","fi-bcm-mservice",new Object[0]), dimenNum);
        String entityNum = dimension.getString("membermodel"); // entity
        // 判断中间表是否存在数据
        DynamicObject[] maindatas = getMidDatasByDim("bcm_dsentitymaindata");
        if (maindatas.length == 0) {
            return ResManager.loadKDString("不存在需要同步的数据，请先维护中间表！", "DimenMemberSyncMsServiceImpl_23","fi-bcm-mservice", new Object[0]);
        }

        // 获取父级组织
        DynamicObject paramobject = getHwParam(modelId);
        if (paramobject == null || paramobject.get("entity") == null)
            return ResManager.loadKDString("获取父级组织成员失败，请在“参数管理-示例参数设置”中配置相关参数后重试！",
                "DimenMemberSyncMsServiceImpl_30","fi-bcm-mservice", new Object[0]);
        DynamicObject entity = (DynamicObject) paramobject.get("entity");
        // Loads the model's tree members except those with storage type "3"; getneedSaves compares
        // staging codes against these numbers.
        QFBuilder builder = new QFBuilder(MODEL, "=", modelId);
        builder.and(new QFilter("storagetype", "!=", "3"));
        String selectProperties = "id,number,longnumber,level,dimension,model,isleaf,cslscheme";
        DynamicObject[] datas = BusinessDataServiceHelper.load(entityNum, selectProperties, builder.toArray());

        builder = new QFBuilder(MODEL, "=", modelId);
        builder.and(new QFBuilder("id", "=", entity.getLong("id")));
        // Reloads the configured parent from the tree entity with a model filter, so a parent that
        // belongs to another model yields null and a message.
        DynamicObject parentObject = BusinessDataServiceHelper.loadSingle(entityNum, selectProperties, builder.toArray());
        if (parentObject == null)
            return String.format(ResManager.loadKDString("没有找到编码为：%1$s的组织成员，请核实！",
                "DimenMemberSyncMsServiceImpl_25","fi-bcm-mservice", new Object[0]), entity.getString("number"));
        // get dseq max
        Integer maxseq = 0;
        // Finds the highest dseq among the parent's current children (0 when it has none); new
        // children continue from there, so with a maximum of 7 they get 8, 9 and so on.
        QFilter qFilter = new QFilter("parent", "=", parentObject.getString("id"));
        DynamicObjectCollection objects = QueryServiceHelper.query(this.getClass().getName(), entityNum, "dseq", new QFilter[]{qFilter},
            "dseq desc", 1);
        if (!objects.isEmpty()) {
            maxseq = objects.get(0).getInt("dseq");
        }
        // Keeps only the staging rows whose code is not yet a member number, compared
        // case-insensitively.
        List<DynamicObject> needSaves = getneedSaves(parentObject, maindatas, datas);
        param.put("maxseq", maxseq);
        buildNeedSaves(param, parentObject, needSaves);
        return null;
    }

    /**
     * Copies the given tree members into the intercompany dimension (isIc true) or the "my
     * company" dimension, as new leaves under a fixed parent: ICEntity or ICOEntity (chosen by
     * isInner) for intercompany, MyCompany otherwise. It returns false only when the target
     * dimension does not exist; a null or empty list returns true without saving.
     */
    @Override
    public boolean createICMember(List<DynamicObject> dyTrees, boolean isIc, boolean isInner) {

        if (dyTrees != null && dyTrees.size() > 0) {
            List<DynamicObject> memberTrees = new ArrayList<>(10);
            List<DynamicObject> members = new ArrayList<>(10);

            // The model comes from the first element alone, so every element is placed in that
            // model.
            DynamicObject object = dyTrees.get(0);
            DynamicObject tmpmodel = (DynamicObject) object.get("model");
            Long modelId = tmpmodel.getLong("id");
            QFilter filterNumber = new QFilter("number", "=", isIc ? "InternalCompany" : "MyCompany");
            QFilter filterModel = new QFilter("model", "=", modelId);
            QFilter[] filters = new QFilter[]{filterNumber, filterModel};
            DynamicObject dyObj = QueryServiceHelper.queryOne("bcm_dimension", "id,number", filters);
            if (dyObj == null)
                return false;

            // 查询上级节点
            QFBuilder filterParent = new QFBuilder("model", "=", modelId);
            // The parent lives in the target tree entity: ICEntity when isInner is true, ICOEntity
            // otherwise, and MyCompany when isIc is false.
            String parentNum = isIc ? isInner ? "ICEntity" : "ICOEntity" : "MyCompany";
            filterParent.add("number", "=", parentNum);
            DynamicObject parent = QueryServiceHelper.queryOne(isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree",
                "id", filterParent.toArray());
            long parentId = parent.getLong("id");

            for (DynamicObject dyTree : dyTrees) {
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject(isIc ? "bcm_intercompanymember" :
                    "bcm_mycompanymember");
                DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
                member.set("number", dyTree.get("number"));
                member.set("name", dyTree.get("name"));
                // Dimension and model are new objects that carry only an id; they serve as
                // references on the member and the tree row.
                DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
                String dimensionId = dyObj.getString("id");
                dimension.set("id", dimensionId);
                DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
                model.set("id", modelId);
                member.set("model", model);
                member.set("dimension", dimension);
                members.add(member);

                DynamicObject memberTree = BusinessDataServiceHelper
                    .newDynamicObject(isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree");

                DimensionServiceHelper.initDimensionDyObject(memberTree);
                memberTree.set("member", member);
                memberTree.set("number", dyTree.get("number"));
                StringBuilder longnumber = new StringBuilder();

                // For number C01 with isIc and isInner, the long number is
                // InternalCompany!ICTotal!ICEntity!C01; without isIc it is MyCompany!C01.
                if (isIc) {
                    longnumber.append("InternalCompany").append('!').append("ICTotal")
                        .append('!').append(isInner ? "ICEntity" : "ICOEntity")
                        .append('!').append(dyTree.getString("number"));
                } else {
                    longnumber.append("MyCompany").append('!').append(dyTree.getString("number"));
                }
                memberTree.set("longnumber", longnumber.toString());
                memberTree.set("name", dyTree.get("name"));
                memberTree.set("storagetype", 4);
                // 根据源成员设置聚合系数
                memberTree.set("aggoprt", dyTree.get("aggoprt"));
                memberTree.set("description", dyTree.get("description"));
                memberTree.set("model", model);
                memberTree.set("dimension", dimension);
                memberTree.set("issysmember", 0);
                memberTree.set("isleaf", 1);
                // Level 3 is stored for intercompany rows and level 2 for "my company" rows.
                memberTree.set("level", isIc ? 3 : 2);
                // 所属父节点
                memberTree.set("parent", parentId);
                // getDSeq reads the saved children from the database, giving one more than the
                // largest stored dseq under the parent.
                memberTree.set("dseq", getDSeq(parentId, isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree"));
                memberTrees.add(memberTree);
            }
            // Members are saved before tree rows because each tree row references its member
            // object.
            SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(memberTrees.toArray(new DynamicObject[0]));
            if (isIc) {
                // 修改ICEntity为非叶子节点
                QFBuilder modelFilter = new QFBuilder("model", "=", modelId);
                // After saving intercompany rows, the ICEntity node is loaded and marked non-leaf,
                // then written with BusinessDataWriter.
                modelFilter.add("number", "=", "ICEntity");
                DynamicObject icDy = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "isleaf", modelFilter.toArray());
                icDy.set("isleaf", 0);
                BusinessDataWriter.save(icDy.getDynamicObjectType(), new DynamicObject[]{icDy});
            }
        }
        return true;
    }

    /**
     * Returns the next display sequence under a parent: children are read in ascending dseq and
     * the last one plus one is returned. Siblings with 1, 2 and 5 give 6; no children, or a null
     * result, give 1.
     */
    @Override
    public int getDSeq(long id, String entity) {
        QFilter filter = new QFilter("parent", "=", id);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entity, "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0)
                return 1;
            else {
                return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
            }
        }
        return 1;
    }

    /**
     * Loads the model's parameter record with the account, entity and user-defined dimension
     * settings that the account, entity and currency paths need; the result is null when the model
     * has none.
     */
    @Override
    public DynamicObject getHwParam(Long modelID) {
        QFBuilder builder = new QFBuilder(MODEL, "=", modelID);
        String selectProperties = "account,entity,model,definedid,definedmemid,definedmemprefix";
        DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_hwparam", selectProperties, builder.toArray());
        return object;
    }

    /**
     * Returns the staging rows whose code does not match an existing member number, ignoring case.
     * parentObject is not read.
     */
    @Override
    public List<DynamicObject> getneedSaves(DynamicObject parentObject, DynamicObject[] maindatas, DynamicObject[] datas) {
        List<DynamicObject> needSaves = new ArrayList<>(10);
        Map<String, DynamicObject> midMap = new HashMap<>();
        // The first staging row per lower-cased company code wins, and rows with an empty code are
        // dropped, so "C01" and "c01" yield one candidate.
        for (DynamicObject d : maindatas) {
            String number = d.getString("company_code");
            if (!StringUtils.isEmpty(number)) {
                if (midMap.get(number.toLowerCase(Locale.ENGLISH)) == null) {
                    midMap.put(number.toLowerCase(Locale.ENGLISH), d);
                }
            }
        }
        // Collectors.toMap throws IllegalStateException if two existing members share a number
        // after lower-casing.
        Map<String, DynamicObject> existMap = Stream.of(datas).collect(Collectors.toMap(e -> e.getString("number").toLowerCase(Locale.ENGLISH), e -> e));
        midMap.keySet().forEach(e -> {
            // midMap keys are already lower-case; anyMatch with equalsIgnoreCase scans every
            // existing number for each candidate.
            if (!existMap.keySet().stream().anyMatch(s -> s.equalsIgnoreCase(e))) {
                needSaves.add(midMap.get(e));
            }
        });
        return needSaves;
    }

    /**
     * Builds entity tree rows for needSaves under parentObject and persists them with their
     * members, parts, intercompany copies, logs and OLAP members. The map must carry
     * "modelNumber", "dimension" and "maxseq" as set by syncEntityMember.
     */
    @Override
    public void buildNeedSaves(Map map, DynamicObject parentObject, List<DynamicObject> needSaves) {
        String modelNum = (String) map.get("modelNumber");
        String dimenNum = map.get("dimension").toString();
        List<DynamicObject> newDatas = new ArrayList<>(10);
        List<DynamicObject> memDatas = new ArrayList<>(10);
        List<DynamicObject> entityparts = new ArrayList<>(10);

        QFBuilder builder = new QFBuilder("number", "=", "CNY");
        String selectProperties = "id";
        // Every new entity gets the currency numbered CNY from the base currency table.
        DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", selectProperties, builder.toArray());

        DynamicObject model = (DynamicObject) parentObject.get("model");
        DynamicObject dimension = (DynamicObject) parentObject.get("dimension");

        // Three lists for OLAP creation: the plain codes, derived codes of the form
        // parentNumber_code, and intercompany tuples.
        String[] newNumbers = new String[needSaves.size()];
        String[] deriveNumbers = new String[needSaves.size()];
        List<Tuple<String, Integer, String>> interNumbers = new ArrayList<>(needSaves.size());

        List<DynamicObject> logs = new ArrayList<>(10);

        int i = 0;
        Integer dseq = (Integer) map.get("maxseq");
        for (DynamicObject object : needSaves) {
            // build the entity member object
            DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");

            // Number and show number both take the cleaned company code; name and full name take
            // the Chinese name.
            newObject.set("number", object.getString("company_code"));
            newObject.set("name", object.getString("company_cn_name"));
            newObject.set("status", "C");
            newObject.set("shownumber", object.getString("company_code"));

            // With parent long number A!B and code C01, the long number is A!B!C01 and the level
            // is the parent's plus one.
            newObject.set("longnumber", parentObject.getString("longnumber") + "!" + object.getString("company_code"));
            newObject.set("level", parentObject.getInt("level") + 1);
            newObject.set("fullname", object.getString("company_cn_name"));
            newObject.set("isleaf", "1");
            newObject.set("parent", parentObject.getLong("id"));
            // build the entity dimension member

            DynamicObject member = getDimensionMember("bcm_entitymember", model.getLong("id"),
                dimension.getLong("id"), object.getString("company_code"), object.getString("company_en_name"));
            // The member object takes the English name, while the tree row carries the Chinese
            // name.
            newObject.set("member", member);
            newObject.set("storagetype", "2");
            newObject.set("aggoprt", "1");
            newObject.set("dimension", dimension.getLong("id"));
            newObject.set("model", model);
            newObject.set("isindependentorg", "1");
            newObject.set("isinnerorg", "1");
            newObject.set("isouterorg", "0");

            newObject.set("currency", currency.getInt("id"));
            newObject.set("cslscheme", parentObject.getLong("cslscheme.id"));
            newObject.set("enable", 1);

            // Pre-increment continues after the parent's highest child: maxseq 7 gives 8 to the
            // first new row and 9 to the second.
            newObject.set("dseq", ++dseq);

            // 实体分录
            DynamicObject entitypart = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
            // The entity part gets its id now, so the tree row can reference it before either is
            // saved.
            entitypart.set("id", DBServiceHelper.genGlobalLongId());
            entitypart.set("isouterorg", newObject.get("isouterorg"));
            newObject.set("entitypart", entitypart);

            entityparts.add(entitypart);

            // setUserAndTime stores the current user id as creator and modifier.
            setUserAndTime(newObject);

            memDatas.add(member);
            newDatas.add(newObject);
            newNumbers[i] = object.getString("company_code");
            // Derived OLAP number: parent number P and code C01 give P_C01.
            deriveNumbers[i] = parentObject.get("number") + "_" + object.getString("company_code");
            // 集成维度新增数据
            interNumbers.add(Tuple.create(newObject.getString("number"), newObject.getInt("aggoprt"),
                "ICEntity"));

            // 设置变更记录
            saveModifyInfo(newObject, model.getLong("id"));

            // 日志修改相关， 成员新建记录
            buildAddMemberLog(model.getLong("id"),
                dimension.getLong("id"),
                object.getString("company_code"),
                object.getString("company_cn_name"),
                DimMemberOperateTypeEnum.INTEGRATION_NEW,
                logs);
            // i indexes newNumbers and deriveNumbers in step with needSaves.
            i++;
        }
        // All database saves and OLAP calls run in a new transaction; any exception marks it for
        // rollback and is rethrown as KDBizException with only the original message.
        try (TXHandle th = TX.requiresNew()) {
            try {
                // 修改parentId的isleaf
                if (!needSaves.isEmpty()) {
                    // The parent becomes non-leaf only when at least one child is added.
                    parentObject.set("isleaf", 0);
                    SaveServiceHelper.save(new DynamicObject[]{parentObject});
                }
                SaveServiceHelper.save(memDatas.toArray(new DynamicObject[0]));
                // Passes the new entity tree rows to createICMember as source members, so each
                // also appears under ICEntity in the intercompany dimension.
                createICMember(newDatas, true, true);
                // Entity parts are saved before the tree rows that reference them.
                SaveServiceHelper.save(entityparts.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(newDatas.toArray(new DynamicObject[0]));
                // 新增日志
                SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
                // Creates OLAP members for the plain codes, then for the derived codes, then
                // repairs dynamic computing for the dimension before adding the intercompany
                // members.
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimenNum, newNumbers);
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimenNum, deriveNumbers);

                DynamicComputingServiceHelper.repairModelByDim(modelNum, dimenNum, true);
                // 同时新增集成维度的数据
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), interNumbers);
            } catch (Exception e1) {
                th.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        }
    }

    /**
     * Adds a first business change record, a first name change record and a first currency change
     * record to a new entity. Each takes effect from the model's begin date and carries the
     * current user and time.
     */
    private void saveModifyInfo(DynamicObject entityData, Long modelID) {
        // 修改人 Modifier 和 时间 modifytime
        DynamicObject modifier = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // The modifier is a new user object holding only id and name, used as a reference.
        modifier.set("id", RequestContext.get().getUserId());
        modifier.set("name", RequestContext.get().getUserName());
        Date nowDate = TimeServiceHelper.now();

        DynamicObjectCollection bizChangerds = entityData.getDynamicObjectCollection("bizchangerds");
        DynamicObject bizData = bizChangerds.addNew();
        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelID);
        bizData.set("bizeffdate", modelBeginDate);
        // The business record's expiry date is left empty.
        bizData.set("bizexpdate", null);
        bizData.set("bizmodifier", modifier);
        bizData.set("bizmodifytime", nowDate);
        bizData.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
        bizData.set("seq", "1");

        DynamicObjectCollection nameRecords = entityData.getDynamicObjectCollection("namechangerds");
        DynamicObject nameData = nameRecords.addNew();
        nameData.set("nameeffdate", modelBeginDate);
        nameData.set("namerds", entityData.getString("name"));
        // simplename is read from the entity as it stands; buildNeedSaves does not set it.
        nameData.set("simplenamerds", entityData.getString("simplename"));
        nameData.set("namemodifier", modifier);
        nameData.set("namemodifytime", nowDate);
        nameData.set("seq", "1");

        DynamicObjectCollection currencyRecords = entityData.getDynamicObjectCollection("currencychangerds");
        DynamicObject currencyData = currencyRecords.addNew();
        currencyData.set("currencyeffdate", modelBeginDate);
        currencyData.set("currencymodifier", modifier);
        currencyData.set("currencymodifytime", nowDate);
        currencyData.set("currencyrds", 1);
        currencyData.set("seq", "1");
    }

    /**
     * Builds one dimension-member modify log entry with no member id, the operation type's value
     * and name, and the current user id, and adds it to logs for a later batch insert.
     */
    private void buildAddMemberLog(Long modelID, Long dimID, String memberNumber, String name, DimMemberOperateTypeEnum opType,
                                   List<DynamicObject> logs) {
        int clientType = 1;
        String clientAddress = "192.168.0.1";
        DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelID,
            dimID, null, memberNumber, name, opType.getValue(), opType.getName(), null, null,
            Long.parseLong(RequestContext.get().getUserId()), clientType, clientAddress);
        logs.add(modifyLog);
    }

    /**
     * Sets creator and modifier to the current user id; the two now() calls are separate, so
     * createtime and modifytime can differ slightly.
     */
    private void setUserAndTime(final DynamicObject object) {
        object.set("creator", RequestContext.get().getUserId());
        object.set("createtime", TimeServiceHelper.now());
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * Loads every row of the named staging table (the "1 = 1" filter matches all), cleans company
     * codes in place and drops unusable rows. A null or empty load is returned unchanged.
     */
    @Override
    @SuppressWarnings("unchecked")
    public DynamicObject[] getMidDatasByDim(String midtablename) {
        QFBuilder builder = new QFBuilder("1", "=", 1);
        String selectProperties = "company_code,company_cn_name,company_en_name";
        DynamicObject[] datas = BusinessDataServiceHelper.load(midtablename, selectProperties, builder.toArray());
        if (datas != null && datas.length > 0) {
            Stream.of(datas).forEach(e -> {
                // Cleaning order: keep only letters, digits, underscore and hyphen, cut to 50
                // characters, then remove underscores. "AB_1.2 " becomes "AB_12" and then "AB12".
                e.set("company_code", subString(removeIllegalConform(e.getString("company_code"))));
                e.set("company_code", e.getString("company_code").replace("_", ""));
            });
            // Drops codes equal to ALL or NONE in any case, empty codes, and rows without a
            // Chinese name.
            List<DynamicObject> newdatas = Stream.of(datas).filter(e -> !e.getString("company_code").equalsIgnoreCase(ALL)
                && !e.getString("company_code").equalsIgnoreCase(NONE)).filter(e -> !StringUtils.isEmpty(e.getString("company_code")))
                .filter(e -> !StringUtils.isEmpty(e.getString("company_cn_name")))
                .collect(Collectors.toList());
            return newdatas.toArray(new DynamicObject[0]);
        } else {
            return datas;
        }
    }

    /**
     * LG create-only sync: beforeSync loads the model and dimension into the fields, then
     * syncDimensionMember runs the create pass.
     */
    @Override
    public String createDimensionMember(Object param) {
        beforeSync(param);
        return syncDimensionMember(true, false);
    }

    /**
     * LG update-only sync; checkCanEdit accepts it only for Account and Custom1 on LG models.
     */
    @Override
    public String updateDimensionMember(Object param) {
        beforeSync(param);
        return syncDimensionMember(false, true);
    }

    /**
     * Runs the create pass and then the update pass in one syncDimensionMember call.
     */
    @Override
    public String createAndUpdate(Object param) {
        beforeSync(param);
        return syncDimensionMember(true, true);
    }

    /**
     * Resolves the model by show number and the dimension by number and stores ids, numbers, the
     * LG flag and the tree entity name in the instance fields. It throws for a non-Map argument or
     * an unknown model or dimension.
     */
    private void beforeSync(Object param) {
        if (param instanceof Map) {
            Map<String, Object> input = (Map<String, Object>) param;
            DynamicObject model = getModel(input.get(MODEL).toString());
            if (model == null)
                throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为%1$s的体系",
                    "DimenMemberSyncMsServiceImpl_1","fi-bcm-mservice",new Object[0]), input.get(MODEL)));
            modelId = model.getLong("id");
            modelNum = model.getString("number");
            dimensionNum = input.get(DIMENSION).toString();
            DynamicObject dimension = QueryDimensionServiceHelper.getDimByNumber(dimensionNum, modelId);
            if (dimension == null)
                throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为%1$s的维度",
                    "DimenMemberSyncMsServiceImpl_2","fi-bcm-mservice",new Object[0]), dimensionNum));
            dimensionId = dimension.getLong("id");
            isLG = HWModelParamUtil.isLG(modelId);
            // membermodel names the tree entity, such as bcm_accountmembertree, which selects the
            // member entity and the storage-type rules.
            entityNum = dimension.getString("membermodel");  //entity
        } else
            throw new KDBizException(ResManager.loadKDString("输入数据类型不符合规范，无法解析",
                "DimenMemberSyncMsServiceImpl_0","fi-bcm-mservice",new Object[0]));
    }


    /**
     * FIN account sync: adds staging accounts missing from the Account dimension as leaves under
     * the parent account from the model parameters. It returns a message when staging is empty and
     * null otherwise.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String addAccountMember(final Object param) {
        // ConstructMap resolves the model from the show number and the Account dimension, with its
        // id and tree entity.
        ConstructMap constructMap = new ConstructMap((Map<String, Object>) param).invoke("Account");
        long modelId = constructMap.getModelId();
        String modelNum = constructMap.getModelNum();
        String dimensionNum = constructMap.getDimensionNum();
        Long dimensionId = constructMap.getDimensionId();
        String entityNum = constructMap.getEntityNum();

        DynamicObject paramobject = getHwParam(modelId);
        // 父级科目
        if (null == paramobject) {
            throw new KDBizException(ResManager.loadKDString("获取父级科目成员失败，请在“参数管理-示例参数设置”中配置相关参数后重试！",
                "DimenMemberSyncMsServiceImpl_31","fi-bcm-mservice",new Object[0]));
        }
        DynamicObject accountObject = paramobject.getDynamicObject("account");
        if (null == accountObject) {
            throw new KDBizException(ResManager.loadKDString("获取父级科目成员失败，请在“参数管理-示例参数设置”中配置相关参数后重试！",
                "DimenMemberSyncMsServiceImpl_31","fi-bcm-mservice",new Object[0]));
        }
        Object id = accountObject.get("id");
        // The parent account is marked non-leaf in memory; it is saved only when at least one
        // account is added.
        DynamicObject parentObject = BusinessDataServiceHelper.loadSingle(id, entityNum, "id,longnumber,isleaf,number,level");
        parentObject.set("isleaf", "0");
        Object parentFid = id;
        String parentNumber = parentObject.getString("number");
        Object parentLongNumber = parentObject.getString("longnumber");
        int level = parentObject.getInt("level");

        // 查询已存在科目
        QFBuilder builderExis = new QFBuilder("dimension", "=", dimensionId);
        // Existing account numbers are lower-cased so staging codes match regardless of case.
        String selectExis = "number,dseq";
        DynamicObject[] exisList = BusinessDataServiceHelper.load(entityNum, selectExis, builderExis.toArray(), "level");
        Map<String, DynamicObject> existMap = new HashMap<>(16);
        for (DynamicObject exi : exisList) {
            // 已存在数据
            existMap.put(exi.getString("number").toLowerCase(Locale.ENGLISH), exi);
        }

        // 查询中间表
        QFBuilder builder = new QFBuilder().add(new QFilter("group_account_code", "not in", Arrays.asList("ALL", "none")));
        String select = "group_account_code,grp_account_code_cn_name";
        DynamicObject[] mid = BusinessDataServiceHelper.load("bcm_dsacctmaindata", select, builder.toArray());
        if (mid.length == 0) {
            return ResManager.loadKDString("不存在需要同步的数据，请先维护中间表！", "DimenMemberSyncMsServiceImpl_23","fi-bcm-mservice", new Object[0]);
        }
        // A TreeSet ordered by lower-cased code keeps the first row per case-insensitive code.
        // Cleaning runs afterwards, so two codes can become equal, and toMap then throws
        // IllegalStateException.
        List<DynamicObject> midList = Stream.of(mid).collect(Collectors.collectingAndThen(Collectors.toCollection(
            () -> new TreeSet<>(Comparator.comparing(o -> o.getString("group_account_code").toLowerCase(Locale.ENGLISH)))), ArrayList::new));
        for (DynamicObject m : midList) {
            // 替换特殊字符
            m.set("group_account_code", subString(removeIllegalConform(m.getString("group_account_code"))));
        }
        Map<String, DynamicObject> midMap = midList.stream().collect(Collectors.toMap(e -> e.getString("group_account_code"),
            e -> e));
        List<DynamicObject> midMenberList = new ArrayList<>();
        // filter the exist data
        midMap.keySet().stream().filter(e -> {
            // Keeps only cleaned codes that are not existing numbers, ignoring case.
            boolean flag = !existMap.containsKey(e.toLowerCase(Locale.ENGLISH));
            return flag;
        }).collect(Collectors.toList()).forEach(e -> {
            midMenberList.add(midMap.get(e));
        });
        // 获取dseq最大值
        int seq = Stream.of(exisList).mapToInt(existObj -> {
            return existObj.getInt("dseq");
        }).max().getAsInt();

        List<DynamicObject> dyList = new ArrayList<>(10);
        List<DynamicObject> dyDictList = new ArrayList<>(10);
        List<Tuple<String, Integer, String>> newNumbers = new ArrayList<>(10);
        for (DynamicObject middleMenber : midMenberList) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_accountmembertree");
            // 代表报表科目编码
            String midNumber = middleMenber.getString("group_account_code");
            // 名称
            String name = middleMenber.getString("grp_account_code_cn_name");
            // Rows without a Chinese name are skipped before seq is advanced, so they leave no gap
            // in dseq.
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            seq++;
            obj.set("number", midNumber);
            obj.set("name", name);
            // Parent long number X!Y and code 1001 give X!Y!1001, at one level below the parent.
            obj.set("longnumber", parentLongNumber + "!" + midNumber);
            obj.set("level", level + 1);
            obj.set("dseq", seq);
            // Every new account gets the same fixed codes for account type, direction, rate entry,
            // storage type, system member, aggregation and exchange.
            obj.set("accounttype", "1");
            obj.set("drcrdirect", "1");
            obj.set("entryrate", "1");
            obj.set("storagetype", "2");
            obj.set("issysmember", 4);
            obj.set("share", 0);
            obj.set("parent", parentFid);
            obj.set("aggoprt", "1");
            obj.set("isleaf", "1");
            obj.set("exchange", "0");
            obj.set("model", modelId);
            obj.set("dimension", dimensionId);
            obj.set("status", "C");
            obj.set("enable", 1);
            obj.set("masterid", 0);
            obj.set("datatype", DataTypeEnum.DEFAULT.index);
            // 维度成员
            DynamicObject member = getDimensionMember(dimEntityMap.get(entityNum), modelId, dimensionId, midNumber, name);
            obj.set("member", member);

            setSysField(obj);


            setAccountModifyRecord(obj, modelId);

            dyList.add(obj);
            dyDictList.add(member);
            // OLAP tuple of number, aggregation value and parent number, so the cube places the
            // member under the parent account.
            newNumbers.add(Tuple.create(obj.getString("number"), obj.getInt("aggoprt"), parentNumber));
        }
        try (TXHandle th = TX.requiresNew()) {
            try {
                // When nothing is new, no save happens, not even for the parent.
                if (dyList.size() > 0) {
                    DynamicObject[] save = SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(dyDictList.toArray(new DynamicObject[0]));
                    //改变父节点为非叶子节点
                    SaveServiceHelper.save(new DynamicObject[]{parentObject});
                    // 由保存结果构造日志
                    constructLog(save);
                    // Logs are built from the saved tree rows, which carry the model, dimension,
                    // modifier and modify time set above.
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimensionNum, newNumbers);
                }
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Adds one business change record effective from the model's begin date, with the current user
     * and time; the object is returned for chaining.
     */
    private DynamicObject setAccountModifyRecord(DynamicObject obj, Long modelID) {

        DynamicObject modifier = BusinessDataServiceHelper.newDynamicObject("bos_user");
        modifier.set("id", RequestContext.get().getUserId());
        modifier.set("name", RequestContext.get().getUserName());
        Date nowDate = TimeServiceHelper.now();

        DynamicObjectCollection bizChangerds = obj.getDynamicObjectCollection("bizchangerds");
        DynamicObject bizData = bizChangerds.addNew();
        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelID);
        bizData.set("bizeffdate", modelBeginDate);
        bizData.set("bizexpdate", null);
        bizData.set("bizmodifier", modifier);
        bizData.set("bizmodifytime", nowDate);
        return obj;
    }

    /**
     * Keeps only ASCII letters, digits, underscore and hyphen, so "A.B-1 c" becomes "AB-1c"; null
     * stays null.
     */
    private String removeIllegalConform(String str) {
        if (null == str) {
            return null;
        }
        return str.replaceAll("[^A-Za-z0-9_-]", "");
    }

    /**
     * Cuts a string to its first 50 characters; shorter strings and null pass through.
     */
    private String subString(String str) {
        if (null != str && str.length() > 50) {
            return str.substring(0, 50);
        }
        return str;
    }

    /**
     * Adds currency staging codes as new members of the Currency dimension under "Currency", of
     * the Process dimension under "TCF" and, when configured, of a user-defined dimension. Codes
     * missing from the base currency table are also added there. It throws when staging is empty
     * and returns null otherwise.
     */
    @Override
    public String addCurrencyMember(final Map<String, Object> param) {
        String modelShowNumber = param.get(MODEL).toString();
        DynamicObject model = getModel(modelShowNumber);
        String modelNum = model.getString("number");
        Long modelId = model.getLong("id");
        // get the middle datas
        DynamicObject[] middleMembers = BusinessDataServiceHelper.load("bcm_dscurrmaindata", "currency_code",
            null);
        // The staging table is loaded without a filter, so every row is read.
        if (null == middleMembers || middleMembers.length == 0) {
            throw new KDBizException(ResManager.loadKDString("不存在需要同步的数据，请先维护中间表！", "DimenMemberSyncMsServiceImpl_23","fi-bcm-mservice", new Object[0]));
        }
        // Arrays.asList wraps the array, so the currency, process, custom and common currency
        // steps all work on the same staging objects and see each other's in-place edits.
        List<DynamicObject> middleMemberList = Arrays.asList(middleMembers);
        // build the currency list
        DynamicObject currency = getDimension(modelId, "Currency");
        List<DynamicObject> cMemberList = getFilteredMember(currency, middleMemberList);
        DynamicObject currencyParent = getParentMember(currency, "Currency");
        List<DynamicObject> currencyMembers = buildMember(cMemberList, currency, "bcm_currencymember");
        List<DynamicObject> currencyMemberTrees = buildMemberTree(currencyMembers, currencyParent);
        List<Tuple<String, Integer, String>> currencyMemberBatch = buildMemberBatch(cMemberList, currencyParent);

        // build the process list
        DynamicObject process = getDimension(modelId, "Process");
        DynamicObject processParent = getParentMember(process, "TCF");
        List<DynamicObject> pMemberList = getFilteredMember(process, middleMemberList);
        List<DynamicObject> processMembers = buildMember(pMemberList, process, "bcm_processmember");
        List<DynamicObject> processMemberTrees = buildMemberTree(processMembers, processParent);
        List<Tuple<String, Integer, String>> processMemberBatch = buildMemberBatch(pMemberList, processParent);

        // commom currency and sync
        DynamicObject[] existComCurrencys = BusinessDataServiceHelper.load("bd_currency", "number", null);
        List<DynamicObject> existComCurrencyList = Stream.of(existComCurrencys).collect(Collectors.toList());
        List<DynamicObject> middleComCurrencyList = getDifferenceList(middleMemberList, existComCurrencyList, "currency_code");
        List<DynamicObject> comCurrencyList = buildCommonCurrency(middleComCurrencyList);

        //is has userdefined dimension
        DynamicObject paramObject = getHwParam(modelId);
        List<DynamicObject> customMembers = new ArrayList<>(10);
        List<DynamicObject> customMemberTrees = new ArrayList<>(10);
        List<Tuple<String, Integer, String>> customMemberBatch = new ArrayList<>(10);
        if (paramObject != null && paramObject.get("definedid") != null && paramObject.get("definedmemid") != null) {
            DynamicObject dynamicObject = (DynamicObject) paramObject.get("definedid");
            String customNum = dynamicObject.getString("number");
            DynamicObject custom = getDimension(modelId, customNum);
            DynamicObject customMember = (DynamicObject) paramObject.get("definedmemid");
            String customMemberNum = customMember.getString("number");
            String definedMemPrefix = paramObject.getString("definedmemprefix");
            // 为有效编码加上前缀（直接修改中间表数据）
            middleMemberList.stream()
                    .filter(e -> {
                        // This stream exists for its side effect on the shared staging objects;
                        // the collected list is discarded. It runs after the currency, process and
                        // common lists are built, so only the custom members see the prefix.
                        String currencyCode = e.getString("currency_code");
                        if (StringUtils.isBlank(currencyCode))
                            return false;
                        if (currencyCode.equalsIgnoreCase(ALL) || currencyCode.equalsIgnoreCase(NONE))
                            return false;
                        return true;
                    })
                    .map(e -> {
                        // With prefix P and code USD the code becomes P_USD; without a prefix the
                        // code stays as it is.
                        if (StringUtils.isNotEmpty(definedMemPrefix)) {
                            e.set("currency_code", definedMemPrefix + "_" + e.getString("currency_code"));
                        }
                        return e;

                    }).collect(Collectors.toList());
            // Prefixed codes are then compared with the custom dimension's existing members, so a
            // code already present with the prefix is skipped.
            List<DynamicObject> customMemberList = getFilteredMember(custom, middleMemberList);
            DynamicObject customParent = getParentMember(custom, customMemberNum);
            customMembers = buildMember(customMemberList, custom, "bcm_userdefinedmember");
            customMemberTrees = buildMemberTree(customMembers, customParent);
            customMemberBatch = buildMemberBatch(customMemberList, customParent);

        }

        try (TXHandle th = TX.requiresNew()) {
            try {
                // currency
                SaveServiceHelper.save(currencyMembers.toArray(new DynamicObject[0]));
                // Member objects are saved before their tree rows, and logs are built from the
                // saved tree rows.
                DynamicObject[] currencyResult = SaveServiceHelper.save(currencyMemberTrees.toArray(new DynamicObject[0]));
                constructLog(currencyResult);
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, "Currency", currencyMemberBatch);
                // process
                SaveServiceHelper.save(processMembers.toArray(new DynamicObject[0]));
                DynamicObject[] processResult = SaveServiceHelper.save(processMemberTrees.toArray(new DynamicObject[0]));
                constructLog(processResult);
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, "Process", processMemberBatch);
                // customdimension
                SaveServiceHelper.save(customMembers.toArray(new DynamicObject[0]));
                DynamicObject[] customResult = SaveServiceHelper.save(customMemberTrees.toArray(new DynamicObject[0]));
                constructLog(customResult);
                if (paramObject != null && paramObject.get("definedid") != null && paramObject.get("definedmemid") != null) {
                    DynamicObject dynamicObject = (DynamicObject) paramObject.get("definedid");
                    String customNum = dynamicObject.getString("number");
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, customNum, customMemberBatch);
                }
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // 同步公共的币别
        SaveServiceHelper.save(comCurrencyList.toArray(new DynamicObject[0]));

        // Common currencies are saved after the transaction has closed, so a rollback above does
        // not cover them.
        return null;
    }

    /**
     * Builds one base currency per code, using the code as both number and name, with precisions
     * of "2" and a description naming the staging table.
     */
    private List<DynamicObject> buildCommonCurrency(final List<DynamicObject> middleComCurrencyList) {
        List<DynamicObject> list = new ArrayList<>(10);
        for (DynamicObject dynamicObject : middleComCurrencyList) {
            String number = dynamicObject.getString("currency_code");
            String name = dynamicObject.getString("currency_code");
            DynamicObject comCurrency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
            comCurrency.set("number", number);
            comCurrency.set("name", name);
            comCurrency.set("amtprecision", "2");
            comCurrency.set("priceprecision", "2");
            comCurrency.set("description", ResManager.loadKDString("通过法定合并的中间表t_bcm_dscurrmaindata集成得到。",
                "DimenMemberSyncMsServiceImpl_32","fi-bcm-mservice",new Object[0]));
            comCurrency.set("status", "C");
            comCurrency.set("enable", 1);
            comCurrency.set("issystem", "0");
            comCurrency.set("isshowsign", "0");
            setSysField(comCurrency);
            list.add(comCurrency);
        }
        return list;
    }

    /**
     * Loads the tree node with the given number in the dimension's tree entity, or null if none
     * matches.
     */
    private DynamicObject getParentMember(DynamicObject dimension, String nodeName) {
        Long dimensionId = dimension.getLong("id");
        String entityNum = dimension.getString("membermodel");
        QFilter qFilter = new QFilter("dimension", "=", dimensionId);
        qFilter.and("number", "=", nodeName);
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(entityNum, "id,longnumber,number,model,dimension", new QFilter[]{qFilter});
        return parent;
    }

    /**
     * One OLAP tuple per staging code: the code, the fixed aggregation value 5 and the parent
     * number.
     */
    private List<Tuple<String, Integer, String>> buildMemberBatch(List<DynamicObject> middleMemberList, final DynamicObject parent) {
        String parentNumber = parent.getString("number");
        List<Tuple<String, Integer, String>> list = new ArrayList<>(10);
        for (DynamicObject middleMember : middleMemberList) {
            String number = middleMember.getString("currency_code");
            // 聚合系数，父级编码
            list.add(Tuple.create(number, 5, parentNumber));
        }
        return list;
    }

    /**
     * One new member per staging code; number and name are both the code.
     */
    private List<DynamicObject> buildMember(List<DynamicObject> middleMemberList, DynamicObject dimension, String entityNum) {
        Long dimensionId = dimension.getLong("id");
        Long modelId = dimension.getLong("model.id");
        List<DynamicObject> list = new ArrayList<>(10);
        for (DynamicObject middleMember : middleMemberList) {
            String number = middleMember.getString("currency_code");
            String name = middleMember.getString("currency_code");
            DynamicObject member = getDimensionMember(entityNum, modelId, dimensionId, number, name);
            list.add(member);
        }
        return list;
    }

    /**
     * Picks the tree builder from the parent's entity type and starts numbering after the parent's
     * highest child dseq (0 if it has none). Any entity other than the three handled gives an
     * empty list.
     */
    private List<DynamicObject> buildMemberTree(List<DynamicObject> memberList, DynamicObject parent) {
        String entityName = parent.getDynamicObjectType().getName();
        Integer seq = 0;
        QFilter qFilter = new QFilter("parent", "=", parent.getString("id"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.getClass().getName(), entityName, "dseq",
            new QFilter[]{qFilter}, "dseq desc", 1);
        if (dynamicObjects != null && dynamicObjects.size() != 0)
            seq = dynamicObjects.get(0).getInt("dseq");
        List<DynamicObject> list = new ArrayList<>(10);
        if (entityName.equals("bcm_currencymembertree")) {
            list = getMemberTreeOfCurrency(memberList, parent, seq);
        } else if (entityName.equals("bcm_processmembertree")) {
            list = getMemberTreeOfProcess(memberList, parent, seq);
        } else if (entityName.equals("bcm_userdefinedmembertree")) {
            list = getMemberTreeOfCustom(memberList, parent, seq);
        }
        return list;
    }

    /**
     * Builds user-defined tree rows as leaves at level 2 under the parent; seq increases per row,
     * so a parent whose highest child is 4 yields 5, 6 and so on.
     */
    private List<DynamicObject> getMemberTreeOfCustom(List<DynamicObject> memberList, DynamicObject parent, Integer seq) {
        Long modelId = parent.getLong("model.id");
        Long dimensionId = parent.getLong("dimension.id");
        Object parentFid = parent.getLong("id");
        Object parentLongNumber = parent.getString("longnumber");
        List<DynamicObject> list = new ArrayList<>(10);
        for (DynamicObject member : memberList) {
            seq = seq + 1;
            String number = member.getString("number");
            String name = member.getString("name");
            DynamicObject memberTreeObject = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmembertree");
            memberTreeObject.set("longnumber", parentLongNumber + "!" + number);
            memberTreeObject.set("member", member);
            memberTreeObject.set("parent", parentFid);
            memberTreeObject.set("isleaf", "1");
            memberTreeObject.set("level", "2");
            memberTreeObject.set("dseq", seq);
            memberTreeObject.set("storagetype", "4");
            memberTreeObject.set("aggoprt", "1");
            memberTreeObject.set("enable", 1);
            memberTreeObject.set("status", "C");
            memberTreeObject.set("issysmember", DimMemTypeEnum.UNSYSMEM.getIndex());
            memberTreeObject.set("number", number);
            memberTreeObject.set("name", name);
            memberTreeObject.set("model", modelId);
            memberTreeObject.set("dimension", dimensionId);
            memberTreeObject.set("masterid", 0);
            memberTreeObject.set("datatype", 0);
            memberTreeObject.set("description", ResManager.loadKDString("通过中间表t_bcm_dscurrmaindata集成得到。",
                "DimenMemberSyncMsServiceImpl_33","fi-bcm-mservice",new Object[0]));
            setSysField(memberTreeObject);

            list.add(memberTreeObject);
        }

        return list;
    }

    /**
     * Builds process tree rows as leaves at level 3 with unshared storage and fixed aggregation
     * "5", numbered on from seq like the other builders.
     */
    private List<DynamicObject> getMemberTreeOfProcess(List<DynamicObject> memberList, DynamicObject parent, Integer seq) {
        Long modelId = parent.getLong("model.id");
        Long dimensionId = parent.getLong("dimension.id");
        Object parentFid = parent.getLong("id");
        Object parentLongNumber = parent.getString("longnumber");
        List<DynamicObject> list = new ArrayList<>(10);
        for (DynamicObject member : memberList) {
            seq = seq + 1;
            String number = member.getString("number");
            String name = member.getString("name");
            DynamicObject memberTreeObject = BusinessDataServiceHelper.newDynamicObject("bcm_processmembertree");
            memberTreeObject.set("longnumber", parentLongNumber + "!" + number);
            memberTreeObject.set("member", member);
            memberTreeObject.set("parent", parentFid);
            memberTreeObject.set("isleaf", "1");
            memberTreeObject.set("level", "3");
            memberTreeObject.set("dseq", seq);
            memberTreeObject.set("storagetype", StorageTypeEnum.UNSHARE.index);
            memberTreeObject.set("aggoprt", "5");
            memberTreeObject.set("enable", 1);
            memberTreeObject.set("status", "C");
            memberTreeObject.set("issysmember", DimMemTypeEnum.UNSYSMEM.getIndex());
            memberTreeObject.set("number", number);
            memberTreeObject.set("name", name);
            memberTreeObject.set("model", modelId);
            memberTreeObject.set("dimension", dimensionId);
            memberTreeObject.set("masterid", 0);
            memberTreeObject.set("description", ResManager.loadKDString("通过中间表t_bcm_dscurrmaindata集成得到。",
                "DimenMemberSyncMsServiceImpl_33","fi-bcm-mservice",new Object[0]));
            memberTreeObject.set("datasource", "1");
            setSysField(memberTreeObject);

            list.add(memberTreeObject);
        }
        return list;
    }


    /**
     * Loads the dimension's existing tree members and keeps only the staging rows whose cleaned
     * currency code is new, non-blank, not ALL or NONE, and not repeated.
     */
    private List<DynamicObject> getFilteredMember(DynamicObject dension, final List<DynamicObject> middleMemberList) {
        Long dimensionId = dension.getLong("id");
        String entityNum = dension.getString("membermodel");

        List<DynamicObject> existMembers = Stream.of(getExistMembers(dimensionId, entityNum)).collect(Collectors.toList());
        List<DynamicObject> list = getDifferenceList(middleMemberList, existMembers, "currency_code");
        return list;
    }

    /**
     * Writes one "integration_new" log per saved member, copying model, dimension, primary key,
     * number and name. The modifier and modify time on the saved object become the log's user and
     * time; null or empty input writes nothing.
     */
    private void constructLog(final DynamicObject[] obj) {
        if (obj != null && obj.length > 0) {
            List<DynamicObject> logList = new ArrayList<>(10);

            for (DynamicObject dynamicObject : obj) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_dimensionmodifylog");
                log.set("model", dynamicObject.get("model"));
                log.set("dimension", dynamicObject.get("dimension"));
                log.set("memberid", dynamicObject.getPkValue());
                log.set("membernumber", dynamicObject.getString("number"));
                log.set("membername", dynamicObject.getString("name"));
                log.set("operatenumber", "integration_new");
                log.set("operatename", ResManager.loadKDString("集成新增", "DimenMemberSyncMsServiceImpl_34","fi-bcm-mservice", new Object[0]));
                log.set("createuserid", dynamicObject.get("modifier"));
                log.set("createtime", dynamicObject.get("modifytime"));

                logList.add(log);
            }
            SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Uses one timestamp for both create and modify time and one user reference, holding only the
     * current user id, for creator and modifier.
     */
    private DynamicObject setSysField(DynamicObject obj) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        RequestContext requestContext = RequestContext.get();
        user.set("id", requestContext.getUserId());
        Date createTime = TimeServiceHelper.now();
        obj.set("modifytime", createTime);
        obj.set("createtime", createTime);
        obj.set("modifier", user);
        obj.set("creator", user);
        return obj;
    }


    /**
     * LG create and/or update sync. It loads staging rows and the existing tree and changes the
     * in-memory tree via createMembers and updateMembers. Flagged nodes then become save lists,
     * written in one transaction with OLAP creation, and afterwards dynamic computing is repaired
     * for the tree.
     */
    private String syncDimensionMember(boolean isCreate, boolean isUpdate) {
        checkCanEdit(isCreate, isUpdate);
        // Only staging rows with every column filled are returned (fisaccountoffset may be empty);
        // none left is an error.
        List<Row> needSyncData = queryNeedSyncData();
        if (needSyncData.isEmpty()) {
            throw new KDBizException(
                ResManager.loadKDString("不存在需要同步的数据，请维护中间表", "DimenMemberSyncMsServiceImpl_4","fi-bcm-mservice", new Object[0]));
        }
        StringBuilder errMsg = new StringBuilder();
        DynamicObjectCollection existTreeMembers = getExistTreeMemberCol();
        Set<String> existNumbers = new HashSet<>(existTreeMembers.size());
        for (DynamicObject dot : existTreeMembers) {
            existNumbers.add(dot.getString("number"));
        }
        DimensionTreeNode root = new DimensionTreeNode(ROOT, ROOT);
        // Rows are ordered by level, so the first row is top level and its parent id is the one
        // TreeBuilder treats as the tree's root; the call expects at least one existing tree
        // member.
        root = TreeBuilder.getDimensionTree4Sync(existTreeMembers, root,
            existTreeMembers.get(0).getString("parent"));
        // Both passes look parents up in noShareNodeMap, and setAccountAggOprt reads
        // accountCategoryMap, so both maps must be built before the passes run.
        buildNoShareNodeMap(root);
        buildAccountCategoryMap(needSyncData);

        // The create pass runs first; the update pass then skips nodes flagged as created in this
        // run.
        if (isCreate) {
            createMembers(root, needSyncData, existNumbers, errMsg);
        }
        if (isUpdate) {
            updateMembers(needSyncData, root, errMsg);
        }

        // allMember is keyed by exact member number, so packSaveData reuses an existing member and
        // does not create a duplicate.
        Map<String, DynamicObject> allMember = new HashMap<>();
        List<DynamicObject> saveMembers = new ArrayList<>(10);
        List<DynamicObject> saveTreeMembers = new ArrayList<>(10);
        List<DynamicObject> saveParent = new ArrayList<>(10);
        // 添加报表操作日志
        List<DynamicObject> logMembers = new ArrayList<>(10);
        // 存储新增的account_part
        List<DynamicObject> newAccountPart = new ArrayList<>(10);
        // 需要新增至olap的数据
        Set<String> saveNumber2Olap = new HashSet<>();
        // packSaveData adds each new tree row here by id, so a child processed later finds its
        // newly created parent.
        Map<Long, DynamicObject> allTreeMember = new HashMap<>(16);
        for (DynamicObject e : existTreeMembers) {
            allTreeMember.put(e.getLong("id"), e);
        }

        // 所有成员表数据
        DynamicObjectCollection existMembers = getExistMemberCol();
        for (DynamicObject e : existMembers) {
            allMember.put(e.getString("number"), e);
        }
        List<DynamicObject> temp = new ArrayList<>();
        buildNeedSaveData(root, allTreeMember, existNumbers, allMember, saveMembers,
            saveTreeMembers, saveNumber2Olap, saveParent, logMembers, temp, newAccountPart);
        try (TXHandle th = TX.requiresNew()) {
            try {

                //保存成员表
                if (!saveMembers.isEmpty()) {
                    // BusinessDataWriter.save uses the first element's type for the whole array,
                    // so each list holds objects of one entity type.
                    BusinessDataWriter.save(saveMembers.get(0).getDynamicObjectType(), saveMembers.toArray());
                }
                //保存树表
                if (!saveTreeMembers.isEmpty()) {
                    // 保存树
                    BusinessDataWriter.save(saveTreeMembers.get(0).getDynamicObjectType(), saveTreeMembers.toArray());
                }
                //更新树表
                if (!temp.isEmpty())
                    BusinessDataWriter.save(temp.get(0).getDynamicObjectType(), temp.toArray());
                //保存父节点
                if (!saveParent.isEmpty()) {
                    BusinessDataWriter.save(saveParent.get(0).getDynamicObjectType(), saveParent.toArray());
                }

                // 保存新增的accountpart
                 if(!newAccountPart.isEmpty()){
                     BusinessDataWriter.save(newAccountPart.get(0).getDynamicObjectType(), newAccountPart.toArray());
                 }

                // Only numbers that did not exist before and are not share copies are sent to
                // OLAP; the set removes repeats.
                if (!saveNumber2Olap.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimensionNum, saveNumber2Olap.toArray(new String[0]));
                    log.info("dimensionSync: olap " + saveNumber2Olap);
                }

            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // After commit, reloads the members under the root's long number prefix, excluding status
        // "A", and repairs dynamic computing for exactly that scope.
        QFilter af = new QFilter("model.number", "=", modelNum).and(new QFilter("status", "!=", "A"));
        QFilter nb = new QFilter("longnumber", "like", root.getLongnumber() + "%");
        DynamicObjectCollection memCollection = QueryServiceHelper.query(entityNum,
            "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter[]{af, nb});
        DynamicComputingServiceHelper.repairModelByScope(modelNum, dimensionNum, true, memCollection);
        // errMsg gathers every skipped-row message from both passes; an empty string means nothing
        // was skipped.
        return errMsg.toString();
    }

    /**
     * @param root             根节点
     * @param allTreeMember    所有成员树数据
     * @param existNumbers     树成员表已存在的数据
     * @param allMember        所有成员表数据
     * @param saveMembers      需要保存的成员表数据
     * @param saveTreeMembers  需要保存的成员树数据
     * @param saveNumber2Olap  需要保存至Olap的数据
     * @param saveParent       需要保存父节点成员树数据
     * @param logMembers       操作日志数据
     * @param temp             需要更新的已有成员树数据
     * @param newAccountPart   需要保存的科目组织成员DO
     */
    private void buildNeedSaveData(DimensionTreeNode root, Map<Long, DynamicObject> allTreeMember,
                                   Set<String> existNumbers, Map<String, DynamicObject> allMember,
                                   List<DynamicObject> saveMembers, List<DynamicObject> saveTreeMembers,
                                   Set<String> saveNumber2Olap, List<DynamicObject> saveParent,
                                   List<DynamicObject> logMembers, List<DynamicObject> temp, List<DynamicObject> newAccountPart) {
        // Visits every node in the queue built from the tree and acts only on nodes marked for
        // saving. The first branch that matches decides the action: the create flag makes a new
        // row, an update flag of true makes a new row (share copies), an update flag of false
        // edits the existing row, and otherwise the node is an existing parent that gained
        // children.
        Queue<DimensionTreeNode> allNode = DimensionTreeNode.getQueue(root);
        while (!allNode.isEmpty()) {
            DimensionTreeNode node = allNode.poll();
            if (node.isNeadsave()) {
                // Nodes added by createMembers carry the create flag; packSaveData builds a new
                // tree row for them.
                if (node.getProperty(ISCREATE) != null) {
                    packSaveData(node, allTreeMember, existNumbers, allMember, saveMembers,
                        saveTreeMembers, saveNumber2Olap, newAccountPart, true);
                } else if (node.getProperty(ISUPDATE) != null && (Boolean) node.getProperty(ISUPDATE)) {
                    // Share copies made by the update pass carry an update flag of true and also
                    // become new rows.
                    packSaveData(node, allTreeMember, existNumbers, allMember, saveMembers,
                        saveTreeMembers, saveNumber2Olap, newAccountPart, false);
                } else if (node.getProperty(ISUPDATE) != null && !(Boolean) node.getProperty(ISUPDATE)) {
                    // An update flag of false marks an existing non-share node whose fields change
                    // in place.
                    modifyExistTreeMember(node, allTreeMember, temp, newAccountPart);
                } else {
                    // Only existing parents reach this branch, so the node id is a stored row id
                    // found among the loaded tree members.
                    DynamicObject treeMember = allTreeMember.get(Long.parseLong(node.getId()));
                    treeMember.set("isleaf", Boolean.FALSE);
                    // 参数开启，动态计算
                    if (ConfigServiceHelper.getBoolParam(modelId, "CM006")) {
                        treeMember.set("storagetype", StorageTypeEnum.DYNAMIC.index);
                    }
                    saveParent.add(treeMember);
                }
            }
        }
    }

    /**
     * Throws unless the operation is allowed for the dimension. On LG models, create-only is
     * allowed for Account, Custom1, Entity and Currency, and update or create-and-update for
     * Account and Custom1. Otherwise only create-only on Account, Entity or Currency passes, so an
     * update call on a FIN model fails here.
     */
    private void checkCanEdit(boolean isCreate, boolean isUpdate) {
        boolean flag;
        if (isLG) {
            if (isCreate && !isUpdate)
                flag = "Account".equals(dimensionNum)
                    || DEFINEDDIMEN.equals(dimensionNum)
                    || "Entity".equals(dimensionNum)
                    || "Currency".equals(dimensionNum);
            else
                flag = "Account".equals(dimensionNum)
                    || DEFINEDDIMEN.equals(dimensionNum);
        } else {
            boolean trueDim = "Account".equals(dimensionNum)
                || "Entity".equals(dimensionNum)
                || "Currency".equals(dimensionNum);
            flag = isCreate && !isUpdate && trueDim;
        }
        if (!flag)
            throw new KDBizException(ResManager.loadKDString("当前维度不支持该操作",
                "DimenMemberSyncMsServiceImpl_35","fi-bcm-mservice",new Object[0]));
    }



    /**
     * Gives each tree member an account part with the offset flag set when a staging row with the
     * same account number has a non-empty offset value; unmatched members get accountpart 0. A
     * second pass also gives a part to each tree member whose number equals a collected offset
     * value. The new parts are returned for saving.
     */
    private List<DynamicObject> constrctIsaccountoffset(List<DynamicObject> midList, List<DynamicObject> saveTreeMembers) {
        List<DynamicObject> tpList = Lists.newArrayList();
        List<String> midIsaccountoffsetList = Lists.newArrayList();

        for (DynamicObject saveTreeMember : saveTreeMembers) {
            Long tpId = 0L;
            String saveNumber = saveTreeMember.getString("number");
            for (DynamicObject midObject : midList) {
                String midNumber = midObject.getString("accountnumber");
                if (!saveNumber.equals(midNumber)) {
                    continue;
                }
                String isaccountoffset = midObject.getString("isaccountoffset");
                // 若中间表不为空，则赋值
                if (StringUtils.isNotEmpty(isaccountoffset)) {
                    midIsaccountoffsetList.add(isaccountoffset);
                    DynamicObject part = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
                    tpId = DBServiceHelper.genGlobalLongId();
                    part.set("isaccountoffset", "1");
                    part.set("id", tpId);
                    tpList.add(part);
                    break;
                }
            }
            saveTreeMember.set("accountpart", tpId);
        }

        if (midIsaccountoffsetList.size()>0){
            for (String midIsaccountoffset : midIsaccountoffsetList) {
                for (DynamicObject saveTreeMember : saveTreeMembers) {
                    String number = saveTreeMember.getString("number");
                    if (midIsaccountoffset.equals(number)){
                        DynamicObject part = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
                        Long tpId = DBServiceHelper.genGlobalLongId();
                        part.set("isaccountoffset", "1");
                        part.set("id", tpId);
                        tpList.add(part);
                        saveTreeMember.set("accountpart", tpId);
                        break;
                    }
                }
            }
        }
        return tpList;
    }


    /**
     * Builds a new tree row for a node under the row of its parent, reusing or creating the member
     * object. It registers the row by id and, for new originals, records the number for OLAP.
     */
    private void packSaveData(DimensionTreeNode node, Map<Long, DynamicObject> allTreeMember,
                              Set<String> existNumbers, Map<String, DynamicObject> allMember,
                              List<DynamicObject> saveMembers, List<DynamicObject> saveTreeMembers,
                              Set<String> saveNumbers, List<DynamicObject> newAccountPart, boolean isCreate) {
        String number = node.getNumber();
        DynamicObject parent = allTreeMember.get(Long.parseLong(node.getParent().getId()));
        DynamicObject treeMember = BusinessDataServiceHelper.newDynamicObject(entityNum);
        // The last argument is true for both create and share copy rows, so each gets the node's
        // id, model, dimension and defaults.
        getDimensionTreeMember(newAccountPart,treeMember, parent, node, true);

        // Members are matched by exact number. A new member is cached in allMember, so later
        // copies with the same number reuse it rather than create another.
        DynamicObject obj = allMember.get(number);
        DynamicObject member;
        if (obj != null) {
            member = obj;
        } else {
            member = getDimensionMember(dimEntityMap.get(entityNum), modelId, dimensionId,
                number, node.getName());
            saveMembers.add(member);
            allMember.put(number, member);
        }
        treeMember.set("member", member);
        // 参数开启，动态计算
        if (ConfigServiceHelper.getBoolParam(modelId, "CM006")) {
            // With CM006 on, only created non-leaf nodes get dynamic storage; share copies keep
            // the storage type already set.
            if (isCreate && !node.isLeaf()) {
                treeMember.set("storagetype", StorageTypeEnum.DYNAMIC.index);
            }
        }
        allTreeMember.put(treeMember.getLong("id"), treeMember);
        saveTreeMembers.add(treeMember);
        // A number goes to OLAP only if it was not in the tree before and the node is an original
        // (copyfrom "0").
        if (!existNumbers.contains(number) && node.getCopyfrom().equals("0")) {
            saveNumbers.add(number);
        }
    }


    /**
     * Copies the node's current values onto its loaded tree row and queues that row; a node id
     * that was not loaded is only logged.
     */
    private void modifyExistTreeMember(DimensionTreeNode node, Map<Long, DynamicObject> allTreeMember,
                                       List<DynamicObject> saveTreeMembers, List<DynamicObject> newAccountPart) {
        DynamicObject dot = allTreeMember.get(Long.parseLong(node.getId()));
        if (dot == null) {
            log.info("dimensionSync: " + node.getId() + node.getLongnumber());
        } else {
            DynamicObject parent = allTreeMember.get(Long.parseLong(node.getParent().getId()));
            getDimensionTreeMember(newAccountPart,dot, parent, node, false);
            saveTreeMembers.add(dot);
        }
    }


    /**
     * Update pass: for each staging row, finds the existing non-share node by cleaned number. If
     * the staging parent differs, it adds a share copy under the new parent; otherwise it renames
     * the node and refreshes its properties. Every skipped row appends a message.
     */
    private void updateMembers(List<Row> needSync, DimensionTreeNode root, StringBuilder errMsg) {
        String entityName = getEntityName();
        String numberField = getNumberField(entityName, dimensionNum);
        String nameField = getNameField(entityName, dimensionNum);
        String parentField = getParentField(entityName, dimensionNum);
        for (Row dsmaindata : needSync) {
            String number = getValue(dsmaindata, numberField);
            String parentNumber = getValue(dsmaindata, parentField);
            if (number == null || number.length() == 0) {
                errMsg.append(ResManager.loadKDString("成员的编码为空不可更新；", "DimenMemberSyncMsServiceImpl_36","fi-bcm-mservice", new Object[0]));
                continue;
            }
            // getTrueNumber may repair the code and add a message; repaired numbers are used for
            // every lookup below.
            number = getTrueNumber(number, errMsg);
            if (isLG && (number == null || number.length() == 0)) {
                String msg = String.format(ResManager.loadKDString("%1$s的parent为空，不可更新；",
                    "DimenMemberSyncMsServiceImpl_37","fi-bcm-mservice",new Object[0]), parentNumber);
                errMsg.append(msg);
                continue;
            }
            // The literal parent "root" stands for the tree's root node.
            parentNumber = ROOT.equals(parentNumber) ? root.getNumber() : parentNumber;
            parentNumber = getTrueNumber(parentNumber, errMsg);

            DimensionTreeNode node = searchNoShareNode(root, number);
            if (node == null) {
                String msg = String.format(ResManager.loadKDString("%1$s不存在非共享成员，不可更新；",
                    "DimenMemberSyncMsServiceImpl_38","fi-bcm-mservice",new Object[0]), number);
                errMsg.append(msg);
                continue;
            }

            DimensionTreeNode parentNode = node.getParent();
            if (parentNode == null) {
                String msg = String.format(ResManager.loadKDString("%1$s的父节点不存在，不可更新；",
                    "DimenMemberSyncMsServiceImpl_39","fi-bcm-mservice",new Object[0]), number);
                errMsg.append(msg);
                continue;
            }

            // A different parent does not move the node; a share copy is placed under the new
            // parent and the original stays.
            if (parentNumber != null && !parentNumber.equalsIgnoreCase(parentNode.getNumber())) {
                DimensionTreeNode newParentNode = searchNoShareNode(root, parentNumber);
                if (newParentNode == null) {
                    String msg = String.format(ResManager.loadKDString("不存在编码为%1$s的非共享成员，无法在此成员下更新%2$s；",
                        "DimenMemberSyncMsServiceImpl_40","fi-bcm-mservice",new Object[0]), parentNumber, number);
                    errMsg.append(msg);
                    continue;
                } else {
                    // Skipped when the new parent already has a direct child with exactly this
                    // number, so repeated runs do not add copies.
                    if (numberEqual(number, newParentNode))
                        continue;
                    // The copy gets a fresh global id and the source node's name.
                    DimensionTreeNode shareNode = new DimensionTreeNode(String.valueOf(DBServiceHelper.genGlobalLongId()), node.getName());
                    copyShareNode(shareNode, node, newParentNode);
                    setNodeProperty(entityNum, dsmaindata, shareNode, newParentNode, root);
                    // An update flag of true makes buildNeedSaveData create a new row for the
                    // copy.
                    shareNode.setProperty(ISUPDATE, Boolean.TRUE);
                }
            } else {
                // Nodes created by the create pass in this run already carry staging values.
                if (node.getProperty(ISCREATE) != null) {
                    continue;
                }
                String name = getValue(dsmaindata, nameField);
                if (StringUtils.isEmpty(name)) {
                    String msg = String.format(ResManager.loadKDString("%1$s的名称为空，不可更新；",
                        "DimenMemberSyncMsServiceImpl_41","fi-bcm-mservice",new Object[0]), number);
                    errMsg.append(msg);
                    continue;
                }
                String storageType = getStorageType(dsmaindata, entityNum);
                // A share row under its current parent has nothing to update.
                if (StorageTypeEnum.SHARE.index.equals(storageType))
                    continue;
                // An update flag of false makes buildNeedSaveData edit the existing row in place.
                node.setProperty(ISUPDATE, Boolean.FALSE);
                node.setName(name);
                setNodeProperty(entityNum, dsmaindata, node, parentNode, root);
            }
        }
    }

    /**
     * True if the parent has a direct child whose number equals the given one exactly, with case
     * counted.
     */
    private boolean numberEqual(String number, DimensionTreeNode parentNode) {
        boolean flag = false;
        for (ITreeNode child : parentNode.getChildren()) {
            if (number.equals(((DimensionTreeNode) child).getNumber())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Fills node properties from a staging row. A share node copies its source's property map; a
     * non-share account node gets category properties and the offset flag. Account nodes get an
     * aggregation from setAccountAggOprt and user-defined nodes get ADD, and the node is then
     * marked for saving.
     */
    private void setNodeProperty(String entityNum, Row row, DimensionTreeNode node, DimensionTreeNode parentNode,
                                 DimensionTreeNode root) {
        if (StorageTypeEnum.SHARE.index.equals(node.getStoragetype())) {
            // A share node takes a copy of its source's properties, so later changes to one map do
            // not reach the other.
            DimensionTreeNode srcNode = searchNoShareNode(root, node.getNumber());
            if (srcNode != null) {
                Map<String, Object> temp = new HashMap<>(srcNode.getProperties());
                node.setProperties(temp);
            }
        } else if ("bcm_accountmembertree".equals(entityNum)) {
            setAccountProperty(row, node, parentNode);
            setAccountOffset(node.getStoragetype(), node, row, root);
        }
        if ("bcm_accountmembertree".equals(entityNum)) {
            setAccountAggOprt(row, node, parentNode);
        } else if ("bcm_userdefinedmembertree".equals(entityNum)) {
            node.setProperty("aggoprt", AggOprtEnum.ADD.sign);
        }
        node.setNeadsave(true);
    }

    /**
     * Turns shareNode into a share copy of node, appended as the last child of newParentNode. A
     * new parent with long number R!P at level 2 and three children places node N at R!P!N, level
     * 3, dseq 4.
     */
    private void copyShareNode(DimensionTreeNode shareNode, DimensionTreeNode node,
                               DimensionTreeNode newParentNode) {
        shareNode.setStoragetype(StorageTypeEnum.SHARE.index);
        shareNode.setIsleaf(node.isLeaf());
        shareNode.setNumber(node.getNumber());
        shareNode.setCopyfrom(node.getId());
        shareNode.setLongnumber(newParentNode.getLongnumber() + "!" + node.getNumber());
        shareNode.setLevel(newParentNode.getLevel() + 1);
        shareNode.setDseq(newParentNode.getChildren().size() + 1);
        // 加到最后
        newParentNode.addChild(shareNode);
        // Source children are cloned and then re-rooted as share copies by
        // updateChildsLongnumberAndLevel.
        node.getChildren().forEach(e -> shareNode.addChild(((DimensionTreeNode) e).clone()));
        updateChildsLongnumberAndLevel(shareNode);
        // A parent that was a leaf becomes non-leaf and is marked for saving.
        if (newParentNode.isLeaf()) {
            newParentNode.setIsleaf(false);
            newParentNode.setNeadsave(true);
        }
    }

    /**
     * Walks a copied subtree recursively. Each child's long number and level follow from its
     * parent, and it becomes a share copy flagged for creation. copyfrom takes the id the child
     * held before a new global id is given.
     */
    private void updateChildsLongnumberAndLevel(DimensionTreeNode updateNode) {
        for (ITreeNode e : updateNode.getChildren()) {
            DimensionTreeNode child = (DimensionTreeNode) e;
            String longnumber = child.getNumber();
            DimensionTreeNode parent = child.getParent();
            longnumber = parent.getLongnumber() + '!' + longnumber;
            child.setLongnumber(longnumber);
            child.setLevel(parent.getLevel() + 1);
            child.setNeadsave(true);
            child.setStoragetype(StorageTypeEnum.SHARE.index);
            child.setProperty(ISUPDATE, Boolean.TRUE);
            child.setCopyfrom(child.getId());
            child.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
            updateChildsLongnumberAndLevel(child);
        }
    }

    // 按展示编码查询体系
    private DynamicObject getModel(String showNumber) {
        // Loaded through the cache with only id and number; an unknown show number yields null.
        QFBuilder modelBuilder = new QFBuilder("shownumber", "=", showNumber);
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number", modelBuilder.toArray());
    }

    /**
     * Returns the number when it passes REGEX, has no "..", starts with neither "." nor "-" and
     * has at most 50 characters. Otherwise it drops characters before the first ASCII letter or
     * digit, strips disallowed characters, collapses dots, cuts to 50 and appends a message. Null
     * or empty input gives null.
     */
    private String getTrueNumber(String number, StringBuilder errMsg) {
        if (number == null || number.length() == 0) {
            return null;
        }
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(number);
        boolean flag = true;
        if (!matcher.matches()) {
            flag = false;
        } else if (number.contains("..") || number.startsWith(".") || number.startsWith("-")
            || number.length() > 50) {
            flag = false;
        }
        if (flag) {
            return number;
        } else {
            String newNumber = null;
            // For "_ab..c d", the result starts at "a"; stripping the space and collapsing the
            // dots then gives "ab.cd".
            for (int i = 0; i < number.length(); i++) {
                if (CharUtils.isAsciiAlphanumeric(number.charAt(i))) {
                    newNumber = number.substring(i);
                    break;
                }
            }
            if (newNumber != null) {
                newNumber = newNumber.replaceAll(ILLEGAL, "").replaceAll(MULTIPOINT, ".");
                if (newNumber.length() > 50)
                    newNumber = newNumber.substring(0, 50);
                String msg = String.format(ResManager.loadKDString("编码%1$s不符合规范，改为%2$s",
                        "DimenMemberSyncMsServiceImpl_13","fi-bcm-mservice",new Object[0]), number,
                    newNumber);
                errMsg.append(msg);
            } else {
                String msg = String.format(ResManager.loadKDString("编码%1$s不符合规范，无法处理",
                    "DimenMemberSyncMsServiceImpl_42","fi-bcm-mservice",new Object[0]), number);
                errMsg.append(msg);
            }
            return newNumber;
        }
    }


    /**
     * Creates an unsaved member with a new global id, so tree rows can reference it before saving.
     * The organization comes from the request context, and the member is enabled with status "C".
     */
    private DynamicObject getDimensionMember(String memberModel, Long modelId, Long dimensionId,
                                             String number, String name) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberModel);
        Long id = DBServiceHelper.genGlobalLongId();
        member.set("id", id);
        member.set("number", number);
        member.set("name", name);
        member.set("masterid", 0L);
        setUserAndTime(member);
        member.set("enable", 1);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        member.set("org", RequestContext.get().getOrgId());
        member.set("status", "C");
        return member;
    }

    /**
     * Builds currency tree rows as leaves at level 2 with fixed storage "4" and aggregation "5",
     * numbered on from seq.
     */
    private List<DynamicObject> getMemberTreeOfCurrency(List<DynamicObject> memberList, DynamicObject parent, Integer seq) {
        Long modelId = parent.getLong("model.id");
        Long dimensionId = parent.getLong("dimension.id");
        Object parentFid = parent.getLong("id");
        Object parentLongNumber = parent.getString("longnumber");
        List<DynamicObject> list = new ArrayList<>(10);
        for (DynamicObject member : memberList) {
            seq = seq + 1;
            String number = member.getString("number");
            String name = member.getString("name");
            DynamicObject memberTreeObject = BusinessDataServiceHelper.newDynamicObject("bcm_currencymembertree");
            memberTreeObject.set("number", number);
            memberTreeObject.set("name", name);
            memberTreeObject.set("longnumber", parentLongNumber + "!" + number);
            memberTreeObject.set("level", "2");
            memberTreeObject.set("dseq", seq);
            memberTreeObject.set("parent", parentFid);
            memberTreeObject.set("isleaf", "1");
            memberTreeObject.set("storagetype", "4");
            memberTreeObject.set("aggoprt", "5");
            memberTreeObject.set("status", "C");
            memberTreeObject.set("enable", 1);
            memberTreeObject.set("issysmember", DimMemTypeEnum.UNSYSMEM.getIndex());
            memberTreeObject.set("model", modelId);
            memberTreeObject.set("dimension", dimensionId);
            memberTreeObject.set("masterid", 0);
            memberTreeObject.set("description", ResManager.loadKDString("通过中间表t_bcm_dscurrmaindata集成得到。",
                "DimenMemberSyncMsServiceImpl_33","fi-bcm-mservice",new Object[0]));
            setSysField(memberTreeObject);
            memberTreeObject.set("member", member);
            list.add(memberTreeObject);
        }
        return list;
    }

    /**
     * Writes a node's values onto a tree row; the long number comes from the parent row's stored
     * long number plus the node number. On create it also sets id, model, dimension and defaults.
     * The node's extra properties are copied by key, so each key must be a field of the tree
     * entity.
     */
    private void getDimensionTreeMember(List<DynamicObject> newAccountPart,DynamicObject obj, DynamicObject parent, DimensionTreeNode node,
                                        boolean isCreate) {

        String number = node.getNumber();
        obj.set("number", number);
        obj.set("name", node.getName());
        obj.set("longnumber", parent.getString("longnumber") + "!" + number);
        obj.set("level", node.getLevel());
        obj.set("dseq", node.getDseq());
        obj.set("storagetype", node.getStoragetype());
        Date createTime = TimeServiceHelper.now();
        obj.set("modifytime", createTime);
        obj.set("createtime", createTime);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        RequestContext requestContext = RequestContext.get();
        user.set("id", requestContext.getUserId());
        obj.set("modifier", user);
        obj.set("creator", user);

        obj.set("share", 0);
        obj.set("parent", parent.getLong("id"));
        // isleaf and copyfrom come from the node, so share copies keep the id of their source.
        obj.set("isleaf", node.isLeaf());
        obj.set("copyfrom", node.getCopyfrom());
        if (isCreate) {
            obj.set("issysmember", 4);
            obj.set("model", modelId);
            obj.set("dimension", dimensionId);
            obj.set("status", "C");
            obj.set("enable", 1);
            obj.set("id", node.getId());
            obj.set("masterid", 0);
            obj.set("datatype", DataTypeEnum.DEFAULT.index);
        }
        // isaccountoffset is kept on the account part, not on the tree row; the create and update
        // flags are internal markers and are not copied.
        node.getProperties().keySet().forEach(key -> {
            if ("isaccountoffset".equals(key)) {
                DynamicObject part;
                if (obj.getDynamicObject("accountpart") == null) {
                    // accountpart不存在则新增
                    part = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
                    // A row without an account part gets a new one with a fresh id, collected in
                    // newAccountPart for saving.
                    part.set("id", DBServiceHelper.genGlobalLongId());
                    obj.set("accountpart", part.get("id"));
                    newAccountPart.add(part);
                } else {
                    part = obj.getDynamicObject("accountpart");
                }
                part.set("isaccountoffset", Boolean.TRUE);
            } else if (!ISCREATE.equals(key) && !ISUPDATE.equals(key)) {
                obj.set(key, node.getProperty(key));
            }
        });
    }

    /**
     * Loads a dimension's tree members ordered by level, adding account type, exchange and
     * direction fields for the account tree.
     */
    private DynamicObject[] getExistMembers(Long dimensionId, String entityName) {
        QFBuilder builder = new QFBuilder("dimension", "=", dimensionId);
        String select = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber,aggoprt";
        if ("bcm_accountmembertree".equals(entityName)) {
            select += ",accounttype,exchange,drcrdirect";
        }
        return BusinessDataServiceHelper.load(entityName, select, builder.toArray(), "level");
    }

    /**
     * Loads the current dimension's tree rows ordered by level, with the field list from
     * getSelectFields, wrapped in a collection for the tree builder.
     */
    private DynamicObjectCollection getExistTreeMemberCol() {
        QFBuilder builder = new QFBuilder("dimension", "=", dimensionId);
        DynamicObject[] col = BusinessDataServiceHelper.load(entityNum, getSelectFields(), builder.toArray(), "level");
        DynamicObjectCollection result = new DynamicObjectCollection();
        Collections.addAll(result, col);
        return result;
    }

    /**
     * Loads id, number and name of the current dimension's plain members, using the member entity
     * mapped from entityNum.
     */
    private DynamicObjectCollection getExistMemberCol() {
        QFBuilder builder = new QFBuilder("dimension", "=", dimensionId);
        DynamicObject[] col = BusinessDataServiceHelper.load(dimEntityMap.get((entityNum)), "id,number,name", builder.toArray());
        DynamicObjectCollection result = new DynamicObjectCollection();
        Collections.addAll(result, col);
        return result;
    }

    /**
     * The Account dimension also loads account-specific fields, including the account part and
     * offset flag that getDimensionTreeMember updates.
     */
    private String getSelectFields() {
        String field = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,"
            + "copyfrom,longnumber,aggoprt,creator,modifier,createtime,modifytime,description";
        switch (dimensionNum) {
            case "Account":
                field += ",accounttype,exchange,drcrdirect,accountpart,isparticipmerge,isaccountoffset";
                break;
            default:
                break;
        }
        return field;
    }

    /**
     * Create pass: adds staging rows whose number is not yet in the tree. Non-share rows go first,
     * in repeated passes so a child can follow its parent from the same batch. Share rows go
     * after, as copies of non-share nodes.
     */
    private void createMembers(DimensionTreeNode root, List<Row> needSync, Set<String> existNumbers, StringBuilder errMsg) {
        // Lower-cased numbers of every node; it grows as nodes are added, so repeats inside the
        // staging data are skipped.
        Set<String> allLowerNumbers = existNumbers.stream().map(String::toLowerCase).collect(Collectors.toSet());
        List<Row> noShareData = new ArrayList<>(10);
        List<Row> shareData = new ArrayList<>(10);

        String entityName = getEntityName();
        String numberField = getNumberField(entityName, dimensionNum);
        String nameField = getNameField(entityName, dimensionNum);
        String parentField = getParentField(entityName, dimensionNum);

        for (Row row : needSync) {
            // Rows whose number already exists are left for the update pass.
            String number = getValue(row, numberField).toLowerCase(Locale.ENGLISH);
            if (allLowerNumbers.contains(number)) {
                continue;
            }
            if (StorageTypeEnum.SHARE.index.equals(getStorageType(row, entityNum))) {
                shareData.add(row);
            } else {
                noShareData.add(row);
            }
        }
        Set<String> errorNumbers = new HashSet<>(16);

        // Each pass adds the rows whose parent is now in the tree and retries the rest. With B
        // under A and A under root, pass one adds A, pass two adds B, and the loop stops when a
        // pass adds nothing.
        List<Row> syncThisTime = new ArrayList<>(noShareData);
        while (!syncThisTime.isEmpty()) {
            boolean addThisTime = false;
            Iterator<Row> it = syncThisTime.iterator();
            while (it.hasNext()) {
                Row member = it.next();
                String number = getValue(member,numberField);
                String name = getValue(member,nameField);
                if (StringUtils.isEmpty(number)) {
                    it.remove();
                    continue;
                }
                if (StringUtils.isEmpty(name)) {
                    it.remove();
                    String msg = String.format(ResManager.loadKDString("编码为%1$s的成员名称为空，无法新增；",
                        "DimenMemberSyncMsServiceImpl_43","fi-bcm-mservice",new Object[0]), number);
                    errMsg.append(msg);
                    continue;
                }
                // Repaired numbers that collide with an existing or just-added number are dropped
                // without a message.
                number = getTrueNumber(number, errMsg);
                if (number == null || allLowerNumbers.contains(number.toLowerCase(Locale.ENGLISH))) {
                    it.remove();
                } else {
                    String parent = getValue(member,parentField);
                    if (isLG && StringUtils.isEmpty(parent)) {
                        it.remove();
                        String msg = String.format(ResManager.loadKDString("%1$s的parent为空，不可新增；",
                            "DimenMemberSyncMsServiceImpl_44","fi-bcm-mservice",new Object[0]), number);
                        errMsg.append(msg);
                        continue;
                    }
                    // "root" maps to the tree root; any other parent code is repaired like the
                    // member code.
                    parent = ROOT.equals(parent) ? root.getNumber() : getTrueNumber(parent, errMsg);
                    DimensionTreeNode parentNode = searchNoShareNode(root, parent);
                    if (parentNode == null) {
                        // The row stays in the list for the next pass; its number is recorded in
                        // case it is never added.
                        errorNumbers.add(number.toLowerCase(Locale.ENGLISH));
                        continue;
                    }
                    addNode(entityNum, member, number, name, parentNode, "0", root);
                    addThisTime = true;
                    it.remove();
                    allLowerNumbers.add(number.toLowerCase(Locale.ENGLISH));
                }
            }
            if (!addThisTime)
                break;
        }
        // Only numbers never added in any pass get the missing-parent message.
        errorNumbers.removeAll(allLowerNumbers);
        errorNumbers.forEach(e -> {
            String msg = String.format(ResManager.loadKDString("未找到%1$s的父级成员，无法新增；",
                "DimenMemberSyncMsServiceImpl_45","fi-bcm-mservice",new Object[0]), e);
            errMsg.append(msg);
        });

        // Share rows need a non-share node with the same number, existing or created above.
        for (Row member : shareData) {
            String number = getValue(member,numberField);
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            number = getTrueNumber(number, errMsg);
            if (number == null || !allLowerNumbers.contains(number.toLowerCase(Locale.ENGLISH))) {
                String msg = String.format(ResManager.loadKDString("不存在编码为%1$s的非共享成员，无法新增共享成员；",
                    "DimenMemberSyncMsServiceImpl_47","fi-bcm-mservice",new Object[0]), number);
                errMsg.append(msg);
                continue;
            }
            String parent = getValue(member,parentField);
            if (isLG && StringUtils.isEmpty(parent)) {
                String msg = String.format(ResManager.loadKDString("%1$s的parent为空，不可新增；",
                    "DimenMemberSyncMsServiceImpl_44","fi-bcm-mservice",new Object[0]), number);
                errMsg.append(msg);
                continue;
            }
            parent = ROOT.equals(parent) ? root.getNumber() : parent;
            parent = getTrueNumber(parent, errMsg);
            DimensionTreeNode parentNode = searchNoShareNode(root, parent);
            if (parentNode == null) {
                String msg = String.format(ResManager.loadKDString("不存在编码为%1$s的非共享成员，无法在此成员下新增；",
                    "DimenMemberSyncMsServiceImpl_46","fi-bcm-mservice",new Object[0]), parent, number);
                errMsg.append(msg);
                continue;
            }
            // Skipped when the parent already has a direct child with exactly this number.
            Set<String> child = new HashSet<>(16);
            parentNode.getChildren().forEach(e -> child.add(((DimensionTreeNode) e).getNumber()));
            if (child.contains(number))
                continue;
            DimensionTreeNode src = searchNoShareNode(root, number);
            if (src == null) {
                String msg = String.format(ResManager.loadKDString("不存在编码为%1$s的非共享成员，无法新增共享成员；",
                    "DimenMemberSyncMsServiceImpl_47","fi-bcm-mservice",new Object[0]), number);
                errMsg.append(msg);
                continue;
            }
            // The share node takes its name from the source node and records the source id in
            // copyfrom.
            addNode(entityNum, member, number, src.getName(), parentNode, src.getId(), root);
        }
    }

    /**
     * Adds a new node as the last child of parentNode, with a fresh global id, a storage type from
     * the staging row and the create flag. Properties are then filled by setNodeProperty, and
     * non-share nodes are registered for parent lookups.
     */
    private void addNode(String entityNum, Row member, String number, String name,
                         DimensionTreeNode parentNode, String copyfrom, DimensionTreeNode root) {
        String id = String.valueOf(DBServiceHelper.genGlobalLongId());
        String storageType = getStorageType(member, entityNum);
        DimensionTreeNode newNode = new DimensionTreeNode(id, name);
        newNode.setNumber(number);
        newNode.setStoragetype(storageType);
        newNode.setCopyfrom(copyfrom);
        newNode.setShare(0);
        newNode.setLevel(parentNode.getLevel() + 1);
        // With three existing children, the new node gets dseq 4.
        newNode.setDseq(parentNode.getChildren().size() + 1);
        newNode.setIsleaf(true);
        newNode.setLongnumber(parentNode.getLongnumber() + "!" + newNode.getNumber());
        // A leaf parent becomes non-leaf and is marked for saving, so buildNeedSaveData writes
        // that change.
        if (parentNode.isLeaf()) {
            parentNode.setIsleaf(false);
            parentNode.setNeadsave(true);
        }
        newNode.setProperty(ISCREATE, Boolean.TRUE);
        parentNode.addChild(newNode);
        setNodeProperty(entityNum, member, newNode, parentNode, root);
        if (!StorageTypeEnum.SHARE.index.equals(storageType)) {
            noShareNodeMap.put(number.toLowerCase(Locale.ENGLISH), newNode);
        }
    }

    /**
     * For non-share accounts, a non-empty fisaccountoffset names another account; both nodes get
     * the offset flag. The other node is marked as an in-place update, and a node created in this
     * run still takes the create branch.
     */
    private void setAccountOffset(String storageType, DimensionTreeNode newNode, Row member,
                                  DimensionTreeNode root) {
        if (!StorageTypeEnum.SHARE.index.equals(storageType)) {
            String otherNumber = getValue(member, "fisaccountoffset");
            if (StringUtils.isNotEmpty(otherNumber)) {
                newNode.setProperty("isaccountoffset", Boolean.TRUE);
                // 更新props
                DimensionTreeNode node = searchNoShareNode(root, otherNumber);
                if (node != null) {
                    node.setProperty("isaccountoffset", Boolean.TRUE);
                    node.setNeadsave(true);
                    node.setProperty(ISUPDATE, Boolean.FALSE);
                }
            }
        }
    }

    /**
     * 获取存储类型，非LG模式下均为存储类型
     */
    private String getStorageType(DynamicObject member, String entityNum) {
        // Storage type from staging object fields using the same rules as the Row variant below.
        // Only LG models with trees other than entity or currency get anything but STORAGE.
        if (isLG && !"bcm_entitymembertree".equals(entityNum)
            && !"bcm_currencymembertree".equals(entityNum)) {
            if ("bcm_accountmembertree".equals(entityNum)) {
                String noShare = member.getString("accountnoshare");
                String accountCategory = member.getString("accountcategory");
                // Account rule: category acv06 with no-share Y gives LABEL, another category with
                // Y gives STORAGE, and any other no-share value gives SHARE.
                if (ACV06.equals(accountCategory) && Y.equals(noShare))
                    return StorageTypeEnum.LABEL.index;
                else if (!ACV06.equals(accountCategory) && Y.equals(noShare))
                    return StorageTypeEnum.STORAGE.index;
                else
                    return StorageTypeEnum.SHARE.index;
            } else {
                String noShare = member.getString("defined1noshare");
                if (N.equals(noShare))
                    return StorageTypeEnum.SHARE.index;
                else
                    return StorageTypeEnum.STORAGE.index;
            }
        }
        return StorageTypeEnum.STORAGE.index;
    }

    /**
     * Storage type from a staging row. Outside LG, and for entity and currency trees, it is
     * STORAGE. For accounts, category acv02 with fnoshare Y gives STORAGE and with N gives SHARE;
     * for user-defined rows, N gives SHARE and anything else STORAGE.
     */
    private String getStorageType(Row member, String entityNum) {
        if (isLG && !"bcm_entitymembertree".equals(entityNum)
            && !"bcm_currencymembertree".equals(entityNum)) {
            if ("bcm_accountmembertree".equals(entityNum)) {
                String noShare = getValue(member, "fnoshare");
                String accountCategory = getValue(member, ACCOUNTCATEGORY);
                if (ACV06.equals(accountCategory) && Y.equals(noShare))
                    return StorageTypeEnum.LABEL.index;
                else if (!ACV06.equals(accountCategory) && Y.equals(noShare))
                    return StorageTypeEnum.STORAGE.index;
                else
                    return StorageTypeEnum.SHARE.index;
            } else {
                String noShare = getValue(member, "fdefined1noshare");
                if (N.equals(noShare))
                    return StorageTypeEnum.SHARE.index;
                else
                    return StorageTypeEnum.STORAGE.index;
            }
        }
        return StorageTypeEnum.STORAGE.index;
    }

    /**
     * Sets account type, exchange and debit/credit direction from the staging category, compared
     * in lower case; unknown categories set nothing. A non-empty category also sets the
     * merge-participation flag, and a non-empty fdescription becomes the description.
     */
    private void setAccountProperty(Row member, DimensionTreeNode node, DimensionTreeNode parent) {
        String accountCategory = getValue(member, ACCOUNTCATEGORY);
        if (accountCategory != null && accountCategory.length() > 0) {
            switch (accountCategory.toLowerCase(Locale.ENGLISH)) {
                case "acv01":
                    node.setProperty("accounttype", AccountTypeEnum.ASSET.index);
                    node.setProperty("exchange", ExchangeEnum.TERMINAL.index);
                    node.setProperty("drcrdirect", DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index);
                    break;
                case "acv02":
                    node.setProperty("accounttype", AccountTypeEnum.DEBT.index);
                    node.setProperty("exchange", ExchangeEnum.TERMINAL.index);
                    node.setProperty("drcrdirect", DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.index);
                    break;
                case "acv08":
                    node.setProperty("accounttype", AccountTypeEnum.CASHFLOW.index);
                    node.setProperty("exchange", ExchangeEnum.AVERAGE.index);
                    node.setProperty("drcrdirect", DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.index);
                    break;
                case "acv03":
                    node.setProperty("accounttype", AccountTypeEnum.LOSS.index);
                    node.setProperty("exchange", ExchangeEnum.AVERAGE.index);
                    node.setProperty("drcrdirect", DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.index);
                    break;
                case "acv04":
                    node.setProperty("accounttype", AccountTypeEnum.LOSS.index);
                    node.setProperty("exchange", ExchangeEnum.AVERAGE.index);
                    node.setProperty("drcrdirect", DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index);
                    break;
                case "acv05":
                    // acv05 under a top-level parent is treated as an asset; deeper down it
                    // inherits the parent node's three properties.
                    if (parent.getLevel() == 1) {
                        node.setProperty("accounttype", AccountTypeEnum.ASSET.index);
                        node.setProperty("exchange", ExchangeEnum.TERMINAL.index);
                        node.setProperty("drcrdirect", DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index);
                    } else {
                        node.setProperty("accounttype", parent.getProperty("accounttype"));
                        node.setProperty("exchange", parent.getProperty("exchange"));
                        node.setProperty("drcrdirect", parent.getProperty("drcrdirect"));
                    }
                    break;
                case "acv06":
                case "acv07":
                    node.setProperty("accounttype", AccountTypeEnum.OTHERS.index);
                    node.setProperty("exchange", ExchangeEnum.NONE.index);
                    node.setProperty("drcrdirect", DrCRDirectEnum.NONE.index);
                    break;
                case "currencyrate":
                    node.setProperty("accounttype", AccountTypeEnum.EXCHANGERATE.index);
                    node.setProperty("exchange", ExchangeEnum.NONE.index);
                    node.setProperty("drcrdirect", DrCRDirectEnum.NONE.index);
                    break;
                default:
                    break;
            }
            // 汇率科目不参与合并
            if ("currencyrate".equals(accountCategory)) {
                // The category is compared here as read, without lower-casing.
                node.setProperty("isparticipmerge", Boolean.FALSE);
            } else {
                node.setProperty("isparticipmerge", Boolean.TRUE);
            }
        }
        String description = getValue(member, "fdescription");
        if (StringUtils.isNotEmpty(description))
            node.setProperty(ACCOUNT_DESCRIPTION, description);
    }

    /**
     * Sets the aggregation from categories. Under a level-1 parent, acv06 and acv07 are skipped
     * and everything else adds. Deeper down, the child subtracts when it and its parent are on
     * opposite sides (acv01 or acv04 against acv02 or acv03), so acv03 under acv01 subtracts and
     * acv03 under acv02 adds.
     */
    private void setAccountAggOprt(Row member, DimensionTreeNode node, DimensionTreeNode parent) {
        String category = getValue(member, ACCOUNTCATEGORY);
        if (category != null) {
            category = category.toLowerCase(Locale.ENGLISH);
            // 顶层聚合
            if (parent.getLevel() == 1) {
                switch (category) {
                    // acv06、acv07不聚合
                    case "acv06":
                    case "acv07":
                        node.setProperty("aggoprt", AggOprtEnum.SKIP.sign);
                        break;
                    default:
                        node.setProperty("aggoprt", AggOprtEnum.ADD.sign);
                }
            } else {
                // Parent categories come only from staging rows; a parent absent from staging gets
                // ADD.
                String parentCategory = accountCategoryMap.get(parent.getNumber().toLowerCase(Locale.ENGLISH));
                if (parentCategory == null) {
                    node.setProperty("aggoprt", AggOprtEnum.ADD.sign);
                } else {
                    boolean isSub = false;
                    switch (category) {
                        case "acv01":
                        case "acv04":
                            isSub = parentCategory.equals("acv02") || parentCategory.equals("acv03");
                            break;
                        case "acv02":
                        case "acv03":
                            isSub = parentCategory.equals("acv01") || parentCategory.equals("acv04");
                            break;
                        default:
                            break;
                    }
                    node.setProperty("aggoprt", isSub ? AggOprtEnum.SUBSTRACT.sign : AggOprtEnum.ADD.sign);
                }
            }
        }
    }

    /**
     * Runs the SQL for the dimension's staging table on the bcm route and turns each result row
     * into a Row of String values. A row with any empty column other than fisaccountoffset is
     * dropped.
     */
    private List<Row> queryNeedSyncData() {
        String entityName = getEntityName();
        String sql = getSql(entityName);
        List<Row> result = new ArrayList<>();
        try (DataSet dataset = DB.queryDataSet("DimenMemberSyncMsServiceImpl.getNeedSyncData", DBRoute.of("bcm"), sql)) {
            if (dataset != null) {
                while (dataset.hasNext()) {
                    kd.bos.algo.Row row = dataset.next();
                    Row temp = new Row();
                    boolean notEmpty = true;
                    for (String key : dataset.getRowMeta().getFieldNames()) {
                        String value = (String) row.get(key);
                        // 除fisaccountoffset外，其余字段不可为空，不满足的行跳过
                        if (!"fisaccountoffset".equals(key) && StringUtils.isEmpty(value)) {
                            // One empty required column discards the whole row.
                            notEmpty = false;
                            break;
                        }
                        temp.addColumn(key, value);
                    }
                    if (notEmpty)
                        result.add(temp);
                }
            }
        }
        return result;
    }

    /**
     * Staging table per dimension: entity and currency have their own, Account uses the generic
     * table on LG models and the account table otherwise, and every other dimension uses the
     * generic table.
     */
    public String getEntityName() {
        switch (dimensionNum) {
            case "Entity":
                return "bcm_dsentitymaindata";
            case "Currency":
                return "bcm_dscurrmaindata";
            case "Account":
                return isLG ? "bcm_dsmaindata" : "bcm_dsacctmaindata";
            default:
                return "bcm_dsmaindata";
        }
    }

    /**
     * Number column per staging table; the generic table uses the column names selected in getSql
     * for Account or the user-defined dimension.
     */
    private String getNumberField(String entityName, String dimensionNum) {
        switch (entityName) {
            case "bcm_dsentitymaindata":
                return "company_code";
            case "bcm_dscurrmaindata":
                return "currency_code";
            case "bcm_dsacctmaindata":
                return "group_account_code";
            default:
                return "Account".equals(dimensionNum) ? "fnumber" : "fdefined1number";
        }
    }

    /**
     * Name column per staging table; currency codes serve as their own names.
     */
    private String getNameField(String entityName, String dimensionNum) {
        switch (entityName) {
            case "bcm_dsentitymaindata":
                return "company_cn_name";
            case "bcm_dscurrmaindata":
                return "currency_code";
            case "bcm_dsacctmaindata":
                return "grp_account_code_cn_name";
            default:
                return "Account".equals(dimensionNum) ? "fname" : "fdefined1name";
        }
    }

    private String getParentField(String entityName, String dimensionNum) {
        switch (entityName) {
            case "bcm_dsentitymaindata":
                return "company_cn_name";
            case "bcm_dscurrmaindata":
                return "currency_code";
            case "bcm_dsacctmaindata":
                return "grp_account_code_cn_name";
            default:
                return "Account".equals(dimensionNum) ? "fparent" : "fdefined1parent";
        }
    }

    private String getSelectFields(String entityName, String dimensionNum) {
        switch (entityName) {
            case "bcm_dsentitymaindata":
                return "company_code,company_cn_name,company_en_name";
            case "bcm_dscurrmaindata":
                return "currency_code";
            case "bcm_dsacctmaindata":
                return "group_account_code,grp_account_code_cn_name,grp_account_code_en_name";
            default:
                if ("Account".equals(dimensionNum)) {
                    return "id,accountnumber,accountname,description,accountparent," +
                        "accountcategory,accountnoshare,isaccountoffset,changeagg";
                }
                return "id,defined1number,defined1name,defined1parent,defined1noshare";
        }
    }

    /**
     * For the generic staging table, selects distinct rows joining the base table with its _l
     * table on FID. Account reads number, name, parent, category, no-share and offset columns;
     * other dimensions read the user-defined columns.
     */
    private String getSql(String entityName) {
        StringBuilder result = new StringBuilder();
        switch (entityName) {
            case "bcm_dsentitymaindata":

                return "";
            case "bcm_dscurrmaindata":

                return "";
            case "bcm_dsacctmaindata":

                return "";
            default:
                if ("Account".equals(dimensionNum)) {
                    result.append("select distinct a.fnumber,b.fname,a.fparent,a.faccountcategory,a.fnoshare,a.fisaccountoffset ");
                } else {
                    result.append("select distinct a.fdefined1number,b.fdefined1name,");
                    result.append("a.fdefined1parent,a.fdefined1noshare ");
                }
                result.append("from t_bcm_dsmaindata as a,t_bcm_dsmaindata_l as b ");
                result.append("where a.FID = b.FID");
                return result.toString();
        }
    }

    /**
     * Loads a model's dimension by number, including membermodel, which names its tree entity;
     * null when it does not exist.
     */
    public DynamicObject getDimension(Long modelId, String dimensionNum) {
        QFBuilder modelBuilder = new QFBuilder(MODEL, "=", modelId).add("number", "=", dimensionNum);
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq,model";
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, modelBuilder.toArray());
        return dimension;
    }

    /**
     * Cleans campareProperty in place on every element and keeps elements whose cleaned value is
     * non-blank, not ALL or NONE, and absent from excludeList numbers, ignoring case. Each value
     * seen is added to the exclusion list, so later repeats drop: excluding usd, input USD, eur,
     * EUR keeps only eur.
     */
    public List<DynamicObject> getDifferenceList(final List<DynamicObject> list, final List<DynamicObject> excludeList, final String campareProperty) {
        List<String> nameList = excludeList.stream().map(dynamicObject -> {
            return dynamicObject.getString("number").toLowerCase(Locale.ENGLISH);
        }).distinct().collect(Collectors.toList());
        List<DynamicObject> diff = list.stream()
                .map(dynamicObject -> {
                    // 清洗非法字符
                    dynamicObject.set(campareProperty, subString(removeIllegalConform(dynamicObject.getString(campareProperty))));
                    return dynamicObject;
                })
                .filter(dynamicObject -> {
                    String currencyCode = dynamicObject.getString(campareProperty);
                    if (StringUtils.isBlank(currencyCode))
                        return false;
                    if (currencyCode.equalsIgnoreCase(ALL) || currencyCode.equalsIgnoreCase(NONE))
                        return false;
                    boolean flag = !nameList.contains(currencyCode.toLowerCase(Locale.ENGLISH));
                    nameList.add(dynamicObject.getString(campareProperty).toLowerCase(Locale.ENGLISH));
                    return flag;
                }).collect(Collectors.toList());
        return diff;
    }

    /**
     * 统一维度同步
     */
    @Override
    public String syncDimensionMembers(final Map<String, Object> param) {
        // 校验
        validateParam(param);
        // After validation, the model is found by show number, and its type decides which sync
        // path is allowed.
        String modelShowNum = (String) param.get("model");
        String dimensionNum = (String) param.get("dimension");
        DynamicObject model = getModel(modelShowNum);
        if(model == null){
            throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为：%1$s的体系",
                    "DimenMemberSyncMsServiceImpl_21", "fi-bcm-mservice", new Object[0]), modelShowNum));
        }
        String modelType = HWModelParamUtil.getModelType(model.getLong("id"));
        boolean isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
        boolean isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());
        // Only LG and FIN models can sync.
        if(!isLG && !isFin){
            throw new KDBizException(ResManager.loadKDString("该体系类型不支持同步维度成员操作",
                    "DimenMemberSyncMsServiceImpl_29","fi-bcm-mservice", new Object[0]));
        }
        String result;
        // Entity and Currency use the same path on both model types; Account depends on the type,
        // and Custom1 works only on LG.
        if(dimensionNum.equals("Entity")){
            result = syncEntityMember(param);
        }else if(dimensionNum.equals("Currency")){
            result = addCurrencyMember(param);
        }else if(isFin && dimensionNum.equals("Account")){
            result = addAccountMember(param);
        }else if(isLG && Arrays.asList("Account", "Custom1").contains(dimensionNum)){
            result = createDimensionMember(param);
            // On LG, the create pass and the update pass run one after the other, each reloading
            // its state through beforeSync; their messages are joined.
            result += updateDimensionMember(param);
        }else {
            throw new KDBizException(String.format(ResManager.loadKDString("维度编码%1$s不支持同步成员操作",
                    "DimenMemberSyncMsServiceImpl_28", "fi-bcm-mservice", new Object[0]), dimensionNum));
        }
        return result;
    }

    /**
     * Throws when the model or dimension code is blank; each value is cast to String, so a
     * non-String value throws ClassCastException.
     */
    private void validateParam(final Map<String, Object> param){
        //体系编码
        String modelShowNum = (String) param.get("model");
        //维度编码
        String dimensionNum = (String) param.get("dimension");
        if(StringUtils.isBlank(modelShowNum)){
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空",
                    "DimenMemberSyncMsServiceImpl_26","fi-bcm-mservice", new Object[0]));
        }
        if(StringUtils.isBlank(dimensionNum)){
            throw new KDBizException(ResManager.loadKDString("维度编码不能为空",
                    "DimenMemberSyncMsServiceImpl_27","fi-bcm-mservice", new Object[0]));
        }
    }

    /**
     * Resolves a model by show number and one of its dimensions by number, holding ids, numbers
     * and the tree entity; invoke must run before the getters, which otherwise return defaults.
     */
    private class ConstructMap {
        private Map<String, Object> param;
        private long modelId;
        private Long dimensionId;
        private String entityNum;
        private String modelNum;
        private String dimensionNum;

        public ConstructMap(final Map<String, Object> param) {
            this.param = param;
        }

        public long getModelId() {
            return modelId;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public String getModelNum() {
            return modelNum;
        }

        public String getDimensionNum() {
            return dimensionNum;
        }

        public ConstructMap invoke(final String number) {
            String showNumber = param.get(MODEL).toString();
            dimensionNum = number;
            DynamicObject model = getModel(showNumber);
            modelNum = model.getString("number");
            modelId = model.getLong("id");
            DynamicObject object = getDimension(modelId, dimensionNum);
            dimensionId = object.getLong("id");
            entityNum = object.getString("membermodel");
            return this;
        }
    }

    /**
     * Case-insensitive lookup of a non-share node: cache first, then a tree search whose hit is
     * cached; null number gives null.
     */
    private DimensionTreeNode searchNoShareNode(DimensionTreeNode root, String number) {
        if (number == null) {
            return null;
        }
        String lowercase = number.toLowerCase(Locale.ENGLISH);
        if (noShareNodeMap.get(lowercase) == null) {
            DimensionTreeNode node = DimensionTreeNode.searchNoShareNode(root, lowercase);
            if (node != null) {
                noShareNodeMap.put(lowercase, node);
            }
            return node;
        } else {
            return noShareNodeMap.get(lowercase);
        }
    }

    /**
     * Null when the column is absent or null, otherwise the value's text.
     */
    private String getValue(Row row, String key) {
        if (row.getColValue(key) == null) {
            return null;
        }
        return row.getColValue(key).toString();
    }

    /**
     * Resets the cache for the current tree and maps every non-share node by lower-cased number; a
     * later node with the same number replaces an earlier one.
     */
    private void buildNoShareNodeMap(DimensionTreeNode root) {
        noShareNodeMap = new HashMap<>();
        Queue<DimensionTreeNode> queue = DimensionTreeNode.getQueue(root);
        while (!queue.isEmpty()) {
            DimensionTreeNode node = queue.poll();
            if (!node.getStoragetype().equals(StorageTypeEnum.SHARE.index)) {
                noShareNodeMap.put(node.getNumber().toLowerCase(Locale.ENGLISH), node);
            }
        }
    }

    /**
     * For the Account dimension only, records each non-share staging row's lower-cased category
     * under its lower-cased number. The first row per number wins through computeIfAbsent.
     */
    private void buildAccountCategoryMap(List<Row> needSyncData) {
        if ("Account".equals(dimensionNum)) {
            String entityName = getEntityName();
            String numberField = getNumberField(entityName, dimensionNum);
            accountCategoryMap = new HashMap<>();
            for (Row row : needSyncData) {
                if (!StorageTypeEnum.SHARE.index.equals(getStorageType(row, entityNum))) {
                    String number = getValue(row,numberField);
                    if (number != null) {
                        number = number.toLowerCase(Locale.ENGLISH);
                        accountCategoryMap.computeIfAbsent(number, e -> getValue(row,ACCOUNTCATEGORY).toLowerCase(Locale.ENGLISH));
                    }
                }
            }
        }
    }

}
