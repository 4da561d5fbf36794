/*
 * Reads a dom4j element tree into entities of one entity type. Each attribute whose name matches a
 * property sets that property, after an optional value mapping looked up by attribute name. Each
 * child element is read recursively into a new instance, appended to the parent's children list,
 * and given a back-link through parent.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class DimensionXmlReader {

  /**
   * Holds one value mapping per attribute name, loaded once when the class is loaded.
   */
  private static Map<String, Map<String, String>> map;

  static {
    try {
      map = PreDimensionUtil.resolveMapping();
    } catch (Exception ignored) {
      ;
    }
  }

  private IDataEntityType dt;

  public DimensionXmlReader(IDataEntityType dt) {
    this.dt = dt;
  }

  public Object readObject(Element root, Object entity) {
    if (entity == null) {
      // Callers can pass an existing entity to fill it. With null, a new instance of dt is
      // created.
      entity = dt.createInstance();
    }
    List attributes = root.attributes();
    DataEntityPropertyCollection properties = dt.getProperties();
    for (Object attribute : attributes) {
      Attribute attr = (Attribute)attribute;
      String name = attr.getName();
      IDataEntityProperty prop = properties.get(name);
      if (prop == null) {
        continue;
      }

      Map<String, String> strMap = map.get(name);
      String value = attr.getValue();
      if (strMap != null) {
        // Once a mapping exists for this attribute, its raw text is replaced by the mapped value.
        // Text that has no entry becomes null before conversion.
        value = strMap.get(value);
      }
      prop.setValue(entity, DimMemberEntity.convertValue(prop.getPropertyType(), value));
    }

    List elements = root.elements();
    for (Object element : elements) {
      Element ele = (Element)element;
      // Children are read with the same dt, so every level of the XML shares one entity type.
      Object child = readObject(ele, null);

      IDataEntityProperty childrenProp = properties.get("children");
      if (childrenProp != null) {
        List<Object> list = getList(childrenProp, entity);
        list.add(child);
      }

      IDataEntityProperty parentProp = properties.get("parent");
      if (parentProp != null) {
        parentProp.setValue(child, entity);
      }
    }
    return entity;
  }

  private List<Object> getList(IDataEntityProperty property, Object entity) {
    Object temp = property.getValue(entity);
    if (temp == null) {
      // The new list is stored on the entity, so later children append to the same list.
      temp = new ArrayList<>(10);
      property.setValue(entity, temp);
    }
    return (List<Object>)temp;
  }
}
