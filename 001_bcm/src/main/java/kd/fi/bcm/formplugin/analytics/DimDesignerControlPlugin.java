/*
 * Drives the dimension layout of a multidimensional analysis solution. It rebuilds page, row and
 * column panels from the solution that is serialized in the parent view's page cache. Page
 * dimensions get single-member F7 fields, and row and column dimensions get text fields that open
 * a modal multi-member picker. Users can drag dimensions between panels, and on confirm the layout
 * is written back into the solution and sent out as a command. Multi-field choices live in the
 * page cache under the field key (a JSON list) and under key+"Cache" (an "id;range[;isProp]"
 * string), and buildSaveDim reads them there. Drag swaps pass values through the EXCHANGE* cache
 * keys, which getDropElement writes and customEvent consumes.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * 多维分析维度设计页面插件类
 */
public class DimDesignerControlPlugin extends AbstractBaseFormPlugin implements DynamicPage, SubPage {

    /**
     * Set only in afterCreateNewData from the "model" custom parameter. buildUpdatePage,
     * setUpdateDimValue and registerTreeF7's callees read this field directly, while most other
     * methods call getModelId() instead.
     */
    private Long modelId;
    /**
     * Key in the parent view's page cache that holds the serialized solution.
     * getCurrentAnalyticsSolution throws a business exception when it is empty.
     */
    private static final String SOLUTION_SERIAL = "solution_serial";
    /**
     * Used both as the custom-parameter key for the model id and as the solution property that
     * updateSolution overwrites with that parameter.
     */
    private static final String model = "model";
    /**
     * Area signs. Inside each area, every element's sign is also the form field key that holds its
     * value, so getValue(sign) reads the member picked for it.
     */
    private static final String pagePanel = "pagepanel";
    private static final String rowPanel = "rowpanel";
    private static final String colPanel = "colpanel";
    /**
     * Names of the solution's entry collections. updateSolution and buildUpdatePage each pair one
     * of them with the matching area.
     */
    private static final String pageDim = "pagedim";
    private static final String rowDim = "rowdim";
    private static final String colDim = "coldim";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Puts a "true" flag under the same key that appears as the second argument of every
        // CommandParam this plugin builds.
        this.getPageCache().put("bcm_analyticssolutiondata", "true");
        // The cast assumes the caller passed the model id as a Long. A value of another type
        // raises ClassCastException here.
        this.modelId = (Long) this.getView().getFormShowParameter().getCustomParam(model);
        // Cached as a string. showMulTiF7 writes the same key again before it opens the picker.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.modelId));
        // The panels are built and their fields filled from the solution first. After that, a
        // single-member F7 is registered for every dimension key of the model.
        buildAllData();
        registerTreeF7();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered here. The multi-member text fields get this plugin as
        // their click listener in onGetControl.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String controlKey = e.getProperty().getName();
        if ("scenario".equals(controlKey)) { // 情景变更，清空期间成员
            DynamicPage dp = this;
            // The page may be null, and then nothing is cleared. The single "period" field and the
            // multi "periodmul" field are each cleared both in the model and in the matching page
            // element.
            Page page = dp.getPage(this.getPlugin().getView());
            if (page != null) {
                Element ele = page.findElementBySign("period");
                Element elemul = page.findElementBySign("periodmul");
                if (ele != null) {
                    this.getModel().setValue("period", null);
                    ele.setValue(this.getPageCache(), null);
                    this.getView().updateView("period");
                }
                if (elemul != null) {
                    // The multi field is cleared on the data entity itself, and the view is
                    // refreshed for it explicitly.
                    this.getModel().getDataEntity().set("periodmul", null);
                    elemul.setValue(this.getPageCache(), null);
                    this.getView().updateView("periodmul");
                }
                // Writes the page back so that the cleared element values are kept for later
                // getPage lookups.
                this.setPage(this.getView(), page);
            }
        } else {
            // For any other changed field whose key ends in "mul" (any case), the JSON member list
            // and the id string cached for it are dropped. buildSaveDim then finds no cached ids
            // for that field until the picker returns again.
            if (controlKey.toLowerCase(Locale.ENGLISH).endsWith("mul")) {
                getPageCache().remove(controlKey);
                getPageCache().remove(controlKey + "Cache");
            }
        }

    }

    /**
     * @Description 各种树形结构的F7初始化处理
     **/
    private void registerTreeF7() {
        // Every dimension key of the model is mapped to SingleF7TypeEnum.ROOT and handed to
        // initSingleMemberF7.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        Map<String, String> dimIgnoreCaseMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
        // When the model has no dimension map, no single-member F7 is initialised.
        if (dimIgnoreCaseMap != null) {
            asMapF7toType(Lists.newArrayList(dimIgnoreCaseMap.keySet()), SingleF7TypeEnum.ROOT, map);
            this.initSingleMemberF7(map);
        }
    }

    /**
     * @Description 事件处理
     **/
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // OK first logs a query operation against the parent view. It then either asks whether to
        // save (only when the form is flagged modified and parameter CM008 is on) or refreshes
        // straight away.
        if ("btn_ok".equals(key)) {
            boolean canSaveData = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008");
            // The operation log is written only when a parent view exists.
            if (this.getView().getParentView() != null) {
                OperationLogUtil.writeOperationLog(this.getView().getParentView(), OpItemEnum.APPLY.getName() + OpItemEnum.QUERY.getName(), OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(), Long.valueOf(getModelId()));
            }
            // The user's answer comes back to confirmCallBack under the id "btn_ok_cf".
            if (isModified() && canSaveData) {
                this.getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "DimDesignerControlPlugin_1", "fi-bcm-formplugin",
                        new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_ok_cf", this));
            } else {
                doRefresh();
            }
        } else {
            // Other clicks are expected from the multi-member text fields wired up in
            // onGetControl. The cast assumes that the element found by the clicked key is a
            // TextEditElement, whose stored dimension number is passed to the picker.
            if (getPage(this.getView()) != null) {
                Element c = getPage(this.getView()).findElementBySign(key);
                if (c != null) {
                    showMulTiF7(key, ((TextEditElement) c).getNumber());
                }
            }
        }
    }

    /**
     * When validation fails, a tip has already been shown and nothing is sent. Otherwise the
     * solution rebuilt from the current panels is serialized into a "dimdesigner" command.
     */
    private void doRefresh() {
        if (checkSaveContent()) {
            return;
        }
        DynamicObject solution = updateSolution();
        CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "dimdesigner", toByteSerialized(solution));
        sendMsg(this.getView(), commandParam);
    }

    /**
     * @Description 验证内容
     **/
    private boolean checkSaveContent() {
        // Row and column fields hold display text, so a blank value means no members were picked.
        // The members are set on the form's fields (closedCallBack, setValueByMembers, the page F7s),
        // never on the page elements, so the fields are read by the elements' signs.
        boolean isExitNullRowMember = this.getPage(this.getView()).findAreaBySign(rowPanel).getElementListList().stream().anyMatch(t -> StringUtils.isEmpty((String) this.getValue(t.getSign())));
        // Rows and columns each need at least one dimension, and every one of them needs a value.
        // The page panel may be empty, but each page dimension it holds needs a value.
        if (this.getPage(this.getView()).findAreaBySign(rowPanel).getElementListList().isEmpty() || isExitNullRowMember) {
            this.getView().showTipNotification(ResManager.loadKDString("请给行维选择维度成员！", "DimDesignerControlPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        boolean isExitNullColMember = this.getPage(this.getView()).findAreaBySign(colPanel).getElementListList().stream().anyMatch(t -> StringUtils.isEmpty((String) this.getValue(t.getSign())));
        if (this.getPage(this.getView()).findAreaBySign(colPanel).getElementListList().isEmpty() || isExitNullColMember) {
            this.getView().showTipNotification(ResManager.loadKDString("请给列维选择维度成员！", "DimDesignerControlPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        // Page fields hold member objects, not text, so null is the emptiness test here.
        boolean isExitNullPageMember = this.getPage(this.getView()).findAreaBySign(pagePanel).getElementListList().stream().anyMatch(t -> Objects.isNull(this.getValue(t.getSign())));
        if (isExitNullPageMember) {
            this.getView().showTipNotification(ResManager.loadKDString("请给页面维选择维度成员！", "DimDesignerControlPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        // false means the content is complete; true tells the caller to stop.
        return false;
    }


    /**
     * @Description 更新页面上的变化并返回当前方案对象
     **/
    private DynamicObject updateSolution() {
        // Starts from a new copy deserialized from the parent's cache. Only the audit fields, the
        // model and the three entry collections are overwritten from this form.
        DynamicObject so = getCurrentAnalyticsSolution();
        Date now = TimeServiceHelper.now();
        so.set("updateuserid", this.getUserId());
        so.set("updatetime", now);
        // The model comes from the show parameter, not from the modelId field.
        so.set(model, this.getView().getFormShowParameter().getCustomParam(model));
        // Each collection is rebuilt from the area's current elements. A dimension dragged to
        // another panel is therefore saved in that panel's collection.
        buildSaveDim(so, pageDim, pagePanel, "dimid", "menberid", "orderindex");
        buildSaveDim(so, rowDim, rowPanel, "rowdimid", "rowmenberid", "roworderindex");
        buildSaveDim(so, colDim, colPanel, "columndimid", "columnmenberid", "colorderindex");
        return so;
    }


    /**
     * Clears the entry collection and appends one row per element, in area order, with the order
     * index counting from 1. Page rows get the id of the member object in the field. Row and
     * column rows get the cached id string, e.g. "101;10,205;10;isProp", or null when nothing is
     * cached for that field.
     */
    private void buildSaveDim(DynamicObject obj, String dimPanel, String areaPanel, String dimIdName, String memberIdName, String orderIndexName) {
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
        dimCol.clear();
        int orderIndex = 1;
        for (Element e : getPage(this.getView()).findAreaBySign(areaPanel).getElementListList()) {
            DynamicObject dimMember = dimCol.addNew();
            String dimNumber;
            // Multi elements carry the dimension number separately because their sign has the
            // "mul" suffix. Single elements use their sign, which is the lowercased number, and
            // the lookup ignores case.
            if (e instanceof TextEditElement) {
                dimNumber = ((TextEditElement) e).getNumber();
            } else {
                dimNumber = e.getSign();
            }
            DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(this.getModelId(), dimNumber);
            dimMember.set(dimIdName, dim);
            dimMember.set(orderIndexName, orderIndex);
            orderIndex++;
            // A page field left null leaves the member id of its new row unset.
            if (pagePanel.equals(areaPanel)) {
                DynamicObject col = (DynamicObject) this.getValue(e.getSign());
                if (col != null) {
                    dimMember.set(memberIdName, col.getLong("id"));
                }
            } else {
                dimMember.set(memberIdName, this.getPageCache().get(e.getSign() + "Cache"));
            }
        }
    }


    /**
     * @Description 生成所有数据
     **/
    private void buildAllData() {
        // 生成更新页面的上的数据
        buildUpdatePage();
    }


    /**
     * @Description 获取当前分析方案对象
     **/
    private DynamicObject getCurrentAnalyticsSolution() {
        // Precondition: the form is opened from a parent view whose page cache holds the
        // serialized solution.
        String solutionSerial = this.getView().getParentView().getPageCache().get(SOLUTION_SERIAL);
        if (StringUtils.isEmpty(solutionSerial)) {
            throw new KDBizException(ResManager.loadKDString("无法获取父页面缓存方案数据", "DimDesignerControlPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        // The cast assumes the cached bytes hold a DynamicObject.
        return (DynamicObject) deSerializedBytes(solutionSerial);
    }


    /**
     * @Description 根据当前方案重建页面并填充维度成员
     **/
    private void buildUpdatePage() {
        DynamicObject so = getCurrentAnalyticsSolution();
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection(pageDim);
        DynamicObjectCollection rowDimList = so.getDynamicObjectCollection(rowDim);
        DynamicObjectCollection colDimList = so.getDynamicObjectCollection(colDim);
        // Each collection is sorted with the comparator SearchHelper builds for its order-index
        // key, so the elements are laid out in the order buildSaveDim numbered them.
        pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
        rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
        colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
        // Runs after sorting and before any area is built, receiving all three lists and the model
        // id.
        SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, this.modelId);
        Page page = new Page();
        buildUpdateAreaPanel(pageDimList, page, pagePanel, "dimid", "menberid");
        buildUpdateAreaPanel(rowDimList, page, rowPanel, "rowdimid", "rowmenberid");
        buildUpdateAreaPanel(colDimList, page, colPanel, "columndimid", "columnmenberid");
        // The page is stored before the fields are filled, because setUpdateDimValue finds the
        // areas again through getPage.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        DragUtil.allDrag(this.getView(), page);
        // The solution number and name are shown next to the panels.
        this.setValue("solutionnumber", so.getString("solutionnumber"));
        this.setValue("solutionname", so.getString("solutionname"));
        setUpdateDimValue(pagePanel);
        setUpdateDimValue(rowPanel);
        setUpdateDimValue(colPanel);
    }

    private void setUpdateDimValue(String areaPanel) {
        // Both maps are loaded again on each call, once per area.
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(this.modelId);
        Map<String, Long> numberAndDimIDMap = QueryDimensionServiceHelper.getNumberAndDimIDMap(this.modelId);
        for (Element e : getPage(this.getView()).findAreaBySign(areaPanel).getElementListList()) {
            // memList is the saved member string split on "," in buildUpdateAreaPanel.
            String[] memList = (String[]) e.getUserObject("memList");
            // An empty saved string splits into one empty entry, so this test skips fields that
            // have nothing saved.
            if (memList[0].length() > 0) {
                if (pagePanel.equals(areaPanel)) {
                    // The entity member is loaded from the member tree. When it has a parent, its
                    // number is rewritten in memory as parent number plus "_" plus own number,
                    // e.g. parent "P01" and member "E02" give "P01_E02". The result is then set as
                    // the field value.
                    if ("entity".equalsIgnoreCase(e.getSign())) {
                        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(memList[0]), "bcm_entitymembertree");
                        DynamicObject parent = org.getDynamicObject("parent");
                        if (parent != null) {
                            String code = parent.getString("number") + "_" + org.getString("number");
                            org.set("number", code);
                        }
                        this.setValue(e.getSign(), org);
                    } else {
                        // For other page dimensions, when the hide-default map has an entry with
                        // p1 true, its p2 is set instead of the saved id. buildUpdateAreaPanel
                        // hides those same fields.
                        Pair<Boolean, String> pair = (Pair) dimHideDefaultMap.get(numberAndDimIDMap.get(e.getSign()));
                        if (pair != null && pair.p1) {
                            this.setValue(e.getSign(), pair.p2);
                        } else {
                            // Page dimensions use only the first saved id.
                            this.setValue(e.getSign(), Long.valueOf(memList[0]));
                        }
                    }
                } else {
                    // Row and column fields resolve every saved entry into display text and cache
                    // entries.
                    setMultiIncludeValue(memList, e.getSign());
                }
            }
        }
    }

    /**
     * @Description 多选成员文本数据赋值
     **/
    private void setMultiIncludeValue(String[] memList, String dimNum) {
        // Strips the "mul" suffix, e.g. "accountmul" becomes "account", to get the number that
        // selects the member entity.
        String dim = dimNum.substring(0, dimNum.length() - 3);
        QFilter dimQFilter = null, propQFilter = null;
        QFilter modelQFilter = new QFilter("model", "=", this.getModelId());
        Map<String, String> scopeMap = new LinkedHashMap<>(memList.length);
        Map<String, Boolean> isPropMap = new LinkedHashMap<>(memList.length);
        for (String mem : memList) {
            // Each entry is "id", "id;range" or "id;range;isProp". For example, "301;10;isProp"
            // goes to the property-value filter, while "205" goes to the member filter with the
            // default scope.
            String[] temMem = mem.split(";");
            if (temMem.length == 3 && temMem[2].equals("isProp")) {
                QFilter qFilter = new QFilter("id", "=", LongUtil.toLong(temMem[0]));
                // The ids of each kind are OR-chained into one filter, which is started by the
                // first id of that kind.
                if (propQFilter == null) {
                    propQFilter = qFilter;
                } else {
                    propQFilter.or(qFilter);
                }
                isPropMap.put(temMem[0], true);
            } else {
                QFilter qFilter = new QFilter("id", "=", LongUtil.toLong(temMem[0]));
                if (dimQFilter == null) {
                    dimQFilter = qFilter;
                } else {
                    dimQFilter.or(qFilter);
                }
                isPropMap.put(temMem[0], false);
            }
            // "10" is the scope used when an entry has no range part.
            String scope = "10";
            if (temMem.length > 1) {
                scope = temMem[1];
            }
            // A repeated id overwrites the earlier scope but keeps its first position, because
            // LinkedHashMap keeps insertion order on re-put.
            scopeMap.put(temMem[0], scope);
        }

        // Members are read from the entity that the dimension number maps to, limited to this
        // model. Property values are appended from the property-value entity.
        DynamicObjectCollection col = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dim), "id,number,name", new QFilter[]{dimQFilter, modelQFilter});

        if (propQFilter != null) {
            DynamicObjectCollection prop = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name,propertyid,propertyid.number", new QFilter[]{propQFilter, modelQFilter});
            col.addAll(prop);
        }

        setValueByMembers(col, dimNum, scopeMap, isPropMap);
    }

    /**
     * Walks scopeMap rather than the query result, so the output follows the saved order and any
     * id that was not found is dropped. It writes the display text to the field, the JSON list to
     * cache[sign] and the id string to cache[sign+"Cache"].
     */
    private void setValueByMembers(DynamicObjectCollection col, String sign, Map<String, String> scopeMap, Map<String, Boolean> isPropMap) {
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> list = new ArrayList<>(16);
        StringBuilder idSb = new StringBuilder();
        Map<String, DynamicObject> memberMap = new HashMap<>(16);
        for (DynamicObject member : col) {
            memberMap.put(member.getString("id"), member);
        }
        for (Map.Entry<String, String> entry : scopeMap.entrySet()) {
            DynamicObject m = memberMap.get(entry.getKey());
            Boolean isProp = isPropMap.get(entry.getKey());
            if (m != null) {
                Map<String, String> map = new HashMap<>(16);
                map.put("id", m.getString("id"));
                map.put("number", m.getString("number"));
                map.put("name", m.getString("name"));
                String scope = scopeMap.get(m.getString("id"));
                map.put("scope", scope);
                if (!isProp) {
                    // Scope "10" shows "number name; ". Any other member scope appends the
                    // localized "的" and the range name, then ",". Property values are shown as
                    // ".propertynumber.valuenumber,".
                    if (RangeEnum.getRangeByVal(Integer.parseInt(scope)) == RangeEnum.VALUE_10) {
                        sb.append(m.getString("number")).append(' ');
                        sb.append(m.getString("name")).append(';').append(' ');
                    } else {
                        sb.append(m.getString("number")).append(' ').append(m.getString("name")).append(' ')
                                .append(ResManager.loadKDString("的", "DimDesignerControlPlugin_5", "fi-bcm-formplugin", new Object[0]))
                                .append(RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName()).append(',');
                    }
                    list.add(map);
                    // The id string is rebuilt in the same "id;scope[;isProp]," format that
                    // closedCallBack writes.
                    idSb.append(m.getString("id")).append(';').append(scope).append(',');
                } else {
                    map.put("pid", m.getString("propertyid"));
                    sb.append(".").append(m.getString("propertyid.number")).append(".").append(m.getString("number"))
                            .append(",");
                    list.add(map);
                    idSb.append(m.getString("id")).append(';').append(scope).append(';').append("isProp").append(",");
                }
            }
        }
        // When no member was found, nothing is written, so the earlier field value and caches
        // stay. The last character is then trimmed, e.g. "A1 Cash; " becomes "A1 Cash;" and
        // "205;10," becomes "205;10".
        if (sb.length() > 0 && idSb.length() > 0) {
            this.setValue(sign, sb.substring(0, sb.length() - 1));
            this.getPageCache().put(sign, SerializationUtils.toJsonString(list));
            this.getPageCache().put(sign + "Cache", idSb.substring(0, idSb.length() - 1));
        }
    }

    /**
     * @Description 添加数据到页面上
     **/
    private void buildUpdateAreaPanel(DynamicObjectCollection pageDimList, Page page, String areaPanel, String dimIdName, String memIdName) {
        // A new area is built for each call and added to the page at the end.
        Area area = new Area(areaPanel);
        Style sl = SearchHelper.getStyle(); // 面板内共用一个style
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(this.getModelId());
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject(dimIdName);
            // Entries without a dimension are skipped and produce no element.
            if (dim == null)
                continue;
            String number = dim.getString("number");
            Element f7;
            // 页面维使用单选F7，行列维使用多选文本
            if (pagePanel.equals(areaPanel)) {
                // The page sign is the lowercased dimension number. Row and column signs add
                // "mul", e.g. "Account" becomes "accountmul", and they keep the number itself for
                // the picker and for saving.
                f7 = new BaseEditElement(dim.getString("shortnumber"), number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));
                ((BaseEditElement) f7).setDisplayProp("number,name");
            } else {
                f7 = new TextEditElement(dim.getString("shortnumber"), number.toLowerCase(Locale.ENGLISH) + "mul", DimEntityNumEnum.getEntieyNumByNumber(number));
                ((TextEditElement) f7).setNumber(number);
            }
            // The raw member string is kept on the element for setUpdateDimValue.
            String mem = obj.getString(memIdName);
            String[] memList = mem.split(",");
            f7.addUserObject("memList", memList);
            // The dimension id is copied over when getDropElement rebuilds a dragged element.
            f7.addUserObject("id", dim.getLong("id"));
            f7.setLabelWidth(new LocaleString("30px"));
            f7.setHeight(new LocaleString("28px"));
            f7.setStyle(sl);
            f7.setWidth(new LocaleString("260px"));
            f7.setFontSize(12);
            f7.setFieldTextAlign("left");
            Pair<Boolean, String> pair = dimHideDefaultMap.get(dim.getLong("id"));
            // A page field whose dimension has p1 true in the hide-default map is hidden, and
            // setUpdateDimValue fills it with the default.
            if (pagePanel.equals(areaPanel) && pair != null && pair.p1) {
                getView().setVisible(false, new String[]{number.toLowerCase(Locale.ENGLISH)});
            }
            area.addElement(f7);
        }
        page.addArea(area);
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // For page elements whose sign ends in "mul", this supplies a TextEdit bound to this model
        // and view, with this plugin as its click listener. Clicks on those fields therefore reach
        // click() and open the picker.
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null) {
                String sign = c.getSign();
                if (sign.toLowerCase(Locale.ENGLISH).endsWith("mul")) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(e.getKey());
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    edit.addClickListener(this);
                    e.setControl(edit);
                }
            }
        }
        // Every control request passes through here, but only "period" gets the fuzzy-search
        // permission filter.
        handleMemberAuthorityFilter(e, "period");
    }

    /**
     * Acts only on BasedataEditSingleMemberF7 controls whose key is one of f7Keys.
     */
    private void handleMemberAuthorityFilter(OnGetControlArgs e, String... f7Keys) {
        Control control = e.getControl();
        // 指定的单选成员F7添加模糊搜索权限过滤
        if (control instanceof BasedataEditSingleMemberF7 && Arrays.asList(f7Keys).contains(e.getKey())) {
            ((BasedataEditSingleMemberF7) control).addBasedataFuzzySearchListener((BasedataFuzzySearchEvent event) -> {
                // The first column of each fuzzy-search row is read as a member id. Rows are kept
                // only when that id is in the model's read-or-write permitted set for the
                // dimension that the lowercase key maps to.
                List<Object> queryData = event.getQueryData();
                long fModelId = this.getModelId();
                SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(e.getKey());
                Set<Long> ids = new HashSet<>(queryData.size());
                queryData.stream().forEach(data -> ids.add(ConvertUtil.convertObjToLong(((List) data).get(0))));
                Set<Long> permission = PermissionServiceImpl.getInstance(fModelId).matchReadOrWritePermMembers(DimensionUtil.getIdByNum("bcm_dimension", fModelId, entityEnum.getNumber()), entityEnum.getMemberTreemodel(), ids);
                queryData = queryData.stream().filter(data -> permission.contains(ConvertUtil.convertObjToLong(((List) data).get(0)))).collect(Collectors.toList());
                event.setQueryData(queryData);
            });
        }
    }

    /**
     * @Description 设置单选成员F7的自定义参数
     **/
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // Gives each single-member F7 the same fixed custom parameters, including its origin
        // "DimDesignerControlPlugin".
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "false");
        customParam.put("showCurrencyPC", "true");
        customParam.put("from", "DimDesignerControlPlugin");
        f7.setCustomData(customParam);
    }

    /**
     * @Description 弹出多选F7
     **/
    @SuppressWarnings("unchecked")
    private void showMulTiF7(String key, String number) {
        // 参数设置
        FormShowParameter para = new FormShowParameter();
        // 读取维度
        DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
        // 多选成员F7表单
        para.setFormId("bcm_mulmemberf7base_tem");
        // 弹出框显示
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        Map<String, Object> params = new HashMap<>(16);
        // The picker gets the dimension's sequence from DimensionMsgCache as a string, together
        // with the field key, the model id and fixed option flags.
        params.put("dimension", String.valueOf(dmc.getSeq(number)));
        params.put("sign", key);
        params.put("isUpDownBtn", true);
        params.put("isExchangeRate", "1"); // 是否勾选汇率
        params.put("isfromDimDesigner", "true");// 标识来自维度设计页面
        params.put("f7modelId", this.getModelId());
        para.setCustomParams(params);
        para.setCustomParam("isincludeorg", ResManager.loadKDString("合并录入,个别报表,合并报表", "DimDesignerControlPlugin_7", "fi-bcm-formplugin", new Object[0]));
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "DimDesignerControlPlugin_8", "fi-bcm-formplugin", new Object[0]), dmc.getName(number)));
        // 设置返回事件
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        // The callback's action id is the field key, so closedCallBack knows which field to fill.
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        // The action id is the field key passed by showMulTiF7.
        String key = cb.getActionId();
        // With no return data, the field and both of its caches are left unchanged.
        if (cb.getReturnData() != null) {
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            //弹窗多选，选中的多成员
            StringBuilder displayText = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(doc.size());
            Object[] ids = new Object[doc.size()];
            StringBuilder idStr = new StringBuilder();
            String id; // 对应的id
            int range; // 待选添加范围
            String number; // 成员编码
            String name; // 成员名称
            String mid; // 属性Id
            boolean isProp = false;//是否含有属性值标识，需要添加isProp标识
            for (int i = 0; i < doc.size(); i++) {
                DynamicObject obj = doc.get(i);
                // Returned rows are read by position: 2 is the number, 3 the name, 4 the id, 5 the
                // range and 6 the property id.
                id = obj.getString(4);
                range = obj.getInt(5);
                number = obj.getString(2);
                name = obj.getString(3);
                mid = obj.getString(6);
                ids[i] = id;
                Map<String, String> map = new HashMap<>(8);
                map.put("id", id);
                map.put("scope", String.valueOf(range));
                map.put("number", number);
                map.put("name", name);
                map.put("pid", mid);
                // Each row is a property value when it carries a property id, a member otherwise.
                isProp = StringUtils.isNotEmpty(mid);
                if (!isProp) {
                    // Static and dynamic list ranges show "name_" followed by the localized list
                    // label.
                    RangeEnum rangeByVal = RangeEnum.getRangeByVal(range);
                    if (rangeByVal == RangeEnum.VALUE_10000) {
                        displayText.append(name);
                        displayText.append("_");
                        displayText.append(ResManager.loadKDString("静态列表,", "DimDesignerControlPlugin_12", "fi-bcm-formplugin", new Object[0]));
                    } else if (rangeByVal == RangeEnum.VALUE_20000) {
                        displayText.append(name);
                        displayText.append("_");
                        displayText.append(ResManager.loadKDString("动态列表,", "DimDesignerControlPlugin_11", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        if (rangeByVal == RangeEnum.VALUE_10) {
                            displayText.append(number).append(' ');
                            displayText.append(name).append(';').append(' ');
                        } else {
                            displayText.append(number).append(' ').append(name).append(ResManager.loadKDString("的", "DimConfigControlPlugin_6", "fi-bcm-formplugin", new Object[0])).append(rangeByVal.getName()).append(';').append(' ');
                        }
                    }
                } else {
                    // Each property row loads its value record to show
                    // ".propertynumber.valuenumber,".
                    DynamicObject property = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(id), "bcm_definedpropertyvalue");
                    displayText.append(".").append(property.getString("propertyid.number")).append(".").append(property.getString("number")).append(",");
                }
                list.add(map);
                // Each selected member is stored as "id;range," and each property value as
                // "id;range;isProp,". This is the same format that setMultiIncludeValue splits on
                // ";" when the solution is reloaded.
                idStr.append(id).append(';').append(range).append(',');
                if (isProp) {
                    // For example, "301;10," becomes "301;10;isProp,".
                    idStr.deleteCharAt(idStr.lastIndexOf(","));//删除最后一个字符,替换为;isProp,
                    idStr.append(';').append("isProp").append(',');
                }
            }
            // An empty selection stores a single space as the field text and an empty id string.
            if (displayText.length() <= 0 || "null".equals(displayText.toString()) || "".equals(displayText.toString())) {
                this.getModel().setValue(key, " ");
            } else {
                // Drops the last character, e.g. "A1 Cash; B2 Bank; " becomes "A1 Cash; B2 Bank;".
                this.getModel().setValue(key, displayText.substring(0, displayText.length() - 1));
            }
            this.getPageCache().put(key, SerializationUtils.toJsonString(list));
            if (displayText.length() <= 0 || "null".equals(displayText.toString()) || "".equals(displayText.toString())) {//重新设置为空
                this.getPageCache().put(key + "Cache", "");
            } else {
                // Drops the trailing comma, e.g. "101;10,205;10," becomes "101;10,205;10".
                this.getPageCache().put(key + "Cache", idStr.substring(0, idStr.length() - 1));
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Hands the form a clone of the original entity type, so changes to this form's type
            // touch only the clone.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        try {
            // On "drop", the element is moved first. If the move succeeded, the page is restyled,
            // redrawn, stored and made draggable again. After that, any value cached for the
            // exchange is applied to the new field.
            if ("drop".equals(name)) {
                String eventArgs = e.getEventArgs();
                Page page = this.getPage(this.getView());
                boolean rebuildPageState = rebuildPage(page, eventArgs);
                if (rebuildPageState) {
                    setStyle(page, SearchHelper.getStyle());
                    page.updatePage(this.getView());
                    this.setPage(this.getView(), page);
                    DragUtil.allDrag(this.getView(), page);
                }
                // 交换数据
                String exchange = getPageCache().get("EXCHANGE");
                // EXCHANGE is written by getDropElement during rebuildPage. It is absent when the
                // scenario move was refused before the drop element was built.
                if (exchange != null) {
                    String[] msg = DragUtil.translateMessage(eventArgs);
                    // msg[1] is the sign of the dragged element.
                    String sign = msg[1];
                    // 如果多拖多，兼容弹窗多选框
                    if ((getPageCache().get("EXCHANGE_MUL_VALUE_CACHE") != null)
                            && (getPageCache().get("EXCHANGE_MUL_VALUE") != null) && exchange.equals("MulToMul")) {
                        setValue(sign, getPageCache().get("EXCHANGE_MUL_ELEMEMT_VALUE"));
                        getPageCache().put(sign + "Cache", getPageCache().get("EXCHANGE_MUL_VALUE_CACHE"));
                        getPageCache().put(sign, getPageCache().get("EXCHANGE_MUL_VALUE"));
                        getView().updateView(sign);
                    } else { // 多拖单不能兼容弹窗多选框
                        String memberId = getPageCache().get("EXCHANGE_VALUE");
                        if (memberId != null) {
                            // The single id becomes one entry with the default scope, resolved
                            // into the sign+"mul" field.
                            if (exchange.equals("SingleToMul")) { //单拖多
                                String[] memList = new String[]{memberId};
                                setMultiIncludeValue(memList, sign + "mul");
                            } else if (!exchange.equals("SingleToSingle")) { // 多拖单
                                // A multi-to-single move strips "mul" from the sign. A null
                                // memberId, as when the first entry was a property value, leaves
                                // the field unset.
                                String newSign = sign.substring(0, sign.length() - 3);
                                setValue(newSign, memberId);
                            } else { // 单拖单
                                setValue(sign, memberId);
                            }
                        }
                    }
                    // All exchange keys are cleared so the next drop starts clean.
                    getPageCache().remove("EXCHANGE");
                    getPageCache().remove("EXCHANGE_VALUE");
                    getPageCache().remove("EXCHANGE_MUL_VALUE");
                    getPageCache().remove("EXCHANGE_MUL_VALUE_CACHE");
                    getPageCache().remove("EXCHANGE_MUL_ELEMEMT_VALUE");
                    // Both the old and the new field keys are refreshed, because the element
                    // changed kind.
                    if (exchange.equals("MulToSingle")) {// 多拖单
                        getView().updateView(sign.substring(0, sign.length() - 3));
                        getView().updateView(sign);
                    } else if (exchange.equals("SingleToMul")) { //单拖多
                        getView().updateView(sign);
                        getView().updateView(sign + "mul");
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in the drop is logged and not rethrown.
            log.error("维度f7拖拽异常，不能移动，至少保留一个维度。", ex);
        }
    }


    /**
     * @Description 重新移动页面元素
     **/
    private boolean rebuildPage(Page page, String command) {
        // msg[0] is the sign of the drop target and msg[1] the sign of the dragged element.
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) (Object) page.seaechSign(msg[1]);
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();
        boolean targetIsArea = true;
        Area targetArea;
        if (target instanceof Area) { // 拖到了Area上面，把元素加到最后一位
            targetArea = (Area) target;
        } else { // 拖到了Element上面，把元素加到Element匹配的位置
            targetArea = ((Element) (Object) target).getArea();
            targetIsArea = false;
        }
        String sourceAreaSign = sourceArea.getSign();
        String targetAreaSign = targetArea.getSign();
        // Only a scenario move from the page panel to rows or columns is refused.
        boolean canDrop = checkScenarioCanDrop(dropSign, sourceAreaSign, targetAreaSign);
        if (canDrop) {
            // Built before removal. getDropElement also caches the exchange values and builds an
            // element of the kind the target area uses.
            Element dropElement = getDropElement(targetArea, source);
            // Removed from both areas, so a move within one area does not leave a duplicate.
            targetArea.removeElememt(dropSign);
            sourceArea.removeElememt(dropSign);
            // For example, moving the only row dimension to the columns would leave rows empty, so
            // a tip is shown and false is returned.
            if (sourceArea.getElementListList().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("不能移动，至少保留一个维度", "DimDesignerControlPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            // 清空成员内容
            this.setValue(dropSign, null);
            if (targetIsArea) {
                targetArea.addElement(dropElement);
            } else {
                // The index is taken after removal, so the dropped element is inserted just before
                // the target element.
                int i = targetArea.getElementListList().indexOf(target);
                dropElement.setArea(targetArea);
                targetArea.getElementListList().add(i, dropElement);
            }
            return true;
        }
        return false;
    }

    private boolean checkScenarioCanDrop(String sign, String sourcePanel, String targetPanel) {
        // Blocks only the scenario dimension moving from the page panel to rows or columns. Every
        // other move is allowed.
        if ((pagePanel.equals(sourcePanel)
                && (rowPanel.equals(targetPanel) || colPanel.equals(targetPanel))) && "scenario".equals(sign)) {
            this.getView().showTipNotification(ResManager.loadKDString("情景维度不能移动至行列维上。", "DimDesignerControlPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * @Description 根据拖放目标区域生成要放置的元素，并缓存交换的成员值
     **/
    private Element getDropElement(PageBasicInfo tar, Element sou) {
        String number = sou.getSign();
        // 拖动交换的成员值
        if (this.getValue(number) != null) {
            String memberId = null;
            // For a multi source, the whole JSON list, the id string and the display text are
            // cached. The first entry's id becomes the single value unless that entry is a
            // property value (non-empty "pid"), in which case it becomes null.
            if (number.endsWith("mul")) {
                if (this.getPageCache().get(number) != null) {
                    List<?> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(number), Map.class);
                    if (list != null && !list.isEmpty()) {
                        this.getPageCache().put("EXCHANGE_MUL_VALUE", this.getPageCache().get(number));// 缓存起来
                        this.getPageCache().put("EXCHANGE_MUL_VALUE_CACHE", this.getPageCache().get(number + "Cache"));//缓存起来
                        this.getPageCache().put("EXCHANGE_MUL_ELEMEMT_VALUE", this.getValue(number).toString());//缓存起来
                        Map<String, String> map = (Map) list.get(0);
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(map.get("pid"))) {
                            memberId = null;//属性值转单值变为空
                        } else {
                            memberId = map.get("id");
                        }
                    }
                }
            } else {
                DynamicObject value = (DynamicObject) this.getValue(number);
                if (value != null) {
                    memberId = value.getString("id");
                }
            }
            // EXCHANGE_VALUE is written even when it is null.
            this.getPageCache().put("EXCHANGE_VALUE", memberId);
        }
        Style style = SearchHelper.getStyle();
        // On the page panel, a multi source becomes a single F7 with "mul" stripped, e.g.
        // "accountmul" becomes "account". A single source is returned unchanged.
        if (tar.getSign().equals(pagePanel)) {
            if (sou instanceof TextEditElement) {
                number = number.substring(0, number.length() - 3);
                BaseEditElement f7 = new BaseEditElement(sou.getName(), number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));
                f7.addUserObject("id", sou.getUserObject("id"));
                f7.setWidth(new LocaleString("260px"));
                f7.setHeight(new LocaleString("28px"));
                f7.setLabelWidth(new LocaleString("30px"));
                f7.setStyle(style);
                f7.setFontSize(12);
                f7.setFieldTextAlign("left");
                f7.setDisplayProp("number,name");
                getPageCache().put("EXCHANGE", "MulToSingle");
                return f7;
            } else {
                //单拖单
                getPageCache().put("EXCHANGE", "SingleToSingle");
                return sou;
            }
        } else {//行列panel放置数据
            // Row and column targets always get a new text element with a "mul" sign. EXCHANGE
            // records whether the source was single or multi.
            if (number.endsWith("mul")) {
                number = number.substring(0, number.length() - 3);
            }
            if (sou instanceof BaseEditElement) {
                getPageCache().put("EXCHANGE", "SingleToMul");
            } else {
                getPageCache().put("EXCHANGE", "MulToMul");
            }
            TextEditElement exp_org = new TextEditElement(sou.getName(), number.toLowerCase(Locale.ENGLISH) + "mul", DimEntityNumEnum.getEntieyNumByNumber(number));
            exp_org.setNumber(number);
            exp_org.setWidth(new LocaleString("260px"));
            exp_org.setHeight(new LocaleString("28px"));
            exp_org.setLabelWidth(new LocaleString("30px"));
            exp_org.addUserObject("id", sou.getUserObject("id"));
            exp_org.setStyle(style);
            exp_org.setFontSize(12);
            exp_org.setFieldTextAlign("left");
            exp_org.setValue(getPageCache(), sou.getValue(getPageCache()));
            return exp_org;
        }
    }

    /**
     * @Description 重新设置所有元素的样式
     **/
    private void setStyle(Page page, Style sl) {
        // Gives every element in every area the same style object.
        page.getAreaList().forEach(a -> {
            a.getElementListList().forEach(e -> {
                e.setStyle(sl);
            });
        });
    }


    @Override
    public void dealMsg(CommandParam com) {
        // Two operations are handled. "setModified" caches the Boolean in the first parameter as
        // the modified flag, and "refresh" runs the same validation and send as OK.
        if ("setModified".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
        } else if ("refresh".equals(com.getOperation())) {
            doRefresh();
        }
    }

    /**
     * @Description 设置页面的修改状态并通知维度设计页面
     **/
    private void setModified(boolean isModified) {
        // Caches the flag and sends the same flag to the peer page as a "setModified" command.
        cacheTrueOrFalseFlag("is_modify", isModified);
        CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "setModified", isModified);
        sendMsg(this.getView(), commandParam);
    }

    /**
     * @Description 判断当前页面是否是修改状态
     **/
    private boolean isModified() {
        // Counts as modified only when parameter CM008 is on and the cached flag is true.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008");
        return canSaveData && isTrueFlagInCache("is_modify");
    }

    /**
     * @Description 消息提示框回调事件
     **/
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "btn_ok_cf":
                // Yes checks permission for "btn_savedata" on the solution data, then asks the
                // peer to save and refresh. Any other answer refreshes directly.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    checkPerm("btn_savedata", "bcm_analyticssolutiondata");
                    CommandParam commandParam = new CommandParam("bcm_analyticsdimdesign", "bcm_analyticssolutiondata", "savedataAndRefresh");
                    sendMsg(this.getView(), commandParam);
                } else {
                    doRefresh();
                }
                // The modified flag is cleared and sent on either answer.
                setModified(false);
                break;
            default:
                break;
        }
    }
}
