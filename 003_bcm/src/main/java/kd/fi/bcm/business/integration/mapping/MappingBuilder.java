/*
 * Turns a MappingProperty's code tables into bcm_isdimmap dimension-mapping records for one
 * integration scheme, then saves them. The constructor decides which column of each table belongs
 * to the source and which to the target. When the source is not the property's from-class product,
 * it also swaps the two default-value tables on the shared property. buildPreData collects every
 * dimension number the tables name and loads those dimensions per side into maps keyed by number.
 * It then builds one-mappings, source defaults, target defaults and the combined mapping in that
 * order, sharing the running seq counter. Call buildPreData once per instance, because it clears
 * property and scheme.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 映射-构造器
 */
public class MappingBuilder {

    /**
     * Mapping tables read by every build step; the constructor may swap its two default tables in
     * place, so anyone else holding the same property object sees the change.
     */
    private MappingProperty property = null;

    private DynamicObject scheme = null;

    /**
     * Stays null when the property has no from-class; getByFrom and getDetailQFilter treat the
     * value bcm_dimension specially.
     */
    private String srcEntity; //成员类型

    private String targetEntity;

    /**
     * Next value for each generated record's sequence field, taken from the property when it has a
     * from-class; the one-mapping, source-default and target-default builders advance it in turn,
     * so with property seq 5, two one-mappings and one source default get 5, 6 and 7.
     */
    private int seq = 1;

    /**
     * Column of onemappings and combinemappings read as source; with targetColumnIndex it is 1/0
     * or 0/1 when a from-class is set, so column 1 is always the from-class product's column, and
     * both stay 0 otherwise.
     */
    private int sourceColumnIndex = 0;

    private int targetColumnIndex = 0;

    //维度编码 -> 维度(id, name, number, entitynumber)
    private Map<String, DynamicObject> srcDynDim;

    /**
     * Target-side counterpart of srcDynDim, keyed by dimension number.
     */
    private Map<String, DynamicObject> targetDynDim;

    private MappingBuilder(MappingContext context) {
        this.property = context.getProperty();
        this.scheme = context.getScheme();
        Class<? extends IProduct> fromClass = property.getFromClass();
        if (fromClass != null) {
            this.srcEntity = context.getSource().getDimEntity();
            this.targetEntity = context.getTarget().getDimEntity();

            // 源产品不是映射属性的来源方时，交换源、目标的默认值映射
            if (fromClass.isInstance(context.getSource())) {
                // The source is the from-class product, so tables are read as written and the
                // default tables keep their roles.
                this.sourceColumnIndex = 1;
            } else {
                // The source is the other product, so source numbers come from column 0 and the
                // default tables trade places, so that defaultsrcmappings again describes the
                // actual source.
                this.targetColumnIndex = 1;
                String[][] temp = property.getDefaultsrcmappings();
                property.setDefaultsrcmappings(property.getDefaulttargetmappings());
                property.setDefaulttargetmappings(temp);
            }
            this.seq = property.getSeq();
        }
    }

    /**
     * get mapping instance
     */
    public static MappingBuilder getInstance(MappingContext context) {
        return new MappingBuilder(context);
    }


    /**
     * build mapping
     * <p>
     * bcm_isdimmap 维度映射
     * isdimmapsrcentry 对方维度
     * isdimmaptargentry 我方维度
     * </p>
     *
     * @return dimension mapping data of bcm_isdimmap
     */
    public final DynamicObject[] buildPreData() {
        List<DynamicObject> dimmappings = new ArrayList<>();
        // Both number sets are built before any query, so each side's dimensions load in a single
        // query.
        Tuple<Set<String>, Set<String>> tupleNumbers = getTupleNumber();
        // With all four tables empty, nothing is queried or built, and an empty array comes back
        // without a save.
        if (tupleNumbers.getF().size() > 0 || tupleNumbers.getB().size() > 0) {
            srcDynDim = queryDim(tupleNumbers.getF(), srcEntity);
            targetDynDim = queryDim(tupleNumbers.getB(), targetEntity);
            buildOneMapping(dimmappings);
            buildSrcMapping(dimmappings);
            buildTargMapping(dimmappings);
            buildCombineMapping(dimmappings);
        }
        // All records are saved in one call, and the same objects are returned to the caller.
        DynamicObject[] result = dimmappings.toArray(new DynamicObject[dimmappings.size()]);
        if (result.length > 0) {
            SaveServiceHelper.save(result);
        }
        //释放引用
        this.property = null;
        this.scheme = null;
        return result;
    }

