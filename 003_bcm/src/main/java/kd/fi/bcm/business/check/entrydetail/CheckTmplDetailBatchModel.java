/*
 * Builds in-memory check templates and their detail rows in batches. addEntryInfo is called once
 * per elimination type and template number with the template's entry rows: it keeps those rows,
 * maps each entry id back to its type and number, and builds a CheckTmpl with one sub-entry per
 * entry id. initCheckTmplDetailModels must run afterwards. It queries the detail and
 * elimination-detail tables for every registered entry id, 1000 ids per query, and doQuery files
 * each row into the matching CheckTmplSourceInfo. Callers then read details back by type,
 * template, entry and dimension key.
 */
package kd.fi.bcm.business.check.entrydetail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.helper.DiffModeFormulaHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * 对核对模板进行明细批量初始化
 *
 */
public class CheckTmplDetailBatchModel {
    /**
     * Every detail query runs against the bcm database route.
     */
    private static final DBRoute BCM_DB_Router = DBRoute.of("bcm");
    /**
     * Maps elimination type to template number to the kept source rows and the detail index.
     */
    private Map<String,Map<String,CheckTmplSourceInfo>> checkTmplSourceInfoMap = new HashMap<>(16);
    /**
     * Maps elimination type to template number to the CheckTmpl built by the latest addEntryInfo
     * call.
     */
    private Map<String,Map<String,CheckTmpl>> checkTmplMap = new HashMap<>(16);
    /**
     * Maps a template entry id to {elimType, tmplNumber}; doQuery uses it to route each detail
     * row. All ids from one addEntryInfo call share one array.
     */
    private Map<Long,String[]> entryIdToElimTypeMap = new HashMap<>(16);


    /**
     * Returns size question marks joined by ", ": 3 gives "?, ?, ?" and 0 gives an empty string.
     */
    public static String createSQLParamPlaceHolderString(int size){
        StringBuilder buf = new StringBuilder();
        boolean appendDelimiter = false;
        for(int i=0;i<size;i++){
            if(appendDelimiter){
                buf.append(", ?");
            }else{
                buf.append('?');
                appendDelimiter = true;
            }
        }
        return buf.toString();
    }

    /**
     * Creates the inner map on first use, replaces any earlier value for the same template number,
     * and returns source so callers can chain.
     */
    protected <T> T addToMap(String elimType,String tmplNumber,Map<String,Map<String,T>> targetMap,T source) {
        Map<String,T> map = targetMap.get(elimType);
        if(map == null){
            map = new HashMap<>(16);
            targetMap.put(elimType, map);
        }
        map.put(tmplNumber, source);
        return source;
    }

    /**
     * Returns null when either the type or the template number is not registered.
     */
    protected <T> T getMapElement(String elimType,String tmplNumber,Map<String,Map<String,T>> targetMap){
        Map<String,T> map = targetMap.get(elimType);
        if(map!=null){
            return map.get(tmplNumber);
        }
        return null;
    }


    protected CheckTmpl addCheckImpl(String elimType,String tmplNumber,CheckTmpl checkImpl){
        return addToMap(elimType, tmplNumber,this.checkTmplMap, checkImpl);
    }

    public CheckTmpl getCheckImpl(String elimType,String tmplNumber){
        return getMapElement(elimType, tmplNumber, checkTmplMap);
    }

    public CheckTmplSourceInfo getCheckTmplSourceInfo(String elimType,String tmplNumber){
        return getMapElement(elimType, tmplNumber, this.checkTmplSourceInfoMap);
    }

    /**
     * True until addEntryInfo has received a non-empty row collection.
     */
    public boolean isEmpty() {
        return this.checkTmplSourceInfoMap.isEmpty();
    }

    public List<CheckTmplEntryDetail> getDetailByEntryAndDimKey(String elimType,String tmplNumber,Long entryId,String dimKey,boolean isElim){
        CheckTmplSourceInfo tmplDetail = getCheckTmplSourceInfo(elimType, tmplNumber);
        List<CheckTmplEntryDetail> list = null;
        if(tmplDetail != null){
            list = tmplDetail.getDetailByEntryAndDimKey(entryId, dimKey,isElim);
        }
        // Never returns null; an unknown template or no match gives an empty list.
        return  list == null ? new ArrayList<>(0) : list;
    }

