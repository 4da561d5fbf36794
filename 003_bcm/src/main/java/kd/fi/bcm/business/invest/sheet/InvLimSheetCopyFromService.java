/*
 * Copies investment elimination working sheets ("bcm_invlimsheetentity") chosen in a source period
 * into a target scenario, year and period of the same model for one organization node, along with
 * their "bcm_extenddata_inv" extension rows. copyValidate and getSrcAndTargetTipNumber only read
 * data and return messages or sheet numbers, while doCopyAndReturn does all the writing.
 * doCopyAndReturn first gathers, outside any transaction, the new sheets to create and the
 * account-to-relation maps keyed by data model. It then prepares removal of target sheets that
 * share a template with a copied sheet, and inside one executeWithTX callback runs that removal,
 * saves the new sheets and copies matching extension rows under target period values. The selected
 * ids and the source and target FixedItem values are fixed at construction and read by every step.
 */
package kd.fi.bcm.business.invest.sheet;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 投资底稿 复制
 *
 */
public class InvLimSheetCopyFromService {

    /**
     * Ids of the chosen source sheets; each is converted with LongUtil.toLong before it is used in
     * a query.
     */
    private Object[] selectIds;
    /**
     * Target organization node; its storage type decides which org id target sheets are looked up
     * under (see getStorageOrgId), and its number appears in validation messages.
     */
    private IDNumberTreeNode orgNode;
    /**
     * Target model, scenario, year, period and scheme values that copied sheets and extension rows
     * are written with.
     */
    private FixedItem tarF7;
    /**
     * Source dimension values, compared with the target in copyValidate and used to select the
     * source extension rows to copy.
     */
    private FixedItem srcF7;


    public static final String ORG_NUMBER = "number";
    public static final String DRAFT_NUMBER = "number";
    /**
     * User-object key set to true on the first sheet of a copied sheet whose source status is
     * AUTO, before that sheet's data is re-serialized.
     */
    public static final String FROM_COPY = "fromCopy";
    public static final String DRAFT_PERIOD = "period";
    public static final String DRAFT_SCENARIO = "scenario";


    public InvLimSheetCopyFromService(Object[] selectIds, IDNumberTreeNode orgNode, FixedItem tarF7, FixedItem srcF7) {
        this.selectIds = selectIds;
        this.orgNode = orgNode;
        this.tarF7 = tarF7;
        this.srcF7 = srcF7;
    }

    /**
     * Runs every check and collects one message per failure instead of stopping at the first, so
     * an empty list means the copy may go ahead; an empty selection still lets the later checks
     * run. Example: equal model, scenario, year and period ids give the "source same as target"
     * message, and differing model ids give the "model must match" message instead.
     */
    public List<String> copyValidate() {
        long storageOrgId = getStorageOrgId();
        String orgNumber = orgNode.getNumber();
        List<String> notificationMsg = new ArrayList<>(16);
        if (this.selectIds == null || selectIds.length < 1) {
            String tip = ResManager.loadKDString("请至少选择一行数据进行操作。", "InvLimSheetCopyFromService_1", "fi-bcm-business");
            notificationMsg.add(tip);
        }
        if (srcF7.getModelId() == tarF7.getModelId() && srcF7.getScenarioId() == tarF7.getScenarioId()
                && srcF7.getFyId() == tarF7.getFyId() && srcF7.getPeriodId() == tarF7.getPeriodId()) {
            String tip = ResManager.loadKDString("源期间不能和目标期间相同。", "InvLimSheetCopyFromService_2", "fi-bcm-business");
            notificationMsg.add(tip);
        }
        if (srcF7.getModelId() != tarF7.getModelId()) {
            String tip = ResManager.loadKDString("源和目标的体系必须相同。", "InvLimSheetCopyFromService_3", "fi-bcm-business");
            notificationMsg.add(tip);
        }
        // 目标组织的期间须已开启
        if (!PeriodSettingHelper.checkPeriodStatus(tarF7.getModelId(), orgNumber, tarF7.getScenarioId(), tarF7.getFyId(), tarF7.getPeriodId(), "datastatus")) {
            String tip = ResManager.loadKDString("组织%1$s的目标期间已关闭或未开启，无法进行操作。", "InvLimSheetCopyFromService_4", "fi-bcm-business");
            notificationMsg.add(String.format(tip, orgNumber));
        }
        // Archive and submit states are checked separately, and each adds its own message.
        McStatus mcStatus = McStatus.getMcStatus(tarF7.getModelId(), storageOrgId, tarF7.getScenarioId(), tarF7.getFyId(), tarF7.getPeriodId());
        // 目标组织的流程状态非已归档
        if (mcStatus.getArchive().isArchive()) {
            String tip = ResManager.loadKDString("组织%1$s的默认币报表流程状态为“已归档”，不可执行操作。", "InvLimSheetCopyFromService_5", "fi-bcm-business");
            notificationMsg.add(String.format(tip, orgNumber));
        }
        if (mcStatus.getFlow().isSubmit()) {
            String tip = ResManager.loadKDString("组织%1$s的默认币报表状态为“已提交”，不可执行操作。", "InvLimSheetCopyFromService_6", "fi-bcm-business");
            notificationMsg.add(String.format(tip, orgNumber));
        }

        return notificationMsg;
    }

