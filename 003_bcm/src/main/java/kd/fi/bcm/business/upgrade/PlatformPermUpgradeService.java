/*
 * Migrates consolidation permission settings: rules read from a bundled CSV are applied to the
 * permission rows of users and roles tied to models of two report types, and each update, deletion
 * and addition is logged to an exported spreadsheet. upgrade parses the CSV into add, update and
 * delete rules, collects the model ids, and inside one new transaction runs the user pass, then
 * the role pass, then the export. Both passes split ids into batches of 2000. For each permission
 * record, getTotalMap rewrites or drops existing rows and gathers additions, then
 * getFinalEntryentity appends the additions not already present. Keys are ids joined by ###: the
 * rules use entity###permitem, and the per-record sets prefix the business app id.
 */
package kd.fi.bcm.business.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;

public class PlatformPermUpgradeService extends AbstractUpgradeService {
    /**
     * Separator used to build and split composite keys; String.split takes a regex, and this value
     * has no regex metacharacters, so it splits literally.
     */
    private static String SYMBOL = "###";
    /**
     * Address of the exported log file, set by export and stored with the success status in
     * doExcuteUpgrade; it keeps its initial text if export never ran.
     */
    private String fileAddr= "未开始";
    /**
     * Maximum number of ids loaded and saved per batch in the user and role passes.
     */
    private static final int BATCH_UPGRADE_SIZE = 2000;

    public PlatformPermUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    /**
     * Runs the whole migration; the rule maps are filled once here and only read by every batch.
     */
    private void upgrade() {
        Map<String, Set<String>> addAnyhow= new HashMap<>();
        Map<String, Map<String, Set<String>>> addCondition= new HashMap<>();
        Map<String, String> updateCondition= new HashMap<>();
        Set<String> deleteCondition= new HashSet<>();
        getPermItem(addAnyhow, addCondition, updateCondition, deleteCondition);
        List<String> reportTypeList = new ArrayList<>();
        reportTypeList.add(ApplicationTypeEnum.CM.getOIndex());
        reportTypeList.add(ApplicationTypeEnum.RPT.getOIndex());
        // Only models whose report type is the CM or RPT index are upgraded.
        QFilter appfilter = new QFilter("model.ReportType", QCP.in, reportTypeList);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_modelperm", "model.id,model.reporttype,modelpermentry.eusers", appfilter.toArray());
        Map<Long, Set<Long>> userMap = new HashMap<>();
        Set<Long> userSet = new HashSet<>();

        if(!doc.isEmpty()) {
            Long userId = 0L;
            for (DynamicObject dynamicObject:doc) {
                Long modelId = dynamicObject.getLong("model.id");
                userId = dynamicObject.getLong("modelpermentry.eusers");
                Integer reporttype = dynamicObject.getInt("model.reporttype");
                // Users assigned to a report-type-1 model go into userSet, which batchUpgradeUser
                // uses to skip their personal permissions; role permissions are still upgraded for
                // every collected model.
                if(reporttype ==1) {
                    userSet.add(userId);
                }
                if(userMap.containsKey(modelId)) {
                    userMap.get(modelId).add(userId);
                }
                else {
                	Set<Long> userList = new HashSet<>();
                	userList.add(userId);
                	userMap.put(modelId, userList);
                }
            }
        }
        JSONArray logArry = new JSONArray();
        // One new transaction covers both passes and the export, so the rollback mark in the catch
        // applies to every batch saved inside it.
        try( TXHandle tx = TX.requiresNew()) {
            try {
                // Permission assignments are matched by org against the collected model ids.
                QFilter modelfilter = new QFilter("org", QCP.in, userMap.keySet());
                // The user pass runs before the role pass; both append rows to logArry, which
                // export then writes in that order.
                batchUpgradeUser(modelfilter, userSet, addCondition, updateCondition, deleteCondition, logArry);
                batchUpgradeRole(modelfilter,addCondition, updateCondition, deleteCondition, logArry);
                export(logArry, "重要升级记录请保存.xlsx");
            } catch (Exception ex) {
                // Marks the transaction for rollback, then rethrows the failure as a business
                // exception carrying the original's text.
                tx.markRollback();
                throw new KDBizException(ex.toString());
            }
        }
    }

