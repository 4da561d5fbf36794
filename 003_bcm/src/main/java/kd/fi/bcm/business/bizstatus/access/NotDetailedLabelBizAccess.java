/*
 * Decides, for each dimension combination of a report query, whether it stays under weak (member
 * self) control because some member in it is not a detail member: a parent or a label-storage
 * member. doPrePareData works first, on the fixed dimensions. It swaps them for associated
 * members, loads the accounts that do not take part in merge, and settles whether the fixed part
 * alone already makes every cell controlled. beforeCheckSingle collects org numbers, and
 * doCheckSingle then reads all of that state. doCheckSingle also builds the exchange-rate org set
 * on its first call, and on later calls only reads it.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;

/**
 * 分录或非明细是弱控
 */
public class NotDetailedLabelBizAccess extends AbstractBizStatusAccess {


    /**
     * Numbers of orgs flagged isexchangerate, built lazily by createOrgIsExchangeRateOrg; stays
     * null until the first check that needs it.
     */
    private Set<String> exchangeRateOrgInfo;
    private boolean isNotDetailedLabelForFix = false;
    private boolean isOrgInFix = false;
    private boolean isNotDetailedLabelOrg = false;
    private boolean isCheckRedirect = true;
    /**
     * Orgs whose exchange-rate flag is queried; filled from the fixed entity in doPrePareData or
     * from each combination in beforeCheckSingle.
     */
    private Set<String> orgNumbers = new HashSet<>(4);
    private Set<String> noMergeAccountNumbers = new HashSet<>(16);
    private IPageCache cache = new NoPluginCache();
    /**
     * Reused across calls to CellDataTypeUtil together with cache, so cell data types are looked
     * up per account through this shared map.
     */
    Map<String, DataTypeAcctCacheInfo> datatypemap = new HashMap<>(16);
    private boolean isConInput = false;
    private Table<String, String, String> assoMembs;

    public NotDetailedLabelBizAccess(BizStatusContext ctx) {
        super(ctx);
        // Read once per instance; when the model parameter isConInput is on, EIRpt/EntityInput
        // combinations are never controlled (see doCheckSingle).
        isConInput = ConfigServiceHelper.getBoolParam(_ctx.getQueryCommandInfo().getModelNumber(), "isConInput");
    }


