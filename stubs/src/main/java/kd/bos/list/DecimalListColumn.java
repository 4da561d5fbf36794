// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private String displayFormatString;
    private boolean noDisplayScaleZero;
    private boolean zeroShow;

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
