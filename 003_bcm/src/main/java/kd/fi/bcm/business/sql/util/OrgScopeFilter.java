/*
 * Builds a QFilter that matches records visible to one org tree node, over a table whose orgsign
 * column holds an org id and scopeSign column holds a view-scope value. It finds every tree node
 * for the same member, their direct parents, their same-level siblings, and their leaf and
 * non-leaf ancestors derived from long numbers. Each group of ids is paired with the RangeEnum
 * values allowed for that relation, and the five conditions are ORed into the result.
 */
package kd.fi.bcm.business.sql.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 构建组织查看范围条件
 */
public class OrgScopeFilter {
	private String orgsign;
	private String scopeSign;

	public OrgScopeFilter(String orgsign, String scopeSign) {
		this.orgsign = orgsign;
		this.scopeSign = scopeSign;
	}

	public QFilter getFilter(long orgId) {
		// Reads the model and member of the requested node from the cache.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree",
				"member.id,model.id", new QFilter[] { new QFilter("id", "=", orgId) });
		long modelId = org.getLong("model.id");
		long memberid = org.getLong("member.id");
		// Every tree node bound to the same member, which includes the requested node and any
		// other placement of that member.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
				"id,longnumber,parent.id,isleaf", new QFilter[] { new QFilter("member", "=", memberid) });
		List<Long> directParentIds = new ArrayList<>();
		List<Long> orgIds = new ArrayList<>();
		List<String> unLeafLongnumbers = new ArrayList<>();
		List<String> leafLongNumbers = new ArrayList<>();
		List<String> longnumbers = new ArrayList<>();
		// These long numbers are excluded later, so the ancestor lookups never return the member's
		// own nodes.
		orgs.values().forEach(o -> longnumbers.add(o.getString("longnumber")));
		orgs.values().forEach(o -> {
			if (o.getBoolean("isleaf")) {
				leafLongNumbers.add(o.getString("longnumber"));
			} else {
				unLeafLongnumbers.add(o.getString("longnumber"));
			}
		});
		orgs.values().forEach(o -> directParentIds.add(o.getLong("parent.id")));
		orgs.values().forEach(o -> orgIds.add(o.getLong("id")));
		// 逐级截取长编码，得到所有上级节点的长编码
		Set<String> leafParentLongNums = new HashSet<>();
		Set<String> unLeafParentLongNums = new HashSet<>();
		for (String ln : leafLongNumbers) {
			// Builds every prefix of the long number; for example "A!B!C" yields "A", "A!B" and
			// "A!B!C", the last being the node itself.
			String[] nums = ln.split("!");
			StringBuilder sb = new StringBuilder();
			for (String num : nums) {
				sb.append(num);
				leafParentLongNums.add(sb.toString());
				sb.append('!');
			}
		}
		// Same prefix expansion for non-leaf nodes, kept in a separate set so their ancestors get
		// a different scope list.
		for (String ln : unLeafLongnumbers) {
			String[] nums = ln.split("!");
			StringBuilder sb = new StringBuilder();
			for (String num : nums) {
				sb.append(num);
				unLeafParentLongNums.add(sb.toString());
				sb.append('!');
			}
		}
		List<Long> levelOrgIds = new ArrayList<>();
		List<Long> leafParentIds = new ArrayList<>();
		List<Long> unLeafParentIds = new ArrayList<>();

		// Siblings share a parent with one of the member's nodes but are not those nodes.
		Map<Object, DynamicObject> levelOrgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id",
				new QFilter[] { new QFilter("parent", "in", directParentIds), new QFilter("id", "not in", orgIds) });
		// Ancestor lookup is limited to the same model, since long numbers from another model
		// could match.
		Map<Object, DynamicObject> leafParents = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id",
				new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("longnumber", "in", leafParentLongNums)
								.and(new QFilter("longnumber", "not in", longnumbers)) });
		Map<Object, DynamicObject> unLeafParents = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id",
				new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("longnumber", "in", unLeafParentLongNums)
								.and(new QFilter("longnumber", "not in", longnumbers)) });
		levelOrgs.values().forEach(o -> levelOrgIds.add(o.getLong("id")));
		leafParents.values().forEach(o -> leafParentIds.add(o.getLong("id")));
		unLeafParents.values().forEach(o -> unLeafParentIds.add(o.getLong("id")));

		// Records on the member's own nodes match when their scope is one of the own-node values.
		QFilter orgFilter = new QFilter(orgsign, "in", orgIds)
				.and(new QFilter(scopeSign, "in", getOwnScope()));
		QFilter directFilter = new QFilter(orgsign, "in", directParentIds)
				.and(new QFilter(scopeSign, "in", getDirectParentScope()));
		QFilter leafFilter = new QFilter(orgsign, "in", leafParentIds)
				.and(new QFilter(scopeSign, "in", getLeafAllParentScope()));
		QFilter unleafFilter = new QFilter(orgsign, "in", unLeafParentIds)
				.and(new QFilter(scopeSign, "in", getUnLeafAllParentScope()));
		QFilter levelFilter = new QFilter(orgsign, "in", levelOrgIds)
				.and(new QFilter(scopeSign, "in", getLevelScope()));

		// A record is visible when any of the five relation conditions holds.
		return orgFilter.or(directFilter).or(leafFilter).or(unleafFilter).or(levelFilter);
	}

	/**
	 * 当前节点的视图范围
	 */
	private List<Object> getOwnScope() {
		return Arrays.asList(RangeEnum.VALUE_10.getValue(), RangeEnum.VALUE_30.getValue(),
				RangeEnum.VALUE_50.getValue(), RangeEnum.VALUE_70.getValue());
	}

	/**
	 * 直接父节点的范围
	 */
	private List<Object> getDirectParentScope() {
		return Arrays.asList(RangeEnum.VALUE_20.getValue(), RangeEnum.VALUE_30.getValue());
	}

	/**
	 * 叶子节点所有 父节点的范围
	 */
	private List<Object> getLeafAllParentScope() {
		// Differs from the non-leaf ancestor list only in its third value.
		return Arrays.asList(RangeEnum.VALUE_40.getValue(), RangeEnum.VALUE_50.getValue(),
				RangeEnum.VALUE_90.getValue());
	}

	/**
	 * 非叶子节点所有 父节点的范围
	 */
	private List<Object> getUnLeafAllParentScope() {
		return Arrays.asList(RangeEnum.VALUE_40.getValue(), RangeEnum.VALUE_50.getValue(),
				RangeEnum.VALUE_110.getValue());
	}

	/**
	 * 同级节点的范围
	 */
	private List<Object> getLevelScope() {
		return Arrays.asList(RangeEnum.VALUE_60.getValue(), RangeEnum.VALUE_70.getValue());
	}
}
