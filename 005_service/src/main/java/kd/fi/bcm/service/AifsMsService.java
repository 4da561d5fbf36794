/*
 * Declares a string query over an input map and a parameter list, plus a no-argument string
 * getter.
 */
package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

public interface AifsMsService {

	public String query(Map<String, String> inputs , List<String> params) ;
	
	public String getModelFilter();
}
