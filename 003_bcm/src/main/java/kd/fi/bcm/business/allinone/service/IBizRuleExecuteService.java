/*
 * Runs business rules for one or more processes and a currency, either for the current org or for
 * a list of org id and number pairs; each method returns whether any rule ran.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.List;

import kd.fi.bcm.common.PairList;

public interface IBizRuleExecuteService {

    boolean executeRule(List<String> process, String currency);
    
    boolean executeRule(String process, String currency);

    boolean executeCommonRule(String process, String currency);
    
    boolean executeMultiOrgCommonRule(String process,String currency,PairList<Long,String> orgNums);

    boolean executeMultiOrgRule(List<String> processes, String currency, PairList<Long,String> orgNums);

}
