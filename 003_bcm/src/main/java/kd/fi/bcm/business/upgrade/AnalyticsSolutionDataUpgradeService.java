/*
 * Rewrites the member ids stored in the page, row and column dimension settings of every analytics
 * solution entry of the current model. readyUpgradeData loads all entries of the model and passes
 * each to updateProcessAndCurrency, which visits the three nested collections and remaps ids
 * through getRowOrColMem and updateId. A Process member id that is no longer in the process member
 * tree is replaced by the model's EIRpt member, and the Currency member PC is replaced by DC. Only
 * entries with at least one changed id are stamped with the current user and time and queued in
 * uppdateDys, which saveData then writes in one batch.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * description: 升级bcm_analyticssoluentry表中流程维度和币种维度的成员，
 * 不存在的流程成员->EIRpt
 * PC->DC
 */
public class AnalyticsSolutionDataUpgradeService extends AbstractUpgradeService{
    /**
     * Primary keys of all analytics solution entries that belong to the upgrade context's model.
     */
    List<Object> pks;
    /**
     * Entries whose member ids changed; stays null when the model has no entries, which saveData
     * checks for.
     */
    List<DynamicObject> uppdateDys;
    private String PAGE_DIM = "pagedim";
    private String ROW_DIM = "rowdim";
    private String COL_DIM = "coldim";
    public AnalyticsSolutionDataUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }
    /**
     * Relies on readyUpgradeData having filled uppdateDys; a null or empty list writes nothing.
     */
    @Override
    void saveData() {
        if (uppdateDys != null && !uppdateDys.isEmpty()) {
            SaveServiceHelper.update(uppdateDys.toArray(new DynamicObject[uppdateDys.size()]));
        }
    }

    @Override
    protected void readyUpgradeData() {
        pks = QueryServiceHelper.queryPrimaryKeys("bcm_analyticssoluentry", new QFilter("model", "=", context.getModelId()).toArray(), null, -1);
        if (!pks.isEmpty()){
            // Full objects are loaded because the nested pagedim, rowdim and coldim collections
            // are read and changed.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"));
            uppdateDys = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject object : dynamicObjects) {
                updateProcessAndCurrency(object);
            }
        }
    }


    /**
     * Each collection stores the dimension reference and the member id text under its own field
     * names, so the pair is chosen per collection before its rows are remapped.
     */
    private void updateProcessAndCurrency(DynamicObject object){
        List<String> list = Arrays.asList(new String[]{PAGE_DIM, ROW_DIM, COL_DIM});
        boolean flag = false;
        for (int i = 0; i < 3; i++) {
            String rangStr = list.get(i);
            DynamicObjectCollection collection = object.getDynamicObjectCollection(rangStr);
            String str = "";
            String idStr = "";
            if (PAGE_DIM.equals(rangStr)) {
                str = "dimid";
                idStr = "menberid";
            }
            if (ROW_DIM.equals(rangStr)) {
                str = "rowdimid";
                idStr = "rowmenberid";
            }
            if (COL_DIM.equals(rangStr)) {
                str = "columndimid";
                idStr = "columnmenberid";
            }
            for (DynamicObject dynamicObject : collection) {
                String rowOrColMem = getRowOrColMem(dynamicObject,idStr,str);
                // Only a real difference sets the row and flags the entry, so entries with nothing
                // to remap are never saved.
                if (!dynamicObject.getString(idStr).equalsIgnoreCase(rowOrColMem)){
                    dynamicObject.set(idStr, rowOrColMem);
                    flag = true;
                }
            }
        }
        if (flag){
            object.set("updateuserid", Long.valueOf(RequestContext.get().getUserId()));
            object.set("updatetime", TimeServiceHelper.now());
            uppdateDys.add(object);
        }
    }

    /**
     * Returns the member text unchanged when it is empty or the row has no dimension; the
     * dimension number decides which remapping updateId applies.
     */
    private String getRowOrColMem(DynamicObject dynamicObject,String idStr,String str){
        String s = dynamicObject.getString(idStr);
        if(StringUtils.isEmpty(s)){
            return s;
        }
        DynamicObject object = dynamicObject.getDynamicObject(str);
        if (object == null){
            return s;
        }
        String number = object.getString("number");
        // A page dimension row holds a single numeric id, so it is remapped as a whole.
        if ("dimid".equalsIgnoreCase(str)){
            s = updateId(Long.parseLong(s), number).toString();
        } else {
            // Row and column values are comma-separated items of the form id;text, and only items
            // with a part after the semicolon are remapped.
            String[] memList = s.split(",");
            boolean isOnlyOne = true;
            for (String mem : memList) {
                String[] temMem = mem.split(";");
                if (temMem.length>1) {
                    Long id = updateId(Long.parseLong(temMem[0]), number);
                    if (id.longValue()!=Long.parseLong(temMem[0])) {
                        // The first remapped item is rewritten in place and any later remapped
                        // item is removed, since it would map to the same member. Example:
                        // "11;a,12;b" with both Process ids missing becomes "E;a,12;b", then
                        // ",12;b" is dropped, leaving "E;a", where E is EIRpt's id.
                        if (isOnlyOne) {
                            s = s.replaceFirst(temMem[0], id.toString());
                            isOnlyOne = false;
                        } else {
                            s = s.replaceFirst("," + temMem[0] + ";" + temMem[1], "");
                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * Returns the id unchanged unless a replacement member is found, so a missing EIRpt or DC
     * member leaves the old id in place.
     */
    private Long updateId(Long id,String number){
        IDNumberTreeNode member = null;
        if ("Process".equalsIgnoreCase(number) && !QueryServiceHelper.exists("bcm_processmembertree", id)){
            member = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(context.getModelId()), "EIRpt");
        }
        if ("Currency".equalsIgnoreCase(number)) {
            IDNumberTreeNode currencyMemberById = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(context.getModelId()), id);
            if (currencyMemberById!=null && "PC".equalsIgnoreCase(currencyMemberById.getNumber())){
                member = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(context.getModelId()),"DC");
            }
        }
        if (member != null){
            id = member.getId();
        }
        return id;
    }
}
