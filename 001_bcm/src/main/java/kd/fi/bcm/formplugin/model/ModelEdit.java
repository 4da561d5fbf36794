/*
 * Backs the model edit form. New models go through the standard "save" operation, after which
 * afterDoOperation presets the dimensions, configuration and OLAP partitions. Existing models skip
 * that operation: the btn_edit click writes the changes directly inside one transaction. The page
 * cache carries state between events: initEdit stores the original start year, preset year and
 * data source id, and propertyChanged sets startfyIsChange, which updateBeginDateReference reads
 * and then clears. Because of this, afterBindData (which calls initEdit) must run before any user
 * edit for the later comparisons to be right.
 */
package kd.fi.bcm.formplugin.model;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.datasource.DatasourceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.predimensionhelper.DimensionXmlFactory;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.FormUtils;

/**
 * @description 模型单据
 */

public class ModelEdit extends AbstractFormPlugin implements ClickListener, BCMBaseFunction, IOperationLog {

    /**
     * Receives the date parse error and the template update error raised in
     * updateBeginDateReference.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(ModelEdit.class);
    /**
     * Hidden field holding the finest detail level: 2 for month, 1 for quarter, 0 otherwise (set
     * in initGloableValue).
     */
    private static final String SYSPERIOD = "sysperiod";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * Localized result labels, passed as the last argument of writeOperationLog after a save
	 * attempt.
	 */
	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "ModelEdit_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}
	
	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "ModelEdit_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}
	
	private String getOperationCreateNew() {
		return ResManager.loadKDString("新增保存", "ModelEdit_0", FI_BCM_FORMPLUGIN, new Object[0]);
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Marks the show parameter as already holding permission before the form opens.
		FormShowParameter fs = (FormShowParameter)e.getSource();
		fs.setHasRight(true);
	}
    /**
     * These keys name both model fields and view controls, so setValue and setEnable share the
     * same strings.
     */
    private static final String NUMBER = "number";
     private static final String MODEL = "model";
     private static final String START_FY = "startfy";
     private static final String PRESENT_FY = "presetyear";
    private static final String DIMENSION = "dimension";
    private static final String BTN_EDIT = "btn_edit";
    private static final String GLOABLEDIMENSION = "gloabledimension";
    private static final String ISDETAILTOMONTH = "isdetailtomonth";
    private static final String MINCLUDEQRT = "mincludeqrt";
    private static final String MINCLUDEYEAR = "mincludeyear";
    private static final String MONTHINCLUDE13 = "monthinclude13";
    private static final String ISDETAILTOQRT = "isdetailtoqrt";
    private static final String QRTINCLUDEYEAR = "qrtincludeyear";
    private static final String ISDETAILTODAY = "isdetailtoday";
    private static final String QRTINCLUDEMOUTH = "qrtincludemouth";
    private static final String BEGINYEAROFMONTH="beginyearofmonth";
    private static final String BEGINPERIOD="beginperiod";
    private static final String ISSPPTMYCOMPANY = "isspptmycompany";
    private static final String ISDETAILTOHALFYEAR = "isdetailtohalfyear";

     @Override
     public void initialize() {
         super.initialize();
         // 起始年份
         ComboEdit edit = getView().getControl(START_FY);
         // The start-year combo stores an index counted from 1997 (index 1 is 1997) and shows the
         // calendar year. For current year Y, index is Y-1996, and the list starts 50 years back.
         LocalDate today = LocalDate.now();
         int curYear = today.getYear();
         int firstYear = 1997;
         int index = curYear - firstYear + 1;
         int startTitle = curYear - 50;
         int startValue = index - 50;
         boolean language=!Lang.get().equals(Lang.zh_CN)&&!Lang.get().equals(Lang.zh_TW);
         List<String[]> keysAndValues = new ArrayList<>(56);
         // 56 entries cover years Y-50 through Y+5, and each entry's value stays index-aligned
         // with its title.
         for (int i = 0; i <= 55; i++) {
        	 String[] keysAndValue = new String[2];
        	 // Non-Chinese locales show the bare number; zh_CN and zh_TW add the 年 suffix.
        	 keysAndValue[0]= language? String.valueOf(startTitle)  : startTitle + "年";
        	 keysAndValue[1]=String.valueOf(startValue);
             keysAndValues.add(keysAndValue);
             startTitle++;
             startValue++;
         }
         FormUtils.customDynamicEnum(keysAndValues, edit);

     }

     @Override
     public void registerListener(EventObject e) {
         super.registerListener(e);
         // Both keys are registered, but click only acts on BTN_EDIT.
         this.addClickListeners(BTN_EDIT, GLOABLEDIMENSION);


     }