    /**
     * Tags an entry as coming from bcm_dimension ("1") or from any other dimension entity ("2").
     */
    private String getByFrom(String entity) {
        if ("bcm_dimension".equals(entity)) {
            return "1";
        }
        return "2";
    }

    /**
     * Builds at most one mappedtype 4 record that links every source-row number of combinemappings
     * to every target-row number, in row order. It needs at least two rows, and it returns without
     * adding the record if any number is missing from the loaded dimensions. Its sequence is fixed
     * at 100000 instead of coming from seq.
     */
    private void buildCombineMapping(List<DynamicObject> dimmappings) {
        String[][] combinemappings = property.getCombinemappings();
        if (combinemappings != null && combinemappings.length > 1) {
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            String[] srcNumbers = combinemappings[sourceColumnIndex];
            String[] targetNumbers = combinemappings[targetColumnIndex];
            String name = ResManager.loadKDString("科目组合维度映射", "MappingBuilder_0", "fi-bcm-business", new Object[0]);
            dimMapping.set("name", name);
            dimMapping.set("scheme", this.scheme); //集成方案
            dimMapping.set("sequence", 100000);
            dimMapping.set("mappedtype", "4");
            dimMapping.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            dimMapping.set("createtime", new Date());
            DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry"); //源维度 entry
            int seq = 1;
            for (String srcnumber : srcNumbers) {
                DynamicObject dimMappingsrc = srcCollections.addNew();
                DynamicObject srcDimDyn = this.srcDynDim.get(srcnumber);
                if (srcDimDyn == null) {
                    return;
                }
                dimMappingsrc.set("srcbyfrom", getByFrom(this.srcEntity));
                dimMappingsrc.set("srcdimension", srcDimDyn.get("id")); //源维度
                dimMappingsrc.set("srcdimtype", this.srcEntity);//成员类型:源方
                dimMappingsrc.set("seq", seq++);
            }
            seq = 1;
            DynamicObjectCollection targCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry"); // 目标维度分录
            for (String targnumber : targetNumbers) {
                DynamicObject dimMappingtarg = targCollections.addNew();
                DynamicObject targDimDyn = this.targetDynDim.get(targnumber);
                if (targDimDyn == null) {
                    return;
                }
                dimMappingtarg.set("tagbyfrom", getByFrom(this.targetEntity));
                dimMappingtarg.set("tagdimension", targDimDyn.get("id")); //目标维度
                dimMappingtarg.set("tagdimtype", this.targetEntity);//成员类型:目标方
                dimMappingtarg.set("seq", seq++);
            }
            dimmappings.add(dimMapping);
        }
    }

    /**
     * Makes one mappedtype 2 record per defaulttargetmappings row, where out[0] is a target
     * dimension number and out[1] holds default member numbers joined by @. A dimension number
     * missing from targetDynDim ends the method, so that row and every later row are skipped.
     */
    private void buildTargMapping(List<DynamicObject> dimmappings) {

        for (String[] out : property.getDefaulttargetmappings()) {
            //目标维度编码
            String tagNumber = out[0];

            DynamicObject tagDimDyn = this.targetDynDim.get(tagNumber);
            if (tagDimDyn == null) {
                return;
            }

            // Example: "A01@A02" gives ["A01", "A02"].
            String[] tagDefaultNumbers = out[1].split("@");

            String name = "";
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            dimMapping.set("name", name);
            dimMapping.set("scheme", this.scheme);
            dimMapping.set("sequence", seq++);
            dimMapping.set("mappedtype", "2");
            dimMapping.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            dimMapping.set("createtime", new Date());
            DynamicObjectCollection tagCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
            DynamicObject dimMappingtag = tagCollections.addNew();
            dimMappingtag.set("tagbyfrom", getByFrom(this.targetEntity));
            dimMappingtag.set("tagdimension", tagDimDyn.get("id"));
            dimMappingtag.set("tagdimtype", this.targetEntity);
            dimMappingtag.set("seq", "1");

            String entityName = tagDimDyn.getString("entitynumber");// 维度成员实体名
            // Members are read from the dimension's own member entity (its entitynumber), filtered
            // by the requested numbers and scoped by getDetailQFilter; requested numbers that are
            // not found add no row.
            DynamicObjectCollection targdefaultDyns = QueryServiceHelper.query(entityName, "id, number, name",
                    new QFilter[]{getDetailQFilter(this.targetEntity, entityName), new QFilter("number", "in", Arrays.asList(tagDefaultNumbers))});
            DynamicObjectCollection tagDefaultCollections = dimMappingtag.getDynamicObjectCollection("isdimmaptargdefval");
            int index = 1;
            // Default-value seq follows the query's row order, not the order of the numbers in
            // out[1].
            for (DynamicObject targdefaultDyn : targdefaultDyns) {
                DynamicObject dimMappingDefaultTag = tagDefaultCollections.addNew();
                dimMappingDefaultTag.set("tagmemname", targdefaultDyn.get("name")); //目标维度的检索成员名称
                dimMappingDefaultTag.set("tagmemb", targdefaultDyn.get("id")); //目标维度的检索成员 id
                dimMappingDefaultTag.set("targetmemnum", targdefaultDyn.get("number")); //目标维度的检索成员编码
                dimMappingDefaultTag.set("seq", index++);
            }
            dimmappings.add(dimMapping);
        }
    }

