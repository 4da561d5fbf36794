/*
 * Resolves investment share cases (bcm_invsharecase) of a model: loading one by id, querying
 * several by id, and building the filter of cases visible to the current user. getScopeFilter
 * either returns the bare model filter for users with root permission on the model, or adds scope
 * rules based on the permission-class map. getDefaultCaseBy looks up the case numbered
 * defaultInvest. If it is missing, it runs InvShareCaseUpgradeService for that model and then
 * reads the case again.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.upgrade.InvShareCaseUpgradeService;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class InvShareCaseHelper {

    /**
     * Every permission other than READWRITE counts as read-only.
     */
    public static boolean isReadOnly(InvShareCase invShareCase){
        return invShareCase.getPermEnum() != PermEnum.READWRITE;
    }




    public static InvShareCase getInvShareCaseById(long id) {
        // Loads the full object by id and converts it with InvShareCase.genEntityBy.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bcm_invsharecase");
        return InvShareCase.genEntityBy(dynamicObject);
    }
    public static DynamicObjectCollection queryBy(Collection<Long> ids) {
        // Selects every column listed in InvShareCase.ALL_FIELD.
        return QueryServiceHelper.query("bcm_invsharecase", String.join(",", InvShareCase.ALL_FIELD),
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static QFilter getScopeFilter(long modelId) {
        long currUserId = RequestContext.get().getCurrUserId();
        // A user with root permission on the model sees all of its cases, with no scope
        // restriction.
        if (MemberPermHelper.ifUserHasRootPermByModel(currUserId, String.valueOf(modelId))) {
            return getModelFilter(modelId);
        }
        ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_invsharecase",
                String.valueOf(modelId), String.valueOf(currUserId));
        // These are the case ids that the permission classes deny to this user.
        List<Long> noPermBill = permissionMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        QFilter allUserFilter = new QFilter("scope", "=", InvShareCase.ScopeEnum.ALL_USER.getValue());
        QFilter selfFilter = new QFilter("scope", "=", InvShareCase.ScopeEnum.SELF.getValue()).and("modifier", "=", currUserId);
        QFilter permFilter = new QFilter("id", "not in", noPermBill)
                .and("scope", "=", InvShareCase.ScopeEnum.PERM_CLASS.getValue());
        QFilter modelFilter = getModelFilter(modelId);
        // A case is visible when it is in the model and its scope is ALL_USER, or its scope is
        // SELF and the current user is its modifier, or its scope is PERM_CLASS and its id is not
        // among the denied ids.
        return modelFilter.and(allUserFilter.or(selfFilter).or(permFilter));
    }

    public static QFilter getModelFilter(long modelId) {
        return new QFilter("model", "=", modelId);
    }

    /**
     * if missing, the default case is created by the upgrade service first
     * @param modelId
     * @return
     */
    public static InvShareCase getDefaultCaseBy(long modelId){
        QFilter filter = getModelFilter(modelId);
        // The default case is the one in the model whose number is "defaultInvest". The and call
        // adds to the same filter object that the second query below reuses.
        filter.and("number", "=", "defaultInvest");
        String selectFields = InvShareCase.genCommSelectFields();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invsharecase", selectFields, new QFilter[]{filter});
        if (Objects.isNull(dynamicObject)){
            // When the default is missing, the upgrade runs with an empty first map and a map from
            // this model to a newly generated global id. The same filter is then queried again,
            // and the case is built from that second result.
            InvShareCaseUpgradeService invShareCaseUpgradeService = new InvShareCaseUpgradeService();
            long shareCaseId = GlobalIdUtil.genGlobalLongId();
            Map<Long, Long> model2Setting = new HashMap<>(1);
            model2Setting.put(modelId, shareCaseId);
            invShareCaseUpgradeService.upgradeStockData(Collections.emptyMap(), model2Setting);
            return new InvShareCase(
                    QueryServiceHelper.queryOne("bcm_invsharecase", selectFields, new QFilter[]{filter})
            );
        }
        return new InvShareCase(dynamicObject);
    }



}
