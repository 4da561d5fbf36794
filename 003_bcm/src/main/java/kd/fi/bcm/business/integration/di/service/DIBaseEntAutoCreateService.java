/*
 * Fills the bcm_isbaseentlist rows for a scheme from its source columns, at most once per scheme.
 * excute stops at once if the scheme already has any row. It then loads the scheme and, for
 * current-system-table schemes with an extension model, lets DIExtendDim4SchemeService try first.
 * If that does not succeed, rows are built from either the properties of an ISC metadata schema or
 * the database columns of the extension table. All built rows are saved together in one call.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
* bcm_isbaseentlist 维度列表属性自动创建
**/
public class DIBaseEntAutoCreateService {

    /**
     * Scheme whose rows are checked and created; createDy stamps it on every new row.
     */
    private long schemeId;
    public DIBaseEntAutoCreateService(long schemeId) {
        this.schemeId = schemeId;
    }

    public void excute() {

        //已存在 无论是手工创建or自动创建，都不在执行下面的逻辑
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        // The filter is on scheme alone, so a single existing row with any number blocks the whole
        // generation.
        if (QueryServiceHelper.exists("bcm_isbaseentlist", qFilter.toArray())) {
            return;
        }

        //查询scheme
        DynamicObject query = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        // An id that loads no scheme leaves the method with nothing saved.
        if(query != null){
            String dataSrcType = query.getString("datasrctype");
            String extendstable = query.getString("extendstable");

            if (query.getDynamicObject("extendsmodel") != null && DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType) && StringUtils.isNotEmpty(extendstable)) {

                //start 给扩展表新增主数据自定义维度
                boolean createStatus = new DIExtendDim4SchemeService(query).excute();
                // A true result ends the method here, so no column-based rows are generated; false
                // falls through to the generation below.
                if (createStatus) {
                    return;
                }
                //end  给扩展表新增主数据自定义维度
            }

            //生成bcm_isbaseentlist数据
            List<DynamicObject> list = new ArrayList<>(10);
            // Service-object source: one row per property entry, with number from prop_name and
            // name from prop_label, both lower-cased.
            if(query.get("sourceobj") != null && DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)){
                long srcObj = query.getLong("sourceobj.id");
                DynamicObject src = BusinessDataServiceHelper.loadSingle(srcObj,
                        "isc_metadata_schema",
                        "group,prop_entryentity.prop_name,prop_entryentity.prop_label");
                DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");
                prop_entryentity.forEach(p -> list.add(createDy(p.getString("prop_name").toLowerCase(Locale.ENGLISH),
                        p.getString("prop_label").toLowerCase(Locale.ENGLISH))));

            } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType) && StringUtils.isNotEmpty(extendstable) &&
                    DB.getTables(BCMConstant.DBROUTE).stream().anyMatch(e-> e.equalsIgnoreCase(extendstable) || e.equalsIgnoreCase(extendstable + "$0"))){
                // The table check above matches the name or the name plus "$0", ignoring case;
                // each column then becomes a row whose number and name are both the lower-cased
                // column name.
                List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, extendstable.toLowerCase(Locale.ENGLISH));
                columnNames.forEach(e -> list.add(createDy(e.toLowerCase(Locale.ENGLISH),
                        e.toLowerCase(Locale.ENGLISH))));
            }

            // Other source types, an empty property list or a missing table leave the list empty,
            // and nothing is saved.
            if(!list.isEmpty())
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds an unsaved row that is not yet persisted, sets issys to true and a null entitynumber,
     * and stamps it with the current user and time.
     */
    private DynamicObject createDy(String number, String name){
        DynamicObject newDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist"));
        newDy.set("number", number);
        newDy.set("name", name);
        newDy.set("scheme", schemeId);
        newDy.set("issys", true);
        newDy.set("entitynumber", null);
        newDy.set("creator", RequestContext.get().getUserId());
        newDy.set("createtime", TimeServiceHelper.now());
        return newDy;
    }
}