    /**
     * Returns the comma-joined numbers of the selected source sheets and of existing target sheets
     * that use any of the same templates. Example: selected S1 on template T1 and S2 on T2, with
     * target sheet X1 on T1, gives ("S1,S2", "X1").
     */
    public Pair<StringJoiner, StringJoiner> getSrcAndTargetTipNumber() {
        StringJoiner src = new StringJoiner(",");
        StringJoiner target = new StringJoiner(",");
        List<Long> selectIdList = Arrays.stream(selectIds).map(LongUtil::toLong).collect(Collectors.toList());
        //  复制来源工作底稿的模板对象
        DynamicObjectCollection copyFromDys = QueryServiceHelper.query("bcm_invlimsheetentity",
                "template.number,number",
                new QFBuilder("id", QCP.in, selectIdList).toArray()
        );
        List<String> templateNumbers = new ArrayList<>(copyFromDys.size());
        for (DynamicObject copyFromDy : copyFromDys) {
            String number = copyFromDy.getString("number");
            String templateNumber = copyFromDy.getString("template.number");
            src.add(number);
            //查看模板是否被使用
            templateNumbers.add(templateNumber);
        }
        // Only sheets in the target model, scenario, year, period and storage org are listed, so
        // same-template sheets in other periods are not included.
        DynamicObjectCollection targetDy = queryTargetInvLimSheet(templateNumbers, "number");
        for (DynamicObject dynamicObject : targetDy) {
            String number = dynamicObject.getString("number");
            target.add(number);
        }
        return Pair.onePair(src, target);
    }

