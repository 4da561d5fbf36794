/*
 * Deletes the member-permission rows (bcm_memberperm) of entity members whose storage type is
 * SHARE. getData finds the ids of such bcm_entitymembertree rows, optionally within one model.
 * upgradeStart gathers those ids and deletes their permissions in batches inside one transaction.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;

/**
 * @Description 删除共享存储类型组织成员的成员权限
 */
public class ShareOrgPermUpgradeService extends BcmUpgradeService {

	public Map<String, Object> upgradeTest(Long modelId) {
        DataSet dataSet = getData(modelId);
        if (dataSet.isEmpty()) {
            return Maps.newHashMap();
        }
		// limit(0, 1) keeps only the first matching member, so a test run touches the permissions
		// of at most one member.
		return upgradeStart(dataSet.limit(0, 1));
	}

	@Override
	public Map<String, Object> upgrade() {
	    return upgradeStart(getData(null));
    }

    private DataSet getData(Long modelId) {
        QFilter qFilter = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index);
        if (modelId != null) {
            qFilter.and("model", "=", modelId);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("bcm", "bcm_entitymembertree", "id", qFilter.toArray(), null);
        return dataSet;
    }

    private Map<String, Object> upgradeStart(DataSet dataSet) {
        List<Long> idList = new ArrayList<>(10000);
        dataSet.forEach(x -> {
            // Rows with a null id are skipped so that the IN filter gets only real ids.
            if (x != null && x.getLong("id") != null) {
                idList.add(x.getLong("id"));
            }
        });
        try (TXHandle tx = TXHandle.get()) {
            try {
                // Ids go out in groups of 10000, so 25000 ids give three deletes of 10000, 10000
                // and 5000.
                BatchProcessHelper.batchConsume(idList, 10000, x -> {
                    DeleteServiceHelper.delete("bcm_memberperm", new QFilter("member", "in", x).toArray());
                });
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes the batches already deleted, so a
                // failure leaves no partial cleanup.
                tx.markRollback();
                throw e;
            }
        }
        return super.success();
    }
}
