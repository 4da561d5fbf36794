/*
 * Prepares the conversion currencies and conversion paths used when checking source data between
 * the converting org and its trading orgs. initTheSameParentRelaMap must run first. It reads org
 * numbers from the result set, loads their long numbers under the check entity and finds each
 * pair's nearest common parent. It stores that parent's currency in theSameParentRelaMap and
 * stores the path, with each org's id and currency, in cvtPathMap. getCvtCurrency,
 * getCvtEntityPath and getAllCvtCurrency only read these two maps.
 */
package kd.fi.bcm.business.convert.convertor;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 准备核对源数据处理
 *
 */
public class CheckingDataHandler {
    private ICvtContext ctx;
    
    /** 穿透核对节点的获取折算币 key:组织number-交易组织number v:折算币 **/
    private HashMultimap<String, String> theSameParentRelaMap;
    
    /** 穿透核对节点的获取折算路径  **/
    private Map<String, Pair<String, Map<String, Pair<Long, String>>>> cvtPathMap;
    
    public CheckingDataHandler(ICvtContext ctx) {
        this.ctx = ctx;
        this.theSameParentRelaMap = HashMultimap.create();
        this.cvtPathMap = new HashMap<>(16);
    }
    
    /**
     * 初始化核对组织与交易组织相同父节点的关系映射
     * key:组织number-交易组织number
     * value:共同父组织的币种
     * @param rs
     */
    public void initTheSameParentRelaMap(IMDResultSet rs) {
        
        // A null or empty result set leaves both maps unchanged.
        if(rs==null || rs.getFetchSize()<=0) {
            return;
        }
        
        // Rewinds the cursor, since the set may already have been read before this call.
        rs.beforeFirst();
        Set<String> orgNums = new HashSet<>(rs.getFetchSize() * 2);
        int mycompanyIndex = rs.getMetaData().getColIndex(DimTypesEnum.MYCOMPANY.getNumber()); 
        while(rs.next()) {
            String orgNum = rs.getString(DimTypesEnum.ENTITY.getNumber());
            String innerCompanyNum = rs.getString(DimTypesEnum.INTERCOMPANY.getNumber());
            
            // Rows whose key is already in the map are skipped; the maps are fields, so a later
            // call only adds entries.
            if(this.theSameParentRelaMap.containsKey(orgNum + "-" + innerCompanyNum)) {
                continue;
            }
            
            orgNums.add(orgNum);
            orgNums.add(innerCompanyNum);
            if(mycompanyIndex>=0) {
                String myCompanyNum = rs.getString(DimTypesEnum.MYCOMPANY.getNumber());
                orgNums.add(myCompanyNum);
            }
        }
        // The converting org is added so its own long numbers come back from the same query.
        orgNums.add(this.ctx.getCvtOrgVo().number);
        
        
        HashMultimap<String, String> orgNumMapLongNum = queryEntiyLongNumber(orgNums, 
        	(ICheckContext)this.ctx.get("checking_ctx"));
        
        // key: 核对组织number-交易组织number, value: 共同父组织longnumber-核对组织longnumber
        HashMultimap<String, Pair<String, String>> org2InnerCompMap = HashMultimap.create();
        // The converting org may sit under several long numbers. Each one is paired with every
        // long number left after removeAll, which are those of the row orgs.
        Set<String> currOrgLongNums = new HashSet<>(orgNumMapLongNum.get(this.ctx.getCvtOrgVo().number));
        orgNumMapLongNum.removeAll(this.ctx.getCvtOrgVo().number);
        currOrgLongNums.forEach(currOrgLongNum -> {
            orgNumMapLongNum.entries().forEach(innerComp -> {
                String parentLongNum = getTheSameParentLongNum(currOrgLongNum, innerComp.getValue());
                // Pairs whose common parent comes out as the string Entity are not mapped.
                if(!"Entity".equals(parentLongNum)) {
                    //父组织longnumber-核对节点longnumber  -- 交易组织
                    org2InnerCompMap.put(this.ctx.getCvtOrgVo().number + "-" + innerComp.getKey(), 
                        Pair.onePair(parentLongNum, currOrgLongNum));
                }
            });
        });
        
        // One currency query covers all distinct common parents; orgCurrMap maps parent long
        // number to currency number.
        Map<String, String> orgCurrMap = queryEntityCurrencyByLongNum(new HashSet<>(
            org2InnerCompMap.values().stream().map(p -> p.p1).collect(Collectors.toList())), 
        this.ctx.getModelVo().id, this.ctx.getCvtYearVo().id, this.ctx.getCvtPeriodVo().id);
        org2InnerCompMap.entries().forEach(e -> {
            String pc = orgCurrMap.get(e.getValue().p1);
            theSameParentRelaMap.put(e.getKey(), pc);
            // The cvtPathMap key is converting org, trading org and currency joined by '-', the
            // same form getCvtEntityPath builds. The value holds the path from the parent's last
            // segment down to the org, plus the id and currency of the orgs found on it.
            cvtPathMap.put(e.getKey() + "-" + pc, Pair.onePair(
                trans2CvtPath(e.getValue().p1, e.getValue().p2), 
                queryOrgInfo(e.getValue().p1, e.getValue().p2, this.ctx.getCvtYearVo().id, 
                    this.ctx.getCvtPeriodVo().id, this.ctx.getModelVo().id)));
        });
    }
    
