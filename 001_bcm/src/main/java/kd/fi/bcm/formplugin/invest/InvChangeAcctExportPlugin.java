/*
 * Exports investment records to an Excel file through ExportUtil. The public entry point loads
 * records for a form using the given filters. For the bcm_invrelation form, it enriches each
 * record before export: company names resolved at one year/period/scenario version, joined
 * elimination template names and numbers, the consolidation scheme and long numbers. The private
 * export serializes the records to JSON, rewrites report fields for bcm_invsharerela_report and
 * patches template names from a map filled during enrichment. Column format overrides are passed
 * to ExportUtil together with a file name built from the template or the entity display name.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.YesOrNoEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unchecked", "all"})
public class InvChangeAcctExportPlugin extends AbstractBaseFormPlugin {


    //导出excel方法
    public String export(String routeAppId, String formId, Long modelId, QFilter[] filterParams, Long template, String entityName,String orgnum) throws IOException {
        // A null filter array stops the export with an error notification and a null result, so
        // callers must handle null.
        if (filterParams == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择投资公司/被投资公司", "InvChangeAcctExportPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return null;
        } else {
            //导出字段格式调整
            Map<String, Map> adjustMap = buildAdjustMap();
            //过滤条件
            QFBuilder qfBuilder = new QFBuilder();
            // Every filter is collected into one builder, whose array drives the cached load.
            Arrays.stream(filterParams).forEach(filterParam -> qfBuilder.add(filterParam));
            //数据查询
            DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, qfBuilder.toArray()).values().toArray(new DynamicObject[0]);
            //将投资抵销模板id对应的name则存入localeStringMap
            Map<String, String> localeStringMap = new HashMap<>(16);
            // An empty result skips all enrichment but is still passed to the export below.
            if(arrDimMapping.length!=0){
                Map<String, String> orgNameByFYAndPeriod = new HashMap<>();
                if (formId.equalsIgnoreCase("bcm_invrelation")) {
                    // Numbers are gathered for name lookup: investee company and org unit on every
                    // record, shareholder only when it is set; duplicates are kept.
                    List<String> orgnumbers = new ArrayList<>();
                    //组装公司编码集合
                    Arrays.stream(arrDimMapping).forEach(e->{
                        if (e.get("shareholder") != null){
                            orgnumbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
                        }
                        orgnumbers.add(((DynamicObject)e.get("investeecompany")).getString("number"));
                        orgnumbers.add(((DynamicObject)e.get("orgunit")).getString("number"));
                    });
                    String modelNumber = MemberReader.findModelNumberById(modelId);
                    // Year, period and scenario are read from the first record only, so the names
                    // for all records are resolved at that single version.
                    String yearnum = ((DynamicObject) arrDimMapping[0].get("year")).getString("number");
                    String periodnum = ((DynamicObject)arrDimMapping[0].get("period")).getString("number");
                    long scenarioId = ((DynamicObject)arrDimMapping[0].get("scenario")).getLong("id");
                    orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, orgnumbers, yearnum, periodnum, scenarioId);
                    // The relation type combo override is added to adjustMap only for this form.
                    changeRelationTypeCombo(modelId, adjustMap);

                }
                if(formId.equalsIgnoreCase("bcm_invrelation")){
                    // Here orgnum holds the id of a consolidation scheme; the scheme is loaded
                    // once and set on every record.
                    DynamicObject cslscheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(orgnum), "bcm_cslscheme");

                    for (DynamicObject arr : arrDimMapping) {
                        //拼接投资抵销模板名称与编码
                        DynamicObjectCollection coll = arr.getDynamicObjectCollection("invelimtemplate");

                        StringBuilder nameSb = new StringBuilder();
                        StringBuilder idSb = new StringBuilder();
                        // Each template reference costs one query. Names and numbers are appended
                        // with a trailing separator, so templates A/T1 and B/T2 give "A;B;" and
                        // "T1;T2;". Each name is also stored by template id for the JSON patch in
                        // the private export.
                        coll.forEach(e->{
                            long templateId = e.getLong("fbasedataid_id");
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invelimtemplatebase","name,number", new QFilter("id", "=", templateId).toArray());
                            String name = dynamicObject.getString("name");
                            nameSb.append(name).append(';');
                            idSb.append(dynamicObject.getString("number")).append(';');
                            localeStringMap.put(String.valueOf(templateId),name);

                        });
                        String shareholdernumber = arr.getString("shareholder.number");
                        String investeecompanynumber = arr.getString("investeecompany.number");
                        String orgunitnumber = arr.getString("orgunit.number");
                        //获取时点版本上的公司名称
                        String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
                        String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
                        shareholderName  = !StringUtils.isBlank(shareholderName) ? shareholderName : arr.getString("shareholder.name");
                        investeecompanyName = !StringUtils.isBlank(investeecompanyName) ? investeecompanyName : arr.getString("investeecompany.name");
                        arr.set("shareholder.name", shareholderName);
                        arr.set("investeecompany.name", investeecompanyName);
                        arr.set("orgunit.name", orgNameByFYAndPeriod.get(orgunitnumber));
                        arr.set("invelimtemplatenumbers", idSb.toString());
                        arr.set("invelimtemplatenames", nameSb.toString());
                        //方案赋值
                        arr.set("cslscheme",cslscheme);
                        //添加isv字段赋值
                        arr.set("invorglnumber",arr.get("orgunit.longnumber"));
                        arr.set("investeelnumber",arr.get("investeecompany.longnumber"));
                        // For minority or same-level relation types, confirmscale is overwritten
                        // with minconfirmscale, so the exported confirm scale is the minority
                        // value.
                        if (InvRelaTypeEnum.MinRelaType.getType().equals(arr.getString("invrelatype")) || InvRelaTypeEnum.SameLevelRelaType.getType().equals(arr.getString("invrelatype"))) {
                            //穿透后为小股东/享有穿透关系
                            arr.set("confirmscale", arr.getBigDecimal("minconfirmscale"));
                        }
                    }
                }
            }



            // orgnum was only used as the scheme id for this form; clearing it keeps the org
            // suffix out of the file name.
            if (formId.equalsIgnoreCase("bcm_invrelation")) {
                orgnum=null;
            }
            return export(arrDimMapping, template, routeAppId, formId, genFileName(template, formId, "", orgnum), adjustMap, localeStringMap);
        }
    }

    @NotNull
    private Map<String, Map> buildAdjustMap() {
        Map<String, Map> adjustfleds = new HashMap<>();
        Map<String, Object> format = new HashMap<>();
        format.put("InputType", "varchar");
        format.put("InputDesc", ResManager.loadKDString("文本", "InvChangeAcctExportPlugin_1", "fi-bcm-formplugin",new Object[0]));
        adjustfleds.put("confirmscale", format);
        adjustfleds.put("equvscale", format);
        adjustfleds.put("minconfirmscale", format);
        adjustfleds.put("sharescale", format);
        return adjustfleds;
    }

    // Builds the allowed values for the relation type column as "name # number" strings from the
    // model's static relation types. For example, name Parent and number 01 give "Parent # 01".
    // The isUse flag is ignored, so every type the helper supplies is listed.
    private void changeRelationTypeCombo(Long modelId, Map<String, Map> adjustMap) {
        HashMap<Object, Object> combo = new HashMap<>();
        JSONArray array = new JSONArray();
        String split = " # ";
        InvRelationTypeHelper.consumeStaticRelationsType(modelId, (number, name, isUse) -> {
            array.add(String.join(split, name.getLocaleValue(), number));
        });
        combo.put("InputType", array);
        adjustMap.put("invrelatype", combo);
    }

    @NotNull
    private String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds, Map<String, String> localeStringMap) throws IOException {

        // Records are serialized to JSON so that fields can be rewritten as display text without
        // changing the loaded DynamicObjects.
        String json = SerializationUtils.toJsonString(arrDimMapping);
        JSONArray billArr = JSON.parseArray(json);
        for (int i = 0; i < billArr.size(); i++) {
            JSONObject jsonObject =  billArr.getJSONObject(i);
            if ("bcm_invsharerela_report".equals(formId)) {
                // Only the first seven characters of the date group are kept, the year-month part.
                jsonObject.put("investdategroup", jsonObject.getString("investdategroup").substring(0,7));//只保留年月部分
                //处理增减变化问题
                boolean isSame = jsonObject.getBoolean("issamemon");
                if (!isSame) {
                    jsonObject.put("invchangetype", null);
                }
                if (jsonObject.get("invchangetype") != null) {
                    JSONObject tempObject = jsonObject.getJSONObject("invchangetype");
                    String change = tempObject.getString("change");
                    if (ChangeEnum.NoChange.getIndex().equals(change)) {
                        tempObject.put("change", ChangeEnum.NoChange.getName());
                    } else if (ChangeEnum.Increase.getIndex().equals(change)) {
                        tempObject.put("change", ChangeEnum.Increase.getName());
                    } else if (ChangeEnum.Decrease.getIndex().equals(change)) {
                        tempObject.put("change", ChangeEnum.Decrease.getName());
                    }
                    jsonObject.put("invchangetype", tempObject);
                }
                //处理是否控制问题
                String iscontrol = jsonObject.getString("iscontrol");
                // Any value other than the Yes index, including a missing one, is exported as the
                // No name.
                jsonObject.put("iscontrol", YesOrNoEnum.Yes.getIndex().equals(iscontrol) ? YesOrNoEnum.Yes.getName() : YesOrNoEnum.No.getName());
            }
            // Only records enriched with template names get this patch. Each template's
            // fbasedataid name is replaced by the name queried during enrichment, looked up by id.
            String names = jsonObject.getString("invelimtemplatenames");
            if(!kd.bos.util.StringUtils.isEmpty(names)){
                JSONArray templateObject = jsonObject.getJSONArray("invelimtemplate");
                for (int j = 0; j < templateObject.size(); j++) {
                    JSONObject singleTemplate = templateObject.getJSONObject(j).getJSONObject("fbasedataid");
                    //从map中获取名称
                    String name = localeStringMap.get(singleTemplate.getString("id"));
                    singleTemplate.put("name", name);
                }
            }
        }
        // The JSON rows, template, file name and format overrides are handed to ExportUtil, and
        // its result is returned unchanged.
        return ExportUtil.export(billArr, template, routeAppId, formId, fileName, adjustfleds);
    }


    // Delegates with a null orgnum, so the generated file name carries no org suffix.
    public String export(String routeAppId, String formId, Long modelId, QFilter[] filterParams, Long template, String entityName) throws IOException {
        return export(routeAppId, formId, modelId, filterParams, template, entityName,null);
    }


    //获取导出规范文件名称
    private String genFileName(Long template, String billFormId, String fileNamePrefix,String orgnum) {
        // The prefix is currently always empty from the caller.
        String fileName = fileNamePrefix;
        DynamicObject templateData = null;
        // A template id of zero or less skips the lookup. With no template row, the form's entity
        // display name is used instead.
        if (template > 0L) {
            templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        }
        if (templateData != null) {
            fileName = fileName + templateData.get("name");
        } else {
            BillEntityType listEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName = fileName + listEntityType.getDisplayName();
        }
        // A non-null orgnum becomes an underscore-prefixed suffix, and null becomes empty.
        orgnum = orgnum == null?"":"_"+orgnum;
        LocalDate now = LocalDate.now();
        // Month and day are zero-padded to two digits each with no year. For example, a name Inv
        // with orgnum A01 gives Inv_A01_MMDD.xlsx.
        fileName = fileName + String.format("%s_%02d%02d", orgnum,now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
        return fileName;
    }
}
