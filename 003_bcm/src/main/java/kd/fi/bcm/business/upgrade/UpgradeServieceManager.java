/*
 * Runs a set of upgrade services for one model in dependency order and records the outcome. Each
 * service is wrapped in a ServiceNode keyed by its number, and the parent numbers each service
 * declares link the nodes into a tree whose root has no parents. excuteUpgrade first stores the
 * model's process members numbered CS in the shared UpgradeContext. It then walks the tree depth
 * first and writes one entry for the model into the bcm_upgradecontent record named by upgradeId,
 * with the context as JSON and an overall status.
 */
package kd.fi.bcm.business.upgrade;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * UpgradeService管理器.
 */
public class UpgradeServieceManager {

	/**
	 * Primary key of the bcm_upgradecontent record whose entry rows receive this model's result.
	 */
	private long upgradeId;

	private UpgradeContext context;

	/**
	 * Set only by updateUpgradeModelRecord, so it stays false until a whole run has finished;
	 * excuteUpgrade returns it.
	 */
	private boolean modelSucess = false;
	/**
	 * Registration order matters: when several services have no parents, the last one added
	 * becomes the root.
	 */
	List<IUpgradeService> upgradeServices = new ArrayList<>(16);

	/**
	 * UpgradeService管理器.
	 * 
	 * @param upgradeId
	 * @param context
	 */
	public UpgradeServieceManager(long upgradeId, UpgradeContext context) {
		this.upgradeId = upgradeId;
		this.context = context;
	}

	/**
	 * Gets context.
	 *
	 * @return the context
	 */
	public UpgradeContext getContext() {
		return context;
	}

	/**
	 * 添加升级服务.
	 * 
	 * @param service
	 */
	public void addUpgradeService(IUpgradeService service) {
		upgradeServices.add(service);
	}

	/**
	 * 按照关系执行升级
	 */
	private void excuteRelaUpgrade() {
		// The CS members are cached before any service runs so the services can read their ids
		// from the context, and the record is written only after the walk returns.
		cacheDelBp();
		ServiceNode root = buildServiceNode();
		doExcuteUpgrade(root);
		updateUpgradeModelRecord();
	}

	/**
	 * 把需要删除的过程成员保存起来
	 */
	private void cacheDelBp() {
		QFilter bpFilter = new QFilter("number", "in", Lists.newArrayList(new String[] { "CS" }));
		DynamicObject[] bps = BusinessDataServiceHelper.load("bcm_processmembertree", "id,dimension.id,number",
				new QFilter[] { new QFilter("model", "=", context.getModelId()), bpFilter });
		for (DynamicObject bp : bps) {
			// Keyed by member number, so if several dimensions hold a CS member, the last loaded
			// id overwrites the earlier ones.
			context.getDel_bps().put(bp.getString("number"), bp.getLong("id"));
		}
	}

	/**
	 * 迭代执行
	 */
	private void doExcuteUpgrade(ServiceNode root) {
		// Pre-order walk: a node runs before any of its children.
		root.getService().doExcuteUpgrade();
		/**
		 * 正在执行的异步的不需要执行子类
		 */
		if (((AbstractUpgradeService) root.getService()).getExcuteStatus() == AbstractUpgradeService.ExcuteEnum.EXCUTING) {
			// A service still EXCUTING after its call is running asynchronously, and its whole
			// subtree is skipped in this run.
			return;
		}
		for (ServiceNode childNode : root.getChildNodes()) {
			doExcuteUpgrade(childNode);
		}
	}

	/**
	 * Filled by buildServiceNode and read again by getRoot and updateUpgradeModelRecord.
	 */
	List<ServiceNode> serviceNodes = new ArrayList<>(16);

	/**
	 * 构造service Node
	 * 
	 * @return ServiceNode
	 */
	private ServiceNode buildServiceNode() {

		Map<String, ServiceNode> num2Nodes = new HashMap<>(16);
		for (IUpgradeService upgradeService : upgradeServices) {
			// Only AbstractUpgradeService implementations get a node; any other registered service
			// is never run by this manager.
			if (upgradeService instanceof AbstractUpgradeService) {
				AbstractUpgradeService service = (AbstractUpgradeService) upgradeService;
				ServiceNode node = new ServiceNode(service.getNumber(), upgradeService);
				serviceNodes.add(node);
				num2Nodes.put(service.getNumber(), node);
			}
		}

		// 添加parent
		for (ServiceNode node : serviceNodes) {
			for (String parentNumber : ((AbstractUpgradeService) node.getService()).getParentNumbers()) {
				// A parent number with no registered service adds a null entry here.
				node.getParentNodes().add(num2Nodes.get(parentNumber));
			}
		}
		ServiceNode root = null;
		for (ServiceNode serviceNode : serviceNodes) {
			AbstractUpgradeService service = (AbstractUpgradeService) serviceNode.getService();
			// Later parentless services replace earlier ones: for A with no parents, B with parent
			// A, and C with no parents, the root is C, and A and B are not reached.
			if (service.getParentNumbers().size() < 1) {
				root = serviceNode;
			}
		}
		// Links children recursively; the parent lists built above are not used to shape the tree.
		getRoot(root);
		return root;
	}

