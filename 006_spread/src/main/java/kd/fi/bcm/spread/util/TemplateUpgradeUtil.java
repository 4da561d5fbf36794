/*
 * Rewrites dimension member codes inside a serialized spread. The data is parsed into a
 * `SpreadManager`, each cell of the first sheet is visited, the members in the cell's user object
 * are edited in place, and the result is serialized back to JSON. Sheets after the first are left
 * untouched.
 */
package kd.fi.bcm.spread.util;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

public class TemplateUpgradeUtil {

    /**
     * 升级spread，
     * 1.币种维度值 PC=>DC
     * 2.过程维度 CS=>EIRpt
     * 3.过程维度 SIRPT=>SRPT
     * @param data
     */
    public static String upgradeSpread(String data ){
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
        // Only sheet 0 is visited; cells whose user object yields no member list are skipped.
        sm.getBook().getSheet(0).iteratorCells(cell->{
            List<IDimMember> mems=cell.getMemberFromUserObject();
            if(mems!=null){
                for(IDimMember mem:mems){
                    upgradeMember(mem);
                }
            }
        });
        return  JsonSerializerUtil.toJson(sm);

    }

    /**
     * "PC" and "CS" must match case exactly, while "SIRPT" ignores case, so "SIRpt" also becomes
     * "SRPT". Each renamed member also gets a localized name. Members of other dimensions are
     * unchanged, and a second run changes nothing because the new codes match no rule.
     */
    private static void upgradeMember(IDimMember mem) {
        // 币种默认值
        if(DimTypesEnum.CURRENCY.getNumber().equals(mem.getDimension().getNumber())){
            if("PC".equals(mem.getNumber())){
                mem.setNumber("DC");
                mem.setName(ResManager.loadKDString("默认币","TemplateUpgradeUtil_2",  "fi-bcm-report", new Object[0]));
            }
        }else if(DimTypesEnum.PROCESS.getNumber().equals(mem.getDimension().getNumber())){
            // 过程维度值
            if("CS".equals(mem.getNumber())){
                mem.setNumber("EIRpt");
                mem.setName(ResManager.loadKDString("报表-本币","TemplateUpgradeUtil_0",  "fi-bcm-report", new Object[0]));
            }else if("SIRPT".equalsIgnoreCase(mem.getNumber())){
                mem.setNumber("SRPT");
                mem.setName(ResManager.loadKDString("报表汇总","TemplateUpgradeUtil_1",  "fi-bcm-report", new Object[0]));
            }
        }
    }

}
