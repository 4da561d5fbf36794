/*
 * Carries the parameters of a service call: model, organisation, scenario, year and period ids,
 * plus user id, template ids, a query flag and an optional set of organisations. Fields are set
 * only in the four constructors, and the class has no setters. getOrgIds falls back to a
 * one-element set built from orgId when no set was given. getBaseOrg maps orgId to its base member
 * through MemberReader, using the model's number.
 */
package kd.fi.bcm.business.template.model;

import java.util.Collections;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.bcm.common.cache.MemberReader;

/**
 *  
 * service interface parameter.
 *
 */
public class RightVersionTemplateParams {
	
	
	  // modeID
	  private long modelId;
	  // organID
	  private long orgId;
	  // scenarioID
	  private long scenarioId;
	  // YearID
	  private long yearId;
	  // periodID
	  private long periodId;
	  // templateIDset for refer the All template
	  private Set<Long> templateIds;	 
	  // UserID
	  private long userId;	  
	  // determine called by query-interface(true) else setting-interface(false)
	  private boolean isQuery = false;
	  
	  private Set<Long> orgIds;
	  
	  public RightVersionTemplateParams(long modelId,long orgId,long scenarioId,long yearId,long periodId){
		  this.modelId = modelId;
		  this.orgId = orgId;
		  this.scenarioId = scenarioId;
		  this.yearId= yearId;
		  this.periodId = periodId;
		  // The user comes from the current request context, so this constructor needs one to be
		  // present.
		  this.userId = RequestContext.get().getCurrUserId();
	  }

	  public RightVersionTemplateParams(long modelId,long orgId,long scenarioId,long yearId,long periodId,
			  Set<Long> templateIds,long userId){
		  this.modelId = modelId;
		  this.orgId = orgId;
		  this.scenarioId = scenarioId;
		  this.yearId= yearId;
		  this.periodId = periodId;
		  this.templateIds = templateIds;
		  this.userId = userId;
	  }
	  
	  public RightVersionTemplateParams(long modelId,long orgId,long scenarioId,long yearId,long periodId,
			  Set<Long> templateIds,long userId,boolean isQuery){
		  this.modelId = modelId;
		  this.orgId = orgId;
		  this.scenarioId = scenarioId;
		  this.yearId= yearId;
		  this.periodId = periodId;
		  this.templateIds = templateIds;
		  this.userId = userId;
		  this.isQuery = isQuery;
	  }

	  /**
	   * orgId stays 0 here, so getBaseOrg returns 0 and getOrgIds returns the given set.
	   */
	  public RightVersionTemplateParams(long modelId, long scenarioId, long yearId, long periodId, long userId,Set<Long> orgIds){
		  this.modelId = modelId;
		  this.scenarioId = scenarioId;
		  this.yearId= yearId;
		  this.periodId = periodId;
		  this.userId = userId;
		  this.orgIds = orgIds;
	  }
	  	  
	  public long getModelId() {
		    return modelId;
	  }

	  public long getOrgId() {
			return orgId;
	  }

	  public long getScenarioId() {
		    return scenarioId;
	  }

	  public long getYearId() {
			return yearId;
	  }

	  public long getPeriodId() {
		  	return periodId;
	  }

	  public Set<Long>  getTemplateIds() {
			return templateIds;
	  }

	  public long getUserId() {
			return userId;
	  }
	  
	  public boolean isQuery() {
			return isQuery;
	  }
	  
	public Set<Long> getOrgIds() {

		// Cached on first call as an immutable singleton; with orgId 0 and no set given, the
		// result is {0}.
		if(orgIds == null){
			orgIds = Collections.singleton(orgId);
		}
		return orgIds;
	}
	  
	public long getBaseOrg() {
		// An orgId of 0 skips the lookup and returns 0.
		if(orgId != 0) {
			return MemberReader.change2BaseMember(MemberReader.findModelNumberById(modelId), orgId);			
		}
		
		return 0L;
	}
}
