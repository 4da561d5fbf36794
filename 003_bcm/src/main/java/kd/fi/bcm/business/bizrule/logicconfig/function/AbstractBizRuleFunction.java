/*
 * Wraps the script body of one rule step with a header comment block and optional logging calls.
 * Each subclass produces the body through generateFunctionScript. generateJsScript is the entry
 * point: it writes the logic number, name and log-type description, then decides how to log from
 * the OutputLogEnum that outputLog maps to.
 */
package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;

/**
 * 函数抽象类
 **/
public abstract class AbstractBizRuleFunction implements BizRuleComponent, BizRuleFunction {

    protected String outputLog;
    protected String logicName;
    protected String logicNumber;

    public AbstractBizRuleFunction(String outputLog, String logicName, String logicNumber) {
        this.outputLog = outputLog;
        this.logicName = logicName;
        this.logicNumber =logicNumber;
    }

    /**
     * DEBUG_LOG places the body between two debug("...") calls that carry the logic name plus
     * BizRuleUtil texts. ALWAYS_LOG does the same with log("..."). Any other value emits the body
     * alone.
     */
    @Override
    public String generateJsScript() {
        OutputLogEnum outputLogEnum = OutputLogEnum.getEnumByType(outputLog);
        StringBuilder stringBuilder =new StringBuilder();
        // The three %s slots take the logic number, the logic name and the log description, in
        // that order, one per header line.
        stringBuilder.append(String.format("/**\n * "+BizRuleUtil.getDesc1()+" %s\n * "+BizRuleUtil.getDesc2()+" %s\n * "+BizRuleUtil.getDesc3()+" %s\n */\n",logicNumber,logicName,outputLogEnum.getDesc()));
        switch (outputLogEnum) {
            case DEBUG_LOG: {
                stringBuilder.append("debug(\"").append(logicName).append(BizRuleUtil.getDesc4()+"\");").append(System.lineSeparator())
                        .append(generateFunctionScript()).append(System.lineSeparator())
                        .append("debug(\"").append(logicName).append(BizRuleUtil.getDesc5()+"\");");
                break;
            }
            case ALWAYS_LOG: {
                stringBuilder.append("log(\"").append(logicName).append(BizRuleUtil.getDesc4()+"\");").append(System.lineSeparator())
                        .append(generateFunctionScript()).append(System.lineSeparator())
                        .append("log(\"").append(logicName).append(BizRuleUtil.getDesc5()+"\");");
                break;
            }
            default: {
                stringBuilder.append(generateFunctionScript());
            }
        }
        return stringBuilder.toString();
    }
}
