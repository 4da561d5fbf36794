/*
 * Static helpers around linkage mapping configurations (bcm_linkagemapping) and the adjustments
 * built from them. Query methods load configuration ids or rows with fixed field lists.
 * validateAll reports configuration entries in a model and scenario that share the same member
 * combination. checkIsMatch and getRowColLinkMemNumbers compare adjustment members with the
 * member, or the member range, that an entry names. createNewLinkAdjust derives a linkage
 * adjustment from a source one. backLinkLinkageAdjust re-processes the linkage adjustments linked
 * from given source adjustments, and through handleShareEntry deletes the adjustments listed in
 * their share entries.
 */
package kd.fi.bcm.business.adjust.link;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Description: 联动配置辅助类
 */
public class LinkageMappingServiceHelper {
	public static final String selectStr = "merge,id,adjust,model,scenario,year,period," +
            "process,entity,currency,multigaap,datasort,checkrecordentry,entryrowtype,isdefaultcurrency," +
            "groupnum,dseq,description,account,changetype,audittrail,internalcompany,mycompany," +
            "dim1,dim2,dim3,dim4,dim5,dim6," +
            "debit,credit,rate,entrysource,ischanged,linksource,olaporg,summoney";

	
	/**
	 * 获取联动配置ids集合
	 */
	public static List<Long> queryIds(long modelId, long scenarioId) {
        // Every configuration of the model and scenario is returned, whatever its status;
        // validateAll uses this as the set it searches for duplicates. Cache keys are turned into
        // Long through their string form.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("scenario", "=", scenarioId);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", "id", new QFilter[]{qf});
        List<Long> ids = new ArrayList<>(10);
        loadFromCache.keySet().forEach(id -> ids.add(Long.valueOf(id.toString())));
		return ids;
	}
	
	/**
	 * 查询联动配置中的启用状态的ids
	 */
    public static List<Long> queryEnableIdsByModelid(long modelId) {
        // Unlike queryIds, this filters on enabled status and covers all scenarios of the model.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("status", "=", "1");
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", "id", new QFilter[]{qf});
        List<Long> ids = new ArrayList<>(10);
        loadFromCache.keySet().forEach(id -> ids.add(Long.valueOf(id.toString())));
        return ids;
    }

