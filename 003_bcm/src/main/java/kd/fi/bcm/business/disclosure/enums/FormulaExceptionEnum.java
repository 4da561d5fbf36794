/*
 * Defines the formula validation errors, each with a lower-case code used as a stable key and a
 * multilingual message; getCode returns the key and getName the message text loaded through the
 * bridge.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum FormulaExceptionEnum {

	FORMULA_FORMAT_ERROR("formula_format_error",new MultiLangEnumBridge("公式格式有误。","FormulaExceptionEnum_1","fi-bcm-business")),
	DC_EC_NOBPORG("dc_ec_nobporg",new MultiLangEnumBridge("币别为DC,EC时不能缺失组织和过程。","FormulaExceptionEnum_2","fi-bcm-business")),
	DIM_NO_DEFAULT_MEMBER("dim_no_default_member",new MultiLangEnumBridge(
			"维度简码为%s的维度没有设置默认值，该维度不支持填写$cur。","FormulaExceptionEnum_3","fi-bcm-business")),
	MODEL_NO_ENTITYR("model_no_entityr",new MultiLangEnumBridge("目标体系没有编码为%s的组织。","FormulaExceptionEnum_4","fi-bcm-business")),
	FORMULA_EXPRESSION_ERROR("formula_expression_error",
			new MultiLangEnumBridge("数据集维度组合%s设置有误，请检查。","FormulaExceptionEnum_5","fi-bcm-business")),
	MEASURE_NOT_NUMBER("measure_not_number",
			new MultiLangEnumBridge("该度量值不是数据，不能分组：%s","FormulaExceptionEnum_6","fi-bcm-business"));
	private final String code;
	private final MultiLangEnumBridge bridge;
	FormulaExceptionEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	public String getCode() {
		return code;
	}


	/**
	 * The text is returned as loaded, so the %s placeholders in four of the messages are still
	 * present and must be filled by the caller, for example with String.format.
	 */
	public String getName() {
		return bridge.loadKDString();
	}
}
