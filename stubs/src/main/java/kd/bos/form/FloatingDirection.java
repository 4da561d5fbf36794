// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

public enum FloatingDirection {
    BottomRight, BottomLeft, TopRight, TopLeft;
}
