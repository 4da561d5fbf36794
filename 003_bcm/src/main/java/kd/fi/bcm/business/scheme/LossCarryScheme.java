/*
 * Loss carry-forward scheme for one model. Loading from a bcm_annualaccount record first stores,
 * for each dimension of the loss-carry context, the member object read from that dimension's
 * mapped field. It then groups the annualaccountbefore rows by dimension into DimensionScope
 * details. toDy reverses the path, writing header fields, the stored per-dimension objects and
 * each scope's rows into a new bcm_annualaccount object.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LossCarryScheme extends AbstractScheme implements Serializable {

    //亏损结转维度
    protected static final List<String> lossSchemeSysDim = new ArrayList<>(3);

    static {
        lossSchemeSysDim.add("Account");
        lossSchemeSysDim.add("MultiGAAP");
        lossSchemeSysDim.add("ChangeType");
        lossSchemeSysDim.add("InternalCompany");
        lossSchemeSysDim.add("MyCompany");
        lossSchemeSysDim.add("DataSort");

    }

    //是否启用
    private boolean isOpen = true;
    //调整存放时使用
    private Map<Dimension, DynamicObject> afterDimenSopeInfo;

    private int rowIndex = -1;
    private boolean isRepeat = Boolean.FALSE;

    public static SchemeContext getLossCarryDimCtx(final Long modelId) {
        // The cache key contains modelId, so within one thread each model gets its own context.
        return ThreadCache.get("LossCarrySchemeCtx" + modelId, () -> {
            SchemeContext ctx = new SchemeContext(modelId);
            // Every non-system dimension stays, while a system dimension is kept only when its
            // number appears in lossSchemeSysDim.
            ctx.removeIf(dim -> dim.isIssys() && !lossSchemeSysDim.contains(dim.getNumber()));
            return ctx;
        });
    }

    public Map<Dimension, DynamicObject> getAfterDimenSopeInfo() {
        if (afterDimenSopeInfo == null) {
            afterDimenSopeInfo = new HashMap<>();
        }
        return afterDimenSopeInfo;
    }

    public LossCarryScheme(long modelid) {
        // Passes null details, so initSchemeDetails returns at once and the scheme starts with no
        // dimensions or scopes.
        super(modelid, null, null, false, null);
        initSchemeDetails();
    }


    private void initSchemeDetails() {
        initSchemeDetails(null);
    }

    public LossCarryScheme(DynamicObject scheme) {
        // Starts with model 0 so getModel cannot unbox null, then sets the real model before
        // initSchemeDetailsByData, which needs it to pick the context.
        super(0L, null, null, false, null);
        this.setModel(transformDimid(scheme, "model"));
        this.setSeq(scheme.getInt("dseq"));
        this.setOpen(scheme.getBoolean("isopen"));
        initSchemeDetailsByData(scheme, scheme.getDynamicObjectCollection("annualaccountbefore"));
    }

    private void initSchemeDetailsByData(DynamicObject scheme, DynamicObjectCollection schemedetailDys) {
        SchemeContext ctx = getLossCarryDimCtx(this.getModel());
        // Must run before initSchemeDetails, which takes its dimension list from this map's keys;
        // without it no scopes are built.
        for (Dimension dim : ctx.getDimensions()) {
            getAfterDimenSopeInfo().put(dim, scheme.getDynamicObject(dim.getFieldmapped()));
        }
        initSchemeDetails(schemedetailDys);
    }

    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        if (schemedetailDys == null || schemedetailDys.isEmpty()) {
            return;
        }
        Map<Dimension, DimensionScope> schemedetails = new HashMap<>();

        // Rows are grouped by their dimension id; a dimension without rows is mapped to null, and
        // toDy skips such entries.
        Map<Long, List<DynamicObject>> annacc = schemedetailDys.stream().collect(Collectors.groupingBy(rowData -> rowData.getLong("dimension.id")));
        getAfterDimenSopeInfo().keySet().forEach(dim -> {
            List<DynamicObject> dimscopes = annacc.get(dim.getId());
            DimensionScope dimensionScope = null;
            if (dimscopes != null && !dimscopes.isEmpty()) {
                dimensionScope = new DimensionScope(Long.toString(getModel()), dim, dimscopes);
            }
            schemedetails.put(dim, dimensionScope);
        });
        this.setSchemeDetails(schemedetails);
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        // The context argument is not read. Header fields come from this object, then each
        // dimension's stored member goes into its mapped field and each scope appends its rows to
        // annualaccountbefore.
        DynamicObject annaccount = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
        annaccount.set("model", getModel());
        annaccount.set("dseq", getSeq());
        annaccount.set("isopen", isOpen());
        getAfterDimenSopeInfo().forEach((dim, dy) -> {
            annaccount.set(dim.getFieldmapped(), dy);
        });
        DynamicObjectCollection annualaccount = annaccount.getDynamicObjectCollection("annualaccountbefore");
        getSchemeDetails().forEach((dim, ds) -> {
            if (ds != null) {
                ((DimensionScope) ds).getDys(annualaccount);
            }
        });
        return annaccount;
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    public final void setOpen(boolean open) {
        this.isOpen = open;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setRepeat(boolean repeat) {
        isRepeat = repeat;
    }
}
