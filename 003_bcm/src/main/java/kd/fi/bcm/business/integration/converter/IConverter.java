/*
 * Contract for converters that turn an integration context into a list of mapping models.
 */
package kd.fi.bcm.business.integration.converter;

import java.util.List;

import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.integration.model.MappingModel;

public interface IConverter {

    /**
     * 转换操作
     * @param ctx 集成上下文
     * @return
     */
	public List<MappingModel>  convert(IIntegrationContext ctx);
}
