/*
 * Holds one mapping rule: the target member pairs, a map from each target dimension to its
 * RelationModel (the source members that feed it), and the mapped value, factor and floating-item
 * settings. getFilter and toString both walk the relation map to render the source-side condition,
 * while getSrcDims and getSrcMembers look up single relations. For floating or multi-value rules,
 * addDynaItem collects per-row dynamic items. isMatch, isleaf and getLeafMembs check source
 * numbers against the leaf members under a given parent member. Those leaves are loaded once per
 * thread into a static cache keyed by model, dimension and parent number.
 */
package kd.fi.bcm.business.integration.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.util.IntegrationUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.integration.RelationEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class MappingModel {
    private int dc;
    private List<Pair<String, String>> members;
    private Object value;
    private int factor;
    private boolean isfloat;
    private String floatItem;
    private String floatTxtItem;
    /**
     * dim, relation
     */
    private Map<String, RelationModel> relations;
    private String org;
    private String msg;
    private String dataFrom;
    private String dynaItemKey;
    private  String txtvalue;

    private String accessFormula;
    private String myCompany;
    private String sequence;

    /**
     * Leaves isfloat false and floatItem and floatTxtItem null, so isMultiValModel returns false
     * for objects built here unless setIsfloat or setFloatItem is called later.
     */
    public MappingModel(int dc, List<Pair<String, String>> members, Map<String, RelationModel> relations, int factor) {
        this.dc = dc;
        this.members = members;
        this.relations = relations;
        this.factor = factor;
    }
    public MappingModel(int dc, List<Pair<String, String>> members, Map<String, RelationModel> relations, int factor,boolean isfloat,
    		String floatItem, String floatTxtItem) {
        this.dc = dc;
        this.members = members;
        this.relations = relations;
        this.factor = factor;
        this.isfloat=isfloat;
        this.floatItem = floatItem;
        this.floatTxtItem = floatTxtItem;
    }

    public int getDc() {
        return dc;
    }

    public List<Pair<String, String>> getMembers() {
        return members;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setRelations(Map<String, RelationModel> relations) {
        this.relations = relations;
    }

    /**
     * Returns the explicitly set org when non-empty; otherwise falls back to the second element of
     * the first member pair, so members must then hold at least one pair.
     */
    public String getOrg() {
        if (!StringUtils.isEmpty(this.org)) {
            return this.org;
        }
        return members.get(0).p2;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDataFrom() {
        return dataFrom;
    }

    public void setDataFrom(String dataFrom) {
        this.dataFrom = dataFrom;
    }

    public Object getValue() {
        return value;
    }

    public int getFactor() {
        return factor;
    }

    public String getAccessFormula() {
        return accessFormula;
    }

    public void setAccessFormula(String accessFormula) {
        this.accessFormula = accessFormula;
    }

    public boolean getIsfloat() {
        return isfloat;
    }

    public void setIsfloat(boolean isfloat) {
        this.isfloat = isfloat;
    }
    public String getFloatItem() {
        return floatItem;
    }
    public void setFloatItem(String floatItem) {
		this.floatItem = floatItem;
	}

    public String getfloatTxtItem() {
        return floatTxtItem;
    }
    public void setFloatTxtItem(String floatTxtItem) {
        this.floatTxtItem = floatTxtItem;
    }
  
    public Map<String, RelationModel> getRelations() {
        return relations;
    }

    /**
     * Joins the second element of each member pair with "&" and drops the first elements, e.g.
     * pairs (D1,E1) and (D2,A1) give "E1&A1".
     */
    public String getMembersString() {
        List<String> memberList = members.stream().map(e -> e.p2).collect(Collectors.toList());
        return String.join("&", memberList);
    }

    /**
     * Collects the source dimension for each given target dimension in argument order; dimensions
     * with no relation are skipped, so the result can be shorter than dims.
     */
    public List<String> getSrcDims(String... dims) {
        List<String> srcDims = new ArrayList<>();
        for (String dim : dims) {
            RelationModel m = relations.get(dim);
            if (m != null) {
                srcDims.add(m.getSrcDim());
            }
        }
        return srcDims;
    }

    public  String getTxtvalue() {
        return txtvalue;
    }


    public  void setTxtvalue(String txtvalue) {
        this.txtvalue = txtvalue;
    }
    
    /**
     * 根据单维度和目标成员列表, 获得对应的源成员列表
     *
     * @param dim
     * @param members
     * @return
     */
    public Map<String, List<String>> getSrcMembers(String dim, String... members) {
        // The map holds one relation per target dimension, so a member gets an entry only when it
        // equals that relation's target member; e.g. with relation member "A1", asking for
        // ("A1","A2") yields {A1: srcMembers} and A2 is absent. A dimension with no relation
        // yields an empty map.
        RelationModel model = relations.get(dim);
        Map<String, List<String>> result = new HashMap<>();
        for (String member : members) {
            if (model != null && member.equals(model.getMember())) {
                result.put(member, model.getSrcMembers());
            }
        }
        return result;
    }

    public String getMyCompany() {
        return myCompany;
    }

    public void setMyCompany(String myCompany) {
        this.myCompany = myCompany;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    /**
     * 生成一个filter，
     *
     * @return
     */
    public String getFilter() {
        // Each relation adds its source-dimension condition to the builder through
        // IntegrationUtil.addQFilter, and the resulting filters are joined with " and ".
        QFBuilder builder = new QFBuilder();
        this.relations.forEach((k, v) -> IntegrationUtil.addQFilter(builder, v.getSrcDim(), v.getRelation(), v.getSrcMembers()));
        QFilter[] filters = builder.toArray();
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters) {
            sb.append(f.toString()).append(" and ");
        }
        // Drops the trailing " and " (five characters); at least one filter must exist, otherwise
        // the end index is negative and substring throws.
        return sb.substring(0, sb.length() - 5);
    }

    @Override
    public String toString() {
        return String.format("members=%s\nrelation=%s\nvalue=%s\n", this.getMembersString(), this.getRelationString(), value);
    }

    private String getRelationString() {
        StringBuilder sb = new StringBuilder();
        // Renders each relation by kind: Equal as "Acct:1001", Between with the first two source
        // members, In with all of them comma-joined, Like with the first; any other relation
        // prints only the source dimension.
        this.relations.forEach((k, v) -> {
            sb.append(v.getSrcDim());
            RelationEnum re = v.getRelation();
            if (RelationEnum.Equal == re) {
                sb.append(':').append(v.getSrcMembers().get(0));
            } else if (RelationEnum.Between == re) {
                sb.append(" between (").append(v.getSrcMembers().get(0)).append(" - ").append(v.getSrcMembers().get(1)).append(')');
            } else if (RelationEnum.In == re) {
                sb.append(" in (").append(String.join(",", v.getSrcMembers())).append(')');
            } else if (RelationEnum.Like == re) {
                sb.append(" like ").append(v.getSrcMembers().get(0));
            }
            sb.append("; ");
        });
        // Trims the last "; " separator, so relations must not be empty here.
        return sb.substring(0, sb.length() - 2);
    }

    public String getDynaItemKey() {
        return dynaItemKey;
    }

    public void setDynaItemKey(String dynaItemKey) {
        this.dynaItemKey = dynaItemKey;
    }

    /***
     * 动态科目属性
     */
    public static class DynaItem{
        private String dynaItemKey;
        private String floatTxt;
        private Object value;
        private String myCompany;
        private String sequence;

        public String getDynaItemKey() {
            return dynaItemKey;
        }

        public String getFloatTxt() {
            return floatTxt;
        }

        public Object getValue() {
            return value;
        }

        public String getMyCompany() {
            return myCompany;
        }

        public String getSequence() {
            return sequence;
        }
    }

    public void addDynaItem(String dynaItemKey,Object value,String floatTxt,String myCompany,String sequence){
        // The list is created lazily, so getMultiDynaItems returns null until the first item is
        // added; items keep insertion order and duplicates are not merged.
        if(multiDynaItems == null){
            multiDynaItems = new ArrayList<>();
        }
        DynaItem item = new DynaItem();
        item.dynaItemKey = dynaItemKey;
        item.value = value;
        item.floatTxt = floatTxt;
        item.myCompany = myCompany;
        item.sequence = sequence;
        multiDynaItems.add(item);
    }

    public List<DynaItem> getMultiDynaItems() {
        return multiDynaItems;
    }

    private  List<DynaItem> multiDynaItems ;

    /***
     * 浮动映射，或浮动科目维度未指定目标成员时，生成多行动态科目数据
     * @return
     */
    public boolean isMultiValModel(){
        // True for any floating rule; otherwise true only when a floating item dimension is set
        // and its relation has an empty target member, and that relation must then exist in the
        // map.
        return isfloat || ( isfloat && getRelations().get(PresetConstant.PROCESS_DIM).getSrcMembers().get(0).equals("CS")) || ( StringUtils.isNotEmpty(floatItem)
                && StringUtils.isEmpty(getRelations().get(floatItem).getMember()));
    }

    /***
     * 维度未指定目标成员时不参与比较
     * @return
     */
    public boolean isDontCompare(String dim){
        // A non-empty dim must have a relation in the map; an empty or null dim returns false
        // before any lookup.
        return StringUtils.isNotEmpty(dim) && StringUtils.isEmpty(getRelations().get(dim).getMember());
    }

    /**
     * Per-thread cache of leaf member numbers keyed "modelId:dim:parentNumber"; entries are never evicted
     * and are shared by all instances on the thread.
     */
    private static ThreadLocal<Map<String,Set<String>>> dynaItemCache = ThreadLocal.withInitial(HashMap::new);

    /***
     * 判断输入的动态科目编码是属于动态科目维度成员范围
     * @param number
     * @param ctx
     * @return
     */
    public boolean isMatch(String number,IIntegrationContext ctx,boolean isFloatItem){
        // The parent number is the first source member of the floating item's relation, or of the
        // floating text item's relation when isFloatItem is false; the number is then checked
        // against the leaf set under that parent.
        String pNum = isFloatItem ? getRelations().get(floatItem).getSrcMembers().get(0) : getRelations().get(floatTxtItem).getSrcMembers().get(0);
        return isMatchedAndIsLeaf(isFloatItem ? floatItem : floatTxtItem,number,pNum,ctx);
    }

    /***
     * 判断输入的维度成员编码是属于维度成员范围
     * @param srcNum
     * @param ctx
     * @return
     */
    public boolean isleaf(String dim,String srcNum,IIntegrationContext ctx){
        // Passes the dimension number itself as the parent number, so the leaf set is the one
        // below the member whose number equals dim.
        return isMatchedAndIsLeaf(dim,srcNum,dim,ctx);
    }
    
    /***
	 * 1.判断源动态科目输入的维度成员编码是否属于匹配的动态科目维度成员范围 
	 * 2.判断映射匹配公式中制定的维度成员编码是明细成员
	 * @param dim
	 * @param srcNum
	 * @param pNum  
	 * @param ctx
	 * @return
	 */
    public boolean isMatchedAndIsLeaf(String dim,String srcNum,String pNum,IIntegrationContext ctx) {
    	// The key must be built exactly as in initLeafNumber and getLeafMembs, otherwise the
    	// lookup after initialization gets null and contains throws.
    	String cacheKey = ctx.getModel().p1 + ":" + dim + ":" + pNum;
    	initLeafNumber(dim, pNum, ctx);
    	return dynaItemCache.get().get(cacheKey).contains(srcNum);
    }
    
    /***
     * 取维度成员编码的叶子成员集合
     * @param dim
     * @param pNum
     * @param ctx
     * @return
     */
    public Set<String> getLeafMembs(String dim,String pNum, IIntegrationContext ctx){
    	String cacheKey = ctx.getModel().p1+":"+dim+":"+pNum;
    	initLeafNumber(dim, pNum, ctx);
    	// Returns the cached set itself, so any change the caller makes alters what later calls on
    	// this thread see.
    	return dynaItemCache.get().get(cacheKey);
    }
    
    private void initLeafNumber(String dim,String pNum, IIntegrationContext ctx) {
    	String cacheKey = ctx.getModel().p1+":"+dim+":"+pNum;
    	Map<String, Set<String>> map = dynaItemCache.get();
    	// On a miss, the parent member is loaded by number, dimension and model id, its children
    	// are fetched through TreeStructureServiceHelper.getChildByAssign, and their numbers are
    	// stored; later calls on the same thread reuse the set without querying.
    	if (!map.containsKey(cacheKey)) {
    		Set<String> multiIncludeDynaItemNums = new HashSet<>();
    		DynamicObject member = BusinessDataServiceHelper.loadSingle(IntegrationUtil.getDimMembEntityNumByDimNum(dim), "id",
    				new QFBuilder().add("number", "=", pNum).add("dimension.number", "=", dim).add("model.id", "=", ctx.getModel().p1).toArray());
    		List<SimpleItem> lst = TreeStructureServiceHelper.getChildByAssign(IntegrationUtil.getDimMembEntityNumByDimNum(dim), member.getLong("id"), ctx.getModel().p1, true);
    		lst.forEach(e -> multiIncludeDynaItemNums.add(e.number));
    		map.put(cacheKey,multiIncludeDynaItemNums);
    	}
    }
    
}
