/*
 * Exposes the mapped groups whose rows a service matches data against.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.List;

import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;

public interface IServiceMappedGroupSupplier {
    List<MappedGroup> getServiceMappedGroup();
}
