/*
 * Fills in the echoed display form of user-defined conversion formulas. doUpgrade loads the
 * bcm_userdefcvtformula records picked by its filter and scans each convertformula character by
 * character. Runs of ASCII letters and digits become tokens, and every other character is a
 * separator that is copied as it is. A token is wrapped as CVT("cvtfactor@token") if it is a
 * conversion factor number, or as CVT("exchange@token") if it is a rate or pre-rate number;
 * otherwise it is copied unchanged. All loaded records are then saved in one call.
 */
package kd.fi.bcm.business.upgrade;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.util.QFBuilder;

public class SpecialCvtFormulaUpgradeService extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {
        doUpgrade();
        return success();
    }

    /**
     * 根据转换公式生成缺失的回显公式
     */
    public void  doUpgrade(){
        QFBuilder qf = new QFBuilder();
        qf.add("convertformula", "!=", "").or("convertformula", "!=", " ");
        qf.add("cvtformulaechoed", "=", "").or("cvtformulaechoed", "=", " ");
        DynamicObject[] udfs = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
                "convertformula, cvtformulaechoed",qf.toArray());
        // The set holds the number of every CvtFactorEnum4Edit value, for constant-time token
        // lookups.
        Set<String> cvtNumbers = new HashSet<>(CvtFactorEnum4Edit.values().length);
        for(CvtFactorEnum4Edit factor : CvtFactorEnum4Edit.values()){
            cvtNumbers.add(factor.getNumber());
        }
        Set<String> rateNumbers = SysMembConstant.rateNumbers;
        Set<String> preRateNumbers = SysMembConstant.preRateNumbers;

        for (DynamicObject udf : udfs) {
            String formula = udf.getString("convertformula");
            try{
                StringBuffer cvtformulaechoed = new StringBuffer();
                StringBuffer factor = new StringBuffer();
                for(int j = 0;j < formula.length(); j ++){
                    char letter = formula.charAt(j);
                        // Only A-Z, a-z and 0-9 extend a token, so an underscore, a space or any
                        // non-ASCII character ends it.
                        if(letter >= 'A' && letter <= 'Z' || letter >= 'a' && letter <= 'z' || letter >= '0' && letter <= '9'){
                            factor.append(letter);
                        }else{
                            // Consecutive separators, or a separator at the start, have no pending
                            // token and are copied directly.
                            if(factor.length() == 0){
                                cvtformulaechoed.append(letter);
                            }else{
                                String tmp = factor.toString();
                                // For example, if F1 is a factor number and R is in no set, "F1+R"
                                // becomes CVT("cvtfactor@F1")+R.
                                if(cvtNumbers.contains(tmp)){
                                    cvtformulaechoed.append("CVT(\"cvtfactor@").append(tmp).append("\")");
                                }else if(rateNumbers.contains(tmp) || preRateNumbers.contains(tmp)){
                                    cvtformulaechoed.append("CVT(\"exchange@").append(tmp).append("\")");
                                }else{
                                    cvtformulaechoed.append(tmp);
                                }
                                // The separator goes after the token's replacement, and the buffer
                                // is reset for the next token.
                                cvtformulaechoed.append(letter);
                                factor = new StringBuffer();
                            }
                        }
                }
                // A token at the very end has no separator after it to flush it, so it is resolved
                // here with the same rules.
                if(factor.length() > 0){
                    String tmp = factor.toString();
                    if(cvtNumbers.contains(tmp)){
                        cvtformulaechoed.append("CVT(\"cvtfactor@").append(tmp).append("\")");
                    }else if(rateNumbers.contains(tmp) || preRateNumbers.contains(tmp)){
                        cvtformulaechoed.append("CVT(\"exchange@").append(tmp).append("\")");
                    }else{
                        cvtformulaechoed.append(tmp);
                    }
                }
                // On success the result replaces the echoed field; if this record's parsing
                // throws, it is left as loaded but still saved with the rest.
                udf.set("cvtformulaechoed", cvtformulaechoed.toString());
            }catch(Exception e){

            }
        }
        // Saving is skipped when the filter matched nothing.
        if(udfs.length > 0) {
            SaveServiceHelper.save(udfs);
        }
    }

}
