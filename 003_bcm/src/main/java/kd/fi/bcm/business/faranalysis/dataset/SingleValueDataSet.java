/*
 * Evaluates the single expression defined for a single-value data set. getFormulaMap loads the
 * data set's fidm_dataset_single row into dyn and builds formulas through modelHandler for the
 * merge, current and report model sources. getResult then reads that same cached row, so
 * getFormulaMap must be called first. The formula stored under dataSetId goes through checkPerm
 * and is then calculated by one CalculateService that lives as long as the instance.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;

/**
 * @description: 单值 数据集
 */
public class SingleValueDataSet implements IDataSet {

    private Long dataSetId;
    private CalculateService service;
    private DynamicObject dyn;
    private DataSrcTypeEnum type;
    /**
     * Passed straight to modelHandler to choose how formulas are built.
     */
    private boolean isWithName;

    public SingleValueDataSet(Long dataSetId,boolean isWithName) {
        this.dataSetId = dataSetId;
        this.isWithName = isWithName;
        ICalContext ctx = new CalContext("0", "0", "0", "0", "0", "0");
        service = new CalculateService(ctx);
    }

    @Override
    public Map<Long, String> getFormulaMap() {
        // Picks the single-value row whose dataset field equals this data set's id; queryOne
        // returns one row.
        QFilter qfilter = new QFilter("dataset", "=", dataSetId);
        this.dyn = QueryServiceHelper.queryOne("fidm_dataset_single",
                "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,orderby,groupby,top,dataset.id,asc",
                new QFilter[]{qfilter});
        String dataSrcType = this.dyn.getString("datasrctype");
        this.type = DataSrcTypeEnum.getByType(dataSrcType);
        // Only the three model source types produce a formula map; any other source type falls
        // through to null.
        switch (type) {
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
                return modelHandler(Lists.newArrayList(this.dyn),isWithName);
        }
        return null;
    }

    /**
     * Deliberately a no-op: single-value data sets ignore the all-dimension set.
     */
    @Override
    public void setHasAllDim(Set<String> hasAllDim) {

    }

    @Override
    public Object getResult(Map<Long, String> formulaMap) {
        // Re-reads the source type from the row cached by getFormulaMap, so dyn must already be
        // loaded.
        String dataSrcType = this.dyn.getString("datasrctype");
        this.type = DataSrcTypeEnum.getByType(dataSrcType);
        switch (type) {
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
                // Looks up only the entry keyed by this data set's id in the map that
                // getFormulaMap returned.
                return getResult(formulaMap.get(dataSetId));
        }
        return null;
    }

    private Object getResult(String formula) {
        if (!checkPerm(formula, dyn.getLong("datasrcid"))) {
            // A failed permission check on the source id yields the string "NaN" instead of a
            // calculated value.
            return "NaN";
        }
        // The steps run in this order: the expression is registered at cell A1, the batch is run,
        // and then the registered status is evaluated.
        ExpressStatus expressStatus = service.addCalculateExpress4Book(formula, "A1");
        service.batchCalculate();
        Object result = service.evalExpress(expressStatus);
        // The evaluator can return a KDException as its value; it is rethrown here so the caller
        // gets an exception, not a result.
        if (result instanceof KDException) {
            throw (KDException) result;
        }
        return result;
    }
}
