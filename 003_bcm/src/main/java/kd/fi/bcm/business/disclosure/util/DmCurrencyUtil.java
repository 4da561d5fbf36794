/*
 * Resolves, for each entity and process, the set of concrete currency numbers behind a requested
 * currency list. handleECDC walks entities, then processes, then currencies. It skips preset codes
 * that do not fit the entity, converts DC, EC and PC through TransMemberUtil and keeps other codes
 * as given. Results go into a MultiKeyMap keyed by entity number and process, merging sets when a
 * key repeats. The entitys and processs lists passed in are changed in place.
 */
package kd.fi.bcm.business.disclosure.util;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections4.map.MultiKeyMap;

public class DmCurrencyUtil {

    private final static String DC = "DC";
    private final static String EC = "EC";
    private final static String PC = "PC";
    private final static List<String> presetCurrencys = Lists.newArrayList(DC, EC, PC);

    /**
     * 拼接符号
     */
    public static final String ORG_RELA_SIGN = "_";

    private final static List<String> presetProcess = Lists.newArrayList("CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj");

    /**
     * 变动实体支持的流程
     */
    private final static List<String> changeentityprocess = Lists.newArrayList("ERpt", "EIRpt", "ERAdj", "Rpt", "IRpt", "RAdj");

    /**
     * 按实体和流程汇总转换后的币别
     */

    public static MultiKeyMap handleECDC(String cubeNumber, List<String> entitys, List<String> currencys, List<String> processs, Boolean bpall) {
        MultiKeyMap<String, Object> currencyresult = new MultiKeyMap();
        // The copy is taken before organizations are appended, so only the original entities are
        // iterated; appended ones only reach the caller's list.
        String[] myentitys = entitys.toArray(new String[]{});
        Set<String> addOrgs = new HashSet<>(entitys.size());
        // 带拼接符号的实体，追加其符号后的组织
        if (currencys.contains(DC) && bpall == Boolean.TRUE) {
            for (String entity : entitys) {
                if (entity.contains(ORG_RELA_SIGN)) {
                    int index = entity.indexOf(ORG_RELA_SIGN);
                    // Keeps the text after the first separator, e.g. "A_B" adds "B".
                    addOrgs.add(entity.substring(index + 1));
                }
            }
        }
        entitys.addAll(addOrgs);
        for (int i = 0; i < myentitys.length; i++) {
            // With no processes and bpall false, one empty process is added to the caller's list
            // so each entity is still handled once.
            if (processs.size() == 0 && bpall == Boolean.FALSE) {
                processs.add("");
            }
            for (String process : processs) {
                String enetitynumber = myentitys[i];
                Set<String> mycurency = new HashSet<>(currencys.size());
                for (String currencynumber : currencys) {
                    enetitynumber = myentitys[i];
                    IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(cubeNumber, enetitynumber);

                    // PC applies only to entities containing the separator, and under the preset
                    // processes so does DC.
                    if (PC.equalsIgnoreCase(currencynumber) && !enetitynumber.contains(ORG_RELA_SIGN)) {
                        continue;
                    }

                    if (presetProcess.contains(process) && DC.equalsIgnoreCase(currencynumber) && !enetitynumber.contains(ORG_RELA_SIGN)) {
                        continue;
                    }

                    if (presetCurrencys.contains(currencynumber.toUpperCase())) {
                        // 预置币别转换为实际币别
                        Pair<String, String> transCur = TransMemberUtil.transOrgAndCurbyOrgId(cubeNumber, entityNode.getId(), process, currencynumber, 0L, 0L);
                        if (transCur != null && StringUtils.isNotEmpty(transCur.p2)) {
                            mycurency.add(transCur.p2);
                        }
                    } else {
                        mycurency.add(currencynumber);
                    }

                    // 变动实体流程下的原币，改用实体节点编码
                    if (changeentityprocess.contains(process) && DC.equalsIgnoreCase(currencynumber) && enetitynumber.contains(ORG_RELA_SIGN)) {
                        // The result key switches to the member's own number, and the caller's
                        // list entry at the same index is replaced.
                        enetitynumber = entityNode.getNumber();
                        entitys.set(i, enetitynumber);
                    }

                }

                Object existing = currencyresult.get(enetitynumber, process);
                // 合并已有的币别
                if (Objects.nonNull(existing)) {
                    mycurency.addAll((Collection) existing);
                }
                // Empty sets are not stored, so an entity and process whose currencies were all
                // skipped get no entry.
                if (mycurency.size() > 0) {
                    currencyresult.put(enetitynumber, process, mycurency);
                }
            }
        }

        return currencyresult;
    }


}
