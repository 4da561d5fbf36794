/*
 * Reads investment sheet template data: the extended dimensions laid out for a template, its
 * relation types, its entry rows, and the next three-digit entry sequence. getMaxEntrySeq builds
 * on getSheetEntryList, while the other methods each query on their own.
 */
package kd.fi.bcm.business.invest;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

public class InvSheetTemplateService {


    /**
     * Returns the extended dimension structures, not the layout rows: dimension ids from the
     * layout are deduplicated in a set and then loaded, sorted by dseq.
     */
    public static DynamicObject[] getInvSheetAccLayout(Long templateId) {
        QFBuilder qfBuilder = new QFBuilder("template.id","=",templateId);
        DynamicObjectCollection doc=QueryServiceHelper.query("bcm_invsheetacclayout", "id,extdimid.id as extdimid,extdimid.name as name,extdimid.number as number",
                qfBuilder.toArray());
        Set<Long> extdimids=doc.stream().map(dy->dy.getLong("extdimid")).collect(Collectors.toSet());
        DynamicObject[] extdims = BusinessDataServiceHelper.load("bcm_structofextend","id,name,number",
                new QFilter[]{new QFilter("id","in",extdimids)},"dseq");
        return extdims;
    }

    public static List<Long> getInvSheetTempRelationType(Long templateId){
        // The multi-select field invrelationtype yields one row per selected relation type, each
        // read through its fbasedataid column.
        String baseDataId = String.join(".", "invrelationtype", "fbasedataid");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", baseDataId, new QFBuilder("id","=",templateId).toArray());
        List<Long> relationTypeList = query.stream().map(dy -> dy.getLong(baseDataId)).collect(Collectors.toList());
        return relationTypeList;
    }

    public static DynamicObjectCollection getSheetEntryList(Long modelId,Long templateId){
        //出参字段
        String selectFields="id,name,number,model,scenario,templatecatalog";
        //查询条件，过滤条件
        QFilter modelFilter=new QFilter("model","=",modelId);
        QFilter templateFilter=new QFilter("sheettemplate.id","=",templateId);
        QFilter[] filters = {modelFilter, templateFilter};
        //排序
        String orderBys="number";
        //查询操作
        DynamicObjectCollection dcs = QueryServiceHelper.query("getSheetEntryList", "bcm_invsheetttplentrys", selectFields, filters, orderBys);
        return dcs;

    }

    /**
     * Scans the template's entries for numbers made of templateNumber plus exactly three digits
     * and returns the largest plus one, zero-padded. Example: with T01 and entries T01001, T01007
     * and T01A12, the maximum is 7 and the result is 008; with no match it is 001, and after 999
     * it is 1000.
     */
    public static String getMaxEntrySeq(Long modelId,Long templateId,String templateNumber){
        int maxSeq = 0;
        DynamicObjectCollection sheetEntryList = InvSheetTemplateService.getSheetEntryList(modelId, templateId);
        for (int i=0; i<sheetEntryList.size(); i++) {
            DynamicObject entryLast = sheetEntryList.get(i);
            String numberLast = (String)entryLast.get("number");
            //以模板编码开头
            if(numberLast.startsWith(templateNumber)){
                String substring = numberLast.substring(templateNumber.length());
                //除去前缀后为三位数字
                if(StringUtils.isNumeric(substring) && substring.length()==3){
                    maxSeq = Math.max(maxSeq, Integer.parseInt(substring)) ;
                }
            }
        }
        return String.format("%03d", maxSeq+1);
    }
}