	/**
	 * Attaches to the given root every service that lists the root's number among its parents;
	 * the children of these are then linked in turn.
	 */
	private void getRoot(ServiceNode root) {
		for (ServiceNode serviceNode : serviceNodes) {
			AbstractUpgradeService service = (AbstractUpgradeService) serviceNode.getService();
			if (root == null && service.getParentNumbers().isEmpty()) {
				root = serviceNode;
				getRoot(root);
			} else if (root != null) {
				// A service is linked under the root only when its parent numbers include the
				// root's number; isInChildNodes then compares each of those parent numbers with
				// the numbers of the root's current children.
				if (service.getParentNumbers().contains(root.getNumber())) {
					for (String parentNumber : service.getParentNumbers()) {
						if (!root.isInChildNodes(parentNumber)) {
							root.getChildNodes().add(serviceNode);
						}
					}
				}
			}
		}
		if (root != null) {
			// Recursion descends through the children just linked, so a chain where S names R and
			// T names S gives R to S and then S to T.
			for (ServiceNode childNode : root.getChildNodes()) {
				getRoot(childNode);
			}
		}
	}

	/**
	 * Excute upgrade boolean.
	 *
	 * @return the boolean
	 */
	public boolean excuteUpgrade() {
		excuteRelaUpgrade();
		// True only when every node built reports SUCESS at the end of the walk.
		return modelSucess;
	}

	/**
	 * 更新模型升级记录到数据库.
	 */
	private void updateUpgradeModelRecord() {
		boolean sucess = true;
		// Every node is checked, so a service left EXCUTING makes the status false, and nodes
		// skipped below it count with whatever status they hold.
		for (ServiceNode serviceNode : serviceNodes) {
			if (((AbstractUpgradeService) serviceNode.getService())
					.getExcuteStatus() != AbstractUpgradeService.ExcuteEnum.SUCESS) {
				sucess = false;
			}
		}
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(upgradeId, "bcm_upgradecontent");
		boolean isModify = false;
		Date nowTime = TimeServiceHelper.now();
		for (DynamicObject modelRecord : dy.getDynamicObjectCollection("entryentity")) {
			// Every entry row for this model is overwritten; if none exists, a new row is appended
			// below.
			if (modelRecord.getLong("model.id") == context.getModelId()) {
				modelRecord.set("model", context.getModelId());
				modelRecord.set("upgradetime", nowTime);
				modelRecord.set("dycal_time", context.getDycal_time());
				// The whole context, including the cached CS member ids, is stored as JSON.
				modelRecord.set("data", JSONObject.toJSONString(context));
				modelRecord.set("status", sucess);
				isModify = true;
			}
		}
		if (!isModify) {
			DynamicObject upgradeRecord = new DynamicObject(
					dy.getDynamicObjectCollection("entryentity").getDynamicObjectType());
			upgradeRecord.set("model", context.getModelId());
			upgradeRecord.set("upgradetime", nowTime);
			upgradeRecord.set("dycal_time", context.getDycal_time());
			upgradeRecord.set("data", JSONObject.toJSONString(context));
			upgradeRecord.set("status", sucess);
			dy.getDynamicObjectCollection("entryentity").add(upgradeRecord);
		}
		this.modelSucess = sucess;
		SaveServiceHelper.save(new DynamicObject[] { dy });
	}

	/**
	 * upgradeService 节点
	 */
	public static class ServiceNode {
		private String number;
		private IUpgradeService service;
		/**
		 * Read only through isParentsComplete and its getter; the manager's walk does not consult
		 * it.
		 */
		private boolean iscomplete = false;

		private List<ServiceNode> parentNodes = new ArrayList<>(0);
		private List<ServiceNode> childNodes = new ArrayList<>(0);

		/**
		 * Instantiates a new Service node.
		 *
		 * @param number the number
		 * @param service the service
		 */
		public ServiceNode(String number, IUpgradeService service) {
			this.number = number;
			this.service = service;
		}

		/**
		 * Is parents complete boolean.
		 *
		 * @return the boolean
		 */
		public boolean isParentsComplete() {
			// Returns true for a node with no parents.
			for (ServiceNode parentNode : parentNodes) {
				if (!parentNode.iscomplete) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Gets number.
		 *
		 * @return the number
		 */
		public String getNumber() {
			return number;
		}

		/**
		 * Gets service.
		 *
		 * @return the service
		 */
		public IUpgradeService getService() {
			return service;
		}

		/**
		 * Is iscomplete boolean.
		 *
		 * @return the boolean
		 */
		public boolean isIscomplete() {
			return iscomplete;
		}

		/**
		 * Gets parent nodes.
		 *
		 * @return the parent nodes
		 */
		public List<ServiceNode> getParentNodes() {
			return parentNodes;
		}

		/**
		 * Gets child nodes.
		 *
		 * @return the child nodes
		 */
		public List<ServiceNode> getChildNodes() {
			return childNodes;
		}

		/**
		 * Sets iscomplete.
		 *
		 * @param iscomplete the iscomplete
		 */
		public void setIscomplete(boolean iscomplete) {
			this.iscomplete = iscomplete;
		}

		/**
		 * Is in child nodes boolean.
		 *
		 * @param number the number
		 * @return the boolean
		 */
		public boolean isInChildNodes(String number) {
			// Matches by number, not by object identity.
			for (ServiceNode childNode : childNodes) {
				if (childNode.number.equals(number)) {
					return true;
				}
			}
			return false;
		}
	}
}
