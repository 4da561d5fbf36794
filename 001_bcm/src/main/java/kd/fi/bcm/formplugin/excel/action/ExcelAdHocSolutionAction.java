/*
 * Reads, saves and deletes ad hoc analysis solutions, stored as bcm_analyticssoluentry records,
 * for the Excel API. A solution holds header fields plus four child collections: pagedim, rowdim
 * and coldim for dimension members, and totalrow for totals. Member types are coded 1 for column,
 * 2 for row and 4 for page, both when saveSolution writes rows and when getDimMembers reads them
 * back. The two directions must therefore keep the same codes and field pairings. Listing and
 * deleting only reach solutions whose scope is '0' or that the current user created. Saving and
 * deleting each write an operation log entry.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolutionDimMember;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolutionTotal;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ExcelAdHocSolutionAction {
    
    /**
     * Filters by model, by visibility and by an optional name fragment, and sorts by name
     * ascending. The dseq values follow that order: three matches get 1, 2 and 3.
     */
    public static List<AdHocSolution> getSolutionList(Map<String, Object> param) {
      
      List<QFilter> qFilters = new ArrayList<>(2);
      qFilters.add( new QFilter("model_id", "=", param.get("modelId")) );
      // The or joins only scope and creator, and the result is ANDed with the model filter: a row
      // passes when it is in the model and either has scope '0' or was created by the current
      // user.
      qFilters.add( new QFilter("scope", "=", '0').or("createuserid", "=", RequestContext.get().getCurrUserId()) );
      if (param.containsKey("name") && StringUtils.isNotEmpty(param.get("name").toString())) {
        // The name text goes into the like pattern as given, so any % or _ it contains acts as a
        // wildcard.
        qFilters.add( new QFilter("solutionname", "like", "%"+param.get("name").toString()+"%") );
      }

      List<AdHocSolution> solutions = new ArrayList<>(16);
      // The model field is aliased to model_id because getSolution(DynamicObject, int) reads that
      // name.
      DynamicObjectCollection doc = QueryServiceHelper.query(
          "bcm_analyticssoluentry",
          "id,solutionnumber,solutionname,turnstatus,scope,explanation,model as model_id,showmemberstyle,moneyunit,hiderow,hidecol",
          qFilters.toArray(new QFilter[0]),
          "solutionname asc");
      // 排序序号
      int i = 1;
      for (DynamicObject dyObject : doc) {
        solutions.add( getSolution(dyObject, i++) );
      }
      return solutions;
    }
    
    /**
     * Loads the whole record, including its child collections, so getDimMembers can walk coldim,
     * rowdim and pagedim.
     */
    public static List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param){
      Long solutionId = LongUtil.toLong(param.get("solutionId"));
      DynamicObject dyObject = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
      return getDimMembers(dyObject);
    }
    
    /**
     * An "Id" of 0 creates a solution and any other value updates that record. A name already used
     * by another solution in the same model is rejected with a failure output before anything is
     * written. On success the output carries the solution id, which is newly generated for a
     * create.
     */
    public static ExcelApiOutput saveSolution(Map<String, Object> solution) {
      Long modelId = LongUtil.toLong( solution.get("ModelId") );
      Long solutionId = LongUtil.toLong( solution.get("Id") );
      String solutionNumber = solution.get("Number").toString();
      String solutionName = solution.get("Name").toString();

      List<Map<String, Object>> allDimMembers = (List<Map<String, Object>>)solution.get("DimMembers");
      boolean isAdd = true;
      long userId = RequestContext.get().getCurrUserId();
      Date now = TimeServiceHelper.now();
      QFilter qf = new QFilter("model", "=", modelId);
      DynamicObject solutionDyobj;

      // Create path: a new global id is generated, the number comes from the code rule when none
      // is given, turnstatus is fixed to "2", and the creator and create time are set only here.
      if ((long) solutionId == 0L) {
          qf.and("solutionname", "=", solutionName);
          if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
            return new ExcelApiOutput(false,ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin"));
          }
          solutionId = GlobalIdUtil.genGlobalLongId();
          if (StringUtil.isEmptyString(solutionNumber)) {
            solutionNumber = CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime");
          }
          solutionDyobj = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
          solutionDyobj.set("createuserid", userId);
          solutionDyobj.set("createtime", now);
          solutionDyobj.set("id", solutionId);
          solutionDyobj.set("turnstatus", "2");
          solutionDyobj.set("model", modelId);

      } else {
          isAdd = false;
          qf.and("solutionname", "=", solutionName);
          // Excluding the record's own id lets an update keep its current name while still
          // rejecting a name used by a different solution.
          qf.and("id", "!=", solutionId);
          if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
            return new ExcelApiOutput(false,ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin"));
          }
          solutionDyobj = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
      }
      solutionDyobj.set("solutionnumber", solutionNumber);
      solutionDyobj.set("solutionname", solutionName);
      // Only the first character of Scope is kept: "0", or the integer 0, is stored as '0'.
      solutionDyobj.set("scope", String.valueOf(solution.get("Scope").toString()).charAt(0));
      solutionDyobj.set("explanation", solution.get("Explanation").toString());
      solutionDyobj.set("updateuserid", userId);
      solutionDyobj.set("updatetime", now);
      // These optional fields are written only when their key is present, so an update that omits
      // one keeps the stored value.
      if (solution.containsKey("MemberName")) {
        solutionDyobj.set("showmemberstyle", solution.get("MemberName"));
      }
      if (solution.containsKey("MetaTable")) {
        solutionDyobj.set("moneyunit", solution.get("MetaTable"));
      }
      if (solution.containsKey("HideRow")) {
        solutionDyobj.set("hiderow", solution.get("HideRow"));
      }
      if (solution.containsKey("HideCol")) {
          solutionDyobj.set("hidecol", solution.get("HideCol"));
      }

      // Child rows are rewritten only when DimMembers is non-empty. If it is null or empty on an
      // update, the stored dimensions and totals stay as they were, even when "Totals" is sent.
      if (allDimMembers != null && allDimMembers.size() > 0) {
        DynamicObjectCollection pageDim = solutionDyobj.getDynamicObjectCollection("pagedim");
        DynamicObjectCollection rowdim = solutionDyobj.getDynamicObjectCollection("rowdim");
        DynamicObjectCollection coldim = solutionDyobj.getDynamicObjectCollection("coldim");
        DynamicObjectCollection totalrow = solutionDyobj.getDynamicObjectCollection("totalrow");

        // Clearing first makes an update replace the child rows instead of appending to them. A
        // new object starts with empty collections, so it skips this step.
        if (!isAdd) {
            pageDim.clear();
            rowdim.clear();
            coldim.clear();
            totalrow.clear();
        }

        // "Type" must be an Integer because of the cast. Each entry fills both the dimension field
        // and its "_id" twin with the same id, and the same pattern repeats for rows (type 2) and
        // columns (type 1).
        List<Map<String, Object>> pageDimmebs = allDimMembers.stream()
            .filter(x -> (Integer)x.get("Type")==4).collect(Collectors.toList());
        for (Map<String, Object> dimMembers: pageDimmebs) {
          DynamicObject newRow = pageDim.addNew();
          newRow.set("dimid", LongUtil.toLong(dimMembers.get("DimensionId")));
          newRow.set("dimid_id", LongUtil.toLong(dimMembers.get("DimensionId")));
          newRow.set("orderindex_id", dimMembers.get("DimensionIndex"));
          newRow.set("menberid", dimMembers.get("Member").toString());
        }

        List<Map<String, Object>> rowDimmebs = allDimMembers.stream()
            .filter(x -> (Integer)x.get("Type")==2).collect(Collectors.toList());
        for (Map<String, Object> dimMembers: rowDimmebs) {
          DynamicObject newRow = rowdim.addNew();
          newRow.set("rowdimid", LongUtil.toLong(dimMembers.get("DimensionId")));
          newRow.set("rowdimid_id", LongUtil.toLong(dimMembers.get("DimensionId")));
          newRow.set("roworderindex_id", dimMembers.get("DimensionIndex"));
          newRow.set("rowmenberid", dimMembers.get("Member").toString());
        }

        List<Map<String, Object>> colDimmebs = allDimMembers.stream()
            .filter(x -> (Integer)x.get("Type")==1).collect(Collectors.toList());
        for (Map<String, Object> dimMembers: colDimmebs) {
          DynamicObject newRow = coldim.addNew();
          newRow.set("columndimid", LongUtil.toLong( dimMembers.get("DimensionId")));
          newRow.set("columndimid_id", LongUtil.toLong( dimMembers.get("DimensionId")));
          newRow.set("colorderindex_id", dimMembers.get("DimensionIndex"));
          newRow.set("columnmenberid", dimMembers.get("Member").toString());
        }

        /* Totals */
        if (solution.containsKey("Totals")) {
          List<Map<String, Object>> totals = (List<Map<String, Object>>)solution.get("Totals");
          for (Map<String, Object> total: totals) {
            DynamicObject newRow = totalrow.addNew();
            newRow.set("type", total.get("Type"));
            newRow.set("rowindex", total.get("RowIndex"));
            newRow.set("colindex", total.get("ColIndex"));
            newRow.set("value", total.get("Value"));
            newRow.set("formula", total.get("Formula"));
          }
        }
      }

      // The log entry is written only after the save returns, so a failing save leaves no log.
      SaveServiceHelper.save(new DynamicObject[] {solutionDyobj});

      String opName = ResManager.loadKDString("保存方案", "AnalyticsSolutionService_5", "fi-bcm-formplugin");
      String opDescribe = String.format(ResManager.loadKDString("%s:保存成功", "AnalyticsSolutionSaveOtherPlugin_8", "fi-bcm-formplugin"),
          solutionName);
      OperationLogUtil.writeOperationLog(opName, opDescribe, modelId, "bcm_analyticssoluentry");

      return new ExcelApiOutput(solutionId);
    }
    
    /**
     * "modelId" must arrive as a Long value for the primitive cast to work. Requested ids that are
     * not in the model, or not visible to the user, are skipped without error, and the result is
     * always true.
     */
    public static ExcelApiOutput deleteSolution(Map<String, Object> param) {
      long modelId = (long) param.get("modelId");
      List<Long> solutionIds = (List<Long>) param.get("solutionIds");

      QFilter qFilter1 = new QFilter("model_id", "=", modelId);
      QFilter qFilter2 = new QFilter("id", "in", solutionIds);
      QFilter qFilter3 = new QFilter("scope", "=", '0').or("createuserid", "=", RequestContext.get().getCurrUserId());
      DynamicObjectCollection dos = QueryServiceHelper.query("bcm_analyticssoluentry", "id,solutionname", new QFilter[]{qFilter1, qFilter2, qFilter3});
      // Only ids that came back from the visibility-filtered query are deleted, and one log entry
      // is written per deleted solution name.
      Object[] modelSolutionIds = dos.stream().map(dy -> dy.getLong("id")).toArray();
      if (modelSolutionIds.length > 0) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"), modelSolutionIds);
      }

      String opName = ResManager
          .loadKDString("删除方案", "AnalyticsSolutionsListPlugin_3", "fi-bcm-formplugin");
      String description = ResManager
          .loadKDString("删除成功。", "AnalyticsSolutionsListPlugin_10", "fi-bcm-formplugin");

      for (DynamicObject dy : dos) {
        String opDescription = String.format("%s%s", dy.getString("solutionname"), description);
        OperationLogUtil
            .writeOperationLog(opName, opDescription, modelId, "bcm_analyticssoluentry");
      }

      return new ExcelApiOutput(true);
    }
    
    /**
     * Builds the full solution for one id: header fields with dseq fixed at 1, all dimension
     * members, and the totalrow entries turned into AdHocSolutionTotal objects.
     */
    public static AdHocSolution getSolution(Map<String, Object> param) {
      Long solutionId = LongUtil.toLong(param.get("solutionId"));
      
      DynamicObject solutionDyObj = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");

      AdHocSolution solution = getSolution(solutionDyObj, 1);
      List<AdHocSolutionDimMember> dimMembers = getDimMembers(solutionDyObj);

      List<AdHocSolutionTotal> totals = new ArrayList<>(16);
      DynamicObjectCollection doc = solutionDyObj.getDynamicObjectCollection("totalrow");
      for (DynamicObject dyObject : doc) {
        AdHocSolutionTotal total = new AdHocSolutionTotal();
        total.setId(dyObject.getLong("id"));
        total.setSolutionId(solutionId);
        total.setType(dyObject.getInt("type"));
        total.setRowIndex(dyObject.getInt("rowindex"));
        total.setColIndex(dyObject.getInt("colindex"));
        total.setValue(dyObject.getString("value"));
        total.setFormula(dyObject.getString("formula"));
        totals.add(total);
      }
      solution.setDimMembers(dimMembers);
      solution.setTotals(totals);
      return solution;
    }
    
    /**
     * Copies header fields only. The dseq value is the caller's ordinal, either the list position
     * or 1 for a single lookup.
     */
    private static AdHocSolution getSolution(DynamicObject dyObject, int dseq) {
      AdHocSolution solution = new AdHocSolution();
      solution.setModelId(dyObject.getLong("model_id"));
      solution.setId(dyObject.getLong("id"));
      solution.setNumber(dyObject.getString("solutionnumber"));
      solution.setName(dyObject.getString("solutionname"));
      solution.setType(dyObject.getString("turnstatus"));
      solution.setDseq(dseq);
      solution.setScope(dyObject.getInt("scope"));
      solution.setExplanation(dyObject.getString("explanation"));
      solution.setMemberName(dyObject.getInt("showmemberstyle"));
      solution.setMetaTable(dyObject.getInt("moneyunit"));
      solution.setHiderow(dyObject.getInt("hiderow"));
      solution.setHidecol(dyObject.getInt("hidecol"));
      return solution;
    }
    
    /* 1：列维度，2：行维度，4：页维度 */
    private static List<AdHocSolutionDimMember> getDimMembers(DynamicObject solutionDyObj){
      long solutionId = solutionDyObj.getLong("id");
      List<AdHocSolutionDimMember> dimMembers = new ArrayList<>(16); 
      // 列维度
      DynamicObjectCollection doc = solutionDyObj.getDynamicObjectCollection("coldim");
      for (DynamicObject dyObject : doc) {
        AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
        dimMember.setType(1);
        dimMember.setId(dyObject.getLong("id"));
        dimMember.setSolutionId(solutionId);
        dimMember.setDimensionId(dyObject.getLong("columndimid_id"));
        dimMember.setMember(dyObject.getString("columnmenberid"));
        dimMember.setDimensionIndex(dyObject.getLong("colorderindex_id"));
        dimMembers.add(dimMember);
      }
      
      // 行维度
      doc = solutionDyObj.getDynamicObjectCollection("rowdim");
      for (DynamicObject dyObject : doc) {
        AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
        dimMember.setType(2);
        dimMember.setId(dyObject.getLong("id"));
        dimMember.setSolutionId(solutionId);
        dimMember.setDimensionId(dyObject.getLong("rowdimid_id"));
        dimMember.setMember(dyObject.getString("rowmenberid"));
        dimMember.setDimensionIndex(dyObject.getLong("roworderindex_id"));
        dimMembers.add(dimMember);
      }
      
      // 页维度
      doc = solutionDyObj.getDynamicObjectCollection("pagedim");
      for (DynamicObject dyObject : doc) {
        AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
        dimMember.setType(4);
        dimMember.setId(dyObject.getLong("id"));
        dimMember.setSolutionId(solutionId);
        dimMember.setDimensionId(dyObject.getLong("dimid_id"));
        dimMember.setMember(dyObject.getString("menberid"));
        dimMember.setDimensionIndex(dyObject.getLong("orderindex_id"));
        dimMembers.add(dimMember);
      }
      return dimMembers;
    }
}
