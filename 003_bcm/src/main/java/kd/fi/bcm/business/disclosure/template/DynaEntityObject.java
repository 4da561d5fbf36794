/*
 * Base map object that mirrors a platform dynamic entity: fields live as map values under
 * lower-cased keys, and the entity name is kept under dataEntityNumber.
 * convert2SimpleDynamicObject builds an entity with id, number and name. genDynamicObject goes
 * further and copies every map key that matches an entity property, turning list values into child
 * collections through each element's genDynamicObjectCollection, which subclasses supply. Ids are
 * allocated on first read, so the entity name must be set before getId is called. Equality and
 * hash use number and name.
 */
package kd.fi.bcm.business.disclosure.template;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * @apiNote
 * 自动与DYNA实体属性转换
 */
public class DynaEntityObject extends HashMap<String,Object>{

	private static final long serialVersionUID = 1L;
	
    /**
     * transient, so it is not serialized with the map and is null after deserialization.
     */
    protected transient WatchLogger log =  BcmLogFactory.getWatchLogInstance(this.getClass());

	public long getId() {
		// A missing id or an id of 0 triggers allocation of one new id for the entity named by
		// dataEntityNumber; that id is stored, so later calls return the same value.
		if (get("id") == null || ((Long) get("id")).longValue()==0) {
			setId(DBServiceHelper.genLongIds(this.getDataEntityNumber(), 1)[0]);
		}
		return (Long) get("id");
	}

	public void setId(long id) {
		put("id", id);
	}