    /**
     * Finds the roles assigned on bcm_model dimensions for the given models and upgrades their
     * role permissions in batches of BATCH_UPGRADE_SIZE.
     */
    public void batchUpgradeRole(QFilter modelFilter, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition, JSONArray logArry) {
        QFilter modelTypefilter = new QFilter("dimtype", QCP.equals, "bcm_model");
        DynamicObjectCollection modelList = QueryServiceHelper.query("perm_userrole", "role.id", new QFilter[]{modelFilter ,modelTypefilter});
        if (CollectionUtils.isEmpty(modelList)) {
            return;
        }
        
        // Several assignments can share a role, so ids are deduplicated and each role is upgraded
        // once.
        List<String> roleIds = modelList.stream().map(dy -> dy.getString("role.id")).distinct().collect(Collectors.toList());

        int size = roleIds.size();
        int times = 0;
        int last = 0;
        do {
            // Advances last by one batch or by the remainder; e.g. 4500 ids give sublists 0-2000,
            // 2000-4000 and 4000-4500, then the loop ends.
            last += Math.min(size - last, BATCH_UPGRADE_SIZE);
            upgradeRole(roleIds.subList(times * BATCH_UPGRADE_SIZE, last), addCondition, updateCondition, deleteCondition , logArry);
            times++;
        } while (size > last);
    }

