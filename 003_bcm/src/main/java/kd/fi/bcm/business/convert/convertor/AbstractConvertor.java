/*
 * Converts consolidation cube data into a target currency. doConvert runs doQuery, which builds a
 * multidimensional query from the context's scopes plus account, audit trail, change type, process
 * and subclass filters, and skips the query when any filter ends up with no members. When rows
 * come back, their account exchange and change-type changeway settings are loaded into the context
 * cache. The rows then take one of two paths: direct per-row conversion, or, when a subclass
 * enables willGoBizConvertLogic, equations generated per row, whose factors drive a second query
 * and an expression engine. Both paths hand the context pairs of non-fixed dimension members and a
 * value, and saveCvtValues2CubeDb writes such pairs with the fixed dimensions added; messages from
 * caught conversion and equation errors build up in a shared set.
 */
package kd.fi.bcm.business.convert.convertor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngineProxy;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorParser;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 
 * the abstract of convertor
 * 
 * it should provide these kind utils
 * 
 * 1. query data from db
 * 
 * 2. convert some of the data just queried
 * 
 * 3. manage the context process for a exchange of convert ctx
 *
 */
public abstract class AbstractConvertor implements IConvertor {

    /**
     * Shared conversion context: supplies model, select dimensions, measures, scopes and target
     * currency, and receives every result pair through addSaveValPair.
     */
    protected ICvtContext _ctx;

    protected WatchLogger  log = BcmLogFactory.getWatchLogInstance(getClass());

    /**
     * 保存当前上下文生成的方程, 用于复杂自定义公式的计算.
     */
    protected List<CvtEquation> equations = new ArrayList<>(10);

    /**
     * Set in doConvert only when the first query returns rows; getDimKey, parseEquationFactor and
     * the rate lookups in getCalculateEngine read column positions from it.
     */
    protected MDResultSetMetaData _metadata;

    /**
     * error messages collected during the convert
     */
    protected Set<String> errorMsgs  = new HashSet<String>(16);
 
    public AbstractConvertor(ICvtContext ctx) {
        this._ctx = ctx;
    } 
    
    /**
     * Overwritten by every handleAcctFilter call, so it reflects only the last account lookup.
     */
    protected boolean hasExistFilterAccts = false;
     
    
    /**
     * 用于记录维度与成员
     */
    protected Map<String,String> dimAndMemb = new HashMap<String,String>(16);

    @Override
    public void beforeConvert() {
    	
    }

    /**
     * Builds the query including null cells; if checkHasAcctFilter finds a filter without members,
     * a new MDResultSet is returned instead of querying the cube.
     */
    protected IMDResultSet doQuery() {
        // step 1. build the sql
        SQLBuilder sql = buildSQL(true);
         return checkHasAcctFilter(sql) ? OlapServiceHelper.queryData(sql) : new MDResultSet();
    }

 

    /**
     * 构造sql的方法
     * 跟据需要重写
     * @param isIncludeNull
     * @return
     */
	protected SQLBuilder buildSQL(boolean isIncludeNull) {
		boolean isTrue=true; //CHECKSTYLE:OFF
		boolean isFalse=false; //CHECKSTYLE:OFF
		// Scopes become filters, except that the audit trail scope is dropped when the context
		// names a convert audit trail, process is deferred to handleProcessFilter, and account
		// members are passed through handleAcctFilter.
		SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
		sql.addSelectField(_ctx.getSelectDimKes());
		sql.addMeasures(_ctx.getMeasures());
		boolean hasConvertAudittrial = _ctx.getConvertAudittrial() != null;
		// A Recorder is used because the lambda below cannot assign a local boolean.
		Recorder<Boolean> hasAcctFilter = new Recorder<Boolean>(isFalse);
		_ctx.getScopes().iterator().forEachRemaining(e -> {
			if (e.p1.equals(PresetConstant.AUDITTRIAL_DIM)) {
				if (!hasConvertAudittrial) {
					sql.addFilter(e.p1, e.p2);
				}
			} else if (e.p1.equals(PresetConstant.PROCESS_DIM)) {
				// 过程维度在最后处理
			} else if (e.p1.equals(PresetConstant.ACCOUNT_DIM)) {
				// handleAcctFilter keeps only scope accounts that also meet its conditions (leaf,
				// converting, storage type, account type), so the filter can shrink to empty.
				sql.addFilter(e.p1, handleAcctFilter(e.p2));
				hasAcctFilter.setRecord(isTrue);
			} else {
				sql.addFilter(e.p1, e.p2);
			}
                });
		// With a convert audit trail set, this filter replaces the scope's audit trail members
		// dropped above.
		String[] auditTrailFilters = handleAuditTrailFilter();
		if (hasConvertAudittrial && auditTrailFilters != null) {
			sql.addFilter(PresetConstant.AUDITTRIAL_DIM, auditTrailFilters);
		}
		// No account scope: the varargs call passes no members, so every account meeting
		// handleAcctFilter's conditions becomes the filter.
		if (!hasAcctFilter.getRecord()) { // the report's scope don't contain account dimension
			sql.addFilter(PresetConstant.ACCOUNT_DIM, handleAcctFilter());
		}
		// Change type filtering only applies to models that have that dimension.
		if (MemberReader.isExistChangeTypeDimension(this._ctx.getModelVo().number)) {
			handleChangeTypeFilter(sql);
		}
		// Process and subclass filters are added last, after all scope filters.
		handleProcessFilter(sql);
		handleUserDefinedFilter(sql);
		sql.setIncludeNull(isIncludeNull);
		// Only numeric results are requested from the query builder.
		sql.setOnlyNumber(isTrue);
		return sql;

	}

