/*
 * Turns a BCM-to-EAS integration scheme into a list of MappingModel entries. Each entry pairs one
 * full set of target dimension members with the source-side relations needed to fetch its value.
 * convert reads the scheme's combination rows and narrows them by the report items and data
 * elements passed in the context. It then loads member mappings, report item mappings and per-row
 * source mappings through QueryServiceHelper. For every row it expands target members marked
 * DefaultAll, crosses the result with the Cartesian product of entity, currency, report type,
 * year, period and report period members, and builds one model per combination.
 */
package kd.fi.bcm.business.integration.converter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.IntegrationConstant;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.integration.model.MappingModel;
import kd.fi.bcm.business.integration.model.RelationModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.EASCslDimTypesEnum;
import kd.fi.bcm.common.enums.integration.RelationEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 集成EAS方案的维度转换器<br>
 */
public class Bcm2EasSchemeConverter implements IConverter {


    /**
     * Result size is the sum, over kept rows, of header combinations times target-member
     * combinations. For example, a row where one target column expands to 3 members, with 2
     * entities, 2 periods and one member for every other header dimension, yields 2 × 2 × 3 = 12
     * models. Lookups that do not depend on a row run once before the loop. The DefaultAll
     * expansion query on bcm_dimmembwelkin and getSrc2TarColumn run inside it.
     */
    @Override
    public List<MappingModel> convert(IIntegrationContext ctx) {
        List<MappingModel> result = new ArrayList<>();
        // p1 of the scheme pair is used as the scheme id in every query filter below.
        Long schemeid = ctx.getScheme().p1;

        // Dimension numbers of the model, used only to decide which unmapped source dimensions
        // receive a global default value.
        List<String> allDims= ctx.getDimAll();
        //目标维成员组合
        DynamicObjectCollection tarAndSrcDimMembers = getRowByRptItem(ctx);
        // Data element narrowing runs on the rows already kept by the report item filter, so a row
        // must pass both. Each step throws KDBizException when nothing remains.
        tarAndSrcDimMembers= getRowByDataelement(ctx, tarAndSrcDimMembers);
        //维度成员映射关系
        List<RelationModel> dimMemberMappingList = queryMemberMapping(ctx);
        //报表项目成员映射 (map的key是组合行id,value是报表项目和源维成员的映射)
        Map<String, RelationModel> accountMemberMap = queryAccountMemberMapping(schemeid);
        // Target columns numbered above 1, sorted by column number. Position i here is paired with
        // PRESET_DIMS entry i+1 when rows are read in the loop below.
        DynamicObjectCollection needHandleTarDims =getNeedTarDims(schemeid);
        //源维需要特殊处理的维度
        DynamicObjectCollection needHandleSrcDims =getNeedSrcDims(schemeid);
        //年期间报表范围筛选的笛卡尔积
        List<List<String>> memberFilterCombines =getDimsCombine(dimMemberMappingList);


        //取出组合行id
        List<String> entryentityid = new ArrayList<>();
        // Ids of the kept combination rows, used to scope both the per-row source mappings and the
        // member id lookup.
        tarAndSrcDimMembers.forEach(e -> entryentityid.add(e.getString("entryentity.id")));
        //根据组合ID查询对应行-需要特殊处理维对--对应的 BCM 系统里面成员
        //key为组合成员的id，value为该组合需要特殊处理的维度和成员
        Map<String,List<RelationModel>> otherMembersFromCom =getOtherMemberMappingFromCom(schemeid,entryentityid,needHandleSrcDims);

        //目标维特殊处理
        Map<String,String> tarMemberNums = getTarMemberNumbers(tarAndSrcDimMembers, entryentityid);
        // Member numbers of the form <target dimension number>DefaultAll. A row member with such a
        // number is expanded into many members instead of being used as is.
        String[] specialNumber = getSpecialTarDimNumber(schemeid);

        //审计线索
        RelationModel audittrial = null;
        boolean isExistAuditTrailDimension = false;
        // The audit trail relation is added to every header map only when the model has an audit
        // trail dimension. Its default item comes from the scheme's mapping.
        if(MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(ctx.getModel().p1))){
            audittrial = getAudittrialModel(schemeid);
            isExistAuditTrailDimension = true;
        }
        //全局条件默认值需求处理
        DynamicObjectCollection ignoreSrcDims  = getIgnoreSrcDims(schemeid);
        // Source dimension mappings grouped by the same key as entryentity.tagdim. They are read
        // only when a DefaultAll target member is expanded.
        Map<String, List<DynamicObject>> srcDimsofTarDim=SchemeConverter.getSrcDimsOfTarDim(schemeid);