    /**
     * Loads the role permission records of one batch, rebuilds each non-empty roleperm entry
     * collection from the rules, and saves the changed records together.
     */
    private void upgradeRole(List<String> roleIds, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition , JSONArray logArry) {
        QFilter roleFilter = new QFilter("roleid", QCP.in, roleIds);
        String selectFileds = "id,roleperm.id,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.controlmode";
        DynamicObject[] modelRoleList = BusinessDataServiceHelper.load("perm_roleperm", selectFileds, new QFilter[] {roleFilter});
        if (null == modelRoleList || modelRoleList.length == 0) {
            return;
        }

        List<DynamicObject> saveRoleList = new ArrayList<>();
        for(DynamicObject dy : modelRoleList) {
            DynamicObjectCollection rolePermEntry = dy.getDynamicObjectCollection("roleperm");
            if(rolePermEntry.isEmpty()) {
                continue;
            }
            // Log row for this role: type label, record id, then the update, delete and add cells
            // that getTotalMap and getFinalEntryentity append in that order.
            JSONArray roleArry = new JSONArray();
            roleArry.add(getTypeJsonObj("角色"));
            roleArry.add(getTypeJsonObj(dy.getString("id")));
        
            // Existing points as bizapp###entity###permitem, used to spot duplicates created by
            // updates and additions.
            Set<String> roleAllPerm = getAllPerm(rolePermEntry, "entity.id");
            Map<String,Set<String>> totalMap = new HashMap<>();
            // Type 2 selects the role field names; the returned collection holds the kept and
            // rewritten rows, while additions are gathered in totalMap.
            DynamicObjectCollection newRolePermEntry = getTotalMap(rolePermEntry, addCondition, updateCondition, deleteCondition, totalMap, roleAllPerm ,roleArry, 2);
            
            // Runs after getTotalMap so that additions are checked against points that updates
            // have just rewritten.
            getFinalEntryentity(totalMap, newRolePermEntry ,roleAllPerm, roleArry, 2);
            
            // Replaces the entry collection wholesale, which is how deleted rows disappear.
            dy.set("roleperm", newRolePermEntry);
            saveRoleList.add(dy);
            logArry.add(roleArry);
        }
        // One save call per batch rather than per role.
        if (!saveRoleList.isEmpty()) {
            SaveServiceHelper.save(saveRoleList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Finds personal permission records for the given models, drops those of users in userSet, and
     * upgrades the rest in batches.
     */
    public void batchUpgradeUser(QFilter modelFilter, Set<Long> userSet, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition, JSONArray logArry) {
        DynamicObjectCollection models = QueryServiceHelper.query("perm_userperm", "id,user.id", new QFilter[] {modelFilter});
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
            
         // An empty result returns here, before the batch loop could run once on an empty sublist.
         List<String> permIds = models.stream().filter(dy -> !userSet.contains(dy.getLong("user.id"))).map(dy -> dy.getString("id")).distinct().collect(Collectors.toList());
         if (CollectionUtils.isEmpty(permIds)) {
             return;
         }
            
         int size = permIds.size();
         int times = 0;
         int last = 0;
         do {
             last += Math.min(size - last,  BATCH_UPGRADE_SIZE);
             upgradeUser(permIds.subList(times * BATCH_UPGRADE_SIZE, last), addCondition, updateCondition, deleteCondition,  logArry);
             times++;
         } while (size > last);
        
    }

    /**
     * Same flow as upgradeRole for personal permissions, using the entryentity collection and
     * entity type field (type 1).
     */
    private void upgradeUser(List<String> permIds, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition , JSONArray logArry) {
        QFilter filter = new QFilter("id", QCP.in, permIds);
        String selectFileds = "id,entryentity.id,entryentity.entitytype,entryentity.permitem,entryentity.bizapp,entryentity.controlmode";
        DynamicObject[] permArr = BusinessDataServiceHelper.load("perm_userperm", selectFileds, new QFilter[] {filter});
        if (Objects.isNull(permArr) || permArr.length==0) {
            return;
        }

        List<DynamicObject> saveUserList = new ArrayList<>();
        for(DynamicObject dy:permArr) {
            DynamicObjectCollection userPermEntry = dy.getDynamicObjectCollection("entryentity");
            if(userPermEntry.isEmpty()) {
                continue;
            }
            JSONArray userArry = new JSONArray();
            userArry.add(getTypeJsonObj("个人"));
            userArry.add(getTypeJsonObj(dy.getString("id")));
            
            Set<String> userAllPerm = getAllPerm(userPermEntry, "entitytype.id");
            Map<String,Set<String>> totalMap = new HashMap<>();
            DynamicObjectCollection newUserPermEntry = getTotalMap(userPermEntry, addCondition, updateCondition, deleteCondition, totalMap, userAllPerm, userArry, 1);
            
            getFinalEntryentity(totalMap, newUserPermEntry, userAllPerm, userArry, 1);
            
            dy.set("entryentity", newUserPermEntry);
            saveUserList.add(dy);
            logArry.add(userArry);
        }
        
        if (!saveUserList.isEmpty()) {
            SaveServiceHelper.save(saveUserList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Wraps a value as {"value":{"key":value}}, the shape every log cell takes.
     */
    private JSONObject getTypeJsonObj(String type) {
        JSONObject data = new JSONObject();
        data.put("key", type);
        
        JSONObject typeObj = new JSONObject();
        typeObj.put("value", data);
        return typeObj;
    }

    /**
     * Builds bizapp###entity###permitem keys for all rows; entityKey picks the user or role entity
     * field, and duplicate rows collapse to one key.
     */
    private Set<String> getAllPerm(DynamicObjectCollection rolePermEntry, String entityKey) {
        Set<String> roleAllPerm = new HashSet<>();//校验重复，规则包含###
        for (DynamicObject dynamicObject : rolePermEntry) {
            String entity = dynamicObject.getString(entityKey);
            String permitem = dynamicObject.getString("permitem.id");
            String bizappId = dynamicObject.getString("bizapp.id");
            String key = bizappId + SYMBOL + entity + SYMBOL + permitem;
            roleAllPerm.add(key);
        }
        return roleAllPerm;
    }

    /**
     * Turns totalMap (bizapp###entity to permitem ids) into new entry rows, skipping points
     * already in userAllPerm, and logs each addition; type 2 writes the role entity field, type 1
     * the user one.
     */
    private void getFinalEntryentity(Map<String,Set<String>> finalMap, DynamicObjectCollection newUserPermEntry ,Set<String> userAllPerm, JSONArray userArry, int type) {
        String entitytype = "entitytype";
        if (type == 2) {
            entitytype = "entity";
        }
        
        JSONArray addArr = new JSONArray();
        JSONObject addkey = new JSONObject();
        addkey.put("key", addArr);
        JSONObject addValue = new JSONObject();
        addValue.put("value", addkey);
        // The add cell is appended now and filled as rows are created, so it comes after the
        // update and delete cells.
        userArry.add(addValue);
        
        for(Map.Entry<String, Set<String>> entry : finalMap.entrySet()) {
            Set<String> pitems = entry.getValue();
            String key = entry.getKey();
            // Keys come from setTotalMap as bizapp###entity, so index 0 is the app and index 1 the
            // entity.
            String bizapp =  key.split(SYMBOL)[0];
            String entitytypeId = key.split(SYMBOL)[1];
            Set<String> newPitems = new HashSet<>();
            for (String item : pitems) {
                //过滤重复数据
                String itemKey = key + SYMBOL + item;
                // add returns false for a point already present, and adding it here also blocks
                // the same point arriving from another key, e.g. two rules adding one item under
                // one app yield a single row.
                if (userAllPerm.add(itemKey)) {
                    newPitems.add(item);
                }
            }
            
            for (String permitemId : newPitems) {
                DynamicObject newRow = new DynamicObject(newUserPermEntry.getDynamicObjectType());
                newRow.set(entitytype, entitytypeId);
                newRow.set("permitem", permitemId);
                if (type == 1) {//'个人'的控制方式设为10
                    newRow.set("controlmode", "10");
                }
                newRow.set("bizapp", bizapp);
                newUserPermEntry.add(newRow);
                //记录新增数据
                addArr.add(key + SYMBOL + permitemId);
            }
        }
    }

    /**
     * Merges each set of totalMap into finalMap under the same key, copying a set on first
     * insertion so later additions never change totalMap's sets.
     */
    private void getFinalMap(Map<String,Set<String>> finalMap, Map<String,Set<String>> totalMap) {
        for(Map.Entry<String, Set<String>> entry : totalMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            
            if(finalMap.containsKey(key)) {
                finalMap.get(key).addAll(value);
            } else {
            	Set<String> tempSet = new HashSet<>();
                tempSet.addAll(value);
                finalMap.put(key, tempSet);
            }
        }
    }

    /**
     * Walks the existing rows once and returns a new collection of the rows kept, unchanged or
     * rewritten; rows hit by a delete rule, or whose update would duplicate an existing point, are
     * left out and logged. Add rules matched by a row's entity###permitem are merged into totalMap
     * per business app. userAllPerm is updated along the way, so later rows see rewritten points.
     */
    private DynamicObjectCollection getTotalMap(DynamicObjectCollection userPermEntry, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition, Map<String,Set<String>> totalMap, Set<String> userAllPerm, JSONArray userArry, int type) {
        // Same row type as the input, so existing rows can be moved across as they are.
        DynamicObjectCollection newUserPermEntry = new DynamicObjectCollection(userPermEntry.getDynamicObjectType(), null);
    
        JSONArray updateArr = new JSONArray();
        JSONObject updatekey = new JSONObject();
        updatekey.put("key", updateArr);
        JSONObject updateValue = new JSONObject();
        updateValue.put("value", updatekey);
        // The update and delete cells are appended before the add cell, fixing the column order of
        // the log row.
        userArry.add(updateValue);
        
        JSONArray deleteArr = new JSONArray();
        JSONObject deletekey = new JSONObject();
        deletekey.put("key", deleteArr);
        JSONObject deleteValue = new JSONObject();
        deleteValue.put("value", deletekey);
        userArry.add(deleteValue);
        
        String entitytypeId = "entitytype.id";
        String entitytype = "entitytype";
        //角色,改变key值
        if(type == 2) {
            entitytypeId = "entity.id";
            entitytype = "entity";
        }
        
        for (DynamicObject dynamicObject : userPermEntry) {
            String entity = dynamicObject.getString(entitytypeId);
            String permitem = dynamicObject.getString("permitem.id");
            String bizappId = dynamicObject.getString("bizapp.id");
            // Rule lookups use entity###permitem without the app, so one rule matches the point in
            // every app.
            String key = entity + SYMBOL + permitem;
            
            //符合添加规则的组装
            if(addCondition.containsKey(key)) {
                // Add and update rules are checked independently, so one row can both trigger
                // additions and be rewritten.
                setTotalMap(totalMap, bizappId, addCondition.get(key));
            }
            
            //符合修改规则的组装，改完要检验与已有的重复情况，删除原数据并记录
            if(updateCondition.containsKey(key)) {
                // The old point is removed first so it does not count as a duplicate of itself.
                userAllPerm.remove(bizappId + SYMBOL + key);
                String newPerim = updateCondition.get(key);

                //查看系统内是否已存在新的权限点
                if(userAllPerm.contains(bizappId + SYMBOL + newPerim)) {
                    //存在的就删除，新的存在就删除，跳过判断删除项
                    JSONObject deleteObj = new JSONObject();
                    // The update target already exists in this app, so the row is dropped and
                    // logged as a deletion.
                    deleteObj.put("entitytypeId",  dynamicObject.getString(entitytypeId));
                    deleteObj.put("permitemId",  dynamicObject.getString("permitem.id"));
                    deleteObj.put("controlmode", dynamicObject.getString("controlmode"));
                    deleteObj.put("bizappId",  dynamicObject.getString("bizapp.id"));
                    deleteArr.add(deleteObj);
                    // Ends this row, so the delete rule below is not checked for it.
                    continue;
                } else {
                    //转换新的用户权限
                    String[] newPerimArr = newPerim.split(SYMBOL);
                    // The update value is entity###permitem, giving the new entity at index 0 and
                    // the new item at index 1.
                    dynamicObject.set(entitytype, newPerimArr[0]);
                    dynamicObject.set("permitem", newPerimArr[1]);
                    // Recorded so that a later row updated to the same point is dropped rather
                    // than duplicated.
                    userAllPerm.add(bizappId + SYMBOL + newPerim);
                    //记录前权限点和新的权限点
                    JSONObject updateObj = new JSONObject();
                    updateObj.put("pre", key);
                    updateObj.put("post", newPerim);
                    updateObj.put("bizappId",  dynamicObject.getString("bizapp.id"));
                    updateArr.add(updateObj);
                } 
            } 
            //符合删除规则的,记录下删除的权限点 
            if(deleteCondition.contains(key)) {
                // key still holds the row's original entity###permitem, so delete rules match the
                // point as it was before any update.
                userAllPerm.remove(key);
                JSONObject deleteObj = new JSONObject();
                deleteObj.put("entitytypeId",  dynamicObject.getString(entitytypeId));
                deleteObj.put("permitemId",  dynamicObject.getString("permitem.id"));
                deleteObj.put("controlmode", dynamicObject.getString("controlmode"));
                deleteObj.put("bizappId",  dynamicObject.getString("bizapp.id"));
                deleteArr.add(deleteObj);
            } else {
                // Rows neither deleted nor dropped are kept, including rewritten ones.
                newUserPermEntry.add(dynamicObject);
            }
        }
        return newUserPermEntry;
    }

    /**
     * Merges one add rule (entity to permitem ids) into totalMap under bizapp###entity; sets are
     * copied on first insertion, so addAll never changes the sets held by addCondition.
     */
    private void setTotalMap(Map<String,Set<String>> totalMap, String bizappId, Map<String, Set<String>> addMap) {
        for (Map.Entry<String, Set<String>> map : addMap.entrySet()) {
            String key = map.getKey();
            Set<String> value = map.getValue();
            String appKey = bizappId + SYMBOL + key;
            //不同模块有相同的权限点因此增加bizapp
            if (totalMap.containsKey(appKey)) {
                totalMap.get(appKey).addAll(value);
            } else {
            	Set<String> newValue = new HashSet<>();
                newValue.addAll(value);
                totalMap.put(appKey, newValue);
            }
        }
    }

    /**
     * Parses the rules CSV: column 0 entity, 1 permitem, 3 action, 4 reference; column 2 is not
     * read. Rows whose action starts with 自动有权 go to addAnyhow when the reference is 无条件,
     * otherwise to addCondition keyed by the reference entity###permitem. Update rows map the
     * reference (old point) to this row's point, and delete rows add this row's point.
     */
    private void getPermItem(Map<String, Set<String>> addAnyhow, Map<String, Map<String, Set<String>>> addCondition, Map<String, String> updateCondition, Set<String> deleteCondition) {
        try {
            // Loaded from the class path and decoded below with the platform default charset.
            InputStream in = this.getClass().getClassLoader().getResourceAsStream("bcm/permitemlist_930PlatPerm_0908.csv");
            try(BufferedReader br = new BufferedReader(new InputStreamReader(in)) ){
                String DELIMITER = ",";
                String line;
                // The header row is discarded.
                line = br.readLine(); //skip title line
                int rowNum = 1;
                while ((line = br.readLine()) != null) {
                    // String.split drops trailing empty strings, so a row that ends with an empty
                    // reference column has fewer than 5 columns and is skipped.
                    String[] columns = line.split(DELIMITER);
                    if (columns.length < 5) continue;
                    String entity = columns[0];
                    String permitem = columns[1];
                    String handType = columns[3];
                    String handReference = columns[4];

                    if(StringUtils.isEmpty(handType)) {
                        continue;
                    }

                    //添加权限点逻辑：如果合并单元格会导致不准确！！！
                    if(handType.startsWith("自动有权")) {
                        if (StringUtils.isEmpty(handReference)) {//自动有权-参考列处理
                            // An automatic-grant row must name a reference.
                            throw new KDBizException("第" + rowNum + "行,修改参考不规范");
                        } else if ("无条件".equals(handReference)) { //自动有权允许分配-无条件
                            Set<String> addAnyhowSet = addAnyhow.get(entity);
                            if(addAnyhowSet == null) {
                                addAnyhowSet = new HashSet<>();
                                addAnyhow.put(entity, addAnyhowSet);
                            }
                            addAnyhowSet.add(permitem);

                        } else { //自动有权允许分配-有条件，注意要样例中包含 ###
                            // A conditional reference must have the entity###permitem form that
                            // getTotalMap looks up.
                            if (!handReference.contains(SYMBOL)) {
                                throw new KDBizException("第" + rowNum + "行,修改参考不规范");
                            }
                            Map<String, Set<String>> addConditionMap = addCondition.get(handReference);
                            if(addConditionMap == null) {
                                addConditionMap = new HashMap<>();
                                addCondition.put( handReference, addConditionMap);
                            }

                            Set<String> addConditionSet = addConditionMap.get(entity);
                            if(addConditionSet == null) {
                                addConditionSet = new HashSet<>();
                                addConditionMap.put(entity, addConditionSet);
                            }
                            addConditionSet.add(permitem);

                        }
                    } else if (handType.startsWith("修改")) {
                        // A later update row with the same reference replaces the earlier one.
                        updateCondition.put(handReference, entity + SYMBOL + permitem);
                    } else if (handType.startsWith("删除")) {
                        deleteCondition.add(entity + SYMBOL + permitem);
                    }
                    // Only rows that reach this point are counted, so the number in an error
                    // message counts processed rows from 1, not file lines.
                    rowNum++;
                }
            }
        } catch (Exception e) {
            // Any failure, including a resource that cannot be found, surfaces as a business
            // exception with the full throwable text.
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    /**
     * Returns "" for an absent cell, otherwise its string content.
     */
    private String getCellValue(XSSFCell c) {
        if (c == null)
            return "";
        return c.getStringCellValue();
    }

    public void export(JSONArray data, String fileName) throws IOException {
        // Streaming workbook that keeps up to 500000 rows in memory before flushing to temporary
        // files, which are compressed.
        SXSSFWorkbook wb = new SXSSFWorkbook(500000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        int rowIndex = 0;

        for (int i = 0; i < data.size(); i++) {
            JSONArray titles = data.getJSONArray(i);
            // Each log row becomes one sheet row; null entries are skipped without using up a row
            // index.
            if (titles != null) {
                ExportWriter.writeLine(wb, sheet, styles, titles, rowIndex);
                rowIndex++;
            }
        }
        // The written file's address is kept for doExcuteUpgrade to record.
        fileAddr = ExportUtil.writeFile(wb, fileName);
    }

    /**
     * Upgrade hook that performs the whole migration.
     */
    @Override
    void saveData() {
        upgrade();
    }

    /**
     * Nothing is prepared in advance; the CSV is read inside upgrade.
     */
    @Override
    protected void readyUpgradeData() {
    // do nothing
    }

    /**
     * On success the export address is saved with the status, so the log file can be found
     * afterwards.
     */
    @Override
    public boolean doExcuteUpgrade() {
        boolean isSuccess= super.doExcuteUpgrade();
        if (isSuccess)
            super.saveExcuteStatus(ExcuteEnum.SUCESS, fileAddr);
        return isSuccess;
    }
}
