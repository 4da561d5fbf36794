/*
 * Builds model-selection filters and period combo lists for consolidation forms. queryApp resolves
 * the application from the form's app id, and getModelQfilterByApp turns that application into a
 * base model filter. getModelFilter starts from that base filter and, only when the form has a
 * parent view, adds upgrade-status and permission filters chosen by the parent's and the form's
 * entity ids. The remaining helpers query a model's fiscal-year and period members to fill combo
 * boxes, test whether a year is the model's earliest, and load a model by its show number.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.PeriodUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 *    模型相关工具类封装
 *
 */
public class ModelUtil {

    /**
     * Falls back to CM only when the form's app id is null or empty; any other id is passed
     * straight to getEnumByNumber.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        ApplicationTypeEnum application = ApplicationTypeEnum.CM;
        String appnumber = view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appnumber)) {
            return application;
        }
        return ApplicationTypeEnum.getEnumByNumber(appnumber);
    }

    /**
     * 根据应用、升级状态及权限构造模型过滤条件
     *
     * @return
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        // 根据应用进行筛选
        queryApp(view).getAppnum();
        // The application filter is always the first element, even when there is no parent view.
        QFilter qf = getModelQfilterByApp(view);
        List<QFilter> modelQFilters = new ArrayList<QFilter>();
        modelQFilters.add(qf);
        // Without a parent view the method returns just the application filter.
        if (view.getParentView() != null) {
            //模型升级不需要过滤升级状态
            if (!"bcm_card_myvalue".equals(view.getParentView().getEntityId()) && !"bcm_upgrademanage"
                    .equals(view.getParentView().getEntityId())) {
                // Limits the result to models listed by getUpgradesModelIds, except under the two
                // parent forms named above.
                QFilter upgradedid = new QFilter("id", QCP.in, UpgradeStatusUtil.getUpgradesModelIds());
                modelQFilters.add(upgradedid);
            }
            // The user permission assignment parent accepts only the user's limited model list,
            // with no role or function-permission alternative.
            if ("bcm_user_assignperm".equals(view.getParentView().getEntityId())) {
                Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
                modelQFilters.add(new QFilter("id", "in", ids));
            } else {
                // 同时过滤出有模型管理员和有权限的模型
                QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
                // The member permission view returns early with only the limited-model filter and
                // skips the function and role lookups.
                if ("bcm_memberperm_view".equals(view.getEntityId())) {
                    modelQFilters.add(superid);
                    return modelQFilters;
                }

                QFilter haspermid = new QFilter("id", "in", BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), ModelUtil.queryApp(view)));
                // The user id from the request context is parsed as a long, so a non-numeric id
                // throws NumberFormatException.
                QFilter perRoleids = new QFilter("id", "in", BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", queryApp(view), view.getEntityId(), "47150e89000000ac"));
                // A model passes if its id is in any one of the three sets. For example, a model
                // granted only through a role still passes.
                modelQFilters.add(superid.or(haspermid).or(perRoleids));
            }

        }
        return modelQFilters;
    }

    /**
     * 获取模型里面的财年
     *
     * @param modelId
     * @return
     */
    public static List<ComboItem> getFYComboItemByCurrentModel(Object modelId) {
        // Only fiscal-year members of this model whose number starts with "FY" are returned,
        // sorted by dseq.
        QFilter qcf = new QFilter("model", QCP.equals, modelId);
        qcf.and("number", "like", "FY%");
        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[] { qcf }, "dseq");
        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<>(mcs.size());
        // True for locales other than simplified and traditional Chinese. For those locales the
        // label is the bare year, with no "年" suffix.
        boolean language = Lang.get() != Lang.zh_CN && Lang.get() != Lang.zh_TW;
        for (int i = 0; i < mcs.size(); i++) {
            // Drops the two-character prefix. For example, "FY2023" gives the value "2023" and, in
            // Chinese, the label "2023年".
            String number = mcs.get(i).getString("number").substring(2);
            keysAndValues.add(new String[] { language ? number : number + "年", number });
        }
        // The DynamicEnum consumer built over items is the only thing that fills the returned
        // list.
        keysAndValues.forEach(new DynamicEnum(items));
        return items;
    }

    /**
     * 获取模型及模型对应的月度、季度、半年的叶子级期间
     *
     * @param modelId
     * @return
     */
    public static List<ComboItem> getPeriodComboItemByModel(Object modelId) {
        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<>();
        QFilter qcf = new QFilter("model", "=", modelId);
        // The three number patterns are OR-ed inside one filter. That filter is then AND-ed with
        // the model filter by passing both in the array.
        QFilter qcf2 = new QFilter("number", QCP.like, "M_M%");
        qcf2.or("number", QCP.like, "Q_Q%");
        qcf2.or("number", QCP.like, "HF_HF%");
        DataSet ds = QueryServiceHelper.queryDataSet("bcm", "bcm_periodmembertree", "number,name", new QFilter[] { qcf, qcf2 }, "number");
        try {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // The member name becomes the display text, and the compact code from
                // getPeriodValue becomes the value.
                keysAndValues.add(new String[] { row.getString("name"), getPeriodValue(row.getString("number")) });
            }
        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            ds.close();
        }
        keysAndValues.forEach(new DynamicEnum(items));
        return items;
    }

    /**
     * Prefixes quarters with "Q" and half-years with "HF"; months get no prefix. It then removes
     * one leading zero from the second part returned by splitPeriod. For example, a part "03"
     * becomes "3" for a month and "Q3" for a quarter.
     */
    private static String getPeriodValue(String number) {
        String pre = "";
        if (number.startsWith("Q_Q")) {
            pre = "Q";
        } else if (number.startsWith("HF_HF")) {
            pre = "HF";
        }
        String temp = PeriodUtils.splitPeriod(number)[1];
        if (temp.startsWith("0")) {
            temp = temp.substring(1);
        }
        return pre + temp;
    }

    public static QFilter getModelQfilterByApp(IFormView view) {
        ApplicationTypeEnum application = queryApp(view);
        // This ReportType filter is kept for any application that no case below replaces.
        QFilter qcf = new QFilter("ReportType", QCP.equals, application.getOIndex());
        switch (application) {
            case RPT:
                // RPT uses the admin model filter instead of a ReportType match.
                qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
                break;

            case IEP:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.CM.getOIndex());
                break;
            case BGM:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getOIndex());
                break;

            case EB:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getOIndex());
                break;

            // BGC and BGBD both accept EB or BGMD models.
            case BGC:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getOIndex()).or("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getOIndex());
                break;

            case BGBD:
                qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getOIndex()).or("ReportType", "=", ApplicationTypeEnum.BGMD.getOIndex());

                break;
            default:
                break;
        }
        return qcf;
    }


    /**
     * Returns true when no FY member of the model has a smaller dseq than the given year. The
     * query fetches at most one earlier year, because only its existence matters.
     */
    public static boolean isFirstYear(Long modelId, Long currentYearId) {
        //获取当前财年的时间序号
        DynamicObject yearObject = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] { new QFilter("id", QCP.equals, currentYearId) });
        //获取当前年份的早年年度信息
        QFilter qFilter = new QFilter("model", "=", modelId);
        // If currentYearId matches no row, yearObject is null and this line throws
        // NullPointerException.
        qFilter.and("dseq", "<", yearObject.get("dseq")).and("number", "like", "FY%");
        DynamicObjectCollection beforeYears = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] { qFilter }, "dseq desc", 1);
        if (CollectionUtils.isEmpty(beforeYears)) {
            return true;
        }
        return false;
    }

    /**
     * 根据showNumber获取模型对象
     *
     * @param showNumber
     * @return
     */
    public static DynamicObject getModel(String showNumber) {
        QFilter qFilter = new QFilter("shownumber", "=", showNumber);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", new QFilter[] { qFilter });
        // Throws KDException both when no model has this show number and when the loaded id is not
        // positive.
        if (model != null && model.getLong("id") > 0) {
            return model;
        } else {
            throw new KDException(null, new Object[] { "model is not exist" });
        }
    }

}