	public String getName() {
		return (String) get("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getNumber() {
		return (String) get("number");
	}
	
	/**
	 * key自动大写转小写适配建模key需要小写
	 *
	 * @param key   key
	 * @param value value
	 * @return Object
	 */
	@Override
	public Object put(String key, Object value) {
	    // Keys are lower-cased, so put("dataEntityNumber", ...) and get("DATAENTITYNUMBER") use
	    // the same entry "dataentitynumber".
	    return super.put(key.toLowerCase(Locale.ENGLISH),value);
	}

	public void setNumber(String number) {
		put("number", number);
	}

	public void setPermClass(Object permClass) {
		put("permclass", permClass);
	}

	public Object getPermClass() {
		return get("permclass");
	}

	/**
	 * key自动大写转小写适配建模key需要小写
	 *
	 * @param key key
	 * @return T
	 */
	public <T> T get(String key) {
	    return (T) super.get(key.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * key自动大写转小写适配建模key需要小写
	 *
	 * @param key          key
	 * @param defaultValue key不存在或value为空时的默认值
	 * @return T
	 */
	public <T> T get(String key, T defaultValue) {
	    // A stored null counts as missing and returns defaultValue.
	    return get(key) == null ? defaultValue : get(key);
	}

	/**
	 * key自动大写转小写适配建模key需要小写
	 *
	 * @param key key
	 * @return boolean
	 */
	public boolean containsKey(String key) {
	    return super.containsKey(key.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * key自动大写转小写适配建模key需要小写
	 *
	 * @param key key
	 * @return T
	 */
	public <T> T remove(String key) {
	    return (T) super.remove(key.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * *设定实体名
	 * 
	 * @param number
	 */
	public void setDataEntityNumber(String number) {
		put("dataEntityNumber", number);
	}

	/**
	 * *获取实体名
	 * 
	 * @return
	 */
	public String getDataEntityNumber() {
		return (String) get("dataEntityNumber");
	}
	
	
	/**
	 * @apiNote
	 * 将当前对象转换到简单DYNA(仅含id、编码、名称)
	 * @return  dyna
	 */
	public DynamicObject convert2SimpleDynamicObject() {
		// Number and name are copied only when the entity type defines them; getId may allocate
		// the id here.
		DynamicObject o = ORM.create().newDynamicObject(this.getDataEntityNumber());
		o.set("id", this.getId());
		if (o.getDataEntityType().getProperties().containsKey("number")) {
			o.set("number", this.getNumber());
		}
		if (o.getDataEntityType().getProperties().containsKey("name")) {
			o.set("name", this.getName());
		}

		return o;
	}

	/**
	 * 按当前实体名生成新的简单DYNA
	 * @return DynamicObject
	 */
	protected DynamicObject newSimpleDynamicObject() {
		// The new object has no id, so conversion allocates a fresh one, and number and name are
		// left null.
		DynaEntityObject newone=new DynaEntityObject();
		newone.setDataEntityNumber(this.getDataEntityNumber());
		return newone.convert2SimpleDynamicObject();
	}
	
	/**
	 * 转换为动态对象(含子分录),用于存表
	 */
	public DynamicObject genDynamicObject() {
		return cycleConvert2DynamicObject(this);
	}
	
	private DynamicObject cycleConvert2DynamicObject(DynaEntityObject entity) {
		//简单DYNA
		DynamicObject dyna = entity.convert2SimpleDynamicObject();
		//如果存在子分录,循环插入
		DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
		Set<String> keys=entity.keySet();
		for (IDataEntityProperty p : props) {
			// The key set holds lower-cased names, so only properties whose names are lower case
			// can match.
			if (keys.contains(p.getName())) {//属性存在
				Object v = this.get(p.getName());// 对象赋值:高度匹配实体命名与代码元素一致
				if (v instanceof List) {
					List<DynaEntityObject> entries = this.get(p.getName());
					DynamicObjectCollection dynaColl = dyna.getDynamicObjectCollection(p);
					dynaColl.clear();
					// One counter per list: for two entries that each return one row, seq runs 1
					// then 2.
					AtomicInteger incrementer = new AtomicInteger(1);
					for (DynaEntityObject e : entries) {
						dynaColl.addAll(e.genDynamicObjectCollection(dyna,incrementer));
					}
				} else if (v instanceof DynaEntityObject) {
					// A nested object is stored as a reference by its id, allocating one if
					// needed.
					dyna.set(p, ((DynaEntityObject) v).getId()); // 对象赋值
				} else {
					dyna.set(p, v);
				}
			}

		}

		return dyna;

	}
	
	/**
	 * @apiNote
	 * 生成子分录对应分录的动态对象合集,需子类实现
	 * @return DynamicObjectCollection
	 */
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,AtomicInteger incrementer) {
		// Classes stored inside lists must override this, or saving throws.
		throw new RuntimeException(ResManager.loadKDString("未实现接口:genDynamicObjectCollection()", "DynaEntityObject_0", "fi-bcm-business", new Object[0]));
	}

	/**
	 * 加载动态对象
	 * 
	 * @param dynamicObject
	 */
	protected void loadSimpleDynamicObject(DynamicObject dynamicObject) {
		setId(dynamicObject.getLong("id"));
		setName(dynamicObject.getString("name"));
		setNumber(dynamicObject.getString("number"));
		setDataEntityNumber(dynamicObject.getDataEntityType().getName());
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(this.getNumber()).append(this.getName());
		return builder.toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Equal when the other object is of this class or a subclass and its number and name
		// match; id is not compared.
		if (null == o || !getClass().isAssignableFrom(o.getClass()))
			return false;
		if (o == this)
			return true;
		DynaEntityObject ot = (DynaEntityObject) o;
		EqualsBuilder builder = new EqualsBuilder();
		builder.append(this.getNumber(), ot.getNumber()).append(this.getName(), ot.getName());
		return builder.isEquals();
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this.getClass().getSimpleName(), ToStringStyle.NO_CLASS_NAME_STYLE);
		this.forEach((k, v) -> {
			// Prints only non-null values whose keys isIncludeField accepts, which by default are
			// id, name and number.
			if (v != null && isIncludeField(k)) {
				builder.append(k, v);
			}
		});
		return builder.toString();
	}
	/**
	 * @apiNote
	 * toString时是否输出该字段
	 * @return  true  输出
	 */
	protected boolean isIncludeField(Object key) {
		return "id".equals(key) || "name".equals(key) || "number".equals(key);
	}
	
}
