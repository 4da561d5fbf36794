/*
 * Describes a model dimension of a multidimensional analysis by its name, number and ModualType.
 * Jackson builds instances through the JsonCreator constructor.
 */
package kd.fi.bcm.spread.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 多维分析模型维
 *  
 */
public class MDModual implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;  // 维名称
	
	private String number;  //维number
	
	private ModualType type;  //维类型
	
	/**
	 * Each constant carries a fixed int code (1, 2 or 3), which getType returns.
	 */
	public enum ModualType {
		CSLModual(1), BGModual(2), BGCSLModual(3);
		ModualType(int type) {
			this.type = type;
		}
		private int type;

		public int getType() {
			return type;
		}
	}
	
	@JsonCreator
	public MDModual(@JsonProperty("name") String name,@JsonProperty("number") String number ,@JsonProperty("ModualType") ModualType type){
		this.name = name;
		this.number = number;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public ModualType getType() {
		return type;
	}

	@Override
	public String toString() {
		// type must be non-null, since name() is called on it.
		return "modualType:" + this.type.name() + " name:" + this.name + " number:" + this.number;
	}
}