        // Each kept row builds temp, holding one list of candidate pairs per target column, which
        // descartes then expands into tempResult.
        for (DynamicObject rowObj : tarAndSrcDimMembers) {
            //tempResult为目标维的笛卡尔积
            //temp为目标维
            List<List<Pair<String, String>>> tempResult = new ArrayList<>();
            List<List<Pair<String, String>>> temp = new ArrayList<>();

            // Entry i+1 is read for target column i, so the first PRESET_DIMS entry is never read
            // in this loop.
            List<String> dims = IntegrationConstant.PRESET_DIMS;

            for (int i=0;i<needHandleTarDims.size();i++){
                // A target column is expanded when it is empty (null or "0") or when its member
                // number is one of the DefaultAll numbers.
                if(rowObj.get(dims.get(i+1)) == null || rowObj.getString(dims.get(i+1)).equals("0") || isSpecialMember(tarMemberNums.get(rowObj.getString(dims.get(i+1))), specialNumber)){
                    //当前维为空 或者 需要特殊处理
                    List<Pair<String, String>> list_e = new ArrayList<>();
                    // An empty target column becomes a single pair with an empty member. It still
                    // fills one slot in every combination, which keeps later slot positions
                    // aligned with the column order.
                    if(rowObj.get(dims.get(i+1)) == null || rowObj.getString(dims.get(i+1)).equals("0")){
                        //目标成员为空
                        list_e.add(Pair.onePair(needHandleTarDims.get(i).getString("entryentity.tagdim.number"), ""));
                        temp.add(list_e);
                    }else{
                        // DefaultAll case: every target member mapped for this target dimension in
                        // the scheme becomes a candidate.
                        List<Pair<String, String>>  list_e1 = new ArrayList<>();
                        QFBuilder qfilter = new QFBuilder();
                        qfilter.add("scheme", "=", schemeid);
                        qfilter.add("tagdim", "=", needHandleTarDims.get(i).getString("entryentity.tagdim"));
                        List<DynamicObject> srcDimOfTarDim = srcDimsofTarDim.get(needHandleTarDims.get(i).getString("entryentity.tagdim"));
                        // Only the first source column of this row that is filled (not null and
                        // not "0") narrows the query to that source dimension. The break stops
                        // after it. When none is filled, the query is not narrowed by source
                        // dimension.
                        for (DynamicObject db : srcDimOfTarDim) {
                            if(rowObj.get("entryentity.srcdim"+db.getString("entryentity.srctocombine")) != null && !rowObj.get("entryentity.srcdim"+db.getString("entryentity.srctocombine")).equals("0")){
                                qfilter.add("srcdim", "=", db.getString("entryentity.srcdim"));
                                break;
                            }
                        }

                        // When data element numbers are passed in the context, a DefaultAll data
                        // element expands only to those chosen elements.
                        List<String> dataelements = (List<String>) ctx.getParam().getCustomParam().get("dataElementNumbers");
                        boolean isEquals = EASCslDimTypesEnum.DATAELEMENT.getNumber().equals(needHandleTarDims.get(i).getString("entryentity.tagdim.number"));

                        if(isEquals && (dataelements != null) && (!dataelements.isEmpty())){
                            //取数类型在规则的目标维中 过滤掉类型下未选择的成员
                            qfilter.add("entryentity.tagdimmembnumber", "in", dataelements);
                        }

                        // One candidate pair is added per returned entry row, in query order, all
                        // tagged with the target dimension number.
                        DynamicObjectCollection members = QueryServiceHelper.query("bcm_dimmembwelkin", "entryentity.tagdimmembnumber", qfilter.toArray());
                        for (DynamicObject m : members) {
                            list_e1.add(Pair.onePair(needHandleTarDims.get(i).getString("entryentity.tagdim.number"),  m.getString("entryentity.tagdimmembnumber")));
                        }
                        temp.add(list_e1);
                    }
                }else {
                    //正常处理
                    List<Pair<String, String>>  list_e = new ArrayList<>();
                    // Normal case: the member id stored in the row is translated to its number
                    // through tarMemberNums.
                    list_e.add(Pair.onePair(needHandleTarDims.get(i).getString("entryentity.tagdim.number"), tarMemberNums.get(rowObj.getString(dims.get(i+1)))));
                    temp.add(list_e);
                }
            }
            // Per the comment above, tempResult receives the Cartesian product of temp, one pair
            // per slot. For example, slots [[(D1,a),(D1,b)],[(D2,c)]] give [(D1,a),(D2,c)] and
            // [(D1,b),(D2,c)].
            SchemeConverter.descartes(temp, tempResult, 0, new ArrayList<>());

            //前序部分不用每条笛卡尔都重复计算
            for (List<String> memberFilterCombine : memberFilterCombines) {
                //表头维：实体、币别、报表项目、年、期间、报表周期、报表类型
                List<Pair<String, String>> tagDimsMember_front = new ArrayList<>();
                // A plusminus of 0 keeps the sign (factor 1); any other value flips it (factor
                // -1).
                int factor = rowObj.getInt("entryentity.plusminus") == 0 ? 1 : -1;
                // Indexes follow the slot order built in getDimsCombine: 0 entity, 1 currency, 2
                // report type, 3 year, 4 period, 5 report period. That is why ReportType reads
                // index 2 below.
                tagDimsMember_front.add(Pair.onePair("Entity",memberFilterCombine.get(0)));
                tagDimsMember_front.add(Pair.onePair("Currency",memberFilterCombine.get(1)));
                // The report item comes from the row's first target column, not from the header
                // combination.
                tagDimsMember_front.add(Pair.onePair("RptItem", tarMemberNums.get(rowObj.getString("entryentity.tagdim1"))));

                tagDimsMember_front.add(Pair.onePair("Year",memberFilterCombine.get(3)));
                tagDimsMember_front.add(Pair.onePair("Period",memberFilterCombine.get(4)));
                tagDimsMember_front.add(Pair.onePair("ReportPeriod",memberFilterCombine.get(5)));
                tagDimsMember_front.add(Pair.onePair("ReportType",memberFilterCombine.get(2)));

                //表头维映射
                Map<String, RelationModel> oneCombineSrc_front = new HashMap<>();
                // Each header dimension other than the report item takes the first member mapping
                // whose target dimension and member both match, keyed by that mapping's source
                // dimension. A header member with no matching mapping adds nothing.
                tagDimsMember_front.forEach(tardim_front -> {
                    if(!EASCslDimTypesEnum.RPTITEM.getNumber().equals(tardim_front.p1)){
                        for(RelationModel srcModel1 : dimMemberMappingList){
                            if(srcModel1.getDim().equals(tardim_front.p1) && srcModel1.getMember().equals(tardim_front.p2)){
                                oneCombineSrc_front.put(srcModel1.getSrcDim(), srcModel1);
                                break;
                            }
                        }
                    }else {
                        // The report item uses the relation built for this row id by
                        // queryAccountMemberMapping.
                        RelationModel accountSrcModel = accountMemberMap.get(rowObj.getString("entryentity.id"));
                        oneCombineSrc_front.put(accountSrcModel.getSrcDim(), accountSrcModel);
                    }
                });
                // This is put after the header mappings, so it replaces any header entry keyed by
                // the audit trail dimension number.
                if(isExistAuditTrailDimension){
                    oneCombineSrc_front.put(DimTypesEnum.AUDITTRIAL.getNumber(), audittrial);
                }

                // Source dimensions mapped to no target get an Equal relation to their default
                // item, but only when the model's dimension list contains them. This also replaces
                // a header entry with the same source dimension key.
                for (DynamicObject notHaveDim : ignoreSrcDims) {
                    for (int i = 0; i < allDims.size(); i++) {
                        String srcdim = notHaveDim.getString("entryentity.srcdim.number");
                        if(srcdim.equals(allDims.get(i))){
                            //全局条件默认值
                            List<String> defaultItem= new ArrayList<>();
                            defaultItem.add(notHaveDim.getString("entryentity.defaultitemnumber"));
                            oneCombineSrc_front.put(srcdim, new RelationModel(null, null, srcdim, RelationEnum.Equal, defaultItem));
                        }
                    }
                }

                // Each target-member combination is prefixed with the seven header pairs, so
                // members holds the headers first, then one pair per target column.
                for(List<Pair<String,String>> list : tempResult){
                    List<Pair<String,String>> members =new ArrayList<>();
                    members.addAll(tagDimsMember_front);
                    members.addAll(list);

                    // Built fresh for each combination because the DefaultAll branch depends on
                    // the expanded member in list.
                    Map<String, RelationModel> oneCombineSrc_behind = new HashMap<>();
                    //后序部处理的维成员映射按笛卡尔积拼接

                    for(int j=0;j<needHandleSrcDims.size();j++){
                        boolean isSpecialMember =false;
                        int tarcolnum=0;

                        // Target columns fed by this source dimension's combine position. The loop
                        // checks whether any filled one holds a DefaultAll member.
                        DynamicObjectCollection tarCols=getSrc2TarColumn(schemeid,needHandleSrcDims.get(j).getInt("entryentity.srctocombine"));
                        for(DynamicObject tarcol:tarCols){
                            if(rowObj.getString("entryentity.tagdim" + tarcol.getInt("entryentity.tagtocombine"))==null){
                                continue;
                            }
                            // Target column n maps to slot n - 2 of list; for example, column 4
                            // gives slot 2. After the loop, tarcolnum holds the DefaultAll column,
                            // or the last filled column checked when none is special.
                            tarcolnum=tarcol.getInt("entryentity.tagtocombine")-2;
                            String tarMemberNum = tarMemberNums.get(rowObj.getString("entryentity.tagdim" + tarcol.getInt("entryentity.tagtocombine")));
                            if(isSpecialMember(tarMemberNum, specialNumber)){
                                isSpecialMember = true;
                                break;
                            }
                        }

                        // isNull is true when the row's source column for this dimension is
                        // present; isEquals is true when that column is not "0".
                        boolean isNull = rowObj.getString("entryentity.srcdim" + needHandleSrcDims.get(j).getString("entryentity.srctocombine"))!=null;
                        boolean isEquals = !"0".equals(rowObj.getString("entryentity.srcdim" + needHandleSrcDims.get(j).getString("entryentity.srctocombine")));

                        // For a filled source column with an ordinary target, the row's own source
                        // mapping for this source dimension is taken from otherMembersFromCom.
                        if(isNull && isEquals && !isSpecialMember){
                            List<RelationModel>currentRowRelationModel=otherMembersFromCom.get(rowObj.getString("entryentity.id"));
                            for(RelationModel srcModel:currentRowRelationModel){
                                if(srcModel.getSrcDim().equals(needHandleSrcDims.get(j).getString("entryentity.srcdim.number"))){
                                    oneCombineSrc_behind.put(srcModel.getSrcDim(), srcModel);
                                    break;
                                }
                            }
                        }else if(isNull && isEquals && isSpecialMember){
                            // For a filled source column feeding a DefaultAll target, the first
                            // member mapping whose target member equals the expanded member in
                            // slot tarcolnum is used, keyed by that mapping's source dimension.
                            for(RelationModel srcModel:dimMemberMappingList){
                                if(srcModel.getMember().equals(list.get(tarcolnum).p2)){
                                    oneCombineSrc_behind.put(srcModel.getSrcDim(), srcModel);
                                    break;
                                }
                            }
                        }else {
                            // For an empty source column, only MyCompany gets an entry. It copies
                            // the relation and source members of the Entity header mapping. Other
                            // empty source dimensions get no entry here.
                            if(needHandleSrcDims.get(j).getString("entryentity.srcdim.number").equals(PresetConstant.MYCOMPANY_DIM)){
                                RelationEnum relation = oneCombineSrc_front.get(PresetConstant.ENTITY_DIM).getRelation();
                                List<String> srcMembers = oneCombineSrc_front.get(PresetConstant.ENTITY_DIM).getSrcMembers();
                                RelationModel rm = new RelationModel(null, null, PresetConstant.MYCOMPANY_DIM, relation, srcMembers);
                                oneCombineSrc_behind.put(PresetConstant.MYCOMPANY_DIM, rm);
                            }
                        }

                    }
                    // Behind entries are added last, so they overwrite front entries that share a
                    // source dimension key.
                    Map<String, RelationModel> oneCombineSrc_all = new HashMap<>();
                    oneCombineSrc_all.putAll(oneCombineSrc_front);
                    oneCombineSrc_all.putAll(oneCombineSrc_behind);

                    //是否浮动，浮动项，文本展开
                    boolean isfloat = rowObj.getBoolean("entryentity.isfloat");
                    String floatItem = rowObj.getString("entryentity.floatitem.number");
                    String textSpread = rowObj.getString("entryentity.textspread.number");

                    // The first argument is 0 for every model built here. Factor and float
                    // settings are shared by all models of the row.
                    MappingModel mappingModel = new MappingModel(0, members, oneCombineSrc_all, factor, isfloat, floatItem, textSpread);

                    result.add(mappingModel);
                }
            }

        }

