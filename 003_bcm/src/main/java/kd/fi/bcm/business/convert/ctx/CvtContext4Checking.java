/*
 * Conversion context for checking runs. It initializes like the base context, with a null process
 * and no forcing, and reports isConvert4Checking as true.
 */
package kd.fi.bcm.business.convert.ctx;

/**
 * 用于期初变动类型差异底稿的折算
 */
@Deprecated
public class CvtContext4Checking extends CvtContext{

    public CvtContext4Checking(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
    }

    /**
     * Keeps the base initialization order unchanged.
     */
    @Override
    protected void initCondition() {
        super.initCondition();
    }

    /**
     * Returns true in this checking context.
     */
    @Override
    public boolean isConvert4Checking() {
        return true;
    }
}
