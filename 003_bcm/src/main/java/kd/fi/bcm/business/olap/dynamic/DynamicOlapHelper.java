/*
 * Switches a model's dimensions between dynamic and stored computation, in the member metadata and
 * in the cube. setDynamicModel walks the model's dimensions, flags each one it handles, and
 * delegates to setDynamicDim or unSetDynamicDim. Those two update member storage types inside a
 * transaction that is rolled back on any error, which is then rethrown as a business exception.
 * getCanChangeIds decides which parent members may become dynamic, and checkCanPaste applies a
 * related aggregation rule when a member goes under a dynamic parent.
 */
package kd.fi.bcm.business.olap.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DynamicOlapHelper
{

    public static void setDynamicModel(long modelId, String cube, boolean isDynamic)
    {
        // With no cube number given, it is read from the model record by id.
        if (StringUtils.isEmpty(cube))
        {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number",
                    new QFilter[] { new QFilter("id", "=", modelId) });
            cube = model.getString("number");
        }
        List<DynamicObject> changeDim = new ArrayList<>();

        for (DynamicObject dim : BusinessDataServiceHelper.load("bcm_dimension", "id,number,membermodel,isexcdycompute",
                new QFilter[] { new QFilter("model", "=", modelId) }))
        {
            String membermodel = dim.getString("membermodel");
            // When enabling, the entity, year, period, scenario and currency dimensions are left
            // untouched; when disabling, every dimension is processed.
            if (isDynamic && (DimEntityNumEnum.ENTITY.getEntityNum().equals(membermodel)
                    || DimEntityNumEnum.YEAR.getEntityNum().equals(membermodel)
                    || DimEntityNumEnum.PERIOD.getEntityNum().equals(membermodel)
                    || DimEntityNumEnum.SCENARIO.getEntityNum().equals(membermodel)
                    || DimEntityNumEnum.CURRENCY.getEntityNum().equals(membermodel)))
            {
                continue;
            }

            String number = dim.getString("number");
            dim.set("isexcdycompute", Boolean.valueOf(isDynamic));
            changeDim.add(dim);
            if (isDynamic)
            {
                setDynamicDim(modelId, cube, number);
                continue;
            }
            unSetDynamicDim(modelId, cube, number);
        }

        if (!changeDim.isEmpty())
        {
            // Dimension flags are saved in one batch after every dimension was handled; an
            // exception from a per-dimension call leaves the loop before this save.
            SaveServiceHelper.save(changeDim.toArray(new DynamicObject[0]));
        }
    }

    public static void setDynamicDim(long modelId, String cube, String dimnum)
    {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimnum);
        // Loads the dimension's whole member tree, with each member's storagetype and aggoprt in
        // its data map for getCanChangeIds.
        Map<Long, MemberTreeNode> membersMap = TreeStructureServiceHelper.getAllMember(entity, modelId,
                Pair.onePair((Supplier<String>) () -> "storagetype,aggoprt,", (Function<DynamicObject, Map<String, Object>>) obj -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("storagetype", obj.getString("storagetype"));
                    map.put("aggoprt", obj.getString("aggoprt"));
                    return map;
                }));
        List<Long> ids = getCanChangeIds(membersMap);

        if (!ids.isEmpty())
        {
            // Reloads only the qualifying members of this dimension, with number and storagetype.
            DynamicObject[] mbs = BusinessDataServiceHelper.load(entity, "number,storagetype",
                    new QFilter[] { new QFilter("dimension.number", "=", dimnum), new QFilter("id", "in", ids) });

            try (TXHandle tx = TX.required())
            {
                try
                {
                    for (DynamicObject mb : mbs)
                    {
                        // The root member, whose number equals the dimension number, keeps its
                        // storage type.
                        if (dimnum.equals(mb.getString("number")))
                        {
                            continue;
                        }

                        mb.set("storagetype", StorageTypeEnum.DYNAMIC.index);
                    }
                    SaveServiceHelper.update(mbs);

                    // The cube is then repaired for this dimension with the flag true; a failure
                    // here also rolls back the member update.
                    DynamicComputingServiceHelper.repairModelByDim(cube, dimnum, true);

                    if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimnum))
                    {
                        // For the intercompany dimension, the dimension record's storagetype moves
                        // from 4 to 5; unSetDynamicDim moves it back.
                        updateInternalDimension(modelId, 4, 5);
                    }
                }
                catch (Throwable e)
                {
                    // Any Throwable marks the transaction for rollback and is rethrown as
                    // KDBizException carrying the printed error text.
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.printError(e));
                }
            }
        }
    }

    public static void unSetDynamicDim(long modelId, String cube, String dimnum)
    {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimnum);

        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[] { new QFilter("model", "=", Long.valueOf(modelId)),
                        new QFilter("number", "=", dimnum) });

        DynamicObject[] mems = BusinessDataServiceHelper.load(entity, "number,storagetype",
                new QFilter[] { new QFilter("model", "=", Long.valueOf(modelId)), new QFilter("dimension", "=", dim.get("id")),
                        new QFilter("storagetype", "=", StorageTypeEnum.DYNAMIC.index) });

        // Nothing is done when the dimension has no dynamic members.
        if (mems == null || mems.length <= 0)
        {
            return;
        }
        try (TXHandle tx = TX.required())
        {
            try
            {
                Map<String, MemberStorageTypes> storageMap = new HashMap<>();

                boolean internalBol = DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimnum);

                for (DynamicObject mb : mems)
                {
                    // The root member is skipped, except in the intercompany dimension, where it
                    // also returns to stored.
                    if (dimnum.equals(mb.getString("number")) && !internalBol)
                    {
                        continue;
                    }
                    mb.set("storagetype", StorageTypeEnum.STORAGE.index);
                    storageMap.put(mb.getString("number"), MemberStorageTypes.Stored);
                }
                // The cube is altered before the metadata is saved, using the number-to-Stored map
                // built above.
                OlapServiceHelper.batchAlterMemberStorageType(cube, dimnum, storageMap);

                SaveServiceHelper.update(mems);

                if (internalBol)
                {
                    updateInternalDimension(modelId, 5, 4);
                }
            }
            catch (Throwable e)
            {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.printError(e));
            }
        }
    }

    /**
     * A zero model id skips the update. Otherwise the intercompany dimension row changes only when
     * its storagetype currently equals old, so a repeated call does nothing.
     */
    private static void updateInternalDimension(long modelId, int old, int newVal)
    {
        if (modelId == 0L)
        {
            return;
        }
        String fields = "model,number,storagetype";
        QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
        qFilter.and(new QFilter("number", "=", DimEntityNumEnum.INTERCOMPANY.getNumber()));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_dimension", fields, qFilter.toArray());
        int storagtype = dynamicObject.getInt("storagetype");
        if (storagtype == old)
        {
            dynamicObject.set("storagetype", Integer.valueOf(newVal));
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * A member qualifies only if it has children, its storagetype is STORAGE, UNSHARE or DYNAMIC,
     * and every child's aggoprt is ADD, SUBSTRACT, SKIP or NONE, so leaves are never returned. For
     * example, a stored parent with one child using any other operator is excluded.
     */
    private static List<Long> getCanChangeIds(Map<Long, MemberTreeNode> membersMap)
    {
        List<Long> ids = new ArrayList<>();

        for (MemberTreeNode m : membersMap.values())
        {
            boolean canChange = ((m.getChildren() != null) && !m.getChildren().isEmpty());

            if (canChange)
            {
                String st = m.getData().get("storagetype").toString();
                canChange = (StorageTypeEnum.STORAGE.index.equals(st) || StorageTypeEnum.UNSHARE.index.equals(st)
                        || StorageTypeEnum.DYNAMIC.index.equals(st));
            }
            if (canChange)
            {
                for (MemberTreeNode c : m.getChildren())
                {
                    String agg = c.getData().get("aggoprt").toString();
                    if (!AggOprtEnum.ADD.sign.equals(agg) && !AggOprtEnum.SUBSTRACT.sign.equals(agg)
                            && !AggOprtEnum.SKIP.sign.equals(agg) && !AggOprtEnum.NONE.sign.equals(agg))
                    {
                        canChange = false;
                        break;
                    }
                }
            }
            if (canChange)
            {
                ids.add(m.getId());
            }
        }
        return ids;
    }

    public static boolean checkCanPaste(String storagetype, DynamicObject mem)
    {
        String aggoprt = mem.getString("aggoprt");
        // Only a DYNAMIC target storage type, compared by its OIndex, restricts the pasted member;
        // any other type accepts it.
        if (StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype))
        {
            return ifCanbeDynamicChild(aggoprt);
        }
        return true;
    }

    /**
     * Accepts ADD, SUBSTRACT and SKIP; unlike getCanChangeIds, NONE is not accepted here.
     */
    public static boolean ifCanbeDynamicChild(String aggoprt)
    {
        return (AggOprtEnum.SUBSTRACT.getSign().equals(aggoprt) || AggOprtEnum.ADD.getSign().equals(aggoprt)
                || AggOprtEnum.SKIP.getSign().equals(aggoprt));
    }
}
