/*
 * Keeps a spreadsheet-backed paper template's two models in the page cache: the template model as
 * a byte-serialized string and the spread model as JSON. getSpreadModel and getTemplateModel each
 * return their field if it is set. Otherwise they rebuild it from the cache, then from template
 * data or the form's custom parameter, or else build a new one, and write it back when the cache
 * was empty. getPageCache wraps the platform cache in a proxy registered as the view's IPageCache
 * service, and destory pushes the proxy's contents to the original cache and restores it. Cell
 * updates go both to the in-memory sheet and to the client spread control.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.resource.ResManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateSpreadKeyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public abstract class AbstractPaperTemplate extends SpreadBasePlugin implements ISpreadModelSupplier,ISupportPageCacheProxy {

	protected final String KEY_TEMPLATE_MODEL="paper_template_model";

	protected final String KEY_SPREAD_MODEL="KEY_SPREAD_MODEL";

	protected final String SPREAD_KEY= PaperTemplateSpreadKeyEnum.INTERNAL_TRANSACTION.getKey();

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,AbstractPaperTemplate.class);

	protected CommonPaperTemplateModel template;

	protected SpreadManager spread;

	@Override
	public String getSpreadKey() {
		return SPREAD_KEY;
	}

	@Override
	public SpreadManager getSpreadModel() {
		// The field only saves work within one plugin instance; the serialized copy in the page
		// cache is what later requests read.
		if( spread !=null ){
			return spread;
		}
		String spreadModelSerial = getPageCache().get(KEY_SPREAD_MODEL);
		Predicate<String> isEmpty = StringUtils::isEmpty;
		boolean hasCache = true;
		// With no cached JSON, a template plugin falls back to the template model's data; when
		// isTemplatePlugin returns false, the code goes straight to building a new spread.
		if(isEmpty.test(spreadModelSerial)){
			if(isTemplatePlugin()) {
				spreadModelSerial = getTemplateModel().getData();
			}
			// hasCache false means whatever spread is resolved below must be written back so the
			// next request finds it in the cache.
			hasCache=false;
		}
		if(!isEmpty.test(spreadModelSerial)){
			spread = JsonSerializerUtil.toSpreadManager(spreadModelSerial);
		}else{
			// buildSpreadManager already caches its result, so the later cacheSpreadModel call
			// writes the same JSON again.
			spread = buildSpreadManager();
		}
		if (!hasCache){
			cacheSpreadModel(spread);
		}
		return spread;
	}

	protected SpreadManager buildSpreadManager(){
		// The new spread is named after the template; repairTableRow adjusts its table rows before
		// it is stored in the field and the cache.
		SpreadManager spread = new SpreadManager(getTemplateModel().getName(),null);
		IntrTemplateHelper.repairTableRow(spread);
		this.spread = spread;
		getPageCache().put(KEY_SPREAD_MODEL,toSerialSpreadModel(spread));
		return spread;
	}

	public void cacheSpreadModel(){
		cacheSpreadModel(getSpreadModel());
	}

	@Override
	public void cacheSpreadModel(SpreadManager spread){
		getPageCache().put(KEY_SPREAD_MODEL,JsonSerializerUtil.toJson(spread));
	}

	public CommonPaperTemplateModel getTemplateModel(){

		if (template!=null){
			return template;
		}
		String serial =getPageCache().get(KEY_TEMPLATE_MODEL);
		Predicate<String> isEmpty = StringUtils::isEmpty;
		// Lookup order is page cache, then the form custom parameter, then a new model chosen by
		// spread key; only the first two are deserialized.
		if (isEmpty.test(serial)){
			serial = (String) getFormCustomParam(KEY_TEMPLATE_MODEL);
			if (!isEmpty.test(serial)){
				template = getTemplateModelFromSerial(serial);
			}else {
				template = newInstancePaperTemplate();
			}
			// Persisting here means later requests read the cache instead of the custom parameter.
			getPageCache().put(KEY_TEMPLATE_MODEL,toSerialTemplateModel(template));
		}else {
			// 每次从缓存取出的模板模型值都是一个全新的值
			template = getTemplateModelFromSerial(serial);
		}
		return template;
	}

	private CommonPaperTemplateModel newInstancePaperTemplate() {
		// INV and INTERNAL_TRANSACTION keys get an InnerTradeTemplateModel; every other key gets
		// the common model.
		PaperTemplateSpreadKeyEnum paperTemplateSpreadKeyEnum = PaperTemplateSpreadKeyEnum.getSpreadKeyEnumByKey(getSpreadKey());
		switch (paperTemplateSpreadKeyEnum ){
			case INV:
			case INTERNAL_TRANSACTION:{
				return new InnerTradeTemplateModel();
			}
			default:return new CommonPaperTemplateModel();
		}
	}

	protected Sheet getEffectiveSheet(){
		// Only the first sheet of the book is treated as the sheet being edited.
		return getSpreadModel().getBook().getSheet(0);
	}

	protected CommonPaperTemplateModel getTemplateModelFromSerial(String serial){
		return (CommonPaperTemplateModel)deSerializedBytes(serial);
	}

	protected String getTemplateModelSerial(){
		return toSerialTemplateModel(getTemplateModel());
	}

	protected  String getSpreadModelSerial(){
		return toSerialSpreadModel(getSpreadModel());
	}

	protected SpreadManager getSpreadModelFromSerial(String serial){
		return JsonSerializerUtil.toSpreadManager(serial);
	}

	protected String toSerialTemplateModel(CommonPaperTemplateModel template) {
		return toByteSerialized(template);
	}

	public String toSerialSpreadModel(SpreadManager spread){
		return JsonSerializerUtil.toJson(spread);
	}


	/**
	 * Because getTemplateModel returns the field once it is set, changes made to it only reach the
	 * cache through a call like this.
	 */
	protected void cacheTemplateModel(){
		getPageCache().put(KEY_TEMPLATE_MODEL,getTemplateModelSerial());
	}

	public void cacheTemplateModel(CommonPaperTemplateModel model){
		getPageCache().put(KEY_TEMPLATE_MODEL,toSerialTemplateModel(model));

	}

	private IPageCache pageCacheProxy = null;
	private IPageCacheProxy.PageCacheProxy proxy;
	/**
	 * 用代理包装页面缓存，并将代理注册为视图的IPageCache服务
	 * @return
	 */
	@Override
	public IPageCache getPageCache() {
		// The proxy is created once per plugin instance, and every later cache read or write in
		// this class goes through it.
		if (pageCacheProxy == null) {
			IPageCacheProxy.PageCacheProxy newProxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
			pageCacheProxy = newProxy.getProxy();
			proxy = newProxy;
			// Registering the proxy as the view's IPageCache service makes other code that
			// resolves the cache from the view share it.
			getView().addService(IPageCache.class, pageCacheProxy);
		}
		return pageCacheProxy;
	}

	@Override
	public void destory() {
		super.destory();
		// proxy is set only if getPageCache was called. After the parent teardown, pending values
		// are pushed, the original cache is registered again and the proxy's monitor data is
		// logged.
		if( proxy != null ) {
			forcePushCache();
			getView().addService(IPageCache.class, proxy.getOriginalPageCache());
			log.info(String.format("class[%s],bcm-pageCache-monitor-->%s",this.getClass().getSimpleName(), proxy.toJsonMonitor()));
		}
	}



	protected void forcePushCache(){
		if( proxy != null ){
			// The hook runs before the push, so values a subclass writes into the proxy there are
			// included.
			beforeDestroy();
			proxy.pushCache();
		}
	}

	/**
	 * 在代理缓存推送到原页面缓存之前调用，子类可按需覆盖
	 */
	protected void  beforeDestroy(){

	}

	protected boolean isTemplatePlugin(){
		// Subclasses return false to stop getSpreadModel from falling back to the template model's
		// data.
		return true;
	}

	protected void invokeJsUpdateCellValues(int row,int col,IntrField field) {
		// A null field clears the cell: null becomes both the server-side sheet value and the
		// value sent to the client.
		String msg = field==null?null: field.getName();
		getEffectiveSheet().getCell(row,col).setValue(msg);
		List<Map<String,Object>> cellValues = new ArrayList<>();
		cellValues.add(packedUpdateCellMap(row,col,msg));
		invokeSpreadUpdateValueMethod(cellValues);
	}


	protected void invokeSpreadUpdateValueMethod(List<Map<String,Object>> cellValues) {

		SpreadClientInvoker.invokeUpdataValueMethod(
			getClientViewProxy(),SPREAD_KEY,
			cellValues);

	}

	public Map<String,Object> packedUpdateCellMap(int row, int col, Object value) {
		Map<String,Object> valMap = new HashMap<>();
		// Each map describes one cell update as row, column and value under the UpdataValueMethod
		// keys that the client invoker sends.
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(),row);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(),col);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(),value);
		return valMap;
	}

	/** Whether the model has extended dimensions; with showTip a missing one is told to the user. */
	protected boolean checkIsExistExtDimension(long modelId, boolean showTip) {
		// The check only asks whether any bcm_dimension_ext row has its model equal to modelId.
		boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", new QFilter[]{new QFilter("model", "=", modelId)});
		if (!exists && showTip) {
			getView().showTipNotification(ResManager.loadKDString("当前体系没有扩展维度。", "AbstractPaperTemplate_0", "fi-bcm-formplugin", new Object[0]));
		}
		return exists;
	}
}
