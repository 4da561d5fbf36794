/*
 * Creates a model's first permission record and assigns fact-table dimension columns to the
 * model's optional dimensions. Both permission methods build a bcm_modelperm object with one
 * bos_user entry, fill base info through DimensionServiceHelper, then write it with
 * BusinessDataWriter. The public variant also returns the saved id. updataDefindDimMap reads the
 * model's defineddim flags and saves each selected dimension's fieldmapped value, one save per
 * dimension.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;

public class InitModelServiceHelper {

    /**
     * 维度映射到facts表字段上的映射规则。
     */
    private static String[] map = new String[] { "dim1", "dim2", "dim3" };

    /**
     * 权限预置,初始化
     * 
     * @param model
     *            切换模型
     */
    public static void preSetModelPerm(DynamicObject model) {

        RequestContext tx = RequestContext.get();

        DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        modelPerm.set("model", model);

        // The name is looked up by getCurrUserId, whereas the entry user below is keyed by
        // getUserId.
        modelPerm.set("username", findUserNameById(tx.getCurrUserId()));
        DimensionServiceHelper.initObject4BaseInfo(modelPerm);

        DynamicObjectCollection modelpermentry = modelPerm
                .getDynamicObjectCollection("modelpermentry");
        DynamicObject entry = modelpermentry.addNew();
        entry.set("etype", "bos_user");

        // Only the id is set on this bos_user object, so the entry refers to the user by id
        // without loading its other fields.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", tx.getUserId());
        entry.set("eusers", user);
        entry.set("seq", 1);

        BusinessDataWriter.save(modelPerm.getDynamicObjectType(), new DynamicObject[] { modelPerm });

    }

    /**
     * Loads only the name column of the bos_user row whose id matches, and returns its raw value.
     */
    private static Object findUserNameById(long currUserId) {
        QFilter qf = new QFilter("id", QCP.equals, currUserId);
        DynamicObject userName = BusinessDataServiceHelper.loadSingle("bos_user", "name",
                qf.toArray());

        return userName.get("name");
    }

    /**
     * 权限预置,初始化
     * 
     * @param model
     *            切换模型
     */
    public static long preSetPublicModelPerm(DynamicObject model) {
        // The user is read from cache with id and name only, and this same object supplies both
        // username and the entry's eusers value.
        Long userid = LongUtil.toLong(RequestContext.get().getUserId());

        QFilter qf = new QFilter("id", QCP.equals, userid);

        StringBuilder selectProperties = new StringBuilder();
        selectProperties.append("id,name");

        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                selectProperties.toString(), new QFilter[] { qf });

        DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        modelPerm.set("model", model);

        modelPerm.set("username", user.getString("name"));
        DimensionServiceHelper.initObject4BaseInfo(modelPerm);

        DynamicObjectCollection modelpermentry = modelPerm
                .getDynamicObjectCollection("modelpermentry");
        DynamicObject entry = modelpermentry.addNew();

        entry.set("etype", "bos_user");
        entry.set("eusers", user);
        entry.set("seq", 1);

        BusinessDataWriter.save(modelPerm.getDynamicObjectType(), new DynamicObject[] { modelPerm });
        // The id is read after the write, so the caller gets the identifier of the stored
        // permission record.
        return modelPerm.getLong("id");
    }

    /**
     * Each digit found in defineddim enables one dimension: 1 Project, 2 BusinessPartner, 3
     * MultiBook. index advances only for enabled ones, so columns are handed out in that order
     * without gaps. For defineddim "13", Project gets dim1 and MultiBook gets dim2.
     */
    public static void updataDefindDimMap(DynamicObject model) {
        String defineddim = model.getString("defineddim");
        // Limits every dimension lookup below to this model.
        QFilter qm = new QFilter("model", QCP.equals, model.get("id"));
        int index = 0;
        if (defineddim.contains("1")) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "fieldmapped",
                    new QFilter[] { new QFilter("number", QCP.equals, SysDimensionEnum.Project.getNumber()), qm });
            obj.set("fieldmapped", map[index++]);
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }

        if (defineddim.contains("2")) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "fieldmapped",
                    new QFilter[] { new QFilter("number", QCP.equals, SysDimensionEnum.BusinessPartner.getNumber()), qm });
            obj.set("fieldmapped", map[index++]);
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }

        if (defineddim.contains("3")) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "fieldmapped",
                    new QFilter[] { new QFilter("number", QCP.equals, SysDimensionEnum.MultiBook.getNumber()), qm });
            obj.set("fieldmapped", map[index++]);
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }
    }
}
