/*
 * Keeps the names of group-dimension members in step with the platform's organisation data.
 * getNeedDimensionMembers loads the group members together with their name-change rows.
 * getSystemBasisInfo builds a map from member number to the platform name and simple name.
 * compareAndUpdate uses that map to rename members, record each change in the namechangerds
 * history, and copy the new name to the IC and my-company trees of the same model. The map passed
 * to compareAndUpdate must contain every number in the member array, because propertyIsChanged
 * reads each entry without a null check.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;

/**
 * The modelId held by the base class scopes the IC and my-company lookups in compareAndUpdate.
 */
public class OrgIntroduction extends AbstractIntroduction {

    /**
     * 需要查询的字段，包括了名称及生效期间的内容
     */
    protected String syncField = "id,name,number,simplename,storagetype,namechangerds.seq,"
            + "namechangerds.namerds,namechangerds.simplenamerds,"
            + "namechangerds.nameeffdate,namechangerds.nameexpdate,"
            + "namechangerds.namemodifier,namechangerds.namemodifytime";


    public OrgIntroduction(long modelId, long dimId) {
        super(modelId, dimId);
    }

    /**
     * act: 获取需要同步的树形结构数据
     */
    @Override
    DynamicObject[] getNeedDimensionMembers() {

        // syncField includes the namechangerds columns, so compareAndUpdate can read and extend
        // each member's history without reloading it.
        String entityName = "bcm_entitymembertree";
        // 按系统类型的集团成员过滤条件加载
        return BusinessDataServiceHelper.load(entityName, syncField, getSystemTypeOfBcmTreeMember().toArray());
    }

    /**
     * act: 1-根据组织的编码来查询出平台中数据
     *
     * @param dys bcm集团维度的数据
     */
    @Override
    public Map<String, Map<String, String>> getSystemBasisInfo(DynamicObject[] dys) {
        // Numbers are collected into a set, so duplicate numbers in dys collapse into one map
        // entry that is shared by every member with that number.
        Set<String> bcmNumber = Arrays.stream(dys).map(x -> x.getString("number")).collect(Collectors.toSet());

        // 1.1 以编码为查询条件将需要的数据集中进行查询，然后再和每个集团成员进行匹配
        QFilter orgNumber = new QFilter("org.number", "in", bcmNumber);
        // The two filters differ only in field path: the name comes from the org view matched on
        // org.number, and the simple name comes from the org query matched on number.
        QFilter orgSimpleFilter = new QFilter("number", "in", bcmNumber);
        List<Map<String, String>> orgName = OrgViewServiceHelper.getOrgViewByFilter(orgNumber.toArray());
        List<Map<String, String>> orgSimpleName = QueryDimensionServiceHelper.getOrgByFilter(orgSimpleFilter.toArray());

        // Each lookup map turns a number into a list position, so matching each member costs one
        // map lookup instead of a scan of the list.
        Map<String, Integer> number2NameInfoIndex = getNumberIndex(orgName);
        Map<String, Integer> number2SimpleNameInfoIndex = getNumberIndex(orgSimpleName);
        // 1.2以编码为key将数据转换为路由返回，后面可以直接以编码进行批量更新
        Map<String, Map<String, String>> routeNumber = new HashMap<>(16);
        for (String number : bcmNumber) {
            // A number with no platform match keeps an empty string, and propertyIsChanged treats
            // an empty name as unchanged, so unmatched members are never renamed.
            String nameFromPlatForm = "";
            Integer nameIndex = number2NameInfoIndex.get(number);
            if (nameIndex != null) {
                nameFromPlatForm = orgName.get(nameIndex).get("name");
            }
            String sNameFromPlatForm = "";
            Integer sNameIndex = number2SimpleNameInfoIndex.get(number);
            if (sNameIndex != null) {
                sNameFromPlatForm = orgSimpleName.get(sNameIndex).get("simplename");
            }
            Map<String, String> infoOfSingleMem = new HashMap<>(8);
            infoOfSingleMem.put("name", nameFromPlatForm);
            infoOfSingleMem.put("simplename", sNameFromPlatForm);
            routeNumber.put(number, infoOfSingleMem);
        }
        return routeNumber;
    }

    /**
     * When a number appears more than once, the later position overwrites the earlier one; for
     * example, numbers A, B, A give A->2 and B->1.
     */
    private Map<String, Integer> getNumberIndex(List<Map<String, String>> orgInfoList) {
        Map<String, Integer> ans = new HashMap<>(16);
        int i = 0;
        for (Map<String, String> orgInfo : orgInfoList) {
            String number = orgInfo.get("number");
            ans.put(number, i);
            i++;
        }
        return ans;
    }

