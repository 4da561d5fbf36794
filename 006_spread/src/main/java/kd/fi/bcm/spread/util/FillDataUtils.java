/*
 * Helpers that match spreadsheet cells against query result rows and build string keys from a
 * cell's dimension members. Keys join member numbers with a vertical bar, in the order the cell
 * returns them, and skip null members. Variants swap currency members for virtual currencies, use
 * DC-specific numbers, add assist dimensions, or append an entity's currency. getVirtualCurr
 * supplies the two-member list that combineMemberKey expects for currency swapping.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.VirtualCurrencyUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Row;
import kd.fi.bcm.spread.model.schema.DimTableDef;

public class FillDataUtils {

    /**
     * 判断维度成员是否匹配
     * @param cell
     * @param row
     * @return
     */
    public static boolean matched(Cell cell,Row row) {
        return matched(cell.getMemberFromUserObject(), row);
    }

    /**
     * 判断维度成员是否匹配
     * @param members
     * @param row
     * @return
     */
    public static boolean matched(List<IDimMember> members, Row row) {
        // Every member must find its dimension's fact column name in the row, with a value equal
        // to its number. An empty member list matches any row, and a code unknown to DimTableDef
        // throws NullPointerException.
        boolean match = members.stream().allMatch(member -> {
            String memkey = DimTableDef.searchByCode(member.getDimension().getUqCode()).getTblColName();
            return row.constainColName(memkey) && row.getColValue(memkey).equals(member.getNumber());
        });
        return match;
    }

    /**
     * 拼接维度成员key
     *
     * @param cell
     * @param virtualCurr
     * @return
     */
    public static String combineMemberKey(Cell cell, List<DimMember> virtualCurr) {
        List<String> key = new ArrayList<String>();

        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
        if (memberFromUserObject != null) {
            for (IDimMember m : memberFromUserObject) {
                if (m!=null){
                    // EC、PC币别替换为对应的虚拟币别
                    if (virtualCurr != null && virtualCurr.size() == 2 && SysDimensionEnum.Currency.getNumber().equals(m.getDimension().getNumber())) {
                        if (StringUtil.equals(CurrencyEnum.EC.getNumber(), m.getNumber())) {
                            m = virtualCurr.get(0);
                        } else if (StringUtil.equals(CurrencyEnum.PC.getNumber(), m.getNumber())) {
                            m = virtualCurr.get(1);
                        }
                    }
                    key.add(m.getNumber());
                }
            }
        }
        return String.join("|", key);
    }

    /**
     * 拼接实体和对应币别key
     *
     * @param cell
     * @param orgTranEcSupplier
     * @return
     */
    public static String combineOrgEcKey(Cell cell, IRelaMembSupplier<String, String> orgTranEcSupplier) {
        StringBuilder sb = new StringBuilder();
        String currencyCode = "";
        // Numbers are concatenated without a separator, and the supplier's currency for an entity
        // member goes at the end. With several entity members the last one's currency wins; with
        // none, nothing is appended.
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null) {
                sb.append(m.getNumber());
                if (SysDimensionEnum.Entity.getNumber().equals(m.getDimension().getNumber())) {
                    currencyCode = orgTranEcSupplier.access(m.getNumber());
                }
            }
        }
        sb.append(currencyCode);
        return sb.toString();
    }


    /**
     * 维度成员key
     *
     * @param cell
     * @return
     */
    public static String combineKey(Cell cell) {
        List<String> key = new ArrayList<String>();
        // Unlike combineMemberKey, this member list includes assist dimensions.
        for (IDimMember m : cell.getMemberFromUserObjectWithAssistDim()) {
            if (m != null) {
                key.add(m.getNumber());
            }
        }
        return String.join("|", key);
    }

    public static List<DimMember> getVirtualCurr(Object orgid) {
        List<DimMember> virtualCurr = new ArrayList<>(10);
        // A null org returns an empty list. Otherwise the first two records from
        // VirtualCurrencyUtil become the EC and PC replacements in that order, so fewer than two
        // records throws IndexOutOfBoundsException.
        if (orgid != null) {
            List<DynamicObject> virtualCurrs = VirtualCurrencyUtil.getVirtualCurr(orgid);
            Dimension currency = new Dimension(ResManager.loadKDString("币别", "FillDataUtils_0", "fi-bcm-report", new Object[0]), SysDimensionEnum.Currency.getNumber(), "");
            virtualCurr.add(new DimMember(virtualCurrs.get(0).getString("currency.name"), virtualCurrs.get(0).getString("currency.number"), "", currency));
            virtualCurr.add(new DimMember(virtualCurrs.get(1).getString("currency.name"), virtualCurrs.get(1).getString("currency.number"), "", currency));
        }
        return virtualCurr;
    }

    /**
     * Dimension display name, loaded once per instance and read by getVirtualCurr_EXP.
     */
    String cyDimName = ResManager.loadKDString("币别", "FillDataUtils_0", "fi-bcm-report", new Object[0]);

    /**
     * Same result as getVirtualCurr, but as an instance method that reuses the cached dimension
     * name instead of loading it on each call.
     */
    public List<DimMember> getVirtualCurr_EXP(Object orgid) {
        List<DimMember> virtualCurr = new ArrayList<>(10);
        if (orgid != null) {
            List<DynamicObject> virtualCurrs = VirtualCurrencyUtil.getVirtualCurr(orgid);
            Dimension currency = new Dimension(cyDimName, SysDimensionEnum.Currency.getNumber(), "");
            virtualCurr.add(new DimMember(virtualCurrs.get(0).getString("currency.name"), virtualCurrs.get(0).getString("currency.number"), "", currency));
            virtualCurr.add(new DimMember(virtualCurrs.get(1).getString("currency.name"), virtualCurrs.get(1).getString("currency.number"), "", currency));
        }
        return virtualCurr;
    }

    /**
     * 拼接维度成员key
     * @param cell
     * @return
     */
    public static String combineMemberKey(Cell cell) {
        List<String> key = new ArrayList<String>();
        // Plain variant, with no currency substitution.
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null) {
                    key.add(m.getNumber());
            }
        }
        return String.join("|", key);
    }

    /**
     * 拼接DC取数用的维度成员key
     *
     * @param cell
     * @return
     */
    public static String combineKeyForDC(Cell cell) {
        List<String> key = new ArrayList<String>();
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null) {
                key.add(getNumberForDCTrain(m));
            }
        }
        return String.join("|", key);
    }

    /**
     * 币别取原编码，实体取父子编码，其余取成员编码
     *
     * @param m
     * @return
     */
    public static String getNumberForDCTrain(IDimMember m) {
        // Currency members are cast to DimMember to read the original number and fall through when
        // it is null. Entity members use the parent-son number when present; anything else, or a
        // missing value, uses the plain number.
        if (DimTypesEnum.CURRENCY.getNumber().equals(m.getDimension().getNumber())) {
            if (((DimMember) m).getOriNumber() != null)
                return ((DimMember) m).getOriNumber();
        }
        if (m.getPar_SonNum() != null
                && DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
            return m.getPar_SonNum();
        }
        return m.getNumber();
    }
}
