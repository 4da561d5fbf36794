/*
 * Wraps six status strings for one org and period: calculate, convert, two flows, convert flow and
 * archive. The static methods convert their arguments to Long ids and delegate the lookups to
 * MergeStatusHelper, which returns ready-made instances. Each getter wraps one raw code in a
 * Status object that answers questions about that code.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.Collection;
import java.util.Map;

import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang.StringUtils;

public class McStatus {

	String ecStatus;
	String pcStatus;

	String ecFlow;
	String pcFlow;
	String convertFlow;
	String archiveStatus;

	/**
	 * Protected, so instances come from this package, such as MergeData, or from subclasses,
	 * rather than from arbitrary callers.
	 */
	protected McStatus(String ecStatus, String pcStatus, String ecFlow, String pcFlow, String convertFlow, String archiveStatus) {
		super();
		this.ecStatus = ecStatus;
		this.pcStatus = pcStatus;
		this.ecFlow = ecFlow;
		this.pcFlow = pcFlow;
		this.convertFlow = convertFlow;
		this.archiveStatus = archiveStatus;
	}
	
	
	/**
	 * The parameters arrive as model, org, scheme, year, period, but the helper takes the org
	 * last, so the arguments are reordered when passed on.
	 */
	@SDKMark(description = "")
	public static McStatus getMcStatus(Object model,Object org,Object schemeId,Object year,Object period) {
		return MergeStatusHelper.getMcStatus(LongUtil.toLong(model),LongUtil.toLong(schemeId),LongUtil.toLong(year),LongUtil.toLong(period),LongUtil.toLong(org));
	}

	public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId, String currencyNumber) {
		return MergeStatusHelper.getMcStatusByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, currencyNumber);
	}

	public static Map<Long, McStatus> batchGetMcStatus(Object model, Collection<Long> orgIds, Object schemeId,Object year,Object period){
		return MergeStatusHelper.batchGetMcStatus(LongUtil.toLong(model),LongUtil.toLong(schemeId),LongUtil.toLong(year),LongUtil.toLong(period),orgIds);
	}

	public static Map<String,  McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> orgIds, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds) {
		return MergeStatusHelper.batchGetMcStatus4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
	}

	@Override
	public String toString() {
		return "McStatus{" +
				"ecStatus='" + ecStatus + '\'' +
				", pcStatus='" + pcStatus + '\'' +
				", ecFlow='" + ecFlow + '\'' +
				", pcFlow='" + pcFlow + '\'' +
				", convertFlow='" + convertFlow + '\'' +
				", archiveStatus='" + archiveStatus + '\'' +
				'}';
	}

	/**
	 * Each call builds a new Status around the current code; Status keeps no link back to this
	 * object.
	 */
	public Status getCalculate() {
		return new Status(ecStatus);
	}

	public Status getConvert() {
		return new Status(pcStatus);
	}

	public Status getFlow() {
		return new Status(ecFlow);
	}

	public Status getPcFlow() {
		return new Status(pcFlow);
	}

	public Status getConvertFlow() {
		return new Status(convertFlow);
	}

	public Status getArchive() {
		return new Status(archiveStatus);
	}


	public static class Status{
		
		private final String statusCode;
		
		protected Status(String ecStatus) {
			super();
			this.statusCode = ecStatus;
		}
		
		public String getStatus() {
			return statusCode;
		}
		
		public boolean isNone() {
			return StringUtils.isBlank(statusCode);
		}
		
	
		/**
		 * 是否是待/未执行（未制作或者失败条件包括任务日志也没有）
		 */
		public boolean isNeeded() {
			// Treats codes B, A, E and F as still needing execution, and so does a blank code,
			// meaning null, empty or whitespace only. For example, null gives true, while "C"
			// gives false.
			return "B".equals(statusCode) || "A".equals(statusCode) ||"E".equals(statusCode) ||"F".equals(statusCode)|| StringUtils.isBlank(statusCode);
		}
		
		public boolean isSuccess() {
			return "C".equals(statusCode);
		}
		
		/**
		 * True only for code Z; a processing status therefore counts neither as needed nor as
		 * successful.
		 */
		public boolean isProcessing() {
			return "Z".equals(statusCode);
		}
		
		public boolean isArchive() {
			return "D".equals(statusCode);
		}
		
		/**
		 * True for D, through isArchive, or C. So a successful status also counts as submitted,
		 * while "Z" does not.
		 */
		public boolean isSubmit() {
			return isArchive() || "C".equals(statusCode);
		}
	}

}
