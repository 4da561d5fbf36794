/*
 * Builds formula text in a StringBuilder that the CommonFormulaModel must already hold under the
 * condition key stringBuilder. appendXdmModel and appendMethod add to it in call order. The
 * generate methods read it back as plain text or as text without empty context-dimension
 * placeholders, or serialize the whole model into an X("...") call.
 */
package kd.fi.bcm.business.script;

import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class XdmExpressionGenerator {

    /**
     * 生成公式语句
     *
     * @return 公式语句
     */
    public static String generateFormulaExpression(CommonFormulaModel commonFormulaModel) {
        StringBuilder builder = (StringBuilder) commonFormulaModel.getCondition("stringBuilder");
        return builder.toString();
    }

    /**
     * 生成公式可执行函数
     * @return 公式计算函数
     */
    public static String generateFormulaFunction(CommonFormulaModel commonFormulaModel){
        return String.format("X(\"%s\")",ObjectSerialUtil.toByteSerialized(commonFormulaModel));
    }

    /**
     * 追加外部模型
     *
     * @param commonFormulaModel  公共模型
     * @param extModelNum         外部模型编号
     */
    public static void appendXdmModel(CommonFormulaModel commonFormulaModel, String extModelNum) {
        StringBuilder builder = (StringBuilder) commonFormulaModel.getCondition("stringBuilder");
        // E.g. appendXdmModel with M1 then appendMethod with sum and a,b yields
        // XDM['M1'].sum(a,b).
        builder.append(String.format("XDM['%s']", extModelNum));
    }

    /**
     * 追加方法调用
     *
     * @param methodName 方法名
     * @param params     参数
     */
    public static void appendMethod(CommonFormulaModel commonFormulaModel, String methodName, String params) {
        StringBuilder builder = (StringBuilder) commonFormulaModel.getCondition("stringBuilder");
        builder.append(".").append(String.format("%s(%s)", methodName, params));
    }

    /**
     * 生成去除空维度成员后的公式语句
     */
    public static String generateFormulaExpressionNotNullMember(CommonFormulaModel commonFormulaModel) {
        StringBuilder builder = (StringBuilder) commonFormulaModel.getCondition("stringBuilder");
        String expression = builder.toString();
        for (DimTypesEnum dimTypesEnum : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
            // For each context dimension, the text formatDim gives for it with a null member is
            // removed and the commas left behind are closed up, e.g. with X removed f(A,X,B)
            // becomes f(A,B) and f(X,B) becomes f(B).
            expression = expression.replace(ChkFormulaServiceHelper.formatDim(dimTypesEnum.getNumber(), null), "")
                    .replace(",,", ",")
                    .replace("(,", "(")
                    .replace(",)", ")");
        }
        return expression;
    }

}
