/*
 * Serves the calls an Excel client makes to the consolidation server. Each public method takes a
 * loosely typed parameter map and returns DTOs, plain maps, platform rows or ExcelApiOutput
 * results. Many methods query platform entities with QFilter lists and copy each row into a DTO.
 * Others pass the request to action classes, or to calculation, merge, OLAP save and
 * business-status services. Incremental downloads share one pattern: a "yyyy-MM-dd HH:mm:ss"
 * modification time becomes a time filter, and when parsing fails only a log line is written and
 * the query runs without that filter. Apart from the static logger the class holds no state, so
 * instances are interchangeable and the methods can be called in any order.
 */
package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.excel.action.DataTraceApiHelper;
import kd.fi.bcm.formplugin.excel.action.ExcelAdHocSolutionAction;
import kd.fi.bcm.formplugin.excel.action.ExcelAdjustOffsetAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDataIntegrationAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDimensionManagerAction;
import kd.fi.bcm.formplugin.excel.action.ExcelFormulaDataCollectAction;
import kd.fi.bcm.formplugin.excel.action.ExcelLoadAction;
import kd.fi.bcm.formplugin.excel.action.ExcelSaveAction;
import kd.fi.bcm.formplugin.excel.action.ExcelTemplateAction;
import kd.fi.bcm.formplugin.excel.action.ExcelVersionAction;
import kd.fi.bcm.formplugin.excel.action.ExcelYearCarryAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimProperty;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimension;
import kd.fi.bcm.formplugin.excel.dto.CalculateMessage;
import kd.fi.bcm.formplugin.excel.dto.CslScheme;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.DataTraceResult;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;
import kd.fi.bcm.formplugin.excel.dto.DimProperty;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.EnumValue;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ExtendMember;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesResult;
import kd.fi.bcm.formplugin.excel.dto.LinkQueryParam;
import kd.fi.bcm.formplugin.excel.dto.MergeStructModel;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeEffEnum;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.OrgNameChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.PeriodMemberEx;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.RptAdujstOffset;
import kd.fi.bcm.formplugin.excel.dto.RptAdujstOffsetEntry;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.UserInfo;
import kd.fi.bcm.formplugin.excel.dto.YearCarryTemplate;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolutionDimMember;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustBussinessTypeModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustLogModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustOffsetModel;
import kd.fi.bcm.formplugin.form.DocumentFileEntityService;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.BooleanUtils;

/**
 *
 * Excel插件接口
 * 
 */
public class ExcelSerivce {
    
    /**
     * Shared static logger. It records parse failures, check errors and download timings, so every
     * instance writes under the same category.
     */
    private static Log log = LogFactory.getLog(ExcelSerivce.class);

