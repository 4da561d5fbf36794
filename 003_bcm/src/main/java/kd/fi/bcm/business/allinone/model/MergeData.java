/*
 * Bundles the EC row, PC row, convert rows and tree node for one org. The constructor derives an
 * McStatus from these rows once, so later changes to the rows do not change the stored status.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class MergeData {

	
	IDNumberTreeNode orgNode;
	DynamicObject ecData;
	DynamicObject pcData;
	List<DynamicObject> allConvertData;
	
	McStatus mergeStatus;

	public MergeData(DynamicObject ecDyn, DynamicObject pcDyn, List<DynamicObject> allConvertData, IDNumberTreeNode orgNode) {
		super();
		
		this.orgNode = orgNode;
		
		this.ecData = ecDyn;
		this.pcData = pcDyn;
		this.allConvertData = allConvertData;

		String convertStatus = "";
		// Picks the strongest convert flow status: "C" if any row has it, otherwise "B" if any row
		// has that, otherwise the empty string. For rows with B and C, the result is "C".
		// allConvertData must be non-null.
		boolean isAny = allConvertData.stream().anyMatch(o -> "C".equals(o.getString("flowstatus")));
		if (isAny) {
			convertStatus = "C";
		} else {
			isAny = allConvertData.stream().anyMatch(o -> "B".equals(o.getString("flowstatus")));
			if (isAny) {
				convertStatus = "B";
			}
		}

		String pcStatus;
		// A node whose parent number is "Entity" gets "A" without looking at pcData. Otherwise, a
		// missing PC row defaults to "B".
		if(orgNode.getParent() !=null && "Entity".equals(orgNode.getParent().getNumber())){
			//直接挂在实体下的外币节点，其报表制作不是来自于本位币数据折算，不需要数据折算，状态默认成已制作
			pcStatus = "A";
		}else{
			pcStatus = pcData!=null? pcData.getString("calculatestatus") : "B";

		}
		
		// A missing EC row yields "B" for calculation and null for EC flow and archive; a missing
		// PC row yields a null PC flow.
		mergeStatus = new McStatus(ecData==null? "B" :  ecData.getString("calculatestatus"),
				pcStatus,
				ecData==null? null :  ecData.getString("flowstatus"),
				pcData == null?null :pcData.getString("flowstatus"),
				convertStatus,
				ecData==null? null :  ecData.getString("archivestatus"));
	}


	public DynamicObject getEcData() {
		return ecData;
	}

	public DynamicObject getPcData() {
		return pcData;
	}

	public List<DynamicObject> getAllConvertData() {
		return allConvertData;
	}

	

	public McStatus getMergeStatus() {
		return mergeStatus;
	}


	public IDNumberTreeNode getOrgNode() {
		return orgNode;
	}

	
	
	
}
