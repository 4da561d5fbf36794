/*
 * Static readers for disclosure metadata: DM models, datasets, single- and multi-value dataset
 * formulas, variables and dataset-variable links. Each reader loads rows through
 * BusinessDataServiceHelper's cache with a fixed property list. Single-record getters return null
 * for an id rejected by LongUtil.isvalidLong. When showException is true, the default of the
 * one-argument overloads, they log the id and throw KDBizException with a localized message if no
 * row is found. Collection getters return an empty collection for null or empty input instead of
 * querying.
 */
package kd.fi.bcm.business.disclosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * <p>
 * 输入：参数（DM元数据 模型 数据集 维度 成员 变量 公式等）
 * 输出：DynamicObject(s)
 */

public class DMDataReader {

    private final static Log logger = LogFactory.getLog(DMDataReader.class);
    
    /**
     * Only the fields listed in these constants are requested from the cache. A caller that needs
     * another field has to add it to the matching list.
     */
    private final static String DM_MODEL_PROPERTIES = "id,name,number,status,modeltype,model.id,modelsourcetype,modifytime";
    private final static String DATASET_PROPERTIES = "id,number,name,type,status,chapterid,discmodel.id,discmodel.modelsourcetype,scope";
    private final static String DATASET_SINGLE_PROPERTIES = "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,orderby,groupby,top,asc,dataset.id,component.id,dimnum,membernum";
    private final static String DMMULTIVALUE_PROPERTIES = "id,number,name,formulatype,formulatext,dataset.discmodel.id,dataset.discmodel.modelsourcetype,single.id,single.dataset.id,single.dataset.name";

    public DMDataReader() {
    }
    
    //模型数据
    public static DynamicObject getModel(Long dmModelId){
    	// The one-argument form throws when the model is missing rather than returning null.
    	return getModel(dmModelId, true);
    }
    
    public static DynamicObject getModel(Long dmModelId, boolean showException){
    	DynamicObject dmModel = null;
    	// An invalid id returns null without throwing, even when showException is true.
    	if(!LongUtil.isvalidLong(dmModelId)){
    		return dmModel;
    	}
    	// Loaded by primary key from fidm_model.
    	dmModel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model", DM_MODEL_PROPERTIES);
    	if(showException && dmModel==null){
    		logger.error("dm modelId id not exist:"+dmModelId);
    		throw new KDBizException(ResManager.loadKDString("体系数据不存在！", "DMDataReader_0", "fi-bcm-business", new Object[0]));
    	}
    	return dmModel;
    }
    
    //数据集数据
    public static DynamicObject getDataSet(Long dsId){
    	return  getDataSet(dsId, true);
    }

    public static DynamicObject getDataSet(Long dsId, boolean showException){
    	DynamicObject ds = null;
    	if(!LongUtil.isvalidLong(dsId)){
    		return ds;
    	}
    	ds = BusinessDataServiceHelper.loadSingleFromCache(dsId, "fidm_dataset", DATASET_PROPERTIES);
    	if(showException && ds==null){
    		logger.error("dm dataset id not exist:"+dsId);
    		throw new KDBizException(ResManager.loadKDString("数据集数据不存在！", "DMDataReader_1", "fi-bcm-business", new Object[0]));
    	}
    	return ds;
    }
    
    //数据集(s)数据
    public static DynamicObject[] getDataSets(List<Long> dsIds){
    	DynamicObject[] list = new DynamicObject[0];
    	// Null or empty input returns an empty array without a query. Ids that match no row are
    	// simply absent from the result.
    	if (dsIds==null || dsIds.size()==0) {
    		return list;
    	}
    	QFilter qfilter = new QFilter("id", QCP.in, dsIds);
		list = BusinessDataServiceHelper.loadFromCache("fidm_dataset", DATASET_PROPERTIES, new QFilter[]{qfilter}).values().toArray(new DynamicObject[0]);
    	return list;
    }
    
    //数据集(单值)公式数据
    public static DynamicObject getSingleDS(Long dsId){
    	return getSingleDS(dsId, true);
    }

    public static DynamicObject getSingleDS(Long dsId, boolean showException){
    	DynamicObject ds = null;
    	if(!LongUtil.isvalidLong(dsId)){
    		return ds;
    	}
    	// Looks the formula row up by its dataset reference, not by its own id, so dsId here is a
    	// dataset id.
    	QFilter qfilter = new QFilter("dataset", QCP.equals, dsId);
    	ds = BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset_single", DATASET_SINGLE_PROPERTIES, new QFilter[]{qfilter});
    	if(showException && ds==null){
    		logger.error("dm dataset single id not exist:"+dsId);
    		throw new KDBizException(ResManager.loadKDString("数据集公式数据不存在！", "DMDataReader_2", "fi-bcm-business", new Object[0]));
    	}
    	return ds;
    }
    
    public static Collection<DynamicObject> getSingleDSs(QFilter[] qFilters){
    	Collection<DynamicObject> list = new ArrayList<>(2);
    	// Empty filters return an empty list instead of loading every single-value formula row.
    	if (qFilters==null || qFilters.length==0) {
    		return list;
    	}
		list = BusinessDataServiceHelper.loadFromCache("fidm_dataset_single", DATASET_SINGLE_PROPERTIES, qFilters).values();
    	return list;
    }
    
    //数据集(多值)公式数据
    public static DynamicObject getMultiDataSetValue(Long id, boolean showException){
    	DynamicObject ds = null;
    	if(!LongUtil.isvalidLong(id)){
    		return ds;
    	}
    	// Unlike getSingleDS, this method matches on the multi-value row's own id.
    	QFilter qfilter = new QFilter("id", QCP.equals, id);
    	ds = BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset_multivalue", DMMULTIVALUE_PROPERTIES, new QFilter[]{qfilter});
    	if(showException && ds==null){
    		logger.error("dm dataset multi id not exist:"+id);
    		throw new KDBizException(ResManager.loadKDString("数据集多值公式数据不存在！", "DMDataReader_3", "fi-bcm-business", new Object[0]));
    	}
    	return ds;
    }
    
    public static Collection<DynamicObject> getMultiDataSetValues(QFilter[] qFilters){
    	Collection<DynamicObject> list = new ArrayList<>(2);
    	if (qFilters==null || qFilters.length==0) {
    		return list;
    	}
		list = BusinessDataServiceHelper.loadFromCache("fidm_dataset_multivalue", DMMULTIVALUE_PROPERTIES, qFilters).values();
    	return list;
    }
    
    //变量
    public static Collection<DynamicObject> getVariables(QFilter[] qFilters){
    	Collection<DynamicObject> list = new ArrayList<>(2);
    	if (qFilters==null || qFilters.length==0) {
    		return list;
    	}
		// Also loads the entry-entity enum number, name and default flag for each variable.
		list = BusinessDataServiceHelper.loadFromCache("fidm_disc_variable",
				"id,number,name,valuetype,defaultvalue,dimmembertype,scope,disc_dim,entryentity.enum_number,entryentity.enum_name,entryentity.isdefault", qFilters).values();
    	return list;
    }
    
    //数据集变量
    public static Collection<DynamicObject> getDataSetVars(QFilter[] qFilters){
    	Collection<DynamicObject> list = new ArrayList<>(2);
    	if (qFilters==null || qFilters.length==0) {
    		return list;
    	}
		// Only the referenced variable id is loaded for each dataset-variable row.
		list = BusinessDataServiceHelper.loadFromCache("fidm_dataset_variable", "variable.id", qFilters).values();
    	return list;
    }

}
