/*
 * Migrates the process dimension's members and data to the current preset layout during an
 * upgrade, extending the generic member upgrade with a data-source field and a business-rule flag.
 * setDefaultDataSource fills those two fields on leaf members and saves them. afterSave then makes
 * sure Rpt has a shared copy under TARPT, renames ARpt in the OLAP cube, and copies cube data
 * between process members with run scripts unless a global parameter forbids it. It also attaches
 * the "E" shield rule to the stored adjustment members and makes EIRpt and ERAdj dynamic
 * aggregates of IRpt and RAdj.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.sharemember.AddNewShareMemberUtil;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimDataSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Description: 流程维度
 */
@DataEntityTypeAttribute
public class DimProcessEntity extends DimMemberEntity {

	/**
	 * Read and written through the "datasource" property; setDefaultDataSource fills it with a
	 * DimDataSourceEnum index.
	 */
	private String dataSource;
	private boolean isBizrule;

	/**
	 * Members whose cube data is moved in afterSave: CS into IRpt, and SIRPT into SRPT.
	 */
	private static String[] nums = new String[] { "IRpt", "CS", "SRPT", "SIRPT" };
	/**
	 * Leaf members with these numbers are forced to the ADJ data source, even if a data source is
	 * already set.
	 */
	private static List<String> ADJ_DATASOURCE_PROCESS = Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ", "RAdj", "ERAdj",
			"SADJ", "SCADJ", "SCCADJ", "DADJ", "SEJE", "DEJE", "TADJ", "SRPT", "SEIT", "SECF", "SEIC", "SEOE", "SEOther");
	/**
	 * Members in both this list and the ADJ list get the business-rule flag '0'; other ADJ members
	 * get '1'.
	 */
	private static List<String> NOT_BIZ_RULE_PROCESS = Arrays.asList("SADJ", "SCADJ", "SCCADJ", "SEJE","SRPT", "SEIT",
			"SECF", "SEIC", "SEOE", "SEOther", "EIT", "ECF", "EICA", "EOE", "EOther");

	@SimplePropertyAttribute(name = "isbizrule")
	public boolean isBizrule() {
		return isBizrule;
	}

	public void setBizrule(boolean bizrule) {
		isBizrule = bizrule;
	}

	@SimplePropertyAttribute(name = "datasource")
	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	protected Map<String, List<String>> getNewOldNumberMap() {
		// Keys are the current member numbers and values are the older numbers they replace; for
		// example, ARPT replaces both ARpt and Arpt.
		Map<String, List<String>> result = new HashMap<>(16);
		result.put("ARPT", Arrays.asList("ARpt", "Arpt"));
		result.put("Rpt", Collections.singletonList("PC"));
		result.put("SRPT", Collections.singletonList("SIRpt"));
		return result;
	}

	@Override
	protected List<String> getReplaceNumbers() {
		// These are the old numbers from getNewOldNumberMap's values.
		return Arrays.asList("ARpt", "Arpt", "PC", "SIRpt");
	}

	@Override
	protected List<String> getDeleteNumbers() {
		List<String> deleteMembers = new ArrayList<>(10);
		deleteMembers.add("CS");
		deleteMembers.add("TRpt");
		return deleteMembers;
	}

	@Override
	protected String getSelectField() {
		// Adds the two process-specific columns, so the records passed to setDefaultDataSource
		// carry datasource and isbizrule.
		return super.getSelectField() + ",datasource,isbizrule";
	}

	@Override
	protected void setDefaultDataSource(List<DynamicObject> load) {
		List<String> deleteNumbers = getDeleteNumbers();
		List<DynamicObject> list = new ArrayList<>(10);
		// Only leaf members outside the delete list get defaults, and only those are saved. A
		// member with an empty data source that is not in the ADJ list gets RPT and flag '1'. A
		// member that already has a data source and is not in the ADJ list keeps its values and is
		// not saved.
		for (DynamicObject dyn : load) {
			String ds = dyn.getString("datasource");
			String number = dyn.getString("number");

			if (!deleteNumbers.contains(number) && dyn.getBoolean("isleaf")) {
				if (ADJ_DATASOURCE_PROCESS.contains(number)) {
					dyn.set("datasource", DimDataSourceEnum.ADJ.getIndex());
					if(NOT_BIZ_RULE_PROCESS.contains(number)) {
						dyn.set("isbizrule", '0');
					}else {
						dyn.set("isbizrule", '1');
					}
					
					list.add(dyn);
				} else if (StringUtils.isEmpty(ds)) {
					dyn.set("datasource", DimDataSourceEnum.RPT.getIndex());
					dyn.set("isbizrule", '1');
					list.add(dyn);
				}
			}

			// This check is separate from the leaf branch above: it gives a non-leaf EJE or SEJE,
			// matched case-insensitively, dynamic storage.
			if (("EJE".equalsIgnoreCase(number) || "SEJE".equalsIgnoreCase(number)) && !dyn.getBoolean("isleaf")) {
				dyn.set("storagetype", StorageTypeEnum.DYNAMIC.getOIndex());
			}
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	/**
	 * 同步维护共享阶段维
	 */
	@Override
	protected void afterSave(List<DynamicObject> obj) {
		super.afterSave(obj);
		// Storage type "3" marks a shared node. If Rpt already has one in this model, the
		// share-member step is skipped.
		QFilter modelFilter = new QFilter("model", "=", getModelId());
		QFilter rptFilter = new QFilter("number", "=", "Rpt");
		QFilter shareFilter = new QFilter("storagetype", "=", "3");
		QFilter noShareFilter = new QFilter("storagetype", "!=", "3");
		boolean hasShareRpt = QueryServiceHelper.exists("bcm_processmembertree", new QFilter[] { modelFilter, rptFilter, shareFilter });
		if (!hasShareRpt) {
			QFilter tarptFilter = new QFilter("number", "=", "TARPT");
			DynamicObject RptMemberID = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", "id", new QFilter[] { modelFilter, noShareFilter, rptFilter });
			// The first lookup gets only the id of the non-shared Rpt; it is then reloaded by id
			// so that the whole object is passed to addNewProcessShareMember.
			DynamicObject RptMember = BusinessDataServiceHelper.loadSingleFromCache(RptMemberID.get("id"), "bcm_processmembertree");
			DynamicObject TarptMember = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", "id,level,longnumber", new QFilter[] { modelFilter, tarptFilter });

			AddNewShareMemberUtil.addNewProcessShareMember(RptMember, TarptMember);
			// After the share member is added, shared node structures in the process tree are
			// resynced.
			ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_processmembertree", getModelId(), getDimensionId());
		}
		OlapServiceHelper.alterSingleMemberName(getModelNumber(), getDimNumber(), "ARpt", "ARPT");
		if(!ConfigServiceHelper.getGlobalBoolParam("isForbiddenCsToIRpt")) {
			//判断当前环境中包不包含nums中的成员，不包含直接跳过迁移 
			Set<String> objects = OlapServiceHelper.batCheckMemberIsExistOlap(getDimNumber(), nums, getModelNumber());
			List<Object> existObjs = new ArrayList<>(10);
			for(int i=0;i < nums.length;i++) {
				boolean existFlag = true;
				Iterator<String> it = objects.iterator();
				while(it.hasNext()){ 
					if(nums[i].equals(it.next())){
						existFlag=false;
					}
				}
				if(existFlag) {
					existObjs.add(nums[i]);
				}
			}

			Collection<IDNumberTreeNode> yearAllNode = MemberReader.getAllNodeByDimNum(PresetConstant.FY_DIM,getModelNumber());
			Collection<IDNumberTreeNode> periodAllNode = MemberReader.getAllNodeByDimNum(PresetConstant.PERIOD_DIM,getModelNumber());
			// The dimension's own root number is dropped, so only year and period members are
			// paired.
			List<String> yearList = yearAllNode.stream().map(IDNumberTreeNode::getNumber).filter(r->!r.equals(PresetConstant.FY_DIM)).collect(Collectors.toList());
			List<String> periodList = periodAllNode.stream().map(IDNumberTreeNode::getNumber).filter(r->!r.equals(PresetConstant.PERIOD_DIM)).collect(Collectors.toList());

			// This builds the cross product of years and periods; for example, 3 years and 12
			// periods give 36 pairs.
			List<Pair<String,String>> yearPeriodAllPair = new ArrayList<>(10);
			for(String yearNumber:yearList) {
				for(String periodNumber:periodList) {
					yearPeriodAllPair.add(Pair.onePair(yearNumber, periodNumber));
				}
			}

			// One script runs per non-leaf entity and per year-period pair, each setting IRpt
			// equal to CS. For example, 5 entities and 36 pairs give 180 runs.
			if(existObjs.contains("IRpt") && existObjs.contains("CS")) {
				Set<String> orgNumsNotLeaf = getNotLeafMemberNum();
				for(String s:orgNumsNotLeaf) {
					for(Pair<String,String> yearPeriod:yearPeriodAllPair) {
						RunScriptBuilder run = new RunScriptBuilder(getModelNumber());
						run.addDimensionScope(PresetConstant.ENTITY_DIM,s);      
						run.addDimensionScope(PresetConstant.FY_DIM, yearPeriod.p1);
						run.addDimensionScope(PresetConstant.PERIOD_DIM, yearPeriod.p2);
						run.appendV(new PairList().addPair(PresetConstant.PROCESS_DIM, "IRpt"));      
						run.appendEqualSign();
						run.appendV(new PairList().addPair(PresetConstant.PROCESS_DIM,"CS"));      
						run.endRunExpress();    
						run.runScript();
					}
				}
			}

			// This runs one script per year-period pair with no entity scope, each setting SRPT
			// equal to SIRPT.
			if(existObjs.contains("SRPT") && existObjs.contains("SIRPT")) {
				for(Pair<String,String> yearPeriod:yearPeriodAllPair) {
					RunScriptBuilder run = new RunScriptBuilder(getModelNumber());
					run.addDimensionScope(PresetConstant.FY_DIM, yearPeriod.p1);
					run.addDimensionScope(PresetConstant.PERIOD_DIM, yearPeriod.p2);
					run.appendV(new PairList().addPair(PresetConstant.PROCESS_DIM, "SRPT"));      
					run.appendEqualSign();
					run.appendV(new PairList().addPair(PresetConstant.PROCESS_DIM,"SIRPT"));      
					run.endRunExpress();    
					run.runScript();
				}
			}
		}

		List<String> strs = Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ");
		QFilter[] filters = new QFilter[] {
				new QFilter("model","=",this.getModelId()),
				new QFilter("dimension","=",this.getDimensionId()),
				new QFilter("number","in",strs),
		};
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_processmembertree", "id,storagetype", filters, null);
		// The flag makes the stale-rule cleanup below run at most once, before the first stored or
		// unshared adjustment member is handled.
		boolean flag = true;
		for (DynamicObject dot : query) {
			String storagetype = dot.getString("storagetype");
			if(StorageTypeEnum.STORAGE.index.equals(storagetype) || StorageTypeEnum.UNSHARE.index.equals(storagetype)) {
				if(flag) {
					// If the cube has no "E" aggregation shield rule, any "E" rows for this model
					// are deleted from bcm_aggshieldrule before being rebuilt.
					if(!OlapServiceHelper.existAggShieldRule(getModelNumber(), "E")) {
						DeleteServiceHelper.delete("bcm_aggshieldrule", new QFilter[] {new QFilter("model", "=", this.getModelId()),new QFilter("rule", "=", "E")});
					}
					flag = false;
				}
				ShieldRuleBulider srb = new ShieldRuleBulider(this.getModelId());
				// The rule id is looked up for this dimension each time, then the member is saved
				// against that id.
				long srid = srb.getShieldRule(this.getDimensionId(), "E");
				srb.save(this.getDimensionId(), dot.getLong("id"), srid);
			}
		}
		aggEIRptAndEAdj(this.getModelNumber());
	}

	/**
	 * Makes EIRpt aggregate IRpt and ERAdj aggregate RAdj, each with factor 1, and sets both to
	 * dynamic calculation in the process dimension. It is public and static, so it can be called
	 * with only a model number.
	 */
	public static void aggEIRptAndEAdj(String modelNumber) {
		Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(16);
		aggMap.put("EIRpt", Collections.singletonList(OlapUtils.createAggFactorMetadataItem("IRpt", 1)));
		aggMap.put("ERAdj", Collections.singletonList(OlapUtils.createAggFactorMetadataItem("RAdj", 1)));
		OlapServiceHelper.batchRepairAggFactor(modelNumber, DimEntityNumEnum.PROCESS.getNumber(), aggMap);
		Map<String, MemberStorageTypes> storageMap = new HashMap<>(16);
		storageMap.put("EIRpt", MemberStorageTypes.DynamicCalc);
		storageMap.put("ERAdj", MemberStorageTypes.DynamicCalc);
		OlapServiceHelper.batchAlterMemberStorageType(modelNumber, DimEntityNumEnum.PROCESS.getNumber(), storageMap);
	}

	/**
	 * Returns the numbers of entity members that are the parent of at least one other member in
	 * this model. The first pass collects every parent id, and the second keeps members whose own
	 * id is among them. RateEntity and RatePreset are removed, so no IRpt copy script runs for
	 * them.
	 */
	private Set<String> getNotLeafMemberNum() {
		Set<Long> parentIds = new HashSet<>(16);
		Set<String> orgNumsNotLeafNumber = new HashSet<>(16);
		QFBuilder orgQf = new QFBuilder();
		orgQf.add("model","=",this.getModelId());
		DynamicObjectCollection allMembers = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,number", orgQf.toArray());
		for(DynamicObject member:allMembers) {
			parentIds.add(member.getLong("parent.id"));
		}
		for(DynamicObject member:allMembers) {
			if(parentIds.contains(member.getLong("id"))){
				orgNumsNotLeafNumber.add(member.getString("number"));
			}
		}
		orgNumsNotLeafNumber.remove("RateEntity");
		orgNumsNotLeafNumber.remove("RatePreset");
		return  orgNumsNotLeafNumber;
	}

}
