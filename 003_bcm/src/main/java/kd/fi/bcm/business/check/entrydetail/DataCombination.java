/*
 * Walks every cross combination of the given value arrays, taking one value from each array per
 * step, like an odometer. The constructor computes the total number of combinations. The caller
 * loops on hasNext and passes next a reusable array that is filled with the current combination.
 */
package kd.fi.bcm.business.check.entrydetail;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交叉排列，生成所有组合
 *
 */
public class DataCombination {
    private List<Object[]> list;
    private int[] dimIndexs;
    /**
     * The product of all array lengths, counted down once per next call; if any input array is
     * empty it starts at zero and hasNext is false from the outset.
     */
    private int totalCount = 0;

    public DataCombination(List<Object[]> data) {
        // 动态实现多层循环
        int sum = 1;
        for(Object[] aData:data){
            sum *= aData.length;
        }
        totalCount = sum;
        dimIndexs = new int[data.size()];
        list = data;
    }

    public boolean hasNext(){
        return totalCount>0;
    }

    /**
     * 交叉排列，滚动数
     */
    public void next(Object[] objects){
        if(objects.length != list.size()){
            throw new RuntimeException(ResManager.loadKDString("objects数据数组大小不一致", "DataCombination_0", "fi-bcm-business", new Object[0]));
        }
        // 赋值
        for(int i=0; i<objects.length;i++){
            // Copies the current combination before the indexes advance, so the first call yields
            // index zero of every array.
            objects[i] = list.get(i)[dimIndexs[i]];
        }

        // 进位
        int j = 0;
        // Index 0 changes fastest and carries into the next index when it wraps. For
        // [[a,b],[x,y,z]] the order is a x, b x, a y, b y, a z, b z, which is six calls.
        do {
            dimIndexs[j] = dimIndexs[j] + 1;
            if(dimIndexs[j] == list.get(j).length) {
                dimIndexs[j] = 0;
                j++;
            } else {
                break;
            }
        } while(j < dimIndexs.length );

        totalCount = totalCount -1;
    }

    /**
     * For example, [a, 1] becomes " a 1", with a space before each value.
     */
    public static String getString(Object[] objects) {
        StringBuilder sb = new StringBuilder();
        for (Object object : objects) {
            sb.append(' ');
            sb.append(object);
        }
        return sb.toString();
    }

}
