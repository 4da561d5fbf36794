/*
 * Empty final subclass returned by EntityFieldTreeOption.create(); it adds no behaviour.
 */
package kd.fi.bcm.common.entity;

final class EntityFieldTreeOptionImpl extends EntityFieldTreeOption {
}
