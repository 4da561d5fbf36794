/*
 * Replaces the contents of a target collection with new objects of the target's own type. Each new
 * object copies the listed properties from the matching source object.
 */
package kd.fi.bcm.common.util;

import com.google.common.base.Preconditions;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 按属性映射复制动态对象集合，附带目标集合的空值检查
 */
public class DynaObjectSyncUtils {

	/**
	 * 同步不同的动态对象集合
	 * @param targColl 目标
	 * @param srcColl 原始
	 */
	public  static  void  syncTwoDynamicObjectCollection(DynamicObjectCollection targColl,DynamicObjectCollection srcColl,List<Tuple<String,String>> props)
	{
		// A null target fails with a NullPointerException carrying the localized message.
		Preconditions.checkNotNull(targColl,ResManager.loadKDString("目标动态集合对象不能为null","DynaObjectSyncUtils_0","fi-bcm-common"));
		// The target is cleared before the null check on the source, so a null source leaves the
		// target empty.
		targColl.clear();
		if(srcColl==null) return;
		for(DynamicObject dynaObj:srcColl)
		{
			DynamicObject temp=new DynamicObject(targColl.getDynamicObjectType());
			for(Tuple<String,String> pare:props)
			{
				// item1 names the target property and item2 names the source property it is read
				// from.
				temp.set(pare.item1,dynaObj.get(pare.item2));
			}
			targColl.add(temp);
		}
	}
}
