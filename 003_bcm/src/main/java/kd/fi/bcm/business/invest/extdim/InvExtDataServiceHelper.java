/*
 * Entry points for reading, saving and deleting investment extension-dimension data. Saving first
 * validates and converts the share-ratio type with cvtRelationType. The list form also looks up
 * existing record ids so each column carries the stored id before saving. That lookup builds a
 * table per thread and per show model, data model, scenario, year, period and group, read through
 * queryData. The table maps extension member and relation key to stored value and id. packRelaKey
 * and packRelaKeyEid define the key format shared by the table builder and the id lookup, while
 * deletion and existence checks delegate directly.
 */
package kd.fi.bcm.business.invest.extdim;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *
 * 投资扩展维度业务处理类
 *
 */
public class InvExtDataServiceHelper {


	/**
	 * 根据传入的查询条件查询数据结果返回
	 *
	 * @param edCommandInfo
	 * @return
	 */
	public static InvEDResultSet queryData(final EdQueryComInfo edCommandInfo) {
		InvEDResultSet re = new InvEDResultSet();

		re.populate(edCommandInfo);

		return re;
	}

	
	/**
	 *  保存扩展字段数据
	 * @param saveComInfo
	 * @return
	 */
	public static Object[] saveData(InvEDSaveComInfo saveComInfo){
		// Unlike the list overload, this path looks up no existing ids before saving.
		cvtRelationType(saveComInfo);
		InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
		return extDataSaveService.saveData(saveComInfo);
	}

