/*
 * Turns an in-memory dimension member into a new DynamicObject for the entity named by
 * getDynaEntityname. initToDyna copies each declared field into the property of the same name,
 * walking from the concrete class up to Object. It then localizes the name and sets
 * entity-specific flags plus status and enable. setProcess lists the process member numbers that
 * receive parentchild "1".
 */
package kd.fi.bcm.business.dimension.interfaces;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.model.AccountMemTree;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.fel.common.StringUtils;

public interface IDimensionComponent extends Serializable {

    default DynamicObject initToDyna() {
        String dimNumber = "";
        ApplicationTypeEnum app = ApplicationTypeEnum.CM;
        // bcm_dimension uses the fixed prefix Dimension for language keys; other entities take
        // their prefix from DimEntityNumEnum.
        if ("bcm_dimension".equals(getDynaEntityname())) {
            dimNumber = "Dimension";
        } else {
            dimNumber = DimEntityNumEnum.getNumberByEntieyNum(getDynaEntityname());
        }
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(getDynaEntityname());
        Class<?> clazz = this.getClass();
        try {
            // Subclass fields are copied first and superclass fields afterwards, so a field name
            // declared at both levels ends up with the superclass value.
            for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
                Field[] fields = clazz.getDeclaredFields();
                for (Field fie : fields) {
                    if (fie.isSynthetic())
                        continue;
                    ReflectionUtils.makeAccessible(fie);
                    String fiename = fie.getName();
                    if (fiename.equals("children") || fiename.equals("serialVersionUID") || fiename.equals("this$0"))
                        continue;
                    dyna.set(fiename, fie.get(this));
                }

                // These post-copy steps sit inside the class loop, so they run once per class
                // level on whatever has been copied so far.
                String name = dyna.getString("name");
                String number = dyna.getString("number");
                // The name's language key is prefix_number. Account trees insert _rpt_ or _cm_
                // depending on the model's report type, for example dimNumber_rpt_number.
                if (StringUtils.isNotEmpty(name)) {
                    if ("bcm_accountmembertree".equals(getDynaEntityname())) {
                        if (this instanceof AccountMemTree) {
                            // Only an AccountMemTree supplies a model here, so any other
                            // implementation keeps the CM default and uses the _cm_ key.
                            app = ApplicationTypeEnum.getEnumByIndex(((AccountMemTree) this).getModel().getString("reporttype"));
                        }
                        if (ApplicationTypeEnum.RPT.getAppnum().equals(app.getAppnum())) {
                            dyna.set("name",
                                    LanguageUtil.getValue(name, dimNumber + "_rpt_" + number, "fi-bcm-business"));
                        } else {
                            dyna.set("name",
                                    LanguageUtil.getValue(name, dimNumber + "_cm_" + number, "fi-bcm-business"));
                        }
                    } else {
                        dyna.set("name", LanguageUtil.getValue(name, dimNumber + "_" + number, "fi-bcm-business"));
                    }
                }
                if ("bcm_icmembertree".equals(getDynaEntityname())) {
                    // In bcm_icmembertree, the ICOEntity and ICEntity members are forced to isleaf
                    // 0.
                    if (Arrays.asList(new String[] { "ICOEntity", "ICEntity" }).contains(number)) {
                        dyna.set("isleaf", 0);
                    }

                }

                if ("bcm_processmembertree".equals(getDynaEntityname())) {
                    if (setProcess.contains(number)) {
                        dyna.set("parentchild", "1");
                    } else {
                        dyna.set("parentchild", "0");
                    }
                }
                dyna.set("status", "C");
                dyna.set("enable", "1");
            }
        } catch (Exception e) {
            // Any reflection or property failure is wrapped in a KDBizException with an empty
            // error code and the original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        return dyna;
    }

    String getDynaEntityname();

    /**
     * As an interface constant this set is implicitly static and final. Membership decides the
     * parentchild flag on bcm_processmembertree rows.
     */
    Set<String> setProcess = Sets.newHashSet("CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ",
            "TARPT", "TADJ", "TRpt");
}
