/*
 * Copies theme analysis records and their boards inside one transaction, and checks whether a
 * copied number already exists in a model. copyThemeAnalysisToNew deep-clones each given analysis,
 * gives the clone a fresh global id and "_copy" suffixes, then queries the boards linked to the
 * source analysis and builds new board objects that point at the clone's id. Nothing is written
 * until every clone and board has been built. isExistNumberThemeAnalysis tests for the same
 * "_copy" suffix that the copy step appends, so a caller can detect a clash before copying.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class ThemeAnalysisServiceHelper {

    public static void copyThemeAnalysisToNew(List<DynamicObject> dyList) {
        List<DynamicObject> saveList = new ArrayList<>(2);
        List<DynamicObject> saveBoardList = new ArrayList<>(2);
        for (DynamicObject dynamicObject : dyList) {
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // The clone keeps the source's values, including the model reference read later for
            // the boards; its id is replaced next so the saved copy does not carry the source's
            // id.
            DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject);
            long analysisId = GlobalIdUtil.genGlobalLongId();
            clone.set("id", analysisId);
            // For example, number "A01" becomes "A01_copy", which is the value
            // isExistNumberThemeAnalysis looks for.
            clone.set("number", clone.getString("number") + "_copy");
            clone.set("name", clone.getString("name") + "_copy");
            // 设置创建人为当前用户
            clone.set("creator", RequestContext.get().getCurrUserId());
            clone.set("createtime", new Date());
            saveList.add(clone);
            //查询拷贝看板,把看板也拷贝了
            QFilter boardfilter = new QFilter("model", "=", dynamicObject.get("model.id"));
            boardfilter.and("themeanalysis", "=", Long.valueOf(dynamicObject.getLong("id")));
            DynamicObjectCollection boardAnlysisList = QueryServiceHelper.query("far_themeanalysisboard",
                    "name,viewdata,defaultparam,sequence",
                    new QFilter[]{boardfilter}, "sequence");
            for (DynamicObject board : boardAnlysisList) {
                DynamicObject newBoard = BusinessDataServiceHelper.newDynamicObject("far_themeanalysisboard");
                // 复制新的实体数据
                newBoard.set("id", GlobalIdUtil.genGlobalLongId());
                // The board number is a newly generated id rather than the source board's number.
                newBoard.set("number", GlobalIdUtil.genGlobalLongId());// 编码需要全局唯一
                newBoard.set("name", board.getString("name"));
                // Links the board to the clone through analysisId, not to the source analysis.
                newBoard.set("themeanalysis", Long.valueOf(analysisId));
                newBoard.set("viewdata", board.getString("viewdata"));
                newBoard.set("defaultparam", board.getString("defaultparam"));
                // 设置看板的模型
                newBoard.set("model", Long.valueOf(clone.getLong("model.id")));
                newBoard.set("status", "C");
                newBoard.set("enable", "1"); //设置启用
                newBoard.set("masterid", GlobalIdUtil.genGlobalLongId());
                newBoard.set("createtime", TimeServiceHelper.now()); // 设置创建时间
                newBoard.set("creator", RequestContext.get().getCurrUserId()); // 设置创建人
                newBoard.set("modifier", RequestContext.get().getCurrUserId());
                newBoard.set("modifytime", TimeServiceHelper.now());
                newBoard.set("sequence", board.getInt("sequence"));
                saveBoardList.add(newBoard);
            }
        }
        // 保存拷贝的分析与看板
        try (TXHandle tx = TX.required()) {
            // Both saves share one transaction. A failure in either one marks a rollback and is
            // rethrown as KDBizException carrying the original message.
            try {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
                // The board save is skipped when none of the source analyses had boards.
                if (saveBoardList.size() > 0) {
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[]{}));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[]{});
            }
        }
    }

    /**
     * 检查copy编码是否已存在
     *
     * @param modelId
     * @param number
     * @return true 存在/false 不存在
     */
    public static boolean isExistNumberThemeAnalysis(Long modelId, String number) {
        // Searches only within the given model, for the number with "_copy" appended, and returns
        // true if any record matches.
        return QueryServiceHelper.exists("far_themeanalysis",
                new QFilter("number", "=", number + "_copy")
                        .and(new QFilter("model", "=", modelId)).toArray());
    }
}