    /**
     * 获取当前版本号
     * @return
     */
    public Map<String, String> getEpmServerVersion() {
        // The two reported versions are fixed literals and nothing is read from storage, so
        // changing what the client sees means editing these values.
        Map<String, String> map = new HashMap<>(16);
        map.put("EpmServerVersion","1.1.1");
        map.put("EpmClientVersion", "1.6.1");
        return map;
    }
    /**
     * 获取当前用户有权限的模型列表
     *@param param:模型参数
     * @return 有权限的模型列表
     */
    public Object getModelList(Map<String, Object> param) {
        // A null request returns null rather than an empty list, so callers must tell "no request"
        // apart from "no visible models".
        if(param==null) {
            return null;
        }
        // The user id arrives from the request context as text. Long.parseLong throws
        // NumberFormatException if it is not numeric, and nothing here catches that.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter qUser = new QFilter("user.id", QCP.equals, userId);
        //获取有权限的模型
        Set<Long> ids = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[]{qUser});
        // String.valueOf turns a missing "reporttype" into the text "null". That text then reaches
        // getEnumByIndex and the CM comparison below instead of raising an error at this point.
        String reportType = String.valueOf(param.get("reporttype"));
        ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);
        //获取指定可以查看Excel模型ID列表
        ids.addAll(BcmFunPermissionHelper.getRoleModel(userId,"bcm_model", applicationType,"bcm_report_list","47150e89000000ac"));
        
        List<QFilter> qFilters = new ArrayList<>(2);

        // Every filter in this list is combined with AND by the query. This first one limits
        // results to models whose ids come from UpgradeStatusUtil.getUpgradesModelIds.
        QFilter upgradedid = new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds());
        qFilters.add(upgradedid);
        QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
        QFilter haspermid = new QFilter("id", QCP.in, BcmFunPermissionHelper.getEffectiveByPermModel("bcm_report_list",ApplicationTypeEnum.CM));
        // Visibility is an OR of three id sources: the user-limited model list, the explicitly
        // permitted ids collected above, and the models with an effective report-list permission.
        // A model that passes any one of them is shown.
        qFilters.add(superid
                .or(new QFilter("id", "in", ids.toArray()))
                .or(haspermid));
        //根据报表类型过滤模型
        if(ApplicationTypeEnum.CM.getOIndex().compareTo(reportType)==0) {
            qFilters.add(new QFilter("ReportType",QCP.equals, ApplicationTypeEnum.CM.getOIndex()));
        }else {
            //当前用户为空间的租户管理员或者工作组的系统管理员，看到的模型就是【管理员】。
            QFilter qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
            qcf.or(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.CM.getOIndex()));
            qFilters.add(qcf);
        }
        // These two conditions apply on top of permissions: only models with status "C" and enable
        // "1" ever come back.
        qFilters.add(new QFilter("status",QCP.equals, "C"));
        qFilters.add(new QFilter("enable", QCP.equals, "1"));
        
        //增量查询
        if(param.containsKey("modifytime")) {
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qFilters.add(new QFilter("modifytime", ">=",format.parse(param.get("modifytime").toString())));
            } catch (ParseException e) {
                log.error(e);
            }
        }

        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_model", "id,name,number,shownumber", qFilters.toArray(new QFilter[0]));
        Map<String,Object> data=null;
        List<Object> modelNameList= new ArrayList<>(16);
        // Each row becomes a map with the capitalised keys the client reads. IsAdmin is worked out
        // per model, so the cost is one permission lookup for every returned row.
        for (DynamicObject dy : dys) {
            data =new HashMap<>(8);
            data.put("Id", dy.getString("id"));
            data.put("Name", dy.getString("name"));
            data.put("Number", dy.getString("number"));
            data.put("ShowNumber", dy.getString("shownumber"));
            //判断当前用户是否管理员
            data.put("IsAdmin", MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(dy.getLong("id"))));
            modelNameList.add(data);
        }
        return modelNameList;
    }

    /**
     * A new ExcelSaveAction is built on every call around the request map, so no save state
     * carries over between calls.
     */
    public Object saveReport(Map<String, Object> param) {
        return new ExcelSaveAction(param).execute();
    }
    /**
     * 读取整表数据
     * @param param
     * @return
     */
    public Object getReportTabInfo(Map<String, Object> param) {
        // Whole-sheet load. Each call builds its own ExcelLoadAction from the request map and
        // returns whatever execute produces.
        return new ExcelLoadAction(param).execute();
    }
    /**
     * 读取单元格类型数据
     * @param param
     * @return
     */
    public Map<String,Object> getReportDetailInfo(Map<String, Object> param) {
        // Same load action, but asks only for per-cell type details instead of the whole sheet.
        return new ExcelLoadAction(param).getReportDetailInfo();
    }

    public Map<String,Object> getReportFormula(Map<String, Object> param){
        // Same load action, returning the formula information for the report described by the
        // request.
        return new ExcelLoadAction(param).getReportFormulaInfo();
    }

    public List<ReportTemplate> getTemplateList(Map<String, Object> param) {
        // Unchecked cast: execute is expected to return a list of ReportTemplate. Any other result
        // type would only fail when the caller reads an element.
        return (List<ReportTemplate>)new ExcelTemplateAction(param).execute();
    }
    
    /**
     * 模型下所有情景及其期间
     */
    public Map<String, List<String>> getScenePeriodMap(Long modelid){
    	// Maps each scene member number to the period numbers configured on it. For example, scene
    	// "S1" with entries pointing to periods "P1" and "P2" yields {"S1": ["P1", "P2"]}.
    	Map<String, List<String>> map = new HashMap<String, List<String>>(16);
        QFBuilder qfBuilder=new QFBuilder("model",QCP.equals,modelid);
        // Loads full scene tree objects for the model with only the number and the sceneperiod
        // entries selected. The nested entries are read below through the "fbasedataid" reference.
        DynamicObject[] dycol = BusinessDataServiceHelper.load("bcm_scenemembertree", "number, sceneperiod.number", qfBuilder.toArray());
        for (DynamicObject dy : dycol) {
        	// A scene gets its list before its periods are looked at, so a scene with no periods
        	// still appears, mapped to an empty list. A duplicate scene number appends to the
        	// existing list.
        	if(map.get(dy.getString("number")) == null) {
        		map.put(dy.getString("number"), new ArrayList<>());
    		}
            if(dy.getDynamicObjectCollection("sceneperiod") != null) {
            	dy.getDynamicObjectCollection("sceneperiod").forEach(e-> {
            		// Entries whose base-data reference is null are skipped, so a dangling period
            		// link does not add a null number.
            		if(e.getDynamicObject("fbasedataid") != null) {
            			map.get(dy.getString("number")).add(e.getDynamicObject("fbasedataid").getString("number"));
            		}
                });
            }
		}
        return map;
    }
    
    /**
     * 获取合并方案列表
     *@param param:模型参数
     * @return
     * @throws ParseException 
     */
    public List<CslScheme> getCslSchemeByModelId(Map<String, Object> param) throws ParseException {
    	// Unlike the other incremental methods, a ParseException here propagates to the caller.
    	// "modifyTime" is also required: if it is missing, toString on null throws
    	// NullPointerException.
    	DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Long modelId = LongUtil.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals,modelId));
        qFilters.add(new QFilter("modifytime", QCP.large_than,format.parse(param.get("modifyTime").toString())));
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_cslscheme", "id,number,name,parent_id,isleaf,level,modifytime,description,effectivestatus,islegalorgview,isenable,nodetype,longnumber",
                qFilters.toArray(new QFilter[0]), "id desc");
        // Rows are copied into a fresh collection after refreshDataEntityState. The result is
        // built from filterSchemes after CslSchemeServiceHelper.filterByPerm runs, so any
        // permission trimming has to act on this collection.
        DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
        for (DynamicObject dyobj : dimData) {
            dyobj.refreshDataEntityState();
            filterSchemes.add(dyobj);
        }
        CslSchemeServiceHelper.filterByPerm(filterSchemes,modelId);
        // Each remaining scheme row is copied field by field into a CslScheme. The "id desc" order
        // of the query is kept.
        List<CslScheme> schemes = new ArrayList<>(filterSchemes.size());
        for (DynamicObject row : filterSchemes) {
            CslScheme scheme = new CslScheme();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            scheme.setParentId(row.getLong("parent_id"));
            scheme.setLeaf(row.getBoolean("isleaf"));
            scheme.setLevel(row.getInt("level"));
            scheme.setModifyTime(row.getDate("modifytime"));
            scheme.setDescription(row.getString("description"));
            scheme.setEffectiveStatus(row.getBoolean("effectivestatus"));
            scheme.setLegalOrgView(row.getBoolean("islegalorgview"));
            scheme.setEnable(row.getBoolean("isenable"));
            scheme.setNodeType(row.getInt("nodetype"));
            scheme.setLongNumber(row.getString("longnumber"));
            schemes.add(scheme);
        }
        return schemes;
    }

    public Map<String, Object >queryData(Map<String, Object > param) {
        // Builds an OLAP query on the cube named by "Cubecatalog". Every entry in "Filter" adds a
        // key with its allowed member values, and "Selector" lists the returned dimensions.
        // "Filter" must be present: a null list throws on size().
        SQLBuilder sqlBuilder = new SQLBuilder(param.get("Cubecatalog").toString());
        List<String> selectors = (List<String>) param.get("Selector");
        List<Map<String, Object>> filters = (List<Map<String, Object>>) param.get("Filter");
        for (int i = 0; i < filters.size(); i++) {
            String key = filters.get(i).get("Key").toString();
            List<String> values = (List<String>) filters.get(i).get("Values");
            sqlBuilder.addFilter(key,values.toArray(new String[0]));
        }
        sqlBuilder.addSelectField(selectors.toArray(new String[0]));
        // The only measure requested is the money field, so the returned map carries amounts and
        // no other fact columns.
        sqlBuilder.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        MDResultSet set = OlapServiceHelper.queryData(sqlBuilder);
        return set.asMap();
    }

    /**
     * 根据模型获取维度列表
     * 
     *@param param:模型参数
     * @return
     */
    public List<AbstractDimension> getDimensionByModelId(Map<String, Object> param) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals,param.get("modelId")));
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A time that fails to parse is only logged. A missing "modifyTime", though, throws
            // NullPointerException, which the ParseException handler does not catch.
            qFilters.add(new QFilter("modifytime", QCP.large_than,format.parse(param.get("modifyTime").toString())));
        } catch (ParseException e) {
            log.error(e);
        }
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_dimension", "id,name,number,shortnumber,dseq,modifytime,issysdimension",
                qFilters.toArray(new QFilter[0]), "id asc");
        List<AbstractDimension> dimensions  = new ArrayList<>(dimData.size());
        // Each dimension row is copied into a Dimension DTO. The query sorts ascending by id, so
        // the client receives dimensions in creation-id order.
        for (DynamicObject dimRow : dimData) {
            AbstractDimension dim = new Dimension();
            dim.setId(dimRow.getLong("id"));
            dim.setNumber(dimRow.getString("number"));
            dim.setName(dimRow.getString("name"));
            dim.setShortNumber(dimRow.getString("shortnumber"));
            dim.setDseq(dimRow.getInt("dseq"));
            dim.setModifyTime(dimRow.getDate("modifytime"));
            dim.setSysDimension(dimRow.getBoolean("issysdimension"));
            dimensions.add(dim);
        }
        return dimensions;
    }

    /**
     * 获取指定模型 指定维度的成员
     * @param param 模型条件
     * @return  成员信息集合
     */
    public List<AbstractDimMember> getMemberByModelId(Map<String, Object> param){
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals,param.get("modelId")));
        if(param.containsKey("dimensionId")) {
            qFilters.add(new QFilter("id", QCP.equals,param.get("dimensionId")));
        }
        // The first argument to query is this class's name, used as the query's identifying label.
        // Only the membermodel entity name and the system flag are needed to plan the member
        // fetch.
        DynamicObjectCollection dimDatas = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_dimension", "id,membermodel,issysdimension",
                qFilters.toArray(new QFilter[0]), "id asc");
        //获取对应维度下的成员信息，成员多的维度走多线程任务
        List<Map<String,Object>> datas=new ArrayList<>(dimDatas.size());
        List<Map<String,Object>> batchdatas=new ArrayList<>(dimDatas.size());
        // The capacity allows for the request keys plus the three per-dimension keys added below.
        int size=param.size()+3;
        for (DynamicObject dimData : dimDatas) {
            Map<String,Object> rowdata=new HashMap<>(size);
            // Every per-dimension map copies all request keys. This is how batchDimMembers and
            // getMemberCountByModelId see modelId and the optional modifyTime.
            rowdata.putAll(param);
            rowdata.put("membermodel", dimData.getString("membermodel"));
            rowdata.put("issysdimension", dimData.getBoolean("issysdimension"));
            rowdata.put("dimId", dimData.getLong("id"));
            // Each dimension costs one count query, using the same model, time and dimension
            // filters as the later fetch. Dimensions with more than 5000 matching members go to
            // the batch list; the rest are fetched inline.
            if(getMemberCountByModelId(rowdata)>5000) {
                batchdatas.add(rowdata);
            }else {
                datas.add(rowdata);
            }
        }
        List<AbstractDimMember> members=new ArrayList<>();
        if(batchdatas.size()>0) {
          //数据多时采用批量多线程获取
            List<AbstractDimMember> ls = BatchProcessHelper.batchHandle(batchdatas, 1, 1,this::batchDimMembers, null, BatchProcessHelper.Scene.IO);
            members.addAll(ls);
        }
        
        if(datas.size()>0) {
            //其它直接获取
            members.addAll(batchDimMembers(datas));
        }
        return members;
    }
    
    /**
     * 获取维度的成员数
     * @param param
     * @return
     */
    private int getMemberCountByModelId(Map<String, Object> param) {
        List<QFilter> qMemberFilters = new ArrayList<>();
        qMemberFilters.add(new QFilter("model_id", QCP.equals,param.get("modelId")));
        try {
            if(param.containsKey("modifyTime")) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qMemberFilters.add(new QFilter("modifytime", QCP.large_than,format.parse(param.get("modifyTime").toString())));
            }
        } catch (ParseException e) {
            log.error(e);
        }
        // System dimensions get no dimension_id condition; only the member entity and model select
        // their rows. The unboxing cast needs "issysdimension" to be a Boolean, which
        // getMemberByModelId always sets.
        if (!(boolean) param.get("issysdimension")) {
            qMemberFilters.add(new QFilter("dimension_id", QCP.equals, param.get("dimId")));
        }
        String memberModel = param.get("membermodel").toString();
        // Returns only the number of matching rows, counted on "id", without loading any member
        // data.
        return ORM.create().count(this.getClass().getName(), memberModel, "id", qMemberFilters.toArray(new QFilter[0]));
    }
    
    /**
     * 多线程批处理
     * @param rowdatas 数据行
     * @return 成员信息列表
     */
    private List<AbstractDimMember> batchDimMembers(List<Map<String,Object>> rowdatas){
        // Builds one query per dimension map and appends its members to a single shared list. The
        // per-dimension order follows the order of the input list.
        List<AbstractDimMember> members=new ArrayList<>(rowdatas.size());
        for (Map<String, Object> rowdata : rowdatas) {
            String memberModel = rowdata.get("membermodel").toString();
            long dimensionId = (long) rowdata.get("dimId");
            List<QFilter> qMemberFilters = new ArrayList<>();
            qMemberFilters.add(new QFilter("model_id", QCP.equals,rowdata.get("modelId")));
            try {
                if(rowdata.containsKey("modifyTime")) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    qMemberFilters.add(new QFilter("modifytime", QCP.large_than,format.parse(rowdata.get("modifyTime").toString())));
                }
            } catch (ParseException e) {
                log.error(e);
            }
            boolean hasDataType=false;
            // Base column list shared by every member entity. The branches below extend or replace
            // it, and getAbstractDimMembers must read only columns that were selected here.
            String selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber,dseq,storagetype";
            if (!(boolean) rowdata.get("issysdimension")) {
                qMemberFilters.add(new QFilter("dimension_id", QCP.equals, dimensionId));
                hasDataType=true;
                // Non-system dimensions also carry a data type and an enum item. hasDataType tells
                // the mapper to read them.
                selectFields += ",datatype,enumitem";
            }
            //合并单位特殊的字段
            if (memberModel.equals("bcm_entitymembertree")) {
                // The entity tree replaces the whole list built so far instead of appending to it.
                // Any columns added by the branch above are dropped, and scheme and currency
                // number are added.
                selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber,dseq,cslscheme.id,currency.number,storagetype";
            }
            //币种，流程不复制
            if (!memberModel.equals("bcm_currencymembertree")&&!memberModel.equals("bcm_processmembertree")) {
                selectFields += ",copyfrom.id";
            }
            //以下内部成员需要增加是枚举类型的字段
            if(memberModel.equals("bcm_scenemembertree") || memberModel.equals("bcm_accountmembertree") || memberModel.equals("bcm_changetypemembertree")) {
                hasDataType=true;
                selectFields += ",datatype,enumitem";
            }
            //排序成员只取数据类型
            if (memberModel.equals("bcm_datasortmembertree")) {
                // Data-sort members select datatype but not enumitem. This is why the mapper skips
                // enumitem for that one entity.
                hasDataType=true;
                selectFields += ",datatype";
            }
            //审计追踪
            if (memberModel.equals("bcm_audittrialmembertree")) {
                selectFields += ",datasource";
            }
            // Members come back in descending id order within each dimension.
            DynamicObjectCollection memberDatas = QueryServiceHelper.query(memberModel,
                    selectFields, qMemberFilters.toArray(new QFilter[0]), "id desc");
            getAbstractDimMembers(members, memberModel, memberDatas, hasDataType,dimensionId);
        }
        return members;
    }
    
    /**
     * 数据库取数转对象
     * @param members
     * @param memberModel
     * @param memberDatas
     * @param hasDataType
     */
    private void getAbstractDimMembers(List<AbstractDimMember> members, String memberModel,
            DynamicObjectCollection memberDatas, boolean hasDataType,long dimensionId) {
        // Turns each queried row into a DimMember tagged with the given dimension id. Which
        // optional fields are read depends on memberModel and hasDataType, mirroring the column
        // choices in batchDimMembers.
        for (DynamicObject memberRow : memberDatas) {
            AbstractDimMember  member = new DimMember();
            member.setId(memberRow.getLong("id"));
            member.setNumber(memberRow.getString("number"));
            member.setName(memberRow.getString("name"));
            member.setIsLeaf(memberRow.getBoolean("isleaf"));
            member.setLevel(memberRow.getInt("level"));
            member.setParentId(memberRow.getLong("parent_id"));
            member.setModifyTime(memberRow.getDate("modifytime"));
            member.setPropertyId(memberRow.getLong("dpropertyid1.id"));
            member.setLongNumber(memberRow.getString("longnumber"));
            member.setStorageType(memberRow.getInt("storagetype"));
            member.setDseq(memberRow.getLong("dseq"));
            member.setDimensionId(dimensionId);
            if (memberModel.equals("bcm_entitymembertree")) {
                member.setSchemeId(memberRow.getLong("cslscheme.id"));
                member.setCurrencyNumber(memberRow.getString("currency.number"));
            }
            if (!memberModel.equals("bcm_currencymembertree")&&!memberModel.equals("bcm_processmembertree")) {
                member.setCopyFrom(memberRow.getLong("copyfrom.id"));
            }
            //某些成员需要dataType
            if(hasDataType) {
                // Data-sort members never have an enumitem column, so reading it here would fail.
                // Every other data-typed member records its enum item id.
                if(!memberModel.equals("bcm_datasortmembertree")) {
                    member.setEnumItemId(memberRow.getLong("enumitem"));
                }
                String dataType = memberRow.getString("datatype");
                // An empty or missing datatype is reported as "0", the same value given to members
                // that have no data type at all. The client therefore sees one default for both
                // cases.
                if(StringUtils.isEmpty(dataType)) {
                    member.setDataType("0");
                }else {
                    member.setDataType(dataType);
                }
            }else {
                member.setDataType("0");
            }
            //审计追踪
            if (memberModel.equals("bcm_audittrialmembertree") && !StringUtils.isEmpty(memberRow.getString("datasource"))) {
                member.setAtSourceFrom(memberRow.getString("datasource"));
            }
            members.add(member);
        }
    }
    
    /**
     * 根据模型Id和维度Id获取定义属性值
     * @param param
     * @return
     */
    public List<AbstractDimProperty> getPropertyByModelId(Map<String, Object> param){
        // Queries user-defined property values for the model, optionally for one dimension. Rows
        // come in descending id order, and each carries its parent id and long number so the
        // client can rebuild the tree.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals,param.get("modelId")));
        if(param.containsKey("dimensionId")) {
            qFilters.add(new QFilter("dimension_id", QCP.equals,param.get("dimensionId")));
        }
        DynamicObjectCollection propertyData = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name,parentid.id,level,longnumber,dseq,dimension_id",
                qFilters.toArray(new QFilter[0]), "id desc");
        List<AbstractDimProperty> properties = new ArrayList<>(propertyData.size());
        for (DynamicObject propertyRow : propertyData) {
            AbstractDimProperty property = new DimProperty();
            property.setId(propertyRow.getLong("id"));
            property.setNumber(propertyRow.getString("number"));
            property.setName(propertyRow.getString("name"));
            property.setParentId(propertyRow.getLong("parentid.id"));
            property.setLevel(propertyRow.getInt("level"));
            property.setLongNumber(propertyRow.getString("longnumber"));
            property.setDseq(propertyRow.getLong("dseq"));
            property.setDimensionId(propertyRow.getLong("dimension_id"));
            properties.add(property);
        }
        return properties;
    }

    /**
     * 根据模型获取模板列表
     *
     * @param param:模型参数
     * @return
     */
    public List<ReportTemplate> getTemplateListByModelId(Map<String, Object> param) {
        // Always returns a new empty list and ignores the request, so template lists have to come
        // from getTemplateList or getTemplateWithCatalog.
        return new ArrayList<>(16);
    }

    /**
     * 回写olap数据
     * @param param，回写olap的参数对象
     *              DimsInfo： 保存OLAP的维度和维度成员信息
     *              Value：   具体保存的数值
     *              ModelId：  模型id
     * @return
     */
    public boolean saveOlapData(Map<String, Object> param) {
        SaveCommandInfo info = new SaveCommandInfo();
        // The saved cell set has the money field as its only measure, matching the measure used by
        // queryData.
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        //查询模型编码
        Long modelId = (Long)param.get("ModelId");
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        Map<String, String> dimsInfo =(Map<String, String>)param.get("DimsInfo");
        // When the currency member is "EC", it is replaced by the entity's own currency number.
        // The entity is found by number in the entity tree. For example, {Entity: "E1", Currency:
        // "EC"}, where E1's currency is "CNY", saves under "CNY". If there is no match or no
        // currency, "EC" stays unchanged.
        if ("EC".equals(dimsInfo.get(PresetConstant.CURRENCY_DIM))) {
            //查询当前主体对应币种中的币种编码
            String entityMembers = dimsInfo.get(PresetConstant.ENTITY_DIM);
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.add(new QFilter("model_id", QCP.equals, param.get("ModelId")));
            qFilters.add(new QFilter("number", QCP.equals, entityMembers));
            DynamicObject orgCurrency = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number as currency_number", qFilters.toArray(new QFilter[0]));
            if (orgCurrency != null && (orgCurrency.getString("currency_number")!=null)) {
                // This writes into the caller's DimsInfo map, so the caller sees the resolved
                // currency after the call.
                dimsInfo.put(PresetConstant.CURRENCY_DIM,orgCurrency.getString("currency_number"));
            }
        }
        List<String> dimKeyList = new ArrayList<>(dimsInfo.size());
        List<String> memeberValueList = new ArrayList<>(dimsInfo.size());
        // Dimension names and member values are collected from the same single pass over the entry
        // set. Index i in both lists refers to the same dimension, which is what CellSet needs.
        for (Map.Entry<String, String> entry : dimsInfo.entrySet()) {
            dimKeyList.add(entry.getKey());
            memeberValueList.add(entry.getValue());
        }
        String[] dimKey = dimKeyList.toArray(new String[dimKeyList.size()]);
        info.setDimensions(dimKey);
        CellSet cellSets = new CellSet(dimKey,new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSets.setFromQuery(false);
        // Exactly one cell is written: the member tuple in dimension order, the money measure, and
        // the raw "Value" object from the request.
        cellSets.set(memeberValueList.toArray(new String[memeberValueList.size()]), FacTabFieldDefEnum.FIELD_MONEY.getField(), param.get("Value"));
        OlapServiceHelper.saveData(info,cellSets,modelNumber);
        // The operation log is written only after saveData returns. The method then always returns
        // true, so a failure reaches the caller only as an exception from the save.
        String action = ResManager.loadKDString("提交数据", "ExcelSerivce_3", "fi-bcm-formplugin", new Object[0]);
        String opDescriotion = String.format(ResManager.loadKDString("SV公式%1$s%2$s", "ExcelSerivce_4", "fi-bcm-formplugin", new Object[0]),action, ResultStatusEnum.SUCCESS.getName());
        OperationLogUtil.writeOperationLog(action, opDescriotion, modelId, "");
        return true;
    }

    /**
     * 折算方法，调取新折算方法 直接取折算目标值。
     * @param param
     *              ｛ModelId 模型Id
     *              EntityInfo 折算路径集合
     *              YearMemberId 年份Id
     *              PeriodMemberId 期间Id
     *              ScenarioMemberId 情景Id
     *              ModelNumber 模型Number
     *              YearMemberNumber 年份Number
     *              PeriodMemberNumber 期间Number
     *              ScenarioMemberNumber 情景Number｝
     * @return
     */
    public Set<String> currencyConvert(Map<String, Object> param) {
    	// A set keeps the error messages, so the same text reported by several entities appears
    	// only once in the result.
    	Set<String> errorMsgs = new HashSet<>(16);
    	Long modelid = LongUtil.toLong(param.get("ModelId"));
        // Config CM012 turns on the period-open check. When it is false, entities are converted
        // without looking at their period status.
        boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelid, "CM012");
    	List<Map<String, Object>> entityPathMap = (List<Map<String, Object>>)param.get("EntityInfo");
    	List<String> opDescriptions = new ArrayList<>(2);
        String operateLogResult = ResManager.loadKDString("操作失败", "ExcelSerivce_8", "fi-bcm-formplugin", new Object[0]);
        String successOperateLogResult = ResManager.loadKDString("操作成功", "ExcelSerivce_9", "fi-bcm-formplugin", new Object[0]);
        String opName = ResManager.loadKDString("报表折算", "ExcelSerivce_10", "fi-bcm-formplugin", new Object[0]);
    	// 组织币种及折算路径批量折算
        entityPathMap.forEach(entityMap -> {

            Pair<Long, String> model = Pair.onePair(LongUtil.toLong(param.get("ModelId")), (String) param.get("ModelNumber"));
            Pair<Long, String> entity = Pair.onePair(LongUtil.toLong(entityMap.get("EntityMemberId")), (String) entityMap.get("EntityMemberNumber"));
            Pair<Long, String> fy = Pair.onePair(LongUtil.toLong(param.get("YearMemberId")), (String) param.get("YearMemberNumber"));
            Pair<Long, String> period = Pair.onePair(LongUtil.toLong(param.get("PeriodMemberId")), (String) param.get("PeriodMemberNumber"));
            Pair<Long, String> scene = Pair.onePair(LongUtil.toLong(param.get("ScenarioMemberId")), (String) param.get("ScenarioMemberNumber"));
            // For a closed or unopened data period, the message joins the result set and a failure
            // log is written right away for that entity. The entity then gets no entry in the
            // batch log.
            if (isCheckPeriod
                    && !PeriodSettingHelper.checkPeriodStatus(model.p1, entity.p2, scene.p1, fy.p1, period.p1,"datastatus")) {
                String errMsg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExcelSerivce_7",
                        "fi-bcm-formplugin", new Object[0]);
                errorMsgs.add(errMsg);
                //记录失败日志
                OperationLogUtil.writeOperationLog(opName, entity.p2+MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName()+ " "+operateLogResult+":"+ errMsg, modelid, "bcm_mergecontrollist");
	            return;
            }

            // The path starts as just the current and target currencies.
            // ConvertServiceHelper.getCurrectCvtPath may replace it with the path that applies to
            // this entity, year and period.
            List<Pair<Long, String>> cvtPaths = new ArrayList<>(10);
            cvtPaths.add(Pair.onePair(LongUtil.toLong(entityMap.get("CurrentCurrencyId")), (String)entityMap.get("CurrentCurrencyNumber")));
            cvtPaths.add(Pair.onePair(LongUtil.toLong(entityMap.get("TargetCurrencyId")), (String)entityMap.get("TargetCurrencyNumber")));
            cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, fy.p1, period.p1);
            // A two-step path whose currency numbers match leaves nothing to convert. The entity
            // is skipped silently: no error and no log line.
            if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                return;
            }
            // The error set returned for each entity decides whether its log line says success or
            // failure. Its messages are also merged into the overall result.
            Set<String> errMsg = ConvertServiceHelper.convertByPath(cvtPaths, model, entity, fy, period, scene);
            if (errMsg.size() > 0) {
                opDescriptions.add(entity.p2 + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName() + " " + operateLogResult);
            } else {
                opDescriptions.add(entity.p2 + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName() + " " + successOperateLogResult);
            }
            errorMsgs.addAll(errMsg);
    	});
    	// All per-entity outcomes are written in one batch log call after the loop. An empty error
    	// set returned to the caller means every entity either converted or needed no conversion.
    	OperationLogUtil.batchWriteOperationLog(opName, opDescriptions, modelid, "bcm_mergecontrollist");
        return errorMsgs;
    }


    /**
     * 当前情景、年、期间、组织下的模板是否自动折算
     * @param param
     *           ModelId 模型 ID
     *           EntityId 当前组织下的 ID
     *           SceneId 情景 ID
     *           YearId 年 ID
     *           PeriodId 期间 ID
     * @return
     */
    public boolean getTemplateIsAutoConvert(Map<String, Object> param) {
        // 查询数据时，根据组织、情景、年、期间查询
        return (boolean) ExchangeQueryService.queryOrgRate(LongUtil.toLong(param.get("ModelId")), LongUtil.toLong(param.get("EntityId")), LongUtil.toLong(param.get("SceneId")),LongUtil.toLong(param.get("YearId")), LongUtil.toLong(param.get("PeriodId"))).get("isautoconvert");

    }

    /**
     * 报表勾稽检查
     * @param param
     *              ｛modelId 模型Id
     *              templateIds 模板Id
     *              entityId组织id
     *              entityNumber 组织Number
     *              scenarioId 场景id
     *              scenarioNumber 场景Number
     *              yearId 年id
     *              yearNumber 年Number
     *              periodId 期间id
     *              periodNumber 期间Number
     *              currencyNumber  字段币种NumBer｝
     *              @return
     */
    public ExcelApiOutput checkData(Map<String, Object> param) {
        // Unchecked cast: "templateIds" is used as-is in the IN filter below.
        List<Long> tempIds = (List<Long>) param.get("templateIds");
        Long modelId = LongUtil.toLong(param.get("modelId"));
        Long entityId = LongUtil.toLong(param.get("entityId"));
        Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        Long yearId = LongUtil.toLong(param.get("yearId"));
        Long periodId = LongUtil.toLong(param.get("periodId"));

        String entityNumber = param.get("entityNumber").toString();
        // The entity node is fetched once and used only for the name and number in the success or
        // failure log.
        IDNumberTreeNode enityNode = MemberReader.findEntityMemberById(modelId,entityId);
        boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        // Two gates run in order before any check. With CM012 on, a closed data period stops the
        // call. Then a submitted flow status on the default-currency report stops it. Both return
        // failure without writing a log.
        if (isCheckPeriod && !PeriodSettingHelper.checkPeriodStatus(LongUtil.toLong(param.get("modelId")), entityNumber,
                LongUtil.toLong(param.get("scenarioId")), LongUtil.toLong(param.get("yearId")),
                LongUtil.toLong(param.get("periodId")),"datastatus")) {
            String errMsg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExcelSerivce_7",
                    "fi-bcm-formplugin", new Object[0]);
            return new ExcelApiOutput(false, errMsg);
        }
        McStatus mcStatus = McStatus.getMcStatus(modelId, entityId, scenarioId, yearId, periodId);
        if (mcStatus.getFlow().isSubmit()){
            String errMsg = ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许勾稽检查。",
                    "CheckUpChkReportPlugin_33", "fi-bcm-formplugin", new Object[0]);
            return new ExcelApiOutput(false, errMsg);
        }

        // Only templates that belong to this model are kept, so ids from another model drop out
        // silently.
        QFilter filter2 = new QFilter("model", QCP.equals, modelId);
        filter2.and(new QFilter("id", QCP.in, tempIds));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,name"
            , new QFilter[] {filter2});
        List<String> templateNumbers = templates.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());

        String opName = ResManager.loadKDString("勾稽检查", "ExcelSerivce_12", "fi-bcm-formplugin", new Object[0]);
        List<String> errorInfo = new ArrayList<>(16);
        String chkTmpNumber = null;
        try {
            ICalContext ctx = new CalContext(param.get("modelNumber").toString(), param.get("entityNumber").toString(),
                    param.get("yearNumber").toString(), param.get("periodNumber").toString(),
                    param.get("scenarioNumber").toString(), param.get("currencyNumber").toString());
            ctx.setProperty("originalOrgId", entityId);
            ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
            // A single template is passed as "temp". Several templates are passed as in-memory
            // report entities plus a comma-joined number list for batch checking. If no template
            // matches, no check runs, yet the success log below is still written with a null
            // template text.
            if (templates.size() == 1) {
            	chkTmpNumber = templates.get(0).getString("number");
                ctx.setProperty("temp", chkTmpNumber);
                ChkCheckServiceHelper.check(ctx);
            } else if (templates.size() > 1) {
                // 批量勾稽检查
                chkTmpNumber = String.join(",", templateNumbers);
                DynamicObjectCollection reportlist = new DynamicObjectCollection();
                templates.forEach(t -> {
                    // These report objects are built in memory only to carry the entity and
                    // template pairs. Nothing here saves them.
                    DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                    dyn.set("entity", entityId);
                    dyn.set("template", t);
                    reportlist.add(dyn);
                });
                ctx.setProperty("selecttemplatelist", reportlist);
                ctx.setProperty("batchChkTmp", chkTmpNumber);
                ctx.setProperty("clickCheck", true);
                ChkCheckServiceHelper.check(ctx,true);
            }
            OperationLogUtil.writeOperationLog(opName,
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s,勾稽检查成功",
                            "ReportListPlugin_28",
				            "fi-bcm-formplugin", new Object[0]), enityNode.getName(),
				            enityNode.getNumber(),chkTmpNumber), modelId, "bcm_mergecontrollist");
        } catch (Exception e) {
            OperationLogUtil.writeOperationLog(opName,
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s,勾稽检查失败",
                            "ReportListPlugin_27", "fi-bcm-formplugin",
                            new Object[0]), enityNode.getName(), enityNode.getNumber(), chkTmpNumber)
                    , modelId, "bcm_mergecontrollist");
            errorInfo.add(String.format("org[%s]-template[%s] reportListChk error!", param.get("entityNumber").toString(), chkTmpNumber));
            log.error("chk error:" + e);
        }
        // Error entries are joined with "|" into the failure message. With one try block there can
        // be at most one entry.
        if (errorInfo.size() > 0) {
            return new ExcelApiOutput(false, String.join("|", errorInfo));
        }
        return new ExcelApiOutput(true);
    }



    /**                    
     * 批量保存数据
     * 
     *@param param:提交数据的其它参数。如模型ID 
     * @return null
     */
    public Map<String,Boolean> saveUpdateValues(Map<String, Object> param) {
        String cubecatalog = param.get("Cubecatalog").toString();
        OlapSaveBuilder olapSaveBuilder=new OlapSaveBuilder(cubecatalog);
        
        // Fixed dimensions apply to every cell, while cross dimensions vary by cell. Both maps
        // must be present: a null throws before any save.
        Map<String, String> fixedDimensions= (Map<String, String>) param.get("FixedDimensions");
        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            olapSaveBuilder.addFixedDimension(entry.getKey(), entry.getValue());
        }
        List<String> crossDimensions=(List<String>)param.get("CrossDimensions");
        olapSaveBuilder.setCrossDimensions(crossDimensions.toArray(new String[crossDimensions.size()]));
        // 该模型固定的measures
        olapSaveBuilder.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Map<String, Object> values = (Map<String, Object>) param.get("Values");
        Collection<Pair<String[], Object>> cellset=new ArrayList<>(16);
        String[] group;
        Pair<String[], Object> pair;
        // Each key of "Values" holds cross-dimension members joined by "|" in CrossDimensions
        // order. With cross dimensions [Account, Entity], "A1|E1" becomes ["A1", "E1"]. Java's
        // split drops trailing empty parts, so "A1|" gives only ["A1"].
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            group=entry.getKey().split("\\|");
            pair=new Pair<>(group, entry.getValue());
            cellset.add(pair);
        }
        olapSaveBuilder.setCellSet(cellset);
        // The save runs before the log. The log resolves the model id from the cube catalog
        // number.
        olapSaveBuilder.doSave();
        OperationLogUtil.writeOperationLog(
                ResManager.loadKDString("保存数据", "AnalyticsSolutionDataPlugin_20", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("保存数据成功", "AnalyticsSolutionDataPlugin_21", "fi-bcm-formplugin", new Object[0]),
                MemberReader.findModelIdByNum(cubecatalog), "bcm_analyticssolutiondata");
        // Always returns null; a failed save is reported only through an exception.
        return null;
    }
    
    /**
     * 查询单元格状态
     * 
     *@param param：查询参数 
     * @return
     */
    public Map<String, StatusResult> getCellStatus(Map<String, Object> param) {
        // Builds a status query in the same shape as saveUpdateValues: fixed dimensions, cross
        // dimensions, and one member list per cell. Optional template and report ids narrow the
        // status check.
        QueryStatusCommandInfo comm=new QueryStatusCommandInfo(param.get("Cubecatalog").toString());
        //添加固定维度
        Map<String, String> fixedDimensions= (Map<String, String>) param.get("FixedDimensions");
        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            comm.addFixDimension(entry.getKey(), entry.getValue());
        }
        if(param.containsKey("TemplateId")) {
            comm.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
        }
        if(param.containsKey("ReportId")) {
            comm.setReportId(LongUtil.toLong(param.get("ReportId")));
        }
        List<String> crossDimensions= (List<String>) param.get("CrossDimensions");
        //添加交叉维度
        comm.setCrossDimensions(crossDimensions);
        List<List<String>> cells= (List<List<String>>) param.get("Cells");
        //添加每个单元格的成员信息
        for (List<String> cell : cells) {
            comm.addCrossMembers(cell);
        }
        //查询的类型，未指定时使用默认类型
        if(param.containsKey("QueryTypes")) {
            // Query types may come as numbers or strings; each is turned into text and parsed as
            // an Integer. Without "QueryTypes", the default set from ExcelFlowControlTypes is
            // used.
            comm.setBizStatusQueryTypes(((List<Object>) param.get("QueryTypes")).stream().map(t -> Integer.valueOf(String.valueOf(t))).collect(Collectors.toList()));
        }else {
            comm.setBizStatusQueryTypes(ExcelFlowControlTypes.types);
        }
        //单位是否参与合并
        if(param.containsKey("IsparticipMerge")) {
            // The direct cast needs a Boolean; any other type throws ClassCastException.
            comm.setBizGroupInMerge((boolean) param.get("IsparticipMerge"));
        }
        //设置交叉维度成员的打包规则： 成员+分隔符+成员。。。。
        comm.setKeyPacker(membs->{
            List<String> list=new ArrayList<>();
            comm.getCrossDimensions().forEach(dim->list.add(membs.get(dim)));
            return String.join("|", list);
        });
        
        BizStatusContext ct=new BizStatusContext(comm);
        return BizStatusServer.queryStatus(ct);
    }

    /**
     * 获取用户信息
     * 
     * 
     * @return
     */
    public UserInfo getUserInfo(long modelId) {
        // 获取用户ID
        RequestContext context = RequestContext.get();
        // The id is parsed from the request context. The admin check below reads the context again
        // instead of reusing this value.
        long userId = Long.parseLong(context.getUserId());
        // 根据id获取用户集合
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        // 用户是否为租户管理员、系统管理员或模型管理员
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(modelId));
        // With no user record the method returns null, and the admin check above has been done for
        // nothing.
        if (userInfoList != null && userInfoList.size() > 0) {
            Map<String, Object> userinfo = userInfoList.get(0);
            UserInfo user = new UserInfo();
            user.setId(userId);
            // String.valueOf turns each missing attribute into the text "null" rather than leaving
            // it empty.
            user.setNumber(String.valueOf(userinfo.get("number")));
            user.setIsAdmin(adminUserBol);
            user.setName(String.valueOf(userinfo.get("name")));
            user.setUsername(String.valueOf(userinfo.get("username")));
            user.setGender(String.valueOf(userinfo.get("gender")));
            user.setPhone(String.valueOf(userinfo.get("phone")));
            user.setEmail(String.valueOf(userinfo.get("email")));
            user.setAvatar(String.valueOf(userinfo.get("picturefield")));
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // A birthday that is missing or not in the expected format only logs the
                // ParseException and leaves the birthday unset. The user is still returned.
                user.setBirthday(format.parse(String.valueOf(userinfo.get("birthday"))));
            } catch (ParseException e) {
                log.error(e);
            }
            return user;

        }
        return null;
    }
    
    /**
     * 
     * @param params 获取计算状态
     *               modelid：模型ID
     *               dimparams：过滤条件
     * @return
     */
	public Map<String, Object> getCalculateStatus(Map<String, Object> params){
		// 根据组织、年、期间、情景，判断取得计算状态为成功的组织
		Long modelId = LongUtil.toLong(params.get("modelid"));
		// Each of the four dimension lists is cast without a check and passed straight to the
		// batch status lookup.
		Map<String, Object> dimParams = (Map<String, Object>) params.get("dimparams");
		Map<String, Object> mapResult = new HashMap<String, Object>();
		List<Long> orgIds = (List<Long>) dimParams.get("entity");
		List<Long> scenarioIds = (List<Long>) dimParams.get("scenario");
		List<Long> yearIds = (List<Long>) dimParams.get("year");
		List<Long> periodIds = (List<Long>) dimParams.get("period");
		//获取对应组织的状态
		Map<String, McStatus> mcStatus = McStatus.batchGetMcStatus4Periods(modelId, orgIds, scenarioIds, yearIds, periodIds);
		// The result maps each status key to the calculate-success flag of its McStatus. The
		// containsKey guard keeps the first value for a key, and null entries are skipped.
		Iterator<Map.Entry<String, McStatus>> iterator = mcStatus.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry<String, McStatus> entry = iterator.next();
			if(entry != null) {
				boolean success = entry.getValue().getCalculate().isSuccess();
				if(!mapResult.containsKey(entry.getKey())) {
					mapResult.put(entry.getKey(), success);
				}
			}
		}
		return mapResult;
	}
	
	/**
	 * 
	 * @param params 获取提交状态
	 *               modelid: 模型ID
	 *               dimparams: 维度参数列表
	 * @return
	 */
	public Map<String, Object> getFlowStatus(Map<String, Object> params){
		// 根据组织、年、期间、情景，判断取得提交状态为已提交的组织
		Long modelId = LongUtil.toLong(params.get("modelid"));
		// Same input shape as getCalculateStatus. The returned flag is whether the flow is
		// submitted, not whether calculation succeeded.
		Map<String, Object> dimParams = (Map<String, Object>) params.get("dimparams");
		Map<String, Object> mapResult = new HashMap<String, Object>();
		List<Long> orgIds = (List<Long>) dimParams.get("entity");
		List<Long> scenarioIds = (List<Long>) dimParams.get("scenario");
		List<Long> yearIds = (List<Long>) dimParams.get("year");
		List<Long> periodIds = (List<Long>) dimParams.get("period");
		//获取对应组织的状态
		Map<String, McStatus> mcStatus = McStatus.batchGetMcStatus4Periods(modelId, orgIds, scenarioIds, yearIds, periodIds);
		// Maps each status key to its flow-submitted flag, keeping the first value when a key
		// repeats.
		Iterator<Map.Entry<String, McStatus>> iterator = mcStatus.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry<String, McStatus> entry = iterator.next();
			if(entry != null) {
				boolean success = entry.getValue().getFlow().isSubmit();
				if(!mapResult.containsKey(entry.getKey())) {
					mapResult.put(entry.getKey(), success);
				}
			}
		}
		return mapResult;
	}
	
	
	/**
	 * 获取用户权限信息
	 * @param param
	 * @return
	 */
	public Map<String, Object> getUserAllMemberRight(Map<String, Object> param){
		Object modelId = param.get("modelId");
		// Only the presence of "isPart" counts; its value is ignored. Any value, including false,
		// switches to the no-permission and read-permission lookup.
		boolean isPart=param.containsKey("isPart");
		List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals,modelId));
        if(param.containsKey("dimensionNumber")) {
            qFilters.add(new QFilter("number", QCP.equals,param.get("dimensionNumber")));
        }
        // Dimensions are selected for the model, optionally only the one whose number matches
        // "dimensionNumber".
        DynamicObjectCollection dimDatas= QueryServiceHelper.query("bcm_dimension", "id,membermodel,number",
                qFilters.toArray(new QFilter[0]), "id asc");
        Map<String,Object> result=new HashMap<String, Object>();
        // The result is keyed by dimension number, and each value is whatever the chosen
        // permission helper returns for that member entity and dimension.
        dimDatas.forEach(dimRow->{
            String entityName = dimRow.get("membermodel").toString();
            long id = LongUtil.toLong(dimRow.get("id"));
            String number = dimRow.get("number").toString();
            if(isPart) {
                result.put(number, MemberPermHelper.getNoPermAndReadPermission(entityName, id , modelId));
            }else {
                result.put(number, MemberPermHelper.getMemberPermission(entityName, id , modelId));
            }
        });
		return result;
	}
	
    /**
     * 获取所有维度权限
     * 
     * 
     * @param param：查询参数
     * 
     * @return 成员权限
     */
    public Map<String, Map<Integer, Set<Long>>> getDimMemberRights(Map<String, Object> param) {
        long modelId = LongUtil.toLong(param.get("modelId"));
        Map<String, Map<Integer, Set<Long>>> result = new HashMap<>(6);
        // The permission service is obtained per model, and each dimension's permission packages
        // are read from it.
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, modelId));
        if (param.containsKey("dimensionNumber")) {
            qFilters.add(new QFilter("number", QCP.equals, param.get("dimensionNumber")));
        }
        DynamicObjectCollection dims =
                QueryServiceHelper.query("bcm_dimension", "id,number", qFilters.toArray(new QFilter[0]));
        for (DynamicObject dim : dims) {
            Map<Integer, Set<Long>> memberPerms = new HashMap<>(2);
            PermPackageList perms = permService.getDimPermSet(dim.getLong("id"));
            // Builds a map from permission value to member-id set for each dimension. If two
            // packages share a permission value, the later one replaces the earlier set.
            perms.getList().forEach(p -> {
                Set<Long> set = memberPerms.put(p.getPerm().getValue(), p.getPermSet());
            });
            result.put(dim.getString("number"), memberPerms);
        }
        return result;
    }
	
    /**
     * 获取汇率
     * @param 	modelNumber	模型编码
     * @param 	sourceCurrency	原币
     * @param 	targetCurrency	折算币
     * @param 	rateType	汇率类型
     * @param 	ratePreset	汇率预设
     * @param 	scenario	情景
     * @param 	year	年
     * @param 	period	期间
     * @return
     */
    public BigDecimal getRate(Map<String, Object> param) {
        String modelNumber = param.get("modelNumber").toString();
        String sourceCurrency = param.get("sourceCurrency").toString();
        String targetCurrency = param.get("targetCurrency").toString();
        String rateType = param.get("rateType").toString();
        String ratePreset = param.get("ratePreset").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();

        // The rate preset is passed in the context's entity position and the target currency in
        // its currency position. Model, year, period and scenario fill the remaining positions.
        CalContext calContext = new CalContext(modelNumber, ratePreset, year, period, scenario, targetCurrency);
        CalculateService calculateService = new CalculateService(calContext);
        // The arguments are joined into an excrate call, each value quoted with its dimension
        // prefix. For example, preset "R", type "T", scenario "S1" gives
        // excrate("E.R","A.T","S.S1",...). getRate1 shows that singleCalculate can return an
        // Exception; here that result is cast straight to BigDecimal and throws
        // ClassCastException.
        BigDecimal result = (BigDecimal) calculateService.singleCalculate("excrate(\"E." + ratePreset +"\",\"A." + rateType+ "\",\"S." + scenario+ "\",\"FY." + year+ "\",\"P." + period+ "\",\"BP." + sourceCurrency+ "\",\"C." + targetCurrency+"\")");
        return  result;
    }
    
    /**
     * 获取持股比例
     * @param 	modelNumber	模型编码
     * @param 	relaType	关联类型
     * @param 	valType	取值类型
     * @param 	investCmp	投资方
     * @param 	investeeCmp	被投方
     * @param 	scenario	情景
     * @param 	year	年
     * @param 	period	期间
     * @return
     */
    public BigDecimal getEsp(Map<String, Object> param) {
        String modelNumber = param.get("modelNumber").toString();
        String relaType = param.get("relaType").toString();
        String valType = param.get("valType").toString();
        String investCmp = param.get("investCmp").toString();
        String investeeCmp = param.get("investeeCmp").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();

        // No entity or currency goes into the context. Every member needed by esp is passed as a
        // formula argument instead.
        CalContext calContext = new CalContext(modelNumber, null, year, period, scenario,null);
        CalculateService calculateService = new CalculateService(calContext);
        // Unlike excrate, the esp arguments carry no dimension prefixes. The order is relation
        // type, value type, scenario, year, period, investor, investee.
        BigDecimal result = (BigDecimal) calculateService.singleCalculate("esp(\"" + relaType +"\",\"" + valType + "\",\"" + scenario + "\",\"" + year+ "\",\"" + period+ "\",\"" + investCmp+ "\",\"" + investeeCmp+ "\")");
        return  result;
    }
    
    /**
     * 公式类型（汇率）
     * @param param
     * @return
     */
    public ExcelApiOutput getRate1(Map<String, Object> param) {
    	// Same formula as getRate, but the result is wrapped. An Exception returned by the
    	// calculation becomes success false with its message; any other value becomes the data.
    	ExcelApiOutput result = new ExcelApiOutput();
        String modelNumber = param.get("modelNumber").toString();
        String sourceCurrency = param.get("sourceCurrency").toString();
        String targetCurrency = param.get("targetCurrency").toString();
        String rateType = param.get("rateType").toString();
        String ratePreset = param.get("ratePreset").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();

        CalContext calContext = new CalContext(modelNumber, ratePreset, year, period, scenario, targetCurrency);
        CalculateService calculateService = new CalculateService(calContext);
        Object rateResult = calculateService.singleCalculate("excrate(\"E." + ratePreset +"\",\"A." + rateType+ "\",\"S." + scenario+ "\",\"FY." + year+ "\",\"P." + period+ "\",\"BP." + sourceCurrency+ "\",\"C." + targetCurrency+"\")");
        if(rateResult instanceof Exception){
            result.setSuccess(false);
            result.setMessage(((Exception) rateResult).getMessage());
        } else {
            result.setSuccess(true);
            result.setData(rateResult);
        }
        return result;
    }

    /**
     * 公式类型（ESP）
     * @param param
     * @return
     */
    public ExcelApiOutput getEsp1(Map<String, Object> param) {
    	// Same esp formula as getEsp, wrapped the same way as getRate1, so calculation errors
    	// reach the client as a message rather than a cast failure.
    	ExcelApiOutput result = new ExcelApiOutput();
        String modelNumber = param.get("modelNumber").toString();
        String relaType = param.get("relaType").toString();
        String valType = param.get("valType").toString();
        String investCmp = param.get("investCmp").toString();
        String investeeCmp = param.get("investeeCmp").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();

        CalContext calContext = new CalContext(modelNumber, null, year, period, scenario,null);
        CalculateService calculateService = new CalculateService(calContext);
        Object espResult = calculateService.singleCalculate("esp(\"" + relaType +"\",\"" + valType + "\",\"" + scenario + "\",\"" + year+ "\",\"" + period+ "\",\"" + investCmp+ "\",\"" + investeeCmp+ "\")");
        if(espResult instanceof Exception){
        	result.setSuccess(false);
        	result.setMessage(((Exception) espResult).getMessage());
        }else {
        	result.setSuccess(true);
        	result.setData(espResult);
        }
        return result;
    }
    
    
    public ExcelApiOutput mergeReport(Map<String, Object> param) {
        FixedItem fixedItem = getFixedItem(param);
        // Merge treats the chosen entity as the merge organisation. The period check covers only
        // this one id.
        fixedItem.setOrg(fixedItem.getEntity());
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(fixedItem.getEntity().getId());
        // A non-empty message means the entity's data period is closed. The merge is then refused
        // before MergeControlHelper is called.
        String errInfo = checkPeriodStatus(orgIds,fixedItem.getModelId(),fixedItem.getScenarioId(), fixedItem.getFyId(),fixedItem.getPeriodId());
        if(!StringUtils.isEmpty(errInfo)) {
        	return new ExcelApiOutput(false,errInfo);
        }
        // A null condition leaves the merge options to MergeControlHelper. On success the result
        // data is the trace id, returned as text so the client can poll getMergeProgress.
        ResultBox result = MergeControlHelper.execMerge(fixedItem, null);
        if (result.isNotSuccess()){
            return new ExcelApiOutput(false,result.getMessageText());
        }
        Long traceId = (Long) result.getData();
        return new ExcelApiOutput(true,String.valueOf(traceId));
    }


    public ExcelApiOutput mergeReportByCondition(Map<String, Object> param) {
        FixedItem fixedItem = getFixedItem(param);
        fixedItem.setOrg(fixedItem.getEntity());
        // Like mergeReport, but the merge options come from the request through getMergeCondition.
        MergeCondition condition = getMergeCondition(param);
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(fixedItem.getEntity().getId());
        String errInfo = checkPeriodStatus(orgIds,fixedItem.getModelId(),fixedItem.getScenarioId(), fixedItem.getFyId(),fixedItem.getPeriodId());
        if(!StringUtils.isEmpty(errInfo)) {
            return new ExcelApiOutput(false,errInfo);
        }
        ResultBox result = MergeControlHelper.execMerge(fixedItem, condition);
        if (result.isNotSuccess()){
            return new ExcelApiOutput(false,result.getMessageText());
        }
        Long traceId = (Long) result.getData();
        return new ExcelApiOutput(true,String.valueOf(traceId));
    }


    public ExcelApiOutput calculateReport(Map<String, Object> param) {
        FixedItem fixedItem = getFixedItem(param);
        // Calculation takes an organisation list. Here it is a one-element list holding the chosen
        // entity, so the period check also covers only that entity.
        fixedItem.setOrgList(Collections.singletonList(fixedItem.getEntity()));
        List<Long> orgIds = fixedItem.getOrgList().stream().map(x-> LongUtil.toLong(x.getId())).collect(Collectors.toList());
        String errInfo = checkPeriodStatus(orgIds,fixedItem.getModelId(),fixedItem.getScenarioId(), fixedItem.getFyId(),fixedItem.getPeriodId());
        if(!StringUtils.isEmpty(errInfo)) {
            return new ExcelApiOutput(false,errInfo);
        }
        // Calculation returns no trace id; on success the output carries no data.
        ResultBox result = MergeControlHelper.execCalculate(fixedItem, null);
        if (result.isNotSuccess()){
            return new ExcelApiOutput(false,result.getMessageText());
        }
        return new ExcelApiOutput(true);
    }


    public ExcelApiOutput calculateReportByCondition(Map<String, Object> param) {
        FixedItem fixedItem = getFixedItem(param);
        fixedItem.setOrgList(Collections.singletonList(fixedItem.getEntity()));
        // Like calculateReport, but with merge options read from the request.
        MergeCondition condition = getMergeCondition(param);
        List<Long> orgIds = fixedItem.getOrgList().stream().map(x-> LongUtil.toLong(x.getId())).collect(Collectors.toList());
        String errInfo = checkPeriodStatus(orgIds,fixedItem.getModelId(),fixedItem.getScenarioId(), fixedItem.getFyId(),fixedItem.getPeriodId());
        if(!StringUtils.isEmpty(errInfo)) {
        	return new ExcelApiOutput(false,errInfo);
        }
        ResultBox result = MergeControlHelper.execCalculate(fixedItem, condition);
        if (result.isNotSuccess()){
            return new ExcelApiOutput(false,result.getMessageText());
        }
        return new ExcelApiOutput(true);
    }


    private FixedItem getFixedItem(Map<String, Object> param) {
        // The primitive cast needs "modelId" to be a Long; any other boxed type throws
        // ClassCastException.
        long modelId = (long)param.get("modelId");
        String orgNumber = param.get("entity").toString();
        // Only the text after the last underscore is used as the organisation number. For example,
        // "G01_E100" becomes "E100".
        if(orgNumber.contains("_")) {
            //取最后一个下划线之后的组织编码
            orgNumber=orgNumber.substring(orgNumber.lastIndexOf("_")+1);
        }
        // Each member is looked up by number in its own tree. A number that is not found gives
        // null, and the getLong calls below then throw NullPointerException.
        DynamicObject org = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, orgNumber, "bcm_entitymembertree");
        DynamicObject scenario = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("scenario").toString(), "bcm_scenemembertree");
        DynamicObject year = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("year").toString(), "bcm_fymembertree");
        DynamicObject period = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("period").toString(), "bcm_periodmembertree");
        FixedItem fixedItem = FixedItem.newOne(
            SimpleItem.newOne(modelId,MemberReader.findModelNumberById(modelId)),
                SimpleItem.newOne(scenario.getLong("id"),scenario.getString("number")),
                SimpleItem.newOne(year.getLong("id"),year.getString("number")),
                SimpleItem.newOne(period.getLong("id"),period.getString("number")),
                SimpleItem.newOne(org.getLong("id"), org.getString("number")));
        return fixedItem;
    }

    private MergeCondition getMergeCondition(Map<String, Object> param) {
        MergeCondition condition = new MergeCondition();
        // Merge scope is always 1. Each other option is read with an int cast, so every one of
        // those keys must be present as an Integer.
        condition.setMergeScope(1);

        condition.setMergeCondition((int)param.get("mergeCondition"));
        condition.setEcRuleCondition((int)param.get("mergeRuleOnEC"));
        condition.setPcRuleCondition((int)param.get("mergeRuleOnPC"));
        condition.setInterCheckCondition((int)param.get("mergeInterCheck"));
        condition.setInvElimCondition((int)param.get("geninvelim"));
        // The common-paper and internal-elimination options are set only when both keys are
        // present. If only one is sent, both keep the MergeCondition defaults.
        if (param.get("commonPaperAdjustCondition") != null && param.get("intrElimCondition") != null) {
            condition.setCommonPaperElimCondition((int) param.get("commonPaperAdjustCondition"));
            condition.setIntrElimCondition((int) param.get("intrElimCondition"));
        }
        return condition;
    }

    /**
     * 批量过滤掉对应期间关闭的组织ID，并返回组织编码提示。
     * @param entityIds
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    private String checkPeriodStatus(Collection<Long> entityIds,long modelId,long scenarioId,long yearId,long periodId) {
    	// An empty id collection, or CM012 turned off, returns the empty string, which callers
    	// take to mean "proceed".
    	if(CollectionUtils.isEmpty(entityIds)) {
    		return "";
    	}
    	boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelId, "CM012");
    	if (isCheckPeriod) {
    		// Ids are mapped to numbers through the cached entity tree. An id that is not in the
    		// tree maps to the number of NotFoundTreeNode. A multimap is used because several ids
    		// can share one number.
    		Map<Long,IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache("bcm_entitymembertree", MemberReader.findModelNumberById(modelId));
    		HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();
    		for(Long entityId : entityIds) {
    			orgNumber2IdMap.put(orgNodeMap.getOrDefault(entityId, IDNumberTreeNode.NotFoundTreeNode).getNumber(), entityId);
    		}
    		// One batch query returns the organisation numbers whose data period is open. Every
    		// number not in that set counts as closed.
    		Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumber2IdMap.keySet(), scenarioId, yearId, periodId, "datastatus");
    		Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
    		orgNumber2IdMap.forEach((num,id)->{
    			if (!periodOpenOrgSet.contains(num)) {
    				// Closed ids are removed from the caller's collection as well. Any caller that
    				// reuses the list afterwards works on the open organisations only.
    				entityIds.remove(id);
    				periodClosed.add(num);
    			}
    		});
    		
    		// The closed numbers fill the message through the set's toString. For example, a
    		// closed E1 and E2 produce "[E1, E2]" followed by the period-closed text.
    		if (periodClosed.size() > 0) {
    			return String.format(
                        ResManager.loadKDString("%s数据期间已关闭或未开启，无法进行操作。", "Operator_2",
                                "fi-bcm-formplugin", new Object[0]), periodClosed);
    		}
    	}
    	return "";
    }
    
    /**
     * 获取合并进度
     * @param param
     *              traceId  合并进度记录的ID
     * @return
     */
    public Integer getMergeProgress(Map<String, Object> param){
        long traceId = LongUtil.toLong(param.get("traceId"));
        QFilter qf= QFilter.of("id=?", traceId);
        // Reads the status of a merge progress record by trace id. An unknown id makes queryOne
        // return null, and getInt then throws NullPointerException.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus", new QFilter[]{qf});
        Integer fstatus = dynamicObject.getInt("fstatus");
        return fstatus;
    }


    public List<Long> getMemberIdsByScopeValue(Map<String, Object> param) {
        // Direct casts: "modelId" and "dimensionId" must be Longs and "scope" an Integer. Scope
        // decides which related members MemberListUtil returns.
        long modelId = (Long)param.get("modelId");
        long dimensionId = (Long)param.get("dimensionId");
        int scope = (Integer)param.get("scope");
        return MemberListUtil.getMemberList(modelId,dimensionId,scope);
    }
    /**
     * 保存调整账，并记录日志
     * 
     *@param param：调整账模型，包含调整账的基本信息、维度信息、分录信息 
     
     * @return 结果
     */
    public Map<String, ExcelApiOutput> saveRptAdjustOffset(Map<String, Object> param){
        Map<String,ExcelApiOutput> result = new HashMap<>();
        RequestContext ctx = RequestContext.get();
        long modelId = (Long)param.get("modelId");
        // Maps custom dimension names to their field names on the adjustment rows. Entry
        // dimensions found here are written to those fields; all others go to lower-cased fields.
        Map<String,String> customDimMap = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(modelId,false);
        // The JSON round trip turns the loose map structure from the client into typed
        // RptAdujstOffset objects, including their nested entries.
        List<RptAdujstOffset> rptAdujstOffsets= JSON.parseObject(JSON.toJSONString(param.get("rptAdujstOffsets")),new TypeReference<List<RptAdujstOffset>>(){});
        for(RptAdujstOffset rptAdujstOffset :rptAdujstOffsets){
            try{
                Map<String,String> commonDimMembers = rptAdujstOffset.getDimMembers();
                DynamicObject adjustObj;
                // An existing adjustment is found by number. Its status decides whether it is left
                // alone, replaced, or rejected.
                adjustObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_rptadjust", new QFBuilder("Number",QCP.equals,rptAdujstOffset.getCode()).toArray());
                if (adjustObj != null){
                    // Status "0" is the only state that can be changed. With save type 0, an
                    // existing document counts as already saved and is reported as success
                    // untouched. Any other save type deletes the header and its data rows, then
                    // rebuilds them.
                    if (adjustObj.get("status").toString().equals("0") ) {
                        if(rptAdujstOffset.getSaveType() == 0){
                            //code的值不能修改，属于更新则直接返回true
                            ExcelApiOutput e = new ExcelApiOutput();
                            e.setSuccess(true);
                            result.put(rptAdujstOffset.getQueryKey(),e);
                            continue;
                        }else{
                            // 删除已经存在的调整账及其分录
                            DeleteServiceHelper.delete("bcm_rptadjust",new QFBuilder("id", QCP.equals, adjustObj.get("id")).toArray());
                            DeleteServiceHelper.delete("bcm_rptadjustdata",new QFBuilder("adjust", QCP.equals, adjustObj.get("id")).toArray());
                        }
                    }else{
                        // Any other status is rejected. The containsKey guard keeps the first
                        // result when two offsets share a query key.
                        if (!result.containsKey(rptAdujstOffset.getQueryKey())) {
                            ExcelApiOutput output = new ExcelApiOutput();
                            output.setSuccess(false);
                            output.setMessage(ResManager.loadKDString("非暂存或者保存状态，不允许修改", "ExcelSerivce_1", "fi-bcm-formplugin", new Object[0]));
                            result.put(rptAdujstOffset.getQueryKey(),output);
                        }
                        continue;
                    }
                }
                adjustObj = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                adjustObj.set("Name",rptAdujstOffset.getName());
                adjustObj.set("model",modelId);
                // The new document always gets a fresh global id, even when it replaces a deleted
                // one.
                adjustObj.set("id",GlobalIdUtil.genGlobalLongId());
                // Only Year, Period, Scenario, Audittrail, Entity and Process are copied to the
                // header; other keys are ignored. Entity fills both entity and belongorg. Process
                // takes the offset's context process rather than the map value.
                for(Map.Entry<String,String> entry : commonDimMembers.entrySet()){
                    if(entry.getKey() != null && entry.getKey().equals("Year")){
                        adjustObj.set("year",entry.getValue());
                    }else if(entry.getKey() != null && entry.getKey().equals("Period")){
                        adjustObj.set("period",entry.getValue());
                    }else if(entry.getKey() != null && entry.getKey().equals("Scenario")){
                        adjustObj.set("scenario",entry.getValue());
                    }else if(entry.getKey() != null && entry.getKey().equals("Audittrail")){
                        adjustObj.set("audittrail",entry.getValue());
                    }else if(entry.getKey() != null && entry.getKey().equals("Entity")){
                        adjustObj.set("entity",entry.getValue());
                        adjustObj.set("belongorg",entry.getValue());
                    }else if(entry.getKey() != null && entry.getKey().equals("Process")){
                        adjustObj.set("process",rptAdujstOffset.getCtxProc());
                    }

                }
                adjustObj.set("creator",ctx.getUid());
                adjustObj.set("createtime",new Date());
                adjustObj.set("spreadjson",null);
                adjustObj.set("data",null);
                adjustObj.set("iscontinuous",null);
                // New documents start in the temporary-save status, which is what lets a later
                // call with a non-zero save type replace them.
                adjustObj.set("status",RptAdjustStatusEnum.TEMPSAVE.status());
                adjustObj.set("journaltype",1);
                adjustObj.set("linkcreatetype",2);
                // 根据规则上的平衡控制，来设置这边调整账的平衡控制
                adjustObj.set("balancetype",rptAdujstOffset.getBalanceCtrl());
                adjustObj.set("description",rptAdujstOffset.getDescription());
                adjustObj.set("extend",null);
                adjustObj.set("number",rptAdujstOffset.getCode());
                adjustObj.set("entrysource","0");
                adjustObj.set("checkstatus",0);
                adjustObj.set("multiplecurrency","0");
                // 模板分类
                DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_templatecatalog", "id",new QFBuilder("Number",QCP.equals,rptAdujstOffset.getTemplateCode()).toArray());
                if (dot == null) {
                    ExcelApiOutput output = new ExcelApiOutput();
                    output.setSuccess(false);
                    output.setMessage(ResManager.loadKDString("无效模板", "ExcelSerivce_2", "fi-bcm-formplugin", new Object[0]));
                    result.put(rptAdujstOffset.getQueryKey(),output);
                    continue;
                }
                adjustObj.set("templatecatalog",dot.get("Id"));
                // 调整类型
                adjustObj.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(rptAdujstOffset.getCtxProc()));
                // The first save stores the header. The data rows, which reference the header id,
                // are only saved at the end, after the dimension entries are added.
                BusinessDataWriter.save(adjustObj.getDynamicObjectType(),new DynamicObject[]{adjustObj});
                
                // 删除已有的分录
                DeleteServiceHelper.delete("bcm_rptadjustdata",new QFBuilder("adjust", QCP.equals,adjustObj.get("id")).toArray());
                List<DynamicObject> rows = new ArrayList<>(16);
                for(RptAdujstOffsetEntry adujstOffsetEntry : rptAdujstOffset.getEntrys()){
                    DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                    newDy.set("adjust",adjustObj.get("id"));
                    // Entry dimension keys use the custom-field mapping when one exists. Otherwise
                    // they are lower-cased with Locale.ENGLISH, so the field name does not depend
                    // on the server's default locale.
                    for (Map.Entry<String, String> entry : adujstOffsetEntry.getDimMembers().entrySet()) {
                        if(customDimMap.containsKey(entry.getKey())){
                            newDy.set(customDimMap.get(entry.getKey()), entry.getValue());
                        }else{
                            newDy.set(entry.getKey().toLowerCase(Locale.ENGLISH),entry.getValue());
                        }
                    }
                    // Direction 1 is a debit with a positive summoney. Any other direction is a
                    // credit with summoney negated. For example, a credit of 100 stores credit 100
                    // and summoney -100.
                    if(adujstOffsetEntry.getDirection() == 1){
                        newDy.set("summoney",adujstOffsetEntry.getValue());
                        newDy.set("debit",adujstOffsetEntry.getValue());
                    }else{
                        newDy.set("credit",adujstOffsetEntry.getValue());
                        newDy.set("summoney",0L - adujstOffsetEntry.getValue());
                    }
                    // The header-level scenario, process, year and period are copied onto every
                    // row, replacing any same-named value set from the entry's own dimension map.
                    newDy.set("scenario",rptAdujstOffset.getDimMembers().get("Scenario"));
                    newDy.set("process",rptAdujstOffset.getDimMembers().get("Process"));
                    newDy.set("year",rptAdujstOffset.getDimMembers().get("Year"));
                    newDy.set("period",rptAdujstOffset.getDimMembers().get("Period"));
                    //组织成员记为合并主体
                    if(rptAdujstOffset.getDimMembers().containsKey("Entity")){
                        newDy.set("merge",rptAdujstOffset.getDimMembers().get("Entity"));
                    }
                    newDy.set("model",modelId);
                    newDy.set("differ",0.0d);
                    newDy.set("entrySource",3);
                    newDy.set("ischanged",1);
                    newDy.set("isdefaultcurrency",1);
                    newDy.set("description",adujstOffsetEntry.getDescription());
                    rows.add(newDy);
                }
                //保存公共维度
                DynamicObjectCollection commembentry = adjustObj.getDynamicObjectCollection("commembentry");
                int seq = 1;
                DynamicObjectType type = commembentry.getDynamicObjectType();
                for(Map.Entry<String, String> entry : commonDimMembers.entrySet()){
                    // The entity dimension is skipped here because the header already stores it.
                    // Each other common member value must parse as a long, or the offset fails
                    // through the catch below.
                    if(DimTypesEnum.ENTITY.getNumber().equals(entry.getKey())){
                        continue;
                    }
                    commembentry.add(getCommonDimDynamicObject(type,
                            DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, entry.getKey()),
                            Long.parseLong(entry.getValue()),seq++));
                }
                //保存分录维度
                DynamicObjectCollection spreadmembentry = adjustObj.getDynamicObjectCollection("spreadmembentry");
                type = spreadmembentry.getDynamicObjectType();
                seq = 1;
                // The spread dimensions come from the first entry only, with no member id. An
                // offset with no entries throws here after its header was saved once, and the
                // catch records it as a failure.
                for(Map.Entry<String, String> entry : rptAdujstOffset.getEntrys().get(0).getDimMembers().entrySet()){
                    spreadmembentry.add(getSpreadDimDynamicObject(type,
                            DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, entry.getKey()),
                            null,
                            seq++));
                }
                // The second save stores the header with both dimension entry lists. The data rows
                // are then saved in one batch.
                BusinessDataWriter.save(adjustObj.getDynamicObjectType(),new DynamicObject[]{adjustObj});
                if(rows.size()>0){
                    BusinessDataWriter.save(rows.get(0).getDynamicObjectType(),rows.toArray());
                }
            }catch (Exception e){
                // Any exception ends only this offset, recorded with its message. The success
                // result below is reached only when the try block finishes without continuing.
                result.put(rptAdujstOffset.getQueryKey(),new ExcelApiOutput(false,e.getMessage()));
                continue;
            }
            result.put(rptAdujstOffset.getQueryKey(),new ExcelApiOutput(true));
        }

        String action = ResManager.loadKDString("KdcJournalSave公式提交数据", "ExcelSerivce_17", "fi-bcm-formplugin", new Object[0]);
        // Each query key gets one log line, with the action text followed by the success or
        // failure name. All lines are written in one batch.
        List<String> opDescriotions = new ArrayList<>(result.size());
        for (Map.Entry<String, ExcelApiOutput> entry : result.entrySet()) {
            if (entry.getValue().isSuccess()) {
                opDescriotions.add(entry.getKey() + action + ResultStatusEnum.SUCCESS.getName());
            } else {
                opDescriotions.add(entry.getKey() + action + ResultStatusEnum.FAIL.getName());
            }
        }
        OperationLogUtil.batchWriteOperationLog(action, opDescriotions, modelId, "");

        return result;
    }
    /**
     * 获取模型下报表分录配置信息
     * @param modelId
     * @return
     */
    public Map<String,DynamicObjectCollection> getDocumentFileEntity(long modelId){
        // Passes straight to DocumentFileEntityService and returns its per-name collections for
        // the model.
        return DocumentFileEntityService.getDocumentFileEntity(modelId);
    }

    /**
     * Builds one common-dimension entry row from the entry type of the header's commembentry
     * collection. The caller supplies seq, starting at 1.
     */
    private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid,Long membid,int seq){
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension",dimid);
        dynaObj.set("commembid",membid);
        dynaObj.set("seq",seq);
        return dynaObj;
    }
    /**
     * Same as the common-dimension helper but for spread entries. The caller passes null for the
     * member id.
     */
    private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq){
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension",dimid);
        dynaObj.set("spreadmembid",membid);
        dynaObj.set("seq",seq);
        return dynaObj;
    }
    
    /**
     * 根据模型获取维度枚举列表
     *
     *@param param:模型参数
     * @return
     */
    public List<EnumValue> getEnumValueByModelId(Map<String, Object> param) {
        // Enum values for the model, optionally for one dimension, in descending id order. Each
        // keeps the enum item id that members reference through setEnumItemId.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals,param.get("modelId")));
        if(param.containsKey("dimensionId")) {
            qFilters.add(new QFilter("dimension_id", QCP.equals,param.get("dimensionId")));
        }
        DynamicObjectCollection enumValueData = QueryServiceHelper.query("bcm_enumvalue", "id,dimension_id,enumitemid,datatype,name,enumvalue",
                qFilters.toArray(new QFilter[0]), "id desc");
        List<EnumValue> enumValues  = new ArrayList<>(enumValueData.size());
        for (DynamicObject valueRow : enumValueData) {
            EnumValue enumValue = new EnumValue();
            enumValue.setId(valueRow.getLong("id"));
            enumValue.setDimensionId(valueRow.getLong("dimension_id"));
            enumValue.setEnumItemId(valueRow.getLong("enumitemid"));
            enumValue.setDataType(valueRow.getInt("datatype"));
            enumValue.setName(valueRow.getString("name"));
            enumValue.setValue(valueRow.getString("enumvalue"));
            enumValues.add(enumValue);
        }
        return enumValues;
    }

    /**
     * 校验当前用户是否有Excel插件的使用许可
     *
     * @return
     */
    public LicenseCheckResult checkLicense() {
        Long groupId = 401L;
        String appId = "2/FPWJAAAGX=";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        LicenseCheckResult result = new LicenseCheckResult(true,"");
        // The major version is the text before the first dot. For example, "4.0.1" gives 4. A
        // non-numeric first part throws NumberFormatException.
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Below major version 4 the preset result, licensed with an empty message, is returned
        // without any check. From 4 on, user group membership is checked first, then the module
        // license.
        if(Integer.parseInt(licenseVersion.split("\\.")[0])>=4) {
            result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (result.getHasLicense()) {
                result = LicenseServiceHelper.checkLicenseModules(appId);
            }
        }
        return result;
    }

    /**
     * 校验当前用户是否有Excel插件及指定应用的使用许可
     *
     * @param appId 应用类型
     * @return
     */
    public LicenseCheckResult checkLicense(String appId) {
        Long groupId = 401L;
        String epmAppId = "2/FPWJAAAGX=";
        String cmAppId = "11H66HLOX4IC";
        String rptAppId = "L/B5N23NCFS";
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        LicenseCheckResult result = new LicenseCheckResult(true,"");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Same group and EPM module gates as checkLicense(). If both pass, a CM or RPT app id adds
        // a check for that module. Any other app id keeps the EPM result.
        if(Integer.parseInt(licenseVersion.split("\\.")[0])>=4) {
            result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (result.getHasLicense()) {
                result = LicenseServiceHelper.checkLicenseModules(epmAppId);
                if (result.getHasLicense()) {
                    if (ApplicationTypeEnum.CM.getOIndex().equals(appId)) {
                        result = LicenseServiceHelper.checkLicenseModules(cmAppId);
                    } else if (ApplicationTypeEnum.RPT.getOIndex().equals(appId)) {
                        result = LicenseServiceHelper.checkLicenseModules(rptAppId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取当前用户在模型下各权限项的权限
     *
     * @param param
     * @return
     */
    public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
        // The cast needs a Long; "appId" defaults to "cm" when absent.
        long modelId = (long) param.get("modelId");
        String appId;
        if (param.containsKey("appId")) {
            appId = param.get("appId").toString();
        } else {
            appId = "cm";
        }
        long userId = RequestContext.get().getCurrUserId();
        // Administrators get permission value 1 for every requested item without any lookup.
        // Others get one PermissionServiceHelper check per item.
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        List<String> permItems = (List<String>) param.get("permItems");
        Map<String, Integer> result = new HashMap<>(permItems.size());
        permItems.forEach(item -> {
            int perm;
            // Empty or null item names are left out of the result map rather than mapped to a
            // value.
            if (StringUtils.isNotEmpty(item)) {
              if (isAdmin) {
                perm = 1;
              } else {
                perm = PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, appId, "bcm_epmclient_info", item) ;
              }

              result.put(item, perm);
            }
        });
        return result;
    }
    
    /**
     * 获取产品版本号
     * 
     * @return 当前版本号
     */
    public String getVersion() {
        List<Version> versions = VersionService.getVersionInfos();
        Iterator<Version> versionIter =  versions.iterator();
        // The default is returned when no product number starts with "constellation_". If several
        // match, the last one in iteration order wins.
        String versionNum = "0.0.000.0";
        while(versionIter.hasNext()){
            Version version = versionIter.next();
            if(version.getProductNumber().startsWith("constellation_")){
                versionNum = version.getVersion();
            }    
        }
        return versionNum;
    }

    /**
     * 数据源获取币种信息
     * 
     * @param param
     *            modelId 模型ID
     *            orgEntrys 组织集合 Entity,Process,Scenario,Year,Period,Audittrail,queryKey
     * @return
     */
    public Map<String, String> getOrgCurrency(Map<String, Object> param) {
        Map<String, String> result = new HashMap<>();
        long modelId = (long) param.get("modelId");
        List<Map<String, String>> orgEntrys = (List<Map<String, String>>) param.get("orgEntrys");
        for (Map<String, String> orgEntry : orgEntrys) {
            String orgNumber = orgEntry.get("Entity");
            // When both Year and Period are non-empty, the currency comes from
            // OrgCurrencyServiceHelper for that year and period. Otherwise the entity's own
            // currency is used. A missing Year or Period key throws NullPointerException.
            if (!orgEntry.get("Year").equals("") && !orgEntry.get("Period").equals("")) {
                QFilter qf = new QFilter("number", QCP.equals, orgNumber);
                QFilter modelQf = new QFilter("model", QCP.equals, modelId);
                DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgCurrency(new QFilter[] {qf, modelQf}, modelId,
                        orgEntry.get("Year"), orgEntry.get("Period"));
                if (orgCurrency != null) {
                    // A missing period-specific currency leaves this query key out of the result
                    // rather than adding a null.
                    result.put(orgEntry.get("queryKey"), orgCurrency.get("currency.number").toString());
                }
            } else {
                QFilter[] filters = new QFilter[] {new QFilter("model", QCP.equals, modelId),
                        new QFilter("number", QCP.equals, orgNumber)};
                DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number", filters);
                if (org == null) {
                    // An organisation number with no entity member ends the whole call with null,
                    // discarding results already gathered for earlier entries.
                    return null;
                }
                QFilter[] filters2 = new QFilter[] {new QFilter("model", QCP.equals, modelId),
                        new QFilter("number", QCP.equals, org.getString(0))};
                DynamicObject orgCurrency =
                        QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", filters2);
                if (orgCurrency != null) {
                    result.put(orgEntry.get("queryKey"), orgCurrency.get("number").toString());
                }
            }

        }
        return result;
    }

    /**
     * 获取最新的客户端版本信息
     *
     * @return 版本信息，版本号、描述、下载地址
     */
    public DynamicObject getEpmClientLatest() {
        // The attachment URL is selected under the alias "url", which is the name callers read.
        String selectFields = "version,remark,attach.fbasedataid.url url";
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_epmclient_info", selectFields,
                null, "version desc");
        // An empty table returns null rather than an empty row.
        if(dimData.size()==0) {
            return null;
        }
        DynamicObject latest = dimData.get(0);
        // The query orders by version text, so the first row is not trusted. Segments are compared
        // as integers after upper-casing and removing "V". For example, V1.10.0 beats V1.9.0
        // because 10 > 9. Missing segments count as 0, and a non-numeric segment throws.
        String[] current = latest.getString("version").toUpperCase().replace("V", "").split("\\.");
        for (DynamicObject dimRow : dimData) {
            // 按段比较版本号，版本号格式如 V1.0.0.0
            String[] versionStrs = dimRow.getString("version").toUpperCase().replace("V", "").split("\\.");
            int maxLength = Math.max(current.length, versionStrs.length);
            for (int i = 0; i < maxLength; i++) {
                int currentVal = i < current.length ? Integer.parseInt(current[i]) : 0;
                int versionVal = i < versionStrs.length ? Integer.parseInt(versionStrs[i]) : 0;
                // The first differing segment decides. A higher segment makes this row the new
                // latest; a lower one ends the comparison for this row.
                if (currentVal < versionVal) {
                    latest = dimRow;
                    current = versionStrs;
                    break;
                } else if (currentVal != versionVal) {
                    break; // 若当前版本号大于比较版本号，无需继续比较
                }
            }
        }
        return latest;
    }
    
    /**
     * 获取客户端版本信息列表
     *
     * @return 版本信息，版本号、描述、下载地址
     */
    public DynamicObjectCollection getEpmClientList() {
        String selectFields = "version,remark,attach.fbasedataid.url url";
        // A null filter returns every client version row, ordered by version text descending.
        return QueryServiceHelper.query("bcm_epmclient_info", selectFields, null, "version desc");
    }

    /**
     * 下载文件
     *
     * @param param
     * @return
     */
    public byte[] downloadFile(Map<String, Object> param)  {
        String remoteFilePath = param.get("remoteFilePath").toString();
        // 检查远端文件是否存在
        FileService fs = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        long tick = System.currentTimeMillis();
        if (!fs.exists(remoteFilePath)) {
           return null;
        }
        
        try (BufferedInputStream inStream = new BufferedInputStream(fs.getInputStream(remoteFilePath))){
            byte[] buf = new byte[1024];
            int numBytesRead = 0;
            // The whole file is copied into memory in 1024-byte chunks, so memory use grows with
            // the file size.
            while ((numBytesRead = inStream.read(buf)) != -1) {
                output.write(buf, 0, numBytesRead);
            }
            return output.toByteArray();
        } catch (IOException e) {
            // Read failures are logged with the path and end in null, the same result as a missing
            // file.
            log.error("download_file failed on URL: " + remoteFilePath, e);
        } finally {
            // The elapsed milliseconds are logged on every path. Closing the byte array stream has
            // no effect on its contents.
            log.info(String.format("download_file with targetURL: %s, cost: %s", remoteFilePath, System.currentTimeMillis() - tick));
            if(output.size() == 0){
                try {
                    output.close();
                } catch (IOException e) {
                    log.error("download_file failed on URL: " + remoteFilePath, e);
                }
            }
        }
        return null;
    }
    
    /**
     * 查询单元格锁定提示信息
     * 
     *@param param：查询参数 
     * @return
     */
    public String getCellLockMsg(Map<String, Object> param) {
        // Builds the same status query as getCellStatus, without report id or merge participation,
        // and asks for the lock message tied to the given status code.
        QueryStatusCommandInfo comm=new QueryStatusCommandInfo(param.get("Cubecatalog").toString());
        //添加固定维度
        Map<String, String> fixedDimensions= (Map<String, String>) param.get("FixedDimensions");
        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            comm.addFixDimension(entry.getKey(), entry.getValue());
        }
        if(param.containsKey("TemplateId")) {
            comm.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
        }
        List<String> crossDimensions= (List<String>) param.get("CrossDimensions");
        //添加交叉维度
        comm.setCrossDimensions(crossDimensions);
        List<List<String>> cells= (List<List<String>>) param.get("Cells");
        //添加每个单元格的成员信息
        for (List<String> cell : cells) {
            comm.addCrossMembers(cell);
        }
        //查询的类型，未指定时使用默认类型
        if(param.containsKey("QueryTypes")) {
            comm.setBizStatusQueryTypes(((List<Object>) param.get("QueryTypes")).stream().map(t -> Integer.valueOf(String.valueOf(t))).collect(Collectors.toList()));
        }else {
            comm.setBizStatusQueryTypes(ExcelFlowControlTypes.types);
        }
        //设置交叉维度成员的打包规则： 成员+分隔符+成员。。。。
        comm.setKeyPacker(membs->{
            List<String> list=new ArrayList<>();
            comm.getCrossDimensions().forEach(dim->list.add(membs.get(dim)));
            return String.join("|", list);
        });
        BizStatusContext ct=new BizStatusContext(comm);
        // "StatusCode" must arrive as an Integer for this cast to succeed.
        int code = (int) param.get("StatusCode");
        return BizStatusServer.getLockMsg(ct,code);
    }

    /**
     *
     * 动态取值方法（取科目）
     */
    public Map<String, Object> getAcct(Map<String, Object> param){
        String year = param.get("yearNumber").toString();
        // The period must be numeric. It is zero-padded into a period member, so 3 becomes
        // "M_M03", and the year is prefixed with "FY" for the context.
        Integer period = Integer.parseInt(param.get("periodNumber").toString());
        String entity = param.get("entityNumber").toString();
        String currency = param.get("currencyNumber").toString();
        String accounBookType = param.get("accounBookType").toString();
        String account = param.get("account").toString();
        String valType = param.get("valType").toString();
        String reclassification = "";
        if(param.containsKey("reclassification")){
            reclassification = param.get("reclassification").toString();
        }
        String periodNumber = "M_M" + String.format("%02d", period);
        Map<String,Object> result=new HashMap<>(4);
        // Model and scenario are empty strings in the context. Only entity, year, period and
        // currency come from the request.
        CalContext calContext = new CalContext("", entity, "FY" + year, periodNumber, "", currency);
        CalculateService calculateService = new CalculateService(calContext);
        Object val;
        // With no reclassification the seven-argument ACCT is used. With one, an eighth argument
        // is added, plus a ninth when a non-empty "accountOffset" is given.
        if(StringUtil.isEmptyString(reclassification)){
            val =  calculateService.singleCalculate("ACCT(\"" + entity+ "\",\"" + accounBookType+ "\",\"" +account+ "\",\"" +valType+ "\",\"" + year+ "\",\"" + period+ "\",\"" + currency+ "\")");
        } else {
            if(param.containsKey("accountOffset") && !StringUtil.isEmptyString(param.get("accountOffset").toString())){
                val = calculateService.singleCalculate("ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" +account+ "\",\"" +valType+ "\",\"" + year+ "\",\"" + period+ "\",\"" + currency + "\",\"" + reclassification + "\",\"" + param.get("accountOffset").toString()+ "\")");
            } else {
                val = calculateService.singleCalculate("ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" +account+ "\",\"" +valType+ "\",\"" + year+ "\",\"" + period+ "\",\"" + currency + "\",\"" + reclassification + "\")");
            }
        }
        // 错误处理

        if(val instanceof Exception){
            result.put("false",((Exception)val).getMessage());
        } else {
            result.put("true",val);
        }
        return result;
    }

    /**
     *
     * 动态取值方法（现金流取科目）
     */
    public Map<String,Object> getAcctcf(Map<String, Object> param){
        String year = param.get("yearNumber").toString();
        Integer period = Integer.parseInt(param.get("periodNumber").toString());
        String entity = param.get("entityNumber").toString();
        String currency = param.get("currencyNumber").toString();
        String accounBookType = param.get("accounBookType").toString();
        String account = param.get("account").toString();
        String valType = param.get("valType").toString();
        String periodNumber = "M_M" + String.format("%02d", period);
        Map<String,Object> result=new HashMap<>(4);
        CalContext calContext = new CalContext("", entity, "FY" + year, periodNumber, "", currency);
        CalculateService calculateService = new CalculateService(calContext);
        // The formula passes "0" for both the year and period arguments. The request's year and
        // period only reach the calculation context.
        Object val =  calculateService.singleCalculate("ACCTCF(\"" + entity+ "\",\"" + accounBookType+ "\",\"" +account+ "\",\"" +valType+ "\",\"" + "0"+ "\",\"" + "0"+ "\",\"" + currency+ "\")");

        // 错误处理
        if(val instanceof Exception){
            result.put("false",((Exception)val).getMessage());
        } else {
            result.put("true",val);
        }
        return result;
    }

    /**
     * 获取所有维度的扩展字段信息
     * @param param
     * @return
     */
    public List<DimMetaField> getDimProperties(Map<String, Object> param) {
        // A new dimension manager action per call returns the extension field definitions.
        return new ExcelDimensionManagerAction(param).getDimProperties();
    }

    /**
     * 根据字段取值规则获取成员数据
     * @param param
     * @return
     */
    public List<Map<String, Object>> getMemberDataByFieldLazy(Map<String, Object> param) {
        // Member data is built from each field's value rule by the same action class.
        return new ExcelDimensionManagerAction(param).getMemberDataByFieldLazy();
    }

    /**
     * 获取指定情景年期间组织模板下的计算状态
     * @param param
     * @return
     */
    public List<CalculateMessage> getCalculateMessages(Map<String, Object> param) {
        long modelId = LongUtil.toLong(param.get("modelId"));
        long yearId = LongUtil.toLong(param.get("yearId"));
        long periodId = LongUtil.toLong(param.get("periodId"));
        long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        long entityId = LongUtil.toLong(param.get("entityId"));
        long templateId = LongUtil.toLong(param.get("templateId"));
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("model_id", QCP.equals, modelId));
        qFilters.add(new QFilter("fy_id", QCP.equals, yearId));
        qFilters.add(new QFilter("period_id", QCP.equals, periodId));
        qFilters.add(new QFilter("scenario_id", QCP.equals, scenarioId));
        qFilters.add(new QFilter("template_id", QCP.equals, templateId));
        qFilters.add(new QFilter("org_id", QCP.equals,entityId));
        // Log rows must match model, year, period, scenario, template and organisation exactly. No
        // sort order is given, so the row order is not fixed.
        DynamicObjectCollection memberData= QueryServiceHelper.query("bcm_datacollectlog", "org.name,template.name,template.number,dims,template.templatecatalog.name,datafrom,error,collector.name,collecttime",
                qFilters.toArray(new QFilter[0]));
        List<CalculateMessage> result = new ArrayList<>(memberData.size());
        for (DynamicObject dyObj : memberData) {
            // Each log row becomes one message. The "dims" value is the cell position and
            // "datafrom" is the formula text.
            CalculateMessage message = new CalculateMessage();
            message.setEntityName(dyObj.getString("org.name"));
            message.setTemplateName(dyObj.getString("template.name"));
            message.setTemplateCode(dyObj.getString("template.number"));
            message.setTemplateClassify(dyObj.getString("template.templatecatalog.name"));
            message.setCellPostion(dyObj.getString("dims"));
            message.setFailedMessage(dyObj.getString("error"));
            message.setFormula(dyObj.getString("datafrom"));
            message.setExcuteTime(dyObj.getString("collecttime"));
            message.setExcuteUser(dyObj.getString("collector.name"));
            result.add(message);
        }
        return result;
    }

    /**
     * 获取指定周期组织模板下的计算状态
     * @param param
     * @return
     */
    public List<CalculateMessage> getCalculateMessagesBatch(Map<String, Object> param) {
        long modelId = LongUtil.toLong(param.get("modelId"));
        long yearId = LongUtil.toLong(param.get("yearId"));
        long periodId = LongUtil.toLong(param.get("periodId"));
        long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        // Same mapping as getCalculateMessages, but without template and organisation filters, so
        // every log row for the period comes back.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model_id", QCP.equals, modelId));
        builder.add(new QFilter("fy_id", QCP.equals, yearId));
        builder.add(new QFilter("period_id", QCP.equals, periodId));
        builder.add(new QFilter("scenario_id", QCP.equals, scenarioId));
        DynamicObjectCollection memberData= QueryServiceHelper.query("bcm_datacollectlog", "org.name,template.name,template.number,template.templatecatalog.name,dims,datafrom,error,collector.name,collecttime",
                builder.toArray());
        List<CalculateMessage> result = new ArrayList<>(memberData.size());
        for (DynamicObject dyObj : memberData) {
            CalculateMessage message = new CalculateMessage();
            message.setEntityName(dyObj.getString("org.name"));
            message.setTemplateName(dyObj.getString("template.name"));
            message.setTemplateCode(dyObj.getString("template.number"));
            message.setTemplateClassify(dyObj.getString("template.templatecatalog.name"));
            message.setCellPostion(dyObj.getString("dims"));
            message.setFailedMessage(dyObj.getString("error"));
            message.setFormula(dyObj.getString("datafrom"));
            message.setExcuteTime(dyObj.getString("collecttime"));
            message.setExcuteUser(dyObj.getString("collector.name"));
            result.add(message);
        }
        return result;
    }

    /**
     * 获取数据采集模板列表
     * @param param
     * @return
     */
    public List<DataCollectTemplate> getFormulaDataCollectTemplate(Map<String, Object> param) {
        // A new data-collect action per call returns the template list.
        return new ExcelFormulaDataCollectAction(param).getDataCollectTemplate();
    }

    /**
     * 批量执行数据采集
     * @param param
     * @return
     */
    public ExcelApiOutput batchExcuteFormulaDataCollect(Map<String, Object> param){
        // Batch execution runs in the same action class, built from this call's parameters.
        return new ExcelFormulaDataCollectAction(param).batchExcuteDataCollect();
    }

    /**
     * 获取批量执行状态
     * @param param
     * @return
     */
    public Map<String, Integer> getFormulaDataCollectStatus(Map<String, Object> param){
        // Returns the execution status per template key from the action.
        return new ExcelFormulaDataCollectAction(param).getTemplateExcuteStatus();
    }

    /**
     * 获取模型是否存在配置过处理顺序的
     * @param param
     * @return
     */
    public boolean getModelTemplateIsSorted(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("modelId"));
        List<Long> templates = (List<Long>) param.get("templates");
        QFilter modelQFilter = new QFilter("model", QCP.equals,modelId);
        QFilter idQFilters = new QFilter("id", QCP.in, templates);
        String selectFields= "id,group";
        DynamicObjectCollection  groupQueryResult =QueryServiceHelper
            .query("bcm_templateentity",
                selectFields,
                new QFilter[] { modelQFilter, idQFilters }, null);
        // Collects the group ids of the given templates; a set so that templates sharing a group
        // give one id.
        Set<Long> groupIds = Sets.newHashSet();
        groupQueryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        QFilter groupQFilter = new QFilter("group", QCP.in, groupIds);
        DynamicObjectCollection queryResult = QueryServiceHelper
            .query("bcm_datacollectorder", "id,setorder",
                new QFilter[] { modelQFilter, groupQFilter }, null);
        // True when at least one processing-order row exists for any of those groups in this
        // model; the rows' contents are not read.
        return queryResult.size() > 0;
    }

    /**
     * 保存页面维度配置
     * @param param
     * @return
     */
    public ExcelApiOutput saveTemplatePageDimension(Map<String, Object> param){
        // Saves the page dimension configuration through the data-collect action.
        return new ExcelFormulaDataCollectAction(param).savePageDimension();
    }

    /**
     * 获取接口方案列表
     * @param param
     * @return
     */
    public List<ISSchemesData> getISSchemes(Map<String, Object> param){
        // Integration scheme list from the data integration action.
        return new ExcelDataIntegrationAction(param).getISSchemes();
    }

    /**
     * 集成执行
     * @param param
     * @return
     */
    public ExcelApiOutput collectISSchemeData(Map<String, Object> param){
        // Starts integration collection through the same action.
        return new ExcelDataIntegrationAction(param).collectISSchemeData();
    }

    /**
     * 获取执行结果
     * @param params
     * @return
     */
    public List<ISSchemesResult> getDataCollectResult(Map<String, Object> params){
        // Returns the collected integration results.
        return new ExcelDataIntegrationAction(params).getDataCollectResult();
    }

    /**
     * 根据公式获取联查页面参数（多条）
     * @param params
     * @return
     */
    public List<LinkQueryParam> getGlPageParamByFormulas(Map<String, Object> params){
        Map<String, Object> commonParam = (Map<String, Object>) params.get("CommParam");
        List<String> formulas = (List<String>) params.get("Formulas");
        if (params.containsKey("modelId")) {
            // When "modelId" is sent it is written into the caller's "CommParam" map as "model",
            // so every link lookup below sees it.
            commonParam.put("model", LongUtil.toLong(params.get(
                "modelId")));
        }
        // 按照函数名称分组
        Map<String, List<String>> formulaGroup = new HashMap<>();
        // Formulas are grouped by the text before the first "(". For example, ACCT("a") and
        // ACCT("b") share the group "ACCT". A formula with no parenthesis uses its whole text as
        // the group name.
        for (String formula : formulas) {
            String[] strs = formula.split("\\(");
            if (strs.length > 0) {
                String type = strs[0];
                if (!formulaGroup.containsKey(type)) {
                    formulaGroup.put(type, new ArrayList<>());
                }
                formulaGroup.get(type).add(formula);
            }
        }
        List<LinkQueryParam> result = new ArrayList<>();
        // 批量获取页面参数
        formulaGroup.forEach((k,v) -> {
            // One batch call per function name. Only FormShowParameter results are kept, turned
            // into a form id plus the "reportQueryParam" custom parameter.
            List<?> parameters = LinkFormulaUtil.getLinkPageParam(k, v, commonParam);
            parameters.forEach(p -> {
                if (p instanceof FormShowParameter) {
                    LinkQueryParam paramLink = new LinkQueryParam();
                    paramLink.setFormId(((FormShowParameter)p).getFormId());
                    paramLink.setReportQueryParam((String)((FormShowParameter)p).getCustomParam("reportQueryParam"));
                    result.add(paramLink);
                }
            });
        });
        return result;
    }

    /**
     * 数据追溯下钻单条记录
     * @param params
     * @return
     */
    public List<Map<String,Object>> getDataTraceChilds(Map<String, Object> params){
        long modelId =  LongUtil.toLong(params.get("modelId"));
        String clickDimNumber = params.get("selectField").toString();
        Object fMoney = params.get("fMoney");
        // BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case as true. A missing key
        // throws NullPointerException on toString.
        boolean unfoldAllRow = BooleanUtils.toBoolean(params.get("unfoldAllRow").toString());
        boolean isContainSon = BooleanUtils.toBoolean(params.get("isContainSon").toString());
        Map<String,Object> memberMap = new HashMap<>(16);
        // Every key except the five control keys, matched without regard to case, is treated as a
        // dimension member and passed on.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if ("modelId".equalsIgnoreCase(entry.getKey())
                || "isContainSon".equalsIgnoreCase(entry.getKey())
                || "fMoney".equalsIgnoreCase(entry.getKey())
                || "unfoldAllRow".equalsIgnoreCase(entry.getKey())
                || "selectField".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            memberMap.put(entry.getKey(), entry.getValue());
        }
        return new DataTraceApiHelper().getDataTraceChilds(modelId, clickDimNumber,
                memberMap, fMoney, isContainSon, unfoldAllRow);
    }

    /**
     * 获取指定单元格的穿透信息
     * @param params
     * @return
     */
    public ExcelApiOutput getLinkData(Map<String, Object> params){
        long modelId = LongUtil.toLong(params.get("modelId").toString());
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String,String> memberMap = new HashMap<>(16);
        // All other keys are taken as dimension-to-member pairs. A null value throws on toString.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if ("modelId".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            memberMap.put(entry.getKey(), entry.getValue().toString());
        }
        // 判断维度组合是否包含汇总成员
        if (MemberReader.isAllLeaf4DataTrace(modelNumber,memberMap)) {
            // 获取联查信息
            DataTrace2FromService service = new DataTrace2FromService(modelId);
            // A null trace record means no trace exists for this cell, which gets its own message
            // distinct from the leaf check.
            DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
            if (dtf != null) {
                DataTraceResult result = new DataTraceResult();
                result.setTraceNum(dtf.getM());
                result.setTractInfo(dtf.getD());
                result.setDataTraceFromList(dtf.getDf());
                return new ExcelApiOutput(result);
            }
            return new ExcelApiOutput(
                    false,
                    ResManager.loadKDString("当前数据不存在追溯信息。", "DataTracePlugin_14",
                            "fi-bcm-formplugin", new Object[0]));
        } else {
            return new ExcelApiOutput(
                    false,
                    ResManager.loadKDString("只有明细维度组合对应数据支持联查。", "DataTracePlugin_15",
                            "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 获取指定模型下的模板
     * @param params
     * @return
     */
    public List<TemplateCatalog> getTemplateWithCatalog(Map<String, Object> params){
       // Template catalogs with their templates come from the template action.
       return new ExcelTemplateAction(params).getTemplateWithCatalog();
    }

    /**
     * 获取年结结转的模板列表
     * @param param
     * @return
     */
    public List<YearCarryTemplate> getYearCarryDataCollectTemplate(Map<String, Object> param){
        // Year-end carry templates come from the year-carry action.
        return new ExcelYearCarryAction(param).getYearCarryDataCollectTemplate();
    }

    /**
     * 执行年结结转计算并获取状态
     * @param param
     * @return
     */
    public ExcelApiOutput getYearCarryPerformDataCollect(Map<String, Object> param){
        // Runs the year-end carry and returns its status through the same action class.
        return new ExcelYearCarryAction(param).yearCarryPerform();
    }

    /**
     * 确认年结结转
     * @param param
     * @return
     */
    public ExcelApiOutput yearCarryConfirmOperation(Map<String, Object> param){
        // Confirms the year-end carry through the same action class.
        return new ExcelYearCarryAction(param).yearCarryConfirmOperation();
    }

    /**
     * 根据版本号获取客户端安装包信息
     * @param param
     * @return
     */
    public EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        // Static lookup of the package information for the requested client version.
        return ExcelVersionAction.getEpmClientPackageInfoByVersion(param);
    }

    /**
     * 获取报表勾稽状态
     * @param param
     * @return
     */
    public Map<Long, Integer> getReportGjStatus(Map<String, Object> param) {
        // Report check status per id from the template action.
        return new ExcelTemplateAction(param).getReportGjStatus();
    }

    /**
     * 下载组织业务变更记录
     * @param param
     * @return
     */
    public List<OrgBizChangeRecord> downloadEntityBizChangeRecord(Map<String, Object> param) {
        Long modelId = LongUtil.toLong(param.get("modelId"));
        DBRoute dbRoute = new DBRoute("bcm");
        // Raw SQL on the "bcm" route joins organisation structure rows to their business change
        // records by fid, limited to this model through a bound parameter.
        String bizSql = "select x.fid ,t.fentityid,t.feffdate ,t.fexpdate ,t.fseq ,t.fchangetype from "
                + " t_bcm_structofent x join t_bcm_entitybizrecord t on "
                + " x.fid =t.fid  where x.fmodelid =?";
        DataSet bizDataSet = DB.queryDataSet("getOrgBizChangeRecord", dbRoute, bizSql, new Object[]{modelId});
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        // Change types are either specific to the model, or defaults stored with model 0 and
        // isdefault "1".
        filter.or(new QFilter("model", QCP.equals, 0L).and("isdefault", QCP.equals, "1"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invchangetype", "number,change,isdefault,model.id", new QFilter[]{filter});
        // When a number exists both as a default and for the model, the merge keeps the one with a
        // non-zero model id. For example, a model-specific "X" replaces the default "X". If both
        // have model 0, the later one wins.
        Map<String, Map<String, Object>> BizChangeTypeMap = dynamicObjects.stream().collect(Collectors.toMap(x -> x.getString("number"),
            x -> {
                Map<String, Object> map = new HashMap<>();
                map.put("change", x.getInt("change"));
                map.put("isdefault", x.getBoolean("isdefault"));
                map.put("modelId", x.getLong("model.id"));
                return map;
            },
            (v1, v2) -> (long) v1.get("modelId") != 0 ? v1 : v2));

        // If the disable type is missing, a default entry with change 2 is added so disable
        // records are not skipped below.
        if (!BizChangeTypeMap.containsKey(OrgBizChangeTypeEnum.disable.getValue())) {
            Map<String, Object> DisableMap = new HashMap<>();
            DisableMap.put("change", 2);
            DisableMap.put("isdefault", true);
            BizChangeTypeMap.put(OrgBizChangeTypeEnum.disable.getValue(), DisableMap);
        }

        List<OrgBizChangeRecord> result = new java.util.ArrayList<>(16);
        // Records whose change type is not in the map are left out entirely.
        for (Row row : bizDataSet) {
            String changeType = row.getString("fchangetype");
            if (!BizChangeTypeMap.containsKey(changeType)) {
                continue;
            }
            OrgBizChangeRecord record = new OrgBizChangeRecord();
            record.setEffdate(row.getDate("feffdate"));
            record.setExpdate(row.getDate("fexpdate"));
            record.setChangeType(changeType);
            record.setSeq(row.getInteger("fseq"));
            boolean isDefault = (boolean) BizChangeTypeMap.get(changeType).get("isdefault");
            // Default types take their timing and direction from the fixed code table. Custom
            // types use their "change" value: 1 means current month, 2 means next year. Any other
            // value leaves the effect type unset but still copies the value as the direction.
            if (isDefault){
                switch (changeType) {
                    case "BD000":
                    	// 本月生效，计算停用
                        record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
                        record.setChangeDirect(2);
                        break;
                    case "BD001":
                    case "BD002":
                    case "BD003":
                    case "BD004":
                    case "BD007":
                    case "BD008":
                        // 本月生效，计算启用
                        record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
                        record.setChangeDirect(1);
                        break;
                    case "BD005":
                    case "BD006":
                        // 明年生效，计算停用
                        record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());
                        record.setChangeDirect(2);
                        break;
                    case "BD009" :
                    	// 下期生效，计算停用
                        record.setEffType(OrgBizChangeEffEnum.NextMonth.ordinal());
                        record.setChangeDirect(2);
                    default:
                        break;
                }
            } else {
                Integer changeDirect = (Integer) BizChangeTypeMap.get(changeType).get("change");
                if (changeDirect == 1) {
                    // 本月生效，计算启用
                    record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal() );
                } else if (changeDirect == 2) {
                    // 明年生效，计算停用
                    record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal() );
                }
                record.setChangeDirect(changeDirect);
            }
            record.setEntryId(row.getLong("fentityid"));
            record.setOrgId(row.getLong("fid"));
            record.setModelId(modelId);
            result.add(record);
        }
        return result;
    }

    public List<OrgNameChangeRecord> downloadEntityizNameChangeRecord(Map<String, Object> param) {
        // The model's begin date is read before the loop and used to recognise each organisation's
        // initial name record.
        Long modelId = LongUtil.toLong(param.get("modelId"));
        Date beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        DBRoute dbRoute = new DBRoute("bcm");
        String bizSql = "select x.fid,t.fentityid ,t.fname ,t.fsimplename ,t.feffdate ,t.fexpdate,"
            + "t.fseq from  t_bcm_structofent x join t_bcm_entitynamerecord t on  x.fid =t.fid "
            + "where x.fmodelid =? ";
        DataSet bizDataSet = DB.queryDataSet("getOrgNameChangeRecord", dbRoute, bizSql, new Object[]{modelId});
        List<OrgNameChangeRecord> result = new java.util.ArrayList<>(16);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        for (Row row : bizDataSet) {
            // 跳过无生效日期的记录，以及从模型启用日起一直有效的初始名称
            if (null == row.getDate("feffdate") || fmt.format(beginDate)
                .equals(fmt.format(row.getDate("feffdate"))) && null == row.get("fexpdate")) {
                continue;
            }
            OrgNameChangeRecord record = new OrgNameChangeRecord();
            record.setEffdate(row.getDate("feffdate"));
            record.setExpdate(row.getDate("fexpdate"));
            record.setName(row.getString("fname"));
            record.setSimpleName(row.getString("fsimplename"));
            record.setSeq(row.getInteger("fseq"));
            record.setEntryId(row.getLong("fentityid"));
            record.setOrgId(row.getLong("fid"));
            record.setModelId(modelId);
            result.add(record);
        }
        return result;
    }

    /**
     * 下载期间管理记录
     * @param param
     * @return
     */
    public List<PeriodMemberEx> downloadPeriodMemberEx(Map<String, Object> param) {
        Long modelId = LongUtil.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // As in getDimensionByModelId, "modifyTime" is required: a missing key throws
            // NullPointerException, while a bad format only drops the time filter.
            qFilters.add(new QFilter("modifytime", QCP.large_than,format.parse(param.get("modifyTime").toString())));
        } catch (ParseException e) {
            log.error(e);
        }
        DynamicObjectCollection PeriodDatas = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_periodmembertree", "id, effmonth, effday, expmonth, expday,modifytime", qFilters.toArray(new QFilter[0]), "id asc");
        List<PeriodMemberEx> result = new ArrayList<>(16);
        // Each period member row is copied with its effective and expiry month and day, ordered by
        // ascending id.
        for (DynamicObject obj : PeriodDatas) {
            PeriodMemberEx item = new PeriodMemberEx();
            item.setEffday(obj.getInt("effday"));
            item.setEffmonth(obj.getInt("effmonth"));
            item.setExpmonth(obj.getInt("expmonth"));
            item.setExpday(obj.getInt("expday"));
            item.setModelId(modelId);
            item.setId(obj.getLong("id"));
            item.setModifytime(obj.getDate("modifytime"));
            result.add(item);
        }
        return result;
    }

    /**
     * 下载合并控制结构信息
     * @param param
     * @return
     */
    public Map<String,Object> downloadMergeStructInfo(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(3);
        Long modelId = LongUtil.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        // Config "isMergeInfoStruct" decides whether any records are read. When it is off, only
        // "isopenmerge" and an empty "records" list are returned, with no "shownomergeorg" key.
        Boolean isOpenMerge = ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct");
        result.put("isopenmerge",isOpenMerge);
        if (!isOpenMerge) {
            result.put("records",new ArrayList<>());
            return result;
        }
        DynamicObjectCollection MergeStructInfoDatas = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_mergestructinfo", "id, orgnumber, orglnumber, ismerge, model_id,scenario_id,year_id,period_id,orgname",
                qFilters.toArray(new QFilter[0]), null);
        List<MergeStructModel> records = new ArrayList<>(16);
        for (DynamicObject obj : MergeStructInfoDatas) {
            MergeStructModel model = new MergeStructModel();
            model.setId(obj.getLong("id"));
            model.setOrglNumber(obj.getString("orglnumber"));
            model.setModelId(obj.getLong("model_id"));
            model.setMerge(obj.getBoolean("ismerge"));
            model.setOrgNumber(obj.getString("orgnumber"));
            model.setPeriodId(obj.getLong("period_id"));
            model.setYearId(obj.getLong("year_id"));
            model.setOrgName(obj.getString("orgname"));
            model.setScenarioId(obj.getLong("scenario_id"));
            records.add(model);
        }
        result.put("records",records);
        // The CM030 setting is added only on the enabled path, next to the records.
        boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "CM030");
        result.put("shownomergeorg",showNoMergeOrg);
        return result;
    }

    /**
     * 根据模型获取扩展维度列表
     * @param param
     * @return
     */
    public List<AbstractDimension> getDimensionExtendByModelId(Map<String, Object> param){
        // Extension dimensions come from their own entity and are always flagged as non-system.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals,param.get("modelId")));
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension_ext",
                "id,number,shortnumber,name,dseq,modifytime", qFilters.toArray(new QFilter[0]), "id asc");
        List<AbstractDimension> dimensions  = new ArrayList<>(dims.size());
        for (DynamicObject dimRow : dims) {
            AbstractDimension dim = new Dimension();
            dim.setId(dimRow.getLong("id"));
            dim.setNumber(dimRow.getString("number"));
            dim.setName(dimRow.getString("name"));
            dim.setShortNumber(dimRow.getString("shortnumber"));
            dim.setDseq(dimRow.getInt("dseq"));
            dim.setModifyTime(dimRow.getDate("modifytime"));
            dim.setSysDimension(false);
            dimensions.add(dim);
        }
        return dimensions;
    }

    /**
     * 获取指定模型下的扩展维度成员
     * @param param
     * @return
     */
    public List<ExtendMember> getDimExtendMembersByModelId(Map<String, Object> param){
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals,param.get("modelId")));
        if (param.containsKey("dimensionId")){
            qFilters.add(new QFilter("dimension_id", QCP.equals,param.get("dimensionId")));
        }
        // Unlike getDimensionByModelId, "modifyTime" is optional here. A value that fails to parse
        // only drops the time filter.
        if (param.containsKey("modifyTime")){
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                qFilters.add(new QFilter("modifytime",QCP.large_than,format.parse(param.get("modifyTime").toString())));
            } catch(ParseException e){
                log.error(e);
            }
        }
        String selectFields = "id,number,longnumber,name,level,isleaf,parent_id,dimension_id,storagetype,datatype,enumitem,grouptype,dseq,modifytime,isparticipmerge";
        DynamicObjectCollection dimMembers = QueryServiceHelper.query(this.getClass().getName(),"bcm_structofextend",selectFields,qFilters.toArray(new QFilter[0]),"id asc");
        List<ExtendMember> members = new java.util.ArrayList<>(dimMembers.size());
        // Each extension member row is copied in full, including group type and merge
        // participation, in ascending id order.
        for (DynamicObject memRow : dimMembers){
            ExtendMember member = new ExtendMember();
            member.setId(memRow.getLong("id"));
            member.setNumber(memRow.getString("number"));
            member.setLongNumber(memRow.getString("longnumber"));
            member.setName(memRow.getString("name"));
            member.setLevel(memRow.getInt("level"));
            member.setIsLeaf(memRow.getBoolean("isleaf"));
            member.setParentId(memRow.getLong("parent_id"));
            member.setDimensionId(memRow.getLong("dimension_id"));
            member.setStorageType(memRow.getInt("storagetype"));
            member.setDataType(memRow.getInt("datatype"));
            member.setEnumItemId(memRow.getLong("enumitem"));
            member.setGrouptype(memRow.getInt("grouptype"));
            member.setDseq(memRow.getInt("dseq"));
            member.setModifyTime(memRow.getDate("modifytime"));
            member.setIsparticipmerge(memRow.getBoolean("isparticipmerge"));
            members.add(member);
        }
        return members;
    }

    /**
     * 更新报表状态
     * @param param
     * @return
     */
    public Map<String,Object> updateReportStatus(Map<String, Object> param) {
        // Uses the no-argument action and passes the parameters to the method itself, unlike the
        // other ExcelSaveAction call.
        return new ExcelSaveAction().updateReportStatus(param);
    }

    public List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        // Ad hoc solution list, served by a static call on the solution action.
        return ExcelAdHocSolutionAction.getSolutionList(param);
    }

    public AdHocSolution getSolution(Map<String, Object> param) {
        // Single ad hoc solution from the same static action.
        return ExcelAdHocSolutionAction.getSolution(param);
    }

    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        // Dimension members of an ad hoc solution.
        return ExcelAdHocSolutionAction.getSolutionDimMembers(param);
    }

    public ExcelApiOutput saveSolution(Map<String, Object> solution) {
        // Saves an ad hoc solution from its map form.
        return ExcelAdHocSolutionAction.saveSolution(solution);
    }

    public ExcelApiOutput deleteSolution(Map<String, Object> param) {
        // Deletes an ad hoc solution.
        return ExcelAdHocSolutionAction.deleteSolution(param);
    }

    /**
     * 获取指定模型下维度已删除的成员
     * @param param
     * @return
     */
    public Map<Long, List<Long>> getDeleteMemberByModelId(Map<String, Object> param){
        Map<Long, List<Long>> map = new HashMap<>(16);
        // Without "modifyTime" an empty map is returned, so deletions are only reported
        // incrementally and never as full history.
        if (!param.containsKey("modifyTime")) {
            return map;
        }
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("model_id", QCP.equals,param.get("modelId")));
        // Both plain deletes and shared-member deletes count. The time condition uses the log's
        // createtime, not a modify time.
        qFilters.add(new QFilter("operatenumber", QCP.equals, DimMemberOperateTypeEnum.DELETE.getValue())
                        .or("operatenumber", QCP.equals, DimMemberOperateTypeEnum.DELETE_SHARE.getValue()));
        if (param.containsKey("dimensionId")) {
            qFilters.add(new QFilter("dimension.id", QCP.equals, param.get("dimensionId")));
        }
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            qFilters.add(new QFilter("createtime", QCP.large_than, format.parse(param.get("modifyTime").toString())));
        } catch (ParseException e) {
            log.error(e);
        }
        DynamicObjectCollection logs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimensionmodifylog",
                "id,dimension.id,memberid",
                qFilters.toArray(new QFilter[0]), "dimension.id asc");
        // Inside these lambdas the name "log" is the row, not the class logger. Comparing the
        // row's long with the Long dimId unboxes and compares numbers. For example, rows (d1, m1),
        // (d1, m1), (d2, m3) give {d1: [m1], d2: [m3]}.
        List<Long> dimIds =
                logs.stream().map(log -> log.getLong("dimension.id")).distinct().collect(Collectors.toList());
        for (Long dimId : dimIds) {
            List<Long> memberIds = logs
                    .stream().filter(log -> log.getLong("dimension.id") == dimId).map(log -> log.getLong("memberid"))
                    .distinct().collect(Collectors.toList());
            map.put(dimId, memberIds);
        }
        return map;
    }

    /**
     * 获取调整账任务列表
     * @param param
     * @return
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetList(Map<String, Object> param) {
        // Adjustment task list from a new adjustment action.
        return new ExcelAdjustOffsetAction(param).getRptAdjustOffsetList();
    }

    /**
     * 获取调整账模板分类
     * @param param
     * @return
     */
    public List<TemplateCatalog> getRptAdjustCatalog(Map<String, Object> param) {
        // Adjustment template catalogs from the adjustment action.
        return new ExcelAdjustOffsetAction(param).getRptAdjustCatalog();
    }

    /**
     * 获取分录日志信息
     * @param param
     * @return
     */
    public ExcelApiOutput getAdjustLogInfo(Map<String, Object> param) {
        // Entry log details from the adjustment action.
        return new ExcelAdjustOffsetAction(param).getAdjustLogInfo();
    }

    /**
     * 获取调整账任务日志列表
     * @param param
     * @return
     */
    public List<AdjustLogModel> getAdjustLogList(Map<String, Object> param) {
        // Adjustment task log list.
        return new ExcelAdjustOffsetAction(param).getAdjustLogList();
    }

    /**
     * 删除调整账
     * @param param
     * @return
     */
    public ExcelApiOutput deleteRptAdjustOffsets(Map<String, Object> param) {
        // Deletes the adjustments named in the request.
        return new ExcelAdjustOffsetAction(param).deleteRptAdjustOffsets();
    }

    /**
     * 获取调整账详情列表
     * @param param
     * @return
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetDetails(Map<String, Object> param) {
        // Adjustment detail list.
        return new ExcelAdjustOffsetAction(param).getRptAdjustOffsetDetails();
    }

    /**
     * 保存或提交调整账
     * @param param
     * @return
     */
    public List<ExcelApiOutput> upsertRptAdjustOffset(Map<String, Object> param) {
        // Saves or submits adjustments, one result per item.
        return new ExcelAdjustOffsetAction(param).upsertRptAdjustOffset();
    }

    /**
     * 获取调整类型列表
     * @param param
     * @return
     */
    public List<AdjustBussinessTypeModel> getBussinessTypeModels(Map<String, Object> param) {
        // Adjustment business type list.
        return new ExcelAdjustOffsetAction(param).getBussinessTypeModels();
    }

    /**
     * 调整账更新状态
     * @param param
     * @return
     */
    public ExcelApiOutput updateAdjustStatus(Map<String, Object> param) {
        // Updates adjustment status through the adjustment action.
        return new ExcelAdjustOffsetAction(param).updateAdjustStatus();
    }

}