	/*
	 *校验股比类型，预置股比类型转换为对应类型，其余需在当前体系中存在
	 */
	private static void cvtRelationType(InvEDSaveComInfo saveComInfo){
		String relationType = saveComInfo.getRelationType();
		String categorized = saveComInfo.getCategorized();
		StringBuilder msgSb = new StringBuilder();
		// The error is raised only when both are blank; if just one is blank, the checks below run
		// with it.
		if(StringUtils.isBlank(relationType) && StringUtils.isBlank(categorized)){
			msgSb.append(ResManager.loadKDString("股比类型或类型分类不能为空！","InvExtDataServiceHelper_1", "fi-bcm-business"));
		}else {
			Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
			// A preset code is converted only together with the relation category. It is then
			// replaced by the enum's type, so later keys use the converted value.
			if(code2InvRelaTypeEnum.containsKey(relationType)
					&& InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)){
				saveComInfo.setRelationType(code2InvRelaTypeEnum.get(relationType).getType());
			}else {
				// Any other type must exist in bcm_invrelatype for this model under the
				// change-type category. Otherwise the message is collected and thrown as a
				// KDBizException below.
				Long modelId = MemberReader.findModelIdByNum(saveComInfo.getModelNum());
				QFilter qFilter = new QFilter("model", "=", modelId);
				qFilter.and("number", "=", relationType);
				qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());

				boolean exists = QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter});
				if(!exists){
					msgSb.append(String.format(ResManager.loadKDString("当前体系不包含%s股比类型!","InvExtDataServiceHelper_2", "fi-bcm-business"),relationType));
				}
			}
		}
		if(!StringUtils.isBlank(msgSb.toString())){
			throw new KDBizException(msgSb.toString());
		}
	}

	public static Object[] saveData(List<InvEDSaveComInfo> saveComInfos){

		//处理保存关系
		//1.先查询已有的维度数据
		//2.按照传入数据，判断是更新还是新增
		saveComInfos.stream().forEach(saveComInfo -> {
			// Conversion must come before the id lookup, because the lookup key includes the
			// relation type.
			cvtRelationType(saveComInfo);
			updateExtDataId(saveComInfo,getCalValueTable(saveComInfo));
		});

		InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
		return extDataSaveService.saveData(saveComInfos);
	}

	/**
	 * Sets a column's id only when a stored row matches its extension member name and relation
	 * key; unmatched columns are left untouched.
	 */
	private static void updateExtDataId(InvEDSaveComInfo saveComInfo,Table<String,String,Object> calValueTable){

		String ownedOrg = saveComInfo.getUnitOrg(); //归属组织
		String sharehold = saveComInfo.getSharehold(); //股比
		String investOrg = saveComInfo.getInvestOrg(); //被投资组织

		String relationType = saveComInfo.getRelationType(); //当前节点股比类型
		String categorized = saveComInfo.getCategorized();  //当前节点类型
		EDColumn[] cols = saveComInfo.getCols();

		Arrays.stream(cols).forEach(col -> {
			String extDimName = col.getMdName(); //扩展维度名称

			//按eid键取已有数据的id
			Object id = calValueTable.get(extDimName, packRelaKeyEid(ownedOrg, sharehold, investOrg, relationType, categorized));

			// The id was stored under the _eid form of the key, e.g. unit U, holder H, invested I,
			// type T and category C give U-H->I->T->C_eid. The argument order must match the table
			// builder's.
			if (Objects.nonNull(id)) {
				// The cast expects the query to have returned the id as a Long.
				col.setId((Long)id);
			}

		});
	}

	/**
	 * 获取查询循环查询基础表
	 *
	 * @param saveComInfo
	 * @return
	 */
	private static Table<String,String,Object> getCalValueTable(InvEDSaveComInfo saveComInfo) {

		String dataModel = saveComInfo.getDatamodel(); //投资扩展模型
		String extGroup = saveComInfo.getExtGroup();  // 扩展组

		String showNumber = saveComInfo.getShowNumber(); // showModel

		Map<String, String> fixedDimMap = saveComInfo.getfixedDimension();

		// These values both key the cache and filter the query, so saves for another period build
		// a separate table.
		String scenario = fixedDimMap.get("Scenario");
		String year = fixedDimMap.get("Year");
		String period = fixedDimMap.get("Period");

		// Cache key per thread: show model, data model, scenario, year, period, extension group,
		// e.g. "S_D_Actual_2020_M01_G1".
		String key = new StringBuilder(showNumber).append("_").append(dataModel).append("_")
				.append(scenario).append("_")
				.append(year).append("_")
				.append(period).append("_")
				.append(extGroup)
				.toString();

		// The supplier runs only when ThreadCache holds no table for this key; later saves in the
		// same thread with the same key reuse it.
		return ThreadCache.get(key, () -> {

			EdQueryComInfo edQueryComInfo = new EdQueryComInfo(showNumber, extGroup, dataModel);
			//添加查询字段
			edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
			//添加查询前提维度
			edQueryComInfo.addDimFilter("Scenario", scenario);
			edQueryComInfo.addDimFilter("Year", year);
			edQueryComInfo.addDimFilter("Period", period);

			InvEDResultSet re = queryData(edQueryComInfo);
			/*
			 * rowkey: 投资扩展成员编码的 集合
			 * columnKey: 归属单位-持股单位->被投资单位->股比类型->股比类型分类的集合
			 * value: 存储真正值
			 */
			Table<String,String,Object> calValueTable = HashBasedTable.create();

			// Each row adds up to two cells in one column family: the value (when present) under the
			// plain key and the id under the key with "_eid".
			while(re.next()) {
				String extendsNumber = re.getExtendMember();
				String holdCompanyNum = re.getHoldCompany();
				String unitCompany = re.getUnitCompany();

				String invCompanyNum = re.getInvCompany();
				String relationType = re.getRelationType();
				String categorized = re.getCategorized();

				Object value = re.getValue();
				if (value != null) {
					calValueTable.put(extendsNumber, packRelaKey(unitCompany, holdCompanyNum, invCompanyNum, relationType,categorized), value);
				}
				calValueTable.put(extendsNumber, packRelaKeyEid(unitCompany, holdCompanyNum, invCompanyNum, relationType,categorized), re.getId());
			}

			re.close();
			return calValueTable;

		});

	}

	/**
	 * Joins the parts with one hyphen and then arrows, e.g. U, H, I, T, C gives U-H->I->T->C. Null
	 * parts appear as the text null.
	 */
	public static String packRelaKey(String unitOrg, String holder, String invest, String relationType,String categorized) {
		return String.format("%s-%s->%s->%s->%s",unitOrg, holder, invest, relationType,categorized);
	}

	/**
	 * Same layout with _eid appended, which keeps id cells apart from value cells in the same row.
	 */
	public static String packRelaKeyEid(String unitOrg, String holder, String invest, String relationType,String categorized) {
		return String.format("%s-%s->%s->%s->%s_eid",unitOrg, holder, invest, relationType,categorized);
	}

	/**
	 *
	 * 根据参数删除数据
	 *
	 * @param saveComInfo
	 * @return
	 */
	public static int deleteDataBySaveInfo(InvEDSaveComInfo saveComInfo) {
		// Both delete overloads only delegate to a new InvExtDataSaveService.
		InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
		return extDataSaveService.deleteDataBySaveInfo(saveComInfo);
	}

	/**
	 *
	 * 根据参数删除数据
	 *
	 * @param pkIds
	 * @return
	 */
	public static int deleteDataBySaveInfo(Collection<Long> pkIds) {
		InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
		return extDataSaveService.deleteDataBySaveInfo(pkIds);
	}

	/**
	 * 判断扩展维度是否存在数据
	 *
	 * @param modelNum
	 * @param extModelNums
	 * @return
	 */
	public static Boolean isExtModelExistData(String modelNum, List<String> extModelNums){
		// True when any stored row has this model number and a datamodel among the given extension
		// model numbers.
		QFBuilder qb = new QFBuilder("modelnumber", "=", modelNum).add( "datamodel", "in", extModelNums);
		return QueryServiceHelper.exists("bcm_extenddata_inv", qb.toArray());
	}

}