	protected void handleUserDefinedFilter(SQLBuilder sql) {
		
	}

	/**
     * 检查所有过滤条件是否都有成员
     * 任一过滤条件为空则不需要查询
     * @param sql
     * @return
     */
	protected boolean checkHasAcctFilter(SQLBuilder sql) {
		boolean isTrue = true;//CHECKSTYLE:OFF
		boolean isFalse = false; //CHECKSTYLE:OFF
		// Starts true and turns false on any filter whose member array is null or empty; returning
		// inside the lambda only skips to the next filter. Example: an account filter with zero
		// accounts gives false, so doQuery does not query.
		Recorder<Boolean> r = new Recorder<Boolean>(isTrue);
		sql.getFilters().forEach( f -> {
			if( f.p2 != null && f.p2.length != 0 ) return ; 
			r.setRecord(isFalse);
		});
		return r.getRecord();
	}

    /**
     * 替换改变类型维度中的值
     * @param sql
     */
    private void handleChangeTypeFilter(SQLBuilder sql) {
        // 改变类型过滤
        String[] filters = getExchangeTypeFilter();
        // null leaves any scope filter as it is; an empty array still replaces it and later stops
        // the query through checkHasAcctFilter.
        if (filters != null) {
            sql.replaceOrAddFilter(PresetConstant.CHANGETYPE_DIM, filters);
        }
    }

    /**
     * 按过程维度过滤
     * @param sql
     */
    private void handleProcessFilter(SQLBuilder sql) {
        // 过程维度过滤   
        String[] filters = getProcessFilters();
        // An empty process list adds no process filter at all.
        if (filters != null && filters.length > 0 ) {
            sql.addFilter(PresetConstant.PROCESS_DIM, filters);
        }
    }

    protected String[] getProcessFilters() {
        // Default: the single process member held by the context.
        return new String[]{this._ctx.getProcess()};
    }

    /**
     * 获取改变类型维度值
     * 
     * @return
     */
	protected String[] getExchangeTypeFilter() {
        // When the report scope has change types, the result is their intersection with the
        // context filter. Example: scope {A,B,C} and filter {B,D} give {B}; no overlap gives an
        // empty array.
        String[] exchangeTypeFilter = this._ctx.getExchangeTypeFilter();
        // Read from the context under "scopes_" plus the change type dimension key.
        Pair<String, String[]> changeTypesOnRpt = (Pair<String, String[]>) _ctx.get("scopes_" + PresetConstant.CHANGETYPE_DIM);
        if (changeTypesOnRpt != null) {
            List<String> resultChangeType = new ArrayList<String>(10);
            resultChangeType.addAll(Arrays.asList(changeTypesOnRpt.p2));
            resultChangeType.retainAll(Arrays.asList(exchangeTypeFilter));
            if (resultChangeType.isEmpty()) {
                return new String[0];
            }
            return resultChangeType.toArray(new String[0]);
        }
        // Without a report scope the context filter is returned unchanged, and it may be null.
        return exchangeTypeFilter;
    }

    /**
     * 查询数据, 处理业务逻辑和生成数据, 将结果值暂缓到上下文
     *
     */
    @Override
    public Set<String> doConvert() {
        IMDResultSet rs = doQuery();
        // Nothing is cached, converted or saved when the query returns no rows; errorMsgs is still
        // returned.
        if (rs.getFetchSize() > 0) {
            this._metadata = rs.getMetaData(); 
            collect2Cache(rs); 
            // The default false sends rows through normalBizCvtLogic; subclasses overriding
            // willGoBizConvertLogic use equations instead.
            if (!willGoBizConvertLogic()) {
                normalBizCvtLogic(rs);
            } else {
                doSpecialBizCvtLogic(rs);
            }
        }
        return errorMsgs;
    }

