/*
 * Queries an extension-table entity into an algo DataSet and returns grouped, summed rows as
 * ordered maps. The rows can first be filtered to the currencies allowed for each row's entity and
 * process. The result is then grouped by groupbys, or by every selected field when groupbys is
 * empty. Measures are summed, rows are ordered by orderbys and cut to top, and each selected field
 * is written under its colMaps alias or its own name. getFilteredDs caches the allowed currencies
 * per entity and process in a MultiKeyMap, which is the formula's own map when that map is
 * non-empty.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.formula.model.FidmExtCommonFormula;
import kd.fi.bcm.business.formula.model.VDmExFormula;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * description:披露扩展表提数服务接口
 */
public class ExtDataQuryService {

    /**
     * 查询扩展表数据并按分组汇总
     */
    public  List<Map<String,Object>> queryMultiData(
            String entityname, final String[] selectfileds, final QFilter[] filters, final String[] groupbys, final String[] orderbys,
            final String[] measures, int top, final Map<String, String> colMaps,FidmExtCommonFormula formula){

        // The same orderbys are used both for the raw query and for ordering the grouped result.
        ORMImpl orm = new ORMImpl();
        //查询数据
        DataSet dataSet = orm.queryDataSet(this.getClass().getName(), entityname, Joiner.on(",").join(selectfileds), filters,
                Joiner.on(",").join(orderbys));

        //外币行过滤
        dataSet = getFilteredDs(dataSet,formula);


        // Grouping runs on a copy of the filtered DataSet.
        DataSet dataSetForSup = dataSet.copy();
        GroupbyDataSet groupDateSet = null;
        // With no groupbys, every selected field is a group key, so only rows identical in all
        // selected fields are merged.
        if(groupbys.length==0){
            groupDateSet = dataSetForSup.groupBy(selectfileds);
        }else {
            groupDateSet = dataSetForSup.groupBy(groupbys);
        }
        for (String m : measures) {
            groupDateSet.sum(m);
        }

        DynamicObjectCollection orderedDs = orm.toPlainDynamicObjectCollection(groupDateSet.finish().orderBy(orderbys));

        List<Map<String, Object>> listmap = new ArrayList<>(8);

        // A top value of zero, a negative value, or one not smaller than the row count returns
        // every row. For example, top 10 with 4 grouped rows gives 4.
        int limit = Objects.nonNull(top) && top > 0 && top < orderedDs.size() ? top : orderedDs.size();
        //组装输出数据
        for (int i = 0; i < limit; i++) {
            DynamicObject obj = orderedDs.get(i);
            Map<String, Object> map = new LinkedHashMap<>(selectfileds.length);
            for (String feild : selectfileds) {
                // Only selected fields are written out. A field listed in colMaps appears under
                // its mapped name.
                if(colMaps.containsKey(feild)){
                    map.put(colMaps.get(feild),obj.get(feild));
                }else{
                    map.put(feild,obj.get(feild));
                }

            }
            listmap.add(map);
        }
        return listmap;
    }

    private DataSet getFilteredDs(DataSet originDs, FidmExtCommonFormula formula) {
        // Filtering applies only when getUseEcDcPcStr is Boolean.TRUE and the formula is not a
        // VDmExFormula. Otherwise the DataSet is returned unchanged.
        if (Objects.isNull(formula)|| !Objects.equals(formula.getUseEcDcPcStr(),Boolean.TRUE)) {
            return originDs;
        }

        if (formula instanceof VDmExFormula){
            return originDs;
        }

        String cubeNumber = formula.getCube();
        MultiKeyMap orgCurrencymap = formula.getOrgCurrencymap();
        // When the formula's map is null or empty, a new local map is used, so the cache lasts
        // only for this call. A non-empty formula map is filled in place.
        if (formula.getUseEcDcPcStr() == Boolean.TRUE && (Objects.isNull(orgCurrencymap) || orgCurrencymap.size() == 0)) {
            orgCurrencymap = new MultiKeyMap();
        }

        // The builder reuses the source row meta, so the filtered DataSet has the same columns.
        DataSetBuilder dataSetBuilder = Algo.create("extdata-dataset").createDataSetBuilder(originDs.getRowMeta());

        // The process column is optional. When it is absent, "" serves as the process part of the
        // cache key.
        Boolean processExsit =Arrays.stream(originDs.getRowMeta().getFieldNames()).anyMatch(s -> "process".equalsIgnoreCase(s));

        Iterator<Row> item = originDs.iterator();
        Row row;
        String orgNum;
        String curNum;
        String processNum;

        Set<String> currencys = formula.getCurrencys();
        while (item.hasNext()) {
            row = item.next();

            orgNum = row.getString(DimTypesEnum.ENTITY.getNumber());
            curNum = row.getString(DimTypesEnum.CURRENCY.getNumber());
            processNum = processExsit ?row.getString(DimTypesEnum.PROCESS.getNumber()):"";

            // Allowed currencies are cached per (entity number, process) pair, so translation runs
            // once per pair.
            Object targetCurency = orgCurrencymap.get(orgNum, processNum);
            if (Objects.isNull(targetCurency) ) {
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(cubeNumber,orgNum);
                Set<String> mycurrencys = new HashSet<>(16);
                Pair<String, String> transCur;
                for (String currency:currencys){
                    // Each formula currency is translated for the row's entity id and process, and
                    // the p2 part of the result is collected as an allowed currency number.
                    transCur = TransMemberUtil.transOrgAndCurbyOrgId(cubeNumber, entityNode.getId(), processNum, currency, 0L, 0L);
                    mycurrencys.add(transCur.p2);
                }
                targetCurency = mycurrencys;
                orgCurrencymap.put(orgNum,processNum, mycurrencys);
            }

            // A row is appended only when its currency number is in the allowed set for its entity
            // and process.
            if (((HashSet) targetCurency).contains(curNum)) {
                dataSetBuilder.append(row);
            }

        }

        DataSet dataset = dataSetBuilder.build();
        return dataset;
    }


}
