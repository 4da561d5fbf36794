/*
 * Static lookups and small updates around the dimension metadata of a model. Each method builds
 * QFilter conditions, usually a model id plus a number, id or dseq, and runs them through
 * QueryServiceHelper, BusinessDataServiceHelper or ORM. The entities involved include
 * bcm_dimension, the member tree entities, bcm_defaultvalue and bos_org. Results come back as raw
 * DynamicObjects or are reshaped into maps keyed by number, short number or id. The methods share
 * no state and need no call order; a few read per-model data through GlobalCacheServiceHelper or
 * MemberReader, and one probes cube data through SQLBuilder and OlapServiceHelper. Many lookups
 * signal a missing row with an empty string, zero, null or an empty collection.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and no fields, so callers invoke them directly and nothing is kept
 * between calls apart from the external caches some methods consult.
 */
public class QueryDimensionServiceHelper {


	/**
	 * Looks up the form metadata record whose name equals the argument and returns its id as text
	 * through search, or an empty string when none matches.
	 */
	public static String getIdByFormName(String name) {
		String id = QueryDimensionServiceHelper.search("id", "name", name, "bos_formmeta");
		return id;
	}

	/**
	 * Removes the bcm_defaultvalue rows of one model and dimension whose defaultvalueid is in the
	 * given set. All three conditions must hold, so default values of other dimensions that share
	 * an id are kept.
	 */
	public static void delectDimensionDefaultValue(Set<String> deleteTreeMember, String dimensionNum, Long modelId) {
		QFilter qcf = new QFilter("model.id", "=", modelId);
		QFilter qcf1 = new QFilter("dimension", "=", dimensionNum);
		QFilter qcf2 = new QFilter("defaultvalueid", "in", deleteTreeMember);
		DeleteServiceHelper.delete("bcm_defaultvalue", new QFilter[] { qcf, qcf1, qcf2 });
	}

	/**
	 * The three check methods below delegate to checkInfoInModel, passing the same field for
	 * select and filter. Each reports whether a bcm_dimension of the model already uses the given
	 * number, name or short number, with matching as done by the query.
	 */
	public static boolean checkNumber(String number, String modelid) {
		boolean is = checkInfoInModel("number", "number", number, "bcm_dimension", modelid);
		return is;
	}

	public static boolean checkName(String name, String modelid) {
		boolean is = checkInfoInModel("name", "name", name, "bcm_dimension", modelid);
		return is;
	}

	public static boolean checkShortNumber(String snum, String modelid) {
		boolean is = checkInfoInModel("shortnumber", "shortnumber", snum, "bcm_dimension", modelid);
		return is;
	}

