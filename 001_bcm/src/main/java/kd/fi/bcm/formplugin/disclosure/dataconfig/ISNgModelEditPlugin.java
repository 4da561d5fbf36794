/*
 * Shows an existing integration endpoint record in a read-only modal form. afterCreateNewData
 * loads the record named by the "id" custom parameter into the model. afterLoadData then fills the
 * data-center combo, uses the user type and data source to decide which fields to show, and
 * decodes the stored password. It also retitles the code and name fields by application type and
 * disables every input. Data centers come from the current tenant or from a remote site reached
 * through the user URL, and their names are kept in the page cache by account id.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.enums.NgModelTypeEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferHelper;

@SuppressWarnings("ALL")
/**
 * 应用端/云端 集成端点插件
 *
 */
public class ISNgModelEditPlugin extends AbstractBaseDMFormPlugin implements IOperationLog, BeforeF7SelectListener {

  private static final Log LOG = LogFactory.getLog(ISNgModelEditPlugin.class);

  /**
   * Form keys; several of them, such as PASSWORD and DATASOURCE, name both a model property read
   * or written through the model and a control shown, hidden or disabled through the view.
   */
  private static final String PHONENUMBER = "phonenumber";
  private static final String PASSWORD = "password";
  private static final String BTN_CONNECT = "btn_connect";
  private static final String DATASOURCE = "datasource";
  private static final String RADIO1 = "radio1";
  private static final String RADIO2 = "radio2";
  private static final String NAME = "name";
  private static final String NUMBER = "number";
  private static final String APPTYPE = "apptype";
  private static final String MODELSOURCE = "modelsource";
  private static final String MODELSOURCENUM = "modelsourcenum";
  private static final String CONNECTTAG = "connecttag";
  private static final String USERURL = "userurl";
  private static final String USERTYPE = "usertype";
  /**
   * Page cache flag set to "true" when the record is a cloud integration whose data source is the
   * current request's account.
   */
  private static final String IS_SAME_DATA_SOURCE = "is_same_data_source";

