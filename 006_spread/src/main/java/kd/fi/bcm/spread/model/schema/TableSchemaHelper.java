/*
 * Builds aliased table names and fact foreign key columns from dimension codes and model numbers,
 * and reduces member lists to their distinct dimensions.
 */
package kd.fi.bcm.spread.model.schema;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.MDModual;

/**
 * 表定义助手类
 */
public class TableSchemaHelper {

    public static final String DOMAIN_NAME = "BCM";

    public static final String _S = "_";

    public static final String _T = ".";

    public static String getDimTblName(IDimMember member, MDModual m) {
        // Pattern BCM_<code>_<model number> <code>, e.g. EN with model M1 gives BCM_EN_M1 EN, so
        // the code doubles as the alias that DimTableDef.getPK qualifies.
        return DOMAIN_NAME + _S + member.getDimension().getUqCode() + _S + m.getNumber() + " " + member.getDimension().getUqCode();
    }

    public static String getDimTblName(IDimension dim, MDModual m) {
        return DOMAIN_NAME + _S + dim.getUqCode() + _S + m.getNumber() + " " + dim.getUqCode();
    }

    public static String getFacTblFkName(IDimMember member) {
        return DimTableDef.searchByCode(member.getDimension().getUqCode()).getFacFkName();
    }

    public static String getFacTblFkName(IDimension dim) {
        return DimTableDef.searchByCode(dim.getUqCode()).getFacFkName();
    }

    public static String getFacTblName(String modualNumber) {
        return DOMAIN_NAME + _S + DimTableDef.FACT.getUqCode() + _S + modualNumber + " " + DimTableDef.FACT.getUqCode();
    }

    public static List<IDimension> collectDimension(List<IDimMember> members) {
        List<IDimension> dimensions = new ArrayList<IDimension>();
        // Keeps first-seen order and drops repeats by equals, so members listed earlier decide the
        // order of their dimensions.
        for (IDimMember member : members) {
            if (!dimensions.contains(member.getDimension())) {
                    dimensions.add(member.getDimension());
            }
        }
        return dimensions;
    }
}
