/*
 * Lazily splits a serial such as "a:1#b:2" into ordered name/value pairs, parsing once on the
 * first getPairs call.
 */
package kd.fi.bcm.business.util;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.PairList;

public class SerialSpliter {

	private String serial;
	
	private boolean hasParse = false;
	
	private PairList<String,String> pairs = new PairList<>();
	
	public SerialSpliter(String serial) {
		this.serial = serial;
	}
	
	public PairList<String,String> getPairs(){
		parse();
		return pairs;
	}
	
	private void parse() {
		if(!hasParse && StringUtils.isNotEmpty(serial)) {
			
			String[] split = serial.split(String.valueOf('#'));
			for(String s : split) {
				// The -1 limit keeps an empty value, so "a:" gives ("a", ""). Text after a second
				// colon is not stored.
				String[] temp = s.split(":", -1);
				pairs.addPair(temp[0], temp[1]);
			}
		}
		hasParse = true;
	}
}
