/*
 * Holds one validation check: the left and optional right expressions, their evaluated values and
 * the rule that compares them. The caller builds it from the parsed ExpressStatus objects. It then
 * runs setLeftresult and setRightresult against a CalculateService, which fill in numeric results,
 * text results or error messages. After that the caller reads isPass, getResult and getBalance. An
 * evaluation error on either side fails the check and becomes the balance text. A text value on
 * either side switches comparison from subtraction to text rules. forcePass overrides everything
 * in isPass.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.math.BigDecimal;
import java.util.Locale;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 校验对象
 */
public class ChkResultModel {

    /**
     * 左边值计算
     */
    private ExpressStatus leftstatus;
    /**
     * 右边值计算
     */
    private ExpressStatus rightstatus;

    /**
     * 左边结果
     */
    private BigDecimal leftresult;
    /**
     * 右边结果
     */
    private BigDecimal rightresult;
    /**
     * 数据方案
     */
    private long setid;

    /**
     * 临时Id
     */
    private long tmpid;
    /**
     * 原始左边公式
     */
    private String leftformla;
    /**
     * 原始右边公式
     */
    private String rightformula;

    /**
     * 左边公式 (临时用于解析计算)
     */
    private String leftformlatemp;
    /**
     * 右边公式(临时用于解析计算)
     */
    private String rightformulatemp;
    /**
     * 生效模式
     */
    private CHKCheckEffectEnum checkEffect;

    /**
     * 运算符
     */
    private CHKTypeEnum opera;
    /**
     * 允许误差
     */
    private double allowamount;
    /**
     * 公式模型
     */
    private ChkFormulaModel ckm;
    /**
     * 公式解析(处理文本)时，左边的值如果是文本类型需要记录这个值
     */
    private String lefttext;
    /**
     * 公式解析(处理文本)时，右边的值如果是文本类型需要记录这个值
     */
    private String righttext;

    /**
     * 左右的结果是否是文本
     */
    private boolean isText;
    /**
     * 是否强制通过
     */
    private boolean forcePass;

    /**
     * Message of an exception returned by evaluating the left side. When set, it decides isPass
     * and getBalance before any value is looked at.
     */
    private String leftFormulaErr;

    private String rightFormulaErr;

    /**
     * 校验过程
     */
    private String process;
    /**
     * 公式币别
     */
    private String currency;

    private String fulllformula;

    private String fullrformula;

    /**
     * When set and the check is text, the check passes only if the left text is "true" in any
     * case; the right side is ignored.
     */
    private boolean judge;

    /**
     * Builds a one-sided check; the right side and the operator stay unset.
     */
    public ChkResultModel(ExpressStatus leftstatus, String leftformlatemp, String leftformla,
                          long setid) {
        this.leftstatus = leftstatus;
        this.leftformlatemp = leftformlatemp;
        this.leftformla = leftformla;
        this.setid = setid;
    }

    public ChkResultModel(ExpressStatus leftstatus, ExpressStatus rightstatus,
                          String leftformlatemp,
                          String rightformulatemp, String leftformla, String rightformula,
                          int opera, long setid) {
        this(leftstatus, leftformlatemp, leftformla, setid);
        this.rightstatus = rightstatus;
        this.rightformulatemp = rightformulatemp;
        this.rightformula = rightformula;
        // The integer argument is an index into CHKTypeEnum, resolved once here.
        this.opera = CHKTypeEnum.getCHKTypeEnumByIndex(opera);
    }

    public CHKCheckEffectEnum getCheckEffect() {
        return checkEffect;
    }

    public void setCheckEffect(CHKCheckEffectEnum checkEffect) {
        this.checkEffect = checkEffect;
    }

    public String getLeftformlatemp() {
        return leftformlatemp;
    }

    public String getRightformulatemp() {
        return rightformulatemp;
    }

    /**
     * 不平衡值 左边-右边
     *
     * @return
     */
    public String getBalance() {
        // A left error wins over a right error. For numbers, the balance is left minus right in
        // plain notation, so 100.5 and 100 give "0.5". Both results must have been set before this
        // is called.
        if (StringUtils.isNotEmpty(leftFormulaErr) || StringUtils.isNotEmpty(rightFormulaErr)) {
            return StringUtils.isNotEmpty(leftFormulaErr) ? leftFormulaErr : rightFormulaErr;
        }
        if (isText) {
            //文本的情况，balacne直接返回null
            return null;
        }
        BigDecimal re = leftresult.subtract(rightresult);
        return re.toPlainString();
    }

