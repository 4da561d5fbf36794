// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String listFieldKey);

    int getVisible();

    void setVisible(int visible);

    void setCaption(kd.bos.dataentity.entity.LocaleString caption);

    void setHyperlink(boolean hyperlink);

    ListColumnContext getContext();
}
