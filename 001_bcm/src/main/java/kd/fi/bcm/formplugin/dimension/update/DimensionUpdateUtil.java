/*
 * Adds a missing preset member to an older model. Each method checks by model and number whether
 * the member exists, asks DimensionServiceHelper to build the member and tree records, saves them,
 * and adds the member to the model's OLAP cube when one exists. The existence check makes repeated
 * calls do nothing after the first success.
 */
package kd.fi.bcm.formplugin.dimension.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Adds preset members that models made by older versions lack, when their dimension is opened.
 */
public class DimensionUpdateUtil {

    private DimensionUpdateUtil() {
    }

    /** Adds ICOEntity (external companies) under ICTotal of the internal company dimension. */
    public static void createICOEntityNode(String modelId) {
        // A non-numeric id throws NumberFormatException before any query.
        long id = Long.parseLong(modelId);
        if (exists("bcm_icmembertree", id, "ICOEntity")) {
            return;
        }
        List<DynamicObject> members = new ArrayList<>();
        List<DynamicObject> trees = new ArrayList<>();
        // The helper fills the two lists; the map passed in is not read afterwards.
        DimensionServiceHelper.upgradeICMember(id, members, trees, new HashMap<>());
        save(id, members, trees, "InternalCompany", "ICOEntity", "ICTotal");
    }

    /** Adds CSTE (consolidated entry) under CT of the process dimension. */
    public static void createCSTEEntity(long modelId) {
        if (exists("bcm_processmembertree", modelId, "CSTE")) {
            return;
        }
        List<DynamicObject> members = new ArrayList<>();
        List<DynamicObject> trees = new ArrayList<>();
        DimensionServiceHelper.upgradeProcessMember(modelId, members, trees, new HashMap<>());
        save(modelId, members, trees, "Process", "CSTE", "CT");
    }

    private static boolean exists(String entity, long modelId, String number) {
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    private static void save(long modelId, List<DynamicObject> members, List<DynamicObject> trees, String dimNum, String number, String parentNum) {
        // When the helper built nothing, nothing is saved and the cube is left alone.
        if (members.isEmpty()) {
            return;
        }
        // Members are saved before their tree records.
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(trees.toArray(new DynamicObject[0]));
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Models without a cube get only the database records.
        if (OlapServiceHelper.isExistCube(modelNum)) {
            OlapServiceHelper.createMember(modelNum, dimNum, number, 1, parentNum);
        }
    }
}
