/*
 * Copies multidimensional data for one model, year, period and set of entities from a source
 * scenario into a target scenario by running cube scripts. executeService stores the source item
 * and the target scenario in fields, then doExecute reads them. doExecute copies the IRpt process
 * first and then RAdj, one script each. Each script assigns the source scenario to the target
 * scenario within the item's year, period, entities and process. The RAdj script is also limited
 * to audit-trail members whose data source is table adjustment.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustAutoCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * 数据版本复制服务
 */
public class DataVersionCopyService {

    /**
     * Source of the copy, providing model, source scenario, year, period and entity list; set by
     * executeService and read by every copy step.
     */
    protected FixedItem _item;
    /**
     * Scenario that receives the copied data; the cube scripts use only its number.
     */
    protected SimpleItem targetScenario;


    private DataVersionCopyService() {
    }


    /**
     * Returns a new object on every call, so separate copies never share _item or targetScenario.
     */
    public static DataVersionCopyService getInstance() {
        return new DataVersionCopyService();
    }

    /**
     * Both fields must be set before doExecute, because the copy methods read them instead of
     * taking parameters.
     */
    public void executeService(FixedItem item, SimpleItem targetScenario) {
        this.targetScenario = targetScenario;
        _item = item;
        doExecute();
    }


    protected void doExecute() {
        copyElimOlapData();
    }

    /**
     * 复制表间和表内过程的多维数据到目标场景
     */
    private void copyElimOlapData() {

        //表内 RAdj 表间 IRpt
        copyProcessOlap("IRpt");
        // The two processes run as separate scripts in this order; if the IRpt run throws, RAdj is
        // not copied.
        copyProcessOlap("RAdj");

    }

    /**
     * 复制olap数据
     */
    private void copyProcessOlap(String processNumber) {
        // The script is built in a fixed order: left side, equals sign, right side and end of
        // expression, then the dimension scopes. It is run last.
        RunScriptBuilder run = new RunScriptBuilder(_item.getModel().getNumber());
        PairList<String, String> leftV = new PairList<>();
        // The target scenario sits on the left of the assignment and the source on the right, so
        // data flows from _item's scenario into targetScenario.
        leftV.addPair(PresetConstant.SCENE_DIM, targetScenario.number);
        run.appendV(leftV);
        run.appendEqualSign();
        PairList<String, String> rigthV = new PairList<>();
        rigthV.addPair(PresetConstant.SCENE_DIM, _item.getScenario().number);
        run.appendV(rigthV);
        run.endRunExpress();
        // Year, period and entity scopes limit the copy to the item's slice; entity numbers pass
        // through a Set, so a number listed twice is scoped once.
        run.addDimensionScope(PresetConstant.FY_DIM, _item.getFy().number);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, _item.getPeriod().number);
        Set<String> orgNumbers = _item.getOrgList().stream().map(e -> e.getNumber()).collect(Collectors.toSet());
        run.addDimensionScope(PresetConstant.ENTITY_DIM,orgNumbers.toArray(new String[0]));
        run.addDimensionScope(PresetConstant.PROCESS_DIM, processNumber);
        // Only RAdj narrows the audit-trail dimension; IRpt copies every audit-trail member within
        // the slice.
        if("RAdj".equals(processNumber)){
            // Selects this model's audit-trail members whose datasource equals the
            // table-adjustment index; their numbers become the audit-trail scope.
            QFilter qFilter = new QFilter("datasource", "=", DataSourceEnum.TABLEADJUSTMENT.getOIndex());
            qFilter.and("model","=",_item.getModel().getId());
            DynamicObjectCollection datasource = QueryServiceHelper.query("bcm_audittrialmembertree", "id,number", qFilter.toArray());
            Set<String> auditTrialNumbers = datasource.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
            run.addDimensionScope(PresetConstant.AUDITTRIAL_DIM,auditTrialNumbers.toArray(new String[0]));
        }
        // Runs the assembled script against the model whose number was given to the builder.
        run.runScript();
    }


    /**
     * 复制分录
     */
    private void copyAdjustData() {

        Set<Long> orgs = new HashSet<>(_item.getOrgList().size());
        _item.getOrgList().forEach(e -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(_item.getModelNum(), e.getId());
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                node = node.getBaseTreeNode();
                orgs.add(node.getId());
                node.getShareNodes().forEach(a -> orgs.add(a.getId()));
            }
        });

        //先清除目标场景中的调整分录
        clearAdjust(orgs);
        //只复制已审核的
        QFilter qf = new QFilter("process.number", "in", Arrays.asList("ERAdj", "RAdj"))
                .and("entity","in",orgs).and("adjust.status","=", RptAdjustStatusEnum.AUDIT.status());
        Map<Long, Set<Object>> orgAdjustIdsMap = AdjustmentServiceHelper.collectAdjust(_item.getModel().getId(), _item.getScenario().getId(), _item.getFy().getId()
                , _item.getPeriod().getId(), null, qf);
        if(!orgAdjustIdsMap.isEmpty()){
            List<Long> adjustIds = new ArrayList<>(10);
            orgAdjustIdsMap.values().forEach(e -> e.forEach(a -> adjustIds.add((Long) a)));
            AdjustCopyOperation copyOperation = new AdjustAutoCopyOperation(_item.getModel().getId(),
                    targetScenario.getId(), _item.getFy().getId()
                    , _item.getPeriod().getId(), adjustIds);
            copyOperation.excute();
            OperationResult operationResult = copyOperation.getOperationResult();
            if (!operationResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("分录调整相关分录复制失败 :Message:%1$s   AllErrorInfo :%2$s ", "DataVersionCopyService_1", "fi-bcm-business", new Object[0]), operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
            }
        }
    }


    private void clearAdjust(Collection<Long> orgs) {
        QFilter qf = new QFilter("process.number", "in", Arrays.asList("ERAdj", "RAdj"))
                .and("entity","in",orgs);
        Map<Long, Set<Object>> orgAdjustIdsMap = AdjustmentServiceHelper.collectAdjust(_item.getModel().getId(), targetScenario.getId(), _item.getFy().getId()
                , _item.getPeriod().getId(), null, qf);
        if(!orgAdjustIdsMap.isEmpty()){
            List<Long> adjustIds = new ArrayList<>(10);
            orgAdjustIdsMap.values().forEach(e -> e.forEach(a -> adjustIds.add((Long) a)));
            AdjustClearOperation copyOperation = new AdjustClearOperation(_item.getModel().getId(),
                    targetScenario.getId(), _item.getFy().getId()
                    , _item.getPeriod().getId(), adjustIds);
            copyOperation.excute();
        }
    }
}
