/*
 * Rebuilds and serves the sequence numbers (dseq) that bcm_memberorder stores for the members of a
 * dimension, kept per cslschemeid for the entity tree. A bcm_dimchangeschedule record holds a
 * change time and a refresh time; upadteDimChangeTime stamps either one.
 * compareTimeOfChangeAndRefresh takes a distributed lock and lets updateSeqOfDim rebuild only when
 * the refresh is not newer than the change. updateMemberSeqByDim deletes the old rows and calls
 * sortByDim inside a transaction; sortByDim builds the dimension tree and numbers it depth-first
 * through constructData. getMemberNumber2SequenceMap runs the time check before reading sequences.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

/**
 * @Description: 维度成员的排序号修改
 * 具体的规则是按照树节点展开情节, 每个节点的遍历顺序作为其在维度成员中的排序号
 */
public class DimMemberSortUtil {

    private static WatchLogger LOG=BcmLogFactory.getWatchLogInstance(DimMemberSortUtil.class);


    private static AtomicInteger dseq = new AtomicInteger();

    /**
     * 删除维度下已有的排序号并按维度树重新生成, 同时记录刷新时间
     *
     * @param modelId
     * @param cslschemeId
     * @param dimId
     */
    public static void updateMemberSeqByDim(Long modelId,Long cslschemeId,Long dimId) {
    	// A zero dimension is refused before the transaction opens; for the entity tree a non-zero
    	// cslschemeId is also required, since order rows are kept per scheme.
    	if(dimId == 0)
    		throw new KDBizException("DimMemberSortUtil.updateMemberSeqByDim() dimId = 0");
    	// The refresh stamp, the delete and the rebuild run under one required transaction; any
    	// failure marks it for rollback and is rethrown as a KDBizException.
    	TXHandle tx = TX.required("delete_and_save_all_sort_members"); 
    	// The refresh time is stamped before the rebuild, so a change time written while the
    	// rebuild runs compares later and makes the next check rebuild again.
    	try {
    		//记录刷新时间
    		upadteDimChangeTime(modelId,cslschemeId,dimId, "refreshtime");
            String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
    		
    		QFilter qf = new QFilter("dimid", "=", dimId);
    		if ("bcm_entitymembertree".equals(entityName)) {
    			if(cslschemeId==null||cslschemeId.longValue()==0) {
    				throw new KDBizException("cslschemeid is null: updateMemberSeqByDim");
    			}
    			qf.and("cslschemeid", "=", cslschemeId);
    		}
    		// Old rows are removed first; if the dimension has no members, sortByDim writes
    		// nothing and the dimension is left without order rows.
    		DeleteServiceHelper.delete("bcm_memberorder", qf.toArray());
    		sortByDim(modelId,dimId,cslschemeId, entityName);
    	} catch (Exception e) {
    		//发生异常时回滚事务
    		LOG.error("update member dseq error:" + e.getMessage(), e);
    		tx.markRollback();
    		throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("update member dseq error: " + e.getMessage()));
    	} finally {
    		if (tx != null) {
    			tx.close();
    		}
    	}
    }

    /**
     * 修改或更新维度变更时间
     * @param modelId
     * @param cslschemeId
     * @param dimId
     * @param fieldName 需要更新的字段名称(changetime、refreshtime)
     */
    public static void upadteDimChangeTime(Long modelId,Long cslschemeId,Long dimId,String fieldName){
        // Does nothing when dimId or modelId is 0. Non-entity dimensions are matched by dimid
        // alone and share one schedule record stored with cslschemeid 0.
        if (dimId != 0 && modelId != 0) {
            String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
            Date date = new Date();
            QFilter qf = new QFilter("dimid", "=", dimId);
            if ("bcm_entitymembertree".equals(entityName)) {
                if(cslschemeId==null||cslschemeId.longValue()==0) {
                    throw new KDBizException("cslschemeid is null: upadteDimChangeTime");
                }
                qf.and("cslschemeid", "=", cslschemeId);
            }
            // Only the requested field is loaded, then either a new record is saved with it or
            // just that field is updated, leaving the other time untouched.
            DynamicObject dy=BusinessDataServiceHelper.loadSingle("bcm_dimchangeschedule",fieldName,qf.toArray());
            //没有记录时新增, 否则更新时间
            if(dy==null){
            	dy = BusinessDataServiceHelper.newDynamicObject("bcm_dimchangeschedule");
                dy.set("cslschemeid", "bcm_entitymembertree".equals(entityName) ? cslschemeId : 0L);
                dy.set("dimid", dimId);
                dy.set(fieldName, date);
                dy.set("model", modelId);
                SaveServiceHelper.save(new DynamicObject[]{dy});
            }else{
                dy.set(fieldName, date);
                SaveServiceHelper.update(dy);
            }
        }
    }

    /**
     * 
     * 比较修改时间与刷新时间决定是否调整排序号
     * 
     * 加锁后检查维度的修改时间与刷新时间, 刷新时间不晚于修改时间或没有记录时重新生成排序号
     * 
     * @param modelId
     * @param cslschemeId
     * @param dimId
     */
	public static void compareTimeOfChangeAndRefresh(Long modelId, Long cslschemeId, Long dimId) {
		
		if (dimId != 0 && modelId != 0) {
			// The key combines model, dimension and scheme, so checks on different schemes of one
			// dimension do not block each other.
			String lockKey = String.format("%s_%s_%s_%s", modelId, dimId, cslschemeId, DimMemberSortUtil.class.getSimpleName());
			DLock lock = DLock.create(lockKey).fastMode();
			try (DLock toClose = lock) {
				// tryLock does not wait: when another process holds the lock this call only logs,
				// and errors from the rebuild are logged rather than thrown, so callers carry on
				// with whatever sequences are stored.
				if (lock.tryLock()) {
					try {
						updateSeqOfDim(modelId, cslschemeId, dimId);
					} catch (Exception e) {
						LOG.error("sync chkCheckStatus failed...", e);
					} finally {
						lock.unlock();
					}
				} else {
					LOG.error("get lock failed!lockKey=" + lockKey);
				}
			}
		} else {
			throw new KDBizException(String.format(
					ResManager.loadKDString("入参不正确，请检查入参：modelId【%1$s】，dimId【%2$s】。", "DimMemberSortUtil_0", "fi-bcm_business"),
					modelId, dimId));
		}
	}
    
    private static void updateSeqOfDim(Long modelId, Long cslschemeId, Long dimId) {
    	
    	String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
    	
		QFilter filter = new QFilter("dimid", "=", dimId);
		if ("bcm_entitymembertree".equals(entityName)) {
			if(cslschemeId == null || cslschemeId.longValue() == 0) {
				throw new KDBizException("cslschemeid is null: updateSeqOfDim()");
			}
			filter.and("cslschemeid", "=", cslschemeId);
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimchangeschedule",
				"changetime, refreshtime", filter.toArray());
		
		//没有记录时直接重新生成排序号
		if(dy == null){
			updateMemberSeqByDim(modelId, cslschemeId, dimId);
			return;
		}

		Date changeTime = dy.getDate("changetime");//维度修改时间
		Date refreshTime = dy.getDate("refreshtime");//排序号刷新时间
		// Skips only when a refresh exists and either no change was recorded or the refresh is
		// strictly later. Example: change 10:00 and refresh 10:05 skip; equal times, a missing
		// refresh or both missing lead to a rebuild.
		if ((refreshTime != null && changeTime == null)
				|| (changeTime != null && refreshTime != null && refreshTime.compareTo(changeTime) > 0)) {
			return;
		}
		updateMemberSeqByDim(modelId, cslschemeId, dimId);
	}

    /**
     * 获取缓存编码与排序号对照Map
     * @param dimNum 维度编码
     * @param cslschemeId 方案ID
     * @return Map<NUMBER,DSEQ>
     */
    public static Map<String, Integer> getMemberNumber2SequenceMap(Long modelId, String dimNum,long cslschemeId,Collection<String> nums) {
        // Brings the sequences up to date before reading them, which may rebuild the whole
        // dimension; if the lock is missed, the existing rows are read.
        long dimid = MemberReader.getDimensionIdByNum(modelId, dimNum);
        compareTimeOfChangeAndRefresh(modelId, cslschemeId, dimid);
        QFilter filter = new QFilter("model", "=",modelId );
        filter.and("dimid", "=", dimid);
        filter.and("number","in",nums);
        if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
            filter.and("cslschemeid", "=", cslschemeId);
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_memberorder", "number,dseq", new QFilter[]{filter});
        // Numbers with no order row are absent from the map; when one number has several rows the
        // first value read is kept.
        Map<String, Integer> cacheMap = doc.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getInt("dseq"), (v1, v2) -> (v1)));
        return Collections.unmodifiableMap(cacheMap);
    }

    /**
     * 根据维度补充排序号
     * @param dimId 维度ID
     * @param cslschemeId 发布方案ID
     */
    private static void sortByDim(Long modelId, Long dimId, Long cslschemeId, String entityName) {
        String selectMemberFields = "id, number, parent, copyfrom, storagetype, aggoprt, isleaf, modifytime, dseq";
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        memberFilters.add("dimension", "=", dimId);
        // Only members with status C are numbered; the entity tree is limited to the given scheme,
        // while other dimensions drop members with storage type 3.
        memberFilters.add("status", "=", "C");
        if ("bcm_entitymembertree".equals(entityName)) {
            memberFilters.add("cslscheme", "=", cslschemeId);
        }
        //非组织维度排除存储类型为3的成员
        if (!"bcm_entitymembertree".equals(entityName)) {
            memberFilters.add("storagetype", "!=", "3");
        }
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters.toArray(), "dseq");
        if (members.size() == 0) {
            return;     //该维度下无成员，直接返回
        }

        // 按ID补充查询存储成员
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(entityName, selectMemberFields, filters, "dseq")
                    .toArray(new DynamicObject[0]);
        };
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(members.toArray(new DynamicObject[0]),fetch);
        List<DynamicObject> allMems = new ArrayList<>(16);
        // The tree root takes 1, and constructData continues the same counter for all other nodes.
        AtomicInteger dseq = new AtomicInteger(1);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
        DimensionNode member = tree.getData();
        dy.set("memberid", member.getId());
        dy.set("number", member.getNumber());
        dy.set("dseq",dseq.get());
        dy.set("membertype", entityName);
        dy.set("dimid", dimId);
        dy.set("model", modelId);
        dy.set("cslschemeid", "bcm_entitymembertree".equals(entityName) ? cslschemeId : 0L);

        allMems.add(dy);
        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        constructData(allMems, children, dseq);


        // Sets type, dimension, model and scheme on every row, including the ones built by
        // constructData, which set only member id, number and dseq.
        for (DynamicObject mem : allMems) {
            mem.set("membertype", entityName);
            mem.set("dimid", dimId);
            mem.set("model", modelId);
            mem.set("cslschemeid", "bcm_entitymembertree".equals(entityName) ? cslschemeId : 0L);
        }
        DynamicObjectType dynamicObjectType = allMems.get(0).getDynamicObjectType();

        // Rows are saved in batches of 1000 using the root row's type; allMems always holds at
        // least the root, so get(0) has a row.
        BatchProcessHelper.batchConsume(allMems, 1000, k -> BusinessDataWriter.save(dynamicObjectType, k.toArray()));
    }

    private static void constructData(List<DynamicObject> allMems, List<DimensionTree<String, DimensionNode>> tree, AtomicInteger dseq) {
        for (DimensionTree<String, DimensionNode> dimensionTree : tree) {
            // Pre-order numbering: the counter is raised before each node, and its subtree is
            // numbered before the next sibling. Example: root R with children A (child A1) and B
            // gives R=1, A=2, A1=3, B=4.
            dseq.getAndIncrement();
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
            DimensionNode member = dimensionTree.getData();
            dy.set("memberid", member.getId());
            dy.set("number", member.getNumber());
            dy.set("dseq", dseq.get());
            allMems.add(dy);
            List<DimensionTree<String, DimensionNode>> children = dimensionTree.getChildren();
            constructData(allMems, children, dseq);
        }
    }

}
