/*
 * Keeps each consolidation model's OLAP cube in step with its dimension members and manages the
 * model's CM006 configuration row. The lock methods create or switch on that row under a
 * distributed lock. lockUpgradeModel then resynchronizes the whole model through updateModel,
 * which runs repairModelByDim once per dimension as a batch with a timeout. repairModelByDim and
 * repairModelByParents load member rows, either a whole dimension or the subtrees under given
 * parents, and hand them to repairModelByScope. That method pushes storage types and
 * parent-to-child aggregation factors to OLAP, then refreshes entity factors, process shield rules
 * and a final aggregation step.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimProcessEntity;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class DynamicComputingServiceHelper {

    private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DynamicComputingServiceHelper.class);
	
	/**
	 * 锁模型，服务组件升级启用
	 * 
	 * @param modelId
	 */
	public static void lockUpgradeModel(long modelId) {
		// tryLock without a timeout gives up at once: if another caller holds this model's lock,
		// the method returns without touching the config or the cube.
		DLock lock = DLock.create("lockUpgradeModel_" + modelId);
		if (lock.tryLock()) {
			try {
				QFilter filter = new QFilter("model", QCP.equals, modelId);
				QFilter configQf = new QFilter("number", QCP.equals, ConfigEnum.CM006.getNumber());
				DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
						"number, model, config", new QFilter[] { filter, configQf });
				if (config == null) {
					// If the model has no CM006 row yet, one is created with config set to 1 and
					// stamped with the creator and the current time.
					DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
					temp.set("number", ConfigEnum.CM006.getNumber());
					temp.set("name", ConfigEnum.CM006.getName());
					temp.set("config", 1);
					temp.set("description", ConfigEnum.CM006.getName());
					temp.set("model", modelId);
					temp.set("modifier", RequestContext.get().getCurrUserId());
					temp.set("modifytime", new Date());
					temp.set("createtime", new Date());
					SaveServiceHelper.save(new DynamicObject[] { temp });
				} else {
					// This branch sets the flag and saves it; the model is synchronized afterwards.
					config.set("config", true);
					SaveServiceHelper.save(new DynamicObject[] { config });
				}
                // 同步模型下所有维度至OLAP
                updateModel(modelId, MemberReader.findModelNumberById(modelId));
			} finally {
				lock.unlock();
			}
		}
	}
	/**
	 * 锁模型，服务组件升级启用
	 *
	 * @param modelId
	 */
	public static void lockUpgradeModelForChangeCM006(long modelId) {
		// The model id is appended directly to the name, so each model gets its own lock.
		DLock lock = DLock.create("lockUpgradeModelForChangeCM006"+modelId);
		if (lock.tryLock()) {
			try {
				QFilter modelQf = new QFilter("model", QCP.equals, modelId);
				QFilter configQf = new QFilter("number", QCP.equals, ConfigEnum.CM006.getNumber());
				DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
						"number, model, config, modifier, modifytime", new QFilter[] { modelQf, configQf });
				if (config == null) {
					DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
					temp.set("number", ConfigEnum.CM006.getNumber());
					temp.set("name", ConfigEnum.CM006.getName());
					temp.set("config", 1);
					temp.set("description", ConfigEnum.CM006.getName());
					temp.set("model", modelId);
					temp.set("modifier", RequestContext.get().getCurrUserId());// 修改人
					temp.set("modifytime", new Date());	// 修改时间
					temp.set("createtime", new Date());
					SaveServiceHelper.save(new DynamicObject[] { temp });
				} else {
					config.set("config", 1);
					config.set("modifier", RequestContext.get().getCurrUserId());	// 修改人
					config.set("modifytime", new Date());	//修改时间
					SaveServiceHelper.save(new DynamicObject[] { config });
				}
				// 更新缓存
                ConfigServiceHelper.cacheIt(modelId, ConfigEnum.CM006.getNumber(), true);
                // 获取模型对象
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
                String modelCUBE = model.getString("number");
				//把以前的缓存得到的模型和系统参数也进行更新
				String configCacheKey = ConfigServiceHelper.class.getSimpleName() + "getBoolParam_" + modelCUBE + "CM006";
				LocalCacheHelper.put(configCacheKey, true);
			} finally {
				lock.unlock();
			}
		}
	}
	
	/**
	 * 启用服务组件功能
	 * 
	 * @param modelId
	 */
	public static void enableModelCM006(long modelId) {
		// The lock name has no model id, so enable calls for different models also exclude one
		// another. A caller that loses the race returns without enabling anything.
		DLock lock = DLock.create("DynamicComputingServiceHelper_Enable");
		if (lock.tryLock()) {
			try {
				QFilter filter = new QFilter("model", QCP.equals, modelId);
				filter.and("number", QCP.equals, ConfigEnum.CM006.getNumber());
				DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
						"number, model, config, isenable, modifier, modifytime", new QFilter[] { filter });
				// Only an existing CM006 row is switched on; if the model has no row, nothing is
				// created.
				if (config != null) {
					config.set("isenable", "1");
					config.set("modifier", RequestContext.get().getCurrUserId());
					config.set("modifytime", new Date());
					SaveServiceHelper.save(new DynamicObject[] { config });
				}
			} finally {
				lock.unlock();
			}
		}
	}

	/** 单个模型手动同步 */
    public static void syncModel(long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        updateModel(modelId, model.getString("number"));
    }
    
    /**
     * 升级所有模型
     */
    @Deprecated
    public static void upgradeAllModel() {
        // Only models whose report type is CM or RPT are selected; each one gets a full
        // updateModel pass.
        QFilter appfilter = new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.CM.getOIndex())
                .or("reporttype", QCP.equals, ApplicationTypeEnum.RPT.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[] {appfilter});
        for (DynamicObject model : doc) {
            long modelId = model.getLong("id");
            String modelNum = model.getString("number");
            updateModel(modelId, modelNum);
        }
    }

    public static void updateModel(long modelId, String modelNum) {
        // 刷新维度数据
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension", "id, number, memberform",
                new QFilter("model", QCP.equals, modelId).toArray());
        // Each dimension is repaired with isAll set to true and its elapsed time is logged. The
        // batch timeout is the configured timeoutSeconds, or 3600 seconds when that setting is not
        // a number.
        BatchProcessHelper.handle(dimCollection,
            (DynamicObject dimObj) -> {
                String dimNum = dimObj.getString("number");
                LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] begin",modelNum,dimNum));
                long tick = System.currentTimeMillis();
                repairModelByDim(modelNum, dimNum, true);
                LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s",modelNum,dimNum,System.currentTimeMillis() - tick));
                return null;
            },
            getTimeoutSeconds(60*60));
    }

    /**
     * The rows must carry id, number, parent.id, aggoprt, isleaf and storagetype. With isAll every
     * kept member gets its storage type and a factor list, even an empty one for leaves. Otherwise
     * only non-leaf members are updated.
     */
    public static void repairModelByScope(String modelNum, String dimNum, boolean isAll, DynamicObjectCollection memCollection) {
        long tick = System.currentTimeMillis();
        // 刷新模型数据
        Map<String, MemberStorageTypes> storageMap = new HashMap<>(memCollection.size());
        Map<Long, PairList<String, Integer>> parentChildrenMap = new HashMap<>(memCollection.size());
        Map<Long, String> idNumberMap = new HashMap<>(16);

        /*
         * OLAP 成员分存储为静态存储和动态计算，其中静态存储需要维护父成员与子成员的聚合计算方式。
         * 更新模型成员的聚合计算以及存储方式
         */
        for (DynamicObject dyn : memCollection) {
            String storageType = dyn.getString("storagetype");
            long id = dyn.getLong("id");
            long pid = dyn.getLong("parent.id");
            String number = dyn.getString("number");
            boolean isLeaf = dyn.getBoolean("isleaf");
            // A child is recorded under its parent before the skip test below. A shared or
            // intercompany-leaf member therefore still appears in its parent's factor list, even
            // though it gets no entry of its own.
            if (pid != 0) {
                parentChildrenMap.computeIfAbsent(pid, k -> new PairList<String, Integer>()).addPair(number, dyn.getInt("aggoprt"));
            }
            if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimNum) && isLeaf
                    || StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {

                /*
                 * 情况1：往来维度的叶子节点，无需维护 情况2：共享存储成员无需调整对应存储与聚合计算，所以可过滤掉
                 */
                continue;
            }
            if (isAll) { // 预处理父成员
                // Under isAll every kept member gets an entry, so a leaf ends up with an empty
                // factor list sent to OLAP.
                parentChildrenMap.computeIfAbsent(id, k -> new PairList<String, Integer>());
            }
            if (isAll || !isLeaf) {
                // 配置静态存储方式
                if (storageType.equalsIgnoreCase("2")
                        || storageType.equalsIgnoreCase("4")) {
                    storageMap.put(number, MemberStorageTypes.Stored);
                } else {
                    if (storageType.equalsIgnoreCase("5")) {
                        storageMap.put(number, MemberStorageTypes.DynamicCalc);
                    }
                }
            }
            // Only kept members get a number here, so parents that were skipped or are missing
            // from memCollection get no aggregation factors below.
            idNumberMap.put(id, number);
        }

		OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);

        Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(16);
        for (Map.Entry<Long, PairList<String, Integer>> entry : parentChildrenMap.entrySet()) {
            Long key = entry.getKey();
            String number = idNumberMap.get(key);
            // Parent ids with no number, because they are outside this collection or were skipped
            // above, are dropped.
            if (number == null) {
                continue;
            }
            PairList<String, Integer> children = entry.getValue();
            List<AggFactorMetadataItem> factorList = new ArrayList<>(children.size());
            Set<String> checkRepeat = new HashSet<>(children.size());
            for (Pair<String, Integer> pair : children) {
                // Child numbers that repeat under one parent keep their first aggoprt. For
                // example, children A:1, B:2, A:3 become the factors A:1 and B:2.
                if (checkRepeat.add(pair.p1)) {
                    factorList.add(OlapUtils.createAggFactorMetadataItem(pair.p1, pair.p2));
                }

            }
            aggMap.put(number, factorList);
        }
        OlapServiceHelper.batchRepairAggFactor(modelNum, dimNum, aggMap);

        if(DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) && ConfigServiceHelper.getBoolParam(modelNum, "CM006")){
            long tick1 = System.currentTimeMillis();
            // On the entity dimension with CM006 on, the parent-factor repair receives the number
            // of every member in the collection, including the ones skipped above.
            OlapServiceHelper.repairEntityWithParentFactor(modelNum, memCollection.stream().map(x->x.getString("number")).collect(Collectors.toSet()));
            LOG.info("repairEntityWithParentFactor:: cost time: "+(System.currentTimeMillis()-tick1));
        }

        /** 更新流程成员屏蔽规则 **/
        if(DimEntityNumEnum.ENTITY.getNumber().equals(dimNum)||DimEntityNumEnum.PROCESS.getNumber().equals(dimNum)){
            OlapServiceHelper.setProcessShieldRule(modelNum);
        }
        
        // This final aggregation step runs after every repair, whatever the dimension.
        DimProcessEntity.aggEIRptAndEAdj(modelNum);
        
        LOG.info("dimension_import:: repairModelByScope cost time: "+(System.currentTimeMillis()-tick));
    }
    
	public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, Collection<Long> parents) {

        // Maps the dimension number to the entity that stores its members.
        String entityname = DimEntityNumEnum.getEntieyNumByNumber(dimNum);

        DynamicObjectCollection memCollection = null;
        if (isAll) {
            // Under isAll the first query reads only the long numbers of the parents.
            memCollection = QueryServiceHelper.query(entityname, "longnumber",
                    new QFilter[] {new QFilter("id", "in", parents), new QFilter("status", "!=", "A")});

            QFilter modelFilter = new QFilter("model.number", QCP.equals, modelNum).and(new QFilter("status", "!=", "A"));

            if (memCollection != null && memCollection.size() > 0) {
                // These long numbers become one OR of prefix matches, so every member whose long
                // number starts with a parent's long number is loaded. Each parent therefore
                // brings in its whole subtree within the model. If no parent row is found, the
                // empty result still reaches repairModelByScope, which then sends empty maps.
                QFilter neighborFilter =
                        new QFilter("longnumber", QCP.like, memCollection.get(0).getString("longnumber") + "%");
                memCollection.forEach(m -> neighborFilter
                        .or(new QFilter("longnumber", QCP.like, m.getString("longnumber") + "%")));

                memCollection = QueryServiceHelper.query(entityname, "id, number, parent.id, aggoprt, isleaf, storagetype",
                        new QFilter[] {modelFilter, neighborFilter});
            }
        } else {
            // Without isAll, only the parents and their direct children are loaded. isleaf is then
            // overwritten so that parents count as non-leaf and everything else as leaf. For
            // parents {10} with children 11 and 12, only 10 gets its storage type updated, with 11
            // and 12 as its factors.
            memCollection = QueryServiceHelper.query(entityname, "id, number, parent.id, aggoprt, isleaf, storagetype",
                    new QFilter[] {
                            new QFilter("id", "in", parents).or(new QFilter("parent", "in", parents)),
                            new QFilter("status", "!=", "A")});
            memCollection.forEach(e -> {
                if (parents.contains(e.getLong("id"))) {
                    e.set("isleaf", 0);
                } else {
                    e.set("isleaf", 1);
                }
            });
        }

        if (memCollection != null) {
            repairModelByScope(modelNum, dimNum, isAll, memCollection);
        }
    }
	
    /**
     * 模型刷新
     * 
     * @param modelNum
     * @param dimNum
	 * @param isAll
     */
    public static void repairModelByDim(String modelNum, String dimNum, boolean isAll) {
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // 结构定义引用维度不需要处理
        if ("bcm_structofextend".equals(entityName)) {
            return;
        }
        DynamicObjectCollection memCollection =
                QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype",
                        new QFilter("model.number", QCP.equals, modelNum)
                                .and(new QFilter("dimension.number", QCP.equals, dimNum))
                                .and(new QFilter("status", "!=", "A")).toArray());
        repairModelByScope(modelNum, dimNum, isAll, memCollection);
        // For the year dimension, shield rules are also rebuilt for each loaded member after the
        // cube repair.
        if(DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dimNum)){
            DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id, model.id", new QFilter[]{new QFilter("model.number", QCP.equals, modelNum),
                    new QFilter("number", QCP.equals, DimEntityNumEnum.YEAR.getNumber())});
            // The dimension row found by model number and year number gives the model id and
            // dimension id that the rule builder needs.
            long modelId = dimensionDy.getLong("model.id");
            long dimensionId = dimensionDy.getLong("id");
            syncMemberShieldRule(modelId,dimensionId,memCollection);
        }
    }

    private static void syncMemberShieldRule(long modelId, long dimensionId, DynamicObjectCollection members) {
        // Nothing is done for an empty collection.
        if(CollectionUtils.isEmpty(members)){
            return;
        }
        // Only members whose storage type is STORAGE or UNSHARE are processed. A member gets a
        // rule only when a non-empty rule string is built for it; a fresh builder then finds or
        // creates the rule id and links it to the member.
        members.stream().filter(x->StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype"))
        		||StorageTypeEnum.UNSHARE.index.equals(x.getString("storagetype"))).forEach(x->{

            String shieldDim = ShieldRuleBulider.getRuleStrByMem(dimensionId,x.get("id"));
            if(StringUtils.isNotEmpty(shieldDim)){

                ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                long srid = srb.getShieldRule(dimensionId, shieldDim);
                srb.save(dimensionId, x.getLong("id"), srid);
            }
        });
    }
    public static int getTimeoutSeconds(int defaultTimeout){
        try{
            // Reads the model-independent "timeoutSeconds" setting. When the setting is missing or
            // not an integer, parseInt throws NumberFormatException and the default is returned
            // instead.
            return Integer.parseInt(ConfigServiceHelper.getStringParamNoModel("timeoutSeconds"));
        }catch (NumberFormatException ex){
            return defaultTimeout;
        }
    }
}
