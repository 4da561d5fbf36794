/*
 * Declares one call that takes a parameter string and returns a list of string-keyed maps.
 */
package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

/**
 * 公式引用报表穿透参数接口
 * 
 */
public interface RefFormulaLinkMsService {
	
	
	public List<Map<String, Object>> getLinkParam(String param) ; 
}
