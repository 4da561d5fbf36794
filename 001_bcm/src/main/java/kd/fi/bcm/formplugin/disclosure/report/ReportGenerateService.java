/*
 * Produces a Word preview of a disclosure chapter: getPreviewUrl copies the chapter's document to
 * a new attachment, then createOrUpdateUrl uses the original document as a poi-tl template. It
 * fills one tag per module, keyed by module name, with the data fetched for that module, and
 * uploads the rendered bytes to the copy's URL through saveAsNew. copyFile and saveAsNew share the
 * attachment file service, and each closes the stream it uploads. When not previewing,
 * saveModuleProperties then writes each module's full formula from its fetched data back into the
 * module repository.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.config.ConfigureBuilder;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.render.RenderContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.ModuleDataGeneralHelper;
import kd.fi.bcm.formplugin.disclosure.poi.WordModuleUtils;

public class ReportGenerateService {
	
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportGenerateService.class);

	/**
	 * Returns the URL of the preview copy, or an empty string when the chapter has no document
	 * URL, in which case nothing is copied or rendered. The chapter's previewurl and the modules'
	 * changed properties are set only on these objects in memory; nothing here saves them.
	 * isPreview is passed through and decides whether module formulas are persisted.
	 */
	public static String getPreviewUrl(DynamicObject report, DynamicObject chapter,boolean isPreview ) {
		String url = "";
		String docUrl = chapter.getString("url");
		String docName = chapter.getString("name");

		if (!StringUtils.isEmpty(docUrl)) {
			Map<String, Object> filePathDataMap = new HashMap<>(4);
			filePathDataMap.put("appId", "fidm");
			filePathDataMap.put("formId", "fidm_docpreview");
			filePathDataMap.put("pkId", chapter.getLong("id"));
			// The copy is stored under the fidm_docpreview form and the chapter id, and its URL
			// becomes the target that createOrUpdateUrl writes the rendered document to.
			Map<String, String> uploaDataMap = copyFile(docUrl, docName + "preview", filePathDataMap);
			url = uploaDataMap.get("url");
			chapter.set("previewurl", url);
			DynamicObjectCollection entryentity = chapter.getDynamicObjectCollection("entryentity");
			
			List<Long> moduleIds = entryentity.stream().map(m -> m.getLong("module.id")).collect(Collectors.toList());
			DynamicObjectCollection modules = QueryServiceHelper.query("fidm_modulerepository", "id,number,name,template.id,scope,copyfrom,properties,type", new QFilter("id", "in", moduleIds.toArray()).toArray());
			 
			for (DynamicObject moduleDy : modules) {
				
				String moduleId = moduleDy.getString("id");
				String moduleNumber =  moduleDy.getString("number") ;
				String moduleName =  moduleDy.getString("name") ;
				String modulePropertiesStr = moduleDy.getString("properties");

				Map<String, Object> moduleMap = new HashMap<>(2);
				moduleMap.put("id", moduleId);
				moduleMap.put("number", moduleNumber);
				moduleMap.put("name", moduleName);
				moduleMap.put("properties", modulePropertiesStr);
				
				// The entry is matched by comparing its module.id as a string with the queried id;
				// a module with no matching entry keeps its stored properties unchanged.
				DynamicObject entry = entryentity.stream().filter(m -> m.getString("module.id").equals(moduleId)).findAny().orElse(null);
				if(entry!=null) {
					String bookmarkKey = entry.getString("key");
					
					JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(report.getLong("model_id"), chapter.getLong("id"), moduleMap);
					
					// A bookmark is added only when the converted properties have none, using the
					// entry's key, so a bookmark already in the properties wins over the chapter
					// entry's key.
					if(moduleProperties!=null&&moduleProperties.getJSONObject("bookmark")==null )
					{
						JSONObject bookmark = new JSONObject();
						bookmark.put("key",bookmarkKey);
						moduleProperties.put("bookmark", bookmark);
						moduleDy.set("properties", moduleProperties.toJSONString());
					}
					
				}
				
			}
			// The result of createOrUpdateUrl is not used; the caller gets the copy's URL from
			// copyFile.
			createOrUpdateUrl(report.getLong("model_id"), report.getLong("id"), chapter.getLong("id"), docUrl, url, docName, modules.toArray(new DynamicObject[0]),isPreview);
		}
		return url;
	}
	/**
	 * Renders lastFileUrl as a template and uploads the result to updateWordUrl, returning the URL
	 * given by the upload. Each module's properties go into args under the module name, and a
	 * render policy bound to that same name hands the tag's context to
	 * WordModuleUtils.createModule. Two modules with the same name would leave only the later one
	 * in args and in the binding.
	 */
	public static String createOrUpdateUrl(Long dmModelId, Long reportId, Long chapterId, String lastFileUrl, String updateWordUrl, String fileName, DynamicObject[] modules,boolean isPreview) {

		try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(lastFileUrl);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			ConfigureBuilder builder = Configure.builder();
			Map<String, Object> args = new HashMap<>(12);

			for (DynamicObject moduleDy : modules) {
				String moduleName =  moduleDy.getString("name") ;
				String modulePropertiesStr = moduleDy.getString("properties");
				String msg = "";
				Map<String, Object> moduleMap = new HashMap<>(2);
				moduleMap.put("id", moduleDy.getString("id"));
				moduleMap.put("number", moduleDy.getString("number"));
				moduleMap.put("name", moduleName);
				moduleMap.put("properties", modulePropertiesStr);
				
				JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
				//组件数据为空时返回失败结果
				if(moduleProperties ==null) {
					// Instead of stopping, the module gets a failure dataResult carrying this
					// message, and rendering goes on for the other modules.
					msg=ResManager.loadKDString("组件数据为空，请重新刷新保存再生成/预览文档。",
							"ModuleDataGeneralHelper_0", "fi-bcm-formplugin", new Object[0]);					
					moduleProperties= new JSONObject();					
					moduleProperties.put("dataResult", ModuleDataGeneralHelper.dataResultFail(msg));
				}
				else {
					
					moduleProperties = ModuleDataGeneralHelper.getData(dmModelId, reportId, chapterId, moduleProperties);			
				}
				args.put(moduleName, moduleProperties);
				
				builder.bind(moduleName, new AbstractRenderPolicy<JSONObject>() {
					@Override
					public void doRender(RenderContext<JSONObject> context) {
						WordModuleUtils.createModule(context);						
					}
				});

			}
			// Rendering happens fully in memory: the filled document is written to a byte array,
			// then read back as a stream for the upload.
			XWPFTemplate compile = XWPFTemplate.compile(inputStream, builder.build()).render(args);
			compile.writeAndClose(outputStream);// 把Word写入到Stream
			
			byte[] outputStreamByte = outputStream.toByteArray();
			InputStream finalInputStream = new ByteArrayInputStream(outputStreamByte);
		 
			String url = saveAsNew(updateWordUrl, fileName + "preview", finalInputStream); // 另存为新的文件地址
			
			/***	只在生成文档时保存组件的properties，预览时不保存
			 */
			if(!isPreview) {
				
				// This runs after the upload, and saveModuleProperties only logs its own failures,
				// so a failed save never changes the returned URL.
				saveModuleProperties(args);
				
			}
			
			return url;
		} catch (KDBizException e) {
			throw e;
		} catch (IOException e) {
			throw new RuntimeException(ResManager.loadKDString("加载文件失败。","ReportGenerateService_0", "fi-bcm-formplugin", new Object[0]), e);
		}
	}
	
	 /**
	  * Uploads the stream as a .docx at updateWordUrl, with the flag for creating a new file when
	  * one exists turned off, then closes the stream. The file name is URL-encoded as UTF-8; if
	  * the encoding fails, the error is only logged.
	  */
	 private static String saveAsNew(String updateWordUrl, String fileName, InputStream in) {
		 String turl;
			FileService service = FileServiceFactory.getAttachmentFileService();
			FileItem fileItem = null;
			if (StringUtils.isNotEmpty(updateWordUrl)) {
				// 文件名转成utf8编码
				String utf8FileName = "";
				try {
					utf8FileName = URLEncoder.encode(fileName + ".docx", "utf-8");
				} catch (UnsupportedEncodingException e) {
					logger.info(e.getMessage());
				}
				fileItem = new FileItem(utf8FileName, updateWordUrl, in);
				fileItem.setCreateNewFileWhenExists(false);
			}
			turl = service.upload(fileItem);
			try {
				in.close();
			} catch (IOException e) {
				logger.info(e.getMessage());
			}
			return turl;
	}

	 /**
	  * Copies the attachment at oldUrl to a new path built from the fixed app id fidm and the
	  * formId and pkId entries of fileNameData; any appId entry is ignored. The upload has
	  * create-new-when-exists turned on. The returned map holds the unencoded name with .docx
	  * appended (for example Ch1preview becomes Ch1preview.docx) and the URL from the upload.
	  */
	 public static Map<String, String> copyFile(String oldUrl,String fileName,Map fileNameData) {
			Map<String,String> dataMap = new HashMap<>();
			String appId = "fidm";
			String formId = (String) fileNameData.get("formId");
			Object pkId = fileNameData.get("pkId");
			
			String turl = "";
			InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(oldUrl);

			FileService service = FileServiceFactory.getAttachmentFileService();
			FileItem fileItem = null;
			String suffix = ".docx";
			fileName += suffix;
			String utf8FileName = fileName;

			try {
				utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				logger.info(e.getMessage());
			}
			fileItem = new FileItem(utf8FileName, DisclosureFileHelper.getAttachmentFileName(appId, formId, pkId, utf8FileName), in);
			fileItem.setCreateNewFileWhenExists(true);
			turl = service.upload(fileItem);
			String url = turl;

			try {
				in.close();
			} catch (IOException e) {
				logger.info(e.getMessage());
			}
			dataMap.put("fileName", fileName);
			dataMap.put("url", url);
			return dataMap;
		}
	 
	 /***
		 * 保存模块内存字典属性dataResult中的公式到模块字典properties中
		 * @param args
		 */
	private static void saveModuleProperties(Map<String, Object> args) {
		if (args == null || args.size() == 0) {
			return;
		}
		// 生成文档之后，保存模块属性properties：保存dataResult中的完整版公式formular到模块properties
		Date date = new Date();
		List<DynamicObject> saveNewModules = new ArrayList<>(2);
		try {
			for (Map.Entry<String, Object> entry : args.entrySet()) {

				JSONObject moduleProperties = (JSONObject)entry.getValue();
				if (moduleProperties == null) {
					continue;
				}
				String id = DisclosureJsonHelper.getValue(moduleProperties, "id", "");
				JSONObject formular = DisclosureJsonHelper
						.getJsonObject(moduleProperties, "dataResult", "data", "formular");
				// Only modules whose rendered properties carry an id and a
				// dataResult.data.formular are updated: the formula is lifted to the top level and
				// dataResult is dropped, so the fetched data itself is not stored.
				if (StringUtils.isNotEmpty(id) && formular != null) {
					moduleProperties.put("formular", formular);
					moduleProperties.remove("dataResult");
					// 更新模块properties属性
					DynamicObject module = BusinessDataServiceHelper.loadSingle(moduleProperties.getLong("id"),
							"fidm_modulerepository");
					if (module != null) {
						module.set("properties", moduleProperties.toJSONString());
						module.set("modifytime", date);
						saveNewModules.add(module);
					}
				}
			}
			// All updated modules share one modifytime and are saved in one batch. Any exception
			// in the loop or the save is logged and swallowed, so if loading one module fails,
			// none of them are saved.
			if (saveNewModules.size() == 0) {
				return;
			} 
            SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
		} catch (Exception ex) {
			logger.error("saveModuleProperties fail", ex);
		}
	}
}
