/*
 * Matches one source data row against a mapped row's source dimension filters and, when every
 * checked filter passes, records the row's money field as a value item in the context's result
 * map, negated when the mapped row asks for it. Floating dimension and floating text source items
 * are left out of matching, but are copied onto the value item as properties and set as filters on
 * the context's member cache.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.EasOutPut;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * 抽象EAS数据集成类
 *
 */
public abstract class AbstractBcmToEasIntegrateService extends AbstractIntegrateService {


    public AbstractBcmToEasIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return this._ctx.getCombineMappedGroup();
    }

    @Override
    protected IOutput getOutput() {
        // A new output is built on each call, and the subclass's isFloat flag decides whether it
        // handles floating dimensions.
        return new EasOutPut(this._ctx, isFloat());
    }

    /**
     * 是否需要浮动维度
     */
    protected abstract boolean isFloat();

    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {
        // The lambda cannot reassign a local, so the flag is held in an AtomicBoolean; it starts
        // true, so a mapped row with no checkable source items matches every data row.
        AtomicBoolean ismatch = new AtomicBoolean(true);
        // Once a filter fails, the flag stays false and later items are skipped; an empty source
        // value leaves the flag unchanged rather than failing the match.
        mappedRow.srcMappediterator().forEachRemaining(s -> {
            //s:<eas单行id,MappedSourceItem>
            MappedSourceItem value = s.getValue();
            //如果匹配成功而且value不是浮动维度行也不是浮动文本行
            if (ismatch.get() && !value.isFloatDim() && !value.isFloatTxt()) {
                //resultRow：eas单行
                //resultRow.get(value.getMappedDim().getNumber()) : 按源维度从数据行中取值
                String val = (String) resultRow.get(value.getMappedDim().getNumber());
                //val:1-2-2
                //如果val不为空
                if (!StringUtils.isEmpty(val)) {
                    //value：维度实体
                    IFilter<String> filter = FilterFactory.getFilter(value, _ctx);
                    ismatch.set(filter.isMatched(value/*维度实体*/, val/*1-2-2*/, _ctx));
                }
            }
        });
        if (ismatch.get()) {
            Map<MappedRow, ValueList> result = _ctx.getResult();
            ValueList valueList = result.get(mappedRow);
            // The list is created on the first match, so each further matching data row appends
            // another value item for the same mapped row.
            if (valueList == null) {
                valueList = new ValueList();
                result.put(mappedRow, valueList);
            }
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);
            //从数据行对象中取
            Object value = resultRow.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (value instanceof Number) {
                // The value goes through its string form into BigDecimal; for example, 12.5 on a
                // negated mapped row is stored as -12.5.
                BigDecimal temp2 = new BigDecimal(value.toString());
                if (mappedRow.isNegate()) {
                    valueItem.setValue(temp2.multiply(new BigDecimal(-1)));
                } else {
                    valueItem.setValue(temp2);
                }
            } else {
                // Non-numeric values, null included, are stored unchanged and never negated.
                valueItem.setValue(value);
            }
            // This loop covers all source items, including the floating ones skipped during
            // matching; a later floating item of the same kind overwrites the properties set by an
            // earlier one.
            mappedRow.getSrcMapped().values().forEach(s -> {
                if (s.isFloatTxt()) {
                    valueItem.setProperty("text", resultRow.get(s.getMappedDim().getNumber()));
                    valueItem.setProperty("textDim", s.getMappedDim().getNumber());
                    _ctx.getMemsCache().setFilter(s.getMappedDim().getNumber(), "number", resultRow.get(s.getMappedDim().getNumber()));
                }
                if (s.isFloatDim()) {
                    valueItem.setProperty("float", resultRow.get(s.getMappedDim().getNumber()));
                    valueItem.setProperty("floatDim", s.getMappedDim().getNumber());
                    _ctx.getMemsCache().setFilter(s.getMappedDim().getNumber(), "number", resultRow.get(s.getMappedDim().getNumber()));
                }
            });
        }
    }
}
