/*
 * Holds a page area that groups Elements and gives them a container to place their designer
 * controls in. The container is a FlexPanelAp keyed by the area's sign, created on first request.
 * bindCtrlMapping passes the view to each element in list order. addToFront asks each element to
 * add its control once per thread, tracked in ThreadCache.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.container.FlexPanelAp;

public class Area extends PageBasicInfo {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept in insertion order; addElement sets each element's back-reference, so an element's
	 * addToFront can reach this area's container.
	 */
	private List<Element> elementListList = new ArrayList<>();
	/**
	 * Transient, so it is null again after deserialization; getContainerap then builds a new
	 * panel.
	 */
	private transient ContainerAp containerap;
	private String userDefindSign;
	private int sort;
	
	public String getUserDefindSign() {
		return userDefindSign;
	}

	public void setUserDefindSign(String userDefindSign) {
		this.userDefindSign = userDefindSign;
	}

	public Area(String sign) {
		this.setSign(sign);
	}
	
	public Area(String sign, int sort) {
		this(sign);
		this.sort = sort;
	}

	public List<Element> getElementListList() {
		return elementListList;
	}

	public void addElement(Element element) {
		element.setArea(this);
		this.elementListList.add(element);
	}

	/**
	 * Removes only the first element whose sign matches ignoring case; when none matches the list
	 * is left unchanged.
	 */
	public void removeElememt(String sign) {
		Element ele = null;
		for (Element element : elementListList) {
			if (element.getSign().equalsIgnoreCase(sign)) {
				ele = element;
				break;
			}
		}
		if (ele != null)
			elementListList.remove(ele);
	}

	/**
	 * Built lazily with the area sign as key, so every element added to this area appends into the
	 * same panel instance.
	 */
	public ContainerAp getContainerap() {
		if (containerap == null) {
			FlexPanelAp pageviewpanel = new FlexPanelAp();
			pageviewpanel.setKey(getSign());
			this.setContainerap(pageviewpanel);
			return pageviewpanel;
		}else{
			return containerap;
		}
	}

	private void setContainerap(ContainerAp containerap) {
		this.containerap = containerap;
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		elementListList.forEach((e) -> {
			e.bindCtrlMapping(view);
		});
	}

	@Override
	public void addToFront() {
		// The cache key joins both signs, e.g. area "head" and element "org" give "head|org"; a
		// second call in the same thread skips that element, so its control is not appended twice.
		for (Element e : elementListList) {
			// each area/element pair is added only once per thread
			if (!ThreadCache.exists(getSign() + "|" + e.getSign())) {
				e.addToFront();
				ThreadCache.put(getSign() + "|" + e.getSign(), true);
			}
		}
	}

	public int getSort() {
		return sort;
	}
	
}