    private void doSpecialBizCvtLogic(IMDResultSet rs) {
        // Order matters: prepareHandleSpecialBizCvtLogic fills equations, which
        // execSpecialBizCvtLogic then evaluates.
        prepareHandleSpecialBizCvtLogic(rs);
        execSpecialBizCvtLogic();
    }

    /**
     * When true, collect2Cache skips its lookups and handleAcctFilter drops the leaf and exchange
     * conditions.
     */
    protected boolean isGenerateLogic() {
        return false;
    }

    private void normalBizCvtLogic(IMDResultSet rs) {
        String measureField = getMeasureField();
        List<String> filterDimKeys = getFilterFields();
        Object originalVal = null;
        BigDecimal cvtVal = null; 
        // A set holding just the context's target currency number.
        Set<String> cvt2Currency = Sets.newHashSet(_ctx.getCvtCurrencyVo().number);
        rs.beforeFirst();
        while (rs.next()) {
            // Numeric cells are read as BigDecimal; text, date or enum values stay as their
            // original object; a missing value stays null.
            originalVal = rs.getOriginalValue(measureField) instanceof Number ? rs.getBigDecimal(measureField) : rs.getOriginalValue(measureField);
            for (String cvtCurr : cvt2Currency) {
            	// 币种与折算币种相同时不参与折算
            	if(cvtCurr.equals(rs.getRow().getString(PresetConstant.CURRENCY_DIM))){
            		continue;
            	}
                // Null values still produce a pair with a null value for the converted cell.
                if (originalVal == null) {
                    _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(filterDimKeys, rs, cvtCurr), null));
                    continue;
                }
                if (originalVal instanceof BigDecimal) {
                    try {
                        // Change types whose changeway is NONE copy the value unconverted.
                        if (isNoneOfChangeWay(rs)) {
                            cvtVal = (BigDecimal) originalVal;
                        } else {
                    cvtVal = convertValue((BigDecimal) originalVal, cvtCurr, rs); 
                        }
                    } catch (CvtExchangeException e) {
                        this.errorMsgs.add(e.getMessage());
                        continue;
                    }
                    _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(filterDimKeys, rs, cvtCurr), cvtVal));
                } else { // Text, Date or Enum
                    _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(filterDimKeys, rs, cvtCurr), originalVal));
                }
            }
        }
    }

    /**
     * 执行折算取值
     * 投资抵消发起的折算且上下文中有折算路径时, 按路径汇率折算, 否则按普通折算汇率折算
     * @param originalVal
     * @param cvtCurr
     * @param rs
     * @return
     */
	protected BigDecimal convertValue(BigDecimal originalVal, String cvtCurr, IMDResultSet rs) {
		// Only an investment-elimination conversion with a "cvtPath" entry in the context uses
		// path rates; the other two branches make the same call.
		if(_ctx.isConvert4InvElim()) {
			Pair<String, Map<String, Pair<Long, String>>> path = (Pair<String, Map<String, Pair<Long, String>>>) this._ctx.get("cvtPath");
			if(path != null) {
				return ConvertUtil.convertByPathRate( originalVal, _ctx, 
						path, cvtCurr,  rs.getString(PresetConstant.ACCOUNT_DIM), 
						rs.getString(PresetConstant.CHANGETYPE_DIM), true, rs.getRow());
			} else {
				return ConvertUtil.convert(originalVal, _ctx, 
						cvtCurr, rs.getString(PresetConstant.ACCOUNT_DIM), 
						rs.getString(PresetConstant.CHANGETYPE_DIM), true, rs.getRow());
			}
		} else {
			return ConvertUtil.convert(originalVal, _ctx, 
					cvtCurr, rs.getString(PresetConstant.ACCOUNT_DIM), 
					rs.getString(PresetConstant.CHANGETYPE_DIM), true, rs.getRow());
		}
	}

    protected boolean isNoneOfChangeWay(IMDResultSet rs) {
        ChangewayEnum cw = this._ctx.getChangeWayOfChangeType(rs.getString(PresetConstant.CHANGETYPE_DIM));
        // with a change type dimension, BOP is never treated as not converted
        if (MemberReader.isExistChangeTypeDimension( MemberReader.findModelNumberById( this._ctx.getModelVo().id ) ) ) {
            return ChangewayEnum.NONE == cw && !"BOP".equals(rs.getString(PresetConstant.CHANGETYPE_DIM));
        }
        return ChangewayEnum.NONE == cw;
    }

    @Override
    public Set<String> afterConvert() {
        return errorMsgs;
    }

    protected void execSpecialBizCvtLogic() {
        // No equations were generated, so nothing is queried or saved.
        if (equations.isEmpty()) {
            return;
        }
        // Factor parameters grouped by column position; see collectQueryFilter.
        HashMultimap<Integer, String> filters = collectQueryFilter();
        Map<String, Object> kvMap = new HashMap<>(16);
        if ( !filters.isEmpty() ) {
            SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
            sql.addSelectField(_ctx.getSelectDimKes());
            sql.addMeasures(_ctx.getMeasures());
            // Each position maps to a dimension name through _metadata, so factor parameters must
            // follow the select dimension order.
            filters.asMap().forEach((key, value) -> sql.addFilter(getDimKey(key), value.toArray(new String[0])));
            IMDResultSet rs = OlapServiceHelper.queryData(sql);
            // The second query may bring new accounts or change types, so the caches are refreshed
            // before evaluation.
            collect2Cache(rs);
            kvMap = kvSnapshot(rs);
        }
        // An empty kvMap makes getCalculateEngine return null, and calculateEquation then saves
        // nothing.
        calculateEquation(kvMap);
    }

    /**
     * 计算方程式组
     * 
     * @param kvMap
     *            k -> 维度字符串 v -> 计算结果
     */
    protected void calculateEquation(Map<String, Object> kvMap) {
        boolean isFalse=false; //CHECKSTYLE:OFF
        // Shared with the engine's resolver so it can read the factors of the formula being
        // evaluated.
        Recorder<CvtFactorExpress> crrFormula = new Recorder<CvtFactorExpress>(null);
        Recorder<Boolean> notNull = new Recorder<Boolean>(isFalse);
        CalculateEngineProxy engine = getCalculateEngine(kvMap, crrFormula, notNull);
        if (engine == null) {
            return;
        }
        List<Integer> crossDimsIndexList = getCrossDimsIndexList();
        String[] selectDims = this._ctx.getSelectDimKes();
        // 将ADJ 转为 TADJ的 或 Rpt转为IRpt 的维度下标
        int bp_index = -1;
        // Finds the process column; it stays -1 when process is not selected, and then
        // crossDimVals rewrites nothing.
        for (int i = 0; i < selectDims.length; i++) {
            if (PresetConstant.PROCESS_DIM.equals(selectDims[i])) {
                bp_index = i;
                break;
            }
        }
        // Effectively final copy needed inside the lambda.
        int bp_index2 = bp_index;
        this.equations.forEach(f -> {
            CvtFactorExpress express = f.getRightEquation();
            Object val = null;
            notNull.setRecord(isFalse);
            try {
                if (express != null) {
                    // Set before calculate so factor names resolve against this equation's
                    // factors.
                    crrFormula.setRecord(express);
                    val = engine.calculate(express.getFormula());
                    // The engine can return an exception as its value; it is rethrown so the catch
                    // below records the message.
                    if (val instanceof java.lang.Exception) {
                        throw new Exception(((java.lang.Exception) val).getMessage());
                    }
                } else {
                    // An equation without a right side saves a null value.
                    val = null;
                }
                // The left side's parameters, cut down to cross dimensions, form the cell key of
                // the saved pair.
                addSaveValPair(
                        Pair.onePair(crossDimVals(f.getLeftEquation().getParams(), crossDimsIndexList, bp_index2), val));
            } catch (java.lang.Exception e) {
                // A failing equation records its message and the loop moves on to the next
                // equation.
                this.errorMsgs.add(e.getMessage());
            }
        });
    }

    /**
     * 创造表达式计算引擎
     * 在汇率的参数中,要增加币种维度的获取,否则会取到错误的值,因为引擎中没有币种的上下文
     * @param kvMap
     * @param crrFormula
     *            当前被计算的公式, 有此参数可以获得对于取值因子的解析
     * @param recorder
     *            当查询到数据时设置标志为 true
     * @return
     */
    protected CalculateEngineProxy getCalculateEngine(Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula,
                                                Recorder<Boolean> recorder) {
        boolean isTrue=true; //CHECKSTYLE:OFF
        // No factor data means there is nothing to evaluate.
        if (kvMap.isEmpty()) {
            return null;
        }
       // Read once; path rates are used only for investment-elimination conversion.
       Pair<String, Map<String, Pair<Long, String>>> path = (Pair<String, Map<String, Pair<Long, String>>>) 		                   _ctx.get("cvtPath");
       // The resolver maps a factor name to a value: Rate and PreRate become exchange rates, and
       // any other name is looked up in kvMap.
       CalculateEngine engine = CalculateEngine.engine(name -> {
            if (CvtFactorEnum.Rate.name().equals(name)) {
                // Factor parameters follow the first query's column order, so _metadata column
                // indexes locate the account, change type and currency members.
                String[] params = crrFormula.getRecord().getFactors().get(name).getParams();
                 // Path rates pass true for the current rate and false for PreRate below.
                 if(this._ctx.isConvert4InvElim() &&  path != null) {
                	return ConvertUtil.getConvertPathRate( this._ctx,  path, 
                			this._ctx.getCvtCurrencyVo().number, 
                		params[this._metadata.getColIndex(PresetConstant.ACCOUNT_DIM)], 
                		params[this._metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)],   true);
                }
                // The rate model is chosen from the currency member in the factor's parameters.
                return ConvertUtil.getRate( this._ctx,  
                		this._ctx.getRateModel(params[ this._metadata.getColIndex(PresetConstant.CURRENCY_DIM) ]), 
                			params[this._metadata.getColIndex(PresetConstant.ACCOUNT_DIM)], 
                		params[this._metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)], null);
            }
            if (CvtFactorEnum.PreRate.name().equals(name)) {
                String[] params = crrFormula.getRecord().getFactors().get(name).getParams();
                if(this._ctx.isConvert4InvElim() &&  path != null) {
                	return ConvertUtil.getConvertPathRate( this._ctx,  path, 
                			this._ctx.getCvtCurrencyVo().number,
                		params[this._metadata.getColIndex(PresetConstant.ACCOUNT_DIM)],
                		params[this._metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)],   false);
               }
               return ConvertUtil.getRate( this._ctx,  
            		 this._ctx.getPreRateModel(params[this._metadata.getColIndex(PresetConstant.CURRENCY_DIM) ]),
               				params[this._metadata.getColIndex(PresetConstant.ACCOUNT_DIM)], 
            		params[ this._metadata.getColIndex(PresetConstant.CHANGETYPE_DIM) ], null);
            }
            // The key joins parameters with "|", the same format kvSnapshot uses; example params
            // [E1,A1,USD] give "E1|A1|USD".
            Object object = kvMap.get(String.join("|", crrFormula.getRecord().getFactors().get(name).getParams()));
            if (object != null) {
                recorder.setRecord(isTrue);
            }
            // Missing values evaluate as zero so the formula still computes; the recorder is
            // flagged only when a value was found.
            return object == null ? BigDecimal.ZERO : (object instanceof BigDecimal ? (BigDecimal) object : object);
        });
        // The proxy simply delegates to the engine.
        return new CalculateEngineProxy(engine) {
            @Override
            public Object calculate(String express) {
                return engine.calculate(express);
            }
        };
    }

    /**
     * Overridable hook between calculateEquation and the context.
     */
    protected void addSaveValPair(Pair<String[], Object> p) {
        _ctx.addSaveValPair(p);
    }



    /**
     * Positions of select dimensions that are not fixed, in select order. Example: select
     * [Entity,Account,Process,Currency] with fixed [Entity] gives [1,2,3].
     */
    private List<Integer> getCrossDimsIndexList() {
        Set<String> fixDims = Sets.newHashSet(getFixDims());
        String[] selectDims = this._ctx.getSelectDimKes();
        List<Integer> crossDimsIndexList = new ArrayList<Integer>(10);
        for(int i = 0; i < selectDims.length; i++) {
        		if(!fixDims.contains(selectDims[i])) {
        			crossDimsIndexList.add(i);
        		}
        }
        return crossDimsIndexList;
    }

    protected String[] getFixDims() {
        return this._ctx.getFixDims();
    }

    /**
     * Picks those positions from params, and at the process position rewrites ADJ to TADJ and Rpt
     * to IRpt; other process members pass through unchanged, unlike getFilterFieldVals.
     */
    private String[] crossDimVals(String[] params, List<Integer> crossDimsIndexList, int bpIndex) {
    		List<String> crossDims = new ArrayList<String>(crossDimsIndexList.size());
    		crossDimsIndexList.forEach( e -> {
    			String member = params[e.intValue()];
    			if( e.intValue() == bpIndex  && "ADJ".equals(member) ) {
    				member = "TADJ";
    			}else if( e.intValue() == bpIndex  && member.equals("Rpt") ) {
                    member = "IRpt";
                }
    			crossDims.add(member);
    		});
        return crossDims.toArray(new String[0]);
    }

    /**
     * 解析方程中的取值因子
     */
    private void parseEquationFactor(List<CvtEquation> equations) {
        // Left sides go straight to CvtFactorParser; right-side factors go through the overridable
        // parseParamsByFactor.
        equations.forEach(e -> {
            CvtFactorParser.parseParamsByFactor(e.getLeftEquation(), this._metadata, _ctx);
            CvtFactorExpress express = e.getRightEquation();
            if (express != null) {
                express.getFactors().values().forEach(f -> parseParamsByFactor(f));
            }
        });
    }

    protected void parseParamsByFactor(CvtFactor f) {
        CvtFactorParser.parseParamsByFactor(f, this._metadata, _ctx);
    }

    /**
     * 跟据列索引获取列的维度编码
     * 
     * @param index
     * @return
     */
    private String getDimKey(int index) {
        // Needs _metadata from the first query.
        return _metadata.getColName(index);
    }

    /**
     * 获取当前数据的快照
     * 
     * @param rs
     * @return
     */
    private Map<String, Object> kvSnapshot(IMDResultSet rs) {
        // Rewinds the result set, since collect2Cache has already walked it.
        rs.beforeFirst();
        Map<String, Object> kvMap = new HashMap<>(rs.getFetchSize());
        StringBuilder key = new StringBuilder();
        while (rs.next()) {
            // Non-numeric cells are skipped, so every value in the map is a BigDecimal.
            if (!(rs.getOriginalValue(getMeasureField()) instanceof Number)) {
                continue;
            }
            key.setLength(0);
            for (String k : this._ctx.getSelectDimKes()) {
                key.append(rs.getString(k)).append('|');
            }
            // Drops the trailing separator. Example: members E1, A1, USD give key "E1|A1|USD".
            kvMap.put(key.substring(0, key.length() - 1), rs.getBigDecimal(getMeasureField()));
        }
        return kvMap;
    }

    /**
     * 收集查询的过滤条件
     * 
     * @return 
     */
    private HashMultimap<Integer, String> collectQueryFilter() {
        // The multimap removes duplicate members at each position. Example: factor params [E1,A1]
        // and [E1,A2] give 0:{E1}, 1:{A1,A2}.
        HashMultimap<Integer, String> filters = HashMultimap.create();
        equations.iterator().forEachRemaining(cs -> {
            CvtFactorExpress express = cs.getRightEquation();
            if (express != null) {
                express.getFactors().values().forEach(e -> {
                    String[] params = e.getParams();
                    int i = 0;
                    for (String p : params) {
                        filters.put(i++, p);
                    }
                });
            }
        });
        return filters;
    }

    protected void prepareHandleSpecialBizCvtLogic(IMDResultSet rs) {
        rs.beforeFirst();
        // This local list shadows the field; each row's equations are appended to the field below.
        List<CvtEquation> equations = null;
        BigDecimal originalVal = null;
        List<String> filterDimKeys = getFilterFields();
        Set<String> cvt2Currency = Sets.newHashSet(_ctx.getCvtCurrencyVo().number);
        // Kept so the context's target currency can be restored after the loop switches it per
        // currency.
        SimpleVo immutableCvtCurrencyVo = _ctx.getCvtCurrencyVo();
        while (rs.next()) {
            for (String cvtCurr : cvt2Currency) {
                // The switch lets isNoneOfChangeWay and genEquations see the currency being
                // processed.
                _ctx.switchCvtCurrencyVo(SimpleVo.newOne(cvtCurr, null));
                // NONE changeway rows are saved unconverted and get no equation; unlike
                // normalBizCvtLogic this path does not skip same-currency rows.
                if (isNoneOfChangeWay(rs)) {
                    originalVal = rs.getBigDecimal(getMeasureField());
                    _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(filterDimKeys, rs, cvtCurr), originalVal));
                    continue;
                }
                // getDimParams also records each row's members in dimAndMemb.
                String[] params = getDimParams(rs);
                try {
                    equations = genEquations(params);
                    if (equations != null) {
                        // Factors are parsed against _metadata before the equations join the
                        // shared list.
                        parseEquationFactor(equations);
                        this.equations.addAll(equations);
                    }
                } catch (CvtExchangeException e) {
                    this.errorMsgs.add(e.getMessage());
                }
            }
        }
        // Restores the original target currency.
        _ctx.switchCvtCurrencyVo(immutableCvtCurrencyVo);
    }

    protected boolean willGoBizConvertLogic() {
        // Default false keeps every conversion on the direct path.
        return false;
    }

    protected List<CvtEquation> genEquations(String[] params) {
        // Wraps the single genEquation result; a null equation gives an empty list.
        List<CvtEquation> equations = new ArrayList<>(1);
        CvtEquation equation = genEquation(params);
        if (equation != null) {
            equations.add(equation);
        }
        return equations;
    }

    protected CvtEquation genEquation(String[] params) {
        // Default produces no equation; subclasses on the equation path override it.
        return null;
    }

    protected String[] getDimParams(IMDResultSet rs) {
        String[] selectDimKes = this._ctx.getSelectDimKes();
        // Members are returned in select dimension order, the order factor parsing and
        // collectQueryFilter rely on.
        String[] keys = new String[selectDimKes.length];
        int size = selectDimKes.length;
        // 按照查询维度的顺序获取的参数
        for (int i = 0; i < size; i++) {
            keys[i] = rs.getString(selectDimKes[i]);
            //缓存一份
             dimAndMemb.put(selectDimKes[i], keys[i]);
        }
        return keys;
    }

    /**
     * 获取保存用的非固定维度成员值
     * 过程维度转为TADJ或IRpt, 币种维度替换为折算币种
     * 
     * @param filterDimKeys
     * @param rs
     * @param cvtCurrency
     * @return
     */
    private String[] getFilterFieldVals(List<String> filterDimKeys, IMDResultSet rs, String cvtCurrency) {
        // Values follow the order of filterDimKeys. Example: [Account,Process,Currency] on a row
        // A1, Rpt, EUR with target USD gives [A1,IRpt,USD].
        String[] fieldVals = new String[filterDimKeys.size()];
        int size = filterDimKeys.size();
        for (int i = 0; i < size; i++) {
            if (DimTypesEnum.PROCESS.getNumber().equals(filterDimKeys.get(i))) {
                String process = rs.getString(filterDimKeys.get(i));
                // Any process other than ADJ, including null, becomes IRpt.
                if ("ADJ".equals(process)) {
                    fieldVals[i] = "TADJ";
                } else { // 非ADJ
                    fieldVals[i] = "IRpt";
                }
            } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(filterDimKeys.get(i))
                    && this._ctx.getConvertAudittrial() != null) {
                // With a convert audit trail set, every pair is saved under that member instead of
                // the row's.
                fieldVals[i] = this._ctx.getConvertAudittrial();
            } else if (DimTypesEnum.CURRENCY.getNumber().equals(filterDimKeys.get(i))) {
                fieldVals[i] = cvtCurrency;
            } else {
                fieldVals[i] = rs.getString(filterDimKeys.get(i));
            }
        }
        return fieldVals;
    }

    private void collect2Cache(IMDResultSet rs) {
        // The generate logic skips these lookups.
        if (isGenerateLogic()) {
            return;
        }
        Set<String> acctNums = new HashSet<>(rs.getFetchSize());
        Set<String> changeTypeNums = new HashSet<>(rs.getFetchSize());
        rs.beforeFirst();
        while (rs.next()) {
            acctNums.add(rs.getString(DimTypesEnum.ACCOUNT.getNumber()));
            // Change types are collected only for models that have that dimension.
            if (MemberReader.isExistChangeTypeDimension(this._ctx.getModelVo().number)) {
                changeTypeNums.add(rs.getString(DimTypesEnum.CHANGETYPE.getNumber()));
            }
        }
        // The context prunes both sets before the lookups; only numbers still in them are loaded.
        this._ctx.removeHasQueryAccountCvtExchange(acctNums);
        this._ctx.removeHasQueryChangeTypeChangeWay(changeTypeNums);
        if (!acctNums.isEmpty()) {
            Map<String, ExchangeEnum> acctExchangeMap = new HashMap<>(16);
            // Loads number and exchange of the remaining accounts in this model and stores the
            // mapping in the context.
            executeQuery("bcm_accountmembertree", "number,exchange", () -> acctNums.toArray(), e -> {
                ExchangeEnum ee = acctExchangeMap.put(e.getString("number"),
                        ExchangeEnum.getExchangeEnumByIndex(e.getString("exchange")));
            });
            this._ctx.add2cacheAccountCvtExchange(acctExchangeMap);
        }
        if (!changeTypeNums.isEmpty()) {
            Map<String, ChangewayEnum> changeTypeMap = new HashMap<>(16);
            // Same lookup for change types, giving each number's changeway.
            executeQuery("bcm_changetypemembertree", "number,changeway", () -> changeTypeNums.toArray(), e -> {
                ChangewayEnum ce = changeTypeMap.put(e.getString("number"),
                        ChangewayEnum.getChangewayEnumByIndex(e.getString("changeway")));
            });
            this._ctx.add2CacheChangeTypeChangeWay(changeTypeMap);
        }
    }

    private void executeQuery(String entity, String fields, Supplier<Object[]> filterVals, Consumer<DynamicObject> cs) {
        // Filters by the context's model id and the supplied numbers, and reads through
        // BusinessDataServiceHelper.loadFromCache.
        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache(entity, fields,
		                new QFBuilder().add("model", "=", this._ctx.getModelVo().id).add("number", "in", filterVals.get()).toArray()).values();
        coll.forEach(e -> {
            cs.accept(e);
        });
    }

    /**
     * 获取非固定维度, 即查询维度中去掉固定维度后的其余维度
     * 
     * @return
     */
    protected List<String> getFilterFields() {
        String[] allDimKeys = this._ctx.getSelectDimKes();
        List<String> filterDimKeys = new ArrayList<String>(10);
        // Keeps select order; removeAll drops every fixed dimension.
        filterDimKeys.addAll(Arrays.asList(allDimKeys));
        filterDimKeys.removeAll(Arrays.asList(this._ctx.getFixDims()));
        return filterDimKeys;
    }

    private String getMeasureField() {
        // Only the first measure is read and converted.
        return this._ctx.getMeasures()[0];
    }

	/**
	 * @return 审计追踪过滤成员
	 */
    protected String[] handleAuditTrailFilter() {
    	// Default audit trail member used when a convert audit trail is set.
    	return new String[] {"ATTotal"};
    }

	/**
	 * 科目的过滤条件
	 * 
	 * @param membs
	 * @return
	 */
	protected String[] handleAcctFilter(String... membs) {
		// build acct number filter
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", this._ctx.getModelVo().id);
		// A call without members adds no number condition, so all accounts meeting the other
		// conditions match.
		if (membs != null && membs.length > 0) {
			qf.add("number", "in", membs);
		}
		// A null account type list adds no account type condition.
		if (getAccountTypeEnumFilterVals() != null) {
			qf.add("accounttype", "in", getAccountTypeEnumFilterVals());
		}
		// Outside the generate logic only leaf accounts whose exchange is not NONE are kept.
		if (!isGenerateLogic()) {// 非生成逻辑时只取参与折算的明细科目
			qf.add("isleaf", "=", "1");
			// 不分析非折算的账户
			qf.add("exchange", "!=", ExchangeEnum.NONE.index);
		}
		userdefinedAcctFilter(qf);
		// Only these three storage types are kept.
		qf.add("storagetype","in",new String[] {StorageTypeEnum.STORAGE.getOIndex(),StorageTypeEnum.DEFAULT.getOIndex(),StorageTypeEnum.UNSHARE.getOIndex()});
		
		// The cache key is the MD5 of the filter's string form, so identical conditions reuse one
		// cached account array.
		String md5Key = StringUtils.stringToMD5(qf.toString());
		String[] accounts = GlobalCacheServiceHelper.getOrLoadNode(md5Key, () -> {
			DataSet coll = QueryServiceHelper.queryDataSet("convertor", "bcm_accountmembertree", "number",
					qf.toArray(), null);
			List<String> numbers = new ArrayList<>(32);
			coll.forEach(e -> {
				numbers.add(e.getString("number"));
			});
			return numbers.toArray(new String[0]);
		});
		// An empty account array sets the flag false and later stops the query through
		// checkHasAcctFilter.
		hasExistFilterAccts = accounts.length > 0;
		return accounts;
	}

	/**
	 * 科目查询过滤子类可以设置
	 * 
	 * @param qf
	 */
	protected void userdefinedAcctFilter(QFBuilder qf) {

	}

    protected List<Object> getCvtAcctDataType() {
        // Holds the OIndex values of the DEFAULT, CURRENCY and UNCURRENCY data types.
        List<Object> list = new ArrayList<Object>(10);
        for (DataTypeEnum dt : DataTypeEnum.values()) {
            if (DataTypeEnum.DEFAULT == dt || DataTypeEnum.CURRENCY == dt || DataTypeEnum.UNCURRENCY == dt) {
                list.add(dt.getOIndex());
            }
        }
        return list;
    }

    /**
     * Account types for handleAcctFilter; null adds no account type condition.
     */
    protected abstract String[] getAccountTypeEnumFilterVals();

    protected void saveCvtValues2CubeDb(List<Pair<String[], Object>> cvtValues) {
        // An empty list writes nothing.
        if (cvtValues.isEmpty()) {
            return;
        }
        OlapSaveBuilder save = new OlapSaveBuilder(this._ctx.getModelVo().number);
        save.setNeedMonitorDataStatus(_ctx.isNeedMonitorDataStatus());
        // Cross dimensions are the non-fixed select dimensions in select order, matching the keys
        // built by getFilterFieldVals.
        save.setCrossDimensions(getCrossDimensions());
        save.setMeasures(_ctx.getMeasures());
        addfixedDimension(save);
        save.setCellSet(cvtValues);
        save.doSave();
    }


    protected List<Pair<String[], Object>> saveValPairs  = new ArrayList<Pair<String[], Object>>(10);

    private String[] getCrossDimensions() {
        String[] allDimKeys = this._ctx.getSelectDimKes();
        List<String> filterDimKeys = new ArrayList<String>(Arrays.asList(allDimKeys));
        filterDimKeys.removeAll(Arrays.asList(getFixDims()));
        return filterDimKeys.toArray(new String[0]);
    }

    private void addfixedDimension(OlapSaveBuilder save) {
        addFixedDimensionNew(save);
    }


    protected void addFixedDimensionNew(OlapSaveBuilder save) {
        // Adds every fixed dimension and its member from the context to the save builder.
        this._ctx.getFixDim2MembNumber().forEach(save::addFixedDimension);
    }
}
