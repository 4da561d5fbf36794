/*
 * Convertor contract: a setup step, then conversion and a follow-up step, the last two returning
 * message sets.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.Set;

public interface IConvertor {
	void beforeConvert();
	Set<String> doConvert();
	Set<String> afterConvert();
}