    /**
     * Returns the success and failure messages from collectCopyData, each joined with a newline
     * and a space; sheets that failed a template check take no part in any later step.
     */
    public Pair<String, String> doCopyAndReturn() {
        List<DynamicObject> updateDys = new ArrayList<>(16);
        List<DynamicObject> saveDys = new ArrayList<>(16);

        // Collection and removal preparation both happen before the transaction opens; only
        // deletes and saves run inside it.
        CollectionResult copyData = collectCopyData();
        InvElimPaperGenerateService removeService = buildInvElimPaperRemoveService(copyData);
        //id分配
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();

        PlatUtil.executeWithTX(tx -> {
            //删除完全替换的工作底稿关联分录数据
            removeService.deletePaperAndEntry();

            //新增以及跟新
            List<DynamicObject> newDys = copyData.getNewDys();
            // New sheets are saved in one call, and only when at least one sheet passed the
            // template checks.
            saveAndClearIfTrue(newDys, !newDys.isEmpty());

            //底稿数据新增完成后就可以进行底稿数据校对
            Map<String, Map<String, Set<InvShareRelationInfo>>> dataModelAcc2relation = copyData.getDataModel2relation();
            // 参数 : 体系号码  源头会计主体以及账户
            dataModelAcc2relation.keySet().forEach(dataModel -> {
                Map<String, Set<InvShareRelationInfo>> row = dataModelAcc2relation.getOrDefault(dataModel, Collections.emptyMap());
                //该数据体系中涉及到的被投资单位以及股东信息 方便查询
                Set<String> investedCompanyNumbers = new HashSet<>(16);
                Set<String> shareholderNumbers = new HashSet<>(16);
                row.values().forEach(v -> {
                    v.forEach(info -> {
                        String investedCompanyNumber = info.getInvestedCompanyNumber();
                        String shareholderNumber = info.getShareholderNumber();
                        investedCompanyNumbers.add(investedCompanyNumber);
                        shareholderNumbers.add(shareholderNumber);
                    });
                });
                //构建查询
                QFBuilder qfBuilder2 = new QFBuilder("modelnumber", QCP.equals, srcF7.getModelNum())
                        //这里要注意进行一下字段替换
                        .and("Scenario", QCP.equals, srcF7.getScenarioNum())
                        .and("Year", QCP.equals, srcF7.getFyNum())
                        .and("Period", QCP.equals, srcF7.getPeriodNum())
                        .and("datamodel", QCP.equals, dataModel)
                        .and("account", QCP.in, row.keySet())
                        .and("entity", QCP.in, investedCompanyNumbers)
                        .and("internalcompany", QCP.in, shareholderNumbers);
                // Source rows are selected by source model, scenario, year and period numbers, and
                // the copies receive the target numbers further down.
                DynamicObjectCollection load = QueryServiceHelper.query("bcm_extenddata_inv",
                        "account,internalcompany,entity,datatype,textext,numext," +
                                "dateext,org,extendsgroup," +
                                "templatenumber,relationtype,exttype,categorized", qfBuilder2.toArray());
                for (DynamicObject sourceDy : load) {
                    String acc = sourceDy.getString("account");
                    String unitOrg = sourceDy.getString("org");
                    String invested = sourceDy.getString("entity");
                    String share = sourceDy.getString("internalcompany");
                    String relation = sourceDy.getString("relationtype");
                    String categorized = sourceDy.getString("categorized");

                    // A row whose account has no recorded relations yields an empty set and is not
                    // copied.
                    Set<InvShareRelationInfo> invShareRelationInfos = row.getOrDefault(acc, Collections.emptySet());
                    // The probe is built from the row's org, shareholder, invested company,
                    // relation type and categorized values with no template number. Each info
                    // equal to it produces one new row, and that row takes its template number
                    // from the matching info.
                    List<InvShareRelationInfo> infos = invShareRelationInfos.stream()
                            .filter(info -> info.equals(new InvShareRelationInfo(unitOrg, share, invested, relation, categorized)))
                            .collect(Collectors.toList());
                    //拷贝数据
                    for (InvShareRelationInfo info : infos) {
                        DynamicObject newAddDy = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_inv");
                        saveDys.add(newAddDy);
                        //抵消分录生成
                        newAddDy.set("datatype", sourceDy.get("datatype"));
                        newAddDy.set("textext", sourceDy.get("textext"));
                        newAddDy.set("numext", sourceDy.get("numext"));
                        newAddDy.set("dateext", sourceDy.get("dateext"));
                        newAddDy.set("org", sourceDy.get("org"));
                        newAddDy.set("entity", sourceDy.get("entity"));
                        newAddDy.set("account", sourceDy.get("account"));
                        newAddDy.set("extendsgroup", sourceDy.get("extendsgroup"));
                        // 不能直接粘贴
                        newAddDy.set("templatenumber", info.getTempNumber());
                        newAddDy.set("internalcompany", sourceDy.get("internalcompany"));
                        newAddDy.set("relationtype", sourceDy.get("relationtype"));
                        newAddDy.set("categorized", sourceDy.get("categorized"));
                        newAddDy.set("exttype", sourceDy.get("exttype"));
                        newAddDy.set("datamodel", dataModel);
                        // Ids are assigned here from the distributor rather than left for the save
                        // to fill.
                        long id = idDistributor.getLongId();
                        newAddDy.set("id", id);
                        newAddDy.set("modelnumber", tarF7.getModelNum());
                        // 不能直接粘贴
                        newAddDy.set("Scenario", tarF7.getScenarioNum());
                        newAddDy.set("Year", tarF7.getFyNum());
                        newAddDy.set("Period", tarF7.getPeriodNum());
                        //如果数据大于1000条就提交
                        saveAndClearIfTrue(saveDys, saveDys.size() > 1000);
                        updateIfTrue(updateDys, updateDys.size() > 1000);
                    }
                }
            });
            //此方法为了最大程度降低数据丢失，底稿数据完成后，并非直接进行更新，还是保存在一个集合进行接下来的操作
            //完成所有操作后，进行更新提交
            //分录数据提交
            saveAndClearIfTrue(saveDys, !saveDys.isEmpty());
            //底稿数据更新
            updateIfTrue(updateDys, !updateDys.isEmpty());
        });

        return Pair.onePair(String.join("\n ", copyData.getSuccess()), String.join("\n ", copyData.getFail()));
    }

