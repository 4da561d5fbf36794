/*
 * Reads an application's preset templates from a classpath XML file and saves them into a model.
 * Each attribute of a template element is set as a field of a new bcm_templateentity object under
 * the attribute's own name, so the file's attribute names must match the entity's fields. The
 * whole file is parsed before any database work, so a file that cannot be read stops the import
 * before anything is deleted. A template whose number already exists in the model is skipped, or
 * deleted and replaced when isCover is set, and everything left is saved in one call.
 */
package kd.fi.bcm.formplugin.template;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.predimensionhelper.DimensionXmlFactory;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Presets the default report templates of a new model (TemplateServiceHelper.setDefaultTemplate
 * calls it by name): the templates of the application's preset file, beside the preset dimension
 * files ("/xml/cm/Template_insert.xml" for CM), each a template element whose attributes are the
 * template's fields, go into the model's root template catalog.
 */
public class TemplateImport {

    public void importTemplates(DynamicObject model, ApplicationTypeEnum app, boolean isCover) {
        String path = DimensionXmlFactory.getXmlName("Template", app);
        List<DynamicObject> templates = new ArrayList<>();
        // try-with-resources closes the stream after parsing, including on the early return.
        try (InputStream in = getClass().getResourceAsStream(path)) {
            // An application without a preset file gets no default templates.
            if (in == null) {
                return;
            }
            Document document = new SAXReader().read(in);
            for (Element element : document.getRootElement().elements("template")) {
                DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                for (Attribute attribute : element.attributes()) {
                    // Every value is set as text; converting it to the field's type is left to the
                    // dynamic object.
                    template.set(attribute.getName(), attribute.getText());
                }
                templates.add(template);
            }
        } catch (Exception e) {
            // Any failure while reading or filling the objects, such as an attribute that names no
            // field, becomes a KDBizException carrying the throwable's text.
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        long modelId = model.getLong("id");
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // The root catalog is the model's catalog numbered "root"; when there is none, templates
        // get catalog 0.
        DynamicObject root = QueryServiceHelper.queryOne("bcm_templatecatalog", "id",
                new QFilter[] { modelFilter, new QFilter("number", "=", "root") });
        List<DynamicObject> toSave = new ArrayList<>(templates.size());
        for (DynamicObject template : templates) {
            QFilter numberFilter = new QFilter("number", "=", template.getString("number"));
            // One exists query per template, matched by model and number.
            if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[] { modelFilter, numberFilter })) {
                // A template of the same number is kept unless the import covers it.
                if (!isCover) {
                    continue;
                }
                // The old template is deleted here, one call per number, before the single save
                // below.
                DeleteServiceHelper.delete("bcm_templateentity", new QFilter[] { modelFilter, numberFilter });
            }
            template.set("model", modelId);
            template.set("templatecatalog", root == null ? 0L : root.getLong("id"));
            // The current user is both creator and modifier, and both times come from the server
            // clock.
            template.set("creator", RequestContext.get().getUserId());
            template.set("modifier", RequestContext.get().getUserId());
            template.set("createtime", TimeServiceHelper.now());
            template.set("modifytime", TimeServiceHelper.now());
            toSave.add(template);
        }
        // Called even when every template was skipped, with an empty array.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }
}
