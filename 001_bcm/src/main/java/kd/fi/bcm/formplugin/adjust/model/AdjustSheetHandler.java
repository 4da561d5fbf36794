/*
 * Keeps a server-side copy of the first sheet of an adjustment spreadsheet and queues matching
 * client commands, so a caller can change many cells, styles and columns and then send them all in
 * one flush. Each setter changes the server sheet where relevant and records a command in one of
 * four buffers: pending column inserts, keyed style or layout actions, pending formulas and
 * pending values. invokeCommands drains these buffers in a fixed order: inserts, then common
 * actions, then formulas, then values. A column index map, built from the sheet whenever a spread
 * manager is set, links an entity sign to its column so that rows can be filled by sign rather
 * than by position.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

public class AdjustSheetHandler {

    /**
     * 缓存spreadkey
     * */
    private final String spreadkey;
    /**
     * 表单视图
     * */
    private final IFormView view;
    /**
     * 表格模型
     * */
    private SpreadManager spreadManager;
    /**
     * 调整单模型
     * */
    private final AdjustModel adjust;
    /**
     * 程序sign对应的列序号
     * */
    private Map<String, Integer> indexMap;
    /**
     * 是否需要重新加载表格
     * */
    private boolean needInvoke = false;
    /**
     * 等待添加的列 - 等待插入列
     * */
    private final List<Integer> insertColList = new ArrayList<>(10);
    /**
     * 通用表单命令队列
     * */
    private final Map<String, ActionModel> commonActionQuene = new LinkedHashMap<>(50);
    /**
     * 等待更新到表格的数值队列
     * */
    private final Map<String, Object> toUpValueMap = new HashMap<>(60);
    /**
     * 等待更新到表格的计算式
     * */
    private final Map<String, Object> toUpFormulaMap = new HashMap<>(60);

    /**
     * 最多行数
     */
    private int maxRow = 0;

    /**
     * Leaves the adjustment model and spread manager null, so the index map stays unset and
     * anything that reads the sheet or the map needs setSpreadManager first.
     */
    public AdjustSheetHandler(IFormView view, String spreadkey) {
        this(view, null, null, spreadkey);
    }

	/**
	 * The manager is passed through setSpreadManager, not assigned directly, so that the column
	 * index map is built in the same step.
	 */
	public AdjustSheetHandler(IFormView view, AdjustModel adjust, SpreadManager spreadManager, String spreadkey) {
		this.spreadkey = spreadkey;
		this.adjust = adjust;
		this.view = view;
		setSpreadManager(spreadManager);
	}

    /**
     * 执行积压的指令
     */
    public boolean invokeCommands() {
        // Flushes with page caching on; use the Boolean overload to skip serializing the model.
        return invokeCommands(Boolean.TRUE);
    }

    /**
     * 执行积压的指令
     */
    public boolean invokeCommands(Boolean needCache) {
        // Column inserts go first so that later style and value commands address columns that
        // already exist on the client. Common actions and cell updates follow in that order. The
        // serialized manager is cached under KEY_SPREAD_MODEL only when an insert or a cell update
        // was sent, because the common actions alone never set needInvoke. The flag is then reset,
        // and the return value tells the caller whether anything needing a reload was sent.
        invokeAskExcuteCommand();
        invokeCommonCommand();
        invokeUpdateCellCommand();
        if (needInvoke) {
            if (needCache){
                view.getPageCache().put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadManager()));
            }
            setNeedInvoke(false);
            return true;
        }
        return false;
    }

    /**
     * 执行-顶流指令:增加列
     */
    private void invokeAskExcuteCommand(){
        // The list is copied before it is sent because it is cleared right after, so the queued
        // column indexes must not be shared with the payload.
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        if (!insertColList.isEmpty()) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("data", new ArrayList<>(insertColList));
            SpreadClientInvoker.invokeInsertCol(clientViewProxy, spreadkey, map);
            insertColList.clear();
            setNeedInvoke(true);
        }
    }

    /**
     * 执行-常规指令:设置样式，锁定,隐藏等
     */
    private void invokeCommonCommand(){
        // Each entry is sent with the model's own action sign, not the queue key, because keys
        // such as a width-suffixed sign only group entries while the model holds the client method
        // name. LinkedHashMap order means a key keeps the place of its first queueing, even when
        // later calls add ranges to it.
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        if (!commonActionQuene.isEmpty()) {
            commonActionQuene.forEach((actionSign, actionModel) -> SpreadClientInvoker.invokeMethod(clientViewProxy, actionModel.getActionSign(), spreadkey, actionModel.createInstruction()));
            commonActionQuene.clear();
        }
    }

    /**
     * 执行-更新单元格指令：填充数据或计算式
     */
    private void invokeUpdateCellCommand(){
        // Keys are position strings made by xy2Pos(col,row); pos2Point gives x as column and y as
        // row, so the pair is passed as (y, x) = (row, col). Formulas are sent before values. Both
        // buffers are keyed by cell, so repeated writes to one cell before a flush send only the
        // last one.
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        if (toUpFormulaMap.size() > 0) {
            SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadkey, toUpFormulaMap.entrySet().stream()
                    .map(p -> { Point point = ExcelUtils.pos2Point(p.getKey()); return SpreadEasyInvoker.packedFormulaCellMap(point.y, point.x, p.getValue()); })
                    .collect(Collectors.toList()));
            toUpFormulaMap.clear();
            setNeedInvoke(true);
        }
        if (toUpValueMap.size() > 0) {
            SpreadClientInvoker.invokeUpdataValueMethod(clientViewProxy, spreadkey, toUpValueMap.entrySet().stream()
                    .map(p -> { Point point = ExcelUtils.pos2Point(p.getKey()); return AdjustModelUtil.packedUpdateCellMap(point.y, point.x, p.getValue()); })
                    .collect(Collectors.toList()));
            toUpValueMap.clear();
            setNeedInvoke(true);
        }
    }

    /**
     * 根据指定行与列获取单元格的值
     *
     * @param <T>   类型泛型
     * @param r      行所在位置，0开始
     * @param c   列所在位置，0开始
     * @param clazz 目标数值类型
     * @return 返回指定数据类型，null 或null 对象时返回null
     */
    public <T> T getCellValue(final int r, final int c, Class<T> clazz) {
        // Reads from the server sheet, not from the client, so values queued but not yet flushed
        // are already visible here.
        Object value = getEffectSheet().getCell(r, c).getValue();
        if (value == null) {
            return null;
        }
        // An Integer target parses the text form, and a parse failure yields null rather than an
        // exception: a stored "12.5" gives null. Target classes not handled below are cast
        // unchanged, so the stored value must already be of that class.
        if (clazz == String.class) {
            value = value.toString();
        } else if (clazz == Integer.class) {
            try {
                value = Integer.parseInt(value.toString());
            } catch (Throwable t) {
                value = null;
            }
        } else if (clazz == Double.class) {
            // A BigDecimal stored value is converted to its double value. Other values go through
            // the generic conversion.
            if (value instanceof BigDecimal) {
                value = Double.valueOf(((BigDecimal) value).doubleValue());
            } else {
                value = InvestUtils.convertToDouble(value);
            }
        } else if (clazz == BigDecimal.class) {
            // Values that are already BigDecimal are kept as they are, so their scale is
            // preserved.
            if (!(value instanceof BigDecimal)) {
                value = InvestUtils.convertToBigDecimal(value);
            }
        }
        return value == null ? null : clazz.cast(value);
    }


    /**
     * 更新单元格计算式
     *
     * @param r           - 行所在位置，0开始
     * @param c        - 列所在位置，0开始
     * @param formulaStr - 计算公式
     */
    public void setFormula(final int r, final int c, String formulaStr) {
        // The formula is stored on the server cell right away and queued for the client under the
        // same position key that value updates use.
        Cell cell = getEffectSheet().getCell(r, c);
        cell.setFormula(formulaStr);
        toUpFormulaMap.put(ExcelUtils.xy2Pos(c, r), formulaStr);
    }

    /**
     * 更新单元格数据
     *
     * @param r         - 行所在位置，0开始
     * @param c         - 列所在位置，0开始
     * @param value     - 值
     */
    public Cell setCellValue(Integer r, Integer c, Object value){
        // Writes both the server cell and the client, with no check for an unchanged value.
        return setCellValue(r, c, value, Boolean.FALSE);
    }

    /**
     * 更新单元格数据
     *
     * @param r         - 行所在位置，0开始
     * @param c         - 列所在位置，0开始
     * @param value     - 值
     * @param isOnlyChangeFront 是否仅修改前端
     */
    public Cell setCellValue(Integer r, Integer c, Object value, Boolean isOnlyChangeFront){
        // Passing true updates only the client buffer and leaves the server cell as it was.
        return setCellValue(r, c, value, isOnlyChangeFront, Boolean.FALSE);
    }

	/**
	 * 更新单元格数据，值未变化时不推送到前端
	 *
	 * @param r         - 行所在位置，0开始
	 * @param c         - 列所在位置，0开始
	 * @param value     - 值
	 */
	public Cell setCellValueCheckSame(Integer r, Integer c, Object value){
		// Useful when refreshing many cells, because unchanged cells then add nothing to the flush
		// payload.
		return setCellValue(r, c, value, Boolean.FALSE, Boolean.TRUE);
	}

    /**
     * 更新单元格数据
     *
     * @param r         - 行所在位置，0开始
     * @param c         - 列所在位置，0开始
     * @param newValue     -新值
     * @param isOnlyChangeFront 是否仅修改前端
     * @param isCheckSame 是否校验前后数据是否相同
     */
    public Cell setCellValue(Integer r, Integer c, Object newValue, Boolean isOnlyChangeFront, Boolean isCheckSame) {
        // A null row or column returns null with nothing queued, which lets callers pass an
        // unresolved index straight through.
        if (r == null || c == null) {
            return null;
        }
        Cell selectCell = getEffectSheet().getCell(r, c);
        Object oldValue = selectCell.getValue();
        // A zero BigDecimal of any scale is stored and pushed as null, so the cell shows blank:
        // new BigDecimal("0.00") compares equal to ZERO and becomes null. In front-only mode this
        // conversion is skipped and the zero is pushed as given.
        if (!isOnlyChangeFront) {
            // 数字0不赋值
            if (newValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) newValue) == 0) {
                newValue = null;
            }
            selectCell.setValue(newValue);
        }
		// 需校验且值未变化时不推送到前端
		boolean isSameValue = isCheckSame && Objects.equals(oldValue, newValue);
		// The comparison uses Objects.equals after the zero conversion, so an old null and a new 0
		// count as the same and are not pushed. BigDecimal equality also checks scale, so 1.0
		// replacing 1.00 is still pushed.
		if (isOnlyChangeFront || !isSameValue) {
			toUpValueMap.put(ExcelUtils.xy2Pos(c, r), newValue);
		}
		return selectCell;
	}

    /**
     * 更新单元格水平对齐样式
     *
     * @param r           - 行所在位置，0开始
     * @param rc          - 拓展行数量
     * @param c           - 列所在位置，0开始
     * @param cc          - 拓展列数量
     * @param horizontalAlign - 水平对齐方式
     */
	public void setAlign(final int r, final int rc, final int c, final int cc, final int horizontalAlign) {
		// Parameters here are (r, rc, c, cc), unlike setRangeFormat's (r, c, rc, cc), but the
		// range is always stored as (r, c, rc, cc). All style calls share one batch under the
		// set-style key, with one child per distinct alignment value. Repeated calls with the same
		// alignment add ranges to that child instead of adding a new command.
		joinActionQuene(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), actionModel -> {
			if (actionModel == null) {
				actionModel = new BatchActionModel(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k());
			}
			String actionSign = SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k() + "_" + SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k() + "_" + horizontalAlign;
			RangeActionModel singleAction = ((BatchActionModel) actionModel).searchRangeActionBySign(actionSign);
			if (singleAction == null) {
				singleAction = new RangeActionModel(actionSign);
				singleAction.addProperty(SpreadProperties.SetCellStyleMethod.STYLE.k(), MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), horizontalAlign));
				((BatchActionModel) actionModel).addSingleAction(singleAction);
			}
			singleAction.addRange(r, c, rc, cc);
			return actionModel;
		});
	}

    /**
     * 根据列集合更新单元格格式
     *
     * @param c        - 列所在位置，0开始
     * @param cc       - 拓展列数量
     * @param style       - 样式
     */
    public void setColumnFormat(final int c, final int cc, String style) {
        // Row 0 holds the column headers, so the format starts at row 1 and spans maxRow rows.
        // With maxRow still 0, the range covers no rows.
        setRangeFormat(1, c, getMaxRow(), cc, style);
    }

    /**
     * 根据行集合更新单元格格式
     *
     * @param r           - 行所在位置，0开始
     * @param rc          - 拓展行数量
     * @param c           - 列所在位置，0开始
     * @param cc          - 拓展列数量
     * @param style       - 样式
     */
    public void setRangeFormat(final int r, final int c, final int rc, final int cc, String style) {
        // Shares the set-style batch with setAlign and setCellColorStyle. The child key includes
        // the format string, so "#,##0.00" and "#,##0.0000" become separate children.
        joinActionQuene(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), actionModel -> {
            if (actionModel == null) {
                actionModel = new BatchActionModel(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k());
            }
            String actionSign = SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k() + "_" + SpreadProperties.SetCellStyleMethod.FORMAT.k() + "_" + style;
            RangeActionModel singleAction = ((BatchActionModel) actionModel).searchRangeActionBySign(actionSign);
            if (singleAction == null) {
                singleAction = new RangeActionModel(actionSign);
                singleAction.addProperty(SpreadProperties.SetCellStyleMethod.STYLE.k(), MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.FORMAT.k(), style));
                ((BatchActionModel) actionModel).addSingleAction(singleAction);
            }
            singleAction.addRange(r, c, rc, cc);
            return actionModel;
        });
    }

    /**
     * 根据范围设置单元格的样式
     *
     * @param r             - 行所在位置，0开始
     * @param rc            - 拓展行数量
     * @param c           - 列所在位置，0开始
     * @param cc            - 拓展列数量
     * @param bgColor - 背景颜色
     * @param horizontalAlign - 水平对齐方式
     */
	public void setCellColorStyle(final int r, final int rc, final int c, final int cc, final String bgColor,
			final int horizontalAlign) {
		// The background colour gets its own child keyed by the colour string. The same range then
		// also gets an alignment child through setAlign, so one call queues two style entries.
		joinActionQuene(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), actionModel -> {
			if (actionModel == null) {
				actionModel = new BatchActionModel(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k());
			}
			String actionSign = SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k() + "_"
					+ SpreadProperties.SetCellStyleMethod.BACKCOLOR.k() + "_" + bgColor;
			RangeActionModel singleAction = ((BatchActionModel) actionModel).searchRangeActionBySign(actionSign);
			if (singleAction == null) {
				singleAction = new RangeActionModel(actionSign);
				singleAction.addProperty(SpreadProperties.SetCellStyleMethod.STYLE.k(), MapInitHelper.ofMap(
						SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), bgColor));
				((BatchActionModel) actionModel).addSingleAction(singleAction);
			}
			singleAction.addRange(r, c, rc, cc);
			return actionModel;
		});
		this.setAlign(r, rc, c, cc, horizontalAlign);
	}

    /**
     * 更新列F7展示逻辑
     *
     * @param c           - 列所在位置，0开始
     * @param cc          - 拓展列数量
     * @param dst         - 展示样式
     * @param selectType     - 列选择器类型
     */
    public void setColumnF7Style(final int c, final int cc, final int dst, final int selectType) {
        // Like setColumnFormat, this skips the header row and depends on maxRow being set.
        setCellF7Style(1, c, getMaxRow(), cc, dst, selectType);
    }


    /**
     * 更新单元格的F7展示逻辑
     *
     * @param r           - 行所在位置，0开始
     * @param rc          - 拓展行数量
     * @param c           - 列所在位置，0开始
     * @param cc          - 拓展列数量
     * @param dst         - 展示样式
     * @param selectType     - 列选择器类型
     */
    public void setCellF7Style(final int r, final int c, final int rc, final int cc, final int dst, final int selectType) {
        // The queue key includes both the display style and the selector type, so each combination
        // is a separate top-level command whose properties are fixed when it is first created.
        // Later calls only append ranges to it.
        String actionSign = SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k() + "{" + SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k() + ":" + dst + SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k() + ":" + selectType + "}";
        joinActionQuene(actionSign, actionModel -> {
            if (actionModel == null) {
                actionModel = new RangeActionModel(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k());
                actionModel.addProperty(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst);
                actionModel.addProperty(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
            }
            ((RangeActionModel) actionModel).addRange(r, c, rc, cc);
            return actionModel;
        });
    }


    /**
     * 清空列样式
     * @param c         - 列所在位置，0开始
     * @param cc        - 拓展列数量
     */
    public void resetColumnStyle(final int c, final int cc){
        // Unlike the format and F7 column helpers, the reset starts at row 0, so the header cell's
        // style is cleared too.
        resetCellStyle(0, c, getMaxRow(), cc);
    }

    /**
     * 清空单元格样式
     * @param r         - 行所在位置，0开始
     * @param rc        - 拓展行数量
     * @param c         - 列所在位置，0开始
     * @param cc        - 拓展列数量
     */
    public void resetCellStyle(final int r, final int c, final int rc, final int cc) {
        // All resets share one command. Each call only appends its range (r, c, rc, cc).
        joinActionQuene(SpreadProperties.ResetCellMethod.RESETCELL.k(), actionModel -> {
            if(actionModel == null) {
                actionModel = new RangeActionModel(SpreadProperties.ResetCellMethod.RESETCELL.k());
            }
            ((RangeActionModel) actionModel).addRange(r, c, rc, cc);
            return actionModel;
        });
    }

    /**
     * 设置角标
     * @param r         - 行所在位置，0开始
     * @param rc        - 拓展行数量
     * @param c         - 列所在位置，0开始
     * @param cc        - 拓展列数量
     */
    public void setCornerMark(final int r, final int c, final int rc, final int cc,
                              final boolean visible,final String text,
                              final String bc,final String fc, final int[] pos){
        // Calls with equal property maps share one child under a single setCornerMark batch, since
        // the child key is the map's string form. Each call then appends its range to that child.
        final String methodName = "setCornerMark";
        joinBatchActionQuene(methodName, r, c, rc, cc, MapInitHelper.ofMap("vi", visible, "text", text, "bc", bc, "fc", fc, "pos", pos));
    }

    /**
     * 根据列集合更新单元格是否锁定
     *
     * @param col        - 列所在位置，0开始
     * @param cc       - 拓展列数量
     */
    public void setColumnLock(final int col, final int cc) {
        // Locks from row 0, so the header cell of the column is locked too.
        setCellLock(0, getMaxRow(), col, cc);
    }

    /**
     * 更新单元格是否锁定
     *
     * @param r           - 行所在位置，0开始
     * @param rc          - 拓展行数量
     * @param c           - 列所在位置，0开始
     * @param cc          - 拓展列数量
     */
    public void setCellLock(final int r, final int rc, final int c, final int cc) {

        // The range goes into the properties, not into addRange, so each distinct range becomes
        // its own child under one lock batch. An identical repeat call finds the existing child
        // through its key and adds nothing.
        Map<String, Object> properties = MapInitHelper.ofMap(
               SpreadProperties.LockCellMethod.R.k(), r,
                SpreadProperties.LockCellMethod.C.k(), c,
                SpreadProperties.LockCellMethod.RC.k(), rc,
                SpreadProperties.LockCellMethod.CC.k(), cc
        );
        joinBatchCommonActionQuene(SpreadProperties.LockCellMethod.LOACKCELL.k(), properties, null);
    }

    /**
     * 设置列宽度
     * @param col        -要设置列所在位置，0开始
     * @param width      -列宽度
     */
    public void setColumnWidth(int col, int width) {
        // Columns with the same width share one command, whose index array grows by one copy per
        // call. For example, setColumnWidth(3,100) then setColumnWidth(5,100) queue a single entry
        // with index [3,5] and num 100.
        joinActionQuene(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k() + "_" + width, actionModel -> {
            if (actionModel == null) {
                actionModel = new CommonActionModel(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k());
                actionModel.addProperty("index", new int[]{col});
                actionModel.addProperty("num", width);
            } else {
                int[] nums = (int[]) actionModel.getProperty("index");
                nums = Arrays.copyOf(nums, nums.length + 1);
                nums[nums.length - 1] = col;
                actionModel.addProperty("index", nums);
            }
            return actionModel;
        });
    }

    /**
     * 设置隐藏列
     */
    public void setColumnVisible(int[] colArray, boolean visible) {
        // Columns are grouped by the visibility flag, so showing and hiding stay in separate
        // commands. Later calls append their whole array: hiding [2] and then [4,6] gives cols
        // [2,4,6].
        joinActionQuene(SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k() + "_" + visible, actionModel -> {
            if (actionModel == null) {
                actionModel = new CommonActionModel(SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k());
                actionModel.addProperty(SpreadProperties.SetColumnsVisible.COLS.k(), colArray);
                actionModel.addProperty(SpreadProperties.SetColumnsVisible.VALUE.k(), visible);
            } else {
                int[] nums = (int[]) actionModel.getProperty(SpreadProperties.SetColumnsVisible.COLS.k());
                int[] newNums = Arrays.copyOf(nums, nums.length + colArray.length);
                System.arraycopy(colArray, 0, newNums, nums.length, colArray.length);
                actionModel.addProperty(SpreadProperties.SetColumnsVisible.COLS.k(), newNums);
            }
            return actionModel;
        });
    }


    /**
     * 更新指定行维度cell
     *
     * @param row           - 行所在位置，0开始
     * @param entitysign    - 列实体对应的标识
     * @param dimension     - 列实体
     * @param value         - 实体值
     * @param userObject    - 补充字段
     */
	public Cell setCellValue(int row, String entitysign, Dimension dimension, Object value,
			Map<String, Object> userObject) {
		// The sign must already be in the index map, or nothing is written and null is returned.
		Integer col = getIndexMap().get(entitysign);
		if (col == null) {
			return null;
		}
		// Without a dimension the value is written as plain data. With one, it must be a non-null
		// Long member id, because it is cast and then unboxed.
		if (dimension == null) {
			return setCellValue(row, col, value);
		}
		return setDimensionCellValue(row, col, dimension, (Long) value, userObject);
	}


    /**
     * 更新指定行维度cell
     *
     * @param row           - 行所在位置，0开始
     * @param col           - 列所在位置，0开始
     * @param dimension     - 列实体
     * @param memberid      - 实体值
     * @param userObject    - 补充字段
     */
	public Cell setDimensionCellValue(int row, int col, Dimension dimension, long memberid,
			Map<String, Object> userObject) {
		// The member must exist in the model for this entity number, because its name and number
		// are read at once. The cell shows "name|number", and through the two-argument
		// setCellValue it is written to both the server and the client.
		IDNumberTreeNode treeNode = MemberReader.findMemberById(getAdjust().getModelId(),
				dimension.getMemberEntityNumber(), memberid);
		// 写入
		Cell dimCell = setCellValue(row, col, treeNode.getName() + "|" + treeNode.getNumber());
		// Clearing first keeps exactly one dimension on the cell when it is rewritten.
		dimCell.getDimensions().clear();
		dimCell.addDimension(ObjectConvertUtils.toIDimension(dimension));
		// Caller-supplied entries are applied before the fixed keys below, so a caller entry named
		// entitysign, membid, membname, membnumber or isleaf is overwritten.
		if (userObject != null) {
			userObject.forEach(dimCell::setUserObject);
		}
		dimCell.setUserObject("entitysign", dimension.getMemberEntityNumber());
		// For the entity tree the stored id is the node's own id, while other trees store the id
		// of the node's base tree node.
		if ("bcm_entitymembertree".equals(dimension.getMemberEntityNumber())) {
			dimCell.setUserObject("membid", treeNode.getId());
		} else {
			dimCell.setUserObject("membid", treeNode.getBaseTreeNode().getId());
		}
		dimCell.setUserObject("membname", treeNode.getName());
		dimCell.setUserObject("membnumber", treeNode.getNumber());
		dimCell.setUserObject("isleaf", treeNode.isLeaf());
		dimCell.addDim2UserObject(new DimMember(treeNode.getName(), treeNode.getNumber(), null, ObjectConvertUtils.toIDimension(dimension)));
		// Only accounts get the debit/credit direction and only entities get the long number.
		// Other dimensions get no extra key.
		switch (dimension.getMemberEntityNumber()) {
			case "bcm_accountmembertree":
				dimCell.setUserObject("drcrdirect", treeNode.getProperty("drcrdirect"));
				break;
			case "bcm_entitymembertree":
				dimCell.setUserObject("longnumber", treeNode.getLongNumber());
				break;
		}
		return dimCell;
	}


    /**
     * 增加列
     * @param entitysign        - 列实体对应的标识
     * @param name              - 列名称
     * @param isLock            - 是否锁定该列
     * @param dimension         - 列关联的实体
     * @return  col
     */
    public int addColumnAutoCalColNum(String entitysign, String name, boolean isLock, Dimension dimension){
        // getCurrentMaxCol returns -1 on an empty map, so the first column added this way lands at
        // index 0.
        return addColumn(getCurrentMaxCol() + 1, entitysign, name, isLock, dimension);
    }

    /**
     * 增加列
     * @param col               - 列的位置，0开始
     * @param entitysign        - 列实体对应的标识
     * @param name              - 列名称
     * @param isLock            - 是否锁定该列
     * @param dimension         - 列关联的实体
     * @return  col
     */
    public int addColumn(int col, String entitysign, String name, boolean isLock, Dimension dimension) {
        return addColumn(col, entitysign, name, isLock, dimension, Boolean.FALSE);
    }


    /**
     * 增加列
     * @param col               - 列的位置，0开始
     * @param entitysign        - 列实体对应的标识
     * @param name              - 列名称
     * @param isLock            - 是否锁定该列
     * @param dimension         - 列关联的实体
     * @param isCreateColumn    - 是否需要模拟点击添加列
     * @return  col
     */
	public int addColumn(int col, String entitysign, String name, boolean isLock, Dimension dimension,
			boolean isCreateColumn) {
		// The column is inserted in the server sheet at once, but it reaches the client only when
		// isCreateColumn is true and the queued insert is flushed.
		spreadManager.getBook().getSheet(0).insertColumn(col);
		// A column created on the client starts with its style reset over rows 0..maxRow. The
		// reset is queued after the insert and runs after it at flush time.
		if (isCreateColumn) {
			insertColList.add(col);
			//先清空列样式
			resetColumnStyle(col, 1);
		}
		//设置属性
		setCellValue(0, col, name);
		// The header is written through setCellValue, which queues it for the client, and the
		// header cell also records the sign it was created with.
		Cell selectcell = spreadManager.getBook().getSheet(0).getCell(0, col);
		selectcell.setUserObject("entitysign", entitysign);
		if (dimension != null) {
			selectcell.getDimensions().clear();
			selectcell.addDimension(ObjectConvertUtils.toIDimension(dimension));
			setColumnF7Style(col, 1, 0, 0);
			setColumnWidth(col, 150);
			// For dimension columns other than bcm_mergenode, the index map is keyed by the
			// dimension number, while the header's user object keeps the sign passed in. Lookups
			// by sign must therefore use the dimension number for these columns.
			if (!"bcm_mergenode".equals(entitysign)) {
				entitysign = dimension.getNumber();
			}
		}
		if (isLock) {
			setColumnLock(col, 1);
		}
		indexMap.put(entitysign, col);
		return col;
	}

    /**
     * 增加列
     * @param col               - 列的位置，0开始
     * @param currname          - 货币名称
     */
	public void addBeforeCvtMoneyColumn(int col, String currname) {
		// The three pre-conversion columns go right after col: col=5 gives debit 6, credit 7 and
		// amount 8. When currname is not null, each header gets "(currname)" appended.
		int startcol = col + 1;
		int addColmns = 0;
		String cvtBeforeDebitName = ResManager.loadKDString("折算前借方", "AdjustCheckFrontModel_0", "fi-bcm-formplugin",
				new Object[0]);
		addColumn(startcol + addColmns, "cvtbeforedebit",
				Objects.isNull(currname) ? cvtBeforeDebitName : cvtBeforeDebitName + "(" + currname + ")", false, null);
		setColumnWidth(startcol + addColmns, 100);
		addColmns++;
		String cvtBeforeCreditName = ResManager.loadKDString("折算前贷方", "AdjustCheckFrontModel_1", "fi-bcm-formplugin",
				new Object[0]);
		addColumn(startcol + addColmns, "cvtbeforecredit",
				Objects.isNull(currname) ? cvtBeforeCreditName : cvtBeforeCreditName + "(" + currname + ")", false,
				null);
		setColumnWidth(startcol + addColmns, 100);
		addColmns++;
		String cvtBeforeSumMoney = ResManager.loadKDString("折算前金额", "AdjustCheckFrontModel_2", "fi-bcm-formplugin",
				new Object[0]);
		addColumn(startcol + addColmns, "cvtbeforesummoney",
				Objects.isNull(currname) ? cvtBeforeSumMoney : cvtBeforeSumMoney + "(" + currname + ")", false, null);
		setColumnWidth(startcol + addColmns, 100);
		addColmns++;
		// After three columns addColmns is 3, so the amount format covers all three. Alignment
		// runs from row 1 over a fixed 2000 rows rather than over maxRow.
		this.setColumnFormat(startcol, addColmns, "#,##0.00");
		this.setAlign(1, 2000, startcol, addColmns, 0);
	}

    /**
     * 增加列
     * @param srcCurrencyName   - 本位币货币名称
     * @param currencyNumber    - 币别编号
     * @param currencyName      - 币别名称
     */
	public void addCvtMoneyColumn(String srcCurrencyName, String currencyNumber, String currencyName) {

		// Headers get a "(source->target)" suffix only when both currency names are given, while
		// signs get "_number" whenever a number is given. Signs therefore stay distinct per
		// currency even without names.
		boolean isMutiCurrName = Objects.nonNull(currencyName) && Objects.nonNull(srcCurrencyName);
		boolean isMutiCurrNumber = Objects.nonNull(currencyNumber);

		// The block starts after the current last column. With max column 7, rate goes to 8, debit
		// to 9, credit to 10 and amount to 11.
		int startcol = getCurrentMaxCol() + 1;
		int addColmns = 0;

		String rateName = ResManager.loadKDString("汇率", "AdjustCheckFrontModel_3", "fi-bcm-formplugin", new Object[0]);
		addColumn(startcol + addColmns, "rate" + (isMutiCurrNumber ? "_" + currencyNumber : ""),
				rateName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false, null);
		// The rate column gets four decimal places. The two-decimal format queued later covers
		// only the three money columns.
		this.setColumnFormat(startcol + addColmns, 1, "#,##0.0000");
		setColumnWidth(startcol + addColmns, 100);
		addColmns++;

		String debitName = ResManager.loadKDString("借方", "AdjustCheckFrontModel_4", "fi-bcm-formplugin", new Object[0]);
		addColumn(startcol + addColmns, "debit" + (isMutiCurrNumber ? "_" + currencyNumber : ""),
				debitName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false, null);
		setColumnWidth(startcol + addColmns, 100);
		addColmns++;

		String creditName = ResManager.loadKDString("贷方", "AdjustCheckFrontModel_5", "fi-bcm-formplugin", new Object[0]);
		addColumn(startcol + addColmns, "credit" + (isMutiCurrNumber ? "_" + currencyNumber : ""),
				creditName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false, null);
		setColumnWidth(startcol + addColmns, 100);
		addColmns++;

		String sumMoneyName = ResManager.loadKDString("金额", "AdjustCheckFrontModel_6", "fi-bcm-formplugin", new Object[0]);
		addColumn(startcol + addColmns, "summoney" + (isMutiCurrNumber ? "_" + currencyNumber : ""),
				sumMoneyName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false, null);
		setColumnWidth(startcol + addColmns, 100);
		addColmns++;

		// startcol+1 with a count of addColmns-1 (4-1=3) skips the rate column. The example above
		// formats columns 9 to 11, while alignment covers all four.
		setColumnFormat(startcol + 1, addColmns - 1, "#,##0.00");
		setAlign(1, 2000, startcol, addColmns, 0);
	}

    /**
     * 获取当前SHEET最大列序号，无列时返回-1
     */
    public int getCurrentMaxCol() {
        // Works from the index map, not from the sheet, so a column that was never registered in
        // the map is not counted.
        return indexMap.values().stream().max(Integer::compareTo).orElseGet(() -> -1);
    }

    public String getSpreadkey() {
        return spreadkey;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public AdjustModel getAdjust() {
        return adjust;
    }

    public Map<String, Integer> getIndexMap() {
        return indexMap;
    }



    public IFormView getView() {
        return view;
    }

    public void setNeedInvoke(boolean needInvoke) {
        this.needInvoke = needInvoke;
    }

    /**
     * Every cell read and write in this class goes to the first sheet of the book.
     */
    private Sheet getEffectSheet() {
        return getSpreadManager().getBook().getSheet(0);
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public Integer getMaxRow() {
        return maxRow;
    }

    /**
     * It is final, so the call from the constructor cannot reach a subclass override. A non-null
     * manager rebuilds the index map from its first sheet, while a null one keeps the previous
     * map.
     */
    public final void setSpreadManager(SpreadManager spreadManager){
        this.spreadManager = spreadManager;
        if (spreadManager != null) {
            indexMap = AdjustModelUtil.createOrGetIndexMap(spreadManager.getBook().getSheet(0));
        }
    }

    /**
     * The function gets the queued model for the key, or null when there is none, and returns the
     * model to store. A null return leaves the queue unchanged, and replacing an existing key
     * keeps its original position in the queue.
     */
    private void joinActionQuene(String actionSign, Function<ActionModel, ActionModel> function){
        ActionModel actionModel = function.apply(commonActionQuene.get(actionSign));
        if (actionModel != null) {
            commonActionQuene.put(actionSign, actionModel);
        }
    }
    /**
     * Same contract as joinActionQuene: the function's non-null result is stored under the key.
     */
    private void joinCommonActionQuene(String actionSign, Function<ActionModel, ActionModel> function){
        ActionModel actionModel = function.apply(commonActionQuene.get(actionSign));
        if (actionModel != null) {
            commonActionQuene.put(actionSign, actionModel);
        }
    }

    private void joinBatchCommonActionQuene(String actionSign, Map<String, Object> properties, Consumer<ActionModel> func){
        // The batch is created on first use. Its children are told apart by a key made of the sign
        // plus the property map's string form, and the optional consumer can adjust the child
        // after it is found or created.
        BatchActionModel batchActionModel = (BatchActionModel)commonActionQuene.computeIfAbsent(actionSign, a -> new BatchActionModel(actionSign));
        String specialKey = actionSign + "_" + properties;
        CommonActionModel childActionModel = (CommonActionModel)batchActionModel.searchActionBySign(specialKey);
        if(childActionModel == null){
            childActionModel = new CommonActionModel(specialKey);
            childActionModel.setProperties(properties);
            batchActionModel.addSingleAction(childActionModel);
        }
        if(func != null){
            func.accept(childActionModel);
        }
    }

    private void joinBatchActionQuene(String actionSign, int r, int c ,int rc, int cc, Map<String, Object> properties) {
        // Unlike the common batch, child keys here are only the properties' string form, and every
        // call appends its own range to the matched child.
        BatchActionModel batchActionModel = (BatchActionModel)commonActionQuene.computeIfAbsent(actionSign, a -> new BatchActionModel(actionSign));
        String specialKey = properties.toString();
        RangeActionModel childActionModel = batchActionModel.searchRangeActionBySign(specialKey);
        if(childActionModel == null){
            childActionModel = new RangeActionModel(specialKey);
            childActionModel.setProperties(properties);
            batchActionModel.addSingleAction(childActionModel);
        }
        childActionModel.addRange(r, c, rc, cc);
    }

    private void joinRangeActionQuene(String actionSign, int r, int c, int rc, int cc, Map<String, Object> properties){
        // Keyed by sign plus properties, so each distinct property set becomes its own top-level
        // range command. The properties are fixed when the command is created, and later calls
        // only add ranges.
        String specialKey = actionSign + "_" + properties;
        RangeActionModel rangeActionModel = (RangeActionModel) commonActionQuene.computeIfAbsent(specialKey, a -> new RangeActionModel(actionSign).setProperties(properties));
        rangeActionModel.addRange(r, c, rc, cc);
    }
}
