/*
 * Creates an integration scheme for a model, assigns it to a company member, and deletes a scheme
 * together with its dependent records. newScheme checks the caller's parameter map and adds the
 * scheme number and the source, target, cloud scheme and middle-table ids to it. It then passes
 * the map to createScheme, which first removes any scheme with the same number in the same model
 * and flags that scheme's auto-log rows before it builds the new object. The map is shared state:
 * each step writes keys that the next step reads. The two product helpers return fixed lists of
 * product numbers.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * @description: 方案工具类
 */
public class SchemeUtil {

    /**
     * Used only by assign, to record a company code that has no matching member.
     */
    private static final Log log = LogFactory.getLog(SchemeUtil.class);


    /**
     * @description: 新增集成方案
     */
    public static DynamicObject[] newScheme(Map<String, Object> params) {

        // The casts require companyCode and locationName to be Strings and modelID and catalogID
        // to be Longs; any other type throws ClassCastException before validation runs.
        String companyCode = (String) params.get("companyCode");
        String locationName = (String) params.get("locationName");
        Long modelID = (Long) params.get("modelID");
        Long catalogID = (Long) params.get("catalogID");

        if (StringUtils.isBlank(companyCode)) {
            throw new KDBizException(ResManager.loadKDString("生成集成方案失败，公司编码为空！", "SchemeUtil_0", "fi-bcm-business"));
        }

        if (StringUtils.isBlank(locationName)) {
            throw new KDBizException(ResManager.loadKDString("生成集成方案失败，源位置信息为空！", "SchemeUtil_1", "fi-bcm-business"));
        }

        if (StringUtils.isBlank(modelID)) {
            throw new KDBizException(ResManager.loadKDString("生成集成方案失败，体系为空！", "SchemeUtil_2", "fi-bcm-business"));
        }

        if (StringUtils.isBlank(catalogID)) {
            throw new KDBizException(ResManager.loadKDString("生成集成方案失败，方案分组为空！", "SchemeUtil_3", "fi-bcm-business"));
        }

        //方案编码
        params.put("number", "SFM_L_" + companyCode + "_" + locationName);

        //获取集成云来源
        Long srcID = HWModelParamUtil.getModelSrc(modelID);
        // The number built above (companyCode 1001 and locationName SH give SFM_L_1001_SH) is the
        // key used to find and replace an older scheme. A null or zero id from the model
        // parameters aborts here, before anything is deleted or saved.
        if (srcID == null || srcID == 0) {
            throw new KDBizException(ResManager.loadKDString("生成集成方案失败，集成源为空！", "SchemeUtil_4", "fi-bcm-business"));
        }
        params.put("srcID", srcID);

        //获取集成云目标
        Long targID = HWModelParamUtil.getModelTarget(modelID);
        if (targID == null || targID == 0) {
            throw new KDBizException(ResManager.loadKDString("生成集成方案失败，集成目标为空！", "SchemeUtil_5", "fi-bcm-business"));
        }
        params.put("targID", targID);

        //获取集成云方案
        Long isschemeID = HWModelParamUtil.getModelScheme(modelID);
        if (isschemeID == null || isschemeID == 0) {
            throw new KDBizException(ResManager.loadKDString("生成集成方案失败，集成云方案为空！", "SchemeUtil_6", "fi-bcm-business"));
        }
        params.put("isschemeID", isschemeID);

        //获取中间表
        DynamicObject[] middle = BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[]{new QFilter("number","=","bcm_dslgmddata")});
        // The middle table is the form metadata record numbered bcm_dslgmddata; only the id of the
        // first match is kept.
        if (middle == null || middle.length == 0) {
            throw new KDBizException(ResManager.loadKDString("生成集成方案失败，集成云方案为空！", "SchemeUtil_6", "fi-bcm-business"));
        }
        // From here on the map also carries number, srcID, targID, isschemeID and middleID, which
        // createScheme reads together with yearNum, periodNum and uid supplied by the caller.
        params.put("middleID", middle[0].get("id"));


        //新建集成方案
        DynamicObject bcmScheme = createScheme(params);

