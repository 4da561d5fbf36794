/*
 * Generates integration-scheme member mappings for a model and saves them in one transaction.
 * autoMapped walks the caller's dimension list. With mapped type "1", the Entity, Year, Period and
 * Currency dimensions get bcm_issinglemap records built by packDynamicObject. With mapped type
 * "4", bcm_dsmapping rows for the scheme's company and location are loaded, their target members
 * are resolved by number, and bcm_isgroupmap records with source and target entries are built. The
 * singleton keeps tarNodeMap and srcNodeMap across calls, and buildNodeMap must fill them before
 * the group path reads tarNodeMap. getRuleID and isEffectiveDate separately pick the report rule
 * id whose dates overlap a given period.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 自动生成集成方案维度关联关系
 */
public class AutoISSchemeSingleDimMapped {

    /**
     * Resource project name passed with every ResManager.loadKDString key in this class.
     */
    private static final String FI_BCM_BUSINESS = "fi-bcm-business";

    /**
     * Besides filtering Year members by prefix, getSrcNumber strips this prefix to get the source
     * number, so a member "FY2024" maps from source "2024".
     */
    private static final String FY = "FY";// 自动生成年度
    /**
     * Used the same way for Period members: only numbers starting with this prefix are mapped, and
     * the source number is the rest of the number after it.
     */
    private static final String PERIOD = "M_M";// 自动生成期间

    /**
     * The six bcm_dsmapping columns holding target members, in the order handelTarMem and
     * getAllDataDimIDs process them.
     */
    private static final String tarNode = "reportitemcode,movementitemcode,custom2,custom3,custom4,icpcode";
    /**
     * Pairs each target column with its dimension number after "@"; buildNodeMap turns
     * "custom2@Custom2" into key "custom2" and value "Custom2" in tarNodeMap.
     */
    private static final String tarNodeStr = "reportitemcode@Account,movementitemcode@Custom1,custom2@Custom2,custom3@Custom3,custom4@Custom4,icpcode@InternalCompany";

    /**
     * Source columns of bcm_dsmapping, read by handleSrcMem; each name is also the key looked up
     * in the caller's baseList number-to-id map.
     */
    private static final String srcNode = "sourceaccount,sourcec1,sourcec2,sourcec3,sourcec4,sourceicp";
    /**
     * Column-to-dimension pairs loaded into srcNodeMap by buildNodeMap, in the same
     * "column@Dimension" form as tarNodeStr.
     */
    private static final String srcNodeStr = "sourceaccount@Account,sourcec1@Custom1,sourcec2@Custom2,sourcec3@Custom3,sourcec4@Custom4,sourceicp@InternalCompany";

    /**
     * Member tree entities chosen by getDimEntity; getDimIDMap also filters bcm_dimension on these
     * three memberform values.
     */
    private static final String ACCOUNT_ENTITY = "bcm_accountmembertree";
    private static final String CUSTOM_ENTITY = "bcm_userdefinedmembertree";
    private static final String SOURCEICP_ENTITY = "bcm_icmembertree";

    /**
     * Filled only by buildNodeMap and read by handelTarMem and getAllDataDimIDs; it stays empty
     * until a mapped type "4" dimension has been processed.
     */
    private Map<String, String> tarNodeMap = new HashMap<>();
    private Map<String, String> srcNodeMap = new HashMap<>();
    /**
     * Created once at class load; every caller shares it and therefore shares both node maps.
     */
    private static AutoISSchemeSingleDimMapped instance = new AutoISSchemeSingleDimMapped();

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private AutoISSchemeSingleDimMapped() {

    }

    public static AutoISSchemeSingleDimMapped getInstance() {
        return instance;
    }

