/*
 * Sends integration results to an EAS target through a dispatched save call. Only doOutput does
 * work: it resolves member mappings through OlapDataBulider, walks the combine groups and builds
 * one flat row map per output record. It then wraps the rows, together with a filter and the task
 * parameters, into JSON and invokes the remote schema executor. An instance writes either floating
 * rows or fixed rows, as chosen by isFloat, and floating rows pass through a Bloom filter so that
 * repeated records are added once.
 */
package kd.fi.bcm.business.integrationnew.output;

import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.exception.InValidateParamIntegrateException;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.my2eas.OlapDataBulider;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.AdapterEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class EasOutPut extends AbstractOutput {

    //结果集
    private List<Map<String, Object>> table;
    //映射结果
    private Map<MappedRow, ValueList> result;
    //构建eas调闸的对应机器所需数据结构
    private OlapDataBulider qb;

    /**
     * Created on first use and never reset, so it remembers keys across every doOutput call on
     * this instance.
     */
    private BloomFilter<String> dynaRowExistsFilter;

    //true:out put dyn data
    //false:out put fixed data
    private boolean isFloat;

    public EasOutPut(IIntegrateContext ctx, boolean isFloat) {
        super(ctx);
        setFloat(isFloat);
    }

    /**
     * Left empty: output() still calls it for every group, but all row building happens in
     * doOutput.
     */
    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {

    }

    public final void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    @Override
    protected void doOutput() {
        // The table is rebuilt on each call; an empty result leaves it empty and sends nothing.
        table = new ArrayList<>();

        result = _ctx.getResult();
        if (result.size() == 0) {
            return;
        }

        qb = new OlapDataBulider(_ctx);
        // Runs before toJson, whose row building reads qb.getSrcMapTargMemb().
        qb.fixSrcMapTargMemb();

        toJson();

        Map<String, Object> filter = new HashMap<>();
        if (_ctx.getCustomParam("filter") != null) {
            filter.putAll((Map) _ctx.getCustomParam("filter"));
        }

        // Set after the custom filter is copied, so it replaces any adapter value supplied there.
        filter.put("adapter", AdapterEnum.IERP2EASCSL);
        JSONObject data = new JSONObject();
        data.put("data", table);
        data.put("filter", filter);
        // Payload shape: action "save", plus taskId and solution from the custom params, and data
        // holding the row table and the filter.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("action", "save");
        jsonObj.put("taskId", _ctx.getCustomParam("taskId"));
        jsonObj.put("solution", _ctx.getCustomParam("solution"));

        jsonObj.put("data", data);
        DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCSchemaExecutorService", "execute", new Object[]{jsonObj.toJSONString()});
    }

    private void toJson() {
        // Only combine groups are written here. Each group must be non-empty, because its first
        // row decides whether the whole group is floating.
        for (MappedGroup group : _ctx.getCombineMappedGroup()) {

            //when float value ,don't fixed data
            if (group.iterator().next().isFloat()) {
                // A floating group is written only in float mode and a fixed group only in fixed
                // mode; any other group is skipped.
                if (isFloat) {
                    packDynaRptRowInfo(group);
                }
                continue;
            } else {
                if (!isFloat) {
                    packFixedRptRowInfo(group);
                }
            }
        }
    }

    private void packFixedRptRowInfo(MappedGroup group) {
        MappedRow sample = group.iterator().next();
        // A fixed group becomes one row: its values are summed and the first row supplies the
        // dimension columns.
        BigDecimal value = addValue(group);
        Map<String, Object> row = lookingEasNumber(sample);

        row.put("fdynaitemkey", null);
        row.put("ftext", null);
        // Data type 1 marks an amount row; 3 marks a text row.
        row.put("fdatatype", 1);
        row.put("famount", value);
        row.put("fdynaItemname", null);
        table.add(row);
    }

    private void packDynaRptRowInfo(MappedGroup group) {
        // Every value item of every row in a floating group yields an amount or text row, plus an
        // extra text row if it carries a text property.
        for (MappedRow mapRow : group) {
            ValueList vs = result.get(mapRow);
            if (vs != null) {
                for (IValueItem v : vs.getValueList()) {
                    packDynaRptRowBodyInfo(mapRow, v);
                    //拼接文本信息
                    genNewDynaRptFloatTxtRowInfo(mapRow, v);
                }
            }
        }
    }

    private void genNewDynaRptFloatTxtRowInfo(MappedRow mapRow, IValueItem v) {
        //if property text !=null
        //create new dyn row info
        String text = v.getProperty("text");
        if (StringUtils.isEmpty(text)) {//不管浮动维度是什么成员，有文本才添加记录
            return;
        }
        // The key is checked before ftext and famount are filled, so it rests only on the shared
        // columns and data type 3; items sharing those columns yield one text row whatever their
        // text.
        Map<String, Object> row = packDynaRptRowCommondBodyInfo(mapRow, v);
        row.put("fdatatype", 3);
        // skip rows that were already added
        if (checkDynaRecordExists(row)) {
            return;
        }
        String textDim = v.getProperty("textDim");
        // The stored text is replaced by its member name, looked up with textDim as the dimension.
        String textname = (String) _ctx.getMemsCache().getMsg(textDim, text, "name");
        row.put("ftext", textname);
        row.put("famount", null);
        table.add(row);
    }


    private void packDynaRptRowBodyInfo(MappedRow mapRow, IValueItem v) {
        Map<String, Object> row = packDynaRptRowCommondBodyInfo(mapRow, v);
        // Example: a BigDecimal 12 gives fdatatype 1, famount 12 and ftext null; the string "abc"
        // gives fdatatype 3, ftext "abc" and famount null.
        int datatype = v.getValue() instanceof Number ? 1 : 3;
        row.put("fdatatype", datatype);
        row.put("ftext", v.getValue() instanceof Number ? null : v.getValue());
        row.put("famount", v.getValue() instanceof Number ? v.getValue() : null);
        if (!checkDynaRecordExists(row)) {
            table.add(row);
        }
    }

    private Map<String, Object> packDynaRptRowCommondBodyInfo(MappedRow mapRow, IValueItem v) {
        Map<String, Object> row = lookingEasNumber(mapRow);
        String floatDim = v.getProperty("floatDim");
        String floatDimMem = v.getProperty("float");
        // The floating dimension and member come from the item's floatDim and float properties;
        // the row stores the dimension key and the member's name.
        String floatDimMemname = (String) _ctx.getMemsCache().getMsg(floatDim, floatDimMem, "name");
        row.put("fdynaitemkey", floatDim);
        row.put("fdynaitemname", floatDimMemname);
        return row;
    }


    private BigDecimal addValue(MappedGroup group) {
        // Sums each value through its string form, so numeric values of any type add up. For
        // example, 1.5 and 2 give 3.5, and a group with no values gives 0.
        BigDecimal value = new BigDecimal(0);
        for (MappedRow row : group) {
            ValueList vs = result.get(row);
            if (vs != null) {
                for (IValueItem v : vs.getValueList()) {
                    value = value.add(new BigDecimal(v.getValue().toString()));
                }
            }
        }
        return value;
    }

    private Map<String, Object> lookingEasNumber(MappedRow sample) {
        // The company, year, period and currency columns come from mapping the context's
        // organization, year, period and currency numbers, so each of those must have a mapping.
        Map<String, Object> map = new HashMap<>();

        //主体、年、期间、币种
        map.put(EasCol.fcompany.col, qb.getSrcMapTargMemb().get(DimEntityNumEnum.ENTITY.getNumber(), _ctx.getOrg().p2).p2);
        map.put(EasCol.fyear.col, qb.getSrcMapTargMemb().get(DimEntityNumEnum.YEAR.getNumber(), _ctx.getFy().p2).p2);
        map.put(EasCol.fperiod.col, qb.getSrcMapTargMemb().get(DimEntityNumEnum.PERIOD.getNumber(), _ctx.getPeriod().p2).p2);
        map.put(EasCol.fcurrency.col, qb.getSrcMapTargMemb().get(DimEntityNumEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2).p2);

        // Later writes to a column replace earlier ones. Target-mapped members therefore win over
        // source-mapped ones, which win over target default values, which win over the four
        // context columns.
        _ctx.getTargetDefaultValsMap().values().forEach(td -> {
            td.getDefVals().forEach(tdv -> {
                map.put(getEasCol(tdv.getMappedDim()), tdv.getNumber());
            });
        });

        sample.getSrcMapped().values().forEach(sv -> {
            // A source member is placed under the EAS column of the target dimension paired with
            // its source dimension. Members that lack such a pair or a mapped number are left out.
            if (StringUtils.isNotEmpty(sv.getNumber())) {
                //通过ERP业务维度获取到关联的EAS维度
                DimMappedRelation.SingleDimRelationPair p = _ctx.getMappedRelation().getSingeDimRelationByDimId(sv.getMappedDim().getId());
                if (p != null) {
                    MappedDimItem easDimItem = p.getTargetDimItem().getDimItem();

                    Pair<Long, String> pv = qb.getSrcMapTargMemb().get((sv.getMappedDim()).getNumber(), sv.getNumber());
                    if (pv != null) {
                        String number = pv.p2;
                        map.put(getEasCol(easDimItem), number);
                    }
                }
            }
        });

        sample.getTargMapped().values().forEach(t -> {
            if (StringUtils.isNotEmpty(t.getNumber())) {
                map.put(getEasCol(t.getMappedDim()), t.getNumber());
            }
        });

        // Every EasCol column must be filled by now; otherwise the whole output aborts.
        for (EasCol col : EasCol.values()) {
            if (!map.containsKey(col.col)) {
                throw new InValidateParamIntegrateException(ResManager.loadKDString("映射维度不全。", "EasOutPut_0", "fi-bcm-business"));
            }
        }
        // Each row gets its own generated header id, while fisInterexch is fixed to 0 and the
        // owner columns to null.
        map.put("headpk", GlobalIdUtil.genStringId());
        map.put("fisInterexch", 0);
        map.put("fownnumber", null);
        map.put("fownname", null);
        return map;
    }


    /**
     * Throws when the dimension's entity number matches no EasCol.
     */
    private String getEasCol(MappedDimItem dim) {
        return EasCol.getEasCol(dim.getEntityNumb()).col;
    }


    /**
     * Links each EAS column to the dimension entity number whose mapping fills it; for example,
     * entity "ds_rptitem" resolves to column "frptitem".
     */
    enum EasCol {
        /***
         * involved eas dim cols, use to fill eas data table by filling the col,
         * the entity is erp dimension entity, use to get erp config to fill the col
         */
        fcompany("fcompany", "ds_orgunit"),
        fcurrency("fcurrency", "ds_currency"),
        fyear("fyear", "ds_fiscalyear"),
        fperiod("fperiod", "ds_fiscalperiod"),
        frptitem("frptitem", "ds_rptitem"),
        fperiodtype("fperiodtype", "ds_reportperiod"),
        frptsrctype("frptsrctype", "ds_reporttype"),
        fdataelement("fdataelement", "ds_dataelement");

        EasCol(String col, String entity) {
            this.col = col;
            this.entity = entity;
        }

        public static EasCol getEasCol(String entity) {
            for (EasCol c : values()) {
                if (c.entity.equals(entity)) {
                    return c;
                }
            }
            throw new InValidateParamIntegrateException("can't find " + entity + " col in eas");
        }

        private String col;
        private String entity;
    }

    /**
     * Returns whether the row's key was probably seen before, and records the key when it was not;
     * null columns contribute the text "null". With one million expected keys at a 0.001
     * false-positive rate, an unseen key is occasionally reported as present, and its row is then
     * skipped.
     */
    private boolean checkDynaRecordExists(Map<String, Object> row) {
        if (dynaRowExistsFilter == null) {
            dynaRowExistsFilter = BloomFilter.create(Funnels.stringFunnel(Charset.defaultCharset()), 1000000, 0.001f);
        }
        String hashStr = new StringBuilder()
                .append(row.get(EasCol.fcompany.col))
                .append(row.get(EasCol.fcurrency.col))
                .append(row.get(EasCol.frptitem.col))
                .append(row.get(EasCol.fyear.col))
                .append(row.get(EasCol.fperiod.col))
                .append(row.get(EasCol.fperiodtype.col))
                .append(row.get(EasCol.frptsrctype.col))
                .append(row.get(EasCol.fdataelement.col))
                .append(row.get("fisInterexch"))
                .append(row.get("fdynaitemkey"))
                .append(row.get("fdynaitemname"))
                .append(row.get("fdatatype"))
                .append(row.get("fownnumber"))
                .append(row.get("fownname"))
                .append(row.get("ftext"))
                .append(row.get("famount"))
                .toString();
        boolean isExists = dynaRowExistsFilter.mightContain(hashStr);
        if (!isExists) {
            dynaRowExistsFilter.put(hashStr);
        }
        return isExists;
    }
}
