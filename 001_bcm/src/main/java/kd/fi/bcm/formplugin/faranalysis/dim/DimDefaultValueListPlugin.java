/*
 * Lists the dimensions of the chosen model in the "entryentity" grid, one row per dimension, with
 * its default member, member id, last modifier and modify time. Loading the form, changing the
 * "model" field, pressing btn_refresh and closing the edit dialog all rebuild the grid through
 * refreshBillList. btn_edit turns the selected rows into DimDefaultValueVo objects and opens the
 * modal "far_default_dim_edit" form with them as JSON, together with the model id and model type.
 * When that form closes, the grid is reloaded so saved defaults appear.
 */
package kd.fi.bcm.formplugin.faranalysis.dim;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.DimDefaultValueHelper;
import kd.fi.bcm.business.faranalysis.model.DimDefaultValueVo;
import kd.fi.bcm.business.faranalysis.strategy.FarModelStrategy;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;

/**
 * @descripation: 维度默认成员设置
 */
public class DimDefaultValueListPlugin extends AbstractBaseDMListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no model selected, the error is shown and the grid stays empty; the check comes
        // first because refreshBillList calls getCurModelId, which throws on a null model.
        Object model = this.getModel().getValue("model");
        if (Objects.isNull(model)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择体系。",
                            "AbstractBaseListPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any change of the model field reloads the grid; clearing the field makes getCurModelId
        // throw its "select a model" business exception.
        if (e.getProperty().getName().equals("model")) {
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (Objects.equals(key, "btn_refresh")) {
            refreshBillList();
            return;
        }
        // Only btn_edit goes on from here; other item keys are left to the superclass.
        if (!Objects.equals(key, "btn_edit")) {
            return;
        }
        EntryGrid entryGrid = getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                    "DimDefaultValueListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int pageRow = entryGrid.getPageRow();
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        List<DimDefaultValueVo> lists = Lists.newArrayListWithCapacity(selectRows.length);
        for (int row : selectRows) {
            // Converts the selected row index to an index into dataEntities by taking it modulo
            // the page size; with pageRow 20, row 23 gives index 3.
            int cur = row % pageRow;
            DynamicObject dataEntity = dataEntities[cur];
            lists.add(DimDefaultValueHelper.buildVo(dataEntity, true));
        }
        openNewPage(lists);
    }

    /**
     * The dialog gets the model id, the model type and the selected rows as JSON, and the callback
     * registers this plugin under the action id "close".
     */
    void openNewPage(List<DimDefaultValueVo> list) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("far_default_dim_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getCurModelId());
        showParameter.setCustomParam("modeltype", getDisModelType().getType());
        showParameter.setCustomParam("dimVos", JSONObject.toJSONString(list));
        showParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id is not checked, so the grid reloads on every close of the dialog,
        // including one that saved nothing.
        refreshBillList();
    }

    /**
     * Clears both the grid state and its rows before reloading, so a reload never adds rows on top
     * of old ones.
     */
    private void refreshBillList() {
        EntryGrid entryentity = this.getControl("entryentity");
        // 刷新数据
        entryentity.clearEntryState();
        this.getModel().deleteEntryData("entryentity");
        // 体系不存在或为EB体系时不加载维度
        DynamicObject dyModel = QueryServiceHelper.queryOne("fidm_model", "modeltype",
                new QFilter[] {new QFilter("id", "=", getCurModelId())});
        // The grid is left empty, because its rows were already deleted above.
        if (Objects.isNull(dyModel) || Objects.equals(dyModel.getString("modeltype"), DisModelTypeEnum.EB.getType())) {
            return;
        }

        // 根据体系类型选择获取对应的维度和该体系的默认成员
        DisModelTypeEnum type = DisModelTypeEnum.getEnumByType(dyModel.getString("modeltype"));
        Long modelId = getCurModelId();
        List<DynamicObject> allDims = FarModelStrategy.getStrategy(type).getAllDimByModelId(modelId);
        // All rows are created first; the loop fills row i from the i-th dimension, so rows keep
        // the order that the strategy returns.
        this.getModel().batchCreateNewEntryRow("entryentity", allDims.size());
        int i = 0;
        // Modify times are written into the grid as formatted text such as "2024-01-31 08:05:00".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (DynamicObject dy : allDims) {
            DimDefaultValueVo vo = DimDefaultValueHelper.getDefaultValue(dy.getString("shortnumber"), modelId, type);

            this.getModel().setValue("dimid", dy.getLong("id"), i);
            this.getModel().setValue("number", dy.getString("shortNumber"), i);
            this.getModel().setValue("name", dy.getString("name"), i);
            this.getModel().setValue("defaultvalue", vo.getDefaultValue(), i);
            this.getModel().setValue("modifior", vo.getModifiorName(), i);
            this.getModel().setValue("membermodel", dy.getString("membermodel"), i);
            this.getModel().setValue("memberid", vo.getMemberId(), i);
            // A dimension whose default value has no modify time keeps an empty modify-time cell.
            if (Objects.nonNull(vo.getModifyTime())) {
                this.getModel().setValue("modifytime", dateFormat.format(vo.getModifyTime()), i);
            }
            i++;
        }
    }

    /**
     * Reads the id from the model field; every path that loads data needs a model and stops with a
     * business exception without one.
     */
    private Long getCurModelId() {
        Object model = this.getModel().getValue("model");
        if (Objects.isNull(model)) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择体系。",
                            "AbstractBaseListPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
        }
        return ((DynamicObject) model).getLong("id");
    }
}
