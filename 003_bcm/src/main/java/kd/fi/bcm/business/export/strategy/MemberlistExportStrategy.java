/*
 * Exports a model's member lists: it loads the export format through the BOS metadata service,
 * then loads the requested lists and turns each list's static or dynamic members into text. It
 * writes one row per list through ListDataExporter, starting after three header rows, then flushes
 * the file and returns its full attachment URL. The overload without MainEntityType returns null.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.web.DispatchServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;

public class MemberlistExportStrategy implements IExport{
    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // modelId must be present in outputParams; ids is passed straight to
        // DimensionServiceHelper.loadMemberList.
        long modelId = (long)outputParams.get("modelId");
        Object[] ids = (Object[])outputParams.get("ids");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        // The model's shown number becomes the file-name prefix, e.g. "M01_".
        String modelNum = model.getString("shownumber");
        String exportJson = (String) DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId, "MetadataService", "getExportWriter",
                new Object[]{formId, importTemplateId, "", entityName});
        // The service returns the format list as JSON; only its first entry is used for writing
        // rows.
        List<ExportWriterFormat> format = JSON.parseArray(exportJson, ExportWriterFormat.class);
        ListDataExporter exporter = new ListDataExporter("bcm_memberlist", format,false);
        String fileName = ExportUtil.genFileName(importTemplateId, formId, modelNum+"_");
        DynamicObject[] memberList = DimensionServiceHelper.loadMemberList(modelId,ids);
        int rowIndex = 3;
        for (DynamicObject member : memberList) {
            // Each list resolves its own dimension member entity, so lists of different dimensions
            // load member numbers from the right entity.
            String dimEntityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(member.getString("dimensionid.number"));
            Object isdyn = member.getBoolean("isdyn");
            String bcmStaticList = null;
            String bcmDynamicList = null;
            // isdyn is compared with boxed true and false, so at most one of the two lists is
            // built and the other stays null.
            if(Objects.equals(isdyn,false)){
                DynamicObjectCollection staticColl = member.getDynamicObjectCollection("bcmstaticlist");
                // Each static member is loaded by id for its number, and the numbers are joined
                // with '#', e.g. "A#B".
                String[] staticMembers = staticColl.stream().map(data -> {
                    Long memberId = data.getLong("memberid");
                    DynamicObject dimMember = BusinessDataServiceHelper.loadSingle(memberId, dimEntityNum);
                    return dimMember.getString("number");
                }).toArray(String[]::new);
                bcmStaticList = Joiner.on("#").join(staticMembers);
            }
            if(Objects.equals(isdyn,true)){
                DynamicObjectCollection dynamicColl = member.getDynamicObjectCollection("bcmdynamiclist");
                // Each dynamic entry becomes member|base|range|formula_tag; a member or base id of
                // 0 gives an empty part and range "0" an empty range. Example: member M, no base,
                // range "20", tag F gives "M||20|F".
                String[] dynamicMembers = dynamicColl.stream().map(data -> {
                    Long memberId = data.getLong("member");
                    Long baseId = data.getLong("base");
                    String range = data.getString("range");
                    String formulaTag = data.getString("formula_tag");
                    String number = "";
                    if(!Objects.equals(memberId,0L)){
                        DynamicObject dimMember = BusinessDataServiceHelper.loadSingle(memberId, dimEntityNum);
                        number = dimMember.getString("number");
                    }
                    String base = "";
                    if(!Objects.equals(baseId,0L)){
                        DynamicObject dimMember2 = BusinessDataServiceHelper.loadSingle(baseId, dimEntityNum);
                        base = dimMember2.getString("number");
                    }
                    range = Objects.equals(range,"0") ? "" : range;
                    return Joiner.on("|").join(number, base, range, formulaTag);
                }).toArray(String[]::new);
                bcmDynamicList = Joiner.on("#").join(dynamicMembers);
            }
            String data = SerializationUtils.toJsonString(member);
            JSONObject jsonObject = JSON.parseObject(data);
            // Referenced objects get their localized name so the exported name columns are filled.
            if(!Objects.isNull(jsonObject.getJSONObject("dimensionid"))){
                jsonObject.getJSONObject("dimensionid").put("name", member.getLocaleString("dimensionid.name"));
            }
            if(!Objects.isNull(jsonObject.getJSONObject("creator"))){
                jsonObject.getJSONObject("creator").put("name", member.getLocaleString("creator.name"));
            }
            if(!Objects.isNull(jsonObject.getJSONObject("modifier"))){
                jsonObject.getJSONObject("modifier").put("name", member.getLocaleString("modifier.name"));
            }
            // isdyn is written as "1" or "0" instead of a boolean.
            jsonObject.put("isdyn", Objects.equals(isdyn,true) ? "1" : "0");
            jsonObject.put("bcmstaticlist", bcmStaticList);
            jsonObject.put("bcmdynamiclist", bcmDynamicList);
            // 写数据
            try{
                // Incremented before writing, so the first list goes to row index 4.
                rowIndex++;
                exporter.writeData(jsonObject, rowIndex, format.get(0) , false, fileName, false);
            }catch (Exception e){
                // Any write failure aborts the export as a KDBizException carrying the original
                // message.
                throw new KDBizException(e, new ErrorCode("",e.getMessage()));
            }

        }
        // Flushing writes the file, and the returned path is turned into a full attachment URL.
        String url = exporter.flush(mainEntityType, fileName);
        return UrlService.getAttachmentFullUrl(url);
    }

}
