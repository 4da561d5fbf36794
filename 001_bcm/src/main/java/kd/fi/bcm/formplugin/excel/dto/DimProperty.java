/*
 * A concrete property type that adds nothing to `AbstractDimProperty`.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class DimProperty extends AbstractDimProperty {
}
