package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

public class PaperViewSwitchers {
}