    /**
     * 提取模板分录的信息
     */
    public void addEntryInfo(String elimType,String tmplNumber,Collection<DynamicObject> sourceDynList){
        // Null or empty input registers nothing, so no template is built either.
        if(sourceDynList == null || sourceDynList.isEmpty()){
            return;
        }
        Set<Long> sourceIdList = sourceDynList.stream().map(e -> e.getLong("tmplentryid")).collect(Collectors.toSet());
        Map<String, CheckTmplSourceInfo> tmplInfoMap = checkTmplSourceInfoMap.get(elimType);
        if(tmplInfoMap == null){
            tmplInfoMap = new HashMap<>(16);
            checkTmplSourceInfoMap.put(elimType, tmplInfoMap);
        }
        String[] elimTypeInfo = new String[]{elimType,tmplNumber};
        for(Long sourceId :sourceIdList){
            entryIdToElimTypeMap.put(sourceId, elimTypeInfo);
        }
        // Rows from the first call for a template are kept; later calls for the same template
        // still remap the ids and rebuild the CheckTmpl.
        CheckTmplSourceInfo tmpInfo = tmplInfoMap.get(tmplNumber);
        if(tmpInfo == null){
            tmpInfo = new CheckTmplSourceInfo(sourceIdList,sourceDynList);
            tmplInfoMap.put(tmplNumber, tmpInfo);
        }

        /* 创建内存中间对象 */
        CheckTmpl checkImpl = addCheckImpl(elimType, tmplNumber, new CheckTmpl());
        DynamicObject srcDyn = tmpInfo.entryDynamicObjects.get(0);
        checkImpl.setId(srcDyn.getLong("id"));
        checkImpl.setNumber(tmplNumber);
        checkImpl.setName(srcDyn.getString("name"));
        checkImpl.setDiffMode(srcDyn.getInt("diffmode"));
        checkImpl.setCheckconfig(srcDyn.getString("checkconfig"));
        checkImpl.setElimType(ElimTypeEnum.getEnum(elimType).getValue());
        checkImpl.setTemplatecatalogId(srcDyn.getLong("templatecatalog.id"));
        // 是否单借贷方向
        checkImpl.setSingleDc(srcDyn.getBoolean("issingledc"));
        // 联动标识
        checkImpl.setLinkage(srcDyn.getInt("islinkage"));
        // 分组借贷平衡
        checkImpl.setGroupDC(srcDyn.getBoolean("balance"));
        checkImpl.setDiffModeFormula(srcDyn.getString("diffmodeformula"));
        // An empty journal type defaults to "1".
        checkImpl.setJournalType(StringUtils.isEmpty(srcDyn.getString("journaltype")) ? "1" : srcDyn.getString("journaltype"));
        // The formula is resolved only for mode 4, the mode in which DiffHandler.balance reads
        // getResolvedFormula.
        if(srcDyn.getInt("diffmode")==4 ) {
            checkImpl.setResolvedFormula(DiffModeFormulaHelper.resolveFormulaForCheckCtx(srcDyn.getString("diffmodeformula")));
        }
        List<CheckTmpl.Entry> subEntryList = new ArrayList<>(sourceDynList.size());
        Map<Long,CheckTmpl.Entry> dynMap = new HashMap<>(16);
        // 初始化模板子分录
        for(DynamicObject dyn :sourceDynList){
            // Several rows can share one tmplentryid; only the first builds a sub-entry, so the
            // sub-entry count equals the count of distinct entry ids.
            Long entryid = dyn.getLong("tmplentryid");
            CheckTmpl.Entry entry = dynMap.get(entryid);
            if(entry != null){
                continue;
            }
            entry = new CheckTmpl.Entry();
            dynMap.put(entryid, entry);
            entry.setAccounts(new HashSet<>(8));
            entry.setAccountNumbers(new HashSet<>(8));
            entry.setElimAccounts(new HashSet<>(8));
            entry.setElimAccountNumbers(new HashSet<>(8));
            // 变动类型
            entry.setChangetype(dyn.getLong("changetypeid"));
            entry.setChangetypeNumber(dyn.getString(PresetConstant.CHANGETYPE_DIM));
            // 借贷对变动类型
            entry.setElimChangetype(dyn.getLong("elimchangetypeid"));
            entry.setElimChangetypeNumber(dyn.getString("elim" + PresetConstant.CHANGETYPE_DIM));
            // 核算体系
            entry.setRule(dyn.getLong("multigaapid"));
            entry.setRuleNumber(dyn.getString(PresetConstant.RULE_DIM));
            // 数据类型
            entry.setDatasort(dyn.getLong("datasortid"));
            entry.setDatasortNumber(dyn.getString(PresetConstant.DATASORT_DIM));
            // 差异项取源实体字段中的内部交易单位
            if (dyn.getBoolean("diffitem")) {
                // Only difference items take the internal company from the row; other entries
                // leave it null.
                entry.setMycompany(dyn.getLong("mycompanyid"));
                entry.setMycompanyNumber(dyn.getString(PresetConstant.MYCOMPANY_DIM));
            }else {
                entry.setMycompany(null);
                entry.setMycompanyNumber(null);
            }
            // 公司置空
            entry.setCompanyid(null);
            entry.setCompanyNumber(null);
            // 标识是否是差异项
            entry.setDiffitem(dyn.getBoolean("diffitem"));
            // 分录 id
            entry.setEntryId(dyn.getLong("tmplentryid"));
            // 分录序号
            entry.setSeq(dyn.getInt("seq"));
            //确定当前分录属于哪个分组
            entry.setEntrygroup(StringUtils.isEmpty(dyn.getString("entrygroup")) ? "0" : dyn.getString("entrygroup"));
            //entrymyop为空时取默认值0
            entry.setEntrymyop(StringUtils.isEmpty(dyn.getString("entrymyop")) ? "0" : dyn.getString("entrymyop"));
            subEntryList.add(entry);
        }
        checkImpl.setEntries(subEntryList);
        // Company-member and spread-member lists start empty here.
        checkImpl.setComMembEntries(new ArrayList<>(10));
        checkImpl.setSpreadMembEntries(new ArrayList<>(10));
    }

