/*
 * Builds the preset dimensions and member trees for a model from bundled XML and XLSX resources,
 * then saves them and runs the follow-up setup for a new model. resolveMapping turns a mapping XML
 * into an attribute-name → (display text → index) table. That table is used whenever XML
 * attributes or spreadsheet cells are copied by reflection into a Dimension or into tree nodes.
 * Each node is a fresh copy deserialized from a serialized prototype. The instance fields map,
 * xmlpath, xlsxpath, dimension, dimensionnumber and protypeModel are written by one step and read
 * by the next. Calls therefore must run in the order mapping, resolveDimension, prototype, then
 * createTrees or resolveDimemXlsxTree. afterModelSave then persists the trees and presets
 * scenarios, catalogs, formulas and permissions, and the static createDifProcess adds a DIF
 * process member to an existing model.
 */
package kd.fi.bcm.business.dimension.predimensionhelper;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleAllocateServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleCatalogServiceHelper;
import kd.fi.bcm.business.check.helper.CheckTmplCatalogServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialEntityTree;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.interfaces.ISaveTreeAndOlap;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.model.DataTypeMemTree;
import kd.fi.bcm.business.dimension.model.Dimension;
import kd.fi.bcm.business.dimension.sharemember.AddNewShareMemberUtil;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateCatalogServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Not thread-safe per instance: the resolve methods share mutable fields, so one instance serves
 * one sequence of calls.
 */
public class PreDimensionUtil {

    /**
     * The model being set up; its boolean flags choose optional dimensions, and it is attached to
     * the Dimension and to every tree node.
     */
    private DynamicObject model;
    /**
     * Set by the single-dimension constructor, then overwritten by resolveDimension with the
     * number attribute read from the XML.
     */
    private String dimensionnumber;
    private String xlsxpath;
    private String xmlpath;
    /**
     * Holds the result of Dimension.initToDyna(); getTreeModel attaches it to each node, and
     * afterModelSave casts it back to DynamicObject to save it.
     */
    private Object dimension;
    private ApplicationTypeEnum app;
    /**
     * Attribute name → (source text → stored value) table from resolveMapping; an attribute absent
     * from it is copied verbatim.
     */
    private Map<String, Map<String, String>> map;
    /**
     * Passed on to actionSaveTreeMemAndOlap and also gates cube scheme creation in afterModelSave.
     */
    private boolean needCreateOlap = true;
    /**
     * Dimension numbers in build order; resolveDimemTrees returns one root per entry in this
     * order, and the constructors and resolveDimemTrees append optional entries to the end.
     */
    private List<String> dimensionNums = Lists.newArrayList(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Process.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.InternalCompany.getNumber());
    /**
     * Serialized bytes of the prototype node for the current dimension; getTreeModel deserializes
     * a separate copy for every node, so nodes start with identical defaults but share no objects.
     */
    private String protypeModel;

