/*
 * Backs a disclosure design page that embeds a WebOffice Word editor and keeps it in step with a
 * Vue front end. dataInit loads the selected chapter's data, sends it to Vue, caches the chapter's
 * bookmark list in the page cache and opens the chapter document. If there is no chapter to show,
 * it opens a locked blank document holding a message instead. Vue events add modules as `{{name}}`
 * bookmarks, focus them or delete them, and each one reads and rewrites the cached itemId-to-key
 * list. Saving takes two steps: evSave or evChangeModuleName asks the control to save and records
 * the save type and arguments, then afterUpload reads them back, does the work and clears them.
 */
package kd.fi.bcm.formplugin.disclosure.weboffice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractDesignPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureBookmarkHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateUpdateService;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 信息披露设计（webofficeap）插件
 */
public class WebOfficeDesignPlugin extends AbstractDesignPlugin
    implements UploadListener,
        BeforeF7SelectListener,
        AfterF7SelectListener,
        WebOfficeDataListener,
        MainPage {

  /**
   * Control key of the editor; afterUpload also uses it as the upload callback key it accepts, and
   * openDoc passes it to limitDoc.
   */
  protected static final String CTL_WEBOFFICE_AP = "webofficeap";
  /**
   * Page cache key for the bookmark list, a list of maps with "itemId" and "key", stored in
   * serialized form because the page cache holds strings.
   */
  protected static final String KEY_BOOKMARKS = "KEY_BOOKMARKS";
  /**
   * Page cache key for the pending save kind: "0" is a plain save from evSave and "1" is a module
   * rename from evChangeModuleName; afterUpload reads it and then removes it.
   */
  protected static final String KEY_SAVEFILETYPE = "KEY_SAVEFILETYPE";
  /**
   * Page cache key for the Vue event arguments of the pending save, which afterUpload parses once
   * the file upload arrives.
   */
  protected static final String KEY_SAVEDATA = "KEY_SAVEDATA";

  @Override
  protected WordViewEnum getWordView() {
    return WordViewEnum.WEBOFFICE;
  }

  @Override
  public void registerListener(EventObject e) {
    // Listeners are attached only when the control is present; without them no upload or WebOffice
    // data callbacks reach this plugin.
    super.registerListener(e);
    WebOffice webOffice = getControl(CTL_WEBOFFICE_AP);
    if (webOffice != null) {
      webOffice.addUploadListener(this);
      webOffice.addDataListener(this);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    String actionId = e.getActionId();
    Object returnData = e.getReturnData();
    // 根据返回的actionId做判断
    switch (actionId) {
      // The preview page returns a serialized string, which is turned back into the document URL
      // that is then previewed.
      case "fidm_report_preview":
        if (returnData != null) {
          WebOfficeServiceHelper.previewByUrl(
              this.getView(), (String) deSerializedBytes((String) returnData));
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void afterUpload(UploadEvent evt) {
    // Relies on the chapter id that dataInit cached; with no chapter selected the upload is
    // ignored.
    Long selectChapterId = getChapterIdForVue();
    if (selectChapterId == null) {
      return;
    }
    Object[] urls = evt.getUrls();
    String keyName = evt.getCallbackKey();
    // Uploads from other controls carry a different callback key and are not handled here.
    if (!CTL_WEBOFFICE_AP.equals(keyName)) {
      return;
    }
    // The first uploaded entry must be a Map describing the saved file; anything else is reported
    // as a missing document.
    if (!(urls[0] instanceof Map)) {
      this.getView()
          .showErrorNotification(
              ResManager.loadKDString("请上传文档。", "AbstractDesignPlugin_17", "fi-bcm-formplugin"));
      return;
    }

    // No cached arguments means the upload was not started by evSave or evChangeModuleName, so
    // there is nothing to save.
    if (getPageCache().get(KEY_SAVEDATA) == null) {
      this.getView()
          .showErrorNotification(
              ResManager.loadKDString("请上传文档。", "AbstractDesignPlugin_17", "fi-bcm-formplugin"));
      return;
    }
    try {
      if ("1".equals(getView().getPageCache().get(KEY_SAVEFILETYPE))) { // webofiice修改模块名
        Map<String, String> urlMap = WebOfficeServiceHelper.handleFileUrl(urls);
        // File metadata that the rename service uses to locate the stored chapter document.
        Map<String, Object> filePathDataMap = new HashMap<>(4);
        filePathDataMap.put("appId", "fidm");
        filePathDataMap.put("formId", getView().getFormShowParameter().getFormId());
        filePathDataMap.put("pkId", selectChapterId);
        filePathDataMap.put("fileName", urlMap.get("fileName"));
        filePathDataMap.put("url", urlMap.get("url"));

        Map<String, String> moduleNames = new HashMap<>(2);
        String eventArgs = getPageCache().get(KEY_SAVEDATA);
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemNameListObject = jsonObject.getJSONArray("itemNameList");
        // Builds an old-name to new-name map; a blank newname maps the module to itself, e.g.
        // {name:"A", newname:""} gives A→A, so unchanged modules keep their names.
        for (Object itemObject : itemNameListObject) {
          JSONObject item = (JSONObject) itemObject;
          String name = item.getString("name");
          String newname = item.getString("newname");
          if (StringUtil.isEmptyString(newname)) {
            newname = name;
          }
          moduleNames.put(name, newname);
        }
        // The service returns the URL of the document with renamed modules, which is reopened in
        // the editor.
        String newUrl = ReportGenerateUpdateService.getChangeModuleNameUrl(moduleNames, filePathDataMap);
        openUrl(newUrl, urlMap.get("fileName"));
      } else {
        String eventArgs = getPageCache().get(KEY_SAVEDATA);
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        // The cached bookmark list is round-tripped through JSON so it can be attached to the
        // saved payload as a JSONArray.
        JSONArray bookmarkList =
            JSONArray.parseArray(JSON.toJSONString(getChapterBookmarks()));
        jsonObject.put("bookmarkList", bookmarkList);

        WebOfficeServiceHelper.save(getDmModelId(), getChapterIdForVue(), jsonObject.toJSONString(), urls);
        this.getView()
            .showSuccessNotification(
                ResManager.loadKDString("保存成功。", "AbstractDesignPlugin_2", "fi-bcm-formplugin"));
      }
    } catch (KDBizException kdEx) {
      // Business exceptions pass through unchanged, while IO failures below are logged and wrapped
      // as business exceptions.
      throw kdEx;
      // 输入输出读写异常
    } catch (IOException ioEx) {
      this.logger.error("afterUpload savedata :", ioEx);
      throw new KDBizException(ioEx, new ErrorCode("", ioEx.getMessage()));
    }finally {
      // Both keys are cleared on every path, so a later unrelated upload is not treated as a
      // pending save.
      getPageCache().remove(KEY_SAVEDATA);
      getPageCache().remove(KEY_SAVEFILETYPE);
    }
  }

  @Override
  public void onGetAllBookmarks(WebOfficeBookmarkEvent event) {
  }

  @Override
  public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {
  }

  @Override
  public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {
    boolean isChanged = event.isChanged();
    String NO_CHAPTER_MARK = getPageCache().get("NO_CHAPTER_MARK");
    // After openDoc builds the no-chapter placeholder, which adds a bookmark and sets this flag,
    // the next change check is forced to report unchanged once. The flag is then removed, so later
    // checks pass through the editor's real value.
    if (!StringUtil.isEmptyString(NO_CHAPTER_MARK)) {
      isChanged = false;
      getPageCache().remove("NO_CHAPTER_MARK");
    }
    isDocChangedResult(isChanged);
  }

  @Override
  public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {
  }

  @Override
  public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {
  }

  @Override
  public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {
  }

  @Override
  public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {
  }

  /** 数据初始化 */
  @Override
  protected void dataInit() {
    // result stays null when loading throws; cacheChapterBookmarks then stores an empty list.
    JSONObject result = null;
    String noChapterMsg = getNoChapterMsg();
    try {
      setSelectNodeCache(getSelectNode());
      displayChapterInfo();
      // An empty message means a real chapter is selected, so its data is loaded and any tips the
      // helper collects are shown as notifications.
      if (StringUtil.isEmptyString(noChapterMsg)) {
        List<String> strTips = new ArrayList<String>(2);
        result = WebOfficeServiceHelper.dataInit(getDmModelId(), getChapterIdForVue(), false, strTips);
        strTips.forEach(m -> this.getView().showTipNotification(m));
      } else {
        result = DisclosureServiceHelper.dataInfo(noChapterMsg);
      }
      SendToVue(result);
    } catch (Exception ex) {
      // Load errors are sent to Vue as an error payload rather than thrown, so the steps below
      // (caching, opening the document, locking) still run.
      SendToVue(DisclosureServiceHelper.dataError(ex));
    }
    cacheChapterIdForVue();
    cacheChapterBookmarks(result);
    openDoc(noChapterMsg);
    lockChapter();
  }

  private void cacheChapterBookmarks(JSONObject dataInit) {
    List<Map<String, Object>> bookmarkList = new ArrayList<>(2);
    // A null result or a missing "bookmarkList" caches an empty list, so getChapterBookmarks never
    // has to deal with a missing key.
    if (dataInit != null && null != dataInit.get("bookmarkList"))
      bookmarkList = (List<Map<String, Object>>) dataInit.get("bookmarkList");
    getPageCache().put(KEY_BOOKMARKS, toByteSerialized(bookmarkList));
  }

  private void cacheChapterBookmarks(List<Map<String, Object>> bookmarkList) {
    getPageCache().put(KEY_BOOKMARKS, toByteSerialized(bookmarkList));
  }

  /**
   * Returns a fresh empty list when nothing is cached, otherwise the deserialized list. Callers
   * that change it must store it again through cacheChapterBookmarks, or the change is lost.
   */
  protected List<Map<String, Object>> getChapterBookmarks() {
    List<Map<String, Object>> bookmarkList  = new ArrayList<>(2);
    String bookmarkStr = getPageCache().get(KEY_BOOKMARKS);
    if (StringUtil.isEmptyString(bookmarkStr)) {
      return bookmarkList;
    }
    bookmarkList = (List<Map<String, Object>>) deSerializedBytes(bookmarkStr);
    return bookmarkList;
  }

  /**
   * Builds a bookmark key from the module type, inserts the text "{{name}}" under that key and
   * moves the cursor to it. Returns the key, or "" on any failure, which callers take as a sign to
   * leave the cache alone.
   */
  protected String insertLabel(String type, String name) {
    String key = "";
    String markName = "";
    try {
      WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
      key = DisclosureBookmarkHelper.createBookmarNameByModule(type);
      markName = "{{" + name + "}}";
      if (StringUtils.isNotEmpty(markName)) {
        webOffice.addMarks(new WebOfficeMark(key, markName));
        webOffice.locateMark(key);
      }
    } catch (Exception ex) {
      this.logger.error(" webOffice.addMarks:", ex);
      return "";
    }
    return key;
  }

  @Override
  protected void evGetItemId(String eventArgs) {
    JSONObject jsonObject = JSON.parseObject(eventArgs);

    String type = jsonObject.getString("type");
    // A fresh id is generated for each request and returned to Vue before the bookmark is
    // inserted.
    String itemId = String.valueOf(ID.genLongId());
    String name = jsonObject.getString("name");
    JSONObject data = new JSONObject(2);
    data.fluentPut("type", jsonObject.getString("type"));
    data.fluentPut("itemId", itemId);
    Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_GETITEMID_RESULT, data, jsonObject.getString("primaryKey"));
    SendToVue(result);
    // 加入书签
    String bookmarkKey = insertLabel(type, name);
    if (!StringUtil.isEmptyString(bookmarkKey)) {
      List<Map<String, Object>> bookmarkList = getChapterBookmarks();
      // An existing entry for the same itemId gets its key replaced; otherwise a new entry is
      // appended, keeping one entry per itemId.
      Map<String, Object> findBookmark = bookmarkList.stream().filter(m -> m.get("itemId").equals(itemId))
          .findAny().orElse(null);
      if (findBookmark == null) {
        findBookmark = new HashMap<String, Object>(2);
        findBookmark.put("itemId", itemId);
        findBookmark.put("key", bookmarkKey);
        bookmarkList.add(findBookmark);
      } else {
        findBookmark.put("key", bookmarkKey);
      }
      cacheChapterBookmarks(bookmarkList);
    }
  }

  /** 添加模块处理 */
  @Override
  protected void evModuleAddItem(String eventArgs) {
    try {
      JSONObject jsonObject = JSON.parseObject(eventArgs);
      // 添加数据
      JSONObject newItem = DisclosureServiceHelper.moduleAddItem(getDmModelId(), getChapterIdForVue(), eventArgs);
      if (newItem != null) {
        String itemId = newItem.getString("id");
        String type = newItem.getString("type");
        String name = newItem.getString("name");
        if (StringUtil.isEmptyString(name)) {
          // A blank name is replaced with "component" plus a generated id, so the inserted
          // placeholder is never an empty "{{}}".
          name = "component" + ID.genStringId();
        }
        // 加入书签
        String bookmarkKey = insertLabel(type, name);
        if (!StringUtil.isEmptyString(bookmarkKey)) {
          List<Map<String, Object>> bookmarkList = getChapterBookmarks();
          Map<String, Object> findBookmark = bookmarkList.stream().filter(m -> m.get("itemId").equals(itemId))
              .findAny().orElse(null);
          if (findBookmark == null) {
            findBookmark = new HashMap<String, Object>(2);
            findBookmark.put("itemId", itemId);
            findBookmark.put("key", bookmarkKey);
            bookmarkList.add(findBookmark);
          } else {
            findBookmark.put("key", bookmarkKey);
          }
          cacheChapterBookmarks(bookmarkList);
        }
        JSONObject result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_ADDITEM_RESULT, newItem, jsonObject.getString("primaryKey"));
        SendToVue(result);
      }
    } catch (KDBizException e) {
      // Business errors are shown as a notification instead of failing the request; other
      // exceptions are rethrown.
      this.getView().showErrorNotification(e.getMessage());
    } catch (Exception e) {
      throw e;
    }
  }


  /** 保存事件 */
  @Override
  protected void evSave(String eventArgs) {
    Long chapterId = getChapterIdForVue();
    DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
    // The chapter name becomes the file name of the saved document.
    String fileName = chapter.getString("name");
    // 文件保存
    WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
    // 设置修订模式为：无痕迹跟踪
    String userName = RequestContext.get().getUserName();
    // Tracking is switched to no trace before saving, so the saved file carries no revision marks
    // for this user.
    webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
    webOffice.save(fileName);

    // afterUpload reads these two entries when the saved file is uploaded, and treats "0" as a
    // plain data save.
    getPageCache().put(KEY_SAVEFILETYPE, "0");
    getPageCache().put(KEY_SAVEDATA, eventArgs);
  }
  
  // 修改模块名
  @Override
  protected void evChangeModuleName(String eventArgs) {
    Long chapterId = getChapterIdForVue();
    DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
    String fileName = chapter.getString("name");
    // 文件保存
    WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
    // 设置修订模式为：无痕迹跟踪
    String userName = RequestContext.get().getUserName();
    webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
    webOffice.save(fileName);

    // Same flow as evSave, but "1" sends afterUpload down the module-rename branch.
    getPageCache().put(KEY_SAVEFILETYPE, "1");
    getPageCache().put(KEY_SAVEDATA, eventArgs);
  }

  /** 定位书签 */
  @Override
  protected void evFocusBookMark(String eventArgs) {
    JSONObject jsonObject = JSON.parseObject(eventArgs);
    String itemId = jsonObject.getString("id");
    if (StringUtil.isEmptyString(itemId)) {
      return;
    }
    List<Map<String, Object>> bookmarkList = getChapterBookmarks();
    // Looks up the bookmark key for the Vue item id; an id with no cached entry does nothing.
    Map<String, Object> findBookmark = bookmarkList.stream().filter(m -> m.get("itemId").equals(itemId))
        .findAny().orElse(null);
    if (findBookmark != null) {
      String key = findBookmark.get("key").toString();
      if (!StringUtil.isEmptyString(key)) {
        // 定位的书签名称不存在时会出异常，这里吃掉异常
        try {
          WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
          webOffice.locateMark(key);
        } catch (Exception ex) {
          this.logger.error(" webOffice.locateMark:", ex);
        }
      }
    }
  }

  /** 删除模块 */
  @Override
  protected void evModuleDelete(String eventArgs) {
    JSONObject jsonObject = JSON.parseObject(eventArgs);
    String itemId = jsonObject.getString("id");
    if (StringUtil.isEmptyString(itemId)) {
      return;
    }
    List<Map<String, Object>> bookmarkList = getChapterBookmarks();
    // Only the bookmark in the document is removed; the cached itemId entry stays in the list.
    Map<String, Object> findBookmark = bookmarkList.stream().filter(m -> m.get("itemId").equals(itemId))
        .findAny().orElse(null);
    if (findBookmark != null) {
      String key = findBookmark.get("key").toString();
      if (!StringUtil.isEmptyString(key)) {
        try {
          WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
          webOffice.deleteMarks(Collections.singletonList(key));
        } catch (Exception ex) {
          this.logger.error(" webOffice.deleteMarks:", ex);
        }
      }
    }
  }


  @Override
  protected void isDocChanged() {
    WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
    // Only asks the editor; the answer comes back through onGetDocChangeCheckResult.
    webOffice.isDocChanged();
  }

  /** 打开章节对应的文档 */
  private void openDoc(String noChapterMsg) {
    WebOffice webOffice = (WebOffice) getView().getControl(CTL_WEBOFFICE_AP);
    webOffice.setMenubar(false);// 禁用菜单栏
    webOffice.setTitlebar(false); // 是否显示标题栏
    webOffice.setToolbars(true); // 是否显示工具栏
    // With a no-chapter message, a new Word document shows the message as a bookmark, is limited
    // to read-only use and sets the flag that suppresses the next change check.
    if (!StringUtil.isEmptyString(noChapterMsg)) {
      webOffice.openNew(WebOfficeFileType.word);
      String key = DisclosureBookmarkHelper.createBookmarName("NOCHAPTERMARK");
      webOffice.addMarks(new WebOfficeMark(key, noChapterMsg));
      webOffice.limitDoc(CTL_WEBOFFICE_AP);
      getPageCache().put("NO_CHAPTER_MARK", "1");
      return;
    }
    Long chapterId = getSelectChapterId();
    // With no selected chapter, the editor is left without a document.
    if (Objects.isNull(chapterId)) {
      return;
    }
    DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
    String docUrl = chapter.getString("url");
    String docName = chapter.getString("name");
    try {
      // A chapter with a stored URL opens that file; one without a URL starts as a new blank Word
      // document.
      if (StringUtils.isNotEmpty(docUrl)) {
        openUrl(docUrl, docName);
      } else {
        webOffice.openNew(WebOfficeFileType.word);
      }
    } catch (Exception e) {
      log.error(
          ResManager.loadKDString("打开weboffice异常", "AbstractDesignPlugin_19", "fi-bcm-formplugin"),
          e);
      // Any failure while opening is logged and rethrown as a business exception.
      throw new KDBizException(e, new ErrorCode("", e.getMessage()));
    }
  }
  private void openUrl(String fileUrl, String fileName) {
    // Resolves the stored path to a full attachment URL; if that comes back empty, nothing is
    // opened.
    String docUrl = UrlService.getAttachmentFullUrl(fileUrl);
    if (org.apache.commons.lang.StringUtils.isEmpty(docUrl)) {
      return;
    }
    String encode = "";
    try {
      encode = URLEncoder.encode(fileName, "utf-8");
    } catch (UnsupportedEncodingException e) {
      log.info(e.getMessage());
    }
    // The file name inside the URL is replaced with its UTF-8 URL-encoded form, e.g. "Annual
    // Report.docx" becomes "Annual+Report.docx".
    docUrl = docUrl.replace(fileName, encode);
    WebOffice webOffice = (WebOffice) getControl(CTL_WEBOFFICE_AP);
    webOffice.open(docUrl);
  }

}