	/**
	 * Returns true when at least one record of the form has the filter field equal to filvalue and
	 * belongs to the model; selectField does not enter the query. modelid is converted to a long
	 * before filtering.
	 */
	public static boolean checkInfoInModel(String selectField, String filter, String filvalue, String form, String modelid) {
		QFilter fmodelid = new QFilter(filter, "=", filvalue);
		QFilter fmodelid2 = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelid));
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		return QueryServiceHelper.exists(form, filters);
	}

	/**
	 * Returns the id of the bcm_model with this number, or an empty string when no model matches,
	 * so callers must test for "" rather than null.
	 */
	public static String getIdByModelNumber(String number) {
		QFilter fmodelid = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] { fmodelid };
		DynamicObject dcs = QueryServiceHelper.queryOne("bcm_model", "id", filters);
		String id = "";
		if (dcs != null) {
			id = dcs.getString("id");
		}
		return id;

	}

	/**
	 * Runs an equality query and returns the first column of the first row as text; with no rows
	 * the result is "". No sort order is given, so when several rows match, the query decides
	 * which one comes first. A null value in that column becomes the text "null" through
	 * String.valueOf.
	 */
	public static String search(String selectField, String filter, String filvalue, String form) {
		String selectFields = selectField;
		QFilter fmodelid = new QFilter(filter, "=", filvalue);
		QFilter[] filters = new QFilter[] { fmodelid };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", form, selectFields, filters, null);
		String result = "";
		if (dcs != null && dcs.size() > 0) {
			result = String.valueOf(dcs.get(0).get(0));
		}
		return result;
	}

	/**
	 * Sorting dseq in descending order puts the largest sequence in row 0, so reading that row
	 * yields the maximum. For example, dseq values 3, 7 and 5 return 7; a model with no dimensions
	 * gives 0.
	 */
	public static int getMaxDseq(String modId) {
		String selectFields = "dseq";
		QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modId));
		QFilter[] filters = new QFilter[] { fmodelid };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, "dseq desc");
		int result = 0;
		if (dcs != null && dcs.size() > 0) {
			result = dcs.get(0).getInt("dseq");
		}
		return result;
	}

	/**
	 * modId must be a decimal long string, because Long.valueOf throws NumberFormatException for
	 * null or non-numeric input. The methods nearby use LongUtil instead.
	 */
	public static String getDimIdByNumber(String number, String modId) {
		String selectFields = "id";
		QFilter fmodelid = new QFilter("model", "=", Long.valueOf(modId));
		QFilter fmodelid2 = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil",  "bcm_dimension", selectFields, filters, null);
		String result = "";
		if (dcs != null && dcs.size() > 0) {
			result = String.valueOf(dcs.get(0).get(0));
		}
		return result;
	}

	/**
	 * Reverse of getDimIdByNumber, without a model filter because the id alone picks the row;
	 * returns "" when the id is unknown.
	 */
	public static String getDimNumberById(String id) {
		String selectFields = "number";
		QFilter fmodelid = new QFilter("id", "=", LongUtil.toLong(id));
		QFilter[] filters = new QFilter[] { fmodelid };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
		String result = "";
		if (dcs != null && dcs.size() > 0) {
			result = String.valueOf(dcs.get(0).get(0));
		}
		return result;
	}
	/**
	 * id, number,name,membermodel,shortnumber
	 * @param dimensionId
	 * @param modelId
	 * @return
	 */
	public static DynamicObject getDimById(Long dimensionId, String modelId) {
		String selectFields = "id,number,name,membermodel,shortnumber";
		QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelId));
		// Filtering on both model and id means a dimension id that belongs to another model yields
		// no row.
		QFilter fmodelid2 = new QFilter("id", "=", dimensionId);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
		return dcs;
	}
	/**
	 * id,number,name,membermodel,shortnumber
	 * @param seq
	 * @param modelId
	 * @return
	 */
	public static DynamicObject getDimByDseq(int seq, String modelId) {
		String selectFields = "id,number,name,membermodel,shortnumber";
		// The model id goes through ConvertUtil.convertObjToLong here; the lookup selects the
		// dimension at position seq in the model's dseq ordering.
		QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelId));
		QFilter fmodelid2 = new QFilter("dseq", "=", seq);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
		return dcs;
	}
	/**
	 * id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq
	 * @param number
	 * @param modelId
	 * @return
	 */
	public static DynamicObject getDimByNumber(String number, Long modelId) {
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
		return dcs;
	}

	/**
	 * Uses the same field list as getDimByNumber but reads through
	 * BusinessDataServiceHelper.loadSingleFromCache against the entity the caller names.
	 */
	public static DynamicObject getDMDimByNumber(String number, Long modelId, String entity) {
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fnumber = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] { fmodelid, fnumber };
		return BusinessDataServiceHelper.loadSingleFromCache(entity, selectFields, filters);
	}

	/**
	 * Picks the member of the dimension that has issysmember = 1 and level 2 in the given member
	 * entity, and returns its id.
	 */
	public static Long getDefautDimMemId(long dimid, String membermodel) {
		String selectFields = "id";
		QFilter fmodelid = new QFilter("dimension", "=", dimid);
		QFilter fmodelid3 = new QFilter("issysmember", "=", 1);
		QFilter fmodelid4 = new QFilter("level", "=", 2);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid3, fmodelid4 };
		return QueryServiceHelper.queryOne(membermodel, selectFields, filters).getLong("id");
	}

	/**
	 * getrank selects the model's dimensions whose numbers are in the list, and getOthersDim
	 * selects those whose numbers are not in it. Neither query orders its rows, so the rows do not
	 * follow the order of the list.
	 */
	public static List<DynamicObject> getrank(List<String> number, Long modelId) {
		String selectFields = "id,number,name,membermodel,dseq";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fmodelid2 = new QFilter("number", "in", number);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil",  "bcm_dimension", selectFields, filters, null);
		return dcs;
	}

	public static List<DynamicObject> getOthersDim(List<String> number, Long modelId) {
		String selectFields = "id,number,name,membermodel,dseq";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fmodelid2 = new QFilter("number", "not in", number);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
		return dcs;
	}

	public static DynamicObject getMsgByNumber(long modelId, String  number) {
		String selectFields = "dseq,membermodel,id,name,number,fieldmapped";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
		return dcs;
	}

	/**
	 * Unlike getMsgByNumber, matching happens in memory. Every dimension of the model is fetched,
	 * and the first whose number equals the argument ignoring case is returned; for example,
	 * "entity" finds "Entity". Returns null when nothing matches.
	 */
	public static DynamicObject getMsgByNumberIgnoreCase(long modelId, String number) {
		String selectFields = "dseq,membermodel,id,name,number,fieldmapped,shortnumber";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter[] filters = new QFilter[] { fmodelid };
		DynamicObjectCollection collection = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
		for (DynamicObject dynamicObject : collection) {
			if (dynamicObject.getString("number").equalsIgnoreCase(number)) {
				return dynamicObject;
			}
		}
		return null;
	}

	public static boolean checkIcEnt(long modelId) {
		return true;
	}

	/**
	 * Counts the members of the model's my-company tree that are not system members, and returns
	 * true once the count is positive. The count arrives in column num as an object and is parsed
	 * through its string form.
	 */
	public static boolean checkMyCompanyEnt(long modelId) {
		String selectFields = "count(*) as num";
		QFilter fmodelid = new QFilter("issysmember", "!=", 1);
		QFilter fmodelid2 = new QFilter("model", "=", modelId);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObjectCollection dcs2 = QueryServiceHelper.query("DimMetaUtil", "bcm_mycompanymembertree", selectFields, filters, null);
		int num = 0;
		if (dcs2 != null && dcs2.size() > 0) {
			num = Integer.parseInt(dcs2.get(0).get("num").toString());
		}
		return num > 0 ? true : false;
	}

	/**
	 * Tests existence by model and exact number; a row is fetched, but only whether it is present
	 * matters.
	 */
	public static boolean isExitDimension(long modelId, String number) {
		String selectFields = "dseq,membermodel,id,name,number";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
		if (dcs == null) {
			return false;
		}
		return true;

	}

	/**
	 * Excluding the share storage type keeps shared copies of a member from matching, so the
	 * number resolves to the member's own row. This method also reads parent, which
	 * getMemberMapByNumber does not.
	 */
	public static DynamicObject getMemberMsgByNumber(long modelId, String number, String entityName) {
		String selectFields = "id,number,name,isleaf,longnumber,storagetype,parent";
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("number", "=", number);
		qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
		QFilter[] filters = new QFilter[]{qFilter};
		return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectFields, filters);
	}
	/**
	 * Keys the result by member number. If several non-shared rows share a number, the later one
	 * in query order replaces the earlier one; numbers that are not found are simply absent from
	 * the map.
	 */
	public static Map<String, DynamicObject> getMemberMapByNumber(long modelId, List<String> numbers, String entityName) {
		String selectFields = "id,number,name,isleaf,longnumber,storagetype";
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("number", "in", numbers);
		qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
		QFilter[] filters = new QFilter[]{qFilter};
		DynamicObjectCollection col = QueryServiceHelper.query(entityName, selectFields, filters);
		Map<String, DynamicObject> result = new HashMap<>();
		col.forEach(e -> result.put(e.getString("number"), e));
		return result;
	}
	/**
	 * The two overloads do different things. This one lists the model's user-defined dimensions
	 * (issysdimension = 0); the other finds one non-shared member inside a given dimension of
	 * bcm_userdefinedmembertree.
	 */
	public static DynamicObjectCollection getUserDefineMember(long modelId) {
		String selectFields = "id,number,name";
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("issysdimension", "=", "0");
		QFilter[] filters = new QFilter[]{qFilter};
		return QueryServiceHelper.query("bcm_dimension", selectFields, filters);
	}
	public static DynamicObject getUserDefineMember(long modelId, long dimensionId, String number) {
		String selectFields = "id,number,name,isleaf,longnumber,storagetype";
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("dimension", "=", dimensionId);
		qFilter.and("number", "=", number);
		qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
		QFilter[] filters = new QFilter[]{qFilter};
		return QueryServiceHelper.queryOne("bcm_userdefinedmembertree", selectFields, filters);
	}
	/**
	 * Returns the model and member entity name for a dimension id, so callers can pick the member
	 * tree to query for that dimension.
	 */
	public static DynamicObject getMsgByDimId(Object dimId) {
		String selectFields = "model,membermodel";
		QFilter fmodelid2 = new QFilter("id", "=", LongUtil.toLong(dimId));
		QFilter[] filters = new QFilter[] {fmodelid2 };
		DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
		return dcs;
	}

	public static String getModelNumber(long modelId) {
		return MemberReader.findModelNumberById(modelId);
	}

	/**
	 * Builds an array aligned with the input list: each fetched row lands at the index of its
	 * number, so dob[i] describes number.get(i). Numbers without a dimension leave null slots; for
	 * example, [Entity, X, Account] with no X gives [row, null, row].
	 */
	public static DynamicObject[] getMoreMsgByNumber(long modelId, List<String> number) {
		DynamicObject[] dob = new DynamicObject[number.size()];
		String selectFields = "dseq,membermodel,id,name,number";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fnumber = new QFilter("number", "in", number);
		QFilter[] filters = new QFilter[] { fmodelid, fnumber };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
		for (DynamicObject dynamicObject : dcs) {
			int i = number.indexOf(dynamicObject.getString("number"));
			dob[i] = dynamicObject;
		}
		return dob;
	}

	/**
	 * Uses the same condition as getUserDefineMember(long) but also returns membermodel and dseq;
	 * the field name is written in upper case here.
	 */
	public static List<DynamicObject> getUserDefineDim(Long modelId) {
		String selectFields = "id,number,name,membermodel,dseq";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fliter2 = new QFilter("ISSYSDIMENSION", "=", "0");
		QFilter[] filters = new QFilter[] { fmodelid, fliter2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
		return dcs;
	}

	/**
	 * Returns a two-element array holding the member's longnumber and its level as text, for
	 * example {"A!B", "2"}. The first row is read without a size check, so fid must exist in the
	 * entity.
	 */
	public static String[] getparent(String fid, String entityName) {
		QFilter qf = new QFilter("id", "=", LongUtil.toLong(fid));
		QFilter[] qfs = new QFilter[] { qf };
		String selectFields = "longnumber,level";
		DynamicObjectCollection dcs = QueryServiceHelper.query("", entityName, selectFields, qfs, null);
		String Flongnumber = dcs.get(0).getString("longnumber");
		String Flevel = String.valueOf(dcs.get(0).getInt("level"));
		String[] ss = new String[] { Flongnumber, Flevel };
		return ss;
	}

	public static DynamicObjectCollection getDimensionBaseInfos(Object model) {
		QFilter qf = new QFilter("model.id", "=", LongUtil.toLong(model));
		QFilter[] qfs = new QFilter[] { qf };
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,fieldmapped,dseq";
		// Ordering by dseq gives callers the dimensions in the model's sequence.
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, qfs, "dseq");
		return dcs;
	}

	/**
	 * Collects the id of each dimension of the model; an unknown model gives an empty list.
	 */
	public static List<Long> getdimensionIds(String model) {
		QFilter qf = new QFilter("model.id", "=", LongUtil.toLong(model));
		QFilter[] qfs = new QFilter[] { qf };
		String selectFields = "id";
		DynamicObjectCollection dcs = QueryServiceHelper.query("", "bcm_dimension", selectFields, qfs, null);
		List<Long> list = new ArrayList<Long>();
		dcs.forEach(p -> list.add(p.getLong("id")));
		return list;
	}

	/**
	 * Matches the model's dimension whose number equals the enum's number. It returns the ids from
	 * the values of the map that loadFromCache returns, and an empty list when the model lacks
	 * that dimension.
	 */
	public static List<Long> getdimensionId(String model, DimTypesEnum type) {
		QFilter qf1 = new QFilter("model", "=", LongUtil.toLong(model));
		QFilter qf2 = new QFilter("number", "=", type.getNumber());
		QFilter[] qfs = new QFilter[] { qf1, qf2 };
		List<Long> list = new ArrayList<>(10);
		for (DynamicObject dyn : BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id", qfs).values()) {
			list.add(dyn.getLong("id"));
		}
		return list;
	}

	/**
	 * Orders the children of parentselectid by ascending dseq and reads the last row, so the
	 * result is the highest child sequence. For example, children at 1, 2 and 4 give 4; no
	 * children give 0.
	 */
	public static int getMaxDSeq(long parentselectid, String entityname) {
		QFilter fdimenId = new QFilter("parent", "=", parentselectid);
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "dseq", filters, "dseq");
		if (dcs != null) {
			if (dcs.size() == 0) {
				return 0;
			}
			return dcs.get(dcs.size() - 1).getInt("dseq");
		}
		return 0;
	}

	/**
	 * A blank id returns null without running a query. Entity tree members carry an extra
	 * cslscheme field, so the select list widens only for bcm_entitymembertree, compared ignoring
	 * case.
	 */
	public static DynamicObject getMemMsgById(String memId, String membermodel) {
		if (StringUtils.isBlank(memId)) {
			return null;
		}
		String selectFields = "id, name, number, isleaf, dimension.number, issysmember,longnumber,level";
		if("bcm_entitymembertree".equalsIgnoreCase(membermodel)) {
			selectFields = "id, name, number, isleaf, dimension.number, issysmember,longnumber,level,cslscheme";
		}
		QFilter qf1 = new QFilter("id", "=", LongUtil.toLong(memId));
		QFilter[] filters = new QFilter[] { qf1 };
		return QueryServiceHelper.queryOne(membermodel, selectFields, filters);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getDimensionNums(Long modelId) {
		// The number list is handed to GlobalCacheServiceHelper under a key built from the model
		// id, so each model gets its own entry; the lambda only describes how to build the list.
		return GlobalCacheServiceHelper.getOrLoadNode("getDimensionNums-" + modelId, () -> {
			QFilter qf = new QFilter("model", "=", modelId);
			DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number", qf.toArray(), null);
			List<String> list = new ArrayList<>();
			dcs.forEach(p -> list.add(p.getString("number")));
			return list;
		});
	}

	/**
	 * Returns the id only when exactly one row of the model has the parent number; zero matches or
	 * several matches both give 0. algoNmae is passed through as the query's algo key.
	 */
	public static long getParentId(long modelId, String entityName, String parentNum, String algoNmae) {
		long parentid =0;
		String selectFields = "id";
		QFilter filter1 = new QFilter("number", "=", parentNum);
		QFilter filter2 = new QFilter("model.id", "=", modelId);
		QFilter[] filters = new QFilter[]{filter1,filter2};
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoNmae, entityName, selectFields, filters, "");
		if(dcs!=null&&dcs.size()==1) {
			parentid= dcs.get(0).getLong("id");
		}
		return parentid;
	}
	
	/**
	 *  key shortnumber  value  <number, name, membermodel>
	 * @param modelId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Tuple<String, String, String>> getDimensionsInfo(Long modelId) {
		
		// A LinkedHashMap filled from a query ordered by dseq iterates in model order; for
		// example, Entity at dseq 1 comes before Account at dseq 2. Entries are keyed by short
		// number, so two rows with the same short number leave only the later one.
		return GlobalCacheServiceHelper.getOrLoadNode("getDimensionsInfo-" + modelId, () -> {
			Map<String, Tuple<String, String, String>> shortNumber2NumberName = new LinkedHashMap<>(16);
			QFilter qf = new QFilter("model", "=", modelId);
			DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "shortnumber,number,name,membermodel", qf.toArray(), "dseq");
			dcs.forEach(p -> shortNumber2NumberName.put(p.getString("shortnumber"),new Tuple<>(p.getString("number"), p.getString("name"), p.getString("membermodel"))));
			return shortNumber2NumberName;
		});
	}
	
	/**
	 * Each pair names a dimension and a member. The dimension becomes both a filter and a select
	 * field, the money measure is requested, and the result is capped at one row. The answer is
	 * therefore whether any cube data exists for that member combination, without reading more
	 * than a single record.
	 */
	public static boolean ifMemberExistMDData(String cube,PairList<String, String> dim) {
		SQLBuilder sql = new SQLBuilder(cube);
		for (Pair<String, String> pair : dim) {
			sql.addFilter(pair.p1,pair.p2);
			sql.addSelectField(pair.p1);
		}
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		sql.setTop(1);
		MDResultSet set = OlapServiceHelper.queryData(sql);
		if(set.next()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Maps entity member numbers to names within the model. Shared storage rows are not filtered
	 * out, so a number with several rows keeps the name of the last row read.
	 */
	public static Map<String,String> getOrgNameByNum(long modelid, String[] numbers) {
		QFilter qf1 = new QFilter("number", "in", numbers);
		QFilter qf2 = new QFilter("model", "=", modelid);
		QFilter[] filters = new QFilter[] { qf1, qf2 };
		DynamicObjectCollection docs = QueryServiceHelper.query("bcm_entitymembertree", "name,number", filters);
		Map<String,String> map = new HashMap<>();
		for(DynamicObject obj : docs) {
			map.put(obj.getString("number"), obj.getString("name"));
		}
		return map;
	}

	/**
	 *   判断维度编码是否存在，不区分大小写模式
	 * @param number
	 * @param modelid
	 * @return
	 */
	public static boolean checkDimNumberExist(String number, long modelid) {
		if (getDimNumberEgnoreCase(number, modelid) == null) return false;
		return true;
	}

	/**
	 * Reads the model's dimension numbers from MemberReader's short-number map rather than from a
	 * query. It returns the stored spelling of the first case-insensitive match, for example
	 * "ACCOUNT" gives "Account". It returns null when nothing matches, which checkDimNumberExist
	 * turns into false.
	 */
	public static String getDimNumberEgnoreCase(String number, long modelid) {
		Collection<String> dimNums = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelid)).values();
		for (String realnumber : dimNums) {
			if (realnumber.equalsIgnoreCase(number)) return realnumber;
		}
		return null;
	}

	/**
	 *   获取维度下指定字段组合集合值
	 * @param modelid
	 * @param dimNumbers
	 * @param onlyLeaf
	 * @return
	 */
	public static Map<String, Map<String,Map<String,Object>>> getDimMemberInfoMap(long modelid, Map<String, List<String>> dimNumbers, boolean onlyLeaf) {
		Map<String, Map<String,Map<String,Object>>> result = new HashMap<>(dimNumbers.size());
		QFilter qFilter = new QFilter("model", "=", modelid);
		QFilter qFilter1 = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index);
		// onlyLeaf narrows the model filter to leaf members. qFilter is reused for every dimension
		// in the loop, so the restriction applies to all of them.
		if(onlyLeaf) qFilter.and("isleaf", "=", true);
		for(Map.Entry<String, List<String>> entry : dimNumbers.entrySet()) {
			String dim = entry.getKey();
			List<String> value = entry.getValue();
			String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
			Map<String,Map<String,Object>> dimInfo = new HashMap<>(16);
			// The field list is the list's toString with the brackets stripped; for example,
			// [number, name, isleaf] becomes "number, name, isleaf". The list must contain number
			// because each row is keyed by row.getString("number"). Each dimension queries its own
			// member entity, and try-with-resources closes the DataSet before the next dimension.
			try (DataSet dset = QueryServiceHelper.queryDataSet("bcm", entity, StringUtils.strip(value.toString(),"[]"), new QFilter[]{qFilter, qFilter1},null)) {
				while (dset.hasNext()) {
					Row row = dset.next();
					Map<String,Object> temp = new HashMap<>(value.size());
					for(String field : value) {
						temp.put(field, row.get(field));
					}
					dimInfo.put(row.getString("number"), temp);
				}
			}
			result.put(dim, dimInfo);
		}
		return result;
	}

	/**
	 * Restricted to user-defined member trees, so the id of a dimension with another member model
	 * yields null. The overload below collects the same ishide and hidedefaults pair for all such
	 * dimensions of the model, keyed by dimension id.
	 */
	public static DynamicObject getDimensionHideDefaultItem(Long dimensionId, Long modelId){
		String selectFields = "id,ishide,hidedefaults";
		QFilter qFilter = new QFilter("id", "=", dimensionId);
		qFilter.and("model", "=", modelId);
		qFilter.and("membermodel", "=", "bcm_userdefinedmembertree");
		return QueryServiceHelper.queryOne("bcm_dimension",selectFields,new QFilter[]{qFilter});
	}
	public static Map<Long,Pair<Boolean,String>> getDimensionHideDefaultItem(Long modelId) {
		String selectFields = "id,ishide,hidedefaults";
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("membermodel", "=", "bcm_userdefinedmembertree");
		DynamicObjectCollection docs = QueryServiceHelper.query("bcm_dimension",selectFields,new QFilter[]{qFilter});
		HashMap<Long, Pair<Boolean, String>> dimensions = new HashMap<>();
		for(DynamicObject obj : docs) {
			Pair<Boolean, String> pair = new Pair<Boolean, String>(obj.getBoolean("ishide"), obj.getString("hidedefaults"));
			dimensions.put(obj.getLong("id"), pair);
		}
		return dimensions;
	}

	/**
	 * Queries bos_org through ORM and flattens each org into a map of id (as decimal text), number
	 * and simplename, keeping query order.
	 */
	public static List<Map<String, String>> getOrgByFilter(QFilter[] filters) {
		ORM orm = ORM.create();
		List<DynamicObject> dcs = orm.query("bos_org", "id,number,simplename", filters);
		List<Map<String, String>> rootNodeList = new ArrayList<Map<String, String>>();
		Iterator<DynamicObject> orgIterator = dcs.iterator();
		while (orgIterator.hasNext()) {
			DynamicObject dyO = orgIterator.next();
			HashMap<String, String> mtree = new HashMap<>();
			mtree.put("id", String.valueOf(dyO.getLong("id")));
			mtree.put("number", dyO.getString("number"));
			mtree.put("simplename", dyO.getString("simplename"));
			rootNodeList.add(mtree);
		}
		return rootNodeList;
	}

	public static DynamicObjectCollection getOrgParents(Object modelId, String longnumber, boolean isInclude,String selectFields) {
		// The longnumber is split on "!" and the prefixes from two segments up to all but the last
		// are collected. For example, "A!B!C!D" gives "A!B" and "A!B!C", plus "A!B!C!D" when
		// isInclude is set. The first segment alone is never added, and the filter below also
		// drops a longnumber equal to "Entity".
		String [] orgNumbers = longnumber.split("!");
		List<String> list = new ArrayList<>(orgNumbers.length);
		String tmpStr = orgNumbers[0];
		for(int i = 1; i < orgNumbers.length - 1; i++) {
			tmpStr = tmpStr.concat("!").concat(orgNumbers[i]);
			list.add(tmpStr);
		}
		if(isInclude) list.add(longnumber);
		QFilter qcs = new QFilter("model", "=", LongUtil.toLong(modelId));
		qcs.and("longnumber", "in", list.toArray());
		qcs.and("longnumber", "!=", "Entity");
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",selectFields,new QFilter[]{qcs});
		return orgs;
	}

	/**
	 * id,model,usedinmenu,scope,permclass,creatorid,modifierld,dimension,
	 * hiden,defaultvalue,defaultvalueid,defaultnumber,createdate,modifydate
	 * @param modelId
	 * @param formId
	 * @param permClassId
	 * @param userId
	 * @return
	 */
	public static DynamicObjectCollection getDefaultValue(Long modelId, String formId, String permClassId, Long userId) {
		DynamicObjectCollection returnDoc = new DynamicObjectCollection();
		QFilter qcf = new QFilter("model", "=", modelId);
		QFilter qcf1 = new QFilter("usedinmenu", "=", formId);
		QFilter qcf2 = new QFilter("hiden", "=", false);
		QFilter qcf3 = new QFilter("scope", "=", "1");

		String selectProperties = "id,model,usedinmenu,scope,permclass,creatorid" +
				",modifierld,dimension,hiden,defaultvalue,defaultvalueid,defaultnumber,createdate,modifydate";
		DynamicObject[] root = BusinessDataServiceHelper.load("bcm_defaultvalue",
				selectProperties,new QFilter[]{qcf,qcf1,qcf2,qcf3},"createdate");
		// Only non-hidden scope-1 defaults for the form are loaded, oldest first by createdate.
		// Afterwards only the rows whose modifier equals userId are kept, so a null userId outside
		// global mode returns an empty collection.
		if (root != null && root.length > 0) {
			boolean isGlobal = ConfigServiceHelper.getBoolParam(modelId,"isGlobalDefaultValue");
			// in global mode the values of the earliest entry's modifier apply
			if (isGlobal) userId = root[0].getLong("modifierld.id");
			for (DynamicObject obj : root) {
				if (userId != null && userId == obj.getLong("modifierld.id")){
					returnDoc.add(obj);
				}
			}
		}
		return  returnDoc;
	}
	/**
	 * Sets the hiden flag on every default value of the dimension in the model, whatever its form
	 * or user, and saves them in one update call; nothing is saved when there are none.
	 */
	public static void updateHide(Long modelId, String dimNumber, Boolean isHide) {
		QFilter qcf = new QFilter("model", "=", modelId);
		QFilter qcf1 = new QFilter("dimension", "=", dimNumber);
		String selectProperties = "id,model,usedinmenu,scope,permclass,creatorid" +
				",modifierld,dimension,hiden,defaultvalue,defaultvalueid,defaultnumber,createdate,modifydate";
		DynamicObject[] oldData = BusinessDataServiceHelper.load("bcm_defaultvalue",selectProperties, new QFilter[]{qcf,qcf1});
		if (oldData != null && oldData.length != 0) {
			for(DynamicObject dy : oldData) {
				dy.set("hiden",isHide);
			}
			SaveServiceHelper.update(oldData);
		}
	}
	/**
	 * Keys are lower-cased dimension numbers, so a lookup key must be lower-cased too; "Entity" is
	 * stored as "entity". Rows arrive in dseq order, so when two numbers differ only by case, the
	 * one with the higher dseq wins.
	 */
	public static Map<String,Long> getNumberAndDimIDMap(long modelId) {
		Map<String,Long> numb2IdMap = new HashMap<>(16);
		QueryServiceHelper.query("bcm_dimension","number,id",new QFilter("model","=",modelId).toArray(),"dseq")
				.forEach(e -> numb2IdMap.put(e.getString("number").toLowerCase(),e.getLong("id")));
		return numb2IdMap;
	}
}
