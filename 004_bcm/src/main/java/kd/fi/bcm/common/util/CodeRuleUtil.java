/*
 * Obtains and returns numbers from the platform code-rule service for a given entity. Each method
 * looks up ICodeRuleService and builds a new empty object of the entity, optionally filling one
 * property so that the rule resolved for that object drives numbering. Several methods fill that
 * property with the current time. The recycle methods hand numbers back with one object per
 * number. syncCodeRuleNumbers keeps drawing and returning numbers until the sequence passes a
 * known maximum.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class CodeRuleUtil {

    public static String getCodeRuleNumber(String entityNumber, String property) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // The object is only built in memory here; it supplies field values for the rule to
        // evaluate.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if(property!=null) {
        	// With a null property the object keeps its default values.
        	dy.set(property, TimeServiceHelper.now());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    public static String[]  batchGetCodeRuleNumbers(String entityNumber, String property, final int count) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if(property!=null) {
            dy.set(property, TimeServiceHelper.now());
        }
        return service.getBatchNumber(entityNumber, dy, null, count);
    }

    public static void batchRecycleCodeRuleNumbers(String entityNumber, String property, String[] numbers) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if(property!=null) {
            dy.set(property, TimeServiceHelper.now());
        }
        List<DynamicObject> dynamicObjects =  new ArrayList<>(numbers.length);
        // The same object instance is repeated once per number because recycleBatchNumber takes
        // parallel arrays of objects and numbers.
        IntStream.range(0,numbers.length).forEach(ind-> dynamicObjects.add(dy));
        service.recycleBatchNumber(entityNumber, dynamicObjects.toArray(dynamicObjects.toArray(new DynamicObject[0])), null, numbers);
    }

    //按编码规则批量获取编码,entityNumber 实体编码
    public static String[] getDimensionNumber(String entityNumber, DynamicObject member, final int num) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // Uses the caller's object as given, so the rule sees its real field values instead of a
        // time stamp.
        return service.getBatchNumber(entityNumber, member, null, num);
    }

    public static String getCodeRuleNumber(String entityNumber, String property, String propertyValue) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // If either argument is null, the property is set to the current time instead.
        if(property!=null && propertyValue!=null) {
            dy.set(property, propertyValue);
        }else{
            dy.set(property, TimeServiceHelper.now());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    public static boolean recycleCodeRuleNumber(String entityNumber, String property, String propertyValue, String recycleNumber) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        dy.set(property, propertyValue);
        // The rule is resolved for the filled object first, because recycleNumber takes the rule
        // rather than the entity name.
        CodeRuleInfo codeRuleInfo = service.getCodeRule(entityNumber, dy, null);
        return service.recycleNumber(codeRuleInfo, dy, recycleNumber);
    }

    public static void syncCodeRuleNumbers(String entityNumber, String property,
        String propertyValue, String maxNumber) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if(property!=null && propertyValue!=null) {
            dy.set(property, propertyValue);
        }
        boolean isCycled = false;
        // The loop ends only in the branch that recycles a whole batch or when a call throws;
        // every other pass draws another batch of 100.
        while (!isCycled) {
            String[] batchNumbers = new String[0];
            try {
                batchNumbers = service.getBatchNumber(entityNumber, dy, null, 100);
                List<String> recycleNums = Arrays.asList(batchNumbers);
                int indexOf = recycleNums.indexOf(maxNumber);
                // When maxNumber is found before the end of the batch, the numbers after it are
                // handed back; for example, 10 numbers after maxNumber are recycled and another
                // batch is drawn. If maxNumber is the batch's last entry, nothing is recycled and
                // the loop continues.
                if (indexOf > -1 && indexOf!=recycleNums.size()-1) {
                    recycleNums = recycleNums.subList(indexOf + 1, recycleNums.size());
                    List<DynamicObject> dyns = new ArrayList<>(recycleNums.size());
                    IntStream.range(0, recycleNums.size()).forEach(ind -> dyns.add(dy));
                    service.recycleBatchNumber(entityNumber,dyns.toArray(new DynamicObject[0]), null, recycleNums.toArray(new String[0]));
                }else if(indexOf==-1 && batchNumbers[batchNumbers.length-1].compareTo(maxNumber)>0){
                    List<DynamicObject> dyns = new ArrayList<>(recycleNums.size());
                    IntStream.range(0, recycleNums.size()).forEach(ind -> dyns.add(dy));
                    service.recycleBatchNumber(entityNumber, dyns.toArray(new DynamicObject[0]), null, recycleNums.toArray(new String[0]));
                    isCycled = true;
                }
            }catch (Exception e){
                isCycled = true;
            }
        }
    }
}
