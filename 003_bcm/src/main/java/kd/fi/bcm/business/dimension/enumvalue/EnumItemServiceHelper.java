/*
 * Reads enum types and their values and joins them to the dimension members that reference them.
 * queryDimensionEnumItem and queryEnumValue are plain queries. getEnumItemMapVlaues chains them to
 * group value rows under their enum type. getAllEnumDimensionMember uses that grouping to wrap
 * each member that carries a non-zero enumitem in a MemberEnum, keyed by dimension and member
 * number.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class EnumItemServiceHelper {

	/**
	 * 获取自定义维度枚举类型集合
	 * 
	 * @param modelId 模型id，非0时按模型查询
	 * @param dimensionId 维度id，模型id为0时按维度查询
	 * @return 枚举类型集合
	 */
	public static DynamicObjectCollection queryDimensionEnumItem(long modelId, long dimensionId) {
		QFBuilder filters = new QFBuilder();
		// When modelId is non-zero, dimensionId is ignored.
		if (modelId != 0) {
			filters.add("model", "=", modelId);
		} else {
			filters.add("dimension", "=", dimensionId);
		}
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name,datatype,dimension",
				filters.toArray());
		return dcs;
	}
	
	
	public static DynamicObjectCollection queryEnumValue(Set<Long> ids) {
		QFBuilder filters = new QFBuilder();
		filters.add("enumitemid", "in", ids);
		// Sorting by dseq returns the values of each type in sequence order, and the grouping
		// below keeps that order.
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumvalue",
				"id,enumvalue,masterid,enumitemid,name,datatype,dimension", filters.toArray(),"dseq");
		return dcs;
	}
	
    /**
     * 获取模型下的枚举维度类型Map
     * @return key 为枚举类型的字段id、value 为 一个 EnumItem 对象，里面存着该枚举的详细信息
     */
    public static Map<Long, EnumItem> getEnumItemMapVlaues(long modelId) {
		// With a non-zero modelId the dimension argument is unused; with modelId 0 the query
		// filters on dimension 0 instead.
		DynamicObjectCollection dcs = queryDimensionEnumItem(modelId,0L);
		Set<Long> ids = new HashSet<>();
		for (DynamicObject dc : dcs) {
			ids.add(dc.getLong("id"));
		}
		DynamicObjectCollection doc = queryEnumValue(ids);
		Map<Long, EnumItem> maps = new HashMap<>();
		for (DynamicObject dc : doc) {
			long enumitemid = dc.getLong("enumitemid");
			// The first row of a type creates its EnumItem, taking dimension, data type and name
			// from that value row rather than from the bcm_enumitem rows. Types with no value rows
			// never get an entry. Example: ids {10, 11} with rows (10,A),(10,B) give {10: [A,B]},
			// and 11 is absent.
			if (!maps.containsKey(enumitemid)) {
				EnumItem enumItem = new EnumItem(enumitemid, dc.getLong("dimension"), DataTypeEnum.valueOfBy(dc.getString("datatype")), dc.getString("name"));
				List<Enumvalue> enumvalues = new ArrayList<>();
				enumvalues.add(new Enumvalue(dc.getLong("id"), dc.getString("masterid"), dc.getString("enumvalue"), enumitemid));
				enumItem.setEnumvalues(enumvalues);
				maps.put(enumitemid, enumItem);
				continue;
			}
			Enumvalue enumvalue = new Enumvalue(dc.getLong("id"), dc.getString("masterid"), dc.getString("enumvalue"), enumitemid);
			maps.get(enumitemid).getEnumvalues().add(enumvalue);
		}
		return maps;
    }

    /**
     * 获取某模型下所有成员对应的枚举对象集合
     * @param modelId 模型id
     * @return key 为 维度编码|成员编码
     */
	public static Map<String,MemberEnum> getAllEnumDimensionMember(long modelId) {
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", modelId);
        // The enumitem != 0 condition keeps only members bound to an enum type.
        filters.add("enumitem", "!=", 0);
        DynamicObjectCollection scenes = QueryServiceHelper.query("bcm_scenemembertree", "id,number,dimension.id,dimension.number,enumitem", filters.toArray());
        DynamicObjectCollection accounts = QueryServiceHelper.query("bcm_accountmembertree", "id,number,dimension.id,dimension.number,enumitem", filters.toArray());
        DynamicObjectCollection changeTypes = QueryServiceHelper.query("bcm_changetypemembertree", "id,number,dimension.id,dimension.number,enumitem", filters.toArray());
        DynamicObjectCollection definedMems = QueryServiceHelper.query("bcm_userdefinedmembertree", "id,number,dimension.id,dimension.number,dimension,enumitem", filters.toArray());
		Map<Long, EnumItem> item2Values = getEnumItemMapVlaues(modelId);
		Map<String,MemberEnum> maps = new HashMap<>();
		// Order matters on overlap: a later collection's entry replaces an earlier one with the
		// same "dimNum|number" key.
		setMemEnumItem(scenes, item2Values, maps);
		setMemEnumItem(accounts, item2Values, maps);
		setMemEnumItem(changeTypes, item2Values, maps);
		setMemEnumItem(definedMems, item2Values, maps);
		return maps;
	}

    /**
     * @param memDynamicCollection 成员数据集
     * @param item2Values 枚举类型id到 EnumItem 的映射
     * @param maps 需要将成员数据的枚举类型数据装入该 maps 中
     */
    private static void setMemEnumItem(DynamicObjectCollection memDynamicCollection, Map<Long, EnumItem> item2Values, Map<String,MemberEnum> maps) {
        for (DynamicObject a : memDynamicCollection) {
            long id = a.getLong("id");
            long dimId = a.getLong("dimension.id");
            // Members whose enum type has no value rows are missing from item2Values and are
            // skipped.
            EnumItem enumItem = item2Values.get(a.getLong("enumitem"));
            if (enumItem != null) {
                DataTypeEnum dataTypeEnum = enumItem.getDataType();
                String dimNum = a.getString("dimension.number");
                String number = a.getString("number");
                MemberEnum memberEnum = new MemberEnum(id, number, dimId, dimNum, dataTypeEnum, enumItem);
                // The key joins dimension number and member number with "|", e.g. dimension X and
                // member M give "X|M".
                maps.put(dimNum + "|" + number, memberEnum);
            }
        }
    }

}
