/*
 * Holds the settings of one step of a guide overlay, filled only through the constructor, and
 * converts them with getGuideItemData into the nested map shape the guide uses; a no-arg instance
 * yields null text fields and zero offsets.
 */
package kd.fi.bcm.business.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 新手引导表单字段
 */

@SuppressWarnings("unchecked")
public class GuideItemModel {

	private String icourl;   //图标
	private String title; //标题
	private String content;  //内容
	private String step;     //步骤
	private int tiptop;      //引导框偏移量 top loc
	private int tipleft;     //引导框偏移量 left loc
	private String pageId ;  //高亮元素id
	private String key;      //引导key
	private int showPos;     //引导显示位置
	private String extendPic; //引导图片url
	private int alltop;      //引导层偏移量 top loc
	private int allleft;     //引导层偏移量 left loc
	/*箭头偏移量*/
	private int arrowOffset;     


	public  GuideItemModel() {

		super();

	}

	public GuideItemModel(String icourl, String title, String content, String step, int tiptop, int tipleft,
			String pageId, String key, int showPos, String extendPic, int alltop, int allleft,int arrowOffset) {
		super();
		this.icourl = icourl;
		this.title = title;
		this.content = content;
		this.step = step;
		this.tiptop = tiptop;
		this.tipleft = tipleft;
		this.pageId = pageId;
		this.key = key;
		this.showPos = showPos;
		this.extendPic = extendPic;
		this.alltop = alltop;
		this.allleft = allleft;
		this.arrowOffset = arrowOffset;
	}


	/**
	 * Produces a top-level map with pageId, key, showPos, extendPic and offset {top: alltop, left:
	 * allleft}, plus a tip map with icourl, title, content, step, arrowOffset and its own offset
	 * {top: tiptop, left: tipleft}; both levels use the key offset, so they must not be merged
	 * into one map. New maps are built on each call.
	 */
	public Map<String, Object> getGuideItemData(){
		Map<String, Object> guideItem = new HashMap<String,Object>();
		Map<String, Object> tip = new HashMap<String,Object>();
		tip.put("icourl",icourl);
		tip.put("title",title);
		tip.put("content", content);
		tip.put("step", step);
		Map<String, Object> offset = new HashMap<String,Object>();
		offset.put("top",tiptop);
		offset.put("left",tipleft);
		tip.put("offset",offset);
		tip.put("arrowOffset",arrowOffset);
		guideItem.put("tip",tip);
		guideItem.put("pageId",pageId);
		guideItem.put("key",key);
		guideItem.put("showPos",showPos);
		guideItem.put("extendPic",extendPic);
		Map<String, Object> alloffset = new HashMap<String,Object>();
		alloffset.put("top",alltop);
		alloffset.put("left",allleft);
		guideItem.put("offset",alloffset);
		return guideItem;
	}





}