    /**
     * Returns a service bound to the target model, scenario, year, period and node id and loaded
     * with the target sheets and extension data to remove; the removal itself is run later by
     * deletePaperAndEntry inside the transaction.
     */
    private InvElimPaperGenerateService buildInvElimPaperRemoveService(CollectionResult copyData) {
        InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(
                tarF7.getModelId(), tarF7.getScenarioId(), tarF7.getFyId(), tarF7.getPeriodId(),
                orgNode.getId()
        );
        //根据编码集合获取目标的id集合
        List<Long> pks = getInvElimPaperRemoveIds(copyData.getNumberRmv());
        // 删除工作底稿 参数准备
        copyData.clearInvLimSheetRemoveNumber();
        List<Long> tempPks = new ArrayList<>(16);
        //需要删除的relation
        Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2RelationsRm = new HashMap<>(16);
        // With no target sheet to replace, sheet and entry collection is skipped and only the
        // relations being copied are passed on below.
        if (!pks.isEmpty()) {
            // tempPks and modelAcc2RelationsRm start empty and are handed to the service together
            // with the sheet ids in pks.
            invElimPaperGenerateService.collectDelSheetAndTempModelAccRelation(tempPks, modelAcc2RelationsRm, pks);
            invElimPaperGenerateService.collectDelEntryByTempPks(tempPks);
        }
        // 处理模型对应关系
        Map<String, Map<String, Set<InvShareRelationInfo>>> dataModel2relation = copyData.getDataModel2relation();
        // Merges the relations of the copied sheets into the removal map per data model and
        // account, so their extension data is targeted even where no target sheet existed.
        // Example: copying relation R under data model M and account A adds R to
        // modelAcc2RelationsRm[M][A].
        dataModel2relation.forEach((dataModel, acc2Relations) -> {
            Map<String, Set<InvShareRelationInfo>> acc2RelationsRm = modelAcc2RelationsRm.computeIfAbsent(dataModel,
                    k -> new HashMap<>(16));
            acc2Relations.forEach((acc, relations) -> {
                Set<InvShareRelationInfo> invShareRelationInfosRm = acc2RelationsRm.computeIfAbsent(acc,
                        k -> new HashSet<>(16));
                invShareRelationInfosRm.addAll(relations);
            });
        });
        //删除底稿对应的拓展字段
        invElimPaperGenerateService.collectDelExtendDataByModelAcc2Relation(modelAcc2RelationsRm);
        return invElimPaperGenerateService;
    }