        return result;
    }

    /**
     * Maps target member ids to member numbers. Ids are gathered from every PRESET_DIMS column of
     * every row, skipping the value "0", then looked up in bcm_srcdimmembentry limited to the kept
     * row ids. When one id appears in several entries, the last returned number wins. An id
     * without any record is absent from the map, so callers get null for it.
     */
    private Map<String, String> getTarMemberNumbers(DynamicObjectCollection tarAndSrcDimMembers, List<String> entryentityid) {
        Set<String> tarMemberIds = new HashSet<>();
        for(DynamicObject oneRow : tarAndSrcDimMembers) {
            for(String tardim : IntegrationConstant.PRESET_DIMS) {
                if (!"0".equals(oneRow.getString(tardim))) {
                    tarMemberIds.add(oneRow.getString(tardim));
                }
            }
        }

        QFilter tarMemberIdsQF = new QFilter("tagdimmemb", "in", tarMemberIds);
        QFilter entryidsQF = new QFilter("dimmembentry", "in", entryentityid);
        DynamicObjectCollection tarMembers = QueryServiceHelper.query("bcm_srcdimmembentry", "tagdimmemb, tagdimmembnumber", new QFilter[]{tarMemberIdsQF, entryidsQF});
        Map<String,String> tarMemberNums = new HashMap<>();
        for(DynamicObject tarMember : tarMembers) {
            tarMemberNums.put(tarMember.getString("tagdimmemb"),tarMember.getString("tagdimmembnumber"));
        }
        return tarMemberNums;
    }

    /**
     * Loads the scheme's combination rows with the getSelector fields. When report item numbers
     * are passed, they are resolved to ds_rptitem ids, and only rows whose first target column
     * holds one of those ids are kept. An empty result raises KDBizException.
     */
    private DynamicObjectCollection getRowByRptItem(IIntegrationContext ctx) {
        //根据报表项目过滤出新规则
        QFBuilder qb = new QFBuilder();
        qb.add("scheme", "=", ctx.getScheme().p1);
        List<String> rptitems = (List<String>)ctx.getParam().getCustomParam().get("rptItemNumbers");
        if(rptitems != null && (!rptitems.isEmpty())){
            QFilter qfb = new QFilter("number", "in", rptitems);
            DynamicObjectCollection rptItems = QueryServiceHelper.query("ds_rptitem", "id", new QFilter[]{qfb});
            List<String> rptitemids = new ArrayList<>();
            rptItems.forEach(rptitem ->{
                rptitemids.add(rptitem.getString("id"));
            });
            qb.add("entryentity.tagdim1", "in", rptitemids);

        }
        DynamicObjectCollection tarAndSrcDimMembers =QueryServiceHelper.query("bcm_dimcombwelkin", getSelector(), qb.toArray());
        if(tarAndSrcDimMembers.size()==0){
            throw new KDBizException(ResManager.loadKDString("采集时缺少有效的报表项目参数","Bcm2EasSchemeConverter_0",
                    "fi-bcm-business", new Object[0]));
        }
        return tarAndSrcDimMembers;
    }

    /**
     * Returns the rows unchanged when no data element numbers are passed. Otherwise it finds the
     * data element's target column through getNumByTarNumber. A row is kept when that column holds
     * one of the chosen elements' ds_dataelement ids, or holds the row's own <data element
     * number>DefaultAll member id.
     */
    private DynamicObjectCollection getRowByDataelement(IIntegrationContext ctx, DynamicObjectCollection tarAndSrcDimMembers) {
        List<String> dataelements = (List<String>)ctx.getParam().getCustomParam().get("dataElementNumbers");
        if(dataelements != null && (!dataelements.isEmpty())){
            int num = getNumByTarNumber(ctx.getScheme().p1,EASCslDimTypesEnum.DATAELEMENT.getNumber());
            QFilter specialnumber = new QFilter("tagdimmembnumber", "=", EASCslDimTypesEnum.DATAELEMENT.getNumber()+"DefaultAll");
            List<String> entryids = new ArrayList<>();
            tarAndSrcDimMembers.forEach(t -> {
                entryids.add(t.getString("entryentity.id"));
            });
            QFilter entryidqf = new QFilter("dimmembentry", "in", entryids);
            // Maps each row id to the id of its DefaultAll data element member, only for rows that
            // have such a source entry.
            DynamicObjectCollection specialObjs = QueryServiceHelper.query("bcm_srcdimmembentry", "dimmembentry, tagdimmemb", new QFilter[]{specialnumber, entryidqf});
            Map<String, String> entrytotag = new HashMap<>();
            specialObjs.forEach(s -> {
                entrytotag.put(s.getString("dimmembentry"), s.getString("tagdimmemb"));
            });
            //根据取数类型过滤出新规则
            QFilter qfb = new QFilter("number", "in", dataelements);
            DynamicObjectCollection dataElements = QueryServiceHelper.query("ds_dataelement", "id", new QFilter[]{qfb});
            List<String> dataelementids = new ArrayList<>();
            dataElements.forEach(dataelement ->{
                dataelementids.add(dataelement.getString("id"));
            });
            DynamicObjectCollection needRows = new DynamicObjectCollection();
            // The break adds a row at most once. If no chosen number resolves to an id, the inner
            // loop never runs, so even DefaultAll rows are dropped and the exception below is
            // thrown.
            for (DynamicObject tar : tarAndSrcDimMembers) {
                for (String dataelementid : dataelementids) {
                    if(dataelementid.equals(tar.getString("entryentity.tagdim" + num))
                            ||
                            (entrytotag.size() > 0 && entrytotag.get(tar.getString("entryentity.id")) != null
                                    && entrytotag.get(tar.getString("entryentity.id")).equals(tar.getString("entryentity.tagdim" + num)))){
                        needRows.add(tar);
                        break;
                    }
                }
            }

            if(needRows.size()==0){
                throw new KDBizException(ResManager.loadKDString("采集时缺少有效的取数类型参数","Bcm2EasSchemeConverter_1",
                        "fi-bcm-business", new Object[0]));
            }
            return needRows;
        }
        return tarAndSrcDimMembers;
    }

    /**
     * Returns the combine column position (tagtocombine) of the scheme's target dimension with the
     * given number, taken from the first matching mapping row.
     */
    private int getNumByTarNumber(Long schemeId, String number) {
        QFilter schemeIdFilter = new QFilter("scheme", "=",schemeId);
        QFilter tarFilter = new QFilter("entryentity.tagdim.number", "=",number);
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_dimmappingwelkin", "entryentity.tagtocombine", new QFilter[]{schemeIdFilter, tarFilter});
        return dyn.getInt("entryentity.tagtocombine");
    }

    /**
     * Groups member mappings by target dimension and returns every combination of one entity,
     * currency, report type, year, period and report period, in that slot order. For example, 2
     * entities, 3 periods and one member for each other dimension give 6 lists such as [e1, c, t,
     * y, p2, r]. Each empty group throws its own KDBizException, checked from entity onward. A
     * member listed twice yields duplicate combinations.
     */
    private List<List<String>> getDimsCombine(List<RelationModel> relations) {
        List<String> orgs = new ArrayList<>();
        List<String> currencies = new ArrayList<>();
        List<String> rptTypes = new ArrayList<>();
        List<String> years = new ArrayList<>();
        List<String> periods = new ArrayList<>();
        List<String> reportPeriods = new ArrayList<>();

        relations.forEach(e ->{
            if("Entity".equals(e.getDim()) ){
                orgs.add(e.getMember());
            }
            if("Currency".equals(e.getDim()) ){
                currencies.add(e.getMember());
            }
            if("ReportType".equals(e.getDim()) ){
                rptTypes.add(e.getMember());
            }
            if("Year".equals(e.getDim()) ){
                years.add(e.getMember());
            }
            if("Period".equals(e.getDim()) ){
                periods.add(e.getMember());
            }
            if("ReportPeriod".equals(e.getDim()) ){
                reportPeriods.add(e.getMember());
            }
        });
        if(orgs.size()==0){
            throw new KDBizException(ResManager.loadKDString("采集时缺少有效的组织参数","Bcm2EasSchemeConverter_2",
                    "fi-bcm-business", new Object[0]));
        }
        if(currencies.size()==0){
            throw new KDBizException(ResManager.loadKDString("采集时缺少有效的币别参数","Bcm2EasSchemeConverter_3",
                    "fi-bcm-business", new Object[0]));
        }
        if(rptTypes.size()==0){
            throw new KDBizException(ResManager.loadKDString("采集时缺少有效的报表类型参数","Bcm2EasSchemeConverter_4",
                    "fi-bcm-business", new Object[0]));
        }
        if(years.size()==0){
            throw new KDBizException(ResManager.loadKDString("采集时缺少有效的财年参数","Bcm2EasSchemeConverter_5",
                    "fi-bcm-business", new Object[0]));
        }
        if(periods.size()==0){
            throw new KDBizException(ResManager.loadKDString("采集时缺少有效的期间参数","Bcm2EasSchemeConverter_6",
                    "fi-bcm-business", new Object[0]));
        }
        if(reportPeriods.size()==0){
            throw new KDBizException(ResManager.loadKDString("采集时缺少有效的报表周期参数","Bcm2EasSchemeConverter_7",
                    "fi-bcm-business", new Object[0]));
        }

        List<List<String>> tempaResult = new ArrayList<>();
        List<List<String>> tempa = new ArrayList<>();

        tempa.add(orgs);
        tempa.add(currencies);
        tempa.add(rptTypes);
        tempa.add(years);
        tempa.add(periods);
        tempa.add(reportPeriods);

        // Builds the product slot by slot into tempaResult, starting at slot 0 with an empty
        // prefix.
        SchemeConverter.descartesString(tempa, tempaResult, 0, new ArrayList<>());
        return tempaResult;
    }

    /**
     * Target columns mapped from the given source column position in the scheme, one mapping row
     * each, without deduplication.
     */
    private DynamicObjectCollection getSrc2TarColumn(Long schemeid,int srccol) {
        QFilter schemeIdFilter = new QFilter("scheme", "=",schemeid);
        QFilter srccolFilter = new QFilter("entryentity.srctocombine", "=",srccol);
        DynamicObjectCollection dimmappings = QueryServiceHelper.query("bcm_dimmappingwelkin", "entryentity.tagtocombine", new QFilter[]{schemeIdFilter, srccolFilter});
        return dimmappings;
    }

    /**
     * Builds an Equal relation on the audit trail source dimension, with the mapping's default
     * item as its only member.
     */
    private RelationModel getAudittrialModel(Long schemeid) {
        QFilter qfScheme = new QFilter("scheme", "=",schemeid);
        QFilter qfAudit = new QFilter("entryentity.srcdim.number", "=",DimTypesEnum.AUDITTRIAL.getNumber());
        DynamicObject audittrial = QueryServiceHelper.queryOne("bcm_dimmappingwelkin", "entryentity.srcdim.number,entryentity.defaultitemnumber", new QFilter[]{qfScheme, qfAudit});
        List<String> defaultItem= new ArrayList<>();
        defaultItem.add(audittrial.getString("entryentity.defaultitemnumber"));
        RelationModel rmAudittrial = new RelationModel(null, null, audittrial.getString("entryentity.srcdim.number"), RelationEnum.Equal, defaultItem);
        return rmAudittrial;
    }

    /**
     * Target columns above 1 of the scheme, sorted by column number. Only the first row is kept
     * for each column and target dimension pair. The key joins both values with "&"; for example,
     * column 3 with dimension id 9 gives "3&9".
     */
    public static DynamicObjectCollection getNeedTarDims(Long schemeid){
        QFilter schemeIdFilter = new QFilter("scheme", "=",schemeid);
        QFilter dimFilter = new QFilter("entryentity.tagtocombine", ">",1);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimmappingwelkin", "entryentity.tagtocombine,entryentity.tagdim, entryentity.tagdim.number", new QFilter[]{schemeIdFilter, dimFilter}, "entryentity.tagtocombine");
        DynamicObjectCollection distinctDoc = new DynamicObjectCollection();
        Set<String> set=new HashSet<>();
        doc.forEach(e->{
            String key=e.getString("entryentity.tagtocombine")+"&"+e.getString("entryentity.tagdim");
            if (set.add(key)) {
                distinctDoc.add(e);
            }
        });
        return distinctDoc;
    }

    /**
     * Source dimensions mapped to no target dimension (tagdim 0), excluding the fixed list of core
     * dimensions below, returned together with their default item numbers.
     */
    private DynamicObjectCollection getIgnoreSrcDims(Long schemeid){
        List<String> SRC_NUMBER = Lists.newArrayList(new String[]{"Entity", "Account", "Year", "Period", "Scenario", "Process", "Currency", "AuditTrail", "ChangeType"});

        QFilter schemeIdFilter = new QFilter("scheme", "=",schemeid);
        QFilter tarqf = new QFilter("entryentity.tagdim", "=", 0L);
        QFilter srcqf = new QFilter("entryentity.srcdim.number", "not in", SRC_NUMBER);
        DynamicObjectCollection notHaveSrcDims = QueryServiceHelper.query("bcm_dimmappingwelkin", "entryentity.srcdim.number,entryentity.defaultitemnumber", new QFilter[]{schemeIdFilter, srcqf, tarqf});
        return notHaveSrcDims;

    }

    /**
     * 根据组合ID查询对应行-需要特殊处理维对--对应的BCM系统里面成员
     * @param schemeid
     * @param entryentityid
     * @param needHandleSrcDims
     * @return key为组合成员的id，value为该组合需要特殊处理的维度和成员
     */
    private  Map<String,List<RelationModel>> getOtherMemberMappingFromCom(Long schemeid,List<String> entryentityid,DynamicObjectCollection needHandleSrcDims){
        Map<String,List<RelationModel>> dim2memberMappingMap= new HashMap<>();
        QFilter schemeFilter = new QFilter("scheme", "=",schemeid);
        QFilter rowFilter = new QFilter("entryentity.id", "in",entryentityid);

        DynamicObjectCollection docc = QueryServiceHelper.query("bcm_dimcombwelkin",
                "entryentity.id,"
                        + "entryentity.plusminus,"
                        + "entryentity.tagdim2,"
                        + "entryentity.tagdim3,"
                        + "entryentity.tagdim4,"
                        + "entryentity.tagdim5,"
                        + "entryentity.tagdim6,"
                        + "entryentity.tagdim7,"
                        + "entryentity.tagdim8,"
                        + "entryentity.tagdim9,"
                        + "entryentity.tagdim10 "
                , new QFilter[]{schemeFilter,rowFilter});
        // Runs one query per row and per source dimension. A source dimension with no records, or
        // whose first record has no source dimension number, is left out of that row's list. The
        // relation and target numbers come from the first record; the source members come from all
        // records.
        for (DynamicObject doc :docc){
            QFilter entryidQF=new QFilter("dimmembentry", "=", doc.getString("entryentity.id"));
            QFilter srcdimnumberQF=null;

            List<RelationModel>dim2memberMappinglist= new ArrayList<>();
            for(int i=0;i<needHandleSrcDims.size();i++){
                srcdimnumberQF=new QFilter("srcdimnumber", "=",  needHandleSrcDims.get(i).getString("entryentity.srcdim.number"));
                DynamicObjectCollection srcMembers = QueryServiceHelper.query("bcm_srcdimmembentry",
                        "srcdimmembnumber, tagdimmembnumber, relation,srcdimnumber,tardimnumber", new QFilter[]{entryidQF,srcdimnumberQF});
                if(srcMembers.isEmpty())continue;
                RelationEnum relation = RelationEnum.getEnum(srcMembers.get(0).getInt("relation"));
                List<String> values = srcMembers.stream().map(e -> e.getString("srcdimmembnumber")).collect(Collectors.toList());
                if(srcMembers.get(0).getString("srcdimnumber")==null)continue;
                dim2memberMappinglist.add(new RelationModel(srcMembers.get(0).getString("tardimnumber"),srcMembers.get(0).getString("tagdimmembnumber"),srcMembers.get(0).getString("srcdimnumber"),relation,values));

            }
            // Every queried row id gets an entry, which may be an empty list.
            dim2memberMappingMap.put(doc.getString("entryentity.id"),dim2memberMappinglist);
        }
        return dim2memberMappingMap;
    }

    /**
     * 目标维成员与源维成员的映射关系（不含内部往来维）
     */
    private  List<RelationModel> queryMemberMapping(IIntegrationContext ctx){
        List<RelationModel> result = new ArrayList<>();
        QFilter schemefilter = new QFilter("scheme", "=", ctx.getScheme().p1);
        QFilter dimfilter = new QFilter("tagdim.number", "!=", PresetConstant.INTERNALCOMPANY_DIM);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimmembwelkin"
                , "tagdim.number,tagdim.entitynumber, srcdim.number, entryentity.id, entryentity.tagdimmembnumber"
                , new QFilter[]{schemefilter, dimfilter});
        Set<String> map = new HashSet<>();
        StringBuilder key = new StringBuilder();
        // Loads the source members of each member mapping entry, filtered by the context value for
        // its target dimension. An entry whose members are all filtered out produces no model.
        for (DynamicObject dyn : doc) {
            // Reset for every entry; without it, keys would grow across entries and never match.
            key.setLength(0);
            QFBuilder qfbuilder = new QFBuilder();
            qfbuilder.add("dimmembentry", "=", dyn.getString("entryentity.id"));
            buildFilter(ctx, qfbuilder ,dyn.getString("tagdim.number"));
            DynamicObjectCollection members = QueryServiceHelper.query("bcm_srcdimmembentry"
                    , "srcdimmembnumber, relation"
                    , qfbuilder.toArray());
            //去除重复的 key表达式=“目标成员+源维+目标维实体+源成员”
            key.append(dyn.getString("entryentity.tagdimmembnumber")).append(dyn.getString("srcdim.number")).append(dyn.getString("tagdim.entitynumber"));
            if (members != null) {
                for (DynamicObject d : members) {
                    key.append(d.getString("srcdimmembnumber"));
                }
            }
            // Entries with the same target member, source dimension, target dimension entity and
            // source members in the same order are added only once.
            if (map.contains(key.toString())) continue;
            map.add(key.toString());

            if (members != null && members.size() > 0) {
                // The relation of the first source member record applies to the whole member list.
                RelationEnum relation = RelationEnum.getEnum(members.get(0).getInt("relation"));
                List<String> values = members.stream().map(e -> e.getString("srcdimmembnumber")).collect(Collectors.toList());
                RelationModel relamodel = new RelationModel(dyn.getString("tagdim.number"), dyn.getString("entryentity.tagdimmembnumber"), dyn.getString("srcdim.number"), relation, values);
                relamodel.setTargDimEntity(dyn.getString("tagdim.entitynumber"));
                result.add(relamodel);
            }
        }

        return result;
    }

    /**
     * Adds a tagdimmembnumber filter for the given target dimension from the context. The sources
     * are organizations, year, period, currency list, the scene as report period, data element
     * list or report type list. An absent or empty value adds no filter, so all members pass. Any
     * other dimension is left unfiltered.
     */
    private void buildFilter(IIntegrationContext ctx,QFBuilder qfbuilder, String tarDim) {

        if("Entity".equals(tarDim)) {
            List<String> orgs = ctx.getOrgNumbers();
            if(orgs != null && (!orgs.isEmpty())){
                qfbuilder.add("tagdimmembnumber", "in", orgs);
            }
        }else if ("Year".equals(tarDim)) {
            String year = ctx.getYear().p2;
            if (!StringUtils.isEmpty(year)) {
                qfbuilder.add("tagdimmembnumber", "=", year);
            }
        }else if("Period".equals(tarDim)){
            String period = ctx.getPeriod().p2;
            if (!StringUtils.isEmpty(period)) {
                qfbuilder.add("tagdimmembnumber", "=", period);
            }
        }else if("Currency".equals(tarDim)){
            List<String> currencies = (List<String>) ctx.getParam().getCustomParam().get("currencyNumbers");
            if( currencies != null && (!currencies.isEmpty())){
                qfbuilder.add("tagdimmembnumber", "in", currencies);
            }
        }else if("ReportPeriod".equals(tarDim)){
            // The report period is matched against the number part (p2) of the scene pair.
            String scene = ctx.getScene().p2;
            if (!StringUtils.isEmpty(scene)) {
                qfbuilder.add("tagdimmembnumber", "=", scene);
            }
        }else if("DataElement".equals(tarDim)){
            List<String> dataelements = (List<String>)ctx.getParam().getCustomParam().get("dataElementNumbers");
            if(dataelements != null && (!dataelements.isEmpty())){
                qfbuilder.add("tagdimmembnumber", "in", dataelements);
            }
        }else if("ReportType".equals(tarDim)){
            List<String> reportTypes= (List<String>)ctx.getParam().getCustomParam().get("rptType");
            if(reportTypes != null && (!reportTypes.isEmpty())){
                qfbuilder.add("tagdimmembnumber", "in", reportTypes);
            }
        }

    }

    /**
     * 报表项目成员映射关系，key为组合行id
     */
    private Map<String, RelationModel> queryAccountMemberMapping(Long schemeid) {
        // Covers every combination row of the scheme, not only the kept ones. For each row it
        // reads the source members recorded for its report item. The first record gives the
        // relation and target member number, and all records give the source members. Target and
        // source dimension numbers come from the scheme's RptItem mapping. The code relies on each
        // row having at least one such record.
        Map<String, RelationModel> accountMemberMap = new HashMap<>();
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimcombwelkin"
                , "entryentity.id, entryentity.plusminus, entryentity.tagdim1"
                , new QFilter[]{new QFilter("scheme", "=", schemeid)});
        DynamicObject accountDimNumberMapping = getAccountDimNumber(schemeid);
        for (DynamicObject dyn : doc) {
            QFilter entryidQF = new QFilter("dimmembentry", "=", dyn.getString("entryentity.id"));
            QFilter dimQF = new QFilter("tagdimmemb", "=", dyn.getString("entryentity.tagdim1"));
            DynamicObjectCollection srcMembers = QueryServiceHelper.query("bcm_srcdimmembentry"
                    , "srcdimmembnumber, tagdimmembnumber, relation", new QFilter[]{entryidQF, dimQF});
            RelationEnum relation = RelationEnum.getEnum(srcMembers.get(0).getInt("relation"));
            List<String> values = srcMembers.stream().map(e -> e.getString("srcdimmembnumber")).collect(Collectors.toList());
            accountMemberMap.put(dyn.getString("entryentity.id"), new RelationModel(accountDimNumberMapping.getString("entryentity.tagdim.number"), srcMembers.get(0).getString("tagdimmembnumber")
                    , accountDimNumberMapping.getString("entryentity.srcdim.number"), relation, values));
        }
        return accountMemberMap;

    }

    /**
     * Returns the scheme's first mapping row whose target dimension is RptItem, with its target
     * and source dimension numbers.
     */
    private DynamicObject getAccountDimNumber(Long schemeid) {

        QFilter schemeIdFilter = new QFilter("scheme", "=",schemeid);
        QFilter dimFilter = new QFilter("entryentity.tagdim.number", "=","RptItem");
        DynamicObject dimmappings = QueryServiceHelper.queryOne("bcm_dimmappingwelkin", "entryentity.tagdim.number,entryentity.srcdim.number", new QFilter[]{schemeIdFilter, dimFilter});
        return dimmappings;
    }

    /**
     * Source-side counterpart of getNeedTarDims: source columns above 1, sorted by column number,
     * keeping the first row for each column and source dimension pair.
     */
    private DynamicObjectCollection getNeedSrcDims(Long schemeid) {
        QFilter schemeIdFilter = new QFilter("scheme", "=",schemeid);
        QFilter dimFilter = new QFilter("entryentity.srctocombine", ">",1);
        DynamicObjectCollection dimmappings = QueryServiceHelper.query("bcm_dimmappingwelkin", "entryentity.srctocombine,entryentity.srcdim, entryentity.srcdim.number", new QFilter[]{schemeIdFilter, dimFilter},"entryentity.srctocombine");
        DynamicObjectCollection distinctDoc = new DynamicObjectCollection();
        Set<String> set=new HashSet<>();
        dimmappings.forEach(e->{
            String key=e.getString("entryentity.srctocombine")+"&"+e.getString("entryentity.srcdim");
            if (set.add(key)) {
                distinctDoc.add(e);
            }
        });
        return distinctDoc;
    }

    /**
     * Produces one DefaultAll number per distinct target dimension number in the scheme. Mapping
     * rows without a target dimension are skipped, so the array never holds null.
     */
    private String[] getSpecialTarDimNumber(Long schemeid) {
        QFilter schemeIdFilter = new QFilter("scheme", "=",schemeid);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimmappingwelkin", "entryentity.tagdim.number", new QFilter[]{schemeIdFilter});
        Set<String> set=new HashSet<>();
        doc.forEach(e->{
            if(e.getString("entryentity.tagdim.number")!=null)
                set.add(e.getString("entryentity.tagdim.number") + "DefaultAll");
        });
        return set.toArray(new String[0]);
    }

    /**
     * A null number is never special, because the array built by getSpecialTarDimNumber contains
     * no null.
     */
    private boolean isSpecialMember(String memberNumber, String[] specialNumber) {
        if(Arrays.asList(specialNumber).contains(memberNumber)){
            return true;
        }
        return false;
    }

    /**
     * Comma-joined field list for combination rows: the fixed entry fields first, then every
     * SRC_PRESET_DIMS and PRESET_DIMS field, which convert later reads by name.
     */
    private String getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("entryentity.id");
        selector.add("entryentity.relation");
        selector.add("entryentity.plusminus");
        selector.add("entryentity.isfloat");
        selector.add("entryentity.floatitem.number");
        selector.add("entryentity.textspread.number");
        IntegrationConstant.SRC_PRESET_DIMS.forEach(e -> selector.add(e));
        IntegrationConstant.PRESET_DIMS.forEach(e -> selector.add(e));
        return String.join(",", selector);
    }

}
