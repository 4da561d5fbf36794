/*
 * Holds one account's money input in one currency: debit, credit, sum, rate, a changed flag and
 * collected error messages. The plain amount getters return zero in place of null, while the
 * getReal* getters return the stored value, so callers can tell an unset amount from a zero.
 * clear() resets every field so the node can be reused.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

public class CurrencyMoneyNode {
    private String currencyNumber;
    private BigDecimal debit;
    private BigDecimal credit;
    private BigDecimal summoney;
    private String accNum;
    private BigDecimal rate;
    private boolean ischanged = false;
    
    /**
     * Created on the first addErrorMsg; until then getErrorMsg returns null rather than an empty
     * string.
     */
    private List<String> errorMsgList;


	public void setRate(BigDecimal rate){
        this.rate = rate;
    }

    public void setSummoney(BigDecimal summoney){
        this.summoney = summoney;
    }

    public void setCurrencyNumber(String currencyNumber){
        this.currencyNumber = currencyNumber;
    }

    public void setAccNum(String accNum){
        this.accNum = accNum;
    }

    public void setDebit(BigDecimal debit){
        this.debit = debit;
    }

    public void setCredit(BigDecimal credit){
        this.credit = credit;
    }

    public void setIschanged(boolean ischanged){
        this.ischanged = ischanged;
    }

    public BigDecimal getSummoney(){
        return summoney == null ? BigDecimal.ZERO : summoney;
    }

    public BigDecimal getDebit(){
        return debit == null ? BigDecimal.ZERO : debit;
    }

    public BigDecimal getCredit(){
        return credit == null ? BigDecimal.ZERO : credit;
    }

    public BigDecimal getRealDebit(){
        return debit;
    }

    public BigDecimal getRealCredit(){
        return credit;
    }

    public BigDecimal getRealSummoney(){
        return summoney;
    }

    public String getCurrencyNumber(){
        return currencyNumber;
    }

    public BigDecimal getRate(){
        return rate;
    }

    public boolean isChanged(){
        return ischanged;
    }

    public String getAccNum(){
        return accNum;
    }
	
	/**
	 * Looks up the account by accNum in the model's Account dimension and compares its drcrdirect
	 * property with the BORROW_PLUS_lOAN_MINUS index, so accNum must name an account of that
	 * model.
	 */
	public boolean isDebitDirect(Long modelId){
        IDNumberTreeNode accNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Account", getAccNum());
        return DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(accNode.getProperty("drcrdirect"));
    }

    public void addErrorMsg(String msg){
        if(errorMsgList == null){
            errorMsgList = new ArrayList<>(4);
        }
        errorMsgList.add(msg);
    }

    public String getErrorMsg(){
        if(errorMsgList == null){
            return null;
        }
        // Messages are joined with semicolons, e.g. "a" and "b" give "a;b"; after clear() the list
        // is empty but not null, so this returns "" instead of null.
        return String.join(";", errorMsgList);
    }

    public void clear(){
        this.currencyNumber = null;
        this.summoney = null;
        this.accNum = null;
        this.rate = null;
        this.ischanged = false;
        debit = null;
        credit = null;
        if(errorMsgList != null){
            errorMsgList.clear();
        }
    }




}
