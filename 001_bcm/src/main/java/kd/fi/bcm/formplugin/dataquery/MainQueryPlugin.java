/*
 * Provides the shared base for the data-query forms: it keeps a `QueryDataTabManger` per form and
 * persists it in the page cache, so result tabs survive from one request to the next. `initialize`
 * must build the cache wrapper before anything reads the manager. `getQueryDataTabManger` then
 * loads the manager lazily, and the reset methods change it and write it back. Subclasses add
 * their own controls and implement `setMsg`.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * sql/olap数据查询表单插件
 */
public abstract class MainQueryPlugin extends AbstractBaseFormPlugin implements DynamicPage{
    

    private boolean hideSql;
    /**
     * Copy held by this plugin instance and filled lazily; changes made to it reach later requests
     * only after `cacheQueryDataTabManger` stores it again.
     */
    private QueryDataTabManger queryDataTabManger;
    protected QueryDataTabMangerCache queryDataTabMangerCache;
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setPage(this.getView(), new Page());
        // True only when the custom parameter "hidesql" is exactly the text "true"; if it is
        // missing or has any other value, this stays false.
        hideSql="true".equals(getFormCustomParam("hidesql"));
    }
    @Override
    public void initialize() {
        super.initialize();
        // `getQueryDataTabManger` and `autoInCache` both dereference this wrapper, so it must
        // exist before either is called.
        queryDataTabMangerCache = new QueryDataTabMangerCache(getPageCache());
    }
    
    @Override
    public void afterBindData(EventObject e) {
    	
    }
    
    protected QueryDataTabManger getQueryDataTabManger() {
        if (queryDataTabManger != null) {
            return queryDataTabManger;
        }
        // Falls back to the copy in the page cache. If nothing is stored yet, it creates an empty
        // manager, which is not cached until `cacheQueryDataTabManger` runs.
        queryDataTabManger = queryDataTabMangerCache.getQueryDataTabManger();
        if(queryDataTabManger == null){
            queryDataTabManger = new QueryDataTabManger();
        }
        return queryDataTabManger;
    }
    
    protected void autoInCache(String identity, Object object) {
        // Removes any earlier value first. The four simple types are stored as text (`Boolean`
        // true becomes "true"), and everything else as serialized bytes.
        queryDataTabMangerCache.remove(identity);
        if (object instanceof String || object instanceof Boolean
                || object instanceof Integer || object instanceof Double) {
            queryDataTabMangerCache.put(identity, String.valueOf(object));
        } else {
            queryDataTabMangerCache.put(identity, ObjectSerialUtil.toByteSerialized(object));
        }
    }
    
    protected void cacheQueryDataTabManger() {
        if(!ObjectUtils.isEmpty(this.getQueryDataTabManger())) {
            queryDataTabMangerCache.cacheQueryDataTabManger(this.getQueryDataTabManger());
        }
    }
    
    @Override
    public long getModelId() {
        // Only entities with a "model" property have a model. An empty "model_id" yields 0;
        // otherwise its text is parsed as a long.
        if (getModel().getDataEntity().getDataEntityType().getProperties().containsKey("model")) {
            Object id = getValue("model_id");
            return ObjectUtils.isEmpty(id) ? 0l : Long.parseLong(id.toString());
        }
        return 0l;
    }
    
    @Override
    public String getModelNumber() {
        if (getModel().getDataEntity().getDataEntityType().getProperties().containsKey("model")
                && getValue("model") != null) {
            return ((DynamicObject) getValue("model")).getString("number");
        }
        return "";
    }

    protected void resetOlapPage() {
        // Resets the OLAP result state and then re-caches the manager, so the cleared state also
        // holds on the next request.
        getQueryDataTabManger().resetOlapExcute(getView());
        cacheQueryDataTabManger();
    }
    
    protected void resetSqlPage() {
        getQueryDataTabManger().resetSqlExecute(getView());
        cacheQueryDataTabManger();
    }
    
    // 页面缓存接口输出
    @Override
    public boolean needCache() {
        return false;
    }
    
    public boolean isHideSql(){
        return hideSql;
    }
    
    abstract void setMsg(String text);
    
}