    /**
     * 初始化检查模型
     */
    public void initCheckTmplDetailModels(){
        // Both halves of the union have one IN list each. UNION rather than UNION ALL drops
        // identical rows, and the literal isElim column tells the two tables apart.
        StringBuilder querySQLTemplate =  new StringBuilder();
        querySQLTemplate.append("SELECT '0' isElim, C.FDetailId id, C.fentryid entryId, C.fdimension dimension, C.fmemberid memberid, C.FSeq seq, C.fsign sign, C.fscope scope, P.FId pid ");
        // The left join keeps detail rows with no matching property value, which leaves pid null.
        querySQLTemplate.append("  FROM T_BCM_CHECKTMPL_DETAIL C LEFT JOIN T_BCM_DPROPERTYVALUE P ON C.fmemberid = P.FID ");
        querySQLTemplate.append(" WHERE C.fentryid in(%s) ");
        querySQLTemplate.append(" UNION ");
        querySQLTemplate.append("SELECT '1' isElim, C.FDetailId id, C.fentryid entryId, C.fdimension dimension, C.fmemberid memberid, C.FSeq seq, C.fsign sign, C.fscope scope, P.FId pid ");
        querySQLTemplate.append("  FROM T_BCM_CHECKTMPL_ELDETAIL C LEFT JOIN T_BCM_DPROPERTYVALUE P ON C.fmemberid = P.FID ");
        querySQLTemplate.append(" WHERE C.fentryid in(%s) ");

        // Every entry id registered by addEntryInfo; the order follows the hash map.
        ArrayList<Long> fetchIdList = new ArrayList<>(entryIdToElimTypeMap.keySet());
        ArrayList<Long> subList = new ArrayList<>(10);
        int posIndex = 0;
        // With 2500 ids the loop runs batches of 1000, 1000 and 500, binding 2000, 2000 and 1000
        // parameters.
        int batchSize = 1000;
        while(fetchIdList.size()>posIndex){
            int fetchSize = fetchIdList.size()-posIndex;
            fetchSize = fetchSize>batchSize ? batchSize : fetchSize;
            int toIndex = posIndex+fetchSize;
            // One list is reused across batches; it is cleared before it is refilled.
            subList.clear();
            // 参数添加两次，分别对应UNION两侧的in条件
            subList.addAll(fetchIdList.subList(posIndex, toIndex));
            subList.addAll(fetchIdList.subList(posIndex, toIndex));
            posIndex += batchSize;
            if(subList.isEmpty()){
                continue;
            }
            // Placeholders are built for a single batch size and used in both IN lists, matching
            // the doubled parameter list.
            String paramStr = createSQLParamPlaceHolderString(fetchSize);
            String querySQL = String.format(querySQLTemplate.toString(), paramStr,paramStr);
            doQuery(querySQL, subList);
        }
    }

