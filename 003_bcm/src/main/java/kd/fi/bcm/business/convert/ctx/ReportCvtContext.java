/*
 * Builds the member scope of a conversion from a report template. Two constructors take a
 * template, either by id loaded through TemplateServiceHelper or as a model, and pass it to
 * addOtherScope. addOtherScope first runs addCommonScope over the viewpoint, page dimension and
 * page property entries. It then gathers the row and column members of the area ranges. The third
 * constructor adds no template scope. Each step skips a dimension for which containsScope is
 * already true.
 */
package kd.fi.bcm.business.convert.ctx;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ConvertScopeUtil;

/**
 * description: 按报表模板确定转换范围的上下文
 */
public class ReportCvtContext extends CvtContext {

    public ReportCvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, Object templateId) {
        super( modelVo, cvtCurrVo, fixScopeParameter);
        addOtherScope(TemplateServiceHelper.getTemplateModelById(templateId));
    }

    public ReportCvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, TemplateModel model) {
        super( modelVo, cvtCurrVo, fixScopeParameter);
        addOtherScope(model);
    }




    /**
     * Leaves the scope to the superclass alone; no template is read and setTemplateId is not
     * called.
     */
    public ReportCvtContext( SimpleVo modelVo, SimpleVo cvtCurrVo,
                            FixScopeParameter fixScopeParameter) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
    }

    /**
     * Viewpoint entries are scoped first and are not filtered by isIncludeDim. Page dimension and
     * page property entries are scoped only for dimensions that isIncludeDim accepts.
     */
    protected void addCommonScope(TemplateModel model) {
        setTemplateId(model.getId());
        model.getViewPointDimensionEntries().forEach(v -> {
            String dimNum = v.getDimension().getNumber();
            if(containsScope(dimNum)) return;
            // Each viewpoint dimension gets its single fixed member as a one-element scope.
            addScope(v.getDimension().getNumber(), Pair.onePair(dimNum,
                    toStringArray(v.getMember().getNumber())));
        });
        model.getPageDimensionEntries().forEach(p -> {
            String dimNum = p.getDimension().getNumber();
            if(containsScope(dimNum) || !isIncludeDim(dimNum)) return;
            List<String> scopeMembs  = new ArrayList<>(10);
            // Each page member is expanded by its range setting through MembRangeItem, and every
            // matched member number is collected. This branch passes false and the member's own
            // entity number; the page property branch passes true and the dimension's member
            // entity number.
            p.getMembers().forEach(m -> {
                new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(),
                        RangeEnum.getRangeByVal(m.getScope()), false, model.getModelId()).matchItems(c -> {
                    scopeMembs.add(c.number);
                });
            });
            // If no member matched, no scope is added for the dimension, which leaves it open to
            // the area-range step.
            if(!scopeMembs.isEmpty()) {
                addScope(dimNum, Pair.onePair(dimNum, scopeMembs.toArray(new String[0])));
            }

        });

        model.getPagePropEntries().forEach(p -> {
            String dimNum = p.getDimension().getNumber();
            if(containsScope(dimNum) || !isIncludeDim(dimNum)) return;
            List<String> scopeMembs  = new ArrayList<>(10);
            p.getAllMembProperties().forEach(m -> {
                new MembRangeItem(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(),
                        RangeEnum.getRangeByVal(m.getScope()), true, model.getModelId()).matchItems(c ->
                        scopeMembs.add(c.number));
            });
            if(!scopeMembs.isEmpty()) {
                addScope(dimNum, Pair.onePair(dimNum, scopeMembs.toArray(new String[0])));
            }
        });
    }




    /**
     * Members from all area ranges are pooled in a multimap keyed by dimension number and added
     * only after the loop. Row and column members of the same dimension therefore end up in one
     * scope, and duplicates collapse. The containsScope checks inside the loop see the scopes from
     * addCommonScope, not those gathered from other areas.
     */
    private void addOtherScope(TemplateModel model) {
        boolean isFalse = false;
        addCommonScope(model);
        HashMultimap<String, String> set = HashMultimap.create();
        // Records whether any area has both row and column entries; once set to true it is never
        // reset.
        Recorder<Boolean> hasCross = new Recorder<>(isFalse);
        model.getAreaRangeEntries().forEach(e -> {
            e.getRowDimEntries().forEach(r -> {
                String dimNum = r.getDimension().getNumber();
                if(containsScope(dimNum) || !isIncludeDim(dimNum)) return;
                r.getMembers().forEach(m -> {
                    set.put(r.getDimension().getNumber(), m.getNumber());
                });
            });

            e.getColDimEntries().forEach(c -> {
                String dimNum = c.getDimension().getNumber();
                if(containsScope(dimNum) || !isIncludeDim(dimNum)) return;
                c.getMembers().forEach(m -> {
                    set.put(c.getDimension().getNumber(), m.getNumber());
                });
            });

            if(!hasCross.getRecord()) {
                hasCross.setRecord(!e.getRowDimEntries().isEmpty() && !e.getColDimEntries().isEmpty());
            }
        });
        // When no member was collected and no area crosses rows with columns, the context is
        // marked not to convert. An example is a template whose only area has row entries on
        // excluded dimensions and no column entries.
        if(set.isEmpty() && !hasCross.getRecord()) {
            setWillBeNotConvert();
        } else {
            set.asMap().forEach((key, value) -> addScope(key, Pair.onePair(key, value.toArray(new String[0]))));
        }

        // When the model has a change-type dimension, its scope is removed last, whichever step
        // added it.
        if (MemberReader.isExistChangeTypeDimension(model.getModelId())) {
            this.removeScope(DimTypesEnum.CHANGETYPE.getNumber());
        }

    }

    /**
     * Delegates to ConvertScopeUtil; overriding this changes which page and area dimensions are
     * scoped, but not the viewpoint ones.
     */
    protected boolean isIncludeDim(String dimNum) {
        return ConvertScopeUtil.isIncludeDim(dimNum);
    }

    /**
     * Always false, because the scope comes from the template.
     */
    @Override
    public boolean isConvertAll() {
        return false;
    }
}
