/*
 * Lists a model's check templates as one text row per template group, lets the user drag the rows
 * into a new order, and writes that order back as template sequence numbers. The model ID set when
 * the data is created drives the template query. The resulting Page is stored on the view and
 * found again through the PANEL area sign by the click, drop and confirm handlers. Each row
 * carries its starting position and the IDs of every template in its group. Cancel can therefore
 * detect a changed order, and saving can give all templates of a group the same number.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.LinkedHashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 对账模板排序插件
 */
public class IntrTmplOrderPlugin extends AbstractBaseListPlugin implements DynamicPage {
	/**
	 * Sign of the only area on the page, used to fetch the draggable rows back from the stored
	 * Page.
	 */
	private static String PANEL = "datapanel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok", "btncancel");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 添加模型参数
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		this.getModel().setValue("model", modelId);

		listCheckTmpl();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		// With no templates, bindEntry never builds a page, so OK and Cancel just close the form.
		if (this.getPage(getView()) == null) {
			if ("btnok".equals(key) || "btncancel".equals(key)) {
				this.getView().close();
				return;
			}
		}
		Area area = (Area) this.getPage(getView()).seaechSign(PANEL);
		List<Element> elementList = area.getElementListList();

		// An empty row list returns here without closing the form.
		if (CollectionUtils.isEmpty(elementList)) {
			return;
		}

		switch (key) {
		case "btnok":
			this.updateTmplsOrder(elementList);
			String msg = OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName();
			this.writeLog(OpItemEnum.SAVE.getName(), msg);

			getView().setReturnData(true);
			getView().returnDataToParent(true);
			getView().close();
			break;
		case "btncancel":
			// Cancel asks whether to save only when the order differs from the one first shown;
			// the answer is handled in confirmCallBack under the id "exit_save".
			boolean order = checkChangedSeq(elementList);
			if (order) {
				this.getView().showConfirm(
						ResManager.loadKDString("对账模板顺序发生了变化，是否进行保存？", "CheckTmplOrderPlugin_1", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_save", this));
			} else {
				getView().close();
			}
			break;
		default:
		}
	}

	/**
	 * 校验排序是否变化
	 */
	private boolean checkChangedSeq(List<Element> elementList) {
		for (int i = 0; i < elementList.size(); i++) {
			// Each row's stored seq is compared with its current 1-based position. Rows first
			// shown as 1,2,3 and then dragged into the order 3,1,2 fail at position 0, since 3 !=
			// 1.
			if (Long.parseLong(elementList.get(i).getUserObject("seq").toString()) != i + 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取模板列表
	 */
	private void listCheckTmpl() {
		// Catalog IDs and template IDs to exclude arrive as JSON lists in the form parameters; a
		// blank parameter leaves its set empty.
		Set<Long> nopermCatalogSet = new HashSet<Long>(16);
		String catalogNoPermIdstr = (String) this.getFormCustomParam("catalogNoPermIds");
		if (StringUtils.isNotBlank(catalogNoPermIdstr)) {
			List<Long> catalogNoPermIds = SerializationUtils.fromJsonString(catalogNoPermIdstr, List.class);
			nopermCatalogSet.addAll(catalogNoPermIds);
		}

		Set<Long> nopermSet = new HashSet<Long>(16);
		String nopermCheckListStr = (String) this.getFormCustomParam("nopermintrtmpl");
		if (StringUtils.isNotBlank(nopermCheckListStr)) {
			List<Long> nopermList = SerializationUtils.fromJsonString(nopermCheckListStr, List.class);
			nopermSet.addAll(nopermList);
		}

		DynamicObjectCollection tmpls = IntrTemplateHelper.getAllIntrTemplates(this.getValueId("model"),
				nopermCatalogSet, nopermSet);

		this.bindEntry(tmpls);
	}

	/**
	 * 绑定排序分录数据
	 */
	private void bindEntry(DynamicObjectCollection tmpls) {
		this.getModel().beginInit();

		// LinkedHashMultimap keeps groups in the order their first template was returned, and
		// templates within a group in returned order. The first template of each group stands for
		// the whole group.
		LinkedHashMultimap<Long, DynamicObject> multimap = LinkedHashMultimap.create();
		for (DynamicObject doc : tmpls) {
			multimap.put(doc.getLong("group"), doc);
		}

		// When no templates are found, no page is built or stored.
		if (tmpls.size() > 0) {
			Page page = new Page();
			Area area = new Area(PANEL);

			String sign = "";
			LocaleString width = new LocaleString("90%");
			int seq = 1;
			for (Long group : multimap.keySet()) {
				Collection<DynamicObject> docs = multimap.get(group);
				DynamicObject tmp = docs.iterator().next();

				// The row sign comes from the first template's ID. The second loop below rebuilds
				// it without lower-casing, so the two match only while the sign has no upper-case
				// letters.
				sign = "sign_" + tmp.getString("id");
				// 创建文本编辑控件
				TextEditElement textEditElement = this.createTextEditElement(tmp.getString("number"),
						sign.toLowerCase(Locale.ENGLISH), width, 1);
				// 记录初始序号，用于判断顺序是否变化
				textEditElement.addUserObject("seq", seq);
				// 同时将组内的所有模板id都放进去，用于，存ID时，循环一次将组内的模板序号都同步
				textEditElement.addUserObject("template_number_id",
						docs.stream().map(e -> String.valueOf(e.getLong("id"))).collect(Collectors.joining(",")));
				textEditElement.addUserObject("template_number", tmp.getString("number"));
				area.addElement(textEditElement);
				seq++;
			}
			page.addArea(area);
			// The page must be stored and rendered before setDraggable, which looks up each row's
			// control on the view by its sign.
			this.setPage(getView(), page);
			page.updatePage(getView());
			page.setChangeable(true);
			this.setDraggable(page);

			// 构建组内单据显示
			for (Long group : multimap.keySet()) {
				Collection<DynamicObject> docs = multimap.get(group);
				DynamicObject tmpl = docs.iterator().next();
				sign = "sign_" + tmpl.getString("id");
				this.setValue(sign, tmpl.getString("number") + " | " + tmpl.getString("name"));
			}
		}
		this.getModel().endInit();
		this.getView().updateView();
	}

	/**
	 * 创建文本编辑控件
	 */
	private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
		// Builds a label-less, left-aligned, 30px-high row; the caller passes width 90% and edit
		// style 1.
		TextEditElement textEditElement = new TextEditElement(name, sign, "");
		textEditElement.setEditStyle(editStyle);
		textEditElement.setWidth(width);
		textEditElement.setFieldStyle(1);
		textEditElement.setShowLabel(false);
		textEditElement.setHeight(new LocaleString("30px"));
		textEditElement.setLabelWidth(new LocaleString("0%"));
		textEditElement.setFieldTextAlign("left");
		textEditElement.setLock("new");
		return textEditElement;
	}

	/**
	 * 提交排序数据
	 */
	private void updateTmplsOrder(List<Element> elementList) {
		// 待更新的模板数据
		List<DynamicObject> tmpList = new ArrayList<>(elementList.size());
		DynamicObject tmpl = null;

		// 按分组顺序从1开始更新序号
		for (int i = 0; i < elementList.size(); i++) {
			// The new sequence is the row's current 1-based position after dragging.
			int sequence = i + 1;
			// 取出组内的所有模板id进行统一序号更新
			String templateids = elementList.get(i).getUserObject("template_number_id").toString();
			// The comma-joined group IDs are split and collected into a set, so a repeated ID
			// yields only one update.
			Set<Long> groupTmplIds = Arrays.stream(templateids.split(",")).map(LongUtil::toLong)
					.collect(Collectors.toSet());
			for (Long templateId : groupTmplIds) {
				// Each object carries only the ID and the sequence, so the update addresses
				// existing templates by ID and sets their sequence.
				tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
				tmpl.set("id", templateId);
				tmpl.set("sequence", sequence);
				tmpList.add(tmpl);
			}
		}

		// 更新时不改变修改时间
		OperateOption op = OperateOption.create();
		// These variables also keep the modifier field unchanged.
		op.setVariableValue("updateModifyDate", "false");
		op.setVariableValue("currentUserId", "false");
		SaveServiceHelper.update(tmpList.toArray(new DynamicObject[0]), op);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		// Only "drop" events change the page; after the rows are rebuilt, the page is re-rendered
		// and stored again, and the row controls are made draggable once more.
		if ("drop".equals(name)) {
			String eventArgs = e.getEventArgs();
			Page page = this.getPage(getView());
			boolean rebuildPageState = rebuildPage(page, eventArgs);
			if (rebuildPageState) {
				page.updatePage(getView());
				this.setPage(getView(), page);
				setDraggable(page);
			}
		}
	}

	private boolean rebuildPage(Page page, String Command) {
		// The first translated entry is the sign of the row dropped on, and the second is the sign
		// of the row being dragged.
		String[] msg = DragUtil.translateMessage(Command);
		PageBasicInfo target = page.seaechSign(msg[0]);
		Element source = (Element) page.seaechSign(msg[1]);
		String dropSign = source.getSign();
		Area sourceArea = source.getArea();
		Area targetArea = ((Element) target).getArea();
		Element dropElement = source;

		// The target index is taken before the dragged row is removed. For example, in [A,B,C]
		// dropping C on A gives index 0 and the order [C,A,B]. Dropping A on C gives index 2 and
		// the order [B,C,A], so a row moved downward lands after its target.
		int i = targetArea.getElementListList().indexOf(target);

		// The dragged row is removed from both its own area and the target area before it is
		// inserted, so it appears only once.
		targetArea.removeElememt(dropSign);
		sourceArea.removeElememt(dropSign);
		dropElement.setArea(targetArea);
		targetArea.getElementListList().add(i, dropElement);

		// Always true, so every drop re-renders the page.
		return true;
	}

	private void setDraggable(Page page) {
		page.getAreaList().forEach(a -> {
			a.getElementListList().forEach(e -> {
					// Each row is both a drag source and a drop target, which lets any row be
					// dropped onto any other.
					getView().getControl(e.getSign()).setDroppable(true);
					getView().getControl(e.getSign()).setDraggable(true);
			});
		});
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		if ("exit_save".equals(key)) {
			// Yes saves the current order and tells the parent that something changed; No closes
			// without saving.
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				Area area = (Area) this.getPage(getView()).seaechSign(PANEL);
				this.updateTmplsOrder(area.getElementListList());
				getView().setReturnData(true);
				getView().returnDataToParent(true);
				getView().close();
			} else {
				getView().close();
			}
		}
	}

	/**
	 * 获取基础资料数据ID值
	 */
	private Long getValueId(String keyName) {
		DynamicObject obj = (DynamicObject) this.getModel().getValue(keyName);
		// Returns 0 when the field is empty.
		Long res = 0L;
		if (obj != null) {
			res = obj.getLong("id");
		}
		return res;
	}
}
