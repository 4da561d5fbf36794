package kd.fi.bcm.formplugin.template.model;

public interface ISupportPageCacheProxy {
}
