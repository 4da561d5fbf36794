/*
 * Loads JSON resources from the classpath and parses them, mainly into Formula definitions.
 * getFormulaByNumber caches each formula globally and reads it either from a classpath file or
 * from the external formula config.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

import org.apache.commons.io.IOUtils;

public class ResourcesLoaderUtil {

	public static String getStringFromResources(String path){
		// Read as UTF-8 text. An IOException while reading or closing becomes a KDBizException
		// with a localized message.
		try (InputStream in =ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path)){
			return IOUtils.toString(in,"UTF-8");
		}catch (IOException e){
			throw new KDBizException(ResManager.loadKDString("资源文件读取失败。","ResourcesLoaderUtil_1", "fi-bcm-business", new Object[0]));
		}
	}

	public static List<Map> getMapListFromResources(String path){
		String str=getStringFromResources(path);
		return JSON.parseArray(str,Map.class);
	}

	public static Formula getFormulaFromResources(String path){
		// Lower-cased with the English locale, so "bcmformula/BN.json" is read as
		// "bcmformula/bn.json".
		path = path.toLowerCase(Locale.ENGLISH);
		String str=getStringFromResources(path);
		return JSON.parseObject(str,Formula.class,Feature.OrderedField);
	}
	
	public static Formula getFormulaByNumber(String formulaNumber){
		// The cache key is "formula-" plus the number exactly as given. The loader runs only when
		// no entry exists under that key.
		Formula formula = GlobalCacheServiceHelper.getOrLoadNodeFixKey("formula-"+formulaNumber,()-> {
			// Internal formulas, and "bn" in any letter case, come from bcmformula/<number>.json.
			// All others come from the external config.
			if(FormulaConfig.getInstance().isInternalFormula(formulaNumber) || "bn".equalsIgnoreCase(formulaNumber)) {
				return ResourcesLoaderUtil.getFormulaFromResources("bcmformula/"+formulaNumber+".json");
			}else {
				return getExternalFormula(formulaNumber);
			}
		});
		return formula;
	}
	
	public static Formula getExternalFormula(String formulaName){
		Map formula = ExternalFormulaLoader.getInstance().getFormulaConfig(formulaName);
		// The config map becomes a Formula by writing it to JSON text and parsing that text back.
		return JSON.parseObject(JSON.toJSONString(formula),Formula.class);
	}
	
}
