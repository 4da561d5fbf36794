/*
 * Describes the root of a dynamic page model, holding its areas and dynamic entries. updatePage
 * runs a fixed sequence: bindCtrlMapping, then addToFront, then pushing each area's container
 * metadata and each entry's grid columns to the client and refreshing. Inside bindCtrlMapping,
 * check first loads the entity metadata and pushes it to every element, then areas are bound and
 * then entries. Lookup helpers find areas, entries and elements by sign. When unStable is set, the
 * main entity's property collection can be saved to the page cache and later restored.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 内核对象
 * 
 *
 */
public class Page extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	private List<Area> areaList=new ArrayList<Area>();
	private List<DynamicEntry> entryList=new ArrayList<DynamicEntry>();
	/**
	 * Only stored and returned here.
	 */
	private boolean isChangeable;//是否允许动态修改
	/**
	 * 是否缓存并重建主实体属性
	 */
	private boolean unStable;

	public List<Area> getAreaList() {
		return areaList;
	}

	public void addArea(Area area) {
		areaList.add(area);
	}
	public void addEntry(DynamicEntry entry) {
		entryList.add(entry);
	}
	public void setChangeable(boolean changeable) {
		this.isChangeable = changeable;
	}
	public boolean isChangeable() {
		return isChangeable;
	}

    public void bulidPage(IFormView view) {
    }
    
	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		mainEntityType.getProperties();
		
		//先处理area
		this.check(view);
		this.bindAreaList(view);

		//处理entry
		entryList.forEach(entry->{
			entry.bindCtrlMapping(view);
		});
	}
	/**
	 * 添加area属性
	 * @param view
	 */
	private void bindAreaList(IFormView view) {
		// 判断areaList是否使用了非默认排序
		boolean useSort = areaList.stream().anyMatch(area -> area.getSort() != 0);
		if(useSort) {
			List<Area> sortedList = new ArrayList<>(areaList);
			sortedList.sort(Comparator.comparingInt(Area::getSort));
			sortedList.forEach(area -> area.bindCtrlMapping(view));
		}else {
			areaList.forEach(area -> area.bindCtrlMapping(view));
		}
	}

	@Override
	public void addToFront() {
		// Metadata is assembled for every area before any entry.
		areaList.forEach(area-> area.addToFront());
		entryList.forEach(entry-> entry.addToFront());
	}

	/**
	 * Searches only area elements, matching the sign case-sensitively, and builds a fresh control
	 * for the first match. Entry elements are never found here.
	 */
	public Control findControlBySign(IFormView view,String sign) {
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equals(sign)) {
					return ele.getControl(view);
				}
			}
		}

		return null;
	}
	/**
	 * Matches ignore case, and areas are searched before entries. The first match wins, so a later
	 * element with an equal sign is never returned.
	 */
	public Element findElementBySign(String sign) {
		for (Area area : areaList) {
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equalsIgnoreCase(sign)) {
					return ele;
				}
			}
		}
		for (DynamicEntry entry : entryList) {
			for(Element ele : entry.getElementListList()){
				if (ele.getSign().equalsIgnoreCase(sign)) {
					return ele;
				}
			}
		}
		return null;
	}
	/**
	 * Matching is case-sensitive, unlike findElementBySign.
	 */
	public Area findAreaBySign(String sign) {
		for (Area area : areaList) {
			if (area.getSign().equals(sign)) {
				return area;
			}
		}
		return null;
	}
	public DynamicEntry findEntryBySign(String sign) {
		for (DynamicEntry entry : entryList) {
			if (entry.getSign().equals(sign)) {
				return entry;
			}
		}
		return null;
	}

	public void updatePage(IFormView view) {
		// --------第一部分:
		//绑定组件和字段的对照关系
		this.bindCtrlMapping(view);
		// --------第一部分 end 
		
		// --------第二部分:
		//组装控件注入模板
		this.addToFront();
		// --------第二部分end

		//表单更新注入
        areaList.forEach(area -> {
        	// Each area's container metadata is rebuilt and sent to the client under the area's
        	// sign.
        	view.updateControlMetadata(area.getSign(), area.getContainerap().createControl());
        });
        entryList.forEach(entry->{
        	//新增字段
        	Map<String, Object> mapEntry = new HashMap<>();
        	mapEntry.put("id", entry.getSign());
        	// Only the "columns" part of the created grid metadata is sent, with the entry's sign
        	// as its id.
        	mapEntry.put("columns", entry.getEntryAp().createControl().get("columns"));
        	IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            // Every entry's columns go to the control keyed "entryentity"; the overload below
            // takes that key as entityNumber instead.
            clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns",new Object[]{mapEntry});

            //刷新页面
            view.updateView(entry.getSign());

        });
	}
	/**
	 * Same sequence as updatePage(view), except that the grid control key comes from entityNumber.
	 */
	public void updatePage(IFormView view, String entityNumber) {
		// --------第一部分:
		//绑定组件和字段的对照关系
		this.bindCtrlMapping(view);
		// --------第一部分 end 
		
		// --------第二部分:
		//组装控件注入模板
		this.addToFront();
		// --------第二部分end

		//表单更新注入
        areaList.forEach(area -> {
        	view.updateControlMetadata(area.getSign(), area.getContainerap().createControl());
        });
        entryList.forEach(entry->{
        	//新增字段
        	Map<String, Object> mapEntry = new HashMap<>();
        	mapEntry.put("id", entry.getSign());
        	mapEntry.put("columns", entry.getEntryAp().createControl().get("columns"));
        	IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod(entityNumber, "createGridColumns",new Object[]{mapEntry});

            //刷新页面
            view.updateView(entry.getSign());

        });
	}
	/**
	 * Checks each area's sign before its elements, case-sensitively; entries are not searched.
	 */
	public PageBasicInfo seaechSign(String sign) {
		for (Area area : areaList) {
			if (area.getSign().equals(sign)) {
				return area;
			}
			for (Element ele : area.getElementListList()) {
				if (ele.getSign().equals(sign)) {
					return ele;
				}
			}
		}
		return null;
	}
	/**
	 * 清除旧数据
	 */
	public void clearOldValue(AbstractFormPlugin plugin) {
		// For every area element, this clears the model field, the element's value and its cache
		// entry. Entry elements are left as they are.
		for (Area area: areaList) {
			for (Element ele : area.getElementListList()) {
				plugin.getView().getModel().getDataEntity().set(ele.getSign(), null);
				ele.setValue(plugin.getPageCache(),null);
				plugin.getPageCache().put(ele.getSign(),null);
			}
		}
	}
	
	@Override
	public void check(IFormView view) {
		// 1.表单本身是否合法
		super.check(view);
		// 2.检查实体信息
		if (this.entityMeta == null) {
			// ThreadCache keyed by the page id loads the metadata once per page in this thread.
			// The form id comes from the main entity's name, the form metadata from that id, and
			// the entity metadata from the form's entity id.
			entityMeta = ThreadCache.get(view.getPageId(), () -> {
				MainEntityType mainEntityType = view.getModel().getDataEntityType();
				String formId = MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form);
				FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
				EntityMetadata entity = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
						MetaCategory.Entity);
				return entity;
		    });
		}
		// Pushed to every area and entry element even if they already had metadata.
		areaList.forEach(area-> area.getElementListList().forEach(ele-> ele.setEntityMeta(entityMeta)));
		entryList.forEach(entry-> entry.getElementListList().forEach(ele-> ele.setEntityMeta(entityMeta)));
	}
	

    public void setUnStable(boolean unstable) {
        this.unStable = unstable;
    }

    public boolean isUnStable() {
        return unStable;
    }

    /**
     * 缓存主实体属性
     */
    public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection props) {
        // Only the first call stores anything, so a later call cannot overwrite the saved
        // snapshot.
        if (this.isUnStable() && pageCache.get("mainProp") == null) {
            pageCache.put("mainProp", ObjectSerialUtil.toByteSerialized(props));
        }
    }
    /**
     * 从缓存中读取主实体属性
     */
    public DataEntityPropertyCollection getProperties(IPageCache pageCache) {
    	String pc = pageCache.get("mainProp");
    	// Returns null when nothing has been cached or the cached string is empty.
    	if(StringUtils.isNotEmpty(pc)) {
    		DataEntityPropertyCollection pro = (DataEntityPropertyCollection)ObjectSerialUtil.deSerializedBytes(pc);
    		return pro;
    	}
        return null;
    }

    public void rebuildProperties(IFormView view) {
        if (this.isUnStable()) {
        	DataEntityPropertyCollection  pro = this.getProperties(view.getPageCache());
        	if (pro != null) {
        		 DataEntityPropertyCollection  curpro = view.getModel().getDataEntityType().getProperties();
        		 // Clearing and refilling the live collection replaces it with the snapshot saved
        		 // by the first cacheMainProp call. Nothing changes when no snapshot exists.
        		 curpro.clear();
        		 curpro.addAll(pro);
        	}           
        }
    }
}