  // 是否已加载已有数据
  private static final String ISLOAD = "isLoad";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
  }

  @Override
  public void afterBindData(EventObject e) {
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // The list plugin passes the selected primary key as this string; without it the form stays a
    // blank new record and nothing below runs.
    String id = (String) this.getFormCustomParam("id");
    if (StringUtils.isEmpty(id)) {
      return;
    }
    // Only the listed properties are read from bcm_isngmodel, and each is copied into the model as
    // a string.
    DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "bcm_isngmodel", "usertype,userurl,datasource,phonenumber,apptype,modelsource,modelsourcename,modelsourcenum,number,name,connecttag");
    IDataModel dataModel = this.getModel();
    dataModel.setValue("usertype", dyn.getString("usertype"));
    dataModel.setValue("userurl", dyn.getString("userurl"));
    dataModel.setValue("datasource", dyn.getString("datasource"));
    dataModel.setValue("phonenumber", dyn.getString("phonenumber"));
    dataModel.setValue("apptype", dyn.getString("apptype"));
    dataModel.setValue("modelsource", dyn.getString("modelsource"));
    dataModel.setValue("modelsourcenum", dyn.getString("modelsourcenum"));
    dataModel.setValue("number", dyn.getString("number"));
    dataModel.setValue("name", dyn.getString("name"));
    dataModel.setValue("connecttag", dyn.getString("connecttag"));
    // Must follow the setValue calls, because afterLoadData reads usertype, apptype, datasource
    // and password back from the model.
    afterLoadData();
  }


  /**
   * 编辑时刷新页面数据
   */
  public void afterLoadData() {
    String usertype = (String) this.getModel().getValue("usertype");
    String appType = (String) this.getModel().getValue(APPTYPE);
    //初始化数据中心下拉项
    this.setDataCenterValue("2", usertype);
    // 标记已加载
    this.getPageCache().put(ISLOAD, "true");
    String datasource = (String) getModel().getValue(DATASOURCE);
    // Usertype "1" with a data source equal to this account id means the endpoint points at this
    // same data center, so only the model source is shown; a null data source fails the equals and
    // takes the other branch.
    String accountId = RequestContext.get().getAccountId();
    //是否是云端集成
    if ("1".equals(usertype) && accountId.equals(datasource)) {
      // 设置数据源一致
      this.getPageCache().put(IS_SAME_DATA_SOURCE, "true");
      this.getView().setVisible(true, new String[]{MODELSOURCE});
      this.getView().setVisible(false, new String[]{NUMBER, NAME, PHONENUMBER, BTN_CONNECT, MODELSOURCENUM, PASSWORD});
    } else {
      KAESEncrypter ken = new KAESEncrypter();
      String passWord = (String) getModel().getValue(PASSWORD);
      if (passWord == null || StringUtils.isEmpty(passWord.trim())) {
        this.getModel().setValue(PASSWORD, null);
      } else {
        // Writing the decoded text into the model marks the data changed; the
        // setDataChanged(false) that follows clears that so the form does not count as edited.
        passWord = ken.decode(passWord);
        this.getModel().setValue(PASSWORD, passWord);
      }
      // 同步数据修改状态
      this.getModel().setDataChanged(false);
      this.getView().setVisible(false, new String[]{MODELSOURCE});
      // The connect button shown here is hidden again at the end of the method, after every field
      // is disabled.
      this.getView().setVisible(true, new String[]{NUMBER, NAME, PHONENUMBER, BTN_CONNECT, PASSWORD});
      String apptype = (String) getModel().getValue(APPTYPE);
      // MODELSOURCENUM is visible only for the NGBGMODEL code; reSetPageText then applies the same
      // visibility rule again for the types it knows.
      getView().setVisible(apptype.equals(String.valueOf(NgModelTypeEnum.NGBGMODEL.getCode())), new String[]{MODELSOURCENUM});

      //根据应用类型切换页面文字
      reSetPageText(appType);
    }
    // 设置内容不可编辑
    this.getView().setEnable(false, new String[]{RADIO1, RADIO2, USERURL, DATASOURCE, PHONENUMBER, PASSWORD, APPTYPE, MODELSOURCE
            , MODELSOURCENUM, NUMBER, NAME, CONNECTTAG});
    // 隐藏连接按钮
    this.getView().setVisible(false, new String[]{BTN_CONNECT});
  }

  /**
   * For the NGCMMODEL or NGFRMODEL code the number and name captions switch to the source-system
   * texts and MODELSOURCENUM is hidden; for NGBGMODEL they switch to the source-dataset texts and
   * it is shown. Any other type leaves captions and visibility as they were. Each code is turned
   * into its string form before being compared with type.
   */
  private void reSetPageText(String type) {
    TextEdit number = this.getControl(NUMBER);
    TextEdit name = this.getControl(NAME);
    if (NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(type) || NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
      number.setCaption(new LocaleString(ResManager.loadKDString("源体系编码", "ISNgModelEditPlugin_10", "fi-bcm-formplugin", new Object[0])));
      name.setCaption(new LocaleString(ResManager.loadKDString("源体系名称", "ISNgModelEditPlugin_11", "fi-bcm-formplugin", new Object[0])));
      this.getView().setVisible(false, new String[]{MODELSOURCENUM});
    } else if (NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(type)) {
      number.setCaption(new LocaleString(ResManager.loadKDString("源数据集编码", "ISNgModelEditPlugin_23", "fi-bcm-formplugin", new Object[0])));
      name.setCaption(new LocaleString(ResManager.loadKDString("源数据集名称", "ISNgModelEditPlugin_24", "fi-bcm-formplugin", new Object[0])));
      this.getView().setVisible(true, new String[]{MODELSOURCENUM});
    }
  }

  /**
   * Returns the id of the referenced model, or 0 when the model field is empty.
   */
  @Override
  public long getModelId() {
    DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
    if (null != modelDy) {
      return modelDy.getLong("id");
    }
    return 0L;
  }

  /**
   * A showType of "1" first clears the selected data source; afterLoadData passes "2", so the
   * loaded value is kept. Usertype "1" lists the current tenant's accounts and "2" lists those of
   * the site at USERURL. Any other value leaves the list empty, so the combo ends with no items.
   * On an exception the combo keeps its previous items and a tip is shown.
   */
  private void setDataCenterValue(String showType, String userType) {
    if ("1".equals(showType)) {
      this.getModel().setValue(DATASOURCE, null);
    }
    try {
      String tenantId = RequestContext.get().getTenantId();
      List<Account> allAccounts = new ArrayList<>();
      if ("1".equals(userType)) {
        allAccounts = AccountUtils.getAllAccounts(tenantId);
      } else if ("2".equals(userType)) {
        allAccounts = getAllAccountsByOtherUrl();
      }
      List<ComboItem> comboItems = new ArrayList<>(16);
      for (Account account : allAccounts) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(account.getAccountName()));
        // The account id is the combo value, which is what DATASOURCE stores and what
        // afterLoadData compares with the request's account id.
        comboItem.setValue(account.getAccountId());
        comboItems.add(comboItem);
        // 后续详情使用
        this.getPageCache().put(account.getAccountId(), account.getAccountName());
      }
      ComboEdit comboEdit = (ComboEdit) getControl(DATASOURCE);
      comboEdit.setComboItems(comboItems);
    } catch (Exception e) {
      this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "ISNgModelEditPlugin_22", "fi-bcm-formplugin", new Object[0]));
      LOG.error("ISNgModelEditPlugin get data source error", e);
    }

  }

  /**
   * Turns the site account pairs returned for USERURL into Account objects, with p1 as the id and
   * p2 as the name. A failing lookup shows a tip, logs and returns an empty list, so the caller's
   * catch is not reached and its combo is emptied instead.
   */
  private List<Account> getAllAccountsByOtherUrl() {
    String userurl = (String) this.getModel().getValue(USERURL);
    List<Account> accounts = new ArrayList<>(10);
    List<Pair<String, String>> pairs;
    try {
      pairs = ModelTransferHelper.listSiteAccounts(userurl);
    } catch (Exception e) {
      this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "BcmModelCopyAndTransferPlugin_13", "fi-bcm-formplugin", new Object[0]));
      LOG.error("ISNgModelEditPlugin get data source error", e);
      return accounts;
    }
    Account account = null;
    for (Pair<String, String> pair : pairs) {
      account = new Account();
      account.setAccountName(new LocaleString(pair.p2).toString());
      account.setAccountId(pair.p1);
      accounts.add(account);
    }
    return accounts;
  }


}
