/*
 * Holds, for one page dimension of a template, a list of custom properties and a list of member
 * properties, and converts them to and from rows of the page-property child entity. When saving,
 * genDynamicObjectCollection writes one row per member property. Each row carries the entry's
 * dimension id, the property's custom property id, its own id, a seq and its scope. When loading,
 * loadDynaObject groups incoming rows by page dimension id, building one entry per distinct
 * dimension in first-seen order. Both lists live in the underlying map under "properties" and
 * "customproperties", which isIncludeField adds to the base class's fields.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PageDimPropEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<PageDimPropEntry>, TemplateModel> {

	private static final long serialVersionUID = 1L;

	public PageDimPropEntry(TemplateModel template) {
		super(template);
		put("properties", new ArrayList<MembProperty>());
		put("customproperties", new ArrayList<CustomProperty>());
		setDataEntityNumber("bcm_templateentity.pagepropentry");
	}
	
	@SuppressWarnings("unchecked")
	public List<MembProperty> getAllMembProperties() {
		return (List<MembProperty>) get("properties");
	}
	
	public void addMembProperty(MembProperty membProperty) {
		getAllMembProperties().add(membProperty);
	}
	
	/**
	 * Matches by CustomProperty.equals and returns a new list, so adding to the result does not
	 * change this entry.
	 */
	public List<MembProperty> getProperties(CustomProperty customProperty) {
		List<MembProperty> membs = new ArrayList<>();
		getAllMembProperties().forEach(e -> {
			if(e.getCustomProperty().equals(customProperty)) membs.add(e);
		});
		return membs;
	}
	
	@SuppressWarnings("unchecked")
	public List<CustomProperty> getCustomProperties() {
		return (List<CustomProperty>) get("customproperties");
	}
	
	/**
	 * Skips a property already present by equals, so the list holds no duplicates; addMembProperty
	 * does no such check.
	 */
	public void addCustomProperty(CustomProperty customProperty) {
		if(!getCustomProperties().contains(customProperty)) getCustomProperties().add(customProperty);
	}

	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		// The converted object is only used for its type when building the collection; dyna is
		// then reused for every row.
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		// 每个成员属性作为一行
		int i = 1;
		for(MembProperty p : getAllMembProperties()) {
			 dyna = newSimpleDynamicObject();
			 dyna.set("pagepropdim",getDimension().getId());
			 dyna.set("property",p.getCustomProperty().getId());
			 dyna.set("membprop",p.getId());
			 // seq counts from 1 within this entry alone and the incrementer argument is not read,
			 // so every entry saved under one parent starts again at 1.
			 dyna.set("seq",i++);
			 dyna.set("propbound", p.getScope());
			 coll.add(dyna);
		}
		
		return coll;
	}

	@Override
	public List<PageDimPropEntry> loadDynaObject(DynamicObjectCollection collection, Supplier<TemplateModel> supplier) {
		List<PageDimPropEntry> entries = new ArrayList<>();
		 // custProperty storage.
	     CustomProperty prop = null;
	     // PageDimensionID to dimEntry.
	     Map<Long, PageDimPropEntry> Dim2EntryMap = new LinkedHashMap<>();
	     // membProp.ID to property.
	     Map<Long, CustomProperty> custMap = new LinkedHashMap<>();
		 for(DynamicObject o : collection) {
			  DynamicObject propDyna = o.getDynamicObject("property");
			  // This is the custom property id, which becomes the new entry's id below, so an
			  // entry takes the id of the property on the first row seen for its dimension.
			  long id = propDyna.getLong("id");
			  // pagePropDim ID.
			  long dimID = o.getDynamicObject("pagepropdim").getLong("id");
			  // membProp ID.
			  long membID = o.getDynamicObject("membprop").getLong("id");
			  // load CustomProperty.
			  prop = new CustomProperty();
			  prop.loadSimpleDynamicObject(propDyna);//可能存在重复的资源
			  //store the customProperty and pagedimention.
			  if(!Dim2EntryMap.containsKey(dimID)) {
				  // store all pageDimention(page Dimension)
				  PageDimPropEntry entry = new PageDimPropEntry(supplier.get());
				  // seq and id come from the first row of each dimension; later rows for that
				  // dimension only add properties.
				  entry.setSeq(o.getInt("seq"));
				  entry.setId(id);
				  Dimension d = new Dimension();
				  d.loadSimpleDynamicObject(o.getDynamicObject("pagepropdim"));
				  d.setMemberEntityNumber(o.getDynamicObject("pagepropdim").getString("membermodel"));
				  entry.setDimension(d);
				  Dim2EntryMap.put(dimID, entry);
			  }
			  // A new CustomProperty is built for every row, and addCustomProperty drops it when
			  // an equal one is already listed.
			  Dim2EntryMap.get(dimID).addCustomProperty(prop);
			  //store customProperty.
			  if(!custMap.containsKey(membID)) {
					// Only the first property seen for each member-property id is kept, so every
					// MembProperty with that id points to that same first object.
					custMap.put(membID, prop);
			  }
			  MembProperty membProp = new MembProperty();
			  membProp.loadSimpleDynamicObject(o.getDynamicObject("membprop"));
			  membProp.setScope(o.getInt("propbound"));
			  membProp.setCustomProperty(custMap.get(membID));
			  // Member properties are appended in collection order, so within a dimension they
			  // follow the order in which rows arrive.
			  Dim2EntryMap.get(dimID).getAllMembProperties().add(membProp);
		 }
		 // Entries come out in the order their dimension first appeared and are not sorted by seq
		 // here.
		 entries.addAll(Dim2EntryMap.values());
		 return entries;
	}
	
	@Override
	protected boolean isIncludeField(Object key) {
		return super.isIncludeField(key) || // super
				"properties".equals(key) || "dimension".equals(key) || "customproperties".equals(key);		
	} 

}