    /**
     * When global parameter P005 is off, the AuditTrail and ChangeType dimensions are also preset.
     */
    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum app) {
        boolean on = ConfigServiceHelper.getGlobalBoolParam("P005");
        if(!on){
            dimensionNums.add(SysDimensionEnum.AuditTrail.getNumber());
            dimensionNums.add(SysDimensionEnum.ChangeType.getNumber());
        }
        this.protypeModel = null;
        this.model = model;
        this.app = app;
        this.needCreateOlap = true;
    }
    /**
     * Same as the two-argument constructor, but lets the caller skip OLAP creation.
     */
    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum app, boolean needCreateOlap) {
        boolean on = ConfigServiceHelper.getGlobalBoolParam("P005");
        if(!on){
            dimensionNums.add(SysDimensionEnum.AuditTrail.getNumber());
            dimensionNums.add(SysDimensionEnum.ChangeType.getNumber());
        }
        this.protypeModel = null;
        this.model = model;
        this.app = app;
        this.needCreateOlap = needCreateOlap;
    }

    /**
     * Used for building a single dimension through resolveDimemTree; needCreateOlap keeps its
     * field default of true.
     */
    public PreDimensionUtil(DynamicObject model, String dimensionnumber, String xmlpath, ApplicationTypeEnum app) {
        boolean on = ConfigServiceHelper.getGlobalBoolParam("P005");
        if(!on){
            dimensionNums.add(SysDimensionEnum.AuditTrail.getNumber());
            dimensionNums.add(SysDimensionEnum.ChangeType.getNumber());
        }
        this.protypeModel = null;
        this.model = model;
        this.dimensionnumber = dimensionnumber;
        this.xmlpath = xmlpath;
        this.app = app;
    }

    /**
     * Extends dimensionNums from the model's flags, then builds one tree per dimension number.
     * Account is read from a spreadsheet and all others from XML. For every dimension,
     * resolveDimension first reads the dimension header from XML so the tree nodes can carry it.
     * Any failure for any dimension aborts the whole call with a KDBizException that includes the
     * printed error.
     */
    public List<IDimensionComponent> resolveDimemTrees() {
        // The containsKey check lets models whose entity type lacks the isspptmycompany property
        // go through without reading it.
        if(model.getDataEntityType().getProperties().containsKey("isspptmycompany") && model.getBoolean("isspptmycompany")){
            dimensionNums.add(SysDimensionEnum.MyCompany.getNumber());
        }
        List<IDimensionComponent> roots = new ArrayList<>();
        if(model.getBoolean("isspptmultrule")){
            dimensionNums.add(SysDimensionEnum.MultiGAAP.getNumber());
        }
        if(model.getBoolean("isspptdatasort")){
            dimensionNums.add(SysDimensionEnum.DataSort.getNumber());
        }
        // defineddim is matched by character: for example "13" adds Project and MultiBook but not
        // BusinessPartner.
        if (ApplicationTypeEnum.RPT == app) {
            String defineddim = model.getString("defineddim");
            if (defineddim.contains("1")) {
                dimensionNums.add(SysDimensionEnum.Project.getNumber());
            }
            if (defineddim.contains("2")) {
                dimensionNums.add(SysDimensionEnum.BusinessPartner.getNumber());
            }
            if (defineddim.contains("3")) {
                dimensionNums.add(SysDimensionEnum.MultiBook.getNumber());
            }
        }
        String address;
        String xlsxaddress;
        try {
            // The mapping is loaded once per call and is used by every dimension; the
            // single-dimension path resolveDimemTree loads it only when map is not yet set.
            map = resolveMapping();
            // Each pass replaces xlsxpath, xmlpath, dimension and protypeModel, so a tree must be
            // fully built before the next pass starts.
            for (String e : dimensionNums) {
                address = DimensionXmlFactory.getXmlName(e, app);
                xlsxaddress = DimensionXmlFactory.getXlsxName(e, app);
                // xmlpath is set for Account too, because resolveDimension reads the dimension
                // header from XML even though the members come from the spreadsheet.
                this.xlsxpath = xlsxaddress;
                this.xmlpath = address;
                // If the XML holds no dimension element, dimension and dimensionnumber keep the
                // values of the previous pass.
                resolveDimension();
                if ("Account".equals(e)) {
                    IDimensionComponent root = resolveDimemXlsxTree();
                    roots.add(root);
                } else {
                    AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(e);
                    // The prototype is serialized once per dimension so getTreeModel can produce a
                    // separate copy for each XML element.
                    this.protypeModel = ObjectSerialUtil.toByteSerialized(treemodel);
                    IDimensionComponent root = createTrees();
                    roots.add(root);
                }
            }
        } catch (Exception e) {
            String msg = "读取xml或者构造树形对象错误: %s";
            msg = String.format(ResManager.loadKDString(msg, "PreDimensionUtil_2", "fi-bcm-business", new Object[0]), ThrowableHelper.printError(e));
            throw new KDBizException(msg);
        }
        return roots;
    }

    /**
     * Reduced form of afterModelSave: it only initializes and saves each tree, then presets the
     * template and business-rule catalog roots. It does not save the Dimension objects or create
     * cube schemes.
     */
    public void afterModelSaveBGMD(List<IDimensionComponent> dimemtrees) {
        for (IDimensionComponent dc : dimemtrees) {
            // A component implementing both interfaces gets initSpecialTrees before
            // actionSaveTreeMemAndOlap.
            if (dc instanceof IInitSpecialTree) {
                ((IInitSpecialTree) dc).initSpecialTrees();
            }
            if (dc instanceof ISaveTreeAndOlap) {
                ((ISaveTreeAndOlap) dc).actionSaveTreeMemAndOlap(needCreateOlap);
            }
        }
        //预设默认的模板目录根节点
        TemplateCatalogServiceHelper.setDefaultRootNode(model, -1L);
        //预设默认的业务规则目录节点
        BizRuleCatalogServiceHelper.setDefaultNode(model, app);
    }

    /**
     * Persists the result of resolveDimemTrees and presets the rest of a new model. Tree
     * initialization and saving run per component in list order. Scenario splitting, special
     * config, catalogs, formulas, templates, allocation, check catalog, rate-account flags and the
     * default permission class then run once for the whole model.
     */
    public void afterModelSave(List<IDimensionComponent> dimemtrees) {
        // The preset dimensions themselves are saved first: the member trees and the steps below
        // look them up by model and number.
        for (IDimensionComponent dc : dimemtrees) {
            if (dc instanceof AbstractDimensionMemTree) {
                SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) ((AbstractDimensionMemTree) dc).getDimension()});
            }
        }
        // Cube schemes are created only for a multi-tree build, and only when the first tree is
        // not a DataTypeMemTree; a single resolveDimemTree result skips this step.
        if (needCreateOlap && dimemtrees.size() != 1 && !(dimemtrees.get(0) instanceof DataTypeMemTree)) {
            OlapServiceHelper.createCubeSchemes(model);
        }
        for (IDimensionComponent dc : dimemtrees) {
            // Special entity trees are initialized only for RPT applications.
            if (ApplicationTypeEnum.RPT == app && dc instanceof IInitSpecialEntityTree) {
                ((IInitSpecialEntityTree) dc).initSpecialEntityTrees();
            }
            if (dc instanceof IInitSpecialTree) {
                ((IInitSpecialTree) dc).initSpecialTrees();
            }
            if (dc instanceof ISaveTreeAndOlap) {
                ((ISaveTreeAndOlap) dc).actionSaveTreeMemAndOlap(needCreateOlap);
            }
            // After the process tree is saved, a shared copy of the Rpt member is added under
            // TARPT, and the Process dimension's structure table is resynced so it reflects the
            // new share.
            if("bcm_processmembertree".equalsIgnoreCase(dc.getDynaEntityname())){
                QFilter modelFilter = new QFilter("model","=",model.getLong("id"));
                QFilter rptFilter = new QFilter("number","=","Rpt");
                QFilter tarptFilter = new QFilter("number","=","TARPT");
                // Only the id is queried first; that id is then used to load the complete Rpt
                // member.
                DynamicObject RptMemberID = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree","id",new QFilter[]{modelFilter,rptFilter});
                DynamicObject RptMember = BusinessDataServiceHelper.loadSingleFromCache(RptMemberID.get("id"),"bcm_processmembertree");
                // Only id, level and longnumber of TARPT are loaded, which is what
                // addNewProcessShareMember receives as the target parent.
                DynamicObject TarptMember = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree","id,level,longnumber",new QFilter[]{modelFilter,tarptFilter});
                AddNewShareMemberUtil.addNewProcessShareMember(RptMember,TarptMember);
                //将成员树数据同步到结构表
                QFilter dimFilter = new QFilter("number","=",SysDimensionEnum.Process.getNumber());
                DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension","id,number",new QFilter[]{modelFilter,dimFilter});
                long dimensionId = dimension.getLong("id");
                ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_processmembertree", model.getLong("id"), dimensionId);
            }
        }
        //按期间拆分设置预设季报、半年报、日报场景
        checkAndSetScenario(model);
        //设置特殊配置参数
        presetSPConfig(model);
        //预设默认的模板目录根节点
        TemplateCatalogServiceHelper.setDefaultRootNode(model, -1L);
        //预设默认的业务规则目录节点
        BizRuleCatalogServiceHelper.setDefaultNode(model, app);
        //预设默认的合并方案节点
        CslSchemeServiceHelper.setDefaultNode(model, app);
        //预设科目公式
        if (ApplicationTypeEnum.RPT == app) {
            // Account formulas are preset only for RPT, and only after the account tree has been
            // saved above, because presetAccountExpress updates existing account members.
            presetAccountExpress(model.getLong("id"));
        }
        //未开启P005参数时预设默认模板
        boolean on = ConfigServiceHelper.getGlobalBoolParam("P005");
        if(!on){
            TemplateServiceHelper.setDefaultTemplate(model,app);
        }
        //创建默认的分配方案
        BizRuleAllocateServiceHelper.preDefaultRecord(model, app);
        // The check-template catalog root is created with -1 as the parent id, as for the template
        // catalog above.
        CheckTmplCatalogServiceHelper.setDefaultRootNode(model.getLong("id"),-1L);

        //将汇率科目的参与合并字段默认为否
        setRateAccountsMergefalse(model.getLong("id"));

        // Runs last; it is a no-op if the model already has a Default permission class.
        checkDefaultPermissionClass(model.getLong("id"));
    }

    /**
     * Creates the Default permission class only when the model has none, so repeated calls do not
     * add duplicates.
     */
    private void checkDefaultPermissionClass(long modelId){
        QFBuilder range = new QFBuilder("model","=",modelId);
        range.add("number","=","Default");
        if (!QueryServiceHelper.exists("bcm_permissionclass",range.toArray())){
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permissionclass");
            dyn.set("model",modelId);
            dyn.set("number", "Default");
            dyn.set("remark", LanguageUtil.getValue("默认权限类", "PermissionClassFormPlugin_3", "fi-bcm-formplugin"));
            // The modifier is the current request user, and modifytime is the local time of the
            // call.
            dyn.set("modifier", RequestContext.get().getUserId());
            dyn.set("modifytime",new Date());
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        }

    }
    /**
     * Loads every account member of the model whose accounttype is the exchange-rate index,
     * fetching only isparticipmerge, and sets it to false. Save is called even when no such
     * account exists.
     */
    private void setRateAccountsMergefalse(long modelid) {
        QFilter qfilter = new QFilter("model","=", modelid);
        qfilter.and("accounttype","=", AccountTypeEnum.EXCHANGERATE.index);
        DynamicObject[] rateAccounts = BusinessDataServiceHelper.load("bcm_accountmembertree","isparticipmerge",new QFilter[]{qfilter});
        for (int i = 0; i < rateAccounts.length; i++) {
            rateAccounts[i].set("isparticipmerge",false);
        }
        SaveServiceHelper.save(rateAccounts);
    }

    /**
     * 设置特殊的配置
     */
    public static void presetSPConfig(DynamicObject model) {
        boolean isDay = model.getBoolean("isdetailtoday");
        boolean isMonth = model.getBoolean("isdetailtomonth");
        boolean isToqrt = model.getBoolean("isdetailtoqrt");
        boolean isHalfYear = model.getBoolean("isdetailtohalfyear");
        if (isMonth || isToqrt || isHalfYear || isDay) {
            // 按拆分类型查询期间，并回写到对应场景的场景期间
            long modelId = model.getLong("id");
            QFBuilder qfBuilder = new QFBuilder();
            if (isMonth) {
                qfBuilder.add(new QFilter("number", "like", "M_M%"));
            }
            if (isToqrt) {
                if (qfBuilder.size() == 0) {
                    qfBuilder.add(new QFilter("number", "like", "Q_Q%"));
                } else {
                    qfBuilder = qfBuilder.or(new QFilter("number", "like", "Q_Q%"));
                }
            }
            if (isHalfYear) {
                if (qfBuilder.size() == 0) {
                    qfBuilder.add(new QFilter("number", "like", "HF_HF%"));
                } else {
                    qfBuilder.or(new QFilter("number", "like", "HF_HF%"));
                }
            }
            if (isDay) {
                if (qfBuilder.size() == 0) {
                    qfBuilder.add(new QFilter("number", "like", "YD_D%"));
                } else {
                    qfBuilder = qfBuilder.or(new QFilter("number", "like", "YD_D%"));
                }
            }
            QFilter modelFilter = new QFilter("model", "=", modelId);
            // Results are ordered by number, so each scenario's period rows follow period-number
            // order.
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id,number", qfBuilder.add(modelFilter).toArray(), "number");
            // For example, with month and quarter on, periods M_M01 and Q_Q1 land under the MRPT
            // and QRPT scenario numbers respectively.
            HashMap<String, List<Long>> scenarioMapCache = getScenarioMapCache(periods);

            // 加载场景，给场景赋值
            qfBuilder.clear();
            ArrayList<String> numbers = new ArrayList<>(3);
            if (isMonth) {
                numbers.add(ScenarioMemberEnum.MRPT.number);
            }
            if (isToqrt) {
                numbers.add(ScenarioMemberEnum.QRPT.number);
            }
            if (isHalfYear) {
                numbers.add(ScenarioMemberEnum.SRPT.number);
            }
            if (isDay) {
                numbers.add(ScenarioMemberEnum.YDRPT.number);
            }

            qfBuilder.add(new QFilter("model", "=", modelId))
                    .add(new QFilter("number", "in", numbers));
            DynamicObject[] scenarios = BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,sceneperiod", qfBuilder.toArray());

            for (DynamicObject scenario : scenarios) {
                String number = scenario.getString("number");
                List<Long> ids = scenarioMapCache.get(number);
                // The new rows are built with the existing collection's entry type, so they match
                // what sceneperiod expects.
                DynamicObjectCollection collection = createScenePeriodCollection(ids,
                        scenario.getDynamicObjectCollection("sceneperiod").getDynamicObjectType());
                scenario.set("sceneperiod", collection);
            }
            //批量保存场景
            SaveServiceHelper.save(scenarios);
        }
    }


    /**
     * Creates one entry row per period id in list order, each referencing the period through
     * fbasedataid.
     */
    private static DynamicObjectCollection createScenePeriodCollection(List<Long> periodIds, DynamicObjectType type) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        periodIds.forEach(p -> {
            DynamicObject dy = new DynamicObject(type);
            dy.set("fbasedataid", p);
            collection.add(dy);
        });
        return collection;
    }

    /**
     * Each period goes to the first matching prefix in the order M_M, Q_Q, HF_HF, YD_D; periods
     * matching none are dropped. A scenario key is added only when its list is non-empty.
     */
    private static HashMap<String, List<Long>> getScenarioMapCache(DynamicObjectCollection periods) {
        HashMap<String, List<Long>> scenarioMapCache = new HashMap<>();
        List<Long> mRptColl = new ArrayList<>();
        List<Long> qRptColl = new ArrayList<>();
        List<Long> hfRptColl = new ArrayList<>();
        List<Long> ydRptColl = new ArrayList<>();
        periods.forEach(p -> {
            Long id = p.getLong("id");
            String number = p.getString("number");
            if (number.startsWith("M_M")) {
                mRptColl.add(id);
            } else if (number.startsWith("Q_Q")) {
                qRptColl.add(id);
            } else if (number.startsWith("HF_HF")) {
                hfRptColl.add(id);
            } else if (number.startsWith("YD_D")) {
                ydRptColl.add(id);
            }
        });
        if (mRptColl.size() > 0) {
            scenarioMapCache.put(ScenarioMemberEnum.MRPT.number, mRptColl);
        }
        if (qRptColl.size() > 0) {
            scenarioMapCache.put(ScenarioMemberEnum.QRPT.number, qRptColl);
        }
        if (hfRptColl.size() > 0) {
            scenarioMapCache.put(ScenarioMemberEnum.SRPT.number, hfRptColl);
        }
        if (ydRptColl.size() > 0) {
            scenarioMapCache.put(ScenarioMemberEnum.YDRPT.number, ydRptColl);
        }
        return scenarioMapCache;
    }

    /**
     * Builds one dimension from the xmlpath and dimensionnumber given to the four-argument
     * constructor. The mapping is loaded only if no earlier call has set it. The prototype is
     * chosen after resolveDimension, so it follows the number read from the XML rather than the
     * constructor's.
     */
    public IDimensionComponent resolveDimemTree() throws Exception {
        if (map == null) map = resolveMapping();
        resolveDimension();
        AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(dimensionnumber);
        this.protypeModel = ObjectSerialUtil.toByteSerialized(treemodel);
        IDimensionComponent root = createTrees();
        return root;
    }

    /**
     * Build tree member from xml
     *
     * @throws Exception
     */
    private IDimensionComponent createTrees() throws Exception {
        SAXReader reader = new SAXReader();
        try (InputStream resourceAsStream = getClass().getResourceAsStream(xmlpath)) {
            Document document = reader.read(resourceAsStream);
            Element node = document.getRootElement();
            Iterator<Element> iter = node.elementIterator();
            Element RootElement = null;
            while (iter.hasNext()) {
                Element element = iter.next();
                if (!"dimension".equals(element.getName())) {
                    RootElement = element;
                    break;
                }
            }
            AbstractDimensionMemTree roottreemodel = getTreeModel();
            if (RootElement != null) {
                // The lookup map is fresh per tree, so parent resolution never crosses dimensions.
                initNode(RootElement, roottreemodel, new HashMap<>());
            }
            return roottreemodel;
        }
    }

    /**
     * Depth-first walk that turns each XML element into a node. Only the element directly under
     * the document root fills the passed-in node; the recursion passes null because deeper
     * elements never take that branch. Nodes are registered under name+number, so a later node
     * with the same pair replaces the earlier entry. Children that follow attach to that later
     * node.
     */
    private void initNode(Element rootElement, AbstractDimensionMemTree MemTree, Map<String, AbstractDimensionMemTree> alltrees) throws Exception {
        if (rootElement.getParent().isRootElement()) {
            setDimensionTreeValue(rootElement, MemTree, null);
            alltrees.put(MemTree.getName() + MemTree.getNumber(), MemTree);
        }
        Iterator<Element> it = rootElement.elementIterator();
        while (it.hasNext()) {
            Element element = it.next();
            // create new model by prototype
            AbstractDimensionMemTree benshen = getTreeModel();
            // get parent object by parent tag
            Element parentelement = element.getParent();
            // The parent is found from the raw name and number attributes, while registration uses
            // the node's fields after mapping. The two keys agree only while name and number are
            // copied verbatim, not translated through the mapping. Every element that has children
            // must carry both attributes.
            String parent_key = parentelement.attribute("name").getValue() + parentelement.attribute("number").getValue();
            AbstractDimensionMemTree parent = alltrees.get(parent_key);
            // The parent must be registered before its children are visited, which the depth-first
            // order guarantees.
            setDimensionTreeValue(element, benshen, parent);
            alltrees.put(benshen.getName() + benshen.getNumber(), benshen);
            initNode(element, null, alltrees);
        }

    }

    /**
     * Copies each XML attribute into the node's field of the same name, then links the node under
     * its parent. Fields are gathered from the concrete class up to Object; on a name clash the
     * superclass field wins, because it is put into the map later. Values are always set as
     * strings.
     */
    private void setDimensionTreeValue(final Element element, AbstractDimensionMemTree ziji, AbstractDimensionMemTree parent) throws Exception {
        List<Attribute> list = element.attributes();
        Class<?> clazz = ziji.getClass();
        Map<String, Field> fileds = new HashMap<>();
        while (clazz != Object.class) {
            Field[] classfields = clazz.getDeclaredFields();
            for (Field field : classfields) {
                fileds.put(field.getName(), field);
            }
            clazz = clazz.getSuperclass(); //得到父类,然后赋给自己
        }
        for (Attribute attribute : list) {
            // For a mapped attribute, the text is replaced by its table value; for example,
            // attribute t with text A and a table entry t → {A → 2} sets field t to 2. A text
            // missing from the table sets the field to null.
            Map<String, String> chidMap = map.get(attribute.getName());
            if (chidMap != null) {
                String value = chidMap.get(attribute.getText());
                Field field = fileds.get(attribute.getName());
                ReflectionUtils.makeAccessible(field);
                field.set(ziji, value);
            } else {
                Field field = fileds.get(attribute.getName());
                ReflectionUtils.makeAccessible(field);
                field.set(ziji, attribute.getText());
            }
        }
        // Children are numbered in document order: the second child of a parent whose longnumber
        // is Root!A, with number A1, gets level parent+1, dseq 2 and longnumber Root!A!A1. It also
        // makes the parent a non-leaf.
        if (parent != null) {
            ziji.setLevel(parent.getLevel() + 1);
            ziji.setDseq(parent.getChildren().size() + 1);
            ziji.setLongnumber(parent.getLongnumber() + '!' + ziji.getNumber());
            ziji.setParent(parent.getId());
            parent.setIsleaf(false);
            parent.getChildren().add(ziji);
        } else {
            // A root keeps the prototype's level and uses its own number as longnumber.
            ziji.setLongnumber(ziji.getNumber());
        }
    }

    /**
     * Reads the first dimension element of xmlpath into a Dimension bound to the model, using the
     * same mapped or verbatim rule as the tree nodes. Fields are looked up only among Dimension's
     * own declared fields, so an attribute without a matching field throws NoSuchFieldException.
     */
    private void resolveDimension() throws Exception {
        SAXReader reader = new SAXReader();
        Dimension dimension = null;
        try (InputStream resourceAsStream = getClass().getResourceAsStream(xmlpath)) {
            Document document = reader.read(resourceAsStream);
            Element node = document.getRootElement();
            Iterator<Element> iter = node.elementIterator();
            Element RootElement = null;
            while (iter.hasNext()) {
                Element element = iter.next();
                if ("dimension".equals(element.getName())) {
                    RootElement = element;
                    break;
                }
            }
            if (RootElement != null) {
                // dimension实体;
                dimension = new Dimension(this.model);
                // dimension 赋值
                List<Attribute> list = RootElement.attributes();
                for (Attribute attribute : list) {
                    Map<String, String> chidMap = map.get(attribute.getName());
                    if (chidMap != null) {
                        // 替换名称-》语义名称 如：类型 名称-》标准维度，
                        String value = chidMap.get(attribute.getText());
                        Field field = dimension.getClass().getDeclaredField(attribute.getName());
                        ReflectionUtils.makeAccessible(field);
                        field.set(dimension, value);
                    } else {
                        Field field = dimension.getClass().getDeclaredField(attribute.getName());
                        ReflectionUtils.makeAccessible(field);
                        field.set(dimension, attribute.getText());
                    }
                }
            }
        }
        // Without a dimension element, both fields keep whatever the previous call left in them.
        if (dimension != null) {
            this.dimensionnumber = dimension.getNumber();
            this.dimension = dimension.initToDyna();
        }
    }

    /**
     * Requires protypeModel to be set. Deserializing gives an independent node, which is then
     * bound to the current dimension and model.
     */
    private AbstractDimensionMemTree getTreeModel() throws Exception {
        AbstractDimensionMemTree treemodel = (AbstractDimensionMemTree) ObjectSerialUtil.deSerializedBytes(this.protypeModel);
        treemodel.setDimension(this.dimension);
        treemodel.setModel(this.model);
        return treemodel;
    }

    /**
     * 映射关系
     */
    public static Map<String, Map<String, String>> resolveMapping() throws Exception {
        SAXReader reader = new SAXReader();
        Map<String, Map<String, String>> rootmap = new HashMap<>();
        try (InputStream resourceAsStream = PreDimensionUtil.class.getResourceAsStream("/xml/mapping/dimension_mapping.xml")) {
            Document document = reader.read(resourceAsStream);
            Element node = document.getRootElement();
            Iterator<Element> iter = node.elementIterator();
            Element RootElement = null;
            while (iter.hasNext()) {
                Element element = iter.next();
                if ("propertites".equals(element.getName())) {
                    continue;
                }
                // Only top-level elements are iterated here; creatMap handles their descendants.
                RootElement = element;
                String rootKey=RootElement.attributeValue("type");
                Map<String, String> map = creatMap(RootElement, rootmap);
                rootmap.put(rootKey, map);
            }
        }
        return rootmap;
    }

    /**
     * Registers a new map for a top-level element, then writes each child's name → index into the
     * map stored under its parent's type. It recurses, so grandchildren go into the map registered
     * under the child's type. For a leaf, the new map created on entry stays empty and is returned
     * unused.
     */
    private static Map<String, String> creatMap(Element rootElement, Map<String, Map<String, String>> rootmap) {
        // 新建rootElement的map
        Map<String, String> map = new HashMap<>();
        if (rootElement.getParent().isRootElement()) {
            rootmap.put(rootElement.attributeValue("type"), map);
        }
        Iterator<Element> it = rootElement.elementIterator();
        while (it.hasNext()) {
            Element element = it.next();
            Element parentelement = element.getParent();
            //获取父节点value
            String parent_key = parentelement.attribute("type").getValue();
            //获取父节点map，类型是一样的
            Map<String, String> childmap = rootmap.get(parent_key);
            setMapValue(element, rootmap, childmap);
            rootmap.put(parent_key, childmap);
            creatMap(element, rootmap);
        }
        return map;
    }

    /**
     * A missing name or index attribute becomes a null key or value in the table.
     */
    private static void setMapValue(Element element, Map<String, Map<String, String>> rootmap, Map<String, String> childmap) {
        childmap.put(element.attributeValue("name"), element.attributeValue("index"));
        if (rootmap != null) {
            rootmap.put(element.getParent().attributeValue("type"), childmap);
        }
    }

    /**
     * Collects, by number, every descendant of the given node (the node itself excluded) whose
     * aggoprt differs from the localized text for key PreDimensionUtil_1. A later node with the
     * same number replaces an earlier one.
     */
    private void getAllNoShareNodeObject(AbstractDimensionMemTree roottreemodel, Map<String, AbstractDimensionMemTree> allMemTree) {

        List<AbstractDimensionMemTree> memTree = roottreemodel.getChildren();
        for (AbstractDimensionMemTree DimensionMemTree : memTree) {
            if (!ResManager.loadKDString("共享", "PreDimensionUtil_1", "fi-bcm-business", new Object[0]).equals(DimensionMemTree.getAggoprt())) {
                allMemTree.put(DimensionMemTree.getNumber(), DimensionMemTree);
            }
            getAllNoShareNodeObject(DimensionMemTree, allMemTree);
        }
    }

    /**
     * Points each descendant whose aggoprt equals that localized text at the non-shared node of
     * the same number by setting copyfrom to its id. It relies on a map filled beforehand by
     * getAllNoShareNodeObject.
     */
    private void dealShare(Map<String, AbstractDimensionMemTree> allMemTree, AbstractDimensionMemTree roottreemodel) {
        List<AbstractDimensionMemTree> memTree = roottreemodel.getChildren();
        for (AbstractDimensionMemTree DimensionMemTree : memTree) {
            if (ResManager.loadKDString("共享", "PreDimensionUtil_1", "fi-bcm-business", new Object[0]).equals(DimensionMemTree.getAggoprt())) {
                AbstractDimensionMemTree shareMemTree = allMemTree.get(DimensionMemTree.getNumber());
                DimensionMemTree.setCopyfrom(shareMemTree.getId());
            }
            dealShare(allMemTree, DimensionMemTree);
        }

    }

    /**
     * Builds the tree from the first sheet of xlsxpath, whose first row names the fields. Each
     * later row becomes a node and is linked to its parent by the Parent column. A row can only
     * attach to a parent from an earlier row, and the number column must come before Parent in the
     * row. The longnumber is composed when Parent is read, so a later number would be missing from
     * it.
     */
    public AbstractDimensionMemTree resolveDimemXlsxTree() throws Exception {
        AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(dimensionnumber);
        this.protypeModel = ObjectSerialUtil.toByteSerialized(treemodel);
        /* 这里应该返回树形结构 */
        try (InputStream in = this.getClass().getResourceAsStream(xlsxpath)) {
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(in);
            //读取sheet
            XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
            //读取首行作为字段
            XSSFRow attribute = xssfSheet.getRow(0);
            int lastLine = xssfSheet.getLastRowNum();
            Map<String, AbstractDimensionMemTree> tree = new HashMap<>(lastLine);
            List<String> attributeList = new ArrayList<>(attribute.getLastCellNum());
            for (int col = 0; col < attribute.getLastCellNum(); col++) {
                String ce = attribute.getCell(col).toString();
                if (!ce.equals("Parent")) {
                    // A header like Code(number) yields number. Every header other than Parent
                    // must contain parentheses, or substring gets a negative index and throws.
                    ce = ce.substring(ce.indexOf('(') + 1, ce.indexOf(')'));
                }
                attributeList.add(ce);
            }

            // Rebuilt for every row from that row's node and cleared at the end of the row.
            Map<String, Field> fileds = new HashMap<>();
            for (int i = 1; i <= lastLine; i++) {
                AbstractDimensionMemTree MemTree = getTreeModel();
                Class<?> clazz = MemTree.getClass();
                while (clazz != Object.class) {
                    Field[] classfields = clazz.getDeclaredFields();
                    for (Field field : classfields) {
                        fileds.put(field.getName(), field);
                    }
                    clazz = clazz.getSuperclass(); //得到父类,然后赋给自己
                }
                XSSFRow rowData = xssfSheet.getRow(i);
                String number = null;
                for (int j = 0; j < attributeList.size(); j++) {
                    String colname = attributeList.get(j);
                    // Blank cells are skipped and keep the prototype value. POI's toString renders
                    // numeric cells as doubles, for example 1 becomes 1.0.
                    String cellValue = rowData.getCell(j) == null ? null : rowData.getCell(j).toString();
                    if (cellValue == null) {
                        continue;
                    }
                    if (!"Parent".equals(colname)) {
                        if ("number".equals(colname)) {
                            number = cellValue;
                        }
                        Map<String, String> chidMap = map.get(colname);
                        if (chidMap != null) {
                            String value = chidMap.get(cellValue);
                            Field field = fileds.get(colname);
                            ReflectionUtils.makeAccessible(field);
                            field.set(MemTree, value);
                        } else {
                            Field fie = fileds.get(colname);
                            ReflectionUtils.makeAccessible(fie);
                            fie.set(MemTree, cellValue);
                        }
                    } else {
                        // A Parent value that no earlier row used as its number leaves the node
                        // unattached, with its own number as longnumber.
                        AbstractDimensionMemTree parent = tree.get(cellValue);
                        if (parent != null) {
                            MemTree.setLevel(parent.getLevel() + 1);
                            MemTree.setDseq(parent.getChildren().size() + 1);
                            MemTree.setLongnumber(parent.getLongnumber() + '!' + MemTree.getNumber());
                            MemTree.setParent(parent.getId());
                            parent.setIsleaf(false);
                            parent.getChildren().add(MemTree);
                        } else {
                            MemTree.setLongnumber(MemTree.getNumber());
                        }
                    }
                }
                // Rows are indexed by number, so a repeated number replaces the earlier node for
                // later Parent lookups.
                tree.put(number, MemTree);
                fileds.clear();
            }
            // The returned root is the row numbered Account; it is null if the sheet has no such
            // row.
            return tree.get("Account");
        }
    }

    /**
     * Reads the Account_express sheet for the app into one unsaved account object per row, keyed
     * by number. It loads the model's existing accounts with those numbers and copies every sheet
     * column except number and name onto them. It saves only when at least one account matched.
     * Every header cell here must contain parentheses, since Parent gets no exception.
     */
    private void presetAccountExpress(long modelId) {
        Map<String, DynamicObject> data = new HashMap<>();
        List<String> attributeList = new ArrayList<>();
        String xlsxaddress = DimensionXmlFactory.getXlsxName("Account_express", app);
        // Both the stream and the workbook are closed by try-with-resources; an IOException is
        // rethrown as a KDBizException.
        try (InputStream in = this.getClass().getResourceAsStream(xlsxaddress); XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet xssfSheet = book.getSheetAt(0);
            XSSFRow attribute = xssfSheet.getRow(0);
            int lastLine = xssfSheet.getLastRowNum();
            for (int col = 0; col < attribute.getLastCellNum(); col++) {
                String ce = attribute.getCell(col).toString();
                ce = ce.substring(ce.indexOf('(') + 1, ce.indexOf(')'));
                attributeList.add(ce);
            }
            //获取单元格数据
            for (int i = 1; i <= lastLine; i++) {
                XSSFRow rowData = xssfSheet.getRow(i);
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_accountmembertree");
                for (int j = 0; j < attributeList.size(); j++) {
                    dy.set(attributeList.get(j), rowData.getCell(j) == null ? null : rowData.getCell(j).toString());
                }
                data.put(dy.getString("number"), dy);
            }
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }

        // 将科目上插入公式
        QFilter modelf = new QFilter("model", "=", modelId);
        QFilter numberf = new QFilter("number", "in", data.keySet().toArray(new String[0]));
        // 只需要更新这四列
        DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_accountmembertree", "simplename,dataresource,accttableid,acctformula", new QFilter[]{modelf, numberf});
        // Number is only the lookup key and name must keep the tree's value, so both are removed
        // before copying.
        attributeList.removeIf(item -> item.equals("number") || item.equals("name"));
        Arrays.asList(olds).forEach(item -> {
            DynamicObject dy = data.get(item.getString("number"));
            attributeList.forEach(column -> {
                item.set(column, dy.get(column));
            });
        });
        if (olds.length > 0) {
            SaveServiceHelper.save(olds[0].getDynamicObjectType(), olds);
        }
    }

    /**
     * 按季度、半年、日拆分设置，以月报场景为模板预设对应的报表场景
     */
    public static void checkAndSetScenario(DynamicObject model) {
        QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
        QFilter qFilter2 = new QFilter("number", "=", "MRpt");
        DynamicObject tempMemberDy = QueryServiceHelper.queryOne("bcm_scenemember", "id", new QFilter[]{qFilter, qFilter2});
        if (Objects.isNull(tempMemberDy)) {
            return;
        }
        long memberid = tempMemberDy.getLong("id");
        // The member and the tree node are looked up separately because they are distinct entities
        // linked through the tree's member field.
        long id = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter[]{qFilter, qFilter2}).getLong("id");
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberid, "bcm_scenemember");
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(id, "bcm_scenemembertree");
        int seq = 1;
        // 如果开启季度拆分
        if (model.getBoolean("isdetailtoqrt")) {
            seq += 1;
            createScenarioMember(member, dot, seq, "QRpt", "季报", model);

        }
        // 如果开启半年拆分
        if (model.getBoolean("isdetailtohalfyear")) {
            seq += 1;
            createScenarioMember(member, dot, seq, "SRpt", "半年报", model);
        }
        // 如果开启日拆分
        if (model.getBoolean("isdetailtoday")) {
            seq += 1;
            createScenarioMember(member, dot, seq, "YDRpt", "日报", model);
        }
    }

    /**
     * 创建场景数据的成员
     */
    private static void createScenarioMember(DynamicObject member, DynamicObject memberTree, int seq, String number, String name, DynamicObject model) {
        QFilter mFilter = new QFilter("model", "=", memberTree.getLong("model.id"));
        QFilter pFilter = new QFilter("number", "=", number);
        if (QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[]{mFilter, pFilter})) {
            return;
        }
        // 创建场景维度下的成员
        long temp = DBServiceHelper.genGlobalLongId();
        DynamicObject HFrptMember = (DynamicObject) OrmUtils.clone(member, member.getDataEntityType(), true, true);
        HFrptMember.set("id", temp);
        HFrptMember.set("number", number);
        // The display name is resolved through LanguageUtil with key Scenario_ plus the number,
        // with the given text passed as the default.
        HFrptMember.set("name", LanguageUtil.getValue(name, "Scenario_" + number, "fi-bcm-business"));
        SaveServiceHelper.save(new DynamicObject[]{HFrptMember});
        // 创建场景维度下的成员树
        DynamicObject HFrpt = (DynamicObject) OrmUtils.clone(memberTree, memberTree.getDataEntityType(), true, true);
        HFrpt.set("id", DBServiceHelper.genGlobalLongId());
        HFrpt.set("number", number);
        HFrpt.set("name", LanguageUtil.getValue(name, "Scenario_" + number, "fi-bcm-business"));
        // 这里将 默认的 MRpt 替换成传递的编码。
        HFrpt.set("longnumber", memberTree.getString("longnumber").replace("MRpt", number));
        // The pre-increment changes only this call's copy of seq, so seq 2 gives dseq 3.
        HFrpt.set("dseq", ++seq);
        HFrpt.set("member", HFrptMember);
        HFrpt.set("issysmember", 1);
        SaveServiceHelper.save(new DynamicObject[]{HFrpt});
        OlapServiceHelper.createMember(model.getString("number"), "Scenario", number, HFrpt.getInt("aggoprt"), HFrpt.getString("parent.number"));
    }

    /**
     * Adds the DIF process member by cloning the TCF member and tree node. It shows a tip and
     * stops if DIF already exists, and returns silently if either TCF record is missing. DIF is
     * placed right after TCF, gets shared ERpt and SRPT children, and is created in OLAP. All the
     * database writes happen in one transaction.
     */
    public static void createDifProcess(IFormView view, long modelId) {

        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter storageFilter = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
        if (QueryServiceHelper.exists("bcm_processmembertree", new QFilter[]{mFilter, getNumberFilter("DIF")})) {
            view.showTipNotification(ResManager.loadKDString("合并差额成员已经存在，不允许重复创建。", "PreDimensionUtil_8", "fi-bcm-business", new Object[0]));
            return;
        }
        DynamicObject tempMember = QueryServiceHelper.queryOne("bcm_processmember", "id", new QFilter[]{mFilter, getNumberFilter("TCF")});
        DynamicObject tempMemberTree = QueryServiceHelper.queryOne("bcm_processmembertree", "id", new QFilter[]{mFilter, getNumberFilter("TCF")});
        if (Objects.isNull(tempMember) || Objects.isNull(tempMemberTree)) {
            return;
        }
        DynamicObject member = BusinessDataServiceHelper.loadSingle(tempMember.getLong("id"), "bcm_processmember");
        DynamicObject difMember = (DynamicObject) OrmUtils.clone(member, member.getDataEntityType(), true, true);
        difMember.set("id", DBServiceHelper.genGlobalLongId());
        difMember.set("number", "DIF");
        difMember.set("name", new LocaleString(ResManager.loadKDString("合并差额", "PreDimensionUtil_6", "fi-bcm-business", new Object[0])));
        difMember.set("createtime", TimeServiceHelper.now());
        difMember.set("creator", RequestContext.get().getCurrUserId());
        difMember.set("modifier", RequestContext.get().getCurrUserId());
        difMember.set("modifytime", TimeServiceHelper.now());
        DynamicObject memberTree = BusinessDataServiceHelper.loadSingle(tempMemberTree.getLong("id"), "bcm_processmembertree");
        DynamicObject difMemberTree = (DynamicObject) OrmUtils.clone(memberTree, memberTree.getDataEntityType(), true, true);
        difMemberTree.set("id", DBServiceHelper.genGlobalLongId());
        difMemberTree.set("number", "DIF");
        difMemberTree.set("name", new LocaleString(ResManager.loadKDString("合并差额", "PreDimensionUtil_6", "fi-bcm-business", new Object[0])));
        // The longnumber is fixed to Process!DIF rather than derived from TCF's parent.
        difMemberTree.set("longnumber", "Process!DIF");
        // For example, if TCF has dseq 4 and the nodes at its level have 5 and 6, they become 6
        // and 7 and DIF takes 5.
        difMemberTree.set("dseq", difMemberTree.getInt("dseq") + 1);
        difMemberTree.set("issysmember", DimMemTypeEnum.SYSMEM.getIndex());
        difMemberTree.set("createtime", TimeServiceHelper.now());
        difMemberTree.set("creator", RequestContext.get().getCurrUserId());
        difMemberTree.set("modifier", RequestContext.get().getCurrUserId());
        difMemberTree.set("modifytime", TimeServiceHelper.now());
        difMemberTree.set("member", difMember);
        // Nodes to shift are selected by level and dseq across the whole model, not by parent.
        QFilter levelFilter = new QFilter("level", "=", memberTree.getInt("level"));
        QFilter seqFilter = new QFilter("dseq", ">", memberTree.getInt("dseq"));
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_processmembertree", "dseq", new QFilter[]{mFilter, levelFilter, seqFilter});
        for (DynamicObject doc : docs) {
            doc.set("dseq", doc.getInt("dseq") + 1);
        }
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{difMember});
                SaveServiceHelper.save(new DynamicObject[]{difMemberTree});
                if (docs.length > 0) SaveServiceHelper.save(docs);
                // DIF must be saved before this call, because createShareMember looks DIF up by
                // number.
                createShareMember(modelId, "ERpt");

                createShareMember(modelId, "SRPT");
                //将成员数存储到结构表
                ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_processmembertree",modelId,memberTree.getLong("dimension.id"));
                //修改共享变化成员的序号
                DynamicObject erpt = BusinessDataServiceHelper.loadSingle(
                        "bcm_processmembertree", "aggoprt,dseq", new QFilter[]{mFilter, storageFilter, getNumberFilter("ERpt")});
                DynamicObject srpt = BusinessDataServiceHelper.loadSingle(
                        "bcm_processmembertree", "aggoprt,dseq", new QFilter[]{mFilter, storageFilter, getNumberFilter("SRPT")});
                // Under DIF, the ERpt copy is placed first with the add operator and the SRPT copy
                // second with the subtract operator.
                erpt.set("dseq", 1);
                erpt.set("aggoprt", AggOprtEnum.ADD.getSign());

                srpt.set("dseq", 2);
                srpt.set("aggoprt", AggOprtEnum.SUBSTRACT.getSign());

                SaveServiceHelper.save(new DynamicObject[]{erpt});
                SaveServiceHelper.save(new DynamicObject[]{srpt});
                //创建成员
                OlapServiceHelper.createMember(MemberReader.findModelNumberById(modelId), DimTypesEnum.PROCESS.getNumber(), "DIF",
                        difMemberTree.getInt("aggoprt"), difMemberTree.getString("parent.number"));
                DynamicComputingServiceHelper
                        .repairModelByDim(MemberReader.findModelNumberById(modelId), DimTypesEnum.PROCESS.getNumber(), false);
                view.showSuccessNotification(ResManager.loadKDString("合并差额成员生成成功。", "PreDimensionUtil_7", "fi-bcm-business", new Object[0]));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Loads the named process member in full, looking up its id first, and loads DIF's id, level
     * and longnumber. It then adds a shared copy of the member under DIF.
     */
    private static void createShareMember(long modelId, String number) {
        QFilter modelFilter = new QFilter("model","=",modelId);
        QFilter shareFilter = new QFilter("number","=",number);
        QFilter difFilter = new QFilter("number","=","DIF");
        DynamicObject shareMemberID = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree","id",new QFilter[]{modelFilter,shareFilter});
        DynamicObject shareMember = BusinessDataServiceHelper.loadSingleFromCache(shareMemberID.get("id"),"bcm_processmembertree");
        DynamicObject difMember = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree","id,level,longnumber",new QFilter[]{modelFilter,difFilter});
        AddNewShareMemberUtil.addNewProcessShareMember(shareMember,difMember);
    }

    /**
     * Filter on an exact member number; callers combine it with a model filter.
     */
    private static QFilter getNumberFilter(String number) {
        return new QFilter("number", "=", number);
    }
}
