/*
 * Formula integration whose rows come from GLFormulaDataProvider. It runs beforeExecute, load,
 * match, output and afterExecute itself, logging timings along the way. Matching accepts a plain
 * key equal to a mapped row's uuid, or a composite key that carries fitDim and fitNumber. Results
 * go into the shared result map, and any message left in the custom parameter "error" ends the run
 * with a KDBizException.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaRow;
import kd.fi.bcm.business.integrationnew.provider.formula.GLFormulaDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

public class GLFormulaIntegrateService extends FormulaIntegrateService{
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(GLFormulaIntegrateService.class);

    public GLFormulaIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLFormulaDataProvider(_ctx);
    }

    @Override
    protected void check() {
        super.check();
        // 取数时检查原币存在性
        long currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        // A currency map id of zero means no map is defined. Any other id asks for
        // original-currency data, which needs the CM031 parameter on for the model whose id is p1.
        boolean multiCurrency = currencyMapId != 0;
        if (multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
            throw new KDBizException(ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据",
                    "GLBalanceIntegrateService_1", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    public void execute() {
        log.startWatch();
        beforeExecute();
        String schemeAndOrg = _ctx.getSchema().p2+"|" + _ctx.getOrg().p2;
        log.info(String.format("集成总账公式取数[%s]预处理耗时",schemeAndOrg));

        // _provider and _output are inherited fields and are not assigned in this method.
        IDataSet<IRow> ds = _provider.loadData();
        log.info(String.format("集成总账公式取数[%s]查询耗时",schemeAndOrg));
        Recorder<Integer> rowSize = new Recorder<>(0);

        // Every data row is tested against every mapped row of every group, and
        // getServiceMappedGroup is called anew for each row. rowSize adds each group's size once
        // per data row, e.g. 3 rows and one group of 5 give 15.
        ds.forEach(row -> getServiceMappedGroup().forEach(g -> {
            g.forEach(mrow -> match(row, mrow));
            rowSize.setRecord(rowSize.getRecord() + g.rowSize());
        }));
        log.info(String.format("集成总账公式取数[%s]匹配耗时",schemeAndOrg));
        _output.output();
        log.info(String.format("集成总账公式取数[%s]输出耗时",schemeAndOrg));
        afterExecute();
    }


    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {
        FormulaRow row = (FormulaRow) resultRow;
        Map<MappedRow, ValueList> result = _ctx.getResult();
        String[] tempKey = row.getFormulaKey().split("!");
        // An entry is created for every mapped row visited, even when the key does not match, so
        // each tested mapped row ends with a list, possibly empty.
        result.computeIfAbsent(mappedRow, l -> new ValueList());
        ValueList valueList = result.get(mappedRow);
        // A key without "!" must equal the uuid exactly, and fitNumber and fitDim are taken from
        // the row itself.
        if (tempKey.length == 1 && mappedRow.getUuid().equals(row.getFormulaKey())) {
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", row.getFitNumber());
            valueItem.setProperty("fitDim", row.getFitDim());
            valueItem.setProperty("error", row.getError());
            //数据轨迹配置,数据轨迹携带的数据
            valueItem.setDataTraceFrom(row.getDataTraceFrom());
        }
        //组合键：uuid!fitDim!fitNumber
        if (tempKey.length > 1 && mappedRow.getUuid().equals(tempKey[0])) {
            // A composite key supplies fitDim and fitNumber from its own parts, e.g. "u1!D!N"
            // gives fitDim D and fitNumber N. Such a key needs at least three parts, since
            // tempKey[2] is read.
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", tempKey[2]);
            valueItem.setProperty("fitDim", tempKey[1]);
            valueItem.setProperty("error", row.getError());
            //数据轨迹配置,数据轨迹携带的数据
            valueItem.setDataTraceFrom(row.getDataTraceFrom());
        }
    }

    @Override
    protected void afterExecute() {
        // This overrides the inherited afterExecute without calling it; a null or empty message
        // lets the run end normally.
        String errMsg = _ctx.getCustomParam("error");
        // 存在未成功的规则时，抛出异常
        if (StringUtils.isNotEmpty(errMsg)) {
            throw new KDBizException(errMsg);
        }
    }
}
