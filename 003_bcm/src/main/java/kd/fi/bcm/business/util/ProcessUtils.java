/*
 * Sorts process codes into levels 0 to 3 by exact, case-sensitive lookup in four fixed lists. From
 * the level it derives a currency tag, or for level 0 the matching level-1 code.
 */
package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.List;

public class ProcessUtils {
	
	private static final List<String> zeroProcess = Arrays.asList("ERpt","EIRpt","ERAdj");
	private static final List<String> firstProcess = Arrays.asList("Rpt","IRpt","RAdj");
	private static final List<String> secondProcess = Arrays.asList("CCTotal","CCADJ","CC",
			"EJE","PRPT","CADJ","ARPT","ADJ","TARPT","TADJ","TRpt");
	private static final List<String> threeProcess = Arrays.asList("CT","CSTE","SRPT","ADJT","SADJ","SCADJ",
			"SCCADJ","DADJ","EJET","SEJE","DEJE");
	
	/**
	 * Returns -1 for a code found in none of the lists, including null.
	 */
	public static int getLevel(String process){
		int level = -1;
		if (zeroProcess.contains(process)){
			level = 0;
		}else if(firstProcess.contains(process)){
			level = 1;
		}else if(secondProcess.contains(process)){
			level = 2;
		}else if(threeProcess.contains(process)){
			level = 3;
		}
		return level;
	}
	
	/**
	 * Levels 1 and 2 give "PC". Levels 0 and 3, and unknown codes (-1), give "EC".
	 */
	public static String getCurrenyTag(String process){
		String result = "EC";
		int level = getLevel(process);
		
		if (level==0 || level==3){
			result = "EC";
		} else if (level==1 || level==2){
			result = "PC";
		}
		
		return result;
	}
	
	/**
	 * <p>
	 * 第0层过程映射为对应的第1层过程
	 * </p>
	 */

	public static String getRealProcess(String bpNum){
		// Matching is by list position, so "EIRpt" at index 1 maps to "IRpt". Other codes come
		// back unchanged.
		if(zeroProcess.contains(bpNum))
			return firstProcess.get(zeroProcess.indexOf(bpNum));
		return bpNum;
	}
}
