/*
 * Builds and caches the member lists used by an analytics solution's rows and columns, and the SQL
 * filters and lookups that go with them. getAllDimMemberInfo expands each row or column
 * dimension's stored member setting into tree nodes through getNewDimInfoFromDB, drops relative
 * year and period members and disabled entities, and keeps the array per thread under rowdimmember
 * or coldimmember. filterNoDataRCMember later overwrites that same thread cache entry with a
 * pruned array. setRowColFilter turns the arrays plus the entity, process and currency dropdowns
 * into SQLBuilder filters. Disabled entities depend on the solution's page dimensions and are held
 * in the page cache under disableorgIds, which removeOrgCache clears so the list is recomputed.
 */
package kd.fi.bcm.formplugin.analytics.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no data of its own apart from the lazily created single instance; all cached values live
 * in ThreadCache or in the caller's page cache.
 */
public class AnalyticsDimMemService {


    private AnalyticsDimMemService(){

    }

    /**
     * Declared volatile so the double-checked lock below cannot hand another thread a partly
     * constructed instance.
     */
    private static volatile AnalyticsDimMemService analyticsDimMemService;

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check inside the lock stops two threads that both saw null from each creating
     * one.
     */
    public static AnalyticsDimMemService getAnalyticsDimMemService(){
        if(analyticsDimMemService == null){
            synchronized (AnalyticsDimMemService.class){
                if(analyticsDimMemService == null){
                    analyticsDimMemService = new AnalyticsDimMemService();
                }
            }
        }
        return analyticsDimMemService;
    }

    /**
     * Returns one node list per entry of dimList, in the same order, taking the dimension from
     * dimIdName and the member setting from memIdName. The whole array is cached per thread, and
     * the key depends only on whether dimIdName is rowdimid, so a second call in the same thread
     * with that key returns the first array without reading dimList again.
     */
    public List<IDNumberTreeNode> [] getAllDimMemberInfo(DynamicObjectCollection dimList,String dimIdName,String memIdName,long modelId, AnalyticsSolutionDataPlugin plugin) {


        return ThreadCache.get(dimIdName.equals("rowdimid")? "rowdimmember": "coldimmember", () -> {

            // Index i of the array matches index i of dimList, so callers pair each list with its
            // row or column dimension by position.
            List<IDNumberTreeNode> []result = new List[dimList.size()];

            for (int i = 0; i < result.length; i++) {

                String dimnum = dimList.get(i).getDynamicObject(dimIdName).getString("number");
                // Copied into an ArrayList because getNewDimInfoFromDB can return a fixed-size
                // Arrays.asList view, and filterYearAndPeriod removes elements from this list.
                List<IDNumberTreeNode> res = new ArrayList<>(getNewDimInfoFromDB(dimList, i, dimIdName, memIdName, modelId));
                List<Long> disableOrg = null;

                if(DimTypesEnum.ENTITY.getNumber().equals(dimnum)){

                    // removeOrgCache must run before getDisableOrg: it stores these entity ids
                    // under gadmiorgids and clears disableorgIds, so the disabled list is
                    // recomputed for this entity set rather than read from the page cache.
                    removeOrgCache(plugin, res);
                    // A null solutionSerial makes getYearPeriodMap use the solution from the view,
                    // and false skips the extra merge-organisation filtering.
                    disableOrg = getDisableOrg(plugin.getView(),plugin.getPageCache(),modelId,null,false);
                }

                if(DimTypesEnum.YEAR.getNumber().equals(dimnum) || DimTypesEnum.PERIOD.getNumber().equals(dimnum) || DimTypesEnum.ENTITY.getNumber().equals(dimnum)){

                    filterYearAndPeriod(res, dimnum, disableOrg);
                }

                result[i] = res;

            }
            return result;
        });
    }


