/*
 * Decides, per data cell, whether input is controlled for a combination of audit trail, process,
 * currency and entity. doPrePareData must run first. It collects the audit-trail and process
 * members marked as adjustment data sources. When the entity is a common dimension, it also loads
 * a thread-cached table that maps associated members to their standard members. doCheckSingle maps
 * the cell's process and audit trail through that table, resolves the currency through
 * TransMemberUtil and applies rules for the RAdj, ERAdj and IRpt processes. Otherwise it checks
 * whether the process is writable and whether an adjustment member is present.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class InputMemberAccess extends AbstractBizStatusAccess {

    /**
     * 日记账分录调增科目
     */
    private Set<String> adjustAt;

    /**
     * 日记账分录调增流程
     */
    private Set<String> adjustBp;

    private IDNumberTreeNode fixOrg;
    /**
     * 映射维相关特殊处理
     */
    private Table<String, String, String> assoMembs;

    /**
     * 是否检查跳转至可填报内容
     */
    private boolean isCheckRedirect = true;

    public InputMemberAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode();
    }


    @Override
    protected void doPrePareData() {
        DynamicObjectCollection atDoc = ReportContextProvider.getDataSourceAT(getModelId());
        DynamicObjectCollection bpDoc = ReportContextProvider.getDataSourceBp(getModelId());
        // Keeps only audit-trail members whose data source equals the entry-adjustment index and
        // process members with data source code "2"; the last rule of doCheckSingle accepts any
        // combination containing either.
        adjustAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.ENTRYADJUSTMENT.getOIndex())).map(
                m -> m.getString("number")).collect(Collectors.toSet());
        adjustBp = bpDoc.stream().filter(d -> d.getString("datasource").equals("2")).map(
                m -> m.getString("number")).collect(Collectors.toSet());

        if (_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
            // Element 1 of the common entity dimension holds a member number, which is resolved to
            // the member's real number before use; both lookups are cached per thread by model and
            // number.
            String par_sonNum = (String) _ctx.getQueryCommandInfo().getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
            String orgRealNum = ThreadCache.get("on" + _ctx.getQueryCommandInfo().getModelNumber() + "|" + par_sonNum, () -> MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber());
            assoMembs = ThreadCache.get("assoMembInModel|" + _ctx.getQueryCommandInfo().getModelNumber() + "|" + orgRealNum, () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(), orgRealNum));
        } else {
            // Without a common entity, an empty table means no member is remapped.
            assoMembs = HashBasedTable.create();
        }

    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {

        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String process = comb.get(DimTypesEnum.PROCESS.getNumber());
        String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
            /*
              若为映射维，需根据映射维标准成员进行控制
             */
        if (assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), process)) {
            // The table's row is the dimension number and its column the cell's member; the value
            // is the standard member that the rules below compare against.
            process = assoMembs.get(DimTypesEnum.PROCESS.getNumber(), process);
        }
        if (assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), at)) {
            at = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), at);
        }

        // The entity node supplies the model, currency and leaf flag used by the rules below.
        IDNumberTreeNode orgNode = getMember(DimTypesEnum.ENTITY.getNumber(),
                comb.get(DimTypesEnum.ENTITY.getNumber()));

        //考虑流程的外币取值逻辑,若为RAdj,为组织本位币
        Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, orgNode.getModelId(),
                process, currency);
        // From here on, currency is the value returned by TransMemberUtil, so every comparison
        // with the entity's own currency uses it.
        currency = pair.p2;
        // For audit trails in the CWP set: ERAdj gives false, RAdj gives true only in the entity's
        // currency, and any other process gives true.
        if (_ctx.getEffCombChecker().getAtCWPNums().contains(at)) {
            return !"ERAdj".equals(process)
                    && (!"RAdj".equals(process) || currency.equals(orgNode.getCurrency()));
        } else if ("RAdj".equals(process)) {
            // RAdj outside the CWP set gives true unless the audit trail is CWP and the currency
            // differs from the entity's.
            return !"CWP".equals(at) || currency.equals(orgNode.getCurrency());
        } else if ("IRpt".equals(process)) {
            // IRpt example: a writable audit trail with currency USD on an entity whose currency
            // is CNY gives false, while the entity's own currency gives true.
            return !_ctx.getEffCombChecker().checkAtCanWrite(at) || currency.equals(orgNode.getCurrency());
        }

        IDNumberTreeNode org = fixOrg != null ? fixOrg :
                getMember(DimTypesEnum.ENTITY.getNumber(),
                        comb.get(DimTypesEnum.ENTITY.getNumber()));

        // A process that cannot be written for this entity's leaf or non-leaf kind gives true;
        // otherwise only adjustment audit trails or adjustment processes give true.
        if (!_ctx.getEffCombChecker().checkBpCanWrite(org.isLeaf(), process)) {
            return true;
        }
        return adjustAt.contains(at) || adjustBp.contains(process);
    }

}
