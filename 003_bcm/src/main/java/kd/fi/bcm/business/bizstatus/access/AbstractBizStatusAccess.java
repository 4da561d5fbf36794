/*
 * Base for the business-status checks: a subclass decides, for one member combination at a time,
 * whether that cell is flagged. Flagged combinations become string keys built by the query's key
 * packer and are collected in a match list, a second-pass list and an optional key-to-color map.
 * Callers run perPareData once, which calls the doPrePareData hook, and then call checkSingle for
 * each combination; it records the key whenever doCheckSingle returns true. Lookup helpers read
 * fixed dimension values from the shared context and resolve member numbers to tree nodes through
 * the thread cache. stopPreData writes a stop flag and this check's status code into that context.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractBizStatusAccess implements IBizStatusAccess {
    /**
     * Shared query context that supplies the key packer, fixed dimensions and model number;
     * subclasses also write stop flags into it.
     */
    protected BizStatusContext _ctx;
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

    public AbstractBizStatusAccess(BizStatusContext ctx) {
        this._ctx = ctx;
    }

    public void mark(Map<String, String> membs, String color) {
        // Every marking method builds its key with the same packer, so one combination always maps
        // to the same key in the list and in the color map.
        String key = _ctx.getQueryCommandInfo().getKeyPacker().apply(membs);
        getMatchKey().add(key);

        // A null color only adds the match and leaves any color already stored for the key
        // unchanged.
        if (color != null) {
            getSpecialColor().put(key, color);
        }
    }

    public void twiceMark(Map<String, String> membs) {
        // Second-pass matches go to their own list and never receive a color.
        String key = _ctx.getQueryCommandInfo().getKeyPacker().apply(membs);
        getTwiceMatchKey().add(key);
    }

    public void mark(Map<String, String> membs) {
        mark(membs, null);
    }

    public void setColor(Map<String, String> membs, String color) {
        // Overwrites any earlier color for the key without adding the key to the match list.
        String key = _ctx.getQueryCommandInfo().getKeyPacker().apply(membs);
        getSpecialColor().put(key, color);
    }

    /**
     * These collections are created on the first getter call. Because they are lists, marking the
     * same combination twice stores its key twice.
     */
    private List<String> matchKey;
    private List<String> twiceMatchKey;
    private Map<String, String> specialColor;

    @Override
    public List<String> getMatchKey() {
        if (matchKey == null) {
            matchKey = new ArrayList<>(10);
        }
        return matchKey;
    }

    public List<String> getTwiceMatchKey() {
        if (twiceMatchKey == null) {
            twiceMatchKey = new ArrayList<>(10);
        }
        return twiceMatchKey;
    }

    @Override
    public Map<String, String> getSpecialColor() {
        if (specialColor == null) {
            specialColor = new HashMap<>(16);
        }
        return specialColor;
    }

    @Override
    public void perPareData() {
        doPrePareData();
    }

    protected void doPrePareData() {

    }


    @Override
    public boolean checkSingle(Map<String, String> comb) {
        // A match is recorded with no color. The result is returned either way, so callers still
        // see false results.
        boolean mark = doCheckSingle(comb);
        if (mark) {
            mark(comb);
        }
        return mark;
    }

    @Override
    public void beforeCheckSingle(Map<String, String> comb) {

    }
    /**
     * By default nothing matches; subclasses override this with their rule.
     */
    protected boolean doCheckSingle(Map<String, String> comb) {
        return false;
    }

    public Map<String, String> getFixDimension() {
        return _ctx.getQueryCommandInfo().getFixDimension();
    }

    protected String getMemberNumber(String dimNumber) {
        // Returns null when the dimension is not among the query's fixed dimensions.
        if (getFixDimension().containsKey(dimNumber)) {
            return getFixDimension().get(dimNumber);
        }
        return null;
    }

    protected long getMemberId(String dimNumber) {
        // Returns 0 when the dimension is not fixed; otherwise it resolves the fixed member number
        // to its node id.
        if (getFixDimension().containsKey(dimNumber)) {
            return getMemberId(dimNumber, getFixDimension().get(dimNumber));
        }
        return 0;
    }

    protected long getMemberId(String dimNumber, String memNum) {
        IDNumberTreeNode node = getMember(dimNumber, memNum);
        return node.getId();
    }

    protected IDNumberTreeNode findNodeById(String dimnum, long id) {
        return BcmThreadCache.findNodeById(_ctx.getQueryCommandInfo().getModelNumber(), dimnum, id);
    }

    protected IDNumberTreeNode getMemberFromFixDim(String dimNumber) {
        if (getFixDimension().containsKey(dimNumber)) {
            return getMember(dimNumber, getFixDimension().get(dimNumber));
        }
        return null;
    }

    protected IDNumberTreeNode getMember(String dimNumber, String memNum) {
        // Looks up the member by number within the query's model through the per-thread cache.
        return BcmThreadCache.findMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), dimNumber, memNum);
    }

    protected long getModelId() {
        return MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
    }

    public String getOrgRealNum(String par_sonNum) {

        // The result is cached per thread under "on" plus the given number, so repeated calls with
        // the same input in the same thread reuse the first lookup.
        return ThreadCache.get("on" + par_sonNum, () -> {
            IDNumberTreeNode org = MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum);
            return org.getNumber();
        });
    }

    public void stopPreData() {
        // Both values go into the shared context, so whoever reads it can tell that preparation
        // should stop and which check asked for it.
        _ctx.setStopPreData(true);
        _ctx.setStopBizCode(getStatusCode());
    }

}