    /**
     * 根据编码id查询联动配置
     * @param id
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryById(Long id) {
        QFilter qf = new QFilter("id", "=", id);
        // Rows carry the fields from getQuerySelectFields and are ordered by configuration number,
        // then entry group number, then entry sequence.
        return QueryServiceHelper.query("bcm_linkagemapping",getQuerySelectFields(),  new QFilter[]{qf},"number, entryentity.groupnum, entryentity.seq");
    }


    /**
     * 通过ids查询联动配置
     * @param ids
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryByIds(List<Long> ids) {
        // Same fields and ordering as queryById, for several ids at once.
        QFilter qf = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("bcm_linkagemapping",getQuerySelectFields(), new QFilter[] {qf},"number, entryentity.groupnum, entryentity.seq");
    }

    public static String getQuerySelectFields(){
        // For each dimension reference the id, name, number and owning dimension number are read
        // (account also its accountuse), plus one range field per dimension.
        // getRowColLinkMemNumbers builds field names of this same pattern when it reads an entry.
        String setArr =  "id, number, name, model.id, status, description, modifier, modifier.name, modifytime, "
                + "entryentity.id, entryentity.template.id, entryentity.template.number, entryentity.template.name, "
                + "entryentity.groupnum, entryentity.groupname, entryentity.linkagetype, entryentity.weight, "
                + "entryentity.operator, entryentity.dimshow, "
                + "entryentity.account.id, entryentity.account.name, entryentity.account.number, entryentity.account.accountuse, entryentity.account.dimension.number, "
                + "entryentity.changetype.id, entryentity.changetype.name, "
                + "entryentity.changetype.number, entryentity.changetype.dimension.number, "
                + "entryentity.audittrial.id, entryentity.audittrial.name, "
                + "entryentity.audittrial.number, entryentity.audittrial.dimension.number, "
                + "entryentity.mycompany.id, entryentity.mycompany.name, "
                + "entryentity.mycompany.number, entryentity.mycompany.dimension.number, "
                + "entryentity.intercompany.id, entryentity.intercompany.name, "
                + "entryentity.intercompany.number, entryentity.intercompany.dimension.number, "
                + "entryentity.userdefined1.id, entryentity.userdefined1.name, "
                + "entryentity.userdefined1.number, entryentity.userdefined1.dimension.number, "
                + "entryentity.userdefined2.id, entryentity.userdefined2.name, "
                + "entryentity.userdefined2.number, entryentity.userdefined2.dimension.number, "
                + "entryentity.userdefined3.id, entryentity.userdefined3.name, "
                + "entryentity.userdefined3.number, entryentity.userdefined3.dimension.number, "
                + "entryentity.userdefined4.id, entryentity.userdefined4.name, "
                + "entryentity.userdefined4.number, entryentity.userdefined4.dimension.number, "
                + "entryentity.userdefined5.id, entryentity.userdefined5.name, "
                + "entryentity.userdefined5.number, entryentity.userdefined5.dimension.number, "
                + "entryentity.userdefined6.id, entryentity.userdefined6.name, "
                + "entryentity.userdefined6.number, entryentity.userdefined6.dimension.number, "
                + "entryentity.accountrange, entryentity.audittrialrange, entryentity.changetyperange, "
                + "entryentity.mycompanyrange, entryentity.intercompanyrange, entryentity.userdefinedrange1, "
                + "entryentity.userdefinedrange2, entryentity.userdefinedrange3, entryentity.userdefinedrange4, "
                + "entryentity.userdefinedrange5, entryentity.userdefinedrange6 ";

        return setArr;
    }
    
    /**
     * 联动源头数据唯一性校验
     */
    public static String validateAll(long modelId, long scenarioId, List<Long> ids) {
    	// Returns one message block for each checked entry that has duplicates, or an empty string
    	// when there are none.
    	StringBuilder validateMsg = new StringBuilder();
    	
    	// Duplicates are searched for among all configurations of the model and scenario, enabled
    	// or not.
    	Map<Object, DynamicObject> allData = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", getValidateSelectFields(), new QFBuilder("id", "in", queryIds(modelId, scenarioId)).toArray());
		Map<Object, DynamicObject> toCheckData = null;
		// When ids is null or empty, every configuration in that scope is checked against every
		// other.
		if (ids != null && ids.size() > 0) {
			QFilter qf = new QFilter("id", "in", ids.toArray());
			toCheckData = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", getValidateSelectFields(), new QFilter[] {qf});
		} else {
			toCheckData = allData;
		}
        
        // Holds the keys of entries already reported as a duplicate of an earlier entry, so a pair
        // A/B is reported once under A and B gets no block of its own.
        Set<String> checkeds = new HashSet<>(16);
        for (DynamicObject check : toCheckData.values()) {
        	DynamicObjectCollection checkdys = check.getDynamicObjectCollection("entryentity");
        	for (DynamicObject checkdy : checkdys) {
        		// An entry is identified by its configuration number, group number and sequence
        		// joined without a separator; e.g. number "LM01", group "1" and seq "2" give
        		// "LM0112".
        		String checkIndex = (check.getString("number") + checkdy.getString("groupnum") + checkdy.getString("seq"));
        		if(checkeds.contains(checkIndex)) {
            		continue;
            	}
        		
        		boolean hasRepeat = false;
        		StringBuffer repeatMsg = new StringBuffer();
        		repeatMsg.append(ResManager.loadKDString("重复数据如下：", "LinkageMappingServiceHelper_1", "fi-bcm-business", new Object[0])).append("\n");
        		// The template takes number, group name and row sequence. The checked entry's own
        		// line follows the header, and a line is appended for each duplicate found.
        		String msg = ResManager.loadKDString("编码为“%1$s”的分组“%2$s”的第%3$s行", "LinkageMappingServiceHelper_9", "fi-bcm-business", new Object[0]) + "\n";
        		repeatMsg.append(String.format(msg, check.getString("number"), checkdy.getString("groupname"), checkdy.getString("seq")));
        		
        		for (DynamicObject data : allData.values()) {
        			DynamicObjectCollection datadys = data.getDynamicObjectCollection("entryentity");
        			for (DynamicObject datady : datadys) {
        				String dataIndex = (data.getString("number") + datady.getString("groupnum") + datady.getString("seq"));
        				// An entry is not compared with itself. Two entries count as duplicates
        				// when their account, change type, intercompany, six user-defined and
        				// my-company member ids are all equal; audit trail and the range fields
        				// are not compared.
        				if(!checkIndex.equals(dataIndex)) {
        					if(checkdy.getLong("account.id") == datady.getLong("account.id") && 
        							checkdy.getLong("changetype.id") == datady.getLong("changetype.id") && 
        							checkdy.getLong("intercompany.id") == datady.getLong("intercompany.id") && 
        							checkdy.getLong("userdefined1.id") == datady.getLong("userdefined1.id") && 
        							checkdy.getLong("userdefined2.id") == datady.getLong("userdefined2.id") && 
        							checkdy.getLong("userdefined3.id") == datady.getLong("userdefined3.id") && 
        							checkdy.getLong("userdefined4.id") == datady.getLong("userdefined4.id") && 
        							checkdy.getLong("userdefined5.id") == datady.getLong("userdefined5.id") && 
        							checkdy.getLong("userdefined6.id") == datady.getLong("userdefined6.id") 
        							&& checkdy.getLong("mycompany.id") == datady.getLong("mycompany.id")) {
        						repeatMsg.append(String.format(msg, data.getString("number"), datady.getString("groupname"), datady.getString("seq")));
        						checkeds.add(dataIndex);
	        					hasRepeat = true;
        					}
        				}
        			}
				}
        		// The header and the checked entry's line are kept only when at least one
        		// duplicate was found.
        		if(hasRepeat) {
					validateMsg.append(repeatMsg);
				}
        	}
        }
        return validateMsg.toString();
    }

