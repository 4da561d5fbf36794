/*
 * Imports data-permission records (entity bcm_auth_info) for one disclosure model. Each row binds
 * a user or user group to a permission class and a data-permission value. Before each save batch,
 * initData loads the model, its permission classes, the existing records and the referenced users
 * and groups into maps. validateBillData checks each row against those maps and rejects rows that
 * already exist in a new-only import or that repeat an earlier row. The build methods then turn
 * valid rows into new entities, or update only data_auth on matched records, and getDbOld matches
 * rows to records by a user-number|user-type|class-number key.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 数据权限导入插件
 *
 */
public class FidmDataAuthMainImport extends AbsCommonImport {
    /**
     * Existing records of the current model, keyed the same way as import rows; rebuilt on each
     * beforeSave.
     */
    private Map<String, DynamicObject> recordMap;

    /**
     * Permission classes keyed by class number; loaded once per plugin instance.
     */
    private Map<String, DynamicObject> permClassMap;

    private DynamicObject model;

    /**
     * Users keyed by number, limited to numbers that appear in bos_user rows of the batch.
     */
    private Map<String, DynamicObject> userMap;

    private Map<String, DynamicObject> userGroupMap;

    /**
     * Keys of rows that passed every other check; it is never cleared, so a duplicate is caught
     * across all batches handled by this instance.
     */
    private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);

    private static final String BOS_USER = "bos_user";

    private static final String BOS_USER_GROUP = "bos_usergroup";

    private Long modelId;

    /**
     * The only values accepted in the usertype column.
     */
    private final List<String> userTypeList = Lists.newArrayList(BOS_USER, BOS_USER_GROUP);

    @Override
    public BatchImportPlugin setContext(RequestContext requestContext, ImportContext ctx, List<String> actions) {
        super.setContext(requestContext, ctx, actions);
        // Set after super.setContext; getDataAuthFromDb and buildInsertDynamicObject use it to
        // load and create records.
        entityName = "bcm_auth_info";
        return this;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        super.beforeSave(billDatas, logger);
        // Fills the lookup maps that validateBillData, getDbOld and the build methods read.
        initData(billDatas);
    }

    private void initData(List<ImportBillData> billDatas) {
        // Model id comes from the import option BcmModelId; model and permClassMap load only while
        // still null, so later batches reuse them even though modelId is read again.
        modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        if (Objects.isNull(model)) {
            model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        }
        if (Objects.isNull(permClassMap)) {
            Map<Object, DynamicObject> permissionClass = new HashMap<>(16);
            // Classes bound to this disclosure model through fidmmodel.id are merged with classes
            // of the model in its model.id field; for equal map keys the second putAll wins.
            permissionClass.putAll(PermClassEntityHelper.getPermissionClass(modelId, "fidmmodel.id"));
            Long orimodelId = model.getLong("model.id");
            permissionClass.putAll(PermClassEntityHelper.getPermissionClass(orimodelId));
            // Re-keyed by class number; when two classes share a number, the first one met in the
            // map's iteration order is kept.
            permClassMap =
                    permissionClass.values().stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (k1, k2) -> k1));
        }
        recordMap = getDataAuthFromDb(modelId);
        // Grouping by usertype lets each lookup query only numbers of its own type; rows
        // U01/bos_user and G01/bos_usergroup give one user query for {U01} and one group query for
        // {G01}.
        Map<String, List<ImportBillData>> usertypeMap =
                billDatas.stream().collect(Collectors.groupingBy(t -> ImportHelper.getImportBillProp(t, "usertype").toString()));
        // Each map is replaced only when the batch has rows of that type.
        if (!CollectionUtils.isEmpty(usertypeMap.get(BOS_USER))) {
            userMap = getUserFromDb(usertypeMap.get(BOS_USER));
        }
        if (!CollectionUtils.isEmpty(usertypeMap.get(BOS_USER_GROUP))) {
            userGroupMap = getUserGroupFromDb(usertypeMap.get(BOS_USER_GROUP));
        }
    }

    private Map<String, DynamicObject> getUserFromDb(List<ImportBillData> importBillData) {
        // Distinct row numbers go into one IN filter; an empty result gives an empty mutable map.
        Set<String> numbers = importBillData.stream().map(t -> ImportHelper.getImportBillProp(t, "users.number").toString()).collect(Collectors.toSet());
        DynamicObjectCollection dys =
                QueryServiceHelper.query(BOS_USER, "id,number,name", new QFilter[]{new QFilter("number", "in", numbers)});
        if (CollectionUtils.isEmpty(dys)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return dys.stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity()));
    }

    private Map<String, DynamicObject> getUserGroupFromDb(List<ImportBillData> importBillData) {
        // Same lookup as getUserFromDb, run against the user-group entity.
        Set<String> numbers = importBillData.stream().map(t -> ImportHelper.getImportBillProp(t, "users.number").toString()).collect(Collectors.toSet());
        DynamicObjectCollection dys =
                QueryServiceHelper.query(BOS_USER_GROUP, "id,number,name", new QFilter[]{new QFilter("number", "in", numbers)});
        if (CollectionUtils.isEmpty(dys)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return dys.stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity()));
    }

    private Map<String, DynamicObject> getDataAuthFromDb(Long modelId) {
        QFilter filter = new QFilter("fidmmodel", "=", modelId);
        // Loads every field of the entity, so records returned by getDbOld carry all their data
        // for update.
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName,
                String.join(",", EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet()), new QFilter[]{filter});
        if (Objects.isNull(load) || load.length == 0) {
            return Collections.emptyMap();
        }
        // Keyed by getRepeatKey(DynamicObject); if two stored records share a key, the first
        // loaded is kept.
        return Arrays.stream(load).collect(Collectors.toMap(this::getRepeatKey, Function.identity(), (value1, value2) -> value1));
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        // Checks run in order and return the first failing message; the row must name the loaded
        // model's number.
        String number = ImportHelper.getImportBillProp(bill, "model_number").toString();
        if (!Objects.equals(model.getString("number"), number)) {
            return Optional.of(ResManager.loadKDString("不能导入其他体系！", "DataAuthMainImport_1", "fi-bcm-formplugin"));
        }
        String usersNumber = ImportHelper.getImportBillProp(bill, "users.number").toString();
        if (StringUtils.isEmpty(usersNumber)) {
            return Optional.of(ResManager.loadKDString("用户或用户组.编码不能为空！", "DataAuthMainImport_2", "fi-bcm-formplugin"));
        }
        // Numbers longer than 36 characters are rejected before any lookup.
        if (usersNumber.length() > 36) {
            return Optional.of(ResManager.loadKDString("用户编码不能超过36个字符！", "DataAuthMainImport_3", "fi-bcm-formplugin"));
        }
        String username = String.valueOf((Object) ImportHelper.getImportBillProp(bill, "username"));
        if (StringUtils.isEmpty(username)) {
            return Optional.of(ResManager.loadKDString("用户名称不能为空！", "DataAuthMainImport_4", "fi-bcm-formplugin"));
        }
        String usertype = ImportHelper.getImportBillProp(bill, "usertype").toString();
        if (StringUtils.isEmpty(usertype)) {
            return Optional.of(ResManager.loadKDString("用户类型不能为空！", "DataAuthMainImport_6", "fi-bcm-formplugin"));
        }
        if (!userTypeList.contains(usertype)) {
            return Optional.of(ResManager.loadKDString("用户类型只允许填入bos_user或bos_usergroup！", "DataAuthMainImport_7", "fi-bcm-formplugin"));
        }


        // A user or group passes only if its number is found and the stored name equals the row's
        // username exactly.
        if (Objects.equals(BOS_USER, usertype)) {
            DynamicObject dynamicObject = userMap.get(usersNumber);
            if (Objects.isNull(dynamicObject) || !Objects.equals(dynamicObject.getString("name"), username)) {
                String message = String.format(ResManager.loadKDString("系统中不存在用户编码为%1$s且用户名称为%2$s的用户！", "DataAuthMainImport_8", "fi-bcm-formplugin"), usersNumber,
                        username);
                return Optional.of(message);
            }
        }
        if (Objects.equals(BOS_USER_GROUP, usertype)) {
            DynamicObject dynamicObject = userGroupMap.get(usersNumber);
            if (Objects.isNull(dynamicObject) || !Objects.equals(dynamicObject.getString("name"), username)) {
                String message = String.format(ResManager.loadKDString("系统中不存在用户组编码为%1$s且用户名称为%2$s的用户！", "DataAuthMainImport_9", "fi-bcm-formplugin"),
                        usersNumber, username);
                return Optional.of(message);
            }
        }
        String auth = ImportHelper.getImportBillProp(bill, "auth").toString();
        if (StringUtils.isEmpty(auth)) {
            return Optional.of(ResManager.loadKDString("权限类不能为空！", "DataAuthMainImport_10", "fi-bcm-formplugin"));
        }
        // The auth column holds a class number, looked up in permClassMap.
        if (Objects.isNull(permClassMap.get(auth))) {
            return Optional.of(ResManager.loadKDString("系统中不存在导入的权限类！", "DataAuthMainImport_11", "fi-bcm-formplugin"));
        }
        String dataAuth = ImportHelper.getImportBillProp(bill, "data_auth").toString();
        if (StringUtils.isEmpty(dataAuth)) {
            return Optional.of(ResManager.loadKDString("数据权限不能为空！", "DataAuthMainImport_12", "fi-bcm-formplugin"));
        }


        // In a new-only import, a row that matches an existing record by key is rejected; other
        // import types let it through to be updated.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        if (Objects.equals(importType, ImportOperateType.NEW)) {
            Optional<DynamicObject> dbOld = getDbOld(bill);
            if (dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "fi-bcm-formplugin"));
            }
        }
        // The key is recorded only here, after every other check has passed, so a rejected row
        // does not mark later equal rows as duplicates; of two valid rows keyed U01|bos_user|PC01,
        // the second fails.
        String repeatKey = getRepeatKey(bill);
        if (!repeatKeys.add(repeatKey)) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17", "fi-bcm-formplugin"));
        }
        // Empty means the row is valid.
        return Optional.empty();
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        // Takes the stored record placed in the row data under existingRecordDy and overwrites
        // only data_auth; user, type and class stay as stored.
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            DynamicObject old = (DynamicObject) data.get("existingRecordDy");
            old.set("data_auth", data.getString("data_auth"));
            dys[i] = old;
        }
        return dys;
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        // One new entity per row, in the same order as billDataList.
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            ImportBillData billData = billDataList.get(i);
            dynamicObject.set("id", LongUtil.toLong(ImportHelper.getImportBillProp(billData, "id")));
            String usertype = ImportHelper.getImportBillProp(billData, "usertype").toString();
            long usersId;
            // Any usertype other than bos_user goes to the group map; these lookups assume the row
            // passed validateBillData, which rejects rows whose user, group or class is absent
            // from the maps.
            if (usertype.equals(BOS_USER)) {
                DynamicObject user = userMap.get(ImportHelper.getImportBillProp(billData, "users.number").toString());
                usersId = user.getLong("id");
            } else {
                DynamicObject userGroup = userGroupMap.get(ImportHelper.getImportBillProp(billData, "users.number").toString());
                usersId = userGroup.getLong("id");
            }
            dynamicObject.set("users", usersId);
            dynamicObject.set("usertype", usertype);
            dynamicObject.set("username", ImportHelper.getImportBillProp(billData, "username").toString());
            DynamicObject permClass = permClassMap.get(ImportHelper.getImportBillProp(billData, "auth").toString());
            // Stores ids: the class id from permClassMap and the id of the loaded model.
            dynamicObject.set("authclass", permClass.getLong("id"));
            dynamicObject.set("fidmmodel", model.getLong("id"));
            dynamicObject.set("data_auth", ImportHelper.getImportBillProp(billData, "data_auth").toString());
            dys[i] = dynamicObject;
        }
        return dys;
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // Empty when recordMap holds no record with this row's key.
        DynamicObject dynamicObject = recordMap.get(getRepeatKey(rowData));
        return Optional.ofNullable(dynamicObject);
    }

    /**
     * Key of an import row: users.number, usertype and auth joined with "|", e.g.
     * U01|bos_user|PC01.
     */
    private String getRepeatKey(ImportBillData data) {
        String usersNumber = ImportHelper.getImportBillProp(data, "users.number").toString();
        String userType = ImportHelper.getImportBillProp(data, "usertype").toString();
        String auth = ImportHelper.getImportBillProp(data, "auth").toString();
        return new StringJoiner("|").add(usersNumber).add(userType).add(auth).toString();
    }

    /**
     * Key of a stored record, built from the same three parts; it uses the referenced class's
     * number so that it matches the auth column of import rows.
     */
    private String getRepeatKey(DynamicObject dy) {
        return new StringJoiner("|").add(dy.getString("users.number")).add(dy.getString("usertype")).add(dy.getString("authclass.number")).toString();
    }

}
