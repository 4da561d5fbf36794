/*
 * Holds a model's dimension-combination scheme for an OLAP run, either in copy mode (source and
 * target member ranges per dimension) or in clear mode (one range per dimension), and converts it
 * to and from a bcm_modelolap_record. Construction builds a SchemeContext of the model's
 * dimensions and an empty map for each type in the mode. When the scheme is built from a saved
 * record, those maps are then filled from the dimrange rows. toDy writes the reverse: a header
 * and, unless the storage type is "0", one dimrange row per member. toString renders the ranges as
 * text, which is stored as rundetails.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class ModelOlapScheme extends AbstractScheme implements Serializable {
    
    /**
     * Each of these values is also a key in schemeDetails. A runmodel equal to TYPE_SRC selects
     * copy mode; any other runmodel selects clear mode, which has only the TYPE_CLEAR key.
     */
    public static final String TYPE_SRC = "0"; //来源维度组合方案
    
    public static final String TYPE_DES = "1"; //目标维度组合方案
    
    public static final String TYPE_CLEAR = "2"; //清空维度组合方案

    
    /**
     * Read by isRecord and toDy. The (model, runmodel) constructor leaves it null, so
     * setStoragetype must be called before toDy, because isRecord calls equalsIgnoreCase on it.
     */
    private String storagetype; //存储类型
    
    private SchemeContext schemeContext;

    private String detailmsg;
    
    private Map<String, Set<String>> resolveParams; //每次计算的参数存储（维数成员+模板）
    
    //状态
    private String status = "0";
    
    //新增
    public ModelOlapScheme(long model, String runmodel) {
        // Number and name stay null here, so the scheme starts with empty maps for its mode and no
        // member ranges.
        super(model, null, null, true, runmodel);
        initSchemeDetails();
    }
    
    private void initSchemeDetails() {
        this.initSchemeDetails(null);
    }

    // 由数据库记录构建
    public ModelOlapScheme(Long model, DynamicObject modelos) {
        super(model, modelos.getString("number"), modelos.getString("name"), true,
                modelos.getString("runmodel"));
        this.storagetype = modelos.getString("storagetype");
        setRemark(modelos.getString("remark"));
        this.initSchemeDetailsForData(modelos.getDynamicObjectCollection("dimrange"));
    }

    // 初始化维度方案明细(数据库)
    private void initSchemeDetailsForData(DynamicObjectCollection schemedetailDys) {
        this.initSchemeDetails(schemedetailDys);
    }
    
    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        // Rebuilds the context and the maps on every call, so any ranges added before are dropped.
        initSchemeModel();
        if(schemedetailDys == null) return;
        // Grouping first by dimension number and then by dimensionproperty means that a dimension
        // with rows under both "0" and "1" gets a source scope and a target scope, each built only
        // from its own rows.
        Map<String, List<DynamicObject>> schemedetails = schemedetailDys.stream().collect(Collectors.groupingBy(schemedetailDy -> {
            return schemedetailDy.getString("dimension");
        }));
        schemedetails.forEach((dimnum, dimList)->{
            Dimension dimension = getSchemeContext().getDimensionByNumber(dimnum);
            Map<String, List<DynamicObject>> dimdetails = dimList.stream().collect(Collectors.groupingBy(dim->{
                return dim.getString("dimensionproperty");
            }));
            // Each dimensionproperty must be a key that initSchemeModel created for this runmodel:
            // "0" or "1" in copy mode, "2" otherwise. The dimension is matched by number, ignoring
            // case.
            dimdetails.forEach((type, dimdetail)->{
                ((Map) getSchemeDetails().get(type)).put(dimension, new DimensionScope(Long.toString(this.getModel()),dimension, dimdetail));
            });
            
        });
    }

    private void initSchemeModel() {
        this.schemeContext = new SchemeContext(getModel());
        this.schemeDetails = new HashMap<>();
        if(isCopy()) {
            this.schemeDetails.put(TYPE_SRC, new HashMap<>());
            this.schemeDetails.put(TYPE_DES, new HashMap<>());
        }else {
            this.schemeDetails.put(TYPE_CLEAR, new HashMap<>());
        }
    }
    
    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_modelolap_record"); 
        dy.set("model", this.getModel());
        dy.set("runmodel", getRunnmodel());
        // rundetails is built from the ranges held in memory, so it is written even when isRecord
        // skips the dimrange rows.
        dy.set("rundetails", this.toString());
        dy.set("creater",RequestContext.get().getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("number", getNumber());
        dy.set("storagetype", getStoragetype());
        dy.set("remark", getRemark());
        
        // When storagetype is "0", the object is only a run record, with no modifier, name or
        // dimrange rows.
        if(!isRecord()) {
            dy.set("modifier",RequestContext.get().getUserId());
            dy.set("modifydate",TimeServiceHelper.now());
            dy.set("name", this.getName());
            DynamicObjectCollection dimRange = dy.getDynamicObjectCollection("dimrange");
            // Each member of each scope becomes one row. For example, one dimension with two
            // source members and one target member gives three rows, with dimensionproperty "0",
            // "0" and "1".
            getSchemeDetails().forEach((type, details)->{
                ((Map) details).forEach((BiConsumer<Dimension, DimensionScope>) (dimension, detail)->{
                    detail.getDimensionMembers().forEach(member->{
                        DynamicObject dim = dimRange.addNew();
                        dim.set("dimension", dimension.getNumber());
                        dim.set("dimensionproperty", type);
                        dim.set("dimensionmember", member.getId());
                        dim.set("dimmembernum", member.getNumber());
                        dim.set("dimemname", detail.getDimMemNameByNum(member.getNumber()));
                        dim.set("scope", member.getScope());
                    });
                });
            });
            
        }
        return dy;
    }
    
    public boolean isCopy() {
        // A null runmodel gives false here, which means clear mode.
        return TYPE_SRC.equalsIgnoreCase(getRunnmodel());
    }
    
    public boolean isRecord() {
        return getStoragetype().equalsIgnoreCase("0");
    }
    
    public String getRunnmodel() {
        return super.getSchemeType();
    }

    public void setRunnmodel(String runnmodel) {
        super.setSchemeType(runnmodel);
    }

    public String getStoragetype() {
        return storagetype;
    }

    public SchemeContext getSchemeContext() {
        return schemeContext;
    }
    
    // 入参设置
    public void setResolveParams(Map<String, Set<String>> resolveParams) {
        this.resolveParams = resolveParams;
    }
    
    // 入参获取
    public Map<String, Set<String>> getResolveParams() {
        return this.resolveParams;
    }

    public String getDetailmsg() {
        return detailmsg;
    }
    public void setDetailmsg(String detailmsg) {
        this.detailmsg = detailmsg;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Follows the context's dseq order, so the lines come out in the model's dimension order.
        // Dimensions with no range or an empty range are left out.
        getSchemeContext().getDimensions().forEach(dim ->{
            DimensionScope src = (DimensionScope) ((Map) getSchemeDetails().get(isCopy()? TYPE_SRC: TYPE_CLEAR)).get(dim);
            if(src != null && !src.isEmpty()) {
                sb.append(dim.getNumber()).append(" ").append(dim.getName()).append('：').append(src.getNumberName());
                // The target is appended only when the source scope has size 1, giving a line such
                // as "<number> <name>：<source> --> <target>". In clear mode, or with a source of
                // any other size, only the source is shown.
                if(isCopy() && src.size() == 1) {
                    src = (DimensionScope) ((Map) getSchemeDetails().get(TYPE_DES)).get(dim);
                    sb.append(" --> ").append(src.getNumberName());
                }
                sb.append('\n');
                
            }
        });
        return sb.toString();
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }
}
