package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A serializable description of one formula function: its number, catalog, name, description,
 * guide page, minimum argument count, batch support, floating parameter, parameter definitions as
 * a list of maps, and a string-to-string linkMethod map. Only getNumber does more than store and
 * return a value.
 */
public class Formula implements Serializable {
	
	private String number;
	private String catalog;
	private String name;
	private String description;
	private String guidepage;
	private Integer minArgs;
	private boolean isSupportedBatch;
	private String floatParam;
	private List<Map<String, Object>> param;
	
	private Map<String, String> linkMethod;
	
	public String getFloatParam() {
		return floatParam;
	}

	public void setFloatParam(String floatParam) {
		this.floatParam = floatParam;
	}

	public boolean getSupportedBatch() {
		return isSupportedBatch;
	}

	/**
	 * The Boolean is unboxed into a primitive field, so null throws NullPointerException. If it is
	 * never set, getSupportedBatch returns false.
	 */
	public void setSupportedBatch(Boolean supportedBatch) {
		isSupportedBatch = supportedBatch;
	}

	public Integer getMinArgs() {
		return minArgs;
	}

	public void setMinArgs(Integer minArgs) {
		this.minArgs = minArgs;
	}

	public String getNumber() {
		// Reading the number replaces the stored value with its upper-case form, so "abs" is
		// returned and kept as "ABS". The English locale keeps the result independent of the
		// default locale.
		if(this.number != null)
			this.number = this.number.toUpperCase(Locale.ENGLISH);
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getCatalog() {
		return catalog;
	}
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public List<Map<String, Object>> getParam() {
		return param;
	}
	public void setParam(List<Map<String, Object>> param) {
		this.param = param;
	}

	public String getGuidepage() {
		return guidepage;
	}
	public void setGuidepage(String guidepage) {
		this.guidepage = guidepage;
	}

	public Map<String, String> getLinkMethod() {
		return linkMethod;
	}

	public void setLinkMethod(Map<String, String> linkMethod) {
		this.linkMethod = linkMethod;
	}
	
}
