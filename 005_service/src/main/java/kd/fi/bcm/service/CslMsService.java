/*
 * Declares three void operations: one takes a model id and a parameter string, and the other two
 * take only a parameter string.
 */
package kd.fi.bcm.service;

public interface CslMsService {

    void cslCalculate(String modelId, String param);

    void invalidateAllCurrOutlineCache(String param);

    void cslCalculateFormBizrule(String param);
}
