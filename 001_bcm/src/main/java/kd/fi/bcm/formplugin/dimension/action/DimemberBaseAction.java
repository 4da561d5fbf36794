/*
 * Checks whether an action on a dimension-member tree may run: opening an add action, adding,
 * cutting or pasting. Each check returns a localized reason when the action is refused and an
 * empty string when it is allowed. The constructors set the tree entity name, action id and model
 * id. Each check queries that entity for the selected member's storage type, level, preset flag
 * and long number. checkAddEnable asks a dimension-specific action from DimensionFactory for a
 * code and reads it, while paste validation walks cached tree nodes and follows share links to
 * find circular sharing. Members whose long number contains "!IFRS!" skip the add, cut and paste
 * checks.
 */
package kd.fi.bcm.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

/**
 * 维度操作的基类.
 *
 */
public class DimemberBaseAction { 
    /**
     * Id of the selected member; set only by the id-taking constructors.
     */
    protected String id;
    protected String dimensionName;
    protected String dimensionNumber;
    protected String actionId;//action id 一样,对应的entity id不同
    protected String entityid;
    protected String memberName;//对应状态设置的成员名称
    protected String modelid;
    protected String AppId;
    /**
     * Preset account-tree member numbers that checkCutOperation refuses to cut, even though other
     * preset members of bcm_accountmembertree may be cut.
     */
    protected Set<String> noCutAccountMember= new HashSet<>(Arrays.asList("Account", "RPTItem", "ExchangeRate","BOYRate","BOYAverageRate","BOYUserdefinedRate","ClosingRate","AverageRate","UserdefinedRate"));  //不可剪切的科目预置成员
    protected String modelNum;
    protected Long schemeId = 0l;
    /**
     * Preset change-type member numbers that may still get a child, a shared member or a paste
     * when the model has a change-type dimension.
     */
    private static String[] canaddsubStr = { "FYIncrease", "FYDecrease", "CPIncrease", "CPDecrease",
            "BBOY", "ChangeType", "FYChanges", "CPChanges" };
    
