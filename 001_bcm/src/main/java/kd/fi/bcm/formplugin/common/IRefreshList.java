package kd.fi.bcm.formplugin.common;

/** 可被其他页面通知刷新的列表 */
public interface IRefreshList {
    void refreshList();
}