    /**
     * 获取校验的字段
     */
    private static String getValidateSelectFields() {
		// These are the fields validateAll reads: those for the entry key and message, plus the
		// member references it compares.
		String setArr = "number, entryentity.id, entryentity.groupnum, entryentity.groupname, entryentity.seq, entryentity.account, " +
				"entryentity.audittrial, entryentity.changetype, entryentity.mycompany, entryentity.mycompanyrange, " +
				"entryentity.intercompany, entryentity.userdefined1, entryentity.userdefined2, entryentity.userdefined3, " +
				"entryentity.userdefined4, entryentity.userdefined5, entryentity.userdefined6";
		return setArr;
	}

    /**
     * 校验调整数据成员是否匹配联动配置成员
     * @param linkMem 联动配置映射的维度成员
     * @param adjustDataMem 当前校验的调整数据中的成员
     * @param isTarget 是否是目标模板配置
     */
    public static boolean checkIsMatch(IDNumberTreeNode linkMem, IDNumberTreeNode adjustDataMem, boolean isTarget) {
    	// A missing or not-found configuration member places no restriction, so any adjustment
    	// member matches, even a missing one.
    	if(linkMem == null	|| IDNumberTreeNode.NotFoundTreeNode.equals(linkMem)) {
    		return true;
    	}
    	// A configuration member is set here, so a missing adjustment member cannot match it.
    	if (adjustDataMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(adjustDataMem)) {
    	    return false;
        }
    	if (linkMem.isLeaf()) {
			// 目标配置直接视为匹配，否则需编码一致
			return isTarget || linkMem.getNumber().equals(adjustDataMem.getNumber());
		}
    	//非叶子成员：调整数据成员（含共享节点）需为其下级
        return adjustDataMem.getBaseTreeNode().getLongNumber().startsWith(linkMem.getLongNumber() + "!") ||
               adjustDataMem.getBaseTreeNode().getShareNodes().stream().anyMatch(e->e.getLongNumber().startsWith(linkMem.getLongNumber() + "!"));
    }


    /**
     * 获取模型下所有自定义维度（维度编码，映射字段）
     */
    public static Map<String, String> getUserDefinedDim(Object modelid) {
        // The model's dimensions are read in dseq order, and only non-system ones are kept,
        // mapping dimension number to mapped field (e.g. "dim3"). A later dimension with the same
        // number overwrites an earlier one.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension",new QFBuilder().add("model", "=", modelid).toArray(), "dseq");
        Map<String,String> dimUserDefine = new HashMap<>(16);
        dims.forEach(e->{
           if(!e.getBoolean("issysdimension")){
               dimUserDefine.put(e.getString("number"),e.getString("fieldmapped"));
           }
        });
        return dimUserDefine;
    }
    