    /**
     * 构建维度和目标节点的映射
     */
    private void buildNodeMap() {

        // Repeated calls put the same keys with the same values again, so calling this once per
        // group dimension leaves the maps unchanged after the first call.
        String[] tarNodeArr = tarNodeStr.split(",");
        String[] srcNodeArr = srcNodeStr.split(",");
        for (String tar : tarNodeArr) {
            String[] tmparr = tar.split("@");
            tarNodeMap.put(tmparr[0], tmparr[1]);
        }
        for (String tar : srcNodeArr) {
            String[] tmparr = tar.split("@");
            srcNodeMap.put(tmparr[0], tmparr[1]);
        }

    }

    /**
     * 自动生成集成方案关联关系
     */
    public void autoMapped(Map<String, Object> map) {

        // Collects "member does not exist" messages from handelTarMem; they do not stop the run
        // and are handed back through the map at the end.
        List<String> errList = new ArrayList<>();
        Long modelID = (Long) map.get("modelID");
        Long schemeID = (Long) map.get("schemeID");
        List<DynamicObject> objects = (List<DynamicObject>) map.get("dimensionList");
        // baseList is not checked here; if it is missing, the stream below fails and the exception
        // is reported as a source-dimension id error.
        if (schemeID == null || objects == null || modelID == null) {
            throw new KDBizException(ResManager.loadKDString("参数缺失！", "AutoISSchemeSingleDimMapped_0", FI_BCM_BUSINESS, new Object[0]));
        }
        DynamicObject[] baseList = (DynamicObject[]) map.get("baseList");
        Map<String, Long> srcMapping = null;
        try {
            // Maps each base record's number to its id, for example "companycode" or
            // "sourceaccount"; duplicate numbers or a null id make the collector throw, and the
            // exception is rethrown as a business error.
            srcMapping = Stream.of(baseList).collect(Collectors.toMap(v -> v.getString("number"), v -> v.getLong("id")));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取源维度唯一标识信息出错！", "AutoISSchemeSingleDimMapped_1",
                    FI_BCM_BUSINESS, new Object[0]));
        }
        // Records are only gathered in these lists during the loop and saved together after it, so
        // no record is saved if any dimension fails.
        List<DynamicObject> singleObjects = new ArrayList<>();
        List<DynamicObject> groupObjects = new ArrayList<>();
        List<DynamicObject> jsonObjects = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject object : objects) {
                    String number = object.getString("number");
                    String mappedtype = object.getString("mappedtype");
                    String checknumber = number;
                    if (StringUtils.isNotEmpty(number)) {
                        // Only the part before the first "-" is compared, so a number such as
                        // "Year-2" is handled as Year.
                        checknumber = number.split("-")[0];
                    }
                    // A dimension that matches none of these branches builds no mapping records,
                    // for example Entity with mapped type "4" or Account with type "1".
                    if ("Entity".equals(checknumber) && "1".equals(mappedtype)) {
                        handleSingleDimOrgMap(map, object, singleObjects, srcMapping);
                    } else if ("Year".equals(checknumber) && "1".equals(mappedtype)) {
                        buildYearAndPeriod((Long) object.get("id"), singleObjects, "Year", FY, 4, map, srcMapping);
                    } else if ("Period".equals(checknumber) && "1".equals(mappedtype)) {
                        buildYearAndPeriod((Long) object.get("id"), singleObjects, "Period", PERIOD, 4, map, srcMapping);
                    } else if ("Currency".equals(checknumber) && "1".equals(mappedtype)) {
                        buildCurrency((Long) object.get("id"), singleObjects, map, srcMapping);
                    } else if ("4".equals(mappedtype)) {
                        // Must run before collectGroupDatas, because getAllDataDimIDs and
                        // handelTarMem look up dimension names in tarNodeMap.
                        buildNodeMap();
                        collectGroupDatas(schemeID, (Long) object.get("id"), (String) map.get("schemeNumber"), modelID, srcMapping,
                                groupObjects, errList, map);
                    }
                    // Every dimension in the list gets a bcm_ismapjson record with empty spreadjson
                    // and data, whatever its mapped type.
                    handleSheet(jsonObjects, (Long) object.get("id"));
                }
                // The deletes from handleSingleDimOrgMap and these saves share the transaction
                // opened above, so a failure in any of them undoes all of them.
                SaveServiceHelper.save(singleObjects.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(groupObjects.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(jsonObjects.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                // Any Throwable, including the business errors thrown by the helpers, marks the
                // transaction for rollback before it propagates.
                tx.markRollback();
                throw e;
            }
        }
        // Set only after the transaction commits, so group records are saved even when some of
        // their target members were reported missing.
        if (errList.size() > 0) {
            String errString = TransformUtils.toString(errList, ",");
            map.put("errString", errString);
        }
    }

    // 处理单维的组织维度自动关联
    public void handleSingleDimOrgMap(Map map, DynamicObject object, List<DynamicObject> dyObjects, Map srcMapping) {
        Long modelID = (Long) map.get("modelID");
        Long schemeID = (Long) map.get("schemeID");
        Long dimmapID = (Long) object.get("id");
        String schemeNumber = map.get("schemeNumber").toString();
        String orgcode = "";
        try {
            // For "A_B_1001_X" this gives "1001"; a scheme number with fewer than three segments
            // throws ArrayIndexOutOfBounds, which is rethrown as a naming-rule error.
            orgcode = schemeNumber.split("_")[2];
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("方案编码不符合规范，无法生成关联关系！", "AutoISSchemeSingleDimMapped_2",
                    FI_BCM_BUSINESS, new Object[0]));
        }
        QFilter filter = new QFilter("model", "=", modelID);
        filter.and(new QFilter("number", "=", orgcode));
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,number,name",
                new QFilter[]{filter});
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "未找到当前体系维度组织编码为：%s的组织，请先维护！", "AutoISSchemeSingleDimMapped_3", FI_BCM_BUSINESS, new Object[0]), orgcode));
        }
        OrmLocaleValue name = (OrmLocaleValue) org.get("name");
        Map params = new HashMap<>();
        params.put("schemeID", schemeID);
        // No filterStr is set, so getSrcNumber returns the org code itself and the source member
        // number equals the target number.
        params.put("srcdimID", srcMapping.get("companycode"));
        params.put("memberNumber", orgcode);
        params.put("memberID", org.get("id"));
        params.put("memberName", name.toString());
        params.put("dimmapID", dimmapID);

        // 删除集成方案已有的关联
        QFilter filter3 = new QFilter("schemeid", "in", schemeID);
        filter3.and(new QFilter("dimmapid", "=", dimmapID));
        // Only the Entity path deletes old bcm_issinglemap rows; the currency, year and period
        // builders add records without removing earlier ones.
        DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[]{filter3});
        dyObjects.add(packDynamicObject(params));
    }

    /**
     * Builds one unsaved bcm_issinglemap record from the params map, with a new global id, scope 1
     * and exactly one source entry at seq 0. The source member number comes from getSrcNumber
     * applied to filterStr and memberNumber.
     */
    public DynamicObject packDynamicObject(Map<String, Object> params) {
        Long schemeID = (Long) params.get("schemeID");
        String memberNumber = (String) params.get("memberNumber");
        String memberName = (String) params.get("memberName");
        Long dimmapID = (Long) params.get("dimmapID");
        Long memberID = (Long) params.get("memberID");
        Long srcdimID = (Long) params.get("srcdimID");

        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
        String srcNumber = getSrcNumber(params.get("filterStr"), memberNumber);
        long id = GlobalIdUtil.genGlobalLongId();
        object.set("id", id);
        object.set("scope", 1);
        object.set("dimmapid", dimmapID);
        object.set("schemeid", schemeID);
        object.set("srcmembnumber", srcNumber);
        object.set("targmembnumber", memberNumber);
        object.set("targmembname", memberName);
        object.set("targmembid", memberID);
        setUserAndTime(object);
        DynamicObjectCollection issinglemapentry = object.getDynamicObjectCollection("issinglemapentry");
        DynamicObject singleEntry = issinglemapentry.addNew();
        singleEntry.set("srcdim", srcdimID);
        singleEntry.set("srcmemnumber", srcNumber);
        singleEntry.set("seq", 0);
        return object;
    }

    // 根据币种和年度、期间，获取源成员
    private String getSrcNumber(Object filterStr, String companyNumber) {
        if ("currency".equals(filterStr)) {
            return "EC";
        } else if (FY.equals(filterStr) || PERIOD.equals(filterStr)) {
            // This relies on the caller passing only numbers that start with the prefix, which
            // buildYearAndPeriod checks before calling.
            return companyNumber.substring(filterStr.toString().length());
        }
        return companyNumber;
    }

    // 构建币种维度的单维关联关系
    private void buildCurrency(Long dimmapid, List<DynamicObject> dyObjects, Map<String, Object> paramsMap,
                               Map<String, Long> srcMapping) {
        Long modelID = (Long) paramsMap.get("modelID");
        Long schemeID = (Long) paramsMap.get("schemeID");
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum("Currency",
                MemberReader.findModelNumberById(modelID));
        // With one member or none, nothing is mapped.
        if (nodes.size() <= 1) {
            return;
        }
        for (IDNumberTreeNode node : nodes) {
            String number = node.getNumber();
            // Members with empty numbers are skipped rather than creating a record with no target.
            if (TransformUtils.isEmpty(number)) {
                continue;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("schemeID", schemeID);
            params.put("srcdimID", srcMapping.get("currency"));
            params.put("memberNumber", number);
            params.put("memberID", node.getId());
            params.put("dimmapID", dimmapid);
            params.put("filterStr", "currency");
            params.put("memberName", node.getName());
            dyObjects.add(packDynamicObject(params));
        }
    }

    //  构造年度和期间的自动关联关系
    private void buildYearAndPeriod(Long dimmapid, List<DynamicObject> dyObjects, String dimNumber, String filterStr,
                                    int filterNum, Map<String, Object> paramsMap, Map<String, Long> srcMapping) {
        Long modelID = (Long) paramsMap.get("modelID");
        Long schemeID = (Long) paramsMap.get("schemeID");
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dimNumber,
                MemberReader.findModelNumberById(modelID));
        // With filterNum 4, a dimension with four or fewer members gets no mappings at all, even
        // if some of them carry the prefix.
        if (nodes.size() <= filterNum) {
            return;
        }
        for (IDNumberTreeNode node : nodes) {
            String number = node.getNumber();
            if (TransformUtils.isEmpty(number)) {
                continue;
            }
            Map<String, Object> params = new HashMap<>();
            if (number.startsWith(filterStr)) {
                params.put("schemeID", schemeID);
                params.put("srcdimID", srcMapping.get(dimNumber.toLowerCase(Locale.ENGLISH)));
                params.put("memberNumber", number);
                params.put("memberID", node.getId());
                params.put("memberName", node.getName());
                params.put("dimmapID", dimmapid);
                params.put("filterStr", filterStr);
                dyObjects.add(packDynamicObject(params));
            }
        }
    }

    /**
     * 获取单据数据集对象
     *
     * @param schemeNumber 方案编码
     */
    private List<DynamicObject> getMemMapDatas(String schemeNumber, Map map) {

        if (schemeNumber == null) {
            throw new KDBizException(ResManager.loadKDString("参数缺失！", "AutoISSchemeSingleDimMapped_0", FI_BCM_BUSINESS, new Object[0]));
        }
        String orgcode = null;
        String locatoinname = null;
        try {
            String[] arr = schemeNumber.split("_");
            orgcode = arr[2];
            // Fewer than four segments throws here, and the exception is reported as a naming-rule
            // error.
            locatoinname = arr[3];
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("方案编码不符合规范，无法生成关联关系！", "AutoISSchemeSingleDimMapped_2",
                    FI_BCM_BUSINESS, new Object[0]));
        }
        // Read from the caller's map; autoMapped itself never sets it.
        Long ruleID = (Long) map.get("ruleID");

        QFilter filter = new QFilter("companycode", "=", orgcode);
        filter.and(new QFilter("locationname", "=", locatoinname));
        filter.and(new QFilter("freportrulesid", "=", ruleID));

        String compprops = "companycode,locationname";
        String transferprops = "workaccount,sourceaccount,sourcec1,sourcec2,sourcec3,sourcec4,sourceicp,changesign,reportitemcode,movementitemcode,custom2,custom3,custom4,icpcode";

        DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_dsmapping", compprops + "," + transferprops,
                new QFilter[]{filter});
        for (DynamicObject object : objects) {
            String[] properties = transferprops.split(",");
            for (String property : properties) {
                String key2 = null;
                String value2 = null;
                // Only sourcec1 is transformed with the row's locationname as extra context; the
                // other columns pass null for both.
                if (property.equals("sourcec1")) {
                    key2 = "locationname";
                    value2 = (String) object.get(key2);
                }
                String newValue = TransformUtils.transform(property, (String) object.get(property), key2, value2);
                object.set(property, newValue);
            }
            // workaccount有值时，reportitemcode替换成workaccount
            if (!TransformUtils.isEmptyOrNa(object.getString("workaccount"))) {
                // Runs after the transform loop, so the replacement uses the already transformed
                // workaccount value.
                object.set("reportitemcode", object.getString("workaccount"));
            }
        }
        return Arrays.asList(objects);
    }

    /**
     * Finds the report rule id for a company in the period given by year and period numbers. It
     * keeps rules marked valid or invalid whose day-truncated effective window overlaps the
     * period. If any valid rule qualifies, invalid ones are ignored; the largest reportruleid
     * among the rest is returned, and 0 if none qualifies.
     */
    public Long getRuleID(String companyCode, String yearNum, String periodNum, long modelID) throws ParseException {

        Date[] dates = PeriodUtils.calcStartAndEndDate(modelID, yearNum, periodNum);
        Date starPeriod = dates[0];
        Date endPeriod = dates[1];
        QFilter filter = new QFilter("companycode", "=", companyCode);
        DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_dslgreportrules",
                "rulestatus,effdate,expdate,reportruleid", new QFilter[]{filter});

        List<DynamicObject> list = new ArrayList<>();
        Boolean validFlag = false;
        Long maxID = 0L;
        for (DynamicObject e : objects) {
            Date effDate = e.getDate("effdate");
            Date expdate = e.getDate("expdate");
            // Truncating to the day lets a rule that takes effect late on the period's last day
            // still compare equal to that day.
            Date effDate1 = getShortDate(effDate);
            Date expDate1 = getShortDate(expdate);
            String ruleStatus = e.getString("rulestatus");
            if (ruleStatus != null && (ruleStatus.equals("valid") || ruleStatus.equals("invalid"))
                    && isEffectiveDate(starPeriod, endPeriod, effDate1, expDate1)) {
                list.add(e);
                if (ruleStatus.equals("valid")) {
                    validFlag = true;
                }
            }
        }
        // Second pass, because validFlag is only known after all rules have been checked; for
        // qualifying rules valid 5 and invalid 9 the result is 5, and with only invalid 9 it is 9.
        for (DynamicObject e : list) {
            String ruleStatus = e.getString("ruleStatus");
            Long reportruleid = e.getLong("reportruleid");
            if (validFlag && ruleStatus.equals("invalid")) {
                continue;
            } else {
                if (maxID == 0) {
                    maxID = reportruleid;
                } else if (reportruleid > maxID) {
                    maxID = reportruleid;
                }
            }
        }
        return maxID;
    }

    /**
     * Tests whether a rule window overlaps the period, counting touching endpoints. A missing
     * effective date always matches. A missing expiry date matches when the period ends on or
     * after the effective date, for example period Jan 1 to Jan 31 with effective Jan 31; with
     * effective Feb 1 it does not match. Null period bounds throw IllegalArgumentException.
     */
    public boolean isEffectiveDate(Date starDate, Date endDate, Date effDate, Date expDate) {
        if (starDate == null || endDate == null) {
            throw new IllegalArgumentException();
        }

        if (effDate == null) {
            return true;
        }

        if (expDate == null) {
            if (endDate.getTime() == effDate.getTime() || endDate.after(effDate)) {
                return true;
            }
            return false;
        }

        // Equal endpoints are checked first because the before and after tests below are strict.
        if (starDate.getTime() == expDate.getTime() || endDate.getTime() == effDate.getTime()) {
            return true;
        } else if (starDate.before(expDate) && endDate.after(effDate)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the time of day by formatting to yyyy-MM-dd and parsing back, which gives midnight in
     * the JVM default time zone; null stays null. A new formatter is made on each call, so no
     * formatter instance is shared between calls.
     */
    public Date getShortDate(Date time) throws ParseException {
        if (time == null) {
            return null;
        }
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(time);
        Date newTime = formatter.parse(dateString);
        return newTime;

    }

    /**
     * 收集多维关联数据
     *
     * @param dimmapid     维度映射id
     * @param schemeNumber 方案编码
     * @param modelID      模型ID
     */
    private void collectGroupDatas(Long schemeID, Long dimmapid, String schemeNumber, Long modelID, Map srcMapping,
                                   List<DynamicObject> dyObjects, List<String> errList, Map map) {
        List<DynamicObject> middatas = getMemMapDatas(schemeNumber, map);
        Map dimMapping = getDimIDMap(modelID);
        Map idMapping = getAllDataDimIDs(dimMapping, middatas, modelID);

        for (DynamicObject object : middatas) {
            DynamicObject groupObject = BusinessDataServiceHelper.newDynamicObject("bcm_isgroupmap");
            // The row's changesign is carried over as the record's compute operator.
            groupObject.set("computeoprt", object.get("changesign"));
            groupObject.set("isdyna", 0);
            groupObject.set("group", 0);
            groupObject.set("srctype", 1);
            groupObject.set("schemeid", schemeID);
            groupObject.set("dimmapid", dimmapid);
            groupObject.set("id", GlobalIdUtil.genGlobalLongId());
            setUserAndTime(groupObject);
            // Source entries are added before target entries, and handelTarMem writes cleaned
            // target values back into the row.
            handleSrcMem(object, groupObject, dimmapid, srcMapping);
            handelTarMem(object, groupObject, dimmapid, modelID, idMapping, dimMapping, errList);
            dyObjects.add(groupObject);
        }

    }

    /**
     * Creator and modifier are both the current user, and both times come from separate
     * TimeServiceHelper.now() calls.
     */
    private void setUserAndTime(DynamicObject object) {
        // 设置创建人、修改人及时间
        object.set("creator", RequestContext.get().getUserId());
        object.set("createtime", TimeServiceHelper.now());
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * Reuses the dimension's existing bcm_ismapjson record when there is one, so it is updated,
     * not duplicated.
     */
    private void handleSheet(List<DynamicObject> jsonObjects, Long dimmapid) {
        DynamicObject obj = getJsonObject(dimmapid);
        obj.set("spreadjson", null);
        obj.set("data", null);
        jsonObjects.add(obj);
    }

    /**
     * Adds one target entry per target column. "*" and "IGNORE" (any case) are kept as literal
     * member numbers with no member id. Other values are matched case-insensitively against the id
     * map from getAllDataDimIDs; a miss records an error such as "Account" plus the not-found
     * message and adds no entry for that column.
     */
    private void handelTarMem(DynamicObject fromObject, DynamicObject groupObject, Long dimmapid, Long modelID,
                              Map mapping, Map dimMapping, List<String> errList) {
        DynamicObjectCollection isgrouptargmapentry = groupObject.getDynamicObjectCollection("isgrouptargmapentry");
        String[] tarNodeArr = tarNode.split(",");
        for (String property : tarNodeArr) {
            String tarproperty = tarNodeMap.get(property);
            Map idmapping = (Map) mapping.get(property);
            // Applies the same cleaning as getAllDataDimIDs, so the lookup key matches the numbers
            // that were queried.
            fromObject.set(property, TransformUtils.subString(
                    TransformUtils.removeIllegalConform(fromObject.getString(property))));
            if (!"*".equals(fromObject.get(property))
                    && !"IGNORE".equalsIgnoreCase((String) fromObject.get(property))) {
                if (idmapping == null
                        || idmapping.get(((String) fromObject.get(property)).toLowerCase(Locale.ENGLISH)) == null) {
                    String errString = tarproperty
                            + String.format(ResManager.loadKDString("维度，编码为：%s的成员不存在！",
                            "AutoISSchemeSingleDimMapped_5", FI_BCM_BUSINESS, new Object[0]), fromObject.get(property));

                    errList.add(errString);
                    continue;
                }
                String value = (String) idmapping.get(((String) fromObject.get(property)).toLowerCase(Locale.ENGLISH));
                DynamicObject entry = isgrouptargmapentry.addNew();
                entry.set("tardimension", dimMapping.get(tarproperty));
                // Map values have the form "id@number", so "123@1001" stores member id "123" and
                // the member's own number "1001", in its stored case.
                entry.set("tarmembnumber", value.split("@")[1]);
                entry.set("tarmember", value.split("@")[0]);
            } else {
                DynamicObject entry = isgrouptargmapentry.addNew();
                entry.set("tardimension", dimMapping.get(tarproperty));
                entry.set("tarmembnumber", fromObject.get(property));
            }
        }

    }

    /**
     * For each source column, analysisScope parses the row's value into member numbers plus a
     * scope and a priority. Each parsed number becomes one source entry, with seq counting from 0
     * within that column.
     */
    private void handleSrcMem(DynamicObject fromObject, DynamicObject groupObject, Long dimmapid, Map srcMapping) {
        DynamicObjectCollection isgroupsrcmapentry = groupObject.getDynamicObjectCollection("isgroupsrcmapentry");
        String[] srcNodeArr = srcNode.split(",");
        for (String property : srcNodeArr) {
            Map<String, Object> analysisResult = TransformUtils.analysisScope(property, "", fromObject.get(property));
            // 单独判断是不是识别成功了，某维度识别失败了就忽略
            if (analysisResult.get("items") == null) {
                continue;
            }
            List<String> items = (List<String>) analysisResult.get("items");
            Integer priority = (Integer) analysisResult.get("priority");
            int seq = 0;
            for (String num : items) {
                DynamicObject entry = isgroupsrcmapentry.addNew();
                // The dimension id comes from the caller's baseList map keyed by the column name,
                // so a missing base record leaves srcdimension null.
                entry.set("srcdimension", srcMapping.get(property));
                entry.set("srcmembnumber", num.trim());
                entry.set("isdynadim", 0);
                entry.set("seq", seq);
                entry.set("scope", analysisResult.get("scope"));
                entry.set("priority", priority);
                seq++;
            }
        }
    }

    /**
     * New records get type 1 and are not saved here; handleSheet queues them for the caller's
     * save.
     */
    private DynamicObject getJsonObject(Long dimmapid) {
        QFilter qf = new QFilter("dimmapid", "=", dimmapid);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_ismapjson", "spreadjson,data",
                new QFilter[]{qf});
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject("bcm_ismapjson");
            obj.set("dimmapid", dimmapid);
            obj.set("type", 1);
        }
        return obj;
    }

    /**
     * Maps dimension number to id for the model's account, user-defined and intercompany
     * dimensions. It throws if there are none, or if two have the same number.
     */
    private Map getDimIDMap(Long modelID) {
        String memberfroms = "bcm_accountmembertree,bcm_userdefinedmembertree,bcm_icmembertree";
        QFilter qf = new QFilter("model", "=", modelID);
        qf.and(new QFilter("memberform", "in", memberfroms.split(",")));
        DynamicObject[] objList = BusinessDataServiceHelper.load("bcm_dimension", "id,number", new QFilter[]{qf});
        if (objList == null || objList.length == 0) {
            throw new KDBizException(ResManager.loadKDString("目标维度未维护，请确认！", "AutoISSchemeSingleDimMapped_7",
                    FI_BCM_BUSINESS, new Object[0]));
        }
        Map<String, Long> idMapping = null;
        try {
            idMapping = Stream.of(objList).collect(Collectors.toMap(v -> v.getString("number"), v -> v.getLong("id")));
            return idMapping;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取维度源ID出错！", "AutoISSchemeSingleDimMapped_8", FI_BCM_BUSINESS, new Object[0]));
        }

    }

    /**
     * 获取每个维度的值集合
     *
     * @param mapping 维度编码-id的映射
     * @param datas   数据集对象
     */
    private Map getAllDataDimIDs(Map mapping, List<DynamicObject> datas, Long modelID) {
        // dimMap collects each target column's cleaned values across all rows; duplicates are
        // kept, which is harmless for the "in" filter.
        Map dimMap = new HashMap<>();
        Map valMap = new HashMap<>();
        String[] arr = tarNode.split(",");
        for (DynamicObject data : datas) {
            for (String property : arr) {
                String value = TransformUtils
                        .subString(TransformUtils.removeIllegalConform(data.getString(property)));
                List<String> list = (List<String>) dimMap.get(property);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(value);
                dimMap.put(property, list);
            }
        }
        for (String property : arr) {

            List<String> list = (List<String>) (dimMap.get(property));
            String entity = getDimEntity(property);
            String dim = tarNodeMap.get(property);
            // tarNodeMap turns "reportitemcode" into "Account", which is then resolved to the
            // dimension id from getDimIDMap.
            Long dimID = (Long) mapping.get(dim);
            QFilter qf = new QFilter("model", "=", modelID);
            qf.and(new QFilter("dimension", "=", dimID));
            qf.and(new QFilter("number", "in", list));
            // Members with storagetype "3" are excluded, so they are reported as missing by
            // handelTarMem.
            qf.and(new QFilter("storagetype", "!=", "3"));
            DynamicObject[] objList = BusinessDataServiceHelper.load(entity, "id,number", new QFilter[]{qf});
            // 未查到成员的维度跳过
            if (objList == null || objList.length <= 0) {
                // A column with no matching members gets no entry in the result, and handelTarMem
                // then reports each of its non-wildcard values as missing.
                continue;
            }
            Map<String, String> idMapping = null;
            try {
                idMapping = Stream.of(objList).collect(
                        Collectors.toMap(v -> v.getString("number").toLowerCase(Locale.ENGLISH), v -> v.get("id") + "@" + v.getString("number")));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("获取维度数据标识ID出错！", "AutoISSchemeSingleDimMapped_9",
                        FI_BCM_BUSINESS, new Object[0]));
            }
            valMap.put(property, idMapping);
        }
        return valMap;
    }

    /**
     * Chooses the member tree entity for a target column; any other key returns null.
     */
    private String getDimEntity(String key) {
        if (key.equals("reportitemcode")) {
            return ACCOUNT_ENTITY;
        } else if (key.equals("movementitemcode") || key.startsWith("custom")) {
            return CUSTOM_ENTITY;
        } else if (key.equals("icpcode")) {
            return SOURCEICP_ENTITY;
        }
        return null;
    }

    /**
     * Returns the map itself, which stays empty until buildNodeMap has run on this shared
     * instance.
     */
    public Map<String, String> getSrcNodeMap() {
        return srcNodeMap;
    }

}
