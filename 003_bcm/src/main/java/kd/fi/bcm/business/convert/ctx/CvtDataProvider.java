/*
 * Supplies values for conversion-formula factors by key. Current-period and prior-period rate keys
 * are resolved through the context's rate models, and other factor keys are looked up in a
 * prefetched value map. Each factor's parameters come from the formula currently held by
 * crrFormula, and currencyIndex selects which parameter names the currency type. The shared
 * recorder is set to true once any data value is found, and it is never reset here.
 */
package kd.fi.bcm.business.convert.ctx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.CvtFactorEnum;

public class CvtDataProvider implements IExternalDataProvider {
	private Map<String, Object> kvMap;
	private Recorder<CvtFactorExpress> crrFormula;
	private Recorder<Boolean> recorder;
	private ICvtContext _ctx;
	private int currencyIndex;
	public CvtDataProvider(ICvtContext _ctx,Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula,
			Recorder<Boolean> recorder, int currencyIndex) {
		this.kvMap = kvMap;
		this.crrFormula = crrFormula;
		this.recorder = recorder;
		this._ctx = _ctx;
		this.currencyIndex = currencyIndex;
	}

	@Override
	public Object get(String key) {
		CvtFactorEnum cvtenum = CvtFactorEnum.getCvtFactorEnumByName(key);
		String cvtrr = null;
		RateModel rateModel = null;
		if (cvtenum != null) {
			// The rate model is fetched for the currency type taken from the factor's parameters,
			// so that factor must exist in the current formula.
			if (SysMembConstant.rateNumbers.contains(key)) {
				// 汇率取本期
				cvtrr = crrFormula.getRecord().getFactors().get(key).getParams()[currencyIndex];//取币种特征
				rateModel = _ctx.getRateModel(cvtrr);//取汇率模型
				BigDecimal rate = rateModel.getRateByNumber(key);
				// A zero rate is treated as missing and aborts the conversion with a
				// CvtExchangeException naming the factor.
				if (BigDecimal.ZERO.compareTo(rate) == 0) {
					throw new CvtExchangeException(String.format(ResManager.loadKDString("\u4e0d\u5b58\u5728%s\uff0c\u8bf7\u5148\u5728\u6c47\u7387\u7ba1\u7406\u4e2d\u7ef4\u62a4\u5bf9\u5e94\u6c47\u7387\u3002",
							"ConvertUtil_2", "fi-bcm-business", new Object[0]), cvtenum.getName()));
				}
				// Rate models that do not multiply are inverted to 15 decimals, half-up. For
				// example, a stored rate of 8 yields 0.125.
				return rateModel.isMultiply() ? rate : BigDecimal.ONE.divide(rate, 15, RoundingMode.HALF_UP);
			} else if (SysMembConstant.preRateNumbers.contains(key)) {
				// 汇率取上期
				cvtrr = crrFormula.getRecord().getFactors().get(key).getParams()[currencyIndex];//取币种特征
				rateModel = _ctx.getPreRateModel(cvtrr);
				// The rate number is the key with its first "pre" removed, so the same rate is
				// read from the prior-period model.
				BigDecimal rate = rateModel.getRateByNumber(key.replaceFirst("pre", ""));
				if (BigDecimal.ZERO.compareTo(rate) == 0) {
					throw new CvtExchangeException(String.format(ResManager.loadKDString("\u4e0d\u5b58\u5728\u4e0a\u671f%s!",
							"ConvertUtil_10", "fi-bcm-business", new Object[0]), cvtenum.getName()));
				}
				return rateModel.isMultiply() ? rate : BigDecimal.ONE.divide(rate, 15, RoundingMode.HALF_UP);
			} else if (kvMap == null || kvMap.isEmpty()) {//无取数结果，直接返回0
				return BigDecimal.ZERO;
			} else { // 按特征参数组合取值
				// The lookup key joins all of the factor's parameters with "|", so params {a,b,c}
				// give "a|b|c". A missing entry yields zero and leaves the recorder untouched.
				BigDecimal val = (BigDecimal) kvMap.get(String.join("|", crrFormula.getRecord().getFactors().get(key).getParams()));
				if(val != null) {
					recorder.setRecord(true); //找到，则记录
				}
				return val==null?BigDecimal.ZERO:val;
			}
		}
		return BigDecimal.ZERO;
	}
	
	@Override
	public boolean containsKey(String key) {
		// Claims every key that names a conversion factor, whether or not a value exists for it.
		return CvtFactorEnum.getCvtFactorEnumByName(key) != null;
	}
}
