package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

public interface VFormulaLinkMsService {
	
	
	/**
	 * Has the same signature as getLinkParam in RefFormulaLinkMsService, but is declared on a
	 * separate interface.
	 */
	public List<Map<String, Object>> getLinkParam(String param) ; 
}
