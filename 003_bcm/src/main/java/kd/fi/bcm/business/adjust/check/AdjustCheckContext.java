/*
 * Carries the state of one adjustment check or recompute run. That state covers the model as an id
 * and number pair, scene, year and period, an optional consolidation scheme id, the audit flag,
 * the keys being processed and those needing only a status update, and the dimension combinations
 * collected so far. A scheme context and the dimension key array are built lazily from the model
 * id. Audit messages are joined into one newline-separated text, and prepared lock keys are passed
 * to a recompute locker that each instance creates.
 */
package kd.fi.bcm.business.adjust.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

public class AdjustCheckContext {

    private Pair<Long, String> model;
    private long cslSchemeId = 0l;
    private long scene;
    private long year;
    private long period;
    private boolean isAudit;
    private SchemeContext sctx;
    private List<Long> pks;
    /**
     * Filled only through addonlyUpStatusPk; the getter returns the live set.
     */
    private final Set<Long> onlyUpStatusPks = new HashSet<>(32);
    private Set<String> dimCombineSet = new HashSet<>(300);
    private String[] dimKeys;
    /**
     * Marked transient, so Java serialization skips it.
     */
    private transient AdjRecordLog log = new AdjRecordLog();
    private final StringJoiner loginfo = new StringJoiner("\n");
    private boolean isNoCheckDimCombineSet = false;

    private final AdjustApplicationLocker locker;

    {
        // Every instance gets its own locker for the recompute operation type.
        locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.RecomputeLocker);
    }

    /**
     * Leaves the model unset; setModel must be called before getSctx, getDimKeys, addAuditLoginfo
     * or addPreparedLockKey, all of which read it.
     */
    public AdjustCheckContext() {
    }

    public AdjustCheckContext(long model, long scene, long year, long period) {
        this.model = Pair.onePair(model, MemberReader.findModelNumberById(model));
        this.scene = scene;
        this.year = year;
        this.period = period;
    }

    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = new SchemeContext((long) getModel().p1);
        }
        return sctx;
    }

    public void setAudit(boolean isAudit) {
        this.isAudit = isAudit;
    }

    public boolean isAudit() {
        return isAudit;
    }

    public void addAuditLoginfo(String loginfo) {
        // 普通立方体才记日志，数据沙盘的实时重算则不记录详细日志
        if (!OlapServiceHelper.isSandBoxCube(this.model.p2)) {
            this.loginfo.add(loginfo);
        }
    }

    public String getAuditLoginfo() {
        return this.loginfo.toString();
    }

    public AdjRecordLog getAdjRecordLog() {
        return log;
    }

    public void setAdjRecordLog(AdjRecordLog log) {
        // A null argument keeps the current log, so getAdjRecordLog does not return null.
        if (log != null) {
            this.log = log;
        }
    }

    public void addPreparedLockKey(String groupId, String orgNum) {
        // A lock key is the packed model, scene, year and period key followed by groupId. Both the
        // base key and the combined key are read through ThreadCache, so values already cached on
        // this thread under "cachekey" or under groupId are reused.
        String cachekey = ThreadCache.get("cachekey", () -> AdjustEntryConfig.packKey("", (long) getModel().p1, getScene(), getYear(), getPeriod()));
        locker.addPreparedLockKey(ThreadCache.get(groupId, () -> cachekey.concat(groupId)), orgNum);
    }

    public AdjustApplicationLocker getLocker() {
        return locker;
    }

    public void addonlyUpStatusPk(long pk) {
        onlyUpStatusPks.add(pk);
    }

    public Set<Long> getOnlyUpStatusPks() {
        return onlyUpStatusPks;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getScene() {
        return scene;
    }

    public void setScene(long scene) {
        this.scene = scene;
    }

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public long getPeriod() {
        return period;
    }

    public long getCslSchemeId() {
        return cslSchemeId;
    }

    public void setCslSchemeId(long cslSchemeId) {
        this.cslSchemeId = cslSchemeId;
    }


    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public List<Long> getPks() {
        if (pks == null) {
            pks = new ArrayList<>();
        }
        return pks;
    }

    public void setPks(List<Long> pks) {
        this.pks = pks;
    }

    /**
     * @return the dimCombineSet
     */
    public Set<String> getDimCombineSet() {
        return dimCombineSet;
    }

    public void addDimCombine(String dimcombine) {
        // A null argument replaces the set with a new empty one, dropping all earlier
        // combinations, and null is then added to it.
        if (dimcombine == null) {
            dimCombineSet = new HashSet<>(16);
        }
        dimCombineSet.add(dimcombine);
    }

    public void setNoCheckDimCombineSet(boolean isNoCheckDimCombineSet) {
        this.isNoCheckDimCombineSet = isNoCheckDimCombineSet;
    }

    public boolean isNoCheckDimCombineSet() {
        return this.isNoCheckDimCombineSet;
    }

    public String[] getDimKeys() {
        // Built once in the scheme's dimension order and cached, so later changes to the scheme
        // context are not reflected.
        if (dimKeys == null) {
            dimKeys = new String[getSctx().getDimensions().size()];
            for (int i = 0; i < getSctx().getDimensions().size(); i++) {
                dimKeys[i] = getSctx().getDimensions().get(i).getNumber();
            }
        }
        return dimKeys;
    }
}