    public CheckResultenum getResult() {
        // A failed check maps to FAIL, except under TipAndReport, where it is only REMIND. Any
        // other or unset effect gives null.
        if (CHKCheckEffectEnum.TipAndNotReport == getCheckEffect()) {
            if (isPass())
                return CheckResultenum.SUCCESS;
            return CheckResultenum.FAIL;
        } else if (CHKCheckEffectEnum.TipAndReport == getCheckEffect()) {
            if (isPass())
                return CheckResultenum.SUCCESS;
            return CheckResultenum.REMIND;
        } else if (CHKCheckEffectEnum.NoteAndReport == getCheckEffect()) {
            if (isPass())
                return CheckResultenum.SUCCESS;
            return CheckResultenum.FAIL;
        }
        return null;
    }

    public void setForcePass(boolean forcePass) {
        this.forcePass = forcePass;
    }

    public boolean isForcePass() {
        return forcePass;
    }

    /**
     * 是否通过
     *
     * @return
     */
    public boolean isPass() {
        // A forced pass wins even over evaluation errors.
        if (forcePass) {
            return true;
        }
        if (StringUtils.isNotEmpty(leftFormulaErr) || StringUtils.isNotEmpty(rightFormulaErr)) {
            return false;
        }

        if (isText) {
            if (judge) return lefttext != null && StringUtils.equals(Boolean.TRUE.toString(),lefttext.toLowerCase(Locale.ENGLISH));
            return isTextPass();
        }
        // Tolerance applies only to the comparisons that include equality, and it uses the
        // absolute value of allowamount. With left 100.5, right 100 and allowamount 1, re is 0.5.
        // EQUAL and LESS_EQUALS pass because 1 >= 0.5, while LESS_THAN fails because strict
        // operators ignore the tolerance.
        BigDecimal re = leftresult.subtract(rightresult);
        switch (opera) {
            case EQUAL:
                return re.compareTo(BigDecimal.ZERO) == 0
                        || BigDecimal.valueOf(getAllowamount()).abs().compareTo(
                        re.abs()) >= 0;
            case LARGE_THAN:
                return re.compareTo(BigDecimal.ZERO) > 0;
            case LARGE_EQUALS:
                return re.compareTo(BigDecimal.ZERO) >= 0
                        || BigDecimal.valueOf(getAllowamount()).abs().compareTo(
                        re.abs()) >= 0;
            case LESS_THAN:
                return re.compareTo(BigDecimal.ZERO) < 0;
            case LESS_EQUALS:
                return re.compareTo(BigDecimal.ZERO) <= 0
                        || BigDecimal.valueOf(getAllowamount()).abs().compareTo(
                        re.abs()) >= 0;
            case NOT_EQUALS:
                return re.compareTo(BigDecimal.ZERO) != 0;
            default:
                break;
        }
        return false;
    }

    /**
     * Equal texts pass for EQUAL, LARGE_EQUALS and LESS_EQUALS, unless they carry the
     * InvalidParamException text. Different texts pass only for NOT_EQUALS.
     */
    private boolean isTextPass() {
        //都不为空时 采用文本拼接比对方式
        if (lefttext != null && righttext != null) {
            if (lefttext.equals(righttext)) {
                return !lefttext.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ") &&  getResultByOpera();
            } else {
                return opera == CHKTypeEnum.NOT_EQUALS;
            }
        }
        //一边为空则判断另一边数字是否为null或空串 或者是0  这个判断不用管要哪个为空 只要有为空 另一个是以上4种中的一种 就满足条件
        if (isEmptyStringAndZero(lefttext, rightresult) || isEmptyStringAndZero(righttext, leftresult)) {
            // For example, an empty left text with a right number of 0 passes under EQUAL.
            return getResultByOpera();
        }
        // Reached when a text meets a non-zero number or non-empty text on the other side, so only
        // NOT_EQUALS passes.
        return opera == CHKTypeEnum.NOT_EQUALS;
    }

    /**
     * Outcome when both sides count as equal: true only for the operators that include equality.
     */
    private boolean getResultByOpera(){
        switch (opera) {
            case EQUAL:
            case LARGE_EQUALS:
            case LESS_EQUALS:
                return true;
            default:
                return false;
        }
    }

