/*
 * Decides whether a business-process or audit-trail member number may be written or combined for
 * one model. It tests the number against member sets loaded lazily from that model's change-type,
 * audit-trail and business-process data. Each query result and derived set is stored in a field on
 * first use, and several are also kept in ThreadCache keyed by the model id, so instances for the
 * same model in one thread share them. The check methods read these sets together with
 * MemberReader's audit-trail lookup, and none of them changes data.
 */
package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class EffectCombChecker {

    /**
     * Audit-trail rows with number and datasource, loaded once by getAtDoc and reused by both the
     * input set and the table-adjustment set.
     */
    private DynamicObjectCollection atDoc;

    private DynamicObjectCollection bpDoc;

    private Set<String> bpInputNums;
    private Set<String> atInputNums;
    private Set<String> atCWPNums; // 表间调整

    private long modelId;

    /**
     * Direct child numbers of the process member TCF; the set stays empty, and is not reloaded,
     * when TCF is not found.
     */
    private Set<String> TCFChildren;

    private DynamicObjectCollection specialCTDoc;
    private Set<String> specialCTNumbers;


    private DynamicObjectCollection getSpecialCTDoc() {
        if (specialCTDoc == null) {
            // The thread-cache key includes modelId, so a checker for another model in the same
            // thread never receives these rows.
            specialCTDoc = ThreadCache.get("getSpecialCTDoc->" + modelId, () -> {
                QFilter qFilter = new QFilter("model.id", "=", modelId);
                // Keeps only change-type members whose changeway is the EARLYYEARADJUST index,
                // then drops the two numbers excluded below.
                qFilter.and("changeway", "=", ChangewayEnum.EARLYYEARADJUST.index);
                qFilter.and("number", "!=", "BFLY");
                qFilter.and("number", "!=", "BBOY01");
                return QueryServiceHelper.query("bcm_changetypemembertree", "number,changeway", qFilter.toArray());
            });
        }
        return specialCTDoc;
    }

    private DynamicObjectCollection getAtDoc() {
        if (atDoc == null) {
            atDoc = ThreadCache.get("getAtDoc->" + modelId, () -> {
                return QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", modelId)});
            });
        }
        return atDoc;
    }

    private DynamicObjectCollection getBpDoc() {

        if (bpDoc == null) {
            bpDoc = ReportContextProvider.getDataSourceBp(modelId);
        }
        return bpDoc;
    }

    /**
     * 获取效应组合中的特殊ChangeType
     */
    public Set<String> getSpecialCTNumbers() {
        if (specialCTNumbers == null) {
            specialCTNumbers = getSpecialCTDoc().stream().map(m -> m.getString("number")).collect(Collectors.toSet());
        }
        return specialCTNumbers;
    }

    /**
     * 获取审计数据源维度
     */
    @SuppressWarnings("unchecked")
    public Set<String> getAtInputNums() {
        if (atInputNums == null) {
            // Unlike the other sets, the set itself is placed in ThreadCache, so every checker for
            // this model in the thread gets the same Set object.
            atInputNums = ThreadCache.get("getAtInputNums->" + modelId,()->{
                // The datasource text is tested with contains, so a member counts as input when
                // the REPORTENTRY index appears anywhere in it, for example alongside other
                // indexes.
                Set<String> nums = getAtDoc().stream().filter(d -> d.getString("datasource").contains(DataSourceEnum.REPORTENTRY.getOIndex()))
                    .map(m -> m.getString("number")).collect(Collectors.toSet());
                return nums;
            });
        }
        return atInputNums;
    }

    private Set<String> getBpInputNums() {
        if (bpInputNums == null) {
            bpInputNums = getBpDoc().stream().filter(d-> d.getString("datasource").contains(DataSourceEnum.REPORTENTRY.getOIndex()))
                .map(m -> m.getString("number")).collect(Collectors.toSet());
        }
        return bpInputNums;
    }

    public Set<String> getAtCWPNums() {
        if (atCWPNums == null) {
            // Uses the same substring test as the input sets, but against the TABLEADJUSTMENT
            // index.
            atCWPNums = getAtDoc().stream().filter(d -> d.getString("datasource").contains(DataSourceEnum.TABLEADJUSTMENT.getOIndex()))
                .map(m -> m.getString("number")).collect(Collectors.toSet());
        }
        return atCWPNums;
    }

    public EffectCombChecker(long modelId) {
        this.modelId = modelId;
    }

    /**
     * 检查ERAdj组合是否可用
     *
     * @param pbNum 业务流程
     * @param atNum 审计追踪
     * @return true 可用, false 不可用
     */
    public boolean checkCWP(String pbNum, String atNum) {
        // Any pbNum other than ERAdj yields false. With ERAdj, a model without an audit-trail
        // dimension accepts every atNum; otherwise atNum must be in the table-adjustment set, so
        // an atNum missing from that set gives false.
        if ("ERAdj".equals(pbNum)) {
            // 当存在审计追踪维度时，需要表间调整为ERAdj组合的左节点，且其中必须存在审计追踪维度
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(modelId);
            if (existAuditTrailDimension && getAtCWPNums().contains(atNum)
                || !existAuditTrailDimension) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查 EIRpt 的右节点是否可用
     */
    public boolean checkWPforRpt(String pbNum, String atNum) {
        // Looked up before the pbNum test, so the lookup runs even when pbNum is not EIRpt.
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(modelId);
        // True for EIRpt only when the model lacks an audit-trail dimension or atNum is exactly
        // CWP.
        if ("EIRpt".equals(pbNum)) {
            if (existAuditTrailDimension && "CWP".equals(atNum)) {
                return true;
            } else if (!existAuditTrailDimension) {
                return true;
            }
        }
        return false;
    }

    public boolean checkBpCanWrite(boolean isleaf, String number) {
        // Order matters: a leaf CSTE or SRPT is refused first, then any direct child of TCF
        // whether leaf or not, and only then is the number tested against the business-process
        // input set. A non-leaf CSTE therefore falls through to the later tests.
        if (isleaf && (("CSTE".equals(number) || "SRPT".equals(number)))) {
            return false;
        } else if (getTCFChildren().contains(number)) {
            return false;
        } else {
            return getBpInputNums().contains(number);
        }
    }

    private Set<String> getTCFChildren() {
        if (TCFChildren == null) {
            TCFChildren = new HashSet<>();
            // Resolves the model number from the id, then looks TCF up in the process dimension;
            // only direct children are collected, not deeper descendants.
            IDNumberTreeNode pro = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimTypesEnum.PROCESS.getNumber(), "TCF");
            if (pro != null) {
                pro.getChildren().forEach(c -> {
                    TCFChildren.add(c.getNumber());
                });
            }
        }
        return TCFChildren;
    }

    public boolean checkAtCanWrite(String number) {
        // Writable only when the number is an audit-trail member whose datasource includes the
        // REPORTENTRY index.
        return getAtInputNums().contains(number);
    }

}
