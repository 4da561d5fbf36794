/*
 * Fills two read-only entry grids describing scheme assignments: entryentity1 lists organisations
 * per scheme, and entryentity2 lists schemes per organisation. The assignment row ids come as a
 * JSON array in custom param "ids", and the model id comes from "modelid". Distinct schemes are
 * gathered in first-seen order with their header values. Each assignment's entity or
 * property-value range is then expanded into member ids, whose rows are loaded and written to the
 * first grid and kept per scheme in a map. The union of all organisations is then matched against
 * that map to build the second grid. The combo "temororgcombo" decides which grid is shown, both
 * after loading and when it changes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * 分配列表明细
 *
 */
public class ISSchemeAssignDetailPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The JSON string is turned into an Object[] so it can feed the id IN filter directly.
        Object[] ids=SerializationUtils.fromJsonString((String)
                        this.getView().getFormShowParameter().getCustomParam("ids"),Object[].class);
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
        /**按模板查询数据集合*/
        String selectFields="scheme,scheme.name,scheme.number,scheme.versionnumber,scheme.templatecatalog.name" +
                ",entity,range,propertyvalue.id,propertyvalue.number";
        String orderBys="scheme";
        DynamicObjectCollection doc=querCollectionByParams("bcm_isschemeassignentity", ids, selectFields, orderBys);
        /**按模板分配表头信息 模板、模板所属目录、版本*/
        List<Map<Long,String[]>> tmlist = new ArrayList<>(10);
        /**所有模板的id*/
        List<Long>tlist=new ArrayList<>();
        /**筛选全部的模板*/
        Set<Long> set=new HashSet<>();
        // The set drops repeated schemes; tlist and tmlist grow together, so index i in both
        // refers to the same scheme.
        for (DynamicObject d : doc) {
         Long tid=d.getLong("scheme");
            if (set.add(tid)){
                 tlist.add(tid);
                 Map<Long, String[]> tmap = new HashMap<>();
                // Header order is number, name, version and catalog name; the version is formatted
                // with one decimal, e.g. 2 gives "V2.0".
                tmap.put(tid,new String[]{d.getString("scheme.number"),
                        d.getString("scheme.name"), String.format("V%.1f",d.getBigDecimal("scheme.versionnumber").floatValue()),
                        d.getString("scheme.templatecatalog.name")});
                tmlist.add(tmap);
            }
        }
        /**存储全部组织集合*/
        Set<Long> allOrgSet=new HashSet<>();
        /**按组织分配-模板关系存储*/
        Map<Long,DynamicObjectCollection> dmap = new HashMap<>(tlist.size());
        /**遍历查出每个模板分配的所有公司 并且给前台列表填值*/
        for (int i = 0; i < tlist.size(); i++) {
            Set<Long> orgSet = new HashSet<>();
            Long id = tlist.get(i);
            for (DynamicObject dd : doc) {
                if (id==dd.getLong("scheme")){
                    // An entity of 0 means the range is resolved from the property value's id and
                    // number; otherwise it is resolved from the entity id itself.
                    if (dd.getLong("entity") == 0) {
                        orgSet.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree",
                                dd.getLong("propertyvalue.id"), dd.getString("propertyvalue.number"),
                                dd.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));

                    } else {
                        orgSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                                dd.getLong("entity"), dd.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
                    }
                }
            }
            selectFields="id,number,name";
            orderBys="longnumber";
            // orgSet is handed to change2BaseMember before its ids are queried and before it is
            // added to allOrgSet.
            QueryMemberDetailsHelper.change2BaseMember(orgSet);
            DynamicObjectCollection orgdoc=querCollectionByParams("bcm_entitymembertree", orgSet.toArray(), selectFields, orderBys);
            // Each scheme's organisation rows are kept so the per-organisation grid can be built
            // without querying again.
            dmap.put(id,orgdoc);
            // Writes one row per organisation, each repeating the scheme's four header values.
            setEntryForTemplate(tmlist.get(i).get(id),orgdoc,"entryentity1",
                    new String[]{"schemenumber1","scheme1","versionnumber1","schemecatalog1"},"entity1");
            allOrgSet.addAll(orgSet);

        }
        // The union holds each organisation once, even when several schemes assign it.
        setDetailsCollectionForOrg(allOrgSet.toArray(),tlist,tmlist,dmap);

        setEntityVisibleByCombo();

    }

    /**查找模板or组织分配的表中信息*/
    private DynamicObjectCollection querCollectionByParams(String entitytype,Object[] ids,
                                                           String selectFields,String orderBys){
        // Shared by the assignment query and both member queries; only an id IN filter is applied.
        QFilter filter= new QFilter("id", QCP.in,ids);
        return QueryServiceHelper.query(entitytype, selectFields, new QFilter[]{filter}, orderBys);
    }

    /**获取按受益单位分配的前台列表*/
    private void setDetailsCollectionForOrg(Object[] ids,List<Long>tlist,List<Map<Long,String[]>> tmlist
        ,Map<Long,DynamicObjectCollection> dmap){
        String selectFields="id,number,name";
        String orderBys="longnumber";
        /**全部分配的公司*/
        DynamicObjectCollection orgdoc=querCollectionByParams("bcm_entitymembertree", ids, selectFields, orderBys);
        /*用于查找一个公司分配的所有模板以及模板信息*/
        List<String[]> temlist= new ArrayList<>();
        // For each organisation, schemes are tested in tlist order, and break stops at the first
        // match within a scheme; e.g. an organisation in S1 and S3 gets two rows, S1 then S3.
        for (DynamicObject all : orgdoc) {
        for (int i = 0; i < tlist.size(); i++) {
            Long tid=tlist.get(i);
                for (DynamicObject dd : dmap.get(tid)) {
                    if (all.getLong("id")== dd.getLong("id")){
                        temlist.add(tmlist.get(i).get(tid));
                        break;
                    }
                }
        }
            for (String[] ss : temlist) {
                setEntryForOrg(all.getString("name"),ss);
            }
            // Cleared per organisation so one organisation's schemes do not carry over to the
            // next.
            temlist.clear();
        }
    }

    /**给模板分配列表赋值*/
    private void setEntryForTemplate(String[] t, DynamicObjectCollection doc,
                                        String entry, String[] temcol, String orgcol){
        IDataModel model = this.getModel();
        for (DynamicObject dd : doc) {
            int index = model.createNewEntryRow(entry);
            // temcol must list four keys in the same order as the header array built in
            // afterCreateNewData.
            for (int i = 0; i <4; i++) {
                model.setValue(temcol[i],t[i],index);
                model.setValue(orgcol,dd.get("name"),index);
            }
        }

    }

    private void setEntryForOrg(String oname,String[] temp ){
        IDataModel model = this.getModel();
        // Adds one row per organisation-scheme pair, using the header order number, name, version,
        // catalog.
        int index = model.createNewEntryRow("entryentity2");
            model.setValue("schemenumber2",temp[0],index);
            model.setValue("scheme2",temp[1],index);
            model.setValue("versionnumber2",temp[2],index);
            model.setValue("schemecatalog2",temp[3],index);
            model.setValue("entity2",oname,index);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case "temororgcombo":
                setEntityVisibleByCombo();
                break;
        }
    }

    /**根据按模板分配按组织的字段改变页面显示内容*/
    private void setEntityVisibleByCombo(){
       // String.valueOf turns a null value into "null"; only "1" shows the per-scheme grid, and
       // anything else shows the per-organisation grid.
       String value= String.valueOf(this.getModel().getValue("temororgcombo"));
       if ("1".equals(value)){
           this.getView().setVisible(false,new String[]{"entryentity2"});
           this.getView().setVisible(true,new String[]{"entryentity1"});
       }else {
           this.getView().setVisible(false,new String[]{"entryentity1"});
           this.getView().setVisible(true,new String[]{"entryentity2"});
       }
    }
}
