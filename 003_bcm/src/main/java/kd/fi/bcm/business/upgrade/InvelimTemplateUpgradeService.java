/*
 * Sets the process on investment elimination templates whose process is still 0. Adjustment
 * templates get the "IRpt" process member. Other templates get "EOE" when the model's CM02
 * parameter is true and "EJE" otherwise. The work runs only when the template entity has model,
 * process and adjustment properties. Templates are grouped per model and process members are
 * indexed by (model id, number). Every loaded template is then saved in one call.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @Description 投资消除模板数据适配升级
 */
public class InvelimTemplateUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {

        // Returns success() once doUpgrade completes; exceptions from loading or saving propagate
        // to the caller.
        this.doUpgrade();
        return success();
    }
    public void doUpgrade() {

    	QFBuilder qf = new QFBuilder();
    	
    	// Filtering on process 0 means templates already assigned are not loaded again on a rerun.
    	qf.add("process", "=", 0L);
    	
    	DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        if (properties.containsKey("model") && properties.containsKey("process") && properties.containsKey("adjustment")) {
       
        	DynamicObject[] temps = BusinessDataServiceHelper.load("bcm_invelimtemplate", "model,process,adjustment", qf.toArray());
        	
        	// Grouping by model lets CM02 be read once per model rather than once per template.
        	Multimap<Long, DynamicObject> model2Temps = ArrayListMultimap.create();
        	for (DynamicObject temp: temps) {
        		model2Temps.put(temp.getLong("model.id"), temp);
        	}
        	
        	// The builder is reused, so clearing drops the process filter before the process
        	// member query.
        	qf.clear();
        	qf.add("number", "in", Lists.newArrayList("EOE","EJE","IRpt"));
        	DynamicObject[] processes = BusinessDataServiceHelper.load("bcm_processmembertree", "id,model,number", qf.toArray());
        	
        	// Rows are model ids and columns are process numbers; a model holding two members with
        	// the same number keeps the one put last.
        	Table<Long, String, DynamicObject> mnps = HashBasedTable.create();
        	for (DynamicObject process: processes) {
        		mnps.put(process.getLong("model.id"), process.getString("number"), process);	//模型ID，流程编码
        	}
        	
        	for (Long modelID :model2Temps.keySet()) {
            	boolean cm02 = ConfigServiceHelper.getBoolParam(modelID, "CM02");
            	for (DynamicObject temp: model2Temps.get(modelID)) {
            		// Example: with adjustment false and CM02 true, the number looked up is "EOE";
            		// with adjustment true, CM02 is ignored and "IRpt" is used.
            		boolean isGenerate = temp.getBoolean("adjustment");
            		// If the model lacks the chosen process, getProcess returns null and the
            		// template keeps process 0.
            		DynamicObject process = getProcess(modelID, isGenerate ? "IRpt" : (cm02 ? "EOE" : "EJE"), mnps);
            		if (process != null) {
            			temp.set("process", process.getLong("id"));
            		}
            	}
            }
            
            // Saves every loaded template, including those whose process stayed 0.
            SaveServiceHelper.save(temps);
        }
    }
    
    /**
     * Plain cell lookup in the table; it returns null when that model has no member with that
     * number.
     */
    public DynamicObject getProcess(Long modelId, String processNumber, Table<Long, String, DynamicObject> mnps) {
    	return mnps.get(modelId, processNumber);
    }
}
