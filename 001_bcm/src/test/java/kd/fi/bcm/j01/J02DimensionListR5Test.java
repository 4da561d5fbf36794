package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;
import kd.fi.bcm.formplugin.dimension.ICEntityDisplayList;

/** J2 dimension page: a member cut and pasted under another, an intercompany member deleted, enums, defined properties and the org view offered by dimension (own JVM: member trees and field kinds are kept per JVM). */
class J02DimensionListR5Test {
    @Test
    void j02AMemberCutAndPastedOnTheDimensionPageMovesUnderItsNewParent() throws Exception {
        String data = J01Data.copyWithExtra("/j01r5/accounts.json");
        // rows: Account, BS, PL, CF, Rate, OT, DEP
        String out = Launcher.run(data, "form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "select:treeentryentity=6",
                "item:baritemcut", "select:treeentryentity=5", "item:baritempaste", "confirm:paste_comfirm=Yes");
        assertTrue(out.contains("showConfirm: 是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？ [paste_comfirm]"), out);
        DynamicObject moved = QueryServiceHelper.queryOne("bcm_accountmembertree", "parent,level,longnumber", new QFilter("id", "=", 9742L).toArray());
        assertEquals(9741L, moved.getLong("parent"));
        assertEquals(3, moved.getInt("level"));
        assertEquals("Account!OT!DEP", moved.getString("longnumber"));
    }

    @Test
    void j02EnumsAndPropertiesAreOfferedForTheAccountDimensionNotEnumsForCurrenciesAndTheOrgViewForEntities() throws Exception {
        String data = J01Data.copyWithExtra("/j01r5/accounts.json");
        String[] page = {"form", "bcm_dimensionlist", DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model"};
        String out = Launcher.run(J01Data.concat(data, page, "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "item:newenumtype",
                "item:definedproperty"));
        String params = "{dimensionID=" + J01Data.id("bcm_dimension", "Account") + ", KEY_MODEL_ID=7101, dimensionName=科目}\n";
        assertTrue(out.endsWith("showForm: bcm_enumedit " + params + "showForm: bcm_definedpropertyedit " + params), out);
        out = Launcher.run(J01Data.concat(data, page, "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"), "item:newenumtype"));
        assertTrue(out.endsWith("showTipNotification: 只有科目、情景、变动类型、拓展维和自定义维度可以使用枚举。\n"), out);
        out = Launcher.run(J01Data.concat(data, page, "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Entity"), "item:barorgview"));
        assertTrue(out.endsWith("showForm: bcm_dimensionorgview {dimensionId=" + J01Data.id("bcm_dimension", "Entity")
                + ", KEY_MODEL_ID=7101, membermodel=bcm_entitymembertree}\n"), out);
    }

    @Test
    void j02AnIntercompanyMemberTickedInTheListIsDeletedWithItsBaseMember() throws Exception {
        // the page shows another dimension first, as it opens on one
        String out = Launcher.run(J01Data.copyWithExtra("/j01r5/ic.json"), "form", "bcm_dimensionlist", ICEntityDisplayList.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Currency"),
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "InternalCompany"), "select:billlistap=bcm_icmembertree:9751",
                "item:baritemdel", "closed:delete_close=enum:kd.bos.form.MessageBoxResult.Yes");
        assertTrue(out.contains("showForm: bcm_dimensiondeltip {"), out);
        assertTrue(out.contains("showSuccessNotification: 删除成功。"), out);
        assertTrue(QueryServiceHelper.query("bcm_icmembertree", "id", new QFilter("number", "=", "ICX").toArray()).isEmpty());
        assertTrue(QueryServiceHelper.query("bcm_intercompanymember", "id", new QFilter("number", "=", "ICX").toArray()).isEmpty());
    }
}
