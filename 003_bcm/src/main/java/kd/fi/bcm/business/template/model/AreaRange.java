/*
 * Area range object that declares only its serialization version and inherits everything from
 * DynaEntityObject.
 */
package kd.fi.bcm.business.template.model;

/**
 * 
 *                    
 * Title:            AreaRange  
 *                     
 * 		Desc: 		区域范围
 *              
 *
 */
public class AreaRange extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

}
