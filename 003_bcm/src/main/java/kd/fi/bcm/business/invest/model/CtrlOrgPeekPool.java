/*
 * Holds the merge entities that share one control organization, each with a peek flag, and picks
 * one of them by peek flag, level and creation time.
 */
package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class CtrlOrgPeekPool {

    /**
     * Reverse of the natural order of creation time, so later values sort first.
     */
    private final static Comparator<MergeOrgNode> createDateComparator = Comparator.comparing(MergeOrgNode::getCreatedate).reversed();

    // 描述合并主体与是否穿透的关系 key:合并号  value: 是否穿透
    private final Map<String, Boolean> num2peekMap = new HashMap<>(16);

    // 描述合并主体与层级、创建时间的关系，通过层级、创建时间，按照特定规则找到同控穿透主体
    private List<MergeOrgNode> mergeOrgNodeList;

    public static CtrlOrgPeekPool getInstance() {
        return new CtrlOrgPeekPool();
    }

    public void setMergeIsPeek(String mergeNum, Boolean isPeek) {
        getNum2peekMap().put(mergeNum, isPeek);
    }

    public boolean containMergeNum(String mergeNum) {
        return getNum2peekMap().containsKey(mergeNum);
    }

    public void addMergeOrgNode(DynamicObject mergeOrg) {
        setMergeIsPeek(mergeOrg.getString("number"), Boolean.FALSE);
        getMergeOrgNodeList().add(new MergeOrgNode(mergeOrg.getString("number"), mergeOrg.getInt("level"), mergeOrg.getDate("createtime")));
    }

    public Map<String, Boolean> getNum2peekMap() {
        return num2peekMap;
    }

    public List<MergeOrgNode> getMergeOrgNodeList() {
        if (mergeOrgNodeList == null) {
            mergeOrgNodeList = new ArrayList<>(3);
        }
        return mergeOrgNodeList;
    }

    /**
     * @param totalscore  总分规则
     * @return 按照比对规则得出结果
     */
    public String findLegitimacyMergeOrg(Boolean totalscore) {
        // A single member is returned whatever its flag; the pool must hold at least one node for
        // get(0) below.
        if (getMergeOrgNodeList().size() == 1) {
            return getMergeOrgNodeList().get(0).getNumber();
        }
        List<MergeOrgNode> openPeekMergeNode = getMergeOrgNodeList().stream().filter(p -> num2peekMap.getOrDefault(p.getNumber(), Boolean.FALSE))
                .collect(Collectors.toList());
        // 没有开启穿透的合并主体时，从全部合并主体中选取
        if (openPeekMergeNode.isEmpty()) {
            openPeekMergeNode.addAll(getMergeOrgNodeList());
        }
        // Example with no peek flag on, A at level 3 created later and B at level 2 created
        // earlier: total score sorts lower level first, then later creation, and returns B;
        // otherwise the latest, A, is returned.
        if (totalscore) {
            Comparator<MergeOrgNode> levelComparator = Comparator.comparing(MergeOrgNode::getLevel);
            openPeekMergeNode.sort(levelComparator.thenComparing(createDateComparator));
        } else {
            openPeekMergeNode.sort(createDateComparator);
        }
        return openPeekMergeNode.get(0).getNumber() ;
    }

}
