/*
 * Money node for currency conversion: the node itself holds the default amount, while lazily
 * created child nodes hold the amount before conversion and the amounts in other currencies, keyed
 * by currency number. Children copy this node's account number when they are created. clear()
 * resets this node, the dimension combination map and every child that already exists.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertMoneyNode extends CurrencyMoneyNode {

    private boolean autoGainNewRate = true;
    private Map<String, Long> dimComb;
    private CurrencyMoneyNode cvtBeforMoneyNode;
    private Map<String, CurrencyMoneyNode> otherMoneyNodeMap;


    /**
     * Children take the account number current at creation; a later setAccNum on this node does
     * not reach existing children.
     */
    private CurrencyMoneyNode createChildMoneyNode(){
        CurrencyMoneyNode currencyMoneyNode = new CurrencyMoneyNode();
        currencyMoneyNode.setAccNum(super.getAccNum());
        return currencyMoneyNode;
    }

    public CurrencyMoneyNode getCvtBeforMoneyNode(){
        if(cvtBeforMoneyNode == null){
            cvtBeforMoneyNode = createChildMoneyNode();
        }
        return this.cvtBeforMoneyNode;
    }

    public CurrencyMoneyNode getDefaultMoneyNode(){
        return this;
    }

    public CurrencyMoneyNode getOtherMoneyNode(String curNum){
        // Returns the same node for a currency number on every call, creating it on the first
        // request; the map keeps insertion order.
        return getOtherMoneyNodeMap().computeIfAbsent(curNum, (k) -> createChildMoneyNode());
    }

    public Map<String, CurrencyMoneyNode> getOtherMoneyNodeMap(){
        if(otherMoneyNodeMap == null){
            otherMoneyNodeMap = new LinkedHashMap<>(6);
        }
        return this.otherMoneyNodeMap;
    }

    public Map<String, Long> getDimComb(){
        if(dimComb == null){
            dimComb = new HashMap<>(16);
        }
        return this.dimComb;
    }

    @Override
    public void  clear(){
        super.clear();
        getDimComb().clear();
        if(cvtBeforMoneyNode != null)
            cvtBeforMoneyNode.clear();
        if(otherMoneyNodeMap != null){
            otherMoneyNodeMap.values().forEach(CurrencyMoneyNode::clear);
        }
    }

    public boolean autoGainNewRate(){
        return this.autoGainNewRate;
    }

    public void setAutoGainNewRate(boolean autoGainNewRate){
        this.autoGainNewRate = autoGainNewRate;
    }
}