    @Override
    protected void doPrePareData() {

        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        Map<String, String> fixDimension = queryCommandInfo.getFixDimension();

        if (fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            // A fixed entity whose member number equals the entity dimension number itself marks
            // the whole fixed part as non-detailed, so every combination returns true and the rest
            // of preparation is skipped.
            if (DimTypesEnum.ENTITY.getNumber().equals(getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getNumber())) {
                isNotDetailedLabelForFix = true;
                stopPreData();
            } else {
                isOrgInFix = true;
                orgNumbers.add(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
            }
        }

        if (_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
            if (isAdjust()) {
                // The thread cache key carries the model number and, outside adjust mode, the org,
                // so each model and org gets its own table.
                assoMembs = (Table) ThreadCache.get("assoMembInModel|" + _ctx.getQueryCommandInfo().getModelNumber() + "|",() -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(),null));
            } else {
                // Element 1 of the common entity dimension value holds the member number; it is
                // resolved to the org's real number and cached per thread under "on" plus that
                // number.
                String par_sonNum = (String) _ctx.getQueryCommandInfo().getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
                String orgRealNum = ThreadCache.get("on"+par_sonNum, () -> MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber());
                assoMembs = (Table) ThreadCache.get("assoMembInModel|" + _ctx.getQueryCommandInfo().getModelNumber() + "|" + orgRealNum, () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(),orgRealNum));
            }
            // Rewrites fixDimension in place so that members with an associated member are checked
            // as that member, e.g. a fixed process member mapped in assoMembs is replaced by its
            // mapped value.
            for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
                    if(assoMembs.contains(dim2Memb.getKey(),dim2Memb.getValue())){
                        fixDimension.put(dim2Memb.getKey(), assoMembs.get(dim2Memb.getKey(), dim2Memb.getValue()));
                }
                }
        } else {
            // An empty table keeps the later contains/get lookups in doCheckSingle working when
            // the entity is not a common dimension.
            assoMembs = HashBasedTable.create();
        }

        // Accounts of this model with isparticipmerge false; for a non-detailed org under
        // EIRpt/EntityInput these accounts stay open.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("isparticipmerge", "=", false);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_accountmembertree", "number", new QFilter[]{filter});
        for (DynamicObject dy : doc) {
            noMergeAccountNumbers.add(dy.getString("number"));
        }



        // With a fixed org, the org's own detail status goes to isNotDetailedLabelOrg instead of
        // making every cell controlled, so later rules can still open input for a non-detailed
        // org.
        if (isOrgInFix) {
            isNotDetailedLabelForFix = fixDimension.entrySet().stream().filter(f -> !DimTypesEnum.ENTITY.getNumber().equals(f.getKey())).anyMatch(f -> isLeafOrLabel(f.getKey(), f.getValue()));
            if(isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), fixDimension.get(DimTypesEnum.ENTITY.getNumber()))){
                isNotDetailedLabelOrg = true;
            }
        } else {
            isNotDetailedLabelForFix = fixDimension.entrySet().stream().anyMatch(f -> isLeafOrLabel(f.getKey(), f.getValue()));

        }
    }

    @Override
    public void beforeCheckSingle(Map<String, String> comb) {
        // 新组织单次查询
        if (!isNotDetailedLabelForFix && !isOrgInFix) {
            orgNumbers.add(comb.get(DimTypesEnum.ENTITY.getNumber()));
        }
    }



    // 非明细组织 弱控
    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {

        // True when the fixed dimensions already hold a non-detailed member, or when the fixed org
        // is an exchange-rate org; in both cases the combination is controlled without looking at
        // rows or columns.
        if (isNotDetailedLabelForFix || isOrgInFixAndExchangeRateOrg()) {
            return true;
        } else {
            Map<String, String> fixDimension = getFixDimension();
            // Only the row/column part of the combination is tested here: keys present in the
            // fixed map and null values are dropped.
            Map<String, String> rowColDimension = comb.entrySet().stream().filter(c -> !fixDimension.containsKey(c.getKey()) && c.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            boolean isNotDetailedLabelForRowCol;
            if (isOrgInFix) {
                // With a fixed org, the Extends dimension is skipped and the entity is never in
                // this map, since it is fixed.
                isNotDetailedLabelForRowCol = rowColDimension.entrySet().stream().anyMatch(rc -> {
                    if (rc.getKey().equals("Extends")) {
                        return false;
                    } else {
                        return isLeafOrLabel(rc.getKey(), rc.getValue());
                    }
                });
            } else {
                // The entity is excluded here because a non-detailed org does not control by
                // itself; it goes through the input rules below.
                isNotDetailedLabelForRowCol = rowColDimension.entrySet().stream().anyMatch(rc -> !DimTypesEnum.ENTITY.getNumber().equals(rc.getKey()) && isLeafOrLabel(rc.getKey(), rc.getValue()));
            }
            if (isNotDetailedLabelForRowCol) {
                return true;
            } else {
                // Loads the exchange-rate orgs once, from the orgs collected so far; orgs added to
                // orgNumbers after this first call are not queried.
                createOrgIsExchangeRateOrg();
                String orgNumber = comb.get(DimTypesEnum.ENTITY.getNumber());
                boolean isExchangeRateOrg = isExchangeRateOrg(orgNumber);
                if (isExchangeRateOrg) return true;

                String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
                String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
                // Process and audit trail members are swapped for their associated members, so
                // that the literal comparisons below (CSTE, EIRpt, EntityInput) see the mapped
                // numbers.
                if(assoMembs.contains(DimTypesEnum.PROCESS.getNumber(),processNumber)){
                    processNumber = assoMembs.get(DimTypesEnum.PROCESS.getNumber(),processNumber);
                }
                if(assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(),at)){
                    at = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(),at);
                }

                boolean currOrgisNotDetailedLabel = isNotDetailedLabelOrg;

                if (!isOrgInFix) {
                    currOrgisNotDetailedLabel = isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
                }

                // 调整录入组织非明细，要放开录入权限
                if (("CSTE".equals(processNumber)||_ctx.getEffCombChecker().getAtCWPNums().contains(at)) && currOrgisNotDetailedLabel) {
                    return false;
                }
                // Special change types on a non-detailed org are also left open; see
                // specialCtController for the exact combinations.
                if (currOrgisNotDetailedLabel && specialCtController(comb)) {
                    return false;
                }
                if("EIRpt".equals(processNumber) && "EntityInput".equals(at) && isConInput){
                    return false;
                }
                //明细科目
                if("EIRpt".equals(processNumber) && "EntityInput".equals(at) && currOrgisNotDetailedLabel ){
                    String accountNumber = comb.get(DimTypesEnum.ACCOUNT.getNumber());
                    if(noMergeAccountNumbers.contains(accountNumber)){
                        return  false;
                    }else{
                        DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(Long.valueOf(getModelId()), cache,comb, datatypemap);
                        return cellDataType != DataTypeEnum.TXT && cellDataType != DataTypeEnum.DATETP;
                    }
                }
                // Fallback: controlled exactly when the org is not a detail member.
                return currOrgisNotDetailedLabel;
            }
        }
    }

    /**
     * True when the change type is BFLY, BBOY01 or one of the checker's special change types and
     * the process/audit trail pair is EIRpt or IRpt with EntityInput, or ERAdj with CWP.
     */
    private boolean specialCtController(Map<String, String> comb) {
        String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String ct = comb.get(DimTypesEnum.CHANGETYPE.getNumber());

        Set<String> ctSet = new HashSet<>(16);
        ctSet.add("BFLY");
        ctSet.add("BBOY01");
        ctSet.addAll(_ctx.getEffCombChecker().getSpecialCTNumbers());
        List<String> processList = Arrays.asList(new String[]{"EIRpt", "IRpt"});
        return ctSet.contains(ct)
                && ((processList.contains(processNumber) && "EntityInput".equals(at))
                || ("ERAdj".equals(processNumber) && "CWP".equals(at)));
    }

    private boolean isOrgInFixAndExchangeRateOrg() {
        if (isOrgInFix) {
            createOrgIsExchangeRateOrg();
            Map<String, String> fixDimension = getFixDimension();
            return isExchangeRateOrg(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
        } else {
            return false;
        }
    }
    /**
     * Result cached per thread under "lf" + dimension + member; true for any member that has
     * children or uses label storage.
     */
    public boolean isLeafOrLabel(String dimNumber,String memNum){
        return ThreadCache.get("lf"+dimNumber+memNum,()->{
            IDNumberTreeNode member = getMember(dimNumber,memNum);
            return !member.isLeaf() || StorageTypeEnum.LABEL==member.getStorageType();
        });
    }

    // 是外币组织
    private boolean isExchangeRateOrg(String orgNumber) {
        // An org number containing "_" is reduced to its second segment before lookup, e.g. "P_C1"
        // becomes "C1", matching the form used when the set was built.
        String trueNumber=orgNumber;
        if(trueNumber.contains("_")){
            trueNumber = orgNumber.split("_")[1];
        }
        return exchangeRateOrgInfo.contains(trueNumber);
    }

    private void createOrgIsExchangeRateOrg() {
        if (exchangeRateOrgInfo == null) {
            exchangeRateOrgInfo = new HashSet<>();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            Set<String> numbers = new HashSet<>(16);
            orgNumbers.stream().forEach(number->{
                String trueNumber = number;
                if(number.contains("_")){
                    trueNumber=number.split("_")[1];
                }
                numbers.add(trueNumber);
            });
            qFilter.and("number", "in", numbers);
            qFilter.and("isexchangerate", "=", true);
            DynamicObjectCollection orgs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "number,isexchangerate", new QFilter[]{qFilter});
            orgs.forEach(org -> exchangeRateOrgInfo.add(org.getString("number")));
        }
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode();
    }


    /**
     * Hook for subclasses; false here, so doPrePareData looks up associated members for the single
     * common org rather than model-wide.
     */
    protected boolean isAdjust() {
        return false;
    }
}
