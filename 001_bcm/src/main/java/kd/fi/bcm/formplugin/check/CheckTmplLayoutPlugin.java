/*
 * Lets a user arrange the columns of a model's check-template layout into a shown area and a
 * hidden area by drag and drop. It previews the shown order as a spreadsheet header and saves the
 * result to bcm_checktmpllayout. On creation the layout record is regenerated if needed, then
 * loaded and split into the two areas by isshow and sortorder, and the column-name map is cached
 * in the page cache as columMap. Each drop is parsed, validated by checkParameter and applied by
 * setTheDisplay, which rebuilds the whole page, and the preview is then refreshed. Confirm writes
 * each column's area and position back as isshow and sortorder.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

public class CheckTmplLayoutPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    /**
     * Columns that may never go into the hidden area; checkParameter rejects any drop that would
     * hide them and shows a tip.
     */
    private static final List<String> mustShowList = Collections.unmodifiableList(Arrays.asList("checktmpl", "entity", "myentity", "oppositeentity", "entryaccount", "cvtdifmoney", "entryocmoney"));

    /**
     * Columns that can be neither the moved column nor the drop target when a column is dropped
     * onto another column.
     */
    private static final List<String> unchangeOrderList = Collections.unmodifiableList(Arrays.asList("checktmpl", "entity", "myentity"));

    /**
     * group0 to group3 are column families that getDefaultIndexInArea uses to place a column next
     * to a relative from the same family; group1 and group2 also decide where oppositeentity lands
     * when it is moved downward.
     */
    private static final List<String> group0 = Collections.unmodifiableList(Arrays.asList("entryaudittrail", "entrychangetype", "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6"));

    private static final List<String> group1 = Collections.unmodifiableList(Arrays.asList("entryocmoney", "entryecmoney", "entrycvtpath", "entrycvtmoney", "entrydccvtmoney"));

    private static final List<String> group2 = Collections.unmodifiableList(Arrays.asList("entryelimmoney", "entryelimdcmoney"));

    private static final List<String> group3 = Collections.unmodifiableList(Arrays.asList("adjustnumber", "isautoelim", "diffmode", "difftype", "status", "modifier", "modifytime", "mark"));

    /**
     * Sign of the hidden area; it also arrives as the drop target when a column is dropped onto
     * the area itself rather than onto another column.
     */
    private static final String HIDE = "hide";

    private static final String SHOW = "show";

    /**
     * Key of the spreadsheet preview control, also returned by getSpreadKey.
     */
    private static final String spreadKey = "layout_view";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id must be passed as a Long custom parameter; if it is missing, toString
        // throws a NullPointerException.
        Long model = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", model.toString());
        // initializeData runs first so that getDimensionDyn below loads a layout that already
        // matches the model's dimensions.
        this.initializeData();
        DynamicObject dimen = this.getDimensionDyn();
        if (dimen != null) {
            QFilter query = new QFilter("model", "=", model);
            QFilter query2 = new QFilter("issysdimension", "=", "0");
            DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped", new QFilter[]{ query, query2 }, "fieldmapped");
            // Maps the column sign of each non-system dimension (entry plus its mapped field) to
            // that dimension's name; Collectors.toMap throws if two dimensions share a mapped
            // field.
            Map<String, String> dimMap = dimensionCollection.stream().collect(Collectors.toMap(e1 -> "entry" + e1.getString("fieldmapped"), e2 -> e2.getString("name")));
            DynamicObjectCollection dy = dimen.getDynamicObjectCollection("entryentity");
            if (BlackListUtils.hasFeatureInCm("CMTra")) {
                // With the CMTra feature, the tenth entry row is removed from this in-memory
                // collection only, so its column appears in neither area and nothing is saved
                // here.
                dy.remove(9);
            }
            // Maps column sign to display name; it is cached below so that later drop requests can
            // rebuild labels and tip texts without reloading.
            Map<String, String> collect = dy.stream().collect(Collectors.toMap(p1 -> p1.getString("columnnumber"), p2 -> CheckHelper.getColumnNameByColumnSign(p2.getString("columnnumber"), dimMap)));
            // Both lists follow the stored sortorder, which the confirm button writes as the index
            // within each area.
            List<String> show = dy.stream().filter(p1 -> p1.getBoolean("isshow")).sorted(Comparator.comparing(p -> p.getInt("sortorder"))).map(p1 -> p1.getString("columnnumber")).collect(Collectors.toList());
            List<String> hide = dy.stream().filter(p1 -> !p1.getBoolean("isshow")).sorted(Comparator.comparing(p -> p.getInt("sortorder"))).map(p1 -> p1.getString("columnnumber")).collect(Collectors.toList());
            getModel().setValue("radiogroup", dimen.getString("iscompany"));
            // getItems fills in each element's text, keyed by column sign, after the areas are
            // built.
            addItems(hide, show, SHOW, HIDE);
            getItems(collect);
            getControl(SHOW).setDroppable(true);
            getControl(HIDE).setDroppable(true);
            getPageCache().put("columMap", ObjectSerialUtil.toByteSerialized(collect));

        }
        // The preview is refreshed even when no layout was found.
        this.refreshSpread();
    }

    private void getItems(Map<String, String> collect) {
        for (Map.Entry<String, String> entry : collect.entrySet()) {
            getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);
    }

    /**
     * Rebuilds the whole page from scratch: shows goes into the area signed isShow, hides into the
     * area signed isHide, and the page is stored on the view, rendered, and all its elements made
     * draggable. setTheDisplay passes its destination list as shows, so the parameter names match
     * the areas only for moves into the shown area.
     */
    private void addItems(List<String> hides, List<String> shows, String isShow, String isHide) {

        Page page = new Page();
        page.addArea(getArea(shows, isShow));
        page.addArea(getArea(hides, isHide));
        setPage(getView(), page);
        page.updatePage(getView());
        DragUtil.allDrag(getView(), page);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        // On confirm, the current element order of each area becomes the saved layout; the form
        // then closes whether or not a layout exists.
        if ("btn_confirm".equals(key)) {
            DynamicObject dimensionDyn = getDimensionDyn();
            if (dimensionDyn != null) {
                DynamicObjectCollection dy = dimensionDyn.getDynamicObjectCollection("entryentity");
                List<String> hide = getCommonElementEntity(HIDE);
                List<String> show = getCommonElementEntity(SHOW);
                dimensionDyn.set("iscompany", getModel().getValue("radiogroup"));
                // sortorder is the index within the column's own area, so shown and hidden columns
                // each count from zero; rows whose column is in neither area keep their stored
                // values.
                dy.forEach(e -> {
                    if (hide.contains(e.getString("columnnumber"))) {
                        e.set("isshow", false);
                        e.set("sortorder", hide.indexOf(e.getString("columnnumber")));
                    } else if (show.contains(e.getString("columnnumber"))) {
                        e.set("isshow", true);
                        e.set("sortorder", show.indexOf(e.getString("columnnumber")));
                    }
                });
                SaveServiceHelper.save(new DynamicObject[]{dimensionDyn});
            }
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The radio value feeds the header configuration, so the preview must be redrawn when it
        // changes.
        if ("radiogroup".equalsIgnoreCase(e.getProperty().getName())) {
            refreshSpread();
        }

    }

    /**
     * Creates one fixed-width text element per sign in list order, so the area order mirrors the
     * list; getCommonElementEntity later reads that order back.
     */
    private Area getArea(List<String> collect, String key) {
        Area area = new Area(key);
        collect.forEach(e -> {
            TextEditElement text = new TextEditElement("", e, "entity");
            text.setShowLabel(false);
            text.setEditStyle(0);
            text.setFieldStyle(2);
            text.setFieldTextAlign("center");
            text.setTextAlign("left");
            text.setWidth(new LocaleString("130px"));
            text.setFontSize(13);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("5px");
            margin.setLeft("5px");
            margin.setTop("20px");
            margin.setBottom("10px");
            style.setMargin(margin);
            text.setStyle(style);
            area.addElement(text);

        });

        return area;
    }

    /**
     * Makes sure the model has a current layout record. If none exists, one is inserted. If one
     * exists but lacks a system-dimension column, needs its OC columns updated, or lacks
     * ocdiffmoney while OC is on, every layout of the model is deleted and regenerated, which
     * discards the user's ordering.
     */
    private void initializeData() {
        DynamicObject dy = getDimensionDyn();
        Long modle = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (null != dy) {
            // Expected columns for the system dimensions, built like the other dimension signs:
            // entry plus the mapped field.
            List<String> don = CheckHelper.getSysDimension(modle).stream().map(e -> "entry" + e.getString("fieldmapped")).collect(Collectors.toList());
            List<String> collect = dy.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("columnnumber")).collect(Collectors.toList());
            // 存量的模型进行ocdiffmoney字段的新增
            boolean isNeedAddOcDiffMoney = CheckHelper.isOpenOC(modle) && !collect.contains("ocdiffmoney");
            if (!collect.containsAll(don) || CheckHelper.isNeedUpdateOCColum(modle) || isNeedAddOcDiffMoney) {
                QFilter qf = new QFilter("model", "=", modle);
                DeleteServiceHelper.delete("bcm_checktmpllayout", qf.toArray());
                CheckHelper.insertionUsing(modle);
            }
        } else {
            CheckHelper.insertionUsing(modle);
        }
    }

    /**
     * Reloads the layout of the current model on every call, so it sees the latest saved or
     * regenerated data; only the first match is used, and null means none exists.
     */
    private DynamicObject getDimensionDyn() {
        Long modle = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFilter qf = new QFilter("model", "=", modle);
        DynamicObject[] dy = BusinessDataServiceHelper.load("bcm_checktmpllayout", "id,model,iscompany,entryentity,entryentity.columnnumber,entryentity.isshow,entryentity.sortorder", qf.toArray());
        return dy.length == 0 ? null : dy[0];
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        // A drop event carries the drop target and the moved column, which checkParameter must
        // accept before anything changes.
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String[] msg = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (!checkParameter(target, source)) {
                return;
            }
            List<String> hideList = getCommonElementEntity(HIDE);
            List<String> showList = getCommonElementEntity(SHOW);
            // Five cases. A drop on the shown area or on the hidden area moves the column into
            // that area at its default place. A drop on a hidden column moves the column into the
            // hidden area beside that column. A hidden column dropped on a shown column goes to
            // its default place among the shown columns, and the target is ignored. Otherwise both
            // columns are shown, and the column is reordered beside the target.
            if (SHOW.equals(target)) {
                setTheDisplay(hideList, showList, source, SHOW, HIDE, null);
            } else if (HIDE.equals(target)) {
                setTheDisplay(showList, hideList, source, HIDE, SHOW, null);
            } else if (hideList.contains(target)) {
                setTheDisplay(showList, hideList, source, HIDE, SHOW, target);
            } else if (hideList.contains(source)) {
                setTheDisplay(hideList, showList, source, SHOW, HIDE, null);
            } else {
                setTheDisplay(hideList, showList, source, SHOW, HIDE, target);
            }
            refreshSpread();
        }
    }

    /**
     * 对列进行排序
     *
     * @param hide   旧数据 隐藏区域列集合
     * @param show   旧数据 可显示的列集合
     * @param source 移动的维度
     * @param isShow 新数据为 显示的列集合
     * @param isHide 新数据为 隐藏的列集合
     * @param target 目标维度
     */
    private void setTheDisplay(List<String> hide, List<String> show, String source, String isShow, String isHide, String target) {
        Map<String, String> collect = (Map<String, String>) deSerializedBytes(this.getPageCache().get("columMap"));
        if (StringUtils.isNotEmpty(target)) {
            // Position of the column before removal, or -1 when it comes from the other area; it
            // is compared with the target's position after removal to decide which side of the
            // target it lands on.
            int indexsource = show.indexOf(source);
            show.removeIf(e -> source.equals(e));

            int index;
            int indextar = show.indexOf(target);
            if ("oppositeentity".equals(source)) {
                // When moved upward, oppositeentity goes to index 3; when moved downward, it goes
                // right after the furthest-down shown column of group1 or group2, or to index 4 if
                // none of them is shown.
                if (indexsource > indextar) {
                    index = 3;
                } else {
                    List<Integer> g1 = new ArrayList<>(16);
                    for (String sign : group1) {
                        if (show.indexOf(sign) != -1) {
                            g1.add(show.indexOf(sign));
                        }
                    }
                    for (String sign : group2) {
                        if (show.indexOf(sign) != -1) {
                            g1.add(show.indexOf(sign));
                        }
                    }
                    if (g1.size() == 0) {
                        index = 4;
                    } else {
                        Integer maxPosition = g1.stream().max(Integer::compareTo).get();
                        index = maxPosition + 1;
                    }

                }
            } else {
                // Moving upward lands before the target; moving downward or arriving from the
                // other area lands after it. In [a,b,c,d], dropping d on b removes d, finds b at
                // 1, and since 3 > 1 inserts at 1, giving [a,d,b,c]; dropping a on c leaves c at
                // 1, and since 0 < 1 inserts at 2, giving [b,c,a,d].
                index = indexsource > indextar ? indextar : indextar + 1;
            }

            show.add(index, source);
        } else {

            // Without a target, the column is first removed from the destination, so a column
            // dropped onto its own area is moved to its default position.
            show.removeIf(e -> source.equals(e));
            int index = getDefaultIndexInArea(source, show);
            show.add(index, source);

        }
        // Removes the column from the area it came from; nothing changes if it was already in the
        // destination.
        hide.removeIf(p -> p.equals(source));
        addItems(hide, show, isShow, isHide);
        // The page was rebuilt, so every element's text is set again from the cached names.
        this.getItems(collect);
    }

    /**
     * Returns where to insert a column that has no explicit target: just after the first member of
     * its own group found in the list (searched in group order, not list order), or else at the
     * end of the list. A group0 column with no relative present goes right after entryaccount, or
     * to the front if entryaccount is absent; oppositeentity goes to 3. For example, placing
     * entrydim3 into a list that holds entrydim1 at 5 returns 6.
     */
    private int getDefaultIndexInArea(String sign, List<String> list) {
        int index = list.size();
        if (group0.contains(sign)) {
            for (String num : group0) {
                if (list.contains(num)) {
                    index = list.indexOf(num) + 1;
                    return index;
                }
            }
            return list.indexOf("entryaccount") + 1;
        }
        if (group1.contains(sign)) {
            for (String num : group1) {
                if (list.contains(num)) {
                    index = list.indexOf(num) + 1;
                    return index;
                }
            }
        }
        if (group2.contains(sign)) {
            for (String num : group2) {
                if (list.contains(num)) {
                    index = list.indexOf(num) + 1;
                    return index;
                }
            }
        }
        if (group3.contains(sign)) {
            for (String num : group3) {
                if (list.contains(num)) {
                    index = list.indexOf(num) + 1;
                    return index;
                }
            }
        }
        if ("oppositeentity".equals(sign)) {
            index = 3;
        }

        return index;
    }

    /**
     * Parses event arguments shaped like ["show","entrydim1"]: the outer brackets are cut, the
     * text is split on commas, and each piece loses its first and last character, giving the
     * target and then the moved column.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;

    }

    /**
     * Reads one area's signs in display order from the page stored on the view; both drop handling
     * and confirm get the current arrangement through this method.
     */
    private List<String> getCommonElementEntity(String common) {
        Area area = getPage(this.getView()).findAreaBySign(common);
        List<String> list = new ArrayList<>(area.getElementListList().size());
        for (Element element : area.getElementListList()) {
            list.add(element.getSign());
        }
        return list;
    }

    /**
     * Validates a drop and shows a tip when it is rejected. When the target is a column:
     * unchangeOrderList columns can be neither source nor target, oppositeentity cannot be a
     * target, must-show columns cannot join a hidden column, and moving oppositeentity is allowed
     * but shows a placement tip. When the target is an area: a must-show column cannot go to the
     * hidden area, and a shown must-show column dropped on the shown area is ignored without a
     * tip.
     */
    private Boolean checkParameter(String target, String source) {
        Map<String, String> collect = (Map<String, String>) deSerializedBytes(this.getPageCache().get("columMap"));
        if (!HIDE.equals(target) && !SHOW.equals(target)) {
            if (unchangeOrderList.contains(source) || unchangeOrderList.contains(target) || target.equals("oppositeentity")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s 和 %2$s 不允许改变顺序。", "CheckTmplLayoutPlugin_1", "fi-bcm-formplugin"), collect.get(source), collect.get(target)));
                return false;
            } else if (mustShowList.contains(source) && getCommonElementEntity(HIDE).contains(target)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不可隐藏。", "CheckTmplLayoutPlugin_0", "fi-bcm-formplugin"), collect.get(source)));
                return false;
            } else if ("oppositeentity".equals(source)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s 只能放在 %2$s 或 对账金额 后。", "CheckTmplLayoutPlugin_2", "fi-bcm-formplugin"), collect.get("oppositeentity"), collect.get("myentity")));
                return true;
            }
        } else {
            if (mustShowList.contains(source) && HIDE.equals(target)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不可隐藏。", "CheckTmplLayoutPlugin_0", "fi-bcm-formplugin"), collect.get(source)));
                return false;
            }
            if (mustShowList.contains(source)) {
                List<String> show = getCommonElementEntity(SHOW);
                if (show.contains(source)) {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Redraws the preview from scratch. The sheet is cleared and an empty grid is loaded using the
     * same 8 and 40 bounds that are locked below, and the toolbar is closed. Header columns are
     * then built from the shown order and the radio value, each header column is set to width 60,
     * and the spread model is cached.
     */
    private void refreshSpread() {
        Sheet sheet = getEffectiveSheet();
        SearchHelper.clearSheet(sheet, spreadKey, this.getClientViewProxy());
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), spreadKey);
        spreadEasyInvoker.setBatch(true);


        //构造文件解析json
        String json = AdjustModelUtil.getEmptyJson(8, 40);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), spreadKey, json);
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), spreadKey);
        Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfigBySortedSign(getCommonElementEntity(SHOW), getModelId(),
                CheckCreateTypeEnum.CHECKADJUST_CREATE.value,getModel().getValue("radiogroup").toString());
        // Returns a column index for each sign; setColumnWidth widens the columns at those
        // indexes.
        Map<String, Integer> signIndexConfig = CheckHelper.buildTableHead(getModelId(), sheet, indexSignConfig, spreadEasyInvoker);

        setColumnWidth(signIndexConfig, 60, spreadEasyInvoker);
        spreadEasyInvoker.setFrozenSheet(2, 0, 0, 0, "gray", 0);
        // Sends the calls collected on the batched invoker, before the grid cells are locked.
        spreadEasyInvoker.startToInvoke();
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), spreadKey, true, 0, 0, 8, 40);
        cacheSpreadModel();
    }

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * Applies one width to every column index held as a value in the map.
     */
    private void setColumnWidth(Map<String, Integer> signIndexConfig, int width, SpreadEasyInvoker spreadEasyInvoker) {
        for (Integer col : signIndexConfig.values()) {
            spreadEasyInvoker.setColumnsWidth(col, width);
        }
    }

}
