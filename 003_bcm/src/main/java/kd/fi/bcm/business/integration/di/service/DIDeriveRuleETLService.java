/*
 * Runs a derive-rule pass over one execute's rows in a context-named table: rows that match every
 * rule condition are read, rewritten by the prefix and suffix rules, and inserted back as new
 * rows. excute drives the work in a fixed order: extract, then transform, then save. All three
 * share the instance field dataList, which extract fills, transform edits in place and save
 * empties map by map. Derived rows get fdatafrom "1", and the query only reads fdatafrom '0', so a
 * later pass does not pick up its own output.
 */
package kd.fi.bcm.business.integration.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.di.ctx.DIDeriveRuleContext;
import kd.fi.bcm.business.integration.di.model.DIDeriveRule;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.di.DIRuleEnum;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;
import kd.fi.bcm.common.enums.integration.di.DiDeriveRuleFieldTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

public class DIDeriveRuleETLService {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DIDeriveRuleETLService.class);

    private DIDeriveRuleContext _ctx;
    /**
     * Rows as column-to-value maps; the list's size is the row count excute returns, even after
     * save has cleared each map.
     */
    private List<Map<String,Object>> dataList = new ArrayList<>(10);
    
    public DIDeriveRuleETLService(DIDeriveRuleContext ctx) {
        this._ctx = ctx;
    }


    /**
     * Returns the SELECT text as p1 and its bind values as p2. Each value is added in the same
     * rule iteration that writes its '?', so the two stay in step.
     */
    private Pair<String,List<Object>>getSql(){
        List<Object> params = new ArrayList<>(10);
        StringJoiner sj = new StringJoiner(" ", "", ";");
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, _ctx.getTableName());
        // Collects the rule field names that match no column of the table, ignoring case; any such
        // name makes the method throw before it builds any SQL.
        List<String> collect = _ctx.getDiDeriveRuleList().stream().filter(e -> !columnNames.stream().anyMatch(n -> n.equalsIgnoreCase(e.getFieldName()))).map(DIDeriveRule::getFieldName).collect(Collectors.toList());
        if(!collect.isEmpty())throw new KDBizException(String.format(ResManager.loadKDString("派生规则字段设置[%s]不匹配，请检查原因。", "DIDeriveRuleETLService_1", "fi-bcm-business", new Object[0]), collect));
        // The execute id is written as a literal in the SQL, and only undervived rows (fdatafrom
        // '0') are selected; the joiner closes the statement with ';'.
        sj.add("/*dialect*/ select").add(String.join(",",columnNames)).add("from").add(_ctx.getTableName()).add("where").add("fexecuteid =").add(_ctx.getExecuteId().toString()).add(" and fdatafrom='0'");
        _ctx.getDiDeriveRuleList().forEach(e->{
            // Rules with no condition add no filter and only take part in transform.
            if(e.getConditionEnum() != null){
                sj.add("and");
                // For string fields, "empty" also covers '' and a single space. NOT_NULL gives "(
                // f <sign> and f != '' and f != ' ' )", and NULL gives the same shape with "or"
                // and "=".
                if((e.getConditionEnum() == (DiConditionEnum.NOT_NULL)  || e.getConditionEnum() == (DiConditionEnum.NULL)) && e.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.STRING){
                    String sign = (e.getConditionEnum() == (DiConditionEnum.NOT_NULL) ? "!=" : "=");
                    String conj = (e.getConditionEnum() == (DiConditionEnum.NOT_NULL) ? "and" : "or");
                    sj.add("(").add(e.getFieldName());
                    sj.add(e.getConditionEnum().getSign());
                    sj.add(conj).add(e.getFieldName()).add(sign).add("''");
                    sj.add(conj).add(e.getFieldName()).add(sign).add("' '");
                    sj.add(")");
                } else {
                    // The IN sign is used as a format whose %s gets one '?' per value, so a list
                    // of three values becomes "?,?,?" and adds three params.
                    if(DiConditionEnum.NOT_IN == e.getConditionEnum() || DiConditionEnum.IN == e.getConditionEnum()){
                        sj.add(e.getFieldName());
                        List<Object> conditionValue = (List)e.getConditionValue();
                        StringJoiner sb = new StringJoiner(",");
                        conditionValue.forEach(item -> sb.add("?"));
                        sj.add(String.format(e.getConditionEnum().getSign(),sb.toString()));
                        params.addAll(conditionValue);
                    } else {
                        sj.add(e.getFieldName());
                        sj.add(e.getConditionEnum().getSign());
                        // BETWEEN reads exactly the first two list entries as the bounds, in that
                        // order.
                        if(DiConditionEnum.BETWEEN == e.getConditionEnum()){
                            List<Object> conditionValue = (List)e.getConditionValue();
                            params.add(conditionValue.get(0));
                            params.add(conditionValue.get(1));
                        } else{
                            // LIKE and NOT_LIKE match anywhere ("%v%"), RLIKE matches the end
                            // ("%v") and LLIKE matches the start ("v%").
                            if(DiConditionEnum.NOT_LIKE == e.getConditionEnum() || DiConditionEnum.LIKE == e.getConditionEnum()){
                                params.add("%"+e.getConditionValue()+"%");
                            } else if(DiConditionEnum.RLIKE == e.getConditionEnum()){
                                params.add("%"+e.getConditionValue());
                            } else if(DiConditionEnum.LLIKE == e.getConditionEnum()){
                                params.add(e.getConditionValue()+"%");
                            } else if(DiConditionEnum.NULL != e.getConditionEnum() && DiConditionEnum.NOT_NULL != e.getConditionEnum()){
                                params.add(e.getConditionValue());
                            }
                        }
                    }
                }
            }
        });

        return Pair.onePair(sj.toString(),params);
    }

    /**
     * With no rules it returns at once, so dataList stays empty and transform and save do nothing.
     */
    private void extract(){
        if(CollectionUtils.isEmpty(_ctx.getDiDeriveRuleList()))return;
        Pair<String, List<Object>> sql = getSql();
        log.info("DIDeriveRuleETLService--query sql:"+sql.p1);
        log.info("DIDeriveRuleETLService--query param:"+sql.p2.toString());
        try(DataSet dataSet = DB.queryDataSet(_ctx.getTableName(), BCMConstant.DBROUTE, sql.p1, sql.p2.toArray(new Object[0]))){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String,Object> dataMap= new HashMap<>(16);
                // Every selected column is copied under the name the result metadata reports, so
                // each map has the same key set.
                for(Field field:dataSet.getRowMeta().getFields()){
                    Object v = row.get(field.getName());
                    dataMap.put(field.getName(), v);
                }
                this.dataList.add(dataMap);
            }
        } catch (Exception e) {
            // Any query or read failure is logged with the rule's number and name, then thrown
            // again as a KDBizException.
            log.error(String.format("di_dervieRule query fail[%s %s]",_ctx.getNumber(),_ctx.getName()),e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        log.info("DIDeriveRuleETLService--query count:"+dataList.size());
    }

    private void transform(){
        if(dataList.isEmpty())return;
        // Only rules that have a code rule change values; rules used only as conditions are
        // skipped here.
        List<DIDeriveRule> rule = _ctx.getDiDeriveRuleList().stream().filter(e -> e.getCodeRuleEnum() != null).collect(Collectors.toList());
        log.info("DIDeriveRuleETLService--transform");
        // One global id is fetched per row up front, and row i takes ids[i].
        long[] ids = GlobalIdUtil.genGlobalLongIds(dataList.size());
        for (int i = 0 ; i< dataList.size() ; i++) {
            Map<String, Object> dataMap = dataList.get(i);
            rule.forEach(e -> {
                Object t = dataMap.get(e.getFieldName());
                // SUFFIX appends the rule value and any other code rule prefixes it; null becomes
                // "". For "A01" and "_X" the result is "A01_X" for SUFFIX and "_XA01" otherwise.
                if (e.getCodeRuleEnum() == DIRuleEnum.SUFFIX) {
                    dataMap.put(e.getFieldName(), ((t == null) ? "" : t.toString()) + e.getCodeRuleValue());
                } else {
                    dataMap.put(e.getFieldName(), e.getCodeRuleValue() + ((t == null) ? "" : t.toString()));
                }
            });
            // Marks the row as derived so the next query filter leaves it out, and gives it a new
            // ffid so it is inserted as a new record.
            dataMap.put("fdatafrom", "1");
            dataMap.put("ffid", ids[i]);
        }
    }

    private void save()  {
        if(dataList.isEmpty())return;
        // The column order comes from the first row. Every row holds the same keys, so each row's
        // values are looked up by that same list.
        List<String> keys = dataList.get(0).keySet().stream().collect(Collectors.toList());
        StringBuilder insertSql = new StringBuilder("/*dialect*/ insert into ");
        insertSql.append(_ctx.getTableName()).append(" (").append(String.join(",",keys)).append(") values");
        StringJoiner sj = new StringJoiner(",", "", ";");
        // Appends one batch of "(..),(..);" tuples to the INSERT head and runs it.
        Consumer<String> consumer = values -> {
            String excuteSql = insertSql.toString().concat(values);
            DB.execute(BCMConstant.DBROUTE,excuteSql); //多条插入
            log.info("DIDeriveRuleETLService--save:"+excuteSql);
        };
        // Every batch runs inside one required transaction; any failure marks it for rollback
        // before the exception is thrown again.
        try (TXHandle txHandle = TX.required()) {
             try{
                 for (int i = 0; i < dataList.size(); i++) {
                     // At i = 2000, 4000 and so on, rows 0..1999 (and each later block) are
                     // flushed first and the joiner is reset. The last partial batch is flushed
                     // after the loop.
                     if (0 == i % 2000 && i != 0) {
                         // 每2000行执行一次批量插入
                         consumer.accept(sj.toString());
                         sj = new StringJoiner(",", "", ";");
                     }
                     Map<String, Object> dataMap = dataList.get(i);
                     StringJoiner v = new StringJoiner(",", "(", ")");
                     keys.forEach(k -> {
                         Object o = dataMap.get(k);
                         // Values are written as literals: null as null, strings and other objects
                         // quoted with each ' doubled, BigDecimal in plain form without trailing
                         // zeros (12.500 gives 12.5, 1E+3 gives 1000), and other numbers as they
                         // are.
                         if (o == null) {
                             v.add("null");
                         } else if (o instanceof String) {
                             v.add("'" + o.toString().replace("'", "''") + "'");
                         } else if (o instanceof BigDecimal) {
                             v.add(((BigDecimal) o).stripTrailingZeros().toPlainString());
                         } else if (o instanceof Number) {
                             v.add(o.toString());
                         } else {
                             v.add("'" + o.toString().replace("'", "''") + "'");
                         }
                     });
                     sj.add(v.toString());
                     // The map is emptied once its tuple is built; the list entry is kept, so the
                     // count returned later is not affected.
                     dataMap.clear();
                 }
                 consumer.accept(sj.toString());
             } catch (Exception e){
                 txHandle.markRollback();
                 log.error(String.format("di_dervieRule save fail[%s %s]",_ctx.getNumber(),_ctx.getName()),e);
                 throw new KDBizException(ThrowableHelper.toString(e));
             }
        }
    }

    /**
     * Returns the number of rows read and inserted; it is 0 when there are no rules or no rows
     * match.
     */
    public int excute() {
        log.info(String.format("DIDeriveRuleETLService--start[%s,%s]",_ctx.getNumber(),_ctx.getNumber()));
        //1.extract
        extract();
        //2.transform
        transform();
        //3.save
        save();
        log.info(String.format("DIDeriveRuleETLService--end[%s,%s]",_ctx.getNumber(),_ctx.getNumber()));
        return dataList.size();
    }
}
