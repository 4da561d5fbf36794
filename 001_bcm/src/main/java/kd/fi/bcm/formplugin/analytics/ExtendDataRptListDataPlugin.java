/*
 * Runs an extended-data query for the analytics report list and returns its rows as a DataSet. It
 * reads the model, entity, scenario, year, period, currency, process and audit-trail members from
 * the report filter. buildQueryCommand turns the entity id into a member number and its parent,
 * adds one filter per dimension, and uses the user's saved grid layout to drop hidden extension
 * and dimension columns from the select lists. query returns an empty DataSet when the entity has
 * no parent. Otherwise it stores the row count in the thread cache under "amount" and returns the
 * rows with the "entity" column renamed to src_entity.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

import org.apache.commons.collections.CollectionUtils;

public class ExtendDataRptListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * If the resolved entity has no parent, the query filters on "1 != 1", which matches no row,
     * so the grid shows an empty "id" result. The table is bcm_extenddata for the COMMON group
     * type and bcm_extenddata_bus for any other.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        String extendDataEntity = customParam.get("extendDataEntity").toString();
        // The common filter is looked up under the entity name passed in the custom parameter.
        // When none is registered it is null and the query runs without it.
        QFilter commonFilter = reportQueryParam.getFilter().getCommFilter().get(extendDataEntity);
        String modelNumber = reportQueryParam.getFilter().getDynamicObject("model").getString("shownumber");
        long modelId = reportQueryParam.getFilter().getDynamicObject("model").getLong("id");
        // This value is the entity's id, not its number. buildQueryCommand resolves it to the
        // member number and the parent number.
        long entityNumber = reportQueryParam.getFilter().getDynamicObject("entity").getLong("id");
        String scenarioNumber = reportQueryParam.getFilter().getDynamicObject("scenario").getString("number");
        String yearNumber = reportQueryParam.getFilter().getDynamicObject("year").getString("number");
        String periodNumber = reportQueryParam.getFilter().getDynamicObject("period").getString("number");
        String currencyNumber = reportQueryParam.getFilter().getDynamicObject("currency").getString("number");
        String processNumber = reportQueryParam.getFilter().getDynamicObject("process_new").getString("number");
        String auditNumber = reportQueryParam.getFilter().getDynamicObject("audittrail").getString("number");
        EdQueryComInfo edQueryComInfo = buildQueryCommand(modelId, modelNumber, entityNumber, processNumber, scenarioNumber, yearNumber, periodNumber, currencyNumber, auditNumber);
        // The parent is null when the entity is a root of the member tree or its stored record has
        // no parent.
        if(edQueryComInfo.getParentOrg() == null){
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype()) ? "bcm_extenddata":"bcm_extenddata_bus";
            return QueryServiceHelper.queryDataSet("bcm_ext", extendEntity, "id",
                new QFilter("1", "!=", 1).toArray(), null);
        }else {
            if(commonFilter != null)
                edQueryComInfo.setCustomFilter(commonFilter);
            DataSet rows = ExtDataServiceHelper.queryDataset(edQueryComInfo);

            // Rows are counted on a copy, so rows itself is still unread when select is applied at
            // the end.
            DataSet res = rows.copy();
            RowMeta rowMeta = res.getRowMeta();

            // The old "amount" is removed first so that a count from an earlier query on the same
            // thread does not survive. It ends as the row count, or 0 when the result has no
            // fields or no rows.
            ThreadCache.remove("amount");
            if(rowMeta.getFields().length > 0 && !res.isEmpty()) {
                int count = 0;
                for (Row re : res) {
                    count++;
                }
                ThreadCache.put("amount", count);
            }else {
                ThreadCache.put("amount", 0);
            }

            // Keeps every field in order and aliases "entity" as src_entity. For example, fields
            // entity,amount give the select "entity src_entity,amount", which matches the column
            // key that buildQueryCommand checks.
            StringJoiner stringJoiner = new StringJoiner(",");
            for(Field field : rowMeta.getFields()){
                if(field.getAlias().equals("entity")){
                    stringJoiner.add("entity src_entity");
                }else {
                    stringJoiner.add(field.getAlias());
                }
            }
            return rows.select(stringJoiner.toString());
        }
    }

    private EdQueryComInfo buildQueryCommand(long modelId,String modelShowNum,long entityId, String processNumber, String scenarioNumber, String yearNumber, String periodNumber, String currencyNumber, String auditNumber){
        ExtendsModel extendsModel = (ExtendsModel) getQueryParam().getCustomParam().get("extendsModel");
        // The member cache returns the NotFoundTreeNode sentinel on a miss. In that case the
        // number and the parent number are read from bcm_entitymembertree in the database instead.
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", entityId);
        String entityNum;
        String parentNum;
        if(treeNode == IDNumberTreeNode.NotFoundTreeNode){
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,parent.number",
                    new QFilter("id", "=", entityId).toArray());
            entityNum = dyn.getString("number");
            parentNum = dyn.getString("parent.number");
        }else {
            entityNum = treeNode.getNumber();
            parentNum = treeNode.getParent() == null ? null : treeNode.getParent().getNumber();
        }

        EdQueryComInfo queryComInfo = new EdQueryComInfo(modelShowNum, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        // The currency filter is not the selected currency as given. It is element p2 of the
        // result of translating the org, process and currency together.
        String realCurNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, entityId, processNumber, currencyNumber, 0L, 0L).p2;
        queryComInfo.addDimFilter(DimTypesEnum.ENTITY.getNumber(), new String[]{entityNum});
        queryComInfo.addDimFilter(DimTypesEnum.SCENARIO.getNumber(), new String[]{scenarioNumber});
        queryComInfo.addDimFilter(DimTypesEnum.YEAR.getNumber(), new String[]{yearNumber});
        queryComInfo.addDimFilter(DimTypesEnum.PERIOD.getNumber(), new String[]{periodNumber});
        queryComInfo.addDimFilter(DimTypesEnum.PROCESS.getNumber(), new String[]{processNumber});
        queryComInfo.addDimFilter(DimTypesEnum.CURRENCY.getNumber(), new String[]{realCurNum});
        queryComInfo.addDimFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{auditNumber});
        queryComInfo.setParentOrg(parentNum);

        // Collects the field keys of columns the user has hidden in the bcm_analyticsextendata
        // "reportlistap" grid. These are column keys, not field or dimension numbers.
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        List<GridConfigurationRow> gridConfigs = gridConfigDAO.getGridConfig("bcm_analyticsextendata","reportlistap");
        Set<String> hideFields = new HashSet<String>();
        if (CollectionUtils.isNotEmpty(gridConfigs)){
            for (GridConfigurationRow gridConfig : gridConfigs) {
                final String fieldKey = gridConfig.getFieldKey();
                final boolean hide = gridConfig.isHide();
                if(hide){
                    hideFields.add(fieldKey);
                }
            }
        }
        if(!hideFields.isEmpty()){
            // Hiding any column sets the command's need-sum flag.
            queryComInfo.setNeedSum(true);
        }

        Map<String, String> fieldToColumn = new HashMap<>(8);
        // Maps each extension field number to its mapped column. If a number repeats, the later
        // entry's mapping wins.
        extendsModel.getExtFieldEntry().stream().forEach( ext -> {
            String s = fieldToColumn.put(ext.getExtField().getNumber(), ext.getExtField().getMapped());
        });
        if(fieldToColumn.size() > 0) {
            List<String> extList = new ArrayList<>(fieldToColumn.keySet());
            if(!hideFields.isEmpty()){
                // Hidden keys are column names, so each extension field is removed when its mapped
                // column is hidden. Extselects is set only if at least one field remains.
                extList.removeIf(ext -> hideFields.contains(fieldToColumn.get(ext)));
            }
            if(!extList.isEmpty()){
                queryComInfo.setExtselects(extList.toArray(new String[0]));
            }
        }

        List<String> dimList = extendsModel.getDimFieldEntry().stream().map(ext -> ext.getDimension().getNumber()).collect(Collectors.toList());
        // Entity is added to the selected dimensions only while its src_entity column is visible.
        if(!hideFields.contains("src_entity")) {
            dimList.add(DimTypesEnum.ENTITY.getNumber());
        }
        if(CollectionUtils.isNotEmpty(dimList)){
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            // Each dimension is dropped when its mapped column is hidden. A dimension with no
            // entry in the mapping looks up null and is kept.
            dimList.removeIf(dim -> hideFields.contains(dimFieldMapped.get(dim)));
            if(!dimList.isEmpty()){
                queryComInfo.setDimselects(dimList.toArray(new String[0]));
            }
        }
        return queryComInfo;
    }


    /**
     * Returns the columns unchanged through the superclass.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    /**
     * Loads every bcm_dimension of the current model and maps its number to its fieldmapped
     * column. The result keeps the load order.
     */
    private Map<String, String> getDimFieldMapped(){
        long modelId = ((DynamicObject)getQueryParam().getFilter().getFilterItem("model").getValue()).getLong("id");
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        QFilter filter = new QFilter("model","=",modelId);
        Map<String, String> dimsLoadMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_dimension", "number, fieldmapped",
                new QFilter[]{filter})).collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
                dynamicObject -> dynamicObject.getString("fieldmapped")));
        dimsLoadMap.forEach((k,v) -> {
            String mapped = v;
            if (StringUtils.isEmpty(v)){
                // When a dimension has no fieldmapped value, the sign of the matching system
                // dimension enum is used as its column.
                mapped = SysDimensionEnum.getEnumByNumber(k).getSign();
            }
            fieldMapped.put(k,mapped);
        });
        return fieldMapped;
    }
}