    /**
     * Preset change-type member numbers that may still get a sibling under the same rule.
     */
    private static String[] canaddlevelStr = { "BBOY", "BOP", "BFLY", "BBOY01", "BBOY02", "BBOY03",
            "BBOY04", "EndingBalance", "YTD", "CurrentPeriod" };
    public DimemberBaseAction() {
    	
    }
    public DimemberBaseAction(String id,String dimensionNumber,String entityName,String actionId) {

        this.id = id;
        this.dimensionNumber = dimensionNumber;
        // The entityName argument is stored as entityid, the tree entity that every query in this
        // class reads.
        this.entityid = entityName;
        this.actionId = actionId;        
    }
    public DimemberBaseAction(String entityid, String memberName,String modelid) {    	
    	this.entityid = entityid;
        this.memberName = memberName;
        this.modelid = modelid;
    }
    /**
     * 
     * @param id:成员id @param dimensionNumber:维度编码
     * @param entityName:维度对应实体
     * @param actionId:页面按钮标识
     * @param modelid :模型id,不为空时加载模型编码
     */
    public DimemberBaseAction(String id,String dimensionNumber,String entityName,String actionId,String modelid) {        
        this.id = id;
        this.dimensionNumber = dimensionNumber;
        this.entityid = entityName;
        this.actionId = actionId;
        this.modelid = modelid;
        // modelNum is loaded only for a non-empty modelid and otherwise stays null;
        // checkPasteOperation uses it as the key for the member-node cache.
        if (!StringUtils.isEmpty(modelid)) {
        	this.modelNum = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelid), "bcm_model", "number").getString("number");
        }
    }
    public String getAppId() {
        return AppId;
    }
    public void setAppId(String appId) {
        AppId = appId;
    }
    
    /**
     * 
     * @param memberId 成员id
     * @return 不可操作的原因,可操作时返回空字符串
     */
    public String checkOpen(String memberId) {
    	String selectFields = "storagetype,parent,level,number";
    	QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] {filter};
		// If no row or more than one row matches the id, no rule applies and the method returns
		// "", so the action is allowed.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, selectFields, filters, "");
		if (dcs != null && dcs.size() == 1) {
			int storagetype = dcs.get(0).getInt("storagetype");
			long parent = dcs.get(0).getLong("parent");
			int level  = dcs.get(0).getInt("level");
			if ("baritemaddsub".equals(actionId)) {	           
	            // Storage type 3 marks a shared member, as the message shows.
	            if (storagetype == 3) {
	            	 return ResManager.loadKDString("不可创建共享成员的下级成员。", "DimemberBaseAction_0", "fi-bcm-formplugin");
	            }
	        }else if ("baritemaddlevel".equals(actionId)) {	           
	            // The root has level 1 and parent 0, so only the root is refused here.
	            if (level == 1 && parent == 0) {
	            	return ResManager.loadKDString("不可创建与根成员平级的成员。", "DimemberBaseAction_1", "fi-bcm-formplugin");
	            }
	            // In eb_datetypemembertree the Actual and Budget members may not get siblings;
	            // number is read without a null check, so the row must carry one.
	            if ("eb_datetypemembertree".equals(entityid)&&(dcs.get(0).getString("number").equals("Actual")||dcs.get(0).getString("number").equals("Budget"))) {
	            	return ResManager.loadKDString("不可创建平级成员。", "DimemberBaseAction_2", "fi-bcm-formplugin");
	            }
	        }		
		}	
    	return "";
    }
    /**
     * Codes that checkAddEnable reads from this method: "3" refuses every add, a leading "0"
     * refuses adding a sibling, and a leading "1" refuses adding a child. The base version returns
     * "", which always allows.
     */
    public String checkEnable(String modelid ,String selectedRowNumber) {
    	return "";
    }
	public String getId() {
		return id;
	}
	public String getDimensionName() {
		return dimensionName;
	}
	public String getActionId() {
		return actionId;
	}
	public String getEntityid() {
		return entityid;
	}
	public String getDimensionNumber() {
		return dimensionNumber;
	}
	public String getMemberName() {
		return memberName;
	}
	public String getModelid() {
		return modelid;
	}
	public String getModelNum() {
		return modelNum;
	}

    /**
     * 
     * @param number : 成员编码
     * @param modelid :模型id
     * @param dimensionNumber :维度编码
     * @param entityId :维度编码对应的实体id
     * @param actionName :指令(新增平级,新增下级,新增共享等)
     * @param issysmember : "1" 为预置成员
     * @param ispaste : 是否是粘贴 true 是 false 否
     * @return 不可新增或粘贴的原因,允许时返回空字符串
     */
    public String checkAddEnable(String number ,String modelid ,String dimensionNumber,
    		String entityId,String actionName,String issysmember,boolean ispaste) {

    	String selectFields = "longnumber";
    	QFilter filter1 = new QFilter("number", "=", number);
    	QFilter filter2 = new QFilter("model.id", "=", Long.valueOf(modelid));
		QFilter[] filters = new QFilter[] {filter1,filter2};
		// The query reads the entityid field, not the entityId argument; the IFRS bypass applies
		// only when exactly one member matches the number in the model.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, selectFields, filters, "");
		if (dcs != null && dcs.size() == 1) {
			String longnumber = dcs.get(0).getString("longnumber");
			if (longnumber.contains("!IFRS!")) {
				return "";
			}
		}
    	// This rule applies only to a preset ("1") member of the CHANGETYPE dimension in a model
    	// that has that dimension. Example: adding a child under preset "BOP" is refused because
    	// BOP is not in canaddsubStr, while adding a sibling passes this rule because BOP is in
    	// canaddlevelStr.
    	if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelid))
    			&& DimTypesEnum.CHANGETYPE.getNumber().equals(dimensionNumber) && "1".equals(issysmember)) {
			if ("baritemaddsub".equals(actionName) || "baritemaddshare".equals(actionName)
					|| ispaste) {
				if (!Arrays.asList(canaddsubStr).contains(number)) {
					return ispaste
							? ResManager.loadKDString("该成员不能进行粘贴操作。", "DimemberBaseAction_3",
									"fi-bcm-formplugin")
							: ResManager.loadKDString("该成员不可新增下级或新增共享。",
									"DimemberBaseAction_4", "fi-bcm-formplugin");
				}
			} else {
				if (!Arrays.asList(canaddlevelStr).contains(number)) {
					return ResManager.loadKDString("该成员不可新增平级。", "DimemberBaseAction_5",
							"fi-bcm-formplugin");
				}
			}
		}
    	// A fresh action for the same dimension, with an empty member id and a null action id,
    	// supplies the dimension-specific code; number is passed as the selected row number.
    	DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("",  dimensionNumber, entityId,null);    	
    	String enable = action.checkEnable(modelid ,number);
    	// enable must not be null, because startsWith is called on it. Any value other than "3" or
    	// a leading "0" or "1" allows the action.
    	if ("3".equals(enable)) {
    		return ispaste?ResManager.loadKDString("该成员不能进行粘贴操作","DimemberBaseAction_6", "fi-bcm-formplugin"):ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7", "fi-bcm-formplugin");
    	}else if (enable.startsWith("0")) {
    		if ("baritemaddlevel".equals(actionName)) {
    			return ispaste?ResManager.loadKDString("该成员不能进行粘贴操作","DimemberBaseAction_6", "fi-bcm-formplugin"):ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7", "fi-bcm-formplugin");
			}
		}else if (enable.startsWith("1")) {
    		if ("baritemaddsub".equals(actionName)) {
    			return ispaste?ResManager.loadKDString("该成员不能进行粘贴操作","DimemberBaseAction_6", "fi-bcm-formplugin"):ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7", "fi-bcm-formplugin");
			}else if ("baritemaddlevel".equals(actionName)){
				return "";
			}
		}else {
			return "";
		}
    	return "";
    }
    /**
     * 
     * @param memberId 
     * @return 成员不可用原因 ,否则返回空字符，可进行其他多选操作，实现类中实现
     */
    public String checkCutOperation(Long memberId,Long schemeId) {
    	// parent.storagetype is needed for the entity-tree rule below, and parent.id is needed to
    	// look for siblings.
    	String selectFields = "number,storagetype,issysmember,longnumber,parent.id,parent.storagetype";
    	QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
    	if("bcm_periodmembertree".equals(entityid)){
    		// isadjust is selected only for the period tree, so the adjustment-period check
    		// further down is guarded by the same entity name.
    		selectFields+=",isadjust";
    	}
		QFilter[] filters = new QFilter[] {filter}; 
		DynamicObject dy = QueryServiceHelper.queryOne(entityid, selectFields, filters);	    
		if (dy != null) {
			//判断是否是共享成员
			int storagetype = dy.getInt("storagetype");
			// 判断父的存储类型
			String pstoragetype = dy.getString("parent.storagetype");
			//判断是否是预置成员	     
	        long issysmember = dy.getInt("issysmember");
	        long parentId = dy.getLong("parent.id");
	        String longnumber = dy.getString("longnumber");
	        String number = dy.getString("number");
	        if (longnumber.contains("!IFRS!")) {
				return "";
			}
	        if (storagetype == 3) {
	            return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切共享成员。", "DimemberBaseAction_9", "fi-bcm-formplugin");
	        }       
	        // Preset members can never be cut, except in the account tree, where only the numbers
	        // in noCutAccountMember are blocked.
	        if (issysmember == 1) {
	        	if (!"bcm_accountmembertree".equals(entityid)) {
	        		return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切预置成员。", "DimemberBaseAction_10", "fi-bcm-formplugin");
				}else if (noCutAccountMember.contains(number)) {
					return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切预置成员。", "DimemberBaseAction_10", "fi-bcm-formplugin");
				}
	        }
	        // This rule applies only in a non-legal consolidation view, when the parent is a
	        // storage member. If the member has no other sibling under that parent in the model,
	        // cutting it would leave the parent as a storage leaf, so the cut is refused. If no
	        // scheme row exists for the schemeId argument, which shadows the field of the same
	        // name, the rule is skipped.
	        if("bcm_entitymembertree".equals(entityid)&&StorageTypeEnum.STORAGE.index.equals(pstoragetype)){
                QFilter qf = new QFilter("id", "=", schemeId);
                DynamicObject scheme =QueryServiceHelper.queryOne("bcm_cslscheme","islegalorgview",qf.toArray());
                if(scheme!=null&&!scheme.getBoolean("islegalorgview")){
                    //不是法定视图 父类型为存储的明细成员混合
                    QFilter qModel = new QFilter("model", "=", LongUtil.toLong(modelid));
                    QFilter qMembers = new QFilter("id", "!=", LongUtil.toLong(memberId));
                    QFilter qParent = new QFilter("parent", "=", parentId);
                    if(!QueryServiceHelper.exists(entityid, new QFilter[]{qModel,qParent,qMembers})){
                        return ResManager.loadKDString("成员剪切失败。失败原因如下：非法定视图不允许剪切成员后产生存储类型为存储的明细成员。", "DimemberBaseAction_22", "fi-bcm-formplugin");
                    }
                }
            }
	        if ("bcm_periodmembertree".equals(entityid) && dy.getBoolean("isadjust")) {
				return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切调整期成员。",
						"DimemberBaseAction_23", "fi-bcm-formplugin");
			}
		}
		// These entity-specific checks run even when no member row was found above.
		if ("bcm_icmembertree".equals(entityid)) {
			selectFields = "id,dimension,name";
	    	QFilter filter2 = new QFilter("number", "=", "ICEntity");
	    	QFilter filter3 = new QFilter("model.id", "=", ConvertUtil.convertStrToLong(modelid));
			QFilter[] filters2 = new QFilter[] {filter2,filter3};
			DynamicObject dcs = QueryServiceHelper.queryOne(entityid, selectFields, filters2);
			if (dcs != null) {
				// The ids cover ICEntity itself and every member whose long number starts with its
				// long number. contains compares Long values with equals, so boxing does not
				// affect the match.
				List<Long> ids = getpks("InternalCompany!ICTotal!ICEntity");
				if (ids.contains(memberId)) {
					String name = dcs.getString("name");
					return String.format(ResManager.loadKDString("不可剪切“ICEntity %s ”的下级成员。", "DimemberBaseAction_11", "fi-bcm-formplugin"), name);
				}
			}
		}else if ("bcm_scenemembertree".equals(entityid)) {		
			return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切情景成员。", "DimemberBaseAction_13", "fi-bcm-formplugin");
		}else if ("bcm_mycompanymembertree".equals(entityid)) {
			return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切我方组织成员。", "DimemberBaseAction_14", "fi-bcm-formplugin");
		}
    	return "";
    }
    /**
     * 
     * @param memberId: 选中成员id 
     * @param pks : 被粘贴成员id
     * @return 不可用原因
     */
	public String checkPasteOperation(Long memberId,String [] pks) {    	
		boolean isOrg = "bcm_entitymembertree".equals(entityid);
    	// cslscheme is added only for the organization tree, to compare the consolidation view of
    	// the target with that of the pasted members.
    	String selectFields = "number,storagetype,parent,issysmember,level,longnumber"+ (isOrg?", cslscheme":"");
    	QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] {filter};
		DynamicObject member = QueryServiceHelper.queryOne(entityid, selectFields, filters);
		// 选中成员,操作成员
		if (member != null) {
			int storagetype = member.getInt("storagetype");
			long issysmember = member.getInt("issysmember");
			String parentid = member.getString("parent");
			long level = member.getInt("level");
			String longnumber = member.getString("longnumber");
			if (longnumber.contains("!IFRS!")) {
				return "";
			}
			//粘贴到根节点下的成员无需校验
			if (level != 1L) {
				// A preset target is refused unless its long number starts with Account!RPTItem or
				// InternalCompany!ICTotal!ICOEntity.
				if (issysmember == 1 && !longnumber.startsWith("Account!RPTItem") &&
                        !longnumber.startsWith("InternalCompany!ICTotal!ICOEntity") ) {
		            return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将任何成员粘贴到预置成员下。", "DimemberBaseAction_15", "fi-bcm-formplugin");
		        }
		        if (storagetype == 3) {
		            return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将任何成员粘贴到共享成员下。", "DimemberBaseAction_16", "fi-bcm-formplugin");
		        }
		     // 判断粘贴的成员是否包含共享成员
		        boolean containStorageMember = false;
		        boolean containSelectedid = false;
		        boolean isparentToChrild = false;
                Long orgCslSchemeId = null;    //只有组织维度需要用到
                // Each pasted id must be present in this cache, because the loop calls methods on
                // its node without a null check.
                Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(this.entityid, this.modelNum);
                for (int i = 0; i < pks.length; i++) {
                    IDNumberTreeNode dysubTree = allNodeFromCache.get(Long.parseLong(pks[i]));
                    // The organization view is taken from the first pasted node only.
                    if ((isOrg) && (orgCslSchemeId == null)) {
                        orgCslSchemeId = (Long)dysubTree.getProperty("cslscheme.id");
                    }
		            // 判断是否为本成员
		            if (pks[i].trim().equals(memberId.toString()) && !"3".equals(dysubTree.getStorageType().getOIndex())) {
		            	containSelectedid = true;
		            	if (containStorageMember) {
		            		break;
						}
		            }
		            // Flags a pasted shared node with the same number as the target while the
		            // target has storage type "2", which would put a shared copy under its own
		            // base member; the loop stops once both flags are set.
		            if ("3".equals(dysubTree.getStorageType().getOIndex())) {
		            	if (dysubTree.getNumber().equals(member.getString("number")) 
		            			&& "2".equals(member.getString("storagetype"))) {
		            		containStorageMember = true;
		            	}
		            	if (containSelectedid) {
		            		break;
						}
		            	
					}
		            // Pasting the target's own parent under the target would create a cycle in the
		            // tree.
		            if (pks[i].equals(parentid)) {
		                isparentToChrild = true;			                
		            }				   			            
		        }		        
		        if (isparentToChrild || containSelectedid) {
		            return ResManager.loadKDString("不可粘贴到自身成员及其下级成员下。", "DimemberBaseAction_17", "fi-bcm-formplugin");
		        }
		        // containSelectedid has already returned above, so this message is reached only
		        // through containStorageMember.
		        if (containStorageMember || containSelectedid) {
		            return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将包含共享成员的成员粘贴到其对应的基本成员下。", "DimemberBaseAction_18", "fi-bcm-formplugin");
		        }
                if (isOrg) {
		        	// An organization referenced as ctrlorg by any row is refused.
		        	DynamicObjectCollection dys = QueryServiceHelper.query(this.entityid, "id",
		        			new QFilter [] {new QFilter("ctrlorg", "=", LongUtil.toLong(memberId))});
		        	if (dys != null && !dys.isEmpty()) {
		        		return ResManager.loadKDString("该组织被设置为控股组织，不能再被剪切粘贴。", "DimemberBaseAction_19", "fi-bcm-formplugin");
					}
                    // The comparison uses equals with the Long from the cache, so both sides must
                    // hold the same id type to be equal.
                    if (orgCslSchemeId != null && !orgCslSchemeId.equals(member.get("cslscheme"))) {
                        return ResManager.loadKDString("不能跨组织视图进行粘贴。", "DimemberBaseAction_20", "fi-bcm-formplugin");
                    }
				}
			}
			// list holds the target plus the base members referenced by its shared descendants. If
			// any pasted row's member field is in list, pasting would create mutual or circular
			// sharing. Example: target A has a shared child that references B, so list is [A, B];
			// pasting a shared member of B is refused.
			List<Long> list = getShareMemberId(memberId);
			Set<Long> ids = Arrays.stream(pks).map(x->ConvertUtil.convertStrToLong(x)).collect(
					Collectors.toSet());
			QFilter qf = new QFilter("id", "in", ids);
			DynamicObjectCollection dys = QueryServiceHelper.query(this.entityid, "member",qf.toArray());
			List<Long> memberlist = new ArrayList<Long>(dys.size());		
			for (DynamicObject dy :dys) {
				memberlist.add(dy.getLong("member"));
			}
			boolean isCircleShare = false;
			for (Long id :memberlist) {
				if (list.contains(id)) {
					isCircleShare = true;
					break;
				}
			}
			if (isCircleShare) {
				return ResManager.loadKDString("存在相互共享或循环共享，粘贴不成功。", "DimemberBaseAction_21", "fi-bcm-formplugin");
			}
		}
		return "";
	}

	// 按长编码前缀查询成员id,包含该长编码对应的成员本身
	private List<Long> getpks(String longnumber) {

		List<Long> allchildlist = new ArrayList<>();		
		QFilter filter1 = new QFilter("model.id", "=", ConvertUtil.convertStrToLong(modelid));
		// A "like" pattern with a trailing % matches the member itself and every member whose long
		// number begins with that prefix.
		QFilter filter2 = new QFilter("longnumber", "like", longnumber+"%");    
		DynamicObject[] dys = BusinessDataServiceHelper.load(entityid,"id", new QFilter[] { filter1, filter2 });
		if (dys != null && dys.length > 0) {
			for (DynamicObject dy : dys) {				
				allchildlist.add(dy.getLong("id"));
			}
		}	
		return allchildlist;
	}

	private List<Long> getShareMemberId(Long memberId) {		
		// Only shared rows whose parent is memberId are fetched, and they form treeList for the
		// recursion below.
		QFilter filter = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
		QFilter filter1 = new QFilter("parent", "=", memberId);
		QFilter[] filters = new QFilter[] {filter, filter1};
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, "id,parent,member", filters, null);
		List<Map<String,Long>> treeList = new ArrayList<Map<String,Long>>(10);
		for (DynamicObject row : dcs){
			Map<String,Long> map = new HashMap<String,Long>(16);
			map.put("id", row.getLong("id"));
			map.put("parent", row.getLong("parent"));
			map.put("member", row.getLong("member"));
			treeList.add(map);
		}
		List<Long> allnodelist = new ArrayList<Long>();
		// The target is seeded into the result, so a pasted row that references the target itself
		// is also caught.
		allnodelist.add(memberId);
		return queryAllChildNodeList2(memberId,treeList,allnodelist );
	} 

	/**
	 * Adds the member of each row whose parent equals nodeid, then recurses with that row's id.
	 * Example: treeList [{id:11, parent:1, member:5}] starting from 1 adds 5, finds nothing under
	 * 11, and returns [1, 5].
	 */
	private List<Long> queryAllChildNodeList2(Long nodeid,List<Map<String,Long>> treeList,List<Long> allnodelist){
		for (Map<String, Long> m : treeList) {
		if (m.get("parent").equals(nodeid) ) {				
				allnodelist.add(m.get("member")); 
				queryAllChildNodeList2(m.get("id"), treeList, allnodelist);
		}
		}
		return allnodelist;
	}

    /**
     *
     * @param memberId: 选中的成员id
     * @return 不可操作的原因,可操作时返回空字符串
     */
	public String checkImpOperation(String memberId) {
		// The base version allows every import; no member is queried.
		return "";
	}
}
