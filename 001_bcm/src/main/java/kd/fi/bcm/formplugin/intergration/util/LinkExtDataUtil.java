/*
 * Finds and opens the extended data sync records of a data cell. getTotalDimStr builds a key
 * string from the cell's dimension members, in the order of the model's dimensions. existExtData
 * checks whether any record of the model carries that key. getLinkExtDataParameter builds a modal
 * list filtered to the same model and key, so the string passed to the last two must be built the
 * same way as the stored dimstr values.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataSaveService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Links a data cell to the extended data sync records ("bcm_extendsynlog") written for it.
 */
public class LinkExtDataUtil {

    private static final String SYN_LOG = "bcm_extendsynlog";

    /** Adjustment processes, whose records hold the entity as "entity_parent". */
    public static final List<String> processByAdj = ExtDataSaveService.processByAdj;

    private LinkExtDataUtil() {
    }

    /**
     * Gives the member's number, or number + '_' + parent number when a parent is found. For
     * example, member E02 under parent E01 gives "E02_E01", while a root gives just its own
     * number.
     */
    public static String parent2ChildEntity(Long modelId, long orgId) {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
        IDNumberTreeNode parent = node.getParent();
        return parent == null || parent == IDNumberTreeNode.NotFoundTreeNode ? node.getNumber() : node.getNumber() + '_' + parent.getNumber();
    }

    /** "Dim.member,..." over all dimensions of the model, as the sync records store it. */
    public static String getTotalDimStr(Map<String, String> dimMap, Long modelId) {
        List<String> parts = new ArrayList<>();
        // The loop runs over the model's dimension numbers, so the order of the parts follows that
        // map and not dimMap. A dimension absent from dimMap still gets a part, written as
        // "Dim.null".
        for (String dim : MemberReader.getDimNumberMapNameById(modelId).keySet()) {
            String member = dimMap.get(dim);
            // Process members EIRpt and ERAdj are written as IRpt and RAdj. Cells showing either
            // member of a pair therefore build the same key and find the same records.
            if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "EIRpt".equals(member)) {
                member = "IRpt";
            } else if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "ERAdj".equals(member)) {
                member = "RAdj";
            }
            parts.add(dim + '.' + member);
        }
        return String.join(",", parts);
    }

    public static boolean existExtData(String dimStr, Long modelId) {
        return QueryServiceHelper.exists(SYN_LOG, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimstr", "=", dimStr)});
    }

    public static ListShowParameter getLinkExtDataParameter(Long modelId, Map<String, String> dimMap, String dimStr) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(SYN_LOG);
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("拓展数据同步记录", "LinkExtDataUtil_0", "fi-bcm-formplugin"));
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dimstr", "=", dimStr));
        parameter.setListFilterParameter(new ListFilterParameter(filters, null));
        // Only model and dimStr filter the rows. The model id and the cell's whole member map
        // travel to the opened list as custom parameters.
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
        parameter.setCustomParam("dimMap", dimMap);
        return parameter;
    }
}