    /**
     * Source-side twin of buildTargMapping, producing mappedtype 3 records from defaultsrcmappings
     * with the same row format and the same stop-on-missing-dimension rule.
     */
    private void buildSrcMapping(List<DynamicObject> dimmappings) {

        for (String[] out : property.getDefaultsrcmappings()) {
            // 源维度编码
            String srcNumber = out[0];

            DynamicObject srcDimDyn = this.srcDynDim.get(srcNumber);
            if (srcDimDyn == null) {
                return;
            }
            String[] srcDefaultNumbers = out[1].split("@");
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            String name = "";
            dimMapping.set("name", name);
            dimMapping.set("scheme", this.scheme);
            dimMapping.set("sequence", seq++);
            dimMapping.set("mappedtype", "3");
            dimMapping.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            dimMapping.set("createtime", new Date());
            DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");//映射维度对方维度分录
            DynamicObject dimMappingsrc = srcCollections.addNew();
            dimMappingsrc.set("srcbyfrom", getByFrom(this.srcEntity));
            dimMappingsrc.set("srcdimension", srcDimDyn.get("id"));
            dimMappingsrc.set("srcdimtype", this.srcEntity);
            dimMappingsrc.set("seq", "1");

            String entityName = srcDimDyn.getString("entitynumber");
            //NGBGMODEL 且用户类型不为1或数据源不是当前账套时，直接以编码作为默认值
            if (isNGBGMODELAndDifUserTypeAndDataSource()) {
                // No member query is made here: only the first @-separated number is stored, as
                // both name and number, with member id 0.
                DynamicObjectCollection srcDefaultCollections = dimMappingsrc.getDynamicObjectCollection("isdimmapsrcdefval");
                DynamicObject dimMappingDefaultSrc = srcDefaultCollections.addNew();
                dimMappingDefaultSrc.set("srcmemname", srcDefaultNumbers[0]);//默认值检索成员名称
                dimMappingDefaultSrc.set("soucememnum", srcDefaultNumbers[0]);//默认值检索成员编码
                dimMappingDefaultSrc.set("srcmemb", 0L);//默认值检索成员
                dimMappingDefaultSrc.set("seq", 1);
            } else {
                // Otherwise each matching member of the source dimension becomes one default-value
                // row, numbered in query order.
                DynamicObjectCollection srcdefaultDyns = QueryServiceHelper.query(entityName, "id, number, name", new QFilter[]{getDetailQFilter(this.srcEntity, entityName), new QFilter("number", "in", Arrays.asList(srcDefaultNumbers))});
                DynamicObjectCollection srcDefaultCollections = dimMappingsrc.getDynamicObjectCollection("isdimmapsrcdefval");
                int index = 1;
                for (DynamicObject srcdefaultDyn : srcdefaultDyns) {
                    DynamicObject dimMappingDefaultSrc = srcDefaultCollections.addNew();
                    dimMappingDefaultSrc.set("srcmemname", srcdefaultDyn.get("name"));//默认值检索成员名称
                    dimMappingDefaultSrc.set("soucememnum", srcdefaultDyn.get("number"));//默认值检索成员编码
                    dimMappingDefaultSrc.set("srcmemb", srcdefaultDyn.get("id"));//默认值检索成员
                    dimMappingDefaultSrc.set("seq", index++);
                }
            }
            dimmappings.add(dimMapping);
        }

    }

