package kd.fi.bcm.service;

import java.util.Map;

/**
 * Investment setting operations exchanging serialized string or map parameters and results.
 */
public interface InvestMsService {

    /**
     * Adds investment share relations from a serialized parameter string.
     */
    String addInvShareRela(String param);

    /**
     * Creates investment paper entries from map parameters and returns a result map.
     */
    Map<String, Object> createInvestPaperEntry(Map<String,Object> param);

    /**
     * 接口名称：复制上期投资实体
     * 适用场景：当前期间的投资实体需要复制上月已存在的投资设定数据
     * hierarchy 层级
     * yperiodFromCopy 上期期间
     * mperiodCurrent 当前期间
     * ratioRelationIds 控制比例设定
     * econInvesIds 经济性投资设定
     * nequityRelationIds 追加投资设定
     *{
     * 	  "msg": "提示信息",
     * 	  "success": true,
     * 	  "code": "状态码",
     * 	  "data":"",
     * 	  "id": "", -- 实体code
     *}
     */
    String copyFromAnotherPeriod(String param);

    /**
     * 接口名称：重新计算控制配比
     * 适用场景：更新控制比例
     *investId：投资设定ID
     *{
     * 	  "msg": "提示信息",
     * 	  "success": true,
     * 	  "code": "状态码",
     * 	  "data":"",
     * 	  "id": "", -- 集成scheme实体内码
     *}
     */
    String recalculateRatioRelation(String param);

    /**
     * 	接口名称：生成投资参数
     * 	分录计算方式：重新计算&继续计算
     * 	重新计算：删除原计算数据重新计算生成
     * 	继续计算：以投资参数档案中的数据为基础继续计算，如果ID一致替换原分录，ID无法匹配的作为新增参数追加
     * 	获取投资设定影响实体GET
     * {
     * 	  "msg": "提示信息",
     * 	  "success": true,
     * 	  "code": "状态码",
     * 	  "data":"",
     * 	  "id": "", -- 集成scheme实体内码
     *}
     */
    String generateInvestPaper(String param);
}
