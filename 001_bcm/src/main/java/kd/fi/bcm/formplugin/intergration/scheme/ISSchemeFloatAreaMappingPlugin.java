/*
 * Edits the mapping between a report template's float ranges and XML sub-table codes, passed in
 * and returned as one string. The string holds entries separated by ";", and each entry is a range
 * and a code separated by a full-width colon "：". initData splits the "floatmapping" parameter
 * into one grid row per entry and fills the range combo from the template identified by
 * "templateid". The OK button checks the rows, joins them back into the same format, returns the
 * string to the parent view and closes. Typing a sub-table code that is not in the serialized
 * "subTableCds" list raises a warning on the parent view.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 集成方案浮动区域映射
 */
public class ISSchemeFloatAreaMappingPlugin extends AbstractBaseFormPlugin {

    private static final String COMB_TEMP_FLOAT = "tempfloatarea";
    private static final String XML_SUB_CODE = "xmlsubcode";
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }

    private void initData() {
        String floatMapping = (String) this.getFormCustomParam("floatmapping");
        // split always returns at least one element, so the grid always gets at least one row,
        // even for an empty mapping.
        String[] split = floatMapping.split(";");
        ArrayList<String> temp = new ArrayList<>(split.length);
        ArrayList<String> xml = new ArrayList<>(split.length);
        // 解析参数
        for (String str : split) {
            // The separator is the full-width colon, matching the one used when the string is
            // rebuilt in click. An entry without it adds a range but no code.
            String[] split1 = str.split("：");
            temp.add(split1[0]);
            if (split1.length > 1) {
                xml.add(split1[1]);
            }
        }
        // 解析combeItem
        this.buildCombItem(this.getFormCustomParam("templateid"));

        // Adds length minus one rows and then writes indexes 0 to length minus 1. The code
        // therefore relies on one entry row already existing.
        if (split.length - 1 > 0) {
            this.getModel().batchCreateNewEntryRow("entryentity", split.length - 1);
        }
        // All loaded values are written between beginInit and endInit, as one initialization of
        // the model rather than a series of separate edits.
        this.getModel().beginInit();
        for (int i = 0; i < split.length; i++) {
            this.getModel().setValue(COMB_TEMP_FLOAT, temp.get(i), i);
            // The code list can be shorter than the range list, and this size check keeps the
            // lookup inside it.
            if (xml.size() > i) {
                this.getModel().setValue(XML_SUB_CODE, xml.get(i), i);
            }
        }
        this.getModel().endInit();


    }


    private void buildCombItem(Object tempid) {
        // 根据模板id查询模板数据
        final DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,data", new QFilter[]{new QFilter("id", "=", tempid)});

        //构建item
        final Set<ComboItem> tempComboIts = new HashSet<>(16);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(temp.getString("data"));
        final Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
        // Each position contributes the dynamic range of every base point. When it has extend
        // info, it also contributes its whole area range. Items are collected in a HashSet, so
        // their order in the combo follows the set's iteration order.
        for (PositionInfo position : postionInfoSet) {
            for (BasePointInfo basePointInfo : position.getBasePoints()) {
                ComboItem tempComboIt = new ComboItem();
                tempComboIt.setCaption(new LocaleString(basePointInfo.getDynaRange()));
                tempComboIt.setValue(basePointInfo.getDynaRange());
                tempComboIts.add(tempComboIt);
            }
            final ExtendInfo extendInfo = position.getExtendInfo();
            if (extendInfo != null) {
                ComboItem tempComboIt = new ComboItem();
                tempComboIt.setCaption(new LocaleString(position.getAreaRange()));
                tempComboIt.setValue(position.getAreaRange());
                tempComboIts.add(tempComboIt);
            }
        }
        ComboEdit tempComboEdit = (ComboEdit) this.getControl(COMB_TEMP_FLOAT);
        tempComboEdit.setComboItems(new ArrayList<>(tempComboIts));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // 存储-->拼凑成字符串返回
            ArrayList<String> mappings = new ArrayList<>(entryentity.size());
            // Once one duplicate code is reported the flag turns off, so at most one duplicate
            // pair is shown per click. Duplicates only raise a tip and do not stop the mapping
            // from being returned.
            boolean chekFlag = true;
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dyn = entryentity.get(i);
                if (StringUtils.isEmpty(dyn.getString(COMB_TEMP_FLOAT))) {
                    // A missing range aborts the whole save, and the message gives the row number
                    // starting at 1. For example, index 2 is reported as row 3.
                    throw new KDBizException(String.format(ResManager.loadKDString("“报表浮动范围”不能为空，请检查第%d行。","ISSchemeFloatAreaMappingPlugin_0","fi-bcm-formplugin",new Object[0]), i + 1));
                }
                else {
                    // XML子表标识不能重复
                    if(chekFlag){
                        // Compares the current row's code with every later row. An empty code is
                        // never treated as a duplicate.
                        for (int j = i + 1; j < entryentity.size(); j++) {
                            if (!StringUtils.isEmpty(dyn.getString(XML_SUB_CODE)) && dyn.getString(XML_SUB_CODE).equals(entryentity.get(j).get(XML_SUB_CODE))) {
                                chekFlag = false;
                                this.getView().getParentView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行和第%2$d行“XML子表标识“重复。","ISSchemeFloatAreaMappingPlugin_2","fi-bcm-formplugin",new Object[0]),i + 1,j+1));
                                break;
                            }
                        }
                    }
                }
                // Every row is written as range, full-width colon, code, which is the format
                // initData parses.
                mappings.add(dyn.getString(COMB_TEMP_FLOAT)+"："+dyn.getString(XML_SUB_CODE));
            }
            this.getView().returnDataToParent(String.join(";",mappings));
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // XML子表标识编辑提示
        if ((XML_SUB_CODE.equals(e.getProperty().getName()))) {
            // Empty codes skip the check. A non-empty code is looked up in the list deserialized
            // from the "subTableCds" parameter, and a null list counts as not found. The value is
            // still kept; the tip appears on the parent view, and sendFormAction pushes it to that
            // view.
            if(!"".equals(e.getChangeSet()[0].getNewValue().toString())){
                String newValue = e.getChangeSet()[0].getNewValue().toString();
                ArrayList<String> subTbaleCds = (ArrayList<String>) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("subTableCds"));
                if(subTbaleCds == null || !subTbaleCds.contains(newValue)){
                    this.getView().getParentView().showTipNotification(ResManager.loadKDString("XML文件中对应的报表不包含这个子表，请检查填写是否正确。","ISSchemeFloatAreaMappingPlugin_1","fi-bcm-formplugin",new Object[0]));
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }
    }
}
