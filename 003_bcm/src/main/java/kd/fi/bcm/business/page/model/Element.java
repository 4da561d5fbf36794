/*
 * Acts as the abstract base for the controls placed on a dynamic page. It holds the element's
 * placement, either an area or a dynamic entry, along with drag, drop and quick-add flags, a
 * dbIgnore flag and an in-memory value. Subclasses supply getControl and use getContainer to reach
 * the live container when binding.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;

public abstract class Element extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	private boolean dragable = false;
	private boolean dropable = false;
	private boolean quickAddNew = false;

	public boolean isDragable() {
		return dragable;
	}

	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	public boolean isDropable() {
		return dropable;
	}

	public void setDropable(boolean dropable) {
		this.dropable = dropable;
	}

	private Area area;
	private DynamicEntry entry;
	/**
	 * The base class ignores the page cache arguments and keeps the value only in memory.
	 * Subclasses may override this to mirror it into the cache.
	 */
	private Object value;

	/**
	 * Subclass binding passes this flag on to the property it creates, such as the DecimalProp in
	 * DecimalEditElement.
	 */
	private boolean isDbIgnore;

	public boolean isDbIgnore() {
		return isDbIgnore;
	}

	public void setDbIgnore(boolean isDbIgnore) {
		this.isDbIgnore = isDbIgnore;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	public DynamicEntry getEntry() {
		return entry;
	}

	public void setEntry(DynamicEntry entry) {
		this.entry = entry;
	}

	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}

	public boolean isQuickAddNew() {
		return quickAddNew;
	}

	/**
	 * 根据Element对象创建页面上真正的控件
	 */
	public abstract Control getControl(IFormView view);

	public Object getValue(IPageCache pagecache) {
		return this.value;
	}

	public void setValue(IPageCache pagecache, Object value) {
		this.value = value;
	}

	/**
	 * An element is expected to have an area or an entry. The area is used whenever it is set.
	 */
	public Container getContainer(IFormView view) {
		if (this.getArea() != null) {
			// The control registered under the area's sign must be a Container, or the cast fails.
			return (Container) view.getControl(this.getArea().getSign());
		} else {
			return (Container) view.getControl(this.getEntry().getSign());
		}
	}
}