    private boolean isEmptyStringAndZero(String text, BigDecimal number) {
        // Zero is compared by value, so any BigDecimal equal to zero matches, whatever its scale.
        return  "".equals(text) && (number == null || number.compareTo(BigDecimal.ZERO) == 0);
    }

    public long getSetid() {
        return setid;
    }

    public CHKTypeEnum getOpera() {
        return opera;
    }

    /**
     * Evaluates the right ExpressStatus and stores the outcome by type. An Exception result
     * records its message and returns false. A String switches the check to text. A BigDecimal is
     * kept as is, and anything else is parsed from its toString. The method returns false only for
     * that error or for an ArithmeticException whose message mentions Division. Other arithmetic
     * errors return true with no value stored.
     */
    public boolean setRightresult(CalculateService service) {
        boolean is = true;
        Object express = null;
        try {
            express = service.evalExpress(this.rightstatus);
            if (express instanceof Exception) {
                rightFormulaErr = ((Exception) express).getMessage();
                return false;
            }
            if (express instanceof String) {
                isText = true;
                righttext = String.valueOf(express);
            } else if (express instanceof BigDecimal){
                rightresult = (BigDecimal) express;
            } else {
                rightresult = new BigDecimal(express.toString());
            }
        } catch (NumberFormatException e) {
            // A value that does not parse as a number is kept as text, which turns the whole check
            // into a text comparison.
            isText = true;
            righttext = String.valueOf(express);
        } catch (ArithmeticException e) { //除数为0导致的异常,此处不允许计算过程中有0除数
            if (e.getMessage().contains("Division")) {
                is = false;
            }
        } catch (NullPointerException e) {
            // A null evaluation result fails on toString and is treated as zero.
            rightresult = BigDecimal.ZERO;
        }
        return is;
    }

    public void setRightresult(BigDecimal rightresult) {
        this.rightresult = rightresult;
    }

    /**
     * Follows the same rules as setRightresult, applied to the left side. isText is shared, so
     * text on either side makes both sides compare as text.
     */
    public boolean setLeftresult(CalculateService service) {
        boolean is = true;
        Object express = null;
        try {
            express = service.evalExpress(this.leftstatus);
            if (express instanceof Exception) {
                leftFormulaErr = ((Exception) express).getMessage();
                return false;
            }
            if (express instanceof String) {
                isText = true;
                lefttext = String.valueOf(express);
            } else if (express instanceof BigDecimal){
                leftresult = (BigDecimal) express;
            } else {
                leftresult = new BigDecimal(express.toString());
            }
        } catch (NumberFormatException e) {
            isText = true;
            lefttext = String.valueOf(express);
        } catch (ArithmeticException e) { //除数为0导致的异常,此处不允许计算过程中有0除数
            if (e.getMessage().contains("Division")) {
                is = false;
            }
        } catch (NullPointerException e) {
            leftresult = BigDecimal.ZERO;
        }
        return is;
    }

    public void setLeftresult(BigDecimal leftresult) {
        this.leftresult = leftresult;
    }

    public BigDecimal getLeftresult() {
        return leftresult;
    }

    public BigDecimal getRightresult() {
        return rightresult;
    }

    public ExpressStatus getLeftstatus() {
        return leftstatus;
    }

    public ExpressStatus getRightstatus() {
        return rightstatus;
    }

    public String getLeftformla() {
        return leftformla;
    }

    public String getRightformula() {
        return rightformula;
    }

    public void setAllowamount(double allowamount) {
        this.allowamount = allowamount;
    }

    public double getAllowamount() {
        return allowamount;
    }

    public long getTmpid() {
        return tmpid;
    }

    public void setTmpid(long tmpid) {
        this.tmpid = tmpid;
    }

    public ChkFormulaModel getCkm() {
        return ckm;
    }

    public void setCkm(ChkFormulaModel ckm) {
        this.ckm = ckm;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getProcess() {
        return process;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFulllformula() {
        return fulllformula;
    }

    public void setFulllformula(String fulllformula) {
        this.fulllformula = fulllformula;
    }

    public String getFullrformula() {
        return fullrformula;
    }

    public void setFullrformula(String fullrformula) {
        this.fullrformula = fullrformula;
    }

    public boolean getJudge() {
        return judge;
    }

    public void setJudge(boolean judge) {
        this.judge = judge;
    }

    public boolean isText() {
        return isText;
    }
}
