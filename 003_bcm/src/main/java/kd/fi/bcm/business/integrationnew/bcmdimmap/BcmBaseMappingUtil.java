/*
 * Fills a scheme's base-data maintenance list from the fields of its middle-library entity. Given
 * a scheme id, it loads the scheme's middlelib reference and uses that entity's number to look up
 * its metadata. It then builds one bcm_isbaseentlist row for each field and saves all the rows in
 * a single batch. The saved objects are returned in a successful ApiResult. An empty id returns a
 * failed result with code "-1" and does nothing else.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 向基础数据维护数据
 */
public class BcmBaseMappingUtil {

    private static Log log = LogFactory.getLog(BcmBaseMappingUtil.class);

    //方案实体
    public final static String BCM_ISSCHEME = "bcm_isscheme";

    //基础数据维护点子实体
    public static final String BCM_ISBASEENTLIST = "bcm_isbaseentlist";
    //核算维度实体
    public static final String BD_ASSTACTTYPE = "bd_asstacttype";


    /**
     * 在调用该方法之前，确保方案的基础属性信息已经赋值，中间库也已经确定，否则调用该方法无效
     *
     * @param schemeID 方案id
     */
    public static ApiResult doBcmBaseMap(String schemeID) {
        log.info("BcmBaseMappingUtil方法入参：" + schemeID);
        if (StringUtils.isEmpty(schemeID)) {
            return ApiResult.fail(ResManager.loadKDString("schemeID不能为空", "BcmBaseMappingUtil_0",
                    "fi-bcm-business",  new Object[0])
                    ,"-1");
        }

        // Long.valueOf throws NumberFormatException for a non-numeric id, and the exception is not
        // caught here.
        QFilter schemeFilter = new QFilter("id", "=", Long.valueOf(schemeID));
        //获取BCM方案对象
        DynamicObject schemeData = BusinessDataServiceHelper.loadSingle(BcmBaseMappingUtil.BCM_ISSCHEME, "id,middlelib", schemeFilter.toArray());
        //获取中间库标识
        DynamicObject metadata = schemeData.getDynamicObject("middlelib");
        // The middle library's number is also the entity type name used for the metadata lookup
        // below.
        String middle = metadata.getString("number");
        //new一个对象集合
        List<DynamicObject> dyList = new ArrayList<>();
        //查询这个实体上有哪些字段，每个字段的标识分别是啥,名字是啥
        EntityMetadataCache.getDataEntityType(middle).getAllFields().forEach((k, v) -> {
            // Each row records the field key as number and the field's display name as name. It
            // links back to both the scheme and the middle-library object.
            DynamicObject bcmBaseMapParams = BusinessDataServiceHelper.newDynamicObject(BcmBaseMappingUtil.BCM_ISBASEENTLIST);
            bcmBaseMapParams.set("number", k);
            String name = v.getDisplayName().toString();
            bcmBaseMapParams.set("name", name);
            bcmBaseMapParams.set("scheme", schemeData);
            bcmBaseMapParams.set("entityform", metadata);
            bcmBaseMapParams.set("entitynumber", middle);
            dyList.add(bcmBaseMapParams);
        });

        log.info("对应参数schemeID:" + schemeID + ";middle:" + middle + ";dyList:" + dyList.toString());

        //对象集合一次性批量保存
        Object[] saveDataList = SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));

        // The data is the array returned by the batch save; SchemeAutoTask casts it to Object[] to
        // pass it on.
        return ApiResult.success(saveDataList);
    }

}
