/*
 * Builds a dialog for picking one leaf member for each page dimension of a report template inside
 * an integration scheme, and stores the picks. On new data, loadData reads the modelId, templateId
 * and schemeId custom parameters. It fills one entry row per distinct page dimension from the
 * template's page-member entries, then one row per member model from the page-property entries.
 * Each row gets a default member, taken from an earlier saved selection in bcm_isspagedimselect or
 * from a fixed member number within the template's range. The row-keyed lookup maps are written to
 * the page cache so that beforeF7Select can read them back through deserial when it builds the
 * member list filter. On confirm, the rows are checked, the selections for the scheme and template
 * are replaced, and the member names go back to the parent as a comma-separated string.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.DataCollectUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * 集成方案，维度成员选择插件
 */
public class ISSPageMemberSetPlugin extends AbstractBasePlugIn implements SingleMemberF7Util.ISingleMemberF7Handle,
        BeforeF7SelectListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ISSPageMemberSetPlugin.class);
    private static final String entryentity = "entryentity";
    /**
     * Page cache key that holds the model id as a string. defaultProcess, defaultCurrency and
     * defaultDefineMember read the same key through the literal "modelid", so the two spellings
     * must stay equal.
     */
    private static final String modelCacheKey = "modelid";
    // 维度所在行号与对应成员模型的对应关系
    private static final String rowEntityCacheKey = "rowEntity";
    // 成员模型与属性范围内成员id的对应关系
    private static final String propertysCacheKey = "propertys";
    // 行号与属性维度成员模型的对应关系
    private static final String nameToMemCacheKey = "nameToMem";
    // 行号和维度名称的映射
    private static final String rowToNameCacheKey = "rowToName";
    // 行号和维度id的映射
    private static final String rowToNumCacheKey = "rowToNum";
    // 维度所在行号与对应成员模型的对应关系
    private Map<String, String> rowEntity = new HashMap<>(16);
    // 成员模型与属性范围内成员id的对应关系
    private Map<String, Set<Long>> propertys = new HashMap<>(16);
    // 行号与属性维度成员模型的对应关系
    private Map<String, String> nameToMem = new HashMap<>(16);
    // 行号和维度名称的映射
    private Map<String, String> rowToName = new HashMap<>(16);
    // 行号和维度id的映射
    private Map<String, String> rowToNum = new HashMap<>(16);

    @Override
    public void initialize() {
        // click treats bar_confirm as save-and-close and closes the dialog for any other key,
        // including bar_cancel.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("bar_cancel", "bar_confirm");
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every F7 on the member column passes through beforeF7Select, which narrows the list to
        // the current row's dimension and range.
        ItemClassEdit fieldEdit = this.getView().getControl("member");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        DynamicObject modelF7 = (DynamicObject) getModel().getValue("model");
        if (modelF7 == null) {
            // "请先选择体系。"
            throw new KDBizException(ResManager.loadKDString("请先选择体系。",
                    "PageDimMemSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // afterCreateNewData is the only entry point that fills the entry rows and the page cache
        // maps.
        loadData();

    }

    private DynamicObject getTemplateDy(String templateId) {
        // templateId arrives as a string custom parameter, so LongUtil.toLong converts it before
        // the id filter.
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(templateId));
        // Only the page-member and page-property entry fields are loaded, plus the dimension
        // member model and number read through the pagedimension and pagepropdim references.
        String selectPropertis = "id, number,pagemembentry, pagemembentry.pagemembid, pagemembentry.pagedimension,"
                + "pagepropentry,pagepropentry.pagepropdim,pagepropentry.property,"
                + "pagepropentry.membprop,pagepropentry.propbound";
        return BusinessDataServiceHelper.loadSingle("bcm_templateentity", selectPropertis, new QFilter[]{filter});
    }

    // 根据传入的modelId 和 存好的维度Id 取得维度
    private DynamicObject getPagememDy(long modelId, DynamicObject dimDy) {
        // A non-zero saved member id is loaded from the member entity of that entry's own
        // dimension. With no saved member, the code falls back to the model's member numbered
        // "Entity" in bcm_entitymembertree and loads only id, name and number.
        if (dimDy.getLong("pagemembid") != 0) {
            return BusinessDataServiceHelper.loadSingle(dimDy.get("pagemembid"), dimDy.getString(
                    "pagedimension.membermodel"));
        } else {
            QFilter filter = new QFilter("number", "=", "Entity");
            QFilter filter2 = new QFilter("model.id", "=", modelId);
            return BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number",
                    new QFilter[]{filter, filter2});
        }
    }

    // 加载页面维度
    private int setPageDim(long modelId, DynamicObject templateDy, List<ComboItem> litem, Map<String, Set<String>> map,
                           Set<String> dimNameSet, Set<Long> idUserLong, int row) {
        // Walks the template's page-member entries and fills entry rows starting at row. It
        // returns the index of the next free row, which is a fresh empty row created after the
        // last filled one. Entries whose member model is bcm_entitymembertree, bcm_fymembertree,
        // bcm_scenemembertree or bcm_periodmembertree are skipped, so those dimensions get no row
        // here.
        DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();
        // Holds dimension numbers already written to rowToNum, so each number is recorded against
        // only the first row that introduced it.
        Set<String> memberDimSet = new HashSet<>(16);
        Map<String, Set<String>> usermap = new HashMap<>(16);
        for (DynamicObject dimDy : templateDy.getDynamicObjectCollection("pagemembentry")) {
            DynamicObject pagememDy = getPagememDy(modelId, dimDy);
            String membermodel = dimDy.getString("pagedimension.membermodel");
            boolean isInContext = "bcm_entitymembertree".equals(membermodel) || "bcm_fymembertree".equals(membermodel)
                    || "bcm_scenemembertree".equals(membermodel) || "bcm_periodmembertree".equals(membermodel);
            if (!isInContext) {
                // Passing dimDy makes the lookup return the bcm_dimension record whose number
                // matches this entry's page dimension. For the user-defined model it also fills
                // idUserLong with the template's user-defined member range.
                DynamicObject memberName = getNameByMemberModelAndModel(dimDy, membermodel, modelId, dimNameSet, idUserLong);
                if (usermap.size() <= 0) {
                    DataCollectUtil.getDimNum(idUserLong, usermap);
                }
                String dimName = "";
                String dimNumber = "";
                String dimension = "";
                if (memberName != null) {
                    dimName = memberName.getString("name");
                    dimNumber = memberName.getString("number");
                    dimension = memberName.getString("id");
                }
                // isExit is true only for a non-empty dimension name not seen before. Set.add
                // returns false for a repeat, and the empty-name check covers an entry whose
                // dimension was not found.
                boolean isExit = dimNameSet.add(dimName);
                if (StringUtils.isEmpty(dimName)) {
                    isExit = false;
                }
                // The default member is worked out before the branch, so both a new row and a
                // repeated dimension can use it. It may be null.
                pagememDy = returnDefaultDim(row, membermodel, disUtil, pagememDy, templateDy.getLong("id"), map);
                if (isExit) {
                    // Case of a new dimension: the row gets a combo item, the name, the dimension
                    // id and the default member, and the row index is mapped in rowToName and
                    // rowToNum.
                    DynamicObject rowDyObj = getModel().getEntryRowEntity(entryentity, row);
                    ComboItem comboItem = new ComboItem(new LocaleString(dimName), membermodel);
                    litem.add(comboItem);
                    rowDyObj.set("pagedimname", dimName);
                    rowToName.put(String.valueOf(row), dimName);
                    isExit = memberDimSet.add(dimNumber);
                    if (isExit) {
                        rowToNum.put(String.valueOf(row), dimension);
                        // definednum is overwritten for each newly seen dimension number, so it
                        // ends up holding the last one.
                        this.getPageCache().put("definednum", dimNumber);
                    }
                    this.getModel().setValue("pagedim", membermodel, row);
                    if (pagememDy != null) {
                        rowDyObj.set("member", pagememDy);
                        rowDyObj.set("id", pagememDy.getLong("id"));
                        // rowEntity records only rows that received a default member. The
                        // change-type branch below relies on it to find rows to clear.
                        rowEntity.put(String.valueOf(row), membermodel);
                    }
                    // createNewEntryRow returns the index of the appended row, and that index
                    // becomes the row to fill next. For example, two distinct dimensions fill rows
                    // 0 and 1 and leave row 2 empty.
                    row = getModel().createNewEntryRow(entryentity);
                } else {
                    if (pagememDy != null) {
                        // Case of a repeated dimension: the default is written into row - 1, the
                        // most recently filled row, instead of creating a second row for the same
                        // name.
                        DynamicObject rowDyObj = getModel().getEntryRowEntity(entryentity, row - 1);
                        rowDyObj.set("member", pagememDy);
                        rowDyObj.set("id", pagememDy.getLong("id"));
                        getModel().setValue("pagedim", membermodel, row - 1);
                    } else {
                        // A repeated change-type entry with no default clears the member on every
                        // row that rowEntity maps to bcm_changetypemembertree, which leaves the
                        // user to choose.
                        if (membermodel.equals("bcm_changetypemembertree")) {
                            for (Map.Entry<String, String> entry : rowEntity.entrySet()) {
                                int index = Integer.parseInt(entry.getKey());
                                if (entry.getValue().equals(membermodel)) {
                                    getModel().setValue("pagedim", membermodel, index);
                                    getModel().setValue("member", null, index);
                                }
                            }
                        }
                    }
                }
            }
        }
        return row;
    }

    // 加载数据
    private void loadData() {
        // The casts require modelId to be passed as a Long and templateId as a String, or the
        // dialog fails to open.
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        // The model id is cached before any default lookup, because getDynamicObject and
        // getAllMemberByRange read it from the page cache and not from the parameter.
        this.getPageCache().put(modelCacheKey, String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
        DynamicObject templateDy = getTemplateDy(templateId);
        this.getPageCache().put("templatenumber", templateDy.getString("number"));
        this.getModel().setValue("template", templateDy);
        List<ComboItem> litem = new ArrayList<>(16);
        Map<String, Set<String>> map = new HashMap<>(16);
        Set<String> dimNameSet = new HashSet<>(16);
        Set<Long> idUserLong = new HashSet<>(16);
        int row = 0;
        // Page-member rows come first. row then points at the empty row where property-dimension
        // rows begin.
        row = setPageDim(modelId, templateDy, litem, map, dimNameSet, idUserLong, row);
        Set<String> keys = new HashSet<>(16);
        // getDProperty fills propertys and the bound map with the members in each property range.
        // keys removes duplicate member models, so each model gets one row even when several
        // properties use it.
        for (DynamicObject dimDy : templateDy.getDynamicObjectCollection("pagepropentry")) {
            String membermodel = dimDy.getString("pagepropdim.membermodel");
            getDProperty(dimDy, map);
            keys.add(membermodel);
        }
        for (String memModel : keys) {
            // Passing null for the entry makes the lookup return the first dimension of this
            // member model whose name is not already in dimNameSet. A model with no such dimension
            // gets no row.
            DynamicObject memberName = getNameByMemberModelAndModel(null, memModel, modelId, dimNameSet, idUserLong);
            if (memberName == null) {
                continue;
            }
            ComboItem comboItem = new ComboItem(new LocaleString(memberName.getString("name")), memModel);
            // nameToMem marks this row as a property row, and beforeF7Select uses it to look up
            // the row's property member range.
            nameToMem.put(String.valueOf(row), memModel);
            rowToName.put(String.valueOf(row), memberName.getString("name"));
            rowToNum.put(String.valueOf(row), memberName.getString("id"));
            litem.add(comboItem);
            DynamicObject rowDyObj = getModel().getEntryRowEntity(entryentity, row);
            DynamicObject pagememDy = returnDefaultDim(row, memModel, null, null, templateDy.getLong("id"), map);
            if (pagememDy != null) {
                rowDyObj.set("member", pagememDy);
                rowDyObj.set("id", pagememDy.getLong("id"));
                rowDyObj.set("pagedimname", memberName);
            }
            this.getModel().setValue("pagedim", memModel, row);
            row = getModel().createNewEntryRow(entryentity);
        }
        // Combo items are set only after both loops, so the pagedim list holds every dimension and
        // property row in row order.
        ItemClassTypeEdit itemClassTypeEdit = this.getControl("pagedim");
        itemClassTypeEdit.setComboItems(litem);
        // Deletes the trailing empty row left by the last createNewEntryRow. In the two-dimension
        // example, row is 2 and that spare row is removed.
        getModel().deleteEntryRow(entryentity, row);
        this.getView().setEnable(false, "template");
        // The maps must be written now, because later events read them only from the page cache
        // through deserial.
        doPageCache();
    }

    private void doPageCache() {
        try {
            // Each map is stored as JSON under its own key. If an IOException occurs, the error is
            // logged, the remaining puts are skipped, and deserial keeps whatever field values it
            // already has for the missing keys.
            this.getPageCache().put(rowEntityCacheKey, JSONUtils.toString(rowEntity));
            this.getPageCache().put(propertysCacheKey, JSONUtils.toString(propertys));
            this.getPageCache().put(nameToMemCacheKey, JSONUtils.toString(nameToMem));
            this.getPageCache().put(rowToNameCacheKey, JSONUtils.toString(rowToName));
            this.getPageCache().put(rowToNumCacheKey, JSONUtils.toString(rowToNum));
        } catch (IOException e) {
            log.error("io error", e);
        }

    }


    // 维度选择前的事件
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The row index, as a string, is the key into rowToName, rowToNum and nameToMem.
        int rowIndex = beforeF7SelectEvent.getRow();
        String key = String.valueOf(rowIndex);
        deserial();
        beforeF7SelectEvent.getFormShowParameter()
                .setCaption(String.format(ResManager.loadKDString("%s成员", "ISSPageMemberSetPlugin_0",
                        "fi-bcm-formplugin", new Object[0]), rowToName.get(key)));
        // 传递参数
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = new ArrayList<>(10);
        deserial();
        // Stores the row's dimension id so that the getAllMemberByRange calls below filter by the
        // user's read or write permission on that dimension. It must be set before those calls.
        this.getPageCache().put("addBeforeF7SelectListener", rowToNum.get(key));
        // 维度过滤
        String entityName = getModel().getValue("pagedim", rowIndex).toString();
        qFilterList.add(new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get(modelCacheKey))));
        // When any property ranges exist, the row's property range is looked up through nameToMem
        // and merged in place with the template's member range. When none exist, only the template
        // range limits the ids.
        if (propertys != null && propertys.size() > 0) {
            Set<Long> set = propertys.get(nameToMem.get(key));
            if (set != null) {
                set.addAll(getAllMemberByRange(entityName));
            }
            qFilterList.add(new QFilter("id", "in", set));
        } else {
            qFilterList.add(new QFilter("id", "in", getAllMemberByRange(entityName)));
        }
        // Currency rows leave out the member numbered PC. Audit-trail rows keep only members whose
        // storage type is not SHARE and whose datasource is '1'.
        if ("bcm_currencymembertree".equals(entityName)) {
            qFilterList.add(new QFilter("number", "!=", "PC"));
        } else if ("bcm_audittrialmembertree".equals(entityName)) {
            qFilterList.add(QFilter.of("storagetype <> ? and datasource = '1'", new Object[]{StorageTypeEnum.SHARE.index}));
        }
        // Only leaf members of the row's own dimension can be picked, which matches the leaf check
        // in getDynamicObject.
        qFilterList.add(new QFilter("isleaf", "=", "1"));
        qFilterList.add(new QFilter("dimension.id", "=", Long.valueOf(rowToNum.get(key))));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A returned member is set by id on the row index stored in the page cache under
        // selectrow. That value must parse as an int whenever return data is present.
        if (closedCallBackEvent.getReturnData() != null) {
            this.getModel().setItemValueByID("member", ((DynamicObject) closedCallBackEvent.getReturnData()).getLong("id"),
                    Integer.parseInt(this.getPageCache().get("selectrow")));
        }
        // Clears the isBeforeInit cache key whether or not anything was returned.
        this.getPageCache().put("isBeforeInit", null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            // checkNotNuLll returns a non-empty message when any row has no member. This
            // guarantees that savePageDimSelect can read the member of every row.
            String message = checkNotNuLll();
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // Saving comes after the label check below, so nothing is stored when a label-type
            // member triggers the error notification.
            DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
            // msg collects member names in row order. For rows A and B it becomes "A,B," before
            // the trailing comma is removed.
            StringBuilder msg = new StringBuilder();
            // A one-element array holds the flag, because the lambda cannot assign a captured
            // local variable.
            boolean[] hasLabel = {false};
            dcs.forEach(e -> {
                msg.append(e.getString("member.name")).append(',');
                String entityname = e.getString("pagedim");
                QFilter qf = new QFilter("id", "=", e.getLong("id"));
                // Each member's storage type is read from its own member entity, named by the
                // row's pagedim, using the id the row copied from the member.
                DynamicObject dot = QueryServiceHelper.queryOne(entityname, "storagetype", new QFilter[]{qf});
                if (dot != null && StorageTypeEnum.LABEL.getOIndex().equals(dot.getString("storagetype"))) {
                    hasLabel[0] = true;
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "该维度成员组合中包含“标签”存储类型的成员。", "PageDimMemSetPlugin_1",
                            "fi-bcm-formplugin", new Object[0]));
                    // This return leaves only the current lambda call. The loop goes on to the
                    // next row, and the dialog stays open through the check after the loop.
                    return;
                }
            });
            if (hasLabel[0]) {
                return;
            }
            // Saving happens only after every row has passed both checks, so a rejected confirm
            // leaves the stored selections unchanged.
            savePageDimSelect();
            if (msg.length() > 0) {
                // Removes the trailing separator, so "A,B," becomes "A,B". An empty grid returns
                // an empty string.
                msg.deleteCharAt(msg.length() - 1);
            }
            this.getView().returnDataToParent(msg.toString());
            this.getView().close();
        } else {
            this.getView().close();
        }
    }

    // 根据维度模型和模型ID
    private DynamicObject getNameByMemberModelAndModel(DynamicObject dimpy, String entityName,
                                                       long modelId, Set<String> memberModelSet, Set<Long> idlong) {
        // Finds the bcm_dimension records of the given member model within the model. With dimpy
        // set, it returns the record whose number equals the entry's page dimension number.
        // Without dimpy, it returns the first record whose name is not in memberModelSet, which
        // holds dimension names despite its name. It returns null when nothing matches.
        QFilter filter1 = new QFilter("membermodel", "=", entityName);
        QFilter filter2 = new QFilter("model.id", "=", modelId);
        String name = "";
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_dimension", "name,number,id",
                new QFilter[]{filter1, filter2});
        if (dys != null && dys.length > 0) {
            // For the user-defined model, idlong is filled only while it is empty. Later calls
            // reuse the ids collected from the template's user-defined page members.
            if (entityName.equals("bcm_userdefinedmembertree")) {
                if (idlong.size() <= 0) {
                    DynamicObject dyy = BusinessDataServiceHelper.loadSingle(this.getView().
                            getFormShowParameter().getCustomParam("templateId"), "bcm_templateentity");
                    TemplateModel template = new TemplateModel();
                    template.loadDynaObj2Model(dyy);
                    for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
                        if (pde.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                            for (Member member : pde.getMembers()) {
                                idlong.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(
                                        entityName, member.getId(), member.getScope(),
                                        String.valueOf(modelId), DetailTypeEnum.OTHERS));
                            }
                        }
                    }
                }
            }
            // Records are checked in load order and the first match wins.
            for (DynamicObject dy : dys) {
                if (dimpy != null) {
                    if (dimpy.getString("pagedimension.number").equals(dy.getString("number"))) {
                        return dy;
                    }
                } else {
                    if (!memberModelSet.contains(dy.getString("name"))) {
                        return dy;
                    }
                }
            }
        }
        return null;
    }

    // 检查是否为空
    private String checkNotNuLll() {
        // A null or empty entry collection counts as complete, so the method returns an empty
        // message.
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        boolean isNull = false;
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                if (dy.getDynamicObject("member") == null) {
                    isNull = true;
                }
            }
        }
        if (isNull) {
            return ResManager.loadKDString("必录项不能为空。", "PageDimMemSetPlugin_3",
                    "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }


    // 默认成员设置
    private DynamicObject returnDefaultDim(int row, String memberModel, DistributionDetailsSpreadLogic disUtil,
                                           DynamicObject pagememDy, long templateId, Map<String, Set<String>> map) {
        // Picks the default member for each member model. Models not listed, including accounts,
        // get no default.
        // Without a member object there is no dimension to read a default from.
        if (pagememDy == null) {
            return null;
        }
        switch (memberModel) {
            case "bcm_accountmembertree":
                return defaultAccount();
            case "bcm_audittrialmembertree":
                return defaultAuditTrail(disUtil, pagememDy, templateId, map);
            case "bcm_changetypemembertree":
                return defaultChangeType(disUtil, pagememDy, templateId, map);
            case "bcm_userdefinedmembertree":
                return defaultDefineMember(disUtil, pagememDy, templateId, map);
            case "bcm_icmembertree":
                return defaultICEntity(disUtil, pagememDy, templateId, map);
            case "bcm_processmembertree":
                return defaultProcess(disUtil, pagememDy, templateId, row);
            case "bcm_rulemembertree":
                return defaultRule(disUtil, pagememDy, templateId, map);
            case "bcm_scenemembertree":
                return defaultScence(disUtil, pagememDy, templateId, map);
            case "bcm_currencymembertree":
                return defaultCurrency(disUtil, pagememDy, templateId, row);
            case "bcm_datasortmembertree":
                return defaultDataSort(disUtil, pagememDy, templateId, map);
            case "bcm_mycompanymembertree":
                return getMyCompanyMember(pagememDy);
            default:
                return null;
        }
    }

    private DynamicObject defaultAccount() {
        return null;
    }

    private DynamicObject defaultScence(DistributionDetailsSpreadLogic disUtil,
                                        DynamicObject pagememDy, long templateId,
                                        Map<String, Set<String>> map) {
        // A member saved earlier for this dimension in this scheme and template takes precedence.
        // Otherwise the default scenario number from DimensionServiceHelper is used, but only if
        // it lies in the template range.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (col != null && !col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,dimension,name", new QFilter[]{filter});
        }else {
            return getDynamicObject(disUtil, pagememDy, templateId, "bcm_scenemembertree",
                    DimensionServiceHelper.getDefaultScenarioNumber(0L, templateId), map);
        }
    }

    private DynamicObject defaultProcess(DistributionDetailsSpreadLogic disUtil,
                                         DynamicObject pagememDy, long templateId, int row) {
        // The grid item at index 2 is disabled for this row, so the user cannot change the cell.
        // The default is the page member itself when its number is EIRpt, otherwise the model's
        // EIRpt member.
        String pageDimNum = pagememDy.getString("number");
        EntryGrid entry = this.getControl(entryentity);
        BasedataEdit cur = (BasedataEdit) entry.getItems().get(2);
        cur.setEnable("", false, row);
        if ("EIRpt".equals(pageDimNum)) {
            return pagememDy;
        } else {
            QFilter filter1 = new QFilter("number", "=", "EIRpt");
            QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(this.getPageCache().
                    get("modelid")));
            return BusinessDataServiceHelper.loadSingle("bcm_processmembertree",
                    "id,number,dimension,name", new QFilter[]{filter1, filter2});
        }
    }

    private DynamicObject defaultCurrency(DistributionDetailsSpreadLogic disUtil,
                                          DynamicObject pagememDy, long templateId, int row) {
        // Same pattern as defaultProcess, with DC as the fixed number: the grid item at index 2 is
        // locked for this row and the model's DC member is returned.
        String pageDimNum = pagememDy.getString("number");
        EntryGrid entry = this.getControl(entryentity);
        BasedataEdit cur = (BasedataEdit) entry.getItems().get(2);
        cur.setEnable("", false, row);
        if ("DC".equals(pageDimNum)) {
            return pagememDy;
        } else {
            QFilter filter1 = new QFilter("number", "=", "DC");
            QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(this.getPageCache().
                    get("modelid")));
            return BusinessDataServiceHelper.loadSingle("bcm_currencymembertree",
                    "id,number,dimension,name", new QFilter[]{filter1, filter2});
        }
    }

    private DynamicObject defaultAuditTrail(DistributionDetailsSpreadLogic disUtil,
                                            DynamicObject pagememDy, long templateId,
                                            Map<String, Set<String>> map) {
        // Same saved-selection lookup as getUserSelect. The fallback is EntityInput, if that
        // number lies in the range.
        QFBuilder builder = getPageDimSelectFilter(pagememDy.getLong("dimension.id"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,number,dimension,name", new QFilter[]{filter});
        } else {
            return getDynamicObject(disUtil, pagememDy, templateId, "bcm_audittrialmembertree", "EntityInput", map);
        }
    }


    private DynamicObject defaultChangeType(DistributionDetailsSpreadLogic disUtil,
                                            DynamicObject pagememDy, long templateId,
                                            Map<String, Set<String>> map) {
        // The saved selection wins. Otherwise getDynamicObject applies its change-type rules to
        // EndingBalance and YTD.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_changetypemembertree", "id," +
                    "number,dimension,name", new QFilter[]{filter});
        } else {
            return getDynamicObject(disUtil, pagememDy, templateId, "bcm_changetypemembertree",
                    "EndingBalance", map);
        }
    }

    private DynamicObject defaultICEntity(DistributionDetailsSpreadLogic disUtil,
                                          DynamicObject pagememDy, long templateId,
                                          Map<String, Set<String>> map) {
        // The saved selection wins. Otherwise ICNone is used, if it lies in the range.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,number,dimension,name", new QFilter[]{filter});
        } else {
            return getDynamicObject(disUtil, pagememDy, templateId, "bcm_icmembertree", "ICNone", map);
        }
    }

    private DynamicObject defaultRule(DistributionDetailsSpreadLogic disUtil,
                                      DynamicObject pagememDy, long templateId,
                                      Map<String, Set<String>> map) {
        // The saved selection wins. Otherwise PRCGAAP is used, if it lies in the range.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_rulemembertree", "id,number,dimension,name", new QFilter[]{filter});
        } else {
            return getDynamicObject(disUtil, pagememDy, templateId, "bcm_rulemembertree", "PRCGAAP", map);
        }
    }

    private DynamicObject defaultDataSort(DistributionDetailsSpreadLogic disUtil,
                                          DynamicObject pagememDy, long templateId,
                                          Map<String, Set<String>> map) {
        // The saved selection wins. Otherwise Actual is used, if it lies in the range.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_datasortmembertree", "id,number,dimension,name", new QFilter[]{filter});
        } else {
            return getDynamicObject(disUtil, pagememDy, templateId, "bcm_datasortmembertree",
                    "Actual", map);
        }
    }

    private DynamicObject defaultDefineMember(DistributionDetailsSpreadLogic disUtil,
                                              DynamicObject pagememDy, long templateId,
                                              Map<String, Set<String>> map) {
        // The saved selection wins. Otherwise the fallback number is the level-1 member's number
        // plus "None" in this dimension, so a level-1 member numbered C1 gives C1None. The number
        // stays empty when there is no such member.
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", "id,number," +
                    "dimension,name", new QFilter[]{filter});
        } else {
            QFilter filter1 = new QFilter("level", "=", 1);
            QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(this.getPageCache().
                    get("modelid")));
            QFilter filter3 = new QFilter("dimension.id", "=", pagememDy.getLong("dimension.id"));
            String noneNumber = "";
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree",
                    "id,number,dimension,name", new QFilter[]{filter1, filter2, filter3});
            if (dy != null) {
                noneNumber = dy.getString("number") + "None";
            }
            return getDynamicObject(disUtil, pagememDy, templateId,
                    "bcm_userdefinedmembertree", noneNumber, map);
        }
    }


    /**
     * Returns the saved selections for this dimension under the current model, scheme and
     * template. Callers use only the member of the first row.
     */
    private DynamicObjectCollection getUserSelect(long dimensionId) {
        QFBuilder builder = getPageDimSelectFilter(dimensionId);
        return QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
    }

    private DynamicObject getDynamicObject(DistributionDetailsSpreadLogic disUtil,
                                           DynamicObject pagememDy, long templateId,
                                           String memberModel, String number,
                                           Map<String, Set<String>> map) {
        // Collects the numbers in the template bound for this page member under memberModel in
        // map, and then decides which member to return from that bound.
        Long modelid = LongUtil.toLong(this.getPageCache().get(modelCacheKey));
        if (pagememDy != null) {
            long pageDimId = pagememDy.getLong("id");
            String pageDimNum = pagememDy.getString("number");
            // chooseMethodByRange expands the template's bound for this page member, in "parent"
            // mode, into a set of member numbers, which putAnyBound merges into map.
            Set<String> boundSet = disUtil.chooseMethodByRange(memberModel, DataCollectUtil.getMemberBound(pageDimId, templateId, modelid),
                    pageDimId, pageDimNum, String.valueOf(modelid), "parent");
            putAnyBound(boundSet, memberModel, map);
        }
        // Change-type rule: when both EndingBalance and YTD are in range, null is returned so the
        // user must choose. When exactly one is in range, that member is returned. When neither is
        // in range, the general check below applies.
        if ("bcm_changetypemembertree".equals(memberModel)) {
            if (map.get(memberModel).contains("EndingBalance") && map.get(memberModel).contains("YTD")) {
                return null;
            } else if (map.get(memberModel).contains("EndingBalance") && !map.get(memberModel).
                    contains("YTD")) {
                QFilter filter1 = new QFilter("model.id", "=", modelid);
                QFilter filter2 = new QFilter("number", "=", "EndingBalance");
                pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
                return pagememDy;
            } else if (!map.get(memberModel).contains("EndingBalance") && map.get(memberModel).
                    contains("YTD")) {
                QFilter filter1 = new QFilter("model.id", "=", modelid);
                QFilter filter2 = new QFilter("number", "=", "YTD");
                pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
                return pagememDy;
            }
        }
        // When the fallback number is in range, its member is loaded. If the template range holds
        // exactly one leaf, that leaf wins instead. For example, a range whose only leaf is X
        // returns X even when the number names another member. A number outside the range returns
        // null.
        if (map.get(memberModel).contains(number)) {
            QFilter filter1 = new QFilter("model.id", "=", modelid);
            QFilter filter2 = new QFilter("number", "=", number);
            pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
            filter1 = new QFilter("id", "in", getAllMemberByRange(memberModel));
            filter2 = new QFilter("isleaf", "=", "1");
            DynamicObject[] dys = BusinessDataServiceHelper.load(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
            if (dys.length == 1) {
                return dys[0];
            } else {
                return pagememDy;
            }
        }
        return null;
    }

    private DynamicObject getMyCompanyMember(DynamicObject pagememDy) {
        // My-company rows use only a saved selection and have no fixed fallback number.
        QFBuilder builder = getPageDimSelectFilter(pagememDy.getLong("dimension.id"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id," +
                    "number,dimension,name", new QFilter[]{filter});
        } else {
            return null;
        }
    }


    /**
     * Filters bcm_isspagedimselect by model, scheme, template and dimension. It needs schemeId as
     * a Long and templateId as a numeric string in the custom parameters.
     */
    private QFBuilder getPageDimSelectFilter(long dimensionId) {
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.add("scheme", "=", schemeId);
        builder.add("template", "=", Long.parseLong(templateId));
        builder.add("dimension", "=", dimensionId);
        return builder;
    }

    /**
     * A non-empty existing set absorbs the new numbers. Otherwise boundSet itself is stored, so
     * later merges into this model add to that same set object.
     */
    private void putAnyBound(Set<String> boundSet, String membermodel, Map<String, Set<String>> map) {
        if (map.get(membermodel) != null && map.get(membermodel).size() > 0) {
            map.get(membermodel).addAll(boundSet);
        } else {
            map.put(membermodel, boundSet);
        }
    }


    // 基础成员查询
    private Set<Long> getAllMemberByRange(String memberMdel) {
        // Unions the member ids in the range of every template page member whose dimension uses
        // memberMdel. For example, two page members of the same dimension with ranges {1,2} and
        // {2,3} give {1,2,3}.
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        String modelid = this.getPageCache().get(modelCacheKey);
        Set<Long> pks = new HashSet<>(16);
        DynamicObject dyy = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyy);
        for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
            if (pde.getDimension().getMemberEntityNumber().equals(memberMdel)) {
                for (Member member : pde.getMembers()) {
                    pks.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(memberMdel,
                            member.getId(), member.getScope(), String.valueOf(modelid), DetailTypeEnum.OTHERS));
                }
            }
        }
        // The permission filter applies only after beforeF7Select has cached a dimension id. Calls
        // made from loadData when the page is first filled therefore return the full range.
        if (StringUtils.isNotEmpty(this.getPageCache().get("addBeforeF7SelectListener"))) {
            Long dimId = LongUtil.toLong(this.getPageCache().get("addBeforeF7SelectListener").trim());
            pks = PermissionServiceImpl.getInstance(
                    Long.parseLong(modelid)).matchReadOrWritePermMembers(dimId, memberMdel, pks);
        }
        return pks;
    }

    // 属性都查询
    private Set<Long> getDProperty(DynamicObject property, Map<String, Set<String>> map) {
        // Resolves the ids of members that fall in the range of the property membprop, with the
        // bound from propbound. A non-empty result replaces any earlier entry for the same member
        // model in propertys, and its member numbers are merged into map.
        String modelid = this.getPageCache().get(modelCacheKey);
        int properBound = property.getInt("propbound");
        String membermodel = property.getString("pagepropdim.membermodel");
        long membpropid = property.getLong("membprop.id");
        new DistributionDetailsSpreadLogic();
        Set<Long> ids = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(membermodel,
                membpropid, property.getString("membprop.number"), properBound, modelid, DetailTypeEnum.OTHERS);
        if (ids.size() > 0) {
            propertys.put(membermodel, ids);
            putMemNumToMap(ids, membermodel, map);
        }
        return ids;
    }

    private void putMemNumToMap(Set<Long> ids, String membermodel, Map<String, Set<String>> map) {
        // Converts the ids into member numbers within the model, so that getDynamicObject can test
        // fallback numbers against property ranges as well.
        Set<String> boundSet = new HashSet<>(16);
        String modelid = this.getPageCache().get(modelCacheKey);
        QFilter filter1 = new QFilter("id", "in", ids);
        QFilter filter2 = new QFilter("model.id", "=", modelid);
        DynamicObjectCollection dcs = QueryServiceHelper.query(membermodel, "number", new QFilter[]{filter1, filter2});
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                boundSet.add(dy.getString("number"));
            }
            putAnyBound(boundSet, membermodel, map);
        }
    }

    private void savePageDimSelect() {
        // Replaces the stored selections: every record for this scheme and template is deleted,
        // then one record is written per row. Confirming with an edited grid therefore removes
        // selections for dimensions that are no longer listed.
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        List<DynamicObject> list = new ArrayList<>(10);
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        QFilter schemeQF = new QFilter("scheme", "=", schemeId);
        QFilter templateQF = new QFilter("template", "=", LongUtil.toLong(templateId));
        DeleteServiceHelper.delete("bcm_isspagedimselect", new QFilter[]{schemeQF, templateQF});
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                // Each row's member is assumed non-null, which the confirm path guarantees by
                // running checkNotNuLll first.
                DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject(
                        "bcm_isspagedimselect");
                // The dimension is resolved through DataCollectUtil.getDim from the member id and
                // the row's member entity, so the saved record matches what getPageDimSelectFilter
                // queries later.
                saveObj.set("dimension", DataCollectUtil.getDim(dy.getDynamicObject("member").getLong("id"),
                        dy.getString("pagedim")).getDynamicObject("dimension"));
                saveObj.set("member", dy.getDynamicObject("member").getLong("id"));
                saveObj.set("memnumber", dy.getDynamicObject("member").getString("number"));
                saveObj.set("template", templateId);
                saveObj.set("scheme", schemeId);
                saveObj.set("model", modelId);
                list.add(saveObj);
            }
            // All records share the bcm_isspagedimselect type, so the first record's type serves
            // the whole batch. The list is non-empty here because the collection is non-empty.
            SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
        }
    }

    @SuppressWarnings("unchecked")
    private void deserial() {
        // Each map is restored only when its cache key holds text. A missing key leaves the field
        // with its current value. An IOException is logged and stops the remaining restores.
        try {
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowToNumCacheKey))) {
                rowToNum = (Map<String, String>) JSONUtils.cast(this.getPageCache().get(rowToNumCacheKey),
                        HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowToNameCacheKey))) {
                rowToName = (Map<String, String>) JSONUtils.cast(this.getPageCache().get(rowToNameCacheKey),
                        HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(propertysCacheKey))) {
                propertys = (Map<String, Set<Long>>) JSONUtils.cast(this.getPageCache().get(propertysCacheKey),
                        HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(nameToMemCacheKey))) {
                nameToMem = (Map<String, String>) JSONUtils.cast(this.getPageCache().get(nameToMemCacheKey),
                        HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowEntityCacheKey))) {
                rowEntity = (Map<String, String>) JSONUtils.cast(this.getPageCache().get(rowEntityCacheKey),
                        HashMap.class);
            }
        } catch (IOException e) {
            log.error("io error", e);
        }
    }
}
