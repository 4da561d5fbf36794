/*
 * Turns raw input for one dimension into a set of member nodes, accepting a member id or text
 * matched by number, name or "name|number". resolveInputValue sends Long input to the id lookup
 * and text to fuzzy or exact matching, chosen by a context property. The fuzzy path builds
 * dimNodeTable on first use through initInputHandler, guarded by isInit. Every match ends in
 * searchDimMemberById, which memoises built nodes in id2MemberMap and calls the subclass hook
 * dealDimMemberNode for dimension-specific properties. number2IdMap and name2IdMap memoise
 * text-to-id results for the handler's lifetime, so a repeated input skips the member caches.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

public abstract class AbstractInputDimMemberHandler implements IInputHandler<Set<DimMemberNode>> {

    protected AdjustOperationContext ctx;

    protected final String dimNum;

    protected final String entitysign;

    //初始化场景数据缓存是否生成
    private boolean isInit = false;

    /**
     * Row key is the trimmed number, column key the trimmed name; one number or one name can map
     * to several members, and initInputHandler replaces the whole table.
     */
    protected Table<String/*编码*/, String/*名称*/, IDNumberTreeNode> dimNodeTable = HashBasedTable.create();

    //缓存每个字段id 对应的成员 避免重复通过中心层计算
    private final Map<Long, DimMemberNode> id2MemberMap = new HashMap<>(50);

    //缓存编码对应的id，避免通过编码查询多个成员后反复通过id构造DimMemberNode
    protected final Map<String/*编码*/, Set<Long>> number2IdMap = new HashMap<>(16);

    protected final Map<String/*名称*/, Set<Long>> name2IdMap = new HashMap<>(16);

    AbstractInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
        this.dimNum = dimNum;
        this.ctx = ctx;
        // The member entity sign is derived once from the dimension number and never changes for
        // this handler.
        this.entitysign = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
    }

    @Override
    public void initInputHandler() {
        //直接获取冲调场景中的全量成员树缓存
        this.dimNodeTable = CacheGenFactory.getTemporaryCache().getOrLoad(String.format("initInputHandler_%s_%s", getCtx().getModelId(), dimNum), () -> {
            Table<String, String, IDNumberTreeNode> dimNodeTable = HashBasedTable.create();
            Collection<IDNumberTreeNode> nodeList = MemberReader.getAllNodeByDimNum(dimNum, ctx.getModelNum());
            //排除共享成员，只按非共享成员匹配录入
            nodeList.stream().filter(node -> !node.isShare()).forEach(node -> dimNodeTable.put(node.getNumber().trim(), node.getName().trim(), node));
            return dimNodeTable;
        });
    }


    @Override
    public Set<DimMemberNode> resolveInputValue(Object inputValue) {
        // Null or blank input returns the immutable empty set, so callers must not add to the
        // result.
        if (inputValue == null || StringUtil.isEmptyString(inputValue.toString())) {
            return Collections.EMPTY_SET;
        }
        Set<DimMemberNode> result = new HashSet<>(6);
        // Only a Long takes the id path; an Integer or a numeric string is matched as text.
        if (inputValue instanceof Long) {
            //id:13112128  通过报表或集合直接选择的成员录入
            result.add(searchDimMemberById((Long) inputValue));
        } else if (isNeedFuzzyQuery()) {
            /** 支持按编码、名称或 名称|编码 方式录入
             * **/
            result.addAll(fuzzyQueryDimMember(inputValue.toString()));
        } else {
            result.addAll(accurateQueryDimMember(inputValue.toString()));
        }
        // Dropping the sentinel makes unresolved input give an empty set; for example, an unknown
        // id 42 yields notFoundNode, which is removed here.
        result.remove(DimMemberNode.notFoundNode);
        return result;
    }

    //传字符串模式时是否需要走模糊查询界面匹配的方式
    protected boolean isNeedFuzzyQuery() {
        // A missing property or any value other than Boolean.FALSE selects fuzzy matching; only an
        // explicit FALSE selects exact matching.
        return !Boolean.FALSE.equals(ctx.getProperty("isNeedFuzzyQuery"));
    }

    //精确查询维度成员
    private Set<DimMemberNode> accurateQueryDimMember(String input) {
        // Uses the untrimmed input as its key in number2IdMap, the same map the fuzzy number
        // search fills with trimmed keys, and never builds dimNodeTable.
        return number2IdMap.computeIfAbsent(input, key -> {
            IDNumberTreeNode inputNode = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), dimNum, input);
            return Collections.singleton(inputNode.getId());
        }).stream().map(this::searchDimMemberById).collect(Collectors.toSet());
    }

    //过滤查询维度成员
    private Set<DimMemberNode> fuzzyQueryDimMember(String input) {
        // Builds the table once before the first fuzzy match; the id and exact paths never trigger
        // it.
        if (!isInit) {
            initInputHandler();
            setInit(true);
        }
        Set<DimMemberNode> result = new HashSet<>(6);
        if (input.contains("|")) {
            // For "A|B", A is the name and B the number; members are found by number, then kept
            // only if their trimmed name equals A. Input ending in "|" with nothing after it
            // is looked up with an empty number.
            String[] name2number = input.split("\\|", -1);
            result.addAll(searchDimMemberByNum(name2number[1]));
            result.removeIf(p -> !p.getName().trim().equals(name2number[0].trim()));
        } else {
            // Without "|", number and name matches are joined, and the set keeps a member matched
            // both ways only once; for example, "1001" as the number of A and the name of B
            // returns both A and B.
            result.addAll(searchDimMemberByNum(input));
            result.addAll(searchDimMemberByName(input));
        }
        return result;
    }

    /**
     * The fallback id set found for the company dimension is not written back to number2IdMap,
     * which keeps the empty set, so the direct lookup repeats on every call with that number.
     */
    protected List<DimMemberNode> searchDimMemberByNum(String number) {
        //先判断场景缓存，没有在查询中心层缓存
        Set<Long> memIdSet = number2IdMap.computeIfAbsent(number.trim(), key -> dimNodeTable.row(number.trim()).values().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        //如果匹配我司维度没找到就在我司维度中按照编码查询
        if (memIdSet.isEmpty() && DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            IDNumberTreeNode node = BcmThreadCache.findMemberByNum(ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), number);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                memIdSet = Sets.newHashSet(node.getId());
            }
        }
        return memIdSet.stream().map(this::searchDimMemberById).collect(Collectors.toList());
    }

    protected List<DimMemberNode> searchDimMemberByName(String name) {
        // Names are matched through the table's columns; the company-dimension fallback compares
        // the untrimmed name exactly and takes only the first match from that member tree.
        Set<Long> memIdSet = name2IdMap.computeIfAbsent(name.trim(), key -> dimNodeTable.column(name.trim()).values().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        //如果匹配我司维度没找到就在我司维度中按照名称查询
        if (memIdSet.isEmpty() && DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            Optional<IDNumberTreeNode> first = MemberReader.getDimVariables("bcm_mycompanymembertree").values().stream().filter(e -> e.getName().equals(name)).findFirst();
            if (first.isPresent()) {
                memIdSet = Sets.newHashSet(first.get().getId());
            }
        }
        return memIdSet.stream().map(this::searchDimMemberById).collect(Collectors.toList());
    }



    protected DimMemberNode searchDimMemberById(Long memId) {
        // Not-found results are memoised as well, so a missing id is looked up only once. The show
        // style is null when the model has no style row for this dimension.
        return id2MemberMap.computeIfAbsent(memId, key -> {
            IDNumberTreeNode memNode = BcmThreadCache.findNodeById(ctx.getModelNum(), dimNum, memId);
            if (IDNumberTreeNode.NotFoundTreeNode != memNode) {
                DimMemberNode node = new DimMemberNode(memNode.getId(), memNode.getName(), memNode.getNumber());
                node.setLeaf(memNode.isLeaf());
                node.setStorageType(memNode.getStorageType());
                //按isshownumber、isshowname决定名称显示样式
                node.setShowStyleType(getDimShowTypeMap().get(dimNum));
                //但凡有特殊操作的一些属性，单独设置
                dealDimMemberNode(node,memNode);
                return node;
            }
            return DimMemberNode.notFoundNode;
        });
    }

    /**
     * 一些特殊属性需要处理的
     */
    protected abstract void dealDimMemberNode(DimMemberNode node,IDNumberTreeNode memNode);

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    private Map<String, Pair<Boolean, Boolean>> getDimShowTypeMap() {
        // Per-thread cache keyed by model number; one query loads every spread-style row of the
        // model into a map from dimension number to (show number, show name), with later rows for
        // the same dimension replacing earlier ones.
        return ThreadCache.get(ctx.getModelNum().concat("_").concat("adjustShowtype"), () -> {
            Map<String, Pair<Boolean, Boolean>> styleMap = new HashMap<>(16);
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", "dimension.number,isshownumber, isshowname", new QFilter("model", "=", ctx.getModelId()).toArray());
            for (DynamicObject spreadStyle : spreadStyles) {
                styleMap.put(spreadStyle.getString("dimension.number"), Pair.onePair(spreadStyle.getBoolean("isshownumber"), spreadStyle.getBoolean("isshowname")));
            }
            return styleMap;
        });
    }

    /**
     * Clearing the flag makes the next fuzzy lookup rebuild the table, but the memoised id and
     * member maps are kept.
     */
    public void setInit(boolean init) {
        isInit = init;
    }

    public boolean isInit() {
        return isInit;
    }
}
