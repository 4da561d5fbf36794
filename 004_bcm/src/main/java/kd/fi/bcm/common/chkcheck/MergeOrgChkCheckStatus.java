/*
 * Holds the dimension context of an organisation check: model, scenario, year, period, processes
 * and organisations. The constructor resolves every id to a member through MemberReader in one
 * pass. Each id becomes a DimensionVO holding the id and number. Organisations become
 * EntityDimensionVO with base member and currency ids. The getters expose those ids and numbers,
 * and the process and org id sets are derived lazily from the resolved lists.
 */
package kd.fi.bcm.common.chkcheck;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 合并工具-组织检查相关信息：  模型、方案、组织、流程、年、期间
 *
 */
public class MergeOrgChkCheckStatus {
    private DimensionVO model;
    private DimensionVO scenario;
    private DimensionVO year;
    private DimensionVO period;
    private List<DimensionVO> process;
    private List<EntityDimensionVO> org;

    /**
     * Lazily filled caches. The constructor parameters with the same names are read there but
     * never assigned to these fields.
     */
    private Set<Long> processIds;
    private Set<Long> orgIds;

    public MergeOrgChkCheckStatus(long modelId, long scenarioId, long yearId, long periodId, List<Long> processIds, List<Long> orgIds) {
        // The model number is resolved first because the scenario, year, period, process and
        // currency lookups are all keyed by it.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode scenarioNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNumber, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNumber, periodId);
        model = new DimensionVO(modelId, modelNumber);
        scenario = new DimensionVO(scenarioNode.getId(),scenarioNode.getNumber());
        year = new DimensionVO(yearNode.getId(), yearNode.getNumber());
        period = new DimensionVO(periodNode.getId(), periodNode.getNumber());
        List<DimensionVO> processVOs = new ArrayList<>();
        processIds.forEach(id -> {
            IDNumberTreeNode processNode = MemberReader.findProcessMemberById(modelNumber, id);
            // The VO keeps the id that was passed in and takes only the number from the node.
            DimensionVO vo = new DimensionVO(id, processNode.getNumber());
            processVOs.add(vo);
        });
        this.process = processVOs;

        List<EntityDimensionVO> orgVOs = new ArrayList<>();
        orgIds.forEach(id -> {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(model.getId(), id);
            EntityDimensionVO vo = new EntityDimensionVO(id, entityNode.getNumber());
            // Stores the id of the entity's base tree node, which getOrgIds adds next to the org
            // id.
            vo.setBaseMemberId(entityNode.getBaseTreeNode().getId());
            // The entity's own currency is looked up by its currency number within this model.
            vo.setEcCurrencyId(MemberReader.findCurrencyMemberByNum(this.model.getNumber(), entityNode.getCurrency()).getId());
            // For an entity directly under the member numbered Entity, the translation currency is
            // its own currency. Otherwise it is the parent's currency. Example: a child of Entity
            // with currency CNY gets CNY for both.
            if("Entity".equals(entityNode.getParent().getNumber())) {
                vo.setPcCurrencyId(vo.getEcCurrencyId());
            } else {
                vo.setPcCurrencyId(MemberReader.findCurrencyMemberByNum(this.model.getNumber(), entityNode.getParent().getCurrency()).getId());
            }
            orgVOs.add(vo);
        });
        this.org = orgVOs;
    }

    public DimensionVO getModel() {
        return model;
    }

    public DimensionVO getScenario() {
        return scenario;
    }

    public DimensionVO getYear() {
        return year;
    }

    public DimensionVO getPeriod() {
        return period;
    }

    public List<DimensionVO> getProcess() {
        return process;
    }

    public List<EntityDimensionVO> getOrg() {
        return org;
    }

    public long getModelId() {
        return model.getId();
    }

    public long getScenarioId() {
        return scenario.getId();
    }

    public long getYearId() {
        return year.getId();
    }

    public long getPeriodId() {
        return period.getId();
    }

    public Set<Long> getProcessIds() {
        // Built once from the resolved process list and cached, so later calls return the same
        // set.
        if(processIds == null) {
            processIds = process.stream().map(DimensionVO::getId).collect(Collectors.toSet());
        }
        return processIds;
    }

    public String getModelNumber() {
        return model.getNumber();
    }

    public String getScenarioNumber() {
        return scenario.getNumber();
    }

    public String getYearNumber() {
        return year.getNumber();
    }

    public String getPeriodNumber() {
        return period.getNumber();
    }

    public Set<Long> getOrgIds() {
        if(orgIds == null) {
            orgIds = new HashSet<>();
        }
        // Each call adds every org id and its base member id again. Since it is a set, duplicates
        // collapse, so an org that is its own base adds one entry.
        org.forEach(vo -> {
            orgIds.add(vo.getId());
            orgIds.add(vo.getBaseMemberId());
        });
        return orgIds;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("model", model)
                .append("scenario", scenario)
                .append("year", year)
                .append("period", period)
                .append("process", process)
                .append("orgs", org)
                .toString();
    }
}