    /**
     * Returns an empty list without querying when no sheet was copied successfully.
     */
    private List<Long> getInvElimPaperRemoveIds(List<String> numberRmv) {
        if (!numberRmv.isEmpty()) {
            DynamicObjectCollection id = queryTargetInvLimSheet(numberRmv, "id");
            return id.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Updates the whole list in one call and empties it, following the same batch pattern as
     * saveAndClearIfTrue.
     */
    private void updateIfTrue(List<DynamicObject> updateDys, boolean canUpdate) {
        if (canUpdate) {
            SaveServiceHelper.update(updateDys.toArray(new DynamicObject[0]));
            updateDys.clear();
        }
    }

    /**
     * Saves the whole list in one call and empties it, so the same list can be reused as the next
     * batch.
     */
    private void saveAndClearIfTrue(List<DynamicObject> saveDys, boolean canSave) {
        if (canSave) {
            SaveServiceHelper.save(saveDys.toArray(new DynamicObject[0]));
            saveDys.clear();
        }
    }


    /**
     * 收集复制所需的数据
     */
    private CollectionResult collectCopyData() {
        // Reads the selected sheets and keeps those whose template is assigned to the target
        // storage org and enabled. It builds one new target sheet for each and records, per data
        // model, which relations each account uses.
        List<Long> selectIdList = Arrays.stream(selectIds).map(LongUtil::toLong).collect(Collectors.toList());
        // 复制过来的 数据扩展实体 普通底稿 数据一致
        List<String> commonProps = Lists.newArrayList("number", "name", "model",
                "entity", "template", "spreadjson", "data", "catalog", "groupid");
        // 需要校验的内容：  存表状态未启用，或者不存在给定模板 需要报错，不能进行复制
        DynamicObjectCollection templates = InvTemplateDistributionService.queryTemplateByEntityId(tarF7.getModelId(),
                getStorageOrgId(), tarF7.getFyId(), tarF7.getPeriodId(), tarF7.getScenarioId());
        // Collectors.toMap throws IllegalStateException if the query returns the same template id
        // twice.
        Map<Long, String> tempId2Status = templates.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("status")));

        // 查询字段
        List<String> queryProps = Lists.newArrayList("template.id", "template.number", "from");
        queryProps.addAll(commonProps);
        //  复制来源工作底稿的模板对象
        DynamicObjectCollection copyFromDys = QueryServiceHelper.query("bcm_invlimsheetentity", String.join(",", queryProps),
                new QFBuilder("id", QCP.in, selectIdList).toArray()
        );
        CollectionResult result = new CollectionResult(copyFromDys.size());

        //数据体系 对应模板 的三层关系
        Map<Long, Map<String, Set<InvShareRelationInfo>>> template2Location = new HashMap<>(16);

        //根据复制内容构建对象数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_invlimsheetentity");
        for (DynamicObject copyFromDy : copyFromDys) {
            long templateId = copyFromDy.getLong("template.id");
            String tempNumber = copyFromDy.getString("template.number");
            String number = copyFromDy.getString("number");
            // Two failure cases are recorded with the source number and skipped: a template not
            // assigned to the target node, and a template whose status is not ENABLE.
            if (!tempId2Status.containsKey(templateId)) {
                String msg = ResManager.loadKDString("源底稿【%1$s】对应模板暂未分配给目标合并节点，复制失败。","InvLimSheetCopyFromService_9","fi-bcm-business");
                result.addFailMsg(String.format(msg, number));
                continue;
            }
            if (!InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode().equals(tempId2Status.get(templateId))) {
                String msg = ResManager.loadKDString("源底稿【%1$s】对应模板在目标期间版本不匹配或未启用，复制失败。","InvLimSheetCopyFromService_7","fi-bcm-business");
                result.addFailMsg(String.format(msg, number));
                continue;
            }
            //数据对应
            String msg = ResManager.loadKDString("%1$s复制成功。","InvLimSheetCopyFromService_8","fi-bcm-business");
            // The success message and the template number are recorded before the new object is
            // built.
            result.addSuccessMsg(String.format(msg, number));
            //记录模板编码用于删除目标已有底稿
            result.addInvLimSheetRemoveNumber(tempNumber);
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            for (String property : commonProps) {
                dynamicObject.set(property, copyFromDy.get(property));
            }
            // Only the first sheet of the workbook is read for accounts and relations.
            SpreadManager data = JsonSerializerUtil.toSpreadManager(copyFromDy.getString("data"));
            Sheet effectiveSheet = data.getBook().getSheet(0);
            Map<String, Set<InvShareRelationInfo>> account2ShareRelation = collectAccount2ShareRelation(effectiveSheet, tempNumber, templateId);
            //这地方可能会出现多次合并情况
            Map<String, Set<InvShareRelationInfo>> location = template2Location.computeIfAbsent(templateId, key -> new HashMap<>(16));
            account2ShareRelation.forEach((k, v) -> {
                Set<InvShareRelationInfo> invShareRelationInfos = location.computeIfAbsent(k, key -> new HashSet<>(16));
                invShareRelationInfos.addAll(v);
            });
            //到此处是为了获取底稿对应的数据体系以及组织等信息，从而进行关联表的数据生成
            //数据状态为自动时需要保留数据信息
            String sheetStatus = copyFromDy.getString("from");
            // Only sheets sourced as AUTO get the FROM_COPY marker and re-serialized bytes; others
            // keep the copied data as is. Every copy is then marked STORAGE.
            if (SheetStatusEnum.AUTO.status().equals(sheetStatus)) {
                effectiveSheet.putUserObject(FROM_COPY, true);
                dynamicObject.set("data", ObjectSerialUtil.toByteSerialized(data));
            }
            //字段信息 进行一定数量的修改
            dynamicObject.set("scenario", tarF7.getScenarioId());
            dynamicObject.set("from", SheetStatusEnum.STORAGE.status());
            dynamicObject.set("year", tarF7.getFyId());
            dynamicObject.set("period", tarF7.getPeriodId());
            dynamicObject.set("cslscheme", tarF7.getSchemeId());
            dynamicObject.set("modifier", getUserId());
            dynamicObject.set("creator", getUserId());
            result.addNewTargetDy(dynamicObject);
        }
        //到此处为底稿数据代码本身结束
        //进行底稿数据对应关联表数据的处理

        //三层关系 组装 组织
        Set<Long> templateIds = template2Location.keySet();
        // Resolves each template's data model number from "bcm_papertemplate" and merges its
        // account relations under that data model, so templates sharing a data model end up in one
        // map.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate",
                String.join(",", "extdimid.number", "id"),
                new QFBuilder("id", QCP.in, templateIds).toArray()
        );
        for (DynamicObject dynamicObject : query) {
            String dataModel = dynamicObject.getString("extdimid.number");
            long tId = dynamicObject.getLong("id");
            Map<String, Set<InvShareRelationInfo>> row = template2Location.getOrDefault(tId, Collections.emptyMap());
            Map<String, Set<InvShareRelationInfo>> data = result.getAcc2RelationsByDataModel(dataModel);
            row.forEach((k, v) -> {
                Set<InvShareRelationInfo> invShareRelationInfos = data.computeIfAbsent(k, key -> new HashSet<>(16));
                invShareRelationInfos.addAll(v);
            });
        }
        return result;
    }

    /**
     * 关联分录数据统计
     */
    private Map<String, Set<InvShareRelationInfo>> collectAccount2ShareRelation(Sheet effectiveSheet, String tempNumber, long templateId) {
        Map<String, Set<InvShareRelationInfo>> account2Relation = new HashMap<>(16);
        Set<InvShareRelationInfo> invShareRelationInfos = new HashSet<>(16);
        InvPaperSheetIteratorService invPaperSheetIteratorService
                = new InvPaperSheetIteratorService(effectiveSheet, InvElimPaperGenerateService.getSpreadType(effectiveSheet, templateId));
        //全部取出 因为后面会统一生成底稿 所以这里只添加一个模板 一个账户来使用其中的relation 需要的只有relation
        invPaperSheetIteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
            String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            String unitOrg = (String) orgCell.getUserObject("number");
            String holder = (String) shareholderCell.getUserObject("number");
            String invest = (String) investedCell.getUserObject("number");
            //部分控股由于没有通常会出现空的情况 这边直接排除
            if (!Objects.isNull(holder) && !Objects.isNull(invest)) {
                invShareRelationInfos.add(new InvShareRelationInfo(unitOrg, holder, invest,
                        relationType, categorized, tempNumber));
            }
        });

        // Account cells without a number are ignored, and a repeated number maps again to the same
        // set.
        invPaperSheetIteratorService.iterationAccCell(accCell -> {
            Object accountNumber = accCell.getUserObject("number");
            //这边所有的账户用的都是同一个关联信息
            if (!Objects.isNull(accountNumber))
                account2Relation.put(String.valueOf(accountNumber), invShareRelationInfos);
        });
        return account2Relation;
    }


    /**
     * A storage node uses its own id and any other node uses the id it copies from; target sheets
     * and flow status are looked up under this id.
     */
    private long getStorageOrgId() {
        return StorageTypeEnum.STORAGE != orgNode.getStorageType() ? orgNode.getCopyfromId() : orgNode.getId();
    }


    /**
     * Finds sheets in the target model, scenario, year, period and storage org whose template
     * number is in the list, returning only selectFields.
     */
    private DynamicObjectCollection queryTargetInvLimSheet(List<String> templateNumbers, String selectFields) {
        QFBuilder qfBuilder = new QFBuilder("template.number", QCP.in, templateNumbers)
                .and("model", QCP.equals, tarF7.getModelId())
                .and("scenario", QCP.equals, tarF7.getScenarioId())
                .and("year", QCP.equals, tarF7.getFyId())
                .and("period", QCP.equals, tarF7.getPeriodId())
                // 目标存储组织
                .and("entity", QCP.equals, getStorageOrgId());
        return QueryServiceHelper.query("bcm_invlimsheetentity", selectFields, qfBuilder.toArray());
    }


    private long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Accumulates the results of collectCopyData: new target sheets, success and failure messages,
     * template numbers of successful copies, and a map of data model to account to relations.
     */
    private static class CollectionResult {
        private List<DynamicObject> newDys;
        private List<String> success;
        private List<String> fail;
        private List<String> numberRmv;
        private Map<String, Map<String, Set<InvShareRelationInfo>>> dataModel2relation;

        /**
         * size pre-sizes the lists that gain at most one entry per selected sheet.
         */
        public CollectionResult(int size) {
            this.newDys = new ArrayList<>(size);
            this.success = new ArrayList<>(16);
            this.fail = new ArrayList<>(16);
            this.numberRmv = new ArrayList<>(size);
            this.dataModel2relation = new HashMap<>(16);
        }

        public List<DynamicObject> getNewDys() {
            return newDys;
        }

        public List<String> getSuccess() {
            return success;
        }

        public List<String> getFail() {
            return fail;
        }

        public List<String> getNumberRmv() {
            return numberRmv;
        }

        public Map<String, Map<String, Set<InvShareRelationInfo>>> getDataModel2relation() {
            return dataModel2relation;
        }

        public void addInvLimSheetRemoveNumber(String number) {
            this.numberRmv.add(number);
        }

        public void addSuccessMsg(String msg) {
            this.success.add(msg);
        }

        public void addFailMsg(String msg) {
            this.fail.add(msg);
        }

        public void addNewTargetDy(DynamicObject dynamicObject) {
            this.newDys.add(dynamicObject);
        }

        /**
         * Stores an empty map for an unseen data model, so callers can add directly into the
         * returned map.
         */
        public Map<String, Set<InvShareRelationInfo>> getAcc2RelationsByDataModel(String dataModel) {
            return this.dataModel2relation.computeIfAbsent(dataModel, key -> new HashMap<>(16));
        }

        /**
         * Sets the list to null rather than emptying it, so it must be called only after the
         * numbers have been read, and no number may be added afterwards.
         */
        public void clearInvLimSheetRemoveNumber() {
            this.numberRmv = null;
        }
    }

}
