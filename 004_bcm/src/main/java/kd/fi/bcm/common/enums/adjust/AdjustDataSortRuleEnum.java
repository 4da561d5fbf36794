/*
 * Orders and numbers adjustment entry rows held as DynamicObjects, and each constant's int rule
 * selects the behaviour. reSort sorts by the existing dseq text, grouped first by groupnum under
 * GROUPSEQ_SORT, while genDseq writes fresh zero-padded dseq values and sorts by groupnum first
 * only under GROUP_SORT. Numbering rows with genDseq keeps a later text sort by dseq in numeric
 * order.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调整分录列表排序规则
 *
 */
public enum AdjustDataSortRuleEnum {
    NO_SORT(0),
    GROUPSEQ_SORT(1),
    SEQ_SORT(2),
    GROUP_SORT(3);


    private int sortRule;

    AdjustDataSortRuleEnum(int sortRule){
        this.sortRule=sortRule;
    }

    public int getSortRule() {
        return sortRule;
    }

    public void setSortRule(int sortRule) {
        this.sortRule = sortRule;
    }

    public Collection<DynamicObject> reSort(Collection<DynamicObject> list){
        if (sortRule==GROUPSEQ_SORT.getSortRule()){
            Comparator<DynamicObject> groupnumComparator = Comparator.comparing(dynamicObject -> dynamicObject.getString("groupnum"));
            Comparator<DynamicObject> dseqComparator = Comparator.comparing(dynamicObject -> dynamicObject.getString("dseq"));
            return list.stream()
                    .sorted(groupnumComparator.thenComparing(dseqComparator))
                    .collect(Collectors.toList());
        }
        if (sortRule==SEQ_SORT.getSortRule()){
            return list.stream()
                    .sorted(Comparator.comparing(dynamicObject -> dynamicObject.getString("dseq")))
                    .collect(Collectors.toList());
        }
        // Under NO_SORT and GROUP_SORT the input collection itself comes back, unsorted.
        return list;
    }

    public Collection<DynamicObject> genDseq(Collection<DynamicObject> list){
        Collection<DynamicObject> tempList;
        if (sortRule==GROUP_SORT.getSortRule()){
            tempList = list.stream()
                    .sorted(Comparator.comparing(dynamicObject -> dynamicObject.getString("groupnum")))
                    .collect(Collectors.toList());
        }else{
            tempList = list;
        }
        int seq=1;
        // The pad width is the digit count of the size: 12 rows give "2", the format "%02d" and
        // dseq values "01" to "12", so "02" sorts before "10" as text.
        String len = String.valueOf(String.valueOf(list.size()).length());
        for (DynamicObject dy:tempList){

            dy.set("dseq",String.format("%0"+len+"d", seq++));
        }
        return tempList;
    }
}
