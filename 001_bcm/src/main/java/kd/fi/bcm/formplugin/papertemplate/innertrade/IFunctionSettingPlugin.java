package kd.fi.bcm.formplugin.papertemplate.innertrade;

public interface IFunctionSettingPlugin {
}
