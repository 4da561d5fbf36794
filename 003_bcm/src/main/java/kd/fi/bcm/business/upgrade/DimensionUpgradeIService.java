/*
 * Upgrades a consolidation model's dimensions. readyUpgradeData pushes unsynced member numbers
 * into the cube and then calls upgrade. upgrade prepares rate-scheme, rate-organization and
 * entity-tree changes, and for the Process, AuditTrail and Currency dimensions it merges a preset
 * XML member tree into the stored members. Most of that work is only held in fields until saveData
 * writes the arrays and runs the queued save consumers. afterSaveData then syncs members and short
 * numbers to the cube, rewrites process member attributes and runs cube scripts that move history
 * data. readyUpgradeData and saveData both return early when isUpgraded reports the model as done,
 * and saveData relies on fields filled by readyUpgradeData on the same instance.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.predimensionhelper.DimensionXmlFactory;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DimensionUpgradeIService extends AbstractUpgradeService {
    /**
     * Only the CM application type is iterated, so upgrade reads just the CM templates that
     * DimensionXmlFactory names.
     */
    private static final ApplicationTypeEnum[] APPS = new ApplicationTypeEnum[]{ApplicationTypeEnum.CM};
    /**
     * Each number is used three ways: to pick the XML template, lowercased to find the member
     * entity, and as the key prefix into the map from getDimMap.
     */
    private static final String[] DIMS = {"Process", "AuditTrail", "Currency"};
    /**
     * Long number of the rate root node that addRateRoot builds under the Entity node.
     */
    private static final String ENTITY_RATE_ENTITY = "Entity!RateEntity";
    /**
     * These four fields hold the state of upgrade's loop: the current model, cube, dimension id
     * and dimension number. updateEntityInfo and handleData read them, so they only hold the right
     * values while that loop is on the matching pair and dimension.
     */
    private long modelId;
    private String cubeNumber;
    private long dimensionId;
    private String dimNumber;
    /**
     * The four arrays are filled by the preparation steps at the start of upgrade and are written
     * only by saveData.
     */
    DynamicObject[] rateViewDys;
    DynamicObject[] rateRootDys;
    DynamicObject[] orgCslSchemeDys;
    DynamicObject[] orgViewDys;

    /**
     * Collects the model ids and prepares the four entity arrays. Then, for each dimension, it
     * parses the template once and, for each pair, loads that model's stored members and queues a
     * save through handleData. Any failure, including a parse error, is rethrown as a
     * RuntimeException with the printed stack and stops all remaining work. The return value is
     * always null.
     */
    public Map<String, Object> upgrade(List<Pair<Long, String>> pairs) {
        Set<Long> models = pairs.stream().map(x -> x.p1).collect(Collectors.toSet());
        updateOrgView(models);
        updateRateView(models);
        addRateRoot(models);
        updateOrgCslscheme(models);
        Map<String, Long> dimMap = getDimMap(models);
        for (ApplicationTypeEnum app : APPS) {
            for (String dim : DIMS) {
                dimNumber = dim;
                String xmlPath = DimensionXmlFactory.getXmlName(dim, app);
                // A single SAXReader is reused for every template.
                SAXReader reader = getSAXReader();
                try (InputStream resourceAsStream = this.getClass().getResourceAsStream(xmlPath);) {
                    Document document = reader.read(resourceAsStream);
                    Element rootElement = document.getRootElement();
                    Element rootMember = null;
                    List<Element> elements = rootElement.elements();
                    // Only the first child named membertree is used; a template without one skips
                    // this dimension for every pair.
                    for (Element ele : elements) {
                        String name = ele.getName();
                        if (!"membertree".equals(name)) {
                            continue;
                        }
                        rootMember = ele;
                        break;
                    }
                    if (rootMember == null) continue;

                    IDataEntityType clrType = DimMemberEntity.getDataEntityType(dim);
                    DimensionXmlReader dc = new DimensionXmlReader(clrType);
                    // The template is parsed once per dimension and shared by all pairs, so each
                    // pair's handleData call works on this same object.
                    DimMemberEntity newEntity = (DimMemberEntity) dc.readObject(rootMember, null);
                    String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.toLowerCase(Locale.ENGLISH));
                    MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityNumber);
                    for (Pair<Long, String> pair : pairs) {
                        this.modelId = pair.p1;
                        this.cubeNumber = pair.p2;
                        // The Long from the map is unboxed here, so a model with no row for this
                        // dimension in bcm_dimension throws a NullPointerException, which the
                        // outer catch wraps.
                        this.dimensionId = dimMap.get(dim + modelId);
                        QFilter filter = new QFilter("model", "=", pair.p1);
                        if (newEntity == null) continue;

                        // Only the fields the template entity asks for are loaded.
                        String sel = newEntity.getSelectField();

                        // Each load-and-queue step runs in a required transaction that is marked
                        // for rollback on any throwable. The queued write itself happens later, in
                        // saveData.
                        try (TXHandle handle = TX.required()) {
                            try {
                                DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, sel, new QFilter[]{filter}, null);
                                saveConsumers.add(handleData(dt, clrType, newEntity, load));
                            } catch (Throwable e) {
                                handle.markRollback();
                                throw new RuntimeException(e);
                            }
                        }
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ThrowableHelper.printError(ex), ex);
                }
            }
        }
        return null;
    }

    /**
     * Builds a DefaultRateScheme consolidation scheme for each model that lacks one and parents it
     * to that model's root scheme. The objects are only stored in rateViewDys.
     */
    private void updateRateView(Set<Long> models) {
        QFilter qf = new QFilter("number", "in", new String[]{"DefaultRateScheme", "root"}).and("model", "in", models);
        DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id,model,number", new QFilter[]{qf});
        ArrayList<Long> ids = new ArrayList<>(models);
        HashMap<Long, Long> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dyc) {
            if ("DefaultRateScheme".equals(dynamicObject.getString("number"))) {
                // getLong returns a primitive that boxes to Long, so this calls
                // List.remove(Object) and removes the model id by value, not by index. Example:
                // for models {1, 2} where model 1 already has DefaultRateScheme, ids keeps only 2.
                ids.remove(dynamicObject.getLong("model"));
            } else if ("root".equals(dynamicObject.getString("number"))) {
                // The root scheme id of each model becomes the parent of its new scheme.
                map.put(dynamicObject.getLong("model"), dynamicObject.getLong("id"));
            }

        }
        DynamicObject[] dynamicObjects = new DynamicObject[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
            obj.set("number", "DefaultRateScheme");
            obj.set("name", CslSchemeEnum.DefaultRate.getName());
            obj.set("model", ids.get(i));
            obj.set("isleaf", 1);
            obj.set("isenable", CslSchemeEnum.DefaultRate.isIsenable());
            obj.set("nodetype", CslSchemeEnum.DefaultRate.getNodetype());
            obj.set("level", CslSchemeEnum.DefaultRate.getLevel());
            obj.set("longnumber", CslSchemeEnum.DefaultRate.getLongnumber());
            RequestContext requestContext = RequestContext.get();
            obj.set("creater", requestContext.getUserId());
            obj.set("modifier", requestContext.getUserId());
            obj.set("islegalorgview", 1);
            // A model with no root scheme row gets a null parent here.
            obj.set("parent", map.get(ids.get(i)));
            // Both dates take the preset creation constant, not the current time.
            obj.set("createdate", BCMConstant.PRESET_CREATE_TIME);
            obj.set("modifytime", BCMConstant.PRESET_CREATE_TIME);
            dynamicObjects[i] = obj;
        }
        this.rateViewDys = dynamicObjects;
    }

    /**
     * Builds the rate root organization for each model whose entity tree has no RateEntity node.
     * Unlike the other preparation steps, the member row and the cube member are written at once;
     * only the tree node waits in rateRootDys for saveData.
     */
    private void addRateRoot(Set<Long> models) {
        QFilter qf = new QFilter("number", "=", "RateEntity").and("model", "in", models);
        DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_entitymembertree", "id,model", new QFilter[]{qf});
        ArrayList<Long> ids = new ArrayList<>(models);
        for (DynamicObject dynamicObject : dyc) {
            ids.remove(dynamicObject.getLong("model"));
        }
        DynamicObject[] dynamicObjects = new DynamicObject[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            DynamicObject rateRootMember = BusinessDataServiceHelper.newDynamicObject("bcm_entitymember");
            DimensionServiceHelper.initDimensionDyObjectWithOrg(rateRootMember);
            rateRootMember.set("name", ResManager.loadKDString("默认汇率根组织", "DimensionUpgradeIService_0", "fi-bcm-business"));
            rateRootMember.set("number", "RateEntity");
            rateRootMember.set("model", ids.get(i));
            QFilter qFilter = new QFilter("model", "=", ids.get(i));
            qFilter.and("number", "=", "Entity");
            // queryOne is used directly, so the model must already have an Entity dimension row.
            // The same id is set on both the member and the tree node.
            DynamicObject col = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{qFilter});
            rateRootMember.set("dimension", col.get("id"));
            DimensionServiceHelper.initDimensionDyObject(rateRootMember);
            // The member is saved straight away through BusinessDataWriter, before the tree node
            // that references it is built.
            BusinessDataWriter.save(rateRootMember.getDynamicObjectType(), new Object[]{rateRootMember});

            DynamicObject rateTree = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            DimensionServiceHelper.initDimensionDyObject(rateTree);
            rateTree.set("model", ids.get(i));
            rateTree.set("dimension", col.get("id"));
            QFilter filter1 = new QFilter("model", "=", ids.get(i)).and("number", "=", "Entity");
            // The parent is the model's existing Entity tree node, which is why the new node gets
            // level 2 and longnumber Entity!RateEntity.
            DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name", new QFilter[]{filter1});
            rateTree.set("parent", entity);
            rateTree.set("level", 2);
            rateTree.set("member", rateRootMember);
            rateTree.set("storagetype", "4");
            rateTree.set("isleaf", false);
            rateTree.set("longnumber", ENTITY_RATE_ENTITY);
            rateTree.set("number", "RateEntity");
            rateTree.set("name", ResManager.loadKDString("汇率组织", "DimensionUpgradeIService_1", "fi-bcm-business"));
            rateTree.set("issysmember", "1");
            rateTree.set("isexchangerate", true);
            rateTree.set("dseq", "1000");
            dynamicObjects[i] = rateTree;
            QFilter qFilter1 = new QFilter("id", "=", ids.get(i));
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,name", new QFilter[]{qFilter1});
            // The model number is looked up so RateEntity can also be created under Entity in the
            // model's cube right away.
            OlapServiceHelper.createMember(model.getString("number"), "Entity", "RateEntity", 5, "Entity");
        }
        this.rateRootDys = dynamicObjects;
    }

    /**
     * Moves each model's exchange-rate organizations under that model's RateEntity node and points
     * them at the DefaultRateScheme. Each one that has no change record also gets a first change
     * record. The loaded objects are kept in orgCslSchemeDys.
     */
    private void updateOrgCslscheme(Set<Long> models) {
        QFilter qFilter = new QFilter("model", "in", models);
        QFilter qFilter2=new QFilter("ISEXCHANGERATE","=","1");
        DynamicObject[] eneitys = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,createtime,cslscheme,model,number,parent,level,longnumber,bizchangerds.bizmodifytime,bizchangerds.bizmodifier,bizchangerds.bizeffdate,bizchangerds.changetype",
                new QFilter[]{qFilter,qFilter2});
        Map<Long, Long> parentIds = new HashMap<>(16);
        for (DynamicObject eneity : eneitys) {
            if ("RateEntity".equals(eneity.getString("number"))) {
                // Only RateEntity nodes already stored are found, so nodes of models missing from
                // this map are left unchanged.
                parentIds.put(eneity.getLong("model.id"), eneity.getLong("id"));
            }
        }
        QFilter qf2 = new QFilter("number", "=", "DefaultRateScheme").and("model", "in", models);
        DynamicObjectCollection cslschemes = QueryServiceHelper.query("bcm_cslscheme", "id,model", new QFilter[]{qf2});

        // Takes the entry type from the first element; an empty result needs none, since the loop
        // below does not run.
        DynamicObjectType entityType=eneitys.length == 0 ? null : eneitys[0].getDynamicObjectCollection("bizchangerds").getDynamicObjectType();
        for (DynamicObject entity : eneitys) {
            // Nodes of a model without a RateEntity node are skipped entirely.
            if (parentIds.get(entity.getLong("model.id")) != null) {
                if (!"RateEntity".equals(entity.getString("number"))) {
                    // Example: a member numbered R01 gets longnumber Entity!RateEntity!R01 and
                    // level 3, directly under RateEntity, whatever its previous depth.
                    entity.set("longnumber", "Entity!RateEntity" + "!" + entity.getString("number"));
                    entity.set("parent", parentIds.get(entity.getLong("model.id")));
                    entity.set("level", 3);
                }
                // RateEntity itself gets the scheme too; if several DefaultRateScheme rows match a
                // model, the last one wins.
                for (DynamicObject cslscheme : cslschemes) {
                    if (entity.getLong("model.id") == cslscheme.getLong("model")) {
                        entity.set("cslscheme", cslscheme.getLong("id"));
                    }
                }
                // RateEntity and RatePreset never get a generated record; other members get one
                // only when their bizchangerds collection is empty.
                if (entity.getDynamicObjectCollection("bizchangerds").size()<1&&(!"RateEntity".equals(entity.getString("number")) && !"RatePreset".equals(entity.getString("number")))) {
                    DynamicObject tmpData = new DynamicObject(entityType);
                    tmpData.set("bizmodifytime", entity.getDate("createtime"));
                    // The modifier and change type are fixed values, and both dates copy the
                    // member's createtime.
                    tmpData.set("bizmodifier", 1L);
                    tmpData.set("bizeffdate", entity.getDate("createtime"));
                    tmpData.set("changetype", 1);
                    entity.getDynamicObjectCollection("bizchangerds").add(tmpData);
                }
            }
        }

        this.orgCslSchemeDys = eneitys;
    }

    /**
     * Points each model's Entity tree node at the model's top-level scheme, the one with number
     * root and parent 0. The loaded nodes are kept in orgViewDys.
     */
    private void updateOrgView(Set<Long> models) {
        Map<Long, Long> modelSchemeMap = new HashMap<>(16);
        QFilter[] fitlers = new QFilter[]{new QFilter("model", "in", models), new QFilter("number", "=", "root"), new QFilter("parent", "=", 0)};
        DynamicObjectCollection dync = QueryServiceHelper.query("bcm_cslscheme", "id,model", fitlers, null);
        for (DynamicObject dyn : dync) {
            modelSchemeMap.put(dyn.getLong("model"), dyn.getLong("id"));
        }
        // Only models that have such a root scheme are loaded, so each loaded node has its model's
        // root scheme id in modelSchemeMap.
        QFilter[] efilters = new QFilter[]{new QFilter("model", "in", modelSchemeMap.keySet()), new QFilter("number", "=", "Entity")};
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_entitymembertree", "cslscheme, model", efilters, null);
        for (DynamicObject dyn : load) {
            dyn.set("cslscheme", modelSchemeMap.get(dyn.getLong("model_id")));
        }
        this.orgViewDys = load;
    }

    /**
     * Holds the deferred writes queued by handleData, one per dimension and model; saveData runs
     * them in the order they were added.
     */
    List<Consumer<Long>> saveConsumers = new ArrayList<>(3);

    /**
     * Created lazily by getSAXReader and shared by all templates.
     */
    private SAXReader saxReader;

    /**
     * 处理数据，将修改和新增的数据都存起来
     */
    @SuppressWarnings("unchecked")
    private Consumer<Long> handleData(MainEntityType dt, IDataEntityType clrType, DimMemberEntity entity, DynamicObject[] load) {
        // For the process tree only, the ids of the stored PC and SIRpt members are recorded in
        // the context before the merge changes anything.
        if ("bcm_processmembertree".equalsIgnoreCase(clrType.getName())) {
            backupBeforeMember(load, context);
        }
        DimensionTree<String, DynamicObject> root = DimensionTree.createTreeFromDyn(load);
        // Stored members indexed by number, for matching template members by number.
        Map<String, DimensionTree<String, DynamicObject>> oldMap = getDimensionTreeMap(root);

        // Fills level, longnumber, dseq, leaf flag and model and dimension ids across the template
        // tree, starting the root at dseq 1, and collects every template number.
        Set<String> newNumbers = updateEntityInfoHelper(entity, 1);
        List<DynamicObject> needUpdates = new ArrayList<>(10);
        List<DynamicObject> needNews = new ArrayList<>(10);
        // 需要加上替换编码
        Set<String> allNumbers = new HashSet<>(newNumbers);
        // Stored members whose number is a replace number count as kept, so updateOldData leaves
        // them and their subtrees alone.
        allNumbers.addAll(entity.getReplaceNumbers());
        // The template root is placed with parent id 0.
        updateDimMember(dt, clrType, entity, oldMap, allNumbers, needUpdates, needNews, 0L);
        entity.setModelNumber(this.cubeNumber);
        entity.setDimNumber(this.dimNumber);
        // The consumer ignores its argument and writes only when saveData calls it. It holds
        // references to load, needNews and the shared template, so it writes their state as it is
        // at that time.
        return new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                entity.saveDyn(new ArrayList<>(Arrays.asList(load)), needNews, context);
            }
        };
    }

    /**
     * Mirrors the member tree into a tree of string maps made by getData; the mirror stays local
     * to this method.
     */
    private void checkData(DimensionTree<String, DynamicObject> root) {
        Map<String, String> map = getData(root);
        DimensionTree<String, Map<String, String>> checkTree = new DimensionTree<>(root.getKey(), map);
        checkDataHelper(root, checkTree);
        System.out.println();
    }

    /**
     * Copies each child into a mirror node, links it to its mirror parent and recurses. The
     * mirror's child list is created when the first child arrives.
     */
    private void checkDataHelper(DimensionTree<String, DynamicObject> root, DimensionTree<String, Map<String, String>> checkTree) {
        List<DimensionTree<String, DynamicObject>> children = root.getChildren();
        if (children == null) {
            return;
        }
        for (DimensionTree<String, DynamicObject> child : children) {
            Map<String, String> data = getData(child);
            DimensionTree<String, Map<String, String>> checkChild = new DimensionTree<>(child.getKey(), data);
            checkChild.setParent(checkTree);
            List<DimensionTree<String, Map<String, String>>> cc = checkTree.getChildren();
            if (cc == null) {
                cc = new ArrayList<>(10);
                cc.add(checkChild);
                checkTree.setChildren(cc);
            } else {
                cc.add(checkChild);
            }
            checkDataHelper(child, checkChild);
        }

    }

    /**
     * Snapshot of a member's fields as strings; the "parent" entry is read from parent_id.
     */
    private Map<String, String> getData(DimensionTree<String, DynamicObject> root) {
        DynamicObject data = root.getData();
        Map<String, String> map = new HashMap<>(16);
        map.put("id", data.getString("id"));
        map.put("number", data.getString("number"));
        map.put("longnumber", data.getString("longnumber"));
        map.put("parent", data.getString("parent_id"));
        map.put("level", data.getString("level"));
        map.put("dseq", data.getString("dseq"));
        map.put("isleaf", data.getString("isleaf"));
        return map;
    }

    /**
     * Flattens the tree into a number-to-node map, putting the root first and then each subtree.
     * If a number occurs twice, the node reached later replaces the earlier one.
     */
    private Map<String, DimensionTree<String, DynamicObject>> getDimensionTreeMap(DimensionTree<String, DynamicObject> root) {
        Map<String, DimensionTree<String, DynamicObject>> result = new HashMap<>(16);
        result.put(root.getKey(), root);
        List<DimensionTree<String, DynamicObject>> children = root.getChildren();
        if (children == null) {
            return result;
        }
        for (DimensionTree<String, DynamicObject> child : children) {
            result.putAll(getDimensionTreeMap(child));
        }
        return result;
    }

    /**
     * help method, 用于递归处理level、longnumber等信息
     */
    private Set<String> updateEntityInfoHelper(DimMemberEntity entity, int dseq) {
        // Preorder walk: each node is filled before its children, because updateEntityInfo reads
        // the parent's level and longnumber. Children are numbered 1, 2, … in order; for example,
        // a root with children A and B gives A dseq 1 and B dseq 2, and each child's own children
        // restart at 1.
        Set<String> numbers = new HashSet<>(16);
        numbers.add(entity.getNumber());
        updateEntityInfo(entity, dseq);
        int ddseq = 1;
        for (DimMemberEntity child : entity.getChildren()) {
            numbers.addAll(updateEntityInfoHelper(child, ddseq++));
        }
        return numbers;
    }

    /**
     * 按维度编码+模型id获取维度id
     */
    private Map<String, Long> getDimMap(Set<Long> models) {
        Map<String, Long> map = new HashMap<>(16);
        QFilter[] filters = new QFilter[]{new QFilter("model", "in", models)};
        try (DataSet ds = QueryServiceHelper.queryDataSet("NewDimensionUpdateService.getDimMap",
                "bcm_dimension",
                "id,number,model",
                filters, null);) {
            for (Row d : ds) {
                map.put(d.getString("number") + d.getLong("model"), d.getLong("id"));
            }
        }
        return map;
    }

    /**
     * 递归传入dynamic list
     */
    private void updateDimMember(MainEntityType dt, IDataEntityType clrType, DimMemberEntity newEntity,
                                 Map<String, DimensionTree<String, DynamicObject>> oldEntityMap, Set<String> allNumbers,
                                 List<DynamicObject> needUpdates, List<DynamicObject> needNews, long parentId) {
        // Finds the stored node this template member maps to, or null if none.
        DimensionTree<String, DynamicObject> tree = getTreeByMapNumber(newEntity, oldEntityMap);
        DynamicObject dyn;
        // A template member with no stored match is created as new and hung under parentId.
        if (tree == null) {
            dyn = newEntity.createDyn(dt, clrType);
            needNews.add(dyn);
            // 如果对应关系没有找到，直接考虑作为新成员
            dyn.set("parent", parentId);
            dyn.set("parent_id", parentId);
        } else {
            dyn = tree.getData();
            // 判断总体信息是否有更新
            boolean needUpdate = newEntity.updateDyn(dyn, clrType);
            // 层级结构是否有更新
            if (!needUpdate) {
                // When no field changed, a move to a different parent still counts as an update;
                // for example, a stored parent_id of 7 against a new parentId of 9.
                long pid = dyn.getLong("parent_id");
                needUpdate = pid != parentId;
            }
            if (needUpdate) {
                needUpdates.add(dyn);
                dyn.set("parent", parentId);
                dyn.set("parent_id", parentId);
                // After a changed member is re-parented, its stored children that the template
                // does not keep get their level and longnumber recomputed from this node.
                List<DimensionTree<String, DynamicObject>> children = tree.getChildren();
                if (children == null) {
                    // nop
                } else {
                    for (DimensionTree<String, DynamicObject> child : children) {
                        updateOldData(needUpdates, allNumbers, child);
                    }
                }
            }
        }

        // Children take this member's object id as their parent, so each parent is placed before
        // its children.
        for (DimMemberEntity child : newEntity.getChildren()) {
            updateDimMember(dt, clrType, child, oldEntityMap, allNumbers, needUpdates,
                    needNews, dyn.getLong("id"));
        }
        // The cube short-number sync sits after the children loop, so it runs once for every
        // template member, the root last.
        OlapServiceHelper.syncDimensionShortNumber2Cube(context.getCube());
    }

    /**
     * 新的树形结构通过mapNumber和旧的tree map进行关连
     */
    private DimensionTree<String, DynamicObject> getTreeByMapNumber(DimMemberEntity newEntity, Map<String, DimensionTree<String, DynamicObject>> oldEntityMap) {
        // Old numbers listed for this member in newOldNumberMap are tried in order, and the first
        // one present in the old tree wins. Otherwise the member's own number is looked up; a null
        // result means the member is new.
        Map<String, List<String>> newOldNumberMap = newEntity.getNewOldNumberMap();
        String number = newEntity.getNumber();
        List<String> strs = newOldNumberMap.get(number);
        if (strs != null) {
            for (String str : strs) {
                DimensionTree<String, DynamicObject> tree = oldEntityMap.get(str);
                if (tree != null) {
                    return tree;
                }
            }
        }
        return oldEntityMap.get(number);
    }

    private void updateOldData(List<DynamicObject> needUpdates, Set<String> newNumbers, DimensionTree<String, DynamicObject> tree) {
        // A node whose number is in the kept set stops the walk, and its whole subtree is left
        // unchanged.
        String key = tree.getKey();
        if (!newNumbers.contains(key)) {
            // Each node is updated before its children, so they read fresh parent values; for
            // example, a parent with level 2 and longnumber Rpt makes child X level 3 and Rpt!X.
            updateDynInfo(tree);
            needUpdates.add(tree.getData());
            List<DimensionTree<String, DynamicObject>> children = tree.getChildren();
            if (children == null) {
                return;
            } else {
                for (DimensionTree<String, DynamicObject> child : children) {
                    updateOldData(needUpdates, newNumbers, child);
                }
            }
        }
    }

    private void updateDynInfo(DimensionTree<String, DynamicObject> tree) {
        DynamicObject data = tree.getData();
        DimensionTree<String, DynamicObject> parent = tree.getParent();
        // A node without a parent keeps its stored level and longnumber.
        if (parent != null) {
            DynamicObject pdata = parent.getData();
            data.set("level", pdata.getInt("level") + 1);
            data.set("longnumber", String.join("!", pdata.getString("longnumber"), data.getString("number")));
        }
    }

    /**
     * Needs the parent already processed, and modelId and dimensionId set by upgrade's loop.
     */
    private void updateEntityInfo(DimMemberEntity entity, int dseq) {
        entity.setModelId(modelId);
        entity.setDimensionId(dimensionId);
        entity.setDseq(dseq);
        DimMemberEntity parent = entity.getParent();
        int size = entity.getChildren().size();
        // A member is a leaf exactly when its template node has no children.
        entity.setIsleaf(size == 0);
        if (parent == null) {
            entity.setLevel(1);
            // The root gets level 1 and its own number as longnumber; a child Rpt of root Process
            // then gets level 2 and Process!Rpt.
            entity.setLongNumber(entity.getNumber());
        } else {
            entity.setLevel(parent.getLevel() + 1);
            entity.setLongNumber(String.join("!", parent.getLongNumber(), entity.getNumber()));
        }

    }

    private SAXReader getSAXReader() {
        if (saxReader == null) {
            saxReader = new SAXReader();
        }
        return saxReader;
    }

    /**
     * Passes everything to the base class, which supplies the context used throughout.
     */
    public DimensionUpgradeIService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    @Override
    protected void saveData() {
        // An already upgraded model writes nothing, matching the guard in readyUpgradeData.
        if (isUpgraded(context.getModelId())) {
            return;
        }
        // The four prepared arrays are saved in a fixed order, and only then are the queued member
        // saves run.
        SaveServiceHelper.save(this.orgViewDys);
        SaveServiceHelper.save(this.rateViewDys);
        SaveServiceHelper.save(this.rateRootDys);
        SaveServiceHelper.save(this.orgCslSchemeDys);
        for (Consumer<Long> saveConsumer : this.saveConsumers) {
            saveConsumer.accept(0L);
        }
    }
    @Override
    public void afterSaveData() {
        // The config upgrade runs first. afterSaveData has no isUpgraded guard, so every step
        // below runs on each call.
        new ConfigCM005UpgradeService(Lists.newArrayList("dimension"), "config", LanguageUtil.getValue("系统参数", "DimensionUpgradeIService_2", "fi-bcm-business"), context).saveData();
        long modelId = context.getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
        String modelCUBE = model.getString("number");
        //CM006升级,维度成员同步,同步快捷编码,同步AR,同步父子调整因子
        //0.参数互斥
        DynamicComputingServiceHelper.lockUpgradeModelForChangeCM006(modelId);
        // Follows the CM006 lock above.
        DynamicComputingServiceHelper.enableModelCM006(modelId);
        //1.单据同步 维度成员
        synchronizeDimensionMember(modelId, modelCUBE, SysDimensionEnum.Process.getNumber(), "bcm_processmembertree");
        synchronizeDimensionMember(modelId, modelCUBE, SysDimensionEnum.AuditTrail.getNumber(), "bcm_audittrialmembertree");
        synchronizeDimensionMember(modelId, modelCUBE, SysDimensionEnum.Currency.getNumber(), "bcm_currencymembertree");
        //2.同步快捷编码
        OlapServiceHelper.syncDimensionShortNumber2Cube(modelCUBE);
        //3.更新过程arpt--->ARPT
        updateProcessARpt2ARPT(modelId);
        //4.更新过程父子调整属性
        updateProcessParentSonProperty(modelId);

        //5.同步父子调整因子
        DynamicOlapHelper.setDynamicModel(modelId, modelCUBE, true);
        // The dynamic model is switched on just before the entity parent-child factors are
        // repaired.
        syncEntityParentSonFactors(modelCUBE);
        // 迁移历史数据
        moveCubeHistoryData();
    }

    /**
     * Runs cube scripts over every year and period pair, each step controlled by its own boolean
     * model parameter.
     */
    private void moveCubeHistoryData() {
        // 升级汇率
        if (ConfigServiceHelper.getBoolParam(context.getModelId(), "isUpgradeExchangeRate")) {
            saveExchangeRate();
        }
        String modelNumber = MemberReader.findModelNumberById(context.getModelId());
        Collection<IDNumberTreeNode> yearAllNode = MemberReader.getAllNodeByDimNum(PresetConstant.FY_DIM, modelNumber);
        Collection<IDNumberTreeNode> periodAllNode = MemberReader.getAllNodeByDimNum(PresetConstant.PERIOD_DIM, modelNumber);
        // Every member except the dimension root is paired; for example, 3 years and 12 periods
        // give 36 pairs, and each loop below runs one script per pair.
        List<String> yearList = yearAllNode.stream().map(IDNumberTreeNode::getNumber).filter(r -> !r.equals(PresetConstant.FY_DIM)).collect(Collectors.toList());
        List<String> periodList = periodAllNode.stream().map(IDNumberTreeNode::getNumber).filter(r -> !r.equals(PresetConstant.PERIOD_DIM)).collect(Collectors.toList());
        List<Pair<String, String>> yearPeriodAllPair = new ArrayList<>(10);
        for (String yearNumber : yearList) {
            for (String periodNumber : periodList) {
                yearPeriodAllPair.add(Pair.onePair(yearNumber, periodNumber));
            }
        }
        // 非叶子组织的 CS 数据写入 IRpt
        if (ConfigServiceHelper.getBoolParam(context.getModelId(), "isUpgradeCS2IRpt")) {
            // 获取所有非叶子组织
            Set<String> orgNumNotLeaf = getNotLeafMemberNum(context.getModelId());
            // One script per non-leaf organization and pair copies CS into IRpt for that entity,
            // year and period; 10 organizations and 36 pairs run 360 scripts.
            for (String orgNum : orgNumNotLeaf) {
                for (Pair<String, String> yearPeriod : yearPeriodAllPair) {
                    RunScriptBuilder run = new RunScriptBuilder(modelNumber);
                    run.addDimensionScope(PresetConstant.ENTITY_DIM, orgNum);
                    run.addDimensionScope(PresetConstant.FY_DIM, yearPeriod.p1);
                    run.addDimensionScope(PresetConstant.PERIOD_DIM, yearPeriod.p2);
                    run.appendV(new PairList().addPair(PresetConstant.PROCESS_DIM, "IRpt"));
                    run.appendEqualSign();
                    run.appendV(new PairList().addPair(PresetConstant.PROCESS_DIM, "CS"));
                    run.endRunExpress();
                    run.runScript();
                }
            }
        }
        // SIRPT 数据写入 SRPT
        if (ConfigServiceHelper.getBoolParam(context.getModelId(), "isUpgradeSRpt2SIRpt")) {
            // Copies SIRPT into SRPT with only year and period in scope, so no entity limit
            // applies.
            for (Pair<String, String> yearPeriod : yearPeriodAllPair) {
                RunScriptBuilder run = new RunScriptBuilder(modelNumber);
                run.addDimensionScope(PresetConstant.FY_DIM, yearPeriod.p1);
                run.addDimensionScope(PresetConstant.PERIOD_DIM, yearPeriod.p2);
                run.appendV(new PairList().addPair(PresetConstant.PROCESS_DIM, "SRPT"));
                run.appendEqualSign();
                run.appendV(new PairList().addPair(PresetConstant.PROCESS_DIM, "SIRPT"));
                run.endRunExpress();
                run.runScript();
            }
        }
    }

    /**
     * Copies the EntityInput audit trail into ATNone, scoped to the model's leaf exchange-rate
     * organizations.
     */
    private void saveExchangeRate() {
        QFilter qf = new QFilter("model", "=", context.getModelId());
        qf.and("isexchangerate", "=", true);
        qf.and("isleaf", "=", true);
        Set<String> numbers = new HashSet<>();
        QueryServiceHelper.query("bcm_entitymembertree", "id, number", qf.toArray())
                .forEach(org -> numbers.add(org.getString("number")));
        RunScriptBuilder run = new RunScriptBuilder(context.getCube());
        run.appendV(new PairList().addPair("AuditTrail", "ATNone"));
        run.appendEqualSign();
        run.appendV(new PairList().addPair("AuditTrail", "EntityInput"));
        run.endRunExpress();
        run.addDimensionScope(PresetConstant.ENTITY_DIM, numbers.toArray(new String[0]));
        run.runScript();
    }

    /**
     * Makes two passes over all organization members: the first collects every parent id, and the
     * second keeps members whose own id is among them. For example, with A (id 1) as parent of B
     * (id 2), only A is returned.
     */
    private Set<String> getNotLeafMemberNum(long modelId) {
        Set<Long> parentIds = new HashSet<>(16);
        Set<String> orgNumsNotLeafNumber = new HashSet<>(16);
        QFBuilder orgQf = new QFBuilder();
        orgQf.add("model", "=", modelId);
        DynamicObjectCollection allMembers = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,number", orgQf.toArray());
        for (DynamicObject member : allMembers) {
            parentIds.add(member.getLong("parent.id"));
        }
        for (DynamicObject member : allMembers) {
            if (parentIds.contains(member.getLong("id"))) {
                orgNumsNotLeafNumber.add(member.getString("number"));
            }
        }
        // 非叶子成员要去掉汇率组织
        orgNumsNotLeafNumber.remove("RateEntity");
        // The rate organizations are taken out even when they have children.
        orgNumsNotLeafNumber.remove("RatePreset");
        return orgNumsNotLeafNumber;
    }


    /**
     * 同步父子调整因子
     */
    private void syncEntityParentSonFactors(String modelNum) {

        // Members with status A are left out of the factor repair.
        QFilter modelQf = new QFilter("model.number", "=", modelNum)
                .and(new QFilter("status", "!=", "A"));
        DynamicObjectCollection memCollection = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.id, aggoprt, isleaf, storagetype",
                new QFilter[]{modelQf});
        DynamicComputingServiceHelper.repairModelByScope(modelNum, DimEntityNumEnum.ENTITY.getNumber(), true, memCollection);
    }

    /**
     * 更新过程父子属性成员
     */
    private void updateProcessParentSonProperty(long modelId) {
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        // Sets each process member's parent-child flag from its number and its longnumber
        // segments, then saves all of them.
        DynamicObject[] allMembers = BusinessDataServiceHelper.load("bcm_processmembertree", "id,number,longnumber,parentchild", new QFilter[]{modelQf});
        if (allMembers.length > 0) {
            for (DynamicObject dynamicObject : allMembers) {
                // getString on "longnumber" and "number" returns null for a member that lacks
                // them, and toLowerCase would then throw.
                String longNumber = dynamicObject.getString("longnumber").toLowerCase(Locale.ENGLISH);
                String number = dynamicObject.getString("number").toLowerCase(Locale.ENGLISH);
                // Segments are compared in lower case, so CCTotal and cctotal match alike.
                String[] longNumberArray = longNumber.split("!");
                // For example, a longnumber of just "!" splits to an empty array; the return then
                // ends the whole method and skips the save for every member.
                if (longNumberArray.length < 1) {
                    return;
                }
                Set<String> longNumberSet = new HashSet<>(16);
                Collections.addAll(longNumberSet, longNumberArray);
                // Example: Process!CCTotal!X gives segments process, cctotal and x, so the flag is
                // 1. Process!CCTotal!Rpt!X gives 0 unless the number is tarpt or tadj.
                if (longNumberSet.contains("cctotal") && (!longNumberSet.contains("rpt") && !longNumberSet.contains("pc") && !longNumberSet.contains("erpt"))) {
                    dynamicObject.set("parentchild", 1);
                } else if ("tarpt".equals(number) || "tadj".equals(number)) {
                    dynamicObject.set("parentchild", 1);
                } else {
                    dynamicObject.set("parentchild", 0);
                }
            }
        }
        // Every loaded member is saved, changed or not.
        SaveServiceHelper.save(allMembers);
    }

    /**
     * 更新
     */
    @Override
    protected void readyUpgradeData() {
        if (isUpgraded(context.getModelId())) {
            return;
        }
        long modelId = context.getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
        String modelCUBE = model.getString("number");

        //获取单据成员与多维数据集成员差异数据
        LinkedHashMultimap<String, Map<String, String>> notSyncMembers = DimensionServiceHelper.getNotSyncDimensionMember(modelId);
        Map<String, List<Map<String, String>>> dimensionGroup = new HashMap<>(16);

        notSyncMembers.keySet().forEach(k -> {
            // Only rows whose olapMember is null are kept, and dimensions left with none are
            // dropped.
            List<Map<String, String>> record = notSyncMembers.get(k).stream().filter(x -> x.get("olapMember") == null).collect(Collectors.toList());
            if (!record.isEmpty()) {
                dimensionGroup.put(k, record);
            }
        });

        for (Map.Entry<String, List<Map<String, String>>> entry : dimensionGroup.entrySet()) {
            String dimensionNumber = entry.getKey();
            List<String> dysMemberNumber = entry.getValue().stream().map(x -> x.get("relationMemberNum")).collect(Collectors.toList());
            if (dysMemberNumber.size() > 0) {
                // The relationMemberNum values of each dimension are created in the cube in one
                // batch.
                OlapServiceHelper.batchCreateDimensionMembers(modelCUBE, dimensionNumber, dysMemberNumber.toArray(new String[dysMemberNumber.size()]));
            }
        }
        // CM006参数为1时关闭动态数据集
        QFBuilder qfBuilder = new QFBuilder("model.id", "=", modelId);
        qfBuilder.add("number", "=", ConfigEnum.CM006.getNumber());
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,model,number", qfBuilder.toArray());
        // When CM006 is "1", the dynamic model is switched off before the merge; afterSaveData
        // later switches it on again.
        if (dy != null && "1".equals(dy.getString("config"))) {
            //切字典
            DynamicOlapHelper.setDynamicModel(context.getModelId(), null, false);
        }
        // The merge runs for this single model, using the context's cube number.
        upgrade(Lists.newArrayList(new Pair<>(context.getModelId(), context.getCube())));
    }

    /**
     * 将维度单据中的成员同步到多维数据集
     *
     * @param modelId         模型id
     * @param modelCubeNumber 多维数据集编码
     * @param DimensionNumber 维度编码
     * @param DimensionEntity 维度单据编码
     */
    private void synchronizeDimensionMember(long modelId, String modelCubeNumber, String DimensionNumber, String DimensionEntity) {
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        // Loads every member of the given entity for the model and pushes all their numbers to the
        // cube dimension in one batch.
        DynamicObject[] dys = BusinessDataServiceHelper.load(DimensionEntity, "id,number", modelQf.toArray());
        String[] dysNumber = new String[dys.length];
        for (int i = 0; i < dys.length; i++) {
            dysNumber[i] = dys[i].getString("number");
        }
        OlapServiceHelper.batchCreateDimensionMembers(modelCubeNumber, DimensionNumber, dysNumber);
    }

    /**
     * 升级之前备份PC、SIRpt成员id
     *
     * @param load    维度成员
     * @param context 升级上下文
     */
    private void backupBeforeMember(DynamicObject[] load, UpgradeContext context) {
        for (DynamicObject dynamicObject : load) {
            // Matching ignores case, and if several members match, the last one's id is kept under
            // the fixed key.
            if ("PC".equalsIgnoreCase(dynamicObject.getString("number"))) {
                context.getDel_bps().put("PC", dynamicObject.getLong("id"));
            }
            if ("SIRpt".equalsIgnoreCase(dynamicObject.getString("number"))) {
                context.getDel_bps().put("SIRpt", dynamicObject.getLong("id"));
            }
        }

    }

    /**
     * ARpt=>ARPT
     *
     * @param modelId 模型id
     */
    private void updateProcessARpt2ARPT(long modelId) {
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        // The pattern picks candidates, and the replacement below is case-sensitive. For example,
        // Process!ARpt!X becomes Process!ARPT!X, and a number containing ARpt, such as TARpt,
        // becomes TARPT too.
        QFilter longNumberQf = new QFilter("longnumber", "like", "%ARpt%");
        DynamicObject[] needModifyMembers = BusinessDataServiceHelper.load("bcm_processmembertree", "id,longnumber", new QFilter[]{modelQf, longNumberQf});
        if (needModifyMembers.length > 0) {
            for (DynamicObject dynamicObject : needModifyMembers) {
                String longNumber = dynamicObject.getString("longnumber");
                if (StringUtils.isNotEmpty(longNumber)) {
                    String newLongNumber = longNumber.replace("ARpt", "ARPT");
                    dynamicObject.set("longnumber", newLongNumber);
                }
            }
        }
        // All loaded rows are saved, including any whose longnumber was empty and so left
        // unchanged.
        SaveServiceHelper.save(needModifyMembers);
    }

    /**
     * 判断模型是否已经升级,防止多次迭代
     *
     * @param modelId 模型id
     */
    private boolean isUpgraded(long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter rptFilter = new QFilter("number", "=", "Rpt");
        DynamicObjectCollection rptSize = QueryServiceHelper.query("bcm_processmembertree", "number, storagetype",
                new QFilter[]{modelFilter, rptFilter});
        // More than one Rpt process member counts as upgraded; zero or one lets the upgrade go
        // ahead.
        if (rptSize.size() > 1) {
            return true;
        }
        return false;
    }

}
