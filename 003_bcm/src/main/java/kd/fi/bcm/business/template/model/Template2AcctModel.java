/*
 * Maps template ids, stored as their toString text, to sets of account numbers. Every method
 * converts the given id with toString, so a Long 5 and the String "5" reach the same entry, and a
 * null id throws NullPointerException. Iteration walks the HashMap's live entry set, so order is
 * not defined.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Template2AcctModel implements Iterable<Map.Entry<String,Set<String>>> , Serializable{
	private static final long serialVersionUID = 1L;
	//templateId-acct;
	private Map<String,Set<String>> tmpl2AcctMap;

	public Template2AcctModel() {
		this.tmpl2AcctMap = new HashMap<>();
	}
	/**
	 * Replaces any set already stored for this id; the given set is stored as is.
	 */
	public void putPair(Object templateId,Set<String> acctNums){
		this.tmpl2AcctMap.put(templateId.toString(), acctNums);
	}
	public boolean containsKey(Object templateId){
		return this.tmpl2AcctMap.containsKey(templateId.toString());
	}
	@Override
	public Iterator<Map.Entry<String,Set<String>>> iterator() {
		Iterator<Map.Entry<String,Set<String>>> it = tmpl2AcctMap.entrySet().iterator();
		return it;
	}
	public Set<String> getAcctByTemplateId(Object tmplId){
		return this.tmpl2AcctMap.get(tmplId.toString());
	}
	public void remove(Object ... ids){
		for(Object templateId:ids){
			this.tmpl2AcctMap.remove(templateId.toString());
		}
	}
}
