/*
 * Holds the field values of one dimension record and turns them into a dynamic object of the
 * entity "bcm_dimension" through the default initToDyna of IDimensionComponent. Before that
 * conversion, initToDyna stamps the audit fields from the current request context and the system
 * time. It also copies the short number, the member tree model, table and form, and the display
 * sequence from the SysDimensionEnum entry found by this dimension's number. For that reason, the
 * number must be set before initToDyna is called. Every other field is a plain property with a
 * default.
 */
package kd.fi.bcm.business.dimension.model;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class Dimension implements IDimensionComponent {

  private static final long serialVersionUID = 1L;
  /**
   * Each instance gets a new global id when it is constructed; setId replaces it when the record
   * must keep an id it already has.
   */
  private Long id = GlobalIdUtil.genGlobalLongId();
  private String name;
  private String number;
  private String shortnumber;
  private String storagetype;
  private Object model;
  private String status = "C";
  private String enable = "1";
  private DynamicObject creator;
  private DynamicObject modifier;
  private Date createtime;
  private Date modifytime;
  private DynamicObject org;
  /**
   * Stored as the string form of the PermEnum.READWRITE value, not as the enum itself.
   */
  private String isuseddataperm = String.valueOf(PermEnum.READWRITE.getValue());
  private String issysdimension = "1";
  /**
   * Loaded through ResManager under key Dimension_0 of the fi-bcm-business project, so the text
   * follows the request language; initCommInfo replaces it for the internal company dimension.
   */
  private String description = ResManager.loadKDString("始终预置", "Dimension_0", "fi-bcm-business", new Object[0]);
  private String membermodel;
  private String membertable;
  private String memberform;
  private int dseq = 0;

  public String getDynaEntityname() {
    return "bcm_dimension";
  }

  /**
   * The order matters: initCommInfo must fill the audit and enum-derived fields before the
   * interface default builds the dynamic object from this instance.
   */
  public DynamicObject initToDyna() {
    initCommInfo();
    return IDimensionComponent.super.initToDyna();
  }

  /**
   * Creator and modifier are the same DynamicObject, and modifytime is the same Date object as
   * createtime. Changing one of them in place therefore changes the other.
   */
  private void initCommInfo() {
    this.creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
    this.creator.set("id", RequestContext.get().getUserId());
    this.modifier = this.creator;
    this.createtime = TimeServiceHelper.getCurrentSystemTime();
    this.modifytime = this.createtime;
    this.org = BusinessDataServiceHelper.newDynamicObject("bos_org");
    this.org.set("id", Long.valueOf(RequestContext.get().getOrgId()));

    // The lookup uses this.number, so a number must be set first; every value copied below comes
    // from the enum entry it returns.
    SysDimensionEnum sysenum = SysDimensionEnum.getEnumByNumber(this.number);
    this.shortnumber = sysenum.getShortnumber();
    
    this.membermodel = sysenum.getMemberTreemodel();
    this.membertable = sysenum.getMemberTreetable();
    this.memberform = sysenum.getMemberTreefrom();
    
    // Overrides the field default of 0 with the sequence that the enum defines for this dimension.
    setDseq(sysenum.getDesq());
    // Only the internal company dimension swaps the Dimension_0 text for the longer localized text
    // under key Dimension_1.
    if (SysDimensionEnum.InternalCompany == sysenum) {
      this.description =
          ResManager.loadKDString(
              "始终预置，如果不存在来源于组织的成员，那么前台不显示该维度", "Dimension_1", "fi-bcm-business", new Object[0]);
    }
  }

  /**
   * The model is kept untyped and is not touched again by this class.
   */
  public Dimension(Object model) {
    this.model = model;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNumber() {
    return this.number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public Long getId() {
    return this.id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Object getModel() {
    return this.model;
  }

  public void setModel(Object model) {
    this.model = model;
  }

  public String getShortnumber() {
    return this.shortnumber;
  }

  public void setShortnumber(String shortnumber) {
    this.shortnumber = shortnumber;
  }

  public String getStoragetype() {
    return this.storagetype;
  }

  public void setStoragetype(String storagetype) {
    this.storagetype = storagetype;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getEnable() {
    return this.enable;
  }

  public void setEnable(String enable) {
    this.enable = enable;
  }

  public DynamicObject getCreator() {
    return this.creator;
  }

  public void setCreator(DynamicObject creator) {
    this.creator = creator;
  }

  public DynamicObject getModifier() {
    return this.modifier;
  }

  public void setModifier(DynamicObject modifier) {
    this.modifier = modifier;
  }

  public Date getCreatetime() {
    return this.createtime;
  }

  public void setCreatetime(Date createtime) {
    this.createtime = createtime;
  }

  public Date getModifytime() {
    return this.modifytime;
  }

  public void setModifytime(Date modifytime) {
    this.modifytime = modifytime;
  }

  public DynamicObject getOrg() {
    return this.org;
  }

  public void setOrg(DynamicObject org) {
    this.org = org;
  }

  public String getIsuseddataperm() {
    return this.isuseddataperm;
  }

  public void setIsuseddataperm(String isuseddataperm) {
    this.isuseddataperm = isuseddataperm;
  }

  public String getIssysdimension() {
    return this.issysdimension;
  }

  public void setIssysdimension(String issysdimension) {
    this.issysdimension = issysdimension;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getMembermodel() {
    return this.membermodel;
  }

  public void setMembermodel(String membermodel) {
    this.membermodel = membermodel;
  }

  public String getMembertable() {
    return this.membertable;
  }

  public void setMembertable(String membertable) {
    this.membertable = membertable;
  }

  public String getMemberform() {
    return this.memberform;
  }

  public void setMemberform(String memberform) {
    this.memberform = memberform;
  }

  public int getDseq() {
    return this.dseq;
  }

  public void setDseq(int dseq) {
    this.dseq = dseq;
  }
}
