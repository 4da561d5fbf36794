package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Description 合并子业务执行接口
 *
 */
public interface IMergeExecutor {
	
	/**
	 * 提交
	 * @param mcCtx 合并上下文
	 * @return 合并返回对象
	 */
	public ResultBox doSubmit( McContext mcCtx);
	
}