    /**
     * Adds each node's number under its dimension number in rcMemberMap, keeping first-seen order
     * and skipping repeats. Because setRowColFilter passes the same map for rows and columns, an
     * entity node is appended to orgTreeNodes only the first time its number appears in either
     * array.
     */
    private void collectMember(List<IDNumberTreeNode> []rowDimAndMember, Map<String, List<String>> rcMemberMap, List<IDNumberTreeNode> orgTreeNodes){

        for(List<IDNumberTreeNode> treeNodes : rowDimAndMember){

            if(treeNodes == null){
                return;
            }
            treeNodes.forEach(node->{

                String dimNumber = node.getDimNumber();
                if(rcMemberMap.get(dimNumber) == null){
                    rcMemberMap.put(dimNumber, new ArrayList<>(16));
                }
                if(!rcMemberMap.get(dimNumber).contains(node.getNumber())){
                    rcMemberMap.get(dimNumber).add(node.getNumber());
                    if(DimTypesEnum.ENTITY.getNumber().equals(dimNumber)){
                        orgTreeNodes.add(node);
                    }
                }
            });
        }

    }

    /**
     * Adds a filter and, when absent, a select field to sql for every dimension in the row and
     * column arrays, plus entity, process and currency. The three position arguments are only
     * compared with -1 here.
     */
    public void setRowColFilter(SQLBuilder sql, List<IDNumberTreeNode> [] rowDimAndMember, List<IDNumberTreeNode> [] colDimAndMember, int orgPos, int processPos, int currencyPos, AnalyticsSolutionDataPlugin plugin){

        List<String> orgNumbers = new ArrayList<>(16);
        List<IDNumberTreeNode> orgTreeNodes = new ArrayList<>(16);

        List<String> processNumbers = new ArrayList<>(16);
        List<String> curNumbers = new ArrayList<>(16);
        Map<String, List<String>> rcMemberMap = new HashMap<>(16);

        collectMember(rowDimAndMember, rcMemberMap, orgTreeNodes);
        collectMember(colDimAndMember, rcMemberMap, orgTreeNodes);

        if(orgPos == -1){

            // 主体维度不在页面维度、行维度、列维度中，取成员为下拉框的选中值
            DynamicObject org = (DynamicObject)plugin.getValue("entity");
            orgNumbers.add(org.getString("number"));
            // The dropdown entity is also added as a tree node so the currency translation loop
            // below covers it.
            orgTreeNodes.add(MemberReader.findEntityMemberById(plugin.getModelId(), org.getLong("id")));

        }else{
            orgNumbers  = rcMemberMap.get(DimTypesEnum.ENTITY.getNumber());
        }

        if(processPos == -1){
            // 流程维度不在页面维度、行维度、列维度中，取成员为下拉框的选中值
            DynamicObject process = (DynamicObject)plugin.getValue("process");
            processNumbers.add(process.getString("number"));
        }else{
            processNumbers  = rcMemberMap.get(DimTypesEnum.PROCESS.getNumber());
        }

        boolean isNeedTranCurrency = false;
        if(currencyPos == -1){
            // 货币维度不在页面维度、行维度、列维度中，取成员为下拉框的选中值
            DynamicObject currency = (DynamicObject)plugin.getValue("currency");
            String cuNum = currency.getString("number");
            curNumbers.add(cuNum);
            // Only DC, EC and PC switch on the translation step; any other currency member is
            // filtered exactly as chosen.
            isNeedTranCurrency = Lists.newArrayList("DC", "EC", "PC").contains(cuNum);
        }else{
            curNumbers  = rcMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
            isNeedTranCurrency = curNumbers.contains("DC") || curNumbers.contains("EC") || curNumbers.contains("PC");
        }


        // Sets remove duplicate numbers before the translation results are merged in.
        Set<String> neworgs = new HashSet<>(orgNumbers);
        Set<String> newcurs = new HashSet<>(curNumbers);


        // For every currency, entity node and process combination, TransMemberUtil returns a pair
        // whose non-null entity (p1) and currency (p2) are added to the filter. For example 2
        // currencies, 3 entities and 1 process make 6 calls and can add up to 6 entities and 6
        // currencies.
        if(isNeedTranCurrency){

            for(String cur : curNumbers){

                for(IDNumberTreeNode orgNode : orgTreeNodes){

                    for(String processNum : processNumbers){

                        Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelNumber(), orgNode.getId(), processNum, cur, 0L, 0L);
                        if(p.p2 != null){
                            newcurs.add(p.p2);
                        }
                        if(p.p1 != null){
                            neworgs.add(p.p1);
                        }

                    }
                }
            }
        }
        // Removed after the translation loop, so this literal does not reach the entity filter
        // even when a translation returned it.
        neworgs.remove("Entity_RateEntity");
        // The entity and currency entries are replaced by the widened sets; the process entry
        // keeps the numbers collected from the rows and columns.
        rcMemberMap.put(DimTypesEnum.ENTITY.getNumber(), neworgs.stream().collect(Collectors.toList()));
        rcMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), newcurs.stream().collect(Collectors.toList()));

        // Each dimension gets a filter on its member set, and is added to the select fields only
        // if no existing select field equals its number, so no field is selected twice.
        rcMemberMap.forEach((k,v)->{

            sql.mergeOrAddFilter(k, v.stream().collect(Collectors.toSet()));
            if(Arrays.stream(sql.getSelectField()).noneMatch(dimNum-> k.equals(dimNum))){

                sql.addSelectField(k);
            }
        });
    }


    /**
     * Prunes the row or column node lists, in place, down to members that have data and replaces
     * the per-thread entry that getAllDimMemberInfo reads, so later calls in the same thread see
     * the pruned array. exitDataMap maps a dimension number to member numbers with data; a
     * dimension with no entry or an empty list keeps all its members.
     */
    public void filterNoDataRCMember(Map<String, List<String>> exitDataMap, List<IDNumberTreeNode>[] result, boolean isRow) {

        if(!exitDataMap.isEmpty()){

            for(List<IDNumberTreeNode> nodes : result){

                if(nodes == null){
                    return;
                }

                // An explicit iterator lets nodes be removed during the scan without a
                // ConcurrentModificationException.
                Iterator<IDNumberTreeNode> iterator = nodes.iterator();
                while(iterator.hasNext()){

                    IDNumberTreeNode treeNode = iterator.next();
                    String dimNum = treeNode.getDimNumber();
                    if(DimTypesEnum.CURRENCY.getNumber().equals(dimNum)){
                        return;
                    }

                    List<String> dimMems = exitDataMap.get(dimNum);
                    if(CollectionUtils.isNotEmpty(dimMems) && !dimMems.contains(treeNode.getNumber())){

                        // An entity node whose own number has no data is still kept when its
                        // getParent_SonNumber value is in the data list.
                        if(DimTypesEnum.ENTITY.getNumber().equals(dimNum) && dimMems.contains(treeNode.getParent_SonNumber())){
                            continue;
                        }

                        iterator.remove();
                    }

                }
            }

        }else{
            // With no data at all, the cache receives an array of the same length whose entries
            // are all null.
            result = new List[result.length];
        }

        // These keys match the ones chosen in getAllDimMemberInfo, so isRow must agree with the
        // array passed in or the other side's cache is overwritten.
        ThreadCache.remove(isRow? "rowdimmember": "coldimmember");
        ThreadCache.put(isRow? "rowdimmember": "coldimmember", result);

    }


    /**
     * Records the ids of the given entity nodes under gadmiorgids in the thread cache and drops
     * the page-cached disableorgIds, forcing the next getDisableOrg call to recompute against
     * these ids.
     */
    public static void removeOrgCache(AnalyticsSolutionDataPlugin plugin, List<IDNumberTreeNode> res) {
        List<Long> orgIds = new ArrayList<>(res.size());
        for(IDNumberTreeNode org : res){
            orgIds.add(org.getId());
        }

        ThreadCache.put("gadmiorgids", orgIds);
        plugin.getPageCache().remove("disableorgIds");
    }


    /**
     * Only when dimnum is the period dimension number, returns a new list ordered by each node's
     * dseq from getPeriodSort, with nodes that have no dseq placed last; any other dimnum returns
     * res unchanged. For example dseq values 3, none and 1 come out as 1, 3, none.
     */
    public static List<IDNumberTreeNode> sortPeriodNums(long modelId, String dimnum,  List<IDNumberTreeNode> res) {
        if(DimTypesEnum.PERIOD.getNumber().equals(dimnum)){

            Map<String, Integer> periodSort = getPeriodSort(modelId, dimnum);
            res = res.stream().sorted(Comparator.comparing(e->periodSort.get(e.getNumber()), Comparator.nullsLast(Integer::compareTo))).collect(Collectors.toList());

        }
        return res;
    }

    /**
     * Maps member number to dseq from bcm_memberorder for this model and the period member type,
     * after DimMemberSortUtil refreshes the order data; any other dimnum gives an empty map. It
     * queries on every call, and Collectors.toMap throws IllegalStateException if two rows share a
     * number.
     */
    public static Map<String, Integer> getPeriodSort(long modelId, String dimnum) {
        Map<String, Integer> number2seq = new HashMap<>(10);

        if(DimTypesEnum.PERIOD.getNumber().equals(dimnum)){

            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, dimnum);
            DimMemberSortUtil.compareTimeOfChangeAndRefresh(modelId,null,periodDimId);
            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimnum);
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("membertype","=",entityNumber);
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_memberorder","number, dseq", qFilter.toArray());
            number2seq  = dys.stream().collect(Collectors.toMap(d->d.getString("number"),d->d.getInt("dseq")));
        }

        return number2seq;
    }

    /**
     * Removes, in place, LastYear and CurrentYear from a year list, LastPeriod and CurrentPeriod
     * from a period list, and any node whose id is in disableOrg from an entity list. disableOrg
     * must be non-null for the entity number; getAllDimMemberInfo sets it only in that case.
     */
    private void filterYearAndPeriod(List<IDNumberTreeNode> res, String dimnum, List<Long> disableOrg) {

        if(DimTypesEnum.YEAR.getNumber().equals(dimnum)){
            for(int i = 0; i < res.size(); i++){
                IDNumberTreeNode no = res.get(i);
                if("LastYear".equals(no.getNumber()) || "CurrentYear".equals(no.getNumber())){
                    res.remove(no);
                    // Stepping i back after a removal makes the next pass read the element that
                    // slid into slot i; without it the element following each removed node would
                    // be skipped.
                    i--;
                }
            }
        }

        if(DimTypesEnum.PERIOD.getNumber().equals(dimnum)){
            for(int i = 0; i < res.size(); i++){
                IDNumberTreeNode no = res.get(i);
                if("LastPeriod".equals(no.getNumber()) || "CurrentPeriod".equals(no.getNumber())){
                    res.remove(no);
                    i--;
                }
            }
        }

        if(DimTypesEnum.ENTITY.getNumber().equals(dimnum)){
            for(int i = 0; i < res.size(); i++){
                IDNumberTreeNode no = res.get(i);
                if(disableOrg.contains(no.getId())){
                    res.remove(no);
                    i--;
                }
            }
        }
    }

    /**
     * Returns ids of entities that cannot be opened for the solution's year, period and scenario.
     * The result is serialized into the page cache under disableorgIds and returned from there
     * until removeOrgCache clears it, so solutionSerial and filterMergerOrg only matter on a call
     * that finds no cached value. Without a leaf year, a leaf period and a scenario among the page
     * dimensions, an empty list is computed and cached.
     */
    public List<Long> getDisableOrg(IFormView view, IPageCache pageCache,long modelId, String solutionSerial, boolean filterMergerOrg){

        String disorg = pageCache.get("disableorgIds");
        if(StringUtils.isNotEmpty(disorg)){
            return (List<Long>) ObjectSerialUtil.deSerializedBytes(disorg);
        }
        Map<String, Object> yearPeriodMap = getYearPeriodMap(view, pageCache,modelId,solutionSerial);
        List<Long> idList = new ArrayList<>(16);


        if((Boolean)yearPeriodMap.get("isInPageDim")){

            List<Long> orgids = new ArrayList<>();
            // Entity members chosen as page dimensions take priority; otherwise the ids recorded
            // by removeOrgCache in this thread are used, and if neither exists the candidate list
            // stays empty.
            if(yearPeriodMap.containsKey("orgids")){
                orgids = (List<Long>) yearPeriodMap.get("orgids");
            }else if(ThreadCache.exists("gadmiorgids")){
                orgids = (List<Long>) ThreadCache.get("gadmiorgids");
            }

            // EntityVersioningUtil picks which candidates are disabled for this scene, year number
            // and period.
            idList = EntityVersioningUtil.getOrgsByVersion(modelId, LongUtil.toLong(yearPeriodMap.get("sceneId")), yearPeriodMap.get("year").toString(), LongUtil.toLong(yearPeriodMap.get("periodId")),orgids);
            // With filterMergerOrg, every candidate not already disabled is queried from
            // bcm_entitymembertree and passed to OrgServiceHelper.dealNoMergeOrgList; ids still in
            // that collection afterwards are struck from the candidates, and the remaining
            // candidates join the disabled list.
            if(filterMergerOrg){
                String selectFields = "id,name,number,parent,storagetype,longnumber,level,dseq,isleaf";
                orgids.removeAll(idList);
                QFilter qFilter = new QFilter("id", "in", orgids);
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",selectFields, qFilter.toArray());
                OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, LongUtil.toLong(yearPeriodMap.get("sceneId")), LongUtil.toLong(yearPeriodMap.get("yearId")), LongUtil.toLong(yearPeriodMap.get("periodId")));
                orgids.removeAll(orgs.stream().map(org -> org.getLong("id")).collect(Collectors.toList()));
                // 返回所有不能打开的主体
                idList.addAll(orgids);
            }

        }

        // Cached even when empty, so an empty result is not recomputed on later calls with the
        // same page cache.
        pageCache.put("disableorgIds", ObjectSerialUtil.toByteSerialized(idList));
        return idList;
    }

    /**
     * Asks EntityVersioningUtil for name-changed entities only under the same leaf year, period
     * and scenario condition as getDisableOrg, otherwise returns an empty list; unlike
     * getDisableOrg nothing is cached.
     */
    public List<Long> getNameChangedOrg(IFormView view, IPageCache pageCache,long modelId, String solutionSerial){
        Map<String, Object> yearPeriodMap = getYearPeriodMap(view, pageCache,modelId,solutionSerial);
        List<Long> idList = new ArrayList<>(16);
        if((Boolean)yearPeriodMap.get("isInPageDim")){
            idList = EntityVersioningUtil.getNameChangedOrg(modelId);
        }
        return idList;
    }

    /**
     * Reads the page dimensions of the solution, taken from solutionSerial when given and from the
     * view otherwise, and returns the year number and id, period number and id, scenario id, page
     * entity ids and the isInPageDim flag. Values for dimensions absent from the page stay null.
     */
    public Map<String, Object> getYearPeriodMap(IFormView view, IPageCache pageCache,long modelId,String solutionSerial){
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
        if(solutionSerial!=null){
            so = (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);
        }
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String yearNum = null;
        String yearId = null;
        String periodNum = null;
        String periodId = null;
        String sceneId = null;
        List<Long> orgids = new ArrayList<>();
        List<String> pageDimNumberList = new ArrayList<>(16);

        for (DynamicObject pageDim : pageDimList) {

            DynamicObject dim = pageDim.getDynamicObject("dimid");
            pageDimNumberList.add(dim.getString("number"));
            if (DimTypesEnum.YEAR.getNumber().equals(dim.getString("number"))) {

                yearId = pageDim.getString("menberid");
                IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, LongUtil.toLong(yearId));
                yearNum = yearNode.getNumber();

            }else if(DimTypesEnum.PERIOD.getNumber().equals(dim.getString("number"))){

                periodId = pageDim.getString("menberid");
                IDNumberTreeNode yearNode = MemberReader.findPeriodMemberById(modelNum, LongUtil.toLong(periodId));
                periodNum = yearNode.getNumber();

            }else if(DimTypesEnum.SCENARIO.getNumber().equals(dim.getString("number"))) {

                sceneId = pageDim.getString("menberid");

            }else if(DimTypesEnum.ENTITY.getNumber().equals(dim.getString("number"))){

                orgids.add(pageDim.getLong("menberid"));
            }
        }

        // All three dimensions must be page dimensions, and the leaf checks then narrow the flag:
        // year AllYear or period M_YearTotal, for example, makes it false even when all three are
        // present.
        boolean isInPageDim = pageDimNumberList.contains(DimTypesEnum.YEAR.getNumber()) &&
                pageDimNumberList.contains(DimTypesEnum.PERIOD.getNumber()) &&
                pageDimNumberList.contains(DimTypesEnum.SCENARIO.getNumber());

        // A year or period missing from the page leaves its number null, which passes these
        // checks; the presence test above still makes the final flag false.
        boolean isYearLeaf = !"Year".equals(yearNum) && !"AllYear".equals(yearNum);
        boolean isPeriodLeaf = !"Period".equals(periodNum) && !"M_YearTotal".equals(periodNum);

        Map<String,Object> result = new HashMap<>(4);
        result.put("year",yearNum);
        result.put("yearId",yearId);
        result.put("periodId",periodId);
        result.put("sceneId",sceneId);
        result.put("periodNum",periodNum);
        result.put("isInPageDim",isInPageDim && isYearLeaf && isPeriodLeaf);
        // orgids is put only when non-empty, so the containsKey test in getDisableOrg separates
        // page entities from the thread cache fallback.
        if(!orgids.isEmpty()){
            result.put("orgids",orgids);
        }

        return result;
    }

    /**
     * Expands the member setting at position i of the dimension list into tree nodes. An empty
     * setting yields every cached node of that dimension as a fixed-size list. Row and column
     * settings are comma-separated tokens of id;scope or id;range;isProp, while any other field
     * name is read as plain comma-separated ids.
     */
    private List<IDNumberTreeNode> getNewDimInfoFromDB(DynamicObjectCollection newRowDimList,int i, String rowdimid,String rowmenberid,long modelId){
        DynamicObject dimObj = newRowDimList.get(i);
        DynamicObject dim = dimObj.getDynamicObject(rowdimid);
        String mem = dimObj.getString(rowmenberid);
        if(mem.length() == 0){
            return Arrays.asList(MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")),modelId).values().toArray(new IDNumberTreeNode[]{}));
        }
        List<IDNumberTreeNode> resultCol = new ArrayList<>(16);

        // Tokens are expanded in order and their nodes appended without removing duplicates, so
        // overlapping tokens repeat nodes in the result.
        if("rowdimid".equals(rowdimid) || "columndimid".equals(rowdimid)){

            String[] memList = mem.split(",");
            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(entityNumber, modelId);
            for (int j = 0; j < memList.length; j++) {

                String[] temMem = memList[j].split(";");
                // A three-part token ending in isProp names a bcm_definedpropertyvalue record by
                // id plus a range code; the member ids QueryMemberDetailsHelper returns for it are
                // looked up in the cached node map, in the returned map's key order.
                if (temMem.length == 3 && temMem[2].equals("isProp")) {
                    //查询此属性
                    DynamicObject property = BusinessDataServiceHelper.loadSingle(Long.parseLong(temMem[0]), "bcm_definedpropertyvalue");
                    Map<Long, Integer> memberIdsMapByDefinedRange = QueryMemberDetailsHelper.getMemberIdsMapByDefinedRange(entityNumber,
                            property.getLong("id"), property.getString("number"), Integer.parseInt(temMem[1]), modelId, DetailTypeEnum.OTHERS);
                    for (Long memId : memberIdsMapByDefinedRange.keySet()) {
                        resultCol.add(allNodeFromCache.get(memId));
                    }
                } else {
                    IDNumberTreeNode selfObj = MemberReader.findMemberById(modelId, entityNumber, Long.parseLong(temMem[0]));
                    // An id with no cached member contributes nothing.
                    if (selfObj != null) {
                        // A token with no scope part, such as 123, is treated as scope 10, the
                        // member itself.
                        int scope = 10;
                        if (temMem.length > 1) {
                            scope = Integer.parseInt(temMem[1]);
                        }
                        List<IDNumberTreeNode> children = new ArrayList<>(16);

                        List<IDNumberTreeNode> brothers = new ArrayList<>(16);
                        // Scope codes: 10 self; 20 direct children; 30 self then children; 40
                        // getAllChildren(); 50 self then getAllChildren(); 60 the parent's
                        // children except self; 70 the parent's children including self; 90 leaf
                        // nodes among self and getAllChildren(2); 110 non-leaf nodes among self
                        // and getAllChildren(1); other codes go to MembRangeItem. For example
                        // 123;30 yields node 123 followed by its children in sortPeriodNums order.
                        switch (scope) {
                            case 10:
                                resultCol.add(selfObj);
                                break;
                            case 20:
                                children = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),selfObj.getChildren());

                                for (IDNumberTreeNode child : children) {
                                    resultCol.add(child);
                                }
                                break;
                            case 30:
                                resultCol.add(selfObj);
                                children = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),selfObj.getChildren());
                                for (IDNumberTreeNode child : children) {
                                    resultCol.add(child);
                                }
                                break;
                            case 40:
                                children = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),selfObj.getAllChildren());

                                for (IDNumberTreeNode child : children) {
                                    resultCol.add(child);
                                }
                                break;
                            case 50:
                                resultCol.add(selfObj);
                                children = sortPeriodNums(modelId,DimTypesEnum.PERIOD.getNumber(), selfObj.getAllChildren());
                                for (IDNumberTreeNode child : children) {
                                    resultCol.add(child);
                                }
                                break;
                            case 60:
                                IDNumberTreeNode parent = selfObj.getParent();
                                // A member without a parent adds nothing for scopes 60 and 70.
                                if (parent != null) {
                                    brothers = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),selfObj.getParent().getChildren());
                                    for (IDNumberTreeNode brother : brothers) {
                                        if (!brother.getId().equals(selfObj.getId())) {
                                            resultCol.add(brother);
                                        }
                                    }

                                }
                                break;
                            case 70:
                                parent = selfObj.getParent();
                                if (parent != null) {
                                    brothers = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),selfObj.getParent().getChildren());
                                    for (IDNumberTreeNode brother : brothers) {
                                        resultCol.add(brother);
                                    }
                                }
                                break;
                            case 90:

                                if (selfObj.isLeaf()) {
                                    resultCol.add(selfObj);
                                }
                                children = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),selfObj.getAllChildren(2));
                                for (IDNumberTreeNode child : children) {
                                    if (child.isLeaf()) {
                                        resultCol.add(child);
                                    }
                                }
                                break;
                            case 110:

                                if (!selfObj.isLeaf()) {
                                    resultCol.add(selfObj);
                                }
                                children = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),selfObj.getAllChildren(1));
                                for (IDNumberTreeNode child : children) {
                                    if (!child.isLeaf()) {
                                        resultCol.add(child);
                                    }
                                }
                                break;
                            default:
                                // matchItems calls back once per matched member, and each matched
                                // id is looked up again so the list holds cached tree nodes.
                                MembRangeItem item = new MembRangeItem(entityNumber, Long.parseLong(temMem[0]), selfObj.getLongNumber(), selfObj.getDimNumber(), scope, false, modelId);
                                List<IDNumberTreeNode> sortPeriods = new ArrayList<>(16);
                                item.matchItems(c -> sortPeriods.add(MemberReader.findMemberById(modelId, entityNumber, Long.parseLong(c.id.toString()))));

                                List<IDNumberTreeNode> periods = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),sortPeriods);

                                resultCol.addAll(periods);
                                break;
                        }

                    }
                }

            }
        }else{

            // Settings outside rows and columns carry bare ids with no scope, each mapped straight
            // to its cached node.
            Map<Long, IDNumberTreeNode> nodes = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")), modelId);
            List<IDNumberTreeNode> sortPeriods = new ArrayList<>(16);
            for(String idStr : mem.split(",")){

                sortPeriods.add(nodes.get(Long.parseLong(idStr)));
            }
            List<IDNumberTreeNode> periods = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(),sortPeriods);
            resultCol.addAll(periods);
        }

        return resultCol;
    }

    /**
     * Returns row dimension numbers followed by column dimension numbers, read from the page cache
     * when present and otherwise built from the solution and stored; buildRowColDimNumberList
     * overwrites the same key.
     */
    public List<String> getRowColDimNumberList(IFormView view, IPageCache pageCache){


        String rowColDimNumberListSerial = pageCache.get("rowColDimNumberList");
        List<String> rowColDimNumberList;
        if(rowColDimNumberListSerial == null) {
            DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
            rowColDimNumberList = new ArrayList<>(10);
            DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");

            for (DynamicObject obj : rowDimList) {

                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            for (DynamicObject obj : colDimList) {

                DynamicObject dim = obj.getDynamicObject("columndimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            view.getPageCache().put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        }else{
            rowColDimNumberList = (List<String>) ObjectSerialUtil.deSerializedBytes(rowColDimNumberListSerial);
        }

        return rowColDimNumberList;
    }

    /**
     * Works like getRowColDimNumberList but collects dimension names under rowColDimNameList, so
     * the two lists line up by position when built from the same solution.
     */
    public List<String> getRowColDimNameList(IFormView view, IPageCache pageCache){


        String rowColDimNameListSerial = pageCache.get("rowColDimNameList");
        List<String> rowColDimNameList;
        if(rowColDimNameListSerial == null) {
            DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
            rowColDimNameList = new ArrayList<>(10);
            DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");

            for (DynamicObject obj : rowDimList) {

                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowColDimNameList.add(dim.getString("name"));
            }
            for (DynamicObject obj : colDimList) {

                DynamicObject dim = obj.getDynamicObject("columndimid");
                rowColDimNameList.add(dim.getString("name"));
            }
            pageCache.put("rowColDimNameList", ObjectSerialUtil.toByteSerialized(rowColDimNameList));
        }else{
            rowColDimNameList = (List<String>) ObjectSerialUtil.deSerializedBytes(rowColDimNameListSerial);
        }

        return rowColDimNameList;
    }

    /**
     * Rebuilds both cached lists eagerly from the given collections, replacing any lazily cached
     * copies. Entries whose dimension is null are skipped in the lists but still counted in
     * rowDimSize and colDimSize, so those counts can exceed the list lengths.
     */
    public void buildRowColDimNumberList(IPageCache pageCache, DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList){

        List<String> rowColDimNumberList = new ArrayList<>(16);
        List<String> rowColDimNameList = new ArrayList<>(16);
        for (DynamicObject obj : rowDimList) {

            DynamicObject dim = obj.getDynamicObject("rowdimid");
            if(Objects.nonNull(dim)){
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
            }
        }
        for (DynamicObject obj : colDimList) {

            DynamicObject dim = obj.getDynamicObject("columndimid");
            if(Objects.nonNull(dim)){
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
            }
        }

        pageCache.put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        pageCache.put("rowColDimNameList", ObjectSerialUtil.toByteSerialized(rowColDimNameList));
        // Sizes are stored as decimal strings because the page cache holds string values.
        pageCache.put("rowDimSize", rowDimList.size()+"");
        pageCache.put("colDimSize", colDimList.size()+"");
    }

}