    /**
     * （非源头配置中）查询联动编码范围的成员的编码
     * @param userdefinedDim 模型下所有自定义维度--->（维度编码，映射字段）
     * @param number 调整数据维度编码
     * @param dimNum 源头配置编码
     * @param linkmappingEntry 行公式分录行数据
     */
    public static Set<String> getRowColLinkMemNumbers(Object modelid, Map<String, String> userdefinedDim, String number, String dimNum, DynamicObject linkmappingEntry) {
        // 内关、自定义成员都是独立id，主表字段匹配要用
        String numberStr = userdefinedDim.get(number);
        // number must not be null. Apart from the intercompany and audit trail numbers it is
        // lower-cased, even when a user-defined mapping exists.
        boolean isIC = DimTypesEnum.INTERCOMPANY.getNumber().equals(number);
        String realNumber = isIC ? "intercompany" : ("AuditTrail".equals(number) ? "audittrial" : number.toLowerCase(Locale.ENGLISH));
        // A user-defined dimension mapped to "dim3" reads entryentity.userdefined3.number and
        // range field userdefinedrange3; other dimensions use the lower-cased number, with
        // intercompany spelled out and audit trail read from the audittrial fields.
        String queryNumber = "entryentity." + ((null != numberStr) ? ("userdefined" + numberStr.replace("dim", "")) : (realNumber)) + ".number";
        String queryid = "entryentity." + ((null != numberStr) ? ("userdefined" + numberStr.replace("dim", "")) : (realNumber)) + ".id";
        String queryRange = "entryentity." + ((null != numberStr) ? ("userdefinedrange" + numberStr.replace("dim", "")) : (realNumber + "range"));
        // The entry's member id, member number and range code for that dimension are passed on,
        // with dimNum turned into its member entity through DimEntityNumEnum. The result is the
        // set of numbers that queryMemberNumbersByRange returns for them.
        Long linkid = linkmappingEntry.getLong(queryid);
        String linkNumber = linkmappingEntry.getString(queryNumber);
        int linkRange = linkmappingEntry.getInt(queryRange);
        return QueryMemberDetailsHelper.queryMemberNumbersByRange(DimEntityNumEnum.getEntieyNumByNumber(dimNum), linkid, linkNumber, linkRange, String.valueOf(modelid), DetailTypeEnum.OTHERS);
    }

    /**
     * 根据调整数据创建新的联动调整数据
     *
     * @param adjust
     */
    public static DynamicObject createNewLinkAdjust(DynamicObject adjust) {
        // A source adjustment with entrysource "1" gives a share-linkage adjustment; any other
        // value gives a source-linkage one.
        boolean isShareAdjust = "1".equals(adjust.getString("entrysource"));

        // The copy gets a new global id and the source number with "LD" appended, e.g. "ADJ001"
        // becomes "ADJ001LD".
        long linkPageid = GlobalIdUtil.genGlobalLongId();
        String adjustnumber = adjust.getString("number");
        String linknumber = adjustnumber + "LD";

        // All the sets below go to the clone, so the passed adjust keeps its own number, id and
        // state.
        DynamicObject linkageAdjust = (DynamicObject) OrmUtils.clone(adjust, true, true);
        linkageAdjust.set("number", linknumber);
        linkageAdjust.set("id", linkPageid);
        linkageAdjust.set("modifystatus", "0");

        linkageAdjust.set("entrysource", isShareAdjust ? ElimHeaderSourceEnum.SHARE_LINKAGE.getValue() : ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());

        // The modifier and modify time become the current user and now, and the submit, ratify,
        // review and call-back fields are cleared, so none of the source's workflow fields carry
        // over.
        linkageAdjust.set("modifier", RequestContext.get().getUserId());
        linkageAdjust.set("modifytime", TimeServiceHelper.now());
        linkageAdjust.set("submitter", null);
        linkageAdjust.set("submittime", null);
        linkageAdjust.set("ratifier", null);
        linkageAdjust.set("ratifytime", null);
        linkageAdjust.set("reviewer", null);
        linkageAdjust.set("reviewtime", null);
        linkageAdjust.set("callbacker", null);
        linkageAdjust.set("callbacktime", null);
        // Balance type, the extend fields, the share org list, spread JSON and data are reset to
        // fixed values rather than copied.
        linkageAdjust.set("balancetype", "2");
        linkageAdjust.set("extend", 0L);
        linkageAdjust.set("extendfrom", null);
        linkageAdjust.set("allshareorg", null);
        linkageAdjust.set("spreadjson", null);
        linkageAdjust.set("data", null);

        linkageAdjust.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());

