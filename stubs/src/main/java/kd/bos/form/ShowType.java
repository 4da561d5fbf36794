// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, MainNewTabPage, NewTabPage, Floating, InContainer, ToolTips, InCurrentForm, NewWindow;
}
