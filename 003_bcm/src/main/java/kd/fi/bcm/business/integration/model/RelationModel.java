/*
 * Pairs one target dimension and member with the source dimension, relation kind and source member
 * values that map to it; MappingModel keys these by target dimension. The five core fields are set
 * only in the constructor, while the source and target dimension entity names are set afterwards.
 */
package kd.fi.bcm.business.integration.model;

import java.util.List;

import kd.fi.bcm.common.enums.integration.RelationEnum;

public class RelationModel {
	private String dim;
	private String member;
	private String srcDim;
	private RelationEnum relation;
	private List<String> srcMembers;
	private String srcDimEntity;
	private String targDimEntity;
	
	public RelationModel(String dim, String member, String srcDim, RelationEnum relation, List<String> srcMembers) {
		this.dim = dim;
		this.member = member;
		this.srcDim = srcDim;
		this.relation = relation;
		this.srcMembers = srcMembers;
	}

	public String getDim() {
		return dim;
	}

	public String getMember() {
		return member;
	}
	
	public String getSrcDim() {
		return srcDim;
	}
	
	public RelationEnum getRelation() {
		return relation;
	}
	
	public List<String> getSrcMembers() {
		return srcMembers;
	}
	
	public String getSrcDimEntity() {
		return srcDimEntity;
	}

	public void setSrcDimEntity(String srcDimEntity) {
		this.srcDimEntity = srcDimEntity;
	}

	public String getTargDimEntity() {
		return targDimEntity;
	}

	public void setTargDimEntity(String targDimEntity) {
		this.targDimEntity = targDimEntity;
	}

	@Override
	public String toString(){
		// Prints only the five constructor fields; the two entity names are omitted.
		StringBuilder str = new StringBuilder();
		str.append("dim:").append(this.dim).append(',');
		str.append("member:").append(this.member).append(',');
		str.append("srcDim:").append(this.srcDim).append(',');
		str.append("relation:").append(this.relation).append(',');
		str.append("srcMembers:").append(this.srcMembers);
		return str.toString();
	}
}
