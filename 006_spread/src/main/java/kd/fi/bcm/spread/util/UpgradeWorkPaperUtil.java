/*
 * Rebuilds a work-paper template record from `dyna`. The template model is loaded, the row
 * dimensions of its first area are kept, and all areas are replaced by one area C2:J2. That area
 * holds eight column definitions, each fixing a process member from `processTable` together with
 * the given audit-trail and currency members. A new `DynamicObject` is generated with its spread
 * and data fields cleared. `processTable` must contain SADJ, CADJ, SCCADJ, DADJ, ADJT, SEJE, DEJE
 * and EJET, because a missing key passes null into `convertDynaObj2Member` and throws.
 */
package kd.fi.bcm.spread.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 *
 * 1.按原模板的行维度重建区域
 * 2.增加调整、抵销的列维度
 * 3.生成新的动态对象返回
 *
 */
public class UpgradeWorkPaperUtil {

    public static DynamicObject upgradeWorkPaper(long model, DynamicObject dyna, Map<String, DynamicObject> processTable,
                                           DynamicObject adjeDy, DynamicObject ecDy) {
        SchemeContext schemeContext = new SchemeContext(model);
        new SpreadManager(null, null);
        //加载模板模型
        TemplateModel tmp=new TemplateModel();
        tmp.loadDynaObj2Model(dyna);
        // `get(0)` throws if the template has no areas; any areas after the first are dropped.
        AreaRangeEntry oldArea=tmp.getAreaRangeEntries().get(0);
        //清空原区域
        tmp.getAreaRangeEntries().clear();
        //创建区域
        AreaRangeEntry areaEntry=new AreaRangeEntry(tmp);
        // The rebuilt area is fixed at C2:J2 and starts at C2. Its row dimensions are copied from
        // the old area.
        areaEntry.setAreaRange("C2:J2");
        areaEntry.setStartPosition("C2");
        //设置行维度
        areaEntry.getRowDimEntries().clear();
        // `addAll` copies references, so the new area shares the old area's row-dimension entry
        // objects.
        areaEntry.getRowDimEntries().addAll(oldArea.getRowDimEntries());
        // 初始化ColDim
        int startColIdx = ExcelUtils.pos2XY(areaEntry.getStartPosition())[0];
        // Only the two detail columns, SADJ and SEJE, have `displayChild` set to true; the other
        // six are false.
        setColDimensionEntryExt(schemeContext,areaEntry,ResManager.loadKDString("合并调整明细","UpgradeWorkPaperUtil_0",  "fi-bcm-report", new Object[0]),startColIdx++,true,
                processTable.get("SADJ"),adjeDy,ecDy);
        setColDimensionEntryExt(schemeContext,areaEntry,ResManager.loadKDString("合并层调整","UpgradeWorkPaperUtil_1",  "fi-bcm-report", new Object[0]),startColIdx++,false,
                processTable.get("CADJ"),adjeDy,ecDy);
        setColDimensionEntryExt(schemeContext,areaEntry,ResManager.loadKDString("合并贡献调整","UpgradeWorkPaperUtil_2",  "fi-bcm-report", new Object[0]),startColIdx++,false,
                processTable.get("SCCADJ"),adjeDy,ecDy);
        setColDimensionEntryExt(schemeContext,areaEntry,ResManager.loadKDString("合并单元调整","UpgradeWorkPaperUtil_3",  "fi-bcm-report", new Object[0]),startColIdx++,false,
                processTable.get("DADJ"),adjeDy,ecDy);
        setColDimensionEntryExt(schemeContext,areaEntry,ResManager.loadKDString("调整汇总数","UpgradeWorkPaperUtil_4",  "fi-bcm-report", new Object[0]),startColIdx++,false,
                processTable.get("ADJT"),adjeDy,ecDy);
        setColDimensionEntryExt(schemeContext,areaEntry,ResManager.loadKDString("合并抵销明细","UpgradeWorkPaperUtil_5",  "fi-bcm-report", new Object[0]),startColIdx++,true,
                processTable.get("SEJE"),adjeDy,ecDy);
        setColDimensionEntryExt(schemeContext,areaEntry,ResManager.loadKDString("合并单元抵销","UpgradeWorkPaperUtil_6",  "fi-bcm-report", new Object[0]),startColIdx++,false,
                processTable.get("DEJE"),adjeDy,ecDy);
        setColDimensionEntryExt(schemeContext,areaEntry,ResManager.loadKDString("抵销汇总数","UpgradeWorkPaperUtil_7",  "fi-bcm-report", new Object[0]),startColIdx++,false,
                processTable.get("EJET"),adjeDy,ecDy);
        tmp.getAreaRangeEntries().add(areaEntry);
        //转成动态对象
        DynamicObject updateDy=tmp.genDynamicObject();
        //清空spread及映射数据
        updateDy.set("spreadjson",null);
        updateDy.set("data",null);
        updateDy.set("rptdata",null);
        updateDy.set("rptspreadjson",null);

        return updateDy;
    }


    /**
     * Builds one column definition with four dimensions in a fixed order: entity, process, audit
     * trail and currency. Entity gets a null member, so only the other three are fixed. Dimensions
     * are looked up by number in the scheme context; `adjeDy` and `ecDy` arrive here as
     * `auditTrail` and `currency`.
     */
    private static void setColDimensionEntryExt(SchemeContext schemeContext,AreaRangeEntry areaEntry,String header,int startColIdx,
                                           boolean displayChild,DynamicObject processs,DynamicObject auditTrail, DynamicObject currency){
        ColDimensionEntryExt colDimensionEntryExt=new ColDimensionEntryExt(areaEntry);
        colDimensionEntryExt.addDimMember(convertDynaObj2Dimension(schemeContext.getDimensionByNumber(DimTypesEnum.ENTITY.getNumber()).getDynamicObject()), null);
        colDimensionEntryExt.addDimMember(convertDynaObj2Dimension(schemeContext.getDimensionByNumber(DimTypesEnum.PROCESS.getNumber()).getDynamicObject()), convertDynaObj2Member(processs));
        colDimensionEntryExt.addDimMember(convertDynaObj2Dimension(schemeContext.getDimensionByNumber(DimTypesEnum.AUDITTRIAL.getNumber()).getDynamicObject()), convertDynaObj2Member(auditTrail));
        colDimensionEntryExt.addDimMember(convertDynaObj2Dimension(schemeContext.getDimensionByNumber(DimTypesEnum.CURRENCY.getNumber()).getDynamicObject()), convertDynaObj2Member(currency));
        colDimensionEntryExt.setHeader(header);
        colDimensionEntryExt.setIndex(startColIdx);
        colDimensionEntryExt.setDisplayChild(displayChild);
        areaEntry.addColDimEntryExt(colDimensionEntryExt);
    }

    /**
     * `fieldmapped` is copied only when the object's entity type declares that property.
     */
    private static Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
        Dimension dim=new Dimension();
        dim.setId(dynaObj.getLong("id"));
        dim.setNumber(dynaObj.getString("number"));
        dim.setName(dynaObj.getString("name"));
        dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
        if(dynaObj.getDataEntityType().getProperties().containsKey("fieldmapped")){
            dim.setFieldmapped(dynaObj.getString("fieldmapped"));
        }
        return dim;
    }

    /**
     * Only id, number, name and the entity type name are copied into the member.
     */
    private static Member convertDynaObj2Member(DynamicObject dynaObj) {
        Member member=new Member();
        member.setId(dynaObj.getLong("id"));
        member.setNumber(dynaObj.getString("number"));
        member.setName(dynaObj.getString("name"));
        member.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        return  member;
    }
}
