/*
 * Acquires, releases, inspects and force-releases data locks through the platform DataMutex. Each
 * call opens a new DataMutex in try-with-resources so that it is closed before returning. Request
 * and query calls identify a lock by object id, a group made of "op_" plus the operation key, and
 * the entity number; release and forcerelease are passed only id, number and operation key. The
 * batch methods build one parameter map per id, submit the maps in chunks and merge every chunk's
 * Boolean results into one map. An IOException caught in the try becomes a RuntimeException,
 * except in forceRelease, which wraps it in a KDBizException.
 */
package kd.fi.bcm.business.serviceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.fi.bcm.common.FiBcmErrorCode;

public class MutexServiceHelper {

	/**
	 * These four keys name the fields of each request map that the batch methods pass to
	 * batchrequire and batchRelease.
	 */
	public static final String MUTEX_DATAOBJID = "dataObjId";
	public static final String MUTEX_GROUPID = "groupId";
	public static final String MUTEX_ENTITYKEY = "entityKey";
	public static final String MUTEX_OPERATIONKEY = "operationKey";
	
	
	/**
	 * 批量申请锁
	 * @param lockedIdSet 锁id
	 * @param num 实体id
	 * @param opKey 操作
	 */
	public static Map<String, Boolean> batchRequest(Set<String> lockedIdSet, String num, String opKey){

		Map<String, Boolean> resultMap = new HashMap<>(16);

		// An opKey of "merge" gives the group "op_merge". request and getLockInfo build the same
		// string, so batch and single calls address the same group.
		String group = "op_" + opKey;

		List<Map<String, Object>> mutexRequireList = new ArrayList<Map<String, Object>>(lockedIdSet.size());

		for (String key : lockedIdSet) {
			Map<String, Object> requireParam = new HashMap<String, Object>();
			requireParam.put(MUTEX_DATAOBJID, key);
			requireParam.put(MUTEX_GROUPID, group);
			requireParam.put(MUTEX_ENTITYKEY, num);
			requireParam.put(MUTEX_OPERATIONKEY, opKey);
			mutexRequireList.add(requireParam);
			// 分批提交，每批超过800条即申请一次
			if(mutexRequireList.size() > 800){
				try (DataMutex dataMutex = MutexFactory.createDataMutex();) {
					resultMap.putAll(dataMutex.batchrequire(mutexRequireList));
					mutexRequireList.clear();
				} catch (IOException e) {
					throw new RuntimeException("accure IOException when closing data mutex!", e);
				}
			}
		}

		// This sends the remainder, and it also runs when the list is empty, for example for an
		// empty set or exactly 801 ids.
		try (DataMutex dataMutex = MutexFactory.createDataMutex();) {
				resultMap.putAll(dataMutex.batchrequire(mutexRequireList));
		} catch (IOException e) {
			throw new RuntimeException("accure IOException when closing data mutex!", e);
		}
		
		return resultMap;
	}

	/**
	 * 批量释放锁
	 * @param lockIdList 锁id
	 * @param num 实体id
	 * @param opKey 操作
	 */
	public static Map<String, Boolean> batchRelease(List<String> lockIdList, String num, String opKey){
		Map<String, Boolean> resultMap = new HashMap<>(16);

		String group = "op_" + opKey;

		List<Map<String, Object>> mutexRequireList = new ArrayList<Map<String, Object>>(lockIdList.size());
		
		// The id list is not de-duplicated, so a repeated id yields a second request map that may
		// land in a different chunk.
		for (int i =0; i < lockIdList.size() ; i++) {
			Map<String, Object> requireParam = new HashMap<String, Object>();
			requireParam.put(MUTEX_DATAOBJID, lockIdList.get(i));
			requireParam.put(MUTEX_GROUPID, group);
			requireParam.put(MUTEX_ENTITYKEY, num);
			requireParam.put(MUTEX_OPERATIONKEY, opKey);
			mutexRequireList.add(requireParam);
			// 分批提交，每批超过800条即释放一次
			if(mutexRequireList.size() > 800){
				try (DataMutex dataMutex = MutexFactory.createDataMutex();) {
					resultMap.putAll(dataMutex.batchRelease(mutexRequireList));
					mutexRequireList.clear();
				} catch (IOException e) {
					throw new RuntimeException("accure IOException when closing data mutex!", e);
				}
			}
		}

		try (DataMutex dataMutex = MutexFactory.createDataMutex();) {
				resultMap.putAll(dataMutex.batchRelease(mutexRequireList));
		} catch (IOException e) {
			throw new RuntimeException("accure IOException when closing data mutex!", e);
		}
		
		return resultMap;
	}
	
	/**
	 * 申请锁
	 * @param id 锁id
	 * @param num 实体id
	 * @param opKey 操作key
	 */
	public static boolean request(String id, String num,String opKey)
	{
		try (DataMutex dataMutex = MutexFactory.createDataMutex();) {
			// The group is derived from opKey just as in the batch methods, and true is passed as
			// the last argument.
			return dataMutex.require(id, "op_" + opKey, num, opKey, true);
		} catch (IOException e) {
			throw new RuntimeException("accure IOException when closing data mutex!", e);
		} 
	}

	/**
	 * 释放锁
	 * @param id 锁id
	 * @param num 实体id
	 * @param opKey 操作名称
	 */
	public static boolean release(String id, String num, String opKey) {
			try (DataMutex dataMutex = MutexFactory.createDataMutex();) {
				// Unlike request, no group is passed here, only id, entity number and operation
				// key.
				return dataMutex.release(id, num, opKey);
			} catch (IOException e) {
				throw new RuntimeException("accure IOException when closing data mutex!", e);
			}
	}
	
	/**
	 * 获取实体锁信息
	 * @param id 锁id
	 * @param num 实体id
	 * @param opKey 操作名称
	 */
	public static Map<String, String> getLockInfo(String id, String num,String opKey){
		try (DataMutex dataMutex = MutexFactory.createDataMutex();) {
			// The lookup uses the group and entity number, but not the operation key itself.
			return dataMutex.getLockInfo(id, "op_" + opKey, num);
		} catch (IOException e) {
			throw new RuntimeException("accure IOException when closing data mutex!", e);
		}
	}
	
	/**
	 * 强制释放锁
	 * @param id 锁id
	 * @param num 实体id
	 * @param opKey 操作名称
	 */
	public static boolean forceRelease(String id, String num, String opKey) {
		try (DataMutex dataMutex = MutexFactory.createDataMutex();) {
			return dataMutex.forcerelease(id, num, opKey);
		} catch (IOException e) {
			// Only this method turns the exception into a business exception, carrying an error
			// code and the id, number and opKey as message arguments.
			throw new KDBizException(e, FiBcmErrorCode.create("fi.bcm.forceReleaseLockFailed"),id, num, opKey);
		}
	}	
}