     @Override
     public void propertyChanged(PropertyChangedArgs e) {
         super.propertyChanged(e);

         String propName = e.getProperty().getName();
         ChangeData[] changeSet = e.getChangeSet();
         // Only the first change entry is read. The checkbox cases call toString on it, so they
         // rely on a non-null new value.
         Object propValue = changeSet[0].getNewValue();
		switch (propName) {
		// Unticking month detail disables the three month sub-options and also resets them to
		// false, so a disabled option cannot be saved as true.
		case ISDETAILTOMONTH:

			if ("true".equals(propValue.toString())) {
				getView().setEnable(true, MINCLUDEQRT);
				getView().setEnable(true, MINCLUDEYEAR);
				getView().setEnable(true, MONTHINCLUDE13);
			} else {
				getView().setEnable(false, MINCLUDEQRT);
				getView().setEnable(false, MINCLUDEYEAR);
				getView().setEnable(false, MONTHINCLUDE13);
				this.getModel().setValue(MINCLUDEQRT, false);
				this.getModel().setValue(MINCLUDEYEAR, false);
				this.getModel().setValue(MONTHINCLUDE13, false);
			}
			break;

		case ISDETAILTOQRT:

			if ("true".equals(propValue.toString())) {
				getView().setEnable(true, QRTINCLUDEYEAR);
			} else {
				getView().setEnable(false, QRTINCLUDEYEAR);
				this.getModel().setValue(QRTINCLUDEYEAR, false);
			}
			break;

		// Unlike the other cases, ticking day detail also sets qrtincludemouth to true instead of
		// only enabling it.
		case ISDETAILTODAY:

			if ("true".equals(propValue.toString())) {
				getView().setEnable(true, QRTINCLUDEMOUTH);
                this.getModel().setValue(QRTINCLUDEMOUTH, true);
			} else {
				getView().setEnable(false, QRTINCLUDEMOUTH);
				this.getModel().setValue(QRTINCLUDEMOUTH, false);
			}
			break;

		// A FyEnum.PRE year start offers months 2 to 12 (11 entries), any other offers 1 to 12.
		// The begin period is then reset to the first entry, 2 or 1.
		case BEGINYEAROFMONTH:

            List<String[]> months = new ArrayList<>();
            if (FyEnum.PRE.index.equals(this.getModel().getValue(BEGINYEAROFMONTH))) {
                for (int i = 2; i < 13; i++) {
                    months.add(new String[]{PeriodLangENEnum.getMouthByIndex(i), i + ""});
                }
            } else {
                for (int i = 1; i < 13; i++) {
                    months.add(new String[]{PeriodLangENEnum.getMouthByIndex(i), i + ""});
                }
            }
            ComboEdit monthcom = getView().getControl(BEGINPERIOD);
            FormUtils.customDynamicEnum(months, monthcom);
            this.getModel().setValue(BEGINPERIOD, months.get(0)[1]);
			break;
			
			// Only in edit mode, and only toward an earlier year. diff is the cached original
			// index minus the chosen one; for example, original 10 with preset 15, choosing 8
			// gives diff 2 and preset 17. Choosing 12 gives -2, shows the tip and writes the
			// original back.
			case "startfy":
				if(OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
					String orify=this.getPageCache().get("startfy");
					String oldpresetyear=this.getPageCache().get("presetyear");
					String fy=(String)this.getModel().getValue("startfy");
					int diff=Integer.parseInt(orify)-Integer.parseInt(fy);
					if(diff<0){
						 this.getView().showTipNotification(ResManager.loadKDString("不允许选择比原本大的财年。", "ModelEdit_4", FI_BCM_FORMPLUGIN, new Object[0]));
						this.getModel().getDataEntity().set("startfy", orify);
					}else {
						int presetyear=Integer.parseInt(oldpresetyear)+diff;
						this.getModel().setValue("presetyear", presetyear);
					}
					// The flag is set on both branches, so updateBeginDateReference runs on the
					// next btn_edit save even if the choice was reverted.
					this.getPageCache().put("startfyIsChange", "true");
				}

				break;

		default:
			break;
		}
     }
	/**
	 * 更新组织中的变更记录中的生效日期和模板的生效时间
	 * 
	 * @param modelID
	 */
	private void updateBeginDateReference(Object modelID) {
		// Without the flag, no start-year change happened in this page session and nothing is
		// rewritten. The flag is removed only at the end, so it survives if an exception is
		// thrown.
		if (this.getPageCache().get("startfyIsChange") == null) {
			return;
		}
		// Turns the index back into a calendar year: index 1 gives 1997.
		int firstYear = Integer.parseInt((String) this.getModel().getValue("startfy")) + 1997 - 1;
		int firstMonth = Integer.parseInt((String) this.getModel().getValue("beginperiod"));
		String beginYearType = (String) this.getModel().getValue(BEGINYEAROFMONTH);
		// A FyEnum.PRE fiscal year begins in the previous calendar year. Index 1 with begin period
		// 4 yields "1997-4-01", or "1996-4-01" for PRE.
		if (FyEnum.PRE.index.equals(beginYearType)) {
			firstYear = firstYear - 1;
		}
		String dateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
		// The single M matches the unpadded month built into dateStr.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
		long userId = this.getUserId();
		Object[] parms = new Object[4];
		// If parsing fails, the error is logged and parms[0] stays null for the updates below.
		try {
			parms[0] = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			log.error("error", e);
		}
		parms[1] = userId;
		Date nowDate = TimeServiceHelper.now();
		parms[2] = nowDate;
		parms[3] = ConvertUtil.convertObjToLong(modelID);

		// Sets the effective date, modifier and modify time of the first change record (fseq = 1)
		// in the three organization record tables, for every structure row of this model. Any
		// failure is replaced by a generic KDBizException that does not carry the cause.
		DBRoute route = new DBRoute("bcm");
		try {
			DB.execute(route,
					"update t_bcm_entitybizrecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ?"
							+ " where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
					parms);
			DB.execute(route,
					"update t_bcm_entitynamerecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ?"
							+ " where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
					parms);
			DB.execute(route,
					"update t_bcm_currencyrecord set fcurrencyeffdate = ?,FCURRENCYMODIFIER = ?,FCURRENCYMODIFYTIME = ?"
							+ " where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
					parms);
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("修改失败：更新组织的变更记录的生效日期的引用失败。",
					"ModelEdit_3", FI_BCM_FORMPLUGIN, new Object[0]));
		}

