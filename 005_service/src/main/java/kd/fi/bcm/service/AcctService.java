/*
 * Declares one method that returns a string and may throw a ParseException or an IOException.
 */
package kd.fi.bcm.service;

import java.io.IOException;
import java.text.ParseException;

public interface AcctService {
	
	public String getFormulaDef() throws ParseException, IOException;
}
