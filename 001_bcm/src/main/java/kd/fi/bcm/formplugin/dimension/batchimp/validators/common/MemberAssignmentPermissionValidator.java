/*
 * Turns the member permissions text of an imported row into bcm_memberperm objects and attaches
 * them to the row. The text holds entries separated by ';', each of the form
 * Scope(usertype,number,permission). The scope word sets the range code, the user type must be
 * bos_user or bos_usergroup, and permission must be 1, 2 or 3. The format of every entry is
 * checked before any user or group is looked up by number, and the first entry that fails either
 * step supplies the row's error message.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 成员赋权字段校验
 * memberpermissions
 */
public class MemberAssignmentPermissionValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        // storagetype must be present and numeric, otherwise parseInt throws. Rows with storage
        // type 3 skip the permission check.
        Integer storagetype = Integer.parseInt(String.valueOf(data.get("storagetype")));
        if(storagetype == 3){
            return Optional.empty();
        }
        // Rows without a valid id fail at once, since each permission object refers to the member
        // id.
        if (RowDataExtUtil.isIdValid(bill)) {
            if (data.containsKey("memberpermissions")) {
                // A missing or empty permissions field is accepted with nothing attached.
                String permStr = (String) data.get("memberpermissions");
                if(StringUtils.isEmpty(permStr)){
                    return Optional.empty();
                }
                Map<String,DynamicObject> dynamicObjectMap = creatPermDoc(permStr,data);
                DynamicObject[] dynamicObjects = new DynamicObject[dynamicObjectMap.size()];
                int i = 0;
                // Map order follows entry order, so the first null value met sits under the
                // failing entry's message key. That null stops the row before any object is
                // attached.
                for (Map.Entry<String,DynamicObject> entry: dynamicObjectMap.entrySet()) {
                    if(entry.getValue() == null){
                        return Optional.of(ImportMsgUtils.memberAssignmentPermissionValidatorErr(entry.getKey()));
                    }
                    dynamicObjects[i] = entry.getValue();
                    i++;
                }

                RowDataExtUtil.addExtObject(bill, Arrays.asList(dynamicObjects), "memberAssignmentPermission");
            }
        } else {
            return Optional.of(ImportMsgUtils.memberAssignmentPermissionValidatorErr(ResManager.loadKDString("异常数据，成员不存在。","MemberAssignmentPermissionValidator_0","fi-bcm-formplugin")));
        }
        return Optional.empty();
    }

    /**
     * Returns entries keyed by user or group number, each holding the built permission object. A
     * format error gives a single entry keyed by the message. An unresolved number adds its
     * message key just before its own null entry, so validate reports the message.
     */
    public LinkedHashMap<String, DynamicObject> creatPermDoc(String permStr, Map<String, Object> data){
        if(StringUtils.isNotEmpty(validatorField(permStr))){
            LinkedHashMap<String, DynamicObject> dyoMap = new LinkedHashMap<>(2);
            dyoMap.put(validatorField(permStr),null);
            return dyoMap;
        }
        LinkedHashMap<String, DynamicObject> dyoMap;
        if(permStr.contains(";")){
            String[] splits = permStr.split(";");
            dyoMap = new LinkedHashMap<>(splits.length);
            for(String s:splits){
                if(StringUtils.isNotEmpty(s)){
                    s = s.trim();
                    if(null == getPermDyo(s,getScope(s),data)){
                        dyoMap.put(String.format(ResManager.loadKDString("用户或用户组编码 “%s” 不存在,请修改后重新导入。","MemberAssignmentPermissionValidator_1","fi-bcm-formplugin"),s.split(",")[1]),null);
                    }
                    // Two entries with the same number share one key, so only the object from the
                    // later entry is kept.
                    dyoMap.put(s.split(",")[1],getPermDyo(s,getScope(s),data));
                }
            }
        }else{
            String scope = getScope(permStr);
            dyoMap = new LinkedHashMap<>(2);
            if(null == getPermDyo(permStr,scope,data)){
                dyoMap.put(String.format(ResManager.loadKDString("用户或用户组编码 “%s” 不存在,请修改后重新导入。","MemberAssignmentPermissionValidator_1","fi-bcm-formplugin"),permStr.split(",")[1]),null);
            }
            dyoMap.put(permStr.split(",")[1],getPermDyo(permStr,scope,data));
        }
        return dyoMap;
    }

    /**
     * Returns the first format error among the ';' separated entries, or null when all pass. Blank
     * pieces, such as the one after a trailing ';', are ignored.
     */
    private String validatorField(String permStr) {
        if(permStr.contains(";")){
            String[] splits = permStr.split(";");
            for(String s:splits){
                if(StringUtils.isNotEmpty(s)){
                    s = s.trim();
                    if(StringUtils.isNotEmpty(validatorStr(s))){
                        return validatorStr(s);
                    }
                }
            }
            return null;
        }else{
            return validatorStr(permStr);
        }
    }

    /**
     * Example: Child(bos_user,u01,2) splits into three parts. The user type loses everything up to
     * '(' and the permission loses ')', giving bos_user and 2. A piece without commas, or with
     * other than three parts, returns the format message.
     */
    private String validatorStr(String temp) {
        if (StringUtils.isEmpty(temp)) {
            return null;
        }
        if(temp.contains(",")){
            String[] strings = temp.split(",");
            if(strings.length == 3){
                strings[1].trim();
                String usertype = strings[0].trim();
                if(usertype.contains("(")){
                    usertype =  usertype.substring(usertype.indexOf("(")+1);
                }
                //校验usertype是否是 bos_user   bos_usergroup
                if(!"bos_usergroup".equals(usertype) && !"bos_user".equals(usertype)){
                    return String.format(ResManager.loadKDString("用户或用户组类型异常，不能为 %s，只能为“bos_user”或“bos_usergroup”。","MemberAssignmentPermissionValidator_3","fi-bcm-formplugin"),usertype);
                }
                //校验最后权限字段是否是1、2或3
                String permission = strings[2].trim();
                if(permission.contains(")")){
                    permission = permission.replace(")","");
                }
                if(!"1".equals(permission) && !"2".equals(permission) && !"3".equals(permission)){
                    return String.format(ResManager.loadKDString("权限字段值异常，不能为 %s，只能为1、2或3。","MemberAssignmentPermissionValidator_5","fi-bcm-formplugin"),permission);
                }
            }else{
                return ResManager.loadKDString("成员权限字段填写错误,没有采用逗号分隔，请按照（A,B,C）格式重新输入。","MemberAssignmentPermissionValidator_7","fi-bcm-formplugin");
            }
        }else{
            return ResManager.loadKDString("成员权限字段填写错误,没有采用逗号分隔，请按照（A,B,C）格式重新输入。","MemberAssignmentPermissionValidator_7","fi-bcm-formplugin");
        }
        return null;
    }

    /**
     * Chooses the range code from the entry's leading word: Child gives 20 and Base gives 90. An
     * entry starting with none of the words, such as bos_user,u01,1, gets 10, and empty text gets
     * an empty code. Matching is case-sensitive, so child falls to 10.
     */
    private String getScope(String str) {
        String range = "";
        if(StringUtils.isNotEmpty(str)){
            if (str.startsWith("Child")) {

                range = "20";
            } else if (str.startsWith("Ichild")) {

                range = "30";
            } else if (str.startsWith("Descendant")) {

                range = "40";
            } else if (str.startsWith("Hierarchy")) {

                range = "50";
            } else if (str.startsWith("Sibling")) {

                range = "60";
            } else if (str.startsWith("Isibling")) {

                range = "70";
            } else if (str.startsWith("Base")) {

                range = "90";
            } else {

                range = "10";
            }
        }
        return range;
    }

    /**
     * Builds one permission object for the row's member by looking up the id and name of the user
     * or group with the matching number in the table named by the user type. Returns null when the
     * entry lacks three parts, the number is blank, or nothing is found.
     */
    private DynamicObject getPermDyo(String strs,String scope,Map<String, Object> data) {
        String[] split = strs.split(",");
        if(split.length == 3){
            String number = split[1].trim();
            if(StringUtils.isEmpty(number)){
                return null;
            }
            String usertype = split[0].trim();
            if(usertype.contains("(")){
                usertype =  usertype.substring(usertype.indexOf("(")+1);
            }
            QFBuilder qf = new QFBuilder();
            qf.add("number","=",number);
            DynamicObject memObj = QueryServiceHelper.queryOne(usertype, "id,name", qf.toArray());
            qf.clear();
            if(memObj==null){
                return null;
            }

            DynamicObject menPerm = BusinessDataServiceHelper.newDynamicObject("bcm_memberperm");
            menPerm.set("usertype", usertype);
            menPerm.set("username", memObj.getString("name"));
            menPerm.set("users", memObj.getLong("id"));

            menPerm.set("membername", data.get("name"));
            // The model and dimension ids come from inherited helpers rather than from the row.
            menPerm.set("model", getModelId());
            menPerm.set("membertype", ImportContextHolder.getEntityName());
            menPerm.set("member", data.get("id"));

            menPerm.set("dimension", getDimensionId());
            menPerm.set("iscustomprop", 0);
            menPerm.set("range", scope);
            String permission = split[2].trim();
            if(permission.contains(")")){
                permission = permission.replace(")","");
            }
            menPerm.set("permission", permission);
            return menPerm;
        }
        return null;
    }
}