		// The model's version-1 report templates get the same effective date, user and time, saved
		// through the ORM instead of raw SQL.
		try {
			Date newEffectiveDate = (Date) parms[0];

			QFilter qFilter = new QFilter(MODEL, QCP.equals, ConvertUtil.convertObjToLong(modelID));
			qFilter.and("versionnumber", QCP.equals, 1);
			DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity",
					"effectivedate,modifier,modifytime", new QFilter[] { qFilter });
			if (templates != null && templates.length > 0) {
				for (DynamicObject template : templates) {
					template.set("effectivedate", newEffectiveDate);
					template.set("modifier", userId);
					template.set("modifytime", nowDate);
				}
				SaveServiceHelper.save(templates);
			}
		} catch (Exception e) {
			log.error("error", e);
			throw new KDBizException(ResManager.loadKDString("修改失败：更新报表模板生效日期失败。", "ModelEdit_6",
					FI_BCM_FORMPLUGIN, new Object[0]));
		}
		this.getPageCache().remove("startfyIsChange");
	}

     /**
      * A null field counts as false. Otherwise Boolean.parseBoolean on its string is true only for
      * "true", ignoring case.
      */
     private boolean getPreperiod(String preperiod){
         Object isdetailtomonth=this.getModel().getValue(preperiod);
         if (isdetailtomonth!=null){
             return Boolean.parseBoolean(isdetailtomonth.toString());
         }
         return false;
     }
     private boolean isEDIT() {
     	return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
     }

    /**
     * Sub-options follow their stored parent flags, then edit-mode locks and display fields are
     * applied.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // In EPM mode the display number of an existing model cannot be changed.
        if (this.isEPM()&&this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
            this.getView().setEnable(false, "shownumber");
        }
        boolean isdetailtomonth=getPreperiod("isdetailtomonth");
        this.getView().setEnable(isdetailtomonth,MINCLUDEQRT);
        this.getView().setEnable(isdetailtomonth,MINCLUDEYEAR);
        this.getView().setEnable(isdetailtomonth,MONTHINCLUDE13);

        boolean isdetailtoqrt=getPreperiod("isdetailtoqrt");
        this.getView().setEnable(isdetailtoqrt,QRTINCLUDEYEAR);

        boolean isdetailtoday=getPreperiod("isdetailtoday");
        // The same QRTINCLUDEYEAR control was set from the quarter flag just above, so this later
        // call decides its final state.
        this.getView().setEnable(isdetailtoday,QRTINCLUDEYEAR);
        this.getView().setEnable(isdetailtoday,QRTINCLUDEMOUTH);
        hideItems();
        initEdit();
        initGloableValue();
        setIsSpptMyCompanyEnable();
        // Clears the dirty flag so the values set programmatically during binding do not count as
        // user edits.
        this.getModel().setDataChanged(false);

    }

	/**
	 * In edit mode the checkbox shows whether the model already has a MyCompany dimension and is
	 * locked. Visibility follows the global CM01 parameter in every status.
	 */
	private void setIsSpptMyCompanyEnable() {
		if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
			this.getModel().setValue(ISSPPTMYCOMPANY,
					DimensionServiceHelper.existsMyCompanyDim((Long) this.getModel().getValue("id")));
			this.getView().setEnable(false, ISSPPTMYCOMPANY);
		}
		this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("CM01"), ISSPPTMYCOMPANY);
	}

	/**
	 * The casts to boolean unbox the stored flags. Month wins over quarter when computing
	 * sysperiod.
	 */
	private void initGloableValue() {
        if (OperationStatus.EDIT ==this.getView().getFormShowParameter().getStatus()){
            boolean ismonth=(boolean)this.getModel().getValue(ISDETAILTOMONTH);
            boolean isqrt=(boolean)this.getModel().getValue(ISDETAILTOQRT);
            int value = ismonth ? 2 : (isqrt ? 1 : 0);
            this.getModel().setValue(SYSPERIOD,value);
            Object modelid =((BaseShowParameter)this.getView().getFormShowParameter()).getPkId();
            if (modelid!=null){
                Long modelIdLong=Long.valueOf(modelid.toString());
                QFilter modelQfilter = new QFilter(MODEL, QCP.equals, modelIdLong);
                // issysdimension "1" rows fill the global dimension text and "0" rows fill the
                // user dimension text.
                QFilter gloableQfilter = new QFilter("issysdimension", QCP.equals,"1");
                QFilter userdefiedQfilter = new QFilter("issysdimension", QCP.equals,"0");
                QFilter modelidQfilter = new QFilter("id", QCP.equals,modelIdLong);
                DynamicObject modelobj = QueryServiceHelper.queryOne("bcm_model", "isspptproject", new QFilter[]{modelidQfilter});
                //全局维度暂时不展示的维度编码
                Set<String> notseeItems = Sets.newHashSet(DimEntityNumEnum.SCENARIO.getNumber(),DimEntityNumEnum.PROCESS.getNumber()
                        ,DimEntityNumEnum.CHANGETYPE.getNumber(),DimEntityNumEnum.AUDITTRIAL.getNumber()
                        ,DimEntityNumEnum.DATETYPE.getNumber(),DimEntityNumEnum.INTERCOMPANY.getNumber());
                // Currency joins the hidden set unless the model supports projects.
                if(!modelobj.getBoolean("isspptproject")){
                    notseeItems.add(DimEntityNumEnum.CURRENCY.getNumber());
                }
                DynamicObjectCollection gloableObjs = QueryServiceHelper.query("bcm_dimension", "name, number", new QFilter[]{modelQfilter, gloableQfilter});
                DynamicObjectCollection userObjs = QueryServiceHelper.query("bcm_dimension", "name",new QFilter[]{modelQfilter, userdefiedQfilter});
                // Names are joined with a full-width comma, and the trailing one is cut by
                // substring. An empty result leaves the field unchanged.
                StringBuilder sbGlo = new StringBuilder();
                StringBuilder sbUser = new StringBuilder();
                gloableObjs.forEach(e -> {
                    String number = e.getString("number");
                    if(!notseeItems.contains(number)){
                        sbGlo.append(e.getString("name")).append('，');
                    }
                });
                userObjs.forEach(e -> sbUser.append(e.getString("name")).append('，'));
                if(sbGlo.length()>0){
                    this.getModel().setValue(GLOABLEDIMENSION, sbGlo.substring(0,sbGlo.length()-1));
                }
                if(sbUser.length()>0){
                    this.getModel().setValue("userdimension", sbUser.substring(0,sbUser.length()-1));
                }
            }
        }else {
            // A new model has no dimensions yet, so the user dimension field is hidden.
            this.getView().setVisible(false, "userdimension");
        }


    }

    /**
     * Edit mode swaps the save button for btn_edit and caches the original start year, preset year
     * and data source id. propertyChanged and click compare against these cached values.
     */
    private void initEdit() {
		if (isEDIT()) {
		    
			this.getView().setVisible(true, BTN_EDIT);
			this.getView().setVisible(false, "btn_save");
            // Once 13 periods are on, the option is locked so it cannot be switched off.
            if(this.getModel().getValue(MONTHINCLUDE13).toString().equals("true")){
                this.getView().setEnable(false, MONTHINCLUDE13);
            }

            String fy=(String)this.getModel().getValue(START_FY);
            this.getPageCache().put(START_FY, fy);
            String presetyear=this.getModel().getValue(PRESENT_FY).toString();
            this.getPageCache().put(PRESENT_FY, presetyear);
            this.getView().setEnable(true, "datasource");
            Object datasource=this.getModel().getValue("datasource");
            if(datasource!=null) {
            	this.getPageCache().put("datasource_id", ((DynamicObject)datasource).getString("id"));
            }
			// A detail level that is already on has its panel or options disabled. A granularity
			// can be added but never removed here.
			this.getView().setEnable(!getPreperiod(ISDETAILTODAY), "flexpanelap11");
			this.getView().setEnable(!getPreperiod(ISDETAILTOMONTH), MINCLUDEQRT, MINCLUDEYEAR, ISDETAILTOMONTH);
			this.getView().setEnable(!getPreperiod(ISDETAILTOQRT), "flexpanelap1");
			this.getView().setEnable(!getPreperiod(ISDETAILTOHALFYEAR), "flexpanelap3");

 	        Object modelId =  ((BaseShowParameter)this.getView().getFormShowParameter()).getPkId();
			// With the adjustment config on, month 13 is always locked. Otherwise it is locked
			// while month detail is off.
			boolean isOpenAdjust = ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isOpenAdjust");
			if(isOpenAdjust){
			    this.getView().setEnable(false, MONTHINCLUDE13);
			}else {
				if(!getPreperiod(ISDETAILTOMONTH)){
					this.getView().setEnable(false, MONTHINCLUDE13);
				}
			}
		}
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
         // The start year defaults to the current year's index, e.g. 1 for 1997.
         LocalDate today = LocalDate.now();
         int curYear = today.getYear();
         int firstYear = 1997;
         int index = curYear - firstYear + 1;
         this.getModel().setValue(START_FY, String.valueOf(index));
         //默认选用可用的OLAP数据源
         long datasource =OlapServiceHelper.selectDatasource(false);
         // selectDatasource returns 0 when no OLAP source is usable. The field is then left empty
         // and a tip is shown.
         if (datasource==0){
             this.getView().showTipNotification(ResManager.loadKDString("无可用的OLAP服务，请联系系统管理员配置后重试。", "ModelEdit_7", FI_BCM_FORMPLUGIN, new Object[0]));
         }else {
             this.getModel().setValue("datasource",datasource);
         }
         hideItems();
         this.getView().setEnable(getPreperiod(ISDETAILTODAY),QRTINCLUDEMOUTH);
     }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For report applications, reporttype is set before the operation runs so it is saved with
        // the model.
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        switch (application) {
            case RPT:
                this.getModel().setValue("reporttype", ApplicationTypeEnum.RPT.index);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();

        if ("save".equals(key)) {
            // Success needs both the validation result and the operation result. Only the first
            // saved primary key is used.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if (issuccess) {
                // The new id goes to the parent first. Configuration, presets, shield rule and the
                // log follow, and partitions are added after the view closes.
                this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
                Long modelid = (Long)e.getOperationResult().getSuccessPkIds().get(0);
				ConfigServiceHelper.upgradeConfig(modelid);// 新建模型，升级一次配置项表数据
				// The new model gets its preset dimensions, members and cube, as PreDimensionUtil
				// builds them for the application.
				PreDimensionUtil pre = new PreDimensionUtil(BusinessDataServiceHelper.loadSingle(modelid, "bcm_model"), ModelUtil.queryApp(this.getView()));
				pre.afterModelSave(pre.resolveDimemTrees());
				// CM006 turns on the process shield rule, keyed by the model number.
				if (ConfigServiceHelper.getBoolParam(modelid, "CM006")) {
					DynamicObject model = BusinessDataServiceHelper.loadSingle(modelid, "bcm_model", "number");
					if (model != null) {
						OlapServiceHelper.setProcessShieldRule(model.getString(NUMBER));
					}
				}
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "name,shownumber", new QFilter[] { new QFilter("id", QCP.equals, modelid) });
				writeOperationLog(this.getOperationCreateNew(), dy.getString("shownumber"), dy.getString("name"), this.getOperationStstusSuccess());
                this.getView().close();
				OlapServiceHelper.addPartitions(MemberReader.findModelNumberById(modelid));
            } else {
                List<IOperateInfo> errorInfos =  e.getOperationResult().getAllErrorOrValidateInfo();
                StringBuilder message = new StringBuilder();
                // The failure log reads name and shownumber from the page cache, not from the
                // model.
                String name=this.getPageCache().get("name");
                String shownumber=this.getPageCache().get("shownumber");
				writeOperationLog(this.getOperationCreateNew(), shownumber, name, this.getOperationStstusFail());
                // A message is shown only when there are no detailed errors and the text does not
                // mention Olap or olap.
                if(errorInfos.isEmpty()&&e.getOperationResult().getMessage()!=null&&
						!e.getOperationResult().getMessage().contains("Olap")&&!e.getOperationResult().getMessage().contains("olap")){
                    message.append(e.getOperationResult().getMessage());
                    this.getView().showTipNotification(message.toString());
                }
            }

        }

    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    /**
     * sysperiod and gloableflex stay hidden for both new and existing models.
     */
    private void hideItems() {
        String[] hideitems = {"sysperiod","gloableflex"};
        this.getView().setVisible(false, hideitems);
    }

     @Override
     public void click(EventObject evt) {
         super.click(evt);
         String key = ((Control) evt.getSource()).getKey();
         // Saves an existing model without the standard save operation. Every write below shares
         // one transaction, and any Throwable marks it for rollback and is rethrown as a
         // KDBizException.
         if (BTN_EDIT.equals(key)) {
             String shownumber = (String) this.getModel().getValue("shownumber");
             OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
             // Both the display number and the localized name must be non-empty before anything is
             // written.
             if (StringUtils.isEmpty(shownumber) || StringUtils.isEmpty(name.toString())) {
                 throw new KDBizException(ResManager.loadKDString("请填写编码", "ModelEdit_8", FI_BCM_FORMPLUGIN, new Object[0]));
             }
             String orify=this.getPageCache().get("startfy");
             String fy=this.getModel().getValue(START_FY).toString();
             Object modelId =  ((BaseShowParameter)this.getView().getFormShowParameter()).getPkId();
             DynamicObject model= BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
             try (TXHandle tx = TX.required()) {
               try {
                 // 13 periods are added only when newly ticked on the form and still off on the
                 // stored model.
                 if(Boolean.parseBoolean(this.getModel().getValue(MONTHINCLUDE13).toString())) {
                     if (!model.getBoolean(MONTHINCLUDE13)) {
                         saveM13Period(model);
                         model.set(MONTHINCLUDE13, 1);
                     }
                 }
                 // The strings differ only after propertyChanged accepted an earlier year, so
                 // insertYear always gets a positive year count.
                 if(!fy.equals(orify)){
                     insertYear(orify,fy,model);
                     model.set(START_FY,fy);
                     model.set(PRESENT_FY,this.getModel().getValue(PRESENT_FY));
                 }
                String description = this.getModel().getValue("description").toString();
                model.set("description", description);
				// The data source is required even though the form allows clearing it.
				if (this.getModel().getValue("datasource") == null) {
					throw new KDBizException(
							ResManager.loadKDString("数据源不能为空。", "ModelEdit_9", FI_BCM_FORMPLUGIN, new Object[0]));
				}
				model.set("datasource", this.getModel().getValue("datasource"));
				// Invalidates the cached data source check for this model number so the new source
				// is checked again.
				GlobalCacheServiceHelper.getCommonCache()
						.invalidateByKey("checkOlapDataSourceIsEffect" + model.getString("number"));// 清理一级缓存
                model.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
                model.set("modifytime", TimeServiceHelper.now());
                 // In non-EPM mode the display number may change, and newly ticked detail levels
                 // get their period members here.
                 if(!isEPM()) {
                     String oldshownumber = model.getString("shownumber");
                     if (!shownumber.equals(oldshownumber)) {
                         model.set("shownumber", shownumber);
                     }//修改模型的时候处理一下末级时间维度
                     updateSceneAndPeriodDimensionMembers(model);
                 }
                 model.set("name", name);
                 // Written before updateBeginDateReference. A KDBizException there reaches the
                 // catch below and rolls this save back too.
                 BusinessDataWriter.save(model.getDataEntityType(), new Object[]{model});
				updateBeginDateReference(modelId);
				ModelDataClearUtils.reMoveCatalogCache(model.getString("number"));
				DatasourceHelper.CreatedataSourceQuote(model.getLong("datasource.id"));
				long datasourceId = ((DynamicObject) this.getModel().getValue("datasource")).getLong("id");
				String datasource_id = this.getPageCache().get("datasource_id");
				// The previous data source loses its reference only if it was replaced and no
				// bcm_model row still points to it.
				if (StringUtils.isNotEmpty(datasource_id) && !datasource_id.equals(String.valueOf(datasourceId)) && !QueryServiceHelper
						.exists("bcm_model", new QFilter[] { new QFilter("datasource", QCP.equals, Long.parseLong(datasource_id)) })) {
					DatasourceHelper.deletedataSourceQuote(Long.parseLong(datasource_id));
				}
               } catch (Throwable e1) {
                 tx.markRollback();
            	 throw new KDBizException(new ErrorCode("Model_modifyError", e1.getMessage()), e1);
               }
             }
             // After commit, the cache takes the new values so a second save compares against
             // them.
             if(!fy.equals(orify)){
                 this.getPageCache().put(START_FY, fy);
                 this.getPageCache().put(PRESENT_FY,this.getModel().getValue(PRESENT_FY).toString());
             }
             // Marks the form clean before closing so closing does not see pending changes.
             this.getModel().setDataChanged(false);
             this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelEdit_10", FI_BCM_FORMPLUGIN, new Object[0]));
             this.getView().close();
         }
     }

	/**
     * 财务云处理末级时间维度，先判断可以编辑，然后去补缺老模型的末级时间维度
     *
     * @param model
     */
    private void updateSceneAndPeriodDimensionMembers(DynamicObject model) {

        // Each flag is true only when the stored model has the level off and the form has it on,
        // i.e. newly enabled. The copy carries only these new levels, so the period tree built
        // from it holds only their members.
        if (isEDIT()) {
            // A separate copy, so the flags set on it do not touch the model being saved.
            DynamicObject modelCopy = (DynamicObject) OrmUtils.clone(model, model.getDataEntityType(), false, false);
            boolean oldisdetailtoday = (!model.getBoolean(ISDETAILTODAY) && getPreperiod(ISDETAILTODAY)) ? true : false;
            boolean oldisdetailtomonth = (!model.getBoolean(ISDETAILTOMONTH) && getPreperiod(ISDETAILTOMONTH)) ? true: false;
            boolean oldisdetailtoqrt = (!model.getBoolean(ISDETAILTOQRT) && getPreperiod(ISDETAILTOQRT)) ? true: false;
			boolean oldisdetailtohalfyear = (!model.getBoolean(ISDETAILTOHALFYEAR) && getPreperiod(ISDETAILTOHALFYEAR))
					? true
					: false;
			modelCopy.set(ISDETAILTODAY, oldisdetailtoday);
			modelCopy.set(ISDETAILTOMONTH, oldisdetailtomonth);
			modelCopy.set(ISDETAILTOQRT, oldisdetailtoqrt);
			modelCopy.set(ISDETAILTOHALFYEAR, oldisdetailtohalfyear);
            // For each newly enabled level, its sub-options go to both the copy and the real
            // model, and the level flag is turned on in the real model.
            if (oldisdetailtoday) {
                boolean qrtincludemouth= getPreperiod(QRTINCLUDEMOUTH);
                modelCopy.set(QRTINCLUDEMOUTH, qrtincludemouth);
                model.set(ISDETAILTODAY,true);
                model.set(QRTINCLUDEMOUTH, qrtincludemouth);
            }
            if (oldisdetailtomonth) {
                boolean mincludeqrt = getPreperiod(MINCLUDEQRT);
                boolean mincludeyear = getPreperiod(MINCLUDEYEAR);
                modelCopy.set(MINCLUDEQRT, mincludeqrt);
                modelCopy.set(MINCLUDEYEAR, mincludeyear);
                model.set(ISDETAILTOMONTH,true);
				model.set(MINCLUDEQRT, mincludeqrt);
                model.set(MINCLUDEYEAR, mincludeyear);
            }
            if (oldisdetailtoqrt) {
                boolean qrtincludeyear = getPreperiod(QRTINCLUDEYEAR);
                modelCopy.set(QRTINCLUDEYEAR, qrtincludeyear);
                model.set(ISDETAILTOQRT,true);
                model.set(QRTINCLUDEYEAR, qrtincludeyear);
            }
			if (oldisdetailtohalfyear) {
				model.set(ISDETAILTOHALFYEAR, true);
			}
            // Scenario checks and the later preset config both read the copy, so they see only the
            // new levels.
            PreDimensionUtil.checkAndSetScenario(modelCopy);

            //按新勾选的明细粒度补齐时间维度下的成员
            AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(DimTypesEnum.PERIOD.getNumber());
            treemodel.setModel(modelCopy);
            QFilter modelFilter=new QFilter(MODEL, QCP.equals,model.getPkValue());
            QFilter dimensionFilter = new QFilter(NUMBER, QCP.equals, DimTypesEnum.PERIOD.getNumber());

            DynamicObject dimensionId=QueryServiceHelper.queryOne("bcm_dimension","id",new QFilter[]{modelFilter,dimensionFilter});

            // Loads the full period dimension record of this model. Its id comes from the query
            // just above.
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(Long.valueOf(dimensionId.getLong("id")),"bcm_dimension");
            treemodel.setDimension(dimension);
            // The root is the tree node whose long number equals the period dimension number.
            Long root= BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{modelFilter, new QFilter("longnumber", QCP.equals, DimTypesEnum.PERIOD.getNumber())}).
                    getLong("id");
            treemodel.setLongnumber(DimTypesEnum.PERIOD.getNumber());
            treemodel.setNumber(DimTypesEnum.PERIOD.getNumber());
            ((IInitSpecialTree) treemodel).initSpecialTrees();
            // Switches to the real model before saving, so saved members belong to it.
            treemodel.setModel(model);
            // Counts the root's existing direct children. New subtrees continue after them: with 4
            // existing, two new ones get dseq 5 and 6.
            int max=BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",new QFilter[]{modelFilter,new QFilter("parent",QCP.equals,root)}).size();
            
            for (AbstractDimensionMemTree treeDimensionModel : treemodel.getChildren()) {
                max=max+1;
                treeDimensionModel.setDseq(max);
                treeDimensionModel.setParent(root);
                // Each new subtree is saved with its members and written to OLAP.
                treeDimensionModel.actionSaveTreeMemAndOlap(true, true);
            }
         
            PreDimensionUtil.presetSPConfig(modelCopy);

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Parent list forms get "success" on every close, whether or not anything was saved.
        String page=((BaseView)e.getSource()).getFormShowParameter().getParentFormId();
        if("bcm_modelview".equals(page)||"eb_modelview".equals(page)){
            this.getView().returnDataToParent("success");
        }
    }
    
    /**
     * 把新增的年保存到维度成员，树形结构，olap
     * @param orify 原来的财年起始年 的下标
     * @param fy 新的财年起始年 的下标
     * @param model 模型
     */
    private void insertYear(String orify, String fy,DynamicObject model) {
    	// Indexes become calendar years. For orify "3" and fy "1": oldfy 1999, newfy 1997, num 2,
    	// creating FY1997 and FY1998.
    	int oldfy=1997+Integer.parseInt(orify)-1;
    	int newfy=1997+Integer.parseInt(fy)-1;
    	int num=oldfy-newfy;
    	DynamicObject[] mem=new DynamicObject[num];
    	DynamicObject[] memTree=new DynamicObject[num];
    	QFilter qfmodel = new QFilter(MODEL, QCP.equals, model.get("id"));
    	QFilter qfdim = new QFilter("parent.number", QCP.equals, "AllYear");
    	// Years under AllYear, highest dseq first. olds[0] supplies dimension, level and parent,
    	// so at least one existing year is required.
    	DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_fymembertree", "id,name,number,model,dimension,dseq,parent,parent.longnumber,level",
                new QFilter[]{qfdim,qfmodel}, "dseq desc");
        boolean language=!Lang.get().equals(Lang.zh_CN)&&!Lang.get().equals(Lang.zh_TW);
    	for(int i=0;i<num;i++) {
    		String number="FY"+(newfy+i);
    		// Year names follow the same locale rule as the start-year combo.
    		String name=language? String.valueOf(newfy+i) : (newfy+i) + "年";
            DynamicObject lastmemtree=olds[0];
    		
    		DynamicObject fymem=BusinessDataServiceHelper.newDynamicObject("bcm_fymember");
    		fymem.set(NUMBER, number);
    		fymem.set("id", GlobalIdUtil.genGlobalLongId());
    		fymem.set("name", name);
    		fymem.set(MODEL, model);
    		fymem.set("dimension",lastmemtree.get(DIMENSION));
    		fymem.set("status","C");
    		fymem.set("enable",1);
    		fymem.set("modifier", RequestContext.get().getUserId());
    		fymem.set("modifytime",  TimeServiceHelper.now());
    		fymem.set("creator", RequestContext.get().getUserId());
    		fymem.set("createtime",  TimeServiceHelper.now());
            
    		DynamicObject fymemtree=BusinessDataServiceHelper.newDynamicObject("bcm_fymembertree");
    		fymemtree.set(MODEL, model);
    		fymemtree.set(DIMENSION,lastmemtree.get(DIMENSION));
    		fymemtree.set("member", fymem);
    		fymemtree.set("aggoprt",AggOprtEnum.ADD.sign);
    		fymemtree.set("storagetype",StorageTypeEnum.UNSHARE.index);
    		fymemtree.set("level",lastmemtree.get("level"));
    		fymemtree.set("isleaf", true);
    		fymemtree.set(NUMBER, number);
    		fymemtree.set("name", name);
    		fymemtree.set("issysmember", 1);
    		// New years take dseq 1..num in ascending order. Existing ones shift up by num below,
    		// e.g. 1..5 become 3..7.
    		fymemtree.set("dseq", i + 1);
    		fymemtree.set("parent",lastmemtree.get("parent"));
    		fymemtree.set("longnumber",lastmemtree.getString("parent.longnumber")+'!'+number);
    		fymemtree.set("status","C");
    		fymemtree.set("enable",1);
    		fymemtree.set("modifier", RequestContext.get().getUserId());
    		fymemtree.set("modifytime",  TimeServiceHelper.now());
    		fymemtree.set("creator", RequestContext.get().getUserId());
    		fymemtree.set("createtime",  TimeServiceHelper.now());
    		mem[i]=fymem;
    		memTree[i]=fymemtree;
    	}
    	// Members are saved before the tree rows that reference them. OLAP members under AllYear
    	// are created last.
    	BusinessDataWriter.save(mem[0].getDataEntityType(), mem);
    	BusinessDataWriter.save(memTree[0].getDataEntityType(), memTree);
    	for (DynamicObject obj:olds){
            obj.set("dseq",obj.getInt("dseq")+num);
        }
        BusinessDataWriter.save(olds[0].getDataEntityType(), olds);
    	for(int i=0;i<num;i++) {
    		String number="FY"+(newfy+i);
    		OlapServiceHelper.createMember(model.getString(NUMBER), DimTypesEnum.YEAR.getNumber(), number, 1, "AllYear");
    	}
	}

	/**
	 * Skips entirely if M_M13 already exists. Otherwise it clones position and dimension data from
	 * M_M12.
	 */
	private void saveM13Period(DynamicObject model) {
		QFilter qfmodel = new QFilter(MODEL, QCP.equals, model.get("id"));
		QFilter filter = new QFilter(NUMBER, QCP.equals, "M_M13");
		if (QueryServiceHelper.exists("bcm_periodmember", new QFilter[] { qfmodel, filter })) {
			return;
		}
		QFilter qfdim = new QFilter(NUMBER, QCP.equals, "M_M12");
		DynamicObject m12Mem = BusinessDataServiceHelper.loadSingle("bcm_periodmember", "id,name,number,model,dimension",
				new QFilter[] { qfdim, qfmodel });
		DynamicObject permem = BusinessDataServiceHelper.newDynamicObject("bcm_periodmember");
		permem.set(NUMBER, "M_M13");
		permem.set("name", ResManager.loadKDString("13期", "ModelEdit_11", FI_BCM_FORMPLUGIN, new Object[0]));
		permem.set(MODEL, model);
		permem.set("dimension", m12Mem.get(DIMENSION));
		permem.set("status", "C");
		permem.set("enable", 1);
		permem.set("modifier", RequestContext.get().getUserId());
		permem.set("modifytime", TimeServiceHelper.now());
		BusinessDataWriter.save(permem.getDynamicObjectType(), new Object[] { permem });
		DynamicObject m12MemTree = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree",
				"id,name,number,model,dimension,dseq,parent,parent.number,parent.longnumber,level,expdate,"
						+ "effdate,expmonth,expday,effmonth,effday",
				new QFilter[] { qfdim, qfmodel });

		DynamicObject entityTree = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
		entityTree.set(MODEL, model);
		entityTree.set(DIMENSION, m12MemTree.get(DIMENSION));
		entityTree.set("member", permem);
		// Period 13 is stored but does not aggregate into its parent.
		entityTree.set("aggoprt", AggOprtEnum.SKIP.sign);
		entityTree.set("storagetype", StorageTypeEnum.STORAGE.index);
		entityTree.set("level", m12MemTree.get("level"));
		entityTree.set("isleaf", true);
		entityTree.set(NUMBER, "M_M13");
		entityTree.set("name", ResManager.loadKDString("13期", "ModelEdit_11", FI_BCM_FORMPLUGIN, new Object[0]));
		entityTree.set("issysmember", 1);
		// Placed right after M12 among its siblings.
		entityTree.set("dseq", m12MemTree.getInt("dseq") + 1);
		entityTree.set("parent", m12MemTree.get("parent"));
		entityTree.set("longnumber", m12MemTree.getString("parent.longnumber") + '!' + "M_M13");
		entityTree.set("status", "C");
		entityTree.set("enable", 1);
		entityTree.set("creator", RequestContext.get().getUserId());
		entityTree.set("createtime", TimeServiceHelper.now());
		entityTree.set("modifier", RequestContext.get().getUserId());
		entityTree.set("modifytime", TimeServiceHelper.now());
		entityTree.set("expdate", m12MemTree.getString("expdate"));
		// The effective date, month and day take M12's expiry values, so period 13 starts where
		// M12 expires.
		entityTree.set("effdate", m12MemTree.getString("expdate"));
		entityTree.set("expmonth", m12MemTree.getString("expmonth"));
		entityTree.set("expday", m12MemTree.getString("expday"));
		entityTree.set("effmonth", m12MemTree.getString("expmonth"));
		entityTree.set("effday", m12MemTree.getString("expday"));
		entityTree.set("relatednumber", "M_M12");
		// 调整期
		entityTree.set("isadjust", "1");
		// Period 13 is marked usable in every year of the model.
		String yearNum = DimensionServiceHelper.getAllUseYear(model.getLong("id"));
		entityTree.set("useyear", yearNum);
		BusinessDataWriter.save(entityTree.getDynamicObjectType(), new Object[] { entityTree });
		// Created in OLAP under M12's parent.
		OlapServiceHelper.createMember(model.getString(NUMBER), DimTypesEnum.PERIOD.getNumber(), "M_M13", 5,
				m12MemTree.getString("parent.number"));

	}

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, this.getBizEntityNumber());

        logService.addLog(logInfo);
    }

    public void writeOperationLog(String opName , String objNumber , String objName, String result){
		// Builds the description by plain concatenation: number "M01", name "Demo", op "新增保存",
		// result "成功" give "M01Demo,新增保存成功".
		writeLog(opName, objNumber + objName + ","+opName + result);
	}
}
