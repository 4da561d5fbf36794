/*
 * Holds one dimension's member scope for a business rule and converts it between a compact text
 * row and an object. parseScope splits rows such as "Entity|E1,E2| ;" into one object per row, and
 * looks up a display name for each member number through getFullName and MemberReader. toString
 * writes the same row format back, so the two methods must agree on separators.
 * transferFromDynamicObject instead copies names and numbers that are already stored on a
 * DynamicObject.
 */
package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 维度范围表达式
 **/
public class BizRuleScope implements JsExpression {

    //维度
    private String dimension;
    //包含名称
    private String includeName;
    //包含编码
    private String includeNumber;

    //不包含编码
    private String excludeNumber;
    //不包含名称
    private String excludeName;

    /**
     * Copies the five scope values from a stored row as they are, with no member lookup, so the
     * names come from the row rather than from getFullName.
     */
    public static BizRuleScope transferFromDynamicObject (DynamicObject dynamicObject, Long modelId) {
        BizRuleScope bizRuleScope = new BizRuleScope();
        bizRuleScope.setDimension(dynamicObject.getString("dimension"));
        bizRuleScope.setIncludeName(dynamicObject.getString("include"));
        bizRuleScope.setExcludeName(dynamicObject.getString("exclude"));
        bizRuleScope.setIncludeNumber(dynamicObject.getString("include_number"));
        bizRuleScope.setExcludeNumber(dynamicObject.getString("exclude_number"));
        return bizRuleScope;
    }


    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getIncludeName() {
        return includeName;
    }

    public void setIncludeName(String includeName) {
        this.includeName = includeName;
    }

    public String getExcludeName() {
        return excludeName;
    }

    public void setExcludeName(String excludeName) {
        this.excludeName = excludeName;
    }

    public String getIncludeNumber() {
        return includeNumber;
    }

    public void setIncludeNumber(String includeNumber) {
        this.includeNumber = includeNumber;
    }

    public String getExcludeNumber() {
        return excludeNumber;
    }

    public void setExcludeNumber(String excludeNumber) {
        this.excludeNumber = excludeNumber;
    }

    /**
     * Rows are separated by ';' and columns by '|', in the order dimension, included numbers,
     * excluded numbers, and each number list is comma-separated. Empty input gives an empty list.
     * A row whose dimension column is empty still adds a scope object, but all its fields stay
     * null.
     */
    public static List<BizRuleScope> parseScope(String scopeNums,long modelId){
        List<BizRuleScope> scopes =new ArrayList<>(10);
        if(StringUtils.isEmpty(scopeNums))
            return  scopes;

        String[] rowsName = scopeNums.split(";");

        for(int i=0;i<rowsName.length;i++){
            String rowColumnNum = rowsName[i];
            // '|' is escaped because String.split takes a regular expression, in which a bare '|'
            // means alternation.
            String[] columnsNum = rowColumnNum.split("\\|");
            BizRuleScope bizRuleScope =new BizRuleScope();
            String dimStr = columnsNum[0];
            if(StringUtils.isNotEmpty(dimStr)){
                bizRuleScope.setDimension(dimStr);
                // A single space marks an empty column, which is what toString writes, so that
                // column is skipped rather than looked up as a member number.
                if(StringUtils.isNotEmpty(columnsNum[1]) && !" ".equals(columnsNum[1])){
                    bizRuleScope.setIncludeNumber(columnsNum[1]);
                    StringBuilder includeName= new StringBuilder();
                    String[] nums = columnsNum[1].split(",");
                    for(String num:nums){
                        includeName.append(getFullName(modelId,dimStr,num));
                        includeName.append(",");
                    }
                    // Removes the comma appended after the last full name, so "E1,E2" becomes the
                    // two full names joined by exactly one comma.
                    bizRuleScope.setIncludeName(includeName.substring(0,includeName.length()-1));
                }
                // Same handling as the include column: the raw numbers are kept and each one is
                // resolved to a full name for display.
                if(StringUtils.isNotEmpty(columnsNum[2]) && !" ".equals(columnsNum[2])){
                    bizRuleScope.setExcludeNumber(columnsNum[2]);
                    StringBuilder excludeName= new StringBuilder();
                    String[] nums = columnsNum[2].split(",");
                    for(String num:nums){
                        excludeName.append(getFullName(modelId,dimStr,num));
                        excludeName.append(",");
                    }
                    bizRuleScope.setExcludeName(excludeName.substring(0,excludeName.length()-1));
                }
            }
            scopes.add(bizRuleScope);
        }
        return scopes;
    }


    /**
     * Builds "number-name" for a member of the model's dimension. Text after '@' is read as an
     * integer range value: for "E1@2" the member E1 is looked up, then the localized connector
     * text and the name of the RangeEnum for 2 are appended. Without '@' the whole string is the
     * member number.
     */
    private static String getFullName( long modelId, String dimension, String num) {
        StringBuilder sb = new StringBuilder();
        int index = num.indexOf("@");
        IDNumberTreeNode member;
        if(index<0){
            member  = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimension, num);
        }else{
            member  = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimension, num.substring(0,index));
        }

        sb.append(member.getNumber());
        sb.append("-");
        sb.append(member.getName());
        if(index>=0){
            String rangeValue = num.substring(index + 1);
            sb.append(ResManager.loadKDString("的","BizRuleScope_1","fi-bcm-business"));
            // Integer.parseInt throws NumberFormatException when the text after '@' is not an
            // integer.
            sb.append(RangeEnum.getRangeByVal(Integer.parseInt(rangeValue)).getName());
        }
        return sb.toString();
    }



    /**
     * Produces dimension|include|exclude; and puts a single space where a list is empty so that
     * parseScope can read the row back. For example, dimension Entity, include "E1" and no exclude
     * give "Entity|E1| ;".
     */
    @Override
    public String toString() {
        StringJoiner joiner =new StringJoiner("|");
        joiner.add(dimension);
        if(StringUtils.isNotEmpty(includeNumber))
            joiner.add(includeNumber);
        else
            joiner.add(" ");
        if(StringUtils.isNotEmpty(excludeNumber))
            joiner.add(excludeNumber);
        else
            joiner.add(" ");
        return joiner +";";
    }

}
