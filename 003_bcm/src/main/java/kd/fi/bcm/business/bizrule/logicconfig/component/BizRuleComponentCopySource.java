/*
 * Holds the copy-source dimension selections of a business rule and renders them as a
 * comma-separated list of dimension@member pairs. The map comes from the constructor or setter and
 * is stored by reference, so add writes into the caller's map. generateJsScript validates first,
 * and validation throws rather than returning false when nothing is selected; isEmpty is the check
 * that does not throw.
 */
package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.collections.MapUtils;

/**
 * 复制来源 --公式组件
 *
 */
public class BizRuleComponentCopySource implements BizRuleComponent {
    /**
     * key:为复制来源维度
     * value:为维度值
     */
    private Map<String, String> dimMap;

    public BizRuleComponentCopySource(Map<String, String> dimMap) {
        this.dimMap = dimMap;
    }

    public void add(String dim, String member) {
        dimMap.put(dim, member);
    }

    public Map<String, String> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<String, String> dimMap) {
        this.dimMap = dimMap;
    }

    public boolean isEmpty() {
        return dimMap == null || dimMap.isEmpty();
    }

    @Override
    public String generateJsScript() {
        if (valid()) {
            StringJoiner stringJoiner = new StringJoiner(",");
            // Each entry becomes key@value in the map's iteration order; for example, {Entity=E1,
            // Account=A1} in that order yields Entity@E1,Account@A1.
            dimMap.forEach((k, v) -> stringJoiner.add(String.format("%s@%s", k, v)));
            return stringJoiner.toString();
        }
        return "";
    }

    @Override
    public boolean valid() {
        // A null or empty map raises KDBizException with the localized message, so this method
        // never returns false.
        if (MapUtils.isEmpty(dimMap)) {
            throw new KDBizException(
                    ResManager.loadKDString("复制来源不能为空，请至少选择一个维度", "BizRuleCopySource_0", "fi-bcm-business"));
        }
        return true;
    }
}