        // 审计线索维度改为联动日志成员
        DynamicObjectCollection pageDim = linkageAdjust.getDynamicObjectCollection("commembentry");
        // The audit trail is replaced only when the page dimensions include AuditTrail and the
        // source has an audit trail member; otherwise the cloned value stays.
        Optional<DynamicObject> option = pageDim.stream().filter(dim -> "AuditTrail".equals(dim.getString("comdimension.number"))).findFirst();
        if (option.isPresent() && adjust.getLong("audittrail.id") != 0) {
            QFBuilder linkageTournalQF = new QFBuilder();
            linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
            linkageTournalQF.and("number", "=", "LinkageJournal");
            // The model's LinkageJournal member is used if it exists. If it does not, the source's
            // own audit trail member is used instead.
            DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
            if (atDy == null) {
                atDy = adjust.getDynamicObject("audittrail");
            }
            linkageAdjust.set("audittrail", atDy);
            // The page dimension row gets the same member id as the header, so the two stay in
            // step.
            option.get().set("commembid", atDy.getLong("id"));
        }

        return linkageAdjust;
    }

    /**
     * 回写关联到的联动单据
     *
     * @param modelId   模型id
     * @param scene     场景id
     * @param year      年id
     * @param period    期间id
     * @param adjustIds 调整单id集合
     */
    public static void backLinkLinkageAdjust(Long modelId, Long scene, Long year, Long period, List<Long> adjustIds) {
        // 存在的话，源头会关联这个联动单据id
        QFBuilder qb = new QFBuilder("id", "in", adjustIds);
        // Only adjustments whose entrysource is SOURCE or SHARE are read, and each one's
        // linkagelinksource value is collected as it is.
        qb.add("entrysource", "in", new String[] {
                ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SHARE.getValue()
        });
        List<Long> linkSourceIds = QueryServiceHelper
                .query("bcm_rptadjust", "linkagelinksource", qb.toArray()).stream()
                .map(adjust -> adjust.getLong("linkagelinksource"))
                .collect(Collectors.toList());
        // Nothing happens when no such row exists. Otherwise the linked ids go first to doSysToMdd
        // with false, then to handleShareEntry.
        if (!linkSourceIds.isEmpty()) {
            AdjustCheckServiceHelper.doSysToMdd(modelId, scene, year, period, linkSourceIds, false);
            handleShareEntry(modelId, scene, year, period, linkSourceIds);
        }
    }

    /**
     * 处理联动源头调整，关联调整逻辑
     *
     * @param modelId      模型id
     * @param scene        场景
     * @param year         年
     * @param period       期间
     * @param pks          待处理pks
     */
    public static void handleShareEntry(Long modelId, Long scene, Long year, Long period, List<Long> pks) {
        // Only ids whose entrysource is SOURCE or SOURCE_LINKAGE are read, so other ids passed in
        // are ignored. Each returned row adds its shareentry.shareadjust id.
        List<Long> delSharePks = Lists.newArrayList();
        QueryServiceHelper.query("bcm_rptadjust", "shareentry.shareadjust",
                new QFilter("id", "in", pks).and("entrysource", "in", new String[]{ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()}).toArray())
                .forEach(p -> delSharePks.add(p.getLong("shareentry.shareadjust")));
        // The batch delete runs only when at least one share adjustment id was found, and it is
        // tagged with the operation name handleShareEntry.
        if (delSharePks.size() > 0) {
            AdjustClearServiceHelper.batchDeleteAutoAdjust("handleShareEntry", modelId, scene, year, period, delSharePks);
        }
    }

}
