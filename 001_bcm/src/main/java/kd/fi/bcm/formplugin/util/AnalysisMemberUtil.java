/*
 * Builds multi-line text for a cell's dimension intersection. For each dimension number and member
 * number in cellInfo, in the map's order, it writes one line: dimension, full-width colon, then
 * member number.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** 单元格交叉维度信息：每行“维度：成员编码 成员名称” */
public class AnalysisMemberUtil {

    public static String analyMember(long modelId, Cell cell, SpreadManager sm, Map<String, String> cellInfo) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, String> entry : cellInfo.entrySet()) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, entry.getKey(), entry.getValue());
            msg.append(entry.getKey()).append('：').append(entry.getValue());
            // The member name is added only when the lookup in the model finds a member that has a
            // name; otherwise the line ends with the number.
            if (member != null && member.getName() != null) {
                msg.append(' ').append(member.getName());
            }
            msg.append('\n');
        }
        return msg.toString();
    }
}
