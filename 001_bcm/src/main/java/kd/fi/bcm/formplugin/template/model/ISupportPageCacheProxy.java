/*
 * Lets helpers use the page cache without depending on the plug-in class.
 */
package kd.fi.bcm.formplugin.template.model;

import kd.bos.form.IPageCache;

/**
 * A plug-in whose page cache goes through a proxy; other helpers read the cache through it.
 */
public interface ISupportPageCacheProxy {
    IPageCache getPageCache();
}