    /**
     * 模板分录来源信息及明细分组
     *
     *
     */
    public static class CheckTmplSourceInfo extends CheckTmplDetailModel{
        /**
         * e.g:'10001','10002',...
         */
        protected Set<Long> entryIds;
        protected List<DynamicObject> entryDynamicObjects;

        @Override
        public String toString() {
            return "CheckTmplSourceInfo [entryIds=" + entryIds + ", entryDynamicObjects=" + entryDynamicObjects + "]";
        }

        public CheckTmplSourceInfo(Collection<Long> entryIds,Collection<DynamicObject> entryDynamicObjects){
            // The constructor copies its arguments into new collections and starts both indexes
            // empty.
            this.entryIds = new HashSet<>(entryIds);
            this.entryDynamicObjects = new ArrayList<>(entryDynamicObjects);
            this.elimGroupByDetail = new HashMap<>(16);
            this.groupByDetail  = new HashMap<>(16);
        }

        /**
         * Null details are ignored. Details are appended in query order under isElim, then sign,
         * then entry id.
         */
        public void addCheckTmplEntryDetail(boolean isElim,String sign,CheckTmplEntryDetail entryDetail){
            if(entryDetail == null){
                return;
            }
            Map<String, Map<Long, List<CheckTmplEntryDetail>>> map = isElim ? this.elimGroupByDetail : this.groupByDetail;
            Map<Long, List<CheckTmplEntryDetail>> detailMap = map.get(sign);
            if(detailMap == null){
                detailMap = new HashMap<>(16);
                map.put(sign, detailMap);
            }
            List<CheckTmplEntryDetail> detailList = detailMap.get(entryDetail.getEntryId());
            if(detailList == null){
                detailList = new ArrayList<>(10);
                detailMap.put(entryDetail.getEntryId(), detailList);
            }
            detailList.add(entryDetail);
        }
    }


    /**
     * 进行数据查询
     *
     * @param querySQL 查询语句
     * @param paramIds 查询参数
     */
    protected void doQuery(String querySQL, List<Long> paramIds) {
        try(DataSet dataset = DB.queryDataSet(CheckTmplDetailBatchModel.class.getSimpleName() + ".doQuery", BCM_DB_Router, querySQL, paramIds.toArray())){
            if(dataset != null){
                while(dataset.hasNext()){
                    Row dataRow = dataset.next();
                    boolean isElim = "1".equals(dataRow.getString("isElim"));
                    CheckTmplEntryDetail detail = new CheckTmplEntryDetail();
                    detail.setId(dataRow.getLong("id"));
                    detail.setEntryId(dataRow.getLong("entryid"));
                    detail.setDimensionId(dataRow.getLong("dimension"));
                    detail.setMemberTreeId(dataRow.getLong("memberid"));
                    detail.setSign(dataRow.getString("sign"));
                    detail.setScope(dataRow.getInteger("scope"));
                    detail.setSeq(dataRow.getInteger("seq"));
                    Long pid = dataRow.getLong("pid");
                    // A detail counts as custom when its member matched a property value row,
                    // meaning pid is present and non-zero.
                    detail.setCust(pid!=null && pid!=0);
                    // Each returned entry id is one of the queried ids, and those ids are keys of
                    // this map.
                    String[] typeInfo = entryIdToElimTypeMap.get(detail.getEntryId());
                    CheckTmplSourceInfo checkDetail = getCheckTmplSourceInfo(typeInfo[0],typeInfo[1]);
                    checkDetail.addCheckTmplEntryDetail(isElim, detail.getSign(), detail);
                }
            }
        }
    }

}