    /**
     * 查询实体的本位币
     * @param longNums
     * @return longnumber-币种number
     */
    public static Map<String, String> queryEntityCurrencyByLongNum(Collection<String> longNums, 
        long modelid, Long yearId, Long periodId){
        Map<String, String> orgCurrMap = new HashMap<>(16);
        // If several rows share a long number, the last one put wins.
        QFilter longNumQf = new QFilter("longnumber", "in", longNums);
        QFilter modelQf = new QFilter("model", "=", modelid);
        DynamicObjectCollection orgCurrencys = OrgCurrencyServiceHelper.getOrgsCurrency(
            new QFilter[] {longNumQf, modelQf}, yearId, periodId);
        orgCurrencys.forEach(c -> orgCurrMap.put(c.getString("longnumber"), c.getString("currency.number")));
        return orgCurrMap;
    }
    
    /**
     * 查询实体longnumber
     * @param entityNums
     * @param checkCtx
     * @return 交易组织number -所有 longnumber
     */
    public static HashMultimap<String, String> queryEntiyLongNumber(Collection<String> entityNums, ICheckContext checkCtx) {
        HashMultimap<String, String> orgNumMapLongNum = HashMultimap.create();
        QFBuilder qf = new QFBuilder();
        qf.add("number", "in", entityNums);
        qf.add("model", "=", checkCtx.getModel().p1);
        
        // Only descendants of the check entity match: the prefix is getSecondLongNumber of the
        // entity's long number for a company check, else the entity's own long number, followed by
        // '!%'.
        qf.add("longnumber", "like", (checkCtx.isCompany() ? 
            EntityServiceHelper.getSecondLongNumber(checkCtx.getEntity().p3) : 
            checkCtx.getEntity().p3) + "!%");
        
        // A multimap is used because one number can have several long numbers in the tree.
        BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number,longnumber", qf.toArray())
        .values().forEach(c -> orgNumMapLongNum.put(c.getString("number"), c.getString("longnumber")));
        return orgNumMapLongNum;
    }
    