    /**
     * Builds the scope filter for member queries; the first argument is the dimension entity
     * (srcEntity or targetEntity) and the second the member entity. For bcm_dimension it filters
     * by the scheme's model. For member entities whose name starts with "epm" it follows the
     * scheme's issrcmodel to bcm_isngmodel, then modelsource to eb_dataset, and filters on that
     * dataset's model. Otherwise it filters ssid by the scheme's isscheme id.
     */
    private QFilter getDetailQFilter(String entityName, String type) { //针对查询条件增加维度类型，bcm_dimension类型的实体，查询条件应该为模型
        if ("bcm_dimension".equals(entityName)) { //维度
            DynamicObject model = this.scheme.getDynamicObject("model");
            return new QFilter("model", "=", model.get("id"));
        }
        if ("epm".equals(type.substring(0, 3))) {
            long srcModelId=scheme.getLong("issrcmodel.id");
            DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel","id,modelsource" , new QFilter("id", "=", srcModelId).toArray());
            Long modelSourceId=model.getLong("modelsource");
            //根据modelSourceId 查询 eb_dataset 的model
            QFilter id=new QFilter("id","=" ,modelSourceId);
            QFilter[] fId={id};
            DynamicObject dyn=QueryServiceHelper.queryOne("eb_dataset","model",fId);
            Long modelId=dyn.getLong("model");
            return new QFilter("model", "=", modelId);
        }

        DynamicObject isScheme = this.scheme.getDynamicObject("isscheme");
        return new QFilter("ssid", "=", isScheme.get("id"));
    }

    /**
     * 按维度映射关系生成维度映射
     *
     * @param dimmappings
     */
    private void buildOneMapping(List<DynamicObject> dimmappings) {

        // Each onemappings row yields one mappedtype 1 record, and since cells hold @-joined
        // numbers, one record can link several source dimensions to several target dimensions.
        // Number and name put the target side first. Example with sourceColumnIndex 1: row {"A@B",
        // "X"} gives targets A and B and source X, so the number is "A+B-X" and the name joins the
        // dimension names the same way.
        for (String[] out : property.getOnemappings()) {
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            String[] srcNumbers = out[sourceColumnIndex].split("@");
            String[] targetNumbers = out[targetColumnIndex].split("@");

            String number = Stream.of(targetNumbers).collect(Collectors.joining("+")) + "-"
                    + Stream.of(srcNumbers).collect(Collectors.joining("+"));
            dimMapping.set("number", number);
            dimMapping.set("scheme", this.scheme);
            dimMapping.set("sequence", seq++);
            dimMapping.set("mappedtype", "1");
            dimMapping.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            dimMapping.set("createtime", new Date());
            DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");

            int index = 1; //源维度 seq
            String srcname = "";
            for (String srcnumber : srcNumbers) {
                DynamicObject dimMappingsrc = srcCollections.addNew();
                // A number absent from srcDynDim ends the whole method: the current record is
                // dropped and later rows are not built.
                DynamicObject srcDimDyn = this.srcDynDim.get(srcnumber);
                if (srcDimDyn == null) return;//排除之前被滤掉的情况
                dimMappingsrc.set("srcbyfrom", getByFrom(this.srcEntity));
                dimMappingsrc.set("srcdimension", srcDimDyn.get("id"));
                dimMappingsrc.set("srcdimtype", this.srcEntity);
                if (index == 1) {
                    srcname = srcDimDyn.getString("name");
                } else {
                    srcname = srcname + "+" + srcDimDyn.getString("name");
                }
                dimMappingsrc.set("seq", index++);
            }
            String targname = "";
            index = 1; //目标维度 seq
            DynamicObjectCollection targCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
            for (String targnumber : targetNumbers) {
                DynamicObject dimMappingtarg = targCollections.addNew();
                DynamicObject targDimDyn = this.targetDynDim.get(targnumber);
                // Same early exit for target numbers.
                if (targDimDyn == null) {
                    return;
                }
                dimMappingtarg.set("tagbyfrom", getByFrom(this.targetEntity));
                dimMappingtarg.set("tagdimension", targDimDyn.get("id"));
                dimMappingtarg.set("tagdimtype", this.targetEntity);
                if (index == 1) {
                    targname = targDimDyn.getString("name");
                } else {
                    targname = targname + "+" + targDimDyn.getString("name");
                }
                dimMappingtarg.set("seq", index++);
            }

            // The name is set only after both loops, because it needs every resolved dimension
            // name.
            dimMapping.set("name", targname + "-" + srcname);
            dimmappings.add(dimMapping);
        }
    }

