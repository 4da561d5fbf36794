/*
 * Builds grouping keys for formulas on floating dimensions. Each GL dimension that the formula
 * yields is mapped to its floating dimension and to that dimension's current member, and then to
 * the matching GL members. The member combinations are joined into key strings. bcmDims and
 * bcmMems are parallel lists: the member at an index belongs to the dimension at the same index.
 */
package kd.fi.bcm.business.formula.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

/**
 * Description:公式归集包组的key
 */
public class PackKey implements IPackKey {
    private List<String> bcmMems;
    private List<String> bcmDims;

    public PackKey(List<String> bcmMems, List<String> bcmDims) {
        this.bcmMems = bcmMems;
        this.bcmDims = bcmDims;
    }

    /**
     * @param formula             当前公式
     * @param glDimToBcmDim       GL维度到BCM维度的对应关系
     * @param glDimBcmMem2GlMems  BCM成员与GL成员的对应关系，可能有多个
     */
    @Override
    public List<String> getKey(IFormula formula, Map glDimToBcmDim, HashMultimap glDimBcmMem2GlMems) {
        // The pair, starting with two empty lists, goes to generateFloatAcctDy. Its second list is
        // then read as the formula's GL dimensions.
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(formula.toString(), pair);
        List<String> glDims = pair.p2;
        List<String> result = new ArrayList<>(16);
        List<List<String>> gls = new ArrayList<>(10);
        //需要要将公式中的GL维放到动维的位置上，在GLDimToBcmDim中找到gl维度，在找到对应的动维，其这个被动维的index,根据index取到当前维度对应的成员
        for (String gl : glDims) {
            // An unmapped GL dimension (null) or a mapped one missing from bcmDims gives index -1,
            // which throws KDBizException naming that GL dimension.
            int index = bcmDims.indexOf(glDimToBcmDim.get(gl)); //获取动维所在在的位置
            if (index == -1) {//公式错了
                throw new KDBizException(String.format("%s dim not in float.", gl));
            }
            // The multimap key joins the GL dimension and the current member with a hyphen; for
            // example, GL "A" with member "M1" looks up "A-M1". Guava's get returns an empty set
            // for a missing key, never null. Copying from a HashSet leaves member order
            // unspecified.
            Set<String> glMemSet = glDimBcmMem2GlMems.get(gl + "-" + bcmMems.get(index));
            List<String> glMemList = Lists.newArrayList();
            glMemList.addAll(glMemSet);
            gls.add(glMemList);
        }
        List<List<String>> descartes = new ArrayList<>();
        AnalysisFormulaUtil.descartes(gls, descartes, 0, new ArrayList<>());
        for (List<String> descarte : descartes) {
            // Each combination from descartes becomes one key, with its members joined by "|"; for
            // example, [a, c] gives "a|c". Keys follow descartes' output order.
            result.add(String.join("|", descarte));
        }
        return result;
    }

    public List<String> getBcmMems() {
        return bcmMems;
    }

    public List<String> getBcmDims() {
        return bcmDims;
    }

}