    /**
     * 获取穿透路径上各组织的id与币种信息
     * @param parentLongNum 共同父组织，即核对节点
     * @param cvtPathLongNum 以!分隔的组织longnumber，路径上的组织number取自其中
     * @param yearId
     * @param periodId
     * @return 组织number-{组织id-组织币种number}
     */
    public static Map<String, Pair<Long, String>> queryOrgInfo(String parentLongNum, String cvtPathLongNum, Long yearId, Long periodId, long modelId) {
    	
        QFBuilder qf = new QFBuilder();
        // Orgs are matched by number against each '!' segment of the path, with long-number
        // conditions on parentLongNum and the model id; the map is keyed by org number, so the
        // last row for a number wins.
        qf.add("number","in",cvtPathLongNum.split("!"));
        qf.and("longnumber","like",parentLongNum + "!%");
        qf.or("longnumber","=",parentLongNum);
        qf.and("model.id","=",Long.valueOf(modelId));
    	
        Map<String, Pair<Long, String>> map = new HashMap<>(16);
        OrgCurrencyServiceHelper.getOrgsCurrency(qf.toArray(), yearId, periodId)
        	.forEach(e -> map.put(e.getString("number"), Pair.onePair(e.getLong("id"), 
        			e.getString("currency.number"))));
        return map;
    }
    
    /**
     * 截取从父组织最后一级到该组织组成的节点路径
     * @param parentLongNum
     * @param orgLongNum
     * @return 节点路径，组织longnumber不长于截取位置时为空串
     */
    public static String trans2CvtPath(String parentLongNum, String orgLongNum) {
        // Example: parent "A!B", org "A!B!C!D" gives lastIndex 1, and substring(2) returns
        // "B!C!D". With no '!' in the parent, lastIndex is -1 and the whole org long number is
        // kept.
        int lastIndex = parentLongNum.lastIndexOf('!');
        String cvtPath = "";
        
        if(orgLongNum.length()>lastIndex) {
            cvtPath = orgLongNum.substring(lastIndex==-1?0:lastIndex+1);
        }
        return cvtPath;
    }
    
    /**
     * 获取两个组织最后一个相同父组织的longnumber
     * @param longNum1
     * @param longNum2
     * @return
     */
    public static String getTheSameParentLongNum(String longNum1, String longNum2) {
        // Example: "A!B!C" and "A!B!D" match at segments 0 and 1 and break at 2, so index is 1 and
        // the result is "A!B". If even the first segments differ, index stays 0 and the first
        // segment of longNum1 is still returned.
        String split = String.valueOf('!');
        String[] split1 = longNum1.split(split);
        String[] split2 = longNum2.split(split);
        
        int min = Math.min(split1.length, split2.length);
        int index = 0;
        for(int i=0; i< min; i++) {
            if(split1[i].equals(split2[i])) {
                index = i;
            }else {
                break;
            }
        }
        // When one long number is a prefix of the other, the result moves up one level. For
        // example, "A!B" and "A!B!C" match up to index 1 = min-1, so index drops to 0 and the
        // result is "A".
        if(index==min - 1 && min > 1) { //相等，即父子相等
            index--;
        }
        return String.join(split, Arrays.copyOf(split1, index + 1));
    }
    
    /**
     * 取核对节点与交易组织父组织相同的折算币
     * @return
     */
    public Set<String> getCvtCurrency(Row row){
        // HashMultimap.get returns an empty collection, not null, for an unknown key.
        String key = this.ctx.getCvtOrgVo().number + "-" + row.getString(DimTypesEnum.INTERCOMPANY.getNumber());
    	return this.theSameParentRelaMap.get(key);
    }
    
    /**
     * 获取穿透折算路径
     * @param row
     * @param currency 折算币
     * @return Pair p1:穿透折算路径 p2: 每个组织的币种信息
     */
    public Pair<String, Map<String, Pair<Long, String>>> getCvtEntityPath(Row row, String currency){
        String key = this.ctx.getCvtOrgVo().number 
            + "-" + row.getString(DimTypesEnum.INTERCOMPANY.getNumber()) 
            + "-" + currency;
    	// Null when no path was stored for this converting org, trading org and currency.
    	return this.cvtPathMap.get(key);
    }

	/**
	 * 获取全部折算币
	 * 
	 * @return
	 */
	public Set<String> getAllCvtCurrency() {
		// A new set, so changing it does not alter the map.
		return new HashSet<>(this.theSameParentRelaMap.values());
	}
}
