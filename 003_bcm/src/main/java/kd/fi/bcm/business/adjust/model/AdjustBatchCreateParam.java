/*
 * Plain holder of the options chosen for batch creation: a scope value defaulting to 1, and flags
 * for which entry and working-paper kinds to create, all false until set. The setters store values
 * as given, without checks.
 */
package kd.fi.bcm.business.adjust.model;

/**
 * 批量生成调整单练习页签的参数
 */
public class AdjustBatchCreateParam {

    // 生成范围
    private int scope = 1;
    // 调整分录
    private boolean isCreateAdjust = false;
    // 抵销分录
    private boolean isCreateElim = false;
    // 通用底稿
    private boolean isCommonPaperSelected = false;
    // 长期投资单底稿
    private boolean isInvestTempSelected = false;
    // 投资表单据分录
    private boolean isInvSheetPaperSelected = false;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        // Any int is accepted here; what each scope value means is decided by the code that reads
        // it.
        this.scope = scope;
    }

    public boolean isCreateAdjust() {
        return isCreateAdjust;
    }

    public void setCreateAdjust(boolean createAdjust) {
        isCreateAdjust = createAdjust;
    }

    public boolean isCreateElim() {
        return isCreateElim;
    }

    public void setCreateElim(boolean createElim) {
        isCreateElim = createElim;
    }

    public boolean isCommonPaperSelected() {
        return isCommonPaperSelected;
    }

    public void setCommonPaperSelected(boolean commonPaperSelected) {
        isCommonPaperSelected = commonPaperSelected;
    }

    public boolean isInvestTempSelected() {
        return isInvestTempSelected;
    }

    public void setInvestTempSelected(boolean investTempSelected) {
        isInvestTempSelected = investTempSelected;
    }

    public boolean isInvSheetPaperSelected() {
        return isInvSheetPaperSelected;
    }

    public void setInvSheetPaperSelected(boolean invSheetPaperSelected) {
        isInvSheetPaperSelected = invSheetPaperSelected;
    }
}