    /**
     * Scopes dimension lookups in queryDim: bcm_dimension rows by the scheme's model, and any
     * other dimension entity by its scheme field matching this scheme's id.
     */
    private QFilter getQFilter(String entityName) {
        if ("bcm_dimension".equals(entityName)) {
            DynamicObject model = this.scheme.getDynamicObject("model");
            return new QFilter("model", "=", model.get("id"));
        }
        return new QFilter("scheme", "=", scheme.get("id"));
    }

    /**
     * Gathers, per side, every dimension number the builders will look up. Cells of onemappings
     * are split on @, the default tables contribute only column 0, and combinemappings rows are
     * taken whole without splitting. Sets drop repeats, so cells "A@B" and "B" give {A, B}.
     */
    private Tuple<Set<String>, Set<String>> getTupleNumber() {
        Set<String> srcNumbers = new HashSet<>(16);
        Set<String> targetNumbers = new HashSet<>(16);
        for (String[] out : property.getOnemappings()) {
            srcNumbers.addAll(Arrays.asList(out[sourceColumnIndex].split("@")));
            targetNumbers.addAll(Arrays.asList(out[targetColumnIndex].split("@")));
        }

        for (String[] out : property.getDefaultsrcmappings()) {
            srcNumbers.add(out[0]);
        }
        for (String[] out : property.getDefaulttargetmappings()) {
            targetNumbers.add(out[0]);
        }
        //科目组合处理
        if (property.getCombinemappings().length > 0) {
            srcNumbers.addAll(Arrays.asList(property.getCombinemappings()[sourceColumnIndex]));
            targetNumbers.addAll(Arrays.asList(property.getCombinemappings()[targetColumnIndex]));
        }
        return new Tuple<>(srcNumbers, targetNumbers);
    }

    /**
     * Loads the named dimensions of one entity into a map keyed by number. For bcm_dimension,
     * membermodel is aliased to entitynumber, so the builders always find the member entity under
     * the same field. Collectors.toMap throws if two returned rows share a number.
     */
    private Map<String, DynamicObject> queryDim(Set<String> numbers, String entityName) {
        String selectFields = "";
        if ("bcm_dimension".equals(entityName)) {
            selectFields = "id, name, number, membermodel as entitynumber";
        } else {
            selectFields = "id, name, number, entitynumber";
        }
        DynamicObjectCollection result = QueryServiceHelper.query(entityName, selectFields,
                new QFilter[]{new QFilter("number", "in", numbers), getQFilter(entityName)});
        return (Map) result.stream().collect(Collectors.toMap(v -> v.getString("number"), v -> v));
    }

    /**
     * True only when the scheme's source product number is NGBGMODEL and its bcm_isngmodel row has
     * a usertype other than 1 or a datasource different from the current account id;
     * buildSrcMapping then stores raw default numbers instead of member lookups.
     */
    private boolean isNGBGMODELAndDifUserTypeAndDataSource() {
        String product = this.scheme.getString("issrc.number");
        if (!ObjectUtils.isEmpty(product) && product.equals("NGBGMODEL")) {
            long srcModelId=scheme.getLong("issrcmodel.id");
            DynamicObject model = QueryServiceHelper.queryOne("bcm_isngmodel","usertype,datasource" , new QFilter("id", "=", srcModelId).toArray());
            if (!"1".equalsIgnoreCase(model.getString("usertype")) || !RequestContext.get().getAccountId().equalsIgnoreCase(model.getString("datasource"))) {
                return true;
            }
        }
        return false;
    }

}
