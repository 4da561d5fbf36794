/*
 * Turns a business request's entity and currency member into the entity number and the concrete
 * currency number that data should be read under. The public overloads get the entity node from
 * the thread cache and pass it to getTransOrgAndCurbyOrgId. That method picks the currency from
 * the node or its parent, by currency member and process, and calls getOrgNumber, which maps the
 * entity through OrgRelaMembSupplier only for processes in p_CList. The batch methods build each
 * entity's own and parent currency maps and join them with a set of processes into one table.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.collections.CollectionUtils;

public class TransMemberUtil {

    /**
     * Processes summarised in the parent's currency; isPCByProcess and the DC branch of
     * getTransOrgAndCurbyOrgId read it. It holds everything in p_CList plus Rpt, IRpt and RAdj, so
     * those three take the parent currency but keep the entity's own number.
     */
    private static final List<String> pcProList = Collections.unmodifiableList(
            Arrays.asList(
                    // 集团常用流程+公式预算维度
                    "CCTotal", "CCADJ", "CC",
                    "EJE", "PRPT", "CADJ",
                    "ARPT", "ADJ", "Rpt",
                    "IRpt", "RAdj",
                    "TARPT", "TADJ", "TRpt",
                    // 特殊主体流程
                    "EIT", "ECF",
                    "EICA", "EOE",
                    "EOther"
            ));

    /**
     * Processes for which getOrgNumber and isSpecialEntity route the entity through
     * OrgRelaMembSupplier instead of using its own number.
     */
    private static final List<String> p_CList = Collections.unmodifiableList(
            Arrays.asList(
                    // 集团常用流程+公式预算维度
                    "CCTotal", "CCADJ", "CC",
                    "EJE", "PRPT", "CADJ",
                    "ARPT", "ADJ",
                    "TARPT", "TADJ", "TRpt",
                    // 特殊主体流程
                    "EIT", "ECF",
                    "EICA", "EOE",
                    "EOther"
            ));

    /**
     * Must stay index-aligned with NEProcess, because toNEProcess maps by position: ERpt to Rpt,
     * EIRpt to IRpt, ERAdj to RAdj.
     */
    private static final List<String> EProcess = Arrays.asList(
            "ERpt", "EIRpt", "ERAdj"
    );
    public static final List<String> NEProcess = Arrays.asList(
            "Rpt", "IRpt", "RAdj"
    );

    /***
     * @Description: 通过模型id、业务请求中的组织id、流程、货币、年、期间得到转化的组织和货币
     * @Param: <long> modelId
     * @Param: <long> orgId
     * @Param: <String> bpNum
     * @Param: <String> curNum
     * @Param: <long> fyearId
     * @Param: <long> periodId
     * @return: Pair<String, String> <组织编码，货币编码>
     **/
    @SDKMark
    public static Pair<String,String> transOrgAndCurbyOrgId(long modelId, long orgId, String bpNum, String curNum, long fyearId, long periodId){
        // The model id is first turned into its number because the thread cache looks up entity
        // nodes by model number, dimension number and member id.
        String modelnumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode numberTreeNode = BcmThreadCache
                .findNodeById(modelnumber, DimTypesEnum.ENTITY.getNumber(), orgId);
        return getTransOrgAndCurbyOrgId(numberTreeNode,modelId,bpNum,curNum);
    }


    public static Pair<String,String> transOrgAndCurbyOrgId(String modelNum, long orgId, String bpNum, String curNum, long fyearId, long periodId){
        IDNumberTreeNode numberTreeNode = BcmThreadCache
                .findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), orgId);
        // Here the model id comes from the cached node instead, so both overloads hand the same
        // kind of arguments to getTransOrgAndCurbyOrgId.
        long modelId = numberTreeNode.getModelId();
        return getTransOrgAndCurbyOrgId(numberTreeNode,modelId,bpNum,curNum);
    }

    /***
     * @Description: 获取业务请求组织转出的组织编码和货币编码
     * @Param: <IDNumberTreeNode> numberTreeNode: 业务请求组织节点
     * @Param: <long> modelId: 模型id
     * @Param: <String> bpNum: 流程
     * @Param: <String> curNum: 货币
     * @return: Pair<String, String>: <组织编码,货币编码>
     **/
    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode numberTreeNode,long modelId,String bpNum,String curNum){
        String tagCurNum = null;
        String tagOrgNum = null;
        String orgNumber = numberTreeNode.getNumber();
        // A node without a parent is the top of the entity tree. Its number is kept, and when
        // CurrencyTool treats curNum as a translation currency, the node's own currency replaces
        // it.
        if (numberTreeNode.getParent() == null){
            // 本身是集团的情况
            tagCurNum = CurrencyTool.isTransCurrency(curNum) ? numberTreeNode.getCurrency() : curNum;
            tagOrgNum = orgNumber;
        }else if("Entity".equals(numberTreeNode.getParent().getNumber())){
            tagCurNum = ("DC".equals(curNum) || "EC".equals(curNum) || "PC".equals(curNum))
                    ? numberTreeNode.getCurrency() : curNum;
            tagOrgNum = TransMemberUtil.getOrgNumber(bpNum,numberTreeNode,modelId);
        }else if ("DC".equals(curNum)){
            // 如果是上级货币汇总流程，则组织取上级
            if (pcProList.contains(bpNum)){
                // Example for DC on a deeper node: process CC gives the parent's currency and the
                // mapped entity. Rpt gives the parent's currency but keeps the node's own number,
                // as Rpt is in pcProList but not in p_CList. A process outside pcProList gives the
                // node's own currency and number.
                tagCurNum = numberTreeNode.getParent().getCurrency();
                tagOrgNum = TransMemberUtil.getOrgNumber(bpNum,numberTreeNode,modelId);
            }else {
                tagCurNum = numberTreeNode.getCurrency();
                tagOrgNum = orgNumber;
            }
        }else if ("EC".equals(curNum)){
            // EC always resolves to the node's own currency, while the entity number still depends
            // on the process.
            tagCurNum = numberTreeNode.getCurrency();
            tagOrgNum = TransMemberUtil.getOrgNumber(bpNum,numberTreeNode,modelId);
        }else if ("PC".equals(curNum)){
            // A parent exists here because parentless nodes were taken by the first branch; PC
            // uses that parent's currency.
            tagCurNum = numberTreeNode.getParent().getCurrency();
            tagOrgNum = TransMemberUtil.getOrgNumber(bpNum,numberTreeNode,modelId);
        }else {
            // Any concrete currency number is passed through unchanged; only the entity may be
            // mapped.
            tagCurNum = curNum;
            tagOrgNum = TransMemberUtil.getOrgNumber(bpNum,numberTreeNode,modelId);
        }
        return new Pair<>(tagOrgNum,tagCurNum);
    }

    /***
     * @Description: 根据流程 筛选出不需要通过映射取实体的流程
     * @Param: <String> bpNum: 流程
     * @Param: <IDNumberTreeNode> numberTreeNode: 组织节点
     * @Param: <long> modelId: 模型id
     * @return: <String> 转换后的组织
     **/
    public static String getOrgNumber(String bpNum,IDNumberTreeNode numberTreeNode,long modelId){
        String tagOrgNum = null;
        String orgNumber = numberTreeNode.getNumber();
        // 不在这个集合中的流程,组织不用取实体
        if (!p_CList.contains(bpNum)){
            // For example Rpt is not in p_CList, so the node's number is returned without building
            // a supplier.
            tagOrgNum = orgNumber;
        }else {
            // For processes such as CC or EJE, a supplier is built from the node id, number and
            // model id and asked for the member related to this number; its answer is the result.
            OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(numberTreeNode.getId(), orgNumber, modelId);
            tagOrgNum = supplier.access(orgNumber);
        }
        return tagOrgNum;
    }


    /***
     * @Description: 根据组织和流程获取货币
     * @Param: <Set<Long>> orgIdSet: 组织id集合
     * @Param: <Set<String>> proNumSet: 流程编码集合
     * @Param: <String> modelnumber: 模型编码
     * @return: Table<Long, String, String> 组织id, 流程, 货币
     **/
    public static Table<Long, String, String> getCurrencyTableByOrgIdAndProNum(Set<Long> orgIdSet, Set<String> proNumSet, String modelnumber){
        Table<Long, String, String> orgProCurrencyTable = HashBasedTable.create();
        // A null or empty process set returns an empty table without looking up any entity.
        if (CollectionUtils.isNotEmpty(proNumSet)){
            // Both maps are built once before the loop and reused for every process, so the entity
            // lookups do not repeat per process.
            Map<Long, String> orgECCurrencyMap = getOrgECCurrencyByOrgId(orgIdSet, modelnumber);
            Map<Long, String> orgPCCurrencyMap = getOrgPCCurrencyByOrgId(orgIdSet, modelnumber);
            for (String proNum : proNumSet) {
                // Example: entities 10 and 20, where 20 is a top node, and processes CC and ERpt.
                // CC is in pcProList, so cells (10, CC) and (20, CC) get the parent currency, with
                // 20 falling back to its own. ERpt is not, so its cells get each entity's own
                // currency.
                if (TransMemberUtil.isPCByProcess(proNum)){
                    for (Map.Entry<Long, String> entry : orgPCCurrencyMap.entrySet()) {
                        Long orgId = entry.getKey();
                        // Entities whose currency is null get no cell, so callers must read a
                        // missing cell as no currency.
                        if (orgPCCurrencyMap.get(orgId) != null){
                            orgProCurrencyTable.put(orgId,proNum,entry.getValue());
                        }
                    }
                }else {
                    for (Map.Entry<Long, String> entry : orgECCurrencyMap.entrySet()) {
                        Long orgId = entry.getKey();
                        String value = entry.getValue();
                        if (value != null){
                            orgProCurrencyTable.put(orgId,proNum,value);
                        }
                    }
                }
            }
        }
        return orgProCurrencyTable;
    }


    /***
     * @Description: 根据组织id,得到本级货币
     * @Param: <Set<Long>> orgIdSet: 组织id集合
     * @Param: <String> modelnumber: 模型编码
     * @return: Map<Long, String>
     **/
    public static Map<Long, String> getOrgECCurrencyByOrgId(Set<Long> orgIdSet, String modelnumber){
        // A null or empty id set gives an empty map.
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orgIdSet)){
            for (Long orgId : orgIdSet) {
                IDNumberTreeNode numberTreeNode = BcmThreadCache
                        .findNodeById(modelnumber,DimTypesEnum.ENTITY.getNumber(),orgId);
                // Keyed by the found node's id and holding that node's own currency.
                result.put(numberTreeNode.getId(),numberTreeNode.getCurrency());
            }
        }
        return result;
    }


    /***
     * @Description: 根据组织id,得到上级货币
     * @Param: <Set<Long>> orgIdSet: 组织id集合
     * @Param: <String> modelnumber: 模型编码
     * @return: Map<Long, String>
     **/
    public static Map<Long, String> getOrgPCCurrencyByOrgId(Set<Long> orgIdSet, String modelnumber){
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orgIdSet)){
            for (Long orgId : orgIdSet) {
                IDNumberTreeNode numberTreeNode = BcmThreadCache
                        .findNodeById(modelnumber,DimTypesEnum.ENTITY.getNumber(),orgId);
                // A top node has no parent, so its own currency stands in, and every found entity
                // gets an entry.
                IDNumberTreeNode parent = numberTreeNode.getParent();
                if (parent != null){
                    result.put(numberTreeNode.getId(),parent.getCurrency());
                }else {
                    result.put(numberTreeNode.getId(),numberTreeNode.getCurrency());
                }

            }
        }
        return result;
    }

    /***
     * @Description: 判断流程是否上级货币汇总
     * @Param: <String> proNum: 流程编码
     * @return: boolean
     **/
    public static boolean isPCByProcess(String proNum){
        // Null or empty process numbers are never treated as parent-currency processes.
        if (StringUtils.isNotEmpty(proNum)){
            return pcProList.contains(proNum);
        }
        return false;
    }

    /***
     * @Description: 判断流程是否需要映射取实体
     * @Param: <String> proNum: 流程编码
     * @return: boolean
     **/
    public static boolean isSpecialEntity(String proNum){
        // Null or empty process numbers never count as needing the entity mapping.
        if (StringUtils.isNotEmpty(proNum)){
            return p_CList.contains(proNum);
        }
        return false;
    }

    /***
     * @Description: 特殊流程转为单体流程
     * @Param: <String> number: 流程编码
     * @return: <String> number: 流程编码
     **/
    public static String toNEProcess(String number) {
        // Anything outside EProcess, including null, is returned unchanged; for example EIRpt sits
        // at index 1 and becomes IRpt.
        if (EProcess.contains(number)) {
            return NEProcess.get(EProcess.indexOf(number));
        }
        return number;
    }
}
