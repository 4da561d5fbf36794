/*
 * Drives the edit form of an integration scheme. It shows, hides and locks fields according to the
 * chosen source product, and fills in defaults such as the target product, the name, the
 * middle-library table and the extension table name. It validates the record before operations
 * run, and after a successful save it writes an operation log and, for some sources, enables the
 * saved scheme. The source number is kept in the page cache under "issrc": afterLoadData writes it
 * in edit mode and propertyChanged writes it on each source change. checkAttach and
 * checkNgModelPassWord read it later inside beforeDoOperation. Attachment uploads and removals set
 * the "attachment_save_status" cache flag to "false", and the cancel click refuses to close while
 * that flag is set.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * Acts as its own upload listener for the attachment panel and its own F7 listener for three
 * basedata fields, all wired in registerListener; the IOperationLog methods feed writeLog.
 */
public class ISSchemeEditPlugin extends AbstractBasePlugIn
    implements UploadListener, IOperationLog , BeforeF7SelectListener {
  /**
   * 源产品
   */
  private static final String IS_SRC = "issrc";
  /**
   * 目标产品
   */
  private static final String IS_TAG = "istarg";
  /**
   * 模型
   */
  private static final String MODEL = "model";
  /**
   * 模板目录
   */
  private static final String TEMPLATECATALOG = "templatecatalog";
  /**
   * 集成方案
   */
  private static final String ISSCHEMEID = "isscheme";
  /**
   * 中间库
   */
  private static final String MIDDLELIB = "middlelib";
  /**
   * 集成云所在地区
   */
  private static final String LOCATION = "location";
  /**
   * 是否多币种
   */
  private static final String MULTICURRENCY = "multicurrency";
  /**
   * id
   */
  private static final String ID = "id";
  /**
   * 名称
   */
  private static final String NAME = "name";
  /**
   * 编码
   */
  private static final String NUMBER = "number";
  /**
   * 生效日期
   */
  private static final String EFFECTIVEDATE = "effectivedate";
  /**
   * 附件面板
   */
  private static final String ATTACHMENTPANELAP = "attachmentpanelap";
  /**
   * 附件保存标识
   */
  private static final String ATTACHMENT_SAVE_STATUS = "attachment_save_status";
  /**
   * 字符 false
   */
  private static final String FALSE_STR = "false";
  /**
   * JQ 产品
   */
  private static final String JQ = "JQ";
  /*
   * 源体系
   */
  private static final String ISSRCMODEL = "issrcmodel";

  /*
   * 数据同步基础资料 控件
   */
  private static final String SYNBASE = "synbase";

  /*
   * 自定义服务 控件
   */
  private static final String CUSTOMSERVICE = "customservice";

  /**
   * 扩展的数据模型
   */
  private static final String EXTENDSMODEL = "extendsmodel";

  /**
   * 扩展的数据表
   */
  private static final String EXTENDSTABLE = "extendstable";

  /**
   * 服务流程
   */
  private static final String SERVICEFLOW = "serviceflow";

  /**
   * Field key of a control that this plugin shows only when the source number is EASACC; every
   * other source branch hides it.
   */
  private static final String USEDC = "usedc";

  /**
   * 格式化枚举
   */
  private static final String FORMATENUM = "formatenum";

  /**
   * Localized operation name, used both as the log operation and inside the log description in
   * afterDoOperation.
   */
  public static String getOperationSave() {
    return ResManager.loadKDString("保存", "ISSchemeEditPlugin_0", "fi-bcm-formplugin", new Object[0]);
  }

  /**
   * Localized result text that afterDoOperation passes to writeOperationLog as the result
   * argument.
   */
  public static String getOperationStstusSuccess() {
    return ResManager.loadKDString("成功", "ISSchemeEditPlugin_5", "fi-bcm-formplugin", new Object[0]);
  }

  /**
   * Makes source and target mandatory on the controls themselves, so the form requires them even
   * before checkTargetAndSource runs on save.
   */
  @Override
  public void initialize() {
    super.initialize();
    BasedataEdit src = this.getControl("issrc");
    BasedataEdit TAG = this.getControl("istarg");
    src.setMustInput(true);
    TAG.setMustInput(true);
  }

  /**
   * The "cancel" click is routed to click(). issrcmodel gets no custom filter in beforeF7Select;
   * its filter is set by setControlAttr instead.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    AttachmentPanel panel = getView().getControl("attachmentpanelap");
    panel.addUploadListener(this);
    this.addClickListeners("cancel");
    BasedataEdit issrcmodel = (BasedataEdit) this.getControl(ISSRCMODEL);
    issrcmodel.addBeforeF7SelectListener(this);
    BasedataEdit extendsmodel = (BasedataEdit) this.getControl(EXTENDSMODEL);
    extendsmodel.addBeforeF7SelectListener(this);
    BasedataEdit issrc = (BasedataEdit) this.getControl(IS_SRC);
    issrc.addBeforeF7SelectListener(this);
  }

  /**
   * Handles the cancel button. A record whose id is null or "0" has never been saved, so it closes
   * at once. A saved record must pass checkAttach and have no pending attachment change before it
   * closes.
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Object id = this.getModel().getValue("id");
    if ((id == null) || (id.toString().equals("0"))) {
      this.getView().close();
    } else {
      // Passing null makes checkAttach only show its tip and return false, because there is no
      // operation to cancel.
      boolean isRight = checkAttach(null);
      if (!isRight) {
        return;
      }
      // afterUpload and remove set this flag to "false"; while it is set, closing is blocked so
      // attachment edits are not lost.
      String saveStatus = this.getPageCache().get(ATTACHMENT_SAVE_STATUS);
      if (FALSE_STR.equals(saveStatus)) {
        this.getView().showTipNotification(ResManager.loadKDString("附件有修改，请保存", "ISSchemeListPlugin_43", "fi-bcm-formplugin", new Object[0]), 1500);
        return;
      }
      this.getView().close();
    }
  }

  /**
   * Runs only when the caller passed a "templatecatalog" custom parameter; otherwise the new
   * record stays empty.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
    if ((map == null) || (!map.containsKey(TEMPLATECATALOG))) {
      return;
    }
    this.getModel().setValue(MODEL, map.get("KEY_MODEL_ID"));

    // The catalog parameter is a JSON string and only its "id" is used, so {"id":"123"} stores
    // catalog "123".
    JSONObject obj = JSONObject.parseObject(map.get(TEMPLATECATALOG).toString());
    String catalogId = obj.getString(ID);
    this.getModel().setValue(TEMPLATECATALOG, catalogId);
    // The effective date defaults to the model's begin date, which satisfies the effective-date
    // check in beforeDoOperation.
    this.getModel().setValue(EFFECTIVEDATE, EntityVersioningUtil.getModelBeginDate(map.get("KEY_MODEL_ID")));
    // Source-dependent fields start hidden or locked; propertyChanged reveals the ones that apply
    // once a source is chosen.
    this.getView().setEnable(false ,MIDDLELIB, IS_TAG);
    this.getView().setVisible(false, ATTACHMENTPANELAP, MIDDLELIB,ISSRCMODEL,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,MULTICURRENCY,USEDC,FORMATENUM);

    if (!ConfigServiceHelper.isHwApp()) {
      this.getView().setVisible(false, LOCATION);
    }

    // Clears the dirty flag so that these programmatic defaults do not count as unsaved user
    // edits.
    this.getModel().setDataChanged(false);
    // Caches the model id as a string under "KEY_MODEL_ID" for later use on this page.
    this.getPageCache().put("KEY_MODEL_ID",String.valueOf(map.get("KEY_MODEL_ID")));
  }

  /**
   * Restores the field layout for an existing scheme. Only EDIT status is handled; new records get
   * their layout from propertyChanged.
   */
  @Override
  public void afterLoadData(EventObject e) {
    super.afterLoadData(e);

    if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
      // Assumes a saved scheme always has a source; a null source here would fail on the cast
      // result.
      String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString("number");
      boolean isExtendSrc = IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc);
      // File-based sources JQ, EXCEL and JQONLINE. After these puts the cache holds the actual
      // number, and checkAttach demands attachments only for JQ and EXCEL.
      if (JQ.equals(issrc) || "EXCEL".equals(issrc) || "JQONLINE".equals(issrc)) {
        this.getPageCache().put("issrc", JQ);
        if("JQONLINE".equals(issrc)){
          this.getView().setVisible(false,ATTACHMENTPANELAP);
        }
        this.getPageCache().put("issrc", issrc);
        this.getView().setVisible(false, ISSCHEMEID, MIDDLELIB,ISSRCMODEL,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,MULTICURRENCY,USEDC);
        // The format enum is visible only for JQ, not for EXCEL or JQONLINE.
        this.getView().setVisible(JQ.equals(issrc), FORMATENUM);
        if ("EXCEL".equals(issrc)) {
          this.getPageCache().put("issrc", "EXCEL");
        }
      } else if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(issrc)
          || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(issrc)
          || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(issrc)) {
        // Model-based sources keep the source-model field visible but locked, so a saved scheme
        // cannot switch its source model.
        this.getView().setVisible(false, ISSCHEMEID, MIDDLELIB,ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY,USEDC,FORMATENUM);
        this.getView().setEnable(false, "issrcmodel");
      } else if (isExtendSrc) {
        // Extension sources keep the extends model, table and service flow fields visible, and
        // hide everything else that is source-specific.
        this.getView().setVisible(false, MIDDLELIB,ISSRCMODEL,ATTACHMENTPANELAP,SYNBASE, CUSTOMSERVICE, ISSCHEMEID, MULTICURRENCY,USEDC,FORMATENUM);
      }else if ((IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc)) ) {
        this.getView().setVisible(false, ATTACHMENTPANELAP,ISSRCMODEL,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,MIDDLELIB,MULTICURRENCY,USEDC,FORMATENUM);
        this.getView().setVisible(true, ISSCHEMEID);
      }else if ("EASACC".equals(issrc)) {
      // EASACC is the only branch here that shows the USEDC control.
      this.getView().setVisible(false, ATTACHMENTPANELAP,ISSRCMODEL,EXTENDSMODEL,EXTENDSTABLE,MIDDLELIB,MULTICURRENCY,FORMATENUM);
      this.getView().setVisible(true, ISSCHEMEID,USEDC,SERVICEFLOW);
    } else if ("NGACC".equals(issrc)) {
        this.getView().setVisible(false, ATTACHMENTPANELAP,ISSRCMODEL,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,MIDDLELIB,ISSCHEMEID,USEDC,FORMATENUM);
        // NGACC leaves the multicurrency flag visible but read-only once saved.
        this.getView().setEnable(false, MULTICURRENCY);
      }else if("MIDLIB".equals(issrc)){
        this.getView().setVisible(false, ATTACHMENTPANELAP,ISSRCMODEL,EXTENDSMODEL,EXTENDSTABLE,MULTICURRENCY,USEDC,FORMATENUM);
        this.getView().setVisible(true, ISSCHEMEID,MIDDLELIB,SERVICEFLOW);
      } else {
        this.getView().setVisible(false, ATTACHMENTPANELAP,ISSRCMODEL,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,MULTICURRENCY,USEDC,FORMATENUM);
        this.getView().setVisible(true, ISSCHEMEID, MIDDLELIB);
      }

      String is_tag = ((DynamicObject) this.getModel().getValue("istarg")).getString("number");
      // The sync-base checkbox appears only when the target's number equals the NG product number
      // and the source is not an extension source.
      this.getView().setVisible(IntegrateProductEnum.NGProduct.getNumber().equals(is_tag) && !isExtendSrc, SYNBASE);
      BigDecimal versionnumber = (BigDecimal) this.getModel().getValue("versionnumber");
      IDataModel dataModel = this.getModel();
      // Builds the version label with one decimal place, for example a versionnumber of 2 gives
      // "V2.0".
      dataModel.setValue("versionnum", String.format("V%.1f", versionnumber.floatValue()));
      this.getModel().setDataChanged(false);
      // Identity fields (number, source, target, scheme, middle library) are locked after the
      // first save.
      this.getView().setEnable(false, NUMBER, IS_SRC, IS_TAG, ISSCHEMEID, MIDDLELIB);
      if (!ConfigServiceHelper.isHwApp()) {
        this.getView().setVisible(false, LOCATION);
      }
    }
  }

  /**
   * The source field ("issrc") and the target field ("istarg") fall through to the shared tail
   * below. "extendsmodel" and all other fields return early.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);

    String key = e.getProperty().getName();
    // Only the first change row is read, so the change is treated as a single-row edit.
    Object newValue = e.getChangeSet()[0].getNewValue();
    switch (key) {
      case IS_SRC:
        // Sources whose target is forced to the product with number "NG".
        List<String> list = Arrays.asList("MIDLIB", "EASREP", "EASACC", "JQ", "JQONLINE",
            "EXCEL", IntegrateProductEnum.NGBGMODELProduct.getNumber(),
            IntegrateProductEnum.NGCMMODELProduct.getNumber(), IntegrateProductEnum.NGFRMODELProduct.getNumber(),
            IntegrateProductEnum.XExtendProduct.getNumber());
        if (newValue != null) {
          DynamicObject isSrc = (DynamicObject) newValue;
          String number = isSrc.getString(NUMBER);
          if (JQ.equals(number) || "EXCEL".equals(number) || "JQONLINE".equals(number)) {
            boolean isjqOnline = "JQONLINE".equals(number);
            // JQONLINE hides both the attachment panel and sync-base, while JQ and EXCEL show
            // them.
            this.getView().setVisible(!isjqOnline,ATTACHMENTPANELAP);
            this.getView().setVisible(!isjqOnline,SYNBASE);
            this.getView().setVisible(JQ.equals(number), FORMATENUM);
            this.getView().setVisible(false, ISSCHEMEID, MIDDLELIB,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,MULTICURRENCY,USEDC);
          } else if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(number)
              || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number)
              || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)) {
            // Delegates to setControlAttr for the three model-based sources, which also filters
            // the source-model lookup.
            setControlAttr(number);
          } else if (IntegrateProductEnum.XExtendProduct.getNumber().equals(number)) {
            this.getView().setVisible(false, MIDDLELIB,ISSRCMODEL,ATTACHMENTPANELAP,SYNBASE,CUSTOMSERVICE,ISSCHEMEID,MULTICURRENCY,USEDC);
            this.getView().setVisible(true, EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW);
          } else if ("NGACC".equals(number)) {
            this.getView().setVisible(false, ISSRCMODEL,ATTACHMENTPANELAP,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,ISSCHEMEID,USEDC);
            this.getView().setVisible(true, MIDDLELIB,MULTICURRENCY);
          } else if("EASACC".equals(number)) {
            this.getView().setVisible(false,ISSRCMODEL,ATTACHMENTPANELAP,EXTENDSMODEL,EXTENDSTABLE,MULTICURRENCY);
            this.getView().setVisible(true, ISSCHEMEID,MIDDLELIB,USEDC,SERVICEFLOW);
          } else if("MIDLIB".equals(number)) {
            this.getView().setVisible(false,ISSRCMODEL,ATTACHMENTPANELAP,EXTENDSMODEL,EXTENDSTABLE,MULTICURRENCY,USEDC);
            this.getView().setVisible(true, ISSCHEMEID,MIDDLELIB,SERVICEFLOW);
          } else {
            this.getView().setVisible(false,ISSRCMODEL,ATTACHMENTPANELAP,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,MULTICURRENCY,USEDC);
            this.getView().setVisible(true, ISSCHEMEID, MIDDLELIB);

          }
          // Caches the new source number; beforeDoOperation's attachment and password checks read
          // it from here.
          this.getPageCache().put("issrc", number);
          // Listed sources get target "NG", which is then locked. NGACC also targets "NG" but
          // clears and locks the scheme. Source "NG" targets "EASREP". getISTarget returns 0 when
          // no product matches.
          if (list.contains(number)) {
            this.getModel().setValue(IS_TAG, Long.valueOf(getISTarget("NG")));
            this.getView().setEnable(false, new String[] { IS_TAG });
            this.getView().setEnable(true, new String[] { ISSCHEMEID });
          } else if ("NGACC".equals(number)) {
            this.getModel().setValue(IS_TAG, getISTarget("NG"));
            this.getModel().setValue(ISSCHEMEID, null);
            this.getView().setEnable(false, IS_TAG ,ISSCHEMEID);
          } else if ("NG".equals(number)) {
            this.getModel().setValue(IS_TAG, getISTarget("EASREP"));
            this.getView().setEnable(false, new String[] { IS_TAG });
            this.getView().setEnable(true, new String[] { ISSCHEMEID });
          }
          // Overrides the middle-library visibility set by the branches above: it stays visible
          // only for the MIDLIB product number.
          this.getView().setVisible(IntegrateProductEnum.MIDLIBProduct.getNumber().equals(number), new String[] { MIDDLELIB });
        } else {
          // Clearing the source clears the target and unlocks both target and scheme; the tail
          // still runs and resets the dependent fields.
          this.getModel().setValue(IS_TAG, null);
          this.getView().setEnable(true, new String[] { IS_TAG });
          this.getView().setEnable(true, new String[] { ISSCHEMEID });
          break;
        }
        break;
      case IS_TAG:
        break;
      case "extendsmodel":
        // Derives the default table name as "T_DS_" plus at most the first 19 characters of the
        // model number. "SALES" gives "T_DS_SALES", and a 25-character number keeps only 19
        // characters, giving 24 in total.
        DynamicObject extendsModel = (DynamicObject) newValue;
        if(extendsModel != null ){
          String number = extendsModel.getString(NUMBER);
          if(number.length() > 19){
            number = "T_DS_".concat(number.substring(0, 19)) ;
          }else{
            number = "T_DS_".concat(number) ;
          }
          this.getModel().setValue(EXTENDSTABLE,number);
        }
        return;
      default:
        return;
    }


    // When both source and target are set and the name is blank, the name becomes "source
    // name-target name", for example "A" and "B" give "A-B". A name the user typed is kept.
    Object srcDy = this.getModel().getValue(IS_SRC);
    if ((null != srcDy) && (null != this.getModel().getValue(IS_TAG))) {
      OrmLocaleValue lan = (OrmLocaleValue) this.getModel().getValue(NAME);
      if ((lan == null) || (lan.getLocaleValue() == null) || ("".equals(lan.getLocaleValue().trim()))) {
        this.getModel().setValue(NAME, ((DynamicObject) srcDy).getString(NAME) + '-' + ((DynamicObject) this.getModel().getValue(IS_TAG)).getString(NAME));
      }
    }

    // The middle library defaults to the id of the form metadata "bcm_dsmddata" only for source
    // MIDLIB. For any other source it is cleared and locked.
    if ((srcDy != null) && (((DynamicObject) srcDy).getString(NUMBER).equals("MIDLIB"))) {
      this.getModel().setValue(MIDDLELIB, getDefaultDataTable());
      this.getView().updateView(MIDDLELIB);
    } else {
      this.getModel().setValue(MIDDLELIB, null);
      this.getView().setEnable(false, new String[] { MIDDLELIB });
      this.getView().updateView(MIDDLELIB);
    }
    if ((srcDy != null) && (((DynamicObject) srcDy).getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber()))) {
      this.getView().setVisible(false, new String[] { SYNBASE });
    } else {
      DynamicObject istarget = (DynamicObject) this.getModel().getValue(IS_TAG);

      // Sync-base is reset to false on every source or target change, so an earlier choice never
      // carries over.
      this.getModel().setValue(SYNBASE, Boolean.valueOf(false));

      // Sync-base is shown only for an NG target whose source is not the JQONLINE product.
      if ((istarget != null) && (IntegrateProductEnum.NGProduct.getNumber().equals(istarget.getString(NUMBER)))) {
        boolean isJQOnline = false;
        Object jqOnline = this.getModel().getValue(IS_SRC);
        if ((jqOnline == null) || (!IntegrateProductEnum.JQONLINEProduct.getNumber().equals(((DynamicObject) jqOnline).getString(NUMBER)))) {
          this.getView().setVisible(true, new String[] { SYNBASE });
        }
      } else {
        this.getView().setVisible(false, new String[] { SYNBASE });
      }
    }
  }

  /**
   * Hides the non-model fields and restricts the source-model lookup by app type: "1" for
   * NGCMMODEL, "2" for NGFRMODEL, and "3" otherwise, which covers NGBGMODEL.
   */
  private void setControlAttr(String number) {
    this.getView().setVisible(false, ISSCHEMEID,MIDDLELIB,EXTENDSMODEL,EXTENDSTABLE,SERVICEFLOW,MULTICURRENCY,USEDC);
    this.getView().setVisible(true, ISSRCMODEL);
    String appType = "3";
    if (IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number)) {
      appType = "1";
    } else if (IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)) {
      appType = "2";
    }
    BasedataEdit itemclass = this.getControl("issrcmodel");
    QFilter qf = new QFilter("apptype", "=", appType);
    itemclass.setQFilter(qf);
  }

  /**
   * Looks up a product in bcm_isproduct by number and returns its id, or 0 when it is not found,
   * which leaves the target with no match.
   */
  private long getISTarget(String number) {
    DynamicObject middle =
        BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id", new QFilter[] {
            new QFilter(NUMBER, "=", number)
        });
    if (middle != null)
      return middle.getLong(ID);
    else
      return 0L;
  }

  /**
   * Returns the id of the "bcm_dsmddata" form metadata record, or null when it does not exist,
   * which leaves the middle library empty.
   */
  private String getDefaultDataTable() {
    DynamicObject middle =
        BusinessDataServiceHelper.loadSingle("bos_formmeta", "id", new QFilter[] {
            new QFilter(NUMBER, "=", "bcm_dsmddata")
        });
    if (middle != null)
      return middle.getString(ID);
    else
      return null;
  }

  @Override
  public String getBizEntityNumber() {
    // The entity name of the current data model serves as the business object number in logs.
    return this.getModel().getDataEntityType().getName();
  }

  @Override
  public String getBizAppId() {
    return this.getView().getFormShowParameter().getAppId();
  }

  /**
   * Builds the log entry against the id of the scheme's model, so the model field must be set
   * before any log is written.
   */
  @Override
  public void writeLog(String opName, String opDescription) {
    ILogService logService = ServiceFactory.getService(ILogService.class);
    AppLogInfo logInfo =
        OperationLogUtil.buildLogInfo(opName, opDescription, ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID), this.getBizEntityNumber());
    logService.addLog(logInfo);
  }

  /**
   * Description format: number, a space, the name, a comma, then the operation name followed by
   * the result text loaded through ResManager.
   */
  public void writeOperationLog(String opName, String objNumber, String objName, String result) {
    this.writeLog(opName, objNumber + ' ' + objName + ',' + opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
  }

  public void writeOperationLog(String opName,  String result) {
    this.writeLog(opName, opName +  ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
  }

  /**
   * Runs before every operation. The permission check throws when access is denied. The four field
   * checks apply only to Save on a new record and stop at the first failure, so checkExtendsTable,
   * which also rewrites fields, runs only when the others pass.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    checkSavePrem();
    if ((args.getSource() instanceof Save) && OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
        && (!checkNumber() || !checkTargetAndSource() || !checkIsscheme() || !checkExtendsTable())) {
      args.setCancel(true);
      return;
    }
    if (this.getModel().getValue(EFFECTIVEDATE) == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请填写“生效日期”。", "ISSchemeEditPlugin_2", "fi-bcm-formplugin", new Object[0]), 1500);
      args.setCancel(true);
      return;
    }
    // Both of these checks run and either may cancel; checkAttach's return value is not needed
    // here because it cancels through args.
    checkAttach(args);

    checkNgModelPassWord(args);
  }

  /**
   * For the three model-based sources, it tries a login to the source system before the operation
   * goes ahead. The login is attempted when the stored user type is "2" or the stored data source
   * differs from the current account id. A failed login shows a tip and cancels the operation.
   */
  private void checkNgModelPassWord(BeforeDoOperationEventArgs args){
    String isSrc =  this.getPageCache().get("issrc");
    if("NGCMMODEL".equals(isSrc) || "NGBGMODEL".equals(isSrc) ||"NGFRMODEL".equals(isSrc)  ){
      DynamicObject nomodel = (DynamicObject) this.getModel().getValue("issrcmodel");
      if(nomodel == null){
        return;
      }
      // Reloads the full bcm_isngmodel record, because the F7 value may not carry the login fields
      // read below.
      nomodel = BusinessDataServiceHelper.loadSingle(nomodel.getLong(ID), "bcm_isngmodel");
     String accountId = RequestContext.get().getAccountId();
      if( "2".equals(nomodel.getString("usertype")) || (!accountId.equals(nomodel.getString("datasource")))) {
       String passWord = nomodel.getString("password");
        String phoneNumber = nomodel.getString("phonenumber");
        String dataSource = nomodel.getString("datasource");
        String userUrl = nomodel.getString("userurl");
        KAESEncrypter ken = new KAESEncrypter();
        // The stored password is decoded with the platform encrypter before it is passed to the
        // login call.
        passWord = ken.decode(passWord);
        try {
          DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, passWord);
        } catch (Exception e) {
          this.getView()
              .showTipNotification(
                  ResManager.loadKDString("当前源体系连接失败，请检查此源体系账号密码等信息是否正确。",
                      "ISSchemeListPlugin_48", "fi-bcm-formplugin", new Object[0]),
                  1500);
          if (args != null) {
            args.setCancel(true);
          }
        }
      }
    }
  }

  /**
   * Enforces the attachment rules for cached source JQ or EXCEL: at least one attachment and at
   * most one ".xml" file. Model-based sources must instead have a source model. It returns false
   * and cancels args when a rule fails.
   */
  private boolean checkAttach(BeforeDoOperationEventArgs args) {
    String isSrc =  this.getPageCache().get("issrc");
    if(JQ.equals(isSrc) || "EXCEL".equals(isSrc)){
      AttachmentPanel atmp = this.getControl(ATTACHMENTPANELAP);
      List<Map<String, Object>> attachmentData = atmp.getAttachmentData();
      int xmlAttachCount = 0;
      if(attachmentData.isEmpty()){
        this.getView().showTipNotification(
            ResManager.loadKDString("必须上传附件。", "ISSchemeListPlugin_41", "fi-bcm-formplugin", new Object[0]), 1500);
        if (args != null) {
          args.setCancel(true);
        }
        return false;
      }else{
        for(Map<String,Object> attach:attachmentData){
          // The extension test is case-insensitive. Attachments "a.XML" and "b.xml" push the count
          // to 2 on the second file, which is rejected.
          if(attach.get("name").toString().toLowerCase(Locale.ENGLISH).endsWith(".xml")){
            xmlAttachCount = xmlAttachCount+1;
          }
          if(xmlAttachCount > 1){
            this.getView().showTipNotification(
                ResManager.loadKDString("xml文件只能上传一个。", "ISSchemeEditPlugin_8", "fi-bcm-formplugin", new Object[0]), 1500);
            if (args != null) {
              args.setCancel(true);
            }
            return false;
          }
        }
      }
    }
    if ((IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(isSrc) || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(isSrc)
            || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(isSrc))  && this.getModel().getValue("issrcmodel") == null){
      this.getView().showTipNotification(ResManager.loadKDString("请填写源体系。", "ISSchemeListPlugin_47", "fi-bcm-formplugin", new Object[0]), 1500);
      if (args != null) {
        args.setCancel(true);
      }
      return false;
    }
    return true;
  }

  /**
   * Requires an integration scheme unless the source is a file-based, model-based or extension
   * product, or NGACC. A null source passes here because checkTargetAndSource reports it.
   */
  private boolean checkIsscheme() {
    DynamicObject isscheme = (DynamicObject) this.getModel().getValue(ISSCHEMEID );
    DynamicObject src = (DynamicObject) this.getModel().getValue(IS_SRC);
    if (src == null) return true;
    String srcNumber = src.getString(NUMBER);
    if (srcNumber.equals(IntegrateProductEnum.JQProduct.getNumber()) ||
          srcNumber.equals(IntegrateProductEnum.EXCELIMPORTProduct.getNumber()) ||
            srcNumber.equals(IntegrateProductEnum.NGBGMODELProduct.getNumber()) ||
            srcNumber.equals(IntegrateProductEnum.NGCMMODELProduct.getNumber()) ||
            srcNumber.equals(IntegrateProductEnum.NGFRMODELProduct.getNumber()) ||
                IntegrateProductEnum.JQONLINEProduct.getNumber().equals(srcNumber) ||
          srcNumber.equals(IntegrateProductEnum.XExtendProduct.getNumber()))return true ;
    if (!src.getString(NUMBER).equals(IntegrateProductEnum.NGACCProduct.getNumber()) && isscheme == null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请填写“集成云方案”。", "ISSchemeEditPlugin_4", "fi-bcm-formplugin", new Object[0]), 1500);
      return false;
    }
    return true;
  }

  /**
   * When the permission helper returns 0, the user must hold root permission on the scheme's
   * model, otherwise a KDBizException stops the operation.
   */
  private void checkSavePrem() {
    long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID );
    long userId = Long.parseLong(RequestContext.get().getUserId());
    int is = BcmBasePluginUtil.checkPermission(userId, modelId,
            AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId(),
            "bcm_isschemelist", "4715a0df000000ac");
    if (is == 0) {
      if (!MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
        throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
      }
    }
  }

  /**
   * Rejects a missing source or target, and a source and target that are the same record; the ids
   * are compared as strings.
   */
  private boolean checkTargetAndSource() {
    DynamicObject tar = (DynamicObject) this.getModel().getValue(IS_TAG);
    DynamicObject src = (DynamicObject) this.getModel().getValue(IS_SRC);
    if ((tar == null) || (src == null)) {
      this.getView().showTipNotification(ResManager.loadKDString("目标或源不能为空。", "ISSchemeEditPlugin_12", "fi-bcm-formplugin", new Object[0]), 1500);
      return false;
    } else if (tar.getString(ID).equals(src.getString(ID))) {
      this.getView().showTipNotification(ResManager.loadKDString("目标和源不能相同。", "ISSchemeEditPlugin_3", "fi-bcm-formplugin", new Object[0]), 1500);
      return false;
    }
    return true;
  }

  /**
   * Rejects a number already used by any scheme of the same model, ignoring case, so "abc" clashes
   * with an existing "ABC". It is called only for new records, so an edited scheme never clashes
   * with itself.
   */
  private boolean checkNumber() {
    String newnumber = (String) this.getModel().getValue(NUMBER);

    QFBuilder qf = new QFBuilder(MODEL, "=", ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID));
    DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "number", qf.toArray());
    if (schemes.stream().anyMatch(scheme -> newnumber.equalsIgnoreCase(scheme.getString(NUMBER)))) {
      this.getView().showTipNotification(
          ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。", "ISSchemeEditPlugin_1", "fi-bcm-formplugin", new Object[0]),
          5000);
      return false;
    }
    return true;
  }

  /**
   * For an extension source, it requires an extension model and a table name made only of letters,
   * digits and underscores, then stores the name in upper case, so "t_ds_sales" becomes
   * "T_DS_SALES". For other sources it clears the extension fields.
   */
  private boolean checkExtendsTable() {
    DynamicObject srcDy = (DynamicObject) this.getModel().getValue(IS_SRC);
    if ((srcDy != null) && (srcDy.getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber()))) {
      if(getModel().getValue(EXTENDSMODEL) == null) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择“扩展数据模型”。", "ExtendDataModelSelectionPlugin_0", "fi-bcm-formplugin", new Object[0]), 5000);
        return false;
      }
      String tableName = (String) this.getModel().getValue(EXTENDSTABLE);
      if(StringUtils.isBlank(tableName)) {
        this.getView().showTipNotification(ResManager.loadKDString(" 请填写“数据表”。", "ISSchemeEditPlugin_7", "fi-bcm-formplugin", new Object[0]), 5000);
        return false;
      }
      String regEx = "^[_A-Za-z0-9]+$";
      Matcher matcher = Pattern.compile(regEx).matcher(tableName);
      if(!matcher.matches()) {
        this.getView().showTipNotification(ResManager.loadKDString("数据表编码只能由字母、数字和下划线组成。", "ISSchemeEditPlugin_10", "fi-bcm-formplugin", new Object[0]), 5000);
        return false;
      }
      String realTableName = tableName.toUpperCase(Locale.ENGLISH);
      this.getModel().setValue(EXTENDSTABLE, realTableName);
    } else {
      // The resets are wrapped in beginInit/endInit on the model, so they are made in init mode
      // rather than as ordinary edits.
      this.getModel().beginInit();
      this.getModel().setValue(EXTENDSMODEL, null);
      this.getModel().setValue(EXTENDSTABLE, null);
      String srcNumber = null == srcDy ? "" : srcDy.getString(NUMBER);
      // The service flow is kept only for the MIDLIB and EASACC product numbers, the sources that
      // show it.
      if(!srcNumber.equals(IntegrateProductEnum.MIDLIBProduct.getNumber()) &&!srcNumber.equals(IntegrateProductEnum.EASACCProduct.getNumber())){
        this.getModel().setValue(SERVICEFLOW, null);
      }
      this.getModel().endInit();
    }
    return true;
  }

  /**
   * After a successful "save", file-based schemes are reloaded and saved again with enable set to
   * true. The save is then logged, and the form closes when it was opened from a list view.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    if ("save".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
      String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString(NUMBER);
      if (JQ.equals(issrc) || "EXCEL".equals(issrc) || "JQONLINE".equals(issrc)) {
        // Only the first successful primary key is used, because this form saves a single scheme.
        Long schemeId = (Long) afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        scheme.set("enable", Boolean.valueOf(true));
        SaveServiceHelper.save(new DynamicObject[] { scheme });
      }
      this.writeOperationLog(getOperationSave(), this.getModel().getValue(NUMBER).toString(), this.getModel().getValue(NAME).toString(), getOperationStstusSuccess());
      IFormView parentView = this.getView().getParentView();
      if ((parentView instanceof ListView)) {
        this.getView().close();
      }
    }
  }

  /**
   * For the extension model lookup, it limits choices to enabled models of the current model and
   * excludes "INTR_CONSOL". For the source lookup, it excludes product numbers starting with "DI".
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    String key = evt.getProperty().getName();
    if("extendsmodel".equals(key)) {
      Long modelId = ((DynamicObject)this.getModel().getValue(MODEL)).getLong(ID);
      List<QFilter> qfList = new ArrayList<>();
      qfList.add(new QFilter(MODEL, "=", modelId));
      qfList.add(new QFilter(NUMBER, "!=", "INTR_CONSOL"));
      qfList.add(new QFilter("enable", "=", "1"));
      evt.setCustomQFilters(qfList);
    } else if("issrc".equals(key)) {
      List<QFilter> qfList = new ArrayList<>();
      qfList.add(new QFilter(NUMBER, "not like", "DI%"));
      evt.setCustomQFilters(qfList);
    }
  }

  /**
   * Marks attachments as changed so that click refuses to close the form before a save.
   */
  public void afterUpload(UploadEvent evt) {
    this.getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
  }

  /**
   * For JQ or EXCEL schemes whose status is "1", removing an attachment is cancelled and a
   * KDBizException is raised; any other removal marks the attachments as changed.
   */
  public void remove(UploadEvent evt){
    String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString("number");
    if ((JQ.equals(issrc) || "EXCEL".equals(issrc)) && "1".equals((String)this.getModel().getValue("status"))) {
      evt.setCancel(true);
      throw new KDBizException(ResManager.loadKDString("当前集成方案已启用，不可执行该操作。", "ISDimMappingV2Plugin_0", "fi-bcm-formplugin", new Object[]{}));
    }
      this.getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
  }

}
