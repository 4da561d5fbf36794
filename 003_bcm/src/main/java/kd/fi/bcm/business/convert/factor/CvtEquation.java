/*
 * Holds one conversion equation as a left factor and a right factor expression; both are set once
 * in the constructor and only read afterwards.
 */
package kd.fi.bcm.business.convert.factor;

/**
 * description: 表间转换等式，左边是因子，类型为{@link CvtFactor}, 右边是表达式因子{@link CvtFactorExpress}
 */
public class CvtEquation {
    private CvtFactor leftEquation;
    private CvtFactorExpress rightEquation;

    public CvtEquation(CvtFactor leftEquation, CvtFactorExpress rightEquation) {
        this.leftEquation = leftEquation;
        this.rightEquation = rightEquation;
    }

    public CvtFactor getLeftEquation() {
        return leftEquation;
    }

    public CvtFactorExpress getRightEquation() {
        return rightEquation;
    }
}
