/*
 * Loads check-template detail rows for a set of entry ids and indexes them for lookup by sign and
 * entry id. The constructor runs the same load twice, once for the plain detail columns and once
 * for the elim-prefixed ones, and keeps the results in two separate maps. Each load follows one
 * path: query the rows, turn each row into a CheckTmplEntryDetail, then group by sign and then by
 * entry id. getDetailByEntryAndDimKey reads from whichever map the isElim flag selects.
 */
package kd.fi.bcm.business.check.entrydetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 核对数检查比对数据
 */
public class CheckTmplDetailModel {

    /**
     * Outer key is the detail sign, inner key is the entry id, and each value holds that entry's
     * details carrying that sign.
     */
    protected Map<String, Map<Long, List<CheckTmplEntryDetail>>> groupByDetail ;
    protected Map<String, Map<Long, List<CheckTmplEntryDetail>>> elimGroupByDetail ;

    /**
     * Leaves both maps null, so a subclass must fill them before getDetailByEntryAndDimKey is
     * called.
     */
    protected CheckTmplDetailModel() {}

    public CheckTmplDetailModel(Set<Long> entryIds){
        groupByDetail = getGroupData("bcm_checktmpl", entryIds, false);
        elimGroupByDetail = getGroupData("bcm_checktmpl", entryIds, true);
    }

    /**
     * Returns null when no row carries dimKey, or when the sign exists but not for entryId.
     */
    public  List<CheckTmplEntryDetail> getDetailByEntryAndDimKey(Long entryId, String dimKey, boolean isElim) {
        // isElim only chooses which of the two maps is searched; the lookup steps are the same for
        // both.
        Map<Long, List<CheckTmplEntryDetail>> byEntry = (isElim ? elimGroupByDetail : groupByDetail).get(dimKey);
        return byEntry == null ? null : byEntry.get(entryId);
    }

    private  Map<String, Map<Long, List<CheckTmplEntryDetail>>> getGroupData(String entity, Set<Long> entryIds, boolean isElim){
        DynamicObjectCollection userDefines = loadDetailData(entity, entryIds, isElim);
        List<CheckTmplEntryDetail> details = transferToListFromDyCollection(userDefines, isElim);
        // The nested groupingBy gives, for example, rows (sign S, entry 1), (S, 2) and (S, 1) as
        // {S: {1: [two rows], 2: [one row]}}.
        return details.stream()
                .collect(Collectors.groupingBy(CheckTmplEntryDetail::getSign,
                        Collectors.groupingBy(CheckTmplEntryDetail::getEntryId)));
    }


    private List<CheckTmplEntryDetail> transferToListFromDyCollection(DynamicObjectCollection collection, boolean isElim) {
        List<CheckTmplEntryDetail> list = new ArrayList<>(10);
        collection.forEach(e -> {
            CheckTmplEntryDetail detail = new CheckTmplEntryDetail();
            // With isElim the dimension, member, sign and scope values are read from columns
            // prefixed with "elim", matching the aliases built in loadDetailData; id, entry id and
            // seq are never prefixed.
            String preKey = "";
            if(isElim){
                preKey = "elim";
            }
            detail.setId(e.getLong("id"));
            detail.setEntryId(e.getLong("entryid"));
            detail.setDimensionId(e.getLong( preKey + "dimension"));
            detail.setMemberTreeId(e.getLong(preKey + "memberid"));
            detail.setSign(e.getString(preKey + "sign"));
            detail.setScope(e.getInt(preKey + "scope"));
            detail.setSeq(e.getInt("seq"));
            list.add(detail);
        });
        return list;
    }

    public DynamicObjectCollection loadDetailData(String entity, Set<Long> entryIds, boolean isElim) {
        QFBuilder qfBuilder  = new QFBuilder();
        qfBuilder.add(new QFilter("entryentity.id", "in", entryIds));
        String preKey = "";
        if(isElim){
            preKey = "elim";
        }
        // With isElim true, the first field reads entryentity.elimdetailscope.id as id and the
        // third reads entryentity.elimdetailscope.elimdimension as elimdimension. The aliases keep
        // the prefix so that both variants can be read back through the same preKey.
        String selectFields = String.format("entryentity.%sdetailscope.id as id,", preKey)
                +  "entryentity.id as entryId,"
                + String.format("entryentity.%s%s.%sdimension as %sdimension,", preKey, "detailscope", preKey, preKey)
                + String.format("entryentity.%s%s.%smemberid as %smemberid,", preKey, "detailscope", preKey, preKey)
                + String.format("entryentity.%s%s.seq as seq,", preKey, "detailscope")
                + String.format("entryentity.%s%s.%ssign as %ssign,", preKey, "detailscope", preKey, preKey)
                + String.format("entryentity.%s%s.%sscope as %sscope", preKey,  "detailscope", preKey, preKey);
        return  QueryServiceHelper.query(entity, selectFields, qfBuilder.toArray());
    }


}