    /**
     * act: 集团维度下数据与平台中同维度数据的遍历更新操作
     * 对名称有变化的数据进行更新操作
     *
     * @param dys         bcm集团内部的维度
     * @param routeNumber 以编码为key的平台名称及简称
     */
    @Override
    public int compareAndUpdate(DynamicObject[] dys, Map<String, Map<String, String>> routeNumber) {
        // now comes from TimeServiceHelper, while calendar is built from the JVM clock and moved
        // back one day; that earlier day becomes the expiry date of the superseded history row.
        Date now = TimeServiceHelper.now();
        Calendar calendar = Calendar.getInstance();
        // 设置为当前时间天数-1
        calendar.add(Calendar.DATE, -1);
        List<DynamicObject> toUpdate = new ArrayList<>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            // 如果名称有变动
            if (propertyIsChanged(routeNumber, number, name)) {
                // The last history row is taken as the current one, so every changed member needs
                // at least one namechangerds row; an empty collection would fail at size() - 1.
                DynamicObjectCollection namechangerds = dynamicObject.getDynamicObjectCollection("namechangerds");
                // 取最后一行的生效日期判断是否已生效
                Date nameexpDate = namechangerds.get(namechangerds.size() - 1).getDate("nameeffdate");
                // 获取对应的名称以及简称
                String newName = routeNumber.get(number).get("name");
                String newSName = routeNumber.get(number).get("simplename");
                // If the latest row takes effect after now, the member is skipped and not saved,
                // so it keeps its name until a later run.
                if (nameexpDate.compareTo(now) <= 0) {
                    // 外层的名称和简称分别为最新日期的名称和简称
                    dynamicObject.set("name", newName);
                    dynamicObject.set("simplename", newSName);
                    // Dates are compared by their day only: a row that took effect earlier today
                    // is overwritten in place, while a row from an earlier day is closed and a new
                    // row is appended.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    // 转换为相同的日期格式；同一天则直接改最后一行，否则新增一行并将上一行失效日期设为当前时间天数-1
                    String stringNowDate = df.format(now);
                    String stringNameexpDate = df.format(nameexpDate);
                    if (stringNameexpDate.equals(stringNowDate)) {
                        DynamicObject latestRow = namechangerds.get(namechangerds.size() - 1);
                        latestRow.set("namerds", newName);
                        latestRow.set("simplenamerds", newSName);
                        latestRow.set("namemodifier", RequestContext.get().getCurrUserId());
                        latestRow.set("namemodifytime", now);
                    } else {
                        DynamicObject newRow = namechangerds.addNew();
                        newRow.set("namerds", newName);
                        newRow.set("simplenamerds", newSName);
                        newRow.set("nameeffdate", now);
                        newRow.set("namemodifier", RequestContext.get().getCurrUserId());
                        newRow.set("namemodifytime", now);
                        newRow.set("seq", namechangerds.size() + 1);

                        // After addNew, size() - 2 is the row that was last before the append; it
                        // now expires the day before the new row takes effect.
                        DynamicObject previousRow = namechangerds.get(namechangerds.size() - 2);
                        previousRow.set("nameexpdate", calendar.getTime());
                        previousRow.set("namemodifier", RequestContext.get().getCurrUserId());
                        previousRow.set("namemodifytime", now);
                    }
                    toUpdate.add(dynamicObject);
                }

            }
        }
        // Group members are saved first, and only then are the same names copied to the IC tree,
        // the my-company tree and the shared nodes.
        if (toUpdate.size() > 0) {

            // 更新集团维度数据
            SaveServiceHelper.save(toUpdate.toArray(new DynamicObject[0]));
            // 同步更新IC和直属公司下对应中组织
            List<DynamicObject> icUpdate = new ArrayList<>(toUpdate.size());
            List<DynamicObject> myOrgUpdate = new ArrayList<>(toUpdate.size());
            // The model filter is shared by every lookup, and the number filter is rebuilt per
            // member, so each updated member costs two single-row queries.
            QFilter filter1 = new QFilter("model.id", QCP.equals, modelId);
            for (DynamicObject entity : toUpdate) {
                QFilter filter2 = new QFilter("number", QCP.equals, entity.getString("number"));
                // Only the name is copied to the IC and my-company members; their simple name is
                // left untouched.
                DynamicObject icEntity = BusinessDataServiceHelper.loadSingle("bcm_icmembertree",
                        "id,name,number,modifier,modifytime", new QFilter[]{filter1, filter2});
                if (icEntity != null) {
                    icEntity.set("name", entity.getString("name"));
                    icEntity.set("modifier", RequestContext.get().getCurrUserId());
                    icEntity.set("modifytime", TimeServiceHelper.now());
                    icUpdate.add(icEntity);
                }
                DynamicObject myOrgEntity = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree",
                        "id,name,number,modifier,modifytime", new QFilter[]{filter1, filter2});
                if (myOrgEntity != null) {
                    myOrgEntity.set("name", entity.getString("name"));
                    myOrgEntity.set("modifier", RequestContext.get().getCurrUserId());
                    myOrgEntity.set("modifytime", TimeServiceHelper.now());
                    myOrgUpdate.add(myOrgEntity);
                }
            }
            if (icUpdate.size() > 0) {
                SaveServiceHelper.save(icUpdate.toArray(new DynamicObject[0]));
            }
            if (myOrgUpdate.size() > 0) {
                SaveServiceHelper.save(myOrgUpdate.toArray(new DynamicObject[0]));
            }

            // 对共享的节点进行更新
            syncShareNode("bcm_entitymembertree", toUpdate);

        }

        // The log is written even when nothing changed, and the returned count covers only group
        // members, not the IC or my-company rows.
        writeLog(OpItemEnum.INTRODUCE.getName() + OpItemEnum.SYNC.getName(),OpItemEnum.SYNC.getName() + ResultStatusEnum.SUCCESS.getName(), "bcm_entitymembertree");
        return toUpdate.size();
    }


    /**
     * 对于维度的平台属性是否有变动
     */
    private boolean propertyIsChanged(Map<String, Map<String, String>> routeNumber, String number, String name) {
        Map<String, String> infos = routeNumber.get(number);
        // Because an empty platform name returns false, a missing match can never blank an
        // existing member name.
        String sourceName = infos.get("name");
        // 如果查到的平台的信息且名称和原来的名称不一致
        if (StringUtils.isNotEmpty(sourceName) && !sourceName.equals(name)) {
            return true;
        }
        return false;
    }

}
