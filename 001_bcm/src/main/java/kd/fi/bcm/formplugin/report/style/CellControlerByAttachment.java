/*
 * Marks report cells that have an attachment with a corner label on the client spreadsheet.
 * controlStyle first clears any marks it set earlier. It then loads the attachment dimension
 * strings of type "1" for the current model and builds each data cell's full dimension combination
 * from its viewpoint, page, row and column members. Matching cells get a visible "A" mark. Marked
 * cells carry a "setCornerMark" user object in the cached spread model, which is how the next run
 * finds the marks to clear.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class CellControlerByAttachment {
    private AbstractMultiReportPlugin plugin;
    /**
     * Cell range that controlStyle scans for marks; set it through setRangeModel before calling
     * controlStyle, since it is passed straight to the sheet's range iteration.
     */
    private RangeModel rangeModel;

    public CellControlerByAttachment(AbstractMultiReportPlugin plugin){
        this.plugin = plugin;

    }

    public RangeModel getRangeModel() {
        return rangeModel;
    }

    public void setRangeModel(RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }

    /**
     * @param rangedetails [{"r":0,"c":0,"rc":1,"cc":1},{"r":1,"c":0,"rc":1,"cc":1}]
     * @param text corner mark text
     * @param vi whether the corner mark is visible
     */
    public static void setAttachmentMark(IClientViewProxy view, List<Map<String, Integer>> rangedetails, String text, boolean vi) {
        // An empty list sends nothing to the client. All given cells share one parameter entry, so
        // they get the same text and visibility; each range detail holds row r, column c and the
        // row and column counts rc and cc.
        if (!rangedetails.isEmpty()) {
            List<Map<String, Object>> parameters = new ArrayList<>(10);
            Map<String, Object> parameter = new HashMap<>(16);
            parameter.put("range", rangedetails.toArray());
            parameter.put("vi", vi);
            parameter.put("text", text);
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[]{0});
            parameters.add(parameter);
            if (!parameters.isEmpty()) {
                SpreadClientInvoker.invokeMethod(view, "setCornerMark", "report", parameters.toArray());
            }
        }

    }

    public void controlStyle() {
        // Clearing runs first so that cells which no longer match lose the mark set by an earlier
        // call.
        clearAttachmentMark();
        long modelId = plugin.getModelId();
        QFilter filter = new QFilter("noteinfo.model", "=", modelId);
        QFilter typeFilter = new QFilter("noteinfo.attachmenttype", "=", "1");
        QFilter[] filters = {filter, typeFilter};
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_chkattachment","noteinfo.dimensionstr", filters);

        // With no attachments of this type for the model there is nothing to mark, and the clear
        // step above has already hidden the old marks.
        if(dys == null || dys.isEmpty()) {
            return;
        }
        Set<String> strSet = new HashSet<>(16);
        for (DynamicObject dy : dys) {
            strSet.add(dy.getString("noteinfo.dimensionstr"));
        }
        // Maps dimension number to member number for the viewpoint and page dimensions; each
        // member list is paired with its dimension list by index, so the i-th member belongs to
        // the i-th dimension.
        Map<String, String> map = new HashMap<>(16);
        SpreadManager spreadManager = plugin.getSpreadModel();
        List<IDimension> viewpointList = spreadManager.getFilter().getViewPointDomain().getDimensions();
        List<IDimMember> viewMembList = spreadManager.getFilter().getViewPointDomain().getAllMembers();
        List<IDimension> pageList = spreadManager.getFilter().getPageDomain().getDimensions();
        List<IDimMember> pageMembList = spreadManager.getFilter().getPageDomain().getAllMembers();
        for (int i = 0; i < viewpointList.size(); i++) {
            map.put(viewpointList.get(i).getNumber(), viewMembList.get(i).getNumber());
        }
        for (int i = 0; i < pageList.size(); i++) {
            map.put(pageList.get(i).getNumber(), pageMembList.get(i).getNumber());
        }
        // 附注维度设置了币别需要考虑转换
        String curNum = map.get(DimEntityNumEnum.CURRENCY.getNumber());
        // When the currency member is EC or DC, it is replaced by the currency that
        // TransMemberUtil derives from the current report's entity and process. This happens only
        // if the entity exists in bcm_entitymembertree and the process member is found; otherwise
        // the member stays as it is.
        if (curNum != null) {
            Map<DimTypesEnum, Object> ids = plugin.getCurrentReportCommonParam("id");
            Long orgId = LongUtil.toLong(ids.get(DimTypesEnum.ENTITY));
            long processId = LongUtil.toLong(ids.get(DimTypesEnum.PROCESS));
            String modelNumber = MemberReader.findModelNumberById(modelId);
            if (StringUtils.isNotEmpty(curNum) && curNum.equals("EC") || curNum.equals("DC")) {
                IDNumberTreeNode numberTreeNode = MemberReader.findProcessMemberById(modelNumber, processId);
                if (QueryServiceHelper.exists("bcm_entitymembertree", orgId) && numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, numberTreeNode.getNumber(), curNum, 0L, 0L);
                    map.put(DimEntityNumEnum.CURRENCY.getNumber(), pair.p2);
                }
            }
        }
        List<Map<String, Integer>> rangedetails = new ArrayList<>(16);
        spreadManager.getBook().getSheet(0).iteratorRangeCells(rangeModel, cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            // Each cell gets its own map, so it only holds that cell's row and column members.
            Map<String, String> colRowmap = new HashMap<>(16);
            if (null != cell.getMemberFromUserObject()) {
                for (IDimMember iDimMember : cell.getMemberFromUserObject()) {
                    colRowmap.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
                }
            }
            // Viewpoint and page members go in first and the cell's own members second, so a row
            // or column member overrides the same dimension from the shared map; the combined
            // string must equal a stored attachment string exactly.
            DimensionCombination cellCombination = new DimensionCombination(modelId);
            cellCombination.putAll(map);
            cellCombination.putAll(colRowmap);
            if (strSet.contains(cellCombination.getDimensionCombineStr())) {
                Map<String, Integer> rangedetail = new HashMap<>(16);
                rangedetail.put("r", cell.getRow());
                rangedetail.put("c", cell.getCol());
                rangedetail.put("rc", 1);
                rangedetail.put("cc", 1);
                // The flag is kept in the cell's user object so that clearAttachmentMark can find
                // this cell later; it lasts only because the spread model is cached below.
                cell.setUserObject("setCornerMark", true);
                rangedetails.add(rangedetail);
            }
        });
        setAttachmentMark(plugin.getClientViewProxy(), rangedetails,"A", true);
        // Caching keeps the setCornerMark flags set above in the stored spread model.
        plugin.cacheSpreadModel(spreadManager);
    }

    private void clearAttachmentMark() {
        List<Map<String, Integer>> clearRangedetails = new ArrayList<>(16);
        SpreadManager spreadManager = plugin.getSpreadModel();
        // Scans every cell of the first sheet, not just rangeModel, so marks outside the current
        // range are cleared too; each flagged data cell is unflagged and its mark is sent hidden
        // with empty text.
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            if ((boolean) cell.getUserObject("setCornerMark", false)){
                Map<String, Integer> rangedetail = new HashMap<>(16);
                rangedetail.put("r", cell.getRow());
                rangedetail.put("c", cell.getCol());
                rangedetail.put("rc", 1);
                rangedetail.put("cc", 1);
                cell.removeUserObject("setCornerMark");
                clearRangedetails.add(rangedetail);
            }

        });
        setAttachmentMark(plugin.getClientViewProxy(), clearRangedetails, "", false);
        plugin.cacheSpreadModel(spreadManager);
    }
}
