/*
 * Serializable parameter holder for one check run. It holds the dimension members being checked,
 * the check templates, intercompany numbers, elimination options, and a free-form property map for
 * extra values. The constructor fixes model, scene, year, period, currency, elimType, both boolean
 * flags and the create type. Entity, templates, intercompany numbers, merge entities, scheme id
 * and the auto-elim flag can be replaced later through setters. A task callback, when one is set,
 * is notified through stepCount.
 */
package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;

public class CheckParam implements Serializable {

    private static final long serialVersionUID = -7249420468980083313L;
    private Pair<Long, String> model;
    private Pair<Long, String> entity;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    private Pair<Long[], String> checkTmpl;
    private String[] icNumbers;
    private String elimType;
    private boolean isIncludeAdj;
    private boolean isGenerateElim;
    private Map<String,Object> property;
    private CheckCreateTypeEnum createTypeEnum;
    private Consumer<Boolean> taskCallback;
    private List<Long> mergeEntityIds;
    private String isAutoElim;
    private Long cslschemeId;





    /**
     * The parameter order differs from the field order: scene and year come before period, entity
     * and currency follow it, and the two booleans come before icNumbers. The property map starts
     * empty and isAutoElim starts as "1", while mergeEntityIds, cslschemeId and taskCallback stay
     * null until set.
     */
    public CheckParam(Pair<Long, String> model, Pair<Long, String> scene,  Pair<Long, String> year,
                      Pair<Long, String> period, Pair<Long, String> entity, Pair<Long, String> currency,
                      boolean isIncludeAdj, boolean isGenerateElim,String[] icNumbers,String elimType, Pair<Long[], String> checkTmpl,CheckCreateTypeEnum createTypeEnum) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.entity = entity;
        this.currency = currency;
        this.isIncludeAdj = isIncludeAdj;
        this.isGenerateElim = isGenerateElim;
        this.icNumbers = icNumbers;
        this.elimType = elimType;
        this.checkTmpl = checkTmpl;
        this.property = new HashMap<>();
        this.createTypeEnum = createTypeEnum;
        this.isAutoElim = "1";
     }
    public boolean isIncludeAdj() {
        return isIncludeAdj;
    }
    public Pair<Long, String> getEntity() {
        return entity;
    }

    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getModel() {
        return model;
    }
    public Pair<Long, String> getScene() {
        return scene;
    }
    public Pair<Long, String> getYear() {
        return year;
    }
    public Pair<Long, String> getPeriod() {
        return period;
    }
    public Pair<Long, String> getCurrency() {
        return currency;
    }
    public Pair<Long[], String> getCheckTmpl() {
        return checkTmpl;
    }
    public void setCheckTmpl(Pair<Long[], String> checkTmpl) {
        this.checkTmpl = checkTmpl;
    }
    public String getElimType() {
        return elimType;
    }
    public boolean isGenerateElim() {
        return isGenerateElim;
    }

    /**
     * Stores the value in the map created by the constructor; a repeated key overwrites the
     * earlier value.
     */
    public void put(String key, Object value){
        this.property.put(key, value);
    }

    /**
     * The cast is unchecked, so a wrong T is not detected here and the ClassCastException surfaces
     * where the caller uses the value. A missing key returns null.
     */
    public <T> T get(String key){
        return (T)this.property.get(key);
    }

    public String[] getIcNumbers() {
        return icNumbers;
    }

    public void setIcNumbers(String[] icNumbers) {
        this.icNumbers = icNumbers;
    }

    public CheckCreateTypeEnum getCreateTypeEnum() {
        return createTypeEnum;
    }


    public void setTaskCallback(Consumer<Boolean> taskCallback) {
        this.taskCallback = taskCallback;
    }

    public Consumer<Boolean> getTaskCallback() {
        return taskCallback;
    }

    /**
     * Reports one step to the callback by passing false; nothing happens when no callback is set.
     */
    public void stepCount(){
        if(taskCallback != null){
            taskCallback.accept(false);
        }
    }

    public List<Long> getMergeEntityIds() {
        return mergeEntityIds;
    }

    public void setMergeEntityIds(List<Long> mergeEntityIds) {
        this.mergeEntityIds = mergeEntityIds;
    }

    public String getIsAutoElim() {
        return isAutoElim;
    }

    public void setIsAutoElim(String isAutoElim) {
        this.isAutoElim = isAutoElim;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }
}