        //保存集成方案
        return (DynamicObject[]) SaveServiceHelper.save(bcmScheme.getDataEntityType(), new DynamicObject[]{bcmScheme});
    }

    /**
     * @description: 新建方案
     */
    private static DynamicObject createScheme(Map<String, Object> params) {
        Long modelID = (Long) params.get("modelID");
        //根据number查询已有方案并删除
        QFilter filter = new QFilter("number", "=", params.get("number"));
        // Matching is limited to this model, so a scheme with the same number in another model is
        // left untouched.
        filter.and("model.id", "=", modelID);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bcm_isscheme", new QFilter[]{filter}, null, -1);

        //方案存在就删除方案并更新自动日志
        if (idList.size() > 0) {
            // The scheme and its maps are deleted first; updateAutoLog then sets deal to 2 on the
            // auto-log rows that reference the removed ids.
            delete(idList);
            updateAutoLog(idList);
        }

        // The effective and expiring dates are the first and second elements returned for the
        // yearNum and periodNum strings in the map.
        Date[] startAndEndDate = PeriodUtils.calcStartAndEndDate(modelID, (String) params.get("yearNum"), (String) params.get("periodNum"));

        DynamicObject bcmScheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
        bcmScheme.set("model", modelID);                        //体系
        bcmScheme.set("templatecatalog", params.get("catalogID"));  //方案分组
        bcmScheme.set("number", params.get("number"));          //编码
        bcmScheme.set("name", params.get("number"));            //名称
        bcmScheme.set("issrc", params.get("srcID"));            //集成源
        bcmScheme.set("istarg", params.get("targID"));          //集成目标
        bcmScheme.set("isscheme", params.get("isschemeID"));    //集成方案
        bcmScheme.set("middlelib", params.get("middleID"));     //中间表
        // A new scheme always starts at version 1 and enabled, with the name equal to the number,
        // the caller's uid as creator and modifier, and the current server time for both
        // timestamps.
        bcmScheme.set("versionnumber", 1);                      //集成方案版本
        bcmScheme.set("effectivedate", startAndEndDate[0]);     //生效时间
        bcmScheme.set("expiringdate", startAndEndDate[1]);      //失效时间
        bcmScheme.set("description", "映射记录从t_bcm_dsmapping生成。");  //集成方案描述
        bcmScheme.set("modifier", params.get("uid"));           //修改人
        bcmScheme.set("creator", params.get("uid"));            //创建人
        bcmScheme.set("modifytime", TimeServiceHelper.now());   //修改时间
        bcmScheme.set("createtime", TimeServiceHelper.now());   //创建时间
        bcmScheme.set("enable", 1);                             //启用
        bcmScheme.set("status", 1);
        bcmScheme.set("location", params.get("locationName"));  //源位置信息

        return bcmScheme;
    }



    /**
     * @description: 集成方案分配公司
     */
    public static void assign(String modelId, String schemeId, String companyCode) {

        //根据体系ID获取体系编码
        String modelNumb = MemberReader.findModelNumberById(modelId);

        //根据体系编码与公司编码查询公司成员
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumb, "Entity", companyCode);

        // An id of -1 means no Entity member with this number exists under the model; the method
        // only logs and returns, so no assignment row is written.
        if (node.getId() == -1) {
            log.info("companyCode =  " + companyCode + " ，维度管理组织下无该公司编码，不进行分配；");
            return;
        } else {
            //写入公司
            List<DynamicObject> dyObjectList = new ArrayList<DynamicObject>();
            DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeassignentity");
            distribute.set("entity", node.getId());
            // The range is stored as the fixed code 10, along with the member's id and name, the
            // scheme and the model.
            distribute.set("range", "10");
            distribute.set("scheme", schemeId);
            distribute.set("model", modelId);
            distribute.set("textname", node.getName());

            dyObjectList.add(distribute);
            DynamicObject[] newdoc = dyObjectList.toArray(new DynamicObject[dyObjectList.size()]);
            // Exactly one record is saved per call, and nothing here checks for an existing
            // assignment of the same scheme and company.
            SaveServiceHelper.save(newdoc);
        }
    }



    /**
     * @description: 删除方案 方案分配记录 映射记录
     */
    public static void delete(List<Object> idList) {

        //删除方案主表
        QFilter filter = new QFilter("id", "in", idList);
        // The scheme headers go first; the later deletes reach dependent tables through their
        // scheme or schemeid fields, not through this table.
        DeleteServiceHelper.delete("bcm_isscheme", new QFilter[]{filter});

        //删除集成方案维度映射
        filter = new QFilter("scheme", "in", idList);
        // The dimension map ids must be collected before the bcm_isdimmap rows are deleted below,
        // because the mapping JSON rows are found only through dimmapid.
        DynamicObjectCollection maps = QueryServiceHelper.query("bcm_isdimmap", "id",
                new QFilter[]{filter});
        List<Long> mapids = new ArrayList<>();
        if (maps != null) {
            for (DynamicObject map : maps) {
                mapids.add(map.getLong("id"));
            }
        }
        QFilter dimmapfilter = new QFilter("dimmapid", "in", mapids);
        DeleteServiceHelper.delete("bcm_ismapjson", new QFilter[]{dimmapfilter});

        // The same scheme filter is reused for the assignment, dimension map and base entity list
        // tables.
        DeleteServiceHelper.delete("bcm_schemeassignentity", new QFilter[]{filter});

        DeleteServiceHelper.delete("bcm_isdimmap", new QFilter[]{filter});

        DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[]{filter});

        QFilter schemefilter = new QFilter("schemeid", "in", idList);

        // Single and group maps store the scheme under schemeid, which is why they need a separate
        // filter.
        DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[]{schemefilter});

        DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter[]{schemefilter});

    }

    /**
     * @description: 更新自动日志
     */
    private static void updateAutoLog(List<Object> idList) {

        QFilter filter = new QFilter("schemeid", "in", idList);
        // Only id and deal are loaded, which is enough to change the flag and save the rows back.
        DynamicObject[] logList = BusinessDataServiceHelper.load("bcm_isdimmap_autolog", "id,deal", new QFilter[]{filter});

        for (DynamicObject obj : logList) {
            obj.set("deal", "2");
        }

        SaveServiceHelper.save(logList);

    }


    /**
     * @description: 获取集成配置中【集成产品】类型为DI-BCM云集成的产品集合
     */
    public static List<String> getDIProduct() {
        List<String> diList = new ArrayList<>(4);
        // Four product numbers; the last two are also exactly what getDIExtProduct returns.
        diList.add(IntegrateProductEnum.DIProduct.getNumber());
        diList.add(IntegrateProductEnum.DIMIDProduct.getNumber());
        diList.add(IntegrateProductEnum.DIMIDEXProduct.getNumber());
        diList.add(IntegrateProductEnum.DIISCEXProduct.getNumber());
        return diList;
    }

    /**
     * @description: 获取BCM云集成扩展的产品集合
     */
    public static List<String> getDIExtProduct() {
        List<String> diList = new ArrayList<>(2);
        diList.add(IntegrateProductEnum.DIMIDEXProduct.getNumber());
        diList.add(IntegrateProductEnum.DIISCEXProduct.getNumber());
        return diList;
    }


}
